package nl.obbetix.units.list;

import org.json.JSONObject;

/**
 * One detail row of a list item: a label and a value. The role (email, phone, address or other)
 * says what a tap on it does; an action detail also gets the button below the image.
 */
public class UAListItemDetail {

    private String label;
    private String value;
    private String role;
    private boolean visible;
    private boolean action;

    public UAListItemDetail(JSONObject detail) {
        this.label = detail.optString("label", "");
        this.value = detail.optString("value", "");
        this.role = detail.optString("role", "other");
        this.visible = detail.optBoolean("visible", true);
        this.action = detail.optBoolean("action", false);
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getRole() {
        return role;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAction() {
        return action;
    }
}
