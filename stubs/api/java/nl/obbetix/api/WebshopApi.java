/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The webshop: the shop that delivers to a postcode with its catalogue (webshop_products_api_url),
 * orders (webshop_add_order: stock check, amounts, fees, payment links) and their status
 * (webshop_get_order_status). Shops come from data/webshop/shops.json; stock and orders are kept
 * here while the server runs.
 *
 * The payment page (webshop/pay/<order uid>) is a billing stand-in in place of the payment
 * provider: it takes no payment, so an order stays unpaid ("open"); its only link goes back to the
 * order's redirect URL. Only a test, by its own code, may change an order's status in orders().
 */
package nl.obbetix.api;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebshopApi {

	private static final String NO_SHOP_KEY = "catalog_order_search_alert_noresults";
	private static final String OUT_OF_STOCK_KEY = "catalog_order_no_stock_alert_text";
	private static final String MINIMUM_KEY = "catalog_order_minimum_basket_alert_text";
	private static final String PAYMENT_KEY = "catalog_order_contactdetails_alert_paymentmethod_missing_text";

	/** The shops of shops.json by uid (with "<base>" filled in). */
	private static final Map<String, Map<String, Object>> shops = new ConcurrentHashMap<>();
	/** Stock left by product, variation or option uid; -1 = unlimited. */
	private static final Map<String, Integer> stock = new ConcurrentHashMap<>();
	/** Orders by uid: the posted order plus uid, shop, amounts, status, created (ms). */
	private static final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();

	private WebshopApi() {
	}

	public static void register(ApiServer server) {
		server.seed(state -> seed(server));
		server.route("POST", "api/webshop/products/", WebshopApi::products);
		server.route("POST", "api/webshop/order/", WebshopApi::addOrder);
		server.route("POST", "api/webshop/order/status/", WebshopApi::orderStatus);
		server.route("GET", "webshop/pay/", WebshopApi::paymentPage);
		server.route("GET", "webshop/return/", WebshopApi::returnPage);
	}

	/** Sets the stock of a product, variation or option (-1 = unlimited). */
	public static void setStock(String uid, int left) {
		stock.put(uid, left);
	}

	/** The orders made so far, by uid. */
	public static Map<String, Map<String, Object>> orders() {
		return orders;
	}

	@SuppressWarnings("unchecked")
	private static void seed(ApiServer server) {
		shops.clear();
		stock.clear();
		orders.clear();
		try {
			Map<String, Object> data = (Map<String, Object>) server.dataJson("webshop/shops.json");
			for (Object o : (List<Object>) data.get("shops")) {
				Map<String, Object> shop = (Map<String, Object>) o;
				shops.put((String) shop.get("uid"), shop);
				for (Map<String, Object> item : items((List<Object>) shop.get("elements"))) {
					stock.put((String) item.get("uid"), intOf(item.get("stock")));
					for (Map<String, Object> v : variations(item)) {
						stock.put((String) v.get("uid"), intOf(v.get("stock")));
					}
					for (Map<String, Object> option : options(item)) {
						stock.put((String) option.get("uid"), intOf(option.get("stock")));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in cannot read webshop/shops.json", e);
		}
	}

	/** POST products/<unit uid> {"postcode"} -> {"success","data":{"shop":{...},"elements":[...]}}. */
	@SuppressWarnings("unchecked")
	private static void products(ApiCall c) throws IOException {
		String postcode = String.valueOf(c.body().get("postcode")).replace(" ", "").toUpperCase();
		Map<String, Object> shop = null;
		for (Map<String, Object> candidate : shops.values()) {
			if (!c.tail().equals(candidate.get("unit"))) {
				continue;
			}
			for (Object prefix : (List<Object>) candidate.get("postcodes")) {
				if (postcode.startsWith(String.valueOf(prefix))) {
					shop = candidate;
				}
			}
		}
		if (shop == null) {
			c.error(404, NO_SHOP_KEY, "no shop delivers to " + postcode);
			return;
		}
		Map<String, Object> shopAnswer = new LinkedHashMap<>();
		shopAnswer.put("uid", shop.get("uid"));
		shopAnswer.put("name", shop.get("name"));
		shopAnswer.put("delivery_fees", shop.get("delivery_fees"));
		shopAnswer.put("delivery_times", deliveryTimes(shop));
		List<Object> methods = new ArrayList<>();
		Map<String, Object> fees = new LinkedHashMap<>();
		for (Object o : (List<Object>) shop.get("payment_methods")) {
			Map<String, Object> method = (Map<String, Object>) o;
			methods.add(method.get("name"));
			fees.put((String) method.get("name"), method.get("fee"));
		}
		shopAnswer.put("payment_options", methods);
		shopAnswer.put("payment_fees", fees);

		Map<String, Object> data = new LinkedHashMap<>();
		data.put("shop", shopAnswer);
		data.put("elements", withStock((List<Object>) Json.parse(Json.write(shop.get("elements")))));
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("data", data);
		c.json(answer);
	}

	/**
	 * POST order/<shop uid> {"items":[{"product","variation","options":[uid]}],"user","delivery":{...},
	 * "payment":{"method","amount","coupon","additionalcosts"}} -> {"success","order":{"uid",
	 * "payment_url","redirect_url","amount"}}; URLs null for a method paid at the door.
	 */
	@SuppressWarnings("unchecked")
	private static void addOrder(ApiCall c) throws IOException {
		Map<String, Object> shop = shops.get(c.tail());
		if (shop == null) {
			c.error(404, null, "shop not found");
			return;
		}
		Map<String, Object> body = c.body();
		List<Object> items = body.get("items") instanceof List ? (List<Object>) body.get("items") : new ArrayList<>();
		Map<String, Object> delivery = body.get("delivery") instanceof Map ? (Map<String, Object>) body.get("delivery") : null;
		Map<String, Object> payment = body.get("payment") instanceof Map ? (Map<String, Object>) body.get("payment") : null;
		if (items.isEmpty() || delivery == null || payment == null) {
			throw new ApiCall.BadRequest("items, delivery and payment are required");
		}
		for (String field : new String[] { "firstname", "lastname", "email", "phone", "address", "postalcode", "city" }) {
			if (delivery.get(field) == null || String.valueOf(delivery.get(field)).trim().isEmpty()) {
				throw new ApiCall.BadRequest("delivery " + field + " is required");
			}
		}

		// What the order takes from stock, and its amount, from the shop's own catalogue.
		Map<String, Map<String, Object>> catalogue = new LinkedHashMap<>();
		for (Map<String, Object> item : items((List<Object>) shop.get("elements"))) {
			catalogue.put((String) item.get("uid"), item);
		}
		Map<String, Integer> wanted = new LinkedHashMap<>();
		Map<String, String> productOf = new LinkedHashMap<>();
		BigDecimal amount = BigDecimal.ZERO;
		for (Object o : items) {
			Map<String, Object> line = (Map<String, Object>) o;
			Map<String, Object> product = catalogue.get(String.valueOf(line.get("product")));
			if (product == null) {
				throw new ApiCall.BadRequest("unknown product " + line.get("product"));
			}
			String productUid = (String) product.get("uid");
			amount = amount.add(money(product.get("price")));
			List<String> takes = new ArrayList<>();
			List<Map<String, Object>> variations = variations(product);
			if (variations.isEmpty()) {
				takes.add(productUid);
			} else {
				Map<String, Object> variation = null;
				for (Map<String, Object> v : variations) {
					if (v.get("uid").equals(line.get("variation"))) {
						variation = v;
					}
				}
				if (variation == null) {
					throw new ApiCall.BadRequest("unknown variation " + line.get("variation"));
				}
				amount = amount.add(money(variation.get("price")));
				takes.add((String) variation.get("uid"));
			}
			List<Object> chosen = line.get("options") instanceof List ? (List<Object>) line.get("options") : new ArrayList<>();
			for (Object optionUid : chosen) {
				Map<String, Object> option = null;
				for (Map<String, Object> candidate : options(product)) {
					if (candidate.get("uid").equals(optionUid)) {
						option = candidate;
					}
				}
				if (option == null) {
					throw new ApiCall.BadRequest("unknown option " + optionUid);
				}
				amount = amount.add(money(option.get("price_adjust")));
				takes.add((String) option.get("uid"));
			}
			for (String uid : takes) {
				wanted.merge(uid, 1, Integer::sum);
				productOf.putIfAbsent(uid, productUid);
			}
		}
		LinkedHashSet<String> outOfStock = new LinkedHashSet<>();
		for (Map.Entry<String, Integer> e : wanted.entrySet()) {
			int left = stock.getOrDefault(e.getKey(), -1);
			if (left != -1 && left < e.getValue()) {
				outOfStock.add(productOf.get(e.getKey()));
			}
		}
		if (!outOfStock.isEmpty()) {
			c.error(409, OUT_OF_STOCK_KEY, "out of stock", new ArrayList<>(outOfStock));
			return;
		}

		List<Map<String, Object>> tiers = (List<Map<String, Object>>) (List<?>) shop.get("delivery_fees");
		Map<String, Object> tier = null;
		for (Map<String, Object> t : tiers) {
			if (money(t.get("min")).compareTo(amount) <= 0 && (tier == null || money(t.get("min")).compareTo(money(tier.get("min"))) > 0)) {
				tier = t;
			}
		}
		if (tier == null && !tiers.isEmpty()) {
			c.error(400, MINIMUM_KEY, "order below the minimum amount");
			return;
		}
		Map<String, Object> method = null;
		for (Object o : (List<Object>) shop.get("payment_methods")) {
			if (((Map<String, Object>) o).get("name").equals(payment.get("method"))) {
				method = (Map<String, Object>) o;
			}
		}
		if (method == null) {
			c.error(400, PAYMENT_KEY, "unknown payment method " + payment.get("method"));
			return;
		}
		BigDecimal deliveryFee = tier == null ? BigDecimal.ZERO : money(tier.get("fee"));
		BigDecimal methodFee = money(method.get("fee"));

		for (Map.Entry<String, Integer> e : wanted.entrySet()) {
			stock.computeIfPresent(e.getKey(), (k, left) -> left == -1 ? -1 : left - e.getValue());
		}
		String uid = c.state().newUid("order");
		boolean online = Boolean.TRUE.equals(method.get("online"));
		Map<String, Object> order = new LinkedHashMap<>(body);
		order.put("uid", uid);
		order.put("shop", shop.get("uid"));
		order.put("amount", amount.toPlainString());
		order.put("delivery_fee", deliveryFee.toPlainString());
		order.put("method_fee", methodFee.toPlainString());
		order.put("total", amount.add(deliveryFee).add(methodFee).toPlainString());
		order.put("status", online ? "open" : "pending");
		order.put("created", System.currentTimeMillis());
		order.put("expiry_minutes", shop.get("payment_expiry_minutes"));
		orders.put(uid, order);

		Map<String, Object> answerOrder = new LinkedHashMap<>();
		answerOrder.put("uid", uid);
		answerOrder.put("payment_url", online ? ApiServer.BASE_URL + "webshop/pay/" + uid : null);
		answerOrder.put("redirect_url", online ? ApiServer.BASE_URL + "webshop/return/" + uid : null);
		answerOrder.put("amount", order.get("total"));
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("order", answerOrder);
		c.json(answer);
	}

	/** POST order/status/<order uid> -> {"success","status":{"transaction":...}}; open turns expired. */
	private static void orderStatus(ApiCall c) throws IOException {
		Map<String, Object> order = orders.get(c.tail());
		if (order == null) {
			c.error(404, null, "order not found");
			return;
		}
		long age = System.currentTimeMillis() - ((Number) order.get("created")).longValue();
		if ("open".equals(order.get("status")) && age > intOf(order.get("expiry_minutes")) * 60000L) {
			order.put("status", "expired");
		}
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("transaction", order.get("status"));
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("status", status);
		c.json(answer);
	}

	/** The billing stand-in: shows what is due and takes no payment; links back to the app. */
	private static void paymentPage(ApiCall c) throws IOException {
		Map<String, Object> order = orders.get(c.tail());
		if (order == null) {
			c.html(404, "<!DOCTYPE html><html><body><h1>Payment not found</h1></body></html>");
			return;
		}
		c.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>"
				+ "<h1>Payment of EUR " + order.get("total") + "</h1>"
				+ "<p>This is a stand-in for the payment provider. No payment can be made here; the order stays unpaid.</p>"
				+ "<p><a id=\"return\" href=\"" + ApiServer.BASE_URL + "webshop/return/" + order.get("uid") + "\">Back to the shop</a></p>"
				+ "</body></html>");
	}

	private static void returnPage(ApiCall c) throws IOException {
		c.html(200, "<!DOCTYPE html><html><body><p>You can return to the app.</p></body></html>");
	}

	// ---- catalogue helpers ----

	/** Delivery times: each shop hour offset from now, on the next quarter hour, in seconds. */
	@SuppressWarnings("unchecked")
	private static List<Object> deliveryTimes(Map<String, Object> shop) {
		long quarter = 15 * 60;
		long now = System.currentTimeMillis() / 1000;
		long base = (now / quarter + 1) * quarter;
		List<Object> times = new ArrayList<>();
		for (Object hours : (List<Object>) shop.get("delivery_hours")) {
			times.add(base + intOf(hours) * 3600L);
		}
		return times;
	}

	/** The elements with the stock left put in place of the data's stock. */
	@SuppressWarnings("unchecked")
	private static List<Object> withStock(List<Object> elements) {
		for (Map<String, Object> item : items(elements)) {
			item.put("stock", stock.getOrDefault((String) item.get("uid"), -1));
			for (Map<String, Object> v : variations(item)) {
				v.put("stock", stock.getOrDefault((String) v.get("uid"), -1));
			}
			for (Map<String, Object> option : options(item)) {
				option.put("stock", stock.getOrDefault((String) option.get("uid"), -1));
			}
		}
		return elements;
	}

	/** All items below the elements, at any depth. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> items(List<Object> elements) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Object o : elements) {
			Map<String, Object> element = (Map<String, Object>) o;
			if ("item".equals(element.get("type"))) {
				items.add(element);
			} else if (element.get("elements") instanceof List) {
				items.addAll(items((List<Object>) element.get("elements")));
			}
		}
		return items;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> variations(Map<String, Object> item) {
		Object v = item.get("variations");
		if (v instanceof Map && ((Map<String, Object>) v).get("items") instanceof List) {
			return (List<Map<String, Object>>) ((Map<String, Object>) v).get("items");
		}
		return new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> options(Map<String, Object> item) {
		return item.get("options") instanceof List ? (List<Map<String, Object>>) item.get("options") : new ArrayList<>();
	}

	private static BigDecimal money(Object value) {
		try {
			return new BigDecimal(String.valueOf(value).replace(",", ".")).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO.setScale(2);
		}
	}

	private static int intOf(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}
}
