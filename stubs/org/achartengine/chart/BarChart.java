/* Stand-in for the achartengine library (not served here): the bar chart type named by ChartFactory.getBarChartView. */
package org.achartengine.chart;

public class BarChart {
	public enum Type { DEFAULT }
}
