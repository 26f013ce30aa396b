/*
 * Shows a form for one MAP_DATA record, in view, add or edit mode, with category and item spinners
 * filled from APP_CAT and APP_ITEM and text fields for place, store, description, address, phone,
 * URL and coordinates. Callers must hand in a parameter map through the static set_map before
 * starting the activity, because init reads mode, sn and starting coordinates from it. Add and
 * Save build an insert or update statement on a delayed Runnable, then switch the shared map to
 * add mode and rebuild the screen with init. Coordinates come back from the maps screen via
 * request code 1005, and place or store text comes from a pick dialog whose listener appends into
 * whichever field m_txt points at. When enabled, touch gestures (flings and a traced circle)
 * navigate, open the map or close the screen.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class map_data extends Activity implements GestureDetector.OnGestureListener {


	/**
	 * Screen width from init, split into thirds to size the three action buttons.
	 */
	private static int m_width;

	private mydb m_db;

	private String sql;

	/**
	 * Table named by every load, insert and update here, and passed to my.gen_min_sn for new keys.
	 */
	private String m_table = "MAP_DATA";

	/**
	 * Key of the record being shown, parsed from the map's "sn" entry (default "0"); a non-numeric
	 * value makes Integer.parseInt throw.
	 */
	private int m_sn = 0;

	private Spinner spCat, spItem;

	private ArrayAdapter<String> adpCat, adpItem;

    /**
     * Item spinner position that catSelected reselects after reloading items; init_data sets it
     * from the loaded row, otherwise it stays 0.
     */
    private int m_item = 0;

    /**
     * m_lat and m_lng hold the latest coordinates, whether from the parameter map, the stored row,
     * a map result or, on save, the text fields.
     */
    private String m_mode, m_lat = "", m_lng = "";

	private EditText txtPlace, txtStore, txtDesc, txtAddr, txtTel, txtURL, txtLat, txtLng;

    private Button btnSave, btnAdd, btnPlaceSel, btnStoreSel, btnExit;

    /**
     * Each row is {name, SN}; row index equals the spinner position, so a selected position maps
     * straight to its SN.
     */
    private String[][] aItem, aCat;

    /**
     * Field that pick results are appended to; the click listener sets it before calling
     * pick_data.
     */
    private EditText m_txt;

    /**
     * Static and shared with the caller; do_upd_data writes "mode" into it, so every later init
     * sees that mode.
     */
    private static Map<String, String> m_map;

    /**
     * Request code checked in onActivityResult for returned pick values.
     */
    static final int REQ_DATA_PICK = 1;

	private GestureDetector m_gesture = null;

	/**
	 * Whether gestures are active on this screen, decided once in init.
	 */
	private boolean m_ges_func = false;

	public static void set_map(Map<String, String> p_map) { m_map = p_map; }

	/**
	 * String.valueOf turns null into the text "null", and sqlEscapeString wraps the value in
	 * single quotes and doubles inner quotes, so O'Hara becomes 'O''Hara'.
	 */
	private static String sql_str(String p_val) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(p_val));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        init();

		my.show_progress(this, getString(R.string.loading), false);

	}

	@Override
	protected void onActivityResult(int p_code, int p_result, Intent p_data) {

		super.onActivityResult(p_code, p_result, p_data);

		String ret_value, ret_text;

        // Only a successful pick result is used; its value goes into the field chosen when the
        // pick was started.
        if (p_code == REQ_DATA_PICK && p_result == RESULT_OK) {
            // get data from pick_data
        	ret_value = p_data.getStringExtra("ret_value");
        	my.set_append_text(m_txt, ret_value, false);
        }
		
		// 1005 is the request code open_map uses; coordinates are always replaced, while place and
		// store are appended only when the map returned non-empty text.
		if (p_code == 1005 && p_result == RESULT_OK) {

			// get data from map
			m_lat = p_data.getStringExtra("MAP_LAT");
			m_lng = p_data.getStringExtra("MAP_LNG");
			my.set_ctrl_val(txtLat, m_lat, null);
			my.set_ctrl_val(txtLng, m_lng, null);

			ret_text = p_data.getStringExtra("PLACE");
        	if (ret_text != null && !ret_text.equals(""))
        		my.set_append_text(txtPlace, ret_text, false);

			ret_text = p_data.getStringExtra("STORE");
        	if (ret_text != null && !ret_text.equals(""))
        		my.set_append_text(txtStore, ret_text, false);

		}

	}

	@Override
	public void onBackPressed() {

		// Back goes through exit, so it returns RESULT_OK just like the Exit button.
		exit();

	}

    public void exit() {

        setResult(RESULT_OK, null);
        finish();

    }

	@Override
    public void onUserInteraction() {

        super.onUserInteraction();
        my.reset_timer();

    }

	/**
	 * Runs again after every save, so it re-inflates the layout and must re-find every view and
	 * re-attach every listener; the adapters are reused once created, and the gesture detector is
	 * built only on the first run.
	 */
	public void init() {

		setContentView(R.layout.map_data);

		my.set_title(this, getString(R.string.map_data));

		m_db = dordetec.db;

		if (my.is_portrait)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Missing entries fall back to view mode and record key 0.
        m_mode = my.get_map_val(m_map, "mode", "view");
        m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));
		
		btnSave = (Button)findViewById(R.id.btnSave);
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnExit = (Button)findViewById(R.id.btnExit);
        btnPlaceSel = (Button)findViewById(R.id.btnPlaceSel);
        btnStoreSel = (Button)findViewById(R.id.btnStoreSel);

		spCat = (Spinner)findViewById(R.id.spCat);
		spItem = (Spinner)findViewById(R.id.spItem);
		
		txtPlace = (EditText)findViewById(R.id.txtPlace);
		txtStore = (EditText)findViewById(R.id.txtStore);
		txtDesc = (EditText)findViewById(R.id.txtDesc);
		txtAddr = (EditText)findViewById(R.id.txtAddr);
		txtTel = (EditText)findViewById(R.id.txtTel);
		txtURL = (EditText)findViewById(R.id.txtURL);
		txtLat = (EditText)findViewById(R.id.txtLat);
		txtLng = (EditText)findViewById(R.id.txtLng);

		m_width = my.get_display_width(this);
		
		int n = (int)m_width / 3;

		my.set_ctrl_size(btnAdd, n, my.btn_font_size);
		my.set_ctrl_size(btnSave, n, my.btn_font_size);
		my.set_ctrl_size(btnExit, n, my.btn_font_size);

		// Both buttons are re-enabled first because upd_data disabled them before this rerun; the
		// mode then narrows them.
		btnSave.setEnabled(true);
		btnAdd.setEnabled(true);

		if (m_mode.equals("view")) {

			btnSave.setEnabled(false);
			btnAdd.setEnabled(false);
			btnSave.setEnabled(false);

			spCat.setEnabled(false);
			spItem.setEnabled(false);
	
			txtPlace.setEnabled(false);
			txtStore.setEnabled(false);
			txtDesc.setEnabled(false);

		} else if (m_mode.equals("add")) {
			
			btnSave.setEnabled(false);

		}

		btnSave.setOnClickListener(btnListener);
		btnAdd.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
        btnPlaceSel.setOnClickListener(btnListener);
        btnStoreSel.setOnClickListener(btnListener);

		findViewById(R.id.lPlace).setOnClickListener(btnListener);
		findViewById(R.id.lStore).setOnClickListener(btnListener);
		findViewById(R.id.lLat).setOnClickListener(btnListener);
		findViewById(R.id.lLng).setOnClickListener(btnListener);
		findViewById(R.id.lDesc).setOnClickListener(btnListener);

		// Loads categories and then the items of the current category, so aItem is filled before
		// init_data or a save looks items up in it.
		fill_cat();
		catSelected();

		spCat.setOnItemSelectedListener(catListener);
		
		// Every mode except add loads the stored row; add starts from the coordinates the caller
		// put in the map.
		if (!m_mode.equals("add")) {

			init_data();

		} else {

			m_lat = my.get_map_val(m_map, "MAP_LAT", "");
			m_lng = my.get_map_val(m_map, "MAP_LNG", "");
			my.set_ctrl_val(txtLat, m_lat, null);
			my.set_ctrl_val(txtLng, m_lng, null);

		}

		// gesture
		if (m_gesture == null) {
			// Gestures are enabled when the gesture_func setting contains "all" or this class's
			// simple name.
			m_ges_func = (my.gesture_func.contains("all") ||
						my.gesture_func.contains(this.getClass().getSimpleName()));
			if (m_ges_func)
				m_gesture = new GestureDetector(this, this);
		}

	}

    public void init_data() {

    	// The left joins carry the record's item SN and that item's category SN, used to select
    	// both spinners; the record still loads if no matching item exists.
    	sql = "select a.*, b.sn ITEM_ID, c.sn CAT_ID ";
		sql += "from " + m_table + " a ";
		sql += "left join APP_ITEM b on a.item_id = b.sn ";
		sql += "left join APP_CAT c on b.cat_id = c.sn ";
		sql += "where 1=1 ";
		sql += "and a.sn = '" + m_sn + "' ";

		Cursor cursor = m_db.mydb_query(sql);

		// With no matching row the fields keep their current contents.
		if (cursor.moveToFirst()) {
			
			// Order matters: the category must be selected and its items loaded by catSelected
			// before the item SN is looked up, or the lookup would run against the previous
			// category's aItem.
			fill_cat();
			my.set_ctrl_val(spCat, m_db.get_data(cursor, "CAT_ID"), aCat);
			catSelected();
			my.set_ctrl_val(spItem, m_db.get_data(cursor, "ITEM_ID"), aItem);

			// Kept so a later catSelected, such as one fired by the category listener, reselects
			// this item.
			m_item = spItem.getSelectedItemPosition();
			
			my.set_ctrl_val(txtPlace, m_db.get_data(cursor, "MAP_NAME"), null);
			my.set_ctrl_val(txtStore, m_db.get_data(cursor, "MAP_DATA"), null);
			my.set_ctrl_val(txtAddr, m_db.get_data(cursor, "MAP_ADDR"), null);
			my.set_ctrl_val(txtTel, m_db.get_data(cursor, "MAP_TEL"), null);
			my.set_ctrl_val(txtURL, m_db.get_data(cursor, "MAP_URL"), null);
			my.set_ctrl_val(txtDesc, m_db.get_data(cursor, "MAP_DESC"), null);

			m_lat = m_db.get_data(cursor, "MAP_LAT");
			m_lng = m_db.get_data(cursor, "MAP_LNG");
			my.set_ctrl_val(txtLat, m_lat, null);
			my.set_ctrl_val(txtLng, m_lng, null);

		}

		m_db.mydb_close_cursor(cursor);

    }

    /**
     * Rebuilds the category list on each call: the adapter is cleared and refilled and aCat
     * replaced, keeping only active map categories owned by the current user, in i_order order.
     */
    public void fill_cat() {

        if (adpCat == null)
            adpCat = new ArrayAdapter<String>(map_data.this, R.layout.spinner_btn);

        sql = "select * ";
        sql += "from APP_CAT ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' ";
        sql += "and app_id = '" + my.CAT_APP_ID_MAP + "' ";
        sql += "and upd_usn = '" + my.g_usn + "' ";
        sql += "order by i_order ";

        Cursor cursor = m_db.mydb_query(sql);

        adpCat.clear();

        // Sized from the row count so index i, which also equals the adapter position, stays in
        // bounds.
        aCat = new String[cursor.getCount()][2];

        int i = 0;

        if (cursor.moveToFirst()) {

            do {

                aCat[i][0] = m_db.get_data(cursor, "CAT_NAME");
                aCat[i][1] = m_db.get_data(cursor, "SN");

                adpCat.add(aCat[i][0]);

                i++;

            } while (cursor.moveToNext());

        }

        m_db.mydb_close_cursor(cursor);

        adpCat.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spCat.setAdapter(adpCat);

        // With no categories, a dialog is shown whose only button finishes the activity.
        if (cursor.getCount() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.add_cat));

            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface p_dialog, int p_which) {
                    map_data.this.finish();
                }
            });

            builder.show();

        }

    }

    /**
     * Reloads the item list for the selected category; it returns early with no categories, and a
     * position of -1 (nothing selected) is treated as the first category.
     */
    public void catSelected() {

        if (adpItem == null)
            adpItem = new ArrayAdapter<String>(map_data.this, R.layout.spinner_btn);

        if (spCat.getCount() == 0) return;

        int n = spCat.getSelectedItemPosition();

        if (n < 0) n = 0;

        String v = aCat[n][1];

        sql = "select * ";
        sql += "from APP_ITEM ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' ";
        sql += "and app_id = '" + my.CAT_APP_ID_MAP + "' ";
        sql += "and upd_usn = '" + my.g_usn + "' ";
        // Items are filtered by the selected category's SN taken from aCat.
        sql += "and cat_id = '" + v + "' ";
        sql += "order by i_order ";

        Cursor cursor = m_db.mydb_query(sql);

        adpItem.clear();

        aItem = new String[cursor.getCount()][2];

        int i = 0;

        if (cursor.moveToFirst()) {

            do {

                aItem[i][0] = m_db.get_data(cursor, "ITEM_NAME");
                aItem[i][1] = m_db.get_data(cursor, "SN");

                adpItem.add(aItem[i][0]);

                i++;

            } while (cursor.moveToNext());

        }

        m_db.mydb_close_cursor(cursor);

        adpItem.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spItem.setAdapter(adpItem);
        // Reapplies the remembered item position without animation.
        spItem.setSelection(m_item, false);

        // With no items in this category, a dialog is shown whose only button finishes the
        // activity.
        if (cursor.getCount() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.add_item));

            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface p_dialog, int p_which) {
                    map_data.this.finish();
                }
            });

            builder.show();

        }

    }

    /**
     * Disables both buttons so a second tap can't start another save, shows progress, and posts
     * the save 100 ms later on this thread's Handler, so the progress view can appear before the
     * database work runs.
     */
    public void upd_data(final String p_type) {

    	btnSave.setEnabled(false);
    	btnAdd.setEnabled(false);

		Runnable r = new Runnable() {
			public void run() {
				do_upd_data(p_type);
			}
		};

    	my.show_progress(map_data.this, getString(R.string.loading), true);

		Handler h = new Handler();
		h.postDelayed(r, 100);

    }

    /**
     * Coordinates are read back from the text fields, so values typed by hand replace those from
     * the map.
     */
    public void do_upd_data(String p_type) {

    	sql = "";

        // get current values
        m_lat = my.get_ctrl_val(txtLat, "0", null);
        m_lng = my.get_ctrl_val(txtLng, "0", null);

    	// The column list and the value list must stay in the same order; item_id gets the
    	// selected item's SN via aItem, and sn gets a fresh key from my.gen_min_sn.
    	if (p_type.equals("add")) {

    		sql = "insert into " + m_table + " (";
    		sql += mydb.g_db_fix_fields + ", ";
    		sql += "is_active, is_share, sn, item_id, map_name, map_data, map_desc, map_lat, map_lng, map_addr, map_tel, map_url ";
    		sql += ") values (";
    		sql += mydb.g_db_fix_values + " ";
        	sql += ", '" + my.g_usn + "' ";
        	sql += ", '" + my.g_usn + "' ";
    		sql += ", 'T', 'F' ";
    		sql += ", '" + my.gen_min_sn(m_table) + "' ";
    		sql += ", " + sql_str(my.get_ctrl_val(spItem, "", aItem)) + " ";
    		sql += ", " + sql_str(my.get_ctrl_val(txtPlace, "", null)) + " ";
    		sql += ", " + sql_str(my.get_ctrl_val(txtStore, "", null)) + " ";
    		sql += ", " + sql_str(my.get_ctrl_val(txtDesc, "", null)) + " ";
    		sql += ", " + sql_str(m_lat) + " ";
    		sql += ", " + sql_str(m_lng) + " ";
    		sql += ", " + sql_str(my.get_ctrl_val(txtAddr, "", null)) + " ";
    		sql += ", " + sql_str(my.get_ctrl_val(txtTel, "", null)) + " ";
    		sql += ", " + sql_str(my.get_ctrl_val(txtURL, "", null)) + " ";
    		sql += ")";

			m_db.mydb_exec(sql);

     	}

     	// Updates only the row with key m_sn; a type other than "add" or "upd" writes nothing, but
     	// the mode switch below still runs.
     	if (p_type.equals("upd")) {

    		sql = "update " + m_table + " set ";
    		sql += " upd_time = " + mydb.g_datetime_now + " ";
    		sql += ", upd_usn = '" + my.g_usn + "' ";
    		sql += ", map_name = " + sql_str(my.get_ctrl_val(txtPlace, "", null)) + " ";
    		sql += ", map_data = " + sql_str(my.get_ctrl_val(txtStore, "", null)) + " ";
    		sql += ", map_desc = " + sql_str(my.get_ctrl_val(txtDesc, "", null)) + " ";
    		sql += ", map_lat = " + sql_str(m_lat) + " ";
    		sql += ", map_lng = " + sql_str(m_lng) + " ";
    		sql += ", map_addr = " + sql_str(my.get_ctrl_val(txtAddr, "", null)) + " ";
    		sql += ", map_tel = " + sql_str(my.get_ctrl_val(txtTel, "", null)) + " ";
    		sql += ", map_url = " + sql_str(my.get_ctrl_val(txtURL, "", null)) + " ";
    		sql += ", item_id = " + sql_str(my.get_ctrl_val(spItem, "", aItem)) + " ";
    		sql += "where 1=1 ";
    		sql += "and sn = '" + m_sn + "' ";

    		m_db.mydb_exec(sql);

    	}
    	
    	// change to add mode
    	m_map.put("mode", "add");
    	// Rebuilds the screen in add mode, so Save is disabled from here on.
    	init();

		my.show_progress(map_data.this, "", false);

    	my.show_toast(map_data.this, getString(R.string.upd_comp), 0);

    }

    /**
     * Passes the current coordinates to the maps screen through its static set_map before starting
     * it; its result comes back to onActivityResult under request code 1005.
     */
    public void open_map() {

		my.show_progress(map_data.this, getString(R.string.loading), true);

        final Intent intent = new Intent();

        Map<String, String> map = new HashMap<String, String>();
        map.put("app_id", "MAP_DATA");
        map.put("mode", "add");
		map.put("MAP_LAT", m_lat);
		map.put("MAP_LNG", m_lng);
		maps.set_map(map);

        intent.setClass(this, maps.class);

		Runnable r = new Runnable() {
			public void run() {
				map_data.this.startActivityForResult(intent, 1005);
			}
		};

		// run is called directly, so the activity starts at once on this thread.
		r.run();

    }

    /**
     * m_txt must already point at the target field; the dialog title is chosen from that field and
     * stays empty if it matches none of the three.
     */
    public void pick_data(String p_type, String p_value, String p_item) {

        Map<String, String> map = new HashMap<String, String>();
		map.put("type", p_type);
        map.put("value", p_value);
        map.put("map_id", p_item);

        String s = "";

        if (m_txt.equals(txtPlace)) s = getString(R.string.place);
        if (m_txt.equals(txtStore)) s = getString(R.string.store);

		if (m_txt.equals(txtDesc)) s = getString(R.string.desc);

        map.put("title", s);

		my.show_pick(this, mValueCompListener, map);

    }

    /**
     * Only the category spinner is handled; picking a category reloads its items.
     */
    private AdapterView.OnItemSelectedListener catListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> p_parent, View p_view, int p_position, long l) {

            int id = p_parent.getId();

            if (id == R.id.spCat) catSelected();

        }

        public void onNothingSelected(AdapterView<?> p_parent) { }

    };

    /**
     * Appends the picked value to m_txt, passing true where onActivityResult passes false.
     */
    public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener () {

        @Override
        public void valueCompleted(Map<String, String> p_map) {

            // save selected value
        	String s = my.get_map_val(p_map, "ret_value", "");
            my.set_append_text(m_txt, s, true);

        }

    };

    /**
     * Each check is a separate if, but a view has one id, so at most one action runs per click.
     */
    View.OnClickListener btnListener = new View.OnClickListener() {

	    public void onClick(View p_view) { 

	    	int id = p_view.getId();

	    	if (id == R.id.btnExit)
	    		exit();

	    	if (id == R.id.btnSave)
	    		upd_data("upd");
	    	if (id == R.id.btnAdd)
	    		upd_data("add");

	    	// The label and its button both open the same place list with the field's current
	    	// text.
	    	if (id == R.id.btnPlaceSel || id == R.id.lPlace) {
                m_txt = txtPlace;
	    		pick_data("list", my.get_ctrl_val(m_txt, "", (String[][])null), "P_PLACE");
	    	}

	    	if (id == R.id.btnStoreSel || id == R.id.lStore) {
                m_txt = txtStore;
	    		pick_data("list", my.get_ctrl_val(m_txt, "", (String[][])null), "P_STORE");
	    	}
	    	
	    	// Tapping either coordinate label opens the map on the current coordinates.
	    	if (id == R.id.lLat || id == R.id.lLng) {
	    		open_map();
	    	}

	    	// The description label opens a dialog for txtDesc.
	    	if (id == R.id.lDesc) {
	    		my.show_dialog(map_data.this, txtDesc);
	    	}
	
	    }

	};

	/**
	 * Points traced during one touch: cleared on each down, added to on each scroll, tested for a
	 * circle when the finger lifts.
	 */
	private ArrayList<Point> m_pts = new ArrayList<Point>();

	@Override
	public boolean onDown(MotionEvent e) {

		if (m_ges_func && my.is_ges_circle) m_pts.clear();

		return false;

	}

	@Override
	public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velX, float velY) {

		// Returns false if either motion event is null.
		if (ev1 == null || ev2 == null) return false;

		if (!m_ges_func) return false;

		// An empty result means no swipe was recognised.
		String gesture = my.detect_swipe(ev1, ev2, velX, velY);

		if (gesture.equals("")) return false;

		if (gesture.equals("SWIPE_UL")) {

			my.start_activity(this, -1);
			return true;

		}

		if (gesture.equals("SWIPE_UR")) {

			my.start_activity(this, 1);			
			return true;

		}

		if (gesture.equals("SWIPE_DL")) {

			my.show_pick_page(this);			
			return true;

		}

		// close
		if (gesture.equals("SWIPE_DR")) {

			// SWIPE_DR closes only when is_ges_dr is set; otherwise it falls through to the final
			// false.
			if (my.is_ges_dr) {

				finish();
				return true;

			}

		}

		// A left swipe opens the map the same way as tapping a coordinate label.
		if (gesture.equals("SWIPE_LEFT")) {

			if (!m_ges_func) return false;

			open_map();
			return true;

		}

		// A right swipe closes only when is_ges_menu is set.
		if (gesture.equals("SWIPE_RIGHT")) {

			if (!my.is_ges_menu) return false;

			finish();
			return true;

		}

		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distX, float distY) {

		if (m_ges_func && my.is_ges_circle) {

			// Only the latest point of each scroll step is stored, in screen pixels truncated to
			// int.
			m_pts.add(new Point((int)ev2.getX(), (int)ev2.getY()));

		}

		return false;

	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }

	@Override
	public boolean onTouchEvent (MotionEvent e) {

		// dispatchTouchEvent already feeds every event to the detector.
		return super.onTouchEvent(e);

	}

	/**
	 * Every touch passes through here before reaching the form's views. On finger-up with circle
	 * gestures enabled, a traced circle closes the screen. Otherwise the detector sees the event
	 * first, and normal dispatch runs only when it reports the event unhandled. onDown and
	 * onScroll return false, so taps and drags still reach the fields.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {

		if (e.getAction() == MotionEvent.ACTION_UP &&
			m_ges_func &&
			my.is_ges_circle &&
			my.is_circle(m_pts, my.ges_tolerance)) {

			finish();
			return true;

		}

    	if (m_gesture != null && m_gesture.onTouchEvent(e))
    		return true;
    	else
			return super.dispatchTouchEvent(e);

	}

}
