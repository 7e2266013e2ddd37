/*
 * Callback contract through which the SDK tells the host app about ad caching, showing, clicks,
 * closing and errors; AdType names the kind of ad a cache report concerns.
 */
package unnamed;

/**
 * Receives the SDK's status and error messages. AirPlayManager delivers them on the main thread.
 */
public interface AdListener {

	/**
	 * The kinds of ads the SDK can cache and show.
	 */
	enum AdType {
		interstitial, video, smartwall, appwall, overlay, landing_page
	}

	void onAdStarted();

	void onAdCached(AdType adType);

	void onAdError(String error);

	void onAdClosed();

	void onSdkError(String error);

	void onAdClicked();

	void onAdExpanded();
}
