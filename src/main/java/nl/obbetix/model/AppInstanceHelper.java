package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers the apps this device has loaded (uid and name, one entry per uid) and the uid of the
 * app chosen to load (a demo build's code, or a switch in the settings unit).
 */
public abstract class AppInstanceHelper {

	private static final String TAG = AppInstanceHelper.class.getName();

	private static final String PREFS = "AppInstanceHelper";
	private static final String PREF_APPS = "apps";
	private static final String PREF_CURRENT_APP_UID = "current_app_uid";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static ArrayList<AppInstance> getAppsFromPreferences(Context context) {
		ArrayList<AppInstance> apps = new ArrayList<AppInstance>();
		try {
			JSONArray stored = new JSONArray(getPreferences(context).getString(PREF_APPS, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				JSONObject app = stored.getJSONObject(i);
				apps.add(new AppInstance(app.getString("uid"), app.optString("name", "")));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return apps;
	}

	/**
	 * Adds the app, or renames it when its uid is stored already.
	 */
	public static void storeApp(Context context, String uid, String name) {
		if (uid == null || uid.isEmpty()) {
			return;
		}
		JSONArray apps = new JSONArray();
		try {
			boolean found = false;
			for (AppInstance app : getAppsFromPreferences(context)) {
				String appName = app.getName();
				if (app.getUid().equals(uid)) {
					appName = name;
					found = true;
				}
				apps.put(new JSONObject().put("uid", app.getUid()).put("name", appName));
			}
			if (!found) {
				apps.put(new JSONObject().put("uid", uid).put("name", name));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return;
		}
		getPreferences(context).edit().putString(PREF_APPS, apps.toString()).commit();
	}

	/**
	 * @return the uid of the app chosen to load, or null when none was chosen.
	 */
	public static String getCurrentAppUid(Context context) {
		return getPreferences(context).getString(PREF_CURRENT_APP_UID, null);
	}

	public static void setCurrentAppUid(Context context, String uid) {
		getPreferences(context).edit().putString(PREF_CURRENT_APP_UID, uid).commit();
	}

	/**
	 * A stored app.
	 */
	public static class AppInstance {

		private String uid;
		private String name;

		public AppInstance(String uid, String name) {
			this.uid = uid;
			this.name = name;
		}

		public String getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}
	}
}
