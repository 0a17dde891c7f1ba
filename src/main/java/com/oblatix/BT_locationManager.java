package com.oblatix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

/**
 * Asks the LocationManager for updates once location is allowed, and asks the user when it is
 * not. Each fix goes to the root device as text and sets cici_appDelegate.foundUpdatedLocation.
 */
public class BT_locationManager implements LocationListener {

	private static BT_locationManager instance = null;
	private LocationManager locationManager = null;

	public static BT_locationManager getInstance(Context context) {
		if (instance == null) {
			instance = new BT_locationManager();
		}
		// Refreshed on every call from the application context, so the singleton never keeps an
		// activity.
		instance.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		return instance;
	}

	public void configureEnvironment(Activity activity) {
		BT_debugger.showIt("BT_locationManager: configureEnvironment");
		// Either permission is enough; the user is asked only when both are missing.
		if (activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
				&& activity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			// not allowed yet, ask the user (only asked at run time since Android 6, where
			// requestPermissions came). The dashboard calls us again on its next resume.
			BT_debugger.showIt("BT_locationManager: asking the user for location permission");
			// Request code 1 is what the activity's permission result receives.
			if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			return;
		}
		// every enabled provider, at most once a minute or every 50 meters
		for (String provider : locationManager.getProviders(true)) {
			try {
				locationManager.requestLocationUpdates(provider, 60000, 50, this);
				BT_debugger.showIt("BT_locationManager: requested updates from " + provider);
			} catch (Exception e) {
				BT_debugger.showIt("BT_locationManager: EXCEPTION requesting updates from " + provider + ": " + e.toString());
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		BT_debugger.showIt("BT_locationManager: onLocationChanged " + location.getLatitude() + "," + location.getLongitude());
		// Stored with full double precision, e.g. 45.1 becomes "45.1".
		cici_appDelegate.rootApp.getRootDevice().setDeviceLatitude(String.valueOf(location.getLatitude()));
		cici_appDelegate.rootApp.getRootDevice().setDeviceLongitude(String.valueOf(location.getLongitude()));
		// Both coordinates are set before the flag, so code that sees the flag also finds them.
		cici_appDelegate.foundUpdatedLocation = true;
	}
}
