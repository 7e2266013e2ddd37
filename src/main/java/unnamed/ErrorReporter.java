/*
 * All work happens in the constructor: without a network it returns at once, otherwise it builds a
 * log/seterror form carrying the code and posts it on a new thread named "error", logging the
 * server's reply.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends an SDK error code to the ad server, on a thread of its own, when there is a network.
 */
public class ErrorReporter {

	public ErrorReporter(Context context, final int code) {
		if (!AdUtils.isNetworkAvailable(context)) {
			return;
		}
		List<NameValuePair> values = AdUtils.request("log", "seterror");
		values.add(new BasicNameValuePair("code", String.valueOf(code)));
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(String result) {
				Log.i(AirPlayManager.TAG, "Error " + code + " reported: " + result);
			}
		};
		// The callback runs on that worker thread; result is null when the request failed, and the
		// log line then shows null.
		new Thread(new HttpRequestTask(context, callback, values, AdUtils.API_URL, 20000L, true), "error").start();
	}
}
