/*
 * Runs the screen that adds, updates or views one ACM_DATA row: a money movement from a source
 * account to a destination account, both drawn from ACM_INFO, with optional stock lot fields
 * (number, price, quantity and type N, F or S). The caller stores a map with set_map before the
 * activity starts. init reads that map for the mode ("add", "upd" or "view"), the template flag
 * and the row sn, builds the spinners and listeners, and loads the row through init_data. Edits
 * flow through focus, key, spinner and radio listeners into cal_stock, set_rate_text and set_rate,
 * which rewrite the derived fields. upd_data validates input, and do_upd_data, run later on a
 * posted Runnable, writes ACM_DATA, transaction entries, ERM_DATA fee and profit rows and
 * APP_STOCK, then rebuilds the form in add mode. onPause can keep unsaved input as an sn 0 row
 * that the next init picks up.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.provider.MediaStore;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.Map;

/**
 * Also acts as its own gesture listener: the GestureDetector built in init calls back into the
 * onDown, onScroll and onFling methods at the end of the class.
 */
public class acm_data extends Activity implements GestureDetector.OnGestureListener
{
	/**
	 * One Intent is shared for launching erm_data and batch_run, so setClass must be called again
	 * before each start.
	 */
	private final static Intent m_obj = new Intent();
	/**
	 * Input map that set_map fills before launch; init reads "mode", "template", "sn", "date" and
	 * "price" from it, the picker callback writes "sn" into it, and do_upd_data writes
	 * "mode"="add" into it just before it calls init again.
	 */
	private static Map<String, String> m_map = null;
	/**
	 * File name chosen in open_camera; onActivityResult reads it for request 3000 to insert the
	 * FILE_UPLOAD row.
	 */
	private static String m_img_name = "";
	/**
	 * Number of images attached to the row on screen; when it is not 0 in add mode, exit asks
	 * before purge_data removes them.
	 */
	private static int m_img_count = 0;
	/**
	 * True when a row with sn 0 exists; it decides whether save_temp inserts or updates, and
	 * init_data loads that row in place of m_sn.
	 */
	private static boolean m_hasTemp = false;
	/**
	 * Set by exit so that the following onPause deletes the sn 0 row instead of saving it.
	 */
	private static boolean m_exit = false;
	/**
	 * Set by fill_acc when the user has no accounts; fill_acc then returns at once and init stops
	 * early. Static, so init clears it first.
	 */
	private static boolean m_fail = false;
	private static String m_is_active = "T"; // temp
	/**
	 * "P" while a template row is being edited: it adds the template suffix to the title, makes
	 * init_data use today's date and stops the update branch of do_upd_data from posting to
	 * accounts.
	 */
	private static String m_template = "T";
	/**
	 * Screen width from init, used to size the bottom buttons.
	 */
	private static int m_width = 0;
	private static View m_pop_view = null;
	private static PopupWindow m_pop = null;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DLG_DATE = 0;
	/**
	 * Built by the first init_menu call and reloaded on later calls.
	 */
	private data_pick m_menu = null;
	/**
	 * Menu entries handed to data_pick; cleared and refilled each time init_menu runs.
	 */
	private Map<String, String> m_map_menu = new HashMap<String, String>();
	private String m_table = "ACM_DATA";
	private String m_app_id = "ACM_DATA";
	private TextView m_tv;
	private EditText m_txt;
	/**
	 * "add", "upd" or "view"; init sets it from m_map and the template and record picker callback
	 * replaces it.
	 */
	private String m_mode;

	// controls declaration
	private Button btnAdd, btnExit, btnSave;
	private ImageView ivGal;
	private Spinner spAccSrc, spAccDes, spStock, spTrxType;
	/**
	 * Each row pairs a spinner entry: column 0 holds the text added to the adapter and column 1
	 * the key (an SN or a code). The array is passed with its spinner to my.set_ctrl_val and
	 * my.get_ctrl_val.
	 */
	private String[][] aAccSrc, aAccDes, aStock, aTrxType;
	/**
	 * One SQL buffer shared by every method; each query overwrites it, so nothing may rely on its
	 * contents after calling another method.
	 */
	private String sql;
	private ArrayAdapter<String> adpAccSrc, adpAccDes, adpStock, adpTrxType;
	private CheckBox cbProc;
	private EditText txtPrice, txtPriceIn, txtProc, txtInterest, txtDesc, txtRate, txtProject, txtInvNo, txtInvPrice, txtInvQty;
	private TextView tvDate, tvStockMsg, tvStkPer, lMsg;
	private RadioGroup rgStock;
	/**
	 * Date parts that seed DatePickerDialog; m_month counts from 0 as Calendar does.
	 */
	private int m_year;
	private int m_month;
	private int m_day;
	/**
	 * Source and destination account ids as loaded by init_data; the update branch of do_upd_data
	 * uses them with m_price, m_interest and m_price_in to reverse the old postings.
	 */
	private int m_acc_src;
	private int m_acc_des;
	private String m_date;
	private int m_sn = 0;
	/**
	 * m_profit_erm is the gross lot profit and m_profit the net after both fees; the m_stk_*
	 * values are percentages and yearly rates, and init replaces these defaults with the stored
	 * ones.
	 */
	private double m_price = 0, m_proc = 0, m_interest = 0, m_price_in = 0, m_old_proc = 0, m_profit = 0, m_profit_erm = 0, m_stk_fin_per = 60, m_stk_sl_per = 90, m_stk_fin_int = 6.65, m_stk_sl_int = 0.2;
	/**
	 * SN of the bought lot row that this row sells, or "0"/"" when there is none.
	 */
	private String m_inv_rsn = "";
	/**
	 * APP_ITEM SNs for fee, profit and loss; get_stock_item fills them and do_upd_data uses them.
	 */
	private int m_stk_item_fee = 0, m_stk_item_profit = 0, m_stk_item_loss = 0;
	/**
	 * m_stock is true when either chosen account passes is_stock_acc; m_stock_buy is true when
	 * that account is the destination.
	 */
	private boolean m_stock = false, m_stock_buy = false;
	/**
	 * "N", "F" or "S" from rgStock; it selects which lots fill_stock lists and which rate
	 * cal_stock uses.
	 */
	private String m_stock_type = "N";
	/**
	 * Fraction of the lot value that goes into the price fields: 1 for "N", m_stk_fin_per/100 for
	 * "F", m_stk_sl_per/100 for "S".
	 */
	private double m_stk_per = 1;
	private mydb m_db;
	/**
	 * Set by any button click and by focus changes on price fields; onPause saves a temp row only
	 * when it is true, and init clears it so values loaded by code do not count.
	 */
	private boolean m_is_user_action = false;
	/**
	 * Set on any save; exit and purge_data then return RESULT_OK to the caller.
	 */
	private boolean m_is_data_revised = false;
	private GestureDetector m_gesture = null;
	/**
	 * True when gesture functions are on; it gates swipe actions and circle tracking.
	 */
	private boolean m_ges_func = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// init runs before the progress call, so the layout and data are loaded by the time
		// show_progress gets false.
		init();
		my.show_progress(this, getString(R.string.loading), false);
	}

	public static void set_map(Map<String, String> map)
	{
		// Must be called before the activity starts, because onCreate reads this map through init.
		m_map = map;
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Every touch or key on the screen reaches my.reset_timer through this hook.
		my.reset_timer();
	}

	@Override
	public void onPause()
	{
		// The input is kept only when exit has not run, the user changed something and "is_temp"
		// is "T"; in every other case the sn 0 row is deleted and LAST_APP is cleared.
		if (!m_exit && m_is_user_action && my.get_conf("is_temp", "F").equals("T"))
		{
			save_temp();
			// Stores the lowercase table name ("acm_data") as LAST_APP next to the temp row.
			m_db.set_sys_var(my.SYS_NAME, "LAST_APP", m_table.toLowerCase(), true);
		}
		else
		{
			my.del_temp_data(m_table);
			m_db.set_sys_var(my.SYS_NAME, "LAST_APP", "", true);
		}

		// LAST_SN and LAST_MODE are stored on every pause, whichever branch ran.
		m_db.set_sys_var(my.SYS_NAME, "LAST_SN", String.valueOf(m_sn), true);
		m_db.set_sys_var(my.SYS_NAME, "LAST_MODE", m_mode, true);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Clears dordetec.g_shortcut before exit so back presses always go through exit's temp
		// cleanup and image check.
		dordetec.g_shortcut = false;
		exit();
	}

	public void set_title()
	{
		String proc_title = getString(R.string.acm_data);

		// The template suffix depends on m_template only; btnTpl changes m_is_active, so it does
		// not change the title.
		if (m_template.equals("P"))
			proc_title = proc_title + " (" + getString(R.string.template) + ") ";
		my.set_title(this, proc_title);
	}

	// on create
	public void init()
	{
		// Static fields outlive the instance, so m_fail from an earlier screen must be cleared
		// before fill_acc checks it.
		m_fail = false;
		setContentView(R.layout.acm_data);
		// A missing map entry falls back to read-only view mode and a normal (non-template) row.
		m_mode = my.get_map_val(m_map, "mode", "view");
		m_template = my.get_map_val(m_map, "template", "T");
		set_title();
		m_db = dordetec.db;

		// Locks portrait when my.is_portrait is set; otherwise the system orientation applies.
		if (my.is_portrait == true)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		m_hasTemp = false;
		// check the temp data
		if (m_db != null)
		{
			// A leftover sn 0 row means input saved by onPause; count "" or "0" means there is
			// none.
			sql = "select count(*) from " + m_table + " where sn  = 0";
			String cnt = m_db.get_sql_val(sql);
			m_hasTemp = !(cnt.equals("") || cnt.equals("0"));
		}

		m_exit = false;
		m_width = my.get_display_width(this);// screen width
		String sSN = my.get_map_val(m_map, "sn", "0");
		// An empty "sn" becomes 0 so Integer.parseInt does not throw; any other non-numeric text
		// still throws.
		sSN = (sSN.equals("")) ? "0" : sSN;
		m_sn = Integer.parseInt(sSN);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnExit = (Button) findViewById(R.id.btnExit);
		ivGal = (ImageView) findViewById(R.id.imgGal);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvStockMsg = (TextView) findViewById(R.id.lStockMsg);
		tvStkPer = (TextView) findViewById(R.id.lStkPer);
		spAccSrc = (Spinner) findViewById(R.id.spAccSrc);
		spAccDes = (Spinner) findViewById(R.id.spAccDes);
		txtPrice = (EditText) findViewById(R.id.txtPrice);
		txtPriceIn = (EditText) findViewById(R.id.txtPriceIn);
		txtProc = (EditText) findViewById(R.id.txtProc);
		txtInterest = (EditText) findViewById(R.id.txtInterest);
		txtDesc = (EditText) findViewById(R.id.txtDesc);
		txtProject = (EditText) findViewById(R.id.txtProject);
		txtRate = (EditText) findViewById(R.id.txtRate);
		cbProc = (CheckBox) findViewById(R.id.lProc);
		rgStock = (RadioGroup) findViewById(R.id.rgStock);
		spAccSrc.setPrompt(getString(R.string.src_acc));
		spAccDes.setPrompt(getString(R.string.des_acc));
		lMsg = (TextView) findViewById(R.id.lMsg);
		txtInvNo = (EditText) findViewById(R.id.txtInvNo);
		txtInvPrice = (EditText) findViewById(R.id.txtInvPrice);
		txtInvQty = (EditText) findViewById(R.id.txtInvQty);
		spStock = (Spinner) findViewById(R.id.spStock);
		spTrxType = (Spinner) findViewById(R.id.spTrxType);
		// Focus listeners go on the fields whose values feed cal_stock, set_rate_text or set_rate.
		txtPrice.setOnFocusChangeListener(etListener);
		txtPriceIn.setOnFocusChangeListener(etListener);
		txtRate.setOnFocusChangeListener(etListener);
		txtInvPrice.setOnFocusChangeListener(etListener);
		txtInvQty.setOnFocusChangeListener(etListener);
		txtInvNo.setOnFocusChangeListener(etListener);
		spAccSrc.setOnItemSelectedListener(spListener);
		spAccDes.setOnItemSelectedListener(spListener);
		spStock.setOnItemSelectedListener(spListener);
		spTrxType.setOnItemSelectedListener(spListener);
		findViewById(R.id.btnPriceSel).setOnClickListener(btnListener);
		findViewById(R.id.btnPriceInSel).setOnClickListener(btnListener);
		findViewById(R.id.btnProcSel).setOnClickListener(btnListener);
		findViewById(R.id.btnInterestSel).setOnClickListener(btnListener);
		findViewById(R.id.btnDescSel).setOnClickListener(btnListener);
		findViewById(R.id.btnProjectSel).setOnClickListener(btnListener);
		btnSave.setOnClickListener(btnListener);
		btnAdd.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		ivGal.setOnClickListener(btnListener);
		findViewById(R.id.lDesc).setOnClickListener(btnListener);
		findViewById(R.id.lProject).setOnClickListener(btnListener);
		findViewById(R.id.tvDate).setOnClickListener(btnListener);
		findViewById(R.id.btnImg).setOnClickListener(btnListener);
		findViewById(R.id.btnBatch).setOnClickListener(btnListener);
		findViewById(R.id.btnInvNoSel).setOnClickListener(btnListener);
		findViewById(R.id.btnInvPriceSel).setOnClickListener(btnListener);
		findViewById(R.id.btnInvQtySel).setOnClickListener(btnListener);
		cbProc.setOnClickListener(btnListener);
		findViewById(R.id.btnRateSel).setOnClickListener(btnListener);
		tvStkPer.setOnClickListener(btnListener);
		findViewById(R.id.btnTpl).setOnClickListener(btnListener);
		findViewById(R.id.btnTplList).setOnClickListener(btnListener);
		findViewById(R.id.btnRecord).setOnClickListener(btnListener);
		findViewById(R.id.btnERM).setOnClickListener(btnListener);
		findViewById(R.id.btnDate).setOnClickListener(btnListener);
		findViewById(R.id.btnConfig).setOnClickListener(btnListener);
		// Key listeners keep a second decimal point out of these numeric fields.
		txtPrice.setOnKeyListener(keyListener);
		txtProc.setOnKeyListener(keyListener);
		txtPriceIn.setOnKeyListener(keyListener);
		txtRate.setOnKeyListener(keyListener);
		rgStock.setOnCheckedChangeListener(funcListener);

		// show / hide exchange rate
		// is_show_rate
		if (!my.get_conf("is_show_rate", "T").equals("T"))
		{
			txtRate.setVisibility(View.GONE);
			findViewById(R.id.lRateTitle).setVisibility(View.GONE);
			findViewById(R.id.btnRateSel).setVisibility(View.GONE);
		}

		// get % stock parameter
		Map<String, String> map = m_db.get_map_var(my.MAP_ID_STK_PER, "");
		// Each stored value replaces a default (60, 90, 6.65, 0.2); Double.parseDouble throws if
		// stored text is not a number.
		m_stk_fin_per = Double.parseDouble(my.get_map_val(map, "MAP_VAL", "60"));
		m_stk_sl_per = Double.parseDouble(my.get_map_val(map, "MAP_NAME_01", "90"));
		m_stk_fin_int = Double.parseDouble(my.get_map_val(map, "MAP_NAME_02", "6.65"));
		m_stk_sl_int = Double.parseDouble(my.get_map_val(map, "MAP_NAME_03", "0.2"));
		// Every init starts from stock type "N", so m_stk_per is reset to 1 to match.
		my.set_ctrl_val(rgStock, "N", (String[][]) null);
		m_stk_per = 1;
		set_stock_per();

		// control action
		btnAdd.setEnabled(true);
		// View mode disables every editor; toggle_ctrls below uses the mode again for the price
		// fields.
		if (m_mode.equals("view"))
		{
			findViewById(R.id.btnPriceSel).setEnabled(false);
			findViewById(R.id.btnProcSel).setEnabled(false);
			findViewById(R.id.btnInterestSel).setEnabled(false);
			findViewById(R.id.btnRateSel).setEnabled(false);
			btnSave.setEnabled(false);
			btnAdd.setEnabled(false);
			btnSave.setEnabled(false);
			spAccSrc.setEnabled(false);
			spAccDes.setEnabled(false);
			txtPrice.setEnabled(false);
			txtProc.setEnabled(false);
			txtInterest.setEnabled(false);
			txtDesc.setEnabled(false);
			txtProject.setEnabled(false);
			txtInvNo.setEnabled(false);
			txtInvPrice.setEnabled(false);
			txtInvQty.setEnabled(false);
			txtRate.setEnabled(false);
			findViewById(R.id.btnInvNoSel).setEnabled(false);
			findViewById(R.id.btnInvPriceSel).setEnabled(false);
			findViewById(R.id.btnInvQtySel).setEnabled(false);
			findViewById(R.id.btnDescSel).setEnabled(false);
			findViewById(R.id.btnProjectSel).setEnabled(false);
			tvDate.setEnabled(false);
			spTrxType.setEnabled(false);
			rgStock.setEnabled(false);
			tvStkPer.setEnabled(false);
		}

		// control confirm before update
		if (!m_mode.equals("upd"))
		{
			btnSave.setEnabled(false);
			btnSave.setTextColor(my.get_color(this, R.color.font_gray));
		}
		else
		{
			btnSave.setEnabled(true);
			btnSave.setTextColor(my.get_color(this, R.color.font_blue));
		}

		// enable the project
		if (my.get_conf("is_project", "F").equals("T"))
		{
			findViewById(R.id.lProject).setVisibility(View.VISIBLE);
			txtProject.setVisibility(View.VISIBLE);
			findViewById(R.id.btnProjectSel).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lProject).setVisibility(View.GONE);
			txtProject.setVisibility(View.GONE);
			findViewById(R.id.btnProjectSel).setVisibility(View.GONE);
		}

		// current date
		final Calendar c = Calendar.getInstance();
		m_year = c.get(Calendar.YEAR);
		m_month = c.get(Calendar.MONTH);
		m_day = c.get(Calendar.DAY_OF_MONTH);
		// A "date" in the input map wins over today's date.
		m_date = my.get_map_val(m_map, "date", my.my_date_cur());
		tvDate.setText(m_date + " (" + my.my_week(this, m_date) + ")");

		// fill account info from acm
		fill_acc(spAccSrc);
		// With no accounts, fill_acc has shown a dialog that leads to exit; init stops here, so
		// the destination spinner, trx types, data load and gesture detector are never set up.
		if (m_fail)
		{
			m_is_user_action = false;
			return;
		} // no account
		fill_acc(spAccDes);
		fill_trx_type();
		ivGal.setImageResource(R.drawable.gallery);

		// Data loads when a row is being viewed or updated, when a temp row exists or when a
		// template is opened; a plain add starts empty.
		if (!m_mode.equals("add") || m_hasTemp || m_template.equals("P"))
			init_data();
		// toggle_ctrls must run after the spinners hold their final accounts, since it decides
		// stock mode from them.
		toggle_ctrls();

		// trx type disable
		if (m_mode.equals("upd"))
			spTrxType.setEnabled(false);

		// check proc
		if (my.get_ctrl_val(txtProc, "0", (String[][]) null).equals("0"))
			cbProc.setChecked(false);
		// Focus goes to the transaction-type spinner so no text field grabs it at startup.
		spTrxType.setFocusableInTouchMode(true);
		spTrxType.requestFocus();

		// gesture feature
		if (m_gesture == null)
		{
			m_ges_func = (my.gesture_func.contains("all") || my.is_ges_func(this)) ? true : false;// gesture function flag
			if (my.is_ges_menu || m_ges_func)
				m_gesture = new GestureDetector(this, this); // set the gesture listener
		}
		String price = my.get_map_val(m_map, "price", "");

		// A preset price fills both price fields, and the map's "sn" value is also used as the
		// destination account key.
		if (!(price.equals("")))
		{// preset price
			String acc_des = my.get_map_val(m_map, "sn", "0");
			my.set_ctrl_val(txtPrice, price, (String[][]) null);
			my.set_ctrl_val(txtPriceIn, price, (String[][]) null);
			my.set_ctrl_val(spAccDes, acc_des, aAccDes);
		}

		// screen stack
		my.push_act_map(m_map, this.getClass().getSimpleName());

		// Cleared after all setup so values written by code above are not treated as user input by
		// onPause.
		m_is_user_action = false;
		// Buttons take a third of the width, and TplList, Record and Date take a sixth; for a
		// width of 720, w1 is 240 and the sixths are 120.
		int w1 = m_width / 3;
		my.set_ctrl_size(btnAdd, w1, my.btn_font_size);
		my.set_ctrl_size(btnSave, w1, my.btn_font_size);
		my.set_ctrl_size(btnExit, w1, my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnBatch), (m_width / 3), my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnTpl), (m_width / 3), my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnTplList), (m_width / 6), my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnRecord), (m_width / 6), my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnERM), (m_width / 3), my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnConfig), (m_width / 3), my.btn_font_size);
		my.set_ctrl_size(findViewById(R.id.btnDate), (m_width / 6), my.btn_font_size);
	}// end of init

	public void init_data()
	{
		Cursor oCursor = null;
		// Spinner listeners are detached while the accounts are refilled and selected, so
		// spListener does not recompute the rate for each step; both are attached again at the
		// end.
		spAccSrc.setOnItemSelectedListener(null);
		spAccDes.setOnItemSelectedListener(null);
		sql = "select * ";
		sql += "from " + m_table + " a ";
		sql += "where 1=1 ";

		// A temp row wins over m_sn, so unsaved input reappears in place of the stored row.
		if (m_hasTemp)
			sql += "and a.sn = '0' ";
		else
			sql += "and a.sn = '" + m_sn + "' ";
		oCursor = m_db.mydb_query(sql);

		// With no matching row, the fields keep their current values and only the save button
		// state below changes.
		if (oCursor.moveToFirst())
		{
			// fill combobox
			fill_acc(spAccSrc);
			fill_acc(spAccDes);

			String acc_id_src, acc_id_des;
			// Keeps the loaded ids in m_acc_src and m_acc_des and the string ids for the spinners;
			// parseInt throws if a column is not numeric.
			m_acc_src = Integer.parseInt(acc_id_src = m_db.get_data(oCursor, "ACC_ID_SRC"));
			m_acc_des = Integer.parseInt(acc_id_des = m_db.get_data(oCursor, "ACC_ID_DES"));
			String s_money = m_db.get_data(oCursor, "MNY_PRICE");
			// The loaded amounts stay in fields so that an update can reverse the old postings
			// before it posts new ones.
			m_price = Double.parseDouble(my.my_price(s_money));
			s_money = m_db.get_data(oCursor, "MNY_PRICE_IN");
			m_price_in = Double.parseDouble(my.my_price(s_money));
			s_money = m_db.get_data(oCursor, "MNY_PROC");
			m_proc = Double.parseDouble(my.my_price(s_money));
			s_money = m_db.get_data(oCursor, "MNY_INTEREST");
			m_interest = Double.parseDouble(my.my_price(s_money));
			m_inv_rsn = m_db.get_data(oCursor, "INV_RSN");
			my.set_ctrl_val(spAccSrc, acc_id_src, aAccSrc);
			my.set_ctrl_val(spAccDes, acc_id_des, aAccDes);
			my.set_ctrl_val(rgStock, m_db.get_data(oCursor, "INV_TYPE"), (String[][]) null);

			// cal date
			if (m_mode.equals("add") || m_template.equals("P"))
				m_date = my.my_date_cur();
			else
				m_date = (m_db.get_data(oCursor, "MNY_DATE")).substring(0, 10);
			m_year = Integer.parseInt(m_date.substring(0, 4));
			// Calendar months count from 0, so a month text of "03" gives m_month 2.
			m_month = Integer.parseInt(m_date.substring(5, 7)) - 1;
			m_day = Integer.parseInt(m_date.substring(8, 10));
			my.set_ctrl_val(tvDate, m_date + " (" + my.my_week(this, m_date) + ")", (String[][]) null);
			my.set_ctrl_val(txtProc, m_db.get_data(oCursor, "MNY_PROC"), (String[][]) null);
			my.set_ctrl_val(txtDesc, m_db.get_data(oCursor, "MNY_DESC"), (String[][]) null);
			my.set_ctrl_val(txtProject, m_db.get_data(oCursor, "PROJECT"), (String[][]) null);
			my.set_ctrl_val(txtInvNo, m_db.get_data(oCursor, "INV_NO"), (String[][]) null);
			my.set_ctrl_val(txtInvPrice, m_db.get_data(oCursor, "INV_PRICE"), (String[][]) null);
			my.set_ctrl_val(txtInvQty, m_db.get_data(oCursor, "INV_QTY"), (String[][]) null);
			// INV_PER is stored as a fraction, such as 0.6 for a 60% lot.
			m_stk_per = Double.parseDouble(my.my_price(m_db.get_data(oCursor, "INV_PER")));
			s_money = m_db.get_data(oCursor, "MNY_PRICE");
			s_money = (s_money.equals("")) ? "0" : s_money;
			s_money = my.my_num_fmt(Double.parseDouble(s_money));
			my.set_ctrl_val(txtPrice, s_money, (String[][]) null);
			s_money = m_db.get_data(oCursor, "MNY_PRICE_IN");
			s_money = (s_money.equals("")) ? "0" : s_money;
			s_money = my.my_num_fmt(Double.parseDouble(s_money));
			my.set_ctrl_val(txtPriceIn, s_money, (String[][]) null);
			// cal_stock runs with the loaded lot fields so the fee and the stock message match
			// them; set_stock_per then shows the loaded percentage.
			cal_stock();
			set_stock_per();

			// check process
			if (m_db.get_data(oCursor, "MNY_PROC").equals("0"))
				my.set_ctrl_val(txtProc, "0", (String[][]) null);
			my.set_ctrl_val(txtRate, m_db.get_data(oCursor, "EX_RATE"), (String[][]) null);

			// load image
			sql = "select FILE_NAME from FILE_UPLOAD a ";
			sql += "where 1=1 ";
			sql += "and a.is_active = 'T' ";
			sql += "and app_id = '4' ";
			sql += "and a.data_sn = '" + m_sn + "' ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			sql += "order by upd_time desc ";
			String file_name = m_db.get_sql_val(sql);

			if (!file_name.equals(""))
			{
				set_image(my.IMG_PATH + file_name);
				// The count rises only for a temp row or a row that is not being added, so exit's
				// image prompt reflects images already stored.
				if (m_sn == 0 || !m_mode.equals("add")) m_img_count++;
			}
		}
		m_db.mydb_close_cursor(oCursor);

		// control action
		if (!m_mode.equals("upd"))
		{
			btnSave.setEnabled(false);
			btnSave.setTextColor(my.get_color(this, R.color.font_gray));
		}
		else
		{
			btnSave.setEnabled(true);
			btnSave.setTextColor(my.get_color(this, R.color.font_blue));
		}
		// Restores the listeners detached at the top of the method.
		spAccSrc.setOnItemSelectedListener(spListener);
		spAccDes.setOnItemSelectedListener(spListener);
	}

	public void set_stock_msg(String msg)
	{
		// Prefixes the text with the "stock" label before it goes to tvStockMsg.
		msg = getString(R.string.stock) + ": " + msg;
		my.set_ctrl_val(tvStockMsg, msg, (String[][]) null);
	}

	public void set_stock_per()
	{
		// Shows the fraction as a percentage: 0.6 shows as 60%.
		String msg = getString(R.string.stk_per) + ": " + my.my_num_fmt(m_stk_per * 100) + "%";
		my.set_ctrl_val(tvStkPer, msg, (String[][]) null);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Before API level 5 there is no onBackPressed callback, so the first back key press is
		// routed to it by hand.
		if ((my.get_api_level() < 5) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			onBackPressed();

		// The menu key opens the custom data_pick menu; the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			init_menu(1000);
		return super.onKeyDown(keyCode, event);
	}

	public void exit()
	{
		// m_exit must be set before finish so the onPause that follows deletes the temp row; the
		// temp row and LAST_APP are cleared here already.
		m_exit = true;
		m_is_user_action = false;
		my.del_temp_data(m_table);
		m_db.set_sys_var(my.SYS_NAME, "LAST_APP", "", true);

		// Adding with attached images asks first: "yes" deletes them in purge_data and finishes,
		// "no" keeps the screen open.
		if ((m_img_count != 0) && (m_mode.equalsIgnoreCase("add")))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.confirm_exit) + "\n" + getString(R.string.img_not_save));
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					purge_data();
				}
			});
			alert.setNegativeButton(getString(R.string.no), null);
			alert.show();
		}
		else
		{
			// Reports RESULT_OK only if a save happened during this visit.
			if (m_is_data_revised)
				setResult(RESULT_OK);
			this.finish();
		}
	}

	// delete the image
	public void purge_data()
	{
		// Selects every FILE_UPLOAD row of app id '4' for this row sn and user, active or not.
		sql = "select * ";
		sql += "from FILE_UPLOAD a ";
		sql += "where 1=1 ";
		sql += "and app_id = '4' ";
		sql += "and data_sn = '" + m_sn + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		Cursor oCursor = m_db.mydb_query(sql);

		while (oCursor.moveToNext())
		{
			String file_name = m_db.get_data(oCursor, "FILE_NAME");
			file_name = my.IMG_PATH + file_name;
			String sn = m_db.get_data(oCursor, "SN");
			File file = new File(file_name);
			// The image file on disk is deleted for every row found.
			if (file.exists())
				file.delete(); // delete the file
			// For a stored row the FILE_UPLOAD rows are only marked inactive; for an unsaved row
			// (sn 0) they are deleted after the loop.
			if (m_sn != 0)
			{
				sql = "update FILE_UPLOAD set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
				sql += "where sn = '" + sn + "' ";
				m_db.mydb_exec(sql);
			}
		}
		m_db.mydb_close_cursor(oCursor);

		if (m_sn == 0)
		{
			sql = "delete from FILE_UPLOAD where 1=1 ";
			sql += "and app_id = '4' ";
			sql += "and data_sn = '" + m_sn + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			m_db.mydb_exec(sql);
		}

		// return the result
		if (m_is_data_revised)
			setResult(RESULT_OK);

		this.finish();
	}

	private void show_popup()
	{
		final LayoutInflater lInflater = getLayoutInflater();
		// The config layout fills the whole screen; the true argument makes the popup focusable so
		// its fields can take input.
		m_pop_view = lInflater.inflate(R.layout.acm_data_conf, null, false);
		m_pop = new PopupWindow(m_pop_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// PopupWindow needs a background drawable for outside touches and the back key to dismiss
		// it.
		m_pop.setBackgroundDrawable(new BitmapDrawable());
		// Complete and Cancel go to btnListener, which dismisses the popup and calls save_ctrls
		// only for Complete.
		m_pop_view.findViewById(R.id.btnComplete).setOnClickListener(btnListener);
		m_pop_view.findViewById(R.id.btnCancel).setOnClickListener(btnListener);

		if ((m_pop != null) && (!m_pop.isShowing()))
		{
			// Shown anchored to tvDate before load_popup fills its fields.
			m_pop.showAtLocation(tvDate, Gravity.TOP, 0, 0);

			load_popup();
		}// end of if
	}

	public void fill_proc(Spinner spControl)
	{
		// Three rounding choices with codes "A", "B" and "C"; the label/code array is stored as
		// the FIELD_TAG tag so load_popup and save_ctrls can map code and position.
		ArrayAdapter<String> adpControl = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		adpControl.clear();
		String[][] map_val = new String[3][2];
		map_val[0][0] = getString(R.string.proc_round);
		map_val[0][1] = "A";
		adpControl.add(map_val[0][0]);
		map_val[1][0] = getString(R.string.proc_round_down);
		map_val[1][1] = "B";
		adpControl.add(map_val[1][0]);
		map_val[2][0] = getString(R.string.proc_round_up);
		map_val[2][1] = "C";
		adpControl.add(map_val[2][0]);
		adpControl.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spControl.setAdapter(adpControl);
		spControl.setTag(R.id.FIELD_TAG, map_val);
	}

	private void load_popup()
	{
		RelativeLayout rl_root = (RelativeLayout) m_pop_view.findViewById(R.id.rlCBS);
		Spinner spControl = (Spinner) rl_root.findViewById(R.id.spProc);
		fill_proc(spControl);
		// An empty stored proc_type falls back to "B".
		String sVal = m_db.get_sys_var(my.SYS_NAME, "proc_type", true);
		sVal = sVal.equals("") || (sVal == null) ? "B" : sVal;
		my.set_ctrl_val(spControl, sVal, (String[][]) spControl.getTag(R.id.FIELD_TAG));

		// share parameter
		Map<String, String> map = m_db.get_map_var(my.MAP_ID_STK_PER, ""); // get map
		// The four stock parameters are loaded from the map var, with the same defaults init uses.
		my.set_ctrl_val(rl_root.findViewById(R.id.txtStkFinPer), my.get_map_val(map, "MAP_VAL", "60"), (String[][]) null);
		my.set_ctrl_val(rl_root.findViewById(R.id.txtStkSLPer), my.get_map_val(map, "MAP_NAME_01", "90"), (String[][]) null);
		my.set_ctrl_val(rl_root.findViewById(R.id.txtStkFinInt), my.get_map_val(map, "MAP_NAME_02", "6.65"), (String[][]) null);
		my.set_ctrl_val(rl_root.findViewById(R.id.txtStkSLInt), my.get_map_val(map, "MAP_NAME_03", "0.2"), (String[][]) null);

		// adjust the value
		for (int i = 0; i < rl_root.getChildCount(); i++)
		{
			View child = rl_root.getChildAt(i);
			int id = child.getId();
			String classname = child.getClass().getSimpleName();

			if (!((classname.equalsIgnoreCase("TextView")) || (classname.equalsIgnoreCase("MultiSpinner")) || (id == R.id.txtStkFinPer) || (id == R.id.txtStkSLPer) || (id == R.id.txtStkFinInt) || (id == R.id.txtStkSLInt)))
			{
				if ((classname.equalsIgnoreCase("CheckBox")) || (classname.equalsIgnoreCase("EditText")))
				{
					String tag = (String) child.getTag();
					my.set_ctrl_val(child, my.get_conf(tag, (tag.equals("stk_proc_discount")) ? "100" : "T"), (String[][]) null);
				}
			}
		}
	}

	private void save_ctrls()
	{
		RelativeLayout rl_root = (RelativeLayout) m_pop_view.findViewById(R.id.rlCBS);

		// Each CheckBox, EditText or Spinner child is saved; the four stock parameter fields go to
		// the map var and the live fields, and any other child goes to a sys var named by its
		// upper-cased tag and to my.set_conf.
		for (int i = 0; i < rl_root.getChildCount(); i++)
		{
			View child = rl_root.getChildAt(i);
			String classname = child.getClass().getSimpleName();
			if ((classname.equalsIgnoreCase("CheckBox")) || (classname.equalsIgnoreCase("EditText")) || (classname.equalsIgnoreCase("Spinner")))
			{
				String tag = (String) child.getTag();
				String ret_val = "";

				if (child.equals(rl_root.findViewById(R.id.txtStkFinPer)))
				{
					ret_val = my.get_ctrl_val(child, "60", (String[][]) null);
					m_db.set_map_var(my.MAP_ID_STK_PER, "MAP_VAL", ret_val);
					// Double.parseDouble throws if the field holds text that is not a number,
					// after the map var has already been written.
					m_stk_fin_per = Double.parseDouble(ret_val);
				}
				else if (child.equals(rl_root.findViewById(R.id.txtStkSLPer)))
				{
					ret_val = my.get_ctrl_val(child, "90", (String[][]) null);
					m_db.set_map_var(my.MAP_ID_STK_PER, "MAP_NAME_01", ret_val);
					m_stk_sl_per = Double.parseDouble(ret_val);
				}
				else if (child.equals(rl_root.findViewById(R.id.txtStkFinInt)))
				{
					ret_val = my.get_ctrl_val(child, "6.65", (String[][]) null);
					m_db.set_map_var(my.MAP_ID_STK_PER, "MAP_NAME_02", ret_val);
					m_stk_fin_int = Double.parseDouble(ret_val);
				}
				else if (child.equals(rl_root.findViewById(R.id.txtStkSLInt)))
				{
					ret_val = my.get_ctrl_val(child, "0.2", (String[][]) null);
					m_db.set_map_var(my.MAP_ID_STK_PER, "MAP_NAME_03", ret_val);
					m_stk_sl_int = Double.parseDouble(ret_val);
				}
				else
				{
					String stk_dis = (tag.equals("stk_proc_discount")) ? "100" : "T";
					// Spinners are read through their FIELD_TAG array so their code is saved, not
					// their position.
					ret_val = my.get_ctrl_val(child, stk_dis, (classname.equalsIgnoreCase("Spinner")) ? (String[][]) child.getTag(R.id.FIELD_TAG) : (String[][]) null);
					m_db.set_sys_var(my.SYS_NAME, tag.toUpperCase(), ret_val, true);
					my.set_conf(tag, ret_val);
				}
			}
		}

		// reset the type
		my.set_ctrl_val(rgStock, "N", (String[][]) null);
		m_stk_per = 1;
		set_stock_per();
		set_msg();
	}

	// toggle function function
	public void toggle_ctrls()
	{
		int flag = View.GONE;

		// When both accounts are stock accounts, the destination check below runs last, so the row
		// is treated as a buy.
		if (is_stock_acc(my.get_ctrl_val(spAccSrc, "", aAccSrc)))
		{
			m_stock_buy = false;
			set_stock_msg(getString(R.string.stk_sell));
			flag = View.VISIBLE;
		}

		if (is_stock_acc(my.get_ctrl_val(spAccDes, "", aAccDes)))
		{
			m_stock_buy = true;
			set_stock_msg(getString(R.string.stk_buy));
			flag = View.VISIBLE;
		}

		// m_stock is recomputed on every call; the stock-only controls below share one visibility
		// flag.
		m_stock = false;

		if (flag == View.VISIBLE)
		{
			// Stock mode reloads the lot list and checks the auto-fee box so cal_stock fills the
			// fee.
			fill_stock();
			m_stock = true;
			cbProc.setChecked(true);
		}
		else
			cbProc.setChecked(false);
		txtInvNo.setVisibility(flag);
		txtInvPrice.setVisibility(flag);
		txtInvQty.setVisibility(flag);
		findViewById(R.id.btnInvNoSel).setVisibility(flag);
		findViewById(R.id.btnInvPriceSel).setVisibility(flag);
		findViewById(R.id.btnInvQtySel).setVisibility(flag);
		spStock.setVisibility(flag);
		rgStock.setVisibility(flag);
		tvStkPer.setVisibility(flag);
		findViewById(R.id.lStockMsg).setVisibility(flag);
		findViewById(R.id.lInvNo).setVisibility(flag);
		findViewById(R.id.lInvPrice).setVisibility(flag);
		findViewById(R.id.lInvQty).setVisibility(flag);
		findViewById(R.id.lStock).setVisibility(flag);

		// A buy creates a new lot, so the spinner for picking an existing lot is hidden.
		if (m_stock && m_stock_buy)
		{
			spStock.setVisibility(View.GONE);
			findViewById(R.id.lStock).setVisibility(View.GONE);
		}
		// Price fields are editable only outside stock mode and outside view mode, because in
		// stock mode cal_stock writes them.
		flag = ((!m_stock) && (!m_mode.equals("view"))) ? View.VISIBLE : View.GONE;
		txtPrice.setEnabled((flag == View.VISIBLE) ? true : false);
		txtPriceIn.setEnabled((flag == View.VISIBLE) ? true : false);
		findViewById(R.id.btnPriceSel).setEnabled((flag == View.VISIBLE) ? true : false);
		findViewById(R.id.btnPriceInSel).setEnabled((flag == View.VISIBLE) ? true : false);

		// The fee field is locked while the auto-fee box is checked.
		if (cbProc.isChecked())
		{
			txtProc.setEnabled(false);
			findViewById(R.id.btnProcSel).setEnabled(false);
		}
		else
		{
			txtProc.setEnabled(true);
			findViewById(R.id.btnProcSel).setEnabled(true);
		}
	}

	// read the account information
	public void fill_acc(Spinner spControl)
	{
		Cursor oCursor = null;
		int i = 0;
		// After a failed first call, later calls return at once so no second no-account dialog
		// appears.
		if (m_fail)
			return;

		// The two adapters are built lazily and kept; each call clears and refills only the
		// adapter of the spinner passed in.
		if (adpAccSrc == null)
		{
			adpAccSrc = new ArrayAdapter<String>(this, R.layout.spinner_btn);
			adpAccSrc.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		}

		if (adpAccDes == null)
		{
			adpAccDes = new ArrayAdapter<String>(this, R.layout.spinner_btn);
			adpAccDes.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		}
		String lang_idx = my.get_lang_idx();
		sql = "select a.* ";

		// When my.is_show_cury is set, accounts are joined with APP_MAP rows of map_id
		// 'ACM.ACC_CURY' to get the currency name in the current language column.
		if (my.is_show_cury)
			sql += ", b.MAP_NAME_" + lang_idx + " MAP_NAME ";
		sql += "from ACM_INFO a ";

		if (my.is_show_cury)
			sql += ", APP_MAP b ";
		sql += "where 1=1 ";
		sql += "and a.is_active = 'T' ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";

		if (my.is_show_cury)
		{
			sql += "and a.acc_cury = b.map_val ";
			sql += "and b.is_active = 'T' ";
			sql += "and b.map_id = 'ACM.ACC_CURY' ";
		}
		sql += "order by ";

		// order by type
		if (my.get_conf("is_acc_order", "").equals("T"))
			sql += " a.acc_order, a.acc_name ";
		else
			sql += " a.acc_type, a.acc_name ";
		oCursor = m_db.mydb_query(sql);

		if (spControl.equals(spAccSrc))
		{
			adpAccSrc.clear();
			// The label/key array is sized to the row count, so index i lines up with the adapter
			// position.
			aAccSrc = new String[oCursor.getCount()][2];
		}

		if (spControl.equals(spAccDes))
		{
			adpAccDes.clear();
			aAccDes = new String[oCursor.getCount()][2];
		}
		String s_money = "";
		String sAccName = "";
		String sCardOwner = "";
		String lang = "";

		while (oCursor.moveToNext())
		{
			s_money = m_db.get_data(oCursor, "BANK_MNY");
			s_money = (s_money.equals("")) ? "0" : s_money;
			s_money = my.my_num_fmt(Double.parseDouble(s_money));
			sCardOwner = m_db.get_data(oCursor, "CARD_OWNER");
			lang = m_db.get_data(oCursor, "MAP_NAME");
			sAccName = "" + m_db.get_data(oCursor, "ACC_NAME");
			// The label is the name, a space and the formatted BANK_MNY, then " @ " and the
			// currency if shown, then the owner in parentheses; an account "Cash" with an owner
			// "Joint" reads "Cash <balance> @ <currency> (Joint)".
			sAccName = sAccName + " " + s_money;

			// append the currency
			if ((!lang.equals("")) && (my.is_show_cury))
				sAccName = sAccName + " @ " + lang;

			// owner
			if (!sCardOwner.equals(""))
				sAccName = sAccName + " (" + sCardOwner + ")";

			if (spControl.equals(spAccSrc))
			{
				aAccSrc[i][0] = sAccName;
				aAccSrc[i][1] = m_db.get_data(oCursor, "SN");
				adpAccSrc.add(aAccSrc[i][0]);
			}

			if (spControl.equals(spAccDes))
			{
				aAccDes[i][0] = sAccName;
				aAccDes[i][1] = m_db.get_data(oCursor, "SN");
				adpAccDes.add(aAccDes[i][0]);
			}
			i++;
		}
		m_db.mydb_close_cursor(oCursor);

		// With no accounts, a dialog that cannot be cancelled offers only Close, which calls exit,
		// and m_fail stops init and later fill_acc calls.
		if (oCursor.getCount() == 0)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.app_name));
			alert.setMessage(getString(R.string.add_acc));
			alert.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					exit();
				}
			});
			alert.setCancelable(false);
			alert.show();
			m_fail = true;
		}

		if (spControl.equals(spAccSrc))
			spAccSrc.setAdapter(adpAccSrc);

		if (spControl.equals(spAccDes))
			spAccDes.setAdapter(adpAccDes);
	}

	public void fill_stock()
	{
		// The stock adapter is built once and refilled on each call, since fill_stock runs again
		// whenever the type or the accounts change.
		Cursor oCursor = null;

		if (adpStock == null)
			adpStock = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		sql = "select a.*, c.STK_NAME ";
		sql += "from ACM_DATA a ";
		sql += "left join APP_STOCK c on a.inv_no = c.stk_code and c.is_active = 'T' ";
		sql += "where 1=1 ";
		sql += "and a.is_active = 'T' ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		// Lists active rows of the current stock type that have a lot number; add mode shows only
		// rows with the on-hand status, other modes only the lot this row refers to.
		sql += "and a.inv_type = '" + m_stock_type + "' ";
		sql += "and a.inv_no <> '' ";

		// query available in add mode
		if (m_mode.equals("add"))
			sql += "and a.inv_status = '" + my.INV_STATUS_ONHAND + "' ";
		else
			sql += "and a.sn = '" + m_inv_rsn + "' ";
		sql += "order by inv_no, inv_qty ";
		oCursor = m_db.mydb_query(sql);
		adpStock.clear();
		// Row 0 is a "please select" entry with key "0", so the array is one longer than the row
		// count and the loop starts at 1.
		aStock = new String[oCursor.getCount() + 1][2];
		aStock[0][0] = getString(R.string.pls_select);
		aStock[0][1] = "0";
		adpStock.add(aStock[0][0]);
		int i = 1;

		while (oCursor.moveToNext())
		{
			String sSN = "" + m_db.get_data(oCursor, "SN");
			String sAccName = "" + m_db.get_data(oCursor, "INV_NO");
			sAccName = sAccName + ": " + m_db.get_data(oCursor, "STK_NAME");
			sAccName = sAccName + " (" + m_db.get_data(oCursor, "INV_PRICE");
			sAccName = sAccName + ", " + m_db.get_data(oCursor, "INV_QTY");
			sAccName += ") ";
			String sType = m_db.get_data(oCursor, "INV_TYPE");

			// The label ends with the lot's type name for "N", "F" or "S"; any other type adds
			// nothing.
			if (sType.equals("N"))
				sAccName += getString(R.string.stk_normal);
			else if (sType.equals("F"))
				sAccName += getString(R.string.stk_fin);
			else if (sType.equals("S"))
				sAccName += getString(R.string.stk_sl);
			aStock[i][0] = sAccName;
			aStock[i][1] = sSN;
			adpStock.add(aStock[i][0]);
			i++;
		}
		m_db.mydb_close_cursor(oCursor);
		adpStock.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spStock.setAdapter(adpStock);

		// Selects the lot this row refers to, when there is one.
		if (!(m_inv_rsn.equals("0") || m_inv_rsn.equals("")))
			my.set_ctrl_val(spStock, m_inv_rsn, aStock);
	}

	public void fill_trx_type()
	{
		if (adpTrxType == null)
			adpTrxType = new ArrayAdapter<String>(this, R.layout.spinner_btn);
		adpTrxType.clear();
		// The plain-account entry is always present; the buy and sell entries are added only when
		// the user owns an ACM_INFO row with acc_type '60'.
		aTrxType = new String[3][2];
		aTrxType[0][0] = getString(R.string.trx_type_acc);
		aTrxType[0][1] = my.INV_STATUS_NOTHING;
		adpTrxType.add(aTrxType[0][0]);

		// check the stock account
		sql = "select SN from ACM_INFO where upd_usn = '" + my.g_usn + "' and acc_type = '60' ";
		if (!(m_db.get_sql_val(sql).equals("")))
		{
			aTrxType[1][0] = getString(R.string.trx_type_inv_buy);
			aTrxType[1][1] = my.INV_STATUS_ONHAND;
			adpTrxType.add(aTrxType[1][0]);
			aTrxType[2][0] = getString(R.string.trx_type_inv_sell);
			aTrxType[2][1] = my.INV_STATUS_SELL;
			adpTrxType.add(aTrxType[2][0]);
		}
		adpTrxType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spTrxType.setAdapter(adpTrxType);
	}

	// get fee item item
	public String get_stock_item(String s_type)
	{
		// Returns the SN of the first APP_ITEM row with this invest_type, or "0" when there is
		// none.
		String sSN = "";
		Cursor oCursor;
		sql = "select SN from APP_ITEM ";
		sql += "where 1=1 ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		sql += "and invest_type = '" + s_type + "' ";
		oCursor = m_db.mydb_query(sql);

		if (oCursor.moveToFirst())
			sSN = m_db.get_data(oCursor, "SN");

		if (sSN.equals(""))
			sSN = "0";

		// get the item number
		if (s_type.equals(my.INV_TYPE_PROC))
			m_stk_item_fee = Integer.parseInt(sSN);

		if (s_type.equals(my.INV_TYPE_STK_PROFIT))
			m_stk_item_profit = Integer.parseInt(sSN);

		if (s_type.equals(my.INV_TYPE_STK_LOSS))
			m_stk_item_loss = Integer.parseInt(sSN);
		m_db.mydb_close_cursor(oCursor);
		return sSN;
	}

	public void save_temp()
	{
		String sVal;
		// cal_stock runs first so the fee and prices written below match the lot fields.
		cal_stock();

		// An empty out price becomes "0", and an empty or zero in price copies the out price.
		if (my.get_ctrl_val(txtPrice, "0", (String[][]) null).length() == 0)
			txtPrice.setText("0");
		sVal = my.get_ctrl_val(txtPriceIn, "0", (String[][]) null);

		if (sVal.equals("") || sVal.equals("0"))
			txtPriceIn.setText(txtPrice.getText());
		sVal = my.my_price2(txtProc, "0");
		m_proc = Double.parseDouble(sVal);
		sVal = my.get_ctrl_val(spAccSrc, "", aAccSrc);
		// An empty spinner key becomes 0 so parseInt does not throw when the lists are empty.
		sVal = (sVal.equals("")) ? "0" : sVal;
		int acc_id_src = Integer.parseInt(sVal);
		sVal = my.get_ctrl_val(spAccDes, "", aAccDes);
		sVal = (sVal.equals("")) ? "0" : sVal;
		int acc_id_des = Integer.parseInt(sVal);
		double price = Double.parseDouble(my.my_price2(txtPrice, "0"));
		double price_in = Double.parseDouble(my.my_price2(txtPriceIn, "0"));
		double proc = Double.parseDouble(my.my_price2(txtProc, "0"));
		double dblInterest = Double.parseDouble(my.my_price2(txtInterest, "0"));
		sql = "";
		String inv_no = "", inv_price = "", inv_qty = "", inv_rsn = "0";
		String inv_status = my.INV_STATUS_NOTHING;

		// Lot fields are saved only in stock mode; otherwise they stay empty with status
		// INV_STATUS_NOTHING and inv_rsn "0".
		if (m_stock)
		{
			inv_no = my.get_ctrl_val(txtInvNo, "", (String[][]) null).trim();
			inv_price = my.my_price2(txtInvPrice, "0").trim();
			inv_qty = my.get_ctrl_val(txtInvQty, "0", (String[][]) null).trim();
			inv_rsn = my.get_ctrl_val(spStock, "0", aStock);
			inv_status = (!m_stock_buy) ? my.INV_STATUS_SELL : my.INV_STATUS_ONHAND;
		}
		String ex_rate = my.my_price2(txtRate, "1");

		// The first save inserts the row with sn '0' and is_active 'S'; m_hasTemp then turns later
		// saves into updates of that same row.
		if (!m_hasTemp)
		{
			sql = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, mny_date, acc_id_src, acc_id_des, mny_price, mny_proc, mny_interest, mny_price_in, mny_desc ";
			sql += ", inv_no, inv_price, inv_qty, inv_type, inv_status, inv_rsn, ex_rate, project ";
			sql += ") values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", 'S' ";
			sql += ", '0' ";
			sql += ", '" + m_date + "' ";
			sql += ", '" + acc_id_src + "' ";
			sql += ", '" + acc_id_des + "' ";
			sql += ", '" + price + "' ";
			sql += ", '" + proc + "' ";
			sql += ", '" + dblInterest + "' ";
			sql += ", '" + price_in + "' ";
			sql += ", '" + sql_text(my.get_ctrl_val(txtDesc, "", (String[][]) null)) + "' ";
			sql += ", '" + sql_text(inv_no) + "' ";
			sql += ", '" + sql_text(inv_price) + "' ";
			sql += ", '" + sql_text(inv_qty) + "' ";
			sql += ", '" + m_stock_type + "' ";
			sql += ", '" + inv_status + "' ";
			sql += ", '" + inv_rsn + "' ";
			sql += ", '" + sql_text(ex_rate) + "' ";
			sql += ", '" + sql_text(my.get_ctrl_val(txtProject, "", (String[][]) null)) + "' ";
			sql += ")";
			m_db.mydb_exec(sql);
			m_hasTemp = true;
		}
		else
		{
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", mny_date = '" + m_date + "' ";
			sql += ", acc_id_src = '" + acc_id_src + "' ";
			sql += ", acc_id_des = '" + acc_id_des + "' ";
			sql += ", mny_price = '" + price + "' ";
			sql += ", mny_price_in = '" + price_in + "' ";
			sql += ", mny_proc = '" + proc + "' ";
			sql += ", mny_interest = '" + dblInterest + "' ";
			sql += ", mny_desc = '" + sql_text(my.get_ctrl_val(txtDesc, "", (String[][]) null)) + "' ";
			sql += ", inv_no = '" + sql_text(inv_no) + "' ";
			sql += ", inv_price = '" + sql_text(inv_price) + "' ";
			sql += ", inv_qty = '" + sql_text(inv_qty) + "' ";
			sql += ", inv_rsn = '" + inv_rsn + "' ";
			sql += ", inv_status = '" + inv_status + "' ";
			sql += ", inv_type = '" + m_stock_type + "' ";
			sql += ", ex_rate = '" + sql_text(ex_rate) + "' ";
			sql += ", project = '" + sql_text(my.get_ctrl_val(txtProject, "", (String[][]) null)) + "' ";
			sql += "where 1=1 ";
			sql += "and sn = '0' ";
			m_db.mydb_exec(sql);
		}
	}

	public void save_template(String sAction)
	{
		// Unless my.is_tpl_name is set, the template is saved with an empty name.
		if (!my.is_tpl_name)
		{
			upd_data(sAction, "");
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.pls_input_tpl_name));
			final String mode = sAction;
			final EditText input = new EditText(this);

			// When updating a template, the name field starts with the stored TPL_NAME.
			if (mode.equals("upd"))
			{
				sql = "select TPL_NAME from " + m_table + " where sn = '" + m_sn + "' ";
				input.setText(m_db.get_sql_val(sql));
			}
			alert.setView(input);
			alert.setPositiveButton(getString(R.string.complete), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String msg = input.getText().toString();
					upd_data(mode, msg);
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), null);
			alert.show();
		}
	}

	private boolean check_input()
	{
		boolean ret = true;

		// When "is_no_price" is "T", an empty price blocks saving and puts focus on the price
		// field.
		if (my.get_conf("is_no_price", "F").equals("T"))
		{
			if (my.get_ctrl_val(txtPrice, "", (String[][]) null).equals(""))
			{
				txtPrice.requestFocus();
				txtPrice.requestFocusFromTouch();
				my.show_toast(this, getString(R.string.hint_no_price), Toast.LENGTH_SHORT);
				ret = false;
			}
		}
		return ret;
	}

	// update view engine
	public void upd_data(final String sAction, final String msg)
	{
		if (!check_input())
			return;

		// Source and destination must differ; equal keys stop the save with a message.
		if (my.get_ctrl_val(spAccSrc, "", aAccSrc).equals(my.get_ctrl_val(spAccDes, "", aAccDes)))
		{
			my.show_msg(this, "", getString(R.string.acc_duplicate));
			return;
		}
		// check stock data
		if (m_stock)
		{
			// In stock mode the lot number, price and quantity must all be filled in.
			if (my.get_ctrl_val(txtInvNo, "", (String[][]) null).equals("") || my.get_ctrl_val(txtInvPrice, "", (String[][]) null).equals("") || my.get_ctrl_val(txtInvQty, "", (String[][]) null).equals(""))
			{
				my.show_msg(this, "", getString(R.string.stk_error));
				return;
			}

			// A sale from a stock account needs a real lot chosen, not the "0" placeholder.
			if (is_stock_acc(my.get_ctrl_val(spAccSrc, "", aAccSrc)) && my.get_ctrl_val(spStock, "", aStock).equals("0"))
			{
				my.show_msg(this, "", getString(R.string.stk_no_stock));
				return;
			}

			// A sale needs both the profit and the loss item; the || stops early, so the loss item
			// is looked up only when the profit item exists.
			if ((!(m_stock_buy)) && (get_stock_item(my.INV_TYPE_STK_PROFIT).equals("0") || get_stock_item(my.INV_TYPE_STK_LOSS).equals("0")))
			{
				my.show_msg(this, "", getString(R.string.stk_profit_item_not_found));
				return;
			}

			if (!m_stock_buy)
			{
				// A sale may not take more than the lot holds: a negative result from
				// my.cal_stock_onhand stops the save.
				if (my.cal_stock_onhand(my.get_ctrl_val(spStock, "0", aStock), my.get_ctrl_val(txtInvQty, "0", (String[][]) null)) < 0)
				{
					my.show_msg(this, "", getString(R.string.stk_over_stock));
					return;
				}
			}
		}

		// check if the proc fee item is exists
		if (get_stock_item(my.INV_TYPE_PROC).equals("0"))
		{
			my.show_msg(this, "", getString(R.string.stk_fee_item_not_found));
			return;
		}

		// regular saving engine
		if (m_mode.equals("upd") && sAction.equals("add") && my.get_conf("add_confirm", "F").equals("T"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.add_confirm_hint));
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					upd_data_action(sAction, msg);
				}
			});
			alert.setNegativeButton(getString(R.string.no), null);
			alert.show();
		}
		else
			upd_data_action(sAction, msg);
	}

	// regular saving engine
	public void upd_data_action(final String sAction, final String msg)
	{
		// Both save buttons are disabled before the work is posted so a second tap cannot start a
		// second save; the init at the end of do_upd_data sets them again.
		btnSave.setEnabled(false);
		btnAdd.setEnabled(false);
		Runnable run = new Runnable()
		{
			public void run()
			{
				do_upd_data(sAction, msg);
			}
		};
		my.show_progress(this, getString(R.string.loading), true);
		Handler background = new Handler();
		// The save runs 100 ms later on the same thread's Handler, which gives the progress
		// indicator time to show first.
		background.postDelayed(run, 100);
	}

	public void do_upd_data(String sAction, final String msg)
	{
		Cursor oCursor = null;
		m_is_data_revised = true;
		// cal_stock refreshes the fee, prices and profit fields that the statements below read.
		cal_stock();
		String sVal;

		if (my.get_ctrl_val(txtPrice, "0", (String[][]) null).length() == 0)
			txtPrice.setText("0");
		sVal = my.get_ctrl_val(txtPriceIn, "0", (String[][]) null);

		if (sVal.equals("") || sVal.equals("0"))
			txtPriceIn.setText(txtPrice.getText());
		sVal = my.my_price2(txtProc, "0");
		m_proc = Double.parseDouble(sVal);
		int acc_id_src = Integer.parseInt(my.get_ctrl_val(spAccSrc, "", aAccSrc));
		int acc_id_des = Integer.parseInt(my.get_ctrl_val(spAccDes, "", aAccDes));
		double price = Double.parseDouble(my.my_price2(txtPrice, "0"));
		double price_in = Double.parseDouble(my.my_price2(txtPriceIn, "0"));
		double proc = Double.parseDouble(my.my_price2(txtProc, "0"));
		double dblInterest = Double.parseDouble(my.my_price2(txtInterest, "0"));
		sql = "";
		String inv_no = "", inv_price = "", inv_qty = "", inv_rsn = "0";
		String inv_status = my.INV_STATUS_NOTHING, inv_desc = "";
		// acc_id_stk is the account that is not the stock account (the source for a buy, the
		// destination for a sale); fee and profit rows are booked against it.
		int acc_id_stk = acc_id_src;

		if (m_stock)
		{
			inv_no = my.get_ctrl_val(txtInvNo, "", (String[][]) null).trim();
			inv_price = my.my_price2(txtInvPrice, "0").trim();
			inv_qty = my.get_ctrl_val(txtInvQty, "0", (String[][]) null).trim();
			inv_rsn = my.get_ctrl_val(spStock, "0", aStock);
			inv_status = (!m_stock_buy) ? my.INV_STATUS_SELL : my.INV_STATUS_ONHAND;
			acc_id_stk = (!m_stock_buy) ? acc_id_des : acc_id_src;
			// The stock name is looked up only for the fee and profit descriptions below.
			sql = "select STK_NAME from APP_STOCK where is_active = 'T' and stk_code = '" + sql_text(inv_no) + "' ";
			inv_desc = m_db.get_sql_val(sql);
		}
		String ex_rate = my.my_price2(txtRate, "1");

		if (sAction.equals("add"))
		{
			sql = "insert into " + m_table + " (";
			sql += mydb.g_db_fix_fields + ", ";
			sql += "is_active, sn, mny_date, acc_id_src, acc_id_des, mny_price, mny_proc, mny_interest, mny_price_in, mny_desc, project ";
			sql += ", inv_no, inv_price, inv_qty, inv_status, inv_type, inv_rsn, ex_rate, inv_per, tpl_name ";
			sql += ") values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + m_is_active + "' ";
			// The new sn comes from my.gen_min_sn, and my.get_min_sn reads it back after the
			// insert so the postings below can use it.
			sql += ", '" + my.gen_min_sn(m_table) + "' ";
			sql += ", '" + m_date + "' ";
			sql += ", '" + acc_id_src + "' ";
			sql += ", '" + acc_id_des + "' ";
			sql += ", '" + price + "' ";
			sql += ", '" + proc + "' ";
			sql += ", '" + dblInterest + "' ";
			sql += ", '" + price_in + "' ";
			sql += ", '" + sql_text(my.get_ctrl_val(txtDesc, "", (String[][]) null)) + "' ";
			sql += ", '" + sql_text(my.get_ctrl_val(txtProject, "", (String[][]) null)) + "' ";
			sql += ", '" + sql_text(inv_no) + "' ";
			sql += ", '" + sql_text(inv_price) + "' ";
			sql += ", '" + sql_text(inv_qty) + "' ";
			sql += ", '" + inv_status + "' ";
			sql += ", '" + m_stock_type + "' ";
			sql += ", '" + inv_rsn + "' ";
			sql += ", '" + sql_text(ex_rate) + "' ";
			sql += ", '" + m_stk_per + "' ";
			sql += ", '" + sql_text(msg) + "' ";
			sql += ")";
			m_db.mydb_exec(sql);
			int min_sn = Integer.parseInt(my.get_min_sn("ACM_DATA"));

			// Template rows (m_is_active "P") are stored without postings, lot changes or fee
			// rows.
			if (m_is_active.equals("T"))
			{
				// stock: close or reduce the source stock record
				if (m_stock && inv_status.equals(my.INV_STATUS_SELL))
				{
					// A sale lowers the source lot: when nothing is left it gets the complete
					// status, otherwise its quantity becomes the remaining amount.
					int onhand = my.cal_stock_onhand(inv_rsn, inv_qty);
					sql = "update ACM_DATA set ";
					sql += " upd_time = " + mydb.g_datetime_now + " ";

					if (onhand == 0)
						sql += ", inv_status = '" + my.INV_STATUS_COMPLETE + "' ";
					else
						sql += ", inv_qty = '" + onhand + "' ";
					sql += "where sn = '" + inv_rsn + "' ";
					m_db.mydb_exec(sql);
				}
				// The source loses price plus interest and the destination gains price_in; with
				// price 1000, interest 20 and price_in 1000, the source gets -1020 and the
				// destination +1000.
				m_db.upd_data_trans("ins", m_app_id, min_sn, acc_id_src, -(price + dblInterest));
				m_db.upd_data_trans("ins", m_app_id, min_sn, acc_id_des, price_in);
				// force to set the sn in the batch run
				sql = "update APP_MAP set ";
				sql += "map_val = '" + min_sn + "' ";
				sql += "where map_val = '0' and upd_usn = '" + my.g_usn + "' ";
				sql += "and map_id = '" + my.MAP_ID_BATCH + "." + m_app_id.toUpperCase() + "' ";
				m_db.mydb_exec(sql);

				// process
				if (m_proc > 0)
				{
					// generate p_desc
					String p_desc = my.get_ctrl_val(txtDesc, "", (String[][]) null);
					p_desc = (p_desc.equals("")) ? p_desc : p_desc + "\n";

					if (m_stock)
					{
						p_desc = p_desc + getString(R.string.inv_no) + ": ";
						p_desc = (!inv_desc.equals("")) ? p_desc + inv_desc + " (" + inv_no + ")" : p_desc + inv_no;
						p_desc = p_desc + "\n" + getString(R.string.inv_price) + ": " + inv_price;
						p_desc = p_desc + "\n" + getString(R.string.inv_qty) + ": " + inv_qty;
					}
					String proc_sn = ins_erm_data(my.INV_TYPE_PROC, m_stk_item_fee, m_proc, acc_id_stk, p_desc);
					sql = "update ACM_DATA set ";
					sql += "proc_rsn = '" + proc_sn + "' ";
					sql += "where sn = '" + min_sn + "' ";
					m_db.mydb_exec(sql);
				}// end of generate process

				// profit
				if (m_stock)
				{
					if (!m_stock_buy)
					{
						// generate profit
						double dblProfit = m_profit_erm;
						String sProfitType = my.INV_TYPE_STK_PROFIT;
						int sProfitItem = m_stk_item_profit;

						// A gross result of zero or less is booked as a loss with a positive
						// amount; -300 becomes a loss row of 300.
						if (dblProfit <= 0)
						{
							sProfitType = my.INV_TYPE_STK_LOSS;
							dblProfit = -(dblProfit); // change for positive for erm data
							sProfitItem = m_stk_item_loss;
						}

						// generate p_desc
						String p_desc = my.get_ctrl_val(txtDesc, "", (String[][]) null);
						p_desc = (p_desc.equals("")) ? p_desc : p_desc + "\n";

						if (m_stock)
						{
							p_desc = p_desc + getString(R.string.inv_no) + ": ";
							p_desc = (!inv_desc.equals("")) ? p_desc + inv_desc + " (" + inv_no + ")" : p_desc + inv_no;
							p_desc = p_desc + "\n" + getString(R.string.inv_price) + ": " + inv_price;
							p_desc = p_desc + "\n" + getString(R.string.inv_qty) + ": " + inv_qty;
						}
						String profit_sn = ins_erm_data(sProfitType, sProfitItem, dblProfit, acc_id_stk, p_desc);
						sql = "update ACM_DATA set ";
						sql += "profit_rsn = '" + profit_sn + "' ";
						sql += "where sn = '" + min_sn + "' ";
						m_db.mydb_exec(sql);
					}
				}// end of profit
			}
			// update the file upload data sn
			sql = "update FILE_UPLOAD set ";
			sql += "data_sn = '" + min_sn + "' ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and app_id = '4' ";
			sql += "and data_sn = '0' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			m_db.mydb_exec(sql);
			m_img_count = 0;
		}

		if (sAction.equals("upd"))
		{
			// The old fee and profit row ids are read before the update so those rows can be
			// deleted and replaced.
			String proc_rsn = "0", profit_rsn = "0";
			sql = "select * from ACM_DATA where sn = '" + m_sn + "' ";
			oCursor = m_db.mydb_query(sql);

			if (oCursor.moveToFirst())
			{
				proc_rsn = m_db.get_data(oCursor, "PROC_RSN");
				profit_rsn = m_db.get_data(oCursor, "PROFIT_RSN");
			}
			m_db.mydb_close_cursor(oCursor);
			sql = "update " + m_table + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", upd_usn = '" + my.g_usn + "' ";
			sql += ", mny_date = '" + m_date + "' ";
			sql += ", acc_id_src = '" + acc_id_src + "' ";
			sql += ", acc_id_des = '" + acc_id_des + "' ";
			sql += ", mny_price = '" + price + "' ";
			sql += ", mny_price_in = '" + price_in + "' ";
			sql += ", mny_proc = '" + proc + "' ";
			sql += ", mny_interest = '" + dblInterest + "' ";
			sql += ", mny_desc = '" + sql_text(my.get_ctrl_val(txtDesc, "", (String[][]) null)) + "' ";
			sql += ", project = '" + sql_text(my.get_ctrl_val(txtProject, "", (String[][]) null)) + "' ";
			sql += ", inv_no = '" + sql_text(inv_no) + "' ";
			sql += ", inv_price = '" + sql_text(inv_price) + "' ";
			sql += ", inv_qty = '" + sql_text(inv_qty) + "' ";
			sql += ", inv_rsn = '" + inv_rsn + "' ";
			sql += ", inv_status = '" + inv_status + "' ";
			sql += ", inv_type = '" + m_stock_type + "' ";
			sql += ", ex_rate = '" + sql_text(ex_rate) + "' ";
			sql += ", inv_per = '" + m_stk_per + "' ";
			sql += ", tpl_name = '" + sql_text(msg) + "' ";
			sql += "where 1=1 ";
			sql += "and sn = '" + m_sn + "' ";
			m_db.mydb_exec(sql);

			if (m_template.equals("T"))
			{
				// stock: close the source stock record
				if (m_stock && inv_status.equals(my.INV_STATUS_SELL))
				{
					sql = "update ACM_DATA set ";
					sql += " inv_status = '" + my.INV_STATUS_COMPLETE + "', upd_time = " + mydb.g_datetime_now + " ";
					sql += "where sn = '" + inv_rsn + "' ";
					m_db.mydb_exec(sql);
				}// end of disable
				 // update the transaction now
				m_db.upd_data_trans("ins", m_app_id, m_sn, m_acc_src, (m_price + m_interest));
				m_db.upd_data_trans("ins", m_app_id, m_sn, m_acc_des, -(m_price_in));
				m_db.upd_data_trans("ins", m_app_id, m_sn, acc_id_src, -(price + dblInterest));
				m_db.upd_data_trans("ins", m_app_id, m_sn, acc_id_des, price_in);

				// delete process fee
				if (!proc_rsn.equals("0"))
					my.del_erm_data(proc_rsn, true);

				if (!profit_rsn.equals("0"))
					my.del_erm_data(profit_rsn, true);

				// process
				if (m_proc > 0)
				{
					// generate p_desc
					String p_desc = my.get_ctrl_val(txtDesc, "", (String[][]) null);
					p_desc = (p_desc.equals("")) ? p_desc : p_desc + "\n";

					if (m_stock)
					{
						p_desc = p_desc + getString(R.string.inv_no) + ": ";
						p_desc = (!inv_desc.equals("")) ? p_desc + inv_desc + " (" + inv_no + ")" : p_desc + inv_no;
						p_desc = p_desc + "\n" + getString(R.string.inv_price) + ": " + inv_price;
						p_desc = p_desc + "\n" + getString(R.string.inv_qty) + ": " + inv_qty;
					}
					String proc_sn = ins_erm_data(my.INV_TYPE_PROC, m_stk_item_fee, m_proc, acc_id_stk, p_desc);
					sql = "update ACM_DATA set ";
					sql += "proc_rsn = '" + proc_sn + "' ";
					sql += "where sn = '" + m_sn + "' ";
					m_db.mydb_exec(sql);
				}// end of process fee

				// profit
				if (m_stock)
				{
					if (!m_stock_buy)
					{
						// generate profit
						double dblProfit = m_profit_erm;
						String sProfitType = my.INV_TYPE_STK_PROFIT;
						int sProfitItem = m_stk_item_profit;

						if (dblProfit <= 0)
						{
							sProfitType = my.INV_TYPE_STK_LOSS;
							dblProfit = -(dblProfit); // change for positive for erm data
							sProfitItem = m_stk_item_loss;
						}

						// generate p_desc
						String p_desc = my.get_ctrl_val(txtDesc, "", (String[][]) null);
						p_desc = (p_desc.equals("")) ? p_desc : p_desc + "\n";

						if (m_stock)
						{
							p_desc = p_desc + getString(R.string.inv_no) + ": ";
							p_desc = (!inv_desc.equals("")) ? p_desc + inv_desc + " (" + inv_no + ")" : p_desc + inv_no;
							p_desc = p_desc + "\n" + getString(R.string.inv_price) + ": " + inv_price;
							p_desc = p_desc + "\n" + getString(R.string.inv_qty) + ": " + inv_qty;
						}
						String profit_sn = ins_erm_data(sProfitType, sProfitItem, dblProfit, acc_id_stk, p_desc);
						sql = "update ACM_DATA set ";
						sql += "profit_rsn = '" + profit_sn + "' ";
						sql += "where sn = '" + m_sn + "' ";
						m_db.mydb_exec(sql);
					}
				}// end of profit
			}
		}

		// stock account
		if ((m_template.equals("T")) && (m_stock) && (!inv_no.equals("")))
		{
			sql = "select count(*) from APP_STOCK where stk_code = '" + sql_text(inv_no) + "' ";
			String cnt = m_db.get_sql_val(sql);

			if (cnt.equals("0"))
			{
				sql = "insert into APP_STOCK (";
				sql += "is_active, stk_code, stk_name, price, upd_time, rec_time ";
				sql += ") values (";
				sql += "'T', '" + sql_text(inv_no) + "', '" + sql_text(inv_no) + "', '" + sql_text(inv_price) + "', '" + my.ABS_SYNC_TIME + "', '" + my.ABS_SYNC_TIME + "' ";
				sql += ")";
			}
			else
			{
				sql = "update APP_STOCK set ";
				sql += "price = '" + sql_text(inv_price) + "' ";
				sql += ", stk_name = '" + sql_text(inv_no) + "' ";// lazy update
				sql += "where stk_code = '" + sql_text(inv_no) + "' ";
			}
			m_db.mydb_exec(sql);
		}

		// reset variable
		m_is_active = "T";
		m_hasTemp = false;
		my.del_temp_data(m_table);

		// reset controls
		m_map.put("mode", "add");
		init();

		m_is_user_action = false;
		my.show_progress(this, "", false);// turn off the progress indicator
		my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
	}

	public boolean is_stock_acc(String sn)
	{
		// True only when the account's ACC_TYPE equals my.ACC_TYPE_STOCK; an unknown sn gives a
		// blank type and so false.
		sql = "select ACC_TYPE from ACM_INFO where sn = '" + sn + "' ";
		String acc_type = m_db.get_sql_val(sql);

		if (acc_type.equals(my.ACC_TYPE_STOCK))
			return true;
		else
			return false;
	}

	// quote a text value for a sql string literal
	private static String sql_text(String val)
	{
		// Doubling each single quote keeps the value inside one SQL literal: it's becomes it''s.
		// String.valueOf turns a null into the text "null".
		return String.valueOf(val).replace("'", "''");
	}

	public String ins_erm_data(String s_type, int item_id, double dblMoney, int acc_id, String p_desc)
	{
		// Inserts an ERM_DATA row dated m_date for the item and account given; the lot fields come
		// from the current controls, and location and invoice fields are left empty or '0'.
		sql = "insert into ERM_DATA (";
		sql += mydb.g_db_fix_fields + ", ";
		sql += "is_active, sn, mny_date, mny_price, mny_invoice, mny_place, mny_store, mny_desc ";
		sql += ", item_id, acc_id ";
		sql += ", map_lat, map_lng ";
		sql += ", inv_no, inv_price, inv_qty, inv_status, stk_acc_id ";
		sql += ") values (";
		sql += mydb.g_db_fix_values + " ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", 'T' ";
		sql += ", '" + my.gen_min_sn("ERM_DATA") + "' ";
		sql += ", '" + m_date + "' ";
		sql += ", '" + dblMoney + "' ";
		sql += ", '' ";
		sql += ", '' ";
		sql += ", '' ";
		// system will not generate project to profit and fee
		sql += ", '" + sql_text(p_desc) + "' ";
		sql += ", '" + item_id + "' ";
		sql += ", '" + acc_id + "' ";
		sql += ", '0' ";
		sql += ", '0' ";
		sql += ", '" + sql_text(my.get_ctrl_val(txtInvNo, "", (String[][]) null)) + "' ";
		sql += ", '" + sql_text(my.get_ctrl_val(txtInvPrice, "", (String[][]) null)) + "' ";
		sql += ", '" + sql_text(my.get_ctrl_val(txtInvQty, "", (String[][]) null)) + "' ";
		sql += ", '-1' ";
		sql += ", '0' ";
		sql += ")";
		m_db.mydb_exec(sql);
		// The row's sn is read back with my.get_min_sn and returned so the caller can store it as
		// proc_rsn or profit_rsn.
		String sSN = my.get_min_sn("ERM_DATA");
		int sn = Integer.parseInt(sSN);

		// Fees and losses post as negative amounts to the account and profits as positive, so a
		// fee of 50 becomes -50.
		if (s_type.equals(my.INV_TYPE_PROC))
			dblMoney = -(dblMoney);
		else if (s_type.equals(my.INV_TYPE_STK_LOSS))
			dblMoney = -(dblMoney);
		m_db.upd_data_trans("ins", m_app_id, sn, acc_id, dblMoney);
		return sSN;
	}

	// cal the stock
	public void cal_stock()
	{
		String inv_no, inv_price, inv_qty, inv_msg = "";

		inv_no = my.get_ctrl_val(txtInvNo, "", (String[][]) null);
		inv_price = my.get_ctrl_val(txtInvPrice, "0", (String[][]) null);
		inv_qty = my.get_ctrl_val(txtInvQty, "0", (String[][]) null);

		// Any lot number shows the matching active stock name and code in the stock message, even
		// outside stock mode.
		if (!inv_no.equals(""))
		{
			sql = "select stk_name from APP_STOCK where is_active = 'T' and stk_code = '" + sql_text(inv_no) + "' ";
			String sName = m_db.get_sql_val(sql);
			inv_msg = (!sName.equals("")) ? sName + " (" + inv_no + ") " : "";
			my.set_ctrl_val(tvStockMsg, inv_msg, (String[][]) null);
		}

		if (inv_price.equals(""))
			return;

		if (inv_qty.equals(""))
			return;

		// Prices and profit are computed only in stock mode.
		if (!m_stock)
			return;
		// interest float
		double dblInt = 0;

		// The yearly rate becomes a fraction: "F" with 6.65 gives 0.0665, "S" with 0.2 gives
		// 0.002, "N" stays 0.
		if (!m_stock_type.equals("N"))
		{
			if (m_stock_type.equals("F"))
				dblInt = m_stk_fin_int / 100;
			else if (m_stock_type.equals("S"))
				dblInt = m_stk_sl_int / 100;
		}

		// math
		double dblPrice = Double.parseDouble(inv_price);
		double dblQty = Double.parseDouble(inv_qty);
		int achieve_price = 0;
		String sDate = m_date;

		if (m_stock_buy)
		{
			// For a buy the lot cost is price times quantity; with price 50, quantity 1000 and
			// type "F" at 0.6, the cost is 50000 and achieve_price is 30000 before my.math_round.
			double buy_price = dblPrice * dblQty;
			m_proc = my.cal_stock_proc(buy_price, true);

			// With the auto-fee box cleared, the typed fee replaces the computed one.
			if (!cbProc.isChecked())
				m_proc = Double.parseDouble(my.my_price2(txtProc, "0"));
			achieve_price = (int) my.math_round(buy_price * m_stk_per, 0);
		}
		else
		{
			// get old data
			double old_price = 0;
			// For a sale, the chosen lot gives the buy price, its fee and its date; with no lot
			// row, old_price stays 0 and sDate stays m_date.
			String old_inv_id = my.get_ctrl_val(spStock, "", aStock);
			sql = "select * from ACM_DATA where sn = '" + old_inv_id + "' ";
			Cursor oCursor = m_db.mydb_query(sql);

			if (oCursor.moveToFirst())
			{
				String s_price = m_db.get_data(oCursor, "INV_PRICE");
				s_price = (s_price.equals("")) ? "0" : s_price;
				old_price = Double.parseDouble(s_price);
				m_old_proc = Double.parseDouble(my.my_price(m_db.get_data(oCursor, "MNY_PROC")));
				sDate = m_db.get_data(oCursor, "MNY_DATE");
			}
			m_db.mydb_close_cursor(oCursor);

			// process fee
			m_proc = my.cal_stock_proc((dblPrice * dblQty), false);

			// interest
			double sl_pos = ((old_price * dblQty) * (1 - m_stk_per));
			m_proc = m_proc + my.cal_stock_int(sl_pos, dblInt, sDate, m_date);

			// profit
			double dblProfit = (dblPrice - old_price);

			// for short sell, adjust for txn fee 1 buy 1 sell
			if (m_stock_type.equals("S"))
			{
				// Short sales add the integer price times quantity times 0.0008 to the fee and
				// count profit as old price minus new price.
				m_proc = m_proc + (((int) dblPrice) * dblQty * 0.0008); // unit * fee unit
				dblProfit = (old_price - dblPrice);
			}
			// The cast truncates toward zero: 40 × 1000 × 0.6 gives 24000.
			achieve_price = (int) ((old_price * dblQty) * m_stk_per);

			if (!cbProc.isChecked())
				m_proc = Double.parseDouble(my.my_price2(txtProc, "0"));
			// Selling 1000 at 50 from a lot bought at 40 gives a gross profit of 10000; m_profit
			// then subtracts this fee and the lot's old fee.
			dblProfit = dblProfit * dblQty;
			m_profit_erm = my.math_round(dblProfit, 0);
			m_profit = my.math_round((dblProfit - m_proc - m_old_proc), 0);
		}

		// set out price
		if (cbProc.isChecked())
			my.set_ctrl_val(txtProc, my.my_num_fmt(m_proc), (String[][]) null);
		my.set_ctrl_val(txtPrice, my.my_num_fmt(achieve_price), (String[][]) null);
		my.set_ctrl_val(txtPriceIn, my.my_num_fmt(achieve_price), (String[][]) null);

		// msg
		if (m_stock_buy)
			inv_msg += getString(R.string.stk_buy);
		else
		{
			inv_msg += getString(R.string.stk_sell);
			inv_msg += " (";

			// profit/loss
			if (m_profit >= 0)
				inv_msg += getString(R.string.stk_profit);
			else
				inv_msg += getString(R.string.stk_loss);
			inv_msg += ": " + my.my_num_fmt(m_profit);
			inv_msg += ")";
		}
		my.set_ctrl_val(tvStockMsg, inv_msg, (String[][]) null);
	}

	// transaction type
	public void trxSelected()
	{
		String trx_type = my.get_ctrl_val(spTrxType, "", aTrxType);

		// get stock account
		sql = "select SN from ACM_INFO where upd_usn = '" + my.g_usn + "' and acc_type = '60' ";
		String sAccSN = m_db.get_sql_val(sql);

		// Without a stock account, no account is moved and the user gets a toast.
		if (sAccSN.equals(""))
		{
			my.show_toast(this, getString(R.string.stock_no_account), Toast.LENGTH_SHORT);
			return;
		}

		// In add mode a buy selects the stock account as destination and a sale selects it as
		// source.
		if (trx_type.equals(my.INV_STATUS_ONHAND) && m_mode.equals("add"))
			my.set_ctrl_val(spAccDes, sAccSN, aAccDes);

		if (trx_type.equals(my.INV_STATUS_SELL) && m_mode.equals("add"))
			my.set_ctrl_val(spAccSrc, sAccSN, aAccSrc);

		// Choosing the plain type goes back to the first accounts, unless a template or a preset
		// price already chose them.
		if (trx_type.equals(my.INV_STATUS_NOTHING) && m_mode.equals("add") && (!m_template.equals("P")) && (!m_map.containsKey("price")))// reset to 0
		{
			spAccSrc.setSelection(0, false);
			spAccDes.setSelection(0, false);
		}
	}

	public void stockSelected()
	{
		String sVal = my.get_ctrl_val(spStock, "", aStock);

		// In add mode the placeholder clears the lot fields.
		if ((m_mode.equals("add")) && (sVal.equals("") || sVal.equals("0")))
		{
			my.set_ctrl_val(txtInvNo, "", (String[][]) null);
			my.set_ctrl_val(txtInvPrice, "", (String[][]) null);
			my.set_ctrl_val(txtInvQty, "", (String[][]) null);
			return;
		}

		if (sVal.equals("0") || sVal.equals(""))
			return;

		// Update mode keeps the stored lot fields instead of copying from the chosen lot.
		if (m_mode.equals("upd"))
			return;
		sql = "select * from ACM_DATA where sn = '" + sVal + "' ";
		Cursor oCursor = m_db.mydb_query(sql);

		if (oCursor.moveToFirst())
		{
			my.set_ctrl_val(txtInvNo, m_db.get_data(oCursor, "INV_NO"), (String[][]) null);
			my.set_ctrl_val(txtInvPrice, m_db.get_data(oCursor, "INV_PRICE"), (String[][]) null);
			my.set_ctrl_val(txtInvQty, m_db.get_data(oCursor, "INV_QTY"), (String[][]) null);
		}
		// cal_stock recomputes prices and profit from the copied lot values.
		cal_stock();
		m_db.mydb_close_cursor(oCursor);
	}

	// set callback
	public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener()
	{
		public void valueCompleted(Map<String, String> map)
		{
			String ret_value = my.get_map_val(map, "ret_value", "");
			String type = my.get_map_val(map, "type", "");

			// Template or record picks reload the screen with the chosen row; a template pick sets
			// m_template to "P" and a record pick to "T".
			if (type.equals("template_acm_data") || type.equals("record_acm_data"))
			{
				String sSN = my.get_map_val(map, "SN", "0");
				sSN = sSN.equals("") ? "0" : sSN;
				m_map.put("sn", sSN);
				m_sn = Integer.parseInt(sSN);
				m_mode = my.get_map_val(map, "mode", "add");
				m_template = type.equals("template_acm_data") ? "P" : "T";
				set_title();
				init_data();
			}
			else
			{
				// A null m_txt marks the stock percentage picker: 60 becomes m_stk_per 0.6 before
				// the prices are recomputed.
				if (m_txt == null)
				{
					double dblPer = Double.parseDouble(my.my_price(ret_value));
					m_stk_per = (dblPer / 100);
					set_stock_per();
					cal_stock();
					return;
				}// share mode
				// bAppend is false for the description and true for every other field.
				boolean bAppend = (m_txt.equals(txtDesc)) ? false : true;
				if (m_txt != null)
					my.set_append_text(m_txt, ret_value, bAppend);

				// Each field then triggers the same recompute as its focus listener.
				if (m_txt.equals(txtInvPrice) || m_txt.equals(txtInvQty))
					cal_stock();

				if (m_txt.equals(txtPrice) || m_txt.equals(txtRate))
					set_rate_text();

				if (m_txt.equals(txtPriceIn))
					set_rate();

				if (m_txt.equals(txtInvNo))
					cal_stock();
			}
		}
	};

	// set cald callback
	public cald_pick.OnValueCompletedListener mCaldCompListener = new cald_pick.OnValueCompletedListener()
	{

		@Override
		public void valueCompleted(Map<String, String> map)
		{
			String ret_value = my.get_map_val(map, "ret_value", "");
			String type = my.get_map_val(map, "type", "");

			// Only "date" results are handled; m_tv was set before the picker opened.
			if (type.equals("date"))
			{
				m_date = ret_value;// set the date
				my.set_ctrl_val(m_tv, ret_value + " (" + my.my_week(acm_data.this, ret_value) + ")", (String[][]) null);
			}// end of date
		}
	};

	// handle button event listener
	View.OnClickListener btnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			my.my_vibrate(acm_data.this);
			// Any click counts as user input, so onPause may keep a temp row afterwards.
			m_is_user_action = true;

			switch (v.getId())
			{
			case R.id.btnExit:
				exit();
				break;

			case R.id.btnConfig:
				show_popup();
				break;

			case R.id.btnComplete:
			case R.id.btnCancel:
				// Complete and Cancel both close the popup; only Complete saves its fields.
				if (m_pop != null && m_pop.isShowing())
					m_pop.dismiss();
				if (v.getId() == R.id.btnComplete)
					save_ctrls();
				break;

			case R.id.btnDate:
			case R.id.tvDate:
				// "date_mode" = "T" uses the custom date picker, otherwise the system date dialog.
				String show_type = my.get_conf("date_mode", "F");

				if (show_type.equals("T"))
				{
					m_tv = (TextView) acm_data.this.findViewById(R.id.tvDate);
					pick_data("date", m_date, "");
				}
				else
					showDialog(DLG_DATE);
				break;

			case R.id.btnSave:
				// sAction, msg
				if (!(m_template.equals("P")))
					upd_data("upd", "");
				else
					save_template("upd");
				break;

			case R.id.btnAdd:
				upd_data("add", "");
				break;

			case R.id.btnPriceSel:
				m_txt = txtPrice;
				// Every numeric field button records its target in m_txt, which decides the picker
				// title and where mValueCompListener writes the result.
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.btnPriceInSel:
				m_txt = txtPriceIn;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.btnProcSel:
				m_txt = txtProc;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.btnInterestSel:
				m_txt = txtInterest;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.btnInvNoSel:
				m_txt = txtInvNo;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "text");
				break;

			case R.id.btnInvPriceSel:
				m_txt = txtInvPrice;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.btnInvQtySel:
				m_txt = txtInvQty;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.btnRateSel:
				m_txt = txtRate;
				pick_data("num", my.get_ctrl_val(m_txt, "", (String[][]) null), "num");
				break;

			case R.id.lStkPer:
				// A null m_txt tells pick_data and mValueCompListener that the stock percentage is
				// being picked.
				m_txt = null;
				pick_data("num", String.valueOf(m_stk_per * 100), "num");
				break;

			case R.id.btnDescSel:
				m_txt = txtDesc;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_DESC");
				break;

			case R.id.btnProjectSel:
				m_txt = txtProject;
				pick_data("list", my.get_ctrl_val(m_txt, "", (String[][]) null), "P_PROJECT");
				break;

			case R.id.lProc:
				// Locks or unlocks the fee field in step with the auto-fee box, as toggle_ctrls
				// does.
				if (cbProc.isChecked())
				{
					txtProc.setEnabled(false);
					findViewById(R.id.btnProcSel).setEnabled(false);
				}
				else
				{
					txtProc.setEnabled(true);
					findViewById(R.id.btnProcSel).setEnabled(true);
				}
				break;

			case R.id.btnImg:
				open_camera();
				break;

			case R.id.imgGal:
				open_gallery();
				break;

			case R.id.lDesc:
				my.show_dialog(acm_data.this, txtDesc);
				break;

			case R.id.lProject:
				my.show_dialog(acm_data.this, txtProject);
				break;

			case R.id.btnBatch:
				open_batch();
				break;

			case R.id.btnTpl:
				// m_is_active "P" makes the insert in do_upd_data a template row with no postings;
				// it is reset to "T" after the save.
				m_is_active = "P";
				set_title();
				save_template("add");
				break;

			case R.id.btnTplList:
				pick_data("template_acm_data", "", "P");
				break;

			case R.id.btnRecord:
				pick_data("record_acm_data", "", m_date);
				break;

			case R.id.btnERM:
				// The ERM screen gets a fresh add-mode map and is started 100 ms later so the
				// progress indicator can show first.
				Map<String, String> map = new HashMap<String, String>();
				m_obj.setClass(acm_data.this, erm_data.class);
				map.put("app_id", "ERM_DATA");
				map.put("mode", "add");
				erm_data.set_map(map);

				my.show_progress(acm_data.this, getString(R.string.loading), true);
				Runnable post_intent = new Runnable()
				{
					public void run()
					{
						startActivity(m_obj);
					}
				};
				Handler background = new Handler();
				background.postDelayed(post_intent, 100);
				break;
			}// end of switch
		}
	};

	// event listener
	private View.OnFocusChangeListener etListener = new View.OnFocusChangeListener()
	{

		public void onFocusChange(View v, boolean hasFocus)
		{
			// Runs when focus is gained and again when it is lost, so values are recomputed on
			// leaving a field.
			if ((v.equals(txtInvPrice)) || (v.equals(txtInvQty)))
			{
				cal_stock();
				m_is_user_action = true;
			}

			if ((v.equals(txtPrice)) || v.equals(txtRate))
			{
				set_rate_text();
				m_is_user_action = true;
			}

			if (v.equals(txtPriceIn))
			{
				set_rate();
				m_is_user_action = true;
			}

			if (v.equals(txtInvNo))
				cal_stock();
		}
	};

	// target stock
	public RadioGroup.OnCheckedChangeListener funcListener = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// The percentage follows the type: "F" with 60 gives 0.6, "S" with 90 gives 0.9, "N"
			// gives 1.
			m_stock_type = my.get_ctrl_val(group, "", (String[][]) null);

			if (m_stock_type.equals("N"))
				m_stk_per = 1;
			else if (m_stock_type.equals("F"))
				m_stk_per = (m_stk_fin_per) / 100;
			else if (m_stock_type.equals("S"))
				m_stk_per = (m_stk_sl_per) / 100;

			// refresh stock page
			set_stock_per();
			// The lot list is reloaded because it is filtered by type.
			fill_stock();
			cal_stock();
		}
	};

	// keyboard listener
	public View.OnKeyListener keyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			int id = v.getId();

			if ((id == R.id.txtPrice) || (id == R.id.txtRate) || (id == R.id.txtPriceIn) || (id == R.id.txtProc) || (id == R.id.txtInvPrice) || (id == R.id.txtInvQty))
			{
				// block a second decimal point
				if (((keyCode == KeyEvent.KEYCODE_PERIOD) || (keyCode == 190)) && (my.get_ctrl_val(v, "", (String[][]) null).contains(".")))
					return true;
			}

			if (id == R.id.txtPrice)
				set_rate_text();
			// Returning false lets the EditText handle every other key.
			return false;
		}
	};

	// update spinner
	private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			int nId = parent.getId();

			if ((nId == R.id.spAccSrc) || (nId == R.id.spAccDes))
			{
				// An account change may switch stock mode, so toggle_ctrls runs before the new
				// rate is set.
				toggle_ctrls();
				double src_rate = my.get_rate_acc(my.get_ctrl_val(spAccSrc, "", aAccSrc));
				double des_rate = my.get_rate_acc(my.get_ctrl_val(spAccDes, "", aAccDes));
				// The rate is the source account rate over the destination rate; 30 and 1 give 30,
				// which set_rate_text then applies to the in price.
				double ret_rate = src_rate / des_rate; // get the rate
				my.set_ctrl_val(txtRate, my.my_rate_fmt(ret_rate), (String[][]) null);
				set_rate_text();
			}

			if (nId == R.id.spStock)
				stockSelected();

			if (nId == R.id.spTrxType)
				trxSelected();
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 2000 is the img_pick screen started in pick_data, which can also return a date.
		if ((requestCode == 2000) && (resultCode == RESULT_OK))
		{// get image
			String ret_value = data.getStringExtra("ret_value");
			String type = data.getStringExtra("type");

			if (type.equals("date"))
			{
				m_date = ret_value;
				my.set_ctrl_val(m_tv, ret_value + " (" + my.my_week(this, m_date) + ")", (String[][]) null);

				if (m_stock)
					cal_stock(); // refresh
			}
			else if (type.equals("img"))
			{
				// The image is shown when a file name is returned; the returned "img_count" then
				// replaces the local count, and 0 restores the placeholder.
				if (!(ret_value.equals("")) && (ret_value != null))
				{
					String sFile = my.IMG_PATH + ret_value;
					set_image(sFile);
				}
				ret_value = data.getStringExtra("img_count");
				ret_value = (ret_value.equals("")) ? "0" : ret_value;
				m_img_count = Integer.parseInt(ret_value);

				if (m_img_count == 0)
					ivGal.setImageResource(R.drawable.gallery);
			}
		}

		// Request 3000 is the camera from open_camera; success stores m_img_name as a FILE_UPLOAD
		// row.
		if ((requestCode == 3000) && (resultCode == RESULT_OK))
		{// camera
			String msg = "";
			if (!m_img_name.equals(""))
			{
				msg = getString(R.string.complete) + ": " + m_img_name;
				ins_image(m_img_name);
				m_img_count++;
			}
			else
				msg = getString(R.string.fail);
			my.show_toast(this, msg, Toast.LENGTH_SHORT);
		}
	}

	public void ins_image(String sFileName)
	{
		// The row is tied to m_sn, which is 0 for a new entry until do_upd_data moves it to the
		// new sn.
		my.save_image(my.IMG_PATH, sFileName, 100);
		Map<String, String> map = my.get_image_info(my.IMG_PATH + sFileName);
		sql = "insert into FILE_UPLOAD (";
		sql += mydb.g_db_fix_fields + " ";
		sql += ", is_active, sn, app_id, data_sn, file_ext, file_real_name, file_name, file_desc, is_convert, file_size, img_width, img_height, img_time) values (";
		sql += mydb.g_db_fix_values + " ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", 'T' ";
		sql += ", '" + my.gen_min_sn("FILE_UPLOAD") + "' ";
		sql += ", '4' ";
		sql += ", '" + m_sn + "' ";
		sql += ", 'JPG' ";
		sql += ", '" + sFileName + "' ";
		sql += ", '" + sFileName + "' ";
		sql += ", '" + sFileName + "' ";
		sql += ", 'F' ";
		sql += ", '" + my.get_map_val(map, "FILE_SIZE", "0") + "' ";
		sql += ", '" + my.get_map_val(map, "IMG_WIDTH", "0") + "' ";
		sql += ", '" + my.get_map_val(map, "IMG_HEIGHT", "0") + "' ";
		sql += ", '" + my.get_map_val(map, "IMG_TIME", "0") + "' ";
		sql += ")";
		m_db.mydb_exec(sql);

		set_image(my.IMG_PATH + sFileName);
	}

	public void set_image(final String sFile)
	{
		Handler handler = new Handler();
		// The image is decoded one second later on this thread's Handler.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				do_set_image(sFile);
			}
		}, 1000);
	}

	public void do_set_image(String sFile)
	{
		// A file that cannot be decoded shows the gallery placeholder.
		Bitmap myBM = my.decodeFile(sFile, 80);
		if (myBM != null)
			ivGal.setImageBitmap(myBM);
		else
			ivGal.setImageResource(R.drawable.gallery);
	}

	// init the menu
	public void init_menu(final int res_id)
	{
		// Entries are numbered in order: add appears only outside view mode and save only in
		// update mode, so the indexes shift with the mode.
		m_map_menu.clear();
		m_map_menu.put("type", "menu");
		int i = 0;
		if (!m_mode.equals("view"))
		{
			my.add_menu_item(m_map_menu, i, R.string.add, R.drawable.add32);
			i++;
		}

		if (m_mode.equals("upd"))
		{
			my.add_menu_item(m_map_menu, i, R.string.save, R.drawable.comp32);
			i++;
		}
		my.add_menu_item(m_map_menu, i, R.string.date, R.drawable.cald);
		i++;
		my.add_menu_item(m_map_menu, i, R.string.template, R.drawable.template32);
		i++;
		my.add_menu_item(m_map_menu, i, R.string.record, R.drawable.record32);
		i++;
		my.add_menu_item(m_map_menu, i, R.string.com_config, R.drawable.config32);
		i++;
		my.add_menu_item(m_map_menu, i, R.string.batch_run, R.drawable.batch32);
		i++;
		my.add_menu_item(m_map_menu, i, R.string.exit, R.drawable.exit32);
		i++;
		// "count" tells data_pick how many entries were added.
		m_map_menu.put("count", String.valueOf(i));

		// refresh the menu
		if (m_menu == null)
			m_menu = new data_pick(this, mMenuListener, m_map_menu);
		else
			m_menu.load_ctrl(m_map_menu); // reset
		m_menu.show();
	}

	// batch run
	public void open_batch()
	{
		Map<String, String> map = new HashMap<String, String>();
		// Opens the batch screen in update mode for this app, with the current date and sn.
		map.put("app_id", m_app_id);
		map.put("mode", "upd");
		map.put("start_date", m_date);
		map.put("sn", String.valueOf(m_sn));

		batch_run.set_map(map);
		m_obj.setClass(this, batch_run.class);
		startActivityForResult(m_obj, 1010);
	}

	public void open_camera()
	{
		// Makes sure the image folder exists before the camera writes into it.
		File folder = new File(my.IMG_PATH);// check img folder

		if (!folder.isDirectory())
			folder.mkdir();
		String sPath = folder.toString().toLowerCase();
		String sName = folder.getName().toLowerCase();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, sPath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, sName);
		values.put("mime_type", "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by Camera");
		// The file name is the current date and time with ".JPG"; onActivityResult uses it once
		// the camera returns.
		m_img_name = my.my_datetime_cur("yyyyMMddkkmmss");
		m_img_name += ".JPG";
		// The MediaStore row's DATA path points the capture into my.IMG_PATH, and its Uri is
		// passed as EXTRA_OUTPUT.
		values.put(MediaStore.Images.Media.DATA, my.IMG_PATH + m_img_name);
		Uri mImageCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(intent, 3000);
	}

	public void open_gallery()
	{
		Runnable run = new Runnable()
		{
			public void run()
			{
				pick_data("img", "", "");
			}
		};
		my.show_progress(this, getString(R.string.loading), true);
		Handler background = new Handler();
		background.postDelayed(run, 100);
	}

	public void pick_data(String type, String ret_value, String map_id)
	{
		// Dates go to the calendar picker, images to the img_pick activity (request 2000), and
		// everything else to data_pick through my.show_pick.
		if (type.equals("date"))
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("mode", m_mode);
			map.put("type", type);
			map.put("value", ret_value);
			cald_pick.set_map(map);
			my.show_cald(this, mCaldCompListener, map);
		}
		else if (type.equals("img"))
		{
			Intent intent = new Intent(this, img_pick.class);
			Map<String, String> map = new HashMap<String, String>();
			map.put("mode", m_mode);
			map.put("type", type);
			map.put("value", ret_value);
			map.put("map_id", map_id);
			map.put("app_id", "4");
			// img_pick gets app id '4' and this row's sn so it can list the row's images.
			map.put("data_sn", Integer.toString(m_sn));
			img_pick.set_map(map);
			startActivityForResult(intent, 2000);
		}
		else
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("mode", m_mode);
			map.put("type", type);
			map.put("value", ret_value);
			map.put("map_id", map_id);
			String sTitle = "";

			// get title
			if (m_txt == null)
				sTitle = getString(R.string.stk_per);
			else if (m_txt.equals(txtPrice))
				sTitle = getString(R.string.out_price);
			else if (m_txt.equals(txtPriceIn))
				sTitle = getString(R.string.in_price);
			else if (m_txt.equals(txtDesc))
				sTitle = getString(R.string.desc);
			else if (m_txt.equals(txtInterest))
				sTitle = getString(R.string.mny_interest);
			else if (m_txt.equals(txtRate))
				sTitle = getString(R.string.ex_rate);
			else if (m_txt.equals(txtInvNo))
				sTitle = getString(R.string.inv_no);
			else if (m_txt.equals(txtInvPrice))
				sTitle = getString(R.string.inv_price);
			else if (m_txt.equals(txtInvQty))
				sTitle = getString(R.string.inv_qty);
			else if (m_txt.equals(txtProc))
				sTitle = getString(R.string.mny_proc);
			else if (m_txt.equals(txtProject))
				sTitle = getString(R.string.project);

			if (type.equals("template_acm_data") || type.equals("record_acm_data"))
			{
				// Template and record pickers take their title from the string resource named
				// "template" or "record"; the record title adds m_date and the weekday.
				int res_id = this.getResources().getIdentifier(type.replaceAll("_acm_data", "").toLowerCase(), "string", this.getPackageName());
				sTitle = getString(res_id);
				sTitle = (type.equals("record_acm_data")) ? sTitle + ": " + m_date + " (" + my.my_week(this, m_date) + ")" : sTitle;
				map.put("map_id", map_id);
			}
			map.put("title", sTitle);
			my.show_pick(this, mValueCompListener, map); // mValueCompListener
		}
	}

	// item selection
	public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener()
	{
		public void valueCompleted(Map<String, String> map)
		{
			// The chosen entry's "SN" is compared with the string ids passed to add_menu_item.
			int res_id = Integer.parseInt(my.get_map_val(map, "SN", "0"));

			if (res_id == R.string.exit)
				exit();
			if (res_id == R.string.batch_run)
				open_batch();
			if (res_id == R.string.add)
				upd_data("add", "");
			if (res_id == R.string.save)
				upd_data("upd", "");
			if (res_id == R.string.date)
				tvDate.performClick();
			if (res_id == R.string.com_config)
				show_popup();
			if (res_id == R.string.template)
				pick_data("template_acm_data", "", "P");
			if (res_id == R.string.record)
				pick_data("record_acm_data", "", m_date);
		}
	};

	public void set_rate_text()
	{// exchange rate text
		// The in price is out price times rate: 100 at a rate of 30 gives 3000. Empty values fall
		// back to rate 1 and price 0.
		String ex_rate = my.my_price2(txtRate, "1");
		String price = my.my_price2(txtPrice, "0");

		// trim the value
		ex_rate = (ex_rate.equals("")) ? "1" : ex_rate;
		price = (price.equals("")) ? "0" : price;
		txtPriceIn.setText(my.my_num_fmt(Double.parseDouble(price) * Double.parseDouble(ex_rate)));
		set_msg();
	}

	private void set_msg()
	{
		// Shows nothing unless "is_msg_acm_data" is set to something other than "F".
		if (my.get_conf("is_msg_acm_data", "F").equals("F"))
		{
			lMsg.setVisibility(View.GONE);
			return;
		}
		lMsg.setVisibility(View.VISIBLE);
		// Previews both balances after the move: the source BANK_MNY minus the out price and the
		// destination BANK_MNY plus the in price.
		double price_out = Double.parseDouble(my.my_price2(txtPrice, "0"));
		double price_in = Double.parseDouble(my.my_price2(txtPriceIn, "0"));
		sql = "select BANK_MNY from ACM_INFO where sn = '" + my.get_ctrl_val(spAccSrc, "", aAccSrc) + "' ";
		double dblSrc = Double.parseDouble(my.my_price(m_db.get_sql_val(sql))) - price_out;
		sql = "select BANK_MNY from ACM_INFO where sn = '" + my.get_ctrl_val(spAccDes, "", aAccDes) + "' ";
		double dblDes = Double.parseDouble(my.my_price(m_db.get_sql_val(sql))) + price_in;
		String strBalance = "";
		strBalance += getString(R.string.src_acc) + ": " + my.html_font_exp + my.my_num_fmt(dblSrc) + "</font>";
		strBalance += "<br />";
		strBalance += getString(R.string.des_acc) + ": " + my.html_font_rev + my.my_num_fmt(dblDes) + "</font>";
		lMsg.setText(Html.fromHtml(strBalance));
	}

	public void set_rate()
	{// set exchange rate
		String price = my.my_price2(txtPrice, "0");
		String price_in = my.my_price2(txtPriceIn, "0");

		// The rate is derived only when both prices are non-empty and non-zero, which keeps a zero
		// out of the division.
		if (((price != null) && (price_in != null)) && ((!price.equals("")) && (!price_in.equals(""))) && ((!price.equals("0")) && (!price_in.equals("0"))))
		{
			double d_price_out = Double.parseDouble(price);
			double d_price_in = Double.parseDouble(price_in);
			// The rate is in over out: 3000 in for 100 out gives 30.
			txtRate.setText(my.my_rate_fmt(d_price_in / d_price_out));
		}// end of control off
	}

	// cal show date
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DLG_DATE:
			// The system date dialog starts from m_year, m_month and m_day.
			return new DatePickerDialog(this, mDateSetListener, m_year, m_month, m_day);
		}
		return null;
	}

	// date listener
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// monthOfYear counts from 0, so 1 is added and every part is zero-padded into
			// "yyyy-MM-dd".
			m_date = String.format("%04d", year) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
			tvDate.setText(m_date + " (" + my.my_week(acm_data.this, m_date) + ")");

			// Only stock mode recomputes on a date change, since the interest depends on the
			// dates.
			if (m_stock)
				cal_stock(); // refresh stock
		}
	};

	/***************************
	 * gesture listener
	 ***************************/
	private ArrayList<Point> m_pts = new ArrayList<Point>();

	/**
	 * Each touch-down starts a new circle path when the circle gesture is on.
	 */
	public boolean onDown(MotionEvent e)
	{
		if (m_ges_func && my.is_ges_circle)
			m_pts.clear();
		return false;
	}

	public void onLongPress(MotionEvent e)
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Scroll points build the path that dispatchTouchEvent tests on finger-up.
		if (m_ges_func && my.is_ges_circle)
			m_pts.add(new Point((int) e2.getX(), (int) e2.getY()));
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

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
	{
		// e1 DOWN
		// e2 UP
		String swipe_mode = "";
		// The detector can give a null first event, so both events are checked first.
		if ((e1 == null) || (e2 == null))
			return false;

		if (!m_ges_func)
			return false;
		// my.detect_swipe returns a name for the swipe, or "" for none.
		swipe_mode = my.detect_swipe(e1, e2, vx, vy); // detect the swipe
		if (swipe_mode.equals(""))
			return false;

		if (swipe_mode.equals("SWIPE_UL"))
		{
			my.start_activity(this, -1); // up left
			return true;
		}
		else if (swipe_mode.equals("SWIPE_UR"))
		{
			my.start_activity(this, 1); // up right
			return true;
		}
		else if (swipe_mode.equals("SWIPE_DL"))
		{
			my.show_pick_page(this);
			return true;
		}
		else if (swipe_mode.equals("SWIPE_DR"))
		{
			if (my.is_ges_dr)
			{
				exit();
				return true;
			}
		}
		else if (swipe_mode.equals("SWIPE_LEFT"))
			return false;
		else if (swipe_mode.equals("SWIPE_RIGHT"))
		{
			if (my.is_ges_menu)
			{
				// A right swipe sends a MENU key-down, which onKeyDown turns into init_menu.
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU).dispatch(this);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
	{
		// On finger-up, a path that passes my.is_circle ends the screen through exit before the
		// detector sees the event.
		if ((me.getAction() == MotionEvent.ACTION_UP) && (m_ges_func) && (my.is_ges_circle))
		{
			if (my.is_circle(m_pts, my.ges_tolerance))
			{
				exit(); // circle to finish
				return true;
			}
		}
		if (m_gesture != null)
		{
			// Events the detector consumes do not reach the views; all others go through the
			// normal dispatch.
			if (m_gesture.onTouchEvent(me))
				return true;
			else
				return super.dispatchTouchEvent(me);
		}
		else
			return super.dispatchTouchEvent(me);
	}
}// end of class
