/*
 * Builds its whole screen from one padded text view and starts playback during creation. The
 * MediaPlayer lives from onCreate until onDestroy releases it.
 */
package com.raldatro.callrecorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.IOException;

/** Plays the recording given as the extra "path"; the row's name, phone and time come from the preferences. */
public class AudioPlayer extends Activity {

	MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		TextView info = new TextView(this);
		info.setTextSize(18);
		info.setPadding(30, 30, 30, 30);
		// Missing keys show as empty lines, so the view always has three lines.
		info.setText(pref.getString("name", "") + "\n" + pref.getString("phone", "") + "\n" + pref.getString("time", ""));
		setContentView(info);

		player = new MediaPlayer();
		try {
			player.setDataSource(getIntent().getStringExtra("path"));
			// prepare blocks until the file is ready, and start would fail without it. An
			// IOException skips start, so nothing plays while the info still shows.
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released even when loading failed, since onCreate always creates the player.
		player.release();
	}
}
