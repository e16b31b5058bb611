/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * What the server keeps in memory while it runs. Tests read and change it through
 * ApiServer.state(); ApiServer.reset() gives a fresh one. Parts add their own fields here.
 */
package nl.obbetix.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiState {

	private final AtomicInteger counter = new AtomicInteger();

	/** The app uids the server knows (api/app/<uid>); seeded with the uids in app.json and apps/. */
	public final Set<String> apps = ConcurrentHashMap.newKeySet();

	/** Registered devices by device_uid: the registration body plus "device_uid". */
	public final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();

	/** Each device's last app-get by device_uid: device_uid, app_uid, locale, location. */
	public final Map<String, Map<String, Object>> appGets = new ConcurrentHashMap<>();

	/** A new uid, unique while the server runs, e.g. "device-1". */
	public String newUid(String prefix) {
		return prefix + "-" + counter.incrementAndGet();
	}
}
