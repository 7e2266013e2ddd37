/*
 * Fetches a video ad and opens it: show checks the network, then posts a getvideo request on a
 * thread named "video", and a reply starting with the VAST tag or an XML prolog goes on to
 * showVast. showVast parses the document, takes the first MediaFile element's trimmed text as the
 * video url, restarts the throttle window and starts SmartWallActivity with the "videoad" action.
 * Each failure, from no network to an unparsable document or one without a media file, ends in an
 * onAdError report rather than an exception.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cbix.sdk.SmartWallActivity;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * A video ad: show asks the ad server for a VAST document, showVast opens its media file in
 * SmartWallActivity.
 */
public class VideoAd {

	private Activity activity;

	public VideoAd(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		if (!AdUtils.isNetworkAvailable(activity)) {
			AdController.reportAdError("No network for the video ad.");
			return;
		}
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(String vast) {
				// onResult runs on the "video" thread, so showVast and the activity start happen
				// there too.
				if (vast != null && isVast(vast)) {
					showVast(vast);
				} else {
					AdController.reportAdError("Video ad is not available.");
				}
			}
		};
		new Thread(new HttpRequestTask(activity, callback, AdUtils.request("ad", "getvideo"), AdUtils.API_URL, 20000L, true), "video").start();
	}

	/**
	 * A VAST document starts with its root tag, or with an XML prolog.
	 */
	static boolean isVast(String reply) {
		// A prefix test only; the document is parsed in showVast, so a reply with an XML prolog
		// but no VAST content passes here and is rejected there.
		return reply.startsWith("<VAST") || reply.startsWith("<?xml");
	}

	public void showVast(String vast) {
		try {
			NodeList media = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(vast.getBytes("UTF-8"))).getElementsByTagName("MediaFile");
			// Only the first MediaFile counts: text padded with spaces is trimmed, and
			// whitespace-only text or no element gives "" and an error report.
			String url = media.getLength() == 0 ? "" : media.item(0).getTextContent().trim();
			if (url.equals("")) {
				AdController.reportAdError("VAST has no media file.");
				return;
			}
			// Recorded before the activity starts, so the throttle window counts from this ad.
			AdThrottle.updateLastShown(activity);
			Intent videoIntent = new Intent(activity, SmartWallActivity.class);
			videoIntent.setAction("videoad");
			// The ad opens in a new task and is left out of the recent apps list.
			videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			videoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			videoIntent.putExtra("adtype", "VAST");
			videoIntent.putExtra("url", url);
			activity.startActivity(videoIntent);
		} catch (Exception e) {
			Log.e(AirPlayManager.TAG, "Error in VAST: ", e);
			AdController.reportAdError("Invalid VAST document.");
		}
	}
}
