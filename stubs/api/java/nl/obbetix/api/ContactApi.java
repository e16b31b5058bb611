/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The contact unit's paths: newsletter sign-ups and requests (newsletter_url), the push switch per
 * device (notification_toggle_url), and a static map image (static_map_url, in place of the
 * Google static map service this machine can't reach).
 */
package nl.obbetix.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class ContactApi {

	/** Newsletter sign-ups and requests in the order they came: unit_uid, email, comment. */
	public static final List<Map<String, Object>> newsletter = Collections.synchronizedList(new ArrayList<>());

	/** The push switch of each device by device_uid. */
	public static final Map<String, Boolean> notifications = new ConcurrentHashMap<>();

	private ContactApi() {
	}

	public static void register(ApiServer server) {
		server.seed(state -> {
			newsletter.clear();
			notifications.clear();
		});
		server.route("POST", "api/contact/newsletter/", ContactApi::newsletter);
		server.route("POST", "api/device/notifications/", ContactApi::notifications);
		server.route("GET", "maps/api/staticmap", ContactApi::staticMap);
	}

	/** POST {unit_uid,email,comment} -> {success}; an unknown unit or an unusable e-mail is an error. */
	@SuppressWarnings("unchecked")
	private static void newsletter(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		String unitUid = String.valueOf(body.get("unit_uid"));
		Map<String, Object> unit = c.server().unit(unitUid, "contact");
		if (unit == null) {
			c.error(404, null, "unknown contact unit " + unitUid);
			return;
		}
		Object email = body.get("email");
		if (!(email instanceof String) || !((String) email).trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			c.error(400, "contact_form_alert_unknownemail_text", "not an e-mail address: " + email);
			return;
		}
		Object comment = body.get("comment");
		boolean commentAllowed = Boolean.TRUE.equals(((Map<String, Object>) unit.get("content")).get("newsletter_comment"));
		Map<String, Object> signUp = new LinkedHashMap<>();
		signUp.put("unit_uid", unitUid);
		signUp.put("email", ((String) email).trim());
		signUp.put("comment", commentAllowed && comment instanceof String ? comment : "");
		newsletter.add(signUp);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		c.json(answer);
	}

	/** POST {device_uid,state:bool} -> {success,state}; the device must be registered. */
	private static void notifications(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		Object deviceUid = body.get("device_uid");
		if (!(body.get("state") instanceof Boolean)) {
			c.error(400, null, "state must be true or false");
			return;
		}
		if (deviceUid == null || !c.state().devices.containsKey(String.valueOf(deviceUid))) {
			c.error(404, null, "unknown device " + deviceUid);
			return;
		}
		boolean state = (Boolean) body.get("state");
		notifications.put(String.valueOf(deviceUid), state);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("state", state);
		c.json(answer);
	}

	/**
	 * GET maps/api/staticmap?center=lat,lng&zoom=z&size=WxH&markers=color:red|lat,lng -> a PNG of
	 * that size: a plain grid with a red dot for each marker, placed around the centre as a
	 * Web Mercator map at that zoom would place it.
	 */
	private static void staticMap(ApiCall c) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = c.query();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		double[] center = latLng(query.get("center"));
		String[] size = String.valueOf(query.get("size")).split("x");
		int zoom;
		int width;
		int height;
		try {
			zoom = Integer.parseInt(query.getOrDefault("zoom", "15"));
			width = Integer.parseInt(size[0]);
			height = Integer.parseInt(size[1]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			c.error(400, null, "zoom and size=WxH must be numbers");
			return;
		}
		if (center == null || width < 1 || height < 1 || width > 2048 || height > 2048 || zoom < 0 || zoom > 21) {
			c.error(400, null, "center, size or zoom out of range");
			return;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xE8, 0xEA, 0xD3));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xFF, 0xFF, 0xFF));
		g.setStroke(new BasicStroke(6));
		for (int x = 40; x < width; x += 120) {
			g.drawLine(x, 0, x, height);
		}
		for (int y = 30; y < height; y += 80) {
			g.drawLine(0, y, width, y);
		}
		double scale = 256 * Math.pow(2, zoom);
		String markers = query.get("markers");
		for (String part : markers == null ? new String[0] : markers.split("\\|")) {
			double[] m = latLng(part);
			if (m == null) {
				continue;
			}
			int x = (int) Math.round(width / 2.0 + (mercatorX(m[1]) - mercatorX(center[1])) * scale);
			int y = (int) Math.round(height / 2.0 + (mercatorY(m[0]) - mercatorY(center[0])) * scale);
			g.setColor(new Color(0xC6, 0x28, 0x28));
			g.fillOval(x - 14, y - 14, 28, 28);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		c.send(200, "image/png", png.toByteArray());
	}

	/** "lat,lng" -> {lat, lng}, or null if it is not that. */
	private static double[] latLng(String text) {
		String[] parts = text == null ? new String[0] : text.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double mercatorX(double lng) {
		return (lng + 180) / 360;
	}

	private static double mercatorY(double lat) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
	}
}
