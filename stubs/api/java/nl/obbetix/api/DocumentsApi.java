/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * The documents unit's files: GET documents/<file> answers a document (PDF) or its thumbnail
 * (PNG) from stubs/api/data/documents/, with Content-Length. A file that has been withdrawn
 * (withdraw(name); cleared at start and reset) answers 404, as a document the server no longer has.
 */
package nl.obbetix.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DocumentsApi {

	private static final Set<String> withdrawn = ConcurrentHashMap.newKeySet();

	private DocumentsApi() {
	}

	public static void register(ApiServer server) {
		server.seed(state -> withdrawn.clear());
		server.route("GET", "documents/", DocumentsApi::document);
	}

	/** From now on the file (e.g. "welcome.pdf") is no longer served. */
	public static void withdraw(String name) {
		withdrawn.add(name);
	}

	private static void document(ApiCall c) throws IOException {
		String name = c.tail();
		byte[] bytes = withdrawn.contains(name) ? null : c.server().data("documents/" + name);
		if (bytes == null) {
			c.send(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		c.send(200, name.endsWith(".png") ? "image/png" : "application/pdf", bytes);
	}
}
