package nl.obbetix.units.list;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;

import nl.obbetix.model.UnitItem;

/**
 * List unit model: its content is the list with its items.
 */
public class UAModelList extends UnitItem {

    public UAModelList(Context context, String unit) {
        super(context, unit);
    }

    /**
     * The items of the content's "items" array, in their order; empty when there are none.
     */
    public LinkedList<UAListItem> getListItems() {
        LinkedList<UAListItem> items = new LinkedList<UAListItem>();
        JSONObject content = getJsonContentObject();
        JSONArray array = content == null ? null : content.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    items.add(new UAListItem(item));
                }
            }
        }
        return items;
    }

    public UAListContent getListContent() {
        return new UAListContent(getJsonContentObject());
    }
}
