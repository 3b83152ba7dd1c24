/*
 * Robolectric tests of ThirdActivity. The editor's result is a static 40 by 30 bitmap whose left
 * half is transparent. The setup waits until every grid cell has received its image. The tests
 * check the six titled cells and that a reused cell shows its new position. They also check that
 * tapping a background puts the cut-out over it in SharedBitmapStore and the preview, and that
 * next passes that same bitmap on to ForthActivity.
 */
package banana.apps.dev.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import unnamed.SharedBitmapStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThirdActivityTest {
    /**
     * An opaque colour that marks the kept half, so it can be told apart from any background.
     */
    static final int KEPT = 0xFF112233;
    ThirdActivity activity;
    GridView grid;

    /** The editor's result: its left half erased, its right half kept; then the grid's images, which
     *  Picasso decodes on its own threads and hands to the main thread. */
    @Before
    public void openWithACutOut() throws InterruptedException {
        EraserActivity.editBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        EraserActivity.editBitmap.eraseColor(KEPT);
        for (int y = 0; y < 30; y++) {
            // Columns 0 to 19 become transparent; columns 20 to 39 keep KEPT.
            for (int x = 0; x < 20; x++) {
                EraserActivity.editBitmap.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        activity = Robolectric.buildActivity(ThirdActivity.class).setup().get();
        grid = activity.findViewById(R.id.thirdGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.grid_image);
            // Each cell is polled up to 100 times. Sleeping gives Picasso's threads time to
            // decode, and advancing the main looper 50 ms applies results they have posted. That
            // adds up to about 2 s per cell at most.
            for (int tries = 0; image.getDrawable() == null && tries < 100; tries++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
    }

    static int colourOf(ImageView image) {
        // The top-left pixel serves as a fingerprint of which background a cell's image shows.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void gridHasSixTitledCellsWithTheirImagesAlsoWhenACellIsReused() {
        assertEquals(6, grid.getChildCount());
        HashSet<Integer> colours = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            assertEquals(ThirdActivity.BACKGROUNDS[i],
                    ((TextView) grid.getChildAt(i).findViewById(R.id.grid_text)).getText().toString());
            colours.add(colourOf(grid.getChildAt(i).findViewById(R.id.grid_image)));
        }
        // Six distinct fingerprints mean every cell shows a different image.
        assertEquals(6, colours.size());

        // a cell handed back for reuse shows the item of its new position
        int second = colourOf(grid.getChildAt(1).findViewById(R.id.grid_image));
        // Cell 0 is passed in as the recycled view for position 1, so its title and image must
        // both be replaced.
        View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals(ThirdActivity.BACKGROUNDS[1], ((TextView) cell.findViewById(R.id.grid_text)).getText().toString());
        assertEquals(second, colourOf(cell.findViewById(R.id.grid_image)));
    }

    @Test
    public void tapOnTheSecondBackgroundPutsTheCutOutOnIt() {
        // The second cell's fingerprint, which should show through the transparent half of the
        // result.
        int green = colourOf(grid.getChildAt(1).findViewById(R.id.grid_image));
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Bitmap result = SharedBitmapStore.sharedBitmap;
        // The result has the cut-out's width.
        assertEquals(40, result.getWidth());
        // (5, 5) lies in the transparent half, so the background shows through there; (30, 20)
        // lies in the kept half.
        assertEquals(green, result.getPixel(5, 5));
        assertEquals(KEPT, result.getPixel(30, 20));
        // The preview shows the very bitmap stored in SharedBitmapStore.
        assertSame(result, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thirdPreview)).getDrawable()).getBitmap());
    }

    @Test
    public void nextOpensForthActivityWithThePicture() {
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Bitmap result = SharedBitmapStore.sharedBitmap;
        activity.findViewById(R.id.thirdNextButton).performClick();

        assertEquals(ForthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Starting ForthActivity leaves the shared bitmap as the same object.
        assertSame(result, SharedBitmapStore.sharedBitmap);
    }
}
