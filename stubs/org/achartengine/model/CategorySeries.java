/* Stand-in for the achartengine library (not served here): the named values of a pie chart. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final List<String> m_names = new ArrayList<String>();
	private final List<Double> m_values = new ArrayList<Double>();

	public void add(String category, double value) {
		m_names.add(category);
		m_values.add(value);
	}

	public int getItemCount() { return m_names.size(); }

	public String getCategory(int i) { return m_names.get(i); }

	public double getValue(int i) { return m_values.get(i); }
}
