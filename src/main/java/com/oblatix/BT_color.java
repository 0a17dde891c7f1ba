/*
 * Parses color text into Android color ints through Color.parseColor.
 */
package com.oblatix;

import android.graphics.Color;

public class BT_color {

	// "#90C056" -> color int
	public static int getColorFromHexString(String hexString) {
		return Color.parseColor(hexString);
	}
}
