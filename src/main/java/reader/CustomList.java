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
 * The row count comes from web, so imageId and desc must be at least as long; each position
 * indexes all three arrays in step.
 */
public class CustomList extends ArrayAdapter<String> {
	public com.reader.image.ImageLoader imageLoader=null;
	private final Activity context;
	private final String[] web;
	private final String[] imageId;
	private final String[] desc;

	public CustomList(Activity context, String[] web, String[] imageId,
			String[] ListDecs) {
		super(context, R.layout.list_single, web);
		// The loader is given the application context rather than the Activity.
		imageLoader = new com.reader.image.ImageLoader(context.getApplicationContext());
		this.context = context;
		this.web = web;
		this.desc = ListDecs;
		this.imageId = imageId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.list_single, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
		TextView txtDecs = (TextView) rowView.findViewById(R.id.desc);

		ImageView imageViews = (ImageView) rowView
				.findViewById(R.id.imgiconsmall1);
		imageLoader.DisplayImage(imageId[position], imageViews);
		txtTitle.setText(web[position]);
		txtDecs.setText(desc[position]);
		return rowView;
	}
}
