/*
 * Keeps ad payloads as strings in a private SharedPreferences file: one entry per AdType under the
 * type's string form, one "video_url" entry shared by every type, and a "thisSmartWall" flag. Each
 * write opens a fresh editor and commits synchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.AdListener.AdType;

public class AdCache {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private final String cacheName = "ad_cache";
	
	public AdCache(Context context) {
		prefs = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null when nothing is stored for this type. A null key throws NullPointerException
	 * here, whereas saveAd would store it under "null".
	 */
	String getAd(AdType key) {
		return prefs.getString(key.toString(), null);
	}
	
	public void setThisSmartWall(boolean flag){
		editor = prefs.edit();
		editor.putBoolean("thisSmartWall", flag);
		editor.commit();
	}
	
	public boolean getThisSmartWall(){
		return prefs.getBoolean("thisSmartWall", false);
	}
	
	boolean saveAd(AdType key, String adString) {
		editor = prefs.edit();
		editor.putString(""+key, adString);
		return editor.commit(); // returns 'true' on success a/w 'false'.
	}
	
	boolean saveAdWithVideo(AdType key, String adString, String url) {
		editor = prefs.edit();
		editor.putString(""+key, adString);
		// A later call for any type overwrites this URL.
		editor.putString("video_url", url);
		return editor.commit(); // returns 'true' on success a/w 'false'.
	}
	
	String[] getAdWithVideo(AdType key) {
		// Element 0 is the ad and element 1 the URL; either may be null.
		return new String[] {prefs.getString(key.toString(), null), prefs.getString("video_url", null)};
	}
	
	public void removeAd(AdType key) {
		editor = prefs.edit();
		// Leaves "video_url" in place; clearAd removes it as well.
		editor.remove(""+key);
		editor.commit();
	}
	
	public void clearAd(AdType key) {
		editor = prefs.edit();
		editor.remove(key.toString());
		editor.remove("video_url"); // removes video url if any with it.
		editor.commit();
	}
}
