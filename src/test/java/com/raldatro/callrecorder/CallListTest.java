/*
 * Robolectric tests of the call list. Rows are seeded straight into calls.db, then MainActivity is
 * started and checked for order, paging, search, playback, context-menu actions and delete. setUp
 * presets "switch" and "tips" so no dialog appears, reports no network, and installs
 * TestPhoneProvider for contacts with its contacts cleared. Recording files are expected at
 * external storage, then C.folder, the phone without "+", "_", the id and ".3gpp".
 */
package com.raldatro.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.raldatro.callrecorder.db.DataBaseAdapter;
import com.welvera.callvoicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder;
	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch", true).putBoolean("tips", true).commit();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(TestPhoneProvider.class, ContactsContract.AUTHORITY);
		TestPhoneProvider.contacts.clear();
	}

	private int insert(String phone, String name, int type, long time) {
		DataBaseAdapter db = new DataBaseAdapter(app);
		db.open();
		// Each insert uses its own DataBaseAdapter, and the returned id builds the expected file
		// names.
		int id = db.insertCall(phone, name, type, 10, time);
		db.close();
		return id;
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		list = activity.findViewById(R.id.listView);
	}

	private static void idle() {
		// Idles 400 ms of simulated time, so posts delayed up to that long also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private String text(int row, int view) {
		return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
	}

	/** Long press on a row, then the context menu's item. */
	private void contextMenu(int row, int item) {
		// The context menu is then read from the latest alert dialog, and its item is clicked by
		// index.
		list.showContextMenuForChild(list.getChildAt(row));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void listShowsNewestFirstWithNameTimeAndDirection() {
		// The unnamed call is newer, so it comes first and shows its phone where the name goes.
		insert("+111", "Ann", 1, 1700000000);
		insert("+222", "", 0, 1700000100);
		start();

		assertEquals(2, list.getCount());
		assertEquals("+222", text(0, R.id.name));
		assertEquals(app.getString(R.string.outgoing), text(0, R.id.type));
		assertEquals("Ann", text(1, R.id.name));
		assertEquals(app.getString(R.string.incoming), text(1, R.id.type));
		// The time column is the medium date, two spaces, then the time, built from epoch seconds
		// times 1000.
		Date time = new Date(1700000000 * 1000L);
		assertEquals(android.text.format.DateFormat.getMediumDateFormat(app).format(time) + "  "
				+ android.text.format.DateFormat.getTimeFormat(app).format(time), text(1, R.id.time));
	}

	@Test
	public void scrollingToTheEndPagesOnWithoutJumping() {
		// Ids 1 to 45 make two full pages of PAGE and a third page of 5.
		for (int i = 1; i <= 45; i++)
			insert("+1" + i, "N" + i, 0, 1700000000 + i);
		start();
		assertEquals(DataBaseAdapter.PAGE, list.getCount());

		// Selecting row 19, the last one loaded, appends ids 25 down to 6 after the first page.
		list.setSelection(19);
		idle();
		assertEquals(40, list.getCount());
		// the row scrolled to is still in view
		assertTrue(list.getFirstVisiblePosition() <= 19 && 19 <= list.getLastVisiblePosition());

		// Reaching row 39 loads the last 5 ids, so every id from 45 down to 1 appears once, with
		// no gap or repeat.
		list.setSelection(39);
		idle();
		List<Integer> newestFirst = new ArrayList<Integer>();
		for (int id = 45; id >= 1; id--)
			newestFirst.add(id);
		assertEquals(newestFirst, FragmentMain.recordsArr);
	}

	@Test
	public void searchNarrowsTheListAndCollapsingRestoresIt() {
		insert("+111", "Ann", 1, 1700000001);
		insert("+222", "Bob", 0, 1700000002);
		insert("+333", "Cid", 1, 1700000003);
		start();

		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
		// Typing without submitting filters the list; "Bo" matches neither other name nor any
		// phone.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("Bo", false);
		idle();
		assertEquals(1, list.getCount());
		assertEquals("Bob", text(0, R.id.name));

		search.collapseActionView();
		idle();
		assertEquals(3, list.getCount());
	}

	@Test
	public void tappingARowPlaysItInAudioPlayer() {
		int id = insert("+4912", "Ann", 1, 1700000000);
		start();
		String path = folder + "4912_" + id + ".3gpp";
		// The registered media info lets the shadow MediaPlayer prepare the path without a real
		// file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

		list.performItemClick(list.getChildAt(0), 0, id);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(path, play.getStringExtra("path"));

		ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class, play).setup();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.get().player).getState());
		assertTrue(((TextView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0))
				.getText().toString().startsWith("Ann\n+4912\n"));
		player.destroy();
		// END shows that onDestroy released the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.get().player).getState());
	}

	@Test
	public void contextMenuPlaysSharesAndOpensTheContact() {
		int id = insert("+4912", "Ann", 1, 1700000000);
		insert("+555", "", 0, 1700000100);
		TestPhoneProvider.contacts.put("4912", "Ann");
		start();
		Uri file = Uri.fromFile(new File(folder + "4912_" + id + ".3gpp"));

		// Row 1 is the older +4912 call, and item 0 views its file as a file Uri.
		contextMenu(1, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(file, play.getData());

		contextMenu(1, 2);
		// Sharing goes through a chooser, so the ACTION_SEND intent is its EXTRA_INTENT, with the
		// file as stream.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(file, share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Item 1 opens the contact found for the row's phone. The unnamed +555 row has none, so a
		// cmContactNon toast shows instead.
		contextMenu(1, 1);
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), shadowOf(activity).getNextStartedActivity().getData());

		contextMenu(0, 1);
		assertEquals(app.getString(R.string.cmContactNon), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteTakesTheRowAndItsFile() throws Exception {
		int id = insert("+4912", "Ann", 1, 1700000000);
		insert("+555", "", 0, 1700000100);
		File file = new File(folder + "4912_" + id + ".3gpp");
		// A real empty file is created so its removal can be seen.
		file.getParentFile().mkdirs();
		file.createNewFile();
		start();

		// Item 3 asks for confirmation, and the positive button removes both the row and the file
		// and reloads the list.
		contextMenu(1, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(file.exists());
		assertEquals(1, list.getCount());
		assertEquals("+555", text(0, R.id.name));
	}
}
