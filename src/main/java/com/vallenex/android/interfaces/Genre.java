/*
 * Genre text of an item, as one string.
 */
package com.vallenex.android.interfaces;

public interface Genre {
	String getGenre();
}
