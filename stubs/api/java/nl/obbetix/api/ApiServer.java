/*
 * The web API stand-in (stubs/api). It replaces the app's own web server, which can't be had:
 * a small in-process server (JDK only, com.sun.net.httpserver) that answers the API paths the
 * app uses from its data files (stubs/api/data, on the test class path under api-data/) and
 * from the state it keeps in memory while it runs (see ApiState).
 *
 * It listens on 127.0.0.1:18080, the address that base_api_url in src/main/res/values/strings.xml
 * names, and asks Basic auth (user_svr_auth / pass_svr_auth) on every api/ path.
 * Each part of the app has its own handler class, registered with one line in registerParts().
 */
package nl.obbetix.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ApiServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18080;
	public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";
	/** user_svr_auth and pass_svr_auth in strings.xml. */
	public static final String USER = "obbetix-app";
	public static final String PASSWORD = "shella4-secret";

	private static final String DATA_RESOURCE = "api-data/";

	private static ApiServer running;
	private static volatile ApiState state = new ApiState();

	/** Answers one request; see ApiCall for reading it and answering. */
	public interface Handler {
		void handle(ApiCall call) throws IOException;
	}

	private static final class Route {
		final String method;
		final String path;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.path = path;
			this.handler = handler;
		}
	}

	private final List<Route> routes = new ArrayList<>();
	private final List<Consumer<ApiState>> seeds = new ArrayList<>();
	private HttpServer http;
	private ExecutorService pool;

	/** One line per part class. */
	private void registerParts() {
		CoreApi.register(this);
		HexonApi.register(this);
		ContactApi.register(this);
		DocumentsApi.register(this);
		ClientcardApi.register(this);
		WebshopApi.register(this);
		CaptureApi.register(this);
	}

	/**
	 * Starts the server with the data on the class path (api-data/); does nothing if it already
	 * runs. Starting gives a fresh state.
	 */
	public static synchronized void start() {
		if (running != null) {
			return;
		}
		ApiServer server = new ApiServer();
		server.registerParts();
		server.reseed();
		try {
			server.http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in cannot bind " + HOST + ":" + PORT, e);
		}
		server.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.http.setExecutor(server.pool);
		server.http.createContext("/", server::dispatch);
		server.http.start();
		running = server;
	}

	/** Stops the server if it runs. */
	public static synchronized void stop() {
		if (running == null) {
			return;
		}
		running.http.stop(0);
		running.pool.shutdownNow();
		running = null;
	}

	/** The running server, or null. */
	public static synchronized ApiServer get() {
		return running;
	}

	/** The state the server keeps; tests may read and change it. */
	public static ApiState state() {
		return state;
	}

	/** Replaces the state with a fresh one, seeded from the data files as at start. */
	public static synchronized void reset() {
		if (running != null) {
			running.reseed();
		} else {
			state = new ApiState();
		}
	}

	private void reseed() {
		ApiState fresh = new ApiState();
		for (Consumer<ApiState> seed : seeds) {
			seed.accept(fresh);
		}
		state = fresh;
	}

	// ---- for the parts ----

	/**
	 * Answers method (GET/POST) on path. A path ending in '/' also takes everything after it
	 * (ApiCall.tail()); otherwise it must match whole. The longest matching path wins.
	 */
	public void route(String method, String path, Handler handler) {
		routes.add(new Route(method, path, handler));
	}

	/** Fills a fresh state from the data files; runs at start and on every reset(). */
	public void seed(Consumer<ApiState> seed) {
		seeds.add(seed);
	}

	/** The bytes of a data file (path relative to stubs/api/data), or null if there is none. */
	public byte[] data(String path) throws IOException {
		try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream(DATA_RESOURCE + path)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	/** A data file as text with "<base>" replaced by BASE_URL, or null. */
	public String dataText(String path) throws IOException {
		byte[] b = data(path);
		return b == null ? null : new String(b, StandardCharsets.UTF_8).replace("<base>", BASE_URL);
	}

	/** A JSON data file parsed (after the "<base>" replacement), or null. */
	public Object dataJson(String path) throws IOException {
		String text = dataText(path);
		return text == null ? null : Json.parse(text);
	}

	/** The names of the files in a data folder, sorted. */
	public String[] dataList(String folder) throws IOException {
		String[] names;
		try {
			names = new File(ApiServer.class.getClassLoader().getResource(DATA_RESOURCE + folder).toURI()).list();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		Arrays.sort(names);
		return names;
	}

	/** The app's units: each data file in units/ parsed, in the order of their names. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> units() throws IOException {
		List<Map<String, Object>> units = new ArrayList<>();
		for (String name : dataList("units")) {
			if (name.endsWith(".json")) {
				units.add((Map<String, Object>) dataJson("units/" + name));
			}
		}
		return units;
	}

	/** The unit with this uid and type, or null. */
	public Map<String, Object> unit(String uid, String type) throws IOException {
		for (Map<String, Object> unit : units()) {
			if (uid.equals(unit.get("uid")) && type.equals(unit.get("type"))) {
				return unit;
			}
		}
		return null;
	}

	// ---- dispatch ----

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		String method = exchange.getRequestMethod();
		Route best = null;
		boolean pathKnown = false;
		for (Route r : routes) {
			boolean matches = path.equals(r.path) || (r.path.endsWith("/") && path.startsWith(r.path));
			if (!matches) {
				continue;
			}
			pathKnown = true;
			if (r.method.equalsIgnoreCase(method) && (best == null || r.path.length() > best.path.length())) {
				best = r;
			}
		}
		ApiCall call = new ApiCall(this, exchange, best == null ? "" : path.substring(best.path.length()));
		try {
			if (path.startsWith("api/") && !authorized(exchange)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
				call.error(401, null, "unauthorized");
			} else if (best == null) {
				call.error(pathKnown ? 405 : 404, null, pathKnown ? "method not allowed" : "not found");
			} else {
				best.handler.handle(call);
			}
		} catch (ApiCall.BadRequest e) {
			call.error(400, null, e.getMessage());
		} catch (RuntimeException | IOException e) {
			if (!call.answered()) {
				call.error(500, null, "server error: " + e);
			}
		} finally {
			exchange.close();
		}
	}

	private static boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		return expected.equals(header);
	}
}
