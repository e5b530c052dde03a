// Stand-in: the operator's recording server (network DVR).
package stubs.rs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the operator's recording server (the network DVR / remote scheduler that
 * RemoteSchedulerManager talks to at followUp.mobileRs.endPoint = http://127.0.0.1:PORT/rs/).
 * Accounts, their DVRs, record tasks and recordings come from stubs/servers/data/rs/accounts.json;
 * bookmarks are kept per recording while the server runs, and the record schedules it is sent are
 * kept as sent (answered with no record task). A request without a live JSESSIONID
 * gets the code's sign of an expired session: 403 for ContentManager/UpdateRecordedAsset (the
 * bookmark), 413 for every other request.
 */
public class RsServer {
	public static final String DATA = "stubs/servers/data/rs/accounts.json";

	private final HttpServer server;
	private final JSONArray accounts;
	private final Map<String, JSONObject> sessions = new HashMap<>();
	private final List<JSONObject> schedules = new ArrayList<>();
	private int logins;

	public RsServer(int port) throws IOException, JSONException {
		accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getJSONArray("accounts");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rs/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Ends every session, as the real server does after its idle timeout. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** Every recordSchedule of ScheduleManager/CreateRecordSchedule, as sent. */
	public synchronized List<JSONObject> getSchedules() {
		return schedules;
	}

	/** Number of successful logins so far. */
	public synchronized int getLogins() {
		return logins;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JSONObject answer = new JSONObject();
		try {
			String path = ex.getRequestURI().getPath().substring("/rs/".length());
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.equals("UserManager/Login")) {
				JSONObject user = body(ex).getJSONObject("user");
				JSONObject account = login(user);
				if (account == null) {
					code = 401;
				} else {
					String id = UUID.randomUUID().toString();
					sessions.put(id, account);
					logins++;
					ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
					answer.put("user", new JSONObject().put("username", account.getString("username")).put("accountId", account.getString("accountId")));
				}
			} else {
				JSONObject account = session(ex);
				if (account == null) {
					code = path.equals("ContentManager/UpdateRecordedAsset") ? 403 : 413;
				} else if (path.equals("UserManager/ListDVR")) {
					answer.put("stBs", new JSONObject().put("stb", account.getJSONArray("dvrs")));
				} else if (path.equals("ScheduleManager/BrowseRecordTasks")) {
					answer.put("recordTasks", new JSONObject().put("recordTask", page(account.getJSONArray("recordTasks"), query, null)));
				} else if (path.equals("ContentManager/BrowseRecordedAssets")) {
					answer.put("recordings", new JSONObject().put("recording", page(account.getJSONArray("recordings"), query, null)));
				} else if (path.equals("ContentManager/SearchRecordedAssets")) {
					answer.put("recordings", new JSONObject().put("recording", page(account.getJSONArray("recordings"), query, query.get("searchString"))));
				} else if (path.equals("ScheduleManager/CreateRecordSchedule")) {
					schedules.add(body(ex).getJSONObject("recordSchedule"));
					answer.put("recordTasks", new JSONObject().put("recordTask", new JSONArray()));
				} else if (path.equals("ContentManager/UpdateRecordedAsset")) {
					code = bookmark(account, body(ex).getJSONObject("recordings").getJSONArray("newRecording"));
				} else {
					code = 404;
				}
			}
		} catch (JSONException e) {
			code = 400;
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** {"username","password"} or {"accountId","accountPassword"}, as RemoteSchedulerManager sends. */
	private JSONObject login(JSONObject user) throws JSONException {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			boolean byName = user.has("username") && a.getString("username").equals(user.getString("username"))
					&& a.getString("password").equals(user.optString("password"));
			boolean byAccount = !user.has("username") && a.getString("accountId").equals(user.optString("accountId"))
					&& a.getString("password").equals(user.optString("accountPassword"));
			if (byName || byAccount)
				return a;
		}
		return null;
	}

	private JSONObject session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";\\s*"))
				if (c.startsWith("JSESSIONID="))
					return sessions.get(c.substring("JSESSIONID=".length()));
		return null;
	}

	/** startingIndex / requestedCount paging, the deviceId filter and, for a search, the title. */
	private JSONArray page(JSONArray items, Map<String, String> query, String title) throws JSONException {
		JSONArray out = new JSONArray();
		int from = Integer.parseInt(query.getOrDefault("startingIndex", "0"));
		int count = Integer.parseInt(query.getOrDefault("requestedCount", "1000"));
		String device = query.get("deviceId");
		for (int i = 0, seen = 0; i < items.length() && out.length() < count; i++) {
			JSONObject item = items.getJSONObject(i);
			if ((device == null || device.equals(item.optString("deviceId")))
					&& (title == null || item.getString("title").toLowerCase().contains(title.toLowerCase()))
					&& seen++ >= from)
				out.put(item);
		}
		return out;
	}

	private int bookmark(JSONObject account, JSONArray updates) throws JSONException {
		JSONArray recordings = account.getJSONArray("recordings");
		int code = 404;
		for (int u = 0; u < updates.length(); u++)
			for (int i = 0; i < recordings.length(); i++)
				if (recordings.getJSONObject(i).getInt("id") == updates.getJSONObject(u).getInt("id")) {
					recordings.getJSONObject(i).put("lastPlaybackPosition", updates.getJSONObject(u).getString("lastPlaybackPosition"));
					code = 200;
				}
		return code;
	}

	private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
		return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0)
					q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}
}
