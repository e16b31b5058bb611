/*
 * Reads the capture unit's optional message from the unit's JSON content, adding to what UnitItem
 * provides for the unit.
 */
package nl.obbetix.units.capture;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

/**
 * Capture unit model. Its content may hold a message shown before the photo is taken.
 */
public class UAModelCapture extends UnitItem {

    private static final String TAG = UAModelCapture.class.getName();
    private static final String MESSAGE_TAG = "message";

    public UAModelCapture(Context context, String unit) {
        super(context, unit);
    }

    /**
     * Returns null when the content has no valid "message" or reading it throws; the exception is
     * only logged, so callers must handle null.
     */
    public String getMessage() {
        String message = null;
        try {
            if (jsonPropertyIsValid(getJsonContentObject(), MESSAGE_TAG)) {
                message = getJsonContentObject().getString(MESSAGE_TAG);
            }
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return message;
    }
}
