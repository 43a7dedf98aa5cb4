/*
 * Declares an empty public class with no fields or methods.
 */
package com.raldatro.callrecorder;

public class FragmentA {
	
}
