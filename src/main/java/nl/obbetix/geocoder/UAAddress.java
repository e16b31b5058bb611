package nl.obbetix.geocoder;

import android.location.Address;

/**
 * An address found by UAGeocodeLocator.
 */
public class UAAddress {

	private String formattedAddress;

	/**
	 * Takes the address lines of a Geocoder address; null gives an empty address.
	 */
	public UAAddress(Address address) {
		StringBuilder text = new StringBuilder();
		if (address != null) {
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(address.getAddressLine(i));
			}
		}
		formattedAddress = text.toString();
	}

	/**
	 * The address lines joined with ", ", e.g. "Damrak 1, 1012 LG Amsterdam"; "" when none is known.
	 */
	public String getFormattedAddress() {
		return formattedAddress;
	}
}
