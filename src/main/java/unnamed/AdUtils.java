/*
 * Keeps the SDK-wide static state (app id, application context and User-Agent) and small helpers:
 * the manifest check for an activity, the network check, the form pair list every request starts
 * with, and access to the stored ad document. initAppId and initContext must run before init,
 * since init reads both to build the User-Agent that HttpRequestTask sends. NativeDocLoader
 * fetches the page full-page ads are shown in and stores it under "adDoc" in "sdkPrefs", where
 * getAdDoc reads it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * App id, context and helpers shared by the SDK classes.
 */
public class AdUtils {

	/**
	 * Every ad request is sent here; HttpRequestTask can move its host through the "ads.server"
	 * system property.
	 */
	static final String API_URL = "https://api.ads.example/v2/api.php";

	private static String appId = null;

	private static Context context = null;

	/**
	 * Sent as the User-Agent of every ad request once init has run.
	 */
	static String userAgent = null;

	/**
	 * The app id is the package name of the app that carries the SDK.
	 */
	static void initAppId(Activity activity) {
		appId = activity.getPackageName();
	}

	public static String getAppId() {
		return appId;
	}

	static void initContext(Activity activity) {
		// The application context is kept so this static field does not hold the activity itself.
		context = activity.getApplicationContext();
	}

	static void init() {
		// Shape: AirPlaySDK (app id; app label; Android release; device model); context must have
		// been set first, or this throws NullPointerException.
		userAgent = "AirPlaySDK (" + appId + "; " + context.getApplicationInfo().loadLabel(context.getPackageManager()) + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	static boolean isActivityDeclared(Context context, Class<?> activityClass) {
		try {
			// GET_ACTIVITIES fills the manifest's activity list, and each entry's name is compared
			// with the class's full name.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// activities is null when the manifest declares none, which counts as not declared.
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					if (activity.name.equals(activityClass.getName())) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package is logged and treated as not declared.
			Log.e(AirPlayManager.TAG, "Package not found: " + context.getPackageName());
		}
		return false;
	}

	static void logDebug(String message) {
		Log.d(AirPlayManager.TAG, message);
	}

	static boolean isNetworkAvailable(Context context) {
		return new ConnectivityChecker(context).isConnected();
	}

	/**
	 * The stored ad document (the page MFP ads are shown in), or null before it is loaded.
	 */
	public static String getAdDoc(Context context) {
		return context.getSharedPreferences("sdkPrefs", Context.MODE_PRIVATE).getString("adDoc", null);
	}

	static List<NameValuePair> request(String model, String action) {
		// A new mutable list each call, so callers such as ErrorReporter can append more pairs.
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("model", model));
		values.add(new BasicNameValuePair("action", action));
		return values;
	}

	/**
	 * Loads the ad document from the ad server and stores it; the callback hears true when a
	 * document was stored.
	 */
	static class NativeDocLoader implements Runnable {

		private Activity activity;
		private AsyncCallback<Boolean> callback;

		NativeDocLoader(Activity activity, AsyncCallback<Boolean> callback) {
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void run() {
			// run is called directly, so the request is a blocking POST on the thread running this
			// loader, with a 20 s timeout.
			new HttpRequestTask(activity, new AsyncCallback<String>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onResult(String doc) {
					// A null body (failed request) or an empty one stores nothing, keeps any
					// earlier document and reports false.
					boolean loaded = doc != null && !doc.equals("");
					if (loaded) {
						activity.getSharedPreferences("sdkPrefs", Context.MODE_PRIVATE).edit().putString("adDoc", doc).commit();
					}
					callback.onResult(loaded);
				}
			}, request("ad", "getdoc"), API_URL, 20000L, true).run();
		}
	}
}
