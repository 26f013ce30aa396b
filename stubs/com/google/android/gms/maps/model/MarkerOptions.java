/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): where a new marker goes. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng m_position;

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}

	public LatLng getPosition() { return m_position; }
}
