// Stand-in for the offer-wall server, which can't be had here: a plain HTTP server on loopback that
// answers the app's calls in the JSON shapes the app parses, serves the files its caller registers,
// and keeps the paths and queries it was asked. start() points the JVM's http.proxyHost and
// http.proxyPort at it, so that the host names in the app's code reach it.
package offerwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfferWallServer {
	private static final List<String> STATS = List.of("clicked", "downloaded", "installed", "actived");

	private final HttpServer server;
	private final String address;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> rewards = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private volatile JSONObject update;

	private OfferWallServer() throws IOException {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		server = HttpServer.create(new InetSocketAddress(host, 0), 0);
		server.createContext("/", this::handle);
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		address = "http://" + host + ":" + port;
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
	}

	/** Starts a server on a free loopback port and points the JVM's HTTP proxy settings at it. */
	public static OfferWallServer start() throws IOException {
		return new OfferWallServer();
	}

	public void stop() {
		server.stop(0);
	}

	/** From now on the connect call announces this new version. */
	public void setUpdate(String appName, String downloadUrl) throws JSONException {
		update = new JSONObject().put("new_version", "true").put("app_name", appName)
				.put("version_code", "2").put("version_name", "2.0").put("download_url", downloadUrl);
	}

	/** Reports on this ad earn the given points. */
	public void setReward(String adId, int points) {
		rewards.put(adId, points);
	}

	/** Serves the bytes at the path, and returns the plain loopback URL to fetch them by. */
	public String serve(String path, byte[] body) {
		files.put(path, body);
		return address + path;
	}

	/** The paths and queries asked so far, as "path?query", oldest first. */
	public List<String> requests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + "?" + query);
		byte[] body = null;
		try {
			if (path.equals("/api/sdk/connect")) {
				JSONObject none = new JSONObject().put("new_version", "false");
				body = reply(new JSONObject().put("update", update != null ? update : none));
			} else if (path.startsWith("/api/sdk/wallboard/stat/")
					&& STATS.contains(path.substring("/api/sdk/wallboard/stat/".length()))) {
				Integer reward = rewards.get(param(query, "ad_id"));
				body = reply(new JSONObject().put("return_point", reward != null ? "true" : "false")
						.put("point", reward != null ? reward : 0));
			} else {
				body = files.get(path);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	private static byte[] reply(JSONObject data) throws JSONException {
		return new JSONObject().put("state", "success").put("data", data).toString()
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String param(String query, String name) {
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}
}
