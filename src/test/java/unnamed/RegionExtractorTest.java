/*
 * Tests of RegionExtractor.extract on small bitmaps. Grey pixels joined to (0, 0), and colours
 * within COLOR_TOLERANCE of that grey on every channel, become transparent in a new bitmap. A
 * colour one step outside the tolerance, a white wall and same-coloured pixels cut off by that
 * wall all keep their colours, and the source is left unchanged. A second test makes the fill
 * cover a million pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegionExtractorTest {
    static final int GREY = Color.rgb(100, 100, 100);

    @Test
    public void keepsAnUnconnectedSameColourAreaAndColoursOutsideTheTolerance() {
        // columns: 0-2 grey, 3 just inside the tolerance, 4 a white wall, 5 grey beyond the wall;
        // row 3 holds a colour just outside the tolerance
        Bitmap source = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(GREY);
        // Red is raised and blue lowered by exactly the tolerance, so each channel sits at the
        // edge of the accepted range.
        int inside = Color.rgb(100 + RegionExtractor.COLOR_TOLERANCE, 100, 100 - RegionExtractor.COLOR_TOLERANCE);
        // Green is one step beyond the tolerance.
        int outside = Color.rgb(100, 100 + RegionExtractor.COLOR_TOLERANCE + 1, 100);
        for (int y = 0; y < 4; y++) {
            source.setPixel(3, y, inside);
            source.setPixel(4, y, Color.WHITE);
        }
        // Set inside the grey area: it is surrounded by pixels that get erased, yet it must
        // survive.
        source.setPixel(1, 3, outside);

        Bitmap result = RegionExtractor.extract(source, 0, 0, 6, 4);

        assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, result.getPixel(2, 3));
        assertEquals(Color.TRANSPARENT, result.getPixel(3, 2));
        assertEquals(outside, result.getPixel(1, 3));
        assertEquals(Color.WHITE, result.getPixel(4, 0));
        // Column 5 has the same grey but is cut off by the white column, so being connected
        // matters, not only the colour.
        assertEquals(GREY, result.getPixel(5, 1));
        // The source is not modified; the result is a separate bitmap.
        assertEquals(GREY, source.getPixel(0, 0));
    }

    @Test
    public void fillsALargeAreaWithoutOverflowingTheStack() {
        // A fill recursing once per pixel could go a million calls deep here.
        Bitmap source = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        source.eraseColor(GREY);
        assertEquals(Color.TRANSPARENT, RegionExtractor.extract(source, 0, 0, 1000, 1000).getPixel(999, 999));
    }
}
