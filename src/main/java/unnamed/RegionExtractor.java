/*
 * Flood fill over a copied pixel array: the seed pixel's colour decides what counts as the region,
 * and the result is a new bitmap, so the source is left as it was.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Auto mode's region removal: clears the area that is connected to a point and close to its colour. */
public final class RegionExtractor {
	/** How far red, green and blue may each lie from the tapped pixel's and still count as its colour. */
	public static final int COLOR_TOLERANCE = 32;

	/**
	 * Returns a new ARGB_8888 bitmap of width x height holding the source, with the pixels that are
	 * connected to (x, y) through their four neighbours, and close in colour to it, made transparent.
	 * The fill keeps its own stack of pixels, not the call stack, so a large picture can't overflow it.
	 */
	public static Bitmap extract(Bitmap source, int x, int y, int width, int height) {
		final int[] pixels = new int[width * height];
		// width and height must not exceed the source's, or getPixels throws.
		source.getPixels(pixels, 0, width, 0, 0, width, height);

		// A seed outside the area leaves the pixels as read, and an unchanged copy is returned.
		if (x >= 0 && y >= 0 && x < width && y < height) {
			final int seed = pixels[y * width + x];
			// seen marks every index ever pushed, so each pixel enters the stack at most once and
			// pixels.length entries always suffice.
			final boolean[] seen = new boolean[pixels.length];
			final int[] stack = new int[pixels.length];
			int top = 0;
			stack[top++] = y * width + x;
			seen[y * width + x] = true;
			while (top > 0) {
				final int i = stack[--top];
				final int px = i % width;
				final int py = i / width;
				// A pixel unlike the seed ends the region there: it stays, and its neighbours
				// aren't pushed from it. For a blue seed (0, 0, 255), (20, 10, 240) counts as
				// close and red (255, 0, 0) does not.
				if (!isClose(pixels[i], seed)) {
					continue;
				}
				pixels[i] = Color.TRANSPARENT;
				// left, right, up, down
				final int[] neighbours = { px > 0 ? i - 1 : -1, px < width - 1 ? i + 1 : -1,
						py > 0 ? i - width : -1, py < height - 1 ? i + width : -1 };
				for (final int n : neighbours) {
					if (n >= 0 && !seen[n]) {
						seen[n] = true;
						stack[top++] = n;
					}
				}
			}
		}

		final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	static boolean isClose(int color, int seed) {
		return Math.abs(Color.red(color) - Color.red(seed)) <= COLOR_TOLERANCE
				&& Math.abs(Color.green(color) - Color.green(seed)) <= COLOR_TOLERANCE
				&& Math.abs(Color.blue(color) - Color.blue(seed)) <= COLOR_TOLERANCE;
	}
}
