/*
 * Edits the repeat schedule of one record, stored as a single APP_MAP row keyed by a batch map id
 * and the record's serial. set_map must supply the parameter map before the activity starts. init
 * then reads it, wires the controls, builds the spinner tables and loads any saved row, switching
 * to update or add mode, before building the weekday boxes. After each control change, set_status
 * rebuilds the summary text and m_times. Three pickers (calendar, number, DatePickerDialog) feed
 * back an end date. Saving writes an insert or update, recounts active batch rows to set the
 * IS_BATCH flag, and closes the screen.
 */
package com.dordetec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class batch_run extends Activity {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DLG_DATE = 0;

	private String sql;
	
	private mydb m_db;
	
	private CheckBox cbActive;
	private CheckBox cbEnd;
	
	private Spinner spFreq;
	private Spinner spFreq_N;
	
	/**
	 * Each row is {shown label, stored code}; a spinner position indexes the same row, so the
	 * label order and the code order must stay aligned.
	 */
	private String[][] aFreq;
	private String[][] aFreq_N;
	
	private ArrayAdapter<String> adpFreq;
	private ArrayAdapter<String> adpFreq_N;
	
	private Button btnSave;
	private Button btnExit;
	private Button btnDate;
	
	private TextView status;
	
	/**
	 * Every read and write on this screen goes to this table, using MAP_NAME_01..03 and MAP_DESC
	 * as frequency, interval, end date and weekdays.
	 */
	private String m_table = "APP_MAP";
	private String m_sn = "";
	
	/**
	 * Static, so it is shared by every instance of this screen; init_data refreshes it and removes
	 * week_day in add mode so older values do not leak in.
	 */
	private static Map<String, String> m_map_val = new HashMap<String, String>();
	
	private String m_mode;
	private String m_data_sn;
	private static String m_app_id = "";
	private static String m_map_id;
	private String m_date;
	private String m_date_start;
	
	private TextView tvDate;

	private int m_year;
	private int m_month;
	private int m_day;
	/**
	 * Remaining run count from the last set_status; the number picker opens at this value.
	 */
	private int m_times;

	/**
	 * Parameter map shared with the caller; do_upd_data writes into it, so it must be set through
	 * set_map before a save.
	 */
	private static Map<String, String> m_map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.init();
		my.show_progress(this, "", false);
		
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	public void exit() {
	    finish();
	}
	
	public static void set_map(Map<String, String> this_map) {
		m_map = this_map;
	}
	
	public void init() {
		setContentView(R.layout.batch_run);

		m_db = dordetec.db;
		
		if(my.is_portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Start of the schedule, defaulting to the current date; both the remaining count and the
		// end date derived from a run count are measured from it.
		m_date_start = my.get_map_val(m_map, "start_date", my.my_date_cur());
		
		String this_title = getString(R.string.batch_run) + ": " + m_date_start;
		setTitle(this_title);

		
		m_mode = my.get_map_val(m_map, "mode", "view");
		m_data_sn = my.get_map_val(m_map, "sn", "0");
		m_app_id = my.get_map_val(m_map, "app_id", "");
		
		// For example, app_id "abc" gives the batch prefix followed by ".ABC", which also matches
		// the like-prefix count in do_upd_data.
		m_map_id = my.MAP_ID_BATCH + "." + m_app_id.toUpperCase();

		btnSave = (Button) findViewById(R.id.btnSave);
		btnExit = (Button) findViewById(R.id.btnExit);
		btnDate = (Button) findViewById(R.id.btnDate);
		
		tvDate = (TextView) findViewById(R.id.tvDate);
		
		cbActive = (CheckBox) findViewById(R.id.cbActive);
		cbEnd = (CheckBox) findViewById(R.id.cbEnd);
		spFreq = (Spinner) findViewById(R.id.spFreq);		
		spFreq_N = (Spinner) findViewById(R.id.spFreq_N);
		
		status = (TextView) findViewById(R.id.status);
		
		// Default
		cbEnd.setChecked(false);
		
		btnSave.setEnabled(true);
		// Only an explicit "view" mode locks the editing controls; m_mode itself is replaced by
		// init_data with "upd" or "add", and that is what a save uses.
		if(my.get_map_val(m_map, "mode", "edit").equals("view")) {
			btnSave.setEnabled(false);
			btnDate.setEnabled(false);
			
			cbActive.setEnabled(false);
			cbEnd.setEnabled(false);
			spFreq.setEnabled(false);
			spFreq_N.setEnabled(false);
		} else {
			btnSave.setEnabled(true);
		}

		btnSave.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		btnDate.setOnClickListener(btnListener);
		
		cbEnd.setOnClickListener(btnListener);
		cbActive.setOnClickListener(btnListener);
		
		status.setOnClickListener(btnListener);
		
		spFreq.setOnItemSelectedListener(spListener);
		spFreq_N.setOnItemSelectedListener(spListener);

		// Get current date by calendar
		final Calendar c = Calendar.getInstance();
		m_year = c.get(Calendar.YEAR);
		m_month = c.get(Calendar.MONTH);
		m_day = c.get(Calendar.DAY_OF_MONTH);

		// The end date starts as today and is overwritten by init_data when a saved end date
		// exists.
		m_date = my.my_date_cur();
		set_end_date(m_date);
		
		// fill_data must run before init_data, because init_data selects spinner items through
		// aFreq and aFreq_N. init_data must run before fill_week, because it sets or clears the
		// week_day value that fill_week reads.
		fill_data();
		init_data();
		fill_week();
		
	    set_status();
	}
	
	private AdapterView.OnItemSelectedListener spListener =
			new AdapterView.OnItemSelectedListener() {
	
		@Override
		public void onItemSelected(AdapterView<?> spin, View view,
				int position, long row_id) {
			
			set_status();
			
			// The weekday boxes apply only to a daily frequency, which matches do_upd_data
			// dropping the weekdays for any other code.
			if(spin.equals(spFreq)) {
				if (my.get_ctrl_val(spFreq, "D", aFreq).equalsIgnoreCase("D")) {
					findViewById(R.id.rlWeek).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.rlWeek).setVisibility(View.GONE);
				}
			}
			
		} // end of onItemSelected
	
	    @Override
	    public void onNothingSelected(AdapterView<?> parentView) {
	    }
	
	};
	

	View.OnClickListener btnListener = new View.OnClickListener() {

		public void onClick(View view) {
			my.my_vibrate(batch_run.this);
			
			int view_id = view.getId();

			if(view_id == R.id.btnExit) {
				exit();
			}

			if(view_id == R.id.btnSave) {
				upd_data(m_mode);
			}

			if(view_id == R.id.btnAdd) {
				upd_data(m_mode);
			}

			if(view_id == R.id.btnDate) {
				// A config value of "T" opens the app's calendar picker; any other value opens the
				// system DatePickerDialog.
				if (my.get_conf("date_mode", "F").equals("T")) {
					pick_data("date", m_date, "");
				} else {
					showDialog(DLG_DATE);
				}
			}

			if(view_id == R.id.status) {
				// The number picker never opens below 2 runs.
				if (m_times <= 1) {
					m_times = 2;
				}
				pick_data("num",  String.valueOf(m_times), "num");
			}
			
			// Runs after every click, so toggling either checkbox refreshes the summary text.
			set_status();
			
		} // end of onClick

	};
	
	// Callback of the number picker: derives the end date from the chosen repeat count
	public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener() {
	
		public void valueCompleted(Map<String, String> this_map) {
			String this_value = my.get_map_val(this_map, "ret_value", "");
			
			// Drops any fractional part, so "3.0" becomes "3"; an empty value counts as 0.
			if (this_value.contains(".")) {
				int c_pos = this_value.indexOf(".");
				this_value = this_value.substring(0, c_pos);
			}
			
			if (this_value.equals("")) { this_value = "0"; }
			
			// The start date is itself the first run, so the end date lies count-1 steps ahead.
			// For example, 5 runs every 2 weeks gives m_times 4 and 4*2*7 = 56 days after the
			// start.
			m_times = Integer.parseInt(this_value) - 1;
			
			// A count of 1 or less leaves the end date and the end box unchanged.
			if (m_times > 0) {
				final Calendar c = Calendar.getInstance();
				Calendar start_cal = my.my_str_date(m_date_start);
				
				String sFreq = my.get_ctrl_val(spFreq, "", aFreq);
				int this_n = Integer.parseInt(my.get_ctrl_val(spFreq_N, "", aFreq_N));
			
				if (sFreq.equalsIgnoreCase("D")) 
					start_cal.add(Calendar.DATE, m_times * this_n);
				
				if (sFreq.equalsIgnoreCase("W")) 
					start_cal.add(Calendar.DATE, m_times * this_n * 7);
				
				if (sFreq.equalsIgnoreCase("M")) 
					start_cal.add(Calendar.MONTH, m_times * this_n);
				
				if (sFreq.equalsIgnoreCase("Y")) 
					start_cal.add(Calendar.YEAR, m_times * this_n);
				
				m_date = my.my_date(start_cal);
				
				// A derived end date turns the end box on, so the new date is shown and saved.
				my.set_ctrl_val(cbEnd, "T", null);
				set_end_date(m_date);
	
				set_status();
			}
			
		}
	};

	// Callback of the calendar picker: sets the chosen end date
	public cald_pick.OnValueCompletedListener mCaldCompListener = new cald_pick.OnValueCompletedListener() {
	
		public void valueCompleted(Map<String, String> this_map) {
	    	String this_type = my.get_map_val(this_map, "type", "");
			String this_value = my.get_map_val(this_map, "ret_value", "");
	
			if(this_type.equals("date")) {
				set_end_date(this_value);
			}
	
			set_status();
		}
	};
	
	/**
	 * Stores the date in the field, since the parameter shadows it, and shows it followed by its
	 * weekday name.
	 */
	public void set_end_date(String m_date) {
	    this.m_date = m_date;
	    
	    String this_date = m_date;
	    this_date += " (" + my.my_week(this, this_date) + ")";
	    
	    my.set_ctrl_val(tvDate, this_date, null);
	    
	}
	
	/**
	 * Looks up the schedule row for this map id and record serial. A hit switches to update mode
	 * and loads the stored values into the controls; a miss switches to add mode.
	 */
	public void init_data() {

		m_map_val.put("data_sn", m_data_sn);

		sql = "select * ";
		sql += "from " + m_table + " a ";
		sql += "where 1=1 ";
		sql += "and upper(a.map_id) = '" + m_map_id.toUpperCase() + "' ";
		sql += "and a.map_val = '" + m_data_sn + "' ";

		Cursor sql_cur = m_db.mydb_query(sql);
		
		if (sql_cur.moveToFirst()) {
			m_sn = m_db.get_data(sql_cur, "SN");
			m_map_val.put("sn", m_sn);
			m_mode = "upd";
			m_map_val.put("is_active", m_db.get_data(sql_cur, "IS_ACTIVE"));
			
			m_map_val.put("freq", m_db.get_data(sql_cur, "MAP_NAME_01"));
			m_map_val.put("freq_n", m_db.get_data(sql_cur, "MAP_NAME_02"));
			m_map_val.put("end_date", m_db.get_data(sql_cur, "MAP_NAME_03"));
			m_map_val.put("week_day", m_db.get_data(sql_cur, "MAP_DESC"));
			
			String this_date = my.get_map_val(m_map_val, "end_date", "");
			
			// Rebuilds the spinner tables so the stored codes can be selected by value.
			fill_data();
			
			my.set_ctrl_val(spFreq, my.get_map_val(m_map_val, "freq", ""), aFreq);
			my.set_ctrl_val(spFreq_N, my.get_map_val(m_map_val, "freq_n", ""), aFreq_N);
			
			my.set_ctrl_val(cbActive, my.get_map_val(m_map_val, "is_active", "T"), null);

			// An empty stored end date means the schedule has no end, so the end box is cleared.
			String this_chk = "T";
			if (this_date.equals("")) {
				this_chk = "F";
			}
			
			my.set_ctrl_val(cbEnd, this_chk, null);
			
			if (!this_date.equals("")) {
				// Expects a yyyy-MM-dd string: the year is taken from characters 0-4, the month
				// from 5-7 and the day from 8-10.
				m_year = Integer.parseInt(this_date.substring(0, 4));
				// DatePickerDialog expects a zero-based month
				m_month = Integer.parseInt(this_date.substring(5, 7)) - 1;
				m_day = Integer.parseInt(this_date.substring(8, 10));
				
				
				m_date = my.get_map_val(m_map_val, "end_date", m_date);

			}

		    set_end_date(m_date);
			
		} else {
			// week_day is cleared so fill_week checks all seven days for a new schedule.
			m_mode = "add";
			m_map_val.remove("week_day");
		}

		// The cursor is closed on both branches.
		m_db.mydb_close_cursor(sql_cur);

	}

	/**
	 * Rebuilds both spinner adapters in place, reusing each adapter and clearing it first, so it
	 * can be called more than once. Frequency codes run D, W, M, Y; intervals run 1 to MAX_DAY,
	 * with label and code equal.
	 */
	public void fill_data() {
		
		if (adpFreq == null) {
			adpFreq = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		}
		adpFreq.clear();

		int this_i = 0;
		aFreq = new String[4][2];

		aFreq[this_i][1] = "D";
		aFreq[this_i][0] = (getString(R.string.freq_day));
		adpFreq.add(aFreq[this_i][0]);
		this_i++;
		
		aFreq[this_i][1] = "W";
		aFreq[this_i][0] = (getString(R.string.freq_week));
		adpFreq.add(aFreq[this_i][0]);
		this_i++;
		
		aFreq[this_i][1] = "M";
		aFreq[this_i][0] = (getString(R.string.freq_month));
		adpFreq.add(aFreq[this_i][0]);
		this_i++;
		
		aFreq[this_i][1] = "Y";
		aFreq[this_i][0] = (getString(R.string.freq_year));
		adpFreq.add(aFreq[this_i][0]);
		this_i++;
		
		adpFreq.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spFreq.setAdapter(adpFreq);
		
		
		if (adpFreq_N == null) {
			adpFreq_N = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		}
		adpFreq_N.clear();

		this_i = 0;
		aFreq_N = new String[my.MAX_DAY][2];

		for (this_i = 0; this_i < my.MAX_DAY; this_i++) {
			aFreq_N[this_i][0] = Integer.toString(this_i + 1);
			aFreq_N[this_i][1] = Integer.toString(this_i + 1);

			adpFreq_N.add(aFreq_N[this_i][0]);
		}

		adpFreq_N.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spFreq_N.setAdapter(adpFreq_N);
		
	}	
	

	// Collects the tags of the checked week days as a comma separated list
	private String get_week_day() {
		RelativeLayout rlWeek = (RelativeLayout) findViewById(R.id.rlWeek);
		
		String res = "";
		
		for(int row_i = 0; row_i < rlWeek.getChildCount(); row_i++) {

			View view = rlWeek.getChildAt(row_i);
			
			if(view.getClass().getSimpleName().equalsIgnoreCase("CheckBox")) {
				CheckBox check_item = (CheckBox) view;

				if(check_item.isChecked()) {
					res += check_item.getTag() + ",";
				}
				
			} // end of checkbox is checked 
			
		}
		
		if (res.length() > 0) {
			res = res.substring(0, res.toString().length() - 1);
		}
		
		return res;
	}
	
	
	// Filling week list
	private void fill_week() {
		RelativeLayout rlWeek = (RelativeLayout) findViewById(R.id.rlWeek);
		rlWeek.removeAllViews();
		
		String my_day = m_map_val.get("week_day");
		
		List<String> ls_day = null;
		if(my_day != null) {
			ls_day = Arrays.asList(my_day.split(","));
		}

		String res_id_str = "";
		boolean is_checked = true;
		String day_id = "";
		int this_dy = 0;
		
		int this_comp = 1;
		for (int my_i = 1; my_i <= 7; my_i++) {

			// Ids 1..7 are assigned below so the RelativeLayout rules can refer to neighbouring
			// boxes.
			CheckBox checkbox = new CheckBox(this);

			this_dy = my_i + 1;
			if(this_dy == 8) {
				this_dy = 1;
			}
			
			res_id_str = "week_" + my_i;
			day_id = getString(getResources().getIdentifier(res_id_str, "string", my.STR_PKG));

			if(ls_day == null) {
				is_checked = true;
			} else {
				is_checked = ls_day.contains(String.valueOf(this_dy));
			}
			
			checkbox.setText(day_id);
			checkbox.setId(my_i);
			checkbox.setTag(this_dy);
			checkbox.setChecked(is_checked);
			
			checkbox.setTextColor(my.get_color(this, R.color.font));
						
			if (my_i > 1) {

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Tag 6 occurs at the fifth box, which starts a second row below box id 1. Every
				// other box sits right of its predecessor, giving four boxes in the first row and
				// three in the second.
				if (this_dy == 6) {
					params.addRule(RelativeLayout.BELOW, this_comp);
				} else {
					params.addRule(RelativeLayout.RIGHT_OF, my_i - 1);
					params.addRule(RelativeLayout.ALIGN_TOP, my_i - 1);
				}

				checkbox.setLayoutParams(params);

			}

			rlWeek.addView(checkbox);
		}
		
	} // end of fill week
	
	/**
	 * Builds the summary: the interval, the frequency and, when the end box is checked, the end
	 * date, then the remaining count or a no-end notice. It also updates m_times.
	 */
	private void set_status() {
		boolean is_blank = false;

		is_blank = (my.get_ctrl_val(cbEnd, "", null).equals("T"));
		
		// Blue text marks an active schedule, gray an inactive one.
		int this_color = getResources().getColor(R.color.font_gray);
		
		if(my.get_ctrl_val(cbActive, "", null).equals("T")) {
			this_color = getResources().getColor(R.color.font_blue);
		}
		
		String res = getString(R.string.freq_n) + " ";
		// The text line reads the spinners without the code tables, unlike the remaining count
		// below, which passes aFreq_N and aFreq.
		res += my.get_ctrl_val(spFreq_N, "", null) + " ";
		res += my.get_ctrl_val(spFreq, "", null) + getString(R.string.repeat_once);
		
		if (is_blank) {
			res += " " + getString(R.string.end_date) + ": ";
			res += m_date;
		}
		
	    // Get last date
		String sFreq_N = my.get_ctrl_val(spFreq_N, "", aFreq_N);
		String sFreq = my.get_ctrl_val(spFreq, "", aFreq);
		
		res += "\n" + getString(R.string.remain_times) + ": ";
		String this_times = my.get_remain_times(m_date_start, sFreq_N, sFreq, m_date);
		// An empty result is treated as 0 so parseInt does not fail.
		if (this_times.equals("")) {this_times = "0"; };

		m_times = Integer.parseInt(this_times);
		
		if (is_blank) {
			res += this_times;
		} else {
			res += getString(R.string.no_end_date);
		}
		
		status.setText(res);
		
		status.setTextColor(this_color);
	}
	
	/**
	 * Disables save before writing, so a second press cannot start another write while the screen
	 * closes.
	 */
	public void upd_data(String mode) {

		btnSave.setEnabled(false);

		do_upd_data(mode);
	}

	public void do_upd_data(String mode) {
		sql = "";
		
		// Local copy shadowing the field; it stays empty when the end box is unchecked, and
		// init_data later reads that as no end date.
		String m_date = "";
		
		if (cbEnd.isChecked()) {
			m_date = this.m_date;
		}

		String sFreq = my.get_ctrl_val(spFreq, "", aFreq);
		String week_day = get_week_day();

		// Weekdays are stored only for the daily frequency.
		if (! sFreq.equalsIgnoreCase("D")) {
			week_day = "";
		}
		
		// Column order must match the value order. After the fixed field values, the user serial
		// is passed twice, then the active flag, a new serial from gen_min_sn, the map id, the
		// record serial, the frequency code, the interval, the end date and the weekdays.
		if (mode.equals("add")) {
			sql = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, map_id, map_val, map_name_01, map_name_02, map_name_03, map_desc ";
			sql += ") values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.get_ctrl_val(cbActive, "T", null) + "' ";
			sql += ", '" + my.gen_min_sn(m_table) + "' ";
			sql += ", '" + m_map_id + "' ";
			sql += ", '" + m_data_sn + "' ";
			sql += ", '" + sFreq + "' ";
			sql += ", '" + my.get_ctrl_val(spFreq_N, "", aFreq_N) + "' ";
			sql += ", '" + m_date + "' ";
			sql += ", '" + week_day + "' ";
			sql += ")";
		}

		// Updates the row found by init_data, identified by m_sn.
		if (mode.equals("upd")) {
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", is_active = '" + my.get_ctrl_val(cbActive, "T", null) + "' ";
			sql += ", map_name_01 = '" + my.get_ctrl_val(spFreq, "", aFreq) + "' ";
			sql += ", map_name_02 = '" + my.get_ctrl_val(spFreq_N, "", aFreq_N) + "' ";
			sql += ", map_name_03 = '" + m_date + "' ";
			sql += ", map_desc = '" + week_day + "' ";
			sql += "where 1=1 ";
			sql += "and sn = '" + m_sn + "' ";
		}

		// Any mode other than add or upd executes no statement.
		if (! sql.equals("")) {
			m_db.mydb_exec(sql);
		}

		// Writes back to the caller's map so the record reopens in view mode with the same app and
		// serial.
		m_map.put("mode", "view");
		m_map.put("app_id", m_app_id);
		m_map.put("sn", m_data_sn);

		// region " Is Batch "
		String this_val = "";
		// Counts active rows of any batch map id; zero sets IS_BATCH to F, anything else sets it
		// to T and raises dordetec.m_batch_first.
		sql = "select count(*) ";
		sql += "from APP_MAP ";
		sql += "where 1=1 ";
		sql += "and map_id like '" + my.MAP_ID_BATCH + "%' ";
		sql += "and is_active = 'T' ";
		
		this_val = m_db.get_sql_val(sql);

		if (this_val.equals("0")) {
			m_db.set_sys_var(my.SYS_NAME, "IS_BATCH", "F", true);
			my.set_conf("is_batch", "F");
		} else {
			m_db.set_sys_var(my.SYS_NAME, "IS_BATCH", "T", true);
			my.set_conf("is_batch", "T");
			dordetec.m_batch_first = true;
		}
		// endregion
		
		// Toast
		String g_msg = getString(R.string.upd_comp) + ": " + getString(R.string.batch_run);
		my.show_toast(this, g_msg, Toast.LENGTH_SHORT);

		exit();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Request code 2000 is the only one handled; a "date" result sets the end date and any OK
	    // result refreshes the summary.
	    if (requestCode == 2000) {
	        if (resultCode == RESULT_OK) {
	        	String this_val = data.getStringExtra("ret_value");
	            
	        	String this_mode = data.getStringExtra("type");

				if(this_mode.equals("date")) {
					set_end_date(this_val);
				}
				
				set_status();
	        }
	    }
	} // onActivityResult

	
	// Universal pick method (Date, Num)
	public void pick_data(String type, String value, String map_id) {
		
		if (type.equals("date")) {
			Map<String, String> this_map = new HashMap<String, String>();
			this_map.put("mode", m_mode);
			this_map.put("type", type);
			this_map.put("value", value);
			
			cald_pick.set_map(this_map);

			my.show_cald(this, mCaldCompListener, this_map);
			
		} // end of type = date
		
		if (type.equals("num")) {
			Map<String, String> this_map = new HashMap<String, String>();
			this_map.put("mode", m_mode);

			this_map.put("type", type);
			this_map.put("value", value);
			
			this_map.put("map_id", map_id);
			
			this_map.put("title", getString(R.string.batch_times));

			if (type.equals("misc")) {
				data_pick.set_map_val(m_map_val);
			}			
			
			my.show_pick(this, mValueCompListener, this_map);
			
		}

	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DLG_DATE:
        	// Falls back to today when no year is set; the month passed here is zero-based, as
        	// init_data stores it.
        	if(m_year <= 0){
        		final Calendar c = Calendar.getInstance();
        		m_year = c.get(Calendar.YEAR);
        		m_month = c.get(Calendar.MONTH);
        		m_day = c.get(Calendar.DAY_OF_MONTH);
        	}
            return new DatePickerDialog(this, mDateSetListener, m_year, m_month, m_day);
        }
        return null;
    }

	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

        // The dialog's month is zero-based, so 1 is added; month 0 is written as "01", giving the
        // yyyy-MM-dd form that init_data parses.
        public void onDateSet(DatePicker view, int year, int month, int day) {
			m_date = String.format("%04d", year) + "-";
			m_date += String.format("%02d", month + 1) + "-";
			m_date += String.format("%02d", day);
			
			set_end_date(m_date);
			set_status();
			
        }
    };
	
}
