/*
 * An Android screen that shows, adds or updates one row of the ACM_INFO table, which holds an
 * account's name, type, currency, balance, alert amount, card owner, cut-off day, description and
 * project. init reads the mode and serial from the static map passed in through set_map. It fills
 * the type, currency and cut-off spinners through fill_type, then loads a row through init_data
 * unless the mode is "add" with no draft present. A row with sn 0 acts as a draft: onPause writes
 * the form into it through save_temp, and the next init reads it back together with the LAST_SN
 * and LAST_MODE system variables. Saving runs upd_data, then upd_data_action, then do_upd_data,
 * which runs the SQL and rebuilds the screen in add mode. Touch events pass through
 * dispatchTouchEvent into a GestureDetector that handles swipe and circle gestures.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class acm_info extends Activity
 implements android.view.GestureDetector.OnGestureListener{
	private Spinner spType, spCury, spCutDate;
	private Map<String, String> m_map_menu = new HashMap<String, String>();
	private data_pick m_menu = null;
	private CheckBox cbCount, cbCancel;
	private EditText txtPrice, txtAcc, txtAccOrder, txtDesc, txtBankAlert, txtOwner, txtProject;
	/**
	 * Static and shared with set_map, so set_map must run before the activity starts: init reads
	 * "mode" and "sn" from this map and, when a draft exists, writes "sn" into it.
	 */
	private static Map<String, String> m_map;
	private ArrayAdapter<String> adpType, adpCury, adpCutDate;
	/**
	 * aType and aCury hold one row per spinner entry as {display name, MAP_VAL}; fill_type
	 * rebuilds them so that row i matches adapter position i.
	 */
	private String sql, m_mode, aType[][], aCury[][];
	private EditText m_txt;
	private Button btnAdd, btnSave, btnExit;
	private mydb m_db;
	/**
	 * m_is_user_action turns true on clicks and type selection and is cleared after init and
	 * init_data, so onPause keeps a draft only after real edits; m_is_data_revised makes exit
	 * return RESULT_OK once anything was saved.
	 */
	private boolean m_is_user_action = false, m_is_data_revised = false;
	private static int m_width;
	private boolean m_ges_func = false;
	private String m_table = "ACM_INFO";
	/**
	 * Static, so the values outlive one instance; m_exit stops onPause from saving a draft after
	 * exit, and m_hasTemp records that the sn-0 draft row exists, which decides insert or update
	 * in save_temp and which row init_data reads.
	 */
	private static boolean m_exit = false, m_hasTemp = false;
	/**
	 * Parsed from the map's "sn" in init and stored as LAST_SN in onPause so a restored draft can
	 * be tied back to its row.
	 */
	private int m_sn = 0;
	
	// gesture
	private GestureDetector m_gesture = null;
	/**
	 * Touch points gathered by onScroll since the last onDown; dispatchTouchEvent tests them for a
	 * circle when the finger lifts.
	 */
	private ArrayList<Point> m_pts = new ArrayList<Point>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		my.show_progress(this, "", false);
	}
	
	public static void set_map(Map<String, String> m) {
		m_map = m;
	}
	public void onUserInteraction() {
		super.onUserInteraction();
		my.reset_timer();
	}
	public void onPause() {
		// The draft is kept only when exit was not called, the user touched a control and the
		// "is_temp" setting is "T"; in every other case my.del_temp_data runs and LAST_APP is
		// cleared.
		if (!m_exit && m_is_user_action && my.get_conf("is_temp", "F").equals("T")) {
			save_temp();
			m_db.set_sys_var(my.SYS_NAME, "LAST_APP", m_table.toLowerCase(), true);
		} else {
			my.del_temp_data(m_table);
			m_db.set_sys_var(my.SYS_NAME, "LAST_APP", "", true);
		}
		// Both values are written whichever branch ran above; init reads them back only when it
		// finds a sn-0 row.
		m_db.set_sys_var(my.SYS_NAME, "LAST_SN", String.valueOf(m_sn), true);
		m_db.set_sys_var(my.SYS_NAME, "LAST_MODE", m_mode, true);
		super.onPause();
	}

	public void onBackPressed() {
		// Clears the dordetec.g_shortcut flag before leaving through the same exit path as the
		// Exit button.
		dordetec.g_shortcut = false;
		exit();
	}

	/**
	 * Also called again by do_upd_data after each save; setContentView inflates fresh views, so
	 * every control, listener and adapter is bound anew.
	 */
	public void init() {
		this.setContentView(R.layout.acm_info);
		my.set_title(this, this.getString(R.string.acm_info));
		m_db = dordetec.db;
		m_mode = my.get_map_val(m_map, "mode", "view");
		
		if (my.is_portrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// a record with sn 0 holds unsaved temporary data
		String cnt = m_db.get_sql_val("select count(*) from " + m_table + " where sn  = 0");
		// get_sql_val returns the count as text, so any value other than "0" means a draft row
		// exists, and its serial and mode come from the system variables rather than from the
		// caller's map.
		if (!cnt.equals("0")) {
			m_hasTemp = true;
			m_map.put("sn", m_db.get_sys_var(my.SYS_NAME, "LAST_SN", true));
			m_mode = m_db.get_sys_var(my.SYS_NAME, "LAST_MODE", true);
		} else {
			m_hasTemp = false;
		}
		m_exit = false;
		m_is_user_action = false;
		m_width = my.get_display_width(this);
		
		// An empty "sn" is treated as 0; any other text that is not a whole number makes
		// Integer.parseInt throw NumberFormatException.
		cnt =  my.get_map_val(m_map, "sn", "0");
		if (cnt.equals(""))
			cnt = "0";
		m_sn = Integer.parseInt(cnt);
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnExit = (Button) findViewById(R.id.btnExit);
		
		spType = (Spinner) findViewById(R.id.spType);
		spCury = (Spinner) findViewById(R.id.spCury);
		spCutDate = (Spinner) findViewById(R.id.spCutDate);
		cbCount = (CheckBox) findViewById(R.id.cbCount);
		cbCancel = (CheckBox) findViewById(R.id.cbCancel);
		txtPrice = (EditText) findViewById(R.id.txtPrice);
		txtBankAlert = (EditText) findViewById(R.id.txtBankAlert);
		txtAccOrder = (EditText) findViewById(R.id.txtAccOrder);
		txtAcc = (EditText) findViewById(R.id.txtAcc);
		txtOwner = (EditText) findViewById(R.id.txtOwner);
		txtDesc = (EditText) findViewById(R.id.txtDesc);
		txtProject = (EditText) findViewById(R.id.txtProject);
		
		btnAdd.setEnabled(true);
		txtPrice.setEnabled(false);
		
		// View mode disables the buttons and edit controls so the loaded row can only be read.
		if (m_mode.equals("view")) {
			btnSave.setEnabled(false);
			btnAdd.setEnabled(false);
			btnSave.setEnabled(false);
			spType.setEnabled(false);
			spCury.setEnabled(false);
			spCutDate.setEnabled(false);
			cbCount.setEnabled(false);
			cbCancel.setEnabled(false);
			txtPrice.setEnabled(false);
			txtBankAlert.setEnabled(false);
			txtAccOrder.setEnabled(false);
			txtAcc.setEnabled(false);
			txtOwner.setEnabled(false);
			txtDesc.setEnabled(false);
		}
		if (m_mode.equals("add")) {
			txtPrice.setText("0");
		}
		if (my.get_conf("is_project", "F").equals("T")) {
			findViewById(R.id.lProject).setVisibility(View.VISIBLE);
			txtProject.setVisibility(View.VISIBLE);
			findViewById(R.id.btnProjectSel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.lProject).setVisibility(View.GONE);
			txtProject.setVisibility(View.GONE);
			findViewById(R.id.btnProjectSel).setVisibility(View.GONE);
		}
		// Save is enabled only in "upd" mode and is drawn gray otherwise, which matches the Save
		// item that init_menu adds only in that mode.
		if (!m_mode.equals("upd")) {
			btnSave.setEnabled(false);
			btnSave.setTextColor(my.get_color(this, R.color.font_gray));
		} else {
			btnSave.setEnabled(true);
			btnSave.setTextColor(my.get_color(this, R.color.font_blue));
		}
		// Must come before the set_ctrl_val call on spCury below, because that call relies on the
		// aCury table built here.
		fill_type();
		
		btnSave.setOnClickListener(btnListener);
		btnAdd.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		
		findViewById(R.id.btnDescSel).setOnClickListener(btnListener);
		findViewById(R.id.btnProjectSel).setOnClickListener(btnListener);
		spType.setOnItemSelectedListener(spListener );
		findViewById(R.id.lPrice).setOnClickListener(btnListener);
		findViewById(R.id.lDesc).setOnClickListener(btnListener);
		findViewById(R.id.lProject).setOnClickListener(btnListener);
		txtPrice.setOnClickListener(btnListener);
		int btnCnt = 3;
		// The three buttons share the screen width equally; a width of 1080 gives each one 360.
		int btnWidth = m_width / btnCnt;
		my.set_ctrl_size(btnAdd, btnWidth, my.btn_font_size);
		my.set_ctrl_size(btnSave, btnWidth, my.btn_font_size);
		my.set_ctrl_size(btnExit, btnWidth, my.btn_font_size);
		// Preselects the currency from the "cury_code" setting; init_data may overwrite it with
		// the stored ACC_CURY.
		my.set_ctrl_val(spCury, my.get_conf("cury_code", ""), aCury);
		
		if (!m_mode.equals("add") || m_hasTemp) init_data();
		
		txtAcc.setFocusableInTouchMode(true);
		txtAcc.requestFocus();
		// The detector is built only once per instance, so a later init does not replace it;
		// m_ges_func decides whether swipes and circles act at all.
		if (m_gesture == null) {
			m_ges_func = false;
			if (my.gesture_func.contains("all") || my.is_ges_func(this))
				m_ges_func = true;
			
			if (my.is_ges_menu || m_ges_func) {
				m_gesture = new GestureDetector(this, this);
			}
		}
		my.push_act_map(m_map, this.getClass().getSimpleName());
		// Cleared again at the end so nothing done during setup counts as a user edit.
		m_is_user_action = false;
	}
	
	public void init_data() {
		sql = "select * ";
		sql += "from " + m_table + " a ";
		sql += "where 1=1 ";
		// Reads the draft row when one exists, otherwise the requested serial; with m_sn = 12 the
		// filter becomes "and a.sn = '12'".
		if (m_hasTemp) {
			sql += "and a.sn = '0' ";
		} else {
			sql += "and a.sn = '" + m_sn + "' ";			
		}
		Cursor c = m_db.mydb_query(sql);
		String str;
		// When no row matches, the form keeps the blank or default values set by init.
		if (c.moveToFirst()) {
			fill_type();
			str = m_db.get_data(c, "BANK_MNY");
			// An empty amount becomes 0 before Double.parseDouble, which would throw on empty
			// text.
			if (str.equals("")) str = "0";
			str = my.my_num_fmt(Double.parseDouble(str));
			my.set_ctrl_val(spType, m_db.get_data(c, "ACC_TYPE"), aType);
			my.set_ctrl_val(spCutDate, m_db.get_data(c, "CARD_CUTDATE"), null);
			my.set_ctrl_val(txtPrice, str, null);
			
			str = m_db.get_data(c, "BANK_MNY_ALERT");
			if (str.equals("")) str = "0";
			str = my.my_num_fmt(Double.parseDouble(str));
			my.set_ctrl_val(txtBankAlert, str, null);
			my.set_ctrl_val(txtAcc, m_db.get_data(c, "ACC_NAME"), null);
			my.set_ctrl_val(txtAccOrder, m_db.get_data(c, "ACC_ORDER"), null);
			my.set_ctrl_val(txtOwner, m_db.get_data(c, "CARD_OWNER"), null);
			my.set_ctrl_val(txtDesc, m_db.get_data(c, "ACC_DESC"), null);
			my.set_ctrl_val(txtProject, m_db.get_data(c, "PROJECT"), null);
			my.set_ctrl_val(cbCount, m_db.get_data(c, "IS_COUNT"), null);
			my.set_ctrl_val(spCury, m_db.get_data(c, "ACC_CURY"), aCury);

			// deleted
			if (!m_hasTemp && m_db.get_data(c, "IS_ACTIVE").equals("S")) {
				cbCancel.setChecked(true);
			} else {
				cbCancel.setChecked(false);
			}
		}
		m_db.mydb_close_cursor(c);
		m_is_user_action = false;
	}

	public void fill_type() {
		// Each adapter is created once and then cleared and refilled, so calling fill_type again
		// does not stack duplicate entries.
		if (adpType == null)
			adpType = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		// Picks the name column for the current language index, so the column is MAP_NAME_
		// followed by the value of my.get_lang_idx().
		sql = "select a.MAP_VAL SN, a.MAP_NAME_" + my.get_lang_idx() + " TYPE_NAME ";
		sql += "from APP_MAP a ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and map_id = 'ACM.ACC_TYPE' ";
		sql += "order by map_order ";
		Cursor c = m_db.mydb_query(sql);
		adpType.clear();
		
		// The array is sized from the cursor count, so a table with no active ACM.ACC_TYPE rows
		// gives an empty array and an empty spinner.
		aType = new String[c.getCount()][2];
		int idx = 0;
		if (c.moveToFirst()) {
			do {
				aType[idx][0] = m_db.get_data(c, "TYPE_NAME");
				aType[idx][1] = m_db.get_data(c, "SN");
				adpType.add(aType[idx][0]);
				idx++;
			} while (c.moveToNext());
		}
		m_db.mydb_close_cursor(c);
		adpType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spType.setAdapter(adpType);

		// currency
		if (adpCury == null)
			adpCury = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		sql = "select a.MAP_VAL SN ";
		// SQLite's || operator builds labels of the form "name (code)", while the bare MAP_VAL
		// goes into column 1 for storage.
		sql += ", a.MAP_NAME_" + my.get_lang_idx() + " || ' (' || a.map_val || ')' TYPE_NAME ";
		sql += "from APP_MAP a ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and map_id = 'ACM.ACC_CURY' ";
		sql += "order by map_order ";
		c = m_db.mydb_query(sql);
		adpCury.clear();
		
		aCury = new String[c.getCount()][2];
		idx = 0;
		if (c.moveToFirst()) {
			do {
				aCury[idx][0] = m_db.get_data(c, "TYPE_NAME");
				aCury[idx][1] = m_db.get_data(c, "SN");
				adpCury.add(aCury[idx][0]);
				idx++;
			} while (c.moveToNext());
		}
		m_db.mydb_close_cursor(c);
		adpCury.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCury.setAdapter(adpCury);

		// account cut of date for credit card
		if (adpCutDate == null)
			adpCutDate = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		
		adpCutDate.clear();
		// Offers days 1 through my.MAX_DAY, so adapter position 0 holds "1".
		for (idx=1;idx <= my.MAX_DAY; idx++) {
			String s = Integer.toString(idx);
			adpCutDate.add(s);
		}
		adpCutDate.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCutDate.setAdapter(adpCutDate);

	}	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// onBackPressed exists only from API level 5, so older systems route a first back press to
		// it here; super.onKeyDown still runs afterwards.
		if (my.get_api_level() < 5 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
        	onBackPressed();
        }
		// The menu key opens the screen's own menu; onFling also reaches this branch through a
		// synthetic menu key event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			init_menu(1000);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// Setting m_exit first makes the onPause that follows finish() skip saving a draft.
		m_exit = true;
		m_is_user_action = false;
		my.del_temp_data(m_table);
		m_db.set_sys_var(my.SYS_NAME, "LAST_APP", "", true);
		if (m_is_data_revised)
			this.setResult(RESULT_OK);

		this.finish();
	}

	public void save_temp() {
		// The first save inserts the draft with sn '0' and is_active 'S'; later saves update that
		// same row instead of inserting again.
		if (!m_hasTemp) {
			sql = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, acc_cury, acc_order, acc_name, bank_mny, bank_mny_alert, acc_type, card_owner, is_count, acc_desc, project, card_cutdate ";
			sql += ") values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", 'S' ";
			sql += ", '0' ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCury, "", aCury)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAccOrder, "0", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAcc, "", null)) + " ";
			// Thousands separators are stripped before storing, so "1,234.5" is written as
			// '1234.5'; sqlEscapeString wraps each value in quotes and doubles any quote inside
			// it.
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtPrice, "0", null).replaceAll(",", "")) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtBankAlert, "0", null).replaceAll(",", "")) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spType, "", aType)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtOwner, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(cbCount, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtDesc, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtProject, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCutDate, "1", null)) + " ";
			sql += ")";
		} else {
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", acc_name = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAcc, "", null)) + " ";
			sql += ", acc_order = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAccOrder, "0", null)) + " ";
			sql += ", bank_mny = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtPrice, "", null).replaceAll(",", "")) + " ";
			sql += ", bank_mny_alert = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtBankAlert, "", null).replaceAll(",", "")) + " ";
			sql += ", acc_type = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spType, "", aType)) + " ";
			sql += ", acc_cury = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCury, "", aCury)) + " ";
			sql += ", card_owner = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtOwner, "", null)) + " ";
			sql += ", is_count = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(cbCount, "", null)) + " ";
			sql += ", acc_desc = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtDesc, "", null)) + " ";
			sql += ", project = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtProject, "", null)) + " ";
			sql += ", card_cutdate = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCutDate, "1", null)) + " ";
			sql += "where 1=1 ";
			sql += "and sn = '0' ";
		}
		m_db.mydb_exec(sql);
		// Marks the draft as present so the next onPause takes the update branch.
		m_hasTemp = true;
	}
	
	public void upd_data(final String mode) {
		// A confirmation is asked only when adding from a screen opened in "upd" mode and the
		// "add_confirm" setting is "T"; every other case saves at once, and choosing No does
		// nothing.
		if (!m_mode.equals("upd") || !mode.equals("add") || !my.get_conf("add_confirm", "F").equals("T")) {
			upd_data_action(mode);
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(getString(R.string.add_confirm_hint));
			b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface d, int whichButton) {
			    	  upd_data_action(mode);
			      }
			});
			b.setNegativeButton(getString(R.string.no), null);
			b.show();
		}
	}

	public void upd_data_action(final String mode) {
		// Both buttons are disabled at once to block a second tap, and the work is posted 100 ms
		// later on the current thread's looper after the progress call returns.
		btnSave.setEnabled(false);
		btnAdd.setEnabled(false);
		Runnable r = new Runnable() {
			public void run() {
				do_upd_data(mode);
			}
		};
		my.show_progress(this, getString(R.string.loading), true);
		new Handler().postDelayed(r, 100L);
	}
	
	public void do_upd_data(String mode) {
		// An empty account name stops the save, hides progress, re-enables the buttons (Save only
		// in "upd" mode) and shows a prompt.
		if (my.get_ctrl_val(txtAcc, "", null).length() == 0) {
			my.show_progress(this, "", false);
			btnAdd.setEnabled(true);
			if (mode.equals("upd")) btnSave.setEnabled(true);
			my.show_toast(this, getString(R.string.pls_input) + " " + getString(R.string.account), 0);
			return;
		}
		if (my.get_ctrl_val(txtPrice, "", null).length() == 0) {
			txtPrice.setText("0");
		}
		m_is_data_revised = true;
		String is_active = "T";
		// A checked Cancel box stores is_active 'S', the same value init_data reads back to tick
		// the box.
		if (cbCancel.isChecked()) is_active = "S";

		sql = "";
		if (mode.equals("add")) {
			sql = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, acc_cury, acc_order, acc_name, bank_mny, bank_mny_alert, acc_type, card_owner, is_count, acc_desc, project, card_cutdate ";
			sql += ") values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + is_active + "' ";
			// A new row takes its serial from my.gen_min_sn for this table rather than from the
			// screen.
			sql += ", '" + my.gen_min_sn(m_table) + "' ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCury, "", aCury)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAccOrder, "0", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAcc, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtPrice, "0", null).replaceAll(",", "")) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtBankAlert, "0", null).replaceAll(",", "")) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spType, "", aType)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtOwner, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(cbCount, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtDesc, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtProject, "", null)) + " ";
			sql += ", " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCutDate, "1", null)) + " ";
			sql += ")";
		}
		if (mode.equals("upd")) {
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", is_active = '" + is_active + "' ";
			sql += ", acc_name = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAcc, "", null)) + " ";
			sql += ", acc_order = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtAccOrder, "0", null)) + " ";
			sql += ", bank_mny = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtPrice, "", null).replaceAll(",", "")) + " ";
			sql += ", bank_mny_alert = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtBankAlert, "", null).replaceAll(",", "")) + " ";
			sql += ", acc_type = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spType, "", aType)) + " ";
			sql += ", acc_cury = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCury, "", aCury)) + " ";
			sql += ", card_owner = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtOwner, "", null)) + " ";
			sql += ", is_count = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(cbCount, "", null)) + " ";
			sql += ", acc_desc = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtDesc, "", null)) + " ";
			sql += ", project = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(txtProject, "", null)) + " ";
			sql += ", card_cutdate = " + DatabaseUtils.sqlEscapeString(my.get_ctrl_val(spCutDate, "1", null)) + " ";
			sql += "where 1=1 ";
			// The update uses the map's "sn", which init replaced with LAST_SN when a draft was
			// restored, so the draft's edits reach the original row.
			sql += "and sn = " + DatabaseUtils.sqlEscapeString(my.get_map_val(m_map, "sn", "0")) + " ";
		}
		// sql stays empty when mode is neither "add" nor "upd", and then nothing is run.
		if (sql != "")
			m_db.mydb_exec(sql);

		m_hasTemp = false;
		my.del_temp_data(m_table);

		// After any save the screen restarts in add mode with freshly inflated empty controls;
		// init_data still runs if a sn-0 row is found again.
		m_map.put("mode", "add");
		init();

		m_is_user_action = false;
		my.show_progress(this, "", false);
		my.show_toast(this, getString(R.string.upd_comp), 0);		
	}
	
	public void pick_data(String type, String val, String map_id) {
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("mode", m_mode);
		map.put("type", type);
		map.put("value", val);
		map.put("map_id", map_id);
		// m_txt must already point at the target field, which btnListener sets before calling; the
		// title is added only for the description and project fields.
		if (m_txt.equals(txtDesc)) {
			map.put("title", getString(R.string.desc));
		}
		if (m_txt.equals(txtProject)) {
			map.put("title", getString(R.string.project));
		}
		my.show_pick(this, mValueCompListener, map);
	}

	public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> ret) {
			String s = my.get_map_val(ret, "ret_value", "");
			// The picked value is passed with m_txt to my.set_append_text, so it goes to whichever
			// field started the pick.
			my.set_append_text(m_txt, s, false);
		}
	};
	
	public void init_menu(int delay) {
		m_map_menu.clear();
		m_map_menu.put("type", "menu");
		int cnt = 0;
		// Items are numbered in order; "upd" mode gives add 0, save 1, exit 2 and count "3", while
		// "view" mode offers only exit.
		if (!m_mode.equals("view")) {
			my.add_menu_item(m_map_menu, cnt++, R.string.add, R.drawable.add32);
		}
		if (m_mode.equals("upd")) {
			my.add_menu_item(m_map_menu, cnt++, R.string.save, R.drawable.comp32);
		}
		my.add_menu_item(m_map_menu, cnt++, R.string.exit, R.drawable.exit32);
		m_map_menu.put("count", String.valueOf(cnt));
		// The menu object is built once and reloaded with the new items on later calls.
		if (m_menu == null)
			m_menu = new data_pick(this, mMenuListener, m_map_menu);
		else m_menu.load_ctrl(m_map_menu);
		m_menu.show();
	}	

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View vw) {
			my.my_vibrate(acm_info.this);
			// Every click counts as a user action, so a later onPause can keep a draft even if
			// only a button was pressed.
			m_is_user_action = true;
			int id = vw.getId();
			if (id == R.id.btnExit) {
				exit();
			}
			if (id == R.id.btnSave) {
				upd_data("upd");
			}
			if (id == R.id.btnAdd) {
				upd_data("add");
			}
			if (id == R.id.btnPriceSel) {
				m_txt = txtPrice;
				pick_data("num", my.get_ctrl_val(m_txt, "", null),
						"num");
			}
			if (id == R.id.lPrice) {
				my.show_msg(acm_info.this, "",
						getString(R.string.bank_mny_hint));
			}
			if (id == R.id.btnDescSel) {
				m_txt = txtDesc;
				pick_data("list", my.get_ctrl_val(m_txt, "", null),
						"P_DESC");
			}
			if (id == R.id.lDesc) {
				my.show_dialog(acm_info.this, txtDesc);
			}
			if (id == R.id.lProject) {
				my.show_dialog(acm_info.this, txtProject);
			}
			if (id == R.id.btnProjectSel) {
				m_txt = txtProject;
				pick_data("list", my.get_ctrl_val(m_txt, "", null),
						"P_PROJECT");
			}
		}
	};
	
	public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> map) {
			// The returned SN is compared with the string resource ids that init_menu passed to
			// my.add_menu_item.
			int sn = Integer.parseInt(my.get_map_val(map, "SN", "0"));
			if (sn == R.string.exit) {
				exit();
			}
			if (sn == R.string.add) {
				upd_data("add");
			}
			if (sn == R.string.save) {
				upd_data("upd");
			}
		}
	};

	private Spinner.OnItemSelectedListener spListener = new Spinner.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long id) {
			int sid = parent.getId();
			if (sid == R.id.spType) {
				// Changing the type relabels the alert field: the credit type (my.ACC_TYPE_CREDIT)
				// gets the card wording, every other type the default text.
				m_is_user_action = true;
				String typ = my.get_ctrl_val(spType, "", aType);
				TextView tv = (TextView) findViewById(R.id.lBankAlert);
				tv.setText(getString(R.string.bank_mny_alert));
				if (typ.equals(my.ACC_TYPE_CREDIT))
					tv.setText(getString(R.string.bank_mny_alert_c));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	};

	public boolean onDown(MotionEvent event) {
		// circle shape
		if (m_ges_func && my.is_ges_circle)
			m_pts.clear();

		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Either event can be null, and no swipe can be detected without both.
		if (e1 == null || e2 == null)
			return false;

		if (!m_ges_func)
			return false;

		String swipe = my.detect_swipe(e1, e2, velocityX, velocityY);
		if (swipe.equals(""))
			return false;

		// Diagonal swipes move to the previous or next activity or open the page picker, and a
		// down-right swipe exits only when my.is_ges_dr is set.
		if (swipe.equals("SWIPE_UL")) {
			my.start_activity(this, -1);
			return true;
		}
		if (swipe.equals("SWIPE_UR")) {
			my.start_activity(this, 1);
			return true;
		}
		if (swipe.equals("SWIPE_DL")) {
			my.show_pick_page(this);
			return true;
		}
		if (swipe.equals("SWIPE_DR") && my.is_ges_dr) {
			this.exit();
			return true;
		}
		if (swipe.equals("SWIPE_LEFT")) {
			return false;
		}
		// Builds a menu key-down event and dispatches it to this activity, which reaches onKeyDown
		// and opens init_menu.
		if (swipe.equals("SWIPE_RIGHT") && my.is_ges_menu) {
			KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_MENU);
			e.dispatch(this);
			return true;
		}
		return false;
	}

	public void onLongPress(MotionEvent event) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX,
			float distY) {
		// circle shape
		if (m_ges_func && my.is_ges_circle)
			m_pts.add(new Point((int) e2.getX(), (int) e2.getY()));

		return false;
	}

	public void onShowPress(MotionEvent arg0) {
	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent me) {
		// dispatchTouchEvent already feeds every event to the detector.
		return super.onTouchEvent(me);
	}

	public boolean dispatchTouchEvent(MotionEvent me) {
		// The circle test runs on finger lift before the detector sees the event; a recognised
		// circle exits and consumes it, otherwise the detector gets it and only events it does not
		// consume go on to the views.
		if (me.getAction() == MotionEvent.ACTION_UP && m_ges_func && my.is_ges_circle
				&& my.is_circle(m_pts, my.ges_tolerance)) {
			exit();
			return true;
		} else if (m_gesture == null) {
			return super.dispatchTouchEvent(me);
		} else if (m_gesture.onTouchEvent(me)) {
			return true;
		} else {
			return super.dispatchTouchEvent(me);
		}
	}	
}
