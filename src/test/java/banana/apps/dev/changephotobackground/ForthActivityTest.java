/*
 * Robolectric tests of ForthActivity. Before each test, the shared picture is a 120 by 80 solid
 * blue bitmap and "Hello" is typed into the text field. The tests check that the font list shows
 * the typed text in each font, that tapping a font draws the text onto shownBitmap and leaves the
 * shared bitmap blue, and that save writes shownBitmap as a PNG whose name appears in a toast.
 */
package banana.apps.dev.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import unnamed.SharedBitmapStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForthActivityTest {
    ForthActivity activity;
    ListView fonts;

    @Before
    public void openAndType() {
        // Set before the activity is built, so it is there when the activity reads it during
        // setup.
        SharedBitmapStore.sharedBitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        SharedBitmapStore.sharedBitmap.eraseColor(Color.BLUE);
        activity = Robolectric.buildActivity(ForthActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.forthText)).setText("Hello");
        // Idling lets the list's rows reflect the typed text before the tests read them.
        Editor.idle();
        fonts = activity.findViewById(R.id.forthFontList);
    }

    @Test
    public void listHasARowPerFontShowingTheTypedText() {
        assertEquals(3, fonts.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Hello", ((TextView) fonts.getChildAt(i)).getText().toString());
        }
        // Rows 0 and 2 use different typefaces.
        assertNotEquals(((TextView) fonts.getChildAt(0)).getTypeface(), ((TextView) fonts.getChildAt(2)).getTypeface());
    }

    @Test
    public void tapOnAFontDrawsTheTextWhereItGoes() {
        // The arguments are the row's view, its position 1 and its id 1.
        fonts.performItemClick(fonts.getChildAt(1), 1, 1);

        int changed = 0;
        // Row 40 is the middle of the 80 px tall picture. More than 10 changed pixels there show
        // that text was drawn across it.
        for (int x = 0; x < 120; x++) {
            if (activity.shownBitmap.getPixel(x, 40) != Color.BLUE) changed++;
        }
        assertTrue(changed > 10);
        assertEquals(Color.BLUE, activity.shownBitmap.getPixel(1, 1));
        // The shared bitmap is still blue at the centre, so the text went onto a separate bitmap.
        assertEquals(Color.BLUE, SharedBitmapStore.sharedBitmap.getPixel(60, 40));
    }

    @Test
    public void saveWritesThePngOfTheShownPicture() {
        fonts.performItemClick(fonts.getChildAt(0), 0, 0);
        activity.findViewById(R.id.forthSaveButton).performClick();

        // Exactly one file is expected in the external Pictures directory.
        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // sameAs compares size, config and every pixel, so the PNG must hold shownBitmap exactly.
        assertTrue(png.sameAs(activity.shownBitmap));
    }
}
