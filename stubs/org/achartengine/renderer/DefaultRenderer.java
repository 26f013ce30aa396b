/* Stand-in for the achartengine library (not served here): the settings of a chart and the renderers of its series. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	public String chartTitle = "";
	public float chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12;
	public int labelsColor = Color.LTGRAY, backgroundColor = Color.BLACK, legendHeight;
	public boolean applyBackgroundColor, showLabels = true, showLegend = true, clickEnabled, externalZoomEnabled;
	public float zoomRate = 1.5f;
	private int[] m_margins = { 20, 30, 10, 20 };	// top, left, bottom, right
	private final List<SimpleSeriesRenderer> m_renderers = new ArrayList<SimpleSeriesRenderer>();

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) { m_renderers.add(renderer); }

	public int getSeriesRendererCount() { return m_renderers.size(); }

	public SimpleSeriesRenderer getSeriesRendererAt(int i) { return m_renderers.get(i); }

	public void setChartTitle(String title) { chartTitle = title; }

	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }

	public void setLabelsTextSize(float size) { labelsTextSize = size; }

	public void setLegendTextSize(float size) { legendTextSize = size; }

	public void setLabelsColor(int color) { labelsColor = color; }

	public void setBackgroundColor(int color) { backgroundColor = color; }

	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

	public boolean isShowLabels() { return showLabels; }

	public void setShowLabels(boolean show) { showLabels = show; }

	public void setShowLegend(boolean show) { showLegend = show; }

	/** The least height of the legend; it grows to hold all its entries. */
	public void setLegendHeight(int height) { legendHeight = height; }

	/** The legend always fits its entries here. */
	public void setFitLegend(boolean fit) { }

	/** The view never scrolls by itself, so it suits a scrolling parent either way. */
	public void setInScroll(boolean inScroll) { }

	/** Only a click-enabled chart answers the point under the last touch. */
	public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }

	public void setZoomRate(float rate) { zoomRate = rate; }

	/** Only then do the view's zoomIn and zoomOut change its scale. */
	public void setExternalZoomEnabled(boolean enabled) { externalZoomEnabled = enabled; }

	public int[] getMargins() { return m_margins; }

	public void setMargins(int[] margins) { m_margins = margins; }
}
