package nl.obbetix.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.obbetix.ShellA4.R;
import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a JSON request to the API on a background thread and hands the answer to a handler on
 * the main thread: arg1 1 with the JSONObject, arg1 0 with an ApiError for an error answer
 * (HTTP 4xx or "success": false), arg1 -1 with an ApiError when there is no (readable) answer or
 * the server fails (5xx).
 */
public class ApiRequest
{
	private static final String TAG = ApiRequest.class.getName();

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * POSTs body (none when null) to url.
	 *
	 * @param logRequest
	 * 		Whether to log the request and its answer (a debug switch; the callers' choices follow no
	 * 		other pattern). It does not change the request or the answer.
	 * @param auth
	 * 		"basic" sends Basic auth with user_svr_auth / pass_svr_auth; anything else sends none.
	 */
	public static void makeRequestForResponse( boolean logRequest, String url, Context context,
	                                           JSONObject body, String auth, Handler handler )
	{
		request( "POST", logRequest, url, context, body, auth, handler );
	}

	public static void makeRequestForResponse( String url, Context context, JSONObject body,
	                                           String auth, Handler handler )
	{
		request( "POST", false, url, context, body, auth, handler );
	}

	static void request( final String method, final boolean logRequest, final String url,
	                     Context context, final JSONObject body, String auth,
	                     final Handler handler )
	{
		final String authHeader;
		if( "basic".equals( auth ) )
		{
			authHeader = "Basic " + Base64.encodeToString( (
					context.getResources().getString( R.string.user_svr_auth ) + ":" +
					context.getResources().getString( R.string.pass_svr_auth ) ).getBytes(),
			                                               Base64.NO_WRAP );
		}
		else
		{
			authHeader = null;
		}

		if( logRequest )
		{
			UALogger.log( TAG, method + " " + url + ( body != null ? " " + body.toString() : "" ) );
		}

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				final Message msg = Message.obtain();
				answer( msg, method, url, body, authHeader );
				if( logRequest )
				{
					UALogger.log( TAG, url + " answered " + msg.arg1 + ": " + ( msg.obj instanceof
							ApiError ? ( (ApiError) msg.obj ).getErrorMessage() : msg.obj ) );
				}
				new Handler( Looper.getMainLooper() ).post( new Runnable()
				{
					@Override
					public void run()
					{
						handler.dispatchMessage( msg );
					}
				} );
			}
		} ).start();
	}

	private static void answer( Message msg, String method, String url, JSONObject body,
	                            String authHeader )
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL( url ).openConnection();
			connection.setConnectTimeout( CONNECT_TIMEOUT );
			connection.setReadTimeout( READ_TIMEOUT );
			connection.setRequestMethod( method );
			connection.setRequestProperty( "Accept", "application/json" );
			if( authHeader != null )
			{
				connection.setRequestProperty( "Authorization", authHeader );
			}
			if( "POST".equals( method ) )
			{
				byte[] bytes = body != null ? body.toString().getBytes( "UTF-8" ) : new byte[0];
				connection.setDoOutput( true );
				connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
				connection.setFixedLengthStreamingMode( bytes.length );
				OutputStream out = connection.getOutputStream();
				out.write( bytes );
				out.close();
			}

			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in != null ? readAll( in ) : "";

			if( code >= 500 || code < 200 )
			{
				msg.arg1 = -1;
				msg.obj = new ApiError( null, "HTTP " + code, null );
				return;
			}

			JSONObject json = new JSONObject( text );
			if( code >= 300 || !json.optBoolean( "success", true ) )
			{
				if( code < 400 || json.has( "error" ) || json.has( "success" ) )
				{
					msg.arg1 = 0;
					msg.obj = ApiError.fromAnswer( json );
				}
				else
				{
					msg.arg1 = -1;
					msg.obj = new ApiError( null, "HTTP " + code, null );
				}
				return;
			}

			msg.arg1 = 1;
			msg.obj = json;
		}
		catch( Exception e )
		{
			UALogger.logException( TAG, e, "No answer from " + url );
			msg.arg1 = -1;
			msg.obj = new ApiError( null, String.valueOf( e ), null );
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
		}
	}

	private static String readAll( InputStream in ) throws java.io.IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while( ( read = in.read( buffer ) ) != -1 )
		{
			bytes.write( buffer, 0, read );
		}
		in.close();
		return bytes.toString( "UTF-8" );
	}

	/**
	 * An error answer of the API: {"success": false, "error": {"key", "message", "data": []}}.
	 */
	public static class ApiError
	{
		private String key;
		private String errorMessage;
		private JSONArray dataArray;

		public ApiError( String key, String errorMessage, JSONArray dataArray )
		{
			this.key = key;
			this.errorMessage = errorMessage;
			this.dataArray = dataArray != null ? dataArray : new JSONArray();
		}

		static ApiError fromAnswer( JSONObject json )
		{
			JSONObject error = json.optJSONObject( "error" );
			if( error == null )
			{
				return new ApiError( null, json.optString( "error", "" ), null );
			}
			String key = error.isNull( "key" ) ? null : error.optString( "key", null );
			return new ApiError( key, error.optString( "message", "" ),
			                     error.optJSONArray( "data" ) );
		}

		/**
		 * @return the language key of the error, or null.
		 */
		public String getKey()
		{
			return key;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public JSONArray getDataArray()
		{
			return dataArray;
		}
	}
}
