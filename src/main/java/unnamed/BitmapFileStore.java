package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StatFs;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/** 影像儲存類別，主要利用作業系統存取檔案之功能進行各種影像檔案的讀取、儲存等動作。 */

public final class BitmapFileStore {
	/** 取得應用程式檔案目錄內可應用之儲存空間 (KB)。 */
	public static long getAvailableKiloBytes(final Context context) {
    	// Long.MAX_VALUE is returned when the files directory cannot be read, so callers treat
    	// space as unlimited.
    	long availableDataKiloBytes = Long.MAX_VALUE;
		String filesDir;
		try {
			filesDir = context.getFilesDir().getAbsolutePath();
		} catch (final Exception e) {
			return availableDataKiloBytes;
		}
		final StatFs stat = new StatFs(filesDir);
		// Casting to long before multiplying keeps block count times block size from overflowing
		// int.
		final long availableBytes = stat.getAvailableBlocks() * (long)stat.getBlockSize();
		availableDataKiloBytes = availableBytes/1024;
		return availableDataKiloBytes;
	}
	
	
	/** 使用 bytes 資料流檔案轉換成影像 bitmap。
	 *  方法以每 4 個 bytes 資料組成一個圖元參數，使用 ARGB 表示圖元資料。*/
	public static Bitmap bytesToBitmap(final byte[] bytesBitmap) {
		// Format: 4-byte big-endian width, 4-byte big-endian height, then 4 bytes per pixel in A,
		// R, G, B order. Fewer than 8 bytes yields null.
		if (bytesBitmap == null || bytesBitmap.length < 8) {
			return null;
		}
		
		/** 利用每 4 個 bytes 資料組成圖像的寬度與高度參數。 */
		final int w = bytesBitmap[3]&0xff | bytesBitmap[2]<<8&0xff00 | bytesBitmap[1]<<16&0xff0000 | bytesBitmap[0]<<24&0xff000000;
		final int h = bytesBitmap[7]&0xff | bytesBitmap[6]<<8&0xff00 | bytesBitmap[5]<<16&0xff0000 | bytesBitmap[4]<<24&0xff000000;
		final int[] colors;
		/** 若 bytes 資料之長度等於組成的 bitmap 資料大小，則設定 ARGB。
		 *  否則回傳無法轉換成功。 */
		if (bytesBitmap.length == (w*h+2)*4) {
			// The length must match exactly. Example: a 3x2 image needs (6+2)*4 = 32 bytes; any
			// other length returns null.
			colors = new int[w*h];
			/** 設定整張影像的 ARGB 參數。 */
			for (int i = 0; i < colors.length; ++i) {
				// Pixel i starts at byte 8 + 4*i, after the header.
				colors[i] = bytesBitmap[i*4+3+8]&0xff | bytesBitmap[i*4+2+8]<<8&0xff00 | bytesBitmap[i*4+1+8]<<16&0xff0000 | bytesBitmap[i*4+8]<<24&0xff000000;
			}
		} else {
			return null;
		}
		
		/** 根據 bytes 資料中提供的寬度與高度參數，建立成影像 bitmap。 */
		final Bitmap argbBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		argbBitmap.setPixels(colors, 0, w, 0, 0, w, h);
		return argbBitmap;
	}
	
	
	/** 產生新增之影像資料存取檔案名稱。 */
	public final static String newUndoFileName() {
		// Names depend only on the current millisecond, so two calls within the same millisecond
		// produce the same name.
		return "UndoRedo"+"-"+System.currentTimeMillis()+".bitmapbytes";
	}
	
	
	/** 根據提供的資料流儲存成位元 bytes 檔案。 */
	public static boolean saveBytes(final Context context, final String name, final byte[] checkpoint) {
		// Returns false for null arguments or on any write error.
		boolean saved = false;
		
		if (context != null && name != null && checkpoint != null) {
			/** 將資料寫入 context (呼叫此方法之 activity) 之檔案中。 */
			FileOutputStream outputStream = null;
			try {
				/** 開啟儲存檔案物件。 */
				outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
				/** 將資料寫入 bytes 儲存檔案。 */
				outputStream.write(checkpoint);
				/** 將資料寫入位元 buffer 並傳輸到檔案內。 */
				outputStream.flush();
				outputStream.close();
			} catch (final Exception e) {
				BitmapUtils.closeQuietly(outputStream);
				return saved;
			}
			
			saved = true;
		}

		return saved;
	}
	
	
	/** 載入儲存的 bytes 快取檔案。 */
	public static byte[] loadBytes(final Context context, final String name) {
		// Returns null for null arguments or on any read error.
		byte[] bytes = null;
		
		if (context != null && name != null) {
			/** 從 context (呼叫此方法之 activity) 中讀取資料。 */
			FileInputStream inputStream = null;
			try {
				/** 開啟儲存檔案物件。 */
				inputStream = context.openFileInput(name);
				/** 將檔案中資料寫入 bytes 陣列中。 */
				bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				inputStream.close();
			} catch (final Exception e) {
				BitmapUtils.closeQuietly(inputStream);
				return null;
			}
		}
		return bytes;
	}
	
	
	/** 將 Bitmap 影像資料轉換成 bytes 資料流格式。 */
	public static byte[] bitmapToBytes(final Bitmap bitmap) {
		byte[] filecontent = null;
		
		if (bitmap != null) {
			/** 取得 bitmap 影像之寬度與高度。 */
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			final int[] rawImage = new int[w*h];
			// 8 header bytes plus 4 per pixel, the same layout bytesToBitmap expects.
			filecontent = new byte[rawImage.length*4+8];
			
			/** 取出 bitmap 圖元資料。 */
			bitmap.getPixels(rawImage, 0, w, 0, 0, w, h);
			
			/** 設定 bytes 資料之前 4 個 bytes 為寬度 w 之資料儲存內容。 */
			filecontent[0] = (byte)(w>>24&0xff);
			filecontent[1] = (byte)(w>>16&0xff);
			filecontent[2] = (byte)(w>>8&0xff);
			filecontent[3] = (byte)(w&0xff);
			
			/** 設定 bytes 資料之後 4 個 bytes 為高度 h 之資料儲存內容。 */
			filecontent[4] = (byte)(h>>24&0xff);
			filecontent[5] = (byte)(h>>16&0xff);
			filecontent[6] = (byte)(h>>8&0xff);
			filecontent[7] = (byte)(h&0xff);
			/** 設定之後 bytes 資料流為圖元 ARGB 資料內容。 */
			for (int i = 0; i < rawImage.length; ++i) {
				// Alpha is written first, then red, green and blue.
				filecontent[i*4+8] = (byte)(rawImage[i]>>24&0xff);
				filecontent[i*4+1+8] = (byte)(rawImage[i]>>16&0xff);
				filecontent[i*4+2+8] = (byte)(rawImage[i]>>8&0xff);
				filecontent[i*4+3+8] = (byte)(rawImage[i]&0xff);
			}
		}

		return filecontent;
	}
	
	
	/** 使用 context model 刪除我們利用作業系統 (OS) 方法存取的檔案，可判別是否已正確地刪除檔案。 */
	public static boolean deleteFile( final Context activity, final String filename ) {
		// Returns false for null arguments or when deletion throws.
		boolean deleteResult = false;
		if (activity != null && filename != null)
			try { deleteResult = activity.deleteFile(filename); } catch (final Exception e) { ; }
		return deleteResult;
	}
}
