package unnamed;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import banana.apps.dev.changephotobackground.CropImage;
import banana.apps.dev.changephotobackground.EraserActivity;
import banana.apps.dev.changephotobackground.R;

/** 使用 Bitmap 準備 EraserActivity 各成員資料，並顯示使用者介面。
 *  包含設定 original bitmap, edit bitmap, background bitmap, extractor
 *  bitmap 等資料。 */

@SuppressLint("NewApi")
public final class InitEraserTask extends AsyncTask {
	
	/**宣告 activity。*/
	final EraserActivity activity;
	
	/** InitEraserTask 建構子，主要為設定主程式 activity。 */
	@SuppressLint("NewApi")
	public InitEraserTask(final EraserActivity activity) {
		this.activity = activity;
	}
	
	
	/** 設定主程式 EraserActivity 內所需之各種屬性。 */
	@SuppressLint("NewApi")
	private Boolean prepareBitmaps() {
		// Start time is kept so the whole preparation can be padded to at least 500 ms further
		// down.
		long funcTime = System.currentTimeMillis();
		
		// 設定第一筆 Undo Redo 之 original bitmap。
		/** 設定 original bitmap 為採用 bitmap，其中判別是從 Undo Redo 中
		 *  取得或是由 CropImage 類別中取得。 */
		if (activity.undoList.size() > 0) {
			// Entries are inserted at index 0, so the last entry is the oldest state and becomes
			// the original bitmap. Entry 0 is the newest edit.
			String undoRedoStr = activity.undoList.get(activity.undoList.size() - 1);
			Bitmap holderBitmap = BitmapFileStore.bytesToBitmap(BitmapFileStore.loadBytes(activity, undoRedoStr));
			
			// A missing or unreadable file returns false, and onPostExecute then finishes the
			// activity.
			if (holderBitmap == null) {
				return false;
			}
			activity.bitmapCache.put(undoRedoStr, holderBitmap);
			
			/** 儲存採用的 original bitmap。 */
			EraserActivity.originalBitmap = holderBitmap;
	
			/** 儲存 original bitmap 之寬度及高度。 */
			activity.imageWidth = EraserActivity.originalBitmap.getWidth();
			activity.imageHeight = EraserActivity.originalBitmap.getHeight();
			
			// 設定第一筆 Undo Redo 之 edit bitmap。
			/** 設定 edit bitmap 為採用 bitmap，其中判別是從 Undo Redo 中
			 *  取得或是由 CropImage 類別中取得。 */
			undoRedoStr = activity.undoList.get(0);
			// Entry 0 holds the latest edit; it is drawn at (0,0) onto a fresh transparent bitmap
			// sized like the original.
			holderBitmap = BitmapFileStore.bytesToBitmap(BitmapFileStore.loadBytes(activity, undoRedoStr));
			if (holderBitmap == null) {
				return false;
			}
			activity.bitmapCache.put(undoRedoStr, holderBitmap);
			
			/** 建立 edit bitmap，使用介面顯示 edit bitmap。
			 *  設定寬度為 original bitmap 之寬度，高度為原影像高度，顯示透明色。 */
			EraserActivity.editBitmap = Bitmap.createBitmap((int)activity.imageWidth, (int)activity.imageHeight, Bitmap.Config.ARGB_8888);
			/** 設定繪製介面為 edit bitmap。 */
			activity.mainCanvas = new Canvas(EraserActivity.editBitmap);
			/** 繪製 undo 之快取檔案到 edit bitmap 上。 */
			activity.mainCanvas.drawBitmap(holderBitmap, 0, 0, null);
		} else {				
			// 設定 cropped bitmap
			/** 設定 original bitmap 為由 CropImage 類別中取得。 */
			Bitmap holder = CropImage.croppedBitmap;
			
			if (holder == null) {
				return false;
			}
			
			EraserActivity.originalBitmap = holder;
			
			/** 儲存 original bitmap 之寬度及高度。 */
			activity.imageWidth = EraserActivity.originalBitmap.getWidth();
			activity.imageHeight = EraserActivity.originalBitmap.getHeight();
			
			/** 建立 edit bitmap，使用介面顯示 edit bitmap。
			 *  设定宽度为 original bitmap 之寬度，高度為原影像高度，顯示透明色。 */
			EraserActivity.editBitmap = Bitmap.createBitmap((int)activity.imageWidth, (int)activity.imageHeight, Bitmap.Config.ARGB_8888);
			/** 設定繪製介面為 edit bitmap。 */
			activity.mainCanvas = new Canvas(EraserActivity.editBitmap);
			/** 繪製 original bitmap 到 edit bitmap 上。 */
			activity.mainCanvas.drawBitmap(EraserActivity.originalBitmap, 0, 0, null);
			// With no undo history, the cropped image becomes the only and oldest undo entry under
			// a fixed name. It is cached and written to its file, so a recreated editor can reload it.
			activity.undoList.add(0, "cropped.bitmapbytes");
			activity.bitmapCache.put("cropped.bitmapbytes", holder);
			BitmapFileStore.saveBytes(activity, "cropped.bitmapbytes", BitmapFileStore.bitmapToBytes(holder));
		}
		
		/** 將標示介面設定為與 original bitmap 一樣大小，顯示透明色 */
		EraserActivity.backgroundBitmap = Bitmap.createBitmap((int)activity.imageWidth, (int)activity.imageHeight, Bitmap.Config.ARGB_8888);		
		/** 設定標示介面為 background bitmap。 */
		activity.repairCanvas = new Canvas(EraserActivity.backgroundBitmap);

		/** 設定提亮介面為與 original bitmap 一樣大小，並顯示透明色。 */
		EraserActivity.extractorBitmap = Bitmap.createBitmap((int)activity.imageWidth, (int)activity.imageHeight, Bitmap.Config.ARGB_8888);
		/** 設定提亮介面為 extractor bitmap。 */
		activity.extractorCanvas = new Canvas(EraserActivity.extractorBitmap);
		// The extractor history always ends up with at least one entry: an existing first entry is
		// redrawn (an unreadable one returns false), otherwise a blank checkpoint is created.
		if (activity.extractorUndoList.size() > 0) {
			String bitmapName = activity.extractorUndoList.get(0);
			Bitmap holderBitmap = BitmapFileStore.bytesToBitmap(BitmapFileStore.loadBytes(activity, bitmapName));
			if (holderBitmap == null) {
				return false;
			}
			activity.bitmapCache.put(bitmapName, holderBitmap);
			activity.extractorCanvas.drawBitmap(holderBitmap, 0, 0, null);
		} else {
			/** 抽取 extractor bitmap 內之 Canvas 內容，並儲存成一個 bitmap */
			Bitmap checkpointBitmap = EraserActivity.extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
			/** 建立 Extractor Bitmap Undo List 檔案，並將內容儲存成位元 bytes 檔案。
			 *  新增 extractor list 项目，并暂时将图放入 bitmapCache。 */
			String filename = BitmapFileStore.newUndoFileName();
			// The copy is taken so later drawing on extractorBitmap cannot change this checkpoint;
			// it is cached before the file is written.
			activity.bitmapCache.put(filename, checkpointBitmap);
			activity.extractorUndoList.add(0, filename);
			byte[] checkpoint = BitmapFileStore.bitmapToBytes(checkpointBitmap);
			BitmapFileStore.saveBytes(activity, filename, checkpoint);
		}
		
		/** 若選擇 Extractor */
		if (EraserActivity.getEraserButtonId(activity) == R.color.abc_background_cache_hint_selector_material_light) {
			/** 複製 Extractor bitmap 成為影像切割的來源影像。 */
			EraserActivity.sourceImage = EraserActivity.extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
			/** 執行影像的切割。 */
			activity.runWaterShed();
		}
		
		/** 計算 Undo Redo 檔案的最大數量，最少 5 筆，最多 200 筆資料。 */
		final long imageKiloBytes = EraserActivity.originalBitmap.getByteCount()/1024;
		// Size of one full image in KB; ARGB_8888 uses 4 bytes per pixel.
		// At least 1 so the division below never divides by zero.
		final long imageSize = Math.max(imageKiloBytes, 1);
		final long availableKiloBytes = BitmapFileStore.getAvailableKiloBytes(activity);		
		// The undo limit is free KB / image KB / 3, clamped to 5..200. Example:
		// 1000x1000 gives 3906 KB; with 2,000,000 KB free, 2,000,000/3906/3 = 170. An unknown free
		// size (Long.MAX_VALUE) ends at 200.
		activity.maxUndoRedoCount = availableKiloBytes/imageSize/3;
		activity.maxUndoRedoCount = Math.max(activity.maxUndoRedoCount, 5);
		activity.maxUndoRedoCount = Math.min(activity.maxUndoRedoCount, 200);
		
		// The task always takes at least 500 ms; an interrupt only shortens the wait.
		final long elapsed = System.currentTimeMillis() - funcTime;
		if (elapsed < 500) {
					
			try {
				Thread.sleep(500 - elapsed);
			} catch ( InterruptedException e ) {
				;
			}
		}
		
		if (EraserActivity.originalBitmap == null || EraserActivity.editBitmap == null) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Runs off the main thread and returns a Boolean that onPostExecute unboxes.
	 */
	@Override
	protected final Object doInBackground(Object[] arg0) {			
		// 設定主程式 EraserActivity 內所需之各種屬性。
		
		return this.prepareBitmaps();
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected final void onPostExecute(Object param) {
		final Boolean prepared = (Boolean) param;
		// On failure, or with no image view, the activity finishes instead of showing the editor.
		if (prepared && activity.eraserImageView != null) {
			EraserActivity.refreshUndoRedo(activity);
			
			EraserActivity.enableControls(activity);
	
			/**  Set the bitmap for imageView. 將 edit Bitmap 與原 Bitmap 顯示於顯示介面上。 */
			activity.eraserImageView.setBitmap(EraserActivity.editBitmap);
			activity.eraserImageView.setOriginalBitmap(EraserActivity.originalBitmap);
			/** 將標示介面顯示於最前面，覆蓋於顯示介面上方，呈現透明底圖。 */
			activity.eraserImageView.setMarkerBitmap(EraserActivity.backgroundBitmap);
			activity.eraserImageView.invalidate();
			activity.selectMode(EraserActivity.getEraserButtonId(activity), EraserActivity.getExtractorButtonId(activity));
			
			// 逐漸顯示使用者介面元件
			/** 設定動畫，於 0.5 秒內逐漸顯示圖片呈現於介面上。 */
			final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(activity.eraserImageView, View.ALPHA, 0, 1);
			alphaAnimator.setDuration(500);
	        // The back and done buttons become clickable only after the 500 ms fade-in ends.
	        alphaAnimator.addListener(new EnableClicksListener(this));
	        alphaAnimator.start();
		} else {
			activity.finish();
		}
		super.onPostExecute(prepared);
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
