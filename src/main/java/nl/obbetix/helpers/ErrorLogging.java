package nl.obbetix.helpers;

import android.content.Context;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

/**
 * Reports a message collected by ServerLog.
 */
public class ErrorLogging
{
	private static final String TAG = ErrorLogging.class.getName();

	private HashMap<String, String> info;
	private String logType;

	public ErrorLogging( Context context, HashMap<String, String> info, String logType )
	{
		this.info = info;
		this.logType = logType;
	}

	public void execute()
	{
		// The server's log endpoint is not in the code, so the report goes to the local log only.
		int level = ServerLog.ERROR.equals( logType ) ? UALogger.ERROR :
				ServerLog.WARNING.equals( logType ) ? UALogger.WARNING : UALogger.DEBUG;
		UALogger.log( TAG, logType + ": " + info, level );
	}
}
