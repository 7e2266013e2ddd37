/*
 * Sets up the ad SDK for one host activity and turns server or cached ad replies into launches of
 * SmartWallActivity. The constructor checks the device, permissions, connectivity and manifest
 * declarations, records the outcome in initFailed, and sends a user-info request. showAppWall
 * fetches an AppWall reply and caches it. showAd reads a cached payload and hands it to a handler
 * that parses the JSON, tests status and message, and starts SmartWallActivity with an action, an
 * "adtype" extra and sometimes a url. The activity, listener, json mode and interstitial content
 * are static, so all instances share them.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cbix.sdk.BrowserActivity;
import com.cbix.sdk.SmartWallActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdListener.AdType;
import unnamed.AdUtils.NativeDocLoader;

public class AirPlayManager extends AdController {

	static final String TAG = "AirplaySDK";

	/**
	 * Listener for ad status messages.
	 */
	public static AdListener adListener = null;

	/**
	 * Created only when the constructor's checks pass; otherwise showAd creates it on demand.
	 */
	private AdCache adCache;

	/**
	 * Holds the content built by the most recent handleMfpAd call.
	 */
	public static AdContent.AdContentData mfpAd = null;

	/**
	 * Bound to the Looper of the thread that ran the constructor.
	 */
	static Handler handler = null;

	/**
	 * Activty reference.
	 */
	private static Activity activity;

	/**
	 * Set true when the requirement or manifest checks fail, which makes showAppWall do nothing.
	 * It is not set on the null-context path.
	 */
	private static boolean initFailed = false;

	/**
	 * Whether AppWall responses are handled as json. Defaults to true.
	 */
	static boolean jsonMode = true;

	/**
	 * Initializes the AirPlay service.
	 * 
	 * @param context
	 *            <b>(Activity)</b> with reference to your activity.
	 * @param adListener
	 *            <b>(AdListener)</b> AirPlay will send any status/error messages to this listener.
	 * @param jsonMode
	 *            <b>(boolean)</b> Whether AppWall responses are handled as json.
	 */
	public AirPlayManager(Activity context, AdListener listener, boolean jsonMode) {
		// Listener and json mode are static, so each new instance replaces them for every
		// instance.
		adListener = listener;
		this.jsonMode = jsonMode;
		Log.i(TAG, "Starting AirPlay.");
		if (context == null) {
			Log.e(TAG, "Activity must not be null.");
			reportSdkError("Activty must not be null.");
		} else if (!(context instanceof Activity)) {
			Log.e(TAG, "Invalid activty refrence.");
			reportSdkError("Invalid Activity reference.");
		} else {
			activity = context;
			AdUtils.initAppId(activity);
			AdUtils.initContext(activity);
			// Requirement checks run before the manifest checks. If either fails, the cache, the
			// handler and the user-info request are all skipped.
			if (checkRequirements(activity)) {
				if (checkBrowserActivity()) {
					initFailed = false;
					Log.i(TAG, "AppId: " + AdUtils.getAppId());
					AdUtils.init();
					adCache = new AdCache(activity);

					SharedPreferences sdkPrefs = activity.getSharedPreferences("sdkPrefs", Context.MODE_PRIVATE);
					// Writes the default only on first run, so a value set earlier is kept.
					if (sdkPrefs == null || !sdkPrefs.contains("SDKEnabled")) {
						setSdkEnabled(activity, true);
					}
					handler = new Handler();
					sendUserInfo();
				} else {
					initFailed = true;
				}

			} else {
				initFailed = true;
			}
		}
	}

	/**
	 * Handles the error response by reporting the message according to its status code.
	 * 
	 * @param msg
	 *            <b>(String)</b> Error message
	 * @param status
	 *            <b>(int)</b> Error status code
	 */
	static final void handleError(int status, String msg) {
		// Null or empty messages are dropped whatever the status. Codes 100, 120 and 130 go to the
		// SDK error channel, 150 and 204 go to the ad error channel, and any other code is
		// ignored. For example, a reply with no "status" field arrives here as 0 and reports
		// nothing.
		if (msg == null || msg.equals("")) {
			return;
		}
		switch (status) {
		case 100:
			reportSdkError(msg);
			break;
		case 130:
			reportSdkError(msg);
			break;
		case 120:
			reportSdkError(msg);
			break;
		case 150:
			reportAdError(msg);
			break;
		case 204:
			reportAdError(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the required details of android device/app.
	 * 
	 * @param context
	 *            <b>(Context)</b> with reference to your activity.
	 */
	static boolean checkRequirements(Context context) {
		// Each check runs even when an earlier one has already failed. The result is true only if
		// no check returned false and nothing threw.
		boolean dataValid = true;
		try {
			if (context == null) {
				Log.e(TAG, "Context is null.");
				reportSdkError("Context is null");
				dataValid = false;
			}
			dataValid = (!checkPermissions(context)) ? false : dataValid;

			dataValid = (!checkDevice(context)) ? false : dataValid;

			dataValid = (!new ConnectivityChecker(context).isConnected()) ? false : dataValid;

			// Its return value is not used; only an exception from it affects the result.
			new AdThrottle(context).check();
		} catch (Exception e) {
			Log.e(TAG, "Error occurred while checking required details: ", e);
			dataValid = false;
		}
		return dataValid;
	}

	/**
	 * Runs only while the SDK is enabled and a network is available. onStart is called directly:
	 * it builds the form and hands itself to HttpRequestTask on a new thread with a 20 second
	 * timeout. onResult only logs the reply.
	 */
	private void sendUserInfo() {
		if (isSdkEnabled(activity)) {
			try {
				AsyncCallback<String> callback = new AsyncCallback<String>() {
					@Override
					public void onStart() {
						// Build the request
						List<NameValuePair> postKeyVal = new ArrayList<NameValuePair>();
						postKeyVal.add(new BasicNameValuePair("model", "user"));
						postKeyVal.add(new BasicNameValuePair("action", "setuserinfo"));
						postKeyVal.add(new BasicNameValuePair("type", "app"));
						AdUtils.logDebug("UserInfo Values >>>>>>: " + postKeyVal);
						String serverUrl = "https://api.ads.example/v2/api.php";
						long connTimeOut = 20000L;
						HttpRequestTask httprequestTask = new HttpRequestTask(activity, this, postKeyVal, serverUrl, connTimeOut, true);
						new Thread(httprequestTask, "sn").start();
					}

					@Override
					public void onResult(String result) {
						Log.i(TAG, "Info sent: " + result);
					}
				};
				if (AdUtils.isNetworkAvailable(activity)) {
					callback.onStart();
				}
			} catch (Exception e) {
				Log.i("Activitymanager", e.toString());
			}

		}

	}

	/**
	 * The SmartWall check runs first, then the Browser check. A missing declaration of either
	 * makes the result false, each with its own error report and ErrorReporter code: 103 for
	 * SmartWall, 104 for Browser.
	 */
	private boolean checkBrowserActivity() {
		boolean browserActivityExists = true;
		try {
			browserActivityExists = checkSmartWallActivity();
			if (!AdUtils.isActivityDeclared(activity, BrowserActivity.class)) {
				String error = "Required BrowserActivity not found in Manifest. Please add.";
				Log.e(TAG, error);
				reportSdkError(error);
				new ErrorReporter(activity, 104);
				browserActivityExists = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred while validating SmartWall: ", e);
			browserActivityExists = false;
		}
		return browserActivityExists;
	}

	private boolean checkSmartWallActivity() {
		boolean smartWallActivityExists = true;
		if (!AdUtils.isActivityDeclared(activity, SmartWallActivity.class)) {
			String error = "Required SmartWallActivity not found in Manifest. Please add.";
			Log.e(TAG, error);
			reportSdkError(error);
			new ErrorReporter(activity, 103);
			smartWallActivityExists = false;
		}
		return smartWallActivityExists;
	}

	/**
	 * Handles overlay ad response.
	 */
	private void handleOverlayAd(String res) {
		// Defaults are status 0, message "invalid" and adtype empty. Only status 200 with
		// "Success" in any case goes on. For example, status 204 with a non-empty message becomes
		// an ad error through handleError.
		try {
			JSONObject resObject = new JSONObject(res);

			int status = resObject.isNull("status") ? 0 : resObject.getInt("status");
			String message = resObject.isNull("message") ? "invalid" : resObject.getString("message");
			final String overlayType = resObject.isNull("adtype") ? "" : resObject.getString("adtype");
			boolean error = resObject.isNull("error") ? false : resObject.getBoolean("error");

			if (status == 200 && message.equalsIgnoreCase("Success")) {
				// A missing "data" ends the call with no report. The field is read as a string and
				// parsed again as JSON, and a missing tag, height, width or api_url throws and is
				// only logged.
				String data = resObject.isNull("data") ? "nodata" : resObject.getString("data");
				if(!(data.equals("nodata"))){
				JSONObject ctrlObj = new JSONObject(data);
				String tag = ctrlObj.getString("tag");
				int iheight = ctrlObj.getInt("height");
				int iwidth = ctrlObj.getInt("width");
				String apiurl = ctrlObj.getString("api_url");
				// These settings are stored before the adtype is tested, so an unlisted type still
				// overwrites them.
				AdPreferences.setAdType(overlayType);
				AdPreferences.setApiUrl(apiurl);
				AdPreferences.setError(error);
				AdPreferences.setWidth(iwidth);
				AdPreferences.setHeight(iheight);
				AdPreferences.setTag(tag);
				// Only these four codes launch, matched case-sensitively, and the launch runs on a
				// new thread named overlay_showing.
				if (overlayType.equals("OLAU") || overlayType.equals("DAU") || overlayType.equals("DCC") || overlayType.equals("DCM")) {

					// Render the overlay
					new Thread(new Runnable() {
						@Override
						public void run() {
							Intent overlayIntent = new Intent(activity, SmartWallActivity.class);
							overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							overlayIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							overlayIntent.setAction("overlayad");
							overlayIntent.putExtra("adtype", overlayType);
							activity.startActivity(overlayIntent);
						}
					}, "overlay_showing").start();
				} else {
					Log.w(TAG, "Invalid adtype delivered in overylay ad " + overlayType);
				}
				}
			} else {
				handleError(status, message);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred in overlay ad", e);
		}
	}

	/**
	 * Requests an AppWall ad. The request is ignored if it comes within the throttle time or while another ad is
	 * showing on screen. On success the response is cached, or shown directly when json mode is off.
	 */
	public void showAppWall() {
		// When initFailed is set, the call returns without any report. A missing SmartWallActivity
		// declaration is reported by that check itself.
		try {
			Log.i(TAG, "Initialising AppWall.....");
			if (!initFailed) {
				if (checkSmartWallActivity()) {
					if (activity != null && isSdkEnabled(activity)) {
						if (AdThrottle.getNextAllowedTime(activity) > System.currentTimeMillis()) {
							Log.i(TAG, "AppWall called within 10 secs. Ignoring request");
							reportAdError("AppWall called within 10 secs. Ignoring request.");
							return;
						} else if (SmartWallActivity.isShowing()) {
							String error = "Another ad is showing on screen.";
							Log.i(TAG, error);
							reportAdError(error);
							return;
						} else {
							// The last-shown time is recorded before the request is sent, so a
							// request that fails or never starts still opens a new throttle
							// window.
							AdThrottle.updateLastShown(activity);
						}
						final AsyncCallback<String> callback = new AsyncCallback<String>() {
							@Override
							public void onStart() {
								HttpRequestTask httpReqTask = null;
								try {
									List<NameValuePair> postKeyVal = new ArrayList<NameValuePair>();
									
									// The request carries no form fields and a timeout of 0.
									httpReqTask = new HttpRequestTask(activity, this, postKeyVal, "https://api.ads.example/appwall/getid.php", 0L, true);
									new Thread(httpReqTask, "AppWall").start();
								} catch (NullPointerException ne) {
									ne.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResult(String result) {
								Log.i(TAG, "AppWall Json: " + result);
								if (result != null) {
									try {
										// In json mode a successful reply is cached whole under
										// appwall and AdController is notified, so showAd can show
										// it later. Otherwise the reply goes straight to
										// handleAppWallResponse.
										if (jsonMode) {
											JSONObject obj = new JSONObject(result);
											int status = obj.isNull("status") ? 0 : obj.getInt("status");
											String message = obj.isNull("message") ? "invalid" : obj.getString("message");
											if (status == 200 && message.equalsIgnoreCase("Success")) {
												adCache.saveAd(AdType.appwall, result);
												AdController.notifyAdCached(AdType.appwall);
											} else {
												handleError(status, message);
											}
										} else {
											handleAppWallResponse(result);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						};
						// With no network the callback never starts and no error is reported.
						if (AdUtils.isNetworkAvailable(activity)) {
							callback.onStart();
						}
					} else {
						String message = "AirPlay is disabled Please enable to recive ads.";
						Log.i(TAG, message);
						reportAdError(message);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred in appwall ", e);
		}
	}

	/**
	 * Shows the cached Ad of the requested type.
	 * 
	 * @param activity with reference to your activity.
	 * @param type
	 *          <b>(AdType)</b> represeting interstitial, video, smartwall, appwall, overlay or landing_page.
	 */
	public void showAd(Activity activity, AdType type) {
		// The given activity replaces the shared static one, so later launches from every handler
		// use it.
		try {
			if (activity != null && type != null) {
				this.activity = activity;
				if (!SmartWallActivity.isShowing()) {
					if (adCache == null) { // in case activity is changing
						adCache = new AdCache(activity);
					}
					// A cached entry that is null or empty counts as absent and becomes a 204 ad
					// error through handleError. Video skips the cache and goes to VideoAd.
					// Entries are read here but not removed.
					switch (type) {
						case landing_page:
							final String lpAd = adCache.getAd(AdType.landing_page);
							if (lpAd != null && !lpAd.equals("")) {
								handleLandingPage(lpAd);
							} else {
								handleError(204, "Landingpage is not available in cache");
							}
						break;
						case overlay:
							final String olAd = adCache.getAd(AdType.overlay);
							if (olAd != null && !olAd.equals("")) {
								handleOverlayAd(olAd);
							} else {
								handleError(204, "Overlay ad is not available in cache");
							}
						break;
						case video:
							new VideoAd(activity).show();
						break;
						case smartwall:
							final String swAd = adCache.getAd(AdType.smartwall);
							if (swAd != null && !swAd.equals("")) {
								handleSmartWallResponse(swAd);
							} else {
								handleError(204, "SmartWall ad is not available in cache");
							}
						break;
						case appwall:
							final String awAd = adCache.getAd(AdType.appwall);
							if (awAd != null && !awAd.equals("")) {
								handleAppWallResponse(awAd);
							} else {
								handleError(204, "Appwall ad is not available in cache");
							}
						break;
						case interstitial:
							final String mfAd = adCache.getAd(AdType.interstitial);
							if (mfAd != null && !mfAd.equals("")) {
								// The interstitial entry is parsed here, and malformed JSON is
								// only logged by the outer catch.
								handleMfpAd(new JSONObject(mfAd));
							} else {
								handleError(204, "Interstitial ad is not available in cache");
							}
						break;
						default:
							reportAdError("Invalid AdType.");
						break;
					}
				} else {
					// This path calls the listener directly, not through reportAdError.
					if (adListener!=null) {
						adListener.onAdError("Another ad is showing on screen.");
					}
				}
			} else {
				String msg = "Activity or Adtype is null.";
				Log.e(TAG, msg);
				reportSdkError(msg);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred in caching ad", e);
		}
	}

	/**
	 * Parses the SmartWall Json and checks for ad types.
	 * 
	 * @param json
	 * 
	 */
	void handleSmartWallResponse(String json) {
		try {
			// A VAST document is recognised by its prefix (its root tag, or an XML prolog) before any
			// JSON parsing. On SDK 7 or lower it goes on to the JSON parser and fails there with a
			// logged error.
			if (VideoAd.isVast(json) && Build.VERSION.SDK_INT > 7) { 
				// Show video ad
				new VideoAd(activity).showVast(json);
			} else {
				// Status defaults to 0 and message to empty, so a non-200 reply without a message
				// reaches handleError and reports nothing.
				JSONObject obj = new JSONObject(json);
	
				int status = obj.isNull("status") ? 0 : obj.getInt("status");
				String message = obj.isNull("message") ? "" : obj.getString("message");
				String adType = obj.isNull("adtype") ? "" : obj.getString("adtype");
				// Routing depends only on status and adtype; message is not tested here. The AW,
				// overlay and FP handlers parse the same JSON again and apply their own status and
				// message tests.
				if (status == 200 && !adType.equals("")) {
					// AW, FP and MFP match in any case, but the overlay codes must match exactly.
					// For example, adtype "fp" goes to handleLandingPage.
					if (adType.equalsIgnoreCase("AW")) {
						handleAppWallResponse(json);
					} else if (adType.equals("OLAU") || adType.equals("DAU") || adType.equals("DCC") || adType.equals("DCM")) {
						handleOverlayAd(json);
					} else if (!adType.equals("") && adType.equalsIgnoreCase("FP")) {
						handleLandingPage(json);
					} else if (!adType.equals("") && adType.equalsIgnoreCase("MFP")) {
						handleMfpAd(obj);
					} else {
						Log.i(TAG, "Invalid ad type delivered in SmartWall: " + adType);
					}
				} else {
					handleError(status, message);
				}
			}
		} catch ( JSONException je) {
			Log.e(TAG, "Error in Smart Wall json: ", je);
		} catch (Exception e) {
			Log.e(TAG, "Error in Smart Wall response: ", e);
		}
	}

	/**
	 * Builds the interstitial content into mfpAd, then launches SmartWallActivity with action
	 * "mfpad". If AdUtils has no ad document yet, one is first loaded on a thread named native,
	 * and the launch happens only if that load reports true. With no network nothing is loaded or
	 * shown. The throttle time is updated just before each launch.
	 */
	void handleMfpAd(JSONObject data) {
		try {
			mfpAd = new AdContent.AdContentData(activity,data);
			String ad_doc = AdUtils.getAdDoc(activity);
			if(ad_doc == null || ad_doc.equals("")) {
				AsyncCallback<Boolean> nativeCallBack=new AsyncCallback<Boolean>(){
					@Override
					public void onStart() {
						NativeDocLoader native_loader = new NativeDocLoader(activity, this);
						new Thread(native_loader, "native").start();
					}
					@Override
					public void onResult(Boolean res) {
						if(res){
							AdThrottle.updateLastShown(activity);
							Intent mfpIntent = new Intent(activity, SmartWallActivity.class);
							mfpIntent.setAction("mfpad");
							mfpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mfpIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							mfpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mfpIntent.putExtra("adtype", "MFP");
							activity.startActivity(mfpIntent);
						} else {
							Log.e(TAG, "Not able to get doc.");
						}
							
					}
				};
				if(AdUtils.isNetworkAvailable(activity)){
					nativeCallBack.onStart();
				}
			}else{
				AdThrottle.updateLastShown(activity);
				Intent mfpIntent = new Intent(activity, SmartWallActivity.class);
				mfpIntent.setAction("mfpad");
				mfpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mfpIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mfpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mfpIntent.putExtra("adtype", "MFP");
				activity.startActivity(mfpIntent);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException ie) {
			// An IOException from building the content or reading the document is only logged.
			Log.i(TAG, "Rich Media Full Page: " + ie.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Status defaults to 0 and message to empty.
	 */
	void handleAppWallResponse(String response) {
		try {
		JSONObject obj = new JSONObject(response);

		int status = obj.isNull("status") ? 0 : obj.getInt("status");
		String message = obj.isNull("message") ? "" : obj.getString("message");
		// "Success" in any case, as showAppWall accepts when it caches the reply.
		if (status == 200 && message.equalsIgnoreCase("Success")) {
				// getString throws when "url" is absent, and the JSONException handler logs it. An
				// empty url shows nothing and reports nothing.
				String url = obj.getString("url");
				if (url != null && !url.equals("")) {
					
					// Start SmartWallActivity
					AdThrottle.updateLastShown(activity);
					Intent appwallIntent = new Intent(activity, SmartWallActivity.class);
					appwallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appwallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					appwallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					appwallIntent.setAction("appwallad");
					appwallIntent.putExtra("adtype", "AW");
					appwallIntent.putExtra("url", url);
					try {
						activity.startActivity(appwallIntent);
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "Required SmartWallActivity not found in Manifest. Please add.");
						}
				}
			} else {
				handleError(status, message);
			}

		} catch (JSONException je) {
			Log.e(TAG, "Error in AppWall json: ", je);
		} catch (Exception e) {
			Log.e(TAG, "Error in AppWall response: ", e);
		}
	}

	/**
	 * Null input does nothing.
	 */
	void handleLandingPage(String json) {
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);

				// Unlike the other handlers, a missing status counts as 200. So a reply with
				// message "Success" and a url but no status still launches. The message must equal
				// "Success" with exact case.
				int status = obj.isNull("status") ? 200 : obj.getInt("status");
				String message = obj.isNull("message") ? "invalid" : obj.getString("message");
				if (status == 200 && message.equals("Success")) {
					// "invalid" marks a missing url, so a url that is literally "invalid" is not
					// shown either.
					String lpurl = obj.isNull("url") ? "invalid" : obj.getString("url");
					if (!lpurl.equals("invalid")) {
							// Start SmartWallActivity
							AdThrottle.updateLastShown(activity);
							Intent lpIntent = new Intent(activity, SmartWallActivity.class);
							lpIntent.setAction("lpad");
							lpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							lpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							lpIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							lpIntent.putExtra("adtype", "FP");
							lpIntent.putExtra("url", lpurl);
							try {
								activity.startActivity(lpIntent);
							} catch (ActivityNotFoundException e) {
								Log.e(TAG, "Required SmartWallActivity not found in Manifest. Please add.");
							} catch (Exception e) {}
					}
				} else {
					handleError(status, message);
				}
			} catch (JSONException je) {
				Log.e(TAG, "Error in LandingPage json: ", je);
			} catch (Exception e) {
				Log.e(TAG, "Error in LandingPage response: ", e);
			}

		}
	}


}
