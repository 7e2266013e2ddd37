/*
 * Persists the time of the last ad in the "adThrottle" preferences and answers whether WINDOW
 * milliseconds have passed since. check only reads; updateLastShown, called for example when a
 * video ad is launched, restarts the window.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps ads at least 10 seconds apart, counted from the last ad shown or requested.
 */
public class AdThrottle {

	static final long WINDOW = 10000L;

	private Context context;

	public AdThrottle(Context context) {
		this.context = context;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("adThrottle", Context.MODE_PRIVATE);
	}

	/**
	 * True when an ad may be shown now.
	 */
	public boolean check() {
		// With lastShown stored as 1000 and now at 5000, wait is 1000 + 10000 - 5000 = 6000 ms, so
		// check logs and returns false; with nothing stored the base is 0 and wait is negative.
		long wait = getNextAllowedTime(context) - System.currentTimeMillis();
		if (wait > 0) {
			Log.i(AirPlayManager.TAG, "Ads are throttled for another " + wait + " ms.");
			return false;
		}
		return true;
	}

	static long getNextAllowedTime(Context context) {
		return prefs(context).getLong("lastShown", 0L) + WINDOW;
	}

	static void updateLastShown(Context context) {
		// Stores the current time, so the next ad is allowed WINDOW ms from now.
		prefs(context).edit().putLong("lastShown", System.currentTimeMillis()).commit();
	}
}
