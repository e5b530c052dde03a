package com.vallenex.android.interfaces;

/**
 * Items with an order number, e.g. seasons of a show or episodes of a season.
 */
public interface NumberedItem {
	/**
	 * The number, or -1 when unknown.
	 */
	int getNumber();

	/**
	 * The prefix followed by the number padded with zeros to at least the given digits, e.g. "S" and
	 * 2 give "S03".
	 */
	String getNumberAsString(String prefix, int digits);
}
