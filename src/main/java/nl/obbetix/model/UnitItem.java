package nl.obbetix.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the basis for units the API can display in the application.
 * It stores basic unit data and allow developers to extend the class for more advanced models.
 *
 */
public class UnitItem implements Parcelable {

	private static final String TAG = UnitItem.class.getName();

	public static final String MODEL_BUNDLE_TAG = "unit_model";
	/**
	 * Static, so every constructor overwrites it and all instances share the last context passed
	 * in.
	 */
	protected static Context context;

	protected static final String POSITION_TAG = "position";
	protected static final String UID_TAG = "uid";
	protected static final String UNIT_TYPE_TAG = "type";
	protected static final String UNIT_NAME_TAG = "name";
	protected static final String ICON_TAG = "icon";
	protected static final String CONTENT_TAG = "content";

	private String jsonString;
	private int position = 0;
	private String type;
	private String name;
	private String icon;
	private String uid;

	/**
	 * This constructor is used to create a new UnitItem with a JSON string.
	 *
	 * @param context Application context.
	 * @param jsonString JSON string with unit data.
	 */
	public UnitItem(Context context, String jsonString) {
		UnitItem.context = context;
		parseJsonString(jsonString);
	}

	/**
	 * This constructor creates a UnitItem with only an icon and a name.
	 *
	 * @param context Application context.
	 * @param icon The icon of the item.
	 * @param name The name of the item.
	 */
	public UnitItem(Context context, String icon, String name) {
		UnitItem.context = context;
		this.name = name;
		this.icon = icon;
		this.type = "";
		// -1 and empty strings mark an item not built from API data.
		this.position = -1;
		this.uid = "";

		// Empty JSON string for writing to a parcel
		this.jsonString = "";
	}

	/**
	 * This constructor is used to recreate a UnitItem from a parcel.
	 *
	 * @param in The parcel which should be used to retrieve the UnitItem from.
	 */
	public UnitItem(Parcel in) {
		// Only the JSON string is parcelled, and all fields are rebuilt by parsing it. An item
		// built with icon and name writes an empty string. After unparcelling, its parse fails and
		// its fields stay at defaults: position 0, the others null.
		this.jsonString = in.readString();
		parseJsonString(this.jsonString);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.jsonString);
	}

	public static final Parcelable.Creator<UnitItem> CREATOR = new Parcelable.Creator<UnitItem>() {
		@Override
		public UnitItem createFromParcel(Parcel in) {
			return new UnitItem(in);
		}

		@Override
		public UnitItem[] newArray(int size) {
			return new UnitItem[size];
		}
	};

	/**
	 * This method is used to parse and save the data to this class.
	 *
	 * @param jsonString The JSON string which needs to be parsed.
	 */
	private void parseJsonString(String jsonString) {
		this.jsonString = jsonString;

		try {
			// Fields are read in order. A missing key stops parsing there, so earlier fields keep
			// their parsed values and later ones keep their previous values.
			JSONObject json = new JSONObject(jsonString);
			this.position = json.getInt(POSITION_TAG);
			this.uid = json.getString(UID_TAG);
			this.type = json.getString(UNIT_TYPE_TAG);
			this.name = json.getString(UNIT_NAME_TAG);
			this.icon = json.getString(ICON_TAG);

		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	/**
	 * This method is used to retrieve the original JSON object from the API.
	 *
	 * @return The original JSON object of the unit.
	 */
	public JSONObject getJsonData() {
		JSONObject object = null;
		try {
			// Returns null if the stored string is not valid JSON.
			object = new JSONObject(this.jsonString);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return object;
	}

	/**
	 * This method is used to retrieve the content JSON object from the API for
	 * further parsing and checking if data is set and valid.
	 *
	 * @return JSONObject with content data from the API.
	 */
	public JSONObject getJsonContentObject() {
		JSONObject jsonObject = null;
		try {
			JSONObject json = new JSONObject(this.jsonString);
			// Gives null if the content key is missing or not a JSON object.
			jsonObject = json.getJSONObject(CONTENT_TAG);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return jsonObject;
	}

	/**
	 * This method is used to retrieve the context variable of the class, which it can use on its own.
	 *
	 * @return Application context variable.
	 */
	protected Context getContext() {
		return context;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * This method is used to check if the given parameters is set in the JSON object.
	 *
	 * @param json JSONObject which needs to be tested.
	 * @param tag Given parameter.
	 * @param isArray Is this parameter an array?
	 * @return True if it is actually available, false if it is not.
	 */
	protected boolean jsonObjectHasData(JSONObject json, String tag, boolean isArray) {
		boolean available = false;
		if (json != null) {
			if (json.has(tag)) {
				try {
					// A JSON null and the string "null" both count as absent. An array must be
					// non-empty. Any other value must be a JSONObject, and if it is not, the
					// exception leaves the result false.
					if (!json.isNull(tag) && !json.get(tag).equals("null")) {
						if (isArray) {
							if (json.getJSONArray(tag).length() != 0) {
								available = true;
							}
						} else {
							if (json.getJSONObject(tag) != JSONObject.NULL) {
								available = true;
							}
						}
					}
				} catch (JSONException e) {
					UALogger.logException(TAG + " --> jsonObjectHasData", e);
				}
			}
		}

		return available;
	}

	/**
	 * This method checks if the given attribute is available and valid in a JSON object.
	 *
	 * @param content The JSON object which may contain the value.
	 * @param tagName The tag name of which needs to be checked.
	 * @return True if is available and valid, false if is not.
	 */
	protected boolean jsonPropertyIsValid(JSONObject content, String tagName) {
		boolean valid = false;

		if (content != null) {
			if (!content.has(tagName)) {
				return valid;
			}
		} else {
			return valid;
		}

		try {
			// False for a missing key, a JSON null or the string "null". Any other value counts as
			// valid, including an empty string.
			if (content.get(tagName).equals("null")) {
				return valid;
			} else {
				if (content.get(tagName) == null) {
					return valid;
				} else {
					if (content.isNull(tagName)) {
						return valid;
					}
				}
			}

		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		valid = true;

		return valid;
	}
}
