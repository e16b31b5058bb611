package nl.obbetix.helpers;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONParser
{
	/**
	 * Reads the response's body as a JSON object; null when there is no body.
	 */
	public static JSONObject fetchDataFromResponse( HttpResponse response )
			throws IOException, JSONException
	{
		if( response.getEntity() == null )
		{
			return null;
		}
		return new JSONObject( EntityUtils.toString( response.getEntity(), "UTF-8" ) );
	}
}
