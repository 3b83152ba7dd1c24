package unnamed;

import android.view.MotionEvent;

/**
 * Keeps track of pointer locations.
 */
public class PointerTracker {
	/**
	 * Indexed by pointer ID, so every ID must be below n or the array index throws.
	 */
	private final Vec2[] startPoints;
	private final Vec2[] lastPoints;
	private final int pointerLimit;

	public PointerTracker(int n) {
		pointerLimit = n;
		startPoints = new Vec2[n];
		lastPoints = new Vec2[n];
	}

	public boolean isPointerDown(int i) {
		return startPoints[i] != null;
	}
	
	public int countPointers() {
		int count = 0;
		for(Vec2 v : startPoints) {
			if(v != null) count++;
		}
		return count;
	}

	/** Get the delta between the current position of the pointer and its position when down.
	 * If the pointer is not down, returns the zero delta. */
	public Vec2 getPointerDelta(int i) {
		Vec2 delta;

		if (isPointerDown(i)) {
			// A pointer seen in only one event has no last point yet, so its delta is zero.
			Vec2 latestPoint = lastPoints[i] != null ? lastPoints[i] : startPoints[i];
			delta = Vec2.difference(startPoints[i], latestPoint);
		} else {
			delta = new Vec2();
		}

		return delta;
	}

	/** This function assumes that the inputs are non-null! */
	private static Vec2 midpoint(Vec2 a, Vec2 b) {
		// Throws instead of returning when either point is missing, for example for a pointer that
		// is not down.
		if(a == null || b == null) throw new RuntimeException("can't do this on nulls");
		return new Vec2((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	public Vec2 getMidpoint(int i, int j) {
		// Uses the start points of both pointers.
		return midpoint(startPoints[i], startPoints[j]);
	}
	
	public Vec2 getCurrentMidpoint(int i, int j) {
		// Falls back to the start points until both pointers have a last point.
		if(lastPoints[i] == null || lastPoints[j] == null) return midpoint(startPoints[i], startPoints[j]);
		return midpoint(lastPoints[i], lastPoints[j]);
	}

	/**
	 * Update the pointer trackers with the given motion event.
	 * 
	 * If the motion event captures an UP or POINTER_UP event, the pointer that went up is reset.
	 */
	public void updatePointers(MotionEvent ev) {
		int pid; // pointer ID

		switch(ev.getAction() & MotionEvent.ACTION_MASK) {
		// For up events, we just reset the points of the pointer that went up.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// For POINTER_UP the upper action bits give the pointer's index; for a plain UP they are
			// 0. The slot cleared is that pointer's ID.
			pid = ev.getPointerId(ev.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			startPoints[pid] = lastPoints[pid] = null;
			break;
		// Else we update both the start points and the corresponding last points.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		default:
			for(int n = 0; n < pointerLimit; n++) {
				// Slots at or beyond the event's pointer count are cleared, unless their ID is still
				// down in the event.
				if(n >= ev.getPointerCount()) {
					if(ev.findPointerIndex(n) < 0) startPoints[n] = lastPoints[n] = null;
					continue;
				}

				pid = ev.getPointerId(n);

				Vec2 pos = new Vec2(ev.getX(n), ev.getY(n));
				
				if(startPoints[pid] == null) {
					startPoints[pid] = pos;
				} else {
					if(lastPoints[pid] != null) {
						// The last point takes the start point's value from before this event.
						lastPoints[pid].set(startPoints[pid]);
					} else {
						lastPoints[pid] = new Vec2(pos);
					}

					float shift = Vec2.difference(startPoints[pid], pos).length();
					// A shift below 64 moves the start point to the new position. A jump of 64 or
					// more leaves it in place. Example: from (0,0), a move to (30,40) advances the
					// start; a move to (0,100) does not.
					if(shift < 64) {
						startPoints[pid].set(pos);
					}					
				}
			}
			break;
		}
	}
}
