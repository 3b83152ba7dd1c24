package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import banana.apps.dev.changephotobackground.EraserActivity;

/** Undo 影像復原處理。每一次的影像編輯內容儲存於快取檔案中，
 *  進行 Undo 時於背景由快取檔案將 bitmap 讀取進來，
 *  完成後再將 bitmap 重繪於畫面上。 */

@SuppressLint("NewApi")
public final class UndoLoadTask extends AsyncTask {
	/**宣告 activity。*/
	final EraserActivity activity;
	/**宣告儲存影像之檔名。*/
	final String path;
	
	
	/** UndoLoadTask 建構子，主要為設定主程式 activity 與儲存影像檔名。 */
	public UndoLoadTask(final EraserActivity activity, final String path) {
		this.activity = activity;
		this.path = path;
	}
	
	
	/**
	 * Reads the file off the main thread. The result is null when the file is missing or its
	 * length does not match the header.
	 */
	@Override
	protected final Object doInBackground(Object[] arg0) {				
		// 從快取檔案中還原至前一次編輯狀態。
		/** 將指定之快取檔案讀取至 bitmap 中。 */
		final Bitmap undoBitmap = BitmapFileStore.bytesToBitmap(BitmapFileStore.loadBytes(activity, path));
		
		return undoBitmap;
	}
	
	@Override
	protected final void onPostExecute(Object param) {
		final Bitmap undoBitmap = (Bitmap) param;
		
		/** 若從快取檔案資料中，已順利取出 bitmap。 */
		if (undoBitmap != null) {
			// The canvas is cleared first so transparent pixels of the loaded state do not keep
			// the previous content.
			activity.bitmapCache.put(path, undoBitmap);
			/** 將 canvas 之內容清除為透明。 */
			activity.mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			/** 將快取檔案內影像取出至 canvas，回復至前一次編輯狀態。 */
		    activity.mainCanvas.drawBitmap(undoBitmap, 0, 0, null);
		    /** 重新將取出的影像繪製於介面上。 */
		    activity.eraserImageView.invalidate();
			
			/** 取得 Undo list 內之第一個快取檔案名稱，並且新增到 Redo list 之第一個儲存位置。 */
		    final String undoItem = activity.undoList.get(0);
			// The current state moves from the front of the undo list to the front of the redo
			// list. On a failed load both lists stay unchanged, but the button state is still
			// refreshed.
			activity.redoList.add(0, undoItem);
			activity.undoList.remove(undoItem);
		}
		EraserActivity.refreshUndoRedo(activity);
		super.onPostExecute(undoBitmap);
	}
	
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
