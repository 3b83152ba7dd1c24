/*
 * Copies the animator's "scale", "offsetX" and "offsetY" values onto the EraserImageView on each
 * frame and asks it to redraw, so the view's zoom and pan follow the animation.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

import banana.apps.dev.changephotobackground.EraserImageView;

/** 當影像顯示位置與縮放比例動畫更新後，更新影像的縮放比例與位移並重繪。 */

@SuppressLint("NewApi")
public final class ImageMatrixUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	/** 宣告影像顯示介面 imageView。 */
	final EraserImageView imageView;
	
	
	/** ImageMatrixUpdateListener 建構子，主要為設定顯示介面 imageView。 */
	
	public ImageMatrixUpdateListener(final EraserImageView imageView) {
		this.imageView = imageView;
	}
	
	
	@Override
	public final void onAnimationUpdate(final ValueAnimator animation) {
		// Any failure, such as one of the three values missing from the animator, ends this frame
		// silently, leaving the later setters and the redraw unrun.
		try {
			final float scale = (float) animation.getAnimatedValue("scale");
			imageView.setScale(scale);
			
			final float offsetX = (float) animation.getAnimatedValue("offsetX");
			imageView.setOffsetX(offsetX);
			
			final float offsetY = (float) animation.getAnimatedValue("offsetY");
			imageView.setOffsetY(offsetY);
			
			imageView.invalidate();
		} catch (final Exception e) {
		}
	}
}
