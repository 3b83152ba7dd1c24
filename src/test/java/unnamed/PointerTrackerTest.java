/*
 * Tests of PointerTracker fed with hand-built MotionEvents. They check that the delta covers only
 * the last move, that a second pointer is tracked between its down and up events, and that the
 * midpoint of two pointers is correct. They also check that a pointer left alone after the first
 * one lifts is still found by its ID rather than by its index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointerTrackerTest {
    static MotionEvent event(int action, float... xy) {
        return eventFrom(0, action, xy);
    }

    /** The pointers' IDs are firstId, firstId + 1, ... */
    static MotionEvent eventFrom(int firstId, int action, float... xy) {
        // Coordinates come as x, y pairs; a trailing odd value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The same trailing parameters as in Editor.touch: one pixel precision, everything else 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aMoveGivesItsDeltaAndASecondPointerIsTrackedWhileDown() {
        PointerTracker tracker = new PointerTracker(2);
        tracker.updatePointers(event(MotionEvent.ACTION_DOWN, 10, 10));
        tracker.updatePointers(event(MotionEvent.ACTION_MOVE, 12, 10));
        tracker.updatePointers(event(MotionEvent.ACTION_MOVE, 15, 14));
        // Only the last move counts: (15 − 12, 14 − 10) = (3, 4).
        Vec2 delta = tracker.getPointerDelta(0);
        assertEquals(3, delta.x, 0);
        assertEquals(4, delta.y, 0);
        // A pointer that is not down gives a zero-length delta.
        assertEquals(0, tracker.getPointerDelta(1).length(), 0);

        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        tracker.updatePointers(event(secondDown, 15, 14, 45, 34));
        assertTrue(tracker.isPointerDown(1));
        assertEquals(2, tracker.countPointers());
        Vec2 mid = tracker.getMidpoint(0, 1);
        // The midpoint of (15, 14) and (45, 34) is (30, 24).
        assertEquals(30, mid.x, 0);
        assertEquals(24, mid.y, 0);

        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        tracker.updatePointers(event(secondUp, 15, 14, 45, 34));
        assertFalse(tracker.isPointerDown(1));
        assertEquals(1, tracker.countPointers());
    }

    @Test
    public void theSecondPointerLeftAloneIsTrackedByItsIdUntilItGoesUp() {
        PointerTracker tracker = new PointerTracker(2);
        tracker.updatePointers(event(MotionEvent.ACTION_DOWN, 10, 10));
        tracker.updatePointers(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 40, 40));
        // With no index bits, the lift is of index 0, which is ID 0, so ID 1 stays down.
        tracker.updatePointers(event(MotionEvent.ACTION_POINTER_UP, 10, 10, 40, 40));
        // pointer 1 is now alone, at index 0
        tracker.updatePointers(eventFrom(1, MotionEvent.ACTION_MOVE, 43, 44));
        tracker.updatePointers(eventFrom(1, MotionEvent.ACTION_MOVE, 46, 48));
        assertFalse(tracker.isPointerDown(0));
        // (46 − 43, 48 − 44) = (3, 4), read under ID 1 even though its index changed.
        Vec2 delta = tracker.getPointerDelta(1);
        assertEquals(3, delta.x, 0);
        assertEquals(4, delta.y, 0);

        // When the last pointer lifts, nothing is tracked.
        tracker.updatePointers(eventFrom(1, MotionEvent.ACTION_UP, 46, 48));
        assertEquals(0, tracker.countPointers());
    }
}
