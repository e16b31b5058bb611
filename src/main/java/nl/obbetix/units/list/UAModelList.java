package nl.obbetix.units.list;

import android.content.Context;

import nl.obbetix.model.UnitItem;

/**
 * List unit model: its content is the list with its items.
 */
public class UAModelList extends UnitItem {

    public UAModelList(Context context, String unit) {
        super(context, unit);
    }

    public UAListContent getListContent() {
        return new UAListContent(getJsonContentObject());
    }
}
