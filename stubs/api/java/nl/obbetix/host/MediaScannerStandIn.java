/*
 * Stand-in for the device's media scanner (android.media.MediaScannerConnection.scanFile), which
 * the host here (Robolectric) lacks: its own shadow records the paths and never answers. This one,
 * used as a Robolectric shadow (set in robolectric.properties), answers like the device does: on a background thread, each scanned path that is a file is put into the media
 * store (MediaProviderStandIn) and answered with its content URI, a path that is none gets null.
 */
package nl.obbetix.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

	@Implementation
	protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
			final MediaScannerConnection.OnScanCompletedListener callback) {
		if (paths == null || callback == null) {
			return;
		}
		final ContentResolver resolver = context.getContentResolver();
		MediaProviderStandIn.register();
		Thread scanner = new Thread(() -> {
			for (String path : paths) {
				Uri uri = null;
				if (new File(path).isFile()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, path);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
					values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
					uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
				}
				callback.onScanCompleted(path, uri);
			}
		}, "media-scanner");
		scanner.setDaemon(true);
		scanner.start();
	}
}
