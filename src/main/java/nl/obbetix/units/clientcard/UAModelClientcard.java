package nl.obbetix.units.clientcard;

import android.content.Context;

import nl.obbetix.model.UnitItem;

/**
 * Client card unit model. (Minimal: the members the webshop's contact form uses.)
 */
public class UAModelClientcard extends UnitItem {

    public UAModelClientcard(Context context, String unit) {
        super(context, unit);
    }
}
