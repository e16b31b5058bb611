/*
 * Picks a location for the device, checking the last known GPS fix, then the network's, and
 * otherwise waiting for one GPS update, then reverse-geocodes it on a new thread. The result is
 * posted to the caller's handler as msg.obj. Both paths end in geocode, which builds a fallback
 * address from the raw coordinates when Android's Geocoder gives nothing.
 */
package nl.obbetix.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import nl.obbetix.logging.UALogger;

/**
 * Finds the address of the device's current location: the last known fix of GPS or the network,
 * or else the next GPS fix, turned into an address by Android's Geocoder. The handler gets a
 * UAAddress; where the geocoder finds none, the location's coordinates are its address line.
 * It gets null only when there is no location.
 */
public class UAGeocodeLocator {

    private static final String TAG = UAGeocodeLocator.class.getName();

    private final Context context;

    public UAGeocodeLocator(Context context) {
        this.context = context.getApplicationContext();
    }

    public void makeCurrentLocation(final Handler handler) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                // The callbacks arrive on the main looper; onLocationChanged hands that fix to
                // geocode, and the empty status callbacks are there only because LocationListener
                // declares them.
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                    public void onLocationChanged(Location fix) {
                        geocode(fix, handler);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
                // Returning here leaves the handler call to the listener, so the handler is not
                // called twice.
                return;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Without location permission, or with a provider that does not exist, the failure is
            // logged and geocode gets whatever location was found before it, possibly null, which
            // sends null to the handler.
            UALogger.logException(TAG, e);
        }
        geocode(location, handler);
    }

    private void geocode(final Location location, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                UAAddress result = null;
                // A device without a Geocoder service skips straight to the coordinate fallback.
                if (location != null && Geocoder.isPresent()) {
                    try {
                        List<Address> found = new Geocoder(context).getFromLocation(
                                location.getLatitude(), location.getLongitude(), 1);
                        if (found != null && !found.isEmpty()) {
                            result = new UAAddress(found.get(0));
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        UALogger.logException(TAG, e);
                    }
                }
                if (result == null && location != null) {
                    Address place = new Address(Locale.getDefault());
                    place.setLatitude(location.getLatitude());
                    place.setLongitude(location.getLongitude());
                    // Locale.US keeps a dot as decimal separator whatever the device language;
                    // 52.1 and 4.3 become "52.10000, 4.30000".
                    place.setAddressLine(0, String.format(Locale.US, "%.5f, %.5f",
                            location.getLatitude(), location.getLongitude()));
                    result = new UAAddress(place);
                }
                // sendMessage is called from this worker thread; the handler's own looper runs the
                // message.
                Message msg = handler.obtainMessage();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }).start();
    }
}
