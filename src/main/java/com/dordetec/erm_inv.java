/*
 * Shows the winning receipt numbers stored in ERM_INVOICE for one selected draw month, then
 * matches them against the current user's ERM_DATA entries from the two months before it. The
 * chosen month is kept in m_date, m_year and m_month. Each change of month (arrow buttons, swipes,
 * the year/month popup, the "this month" button) rewrites these fields and calls cal_total.
 * cal_total reloads the winning lists through init_data and then rebuilds the result table through
 * cal, so init_data must always run before cal. A menu entry downloads fresh ERM_INVOICE rows
 * through sync_inv, and tapping a result row opens erm_data for that entry's serial number.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordetec.data_pick.OnValueCompletedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class erm_inv extends Activity
		implements OnGestureListener
{

	/**
	 * Shared database handle, taken from dordetec.db in init.
	 */
	private mydb 		m_db;
	/**
	 * Receives the winning-number rows; init_data clears it before rebuilding.
	 */
	private TableLayout m_tab;
	/**
	 * Receives the matched-entry rows; cal clears it before rebuilding.
	 */
	private TableLayout m_tabGot;
	/**
	 * Shows the compared period and, after a match run, the summed prize amount.
	 */
	private TextView 	title;
	private Button 		btnDate;
	private Button		btnLast;
	private Button		btnNext;

	/**
	 * Selected month as text; init_data and onDismiss read the year from characters 0-3 and the
	 * month from 5-6, so it must keep a yyyy-MM-dd layout with a dash at index 4.
	 */
	private String 		m_date;
	/**
	 * While the popup is open these may hold an unconfirmed choice; closing the popup copies them
	 * back from m_date.
	 */
	private String 		m_year;
	private String 		m_month;

	static final int DLG_DATE_S 	= 0;
	static final int DLG_DATE_E 	= 1;

	private data_pick 				m_menu = null;
	private Map<String, String> 	m_map_menu = new HashMap<String, String>();
	private String 					sql;

	/**
	 * Table that holds the winning numbers, read by init_data and replaced by sync_inv.
	 */
	private String 					m_table = "ERM_INVOICE";

	/**
	 * Winning numbers of the selected month, split by level X, A and B; init_data refills all
	 * three lists and cal compares against them.
	 */
	ArrayList<String>	m_val_x = new ArrayList<String>();
	ArrayList<String>	m_val_a = new ArrayList<String>();
	ArrayList<String>	m_val_b = new ArrayList<String>();
	
    /**
     * Prize amounts split from a system variable; which index pays which level depends on is_x.
     */
    private String[]	m_prize;
    
    /**
     * Display width in pixels, used for the arrow and date button widths and for wrapping popup
     * buttons into rows.
     */
    private int 		m_width = 0;

	/**
	 * Static, so it is shared by every instance of this screen; cal clears and refills it each
	 * time it runs.
	 */
	private static ArrayList<Map<String, String>> m_got = new ArrayList<Map<String, String>>();

	private GestureDetector 		m_gesture 			= null;
	/**
	 * True when gesture_func lists "all" or this class's simple name; every gesture handler checks
	 * it first.
	 */
	private boolean 				m_ges_func 			= false;

    /**
     * Rebuilt on each show_popup_month; the year and month listeners reach the button grid through
     * m_pop_month_view.
     */
    private static PopupWindow  	m_pop_month 		= null;
    private static View				m_pop_month_view 	= null;

	public static ProgressDialog 	pd;
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		// init builds the screen and schedules the first delayed load; the show_progress call with
		// false that follows is the same call each finishing path in this file makes.
		super.onCreate (savedInstanceState);

		init ();

		my.show_progress (this, "", false);
	}

	@Override
	public void onUserInteraction ()
	{
		super.onUserInteraction ();

		// Every touch or key event goes through the shared timer reset.
		my.reset_timer ();
	}

	@Override
	public void onBackPressed ()
	{
		// Clears the shared shortcut flag before closing.
		dordetec.g_shortcut = false;

		finish ();
	}

	public void init ()
	{
		setContentView (R.layout.erm_inv);

		String s_title = getString(R.string.erm_inv);
		my.set_title (this, s_title);

		m_db = dordetec.db;

		if (my.is_portrait)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		m_tab 		= (TableLayout) findViewById (R.id.tabQuery);
		m_tabGot 	= (TableLayout) findViewById (R.id.tabGot);

		title		= (TextView) findViewById (R.id.title);
		btnDate		= (Button) findViewById (R.id.btnDate);
		btnLast		= (Button) findViewById (R.id.btnLast);
		btnNext		= (Button) findViewById (R.id.btnNext);

		btnLast.setText ("<");
		btnNext.setText (">");
		
		// m_width must be read before fill_date, because fill_date sizes the three buttons from
		// it.
		m_width 	= my.get_display_width(this);

		// fill_date sets m_date, which init_data slices. init_data runs directly here and runs
		// again inside cal_total's delayed task.
		fill_date ();
		init_data ();

		btnDate.setOnClickListener (funcListener);
		btnLast.setOnClickListener (funcListener);
		btnNext.setOnClickListener (funcListener);

		cal_total ();

		// The detector is created at most once, and only when gestures are enabled; otherwise
		// m_gesture stays null and dispatchTouchEvent skips it.
		if (m_gesture == null)
		{
			m_ges_func = my.gesture_func.contains("all") || 
						 my.gesture_func.contains(this.getClass().getSimpleName());

			if (m_ges_func)
				m_gesture = new GestureDetector (this, this);
		}

		//-- 리지스트리
		my.push_act_map (null, this.getClass().getSimpleName());
	}
	
	/**
	 * Reloads the winning numbers for m_year/m_month and rebuilds m_tab; cal relies on the three
	 * lists and on m_prize set here.
	 */
	public void init_data ()
	{
		m_tab.removeAllViews ();

		int color = getResources().getColor (R.color.font_red);
		
		//-- 이번달의 당첨금 목록
		String bonus = m_db.get_sys_var (my.SYS_NAME, "ERM.INVOICE.BONUS.2011", false);
		// Seeds the eight-value list when it is missing, so the is_x branch of cal can read
		// indexes 0 to 7.
		if ((bonus == null) || (bonus.equals("")))
		{
			//-- 값이 없으면 기본 당첨금액을 저장함
			m_db.set_sys_var (my.SYS_NAME, 
									"ERM.INVOICE.BONUS.2011",
									"10000000, 2000000, 200000, 40000, 10000, 4000, 1000, 200",
									false);
		}

		//-----------------------------------------------------------------------
		
		m_val_x.clear ();
		m_val_a.clear ();
		m_val_b.clear ();

		// Year and month come from fixed positions of m_date, which overrides any unconfirmed
		// values in m_year/m_month.
		m_year = m_date.substring (0, 4);
		m_month = m_date.substring (5, 7);

		btnDate.setText (m_year + "-" + m_month);
		
		// Splitting on ", " exactly turns the seeded string into eight separate amounts.
		m_prize = m_db.get_sys_var (my.SYS_NAME, "ERM.INVOICE.BONUS", false).split (", ");

		if (is_x ()) 
			m_prize = m_db.get_sys_var (my.SYS_NAME, "ERM.INVOICE.BONUS.2011", false).split (", ");
		
		sql  = "select a.* ";
		sql += "from " + m_table + " a ";
				
		sql += "where 1=1 ";

		// inv_date is matched as "yyyy.MM" with a dot, unlike the dash used in m_date.
		sql += "and a.inv_date = '" + m_year + "." + m_month + "' ";
		
		sql += "order by inv_date, inv_level, inv_no ";

		Cursor cursor = m_db.mydb_query (sql);

		// Rows with any level other than X, A or B are ignored.
		while (cursor.moveToNext())
		{
			String s_level = m_db.get_data (cursor, "INV_LEVEL");
			String s_no = m_db.get_data (cursor, "INV_NO");
			
			if (s_level.equals ("X"))
				m_val_x.add (s_no);

			if (s_level.equals ("A"))
				m_val_a.add (s_no);

			if (s_level.equals ("B"))
				m_val_b.add (s_no);
		}
		
		m_db.mydb_close_cursor (cursor);

		//-------------------
		//-- 원쌍을 출력함
		TableRow 	tr 		= null;
		TextView 	tvData 	= null;

		// The same span value is passed to every get_layout call below.
		int span = 2;

		if (m_val_a.size() == 0)
			span = 1;
		
		// The X section appears only when is_x is true; all X numbers share one row side by side,
		// while A and B numbers each get their own row.
		if (is_x()) 
		{
			tr = new TableRow (this);
			tr = add_row (getResources().getColor ( R.color.header));

			tvData = new TextView (this);
			add_cell (tvData, 0, getString (R.string.inv_x), "");
			tvData.setLayoutParams (get_layout(span));
			tr.addView (tvData);

			m_tab.addView (tr);

			tr = new TableRow (this);
			tr = add_row (getResources().getColor ( R.color.r2));

			for (int i=0; i < m_val_x.size(); i++) 
			{
				String no = m_val_x.get (i);
				if (no.equals(""))
					continue;
				
				tvData = new TextView (this);
				add_cell (tvData, 0, m_val_x.get (i), "");
				
				tvData.setLayoutParams (get_layout(span));
				tvData.setTextColor (color);

				tr.addView (tvData);
			}
			
			// With no X numbers, the row holds a single placeholder cell instead.
			if (m_val_x.size() == 0) 
			{
				tvData = new TextView (this);
				add_cell (tvData, 0, getString(R.string.no_inv), "");
				tvData.setLayoutParams (get_layout(span));
				tvData.setTextColor (color);

				tr.addView (tvData);
			}
			
			m_tab.addView (tr);
		}
		
		tr = new TableRow (this);
		tr = add_row (getResources().getColor ( R.color.header));

		tvData = new TextView (this);
		add_cell (tvData, 0, getString (R.string.inv_a), "");
		tvData.setLayoutParams (get_layout(span));
		
		tr.addView (tvData);

		m_tab.addView (tr);

		for (int i=0; i < m_val_a.size(); i++) 
		{
			String no = m_val_a.get (i);
			if (no.equals(""))
				continue;
			
			tr = new TableRow (this);
			tr = add_row (getResources().getColor ( R.color.r2));
			
			tvData = new TextView (this);
			add_cell (tvData, 0, m_val_a.get (i), "");
			tvData.setTextColor (color);
			tvData.setLayoutParams (get_layout(span));

			tr.addView (tvData);

			m_tab.addView (tr);
		}
		
		if (m_val_a.size() == 0) 
		{
			tr = new TableRow (this);
			tr = add_row (getResources().getColor ( R.color.r2));
				
			tvData = new TextView (this);
			add_cell (tvData, 0, getString(R.string.no_inv), "");
			tvData.setLayoutParams (get_layout(span));
			tvData.setTextColor (color);
				
			tr.addView (tvData);
				
			m_tab.addView (tr);
			}
		
		//-------------------
		//-- 장려상을 출력함
		tr = new TableRow (this);
		tr = add_row (getResources().getColor (R.color.header));
		
		tvData = new TextView (this);
		add_cell (tvData, 0, getString(R.string.inv_b), "");
		tvData.setLayoutParams (get_layout(span));

		tr.addView (tvData);
		m_tab.addView (tr);

		for (int i=0; i<m_val_b.size(); i++)
		{
			String no = m_val_b.get (i);
			if (no.equals(""))
				continue;
			
			tr = new TableRow (this);
			tr = add_row (getResources().getColor (R.color.r2));
			
			tvData = new TextView (this);
			
			// Shows the first five characters uppercased and the rest in red through an HTML font
			// tag, which add_cell renders with Html.fromHtml. For example, "12345678" shows
			// "12345" in the normal colour and "678" in red. The number must have at least five
			// characters.
			add_cell (tvData, 0, no.substring (0, 5).toUpperCase() + " <font color=\"#ff0000\">" + no.substring (5) + "</font>", "");
			
			tr.addView (tvData);
			m_tab.addView (tr);
		}
		
		if (m_val_b.size() == 0)
		{
			tr = new TableRow (this);
			tr = add_row (getResources().getColor (R.color.r2));
			
			tvData = new TextView (this);
			add_cell (tvData, 0, getString(R.string.no_inv), "");
			tvData.setLayoutParams (get_layout(span));
			tvData.setTextColor (color);
			tr.addView (tvData);
			
			m_tab.addView (tr);
		}
	}
	
    /**
     * Builds a full-screen popup with one block of year buttons and one block of month buttons,
     * using RelativeLayout rules that refer to earlier buttons by id.
     */
    private void show_popup_month ()
    {
        m_pop_month_view = getLayoutInflater().inflate (R.layout.month_pick, null, false);
    	m_pop_month = new PopupWindow (m_pop_month_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
    	m_pop_month_view.findViewById (R.id.btnMonthComplete).setOnClickListener (funcListener);
    	m_pop_month_view.findViewById (R.id.btnMonthCancel).setOnClickListener (funcListener);
    	m_pop_month_view.findViewById (R.id.btnThisMonth).setOnClickListener (funcListener);
    	
    	m_pop_month.setBackgroundDrawable (new BitmapDrawable());

        if (m_pop_month != null && !m_pop_month.isShowing ())
        	m_pop_month.showAtLocation (btnLast, Gravity.CENTER, 0, 0);
        
        // On dismiss, year and month are re-read from m_date, so a year tapped but not confirmed
        // is dropped on Cancel or an outside touch. Complete and month taps update m_date first,
        // so their choice survives.
        m_pop_month.setOnDismissListener (new PopupWindow.OnDismissListener ()
        {
			@Override
			public void onDismiss()
			{
				m_year = m_date.substring(0, 4);
				m_month = m_date.substring(5, 7);
		        btnDate.setText (m_year + "-" + m_month);
			}
        });
        
        RelativeLayout content = (RelativeLayout) m_pop_month_view.findViewById (R.id.rlMonth);
        content.removeAllViews ();      

		Drawable back = getResources().getDrawable (R.drawable.back_btn);
		Drawable sel = getResources().getDrawable (R.drawable.back_btn_sel);
		
		// Ids start at 1 so that BELOW and RIGHT_OF rules can name earlier buttons; the seven year
		// buttons get ids 1 to 7 and the six month buttons get ids 8 to 13.
		int id = 1;
		int total_width = 0, sepWidth = 0;
		int pre_id = 1;
		
		Calendar cal = Calendar.getInstance();
		
		int year = cal.get(Calendar.YEAR);
		
		// Seven year buttons, from five years back to next year; each tag is the four-digit year,
		// which yearListener tells apart from month tags by a value above 2000.
		for (int i = year-5; i <= cal.get(Calendar.YEAR)+1; i++)
		{
			String s_year = String.format ("%04d", i);
			
            Button button = new Button(m_pop_month_view.getContext());
            button.setText (s_year);
            button.setId (id);
            button.setTag (s_year);
            
            if (button.getTag().equals (m_year))
            {
            	button.setTextColor (my.get_color (this, R.color.font_blue));
            	button.setTypeface (null, Typeface.BOLD);
            	button.setBackgroundDrawable (sel);
            }
            else
            {
				button.setTextColor (my.get_color (this, R.color.font));
				button.setTypeface (null, Typeface.NORMAL);
				button.setBackgroundDrawable (back);
            }
            
            button.setOnClickListener (yearListener);

			button.measure(0, 0);
			sepWidth = 3;
			// Running row width. When a new button pushes the total to m_width or more, that
			// button starts a new row below pre_id and the total restarts at its own width.
			total_width += button.getMeasuredWidth() + sepWidth;

			RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(
			    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// The first year button sits at the left edge with a larger top margin.
			if (i == year-5)
				params.setMargins (sepWidth, 10, 0, 5);
			else
			{
				if (total_width >= m_width)
				{
					total_width = (button.getMeasuredWidth() + sepWidth);
					
					params.addRule (RelativeLayout.BELOW, pre_id);
					params.setMargins (sepWidth, 5, 0, 5);
					
					pre_id = id;
				}
				else
				{
					// A button that still fits goes right of the previous one and aligns to its
					// top.
					if (i > year-5)
						params.addRule (RelativeLayout.RIGHT_OF, id-1);
					
					params.addRule (RelativeLayout.ALIGN_TOP, id-1);
					params.setMargins ((i == year-5) ? 0 : sepWidth, 0, 0, 5);
				}
			}
			
			button.setLayoutParams (params);
	
			content.addView (button);
			
            id++;
		}
		
		// Row width restarts for the month buttons.
		total_width = 0;

		//-- 월을 표출함
		for (int i = 1; i <= 12; i+=2)
		{
			String str = "month_" + i;
			
			String month = String.format("%02d",i);
			
			String resId = this.getString (
							getResources().getIdentifier (str, "string", my.STR_PKG));
			
            Button button = new Button(m_pop_month_view.getContext());
            button.setText (resId);
            button.setId (id);

            if (i == 0)
            	month = "-1";
            
            button.setTag (month);
            
            if (button.getTag().equals (m_month))
            {
				button.setTextColor (my.get_color (this, R.color.font_blue));
				button.setTypeface (null, Typeface.BOLD);
				button.setBackgroundDrawable (sel);
            }
            else
            {
				button.setTextColor (my.get_color (this, R.color.font));
				button.setBackgroundDrawable (back);
            }
            
            button.setOnClickListener (monthListener);
            button.measure (0, 0);

			sepWidth = 3;
			
			if (i > 0)
				total_width += button.getMeasuredWidth() + sepWidth;
	            
			RelativeLayout.LayoutParams  params;
			
			params = new RelativeLayout.LayoutParams (
			    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			if (i == 0)
			{
				params.addRule (RelativeLayout.BELOW, id-1);
				params.addRule (RelativeLayout.ALIGN_LEFT, 1);
				params.setMargins (sepWidth, 5, 0, 5);
			}
			else if (i == 1)
			{
				// The first month button goes below the last year button and becomes the row
				// anchor for later wraps.
				params.addRule (RelativeLayout.BELOW, id-1);
				params.setMargins (sepWidth, 5, 0, 5);
				
				pre_id = id;
			}
			else if (total_width >= m_width)
			{
				//-- 화면을 넘었으므로 다음행으로 셋팅함
				total_width = (button.getMeasuredWidth() + sepWidth);
				
				params.addRule (RelativeLayout.BELOW, pre_id);
				params.setMargins (sepWidth, 5, 0, 5);
				
				pre_id = id;
			}
			else
			{
				if (i > 1)
					params.addRule (RelativeLayout.RIGHT_OF, id-1);
				
				params.addRule (RelativeLayout.ALIGN_TOP, id-1);
				params.setMargins ((i == year-5) ? 0 : sepWidth, 0, 0, 5);
			}
			
			button.setLayoutParams (params);
	
			content.addView (button);
			
            id++;
		}
    }

	/**
	 * Cell layout with 5-pixel left and right margins and centred gravity.
	 */
	public TableRow.LayoutParams get_layout (int span)
	{
		TableRow.LayoutParams layout = new TableRow.LayoutParams ();

		layout.leftMargin = 5;
		layout.rightMargin = 5;
		
		layout.gravity = Gravity.CENTER;
		
		return layout;
	}

	/**
	 * Picks the draw month for today. An odd month is kept, an even month moves to the next odd
	 * month, and December becomes month 1 of the next year. For example, month 4 gives "05", 7
	 * gives "07", and 12 gives "01" with the year increased by one.
	 */
	public void fill_date ()
	{
		Calendar today = Calendar.getInstance();
		int year = today.get (Calendar.YEAR);
		int month = today.get (Calendar.MONTH) + 1;
		
		if (month == 12)
		{
			year++;
			month=1;
		}
		else if (month % 2 == 0)
			month++;

		m_year = String.valueOf (year);
		m_month = String.format ("%02d", month);
		
		m_date = m_year + "-" + m_month + "-01";

		//--------------------------------
	    btnDate.setText (m_year + "-" + m_month);

	    // The arrow buttons each get a fifth of the screen width and the date button gets three
	    // fifths.
	    int width = (int) (m_width/5);
	    btnLast.setWidth (width);
	    btnNext.setWidth (width);
	    btnDate.setWidth (width*3);
	}
	
	/**
	 * Joins year and month into a six-digit yyyyMM integer and returns true when it is at least
	 * 201103. This requires a two-digit m_month; a single digit would give a five-digit number.
	 * The result decides whether an X section is shown and how prize indexes are assigned.
	 */
	public boolean is_x ()
	{
		boolean is = false;
		
		int ymd = Integer.parseInt (m_year + m_month);

		if (ymd >= 201103)
			is = true;

		return is;
	}
	
	/**
	 * Plain row with wrap-content size, the given background colour and 2-pixel padding.
	 */
	public TableRow add_row (int bg_color)
	{
		TableRow tr = new TableRow (this);

		//-- 테이블 row
		tr.setLayoutParams (new TableRow.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tr.setBackgroundColor (bg_color);
		tr.setPadding (2, 2, 2, 2);

		return tr;
	}

	/**
	 * Chooses a branch from the lowercased simple class name, so only objects whose class is
	 * exactly Button or EditText take those branches; anything else is cast to TextView and its
	 * value is rendered as HTML. sn becomes the view id and tag is kept for funcListener, which
	 * opens erm_data only for a non-empty tag. Header and number cells pass "" and so do nothing
	 * when tapped.
	 */
	public View add_cell (View obj, int sn, String value, String tag)
	{
		LayoutParams cellLP = new TableRow.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		String class_name = obj.getClass().getSimpleName().toLowerCase();

		//-- 테이블 data
		if (class_name.equals ("button"))
		{
			Button btn = (Button) obj;
			btn.setText (value);
			btn.setWidth (100);
		}
		else if (class_name.equals ("edittext"))
		{
			EditText et;

			et = (EditText) obj;
			et.setText (value);
			et.setTextSize (18);
			et.setWidth (150);
			et.setHeight (40);
	        et.setGravity (Gravity.RIGHT);

	        // Limits typed keys to digits and the decimal point.
	        et.setKeyListener (inputListener);	// 키 입력 제한
		}
		else
		{
			TextView tv = (TextView) obj;
			tv.setText (Html.fromHtml (value));
			tv.setTextSize (18);

			tv.setGravity (Gravity.CENTER);
			tv.setTextColor (getResources().getColor (R.color.font));
			tv.setPadding (2, 1, 2, 1);
		}
		
		obj.setLayoutParams (cellLP);
		obj.setId (sn);

		//-- 사용자 변수에 세선 번호를 보관하자
		obj.setTag (tag);
		obj.setOnClickListener (funcListener);

		return obj;
	}

	/**
	 * Downloads invoice rows from the server and replaces the local rows for each returned date;
	 * it runs from a Handler post made by the menu listener.
	 */
	public void sync_inv ()
	{
		// When offline, a dialog offers the wireless settings screen; the progress display is
		// hidden and nothing is downloaded.
		if (!my.is_connect (this))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder (this);

			alert.setMessage (getString(R.string.pls_connect));

			alert.setPositiveButton (getString(R.string.config), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which){
					startActivityForResult (
							new Intent(Settings.ACTION_WIRELESS_SETTINGS),
							0);
				}
			});

			alert.setNegativeButton (getString(R.string.cancel),  new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which){
				}
			});

			alert.show();

			my.show_progress (this, "", false);

			return;
		}
	
		ArrayList<String> fListF = my.get_fields_list (m_table, 
									"sync",
									false,
									"L");

		// Control fields that are neither sent with a value nor written as insert columns.
		ArrayList<String> fListT = new ArrayList<String> ();

    	fListT.add ("U_KEY");
    	fListT.add ("SYNC_MODE");
    	fListT.add ("SYNC_TIME");
    	fListT.add ("P_APP_ID");
    	fListT.add ("IS_FORCE");
    	fListT.add ("PDA_OS");
    	fListT.add ("PDA_OS_VER");
    	fListT.add ("SYNC_MODE_DATA");
    	fListT.add ("STK_RESET");

    	Map<String, Object> param = my.reset_json_param (m_table, 
										my.SM_S2L_UPD,
										false,
										"L");

    	String values = "";
    	
		// Builds the column list ", A, B, ..." and the request parameters with the same filter, so
		// the insert values below line up with these columns in the same order.
		for (int i=0; i < fListF.size(); i++) 
		{
    		String fName = fListF.get (i);
    		
	    	if ((fName == null) || (fListT.contains (fName)))
	    		continue;
	    	
	    	values += ", " + fName;

	    	// Only the two USN fields carry the current user's id; every other sent field is
	    	// empty.
	    	if ("UPD_USN".equals(fName) || "REC_USN".equals(fName))
	    		param.put (fName, my.g_usn);
	    	else
	    		param.put (fName, "");
		}
		
		//-- values는 ", "로 시작되기 때문에 2개의 문자를 skip 시켜야함
		values = values.substring (2);

		// Element 0 of the response is a header holding RET_CODE; the remaining elements are rows
		// keyed by field name.
		Map<String, String>[] map = my.rpc_json_sync (fListF, my.WS_METHOD, param);

		String msg = "";
		
    	// A null response is reported as a sync failure.
    	if (map == null)
    	{
    		msg = getString(R.string.fail) + ": " + getString(R.string.inv_sync);

			my.show_progress (this, "", false);
		    my.show_msg (this, "", msg);
		    
		    return;
    	}

    	if (map[0].get("RET_CODE").equals (my.RC_SUCCESS))
    	{
    		//-------------------------------------------
    		//-- 가지고있는 model의 해당 날자의 데이타를
    		//-- 모두 삭제를 함(과거 자료)
    		//-------------------------------------------
    		if (map.length > 1)
    		{
    			// Collects each inv_date once, quoted and with single quotes doubled. For example,
    			// the dates d1, d1, d2 give "'d1' , 'd2' " once the leading ", " is cut.
    			String age = "";

        		for (int i=1; i < map.length; i++) 
        		{
					String val = map[i].get("INV_DATE");

					if (!age.contains (val))
						age += ", '" + String.valueOf (val).replace ("'", "''") + "' "; 
				}

        		if (age.contains(","))
        			age = age.substring (2);

        		// Deleting those dates before inserting keeps a repeated sync from duplicating
        		// rows.
        		sql = "delete from " + m_table + " ";
        		sql += "where 1=1 ";
        		sql += "and inv_date in (" + age  + ") ";

        		m_db.mydb_exec (sql);
    		}

    		//-- 첫번째는 헤더정보임
    		String val = "";
    		
    		// Starts at 1 to skip the header element.
    		for (int i=1; i < map.length; i++) 
    		{
    			Map<String, String> m = map[i];

    			sql =  "insert into " + m_table + " (";
    			sql += values;
    			sql += ") values (";

    			for (int si=0; si < fListF.size(); si++) 
    			{
		    		String fName = fListF.get(si);

			    	if ((fName == null) || (fListT.contains (fName)))
			    		continue;

		    		// A field missing from the row map is written as the quoted text null, because
		    		// String.valueOf of a null object returns "null".
		    		val = m.get(fName);
		    		
		    		val = "'" + String.valueOf (val).replace ("'", "''") + "'";

		    		sql += " " + val + ", ";
    			}

    			// Removes the trailing ", " left by the last value.
    			sql =  sql.substring (0, sql.length()-2);
    			sql += " ) ";

    			m_db.mydb_exec (sql);
    		}

    		// A successful reply with no rows still reports that the download completed.
    		my.show_progress (this, "", false);

    		msg = getString(R.string.download_comp);

		    my.show_toast (this, msg, 0);

    	}
    	else
    	{
    		msg = getString(R.string.fail) + ": " + getString(R.string.inv_sync);

			my.show_progress (this, "", false);

		    my.show_msg (this, "", msg);
    	}
	}
	
	/**
	 * Shows the loading dialog and posts the real work 50 ms later, so the dialog can draw before
	 * init_data and cal run on the main thread; the task then hides the dialog.
	 */
	public void cal_total ()
	{
		Runnable runTask = new Runnable()
		{
			public void run()
			{
				init_data ();
				cal ();

				my.show_progress (erm_inv.this, "", false);
			}
        };

		//-- progress dialog

		my.show_progress (this, getString(R.string.loading), true);

		Handler handler = new Handler();
		handler.postDelayed (runTask, 50);
	}
	
	/**
	 * Matches the user's entries against the winning lists and rebuilds m_tabGot and the title.
	 */
	public void cal ()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		m_tabGot.removeAllViews ();
		m_got.clear ();
		
		//-- 이번 당첨월
		Calendar cal = Calendar.getInstance();
		
		// Calendar months are zero-based, so m_month minus 3 is the month two before the selected
		// one and minus 2 is the month before it. For example, "05" covers months 03 and 04. "01"
		// gives indexes -2 and -1, which the lenient Calendar rolls into months 11 and 12 of the
		// previous year.
		cal.set (Integer.parseInt (m_year), 
		         Integer.parseInt (m_month)-3, 1);
		
		String first = my.my_date_first (cal);
		
		cal.set (Integer.parseInt (m_year), 
		         Integer.parseInt (m_month)-2, 1);
		
		String last = my.my_date_last (cal);
		
		// The title uses the first seven characters of each bound.
		String date = first.substring (0, 7) + " ~ " + last.substring (0, 7);
		
		// Without both A and B lists no matching is done; only the period is shown and m_tabGot
		// stays empty.
		if ((m_val_a.size() == 0) || (m_val_b.size() == 0))
		{
			title.setText (date);
			return;
		}

		sql  = "select * ";
		sql += "from ERM_DATA a ";
		
		sql += "where 1=1 ";
		
		// The bounds are inclusive text comparisons, limited to the current user's rows whose
		// is_active is T or I.
		sql += "and mny_date >= '" + first + "' ";
		sql += "and mny_date <= '" + last 	+ "' ";
		
		sql += "and upd_usn = '" + my.g_usn + "' ";
		sql += "and is_active in ('T', 'I') ";
				
		Cursor cursor = m_db.mydb_query (sql);
		String m_date, m_price, m_invoice;
		
		//-------------------------
		//-- 자료를 조합함
		//-------------------------
		
		String prize = "";
		String p_type = "";
		
		while (cursor.moveToNext())
		{
			m_invoice 	= m_db.get_data (cursor, "MNY_INVOICE");
			m_price 	= m_db.get_data (cursor, "MNY_PRICE");
			m_date 		= m_db.get_data (cursor, "MNY_DATE");
			String m_sn = m_db.get_data (cursor, "SN");
			
			// Drops the decimal part, so "1500.5" becomes "1500".
			if (m_price.contains ("."))
				m_price = m_price.substring (0, m_price.indexOf ("."));

			//---------------------------
			//-- 자료내용에서 실제 번호추출함
			//-- split기호가 , 또는 ; 이더라도 잘라낼수 있도록 함
			//---------------------------

			ArrayList<String> val = new ArrayList<String>();
			
			// Commas take precedence; a value with both separators is split only on commas, so
			// "a;b,c" gives "a;b" and "c".
			if (m_invoice.contains (","))
			{
				String[] part = m_invoice.split (",");
				
				for (int i = 0; i < part.length; i++) 
				{
					val.add (part[i]);
				}
			}
			else if (m_invoice.contains (";"))
			{
				String[] procQty = m_invoice.split (";");

				for (int i = 0; i < procQty.length; i++) 
					val.add (procQty[i]);
			}
			else
				val.add (m_invoice);  

			for (int i = 0; i < val.size(); i++)  
			{
				m_invoice = val.get(i);  
				
				// Empty pieces, such as the middle one in "x,,y", are skipped; this also ensures
				// the next check sees at least one character.
				if (m_invoice.equals(""))
					continue;

				// Strips a two-character non-numeric prefix unless the piece starts with 'z'. For
				// example, "AB12345678" becomes "12345678", while "12345678" is unchanged. The
				// stored inv_no keeps the unstripped piece.
				if (!m_invoice.subSequence (0, 1).equals("z"))
					if ((m_invoice.length() > 1) && !my.is_number (m_invoice.substring (0, 2)))
						if (m_invoice.substring (2) != null)
							m_invoice = m_invoice.substring (2);                	

				//-------------------------
				//-- 자료 조합
				//-------------------------

				// 원쌍 목록 비교
				for (int idx = 0; idx < m_val_x.size(); idx++) 
				{
					// An exact X match pays m_prize[0].
					String s_x = m_val_x.get(idx);

					if (m_invoice.equals (s_x))
					{
						map = new HashMap<String, String>();
						
						map.put ("sn", m_sn);
						map.put ("date", m_date);
						
						map.put ("price", m_price);
						map.put ("inv_no", val.get(i));
						map.put ("inv_got", s_x);

						map.put ("prize", m_prize[0]);
						map.put ("prize_type", getString(R.string.inv_x));

						m_got.add (map);
					}
				}
				
				
				// A 목록 비교
				for (int idx = 0; idx < m_val_a.size(); idx++) 
				{
					String s_a = m_val_a.get(idx);

					if (m_invoice.equals(s_a))
					{
						map = new HashMap<String, String>();
						
						map.put ("sn", m_sn);						
						map.put ("date", m_date);
						
						map.put ("price", m_price);
						map.put ("inv_no", val.get(i));
						map.put ("inv_got", s_a);

						// When is_x is true, index 0 belongs to X, so A moves to index 1.
						if (is_x())
							map.put ("prize", m_prize[1]);
						else
							map.put ("prize", m_prize[0]);

						map.put ("prize_type", getString(R.string.inv_a));

						m_got.add (map);
					}
				}
				
				// 장려상 목록 비교
				for (int idx = 0; idx < m_val_b.size(); idx++) 
				{
					// Each B number adds at most one entry. The else-if chain tries the full
					// number first, then suffixes that drop 1 to 5 leading characters, and stops
					// at the first hit, so the highest tier wins. For example, invoice "12345678"
					// against "92345678" is not equal, but both substring(1) values are "2345678",
					// so it pays inv_2. A suffix comparison matches only when both numbers have
					// the same length.
					boolean isGot = false;
					
					String s_b = m_val_b.get (idx);

					//-------------------
					if (is_x())
					{

						//-- 장려 6등까지 비교함
						if (m_invoice.equals (s_b)) 
						{
							isGot = true;

							prize = m_prize[2];
							p_type = getString(R.string.inv_b);
						}
						else if ((m_invoice.length() > 1) && (m_invoice.substring (1).equals (s_b.substring (1))))
						{
							isGot = true;

							prize = m_prize[3];
							p_type = getString(R.string.inv_2);
						}
						else if ((m_invoice.length() > 2) && (m_invoice.substring (2).equals (s_b.substring (2))))
						{
							isGot = true;

							prize = m_prize[4];
							p_type = getString(R.string.inv_3);
						}
						else if ((m_invoice.length() > 3) && (m_invoice.substring (3).equals (s_b.substring (3))))
						{
							isGot = true;

							prize = m_prize[5];
							p_type = getString(R.string.inv_4);
						}
						else if ((m_invoice.length() > 4) && (m_invoice.substring (4).equals (s_b.substring (4))))
						{
							isGot = true;

							prize = m_prize[6];
							p_type = getString(R.string.inv_5);
						}
						else if ((m_invoice.length() > 5) && (m_invoice.substring (5).equals (s_b.substring (5))))
						{
							isGot = true;

							prize = m_prize[7];
							p_type = getString(R.string.inv_6);
						}

					}
					else
					{
						// Without an X level the B tiers use indexes 1 to 6 instead of 2 to 7.
						if (m_invoice.equals (s_b)) 
						{
							isGot = true;

							prize = m_prize[1];
							p_type = getString(R.string.inv_b);
						}
						else if ((m_invoice.length() > 1) && (m_invoice.substring (1).equals (s_b.substring (1))))
						{
							isGot = true;

							prize = m_prize[2];
							p_type = getString(R.string.inv_2);
						}
						else if ((m_invoice.length() > 2) && (m_invoice.substring (2).equals (s_b.substring (2))))
						{
							isGot = true;

							prize = m_prize[3];
							p_type = getString(R.string.inv_3);
						}
						else if ((m_invoice.length() > 3) && (m_invoice.substring (3).equals (s_b.substring (3))))
						{
							isGot = true;

							prize = m_prize[4];
							p_type = getString(R.string.inv_4);
						}
						else if ((m_invoice.length() > 4) && (m_invoice.substring (4).equals (s_b.substring (4))))
						{
							isGot = true;

							prize = m_prize[5];
							p_type = getString(R.string.inv_5);
						}
						else if ((m_invoice.length() > 5) && (m_invoice.substring (5).equals (s_b.substring (5))))
						{
							isGot = true;

							prize = m_prize[6];
							p_type = getString(R.string.inv_6);
						}
					}

					// prize and p_type keep their last assigned values, but they are read only
					// when isGot is true.
					if (isGot)
					{
						map = new HashMap<String, String>();

						map.put ("sn", m_sn);
						map.put ("date", m_date);
						
						map.put ("price", m_price);
						map.put ("inv_no", val.get(i));
						map.put ("inv_got", s_b);

						map.put ("prize", prize);
						map.put ("prize_type", p_type);

						m_got.add (map);
					}
				}
			}
		}
		
		m_db.mydb_close_cursor (cursor);
		
		//-- 당첨된 내역이 표출

		TableRow 	tr 		= null;
		TextView 	tvData 	= null;
		
		int sn;
		
		//-- 명칭 생성
		if (m_got.size() > 0)
		{
			// A header row is added only when at least one match exists.
			tr = new TableRow (this);
			tr = add_row (getResources().getColor (R.color.header));
							
			tvData = new TextView (this);
			add_cell (tvData, 0, getString(R.string.date), "");
			tr.addView (tvData);
						
			tvData = new TextView (this);
			add_cell (tvData, 0, getString(R.string.prize_price), "");
			tr.addView (tvData);
						
			tvData = new TextView (this);
			add_cell (tvData, 0, getString(R.string.invoice), "");
			tr.addView (tvData);
						
			tvData = new TextView (this);
			add_cell (tvData, 0, getString(R.string.price), "");
			tr.addView (tvData);

			m_tabGot.addView (tr);
		}
		
		int sum = 0;
		
		int color = getResources().getColor (R.color.font_blue);
		for (int i=0; i < m_got.size(); i++) 
		{
			map = m_got.get (i);
			
			tr = new TableRow (this);
			tr = add_row (getResources().getColor(R.color.r1));
			
			// The entry's serial number becomes the id and tag of every cell in its row, so
			// tapping any cell opens that entry in erm_data.
			sn = Integer.parseInt (map.get ("sn"));
			
			tvData = new TextView (this);
			add_cell (tvData, sn, map.get ("date"), Integer.toString (sn));
			tvData.setTextColor (color);
			tr.addView (tvData);
			
			tvData = new TextView (this);
			add_cell (tvData, sn, map.get ("prize_type") + ": " + map.get ("prize"), Integer.toString (sn));
			tr.addView (tvData);
			
			tvData = new TextView (this);
			add_cell (tvData, sn, map.get ("inv_no"), Integer.toString (sn));
			tvData.setTextColor (color);
			tr.addView (tvData);
			
			tvData = new TextView (this);
			add_cell (tvData, sn, map.get ("price"), Integer.toString (sn));
			tvData.setGravity (Gravity.RIGHT);
			tr.addView (tvData);

			m_tabGot.addView (tr);
			
			// Each prize text must parse as an int. "%,d" groups thousands, so 1000 plus 200 shows
			// "1,200".
			sum += Integer.parseInt (map.get ("prize"));
		}
		
		date += " " + getString(R.string.prize_price) + ": " + String.format ("%,d", sum);
		title.setText (date);
	}

	/**
	 * Stores the tapped year only in m_year and the date button; m_date changes only on a month
	 * tap or Complete.
	 */
	View.OnClickListener yearListener = new View.OnClickListener()
	{
		public void onClick (View v) 
		{
			my.my_vibrate (erm_inv.this);

			String tag = (String) v.getTag();

			m_year = tag;
			
			btnDate.setText (m_year + "-" + m_month);

			//--------------
			//-- 모두 비교
			RelativeLayout content = (RelativeLayout) m_pop_month_view.findViewById (R.id.rlMonth);
			
			int c_color = my.get_color (erm_inv.this, R.color.font); 
			Drawable d_back = getResources().getDrawable (R.drawable.back_btn);
			View view;
			
			for (int i=0; i < content.getChildCount(); i++) 
			{
				view = (View) content.getChildAt (i);
				
				// Resets the style of year buttons only, because tags above 2000 are four-digit
				// years while month tags "01" to "11" stay below that.
				if (view.getClass().getSimpleName().equalsIgnoreCase ("button"))
				{
					tag = (String) view.getTag ();

					if (tag != null)
					{
						// An empty tag is treated as 0, so it is left unstyled.
						if (tag.equals (""))
							tag = "0";
						
						int tt = Integer.parseInt (tag);
						
						if (tt > 2000)
						{
							Button button = (Button) view;
							button.setTextColor (c_color);
							button.setTypeface (null, Typeface.NORMAL);
							view.setBackgroundDrawable (d_back);
						}
					}
				}
			}

			Button button = (Button) v;
			button.setTextColor (my.get_color (erm_inv.this, R.color.font_blue));
			button.setTypeface (null, Typeface.BOLD);
			v.setBackgroundDrawable (getResources().getDrawable (R.drawable.back_btn_sel));
		}
	};

	/**
	 * A month tap commits year and month to m_date, reloads, and then dismisses; onDismiss then
	 * re-reads the same values.
	 */
	View.OnClickListener monthListener = new View.OnClickListener()
	{
		public void onClick (View v2) 
		{
			my.my_vibrate (erm_inv.this);

			String tag = (String) v2.getTag();

			m_month = tag;
			m_date = m_year + "-" + m_month + "-01";
			
			cal_total ();

			m_pop_month.dismiss ();
		}
	};

	/**
	 * Shared by the header buttons, the popup controls and every table cell; it dispatches on view
	 * id and falls back to the tag for cells.
	 */
	public View.OnClickListener funcListener = new View.OnClickListener()
	{
		public void onClick (View v) 
		{
			my.my_vibrate (erm_inv.this);

			int id = v.getId ();
			String tag = (String) v.getTag ();

			if (id == R.id.btnDate)
			{
				show_popup_month ();
			}
			else if (id == R.id.btnLast)
			{
				// Steps of two months keep the odd month chosen by fill_date.
				switch_date (-2);
			}
			else if (id == R.id.btnNext)
			{
				switch_date (2);
			}
			else if (id == R.id.btnMonthCancel)
				m_pop_month.dismiss ();
			else if (id == R.id.btnMonthComplete)
			{
				// Confirms the year and month currently highlighted in the popup.
				m_date = m_year + "-" + m_month + "-01";
				
				cal_total ();
				
				m_pop_month.dismiss ();
			}
			else if (id == R.id.btnThisMonth)
			{
				// Returns to today's draw month.
				fill_date ();
				
				cal_total ();
				
				m_pop_month.dismiss ();
			}
			else if (id == R.string.upd)
			{
			}
			else if (id == R.string.exit)
				finish ();
			else
			{
				// The tag is the entry's serial number set by cal; an empty tag marks a header or
				// winning-number cell, which is ignored.
				if (tag.equals (""))
					return;
				
				my.show_progress (erm_inv.this,
								  getString(R.string.loading),
								  true);

				Intent it = new Intent();

				Map<String, String> map = new HashMap<String, String> ();
				
				map.put ("mode", "view");
				map.put ("sn", tag);
				
				// The request is handed over through a static setter before the activity starts.
				erm_data.set_map (map);
				it.setClass (erm_inv.this, erm_data.class);
				
				startActivity (it);
			}
		
		}
	};
	

	public NumberKeyListener inputListener = new NumberKeyListener()
	{
		// Digits and the decimal point are the only accepted characters.
		private char[] c = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.'};
		
		protected char[] getAcceptedChars() 
		{
			return c;
		}

		@Override
		public int getInputType() 
		{
			return InputType.TYPE_MASK_VARIATION;
		}
	};

	public OnValueCompletedListener mMenuListener = new OnValueCompletedListener()
	{
		@Override
		public void valueCompleted(Map<String, String> map) 
		{
			// SN carries the string resource id that init_menu registered for the chosen item; a
			// missing SN becomes 0.
			int sn = Integer.parseInt (my.get_map_val (map, "SN", "0"));

			//-- 종료
			if (sn == R.string.exit) 
			{
				finish ();
			}
			
			if (sn == R.string.inv_sync)
			{
				// sync_inv runs 500 ms later, so the loading dialog can appear first.
				Runnable runTask = new Runnable()
				{
					public void run()
					{
						sync_inv();
					}
		        };

				//-- progress dialog

				my.show_progress (erm_inv.this, getString(R.string.loading), true);

				Handler handler = new Handler();
				handler.postDelayed (runTask, 500);
			}
				
		}
	};

	/**
	 * Fills the menu map with two items (sync and exit) and a count of 2.
	 */
	public void init_menu (int menuCode)// 메인메뉴
	{
		m_map_menu.clear ();

		m_map_menu.put ("type", "menu");

		my.add_menu_item (m_map_menu, 0, R.string.inv_sync, R.drawable.sync32);
		my.add_menu_item (m_map_menu, 1, R.string.exit, R.drawable.exit32);

		m_map_menu.put ("count", String.valueOf (2));

		// The picker is created on first use and reloaded with the new map afterwards.
		if (m_menu==null)
			m_menu = new data_pick (this, mMenuListener, m_map_menu);
		else
			m_menu.load_ctrl (m_map_menu);

		m_menu.show ();
	}

	public static void set_map (Map<String, String> map) 
	{
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Below API level 5 the back key is routed to onBackPressed here; the menu key opens the
		// menu; every key also reaches super.
		int mAPILevel 		= my.get_api_level();
		
		if (mAPILevel < 5)
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
			{
				this.onBackPressed();
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU)
			init_menu (1000);

		return super.onKeyDown (keyCode, event);
	}

	private void switch_date (int step)
	{

		// Builds the calendar from m_year/m_month and adds step months, so month 11 plus 2 becomes
		// month 01 of the next year. The new m_date then drives the reload.
		Calendar cal = my.my_str_date (m_year + "-" + m_month + "-01");

		cal.add (Calendar.MONTH, step);                         
		
		m_date = my.my_date (cal);
		
		cal_total ();
		
	}
	
	/*
	 * onGesture 관련 함수
	 */
	private ArrayList<Point> m_pts = new ArrayList<Point>();

	@Override
	public void onLongPress(MotionEvent e) 
	{
	}

	/**
	 * Starts a new gesture path: onScroll appends points to m_pts and dispatchTouchEvent tests
	 * them for a circle on ACTION_UP. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onDown(MotionEvent e) 
	{
		boolean rtn = false;
		
		if (m_ges_func)
		{
			if (my.is_ges_circle)
			{
				// 원형 패턴을 위함
				m_pts.clear ();
			}
		}

		return rtn;
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		// A fling with a missing event, or with gestures disabled, is not handled.
		if ((e1==null) || (e2==null))
			return false;

		if (!m_ges_func)
			return false;
			
		String detected = my.detect_swipe (e1, e2, velocityX, velocityY);
		
		if (detected.equals(""))
			return false;
		
		// The up and down diagonal swipes hand off to shared navigation helpers.
		if (detected.equals("SWIPE_UL"))
		{
			// Swipe UP LEFT 
			my.start_activity (this, -1);
			
			return true;
		}
		else if (detected.equals("SWIPE_UR"))
		{
			my.start_activity (this, 1);
			
			return true;
		}
		else if (detected.equals("SWIPE_DL"))
		{
			my.show_pick_page (this);
			
			return true;
		}
		else if (detected.equals("SWIPE_DR"))
		{
			// Without is_ges_dr this swipe falls through to return false.
			if (my.is_ges_dr)
			{
				finish ();

				return true;
			}
		}
		// 다음 월로 이동
		else if (detected.equals("SWIPE_LEFT"))
		{
			if (!m_ges_func)
				return false;
			
			// A left swipe moves forward one draw period (two months); a right swipe moves back
			// one.
			switch_date (2);

			return true;
		}
		// 이전 월로 이동
		else if (detected.equals("SWIPE_RIGHT"))
		{
			 switch_date (-2);

			return true;
		}

		return false;
		
	}

	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		boolean rtn = false;
		
		// Records each scroll position while circle gestures are on.
		if (m_ges_func)
		{
			if (my.is_ges_circle)
			{
			   m_pts.add (new Point ((int) e2.getX (), (int) e2.getY ()));
			}
		}
		
		return rtn;
	}

	@Override
	public boolean onSingleTapUp (MotionEvent e) 
	{
		return false;
	}

	@Override
	public void onShowPress (MotionEvent e) 
	{
	}

	@Override
	public boolean onTouchEvent (MotionEvent me) 
	{
		// dispatchTouchEvent already feeds every event to the detector.
		return super.onTouchEvent (me);
	}
	
	 @Override
	 public boolean dispatchTouchEvent (MotionEvent ev) 
	 {  
		 // The circle check runs before the detector; a recognised circle closes the screen and
		 // consumes the event.
		 boolean rtn = false;
		 
		 if (ev.getAction () == MotionEvent.ACTION_UP) 
		 {  
			 // The brace-less if wraps the next if, so the circle test runs only when both flags
			 // are true.
			 if (m_ges_func)
				 
			 if (my.is_ges_circle)
			 {
				 if (my.is_circle (m_pts, my.ges_tolerance))
				 {
					 finish ();

					 rtn = true;
				 }
			 }
		 }
		 
		 // 기본적으로 부모의 onTouchEvent 로 이벤트 발생
		 if (!rtn)
		 {
			 // When the detector consumes an event, super.dispatchTouchEvent is skipped and child
			 // views do not receive it.
			 if ((m_gesture != null) && (m_gesture.onTouchEvent (ev)))
			 	rtn = true;
			 else
				 rtn = super.dispatchTouchEvent (ev);
		 }
		 
		 return rtn;
	 }  

}
