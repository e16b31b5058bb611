package nl.obbetix.logging;

import android.util.Log;

/**
 * The app's logging, through android.util.Log.
 */
public class UALogger {

	/**
	 * Levels for log(tag, msg, level): 0 debug, 1 info, 2 warning, 3 and above error.
	 */
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;

	public static void log(String tag, String msg) {
		log(tag, msg, DEBUG);
	}

	public static void log(String tag, String msg, int level) {
		String text = msg == null ? "null" : msg;
		if (level >= ERROR) {
			Log.e(tag, text);
		} else if (level == WARNING) {
			Log.w(tag, text);
		} else if (level == INFO) {
			Log.i(tag, text);
		} else {
			Log.d(tag, text);
		}
	}

	public static void logException(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}

	public static void logException(String tag, Throwable e, String msg) {
		Log.e(tag, msg, e);
	}
}
