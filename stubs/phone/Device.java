/*
 * STAND-IN for the phone's hardware and system, shared by the phone stand-in (Phone) and the
 * tests: permissions granted, external storage mounted on a folder, a media player that takes the
 * raw tune, a microphone at real-time pace, the surface callbacks of the app's surface views, and
 * camera preview frames (NV21 640x480) made from a picture.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

	public static final int SAMPLE_RATE = 44100;

	private Device() {
	}

	/** What the phone gives the app before it starts; storage is where the Movies folder lies. */
	public static void prepare(File storage) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Every permission the app asks for is granted at once, unlike Android, where the user
		// must allow dangerous permissions while the app runs.
		shadowOf(app).grantPermissions(asked);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		// Every media source reports a 1000 ms length and is prepared without delay, whatever the
		// file holds, unlike a real player, which reads the length from the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowAudioRecord.setSource(new Microphone());
	}

	/** A 440 Hz tone, given no faster than a real microphone at 44100 Hz. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private long sample = 0;

		@Override
		public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
			for (int i = 0; i < size; i++, sample++) {
				audioData[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
			}
			try {
				// The read sleeps even when isBlocking is false, whereas a real non-blocking read
				// returns at once with whatever is buffered.
				Thread.sleep(size * 1000L / SAMPLE_RATE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	/** The app's surface views, in layout order. */
	public static List<SurfaceView> surfaceViews(View view) {
		List<SurfaceView> found = new ArrayList<SurfaceView>();
		if (view instanceof SurfaceView) {
			found.add((SurfaceView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(surfaceViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** Creates (and sizes) or destroys the surfaces of all the activity's surface views. */
	public static void surfaces(Activity activity, boolean created) {
		for (SurfaceView view : surfaceViews(activity.getWindow().getDecorView())) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			int width = Math.max(view.getWidth(), 1);
			int height = Math.max(view.getHeight(), 1);
			if (holder instanceof LiveSurfaceShadow.LiveHolder && created) {
				((LiveSurfaceShadow.LiveHolder) holder).resize(width, height);
			}
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				if (created) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
				} else {
					callback.surfaceDestroyed(holder);
				}
			}
		}
	}

	/** The camera the activity opened. */
	public static Camera camera(Activity activity) {
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** Hands one preview frame to the camera's preview callback, as the camera does while previewing. */
	public static boolean sendFrame(Activity activity, byte[] frame) {
		Camera camera = camera(activity);
		// Frames reach the preview callback only when this is called, unlike a real camera, which
		// delivers them on its own while previewing.
		if (camera == null || !shadowOf(camera).isPreviewing()) {
			return false;
		}
		shadowOf(camera).invokePreviewCallback(frame);
		return true;
	}

	/** Eight vertical colour bars: white, yellow, cyan, green, magenta, red, blue, black. */
	public static Bitmap testPattern() {
		int[] bars = { 0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000 };
		int[] pixels = new int[640 * 480];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = bars[(i % 640) / 80];
		}
		return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
	}

	/** The picture as an NV21 640x480 preview frame (BT.601: Y plane, then V and U interleaved). */
	public static byte[] nv21(Bitmap picture) {
		int width = 640, height = 480;
		int[] argb = new int[width * height];
		Bitmap.createScaledBitmap(picture, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
		byte[] yuv = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					int uv = width * height + (y >> 1) * width + x;
					yuv[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					yuv[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return yuv;
	}
}
