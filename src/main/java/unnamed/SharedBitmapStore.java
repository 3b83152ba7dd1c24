package unnamed;

import android.graphics.Bitmap;

public class SharedBitmapStore {
	/**
	 * Process-wide mutable slot; the bitmap stays referenced until this is set to null.
	 */
	public static Bitmap sharedBitmap;
	/** The text that ForthActivity draws, shown in each font of its list. */
	public static String sampleText;
}
