/*
 * Two purposes an image can serve: lists or the details page.
 */
package com.vallenex.android.constants;

/**
 * What an image of an object is meant for; the "usage" key of each image.
 */
public enum ImageUsage {
	BROWSE, DETAILS
}
