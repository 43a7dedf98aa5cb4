/*
 * Wraps the SQLite database "calls.db". Its calls table holds one row per recorded call, and its
 * settings table holds values keyed by integer id. open must run before any query, and close
 * releases the helper's connection. Calls are read in pages of PAGE by descending _id. Deleting
 * one row, or every row older than a cutoff, also removes the matching recording file under
 * external storage.
 */
package com.raldatro.callrecorder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.raldatro.callrecorder.C;
import com.raldatro.callrecorder.FragmentMain;

import java.io.File;
import java.util.ArrayList;

/** Stores the recorded calls and the settings. */
public class DataBaseAdapter {

	/** Rows returned by one call of GetLastRecords. */
	public static final int PAGE = 20;

	private final DbHelper helper;
	private SQLiteDatabase db;

	public DataBaseAdapter(Context context) {
		helper = new DbHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** Stores a call (time in epoch seconds) and returns its id. */
	public int insertCall(String phone, String name, int type, int duration, long time) {
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		values.put("name", name);
		values.put("data1", type);
		values.put("duration", duration);
		values.put("time", time);
		// insert returns -1 on failure, and that is passed on as the id. AUTOINCREMENT ids only
		// grow, which keeps the _id paging below in insert order.
		return (int) db.insert("calls", null, values);
	}

	/**
	 * One page of calls, newest first: with lastId 0 the newest, else those older than lastId.
	 * Non-empty search texts keep only rows whose name or phone contains them.
	 */
	public Cursor GetLastRecords(int lastId, String searchName, String searchPhone) {
		// Starting from the always-true "1" lets each filter be appended with " AND ". Bind
		// arguments are added in the same order as their placeholders.
		String where = "1";
		ArrayList<String> args = new ArrayList<String>();
		if (lastId > 0) {
			where += " AND _id < ?";
			args.add(String.valueOf(lastId));
		}
		String search = "";
		// Both search strings must be non-null, and an empty one adds no filter. For example, "Bo"
		// for both gives "1 AND (name LIKE ? OR phone LIKE ?)" with two "%Bo%" arguments.
		if (searchName.length() > 0) {
			search = "name LIKE ?";
			args.add("%" + searchName + "%");
		}
		if (searchPhone.length() > 0) {
			search += (search.length() > 0 ? " OR " : "") + "phone LIKE ?";
			args.add("%" + searchPhone + "%");
		}
		if (search.length() > 0)
			where += " AND (" + search + ")";
		// Passing the last row's _id as lastId gives the next page. With 45 rows, lastId 0 returns
		// 45 down to 26, then lastId 26 returns 25 down to 6.
		return db.query("calls", new String[] { "_id", "phone", "name", "data1", "time" }, where,
				args.toArray(new String[0]), null, null, "_id DESC", String.valueOf(PAGE));
	}

	/** Removes the call and its recording file, named fileName in C.folder. */
	public void deleteCall(int id, String fileName) {
		db.delete("calls", "_id = ?", new String[] { String.valueOf(id) });
		// The row is removed first; File.delete only returns false on failure, so the row is gone
		// even if the file stays.
		new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder + fileName).delete();
	}

	/** Removes every call older than before (epoch seconds), with its recording file. */
	public void cleanUp(int before) {
		Cursor c = db.query("calls", new String[] { "_id", "phone" }, "time < ?",
				new String[] { String.valueOf(before) }, null, null, null);
		while (c.moveToNext()) {
			// The file name is the phone with every "+" removed, then "_", the id and
			// FragmentMain.EXT. For example, "+111" with id 1 gives "111_1." followed by EXT.
			deleteCall(c.getInt(0), c.getString(1).replaceAll("\\+", "") + "_" + c.getInt(0) + "." + FragmentMain.EXT);
		}
		c.close();
	}

	/** Stores a setting under its id, replacing an earlier value. */
	public void saveSetting(int id, String value) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("value", value);
		// replace deletes any row with the same _id before inserting, so each id holds one value.
		db.replace("settings", null, values);
	}

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, "calls.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, name TEXT, "
					+ "data1 INTEGER, duration INTEGER, time INTEGER)");
			db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, value TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
