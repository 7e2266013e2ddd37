/*
 * STAND-IN for the phone's screen surfaces (part of the phone stand-in, see Phone): a SurfaceView
 * whose holder locks a Canvas over a Bitmap, so that what the app draws on the surface is kept.
 * Robolectric's own holder gives no canvas. Pixels are drawn only under @GraphicsMode(NATIVE).
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class LiveSurfaceShadow extends ShadowSurfaceView {

	private final LiveHolder holder = new LiveHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** A surface holder over a Bitmap: the surface's pixels. */
	public static class LiveHolder extends FakeSurfaceHolder {

		public volatile Bitmap pixels;

		/** How many frames were posted to the surface. */
		public volatile int posted;

		void resize(int width, int height) {
			if (pixels == null || pixels.getWidth() != width || pixels.getHeight() != height) {
				pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored and old pixels stay, unlike Android, which may clip
			// to that rectangle and need not keep the last frame.
			return pixels == null ? null : new Canvas(pixels);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}
	}
}
