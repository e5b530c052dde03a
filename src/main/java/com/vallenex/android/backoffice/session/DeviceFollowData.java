/*
 * Collects the device details for the follow request and turns them into a JSON body. A MAC comes
 * from one of three setters (Wi-Fi, a named network interface or the Android id), and each returns
 * false when it found nothing. The first MAC stored goes into the preferences, which the
 * constructor reads back on later runs. Name, type and IP are set before toJSON, which works the
 * UUID out from the MAC on every call.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * What the device tells the edge in the follow request: name, type, MAC and IP address and a
 * UUID derived from the MAC. The MAC, once found, is kept in the preferences, so the device keeps
 * its identity across logins.
 */
public class DeviceFollowData {

	public enum DeviceType {
		PHONE, TABLET, ANDROID_STB, FIRE_TV
	}

	private static final String MAC_ADDRESS = "MAC_ADDRESS";
	/** What Android reports for the Wi-Fi MAC when it hides the real one. */
	private static final String HIDDEN_MAC = "02:00:00:00:00:00";

	private final SharedPreferences prefs;
	private String deviceName;
	private DeviceType deviceType;
	private String macAddress;
	private String ipAddress;

	public DeviceFollowData(Context context) {
		// A MAC saved on an earlier run is loaded here, so hasMacAddress can be true before any
		// setter is called.
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		macAddress = prefs.getString(MAC_ADDRESS, null);
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return the device type's name, e.g. "PHONE"
	 */
	public String getDeviceType() {
		return deviceType == null ? null : deviceType.name();
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean hasMacAddress() {
		return macAddress != null;
	}

	/**
	 * Takes the Wi-Fi MAC address.
	 */
	public boolean setMacFromContext(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		// This short-circuits, so the hidden address is never stored. A null from a missing Wi-Fi
		// service or connection info makes setMac return false.
		return !HIDDEN_MAC.equals(mac) && setMac(mac);
	}

	/**
	 * Takes the hardware address of the named network interface.
	 */
	public boolean setMacFromInterface(Context context, String interfaceName) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(interfaceName);
			byte[] hw = ni == null ? null : ni.getHardwareAddress();
			// A missing interface, or one with no hardware address or an empty one, counts as not
			// found.
			if (hw == null || hw.length == 0) {
				return false;
			}
			StringBuilder mac = new StringBuilder();
			for (byte b : hw) {
				// Each byte becomes two uppercase hex digits, and negative bytes print as their
				// unsigned value; for example {0x0A, (byte) 0xFF} gives "0A:FF".
				mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
			}
			return setMac(mac.toString());
		} catch (SocketException e) {
			return false;
		}
	}

	/**
	 * Builds a MAC-shaped address from the first twelve characters of the Android id.
	 */
	public boolean setMacFromAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.isEmpty()) {
			return false;
		}
		// The id is padded with zeros, cut to twelve characters and given a colon after every pair
		// but the last. For example, "abc" gives "ab:c0:00:00:00:00", which setMac then
		// uppercases.
		return setMac((id + "000000000000").substring(0, 12).replaceAll("(..)(?!$)", "$1:"));
	}

	private boolean setMac(String mac) {
		if (mac == null || mac.isEmpty()) {
			return false;
		}
		macAddress = mac.toUpperCase(Locale.US);
		// commit() writes synchronously, so the MAC is saved by the time this returns true.
		prefs.edit().putString(MAC_ADDRESS, macAddress).commit();
		return true;
	}

	/**
	 * @return a UUID derived from the MAC address, or null while no MAC is known
	 */
	public String getUuid() {
		// This is a name-based UUID from the MAC bytes, so the same MAC always gives the same
		// UUID; the uppercasing in setMac keeps letter case out of it.
		return macAddress == null ? null : UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
	}

	/**
	 * @return the set-top box model to ask the boot parameters for; empty for other devices
	 */
	public String getMwArgType() {
		return deviceType == DeviceType.ANDROID_STB ? Build.MODEL : "";
	}

	/**
	 * The follow body: {"deviceName","deviceType","MACAddress","IPAddress","uuid"}.
	 */
	public JSONObject toJSON() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("deviceName", deviceName);
		body.put("deviceType", getDeviceType());
		body.put("MACAddress", macAddress);
		body.put("IPAddress", ipAddress);
		body.put("uuid", getUuid());
		return new JSONObject(body);
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
