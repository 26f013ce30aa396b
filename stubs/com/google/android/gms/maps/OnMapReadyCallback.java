/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): receives the map once it is ready. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
