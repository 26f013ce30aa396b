/*
 * Android activity that synchronises local database tables with a server, one table per step, and
 * lists one result line per step. At startup it patches APP_MAP, fills the item, sync-mode and
 * user spinners, and sets up the list of fixed columns. Pressing Sync builds an array of
 * Runnables: invoice details first, then each selected table, then DATA_TRANS. The Handler runs
 * these one by one, and each step posts its result line and then message 3 to start the next. The
 * steps share the static counters m_cur, m_total and m_fail, plus m_sync_time and m_fix_fields.
 * When the last step is done, post_action stores the new sync time only for an ALL sync with no
 * failures.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implements OnGestureListener so the activity itself is the GestureDetector callback; the gesture
 * methods act only when m_ges_func is true.
 */
public class sync extends Activity implements GestureDetector.OnGestureListener {
	
	/**
	 * Taken from dordetec.db in init; every query and update in this activity goes through it.
	 */
	private mydb m_db;
	private TextView title;
	private ListView lvData;
	private Button btnReset, btnClear, btnSync, btnExit;
	private CheckBox cbForce;
	private Spinner spItem, spMode, spUID;
	private ArrayAdapter<String> adpUID, adpMode, adpData;
	private ProgressDialog pd;
	/**
	 * Static fields. m_cur is the index of the step being run and m_total is the number of
	 * Runnables in m_run. m_fail sums the failures of all steps in the current sync, and
	 * post_action reads it to decide whether the sync time may advance.
	 */
	private static int m_cur, m_total, m_fail;
	/**
	 * Item taken from the "item" key of m_map; when it is not empty it preselects spItem in lower
	 * case.
	 */
	private String m_item;
	/**
	 * One Runnable per sync step: index 0 fills invoice details and 1 to m_total-1 sync tables.
	 * The handler indexes it with m_cur.
	 */
	private Runnable[] m_run;
	/**
	 * m_sync_time first holds the last sync time shown in the title, then the start time of the
	 * running sync. m_sync_mode_data is the code read from spMode together with aMode.
	 */
	private String m_sync_time, m_sync_mode_data = "";
	/**
	 * m_fields is the column list for the table being synced. Columns named in m_fix_fields are
	 * never copied field by field in either direction.
	 */
	private ArrayList<String> m_fields, m_fix_fields;
	/**
	 * Static so set_map can hand it in before the activity is created; init_data reads its "item"
	 * key and init pushes it with the class name.
	 */
	private static Map<String, String> m_map;
	
	private final static String LOG_TAG = "sync: ";
	
	/**
	 * Entries built by fill_sync_item with keys TITLE (localised name), SN (the MAP_VAL) and
	 * SELECTED ("T" or "F"). The same list object is handed to the MultiSpinner.
	 */
	private List<Map<String, String>> aItemMap = new ArrayList<Map<String, String>>();
	/**
	 * Values of the ticked items. sync_start turns this list into the tables to sync and drops any
	 * ALL entry.
	 */
	private List<String> aItemMapSelected = null;
	/**
	 * Three rows of {label, code} for spMode, added in the same order as the adapter entries.
	 */
	private String[][] aMode;

	/**
	 * sql is a scratch string that is rebuilt before each statement by most methods; m_msg is the
	 * text shown in the progress dialog.
	 */
	private String sql, m_msg = "";
	/**
	 * m_complete is set by handler message 0. m_is_data_revised makes exit return RESULT_OK.
	 * m_is_cancel is raised when the progress dialog is cancelled and stops further steps.
	 */
	private boolean m_complete = false, m_is_data_revised = false, m_is_cancel = false;

	/**
	 * Kept after the first sync_start so post_action can clear the keep-screen-on flag set there.
	 */
	private Window m_window = null; 
	/**
	 * UID the user is logged in as on this screen. Picking this same UID again brings no password
	 * prompt, and a failed or cancelled login puts the spinner back to it.
	 */
	private String m_cur_uid = "";
	
	private GestureDetector m_gesture = null;
	private boolean m_ges_func = false;
	/**
	 * Scroll positions of the current touch; onDown clears them and dispatchTouchEvent tests them
	 * for a circle on ACTION_UP.
	 */
	private ArrayList<Point> m_pts = new ArrayList<Point>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
		my.show_progress(this, "", false);
	}
	
	/**
	 * Stores the launch map in the static field that init and init_data read.
	 */
	public static void set_map(Map<String, String>map) {
		m_map = map;
	}
	
    /**
     * Every touch or key calls my.reset_timer; sync_start calls my.stop_timer before a sync
     * begins.
     */
    public void onUserInteraction() {
        super.onUserInteraction();
        my.reset_timer();
    }
    
	/**
	 * Clears dordetec.g_shortcut and then leaves through exit, so Back hands back the same result
	 * as the Exit button.
	 */
	public void onBackPressed() {
		dordetec.g_shortcut = false;
		exit();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Activity.onBackPressed exists only from API level 5, so on older levels the first Back
		// press is routed to it here. The key event still goes on to super afterwards.
		if (my.get_api_level() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The result code is 0 (RESULT_CANCELED) unless sync_start has run at least once, in which
	 * case it is RESULT_OK. The Intent always carries action ACT_INIT_DATA. When the activity runs
	 * inside a parent, the result is set on the parent so that it reaches the caller.
	 */
	public void exit() {
		Intent intent = new Intent();
	
		intent.putExtra("action", my.ACT_INIT_DATA);
			
		int m_result = 0;
		if(m_is_data_revised) {
			m_result = RESULT_OK;
		}
		
        if (getParent() == null) {
            setResult(m_result, intent);
        } else {
            getParent().setResult(m_result, intent);
        }
        
		finish();
	}
	

	/**
	 * Binds the views and listeners, then fills the item, mode and user spinners before creating
	 * adpData. Only after that does it call init_data, which needs cbForce, spItem and title
	 * already bound.
	 */
	public void init() {
		setContentView(R.layout.sync);
		
		m_cur_uid = my.get_conf("uid","");
		m_db = dordetec.db;
		
		// Locks the screen to portrait when my.is_portrait is set.
		if (my.is_portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		
		title = (TextView)findViewById(R.id.title);
		
		lvData = (ListView)findViewById(R.id.lvData);
	    lvData.setAdapter(adpData);
		
	    spItem = (Spinner)findViewById(R.id.spItem);
		spMode = (Spinner)findViewById(R.id.spMode);
		spUID = (Spinner)findViewById(R.id.spUID);
	    
		btnReset = (Button)findViewById(R.id.btnReset);
		btnClear = (Button)findViewById(R.id.btnClear);
		btnSync = (Button)findViewById(R.id.btnSync);
		btnExit = (Button)findViewById(R.id.btnExit);
		cbForce = (CheckBox)findViewById(R.id.cbForce);
		
		btnReset.setOnClickListener(btnListener);
		btnClear.setOnClickListener(btnListener);
		btnSync.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		title.setOnClickListener(btnListener);
		
		// Order matters: fill_sync_item needs m_db, and fill_uid needs spUID and m_cur_uid, all of
		// which are set above.
		fill_sync_item();
		fill_mode();
		fill_uid();
		
		lvData = (ListView)findViewById(R.id.lvData);
		// Each row is a string, either "text" or "text;status", drawn by myListViewAdapter.
		adpData = new myListViewAdapter(this, R.layout.lv_sync, R.id.title);
		adpData.add(getString(R.string.sync_connect));
		lvData.setAdapter(adpData);
		
		init_data();
		
	    // The detector is created once, and only when my.gesture_func contains "all" or this
	    // class's simple name. Otherwise m_gesture stays null and dispatchTouchEvent passes
	    // straight through to super.
	    if(m_gesture == null) {
			m_ges_func = false;
			if(my.gesture_func.contains("all") || my.gesture_func.contains(this.getClass().getSimpleName())) {
				m_ges_func = true;
				m_gesture = new GestureDetector(this, this);
			}
		}

	    my.push_act_map(m_map, this.getClass().getSimpleName());

		// Gives each of Clear, Sync and Exit a third of the display width; btnReset keeps its
		// layout width.
		int m_width_btn = my.get_display_width(this) / 3;
		my.set_ctrl_width(btnClear, m_width_btn);
		my.set_ctrl_width(btnSync, m_width_btn);
		my.set_ctrl_width(btnExit, m_width_btn);
	}
	
	/**
	 * Runs again after each successful user switch so the title, the force box and the fixed
	 * columns match the current login.
	 */
	public void init_data() {
		
		my.set_title(this, getString(R.string.sync));
		
		m_sync_time = my.get_conf("sync_time", "");
		set_sync_time();

		// A first_time value of T, or an empty one, ticks the force box and disables it. The first
		// sync then deletes and reloads each selected table from the server.
		String is_first = my.get_conf("first_time", "F");
		if(is_first.equals("T") || is_first.equals("")) {
			cbForce.setChecked(true);
			cbForce.setEnabled(false);
		}
		
		m_item = my.get_map_val(m_map, "item", "");
		if(!m_item.equals("")) my.set_ctrl_val(spItem, m_item.toLowerCase(), null);
		
		//My Fixed Fields
		m_fix_fields = new ArrayList<String>();
		
		// These columns are skipped whenever sync_data builds field lists for upload, download,
		// update or insert. A forced load adds four more (REC/UPD usn and time) only for its own
		// duration.
		m_fix_fields.add("U_KEY");
		m_fix_fields.add("SYNC_MODE");
		m_fix_fields.add("SYNC_TIME");
		m_fix_fields.add("P_APP_ID");
		m_fix_fields.add("IS_FORCE");
		m_fix_fields.add("PDA_OS");
		m_fix_fields.add("PDA_OS_VER");
		m_fix_fields.add("SYNC_MODE_DATA");
		m_fix_fields.add("STK_RESET");
	}
	
	/**
	 * Patches APP_MAP first, then lists the active sync items by map_order and marks which ones
	 * are ticked from the stored default selection. Both lists go to the MultiSpinner. post_action
	 * calls this again after a sync that covered ALL or APP_MAP.
	 */
	public void fill_sync_item() {
		
		upd_sync_item();
		
		// Runs while the is_split_sync_ok value reads F. ERM_DATA rows with is_active 'L' and an
		// upd_time not later than now get upd_time set to now, which puts them inside the next
		// incremental upload window. The flag is then stored as T.
		String is_sync_split  = my.get_conf("is_split_sync_ok", "F");
		if(is_sync_split.equals("F")) {

			sql = "update ERM_DATA set upd_time = " + mydb.g_datetime_now + " ";
			sql += "where is_active = 'L' and upd_time <= " + mydb.g_datetime_now + " ";
			
			m_db.mydb_exec(sql);
			
			m_db.set_sys_var(my.SYS_NAME, "is_split_sync_ok", "T", true);
		}
		
		// The stored default selection is a comma list that is upper-cased here. With no stored
		// entry, sync_items becomes "ALL".
		Map<String, String>m_map_var = m_db.get_map_var(my.MAP_ID_SYNC_ITEM_DEF, "");
		String sync_items;
		if(m_map_var.size() > 0) {
			sync_items = m_map_var.get("VAL").toUpperCase();
		} else {
			sync_items = "ALL";
		}

		// Cleared in place rather than replaced, so anything holding the list from an earlier
		// set_map call sees the new contents.
		if(aItemMapSelected == null)
			aItemMapSelected = new ArrayList<String>();
		
		aItemMap.clear();
        aItemMapSelected.clear();
		
		Map<String, String> aMap;
		
		// MAP_NAME_ plus the language index picks the label column for the current language,
		// aliased to MAP_NAME.
		sql = "select a.*, a.MAP_NAME_" + my.get_lang_idx() + " MAP_NAME ";
		sql += "from APP_MAP a ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and map_id = '" + my.MAP_ID_SYNC_ITEM + "' ";
		sql += "order by map_order ";
		
		Cursor cs = m_db.mydb_query(sql);

		while (cs.moveToNext()) {
			String map_val = m_db.get_data(cs, "MAP_VAL");

			aMap = new HashMap<String, String>();
			aMap.put("TITLE", m_db.get_data(cs, "MAP_NAME"));
			aMap.put("SN", map_val);
			
			// Matching is by substring. With a stored value of "ACM_INFO,ERM_DATA", an item valued
			// erm_data is ticked because "ERM_DATA" occurs in that string. An empty stored value
			// ticks every item, while the "ALL" default ticks only items whose upper-cased value
			// occurs within "ALL".
			if(!sync_items.equals("") && !sync_items.contains(map_val.toUpperCase())) {
				aMap.put("SELECTED", "F");
			} else {
				aItemMapSelected.add(m_db.get_data(cs, "MAP_VAL"));
				aMap.put("SELECTED", "T");
			}
			
			aItemMap.add(aMap);
			
		}
		m_db.mydb_close_cursor(cs);
		
		
    	// spItem is a MultiSpinner in the layout. TYPE M is passed as its config, and
    	// mySpinnerListener receives later changes.
    	MultiSpinner sp_item = (MultiSpinner) findViewById(R.id.spItem);
    	
        Map<String, String> tmpp = new HashMap<String, String>();
        tmpp.put("TYPE", "M");
        
        sp_item.set_config(tmpp);
        sp_item.set_map(aItemMap, aItemMapSelected, mySpinnerListener);
        
	}
	
	/**
	 * Brings APP_MAP to the expected set of sync items, one sn at a time. Two existing rows are
	 * moved to a new map_order only while they still hold the old value checked for. Missing rows
	 * are inserted with map_id SYNC.ITEM and names in three languages. An empty read is taken as a
	 * missing row, so each insert runs at most once.
	 */
	public void upd_sync_item() {
		
		String map_order;
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '203' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("40")) {
			sql  = "update APP_MAP ";
			sql += "set map_order = '85' ";
			sql += "where sn = '203' ";
			
			m_db.mydb_exec(sql);
		}
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '206' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("70")) {
			sql  = "update APP_MAP ";
			sql += "set map_order = '88' ";
			sql += "where sn = '206' ";
		
			m_db.mydb_exec(sql);
		}
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '280' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '280', 'SYNC.ITEM', 'app_stock', ";
			sql += "'Stock data', '股票資料', '股票资料', ";
			sql += "'F', '110', '2010-01-01 00:00:00', '2010-01-01 00:00:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		}
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '286' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '286', 'SYNC.ITEM', 'erm_cart', ";
			sql += "'Shopping Cart', '購物車', '购物车', ";
			sql += "'F', '120', '2010-01-01 00:00:00', '2010-01-01 00:00:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		}
		
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '359' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '359', 'SYNC.ITEM', 'app_cury', ";
			sql += "'Exchange Rate', '匯率資料', '汇率资料', ";
			sql += "'F', '45', '2010-01-01 00:00:00', '2010-01-01 00:00:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		}
		
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '397' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '397', 'SYNC.ITEM', 'map_data', ";
			sql += "'Map Data', '地圖資料', '地图资料', ";
			sql += "'F', '130', '2010-01-01 00:00:00', '2010-01-01 00:00:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		}
		
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '2065' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '2065', 'SYNC.ITEM', 'acm_data', ";
			sql += "'ACM Data update', '帳戶交易更新', '帐户交易更新', ";
			sql += "'F', '95', '2011-04-25 19:09:00', '2011-04-25 19:09:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		}
		
		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '3420' ";
		
		map_order = m_db.get_sql_val(sql);
		
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '3420', 'SYNC.ITEM', 'file_upload', ";
			sql += "'Upload File', '檔案資料', '档案资料', ";
			sql += "'F', '150', '2011-11-05 23:09:00', '2011-11-05 23:09:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		} 

		sql  = "select map_order ";
		sql += "from APP_MAP a ";
		sql += "where sn = '15880' ";
		
		map_order = m_db.get_sql_val(sql);
		
		// Unlike the other rows, this one is also set back to active when it already exists, so it
		// cannot stay switched off.
		if(map_order.equals("")) {
			sql  = "insert into APP_MAP ";
			sql += "(is_active, sn, map_id, map_val,map_name_01,map_name_02,map_name_03, is_default, map_order, upd_time, rec_time) ";
			sql += "values (";
			sql += "'T', '15880', 'SYNC.ITEM', 'erm_data', ";
			sql += "'ERM Data update', '收支紀錄更新', '收支纪录更新', ";
			sql += "'F', '98', '2012-10-26 20:00:00', '2012-10-26 20:00:00' ";
			sql += ")";
			
			m_db.mydb_exec(sql);			
		} else {
			sql  = "update APP_MAP set is_active = 'T' where sn = '15880' ";
					
			m_db.mydb_exec(sql);	
		}		
		
		
	}
	
	/**
	 * Rebuilt on each call: the adapter is created once and then cleared, and aMode is replaced.
	 * Label/code pairs are kept in adapter order L, S, M.
	 */
	public void fill_mode() {
		if(adpMode == null) adpMode = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		adpMode.clear();
		
		this.aMode = new String[3][2];
		
		this.aMode[0][0] = getString(R.string.sync_mode_last_time);
		this.aMode[0][1] = "L";
		adpMode.add(this.aMode[0][0]);
		
		this.aMode[1][0] = getString(R.string.sync_mode_server);
		this.aMode[1][1] = "S";
		adpMode.add(this.aMode[1][0]);

		this.aMode[2][0] = getString(R.string.sync_mode_mobile);
		this.aMode[2][1] = "M";
		adpMode.add(this.aMode[2][0]);
		
		adpMode.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		
		spMode.setAdapter(adpMode);
	}

	/**
	 * Lists every UID in USR_INFO ordered by uid, then selects the one stored under "uid". The
	 * listener is attached before that selection is made.
	 */
	public void fill_uid() {
		if(adpUID == null) adpUID = new ArrayAdapter<String>(this, R.layout.spinner_btn);

		sql = "select * ";
		sql += "from USR_INFO a ";
		sql += "where 1=1 ";
		sql += "order by uid ";
		
		Cursor cs = m_db.mydb_query(sql);
		
		String uid = "";
		adpUID.clear();
		
		while (cs.moveToNext()) {
			uid = m_db.get_data(cs, "UID");
			adpUID.add(uid);
		}
		m_db.mydb_close_cursor(cs);
		
		adpUID.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
	    spUID.setAdapter(adpUID);
	    spUID.setOnItemSelectedListener(uidListener);
		my.set_ctrl_val(spUID, my.get_conf("uid", ""), null);
	}
 	
	/**
	 * The title shows the label and m_sync_time on two lines; tapping it opens the date picker.
	 */
	public void set_sync_time() {
		title.setText(getString(R.string.last_sync_time) + "\n" + m_sync_time);
	}
	
    /**
     * Rebuilds the selection when the spinner reports a change. It clears the spinner's selected
     * list, appends each ticked SN in upper case to aItemMapSelected, and stores the comma-joined
     * list as the default. For ticked acm_info and erm_data the stored value is
     * "ACM_INFO,ERM_DATA", which fill_sync_item reads back on the next start.
     */
    MultiSpinner.MultiSpinnerListener mySpinnerListener = new MultiSpinner.MultiSpinnerListener() {
        public void onItemsSelected(MultiSpinner sp) {
        	
        	List<Map<String, String>> aItem = sp.get_map();
        	List<String> aItemSelected	= sp.get_selected_map();
        	
        	aItemSelected.clear();
        	
        	String val = "", item = "", selected;
        	
        	for(int i = 0; i < aItem.size(); i++) {
        		selected = aItem.get(i).get("SELECTED");
        		item = aItem.get(i).get("SN").toUpperCase();
        		if(selected.equals("T")) {
        			aItemMapSelected.add(item);
        			val += item + ",";
        		}
        	}
        	// Drops the trailing comma. With nothing ticked an empty string is stored, and
        	// fill_sync_item treats that as ticking every item.
        	if (val.length() > 0) val = val.substring(0, val.length()-1);
        	m_db.set_map_var(my.MAP_ID_SYNC_ITEM_DEF, "MAP_VAL", val);
        }
    };
    private AdapterView.OnItemSelectedListener uidListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> av, View view, int pos,
				long id) {
			
			// With is_auto_pwd set to T, it logs in with the stored pwd column at once and
			// reloads. Otherwise, a UID other than m_cur_uid asks for the password first.
			String uid = my.get_ctrl_val(spUID, "", null);
			
			if(my.get_conf("is_auto_pwd", "F").equals("T")) {
				String pwd = m_db.get_sql_val("select pwd from USR_INFO where uid = '" + uid + "' ");
				
				my.check_login(uid, pwd);
				
				init_data();
			} else {
				if(!m_cur_uid.equals(uid)) show_dialog(uid);
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
    	
    };

	
	/**
	 * Handles the four buttons and the title; each click first calls my.my_vibrate.
	 */
	View.OnClickListener btnListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			my.my_vibrate(sync.this);			
			
			int id = v.getId();
			
			if(id == R.id.btnExit) exit();
			if(id == R.id.btnClear) adpData.clear();
			if(id == R.id.btnSync) { 
				String msg = "";
				msg = getString(R.string.confirm_sync);
				//Confirm for Sync
				if(my.get_conf("confirm_sync","F").equals("T")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(sync.this);
					dialog.setMessage(msg);
					dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						
							public void onClick(DialogInterface dialog, int which) {
								sync_start();
							}
					});
					dialog.setNegativeButton(getString(R.string.no), null);
					dialog.show();
				}else {
					sync_start();
				}
			}
			
			// After confirmation, Reset sets the sync time to my.ABS_SYNC_TIME in both the system
			// table and the conf store. The next incremental upload then selects rows whose
			// upd_time is at or after that value.
			if(id == R.id.btnReset) { 
				String msg = "";
				msg = getString(R.string.reset);

				AlertDialog.Builder dialog = new AlertDialog.Builder(sync.this);
				dialog.setMessage(msg);
				dialog.setCancelable(false);
				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						
							m_db.set_sys_var(my.SYS_NAME, "sync_time", my.ABS_SYNC_TIME, true);
							my.set_conf("sync_time", my.ABS_SYNC_TIME);
							m_sync_time = my.ABS_SYNC_TIME;
							set_sync_time();
						}
				});
				dialog.setNegativeButton(getString(R.string.no), null);
				dialog.show();
			}
			
			// Opens the date picker seeded with the first ten characters of m_sync_time, its date
			// part.
			if(id == R.id.title) {
				pick_data("date", m_sync_time.substring(0,10), "");
			}
		}
    };

    /**
     * Cancelling the progress dialog only raises the flag. The handler checks it when the current
     * step posts message 3, and then runs no further step.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {     
        public void onCancel(DialogInterface arg0) {
    		m_is_cancel = true;
        }

    };
	
	/**
	 * Asks for the password of uid in a masked field. On success the UID becomes m_cur_uid and
	 * init_data reloads. On failure or Cancel the spinner is set back to m_cur_uid and nothing
	 * else changes.
	 */
	public void show_dialog(final String uid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.pls_input) + ": " + getString(R.string.pwd) + " (" + uid + ")" );
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.complete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pwd = input.getText().toString();
				// The typed text goes through my.my_md5 before my.check_login, whereas the
				// auto-login path passes the stored pwd column as it is.
				if(my.check_login(uid, my.my_md5(pwd))) {
					m_cur_uid = uid;
					init_data();
				} else {
					my.set_ctrl_val(spUID, m_cur_uid, null);
					my.show_toast(sync.this, getString(R.string.fail) + ": " + getString(R.string.pwd), 1);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				my.set_ctrl_val(spUID, m_cur_uid, null);
			}
		});
		builder.show();
	}
	
	/**
	 * Only the "date" type is handled. The map goes both to cald_pick.set_map and to my.show_cald,
	 * and the picked value comes back through mCaldCompListener.
	 */
	public void pick_data(String data_type, String val, String data_id) {
		HashMap<String, String>map;
		if(data_type.equals("date")) {
			map = new HashMap<String, String>();
			map.put("mode", "view");
			map.put("type","date");
			map.put("value", val);
			cald_pick.set_map(map);
			my.show_cald(this, mCaldCompListener, map);
		}
	}
    
	/**
	 * A picked date D is stored as "D 00:00:00" in both the system table and the conf store, and
	 * the title is refreshed. The next incremental upload then starts from midnight of that day.
	 */
	public cald_pick.OnValueCompletedListener mCaldCompListener = new cald_pick.OnValueCompletedListener() {
	    @Override
	    public void valueCompleted(Map<String, String>map) {
    		String ret_value = my.get_map_val(map, "ret_value", "");
    		String type = my.get_map_val(map, "type", "");
    		if(type.equals("date")) {
    			m_sync_time = ret_value + " 00:00:00";
    			m_db.set_sys_var(my.SYS_NAME, "sync_time", m_sync_time, true);
    			my.set_conf("sync_time", m_sync_time);
    			set_sync_time();
    		}
	    }
	};

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 2000 && resultCode == RESULT_OK) {
			String ret_value = data.getStringExtra("ret_value");
			
			String type = data.getStringExtra("type");
			if(type.equals("date")) {
				m_sync_time = ret_value + " 00:00:00";
				m_db.set_sys_var(my.SYS_NAME, "sync_time", m_sync_time, true);
				my.set_conf("sync_time", m_sync_time);
				set_sync_time();
			}
		}
		
	}
	
	/**
	 * Final step, run from the handler when m_cur reaches m_total. The new sync time, the reset of
	 * the first_time and stk_reset flags, and the account refresh happen only when the selection
	 * contains ALL and no step failed. A partial or failed sync therefore leaves the next
	 * incremental window where it was.
	 */
	public void post_action() {
		m_cur = 0;
		
		String p_sync_items = my.get_ctrl_val(spItem, "", null);
		p_sync_items = p_sync_items.toUpperCase();
		
		// m_sync_time here is the start time taken in sync_start, so rows changed while the sync
		// ran still fall inside the next window.
		if(p_sync_items.toUpperCase().contains("ALL") && m_fail == 0) {
			m_db.set_sys_var(my.SYS_NAME, "sync_time", m_sync_time, true);
			m_db.set_sys_var(my.SYS_NAME, "first_time", "F", true);
			m_db.set_sys_var(my.SYS_NAME, "stk_reset", "F", true);

			my.set_conf("first_time", "F");
			my.set_conf("sync_time", m_sync_time);
			my.set_conf("stk_reset", "F");
			set_sync_time();
			cbForce.setChecked(false);
			
			upd_acm_info();

			my.purge_disabled_data(m_sync_time);
		}
		
		my.purge_data();
		
		adpData.add(getString(R.string.complete) + ": " + my.my_time_cur());
		
		// Each follow-up below runs when the selection string contains ALL or that table's name.
		if(p_sync_items.contains("ALL") || p_sync_items.contains("APP_MAP")) fill_sync_item();
			
		if(p_sync_items.contains("ALL") || p_sync_items.contains("ACM_INFO")) {
			sql = "update ACM_INFO set bank_mny = '0' where bank_mny is null ";
			m_db.mydb_exec(sql);
		}
		
		if(p_sync_items.contains("ALL") || p_sync_items.contains("APP_CURY")) {
			sql = "select CASH_IN from APP_CURY where cury_code = '" + my.get_conf("func_cury", "TWD") + "' ";
			String ex_rate = m_db.get_sql_val(sql);
			// Falls back to "1" when the currency read from func_cury has no CASH_IN value.
			my.set_conf("ex_rate", ((ex_rate.equals("") || ex_rate == null)?"1":ex_rate));
			
		}
		
		if(m_window != null) m_window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Message 0 dismisses the progress dialog and re-enables Sync.
		handler.sendEmptyMessage(0);
	}	
	 
	public void upd_acm_info() {
		m_sync_mode_data = my.get_ctrl_val(spMode, "", aMode);
		Map<String, String>params = new HashMap<String, String>();
		
		params.put("tbl", "ACM_INFO");
		params.put("sync_mode_data", m_sync_mode_data);
		
		String data = "";
		sql  = "select * ";
		sql += "from ACM_INFO ";
		sql += "where 1=1 ";
		sql += "and acc_type <> '60' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		
		Cursor cs = m_db.mydb_query(sql);
		while(cs.moveToNext()) {
			data += m_db.get_data(cs, "SN");
			data += "@@" + m_db.get_data(cs, "BANK_MNY");

			data += "@@" + m_db.get_data(cs, "UPD_TIME");
			
			data += ";";
		}
		if(data.length() > 0) params.put("data", data.substring(0, data.length()-1));
		m_db.mydb_close_cursor(cs);
		
		data = my.build_post(this, my.URL_APP_MGT, params);
		// The reply is split on ";" and its first segment is skipped. Each later segment is
		// "sn@@bank_mny", so the reply "X;12@@300;15@@0" sets bank_mny to 300 on sn 12 and to 0 on
		// sn 15.
		String[] aDatas = data.contains("@@") ? data.split(";") : null;
		if(aDatas != null) {
			for(int i = 1; i < aDatas.length; i++) {
				String[] aData = aDatas[i].split("@@");
				sql  = "update ACM_INFO set ";
				sql += " bank_mny = '" + aData[1] + "' ";
				sql += "where sn = '" + aData[0] + "' ";
				m_db.mydb_exec(sql);

			}
		}

	}
	
	/**
	 * Step 0 of every sync: fills inv_detail for this user's active ERM_DATA rows that have
	 * inv_raw but no detail yet. A row counts as pass when its detail was written. It posts its
	 * summary as message 201 and then message 3, which makes the handler run step 1.
	 */
	public void upd_inv_data() {
		String inv_raw, data_sn;
		sql  = "select * ";
		sql += "from ERM_DATA ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		sql += "and inv_raw <> '' ";
		sql += "and inv_detail = '' ";
		Cursor cs = m_db.mydb_query(sql);
		int pass = 0, fail = 0, total = 0;
		while(cs.moveToNext()) {
			data_sn = m_db.get_data(cs, "SN");
			inv_raw = m_db.get_data(cs, "INV_RAW");
			if(sync_inv(data_sn, inv_raw)) {
				pass += 1; 
			} else {
				fail += 1;
			}
			total += 1;
		}
		m_db.mydb_close_cursor(cs);
		String result = "(" + getString(R.string.e_invoice) + ")"
				+ " " + getString(R.string.records) + ": " + total 
				+ " " + getString(R.string.pass) + ": " + pass
				+ " " + getString(R.string.fail) + ": " + fail;
		if(fail > 0) {
			result += ";" + my.STAT_FAIL;
		} else {
			result += ";" + my.STAT_OK;
		}
		
        // The result text ends in ";" plus a status code, which myListViewAdapter turns into the
        // ok or fail icon.
        Message msg = new Message();
        msg = handler.obtainMessage();
        Bundle b = new Bundle();
        
		msg.what = 201;
		b.putString("msg", result);
        msg.setData(b);
        handler.sendMessage(msg);
        
        //call sync_data
        handler.sendEmptyMessage(3);

	}

	/**
	 * Returns true only when my.sync_inv_data gives a map with a positive count and the row was
	 * updated. A null map or a count of zero counts as a failure, and no SQL runs.
	 */
	private boolean sync_inv(String data_sn, String inv_raw) {
		boolean ret = false;
		HashMap<String, String> map = my.sync_inv_data(this, inv_raw);
		if(map == null) {
			my.logd("", "sync_inv_data:null");
		} else {	
			int count = Integer.parseInt(my.get_map_val(map, "count", "0"));
			String inv_detail = "";
			String seller = my.get_map_val(map, "sellerName", "");
			// The seller line is left out when sellerName is empty.
			String h = (seller.equals("")?"":getString(R.string.seller_name) + ": " + seller + "\n");
			// rows are stored as '|'-separated columns, one line per invoice row
			inv_detail += h + getString(R.string.inv_row) + "|" + getString(R.string.inv_desc) + "|"
						+ getString(R.string.qty) + "|" + getString(R.string.unit_price) + "|" + getString(R.string.total) + "\n";
			String fld = "";
			// Keys are suffixed with the row index (rowNum_0, description_0, and so on), and a
			// missing rowNum falls back to the index. For count 2 the text is the header plus two
			// rows, with no newline after the last row.
			for(int i = 0; i < count; i++) {
				fld = my.get_map_val(map, "rowNum_" + i, i + "");
				inv_detail += fld + "|";
				fld = my.get_map_val(map, "description_" + i, "");
				inv_detail += fld + "|";
				fld = my.get_map_val(map, "quantity_" + i, "0");
				// Each number passes through my.my_price and then my.my_num_fmt before it is
				// written.
				fld = my.my_num_fmt(Double.parseDouble(my.my_price(fld)), false);
				inv_detail += fld + "|";
				fld = my.get_map_val(map, "unitPrice_" + i, "0");
				fld = my.my_num_fmt(Double.parseDouble(my.my_price(fld)), false);
				inv_detail += fld + "|";
				fld = my.get_map_val(map, "amount_" + i, "0");
				fld = my.my_num_fmt(Double.parseDouble(my.my_price(fld)), false);
				inv_detail += fld;
				if( i < count - 1) inv_detail += "\n"; 
			}
			if(count > 0) {
				sql  = "update ERM_DATA set ";
				sql += " upd_time = " + mydb.g_datetime_now + " ";
				// Single quotes are doubled so the text stays one SQL string literal. upd_time is
				// set to now so the row falls inside the next incremental upload window.
				sql += ", inv_detail = '" + inv_detail.replace("'", "''") + "' ";
				sql += "where sn = '" + data_sn + "' ";
				m_db.mydb_exec(sql);
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Resolves both paths with getCanonicalPath, which removes "." and ".." segments, and accepts
	 * only a target strictly below IMG_PATH. For example, "a.jpg" passes, while "../a.jpg"
	 * resolves outside and fails. An IOException also returns false, so the download is skipped.
	 */
	private boolean is_in_img_path(String file_name) {
		try {
			String base = new File(my.IMG_PATH).getCanonicalPath();
			String target = new File(my.IMG_PATH + file_name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}
	
	/**
	 * Without a connection, it offers the wireless settings and returns without starting.
	 * Otherwise it resets the per-sync state and builds m_run: step 0 for invoice details, one
	 * step per selected table, then DATA_TRANS. Step 0 is posted after one second, and each later
	 * step is started from the handler.
	 */
	public void sync_start() {
		if(!my.is_connect(this)) {	
			AlertDialog.Builder dialog = new AlertDialog.Builder(sync.this);
			dialog.setMessage(getString(R.string.pls_connect));
			dialog.setPositiveButton(getString(R.string.config), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivityForResult(intent, 0);
				}
				});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			
			dialog.show();
			
			btnSync.setEnabled(true);
			return;
		}
		
		// An empty selection stops here with a toast, before the screen flag or the progress
		// dialog are touched.
		String p_sync_items = my.get_ctrl_val(spItem, "0", null);
		p_sync_items = p_sync_items.toUpperCase();
		
		if(p_sync_items.equals("")) {
			my.show_toast(sync.this, getString(R.string.pls_select), 0);
			return;
		}
	
		if(m_window == null) m_window = getWindow();
		m_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		my.stop_timer();
		
		// Set as soon as a sync starts, whatever its outcome, so exit reports RESULT_OK.
		m_is_data_revised = true;
		
		// The dialog is created once and reused; cancelling it calls cancelListener.
		if(pd == null){
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			pd.setCancelable(true);
			pd.setOnCancelListener(cancelListener);
			
		}
		
		// Start time of this sync; post_action stores it as the next sync_time when allowed.
		m_sync_time = my.my_time_cur();
		m_complete = false;
		m_is_cancel = false;
		m_fail = 0;
		
		btnSync.setEnabled(false);
		
		adpData.clear();
		adpData.add(getString(R.string.start) + ": " + m_sync_time);
		
		m_sync_mode_data = my.get_ctrl_val(spMode, "", aMode);

		m_msg = getString(R.string.sync_wait);
		// The long wait hint is shown while first_time is T.
		if(my.get_conf("first_time", "F").equals("T")) {
			m_msg += getString(R.string.wait_long);
		} else {
			m_msg += getString(R.string.wait_short);
		}
		
		List<String> m_llist;
		m_llist = new ArrayList<String>();
		
		// ALL selects items but is not a table, so it never becomes a step, and DATA_TRANS is
		// always appended last. For the selection [ALL, ACM_INFO, ERM_DATA] the list becomes
		// [ACM_INFO, ERM_DATA, DATA_TRANS] and m_total is 4. m_run[0] fills invoice details and
		// m_run[1] to m_run[3] sync the three tables.
		for(int i = 0; i < aItemMapSelected.size(); i++) {
			String m_item = aItemMapSelected.get(i);
			
			if(m_item.equalsIgnoreCase("ALL")) continue;
			
			m_llist.add(m_item);
		}
		m_llist.add("DATA_TRANS");
		
		m_total = m_llist.size() + 1;
		m_run = new Runnable[m_total];

    	m_run[0] = new Runnable() {
			public void run() {
				upd_inv_data();
			}
    	};
		
		// app is final so each Runnable keeps its own table name; m_run[i] syncs entry i-1 of the
		// list.
		for(int i = 1; i < m_total; i++) {
			final String app = m_llist.get(i-1);

        	m_run[i] = new Runnable() {
    			public void run() {
    				sync_data(app);
    			}
        	};
		}
		
		// The bar's maximum is the step count; case 1 of the handler moves it to m_cur after each
		// step starts.
		pd.setMax(m_total);
		pd.setMessage(m_msg);
		pd.show();		

        handler.postDelayed(m_run[0], 1000);
	}
	
	// 0: sync finished, 1: refresh progress, 3: run the next sync step, 201: append a result line
	private Handler handler = new Handler() {
		// Drives the step chain on the handler's thread. A step ends by sending 201 (its result
		// line) and then 3. Case 3 advances m_cur and then either stops on cancel, calls
		// post_action once all steps have run, or runs the next step directly and queues 1 to
		// refresh the dialog. Each step sends 3 only at its end, so steps run one after another.
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
				case 0:
					pd.setProgress(0);
					pd.dismiss();
					m_complete = true;
					btnSync.setEnabled(true);
					break;
				case 1:

					// Once the sync has completed or been cancelled, the bar is reset and the
					// dialog dismissed. A cancel also adds a line and re-enables Sync.
					if(m_cur > 0) pd.setProgress(m_cur);
					if (!m_complete && !m_is_cancel) {
			
						pd.setMessage(m_msg);
						pd.show();
					} else {
						if(m_is_cancel) {
							my.show_toast(sync.this, getString(R.string.usr_cancel), 0, Gravity.CENTER);
							btnSync.setEnabled(true);
							adpData.add(getString(R.string.usr_cancel));
						}
						m_cur = 0;
						pd.setProgress(0);
						pd.dismiss();
						
					}
					adpData.notifyDataSetChanged();
					break;
				case 3:
					m_cur++;
					// On cancel no further step runs and post_action is skipped, so sync_time and
					// first_time stay unchanged.
					if(m_is_cancel) {
						for(int i = 0; i < m_run.length; i++) {
							handler.removeCallbacks(m_run[i]);
						}
					} else
					if(m_cur >= m_total) {
						post_action();
					} else {
						
						m_run[m_cur].run();
						handler.sendEmptyMessage(1);
					}

					break;
				case 201:
					String data = msg.getData().getString("msg");
					adpData.add(data);
					adpData.notifyDataSetChanged();
					break;
				default:
					break;
			}
	            
            super.handleMessage(msg);
		}
	};

	/**
	 * Syncs one table and returns its failure count, which is also added to m_fail. Force mode
	 * replaces the user's rows with a full download. DATA_TRANS uploads unsynced transactions and
	 * applies the balances returned. Other tables upload changed rows, download server rows, then
	 * upload new local rows. Every path ends by sending message 201 with the result line and then
	 * message 3.
	 */
	public int sync_data(String app_id) {
	
		int i, cnt, total = 0, pass = 0, fail = 0;

		// Read once per step, so ticking the box during a sync affects only later steps.
		boolean is_force = cbForce.isChecked();
		
		Message msg = new Message();
        msg = handler.obtainMessage();
        Bundle b = new Bundle();
        msg.what = 201;
		
		m_msg = "";
		m_msg += getString(R.string.loading);
	
		// app_id needs a string resource named after it in lower case; getString throws if
		// getIdentifier finds none.
		m_msg += "\n" + getString(getResources().getIdentifier(app_id.toLowerCase(), "string", this.getPackageName()));
		
		// Column list for this table; it may depend on force mode and on the sync-mode code.
		m_fields = my.get_fields_list(app_id, "sync", is_force, m_sync_mode_data);
		
		if(is_force) { 
			// force mode: drop the local rows and reload the whole table from the server
			
			sql = "delete from " + app_id + " where upd_usn = '" + my.g_usn + "' ";
			
			// APP_STOCK is emptied in full rather than only for this user.
			if(app_id.equalsIgnoreCase("APP_STOCK")) sql = "delete from " + app_id + " ";
			
			m_db.mydb_exec(sql);
			

			// The request parameters travel in the query string of the POST; deli tells the server
			// which field separator to use.
			String url = my.URL_APP;
			url += "?uid=" + my.urlencode(my.get_conf("uid", ""));
			url += "&usn=" + my.g_usn;
			url += "&ukey=" + my.get_conf("key", "");
			url += "&app_id=" + app_id.toLowerCase();
			url += "&mode=force";
			
			String query;
			
			url += "&pda_ver=" + my.get_conf("version", "1.0");
			
			String deli = "@@";
			
			url += "&deli=" + deli;
			
			URI uri = URI.create(url);
			HttpPost httpPost = new HttpPost(uri);
			HttpClient httpclient = new DefaultHttpClient();
			
			try {
				
				// Added only for the duration of the load so the insert's column list skips them.
				// finally removes them again whatever happens, because m_fix_fields is shared with
				// later steps.
				m_fix_fields.add("REC_USN");
				m_fix_fields.add("UPD_USN");
				m_fix_fields.add("REC_TIME");
				m_fix_fields.add("UPD_TIME");
				
				// Columns are rec_usn and upd_usn, then the non-fixed fields in m_fields order,
				// then UPD_TIME and REC_TIME. Both usn values are the current user's.
				query = "insert into " + app_id + " (";
				query += "rec_usn, upd_usn ";
				
				String fields = "";

				for(i = 0; i < m_fields.size(); i++) {
					if (m_fields.get(i) != null && !m_fix_fields.contains(m_fields.get(i))){
						fields += ", " + m_fields.get(i);
					}
				}
				
				fields += ", UPD_TIME, REC_TIME ";
				query += " " + fields + ") values (";
				query += " '" + my.g_usn + "' ";
				query += ", '" + my.g_usn + "' ";

				HttpResponse resp = httpclient.execute(httpPost);
				HttpEntity he = resp.getEntity();
				String data = EntityUtils.toString(he, "UTF-8");
				
				// A reply without the separator inserts nothing and counts as zero records.
				// Otherwise records are split on ";" and fields on "@@".
				if(data.contains(deli)) {
					
					String[] aDatas = data.split(";");
					cnt = aDatas.length;
					total = cnt;
	
					sql = query;
					
					String file_real_name = "", file_name = "";
					
					for(i = 0; i < cnt; i++){
						sql = query;

						String[] aData_tmps = aDatas[i].split(deli);
						
						String fld = "";
						
						// Each server row needs one value per non-fixed field plus one more. Every
						// value is appended, then the last one again, so it fills both UPD_TIME
						// and REC_TIME. With three non-fixed fields, a row has four values and the
						// insert has seven columns.
						for(int i_idx = 0; i_idx < aData_tmps.length; i_idx++) {
							fld += ", '" + my.my_string(aData_tmps[i_idx]) + "' ";
							
							// For FILE_UPLOAD, the file names are taken by matching each value's
							// position against m_fields.
							if(app_id.equalsIgnoreCase("FILE_UPLOAD")) {
								if (m_fields.get(i_idx).equalsIgnoreCase("FILE_REAL_NAME")) {
									file_real_name = my.my_string(aData_tmps[i_idx]);
								} 
								if (m_fields.get(i_idx).equalsIgnoreCase("FILE_NAME")) {
									file_name = my.my_string(aData_tmps[i_idx]);
								}
							}
							
						}
						fld += ", '" + my.my_string(aData_tmps[(aData_tmps.length-1)]) + "' ";
						sql += fld + ")";
						m_db.mydb_exec(sql);
						
						if(app_id.equalsIgnoreCase("FILE_UPLOAD")) {
							// The image is fetched only when both names are set and the target
							// resolves inside IMG_PATH.
							if(!file_real_name.equals("") && !file_name.equals("") && is_in_img_path(file_name)) {
								my.download_file(this, my.URL_FILE_PATH_IMG + file_real_name, my.IMG_PATH + file_name);
								my.save_image(my.IMG_PATH, file_name, 100);
							}
						}
						
						pass++;
					}		
				}
				
			} catch (Exception ex) {
				// Any exception ends the load for this table as a single failure; rows inserted
				// before it stay in place.
				fail++;
				adpData.add(ex.getMessage());
				my.log(LOG_TAG + "sync_data", ex.getMessage());
			} finally {
				m_fix_fields.remove("REC_USN");
				m_fix_fields.remove("UPD_USN");
				m_fix_fields.remove("REC_TIME");
				m_fix_fields.remove("UPD_TIME");
				httpclient.getConnectionManager().shutdown();
			}
			
			m_fail += fail;
			
		} else {
			
			// DATA_TRANS is handled entirely in this block and returns early, skipping the shared
			// result code at the end of the method.
			if(app_id.equals("DATA_TRANS")) {
				
				Map<String, Object>params;
				
				String where = "from " + app_id + " a ";
				where += "where 1=1 ";
				where += "and a.is_sync = 'F' ";
				where += "and a.upd_usn = '" + my.g_usn + "' ";
				
				//retrieve total        
				sql = "select count(*) " + where;
				
				// total starts as the local row count and grows by the rows that the later update
				// request returns.
				total = Integer.parseInt(m_db.get_sql_val(sql));
				
				total += 0;
				
				sql = "select * " + where;
				
				Cursor cs = m_db.mydb_query(sql);
				
				i = 0;	
				
				cs_loop:
				while(cs.moveToNext()) {
					
					i++;
					
					try {
						// Params are rebuilt for each row so no value carries over from the
						// previous one.
						params = my.reset_json_param(app_id, my.SM_TRX_ADD, is_force, m_sync_mode_data);
						
						for(int i_idx = 0; i_idx < m_fields.size(); i_idx++) {
							if (m_fields.get(i_idx) != null && !m_fix_fields.contains(m_fields.get(i_idx))){
								
								// Values are trimmed, and line breaks become "@@@", tabs "$$$" and
								// double quotes two single quotes before URL encoding. The upload
								// passes below use the same encoding.
								String value = m_db.get_data(cs, m_fields.get(i_idx)).trim().replaceAll("\r\n", "@@@").replaceAll("\n", "@@@");
								params.put(m_fields.get(i_idx), my.urlencode(value.replace("\t", "$$$").replaceAll("\"", "''")));
							}
						}
						
						Map<String, String>[] aDataTmp;
						
						aDataTmp = my.rpc_json_sync(m_fields, my.WS_METHOD, params); 
						if(aDataTmp == null) {
							fail++;
							// Only the first failure adds the server-failure line, so an
							// unreachable server shows one line rather than one per row.
							if(fail == 1) adpData.add(getString(R.string.sync_srv_fail));
							my.log(LOG_TAG + "sync_data", getString(R.string.sync_srv_fail));
							continue cs_loop;
						}
						// On success, the row's SN is passed to m_db.upd_data_trans with "upd" and
						// the step counts a pass.
						if (aDataTmp[0].get("RET_CODE").equals(my.RC_SUCCESS)) {
							m_db.upd_data_trans("upd", app_id, Integer.parseInt(m_db.get_data(cs, "SN")), 0, 0.0);
							
							String msg_str = "";
							msg_str = aDataTmp[0].get("RET_CODE");
							msg_str += " (" + i + "/" + total + ")" + ": " + aDataTmp[0].get("SN");
							
							pass++;
							
						} else {
							fail++;
							String tmp_msg = getString(R.string.fail) + ": " + aDataTmp[0].get("RET_CODE");
							tmp_msg += ": " + aDataTmp[0].get("SN");
							adpData.add(tmp_msg);
						}
					} catch (Exception ex) {
						fail++;
						if(fail == 1) adpData.add(getString(R.string.sync_srv_fail));
						my.log(LOG_TAG + "sync_data", getString(R.string.sync_srv_fail));
					}
				}
				m_db.mydb_close_cursor(cs);
				
				// A single SM_TRX_UPD request with fixed values (empty SN, ACC_ID -1, PRICE 0)
				// asks for updates. Each returned row from index 1 on carries ACC_ID and PRICE for
				// m_db.upd_acm_info.
				params = my.reset_json_param(app_id, my.SM_TRX_UPD, is_force, m_sync_mode_data);
				params.put("REC_TIME", my.my_time_cur());
				params.put("UPD_TIME", my.my_time_cur());
				params.put("SN", "");
				params.put("IS_ACTIVE", "T");
				params.put("ACC_ID", "-1");
				params.put("PRICE", "0");
						
				Map<String, String>[] aDataTmp;
				
				aDataTmp = my.rpc_json_sync(m_fields, my.WS_METHOD, params);
				if(aDataTmp == null) {
					fail++;
					total++;
					if(fail == 1) adpData.add(getString(R.string.sync_srv_fail));
				} else {
					if(aDataTmp[0].get("RET_CODE").equals(my.RC_SUCCESS)) {
						
						total = total + (aDataTmp.length - 1);
						
						for(int i_idx = 1; i_idx < aDataTmp.length; i_idx++) {
							String[] aDatas = null;
							try {
								aDatas = new String[3];

								aDatas[0] = aDataTmp[i_idx].get("ACC_ID");
								aDatas[1] = aDataTmp[i_idx].get("PRICE");
								
								m_db.upd_acm_info(aDatas[0], aDatas[1]);
								
								pass++;
									
							} catch (Exception ex) {
								fail++;
								
								String tmp_msg = getString(R.string.fail) + ": " + ex.getMessage();
								tmp_msg += ": " + aDataTmp[i_idx].get("SN");
								adpData.add(tmp_msg);
								my.log(LOG_TAG + "sync_data", tmp_msg);
							}
										
						}
						// When at least one row came back, a SM_TRX_UPD_COMP request with RET_CODE
						// set to success is sent, and its reply is not read.
						if(aDataTmp.length > 1) {
							params.put("RET_CODE", my.RC_SUCCESS);
							params.put("SYNC_MODE", my.SM_TRX_UPD_COMP);
							my.rpc_json_sync(m_fields, my.WS_METHOD, params);
						}
						
					} else {
						// A rejected update request counts as one extra failed record.
						fail++;
						total++;
						
						String ret_code = aDataTmp[0].get("RET_CODE");
						if(ret_code.equals(my.RC_AUTH_FAIL)) ret_code = getString(R.string.rpc_auth_fail);
						
						String tmp_msg = getString(R.string.fail) + ": " + ret_code;
						
						adpData.add(tmp_msg);
					}
				}
				
				String msg_str = "(" + getString(R.string.data_trans) + ") ";
				msg_str += getString(R.string.records) + ": " + total + " ";
				msg_str += getString(R.string.pass) + ": " + pass + " ";
				msg_str += getString(R.string.fail) + ": " + fail + " ";
				
				if(fail > 0) {
					msg_str += ";" + my.STAT_FAIL;
				} else {
					msg_str += ";" + my.STAT_OK;
				}
	
		        b.putString("msg", msg_str);
		        msg.setData(b);
		        handler.sendMessage(msg);
		        
		        handler.sendEmptyMessage(3);
		        
		        m_fail += fail;
		        
				// Returns here after queuing message 3 and adding its failures to m_fail itself.
				return fail;
			
			}
				
			//L2S	
			Map<String, Object>params = my.reset_json_param(app_id, my.SM_L2S_UPD, is_force, m_sync_mode_data);//Def Mode = L2S

			// Changed rows are this user's rows with upd_time at or after the stored sync_time.
			String where = "";
			where = "where 1=1 and a.upd_usn = '" + my.g_usn + "' ";
			where += "and a.upd_time >= '" + my.get_conf("sync_time", "") + "' ";
			// rows with a negative sn exist only locally and are uploaded further below
			where += "and a.sn > 0 ";
			
			// For ERM_DATA only, once m_cur has reached 10, this pass is limited to rows with
			// is_active L.
			if(m_cur >= 10 && app_id.equalsIgnoreCase("ERM_DATA")) where += "and a.is_active in ('L') ";
			//retrieve total        
			sql = "select count(*) from " + app_id + " a " + where;
			cnt = Integer.parseInt(m_db.get_sql_val(sql));
			
			sql = "select * ";
			sql += "from " + app_id  + " a ";
			sql += where;
			
			Cursor cs = m_db.mydb_query(sql);
			Object col = null;
			
			String p_sn = "";
			
			cs_loop2:
			while(cs.moveToNext()){
				
				// The SNs sent in this pass collect as ", a , b " and are later passed to the
				// download request.
				p_sn += ", " + m_db.get_data(cs, "SN") + " ";
				
				for(i = 0; i < m_fields.size(); i++) {
					col = m_fields.get(i);
					
					// params is not reset between rows; each row overwrites the same keys.
					if(col != null && !m_fix_fields.contains((String)col)){
						col = my.urlencode(m_db.get_data(cs, col.toString()).trim().replaceAll("\r\n", "@@@").replaceAll("\n", "@@@").replace("\t", "$$$").replaceAll("\"", "''"));
						params.put(m_fields.get(i), col);
					}
				}
				Map<String, String>[] aDataTmp;
				
				try {
					
					aDataTmp = my.rpc_json_sync(m_fields, my.WS_METHOD, params);
					
					if(aDataTmp == null) {
						fail++;
						total++;
						if(fail == 1) adpData.add(getString(R.string.sync_srv_fail));
						continue cs_loop2;
					}
					// RC_UPD means row 1 of the reply replaces the local row, and RC_SUCCESS is a
					// plain accept; both count as pass. Any other code is a failure, and the
					// auth-failure code is shown with its own message.
					if(!aDataTmp[0].get("RET_CODE").equals(my.RC_UPD)) {
									
						if(!aDataTmp[0].get("RET_CODE").equals(my.RC_SUCCESS)) {
							fail++;
							total++;
							
							String ret_code = aDataTmp[0].get("RET_CODE");
							if(ret_code.equals(my.RC_AUTH_FAIL)) ret_code = getString(R.string.rpc_auth_fail);
							
							String tmp_msg = getString(R.string.fail) + ": " + ret_code;
							
							adpData.add(tmp_msg);
							continue cs_loop2;
						}
		
					} else {
						// the server holds a newer version: overwrite the local row
						sql = "update " + app_id + " set ";
						
						String col_tmp = "";					
						for(i = 0; i < m_fields.size(); i++) {
							col = m_fields.get(i);							
							if(col != null && !m_fix_fields.contains((String)col)) {
								col_tmp += ", " + (String)col + " = " + "'" + my.my_string(aDataTmp[1].get((String)col)) + "' ";
							}
						}
	
						// substring(2) removes the leading comma of the SET list.
						sql += " " + col_tmp.substring(2) + " ";
						String cur_sn = aDataTmp[1].get("SN");
	
						sql += "where sn = '" + cur_sn + "' ";
						
						m_db.mydb_exec(sql);
					}
					
					pass++;
					total++;
				} catch (Exception ex) {
					fail++;
					total++;
					adpData.add(my.SM_L2S_UPD + ":" + ex.getMessage());
					my.log(LOG_TAG + "sync_data", my.SM_L2S_UPD + ":" + ex.getMessage());
				}
			}	
			m_db.mydb_close_cursor(cs);
			
			//S2L
			params = my.reset_json_param(app_id, my.SM_S2L_UPD, is_force, m_sync_mode_data);
			// p_f collects the non-fixed column names in m_fields order; the inserts below list
			// their values in the same order.
			String p_f = "";
			// When rows were sent above, the download request carries their comma-separated SNs as
			// SN.
			if(p_sn.length() > 0){
				p_sn = p_sn.substring(2);				
				
				params.put("SN", p_sn);
			}
			
			for(i = 0; i < m_fields.size(); i++) {
				col = m_fields.get(i);
				
				if(col != null && !m_fix_fields.contains((String)col)){
					
					p_f += ", " + ((String)col);
					
					// SN is skipped here so the list put above is not overwritten with an empty
					// string.
					if(col.equals("SN") && p_sn.length() > 0) continue;
					
					if("UPD_USN".equals(col) || "REC_USN".equals(col)) {
						params.put((String)col, my.g_usn);
					} else {
						params.put(m_fields.get(i), "");
					}
				}
			}
			
			// Strips the leading comma from the column list.
			p_f = p_f.substring(2);
			
			// Download request. Row 0 of the reply holds the return code, and each row from index
			// 1 on is one server row.
			Map<String, String>[] aDatas = my.rpc_json_sync(m_fields, my.WS_METHOD, params);
			String data_sn = "";
			if(aDatas == null) {
				fail++;
				total++;
				if(fail == 1) adpData.add(getString(R.string.sync_srv_fail));
			} else {
				if (aDatas[0].get("RET_CODE").equals(my.RC_SUCCESS)) {
				
					if(aDatas.length > 1) {

						String inv_date = "";
						// ERM_INVOICE rows are not matched by sn. Local rows for each inv_date in
						// the reply are deleted first, then all reply rows are inserted. Each date
						// is collected once, so rows dated A, A, B give "'A' , 'B' ".
						if(app_id.equalsIgnoreCase("ERM_INVOICE")) {
							for(i = 1; i < aDatas.length; i++) {
								String tmp_str = aDatas[i].get("INV_DATE");
								if(inv_date.contains(tmp_str)) continue;
								inv_date += ", '" + tmp_str + "' ";
							}
							
							if(inv_date.contains(",")) inv_date = inv_date.substring(2);
							sql = "delete from " + app_id + " ";
							sql += "where 1=1 ";
							
							if(!is_force) sql += "and inv_date in (" + inv_date + ") ";
							
							m_db.mydb_exec(sql);
						}
						
						// Each downloaded row adds one to total and, once written, one to pass.
						total = total + aDatas.length - 1;
	
						for(int i_idx = 1; i_idx < aDatas.length; i_idx++) {
							data_sn = aDatas[i_idx].get("SN");
	
							String q_total = app_id;
					    	String sql_cmd;
							String opt = "ins";	
							
							// Other tables update when a row with the same sn exists and insert
							// otherwise.
							if(!app_id.equalsIgnoreCase("ERM_INVOICE")) {
								q_total = m_db.get_sql_val("select count(*) from " + app_id + " where sn = '" + data_sn + "'");
								if(!q_total.equals("") && !q_total.equals("0")) opt = "upd";
							}
							
					    	//Stock
							if (app_id.equalsIgnoreCase("APP_STOCK")) {
								
								// For APP_STOCK, rows of that stk_code whose stk_code equals
								// stk_name are removed first. Insert or update is then decided by
								// stk_code, while an update still targets the row by sn.
								sql = "select count(*) from APP_STOCK ";
								sql += "where stk_code = stk_name ";
								sql += "and stk_code = '" + aDatas[i_idx].get("STK_CODE") + "' ";
								
								q_total = m_db.get_sql_val(sql);
								if(!q_total.equals("") && !q_total.equals("0")) {
						
									sql = "delete from APP_STOCK ";
									sql += "where stk_code = stk_name ";
									sql += "and stk_code = '" + aDatas[i_idx].get("STK_CODE") + "' ";
									
									m_db.mydb_exec(sql);
								}

								q_total = m_db.get_sql_val("select count(*) from " + app_id + " where stk_code = '" + aDatas[i_idx].get("STK_CODE") + "'");
								if(q_total.equals("") || q_total.equals("0")) {
									opt = "ins";
								} else {
									opt = "upd";
								}
								
							}//end Stock

							if(opt.equals("ins")) {
								sql_cmd = "insert into " + app_id + " (" + p_f + ") values (";
					    	} else {
					    		sql_cmd = "update " + app_id + " set ";
					    	}
							
							for(i = 0; i < m_fields.size(); i++) {
								col = m_fields.get(i);
								if(col != null && !m_fix_fields.contains((String)col)) {
									String tmp_data = aDatas[i_idx].get((String)col);
									if(opt.equals("ins")) {
										sql_cmd += " '" + my.my_string(tmp_data) + "', ";
									} else {
										sql_cmd += " " + (String)col + " = " + "'" + my.my_string(tmp_data) + "', ";
									}
								}
							}
							// Removes the trailing ", " left by the value loop.
							sql_cmd = sql_cmd.substring(0, sql_cmd.length()-2);
							
							if(opt.equals("ins")) {
								sql_cmd += " ) ";
					    	} else {
					    		sql_cmd += " where 1=1 and sn = '" + data_sn + "' ";
					    	}

							m_db.mydb_exec(sql_cmd);
							
							// A newly inserted account starts with bank_mny 0.
							if(app_id.equalsIgnoreCase("ACM_INFO") && opt.equalsIgnoreCase("ins")) {
								sql = "update ACM_INFO set bank_mny = 0 ";
								sql = sql + "where sn = '" + data_sn + "' ";
								
								m_db.mydb_exec(sql);
							}
							
							// Active FILE_UPLOAD rows fetch their image, again only when the name
							// resolves inside IMG_PATH.
							if(app_id.equalsIgnoreCase("FILE_UPLOAD") && aDatas[i_idx].get("IS_ACTIVE").equals("T")) {
								String file_real_name = aDatas[i_idx].get("FILE_REAL_NAME");
								String file_name = aDatas[i_idx].get("FILE_NAME");
								
								if(file_name != null && is_in_img_path(file_name)) {
									my.download_file(this, my.URL_FILE_PATH_IMG + file_real_name, my.IMG_PATH + file_name);
									
									my.save_image(my.IMG_PATH, file_name, 100);
								}
							}
							
							pass++;
						}
					}
				} else {
					fail++;
					total++;
					
					String ret_code = aDatas[0].get("RET_CODE");
					if(ret_code.equals(my.RC_AUTH_FAIL)) ret_code = getString(R.string.rpc_auth_fail);
					
					String tmp_msg = getString(R.string.fail) + ": " + ret_code;
					
					adpData.add(tmp_msg);
				}
			}
			
			// upload locally created rows (negative sn) and take over the server sn
			params = my.reset_json_param(app_id, my.SM_L2S_ADD, is_force, m_sync_mode_data);
	
			where = "where 1=1 and a.upd_usn = '" + my.g_usn + "' ";
			where += "and a.sn < 0 ";
			if(m_cur >= 10 && app_id.equalsIgnoreCase("ERM_DATA")) where += "and a.is_active in ('L') ";
			//retrieve total        
			sql = "select count(*) from " + app_id + " a " + where;
			cnt = Integer.parseInt(m_db.get_sql_val(sql));
	
			sql = "select * ";
			sql += "from " + app_id + " a ";
			sql += where;
			
			cs = m_db.mydb_query(sql);
			
			while(cs.moveToNext()){

				// Params are reset for each row here, unlike in the changed-row pass above.
				params = my.reset_json_param(app_id, my.SM_L2S_ADD, is_force, m_sync_mode_data);
				
				for(i = 0; i < m_fields.size(); i++) {
					col = m_fields.get(i);
					
					if(col != null && !m_fix_fields.contains((String)col)){
						col = my.urlencode(m_db.get_data(cs, col.toString()).trim().replaceAll("\r\n", "@@@").replaceAll("\n", "@@@").replace("\t", "$$$").replaceAll("\"", "''"));
						params.put(m_fields.get(i), col);
					}
				}
				Map<String, String>[] aDataTmp = null;

				try {
					
					aDataTmp = my.rpc_json_sync(m_fields, my.WS_METHOD, params);

					if(aDataTmp == null) {
						fail++;
						total++;
						if(fail == 1) adpData.add(getString(R.string.sync_srv_fail));
						continue;
					}
					// The server SN from reply row 0 replaces the negative local SN. References to
					// the old SN in related tables, limited to the current user's rows, are then
					// moved to the new one so they keep pointing at the renumbered row.
					if(aDataTmp[0].get("RET_CODE").equals(my.RC_SUCCESS)) {
						String old_sn = m_db.get_data(cs, "SN");
						String new_sn = aDataTmp[0].get("SN");
						sql = "update " + app_id + " set ";
						sql += "sn = '" + new_sn + "' ";
						sql += "where 1=1 ";
						sql += "and sn = '" + old_sn + "' ";
						
						m_db.mydb_exec(sql);
						
						// An account SN is referenced by ERM_DATA acc_id and stk_acc_id, ACM_DATA
						// source and target, ERM_CART, DATA_TRANS and the DEF_ACM_ACC system
						// value.
						if(app_id.equalsIgnoreCase("ACM_INFO")) {
							sql = "update ERM_DATA set ";
							sql += "acc_id = '" + new_sn + "' ";
							sql += "where acc_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update ERM_DATA set ";
							sql += "stk_acc_id = '" + new_sn + "' ";
							sql += "where stk_acc_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							//.ACM_DATA
							sql = "update ACM_DATA set ";
							sql += "acc_id_src = '" + new_sn + "' ";
							sql += "where acc_id_src = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update ACM_DATA set ";
							sql += "acc_id_des = '" + new_sn + "' ";
							sql += "where acc_id_des = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
					
							//.end ACM_DATA
							sql = "update ERM_CART set ";
							sql += "acc_id = '" + new_sn + "' ";
							sql += "where acc_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update DATA_TRANS set ";
							sql += "acc_id = '" + new_sn + "' ";
							sql += "where acc_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update SYS_INFO set ";
							sql += "var_value = '" + new_sn + "' ";
							sql += "where var_value = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							sql += "and sys_name = '" + my.SYS_NAME + "' ";
							sql += "and var_name = 'DEF_ACM_ACC' ";

							m_db.mydb_exec(sql);
						}
						
						//.APP_ITEM
						if(app_id.equalsIgnoreCase("APP_ITEM")) {
							// An item SN is referenced by ERM_DATA, APP_FIELD app_id, MAP_DATA,
							// ERM_CART, and APP_MAP rows with map_id P_FIELD, where it sits in
							// map_name_01.
							sql = "update ERM_DATA set ";
							sql += "item_id = '" + new_sn + "' ";
							sql += "where item_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update APP_FIELD set ";
							sql += "app_id = '" + new_sn + "' ";
							sql += "where app_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update MAP_DATA set ";
							sql += "item_id = '" + new_sn + "' ";
							sql += "where item_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update ERM_CART set ";
							sql += "item_id = '" + new_sn + "' ";
							sql += "where item_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							sql = "update APP_MAP set ";
							sql += "map_name_01 = '" + new_sn + "' ";
							sql += "where map_name_01 = '" + old_sn + "' and map_id = 'P_FIELD' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);

						}
						//.APP_CAT
						if(app_id.equalsIgnoreCase("APP_CAT")) {
							sql = "update APP_ITEM set ";
							sql += "cat_id = '" + new_sn + "' ";
							sql += "where cat_id = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);

						}
						//.ERM_DATA
						if(app_id.equalsIgnoreCase("ERM_DATA")) {
							// Batch APP_MAP entries, inv_rsn links when the uploaded row is marked
							// I, ACM_DATA proc_rsn and profit_rsn, and FILE_UPLOAD rows with
							// app_id '36' all follow the new ERM_DATA SN.
							sql = "update APP_MAP set ";
							sql += "map_val = '" + new_sn + "' ";
							sql += ", upd_time = " + mydb.g_datetime_now + " ";
							sql += "where map_val = '" + old_sn + "' ";
							sql += "and map_id = '" + my.MAP_ID_BATCH + ".ERM_DATA' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							
							//>ERM_DATA
							if(m_db.get_data(cs, "IS_ACTIVE").equals("I")) {
								sql = "update ERM_DATA set ";
								sql += "inv_rsn = '" + new_sn + "' ";
								sql += ", upd_time = " + mydb.g_datetime_now + " ";
								sql += "where inv_rsn = '" + old_sn + "' ";
								sql += "and upd_usn = '" + my.g_usn + "' ";
								
								m_db.mydb_exec(sql);
							}
							//>.end ERM_DATA
							if(!old_sn.equals("0")) {
								//>ACM_DATA
								sql = "update ACM_DATA set ";
								sql += "proc_rsn = '" + new_sn + "' ";
								sql += ", upd_time = " + mydb.g_datetime_now + " ";
								sql += "where proc_rsn = '" + old_sn + "' ";
								sql += "and upd_usn = '" + my.g_usn + "' ";
								
								m_db.mydb_exec(sql);
								
								sql = "update ACM_DATA set ";
								sql += "profit_rsn = '" + new_sn + "' ";
								sql += ", upd_time = " + mydb.g_datetime_now + " ";
								sql += "where profit_rsn = '" + old_sn + "' ";
								sql += "and upd_usn = '" + my.g_usn + "' ";
								
								m_db.mydb_exec(sql);
								//>.end ACM_DATA
							}
							//>FILE_UPLOAD
							sql = "update FILE_UPLOAD set ";
							sql += "data_sn = '" + new_sn + "' ";
							sql += "where data_sn = '" + old_sn + "' ";
							sql += "and app_id = '36' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							//>.end FILE_UPLOAD
						}
						
						//.ACM_DATA
						if(app_id.equalsIgnoreCase("ACM_DATA")) {
							// Batch APP_MAP entries, ACM_DATA inv_rsn and FILE_UPLOAD rows with
							// app_id '4' follow the new ACM_DATA SN.
							sql = "update APP_MAP set ";
							sql += "map_val = '" + new_sn + "' ";
							sql += ", upd_time = " + mydb.g_datetime_now + " ";
							sql += "where map_val = '" + old_sn + "' ";
							sql += "and map_id = '" + my.MAP_ID_BATCH + ".ACM_DATA' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							//.>ACM_DATA
							sql = "update ACM_DATA set ";
							sql += "inv_rsn = '" + new_sn + "' ";
							sql += "where inv_rsn = '" + old_sn + "' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							//>.end ACM_DATA
							//>FILE_UPLOAD
							sql = "update FILE_UPLOAD set ";
							sql += "data_sn = '" + new_sn + "' ";
							sql += "where data_sn = '" + old_sn + "' ";
							sql += "and app_id = '4' ";
							sql += "and upd_usn = '" + my.g_usn + "' ";
							
							m_db.mydb_exec(sql);
							//>.end FILE_UPLOAD
						}
						
						if(app_id.equalsIgnoreCase("FILE_UPLOAD")) {
							// The local file under IMG_PATH is posted with the new SN as p_sn, and
							// the trimmed reply text becomes file_real_name of the renumbered row.
							// A null content leaves file_real_name unchanged.
							String file_name = m_db.get_data(cs, "FILE_NAME");
							
							ArrayList<File> alFiles = new ArrayList<File>();
					        alFiles.add(new File(my.IMG_PATH + file_name));

					        Hashtable<String, String> htParams = new Hashtable<String, String>();
					        htParams.put("usn", my.g_usn);
					        htParams.put("ukey", my.get_conf("key", ""));
					        htParams.put("act", "upload");
					        htParams.put("acttype", "file");
					        htParams.put("app_id", m_db.get_data(cs, "APP_ID"));
					        htParams.put("data_sn", m_db.get_data(cs, "DATA_SN"));
					        htParams.put("file_path", "36");
					        htParams.put("p_sn", new_sn);
					        
					        HttpData h_resp = my.do_post(my.URL_FILE_MGT, htParams, alFiles);
					        
					        if(h_resp.content != null) {
					        	
					        	file_name = h_resp.content.trim();
					        	
					        	sql = "update FILE_UPLOAD set ";
								sql += "file_real_name = '" + file_name + "' ";
								sql += "where sn = '" + new_sn + "' ";
								
								m_db.mydb_exec(sql);
					        }
							
						}
						
						pass++;
						total++;
						
					} else {
						total++;
						fail++;
						String ret_code = aDataTmp[0].get("RET_CODE");
						if(ret_code.equals(my.RC_AUTH_FAIL)) ret_code = getString(R.string.rpc_auth_fail);
						
						String tmp_msg = getString(R.string.fail) + ": " + ret_code;
						
						adpData.add(tmp_msg);
						
					}
					
				} catch (Exception ex) {
					fail++;
					total++;
					adpData.add(my.SM_L2S_ADD + ": " + ex.getMessage());
					my.log(LOG_TAG + "sync_data", my.SM_L2S_ADD + ": " + ex.getMessage());
				}
			}
			m_db.mydb_close_cursor(cs);
			
			m_fail += fail;
		}
		
		// Shared ending for the force and incremental paths; the line ends in ";status" for the
		// adapter icon.
		String msg_str = "(" + getString(getResources().getIdentifier(app_id.toLowerCase(), "string", this.getPackageName())) + ")";
		msg_str += " " + getString(R.string.records) + ": " + total;
		msg_str += " " + getString(R.string.pass) + ": " + pass;
		msg_str += " " + getString(R.string.fail) + ": " + fail;
		
		if(fail > 0) {
			msg_str += ";" + my.STAT_FAIL;
		} else {
			msg_str += ";" + my.STAT_OK;
		}

        b.putString("msg", msg_str);
        msg.setData(b);
        handler.sendMessage(msg);
        
        // Message 3 is sent after 201, so the result line is added before the next step starts.
        handler.sendEmptyMessage(3);

		return fail;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	// dispatchTouchEvent already feeds every event to the detector.
    	return super.onTouchEvent(me);
    }
    
    /**
     * On ACTION_UP with circle gestures enabled, a circle traced in m_pts leaves the screen
     * through exit. When a circle fired or the detector consumed the event, the views do not
     * receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
    	boolean circle = false;
    	if(ev.getAction() == MotionEvent.ACTION_UP && m_ges_func && my.is_ges_circle) {
    		if(my.is_circle(m_pts, my.ges_tolerance)) {
    			circle = true;
    			exit();
    		}
    	}

    	if(circle || m_gesture != null && m_gesture.onTouchEvent(ev)) return true;
    	
    	return super.dispatchTouchEvent(ev);
    }    
    
	/**
	 * Starts a new trace by clearing m_pts; returning false leaves the down event unclaimed.
	 */
	public boolean onDown(MotionEvent e) {
		
		if(m_ges_func && my.is_ges_circle) m_pts.clear();
        return false;
    }

    /**
     * Maps the swipe name from my.detect_swipe to an action. Up-left and up-right call
     * my.start_activity with -1 and 1, and down-left calls my.show_pick_page. Down-right and right
     * exit when their my flags allow, and left presses Sync. Returning true makes
     * dispatchTouchEvent consume the event.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
    	
    	if(e1 == null || e2 == null) return false;
    	
    	if(!m_ges_func) return false;
    	
    	String ges = my.detect_swipe(e1, e2, vX, vY);
    	if(ges.equals("")) {
    		return false;
    	}
    	
    	if(ges.equals("SWIPE_UL")) {
    		my.start_activity(this, -1);
    		return true;
    	}
    	if(ges.equals("SWIPE_UR")) {
    		my.start_activity(this, 1);
    		return true;
    	}
    	if(ges.equals("SWIPE_DL")) {
    		my.show_pick_page(this);
    		return true;
    	}
    	if(ges.equals("SWIPE_DR")) {
    		if(!my.is_ges_dr) return false;
    		exit();
    		return true;
    	}
    	
    	if(ges.equals("SWIPE_LEFT")) {
    		if(!m_ges_func) return false;
    		btnSync.performClick();
    		return true;
    	}
    	
    	if(ges.equals("SWIPE_RIGHT")) {
    		if(!my.is_ges_menu) return false;
    		exit();
    		return true;
    	}
        
        return false;
    }

    public void onLongPress(MotionEvent e) {
        return;
    }

    /**
     * Records each scroll point for the circle test; returning false lets scrolling still reach
     * the views.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	
    	if(m_ges_func && my.is_ges_circle) m_pts.add(new Point((int)e2.getX(), (int)e2.getY()));
        return false;
    }

    public void onShowPress(MotionEvent e) {
        return;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
	
	/**
	 * Draws entries of the form "text" or "text;status". The text goes to the title; with a
	 * status, the icon shows fail for my.STAT_FAIL and ok for any other value, and a plain entry
	 * hides the icon.
	 */
	class myListViewAdapter extends ArrayAdapter<String> {
		private LayoutInflater layouter;
		private int layout;
		
	    public myListViewAdapter(final Context context, final int layoutResource, final int textViewResourceId) {
	        super(context, layoutResource, textViewResourceId);
	        
	        layout = layoutResource;

	        layouter = LayoutInflater.from(sync.this);
	    
	    }
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {  	
	    	// A new row is inflated on every call, so a hidden icon never carries over to another
	    	// row.
	    	View ret_view = layouter.inflate(layout, null);
	    	
	    	TextView title = (TextView) ret_view.findViewById(R.id.title);
	    	ImageView img = (ImageView) ret_view.findViewById(R.id.img);
	    	
	    	String msg_str = getItem(position);
	    	
	    	String[] aMsg;
	    	
	    	aMsg = msg_str.split(";");
	    	title.setText(aMsg[0]);
	    	// An entry with more than two parts, from a message that contains its own ";", leaves
	    	// the icon as the layout sets it.
	    	switch(aMsg.length) {
	    	case 2:
	        	if(aMsg[1].equals(my.STAT_FAIL)) {
	        		img.setImageResource(R.drawable.fail);
	        	} else {
	        		img.setImageResource(R.drawable.ok);
	        	}
	    	break;
	    	case 1:
	    		img.setVisibility(View.GONE);
	    	break;
	    	}
	    	return ret_view;
	    }
	}

}
