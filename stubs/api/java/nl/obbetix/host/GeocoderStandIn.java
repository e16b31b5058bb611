/*
 * Stand-in for Android's Geocoder (android.location.Geocoder), whose service the host here
 * (Robolectric) lacks: its own shadow answers nothing to the calls the app makes. Used as a
 * Robolectric shadow (set in robolectric.properties), it looks addresses up in a small data file,
 * stubs/api/data/host/addresses.json (street, number, postcode, city, country, coordinates):
 * a name finds the addresses that have every word of it (the last word may be begun only, as the
 * user types it); a place finds the nearest address within a
 * kilometre, and none where there is none.
 */
package nl.obbetix.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {

	/** How far from a place its address may be, in metres. */
	private static final float NEAR = 1000;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<String> typed = words(locationName);
		List<Address> found = new ArrayList<>();
		for (Address address : addresses()) {
			if (found.size() < maxResults && !typed.isEmpty() && matches(typed, words(text(address)))) {
				found.add(address);
			}
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		List<Address> nearest = new ArrayList<>();
		float best = NEAR;
		float[] distance = new float[1];
		for (Address address : addresses()) {
			Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
			if (maxResults > 0 && distance[0] <= best) {
				best = distance[0];
				nearest.clear();
				nearest.add(address);
			}
		}
		return nearest;
	}

	/** Each typed word is a word of the address; the last one may be its beginning. */
	private static boolean matches(List<String> typed, List<String> words) {
		for (int i = 0; i < typed.size(); i++) {
			boolean found = false;
			for (String word : words) {
				found |= i == typed.size() - 1 ? word.startsWith(typed.get(i)) : word.equals(typed.get(i));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	private static String text(Address address) {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { address.getThoroughfare(), address.getSubThoroughfare(),
				address.getPostalCode(), address.getLocality(), address.getCountryName() }) {
			text.append(part == null ? "" : part).append(' ');
		}
		return text.toString();
	}

	private static List<Address> addresses() throws IOException {
		List<Address> addresses = new ArrayList<>();
		try {
			JSONArray list = data("addresses.json").getJSONArray("addresses");
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				Address address = new Address(Locale.getDefault());
				address.setThoroughfare(entry.optString("street", null));
				address.setSubThoroughfare(entry.optString("number", null));
				address.setPostalCode(entry.optString("postcode", null));
				address.setLocality(entry.optString("city", null));
				address.setCountryName(entry.optString("country", null));
				address.setLatitude(entry.getDouble("latitude"));
				address.setLongitude(entry.getDouble("longitude"));
				addresses.add(address);
			}
		} catch (JSONException e) {
			throw new IOException("addresses.json: " + e.getMessage(), e);
		}
		return addresses;
	}

	/** A data file of the host stand-ins (stubs/api/data/host/, on the test class path). */
	static JSONObject data(String name) throws IOException, JSONException {
		try (InputStream in = GeocoderStandIn.class.getClassLoader().getResourceAsStream("api-data/host/" + name)) {
			if (in == null) {
				throw new FileNotFoundException("api-data/host/" + name);
			}
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
