/*
 * Gathers the SDK's start-up checks (permissions, Android version), a persisted enabled flag, and
 * the helpers that send error and cache reports to the app's listener. Each report is wrapped in a
 * Runnable and passed through deliver, so it runs on AirPlayManager.handler's thread when that
 * handler is set and on the caller's thread otherwise. The listener is read when the report runs,
 * not when it is made, so whichever listener is set at that moment receives it, and none if it is
 * null.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import unnamed.AdListener.AdType;

/**
 * Shared checks and listener reports of the SDK. Reports go to AirPlayManager.adListener, posted on
 * AirPlayManager.handler (the main thread) once it exists, or delivered at once before that.
 */
public class AdController {

	/**
	 * Permissions the SDK needs to reach the ad server.
	 */
	static final String[] REQUIRED_PERMISSIONS = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" };

	/**
	 * Oldest Android version the SDK runs on.
	 */
	static final int MIN_SDK = 8;

	private static void deliver(Runnable report) {
		if (AirPlayManager.handler != null) {
			AirPlayManager.handler.post(report);
		} else {
			report.run();
		}
	}

	static void reportSdkError(final String error) {
		deliver(new Runnable() {
			@Override
			public void run() {
				if (AirPlayManager.adListener != null) {
					AirPlayManager.adListener.onSdkError(error);
				}
			}
		});
	}

	static void reportAdError(final String error) {
		deliver(new Runnable() {
			@Override
			public void run() {
				if (AirPlayManager.adListener != null) {
					AirPlayManager.adListener.onAdError(error);
				}
			}
		});
	}

	static void notifyAdCached(final AdType type) {
		deliver(new Runnable() {
			@Override
			public void run() {
				if (AirPlayManager.adListener != null) {
					AirPlayManager.adListener.onAdCached(type);
				}
			}
		});
	}

	/**
	 * Kept in the "sdkPrefs" file, which AdUtils also uses for the ad document; until
	 * setSdkEnabled has been called the SDK counts as disabled.
	 */
	static boolean isSdkEnabled(Context context) {
		return context.getSharedPreferences("sdkPrefs", Context.MODE_PRIVATE).getBoolean("SDKEnabled", false);
	}

	static void setSdkEnabled(Context context, boolean enabled) {
		// commit writes before returning; its boolean result is ignored.
		context.getSharedPreferences("sdkPrefs", Context.MODE_PRIVATE).edit().putBoolean("SDKEnabled", enabled).commit();
	}

	/**
	 * Reports each required permission that the app is not granted.
	 */
	static boolean checkPermissions(Context context) {
		// Every missing permission is logged and reported, not just the first, so with both
		// missing the listener hears two SDK errors and the result is false.
		boolean granted = true;
		for (String permission : REQUIRED_PERMISSIONS) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				String error = "Required permission " + permission + " not granted. Please add it to the Manifest.";
				Log.e(AirPlayManager.TAG, error);
				reportSdkError(error);
				granted = false;
			}
		}
		return granted;
	}

	static boolean checkDevice(Context context) {
		// With MIN_SDK at 8, a device reporting 7 gets one logged and reported SDK error and
		// false; 8 and above pass silently.
		if (Build.VERSION.SDK_INT < MIN_SDK) {
			String error = "Android version " + Build.VERSION.SDK_INT + " is not supported.";
			Log.e(AirPlayManager.TAG, error);
			reportSdkError(error);
			return false;
		}
		return true;
	}
}
