package nl.obbetix.units.webshop;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's geocoder for the webshop tests: Robolectric 4.18's own shadow answers only the
 * listener forms, while the app calls the synchronous getFromLocationName / getFromLocation.
 * Answers the addresses a test sets, for any text or place.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    private static List<Address> addresses = new ArrayList<>();

    static void answer(List<Address> answer) {
        addresses = new ArrayList<>(answer);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return getFromLocationName("", maxResults);
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
