/*
 * Reads the current network state through ConnectivityManager.
 */
package nl.obbetix.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

public abstract class UANetwork
{
	public static boolean isAvailable( Context context )
	{
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		// True only when an active network exists and is connected; a network that is still
		// connecting counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}

	@Nullable
	public static String getConnectionType( Context context )
	{
		String type = null;

		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE );

		// Returns the active network's type name, such as "WIFI" or "MOBILE", or null when
		// isAvailable is false.
		if( UANetwork.isAvailable( context ) )
		{
			type = conn.getActiveNetworkInfo().getTypeName();
		}

		return type;
	}
}
