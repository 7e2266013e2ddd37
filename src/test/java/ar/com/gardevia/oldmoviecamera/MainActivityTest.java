/*
 * Robolectric tests of MainActivity, a camera app that films frames with an effect, records
 * numbered movies and shows cached ads, run against a local AdServer. Before each test the server
 * starts, Device prepares storage in a fresh temporary folder and a test frame is built, then the
 * activity is set up and its surfaces reported created. Helpers drive time by hand: film feeds
 * frames and advances the paused main looper, endIntro skips the three-second intro, and
 * waitForAdCached polls until the activity says its ad is ready. Tests then click controls and
 * check views, files on storage, started intents, the wake lock and the camera.
 */
package ar.com.gardevia.oldmoviecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ToggleButton;

import adserver.AdServer;

import java.io.File;
import java.time.Duration;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import phone.Device;
import phone.ScannerShadow;

/**
 * ScannerShadow is installed for the whole class, and its static scanned list records the paths
 * the app has scanned; NATIVE graphics mode gives Bitmaps real pixels, so the effect tests can
 * read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Fresh storage per test, so movie numbering starts at 0001 in every test.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private AdServer adServer;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private byte[] frame;

	/**
	 * The ad server and storage are ready before the activity is built, and the surfaces are
	 * reported created only after setup has run.
	 */
	@Before
	public void launch() throws Exception {
		adServer = AdServer.start();
		Device.prepare(storage.getRoot());
		frame = Device.nv21(Device.testPattern());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Device.surfaces(activity, true);
	}

	/**
	 * ScannerShadow.scanned is static, so it is cleared to keep one test's scans out of the next.
	 */
	@After
	public void stop() {
		adServer.stop();
		ScannerShadow.scanned.clear();
	}

	/** Films for the given time, a frame about every 33 ms, running the main thread's work. */
	private void film(long millis) throws InterruptedException {
		// A do-while, so film(0) still sends exactly one frame and idles once, while film(300)
		// sends roughly nine.
		long end = System.currentTimeMillis() + millis;
		do {
			Device.sendFrame(activity, frame);
			Thread.sleep(33);
			// Advances the main looper's clock by the same 33 ms and runs what is due, so posted
			// UI work keeps pace with the frames.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		} while (System.currentTimeMillis() < end);
	}

	private void endIntro() throws InterruptedException {
		// Moving startTime back 3000 ms counts as three seconds already filmed, ending the intro;
		// two single-frame passes then run with the new time.
		activity.startTime -= 3000;
		film(0);
		film(0);
	}

	private void waitForAdCached() throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so callbacks
		// posted by the ad code run; fails the test if adShown never turns true.
		for (int i = 0; i < 250 && !activity.adShown; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the app wall was cached", activity.adShown);
	}

	private MainActivity.CameraView cameraView() {
		// Searches the surface views Device.surfaceViews collects from the window and fails the
		// test when none is a MainActivity.CameraView.
		for (SurfaceView view : Device.surfaceViews(activity.getWindow().getDecorView())) {
			if (view instanceof MainActivity.CameraView) {
				return (MainActivity.CameraView) view;
			}
		}
		throw new AssertionError("no camera view");
	}

	private int image(int id) {
		// Gives the drawable resource the view's background was created from, so tests can tell
		// the record and stop images apart.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * At launch the activity asks for landscape, holds a wake lock and starts the camera view 1 px
	 * wide; both control buttons stay hidden until the intro ends.
	 */
	@Test
	public void launchShowsTheIntroThenTheControlsWithTheScreenKeptOn() throws Exception {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, cameraView().getLayoutParams().width);
		film(0);
		assertEquals(View.GONE, activity.findViewById(R.id.recorder_control).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.effects_control).getVisibility());
		// Films until 100 ms past the intro: if 400 ms have passed since startTime, this films
		// 3000 - 400 + 100 = 2700 ms.
		film(3000 - (System.currentTimeMillis() - activity.startTime) + 100);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recorder_control).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.effects_control).getVisibility());
	}

	@Test
	public void effectsTurnTheFrameGreyWithAVignette() throws Exception {
		endIntro();
		Bitmap shown = cameraView().outputBitmap;
		// Before the effect, the pixels at (0, 0) and (40, 2) must match and have a blue byte
		// above 250.
		assertTrue(shown.getPixel(0, 0) == shown.getPixel(40, 2) && (shown.getPixel(0, 0) & 0xff) > 250);
		int yellow = shown.getPixel(120, 180);
		// The pixel at (120, 180) must have its blue and red bytes more than 200 apart, a strongly
		// coloured spot the effect must turn grey.
		assertTrue(Math.abs((yellow & 0xff) - ((yellow >> 16) & 0xff)) > 200);
		activity.findViewById(R.id.effects_control).performClick();
		film(0);
		// After toggling, every seventh pixel of row 180 must have equal red, green and blue
		// bytes.
		for (int x = 0; x < 640; x += 7) {
			int pixel = shown.getPixel(x, 180);
			assertEquals((pixel >> 16) & 0xff, pixel & 0xff);
			assertEquals((pixel >> 8) & 0xff, pixel & 0xff);
		}
		// The corner becomes opaque black, the vignette's mark.
		assertEquals(0xFF000000, shown.getPixel(0, 0));
	}

	/**
	 * The effects toggle starts and stops a looping tune, and losing the surface must switch both
	 * off without a click.
	 */
	@Test
	public void effectsToggleTheTuneAndLosingTheSurfaceTurnsBothOff() throws Exception {
		endIntro();
		ToggleButton effects = (ToggleButton) activity.findViewById(R.id.effects_control);
		effects.performClick();
		assertTrue(effects.isChecked());
		assertTrue(activity.effectsPlayer.isPlaying());
		assertTrue(activity.effectsPlayer.isLooping());
		effects.performClick();
		assertFalse(activity.effectsPlayer.isPlaying());
		effects.performClick();
		// Reporting the surfaces destroyed must uncheck the toggle and stop the player on its own.
		Device.surfaces(activity, false);
		assertFalse(effects.isChecked());
		assertFalse(activity.effectsPlayer.isPlaying());
	}

	/**
	 * One click starts recording, showing the stop image and the chronometer; a second stops it,
	 * writing a 640 x 360 movie with one audio channel, and the next take gets the next number.
	 */
	@Test
	public void recordWritesAMovieWithSoundAndTheNextTakesTheNextNumber() throws Exception {
		endIntro();
		View record = activity.findViewById(R.id.recorder_control);
		record.performClick();
		assertEquals(R.drawable.stop, image(R.id.recorder_control));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
		film(1500);
		record.performClick();
		assertEquals(R.drawable.record, image(R.id.recorder_control));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
		// The first take is named OldMovieCamera_0001.mp4 under Movies in the temporary storage
		// root.
		File movie = new File(storage.getRoot(), "Movies/OldMovieCamera_0001.mp4");
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(movie);
		grabber.start();
		assertEquals(640, grabber.getImageWidth());
		assertEquals(360, grabber.getImageHeight());
		assertEquals(1, grabber.getAudioChannels());
		long length = grabber.getLengthInTime();
		grabber.stop();
		// getLengthInTime counts microseconds, so the bounds 1000000 to 2500000 mean 1 to 2.5 s
		// around the 1.5 s filmed.
		assertTrue("length " + length, length > 1000000 && length < 2500000);
		record.performClick();
		film(300);
		record.performClick();
		// The second take must exist as OldMovieCamera_0002.mp4.
		assertTrue(new File(storage.getRoot(), "Movies/OldMovieCamera_0002.mp4").isFile());
	}

	@Test
	public void withoutStorageRecordOnlyShowsAToast() throws Exception {
		// Storage is marked removed before the click, so recording never starts: only a toast, the
		// record image, a hidden chronometer and no file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		endIntro();
		activity.findViewById(R.id.recorder_control).performClick();
		assertEquals("Storage not available.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.record, image(R.id.recorder_control));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
		assertFalse(new File(storage.getRoot(), "Movies/OldMovieCamera_0001.mp4").exists());
	}

	@Test
	public void saveDialogSharesTheScannedMovieOrShowsTheWall() throws Exception {
		// The ad is awaited first because the second dialog's negative button is expected to open
		// the cached wall.
		waitForAdCached();
		endIntro();
		// Drops activities started during launch, so the next one read is the share chooser.
		shadowOf(activity).clearNextStartedActivities();
		View record = activity.findViewById(R.id.recorder_control);
		record.performClick();
		film(300);
		record.performClick();
		String path = new File(storage.getRoot(), "Movies/OldMovieCamera_0001.mp4").getAbsolutePath();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Movie saved as " + path, shadowOf(dialog).getTitle().toString());
		assertEquals("Share it?", shadowOf(dialog).getMessage().toString());
		// The positive button must scan the saved path, then start a chooser wrapping a video/mp4
		// share of the scanned movie's content uri.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(path, ScannerShadow.scanned.get(0));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", share.getType());
		assertEquals(Uri.parse("content://media/external/video/media/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		record.performClick();
		film(300);
		record.performClick();
		// The negative button on the next take's dialog must open SmartWallActivity with the
		// server's wall page as its url.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.cbix.sdk.SmartWallActivity", wall.getComponent().getClassName());
		assertEquals(adServer.url() + "/wall.html", wall.getStringExtra("url"));
	}

	@Test
	public void backShowsTheCachedWallFirstThenStopsRecordingAndFinishes() throws Exception {
		waitForAdCached();
		endIntro();
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.recorder_control).performClick();
		film(300);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("com.cbix.sdk.SmartWallActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		assertEquals(R.drawable.record, image(R.id.recorder_control));
		assertTrue(new File(storage.getRoot(), "Movies/OldMovieCamera_0001.mp4").length() > 0);
	}

	@Test
	public void pauseAndResumeReleaseAndRetakeTheWakeLockAndDestroyFinishesTheMovieAndReleasesTheCamera() throws Exception {
		activity.findViewById(R.id.recorder_control).performClick();
		film(300);
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Taken before teardown, since afterwards Device.camera must return null.
		Camera camera = Device.camera(activity);
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(Device.camera(activity));
		assertFalse(activity.runAudioThread);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(storage.getRoot(), "Movies/OldMovieCamera_0001.mp4"));
		grabber.start();
		assertTrue(grabber.getLengthInTime() > 0);
		grabber.stop();
	}

	@Test
	public void yuvConversionGivesTheColoursAndClampsTheRange() {
		// The output holds 640 x 360 pixels; 640 * 480 is where NV21 chroma bytes begin in a 640 x
		// 480 frame.
		int[] argb = new int[640 * 360];
		activity.convertYuvToArgb(argb, frame, 640, 480, 640 * 480, 360);
		int[] bars = { 0xFFFFFFFF, 0xFF00FFFF, 0xFFFFFF00, 0xFF00FF00, 0xFFFF00FF, 0xFF0000FF, 0xFFFF0000, 0xFF000000 };
		for (int bar = 0; bar < 8; bar++) {
			// Samples row 100 in the middle of each 80-pixel-wide bar (bar * 80 + 40), allowing
			// each colour byte to differ from the expected one by at most 4.
			int pixel = argb[100 * 640 + bar * 80 + 40];
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue(Integer.toHexString(pixel), Math.abs(((pixel >> shift) & 0xff) - ((bars[bar] >> shift) & 0xff)) <= 4);
			}
		}
		// Full NV21 size for 640 x 480; all zero except the first two luma bytes and the first
		// chroma pair, set to 255 and 0, so the outputs land at the range limits where clamping
		// applies.
		byte[] extreme = new byte[640 * 480 * 3 / 2];
		extreme[0] = (byte) 255;
		extreme[1] = 0;
		extreme[640 * 480] = (byte) 255;
		extreme[640 * 480 + 1] = 0;
		activity.convertYuvToArgb(argb, extreme, 640, 480, 640 * 480, 360);
		assertEquals(0xFF13E0FF, argb[0]);
		assertEquals(0xFF0000CA, argb[1]);
	}

	@Test
	public void nextRandomWrapsAroundTheTable() {
		// nextRandom advances randomIndex before reading: from 998 it reads index 999 (7), then
		// wraps to 0 (3), leaving randomIndex at 0.
		activity.randomTable[999] = 7;
		activity.randomTable[0] = 3;
		activity.randomIndex = 998;
		assertEquals(7, activity.nextRandom());
		assertEquals(3, activity.nextRandom());
		assertEquals(0, activity.randomIndex);
	}
}
