/*
 * Puts the editor's result over a chosen background. On creation, the cut-out in
 * EraserActivity.editBitmap becomes SharedBitmapStore.sharedBitmap, so Next passes on the bare
 * cut-out if no background is tapped. A tap replaces it with the combined picture, which
 * ForthActivity then reads.
 */
package banana.apps.dev.changephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.BitmapUtils;
import unnamed.ImageGridAdapter;
import unnamed.ImageItem;
import unnamed.SharedBitmapStore;

/** Puts the editor's cut-out on a background picked from a grid; Next goes on to the text screen. */
public class ThirdActivity extends Activity {
	static final String[] BACKGROUNDS = { "Red", "Green", "Blue", "Yellow", "Purple", "Orange" };
	/** Picasso reads an asset from a URI with this prefix and the asset's path. */
	static final String ASSET_URI = "file:///android_asset/";

	ImageView preview;
	final ArrayList<ImageItem> items = new ArrayList<ImageItem>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third);
		preview = findViewById(R.id.thirdPreview);
		SharedBitmapStore.sharedBitmap = EraserActivity.editBitmap;
		preview.setImageBitmap(SharedBitmapStore.sharedBitmap);

		for (String colour : BACKGROUNDS) {
			// "Red" becomes the prefix plus backgrounds/red.png.
			items.add(new ImageItem(colour, ASSET_URI + "backgrounds/" + colour.toLowerCase() + ".png"));
		}
		GridView grid = findViewById(R.id.thirdGrid);
		grid.setAdapter(new ImageGridAdapter(this, items, 0));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setBackground(items.get(position));
			}
		});

		findViewById(R.id.thirdNextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ThirdActivity.this, ForthActivity.class));
			}
		});
	}

	/** The background, scaled to fill the cut-out's size, with the cut-out drawn over it. */
	void setBackground(ImageItem item) {
		// Every tap starts from the cut-out, not from an earlier combined picture, so backgrounds
		// never pile up.
		Bitmap cutOut = EraserActivity.editBitmap;
		InputStream in = null;
		try {
			in = getAssets().open(item.getImagePath().substring(ASSET_URI.length()));
			Bitmap background = BitmapUtils.cropCenter(new Matrix(), BitmapFactory.decodeStream(in),
					cutOut.getWidth(), cutOut.getHeight(), true);
			// Makes a mutable ARGB_8888 copy, because Canvas draws only into a mutable bitmap.
			Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
			// Drawn at 0, 0 over a background of the same size; wherever the cut-out is
			// transparent, the background shows.
			new Canvas(result).drawBitmap(cutOut, 0, 0, null);
			SharedBitmapStore.sharedBitmap = result;
			preview.setImageBitmap(result);
		} catch (IOException e) {
			// the background can't be read: the picture stays as it is
		} finally {
			BitmapUtils.closeQuietly(in);
		}
	}
}
