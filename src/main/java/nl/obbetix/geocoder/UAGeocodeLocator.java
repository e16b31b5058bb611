package nl.obbetix.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import nl.obbetix.logging.UALogger;

/**
 * Finds the device's current address: its last known location (LocationManager) turned into an
 * address by Android's Geocoder.
 */
public class UAGeocodeLocator {

	private static final String TAG = UAGeocodeLocator.class.getName();

	private Context context;

	public UAGeocodeLocator(Context context) {
		this.context = context;
	}

	/**
	 * Looks the address up on a background thread and sends the handler a message whose obj is a
	 * UAAddress, never null: without a location or an address there its formatted address is "".
	 */
	public void makeCurrentLocation(final Handler handler) {
		final Location location = getLastKnownLocation();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Address address = null;
				if (location != null && Geocoder.isPresent()) {
					try {
						List<Address> found = new Geocoder(context, Locale.getDefault())
								.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (found != null && !found.isEmpty()) {
							address = found.get(0);
						}
					} catch (IOException e) {
						UALogger.logException(TAG, e, "No address for the current location");
					}
				}
				Message msg = Message.obtain(handler);
				msg.obj = new UAAddress(address);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * The newest last known location of the GPS, network and passive providers, or null.
	 */
	private Location getLastKnownLocation() {
		Location best = null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		for (String provider : new String[]{LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				UALogger.log(TAG, "No location permission for " + provider, UALogger.WARNING);
			} catch (IllegalArgumentException e) {
				UALogger.log(TAG, "No location provider " + provider, UALogger.WARNING);
			}
		}
		return best;
	}
}
