/*
 * Averages a bitmap's red, green and blue channels over a grid of sampled pixels, dropping alpha.
 */
package com.vallenex.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers.
 */
public final class BitmapUtil {
	private BitmapUtil() {}

	/**
	 * The average colour of the bitmap, taken from every step-th pixel in both directions.
	 *
	 * @return an opaque colour
	 */
	public static int getColor(Bitmap bitmap, int step) {
		long r = 0, g = 0, b = 0, count = 0;
		// E.g. a 5 x 5 bitmap with step 2 samples x and y at 0, 2 and 4, which is nine pixels.
		for (int y = 0; y < bitmap.getHeight(); y += step) {
			for (int x = 0; x < bitmap.getWidth(); x += step) {
				int pixel = bitmap.getPixel(x, y);
				r += Color.red(pixel);
				g += Color.green(pixel);
				b += Color.blue(pixel);
				count++;
			}
		}
		// A zero width or height samples nothing, and returning black here avoids dividing by
		// zero.
		if (count == 0) {
			return Color.BLACK;
		}
		return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
	}
}
