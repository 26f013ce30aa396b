package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener {

	private mydb    	    m_db;															// database connection
	private Spinner  		spShowType, spSum, spGroupType, spCury, spCuryAcc, spType;		// controls
	private Spinner  		spCatApp, spAnyItem, spStock, spCat, spItem, spAcc, spAccIn, spProject;	// controls
	private EditText  		txtQuery;														// controls
	private String			sql;															// any sql
	private String			m_date_s, m_date_e, m_app_id;									// selected date, sepcific screen
	private String[][] 		aShowType;														// controls data
	private String[][] 		aSum;															// controls data
	private String[][] 		aGroupType;														// controls data
	private String[][] 		aCury;															// controls data
	private String[][] 		aCuryAcc;														// controls data
	private String[][] 		aType;															// controls data
	private String[][] 		aCatApp;														// controls data
	private String[][] 		aAnyItem;														// controls data
	private String[][] 		aStock;															// controls data
	private boolean[]		m_cbs	  = new boolean [21];									// custom checkboxes
	private static Map<String,String> m_map;												// map display fields
	private ToggleButton	btnChart;														// is show chart or graph
	private List<String>	m_query	  = new ArrayList<String>();							// list of saved query
	private String			m_chart_type = "pie";											// default chart to pie
	private static boolean	m_is_project = false;											// calculate for current project
	private static boolean	m_is_qry_by_template = false;									// template caused the query. we let application to change controls, don't recursively call template
	private static int		m_query_idx = 0;												// current query index
	private static boolean	m_is_query_back = false;										// you cannot query back before
	private static View		m_chart_ctrl = null;											// pointer to chart controls panel for our biz
	
	/**********************************************************************************
	 * query by template
	 **********************************************************************************/
	private void do_template_query (String idx) {
		String [] aList;
		
		// get query string
		this.sql = "select map_name_01 from APP_MAP where sn = '" + idx + "' ";
		aList = m_db.get_sql_val(sql).split(";");		// get string
		
		// looping query string
		m_is_qry_by_template = true;
		String p_chart = "";
		for (int i = 0; i < aList.length; i ++) {
			String [] aList2 = aList[i].split(":");
			// Entries without a value, including the empty piece after the final ";", are skipped.
			if (aList2.length < 2) { continue; };
			String name = aList2[0];
			String val = aList2[1];
			// if it is chart, special handling
			if (name.equals("p_chart")) { p_chart = val; continue; } 

			if (name.equals("p_chart_type")) { 
				m_chart_type = val;
				// redraw chart controls panel
				if (m_chart_ctrl != null) {
					my.set_ctrl_val(m_chart_ctrl.findViewById(R.id.rgType), m_chart_type, (String[][]) null);
				};
				continue; 
			} 

			if ((name.equals("p_chart_cbs")) && (val.contains(","))) { 
				String[] aList3 = val.split(",");
				// reset all checkbox to false first, then change the value
				for (int x = 0; x < m_cbs.length; x ++) { m_cbs[x] = false; };
				// the last character might be , which will make "" value if we use split directly
				for (int k = 0; k < aList3.length-1; k ++) { m_cbs[Integer.parseInt(aList3[k])-1] = true; };
			} 

			// A stored project filter is ignored unless this screen is working in project mode.
			if ((!m_is_project) && (name.equals("p_project"))) { continue; };
			// change the value
			View ctrl = get_adv_ctrl(name);
			if (ctrl != null) {
				String[][] table = (String[][]) ctrl.getTag(R.id.FIELD_TAG);
				// m_map is updated together with the control, so both hold the value being
				// applied.
				m_map.put(name, val);
				my.set_ctrl_val(ctrl, val, table);
			};
		};
		
		// draw chart if we must
		if (p_chart.equals("true")) { btnChart.setChecked(true); gen_chart(true); }
		else					   	{ btnChart.setChecked(false); init_data(true); };
		my.set_togglebtn_color (this, btnChart);
		m_is_qry_by_template = false;
	};


	/**********************************************************************************
	 * show query templates
	 **********************************************************************************/
	private void show_template () {
		this.pick_data ("qry_template", m_app_id, my.MAP_ID_QRY_TEMPLATE);
	};
	/**********************************************************************************
	 * save query template
	 **********************************************************************************/
	private void save_template () {
		// popup to ask for the template name
        AlertDialog.Builder alert = new AlertDialog.Builder(this); 
        alert.setMessage(getString(R.string.pls_input_tpl_name)); 
        // input box
        final EditText input = new EditText(this); 
        alert.setView(input);
        // button for complete
        alert.setPositiveButton(getString(R.string.complete),
        		new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// get value
        				String val = input.getText().toString();
        				// if no data, exit
        				if (val.equals("")) {
        					// An empty name only shows the prompt again as a message, and nothing
        					// is saved.
        					my.show_msg(query.this, "", getString(R.string.pls_input_tpl_name));
        				} else do_save_template (val);
        			}
        	}); 
        // button for cancel
        alert.setNegativeButton(getString(R.string.cancel), null); 
        // show modal
        alert.show(); 
	};
	/**
	 * Saves the current filters as a named template row in APP_MAP under MAP_ID_QRY_TEMPLATE,
	 * tagged with this screen's m_app_id. Unlike save_query, it leaves out p_date_s, p_date_e and
	 * p_show_type, so applying a template keeps the current date range and show type.
	 */
	private void do_save_template (String name) {
		String query = "";
		String val;

		// concatenate the query
		query += "p_sum:"			+ my.get_ctrl_val(this.spSum		, "", this.aSum		)  + ";";
		query += "p_group_type:"	+ my.get_ctrl_val(this.spGroupType	, "", this.aGroupType	)  + ";";
		query += "p_cury:"			+ my.get_ctrl_val(this.spCury		, "", this.aCury		)  + ";";
		query += "p_cury_acc:"		+ my.get_ctrl_val(this.spCuryAcc	, "", this.aCuryAcc	)  + ";";
		query += "p_type:"			+ my.get_ctrl_val(this.spType		, "", this.aType		)  + ";";
		query += "p_cat_app:"		+ my.get_ctrl_val(this.spCatApp		, "", this.aCatApp		)  + ";";
		query += "p_any_item:"		+ my.get_ctrl_val(this.spAnyItem	, "", this.aAnyItem	)  + ";";
		query += "p_stock:"			+ my.get_ctrl_val(this.spStock		, "", this.aStock		)  + ";";
		// any value holding a wildcard is stored as the wildcard alone
		val = my.get_ctrl_val(this.spCat		, "", (String[][]) null).replaceAll("'", "");
		query += "p_cat_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spItem		, "", (String[][]) null).replaceAll("'", "");
		query += "p_item_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAcc		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAccIn		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_in_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spProject	, "", (String[][]) null).replaceAll("'", "");
		query += "p_project:"		+ (val.contains("%") ? "%" : val) + ";";
		query += "p_chart:"			+ btnChart.isChecked() + ";";
		query += "p_chart_type:"	+ m_chart_type + ";";
		query += "p_query:"			+ my.get_ctrl_val(this.txtQuery		, "", (String[][]) null)  + ";";
		query += "p_chart_cbs:";
		// Checked boxes are written as 1-based positions with a trailing comma, for example boxes
		// 0 and 2 give "1,3,". MAX_FIELDS must not exceed the 21 slots of m_cbs.
		for (int i = 1; i <= my.MAX_FIELDS; i ++) {
			// separate the value by ,
			if (m_cbs[i-1]) { query += i + ","; };
		};
		query += ";";
		
		// save query
		sql  = "insert into APP_MAP (";
		sql += mydb.g_db_fix_fields + " ";
		sql += ", is_active, sn, map_id, map_val, map_name_01, map_name_02) values (";
		sql += mydb.g_db_fix_values + " ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", 'T' ";
		sql += ", '" + my.gen_min_sn("APP_MAP") + "' ";
		sql += ", '" + my.MAP_ID_QRY_TEMPLATE + "' ";
		// Doubling single quotes keeps the name and the packed settings valid inside the SQL
		// string literals.
		sql += ", '" + name.replace("'", "''") + "' ";
		sql += ", '" + query.replace("'", "''") + "' ";
		sql += ", '" + m_app_id + "' ";
		sql += ")";
        m_db.mydb_exec(sql);
        // done
        my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
	};
	
	/**********************************************************************************
	 * push the current query settings onto the query history
	 **********************************************************************************/
	private void save_query() {
		// you must run query first
		if (m_is_query_back == false) { return; };
		// concatenat the query
		String query = "";
		String val;
		query += "p_date_s:"		+ m_date_s + ";";
		query += "p_date_e:"		+ m_date_e + ";";
		query += "p_show_type:"		+ my.get_ctrl_val(this.spShowType	, "", this.aShowType	)  + ";";
		query += "p_sum:"			+ my.get_ctrl_val(this.spSum		, "", this.aSum		)  + ";";
		query += "p_group_type:"	+ my.get_ctrl_val(this.spGroupType	, "", this.aGroupType	)  + ";";
		query += "p_cury:"			+ my.get_ctrl_val(this.spCury		, "", this.aCury		)  + ";";
		query += "p_cury_acc:"		+ my.get_ctrl_val(this.spCuryAcc	, "", this.aCuryAcc	)  + ";";
		query += "p_type:"			+ my.get_ctrl_val(this.spType		, "", this.aType		)  + ";";
		query += "p_cat_app:"		+ my.get_ctrl_val(this.spCatApp		, "", this.aCatApp		)  + ";";
		query += "p_any_item:"		+ my.get_ctrl_val(this.spAnyItem	, "", this.aAnyItem	)  + ";";
		query += "p_stock:"			+ my.get_ctrl_val(this.spStock		, "", this.aStock		)  + ";";
		// any value holding a wildcard is stored as the wildcard alone
		val = my.get_ctrl_val(this.spCat		, "", (String[][]) null).replaceAll("'", "");
		query += "p_cat_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spItem		, "", (String[][]) null).replaceAll("'", "");
		query += "p_item_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAcc		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAccIn		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_in_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spProject	, "", (String[][]) null).replaceAll("'", "");
		query += "p_project:"		+ (val.contains("%") ? "%" : val) + ";";
		query += "p_chart:"			+ btnChart.isChecked() + ";";
		query += "p_chart_type:"	+ m_chart_type + ";";
		String q = my.get_ctrl_val(this.txtQuery		, "", (String[][]) null);
		// A null text box is stored as an empty value. "p_query:".split(":") then yields only the
		// name, and do_query clears the box through its one-field branch.
		query += "p_query:"			+ ((q==null)?"":q) + ";";
		query += "p_chart_cbs:";
		for (int i = 1; i <= my.MAX_FIELDS; i ++) {
			// separate the value by ,
			if (m_cbs[i-1]) { query += i + ","; };
		};
		query += ";";
		
		// save the query
		m_query.add(query);
		// The pointer always moves to the newest entry, even if the user had stepped back in the
		// history before this query.
		m_query_idx = m_query.size()-1;
	};
	
	/**********************************************************************************
	 * query step
	 **********************************************************************************/
	private boolean do_query_step (int step) {
		int idx = m_query_idx + step;
		// out of range
		if ((idx < 0) || (idx >= m_query.size())) { return false; };
		
		// execute the search. 
		m_query_idx   = idx;
		my.show_progress(this, getString(R.string.loading), true);
		// run after a short delay
		Runnable runnable = new Runnable() {
			@Override
			public void run() { do_query(); }
		};
		// execute the search
		new Handler().postDelayed(runnable, 100);

		return true;
	};
	/**
	 * Replays the history entry at m_query_idx onto the controls, then reloads the list or the
	 * chart.
	 */
	private void do_query () {
		String [] aList;
		
		aList = m_query.get(m_query_idx).split(";");

		// looping query string
		m_is_qry_by_template = true;
		String p_chart = "";
		String name = "";
		String val  = "";
		for (int i = 0; i < aList.length; i ++) {
			// by default, loop string is : separated
			String[] field = aList[i].split(":");
			// if only have name
			if (field.length < 2) {
				name = field[0];
				val  = "";
				// since the value is empty, some field must set empty string
				if (name.equals("p_query")) {
					my.set_ctrl_val(this.txtQuery, val, (String[][]) null);
					m_map.put("p_query", val);
				};
				continue;
			} else {
				// complete the name and value
				name = field[0];
				val  = field[1];
			};
			if (name.equals("p_query"))						{ 
				my.set_ctrl_val(this.txtQuery, val, (String[][]) null);
				m_map.put("p_query", val);
				continue;
			};
			if (name.equals("p_chart"))						{ p_chart = val; continue; };
			// The dates are kept here but not skipped. They still go on to the control lookup
			// below.
			if (name.equals("p_date_s"))					{ m_date_s = val; };
			if (name.equals("p_date_e"))					{ m_date_e = val; };
			if (name.equals("p_chart_type"))				{ 
				m_chart_type = val; 

				// redraw chart controls panel
				if (m_chart_ctrl != null) {
					View ctrl = m_chart_ctrl.findViewById(R.id.rgType);
					my.set_ctrl_val(ctrl, m_chart_type, (String[][]) null);
				};
				continue;
			};
			if ((name.equals("p_chart_cbs")) && (val.contains(","))) { 
				String[] aList3 = val.split(",");
				// reset all checkbox to false first, then change the value
				for (int x = 0; x < m_cbs.length; x ++) { m_cbs[x] = false; };
				// the last character might be , which will make "" value if we use split directly
				for (int k = 0; k < aList3.length-1; k ++) { m_cbs[Integer.parseInt(aList3[k])-1] = true; };
			};
			
			// A stored project filter is ignored unless this screen is working in project mode.
			if ((!m_is_project) && (name.equals("p_project"))) { continue; };
			// change the value
			View ctrl = get_adv_ctrl(name);
			if (ctrl != null) {
				String[][] table = (String[][]) ctrl.getTag(R.id.FIELD_TAG);
				m_map.put(name, val);
				my.set_ctrl_val(ctrl, val, table);
			};
		};

		// draw chart if we must
		if (p_chart.equals("true")) { btnChart.setChecked(true); gen_chart(false); }
		else					   	{ btnChart.setChecked(false); init_data(false); };
		my.set_togglebtn_color (this, btnChart);
		m_is_qry_by_template = false;
		
	};

	
}
