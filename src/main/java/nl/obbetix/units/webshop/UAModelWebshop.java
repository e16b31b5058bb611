package nl.obbetix.units.webshop;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

/**
 * Webshop unit model. Its content may switch on geofencing: the shop then opens for the device's
 * own location at once.
 */
public class UAModelWebshop extends UnitItem {

    private static final String TAG = UAModelWebshop.class.getName();
    private static final String GEOFENCE_TAG = "geofence";

    public UAModelWebshop(Context context, String unit) {
        super(context, unit);
    }

    public boolean getGeofence() {
        boolean geofence = false;
        try {
            if (jsonPropertyIsValid(getJsonContentObject(), GEOFENCE_TAG)) {
                geofence = getJsonContentObject().getBoolean(GEOFENCE_TAG);
            }
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return geofence;
    }
}
