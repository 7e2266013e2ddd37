/*
 * STAND-IN for the phone's media scanner (part of the phone stand-in, see Phone): scanFile adds
 * each existing file to a numbered list, the way the media store gives rows, and answers the
 * listener with a content Uri of that row. Robolectric's own scanner never answers.
 */
package phone;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ScannerShadow {

	/** The scanned files; a file's row number is its index plus one. */
	public static final List<String> scanned = new ArrayList<String>();

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
		// The listener is called at once on the caller's thread and mimeTypes is ignored, unlike
		// Android, which scans in the background.
		for (String path : paths) {
			Uri uri = null;
			if (new File(path).isFile()) {
				scanned.add(path);
				uri = Uri.parse("content://media/external/video/media/" + scanned.size());
			}
			if (callback != null) {
				callback.onScanCompleted(path, uri);
			}
		}
	}
}
