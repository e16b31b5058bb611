/*
 * Builds the user requests sent to the app's API and stores the user data that comes back. migrate
 * and register send JSON with the device uid through ApiRequest, which gets the caller's Handler
 * for the reply. setUser copies a user JSON object into the UserModel singleton and marks it
 * activated. Each URL is base_api_url followed by a path from string resources.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.os.Handler;

import nl.obbetix.ShellA4.R;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UAUserMigrate
{
	public static final String DEVICE_UID = "device_uid";
	public static final String CLIENTCODE = "clientcode";

	public static final String REGISTER_IMAGE = "image";

	public static final String SUCCESS = "success";
	public static final String USER_UID = "user_uid";
	private static final String TAG = UAUserMigrate.class.getName();

	/**
	 * Sends the client code with this device's uid. If a JSON put fails, the error is logged and
	 * the request still goes out with the fields added so far.
	 */
	public static void migrate( Context context, String code, Handler api_handler )
	{
		JSONObject params = new JSONObject();

		try
		{
			params.put( CLIENTCODE, code );
			params.put( DEVICE_UID, UAModel.getInstance( context ).getDeviceUid() );
		}
		catch( JSONException e )
		{
			UALogger.logException( TAG, e );
		}

		ApiRequest.makeRequestForResponse( true,
		                                   context.getResources().getString( R.string.base_api_url ) +
		                                   context.getResources().getString(
				                                   R.string.migrate_user_url ), context,
		                                   params, "basic", api_handler );
	}

	/**
	 * Sends the device uid, first and last name and email from UserModel. With withImage, the
	 * stored image path is read and sent as a base64 string under image. A JSON failure is logged
	 * and no request is sent, since the call sits inside the try.
	 */
	public static void register( Context context, Handler api_handler, boolean withImage )
	{
		UserModel userModel = UserModel.getInstance( context );
		UAModel uaModel = UAModel.getInstance( context );
		try
		{
			JSONObject userParams = new JSONObject();
			userParams.put( DEVICE_UID, uaModel.getDeviceUid() );
			userParams.put( UserModel.UserDetail.FIRST_NAME.key(), userModel.getFirstname() );
			userParams.put( UserModel.UserDetail.LAST_NAME.key(), userModel.getLastname() );
			userParams.put( UserModel.UserDetail.EMAIL.key(), userModel.getEmail() );
			if( withImage )
			{
				String encodedImage =
						BitmapHelper.getBase64StringFromPath( userModel.getUserImage() );
				userParams.put( REGISTER_IMAGE, encodedImage );
			}
			ApiRequest.makeRequestForResponse( true,
			                                   context.getResources().getString(
					                                   R.string.base_api_url ) +
			                                   context.getResources().getString(
					                                   R.string.register_user_url ), context,
			                                   userParams, "basic", api_handler );
		}
		catch( JSONException e )
		{
			UALogger.logException( TAG, e );
		}
	}

	/**
	 * Copies only the keys present, so absent keys keep the model's current values, and userObject
	 * must not be null. Returns false on a JSONException, for example a credits value that is not
	 * a number. Fields set before it stay set, later ones are skipped and setActivated is not
	 * called.
	 */
	public static boolean setUser( Context context, JSONObject userObject )
	{
		boolean success = true;

		UserModel usrModel = UserModel.getInstance( context );
		//Add all the user data to the model so the mobile app can use the data where needed

		try
		{
			if( userObject.has( UserModel.UserDetail.CLIENT_CODE.key() ) )
			{
				usrModel.setClientcode(
						userObject.getString( UserModel.UserDetail.CLIENT_CODE.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.FIRST_NAME.key() ) )
			{
				usrModel.setFirstname(
						userObject.getString( UserModel.UserDetail.FIRST_NAME.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.LAST_NAME.key() ) )
			{
				usrModel.setLastname( userObject.getString( UserModel.UserDetail.LAST_NAME.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.PREPOSITION.key() ) )
			{
				usrModel.setPreposition(
						userObject.getString( UserModel.UserDetail.PREPOSITION.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.EMAIL.key() ) )
			{
				usrModel.setEmail( userObject.getString( UserModel.UserDetail.EMAIL.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.PHONE.key() ) )
			{
				usrModel.setTelephone( userObject.getString( UserModel.UserDetail.PHONE.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.STREET.key() ) )
			{
				usrModel.setStreet( userObject.getString( UserModel.UserDetail.STREET.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.POSTALCODE.key() ) )
			{
				usrModel.setPostalcode(
						userObject.getString( UserModel.UserDetail.POSTALCODE.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.CITY.key() ) )
			{
				usrModel.setCity( userObject.getString( UserModel.UserDetail.CITY.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.COUNTRY.key() ) )
			{
				usrModel.setCountry( userObject.getString( UserModel.UserDetail.COUNTRY.key() ) );
			}
			// user_uid uses this class's own key, not a UserDetail key.
			if( userObject.has( USER_UID ) )
			{
				usrModel.setUserUid( userObject.getString( USER_UID ) );
			}
			if( userObject.has( UserModel.UserDetail.CREDITS.key() ) )
			{
				// Credits is the only field read as an int; org.json also accepts a numeric string
				// such as "12" here.
				usrModel.setCredits( userObject.getInt( UserModel.UserDetail.CREDITS.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.USER_THUMB.key() ) )
			{
				usrModel.setUserThumb(
						userObject.getString( UserModel.UserDetail.USER_THUMB.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.USER_IMAGE.key() ) )
			{
				usrModel.setUserImage(
						userObject.getString( UserModel.UserDetail.USER_IMAGE.key() ) );
			}
			if( userObject.has( UserModel.UserDetail.BARCODE.key() ) )
			{
				usrModel.setBarcode( userObject.getString( UserModel.UserDetail.BARCODE.key() ) );
			}
		}
		catch( JSONException e )
		{
			success = false;
			UALogger.logException( TAG, e );
			return success;
		}

		// Reached only when every present field was copied; the user is then marked activated and
		// true is returned.
		usrModel.setActivated( true );
		return success;
	}
}
