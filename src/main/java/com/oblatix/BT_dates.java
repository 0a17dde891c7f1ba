package com.oblatix;

public class BT_dates {

	// seconds since 1970, as text
	public static String fnGetDateNowUNIX() {
		// Integer division drops the milliseconds: 1700000000999 ms gives "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
