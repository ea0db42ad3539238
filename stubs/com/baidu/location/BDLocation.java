/*
 * Stand-in for the Baidu location SDK's location fix (com.baidu.location.BDLocation; the location
 * service is not rebuilt here): WanyiApplication wraps the device's last known location in it.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The address line; with no geocoder here, the coordinates themselves. */
	public String getAddrStr() {
		return latitude + "," + longitude;
	}
}
