// Stand-in: the multiscreen control server (MSCS) that relays messages between a customer's screens.
package stubs.mscs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the multiscreen control server (MSCS) that the app's MSCSHttpCommunicator talks
 * to: a relay keyed by device id. Every request is a POST of a JSON object to register/, list/,
 * read/, write/ or unregister/ below the address the edge hands out as multiScreenAddress (any
 * path prefix). Devices see the other devices of their customer; a message waits in the
 * addressee's box until it reads. A read waits up to {@link #READ_WAIT_MS} for a message, below
 * the client's 90 s timeout, then answers with what it has (maybe nothing). Answers:
 * <ul>
 * <li>register {token, deviceID, customerID, deviceName, deviceType}: 200; the other devices of the
 * customer get code 350</li>
 * <li>list {deviceID, ...}: 200 {"deviceIDList":[{deviceID, deviceType, deviceName}]} of the others</li>
 * <li>read {token, deviceID}: 200 {"payloadList":[{"code":200,"payload":...} | {"code":350}]}</li>
 * <li>write {token, payload, deviceID, receiverDeviceID}: 200; the payload goes to the receiver's box</li>
 * <li>unregister {token, deviceID}: 200; the other devices of the customer get code 350</li>
 * </ul>
 * An unknown deviceID or receiverDeviceID is answered 404, a body that is no JSON object 400.
 */
public class MscsServer {

	public static final long READ_WAIT_MS = 30000;

	private static class Device {
		final String id, customerId, name, type;
		final List<JSONObject> box = new ArrayList<JSONObject>();

		Device(JSONObject register) throws JSONException {
			id = register.getString("deviceID");
			customerId = register.optString("customerID");
			name = register.optString("deviceName");
			type = register.optString("deviceType");
		}
	}

	/** Guarded by this server's monitor, which reads wait on. */
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public MscsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			try {
				String[] path = exchange.getRequestURI().getPath().split("/");
				respond(exchange, 200, handle(path[path.length - 1], new JSONObject(read(exchange.getRequestBody()))));
			} catch (JSONException e) {
				respond(exchange, 400, new JSONObject());
			} catch (NotFound e) {
				respond(exchange, 404, new JSONObject());
			} catch (InterruptedException e) {
				exchange.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	/** Stops answering and ends the reads still waiting. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized boolean isRegistered(String deviceId) {
		return devices.containsKey(deviceId);
	}

	private static class NotFound extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private synchronized JSONObject handle(String operation, JSONObject body) throws JSONException, NotFound, InterruptedException {
		JSONObject answer = new JSONObject();
		switch (operation) {
		case "register":
			Device registered = new Device(body);
			devices.put(registered.id, registered);
			tellOthers(registered);
			break;
		case "list":
			Device caller = device(body.optString("deviceID"));
			JSONArray list = new JSONArray();
			for (Device other : devices.values()) {
				if (other != caller && other.customerId.equals(caller.customerId)) {
					list.put(new JSONObject().put("deviceID", other.id).put("deviceType", other.type).put("deviceName", other.name));
				}
			}
			answer.put("deviceIDList", list);
			break;
		case "read":
			Device reader = device(body.optString("deviceID"));
			long until = System.currentTimeMillis() + READ_WAIT_MS;
			while (reader.box.isEmpty() && devices.get(reader.id) == reader && System.currentTimeMillis() < until) {
				wait(until - System.currentTimeMillis());
			}
			if (devices.get(reader.id) != reader) {
				throw new NotFound();
			}
			answer.put("payloadList", new JSONArray(reader.box));
			reader.box.clear();
			break;
		case "write":
			device(body.optString("deviceID"));
			device(body.optString("receiverDeviceID")).box.add(new JSONObject().put("code", 200).put("payload", body.getString("payload")));
			notifyAll();
			break;
		case "unregister":
			tellOthers(devices.remove(device(body.optString("deviceID")).id));
			break;
		default:
			throw new NotFound();
		}
		return answer;
	}

	/** Puts a device-list change (code 350) in the boxes of the customer's other devices. */
	private void tellOthers(Device changed) throws JSONException {
		for (Device other : devices.values()) {
			if (other != changed && other.customerId.equals(changed.customerId)) {
				other.box.add(new JSONObject().put("code", 350));
			}
		}
		notifyAll();
	}

	private Device device(String id) throws NotFound {
		Device device = devices.get(id);
		if (device == null) {
			throw new NotFound();
		}
		return device;
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void respond(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
