package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * A view which displays an image inside it, and permits panning and
 * zooming.
 */
public abstract class ZoomableImageView extends ImageView {
	/** Set a {@link BitmapRecycler} which can recycle the {@link Bitmap}s that your subclass uses. */
	public void setRecycler(BitmapRecycler recycler) {
		this.recycler = recycler;
	}

	/** Callback for recycling bitmaps. */
	public interface  BitmapRecycler {
		/**
		 * Called when a bitmap is no longer needed by the view. Clients
		 * may now recycle the bitmap as they see fit.
		 */
		void recycle(Bitmap bitmap);
	}
	/**
	 * May stay null; replaced bitmaps are then dropped without being recycled.
	 */
	private BitmapRecycler recycler;

	/** The view matrix containing only the base transform. */
	protected Matrix baseMatrix = new Matrix();
	/**  The supplementary view matrix containing only the transform due to user actions. */
	protected Matrix suppMatrix = new Matrix();
	/** The overall view matrix permitting the input image to be displayed. */
	private final Matrix displayMatrix = new Matrix();

	/** Temporary allocation for matrix values. */
	private final float matrixValues[] = new float[9];
	/** The bitmap we are displaying. */
	protected final RotatableBitmap imageHolder = new RotatableBitmap(null);
	/** Cached view width and height. */
	int viewWidth = -1, viewHeight = -1;
	float maxScale;

	public ZoomableImageView(Context context) {
		super(context);
		init();
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/** Handler to perform actions in feedback animations. */
	protected Handler handler = new Handler();
	/** Optional action to perform next time a layout has been performed. */
	private Runnable pendingLayoutAction = null;
	protected int viewLeft;
	protected int viewRight;
	protected int viewTop;
	protected int viewBottom;

	/**
	 * Caches the bounds, runs any image setup deferred by setImageHolder, then rebuilds the base
	 * matrix for the new size while keeping the user's zoom and pan in suppMatrix.
	 */
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// cache the updated bounds
		viewLeft = left;
		viewRight = right;
		viewTop = top;
		viewBottom = bottom;

		viewWidth = right - left;
		viewHeight = bottom - top;

		// perform any pending action
		if (pendingLayoutAction != null) {
			// The field is cleared before the action runs. If the view still has no width, the
			// action can queue itself again without that being overwritten.
			Runnable action = pendingLayoutAction;
			pendingLayoutAction = null;
			action.run();
		}

		// recompute the base matrix
		if (imageHolder.getBitmap() != null) {
			// The base matrix depends on the view size, so it is recomputed on every layout.
			computeBaseMatrix(imageHolder, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// While zoomed in, Back first resets the zoom to 1 and consumes the key. Only a press at
		// scale 1 or below reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1.f) {
			// First contract any scaling.
			zoomToCenter(1.f);
			handled = true;
		} else {
			// Let the super class handle it.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override public void setImageBitmap(Bitmap bitmap) {
		setBitmapInternal(bitmap, 0);
	}

	private void setBitmapInternal(Bitmap bitmap, int rotation) {
		// This must come first so that getDrawable() returns the new bitmap's drawable.
		super.setImageBitmap(bitmap);
		
		// Enable dithering for the displayed drawable.
		final Drawable d = getDrawable();
		if (d != null) d.setDither(true);

		Bitmap oldBitmap = imageHolder.getBitmap();
		imageHolder.setBitmap(bitmap);
		imageHolder.setRotation(rotation);
		
		// Hand the replaced bitmap to the recycler.
		if (oldBitmap != null && oldBitmap != bitmap && recycler != null) {
			recycler.recycle(oldBitmap);
		}
	}
	
	/**
	 * Set the bitmap to show.
	 * 
	 * @param bitmap - bitmap to rotate.
	 * @param resetSupplementaryMatrix - true if the supplementary view matrix (i.e., that relating to user
	 *                                   actions) should be recalculated with respect to the new bitmap.
	 */
	public void setBitmap(Bitmap bitmap, boolean resetSupplementaryMatrix) {
		setImageHolder(new RotatableBitmap(bitmap), resetSupplementaryMatrix);
	}

	/**
	 * Set the image holder to show.
	 *
	 * @param holder the new image holder
	 * @param resetSupplementaryMatrix true if the view matrix should be recalculated
	 */
	public void setImageHolder(final RotatableBitmap holder, final boolean resetSupplementaryMatrix) {
		// Before the first layout the width is 0, so setup waits for onLayout. Only the latest
		// deferred call is kept.
		if (getWidth() <= 0) {
			// view is currently being initialised; delay image setup until after layout
			pendingLayoutAction = new Runnable() {
				public void run() {
					setImageHolder(holder, resetSupplementaryMatrix);
				}
			};
		} else {
			// compute the base matrix, that relates the photo to the screen
			if (holder.getBitmap() != null) {
				// Computed from the incoming holder, because imageHolder still refers to the
				// previous bitmap at this point.
				computeBaseMatrix(holder, baseMatrix);
				setBitmapInternal(holder.getBitmap(), holder.getRotation());
			} else {
				baseMatrix.reset();
				setImageBitmap(null);
			}

			if (resetSupplementaryMatrix) {
				// reset the supplementary matrix, that relates the photo to user actions
				suppMatrix.reset();
			}

			// finish layout
			setImageMatrix(getImageViewMatrix());

			// update maximum zoom
			maxScale = getMaxScale();
		}
	}
	
	/**
	 * On each clamped axis, an image smaller than the view is centred; otherwise a gap at one edge
	 * is closed. Example: view height 1000, image height 600 with top at 100 gives dy =
	 * (1000-600)/2 - 100 = 100.
	 */
	public void clampToBounds(boolean clampX, boolean clampY) {
		if (imageHolder.getBitmap() != null) {
			float dx = 0;
			float dy = 0;
			Matrix m = getImageViewMatrix();
			RectF rect = new RectF(0, 0, imageHolder.getBitmap().getWidth(), imageHolder.getBitmap().getHeight());
			m.mapRect(rect);
			float height = rect.height();
			float width = rect.width();

			if (clampY) {
				int viewHeight = getHeight();
				if (height < viewHeight) {
					dy = (viewHeight - height) / 2 - rect.top;
				} else if (rect.top > 0) {
					dy = -rect.top;
				} else if (rect.bottom < viewHeight) {
					dy = getHeight() - rect.bottom;
				}
			}

			if (clampX) {
				int viewWidth = getWidth();
				if (width < viewWidth) {
					dx = (viewWidth - width) / 2 - rect.left;
				} else if (rect.left > 0) {
					dx = -rect.left;
				} else if (rect.right < viewWidth) {
					dx = viewWidth - rect.right;
				}
			}
			
			translate(dx, dy);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private void init() {
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Get the given element from {@link #matrixValues} matrix values array.
	 */
	protected float getMatrixValue(Matrix matrix, int valueIndex) {
		// Overwrites the shared matrixValues array on every call.
		matrix.getValues(matrixValues);
		return matrixValues[valueIndex];
	}


	/**
	 * Get the scale factor out of the matrix.
	 */
	protected float getMatrixScale(Matrix matrix) {
		// Only X scale is read. This is the zoom only while the matrix holds uniform scaling and
		// translation, as suppMatrix does.
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}


	/**
	 * Get current zoom.
	 */
	public float getScale() {
		return getMatrixScale(suppMatrix);
	}

	/**
	 * Compute the base matrix needed to display the given bitmap, and store it in {@code matrix}.
	 * <p>The base matrix shows the image at the largest scale at which it can be entirely displayed,
	 * and is centred inside the view area.</p>
	 */
	private void computeBaseMatrix(RotatableBitmap theBitmap, Matrix matrix) {
		// the base bitmap scale is what to multiply the bitmap by to fit the view's width,
		// the view's height, or 2.0, whichever is smaller
		float viewW = getWidth(),
				viewH = getHeight(),
				bitmapW = theBitmap.getDisplayWidth(),
				bitmapH = theBitmap.getDisplayHeight(),
				rotation = theBitmap.getRotation();

		matrix.reset();
		// Fit inside both axes, with the scale capped at 2. Example: view 1080x1920 and bitmap
		// 2160x1920 give min(0.5, 1) = 0.5, so the translation is (0, 480).
		float scale = Math.min(Math.min(viewW / bitmapW, 2.0f), Math.min(viewH / bitmapH, 2.0f));
		// Rotation goes first, so scaling and centring use the rotated display size.
		matrix.postConcat(theBitmap.getRotationMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewW - (bitmapW * scale)) / 2, (viewH - (bitmapH * scale)) / 2);
	}

	/** * Return a view matrix which composites the user zooms/pans with the base matrix. */
	protected Matrix getImageViewMatrix() {
		// Base is applied before supp, so user pans and zooms act in view coordinates.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * Calculate the maximum scaling permitted.
	 * <p>
	 * The maximum is calculated so that the image pixels are no more than 4x the size of the screen pixels.
	 *</p>
	 * @return Float the maximum scale factor
	 */
	protected float getMaxScale() {
		if (imageHolder.getBitmap() == null) return 1;

		// Example: display 4000x3000 in a 1000x1500 view gives max(4, 2) * 4 = 16. Uses the sizes
		// cached by onLayout, which are -1 before the first layout.
		return Math.max(
				(float) imageHolder.getDisplayWidth() / viewWidth,
				(float) imageHolder.getDisplayHeight() / viewHeight) * 4;
	}

	/** Zoom immediately to the given level and focus point (in view co-ordinates). */
	protected void zoomTo(float scale, float centreX, float centreY) {
		// Only an upper bound is applied; no minimum scale is enforced.
		scale = (scale > maxScale) ? maxScale : scale;

		// postScale multiplies the current scale, so the relative factor is needed. Example:
		// current 2, target 3 gives s = 1.5.
		float s = scale / getScale();
		suppMatrix.postScale(s, s, centreX, centreY);
		setImageMatrix(getImageViewMatrix());
		clampToBounds(true, true); // Clamp to bounds in case we've scaled the image to smaller than the view bounds.
	}

	/** Smoothly zoom to the given level and focus point (in view co-ordinates). */
	protected void zoomToAnimated(float scale, final float centreX, final float centreY, final float period) {
		// Linear step per millisecond, so period is in milliseconds. Example: 1 to 3 over 500
		// gives 0.004 per ms.
		final float delta = (scale - getScale()) / period;
		final float startScale = getScale();
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				// Elapsed time is capped at period, so the last frame lands exactly on the target
				// scale and the reposting stops.
				float elapsed = Math.min(period, now - startTime);
				float newScale = startScale + delta * elapsed;
				zoomTo(newScale, centreX, centreY);
				if (elapsed < period) handler.post(this);
			}
		});
	}

	/**
	 * Zoom to the given scale, centred on the view centre.
	 */
	protected void zoomToCenter(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Changes only suppMatrix; the caller must still call setImageMatrix, or use
	 * translateAndRefresh.
	 */
	protected void translate(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
	}

	protected void translateAndRefresh(float dx, float dy) {
		translate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

}
