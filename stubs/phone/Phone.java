/*
 * STAND-IN for the phone (a device): runs the app's launcher activity under Robolectric as Android
 * would, and plays the device's part: surfaces, camera frames, microphone, storage, media scanner,
 * media player, permissions (see Device), the ad server stand-in (adserver.AdServer), and the
 * user's taps, read one a line from the file named by -Dphone.commands=FILE:
 *   wait SECONDS | record | effects | yes | no | back | pause | resume
 *   camera [PICTURE] (no picture: the test pattern) | screen FILE.png | quit
 * After each command it prints what the screen shows. -Dphone.camera=PICTURE names the first
 * camera picture; movies stay in -Dphone.storage (default: storage)/Movies.
 */
package phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import adserver.AdServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LiveSurfaceShadow.class, ScannerShadow.class }, qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> main;
	/** An activity of the app opened over the main one, or null. */
	private ActivityController<? extends Activity> top;
	private byte[] frame;
	private int toastsSeen = 0;

	@Test
	public void run() throws Exception {
		String commands = System.getProperty("phone.commands");
		if (commands == null) {
			throw new IllegalArgumentException("Name the command file: -Dphone.commands=FILE");
		}
		AdServer adServer = AdServer.start();
		Device.prepare(new File(System.getProperty("phone.storage", "storage")).getAbsoluteFile());
		camera(System.getProperty("phone.camera"));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Device.surfaces(main.get(), true);
		System.out.println("Started " + launch.getComponent().getClassName() + "; ad server stand-in at " + adServer.url());
		try {
			for (String line : Files.readAllLines(Paths.get(commands))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				String[] word = line.split("\\s+", 2);
				if (word[0].equals("quit")) {
					break;
				}
				command(word[0], word.length > 1 ? word[1] : null);
				run(100);
				show();
				if (main.get().isFinishing()) {
					main.pause().stop();
					Device.surfaces(main.get(), false);
					main.destroy();
					System.out.println("The app finished.");
					break;
				}
			}
		} finally {
			adServer.stop();
		}
	}

	private void command(String word, String argument) throws Exception {
		switch (word) {
		case "wait":
			run((long) (Double.parseDouble(argument) * 1000));
			break;
		case "record":
			tap("recorder_control");
			break;
		case "effects":
			tap("effects_control");
			break;
		case "yes":
		case "no":
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null || !dialog.isShowing()) {
				System.out.println("  no dialog to answer");
			} else {
				dialog.getButton(word.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			break;
		case "back":
			back();
			break;
		case "pause":
			(top != null ? top : main).pause();
			break;
		case "resume":
			(top != null ? top : main).resume();
			break;
		case "camera":
			camera(argument);
			break;
		case "screen":
			screen(argument);
			break;
		default:
			System.out.println("  unknown command: " + word);
		}
	}

	private void camera(String picture) {
		Bitmap bitmap = picture == null ? null : BitmapFactory.decodeFile(picture);
		if (picture != null && bitmap == null) {
			System.out.println("  cannot read the picture " + picture + "; the test pattern stays");
		}
		frame = Device.nv21(bitmap == null ? Device.testPattern() : bitmap);
	}

	/** Lets time pass: a camera frame about every 33 ms, the main thread's work, the activities the app starts. */
	private void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			Thread.sleep(Math.max(1, Math.min(33, end - System.currentTimeMillis())));
			Device.sendFrame(main.get(), frame);
			long now = System.currentTimeMillis();
			// The main looper's clock moves only here, in steps matching the real time passed, so
			// posted work runs at these moments rather than continuously as on a phone.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
				open(started);
			}
		}
	}

	/** An activity of the app covers the main one; others (a share chooser) are only printed. */
	private void open(Intent intent) throws Exception {
		System.out.println("  started: " + describe(intent));
		// Activities of other packages are never launched, unlike Android, which would open the
		// chooser or the target app over this one.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			return;
		}
		if (top != null) {
			top.pause().stop().destroy();
		} else {
			// The covered main activity is stopped and its surfaces destroyed before the new one
			// is set up, while Android starts the new activity before it stops the old one.
			main.pause().stop();
			Device.surfaces(main.get(), false);
		}
		top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	private void back() {
		// With an activity on top, back destroys it without passing the key to it, unlike Android,
		// where the top activity gets the key and may handle it.
		if (top != null) {
			top.pause().stop().destroy();
			top = null;
			main.restart().resume();
			Device.surfaces(main.get(), true);
			return;
		}
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private View view(String name) {
		return main.get().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	private void tap(String name) {
		View control = view(name);
		// A tap is refused while another activity covers the main one, and the click is performed
		// directly with no touch events, unlike a real finger on the screen.
		if (top != null || !control.isShown()) {
			System.out.println("  " + name + " is not on screen");
		} else {
			control.performClick();
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null) {
			text.append(' ').append(intent.getComponent().getShortClassName());
		}
		if (intent.getType() != null) {
			text.append(" type ").append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				text.append(' ').append(key.replace("android.intent.extra.", "")).append('=')
						.append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
			}
		}
		return text.toString();
	}

	private void show() {
		StringBuilder screen = new StringBuilder("  screen:");
		View record = view("recorder_control");
		ToggleButton effects = (ToggleButton) view("effects_control");
		Chronometer chronometer = (Chronometer) view("chronometer");
		int image = shadowOf(record.getBackground()).getCreatedFromResId();
		screen.append(record.isShown() ? " [record button: " + (image == 0 ? "?" : app.getResources().getResourceEntryName(image)) + " image]" : "")
				.append(effects.isShown() ? " [effects button: " + effects.getText() + "]" : "")
				.append(chronometer.isShown() ? " [chronometer " + chronometer.getText() + "]" : "");
		if (!record.isShown() && !effects.isShown()) {
			screen.append(" the intro, no controls");
		}
		if (top != null) {
			View content = ((ViewGroup) top.get().findViewById(android.R.id.content)).getChildAt(0);
			screen.append("\n  covered by ").append(top.get().getClass().getSimpleName());
			if (content instanceof WebView) {
				String url = shadowOf((WebView) content).getLastLoadedUrl();
				screen.append(url != null ? " showing " + url : " showing the ad document");
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			screen.append("\n  dialog: ").append(shadow.getTitle()).append(" / ").append(shadow.getMessage()).append(" [Yes] [No]");
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			screen.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		MediaPlayer tune = ReflectionHelpers.getField(main.get(), "effectsPlayer");
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		screen.append("\n  tune ").append(tune != null && tune.isPlaying() ? "playing" : "silent")
				.append("; screen kept on: ").append(wakeLock != null && wakeLock.isHeld());
		System.out.println(screen);
	}

	/** Saves what the screen shows: the filtered surface under the app's visible controls. */
	private void screen(String file) throws Exception {
		View root = main.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.BLACK);
		int[] at = new int[2];
		View filtered = view("filteredview");
		Bitmap surface = ((LiveSurfaceShadow.LiveHolder) ((ShadowSurfaceView) Shadow.extract(filtered)).getFakeSurfaceHolder()).pixels;
		if (surface != null) {
			filtered.getLocationInWindow(at);
			canvas.drawBitmap(surface, at[0], at[1], null);
		}
		for (String name : new String[] { "recorder_control", "chronometer", "effects_control" }) {
			View control = view(name);
			if (control.isShown()) {
				control.getLocationInWindow(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				control.draw(canvas);
				canvas.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved the screen to " + new File(file).getAbsolutePath());
	}
}
