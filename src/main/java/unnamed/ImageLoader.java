package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows an image from the app's assets in an ImageView: ImageLoader.with(context).load(path).into(view). */
public class ImageLoader {
	private final Context context;
	private String path;

	private ImageLoader(Context context) {
		this.context = context;
	}

	public static ImageLoader with(Context context) {
		return new ImageLoader(context);
	}

	public ImageLoader load(String path) {
		this.path = path;
		return this;
	}

	public void into(ImageView view) {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			view.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			view.setImageDrawable(null);
		} finally {
			BitmapUtils.closeQuietly(in);
		}
	}
}
