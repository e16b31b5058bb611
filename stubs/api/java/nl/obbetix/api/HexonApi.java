/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The hexon (car stock) unit: the car data URL of the unit content answers the car stock
 * (stubs/api/data/hexon/cars.json) narrowed by the posted filter values, and hexon_email_url
 * records the e-mails to the dealer.
 */
package nl.obbetix.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HexonApi {

	/** The e-mails posted to hexon_email_url, in order: the body plus "unit_uid". */
	public static final List<Map<String, Object>> EMAILS = new CopyOnWriteArrayList<>();

	private static final String[] REQUIRED = { "firstname", "lastname", "email", "phone" };

	private HexonApi() {
	}

	public static void register(ApiServer s) {
		s.seed(state -> EMAILS.clear());
		s.route("POST", "api/hexon/cars/", HexonApi::cars);
		s.route("POST", "api/hexon/email/", HexonApi::email);
	}

	/** POST {filter key: value key, ...} -> {success, voertuig: one car, or an array of 0 or 2+}. */
	private static void cars(ApiCall c) throws IOException {
		Map<String, Object> unit = hexonUnit(c);
		if (unit == null) {
			return;
		}
		List<Map<String, Object>> found = matching(c, c.body());
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("voertuig", found.size() == 1 ? found.get(0) : found);
		c.json(answer);
	}

	/** POST {title, ..., firstname, lastname, email, phone, comments} -> {success, id}; 400 if a contact field is missing. */
	private static void email(ApiCall c) throws IOException {
		if (hexonUnit(c) == null) {
			return;
		}
		Map<String, Object> mail = new LinkedHashMap<>(c.body());
		for (String field : REQUIRED) {
			Object value = mail.get(field);
			if (value == null || String.valueOf(value).trim().isEmpty()) {
				c.error(400, null, field + " missing");
				return;
			}
		}
		String id = c.state().newUid("hexon-mail");
		mail.put("unit_uid", c.tail());
		mail.put("id", id);
		EMAILS.add(mail);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("id", id);
		c.json(answer);
	}

	/** The cars whose value equals each posted value (an empty value does not narrow). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> matching(ApiCall c, Map<String, Object> selection) throws IOException {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object o : (List<Object>) c.server().dataJson("hexon/cars.json")) {
			Map<String, Object> car = (Map<String, Object>) o;
			boolean match = true;
			for (Map.Entry<String, Object> e : selection.entrySet()) {
				String wanted = String.valueOf(e.getValue());
				if (!wanted.isEmpty() && !wanted.equals(car.get(e.getKey()))) {
					match = false;
				}
			}
			if (match) {
				found.add(car);
			}
		}
		return found;
	}

	/** The hexon unit named by the path's tail, or null after answering 404. */
	private static Map<String, Object> hexonUnit(ApiCall c) throws IOException {
		Map<String, Object> unit = c.server().unit(c.tail(), "hexon");
		if (unit == null) {
			c.error(404, null, "hexon unit not found");
		}
		return unit;
	}
}
