package nl.obbetix.units.list;

import org.json.JSONObject;

/**
 * The content of a list unit. Mode "map" shows the items on a map as the unit's root.
 */
public class UAListContent {

    private static final String MODE_TAG = "mode";

    private JSONObject content;

    public UAListContent(JSONObject content) {
        this.content = content;
    }

    public String getMode() {
        return content == null ? "list" : content.optString(MODE_TAG, "list");
    }
}
