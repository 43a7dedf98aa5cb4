/*
 * Robolectric tests of start-up. They cover the two pager pages, the legal notice on a first start
 * and what agreeing or refusing stores, the tips dialog on later starts, the recording switch and
 * the options menu. setUp reports no active network, so ConnectionDetector answers false.
 */
package com.raldatro.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.welvera.callvoicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import reader.FragmentReader;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without idling, dialogs and fragment transactions posted during setup would not exist
		// yet.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startShowsCallListAndFeedPages() {
		MainActivity activity = start();

		// Both pages are present because the ViewPager also attaches the neighbour of the visible
		// page.
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentMain));
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentReader));
	}

	@Test
	public void firstStartNoticeLinksAndAgreeStoresSettingsAndTestsRecording() {
		long now = System.currentTimeMillis() / 1000;
		MainActivity activity = start();
		// No "switch" value is stored yet, so the legal notice comes up instead of tips.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.legalnotice), shadowOf(notice).getTitle());

		// The second child of the dialog's custom view holds the text with the link.
		TextView text = (TextView) ((ViewGroup) shadowOf(notice).getView()).getChildAt(1);
		Spanned spanned = (Spanned) text.getText();
		URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
		assertEquals(app.getString(R.string.agreetxt3), spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
		link.onClick(text);
		// Clicking the span starts an activity whose data is the set12 string.
		assertEquals(app.getString(R.string.set12), shadowOf(activity).getNextStartedActivity().getDataString());

		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Agreeing turns on recording and notifications and keeps calls for 2592000 seconds, which
		// is thirty days.
		assertTrue(prefs.getBoolean("switch", false));
		assertTrue(prefs.getBoolean("pref1", false));
		assertEquals("2592000", prefs.getString("pref2", null));
		// the hourly purge check runs within the hour, not a year later
		assertTrue(prefs.getInt("timeCheck", 0) < now + 86400);

		// Agreeing also writes settings row 1 of calls.db, and its value must be at least 31622400
		// seconds (366 days) past the test's start.
		Cursor c = SQLiteDatabase.openDatabase(app.getDatabasePath("calls.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("SELECT value FROM settings WHERE _id = 1", null);
		assertTrue(c.moveToFirst());
		assertTrue(Long.parseLong(c.getString(0)) >= now + 31622400);

		// Agreeing configures FragmentMain's static recorder with the voice-call source and 3GPP
		// output.
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadowOf(FragmentMain.recorder).getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(FragmentMain.recorder).getOutputFormat());
	}

	@Test
	public void firstStartNoticeComesBackWhenDismissedAndCloseFinishes() {
		MainActivity activity = start();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();

		// Cancelling brings up a new notice, so it can't be dismissed without a choice.
		notice.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(notice, again);
		assertTrue(again.isShowing());

		// The negative button finishes the activity and stores no "switch" value.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertFalse(prefs.contains("switch"));
	}

	@Test
	public void secondStartShowsTipsOnce() {
		// A stored "switch" makes this a later start, which shows tips instead of the notice.
		prefs.edit().putBoolean("switch", true).commit();
		start();
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tip0), shadowOf(tips).getTitle());

		// The second start opens no new dialog, so the latest one is still the first start's tips.
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == tips);
	}

	@Test
	public void switchTurnsRecordingOnAndOff() {
		// Presetting both "switch" and "tips" gives a start with no dialog in the way.
		prefs.edit().putBoolean("switch", true).putBoolean("tips", true).commit();
		Switch recording = start().findViewById(R.id.switch2);
		assertTrue(recording.isChecked());

		// Each click writes the switch's new state to "switch" at once.
		recording.performClick();
		assertFalse(prefs.getBoolean("switch", true));
		recording.performClick();
		assertTrue(prefs.getBoolean("switch", false));
	}

	@Test
	public void menuOpensSettingsAndHelp() {
		prefs.edit().putBoolean("switch", true).putBoolean("tips", true).commit();
		MainActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		// The screen is built from the intent that was fired, to check its preference types and
		// that thirty days is a keep option.
		Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
		assertTrue(screen.findPreference("pref1") instanceof CheckBoxPreference);
		ListPreference keep = (ListPreference) screen.findPreference("pref2");
		assertTrue(Arrays.asList(keep.getEntryValues()).contains("2592000"));

		// Help fires an ACTION_VIEW intent on a fixed help page.
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.example/apps/en/help_call_recorder", help.getDataString());
	}
}
