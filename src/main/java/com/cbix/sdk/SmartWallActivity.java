/*
 * Hosts every ad the SDK shows in one WebView, choosing its content by the intent's action, and
 * reports the ad's life to AirPlayManager.adListener: started once the content is requested,
 * clicked on each link, closed on destroy. The static showing flag is true only between onResume
 * and onPause, so other code can ask isShowing whether an ad is on screen. Each report is skipped
 * while no listener is set.
 */
package com.cbix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AdPreferences;
import unnamed.AdUtils;
import unnamed.AirPlayManager;

/**
 * Shows the ad named by the intent's action in a WebView: "appwallad", "lpad" and "videoad" load
 * the intent's url, "overlayad" the overlay settings of AdPreferences, "mfpad" the ad document
 * filled with AirPlayManager.mfpAd. Links clicked in the ad open in BrowserActivity.
 */
public class SmartWallActivity extends Activity {

	/**
	 * Static, so it is shared by all instances and reflects whichever instance last resumed or
	 * paused.
	 */
	private static boolean showing = false;

	public static boolean isShowing() {
		return showing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			// Every link the ad tries to follow opens in BrowserActivity instead; returning true
			// keeps this WebView on the ad itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				startActivity(new Intent(SmartWallActivity.this, BrowserActivity.class).putExtra("url", url));
				if (AirPlayManager.adListener != null) {
					AirPlayManager.adListener.onAdClicked();
				}
				return true;
			}
		});
		String action = getIntent().getAction();
		if ("overlayad".equals(action)) {
			web.loadUrl(AdPreferences.getApiUrl());
			// The overlay is laid out with the width and height stored in AdPreferences rather
			// than filling the window.
			setContentView(web, new ViewGroup.LayoutParams(AdPreferences.getWidth(), AdPreferences.getHeight()));
		} else {
			if ("mfpad".equals(action)) {
				// The stored ad document gets its marks filled from AirPlayManager.mfpAd and is
				// loaded as inline HTML with no base URL.
				web.loadDataWithBaseURL(null, AirPlayManager.mfpAd.render(AdUtils.getAdDoc(this)), "text/html", "UTF-8", null);
			} else {
				// "appwallad", "lpad", "videoad" and any other action load the "url" extra
				// directly.
				web.loadUrl(getIntent().getStringExtra("url"));
			}
			setContentView(web);
		}
		// Fires as soon as loading is started, not when the page has finished loading.
		if (AirPlayManager.adListener != null) {
			AirPlayManager.adListener.onAdStarted();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showing = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		showing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (AirPlayManager.adListener != null) {
			AirPlayManager.adListener.onAdClosed();
		}
	}
}
