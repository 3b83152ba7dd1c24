/*
 * Tests of SaveAndTrimTask. The task writes the new state's bytes under its name, empties the redo
 * list and deletes the redo files. It then trims the undo list down to the limit by removing the
 * second-to-last entry each time and deleting its file, so the newest and the oldest entries are
 * always kept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import banana.apps.dev.changephotobackground.EraserActivity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveAndTrimTaskTest {
    EraserActivity activity;

    void save(Bitmap bitmap, String name) {
        // The name goes on the front of the undo list before the task runs, as the trimming
        // expects the new state to be there.
        activity.undoList.add(0, name);
        new SaveAndTrimTask(activity, bitmap, name).execute();
        // Idling runs whatever the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writesTheStateEmptiesRedoAndTrimsTheSecondToLastNeverBelowThree() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only created: the file context and the undo and redo lists are all this test needs.
        activity = Robolectric.buildActivity(EraserActivity.class).create().get();
        byte[] old = {1, 2, 3};
        for (String name : Arrays.asList("r1", "r2", "u1", "u2", "u3", "u4", "oldest")) {
            // Placeholder files, so the test can see which ones get deleted.
            BitmapFileStore.saveBytes(activity, name, old);
        }
        activity.redoList.addAll(Arrays.asList("r1", "r2"));
        activity.undoList.addAll(Arrays.asList("u4", "u3", "u2", "u1", "oldest"));
        activity.maxUndoRedoCount = 4;
        Bitmap state = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

        // Before trimming, the list is new, u4, u3, u2, u1, oldest, which is six entries against a
        // limit of 4. Removing the second-to-last entry twice drops u1 and then u2, giving new,
        // u4, u3, oldest.
        save(state, "new");
        assertArrayEquals(BitmapFileStore.bitmapToBytes(state), BitmapFileStore.loadBytes(activity, "new"));
        assertTrue(activity.redoList.isEmpty());
        assertNull(BitmapFileStore.loadBytes(activity, "r1"));
        assertNull(BitmapFileStore.loadBytes(activity, "r2"));
        assertEquals(Arrays.asList("new", "u4", "u3", "oldest"), activity.undoList);
        assertNull(BitmapFileStore.loadBytes(activity, "u1"));
        assertNull(BitmapFileStore.loadBytes(activity, "u2"));
        assertNotNull(BitmapFileStore.loadBytes(activity, "oldest"));

        // With a limit of 1 the list still keeps three entries: the newest, the oldest and one
        // between them. Here that drops u4 and u3.
        activity.maxUndoRedoCount = 1;
        save(state, "newer");
        assertEquals(Arrays.asList("newer", "new", "oldest"), activity.undoList);
    }
}
