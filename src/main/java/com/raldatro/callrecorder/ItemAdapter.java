/*
 * Renders one row per record id by looking the id up in FragmentMain's static recordsName,
 * recordsTime and recordsType. Those must therefore cover every id in the adapter before the list
 * draws. Rows are inflated from the given layout only when no recycled view is passed in.
 */
package com.raldatro.callrecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvera.callvoicerecorder.R;

import java.util.List;

/** Rows of the call list: name, date and time, and direction of the record id at each position. */
public class ItemAdapter extends ArrayAdapter<Integer> {

	private final int resource;

	public ItemAdapter(Context context, int resource, List<Integer> ids) {
		super(context, resource, ids);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		int id = getItem(position);
		((TextView) view.findViewById(R.id.name)).setText(FragmentMain.recordsName.get(id));
		((TextView) view.findViewById(R.id.time)).setText(FragmentMain.recordsTime.get(id));
		((TextView) view.findViewById(R.id.type)).setText(FragmentMain.recordsType.get(id) == 1 ? R.string.incoming : R.string.outgoing);
		return view;
	}
}
