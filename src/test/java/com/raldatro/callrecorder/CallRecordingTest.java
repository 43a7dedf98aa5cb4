/*
 * Robolectric tests of a whole call. Phone-state broadcasts reach CallReceiver, and the test runs
 * the CallService it queued, waiting for the recording notification. It then adds the call to
 * TestPhoneProvider's log, sends idle and waits for the service to stop itself. setUp turns on
 * recording, tips and notifications, sets "timeCheck" to Integer.MAX_VALUE, and clears both
 * provider tables.
 */
package com.raldatro.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.raldatro.callrecorder.db.DataBaseAdapter;
import com.welvera.callvoicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	private final String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder;

	@Before
	public void setUp() {
		prefs.edit().putBoolean("switch", true).putBoolean("tips", true).putBoolean("pref1", true)
				.putInt("timeCheck", Integer.MAX_VALUE).commit();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(TestPhoneProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(TestPhoneProvider.class, ContactsContract.AUTHORITY);
		TestPhoneProvider.contacts.clear();
		TestPhoneProvider.calls.clear();
	}

	private void phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		// The number is always sent as EXTRA_INCOMING_NUMBER, but CallReceiver reads it only on
		// ringing.
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done, for at most ten seconds. */
	public static void await(Callable<Boolean> done) throws Exception {
		// Real sleeps give background work time to run; 200 rounds of 50 ms make the ten-second
		// limit. The final assert fails the test if done is still false.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** An incoming call from number, picked up, then ended; the call log then holds it with duration. */
	private void call(String number, String duration) throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Robolectric only records started services, so the one queued on off-hook is created and
		// started by hand.
		final CallService service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		await(() -> notifications.size() > 0); // recording has started

		// The log entry must exist before idle. A duration of "0" keeps the call out of the
		// database.
		TestPhoneProvider.calls.add(new String[] { number, duration });
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		await(() -> shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aCallIsRecordedStoredAndListed() throws Exception {
		TestPhoneProvider.contacts.put("4912", "Ann");
		// The stored row must still come from the +4912 call, not this earlier log entry.
		TestPhoneProvider.calls.add(new String[] { "+777", "5" }); // an earlier call in the log
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		call("+4912", "42");

		ListView list = activity.findViewById(R.id.listView);
		// The list page, already open, shows the new call without a restart.
		assertEquals(1, list.getCount());
		assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(app.getString(R.string.incoming), ((TextView) list.getChildAt(0).findViewById(R.id.type)).getText().toString());
		// The recording ends up named from the phone without "+" and the new id, and no temp.3gpp
		// remains.
		assertTrue(new File(folder + "4912_" + FragmentMain.recordsArr.get(0) + ".3gpp").exists());
		assertFalse(new File(folder + "temp.3gpp").exists());

		// With "pref1" on, a finished call leaves a notification titled nott that opens
		// MainActivity.
		Notification done = notifications.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.nott), shadowOf(done).getContentTitle());
		assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aCallOfNoDurationIsNotStored() throws Exception {
		call("+4912", "0");

		DataBaseAdapter db = new DataBaseAdapter(app);
		db.open();
		assertEquals(0, db.GetLastRecords(0, "", "").getCount());
		db.close();
	}

	@Test
	public void withTheSwitchOffNoRecordingStarts() {
		prefs.edit().putBoolean("switch", false).commit();

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void callStatePurgesOldCallsAtMostHourly() throws Exception {
		// timeCheck 0 makes the next "CallState" broadcast purge. pref2 "3600" keeps one hour, so
		// the call from 7200 seconds ago goes and the one from 60 seconds ago stays.
		prefs.edit().putInt("timeCheck", 0).putString("pref2", "3600").commit();
		int now = (int) (System.currentTimeMillis() / 1000);
		DataBaseAdapter db = new DataBaseAdapter(app);
		db.open();
		int old = db.insertCall("+111", "", 0, 10, now - 7200);
		db.insertCall("+222", "", 0, 10, now - 60);
		db.close();
		File oldFile = new File(folder + "111_" + old + ".3gpp");
		oldFile.getParentFile().mkdirs();
		oldFile.createNewFile();
		Intent start = new Intent(app, CallService.class).putExtra("number", "").putExtra("type", 0);
		// The service must exist for the "CallState" broadcasts below to reach it.
		Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);

		app.sendBroadcast(new Intent("CallState").putExtra("record", 0));
		shadowOf(Looper.getMainLooper()).idle();
		db.open();
		assertEquals(1, db.GetLastRecords(0, "", "").getCount());
		// The purge also removes the file named from the old row's phone and id.
		assertFalse(oldFile.exists());

		// within the hour a second broadcast purges nothing
		db.insertCall("+333", "", 0, 10, now - 7200);
		db.close();
		// The first purge moved timeCheck ahead, so the old +333 call survives this broadcast.
		app.sendBroadcast(new Intent("CallState").putExtra("record", 0));
		shadowOf(Looper.getMainLooper()).idle();
		db.open();
		assertEquals(2, db.GetLastRecords(0, "", "").getCount());
		db.close();
	}
}
