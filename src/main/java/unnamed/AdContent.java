/*
 * Turns the "data" field of an ad server answer into the title, text, image and click link of a
 * full-page ad, and render pastes them into the stored ad document.
 */
package unnamed;

import android.app.Activity;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of rich media ads.
 */
public class AdContent {

	/**
	 * The content of an MFP (rich media full page) answer, taken from its "data" object. A click
	 * url that is not a url throws MalformedURLException, an IOException.
	 */
	public static class AdContentData {

		public final String title;
		public final String text;
		public final String imageUrl;
		public final URL clickUrl;

		public AdContentData(Activity activity, JSONObject answer) throws JSONException, IOException {
			// getString takes the "data" value as text, which is then parsed again into an object;
			// a missing "data" throws JSONException.
			JSONObject data = new JSONObject(answer.getString("data"));
			// optString yields "" for a missing title, text or image, so render never inserts null
			// for them; only click_url is required.
			title = data.optString("title");
			text = data.optString("text");
			imageUrl = data.optString("image_url");
			clickUrl = new URL(data.getString("click_url"));
		}

		/**
		 * Fills the ad document's {title}, {text}, {image} and {click} marks with this content.
		 */
		public String render(String doc) {
			// String.replace swaps every occurrence of each mark, in this order; marks absent from
			// doc change nothing.
			return doc.replace("{title}", title).replace("{text}", text).replace("{image}", imageUrl).replace("{click}", clickUrl.toString());
		}
	}
}
