/*
 * Feeds a list with one row per font asset path, each row showing the shared sample text from
 * SharedBitmapStore in that font. Rows are reused through a ViewHolder kept in the view's tag, but
 * the Typeface is loaded from assets again on every getView call.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import banana.apps.dev.changephotobackground.ForthActivity;
import banana.apps.dev.changephotobackground.R;

public class FontAdapter extends BaseAdapter {
	String[] fonts;
	Activity activity;
	public static class ViewHolder {
		public TextView text;
	}

	LayoutInflater inflater;

	public FontAdapter(ForthActivity forthActivity, String[] fonts) {
		this.fonts = fonts;
		activity = forthActivity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return fonts.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the font path, so callers must index fonts themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_item, null);
			holder = new ViewHolder();
			holder.text = convertView.findViewById(R.id.txtFont);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Typeface face = Typeface.createFromAsset(activity.getAssets(),
				fonts[position]);
		holder.text.setTypeface(face);
		// sampleText is read at bind time, so each row shows whatever the static field holds when
		// it is drawn.
		holder.text.setText(SharedBitmapStore.sampleText);
		return convertView;
	}

}
