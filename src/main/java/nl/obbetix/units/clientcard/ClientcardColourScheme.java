package nl.obbetix.units.clientcard;

import android.graphics.Color;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

/**
 * The colours of the client card: the separator (borders and lines), the text on the card and
 * the card's own background. Each is a "#RRGGBB" or "#AARRGGBB" string in the unit's content.
 */
public class ClientcardColourScheme {

    private static final String TAG = "ClientcardColourScheme.class";

    private static final String SEPARATOR_TAG = "separator";
    private static final String CARD_FG_TAG = "card_fg";
    private static final String CARD_BG_TAG = "card_bg";

    private final int separatorColour;
    private final int cardFGColour;
    private final int cardBGColour;

    /**
     * A missing or unreadable colour takes its default: grey separator, black text, white card.
     */
    public ClientcardColourScheme(JSONObject colours) {
        separatorColour = readColour(colours, SEPARATOR_TAG, Color.GRAY);
        cardFGColour = readColour(colours, CARD_FG_TAG, Color.BLACK);
        cardBGColour = readColour(colours, CARD_BG_TAG, Color.WHITE);
    }

    private static int readColour(JSONObject colours, String tag, int fallback) {
        if (colours == null || !colours.has(tag)) {
            return fallback;
        }
        try {
            return Color.parseColor(colours.getString(tag));
        } catch (Exception e) {
            UALogger.logException(TAG, e);
            return fallback;
        }
    }

    public int getSeparatorColour() {
        return separatorColour;
    }

    public int getCardFGColour() {
        return cardFGColour;
    }

    public int getCardBGColour() {
        return cardBGColour;
    }
}
