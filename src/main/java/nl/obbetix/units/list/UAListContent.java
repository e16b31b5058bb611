package nl.obbetix.units.list;

import org.json.JSONObject;

/**
 * The content of a list unit. Mode "map" shows the items on a map as the unit's root.
 */
public class UAListContent {

    private static final String MODE_TAG = "mode";
    private static final String ROUNDED_TAG = "rounded";

    private JSONObject content;

    public UAListContent(JSONObject content) {
        this.content = content;
    }

    public String getMode() {
        return content == null ? "list" : content.optString(MODE_TAG, "list");
    }

    /**
     * Whether the item images are shown round.
     */
    public boolean isRounded() {
        return content != null && content.optBoolean(ROUNDED_TAG, false);
    }
}
