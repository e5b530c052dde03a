/*
 * Source kinds for handed-over content, with a lenient lookup by name.
 */
package com.vallenex.android.constants;

/**
 * Where content handed over by another screen comes from.
 */
public enum ExternalSourceType {
	LOCAL_RECORDING, NETWORK_RECORDING, TRANSCODED_CONTENT;

	/**
	 * The constant with this name, case ignored; null for null or unknown names.
	 */
	public static ExternalSourceType parse(String name) {
		// equalsIgnoreCase returns false for null, so a null name falls through to null and does
		// not throw.
		for (ExternalSourceType type : values())
			if (type.name().equalsIgnoreCase(name))
				return type;
		return null;
	}
}
