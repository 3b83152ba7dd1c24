/*
 * An LruCache sized in bytes: the constructor's size is a total budget that each bitmap's byte
 * count draws down.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.LruCache;

import banana.apps.dev.changephotobackground.EraserActivity;

@SuppressLint("NewApi")
public final class BitmapLruCache extends LruCache
{
	final EraserActivity activity;

	public BitmapLruCache(EraserActivity activity, int size) {
		super(size);
		
		this.activity = activity;
	}

	@Override
	@SuppressLint("NewApi")
	protected final int sizeOf(Object key, Object value) {
		// Each value must be a Bitmap or this cast throws; entries are evicted once their summed
		// byte counts exceed the budget.
		return ((Bitmap) value).getByteCount();
	}
}
