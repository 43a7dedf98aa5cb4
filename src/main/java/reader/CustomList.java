/*
 * Adapts three parallel string arrays into list rows, each showing an image loaded by URL through
 * a loader created once per adapter, plus a title and a description.
 */
package reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvera.callvoicerecorder.R;

/**
 * The row count comes from titles, so imageUrls and descriptions must be at least as long; each position
 * indexes all three arrays in step.
 */
public class CustomList extends ArrayAdapter<String> {
	public com.reader.image.ImageLoader imageLoader=null;
	private final Activity context;
	private final String[] titles;
	private final String[] imageUrls;
	private final String[] descriptions;

	public CustomList(Activity context, String[] titles, String[] imageUrls,
			String[] descriptions) {
		super(context, R.layout.list_single, titles);
		imageLoader = new com.reader.image.ImageLoader(context.getApplicationContext());
		this.context = context;
		this.titles = titles;
		this.descriptions = descriptions;
		this.imageUrls = imageUrls;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call and the recycled view argument is ignored, so
		// scrolling rebuilds each row.
		View rowView = inflater.inflate(R.layout.list_single, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
		TextView txtDesc = (TextView) rowView.findViewById(R.id.desc);

		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.imgiconsmall1);
		// The image is requested before the texts are set, and position indexes imageUrls
		// directly, so a shorter image array throws here.
		imageLoader.DisplayImage(imageUrls[position], imageView);
		txtTitle.setText(titles[position]);
		txtDesc.setText(descriptions[position]);
		return rowView;
	}
}
