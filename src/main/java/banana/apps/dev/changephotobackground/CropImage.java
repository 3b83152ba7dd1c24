/*
 * Starts the photo flow by getting an image URI from the launching intent or from a system picker.
 * It decodes the image in two passes, halving by powers of two until it fits the screen, and shows
 * it in a CropImageView. Decoding runs in the Runnable given to BitmapUtils.runWithProgressDialog,
 * and the bitmap comes back through handler. The Crop button sets the static croppedBitmap before
 * it starts EraserActivity, so that field is filled by the time the editor opens.
 */
package banana.apps.dev.changephotobackground;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import unnamed.BitmapUtils;

/** The app's start: the user picks a photo, pans and zooms it, and Crop hands the shown part to the editor. */
public class CropImage extends MonitoredActivity {
	/** The crop's result, read by EraserActivity and InitEraserTask. */
	public static Bitmap croppedBitmap;

	/**
	 * Tells the pick's result apart in onActivityResult; any other request code is ignored there.
	 */
	static final int REQUEST_PICK = 1;

	CropImageView cropImageView;
	/**
	 * Created while the activity is built on the main thread, so work posted here touches views on
	 * that thread.
	 */
	final Handler handler = new Handler();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		cropImageView = findViewById(R.id.cropImageView);
		findViewById(R.id.cropButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				croppedBitmap = cropImageView.cropVisible();
				startActivity(new Intent(CropImage.this, EraserActivity.class));
			}
		});

		if (getIntent().getData() != null) {
			loadPicture(getIntent().getData());
		} else if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICK);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK) return;
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			loadPicture(data.getData());
		} else {
			// A cancelled pick, or one without a URI, leaves nothing to crop, so the screen
			// closes.
			finish();
		}
	}

	/** Decodes the picture off the main thread, no larger than the screen, and shows it. */
	void loadPicture(final Uri uri) {
		BitmapUtils.runWithProgressDialog(this, null, "Loading ...", new Runnable() {
			public void run() {
				final Bitmap bitmap = decode(uri);
				handler.post(new Runnable() {
					public void run() {
						// A null bitmap (not an image, or unreadable) leaves the view empty, so
						// Crop then stores null.
						if (bitmap != null) cropImageView.setBitmap(bitmap, true);
					}
				});
			}
		}, handler);
	}

	Bitmap decode(Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeStream(uri, options);
		// A stream that isn't a decodable image leaves outWidth not positive, and the picture is
		// dropped.
		if (options.outWidth <= 0) return null;
		DisplayMetrics screen = getResources().getDisplayMetrics();
		options.inSampleSize = 1;
		// For example, 1000 x 500 on a 320 px wide screen: 1000 > 320 gives 2, 500 > 320 gives 4,
		// and 250 fits.
		while (options.outWidth / options.inSampleSize > screen.widthPixels
				|| options.outHeight / options.inSampleSize > screen.heightPixels) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// The stream is opened again here, because the bounds pass has already read the first one.
		return decodeStream(uri, options);
	}

	private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			BitmapUtils.closeQuietly(in);
		}
	}
}
