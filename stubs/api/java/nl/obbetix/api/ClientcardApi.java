/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The client card paths: users with a client code and barcode (register_user_url,
 * migrate_user_url), their credits, photo, vouchers and deals (get_vouchers_url, get_deals_url),
 * credits for a QR code valid once (clientcard_add_credits), buying a deal with credits
 * (clientcard_buy_deal) and using or removing a voucher (clientcard_ and home_ use_voucher /
 * delete_voucher). Seeded from stubs/api/data/clientcard/ (existing users, credit codes); the
 * deals are the "deals" in the content of the client card unit file. Photos and barcode pictures
 * are served under clientcard/photo/ and clientcard/barcode/.
 */
package nl.obbetix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ClientcardApi {

	/** Users by user_uid: the user keys of the API plus "vouchers" {home, loyalty}. */
	public static final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
	/** Photos as uploaded (bytes) by user_uid. */
	public static final Map<String, byte[]> photos = new ConcurrentHashMap<>();
	/** Credit codes (what the QR codes hold) and the credits each adds. */
	public static final Map<String, Integer> creditCodes = new ConcurrentHashMap<>();
	/** Credit codes already used. */
	public static final Set<String> usedCreditCodes = ConcurrentHashMap.newKeySet();
	/** Voucher uids used at the counter. */
	public static final Set<String> usedVouchers = ConcurrentHashMap.newKeySet();

	private static final String UNIT_FILE = "units/05-clientcard.json";

	private ClientcardApi() {
	}

	public static void register(ApiServer s) {
		s.seed(state -> seed(s));
		s.route("POST", "api/user/register", ClientcardApi::registerUser);
		s.route("POST", "api/user/migrate", ClientcardApi::migrateUser);
		s.route("GET", "api/user/vouchers/", ClientcardApi::vouchers);
		s.route("POST", "api/clientcard/deals/", ClientcardApi::deals);
		s.route("POST", "api/clientcard/credits/", ClientcardApi::addCredits);
		s.route("POST", "api/clientcard/buy/", ClientcardApi::buyDeal);
		s.route("GET", "api/clientcard/voucher/use/", c -> voucherDone(c, "loyalty", true));
		s.route("GET", "api/clientcard/voucher/delete/", c -> voucherDone(c, "loyalty", false));
		s.route("GET", "api/home/voucher/use/", c -> voucherDone(c, "home", true));
		s.route("GET", "api/home/voucher/delete/", c -> voucherDone(c, "home", false));
		s.route("GET", "clientcard/photo/", ClientcardApi::photo);
		s.route("GET", "clientcard/barcode/", c -> c.send(200, "image/png", barcodePng(c.tail())));
	}

	@SuppressWarnings("unchecked")
	private static void seed(ApiServer s) {
		users.clear();
		photos.clear();
		creditCodes.clear();
		usedCreditCodes.clear();
		usedVouchers.clear();
		try {
			Map<String, Object> codes = (Map<String, Object>) s.dataJson("clientcard/creditcodes.json");
			for (Map.Entry<String, Object> e : codes.entrySet()) {
				creditCodes.put(e.getKey(), ((Number) e.getValue()).intValue());
			}
			Map<String, Object> data = (Map<String, Object>) s.dataJson("clientcard/users.json");
			for (Object o : (List<Object>) data.get("users")) {
				Map<String, Object> seedUser = new LinkedHashMap<>((Map<String, Object>) o);
				String uid = (String) seedUser.get("user_uid");
				byte[] photo = s.data((String) seedUser.remove("photo"));
				Map<String, Object> vouchers = (Map<String, Object>) seedUser.remove("vouchers");
				Map<String, Object> user = newUser(uid, (String) seedUser.get("clientcode"), seedUser, photo);
				for (Object h : (List<Object>) vouchers.get("home")) {
					Map<String, Object> v = new LinkedHashMap<>((Map<String, Object>) h);
					String image = ApiServer.BASE_URL + v.remove("image");
					Map<String, Object> pair = new LinkedHashMap<>();
					pair.put("source", image);
					pair.put("thumb", image);
					v.put("image", pair);
					v.put("barcode", barcodeUrl((String) v.get("code")));
					homeVouchers(user).add(v);
				}
				for (Object l : (List<Object>) vouchers.get("loyalty")) {
					Map<String, Object> v = new LinkedHashMap<>((Map<String, Object>) l);
					v.put("barcode", barcodeUrl((String) v.get("code")));
					loyaltyVouchers(user).add(v);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in cannot read its client card data", e);
		}
	}

	/** A user with the given details, a barcode of its client code and, if given, a photo. */
	private static Map<String, Object> newUser(String uid, String clientcode, Map<String, Object> details, byte[] photo) {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("user_uid", uid);
		user.put("clientcode", clientcode);
		for (String key : new String[] { "firstname", "lastname", "preposition", "email", "phone", "street",
				"postalcode", "city", "country" }) {
			user.put(key, details.get(key) == null ? "" : details.get(key));
		}
		user.put("credits", details.get("credits") == null ? 0 : ((Number) details.get("credits")).intValue());
		if (photo != null) {
			photos.put(uid, photo);
			user.put("image", ApiServer.BASE_URL + "clientcard/photo/" + uid);
			user.put("thumb", ApiServer.BASE_URL + "clientcard/photo/" + uid);
		}
		user.put("barcode", barcodeUrl(clientcode));
		Map<String, Object> vouchers = new LinkedHashMap<>();
		vouchers.put("home", new ArrayList<Object>());
		vouchers.put("loyalty", new ArrayList<Object>());
		user.put("vouchers", vouchers);
		users.put(uid, user);
		return user;
	}

	/** The user as the API answers it: every user key, without the vouchers. */
	private static Map<String, Object> userAnswer(Map<String, Object> user) {
		Map<String, Object> answer = new LinkedHashMap<>(user);
		answer.remove("vouchers");
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> homeVouchers(Map<String, Object> user) {
		return (List<Object>) ((Map<String, Object>) user.get("vouchers")).get("home");
	}

	@SuppressWarnings("unchecked")
	private static List<Object> loyaltyVouchers(Map<String, Object> user) {
		return (List<Object>) ((Map<String, Object>) user.get("vouchers")).get("loyalty");
	}

	private static String barcodeUrl(String code) {
		return ApiServer.BASE_URL + "clientcard/barcode/" + code;
	}

	private static String text(Map<String, Object> body, String key) {
		Object v = body.get(key);
		return v == null ? "" : String.valueOf(v).trim();
	}

	private static Map<String, Object> userByUid(Object uid) {
		return uid == null ? null : users.get(String.valueOf(uid));
	}

	/** POST {device_uid,firstname,lastname,email,image:base64} -> {success, ...the new user}. */
	private static void registerUser(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		if (text(body, "firstname").isEmpty() || text(body, "lastname").isEmpty() || text(body, "email").isEmpty()) {
			c.error(400, null, "firstname, lastname and email are required");
			return;
		}
		synchronized (users) {
			for (Map<String, Object> u : users.values()) {
				if (text(body, "email").equalsIgnoreCase(String.valueOf(u.get("email")))) {
					c.error(409, "demo_alert_signup_existing_email_text_label", "email already registered");
					return;
				}
			}
			byte[] photo = null;
			if (!text(body, "image").isEmpty()) {
				try {
					photo = Base64.getDecoder().decode(text(body, "image"));
				} catch (IllegalArgumentException e) {
					c.error(400, "clientcard_image_file_not_supported", "image is not base64");
					return;
				}
			}
			String uid = c.state().newUid("user");
			String clientcode = "CC-" + (2000 + users.size() + 1);
			Map<String, Object> details = new LinkedHashMap<>(body);
			details.remove("credits");
			Map<String, Object> user = newUser(uid, clientcode, details, photo);
			user.put("device_uid", text(body, "device_uid"));
			Map<String, Object> answer = userAnswer(user);
			answer.remove("device_uid");
			answer.put("success", true);
			c.json(answer);
		}
	}

	/** POST {clientcode,device_uid} -> {success, user:{...}}; an unknown code is a 404. */
	private static void migrateUser(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		String code = text(body, "clientcode");
		for (Map<String, Object> u : users.values()) {
			if (code.equalsIgnoreCase(String.valueOf(u.get("clientcode")))) {
				u.put("device_uid", text(body, "device_uid"));
				Map<String, Object> user = userAnswer(u);
				user.remove("device_uid");
				Map<String, Object> answer = new LinkedHashMap<>();
				answer.put("success", true);
				answer.put("user", user);
				c.json(answer);
				return;
			}
		}
		c.error(404, "catalog_order_clientcode_invalid_text", "unknown client code");
	}

	/** GET +user_uid -> {success, vouchers:{home:[...], loyalty:[...]}}. */
	private static void vouchers(ApiCall c) throws IOException {
		Map<String, Object> user = userByUid(c.tail());
		if (user == null) {
			c.error(404, null, "unknown user");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("vouchers", user.get("vouchers"));
		c.json(answer);
	}

	/** POST +unit_uid {user_uid} -> {success, deals:[...]}: the deals in the unit's content. */
	private static void deals(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		List<Object> deals = unitDeals(c);
		if (deals == null) {
			c.error(404, null, "unknown unit");
			return;
		}
		if (userByUid(body.get("user_uid")) == null) {
			c.error(404, null, "unknown user");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("deals", deals);
		c.json(answer);
	}

	/** The deals of the client card unit whose uid is the call's tail, or null. */
	@SuppressWarnings("unchecked")
	private static List<Object> unitDeals(ApiCall c) throws IOException {
		Map<String, Object> unit = (Map<String, Object>) c.server().dataJson(UNIT_FILE);
		if (unit == null || !unit.get("uid").equals(c.tail())) {
			return null;
		}
		Object deals = ((Map<String, Object>) unit.get("content")).get("deals");
		return deals == null ? new ArrayList<>() : (List<Object>) deals;
	}

	/** POST {user_uid,creditcode_uid} -> {success, credits_added}; a code counts once. */
	private static void addCredits(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		Map<String, Object> user = userByUid(body.get("user_uid"));
		if (user == null) {
			c.error(404, null, "unknown user");
			return;
		}
		String code = text(body, "creditcode_uid");
		Integer credits = creditCodes.get(code);
		if (credits == null || !usedCreditCodes.add(code)) {
			c.error(400, "clientcard_qr_alert_fail_title", credits == null ? "unknown code" : "code already used");
			return;
		}
		synchronized (user) {
			user.put("credits", ((Number) user.get("credits")).intValue() + credits);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("credits_added", credits);
		c.json(answer);
	}

	/**
	 * POST {user_uid,deal_uid} -> {success}: the deal's credits are taken from the user, who gets
	 * a loyalty voucher for it.
	 */
	@SuppressWarnings("unchecked")
	private static void buyDeal(ApiCall c) throws IOException {
		Map<String, Object> body = c.body();
		Map<String, Object> user = userByUid(body.get("user_uid"));
		Map<String, Object> unit = (Map<String, Object>) c.server().dataJson(UNIT_FILE);
		Map<String, Object> deal = null;
		for (Object o : (List<Object>) ((Map<String, Object>) unit.get("content")).get("deals")) {
			if (((Map<String, Object>) o).get("uid").equals(body.get("deal_uid"))) {
				deal = (Map<String, Object>) o;
			}
		}
		if (user == null || deal == null) {
			c.error(404, null, user == null ? "unknown user" : "unknown deal");
			return;
		}
		int cost = deal.get("credits") == null ? 0 : ((Number) deal.get("credits")).intValue();
		synchronized (user) {
			int credits = ((Number) user.get("credits")).intValue();
			if (credits < cost) {
				c.error(400, "clientcard_voucher_alert_nocredits", "not enough credits");
				return;
			}
			user.put("credits", credits - cost);
			String uid = c.state().newUid("voucher");
			Map<String, Object> voucher = new LinkedHashMap<>();
			voucher.put("uid", uid);
			voucher.put("deal_uid", deal.get("uid"));
			voucher.put("name", deal.get("name"));
			voucher.put("description", deal.get("description"));
			voucher.put("code", "V-" + uid);
			voucher.put("barcode", barcodeUrl("V-" + uid));
			voucher.put("credits", cost);
			voucher.put("expiration", deal.get("expiration"));
			loyaltyVouchers(user).add(voucher);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		c.json(answer);
	}

	/** GET +voucher uid -> {success}: the voucher (of kind home or loyalty) leaves its list. */
	@SuppressWarnings("unchecked")
	private static void voucherDone(ApiCall c, String kind, boolean use) throws IOException {
		for (Map<String, Object> user : users.values()) {
			List<Object> list = kind.equals("home") ? homeVouchers(user) : loyaltyVouchers(user);
			synchronized (user) {
				for (Object o : list) {
					if (((Map<String, Object>) o).get("uid").equals(c.tail())) {
						list.remove(o);
						if (use) {
							usedVouchers.add(c.tail());
						}
						Map<String, Object> answer = new LinkedHashMap<>();
						answer.put("success", true);
						c.json(answer);
						return;
					}
				}
			}
		}
		c.error(404, null, "unknown voucher");
	}

	private static void photo(ApiCall c) throws IOException {
		byte[] bytes = photos.get(c.tail());
		if (bytes == null) {
			c.send(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		c.send(200, png ? "image/png" : "image/jpeg", bytes);
	}

	/** A picture of bars drawn from the code's characters (a stand-in picture, not a scannable code). */
	static byte[] barcodePng(String code) throws IOException {
		int width = 8 + code.length() * 11 + 8;
		int height = 60;
		boolean[] bar = new boolean[width];
		int x = 8;
		for (char ch : code.toCharArray()) {
			bar[x] = true;
			for (int b = 0; b < 8; b++) {
				bar[x + 1 + b] = ((ch >> b) & 1) == 1;
			}
			x += 11;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int i = 0; i < width; i++) {
				raw.write(bar[i] ? 0 : 255);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, width);
		writeInt(ihdr, height);
		ihdr.write(new byte[] { 8, 0, 0, 0, 0 });
		chunk(png, "IHDR", ihdr.toByteArray());
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(idat)) {
			out.write(raw.toByteArray());
		}
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
