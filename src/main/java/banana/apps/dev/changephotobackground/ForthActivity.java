/*
 * Final step: starts from the picture in SharedBitmapStore and redraws the typed text onto a fresh
 * copy whenever a font is tapped. It writes whatever is shown to the app's external files folder.
 * Typing only stores the text in SharedBitmapStore.sampleText and tells the font list its data
 * changed, so the picture changes at the next font tap. shownBitmap is the only hand-off between
 * drawText and save.
 */
package banana.apps.dev.changephotobackground;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.BitmapUtils;
import unnamed.FontAdapter;
import unnamed.SharedBitmapStore;

/** Draws a typed text in a chosen font on the picture, and saves the picture as a PNG. */
public class ForthActivity extends Activity {
	/**
	 * Asset paths; a list position indexes this array.
	 */
	final String[] fonts = { "fonts/DejaVuSans.ttf", "fonts/DejaVuSerif.ttf", "fonts/DejaVuSansMono.ttf" };

	ImageView preview;
	Bitmap shownBitmap;
	FontAdapter fontAdapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forth);
		preview = findViewById(R.id.forthPreview);
		shownBitmap = SharedBitmapStore.sharedBitmap;
		preview.setImageBitmap(shownBitmap);

		fontAdapter = new FontAdapter(this, fonts);
		ListView fontList = findViewById(R.id.forthFontList);
		fontList.setAdapter(fontAdapter);
		fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawText(Typeface.createFromAsset(getAssets(), fonts[position]));
			}
		});

		((EditText) findViewById(R.id.forthText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				SharedBitmapStore.sampleText = s.toString();
				fontAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.forthSaveButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/** The text on a copy of the picture, centred, as wide as 80% of the picture at most. */
	void drawText(Typeface typeface) {
		// Each tap starts again from the stored picture, so text in an earlier font is never left
		// under the new one.
		Bitmap picture = SharedBitmapStore.sharedBitmap.copy(Bitmap.Config.ARGB_8888, true);
		String text = SharedBitmapStore.sampleText;
		if (text != null && text.length() > 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(typeface);
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(2, 1, 1, Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(100);
			// Text width grows in step with size, so one measurement at 100 scales: 250 px wide on
			// a 500 px picture gives 100 * 0.8 * 500 / 250 = 160, which is then capped at a third
			// of the height.
			float size = 100 * 0.8f * picture.getWidth() / paint.measureText(text);
			paint.setTextSize(Math.min(size, picture.getHeight() / 3f));
			// Subtracting half of ascent + descent centres the glyphs vertically: ascent -80 and
			// descent 20 put the baseline 30 px below the middle.
			new Canvas(picture).drawText(text, picture.getWidth() / 2f,
					picture.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
		}
		// Even with no text, the plain copy replaces what save writes.
		shownBitmap = picture;
		preview.setImageBitmap(picture);
	}

	/** Writes the shown picture as a PNG into the app's Pictures folder. */
	void save() {
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"photo-" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 has no effect on lossless PNG; a failure to open the file ends up in the
			// catch.
			shownBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			Toast.makeText(this, "Saved " + file.getName(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, "Can't save: " + e.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			BitmapUtils.closeQuietly(out);
		}
	}
}
