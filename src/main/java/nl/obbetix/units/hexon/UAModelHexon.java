package nl.obbetix.units.hexon;

import android.content.Context;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hexon unit model. Its content holds the car data URL, the filter URL and the filters:
 * {"car_data": url, "filter_url": url, "filters": [{"key", "label", "values": [{"key", "label"}]}]}.
 */
public class UAModelHexon extends UnitItem {

	private static final String TAG = UAModelHexon.class.getName();

	private static final String CAR_DATA_TAG = "car_data";
	private static final String FILTER_URL_TAG = "filter_url";
	private static final String FILTERS_TAG = "filters";
	private static final String KEY_TAG = "key";
	private static final String LABEL_TAG = "label";
	private static final String VALUES_TAG = "values";

	/**
	 * Uid of the last hexon unit built; the e-mail form posts to it.
	 */
	private static String unitUid;

	public UAModelHexon(Context context, String unit) {
		super(context, unit);
		unitUid = getUid();
	}

	public static String getUnitUid() {
		return unitUid;
	}

	/**
	 * The filters of the unit content, freshly parsed, so every filter starts at its first value.
	 */
	public ArrayList<ModelFilter> getFilters() {
		return parseFilters(getJsonContentObject());
	}

	public String getFilterUrl() {
		return getContentString(FILTER_URL_TAG);
	}

	public String getCarDataUrl() {
		return getContentString(CAR_DATA_TAG);
	}

	private String getContentString(String tag) {
		String value = null;
		try {
			value = getJsonContentObject().getString(tag);
		} catch (Exception e) {
			UALogger.logException(TAG, e);
		}
		return value;
	}

	/**
	 * Reads the "filters" array of an object (the unit content or an API answer). Each filter
	 * gets a first value with the filter's label and an empty key, which stands for any value.
	 * Never null: an object without filters gives an empty list.
	 */
	public static ArrayList<ModelFilter> parseFilters(JSONObject json) {
		ArrayList<ModelFilter> filters = new ArrayList<ModelFilter>();
		JSONArray array = json != null ? json.optJSONArray(FILTERS_TAG) : null;
		if (array == null) {
			return filters;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject filter = array.getJSONObject(i);
				String label = filter.optString(LABEL_TAG, "");
				ArrayList<ModelFilter.FilterValue> values = new ArrayList<ModelFilter.FilterValue>();
				values.add(new ModelFilter.FilterValue("", label));

				JSONArray valueArray = filter.optJSONArray(VALUES_TAG);
				if (valueArray != null) {
					for (int j = 0; j < valueArray.length(); j++) {
						JSONObject value = valueArray.getJSONObject(j);
						values.add(new ModelFilter.FilterValue(value.getString(KEY_TAG),
								value.optString(LABEL_TAG, value.getString(KEY_TAG))));
					}
				}
				filters.add(new ModelFilter(filter.getString(KEY_TAG), label, values));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		return filters;
	}
}
