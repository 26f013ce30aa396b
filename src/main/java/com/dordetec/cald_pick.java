/*
 * A dialog that shows one month as a table of day cells and returns the picked date, or a date
 * range, to a caller's listener. init reads the start value and display options from the shared
 * map and configuration, then init_data rebuilds the whole grid from m_cald each time the month
 * changes. Every cell and button sends taps to funcListener, which either moves m_cald and
 * redraws, or sets m_tag and calls do_complete. do_complete splits m_tag into ret_value and
 * end_date, notifies the listener and dismisses. Touches pass through dispatchTouchEvent to an
 * optional GestureDetector, so swipes can page months or close the dialog, and a drawn circle also
 * closes it.
 */
package com.dordetec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnGestureListener itself, so the single GestureDetector built in init reports flings,
 * downs and scrolls straight to the callbacks below.
 */
public class cald_pick extends Dialog
						implements GestureDetector.OnGestureListener {
	/**
	 * The id onCreateDialog answers; any other id yields null.
	 */
	static final int DLG_DATE_CALD = 1;
	
	private Context m_context;
	private OnValueCompletedListener mListener;
	
	private mydb m_db;
	private String sql = "";
	
	private String m_type = "";
	/**
	 * Static, so the constructor and set_map both replace the one map that every instance reads;
	 * init takes type, map_id and value from it, and upd_data writes value back.
	 */
	private static Map<String, String> m_map;
	private String m_map_id = "";
	/**
	 * Pending return value: one date, or two dates joined by a comma for a range; init starts it
	 * at the initial date, so completing without a tap returns that date.
	 */
	private String m_tag = "";
	
	private int m_btn_size_cal = 70;
	private int m_width = 240;
	/**
	 * Recomputed in init from 90% of the display width; used for every TextView cell and to size
	 * the header buttons.
	 */
	private int m_tv_width = 35; // text view cell width
	
	private boolean m_is_week = false;
	/**
	 * Weekday labels in grid column order, filled by init_week starting from m_start_day.
	 */
	private String[] aWeek = new String[7]; // string for week-day
	private int m_start_day = 1; // week start day
	/**
	 * The viewed month; its day of month also marks which cell is highlighted as selected.
	 */
	private Calendar m_cald = Calendar.getInstance(); // calendar current viewing
	
	// controls
	private TableLayout m_tab;
	private Button btnLast, btnDate, btnNext, btnThisMonth;
	
	private GestureDetector m_gesture = null;
	/**
	 * Set once in init from gesture_func; every gesture callback checks it.
	 */
	private boolean m_ges_func = false;
	
	public cald_pick (Context context
                        , OnValueCompletedListener p_listen
                        , java.util.Map<String, String> p_map) {
		
		super (context);
		m_context = context;
		mListener = p_listen;
		// This replaces the static map shared by all instances.
		m_map = p_map;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove window's title bar
		
		// init calls setContentView, which must come after requestWindowFeature.
		init ();
	}
	
	public static void set_map (Map<String, String> map) {
		// init reads type, map_id and value from whichever map is current when it runs.
		m_map = map;
	}
	public static void set_map_val (Map<String, String> map) {
	}
	
	public void init () {
		setContentView(R.layout.cald_pick);
		m_db = dordetec.db;
		m_type = my.get_map_val(m_map, "type", "");
		// An empty or absent type falls back to date, the only type init_data draws.
		if (m_type.equals("")) m_type = "date";
		m_map_id = my.get_map_val(m_map, "map_id", "");
   	 	
   	 	m_is_week = my.get_conf("date_week", "F").equals("T");
   	 	m_btn_size_cal = Integer.parseInt(my.get_conf("btn_size_cal", "70"));
   	 	
		// get controls
		m_tab = (TableLayout) findViewById(R.id.tabQuery);
		btnLast = (Button) findViewById(R.id.btnLast);
		btnDate = (Button) findViewById(R.id.btnDate);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnThisMonth = (Button) findViewById(R.id.btnThisMonth);
		
		// set text of control
		btnLast.setText("<");
		btnNext.setText(">");
		
		// set grid cell width
		m_width = my.get_display_width((Activity) m_context);
   	 	double rate = 0.9;
    	
   	 	// Example: a 1080 pixel display gives 972, so cells are 138 wide with seven columns, or
   	 	// 121 with the week-number column.
   	 	m_width = (int) (((double) m_width) * rate);
		
		// set calendar cell's width for weekday then column is 8, otherwise 7
		if (m_is_week) m_tv_width = m_width / 8;
		else m_tv_width = m_width / 7;
		// set button's width based on cell's width
		btnDate.setWidth(m_tv_width * 4);
		btnLast.setWidth(m_tv_width * 1);
		btnNext.setWidth(m_tv_width * 1);
		// set button's listener
		btnLast.setOnClickListener(funcListener);
		btnDate.setOnClickListener(funcListener);
		btnNext.setOnClickListener(funcListener);
		
		findViewById(R.id.btnToday).setOnClickListener(funcListener);
		findViewById(R.id.btnYesterday).setOnClickListener(funcListener);
		findViewById(R.id.btnThisMonth).setOnClickListener(funcListener);
		findViewById(R.id.btnAllYear).setOnClickListener(funcListener);
		findViewById(R.id.btnCancel).setOnClickListener(funcListener);
		
		// calendar start from sunday or saturday or other
		m_start_day = Integer.parseInt(my.get_conf("week_start", "1"));
		// mapping string to weekday
		init_week ();
		// choose which control is visible
		toggle_ctrls ();

        String strDate = my.get_map_val(m_map, "value", "");
        if (strDate.equals("")) strDate = my.my_date_cur();
        m_tag = strDate;
		// The value is cut at fixed positions 0-4, 5-7 and 8-10, so it must have the yyyy-MM-dd
		// layout; Calendar months are zero-based, hence the minus one.
		m_cald.set(
				Integer.parseInt(strDate.substring(0, 4)),
				Integer.parseInt(strDate.substring(5, 7)) - 1,
				Integer.parseInt(strDate.substring(8, 10))
				);

		// display date(calendar)
		init_data ();

		// gesture
		if (m_gesture == null) {
			// Gestures are on when gesture_func contains all or this class's simple name; the null
			// check keeps a repeated init from building a second detector.
			m_ges_func = my.gesture_func.contains("all") || my.gesture_func.contains(this.getClass().getSimpleName());
			if (m_ges_func) m_gesture = new GestureDetector(this);
		}
		
		// set button's width on control tool-bar
		int btn_width = m_width / 5;
		// The five toolbar buttons share the width equally.
		my.set_ctrl_width(findViewById(R.id.btnToday), btn_width);
		my.set_ctrl_width(findViewById(R.id.btnYesterday), btn_width);
		my.set_ctrl_width(findViewById(R.id.btnThisMonth), btn_width);
		my.set_ctrl_width(findViewById(R.id.btnAllYear), btn_width);
		my.set_ctrl_width(findViewById(R.id.btnCancel), btn_width);
	}
	public void toggle_ctrls () {
		// show TabLayout control
		m_tab.setVisibility(TableLayout.VISIBLE);
	}
	/**
	 * Loads seven labels from the string resources week_1 to week_7, starting at m_start_day and
	 * wrapping: with 1 the order is week_1 to week_7, with 7 it is week_7 then week_1 to week_6.
	 */
	public void init_week () {
		Resources res = m_context.getResources();
		String str = ""; // string for week-day
		int i = m_start_day; // loop one week start from string
		
		do {
			Integer j = i % 7;
			// Multiples of seven give 0, which maps to week_7 because there is no week_0.
			if (j == 0) j = 7;
			str = "week_" + j;
	        // The name is looked up at run time in package my.STR_PKG; getString throws if no such
	        // resource exists.
	        j = res.getIdentifier (str, "string", my.STR_PKG); // STR_PKG
			str = m_context.getString(j);
			aWeek[i - m_start_day] = str;
			i += 1;
		} while (i <= (m_start_day + 7 - 1));
	}
	public void init_data () {
		// calOne is the 1st of the viewed month; working on a clone leaves m_cald's selected day
		// intact.
		Calendar calOne = (Calendar) m_cald.clone();
		int cur_day = 1;
		calOne.set(Calendar.DAY_OF_MONTH, cur_day);
		
        Resources res = m_context.getResources();
        int color;
        
		int i = 0;
		Calendar calNow = Calendar.getInstance();
		// The This-month button is disabled while the current month is already shown.
		if (calOne.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)
				&& calOne.get(Calendar.YEAR) == calNow.get(Calendar.YEAR))
			btnThisMonth.setEnabled(false);
		else
			btnThisMonth.setEnabled(true);
		
		m_tab.removeAllViews();
		
		// Only the date type draws anything; for other types the table stays empty after
		// removeAllViews.
		if (m_type.equals("date")) {
			btnDate.setText(my.my_date(m_cald, "yyyy-MM"));
			LayoutParams lp = new LayoutParams();
			TableRow row = new TableRow(m_context);
			
			// create 1st row for weekday, and 1st column is month
			row = add_row(res.getColor(R.color.r1));
			TextView tv;
			
			// display month column
			if (m_is_week) {
				tv = new TextView(m_context);
				// The month header carries tag AllMonth, which funcListener turns into a
				// whole-month range.
				add_cell(tv, i, res.getString(R.string.month), "AllMonth");
				tv.setTextColor(res.getColor(R.color.font_blue));
				tv.setBackgroundColor(res.getColor(R.color.header));
				tv.setTypeface(null, Typeface.BOLD);
				
				row.addView(tv);
				i += 1;
			}
			
			// display weekday
			for (int j = 0; j <= 6; j++) {
				tv = new TextView(m_context);
				// Weekday headers get an empty tag, so tapping one sets m_tag to empty and
				// completes nothing.
				add_cell(tv, i++, aWeek[j], "");
				tv.setTextColor(res.getColor(R.color.font_blue));
				tv.setBackgroundColor(res.getColor(R.color.header));
				tv.setTypeface(null, Typeface.BOLD);
				
				row.addView(tv);
				
				// right-side weekday's color
				if (aWeek[j].equals(res.getString(R.string.week_6)) 
				 || aWeek[j].equals(res.getString(R.string.week_7))) {
					tv.setTextColor(res.getColor(R.color.font_red));
				}
			}
			m_tab.addView(row);
			
			// create 2nd row
			row = new TableRow(m_context);
			row = add_row(res.getColor(R.color.r1));
			
			int cal_c = 0; // calendar's cell index
			int w; // cell's weekday index
			Calendar calTemp;
			
			// offset is difference between calendar's weekday and cell's weekday
			int w_Offset = m_start_day;
			if (m_start_day == 7) w_Offset = 0;
			int iOffset = calOne.get(Calendar.DAY_OF_WEEK) - w_Offset;
			// how many days before/after need to enable before/after current-month
			int iFirst = (Math.abs(iOffset)) % 7;
			int dayEnd = calOne.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (iFirst == 0) iFirst = 7;
			if (iOffset < 0) iFirst = 7 - Math.abs(iOffset);
			
			calTemp = (Calendar) calOne.clone();
			// how many days before/after need to enable before/after current-month
			calTemp.add(Calendar.DAY_OF_MONTH, dayEnd - 1);
			// iLast is the 1-based column of the month's last day, found the same way; adding 7
			// keeps the modulus non-negative.
			int iLast = (calTemp.get(Calendar.DAY_OF_WEEK) - w_Offset + 7) % 7;
			if (iLast == 0) iLast = 7;
			
			// enable all days that are from last-month to next-month in calendar
			int start_day = - iFirst + 1;
			// The grid begins iFirst - 1 days before the 1st, and the loop draws end_day - 1
			// cells: iFirst - 1 leading days, dayEnd, and 7 - iLast trailing days, always a
			// multiple of seven. Example: a 31-day month starting Wednesday with week_start 1 has
			// iFirst 3 and its last day on Friday, so iLast is 5, end_day is 36, and 35 cells make
			// five rows.
			int end_day = dayEnd + iFirst + (7 - iLast);
			
			calTemp = (Calendar) calOne.clone();
			calTemp.add(Calendar.DAY_OF_MONTH, start_day);
			
			for (cur_day = 1; cur_day <= (end_day - 1); cur_day++) {
				String td = my.my_date(calTemp);
				// w is 0 for Sunday and 6 for Saturday, the two days shaded pink below.
				w = calTemp.get(Calendar.DAY_OF_WEEK) - 1;
				int d = calTemp.get(Calendar.DAY_OF_MONTH);
				
				// every new line, show first-column for week number
				if (m_is_week && (cal_c % 7) == 0) {
					tv = new TextView(m_context);
					
		    		int weekno = calTemp.get(Calendar.WEEK_OF_YEAR);
		    		Calendar cal2 = (Calendar) calTemp.clone();
		    		cal2.add(Calendar.DATE, 6);
		    		// The week cell shows the week of year of the row's first day; its tag is that
		    		// day and the day six later, which do_complete splits into ret_value and
		    		// end_date.
		    		String day_range = my.my_date(calTemp) + "," + my.my_date(cal2);
		    		
		    		add_cell(tv, i++, Integer.toString(weekno), day_range);
		    		tv.setBackgroundColor(res.getColor(R.color.back_dark));
		    		tv.setTextColor(res.getColor(R.color.font_blue));
					
		    		if (cur_day > (end_day - 7)) {
		    			lp.setMargins(0, 1, 0, 1);
		    			tv.setLayoutParams(lp);
		    		}
					
					row.addView(tv);
				}
				
				tv = new TextView(m_context);
				// day's content and values: "day", "yyyy-MM-dd"
				add_cell (tv, i++, Integer.toString(d), td);
				color = res.getColor(R.color.back);
				tv.setBackgroundColor(color);
				// calTemp comes from a clone of m_cald and keeps its time of day, so equals
				// matches only on the selected date.
				if (calTemp.equals(m_cald)) {
					color = res.getColor(R.color.hili);
					tv.setBackgroundColor(color);
					color = res.getColor(R.color.font_white);
					tv.setTextColor(color);
				} else if (my.my_date(calTemp).equals(my.my_date_cur())) {
					color = res.getColor(R.color.font_red);
					tv.setTextColor(color);
					tv.setTypeface(null, Typeface.BOLD);
				} else {
					if (w != 6 && w != 0) {
						// Weekdays outside the viewed month get the dark background; those inside
						// get blue text.
						if (calTemp.get(Calendar.MONTH) != m_cald.get(Calendar.MONTH)) {
							color = res.getColor(R.color.back_dark);
			    			tv.setBackgroundColor(color);
						} else {
			    			color = res.getColor(R.color.back);
			    			tv.setBackgroundColor(color);
			    			color = res.getColor(R.color.font_blue);
			    			tv.setTextColor(color);
						}
					} else {
						color = res.getColor(R.color.back_pink);
						tv.setBackgroundColor(color);
					}
				}
				
        		// Cells near the end get top and bottom margins from the one shared lp, which
        		// replaces the params add_cell gave them.
        		if (cur_day > (end_day - 7)) {
        			lp.setMargins(0, 1, 0, 1);
        			tv.setLayoutParams(lp);
        		}
				
				row.addView(tv);
				
				// cur_day starts at 1, so every seventh cell closes a row; because the total is a
				// multiple of seven, the last row is added too and the fresh row made after it is
				// never added.
				if (cur_day % 7 == 0) {
					m_tab.addView(row);
					row = new TableRow(m_context);
					row = add_row(res.getColor(R.color.r1));
				}
				
				calTemp.add(Calendar.DAY_OF_MONTH, 1); // go to next day
				cal_c += 1;
			}
		} // if (type.equals("date"))
	}

	/**
	 * Makes a full-width row with the given background; callers add it to m_tab once it is filled.
	 */
	public TableRow add_row (int color) {
		TableRow row = new TableRow(m_context);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT
				, LayoutParams.WRAP_CONTENT);
		layoutParams.width = LayoutParams.MATCH_PARENT;
		row.setLayoutParams(layoutParams);
		row.setBackgroundColor(color);
		
		return row;
	}
	/**
	 * Styles a cell by its exact class simple name, so only a view named exactly TextView gets the
	 * grid-cell styling. It then gives the cell the running counter from init_data as id, the hint
	 * as tag and funcListener for clicks.
	 */
	public View add_cell (View c, int id, String label, String hint) {
		// set cell type
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT
				, TableRow.LayoutParams.WRAP_CONTENT);
		
		String struc = c.getClass().getSimpleName();
		
		if (struc.equalsIgnoreCase("Button")) {
			Button btn = (Button) c;
			btn.setText(label);
			btn.setWidth(m_btn_size_cal); // btn_size_small, btn_size_cal
			// Height is three quarters of the width, e.g. 70 gives 52.
			btn.setHeight(m_btn_size_cal * 3 / 4);
			lp.gravity = Gravity.CENTER;
		} else if (struc.equalsIgnoreCase("EditText")) {
			EditText tv = (EditText) c;
			tv.setText(label);
			tv.setTextSize(18);
			tv.setWidth(100);
			tv.setHeight(40);
		} else if (struc.equalsIgnoreCase("Spinner")) {
			// do nothing
		} else if (struc.equalsIgnoreCase(("TextView"))) {
			TextView tv = (TextView) c;
			Resources res = m_context.getResources();
			tv.setText(label);
			tv.setTextSize(18);
			tv.setTextColor(res.getColor(R.color.font));
			tv.setWidth(m_tv_width);
			tv.setHeight(res.getDimensionPixelSize(R.dimen.ctrl_height));
			
			tv.setGravity(Gravity.CENTER);
			lp.gravity = Gravity.CENTER;
			
			// The one-pixel top margin leaves a strip of the row's background above each cell.
			lp.setMargins(0, 1, 0, 0);

		} else { // other views, handled as text view
			TextView tv = (TextView) c;
			
			tv.setText(label);
			tv.setTextSize(18);
			tv.setTextColor(m_context.getResources().getColor(R.color.font));
			tv.setHeight(40);
			
			tv.setGravity(Gravity.CENTER_VERTICAL); // center_vertical 垂直中央对齐
		}
		
		// set layout parameter
		c.setLayoutParams(lp);
		
		// set cell id
		c.setId(id);
		// cell's values
		c.setTag(hint);
		c.setOnClickListener(funcListener);
		
		return c;
	}
	
	// doubles single quotes so a value can sit inside a SQL string literal
	private static String sql_esc (String s) {
		// A null value stays null, which string concatenation in upd_data writes as the text null.
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * Runs one statement on APP_MAP for m_map_id: add inserts an active row holding val, upd
	 * changes map_val from old_val to val, and del marks the row holding val inactive. upd and del
	 * touch only rows whose upd_usn equals my.g_usn.
	 */
	public void upd_data (String action, String val, String old_val) {
		sql = "";
		
		if (action.equals("add")){
			sql = "insert into APP_MAP (";
			sql += mydb.g_db_fix_fields + " ";
			sql += ", is_active, sn, map_id, map_val) values (";
			sql += mydb.g_db_fix_values + " "; 
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", 'T' ";
			sql += ", '" + my.gen_min_sn("APP_MAP") + "' ";
			sql += ", '" + sql_esc(m_map_id) + "' ";
			sql += ", '" + sql_esc(val) + "' ";
			sql += ")";

		} else if (action.equals("upd")){
			sql = "update APP_MAP set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", map_val = '" + sql_esc(val) + "' ";
			// 1=1 lets every following condition begin with and.
			sql += "where 1=1 ";
			sql += "and map_id = '" + sql_esc(m_map_id) + "' ";
			sql += "and map_val = '" + sql_esc(old_val) + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			
		} else if (action.equals("del")){
			sql = "update APP_MAP set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", is_active = 'F' ";
			sql += "where 1=1 ";
			sql += "and map_id = '" + sql_esc(m_map_id) + "' ";
			sql += "and map_val = '" + sql_esc(val) + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
		}
		
		m_db.mydb_exec(sql);
		
		// The next init reads this stored value as its starting date; init_data itself redraws
		// from m_cald, not from the map.
		m_map.put("value", val);
		init_data();
	}
	
	/**
	 * Uses the first two comma-separated parts of m_tag as ret_value and end_date; a single date
	 * leaves end_date empty. The listener, if set, is called before the dialog is dismissed.
	 */
	public void do_complete() {
		Map<String, String> map = new HashMap<>();
		String value = m_tag;
		String value_end_date = "";
		
		String[] aTemp = null;
		// split drops trailing empty parts, so a tag ending in a lone comma yields one part and is
		// returned unchanged, comma included.
		if (value.contains(",")) aTemp = value.split(",");
		if (aTemp != null && aTemp.length > 1) {
			value = aTemp[0];
			value_end_date = aTemp[1];
		}
		
		map.put("type", m_type);
		map.put("ret_value", value);
		map.put("end_date", value_end_date);
		
		if (mListener != null) mListener.valueCompleted(map);
		
		dismiss();
	}
	
	public interface OnValueCompletedListener {
		public void valueCompleted(Map<String, String> map);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// listener 	listener 	listener 	listener
	//////////////////////////////////////////////////////////////////////////
	
	public View.OnClickListener funcListener = new View.OnClickListener () {
		@Override
		public void onClick(View view) {
    		// Every tap vibrates first, even one that then does nothing.
    		my.my_vibrate(m_context);
			int id = view.getId();
			String tag = (String) view.getTag();
			
			// A view whose id equals R.string.complete completes with whatever m_tag already
			// holds.
			if (id == R.string.complete) {
				// returned value has been setup by another function
				do_complete();
				
			} else if (id == R.id.btnCancel) {
				dismiss();
			} else if (tag.equalsIgnoreCase("Last")) { // btnLast
				// Adding months clamps the day, so the 31st moved into a 30-day month becomes the
				// 30th.
				m_cald.add(Calendar.MONTH, -1);
				init_data ();
				
			} else if (tag.equalsIgnoreCase("Next")) { // btnNext
				m_cald.add(Calendar.MONTH, 1);
				init_data ();
				
			} else if (tag.equalsIgnoreCase("Date")) { // btnDate
	        	// The system date picker opens on m_cald; mDateSetListener moves the view when the
	        	// user confirms.
	        	DatePickerDialog dlg = new DatePickerDialog(
	        			m_context
	        			, mDateSetListener
	        			, m_cald.get(Calendar.YEAR)
	        			, m_cald.get(Calendar.MONTH)
	        			, m_cald.get(Calendar.DAY_OF_MONTH)
	        		);
				dlg.show();
						
			} else if (tag.equalsIgnoreCase("Today")) { // btnToday
				Calendar calCur = Calendar.getInstance();
				m_tag = my.my_date(calCur);
				do_complete();
				
			} else if (tag.equalsIgnoreCase("Yesterday")) { // btnYesterday
				Calendar calCur = Calendar.getInstance();
				calCur.add(Calendar.DAY_OF_MONTH, -1);
				m_tag = my.my_date(calCur);
				do_complete();
				
			} else if (tag.equalsIgnoreCase("ThisMonth")) { // btnThisMonth
				// Resetting m_cald to now also makes today the selected cell.
				m_cald = Calendar.getInstance();
				init_data ();
				
			} else if (tag.equalsIgnoreCase("AllMonth")) { // onclick in 1st column(show month-number)
				m_tag = my.my_date_first(m_cald);
				m_tag += "," + my.my_date_last(m_cald);
				do_complete();
				
			} else if (tag.equalsIgnoreCase("AllYear")) { // btnAllYear
				int year = m_cald.get(Calendar.YEAR);
				m_tag = year + "-01-01";
				m_tag += "," + year + "-12-31";
				do_complete();
			} else if (view.getClass().getSimpleName().equals("TextView")) { // TextView
				m_tag = tag;

				if (!m_tag.equals("")) {
					int color = m_context.getResources().getColor(R.color.r2);
					// The tapped cell is tinted r2 before the dialog closes.
					view.setBackgroundColor(color);
					do_complete();
				}
				
			}
		}
	};
	
	///////////////////////////////////////////////////////////////
	////////////////// listener functions
	///////////////////////////////////////////////////////////////
	
	public View.OnLongClickListener longListener = new View.OnLongClickListener () {
		public boolean onLongClick(View v) {
			// While no value is pending, it returns false, so the long press is not consumed.
			if (m_tag.equals("")) return false;
	    	
	    	openOptionsMenu();
 
	    	return true;
	    }
	};

	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker reports a zero-based month, as Calendar expects, so it is stored
                // unchanged.
                m_cald.set(year, monthOfYear, dayOfMonth);
        		init_data ();
            }
        };

	/**
	 * For DLG_DATE_CALD, builds the same date picker as the Date button.
	 */
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DLG_DATE_CALD:
        	return new DatePickerDialog(this.m_context,
                    mDateSetListener,
                    m_cald.get(Calendar.YEAR),
                    m_cald.get(Calendar.MONTH),
                    m_cald.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }
	
	///////////////////////////////////////////////////////////////
	// gesture functions
	///////////////////////////////////////////////////////////////
	@Override
	public boolean onDown(MotionEvent e) {
		// Each new touch starts a fresh circle path.
		if (m_ges_func && my.is_ges_circle) m_pts.clear();
		
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
    	// Both events are needed to work out the swipe direction.
    	if (e1 == null || e2 == null) return false;
    	
    	// disable gesture for viewing table
    	if (!m_ges_func) return false;
    	
		// detect_swipe returns an empty string when there is no swipe, otherwise a name such as
		// SWIPE_LEFT.
		String action = my.detect_swipe(e1, e2, vX, vY);
		
		if (action.equals("")) {
			return false;
		} else if (action.equals("SWIPE_DR")) {
			if (!my.is_ges_dr) return false;
			else {
			    dismiss();
			    return true;
			}
		} else if (action.equals("SWIPE_LEFT")) {
	        // disable gesture for viewing table
	        if (!m_ges_func) return false;
		
		    // performClick goes through funcListener just as a tap does, so the device vibrates
		    // and the month changes by the button's tag.
		    btnNext.performClick();
		    return true;
		} else if (action.equals("SWIPE_RIGHT")) {
			if (!my.is_ges_menu) return false;
			else {
				// Right swipes page back only when is_ges_menu is set.
				btnLast.performClick();
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onLongPress (MotionEvent arg0) {
	}
	
	@Override
	public boolean onScroll (MotionEvent arg0, MotionEvent arg1,
			float arg2, float arg3) {
		
		if (m_ges_func && my.is_ges_circle) {
			// Each scroll step adds the current finger position to the path checked on release.
			m_pts.add(new Point((int)arg1.getX(), (int)arg1.getY()));
	    }
		
		return false;
	}
	
	@Override
	public void onShowPress (MotionEvent arg0) {
		
	}
	
	@Override
	public boolean onSingleTapUp (MotionEvent arg0) {
		return false;
	}
	// points of the current gesture path
	private ArrayList<Point> m_pts = new ArrayList<Point>();
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// dispatchTouchEvent has already passed this event to m_gesture.
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The circle check runs before the detector sees ACTION_UP, so a closing circle consumes
		// the event and no fling or click follows.
		if (event.getAction() == MotionEvent.ACTION_UP) { // final part for ACTION_UP, will only call once for finger UP!
			if (m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)) {
    			dismiss();
            	return true;
		    }
		}
		
		boolean handled = false;
		
		// The detector gets the first chance; only events it leaves unhandled reach the dialog's
		// views, so a recognized fling does not also click a cell.
		if (m_gesture != null)
			handled = m_gesture.onTouchEvent(event);
		
		if (!handled)
			handled = super.dispatchTouchEvent(event);
		
		return handled;
	}
}
