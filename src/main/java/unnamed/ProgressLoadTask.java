/*
 * Runs EraserActivity.cropAtCursor on a background thread behind a progress dialog the user cannot
 * cancel. Back on the main thread, a successful run replaces the main canvas with the static
 * extracted bitmap, redraws, saves the editor state and marks an auto refresh as pending. The
 * dialog is shown in onPreExecute and dismissed in onPostExecute whether or not the crop
 * succeeded.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Log;

import banana.apps.dev.changephotobackground.EraserActivity;

/** 顯示影像分析抽取的進度。 */

@SuppressLint("NewApi")
public final class ProgressLoadTask extends AsyncTask {
	Point point;
    Boolean succeeded;
    ProgressDialog progressDialog;
    /**宣告 activity。*/
	final EraserActivity activity;	
	
	
	/** ProgressLoadTask 建構子，主要為設定主程式 activity 與進度提示窗資訊。 */
	public ProgressLoadTask(final EraserActivity activity) {
		point = new Point();
		succeeded = false;
		this.activity = activity;
		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setMessage("Plase wait ...");
		// Because the dialog cannot be cancelled, it stays up until onPostExecute closes it.
		progressDialog.setCancelable(false);
	}
	
	
	@Override
	protected final Object doInBackground(Object[] arg0) {
		// succeeded is written here on the worker thread and read only in onPostExecute, which
		// AsyncTask runs afterwards on the main thread.
		this.succeeded = EraserActivity.cropAtCursor(activity);
		
		return null;
	}
	
	
	@Override
	protected final void onPostExecute(Object param) {
		if (this.succeeded) {
			final Bitmap extractedBitmap = EraserActivity.extractedBitmap;
					
			/** 若已取得抽取結果 bitmap，將 canvas 之內容清除為透明。 */
			if (extractedBitmap != null) {
				activity.mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
				/** 將抽取結果影像繪製至 canvas。 */
			    activity.mainCanvas.drawBitmap(extractedBitmap, 0, 0, null);
			    /** 重新將取出的影像繪製於介面上。 */
			    activity.eraserImageView.invalidate();
			    
			    activity.updateUndoRedoButtons(true);
			}
			
			if (activity.eraserImageView != null) {
				activity.eraserImageView.invalidate();
				Log.w("msg", "invalidate called");
			}
			
			EraserActivity.saveEditorState(activity);
			
			activity.autoRefreshPending = true;
		}
		if (progressDialog.isShowing()) {
	        progressDialog.dismiss();
	    }
		super.onPostExecute(null);
	}
	
	
	@Override
	protected final void onPreExecute() {
		progressDialog.show();
		super.onPreExecute();
	}
}
