package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import banana.apps.dev.changephotobackground.EraserActivity;

/** 清除 extractor 之 Undo Redo 快取檔案，並清空 extractor 畫布。 */

@SuppressLint("NewApi")
public final class ClearRedoTask extends AsyncTask {
	/**宣告 activity。*/
	final EraserActivity activity;
	
	
	/** ClearRedoTask 建構子，主要為設定主程式 activity。 */
	public ClearRedoTask(final EraserActivity activity) {
		this.activity = activity;
	}
	
	
	/**
	 * Runs off the main thread. It deletes history files, recycles sourceImage and clears the
	 * extractor canvas.
	 */
	@Override
	protected final Object doInBackground(Object[] arg0) {	
		/** 將 extractor 上之 Undo list 內容只留下最後一個資料，其他一律
		 *  刪除不保留。 */
		while (activity.extractorUndoList.size() > 1) {
			// Removes from the front until one entry remains, so only the last entry of the list
			// survives. Each file is deleted before its name is removed.
			BitmapFileStore.deleteFile(activity, activity.extractorUndoList.get(0));
			activity.extractorUndoList.remove(0);
		}
		/** 將 extractor 上之 Redo list 內容全部刪除不保留。 */
		while (activity.extractorRedoList.size() > 0) {
			BitmapFileStore.deleteFile(activity, activity.extractorRedoList.get(0));
			activity.extractorRedoList.remove(0);
		}
		
		/** 若 sourceImage 存在，將其回收。 */
		if (EraserActivity.sourceImage != null) {
			// Set to null after recycle so nothing draws from a recycled bitmap.
			EraserActivity.sourceImage.recycle();
			EraserActivity.sourceImage = null;
		}
		/** 將 canvas 之內容清除為透明。 */
		activity.extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object param) {
		EraserActivity.enableControls(activity);
		super.onPostExecute(null);
	}
	
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
