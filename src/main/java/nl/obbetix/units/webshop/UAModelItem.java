/*
 * Wraps one product's JSON and builds from it a variation manager, an option manager and the
 * carousel images. Prices are computed on each call from the base price, the selected variation's
 * price and the selected options' adjustments, then formatted with two decimals. The choices live
 * only in the managers, not in the JSON. copy and parcelling therefore pass the JSON together with
 * the selected variation uid and option uids, and reapply them through applyChoices on a freshly
 * built item.
 */
package nl.obbetix.units.webshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the catalogue with its variations and options, and the choices made on them. The
 * price is the base price plus the chosen variation's price and the chosen options' price_adjust.
 */
public class UAModelItem extends UAModelElement {

    private static final String TAG = UAModelItem.class.getName();

    private final JSONObject json;
    private final ManagerItemVariation variationManager;
    private final ManagerItemOptions optionManager;
    private final ArrayList<CarouselItem> carousel = new ArrayList<CarouselItem>();

    public UAModelItem(JSONObject json) {
        this.json = json;
        // A missing variations object gives a manager without variations, whose selected variation
        // is an empty one with uid "" and price "0".
        this.variationManager = new ManagerItemVariation(json.optJSONObject("variations"));
        this.optionManager = new ManagerItemOptions(json.optJSONArray("options"));
        JSONArray images = json.optJSONArray("carousel");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image != null) {
                // text gives null for a missing or JSON-null thumb or source, so a CarouselItem
                // can hold nulls.
                carousel.add(new CarouselItem(text(image, "thumb"), text(image, "source")));
            }
        }
    }

    /** A copy with the same choices, which later choices on this item leave alone. */
    public UAModelItem copy() {
        UAModelItem copy;
        try {
            // Reparsing the JSON text gives a separate JSONObject, so the copy gets its own
            // managers and its choices are independent of this item's.
            copy = new UAModelItem(new JSONObject(json.toString()));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            copy = new UAModelItem(new JSONObject());
        }
        // Choices are applied after construction, because the constructor resets the copy to its
        // default variation and leaves every option unselected.
        copy.applyChoices(variationManager.getSelectedVariation().getUid(), selectedOptionUids());
        return copy;
    }

    @Override
    public String getType() {
        return TYPE_ITEM;
    }

    public String getUid() {
        return json.optString("uid", "");
    }

    public String getName() {
        // Unlike tag, summary and description, which fall back to "", the name is null when it is
        // missing or JSON null.
        return text(json, "name");
    }

    public String getTag() {
        return json.optString("tag", "");
    }

    public String getSummary() {
        return json.optString("summary", "");
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public String getThumbSrc() {
        return text(json, "thumb");
    }

    public boolean hasVariablePrice() {
        return json.optBoolean("variable_price", false);
    }

    public ArrayList<CarouselItem> getCarousel() {
        return carousel;
    }

    public ManagerItemVariation getVariationManager() {
        return variationManager;
    }

    public ManagerItemOptions getOptionManager() {
        return optionManager;
    }

    /** The price without variation or options, e.g. "7.50". */
    public String getBasePrice() {
        // For example, a price of "7,50" parses to 7.5 and is returned as "7.50".
        return format(amount(json.optString("price", "0")));
    }

    /** The price with the chosen variation and options, e.g. "9.00". */
    public String getPrice() {
        // Worked example: a base price of "7.50", a variation price of "1" and one selected option
        // of "0.50" add up to 9.0, which gives "9.00".
        double price = amount(json.optString("price", "0"));
        price += amount(variationManager.getSelectedVariation().getPrice());
        for (ManagerItemOptions.Option option : optionManager.getSelectedOptions()) {
            price += amount(option.getPriceAdjust());
        }
        return format(price);
    }

    static String format(double amount) {
        // US symbols fix the decimal separator to "." whatever the device locale. The "0.00"
        // pattern always prints two decimals, so 2.0 becomes "2.00".
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    static double amount(String value) {
        try {
            // The comma is replaced so "7,50" parses. Both a null value and unparsable text throw
            // a RuntimeException, which yields 0.
            return Double.parseDouble(value.replace(",", "."));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JSONObject object, String tag) {
        // Missing keys and JSON null both give null here, not the text "null".
        return object.isNull(tag) ? null : object.optString(tag, null);
    }

    private ArrayList<String> selectedOptionUids() {
        ArrayList<String> uids = new ArrayList<String>();
        for (ManagerItemOptions.Option option : optionManager.getSelectedOptions()) {
            uids.add(option.getUid());
        }
        return uids;
    }

    private void applyChoices(String variationUid, ArrayList<String> optionUids) {
        // select changes nothing when no variation has the uid, so the constructor's default
        // variation stays.
        variationManager.select(variationUid);
        for (ManagerItemOptions.Option option : optionManager.getAllOptions()) {
            // Every option whose uid is not in the list is deselected, and options that share a
            // uid all get the same state.
            option.setSelected(optionUids.contains(option.getUid()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order JSON, then variation uid, then option uids must match the reads in
        // createFromParcel.
        dest.writeString(json.toString());
        dest.writeString(variationManager.getSelectedVariation().getUid());
        dest.writeStringList(selectedOptionUids());
    }

    public static final Parcelable.Creator<UAModelItem> CREATOR = new Parcelable.Creator<UAModelItem>() {
        @Override
        public UAModelItem createFromParcel(Parcel in) {
            UAModelItem item;
            try {
                item = new UAModelItem(new JSONObject(in.readString()));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
                // Even after a parse failure, the remaining fields are still read, so the parcel
                // is consumed in full.
                item = new UAModelItem(new JSONObject());
            }
            String variationUid = in.readString();
            ArrayList<String> optionUids = new ArrayList<String>();
            // readStringList fills the list it is given.
            in.readStringList(optionUids);
            item.applyChoices(variationUid, optionUids);
            return item;
        }

        @Override
        public UAModelItem[] newArray(int size) {
            return new UAModelItem[size];
        }
    };

    /** One image of the product: a thumbnail and the full image. */
    public static class CarouselItem {

        private final String thumb;
        private final String source;

        CarouselItem(String thumb, String source) {
            this.thumb = thumb;
            this.source = source;
        }

        public String getThumb() {
            return thumb;
        }

        public String getSource() {
            return source;
        }
    }
}
