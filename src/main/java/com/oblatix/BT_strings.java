package com.oblatix;

import android.content.Context;

import org.json.JSONObject;

import java.util.UUID;

public class BT_strings {

	// a new id for every API request
	public static String fnCreateGuid() {
		// Upper case, in the same form as the app id in BT_application.
		return UUID.randomUUID().toString().toUpperCase();
	}

	// the value under name, or the default when the object or the name is missing
	public static String getJsonPropertyValue(JSONObject theJson, String name, String defaultValue) {
		if (theJson == null || !theJson.has(name)) {
			return defaultValue;
		}
		// Numbers and booleans come back as text, e.g. 5 gives "5".
		return theJson.optString(name, defaultValue);
	}

	// shared preferences in "BT_prefs", "" when unset
	public static String getPrefString(String name) {
		return cici_appDelegate.getContext().getSharedPreferences("BT_prefs", Context.MODE_PRIVATE).getString(name, "");
	}

	public static void setPrefString(String name, String value) {
		// apply writes in the background, but a read straight after already sees the new value.
		cici_appDelegate.getContext().getSharedPreferences("BT_prefs", Context.MODE_PRIVATE).edit().putString(name, value).apply();
	}
}
