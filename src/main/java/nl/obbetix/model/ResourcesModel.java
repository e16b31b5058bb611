package nl.obbetix.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

/**
 * The app's images ("resources" in the app definition: logo, background, splash). They are
 * downloaded into the app's files; the getters give the downloaded file's URI once it is there,
 * else the URL the app definition names.
 */
public class ResourcesModel {

	private static final String TAG = ResourcesModel.class.getName();

	private static final String RESOURCES_DIR = "resources";

	private Context context;
	private String logoUrl;
	private String bgUrl;
	private String splashUrl;

	public ResourcesModel(Context context, JSONObject resources) {
		this.context = context;
		logoUrl = resources == null ? "" : resources.optString("logo", "");
		bgUrl = resources == null ? "" : resources.optString("background", "");
		splashUrl = resources == null ? "" : resources.optString("splash", "");
	}

	/**
	 * @return the logo, or null when the app has none.
	 */
	public String getLogoUrl() {
		return logoUrl.isEmpty() ? null : localOrRemote(logoUrl);
	}

	/**
	 * @return the background image, or "" when the app has none.
	 */
	public String getBGUrl() {
		return localOrRemote(bgUrl);
	}

	/**
	 * @return the splash image, or "" when the app has none.
	 */
	public String getSplashUrl() {
		return localOrRemote(splashUrl);
	}

	private String localOrRemote(String url) {
		if (url.isEmpty()) {
			return url;
		}
		File file = fileFor(url);
		return file.exists() ? Uri.fromFile(file).toString() : url;
	}

	private File fileFor(String url) {
		// One file per URL, so a changed image is downloaded again.
		return new File(new File(context.getFilesDir(), RESOURCES_DIR),
				Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
	}

	/**
	 * Downloads the images the app definition names (an empty one is skipped) on a background
	 * thread. The handler gets arg1 1 when all are there, -1 when one failed, on the main thread.
	 */
	public void downloadResourceImages(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = download(logoUrl) && download(splashUrl) && download(bgUrl);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain();
						msg.arg1 = success ? 1 : -1;
						handler.dispatchMessage(msg);
					}
				});
			}
		}).start();
	}

	private boolean download(String url) {
		if (url == null || url.isEmpty()) {
			return true;
		}
		File file = fileFor(url);
		if (file.exists()) {
			return true;
		}
		HttpURLConnection connection = null;
		File part = new File(file.getPath() + ".part");
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() / 100 != 2) {
				UALogger.log(TAG, "Image not downloaded (HTTP " + connection.getResponseCode() + "): " + url, UALogger.WARNING);
				return false;
			}
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return part.renameTo(file);
		} catch (Exception e) {
			UALogger.logException(TAG, e, "Image not downloaded: " + url);
			part.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
