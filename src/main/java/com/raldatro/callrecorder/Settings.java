/*
 * Builds the whole screen from the settings XML resource, and its values land in the default
 * shared preferences that the rest of the app reads.
 */
package com.raldatro.callrecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welvera.callvoicerecorder.R;

/** Notifications ("pref1") and how long calls are kept ("pref2", seconds). */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
