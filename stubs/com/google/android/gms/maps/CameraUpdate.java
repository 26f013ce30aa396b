/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): a move of the
   map's camera, to a target at a zoom or by a zoom step. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
