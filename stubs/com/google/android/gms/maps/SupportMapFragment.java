/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): puts a plain
   map view into its container and hands its GoogleMap to the callback. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	private final GoogleMap m_map;

	public SupportMapFragment(ViewGroup container) {
		m_map = new GoogleMap(container.getContext());
		container.addView(m_map.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The callback runs later on the main thread, as with the real map. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(m_map);
			}
		});
	}
}
