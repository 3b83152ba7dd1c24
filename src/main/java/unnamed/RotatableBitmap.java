package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A {@link Bitmap} which is theoretically rotatable.
 */
public class RotatableBitmap {
	/** The bitmap in question. */
	private Bitmap bitmap;
	/** The rotation; one of 0, 90, 180, 270. */
	private int rotation;

	/** Create a RotatableBitmap initialised with the given bitmap and zero rotation. */
	public RotatableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotation = 0;
	}

	/**
	 * Set the bitmap's rotation in degrees. Must be one of 0, 90, 180, 270.
	 */
	public void setRotation(int rotation) {
		// Not validated. isQuarterTurn treats 450 like 90, and 45 like 0.
		this.rotation = rotation;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * @return a Matrix which can be used to rotate the bitmap around the origin.
	 * The rotated bitmap will be in the range x = [0, bitmap.getDisplayWidth()), 
	 * y = [0, bitmap.getDisplayHeight()).
	 */
	public Matrix getRotationMatrix() {
		Matrix m = new Matrix();
		// With rotation 0 the identity matrix is returned and the bitmap is not read. Any other
		// rotation needs a non-null bitmap.
		if (rotation != 0) {
			// translate such that the centre of the bitmap is the origin
			m.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
			// rotate
			m.postRotate(rotation);
			// translate such that the bitmap occupies x = [0, displayWidth), y = [0, displayHeight)
			m.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
		}
		return m;
	}

	/**
	 * @return true if rotation is one of 90, 270.
	 */
	public boolean isQuarterTurn() {
		// Examples: 90 gives 1, true; 180 gives 2, false; 270 gives 3, true; -90 gives -1, true.
		return (rotation/90)%2 != 0;
	}

	/**
	 * @return number of vertical pixels the bitmap will occupy after rotation
	 */
	public int getDisplayHeight() {
		// Needs a non-null bitmap; a quarter turn swaps width and height.
		return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
	}

	/**
	 * @return number of horizontal pixels the bitmap will occupy after rotation
	 */
	public int getDisplayWidth() {
		return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
	}
}
