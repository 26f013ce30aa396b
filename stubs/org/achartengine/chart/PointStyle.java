/* Stand-in for the achartengine library (not served here): the marker drawn at each point of a line chart. */
package org.achartengine.chart;

public enum PointStyle { CIRCLE, DIAMOND, TRIANGLE, SQUARE, POINT }
