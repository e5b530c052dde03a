// Stand-in: a customer's transcoding set-top box, a device on the multiscreen control server.
package stubs.mscs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for a transcoding set-top box of a customer. It speaks the multiscreen control
 * server's protocol as the app's MSCSHttpCommunicator does: it registers as a device of type STB
 * (the server tells the customer's other screens, whose communicators announce it to StbManager as
 * a Hello with that Type and DeviceName), reads its messages in a loop and writes its answers. The
 * commands are StbManager's JSON: a Transcode {CommandID, Uri, Source} is answered by an
 * AvailableContent {CommandID, Uri, PlaybackUrl} whose PlaybackUrl is this box's stream of that
 * Uri; a Status (an answer) is taken; any other command is answered by a Status REQUEST_REJECTED.
 */
public class TranscodingBox {

	/** The value of PlayStatus.REQUEST_REJECTED on the wire. */
	private static final int REQUEST_REJECTED = 7;

	private final String address, customerId, deviceId, token;

	/**
	 * Registers the box and starts reading.
	 *
	 * @param mscsAddress the server's address, as the edge hands it out (ending with '/')
	 */
	public TranscodingBox(String mscsAddress, String customerId, String deviceId, String deviceName) throws IOException, JSONException {
		address = mscsAddress;
		this.customerId = customerId;
		this.deviceId = deviceId;
		token = "stb-" + deviceId;
		if (post("register", new JSONObject().put("token", token).put("deviceID", deviceId).put("customerID", customerId)
				.put("deviceName", deviceName).put("deviceType", "STB")) == null) {
			throw new IOException("register refused");
		}
		new Thread(this::read, "set-top box " + deviceId).start();
	}

	/** Unregisters, which also ends the read loop. */
	public void leave() throws IOException, JSONException {
		post("unregister", new JSONObject().put("token", token).put("deviceID", deviceId));
	}

	private void read() {
		try {
			JSONObject read = new JSONObject().put("token", token).put("deviceID", deviceId);
			for (JSONObject messages; (messages = post("read", read)) != null;) {
				JSONArray list = messages.getJSONArray("payloadList");
				for (int i = 0; i < list.length(); i++) {
					if (list.getJSONObject(i).getInt("code") == 200) {
						answer(new JSONObject(list.getJSONObject(i).getString("payload")));
					}
				}
			}
		} catch (IOException | JSONException e) {
			// the server is gone
		}
	}

	private void answer(JSONObject command) throws IOException, JSONException {
		JSONObject answer = new JSONObject().put("DeviceID", deviceId).put("CustomerID", customerId).put("ProtocolVersion", "2.0")
				.put("CommandID", command.optInt("CommandID"));
		switch (command.getString("Command")) {
		case "Transcode":
			String uri = command.getString("Uri");
			answer.put("Command", "AvailableContent").put("Uri", uri).put("PlaybackUrl", "http://127.0.0.1/" + deviceId + "/transcoded" + uri + ".m3u8");
			break;
		case "Status":
			return;
		default:
			answer.put("Command", "Status").put("Status", REQUEST_REJECTED);
		}
		post("write", new JSONObject().put("token", token).put("payload", answer.toString()).put("deviceID", deviceId)
				.put("receiverDeviceID", command.getString("DeviceID")));
	}

	/**
	 * @return the answer's body, null when the status is not 200
	 */
	private JSONObject post(String operation, JSONObject body) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address + operation + "/").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
