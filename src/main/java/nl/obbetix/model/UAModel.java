/*
 * Holds the app definition JSON, loaded from private preferences in the constructor and replaced
 * by storeData, which writes it back and clears the cached section models so the getters rebuild
 * them from the new JSON. Each getter reads a named section through getSection, which gives an
 * empty object when there is no data or no such section, so before any data is stored the getters
 * return defaults instead of failing. The push-registration uids sit in the same preferences file
 * under their own keys and are not touched by storeData. getInstance replaces the instance when it
 * is asked with a different application context.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

import nl.obbetix.helpers.UAFont;
import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loaded app: the answer of the app-get request (stored, so it survives a restart) and the
 * device registration. One instance per application.
 */
public class UAModel {

	private static final String TAG = UAModel.class.getName();

	private static final String PREFS = "UAModel";
	private static final String PREF_DATA = "app_data";
	private static final String PREF_DEVICE_UID = "device_uid";
	private static final String PREF_GCM_APP_UID = "gcm_app_uid";

	/**
	 * Shared by all callers; it is only created or replaced inside the synchronized getInstance.
	 */
	private static UAModel instance;

	private Context context;
	private JSONObject data;

	// Built from data on first use, dropped when new data is stored.
	private UnitModelManager unitModelManager;
	private ResourcesModel resourcesModel;
	private ColorSchemeModel colorSchemeModel;
	private SettingsModel settingsModel;
	private FeaturesModel featuresModel;
	private CurrencyModel currencyModel;
	private UALanguage language;

	private UAModel(Context context) {
		this.context = context;
		// A definition stored by an earlier run is parsed here; if it is missing or does not
		// parse, data stays null and hasData reports false.
		String stored = getPreferences().getString(PREF_DATA, null);
		if (stored != null) {
			try {
				data = new JSONObject(stored);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
	}

	public static synchronized UAModel getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The application context is compared by identity, so a caller with another application
		// context gets a fresh instance that reloads the definition from preferences.
		if (instance == null || instance.context != appContext) {
			instance = new UAModel(appContext);
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the app-get answer, saves its font and remembers the app among the stored apps.
	 */
	public void storeData(JSONObject obj) {
		data = obj;
		unitModelManager = null;
		resourcesModel = null;
		colorSchemeModel = null;
		settingsModel = null;
		featuresModel = null;
		currencyModel = null;
		// commit writes synchronously, so the new definition is on disk before the font and app
		// list are updated.
		getPreferences().edit().putString(PREF_DATA, obj.toString()).commit();

		// getApp reads the data assigned above, so the font and uid come from the new definition.
		UAFont.saveFont(context, getApp().optString("font", ""));
		AppInstanceHelper.storeApp(context, getApp().optString("uid", ""), getAppName());
	}

	public boolean hasData() {
		return data != null;
	}

	/**
	 * Stores the device uid the API gave when this device registered for the app appUid.
	 */
	public void storeGcmDetails(String deviceUid, String appUid) {
		getPreferences().edit()
				.putString(PREF_DEVICE_UID, deviceUid)
				.putString(PREF_GCM_APP_UID, appUid)
				.commit();
	}

	/**
	 * @return the uid of the app the device is registered for (storeGcmDetails), or null.
	 */
	public String getAppUid() {
		return getPreferences().getString(PREF_GCM_APP_UID, null);
	}

	public String getDeviceUid() {
		return getPreferences().getString(PREF_DEVICE_UID, null);
	}

	private JSONObject getSection(String key) {
		// Example: with data {"app":{...}} and key "colors", optJSONObject gives null and a new
		// empty object is returned, so ColorSchemeModel gets an empty section.
		JSONObject section = data == null ? null : data.optJSONObject(key);
		return section == null ? new JSONObject() : section;
	}

	private JSONObject getApp() {
		return getSection("app");
	}

	public String getAppName() {
		return getApp().optString("name", "");
	}

	public String getProxyUrl() {
		return getApp().optString("proxy_url", "");
	}

	public String getSlug() {
		return getApp().optString("slug", "");
	}

	public boolean isUpdateAvailable() {
		return getApp().optBoolean("update_available", false);
	}

	public String getLanguageDataUrl() {
		return getSection("language").optString("url", "");
	}

	public long getLanguageTimeStamp() {
		return getSection("language").optLong("timestamp", 0);
	}

	public UnitModelManager getUnitModelManager() {
		if (unitModelManager == null) {
			unitModelManager = new UnitModelManager(context, getSection("units"));
		}
		return unitModelManager;
	}

	public ResourcesModel getResourcesModel() {
		if (resourcesModel == null) {
			resourcesModel = new ResourcesModel(context, getSection("resources"));
		}
		return resourcesModel;
	}

	public ColorSchemeModel getColorSchemeModel() {
		if (colorSchemeModel == null) {
			colorSchemeModel = new ColorSchemeModel(getSection("colors"));
		}
		return colorSchemeModel;
	}

	public SettingsModel getSettingsModel() {
		if (settingsModel == null) {
			settingsModel = new SettingsModel(getSection("settings"));
		}
		return settingsModel;
	}

	/**
	 * @return the features, or null when the app definition has none.
	 */
	public FeaturesModel getFeaturesModel() {
		// Unlike the other getters there is no empty-section fallback; a null result is not
		// cached, so every call checks the data again until features appear.
		if (featuresModel == null && data != null && data.optJSONObject("features") != null) {
			featuresModel = new FeaturesModel(data.optJSONObject("features"));
		}
		return featuresModel;
	}

	public CurrencyModel getCurrencyModel() {
		if (currencyModel == null) {
			currencyModel = new CurrencyModel(getSection("currency"));
		}
		return currencyModel;
	}

	public UALanguage getLanguage() {
		// Built from the context alone, not from a section of data.
		if (language == null) {
			language = new UALanguage(context);
		}
		return language;
	}
}
