package nl.obbetix.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import java.util.Locale;

import nl.obbetix.ShellA4.Demo;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.ObbeTix;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.GCMRegistrationHelper;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.statistics.UAStatistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to do the GCM registration at the API and fetching 
 * application data from the API.
 *
 */
public class UAModelHelper {

	/**
	 * Keys of the app-get request body; dimensions and location hold nested objects.
	 */
	private static final String TAG = UAModelHelper.class.getName();

	public static final String API_DIM = "dimensions";
	public static final String API_WIDTH = "width";
	public static final String API_HEIGHT = "height";
	public static final String API_PLATFORM = "platform";
	public static final String API_VERSION = "version";
	public static final String API_LOCALE = "locale";
	public static final String API_LOCATION = "location";
	public static final String API_LOCATION_LAT = "latitude";
	public static final String API_LOCATION_LONG = "longitude";
	public static final String API_FIRSTSTART = "firststart";

	private UAModel uaModel;
	private Context context;

	/**
	 * The constructor fetches the instance of the UAModel class.
	 *
	 * @param context
	 *          The application context.
	 */
	public UAModelHelper(Context context) {
		this.context = context;
		uaModel = UAModel.getInstance(context);
	}

	/**
	 * This method is used to initiate the GCM registration at the API.
	 * It compares the app UID with a previously stored one to see if a new
	 * registration is needed.
	 *
	 * @param handler
	 *          The handler used to run method when the registration is done.
	 * @param appUid
	 *          The app UID used to identify the app at the API.
	 */
	public void initRegistration(final Handler handler, final String appUid) {
		// Runs after GCM registration. arg1 == 1 means success, with a JSON body holding
		// device_uid. App data is fetched whether or not registration succeeded.
		Handler registrationHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					JSONObject obj = (JSONObject) msg.obj;
					try {
						String deviceUid = obj.getString("device_uid");
						// Stores the device UID with the app UID, so a later start with the same
						// app UID skips registration.
						uaModel.storeGcmDetails(deviceUid, appUid);
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}
				}
				// Fetch application data
				getAppData(handler, appUid);
				return false;
			}
		});

		// Stays null when no model data is stored, which forces a new registration.
		String storedAppUid = null;
		if (uaModel != null && uaModel.hasData()) {
			storedAppUid = uaModel.getAppUid();
		}

		// Do not send a new registration if the app UID is the same
		if (storedAppUid != null && storedAppUid.equals(appUid)) {
			// The app UID matches the stored one, so the stored device UID is reused and data is
			// fetched at once.
			getAppData(handler, appUid);
		} else {
			new GCMRegistrationHelper(context, registrationHandler, appUid)
					.checkRegistration();
		}
	}

	/**
	 * This method is used to retrieve application data from the API and
	 * to download required resources.
	 *
	 * @param handler
	 *          The handler used to run method when this class is finished.
	 * @param appUid
	 *          The app UID used to identify the app at the API.
	 */
	@SuppressLint("DefaultLocale")
	private void getAppData(final Handler handler, final String appUid) {
		// Callback after making app-get request
		Handler appGetHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// If arg1 is 1, the data is stored. If it is 0, the no-load alert is shown. Any
				// other value shows the server error alert. Both alerts restart the app on retry.
				if (msg.arg1 == 1) {
					// Store application data
					JSONObject obj = (JSONObject) msg.obj;
					uaModel.storeData(obj);

					try {
						// Once new app data is stored, a non-empty pending client card update is
						// cleared to an empty string. A missing or already empty entry is left
						// alone.
						SharedPreferences sPref = context.getSharedPreferences("client-card-update", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sPref.edit();

						if (sPref.contains("clietncard-update-json") && !sPref.getString("clietncard-update-json", "").isEmpty()) {
							editor.putString("clietncard-update-json", "");
							editor.commit();
						}
					} catch (NullPointerException e) {
						UALogger.logException(TAG, e);
					} catch (Exception e) {
						UALogger.logException(TAG, e);
					}

					// Download required images
					getImages(handler);
				} else if (msg.arg1 == 0) { // Show alert for connection / app data
					// errors
					UAMessage
							.showAlert(
									context,
									context.getResources().getString(
											R.string.general_alert_noload_title),
									context.getResources().getString(
											R.string.general_alert_noload_text),
									context.getResources().getString(
											R.string.general_alert_errorserver_button_retry),
									new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											restartApp(context);
											return false;
										}
									}));
				} else {
					UAMessage
							.showAlert(
									context,
									context.getResources().getString(
											R.string.general_alert_errorserver_title),
									context.getResources().getString(
											R.string.general_alert_errorserver_text),
									context.getResources().getString(
											R.string.general_alert_errorserver_button_retry),
									new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											restartApp(context);
											return false;
										}
									}));
				}
				return false;
			}
		});

		// Get display dimensions
		Display mDisplay = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		// The context given to the constructor must be an Activity here, or the cast above throws
		// ClassCastException.
		int width = mDisplay.getWidth();
		int height = mDisplay.getHeight();
		final JSONObject json = new JSONObject();
		final JSONObject dimensions = new JSONObject();
		// location starts empty and is filled in by getAppHandler. json holds a reference to it,
		// so coordinates put there before the request is sent are included.
		final JSONObject location = new JSONObject();

		// Add data to json object
		try {
			dimensions.put(API_WIDTH, width);
			dimensions.put(API_HEIGHT, height);

			json.put("device_uid", uaModel.getDeviceUid());
			UALogger.log(TAG, "Device UID: " + uaModel.getDeviceUid());
			json.put(API_PLATFORM, "android");
			json.put(API_VERSION, getApplicationVersion());
			json.put(API_FIRSTSTART, ObbeTix.isFirstLoad(context));
			// The language comes from the default locale, lower-cased. The country comes from the
			// resources configuration. For example, "nl" and "NL" give "nl_NL".
			json.put(API_LOCALE, Locale.getDefault().getLanguage().toLowerCase()
					+ "_" + context.getResources().getConfiguration().locale.getCountry());
			json.put(API_DIM, dimensions);
			json.put(API_LOCATION, location);

		} catch (JSONException e) {
			// On a JSON error the request still goes out with whatever fields were added before
			// it.
			UALogger.logException(TAG, e);
		}

		UALogger.log(TAG, "app-get request json: " + json.toString());

		// Build app-get request URL
		final String url;
		StringBuilder urlString = new StringBuilder();
		urlString.append(context.getResources().getString(R.string.base_api_url));
		urlString.append(context.getResources().getString(R.string.api_url));
		// The URL is base_api_url + api_url + appUid, joined with no separator added.
		urlString.append(appUid);
		url = urlString.toString();

		// Runs when the location lookup ends, with or without coordinates. Only then is the
		// app-get request sent, so fetching data waits on the location lookup.
		Handler getAppHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// -1 is sent for both coordinates when no location was obtained (arg1 != 1).
				double longitude = -1;
				double latitude = -1;

				// Location updates are stopped on any result, before the request is made.
				UAStatistics.getInstance(context).stopGettingLocation();
				if (msg.arg1 == 1) {
					Bundle coordinates = msg.getData();
					longitude = coordinates
							.getDouble("statistics_longitude");
					latitude = coordinates
							.getDouble("statistics_latitude");
				}

				try {
					location.put(API_LOCATION_LONG, longitude);
					location.put(API_LOCATION_LAT, latitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Make app-get request with the collected data
				ApiRequest.makeRequestForResponse(false, url, context, json,
						"basic", appGetHandler);

				return false;
			}
		});

		// Retrieve coordinates with a handler
		UAStatistics.getInstance(context).getLocationCoordinates(getAppHandler);
	}

	/**
	 * Use this method to restart the application properly.
	 *
	 * @param context
	 *          The application context.
	 */
	public static void restartApp(Context context) {
		// CLEAR_TOP removes activities above an existing Demo. NEW_TASK is required when the
		// context is not an Activity.
		Intent i = new Intent(context, Demo.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * This method is used to call the method to download all required images.
	 *
	 * @param handler
	 *          The handler used to run method when this class is finished.
	 */
	private void getImages(final Handler handler) {
		// Callback after downloading images
		Handler imagesHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// A failed image download ends the chain. The caller's handler gets the failing
				// message with obj null, and no language file is created.
				if (msg.arg1 == 1) {
					createLanguageFile(handler);
				} else {
					msg.obj = null;
					handler.dispatchMessage(msg);
				}
				return false;
			}
		});

		uaModel.getResourcesModel().downloadResourceImages(imagesHandler);
	}

	/**
	 * This method is used to create a new language file for the application.
	 *
	 * @param handler
	 *          The handler used to run method when this class is finished.
	 */
	private void createLanguageFile(final Handler handler) {
		// Callback after creating language file
		Handler languageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					// On success the caller gets the populated UAModel in obj, and on failure
					// null. arg1 is passed through unchanged.
					msg.obj = uaModel;
					handler.dispatchMessage(msg);
				} else {
					msg.obj = null;
					handler.dispatchMessage(msg);
				}
				return false;
			}
		});

		uaModel.getLanguage().makeLanguageStrings(uaModel.getLanguageDataUrl(),
				uaModel.getLanguageTimeStamp(), languageHandler);
	}

	/**
	 * This method is used to receive the current application version number.
	 *
	 * @return String with application version number.
	 */
	public String getApplicationVersion() {
		// Stays empty if the package lookup fails, so the request then sends an empty version.
		String appVersion = "";
		try {
			PackageInfo appInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersion = appInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			UALogger.logException(TAG, e);
		}
		return appVersion;
	}

}
