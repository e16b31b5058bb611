/*
 * Sends a log entry to the server. send collects the description, class and method into a map,
 * adds the app version, and passes the map and the log type, such as ERROR, WARNING or DEBUG, to a
 * new ErrorLogging task that it executes.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

public abstract class ServerLog
{
	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	public static final String DEBUG = "debug";

	private static final String TAG = ServerLog.class.getName();

	public static void send( Context context, String classOfException, String methodOfException,
	                         String description, String logType )
	{
		HashMap<String, String> info = new HashMap<>();
		info.put( "description", description );
		info.put( "class", classOfException );
		info.put( "method", methodOfException );

		try
		{
			// template_version joins versionName and versionCode with a dot; for example "2.1" and
			// 14 give "2.1.14".
			info.put( "template_version", context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0 ).versionName + "." + context.getPackageManager()
			                                                             .getPackageInfo(
					                                                             context.getPackageName(),
					                                                             0 ).versionCode );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			UALogger.logException( TAG, e );
			// If the package lookup fails, the entry is still sent with "Unknown" as its version.
			info.put( "template_version", "Unknown" );
		}

		ErrorLogging errorLogging = new ErrorLogging( context, info, logType );

		errorLogging.execute();
	}
}
