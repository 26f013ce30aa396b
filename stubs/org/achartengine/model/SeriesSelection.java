/* Stand-in for the achartengine library (not served here): the point under the last touch of a chart. */
package org.achartengine.model;

public class SeriesSelection {
	private final int m_point;

	public SeriesSelection(int point) { m_point = point; }

	public int getPointIndex() { return m_point; }
}
