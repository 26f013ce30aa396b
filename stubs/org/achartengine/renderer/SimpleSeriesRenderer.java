/* Stand-in for the achartengine library (not served here): colour and value labels of one series or slice. */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	public int color;
	public boolean displayChartValues;
	public int chartValuesDistance;
	public float chartValuesTextSize = 10;

	public void setColor(int color) { this.color = color; }

	public boolean isDisplayChartValues() { return displayChartValues; }

	public void setDisplayChartValues(boolean display) { displayChartValues = display; }

	/** Values whose labels would lie closer than this many pixels to the last one drawn are not labelled. */
	public void setDisplayChartValuesDistance(int distance) { chartValuesDistance = distance; }

	public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }
}
