package com.oblatix;

/**
 * The app's root object (cici_appDelegate.rootApp): the signed-in user, this device, the app's
 * id that every API call sends and the start-GPS switch ("1" means on).
 */
public class BT_application {

	private BT_user rootUser = new BT_user();
	private BT_device rootDevice = new BT_device();
	/**
	 * The same value for every install; nothing in this class ever changes it.
	 */
	private String appGuid = "8C4F2B6A-3D1E-4F7A-9B2C-5E6D7A8B9C01";
	/**
	 * Starts empty, which counts as off until a setter stores "1".
	 */
	private String startLocationUpdates = "";

	public BT_user getRootUser() {
		return rootUser;
	}

	public BT_device getRootDevice() {
		return rootDevice;
	}

	public String getAppGuid() {
		return appGuid;
	}

	public String getStartLocationUpdates() {
		return startLocationUpdates;
	}

	public void setStartLocationUpdates(String startLocationUpdates) {
		this.startLocationUpdates = startLocationUpdates;
	}
}
