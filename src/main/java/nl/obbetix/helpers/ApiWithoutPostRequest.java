package nl.obbetix.helpers;

import android.content.Context;
import android.os.Handler;

/**
 * As ApiRequest, but a GET without a body.
 */
public class ApiWithoutPostRequest
{
	/**
	 * @param logRequest
	 * 		As in ApiRequest: true logs the request and its answer.
	 */
	public static void makeRequestForResponse( boolean logRequest, String url, Context context,
	                                           String auth, Handler handler )
	{
		ApiRequest.request( "GET", logRequest, url, context, null, auth, handler );
	}
}
