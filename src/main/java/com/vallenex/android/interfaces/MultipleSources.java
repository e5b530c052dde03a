/*
 * Items that list each of their airings as a TvProgram.
 */
package com.vallenex.android.interfaces;

/**
 * Content that airs several times; every airing is a program.
 */
public interface MultipleSources {
	TvProgram[] getSources();
}
