/*
 * Robolectric tests of EraserActivity on a 100 by 100 gradient, driven through the Editor helpers.
 * Results are read from the activity's static fields: editBitmap, eraserImageView and the seek
 * bars. An alpha of 0 means a pixel was erased; an unchanged colour means it was kept or brought
 * back. Undo and redo depths are checked through the buttons' text. Other tests cover dialogs and
 * recreation, including a saved-state file that has gone missing.
 */
package banana.apps.dev.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {
    /**
     * Each test method runs on a fresh instance, so each test gets its own picture.
     */
    final Bitmap picture = Editor.gradient(100, 100);

    static int alphaAt(int x, int y) {
        return Color.alpha(EraserActivity.editBitmap.getPixel(x, y));
    }

    /** View pixels per image pixel, unzoomed. */
    static float fit(View view) {
        // The same fit as Editor.onView uses for a 100 px square picture, used to turn view
        // distances into image pixels.
        return Math.min(view.getWidth() / 100f, view.getHeight() / 100f);
    }

    @Test
    public void opensOnTheCroppedPictureInManualAndEnablesBackAndDoneAfterTheFadeIn() throws Exception {
        // InitEraserTask on its own thread, as in the app: it takes 500 ms at least
        CropImage.croppedBitmap = picture;
        // There is no executor override here, so the task really runs in the background.
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class).setup().get();
        // Before the init task has delivered its result, the title back button stays disabled.
        assertFalse(activity.titleBackButton.isClickable());
        // The loop polls for up to 250 × 20 ms = 5 s. Idling on each pass lets the task's result,
        // which is posted to the main looper, be applied.
        for (int i = 0; i < 250 && EraserActivity.eraserImageView.bitmap == null; i++) {
            Thread.sleep(20);
            Editor.idle();
        }

        // The view shows the same Bitmap object as editBitmap, not a copy.
        assertSame(EraserActivity.editBitmap, EraserActivity.eraserImageView.bitmap);
        assertEquals(picture.getPixel(10, 20), EraserActivity.editBitmap.getPixel(10, 20));
        assertTrue(activity.manualButton.isSelected());
        // The fade-in has ended at full opacity.
        assertEquals(1, EraserActivity.eraserImageView.getAlpha(), 0);
        assertTrue(activity.titleBackButton.isClickable());
        assertTrue(activity.doneButton.isClickable());
    }

    @Test
    public void manualStrokeErasesUnderTheCursorInTheSliderWidthAboveTheFinger() {
        Editor.start(picture);
        // The assertions below treat progress 20 as a 10 view px radius and progress 40 as a 40
        // view px cursor offset above the finger.
        EraserActivity.sizeSeekBar.setProgress(20);
        EraserActivity.offsetSeekBar.setProgress(40);
        View view = EraserActivity.eraserImageView;
        // The finger runs 40 px below row 50, matching the offset, so the cursor sweeps image row
        // 50 from x 30 to x 70.
        Editor.stroke(view, picture, 40, 30, 50, 70, 50);

        // The radius in image pixels: for example, with a fit of 10.8 it is about 0.93.
        float radius = 10 / fit(view);
        assertEquals(0, alphaAt(30, 50));
        assertEquals(0, alphaAt(50, 50));
        assertEquals(0, alphaAt(50, (int) (50 + radius / 2)));
        assertEquals(255, alphaAt(50, (int) (50 + radius + 2)));
        // The finger's own row stays opaque, which shows that erasing happens at the cursor, not
        // at the finger.
        assertEquals(255, alphaAt(50, (int) (50 + 40 / fit(view))));
        // A pixel far from the stroke keeps its exact colour.
        assertEquals(picture.getPixel(10, 10), EraserActivity.editBitmap.getPixel(10, 10));
    }

    @Test
    public void repairStrokeBringsBackTheOriginalOnlyUnderTheStroke() {
        EraserActivity activity = Editor.start(picture);
        View view = EraserActivity.eraserImageView;
        // This and the later strokes keep the sliders as the activity set them and stroke 90 px
        // below the points.
        Editor.stroke(view, picture, 90, 20, 50, 80, 50);
        activity.repairButton.performClick();
        // Repair covers only x 40 to 60, so x 25 and x 75 from the wider first stroke stay erased.
        Editor.stroke(view, picture, 90, 40, 50, 60, 50);

        assertEquals(picture.getPixel(50, 50), EraserActivity.editBitmap.getPixel(50, 50));
        assertEquals(0, alphaAt(25, 50));
        assertEquals(0, alphaAt(75, 50));
        assertEquals(picture.getPixel(10, 10), EraserActivity.editBitmap.getPixel(10, 10));
    }

    @Test
    public void zoomSpreadEnlargesThePictureAndManualThenErasesAtTheCursorOnIt() {
        EraserActivity activity = Editor.start(picture);
        View view = EraserActivity.eraserImageView;
        // Because the picture is centred, the view centre shows image point (50, 50).
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        activity.zoomButton.performClick();
        Editor.spread(view, cx, cy);
        // The spread takes the finger span from 40 to 120, so the scale is expected to be 3.
        assertEquals(3, EraserActivity.eraserImageView.scale, 0.01);

        activity.manualButton.performClick();
        EraserActivity.sizeSeekBar.setProgress(50);
        // The cursor lands 30 view px right of the centre. At scale 3 that is 30 / (3 × fit) image
        // pixels from x 50. The unzoomed mapping, 30 / fit, points at a pixel that must stay
        // opaque.
        Editor.touch(view, MotionEvent.ACTION_DOWN, cx + 30, cy + 90);
        Editor.touch(view, MotionEvent.ACTION_UP, cx + 30, cy + 90);

        assertEquals(0, alphaAt((int) (50 + 30 / (3 * fit(view))), 50));
        assertEquals(255, alphaAt((int) (50 + 30 / fit(view)), 50));
    }

    @Test
    public void zoomOutBelowOneSpringsBackWhenTheFingersLift() {
        EraserActivity activity = Editor.start(picture);
        View view = EraserActivity.eraserImageView;
        activity.zoomButton.performClick();
        // The span shrinks from 120 to 40, which would give a scale of one third. After the lift,
        // the view is expected back at scale 1 with no offset.
        Editor.pinch(view, 100, 100, 60, 20);

        assertEquals(1, EraserActivity.eraserImageView.scale, 0);
        assertEquals(0, EraserActivity.eraserImageView.offsetX, 0);
        assertEquals(0, EraserActivity.eraserImageView.offsetY, 0);
    }

    @Test
    public void undoAndRedoThroughTheCacheAndThroughTheFiles() {
        EraserActivity activity = Editor.start(picture);
        View view = EraserActivity.eraserImageView;
        Editor.stroke(view, picture, 90, 30, 50, 70, 50);
        // One stroke gives an undo depth of 1.
        assertEquals("1", activity.undoButton.getText().toString());

        // Undo restores the gradient at the stroke and moves that state to the redo side.
        activity.undoButton.performClick();
        assertEquals(picture.getPixel(50, 50), EraserActivity.editBitmap.getPixel(50, 50));
        assertEquals("1", activity.redoButton.getText().toString());
        activity.redoButton.performClick();
        assertEquals(0, alphaAt(50, 50));

        Editor.stroke(view, picture, 90, 30, 20, 70, 20);
        // Clearing the in-memory cache makes the next undo and redo read the saved files. The idle
        // calls then apply what those loads post to the main looper.
        activity.bitmapCache.evictAll();
        activity.undoButton.performClick();
        Editor.idle();
        // Only the second stroke (row 20) is undone; the first (row 50) stays erased.
        assertEquals(0, alphaAt(50, 50));
        assertEquals(picture.getPixel(50, 20), EraserActivity.editBitmap.getPixel(50, 20));
        activity.redoButton.performClick();
        Editor.idle();
        assertEquals(0, alphaAt(50, 20));
        // After the redo, both strokes are on the undo side again.
        assertEquals("2", activity.undoButton.getText().toString());
    }

    @Test
    public void backgroundButtonSwitchesBetweenBrightAndDarkCheckerboard() {
        EraserActivity activity = Editor.start(picture);
        activity.backgroundColorButton.performClick();
        // The checkerboard's corner pixel tells the two backgrounds apart: the first click gives
        // the dark one, the second the bright one.
        assertEquals(0xFF444444, ((BitmapDrawable) activity.canvasFrameLayout.getBackground()).getBitmap().getPixel(0, 0));
        activity.backgroundColorButton.performClick();
        assertEquals(0xFFEEEEEE, ((BitmapDrawable) activity.canvasFrameLayout.getBackground()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void extractPutsTheCroppedPictureBackAndReturnsToManual() {
        EraserActivity activity = Editor.start(picture);
        Editor.stroke(EraserActivity.eraserImageView, picture, 90, 30, 50, 70, 50);
        // The test expects extract to bring back the cropped picture where the stroke erased it
        // and to reselect manual mode.
        activity.extractorButton.performClick();
        Editor.idle();

        assertEquals(picture.getPixel(50, 50), EraserActivity.editBitmap.getPixel(50, 50));
        assertTrue(activity.manualButton.isSelected());
    }

    @Test
    public void backAsksStopEditingWhereCancelKeepsAndStopClosesTheEditor() {
        EraserActivity activity = Editor.start(picture);
        // The back key opens the confirmation dialog. Its positive button only dismisses it, while
        // the negative button, labelled "Stop Editing", finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop Editing ?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editor.idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The title bar's back button opens the same dialog as the back key.
        activity.titleBackButton.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop Editing", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Editor.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithNoAdOpensThirdActivity() {
        EraserActivity activity = Editor.start(picture);
        // With no ad shown in this environment, done goes straight to ThirdActivity.
        activity.doneButton.performClick();
        assertEquals(ThirdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedEditorKeepsTheStrokeTheUndoAndTheWidth() {
        // Uses open rather than start so the controller is kept for recreate, which is why the
        // looper is idled by hand.
        ActivityController<EraserActivity> controller = Editor.open(picture);
        Editor.idle();
        EraserActivity.sizeSeekBar.setProgress(30);
        Editor.stroke(EraserActivity.eraserImageView, picture, 90, 30, 50, 70, 50);

        // recreate destroys the activity and builds a new one with the saved instance state. The
        // stroke, the undo depth and the slider value must all survive, and the undo must still
        // restore the original.
        controller.recreate();
        Editor.idle();
        EraserActivity recreated = controller.get();
        assertEquals(0, alphaAt(50, 50));
        assertEquals("1", recreated.undoButton.getText().toString());
        assertEquals(30, EraserActivity.sizeSeekBar.getProgress());
        recreated.undoButton.performClick();
        assertEquals(picture.getPixel(50, 50), EraserActivity.editBitmap.getPixel(50, 50));
    }

    /** The editor recreated after a stroke, with one of its saved states unreadable: it closes. */
    @Test
    public void recreatedEditorWithAnUnreadableSavedStateCloses() {
        // Each round opens a fresh editor, deletes one of the three state files, then recreates.
        // The assertion message is the deleted name, so a failure shows which file the editor did
        // not detect.
        for (int file = 0; file < 3; file++) {
            ActivityController<EraserActivity> controller = Editor.open(picture);
            Editor.idle();
            Editor.stroke(EraserActivity.eraserImageView, picture, 90, 30, 50, 70, 50);
            EraserActivity activity = controller.get();
            // the newest state, the oldest, the extractor's
            String[] names = {activity.undoList.get(0), activity.undoList.get(1), activity.extractorUndoList.get(0)};
            // deleteFile removes the named file from the app's private files directory.
            activity.deleteFile(names[file]);

            controller.recreate();
            Editor.idle();
            assertTrue(names[file], controller.get().isFinishing());
        }
    }
}
