/*
 * Airings that choose one source to play from, live or catch-up.
 */
package com.vallenex.android.interfaces;

/**
 * An airing that is played from one kind of source.
 */
public interface SourcedItem {
	MultipleAvailableSources.Source getSource();
}
