/*
 * Declares an empty interface that adds no methods to implementing types.
 */
package com.vallenex.android.interfaces;

public interface VodAsset {
}
