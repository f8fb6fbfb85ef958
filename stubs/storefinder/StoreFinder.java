// Stand-in for the store finder that ShareListActivity posts to (STORE_FINDER_BASE_URL), which can't
// be reached from these machines. It takes the POSTed form lat and lng and answers 200 with a JSON array
// of the stores in stores.tsv (beside this file) within RADIUS_MILES of that point, nearest first.
// Start: java stubs/storefinder/StoreFinder.java [port] [stores.tsv], then run the app with
// -Dstorefinder.url=http://localhost:PORT/storefinder
package storefinder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreFinder {
	static final double RADIUS_MILES = 25;
	private static final double EARTH_RADIUS_MILES = 3958.8;

	public static HttpServer start(int port, Path storesFile) throws IOException {
		List<String> lines = Files.readAllLines(storesFile, StandardCharsets.UTF_8);
		String[] keys = lines.get(0).split("\t");
		List<Map<String, String>> stores = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\t");
			Map<String, String> store = new HashMap<>();
			for (int i = 0; i < keys.length; i++) {
				store.put(keys[i], values[i]);
			}
			stores.add(store);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/storefinder", exchange -> {
			int status = 200;
			String body;
			try {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = nearStores(stores, Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lng")));
			} catch (RuntimeException e) {
				status = 400;
				body = "lat and lng are required";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String nearStores(List<Map<String, String>> stores, double lat, double lng) {
		List<Map.Entry<Double, Map<String, String>>> near = new ArrayList<>();
		for (Map<String, String> store : stores) {
			double miles = distanceMiles(lat, lng, Double.parseDouble(store.get("Latitude")), Double.parseDouble(store.get("Longitude")));
			if (miles <= RADIUS_MILES) {
				near.add(Map.entry(miles, store));
			}
		}
		near.sort(Map.Entry.comparingByKey());
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<Double, Map<String, String>> entry : near) {
			Map<String, String> store = entry.getValue();
			Map<String, String> answer = new HashMap<>(store);
			answer.put("AddressLatitude", store.get("Latitude"));
			answer.put("AddressLongitude", store.get("Longitude"));
			answer.put("DistanceFromAddressDisplay", String.format(Locale.US, "%.1f mi", entry.getKey()));
			answer.put("FormattedAddress", store.get("address") + ", " + store.get("city") + ", " + store.get("state") + " " + store.get("zip"));
			json.append(json.length() > 1 ? "," : "").append("{");
			String separator = "";
			for (Map.Entry<String, String> field : answer.entrySet()) {
				json.append(separator).append(quote(field.getKey())).append(":").append(quote(field.getValue()));
				separator = ",";
			}
			json.append("}");
		}
		return json.append("]").toString();
	}

	static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path storesFile = Path.of(args.length > 1 ? args[1] : "stubs/storefinder/stores.tsv");
		start(port, storesFile);
		System.out.println("Store finder stand-in on http://localhost:" + port + "/storefinder");
	}
}
