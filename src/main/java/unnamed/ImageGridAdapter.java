/*
 * Shows one page of six grid cells from a shared item list, starting at the offset passed as
 * currentPage. Each cell's title and image come from items[offset + position], with Picasso
 * loading the image path into the cell.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import banana.apps.dev.changephotobackground.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {

	private Context context;
	ArrayList<ImageItem> items;
	int offset=0;

	public ImageGridAdapter (Context context,ArrayList<ImageItem> items,int currentPage) {
		this.context = context;
		this.items=items;
		// currentPage is added as-is to each position, so it acts as an item index: with 12, the
		// cells show items 12 to 17.
		this.offset=currentPage;
	}

	@Override
	public int getCount() {
		// The count is fixed at six, so the list must hold at least offset + 6 items or items.get
		// throws IndexOutOfBoundsException.
		return(6);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new cell is inflated only when none is passed in; text and image are bound on every call,
		// so a reused cell shows its new position's item.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_single, null);
		}
		TextView txt = convertView.findViewById(R.id.grid_text);
		ImageView img = convertView.findViewById(R.id.grid_image);
		txt.setText(items.get(offset+position).title);
		Picasso.with(context).load(items.get(offset+position).getImagePath()).into(img);
		return convertView;
	}
}
