/*
 * Stand-in for the device's media provider (the "media" content provider behind MediaStore).
 * Android turns a file Uri that an app of this target SDK hands to the camera or a share app into
 * a content Uri by asking this provider (MediaStore.scanFile); the media scanner
 * (MediaScannerStandIn) inserts saved files into it. The host here (Robolectric) has only a fake
 * that keeps files of its own and answers no scan. Used as a Robolectric shadow of MediaStore
 * (set in robolectric.properties), this one takes the fake's place when first asked. Each file
 * gets a content Uri whose row (DATA) names that same file and which opens it for a reader.
 */
package nl.obbetix.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(MediaStore.class)
public class MediaProviderStandIn extends ContentProvider {

	private final Map<Uri, File> files = new ConcurrentHashMap<>();

	/** MediaStore.scanFile: the content Uri of the file, as the media provider answers it. */
	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		register();
		Bundle out = resolver.call(MediaStore.AUTHORITY, "scan_file", file.getAbsolutePath(), null);
		return out.getParcelable(Intent.EXTRA_STREAM);
	}

	/** Registers this provider for the media authority, unless it is there. */
	static void register() {
		if (!(ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI) instanceof MediaProviderStandIn)) {
			Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			File file = new File(arg);
			Uri uri = null;
			for (Map.Entry<Uri, File> known : files.entrySet()) {
				if (known.getValue().equals(file)) {
					uri = known.getKey();
				}
			}
			if (uri == null) {
				uri = add(MediaStore.Files.getContentUri("external"), file);
			}
			out.putParcelable(Intent.EXTRA_STREAM, uri);
		}
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = values.getAsString(MediaStore.MediaColumns.DATA);
		return path == null ? null : add(uri, new File(path));
	}

	private synchronized Uri add(Uri table, File file) {
		Uri uri = ContentUris.withAppendedId(table, files.size() + 1);
		files.put(uri, file);
		return uri;
	}

	@Override
	public String getType(Uri uri) {
		File file = files.get(uri);
		return file == null ? null : MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
	}

	/** The file's row: its path (DATA), name, type and id, as the projection asks. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String[] columns = projection != null ? projection : new String[] { MediaStore.MediaColumns.DATA };
		MatrixCursor cursor = new MatrixCursor(columns);
		File file = files.get(uri);
		if (file != null) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				switch (columns[i]) {
				case MediaStore.MediaColumns.DATA: row[i] = file.getPath(); break;
				case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
				case MediaStore.MediaColumns.MIME_TYPE: row[i] = getType(uri); break;
				case MediaStore.MediaColumns._ID: row[i] = ContentUris.parseId(uri); break;
				default: break;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	/** The file's content, for a reader of the Uri (an app the gallery hands the picture to). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = files.get(uri);
		if (file == null) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
