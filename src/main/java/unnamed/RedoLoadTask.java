package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import banana.apps.dev.changephotobackground.EraserActivity;

/** Redo 影像重作處理。每一次的影像編輯內容儲存於快取檔案中，
 *  進行 Redo 時於背景由快取檔案將 bitmap 讀取進來，
 *  完成後再將 bitmap 重繪於畫面上。 */

@SuppressLint("NewApi")
public final class RedoLoadTask extends AsyncTask {
	/**宣告 activity。*/
	final EraserActivity activity;
	/**宣告儲存影像之檔名。*/
	final String path;
	
	
	/** RedoLoadTask 建構子，主要為設定主程式 activity 與儲存影像檔名。 */
	public RedoLoadTask(final EraserActivity activity, final String path) {
		this.activity = activity;
		this.path = path;
	}
	
	
	/**
	 * Reads the file off the main thread. The result is null when the file is missing or
	 * malformed.
	 */
	@Override
	protected final Object doInBackground( Object[] arg0 ) {
				
		// 從快取檔案中重做下一次編輯狀態。
		/** 將指定之快取檔案讀取至 bitmap 中。 */
		final Bitmap redoBitmap = BitmapFileStore.bytesToBitmap(BitmapFileStore.loadBytes(activity, path));

		return redoBitmap;
	}
	
	@Override
	protected final void onPostExecute(Object param) {
		final Bitmap redoBitmap = (Bitmap) param;
		
		/** 若從快取檔案資料中，已順利取出 bitmap。 */
		if (redoBitmap != null) {
			// The canvas is cleared before drawing so transparent pixels fully replace the
			// previous state.
			activity.bitmapCache.put(path, redoBitmap);
			/** 將 canvas 之內容清除為透明。 */
			activity.mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			/** 將快取檔案內影像取出至 canvas。 */
		    activity.mainCanvas.drawBitmap(redoBitmap, 0, 0, null);
		    /** 重新將取出的影像繪製於介面上。 */
		    activity.eraserImageView.invalidate();
			
			/** 將檔名加回 Undo list 之第一個位置，並從 Redo list 中移除。 */
			activity.undoList.add(0, path);
			// The name returns to the front of the undo list. remove drops the first matching
			// string from the redo list. A failed load leaves both lists unchanged.
			activity.redoList.remove(path);
		}
		EraserActivity.refreshUndoRedo(activity);
		super.onPostExecute(redoBitmap);
	}
	
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
