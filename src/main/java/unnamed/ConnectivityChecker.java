/*
 * Asks ConnectivityManager for the active network and reports true only when one exists and is
 * connected, logging when it is not.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityChecker {

	private Context context;

	public ConnectivityChecker(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing active network both count as offline rather than
		// throwing.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected) {
			Log.i(AirPlayManager.TAG, "No network connection.");
		}
		return connected;
	}
}
