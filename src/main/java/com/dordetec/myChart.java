/*
 * Builds achartengine chart views (bar, line or pie) from the rows of an SQL query whose text,
 * title, chart type and series selection come from a string map installed through set_map. execute
 * reads that map and the configured text sizes into shared fields, then hands off to gen_bar_chart
 * or gen_pie_chart, which query the database, fill value arrays, style a renderer and return the
 * view. Each builder also refills m_key with the row keys in cursor order and keeps its renderer
 * in a field. set_disp_chart_values works on that kept renderer, so it is meant to be called after
 * execute.
 */
package com.dordetec;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class myChart extends AbstractChart {
	private XYMultipleSeriesRenderer renderer;
	private DefaultRenderer pie_renderer;
	/**
	 * Row keys from the last chart built, in cursor order, one per row; with no rows it holds a
	 * single empty string.
	 */
	public ArrayList<String> get_key() { return m_key;}
	
	/**
	 * m_map is static, so the map set through any instance is the one every instance reads.
	 */
	public void set_map (LinkedHashMap<String, String> map) {
		m_map = map;
	}
	
    /**
     * Five copies of the same 15 colours, 75 entries in all; checked series and pie slices take
     * colours by position.
     */
    private int[] m_colors = { 
    		Color.rgb(155, 187,  89),// Green
    		Color.rgb(217, 151, 149),	 
    		Color.rgb( 96,  73, 123),
    		Color.rgb(148, 139,  84),
    		Color.rgb(228, 109,  10),
    		
    		Color.rgb( 23,  55,  93),// Blue
    		Color.rgb( 55,  96, 145),
    		Color.rgb(149,  55,  53),
    		Color.rgb(102,  51,   0),
    		Color.rgb( 49, 132, 155),
    		Color.rgb(204,  102,  0),
    		
    		Color.rgb (0, 0, 255),	     
    		Color.rgb (255, 0, 0),	     
    		Color.rgb (0, 255, 0),	     
    		Color.rgb(117, 146,  60),
    		
    		// the same 15 colors repeated
        	Color.rgb(155, 187,  89),// Green
    		Color.rgb(217, 151, 149),	 
    		Color.rgb( 96,  73, 123),
    		Color.rgb(148, 139,  84),
    		Color.rgb(228, 109,  10),
    		
    		Color.rgb( 23,  55,  93),// Blue
    		Color.rgb( 55,  96, 145),
    		Color.rgb(149,  55,  53),
    		Color.rgb(102,  51,   0),
    		Color.rgb( 49, 132, 155),
    		Color.rgb(204,  102,  0),
    		
    		Color.rgb (0, 0, 255),	     
    		Color.rgb (255, 0, 0),	     
    		Color.rgb (0, 255, 0),	     
    		Color.rgb(117, 146,  60),
    		
        	Color.rgb(155, 187,  89),// Green
    		Color.rgb(217, 151, 149),	 
    		Color.rgb( 96,  73, 123),
    		Color.rgb(148, 139,  84),
    		Color.rgb(228, 109,  10),
    		
    		Color.rgb( 23,  55,  93),// Blue
    		Color.rgb( 55,  96, 145),
    		Color.rgb(149,  55,  53),
    		Color.rgb(102,  51,   0),
    		Color.rgb( 49, 132, 155),
    		Color.rgb(204,  102,  0),
    		
    		Color.rgb (0, 0, 255),	     
    		Color.rgb (255, 0, 0),	     
    		Color.rgb (0, 255, 0),	     
    		Color.rgb(117, 146,  60),
    		
        	Color.rgb(155, 187,  89),// Green
    		Color.rgb(217, 151, 149),	 
    		Color.rgb( 96,  73, 123),
    		Color.rgb(148, 139,  84),
    		Color.rgb(228, 109,  10),
    		
    		Color.rgb( 23,  55,  93),// Blue
    		Color.rgb( 55,  96, 145),
    		Color.rgb(149,  55,  53),
    		Color.rgb(102,  51,   0),
    		Color.rgb( 49, 132, 155),
    		Color.rgb(204,  102,  0),
    		
    		Color.rgb (0, 0, 255),	     
    		Color.rgb (255, 0, 0),	     
    		Color.rgb (0, 255, 0),	     
    		Color.rgb(117, 146,  60),
    		
        	Color.rgb(155, 187,  89),// Green
    		Color.rgb(217, 151, 149),	 
    		Color.rgb( 96,  73, 123),
    		Color.rgb(148, 139,  84),
    		Color.rgb(228, 109,  10),
    		
    		Color.rgb( 23,  55,  93),// Blue
    		Color.rgb( 55,  96, 145),
    		Color.rgb(149,  55,  53),
    		Color.rgb(102,  51,   0),
    		Color.rgb( 49, 132, 155),
    		Color.rgb(204,  102,  0),
    		
    		Color.rgb (0, 0, 255),	     
    		Color.rgb (255, 0, 0),	     
    		Color.rgb (0, 255, 0),	     
    		Color.rgb(117, 146,  60),
    };

	
	/**
	 * Point styles for line series, reused in turn by series index modulo 5.
	 */
	private static PointStyle[] m_styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE, PointStyle.POINT };
	private static Map<String, String> m_map = null;
	
	/**
	 * These static sizes and counts are overwritten on each execute; the initial values only
	 * matter before the first call.
	 */
	private static int m_count = 2;
	private static int size_title = 20;
	private static int size_label = 16;
	private static int size_legend = 16;
	private static String m_inv_type = "";
	
	private ArrayList<String> m_key = new ArrayList<String>();
	private mydb m_db = dordetec.db;
	private String m_type = "";
	
	/**
	 * Toggles value labels on the current chart. For pie charts it flips slice labels; for bar and
	 * line charts it flips the first series and copies that new state to every series, so mixed
	 * states end up uniform.
	 */
	public void set_disp_chart_values() {
		if (m_type.equalsIgnoreCase("pie")) {
			if (pie_renderer != null) {
		    	boolean status = !pie_renderer.isShowLabels();
		    	pie_renderer.setShowLabels(status);
			}
		} else {
	    	// With no series renderers, status stays false and the loop does nothing.
	    	boolean status = false;
	    	int cnt = renderer.getSeriesRendererCount();
	    	
	    	if (cnt > 0) {
	    		status = !renderer.getSeriesRendererAt(0).isDisplayChartValues();
	    	}
	    	
			for (int i=0; i<cnt; i++) {
			    renderer.getSeriesRendererAt(i).setDisplayChartValues(status);
			}
		}
	}

	@Override
	public GraphicalView execute(Context context) {
		// The "type" entry picks the builder: "pie" in any case goes to the pie chart, anything
		// else to gen_bar_chart, which treats "line" specially.
		m_type = my.get_map_val(m_map, "type", ""); 
		m_inv_type = my.get_map_val(m_map, "inv_type", ""); 
		String count_str = my.get_map_val(m_map, "count", "0");
		// An empty count is replaced with "0" so parseInt gets a number and no series are read.
		if (count_str == null || count_str.equals("")) count_str = "0";
		m_count = Integer.parseInt(count_str);
		
		Resources res = context.getResources();
		String dp_name;
		
	    // Text sizes are resolved as dimen resources named "dp" plus the configured number, for
	    // example "dp16" for a title size of 16.
	    dp_name = "dp" + my.get_conf("chart_title_size", "16");;
	    size_title = res.getDimensionPixelSize(res.getIdentifier(dp_name, "dimen", my.STR_PKG));
	    

	    dp_name = "dp" + my.get_conf("chart_label_size", "10");;
	    size_label = res.getDimensionPixelSize(res.getIdentifier(dp_name, "dimen", my.STR_PKG));
	    

	    dp_name = "dp" + my.get_conf("chart_legend_size", "10");;
	    size_legend = res.getDimensionPixelSize(res.getIdentifier(dp_name, "dimen", my.STR_PKG));

		if (m_type.equalsIgnoreCase("pie")) {
			return gen_pie_chart (context);
		} else {
			return gen_bar_chart (context, m_type);
		}
	}	
		
	/**
	 * Each cursor row becomes one x position and each checked series cbN (N from 1 to m_count)
	 * reads its value from column V_N. Series indices are assigned in the order the checked flags
	 * are found, and every loop below walks cb1..cbm_count in the same order so colours, values
	 * and titles stay aligned.
	 */
	public GraphicalView gen_bar_chart(Context context, String chart_type) {
		String cb_name;
		String title_name;
		String title;
		String v_name;
		String sql = m_map.get("sql");
		double[][] values= null;
		double[][] x_values= null;
		double max_value = 0;
		double min_value = 0;
		
		int max_label_len = 0;

		Cursor c = m_db.mydb_query(sql);
		
		int headerlength = c.getCount();
		// An empty result still gets one column so the arrays have room and a "no data" label can
		// be placed.
		if (headerlength == 0) {
			headerlength = 1;
		}
	
		String buf = my.get_conf("chart_label_angle", "0");
		float label_angle = Float.parseFloat(buf); 
		buf = my.get_conf("chart_zoom_rate", "1.1");
		float zoom_rate = Float.parseFloat(buf); 
		
		int font = my.get_color(context, R.color.font);

		// count the checked series
	    int checked_count = 0;
		for (int i=1; i<=m_count; i++) {
			cb_name = "cb" + i;
			if (my.get_map_val(m_map, cb_name, "").equals("true")) {
			    checked_count++;
			}
		}
		
		int[] colors = new int[checked_count];
		PointStyle[] styles = new PointStyle[checked_count];
		
		// values and x_values are indexed [series among checked ones][row].
		values = new double[checked_count][headerlength];
		x_values = new double[checked_count][headerlength];
		int checked_id = 0;
		for (int i=1; i<=m_count; i++) {
			cb_name = "cb" + i;
			if (my.get_map_val(m_map, cb_name, "").equals("true")) {
			    // Colours are taken by checked position, not by N, so the first checked series
			    // always gets the first colour.
			    colors[checked_id] = m_colors[checked_id];
			    styles[checked_id] = m_styles[checked_id % m_styles.length];
			    checked_id++;
			}
		}	    

		renderer = buildRenderer(colors, styles);
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		// Passing 0 turns off numeric x labels; the text labels added per row are shown instead.
		renderer.setXLabels(0);
		renderer.setYLabels(10);
		int header_id = 0;
		String header;
		double my_value;
		int pos = 0; 
		String dis;
		
		m_key.clear();
		while (c.moveToNext()) {
			dis = "0";
			
			header = m_db.get_data(c, "KEY_0");
		    // A row with an empty KEY_0 falls back to KEY_1 for its label.
		    if (header.equals("")) {
		    	header = m_db.get_data(c, "KEY_1");
		    }
			// Line charts put row k at x = k, bars at x = k + 1; the axis range below matches each
			// choice.
			if (chart_type.equalsIgnoreCase("line")) {
				renderer.addXTextLabel(header_id, header);
			} else {
				renderer.addXTextLabel(header_id + 1, header);
			}
			max_label_len = Math.max(header.length(), max_label_len);
			// pos counts checked series from 1 for this row, so pos - 1 is the series index.
			pos = 1;

			for (int i=1; i<=m_count; i++) {
				cb_name = "cb" + i;
				if (my.get_map_val(m_map, cb_name, "").equals("true")) {
				    v_name = "V_" + i;
				    
					dis = m_db.get_data(c, v_name);
					// Non-numeric or empty cells are read as 0 rather than skipped, so every
					// series keeps one value per row.
					if (!my.is_number(dis)) {
						dis = "0";
					}
					if (dis==null || dis.equals(""))
						dis = "0";
					my_value = Double.parseDouble(my.my_price(dis));
				    values[pos -1][header_id] = my.my_round(my_value, 2);			
				    x_values[pos -1][header_id] = header_id;			
				    // max_value and min_value start at 0, so the y range always contains zero.
				    max_value = Math.max(max_value, values[pos -1][header_id]);
				    min_value = Math.min(min_value, values[pos -1][header_id]);
				    pos++;
				}
			}
			m_key.add(header);
		    header_id++;
		}
		if (c.getCount() == 0) {
			int id = 0;
			
			// With no rows the "no data" label goes to x = 1 for "bar" and x = 0 otherwise, and
			// the y range is fixed to 0..1.
			if (chart_type.equalsIgnoreCase("bar")) {
				id = 1;
			}
			renderer.addXTextLabel(id, context.getString(R.string.no_data));
			
			if (checked_count == 0) { 
				values = new double[1][1];
				x_values = new double[1][1];
			}
			
			m_key.add("");
			min_value = 0;
		    max_value = 1;
		}

		m_db.mydb_close_cursor(c);
		// Example with 3 rows: bars span 0.5 to 3.5 around labels at 1, 2, 3; lines span -0.5 to
		// 2.5 around labels at 0, 1, 2.
		double min_x = 0;
		double max_x = headerlength + 0.5;
		
		if (chart_type.equalsIgnoreCase("line")) {
		    max_x = headerlength - 0.5;
			min_x = -0.5;
		} else {
			min_x = 0.5;
		}
			
		
		// The y maximum is scaled by 1.1 to leave headroom above the tallest value and its label.
		setChartSettings(renderer, m_map.get("title"), "", "", min_x,
				max_x, min_value, max_value * 1.1, Color.DKGRAY, Color.BLACK);

		for (int i = 0; i < renderer.getSeriesRendererCount(); i++) {
			renderer.getSeriesRendererAt(i).setDisplayChartValues(true);
			renderer.getSeriesRendererAt(i).setDisplayChartValuesDistance(0);
			renderer.getSeriesRendererAt(i).setChartValuesTextSize(size_label);
		}
		
		boolean use_zoom = true;
		
		renderer.setClickEnabled(true);
		
		int back_color = Color.rgb(239, 235, 239);
		renderer.setBackgroundColor(back_color);
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(back_color);
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		renderer.setYLabelsPadding(-5f);
		renderer.setZoomRate(zoom_rate);
		renderer.setBarSpacing(0.5);
		renderer.setXLabelsAngle(label_angle);
		renderer.setInScroll(true);
		renderer.setExternalZoomEnabled(use_zoom);
		renderer.setXLabelsColor(font);
		renderer.setYLabelsColor(0, font);
	    renderer.setChartTitleTextSize(size_title);
	    renderer.setLabelsTextSize(size_label);
		renderer.setLegendTextSize(size_legend);
		renderer.setFitLegend(true);

		int[] margins = renderer.getMargins();
		// Example: a title size of 20 gives a top margin of 40; sizes below 16 are held at 32.
		margins[0] = Math.max(size_title * 2, 32);
		margins[1] = 10;
		margins[2] = size_legend + 5;
		
		// Slanted labels need room for their length: size_label 16 and a longest label of 8
		// characters give a bottom margin of 16 * 9 + 5 = 149.
		if (label_angle != 0 && max_label_len > 0) {
			margins[2] = size_label * (max_label_len + 1) + 5;
		}
			
		renderer.setMargins(margins);

		// Positive angles align labels left, negative right, zero centered.
		if (label_angle == 0) {
			renderer.setXLabelsAlign(Paint.Align.CENTER);
		} else if (label_angle > 0) {
			renderer.setXLabelsAlign(Paint.Align.LEFT);
		} else {
			renderer.setXLabelsAlign(Paint.Align.RIGHT);
		}
		
		checked_id = 0;
		List<double[]> x = new ArrayList<double[]>();
		String[] titles = new String[checked_count];
		List<double[]> my_values = new ArrayList<double[]>();

		// Titles come from titleN for each checked cbN, in the same order as the values.
		for (int i=1; i<=m_count; i++) {
			cb_name = "cb" + i;
			if (my.get_map_val(m_map, cb_name, "").equals("true")) {
			    title_name = "title" + i;
				title = m_map.get(title_name);
				titles[checked_id] = title;				
				x.add(x_values[checked_id]);
				my_values.add(values[checked_id]);
				checked_id++;
			}
		}

		if (chart_type.equalsIgnoreCase("line")) {
			// Line charts take the explicit x arrays; bar charts place values by index and ignore
			// x_values.
			return ChartFactory.getLineChartView(context, buildDataset(titles, x, my_values), renderer);
		} else {
			return ChartFactory.getBarChartView(context, buildBarDataset(titles, my_values), renderer, BarChart.Type.DEFAULT);
		}
	}	

	/**
	 * Builds one slice per cursor row, named from KEY_1, and appends its percentage of the total
	 * and its raw value to the slice name.
	 */
	public GraphicalView gen_pie_chart(Context context) {
		String sql = m_map.get("sql");
		Cursor c = m_db.mydb_query(sql);
		String key;
		String my_data;
		int length = c.getCount();

		if (length == 0) length = 1;
		
		int colors[] = new int[length];
		String names[] = new String[length];
		double values[] = new double[length];
		String buf = my.get_conf("chart_zoom_rate", "1.1");
		float zoom_rate = Float.parseFloat(buf); 
		int color_count = m_colors.length;
		double max_value = 0;
		double min_value = 0;
		double total = 0;
		m_key.clear();
		int pos = 0;

		while (c.moveToNext()) {
			key = m_db.get_data(c, "KEY_1");
			
			// The profit and loss inventory types always read V_1; other types read V_1 when
			// CAT_TYPE is "1" and V_2 otherwise.
			if (m_inv_type.equals(my.INV_TYPE_STK_PROFIT) ||
				m_inv_type.equals(my.INV_TYPE_STK_LOSS)) {
			    my_data = m_db.get_data(c, "V_1");
			} else {
			    if (m_db.get_data(c, "CAT_TYPE").equals("1"))
			        my_data = m_db.get_data(c, "V_1");
			    else
			    	my_data = m_db.get_data(c, "V_2");
			}
			
			names[pos] = key;
		    // Missing or non-numeric values count as 0, so the slice stays in the legend.
		    if (my_data == null || my_data.equals("") || my.is_number(my_data)==false) {
		    	my_data = "0";
		    }
	    	values[pos] = Double.parseDouble(my_data);
	    	total += values[pos];
	    	max_value = Math.max(max_value, values[pos]);
	    	min_value = Math.min(min_value, values[pos]);
		    m_key.add(key);
		    pos++;
		}
		if (c.getCount() == 0) {
			names[0] = context.getString(R.string.no_data);
			values[0] = 0;
			// With no rows, total is set to 100 so the single zero slice computes 0% instead of
			// dividing by zero.
			total = 100;
		}
		m_db.mydb_close_cursor(c);

		for (int i=0; i<length; i++) {
			// Past the end of m_colors the index wraps back by one table length.
			if (i < color_count) 
				colors[i] = m_colors[i];
			else 
				colors[i] = m_colors[i - color_count];
			
		   	// Example: values 30 and 10 give a total of 40, so the first slice shows 30 * 100 / 40
		   	// = 75 percent.
		   	names[i] += " (" + my.math_round(values[i] *100/total, 1) + "%" + 
		   		 ", " + values[i] + ")";
		}	    

		pie_renderer = buildCategoryRenderer(colors);
		pie_renderer.setClickEnabled(true);
	    boolean use_zoom = true;

		int back_color = Color.rgb(239, 235, 239);
	    pie_renderer.setBackgroundColor(back_color);
	    pie_renderer.setApplyBackgroundColor(true);
	    pie_renderer.setChartTitleTextSize(size_title);
	    pie_renderer.setLabelsTextSize(size_label);
		pie_renderer.setLegendTextSize(size_legend);
		pie_renderer.setShowLabels(true);
		pie_renderer.setLabelsColor(Color.BLACK);
		pie_renderer.setShowLegend(true);
		
		int legend_height = 40;
		// Up to 2 slices use a 40 legend height; more grow it by 10 per slice, for example 5
		// slices give 60.
		if (length > 2) {
			legend_height = (length + 1) * 10;
		}

		pie_renderer.setLegendHeight(legend_height);
		pie_renderer.setFitLegend(true);
		
	    pie_renderer.setInScroll(true);
	    pie_renderer.setZoomRate(zoom_rate);
	    pie_renderer.setExternalZoomEnabled(use_zoom);
		
	    int[] margins = pie_renderer.getMargins();
	    margins[0] = 30;
	    pie_renderer.setMargins(margins);
	    String title = m_map.get("title");
	    pie_renderer.setChartTitle(title);
		return ChartFactory.getPieChartView(context, buildCategoryDataset(names, values), pie_renderer);
	}	
	
	/**
	 * Both descriptors return empty strings.
	 */
	public String getName() {
		return "";
	}
	
	public String getDesc() {
		return "";
	}
}
