package com.raldatro.callrecorder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.raldatro.callrecorder.C;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exercises DataBaseAdapter on Robolectric's application database, with one adapter per test
 * opened before it and closed after it. It checks that GetLastRecords pages newest first from a
 * last-seen id, that a search string filters on name and phone, and that deleteCall and cleanUp
 * remove both rows and their recording files on external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseAdapterTest {

	private final DataBaseAdapter db = new DataBaseAdapter(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Passes the same search as both filter arguments and collects _id in cursor order; a lastId
	 * of 0 asks for the first page.
	 */
	private List<Integer> ids(int lastId, String search) {
		Cursor c = db.GetLastRecords(lastId, search, search);
		List<Integer> ids = new ArrayList<Integer>();
		while (c.moveToNext())
			ids.add(c.getInt(c.getColumnIndexOrThrow("_id")));
		c.close();
		return ids;
	}

	private File recording(String name) throws Exception {
		// Recordings sit under external storage plus C.folder; parent folders are made first
		// because createNewFile throws when they are absent.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder + name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void pagesNewestFirstFromLastIdWithNoRowTwice() {
		for (int i = 1; i <= 25; i++)
			db.insertCall("+49" + i, "", 0, 10, 1700000000 + i);

		List<Integer> first = ids(0, "");
		assertEquals(DataBaseAdapter.PAGE, first.size());
		assertEquals(25, (int) first.get(0));
		// With 25 rows the first page holds ids 25 down to 6, so asking after its last id, 6, must
		// give the remaining five with none repeated.
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), ids(first.get(first.size() - 1), ""));
	}

	@Test
	public void searchKeepsRowsWhoseNameOrPhoneContainsIt() {
		db.insertCall("+111", "Ann", 1, 10, 1700000001);
		int bob = db.insertCall("+222", "Bob", 0, 10, 1700000002);
		int cid = db.insertCall("+333", "", 1, 10, 1700000003);

		// Only Bob contains "ob" and only +333 contains "33", so each search keeps one row, while
		// an empty search keeps all three.
		assertEquals(Arrays.asList(bob), ids(0, "ob"));
		assertEquals(Arrays.asList(cid), ids(0, "33"));
		assertEquals(3, ids(0, "").size());
	}

	@Test
	public void deleteCallAndCleanUpTakeRowsAndFiles() throws Exception {
		int deleted = db.insertCall("+111", "Ann", 1, 10, 1000);
		int old = db.insertCall("+222", "", 0, 10, 2000);
		int recent = db.insertCall("+333", "", 0, 10, 5000);
		File deletedFile = recording("111_" + deleted + ".3gpp");
		File oldFile = recording("222_" + old + ".3gpp");
		File recentFile = recording("333_" + recent + ".3gpp");

		db.deleteCall(deleted, deletedFile.getName());
		assertFalse(deletedFile.exists());
		assertEquals(Arrays.asList(recent, old), ids(0, ""));

		// Of the two rows left, the one dated 2000 is before the 3000 cutoff and goes with its
		// file, while the one dated 5000 stays.
		db.cleanUp(3000);
		assertFalse(oldFile.exists());
		assertTrue(recentFile.exists());
		assertEquals(Arrays.asList(recent), ids(0, ""));
	}
}
