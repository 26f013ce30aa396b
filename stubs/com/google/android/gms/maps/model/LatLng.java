/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): a point in degrees. */
package com.google.android.gms.maps.model;

public class LatLng {
	public final double latitude, longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
