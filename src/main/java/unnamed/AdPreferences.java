/*
 * Holds the last overlay ad's settings in static fields: package-private setters are filled by SDK
 * code, and SmartWallActivity reads the url and size through the public getters when it lays out
 * an overlay.
 */
package unnamed;

/**
 * The settings of the last overlay ad, read by SmartWallActivity when it shows the overlay.
 */
public class AdPreferences {

	private static String adType;
	private static String apiUrl;
	private static boolean error;
	/**
	 * Width and height stay 0 until set, and SmartWallActivity passes them unchanged as layout
	 * sizes in pixels.
	 */
	private static int width;
	private static int height;
	private static String tag;

	static void setAdType(String type) {
		adType = type;
	}

	static void setApiUrl(String url) {
		apiUrl = url;
	}

	static void setError(boolean flag) {
		error = flag;
	}

	static void setWidth(int value) {
		width = value;
	}

	static void setHeight(int value) {
		height = value;
	}

	static void setTag(String value) {
		tag = value;
	}

	public static String getApiUrl() {
		return apiUrl;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}
}
