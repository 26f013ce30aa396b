/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): makes camera moves. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(target, zoom); }

	/** Without a target, zoom is a step added to the current zoom. */
	public static CameraUpdate zoomIn() { return new CameraUpdate(null, 1); }

	public static CameraUpdate zoomOut() { return new CameraUpdate(null, -1); }
}
