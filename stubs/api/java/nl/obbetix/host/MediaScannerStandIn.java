/*
 * Stand-in for the device's media scanner (android.media.MediaScannerConnection.scanFile), which
 * the host here (Robolectric) lacks: its own shadow records the paths and never answers. This one,
 * used as a Robolectric shadow (@Config(shadows = MediaScannerStandIn.class)), answers like the
 * device does: on a background thread, each scanned path that is a file gets a content URI of
 * the media store, a path that is none gets null.
 */
package nl.obbetix.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

	private static final AtomicInteger lastId = new AtomicInteger();

	@Implementation
	protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
			final MediaScannerConnection.OnScanCompletedListener callback) {
		if (paths == null || callback == null) {
			return;
		}
		Thread scanner = new Thread(() -> {
			for (String path : paths) {
				Uri uri = new File(path).isFile()
						? Uri.parse("content://media/external/file/" + lastId.incrementAndGet()) : null;
				callback.onScanCompleted(path, uri);
			}
		}, "media-scanner");
		scanner.setDaemon(true);
		scanner.start();
	}
}
