/*
 * Parses one account entry into four read-only strings. Any key missing from the JSON leaves its
 * field null, so each getter can return null.
 */
package com.vallenex.android.backoffice;

import org.json.JSONObject;

/**
 * One sub-account of the customer, as the edge lists it under customerInfo.accountList.account:
 * {"accountId", "name", "password", "pin"}.
 */
public class UserAccountObject {
	private final String accountId;
	private final String name;
	private final String password;
	private final String pin;

	/**
	 * Everything is read once here, and the object keeps no reference to the JSON.
	 */
	public UserAccountObject(JSONObject json) {
		accountId = json.optString("accountId", null);
		name = json.optString("name", null);
		password = json.optString("password", null);
		pin = json.optString("pin", null);
	}

	public String getAccountId() {
		return accountId;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getPIN() {
		return pin;
	}
}
