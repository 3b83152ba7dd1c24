package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import banana.apps.dev.changephotobackground.EraserActivity;

/** 將編輯的 source bitmap 儲存到快取檔案中，清除不再使用 Undo Redo list。 */

@SuppressLint("NewApi")
public final class SaveAndTrimTask extends AsyncTask {
	/**宣告 activity。*/
	final EraserActivity activity;
	/**宣告要儲存的 Bitmap。*/
	final Bitmap bitmap;
	/**宣告儲存影像之檔名。*/
	final String path;
	
	
	/** SaveAndTrimTask 建構子，主要為設定主程式 activity。 */
	public SaveAndTrimTask(final EraserActivity activity, final Bitmap bitmap, final String path) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.path = path;
	}
	
	
	@Override
	protected final Object doInBackground(Object[] arg0) {				
		
		/** 將已編輯之 source bitmap 儲存到快取檔案中。 */
		final byte[] checkpoint = BitmapFileStore.bitmapToBytes(bitmap);
		// The new state is written to its file before any history is trimmed.
		BitmapFileStore.saveBytes(activity, path, checkpoint);
		
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object param) {		
		// The lists are trimmed here, on the main thread, where undo and redo change them too.
		/** 清除 Redo list 中所有內容。 */
		while (activity.redoList.size() > 0) {
			// A new save invalidates every redo entry; each file is deleted before its name is
			// removed.
			BitmapFileStore.deleteFile(activity, activity.redoList.get(0));
			activity.redoList.remove(0);
		}
		
		/** 若 Undo list 中內容超過 Redo Undo 最大儲存數量，則刪除倒數第二筆快取檔案。 */
		while (activity.undoList.size() > activity.maxUndoRedoCount) {
			/** 若 Undo list 中快取檔案數量不超過 3 筆，停止刪除。 */
			if (activity.undoList.size() <= 3) {
				break;
			}
			// Trimming never goes below 3 entries. It removes the second-to-last entry, keeping
			// the oldest state at the end and the newest at the front. Example: limit 5, size 7
			// removes index 5 twice.
			final int deleteIndex = activity.undoList.size() - 2;
			String filename = activity.undoList.get(deleteIndex);
			BitmapFileStore.deleteFile(activity, filename);
			activity.undoList.remove(deleteIndex);
		}
		
		EraserActivity.refreshUndoRedo(activity);
		super.onPostExecute(null);
	}
}
