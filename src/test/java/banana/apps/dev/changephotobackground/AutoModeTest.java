/*
 * Robolectric tests of the editor's Auto mode on a 100 x 100 picture with a red square on blue,
 * run with native graphics so bitmap pixels are real. A tap on blue must clear the whole connected
 * blue field under a progress dialog, keep the red square, and add one undo state that brings the
 * blue back. Taps past the edge, or on pixels already cleared, must change nothing and add no undo
 * state.
 */
package banana.apps.dev.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoModeTest {
    /** A red square (30..69) on a blue field. */
    static Bitmap redSquareOnBlue() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        c.drawRect(30, 30, 70, 70, red);
        return b;
    }

    /**
     * The same press and release as the first test, but without checking the dialog.
     */
    static void tap(Bitmap picture, float x, float y) {
        View view = EraserActivity.eraserImageView;
        float[] p = Editor.onView(view, picture, x, y);
        Editor.touch(view, MotionEvent.ACTION_DOWN, p[0], p[1] + 90);
        Editor.touch(view, MotionEvent.ACTION_UP, p[0], p[1] + 90);
    }

    @Test
    public void tapOnTheBlueRemovesItWithAProgressDialogAndUndoBringsItBack() {
        Bitmap picture = redSquareOnBlue();
        EraserActivity activity = Editor.start(picture);
        activity.autoButton.performClick();
        View view = EraserActivity.eraserImageView;
        float[] p = Editor.onView(view, picture, 10, 10);
        Editor.touch(view, MotionEvent.ACTION_DOWN, p[0], p[1] + 90);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1] + 90, 0);
        view.dispatchTouchEvent(up);

        // The dialog must be showing straight after the release and gone once Editor.idle() has
        // run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Plase wait ...", shadowOf((ProgressDialog) dialog).getMessage().toString());
        Editor.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Color.TRANSPARENT, EraserActivity.editBitmap.getPixel(10, 10));
        // (90, 50) lies right of the square and is still cleared, because the blue around the
        // square is one connected field.
        assertEquals(Color.TRANSPARENT, EraserActivity.editBitmap.getPixel(90, 50));
        assertEquals(Color.RED, EraserActivity.editBitmap.getPixel(50, 50));
        // The undo button's label must show one undo state.
        assertEquals("1", activity.undoButton.getText().toString());

        activity.undoButton.performClick();
        assertEquals(Color.BLUE, EraserActivity.editBitmap.getPixel(10, 10));
    }

    @Test
    public void tapOnATransparentPointOrPastTheEdgeChangesNothingAndAddsNoUndo() {
        Bitmap picture = redSquareOnBlue();
        EraserActivity activity = Editor.start(picture);
        activity.autoButton.performClick();
        Editor.idle(); // Auto's longer slider title lays the view out anew
        // the cursor just past the last row, then just past the last column: nothing to remove
        Bitmap before = EraserActivity.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
        int states = activity.undoList.size();
        tap(picture, 50, 100.5f);
        tap(picture, 100.5f, 50);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(before.sameAs(EraserActivity.editBitmap));
        assertEquals(states, activity.undoList.size());

        tap(picture, 10, 10);
        // Counted after the first real removal, so the next tap is measured against this count.
        states = activity.undoList.size();

        // (15, 15) was already cleared by the tap at (10, 10), so this tap lands on a transparent
        // pixel.
        tap(picture, 15, 15);
        assertEquals(states, activity.undoList.size());
        assertEquals(Color.RED, EraserActivity.editBitmap.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, EraserActivity.editBitmap.getPixel(15, 15));
    }
}
