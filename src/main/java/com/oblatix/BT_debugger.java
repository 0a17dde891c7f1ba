package com.oblatix;

import android.util.Log;

public class BT_debugger {

	// writes to the log only while the delegate says debug info is on
	public static void showIt(String theMessage) {
		if (cici_appDelegate.showDebugInfo) {
			// Every message uses this one tag, so filter the log on "BT_debugger".
			Log.i("BT_debugger", theMessage);
		}
	}
}
