package com.bn.app.deviceinfo;

import android.os.Build;

/**
 * Stand-in for the device's device-info library: a small working replacement written from its
 * callers.
 */
public class DeviceInfo {
	/**
	 * The device's serial number.
	 */
	public static String getDeviceId() {
		return Build.SERIAL;
	}
}
