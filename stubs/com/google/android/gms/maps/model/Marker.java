/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): a marker on the
   map, kept in its map's list until removed. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public class Marker {
	private final LatLng m_position;
	private final List<Marker> m_owner;
	private final View m_view;
	private String m_title, m_snippet;

	/** owner: the map's marker list; view: the map view, redrawn on removal. */
	public Marker(LatLng position, List<Marker> owner, View view) {
		m_position = position;
		m_owner = owner;
		m_view = view;
	}

	public LatLng getPosition() { return m_position; }

	public String getTitle() { return m_title; }

	public void setTitle(String title) { m_title = title; }

	public String getSnippet() { return m_snippet; }

	public void setSnippet(String snippet) { m_snippet = snippet; }

	public void remove() {
		m_owner.remove(this);
		m_view.invalidate();
	}
}
