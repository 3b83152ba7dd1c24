/*
 * Turns touches into pans and pinch zooms on the ZoomableImageView it extends, and cuts out what
 * the view shows. Every event first goes to the shared PointerTracker. With two pointers, the
 * distance between them drives zoomTo; with fewer, the tracked pointer's delta drives translate
 * and then clampToBounds.
 */
package banana.apps.dev.changephotobackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.PointerTracker;
import unnamed.Vec2;
import unnamed.ZoomableImageView;

/** The crop screen's view: one finger pans the picture, two fingers pinch-zoom it, kept in bounds. */
public class CropImageView extends ZoomableImageView {
	final PointerTracker tracker = new PointerTracker(2);
	/**
	 * The previous two-finger distance; 0 means there is none yet, so the first event of a pinch
	 * only records it.
	 */
	float lastSpan;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		tracker.updatePointers(event);
		if (tracker.countPointers() == 2) {
			float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastSpan > 0) {
				Vec2 mid = tracker.getMidpoint(0, 1);
				// Fingers that move from 100 to 150 px apart multiply the scale by 1.5 about their
				// midpoint.
				zoomTo(getScale() * span / lastSpan, mid.x, mid.y);
			}
			lastSpan = span;
		} else {
			lastSpan = 0;
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				Vec2 delta = tracker.getPointerDelta(0);
				translate(delta.x, delta.y);
				clampToBounds(true, true);
			}
		}
		return true;
	}

	/** The part of the picture that the view shows, in the bitmap's pixels; null when none is shown. */
	public Bitmap cropVisible() {
		Bitmap bitmap = imageHolder.getBitmap();
		if (bitmap == null) return null;
		Matrix inverse = new Matrix();
		getImageViewMatrix().invert(inverse);
		RectF visible = new RectF(0, 0, getWidth(), getHeight());
		// Maps the view's rectangle into bitmap pixels; letterbox bars map past the bitmap's
		// edges, and the intersect below trims them off.
		inverse.mapRect(visible);
		Rect part = new Rect();
		visible.round(part);
		if (!part.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return null;
		return Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height());
	}
}
