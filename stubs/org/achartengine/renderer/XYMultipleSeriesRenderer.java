/* Stand-in for the achartengine library (not served here): the axes, ranges and labels of a bar or line chart. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	public enum Orientation { HORIZONTAL }

	public String xTitle = "", yTitle = "";
	public double xMin, xMax = 1, yMin, yMax = 1;
	public int xLabels = 5, yLabels = 5;
	public final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	public int axesColor = Color.LTGRAY, marginsColor, xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
	public Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.RIGHT;
	public float yLabelsPadding, xLabelsAngle;
	public double barSpacing;

	/** Only the horizontal orientation (x across, y up) is drawn. */
	public void setOrientation(Orientation orientation) { }

	public void setXTitle(String title) { xTitle = title; }

	public void setYTitle(String title) { yTitle = title; }

	public void setXAxisMin(double min) { xMin = min; }

	public void setXAxisMax(double max) { xMax = max; }

	public void setYAxisMin(double min) { yMin = min; }

	public void setYAxisMax(double max) { yMax = max; }

	public void setAxesColor(int color) { axesColor = color; }

	/** Number of numeric labels on the x axis; 0 leaves only the text labels. */
	public void setXLabels(int count) { xLabels = count; }

	public void setYLabels(int count) { yLabels = count; }

	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }

	public void setMarginsColor(int color) { marginsColor = color; }

	public void setXLabelsColor(int color) { xLabelsColor = color; }

	/** There is one y scale here, so scale is not used. */
	public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }

	public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }

	public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }

	public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }

	public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }

	/** Space between bar groups, as a share of a group's width. */
	public void setBarSpacing(double spacing) { barSpacing = spacing; }
}
