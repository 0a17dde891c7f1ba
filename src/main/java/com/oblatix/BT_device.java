package com.oblatix;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

/**
 * The root device: an id kept for this install and the last location fix, as text ("" until
 * BT_locationManager gets one).
 */
public class BT_device {

	private String deviceLatitude = "";
	private String deviceLongitude = "";

	// made once and kept in the preferences, so it stays the same for this install
	public String getDeviceId() {
		String deviceId = BT_strings.getPrefString("deviceId");
		// Empty means never stored: the first call creates the id and saves it, and later calls
		// read it back.
		if (deviceId.length() < 1) {
			deviceId = BT_strings.fnCreateGuid();
			BT_strings.setPrefString("deviceId", deviceId);
		}
		return deviceId;
	}

	public String getDeviceLatitude() { return deviceLatitude; }
	public void setDeviceLatitude(String deviceLatitude) { this.deviceLatitude = deviceLatitude; }

	public String getDeviceLongitude() { return deviceLongitude; }
	public void setDeviceLongitude(String deviceLongitude) { this.deviceLongitude = deviceLongitude; }

	// true when the device has a GPS or network location provider
	public boolean canUseGPS() {
		LocationManager locationManager = (LocationManager) cici_appDelegate.getContext().getSystemService(Context.LOCATION_SERVICE);
		// A missing location service counts as no GPS instead of throwing.
		if (locationManager == null) {
			return false;
		}
		List<String> providers = locationManager.getAllProviders();
		// getAllProviders lists providers whether or not they are enabled, so this does not say
		// location is switched on.
		return providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER);
	}
}
