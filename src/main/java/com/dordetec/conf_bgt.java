/*
 * Builds a settings screen in which each control mirrors one system variable stored through mydb
 * under my.SYS_NAME. init first fills the spinners, attaching to each one a label/value table
 * under the FIELD_TAG tag. init_data then loads the stored values into the controls named by their
 * view tags, and only after that are the click, selection and focus listeners attached. User
 * changes reach upd_data, which validates where needed, writes the variable with set_sys_var and
 * mirrors it with my.set_conf. Most stored changes set m_is_init, so that exit hands an
 * ACT_INIT_DATA result back to the caller.
 */
package com.dordetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public class conf_bgt extends Activity {
	private mydb m_db;
	private String sql;
	private TextView m_tv;
	private Spinner   spBgtDay, spWgtFunc, spWgtColor, spWgtAcc, spWgtBack, spWgtLevelBorder, spAutoBkupWeb;
	private EditText  numBgtL, numBgtH;
	private TextView  tvWgtColor;
	private String m_app_id;
	/**
	 * Row number read from the "sn" entry of m_map; del_data uses it together with m_app_id as the
	 * table name.
	 */
	private int m_sn=0;
	/**
	 * Set by upd_data once a value has been stored, or when a view without a tag reaches it; exit
	 * sets a result only when this is true.
	 */
	private boolean m_is_init=false;
	/**
	 * Widget color as a decimal int string, as Integer.toString gives it. "0" is the value of the
	 * custom row in the color table. Shared by the color spinner, the color picker callback and
	 * the click handler.
	 */
	private static String m_color_wgt="";
	/**
	 * Static, so a map passed to set_map before the screen starts is what init_data reads; keys it
	 * lacks fall back to the defaults given there.
	 */
	private static Map<String, String> m_map = new HashMap<String, String>();
	private ArrayAdapter<String> adpBgtDay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		my.show_progress(this, "", false);
	} // onCreate

	/**
	 * Keeps the given map itself as the static field, so it outlives any single instance of the
	 * screen.
	 */
	public static void set_map(Map<String, String> map) { m_map = map; }

	public void onResume() {
		super.onResume();
		my.set_title(getParent(), getString(R.string.conf_bgt));
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key on the screen restarts my's timer.
		my.reset_timer();
	}

	@Override
	// Back Key => exit
	public void onBackPressed() {
		exit();
	} // onBackPressed

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// below API level 5 the back key is handled here
		if (my.get_api_level()>=5) ;
		else
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				onBackPressed();
			} // keyCode==KeyEvent.KEYCODE_BACK
		// The key event is always passed on to the default handling as well, including after the
		// back key was handled above.
		return super.onKeyDown(keyCode, event);
	} // onKeyDown

	public void exit() {
		// A result is set only when something was stored. When this activity runs inside a parent
		// activity the result goes to the parent, because the parent is what returns to the
		// caller.
		if (m_is_init) {
			Intent intent = new Intent(); // for passing init
			intent.putExtra("action", my.ACT_INIT_DATA);
			if (getParent() == null)
				this.setResult(Activity.RESULT_OK, intent);
			else
				getParent().setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else
			finish();
	} // exit

	public void init() {
		setContentView(R.layout.conf_bgt);

		final RelativeLayout linearLayout = (RelativeLayout) findViewById(R.id.rlMain);
		// Uses the shared database object instead of opening its own.
		m_db = dordetec.db;

        // widget procedure
        numBgtL                = (EditText) findViewById(R.id.numBgtL);
        numBgtH                = (EditText) findViewById(R.id.numBgtH);
        spBgtDay               = (Spinner)  findViewById(R.id.spBgtDay);
        spWgtFunc              = (Spinner)  findViewById(R.id.spWgtFunc);
        spWgtAcc               = (Spinner)  findViewById(R.id.spWgtAcc);
        spWgtBack              = (Spinner)  findViewById(R.id.spWgtBack);
        spWgtColor             = (Spinner)  findViewById(R.id.spWgtColor);
        spWgtLevelBorder       = (Spinner)  findViewById(R.id.spWgtLevelBorder);
        spAutoBkupWeb          = (Spinner)  findViewById(R.id.spAutoBkupWeb);
        tvWgtColor             = (TextView) findViewById(R.id.tvWgtColor);
        tvWgtColor.setOnClickListener(btnListener);
        numBgtL.setOnFocusChangeListener(etListener);
        numBgtH.setOnFocusChangeListener(etListener);

        // The fill calls must come before init_data, which reads the FIELD_TAG tables they attach.
        // fill_bgt_day attaches no table.
        fill_bgt_day();
        fill_wgt_func();
        fill_wgt_back();
        fill_acc_widget();
        fill_auto_bkup_web();

        init_data();

        // apply button onclick & spinner onselect event handler
		View child;
		String cls;
		// Only direct children of rlMain are wired; controls nested inside other layouts get no
		// listener and no font size here.
		for (int i=0; i < linearLayout.getChildCount();i++) {
			child = linearLayout.getChildAt(i);
			// Matching is on the exact simple class name, ignoring case. A subclass such as
			// MultiSpinner therefore does not match "spinner" and gets no selection listener.
			cls   = child.getClass().getSimpleName();

			// TextView不執行onclick
			if (cls.equalsIgnoreCase("checkbox")) {
				child.setOnClickListener(btnListener);
				((CheckBox) child).setTextSize( my.btn_font_size);
			}
			else if (cls.equalsIgnoreCase("spinner")) {
				// the restored selection is applied before the listener is set, so that the first
				// layout does not report it as a user's pick
				((Spinner)  child).setSelection(((Spinner) child).getSelectedItemPosition(), false);
				((Spinner)  child).setOnItemSelectedListener(spListener);
			}
			else if (cls.equalsIgnoreCase("textview"))
				((TextView) child).setTextSize( my.btn_font_size);
		} // for i

		// Moving focus to the status view leaves numBgtL and numBgtH unfocused when the screen
		// opens, so their focus listener fires only when the user moves into or out of them.
		findViewById(R.id.status).setFocusableInTouchMode(true) ;
		findViewById(R.id.status).requestFocus();
	} // init

	public void init_data() {
		m_app_id      =                  my.get_map_val(m_map, "app_id", "");
		// Integer.parseInt throws if the "sn" entry is not a whole number; a missing entry gives
		// 0.
		m_sn          = Integer.parseInt(my.get_map_val(m_map, "sn"    , "0"));

		// An empty result means no color is stored. The default is then the font color resource as
		// a decimal string; for example, opaque black 0xFF000000 becomes "-16777216".
		m_color_wgt = m_db.get_sys_var(my.SYS_NAME, "WGT_COLOR", true);
		if (m_color_wgt.equals(""))
			m_color_wgt = Integer.toString(getResources().getColor(R.color.font));
		set_color(tvWgtColor, m_color_wgt, false);
		// Looks up the color in the spinner's table. Rows 6 to 9 of that 10-row table are never
		// filled, which is why null values are skipped.
		String[][] a_map = (String[][]) spWgtColor.getTag(R.id.FIELD_TAG);
		int iFound=-1;
		for (int i=0; i < a_map.length; i++) {
			if (a_map[i][1] == null) ;
			else
				if (a_map[i][1].equals(m_color_wgt)) {
					iFound=i; break;
				}
		} // for i
		// A color that matches no preset row is shown as the custom row, whose value is "0"; the
		// text view still shows the actual color.
		if (iFound>=0)
			my.set_ctrl_val(spWgtColor, m_color_wgt, a_map);
		else
			my.set_ctrl_val(spWgtColor,          "0", a_map);

		// load the stored system variables into the tagged controls
		final RelativeLayout linearLayout = (RelativeLayout) findViewById(R.id.rlMain);
		View child;
		String cls, col, value;
		String[][] a_val = a_map;
		for (int i=0; i < linearLayout.getChildCount();i++) {
			child = linearLayout.getChildAt(i);
			cls   = child.getClass().getSimpleName();
			// the control's tag names its system variable
			col = ((String) child.getTag());
			// Children without a tag are not bound to any system variable.
			if (col== null || col.equals("")) ;
			else {
				col = col.toLowerCase();
				// Labels are skipped, and wgt_color is skipped because it was handled above.
				if (cls.equalsIgnoreCase("TextView") ||
					cls.equalsIgnoreCase("MultiSpinner") ||
					col.equals("wgt_color")) ;
				else {
					if (cls.equalsIgnoreCase("Spinner"))
						a_val = (String[][]) child.getTag(R.id.FIELD_TAG);
					value = m_db.get_sys_var(my.SYS_NAME, col, true);
					// Only three variables get a default when nothing is stored: bgt_low 30,
					// bgt_high 70 and wgt_level_border 1. Any other variable is passed on as an
					// empty string.
					if (value.equals(""))
						if (col.equals("bgt_low"))
							value = "30";
						else
							if (col.equals("bgt_high"))
								value = "70";
							else
								if (col.equals("wgt_level_border"))
									value = "1";
					my.set_ctrl_val (child, value, a_val);
				} // not TextView, MultiSpinner or wgt_color
			} // col != null
		} // for i
	} // init_data

	public void upd_data(View v) {
		// Both number fields are validated together. Each must be non-empty and between 0 and 100,
		// with low not above high. For example, 30/70 is stored, while 80/70 shows bgt_range and
		// stores nothing. Both values are written only as a pair.
		if (v.equals(numBgtH) || v.equals(numBgtL)) {
			String value_low  = my.get_ctrl_val(numBgtL, "", (String[][]) null);
			String value_high = my.get_ctrl_val(numBgtH, "", (String[][]) null);
			if (value_low.equals(""))
				my.show_msg(this, "", getString(R.string.bgt_low)+": "+getString(R.string.pls_input));
			else
				if (value_high.equals(""))
					my.show_msg(this, "", getString(R.string.bgt_high)+": "+getString(R.string.pls_input));
				else
					if (Integer.parseInt(value_low)<0   || Integer.parseInt(value_low)>100   ||
						Integer.parseInt(value_high)<0  || Integer.parseInt(value_high)>100  ||
						Integer.parseInt(value_low)>Integer.parseInt(value_high))
						my.show_msg(this, "", getString(R.string.bgt_range));
					else {
						m_db.set_sys_var(my.SYS_NAME, "BGT_LOW" , value_low , true);
						my.set_conf     (             "BGT_LOW" , value_low);
						m_db.set_sys_var(my.SYS_NAME, "BGT_HIGH", value_high, true);
						my.set_conf     (             "BGT_HIGH", value_high);
						m_is_init = true;
					}
			// Returns whether or not anything was stored, so the generic tag-based path below
			// never runs for these two fields.
			return;
		}

		// Stores whatever m_color_wgt already holds, so callers must update it first, as the
		// spinner and picker handlers do. This path leaves m_is_init unchanged.
		if (v.equals(spWgtColor) || v.equals(tvWgtColor)) {
			if (m_color_wgt.equals("")) m_color_wgt = "";
			String value = m_color_wgt;
			m_db.set_sys_var(my.SYS_NAME, "WGT_COLOR", value, true);
			my.set_conf(                  "WGT_COLOR", value);
			return;
		} // spWgtColor

		String key = (String) v.getTag ();
		if (key== null || key.equals("")) {
			m_is_init = true;
			return;
		}
		// The lower-case tag becomes the stored key; for example, "wgt_level_border" is written as
		// "WGT_LEVEL_BORDER".
		key = key.toUpperCase();
		String[][] a_val = null;
		String cls = v.getClass().getSimpleName();
		if      (cls.equalsIgnoreCase("Spinner"))
			a_val = (String[][]) v.getTag(R.id.FIELD_TAG);
		// An empty border level falls back to "1", the same default that init_data shows.
		String value = my.get_ctrl_val(v, (key.equalsIgnoreCase("wgt_level_border") ? "1" : ""), a_val);
		m_db.set_sys_var(my.SYS_NAME, key, value, true);
		my.set_conf     (             key, value);
		// This setting is also applied at once to the in-memory flag, which is true only for "T".
		if (key.equalsIgnoreCase("show_erm_today"))
			my.show_erm_today = value.equals("T");
		m_is_init = true;
	} // upd_data

	public void fill_bgt_day() {
		// The adapter is created once and cleared on each call, so calling this again does not add
		// duplicate entries.
		if (adpBgtDay == null) adpBgtDay = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		adpBgtDay.clear();
		// The entries are the day numbers 1 to my.MAX_DAY as text; with a MAX_DAY of 3 they would
		// be "1", "2", "3".
		for (int i=1; i<=my.MAX_DAY; i++)
			adpBgtDay.add(Integer.toString(i));
		adpBgtDay.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spBgtDay.setAdapter(adpBgtDay);
	} // fill_bgt_day

	/**
	 * Despite its name, this builds three tables: function choices for spWgtFunc, colors for
	 * spWgtColor and border levels for spWgtLevelBorder. In each table, row i matches adapter
	 * position i.
	 */
	public void fill_wgt_func() {
		String[][] a_map;

		ArrayAdapter<String> m_adp = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		m_adp.clear();
        a_map = (String[][]) Array.newInstance(String.class, 20, 2);
        // The home row's value is an empty string; the other rows carry a function key.
        a_map[ 0][0] = getString(R.string.home); a_map[ 0][1] = "";                   m_adp.add(a_map[ 0][0]);
        a_map[ 1][0] = getString(R.string.erm_data); a_map[ 1][1] = "erm_data";        m_adp.add(a_map[ 1][0]);
        a_map[ 2][0] = getString(R.string.acm_info); a_map[ 2][1] = "acm_info";        m_adp.add(a_map[ 2][0]);
        a_map[ 3][0] = getString(R.string.acm_data); a_map[ 3][1] = "acm_data";        m_adp.add(a_map[ 3][0]);
        a_map[ 4][0] = getString(R.string.erm_cart); a_map[ 4][1] = "erm_cart";        m_adp.add(a_map[ 4][0]);
        a_map[ 5][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_erm_data); a_map[ 5][1] = "qry_erm_data";   m_adp.add(a_map[ 5][0]);
        a_map[ 6][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_acm_info); a_map[ 6][1] = "qry_acm_info";   m_adp.add(a_map[ 6][0]);
        a_map[ 7][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_acm_data); a_map[ 7][1] = "qry_acm_data";   m_adp.add(a_map[ 7][0]);
        a_map[ 8][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_erm_acm);  a_map[ 8][1] = "qry_erm_acm";    m_adp.add(a_map[ 8][0]);
        a_map[ 9][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_analysis); a_map[ 9][1] = "qry_analysis";   m_adp.add(a_map[ 9][0]);
        a_map[10][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_app_stock); a_map[10][1] = "qry_app_stock"; m_adp.add(a_map[10][0]);
        a_map[11][0] = getString(R.string.query) + ": " +
        		getString(R.string.qry_app_cury); a_map[11][1] = "qry_app_cury";  m_adp.add(a_map[11][0]);
        a_map[12][0] = getString(R.string.app_cat); a_map[12][1] = "app_cat";          m_adp.add(a_map[12][0]);
        a_map[13][0] = getString(R.string.sync      ); a_map[13][1] = "sync";          m_adp.add(a_map[13][0]);
        a_map[14][0] = getString(R.string.config);     a_map[14][1] = "config";        m_adp.add(a_map[14][0]);

		m_adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spWgtFunc.setAdapter(m_adp);
		spWgtFunc.setTag(R.id.FIELD_TAG, a_map);

		m_adp = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		m_adp.clear();
        a_map = (String[][]) Array.newInstance(String.class, 10, 2);
        a_map[ 0][0] = getString(R.string.color_default);
        // Preset colors are stored as decimal strings of the resource colors, the same form
        // m_color_wgt uses, so the lookup in init_data can match them by string equality.
        a_map[ 0][1] = Integer.toString(getResources().getColor(R.color.font      )); m_adp.add(a_map[ 0][0]);
        a_map[ 1][0] = getString(R.string.color_red);
        a_map[ 1][1] = Integer.toString(getResources().getColor(R.color.font_red  )); m_adp.add(a_map[ 1][0]);
        a_map[ 2][0] = getString(R.string.color_green);
        a_map[ 2][1] = Integer.toString(getResources().getColor(R.color.font_green)); m_adp.add(a_map[ 2][0]);
        a_map[ 3][0] = getString(R.string.color_blue);
        a_map[ 3][1] = Integer.toString(getResources().getColor(R.color.font_blue )); m_adp.add(a_map[ 3][0]);
        a_map[ 4][0] = getString(R.string.color_white);
        a_map[ 4][1] = Integer.toString(getResources().getColor(R.color.font_white)); m_adp.add(a_map[ 4][0]);
        // Choosing this row makes spListener open the color picker instead of applying a preset.
        a_map[ 5][0] = getString(R.string.color_custom); a_map[ 5][1] = "0"; 		    m_adp.add(a_map[ 5][0]);

		m_adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spWgtColor.setAdapter(m_adp);
		spWgtColor.setTag(R.id.FIELD_TAG, a_map);

		m_adp = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		m_adp.clear();
        a_map = (String[][]) Array.newInstance(String.class, 6, 2);
        // Border levels 0 to 5 use the same text for label and value.
        for (int i=0; i<=5; i++) {
            a_map[ i][0] = Integer.toString(i);
            a_map[ i][1] = Integer.toString(i); m_adp.add(a_map[ i][0]);
        } // for i

		m_adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spWgtLevelBorder.setAdapter(m_adp);
		spWgtLevelBorder.setTag(R.id.FIELD_TAG, a_map);
	} // fill_wgt_func

	public void fill_wgt_back() {
		String[][] a_map;

		ArrayAdapter<String> m_adp = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		m_adp.clear();
        a_map = (String[][]) Array.newInstance(String.class, 5, 2);
        // The default background is stored as an empty string; only rows 0 and 1 of the 5-row
        // table are filled.
        a_map[ 0][0] =  getString(R.string.wgt_back_default); a_map[ 0][1] = "";			  m_adp.add(a_map[ 0][0]);
        a_map[ 1][0] =  getString(R.string.wgt_back_transparent); a_map[ 1][1] = "transparent"; m_adp.add(a_map[ 1][0]);

		m_adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spWgtBack.setAdapter(m_adp);
		spWgtBack.setTag(R.id.FIELD_TAG, a_map);
	} // fill_wgt_back

	public void fill_acc_widget() {
		String lang, post_fix, acc_info, cury_name;
		String[][] a_map;

        ArrayAdapter<String> m_adp = new ArrayAdapter<String>(this,R.layout.spinner_btn);
        m_adp.clear();
        lang = my.get_lang_idx();

        // Lists the active ACM_INFO rows of the current user, my.g_usn. When currency display is
        // on, each row is joined with its APP_MAP currency name in the column for the current
        // language.
        sql = "select a.* ";
    	if (my.is_show_cury)
    		sql=sql+", b.MAP_NAME_"+lang+" MAP_NAME ";
        sql = sql+"from ACM_INFO a ";
    	if (my.is_show_cury)
    		sql=sql+", APP_MAP b ";
        sql = sql+"where 1=1 ";
        sql = sql+"and a.is_active = 'T' ";
        sql = sql+"and a.upd_usn = '"+my.g_usn+"' ";
    	if (my.is_show_cury) {
        sql = sql+"and a.acc_cury = b.map_val ";
    	sql = sql+"and b.is_active = 'T' ";
    	sql = sql+"and b.map_id = 'ACM.ACC_CURY' ";
    	}
        sql = sql+"order by ";
        // The order is by the stored account order when is_acc_order is "T", otherwise by account
        // type; account name breaks ties in both cases.
        if (my.get_conf("is_acc_order", "").equals("T"))
            sql = sql+" a.acc_order, a.acc_name ";
        else
            sql = sql+" a.acc_type, a.acc_name ";
        Cursor cursor = m_db.mydb_query(sql);
        // One extra row is reserved for the "all" entry at index 0, so cursor row k lands at index
        // k+1.
        a_map = (String[][]) Array.newInstance(String.class,(cursor.getCount()+1), 2);

        // first entry: all accounts
        a_map[ 0][0] = getString(R.string.all); a_map[ 0][1] = "0";
        m_adp.add(a_map[ 0][0]);

        if (cursor.moveToFirst()) {
            int i=1;
            do {
            	acc_info = m_db.get_data(cursor, "BANK_MNY");
            	// An empty balance counts as 0 before it is formatted.
            	if (acc_info.equals("")) acc_info = "0";
                acc_info = my.my_num_fmt(Double.parseDouble(acc_info));

                post_fix   = "";
                post_fix   = post_fix+m_db.get_data(cursor, "CARD_OWNER");

                cury_name = m_db.get_data(cursor, "MAP_NAME");

                // The label is built as name, balance, optional " @ currency" and optional " (card
                // owner)". A row with name A, an empty balance, currency C and owner O reads "A",
                // then 0 as formatted by my_num_fmt, then " @ C (O)".
                a_map[ i][0] = ""+m_db.get_data(cursor, "ACC_NAME" )+" ";
                a_map[ i][0] = a_map[ i][0]+acc_info;

                if (!cury_name.equals("") && my.is_show_cury) {
                a_map[ i][0] = a_map[ i][0]+" @ ";
                a_map[ i][0] = a_map[ i][0]+cury_name;
                }

                if (!post_fix.equals("")) {
            	a_map[ i][0] = a_map[ i][0]+" (";
                a_map[ i][0] = a_map[ i][0]+post_fix;
                a_map[ i][0] = a_map[ i][0]+")";
                }
                // The stored value is the account's SN, not its position.
                a_map[ i][1] =          m_db.get_data(cursor, "SN");
                m_adp.add   (a_map[ i][0]);
                i++;
            } while (cursor.moveToNext());
        } // cursor.moveToFirst()
        // The cursor is closed only after every row has been copied into the table and the
        // adapter.
        m_db.mydb_close_cursor(cursor);

		m_adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spWgtAcc.setAdapter(m_adp);
		spWgtAcc.setTag(R.id.FIELD_TAG, a_map);
	} // fill_acc_widget

	public void fill_auto_bkup_web() {
		String[][] a_map;
		String fld;

		ArrayAdapter<String> m_adp = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		m_adp.clear();
        a_map = (String[][]) Array.newInstance(String.class, 8, 2);
        // Row 0, with an empty value, means no action is taken.
        a_map[ 0][0] = getString(R.string.no_action); a_map[ 0][1] = ""; m_adp.add(a_map[ 0][0]);
        for (int i=1; i<=7; i++) {
        	fld           =  "week_name_"+i;
            // Labels come from the string resources week_name_1 to week_name_7, looked up by name
            // in my.STR_PKG.
            a_map[ i][0] = getString(getResources().getIdentifier(fld, "string", my.STR_PKG));
            // Values start at 0, so week_name_1 stores "0" and week_name_7 stores "6".
            a_map[ i][1] = Integer.toString(i-1);
            m_adp.add(a_map[ i][0]);
        } // for i
		m_adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spAutoBkupWeb.setAdapter(m_adp);
		spAutoBkupWeb.setTag(R.id.FIELD_TAG, a_map);
	}

	public void pick_color(Context cntxt, ColorPickerDialog.OnColorChangedListener colorListener, int iColor) {
		// Opens a new picker each time, starting at the given color; the chosen color comes back
		// through colorListener.
		new ColorPickerDialog(cntxt, colorListener, iColor).show();
	} // pick_color

	public void set_color(TextView tvColor, String value, boolean toStore) {
		// The value must be a decimal int string such as "-16777216". When toStore is true, the
		// color is also written through upd_data's color path.
		tvColor.setTextColor(Integer.parseInt(value));
		if (toStore) upd_data(tvColor);
	} // set_color

	public void del_data() {
		// Marks row m_sn of the table named m_app_id as inactive instead of deleting it, then
		// confirms this with a short toast.
		sql = "update "+m_app_id+" set ";
		sql = sql+"is_active = 'F' ";
		sql = sql+"where 1=1 ";
		sql = sql+"and sn = '"+Integer.toString(m_sn)+"' ";
		m_db.mydb_exec(sql);
        my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		return;
	} // del_data

	public ColorPickerDialog.OnColorChangedListener mColorListener =
			new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			// m_tv has to be set before the picker opens; both places that open it set m_tv to
			// tvWgtColor first. m_color_wgt is updated before set_color, because upd_data stores
			// that field.
			if (m_tv.equals(tvWgtColor))
				m_color_wgt = Integer.toString(color);

			conf_bgt.this.set_color(m_tv, Integer.toString(color), true);
		} // colorChanged
	}; // mColorListener

	/************************************** button onclick event handler start **************************************/
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			my.my_vibrate(conf_bgt.this);
			int id = v.getId();
			// upd_data runs before the id checks, so a click on the color label first stores the
			// current color and then opens the picker with that same color.
			upd_data(v);

			if (id == R.id.tvWgtColor) {
				m_tv = tvWgtColor;
				pick_color(conf_bgt.this, mColorListener, Integer.parseInt(m_color_wgt));
			}
			else
				if (id == R.id.btnExit   ) {
					finish();
				}
				else
					if (id == R.id.btnQuery  ) {
						// Reloads the stored values into the controls, discarding unsaved edits on
						// screen.
						init_data();
					}
		}
	}; // btnListener
	/*************************************** spinner onselect event handler ***************************************/
	private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (parent.getId()==R.id.spWgtColor) {
				m_tv = tvWgtColor;
				m_color_wgt = my.get_ctrl_val(spWgtColor, "", (String[][]) spWgtColor.getTag(R.id.FIELD_TAG));
				// "0" is the custom row. The picker then opens with 0 as its starting color, and
				// nothing is stored until a color is picked. Any other row is applied and stored
				// at once.
				if (m_color_wgt.equals("0"))
					pick_color(conf_bgt.this, mColorListener, Integer.parseInt(m_color_wgt));
				else
					set_color(tvWgtColor, m_color_wgt, true);
			} // spWgtColor
			else
				upd_data(parent);
		} // onItemSelected

		public void onNothingSelected(AdapterView<?> view) {;} // onNothingSelected
	}; // spListener

	/*************************************** editText lost focus event handler ****************************************/
	private View.OnFocusChangeListener etListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View view, boolean bHasFocus) {
			if (view.getId()==R.id.numBgtL) {
				String value = my.get_ctrl_val(numBgtL, "0", (String[][]) null);
				if (value.equals("")) ;
			} // numBgtL

			else
			if (view.getId()==R.id.numBgtH) {
				String value = my.get_ctrl_val(numBgtH, "0", (String[][]) null);
				if (value.equals("")) ;
			} // numBgtH

			// Runs both when a field gains focus and when it loses it, so the pair validation in
			// upd_data runs each time.
			upd_data(view);
		} // onFocusChange
	}; // etListener

} // class conf_bgt
