/* Stand-in for the achartengine library (not served here): one titled series of (x, y) values. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String m_title;
	private final List<double[]> m_points = new ArrayList<double[]>();

	public XYSeries(String title) { m_title = title; }

	public void add(double x, double y) { m_points.add(new double[] { x, y }); }

	public String getTitle() { return m_title; }

	public int getItemCount() { return m_points.size(); }

	public double getX(int i) { return m_points.get(i)[0]; }

	public double getY(int i) { return m_points.get(i)[1]; }
}
