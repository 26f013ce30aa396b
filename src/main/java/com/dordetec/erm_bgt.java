/*
 * Edits a per-category budget for one month or a whole year, read from and written to the ERM_BGT
 * table, and can show actual expense sums and balances beside each budget. init sets up the views
 * and the current month, then init_data posts do_init_data. That method loads the year's rows into
 * m_map_val and m_map_val_last, builds one editable row per active category, and ends with
 * cal_total, which rereads the edit boxes through fill_val and rebuilds the header totals. Typing
 * sets m_revise, which gates exit and date changes. Saving runs do_upd_data, which inserts or
 * updates one row per key, recomputes the whole-year column and reloads. The period lives in the
 * shared strings m_year, m_month and m_date, and month "00" means the whole year.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class erm_bgt extends Activity implements GestureDetector.OnGestureListener
{
	// data
	private	data_pick m_menu = null;
	/**
	 * Menu description handed to data_pick; init_menu clears and refills it each time the menu
	 * opens.
	 */
	private	Map<String, String> m_map_menu = new HashMap<String, String>();
	private	String sql;
	/**
	 * View id given to the header's current-total cell; funcListener matches 10000 and calls
	 * copy_bgt, so tapping that total copies last period's budgets into the boxes.
	 */
	private static final int ID_COPY = 10000;
	// date
	private	String	m_date,
					m_month,
					m_year;
	// var
	private	String	m_table = "ERM_BGT",
					m_type = "C";
	/**
	 * m_revise is true while edits are unsaved and gates exit and date switching; m_update is only
	 * ever set to true here, and the date-change paths require both flags.
	 */
	private	boolean	m_revise = false,
					m_update = true;
	/**
	 * m_bgt_field holds the BGT_xx column name last used; m_val is the edit box's value when it
	 * gained focus, compared again when focus leaves.
	 */
	private	String	m_bgt_field = "",
					m_val = "";
	/**
	 * Display width in pixels; fill_date and add_cell divide it among buttons and table cells, and
	 * the popup uses it to wrap button lines.
	 */
	private	int		m_width = 0;
	// erm
	private	String	m_s_date = "", m_e_date = "",
					m_s_date_pre = "", m_e_date_pre = "";
	/**
	 * Actual expense totals over all categories for the current and previous period, accumulated
	 * in do_init_data and read by cal_total for the total expense and balance rows.
	 */
	private	static double dERM, dERMPre;
	// keypad hit length
	private	boolean	m_active = false;
	// return value
	private	boolean m_is_data_revised = false;
	// gesture
	private GestureDetector m_gesture = null;
	/**
	 * True when my.gesture_func contains "all" or this class's simple name; it enables swipe
	 * handling and circle detection.
	 */
	private	boolean	m_ges_func = false;
	// map [receive par]
	private	static Map<String, String> m_map;
	/**
	 * m_map_val maps each key to the current-period budget and is refilled from the edit boxes by
	 * fill_val; m_map_val_last holds the previous-period budget; m_map_val_erm holds each
	 * category's previous-period balance for do_trans_bgt.
	 */
	private	static Map<String, String>	m_map_val,
			m_map_val_last,
			m_map_val_erm;
	// view pick
	private static	EditText m_txt;
	// ctrl
	private Button	btnSave,
					btnExit,
					btnDate,
					btnLast,
					btnNext;
	private	ToggleButton tbERM;
	/**
	 * m_tab_header holds the column titles and total rows, rebuilt on every cal_total; m_tab holds
	 * the per-category rows built by do_init_data.
	 */
	private	TableLayout	m_tab, m_tab_header;
	// db
	private	mydb m_db;
	// pop window month
	private static PopupWindow m_pop_month;
	/**
	 * Inflated anew on each show_popup_month; the year and month listeners search it for buttons.
	 */
	private static View			m_pop_month_view;
	// event listener
	private View.OnFocusChangeListener etListener = new View.OnFocusChangeListener()
	{
		// On gaining focus, records the box's value in m_val and makes it the target m_txt for the
		// key watcher and calculator. On losing focus, a changed value marks the screen as
		// revised.
		public void onFocusChange(View view, boolean hasFocus)
		{
			String[][] pars = null;

			// current val
			String old_val = my.get_ctrl_val(view, "", pars);

			if (hasFocus)
			{
				// remember val on focus
				EditText et = (EditText) view;
				// Re-applied on every focus gain so the box keeps the digits-and-point key
				// listener.
				et.setInputType(3);
				et.setKeyListener(inputListener);
				m_val = my.get_ctrl_val(view, "", pars);
				m_txt = et;
			}
			else
			{
				// data changed
				if (!m_val.equals(old_val))
				{
					// revise
					m_revise = true;
				}
			}

			// Runs on both focus gain and loss, so the header totals follow what was typed.
			cal_total();
		}
	};

	public View.OnClickListener funcListener = new View.OnClickListener()
	{
		// Single click handler for fixed buttons, popup buttons and generated cells. Fixed ids are
		// checked first; cells created by add_cell fall through to the class-name checks at the
		// end.
		public void onClick(View v)
		{
			Map<String, String> map = null;
			String		tag = "";

			// vibrate
			my.my_vibrate(erm_bgt.this);

			int opt_id = v.getId();
			if (opt_id == R.id.btnDate)
			{
				// pick date
				show_popup_month();
			}
			else if (opt_id == R.id.btnMenu)
			{
				// my menu
				init_menu(1000);
			}
			else if (opt_id == R.id.btnLast)
			{
				// last month
				switch_date(-1);
			}
			else if (opt_id == R.id.btnNext)
			{
				// next month
				switch_date(1);
			}
			else if (opt_id == R.id.btnMonthCancel)
			{
				// close popup window
				m_pop_month.dismiss();
			}
			else if (opt_id == R.id.btnMonthComplete)
			{
				// With unsaved edits, check_revise asks before switching; without them, the period
				// picked in the popup is loaded directly.
				if (m_revise && m_update)
				{
					// save? [no, cancel]
					check_revise(false);
				}
				else if (!m_revise)
				{
					// m_date always holds the first day of the chosen period in "YYYY-MM-01" form,
					// with MM "00" for the whole year.
					m_date = m_year + "-" + m_month + "-01";
					init_data();
					m_pop_month.dismiss();
				}
			}
			else if (opt_id == R.id.btnThisMonth)
			{
				// this month
				if (m_revise && m_update)
				{
					// save? [no, cancel]
					check_revise(true);
				}
				else if (!m_revise)
				{
					// Resets to the current month before loading.
					fill_date();
					init_data();
					m_pop_month.dismiss();
				}
			}
			else if (opt_id == R.id.btnSave)
			{
				upd_data("upd");
			}
			else if (opt_id == R.id.btnExit)
			{
				exit();
			}
			else if (opt_id == R.id.tbERM)
			{
				init_data();
			}
			else if (opt_id == R.id.btnCalculator)
			{
				my.show_calculator(erm_bgt.this);
			}
			else if (opt_id == 10000)
			{
				// 10000 is ID_COPY, the header's current-total cell.
				copy_bgt();
			}
			else if (v.getClass().getSimpleName().equalsIgnoreCase("ImageView"))
			{
				// cal img
				map = new HashMap<String, String>();

				// Image tags are "cal_" plus the category id, and the matching EditText is tagged
				// with the bare id, so stripping through the first underscore finds it; for
				// example "cal_17" gives "17".
				tag = (String) v.getTag();
				if (tag == null) return;

				tag = tag.substring(tag.indexOf("_") + 1);
				m_txt = (EditText) (m_tab.findViewWithTag(tag));
				
				map.put("mode", "upd");
				map.put("type", "num");
				map.put("map_id", "num");
				map.put("value", my.get_ctrl_val(m_txt, "", null));
				// Opens a numeric picker seeded with the box's value; the result comes back
				// through mCalValueCompListener.
				my.show_pick(erm_bgt.this, mCalValueCompListener, map);
			}
			else if (v.getClass().getSimpleName().equalsIgnoreCase("TextView"))
			{
				// erm data
				final Intent intent = new Intent();
				
				// evt id
				tag = (String) v.getTag();
				// Text cell tags have the form "catId;start;end"; filler cells have an empty tag,
				// which splits into one part and is rejected.
				String[] tags = tag.split(";");
				
				if (tag.equals("") || tags.length < 3)
				{
					return;
				}
				
				String cat_id = tags[0], 
					   s_date = tags[1], 
					   e_date = tags[2];
				Map<String, String> map_par = new HashMap<String, String>();
				map_par.put("app_id", "ERM_DATA");
				// Total rows carry an empty category id, so the query then covers every category
				// in the date range.
				if (!cat_id.equals(""))
					map_par.put("cat_id", cat_id);
				map_par.put("start_date", s_date);
				map_par.put("end_date", e_date);
				
				// set map
				query.set_map(map_par);
				intent.setClass(erm_bgt.this, query.class);
				
				// show progress
				my.show_progress(erm_bgt.this, getString(R.string.loading) + "\n" + getString(R.string.erm_data), true);

				// run() is called directly, so the activity starts on this thread right after the
				// progress indicator is requested.
				new Runnable() 
				{
		            public void run() 
		            {
		            	startActivity(intent);
		            }
		        }.run();
			}
		}
	};

	public data_pick.OnValueCompletedListener mCalValueCompListener = new data_pick.OnValueCompletedListener()
	{
		public void valueCompleted(Map<String, String> m_ret)
		{
			// Missing result falls back to "".
			String ret_value = my.get_map_val(m_ret, "ret_value", "");

			if (m_txt != null)
			{
				// Writes the picked value into the box that owns the tapped calculator image, then
				// refreshes totals and marks the edit.
				my.set_ctrl_val(m_txt, ret_value, null);
				cal_total();
				m_revise = true;
			}
		}
	};

	public NumberKeyListener inputListener = new NumberKeyListener()
	{
		@Override
		public int getInputType()
		{
			return 4080;
		}

		@Override
		protected char[] getAcceptedChars()
		{
			// Only digits and the decimal point are accepted; the watcher below removes any second
			// point.
			return new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.'};
		}
	};

	private TextWatcher watcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			return;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			return;
		}

		// Skipped while m_active is set, so bulk fills from copy_bgt and do_trans_bgt do not run
		// this check. Otherwise it marks an edit and, when the text now has two points and the
		// character before the cursor is one, deletes it; for example typing "." at the end of
		// "1.5" gives "1.5.", cursor 4, and delete(3, 4) restores "1.5".
		public void afterTextChanged(Editable s)
		{
			int sPos, ePos;

			if (m_active) return;
			m_revise = true;

			// SELECTION_START
			sPos = m_txt.getSelectionStart();
			
			// SELECTION_END
			ePos = m_txt.getSelectionEnd();
			// Cursor at the start: there is no character before it to test.
			if (ePos < 1) return;
			
			// MORE THAN ONE DECIMAL POINT
			if (is_got(s))
			{
				// THE CHAR BEFORE THE CURSOR IS A DECIMAL POINT
				if (s.charAt(sPos-1) == '.')
				{
					// DELETE THE HIT
					s.delete(sPos-1, ePos);
					return;
				}
			}
		}
	};

	public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener()
	{
		public void valueCompleted(Map<String, String> m)
		{
			// The picker returns the string id registered for the chosen item in init_menu, which
			// is compared against each menu string below.
			int SN = Integer.parseInt(my.get_map_val(m, "SN", "0"));
			
			// calculator
		    if (SN == R.string.calculator)
		    {
		    	my.show_calculator(erm_bgt.this);
		    }
		    
			// copy bgt
		    if (SN == R.string.copy_bgt)
		    {
		    	copy_bgt();
		    }
			
			// transfer bgt
		    if (SN == R.string.transfer_bgt)
		    {
		    	trans_bgt();
		    }
			
			// exit
		    if (SN == R.string.exit)
		    {
		    	exit();
		    }
			
			// save
		    if (SN == R.string.save)
		    {
				upd_data("upd");
		    }
			
			// config
		    if (SN == R.string.config)
		    {
		    	// activity
		    	Intent intent = new Intent();
		    	
		    	// The config screen reads "conf_id" from its static map, which must be set before
		    	// starting it.
		    	Map<String, String> map = new HashMap<String, String>();
		    	map.put("conf_id", "conf_bgt");
		    	conf_mgt.set_map(map);
		    	intent.setClass(erm_bgt.this, conf_mgt.class);
		    	startActivity(intent);
		    }
		}
	};

	private ArrayList<Point> m_pts = new ArrayList<Point>();
	
	// build
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		init();
	}

	@Override
	public void onBackPressed()
	{
		// Clears the app-wide shortcut flag before leaving.
		dordetec.g_shortcut = false;
		exit();
	}

	/**
	 * Without unsaved edits it finishes at once, returning result code -1 if any save ran in this
	 * session. With unsaved edits it asks first: Yes finishes without saving, No keeps the screen
	 * open.
	 */
	public void exit()
	{
		if (!m_revise)
		{
			if (m_is_data_revised)
			{
				setResult(-1);
			}

			finish();
			return;
		}

		AlertDialog.Builder alert_box = new AlertDialog.Builder(this); 

		alert_box.setMessage(getString(R.string.confirm_save));

		alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(final DialogInterface dialog, int which)
		    {
				if (m_is_data_revised)
				{
					setResult(-1);
				}
				
				finish();
			}
		});

		alert_box.setNegativeButton(getString(R.string.no), null);							
		alert_box.show();
	}

	/**
	 * Must be called before this activity starts; init reads "type" from the map and passes it to
	 * push_act_map.
	 */
	public static void set_map(Map<String, String> map)
	{
		m_map = map;
	}

	/**
	 * Every touch or key resets the app-wide inactivity timer.
	 */
	public void onUserInteraction()
	{
		super.onUserInteraction();

		// active
		my.reset_timer();
	}

	/**
	 * Order matters: views are looked up before fill_date, which sets btnDate and the button
	 * widths. The period must be set before init_data builds the label and the queries. Listeners
	 * are attached last.
	 */
	public void init()
	{
		setContentView(R.layout.erm_bgt);
		
		// title
		my.set_title(this, getString(R.string.erm_bgt));
		
		// db
		m_db = dordetec.db;
		
		// orientation
		if (my.is_portrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// get bgt type
		m_type = my.get_map_val(m_map, "type", "");

		// get screen width
		m_width = my.get_display_width(this);

		// view
		m_tab_header = (TableLayout)findViewById(R.id.tabHeader);
		// Per-category rows go into this table; the header table above holds the totals.
		m_tab = (TableLayout)findViewById(R.id.tabQuery);
		tbERM = (ToggleButton) findViewById(R.id.tbERM);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnExit = (Button) findViewById(R.id.btnExit);
		btnDate = (Button) findViewById(R.id.btnDate);
		btnLast = (Button) findViewById(R.id.btnLast);
		btnNext = (Button) findViewById(R.id.btnNext);
		// The arrow buttons step the period back or forward through switch_date.
		btnLast.setText("<");
		btnNext.setText(">");

		// erm bgt
		if (my.get_conf("is_erm_bgt", "F").equals("T"))
		{
			// The expense toggle starts on when the "is_erm_bgt" setting is "T".
			tbERM.setChecked(true);
			my.set_togglebtn_color(this, tbERM);
		}

		// type
		if (m_type.equals(""))
			m_type = "C";
		
		// map
		m_map_val = new HashMap<String, String>();
		// The maps are static, so each new screen starts them empty.
		m_map_val_last = new HashMap<String, String>();
		m_map_val_erm = new HashMap<String, String>();

		// fill date
		fill_date();

		// init data
		init_data();

		// event
		tbERM.setOnClickListener(funcListener);
		findViewById(R.id.btnCalculator).setOnClickListener(funcListener);
		findViewById(R.id.btnMenu).setOnClickListener(funcListener);
		btnSave.setOnClickListener(funcListener);
		btnExit.setOnClickListener(funcListener);
		btnDate.setOnClickListener(funcListener);
		btnLast.setOnClickListener(funcListener);
		btnNext.setOnClickListener(funcListener);

		// gesture
		if (m_gesture == null)
		{
			// The gesture detector is created only when gesture menus or this screen's gesture
			// functions are enabled.
			m_ges_func = (my.gesture_func.contains("all") || my.gesture_func.contains(this.getClass().getSimpleName()));
			if (my.is_ges_menu || m_ges_func)
				m_gesture = new GestureDetector(this, this);
		}
		
		// push act
		my.push_act_map(m_map, this.getClass().getSimpleName());
	}

	/**
	 * Updates the period label, shows a progress indicator and defers the actual load by 500 ms on
	 * the main thread.
	 */
	public void init_data()
	{
		// show this date
		String s = m_year + "-" + m_month;
		if (m_month.equals("00"))
		{
			// show all year
			s = m_year + " " + getString(R.string.all_year);
		}
		btnDate.setText(s);

		// load data
		my.show_progress(this, getString(R.string.loading), true);
		
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				do_init_data();
			}
		};

		new Handler().postDelayed(r, 500); 
	}
	
	/**
	 * Clears the table and maps, loads the selected year's budgets into m_map_val and the previous
	 * period's into m_map_val_last, then builds rows for each active category. When the expense
	 * toggle is on, it adds expense and balance rows and sums dERM and dERMPre. It ends with
	 * cal_total and clears the revise flag.
	 */
	public void do_init_data()
	{
		// clear
		m_tab.removeAllViews();
		m_map_val.clear();
		m_map_val_last.clear();
		m_map_val_erm.clear();

		// Category budgets are keyed by CAT_ID and other types by BGT_MONTH; the same key becomes
		// the EditText tag.
		String 		key_field = "";

		if (m_type.equals("C"))
			key_field = "CAT_ID";
		else
			key_field = "BGT_MONTH";

		// row parms
		int color, i_order = 0;
		TableRow row = new TableRow(this);

		// last month
		int last_month = Integer.parseInt(m_month) - 1;
		// Previous period: month "05" gives 4 in the same year, "01" gives 12 in the prior year,
		// and "00" (whole year) gives 0 in the prior year, meaning the prior year's BGT_00 column.
		int last_year = Integer.parseInt(m_year);

		/// take care month 0
		if (last_month == 0)
		{
			last_month = 12;
		}
		else if (last_month == -1)
		{
			last_month = 0;
		}

		// last year
		if (last_month == 0 || last_month == 12)
		{
			last_year--;
		}

		// query last month and this month
		sql = "select a.* ";
		sql += "from " + m_table + " a ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		// Only the current user's active rows for the selected year are read.
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		sql += "and a.bgt_year = '" + m_year + "' ";
		sql += "order by ";
		sql += "bgt_year, bgt_month";

		Cursor cur = m_db.mydb_query(sql);
		
		// value
		String	cat_id = "",
				this_field = "",
				val = "";
		
		// For each row, the current value comes from the BGT_mm column of the selected month,
		// normalised by my_price; the whole-year view reads BGT_00.
		while (cur.moveToNext())
		{
			// cat id
			cat_id = m_db.get_data(cur, key_field);
			
			// value
			this_field = m_bgt_field = "BGT_" + m_month;
			val = m_db.get_data(cur, this_field);
			val = my.my_price(val);

			m_map_val.put(cat_id, val);
			// last
			if (last_month > 0)
			{	
				// A previous month in the same year sits in the same row, so it is read here.
				this_field = m_bgt_field = "BGT_" + String.format("%02d", last_month);
				val = m_db.get_data(cur, this_field);
				val = my.my_price(val);
				m_map_val_last.put(cat_id, val);
			}
		}
		
		m_db.mydb_close_cursor(cur);
		cur = null;
		
		// last year
		if (last_month == 0 || last_month == 12)
		{
			// query last year
			sql = "select a.* ";
			sql += "from " + m_table + " a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			sql += "and a.bgt_year = '" + last_year + "' ";
			sql += "order by ";
			sql += "bgt_year, bgt_month";

			cur = m_db.mydb_query(sql);
			
			while (cur.moveToNext())
			{
				// cat id
				cat_id = m_db.get_data(cur, key_field);
				
				// value			
				this_field = m_bgt_field = "BGT_" + String.format("%02d", last_month);
				val = m_db.get_data(cur, this_field);
				val = my.my_price(val);

				m_map_val_last.put(cat_id, val);
			}
			
			m_db.mydb_close_cursor(cur);
			cur = null;
		}

		Resources resources = getResources();
		color = resources.getColor(R.color.r1);

		row = new TableRow(this);
		row = add_row(color);

		// Rows are built only when the type is not "M".
		if (!m_type.equals("M"))
		{
			// category
			String sCatId, catName;
			double amtLast, amtBalLast, amtReal, amtBal, amtTmp, amtERMTotPre;
			
			// date
			Calendar ercy_date;
			boolean is_exp = false, 
					is_year = false;

			// is all year
			is_year = m_month.equals("00");
			// Expense rows are built only while the toggle is on; the sums restart at zero on each
			// load.
			is_exp = tbERM.isChecked();
			dERM = 0; 
			dERMPre = 0;
	
			// from date
			ercy_date = Calendar.getInstance();
			// Calendar months are zero-based, so the first day of the selected month is month
			// minus one; for the whole year, index 6 (July) is used so my_date_period covers that
			// year.
			ercy_date.set(Integer.parseInt(m_year), Integer.parseInt(m_month) - 1, 1);

			// if year, use mid-year
			if (is_year)
				ercy_date.set(Integer.parseInt(m_year), 6, 1);
			
			// previous period
			Calendar c_ercy_date_pre = (Calendar)ercy_date.clone();
			// The previous period is one year back in the whole-year view and one month back
			// otherwise.
			if (is_year)
				c_ercy_date_pre.add(Calendar.YEAR, -1);
			else
				c_ercy_date_pre.add(Calendar.MONTH, -1);

			// cur date
			m_s_date = my.my_date_period(ercy_date, true, is_year);
			// These start and end strings go into cell tags so that tapping a cell opens expenses
			// for that range.
			m_e_date = my.my_date_period(ercy_date, false, is_year);
			m_s_date_pre = my.my_date_period(c_ercy_date_pre, true, is_year);
			m_e_date_pre = my.my_date_period(c_ercy_date_pre, false, is_year);
			
			// query
			sql = "select * ";
			sql += "from APP_CAT a ";
			sql += "where 1=1 ";
			sql += "and a.is_active = 'T' ";
			sql += "and a.cat_type = '0' ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			sql += "and a.app_id = '" + "ERM_DATA".toLowerCase() + "' ";
			sql += "order by i_order ";

			// Active top-level categories of the expense data, in their display order; the
			// category's SN is the key into the budget maps.
			cur = m_db.mydb_query(sql);
			
			while (cur.moveToNext())
			{
				sCatId = m_db.get_data(cur, "SN");
				// A category with no budget row is looked up with default "" before my_price.
				amtLast = Double.parseDouble(my.my_price(my.get_map_val(m_map_val, sCatId, "")));
				amtBalLast = Double.parseDouble(my.my_price(my.get_map_val(m_map_val_last, sCatId, "")));
				
				// Alternates the background between categories; the expense and balance rows reuse
				// the category's color.
				if (color == getResources().getColor(R.color.r1))	color = getResources().getColor(R.color.back_gray);
				else	color = getResources().getColor(R.color.r1);
				
				row = new TableRow(this);
				row = add_row(color);

				TextView tvCatName = new TextView(this);
				catName = m_db.get_data(cur, "CAT_NAME");
				my.get_map_val(m_map_val, sCatId, "");
				// Tapping the name opens that category's expenses for the current period.
				add_cell(tvCatName, i_order++, catName, sCatId + ";" + m_s_date + ";" + m_e_date);
				tvCatName.setPadding(0, 0, 5, 0);
				tvCatName.setTextColor(resources.getColor(R.color.font_blue));
				row.addView(tvCatName);

				TextView tvrepeat = new TextView(this);
				String sLastVal = Double.toString(amtBalLast);
				add_cell(tvrepeat, i_order++, sLastVal, "");
				tvrepeat.setPadding(0, 0, 5, 0);
				row.addView(tvrepeat);

				EditText etAmtVal = new EditText(this);
				String sVal = Double.toString(amtLast);
				// The bare category id as tag lets fill_val, copy_bgt, do_trans_bgt and the
				// calculator image find this box.
				add_cell(etAmtVal, i_order++, sVal, sCatId);
				etAmtVal.setOnFocusChangeListener(etListener);
				etAmtVal.setEnabled(true);
				row.addView(etAmtVal);
				
				// cal image
				ImageView img = new ImageView(this);
				img.setImageResource(R.drawable.cal32);
				// Tag "cal_" plus the id links the image to its edit box.
				add_cell(img, i_order++, "", "cal_" + sCatId);
				row.addView(img);
				
				// add row
				m_tab.addView(row);

				if (is_exp)
				{
					// Actual expense for the current and previous period, taken from the "exp"
					// entry of get_erm_sum.
					amtReal = Double.parseDouble(my.my_price(my.get_erm_sum(ercy_date, sCatId, is_year).get("exp")));
					amtERMTotPre = Double.parseDouble(my.my_price(my.get_erm_sum(c_ercy_date_pre, sCatId, is_year).get("exp")));

					// bgt balance
					dERM += amtReal;
					dERMPre += amtERMTotPre;
					// Previous balance is previous budget minus previous actual, stored for
					// do_trans_bgt; for example a budget of 500 and expense of 420 stores 80, and
					// a transfer then adds 80 to this month's box.
					amtBal = amtBalLast - amtERMTotPre;
					m_map_val_erm.put(sCatId, String.valueOf(amtBal));

					// balance less accu exp
					amtTmp = amtLast - amtReal;
					
					// real
					row = new TableRow(this);
					row = add_row(color);
					
					// exp
					TextView tvAmtExp = new TextView(this);
					catName = getString(R.string.exp);
					add_cell(tvAmtExp, i_order++, catName, sCatId + ";" + m_s_date + ";" + m_e_date);
					tvAmtExp.setPadding(0, 0, 5, 1);
					row.addView(tvAmtExp);

					// exp pre
					TextView tvAmtExpPre = new TextView(this);
					catName = my.my_num_fmt(amtERMTotPre).replaceAll(",", "");
					add_cell(tvAmtExpPre, i_order++, catName, sCatId + ";" + m_s_date_pre + ";" + m_e_date_pre);
					tvAmtExpPre.setPadding(0, 0, 5, 1);
					tvAmtExpPre.setTextSize(14);
					tvAmtExpPre.setTextColor(resources.getColor(R.color.font_blue));
					row.addView(tvAmtExpPre);				

					// cur
					TextView tvAmtExpCur = new TextView(this);
					catName = my.my_num_fmt(amtReal).replaceAll(",", "");
					add_cell(tvAmtExpCur, i_order++, catName, sCatId + ";" + m_s_date + ";" + m_e_date);
					tvAmtExpCur.setPadding(0, 0, 5, 1);
					tvAmtExpCur.setTextSize(14);
					tvAmtExpCur.setTextColor(resources.getColor(R.color.font_blue));
					row.addView(tvAmtExpCur);
					
					// fill
					tvrepeat = new TextView(this);
					sLastVal = "";
					add_cell(tvrepeat, i_order++, sLastVal, "");
					tvrepeat.setTextColor(resources.getColor(R.color.font_white));
					tvrepeat.setPadding(0, 0, 5, 1);
					// A 32-pixel blank cell keeps this row aligned with the calculator image
					// column above.
					tvrepeat.setWidth(32);
					row.addView(tvrepeat);

					m_tab.addView(row);
					
					// balance
					row = new TableRow(this);
					row = add_row(color);
					
					// bal bal
					tvAmtExp = new TextView(this);
					catName = getString(R.string.balance);
					add_cell(tvAmtExp, i_order++, catName, sCatId + ";" + m_s_date + ";" + m_e_date);
					tvAmtExp.setPadding(0, 0, 5, 1);
					row.addView(tvAmtExp);

					// bal bal pre
					tvAmtExpPre = new TextView(this);
					catName = my.my_num_fmt(amtBal).replaceAll(",", "");
					add_cell(tvAmtExpPre, i_order++, catName, sCatId + ";" + m_s_date_pre + ";" + m_e_date_pre);
					tvAmtExpPre.setPadding(0, 0, 5, 1);
					tvAmtExpPre.setTextSize(14);
					// Negative balances are shown in red, others in blue.
					if (amtBal < 0)
						tvAmtExpPre.setTextColor(resources.getColor(R.color.font_red));
					else
						tvAmtExpPre.setTextColor(resources.getColor(R.color.font_blue));
					row.addView(tvAmtExpPre);

					// bal cur
					tvAmtExpCur = new TextView(this);
					catName = my.my_num_fmt(amtTmp).replaceAll(",", "");
					add_cell(tvAmtExpCur, i_order++, catName, sCatId + ";" + m_s_date + ";" + m_e_date);
					tvAmtExpCur.setPadding(0, 0, 5, 1);
					tvAmtExpCur.setTextSize(14);
					if (amtTmp < 0)
						tvAmtExpCur.setTextColor(resources.getColor(R.color.font_red));
					else
						tvAmtExpCur.setTextColor(resources.getColor(R.color.font_blue));
					
					row.addView(tvAmtExpCur);
					
					// fill
					tvrepeat = new TextView(this);
					sLastVal = "";
					add_cell(tvrepeat, i_order++, sLastVal, "");
					tvrepeat.setTextColor(resources.getColor(R.color.font_white));
					tvrepeat.setPadding(0, 0, 5, 1);
					tvrepeat.setWidth(32);
					row.addView(tvrepeat);

					m_tab.addView(row);
				} 
			}

			m_db.mydb_close_cursor(cur);
			cur = null;
		}

		// save
		btnSave.setEnabled(true);
		
		cal_total();
		
		// A fresh load counts as having no unsaved edits.
		m_revise = false;
		m_update = true;
		
		my.show_progress(this, "", false);
	}

	/**
	 * Clears the header table and adds the column-title row; cal_total calls it before appending
	 * the total rows.
	 */
	public void init_header()
	{	
		// header clear
		m_tab_header.removeAllViews();

		Resources resources = getResources();

		// row parms
		TextView lbl;
		TableRow row;

		// header
		row = new TableRow(this);
		row = add_row(resources.getColor(R.color.font_gray));

		// catalog
		lbl = new TextView(this);
		add_cell(lbl, 0, getString(R.string.catalog), "");
		lbl.setTextColor(resources.getColor(R.color.font_white));
		lbl.setPadding(0, 1, 5, 1);
		row.addView(lbl);

		// last
		lbl = new TextView(this);
		add_cell(lbl, 1, getString(R.string.bgt_last_period), "");
		lbl.setTextColor(resources.getColor(R.color.font_white));
		lbl.setPadding(0, 1, 5, 1);
		row.addView(lbl);

		// this
		lbl = new TextView(this);
		add_cell(lbl, 2, getString(R.string.bgt_this_period), "");
		lbl.setTextColor(resources.getColor(R.color.font_white));
		lbl.setPadding(0, 1, 5, 1);
		row.addView(lbl);
		
		// fill
		lbl = new TextView(this);
		add_cell(lbl, 3, "", "");
		lbl.setTextColor(resources.getColor(R.color.font_white));
		lbl.setPadding(0, 1, 5, 1);
		// Blank fourth column sized like the calculator image column.
		lbl.setWidth(resources.getDimensionPixelSize(R.dimen.img_32));
		row.addView(lbl);

		// add to header table
		m_tab_header.addView(row);
	}

	/**
	 * Sets the toggle's text color and refreshes m_map_val from the boxes. It then sums current
	 * and previous budgets and rebuilds the header: titles, a total row and, when the toggle is
	 * on, expense and balance total rows. dERM and dERMPre change only on reload, so typed values
	 * move the balances while expenses stay fixed.
	 */
	public void cal_total()
	{
		double dAmtLast = 0.0, dAmtThis = 0.0, dBal = 0.0;
		boolean	is_exp = false;

		is_exp = tbERM.isChecked();
		if (is_exp)
		{
			tbERM.setTextColor(my.get_color(this, R.color.font_blue));
		}
		else
		{
			tbERM.setTextColor(my.get_color(this, R.color.font));
		}

		fill_val();

		// total
		for (String t_val : m_map_val.values())
		{
			// Empty values count as zero in the totals.
			t_val = (t_val.equals("") ? "0" : t_val);
			if (t_val != null)
				dAmtThis += Double.parseDouble(t_val);
		}
		for (String t_val : m_map_val_last.values())
		{
			t_val = (t_val.equals("") ? "0" : t_val);
			if (t_val != null)
				dAmtLast += Double.parseDouble(t_val);
		}

		// init header
		init_header();

		Resources resources = getResources();

		// row parms
		TextView lbl;
		TableRow row;

		// tot header
		row = new TableRow(this);
		row = add_row(resources.getColor(R.color.header));

		// total
		lbl = new TextView(this);
		// Empty category id in the tag makes a tap query all categories for the period.
		add_cell(lbl, 0, getString(R.string.total), ";" + m_s_date + ";" + m_e_date);
		lbl.setTextColor(resources.getColor(R.color.font_blue));
		lbl.setPadding(0, 1, 5, 1);
		row.addView(lbl);

		// tot last
		lbl = new TextView(this);
		add_cell(lbl, 1, my.my_num_fmt(dAmtLast).replaceAll(",", ""), "");
		lbl.setPadding(0, 1, 5, 1);
		row.addView(lbl);

		// tot this
		lbl = new TextView(this);
		// Id ID_COPY makes a tap on this total copy the previous period's budgets.
		add_cell(lbl, ID_COPY, my.my_num_fmt(dAmtThis).replaceAll(",", ""), "");
		lbl.setTextColor(resources.getColor(R.color.font_blue));
		lbl.setPadding(0, 1, 5, 1);
		row.addView(lbl);
		
		// fill
		lbl = new TextView(this);
		add_cell(lbl, 2, "", "");
		lbl.setTextColor(resources.getColor(R.color.font_white));
		lbl.setPadding(0, 1, 5, 1);
		lbl.setWidth(32*1);
		row.addView(lbl);

		// add to header table
		m_tab_header.addView(row);
		
		if (is_exp)
		{
			// row parms
			int i_order = 3;
			// Budget total minus expense total; for example a budget of 3000 with 2600 spent shows
			// 400 in blue, and 3200 spent shows -200 in red.
			dBal = dAmtThis - dERM;
			double dBalPre = dAmtLast - dERMPre;

			// tot header
			row = new TableRow(this);
			row = add_row(resources.getColor(R.color.header));

			// total
			lbl = new TextView(this);
			add_cell(lbl, i_order++, getString(R.string.exp), ";" + m_s_date + ";" + m_e_date);
			lbl.setPadding(0, 1, 5, 1);
			row.addView(lbl);

			// tot exp pre
			lbl = new TextView(this);
			add_cell(lbl, i_order++, my.my_num_fmt(dERMPre).replaceAll(",", ""), ";" + m_s_date_pre + ";" + m_e_date_pre);
			lbl.setTextColor(resources.getColor(R.color.font_blue));
			lbl.setPadding(0, 1, 5, 1);
			row.addView(lbl);

			// tot exp cur
			lbl = new TextView(this);
			add_cell(lbl, i_order++, my.my_num_fmt(dERM).replaceAll(",", ""), ";" + m_s_date + ";" + m_e_date);
			lbl.setTextColor(resources.getColor(R.color.font_blue));
			lbl.setPadding(0, 1, 5, 1);
			row.addView(lbl);

			// fill
			lbl = new TextView(this);
			add_cell(lbl, i_order++, "", "");
			lbl.setTextColor(resources.getColor(R.color.font_white));
			lbl.setPadding(0, 1, 5, 1);
			lbl.setWidth(32*1);
			row.addView(lbl);

			// add to header table
			m_tab_header.addView(row);
			
			// tot bal
			row = new TableRow(this);
			row = add_row(resources.getColor(R.color.header));

			// bal
			lbl = new TextView(this);
			add_cell(lbl, i_order++, getString(R.string.balance), ";" + m_s_date + ";" + m_e_date);
			lbl.setPadding(0, 1, 5, 1);
			row.addView(lbl);

			// bal pre
			lbl = new TextView(this);
			add_cell(lbl, i_order++, my.my_num_fmt(dBalPre).replaceAll(",", ""), ";" + m_s_date_pre + ";" + m_e_date_pre);
			if (dBalPre < 0)
			{
				lbl.setTextColor(resources.getColor(R.color.font_red));
			}
			else
				lbl.setTextColor(resources.getColor(R.color.font_blue));
			lbl.setPadding(0, 1, 5, 1);
			
			row.addView(lbl);

			// bal cur
			lbl = new TextView(this);
			add_cell(lbl, i_order++, my.my_num_fmt(dBal).replaceAll(",", ""), ";" + m_s_date + ";" + m_e_date);
			if (dBal < 0)
			{
				lbl.setTextColor(resources.getColor(R.color.font_red));
			}
			else
				lbl.setTextColor(resources.getColor(R.color.font_blue));
			lbl.setPadding(0, 1, 5, 1);
			row.addView(lbl);

			// fill
			lbl = new TextView(this);
			add_cell(lbl, i_order++, "", "");
			lbl.setTextColor(resources.getColor(R.color.font_white));
			lbl.setPadding(0, 1, 5, 1);
			lbl.setWidth(32*1);
			row.addView(lbl);

			// add to header table
			m_tab_header.addView(row);
		}
	}

	/**
	 * For each key in m_map_val_last, writes that value, without commas, into the edit box tagged
	 * with the key; keys with no box on screen are skipped. m_active is set around the writes so
	 * the watcher's decimal check stays out.
	 */
	public void copy_bgt()
	{
		EditText et;
		String cat_id = "";
		String last_val = "";

		m_active = true;

		for (Map.Entry<String, String> entry : m_map_val_last.entrySet())
		{
			cat_id = entry.getKey();
			last_val = entry.getValue();
			
			last_val = last_val.replaceAll(",", "");
			et = (EditText) m_tab.findViewWithTag(cat_id);
			if (et != null)
				et.setText(last_val);
		}
		
		m_revise = true;
		m_active = false;

		cal_total();
	}

	/**
	 * Shows progress and defers the transfer by 100 ms so the indicator can appear.
	 */
	public void trans_bgt()
	{
		// show progress
		my.show_progress(this, getString(R.string.loading), true);

		Runnable r = new Runnable() 
		{
			public void run() 
			{
				do_trans_bgt();
			}
		};

		new Handler().postDelayed(r, 100); 
	}
		
	/**
	 * Adds each category's previous-period balance to its current budget box; for example 500 plus
	 * a balance of 80 becomes "580.0". When no balances are loaded yet, it turns the expense
	 * toggle on and reloads synchronously so m_map_val_erm is filled first.
	 */
	public void do_trans_bgt()
	{
		EditText et;
		String cat_id = "";
		String erm_val = "";

		m_active = true;

		if (m_map_val_erm.size() == 0)
		{
			// switch		
			tbERM.setChecked(true);

			// refresh data
			do_init_data();
		}

		for (Map.Entry<String, String> entry : m_map_val_erm.entrySet())
		{
			cat_id = entry.getKey();
			erm_val = entry.getValue();

			erm_val = erm_val.replaceAll(",", "");
			et = (EditText) m_tab.findViewWithTag(cat_id);
			if (et != null)
			{
				double bgt_diff = Double.parseDouble(erm_val);
				// An empty box reads as "0" before the balance is added.
				String sBgt = String.valueOf(Double.parseDouble(my.get_ctrl_val(et, "0", null)) + bgt_diff);
				et.setText(sBgt);
			}
		}

		m_revise = true;
		m_active = false;

		cal_total();

		// hide progress
		my.show_progress(this, "", false);
	}

	/**
	 * Resets the period to the current month, zero-padded so it is never "00", and sizes the date
	 * bar: each arrow gets a fifth of the width and the date button three fifths, for example 200,
	 * 200 and 600 pixels on a width of 1000.
	 */
	public void fill_date()
	{
		// default
		Calendar c = Calendar.getInstance();
		m_year = String.valueOf(c.get(Calendar.YEAR));
		m_month = String.format("%02d", c.get(Calendar.MONTH)+1);
		m_date = m_year + "-" + m_month + "-01";

		// show this date
		String s = m_year + "-" + m_month;
		if (m_month.equals("00"))
		{
			// show all year
			s = m_year + " " + getString(R.string.all_year);
		}
		btnDate.setText(s);

		// ctrl width
		int w = m_width / 5;
		btnLast.setWidth(w);
		btnNext.setWidth(w);
		btnDate.setWidth(w*3);
	}

	/**
	 * Returns a new wrap-content row with the given background; the caller adds cells and attaches
	 * it to a table.
	 */
	public TableRow add_row(int bgcolor)
	{
		TableRow row = new TableRow(this);

		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(tableRowParams);
		row.setBackgroundColor(bgcolor);

		return row;
	}

	/**
	 * Sets up a cell by its class's simple name. EditText cells get numeric keys and the decimal
	 * watcher, and other text cells are right-aligned labels. Width is (m_width minus one image
	 * column) / 3, for example (1080 - 96) / 3 = 328. Every cell gets the id, tag and shared click
	 * listener.
	 */
	public View add_cell(View vv, int i_order, String val, String tag)
	{
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		String obj_type = vv.getClass().getSimpleName().toLowerCase();
		int margin				= getResources().getDimensionPixelSize(R.dimen.img_32),
			cell_width			= (m_width - margin) / 3;

		if (obj_type.equals("imageview"))
		{
			params.gravity = Gravity.CENTER;
		}
		else if (obj_type.equals("button"))
		{
			((Button) vv).setText(val);
			((Button) vv).setWidth(cell_width);
		}
		else if (obj_type.equals("edittext"))
		{
			((EditText) vv).setText(val);
			((EditText) vv).setTextSize(18);
			((EditText) vv).setWidth(cell_width);
			
			// Edit boxes use the fixed control height from resources.
			params.height = (int) getResources().getDimension(R.dimen.ctrl_height);
			
			((EditText) vv).setInputType(3);
			((EditText) vv).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			
			((EditText) vv).setKeyListener(inputListener);
			((EditText) vv).addTextChangedListener(watcher);
		}
		else
		{
			((TextView) vv).setText(val);
			((TextView) vv).setTextSize(16);
			((TextView) vv).setWidth(cell_width);
			((TextView) vv).setGravity(Gravity.RIGHT);
			((TextView) vv).setTextColor(getResources().getColor(R.color.font));
		}

		params.gravity = Gravity.CENTER_VERTICAL;

		vv.setLayoutParams(params);
		// Ids come from the callers' counters; 10000 is the one value funcListener treats
		// specially.
		vv.setId(i_order);
		vv.setTag(tag);
		vv.setOnClickListener(funcListener);

		return vv;
	}

	/**
	 * Disables save, shows progress and defers the write by 100 ms; do_upd_data chooses insert or
	 * update per row, so mode does not decide that.
	 */
	public void upd_data(final String mode)
	{
		// save data	
		btnSave.setEnabled(false);

		Runnable r = new Runnable() 
		{
			public void run() 
			{
				do_upd_data(mode);	
			}
		};

		my.show_progress(this, getString(R.string.loading), true);

		new Handler().postDelayed(r, 100); 
	}

	/**
	 * Marks that data changed and reads the boxes into m_map_val. For each key it counts existing
	 * rows and then inserts or updates the BGT_mm column of the selected month. It then recomputes
	 * bgt_00 for all of the user's rows in that year and reloads the screen.
	 */
	public void do_upd_data(String mode)
	{
		// return value
		m_is_data_revised = true;

		String	cat_id,
				bgt_val,
				m_year = this.m_year;
				
		// Share of a whole-year value for each month when saving with month "00".
		double	bgt_month_to_year = 0.00;

		fill_val();

		for (Map.Entry<String, String> entry : m_map_val.entrySet())
		{
			cat_id = entry.getKey();
			bgt_val = entry.getValue();

			// add or update?
			sql = "select count(*) from " + m_table + " a ";
			sql += "where 1=1 ";
			sql += "and a.is_active = 'T' ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			sql += "and a.bgt_year = '" + m_year + "' ";
			if (m_type.equals("C"))
				sql += "and a.cat_id = '" + cat_id + "' ";
			else
				sql += "and a.bgt_month = '" + cat_id + "' ";
			// Column for the selected month, BGT_00 in the whole-year view.
			m_bgt_field = "BGT_" + m_month;
			// No matching row, shown as "0" or an empty result, means insert; otherwise update.
			String cnt = m_db.get_sql_val(sql);
			
			// upd mode
			if (cnt.equals("0") || cnt.equals(""))
			{
				// add
				mode = "add";
			}
			else
			{
				// upd
				mode = "upd";
			}

			// add
			if (mode.equals("add"))
			{
				// query
				sql = "insert into " + m_table + " (";
				sql += mydb.g_db_fix_fields + " ";
				sql += ", is_active, sn, bgt_type, bgt_year, bgt_month, cat_id ";
				// In the whole-year view the column list is BGT_00 followed by BGT_01 to BGT_12,
				// and the values below follow the same order.
				sql += ", " + m_bgt_field + " ";
				// update all year to month
				if (m_month.equals("00"))
				{
					for (int i = 1; i <= 12; i++)
					{
						sql += ", " + "BGT_" + String.format("%02d", i) + " ";
					}
				}
				sql += ") values (";
				sql += mydb.g_db_fix_values + " ";
				sql += ", '" + my.g_usn + "' ";
				sql += ", '" + my.g_usn + "' ";
				sql += ", 'T' ";
				// A new serial number for the row comes from gen_min_sn.
				sql += ", '" + my.gen_min_sn(m_table) + "' ";
				sql += ", '" + m_type + "' ";
				sql += ", '" + m_year + "' ";
				// Category budgets store the id in cat_id with an empty bgt_month; other types
				// store the key in bgt_month.
				if (m_type.equals("C"))
					sql += ", '', '" + cat_id + "' ";
				else
					sql += ", '" + cat_id + "', '' ";
				sql += ", '" + bgt_val + "' ";
				// update all year to month
				if (m_month.equals("00"))
				{
					// A whole-year value is spread evenly, for example 1200 gives 100.0 for each
					// of the twelve months.
					bgt_month_to_year = Double.parseDouble(my.my_price(bgt_val)) / 12;
					for (int i = 1; i <= 12; i++)
					{
						sql += ", '" + bgt_month_to_year + "' ";
					}
				}
				sql += ")";
			}
			else if (mode.equals("upd"))
			{
				// query
				sql = "update " + m_table + " set ";
				sql += " upd_time = " + mydb.g_datetime_now + " ";
				// Only the selected month's column changes, plus the twelve monthly columns when
				// saving the whole year.
				sql += ", " + m_bgt_field + " = '" + bgt_val + "' ";

				// update all year to month
				if (m_month.equals("00"))
				{
					bgt_month_to_year = Double.parseDouble(my.my_price(bgt_val)) / 12;
					for (int i = 1; i <= 12; i++)
					{
						sql += ", " + "BGT_" + String.format("%02d", i) + " = '" + bgt_month_to_year + "' ";
					}
				}

				sql += "where 1=1 ";
				sql += "and upd_usn = '" + my.g_usn + "' ";
				sql += "and bgt_year = '" + m_year + "' ";
				if (m_type.equals("C"))
					sql += "and cat_id = '" + cat_id + "' ";
				else
					sql += "and bgt_month = '" + cat_id + "' ";
			}

			// save & finalize
			m_db.mydb_exec(sql);
		}

		// update all year
		sql = "update " + m_table + " set ";
		// bgt_00 becomes 0 + bgt_01 + ... + bgt_12 for every row of the user's year, so the
		// whole-year column always equals the sum of the months after a save.
		sql += "bgt_00 = 0 ";

		for (int i = 1; i <= 12; i++)
		{
			String sName = "bgt_" + String.format("%02d", i);
			sql += " + " + sName + " ";
		}

		sql += "where bgt_year = '" + m_year + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";

		// exec
		m_db.mydb_exec(sql);

		// refresh
		m_revise = false;
		m_update = true;

		// refresh data
		init_data();

		// hide progress
		my.show_progress(this, "", false);

		// comp
		my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
	}

	/**
	 * Rebuilds m_map_val from the edit boxes in m_tab, keyed by each box's tag and defaulting to
	 * "0" when empty. Keys loaded from the database that have no box are dropped.
	 */
	public void fill_val()
	{
		View v;
		String strTag, strVal;
		
		// clear
		m_map_val.clear();
		
		for (int i = 0; i < m_tab.getChildCount(); i++)
		{
			// row
			TableRow tr = (TableRow) m_tab.getChildAt(i);
			for (int c = 0; c < tr.getChildCount(); c++)
			{
				// view
				v = tr.getChildAt(c);
				// Matches the exact simple name, so only plain EditText cells are read.
				if (v.getClass().getSimpleName().equals("EditText"))
				{
					// tag
					strTag = (String) v.getTag();
					
					// value
					strVal = my.get_ctrl_val(v, "0", null);
					m_map_val.put(strTag, strVal);
				}
			}
		}
	}

	/**
	 * Switches to the period held in m_year and m_month, or to the current month when is_this is
	 * set. With unsaved edits it asks first: Yes loads the new period without saving, and No keeps
	 * the popup open.
	 */
	public void check_revise(final boolean is_this)
	{
		if (m_revise)
		{
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this); 

			alert_box.setMessage(getString(R.string.confirm_save));

			alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
			{
				public void onClick(final DialogInterface dialog, int which)
			    {
					// fill_date later overwrites this when is_this is set.
					m_date = m_year + "-" + m_month + "-01";
					if (is_this)
					{
						// this month
						fill_date();
					}
					init_data();
					m_pop_month.dismiss();
				}
			});

			alert_box.setNegativeButton(getString(R.string.no), 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					return;
				}
			});							
			alert_box.show();
		}
		else
		{
			m_date = m_year + "-" + m_month + "-01";
			if (is_this)
			{
				// this month
				fill_date();
			}
			init_data();
			m_pop_month.dismiss();
		}
	}

	/**
	 * Counts the decimal points in the text; "1.2.3" has two, so the result is true.
	 */
	private boolean is_got(CharSequence s)
	{
		int got = 0;
		int len = s.length();

		for (int i = 0; i < len; i++)
		{
			if (s.charAt(i) == '.')
			{
				++got;
			}
		}
		
		// true if more than one decimal point
		if (got > 1)	return true;
		else			return false;
	}

	// key event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// onBackPressed exists only from API level 5, so older levels handle the back key here.
		if (my.get_api_level() < 5)
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			{
				exit();
			}
		}

		// The menu key opens the same menu as the menu button; the event still passes on to super.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// menu
			init_menu(1000);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the six-item menu, stores the item count under "count" and shows it. The data_pick
	 * instance is created once and reloaded on later calls.
	 */
	public void init_menu(int x)
	{
		int i = 0;

		m_map_menu.clear();
		m_map_menu.put("type", "menu");

		// calculator
		my.add_menu_item(m_map_menu, i++, R.string.calculator, R.drawable.cal32);

		// copy
		my.add_menu_item(m_map_menu, i++, R.string.copy_bgt, R.drawable.copy32);

		// transfer erm
		my.add_menu_item(m_map_menu, i++, R.string.transfer_bgt, R.drawable.sync32);

		// data
		my.add_menu_item(m_map_menu, i++, R.string.save, R.drawable.comp32);

		// config
		my.add_menu_item(m_map_menu, i++, R.string.config, R.drawable.config32);

		// exit
		my.add_menu_item(m_map_menu, i++, R.string.exit, R.drawable.exit32);

		// count
		m_map_menu.put("count", String.valueOf(i));

		// using pick
		if (m_menu == null)
			m_menu = new data_pick(this, mMenuListener, m_map_menu);
		else
			m_menu.load_ctrl(m_map_menu);

		m_menu.show();
	}

	/**
	 * Shows a full-screen popup of year buttons followed by month buttons, laid out in wrapping
	 * lines by width. Button ids run from 1 upward, so years take ids 1 to 15 and months 16 to 28.
	 * Relative rules place each button after the one before it. When the running width reaches
	 * m_width, the next button starts a line below the first button of the current line, which is
	 * nLastBtn.
	 */
	private void show_popup_month()
	{
		RelativeLayout rlBig;

		m_pop_month_view	= getLayoutInflater().inflate(R.layout.month_pick, null, false);
		m_pop_month = new PopupWindow(m_pop_month_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		// ctrl
		m_pop_month_view.findViewById(R.id.btnMonthComplete).setOnClickListener(funcListener);
		m_pop_month_view.findViewById(R.id.btnMonthCancel).setOnClickListener(funcListener);
		m_pop_month_view.findViewById(R.id.btnThisMonth).setOnClickListener(funcListener);

		m_pop_month.setBackgroundDrawable(new BitmapDrawable());

		// Shown only if not already visible.
		if(m_pop_month != null && (!m_pop_month.isShowing()))
		{
			m_pop_month.showAtLocation(btnLast, Gravity.CENTER, 0, 0);
		}

		// dismiss listener
		m_pop_month.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Dismissing restores the year and month from m_date, so a year or month tapped
				// but not loaded is undone.
				m_year = m_date.substring(0, 4);
				m_month = m_date.substring(5, 7);

				String s = m_year + "-" + m_month;
				if (m_month.equals("00"))
				{
					// show all year
					s = m_year + " " + getString(R.string.all_year);
				}
				btnDate.setText(s);
			}
		});

		// now fill rlMonth
		rlBig = (RelativeLayout)m_pop_month_view.findViewById(R.id.rlMonth);
		rlBig.removeAllViews();

		// month's resource
		int btnID = 1;
		String month = "";
		Button btn;

		// background
		Drawable background = getResources().getDrawable(R.drawable.back_btn);
		Drawable background_sel = getResources().getDrawable(R.drawable.back_btn_sel);

		Calendar calendar = Calendar.getInstance();

		// The year range is centered on the current year.
		int nYearLimit = calendar.get(Calendar.YEAR);

		// years from ten back to four ahead
		int nLeft = nYearLimit - 10, nLastW = 0, nLastBtn = 1, nCurW = 0;

		// Fifteen year buttons, from ten years back to four ahead.
		for (int i = 0; i <= 10 + 4; i++)
		{
			String strIndex = String.format("%04d", nLeft + i);

			btn = new Button(m_pop_month_view.getContext());
			btn.setText(strIndex);
			btn.setId(btnID);
			btn.setTag(strIndex);
			// The selected year is highlighted.
			if (strIndex.equals(m_year))
			{
				btn.setTextColor(my.get_color(this, R.color.font_blue));
				btn.setTypeface(null, 1);
				btn.setBackgroundDrawable(background_sel);
			}
			else
			{
				btn.setTextColor(my.get_color(this, R.color.font));
				btn.setTypeface(null, 0);
				btn.setBackgroundDrawable(background);
			}				
			btn.setOnClickListener(yearListener);

			btn.measure(0,0);
			nCurW = btn.getMeasuredWidth() + 3;
			nLastW += nCurW;

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0)
			{
				param.setMargins(3, 10, 0, 5);
			}
			else
			{
				// Line full: start a new line below the first button of the previous line and
				// restart the width count with this button.
				if (m_width - nLastW <= 0)
				{
					param.addRule(3, nLastBtn);
					param.setMargins(3, 5, 0, 5);
					nLastBtn = btnID;
					nLastW = nCurW;
				}
				else
				{
					if (i > 0)
					{
						param.addRule(1, btnID - 1);
						param.addRule(6, btnID - 1);
						param.setMargins(3, 0, 0, 5);
					}
				}
			}
			btn.setLayoutParams(param);

			rlBig.addView(btn);

			btnID++;
		}

		// The width count restarts for the month lines.
		nLastW = 0;
		nCurW = 0;

		// Thirteen month buttons; index 0 is the whole-year entry with tag "00".
		for (int i = 0; i < 13; i++)
		{
			month = "month_" + i;
			String strIndex = String.format("%02d", i);

			// Labels come from string resources named month_0 to month_12.
			String strMonth = getString(getResources().getIdentifier(month, "string", my.STR_PKG));
			btn = new Button(m_pop_month_view.getContext());
			btn.setText(strMonth);
			btn.setId(btnID);

			if (i == 0)
				strIndex = "00";

			btn.setTag(strIndex);				
			if (strIndex.equals(m_month))
			{
				btn.setTextColor(my.get_color(this, R.color.font_blue));
				btn.setTypeface(null, 1);
				btn.setBackgroundDrawable(background_sel);
			}
			else
			{
				btn.setTextColor(my.get_color(this, R.color.font));
				btn.setBackgroundDrawable(background);
			}				
			btn.setOnClickListener(monthListener);

			btn.measure(0,0);
			nCurW = btn.getMeasuredWidth() + 3;
			if (i > 0)
				nLastW += nCurW;

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0)
			{
				// Month 0 sits below the last year button, aligned with the first year button;
				// month 1 then starts a new line below it.
				param.addRule(3, btnID - 1);
				param.addRule(5, 1);
				param.setMargins(3, 5, 0, 5);
			}
			else if (i == 1)
			{
				param.addRule(3, btnID - 1);
				param.setMargins(3, 5, 0, 5);
				nLastBtn = btnID;
			}
			else
			{
				if (m_width - nLastW > 0)
				{
					if (i > 1)
					{
						param.addRule(1, btnID - 1);
						param.addRule(6, btnID - 1);
						param.setMargins(3, 0, 0, 5);
					}
				}
				else
				{
					param.addRule(3, nLastBtn);
					param.setMargins(3, 5, 0, 5);
					nLastBtn = btnID;
					nLastW = nCurW;
				}
			}
			btn.setLayoutParams(param);

			rlBig.addView(btn);

			btnID++;
		}
	}

	/**
	 * Sets m_year and the date label only; data loads when a month or Complete is tapped. Buttons
	 * whose tag parses above 2000 are the year buttons, and they are restyled before the tapped
	 * one is highlighted.
	 */
	View.OnClickListener yearListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int color;

			// vibrate
			my.my_vibrate(erm_bgt.this);

			// index
			String strIndex = (String) v.getTag();
			m_year = strIndex;

			// show this date
			String s = m_year + "-" + m_month;
			if (m_month.equals("00"))
			{
				// show all year
				s = m_year + " " + getString(R.string.all_year);
			}
			btnDate.setText(s);

			RelativeLayout rlBig = (RelativeLayout) m_pop_month_view.findViewById(R.id.rlMonth);
			color = my.get_color(erm_bgt.this, R.color.font);

			// background
			Drawable background = getResources().getDrawable(R.drawable.back_btn);
			View vv;
			Button btn;

			for (int i = 0; i < rlBig.getChildCount(); i++)
			{
				vv = rlBig.getChildAt(i);
				if (!vv.getClass().getSimpleName().equalsIgnoreCase("Button")) continue;

				strIndex = (String) vv.getTag();
				if (strIndex == null) continue;

				strIndex = (strIndex.equals("") ? "0" : strIndex);
				// Month tags "00" to "12" stay below 2000, so only year buttons are reset.
				if (Integer.parseInt(strIndex) > 2000)
				{
					btn = (Button) vv;
					btn.setTextColor(color);
					btn.setTypeface(null, 0);
					vv.setBackgroundDrawable(background);
				}
			}

			// year
			btn = (Button)v;
			btn.setTextColor(my.get_color(erm_bgt.this, R.color.font_blue));
			btn.setTypeface(null, 1);

			// set selected btn's background
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_btn_sel));
		}
	};
	
	/**
	 * Sets m_month. With no unsaved edits it loads that period at once and closes the popup;
	 * otherwise check_revise decides.
	 */
	View.OnClickListener monthListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// vibrate
			my.my_vibrate(erm_bgt.this);

			// index
			String strIndex = (String) v.getTag();

			// check revise
			m_month = strIndex;
			if (m_revise && m_update)
			{
				// save? [no, cancel]
				check_revise(false);
			}
			else if (!m_revise)
			{
				// set cur date
				m_date = m_year + "-" + m_month + "-01";
				
				// query
				init_data();
				
				// close
				m_pop_month.dismiss();
			}
		}
	};

	/**
	 * Moves the period by offset months, or by offset years in the whole-year view. For example,
	 * December plus 1 becomes January of the next year with m_month "01", while the whole-year
	 * view keeps "00" and only the year changes. It then reloads.
	 */
	private void switch_date(int offset)
	{
		Calendar cal;

		cal = my.my_str_date(m_date);

		if (!m_month.equals("00"))
		{
			// month
			cal.add(Calendar.MONTH, offset);
		}
		else
		{
			// year
			cal.set(Integer.parseInt(m_year), 1, 1);
			// The year is stepped from a fixed day inside it, so the month and day do not affect
			// the result.
			cal.add(Calendar.YEAR, offset);
		}

		m_date = my.my_date(cal);

		// new date
		m_year = m_date.substring(0, 4);

		// keep all-year month
		if (!m_month.equals("00"))
		{
			m_month = m_date.substring(5, 7);
		}
		else
		{
			// Rebuilds m_date with "00" so the whole-year view survives the step.
			m_date = m_year + "-" + m_month + "-01";
		}

		// re query
		init_data();
	}

	// gesture
	public boolean onDown(final MotionEvent e)
	{
		// Starts a new stroke for circle detection.
		if (m_ges_func && my.is_ges_circle)
		{
			m_pts.clear();
		}
		
		return false;
	}

	/**
	 * Maps swipe directions to actions: up-left and up-right switch to neighbouring screens,
	 * down-left opens the page picker, down-right exits when that gesture is enabled, and left or
	 * right step the period. Any other or empty result is not consumed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (e1 == null || e2 == null)		return false;
				
		if (!m_ges_func)			return false;
		
		String ges = my.detect_swipe(e1, e2, velocityX, velocityY);
		if (ges.equals(""))	return false;
		
		// UL
		if (ges.equals("SWIPE_UL"))
		{
			my.start_activity(erm_bgt.this, -1);
			return true;
		}
		
		// UR
		if (ges.equals("SWIPE_UR"))
		{
			my.start_activity(erm_bgt.this, 1);
			return true;
		}
		
		// DL
		if (ges.equals("SWIPE_DL"))
		{
			my.show_pick_page(erm_bgt.this);
			return true;
		}
		
		// DR
		if (ges.equals("SWIPE_DR"))
		{
			if (!my.is_ges_dr)		return false;
			exit();
			return true;
		}
		
		// LEFT
		if (ges.equals("SWIPE_LEFT"))
		{
			if (!m_ges_func)		return false;
			switch_date(1);
			return true;
		}

		// RIGHT
		if (ges.equals("SWIPE_RIGHT"))
		{
			switch_date(-1);
			return true;
		}

		return false;
	}

	public void onLongPress(MotionEvent e)
	{
	}

	/**
	 * Collects stroke points while circle gestures are enabled; dispatchTouchEvent tests them when
	 * the finger lifts.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
	    if (m_ges_func && my.is_ges_circle)
	    {
	    	m_pts.add(new Point((int)e2.getX(), (int)(e2.getY())));
	    }
	    
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    // dispatchTouchEvent already feeds every event to the detector.
	    return super.onTouchEvent(event);
	}

	/**
	 * On finger up, a stroke that my.is_circle accepts within my.ges_tolerance exits the screen.
	 * Otherwise every event goes to the gesture detector first, and events it consumes do not
	 * reach the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
	    if(ev.getAction() == MotionEvent.ACTION_UP)
	    {
	    	// circle
	    	if (m_ges_func && my.is_ges_circle)	
	    	{
	    		if (my.is_circle(m_pts, my.ges_tolerance))
	    		{
	    			// exit
	    			exit();
	    			return true;
	    		}
	    	}
	    }
	    
	    // gesture listener
	    if (m_gesture != null && m_gesture.onTouchEvent(ev)) 
	    {
		    return true;
	    }
	    
	    return super.dispatchTouchEvent(ev);	    
	}
}
