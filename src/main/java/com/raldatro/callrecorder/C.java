package com.raldatro.callrecorder;

/** Shared constants. */
public class C {
	/** Folder of the recordings under external storage, ending in "/". */
	public static final String folder = "CallRecords/";
}
