/*
 * Wraps one android.location.Address and reads its street, house number, postcode, city and
 * country, each null-safe against a null Address. getFormattedAddress builds a display line from
 * the address lines or from these parts, and toJsonObject puts all of them in one JSON object.
 */
package nl.obbetix.geocoder;

import android.location.Address;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address found by Android's Geocoder, with the parts the app shows and sends. Every part is
 * null when the geocoder gave none.
 */
public class UAAddress {

    private static final String TAG = UAAddress.class.getName();

    private final Address address;

    public UAAddress(Address address) {
        this.address = address;
    }

    /**
     * The geocoder's own address lines joined with ", ", or else "street number, postcode city,
     * country" from the parts there are; null if there are none.
     */
    public String getFormattedAddress() {
        if (address == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is -1 when the address has no lines, and then the parts are used;
        // e.g. Main, 5, 1234 AB, Town and no country give "Main 5, 1234 AB Town".
        if (address.getMaxAddressLineIndex() >= 0) {
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                append(text, address.getAddressLine(i), ", ");
            }
        } else {
            append(text, join(getStreet(), getHousenumber()), ", ");
            append(text, join(getPostalCode(), getCity()), ", ");
            append(text, getCountryName(), ", ");
        }
        // Empty output, as with no lines and no parts, becomes null rather than "".
        return text.length() == 0 ? null : text.toString();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }

    public String getHousenumber() {
        return address == null ? null : address.getSubThoroughfare();
    }

    public String getPostalCode() {
        return address == null ? null : address.getPostalCode();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getCountryName() {
        return address == null ? null : address.getCountryName();
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put drops the key when the value is null, so missing parts are
            // absent from the object rather than stored as null.
            json.put("street", getStreet());
            json.put("housenumber", getHousenumber());
            json.put("postalcode", getPostalCode());
            json.put("city", getCity());
            json.put("country", getCountryName());
            json.put("formatted", getFormattedAddress());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return json;
    }

    /**
     * Gives "" when both parts are missing, which append then skips, so no stray separators
     * appear.
     */
    private static String join(String first, String second) {
        StringBuilder text = new StringBuilder();
        append(text, first, " ");
        append(text, second, " ");
        return text.toString();
    }

    private static void append(StringBuilder text, String part, String separator) {
        // Null and empty parts are skipped, and the separator goes only between two written parts.
        if (part != null && !part.isEmpty()) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(part);
        }
    }
}
