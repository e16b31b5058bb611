/*
 * Keeps the name of the app's font file. saveFont accepts a name only when a matching file exists
 * in the assets' fonts folder and then stores it in SecurePreferences, and getFontName reads it
 * back as an asset path.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

import nl.obbetix.custom.SecurePreferences;
import nl.obbetix.logging.UALogger;

public abstract class UAFont {

	public static final String UA_FONT_KEY = "UAFont:key";
	public static final String UA_FONT_TAG = "UAFont:tag";

	private static final String TAG = UAFont.class.getName();

	public static boolean saveFont( Context context, String font )
	{
		boolean success = true;

		// Null or empty names fail at once, without touching assets or preferences.
		if( font == null || font.isEmpty() )
		{
			success = false;
		}
		else
		{
			AssetManager assetManager = context.getResources().getAssets();

			try
			{
				// Opening the asset only checks that it exists; the stream is closed unread.
				assetManager.open( "fonts/" + font ).close();
			}
			catch( IOException ex )
			{
				success = false;
				UALogger.logException( TAG, ex,
				                       "No font asset found for '" + font +
				                       "'" );
			}
		}

		if( success )
		{
			// getFontName opens SecurePreferences with these same arguments, so both must change
			// together for it to find the value written here.
			SecurePreferences secFontPref =
					new SecurePreferences( context, UA_FONT_KEY,
					                       "SECURE_PREFERENCES_SECRET_KEY", true );

			secFontPref.put( UA_FONT_TAG, font );      //Stored encrypted
		}
		return success;
	}

	public static String getFontName( Context context ) {

		String fontName = null;

		SecurePreferences secFontPref =
				new SecurePreferences( context, UA_FONT_KEY,
				                       "SECURE_PREFERENCES_SECRET_KEY", true );

		if( secFontPref.getString( UA_FONT_TAG ) != null &&
		    !secFontPref.getString( UA_FONT_TAG ).isEmpty() )
		{
			try
			{
				// Gives a path relative to the assets root; for example, a stored "Title.ttf"
				// becomes "fonts/Title.ttf". When nothing is stored, null is returned.
				fontName = "fonts/" + secFontPref.getString( UA_FONT_TAG );
			}
			catch( Exception e )
			{
				UALogger.logException( TAG, e );
			}
		}
		return fontName;
	}



}
