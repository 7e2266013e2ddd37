/*
 * Robolectric tests of AirPlayManager and the ad path through the classes above, against a local
 * AdServer whose requests list records each request as path plus form fields. Every listener
 * callback is appended to heard as text, so assertions check wording and order. Network
 * permissions are granted in setUp, since AdController.checkPermissions would otherwise report
 * them as SDK errors. await and awaitStarted poll while idling the main looper, because reports
 * are posted there and requests run on worker threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import adserver.AdServer;

import com.cbix.sdk.SmartWallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.AdListener.AdType;

@RunWith(RobolectricTestRunner.class)
public class AirPlayManagerTest {

	/**
	 * Callbacks arrive on the main looper during idling, so this plain list is filled in order.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final AdListener listener = new AdListener() {
		public void onAdStarted() { heard.add("started"); }
		public void onAdCached(AdType adType) { heard.add("cached " + adType); }
		public void onAdError(String error) { heard.add("ad error: " + error); }
		public void onAdClosed() { heard.add("closed"); }
		public void onSdkError(String error) { heard.add("sdk error: " + error); }
		public void onAdClicked() { heard.add("clicked"); }
		public void onAdExpanded() { heard.add("expanded"); }
	};

	private AdServer adServer;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		adServer = AdServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	@After
	public void tearDown() {
		adServer.stop();
	}

	/**
	 * Idles the main looper before each check so posted reports are delivered; gives up after 250
	 * rounds of 20 ms, about 5 s, listing what was heard.
	 */
	private void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("waited 5 s in vain; heard " + heard);
	}

	private Intent awaitStarted() throws Exception {
		final Intent[] started = new Intent[1];
		// The lambda writes into a one-element array, since it cannot assign a local;
		// getNextStartedActivity removes what it returns, so each call sees the next start.
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Starting with true must enable the SDK and send setuserinfo with no callback at all.
	 */
	@Test
	public void startEnablesTheSdkAndSendsTheUserInfo() throws Exception {
		new AirPlayManager(activity, listener, true);
		assertTrue(AdController.isSdkEnabled(activity));
		await(() -> adServer.requests.contains("/v2/api.php {model=user, action=setuserinfo, type=app}"));
		assertEquals(new ArrayList<String>(), heard);
	}

	@Test
	public void startWithoutSmartWallActivityInTheManifestReportsError103() throws Exception {
		shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, SmartWallActivity.class));
		AirPlayManager manager = new AirPlayManager(activity, listener, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sdk error: Required SmartWallActivity not found in Manifest. Please add.", heard.get(0));
		await(() -> adServer.requests.contains("/v2/api.php {model=log, action=seterror, code=103}"));
		assertFalse(AdController.isSdkEnabled(activity));
		manager.showAppWall();
		assertEquals(1, adServer.requests.size());
	}

	@Test
	public void appWallIsFetchedCachedAnnouncedAndOpenedByShowAd() throws Exception {
		AirPlayManager manager = new AirPlayManager(activity, listener, true);
		manager.showAppWall();
		await(() -> heard.contains("cached appwall"));
		manager.showAd(activity, AdType.appwall);
		Intent wall = awaitStarted();
		assertEquals("appwallad", wall.getAction());
		assertEquals(adServer.url() + "/wall.html", wall.getStringExtra("url"));

		ActivityController<SmartWallActivity> shown = Robolectric.buildActivity(SmartWallActivity.class, wall).setup();
		WebView page = (WebView) ((android.view.ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(adServer.url() + "/wall.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(SmartWallActivity.isShowing());
		shown.pause().stop().destroy();
		assertFalse(SmartWallActivity.isShowing());
		assertEquals("closed", heard.get(heard.size() - 1));
		assertTrue(heard.contains("started"));
	}

	@Test
	public void showAdOfAnEmptyCacheReachesOnAdError() {
		new AirPlayManager(activity, listener, true).showAd(activity, AdType.landing_page);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ad error: Landingpage is not available in cache", heard.get(heard.size() - 1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cachedAnswersOpenTheirAdByType() throws Exception {
		AirPlayManager manager = new AirPlayManager(activity, listener, true);
		AdCache cache = new AdCache(activity);
		cache.saveAd(AdType.smartwall, "{\"status\":200,\"message\":\"Success\",\"adtype\":\"FP\",\"url\":\"http://lp.test/page\"}");
		manager.showAd(activity, AdType.smartwall);
		Intent landing = awaitStarted();
		assertEquals("lpad", landing.getAction());
		assertEquals("http://lp.test/page", landing.getStringExtra("url"));

		cache.saveAd(AdType.smartwall, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><MediaFiles><MediaFile> http://video.test/ad.mp4 </MediaFile></MediaFiles></VAST>");
		manager.showAd(activity, AdType.smartwall);
		Intent vast = awaitStarted();
		assertEquals("videoad", vast.getAction());
		assertEquals("http://video.test/ad.mp4", vast.getStringExtra("url"));

		// Here "data" is a JSON string inside the answer, hence the doubled escapes.
		cache.saveAd(AdType.overlay, "{\"status\":200,\"message\":\"Success\",\"adtype\":\"OLAU\",\"data\":\"{\\\"tag\\\":\\\"t\\\",\\\"height\\\":50,\\\"width\\\":300,\\\"api_url\\\":\\\"http://overlay.test\\\"}\"}");
		manager.showAd(activity, AdType.overlay);
		assertEquals("overlayad", awaitStarted().getAction());
		assertEquals("http://overlay.test", AdPreferences.getApiUrl());

		// Here "data" is a nested object; AdContentData reads it as text and parses it again.
		cache.saveAd(AdType.interstitial, "{\"status\":200,\"message\":\"Success\",\"adtype\":\"MFP\",\"data\":{\"title\":\"Rag\",\"text\":\"Play\",\"image_url\":\"http://img.test/a.png\",\"click_url\":\"http://click.test\"}}");
		manager.showAd(activity, AdType.interstitial);
		assertEquals("mfpad", awaitStarted().getAction());
		// The ad document stored from the test server must wrap {title} in h1, so the title Rag
		// appears as <h1>Rag</h1>.
		assertTrue(AirPlayManager.mfpAd.render(AdUtils.getAdDoc(activity)).contains("<h1>Rag</h1>"));

		manager.showAd(activity, AdType.video);
		Intent video = awaitStarted();
		assertEquals("videoad", video.getAction());
		assertEquals(adServer.url() + "/video.html", video.getStringExtra("url"));
	}

	@Test
	public void showAppWallIsRefusedWhenDisabledWhileAnAdShowsAndInsideTheThrottle() throws Exception {
		AirPlayManager manager = new AirPlayManager(activity, listener, true);
		AdController.setSdkEnabled(activity, false);
		manager.showAppWall();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ad error: AirPlay is disabled Please enable to recive ads.", heard.get(heard.size() - 1));
		AdController.setSdkEnabled(activity, true);

		ActivityController<SmartWallActivity> shown = Robolectric.buildActivity(SmartWallActivity.class, new Intent("appwallad").putExtra("url", "http://wall.test")).setup();
		manager.showAppWall();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ad error: Another ad is showing on screen.", heard.get(heard.size() - 1));
		// pause clears SmartWallActivity's static showing flag, so the next call passes that
		// check.
		shown.pause();

		// The first call is accepted and starts the window; the second, made at once, is refused.
		manager.showAppWall();
		manager.showAppWall();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ad error: AppWall called within 10 secs. Ignoring request.", heard.get(heard.size() - 1));
		assertTrue(AdThrottle.getNextAllowedTime(activity) > System.currentTimeMillis());
		// Waits for the accepted call's wall to be cached before the test ends.
		await(() -> heard.contains("cached appwall"));
	}

	@Test
	public void handleErrorMapsStatusCodesToTheListener() {
		new AirPlayManager(activity, listener, true);
		heard.clear();
		for (int status : new int[] { 100, 120, 130, 150, 204, 500 }) {
			AirPlayManager.handleError(status, "status " + status);
		}
		AirPlayManager.handleError(100, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[sdk error: status 100, sdk error: status 120, sdk error: status 130, ad error: status 150, ad error: status 204]", heard.toString());
	}
}
