/*
 * Checks that BitmapFileStore's raw byte form of a bitmap gives back the exact pixels, including a
 * fully transparent one. It also checks that a byte array of any other length gives null instead
 * of a bitmap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFileStoreTest {
    @Test
    public void bytesGiveBackTheSamePixelsAndTheWrongLengthGivesNull() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        int[] pixels = {Color.RED, Color.TRANSPARENT, 0xFF123456, Color.WHITE, Color.BLACK, 0xFF00FF80};
        bitmap.setPixels(pixels, 0, 3, 0, 0, 3, 2);

        byte[] bytes = BitmapFileStore.bitmapToBytes(bitmap);
        // The length is four bytes per pixel plus two more 4-byte values: (6 + 2) × 4 = 32.
        assertEquals((6 + 2) * 4, bytes.length);
        Bitmap back = BitmapFileStore.bytesToBitmap(bytes);
        int[] backPixels = new int[6];
        back.getPixels(backPixels, 0, 3, 0, 0, 3, 2);
        // Comparing the strings gives a readable difference if any pixel changes.
        assertEquals(Arrays.toString(pixels), Arrays.toString(backPixels));

        // One byte short and one extra int both give null, so the length must match exactly.
        assertNull(BitmapFileStore.bytesToBitmap(Arrays.copyOf(bytes, bytes.length - 1)));
        assertNull(BitmapFileStore.bytesToBitmap(Arrays.copyOf(bytes, bytes.length + 4)));
    }
}
