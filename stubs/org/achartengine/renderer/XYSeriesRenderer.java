/* Stand-in for the achartengine library (not served here): a series renderer with the marker of its points. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	public PointStyle pointStyle = PointStyle.POINT;

	public void setPointStyle(PointStyle style) { pointStyle = style; }
}
