/*
 * Stand-in for the device's position (android.location.LocationManager's last known fix), which
 * the host here (Robolectric) lacks: its own shadow knows no location until a test sets one.
 * Used as a Robolectric shadow (set in robolectric.properties), it is that shadow with the GPS
 * provider's last known fix read from stubs/api/data/host/position.json (latitude, longitude):
 * edit that file to move the device. A fix set by a test's own code comes first.
 */
package nl.obbetix.host;

import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class PositionStandIn extends ShadowLocationManager {

	private boolean placed;

	@Implementation
	@Override
	protected synchronized Location getLastKnownLocation(String provider) {
		if (!placed) {
			placed = true;
			if (super.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
				setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
			}
		}
		return super.getLastKnownLocation(provider);
	}

	private static Location fix() {
		try {
			JSONObject position = GeocoderStandIn.data("position.json");
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(position.getDouble("latitude"));
			fix.setLongitude(position.getDouble("longitude"));
			fix.setTime(System.currentTimeMillis());
			return fix;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("position.json: " + e.getMessage(), e);
		}
	}
}
