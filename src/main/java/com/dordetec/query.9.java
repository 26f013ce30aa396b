package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener {
	
	private List<Map<String, String>> m_groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> m_children = new ArrayList<List<Map<String, String>>>(); 
	private String sql;
	private String m_cat_app_id;
	
	//my
	private mydb m_db;

	/*
	 * DESCRIPTION - display first line of invoice detail
	 * inv_detail - invoice detail text
	 */
	private String disp_inv_detail(String inv_detail) {
		String s = "";
		String [] str = inv_detail.split("\n"); 
		// split always returns at least one element, so an empty detail gives an empty first line
		// instead of an error.
		s = str[0];
		
		//inv_detail
		s = "<br />" + getString(R.string.inv_detail) + ": <br />" + "<font color=\"#0000ff\">" + s + "</font>";
		return s;
	}

	/*
	 * DESCRIPTION - display APP_MAP value by field id
	 * cur - current cursor pointer
	 * vid - field id of app_map
	 */
	private String disp_app_map(Cursor cur, String vid) {
		String s = "";
			
		if ("V_1".equals(vid)) {
			//Repetition
			s = getString(R.string.freq_n) + " " + m_db.get_data(cur, "MAP_NAME_02") + " ";
			s += m_db.get_data(cur, "V_1") + getString(R.string.repeat_once);
		}

		if ("V_2".equals(vid)) {
			//File
			s = m_db.get_data(cur, "MAP_ID").replace(my.MAP_ID_BATCH + ".", "");
			s = getString(getResources().getIdentifier(s.toLowerCase(), "string", getPackageName()));
		}
		
		if ("V_3".equals(vid)) {
			//remain days
			String my_date = "";
			String end_date = "";
			String start_date = "";
			String s1 = "";
			String s2 = "";
			
			my_date = my.my_date_cur();
			end_date = m_db.get_data(cur, "MAP_NAME_03");
			start_date = m_db.get_data(cur, "MAP_NAME_01");
			
			//end date
			if (end_date.equals(""))
				s1 = getString(R.string.end_date) + ": " + getString(R.string.no_end_date);
			else
				s1 = getString(R.string.end_date) + ": " + end_date;
			
			//remaining times
			if (!end_date.equals("")) {
				String repeat = m_db.get_data(cur, "MAP_NAME_02");
				String remain_times = my.get_remain_times(my_date, repeat, start_date, end_date);
				s2 = getString(R.string.remain_times) + ": ";
				s2 += "<font color=\"#0000ff\">" + remain_times + "</font>";
				s1 += "<br />" + s2;
			}
			
			s = s1;
		}
		
		if ("V_4".equals(vid)) {
			//APP_MAP / ACC_PEND
			String pattern = my.MAP_ID_BATCH + ".";
			String s1 = "", s2 = "", s3 = "";
			String mny_ref = m_db.get_data(cur, "MAP_ID").replace(pattern, "");
			Double val;
			s3 = my.my_price(m_db.get_data(cur, "PRICE"));
			val = Double.parseDouble(s3);
				
			String s_in;
				
			// ACM_DATA rows are transfers, shown as place -> store with out and in amounts.
			if (mny_ref.equals("ACM_DATA")) { 
				//money - to many account
				s_in = my.my_price(m_db.get_data(cur, "PRICE_IN"));
				s1 = m_db.get_data(cur, "MNY_DATE") + "<br />";
				s1 += m_db.get_data(cur, "MNY_PLACE") + " -> " + m_db.get_data(cur, "MNY_STORE");
					
				double in = Double.parseDouble(s_in);
					
				//set display
				s = s1 + "<br />(" + my.my_num_fmt(val) + ") -> (" + my.my_num_fmt(in) + ")";
			} else {
				//money - normal
				s1 = m_db.get_data(cur, "MNY_DATE") + " ";
				s1 += m_db.get_data(cur, "ACC_NAME");
					
				s2 = s1 + "<br />" + getString(R.string.price) + ": " + my.my_num_fmt(val);
				s3 = s2 + "<br />" + m_db.get_data(cur, "CAT_NAME") + " / " + m_db.get_data(cur, "ITEM_NAME");
				s = s3 + "<br />" + m_db.get_data(cur, "MNY_PLACE") + " / " + m_db.get_data(cur, "MNY_STORE");
			}
			
			//money desc
			if (!m_db.get_data(cur, "MNY_DESC").equals(""))
				s += "<br />" + m_db.get_data(cur, "MNY_DESC").replaceAll("\n", "<br />");
		}

		return s;
	}
	
	/*
	 * DESCRIPTION - display APP_FIELD value by field id
	 * cur - current cursor pointer
	 * vid - field id of app_field
	 */
	private String disp_app_fiield(Cursor cur, String vid) {
		String s = "";
		String v = m_db.get_data(cur, vid);
		v = v.replaceAll("\n", "<br />");
		
		if ("V_3".equals(vid)) {
			//Field Name
			s = getString(R.string.field_name) + ": ";
			s += "<font color=\"#0000ff\">" + v + "</font>";
			if (m_db.get_data(cur, "IS_DETAIL").equals("T")) {
				//Is Detail
				s += " <font color=\"#0000ff\">" + "($)" + "</font>";
			}
		}
		if ("V_4".equals(vid)) {
			//Field Type
			s = getString(R.string.field_type) + ": ";
			s += "<font color=\"#0000ff\">" + my.get_type_name("AHYA.FIELD_TYPE", v) + "</font>";	
		}
		if ("V_5".equals(vid)) {
			//Sum Type
			s = getString(R.string.sum_type) + ": ";
			s += "<font color=\"#0000ff\">" + my.get_type_name("AHYA.SUM_TYPE", v) + "</font>";
		}
		if ("V_6".equals(vid)) {
			//Show As 2
			s = getString(R.string.is_2) + ": ";
			// This row shows IS_2 and DEF_VALUE, not the V_6 column itself.
			v = m_db.get_data(cur, "IS_2");
			
			if (v.equals("T"))
				s += "<font color=\"#0000ff\">" + getString(R.string.yes) + "</font>";
			else
				s += "<font color=\"#0000ff\">" + getString(R.string.no) + "</font>";
			
			//default value
			v = m_db.get_data(cur, "DEF_VALUE");
			// Every "N/A" is removed, so the default is shown only when other text remains.
			v = v.replaceAll("N/A", "");
			if (!v.equals(""))
				s += "<br />" + getString(R.string.def_value) + ": " + "<font color=\"#0000ff\">" + v  + "</font>";
		}
		return s;
	}
	
	/*
	 * DESCRIPTION - if there is no data, display no data
	 * p_array - map parent array
	 */
	private void disp_no_data(List<Map<String, String>> p_array) {
		Cursor cur;
		
		//get all record
		sql = "select * ";
		sql += "from APP_CAT where 1=1 ";
		sql += "and is_active = 'T' ";
		// Single quotes are doubled so the values stay inside the SQL string literals.
		sql += "and upd_usn = '" + my.g_usn.replace("'", "''") + "' ";
		sql += "and app_id = '" + m_cat_app_id.toLowerCase().replace("'", "''") + "' ";
		sql += "order by i_order ";		
		cur = m_db.mydb_query(sql);
		Map<String, String> map = new HashMap<String, String>();
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			
			//data
			String sn = m_db.get_data(cur, "SN");
			String name = m_db.get_data(cur, "CAT_NAME");
			
			map.put("NAME", name);
			map.put("SN", sn);
			map.put("DATA", "");
			
			// Exactly one group and one child are added so the two lists stay the same length.
			// Only the first active category is used.
			m_groups.add(map);
		} else {
			String sn = "", name = getString(R.string.long_press_menu);
			
			map.put("NAME", name);
			map.put("SN", sn);
			map.put("DATA", "");
			
			m_groups.add(map);
		}
	
		//table <- data
		List<Map<String, String>> c_array = new ArrayList<Map<String, String>>();
		HashMap<String, String> child = new HashMap<String, String>();
		child.put("V_1", getString(R.string.long_press_menu));
		child.put("SN", "");
		child.put("DATA", "");
		c_array.add(child);
		m_children.add(c_array);		
		
		//end
		m_db.mydb_close_cursor(cur);
	}
	
	/*
	 * DESCRIPTION - append the number of children to each group name
	 */
	private void disp_num() {
		int i;
		String name;
		int n;
		
		// Groups and children are parallel lists; child list i belongs to group i. Running this
		// twice appends the count twice.
		for(i = 0; i < m_groups.size(); i++) {
			//group name
			name = m_groups.get(i).get("NAME");
			//count child
			n = m_children.get(i).size();
			name += " <font color=\"#0000ff\">";
			name += String.format(getString(R.string.total_records_short), n);
			name += "</font>";
			m_groups.get(i).put("NAME", name);
		}
	}	
	private void disp_percentage(double income_tot, double expense_tot) {
		Double n, sub_tot;
		HashMap<String, String> map;
		int i;
		String s1;
		
		for(i = 0; i < m_groups.size(); i++) {
			//group name
			map = (HashMap<String, String>)m_groups.get(i);
			sub_tot = Double.parseDouble(my.my_price(my.get_map_val(map, "DESC", "0")));
			s1 = my.get_map_val(map, "CAT_TYPE", "");
			// CAT_TYPE "0" is an income group; anything else is measured against the expense
			// total. A zero total yields Infinity or NaN, not an exception.
			if (s1.equals("0"))
				//income total
				n = my.math_round((sub_tot / income_tot * 100), 1); //income
			else
				//expense total
				n = my.math_round((sub_tot / expense_tot * 100), 1); //expense
			
			// The sign is dropped so expense groups read positive, e.g. -250 of -1000 gives 25.0%.
			if (n < 0)
				n = -n;
			
			s1 = my.get_map_val(map, "DESC", "0");
			s1 += " (" + n.toString() + "%)";			
			map.put("DESC", s1);//total
			m_groups.set(i, map); //and update
		}
	}
	
	/*
	 * DESCRIPTION - display title on header
	 * map - HashMap with
	 * 	NAME
	 *  DESC
	 *  BGT - if bgt available
	 *  BGT_EXP
	 *  DATA
	 * 	V_1
	 *  V_2
	 *  V_3
	 *  V_4
	 */
	private void add_header(Map<String, String> map) {
		//display header 
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		header.setVisibility(View.VISIBLE);
		
		TextView tv1 = (TextView)findViewById(R.id.tv1);
		TextView tv2 = (TextView)findViewById(R.id.tv2);
		TextView tv3 = (TextView)findViewById(R.id.tv3);
		TextView tv4 = (TextView)findViewById(R.id.tv4);
		TextView tv5 = (TextView)findViewById(R.id.tv5);
		TextView tv6 = (TextView)findViewById(R.id.tv6);
		ProgressBar pb = (ProgressBar)findViewById(R.id.pb);
		TextView tvBgt = (TextView)findViewById(R.id.tvBgt);
		
		tv1.setText(Html.fromHtml(my.get_map_val(map, "NAME", "")));
		tv2.setText(Html.fromHtml(my.get_map_val(map, "DESC", "")));
		if (my.get_map_val(map, "DATA", "").equals("DESC"))
			tv2.setTextColor(my.get_color(this, R.color.font_red));//red
		else
			tv2.setTextColor(my.get_color(this, R.color.font));//black
		// The description opens the click handler only when is_query_bgt is "F"; the budget line
		// is always clickable.
		if (my.get_conf("is_query_bgt", "F").equals("F"))
			//set on click
			tv2.setOnClickListener(btnListener);
		tvBgt.setOnClickListener(btnListener);
		tv3.setText(Html.fromHtml(my.get_map_val(map, "V_1", "")));
		tv4.setText(Html.fromHtml(my.get_map_val(map, "V_2", "")));
		tv5.setText(Html.fromHtml(my.get_map_val(map, "V_3", "")));
		tv6.setText(Html.fromHtml(my.get_map_val(map, "V_4", "")));
		
		//if bugdet
		String sBgt = map.get("BGT");
		String sExp = "";
		double n, n2, n3;
		int i = 0;
		
		// BGT is present only when a budget applies; without it the bar and its text are hidden.
		if (sBgt != null) {
			//budget
			n = Double.parseDouble(my.my_price(sBgt));
			//expense
			sExp = my.my_price(map.get("BGT_EXP"));
			n2 = Double.parseDouble(sExp);
			// The expense sign is dropped, so budget 1000 with BGT_EXP -250 or 250 both leave 750,
			// shown as 75%.
			n3 = n - Math.abs(n2);
			
			//calculate percentage
			if (n > 0)
				i = (int)(100 * n3 / n);
			
			sBgt = my.my_num_fmt(n2) + " / " + my.my_num_fmt(n) + " (" + my.my_num_fmt(n3) + ")" + " " + i + "%";
			tvBgt.setText(Html.fromHtml(sBgt));
			
			//display progress bar
			pb.setProgress(i);
			tvBgt.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.GONE);
			tvBgt.setVisibility(View.GONE);
		}
		
		//hide or show
		toggle_header(false);
	}
	
	/*
	 * DESCRIPTION - toggle header
	 * first - first show
	 */
	private void toggle_header(boolean first) {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		// A header that add_header never made visible stays hidden; toggling must not reveal it.
		if (header.getVisibility() == android.view.View.GONE)
			return;
		header.setVisibility(View.VISIBLE);
		
		ImageView imgExp = (ImageView)findViewById(R.id.imgExp);
		TextView tv1 = (TextView)findViewById(R.id.tv3);
		TextView tv2 = (TextView)findViewById(R.id.tv4);
		TextView tv3 = (TextView)findViewById(R.id.tv5);
		TextView tv4 = (TextView)findViewById(R.id.tv6);
		Drawable d = null;
		int vis = View.VISIBLE;
		
		// The tag holds the state last applied: "T" shown, "F" hidden, null never set. With first
		// false the flip below is undone by the mapping, so the stored state is reapplied; with
		// first true the state toggles. A null tag always hides.
		String p = (String)imgExp.getTag();
		if (p != null) {
			//from tag
			if (first == false) {
				if (p.equals("F"))
					p = "T";
				else
					p = "F";				
			} 
		}
		if (p == null) {
			d = getResources().getDrawable(R.drawable.exp_min);
			p = "F"; //hide
			vis = View.GONE;
		}
		else {
			if (p.equals("T")) {
				//first
				d = getResources().getDrawable(R.drawable.exp_min);
				p = "F"; //hide
				vis = View.GONE;
			} else {
				d = getResources().getDrawable(R.drawable.exp_max);
				p = "T"; //show
			}
		}
		//update image
		imgExp.setTag(p);
		imgExp.setImageDrawable(d);
		
		//now hide or show
		if (my.get_ctrl_val(tv1, "", (String[][]) null).equals("")) 
			tv1.setVisibility(View.GONE);
		else
			tv1.setVisibility(vis);
		
		if (my.get_ctrl_val(tv2, "", (String[][]) null).equals("")) 
			tv2.setVisibility(View.GONE);
		else
			tv2.setVisibility(vis);
		
		if (my.get_ctrl_val(tv3, "", (String[][]) null).equals("")) 
			tv3.setVisibility(View.GONE);
		else 
			tv3.setVisibility(vis);
		
		if (my.get_ctrl_val(tv4, "", (String[][]) null).equals(""))
			tv4.setVisibility(View.GONE);
		else
			tv4.setVisibility(vis);
		
		ProgressBar pb = (ProgressBar)findViewById(R.id.pb);
		TextView tvBgt = (TextView)findViewById(R.id.tvBgt);
		
		pb.setVisibility(vis);
		tvBgt.setVisibility(vis);
	}
}
