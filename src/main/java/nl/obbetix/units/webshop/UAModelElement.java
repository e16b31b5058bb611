package nl.obbetix.units.webshop;

import android.os.Parcelable;

/**
 * One entry of the shop's catalogue: a category ("category") or a product ("item"). Each subclass
 * has its own CREATOR.
 */
public abstract class UAModelElement implements Parcelable {

    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_ITEM = "item";

    public abstract String getType();

    @Override
    public int describeContents() {
        return 0;
    }
}
