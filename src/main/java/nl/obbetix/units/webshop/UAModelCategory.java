/*
 * Wraps one catalogue category's JSON. The constructor parses the child elements eagerly through
 * CatalogDataHandler.parseElements, so building a category builds its whole subtree. A category is
 * parcelled as its JSON text only, and the creator rebuilds the subtree by parsing that text
 * again.
 */
package nl.obbetix.units.webshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalogue category: its name, image and the elements one level below it.
 */
public class UAModelCategory extends UAModelElement {

    private static final String TAG = UAModelCategory.class.getName();

    private final JSONObject json;
    private final ArrayList<UAModelElement> nextRow;

    public UAModelCategory(JSONObject json) {
        this.json = json;
        // json must not be null, since optJSONArray is called on it. A missing elements array
        // gives an empty nextRow.
        this.nextRow = CatalogDataHandler.parseElements(json.optJSONArray(CatalogDataHandler.ELEMENTS_TAG));
    }

    @Override
    public String getType() {
        return TYPE_CATEGORY;
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getImage() {
        // isNull is true for both a missing key and a JSON null, so either case gives null rather
        // than the text "null".
        return json.isNull("image") ? null : json.optString("image", null);
    }

    public ArrayList<UAModelElement> getNextRow() {
        return nextRow;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Parcelable.Creator<UAModelCategory> CREATOR = new Parcelable.Creator<UAModelCategory>() {
        @Override
        public UAModelCategory createFromParcel(Parcel in) {
            try {
                return new UAModelCategory(new JSONObject(in.readString()));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
                // Text that does not parse gives an empty category: name "", no image and no child
                // elements.
                return new UAModelCategory(new JSONObject());
            }
        }

        @Override
        public UAModelCategory[] newArray(int size) {
            return new UAModelCategory[size];
        }
    };
}
