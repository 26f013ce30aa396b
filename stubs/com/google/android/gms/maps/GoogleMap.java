/* Stand-in for Google Play services maps (its map is drawn by the Play services app, absent here): a plain map
   view in Web Mercator, a grid with the markers added; a drag moves it, a tap on a marker calls onMarkerClick
   (and, unless that consumes it, shows the marker's info window and centres on it), another tap calls
   onMapClick and a long press onMapLongClick at the point touched. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final View view;
	private final List<Marker> m_markers = new ArrayList<Marker>();
	private final float m_density;
	private LatLng m_target = new LatLng(0, 0);
	private float m_zoom = 2;
	private Marker m_info;
	private View m_info_view;
	private OnMapClickListener m_click;
	private OnMapLongClickListener m_long_click;
	private OnMarkerClickListener m_marker_click;
	private InfoWindowAdapter m_adapter;

	GoogleMap(Context context) {
		view = new MapView(context);
		m_density = context.getResources().getDisplayMetrics().density;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), m_markers, view);
		m_markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			m_target = update.target;
			// A target move takes its zoom exactly as given, with no clamping, while the zoom
			// steps on the next line are held to 0..21; the real map holds every zoom to its own
			// zoom range.
			m_zoom = update.zoom;
		} else
			m_zoom = Math.max(0, Math.min(21, m_zoom + update.zoom));
		view.invalidate();
	}

	/** Moves at once; there is no animation here. */
	public void animateCamera(CameraUpdate update) { moveCamera(update); }

	public void clear() {
		m_markers.clear();
		m_info = null;
		view.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) { m_click = listener; }

	public void setOnMapLongClickListener(OnMapLongClickListener listener) { m_long_click = listener; }

	public void setOnMarkerClickListener(OnMarkerClickListener listener) { m_marker_click = listener; }

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { m_adapter = adapter; }

	// Web Mercator: world pixel coordinates at the current zoom
	private double world() { return 256 * m_density * Math.pow(2, m_zoom); }

	private double wx(double lng) { return (lng + 180) / 360 * world(); }

	private double wy(double lat) {
		double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world();
	}

	private float sx(LatLng p) { return (float) (view.getWidth() / 2.0 + wx(p.longitude) - wx(m_target.longitude)); }

	private float sy(LatLng p) { return (float) (view.getHeight() / 2.0 + wy(p.latitude) - wy(m_target.latitude)); }

	private LatLng at(float x, float y) {
		double px = (wx(m_target.longitude) + x - view.getWidth() / 2.0) / world();
		double py = (wy(m_target.latitude) + y - view.getHeight() / 2.0) / world();
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py)))), px * 360 - 180);
	}

	private View info_view(Marker marker) {
		View v = m_adapter == null ? null : m_adapter.getInfoWindow(marker);
		if (v == null && m_adapter != null) v = m_adapter.getInfoContents(marker);
		if (v == null && marker.getTitle() != null) {
			TextView tv = new TextView(view.getContext());
			tv.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			v = tv;
		}
		if (v != null) {
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		return v;
	}

	private class MapView extends View {
		private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final GestureDetector m_gesture;

		MapView(Context context) {
			super(context);
			// Only drag, tap and long press are handled, so there is no pinch or double-tap zoom
			// here, unlike the real map, whose default gestures zoom.
			m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) { return true; }

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					m_target = at(getWidth() / 2f + dx, getHeight() / 2f + dy);
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					tap(e.getX(), e.getY());
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (m_long_click != null) m_long_click.onMapLongClick(at(e.getX(), e.getY()));
				}
			});
		}

		private void tap(float x, float y) {
			float pin = 16 * m_density;

			// the last added marker lies on top
			for (int i = m_markers.size() - 1; i >= 0; i--) {
				Marker mk = m_markers.get(i);
				if (Math.hypot(sx(mk.getPosition()) - x, sy(mk.getPosition()) - pin / 2 - y) < pin) {
					if (m_marker_click == null || !m_marker_click.onMarkerClick(mk)) {
						m_info = mk;
						m_info_view = info_view(mk);
						m_target = mk.getPosition();
					}
					invalidate();
					return;
				}
			}
			m_info = null;
			invalidate();
			if (m_click != null) m_click.onMapClick(at(x, y));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return m_gesture.onTouchEvent(event);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			float step = 64 * m_density, pin = 16 * m_density;
			float ox = (float) ((wx(m_target.longitude) - w / 2.0) % step + step) % step;
			float oy = (float) ((wy(m_target.latitude) - h / 2.0) % step + step) % step;

			canvas.drawColor(Color.rgb(232, 228, 216));
			m_paint.setColor(Color.rgb(200, 196, 186));
			for (float x = -ox; x < w; x += step) canvas.drawLine(x, 0, x, h, m_paint);
			for (float y = -oy; y < h; y += step) canvas.drawLine(0, y, w, y, m_paint);

			for (Marker mk : m_markers) {
				float x = sx(mk.getPosition()), y = sy(mk.getPosition());
				m_paint.setColor(Color.rgb(200, 40, 40));
				m_paint.setStrokeWidth(3 * m_density);
				canvas.drawLine(x, y, x, y - pin / 2, m_paint);
				canvas.drawCircle(x, y - pin, pin / 2, m_paint);
			}
			m_paint.setStrokeWidth(0);

			if (m_info != null && m_info_view != null && m_markers.contains(m_info)) {
				float x = sx(m_info.getPosition()) - m_info_view.getWidth() / 2f;
				float y = sy(m_info.getPosition()) - 2 * pin - m_info_view.getHeight();
				m_paint.setColor(Color.WHITE);
				canvas.drawRect(x - 8, y - 8, x + m_info_view.getWidth() + 8, y + m_info_view.getHeight() + 8, m_paint);
				canvas.save();
				canvas.translate(x, y);
				m_info_view.draw(canvas);
				canvas.restore();
			}

			// The camera's latitude, longitude and zoom are printed in the bottom-left corner,
			// which the real map does not draw.
			m_paint.setColor(Color.DKGRAY);
			m_paint.setTextSize(12 * m_density);
			canvas.drawText(String.format("%.5f, %.5f  z%.0f", m_target.latitude, m_target.longitude, m_zoom), 8, h - 8, m_paint);
		}
	}
}
