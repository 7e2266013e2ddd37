/*
 * Runs one blocking HTTP exchange when run is called, so callers start it on a thread of their own
 * or call run from one. Names and values are URL-encoded as UTF-8; the host swap is a plain text
 * replace, so only urls containing the ad server's address change. onResult is called once per
 * run, on the thread running the task, after the connection is closed.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends the values to the url, as a form when post is true or as a query otherwise, and hands the
 * body of a 200 answer, or null on any failure, to the callback's onResult. A timeout of 0 waits
 * without limit. The system property "ads.server", when set, replaces the ad server's address
 * https://api.ads.example in the url.
 */
public class HttpRequestTask implements Runnable {

	static final String AD_SERVER = "https://api.ads.example";

	private AsyncCallback<String> callback;
	private List<NameValuePair> values;
	private String url;
	private long timeout;
	private boolean post;

	public HttpRequestTask(Context context, AsyncCallback<String> callback, List<NameValuePair> values, String url, long timeout, boolean post) {
		this.callback = callback;
		this.values = values;
		this.url = url;
		this.timeout = timeout;
		this.post = post;
	}

	@Override
	public void run() {
		String body = null;
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : values) {
				// Each name and value is encoded, so a value "a b&c" becomes a+b%26c; only the
				// first pair goes without a leading &.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
						.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			// With "ads.server" set to another host, API_URL keeps its path /v2/api.php on that
			// host; unset, the url is unchanged.
			String target = url.replace(AD_SERVER, System.getProperty("ads.server", AD_SERVER));
			if (!post && form.length() > 0) {
				// A url that already has a query gets the form after &, otherwise after ?; for a
				// POST the form goes in the body instead.
				target += (target.contains("?") ? "&" : "?") + form;
			}
			connection = (HttpURLConnection) new URL(target).openConnection();
			// The long is cast to int: 20000 gives 20 s, and 0 means no limit for both connecting
			// and reading.
			connection.setConnectTimeout((int) timeout);
			connection.setReadTimeout((int) timeout);
			// userAgent is null until AdUtils.init has run, and then the platform's default agent
			// is sent.
			if (AdUtils.userAgent != null) {
				connection.setRequestProperty("User-Agent", AdUtils.userAgent);
			}
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode completes the request and reads the status; any status but 200,
			// including other 2xx, leaves body null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) > 0;) {
					buffer.write(chunk, 0, n);
				}
				in.close();
				// All bytes are gathered before decoding, so a multi-byte UTF-8 character split
				// across two chunks still decodes correctly.
				body = buffer.toString("UTF-8");
			} else {
				Log.w(AirPlayManager.TAG, "Ad server answered " + connection.getResponseCode() + " for " + target);
			}
		} catch (IOException e) {
			// Only IOException is caught; the log shows the url as given, not the rewritten
			// target.
			Log.w(AirPlayManager.TAG, "Request to " + url + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Outside the try, so the callback runs after disconnect, with null for every failed or
		// non-200 exchange.
		callback.onResult(body);
	}
}
