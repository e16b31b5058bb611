package nl.obbetix.units.list;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;

/**
 * One item of a list unit: title, subtitle, location (0.0 when it has none), images and detail
 * rows, read from its JSON object in the unit content. It is parcelled as that JSON.
 */
public class UAListItem implements Parcelable {

    private static final String TAG = UAListItem.class.getName();

    private JSONObject json;

    public UAListItem(JSONObject json) {
        this.json = json;
    }

    protected UAListItem(Parcel in) {
        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            this.json = new JSONObject();
        }
    }

    /**
     * The title; the text "null" when the JSON has null.
     */
    public String getTitle() {
        return json.optString("title", "");
    }

    /**
     * The subtitle; the text "null" when the JSON has null or none.
     */
    public String getSubtitle() {
        return json.optString("subtitle", "null");
    }

    public double getLatitude() {
        return json.optDouble("latitude", 0.0);
    }

    public double getLongitude() {
        return json.optDouble("longitude", 0.0);
    }

    /**
     * The images as (no title, thumb, source) pairs.
     */
    public ArrayList<UAImagePair> getImageList() {
        return images(false);
    }

    /**
     * The images as (title, thumb, source) pairs; an image without its own title takes the
     * item's title.
     */
    public ArrayList<UAImagePair> getImageListWithTitle() {
        return images(true);
    }

    private ArrayList<UAImagePair> images(boolean withTitle) {
        ArrayList<UAImagePair> pairs = new ArrayList<UAImagePair>();
        JSONArray images = json.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null) {
                    continue;
                }
                String title = withTitle ? image.optString("title", getTitle()) : null;
                pairs.add(new UAImagePair(title, image.optString("thumb", null), image.optString("source", null)));
            }
        }
        return pairs;
    }

    public ArrayList<UAListItemDetail> getDetailList() {
        ArrayList<UAListItemDetail> details = new ArrayList<UAListItemDetail>();
        JSONArray array = json.optJSONArray("details");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject detail = array.optJSONObject(i);
                if (detail != null) {
                    details.add(new UAListItemDetail(detail));
                }
            }
        }
        return details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Parcelable.Creator<UAListItem> CREATOR = new Parcelable.Creator<UAListItem>() {
        @Override
        public UAListItem createFromParcel(Parcel in) {
            return new UAListItem(in);
        }

        @Override
        public UAListItem[] newArray(int size) {
            return new UAListItem[size];
        }
    };
}
