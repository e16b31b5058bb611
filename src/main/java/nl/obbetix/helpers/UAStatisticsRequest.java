/*
 * Posts statistics entries one by one on a background thread and returns the same list with each
 * entry's success flag set. Each entry's JSON goes in its own POST with Basic authentication built
 * from string resources. onPostExecute then hands the list to the Handler in Message.obj.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAStatisticsRequestModel;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

@Deprecated
public class UAStatisticsRequest extends
		AsyncTask<ArrayList<UAStatisticsRequestModel>, Void, ArrayList<UAStatisticsRequestModel>>
{
	public static final String SUCCESS = "success";

	private static final String TAG = UAStatisticsRequest.class.getName();

	private Handler handler;
	private Context context;

	public UAStatisticsRequest( Context mContext, Handler handler )
	{
		this.handler = handler;
		context = mContext;
	}

	@Override
	protected ArrayList<UAStatisticsRequestModel> doInBackground(
			ArrayList<UAStatisticsRequestModel>... params )
	{
		// Only the first argument list is processed. Each entry gets its own client with a 10
		// second connection timeout, and that client is shut down in finally.
		for( int i = 0; i < params[0].size(); i++ )
		{
			JSONObject jsonObject = params[0].get( i ).getParams();
			// TODO: replace URL here:
			String apiUrl = "--url-to-post-statistic-units--";
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout( httpClient.getParams(), 10000 );

			HttpResponse httpResponse = null;
			try
			{
				HttpPost httpPost = new HttpPost( apiUrl );
				// The header is "Basic " plus the base64 of user:password from resources; NO_WRAP
				// keeps the encoded value on one line, as a header value needs.
				httpPost.setHeader( "Authorization", "Basic " + Base64.encodeToString( (
						context.getResources().getString( R.string.user_svr_auth ) + ":" +
						context.getResources().getString( R.string.pass_svr_auth ) )
						.getBytes(), Base64.NO_WRAP ) );

				// An entry with null params is posted with an empty body and no content type.
				if( jsonObject != null )
				{
					StringEntity stringEntity = new StringEntity( jsonObject.toString() );
					httpPost.setEntity( stringEntity );
					httpPost.setHeader( "Content-type", "application/json" );
				}
				httpResponse = httpClient.execute( httpPost );

				if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
				{
					JSONObject jsonResult = JSONParser.fetchDataFromResponse( httpResponse );
					// Success needs status 200 and a JSON body whose success field is true. A 200
					// reply with success false leaves the entry's flag untouched, while a missing
					// field throws and marks it false.
					if( jsonResult != null && jsonResult.getBoolean( SUCCESS ) )
					{
						params[0].get( i ).setSuccess( true );
					}
				}
				else
				{
					params[0].get( i ).setSuccess( false );
				}

			}
			catch( Exception e )
			{
				UALogger.logException( TAG, e );

				params[0].get( i ).setSuccess( false );
			}
			finally
			{
				// Closes the entry's connection, with a response body that was not read.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return params[0];
	}

	@Override
	protected void onPostExecute( ArrayList<UAStatisticsRequestModel> result )
	{
		// dispatchMessage calls the Handler directly on the UI thread, and the Message's obj is
		// the list itself, not a copy.
		Message message = new Message();
		message.obj = result;
		handler.dispatchMessage( message );

		super.onPostExecute( result );
	}
}
