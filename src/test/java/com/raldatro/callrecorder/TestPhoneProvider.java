/*
 * Answers content queries in place of the phone's call log and contact lookup, from two static
 * tables the tests fill before the app queries. Call-log URIs get a number and duration cursor
 * over the calls, and every other URI is treated as a phone lookup keyed by its last path segment.
 * Insert, update, delete and getType change nothing and return null or zero.
 */
package com.raldatro.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's call log and contacts for tests: the calls (number, duration) oldest first, and a name for each known number. */
public class TestPhoneProvider extends ContentProvider {

	/**
	 * Each row is {number, duration} in the cursor's column order, oldest call first; the list is
	 * shared by all instances and nothing here clears it.
	 */
	static final List<String[]> calls = new ArrayList<String[]>();
	static final Map<String, String> contacts = new HashMap<String, String>();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
			// as the phone's call log: newest first unless asked for ascending date order
			MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DURATION });
			// A null sort order, or one containing DESC in any case, gives newest first: with
			// three calls, "date ASC" yields rows 0, 1, 2 and null yields 2, 1, 0.
			boolean oldestFirst = sortOrder != null && !sortOrder.toUpperCase().contains("DESC");
			for (int i = 0; i < calls.size(); i++)
				c.addRow(calls.get(oldestFirst ? i : calls.size() - 1 - i));
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME });
		String name = contacts.get(uri.getLastPathSegment());
		// An unknown number gives an empty cursor; a known one gives one row whose _ID is always
		// 7.
		if (name != null)
			c.addRow(new Object[] { 7, name });
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
