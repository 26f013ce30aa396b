/*
 * Home-screen activity of the app: it finds, moves or copies a database file, upgrades its schema,
 * and then shows either a login, register and password form or, once the "auth" setting is "T", an
 * expandable function menu, a favourites strip, rotating status text and two drawn budget charts.
 * Control runs onCreate, loading, init, then auto_login or enable_controls, then update_database,
 * and finally open_form for a launch id taken from the intent. Every function screen opens through
 * open_form, which fills a parameter map for the target activity and starts it with request code
 * 1000; onActivityResult then refreshes, logs out or rebuilds this screen. Static fields (db, the
 * idle timer, m_status, the launch flags) live for the whole process, which do_exit ends with
 * System.exit(0). A one-second Timer counts idle seconds and posts codes to mHandler so the
 * countdown and warnings appear on the UI thread.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class dordetec extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Set by init_database to the folder where the database was found or created (my.DB_PATH or
	 * the internal /data/data/<package>/database/ folder), and to that folder plus "dordetec.db";
	 * public static so other screens can read the chosen location.
	 */
	public static String g_db_path = "";
	public static String g_db_file = "";
	/**
	 * Parsed as a double and compared with the DB_VERSION system variable in update_database, so
	 * "4.79" is newer than a stored "4.78"; raising it makes the migration run again on the next
	 * start, and it is written back only when every step succeeds.
	 */
	public static final String g_db_version = "4.79";
	private static final String LOG_TAG = "dordetec: "; //LOG identification
	/**
	 * Double-press exit flag: exit() sets it and shows a toast on the first call and quits on the
	 * second; open_form clears it so that returning from a form needs two presses again.
	 */
	private static boolean m_exit = false; //cancel twice to exit

	/**
	 * One static query buffer reused by every query built in this class, including the loops in
	 * update_database, so a value must be consumed before the next method overwrites it.
	 */
	private static String sql = "";
	private EditText txtUID;
	private EditText txtPWD;
	private EditText txtPWDNew;
	private EditText txtEMail;
	private Button btnSubmit;
	private Spinner spUID;
	private Spinner spLang;
	private TextSwitcher status;
	private RadioGroup rgFunc;
	private myExpandableListViewAdapter adpData;
	private ArrayAdapter<String> adpUID;
	private ArrayAdapter<String> adp;
	private ArrayAdapter<String> adpInit;
	private ArrayAdapter<String> adpLang;
	/**
	 * Rows of [language name in the current language column, MAP_VAL] filled by fill_lang; sync
	 * passes it to my.get_ctrl_val together with spLang to read the chosen language value.
	 */
	private String[][] aLang;
	private ExpandableListView lvData;

	public static mydb db = null;
	/**
	 * HTML pages cycled through the status TextSwitcher; do_init_data rebuilds the list and
	 * set_status shows the page at m_status_idx and then advances it.
	 */
	public static ArrayList<String> m_status = new ArrayList<String>();
	public static int m_status_idx = 0;
	/**
	 * Idle limit in seconds and the seconds counted so far; timer_jobs does nothing while
	 * m_idletime is negative, and the remaining time shown by mHandler is their difference.
	 */
	public static int m_idletime = 0;
	public static int m_idletime_cur = 0;
	/**
	 * Function ids belonging to menu groups 0 to 3 (management, queries, tools, configuration),
	 * which dataListener looks up when a group row is tapped.
	 */
	public static ArrayList<Integer> mu_mgt = new ArrayList<Integer>();
	public static ArrayList<Integer> mu_qry = new ArrayList<Integer>();
	public static ArrayList<Integer> mu_tool = new ArrayList<Integer>();
	public static ArrayList<Integer> mu_config = new ArrayList<Integer>();
	public static Timer m_timer = null;
	/**
	 * True once start_idle_timer has scheduled its task; do_init_data checks it so a second call
	 * does not add a second one-second task.
	 */
	public static boolean m_bIsTimer = false;
	public static ProgressDialog pd;

	/**
	 * Static, so BatchRunTask is started at most once per process from do_init_data, however often
	 * the home data is refreshed.
	 */
	public static boolean m_batch_first = true;
	private BatchRunTask m_batch_run;
	private ImageView m_img; //for bgt
	private ImageView m_img_right; //for cat of bgt

	/**
	 * Backing lists of adpData: entry i of m_children holds the child rows of group i in m_groups,
	 * so both are appended in the same order by create_menu.
	 */
	private List<Map<String, String>> m_groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> m_children = new ArrayList<List<Map<String, String>>>();
	private RelativeLayout m_fav = null;

	private data_pick m_menu = null;
	private Map<String, String> m_map_menu = new HashMap<String, String>();

	/**
	 * True until loading() finishes; while set, funcListener ignores radio changes fired by
	 * enable_controls, and onResume and onPostResume skip force_lang.
	 */
	private boolean m_first = true;
	private GestureDetector m_gesture = null;
	private boolean m_ges_func = false;
	/**
	 * Display height from my.get_display_height; dispatchTouchEvent passes touches in the bottom
	 * 50 pixels straight to the views, skipping gesture handling.
	 */
	private int m_height = 0;
	private String m_home_left = "";
	private String m_home_right = "";

	/**
	 * Filled from the launch intent in onCreate: g_launch_id is the string resource id of the form
	 * to open at start, and g_shortcut makes onActivityResult exit as soon as that form returns.
	 */
	public static boolean g_shortcut = false;
	public static int g_launch_id = 0;
	/**
	 * One static Intent shared by all open_form calls; each call only changes its target class
	 * before starting it.
	 */
	private final static Intent obj = new Intent();

	/**
	 * Expandable menu adapter whose rows are maps keyed "DATA", "ID", "TITLE", "PARAMS" and "IMG";
	 * it rebinds rows itself so it can load images from drawable ids and hide empty text views.
	 */
	public class myExpandableListViewAdapter extends SimpleExpandableListAdapter {
		private String[] mGroupFrom;
		private int[] mGroupTo;
		private String[] mChildFrom;
		private int[] mChildTo;
		private List<Map<String, String>> mGroupData;
		private List<List<Map<String, String>>> mChildData;

		public myExpandableListViewAdapter(Context context,
				List<Map<String, String>> groupData,
				int groupLayout,
				String[] groupFrom,
				int[] groupTo,
				List<List<Map<String, String>>> childData,
				int childLayout,
				String[] childFrom,
				int[] childTo) {
			super(context, groupData,
					groupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);
			// Keeps its own references to the data and key arrays because the overridden
			// getChildView and getGroupView bind through this class's bindView rather than the
			// superclass's.
			mGroupData = groupData;
			mGroupFrom = groupFrom;
			mGroupTo = groupTo;
			mChildData = childData;
			mChildFrom = childFrom;
			mChildTo = childTo;
		}

		@Override  
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// A recycled convertView is reused as is; a new row view is created only when none is
			// passed, and either way bindView refills it.
			if (convertView == null) {
				convertView = newChildView(isLastChild, parent);
			}
			bindView(convertView, mChildData.get(groupPosition).get(childPosition),
					mChildFrom, mChildTo, groupPosition, childPosition);
			return convertView;
		}

		@Override  
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newGroupView(isExpanded, parent);
			}
			bindView(convertView, mGroupData.get(groupPosition),
					mGroupFrom, mGroupTo, groupPosition, 0);
			return convertView;
		}  

		private void bindView(View view, Map<String, ?> data, 
				String[] from, int[] to, int groupPosition, int childPosition) {  
			int len = to.length;  
			// "DATA" and "ID" are read from every row; group rows carry ID 0 to 3 from
			// add_menu_group, while child rows carry a string resource id from add_menu_item.
			String id = (String)data.get("DATA");
			String kind = (String)data.get("ID");

			// Starts at 1, so the first key ("DATA" in both key lists) is never bound.
			for (int i = 1; i < len; i ++) {
				String key = from[i];
				String s = (String)data.get(key);
				// Group ids 0 to 3 are below 100 and get the menu_back background; child ids are
				// resource ids, which are far above 100, so child rows keep their layout
				// background.
				if(Integer.parseInt(kind) < 100){
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_back));
				}
				// "IMG" holds a drawable resource id stored as text, e.g.
				// String.valueOf(R.drawable.sync), so it is parsed back to an int before the
				// drawable is loaded.
				if(key.equals("IMG")){
					int img = Integer.parseInt(s);
					ImageView iv = (ImageView) view.findViewById(to[i]);
					iv.setImageDrawable(getResources().getDrawable(img));
				}else{
					TextView tv = (TextView) view.findViewById(to[i]);
					if (tv != null) {
						// An empty value hides its TextView, so a row with PARAMS "" shows the
						// title alone; the view is made visible again when a recycled row has
						// text.
						if(s == null || s.equals("")){
							tv.setVisibility(View.GONE);
						}else{
							tv.setVisibility(View.VISIBLE);
							tv.setText(s);
							tv.setTextColor(getResources().getColor(R.color.font));
						}
					}
				}
			}
		}

		@Override
		public boolean hasStableIds() {
			// True, so the list may keep track of rows by id across data changes.
			return true;
		}
		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

	/**
	 * ArrayAdapter whose items are strings "id;title" or "id;title;params;imageId"; getView splits
	 * them to set the row id, text and image.
	 */
	class myListViewAdapter extends ArrayAdapter<String> {
		private int mResource;
		private LayoutInflater mInflater;
		public myListViewAdapter(Context context, int layout, int textViewId) {
			super(context, layout, textViewId);
			mResource = layout;
			mInflater = LayoutInflater.from(dordetec.this);
		}
		//程式繪製各ListItem
		public View getView(int position, View convertView,ViewGroup parent) {
			// Inflates a new row for every position and does not reuse convertView.
			View v = mInflater.inflate(mResource, null);
			TextView tvTitle = (TextView)v.findViewById(R.id.title);
			TextView tvParams = (TextView)v.findViewById(R.id.params);
			ImageView imView = (ImageView)v.findViewById(R.id.img);
			String[] menu = getItem(position).split(";");
			int id = Integer.parseInt(menu[0]);
			String title = menu[1];

			tvTitle.setText(title);
			v.setId(id);
			// Four parts, e.g. "12345;Data;Notes;678", give id 12345, params "Notes" and drawable
			// 678; two parts hide the params text and the image; other counts leave both views as
			// inflated.
			if(menu.length == 4){
				String params = menu[2];
				int img = Integer.parseInt(menu[3]);
				tvParams.setText(params);
				imView.setImageDrawable(getResources().getDrawable(img));
			}else if(menu.length == 2){
				tvParams.setVisibility(View.GONE);
				imView.setVisibility(View.GONE);
			}
			// Ids below 100 mark group rows, matching the group check in dataListener and
			// bindView.
			if(id < 100){
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_back));
			}

			return v;
		}
	}

	/**
	 * Runs on the UI thread and receives the codes that timer_jobs and onUserInteraction pass with
	 * mHandler to my.tm_send_msg, so timer work on the Timer thread never touches views itself.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
			case 1000:{ //show message
				String msg2show = (String)msg.getData().get("msg");
				my.show_toast(dordetec.this, msg2show, Toast.LENGTH_LONG);
				break;
			}
			case 1001:{ //idle timeout warning
				String title = getString(R.string.app_name) + ": ";
				// Remaining seconds are m_idletime minus m_idletime_cur, e.g. 60 - 50 = 10,
				// formatted into the hint_idle_timeout string.
				title += String.format(getString(R.string.hint_idle_timeout), m_idletime - m_idletime_cur);
				my.show_toast(dordetec.this, title, Toast.LENGTH_LONG);
				break;
			}
			case 1002:{ //countdown in title
				String title = String.format(getString(R.string.idle_countdown), m_idletime - m_idletime_cur);
				my.set_title(dordetec.this, title);
				break;
			}
			case 1003:{ //clear title
				my.set_title(dordetec.this, "");
				break;
			}
			}

			super.handleMessage(msg);
		};
	};

	/**
	 * Static so code without an activity reference can dismiss the shared progress dialog; does
	 * nothing if none was ever assigned to pd.
	 */
	public static void close_pd(){
		if(pd != null){
			pd.dismiss();
		}
	}

	/**
	 * Runs my.run_batch_job on a background thread; do_init_data starts it once per process when
	 * logged in with "is_batch" set to "T", and do_exit cancels it if it has not finished.
	 */
	private class BatchRunTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected String doInBackground(String... params) {
			my.run_batch_job();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	} //end of batch task

	private AdapterView.OnItemSelectedListener uidListener = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// An empty selection is ignored; otherwise the chosen user id is copied into txtUID
			// and focus moves to the password field.
			String uid = my.get_ctrl_val(spUID, "", null);
			if(uid.equals("")){
				return;
			}
			my.set_ctrl_val(txtUID, uid, null);
			txtPWD.requestFocus();
		}
		public void onNothingSelected(AdapterView<?> arg0) {
			// do nothing
		}
	};//end of AdapterView.OnItemSelectedListener uidListener

	public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> result) {
			// "SN" carries the string resource id of the chosen popup menu entry built by
			// init_menu; a missing value gives 0, which matches no case and does nothing.
			int sn = Integer.parseInt(my.get_map_val(result, "SN", "0"));
			switch(sn){
			case R.string.erm_data:{ //心得
				open_form(R.string.erm_data);
				break;
			}
			case R.string.config:{ //設定
				open_form(R.string.config);
				break;
			}
			case R.string.sync:{
				open_form(R.string.sync);
				break;
			}
			case R.string.about:{
				open_form(R.string.about);
				break;
			}
			case R.string.help:{
				open_form(R.string.help);
				break;
			}
			case R.string.logout:{ //登出
				logout();
				break;
			}
			case R.string.exit:{ //離開
				do_exit();
				break;
			}
			}
		}
	};

	public View.OnKeyListener keyListener = new View.OnKeyListener() { //鍵盤事件
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter on the user id field moves to the password, Enter on the password logs in, and
			// Enter on the e-mail field is swallowed; returning true stops the key from reaching
			// the field.
			if (keyCode == KeyEvent.KEYCODE_ENTER){
				int id = v.getId();
				if(id == R.id.txtUID){
					txtPWD.requestFocus();
					return true;
				}
				if(id == R.id.txtPWD){
					login();
					return true;
				}
				if(id == R.id.txtEMail){
					return true;
				}
			}
			return false;
		}
	};

	public RadioGroup.OnCheckedChangeListener funcListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Skipped during loading because enable_controls checks a radio button itself and then
			// calls toggle_ctrls when the form is shown.
			if(m_first){
				return;
			}
			toggle_ctrls();
		}
	};

	View.OnLongClickListener btnLongListener = new View.OnLongClickListener() {
		public boolean onLongClick(View view) {
			// Only ImageViews (the favourite icons made by add_fav) show their memo tag on long
			// press; returning false leaves the long press unconsumed.
			String classname = view.getClass().getSimpleName();

			if (classname.equalsIgnoreCase("ImageView")){
				String memo = (String)view.getTag();
				my.show_toast(dordetec.this, memo, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
			return false;
		}
	};

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// my.my_vibrate runs for every click here, before the kind of view is checked.
			my.my_vibrate(dordetec.this);
			String classname = v.getClass().getSimpleName();

			// ImageViews are the two chart images and the favourite icons; the budget chart opens
			// erm_bgt, the category chart opens qry_erm_data, and a favourite icon's id is already
			// the string resource id of its function.
			if (classname.equalsIgnoreCase("ImageView")){
				if(id == R.id.imgRight){
					id = R.string.qry_erm_data;
				}
				if(id == R.id.img){
					id = R.string.erm_bgt;
				}

				open_form(id);
			}

			// The id checks that follow still run after the ImageView branch, but an icon's id
			// never equals these layout ids.
			if(id == R.id.btnSubmit){
				final String func = my.get_ctrl_val(rgFunc, "", null);
				if(func.equalsIgnoreCase(my.REG_LOGIN)){
					login();
				}
				if(func.equalsIgnoreCase(my.REG_REGISTER) || func.equalsIgnoreCase(my.REG_CHGPWD) || func.equalsIgnoreCase(my.REG_FGTPWD)){
					// Registration and password functions go through sync, which waits on a
					// network reply; posting it 500 ms later lets the progress dialog appear
					// first, and sync itself calls my.show_progress with false when it finishes.
					my.show_progress(dordetec.this, getString(R.string.loading), true);
					final Runnable r = new Runnable() {
						public void run() {
							sync(func);
						}
					};
					new Handler().postDelayed(r, 500);
				}
			}
			if(id == R.id.btnExit){
				exit();
			}
			if(id == R.id.status){
				set_status();
			}
		}
	};

	ExpandableListView.OnChildClickListener childListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Child rows store their function id under "ID"; "0" or an empty value is not a
			// function, so the click is left to the list.
			String id_str = my.get_map_val((Map<String, String>) adpData.getChild(groupPosition, childPosition), "ID", "0");
			if(id_str.equals("0") || id_str.equals("")){
				return false;
			}
			my.my_vibrate(dordetec.this);
			int sn = Integer.parseInt(id_str);
			open_form(sn);
			return true;
		}
	};

	AdapterView.OnItemClickListener dataListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adpView, View view, int position, long id) {
			int sn = view.getId();
			// Group rows (ids 0 to 3) open or close their functions in the flat list: each initial
			// item whose id is in the group's mu_* list is removed if present in adp, otherwise
			// inserted after the items counted so far.
			if(sn < 100){ //group item: toggle its functions in the list
				ArrayList<Integer> mu = null;
				if(sn == 0){
					mu = mu_mgt;
				}
				if(sn == 1){
					mu = mu_qry;
				}
				if(sn == 2){
					mu = mu_tool;
				}
				if(sn == 3){
					mu = mu_config;
				}
				// Counts how many initial items are already showing, giving the position at which
				// the next hidden item is inserted back.
				int idx_ins = 0;
				for(int i = 0; i < adpInit.getCount(); i ++){
					String item = adpInit.getItem(i);
					int val = Integer.parseInt(item.split(";")[0]);
					int idx = adp.getPosition(item);

					if(idx >= 0){
						idx_ins = idx_ins + 1;
					}
					for(int j = 0; j < mu.size(); j ++){
						if(mu.get(j).intValue() == val){
							if(idx > 0){
								adp.remove(item);
							}else{
								adp.insert(item, idx_ins);
							}
							break;
						}
					}
				}

				lvData.setAdapter(adp);
				return;
			}
			open_form(sn);
		}
	};

	private ArrayList<Point> m_pts = new ArrayList<Point>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras "action" (a string resource name), "launch" and "is_exit" let a shortcut open one
		// function directly and quit when it closes.
		Bundle bundle = getIntent().getExtras();

		if(bundle != null && bundle.containsKey("action")){
			String act = bundle.getString("action").toLowerCase();

			if(!act.equals("")){
				// getIdentifier returns 0 when no string resource has that name, so an unknown
				// action leaves g_launch_id at 0 and the normal home screen loads.
				int id = getResources().getIdentifier(act, "string", getPackageName());
				if(bundle.containsKey("launch") && bundle.getString("launch").equals("shortcut") && 
						bundle.containsKey("is_exit") && bundle.getString("is_exit").equals("T")){
					g_shortcut = true;
				}
				g_launch_id = id;
			}
		}

		// A plain start shows the start layout and runs loading() 200 ms later so that screen is
		// drawn before the heavier setup; a launch with an action loads at once.
		if(g_launch_id == 0){
			setContentView(R.layout.dordetec_start);
			setTitle(getString(R.string.app_name) + " " + getString(R.string.loading));
			final Runnable r = new Runnable() {
				public void run() {
					loading();
				}
			};
			new Handler().postDelayed(r, 200);
		}else{
			loading();
		}
	}

	private void loading(){
		// init returns false when no database could be found or created; init_database has already
		// shown the message, and nothing below can run without one.
		boolean bdb = init();
		if(bdb){
			// auto_login shows the controls itself when it gets as far as the user lookup;
			// enable_controls is called here when auto login is off or does not succeed.
			if(!auto_login()){
				enable_controls();
			}
		}else{// no database: init_database has said so, and nothing below runs without one
			return;
		}
		// Runs after login has read the settings, so each start upgrades the schema up to
		// g_db_version before any form opens.
		update_database();

		try {
			// The installed version name is stored as the "version" setting; if the package lookup
			// throws, "1.0" is stored instead and the error is logged.
			PackageInfo pack = getPackageManager().getPackageInfo(my.STR_PKG, PackageManager.GET_META_DATA);
			String verName = pack.versionName;
			my.set_conf("version", verName);
		} catch (Exception e) {
			my.set_conf("version", "1.0");
			my.log(LOG_TAG, "get_version: " + e.getMessage());
		}
		enable_gesture();
		my.push_act_map(null, this.getClass().getSimpleName());
		my.set_title(this, "");

		// A shortcut launch goes straight to its form; m_first is cleared only after this, so the
		// listeners guarded by it stay quiet during startup.
		if(g_launch_id != 0){
			open_form(g_launch_id);
		}
		m_first = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the platform does not call onBackPressed, so an unrepeated Back key is
		// routed there here to keep the two-press exit.
		if(my.get_api_level() < 5){
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
				onBackPressed();
			}
		}
		// The hardware Menu key opens the popup menu built by init_menu instead of an options
		// menu.
		if(keyCode==KeyEvent.KEYCODE_MENU){
			init_menu(1000);
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed(){
		exit();
	}

	@Override
	public void onRestart(){
		super.onRestart();
		// After returning from another app, the language is forced again, and if the LAST_APP
		// system variable names a string resource that function is reopened.
		force_lang();
		if(db == null){
			return;
		}
		String last_app = db.get_sys_var(my.SYS_NAME, "LAST_APP", true);
		if(last_app.equals("")){ return; }
		int id = getResources().getIdentifier(last_app, "string", getPackageName());
		open_form(id);
	}

	protected void onPause(){
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Reapplies the forced locale each time the screen comes back, once startup has finished.
		if(!m_first){
			force_lang();
		}
	}

	protected void onPostResume(){
		super.onPostResume();
		if(!m_first){
			force_lang();
		}
	}

	//timer and logout
	public void onUserInteraction(){
		super.onUserInteraction();
		// Any touch or key restarts the idle count through my.reset_timer and sends code 1003,
		// which clears the countdown from the title.
		my.reset_timer();
		my.tm_send_msg(mHandler, 1003, null);
	}

	/**
	 * Schedules timer_jobs every 1000 ms starting at once; if a task was already scheduled,
	 * cancelled tasks are purged first, and the Timer object is created only if init has not made
	 * one.
	 */
	public void start_idle_timer(){
		if(m_bIsTimer){
			m_timer.purge();
		}
		my.reset_timer();
		if(m_timer == null){
			m_timer = new Timer();
		}
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer_jobs();
			}
		}, 0, 1000);
		m_bIsTimer = true;
	}

	/**
	 * Adds one second per tick; with m_idletime 60, ticks 50 to 59 send 1002 to show the
	 * countdown, ticks 50 and 57 (10 and 3 seconds left) also send the 1001 warning, and tick 60
	 * calls do_exit.
	 */
	public void timer_jobs(){
		if(m_idletime < 0){
			return;
		}
		m_idletime_cur += 1;
		int left = m_idletime - m_idletime_cur;
		//show title counter
		if(left <= 10){
			my.tm_send_msg(mHandler, 1002, null);
		}
		if(left == 10 || left == 3){
			my.tm_send_msg(mHandler, 1001, null);
		}
		if(m_idletime_cur >= m_idletime){
			do_exit();
		}
	}

	public boolean init(){
		setContentView(R.layout.dordetec);
		// Above API level 9 the thread policy permits everything, so the file copies, database
		// work and the blocking HTTP call in sync can run on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		//move database file from /sdcard/database
		move_database();
		//copy internal database if not exists
		boolean bdb = init_database();
		if(!bdb){ //no database in sdcard and internal storage
			return bdb;
		}
		// my.init and force_lang run only after the database exists.
		my.init();

		force_lang();

		spUID = (Spinner)findViewById(R.id.spUID);
		spLang = (Spinner)findViewById(R.id.spLang);
		status = (TextSwitcher)findViewById(R.id.status);

		//status "switch" efect
		LayoutInflater inflater = LayoutInflater.from(this);
		// A TextSwitcher needs two child views to swap between; both use the text_view layout and
		// fill the switcher.
		View holder1 = inflater.inflate(R.layout.text_view, null);
		View holder2 = inflater.inflate(R.layout.text_view, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		status.addView(holder1, 0, params);
		status.addView(holder2, 1, params);
		status.setText(getString(R.string.first_time));

		Animation animationIn=AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		Animation animationOut=AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		// The incoming text starts 250 ms late so it enters after the outgoing text has begun to
		// slide away.
		animationIn.setStartOffset(250);
		status.setInAnimation(animationIn);
		status.setOutAnimation(animationOut);
		status.setOnClickListener(btnListener);

		m_img = (ImageView)findViewById(R.id.img);
		m_img_right = (ImageView) findViewById(R.id.imgRight);

		txtUID = (EditText)findViewById(R.id.txtUID);
		txtPWD = (EditText)findViewById(R.id.txtPWD);
		txtPWDNew = (EditText)findViewById(R.id.txtPWDNew);
		txtEMail = (EditText)findViewById(R.id.txtEMail);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		rgFunc = (RadioGroup)findViewById(R.id.rgFunc);

		// All buttons, images and the status text share btnListener, which tells them apart by
		// view id or class.
		rgFunc.setOnCheckedChangeListener(funcListener);
		btnSubmit.setOnClickListener(btnListener);
		m_img.setOnClickListener(btnListener);
		m_img_right.setOnClickListener(btnListener);
		txtUID.setOnKeyListener(keyListener);
		txtPWD.setOnKeyListener(keyListener);
		txtEMail.setOnKeyListener(keyListener);

		// The menu adapter is built once here; do_init_data only expands or collapses its groups
		// later.
		create_menu();
		//idle time
		m_timer = new Timer();

		m_height = my.get_display_height(this);
		enable_gesture();
		return true;
	}

	/**
	 * Runs its body only while no detector exists, so the gesture settings are read at most once
	 * per successful creation; if neither gesture option is on it tries again on the next call,
	 * e.g. after login loads settings.
	 */
	public void enable_gesture(){
		if(m_gesture != null){
			return;
		}

		m_home_left = my.get_conf("home_ges_left", "");
		m_home_right = my.get_conf("home_ges_right", "");
		// Home-screen swipes are enabled when the gesture_func setting contains "all" or "home".
		m_ges_func = (my.gesture_func.contains("all") || my.gesture_func.contains("home"));

		if(my.is_ges_menu || m_ges_func){
			m_gesture = new GestureDetector(this, this);
		}
	}

	/**
	 * Rebuilds the favourites strip from active APP_MAP rows of the favourite map id for the
	 * current user, shown where map_name_02 is "T" and ordered by map_order.
	 */
	public void create_fav(){
		if(m_fav == null){
			m_fav = (RelativeLayout) findViewById(R.id.rlFav);
		}
		m_fav.removeAllViews();
		sql = "select * ";
		sql += "from APP_MAP ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and map_id = '" + my.MAP_ID_FAV + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		sql += "and map_name_02 = 'T' ";
		sql += "order by map_order ";
		Cursor cur = db.mydb_query(sql);
		int cnt = 0;
		while(cur.moveToNext()){
			String func = db.get_data(cur, "MAP_VAL");
			String img_name = db.get_data(cur, "MAP_NAME_01");
			// MAP_VAL names a string resource (the function) and MAP_NAME_01 a drawable; a blank
			// image name falls back to the "dordetec" drawable.
			if(img_name.equals("")){
				img_name = "dordetec";
			}
			int id = getResources().getIdentifier(func, "string", getPackageName());
			int id_img = getResources().getIdentifier(img_name, "drawable", getPackageName());
			add_fav(cnt, id, id_img, func);
			cnt += 1;
		}
		// The scrolling strip is shown only when at least one favourite was added.
		if(cnt > 0){
			findViewById(R.id.hsvFav).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.hsvFav).setVisibility(View.GONE);
		}
		db.mydb_close_cursor(cur);
	}

	/**
	 * Icons are square, menu_height pixels each, and placed side by side by left margin: with a
	 * size of 48 px the third icon (idx 2) starts at 96 px; the first keeps default margins.
	 */
	public void add_fav(int idx, int id, int id_img, String func){
		int img_size = (int)getResources().getDimension(R.dimen.menu_height);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(idx > 0){
			param.setMargins(idx * img_size, 2, 0, 2);
		}
		param.width = img_size;
		param.height = img_size;
		ImageView iv = new ImageView(this);
		String str_memo = "";
		// Functions whose name starts with "qry" get the "query" label in front of their name in
		// the long-press memo.
		if(func.startsWith("qry")){
			str_memo += getString(R.string.query) + ": ";
		}
		if(id != 0){
			str_memo += getString(id);
		}
		iv.setImageResource(id_img);
		// The view id is the function's string resource id, so btnListener can pass it straight to
		// open_form.
		iv.setId(id);
		iv.setTag(str_memo);
		iv.setOnClickListener(btnListener);
		iv.setOnLongClickListener(btnLongListener);
		m_fav.addView(iv, param);
	}

	public void create_menu(){
		// Groups are added in the order management, reports, tools, configuration, giving indexes
		// 0 to 3 that match the expandGroup calls in do_init_data.
		lvData = (ExpandableListView) findViewById(R.id.elvData);

		// Set up our adapter
		adpData = new myExpandableListViewAdapter(
				this,
				m_groups,
				R.layout.lv_menu_group,
				new String[] { "DATA", "TITLE" },
				new int[] { R.id.data, R.id.title },
				m_children,
				R.layout.lv_menu,
				new String[] { "DATA", "IMG", "TITLE", "PARAMS" },
				new int[] { R.id.data, R.id.img, R.id.title, R.id.params });

		int i = 0;
		List<Map<String, String>> children = null;

		add_menu_group(i, R.string.erm_mgt);
		children = new ArrayList<Map<String, String>>();
		children.add(add_menu_item(R.string.erm_data, R.string.desc_erm_data, R.drawable.erm_data));
		children.add(add_menu_item(R.string.acm_info, R.string.desc_acm_info, R.drawable.acm_info));
		children.add(add_menu_item(R.string.acm_data, R.string.desc_acm_data, R.drawable.acm_data));
		children.add(add_menu_item(R.string.erm_cart, R.string.desc_erm_cart, R.drawable.erm_cart));
		m_children.add(children);
		i = i + 1;

		add_menu_group(i, R.string.reports);
		children = new ArrayList<Map<String, String>>();
		children.add(add_menu_item(R.string.qry_template, R.string.desc_qry_template, R.drawable.template));
		children.add(add_menu_item(R.string.qry_erm_data, R.string.desc_qry_erm_data, R.drawable.qry_erm_data));
		children.add(add_menu_item(R.string.qry_acm_info, R.string.desc_qry_acm_info, R.drawable.qry_acm_info));
		children.add(add_menu_item(R.string.qry_acm_data, R.string.desc_qry_acm_data, R.drawable.qry_acm_data));
		children.add(add_menu_item(R.string.qry_erm_acm, R.string.desc_qry_erm_acm, R.drawable.qry_erm_acm));
		children.add(add_menu_item(R.string.qry_analysis, R.string.desc_qry_analysis, R.drawable.analysis));
		children.add(add_menu_item(R.string.qry_app_stock, R.string.desc_qry_app_stock, R.drawable.stock));
		children.add(add_menu_item(R.string.qry_app_cury, R.string.desc_qry_app_cury, R.drawable.cury));
		children.add(add_menu_item(R.string.qry_batch_run, R.string.desc_qry_batch_run, R.drawable.batch));
		m_children.add(children);
		i = i + 1;

		add_menu_group(i, R.string.tools);
		children = new ArrayList<Map<String, String>>();
		children.add(add_menu_item(R.string.app_cat, R.string.desc_app_cat, R.drawable.catalog));
		children.add(add_menu_item(R.string.erm_bgt, R.string.desc_erm_bgt, R.drawable.budget));
		children.add(add_menu_item(R.string.erm_inv, R.string.desc_erm_inv, R.drawable.invoice));
		m_children.add(children);
		i = i + 1;

		add_menu_group(i, R.string.config);
		children = new ArrayList<Map<String, String>>();
		children.add(add_menu_item(R.string.sync, R.string.desc_sync, R.drawable.sync));
		children.add(add_menu_item(R.string.config, R.string.desc_config, R.drawable.config));
		children.add(add_menu_item(R.string.about, R.string.desc_about, R.drawable.dordetec));
		m_children.add(children);

		//接上view
		lvData.setAdapter(adpData);
		//點擊進入
		lvData.setOnChildClickListener(childListener);
	}

	public void init_menu(int id){ //選單
		// Logged in ("auth" is "T") gives six entries: data, config, sync, about, logout, exit;
		// otherwise three: config, about, exit. Each is stored under its running index and "count"
		// holds the total.
		boolean bn = my.get_conf("auth", "").equals("T");
		m_map_menu.clear();
		m_map_menu.put("type", "menu");
		int cnt = 0;

		if(bn){ //已login
			my.add_menu_item(m_map_menu, cnt, R.string.erm_data, R.drawable.erm32);
			cnt += 1;
		}
		my.add_menu_item(m_map_menu, cnt, R.string.config, R.drawable.config32);
		cnt += 1;
		if(bn){ //已login
			my.add_menu_item(m_map_menu, cnt, R.string.sync, R.drawable.sync32);
			cnt += 1;
		}
		my.add_menu_item(m_map_menu, cnt, R.string.about, R.drawable.about32);
		cnt += 1;
		if(bn){ //已login
			my.add_menu_item(m_map_menu, cnt, R.string.logout, R.drawable.logout32);
			cnt += 1;
		}
		my.add_menu_item(m_map_menu, cnt, R.string.exit, R.drawable.exit32);
		cnt += 1;

		m_map_menu.put("count", String.valueOf(cnt));

		// The data_pick popup is created once and reloaded with the new map afterwards.
		if(m_menu == null){
			m_menu = new data_pick(dordetec.this, mMenuListener, m_map_menu);
		}else{
			m_menu.load_ctrl(m_map_menu);
		}

		m_menu.show();
	}
	
	public void force_lang(){ //set language
		// Does nothing before a database has been opened, so calls from onRestart or onResume
		// during startup are harmless.
		if(db == null){
			return;
		}
		String lang_idx = my.get_lang_idx();
		Configuration config = new Configuration();
		// Language index "01" gives English, "03" gives China's locale, and "02" or any other
		// value gives Taiwan's locale.
		if(lang_idx.equals("01")){
			config.locale = Locale.ENGLISH;
		}else if(lang_idx.equals("02")){
			config.locale = Locale.TAIWAN;
		}else if(lang_idx.equals("03")){
			config.locale = Locale.CHINA;
		}else{
			config.locale = Locale.TAIWAN;
		}
		// Both the default locale and the base context's resources are updated, so later getString
		// calls use the chosen language.
		Locale.setDefault(config.locale);
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	public void add_menu_group(int sn, int resId){ //功能分類
		Map<String, String> map = new HashMap<String, String>();
		// The group's ID is its position (0 to 3), which marks it as a group row in bindView.
		map.put("ID", String.valueOf(sn));
		map.put("TITLE", getString(resId));
		//功能群,抓出來
		m_groups.add(map);
	}

	public Map<String, String> add_menu_item(int resName, int resDesc, int i_img){ //功能
		Map<String, String> map = new HashMap<String, String>();
		String title = getString(resName);
		String params = "";
		int id = resName;

		// A description argument below 100 is taken as an operation number and becomes the row ID;
		// above 100 it is a string resource whose text becomes PARAMS; exactly 100 does neither.
		if(resDesc < 100){ // sn 1,2,3 for operations
			id = resDesc;
		}
		if(resDesc > 100){
			params = getString(resDesc);
		}

		map.put("ID", String.valueOf(id));
		map.put("TITLE", title);
		map.put("PARAMS", params);
		map.put("IMG", String.valueOf(i_img));
		return map;
	}

	public void init_data(){
		do_init_data();
	}

	public void do_init_data(){
		String now = my.my_datetime_cur("");
		// Reads month, day and hour from fixed positions of the current date-time text (characters
		// 5 to 6, 8 to 9 and 11 to 12).
		int cur_mon = Integer.parseInt(now.substring(5, 7));
		int cur_day = Integer.parseInt(now.substring(8, 10));
		int cur_hour = Integer.parseInt(now.substring(11, 13));
		// True only on the 25th of an odd month from 14:00: month 3 gives (3 + 1) % 2 == 0, month
		// 4 gives 1.
		if((cur_mon+1)%2 == 0 && cur_day == 25 && cur_hour >= 14){
			String old_state = my.get_conf("alert_invoice", "");
			String cur_state = my.my_date_cur();
			// The alert is skipped when the "alert_invoice" setting equals today's date, which the
			// "No" button stores as the ALERT_INVOICE system variable.
			if(!old_state.equals(cur_state)){
				my.show_toast(this, getString(R.string.pls_check_invoice), Toast.LENGTH_SHORT);
				AlertDialog.Builder builder = new AlertDialog.Builder(dordetec.this);
				builder.setMessage(getString(R.string.confirm_alert_invoice));

				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});

				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						db.set_sys_var(my.SYS_NAME, "ALERT_INVOICE", my.my_date_cur(), true);
					} 
				});

				builder.show();
			}
		}
		// Both chart images are hidden first and shown again only when draw_bgt or draw_right
		// draws them.
		if(m_img != null){
			m_img.setVisibility(View.GONE);
		}

		if(m_img_right != null){
			m_img_right.setVisibility(View.GONE);
		}
		// Without a current user number nothing below runs.
		if(my.g_usn.equals("")){
			return;
		}

		String btnTitle = "";
		//preset menu
		if(my.get_conf("menu_mgt_exp", "T").equals("T")){
			lvData.expandGroup(0);
		}else{
			lvData.collapseGroup(0);
		}
		if(my.get_conf("menu_qry_exp", "T").equals("T")){
			lvData.expandGroup(1);
		}else{
			lvData.collapseGroup(1);
		}
		if(my.get_conf("menu_tool_exp", "T").equals("T")){
			lvData.expandGroup(2);
		}else{
			lvData.collapseGroup(2);
		}
		if(my.get_conf("menu_config_exp", "T").equals("T")){
			lvData.expandGroup(3);
		}else{
			lvData.collapseGroup(3);
		}
		m_status_idx = 0;
		m_status.clear();
		if(m_batch_first){
			m_batch_first = false;
			// Background batch jobs need both a login and the "is_batch" setting.
			if(my.get_conf("auth", "F").equals("T") && my.get_conf("is_batch", "F").equals("T")){ //登入
				m_batch_run = new BatchRunTask();
				m_batch_run.execute("");
			}
		}

		// Accounts whose balance is under their non-zero alert level are listed lowest first
		// relative to that level, two per status page.
		if(my.get_conf("show_alert_home", "F").equals("T")){
			sql = "select * from ACM_INFO ";
			sql += "where 1=1 ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and bank_mny < bank_mny_alert ";
			sql += "and bank_mny_alert is not null ";
			sql += "and bank_mny_alert <> 0 ";
			sql += "order by bank_mny - bank_mny_alert";
			Cursor cur = db.mydb_query(sql);
			// Page count is rows divided by two, rounded up: 3 rows give 1 + 1 = 2 pages.
			int cnt = cur.getCount()/2;
			if(cur.getCount()%2 != 0){
				cnt += 1;
			}
			String alert = getString(R.string.bank_mny_alert) + " (1/" + cnt + ")";
			int idx = 1, page = 1;
			while(cur.moveToNext()){

				alert += "<br />" + db.get_data(cur, "ACC_NAME");
				String owner = db.get_data(cur, "CARD_OWNER");
				if(!owner.equals("")){
					alert += "@" + owner;
				}
				alert += ": ";
				alert += "<font color=\"#ff0000\">" + my.my_num_fmt(Double.parseDouble(my.my_price(db.get_data(cur, "BANK_MNY")))) + "</font>";
				alert += " (<font color=\"#0000ff\">" + my.my_num_fmt(Double.parseDouble(my.my_price(db.get_data(cur, "BANK_MNY_ALERT")))) + "</font>)";
				// A page is pushed after every second row; with 3 rows, page 1 is pushed at idx 2,
				// the third row starts page "(2/2)", and the loop ends with idx 4.
				if((idx)%2 == 0){
					page += 1;
					m_status.add(alert);
					alert = getString(R.string.bank_mny_alert) + " (" + page + "/" + cnt + ")";
				}
				idx += 1;
			}
			// An even idx after the loop means an odd row count, so the half-filled last page is
			// pushed; with an even row count the last header started in the loop is dropped.
			if(idx%2 == 0){
				m_status.add(alert);
			}
			db.mydb_close_cursor(cur);
		}

		// The idle timer starts once, and only when "idle_time" is set to something other than
		// "-1".
		if(!my.get_conf("idle_time", "-1").equals("-1") && !m_bIsTimer){
			start_idle_timer();
		}
		// Without the budget option the status shows only a welcome text, and the charts, sync
		// hint and orientation lock below are skipped.
		if(!my.get_conf("show_bgt_home", "F").equals("T")){
			m_status.add(getString(R.string.welcome) + " " + my.get_conf("uid", ""));
			set_status();
			return;
		}
		String month = my.my_date_period(Calendar.getInstance(), true, false);
		Map<String, String> map_sum = my.get_erm_sum(Calendar.getInstance(), "", false);
		double rev = Double.parseDouble(my.get_map_val(map_sum, "rev", "0"));
		double exp = Double.parseDouble(my.get_map_val(map_sum, "exp", "0"));
		double rev_today = Double.parseDouble(my.get_map_val(map_sum, "revtoday", "0"));
		double exp_today = Double.parseDouble(my.get_map_val(map_sum, "exptoday", "0"));
		double avg_exp = Double.parseDouble(my.get_map_val(map_sum, "avg_exp", "0"));

		// The current month text gives the year from characters 0 to 3 and the month from 5 to 6;
		// the monthly budget is read from the returned map under that two-digit month key.
		Map<String, String> map_bgt = my.get_budget(Integer.parseInt(month.substring(0, 4)), "M", Integer.parseInt(month.substring(5, 7)), Integer.parseInt(month.substring(5, 7)));
		double bgt = Double.parseDouble(my.get_map_val(map_bgt, month.substring(5, 7), "0"));
		// The budget balance uses the whole month's expense, worked out before the "today" option
		// swaps rev and exp for today's figures.
		double bgt_left = bgt - exp;
		if(my.show_erm_today){
			avg_exp = Double.parseDouble(my.get_map_val(map_bgt, "avg_exp_day", "0"));
			rev = rev_today;
			exp = exp_today;
		}

		btnTitle = getString(R.string.rev) + " " + my.html_font_rev + my.my_num_fmt(rev) + "</font>";
		btnTitle += " " + getString(R.string.exp) + " " + my.html_font_exp + my.my_num_fmt(exp) + "</font>";
		if(my.get_conf("show_day_home", "F").equals("T")){
			btnTitle += " " + getString(R.string.day) + " " + my.html_font_exp + my.my_num_fmt(avg_exp) + "</font>";
		}

		btnTitle += "<br />";
		btnTitle += getString(R.string.rev_balance);
		// Negative revenue minus expense is shown in red, zero or positive in blue.
		if((rev - exp) < 0){
			btnTitle += "<font color=\"#ff0000\">";
		}else{
			btnTitle += "<font color=\"#0000ff\">";
		}
		btnTitle += " " + my.my_num_fmt(rev - exp) + "</font>";

		//帳戶餘額
		String def_acm_acc = my.get_conf("def_acm_acc", "");
		// If a default account is set, its name and balance are appended to the balance line.
		if(!def_acm_acc.equals("")){
			sql = "select * from ACM_INFO where sn = '" + def_acm_acc + "' and upd_usn = '" + my.g_usn + "' ";
			Cursor cur = db.mydb_query(sql);
			if(cur.moveToFirst()){
				btnTitle += " " + db.get_data(cur, "ACC_NAME");
				btnTitle += " " + my.html_font_rev + my.my_num_fmt(Double.parseDouble(my.my_price(db.get_data(cur, "BANK_MNY")))) + "</font>";
			}
			db.mydb_close_cursor(cur);
		}

		btnTitle += "<br />";
		btnTitle += getString(R.string.bgt) + " <font color=\"#0000ff\">" + my.my_num_fmt(bgt) + "</font>";
		btnTitle += " " + getString(R.string.bgt_balance);
		if(bgt_left < 0){
			btnTitle += "<font color=\"#ff0000\">";
		}else{
			btnTitle += "<font color=\"#0000ff\">";
		}
		btnTitle += " " + my.my_num_fmt(bgt_left) + "</font>";
		m_status.add(btnTitle);
		set_status();

		// Percentage of budget left, e.g. budget 10000 and expense 3000 give 7000 left and 70;
		// with no positive budget the chart stays hidden.
		if(bgt > 0){
			int percent = (int) (bgt_left*100.0/bgt);
			draw_bgt(percent);
		}

		if(my.get_conf("show_cat_home", "F").equals("T")){
			draw_right();
		}

		if(my.get_conf("is_hint_sync", "F").equals("T")){
			String last_sync = my.get_conf("sync_time", "");
			Calendar cur = Calendar.getInstance();
			Calendar last = my.my_str_date(last_sync);
			double diff_days = my.my_date_diff(last, cur);
			if(diff_days >= Double.parseDouble(my.get_conf("sync_days", "3"))){
				String msg = "";
				msg = String.format(getString(R.string.sync_over_days), diff_days);
				msg += "\n" + getString(R.string.last_sync_time) + ": " + last_sync;
				my.show_toast(this, msg, Toast.LENGTH_LONG);
			}
		}
		if(my.is_portrait){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void set_status(){
		// Shows the page at m_status_idx and wraps: with 3 pages and idx 2, page 2 is shown and
		// idx returns to 0, so each tap on the status shows the next page.
		if(m_status.size() == 0){
			return;
		}
		String str = m_status.get(m_status_idx);
		m_status_idx += 1;

		if(m_status_idx >= m_status.size()){
			m_status_idx = 0;
		}
		status.setText(Html.fromHtml(str));
	}

	/**
	 * Draws a vertical gauge of the budget left: a 1 px green rounded border, the background
	 * colour inside, a coloured bar rising from the bottom, and the percentage text centred.
	 */
	public void draw_bgt(int percent){ //已使用預算
		Resources rs = getResources();
		int width = rs.getDimensionPixelSize(R.dimen.bgt_width);
		int height = rs.getDimensionPixelSize(R.dimen.bgt_height);
		Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		Paint paint = new Paint();
		RectF rect = new RectF(0, 0, width, height);
		// Thresholds come from the "bgt_low" and "bgt_high" settings, defaulting to 50 and 80.
		int low = Integer.parseInt(my.get_conf("bgt_low", "50"));
		int high = Integer.parseInt(my.get_conf("bgt_high", "80"));

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0, 136, 16));
		canvas.drawRoundRect(rect, 5, 5, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(rs.getColor(R.color.back));
		rect.set(1, 1, width - 1, height - 1);
		canvas.drawRoundRect(rect, 5, 5, paint);

		if(percent > 0){
			paint.setStyle(Paint.Style.FILL);
			// 80 or more is green, 50 to 79 yellow, below 50 magenta; zero or a negative value
			// (over budget) draws no bar.
			if(percent >= high){
				paint.setColor(Color.GREEN);
			}else if(percent >= low){
				paint.setColor(Color.YELLOW);
			}else{
				paint.setColor(Color.MAGENTA);
			}

			// The bar's top is (100 - percent) percent of the height down: with height 60 and 70
			// percent it starts at 18 + 1 = 19 px.
			rect.set(1, (100 - percent) * height/100 + 1, width - 1, height - 1);
			canvas.drawRoundRect(rect, 3, 3, paint);
		}

		//draw text
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Text is black, blue or red by the same thresholds, so an overspent budget shows its
		// negative percentage in red.
		if(percent >= high){
			paint.setColor(Color.BLACK);
		}else if(percent >= low){
			paint.setColor(Color.BLUE);
		}else{
			paint.setColor(Color.RED);
		}
		paint.setTextSize(rs.getDimension(R.dimen.font_l_size));
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		String text = String.format("%d", percent);
		text += "%";
		Rect r = new Rect(0, 0, width, height);
		paint.getTextBounds(text, 0, text.length(), r);
		// r.top is negative (the text's ascent), so subtracting half of it moves the baseline
		// down: height 60 and top -20 give a baseline at 40.
		canvas.drawText(text, width/2 - r.right/2, height/2 - r.top/2, paint);
		m_img.setVisibility(View.VISIBLE);
		m_img.setImageBitmap(bg);
	}

	/**
	 * Sums this month's amounts per category of type '0' for the current user, largest first, and
	 * draws one horizontal bar per category with its name, share and amount, then the total.
	 */
	public void draw_right(){
		sql = "select c.CAT_NAME, sum(a.mny_price) PRICE";
		sql += " from ERM_DATA a ";
		sql += ", APP_ITEM b ";
		sql += ", APP_CAT c ";
		sql += "where 1=1 ";
		sql += "and a.is_active in ('T','I') and b.is_active = 'T' and c.is_active = 'T' ";
		sql += "and a.item_id = b.sn and b.cat_id = c.sn ";
		sql += "and c.cat_type = '0' ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		sql += "and a.mny_date >= '" + my.my_date_period(Calendar.getInstance(), true, false) + "' ";
		sql += "and a.mny_date <= '" + my.my_date_period(Calendar.getInstance(), false, false) + "' ";
		sql += "group by c.cat_name ";
		sql += "order by price desc ";
		ArrayList<Map<String, String>> aMap = new ArrayList<Map<String, String>>();
		Map<String, String> map = null;
		Cursor cur = db.mydb_query(sql);
		float max = 0;
		float total = 0;
		String cat_name = "";

		// No matching rows hides the image and closes the cursor before returning.
		if(cur.getCount() == 0){
			m_img_right.setVisibility(View.GONE);
			db.mydb_close_cursor(cur);
			return;
		}
		while(cur.moveToNext()){
			map = new HashMap<String, String>();
			String my_price = db.get_data(cur, "PRICE");
			// A null sum comes back as an empty string and counts as 0.
			if(my_price.equals("")){
				my_price = "0";
			}
			float fprice = Float.parseFloat(my_price);
			if(fprice > max){
				max = fprice;
			}
			total += fprice;
			cat_name = db.get_data(cur, "CAT_NAME");

			map.put("NAME", cat_name);
			map.put("PRICE", my_price);
			aMap.add(map);
		}
		db.mydb_close_cursor(cur);

		Resources rs = getResources();
		int width = rs.getDimensionPixelSize(R.dimen.bgt_width);
		int height = rs.getDimensionPixelSize(R.dimen.bgt_height);
		RectF rect = new RectF(0, 0, width, height);
		Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		Paint paint = new Paint();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0, 136, 16));
		canvas.drawRoundRect(rect, 5, 5, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(rs.getColor(R.color.back));
		rect.set(1, 1, width - 1, height - 1);
		canvas.drawRoundRect(rect, 5, 5, paint);

		//draw text
		Rect r = new Rect();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(rs.getColor(R.color.font_blue));
		String text = "";
		// Bar colours cycle through three pastel shades by row index.
		int color[] = new int[] {Color.rgb(255, 204, 204),Color.rgb(255, 255, 204),Color.rgb(204, 255, 204)};
		int idx_color = 0;
		float top = 1, bottom = 1, left = 3, right = 1;
		float icon_height = rs.getDimension(R.dimen.img_icon);
		float padding = rs.getDimension(R.dimen.padding);

		for(int i = 0; i < aMap.size(); i ++){
			idx_color = i%3;
			paint.setColor(color[idx_color]);
			map = aMap.get(i);
			String my_price = map.get("PRICE");
			if(my_price.equals("")){
				my_price = "0";
			}
			float fprice = Float.parseFloat(my_price);
			top = bottom;
			bottom = top + icon_height;
			// Bar length is proportional to the largest category: max 500, amount 250 and width
			// 100 give a bar ending at 50.
			right = (fprice/max)*width;
			rect.set(left, top, right - 1, bottom);
			//裡面長方形
			canvas.drawRect(rect, paint);
			// Share of the total, truncated: 250 of 900 gives 27.
			int percentage = (int) (100.0f*fprice/total);

			cat_name = map.get("NAME");
			// Names longer than two characters are cut to two plus ".".
			if(cat_name.length() > 2){
				cat_name = cat_name.substring(0, 2) + ".";
			}

			text = cat_name + " " + percentage + "%";
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setTextSize(rs.getDimension(R.dimen.font_9_size));
			paint.setStrokeWidth(1);
			//畫上類別跟價錢
			paint.getTextBounds(text, 0, 1, r);
			canvas.drawText(text, left, top + r.height(), paint);
			canvas.drawText(my.my_num_fmt(fprice), left, top + padding + r.height(), paint);
			// Stops as soon as another row of icon_height would not fit, so categories beyond the
			// image height are not drawn.
			if(bottom + icon_height > height){
				//超出範圍
				break;
			}
		}
		// The total of all categories (including undrawn ones) is written below the last drawn
		// row.
		text = my.my_num_fmt(total);
		paint.setTextSize(rs.getDimension(R.dimen.font_10_size));
		paint.setColor(Color.BLUE);
		canvas.drawText(text, left, bottom + r.height(), paint);

		m_img_right.setVisibility(View.VISIBLE);
		m_img_right.setImageBitmap(bg);
	}

	public void fill_uid(){//登入列用戶引動式清單
		// Lists every user id from USR_INFO in order; enable_controls hides the user list and
		// selects registration when this leaves it empty.
		if(adpUID == null){
			adpUID = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		}

		sql = "select * ";
		sql += "from USR_INFO a ";
		sql += "where 1=1 ";
		sql += "order by uid ";
		Cursor cur = db.mydb_query(sql);
		adpUID.clear();
		while(cur.moveToNext()){
			String uid = db.get_data(cur, "UID");
			adpUID.add(uid);
		}
		db.mydb_close_cursor(cur);
		adpUID.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

		spUID.setAdapter(adpUID);
		spUID.setOnItemSelectedListener(uidListener);
	}

	public void fill_lang(){ //填滿
		if(adpLang == null){
			adpLang = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		}

		sql = "select * ";
		sql += "from APP_MAP a ";
		sql += "where 1=1 ";
		sql += "and map_id = 'LANG' ";
		sql += "order by map_order ";
		Cursor cur = db.mydb_query(sql);
		adpLang.clear();

		// One row per language in APP_MAP, with names taken from the MAP_NAME_xx column of the
		// current language index.
		String[][] a = new String[cur.getCount()][2];
		int idx = 0;
		String col_name = "MAP_NAME_" + my.get_lang_idx();

		if(cur.moveToFirst()){
			do{
				a[idx][0] = db.get_data(cur, col_name);
				a[idx][1] = db.get_data(cur, "MAP_VAL");
				adpLang.add(a[idx][0]);
				idx = idx + 1;
			}while(cur.moveToNext());
		}
		aLang = a;
		db.mydb_close_cursor(cur);
		adpLang.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

		spLang.setAdapter(adpLang);
		String lang_idx = my.get_lang_idx();
		if(lang_idx.equals("")){
			lang_idx = "02"; //default to zh_TW
		}
		// Selects position index minus one, e.g. "02" selects the second row, so it relies on
		// map_order listing languages in index order.
		spLang.setSelection(Integer.parseInt(lang_idx)-1, false);
	}

	/**
	 * Brings an older database up to g_db_version: tables are created from bundled .sql assets,
	 * columns are added with ALTER TABLE and filled, and seed rows are loaded when a marker query
	 * counts none.
	 */
	public void update_database() {//SQL升級
		try{
			String ver_code = db.get_sys_var(my.SYS_NAME, "DB_VERSION", false);
			// A missing DB_VERSION counts as 0, so every step is checked on a database that never
			// stored one.
			if(ver_code.equals("")){
				ver_code = "0";
			}

			double new_ver_code = Double.parseDouble(ver_code);
			double cur_ver_code = Double.parseDouble(g_db_version);
			if(new_ver_code >= cur_ver_code){
				return;
			}

			// Each step tests for its table, column or marker row first, so steps already applied
			// are skipped on later runs.
			if (!db.is_table_exists("MAP_DATA")) { // create MAP_DATA
				sql = my.stream2string(getAssets().open("MAP_DATA" + ".sql"));
				db.mydb_exec(sql);
			}
			if (!db.is_table_exists("APP_STOCK")) { // create APP_STOCK
				sql = my.stream2string(getAssets().open("APP_STOCK" + ".sql"));
				db.mydb_exec(sql);
			}
			if (!db.is_table_exists("ERM_CART")) { // create ERM_CART
				sql = my.stream2string(getAssets().open("ERM_CART" + ".sql"));
				db.mydb_exec(sql);
			}

			//ERM_DATA
			if (!db.is_column_exists("ERM_DATA", "STK_ACC_ID")) { // ERM_DATA, STK_ACC_ID
				// A new column is filled right after it is added because these ALTER statements
				// give no default: existing rows get '0', MNY_PRICE or 'TWD'.
				sql = "alter table " + "ERM_DATA" + " add " + "STK_ACC_ID" + " INTEGER ";
				db.mydb_exec(sql);
				sql = "update " + "ERM_DATA" + " set " + "STK_ACC_ID" + " = '0' ";
				db.mydb_exec(sql);
			}

			//ACM_DATA
			if (!db.is_column_exists("ACM_DATA", "MNY_PRICE_IN")) { // ACM_DATA, MNY_PRICE_IN
				sql = "alter table " + "ACM_DATA" + " add " + "MNY_PRICE_IN" + " REAL ";
				db.mydb_exec(sql);
				sql = "update " + "ACM_DATA" + " set " + "MNY_PRICE_IN" + " = MNY_PRICE ";
				db.mydb_exec(sql);
			}

			//ACM_INFO
			if (!db.is_column_exists("ACM_INFO", "ACC_CURY")) { // ACM_INFO, ACC_CURY
				sql = "alter table " + "ACM_INFO" + " add " + "ACC_CURY" + " TEXT ";
				db.mydb_exec(sql);
				sql = "update " + "ACM_INFO" + " set " + "ACC_CURY" + " = 'TWD' ";
				db.mydb_exec(sql);
			}

			//APP_CURY
			if (!db.is_table_exists("APP_CURY")) {
				sql = my.stream2string(getAssets().open("APP_CURY" + ".sql"));
				db.mydb_exec(sql);
			}

			// A null or "0" count means the currency table is empty, so the APP_CURY_DATA script
			// is run.
			sql = "select count(*) from app_cury ";
			String get_sql = db.get_sql_val(sql);
			if(get_sql == null || get_sql.equals("0")){
				sql = my.stream2string(getAssets().open("APP_CURY_DATA" + ".sql"));
				// Scripts are split on ";" and line breaks are removed; empty pieces, such as the
				// text after the last semicolon, are skipped.
				String[] a = sql.split(";");
				for(int i = 0; i < a.length; i ++){
					sql = a[i];
					sql = sql.replace("\r\n", "");
					if(sql.equals("")){
						continue;
					}
					db.mydb_exec(sql);
				}
			}

			//APP_MAP
			sql = "select count(*) from app_map where map_id = 'ACM.ACC_CURY' ";
			get_sql = db.get_sql_val(sql);
			if(get_sql == null || get_sql.equals("0")){
				sql = my.stream2string(getAssets().open("APP_MAP_CURY" + ".sql"));
				String[] a = sql.split(";");
				for(int i = 0; i < a.length; i ++){
					sql = a[i];
					sql = sql.replace("\r\n", "");
					if(sql.equals("")){
						continue;
					}
					db.mydb_exec(sql);
				}
			}

			//SYS_INFO
			sql = "update sys_info set upd_usn = rec_usn where upd_usn <> rec_usn ";
			db.mydb_exec(sql);
			//APP_MAP
			sql = "select count(*) from app_map where map_id = 'AHYA.INVEST_TYPE' ";
			get_sql = db.get_sql_val(sql);
			if(get_sql == null || get_sql.equals("0")){
				sql = my.stream2string(getAssets().open("APP_MAP_INV_TYPE" + ".sql"));
				String[] a = sql.split(";");
				for(int i = 0; i < a.length; i ++){
					sql = a[i];
					sql = sql.replace("\r\n", "");
					if(sql.equals("")){
						continue;
					}
					db.mydb_exec(sql);
				}
			}

			//ACM_INFO
			if (!db.is_column_exists("ACM_INFO", "CARD_CUTDATE")) { // ACM_INFO, CARD_CUTDATE
				sql = "alter table " + "ACM_INFO" + " add " + "CARD_CUTDATE" + " INTEGER ";
				db.mydb_exec(sql);
				sql = "update " + "ACM_INFO" + " set " + "CARD_CUTDATE" + " = '1' ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_INFO", "CARD_PRICE")) { // ACM_INFO, CARD_PRICE
				sql = "alter table " + "ACM_INFO" + " add " + "CARD_PRICE" + " REAL ";
				db.mydb_exec(sql);
				sql = "update " + "ACM_INFO" + " set " + "CARD_PRICE" + " = '0' ";
				db.mydb_exec(sql);
			}

			//ACM_DATA
			if (!db.is_column_exists("ACM_DATA", "INV_NO")) { // ACM_DATA, INV_NO
				sql = "alter table " + "ACM_DATA" + " add " + "INV_NO" + " TEXT default ''";
				db.mydb_exec(sql);
				sql = "alter table " + "ACM_DATA" + " add INV_PRICE REAL default 0";
				db.mydb_exec(sql);
				sql = "alter table " + "ACM_DATA" + " add INV_QTY INTEGER default 0";
				db.mydb_exec(sql);
				sql = "alter table " + "ACM_DATA" + " add INV_STATUS INTEGER default -1";
				db.mydb_exec(sql);
				sql = "alter table " + "ACM_DATA" + " add INV_RSN INTEGER default 0";
				db.mydb_exec(sql);
			}

			//APP_MAP
			sql = "select count(*) from app_map where sn = 2049 ";
			get_sql = db.get_sql_val(sql);
			if(get_sql == null || get_sql.equals("0")){
				sql = my.stream2string(getAssets().open("APP_MAP_INV_TYPE_01" + ".sql"));
				String[] a = sql.split(";");
				for(int i = 0; i < a.length; i ++){
					sql = a[i];
					sql = sql.replace("\r\n", "");
					if(sql.equals("")){
						continue;
					}
					db.mydb_exec(sql);
				}
				sql = "update ACM_DATA set INV_STATUS = '-1' ";
				db.mydb_exec(sql);
				sql = "update ACM_DATA set INV_RSN = '0' ";
				db.mydb_exec(sql);
				sql = "update ACM_DATA set MNY_INTEREST = '0' ";
				db.mydb_exec(sql);
				sql = "alter table ACM_DATA add PROC_RSN INTEGER default 0";
				db.mydb_exec(sql);
				sql = "alter table ACM_DATA add PROFIT_RSN INTEGER default 0";
				db.mydb_exec(sql);
			}

			//ACM_DATA
			if (!db.is_column_exists("ACM_DATA", "PROC_RSN")) { // ACM_DATA, PROC_RSN
				sql = "alter table ACM_DATA add " + "PROC_RSN" + " INTEGER default 0";
				db.mydb_exec(sql);
				sql = "update ACM_DATA set INV_STATUS = '-1' ";
				db.mydb_exec(sql);
				sql = "update ACM_DATA set INV_RSN = '0' ";
				db.mydb_exec(sql);
				sql = "update ACM_DATA set MNY_INTEREST = '0' ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_DATA", "PROFIT_RSN")) { // ACM_DATA, PROFIT_RSN
				sql = "alter table ACM_DATA add " + "PROFIT_RSN" + " INTEGER default 0";
				db.mydb_exec(sql);
			}

			//ERM_BGT
			if (!db.is_column_exists("ERM_BGT", "BGT_01")) { // ERM_BGT, BGT_xx
				// Adds BGT_00 to BGT_12 (13 columns); BGT_01 to BGT_12 hold months and BGT_00 the
				// year total.
				for (int i = 0; i <= 12; i ++){ // bgt_00
					String field = "BGT_" + String.format("%02d", i);
					sql = "alter table ERM_BGT add " + field + " REAL default 0";
					db.mydb_exec(sql);
				}

				// Existing category budgets ('C') copy their single bgt value into every month,
				// and BGT_00 becomes twelve times it.
				sql = "update " + "ERM_BGT" + " set ";
				sql += " bgt = bgt ";
				for (int i = 1; i <= 12; i ++){
					sql += ", bgt_" + String.format("%02d", i) + " = bgt ";
				}
				sql += "where bgt_type = 'C' ";
				db.mydb_exec(sql);
				sql = "update " + "ERM_BGT" + " set ";
				sql += " bgt = bgt ";
				sql += ", bgt_00 = bgt*12 ";
				sql += "where bgt_type = 'C' ";
				db.mydb_exec(sql);

				sql = "select count(*) from " + "ERM_BGT" + " where bgt_type = 'C' ";
				String fnt_count = db.get_sql_val(sql);
				// With no category budgets, each monthly ('M') row is turned into a category row:
				// the user's lowest-numbered active category gets that month's amount, inserting
				// the yearly row first if it does not exist.
				if(fnt_count.equals("0")){
					sql = "select * from " + "ERM_BGT" + " where bgt_type = 'M' ";
					Cursor cur = db.mydb_query(sql);
					while(cur.moveToNext()){
						String fnt_year = db.get_data(cur, "BGT_YEAR");
						// The month column name is "bgt_" plus BGT_MONTH, so a month stored as
						// "03" targets bgt_03.
						String fnt_month = "bgt_" + db.get_data(cur, "BGT_MONTH");
						String fnt_bgt = db.get_data(cur, "BGT");
						String fnt_usn = db.get_data(cur, "UPD_USN");

						String fnt_cat = db.get_sql_val("select SN from APP_CAT where is_active = 'T' and upd_usn = '" + fnt_usn + "' order by sn ");
						sql = "select count(*) from ERM_BGT where bgt_year = '" + fnt_year + "' and bgt_type = 'C' and cat_id = '" + fnt_cat + "' ";
						fnt_count = db.get_sql_val(sql);
						if(fnt_count.equals("0")){
							sql = "insert into " + "ERM_BGT" + " (";
							sql += " " + mydb.g_db_fix_fields + " ";
							sql += ", sn, is_active, bgt_year, bgt_type, cat_id, " + fnt_month + " ";
							sql += " ) values (";
							sql += " " + mydb.g_db_fix_values + " ";
							sql += ", '" + fnt_usn + "', '" + fnt_usn + "' ";
							sql += ", '" + my.get_min_sn("ERM_BGT") + "' ";
							sql += ", 'T' ";
							sql += ", '" + fnt_year + "' ";
							sql += ", 'C' ";
							sql += ", '" + fnt_cat + "' ";
							sql += ", '" + fnt_bgt + "' ";
							sql += ")";
						}else{
							sql = "update " + "ERM_BGT" + " set ";
							sql += " " + fnt_month + " = '" + fnt_bgt + "' ";
							sql += "where bgt_year = '" + fnt_year + "' ";
							sql += "and cat_id = '" + fnt_cat + "' ";
							sql += "and bgt_type = 'C' ";
							sql += "and upd_usn = '" + fnt_usn + "' ";
						}
						db.mydb_exec(sql);
					}
					db.mydb_close_cursor(cur);
					// The year total is then the sum of the twelve month columns of each category
					// row.
					sql = "update " + "ERM_BGT" + " set ";
					sql += " bgt_00 = 0 ";
					for (int i = 1; i <= 12; i ++){
						sql += " + bgt_" + String.format("%02d", i) + " ";
					}
					sql += "where bgt_type = 'C' ";
					db.mydb_exec(sql);
				}
			}

			if(!db.is_table_exists("FILE_UPLOAD")){ //create FILE_UPLOAD
				sql = my.stream2string(getAssets().open("FILE_UPLOAD" + ".sql"));
				db.mydb_exec(sql);
			}

			if (!db.is_column_exists("ERM_DATA", "EX_RATE")) { // ERM_DATA, EX_RATE
				sql = "alter table " + "ERM_DATA" + " add " + "EX_RATE" + " REAL default 1";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_DATA", "EX_RATE")) { // ACM_DATA, EX_RATE
				sql = "alter table " + "ACM_DATA" + " add " + "EX_RATE" + " REAL default 1";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ERM_CART", "EX_RATE")) { // ERM_CART, EX_RATE
				sql = "alter table " + "ERM_CART" + " add " + "EX_RATE" + " REAL default 1";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ERM_DATA", "PROJECT")) { // ERM_DATA, PROJECT
				sql = "alter table " + "ERM_DATA" + " add " + "PROJECT" + " TEXT ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_DATA", "PROJECT")) { // ACM_DATA, PROJECT
				sql = "alter table " + "ACM_DATA" + " add " + "PROJECT" + " TEXT ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_INFO", "PROJECT")) { // ACM_INFO, PROJECT
				sql = "alter table " + "ACM_INFO" + " add " + "PROJECT" + " TEXT ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_DATA", "INV_TYPE")) { // ACM_DATA, INV_TYPE
				sql = "alter table " + "ACM_DATA" + " add " + "INV_TYPE" + " TEXT default 'N' ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ACM_DATA", "INV_PER")) { // ACM_DATA, INV_PER
				sql = "alter table " + "ACM_DATA" + " add " + "INV_PER" + " REAL default 1 ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("APP_FIELD", "SUM_TYPE")) { // APP_FIELD, SUM_TYPE
				sql = "alter table " + "APP_FIELD" + " add " + "SUM_TYPE" + " TEXT default 'avg' ";
				db.mydb_exec(sql);
			}

			sql = "select count(*) from app_map where map_id = 'AHYA.SUM_TYPE' ";
			get_sql = db.get_sql_val(sql);
			if(get_sql == null || get_sql.equals("0")){
				sql = my.stream2string(getAssets().open("APP_MAP_01" + ".sql"));
				String[] a = sql.split(";");
				for(int i = 0; i < a.length; i ++){
					sql = a[i];
					sql = sql.replace("\r\n", "");
					if(sql.equals("")){
						continue;
					}
					db.mydb_exec(sql);
				}
			}

			// populate blank to false flag
			sql = "update APP_FIELD set is_detail = 'F' where is_detail = '' ";
			db.mydb_exec(sql);
			sql = "update APP_FIELD set is_req = 'F' where is_req = '' ";
			db.mydb_exec(sql);

			if (!db.is_column_exists("APP_FIELD", "IS_1")) { // APP_FIELD, IS_1
				sql = "alter table " + "APP_FIELD" + " add " + "IS_1" + " TEXT default 'F' ";
				db.mydb_exec(sql);
				sql = "alter table " + "APP_FIELD" + " add " + "IS_2" + " TEXT default 'T' ";
				db.mydb_exec(sql);
				sql = "alter table " + "APP_FIELD" + " add " + "IS_3" + " TEXT default 'F' ";
				db.mydb_exec(sql);
				sql = "alter table " + "APP_FIELD" + " add " + "IS_4" + " TEXT default 'F' ";
				db.mydb_exec(sql);
				sql = "alter table " + "APP_FIELD" + " add " + "IS_5" + " TEXT default 'F' ";
				db.mydb_exec(sql);
			}

			if (!db.is_column_exists("ACM_DATA", "TPL_NAME")) { // ACM_DATA, TPL_NAME
				sql = "alter table " + "ACM_DATA" + " add " + "TPL_NAME" + " TEXT default '' ";
				db.mydb_exec(sql);
				sql = "alter table " + "ACM_DATA" + " add " + "I_ORDER" + " REAL default 1 ";
				db.mydb_exec(sql);
				sql = "alter table " + "ERM_DATA" + " add " + "TPL_NAME" + " TEXT default '' ";
				db.mydb_exec(sql);
				sql = "alter table " + "ERM_DATA" + " add " + "I_ORDER" + " REAL default 1 ";
				db.mydb_exec(sql);
				// Preset rows (is_active 'P') move their template name and order from inv_no and
				// blg_cnt into the new columns, which are then cleared.
				sql = "update " + "ERM_DATA" + " set ";
				sql += "tpl_name = inv_no, i_order = blg_cnt ";
				sql += ", upd_time = " + mydb.g_datetime_now + " ";
				sql += "where is_active = 'P' ";
				db.mydb_exec(sql);
				sql = "update " + "ERM_DATA" + " set ";
				sql += "inv_no = '', blg_cnt = 0 ";
				sql += "where is_active = 'P' ";
				db.mydb_exec(sql);
			}

			sql = "select count(*) from app_map where sn = '16276' ";
			get_sql = db.get_sql_val(sql);
			if(get_sql == null || get_sql.equals("0")){
				sql = my.stream2string(getAssets().open("APP_MAP_02" + ".sql"));
				String[] a = sql.split(";");
				for(int i = 0; i < a.length; i ++){
					sql = a[i];
					sql = sql.replace("\r\n", "");
					if(sql.equals("")){
						continue;
					}
					db.mydb_exec(sql);
				}
			}

			if (!db.is_column_exists("ERM_DATA", "INV_RAW")) { // ERM_DATA, INV_RAW
				sql = "alter table " + "ERM_DATA" + " add " + "INV_RAW" + " TEXT default '' ";
				db.mydb_exec(sql);
			}
			if (!db.is_column_exists("ERM_DATA", "INV_DETAIL")) { // ERM_DATA, INV_DETAIL
				sql = "alter table " + "ERM_DATA" + " add " + "INV_DETAIL" + " TEXT default '' ";
				db.mydb_exec(sql);
			}

			//update last version code to database
			db.set_sys_var(my.SYS_NAME, "DB_VERSION", g_db_version, false);
		}catch (Exception e) {
			// Any failure stops the remaining steps and DB_VERSION is not written, so the whole
			// sequence is tried again on the next start.
			e.printStackTrace();
			my.log(LOG_TAG + "update_database", e.getMessage());
		}
	}

	/**
	 * Runs once: after my.DB_PATH exists it returns at once; the first time, it creates that
	 * folder and moves every readable .db file from /sdcard/database/ into it.
	 */
	public void move_database(){ //移動資料庫
		File db_src = null;
		String fname = "";
		File folder = new File(my.APP_PATH);

		if(!folder.exists()){
			my.create_folder(my.APP_PATH);
		}
		folder = new File(my.DB_PATH);
		if(folder.exists()){
			return;
		}
		my.create_folder(my.DB_PATH);
		folder = new File("/sdcard/database/");

		if(!folder.exists()){
			return;
		}
		File[] fs = folder.listFiles();
		for(int i = 0; i < fs.length; i ++){
			db_src = fs[i];

			if(db_src.isFile() && db_src.canRead() && db_src.getName().toLowerCase().endsWith(".db")){
				fname = my.DB_PATH + db_src.getName();
				my.copy_file(db_src.getPath(), fname);
				// Each source file is deleted after my.copy_file.
				db_src.delete();
			}
		}

		//remove old folder if exists and empty
		if(folder.exists()){
			// File.delete removes a folder only when it is empty, so any file not moved keeps the
			// old folder.
			folder.delete();
		}
	}

	public boolean init_database(){
		// Lookup order is my.DB_PATH, then the internal folder; only when neither has dordetec.db
		// is a new file copied from the bundled asset.
		String internal_path = "/data/data/" + getPackageName() + "/database/";
		File fsd = new File(my.DB_PATH + "dordetec.db");
		File fin = new File(internal_path + "dordetec.db");
		if(fsd.exists()){
			g_db_path = my.DB_PATH;
			g_db_file = g_db_path + "dordetec.db";
		}else if(fin.exists()){
			g_db_path = internal_path;
			g_db_file = g_db_path + "dordetec.db";
		}else{
			File file = null;
			boolean bTF = false;
			try{
				String sdStatus = Environment.getExternalStorageState();      
				// Without mounted external storage the database goes to the internal folder, which
				// is created if missing.
				if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {// SD card is nonexistent
					g_db_path = internal_path;
					g_db_file = g_db_path + "dordetec.db";
					if(!fin.exists()){
						file = new File(internal_path);
						if(!file.exists()){
							file.mkdir();
						}
						bTF = create_database(g_db_path);
					}else{
						bTF = true;
					}

					my.show_toast(this, "Apply internal storage", Toast.LENGTH_LONG);
					if(!bTF){
						my.show_msg(dordetec.this, "", getString(R.string.db_file_not_found));
						return false;
					}
				}else{// if SD card is exists
					// With external storage present the file is created in my.DB_PATH, falling
					// back to the internal folder if the storage directory does not exist.
					file = Environment.getExternalStorageDirectory();
					if(file.exists()){
						file = new File(my.DB_PATH);
						if(!file.exists()){
							file.mkdir();
						}
						g_db_path = my.DB_PATH;
						g_db_file = g_db_path + "dordetec.db";
					}else{ //如果內置 cannot mount /sdcard, apply internal storage
						file = new File(internal_path);
						if(!file.exists()){
							file.mkdir();
						}
						g_db_path = internal_path;
						g_db_file = g_db_path + "dordetec.db";
					}
					bTF = create_database(g_db_path);
					if(!bTF){
						my.show_msg(dordetec.this, "", getString(R.string.db_file_not_found));
						return false;
					}
				}
			}catch(Exception e){
				my.show_msg(dordetec.this, "", getString(R.string.db_file_not_found));
				my.log(LOG_TAG + "init_database", e.getMessage());
				return false;
			}
		}

		// db is assigned only when a database file was found or created; force_lang and onRestart
		// test it for null.
		db = new mydb();
		return true;
	}

	public void enable_controls(){//控制
		// Two opposite visibilities: the login form uses ctrl_view and the function list uses
		// ctrl_View, so exactly one of them shows.
		boolean not_login = my.get_conf("auth", "F").equals("F") ? true:false;
		int ctrl_view = 0, ctrl_View = 0;
		if(not_login){
			ctrl_view = View.VISIBLE;
			ctrl_View = View.GONE;
			findViewById(R.id.hsvFav).setVisibility(View.GONE);
			fill_uid();
			fill_lang();
		}else{
			ctrl_view = View.GONE;
			ctrl_View = View.VISIBLE;
			create_fav();
		}

		// No known user ids means first use: the user list and new-password rows are hidden and
		// registration is selected.
		if(spUID.getCount() == 0){
			spUID.setVisibility(View.GONE);
			findViewById(R.id.lUIDList).setVisibility(View.GONE);
			findViewById(R.id.lPWD_NEW).setVisibility(View.GONE);
			txtPWDNew.setVisibility(View.GONE);
			rgFunc.check(R.id.rbRegUsr);
		}else{
			spUID.setVisibility(ctrl_view);
			findViewById(R.id.lUIDList).setVisibility(ctrl_view);
			txtPWDNew.setVisibility(ctrl_view);
			findViewById(R.id.lPWD_NEW).setVisibility(ctrl_view);
			rgFunc.check(R.id.rbLogin);
		}

		txtUID.setVisibility(ctrl_view);
		txtPWD.setVisibility(ctrl_view);
		txtEMail.setVisibility(ctrl_view);

		findViewById(R.id.lUID).setVisibility(ctrl_view);
		findViewById(R.id.lPWD).setVisibility(ctrl_view);
		findViewById(R.id.lEMail).setVisibility(ctrl_view);

		rgFunc.setVisibility(ctrl_view);
		btnSubmit.setVisibility(ctrl_view);
		findViewById(R.id.lLang).setVisibility(ctrl_view);
		spLang.setVisibility(ctrl_view);
		lvData.setVisibility(ctrl_View);

		// The form's field set depends on the selected function, so toggle_ctrls runs whenever the
		// form is shown.
		if(ctrl_view == View.VISIBLE){
			toggle_ctrls();
		}
	}

	protected void onDestroy(){
		super.onDestroy();
		// Goes through exit(), so this is the first or second press depending on m_exit.
		exit();
	}

	public void exit(){
		if(m_exit){
			do_exit();
			return;
		}
		m_exit = true;
		my.show_toast(this, getString(R.string.do_exit), Toast.LENGTH_SHORT);
	}

	public void do_exit(){
		// A batch task still running is cancelled before the database is closed.
		if(m_batch_run != null){
			if(m_batch_run.getStatus() != AsyncTask.Status.FINISHED){
				m_batch_run.cancel(true);
			}
		}
		my.purge_temp_data();
		// With "wgt_update_exit" set, two REFRESH broadcasts go to the widget classes named in
		// my.WGT_PKG_NAME so they redraw.
		if(my.get_conf("wgt_update_exit", "F").equals("T")){
			Intent my_wgt = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
			my_wgt.setClassName(my.WGT_PKG_NAME, my.WGT_PKG_NAME + ".ahya_widget");
			my_wgt.setAction("REFRESH");
			sendBroadcast(my_wgt);

			my_wgt = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
			my_wgt.setClassName(my.WGT_PKG_NAME, my.WGT_PKG_NAME + ".ahya_widget_1x1");
			my_wgt.setAction("REFRESH");
			sendBroadcast(my_wgt);
		}
		db.mydb_close();
		System.gc();
		finish();
		// Ends the process, so every static field here starts fresh on the next launch.
		System.exit(0);
	}

	public void logout(){//登出
		// Clears the password fields, charts and status pages, then enable_controls picks the form
		// or the menu from the "auth" setting.
		my.init();
		txtPWD.setText("");
		txtPWDNew.setText("");
		m_img.setVisibility(View.GONE);
		m_img_right.setVisibility(View.GONE);
		m_status.clear();
		enable_controls();
		my.set_title(this, "");
	}

	/**
	 * Returns false and writes the reason to the status line at the first failing rule; func is 0
	 * for login or the string id of register, chg_pwd or fgt_pwd.
	 */
	public boolean check_input(int func){//檢查字樣
		String uid = my.get_ctrl_val(txtUID, "", null) + "";
		String pwd = my.get_ctrl_val(txtPWD, "", null) + "";
		String pwd_new = my.get_ctrl_val(txtPWDNew, "", null) + "";
		String email  = my.get_ctrl_val(txtEMail, "", null) + "";

		String auto_pwd = db.get_sys_var(my.SYS_NAME, "IS_AUTO_PWD", false);
		if(auto_pwd.equals("")){
			auto_pwd = "F";
		}

		if(uid.length() == 0){
			status.setText(getString(R.string.pls_input) + " [" + getString(R.string.uid) + "]");
			return false;
		}
		// User ids may not contain a space, &, ' or ".
		if(uid.contains(" ") || uid.contains("&") || uid.contains("'") || uid.contains("\"")){
			status.setText(getString(R.string.not_allow_chars) + " [" + getString(R.string.uid) + "]");
			return false;
		}

		// A password is needed unless IS_AUTO_PWD is "T" or the function is forgotten password.
		if(pwd.length() == 0 && auto_pwd.equals("F") && func != R.string.fgt_pwd){
			status.setText(getString(R.string.pls_input) + " [" + getString(R.string.pwd) + "]");
			return false;
		}

		if(func == R.string.chg_pwd){
			if(pwd_new.length() == 0){
				status.setText(getString(R.string.pls_input) + " [" + getString(R.string.pwd_new) + "]");
				return false;
			}
		}

		if(func == R.string.fgt_pwd){ //忘記密碼
			if(email.length() == 0 || uid.equals("")){
				status.setText(getString(R.string.pls_input) + " [" + getString(R.string.e_mail) + "]");
				return false;
			}
		}

		if(func == R.string.register){
			if(email.length() == 0 || !email.contains("@") || !email.contains(".") || 
					email.endsWith(".") || email.endsWith("@") || email.startsWith(".") || email.startsWith("@")){
				String msg = getString(R.string.pls_input) + " [" + getString(R.string.e_mail) + "]";
				msg += "\n" + getString(R.string.email_fail);
				status.setText(msg);
				return false;
			}
			if(email.contains(" ") || email.contains("&") || email.contains("'") || email.contains("\"")){
				status.setText(getString(R.string.not_allow_chars) + " [" + getString(R.string.e_mail) + "]");
				return false;
			}
		}
		return true;
	}

	public void login(){//用戶登入
		if(!check_input(0)){
			return;
		}
		String uid = txtUID.getText().toString();
		String pwd = txtPWD.getText().toString();
		// The typed password is passed to my.check_login as my.my_md5 of its text; with
		// IS_AUTO_PWD "T" the PWD stored in USR_INFO for that user id is passed instead.
		pwd = my.my_md5(pwd);
		String auto_pwd = db.get_sys_var(my.SYS_NAME, "IS_AUTO_PWD", false);
		if(auto_pwd.equals("T")){
			pwd = db.get_sql_val("select pwd from USR_INFO where uid = '" + uid + "'");
		}

		boolean bn = my.check_login(uid, pwd);
		String title = "";
		if(bn){
			title += getString(R.string.welcome) + " " + my.get_conf("uid", "");
		}else{
			title += getString(R.string.login_fail);
			title += "\n" + getString(R.string.pls_check_uid_pwd);
			title += "\n" + getString(R.string.first_time);
		}

		my.set_title(this, "");
		// Only a successful login enables gestures and loads the home data; enable_controls runs
		// either way.
		if(bn){
			enable_gesture();
			my.push_act_map(null, this.getClass().getSimpleName());
			init_data();
		}
		enable_controls();
		status.setText(title);
	}

	public boolean auto_login(){//自行登入
		boolean bn = false;
		// Needs IS_AUTO_LOGIN "T" and an AUTO_UID; either missing returns false before the
		// controls are touched, so loading() shows them.
		if(!db.get_sys_var(my.SYS_NAME, "IS_AUTO_LOGIN", false).equals("T")){
			return bn;
		}

		String auto_uid = db.get_sys_var(my.SYS_NAME, "AUTO_UID", false);
		String title = "";
		if(auto_uid.equals("")){
			return bn;
		}
		sql = "select * ";
		sql += "from USR_INFO where sn = '" + auto_uid + "' ";
		Cursor cur = db.mydb_query(sql);

		if(cur.moveToFirst()){
			String uid = db.get_data(cur, "UID");
			String pwd = db.get_data(cur, "PWD");
			// The stored PWD column is passed to my.check_login as it is, without my.my_md5.
			bn = my.check_login(uid, pwd);
			if(bn){
				title += getString(R.string.welcome) + " " + my.get_conf("uid", "");
			}else{
				title += getString(R.string.login_fail);
				title += " " + getString(R.string.first_time);
			}
		}
		db.mydb_close_cursor(cur);

		status.setText(title);
		// A launch with a function id skips init_data here; onActivityResult loads it when that
		// form returns.
		if(bn && g_launch_id == 0){
			init_data();
		}
		enable_controls();
		return bn;
	}

	public void sync(String sync_func){//同步資料庫
		//check first
		if(sync_func.equals(my.REG_REGISTER) && !check_input(R.string.register)){
			my.show_progress(dordetec.this, "", false);
			return;
		}
		if(sync_func.equals(my.REG_CHGPWD) && !check_input(R.string.chg_pwd)){
			my.show_progress(dordetec.this, "", false);
			return;
		}
		if(sync_func.equals(my.REG_FGTPWD) && !check_input(R.string.fgt_pwd)){
			my.show_progress(dordetec.this, "", false);
			return;
		}
		// Without a connection a dialog offers the wireless settings screen, and nothing is sent.
		if(!my.is_connect(this)){
			AlertDialog.Builder builder = new AlertDialog.Builder(dordetec.this);
			builder.setMessage(getString(R.string.pls_connect));

			builder.setPositiveButton(getString(R.string.config),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent (android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				} 
			});

			builder.show();
			my.show_progress(dordetec.this, "", false);
			return;
		}
		// Change password sends an empty e-mail.
		String email = my.get_ctrl_val(txtEMail, "", null) + "";
		if(sync_func.equalsIgnoreCase(my.REG_CHGPWD)){
			email = "";
		}

		// Passwords travel as my.my_md5 hashes (ukey and nkey), the user id and e-mail are
		// URL-encoded, and deli=@@ sets the field separator expected in the reply.
		String url = my.URL_APP + "?";
		url += "uid=" + my.urlencode(my.get_ctrl_val(txtUID, "", null));
		url += "&ukey=" + my.my_md5(my.get_ctrl_val(txtPWD, "", null) + "");
		url += "&nkey=" + my.my_md5(my.get_ctrl_val(txtPWDNew, "", null) + "");
		url += "&email=" + my.urlencode(email);
		url += "&act=" + sync_func;
		url += "&lang_idx=" + my.get_ctrl_val(spLang, "02", aLang);
		url += "&deli=@@";

		HttpPost post = new HttpPost(URI.create(url));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse resp = client.execute(post);
			String result = EntityUtils.toString(resp.getEntity());

			// The reply is cut at its first ";" and split on "@@": "15@@a@@b@@c" gives user number
			// "15", password "b" and sync time "c"; the second field is not used here.
			if(result.contains("@@")){
				result = result.split(";")[0];
				String[] rs = result.split("@@");
				// A first field of "-1" or empty is a refusal, reported per function: bad
				// password, unknown e-mail, or a user id that already exists.
				if(rs[0].equals("-1") || rs[0].equals("") || rs[0] == null){
					String msg = "";
					if(sync_func.equalsIgnoreCase(my.REG_CHGPWD)){
						msg = getString(R.string.chg_pwd) + " " + getString(R.string.fail);
						msg += "\n" + getString(R.string.pwd_fail);
					}else if(sync_func.equalsIgnoreCase(my.REG_FGTPWD)){
						msg = getString(R.string.fgt_pwd) + " " + getString(R.string.fail);
						msg += "\n" + getString(R.string.fgtpwd_fail);
					}else{
						msg = getString(R.string.register) + " " + getString(R.string.fail);
						msg += "\n" + getString(R.string.uid_exists);
					}
					my.show_progress(dordetec.this, "", false);
					my.show_msg(dordetec.this, "", msg);
					return;
				}else if(rs.length < 4){
					my.show_progress(dordetec.this, "", false);
					String msg = getString(R.string.register) + " " + getString(R.string.fail);
					my.show_msg(dordetec.this, "", msg);
					return;
				}

				String fcnt = "";
				sql = "select count(*) from USR_INFO where sn = " + DatabaseUtils.sqlEscapeString(rs[0]) + " ";
				my.set_conf("usn", rs[0]);
				fcnt = db.get_sql_val(sql);
				String usn = rs[0];
				String uid = my.get_ctrl_val(txtUID, "", null) + "";
				String pwd = rs[2];
				String sync_time = rs[3];

				// An unknown user number gets a new USR_INFO row, becomes the current user and
				// sets first_time to "T"; a known one has its id and password updated.
				if(fcnt.equals("0")){
					sql = "insert into USR_INFO (upd_time, upd_usn, sn, uid, pwd, sync_time) values (";
					sql += " " + mydb.g_datetime_now + " ";
					sql += ", " + DatabaseUtils.sqlEscapeString(usn) + " ";
					sql += ", " + DatabaseUtils.sqlEscapeString(usn) + " ";
					sql += ", " + DatabaseUtils.sqlEscapeString(uid) + " ";
					sql += ", " + DatabaseUtils.sqlEscapeString(pwd) + " ";
					sql += ", " + DatabaseUtils.sqlEscapeString(sync_time) + " ";
					sql += ")";
					db.mydb_exec(sql);
					my.g_usn = usn;
					db.set_sys_var(my.SYS_NAME, "first_time", "T", true);
				}else{
					sql = "update USR_INFO set ";
					sql += " upd_time = " + mydb.g_datetime_now + " ";
					sql += ", uid = " + DatabaseUtils.sqlEscapeString(uid) + " ";
					sql += ", pwd = " + DatabaseUtils.sqlEscapeString(pwd) + " ";
					sql += "where sn = " + DatabaseUtils.sqlEscapeString(usn);
					db.mydb_exec(sql);
				}

				uid = my.get_ctrl_val(txtUID, "", null) + "";
				// Logs in with the password from the reply, then stores the chosen language value
				// as the LANG system variable.
				my.check_login(uid, pwd);

				String lang_id = my.get_ctrl_val(spLang, "TWD", aLang) + "";
				db.set_sys_var(my.SYS_NAME, "LANG", lang_id, true);
				init_data();
				enable_controls();
				// A newly added user is sent straight to the sync form.
				if(fcnt.equals("0")){
					open_form(R.string.sync);
				}
			}else{
				String msg = getString(R.string.register) + " " + getString(R.string.fail);
				my.show_msg(dordetec.this, "", msg);
			}
		}catch (Exception e) {
			my.show_msg(dordetec.this, "", getString(R.string.sync_srv_fail) + ": " + e.getMessage());
			my.log(LOG_TAG + "sync", e.getMessage());
		}

		my.show_progress(dordetec.this, "", false);
	}

	/**
	 * Copies the bundled dordetec_init.db asset to db_path + "dordetec.db" in 1024-byte chunks;
	 * false when either file cannot be opened or the copy throws.
	 */
	public boolean create_database(String db_path){ //建立資料庫
		InputStream is = null;
		OutputStream os = null;
		try{
			is = getAssets().open("dordetec_init.db");
			os = new FileOutputStream(db_path + "dordetec.db");
		}catch(Exception e){
			e.printStackTrace();
			my.log(LOG_TAG + "create_database", e.getMessage());
			return false;
		}
		byte[] buffer = new byte[1024];

		try{
			int length;
			while((length = is.read(buffer))>0){
				os.write(buffer, 0, length);
			}
			os.flush();
			os.close();
			is.close();
		}catch(Exception e){
			e.printStackTrace();
			my.log(LOG_TAG + "create_database", e.getMessage());
			return false;
		}

		return true;
	}

	public void open_form(int func){ //開啟表單
		// A form is refused for a user who is not logged in, except about and config, which then
		// shows the login form instead.
		force_lang();
		m_exit = false;
		String title = getString(R.string.loading);

		if(my.get_conf("auth", "F").equals("F") && func != R.string.about && func != R.string.config){
			logout();
			return;
		}
		// A user who has not synced yet is sent to sync, and a logged-in user without a
		// "func_cury" setting to config, whatever was asked; the progress title names the reason.
		if(my.get_conf("first_time", "F").equals("T") && func != R.string.about && func != R.string.config){
			title += "\n" + getString(R.string.pls_sync_first);
			func = R.string.sync;
		}else if(my.get_conf("func_cury", "").equals("") && my.get_conf("auth", "F").equals("T")){
			title += "\n" + getString(R.string.pls_setup_func_cury);
			func = R.string.config;
		}else{
			title += "\n" + getString(func);
		}
		my.show_progress(this, title, true);

		// Each branch passes a fresh map (app_id, mode and the like) to the target class's static
		// set_map and points the shared Intent at that class; query serves several app_id values.
		Map<String, String> map = new HashMap<String, String>();
		if(func == R.string.about){
			map.put("table", "APP_CAT");
			map.put("app_id", "ERM_DATA");
			map.put("mode", "add");
			about.set_map(map);
			obj.setClass(this, about.class);
		}else if(func == R.string.erm_data){ //一般心得
			map.put("app_id", "ERM_DATA");
			map.put("mode", "add");
			erm_data.set_map(map);
			obj.setClass(this, erm_data.class);
        }else if (func == R.string.qry_acm_info) { //帳戶資料
            map.put("app_id", "ACM_INFO");
            query.set_map(map);
            obj.setClass(this, query.class);
        }else if (func == R.string.qry_acm_data) { //明細資料
            map.put("app_id", "ACM_DATA");
            query.set_map(map);
            obj.setClass(this, query.class);
        }else if(func == R.string.qry_erm_data){ //心得查詢
			map.put("app_id", "ERM_DATA");
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.qry_template){ //查詢功能
			map.put("app_id", "ERM_ACM");
			map.put("template", "P");
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.qry_erm_acm){ //心得明細整合
			map.put("app_id", "ERM_ACM");
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.qry_analysis){
			map.put("app_id", "QRY_ANALYSIS");
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.qry_app_stock){ //股票
			map.put("app_id", "APP_STOCK");
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.qry_app_cury){
			map.put("app_id", "APP_CURY");
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.qry_batch_run){ //執行批次
			map.put("app_id", "APP_MAP");
			map.put("map_id", my.MAP_ID_BATCH);
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.app_cat){//應用_類別
			// qry_style "0", "2" or empty lists items (APP_ITEM); any other value lists categories
			// (APP_CAT).
			String qry_style = my.get_conf("qry_style", "0");
			if(qry_style.equals("") || qry_style.equals("2")){
				qry_style = "0";
			}
			if(qry_style.equals("0")){
				map.put("app_id", "APP_ITEM");
			}else{
				map.put("app_id", "APP_CAT");
			}
			query.set_map(map);
			obj.setClass(this, query.class);
		}else if(func == R.string.acm_info){//帳戶資料
			map.put("app_id", "ACM_INFO");
			map.put("mode", "add");
			acm_info.set_map(map);
			obj.setClass(this, acm_info.class);
		}else if(func == R.string.acm_data){//明細資料
			map.put("app_id", "ACM_DATA");
			map.put("mode", "add");
			acm_data.set_map(map);
			obj.setClass(this, acm_data.class);
		}else if(func == R.string.sync){//用戶同步
			map.put("mode", "sync");
			sync.set_map(map);
			obj.setClass(this, sync.class);
		}else if(func == R.string.erm_bgt){ //預算表
			map.put("mode", "bgt");
			erm_bgt.set_map(map);
			obj.setClass(this, erm_bgt.class);
		}else if(func == R.string.erm_inv){ //發票
			map.put("mode", "inv");
			erm_inv.set_map(map);
			obj.setClass(this, erm_inv.class);
		}else if(func == R.string.erm_cart){
			map.put("mode", "add");
			erm_cart.set_map(map);
			obj.setClass(this, erm_cart.class);
		}else if(func == R.string.config){ //單據設定
			map.put("mode", "conf");
			conf_mgt.set_map(map);
			obj.setClass(this, conf_mgt.class);
		}else{
			// Ids with no branch, such as a bad favourite or swipe setting, dismiss the progress
			// dialog and report failure without starting anything.
			pd.dismiss();
			my.show_msg(dordetec.this, "", getString(R.string.fail));
			return;
		}

		new Thread(){
			public void run() {
				// Request code 1000 is the one onActivityResult handles.
				startActivityForResult(obj, 1000);
			}
		}.run();
	}

	/**
	 * Runs my.run_batch_job on the main thread 100 ms later, only when logged in and "is_batch" is
	 * "T".
	 */
	public void batch_run() {
		if(!my.get_conf("auth", "F").equals("T")){
			return;
		}
		if(!my.get_conf("is_batch", "F").equals("T")){
			return;
		}

		Runnable r = new Runnable() {
			public void run() {
				my.run_batch_job();
			}
		};
		new Handler().postDelayed(r, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A shortcut launch quits as soon as its form returns; setting m_exit first makes exit()
		// quit at once instead of showing the toast.
		if (g_shortcut){
			m_exit = true;
			exit();
			return;
		}
		my.reset_timer();
		enable_gesture();
		if(requestCode == 1000){
			if(resultCode == RESULT_OK){
				// A form returning OK with no intent just refreshes the home data; otherwise its
				// "action" extra asks for logout, a full restart of this activity, or a refresh.
				if(data == null){
					init_data();
					return;
				}
				String act = data.getStringExtra("action");
				if(act.equals(my.ACT_LOGOUT)){
					logout();
				}else if (act.equals(my.ACT_RESET)){
					// Restart finishes this activity, starts it again with the same intent, and
					// also reruns init on this one.
					Intent intent = getIntent();
					finish(); 
					startActivity(intent); 
					init();
				}else if(act.equals(my.ACT_INIT_DATA)){
					init_data();
				}
			}else{
				// A cancelled form opened by a launch id still loads the home data, which
				// auto_login skipped.
				if(g_launch_id != 0){
					init_data();
				}
			}
			my.set_title(this, "");
		}
		my.show_progress(this, "", false);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// The Search key opens the function named by "home_search_func" (default
			// qry_erm_data); "no_action" disables it.
			String my_search = my.get_conf("home_search_func", "qry_erm_data");
			if(my_search.equals("no_action")){
				return false;
			}
			int id = getResources().getIdentifier(my_search, "string", getPackageName());
			open_form(id);
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void toggle_ctrls(){//切換字樣
		String func = my.get_ctrl_val(rgFunc, "", null);
		String hint = "";
		txtUID.setVisibility(View.VISIBLE);
		txtPWD.setVisibility(View.VISIBLE);
		findViewById(R.id.lUID).setVisibility(View.VISIBLE);
		findViewById(R.id.lPWD).setVisibility(View.VISIBLE);
		String auto_pwd = db.get_sys_var(my.SYS_NAME, "IS_AUTO_PWD", false);
		// With IS_AUTO_PWD "T" the password field gets fixed text and is disabled; registration
		// and change password re-enable and clear it.
		if(auto_pwd.equals("T")){ // 不用註冊，直接登入
			txtPWD.setEnabled(false);
			txtPWD.setText("password");
		}else{
			txtPWD.setEnabled(true);
		}
		// Login hides e-mail and new password, register shows e-mail, change password shows the
		// new password, and forgotten password hides the password and shows e-mail.
		if(func.equalsIgnoreCase(my.REG_LOGIN)){
			hint = getString(R.string.hint_login);
			txtEMail.setVisibility(View.GONE);
			findViewById(R.id.lEMail).setVisibility(View.GONE);

			txtPWDNew.setVisibility(View.GONE);
			findViewById(R.id.lPWD_NEW).setVisibility(View.GONE);
		}else if(func.equalsIgnoreCase(my.REG_REGISTER)){
			hint = getString(R.string.hint_regusr);

			txtPWDNew.setVisibility(View.GONE);
			findViewById(R.id.lPWD_NEW).setVisibility(View.GONE);

			txtEMail.setVisibility(View.VISIBLE);
			findViewById(R.id.lEMail).setVisibility(View.VISIBLE);
			txtPWD.setEnabled(true);
			txtPWD.setText("");
			txtEMail.setText("");
		}else if(func.equalsIgnoreCase(my.REG_CHGPWD)){
			hint = getString(R.string.hint_chgpwd);

			txtPWDNew.setVisibility(View.VISIBLE);
			findViewById(R.id.lPWD_NEW).setVisibility(View.VISIBLE);

			txtEMail.setVisibility(View.GONE);
			findViewById(R.id.lEMail).setVisibility(View.GONE);
			txtPWD.setEnabled(true);
			txtPWD.setText("");
			txtPWDNew.setText("");
		}else if(func.equalsIgnoreCase(my.REG_FGTPWD)){
			hint = getString(R.string.hint_fgtpwd);

			txtPWD.setVisibility(View.GONE);
			findViewById(R.id.lPWD).setVisibility(View.GONE);

			txtPWDNew.setVisibility(View.GONE);
			findViewById(R.id.lPWD_NEW).setVisibility(View.GONE);

			txtEMail.setVisibility(View.VISIBLE);
			findViewById(R.id.lEMail).setVisibility(View.VISIBLE);
		}
		status.setText(hint);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each new touch starts a fresh path for circle detection; onScroll adds points and
		// dispatchTouchEvent tests them on release.
		if(m_ges_func && my.is_ges_circle){
			m_pts.clear();
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(e1 == null || e2 == null){
			return false;
		}
		if(!m_ges_func){
			return false;
		}
		// my.detect_swipe returns an empty string for a movement it does not recognise, and this
		// method then returns false.
		String detect = my.detect_swipe(e1, e2, velocityX, velocityY);
		if(detect.equals("")){
			return false;
		}
		// Up-left and up-right swipes call my.start_activity with -1 and 1, down-left calls
		// my.show_pick_page, and down-right exits only when my.is_ges_dr is set.
		if(detect.equals("SWIPE_UL")){
			my.start_activity(this, -1);
			return true;
		}else if(detect.equals("SWIPE_UR")){
			my.start_activity(this, 1);
			return true;
		}else if(detect.equals("SWIPE_DL")){ //show pick page
			my.show_pick_page(this);
			return true;
		}else if(detect.equals("SWIPE_DR")){
			if(my.is_ges_dr){
				do_exit();
				return true;
			}
		}else if(detect.equals("SWIPE_LEFT")){
			if(!m_ges_func){
				return false;
			}
			// Side swipes follow the home_ges_left and home_ges_right settings: "exit" quits,
			// "menu" sends a Menu key press, and any other value is a string resource name passed
			// to open_form.
			if(m_home_left.equals("")){
				return false;
			}
			if(m_home_left.equals("exit")){
				do_exit();
				return true;
			}else if(m_home_left.equals("menu")){
				// The synthetic Menu key goes through onKeyDown, which opens the popup menu.
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU).dispatch(this, null, null);
				return true;
			}else if(!m_home_left.equals("")){
				int func = getResources().getIdentifier(m_home_left.toLowerCase(), "string", getPackageName());
				if(func != 0){
					open_form(func);
					return true;
				}
			}
		}else if(detect.equals("SWIPE_RIGHT")){
			if(!m_ges_func){
				return false;
			}
			if(m_home_right.equals("")){
				return false;
			}
			if(m_home_right.equals("exit")){
				do_exit();
				return true;
			}else if(m_home_right.equals("menu")){
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU).dispatch(this, null, null);
				return true;
			}else if(!m_home_right.equals("")){
				int func = getResources().getIdentifier(m_home_right.toLowerCase(), "string", getPackageName());
				if(func != 0){
					open_form(func);
					return true;
				}
			}
		}
		return false;
	};

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Points are recorded only while home gestures and circle gestures are both on.
		if(m_ges_func && my.is_ges_circle){
			m_pts.add(new Point((int) e2.getX(), (int) e2.getY()));
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches within 50 pixels of the bottom of the display go straight to the views: with a
		// height of 800, y of 750 or more skips gestures.
		if(event.getY() >= m_height - 50){
			return super.dispatchTouchEvent(event);
		}
		if(event.getAction() == MotionEvent.ACTION_UP){
			// Lifting a finger after a path that my.is_circle accepts within my.ges_tolerance
			// quits at once by setting m_exit before exit().
			if(m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)){
				m_exit = true;
				exit();
				return true;
			}
		}

		// The detector sees every other touch first; if it consumes one (a handled fling), the
		// views do not get it.
		if(m_gesture != null && m_gesture.onTouchEvent(event)){
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Builds a parameter map with two timestamps, passes it to my.do_inv_api, then logs the size
	 * of the "details" array in the reply and the "cardType" of each entry; any exception is
	 * printed and otherwise ignored.
	 */
	public void test(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "https://api.einvoice.nat.gov.tw/PB2CAPIVAN/invServ/InvServ");
		map.put("version", "0.1");
		map.put("cardType", "3J0002");
		map.put("cardNo", "YOUR_CARD_NO");
		map.put("expTimeStamp", my.my_timestamp(Calendar.getInstance(), 31536000));
		map.put("action", "carrierInvChk");
		map.put("timeStamp", my.my_timestamp(Calendar.getInstance(), 600));
		map.put("startDate", "2013/09/01");
		map.put("endDate", "2013/09/30");
		map.put("onlyWinningInv", "N");

		map.put("uuid", my.get_uuid(this));
		map.put("appID", "YOUR_APP_ID");
		
		map.put("cardEncrypt", "YOUR_CARD_PASSWORD");
		
		JSONObject inv_rs;
		try {
			inv_rs = my.do_inv_api(this, map);
			JSONArray inv_arr = new JSONArray();
			inv_arr = inv_rs.getJSONArray("details");
			my.logd("", "size:" + inv_arr.length());
			for(int i = 0; i < inv_arr.length(); i ++){
				JSONObject jobj = new JSONObject();
				jobj = inv_arr.getJSONObject(i);
				my.logd("", jobj.getString("cardType"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
