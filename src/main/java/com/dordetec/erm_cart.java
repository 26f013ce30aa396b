/*
 * Shows the signed-in user's shopping-cart entries and lets them be edited, moved between statuses
 * and bought. Cart entries are ERM_DATA rows with is_active 'C'. On start, active ERM_CART rows
 * are copied into ERM_DATA as cart rows. Then the category, item and account spinners and the list
 * are filled, and the row named by the "sn" argument is loaded into the editor. Each list row is a
 * packed string, and its checkbox is tracked in m_cb. The cart, buy and delete actions walk those
 * checkboxes or the in-cart rows, run SQL, then rebuild the list. Buying writes a normal ERM_DATA
 * row (is_active 'T') for each cart row and marks the cart row status '2'.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class erm_cart extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Menu id handed to init_menu by onKeyDown; init_menu builds the same four items whatever id
	 * it gets.
	 */
	private static final int    ICM_MAIN       = 1;
	
	// adapter fields
	static final int POS_SN = 0;
	/**
	 * Field indexes into a list row after splitting on ';'. fill_data builds each row as
	 * "SN;STATUS;CAT/ITEM@ACC;UP*QTY=PRICE;PLACE@STORE;DESC", so one index covers each
	 * ';'-separated group.
	 */
	static final int POS_STATUS = 1;
	static final int POS_TITLE = 2;
	static final int POS_QTY = 3;
	static final int POS_PLACE = 4;
	static final int POS_DESC = 5;		
	
	/**
	 * Static, so it must be set through set_map before the activity starts. init reads "mode" and
	 * "sn" from it, and do_upd_data writes "mode" back into it, so it must be a mutable map.
	 */
	private static Map<String, String> m_map     = null;    // arguments
	/**
	 * Holds MAP_LAT and MAP_LNG for the next insert or update. init_data seeds it, either from the
	 * loaded row or with "0" when no row matches, and a map result with request code 1005 replaces
	 * it.
	 */
	private static Map<String, String> m_map_val = null;    // return values
	
    private Spinner                 spCat;
    private Spinner                 spItem;
    private Spinner                 spAcc;
    private EditText  			    txtUP;
    private EditText  			    txtQty;
    private EditText  			    txtPlace;
    private EditText  			    txtStore;
    private EditText  			    txtDesc;
    /**
     * The text field a picker or dialog writes into. btnListener sets it before calling pick_data,
     * and both pick_data and mValueCompListener compare against it, so it must not be null when
     * they run.
     */
    private EditText  			    m_txt;
    private Button                  btnCart;
    private Button                  btnSave;
    private Button                  btnAdd;
    private Button                  btnDel;
    private Button                  btnBuy;
    private CheckBox                cbUpd;
    private CheckBox                cbTemp;
    private CheckBox                cbCart;
    private CheckBox                cbBuy;
    private ListView                lvData;
    private ArrayAdapter<String>    adpData;
    private ArrayAdapter<String>    adpCat;
    private ArrayAdapter<String>    adpItem;
    private ArrayAdapter<String>    adpAcc;
    
    /**
     * One checkbox per list row, matched by its tag (the row sn). getView fills it, and cart_data,
     * del_data and dataListener read the checked state from it.
     */
    private ArrayList<CheckBox>      m_cb = new ArrayList<CheckBox>();  
    
    private data_pick               m_menu = null;
    private Map<String, String>     m_map_menu = new HashMap<String, String>();
        
    private mydb                    m_db;
    private String                  sql;
    /**
     * Cart rows and bought records share this table. Cart rows carry is_active 'C', bought records
     * 'T', and deleted rows 'F'.
     */
    private String                  m_table         = "ERM_DATA";
    /**
     * Sn of the row in the editor; "0" or "" means no row is loaded. The "upd" branch of
     * do_upd_data uses it in its where clause.
     */
    private String                  m_sn            = "";
    private String                  m_mode;
    private String[][]              aCat;
    private String[][]              aItem;
    private String[][]              aAcc;
    /**
     * Position in the item spinner to restore. catSelected re-applies it after it rebuilds the
     * items for a category.
     */
    private int                     m_item          = 0;
  
	private String m_lat = "";
	private String m_lng = "";	
	
	private GestureDetector          m_gesture = null;
	/**
	 * True when the gesture_func setting contains "all" or this class's simple name. Most gesture
	 * handlers do nothing while it is false.
	 */
	private boolean                  m_ges_func = false;	
		
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();   
        my.show_progress(this, "", false);        
    }
    
    public static void set_map(Map<String, String> map) {
    	m_map = map;
    }
		
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		my.reset_timer();
	}

    @Override
    public void onBackPressed() {  
    	dordetec.g_shortcut = false;
    	finish();   
    }

	public void init() {
        // load layout
        setContentView(R.layout.erm_cart);
		// Order matters here. transfer_cart must run before fill_data so copied cart rows appear
		// at once. The checkboxes must be found before fill_data, which reads their state. adpData
		// must exist before fill_data clears and refills it.
		my.set_title(this, getString(R.string.erm_cart));
		m_db = dordetec.db;

		// set requested orientation
		if (my.is_portrait) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// get arguments
		m_mode = my.get_map_val(m_map, "mode", "view");
		
		// copy cart data to erm
		transfer_cart();
		
        // controls
        btnCart      = (Button) findViewById(R.id.btnCart);
        btnSave      = (Button) findViewById(R.id.btnSave);
        btnAdd       = (Button) findViewById(R.id.btnAdd);
        btnDel       = (Button) findViewById(R.id.btnDel);
        btnBuy       = (Button) findViewById(R.id.btnBuy);
        spCat        = (Spinner) findViewById(R.id.spCat);
        spItem       = (Spinner) findViewById(R.id.spItem);
        spAcc        = (Spinner) findViewById(R.id.spAcc);
        txtUP        = (EditText)findViewById(R.id.txtUP);
        txtQty       = (EditText)findViewById(R.id.txtQty);
        txtPlace     = (EditText)findViewById(R.id.txtPlace);        
        txtStore     = (EditText)findViewById(R.id.txtStore);        
        txtDesc      = (EditText)findViewById(R.id.txtDesc);
        cbTemp       = (CheckBox) findViewById(R.id.cbTemp);
        cbCart       = (CheckBox) findViewById(R.id.cbCart);
        cbBuy        = (CheckBox) findViewById(R.id.cbBuy);
        cbUpd        = (CheckBox)findViewById(R.id.cbUpd);
        lvData       = (ListView) findViewById(R.id.lvData);
        
        spCat.setPrompt(getString(R.string.catalog));
        spItem.setPrompt(getString(R.string.item));
        spAcc.setPrompt(getString(R.string.account));
        
		btnSave.setEnabled(true);
		btnAdd.setEnabled(true);		
		// In "add" mode only Add is usable, because Save needs an existing row sn to update.
		if (my.get_map_val(m_map, "mode", "edit").equals("add")) {
			btnSave.setEnabled(false);
		}		

		// listeners
		findViewById(R.id.btnDescSel).setOnClickListener(btnListener);
		btnCart.setOnClickListener(btnListener);
		btnSave.setOnClickListener(btnListener);
		btnAdd.setOnClickListener(btnListener);
		btnDel.setOnClickListener(btnListener);
		btnBuy.setOnClickListener(btnListener);
		findViewById(R.id.lUP).setOnClickListener(btnListener);
		findViewById(R.id.lQty).setOnClickListener(btnListener);
		findViewById(R.id.lPlace).setOnClickListener(btnListener);
		findViewById(R.id.lStore).setOnClickListener(btnListener);
		findViewById(R.id.lDesc).setOnClickListener(btnListener);
        cbTemp.setOnClickListener(btnListener);		
        cbCart.setOnClickListener(btnListener);		
        cbBuy.setOnClickListener(btnListener);        
		cbUpd.setOnClickListener(btnListener);

        // spinner items
        fill_cat();
        fill_acc();
        
        // spinner listener
        spCat.setOnItemSelectedListener(catListener);
        spItem.setOnItemSelectedListener(catListener);
        
        // data listview
        lvData = (ListView) findViewById(R.id.lvData);
        // getView looks up title, qty, place, desc, cbCheck and img by id, so the lv_cart layout
        // must contain all of them.
        adpData = new myListViewAdapter(this, R.layout.lv_cart, R.id.title);
        fill_data();
		lvData.setAdapter(adpData);		
		lvData.setOnItemClickListener(dataListener);
		registerForContextMenu(lvData);		
		
		// init data
		m_sn = my.get_map_val(m_map, "sn", "0");		
        // When the mode is "add", nothing is loaded. In that case m_map_val stays whatever it was
        // and Save stays disabled.
        if (!m_mode.equals("add")) {
        	init_data();
        }
        toggle_ctrl();
        
		// gesture control
        if (m_gesture == null) {
        	// The detector is built once, and only when the swipe menu or this screen's gestures
        	// are switched on. Without it, dispatchTouchEvent skips gesture handling.
        	m_ges_func = my.gesture_func.contains("all") || my.gesture_func.contains(getClass().getSimpleName());
        	if (my.is_ges_menu || m_ges_func) {
        		m_gesture = new GestureDetector(this, this);
        	}
    	}
                
		my.push_act_map(m_map, getClass().getSimpleName());
	}

	/**
	 * Loads the row m_sn into the editor by joining ERM_DATA to its item and category. Save is
	 * enabled only when a real sn is held.
	 */
	public void init_data() {
		// enable buttons
		if (m_sn.equals("0") || m_sn.equals("")) {
			btnSave.setEnabled(false);
		} else {
    		btnSave.setEnabled(true);
		}
    	
        // select order info
        sql  = "select a.*, b.CAT_ID, c.CAT_TYPE ";
        sql += "from " + m_table + " a ";
        sql += ", APP_ITEM b ";
        sql += ", APP_CAT c ";
        sql += "where 1=1 ";
        sql += "and a.sn = '" + m_sn + "' ";
        sql += "and a.item_id = b.sn ";
        sql += "and b.cat_id = c.sn ";
        
        Cursor cursor = m_db.mydb_query(sql);
        if (cursor.moveToFirst()) {
        	m_map_val = new HashMap<String, String>();

        	// category spinner - must be called before other set
        	fill_cat();
        	my.set_ctrl_val(spCat, m_db.get_data(cursor, "CAT_ID"), aCat);
        	catSelected();
    		my.set_ctrl_val(spItem, m_db.get_data(cursor, "ITEM_ID"), aItem);
    		m_item = spItem.getSelectedItemPosition();
        	
    		// account spinner
    		my.set_ctrl_val(spAcc, m_db.get_data(cursor, "ACC_ID"), aAcc);

        	// other controls
    		my.set_ctrl_val(txtQty, m_db.get_data(cursor, "INV_QTY"), (String[][]) null);
    		my.set_ctrl_val(txtUP, m_db.get_data(cursor, "INV_PRICE"), (String[][]) null);
    		my.set_ctrl_val(txtPlace, m_db.get_data(cursor, "MNY_PLACE"), (String[][]) null);
    		my.set_ctrl_val(txtStore, m_db.get_data(cursor, "MNY_STORE"), (String[][]) null);
    		my.set_ctrl_val(txtDesc, m_db.get_data(cursor, "MNY_DESC"), (String[][]) null);
    		        	
        	// gps info
        	m_lat = m_db.get_data(cursor, "MAP_LAT");
        	m_lng = m_db.get_data(cursor, "MAP_LNG");
        	m_map_val.put("MAP_LAT", m_lat);
        	m_map_val.put("MAP_LNG", m_lng);
        } else {
        	// new record
        	m_map_val = new HashMap<String, String>();
        	m_map_val.put("MAP_LAT", "0");
        	m_map_val.put("MAP_LNG", "0");
        }        
        
        m_db.mydb_close_cursor(cursor);
	}
	
	/**
	 * Rebuilds the list from the user's cart rows and clears m_cb, because the checkboxes will be
	 * recreated by getView. Only rows whose item and account are active and whose category type is
	 * '0' are shown, ordered by status, category order, item order, then price.
	 */
	public void fill_data() {
		adpData.clear();
		m_cb.clear();
	
		sql  = "select a.*, b.CAT_ID, c.CAT_TYPE, b.ITEM_NAME, c.CAT_NAME, d.ACC_NAME ";
		sql += "from " + m_table + " a ";
		sql += ", APP_ITEM b ";
		sql += ", APP_CAT c ";
		sql += ", ACM_INFO d ";
		sql += "where 1=1 ";
	    sql += "and a.is_active = 'C' ";
	    sql += "and d.is_active = 'T' ";
	    sql += "and b.is_active = 'T' ";
		sql += "and a.item_id = b.sn ";
		sql += "and b.cat_id = c.sn ";
		sql += "and a.acc_id = d.sn ";
		sql += "and c.cat_type = '0' ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		
		// The status filter is added only if some box is ticked. "1=2" is a false seed so each
		// ticked status can be appended as an "or". For example, with Temp and Buy ticked, the
		// clause becomes "and (1=2 or a.inv_status = '0' or a.inv_status = '2' )".
		if (cbTemp.isChecked() || cbCart.isChecked() || cbBuy.isChecked())
			sql += "and (1=2 ";
		if (cbTemp.isChecked())
			sql += "or a.inv_status = '0' ";
		if (cbCart.isChecked())
			sql += "or a.inv_status = '1' ";
		if (cbBuy.isChecked())
			sql += "or a.inv_status = '2' ";
		if (cbTemp.isChecked() || cbCart.isChecked() || cbBuy.isChecked())
			sql += ") ";		
	
		sql += "order by a.inv_status, c.i_order, b.i_order, a.mny_price ";
	    Cursor cursor = m_db.mydb_query(sql);
	    double cur_total = 0;
	    while (cursor.moveToNext()) {
	    	// Example row: "12;1;Food/Milk@Cash;2.5*2=5.0;Mart@Main;". split(";") drops the
	    	// trailing empty description, which leaves 5 fields, so getView hides the description
	    	// line.
	    	String item = m_db.get_data(cursor, "SN") + ";" + m_db.get_data(cursor, "INV_STATUS");
	    	item += ";" + m_db.get_data(cursor, "CAT_NAME");
	    	item += "/" + m_db.get_data(cursor, "ITEM_NAME");
	    	item += "@" + m_db.get_data(cursor, "ACC_NAME");
	    	item += ";" + m_db.get_data(cursor, "INV_PRICE");
	    	item += "*" + m_db.get_data(cursor, "INV_QTY");
	    	item += "=" + m_db.get_data(cursor, "MNY_PRICE");
	    	item += ";" + m_db.get_data(cursor, "MNY_PLACE");
	    	item += "@" + m_db.get_data(cursor, "MNY_STORE");
	    	item += ";" + m_db.get_data(cursor, "MNY_DESC");
        	adpData.add(item);

        	String mny_price = m_db.get_data(cursor, "MNY_PRICE");
        	// An empty MNY_PRICE counts as 0. Any other non-numeric value would make parseDouble
        	// throw.
        	cur_total += mny_price.equals("") ? 0 : Double.parseDouble(mny_price);
	    }
	    
	    // total
	    String def_item = "0;0;" + getString(R.string.total);
	    def_item += ";" + cur_total;
        adpData.insert(def_item, 0);
	        
	    m_db.mydb_close_cursor(cursor);
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a quoted SQL literal; null passes
	 * through as null.
	 */
	private static String sql_literal(String s) {
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * Splits the row string at index and returns field field_no, or "" when the row has fewer
	 * fields.
	 */
	public String get_adp_data(int index, int field_no) {
		String data = adpData.getItem(index).toString();
		String[] adps = data.split(";");
		if (adps.length >= field_no)
			return adps[field_no];
		else
			return "";
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.lvData) {
			menu.add(0, R.string.cart_remove, 0, getString(R.string.cart_remove));
			menu.add(0, R.string.del,   1,  getString(R.string.del));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Position 0 is always the total row inserted by fill_data.
		int index = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		if (index == 0) return true;  // skip the total row
		
		// handle item selection
		int item_id = item.getItemId();
		String sn = get_adp_data(index, POS_SN);		
		// "Remove from cart" sends the row back to status '0'. Delete marks it 'F', which drops it
		// out of fill_data's is_active 'C' filter. Both then rebuild the list.
		if (item_id == R.string.cart_remove) {
			sql = "update " + m_table + " ";
			sql += "set inv_status = '0' ";
			sql += "where sn = '" + sn + "' ";
			m_db.mydb_exec(sql);
			fill_data();
			my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		} else if (item_id == R.string.del) {
			sql = "update " + m_table + " ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where sn = '" + sn + "' ";
			m_db.mydb_exec(sql);
			fill_data();
			my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		} 		
		return true;
	}	
	
	/**
	 * Fills aCat with [name, sn] pairs for the user's active ERM categories of type '0', ordered
	 * by i_order, and binds them to spCat. The adapter is created once and reused across calls.
	 */
	public void fill_cat() {		
    	if (adpCat == null) {
    		adpCat = new ArrayAdapter<String>(this, R.layout.spinner_btn);
    	}    	    	

		sql = "select * ";
		sql += "from APP_CAT ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and app_id = '" + my.CAT_APP_ID_ERM + "' ";
		sql += "and cat_type = '0' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";		
		sql += "order by i_order ";
		Cursor cursor = m_db.mydb_query(sql);
        adpCat.clear();		
        aCat = new String[cursor.getCount()][2];
        int i = 0;
        while (cursor.moveToNext()) {
        	aCat[i][0] = m_db.get_data(cursor, "CAT_NAME"); 
        	aCat[i][1] = m_db.get_data(cursor, "SN");
        	adpCat.add(aCat[i][0]);
        	i += 1;
        }
        m_db.mydb_close_cursor(cursor);
        adpCat.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spCat.setAdapter(adpCat);        
	}

	/**
	 * Rebuilds the item spinner for the selected category. A position of -1 (nothing selected) is
	 * treated as 0, so aCat must hold at least one category when this runs.
	 */
	public void catSelected() {
    	if (adpItem == null) {
    		adpItem = new ArrayAdapter<String>(this, R.layout.spinner_btn);
    	}    	    	

		// cat id
		int position = spCat.getSelectedItemPosition();
		if (position < 0) position = 0;
		String cat_id = aCat[position][1];
		
		sql = "select * ";
		sql += "from APP_ITEM ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and app_id = '" + my.CAT_APP_ID_ERM + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";		
		sql += "and cat_id = '" + cat_id + "' ";
		sql += "order by i_order ";
		Cursor cursor = m_db.mydb_query(sql);
        adpItem.clear();		
        aItem = new String[cursor.getCount()][2];
        int i = 0;
        while (cursor.moveToNext()) {
        	aItem[i][0] = m_db.get_data(cursor, "ITEM_NAME"); 
        	aItem[i][1] = m_db.get_data(cursor, "SN");
        	adpItem.add(aItem[i][0]);
        	i += 1;
        }
        m_db.mydb_close_cursor(cursor);
        adpItem.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spItem.setAdapter(adpItem);        
        // Restores the remembered item position only if it still exists in the new list. For
        // example, m_item 3 with only 2 items leaves the adapter's default selection.
        if (m_item < spItem.getCount()) {
        	spItem.setSelection(m_item, false);
        }
	}
	
	/**
	 * Builds account labels as "ACC_NAME BANK_MNY @ MAP_NAME (CARD_OWNER)". The currency name from
	 * APP_MAP is joined, and the column chosen for the language, only when is_show_cury is set.
	 * The order is acc_order then acc_name when the is_acc_order setting is "T", otherwise
	 * acc_type then acc_name.
	 */
	public void fill_acc() {
    	if (adpAcc == null) {
    		adpAcc = new ArrayAdapter<String>(this, R.layout.spinner_btn);
    	}    	    	

		// language index
		String lang_idx = my.get_lang_idx();
    	
		sql = "select a.* ";
		if (my.is_show_cury) {
			sql += ", b.MAP_NAME_" + lang_idx + " MAP_NAME ";
		}
		sql += "from ACM_INFO a ";
		if (my.is_show_cury) {
			sql += ", APP_MAP b ";
		}
		sql += "where 1=1 ";
		sql += "and a.is_active = 'T' ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		if (my.is_show_cury) {
			sql += "and a.acc_cury = b.map_val ";
			sql += "and b.is_active = 'T' ";
			sql += "and b.map_id = 'ACM.ACC_CURY' ";
		}
		sql += "order by ";
	       	if (my.get_conf("is_acc_order", "").equals("T")) {
	       		sql += " a.acc_order, a.acc_name ";
	       	} else {
	       		sql += " a.acc_type, a.acc_name ";
	       	}
		Cursor cursor = m_db.mydb_query(sql);
		adpAcc.clear();
		aAcc = new String[cursor.getCount()][2];
		int i = 0;
		while (cursor.moveToNext()) {
			String bank_mny = m_db.get_data(cursor, "BANK_MNY");
			if (bank_mny == null || bank_mny.equals("")) {
				bank_mny = "0";
			}
			// Commas and '$' are removed before parsing, for example "$1,200" becomes "1200"; an
			// empty or null balance becomes "0".
			bank_mny = my.my_num_fmt(Double.parseDouble(bank_mny.replaceAll(",", "").replace("$", "")));
		    String card_owner = m_db.get_data(cursor, "CARD_OWNER");
		    String acc_name = m_db.get_data(cursor, "MAP_NAME");		    
	    	aAcc[i][0] = "" + m_db.get_data(cursor, "ACC_NAME");
			aAcc[i][0] += " " + bank_mny;
			if (!acc_name.equals("") && my.is_show_cury) {
				aAcc[i][0] += " @ " + acc_name;
			}
			if (!card_owner.equals("")) {
				aAcc[i][0] += " (" + card_owner + ")";
			}
			aAcc[i][1] = m_db.get_data(cursor, "SN");
			adpAcc.add(aAcc[i][0]);
			i += 1;
		}
		m_db.mydb_close_cursor(cursor);
	
		// check account exists
		if (cursor.getCount() == 0) {
			// alert dialog
			AlertDialog.Builder alert_sec = new AlertDialog.Builder(erm_cart.this);
			alert_sec.setTitle(getString(R.string.app_name));
			alert_sec.setMessage(getString(R.string.add_acc));
			alert_sec.setPositiveButton(getString(R.string.close),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		
			alert_sec.show();
		}
		
		adpAcc.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spAcc.setAdapter(adpAcc);
	}
	
	/**
	 * Moves every checked row to status '1' (in cart) by the sn stored in its checkbox tag. Then
	 * it rebuilds the list and reports how many rows were changed.
	 */
	public void cart_data() {
		String chk_sn;
		
		int cnt = 0;
		for (int i = 0; i < m_cb.size(); i++) {
			CheckBox cb = m_cb.get(i);
			if (cb.isChecked()) {
				chk_sn = cb.getTag().toString();
				sql = "update " + m_table + " ";
				sql += "set inv_status = '1', upd_time = " + mydb.g_datetime_now + " ";
				sql += "where 1=1 ";
				sql += "and sn = '" + chk_sn + "' ";
				m_db.mydb_exec(sql);					
				cnt += 1;
			}
		}

		fill_data();
		my.show_toast(this, getString(R.string.upd_comp) + ": " + cnt, Toast.LENGTH_SHORT);
	}	
	
	/**
	 * Buys every in-cart (status '1') row of the user. For each row it inserts a dated ERM_DATA
	 * record with is_active 'T'. It then passes the negated price to upd_data_trans for the row's
	 * account, and marks the cart row status '2'.
	 */
	public void erm_data() {
		sql = "select * ";
		sql += "from " + m_table + " ";
		sql += "where 1=1 ";
		sql += "and inv_status = '1' ";   // 购物车
		sql += "and is_active = 'C' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";		
	    Cursor cursor = m_db.mydb_query(sql);	    
	    int buy_cnt = 0;
	    while (cursor.moveToNext()) {
	    	String sn    = m_db.get_data(cursor, "SN");
	    	String price = m_db.get_data(cursor, "MNY_PRICE");
	    	price = price.equals("") ? "0" : price;
	    	String acc_temp = m_db.get_data(cursor, "ACC_ID");
	    	acc_temp = acc_temp.equals("") ? "0" : acc_temp;
	    	// An empty ACC_ID becomes 0 before parsing; any other non-integer text would throw
	    	// here.
	    	int acc_id   = Integer.parseInt(acc_temp);
	    	
	    	// desc
	    	String desc = m_db.get_data(cursor, "MNY_DESC").replaceAll("'", "''");
	    	desc       += (desc.equals("") ? "" : "\n");
	    	desc       += getString(R.string.qty) + "/" + getString(R.string.unit_price) + ": ";    
	    	desc       += m_db.get_data(cursor, "INV_QTY");
	    	desc       += "/" + m_db.get_data(cursor, "INV_PRICE");	    	
	    	
	    	// copy to erm table
	    	sql  = "insert into ERM_DATA (";
	    	sql += " " + mydb.g_db_fix_fields + " ";
			sql += ", sn, is_active, mny_date, item_id, acc_id, mny_price, mny_place, mny_store, mny_desc, map_lat, map_lng ";
			sql += ") values (";
			sql	+= " " + mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.gen_min_sn("ERM_DATA") + "' ";
			sql += ", 'T' ";
			sql += ", '" + my.my_date_cur() + "' ";    // date
			sql += ", '" + sql_literal(m_db.get_data(cursor, "ITEM_ID")) + "' ";
			sql += ", '" + sql_literal(m_db.get_data(cursor, "ACC_ID")) + "' ";
			sql += ", '" + sql_literal(price) + "' ";
			sql += ", '" + sql_literal(m_db.get_data(cursor, "MNY_PLACE")) + "' ";
			sql += ", '" + sql_literal(m_db.get_data(cursor, "MNY_STORE")) + "' ";
			sql += ", '" + desc + "' ";
			sql += ", '" + sql_literal(m_db.get_data(cursor, "MAP_LAT")) + "' ";
			sql += ", '" + sql_literal(m_db.get_data(cursor, "MAP_LNG")) + "' ";
			sql += ")";	    	
	    	m_db.mydb_exec(sql);
	    	
	    	// update account amount
	    	int row_id = Integer.parseInt(my.get_min_sn("ERM_DATA"));
	    	float mny_price = Float.parseFloat(price);
	    	m_db.upd_data_trans("ins", "ERM_DATA", row_id, acc_id, -mny_price);

	    	// update cart
			sql = "update " + m_table + " ";
			sql += "set inv_status = '2' ";
			sql += "where inv_status = '1' ";
			sql += "and sn = '" + sn + "' ";
			// The "inv_status = '1'" condition limits the change to rows still in the cart.
			m_db.mydb_exec(sql);					
			buy_cnt += 1;
	    }
	    m_db.mydb_close_cursor(cursor);

	    // The account spinner is reloaded because its labels show BANK_MNY; the list is rebuilt so
	    // bought rows show their new status.
	    fill_acc();
		fill_data();
		my.show_toast(this, getString(R.string.upd_comp) + ": " + buy_cnt, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Soft-deletes every checked row by setting is_active 'F' and stamping upd_time. It is reached
	 * only from the confirmation dialog's Yes button.
	 */
	public void del_data() {
		String chk_sn;
		
		int cnt = 0;
		for (int i = 0; i < m_cb.size(); i++) {
			CheckBox cb = m_cb.get(i);
			if (cb.isChecked()) {
				chk_sn = cb.getTag().toString();
				sql = "update " + m_table + " ";
				sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
				sql += "where 1=1 ";
				sql += "and sn = '" + chk_sn + "' ";
				m_db.mydb_exec(sql);					

				cnt += 1;
			}
		}

		fill_data();
		my.show_toast(this, getString(R.string.upd_comp) + ": " + cnt, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Copies each active ERM_CART row of the user into ERM_DATA as a cart row (IS_ACTIVE 'C').
	 * CART_STATUS goes to INV_STATUS, MNY_QTY to INV_QTY, and MNY_UP to INV_PRICE. data_map is
	 * cleared and reused for each row.
	 */
	public void transfer_cart() {
		Map<String, String> data_map = new HashMap<String, String>();
		
		// copy cart data to erm data
		sql  = "select * from ERM_CART where is_active = 'T' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		Cursor cursor = m_db.mydb_query(sql);
		while (cursor.moveToNext()) {
			data_map.clear();
			data_map.put("IS_ACTIVE",  "C");
			data_map.put("ITEM_ID",    m_db.get_data(cursor, "ITEM_ID"));
			data_map.put("ACC_ID",     m_db.get_data(cursor, "ACC_ID"));
			data_map.put("INV_STATUS", m_db.get_data(cursor, "CART_STATUS"));
			data_map.put("MNY_DATE",   m_db.get_data(cursor, "MNY_DATE"));
			data_map.put("MNY_PRICE",  m_db.get_data(cursor, "MNY_PRICE"));
			data_map.put("EX_RATE",  m_db.get_data(cursor, "EX_RATE"));
			data_map.put("INV_QTY",    m_db.get_data(cursor, "MNY_QTY"));
			data_map.put("INV_PRICE",  m_db.get_data(cursor, "MNY_UP"));
			data_map.put("MNY_PLACE",  m_db.get_data(cursor, "MNY_PLACE"));
			data_map.put("MNY_STORE",  m_db.get_data(cursor, "MNY_STORE"));			
			data_map.put("MNY_DESC",   m_db.get_data(cursor, "MNY_DESC"));
			data_map.put("MNY_LAT",    m_db.get_data(cursor, "MNY_LAT"));
			data_map.put("MNY_LNG",    m_db.get_data(cursor, "MNY_LNG"));
			my.ins_table_data("ERM_DATA", data_map);
		}
		// When any rows were copied, every ERM_CART row of the user is set inactive, so the next
		// start does not copy them again.
		if (cursor.getCount() > 0) {
			sql = "update ERM_CART set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where upd_usn = '" + my.g_usn + "' ";
			m_db.mydb_exec(sql);
		}
		m_db.mydb_close_cursor(cursor);	
	}

	/**
	 * Disables Save and Add so the same entry is not submitted twice while it waits. It shows the
	 * progress indicator, then posts do_upd_data 100 ms later on this thread's Handler, so the
	 * indicator can be drawn before the write runs.
	 */
	public void upd_data(String mode) {
		btnSave.setEnabled(false);
		btnAdd.setEnabled(false);
		Runnable r_do_upd_data = new Runnable() {
			public void run() { do_upd_data(mode); } 
		};
    	my.show_progress(this, getString(R.string.loading), true);
    	new Handler().postDelayed(r_do_upd_data, 100);
	}
	
	/**
	 * Blank unit-price and quantity fields are set to "0" first, so the parse below gets a number.
	 * The stored price is their product: 2.5 * 4 gives 10.0, written as "10.0". Text that is not a
	 * number makes parseDouble throw.
	 */
	public void do_upd_data(String mode) {
		// default values
		if (my.get_ctrl_val(txtUP, "", (String[][]) null).length() == 0)
			txtUP.setText("0");
		if (my.get_ctrl_val(txtQty, "", (String[][]) null).length() == 0)
			txtQty.setText("0");
		
		double p_up  = Double.parseDouble(my.get_ctrl_val(txtUP, "0", (String[][]) null));
		double p_qty = Double.parseDouble(my.get_ctrl_val(txtQty, "0", (String[][]) null));

		double p_price = p_up*p_qty;

		// add/update data
		sql = "";
		// "add" inserts a new cart row with status '0' and today's date. "upd" rewrites the row
		// m_sn. Any other mode leaves sql empty and nothing is executed.
		if (mode.equals("add")) {
			sql  = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, item_id, acc_id, mny_date, inv_status, mny_price, inv_qty, inv_price, mny_place, mny_store, mny_desc, map_lat, map_lng  ";
			sql	+= ") values (";
			sql	+= mydb.g_db_fix_values + " ";
			sql	+= ", '" + my.g_usn + "' ";
			sql	+= ", '" + my.g_usn + "' ";
			sql	+= ", 'C' ";
			sql	+= ", '" + my.gen_min_sn(m_table) + "' ";
			sql	+= ", '" + my.get_ctrl_val(spItem, "", aItem) + "' ";
			sql	+= ", '" + my.get_ctrl_val(spAcc, "", aAcc) + "' ";
			sql += ", '" + my.my_date_cur() + "' ";
			sql	+= ", '0' ";
			sql	+= ", '" + p_price + "' ";
			sql	+= ", '" + p_qty + "' ";
			sql	+= ", '" + p_up + "' ";
			sql	+= ", '" + sql_literal(my.get_ctrl_val(txtPlace, "", (String[][]) null)) + "' ";
			sql	+= ", '" + sql_literal(my.get_ctrl_val(txtStore, "", (String[][]) null)) + "' ";
			sql	+= ", '" + sql_literal(my.get_ctrl_val(txtDesc, "", (String[][]) null)) + "' ";
			sql	+= ", '" + sql_literal(my.get_map_val(m_map_val, "MAP_LAT", "")) + "' ";
			sql	+= ", '" + sql_literal(my.get_map_val(m_map_val, "MAP_LNG", "")) + "' ";
			sql	+= ")";
		}
		if (mode.equals("upd")) {
			sql  = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";			
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", item_id = '" + my.get_ctrl_val(spItem, "", aItem) + "' ";
			sql += ", acc_id = '" + my.get_ctrl_val(spAcc, "", aAcc) + "' ";	    	
			sql += ", mny_price = '" + p_price + "' ";
			sql += ", inv_qty = '" + p_qty + "' ";
			sql += ", inv_price = '" + p_up + "' ";
			sql	+= ", mny_place = '" + sql_literal(my.get_ctrl_val(txtPlace, "", (String[][]) null)) + "' ";
			sql	+= ", mny_store = '" + sql_literal(my.get_ctrl_val(txtStore, "", (String[][]) null)) + "' ";
			sql += ", mny_desc = '" + sql_literal(my.get_ctrl_val(txtDesc, "", (String[][]) null)) + "' ";
			sql	+= ", map_lat = '" + sql_literal(my.get_map_val(m_map_val, "MAP_LAT", "")) + "' ";
			sql	+= ", map_lng = '" + sql_literal(my.get_map_val(m_map_val, "MAP_LNG", "")) + "' ";
			sql += "where 1=1 ";
			sql += "and sn = '" + m_sn + "' ";
		}
		if (sql != "") {
			m_db.mydb_exec(sql);
		}		

		// After any save the screen switches to add mode. clear_edit reads this back and disables
		// Save, and m_sn is reset to "0".
		m_map.put("mode", "add");
		clear_edit();
		fill_data();
		my.show_progress(this, "", false);
		my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
	}	

	/**
	 * Opens a picker of the given type and map_id. The title is chosen by whichever field m_txt
	 * points at, and the picked value comes back through mValueCompListener.
	 */
	public void pick_data(String type, String def, String map_id) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("type",    type);
		m.put("value",   def);
		m.put("map_id",  map_id);
		String title = m_txt.equals(txtDesc) ? getString(R.string.desc) : "";
		title = m_txt.equals(txtUP) ?      getString(R.string.unit_price) : title;		
		title = m_txt.equals(txtQty) ?     getString(R.string.qty) : title;
		title = m_txt.equals(txtPlace) ?   getString(R.string.place) : title;
		title = m_txt.equals(txtStore) ?   getString(R.string.store) : title;
		m.put("title",   m_txt.equals(txtDesc) ? getString(R.string.desc) : title);
		my.show_pick(this, mValueCompListener, m);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	    switch (requestCode) { 
	    case 1005:
	    	if (resultCode == Activity.RESULT_OK) {
	        	m_map_val = new HashMap<String, String>();
	        	m_map_val.put("MAP_LAT", intent.getStringExtra("MAP_LAT"));
	        	m_map_val.put("MAP_LNG", intent.getStringExtra("MAP_LNG"));
	    	}
	    	break;
	    } 
	}
	
	/**
	 * Resets the editor for a new entry. Quantity becomes "1", price and description are emptied,
	 * and place and store are left as they are. The categories are refilled, which also rebuilds
	 * the items through the spinner listener.
	 */
	public void clear_edit() {
		btnAdd.setEnabled(true);
		btnSave.setEnabled(true);		
		if (my.get_map_val(m_map, "mode", "edit").equals("add")) {
			btnSave.setEnabled(false);
		}
		
		fill_cat();
		txtUP.setText("");
		txtQty.setText("1");
		txtDesc.setText("");
		m_sn = "0";
	}	
	
	/**
	 * The edit checkbox shows or hides every editor control together with the Save and Add
	 * buttons. Hidden controls use GONE, so the list takes their space.
	 */
	public void toggle_ctrl() {
		int mode = cbUpd.isChecked() ? View.VISIBLE : View.GONE;
        spCat.setVisibility(mode);
        spItem.setVisibility(mode);
        spAcc.setVisibility(mode);
        txtUP.setVisibility(mode);
        txtQty.setVisibility(mode);
        txtPlace.setVisibility(mode);     
        txtStore.setVisibility(mode);        
        txtDesc.setVisibility(mode);
        findViewById(R.id.lAcc).setVisibility(mode);
        findViewById(R.id.lUP).setVisibility(mode);
        findViewById(R.id.lQty).setVisibility(mode);
        findViewById(R.id.lPlace).setVisibility(mode);
        findViewById(R.id.lStore).setVisibility(mode);
        findViewById(R.id.lDesc).setVisibility(mode);
        findViewById(R.id.btnDescSel).setVisibility(mode);
		btnSave.setVisibility(mode);
		btnAdd.setVisibility(mode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handle the back key on old API levels
		if ((my.get_api_level() < 5) && (keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		// menu
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			init_menu(ICM_MAIN);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The pop-up menu is created on first use and reloaded afterwards. Its four entries are keyed
	 * by string resource ids, which mMenuListener compares against.
	 */
	public void init_menu(int menu_id) {
		m_map_menu.clear();
		m_map_menu.put("type", "menu");
		my.add_menu_item(m_map_menu, 0, R.string.buy,     R.drawable.erm_cart);
		my.add_menu_item(m_map_menu, 1, R.string.edit,    R.drawable.upd32);
		my.add_menu_item(m_map_menu, 2, R.string.map,     R.drawable.maps);
		my.add_menu_item(m_map_menu, 3, R.string.exit,    R.drawable.exit32);
		m_map_menu.put("count",  String.valueOf(4));
		
    	if (m_menu == null) {
    		m_menu = new data_pick(this, mMenuListener, m_map_menu);
    	} else {
    		m_menu.load_ctrl(m_map_menu);    
    	}
        m_menu.show();		
	}
	
	/**
	 * Touch points collected by onScroll since the last onDown; dispatchTouchEvent tests them for
	 * a circle on ACTION_UP.
	 */
	private ArrayList<Point> m_pts = new ArrayList<Point>();
	
	@Override
	public boolean onDown(MotionEvent e) {
		if (m_ges_func && my.is_ges_circle) {
			m_pts.clear();		
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1 == null || e2 == null) return false;
		if (!m_ges_func) return false;
		// An empty mode means the fling did not match a swipe. Up swipes move to the previous or
		// next activity, down-left opens the page picker, down-right closes the screen if allowed,
		// left toggles the editor, and right opens the menu.
		String mode = my.detect_swipe(e1, e2, velocityX, velocityY);
		if (mode.equals(""))
			return false;
		
		// interpret gesture
		if (mode.equals("SWIPE_UL")) {
			// up/left
			my.start_activity(this, -1);
			return true;
		} else if (mode.equals("SWIPE_UR")) {
			// up/right
			my.start_activity(this, 1);
			return true;
		} else if (mode.equals("SWIPE_DL")) {
			// down/left
			my.show_pick_page(this);
			return true;
		} else if (mode.equals("SWIPE_DR")) {
			// down/right
			if (my.is_ges_dr) {
				finish();
				return true;
			}
		} else if (mode.equals("SWIPE_LEFT")) {
			// left
			if (!m_ges_func) return false;
			cbUpd.toggle();
			return true;
		} else if (mode.equals("SWIPE_RIGHT") && my.is_ges_menu) {
			// right
			KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
			ke.dispatch(this);
			return true;
		}
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		// put points for drawing
		if (m_ges_func && my.is_ges_circle) {
			m_pts.add(new Point((int)e2.getX(), (int)e2.getY()));		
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
	public boolean onTouchEvent(MotionEvent e) {
		// dispatchTouchEvent already feeds every event to the detector.
		return super.onTouchEvent(e);
	}
	
	/**
	 * A finished circle closes the screen before any other handling. Otherwise the detector gets
	 * the event first, and only events it does not consume reach the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// check circle
		if (e.getAction() == MotionEvent.ACTION_UP) {
			if (m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)) {
				finish();
				return true;
			}
		}
		
		// normal action
		if (m_gesture != null) {
			if (m_gesture.onTouchEvent(e))
				return true;
		}		
		return super.dispatchTouchEvent(e);
	}

    // picked value listener
	public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> m) {
			String ret_value = my.get_map_val(m, "ret_value", "");
			// Numeric fields (unit price and quantity) are flagged so the picked value is applied
			// as a number.
			boolean is_num = m_txt.equals(txtUP) || m_txt.equals(txtQty);
			my.set_append_text(m_txt, ret_value, is_num);
		}
	};
	
	public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> m) {
	    	// "SN" carries the chosen menu entry's string resource id, so each branch compares
	    	// against the id init_menu registered.
	    	int position = Integer.parseInt(my.get_map_val(m, "SN", "0"));

			// exit
			if (position == R.string.exit) {
		    	finish();
		    }
			if (position == R.string.buy) {
		    	erm_data();
		    }
			if (position == R.string.edit) {
		    	cbUpd.performClick();
		    }
			if (position == R.string.map) {   				
				// Prepare progress bar
				my.show_progress(erm_cart.this, erm_cart.this.getString(R.string.loading), true);

				Map<String, String> m_map_add;
				final Intent intent = new Intent();
				
				// Input arguments
				m_map_add = new HashMap<String, String>();
				// The map screen is seeded with the position loaded for the current row. Its
				// result comes back under request code 1005, which onActivityResult handles.
				m_map_add.put("app_id",  "ERM_CART");
				m_map_add.put("mode",    "add");
    			m_map_add.put("MAP_LAT", m_lat);    			
    			m_map_add.put("MAP_LNG", m_lng);    		
    			maps.set_map(m_map_add);
    			intent.setClass(erm_cart.this, maps.class);

    			// Display to screen
    			Runnable runnable = new Runnable() {
    				@Override
    				public void run() {
    					startActivityForResult(intent, 1005);
    				}
    			};
    			// run() is called directly, so the activity starts at once on this thread.
    			runnable.run();
		    }
		}
	};	
    
	AdapterView.OnItemClickListener dataListener = new AdapterView.OnItemClickListener() {
		// The row view id is the row sn that getView set, so "0" means the total row. A click
		// toggles the row's checkbox by list position and then loads the row into the editor
		// through init_data.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			m_sn = Integer.toString(v.getId());

			// total row selected
			if (m_sn.equals("0")) {
				return;
			}

			// index check
			if (position >= m_cb.size()) {
				return;
			}
			
			// handle check click
			CheckBox cb = m_cb.get(position); 
			cb.toggle();

			// notify data changed
			adpData.notifyDataSetChanged();
			
			// refresh control
			init_data();
		}
	};

    private AdapterView.OnItemSelectedListener catListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// Both spinners share this listener, but only a category change rebuilds the item
			// list.
			if (parent.getId() == R.id.spCat) catSelected();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};	
	
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Several ids can be tested in turn, but each view has a single id, so at most one
			// branch runs per click. Delete asks for confirmation first, and the status boxes
			// re-run fill_data with the new filter.
			my.my_vibrate(erm_cart.this);

			// exit
			int item_id = v.getId();
			if (item_id == R.id.btnExit) {
				finish();
			}
			// save
			if (item_id == R.id.btnSave) {
				upd_data("upd");
			}
			// add
			if (item_id == R.id.btnAdd) {
				upd_data("add");
			}
			// delete
			if (item_id == R.id.btnDel) {
				AlertDialog.Builder alert_del = new AlertDialog.Builder(erm_cart.this);
				alert_del.setMessage(getString(R.string.confirm_del));
				alert_del.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						del_data();
					}
				});
				alert_del.setNegativeButton(getString(R.string.no), null);
				alert_del.show();
			}
			
			// cart
			if (item_id == R.id.btnCart) {
				cart_data();
			}
			// buy
			if (item_id == R.id.btnBuy) {
				erm_data();
			}	
			// price
			if (item_id == R.id.lUP) {
				m_txt = txtUP;
				pick_data("num", my.get_ctrl_val(m_txt, "0", (String[][]) null), "num");
			}
			// qty
			if (item_id == R.id.lQty) {
				m_txt = txtQty;
				pick_data("num", my.get_ctrl_val(m_txt, "0", (String[][]) null), "num");
			}      
			// place
			if (item_id == R.id.lPlace) {
				m_txt = txtPlace;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_PLACE");
			}   			
			// store
			if (item_id == R.id.lStore) {
				m_txt = txtStore;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_STORE");
			}			
			// other
			if (item_id == R.id.btnDescSel) {
				m_txt = txtDesc;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_DESC");				
			}
		    if (item_id == R.id.cbTemp || item_id == R.id.cbCart || item_id == R.id.cbBuy) {
				fill_data();
			}		    
		    if (item_id == R.id.cbUpd) {
				toggle_ctrl();
			}
			if (item_id == R.id.lDesc) {
				my.show_dialog(erm_cart.this, txtDesc);
			}
		}
	};
	
	// list view adapter for cart rows
	public class myListViewAdapter extends ArrayAdapter<String> {
		private int layoutId;
		private LayoutInflater layouter;
		
		public myListViewAdapter(Context context, int layoutId, int textViewResourceId) {
			super(context, layoutId, textViewResourceId);
			this.layoutId = layoutId;
			this.layouter = LayoutInflater.from(erm_cart.this);
		}
		 
		/**
		 * A new row view is inflated on every call, so each call creates a fresh checkbox. Its tag
		 * is the row sn as an Integer, which m_cb uses to find the earlier checkbox for the same
		 * row.
		 */
		@Override 
        public View getView(int position, View convertView, ViewGroup parent) {
			// inflate row view
			View contentView = layouter.inflate(layoutId, null);
			
			// controls
			CheckBox cb = (CheckBox) contentView.findViewById(R.id.cbCheck);
			TextView title = (TextView) contentView.findViewById(R.id.title);
			TextView qty = (TextView) contentView.findViewById(R.id.qty);
			TextView place = (TextView) contentView.findViewById(R.id.place);
			TextView desc = (TextView) contentView.findViewById(R.id.desc);
			ImageView img    = (ImageView) contentView.findViewById(R.id.img);
			
			// The total row has only 4 fields, so its place and description views are hidden
			// below. Rows missing trailing fields are handled the same way.
			String[] adp_items = getItem(position).toString().split(";");

			// get id and assign
			int row_id = adp_items[POS_SN].equals("") ? 0 : Integer.parseInt(adp_items[POS_SN]);
			contentView.setId(row_id);

			// hide total check box and change color
			if (row_id == 0) {
				title.setTextColor(erm_cart.this.getResources().getColor(R.color.font_blue));
				qty.setTextColor(erm_cart.this.getResources().getColor(R.color.font_blue));
				cb.setVisibility(View.GONE);
			}
			cb.setTag(row_id);
		
			// change color by status
			if (adp_items[POS_STATUS].equals("1")) {
				title.setTextColor(erm_cart.this.getResources().getColor(R.color.font_red));
				img.setImageDrawable(erm_cart.this.getResources().getDrawable(R.drawable.erm_cart));
				img.setVisibility(View.VISIBLE);
			} else if (adp_items[POS_STATUS].equals("2")) {
				title.setTextColor(erm_cart.this.getResources().getColor(R.color.font_gray));
				qty.setTextColor(erm_cart.this.getResources().getColor(R.color.font_gray));
				place.setTextColor(erm_cart.this.getResources().getColor(R.color.font_gray));
				desc.setTextColor(erm_cart.this.getResources().getColor(R.color.font_gray));
				img.setImageDrawable(erm_cart.this.getResources().getDrawable(R.drawable.erm_cart));
				img.setVisibility(View.GONE);
			}			
			
			if (adp_items.length > POS_TITLE) title.setText(adp_items[POS_TITLE]);
			if (adp_items.length > POS_QTY) qty.setText(adp_items[POS_QTY]);
			if (adp_items.length > POS_PLACE) { 
				place.setText(adp_items[POS_PLACE]);
			} else {
				place.setVisibility(View.GONE);
			}
			if (adp_items.length > POS_DESC) { 
				desc.setText(adp_items[POS_DESC]);
			} else {
				desc.setVisibility(View.GONE);
			}			
			
			// check exists
			boolean cb_found = false;
			int cb_idx = m_cb.size();
			// m_cb keeps one checkbox per row sn (by tag). The newest view built for a given
			// sn replaces the earlier one and takes over its checked state.
			for (int i=0; i<m_cb.size(); i++) {
				if (m_cb.get(i).getTag().equals(cb.getTag())) {
					cb_idx = i;
					cb_found = true;
				}
			}

			// add to array if not found
			if (!cb_found) {
				m_cb.add(cb);
			}
		
			// now set value
			if (m_cb.size() > cb_idx) {
				cb.setChecked(m_cb.get(cb_idx).isChecked());
				m_cb.set(cb_idx, cb);
			}
			
			return contentView;
		}
	}
}
