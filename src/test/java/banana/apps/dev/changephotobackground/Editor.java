/*
 * Shared helpers for the EraserActivity tests, which drive the editor only through real touch
 * events. gradient builds a picture whose pixels encode their own coordinates, so a test can tell
 * which pixel ended up where. open and start hand that picture to the editor and start it with
 * AsyncTasks run synchronously. touch, pinch, spread and stroke build MotionEvents from view
 * coordinates, and each event is followed by idle, so the work it posts has run before the next
 * event. onView converts image pixels to view pixels for the unzoomed, fitted picture.
 */
package banana.apps.dev.changephotobackground;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helpers: open the editor as CropImage hands a picture to it, and touch its views. */
final class Editor {
    private Editor() {}

    static void idle() {
        // Runs every message now due on the main looper. In paused-looper mode, posted work
        // otherwise stays queued and later assertions would see stale state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture whose every pixel tells where it is: red = 2x, green = 2y. */
    static Bitmap gradient(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each channel stays within 0 to 255 only while x and y are at most 127, so
                // pictures larger than 128 px lose this coordinate coding.
                b.setPixel(x, y, Color.rgb(2 * x, 2 * y, 128));
            }
        }
        return b;
    }

    /** The picture in CropImage.croppedBitmap, then EraserActivity started; its AsyncTasks run in line. */
    static ActivityController<EraserActivity> open(Bitmap picture) {
        // AsyncTask work then runs on the calling thread inside execute, so each task's background
        // part is finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before the activity is built, so the picture is already in place when setup runs the
        // activity's creation.
        CropImage.croppedBitmap = picture;
        // setup takes the activity through create, start, post-create, resume and visible, so its
        // views are laid out and have a size.
        return Robolectric.buildActivity(EraserActivity.class).setup();
    }

    /** open, and InitEraserTask's result shown, faded in. */
    static EraserActivity start(Bitmap picture) {
        EraserActivity activity = open(picture).get();
        idle();
        return activity;
    }

    static void touch(View view, int action, float x, float y) {
        // A single-pointer event with down time and event time 0 and no meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool, so it must not be used after dispatch.
        event.recycle();
        idle();
    }

    static void touch(View view, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // After the pointer arrays come meta state 0, button state 0, x and y precision 1, then
        // device, edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Two fingers about (x, y), from 2 * from px apart to 2 * to px apart, in steps the trackers follow. */
    static void pinch(View view, float x, float y, int from, int to) {
        touch(view, MotionEvent.ACTION_DOWN, x - from, y);
        // The pointer index 1 in the index bits marks the second finger, which goes down at x +
        // from.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - from, y, x + from, y);
        // The spans must differ by a multiple of 10, or d never equals to + step and the loop does
        // not end. For example, from 20 to 60 moves through half-spans 30, 40, 50 and 60, and from
        // 60 to 20 through 50, 40, 30 and 20.
        int step = to > from ? 10 : -10;
        for (int d = from + step; d != to + step; d += step) {
            touch(view, MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
        }
        // The second finger lifts first, then the first finger, both at the final span.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - to, y, x + to, y);
        touch(view, MotionEvent.ACTION_UP, x - to, y);
    }

    /** A spread about (x, y) that makes the picture three times as large. */
    static void spread(View view, float x, float y) {
        // The span grows from 40 px to 120 px, a ratio of 3.
        pinch(view, x, y, 20, 60);
    }

    /** Where an image pixel of the unzoomed editor is on the view: the picture is fitted and centred. */
    static float[] onView(View view, Bitmap picture, float ix, float iy) {
        // For a 1080 by 1500 view and a 100 by 100 picture, fit is 10.8. The picture is then 1080
        // px tall with a top margin of (1500 - 1080) / 2 = 210, so image pixel (50, 50) lands at
        // (540 + 0, 210 + 540).
        float fit = Math.min((float) view.getWidth() / picture.getWidth(), (float) view.getHeight() / picture.getHeight());
        return new float[] {
            (view.getWidth() - picture.getWidth() * fit) / 2 + ix * fit,
            (view.getHeight() - picture.getHeight() * fit) / 2 + iy * fit
        };
    }

    /** A stroke with the finger `below` px under the image points (x0, y0) to (x1, y1). */
    static void stroke(View view, Bitmap picture, float below, float x0, float y0, float x1, float y1) {
        float[] a = onView(view, picture, x0, y0);
        float[] b = onView(view, picture, x1, y1);
        // The finger goes below so that a cursor drawn that far above the finger falls on the
        // image points.
        touch(view, MotionEvent.ACTION_DOWN, a[0], a[1] + below);
        // Four moves at quarter steps along the line, the last one reaching b.
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / 4, a[1] + below + (b[1] - a[1]) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, b[0], b[1] + below);
        // undo files are named by the millisecond
        try {
            // Two ms between strokes ensures that consecutive strokes never share a file name.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so the runner can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
