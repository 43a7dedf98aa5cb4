/*
 * Turns a click on a row into an ACTION_VIEW intent for that row's link. position indexes
 * listItems directly, so the list must match the adapter's rows in order and size.
 */
package com.reader.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.reader.data.RssItem;

import java.util.List;

/** Opens the link of the clicked feed item. */
public class ListListener implements AdapterView.OnItemClickListener {

	private final List<RssItem> listItems;
	private final Activity activity;

	public ListListener(List<RssItem> listItems, Activity activity) {
		this.listItems = listItems;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(listItems.get(position).getLink())));
	}
}
