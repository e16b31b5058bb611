package nl.obbetix.units.clientcard;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONObject;

/**
 * Client card unit model. It reads the card's colours from the unit's JSON content
 * ("colours": {"separator", "card_fg", "card_bg"}).
 */
public class UAModelClientcard extends UnitItem {

    private static final String TAG = "UAModelClientcard.class";
    private static final String COLOURS_TAG = "colours";

    public UAModelClientcard(Context context, String unit) {
        super(context, unit);
    }

    public ClientcardColourScheme getColourScheme() {
        JSONObject colours = null;
        try {
            // Without a colours object the scheme falls back to its defaults.
            colours = getJsonContentObject().getJSONObject(COLOURS_TAG);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return new ClientcardColourScheme(colours);
    }
}
