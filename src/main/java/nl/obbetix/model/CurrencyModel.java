package nl.obbetix.model;

import org.json.JSONObject;

/**
 * The app's currency ("currency" in the app definition).
 */
public class CurrencyModel {

	private String currencySymbol;

	public CurrencyModel(JSONObject currency) {
		currencySymbol = currency == null ? "\u20AC" : currency.optString("symbol", "\u20AC");
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}
}
