/*
 * Runs MainActivity through Robolectric's create, start and resume steps, then prints the titles
 * of open dialogs other than progress dialogs, whether the recording switch is on, the list's item
 * count and the name, time and type text of each row.
 */
package com.raldatro.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.welvera.callvoicerecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see README): launches MainActivity under Robolectric as Android would and prints
 * what the main screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow lists every dialog shown so far, dismissed ones included, so isShowing keeps
		// the open ones; any open dialog that is not a ProgressDialog must be an AlertDialog or
		// the cast throws.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && !(dialog instanceof ProgressDialog))
				System.out.println("Dialog: " + Shadows.shadowOf((AlertDialog) dialog).getTitle());
		System.out.println("Recording switch: " + (((Switch) activity.findViewById(R.id.switch2)).isChecked() ? "on" : "off"));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		System.out.println("Calls: " + list.getCount());
		// getCount counts every adapter item, while getChildCount counts only rows laid out as
		// views, so fewer rows can print than the count says.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.time)).getText() + " | " + ((TextView) row.findViewById(R.id.type)).getText());
		}
	}
}
