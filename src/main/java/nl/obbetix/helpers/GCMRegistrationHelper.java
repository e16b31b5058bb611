/*
 * Registers the device for Google Cloud Messaging and reports the resulting token to the app's own
 * device-registration API. checkRegistration reads the app id and preferences, checks Play
 * services, and starts a GoogleRegistrationTask when no registration id is stored or the stored
 * version differs from the installed versionName. The task asks GoogleCloudMessaging for a token
 * off the UI thread and retries through new tasks that share the registrationTries counter. On
 * success it posts device details with the token through ApiRequest, handing appUidHandler along
 * for the reply. Failures reach the same handler as a message with arg1 -1.
 */
package nl.obbetix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import nl.obbetix.ShellA4.R;
import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationHelper
{
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String GCM_REGISTERED = "gcm_registered";
	public static final String UA_APP_UID = "stored_app_uid";

	public static final String DEVICE_REGISTRATION_MANU = "manufacturer";
	public static final String DEVICE_REGISTRATION_MODEL = "model";
	public static final String DEVICE_REGISTRATION_PLATFORM = "platform";
	public static final String DEVICE_REGISTRATION_VERSION = "version";
	public static final String DEVICE_REGISTRATION_TOKEN = "token";
	public static final String DEVICE_REGISTRATION_APP_UID = "app_uid";
	public static final String GOOGLE_REGISTRATION_ID = "registration_id";
	public static final String REGISTERED_VERSION = "registered_version";
	/**
	 * Same key string as GOOGLE_REGISTRATION_ID, so the token stored under it in onPostExecute is
	 * what checkRegistration reads back.
	 */
	public static final String GOOGLE_REGISTRATERED_APP_ID = "registration_id";



	private static final String TAG = GCMRegistrationHelper.class.getName();
	private Handler appUidHandler;
	private Context context;
	private SharedPreferences.Editor preferenceEditor;
	private SharedPreferences preferences;
	private String uaAppUid;
	private String googleAppId;
	/**
	 * Counts failed token requests across all tasks started by this helper. It is never reset, so
	 * a second checkRegistration on the same instance starts from the count left over.
	 */
	private int registrationTries = 0;


	public GCMRegistrationHelper( Context mContext, Handler handler, String aAppUid )
	{
		context = mContext;
		appUidHandler = handler;
		uaAppUid = aAppUid;
	}

	/**
	 * Must run before any task, because it sets googleAppId, preferences and preferenceEditor,
	 * which the task reads.
	 */
	public void checkRegistration()
	{
		googleAppId = context.getResources().getString( R.string.google_gcm_id );

		preferences =
				PreferenceManager.getDefaultSharedPreferences( context );
		preferenceEditor = preferences.edit();

		//Check if an up to date version of play services is installed on the users device.
		if( checkPlayServices() )
		{
			try
			{
				PackageInfo pinfo;
				pinfo =
						context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );

				String appVersion = pinfo.versionName;
				String registeredVersion;

				registeredVersion =
						preferences.getString( REGISTERED_VERSION, "" );

				String regId =
						preferences.getString( GOOGLE_REGISTRATION_ID, "" );
				// Example: a stored version "1.0" with "1.1" installed starts a new registration
				// even when an id is stored.
				if( regId.isEmpty() || !registeredVersion.equals( appVersion ) )
				{
					//No id was found or the app is new, so get new key.
					new GoogleRegistrationTask().execute();
				}

				// The version is written only when none is stored yet, so an existing value is not
				// replaced here.
				if( registeredVersion.length() == 0 )
				{
					preferenceEditor.putString( REGISTERED_VERSION,
					                            appVersion );
				}
			}
			catch( PackageManager.NameNotFoundException e )
			{
				UALogger.logException( TAG, e );
			}
		}
		else
		{
			// Without Play services nothing registers: the handler gets the failure (-1) and goes on.
			Message failure = appUidHandler.obtainMessage();
			failure.arg1 = -1;
			appUidHandler.sendMessage( failure );
		}
	}

	/**
	 * Returns true only for SUCCESS. For a user-recoverable error it also shows the Play services
	 * dialog, which needs the context to be an Activity or the cast fails.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context );
		if( resultCode != ConnectionResult.SUCCESS )
		{
			if( GooglePlayServicesUtil.isUserRecoverableError( resultCode ) )
			{
				GooglePlayServicesUtil.getErrorDialog( resultCode, (Activity) context,
				                                       PLAY_SERVICES_RESOLUTION_REQUEST ).show();
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Retries are new tasks rather than a loop. The retried flag marks a task that handed the work
	 * on, so only the last task in the chain reports failure.
	 */
	private class GoogleRegistrationTask extends AsyncTask<Void, Void, String>
	{
		private boolean retried = false;

		@Override
		protected String doInBackground( Void... params )
		{
			String msg = null;
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( context );

			try
			{
				msg = gcm.register( googleAppId );
			}
			catch( Exception e )
			{
				UALogger.logException( TAG, e );
			}

			//Make sure the result isn't null or an empty string, try to register again if it is,
			//three tries in all.
			if( ( msg == null || msg.length() == 0 ) && ++registrationTries < 3 )
			{
				// Reached on a failure while the shared counter, raised first, is still below 3.
				// From 0, the first two failures lift it to 1 and 2 and start retries; the third
				// lifts it to 3, so no retry starts, retried stays false and onPostExecute reports
				// -1.
				retried = true;
				new GoogleRegistrationTask().execute();
			}

			// When register threw, msg is still null here, which onPostExecute treats as failure.
			return msg;
		}

		/**
		 * Runs on the UI thread with the value returned by doInBackground.
		 */
		@Override
		protected void onPostExecute( String msg )
		{
			// A null or empty result means registration failed, so nothing is stored or sent: after
			// the last try the handler gets the failure (-1), as for a device registration without an
			// answer.
			if( msg != null && msg.length() > 0 )
			{
				preferenceEditor.putString( GOOGLE_REGISTRATERED_APP_ID, msg );

				StringBuilder builder = new StringBuilder();
				// The URL is base_api_url followed directly by ua_device_reg_url, with no
				// separator added.
				builder.append( context.getResources().getString( R.string.base_api_url ) );
				builder.append( context.getResources()
				                       .getString( R.string.ua_device_reg_url ) );

				try
				{
					// Body sent: app_uid, manufacturer, model, platform always "android", version
					// as the SDK level number, and the token; the reply goes to appUidHandler
					// through ApiRequest.
					JSONObject jsonParams = new JSONObject();
					jsonParams.put( DEVICE_REGISTRATION_APP_UID, uaAppUid );
					jsonParams.put( DEVICE_REGISTRATION_MANU, Build.MANUFACTURER );
					jsonParams.put( DEVICE_REGISTRATION_MODEL, Build.MODEL );
					jsonParams.put( DEVICE_REGISTRATION_PLATFORM, "android" );
					jsonParams.put( DEVICE_REGISTRATION_VERSION, Build.VERSION.SDK_INT );
					jsonParams.put( DEVICE_REGISTRATION_TOKEN, msg );

					ApiRequest.makeRequestForResponse( false, builder.toString(), context,
					                                   jsonParams, "basic", appUidHandler );
				}
				catch( JSONException e )
				{
					UALogger.logException( TAG, e );
				}
			}
			else if( !retried )
			{
				Message failure = appUidHandler.obtainMessage();
				failure.arg1 = -1;
				appUidHandler.sendMessage( failure );
			}
		}
	}
}
