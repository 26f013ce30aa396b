/* Stand-in for the achartengine library (not served here): a view that draws the dataset and renderer it is
   given plainly with Canvas (one bar, point or pie slice per value, with its label), changes its scale on the
   zoom calls and answers the point under the last touch. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Holds one dataset with its renderer: an XY dataset drawn as lines or as side-by-side bars, or a
 * category series drawn as a pie. onDraw measures the legend first, then draw_xy or draw_pie sets
 * m_area, the visible ranges and m_radius. getCurrentSeriesAndPoint reads those same fields later,
 * so a hit test answers from the latest drawing. The zoom methods change only m_zoom and ask for a
 * redraw.
 */
public class GraphicalView extends View {
	private XYMultipleSeriesDataset m_xy;
	private XYMultipleSeriesRenderer m_xyr;
	private CategorySeries m_pie;
	private final DefaultRenderer m_r;
	private boolean m_bar;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// geometry of the last drawing, used by the hit test
	private final RectF m_area = new RectF();
	private double m_x0, m_x1, m_y0, m_y1;
	private float m_radius;
	private double m_zoom = 1;
	private float m_tx = -1, m_ty = -1;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean bar) {
		super(context);
		m_xy = dataset;
		m_xyr = renderer;
		m_r = renderer;
		m_bar = bar;
	}

	GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		super(context);
		m_pie = dataset;
		m_r = renderer;
	}

	public void zoomIn() {
		if (m_r.externalZoomEnabled) m_zoom *= m_r.zoomRate;
		repaint();
	}

	public void zoomOut() {
		if (m_r.externalZoomEnabled) m_zoom /= m_r.zoomRate;
		repaint();
	}

	public void zoomReset() {
		m_zoom = 1;
		repaint();
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unlike achartengine, whose view pans and zooms on touch when the renderer enables it,
		// this stub never pans or zooms by touch. It records the position of every touch event,
		// not only the press.
		if (m_r.clickEnabled) {
			m_tx = event.getX();
			m_ty = event.getY();
		}
		return super.onTouchEvent(event);
	}

	/** The bar, point or slice under the last touch, or null when the touch hit none. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (m_tx < 0) return null;
		if (m_pie != null) {
			float dx = m_tx - m_area.centerX(), dy = m_ty - m_area.centerY();
			if (Math.hypot(dx, dy) > m_radius) return null;
			double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360, start = 0, total = pie_total();
			for (int i = 0; i < m_pie.getItemCount(); i++) {
				start += sweep(i, total);
				if (angle < start) return new SeriesSelection(i);
			}
			return null;
		}
		if (m_tx < m_area.left || m_tx > m_area.right || m_ty > getHeight()) return null;
		// the nearest x within half a unit of the touch
		int best = -1;
		double dist = m_area.width() / (m_x1 - m_x0) / 2;
		for (int s = 0; s < m_xy.getSeriesCount(); s++) {
			XYSeries ser = m_xy.getSeriesAt(s);
			for (int i = 0; i < ser.getItemCount(); i++) {
				double d = Math.abs(px(ser.getX(i)) - m_tx);
				if (d <= dist) {
					dist = d;
					best = i;
				}
			}
		}
		return best < 0 ? null : new SeriesSelection(best);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		int n = m_pie != null ? m_pie.getItemCount() : m_xy.getSeriesCount();
		int[] m = m_r.getMargins();
		String[] names = new String[n];
		int[] colors = new int[n];

		for (int i = 0; i < n; i++) {
			String name = m_pie != null ? m_pie.getCategory(i) : m_xy.getSeriesAt(i).getTitle();
			names[i] = name == null ? "" : name;
			colors[i] = color(i);
		}
		float legend_h = m_r.showLegend ? Math.max(m_r.legendHeight, legend(null, names, colors, 0, w)) : 0;

		if (m_r.applyBackgroundColor) canvas.drawColor(m_xyr != null ? m_xyr.marginsColor : m_r.backgroundColor);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setStrokeWidth(2);
		if (m_r.chartTitle != null) {
			m_paint.setTextAlign(Paint.Align.CENTER);
			m_paint.setTextSize(m_r.chartTitleTextSize);
			m_paint.setColor(m_r.labelsColor);
			canvas.drawText(m_r.chartTitle, w / 2f, (m[0] + m_r.chartTitleTextSize) / 2, m_paint);
		}
		if (m_pie != null) draw_pie(canvas, w, h - legend_h, m);
		else draw_xy(canvas, w, h - legend_h, m);
		if (m_r.showLegend) legend(canvas, names, colors, h - legend_h, w);
	}

	private void draw_xy(Canvas canvas, int w, float h, int[] m) {
		XYMultipleSeriesRenderer r = m_xyr;
		float size = r.labelsTextSize;

		m_area.set(m[1], m[0], w - m[3], h - m[2] - (r.xLabelsAngle == 0 ? size * 1.5f : 0));
		if (r.applyBackgroundColor) {
			m_paint.setColor(r.backgroundColor);
			canvas.drawRect(m_area, m_paint);
		}
		// zoom narrows x about its centre and y up from its minimum
		double xc = (r.xMin + r.xMax) / 2, xs = (r.xMax - r.xMin) / 2 / m_zoom;
		m_x0 = xc - xs;
		m_x1 = xc + xs;
		// achartengine zooms both axes about the centre of the visible range, whereas here y keeps
		// its minimum and shrinks only from the top.
		m_y0 = r.yMin;
		m_y1 = r.yMin + (r.yMax - r.yMin) / m_zoom;
		if (m_x1 <= m_x0) m_x1 = m_x0 + 1;
		if (m_y1 <= m_y0) m_y1 = m_y0 + 1;
		float base = py(Math.max(m_y0, Math.min(m_y1, 0)));

		m_paint.setColor(r.axesColor);
		canvas.drawLine(m_area.left, m_area.top, m_area.left, m_area.bottom, m_paint);
		canvas.drawLine(m_area.left, base, m_area.right, base, m_paint);

		m_paint.setTextSize(size);
		m_paint.setTextAlign(r.yLabelsAlign);
		m_paint.setColor(r.yLabelsColor);
		for (int i = 0; r.yLabels > 0 && i <= r.yLabels; i++) {
			double v = m_y0 + (m_y1 - m_y0) * i / r.yLabels;
			canvas.drawText(fmt(v), m_area.left - r.yLabelsPadding, py(v) - 2, m_paint);
		}
		m_paint.setTextAlign(r.xLabelsAlign);
		m_paint.setColor(r.xLabelsColor);
		float ly = m_area.bottom + size + 2;
		for (Map.Entry<Double, String> e : r.xTextLabels.subMap(m_x0, true, m_x1, true).entrySet())
			x_label(canvas, px(e.getKey()), ly, e.getValue());
		for (int i = 0; r.xLabels > 0 && i <= r.xLabels; i++) {
			double v = m_x0 + (m_x1 - m_x0) * i / r.xLabels;
			x_label(canvas, px(v), ly, fmt(v));
		}
		m_paint.setColor(r.labelsColor);
		m_paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(r.yTitle, m_area.left, m_area.top - 4, m_paint);
		m_paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(r.xTitle, m_area.right, ly + size, m_paint);

		int n = m_xy.getSeriesCount();
		float unit = (float) (m_area.width() / (m_x1 - m_x0)), group = (float) (unit / (1 + r.barSpacing)), bw = group / Math.max(n, 1);
		canvas.save();
		canvas.clipRect(m_area);
		for (int s = 0; s < n; s++) {
			XYSeries ser = m_xy.getSeriesAt(s);
			SimpleSeriesRenderer sr = r.getSeriesRendererAt(s);
			float last_label = -Float.MAX_VALUE, ox = 0, oy = 0;

			for (int i = 0; i < ser.getItemCount(); i++) {
				float x = px(ser.getX(i)), y = py(ser.getY(i));

				m_paint.setColor(sr.color);
				if (m_bar) {
					// the bars of one x stand side by side, series by series
					x = x - group / 2 + s * bw;
					canvas.drawRect(x, Math.min(y, base), x + bw, Math.max(y, base), m_paint);
					x += bw / 2;
				} else {
					if (i > 0) canvas.drawLine(ox, oy, x, y, m_paint);
					point(canvas, sr instanceof XYSeriesRenderer ? ((XYSeriesRenderer) sr).pointStyle : PointStyle.POINT, x, y);
					ox = x;
					oy = y;
				}
				if (sr.displayChartValues && x - last_label >= sr.chartValuesDistance) {
					m_paint.setColor(r.labelsColor);
					m_paint.setTextAlign(Paint.Align.CENTER);
					m_paint.setTextSize(sr.chartValuesTextSize);
					canvas.drawText(fmt(ser.getY(i)), x, Math.min(y, base) - 4, m_paint);
					last_label = x;
				}
			}
		}
		canvas.restore();
	}

	private void draw_pie(Canvas canvas, int w, float h, int[] m) {
		m_area.set(m[1], m[0], w - m[3], h - m[2]);
		m_radius = (float) (Math.min(m_area.width(), m_area.height()) / 2 * 0.7 * m_zoom);
		float cx = m_area.centerX(), cy = m_area.centerY(), start = 0;
		RectF oval = new RectF(cx - m_radius, cy - m_radius, cx + m_radius, cy + m_radius);
		double total = pie_total();

		m_paint.setTextSize(m_r.labelsTextSize);
		for (int i = 0; i < m_pie.getItemCount(); i++) {
			float sweep = sweep(i, total);

			m_paint.setColor(color(i));
			canvas.drawArc(oval, start, sweep, true, m_paint);
			if (m_r.showLabels) {
				double a = Math.toRadians(start + sweep / 2);
				m_paint.setColor(m_r.labelsColor);
				m_paint.setTextAlign(Math.cos(a) < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
				canvas.drawText(m_pie.getCategory(i), cx + (float) Math.cos(a) * m_radius * 1.1f,
						cy + (float) Math.sin(a) * m_radius * 1.1f, m_paint);
			}
			start += sweep;
		}
	}

	/** Lays the legend out in rows from top (drawing it when canvas is given); returns its height. */
	private float legend(Canvas canvas, String[] names, int[] colors, float top, int w) {
		float size = m_r.legendTextSize, x = 10, y = top + size * 1.2f;

		m_paint.setTextSize(size);
		m_paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < names.length; i++) {
			float iw = size + m_paint.measureText(names[i]);
			if (x > 10 && x + iw > w - 10) {
				x = 10;
				y += size * 1.4f;
			}
			if (canvas != null) {
				m_paint.setColor(colors[i]);
				canvas.drawRect(x, y - size * 0.7f, x + size * 0.7f, y, m_paint);
				m_paint.setColor(m_r.labelsColor);
				canvas.drawText(names[i], x + size, y, m_paint);
			}
			x += iw + size;
		}
		return names.length == 0 ? 0 : y - top + size * 0.5f;
	}

	private void x_label(Canvas canvas, float x, float y, String text) {
		canvas.save();
		canvas.rotate(m_xyr.xLabelsAngle, x, y);
		canvas.drawText(text, x, y, m_paint);
		canvas.restore();
	}

	private void point(Canvas canvas, PointStyle style, float x, float y) {
		float s = 4 * getResources().getDisplayMetrics().density;

		if (style == PointStyle.CIRCLE) canvas.drawCircle(x, y, s, m_paint);
		else if (style == PointStyle.SQUARE) canvas.drawRect(x - s, y - s, x + s, y + s, m_paint);
		else if (style == PointStyle.POINT) canvas.drawCircle(x, y, s / 2, m_paint);
		else {
			Path p = new Path();
			p.moveTo(x, y - s);
			if (style == PointStyle.DIAMOND) {
				p.lineTo(x + s, y);
				p.lineTo(x, y + s);
				p.lineTo(x - s, y);
			} else {
				p.lineTo(x + s, y + s);
				p.lineTo(x - s, y + s);
			}
			p.close();
			canvas.drawPath(p, m_paint);
		}
	}

	private int color(int i) {
		return m_r.getSeriesRendererAt(i % m_r.getSeriesRendererCount()).color;
	}

	private double pie_total() {
		double total = 0;
		for (int i = 0; i < m_pie.getItemCount(); i++) total += m_pie.getValue(i);
		return total;
	}

	/** A slice's angle; with a zero total every slice gets an equal share. */
	private float sweep(int i, double total) {
		return (float) (total > 0 ? m_pie.getValue(i) / total * 360 : 360.0 / m_pie.getItemCount());
	}

	private float px(double x) {
		return (float) (m_area.left + (x - m_x0) / (m_x1 - m_x0) * m_area.width());
	}

	private float py(double y) {
		return (float) (m_area.bottom - (y - m_y0) / (m_y1 - m_y0) * m_area.height());
	}

	private static String fmt(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
	}
}
