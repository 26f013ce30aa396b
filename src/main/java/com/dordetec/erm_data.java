/*
 * Lets the user enter, view, update or turn into a template one income or expense row of ERM_DATA.
 * The row holds an account, a category and item, a price, an exchange rate, invoice data, place,
 * store, description, project, the VAL_nn extra fields, a location, split child rows and attached
 * images. A caller fills the static map through set_map before starting the activity. init reads
 * mode, template and sn from that map, fills the category and account lists, then either loads a
 * row through init_data or leaves an empty form. Pickers, barcode scans, the camera and the map
 * screen report back through the listener fields and onActivityResult, which write into the text
 * fields and into the shared m_map_val, m_map_split, m_inv_raw and m_date. Saving runs upd_data,
 * then upd_data_action, then do_upd_data, which insert or update the row and its split rows, post
 * account transactions on update and reset the form, while onPause can keep unsaved input as a
 * temp row with sn 0.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class erm_data extends Activity  implements GestureDetector.OnGestureListener {
	
	// Variables
	private mydb m_db;
	
	/**
	 * Input parameters for the next instance, set through set_map before the activity starts.
	 * Being static, one map is shared by every instance, and init and open_template also write the
	 * sn into it.
	 */
	private static Map<String, String> m_map = null;
	/**
	 * App id taken from the input map (default "erm_data"); it is passed to the batch screen and
	 * to upd_data_trans, and it forms part of the APP_MAP batch key.
	 */
	private String m_app_id;
	/**
	 * Working mode: "add", "upd" or "view". It decides which buttons and fields are enabled and
	 * which menu entries appear, and do_upd_data sets it back to "add" after a normal save.
	 */
	private String m_mode;
	/**
	 * "P" while a template row is shown, "T" otherwise. set_title adds the template label for "P",
	 * and on update a "P" value forces the saved IS_ACTIVE to "P" and skips the account postings.
	 */
	private static String m_template  = "T";
	private static final int DLG_DATE = 0;
	
	/**
	 * Menu dialog built on the first init_menu call and then reloaded with load_ctrl on later
	 * calls, so only one instance exists per activity.
	 */
	private data_pick m_menu   = null;
	/**
	 * Menu entries for the next init_menu call. They are cleared and rebuilt on every call, with
	 * "count" holding how many entries were added.
	 */
	private Map<String, String> m_map_menu = new HashMap<String, String>();
	
	/**
	 * One Intent shared by every screen this class starts. setClass retargets it just before each
	 * start, so it never carries a stale target into a new call.
	 */
	private static final Intent m_obj    = new Intent();	
	/**
	 * Text field that the next picker, OCR or barcode result is written into. It is set before
	 * each pick_data call and by focusListener, and the result handlers also compare it with
	 * txtPrice and txtRate to decide whether the value is numeric.
	 */
	private EditText m_txt;
	
	/**
	 * Table holding both real rows and the temp row with sn 0 used by save_temp.
	 */
	private String m_table = "ERM_DATA";
	/**
	 * True when init found the temp row with sn 0. init_data then loads that row instead of m_sn,
	 * and a successful save clears the flag.
	 */
	private static boolean m_hasTemp = false;
	
	/**
	 * Serial of the loaded row, or 0 for a new entry. Images taken before the first save are
	 * stored under data_sn 0 and relinked once the insert returns a real sn.
	 */
	private int m_sn = 0;
	/**
	 * Holds VAL_01 up to VAL_nn (MAX_FIELDS, two digits), plus MAP_LAT, MAP_LNG and the INV_*,
	 * TPL_NAME and I_ORDER keys. It stays null until a row is loaded or a picker returns; the save
	 * paths read it through get_map_val with "" defaults.
	 */
	private Map<String, String> m_map_val = null;
	private String m_lat = "";
	private String m_lng = "";
	
	/**
	 * IS_ACTIVE value for the next save. It is "T" for a normal row and "P" after the template
	 * button, and it keeps "L" or "I" from a loaded split row. do_upd_data forces "I" when there
	 * is more than one split row and resets the field to "T" afterwards.
	 */
	private String m_is_active ="T";
	/**
	 * Split data exchanged with the split picker. It uses the keys count, PRICE (the total),
	 * PRICE_n, ITEM_n, CAT_n, SN_n with n starting at 1, and mode.
	 */
	private Map<String, String> m_map_split = new HashMap<String, String>();
	
	/**
	 * Set by any click, pick, account choice or focus on price or rate, and cleared after init and
	 * after a save. onPause keeps a temp row only while it is true.
	 */
	private boolean m_is_user_action   = false;
	/**
	 * Becomes true once a save runs, so that exit and purge_data return RESULT_OK to the caller.
	 */
	private boolean m_is_data_revised  = false;
	
	/**
	 * Number of split children loaded from the database. do_upd_data loops up to the larger of
	 * this and the picker's count, so stored children beyond the new count are still visited.
	 */
	private int m_split_count = 0;
	/**
	 * True when the loaded row is a split child "L" or a split parent "I". init_menu then leaves
	 * out the split and record entries.
	 */
	private boolean m_is_splited_data = false;
	
	/**
	 * Read from is_inv_code in init. It selects a text or a phone keyboard for the invoice field
	 * and decides where the invoice number is cut out of a scanned code.
	 */
	private boolean m_is_inv_code = false;
	/**
	 * Raw invoice barcode text, at most 77 characters. For a template row it is replaced by
	 * m_bc_prod before saving.
	 */
	private String m_inv_raw = "";
	/**
	 * Invoice line items built by do_sync_inv: fields joined by '|', rows joined by newlines, with
	 * an optional seller line first.
	 */
	private String m_inv_detail = "";
	/**
	 * Product barcodes collected by scans, each followed by a comma, e.g. "A1,B2,". Only a
	 * template save stores them, as INV_RAW.
	 */
	private String m_bc_prod = "";
	
	private String m_cat_sn = "";
	private String m_item_sn = "";
	private String m_cat_item_style = "V";
	
	// Global
	private int    m_type;
	/**
	 * Scratch string shared by every query this class builds. Each method overwrites it, so it
	 * never carries meaning from one call to the next.
	 */
	private String sql;
	/**
	 * Record date as yyyy-MM-dd. m_year, m_month and m_day hold the same date, with m_month
	 * zero-based as Calendar expects.
	 */
	private String m_date;
	private int    m_year;
	private int    m_month;
	private int    m_day;
	/**
	 * Rows of [display label, ACM_INFO sn], in the same order as adpAcc. set_ctrl_val and
	 * get_ctrl_val use it to turn a spinner position into an account sn and back.
	 */
	private String[][] aAcc;
	/**
	 * Account of the loaded row. On update, do_upd_data reverses m_price on this account before
	 * booking the new amount on the selected one.
	 */
	private int    m_acc_id;
	
	private static int m_width;
	/**
	 * Price of the loaded row, commas stripped. It is reversed on update and is negated in place
	 * for revenue rows.
	 */
	private double m_price;	
	
	/**
	 * Config popup and its view, built by show_popup and read back by save_ctrls. Both are static,
	 * so exit checks m_pop to close the popup before leaving.
	 */
	private static View m_pop_view = null;
	private static PopupWindow m_pop = null;
	/**
	 * Category picker shown by show_popup_data. onActivityResult 1014 asks it to reload its
	 * categories for the checked type.
	 */
	private static cat_pick m_cat_pick = null;
	
	// References UI
	private static boolean m_fail = false;
	private ArrayAdapter<CharSequence> adpAcc;
	private Button btnSave;
	private Button btnAdd;
	private Button btnExit;
	private ImageView ivGal;
	private Button btnCat;
	private TextView tvDate;
	private Spinner spAcc;
	private RadioGroup rgType;
	private TextView m_tv;
	private TextView tvRate;
	
	private EditText txtPrice;
	private EditText txtPlace;
	private EditText txtStore;
	private EditText txtDesc;
	private EditText txtProject;
	private EditText txtRate;
	private EditText txtInv;
	private EditText txtInvNo;
	private EditText txtInvPrice;
	private EditText txtInvQty;
	private Button btnMISC;
	private TextView tvBgt;
	private TextView tvBgtYear;
	private TextView tvBgtBalance;
	private TextView tvBgtBalanceYear;
	private TextView lMsg;
		
	/**
	 * Camera file name chosen in open_camera and used when request 3000 returns.
	 */
	private static String m_img_name = "";
	/**
	 * MediaStore entry the camera writes into. Result 3000 copies it into IMG_PATH.
	 */
	private static Uri m_img_uri;
	/**
	 * Number of images attached to the current record. In add mode, exit asks for confirmation
	 * while it is not zero, and a save resets it.
	 */
	private static int m_img_count = 0;
	
	/**
	 * Set when exit begins, so that the following onPause drops the temp row instead of saving it.
	 * init clears it.
	 */
	private static boolean m_exit = false;
	
	/**
	 * Must be called before the activity starts. init and init_data read app_id, mode, template,
	 * type, sn, price, inv, place, store, desc, mny_date and is_split from this map.
	 */
	public static void set_map(Map<String, String> p_map) {
		m_map = p_map;
	}
	
	/**
	 * All setup happens in init. The progress indicator is then turned off with
	 * show_progress(false).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
		
		my.show_progress(this, "", false);
	}
	
	/**
	 * Every touch or key restarts the shared timer via my.reset_timer.
	 */
	public void onUserInteraction() {
		super.onUserInteraction();
		my.reset_timer();
	}
	
	/**
	 * The form becomes the temp row only if the activity is not exiting, the user changed
	 * something, and is_temp is T. LAST_APP then records this table. In every other case the temp
	 * row is deleted and LAST_APP is cleared. LAST_SN and LAST_MODE are written either way, and
	 * init reads them back whenever a temp row exists.
	 */
	@Override
	public void onPause() {
		// Pause save to temp data
		if (m_exit == false && m_is_user_action == true && my.get_conf("is_temp", "F").equals("T")) {
			save_temp();
			
			m_db.set_sys_var(my.SYS_NAME, "LAST_APP", m_table.toLowerCase(), true);
		}
		else {
			my.del_temp_data(m_table);
			m_db.set_sys_var(my.SYS_NAME, "LAST_APP", "", true);
		}
		
		m_db.set_sys_var(my.SYS_NAME, "LAST_SN", String.valueOf(m_sn), true);	
		m_db.set_sys_var(my.SYS_NAME, "LAST_MODE", m_mode, true);	

		super.onPause();
	}
	
	// Catch Back Key
	@Override
	public void onBackPressed() {
		// Clears the global shortcut flag, then leaves through exit, so the popup check and the
		// unsaved-image prompt also apply to the back key.
		dordetec.g_shortcut = false;
		exit();
	}
	
	/**
	 * The title gets the template label while m_template is "P". init, btnTpl and the template and
	 * record pickers call it again when that changes.
	 */
	public void set_title() {
		String title = getString(R.string.erm_data);
		
		if (m_template.equals("P"))
			title += " (" + getString(R.string.template) + ") ";
			
		my.set_title(this, title);
	}
	
	/**
	 * Builds the screen in a fixed order. It reads the input map, restores any temp row's sn and
	 * mode, binds views and listeners, applies the config flags and the date, fills categories and
	 * accounts, and loads data. Gesture detection and control sizes come last.
	 */
	public void init() {
		m_fail = false;
		
		setContentView(R.layout.erm_data);
		
		// app_id defaults to "erm_data", mode to "add" and template to "T" when the caller leaves
		// them out.
		m_app_id    = my.get_map_val(m_map, "app_id", "erm_data");
		m_mode      = my.get_map_val(m_map, "mode", "add");
		m_template  = my.get_map_val(m_map, "template", "T");
		
		m_cat_item_style = my.get_conf("cat_item_style", "V");
		
		set_title();
		m_db     = dordetec.db;
		
		if (my.is_portrait) {
			// force to portrait mode
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A row with sn 0 is the temp copy written by onPause. When one exists, the last sn and
		// mode stored by onPause replace those from the caller, and init_data loads the temp row.
		String s = m_db.get_sql_val("select count(*) from " + m_table + " where sn  = 0");
		if (!s.equals("0")) {
			m_hasTemp   = true;
			m_map.put("sn", m_db.get_sys_var(my.SYS_NAME, "LAST_SN", true));
			m_mode = m_db.get_sys_var(my.SYS_NAME, "LAST_MODE", true);
		}
		else
			m_hasTemp = false;

		m_exit    = false;
		m_width    = my.get_display_width(this);
		
		btnSave   = (Button) findViewById(R.id.btnSave);
		btnAdd    = (Button) findViewById(R.id.btnAdd);
		btnExit   = (Button) findViewById(R.id.btnExit);
		ivGal     = (ImageView) findViewById(R.id.imgGal);
		tvDate    = (TextView) findViewById(R.id.tvDate);
		btnCat    = (Button) findViewById(R.id.btnCatItem);

		spAcc     = (Spinner) findViewById(R.id.spAcc);
		rgType    = (RadioGroup) findViewById(R.id.rgType);
		txtPrice  = (EditText) findViewById(R.id.txtPrice);
		txtInv    = (EditText) findViewById(R.id.txtInv);
		txtPlace  = (EditText) findViewById(R.id.txtPlace);
		txtStore  = (EditText) findViewById(R.id.txtStore);
		txtDesc   = (EditText) findViewById(R.id.txtDesc);
		txtProject   = (EditText) findViewById(R.id.txtProject);
		
		txtInvNo    = (EditText) findViewById(R.id.txtInvNo);
		txtInvPrice = (EditText) findViewById(R.id.txtInvPrice);
		txtInvQty   = (EditText) findViewById(R.id.txtInvQty);		
		txtRate     = (EditText) findViewById(R.id.txtRate);

		btnMISC     = (Button) findViewById(R.id.btnMISC);
		
		tvBgt    	= (TextView) findViewById(R.id.tvBgt);
		tvBgtYear   = (TextView) findViewById(R.id.tvBgtYear);
		tvBgtBalance= (TextView) findViewById(R.id.tvBgtBalance);
		tvBgtBalanceYear= (TextView) findViewById(R.id.tvBgtBalanceYear);
		
		tvRate   = (TextView) findViewById(R.id.lRate);
		lMsg     = (TextView) findViewById(R.id.lMsg);
		
		spAcc.setPrompt(getString(R.string.account));
		
		// Type "0" checks expense, any other value checks revenue. typeListener uses the same
		// mapping when it turns the checked button back into "1" or "0".
		String t = my.get_map_val(m_map, "type", "0");
		if (t.equals("0"))
			rgType.check(R.id.rbExp);
		else
			rgType.check(R.id.rbRev);

		// mode = view
		if (m_mode.equals("view")) {
			// View mode turns off date, template, rate, every input, the account spinner and each
			// radio button. Add and Save are disabled too, so the row can only be read.
			findViewById(R.id.tvDate).setEnabled(false);			
			findViewById(R.id.btnTpl).setEnabled(false);
			findViewById(R.id.btnTplList).setEnabled(false);	
			findViewById(R.id.btnRateSel).setEnabled(false);
			
			btnAdd.setEnabled(false);
			btnSave.setEnabled(false);
			btnCat.setEnabled(false);
			spAcc.setEnabled(false);
			rgType.setEnabled(false);
			
			txtPrice.setEnabled(false);
			txtInv.setEnabled(false);
			txtPlace.setEnabled(false);
			txtStore.setEnabled(false);
			txtDesc.setEnabled(false);
			txtProject.setEnabled(false);
			txtRate.setEnabled(false);
			
			for (int i=0; i < rgType.getChildCount(); i++) {
			    rgType.getChildAt(i).setEnabled(false);
			}			
		}
		
		// mode = upd, enabled save button, otherwise disabled
		if (!m_mode.equals("upd")) {
			btnSave.setEnabled(false);						
			btnSave.setTextColor(my.get_color(this, R.color.font_gray));
		}
		else {
			btnSave.setEnabled(true);			
			btnSave.setTextColor(my.get_color(this, R.color.font_blue));			
		}
		
		// Init data from Map
		txtPrice.setText(my.get_map_val(m_map, "price", ""));
		txtInv.setText(my.get_map_val(m_map, "inv", ""));
		txtPlace.setText(my.get_map_val(m_map, "place", ""));
		txtStore.setText(my.get_map_val(m_map, "store", ""));
		txtDesc.setText(my.get_map_val(m_map, "desc", ""));
		
		// Listener
		rgType.setOnCheckedChangeListener(typeListener);
		btnSave.setOnClickListener(btnListener);
		btnAdd.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		ivGal.setOnClickListener(btnListener);
		findViewById(R.id.btnPriceSel).setOnClickListener(btnListener);
		findViewById(R.id.btnInvSel).setOnClickListener(btnListener);
		findViewById(R.id.btnPlaceSel).setOnClickListener(btnListener);
		findViewById(R.id.btnStoreSel).setOnClickListener(btnListener);
		findViewById(R.id.btnDescSel).setOnClickListener(btnListener);
		findViewById(R.id.btnProjectSel).setOnClickListener(btnListener);
		
		btnMISC.setOnClickListener(btnListener);
		btnCat.setOnClickListener(btnListener);
		findViewById(R.id.lDate).setOnClickListener(btnListener);
		findViewById(R.id.lType).setOnClickListener(btnListener);
		findViewById(R.id.lPlace).setOnClickListener(btnListener);
		findViewById(R.id.lStore).setOnClickListener(btnListener);
		findViewById(R.id.tvDate).setOnClickListener(btnListener);
		findViewById(R.id.lPrice).setOnClickListener(btnListener);
		findViewById(R.id.lInvoice).setOnClickListener(btnListener);
		findViewById(R.id.lDesc).setOnClickListener(btnListener);		
		findViewById(R.id.lProject).setOnClickListener(btnListener);		
		findViewById(R.id.lCat).setOnClickListener(btnListener);		
		
		findViewById(R.id.btnImg).setOnClickListener(btnListener);
		findViewById(R.id.imgGal).setOnClickListener(btnListener);
		findViewById(R.id.btnTpl).setOnClickListener(btnListener);
		findViewById(R.id.btnTplList).setOnClickListener(btnListener);
		findViewById(R.id.btnRateSel).setOnClickListener(btnListener);
		findViewById(R.id.btnBatch).setOnClickListener(btnListener);
		findViewById(R.id.btnRecord).setOnClickListener(btnListener);
		findViewById(R.id.btnSplit).setOnClickListener(btnListener);
		findViewById(R.id.btnMap).setOnClickListener(btnListener);		
		findViewById(R.id.btnDate).setOnClickListener(btnListener);
		findViewById(R.id.btnBCProd).setOnClickListener(btnListener);
		findViewById(R.id.btnBCProdAdd).setOnClickListener(btnListener);
		
		// The two product barcode buttons appear only when the scanner package is installed and
		// IS_BC_PROD is T. save_ctrls toggles them again when is_bc_prod is changed in the config
		// popup.
		if (my.is_intent_exists(this, "com.google.zxing.client.android") && my.get_conf("IS_BC_PROD","F").equals("T")) {
			findViewById(R.id.btnBCProd).setVisibility(View.VISIBLE);
			findViewById(R.id.btnBCProdAdd).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.btnBCProd).setVisibility(View.GONE);
			findViewById(R.id.btnBCProdAdd).setVisibility(View.GONE);
		}
						
		// The price and invoice labels are underlined as tappable. A tap starts a scan, the
		// scan/OCR menu or OCR through btnListener, and a long press shows invoice details through
		// longListener.
		String s_prc = "<u>" + getString(R.string.price) + "</u>";
		TextView tv = (TextView)findViewById(R.id.lPrice);
		tv.setText(Html.fromHtml(s_prc));
		
		String s_inv = "<u>" + getString(R.string.invoice) + "</u>";
		tv = (TextView)findViewById(R.id.lInvoice);
		tv.setText(Html.fromHtml(s_inv));
		
		findViewById(R.id.lPrice).setOnLongClickListener(longListener);
		findViewById(R.id.lInvoice).setOnLongClickListener(longListener);
				
		// IS_SHOW_RATE
		if (!my.get_conf("is_show_rate","T").equals("T")) {
			txtRate.setVisibility(View.GONE);
			findViewById(R.id.lRate).setVisibility(View.GONE);
			findViewById(R.id.lRateTitle).setVisibility(View.GONE);
			findViewById(R.id.btnRateSel).setVisibility(View.GONE);
		}	
		
		// Calendar
		Calendar cal = Calendar.getInstance();
		
		// mny_date must be shaped yyyy-MM-dd. The year comes from characters 0-3, the month from
		// 5-6 minus one, the day from 8-9; e.g. month text 05 gives m_month 4. Without a date,
		// today is used.
		m_date = my.get_map_val(m_map, "mny_date", "");
		if (!m_date.equals("")) {
			m_year = Integer.parseInt(m_date.substring(0,4));
			m_month = Integer.parseInt(m_date.substring(5,7)) -1;
			m_day = Integer.parseInt(m_date.substring(8,10));
		}
		else {	
			m_year = cal.get(Calendar.YEAR);
			m_month = cal.get(Calendar.MONTH);
			m_day = cal.get(Calendar.DAY_OF_MONTH);
			m_date = my.my_date_cur();
		}
				
		tvDate.setText(m_date + " (" + my.my_week(this, m_date)+")");
		
		// Order matters here. fill_cat picks the first category and item of the type, and fill_acc
		// builds aAcc. Both must exist before init_data can select the loaded row's item and
		// account.
		fill_cat(my.get_map_val(m_map, "type", "0"));
		fill_acc();
		show_other(true);
		
		ivGal.setImageResource(R.drawable.gallery);
		
		// A plain new entry (mode add, not a template, no temp row) only needs its optional fields
		// shown or hidden. Every other case loads a row, and init_data ends with toggle_ctrls
		// itself.
		if (my.get_map_val(m_map, "mode", "view").equals("add") && !m_template.equals("P") && m_hasTemp == false)
			toggle_ctrls();
		else
			init_data();
		
        registerForContextMenu(findViewById(R.id.lPrice));
        registerForContextMenu(findViewById(R.id.lInvoice));

        // Price and rate share the focus and key listeners. Leaving either field refreshes the
        // converted amount, and a second decimal point is refused.
        txtPrice.setOnFocusChangeListener(focusListener);
        txtPrice.setOnKeyListener(keyListener);
        
        txtRate.setOnFocusChangeListener(focusListener);
        txtRate.setOnKeyListener(keyListener);
        
        // rgType takes the first focus instead of a text field.
        rgType.setFocusableInTouchMode(true);
        rgType.requestFocus();   
        
        m_is_inv_code = my.get_conf("is_inv_code", "F").equals("T");        

        // When is_inv_code is T, the invoice field takes any text. Otherwise it uses the phone
        // keypad, which suits digits and separators.
        if (m_is_inv_code)
        	txtInv.setInputType(InputType.TYPE_CLASS_TEXT);  
        else 
        	txtInv.setInputType(InputType.TYPE_CLASS_PHONE);
        
        // gesture initial
        if (m_gesture == null) {
        	// A detector is created only when the gesture menu or gesture functions are on.
        	// dispatchTouchEvent feeds it every touch while it exists.
        	m_ges_func = my.gesture_func.contains("all") || my.is_ges_func(this); 
        	if (my.is_ges_menu || m_ges_func) m_gesture = new GestureDetector(this, this);
        }

        my.push_act_map(m_map, getClass().getSimpleName());
        
        // The account spinner listener is attached only here, after fill_acc and init_data have
        // set the selection.
        spAcc.setOnItemSelectedListener(spListener);
        
        // Cleared after setup, so that picker calls made during init do not by themselves make
        // onPause keep a temp row.
        m_is_user_action = false;
        // Add, Save and Exit share one third of the display width each. The other action buttons
        // get one third, one sixth or half the width.
        int btn_size = m_width / 3;
        
        my.set_ctrl_size(btnAdd, btn_size, my.btn_font_size);
        my.set_ctrl_size(btnSave, btn_size, my.btn_font_size);
        my.set_ctrl_size(btnExit, btn_size, my.btn_font_size);
        
        my.set_ctrl_size(btnMISC, m_width / 3, my.btn_font_size);        
        my.set_ctrl_size(findViewById(R.id.btnTpl), m_width / 3, my.btn_font_size);        
        my.set_ctrl_size(findViewById(R.id.btnTplList), m_width / 6, my.btn_font_size);   
        my.set_ctrl_size(findViewById(R.id.btnRecord), m_width / 6, my.btn_font_size);      
        my.set_ctrl_size(findViewById(R.id.btnBatch), m_width / 3, my.btn_font_size);   
        my.set_ctrl_size(findViewById(R.id.btnSplit), m_width / 3, my.btn_font_size); 
        my.set_ctrl_size(findViewById(R.id.btnMap), m_width / 6, my.btn_font_size);   
        my.set_ctrl_size(findViewById(R.id.btnDate), m_width / 6, my.btn_font_size);
        
        my.set_ctrl_size(findViewById(R.id.btnBCProd), m_width / 2, my.btn_font_size);  
        my.set_ctrl_size(findViewById(R.id.btnBCProdAdd), m_width / 2, my.btn_font_size); 
        
        set_msg();
    }
	
	public void init_data() {
		// dettach onItemSelectedListener during init_data
		spAcc.setOnItemSelectedListener(null);
		
		// Invoice and barcode state is cleared before loading, so values from the previous record
		// never reach a row that has none.
		m_inv_raw = "";
		m_bc_prod = "";
		m_inv_detail = "";
		
		// A missing or empty sn counts as 0, the serial of a new record.
		String s_sn = my.get_map_val(m_map, "sn", "0");
		if (s_sn.equals("")) s_sn = "0";
		
		m_map_split.clear();
		
		m_sn      = Integer.parseInt(s_sn);
		
		// The row is joined to APP_ITEM and APP_CAT to get its category and the category type,
		// which is "0" or "1" as in rgType. With a temp row present, sn 0 is read instead of m_sn.
		sql = "select a.*, b.CAT_ID, c.CAT_TYPE ";
		sql += "from " + m_table + " a ";
		sql += ", APP_ITEM b ";
		sql += ", APP_CAT c ";
		sql +=  "where 1=1 ";
		if (m_hasTemp)
			sql += "and a.sn = '0' ";
		else
			sql += "and a.sn = '" + m_sn + "' ";
		sql +=  "and a.item_id = b.sn ";
		sql +=  "and b.cat_id = c.sn ";
		
		Cursor c = m_db.mydb_query(sql);
		// When no row matches, the form keeps what init put there, and only the save button, rate
		// text and field visibility are refreshed below.
		if (c.moveToFirst()) {
			String is_active = m_db.get_data(c, "IS_ACTIVE");
			
			// A new entry or a template gets today's date, so reusing a template records it for
			// today. Update and view keep the stored MNY_DATE.
			if (m_mode.equals("add") || m_template.equals("P"))
				m_date = my.my_date_cur();
			else
				m_date = m_db.get_data(c, "MNY_DATE"); 			
			
		    m_year = Integer.parseInt(m_date.substring(0,4));
		    m_month = Integer.parseInt(m_date.substring(5,7)) -1;
			m_day = Integer.parseInt(m_date.substring(8,10));
			
			my.set_ctrl_val(tvDate, m_date + " (" + my.my_week(this, m_date) + ")", (String[][]) null);			
			
			String type = m_db.get_data(c, "CAT_TYPE");
			m_type = Integer.parseInt(type);
			
			my.set_ctrl_val(rgType, Integer.toString(m_type), (String[][]) null);
			
			// On update the type buttons are locked, because the category cannot change type once
			// the row exists.
			if (m_mode.equals("upd")) {				
				// cannot change CAT_ID
				rgType.setEnabled(false);			
				for (int i=0; i < rgType.getChildCount(); i++) {
				    rgType.getChildAt(i).setEnabled(false);
				}
			}
			
			// ACC_ID and MNY_PRICE are kept in m_acc_id and m_price so do_upd_data can reverse the
			// old booking. An empty value counts as 0, commas are stripped, and a zero price shows
			// as an empty field.
			type = m_db.get_data(c, "ACC_ID");
			m_acc_id = Integer.parseInt(type.equals("") ? "0" : type);

			type = m_db.get_data(c, "MNY_PRICE").replaceAll(",","");
			m_price = Double.parseDouble(type.equals("") ? "0" : type); 
			String s = my.my_num_fmt(m_price);
			if (s.equals("0"))
				s = "";
			
			my.set_ctrl_val(spAcc, m_db.get_data(c, "ACC_ID"), aAcc);
			my.set_ctrl_val(txtPrice, s, (String[][]) null);
			my.set_ctrl_val(txtInv, m_db.get_data(c, "MNY_INVOICE"), (String[][]) null);
			my.set_ctrl_val(txtPlace, m_db.get_data(c, "MNY_PLACE"), (String[][]) null);
			my.set_ctrl_val(txtStore, m_db.get_data(c, "MNY_STORE"), (String[][]) null);
			my.set_ctrl_val(txtDesc, m_db.get_data(c, "MNY_DESC"), (String[][]) null);
			my.set_ctrl_val(txtProject, m_db.get_data(c, "PROJECT"), (String[][]) null);
			my.set_ctrl_val(txtRate, m_db.get_data(c, "EX_RATE"), (String[][]) null);
						
			m_cat_sn  = m_db.get_data(c, "CAT_ID");
			m_item_sn = m_db.get_data(c, "ITEM_ID");
			set_cat_item();
			
			// Inv Detail
			m_inv_raw = m_db.get_data(c, "INV_RAW");
			m_inv_detail = m_db.get_data(c, "INV_DETAIL");
			
			// m_map_val is rebuilt from the row: every VAL_nn field plus location, invoice,
			// template name and order. The misc picker and both save paths read it.
			m_lat = m_db.get_data(c, "MAP_LAT");
			m_lng = m_db.get_data(c, "MAP_LNG");
			m_map_val = new HashMap<String, String>();
			for (int i=1; i<=my.MAX_FIELDS; i++) {
				String key = "VAL_" + String.format("%02d", i);
				String val = m_db.get_data(c, key);
				m_map_val.put(key, val);
			}
			// append
			m_map_val.put("MAP_LAT", m_lat);
			m_map_val.put("MAP_LNG", m_lng);
			m_map_val.put("INV_STATUS", m_db.get_data(c, "INV_STATUS"));
			m_map_val.put("INV_NO", m_db.get_data(c, "INV_NO"));
			m_map_val.put("INV_PRICE", m_db.get_data(c, "INV_PRICE"));
			m_map_val.put("INV_QTY", m_db.get_data(c, "INV_QTY"));
			m_map_val.put("TPL_NAME", m_db.get_data(c, "TPL_NAME"));			
			m_map_val.put("I_ORDER", m_db.get_data(c, "I_ORDER"));
			
			// Upload Image
			sql = "select FILE_NAME from FILE_UPLOAD a ";
			sql +=  "where 1=1 ";
			sql +=  "and a.is_active = 'T' ";
			sql +=  "and app_id = '36' ";
			sql +=  "and a.data_sn = '" + m_sn + "' ";
			sql +=  "and a.upd_usn = '" + my.g_usn + "' ";
			sql +=  "order by upd_time desc ";
		
			String fn = m_db.get_sql_val(sql);
			if (!fn.equals("")) {
				set_image(my.IMG_PATH + fn);
				if (m_sn == 0 || !m_mode.equals("add")) m_img_count++;
			}
			
			// "L" marks a split child, whose price, price picker and account stay locked. Both "L"
			// and the parent "I" disable Add and Batch and set m_is_splited_data, and m_is_active
			// keeps the value so the next save writes it back.
			if (is_active.equals("L") || is_active.equals("I")) {
				if (is_active.equals("L")) {
					txtPrice.setEnabled(false);
					findViewById(R.id.btnPriceSel).setEnabled(false);						
					spAcc.setEnabled(false);
				}
				
				btnAdd.setEnabled(false);	
				findViewById(R.id.btnBatch).setEnabled(false);
				
				m_is_active = is_active;
				m_is_splited_data = true;
			}
			else {
				// A normal row re-enables the price, split, batch and account controls that an
				// earlier split record may have disabled, except in view mode.
				if (!m_mode.equals("view")) {
					txtPrice.setEnabled(true);
					btnAdd.setEnabled(true);	
					findViewById(R.id.btnPriceSel).setEnabled(true);						
					findViewById(R.id.btnSplit).setEnabled(true);						
					findViewById(R.id.btnBatch).setEnabled(true);						
					spAcc.setEnabled(true);
				}
				
				m_is_splited_data = false;
			}
		}
		if (!m_mode.equals("upd")) {
			btnSave.setEnabled(false);	
			btnSave.setTextColor(my.get_color(this, R.color.font_gray));
		}
		else {
			btnSave.setEnabled(true);	
			btnSave.setTextColor(my.get_color(this, R.color.font_blue));			
		}	
		
		set_rate_text();
		
		m_split_count = 0;
		
		// Only a split parent "I" with a real sn has children, found as rows with status L and
		// inv_rsn equal to this sn. Each child goes into m_map_split as PRICE_n, ITEM_n, CAT_n,
		// SN_n from 1, plus count, the PRICE total and mode upd. E.g. children priced 30 and 20
		// give count 2 and PRICE 50.0.
		if (m_sn != 0 && c.getCount() > 0 && m_db.get_data(c, "IS_ACTIVE").equals("I")) {
			// load split data
			sql = "select a.*, b.CAT_ID ";
			sql += "from " + m_table + " a, APP_ITEM b ";			
			sql +=  "where 1=1 ";
			sql +=  "and a.item_id = b.sn ";
			sql +=  "and a.upd_usn = '" + my.g_usn + "' ";
			sql +=  "and a.is_active = 'L' ";
			sql +=  "and a.inv_rsn = '" + m_sn + "' ";
			
			m_db.mydb_close_cursor(c);
			c = m_db.mydb_query(sql);
			double tot_price = 0.0;
			
			// Pack Split data to map for set up txtPrice
			int cnt = c.getCount();
			if (cnt > 0) {
				int idx = 1;
				while (c.moveToNext()) {
					String s_price = my.my_price(m_db.get_data(c, "MNY_PRICE"));
					tot_price += Double.parseDouble(s_price);
					m_map_split.put("PRICE_" + idx, s_price);	
					m_map_split.put("ITEM_" + idx, m_db.get_data(c, "ITEM_ID"));
					m_map_split.put("CAT_" + idx, m_db.get_data(c, "CAT_ID"));
					m_map_split.put("SN_" + idx, m_db.get_data(c, "SN"));
					idx++;
				}
				m_split_count = cnt;
				m_map_split.put("count", String.valueOf(cnt));
				m_map_split.put("PRICE", String.valueOf(tot_price));
				m_map_split.put("mode", "upd");
			}
		}
		
		m_db.mydb_close_cursor(c);
		
		toggle_ctrls();
		
		// When the caller passed is_split T for an update, the split picker opens for the loaded
		// record right away.
		if (m_mode.equals("upd") && my.get_map_val(m_map, "is_split", "F").equals("T")) {
			// split_category
			pick_data("split_erm_data", String.valueOf(m_sn), my.get_ctrl_val(rgType, "0", (String[][]) null));
		}
 		
		// re attach onItemSelectedListener after init_data
		spAcc.setOnItemSelectedListener(spListener);
	}
	
	/**
	 * Clears the form after a normal save for the next entry. The type goes back to expense,
	 * accounts are reloaded, the text fields are emptied, and extra values, location and split
	 * data are dropped. The budget and rate text are then recomputed. The date and the rate field
	 * are left unchanged.
	 */
	private void reset_data() {
		my.set_ctrl_val(rgType, "0", (String[][]) null);
		fill_acc();
		
		btnAdd.setEnabled(true);
		my.set_ctrl_val(txtPrice, "", (String[][]) null);
		my.set_ctrl_val(txtPlace, "", (String[][]) null);
		my.set_ctrl_val(txtStore, "", (String[][]) null);
		my.set_ctrl_val(txtDesc, "", (String[][]) null);
		my.set_ctrl_val(txtProject, "", (String[][]) null);
		my.set_ctrl_val(txtInv, "", (String[][]) null);
		
		if (m_map_val != null) m_map_val.clear();
		
		cal_budget();
		
		m_lat = "";
		m_lng = "";
		
		set_rate_text();	
		
		m_map_split.clear();
	}
	
	/**
	 * btnCat shows "CAT_NAME / ITEM_NAME" looked up by m_cat_sn and m_item_sn. fill_cat, init_data
	 * and catListener call it after changing either sn.
	 */
	private void set_cat_item() {
		sql = "select CAT_NAME from APP_CAT where sn = '" + m_cat_sn + "' ";
		String s = m_db.get_sql_val(sql);
		
		sql = "select ITEM_NAME from APP_ITEM where sn = '" + m_item_sn + "' ";
		s += " / " + m_db.get_sql_val(sql);
		
		btnCat.setText(s);
	}
	
	/**
	 * Opens the category/item picker preselected on the current pair. It is limited to the checked
	 * type and laid out in the configured style, and the choice returns through catListener.
	 */
	private void show_popup_data() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cat_sn", m_cat_sn);
		map.put("item_sn", m_item_sn);
		map.put("cat_type", my.get_ctrl_val(rgType, "0", (String[][]) null));
		map.put("style", m_cat_item_style);
		
		m_cat_pick = new cat_pick(this, catListener, map);		
		m_cat_pick.show();
	}

	/**
	 * Both sns are taken from the result even when the action is not "complete". Only "complete"
	 * refreshes the button text and the budget lines.
	 */
	public cat_pick.OnValueCompletedListener catListener = new cat_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> map) {
			String s_action    = my.get_map_val(map, "action", "complete");
			m_cat_sn = my.get_map_val(map, "cat_sn", "");
			m_item_sn = my.get_map_val(map, "item_sn", "");
			if (s_action.equals("complete")) {				
				set_cat_item();
				
				cal_budget();
			}
		}
	};
	
	/**
	 * A long press on the price or invoice label shows the stored invoice details and consumes the
	 * event. Other views return false, so normal handling goes on.
	 */
	View.OnLongClickListener longListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			int id = v.getId();
			if (id == R.id.lInvoice || id == R.id.lPrice) {
				show_inv_detail();
				return true;
			}
			return false;
		}
	};
	
	/**
	 * One listener serves every button and label, chosen by view id. Each tap vibrates and sets
	 * m_is_user_action. Three separate if-chains follow: general buttons first, then the price and
	 * invoice labels, then images, notes, batch, map, split and the category query. Each id
	 * matches a branch in only one chain.
	 */
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			my.my_vibrate(erm_data.this);
			
			int id = v.getId();
			
			m_is_user_action = true;
			
			if (id == R.id.btnCatItem) {
				show_popup_data();
			}
			else if (id == R.id.btnComplete || id == R.id.btnCancel) {
				// The config popup buttons close the popup first. Complete also saves its values
				// and reapplies field visibility, which depends on those values.
				if (erm_data.m_pop != null && erm_data.m_pop.isShowing())
					erm_data.m_pop.dismiss();									
				
				if (id == R.id.btnComplete) {
					save_ctrls();
					toggle_ctrls();
				}
			}
			else if (id == R.id.tvDate || id == R.id.btnDate) {
				// With date_mode T, the app's calendar picker writes into m_tv through
				// mCaldCompListener. Otherwise the platform DatePickerDialog DLG_DATE is used.
				if (my.get_conf("date_mode", "F").equals("T")) {
					m_tv = (TextView) findViewById(R.id.tvDate);
					pick_data("date", m_date, "");
				}
				else
					showDialog(DLG_DATE);
			}
			else if (id == R.id.btnExit) 
				exit();
			else if (id == R.id.btnSave) {
				// Save updates the record directly, or goes through save_template for a template,
				// which may ask for a template name first.
				if (!m_template.equals("P"))
					upd_data("upd", "");
				else
					save_template("upd");
			}
			else if (id == R.id.btnAdd) 
				upd_data("add", "");
			else if (id == R.id.btnTpl) {
				m_is_active = "P"; // set template mark
				set_title();
				
				// "add" inserts a new row with status P. Because m_is_active is P, do_upd_data
				// keeps the form filled afterwards instead of resetting it.
				save_template("add");
			}
			else if (id == R.id.lDate || id == R.id.btnTplList) 
				pick_data("template_erm_data", "", "P");
			else if (id == R.id.btnInvNoSel) { 
				// Number pickers start from the field's current value, defaulting to "0", or to
				// "1" for the rate. The invoice picker is opened in text mode.
				m_txt = txtInvNo;
				pick_data("num", my.get_ctrl_val(m_txt, "0", (String[][]) null), "num");
			}
			else if (id == R.id.btnInvPriceSel) {
				m_txt = txtInvPrice;
				pick_data("num", my.get_ctrl_val(m_txt, "0", (String[][]) null), "num");
			}
			else if (id == R.id.btnInvQtySel) { 
				m_txt = txtInvQty;
				pick_data("num", my.get_ctrl_val(m_txt, "0", (String[][]) null), "num");
			}
			else if (id == R.id.btnPriceSel) { 
				m_txt = txtPrice;
				pick_data("num", my.get_ctrl_val(m_txt, "0", (String[][]) null), "num");
			}			
			else if (id == R.id.btnRateSel) { 
				m_txt = txtRate;
				pick_data("num", my.get_ctrl_val(m_txt, "1", (String[][]) null), "num");
			}
			else if (id == R.id.btnInvSel) {
				m_txt = txtInv;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "text");				
			}
			else if (id == R.id.btnPlaceSel) {
				m_txt = txtPlace;
				// List pickers receive the list's map id (P_PLACE, P_STORE, P_DESC or P_PROJECT),
				// and pick_data adds m_cat_sn as item_id.
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_PLACE");
			}
			else if (id == R.id.btnStoreSel) {
				m_txt = txtStore;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_STORE");
			}
			else if (id == R.id.btnDescSel) {
				m_txt = txtDesc;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_DESC");
			}
			else if (id == R.id.btnProjectSel) {
				m_txt = txtProject;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_PROJECT");
			}
			else if (id == R.id.lType || id == R.id.btnRecord) 
				pick_data("record_erm_data", "", m_date);
			else if (id == R.id.btnMISC) 
				pick_data("misc", Integer.toString(m_sn), m_item_sn);
			else if (id == R.id.lPlace) {
				// Tapping the place or store label opens the POI picker. mValueCompListener then
				// fills both place and store from the chosen point.
				m_txt = txtPlace;				
				pick_data("poi", Integer.toString(m_sn), "");
			}
			else if (id == R.id.lStore) {
				m_txt = txtStore;				
				pick_data("poi", Integer.toString(m_sn), "");
			}
			else if (id == R.id.btnBCProd) {
				// Request 3003 looks a scanned code up among templates, and 3004 only appends it
				// to m_bc_prod. onActivityResult sends both to open_template.
				my.open_barcode(erm_data.this, 3003);
			}
			else if (id == R.id.btnBCProdAdd) {
				my.open_barcode(erm_data.this, 3004);
			}
			
			// With the scanner package installed, tapping the price or invoice label either scans
			// an invoice at once (3002, when is_inv_apply_barcode is T) or offers barcode or OCR
			// through menu 1001. Without the scanner, OCR starts directly.
			if (id == R.id.lPrice) { 
				m_txt = txtPrice;
				
				if (my.is_intent_exists(erm_data.this, "com.google.zxing.client.android")) {
					// is_inv_apply_barcode
					if (my.get_conf("is_inv_apply_barcode", "F").equals("T"))
						my.open_barcode(erm_data.this, 3002);
					else
						init_menu(1001);
				}
				else {
					pick_ocr("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "text");
				}
			}
			else if (id == R.id.lInvoice) {
				m_txt = txtInv;
				
				if (my.is_intent_exists(erm_data.this, "com.google.zxing.client.android")) {
					// is_inv_apply_barcode
					if (my.get_conf("is_inv_apply_barcode", "F").equals("T"))
						my.open_barcode(erm_data.this, 3002);
					else
						init_menu(1001);
				}
				else
					pick_ocr("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "text");
			}
			
			if (id == R.id.btnImg) {
				open_camera();					
			}
			else if (id == R.id.imgGal) {
				open_gallery();
			}
			else if (id == R.id.lDesc) {
				my.show_dialog(erm_data.this, txtDesc);				
			}
			else if (id == R.id.lProject) {
				my.show_dialog(erm_data.this, txtProject);				
			}
			else if (id == R.id.btnBatch) { 			
				open_batch();
			}
			else if (id == R.id.btnMap) { 			
				pick_map();
			}
			else if (id == R.id.btnSplit) { 			
				pick_data("split_erm_data", Integer.toString(m_sn), my.get_ctrl_val(rgType, "0", (String[][]) null));
			}
			else if (id == R.id.lCat) {
				// qry_style "0" opens the query screen by item, any other value by category.
				// Either way it starts at the current category and item.
				Map<String, String> map = new HashMap<String, String>();
				if (my.get_conf("qry_style", "0").equals("0"))
					map.put("app_id", "APP_ITEM");
				else
					map.put("app_id", "APP_CAT");
				
				map.put("cat_id", m_cat_sn);
				map.put("item_id", m_item_sn);
				query.set_map(map);
				m_obj.setClass(erm_data.this, query.class);
				my.show_progress(erm_data.this, getString(R.string.loading), true);
				
				// run() is called directly, so the query screen starts on this thread at once. The
				// return ends the handler.
				new Runnable() {
					@Override
					public void run() {							
						startActivity(m_obj);
					}
				}.run();
				
				return;
			}
		}
	};	
	
	/**
	 * A showing config popup is only closed. Otherwise the temp row and LAST_APP are cleared and
	 * m_exit is set, so the following onPause does not save a new temp row. In add mode with
	 * images taken, a dialog asks first, and yes runs purge_data.
	 */
	private void exit() {
		if (m_pop != null && m_pop.isShowing()) {
			m_pop.dismiss();
			return;
		}		
		
		m_exit = true; // avoid auto save
		
		m_is_user_action = false;		
		my.del_temp_data(m_table); // eliminate all temp data
		m_db.set_sys_var(my.SYS_NAME, "LAST_APP", "", true);
		
		if (m_img_count != 0 && m_mode.equalsIgnoreCase("add")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
			dialog.setMessage(getString(R.string.confirm_exit) + "\n" + getString(R.string.img_not_save));
			dialog.setPositiveButton(getString(R.string.yes),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							purge_data();					
						}
					});
			dialog.setNegativeButton(getString(R.string.no), null);
			dialog.show();	
		}
		else {
			if (m_is_data_revised)
		        setResult(RESULT_OK);
			
			finish();
		}
	}
	
	/**
	 * Removes images stored under this sn by the current user. Files are deleted from IMG_PATH.
	 * Their rows are marked inactive for an existing record, or deleted outright for sn 0, which
	 * has no saved record. The activity then finishes.
	 */
	private void purge_data() {					
		sql = "select * ";
		sql += "from FILE_UPLOAD a ";
		sql += "where 1=1 ";
		sql += "and app_id = '36' ";
		sql += "and data_sn = '" + m_sn + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		
		Cursor c = m_db.mydb_query(sql);
		while (c.moveToNext()) {
			String s_file_path = my.IMG_PATH + m_db.get_data(c, "FILE_NAME");
			String s_file_sn = m_db.get_data(c, "SN");
			
			File file =  new File(s_file_path);

			if ( file.exists() ) 
				file.delete();// delete photo
			
			if (m_sn != 0) {
				String s_upd = "update FILE_UPLOAD set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
				s_upd += "where sn = '" + s_file_sn + "' ";
				m_db.mydb_exec(s_upd);
			}
		}
		m_db.mydb_close_cursor(c);
		
		// delete original data
		if (m_sn == 0) {
			sql = "delete from FILE_UPLOAD where 1=1 ";
			sql += "and app_id = '36' ";
			sql += "and data_sn = '" + m_sn + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			m_db.mydb_exec(sql);
		}
			
		my.del_temp_data(m_table); // empty TEMP
		
		if (m_is_data_revised)
	        setResult(RESULT_OK);
		
		finish();
	}
	
	/**
	 * When is_no_price is T, an empty price blocks the save by focusing the field and showing a
	 * hint. In all other cases the input passes.
	 */
	private boolean check_input() {
		if (my.get_conf("is_no_price", "F").equals("T")) {
			String s_price = my.get_ctrl_val(txtPrice, "", (String[][]) null);
			if (s_price.equals("")) {
				txtPrice.requestFocus();
				txtPrice.requestFocusFromTouch();
				my.show_toast(this, getString(R.string.hint_no_price), Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * tvRate shows price times rate, with an empty rate counted as 1 and an empty price as 0. E.g.
	 * price 100 and rate 0.25 show 25. The balance message is then redone.
	 */
	private void set_rate_text() {
		String s_rate = my.my_price2(txtRate, "1");
		String s_price = my.my_price2(txtPrice, "0");
		
		if (s_rate.equals("")) s_rate = "1";
		if (s_price.equals("")) s_price = "0";
		
		double rate_price = Double.parseDouble(s_price) * Double.parseDouble(s_rate);
		
		tvRate.setText(my.my_rate_fmt(rate_price));
		set_msg();
	}
	
	/**
	 * Hidden when is_msg_erm_data is F. Otherwise it previews the selected account's BANK_MNY
	 * minus the price for expense or plus it for revenue; e.g. 1000 and 150 show 850 as expense
	 * and 1150 as revenue. Longitude and latitude follow on a second line when both are set.
	 */
	private void set_msg() {
		// is_msg_erm_data
		if (my.get_conf("is_msg_erm_data", "F").equals("F")) {
			lMsg.setVisibility(View.GONE);
			return;
		}
		else
			lMsg.setVisibility(View.VISIBLE);
		
		String s = my.my_price2(txtPrice, "0");
		double cur_erm = Double.parseDouble(s);
		
		sql = "select BANK_MNY from ACM_INFO where sn = '" + my.get_ctrl_val(spAcc, "", aAcc) + "' ";
		double cur_mny = Double.parseDouble(my.my_price(m_db.get_sql_val(sql)));
		
		String s_option = my.get_ctrl_val(rgType, "0", (String[][]) null);
		double mny = s_option.equals("0") ? cur_mny - cur_erm : cur_mny + cur_erm;		
		s = getString(R.string.acc_balance) + ": ";
		
		if (s_option.equals("0"))
			s += my.html_font_exp;
		else
			s += my.html_font_rev;
		
		s += my.my_num_fmt(mny) + "</font>";
		
		if (!m_lat.equals("") && !m_lng.equals("")) {
			s += "<br />";
			s += getString(R.string.lng) + ": " + m_lng + ", " + getString(R.string.lat) + ": " + m_lat;
		}
		
		lMsg.setText(Html.fromHtml(s));
	}
			
	/**
	 * Call code 1001 builds a two-entry menu (barcode and OCR) for the price and invoice labels.
	 * Any other code builds the main menu, whose Add, Save, split and record entries depend on
	 * mode and split state. Entries are numbered from 0, "count" stores how many, and picks return
	 * to mMenuListener.
	 */
	private void init_menu(int p_call_by) {
		m_map_menu.clear();
		m_map_menu.put("type", "menu");
		
		int i = 0;
		
		if (p_call_by == 1001) {
			my.add_menu_item(m_map_menu, i++, R.string.barcode, R.drawable.qrcode);			
			my.add_menu_item(m_map_menu, i++, R.string.ocr_text, R.drawable.ocr);			
			
			m_map_menu.put("count", String.valueOf(i));
		}
		else {
			if (!m_mode.equals("view")) my.add_menu_item(m_map_menu, i++, R.string.add, R.drawable.add32);
			if (m_mode.equals("upd")) my.add_menu_item(m_map_menu, i++, R.string.save, R.drawable.comp32);
			my.add_menu_item(m_map_menu, i++, R.string.date, R.drawable.cald);
			if (!m_is_splited_data) {
				my.add_menu_item(m_map_menu, i++, R.string.erm_split, R.drawable.split32);
				my.add_menu_item(m_map_menu, i++, R.string.record, R.drawable.record32);
			}
			my.add_menu_item(m_map_menu, i++, R.string.template, R.drawable.template32);
			my.add_menu_item(m_map_menu, i++, R.string.com_config, R.drawable.config32);
			my.add_menu_item(m_map_menu, i++, R.string.inv_detail, R.drawable.template32);
			my.add_menu_item(m_map_menu, i++, R.string.upd_inv_data, R.drawable.sync32);
			my.add_menu_item(m_map_menu, i++, R.string.app_field, R.drawable.database32);
			my.add_menu_item(m_map_menu, i++, R.string.batch_run, R.drawable.batch32);
			my.add_menu_item(m_map_menu, i++, R.string.map, R.drawable.maps);
			my.add_menu_item(m_map_menu, i++, R.string.exit, R.drawable.exit32);
			
			m_map_menu.put("count", String.valueOf(i));
		}
		
		if (m_menu == null)
			m_menu = new data_pick(this, mMenuListener, m_map_menu);			
		else
			m_menu.load_ctrl(m_map_menu);
		
		m_menu.show();		
	}
	
	/**
	 * The entry's SN is compared with the same R.string ids that init_menu passed to
	 * add_menu_item, so the menu order does not affect the dispatch.
	 */
	public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> map) {
			int i_sn = Integer.parseInt(my.get_map_val(map, "SN", "0"));
			
			if (i_sn == R.string.inv_detail) {
				show_inv_detail();
			}
			else if (i_sn == R.string.upd_inv_data) {				
				// Invoice sync needs a scanned raw invoice. Without one only a failure toast
				// appears.
				if (!m_inv_raw.equals(""))
					sync_inv(m_inv_raw);
				else
					my.show_toast(erm_data.this, getString(R.string.inv_barcode_fail), Toast.LENGTH_SHORT);
			}
			else if (i_sn == R.string.com_config) {				
				show_popup();
			}
			else if (i_sn == R.string.exit) {
				exit();
			}
			else if (i_sn == R.string.batch_run) {
				open_batch();
			}
			else if (i_sn == R.string.barcode) {
				my.open_barcode(erm_data.this, 3002);
			}
			else if (i_sn == R.string.date) {
				// The date entry clicks tvDate, so the menu follows the same date_mode choice as a
				// tap on the date.
				tvDate.performClick();
			}
			else if (i_sn == R.string.ocr_text) {
				pick_ocr("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "text");
			}
			else if (i_sn == R.string.add) {
				upd_data("add","");
			}
			else if (i_sn == R.string.save) {
				upd_data("upd", "");
			}
			else if (i_sn == R.string.app_field) { 
				pick_data("misc", Integer.toString(m_sn), m_item_sn);				
			}
			else if (i_sn == R.string.template) {
				pick_data("template_erm_data", "", "P");
			}
			else if (i_sn == R.string.record) {
				pick_data("record_erm_data", "", m_date);
			}
			else if (i_sn == R.string.erm_split) {
				pick_data("split_erm_data", Integer.toString(m_sn), my.get_ctrl_val(rgType, "0", (String[][]) null));
			}
			else if (i_sn == R.string.map) {
				pick_map();
			}
		}
	};
		
	/**
	 * Handles results from the data_pick dialogs opened by pick_data, routed by the returned
	 * "type".
	 */
	public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> map) {
			String ret_val = my.get_map_val(map, "ret_value", "");
			String type    = my.get_map_val(map, "type", "");
			
			// The misc picker returns every VAL_nn value, and a missing key becomes "". When the
			// result names a price_field, that field's value, if not "0", replaces the price.
			if (type.equals("misc")) {
				if (m_map_val == null) m_map_val = new HashMap<String, String>();
				
				for (int i=1; i<=my.MAX_FIELDS; i++) {
					String key = "VAL_" + String.format("%02d", i);
					String val = my.get_map_val(map, key, "");
					
					m_map_val.put(key, val);
				}
				
				// map price-field
				if (map.containsKey("price_field")) {
					String price_val = my.get_map_val(map, map.get("price_field"), "0");
					if (!price_val.equals("0")) my.set_ctrl_val(txtPrice, price_val, (String[][]) null);
				}
				
			}
			else if (type.equals("date")) {
				// The picked date replaces m_date and is shown with its weekday in m_tv, the view
				// set by the date tap.
				m_date = ret_val;
				my.set_ctrl_val(m_tv, m_date + " (" + my.my_week(erm_data.this, m_date) + ")", (String[][]) null);
			}
			else if (type.equals("poi")) {
				// POI coordinates go into m_map_val, so the next save stores them. Place and store
				// are replaced only when the point has a non-empty value.
				if (m_map_val == null) m_map_val = new HashMap<String, String>();
				
				m_map_val.put("MAP_LAT", map.get("MAP_LAT"));
				m_map_val.put("MAP_LNG", map.get("MAP_LNG"));
				
				String s_place = map.get("PLACE");
				if (!s_place.equals("")) my.set_ctrl_val(txtPlace, s_place, (String[][]) null);
				
				String s_store = map.get("STORE");
				if (!s_store.equals("")) my.set_ctrl_val(txtStore, s_store, (String[][]) null);
			}
			else if (type.equals("template_erm_data") || type.equals("record_erm_data")) {
				// Loads a picked template or earlier record: its SN and mode come from the pick,
				// m_template records the kind, and init_data refills the form. With is_auto_misc T
				// the extra-field picker opens when the item has active APP_FIELD rows. Otherwise
				// a template with is_auto_tpl_barcode T offers to start a scan by clicking the
				// price label.
				m_map.put("sn", map.get("SN"));
				m_mode = map.get("mode");				
				if (type.equals("template_erm_data"))
					m_template = "P";
				else
					m_template = "T"; // record_erm_data
				
				set_title();
				init_data();
				
				// auto_app_field
				if (my.get_conf("is_auto_misc", "F").equals("T")) {
					sql = "select count(*) from APP_FIELD where is_active = 'T' and upd_usn = '" + my.g_usn + "' and app_id = '" + m_item_sn + "' ";
					if (!m_db.get_sql_val(sql).equals("0"))
						pick_data("misc", Integer.toString(m_sn), m_item_sn);
					else {
						// auto_tpl_barcode
						if (type.equals("template_erm_data") && my.get_conf("is_auto_tpl_barcode", "F").equals("T")) {		
							AlertDialog.Builder dialog = new AlertDialog.Builder(erm_data.this); 
							dialog.setMessage(getString(R.string.open_barcode));
							dialog.setPositiveButton(getString(R.string.yes),
													 new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// auto open barcode
											findViewById(R.id.lPrice).performClick();									
										}
									});
							dialog.setNegativeButton(getString(R.string.no), null);
							dialog.show();	
						}
					}
					
				}
			}
			else if (type.equals("split_erm_data")) {
				// The split picker's whole map replaces m_map_split. Its PRICE total, when
				// present, becomes the record price, so the split prices and the total match at
				// save time.
				m_map_split = map;
				
				if (m_map_split.containsKey("PRICE")) {
					String split_price = m_map_split.get("PRICE"); 
					my.set_ctrl_val(txtPrice, split_price, (String[][]) null);
				}
			}
			else { // otherwise list, num...
				// Other types (num, list, text) are written into m_txt. For price and rate,
				// is_rate is passed to set_append_text and the converted amount is refreshed.
				boolean is_rate = m_txt.equals(txtPrice) || m_txt.equals(txtRate);
				
				if (!ret_val.equals(""))
					my.set_append_text(m_txt, ret_val, is_rate);
					
				if (is_rate) set_rate_text(); // refresh rate text
			}
		}
	};
	
	/**
	 * Result of the calendar picker opened when date_mode is T. It updates m_date and m_tv just as
	 * the date branch in mValueCompListener does.
	 */
	public cald_pick.OnValueCompletedListener mCaldCompListener = new cald_pick.OnValueCompletedListener() {
		public void valueCompleted(Map<String, String> map) {
			String ret_val = my.get_map_val(map, "ret_value", "");
			String type    = my.get_map_val(map, "type", "");
			
			if (type.equals("date")) {
				m_date = ret_val;
				my.set_ctrl_val(m_tv, m_date + " (" + my.my_week(erm_data.this, m_date) + ")", (String[][]) null);
			}
		}
	};
	
	// block a second decimal point in numeric fields
	public View.OnKeyListener keyListener = new View.OnKeyListener() {	
        // Returning true consumes the key. A period, or key code 190, is swallowed only when the
        // field already contains '.', so "12.5" cannot become "12.5.". Every other key passes
        // through.
        public boolean onKey(View view, int keyCode, KeyEvent event) {
        	int id = view.getId();
        	
            if (id == R.id.txtPrice || id == R.id.txtRate || id == R.id.txtPriceIn || id == R.id.txtProc || id == R.id.txtInvPrice || id == R.id.txtInvQty) {
                if (keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == 190) {
                	String str = my.get_ctrl_val(view, "", (String[][]) null);
                	return str.contains(".");
                }
            }
            return false;
        }
    };
    
    /**
     * Choosing an account loads its exchange rate into txtRate and refreshes the converted amount.
     * init_data detaches this listener while it sets the spinner from a stored row.
     */
    private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int v_id = parent.getId();
			
			m_is_user_action = true;

			if (v_id == R.id.spAcc) {			
				double cur_rate = my.get_rate_acc(my.get_ctrl_val(spAcc, "", aAcc)); // get exchange rate
				my.set_ctrl_val(txtRate, my.my_rate_fmt(cur_rate), (String[][]) null);			
				
				set_rate_text(); // update rate_amt
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Focus in or out of price or rate refreshes the converted amount and makes that field the
	 * target for pickers that append.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
        public void onFocusChange(View view, boolean hasFocus) {   
            if (view.equals(txtPrice) || view.equals(txtRate)) {
            	set_rate_text(); // update rate_amt
           
            	m_txt = (EditText) view; // for append	
            	m_is_user_action = true;
            }
        }	
    };
    
	/**
	 * rbRev gives type "1" and any other button "0". rbAcmData is not a type: it opens the account
	 * screen in add mode for m_date with request 1013, which refills accounts on return. It then
	 * puts the check back on expense and starts the screen 100 ms later. A real type change clears
	 * split data and loads the first category of that type.
	 */
	public RadioGroup.OnCheckedChangeListener typeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String s_type = checkedId == R.id.rbRev ? "1" : "0";
			
			if (checkedId == R.id.rbAcmData) {
				// open account data, then switch back to expense
				Map<String, String> map = new HashMap<String, String>();
				m_obj.setClass(erm_data.this, acm_data.class);
				map.put("app_id", "ACM_DATA");
				map.put("mode", "add");
				map.put("date", m_date);
				acm_data.set_map(map);
				
				my.show_progress(erm_data.this, getString(R.string.loading), true);
				
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						startActivityForResult(m_obj, 1013);
					}
				};
				
				my.set_ctrl_val(rgType, "0", (String[][]) null);
				
				Handler h = new Handler();
				h.postDelayed(runnable, 100);
				return;
			}
			
			m_map_split.clear();
			fill_cat(s_type);
			set_msg();
		}
	};
    
    // Menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On API levels below 5 a first back press is sent to onBackPressed. The menu key opens
		// the main menu, and the event still goes on to the superclass.
		if (my.get_api_level() < 5 && keyCode == KeyEvent.KEYCODE_BACK
			&& event.getRepeatCount() == 0) {

		        onBackPressed();
		}
		
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	init_menu(1000); 
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each optional group (place, store, invoice, description, exchange rate, project) is hidden
	 * when its config flag is F and shown otherwise. The budget lines are recomputed last.
	 */
	private void toggle_ctrls() {
		// is_mny_place
		boolean b = my.get_conf("is_mny_place", "T").equals("F");
		int i = b ? View.GONE : View.VISIBLE;
		findViewById(R.id.lPlace).setVisibility(i);
		findViewById(R.id.txtPlace).setVisibility(i);
		findViewById(R.id.btnPlaceSel).setVisibility(i);
		
		// is_mny_store
		b = my.get_conf("is_mny_store", "T").equals("F");
		i = b ? View.GONE : View.VISIBLE;
		findViewById(R.id.lStore).setVisibility(i);
		findViewById(R.id.txtStore).setVisibility(i);
		findViewById(R.id.btnStoreSel).setVisibility(i);
		
		// is_mny_invoice
		b = my.get_conf("is_mny_invoice", "T").equals("F");
		i = b ? View.GONE : View.VISIBLE;
		findViewById(R.id.lInvoice).setVisibility(i);
		findViewById(R.id.txtInv).setVisibility(i);
		findViewById(R.id.btnInvSel).setVisibility(i);	
		
		// is_mny_desc
		b = my.get_conf("is_mny_desc", "T").equals("F");
		i = b ? View.GONE : View.VISIBLE;
		findViewById(R.id.lDesc).setVisibility(i);
		findViewById(R.id.txtDesc).setVisibility(i);		
		findViewById(R.id.btnDescSel).setVisibility(i);
		
		// is_ex_rate
		b = my.get_conf("is_ex_rate", "T").equals("F");
		i = b ? View.GONE : View.VISIBLE;
		findViewById(R.id.lRate).setVisibility(i);
		findViewById(R.id.txtRate).setVisibility(i);
		findViewById(R.id.btnRateSel).setVisibility(i);
		findViewById(R.id.lRateTitle).setVisibility(i);
		
		// is_erm_project
		b = my.get_conf("is_erm_project", "T").equals("F");
		i = b ? View.GONE : View.VISIBLE;
		findViewById(R.id.lProject).setVisibility(i);
		findViewById(R.id.txtProject).setVisibility(i);		
		findViewById(R.id.btnProjectSel).setVisibility(i);
		
		// cal_budget
		cal_budget();
	}
    
    /**
     * Selects the first active category and item of the type for the current user, ordered by
     * category then item i_order, and shows them on btnCat. With none, a dialog asks the user to
     * add categories and finishes the activity on close. m_fail then makes later calls return at
     * once.
     */
    private void fill_cat(String type) { 
    	if (m_fail) return;
    	
    	// fill APP_CAT / APP_ITEM info
        sql = "select a.*, b.ITEM_NAME, b.SN ITEM_SN ";
        sql +=  "from APP_CAT a ";
        sql +=  ", APP_ITEM b ";
        sql +=  "where 1=1 ";
        sql +=  "and b.cat_id = a.sn ";
        sql +=  "and a.is_active = 'T' and b.is_active = 'T' ";
        sql +=  "and a.app_id = 'erm_data' ";
        sql +=  "and a.upd_usn = '" + my.g_usn + "' ";
        sql +=  "and a.cat_type = '" + type + "' ";
        sql +=  "order by a.i_order, b.i_order ";
        
        Cursor cc = m_db.mydb_query(sql);
        if (cc.moveToFirst()) {
        	m_cat_sn = m_db.get_data(cc, "SN");
        	m_item_sn = m_db.get_data(cc, "ITEM_SN");
        }
        m_db.mydb_close_cursor(cc);
        
    	set_cat_item();
    	
        if (cc.getCount() == 0) {
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
			dialog.setTitle(getString(R.string.app_name));
			dialog.setMessage(getString(R.string.add_cat));
			dialog.setPositiveButton(getString(R.string.close),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();					
						}
					});
			dialog.show();
			
			m_fail = true;
        }
    }
    
    // calculate budget
	private void cal_budget() {
		// The budget lines show only for expense with show_bgt_erm T. The month line is the
		// current category's budget for month m_month+1 minus the expense sum for the record date;
		// e.g. budget 500 and spent 620 give -120, drawn in the highlight color because it is
		// negative. With show_bgt_year_erm T a year line does the same for months 1 to 12.
		int year = m_year;
		
		if (my.get_ctrl_val(rgType, "0", (String[][]) null).equals("1")  || my.get_conf("show_bgt_erm", "F").equals("F")) {
			tvBgt.setVisibility(View.GONE);
			tvBgtYear.setVisibility(View.GONE);
			tvBgtBalance.setVisibility(View.GONE);
			tvBgtBalanceYear.setVisibility(View.GONE);
		}
		else if (my.get_conf("show_bgt_erm", "F").equals("T")) {
			tvBgt.setVisibility(View.VISIBLE);
			tvBgtBalance.setVisibility(View.VISIBLE);
					
        	String cat_sn = m_cat_sn;
        	 		    
    	    // Both sums are taken for the record date, not today, so changing the date through
    	    // update_date moves the budget period.
    	    Calendar cDate = Calendar.getInstance();			    											
 		    cDate.set(m_year, m_month, m_day);
    	    
    		Map<String, String> h_bgt = my.get_budget(year, "C", m_month+1, m_month+1);
    		Map<String, String> h_sum = my.get_erm_sum(cDate, cat_sn, false);
    		
            double bgt = Double.parseDouble(my.get_map_val(h_bgt, cat_sn, "0"));
            double exp = Double.parseDouble(my.get_map_val(h_sum, "exp", "0"));
            double balance = bgt - exp;
            
            String s = getString(R.string.month) + getString(R.string.budget) + ": " + my.my_num_fmt(bgt);
            s += " " + getString(R.string.expense) + ": " + my.my_num_fmt(exp);
            tvBgt.setText(s);	
            
            s = " " + getString(R.string.month) + getString(R.string.balance) + ": ";     
            s += balance < 0 ? my.html_font_hili : my.html_font_info;
            s += my.my_num_fmt(balance) + "</font>";   
            tvBgtBalance.setText(Html.fromHtml(s));
    	    
            if (!my.get_conf("show_bgt_year_erm", "F").equals("T")) {
            	tvBgtYear.setVisibility(View.GONE);
            	tvBgtBalanceYear.setVisibility(View.GONE);
            }
            else {
            	tvBgtYear.setVisibility(View.VISIBLE);
            	tvBgtBalanceYear.setVisibility(View.VISIBLE);
            	
        		h_bgt = my.get_budget(year, "C", 1, 12);
        		h_sum = my.get_erm_sum(cDate, cat_sn, true);
        		
                bgt = Double.parseDouble(my.get_map_val(h_bgt, cat_sn, "0"));
                exp = Double.parseDouble(my.get_map_val(h_sum, "exp", "0"));
                balance = bgt - exp;
                
                s = getString(R.string.year) + getString(R.string.budget) + ": " + my.my_num_fmt(bgt);
                s += " " + getString(R.string.expense) + ": " + my.my_num_fmt(exp);
                tvBgtYear.setText(s);	
                
                s = " " + getString(R.string.year) + getString(R.string.balance) + ": ";     
                s += balance < 0 ? my.html_font_hili : my.html_font_info;
                s += my.my_num_fmt(balance) + "</font>";   
                tvBgtBalanceYear.setText(Html.fromHtml(s));
            }
		}
	}
	
    /**
     * Rebuilds the account spinner from the user's active accounts. Each label is the account name
     * with its formatted balance, then " @ currency" when is_show_cury is on and the owner in
     * parentheses. aAcc keeps [label, sn] in the same order. Rows sort by acc_order when
     * is_acc_order is T, else by account type, then name. No accounts opens a dialog that cannot
     * be cancelled and exits. def_acm_acc is then selected.
     */
    private void fill_acc() {
        if (adpAcc == null)
        	adpAcc = new ArrayAdapter<CharSequence>(this, R.layout.spinner_btn);
        
        // fill ACM_INFO info
        String cur = my.get_lang_idx();
        sql = "select a.* ";
        if (my.is_show_cury )
        	sql += ", b.MAP_NAME_" + cur + " MAP_NAME ";
        sql +=  "from ACM_INFO a ";
        if (my.is_show_cury )
        	sql +=  ", APP_MAP b ";
        
        sql +=  "where 1=1 ";
        sql +=  "and a.is_active = 'T' ";
        sql +=  "and a.upd_usn = '" + my.g_usn + "' ";
        if (my.is_show_cury ) {
        	sql +=  "and a.acc_cury = b.map_val ";
        	sql +=  "and b.is_active = 'T' ";
        	sql +=  "and b.map_id = 'ACM.ACC_CURY' ";
        }
        sql += "order by ";
        if (my.get_conf("is_acc_order","").equals("T"))
        	sql += " a.acc_order, a.acc_name ";
        else // default
        	sql += " a.acc_type, a.acc_name ";
        
        Cursor c = m_db.mydb_query(sql);
        adpAcc.clear();
        
        int cnt = 0;
        aAcc = new String[c.getCount()][2];
        
        while (c.moveToNext()) {
        	String s_mny = m_db.get_data(c, "BANK_MNY");
        	if (s_mny == null || s_mny.equals("")) s_mny = "0";
        	
        	// Commas and '$' are removed before parsing, e.g. "$1,250" becomes 1250. A null or
        	// empty balance counts as 0.
        	s_mny = s_mny.replaceAll(",","").replace("$","");  
        	s_mny = my.my_num_fmt(Double.parseDouble(s_mny));
        	String s_owner = m_db.get_data(c, "CARD_OWNER");
        	String cur_name = m_db.get_data(c, "MAP_NAME");
        	        	
        	String s = "" + m_db.get_data(c, "ACC_NAME") + " " + s_mny;	
        	if (!cur_name.equals("") && my.is_show_cury ) 
        		s += " @ " + cur_name;
        	if (!s_owner.equals(""))
        		s += " (" + s_owner + ")";
        	aAcc[cnt][0] = s;
        	aAcc[cnt][1] = m_db.get_data(c, "SN");
        	adpAcc.add(aAcc[cnt][0]);
        	cnt++;
        }
        m_db.mydb_close_cursor(c);
        
        if (c.getCount() == 0) {
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
			dialog.setTitle(getString(R.string.app_name));
			dialog.setMessage(getString(R.string.add_acc));
			dialog.setPositiveButton(getString(R.string.close),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exit();						
						}
					});
			dialog.setCancelable(false);
			dialog.show();	
        }
        
        adpAcc.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spAcc.setAdapter(adpAcc);
        
        // default account
        String s_sel_acc = my.get_conf("def_acm_acc", "");
    	if (!s_sel_acc.equals(""))
    		my.set_ctrl_val(spAcc, s_sel_acc, aAcc);
    }
	
	/**
	 * Opens a picker by type. "date" uses the calendar with mCaldCompListener. "img" starts the
	 * image screen with request 2000, using app id 36 and this sn. Every other type opens a
	 * data_pick dialog with mValueCompListener, passing mode, type, value, map_id, date and a
	 * title.
	 */
	private void pick_data(String type, String val, String mapId) {
		m_is_user_action = true;
				
		if (type.equals("date")) {
			Map<String, String> map = new HashMap<String, String>();  		
    		map.put("mode", m_mode);
    		map.put("type", type);		
    		map.put("value", val);
    		cald_pick.set_map(map);
			my.show_cald(this, mCaldCompListener, map);			
		}
		else if (type.equals("img")) {
			m_obj.setClass(this, img_pick.class);
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("mode", m_mode);
			map.put("type", type);	
			map.put("value", val);
			map.put("map_id", mapId);
			map.put("app_id", "36");
			map.put("data_sn", Integer.toString(m_sn));
			
			img_pick.set_map(map);
			
			startActivityForResult(m_obj, 2000);
			
			return;
		}
		else {
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("mode", m_mode);
			map.put("type", type);	
			map.put("value", val);
			map.put("map_id", mapId);
			map.put("date", m_date);			
			
			String title = "";
			
			// The title first follows the field m_txt points to. The type branches below then
			// replace it for misc, poi, template, record and split.
			if (m_txt != null) {
				if (m_txt.equals(txtPrice))
					title = getString(R.string.price);
				
				if (m_txt.equals(txtPlace))
					title = getString(R.string.place);
				
				if (m_txt.equals(txtStore))
					title = getString(R.string.store);
				
				if (m_txt.equals(txtDesc))
					title = getString(R.string.desc);
				
				if (m_txt.equals(txtInv))
					title = getString(R.string.invoice);
				
				if (m_txt.equals(txtRate))
					title = getString(R.string.ex_rate);		
				
				if (m_txt.equals(txtProject))
					title = getString(R.string.project);	
			}
				
			if (type.equals("misc")) {
				String s_item = m_db.get_sql_val("select ITEM_NAME from APP_ITEM where sn = '" + mapId + "' ");
				
				title = getString(R.string.app_field) + ": " + s_item;				
			}
			else if (type.equals("poi")) {
				title = getString(R.string.my_poi);
			}
			else if (type.equals("template_erm_data") || type.equals("record_erm_data")) {
				// The resource name comes from the type: "template_erm_data" becomes "template",
				// "record_erm_data" becomes "record".
				title = getString(getResources().getIdentifier(type.replaceAll("_erm_data", "").toLowerCase(), "string", getPackageName()));
				if (type.equals("record_erm_data"))
					title += ": " + m_date + " (" + my.my_week(this, m_date) + ")";
				
				map.put("map_id", mapId);
			}
			else if (type.equals("list")) {
				map.put("item_id", m_cat_sn);				
			}
			else if (type.equals("split_erm_data")) {
				// With no split data yet, the picker starts with one row holding the current
				// category, item and price. PRICE always carries the current price.
				if (m_map_split.size() == 0) {
					m_map_split.put("count", "1");
					m_map_split.put("CAT_1", m_cat_sn);
					m_map_split.put("ITEM_1", m_item_sn);
					m_map_split.put("PRICE_1", my.get_ctrl_val(txtPrice, "0", (String[][]) null));
				}
				m_map_split.put("PRICE", my.get_ctrl_val(txtPrice, "0", (String[][]) null));
				
				// pass data to data_pick
				data_pick.set_map_val(m_map_split);
				
				title = getString(R.string.erm_split);
			}
				
			map.put("title", title);
			// The misc picker receives the current extra values through data_pick.set_map_val
			// before it opens.
			if (type.equals("misc")) {
				// pass data to data_pick
				data_pick.set_map_val(m_map_val);
			}
						
			my.show_pick(this, mValueCompListener, map);
		}
	}
	
	/**
	 * OCR needs a network connection. Without one, a dialog offers the wireless settings and the
	 * progress indicator is hidden. Otherwise the OCR screen starts with request 2000, and its
	 * text comes back through onActivityResult.
	 */
	private void pick_ocr(String type, String val, String mapId) {
		if (!my.is_connect(this)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
			dialog.setMessage(getString(R.string.pls_connect));
			dialog.setPositiveButton(getString(R.string.config),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// open WIFI setting 
							startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
						}
					});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.show();	
			
			my.show_progress(this, "", false);
			return;
		}
			
		m_obj.setClass(this, ocr_pick.class);
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("mode", m_mode);
		map.put("type", type);	
		map.put("value", val); 
		map.put("map_id", mapId);
		
		ocr_pick.set_map(map);
		
		startActivityForResult(m_obj, 2000);
	}
	
	/**
	 * In "add" mode the code is appended to m_bc_prod with a trailing comma, and the collected
	 * list is toasted. In scan mode, a LIKE search finds templates containing the code, and only
	 * those whose comma-separated INV_RAW has an exact entry are kept; e.g. "123" matches "9,123,"
	 * but not "1234,". No match appends as in add, one loads that template, and several open the
	 * template picker with the sn list.
	 */
	public void open_template(String qrc_val, String mode) {
		if (mode.equals("add")) {
			my.show_toast(this, getString(R.string.barcode) + ": " + m_bc_prod + (m_bc_prod.equals("") ? "" : ",") + qrc_val, Toast.LENGTH_SHORT);
			m_bc_prod += qrc_val + ",";
			return;
		}
		
		// else mode = "scan"
		List<String> a_rsn = new ArrayList<String>();	
		sql = "select * ";
		sql += "from ERM_DATA ";
		sql +=  "where 1=1 ";
		sql +=  "and is_active = 'P' ";
		sql +=  "and inv_raw like '%" + qrc_val.replace("'", "''") + "%' ";
		
		Cursor c = m_db.mydb_query(sql);
		while (c.moveToNext()) {
			String inv_raw = m_db.get_data(c, "INV_RAW");
			String rsn = m_db.get_data(c, "SN");
			
			String[] a = inv_raw.split(",");
			for (int i = 0; i < a.length; i++) {
				if (a[i].equals(qrc_val)) a_rsn.add(rsn);
			}
		}		
		m_db.mydb_close_cursor(c);
		
		if (a_rsn.size() == 0) {
			my.show_toast(this, getString(R.string.barcode) + ": " + m_bc_prod + (m_bc_prod.equals("") ? "" : ",") + qrc_val, Toast.LENGTH_SHORT);
			m_bc_prod += qrc_val + ",";
		}
		else if (a_rsn.size() == 1) {
			m_bc_prod = "";
			m_sn = Integer.parseInt(a_rsn.get(0));
			m_map.put("sn", a_rsn.get(0));
			m_template = "P";
			init_data();
		}
		else
			pick_data("template_erm_data", a_rsn.toString(), "P");
	}
		
	/**
	 * Dispatches on the request codes used in this class. val starts as "0" and is used only by
	 * the 3002 invoice scan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		String val = "0";
		
		super.onActivityResult(requestCode, resultCode, i);
		
		// 1015 reopens the category picker, 1014 reloads categories in the open picker for the
		// checked type, and 1013 refills accounts after the account screen. These three run
		// whatever the result code.
		if (requestCode == 1015)
			show_popup_data();
		else if (requestCode == 1014)
			m_cat_pick.fill_pop_cat(my.get_ctrl_val(rgType, "0", (String[][]) null));
		else if (requestCode == 1013)
			fill_acc();
		else if (requestCode == 2000) {
			// 2000 carries results from the image and OCR screens as intent extras. misc, date and
			// the text and number types are handled as in mValueCompListener.
			if (resultCode == RESULT_OK) {
				String ret_val = i.getStringExtra("ret_value");
				String type = i.getStringExtra("type");
				
				if (type.equals("misc")) {
					if (m_map_val == null) m_map_val = new HashMap<String, String>();
					
					for (int idx=1; idx<=my.MAX_FIELDS; idx++) {
						String key = "VAL_" + String.format("%02d", idx);
						String val2 = i.getStringExtra(key);
						m_map_val.put(key, val2);		
					}
				}
				else if (type.equals("date")) {
					m_date = ret_val;
					my.set_ctrl_val(m_tv, m_date + " (" + my.my_week(erm_data.this, m_date) + ")", (String[][]) null);
				}
				else if (type.equals("img")) {		
					if (ret_val != null && !ret_val.equals("")) {				
						String sFile = my.IMG_PATH + ret_val;
						set_image(sFile);
					}
					
					// img_count
					String s_count = i.getStringExtra("img_count");
					// img_count from the image screen replaces the local count. At zero, the
					// gallery button goes back to its icon.
					if (s_count.equals("")) s_count = "0";				
					int cnt = Integer.parseInt(s_count);
					
					m_img_count = cnt;
					if (m_img_count == 0) ivGal.setImageResource(R.drawable.gallery);
				}
				else { // otherwise list, num...
					boolean is_rate = m_txt.equals(txtPrice) || m_txt.equals(txtRate);
					
					if (!ret_val.equals(""))
						my.set_append_text(m_txt, ret_val, is_rate);
					
					if (is_rate) set_rate_text(); // refresh rate text
				}				
			}
		}
		else if (requestCode == 1005) {
			// get Lat & Lng and location detail
			if (resultCode == RESULT_OK) {				
				if (m_map_val == null) m_map_val = new HashMap<String, String>();
				
				// 1005 returns from the map screen. The coordinates go into both m_lat/m_lng (for
				// the message) and m_map_val (for saving), place and store are appended when
				// present, and the message is redone.
				m_lat = i.getStringExtra("MAP_LAT");
				m_lng = i.getStringExtra("MAP_LNG");
				
				m_map_val.put("MAP_LAT", m_lat);
				m_map_val.put("MAP_LNG", m_lng);
				
				String s_place = i.getStringExtra("PLACE");
				if (s_place != null && !s_place.equals(""))
					my.set_append_text(txtPlace, s_place, false);
				
				String s_store = i.getStringExtra("STORE");
				if (s_store != null && !s_store.equals(""))
					my.set_append_text(txtStore, s_store, false);
				
				set_msg();
			}					
		}
		else if (requestCode == 1006) {
			if (resultCode == RESULT_OK) {
				m_txt = txtPlace;
				pick_data("poi", Integer.toString(m_sn), "");
			}					
		}
		else if (requestCode == 1011) {
			pick_data("misc", Integer.toString(m_sn), m_item_sn);
		}
		else if (requestCode == 3000) {
			// 3000 returns from the camera. The image in MediaStore is copied to IMG_PATH under
			// m_img_name. Only when the copy succeeds is the FILE_UPLOAD row inserted and the
			// count raised; otherwise a failure toast appears.
			if (resultCode == RESULT_OK) {
				String msg;
				
				if (!m_img_name.equals("")) {
					msg = getString(R.string.complete) + ": " + m_img_name;				
					// the camera wrote into the MediaStore entry; its copy in IMG_PATH is attached
					boolean is_copied = false;
					java.io.InputStream in = null;
					java.io.OutputStream out = null;
					try {
						out = new java.io.FileOutputStream(my.IMG_PATH + m_img_name);
						in = getContentResolver().openInputStream(m_img_uri);
						my.copy_stream(in, out);
						out.close();
						out = null;
						is_copied = true;
					} catch (java.io.IOException e) {
						my.log("erm", "[camera]" + e.getMessage());
					} finally {
						try { if (out != null) out.close(); } catch (java.io.IOException e) { }
						try { if (in != null) in.close(); } catch (java.io.IOException e) { }
					}
					if (is_copied) {
						ins_image(m_img_name);
						m_img_count++;
					}
					else
						msg = getString(R.string.fail);
				}
				else
					msg = getString(R.string.fail);
				my.show_toast(this, msg, Toast.LENGTH_SHORT);
			}
		}
		else if (requestCode == 3003 || requestCode == 3004) {
			// The scan result is read inside try, so a missing intent or extra ends with a failure
			// toast. Otherwise the code goes to open_template in "add" or "scan" mode.
			String qrc_val;
			String mode;
			
			try {
				qrc_val = i.getStringExtra("SCAN_RESULT");
				
				mode = requestCode == 3004 ? "add" : "scan";
			}
			catch (Exception e) {
				my.logd("erm", "[barcode.get]" + e.getMessage()); 
				my.logd("erm", "[barcode.get]Val");
				my.show_toast(this, getString(R.string.fail), Toast.LENGTH_SHORT);
				return;
			}
			
			open_template(qrc_val, mode);
		}
		else if (requestCode == 3002) {
			// 3002 is an invoice scan. For price and invoice fields it checks the code, may fill
			// the price and the date, and extracts the invoice number. Other fields receive the
			// scanned text as is.
			if (resultCode == RESULT_OK) {
				// Handle successful scan
				String qrc_val;
				
				try {
					qrc_val = i.getStringExtra("SCAN_RESULT");
				}
				catch (Exception e) {
					my.logd("erm", "[barcode.get]" + e.getMessage()); 
					my.logd("erm", "[barcode.get]Val");
					my.show_toast(this, getString(R.string.fail), Toast.LENGTH_SHORT);
					return;
				}

				// For the rate field only a numeric scan is used. A non-numeric scan leaves val at
				// "0".
				boolean is_rate = false;
				int len = qrc_val.length();
				String ret = "";
				
				if (m_txt.equals(txtRate)) {
					is_rate = true;
					if (my.is_number(qrc_val)) 
						val = qrc_val;
				}
				else
					val = qrc_val;
				
				// Invoice checks: a code under 10 characters fails, and one under 15 that starts
				// with two digits fails too. Any exception, such as a short substring, is logged,
				// and a failure toast is shown.
				if (m_txt.equals(txtPrice) || m_txt.equals(txtInv)) {
					String msg = "";
					try {
						msg = getString(R.string.barcode) + ": " + val;					
						my.show_toast(this, msg, Toast.LENGTH_SHORT);
						
						if (len < 10) {
							my.show_toast(this, getString(R.string.fail) + ": " + getString(R.string.inv_barcode_fail), Toast.LENGTH_LONG);
							return;
						}
												
						if (len < 15 && my.is_number(val.substring(0,2))) {
							my.show_toast(this, getString(R.string.fail) + ": " + getString(R.string.inv_barcode_fail), Toast.LENGTH_LONG);
							return;
						}
						
						// check if valid
						String yyyy="", mon="", day="";		
						// Two layouts are read. A code starting with two digits has the year at
						// characters 0-2 and the month at 3-4, with no day. A longer code of the
						// other kind has the year at 10-12, month 13-14 and day 15-16, and iTerm
						// is set to 1.
						int iTerm = 0;
						if (my.is_number(val.substring(0,2))) {
							yyyy = val.substring(0, 3);
							mon = val.substring(3, 5);
						} else if (len > 10) {
							iTerm = 1;
							yyyy = val.substring(10, 13);
							mon = val.substring(13, 15);												
							day = val.substring(15, 17);
						}																									

						if (my.is_number(yyyy) && my.is_number(mon)) {
							// The three-digit year gets 1911 added, e.g. "100" becomes 2011. The
							// month is the calendar month from 1.
							int cy = Integer.parseInt(yyyy) + 1911;
							int cn = Integer.parseInt(mon);
							
							Calendar mDate = my.my_str_date(m_date); 
							Calendar cD = Calendar.getInstance(); cD.set(cy, cn-1, 1, 0, 0, 0);
							Calendar cMin = (Calendar) cD.clone(); 
							Calendar cMax = (Calendar) cD.clone(); 
							
							// The record date must fall inside a window around the invoice month.
							// With a day, the window runs from one day before my_date_first's date
							// to my_date_last's date. Otherwise it runs from the last day two
							// months earlier to the last day of the invoice month. Outside the
							// window only a warning shows and the scan is still used.
							boolean is_ok = true;	
							if (iTerm != 0) {
								cMin = my.my_str_date(my.my_date_first(cD));
								cMin.add(Calendar.DATE, -1);
								
								cMax = my.my_str_date(my.my_date_last(cD));
							}
							else {
								cMin.add(Calendar.MONTH, -1);
								cMin.add(Calendar.DATE, -1);
								
								cMax.add(Calendar.MONTH, +1);
								cMax.add(Calendar.DATE, -1);
							}							
														
							if (mDate.before(cMin) || mDate.after(cMax)) is_ok = false;
							
							if (!is_ok) {
								msg = getString(R.string.fail) + ": " + getString(R.string.inv_fail);
								my.show_toast(this, msg, Toast.LENGTH_LONG);
							}
						}
						else {
							// A two-digit layout whose year or month is not numeric stops with a
							// date failure toast.
							if (my.is_number(val.substring(0,2))) {
								msg = getString(R.string.fail) + ": " + getString(R.string.inv_date_fail);
								my.show_toast(this, msg, Toast.LENGTH_LONG);
								return;
							}
						}			
						
						// limit raw length to 77
						if (val.length() > 77) val = val.substring(0, 77);
						
						// The raw code is kept for later detail lookups and invoice sync.
						m_inv_raw = val;
												
						// Codes of 37 characters or more hold the amount as 8 hex digits at 29-36,
						// e.g. "000003E8" gives 1000, written to the price. With is_inv_date T and
						// a day, a different invoice date moves the record date to it via
						// update_date.
						if (len >= 37) {
							msg = val.substring(29, 37);							
							my.set_ctrl_val(txtPrice, my.my_num_fmt(Integer.parseInt(msg, 16)), (String[][]) null);

							if (!day.equals("") && my.get_conf("is_inv_date", "F").equals("T")) {
								String s_date = String.valueOf(Integer.parseInt(yyyy) + 1911) + "-" + mon + "-" + day;
								if (!s_date.equals(m_date)) {
									my.show_toast(this, getString(R.string.inv_upd_date) + ": " + s_date, Toast.LENGTH_SHORT);
									
									m_year = Integer.parseInt(yyyy) + 1911;
									m_month = Integer.parseInt(mon) -1;
									m_day = Integer.parseInt(day);
									
									update_date();
								}
							}
						}
			
						// The invoice number is cut out as follows. The two-digit layout takes
						// 5-14 when is_inv_code is T, else 7-14. The other layout takes 0-9, else
						// 2-9.
						if (my.is_number(val.substring(0,2)) && len >= 15) {
							if (m_is_inv_code)
								ret = val.substring(5, 15);
							else
								ret = val.substring(7, 15);
						}
						else {
							if (m_is_inv_code)
								ret = val.substring(0, 10);
							else
								ret = val.substring(2, 10);	
						}
					}
					catch (Exception e) {
						// ret stays "" here, so a failed parse appends nothing below.
						my.log("erm", "[barcode]Val: " + val + ", " + msg + ", " + e.getMessage()); 
						my.show_toast(this, getString(R.string.fail), Toast.LENGTH_SHORT);
					}
				}
				else
					ret = val;
				
				// From the price label, the invoice number goes to txtInv, and only for codes of
				// 10 characters or more. Other fields get ret appended directly.
				if (m_txt.equals(txtPrice)) {
					if (len >= 10) my.set_append_text(txtInv, ret, is_rate);
				}
				else
					my.set_append_text(m_txt, ret, is_rate);
			}
		}
	}
	
	/**
	 * Saves the image again through save_image with argument 100 and reads its size, width, height
	 * and time. It then inserts an active FILE_UPLOAD row under app id 36 for m_sn, which is 0 for
	 * an unsaved record; do_upd_data relinks those rows to the new sn on add. The image is then
	 * shown.
	 */
	private void ins_image(String fn) {		
		my.save_image(my.IMG_PATH, fn, 100);
		
		Map<String, String> image_info = my.get_image_info(my.IMG_PATH + fn);
		
		sql = "insert into FILE_UPLOAD (";
		sql += mydb.g_db_fix_fields + " ";
		sql += ", is_active, sn, app_id, data_sn, file_ext, file_real_name, file_name, file_desc, is_convert, file_size, img_width, img_height, img_time) values (";			
		sql += mydb.g_db_fix_values + " "; 
		sql += ", '" + my.g_usn + "' ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", 'T' ";
		sql += ", '" + my.gen_min_sn("FILE_UPLOAD") + "' "; 
		sql += ", '36' ";
		sql += ", '" + m_sn + "' "; 
		sql += ", 'JPG' ";	
		sql += ", '" + fn + "' ";	
		sql += ", '" + fn + "' ";
		sql += ", '" + fn + "' ";
		sql += ", 'F' ";	
		sql += ", '" + my.get_map_val(image_info, "FILE_SIZE", "0") + "' ";
		sql += ", '" + my.get_map_val(image_info, "IMG_WIDTH", "0") + "' ";
		sql += ", '" + my.get_map_val(image_info, "IMG_HEIGHT", "0") + "' ";
		sql += ", '" + my.get_map_val(image_info, "IMG_TIME", "0") + "' ";
		sql +=  ")";
		m_db.mydb_exec(sql);
		
		// set image view
		set_image(my.IMG_PATH + fn);
	}
	
	/**
	 * Decoding is posted to run 1000 ms later on this thread's Handler, not right away.
	 */
	private void set_image(final String sFile) {
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				do_set_image(sFile);
			}
		}, 1000);
	}
	
	/**
	 * decodeFile is called with 80, and a null bitmap puts the gallery icon back.
	 */
	private void do_set_image(String sFile) {
		Bitmap bm = my.decodeFile(sFile, 80);
		if (bm != null)
			ivGal.setImageBitmap(bm);
		else
			ivGal.setImageResource(R.drawable.gallery);
	}
	
	/**
	 * Shows or hides place, store, description, the budget line and the misc button together. The
	 * project group follows the flag only when is_project is T and is hidden otherwise.
	 */
	private void show_other(boolean flag) {
		int vs = flag ? View.VISIBLE : View.GONE; 
		
		txtPlace.setVisibility(vs);
		txtStore.setVisibility(vs);
		findViewById(R.id.btnPlaceSel).setVisibility(vs);
		findViewById(R.id.btnStoreSel).setVisibility(vs);
		findViewById(R.id.btnDescSel).setVisibility(vs);
		txtDesc.setVisibility(vs);
		tvBgt.setVisibility(vs);
		btnMISC.setVisibility(vs);
		findViewById(R.id.lPlace).setVisibility(vs);
		findViewById(R.id.lStore).setVisibility(vs);	
		findViewById(R.id.lDesc).setVisibility(vs);		
		
		// is_project
		if (my.get_conf("is_project", "F").equals("T")) {
			findViewById(R.id.lProject).setVisibility(vs);
			txtProject.setVisibility(vs);	
			findViewById(R.id.btnProjectSel).setVisibility(vs);
		}
		else {
			findViewById(R.id.lProject).setVisibility(View.GONE);
			txtProject.setVisibility(View.GONE);
			findViewById(R.id.btnProjectSel).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The invoice lookup runs on a new thread behind a progress indicator. do_sync_inv reports
	 * through handler, which also hides the indicator.
	 */
	private void sync_inv(final String inv_raw) {		    	
    	my.show_progress(this, getString(R.string.loading), true);    	
    	final Thread thread = new Thread() {    		
    		public void run() {
    			do_sync_inv(inv_raw);
    		}
    	};
    	thread.start();
    }
	    
	/**
	 * Builds the detail text: an optional seller line, a header row, then one row per item with
	 * row, description, quantity, unit price and total joined by '|', and rows joined by newlines;
	 * e.g. "1|Tea|2|30|60". It is stored only when at least one item came back. Message 0 reports
	 * success and 4 reports failure.
	 */
	private void do_sync_inv(String inv_raw) {
		Map<String, String> m_inv = my.sync_inv_data(this, inv_raw);
				
		if (m_inv != null) {
			int cnt = Integer.parseInt(my.get_map_val(m_inv, "count", "0"));
			
			String s = my.get_map_val(m_inv, "sellerName", "");
			if (!s.equals("")) s = getString(R.string.seller_name) + ": " + s +"\n";

			// detail = sellerName + headerName + data + '\n'
			String sep = "|";
			String detail = s;
			detail += getString(R.string.inv_row)  + sep;
			detail += getString(R.string.inv_desc) + sep; 
			detail += getString(R.string.qty)   + sep;
			detail += getString(R.string.unit_price)   + sep;
			detail += getString(R.string.total) + "\n";
			
			for (int i=0; i<cnt; i++) {      
				detail += my.get_map_val(m_inv, "rowNum_" + i, String.valueOf(i)) + sep;
				detail += my.get_map_val(m_inv, "description_" + i, "") + sep;
				detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(m_inv, "quantity_" + i, "0"))), false) + sep;
				detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(m_inv, "unitPrice_" + i, "0"))), false) + sep;
				detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(m_inv, "amount_" + i, "0"))), false);
				if (i < cnt-1)
					detail += "\n";
			}
			
			if (cnt > 0) {
				m_inv_detail = detail;
				handler.sendEmptyMessage(0);
			}
			else				
				handler.sendEmptyMessage(4);
		}
		else				
			handler.sendEmptyMessage(4);
	}
	
	/**
	 * Shows the parsed raw invoice: type, date (the term for type Barcode, else the invoice date),
	 * number and random number. The stored item rows follow, with '|' widened to " | ". Without a
	 * parse result only the headings and details appear.
	 */
	private void show_inv_detail() {
		Map<String, String> m_inv = my.get_inv_raw(this, m_inv_raw);
		
		String s = "[" + getString(R.string.inv_barcode) + "]";
		if (m_inv != null) {
			String s_type = my.get_map_val(m_inv, "type", "Barcode");
			s += "\n  " + getString(R.string.type) + ": " + s_type;
			s += "\n  " + getString(R.string.date) + ": ";
			if (s_type.equals("Barcode"))
				s += my.get_map_val(m_inv, "invTerm", "");
			else
				s += my.get_map_val(m_inv, "invDate", "");
			s += "\n  " + getString(R.string.invoice) + ": " + my.get_map_val(m_inv, "invNum", "");
			s += "\n  " + getString(R.string.inv_rand) + ": " + my.get_map_val(m_inv, "randomNumber", "");
		}
		
		my.show_msg(this, "", s + "\n[" + getString(R.string.inv_detail) + "]\n" + m_inv_detail.replaceAll("\\|", " | "));
	}
	
	/**
	 * Opens the batch screen in update mode for this app, starting at m_date, with the current sn,
	 * using request 1010.
	 */
	private void open_batch() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_id", m_app_id);
		map.put("mode", "upd");
		map.put("start_date", m_date);
		map.put("sn", String.valueOf(m_sn));
		batch_run.set_map(map);
		
		m_obj.setClass(this, batch_run.class);
		startActivityForResult(m_obj, 1010);
	}
	
	/**
	 * Inflates the config layout into a popup that fills the screen and can take focus. Its
	 * Complete and Cancel buttons go to btnListener, and load_popup fills the controls once the
	 * popup is shown.
	 */
	private void show_popup() {
		LayoutInflater inflater = getLayoutInflater();   
		m_pop_view = inflater.inflate(R.layout.erm_data_conf, null, false);   
		m_pop = new PopupWindow(m_pop_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true); 								
		m_pop.setBackgroundDrawable(new BitmapDrawable());

		m_pop_view.findViewById(R.id.btnComplete).setOnClickListener(btnListener);
		m_pop_view.findViewById(R.id.btnCancel).setOnClickListener(btnListener);
				
		if (m_pop != null && !m_pop.isShowing()) {	
			m_pop.showAtLocation(btnCat, Gravity.TOP, 0, 0);	
			load_popup();
		}
	}	
	
	// load pop ctrls
	private void load_popup() {						
		// Each CheckBox or EditText in rlCBS carries its config name as its tag. The value comes
		// from the config with default T, except is_inv_apply_barcode (F) and app_field_size
		// (100). The style spinner offers vertical V and horizontal H, and its value table is
		// stored in the FIELD_TAG tag for save_ctrls.
		RelativeLayout layout = (RelativeLayout) m_pop_view.findViewById(R.id.rlCBS);
		
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = (View) layout.getChildAt(i);
			String v_name = v.getClass().getSimpleName();
			
			if (v_name.equalsIgnoreCase("CheckBox") || v_name.equalsIgnoreCase("EditText")) {
				String cn = (String) v.getTag();
				String cv = "T";
				
				if (cn.equals("is_inv_apply_barcode")) cv = "F";
				if (cn.equals("app_field_size")) cv = "100";

				cv = my.get_conf(cn, cv);
				my.set_ctrl_val(v, cv, (String[][]) null);
			}
		}
		
		Spinner s = (Spinner) m_pop_view.findViewById(R.id.spCatItemStyle);
		ArrayAdapter<CharSequence> adp = new ArrayAdapter<CharSequence>(this, R.layout.spinner_btn);
		String[][] a = new String[3][2];
		
		String cv = my.get_conf("cat_item_style", "V");
		int idx = 0;
		
		a[idx][0] = getString(R.string.vertical);
		a[idx][1] = "V";
		adp.add(a[idx][0]); idx++;
		
		a[idx][0] = getString(R.string.horizontal);
		a[idx][1] = "H";
		adp.add(a[idx][0]); idx++;
		
		adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        s.setAdapter(adp);
        
        s.setTag(R.id.FIELD_TAG, a);
        my.set_ctrl_val(s, cv, a);
	}
	
	/**
	 * Mirrors load_popup. Each tagged control is written to SYS_VAR under its upper-cased name and
	 * to the in-memory config. is_bc_prod shows or hides the product barcode buttons at once. The
	 * chosen style is stored and kept in m_cat_item_style for the next category picker.
	 */
	private void save_ctrls() {						
		RelativeLayout layout = (RelativeLayout) m_pop_view.findViewById(R.id.rlCBS);
		
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = (View) layout.getChildAt(i);
			String v_name = v.getClass().getSimpleName();
			
			if (v_name.equalsIgnoreCase("CheckBox") || v_name.equalsIgnoreCase("EditText")) {
				String cn = (String) v.getTag();				
				String cv = "T";				
				if (cn.equals("app_field_size")) cv = "100";	
				
				cv = my.get_ctrl_val(v, cv, (String[][]) null);
				
				// auto update SYS_VAR for config variables
				m_db.set_sys_var(my.SYS_NAME, cn.toUpperCase(), cv, true);
				my.set_conf(cn, cv);
				
				if (cn.equalsIgnoreCase("is_bc_prod")) {
					if (cv.equals("T")) {
						findViewById(R.id.btnBCProd).setVisibility(View.VISIBLE);
						findViewById(R.id.btnBCProdAdd).setVisibility(View.VISIBLE);
					}
					else {
						findViewById(R.id.btnBCProd).setVisibility(View.GONE);
						findViewById(R.id.btnBCProdAdd).setVisibility(View.GONE);
					}
				}
			}
		}
		
		Spinner s = (Spinner) m_pop_view.findViewById(R.id.spCatItemStyle);
		String[][] a = (String[][]) s.getTag(R.id.FIELD_TAG);
		
		String cv = my.get_ctrl_val(s, "V", a);
		m_db.set_sys_var(my.SYS_NAME, "cat_item_style".toUpperCase(), cv, true);
		my.set_conf("cat_item_style", cv);
		m_cat_item_style = cv;
		
		set_msg();		
	}
	
	/**
	 * Upserts the single temp row with sn 0 and status S. It holds date, price, invoice, place,
	 * store, description, project, item, account, coordinates, rate and every VAL_nn field. Single
	 * quotes are doubled, but removed from the invoice, and m_map_val may be null because
	 * get_map_val supplies "" defaults.
	 */
	private void save_temp() {
		sql = "select count(*) from " + m_table + " where sn = 0 ";
		String s_cnt = m_db.get_sql_val(sql);
		
		String s_price = sql_str(my.get_ctrl_val(txtPrice, "0", (String[][]) null));
		String s_inv = my.get_ctrl_val(txtInv, "", (String[][]) null).replaceAll("'", "");
		String s_place = my.get_ctrl_val(txtPlace, "", (String[][]) null).replace("'", "''");
		String s_store = my.get_ctrl_val(txtStore, "", (String[][]) null).replace("'", "''");
		String s_desc = my.get_ctrl_val(txtDesc, "", (String[][]) null).replace("'", "''");
		
		// With no temp row yet it inserts with fixed fields and the current user as both creator
		// and updater. Otherwise it updates the row with sn 0 in place.
		if (s_cnt.equals("0")) {
			sql = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, mny_date, mny_price, mny_invoice, mny_place, mny_store, mny_desc, project ";
			sql += ", item_id, acc_id ";
			sql += ", map_lat, map_lng ";
			sql += ", ex_rate ";
			for (int i=1; i<=my.MAX_FIELDS; i++) {
				sql += ", VAL_" + String.format("%02d", i) + " ";
			}
			sql += ") values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", 'S' ";
			sql += ", '0' ";
			sql += ", '" + sql_str(m_date) + "' ";
			sql += ", '" + s_price + "' ";
			sql += ", '" + s_inv + "' ";
			sql += ", '" + s_place + "' ";
			sql += ", '" + s_store + "' ";
			sql += ", '" + s_desc + "' ";
			sql += ", '" + sql_str(my.get_ctrl_val(txtProject, "", (String[][]) null)) + "' ";
			sql += ", '" + sql_str(m_item_sn) + "' ";
			sql += ", '" + sql_str(my.get_ctrl_val(spAcc, "", aAcc)) + "' ";
			sql += ", '" + sql_str(my.get_map_val(m_map_val, "MAP_LAT", "")) + "' ";
			sql += ", '" + sql_str(my.get_map_val(m_map_val, "MAP_LNG", "")) + "' ";
			sql += ", '" + sql_str(my.my_price2(txtRate, "1")) + "' ";
			for (int i=1; i<=my.MAX_FIELDS; i++) {
				String key = "VAL_" + String.format("%02d", i);
				String val = my.get_map_val(m_map_val, key, "").replace("'", "''");
				sql += ", '" + val + "' ";
			}
			sql += ")";
			m_db.mydb_exec(sql);
		}
		else {
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", mny_date = '" + sql_str(m_date) + "' ";
			sql += ", mny_price = '" + s_price + "' ";
			sql += ", mny_invoice = '" + s_inv + "' ";
			sql += ", mny_place = '" + s_place + "' ";
			sql += ", mny_store = '" + s_store + "' ";
			sql += ", mny_desc = '" + s_desc + "' ";
			sql += ", project = '" + sql_str(my.get_ctrl_val(txtProject, "", (String[][]) null)) + "' ";
			sql += ", item_id = '" + sql_str(m_item_sn) + "' ";
			sql += ", acc_id = '" + sql_str(my.get_ctrl_val(spAcc, "", aAcc)) + "' ";
			sql += ", map_lat = '" + sql_str(my.get_map_val(m_map_val, "MAP_LAT", "")) + "' ";
			sql += ", map_lng = '" + sql_str(my.get_map_val(m_map_val, "MAP_LNG", "")) + "' ";
			sql += ", ex_rate = '" + sql_str(my.my_price2(txtRate, "1")) + "' ";
			for (int i=1; i<=my.MAX_FIELDS; i++) {
				String key = "VAL_" + String.format("%02d", i);
				String val = my.get_map_val(m_map_val, key, "").replace("'", "''");
				sql += ", " + key + " = '" + val + "' ";
			}
			sql += "where 1=1 ";
			sql += "and sn = '0' ";
			m_db.mydb_exec(sql);
		}
	}
	
	/**
	 * Doubles single quotes for SQL string literals, e.g. it's becomes it''s. null stays null.
	 */
	private static String sql_str(String s) {
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * Without is_tpl_name the template saves at once with an empty name. Otherwise a dialog asks
	 * for the name, prefilled with the stored TPL_NAME on update, and Complete passes it to
	 * upd_data.
	 */
	private void save_template(final String mode) {
		if (!my.is_tpl_name) {
			upd_data(mode, "");
			return;
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setMessage(getString(R.string.pls_input_tpl_name));
		
		final EditText input = new EditText(this);
		if (mode.equals("upd")) {
			sql = "select TPL_NAME from " + m_table + " where sn = '" + m_sn + "' ";
			input.setText(m_db.get_sql_val(sql));
		}
		dialog.setView(input);
		
		dialog.setPositiveButton(getString(R.string.complete),
								 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String tpl_name = input.getText().toString();
						upd_data(mode, tpl_name);
					}
				});
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}
	
	/**
	 * check_input runs first. Adding a new row while an existing one is open in update mode, with
	 * add_confirm T, asks for confirmation before saving.
	 */
	private void upd_data(final String mode, final String tpl_name) {
		if (!check_input()) return;
		
		if (m_mode.equals("upd") && mode.equals("add") && my.get_conf("add_confirm", "F").equals("T")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
			dialog.setMessage(getString(R.string.add_confirm_hint));
			dialog.setPositiveButton(getString(R.string.yes),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							upd_data_action(mode, tpl_name);
						}
					});
			dialog.setNegativeButton(getString(R.string.no), null);
			dialog.show();
		}
		else
			upd_data_action(mode, tpl_name);
	}
	
	/**
	 * Both buttons are disabled and a progress indicator shows, then do_upd_data runs 100 ms later
	 * on this thread.
	 */
	private void upd_data_action(final String mode, final String tpl_name) {
		btnSave.setEnabled(false);
		btnAdd.setEnabled(false);
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				do_upd_data(mode, tpl_name);
			}
		};
		
		my.show_progress(this, getString(R.string.loading), true);
		
		Handler h = new Handler();
		h.postDelayed(runnable, 100);
	}
	
	/**
	 * Saves the form. It pads invoice numbers, checks the split balance, and inserts or updates
	 * the row. For a non-template update it posts account transactions. It writes split child
	 * rows, then resets the form and the state and clears the temp row.
	 */
	private void do_upd_data(String mode, String tpl_name) {
		m_is_data_revised = true;
		sql = "";
		
		m_type = Integer.parseInt(my.get_ctrl_val(rgType, "0", (String[][]) null));
		
		// pad short invoice numbers to 8 characters with 'z'
		String s_inv = my.get_ctrl_val(txtInv, "", (String[][]) null).replaceAll("'", "");
		// Each comma-separated number is padded on its own, e.g. "1234,56789012" becomes
		// "zzzz1234,56789012", and a single "A12" becomes "zzzzzA12". Values of 8 or more
		// characters stay unchanged.
		if (!s_inv.equals("") && (s_inv.length() < 8 || s_inv.contains(","))) {
			if (s_inv.contains(",")) {
				String[] a_inv = s_inv.split(",");
				String s = "";
				for (int i = 0; i < a_inv.length; i++) {
					String pad = "";
					if (a_inv[i].length() < 8) {
						for (int j = 0; j < 8 - a_inv[i].length(); j++) pad += "z";
					}
					s += pad + a_inv[i] + ",";
				}
				s_inv = s.substring(0, s.length() - 1);
			}
			else {
				String pad = "";
				for (int i = 0; i < 8 - s_inv.length(); i++) pad += "z";
				s_inv = pad + s_inv;
			}
		}
		
		String s_price = my.my_price2(txtPrice, "0");
		String s_rate = my.my_price2(txtRate, "1");
		String item_sn = m_item_sn;
		
		int split_cnt = Integer.parseInt(my.get_map_val(m_map_split, "count", "0"));
		String is_active = m_is_active;
		
		// With more than one split row the record becomes a split parent, "I". On update the split
		// prices must add up exactly to the entered price, compared as decimals. On a mismatch the
		// save stops with a toast and the progress is hidden.
		if (split_cnt > 1) {
			if (mode.equals("upd")) {
				// BigDecimal.compareTo ignores scale, so "100" equals "100.00". E.g. price 100
				// with splits 60 and 40 passes, while 60 and 39.5 stops the save.
				java.math.BigDecimal price = new java.math.BigDecimal(s_price.trim());
				java.math.BigDecimal tot_price = java.math.BigDecimal.ZERO;
				for (int i = 1; i <= split_cnt; i++) {
					tot_price = tot_price.add(new java.math.BigDecimal(my.get_map_val(m_map_split, "PRICE_" + i, "0").trim()));
				}
				
				if (price.compareTo(tot_price) != 0) {
					my.show_toast(this, getString(R.string.split_not_bal), Toast.LENGTH_SHORT);
					my.show_progress(this, "", false);
					return;
				}
			}
			is_active = "I";
		}
		
		// Values for ins_table_data. The same map is reused below as the base for the split child
		// rows.
		Map<String, String> map = new HashMap<String, String>();
		map.put("CAT_TYPE", String.valueOf(m_type));
		map.put("IS_ACTIVE", is_active);
		map.put("MNY_DATE", m_date);
		map.put("MNY_PRICE", s_price);
		map.put("MNY_INVOICE", s_inv);
		map.put("ITEM_ID", item_sn);
		map.put("MNY_PLACE", my.get_ctrl_val(txtPlace, "", (String[][]) null));
		map.put("MNY_STORE", my.get_ctrl_val(txtStore, "", (String[][]) null));
		map.put("MNY_DESC", my.get_ctrl_val(txtDesc, "", (String[][]) null));
		map.put("PROJECT", my.get_ctrl_val(txtProject, "", (String[][]) null));
		map.put("ACC_ID", my.get_ctrl_val(spAcc, "", aAcc));
		map.put("MAP_LAT", my.get_map_val(m_map_val, "MAP_LAT", ""));
		map.put("MAP_LNG", my.get_map_val(m_map_val, "MAP_LNG", ""));
		map.put("EX_RATE", s_rate);
		map.put("TPL_NAME", tpl_name);
		
		// A template stores its collected product barcodes as INV_RAW, so open_template can find
		// it by scan.
		if (is_active.equals("P")) m_inv_raw = m_bc_prod;
		
		map.put("INV_RAW", m_inv_raw);
		map.put("INV_DETAIL", m_inv_detail);
		for (int i = 1; i <= my.MAX_FIELDS; i++) {
			String key = "VAL_" + String.format("%02d", i);
			map.put(key, my.get_map_val(m_map_val, key, ""));
		}
		
		int rsn;
		// Add inserts the row and gets its new sn. APP_MAP batch settings and active images that
		// the current user stored under 0 are then moved to that sn.
		if (mode.equals("add")) {
			rsn = my.ins_table_data("ERM_DATA", map);
			
			// link batch settings to the new record
			sql = "update APP_MAP set ";
			sql += "map_val = '" + rsn + "' ";
			sql += "where map_val = '0' and upd_usn = '" + my.g_usn + "' ";
			sql += "and map_id = '" + my.MAP_ID_BATCH + "." + m_app_id.toUpperCase() + "' ";
			m_db.mydb_exec(sql);
			
			// link uploaded images to the new record
			sql = "update FILE_UPLOAD set ";
			sql += "data_sn = '" + rsn + "' ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and app_id = '36' ";
			sql += "and data_sn = '0' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			m_db.mydb_exec(sql);
		}
		else
			rsn = 0;
		
		// Update writes to the sn given in the input map. A template keeps status P and stores its
		// product barcodes as INV_RAW.
		if (mode.equals("upd")) {
			rsn = m_sn;
			
			if (m_template.equals("P")) is_active = "P";
			if (is_active.equals("P")) m_inv_raw = m_bc_prod;
			
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", is_active = '" + is_active + "' ";
			sql += ", mny_date = '" + sql_str(m_date) + "' ";
			sql += ", mny_price = '" + sql_str(s_price) + "' ";
			sql += ", mny_invoice = '" + s_inv + "' ";
			sql += ", mny_place = '" + my.get_ctrl_val(txtPlace, "", (String[][]) null).replace("'", "''") + "' ";
			sql += ", mny_store = '" + my.get_ctrl_val(txtStore, "", (String[][]) null).replace("'", "''") + "' ";
			sql += ", mny_desc = '" + my.get_ctrl_val(txtDesc, "", (String[][]) null).replace("'", "''") + "' ";
			sql += ", project = '" + my.get_ctrl_val(txtProject, "", (String[][]) null).replace("'", "''") + "' ";
			sql += ", item_id = '" + sql_str(item_sn) + "' ";
			sql += ", acc_id = '" + sql_str(my.get_ctrl_val(spAcc, "", aAcc)) + "' ";
			sql += ", map_lat = '" + sql_str(my.get_map_val(m_map_val, "MAP_LAT", "")) + "' ";
			sql += ", map_lng = '" + sql_str(my.get_map_val(m_map_val, "MAP_LNG", "")) + "' ";
			sql += ", ex_rate = '" + sql_str(s_rate) + "' ";
			sql += ", tpl_name = '" + tpl_name.replace("'", "''") + "' ";
			sql += ", inv_raw = '" + m_inv_raw.replace("'", "''") + "' ";
			sql += ", inv_detail = '" + m_inv_detail.replace("'", "''") + "' ";
			for (int i = 1; i <= my.MAX_FIELDS; i++) {
				String key = "VAL_" + String.format("%02d", i);
				String val = my.get_map_val(m_map_val, key, "").replace("'", "''");
				sql += ", " + key + " = '" + val + "' ";
			}
			sql += "where 1=1 ";
			sql += "and sn = '" + sql_str(my.get_map_val(m_map, "sn", "0")) + "' ";
			m_db.mydb_exec(sql);
			
			if (m_template.equals("T")) {
				// reverse the old amount, then book the new one
				if (m_type == 1) m_price = -m_price;
				// The old amount is booked back on the old account: m_price is negated for
				// revenue. The new price, negated for expense, is booked on the selected account.
				// E.g. an expense changed from 100 to 120 posts +100 and then -120.
				m_db.upd_data_trans("ins", m_app_id, m_sn, m_acc_id, m_price);
				
				int acc_id = Integer.parseInt(my.get_ctrl_val(spAcc, "", aAcc));
				Double price = Double.parseDouble(s_price);
				Double amt = m_type == 0 ? Double.valueOf(-price.doubleValue()) : price;
				m_db.upd_data_trans("ins", m_app_id, m_sn, acc_id, amt);
			}
		}
		
		// split rows
		map.put("MNY_INVOICE", "");
		// Child rows copy the parent's values, but with no invoice data, status L and INV_RSN set
		// to the parent sn.
		map.put("INV_RAW", "");
		map.put("INV_DETAIL", "");
		map.put("INV_RSN", String.valueOf(rsn));
		map.put("IS_ACTIVE", "L");
		
		// The loop runs to the larger of the current and the loaded count. A child with a known SN
		// is updated with the current date, price, item, account and rate, or set to status F when
		// its ITEM is empty. A child without an SN is inserted.
		int max = Math.max(split_cnt, m_split_count);
		if (max > 1) {
			for (int i = 1; i <= max; i++) {
				String split_price = my.get_map_val(m_map_split, "PRICE_" + i, "");
				String split_item = my.get_map_val(m_map_split, "ITEM_" + i, "");
				map.put("MNY_PRICE", split_price);
				map.put("ITEM_ID", split_item);
				
				String split_sn = my.get_map_val(m_map_split, "SN_" + i, "");
				if (!split_sn.equals("")) {
					sql = "update " + m_table + " set upd_time = " + mydb.g_datetime_now + " ";
					if (split_item.equals(""))
						sql += ", is_active = 'F' ";
					else {
						sql += ", mny_date = '" + sql_str(m_date) + "' ";
						sql += ", mny_price = '" + sql_str(split_price) + "', item_id = '" + sql_str(split_item) + "' ";
						sql += ", acc_id = '" + sql_str(my.get_ctrl_val(spAcc, "", aAcc)) + "' ";
						sql += ", ex_rate = '" + sql_str(s_rate) + "' ";
					}
					sql += "where sn = '" + sql_str(split_sn) + "' ";
					m_db.mydb_exec(sql);
				}
				else
					my.ins_table_data("ERM_DATA", map);
			}
		}
		
		// After a non-template save, the form returns to add mode and is cleared. A template stays
		// on screen with Add enabled.
		if (!m_is_active.equals("P")) {
			if (m_map == null) m_map = new HashMap<String, String>();
			m_map.put("mode", "add");
			m_mode = "add";
			reset_data();
		}
		else
			btnAdd.setEnabled(true);
		
		btnSave.setEnabled(false);
		btnSave.setTextColor(my.get_color(this, R.color.font_gray));
		
		rgType.setEnabled(true);
		for (int i = 0; i < rgType.getChildCount(); i++) {
			rgType.getChildAt(i).setEnabled(true);
		}
		
		// Per-record state is reset for the next entry, the image view goes back to the icon, and
		// the temp row is removed so onPause and init do not bring back saved input.
		m_inv_raw = "";
		m_inv_detail = "";
		m_is_active = "T";
		m_hasTemp = false;
		m_is_user_action = false;
		m_is_splited_data = false;
		m_img_count = 0;
		set_image("");
		
		my.del_temp_data(m_table);
		my.show_progress(this, "", false);
		my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
	}
	
	/**
	 * DLG_DATE opens on the current m_year, m_month and m_day. Any other id yields no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	  switch(id) {
	    case DLG_DATE:    	
	      return new DatePickerDialog(this, m_dateSetListener, m_year
	          , m_month, m_day);
	  }
	  return null;
	}
  
	/**
	 * Stores the picked date, whose month is zero-based just like m_month, and rebuilds m_date
	 * through update_date.
	 */
	private DatePickerDialog.OnDateSetListener m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			m_year = year;
			m_month = monthOfYear;
			m_day = dayOfMonth;
		
			update_date();
		}
	};
	
	/**
	 * Formats m_date as yyyy-MM-dd, adding one to the zero-based month, so month 0 and day 5
	 * become "-01-05". The weekday label and the budget follow the new date.
	 */
	private void update_date() {
		m_date = String.format("%04d", m_year) + "-" + String.format("%02d", m_month+1) + "-" + String.format("%02d", m_day);
		tvDate.setText(m_date + " (" + my.my_week(this, m_date)+")");
		
		cal_budget();
	}  
  
	// open camera
	void open_camera() {				  
		// IMG_PATH is created if missing. A MediaStore entry is made with a bucket id from the
		// hash of the lower-cased path and the folder name as bucket name, and the camera writes
		// into it. Request 3000 later copies it under m_img_name.
		File MyDir = new File(my.IMG_PATH);				
		if ( !MyDir.isDirectory() )	MyDir.mkdir();

		String sPath = MyDir.toString();
		String sName = MyDir.getName();			
		
		sPath = sPath.toLowerCase();
		sName = sName.toLowerCase();
		 
		int iBucketId = sPath.hashCode();
		String sBucketName = sName;
		 
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, iBucketId);
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, sBucketName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by Camera");
		// The file name is a timestamp plus ".JPG"; result 3000 copies the picture into IMG_PATH
		// under this name and registers it.
		m_img_name = my.my_datetime_cur("yyyyMMddkkmmss") + ".JPG";

		m_img_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);		                      
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_img_uri);
		startActivityForResult( intent, 3000 );			
	}
	
	/**
	 * The image picker opens 100 ms after the progress indicator is shown.
	 */
	private void open_gallery() {				
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				pick_data("img", "", "");
			}
		};
		
		my.show_progress(this, getString(R.string.loading), true);
		
		Handler h = new Handler();
		h.postDelayed(runnable, 100);		
	}
	
	/**
	 * Runs on the UI thread for do_sync_inv. 0 shows completion, 4 shows an invoice data failure,
	 * and any message hides the progress indicator.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
					my.show_toast(erm_data.this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
					break;
			case 4:
					my.show_toast(erm_data.this, getString(R.string.inv_data_fail), Toast.LENGTH_LONG);
					break;
			}
			
			my.show_progress(erm_data.this, "", false);
		}
	};
	
	/**
	 * Opens the map screen on the stored coordinates with request 1005, and onActivityResult takes
	 * the chosen location back.
	 */
	private void pick_map() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mode", m_mode);
		map.put("MAP_LAT", m_lat);
		map.put("MAP_LNG", m_lng);
		maps.set_map(map);
		m_obj.setClass(this, maps.class);
		startActivityForResult(m_obj, 1005);
	}
	
	/**
	 * Inflates a new row view on every call and binds D1 to D5 onto tv1 to tv5. Views whose value
	 * is missing or empty are hidden. The row's ID sets the view id, and an empty ID gives 0.
	 */
	public class myListViewAdapter extends ArrayAdapter<Map<String, String> > {
	    private String[] from;
	    private int[] to;
	    private int layoutId;
	    private LayoutInflater layouter;

	    public myListViewAdapter(Context context, int resourceId, int textViewResouceId) {
	        super(context, resourceId, textViewResouceId);
	        layoutId = resourceId;
	        layouter = LayoutInflater.from(context);
	        from = new String[] { "D1", "D2", "D3", "D4", "D5"}; 
	        to = new int[] {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5};
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {            

	    	View view = layouter.inflate(layoutId, null);
	        Map<String, String> dataSet = (Map<String, String>) getItem(position);
	        
	        String ID = dataSet.get("ID");
	        view.setId(!ID.equals("") ? Integer.parseInt(ID) : 0);
	        
	        bindView(view, dataSet);

	        return view;
	    }

	    private void bindView(View view, Map<String, String> dataSet) {
	        for (int i = 0; i < to.length; i++ ) {
	            TextView v = (TextView) view.findViewById(to[i]);
	            String key = from[i];

	            if (v != null) {
	            	String s = dataSet.containsKey(key) ? dataSet.get(key) : "";
	                
	                // hide empty values
	                if (s == null || s.equals(""))
	                	v.setVisibility(View.GONE);
	                else {
	                	v.setVisibility(View.VISIBLE);
	                	v.setText(s);
	                }
	            }
	        }
	    }
	}
	
	/**
	 * A new touch clears the recorded path, so circle detection only sees the current stroke.
	 */
	public boolean onDown(MotionEvent e) {
		if (m_ges_func && my.is_ges_circle) {
        	m_pts.clear(); 
        }
                
        return false;
    }
   
	/**
	 * Swipes are handled only when gesture functions are on. Up-left and up-right go to the
	 * previous or next activity, and down-left opens the page picker. Down-right exits when
	 * is_ges_dr is on, left opens the extra-field picker, and right sends a menu key when
	 * is_ges_menu is on.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) return false;
		  
		if (!m_ges_func) return false;
		
		String s = my.detect_swipe(e1, e2, velocityX, velocityY);
		if (s.equals("")) return false;
		
		if (s.equals("SWIPE_UL" )) {
			my.start_activity(this, -1);
			return true;
		}
		else if (s.equals("SWIPE_UR")) {
			my.start_activity(this, 1);
			return true;
		}
		else if (s.equals("SWIPE_DL" )) {
			my.show_pick_page(this);
			return true;
		}
		else if (s.equals("SWIPE_DR")) {
			if (my.is_ges_dr) {
				exit();
				return true;
			}
		}
		else if (s.equals("SWIPE_LEFT")) {
			if (!m_ges_func) return false;
			
			pick_data("misc", Integer.toString(m_sn), m_item_sn);
			return true;
		}
		else if (s.equals("SWIPE_RIGHT")) {
			if (my.is_ges_menu) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
				event.dispatch(this);
				
				return true;
			}
		}
		
        return false;
    }
	
	public void onLongPress(MotionEvent e) {  }

	/**
	 * While circle gestures are on, each scroll point is recorded for the circle test in
	 * dispatchTouchEvent. The event is never consumed.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (m_ges_func && my.is_ges_circle) m_pts.add(new Point((int) e2.getX(), (int) e2.getY()));
	    return false;
	}

	public void onShowPress(MotionEvent event) {
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	/**
	 * Gesture state: whether gesture functions are on, the detector made in init, and the path
	 * points collected by onScroll.
	 */
	private boolean m_ges_func = false;
	private GestureDetector m_gesture = null;
	private ArrayList<Point> m_pts = new ArrayList<Point>(); 
	
	public boolean onTouchEvent(MotionEvent ev) {
		// dispatchTouchEvent already feeds every event to the detector.
		return super.onTouchEvent(ev);
	}
	
	/**
	 * On finger up, a recorded path that is_circle accepts within ges_tolerance exits the
	 * activity. Otherwise the detector sees every event first, and one it handles is not passed to
	 * the views.
	 */
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP && m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)) {
        	exit();

        	return true;
        }
		
		if (m_gesture != null && m_gesture.onTouchEvent(e))
        	return true;
        return super.dispatchTouchEvent(e);
    }
}
