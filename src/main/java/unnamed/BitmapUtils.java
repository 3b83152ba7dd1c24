package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import banana.apps.dev.changephotobackground.MonitoredActivity;

import java.io.Closeable;

@TargetApi(8)
public class BitmapUtils {
	/** Crop bitmap so that it is centered. It will be scaled to fill the
	 * destination dimensions unless the scale factor lies within [0.9, 1.0].
	 * 
	 * @param matrix - transformation matrix in which to store the operation prior to applying.
	 * @param source - bitmap to crop
	 * @param destWidth - desired width
	 * @param destHeight - desired height
	 * @param crop - if true, the source will be cropped regardless of whether it is
	 *               smaller than the destination size
	 * @return destination bitmap
	 */
	public static Bitmap cropCenter(Matrix matrix, Bitmap source, int destWidth, int destHeight, boolean crop) {
		int deltaX = source.getWidth() - destWidth;
		int deltaY = source.getHeight() - destHeight;
		
		// Without crop, a source smaller than the target on either axis is centred on a
		// transparent canvas. Example: 200x100 into 300x300 draws into (50,100)-(250,200).
		if (!crop && (deltaX < 0 || deltaY < 0)) {
			Bitmap b2 = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b2);

			// On an axis where the source is larger, a centred window is taken. Example: width 400
			// into 300 starts at x = 50.
			int srcX = Math.max(0, deltaX / 2);
			int srcY = Math.max(0, deltaY / 2);
			Rect srcRect = new Rect(
					srcX,
					srcY,
					srcX + Math.min(destWidth, source.getWidth()),
					srcY + Math.min(destHeight, source.getHeight()));

			int dstX = (destWidth - srcRect.width()) / 2;
			int dstY = (destHeight - srcRect.height()) / 2;
			Rect dstRect = new Rect(
					dstX,
					dstY,
					destWidth - dstX,
					destHeight - dstY);

			c.drawBitmap(source, srcRect, dstRect, null);

			return b2;
		} else {
			// Scale
			float srcAspect = (float)source.getWidth() / (float)source.getHeight();
			float dstAspect = (float)destWidth/(float)destHeight;


			// The axis with the relatively smaller extent is scaled to fit and the other is
			// cropped. Example: 2000x1000 into 500x500 scales by 0.5 to 1000x500, then crops from
			// x = 250.
			if(srcAspect > dstAspect) {
				// wider image: scale to the destination height,
				// unless the factor lies within [0.9, 1.0]
				srcAspect = (float)destHeight / (float)source.getHeight();
				// Factors in [0.9, 1.0] skip resampling, and the crop is taken straight from the
				// source. Otherwise the caller's matrix is overwritten.
				if(srcAspect < 0.9f || srcAspect > 1.0f) matrix.setScale(srcAspect, srcAspect);
				else matrix = null;
			} else {
				// taller image: scale to the destination width,
				// unless the factor lies within [0.9, 1.0]
				srcAspect = (float)destWidth / (float)source.getWidth();
				if(srcAspect < 0.9f || srcAspect > 1.0f) matrix.setScale(srcAspect, srcAspect);
				else matrix = null;
			}


			Bitmap scaled = source;
			if(matrix != null){
				// Create a scaled bitmap.
				scaled = Bitmap.createBitmap(
						source, 0, 0,
						source.getWidth(),
						source.getHeight(),
						matrix, true);
			}

			// Crop

			int maxWidth = Math.max(0, scaled.getWidth() - destWidth);
			int maxHeight = Math.max(0, scaled.getHeight() - destHeight);

			Bitmap b2 = Bitmap.createBitmap(scaled,
					maxWidth/2,
					maxHeight/2,
					destWidth,
					destHeight);

			// Only the scaled intermediate is recycled here; source is left to the caller.
			if (scaled != source) scaled.recycle();
			return b2;
		}
	}


	/**
	 * Accepts null and swallows every Throwable, Errors included.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch(Throwable t) {} // NOSONAR
	}

	/**
	 * The dialog is indeterminate and not cancelable. The task runs on a new thread, and dismissal
	 * is posted to the given handler.
	 */
	public static void runWithProgressDialog(MonitoredActivity activity, String title, String message, Runnable task, Handler handler) {
		final ProgressDialog pd = ProgressDialog.show(activity, title, message, true, false);
		ProgressTask pt = new ProgressTask(activity, task, pd, handler);
		new Thread(pt).start();
	}
	
	/**
	 * Maps Surface rotation constants to degrees; any other value gives 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotationDegrees = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90: rotationDegrees = 90; break;
			case Surface.ROTATION_180: rotationDegrees = 180; break;
			case Surface.ROTATION_270: rotationDegrees = 270; break;
		}
		return rotationDegrees;
	}
	
	/**
	 * Registers with the activity in its constructor so the dialog follows the activity's
	 * lifecycle.
	 */
	static class ProgressTask extends MonitoredActivity.LifeCycleAdapter implements Runnable {
		private final MonitoredActivity activity;
		private final ProgressDialog dialog;
		private final Runnable task;
		private final Handler handler;

		public ProgressTask(MonitoredActivity activity, Runnable task, ProgressDialog dialog, Handler handler) {
			this.activity = activity;
			this.dialog = dialog;
			this.task = task;
			this.activity.addLifeCycleListener(this);
			this.handler = handler;
		}
		
		@Override public void run() {
			try {
				task.run();
			} finally {
				// finally posts the dismissal even if the task throws.
				handler.post(dismissRunnable);
			}
		}

		@Override public void onActivityDestroyed(MonitoredActivity app) {
			// Dismisses at once and drops any dismissal already posted to the handler.
			dismissRunnable.run();
			handler.removeCallbacks(dismissRunnable);
		}

		/**
		 * Hidden while the activity is stopped and shown again on start.
		 */
		@Override public void onActivityStopped(MonitoredActivity activity) {
			dialog.hide();
		}

		@Override public void onActivityStarted(MonitoredActivity activity) {
			dialog.show();
		}

		private final Runnable dismissRunnable = new Runnable() {
			public void run() {
				activity.removeLifeCycleListener(ProgressTask.this);
				// dismiss runs only while the dialog still has a window.
				if(dialog.getWindow() != null) dialog.dismiss();
			}
		};
	}
}
