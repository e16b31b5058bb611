/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The core paths: device registration (ua_device_reg_url), the app definition (api_url + app
 * uid), the language file, the images, the update/proxy page and the webview unit's pages.
 */
package nl.obbetix.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CoreApi {

	private CoreApi() {
	}

	public static void register(ApiServer server) {
		server.seed(state -> state.apps.addAll(appUids(server)));
		server.route("POST", "api/device/register", CoreApi::registerDevice);
		server.route("POST", "api/app/", CoreApi::appGet);
		server.route("GET", "api/language/", CoreApi::language);
		server.route("GET", "images/", c -> file(c, "images/", "image/png"));
		server.route("GET", "pages/", c -> file(c, "pages/", "text/html; charset=utf-8"));
		server.route("GET", "proxy/", CoreApi::proxy);
	}

	/** POST {app_uid,manufacturer,model,platform,version,token} -> {success, device_uid}. */
	private static void registerDevice(ApiCall c) throws IOException {
		Map<String, Object> device = new LinkedHashMap<>(c.body());
		String uid = c.state().newUid("device");
		device.put("device_uid", uid);
		c.state().devices.put(uid, device);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("device_uid", uid);
		c.json(answer);
	}

	/** POST {device_uid,platform,version,firststart,locale,dimensions,location} -> the app definition. */
	@SuppressWarnings("unchecked")
	private static void appGet(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		String appUid = c.tail();
		if (!c.state().apps.contains(appUid)) {
			c.error(404, null, "app not found");
			return;
		}
		Map<String, Object> get = new LinkedHashMap<>();
		get.put("device_uid", body.get("device_uid"));
		get.put("app_uid", appUid);
		get.put("locale", body.get("locale"));
		get.put("location", body.get("location"));
		c.state().appGets.put(String.valueOf(body.get("device_uid")), get);

		Map<String, Object> app = (Map<String, Object>) c.server().dataJson("app.json");
		Map<String, Object> own = (Map<String, Object>) c.server().dataJson("apps/" + appUid + ".json");
		Map<String, Object> about = (Map<String, Object>) (own != null ? own : app).get("app");
		about.put("update_available", String.valueOf(body.get("version")).compareTo((String) about.get("latest_version")) < 0);
		Map<String, Object> units = new LinkedHashMap<>();
		for (Map<String, Object> unit : c.server().units()) {
			units.put((String) unit.get("uid"), unit);
		}
		app.put("units", units);
		if (own != null) {
			app.putAll(own);
		}
		c.json(app);
	}

	/** GET api/language/<lang> -> the flat language file. */
	private static void language(ApiCall c) throws IOException {
		Object texts = c.server().dataJson("language/" + c.tail() + ".json");
		if (texts == null) {
			c.error(404, null, "language not found");
			return;
		}
		c.json(texts);
	}

	/** GET proxy/<app uid> -> a small page about the app (the update/proxy URL). */
	@SuppressWarnings("unchecked")
	private static void proxy(ApiCall c) throws IOException {
		if (!c.state().apps.contains(c.tail())) {
			c.html(404, "<!DOCTYPE html><html><body><h1>Not found</h1></body></html>");
			return;
		}
		Map<String, Object> own = (Map<String, Object>) c.server().dataJson("apps/" + c.tail() + ".json");
		Map<String, Object> app = (Map<String, Object>) ((Map<String, Object>) (own != null ? own : c.server().dataJson("app.json"))).get("app");
		String name = String.valueOf(app.get("name"));
		c.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
				+ "<h1>" + name + "</h1><p>Get the latest version of " + name + " here.</p></body></html>");
	}

	private static void file(ApiCall c, String folder, String contentType) throws IOException {
		byte[] bytes = c.server().data(folder + c.tail());
		if (bytes == null) {
			c.send(404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
			return;
		}
		c.send(200, contentType, bytes);
	}

	@SuppressWarnings("unchecked")
	private static List<String> appUids(ApiServer server) {
		try {
			Map<String, Object> app = (Map<String, Object>) ((Map<String, Object>) server.dataJson("app.json")).get("app");
			List<String> uids = new ArrayList<>(List.of((String) app.get("uid")));
			for (String name : server.dataList("apps")) {
				uids.add(name.replace(".json", ""));
			}
			return uids;
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in cannot read app.json", e);
		}
	}
}
