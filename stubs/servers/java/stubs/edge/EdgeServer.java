// Stand-in: the operator's back office (edge server) that the app logs in to and reads content from.
package stubs.edge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the operator's back office (the edge server at http://127.0.0.1:PORT/xtv-ws-client
 * the app logs in to): login/auth, boot parameters, follow-up with device subscription, token,
 * keep-alive, sub-accounts, theme zip, tracking, bookmarks, billing, content (EdgeContent), images,
 * promo and the analytics collector (over TLS on a port of its own, with the certificate of
 * analytics.p12, password "standin", that src/main/res/raw/edgekeystore trusts). Customers, accounts, devices and packages come from
 * stubs/servers/data/edge/accounts.json (or the edge.data directory); registrations, bookmarks,
 * tracking and payments live while it runs. A session is the EDGE_SESSION cookie set by login/auth.
 */
public class EdgeServer {
	static final String SVC = "/xtv-ws-client";

	private final HttpServer server;
	private HttpServer promoServer;
	private HttpsServer analyticsServer;
	private final int port;
	private final Path data;
	private final JSONObject accounts;
	private final EdgeContent content;
	private final Map<String, JSONObject[]> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> tracking = new ConcurrentHashMap<>();
	private final Map<String, Integer> bookmarks = new ConcurrentHashMap<>();
	private final Set<String> paid = Collections.synchronizedSet(new HashSet<>());
	private final List<JSONObject> analyticsEvents = Collections.synchronizedList(new ArrayList<>());
	private String recordingsEndPoint, multiScreenAddress;
	private boolean analytics;

	public EdgeServer(int port) throws IOException, JSONException {
		this.port = port;
		data = Paths.get(System.getProperty("edge.data", "stubs/servers/data/edge"));
		accounts = new JSONObject(Files.readString(data.resolve("accounts.json")));
		content = new EdgeContent(data, "http://127.0.0.1:" + port);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws Exception {
		EdgeServer edge = new EdgeServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("edge.port", "7780")));
		edge.setRecordingsEndPoint(System.getProperty("edge.rs"));
		edge.setMultiScreenAddress(System.getProperty("edge.mscs"));
		edge.setAnalytics(Boolean.getBoolean("edge.analytics"));
		edge.start();
		if (System.getProperty("edge.promoPort") != null)
			edge.servePromoOn(Integer.getInteger("edge.promoPort"));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		if (promoServer != null)
			promoServer.stop(0);
		if (analyticsServer != null)
			analyticsServer.stop(0);
	}

	/** followUp.mobileRs.endPoint (ending in '/'); null leaves mobileRs out. */
	public void setRecordingsEndPoint(String endPoint) {
		recordingsEndPoint = endPoint;
	}

	/** multiScreenAddress of the token answer (ending in '/'). */
	public void setMultiScreenAddress(String address) {
		multiScreenAddress = address;
	}

	/** Whether the follow-up points the app at this server's analytics collector. */
	public void setAnalytics(boolean on) throws Exception {
		analytics = on;
		if (on && analyticsServer == null) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get("stubs/servers/data/edge/analytics.p12"))) {
				keys.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "standin".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			analyticsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			analyticsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
			analyticsServer.createContext("/AnalyticsWS/", this::handle);
			analyticsServer.start();
		}
	}

	/** Serves /promoted/promoted.json also on this port (the app asks the edge host on port 80). */
	public void servePromoOn(int promoPort) throws IOException {
		promoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", promoPort), 0);
		promoServer.createContext("/promoted/promoted.json", this::handle);
		promoServer.start();
	}

	/** Test only: the payment for an asset or bundle has gone through for this account. */
	public void markPaid(String accountId, String uri) {
		paid.add(accountId + " " + uri);
	}

	/** The last tracking data (playTime, counter) the device sent, or null. */
	public JSONObject getTracking(String deviceId) {
		return tracking.get(deviceId);
	}

	/** Every eventHeader the analytics collector accepted. */
	public List<JSONObject> getAnalyticsEvents() {
		return analyticsEvents;
	}

	/** The customer a multiscreen token was issued to, or null. */
	public String customerOfToken(String token) {
		return tokens.get(token);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/promoted/promoted.json"))
				send(ex, 200, list(content.promoted()));
			else if (path.startsWith("/AnalyticsWS/eventApp/rest/processEvent/"))
				analytics(ex, path.substring(path.lastIndexOf('/') + 1), body);
			else if (path.equals("/dataservices/servlet/clientQuery") && "GetBootParameters".equals(q.get("action")))
				send(ex, accounts.getJSONObject("bootParameters").has(q.get("StbModel")) ? 200 : 404, accounts.getJSONObject("bootParameters").optString(q.get("StbModel")));
			else if (!path.startsWith(SVC))
				send(ex, 404, "");
			else
				edge(ex, path.substring(SVC.length()), q, body);
		} catch (Exception e) {
			send(ex, 500, e.toString());
		}
	}

	private void edge(HttpExchange ex, String path, Map<String, String> q, String body) throws Exception {
		if (path.equals("/api/login/auth")) {
			login(ex, form(body));
			return;
		}
		if (path.startsWith("/api/image/")) {
			String[] parts = path.split("/");
			Path png = data.resolve("images/" + parts[3] + "-" + parts[4] + ".png");
			send(ex, 200, Files.readAllBytes(Files.exists(png) ? png : data.resolve("images/" + parts[3] + ".png")), "image/png");
			return;
		}
		if (path.startsWith("/api/theme/")) {
			byte[] zip = theme(path.split("/")[3]);
			if (path.endsWith(".md5"))
				send(ex, 200, md5(zip));
			else
				send(ex, 200, zip, "application/zip");
			return;
		}
		JSONObject[] session = sessions.get(cookie(ex));
		if (session == null) {
			send(ex, 403, error(null, "Not logged in", null));
			return;
		}
		JSONObject customer = session[0], account = session[1];
		String accountId = account.getString("accountId");
		if (path.equals("/api/login/follow") || path.equals("/api/user/device/subscribe")) {
			follow(ex, session, new JSONObject(body), path.endsWith("subscribe"));
		} else if (path.equals("/api/login/token")) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, customer.getString("customerId"));
			send(ex, 200, new JSONObject().put("followUp", new JSONObject().put("multiscreenData", new JSONObject().put("multiscreenFlag", features(customer).contains("Multiscreen Experience"))
					.put("multiScreenAddress", multiScreenAddress).put("token", token))).toString());
		} else if (path.equals("/resources/keepAlive.html")) {
			send(ex, 200, "OK");
		} else if (path.startsWith("/api/userdata/customerByMac/")) {
			JSONObject[] owner = owner(path.substring(path.lastIndexOf('/') + 1));
			if (owner == null || owner[0] != customer) {
				send(ex, owner == null ? 404 : 403, "");
				return;
			}
			JSONArray list = new JSONArray();
			for (JSONObject a : EdgeContent.list(customer.getJSONArray("accounts")))
				list.put(new JSONObject().put("accountId", a.getString("accountId")).put("name", a.getString("name")).put("password", a.getString("password")).put("pin", a.getString("pin")));
			send(ex, 200, new JSONObject().put("customerInfo", new JSONObject().put("primaryAccountId", customer.getString("primaryAccountId"))
					.put("accountList", new JSONObject().put("account", list))).toString());
		} else if (path.equals("/api/user/stats/ins")) {
			JSONObject record = new JSONObject(body).getJSONObject("DeviceRecordRequestData");
			tracking.put(record.getString("deviceID"), record);
			send(ex, 200, "{}");
		} else if (path.startsWith("/api/user/bookmark")) {
			Matcher uri = Pattern.compile("<content>(.*)</content>").matcher(body), pos = Pattern.compile("<position>(-?\\d+)</position>").matcher(body);
			String[] parts = path.split("/");
			if (path.endsWith("bookmarkcontent") && uri.find() && pos.find())
				bookmarks.put(accountId + " " + uri.group(1), Integer.parseInt(pos.group(1)));
			else if (parts.length == 6)
				bookmarks.put(accountId + " " + EdgeContent.C + "vod/asset/" + parts[4], Integer.parseInt(parts[5]));
			else {
				send(ex, 400, "");
				return;
			}
			send(ex, 200, "");
		} else if (path.equals("/api/content/list")) {
			send(ex, 200, list(content.roots(features(customer))));
		} else if (path.equals("/api/content/purchase")) {
			purchase(ex, accountId, new JSONObject(body));
		} else if (path.equals("/api/content/bulklist")) {
			List<JSONObject> l = new ArrayList<>();
			JSONArray uris = new JSONObject(body).getJSONObject("multibrowse").getJSONObject("urilist").getJSONArray("uri");
			for (int i = 0; i < uris.length(); i++)
				if (content.get(uris.getString(i), new HashMap<>()) instanceof JSONObject o)
					l.add(personal(o, accountId));
			send(ex, 200, list(l));
		} else if (path.startsWith(EdgeContent.C)) {
			Object o = content.get(path, q);
			if (o instanceof JSONObject details) {
				send(ex, 200, new JSONObject().put("content", personal(details, accountId)).toString());
			} else if (o instanceof List<?> all) {
				int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : all.size(), from = Math.min(all.size(), size * Integer.parseInt(q.getOrDefault("page", "0")));
				List<JSONObject> page = new ArrayList<>();
				for (Object item : all.subList(from, Math.min(all.size(), from + size)))
					page.add(personal((JSONObject) item, accountId));
				send(ex, 200, list(page));
			} else {
				send(ex, 404, "");
			}
		} else {
			send(ex, 404, "");
		}
	}

	/**
	 * Checks the name by its id type (accountid, customerid, rsid; undefined tries each) and the password.
	 * An undefined name that stands for more than one account is answered 456: the user must say which id it is.
	 */
	private void login(HttpExchange ex, Map<String, String> f) throws Exception {
		String name = f.get("accountId"), type = f.get("type");
		List<JSONObject[]> found = new ArrayList<>();
		for (JSONObject c : EdgeContent.list(accounts.getJSONArray("customers")))
			for (JSONObject a : EdgeContent.list(c.getJSONArray("accounts"))) {
				boolean byAccount = name.equals(a.getString("accountId")), byRs = name.equals(a.optString("rsId")),
						byCustomer = name.equals(c.getString("customerId")) && a.getString("accountId").equals(c.getString("primaryAccountId"));
				if ("accountid".equals(type) ? byAccount : "customerid".equals(type) ? byCustomer : "rsid".equals(type) ? byRs
						: "undefined".equals(type) && (byAccount || byCustomer || byRs))
					found.add(new JSONObject[] {c, a});
			}
		if (found.size() != 1) {
			send(ex, found.isEmpty() ? 401 : 456, error(null, "No single " + type + " " + name, null));
		} else if (!found.get(0)[1].getString("password").equals(f.get("password"))) {
			send(ex, 401, error(null, "Wrong password", null));
		} else {
			String id = UUID.randomUUID().toString();
			sessions.put(id, found.get(0));
			ex.getResponseHeaders().add("Set-Cookie", "EDGE_SESSION=" + id + "; Path=/");
			send(ex, 200, "{}");
		}
	}

	/**
	 * follow: 403 1105 without a MAC, 403 1103 for a device of another customer, 412 for a device
	 * not subscribed yet, else the follow-up. subscribe: 412 1108 once the account holds maxDevices.
	 */
	private synchronized void follow(HttpExchange ex, JSONObject[] session, JSONObject device, boolean subscribe) throws Exception {
		JSONObject customer = session[0], account = session[1];
		String mac = device.optString("MACAddress");
		JSONObject[] owner = owner(mac);
		if (mac.isEmpty()) {
			send(ex, 403, error("0004-1105", "The device cannot be provisioned", null));
		} else if (owner != null && owner[0] != customer) {
			send(ex, 403, error("0002-1103", "The device belongs to another customer", owner[1].getJSONObject("devices").getString(mac)));
		} else if (subscribe && owner == null) {
			JSONObject devices = account.getJSONObject("devices");
			if (devices.length() >= account.getInt("maxDevices")) {
				send(ex, 412, error("0002-1108", "Device limit of " + devices.length() + " reached", null));
				return;
			}
			devices.put(mac, account.getString("accountId") + "-" + (devices.length() + 1));
			send(ex, 200, "{}");
		} else if (owner == null) {
			send(ex, 412, error(null, "The device is not subscribed", null));
		} else {
			send(ex, 200, followUp(customer, account, device, owner[1].getJSONObject("devices").getString(mac), ex.getRemoteAddress().getAddress().getHostAddress()).toString());
		}
	}

	private JSONObject followUp(JSONObject c, JSONObject a, JSONObject device, String deviceId, String ip) throws Exception {
		List<String> features = features(c);
		String region = c.getString("localizationId");
		JSONArray featureList = new JSONArray();
		for (String f : features)
			featureList.put(new JSONObject().put("name", f));
		JSONObject record = tracking.getOrDefault(deviceId, new JSONObject().put("playTime", 0).put("counter", 0));
		JSONObject fu = new JSONObject()
				.put("device", new JSONObject().put("customerId", c.getString("customerId")).put("deviceId", deviceId).put("IPAddress", device.optString("IPAddress", ip))
						.put("uuid", device.optString("uuid")).put("MACAddress", device.getString("MACAddress")).put("clientCasId", ""))
				.put("localization", c.getJSONObject("localization"))
				.put("userData", new JSONObject().put("accountId", a.getString("accountId")).put("hasVOD", features.contains("VOD Catalog"))
						.put("parentalControlDefault", c.getBoolean("parentalControlDefault")).put("localizationId", region).put("pin", a.getString("pin")).put("requiresPin", true))
				.put("theme", new JSONObject().put("themeURI", "/api/theme/" + region + "/Android_Theme.zip").put("themeVersion", md5(theme(region))))
				.put("multiscreenData", new JSONObject().put("multiscreenFlag", features.contains("Multiscreen Experience")))
				.put("servicePackages", new JSONObject().put("activePackage", c.getString("package")).put("packages", new JSONObject().put("package",
						new JSONArray().put(new JSONObject().put("name", c.getString("package")).put("features", new JSONObject().put("feature", featureList))))))
				.put("deviceRecordData", new JSONObject().put("playTime", record.getInt("playTime")).put("counter", record.getInt("counter")).put("timeInterval", accounts.getInt("trackingInterval")))
				.put("serverversion", accounts.getString("serverversion"));
		if (recordingsEndPoint != null && features.contains("Remote Scheduling Mobile"))
			fu.put("mobileRs", new JSONObject().put("endPoint", recordingsEndPoint).put("userName", a.getString("rsId")));
		if (analytics)
			fu.put("analytics", new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(analyticsServer.getAddress().getPort())).put("version", "2.0").put("timeout", 1).put("key", accounts.getString("analyticsKey")));
		if (features.contains("Recommendations"))
			fu.put("recommendations", new JSONObject().put("vodRecommendationsPath", EdgeContent.C + "reco/vod/root").put("timeThreshold", accounts.getInt("recommendationThreshold")));
		if (features.contains("Mobile Reverse EPG"))
			fu.put("reverseEpg", c.getInt("reverseEpg"));
		return new JSONObject().put("followUp", fu);
	}

	/** Billing: a purchase goes through only for content paid for (markPaid) or free. */
	private void purchase(HttpExchange ex, String accountId, JSONObject order) throws Exception {
		String uri = order.getString("contentURI");
		if (!(content.get(uri, new HashMap<>()) instanceof JSONObject item)) {
			send(ex, 404, "");
		} else if (item.optDouble("price") > 0 && !paid.contains(accountId + " " + uri)) {
			send(ex, 200, new JSONObject().put("errorMessage", new JSONObject().put("message", "ContentItem not paid: " + uri)).toString());
		} else {
			send(ex, 200, new JSONObject().put("purchase", new JSONObject().put("contentURI", uri).put("price", item.optDouble("price"))).toString());
		}
	}

	/** The account's bookmark as position; no playbackUrl for priced content it has not paid for. */
	private JSONObject personal(JSONObject o, String accountId) throws JSONException {
		String uri = o.getString("uri");
		boolean entitled = o.optDouble("price", 0) <= 0 || paid.contains(accountId + " " + uri);
		for (String bundle : content.bundlesOf(uri))
			entitled |= paid.contains(accountId + " " + bundle);
		if (!entitled)
			o.remove("playbackUrl");
		if (bookmarks.containsKey(accountId + " " + uri))
			o.put("position", bookmarks.get(accountId + " " + uri));
		return o;
	}

	private void analytics(HttpExchange ex, String call, String body) throws Exception {
		String token = ex.getRequestHeaders().getFirst("token");
		if (call.equals("ingest")) {
			if (token == null || !md5((accounts.getString("analyticsKey") + token).getBytes(StandardCharsets.US_ASCII)).equals(ex.getRequestHeaders().getFirst("chk"))) {
				send(ex, 401, "");
				return;
			}
			analyticsEvents.add(new JSONObject(body).getJSONObject("eventHeader"));
		}
		send(ex, 200, String.valueOf(System.currentTimeMillis() / 1000));
	}

	private List<String> features(JSONObject customer) throws JSONException {
		List<String> l = new ArrayList<>();
		JSONArray f = accounts.getJSONObject("packages").getJSONArray(customer.getString("package"));
		for (int i = 0; i < f.length(); i++)
			l.add(f.getString(i));
		return l;
	}

	/** {customer, account} the device with this MAC is subscribed to, or null. */
	private synchronized JSONObject[] owner(String mac) throws JSONException {
		for (JSONObject c : EdgeContent.list(accounts.getJSONArray("customers")))
			for (JSONObject a : EdgeContent.list(c.getJSONArray("accounts")))
				if (a.getJSONObject("devices").has(mac))
					return new JSONObject[] {c, a};
		return null;
	}

	/** The theme directory of a region zipped (entries without times, so its MD5 is stable). */
	private byte[] theme(String region) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(data.resolve("theme/" + region))) {
			for (Path f : files.sorted().toList()) {
				ZipEntry e = new ZipEntry(f.getFileName().toString());
				e.setTime(0);
				zip.putNextEntry(e);
				zip.write(Files.readAllBytes(f));
			}
		}
		return bytes.toByteArray();
	}

	private static String md5(byte[] b) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String code, String message, String additional) throws JSONException {
		return new JSONObject().put("MinervaError", new JSONObject().put("code", code).put("message", message).put("name", "MinervaError")
				.put("additionalMessage", additional)).toString();
	}

	private static String list(List<JSONObject> l) throws JSONException {
		return new JSONObject().put("contents", new JSONObject().put("content", new JSONArray(l))).toString();
	}

	private static String cookie(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		for (String c : cookies == null ? new String[0] : cookies.split(";\\s*"))
			if (c.startsWith("EDGE_SESSION="))
				return c.substring(13);
		return "";
	}

	/** a=b&c=d, URL-decoded. */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&"))
			m.put(kv.substring(0, Math.max(0, kv.indexOf('='))), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return m;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
