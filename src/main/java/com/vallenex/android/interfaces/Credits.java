/*
 * Cast and director text of an item, each as one string.
 */
package com.vallenex.android.interfaces;

public interface Credits {
	String getCast();

	String getDirector();
}
