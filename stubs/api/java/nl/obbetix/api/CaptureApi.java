/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The capture unit's upload (capture_image_api_url + unit uid): it stores the posted photo and
 * answers its public URL, which it then serves (uploads/<id>.jpg).
 */
package nl.obbetix.api;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CaptureApi {

	/** Stored photos by file name ("<id>.jpg"): the JPEG bytes. */
	public static final Map<String, byte[]> photos = new ConcurrentHashMap<>();

	/** Who uploaded each stored photo, by file name: device_uid and unit uid. */
	public static final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();

	private CaptureApi() {
	}

	public static void register(ApiServer server) {
		server.seed(state -> {
			photos.clear();
			uploads.clear();
		});
		server.route("POST", "api/capture/upload/", CaptureApi::upload);
		server.route("GET", "uploads/", CaptureApi::photo);
	}

	/** POST api/capture/upload/<unit uid> {device_uid, image: Base64 JPEG} -> {success, url}. */
	private static void upload(ApiCall c) throws IOException {
		if (c.server().unit(c.tail(), "capture") == null) {
			c.error(404, null, "no capture unit " + c.tail());
			return;
		}
		Map<String, Object> body = c.body();
		Object device = body.get("device_uid");
		if (!(device instanceof String) || !c.state().devices.containsKey(device)) {
			c.error(403, null, "unknown device");
			return;
		}
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(String.valueOf(body.get("image")));
		} catch (IllegalArgumentException e) {
			jpeg = new byte[0];
		}
		if (!(body.get("image") instanceof String) || jpeg.length < 3
				|| (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			c.error(400, null, "image is not a Base64 JPEG");
			return;
		}
		String name = c.state().newUid("photo") + ".jpg";
		photos.put(name, jpeg);
		Map<String, Object> upload = new LinkedHashMap<>();
		upload.put("device_uid", device);
		upload.put("unit_uid", c.tail());
		uploads.put(name, upload);

		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("url", ApiServer.BASE_URL + "uploads/" + name);
		c.json(answer);
	}

	/** GET uploads/<id>.jpg -> the stored photo. */
	private static void photo(ApiCall c) throws IOException {
		byte[] jpeg = photos.get(c.tail());
		if (jpeg == null) {
			c.send(404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
			return;
		}
		c.send(200, "image/jpeg", jpeg);
	}
}
