package nl.obbetix.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics: how long each unit was on screen (kept in memory and stored), and the
 * device's location. One instance per application.
 */
public class UAStatistics {

	private static final String TAG = UAStatistics.class.getName();

	public static final String LONGITUDE = "statistics_longitude";
	public static final String LATITUDE = "statistics_latitude";

	private static final String PREFS = "UAStatistics";
	private static final String PREF_UNIT_LOGS = "unit_logs";

	private static UAStatistics instance;

	private Context context;
	private ArrayList<JSONObject> unitLogs = new ArrayList<JSONObject>();
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private UAStatistics(Context context) {
		this.context = context;
		try {
			JSONArray stored = new JSONArray(getPreferences().getString(PREF_UNIT_LOGS, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				unitLogs.add(stored.getJSONObject(i));
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
	}

	public static synchronized UAStatistics getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new UAStatistics(appContext);
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Logs that the unit uid was on screen from start to end (milliseconds) and stores the logs
	 * as a JSON array of {uid, start, end}.
	 */
	public void addUnitLog(String uid, long start, long end) {
		try {
			unitLogs.add(new JSONObject().put("uid", uid).put("start", start).put("end", end));
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			return;
		}
		getPreferences().edit().putString(PREF_UNIT_LOGS, new JSONArray(unitLogs).toString()).commit();
	}

	/**
	 * Answers the device's last known location on the main thread: arg1 1 with the Bundle keys
	 * statistics_longitude / statistics_latitude, or arg1 0 when no location is known.
	 */
	public void getLocationCoordinates(final Handler handler) {
		Location best = null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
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
		}

		Message msg = Message.obtain(handler);
		if (best != null) {
			Bundle data = new Bundle();
			data.putDouble(LONGITUDE, best.getLongitude());
			data.putDouble(LATITUDE, best.getLatitude());
			msg.setData(data);
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
		final Message answer = msg;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(answer);
			}
		});
	}

	/**
	 * Drops a location answer that has not been delivered yet.
	 */
	public void stopGettingLocation() {
		mainHandler.removeCallbacksAndMessages(null);
	}
}
