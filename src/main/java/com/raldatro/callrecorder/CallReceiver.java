/*
 * Follows one call across separate broadcasts. The outgoing-call broadcast or the ringing state
 * stores the number and direction in static fields, with 0 for outgoing and 1 for incoming.
 * Off-hook starts CallService with them, but only while the "switch" preference is on. Idle
 * broadcasts "CallState" with record 2 and the same number and type. Dialing or ringing must come
 * before off-hook, or the service gets the previous call's values.
 */
package com.raldatro.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/** Starts CallService when a call is picked up and tells it the call's end with "CallState". */
public class CallReceiver extends BroadcastReceiver {

	// kept between broadcasts: each one gets a new receiver
	private static String number = "";
	private static int type = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// A null extra becomes "", so the service and the end broadcast never carry a null
			// number.
			number = orEmpty(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			type = 0;
			return;
		}

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			number = orEmpty(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			type = 1;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("switch", false)) {
				Intent service = new Intent(context, CallService.class);
				service.putExtra("number", number);
				service.putExtra("type", type);
				context.startService(service);
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			Intent end = new Intent("CallState");
			end.putExtra("record", 2);
			end.putExtra("number", number);
			end.putExtra("type", type);
			context.sendBroadcast(end);
		}
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
