/*
 * Answers whether a network is connected right now by asking the ConnectivityManager for the
 * active network. No active network counts as not connected.
 */
package reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	private final Context _context;

	public ConnectionDetector(Context context) {
		_context = context;
	}

	/** Whether the ConnectivityManager reports a connected network. */
	public boolean isConnectingToInternet() {
		NetworkInfo info = ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
