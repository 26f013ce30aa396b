/*
 * Static helpers shared by the app's screens, with all of their state held in static fields: the
 * settings cache g_conf, the logged-in g_usn, the page stack act_map with act_pos, and the single
 * progress dialog kept in dordetec.pd. check_login or init fills the cache and calls reset_flags,
 * so these must run before the helpers that read settings or bind g_usn to upd_usn in their SQL.
 * The data helpers run SQL on dordetec.db and book balance changes through its upd_data_trans,
 * reversing a booking when they delete or move a record. The network helpers post forms, multipart
 * bodies or JSON to URLs built from one base in the static block, and most of them return null,
 * false or error text instead of throwing.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class my {

	// application
	public static final String		SYS_NAME				= "AHYA";
	public static final String		STR_PKG					= "com.dordetec";
	public static final String		APP_PKG_NAME			= "com.dordetec";
	public static final String		WGT_PKG_NAME			= "com.dordetec.widget";
	public static final String		STR_IDA					= "dordetec";
	public static final String		API_KEY					= "YOUR_MAPS_API_KEY";
	public static final String		API_KEY_DEBUG			= "YOUR_MAPS_API_KEY_DEBUG";
	// usn and key that the version check (CTRL_CHK) and the feedback send when no user is logged in;
	// the stand-in server (standin.AppServer) checks no key for either call
	public static final String		DEF_UPD_USN				= "0";
	public static final String		DEF_UKEY				= "guest";

	// paths, all under external storage
	public static final String		APP_PATH;
	public static final String		DB_PATH;
	public static final String		IMG_PATH;
	public static final String		OCR_PATH;
	public static final String		TMP_PATH;
	public static final String		EXP_PATH;
	public static final String		APP_LOG_FILE;

	// server, one base url from the system property dordetec.server
	public static final String		URL_APP;
	public static final String		URL_APP_MGT;
	public static final String		URL_JSON_SYNC;
	public static final String		URL_FILE_MGT;
	public static final String		URL_FILE;
	public static final String		URL_FILE_PATH;
	public static final String		URL_FILE_PATH_IMG;
	public static final String		URL_OCR_MGT;
	public static final String		URL_FEEDBACK;
	public static final String		URL_PDA;
	public static final String		URL_CHANGELOG;
	public static final String		URL_INV_API;

	static {
		// Every path ends in a slash, so callers append a file name directly, as img_pick does
		// with IMG_PATH plus the stored file name.
		String sRoot = Environment.getExternalStorageDirectory().getPath() + "/dordetec/";
		APP_PATH		= sRoot;
		DB_PATH			= sRoot + "database/";
		IMG_PATH		= sRoot + "images/";
		OCR_PATH		= sRoot + "ocr/";
		TMP_PATH		= sRoot + "tmp/";
		EXP_PATH		= sRoot + "export/";
		APP_LOG_FILE	= sRoot + "dordetec.log";

		// The base comes from the JVM system property dordetec.server, with a built-in default;
		// the slash added below lets each endpoint name be appended as is, and the three file URLs
		// end in a slash because a file name follows them.
		String sBase = System.getProperty("dordetec.server", "http://127.0.0.1:8765/");
		if (!sBase.endsWith("/"))
			sBase += "/";
		URL_APP				= sBase + "app";
		URL_APP_MGT			= sBase + "app_mgt";
		URL_JSON_SYNC		= sBase + "json_sync";
		URL_FILE_MGT		= sBase + "file_mgt";
		URL_FILE			= sBase + "file/";
		URL_FILE_PATH		= sBase + "file_path/";
		URL_FILE_PATH_IMG	= sBase + "file_path/img/";
		URL_OCR_MGT			= sBase + "ocr_mgt";
		URL_FEEDBACK		= sBase + "feedback";
		URL_PDA				= sBase + "pda";
		URL_CHANGELOG		= sBase + "changelog";
		URL_INV_API			= sBase + "inv_api";
	}

	// protocol
	public static final String		WS_METHOD				= "sync_data";
	public static final String		SM_CTRL_CHK				= "CTRL_CHK";
	public static final String		SM_TRX_ADD				= "TRX_ADD";
	public static final String		SM_TRX_UPD				= "TRX_UPD";
	public static final String		SM_TRX_UPD_COMP			= "TRX_UPD_COMP";
	public static final String		SM_L2S_ADD				= "L2S_ADD";
	public static final String		SM_L2S_UPD				= "L2S_UPD";
	public static final String		SM_S2L_UPD				= "S2L_UPD";
	public static final String		RC_SUCCESS				= "SUCCESS";
	public static final String		RC_UPD					= "UPDATED";
	public static final String		RC_AUTH_FAIL			= "AUTH_FAIL";
	public static final String		REG_LOGIN				= "login";
	public static final String		REG_REGISTER			= "register";
	public static final String		REG_CHGPWD				= "chgpwd";
	public static final String		REG_FGTPWD				= "fgtpwd";
	public static final String		STAT_OK					= "OK";
	public static final String		STAT_FAIL				= "FAIL";

	// activity results
	public static final String		ACT_INIT_DATA			= "init_data";
	public static final String		ACT_LOGOUT				= "logout";
	public static final String		ACT_RESET				= "reset";

	// codes stored in the database
	public static final String		ACC_TYPE_STOCK			= "60";
	public static final String		ACC_TYPE_CREDIT			= "30";
	/**
	 * Lot states kept in inv_status: del_acm_data and stock_transfer move rows between them, and
	 * -1 marks a row that no longer counts as a stock lot.
	 */
	public static final String		INV_STATUS_NOTHING		= "-1";
	public static final String		INV_STATUS_ONHAND		= "0";
	public static final String		INV_STATUS_COMPLETE		= "1";
	public static final String		INV_STATUS_SELL			= "2";
	public static final String		INV_TYPE_PROC			= "proc";
	public static final String		INV_TYPE_STK_PROFIT		= "profit";
	public static final String		INV_TYPE_STK_LOSS		= "loss";
	/**
	 * get_def_cat_item compares this with lower(c.app_id), so the value must stay lower case.
	 */
	public static final String		CAT_APP_ID_ERM			= "erm_data";
	public static final String		CAT_APP_ID_MAP			= "map_data";
	/**
	 * Used as the prefix of map ids such as BATCH.ERM_DATA; del_links compares it with
	 * upper(map_id), so it must stay upper case.
	 */
	public static final String		MAP_ID_BATCH			= "BATCH";
	public static final String		MAP_ID_FAV				= "HOME.FAV";
	public static final String		MAP_ID_FIELD			= "P_FIELD";
	public static final String		MAP_ID_QRY_TEMPLATE		= "QRY.TEMPLATE";
	public static final String		MAP_ID_STK_PER			= "STK.PER";
	/**
	 * sync_tables, is_data_sync and purge_disabled_data read their table list from the APP_MAP
	 * rows with this map_id.
	 */
	public static final String		MAP_ID_SYNC_ITEM		= "SYNC.ITEM";
	public static final String		MAP_ID_SYNC_ITEM_DEF	= "SYNC.ITEM.DEF";
	public static final String		ABS_SYNC_TIME			= "2000-01-01 00:00:00";

	// limits
	public static final int			MAX_DAY					= 31;
	public static final int			MAX_DEVICE				= 9;
	/**
	 * get_fields appends VAL_01 to VAL_20 to the raw ERM columns from this limit.
	 */
	public static final int			MAX_FIELDS				= 20;

	// session and settings
	// per-user settings cache; keys are stored lower-cased (get_conf, set_conf)
	private static Map<String, String> g_conf = new HashMap<String, String>();
	/**
	 * Empty while logged out; check_login sets it and init clears it, and most queries bind it to
	 * upd_usn, so rows of other users on the device stay out of view.
	 */
	public static String			g_usn					= "";
	public static String			gesture_func			= "";
	public static double			ges_tolerance			= 0.35;
	public static float				btn_font_size			= 15;
	/**
	 * act_pos is the index of the current entry, -1 while the stack is empty; push_act_map,
	 * set_act_pos and start_activity_pos are the only shown writers.
	 */
	public static ArrayList<Map<String, String>> act_map	= new ArrayList<Map<String, String>>();
	public static int				act_pos					= -1;

	// display settings, loaded from conf by reset_flags
	public static String			html_font_info			= "<font color=\"#0000ff\">";
	public static String			html_font_exp			= "<font color=\"#ff0000\">";
	public static String			html_font_rev			= "<font color=\"#0000ff\">";
	public static String			html_font_hili			= "<font color=\"#ff0000\">";
	public static float				popup_font_size			= 16;
	public static boolean			is_portrait				= false;
	public static boolean			is_btn_top				= false;
	public static boolean			is_pick_all				= false;
	public static boolean			is_tpl_name				= false;
	public static boolean			is_show_cury			= false;
	public static boolean			show_erm_today			= false;

	// gesture settings
	public static boolean			is_ges_circle			= false;
	public static boolean			is_ges_dr				= false;
	public static boolean			is_ges_menu				= false;
	public static boolean			is_ges_page				= false;
	public static boolean			is_ges_recycle_config	= false;

	public static boolean			is_debug				= false;

	// the context whose progress dialog dordetec.pd holds
	private static Context			pd_owner				= null;

	// protocol fields that every sync request carries besides the table columns
	private static final List<String> g_sync_fields = Arrays.asList("U_KEY", "SYNC_MODE", "SYNC_TIME", "P_APP_ID", "IS_FORCE", "PDA_OS", "PDA_OS_VER", "SYNC_MODE_DATA", "STK_RESET");
	private static final List<String> g_fix_fields = Arrays.asList("REC_USN", "UPD_USN", "REC_TIME", "UPD_TIME");
	//================================================================ db helpers
	private static String db_val(String pSql, String... pArgs){
		// A missing result becomes "", so callers test for "" instead of null.
		String sRet = dordetec.db.get_arg_val(pSql, pArgs);

		return sRet == null ? "" : sRet;
	}

	private static double db_num(String pSql, String... pArgs){
		String s = db_val(pSql, pArgs);

		// "" (no row or a null aggregate such as sum over no rows) counts as 0.
		return s.equals("") ? 0 : Double.parseDouble(s);
	}

	private static void db_exec(String pSql, Object... pArgs){
		dordetec.db.db.execSQL(pSql, pArgs);
	}

	private static String num_str(double pVal){
		// Drops a trailing ".0" without switching to exponent form: 1500.0 gives "1500" and 12.50
		// gives "12.5".
		return BigDecimal.valueOf(pVal).stripTrailingZeros().toPlainString();
	}

	//================================================================ data
	public static String gen_min_sn(String pTable){
		// The minimum is capped at 0 and then lowered by one: an empty table or a minimum of 5
		// gives -1, and a minimum of -3 gives -4.
		String s = db_val("select min(cast(sn as integer)) from " + pTable);
		long lMin = s.equals("") ? 0 : Math.min(Long.parseLong(s), 0);

		// local rows get negative sn until the server gives them a real one
		return String.valueOf(lMin - 1);
	}

	public static String get_min_sn(String pTable){
		String s = db_val("select min(cast(sn as integer)) from " + pTable);

		// Unlike gen_min_sn, returns the minimum itself, which may be positive, and "0" when the
		// table is empty.
		return s.equals("") ? "0" : s;
	}

	public static String gen_max_data(String pTable, String pField, String pWhere){
		// pWhere is appended raw after the upd_usn filter, so it must start with "and" or be
		// empty; a maximum of 41 gives "42" and no row gives "".
		String s = db_val("select max(cast(" + pField + " as integer)) from " + pTable + " where upd_usn = ? " + pWhere, g_usn);

		return s.equals("") ? "" : String.valueOf(Long.parseLong(s) + 1);
	}

	public static void add_count(String pTable, String pSn){
		String sCol = pTable.equalsIgnoreCase("APP_MAP") ? "map_order" : "i_order";

		// APP_MAP keeps its counter in map_order, other tables in i_order; an empty or null
		// counter counts as 0, so the first hit stores 1.
		db_exec("update " + pTable + " set " + sCol + " = ifnull(nullif(" + sCol + ", ''), 0) + 1 where sn = ? ", pSn);
	}

	public static void del_temp_data(String pTable){
		// Draft rows carry sn '0'; only the current user's drafts are removed.
		db_exec("delete from " + pTable + " where sn = '0' and upd_usn = ? ", g_usn);
	}

	public static void disable_data(String pTable, String pSn){
		// A soft delete: the row stays, with a fresh upd_time, so the next sync can pass the
		// change on before purge_disabled_data removes it.
		db_exec("update " + pTable + " set is_active = 'F', upd_time = " + mydb.g_datetime_now + " where sn = ? ", pSn);
	}

	// disable the batch entry and the pictures of a deleted record
	private static void del_links(String pTable, String pSn){
		// Stops the recurring entries that repeat this record (map_val holds its sn);
		// upper(map_id) lets a lower-case stored map id still match.
		db_exec("update APP_MAP set is_active = 'F', upd_time = " + mydb.g_datetime_now + " where is_active = 'T' and map_val = ? and upd_usn = ? and upper(map_id) = ? ",
				pSn, g_usn, MAP_ID_BATCH + "." + pTable);

		// App id 4 stands for ACM_DATA and 36 for ERM_DATA, as in img_pick; the files go from disk
		// at once while their rows are only disabled.
		Cursor c = dordetec.db.db.rawQuery("select SN, FILE_NAME from FILE_UPLOAD where app_id = ? and data_sn = ? and upd_usn = ? ",
				new String[]{pTable.equals("ACM_DATA") ? "4" : "36", pSn, g_usn});
		while (c.moveToNext()){
			new File(IMG_PATH + dordetec.db.get_data(c, "FILE_NAME")).delete();
			disable_data("FILE_UPLOAD", dordetec.db.get_data(c, "SN"));
		}
		dordetec.db.mydb_close_cursor(c);
	}

	public static void del_erm_data(String pSn, boolean pTrans){
		// An empty sn or the draft sn "0" has nothing booked to undo.
		if (pSn == null || pSn.equals("") || pSn.equals("0"))
			return;

		String sql = "select a.IS_ACTIVE, a.MNY_PRICE, a.ACC_ID, c.CAT_TYPE ";
		sql += "from ERM_DATA a, APP_ITEM b, APP_CAT c ";
		sql += "where a.sn = ? and a.item_id = b.sn and b.cat_id = c.sn ";
		// Joins item and category, so a record whose item or category is gone yields no row, keeps
		// sActive "" and is left untouched.
		Cursor c = dordetec.db.db.rawQuery(sql, new String[]{pSn});
		String sActive = "", sPrice = "0", sAcc = "0", sType = "";
		if (c.moveToFirst()){
			sActive = dordetec.db.get_data(c, "IS_ACTIVE");
			sPrice = dordetec.db.get_data(c, "MNY_PRICE");
			sAcc = dordetec.db.get_data(c, "ACC_ID");
			sType = dordetec.db.get_data(c, "CAT_TYPE");
		}
		dordetec.db.mydb_close_cursor(c);

		if (sActive.equals("") || sActive.equals("F"))
			return;

		// The first update retires the record and clears its stock mark; the second retires the
		// rows in state 'L' that point at it through inv_rsn.
		db_exec("update ERM_DATA set inv_status = '-1', is_active = 'F', upd_time = " + mydb.g_datetime_now + " where sn = ? ", pSn);
		db_exec("update ERM_DATA set is_active = 'F', upd_time = " + mydb.g_datetime_now + " where is_active = 'L' and inv_rsn = ? ", pSn);

		// reverse the booking: expense gave money back, revenue takes it away
		if (pTrans && (sActive.equals("T") || sActive.equals("I"))){
			// my_price turns an empty or malformed amount into "0", so the parse cannot fail.
			double dPrice = Double.parseDouble(my_price(sPrice));
			// Reverses the original booking: an expense of 300 puts 300 back on its account, a
			// revenue of 300 takes 300 off.
			dordetec.db.upd_data_trans("ins", "ERM_DATA", Integer.parseInt(pSn), Integer.parseInt(sAcc), sType.equals("1") ? -dPrice : dPrice);
		}

		del_links("ERM_DATA", pSn);
	}

	public static void del_acm_data(String pSn, boolean pTrans){
		if (pSn == null || pSn.equals("") || pSn.equals("0"))
			return;

		// The whole ACM row, so both accounts, the amounts and the linked fee and profit sn are at
		// hand after the row is disabled.
		Map<String, String> mp = dordetec.db.get_table_data("ACM_DATA", pSn);
		String sActive = get_map_val(mp, "IS_ACTIVE", "");
		if (sActive.equals("") || sActive.equals("F"))
			return;

		db_exec("update ACM_DATA set is_active = 'F', upd_time = " + mydb.g_datetime_now + " where sn = ? ", pSn);

		if (pTrans && sActive.equals("T")){
			double dPrice = Double.parseDouble(my_price(get_map_val(mp, "MNY_PRICE", "0")));
			double dInt = Double.parseDouble(my_price(get_map_val(mp, "MNY_INTEREST", "0")));
			double dPriceIn = Double.parseDouble(my_price(get_map_val(mp, "MNY_PRICE_IN", "0")));
			int iSn = Integer.parseInt(pSn);
			// A transfer of 1000 with 15 interest that delivered 1000 gives the source 1015 back
			// and takes 1000 from the destination.
			dordetec.db.upd_data_trans("ins", "ACM_DATA", iSn, Integer.parseInt(get_map_val(mp, "ACC_ID_SRC", "0")), dPrice + dInt);
			dordetec.db.upd_data_trans("ins", "ACM_DATA", iSn, Integer.parseInt(get_map_val(mp, "ACC_ID_DES", "0")), -dPriceIn);
		}

		// The fee and profit entries go with the transfer; an empty sn returns at once in
		// del_erm_data.
		del_erm_data(get_map_val(mp, "PROC_RSN", ""), pTrans);
		del_erm_data(get_map_val(mp, "PROFIT_RSN", ""), pTrans);

		String sStatus = get_map_val(mp, "INV_STATUS", "");
		// Each sale deleted here runs the INV_STATUS_SELL branch below against this lot in turn.
		if (sStatus.equals(INV_STATUS_COMPLETE)){
			// a sold-out lot takes its sales with it
			Cursor c = dordetec.db.db.rawQuery("select SN from ACM_DATA where inv_rsn = ? and is_active = 'T' ", new String[]{pSn});
			while (c.moveToNext())
				del_acm_data(dordetec.db.get_data(c, "SN"), pTrans);
			dordetec.db.mydb_close_cursor(c);
		}
		else if (sStatus.equals(INV_STATUS_SELL)){
			// give the sold quantity back to its lot
			String sLot = get_map_val(mp, "INV_RSN", "");
			// A sold-out lot goes back to on hand; otherwise its quantity grows by the sale, so a
			// lot holding 600 after a sale of 400 returns to 1000.
			if (db_val("select inv_status from ACM_DATA where sn = ? ", sLot).equals(INV_STATUS_COMPLETE))
				db_exec("update ACM_DATA set inv_status = ?, upd_time = " + mydb.g_datetime_now + " where sn = ? ", INV_STATUS_ONHAND, sLot);
			else
				db_exec("update ACM_DATA set inv_qty = ?, upd_time = " + mydb.g_datetime_now + " where sn = ? ",
						String.valueOf(cal_stock_onhand(sLot, "0") + (int) Double.parseDouble(my_price(get_map_val(mp, "INV_QTY", "0")))), sLot);
		}

		del_links("ACM_DATA", pSn);
	}

	public static int cal_stock_onhand(String pLotSn, String pQty){
		// Lot quantity less pQty, cut to a whole number: a lot of "1,000" and pQty "250" gives
		// 750; pQty "0" gives the lot quantity itself.
		double dLot = Double.parseDouble(my_price(db_val("select inv_qty from ACM_DATA where sn = ? ", pLotSn)));

		return (int) (dLot - Double.parseDouble(my_price(pQty)));
	}

	public static double cal_stock_int(double pPrincipal, double pRate, String pFrom, String pTo){
		// An unparseable date on either side gives no interest.
		Calendar cFrom = to_cal(pFrom), cTo = to_cal(pTo);
		if (cFrom == null || cTo == null)
			return 0;

		// A to-date before the from-date counts as 0 days; interest is simple, on a 365-day year
		// and rounded: 100000 at 0.0665 for 30 days gives 546.575, rounded to 547.
		int iDays = Math.max(0, day_diff(cFrom, cTo));

		return Math.round(pPrincipal * pRate * iDays / 365);
	}

	public static double cal_stock_proc(double pAmount, boolean pIsBuy){
		String sDis = get_conf("stk_proc_discount", "100");
		// The discount is a percentage; a non-numeric setting counts as no discount (100).
		double dDis = is_number(sDis) ? Double.parseDouble(sDis) : 100;

		// broker fee 0.1425 % times the user's discount, rounded as acm_data's setting proc_type says
		// (A round, B down, C up), plus 0.3 % transaction tax when selling
		double dFee = pAmount * 0.001425 * dDis / 100;
		String sType = get_conf("proc_type", "B");
		// Example with amount 100000 and discount 100: the fee 142.5 becomes 143 for A or C and
		// 142 for B; a sale adds floor(300), so a type-B sale costs 442.
		double dRet = sType.equals("A") ? Math.round(dFee) : sType.equals("C") ? Math.ceil(dFee) : Math.floor(dFee);
		if (!pIsBuy)
			dRet += Math.floor(pAmount * 0.003);

		return dRet;
	}

	public static Map<String, String> get_stock_info(String pCode){
		// Returns null for an unknown or inactive code; the keys are the lower-case inv_ names
		// that the stock screens use.
		Cursor c = dordetec.db.db.rawQuery("select STK_CODE, STK_NAME, PRICE from APP_STOCK where stk_code = ? and is_active = 'T' ", new String[]{pCode});
		Map<String, String> mp = null;

		if (c.moveToFirst()){
			mp = new HashMap<String, String>();
			mp.put("inv_no", dordetec.db.get_data(c, "STK_CODE"));
			mp.put("inv_name", dordetec.db.get_data(c, "STK_NAME"));
			mp.put("inv_price", dordetec.db.get_data(c, "PRICE"));
		}
		dordetec.db.mydb_close_cursor(c);

		return mp;
	}

	public static Map<String, Double> get_stk_per(){
		Map<String, String> mv = dordetec.db.get_map_var(MAP_ID_STK_PER, "");
		Map<String, Double> mp = new HashMap<String, Double>();
		// Each row maps a result key to its APP_MAP column and default; a missing or non-numeric
		// column falls back to the default.
		String[][] a = {{"fin_per", "MAP_VAL", "60"}, {"sl_per", "MAP_NAME_01", "90"}, {"fin_int", "MAP_NAME_02", "6.65"}, {"sl_int", "MAP_NAME_03", "0.2"}};

		for (int i = 0; i < a.length; i++){
			String s = get_map_val(mv, a[i][1], "");
			mp.put(a[i][0], Double.valueOf(is_number(s) ? s : a[i][2]));
		}

		return mp;
	}

	public static Map<String, String> get_rate(){
		Map<String, String> mp = new HashMap<String, String>();
		// The currency name comes from the MAP_NAME_ column of the current language, and the left
		// join keeps currencies that have no name row.
		String sql = "select a.CURY_CODE, a.CASH_IN, b.MAP_NAME_" + get_lang_idx() + " CURY_NAME ";
		sql += "from APP_CURY a left join APP_MAP b on b.map_val = a.cury_code and b.map_id = 'ACM.ACC_CURY' and b.is_active = 'T' ";
		sql += "where a.is_active = 'T' ";
		Cursor c = dordetec.db.mydb_query(sql);

		while (c.moveToNext()){
			String sCode = dordetec.db.get_data(c, "CURY_CODE");
			// Two entries per currency: the code maps to its CASH_IN rate and code plus ".NAME" to
			// its display name.
			mp.put(sCode, dordetec.db.get_data(c, "CASH_IN"));
			mp.put(sCode + ".NAME", dordetec.db.get_data(c, "CURY_NAME"));
		}
		dordetec.db.mydb_close_cursor(c);

		return mp;
	}

	public static double get_ex_rate(){
		// The rate of the functional currency (conf func_cury); a missing, non-numeric, zero or
		// negative rate gives 1, so callers can divide by it.
		String s = db_val("select CASH_IN from APP_CURY where cury_code = ? ", get_conf("func_cury", ""));
		double d = is_number(s) ? Double.parseDouble(s) : 0;

		return d > 0 ? d : 1;
	}

	public static double get_rate_acc(String pAccSn){
		// Converts an account's currency into the functional one: an account rate of 30 over a
		// functional rate of 1 gives 30; an account without a usable rate gives 1.
		String s = db_val("select b.CASH_IN from ACM_INFO a, APP_CURY b where a.sn = ? and b.cury_code = a.acc_cury ", pAccSn);

		if (!is_number(s) || Double.parseDouble(s) <= 0)
			return 1;

		return Double.parseDouble(s) / get_ex_rate();
	}

	public static Map<String, String> get_budget(int pYear, String pType, int pFrom, int pTo){
		Map<String, String> mp = new HashMap<String, String>();
		// Shared tail of both queries: active category budgets (bgt_type C) of the user for one
		// year.
		String sWhere = "from ERM_BGT where is_active = 'T' and bgt_type = 'C' and upd_usn = ? and bgt_year = ? ";
		String sYear = String.valueOf(pYear);

		if (pType.equals("M")){
			double dTot = 0;
			int iDays = 0;
			// "M" returns one entry per month key "01".."12" plus avg_exp_day: the budget over the
			// days of those months, so January and February of a non-leap year divide by 59.
			for (int m = pFrom; m <= pTo; m++){
				String sMon = String.format("%02d", m);
				double d = db_num("select sum(bgt_" + sMon + ") " + sWhere, g_usn, sYear);
				mp.put(sMon, num_str(d));
				dTot += d;
				Calendar c = Calendar.getInstance();
				// Calendar months are 0-based, hence m - 1.
				c.set(pYear, m - 1, 1);
				iDays += c.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			mp.put("avg_exp_day", num_str(iDays > 0 ? dTot / iDays : 0));
		}
		else if (pType.equals("C")){
			// Builds "0 + ifnull(bgt_01, 0) + ifnull(bgt_02, 0)" for months 1 to 2, so an empty
			// month range sums to 0 and a null month adds nothing.
			String sSum = "0";
			for (int m = pFrom; m <= pTo; m++)
				sSum += " + ifnull(bgt_" + String.format("%02d", m) + ", 0)";
			Cursor c = dordetec.db.db.rawQuery("select CAT_ID, sum(" + sSum + ") BGT " + sWhere + "group by cat_id ", new String[]{g_usn, sYear});
			while (c.moveToNext())
				mp.put(dordetec.db.get_data(c, "CAT_ID"), num_str(c.getDouble(1)));
			dordetec.db.mydb_close_cursor(c);
		}

		return mp;
	}

	public static Map<String, String> get_erm_sum(Calendar pDate, String pCatId, boolean pIsYear){
		Map<String, String> mp = new HashMap<String, String>();
		String sStart = my_date_period(pDate, true, pIsYear);
		String sEnd = my_date_period(pDate, false, pIsYear);
		String sDay = new SimpleDateFormat("yyyy-MM-dd").format(pDate.getTime());
		// Converts each amount into the functional currency; an empty or null ex_rate counts as 1.
		String sPrice = "a.mny_price * ifnull(nullif(a.ex_rate, ''), 1)";

		// The first sum covers the period, the second only rows on pDate's own day; that day is
		// the first placeholder, so it leads the argument list.
		String sql = "select c.CAT_TYPE, sum(" + sPrice + "), sum(case when substr(a.mny_date, 1, 10) = ? then " + sPrice + " else 0 end) ";
		sql += "from ERM_DATA a, APP_ITEM b, APP_CAT c ";
		sql += "where a.item_id = b.sn and b.cat_id = c.sn ";
		sql += "and a.is_active in ('T', 'L') and a.upd_usn = ? ";
		sql += "and substr(a.mny_date, 1, 10) between ? and ? ";
		// The argument order follows the placeholders: day, user, period start and end, then the
		// optional category.
		ArrayList<String> alArg = new ArrayList<String>(Arrays.asList(sDay, g_usn, sStart, sEnd));
		if (pCatId != null && !pCatId.equals("")){
			sql += "and c.sn = ? ";
			alArg.add(pCatId);
		}
		sql += "group by c.cat_type ";

		double dRev = 0, dExp = 0, dRevDay = 0, dExpDay = 0;
		Cursor c = dordetec.db.db.rawQuery(sql, alArg.toArray(new String[0]));
		while (c.moveToNext()){
			// CAT_TYPE "1" is revenue; every other type is added to expenses.
			if (dordetec.db.get_data(c, "CAT_TYPE").equals("1")){
				dRev += c.getDouble(1);
				dRevDay += c.getDouble(2);
			}
			else {
				dExp += c.getDouble(1);
				dExpDay += c.getDouble(2);
			}
		}
		dordetec.db.mydb_close_cursor(c);

		// days of the period so far (the whole period when it is over)
		Calendar cStart = to_cal(sStart), cEnd = to_cal(sEnd), cDay = to_cal(sDay);
		int iDays = 1;
		if (cStart != null && cEnd != null && cDay != null)
			iDays = day_diff(cStart, cDay.after(cEnd) ? cEnd : cDay) + 1;

		mp.put("rev", num_str(dRev));
		mp.put("exp", num_str(dExp));
		mp.put("revtoday", num_str(dRevDay));
		mp.put("exptoday", num_str(dExpDay));
		// If any date fails to parse, iDays stays 1 and the average is the whole expense.
		mp.put("avg_exp", num_str(iDays > 0 ? dExp / iDays : dExp));

		return mp;
	}

	// billing cycle of a card: from the day after last month's cut-off day to this month's
	private static String[] card_cycle(Calendar pDate, String pCutDate){
		// Cut-off 15 gives a cycle from day 16 of the previous month to day 15 of pDate's month,
		// whatever day pDate is; 0 or a non-number means month end, so the cycle is pDate's whole
		// month.
		int iCut = is_number(pCutDate) ? (int) Double.parseDouble(pCutDate) : 0;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cEnd = (Calendar) pDate.clone();
		Calendar cStart = (Calendar) pDate.clone();

		cEnd.set(Calendar.DAY_OF_MONTH, 1);
		cStart.set(Calendar.DAY_OF_MONTH, 1);
		cStart.add(Calendar.MONTH, -1);
		int iMax = cEnd.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A cut-off beyond the month's length is clamped, so 31 in a 30-day month ends on day 30.
		cEnd.set(Calendar.DAY_OF_MONTH, (iCut < 1 || iCut > iMax) ? iMax : iCut);
		iMax = cStart.getActualMaximum(Calendar.DAY_OF_MONTH);
		cStart.set(Calendar.DAY_OF_MONTH, (iCut < 1 || iCut > iMax) ? iMax : iCut);
		// The previous cut-off day belongs to the previous cycle, so this one starts the day
		// after.
		cStart.add(Calendar.DATE, 1);

		return new String[]{f.format(cStart.getTime()), f.format(cEnd.getTime())};
	}

	public static Map<String, String> get_erm_data(Calendar pDate, String pAccSn, String pCutDate){
		Map<String, String> mp = new HashMap<String, String>();
		String[] aCycle = card_cycle(pDate, pCutDate);

		// Signed total of the account's records in the cycle: revenue adds and expenses subtract,
		// counting states T and I.
		String sql = "select sum(case when c.cat_type = '1' then a.mny_price else -a.mny_price end) ";
		sql += "from ERM_DATA a, APP_ITEM b, APP_CAT c ";
		sql += "where a.item_id = b.sn and b.cat_id = c.sn ";
		sql += "and a.is_active in ('T', 'I') and a.acc_id = ? ";
		sql += "and substr(a.mny_date, 1, 10) between ? and ? ";

		mp.put("price", db_val(sql, pAccSn, aCycle[0], aCycle[1]));
		mp.put("start", aCycle[0]);
		mp.put("end", aCycle[1]);

		return mp;
	}

	public static Map<String, String> get_acm_data(Calendar pDate, String pAccSn, String pCutDate){
		Map<String, String> mp = new HashMap<String, String>();
		String[] aCycle = card_cycle(pDate, pCutDate);

		// Amounts received by the account in the cycle; mny_price_in is used when present, else
		// the amount paid.
		String sql = "select sum(ifnull(mny_price_in, mny_price)) from ACM_DATA ";
		sql += "where is_active = 'T' and acc_id_des = ? ";
		sql += "and substr(mny_date, 1, 10) between ? and ? ";

		mp.put("price", db_val(sql, pAccSn, aCycle[0], aCycle[1]));
		mp.put("start", aCycle[0]);
		mp.put("end", aCycle[1]);

		return mp;
	}

	// effects on an account's balance of the records dated after pDate ("" = all)
	private static double[] acc_moves(String pAccSn, String pDate){
		// d[0] holds expenses, d[1] revenue, d[2] outgoing transfers with their interest and d[3]
		// incoming transfers, all of one account.
		String sql = "select sum(case when c.cat_type = '0' then a.mny_price else 0 end), sum(case when c.cat_type = '1' then a.mny_price else 0 end) ";
		sql += "from ERM_DATA a, APP_ITEM b, APP_CAT c ";
		sql += "where a.item_id = b.sn and b.cat_id = c.sn ";
		// Compares the first ten characters as text, so rows on pDate's own day are not counted,
		// and an empty pDate takes every row with a date.
		sql += "and a.is_active in ('T', 'I') and a.acc_id = ? and substr(a.mny_date, 1, 10) > ? ";
		Cursor c = dordetec.db.db.rawQuery(sql, new String[]{pAccSn, pDate});
		double[] d = new double[4];

		if (c.moveToFirst()){
			d[0] = c.getDouble(0);
			d[1] = c.getDouble(1);
		}
		dordetec.db.mydb_close_cursor(c);

		d[2] = db_num("select sum(mny_price + ifnull(mny_interest, 0)) from ACM_DATA where is_active = 'T' and acc_id_src = ? and substr(mny_date, 1, 10) > ? ", pAccSn, pDate);
		d[3] = db_num("select sum(ifnull(mny_price_in, mny_price)) from ACM_DATA where is_active = 'T' and acc_id_des = ? and substr(mny_date, 1, 10) > ? ", pAccSn, pDate);

		return d;
	}

	public static double get_erm_acm(String pAccSn, String pDate){
		double dBank = db_num("select bank_mny from ACM_INFO where sn = ? ", pAccSn);
		// pDate is cut to its date part so the text comparison works: a bank balance of 1000 with
		// a later expense of 200 and a later revenue of 50 gives 1150 at the date.
		double[] d = acc_moves(pAccSn, pDate.length() > 10 ? pDate.substring(0, 10) : pDate);

		// undo what happened after the date
		return dBank + d[0] - d[1] + d[2] - d[3];
	}

	public static Map<String, String> get_erm_acm_sum(String pAccSn){
		Map<String, String> mp = new HashMap<String, String>();
		double[] d = acc_moves(pAccSn, "");

		// Keys 0 and 1 hold expenses and revenue, A and B outgoing and incoming transfers, C the
		// stored bank balance.
		mp.put("0", num_str(d[0]));
		mp.put("1", num_str(d[1]));
		mp.put("A", num_str(d[2]));
		mp.put("B", num_str(d[3]));
		mp.put("C", num_str(db_num("select bank_mny from ACM_INFO where sn = ? ", pAccSn)));

		return mp;
	}

	public static HashMap<String, String> get_def_cat_item(String pCatType){
		HashMap<String, String> mp = new HashMap<String, String>();
		// The first active item of the first active category of the type, by i_order then sn; an
		// empty map when the user has none.
		String sql = "select c.SN CAT_ID, b.SN ITEM_ID from APP_CAT c, APP_ITEM b ";
		sql += "where b.cat_id = c.sn and c.is_active = 'T' and b.is_active = 'T' ";
		sql += "and lower(c.app_id) = ? and c.cat_type = ? and c.upd_usn = ? ";
		sql += "order by c.i_order, c.sn, b.i_order, b.sn limit 1 ";
		Cursor c = dordetec.db.db.rawQuery(sql, new String[]{CAT_APP_ID_ERM, pCatType, g_usn});

		if (c.moveToFirst()){
			mp.put("cat_id", dordetec.db.get_data(c, "CAT_ID"));
			mp.put("item_id", dordetec.db.get_data(c, "ITEM_ID"));
		}
		dordetec.db.mydb_close_cursor(c);

		return mp;
	}

	public static String get_type_name(String pMapId, String pVal){
		// The caption in the current language, or the code itself when no row names it.
		String s = db_val("select MAP_NAME_" + get_lang_idx() + " from APP_MAP where map_id = ? and map_val = ? ", pMapId, pVal);

		return s.equals("") ? pVal : s;
	}

	public static LinkedHashMap<String, String> get_app_fields(String pItemSn, String pWhere){
		LinkedHashMap<String, String> mp = new LinkedHashMap<String, String>();
		// pWhere is appended raw, so it must start with "and"; pItemSn is bound to app_id.
		String sql = "select FIELD_NAME, FIELD_TITLE from APP_FIELD where is_active = 'T' and app_id = ? and upd_usn = ? " + pWhere + " order by i_order ";
		Cursor c = dordetec.db.db.rawQuery(sql, new String[]{pItemSn, g_usn});

		while (c.moveToNext()){
			String sTitle = dordetec.db.get_data(c, "FIELD_TITLE");
			// a field without caption is kept with no value
			mp.put(dordetec.db.get_data(c, "FIELD_NAME"), sTitle.equals("") ? null : sTitle);
		}
		dordetec.db.mydb_close_cursor(c);

		return mp;
	}

	// column names of query.get_sql's result; entry 0 is the key and is never shown
	public static ArrayList<String> get_fields(String pAppId, String pSumType, String pMode, String pAnyItem){
		ArrayList<String> al = new ArrayList<String>();
		String s = "";

		// SN is entry 0, before any shown column.
		al.add("SN");
		if (pMode.equals("raw")){
			if (pAppId.equals("ERM_DATA"))
				s = "CAT_TYPE,MNY_DATE,MNY_PRICE,CAT_NAME,ITEM_NAME,ACC_NAME,MNY_INVOICE,MNY_PLACE,MNY_STORE,MNY_DESC,PROJECT";
			else if (pAppId.equals("ERM_ACM"))
				s = "A_TYPE,MNY_DATE,ACC_NAME,OUT_PRICE,IN_ACC_NAME,IN_PRICE,MNY_PLACE,MNY_STORE,MNY_DESC,PROJECT";
			else if (pAppId.equals("ACM_INFO"))
				s = "IS_COUNT,ACC_TYPE_NAME,ACC_NAME,BANK_MNY,CURY_MNY,CARD_OWNER,ACC_DESC";
			else if (pAppId.equals("ACM_DATA"))
				s = "MNY_DATE,ACC_NAME,IN_ACC_NAME,MNY_PRICE,MNY_PROC,MNY_INTEREST,INV_PER,MNY_DESC,PROJECT";
			else if (pAppId.equals("APP_CAT"))
				s = "IS_ACTIVE,X_ORDER,CAT_NAME,CAT_DESC";
			else if (pAppId.equals("APP_ITEM"))
				s = "IS_ACTIVE,X_ORDER,ITEM_NAME,ITEM_DESC";
			else if (pAppId.equals("APP_FIELD"))
				s = "IS_ACTIVE,I_ORDER,FIELD_NAME,FIELD_TITLE,FIELD_TYPE,SUM_TYPE,IS_DETAIL";
			else if (pAppId.equals("APP_STOCK"))
				s = "MNY_DATE,STK_NAME,STK_CODE,INV_QTY,INV_EXP,MKT_PRICE,CUR_PRICE,INV_BALANCE,MNY_DESC";
			else if (pAppId.equals("APP_CURY"))
				s = "CURY_CODE,CURY_NAME,DATA_TIME";
			else if (pAppId.equals("APP_MAP"))
				s = "V_1,MAP_NAME_02,MAP_NAME_03,MNY_DATE,MNY_PLACE,MNY_STORE,MNY_DESC";
			else
				s = "V_1,V_2,V_3,V_4,V_5";
			al.addAll(Arrays.asList(s.split(",")));
			// ERM_ACM always gets VAL_01 to VAL_20; ERM_DATA only when conf qry_full is T.
			if (pAppId.equals("ERM_ACM") || (pAppId.equals("ERM_DATA") && get_conf("qry_full", "F").equals("T")))
				for (int i = 1; i <= MAX_FIELDS; i++)
					al.add("VAL_" + String.format("%02d", i));
		}
		else if (pSumType.equals("0") || pSumType.equals("")){
			// No summary type: six generic value columns.
			al.addAll(Arrays.asList("V_1", "V_2", "V_3", "V_4", "V_5", "V_6"));
		}
		else {
			// KEY_1 is the group key of summary rows.
			al.add("KEY_1");
			if (pAppId.equals("QRY_ANALYSIS")){
				// V_00 is the row price; each summed field is "V_n:FIELD_NAME"
				al.add("V_00");
				// Only active numeric or "last" fields marked is_2, numbered from 1 in i_order.
				Cursor c = dordetec.db.db.rawQuery("select FIELD_NAME from APP_FIELD where is_active = 'T' and is_2 = 'T' and app_id = ? and field_type in ('num', 'last') order by i_order ", new String[]{pAnyItem});
				for (int i = 1; c.moveToNext(); i++)
					al.add("V_" + i + ":" + dordetec.db.get_data(c, "FIELD_NAME"));
				dordetec.db.mydb_close_cursor(c);
			}
			else {
				// The columns are listed as V_2, V_1, V_3, and that order is the display order.
				al.addAll(Arrays.asList("V_2", "V_1", "V_3"));
				// the list's budget column; the table and the export (pAnyItem "") follow query.get_headers
				if ((pSumType.equals("M") || pSumType.equals("C")) && !pAnyItem.equals(""))
					al.add("V_4");
			}
		}

		return al;
	}

	// table columns (record stamps last) followed by the sync protocol fields
	public static ArrayList<String> get_fields_list(String pTable, String pPurpose, boolean pIsForce, String pSyncModeData){
		// Every column except the four stamps first, then the stamps present in the table, so
		// record stamps always end the table part.
		ArrayList<String> alCol = dordetec.db.get_table_fields(pTable);
		ArrayList<String> al = new ArrayList<String>();

		for (String s : alCol)
			if (!g_fix_fields.contains(s))
				al.add(s);
		for (String s : g_fix_fields)
			if (alCol.contains(s))
				al.add(s);
		if (pPurpose.equals("sync"))
			al.addAll(g_sync_fields);

		return al;
	}

	public static void compact_db(Context pCtx){
		// SQLite's VACUUM rebuilds the database file, giving back the space left by deleted rows.
		dordetec.db.mydb_exec("VACUUM");
	}

	// the user's sync tables (APP_MAP SYNC.ITEM rows) that exist in the database
	private static ArrayList<String> sync_tables(){
		ArrayList<String> al = new ArrayList<String>();
		mydb db = dordetec.db;

		// Ordered by map_order, so syncing runs through the tables in the order the user set.
		Cursor c = db.db.rawQuery("select map_val from APP_MAP where is_active = 'T' and map_id = ? order by map_order ",
				new String[]{MAP_ID_SYNC_ITEM});

		while (c.moveToNext()){
			String sTbl = db.get_data(c, "MAP_VAL").toUpperCase();
			// Skips the ALL row, duplicates (compared upper-cased) and tables missing from the
			// database.
			if (!sTbl.equals("ALL") && !al.contains(sTbl) && db.is_table_exists(sTbl))
				al.add(sTbl);
		}
		db.mydb_close_cursor(c);

		return al;
	}

	// inserts a new local row (negative sn) from the column values in pData; keys that are not
	// columns of pTable are left out; a row that moves money (IS_ACTIVE T or I) is booked on its
	// account: expenses (CAT_TYPE 0) negative, revenue positive; returns the new sn
	public static int ins_table_data(String pTable, Map<String, String> pData){
		mydb db = dordetec.db;
		ArrayList<String> alField = db.get_table_fields(pTable);
		// These are never copied from pData: sn is generated and the stamps come from mydb's fixed
		// fields.
		List<String> alFix = Arrays.asList("SN", "REC_TIME", "UPD_TIME", "REC_USN", "UPD_USN");

		Map<String, String> mp = new HashMap<String, String>();
		// Upper-cased keys to match the column names; a null value is stored as "".
		for (Map.Entry<String, String> e : pData.entrySet())
			mp.put(e.getKey().toUpperCase(), e.getValue() == null ? "" : e.getValue());

		// cart rows carry their position as MNY_LAT/MNY_LNG
		if (!mp.containsKey("MAP_LAT") && mp.containsKey("MNY_LAT"))
			mp.put("MAP_LAT", mp.get("MNY_LAT"));
		if (!mp.containsKey("MAP_LNG") && mp.containsKey("MNY_LNG"))
			mp.put("MAP_LNG", mp.get("MNY_LNG"));

		// The new row gets the next negative sn, until the server gives it a real one.
		int iSn = Integer.parseInt(String.valueOf(gen_min_sn(pTable)));

		ArrayList<Object> alArg = new ArrayList<Object>();
		alArg.add(g_usn);
		alArg.add(g_usn);
		// The first three bound values follow the placeholders after g_db_fix_values: the user
		// twice, then the new sn.
		alArg.add(String.valueOf(iSn));

		String sql = "insert into " + pTable + " (" + mydb.g_db_fix_fields + ", sn ";
		String sVals = ") values (" + mydb.g_db_fix_values + ", ?, ?, ? ";

		for (Map.Entry<String, String> e : mp.entrySet()){
			// Keys that are not columns, such as CAT_TYPE on ERM_DATA, still steer the booking
			// below but are not inserted.
			if (!alField.contains(e.getKey()) || alFix.contains(e.getKey()))
				continue;
			sql += ", " + e.getKey();
			sVals += ", ? ";
			alArg.add(e.getValue());
		}
		db.db.execSQL(sql + sVals + ")", alArg.toArray());

		// With no IS_ACTIVE given, the row is treated as active and booked.
		String sActive = get_map_val(mp, "IS_ACTIVE", "T");
		String sAcc = get_map_val(mp, "ACC_ID", "");
		// The pattern accepts the negative sn of an account created locally; an empty or
		// non-numeric ACC_ID books nothing.
		if ((sActive.equals("T") || sActive.equals("I")) && sAcc.matches("-?\\d+")){
			String sCatType = get_map_val(mp, "CAT_TYPE", "");
			if (sCatType.equals(""))
				sCatType = item_cat_type(get_map_val(mp, "ITEM_ID", "0"));

			// my_price turns a missing MNY_PRICE into "0", so the parse cannot fail.
			double dPrice = Double.parseDouble(my_price(mp.get("MNY_PRICE")));
			db.upd_data_trans("ins", pTable, iSn, Integer.parseInt(sAcc), sCatType.equals("0") ? -dPrice : dPrice);
		}

		return iSn;
	}

	// "0" expense or "1" revenue, from the item's category
	private static String item_cat_type(String pItemId){
		return db_val("select c.cat_type from APP_ITEM b, APP_CAT c where b.cat_id = c.sn and b.sn = ? ", pItemId);
	}

	// old stock lots are kept in ERM_DATA (inv_no with inv_status 0 on hand or 1 complete); a
	// stock account (acc_type 60) is needed to move them
	public static boolean is_ready_transfer_stock(){
		// Counts the user's active ERM lots with a stock number, on hand or complete; with none
		// there is nothing to move.
		String sCnt = db_val("select count(*) from ERM_DATA where upd_usn = ? and inv_status in (0,1) and is_active = 'T' and inv_no <> '' ", g_usn);
		if (sCnt.equals("0"))
			return false;

		return !db_val("select count(*) from ACM_INFO where upd_usn = ? and is_active = 'T' and acc_type = ? ", g_usn, ACC_TYPE_STOCK).equals("0");
	}

	// moves the old stock lots of ERM_DATA into the stock model of ACM_DATA: a lot on hand
	// becomes a transfer from its paying account to the stock account (the ERM entry is retired
	// and its booking reversed); a completed lot stays an expense and only loses its stock mark
	public static void stock_transfer(){
		mydb db = dordetec.db;

		// The user's first stock account by sn takes lots that name none of their own.
		String sDefStk = db_val("select sn from ACM_INFO where upd_usn = ? and is_active = 'T' and acc_type = ? order by sn ", g_usn, ACC_TYPE_STOCK);
		if (sDefStk.equals(""))
			return;

		Cursor c = db.db.rawQuery("select * from ERM_DATA where upd_usn = ? and inv_status in (0,1) and is_active = 'T' and inv_no <> '' ",
				new String[]{g_usn});

		while (c.moveToNext()){
			int iErmSn = Integer.parseInt(db.get_data(c, "SN"));

			// A completed lot is not moved: it only loses its stock mark and stays an active
			// expense.
			if (!db.get_data(c, "INV_STATUS").equals(INV_STATUS_ONHAND)){
				db.db.execSQL("update ERM_DATA set inv_status = ?, upd_time = " + mydb.g_datetime_now + " where sn = ? ",
						new Object[]{INV_STATUS_NOTHING, String.valueOf(iErmSn)});
				continue;
			}

			String sAcc = db.get_data(c, "ACC_ID");
			String sStk = db.get_data(c, "STK_ACC_ID");
			// STK_ACC_ID "" or "0" falls back to the default stock account.
			if (sStk.equals("") || sStk.equals("0"))
				sStk = sDefStk;
			String sRate = db.get_data(c, "EX_RATE");
			double dPrice = Double.parseDouble(my_price(db.get_data(c, "MNY_PRICE")));
			// A new negative sn for the transfer row.
			int iAcmSn = Integer.parseInt(String.valueOf(gen_min_sn("ACM_DATA")));

			String sql = "insert into ACM_DATA (" + mydb.g_db_fix_fields;
			sql += ", is_active, sn, mny_date, acc_id_src, acc_id_des, mny_price, mny_proc, mny_interest, mny_price_in, mny_desc, project ";
			sql += ", inv_no, inv_price, inv_qty, inv_status, inv_type, inv_rsn, ex_rate, inv_per, tpl_name ";
			sql += ") values (" + mydb.g_db_fix_values;
			// Fixed values: fee and interest 0, inv_type 'N', inv_rsn '0', inv_per 1 and no
			// template; amount paid and amount received are both the lot price, and a lot without
			// rate gets 1.
			sql += ", ?, ?, 'T', ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?, ?, ?, ?, 'N', '0', ?, 1, '') ";

			db.db.execSQL(sql, new Object[]{g_usn, g_usn, String.valueOf(iAcmSn),
					db.get_data(c, "MNY_DATE"), sAcc, sStk, String.valueOf(dPrice), String.valueOf(dPrice),
					db.get_data(c, "MNY_DESC"), db.get_data(c, "PROJECT"),
					db.get_data(c, "INV_NO"), db.get_data(c, "INV_PRICE"), db.get_data(c, "INV_QTY"), INV_STATUS_ONHAND,
					sRate.equals("") ? "1" : sRate});

			// undo the expense booking, then book the transfer
			if (sAcc.matches("-?\\d+")){
				// For a 5000 expense lot the paying account first gets 5000 back, then loses 5000
				// to the transfer, so its balance is unchanged; the stock account gains 5000
				// below.
				String sCatType = item_cat_type(db.get_data(c, "ITEM_ID"));
				db.upd_data_trans("ins", "ERM_DATA", iErmSn, Integer.parseInt(sAcc), sCatType.equals("0") ? dPrice : -dPrice);
				db.upd_data_trans("ins", "ACM_DATA", iAcmSn, Integer.parseInt(sAcc), -dPrice);
			}
			// Booked even when the paying account is unusable, since the stock account always
			// comes from STK_ACC_ID or the default.
			db.upd_data_trans("ins", "ACM_DATA", iAcmSn, Integer.parseInt(sStk), dPrice);

			db.db.execSQL("update ERM_DATA set is_active = 'F', inv_status = ?, upd_time = " + mydb.g_datetime_now + " where sn = ? ",
					new Object[]{INV_STATUS_NOTHING, String.valueOf(iErmSn)});
		}
		db.mydb_close_cursor(c);

		// Stored in SYS_INFO and in the cache, so reset_json_param sends STK_RESET T with the
		// following syncs.
		db.set_sys_var(SYS_NAME, "STK_RESET", "T", true);
		set_conf("stk_reset", "T");
	}

	// true when nothing waits for upload: no local-only row (sn < 0), no row changed since the
	// last sync and no unsent balance transaction
	public static boolean is_data_sync(){
		mydb db = dordetec.db;
		// upd_time is compared as text, so with no sync_time every row with an upd_time counts as
		// changed.
		String sSyncTime = get_conf("sync_time", "");

		for (String sTbl : sync_tables()){
			ArrayList<String> alField = db.get_table_fields(sTbl);
			// Tables without SN, UPD_TIME or UPD_USN cannot be checked and are skipped.
			if (!alField.contains("SN") || !alField.contains("UPD_TIME") || !alField.contains("UPD_USN"))
				continue;

			String sCnt = db_val("select count(*) from " + sTbl + " where upd_usn = ? and (sn < 0 or upd_time >= ?) ", g_usn, sSyncTime);
			if (!sCnt.equals("0"))
				return false;
		}

		// Balance transactions not yet sent (is_sync F) also keep the data unsynced.
		return db_val("select count(*) from DATA_TRANS where upd_usn = ? and is_sync = 'F' ", g_usn).equals("0");
	}

	// housekeeping after a sync: sent balance transactions and emptied, disabled map rows
	public static void purge_data(){
		mydb db = dordetec.db;

		// mydb's upd_data_trans does the DATA_TRANS housekeeping in "purge" mode; the other
		// arguments are unused placeholders there.
		db.upd_data_trans("purge", "", 0, 0, 0);
		db.db.execSQL("delete from APP_MAP where upd_usn = ? and is_active = 'F' and map_val = '' and sn < 0 ",
				new Object[]{g_usn});
	}

	// deletes the user's disabled rows that the server already has (sn > 0, changed no later
	// than pSyncTime)
	public static void purge_disabled_data(String pSyncTime){
		mydb db = dordetec.db;

		for (String sTbl : sync_tables()){
			ArrayList<String> alField = db.get_table_fields(sTbl);
			if (!alField.contains("IS_ACTIVE") || !alField.contains("UPD_TIME") || !alField.contains("UPD_USN") || !alField.contains("SN"))
				continue;

			// sn > 0 keeps local-only rows, and upd_time <= pSyncTime keeps rows disabled after
			// that sync, so nothing the server lacks is lost.
			db.db.execSQL("delete from " + sTbl + " where upd_usn = ? and is_active = 'F' and sn > 0 and upd_time <= ? ",
					new Object[]{g_usn, pSyncTime});
		}
	}

	// on exit: empties TMP_PATH and, unless drafts are kept (conf is_temp), the draft rows
	public static void purge_temp_data(){
		// TMP_PATH is emptied even with no open database; the draft rows need one.
		purge_folder(TMP_PATH);

		if (dordetec.db == null || get_conf("is_temp", "F").equals("T"))
			return;

		// Drafts carry sn '0' and belong to the current user only.
		del_temp_data("ERM_DATA");
		del_temp_data("ACM_DATA");
		del_temp_data("ACM_INFO");
	}

	// recurring entries: each active APP_MAP row MAP_ID_BATCH.<table> repeats record map_val
	// every map_name_02 units of map_name_01 (D/W/M/Y) until map_name_03; daily ones only on the
	// week days listed in map_desc; occurrences after the newest existing copy, up to today, are
	// created and booked; runs off the UI thread
	public static void run_batch_job(){
		mydb db = dordetec.db;
		String sToday = my_date_cur();

		Cursor cb = db.db.rawQuery("select * from APP_MAP where upd_usn = ? and is_active = 'T' and map_id like ? ",
				new String[]{g_usn, MAP_ID_BATCH + ".%"});

		while (cb.moveToNext()){
			// The table name is the map id after the "BATCH." prefix.
			String sTbl = db.get_data(cb, "MAP_ID").substring(MAP_ID_BATCH.length() + 1).toUpperCase();
			String sSrcSn = db.get_data(cb, "MAP_VAL");
			String sFreq = db.get_data(cb, "MAP_NAME_01").toUpperCase();
			String sEvery = db.get_data(cb, "MAP_NAME_02");
			String sEnd = db.get_data(cb, "MAP_NAME_03");
			String sWeek = db.get_data(cb, "MAP_DESC");

			// Only ERM_DATA and ACM_DATA records repeat, and only with a numeric interval.
			if (!(sTbl.equals("ERM_DATA") || sTbl.equals("ACM_DATA")) || !is_number(sEvery))
				continue;

			// A fractional interval is cut: "2.5" repeats every 2 units, and 0 or less is skipped.
			int n = (int) Double.parseDouble(sEvery);
			if (n < 1)
				continue;

			Map<String, String> mpSrc = db.get_table_data(sTbl, sSrcSn);
			String sSrcActive = get_map_val(mpSrc, "IS_ACTIVE", "");
			// A source that was deleted or disabled stops its series.
			if (!(sSrcActive.equals("T") || sSrcActive.equals("I")))
				continue;

			String sLast = last_batch_copy(sTbl, mpSrc);
			// An end date earlier than today caps the occurrences; an empty end runs up to today.
			String sUntil = (!sEnd.equals("") && sEnd.compareTo(sToday) < 0) ? sEnd : sToday;
			List<String> alDay = Arrays.asList(sWeek.split(","));

			Calendar cSrc = my_str_date(mpSrc.get("MNY_DATE"));
			for (int k = 1; ; k++){
				// Each occurrence is added to the source date afresh, so monthly steps keep the
				// source day: a source on day 31 gives the last day of a 30-day month and day 31
				// again after that, instead of drifting to 30.
				Calendar cOcc = (Calendar) cSrc.clone();
				if (sFreq.equals("D"))
					cOcc.add(Calendar.DATE, k * n);
				else if (sFreq.equals("W"))
					cOcc.add(Calendar.DATE, k * n * 7);
				else if (sFreq.equals("M"))
					cOcc.add(Calendar.MONTH, k * n);
				else if (sFreq.equals("Y"))
					cOcc.add(Calendar.YEAR, k * n);
				else
					break;

				String sDate = my_date(cOcc);
				// yyyy-MM-dd text compares in date order, so this ends the otherwise unbounded
				// loop.
				if (sDate.compareTo(sUntil) > 0)
					break;
				// Occurrences up to the newest existing copy already exist; an occurrence on that
				// copy's own day also compares lower (it is a prefix of a longer datetime) and is
				// skipped.
				if (sDate.compareTo(sLast) <= 0)
					continue;
				// map_desc lists Calendar day numbers, 1 Sunday to 7 Saturday, so "2,4,6" keeps
				// Monday, Wednesday and Friday.
				if (sFreq.equals("D") && !sWeek.equals("") && !alDay.contains(String.valueOf(cOcc.get(Calendar.DAY_OF_WEEK))))
					continue;

				ins_batch_copy(sTbl, mpSrc, sDate);
			}
		}
		db.mydb_close_cursor(cb);
	}

	// date of the newest row (any state) that repeats pSrc: same account(s), item and amount
	private static String last_batch_copy(String pTable, Map<String, String> pSrc){
		// The cast makes "100" and "100.0" the same amount.
		String sql = "select max(mny_date) from " + pTable + " where upd_usn = ? and cast(mny_price as real) = cast(? as real) ";
		ArrayList<String> alArg = new ArrayList<String>();
		alArg.add(g_usn);
		alArg.add(get_map_val(pSrc, "MNY_PRICE", ""));

		if (pTable.equals("ERM_DATA")){
			sql += "and item_id = ? and acc_id = ? ";
			alArg.add(get_map_val(pSrc, "ITEM_ID", ""));
			alArg.add(get_map_val(pSrc, "ACC_ID", ""));
		}
		else {
			sql += "and acc_id_src = ? and acc_id_des = ? ";
			alArg.add(get_map_val(pSrc, "ACC_ID_SRC", ""));
			alArg.add(get_map_val(pSrc, "ACC_ID_DES", ""));
		}

		String sLast = db_val(sql, alArg.toArray(new String[0]));
		String sSrcDate = get_map_val(pSrc, "MNY_DATE", "");
		// Never earlier than the source's own date, so the source itself is not copied again.
		return sLast.compareTo(sSrcDate) > 0 ? sLast : sSrcDate;
	}

	private static void ins_batch_copy(String pTable, Map<String, String> pSrc, String pDate){
		mydb db = dordetec.db;
		// Stamps, state, date, the invoice and the fee and profit links are not carried over; the
		// copy gets its own.
		List<String> alSkip = Arrays.asList("SN", "REC_TIME", "UPD_TIME", "REC_USN", "UPD_USN", "IS_ACTIVE", "MNY_DATE",
				"MNY_INVOICE", "INV_RAW", "INV_DETAIL", "PROC_RSN", "PROFIT_RSN");

		int iSn = Integer.parseInt(String.valueOf(gen_min_sn(pTable)));
		ArrayList<Object> alArg = new ArrayList<Object>();
		alArg.add(g_usn);
		alArg.add(g_usn);
		alArg.add(String.valueOf(iSn));
		// Bound order: the user twice, the new sn, then the occurrence date.
		alArg.add(pDate);

		String sql = "insert into " + pTable + " (" + mydb.g_db_fix_fields + ", sn, mny_date, is_active ";
		String sVals = ") values (" + mydb.g_db_fix_values + ", ?, ?, ?, ?, 'T' ";

		for (Map.Entry<String, String> e : pSrc.entrySet()){
			if (alSkip.contains(e.getKey()))
				continue;
			sql += ", " + e.getKey();
			sVals += ", ? ";
			alArg.add(e.getValue());
		}
		db.db.execSQL(sql + sVals + ")", alArg.toArray());

		// my_price turns a missing amount into "0".
		double dPrice = Double.parseDouble(my_price(pSrc.get("MNY_PRICE")));

		if (pTable.equals("ERM_DATA")){
			String sAcc = get_map_val(pSrc, "ACC_ID", "");
			if (sAcc.matches("-?\\d+")){
				String sCatType = item_cat_type(get_map_val(pSrc, "ITEM_ID", "0"));
				db.upd_data_trans("ins", pTable, iSn, Integer.parseInt(sAcc), sCatType.equals("0") ? -dPrice : dPrice);
			}
		}
		else {
			String sSrcAcc = get_map_val(pSrc, "ACC_ID_SRC", "");
			String sDesAcc = get_map_val(pSrc, "ACC_ID_DES", "");
			double dInterest = Double.parseDouble(my_price(pSrc.get("MNY_INTEREST")));
			double dPriceIn = Double.parseDouble(my_price(pSrc.get("MNY_PRICE_IN")));

			if (sSrcAcc.matches("-?\\d+"))
				db.upd_data_trans("ins", pTable, iSn, Integer.parseInt(sSrcAcc), -(dPrice + dInterest));
			if (sDesAcc.matches("-?\\d+"))
				db.upd_data_trans("ins", pTable, iSn, Integer.parseInt(sDesAcc), dPriceIn);
		}
	}

	//================================================================ conf and session
	public static String get_conf(String pKey, String pDef){
		// Keys are lower-cased on both get and set, so "Sync_Time" and "sync_time" are the same
		// setting.
		String sVal = g_conf.get(pKey.toLowerCase());

		return sVal == null ? pDef : sVal;
	}

	// memory only: every caller has already stored the value with set_sys_var
	public static void set_conf(String pKey, String pVal){
		g_conf.put(pKey.toLowerCase(), pVal);
	}

	public static String get_map_val(Map<String, String> pMap, String pKey, String pDef){
		// A null map and an absent key both give the default; a stored "" is returned as is.
		if (pMap == null)
			return pDef;

		String sVal = pMap.get(pKey);

		return sVal == null ? pDef : sVal;
	}

	public static boolean check_login(String pUid, String pPwd){
		// A match of uid and password; the row's SN becomes the session's g_usn.
		String sql = "select SN, SYNC_TIME from USR_INFO where uid = ? and pwd = ? ";
		Cursor c = dordetec.db.db.rawQuery(sql, new String[]{pUid, pPwd});
		String sSn = "", sSyncTime = "";

		if (c.moveToFirst()){
			sSn = dordetec.db.get_data(c, "SN");
			sSyncTime = dordetec.db.get_data(c, "SYNC_TIME");
		}
		dordetec.db.mydb_close_cursor(c);

		if (sSn.equals(""))
			return false;

		g_usn = sSn;

		// system-wide settings first, then the user's own
		String sVer = get_conf("version", "");
		g_conf.clear();
		if (!sVer.equals(""))
			g_conf.put("version", sVer);
		sql = "select VAR_NAME, VAR_VALUE from SYS_INFO ";
		sql += "where upper(sys_name) = ? and upd_usn in ('-1', ?) ";
		// System-wide rows (upd_usn -1) load first, so a user row with the same name overwrites
		// them.
		sql += "order by case when upd_usn = '-1' then 0 else 1 end ";
		c = dordetec.db.db.rawQuery(sql, new String[]{SYS_NAME, g_usn});
		while (c.moveToNext())
			g_conf.put(dordetec.db.get_data(c, "VAR_NAME").toLowerCase(), dordetec.db.get_data(c, "VAR_VALUE"));
		dordetec.db.mydb_close_cursor(c);

		// The USR_INFO sync time is used only when the settings hold none.
		if (get_conf("sync_time", "").equals("") && !sSyncTime.equals(""))
			g_conf.put("sync_time", sSyncTime);
		g_conf.put("uid", pUid);
		g_conf.put("usn", g_usn);
		// The password is kept as the session key that build_post sends as ukey and
		// reset_json_param as U_KEY.
		g_conf.put("key", pPwd);
		g_conf.put("auth", "T");

		// The display and gesture flags only change through reset_flags, so it must follow every
		// load of the cache.
		reset_flags();

		return true;
	}

	// logged-out state: only the system-wide settings stay in the conf cache
	public static void init(){
		// Keeps version across the clear, as check_login does.
		String sVer = get_conf("version", "");

		g_usn = "";
		g_conf.clear();
		if (!sVer.equals(""))
			g_conf.put("version", sVer);

		// system-wide rows only (stored with upd_usn -1)
		if (dordetec.db != null){
			Cursor c = dordetec.db.db.rawQuery("select VAR_NAME, VAR_VALUE from SYS_INFO where upper(sys_name) = ? and upd_usn = '-1' ",
					new String[]{SYS_NAME});
			while (c.moveToNext())
				g_conf.put(dordetec.db.get_data(c, "VAR_NAME").toLowerCase(), dordetec.db.get_data(c, "VAR_VALUE"));
			dordetec.db.mydb_close_cursor(c);
		}

		// The page stack belongs to the session that just ended.
		clear_act_map();
		reset_flags();

		// Recreated here so later file writes do not fail on a missing folder.
		create_folder(IMG_PATH);
		create_folder(TMP_PATH);
		create_folder(OCR_PATH);
		create_folder(EXP_PATH);
	}

	// sets the display and gesture flags from the conf cache (defaults when a key is absent)
	public static void reset_flags(){
		// A colour that does not parse gives black (#000000) through my_color_to_html.
		html_font_info = my_color_to_html(get_conf("color_info", "-16776961"));
		html_font_exp = my_color_to_html(get_conf("color_exp", "-65536"));
		html_font_rev = my_color_to_html(get_conf("color_rev", "-16776961"));
		html_font_hili = my_color_to_html(get_conf("hili_color", "-65536"));

		String sSize = get_conf("popup_font_size", "16");
		// A non-numeric size falls back to the same default as the missing key.
		popup_font_size = is_number(sSize) ? Float.parseFloat(sSize.trim()) : 16;
		sSize = get_conf("btn_font_size", "15");
		btn_font_size = is_number(sSize) ? Float.parseFloat(sSize.trim()) : 15;
		sSize = get_conf("ges_tolerance", "0.35");
		ges_tolerance = is_number(sSize) ? Double.parseDouble(sSize.trim()) : 0.35;
		gesture_func = get_conf("gesture_func", "");

		is_portrait = get_conf("is_portrait", "F").equals("T");
		is_btn_top = get_conf("is_btn_top", "F").equals("T");
		is_pick_all = get_conf("is_pick_all", "F").equals("T");
		is_tpl_name = get_conf("is_tpl_name", "F").equals("T");
		is_show_cury = get_conf("is_show_cury", "F").equals("T");
		show_erm_today = get_conf("show_erm_today", "F").equals("T");

		is_ges_circle = get_conf("is_ges_circle", "F").equals("T");
		is_ges_dr = get_conf("is_ges_dr", "F").equals("T");
		is_ges_menu = get_conf("is_ges_menu", "F").equals("T");
		is_ges_page = get_conf("is_ges_page", "F").equals("T");
		is_ges_recycle_config = get_conf("is_ges_recycle_config", "F").equals("T");
	}

	public static String get_lang_idx(){
		// Two-digit index of the MAP_NAME_ column; "02" when no language is set.
		String s = get_conf("lang", "");

		return s.equals("") ? "02" : s;
	}

	public static void reset_timer(){
		// Runs on each user interaction (img_pick's onUserInteraction), so idle time counts from
		// the last touch.
		dordetec.m_idletime_cur = 0;

		String sVal = get_conf("idle_time", "-1");
		// "300" gives an idle limit of 300; "0", a negative value or a non-number gives -1.
		int iIdle = is_number(sVal) ? (int) Double.parseDouble(sVal.trim()) : -1;

		// 0 or less disables the idle logout
		dordetec.m_idletime = (iIdle > 0) ? iIdle : -1;
	}

	public static void stop_timer(){
		// Safe to call twice: the timer field is nulled after cancelling.
		if (dordetec.m_timer != null){
			dordetec.m_timer.cancel();
			dordetec.m_timer = null;
		}
		dordetec.m_bIsTimer = false;
	}

	public static void tm_send_msg(Handler pHandler, int pWhat, String pMsg){
		// The text travels under the key "msg"; a null pMsg sends only the what code.
		Message msg = pHandler.obtainMessage(pWhat);

		if (pMsg != null){
			Bundle b = new Bundle();
			b.putString("msg", pMsg);
			msg.setData(b);
		}
		pHandler.sendMessage(msg);
	}

	//================================================================ UI
	public static String get_ctrl_val(View pView, String pDef, String[][] pMap){
		String sRet = null;

		if (pView instanceof MultiSpinner){
			List<Map<String, String>> l = ((MultiSpinner) pView).get_map();
			// A spinner with no rows returns the default.
			if (l == null)
				return pDef;
			String s = "";
			for (int i = 0; i < l.size(); i++){
				if (!"T".equals(l.get(i).get("SELECTED")))
					continue;
				// row 0 is "all": it alone stands for the whole list
				if (i == 0)
					return "'" + l.get(0).get("SN") + "'";
				// Rows 1 and 3 selected with SN 3 and 7 give "'3','7'"; nothing selected leaves ""
				// and so the default.
				s += (s.equals("") ? "" : ",") + "'" + l.get(i).get("SN") + "'";
			}
			sRet = s;
		}
		else if (pView instanceof Spinner){
			Spinner sp = (Spinner) pView;
			int iPos = sp.getSelectedItemPosition();
			// The position indexes pMap and column 1 holds the code; a position outside pMap gives
			// the default.
			if (pMap != null)
				sRet = (iPos >= 0 && iPos < pMap.length) ? pMap[iPos][1] : null;
			else if (sp.getSelectedItem() != null)
				sRet = sp.getSelectedItem().toString();
		}
		else if (pView instanceof RadioGroup){
			RadioGroup rg = (RadioGroup) pView;
			View v = rg.findViewById(rg.getCheckedRadioButtonId());
			// With nothing checked the id is -1, findViewById finds nothing, and the default is
			// returned.
			if (v != null && v.getTag() != null)
				sRet = v.getTag().toString();
		}
		else if (pView instanceof CompoundButton)
			sRet = ((CompoundButton) pView).isChecked() ? "T" : "F";
		else if (pView instanceof TextView)
			sRet = ((TextView) pView).getText().toString();

		// CompoundButton is a TextView subclass, so its branch has to come before the TextView
		// one, or a check box would return its label.
		return (sRet == null || sRet.equals("")) ? pDef : sRet;
	}

	// mirrors get_ctrl_val: text views take the text, check boxes "T"/"F", radio groups the tag
	// of a button, spinners the code in column 1 of pMap (or the item text), multi spinners a
	// list of SNs such as '3','7' or %
	public static void set_ctrl_val(View pView, String pVal, String[][] pMap){
		// A null view is ignored and a null value counts as "".
		if (pView == null)
			return;
		if (pVal == null)
			pVal = "";

		if (pView instanceof MultiSpinner){
			set_multi_spinner((MultiSpinner) pView, pVal);
		}
		else if (pView instanceof Spinner){
			Spinner sp = (Spinner) pView;
			String[][] aMap = pMap;
			// Without pMap the code table can come from the spinner's FIELD_TAG tag.
			Object tag = sp.getTag(R.id.FIELD_TAG);

			if (aMap == null && tag instanceof String[][])
				aMap = (String[][]) tag;

			if (aMap != null){
				for (int i = 0; i < aMap.length; i++){
					if (aMap[i] == null || aMap[i].length < 2 || aMap[i][1] == null)
						continue;
					// The matching row must also exist in the adapter; otherwise the text match
					// below is tried.
					if (aMap[i][1].equals(pVal) && i < sp.getCount()){
						sp.setSelection(i);
						return;
					}
				}
			}

			// Falls back to the item text, ignoring case; no match leaves the selection as it was.
			for (int i = 0; i < sp.getCount(); i++){
				Object item = sp.getItemAtPosition(i);
				if (item != null && item.toString().equalsIgnoreCase(pVal)){
					sp.setSelection(i);
					return;
				}
			}
		}
		else if (pView instanceof RadioGroup){
			RadioGroup rg = (RadioGroup) pView;

			for (int i = 0; i < rg.getChildCount(); i++){
				View child = rg.getChildAt(i);
				if (child.getTag() != null && child.getTag().toString().equals(pVal)){
					// A button without an id cannot be checked through the group, so it is checked
					// directly.
					if (child.getId() != View.NO_ID)
						rg.check(child.getId());
					else if (child instanceof CompoundButton)
						((CompoundButton) child).setChecked(true);
					return;
				}
			}
		}
		else if (pView instanceof CompoundButton){
			((CompoundButton) pView).setChecked(pVal.equals("T"));
		}
		else if (pView instanceof TextView){
			((TextView) pView).setText(pVal);
		}
	}

	private static void set_multi_spinner(MultiSpinner pSpinner, String pVal){
		List<Map<String, String>> alRow = pSpinner.get_map();

		if (alRow == null || alRow.size() == 0)
			return;

		List<String> alVal = new ArrayList<String>();
		// Quotes removed, blanks dropped, upper-cased: "'3', '7'" gives 3 and 7.
		for (String s : pVal.replaceAll("'", "").split(",")){
			if (!s.trim().equals(""))
				alVal.add(s.trim().toUpperCase());
		}

		String sSn0 = alRow.get(0).get("SN");
		// "%" or row 0's own SN selects every row.
		boolean bAll = alVal.contains("%") || (sSn0 != null && alVal.contains(sSn0.toUpperCase()));

		// The selected list is rebuilt from scratch along with the SELECTED flags.
		List<String> alSel = pSpinner.get_selected_map();
		if (alSel != null)
			alSel.clear();

		String sText = "";
		for (int i = 0; i < alRow.size(); i++){
			Map<String, String> mp = alRow.get(i);
			String sSn = mp.get("SN") == null ? "" : mp.get("SN");
			boolean bSel = bAll || alVal.contains(sSn.toUpperCase());

			mp.put("SELECTED", bSel ? "T" : "F");
			if (bSel){
				if (alSel != null)
					alSel.add(sSn);
				sText += mp.get("TITLE") + "; ";
			}
		}

		// All rows shows only row 0's title; otherwise the titles are joined by "; " and the last
		// separator is cut.
		if (bAll)
			sText = alRow.get(0).get("TITLE");
		else if (sText.length() > 2)
			sText = sText.substring(0, sText.length() - 2);

		// A one-item adapter, so the closed spinner shows the summary text.
		ArrayAdapter<String> adp = new ArrayAdapter<String>(pSpinner.getContext(), R.layout.spinner_btn, new String[]{sText});
		pSpinner.setAdapter(adp);
	}

	public static void set_ctrl_size(View pView, int pWidth, float pFontSize){
		set_ctrl_width(pView, pWidth);

		// pFontSize is in scaled pixels, the unit of setTextSize(float).
		if (pView instanceof TextView)
			((TextView) pView).setTextSize(pFontSize);
	}

	public static void set_ctrl_width(View pView, int pWidth){
		if (pView == null)
			return;

		// A view not yet in a layout has no params, and nothing changes then.
		ViewGroup.LayoutParams lp = pView.getLayoutParams();
		if (lp == null)
			return;

		lp.width = pWidth;
		pView.setLayoutParams(lp);
	}

	public static void set_togglebtn_color(Context pCtx, ToggleButton pBtn){
		pBtn.setTextColor(get_color(pCtx, pBtn.isChecked() ? R.color.font_blue : R.color.font));
	}

	// pReplace sets the text; otherwise the text is appended after conf append_text (";")
	public static void set_append_text(EditText pEdit, String pText, boolean pReplace){
		if (pEdit == null)
			return;
		if (pText == null)
			pText = "";

		String sOld = pEdit.getText().toString();

		// Appending an empty text changes nothing; replacing with "" clears the field.
		if (!pReplace && pText.equals(""))
			return;
		// A blank field takes the text without a separator.
		if (pReplace || sOld.trim().equals(""))
			pEdit.setText(pText);
		else
			pEdit.setText(sOld + get_conf("append_text", ";") + pText);

		// Puts the cursor after the text so typing continues at the end.
		pEdit.setSelection(pEdit.getText().length());
	}

	public static void add_menu_item(Map<String, String> pMenu, int pIdx, int pStrId, int pImgId){
		// Entry pIdx holds the text and image resource ids as decimal strings.
		pMenu.put("key_" + pIdx, String.valueOf(pStrId));
		pMenu.put("img_" + pIdx, String.valueOf(pImgId));
	}

	// blanks the menu entries (key_i/img_i, as add_menu_item writes them) that show pResId
	public static void remove_menu_item(Map<String, String> pMenu, int pCnt, int pResId){
		String sCount = get_map_val(pMenu, "count", "0");
		// Scans as far as the larger of pCnt and the map's own "count".
		int iMax = Math.max(pCnt, is_number(sCount) ? Integer.parseInt(sCount.trim()) : 0);
		String sId = String.valueOf(pResId);

		for (int i = 0; i < iMax; i++){
			if (sId.equals(pMenu.get("key_" + i))){
				pMenu.put("key_" + i, "");
				pMenu.put("img_" + i, "");
			}
		}
	}

	public static int get_color(Context pCtx, int pColorId){
		return pCtx.getResources().getColor(pColorId);
	}

	public static int get_display_width(Activity pAct){
		return pAct.getResources().getDisplayMetrics().widthPixels;
	}

	public static int get_display_height(Activity pAct){
		return pAct.getResources().getDisplayMetrics().heightPixels;
	}

	public static int get_api_level(){
		return Build.VERSION.SDK_INT;
	}

	// an empty title shows the application name with the logged-in uid
	public static void set_title(Activity pAct, String pTitle){
		if (pAct == null)
			return;

		if (pTitle != null && !pTitle.equals("")){
			pAct.setTitle(pTitle);
			return;
		}

		String sTitle = pAct.getString(R.string.app_name);
		String sUid = get_conf("uid", "");
		// The uid is added only while someone is logged in.
		if (!g_usn.equals("") && !sUid.equals(""))
			sTitle += " (" + sUid + ")";
		pAct.setTitle(sTitle);
	}

	public static void show_msg(Context pCtx, String pTitle, String pMsg){
		AlertDialog.Builder builder = new AlertDialog.Builder(pCtx);

		if (pTitle != null && !pTitle.equals(""))
			builder.setTitle(pTitle);
		builder.setMessage(pMsg);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public static void show_toast(Context pCtx, String pMsg, int pDuration){
		show_toast(pCtx, pMsg, pDuration, -1);
	}

	// the text size follows conf toast_font_size, so the toast uses its own TextView; a gravity of
	// -1 keeps the system position
	public static void show_toast(Context pCtx, String pMsg, int pDuration, int pGravity){
		// A non-numeric size falls back to 16.
		String sSize = get_conf("toast_font_size", "16");

		TextView tv = new TextView(pCtx);
		tv.setText(pMsg);
		tv.setTextSize(is_number(sSize) ? Float.parseFloat(sSize.trim()) : 16);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(0xCC333333);
		tv.setPadding(24, 16, 24, 16);

		Toast toast = new Toast(pCtx);
		toast.setView(tv);
		// Any duration other than LENGTH_LONG becomes LENGTH_SHORT.
		toast.setDuration(pDuration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (pGravity != -1)
			toast.setGravity(pGravity, 0, 0);
		toast.show();
	}

	public static void show_progress(Context pCtx, String pMsg, boolean pShow){
		show_progress(pCtx, pMsg, pShow, null);
	}

	// one progress dialog at a time, kept in dordetec.pd; showing again on the same context only
	// changes the message
	public static void show_progress(Context pCtx, String pMsg, boolean pShow, DialogInterface.OnCancelListener pCancel){
		ProgressDialog pd = dordetec.pd;

		// Another show on the same context only changes the message; any other call dismisses the
		// old dialog first.
		if (pShow && pd != null && pd.isShowing() && pd_owner == pCtx){
			pd.setMessage(pMsg);
		}
		else {
			// the old dialog's window may already be gone with its activity
			if (pd != null && pd.isShowing()){
				try {
					pd.dismiss();
				} catch (Exception e) {
					log("my.show_progress", e.getMessage());
				}
			}
			dordetec.pd = null;
			pd_owner = null;
			if (!pShow)
				return;

			pd = new ProgressDialog(pCtx);
			pd.setIndeterminate(true);
			pd.setMessage(pMsg);
			pd.show();
			dordetec.pd = pd;
			pd_owner = pCtx;
		}

		// Applies on both paths: the dialog can be cancelled only when a cancel listener is given.
		pd.setCancelable(pCancel != null);
		pd.setOnCancelListener(pCancel);
	}

	// edits the text of pTarget (a TextView or EditText) in a larger multi-line box
	public static void show_dialog(Context pCtx, View pTarget){
		if (!(pTarget instanceof TextView))
			return;

		final TextView target = (TextView) pTarget;
		// The text is edited in a copy; the target changes only on OK.
		final EditText et = new EditText(pCtx);

		et.setText(target.getText());
		et.setMinLines(4);
		et.setGravity(Gravity.TOP | Gravity.START);
		et.setSelection(et.getText().length());

		AlertDialog.Builder builder = new AlertDialog.Builder(pCtx);
		builder.setView(et);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				target.setText(et.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	public static void show_pick(Context pCtx, data_pick.OnValueCompletedListener pListener, Map<String, String> pMap){
		new data_pick(pCtx, pListener, pMap).show();
	}

	public static void show_cald(Context pCtx, cald_pick.OnValueCompletedListener pListener, Map<String, String> pMap){
		new cald_pick(pCtx, pListener, pMap).show();
	}

	// the full calculator: data_pick "num" with map_id "num" (formula line and remembered value)
	public static void show_calculator(Context pCtx){
		// No listener: the result is not passed back to a caller.
		Map<String, String> mp = new HashMap<String, String>();
		mp.put("type", "num");
		mp.put("map_id", "num");
		mp.put("title", pCtx.getString(R.string.calculator));
		mp.put("value", "");

		new data_pick(pCtx, null, mp).show();
	}

	// short pulse on a click, unless conf is_vibrate is "F"
	public static void my_vibrate(Context pCtx){
		// Vibration is on unless conf is_vibrate is set to something other than T.
		if (get_conf("is_vibrate", "T").equals("T"))
			my_force_vibrate(pCtx);
	}

	public static void my_force_vibrate(Context pCtx){
		Vibrator vib = (Vibrator) pCtx.getSystemService(Context.VIBRATOR_SERVICE);

		// Devices without a vibrator are skipped; the pulse lasts 40 ms.
		if (vib != null && vib.hasVibrator())
			vib.vibrate(40);
	}

	public static void open_barcode(Activity pAct, int pRequestCode){
		// startActivityForResult throws ActivityNotFoundException when no app handles this action;
		// is_intent_exists can check pPkg plus ".SCAN" and the package first.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		pAct.startActivityForResult(intent, pRequestCode);
	}

	public static boolean is_intent_exists(Context pCtx, String pPkg){
		PackageManager pm = pCtx.getPackageManager();

		// True when an activity answers pPkg plus ".SCAN" or, failing that, when the package is
		// installed.
		if (pm.queryIntentActivities(new Intent(pPkg + ".SCAN"), 0).size() > 0)
			return true;

		try {
			pm.getPackageInfo(pPkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void send_mail(Context pCtx, String[] pTo, String pSubject, String pBody){
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The mail type offers the chooser apps that handle mail; recipients are trimmed below.
		intent.setType("message/rfc822");

		if (pTo != null){
			String[] aTo = new String[pTo.length];
			for (int i = 0; i < pTo.length; i++)
				aTo[i] = pTo[i].trim();
			intent.putExtra(Intent.EXTRA_EMAIL, aTo);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
		intent.putExtra(Intent.EXTRA_TEXT, pBody);

		Intent chooser = Intent.createChooser(intent, pSubject);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(pCtx instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pCtx.startActivity(chooser);
	}

	//================================================================ gestures and the page stack
	public static String detect_swipe(MotionEvent e1, MotionEvent e2, float pVelX, float pVelY){
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		float ax = Math.abs(dx), ay = Math.abs(dy);

		// Shorter than 100 px or slower than 100 in both axes is no gesture.
		if (Math.max(ax, ay) < 100 || Math.max(Math.abs(pVelX), Math.abs(pVelY)) < 100)
			return "";

		// mostly horizontal
		if (ay < ax * 0.5)
			return dx < 0 ? "SWIPE_LEFT" : "SWIPE_RIGHT";
		// mostly vertical: no gesture
		if (ax < ay * 0.5)
			return "";
		// Diagonal: dx -200 and dy -150 gives SWIPE_UL, while dx -200 and dy 40 was already
		// SWIPE_LEFT above.
		if (dy < 0)
			return dx < 0 ? "SWIPE_UL" : "SWIPE_UR";

		return dx < 0 ? "SWIPE_DL" : "SWIPE_DR";
	}

	// a stroke is a circle when its points keep about the same distance from their centre, it
	// ends near its start and it turns about once around the centre
	public static boolean is_circle(ArrayList<Point> pPts, double pTol){
		// Fewer than 8 points cannot be judged.
		if (pPts == null || pPts.size() < 8)
			return false;

		int n = pPts.size();
		double cx = 0, cy = 0;
		for (Point p : pPts){
			cx += p.x;
			cy += p.y;
		}
		cx /= n;
		cy /= n;

		double r = 0;
		for (Point p : pPts)
			r += Math.hypot(p.x - cx, p.y - cy);
		r /= n;

		// A mean radius under 10 px is a tap or a jitter, not a circle.
		if (r < 10)
			return false;

		double angle = 0;
		double last = Math.atan2(pPts.get(0).y - cy, pPts.get(0).x - cx);

		for (int i = 0; i < n; i++){
			Point p = pPts.get(i);

			// With tolerance 0.35 and radius 100, every point must lie between 65 and 135 from the
			// centre.
			if (Math.abs(Math.hypot(p.x - cx, p.y - cy) - r) > pTol * r)
				return false;

			double a = Math.atan2(p.y - cy, p.x - cx);
			// The step is unwrapped into -pi..pi, so crossing the negative x axis does not add a
			// full turn: from 170 degrees to -170 counts as +20, not -340.
			double d = a - last;
			if (d > Math.PI)
				d -= 2 * Math.PI;
			if (d < -Math.PI)
				d += 2 * Math.PI;
			angle += d;
			last = a;
		}

		Point s = pPts.get(0), e = pPts.get(n - 1);
		// Start and end must lie within 2 x tolerance x radius, 70 px for the example above.
		if (Math.hypot(e.x - s.x, e.y - s.y) > pTol * 2 * r)
			return false;

		// With tolerance 0.35 the stroke must turn at least 0.65 of a full turn, about 234
		// degrees, either way.
		return Math.abs(angle) >= 2 * Math.PI * (1 - pTol);
	}

	public static boolean is_ges_func(Context pCtx){
		// A plain substring test of the activity's simple class name against conf gesture_func.
		return gesture_func.contains(pCtx.getClass().getSimpleName());
	}

	public static Map<String, String> get_act_map(int pPos){
		if (pPos < 0 || pPos >= act_map.size())
			return null;

		return act_map.get(pPos);
	}

	public static void clear_act_map(){
		act_map.clear();
		act_pos = -1;
	}

	// records the screen in the page stack; a map marked is_prev_next was opened from the stack
	// itself and is not pushed again; the same screen (form_id and app_id) is replaced in place
	public static void push_act_map(Map<String, String> pMap, String pFormId){
		// The stack is only kept while page gestures are on.
		if (!is_ges_page)
			return;

		// The flag is consumed, so a later refresh of the same screen is recorded normally.
		if (pMap != null && "T".equals(pMap.get("is_prev_next"))){
			pMap.remove("is_prev_next");
			return;
		}

		Map<String, String> mp = new HashMap<String, String>();
		if (pMap != null)
			mp.putAll(pMap);
		mp.put("form_id", pFormId);

		int iPos = act_pos;
		// Same form and app id as the current entry: its map is replaced, and the stack does not
		// grow.
		if (iPos >= 0 && iPos < act_map.size()){
			Map<String, String> mpCur = act_map.get(iPos);
			if (pFormId.equals(mpCur.get("form_id"))
					&& get_map_val(mp, "app_id", "").equals(get_map_val(mpCur, "app_id", ""))){
				act_map.set(iPos, mp);
				return;
			}
		}

		// Forward entries are dropped: with [A, B, C] at position 0, pushing D leaves [A, D] at
		// position 1.
		while (act_map.size() > iPos + 1 && act_map.size() > 0)
			act_map.remove(act_map.size() - 1);

		act_map.add(mp);
		act_pos = act_map.size() - 1;
	}

	public static void set_act_pos(Context pCtx, int pOffset){
		// Only moves the index, clamped to the stack; no screen is opened.
		int iPos = act_pos + pOffset;

		if (iPos >= act_map.size())
			iPos = act_map.size() - 1;
		if (iPos < 0)
			iPos = 0;
		act_pos = iPos;
	}

	public static void start_activity(Activity pAct, int pOffset){
		if (!is_ges_page || act_map.size() == 0)
			return;

		int iPos = act_pos + pOffset;
		if (iPos >= act_map.size())
			iPos = act_map.size() - 1;
		if (iPos < 0)
			iPos = 0;

		// Already at the end in that direction: nothing is started.
		if (iPos == act_pos)
			return;

		start_activity_pos(pAct, iPos);
	}

	// opens entry pPos of the page stack: its map goes to the screen's static set_map
	public static void start_activity_pos(Context pCtx, int pPos){
		if (pPos < 0 || pPos >= act_map.size())
			return;

		// A copy, so the flag added below does not change the stored entry.
		Map<String, String> mp = new HashMap<String, String>(act_map.get(pPos));
		Class<?> cls;

		try {
			// form_id must be a class name in this package.
			cls = Class.forName("com.dordetec." + mp.get("form_id"));
		} catch (ClassNotFoundException e) {
			log("my.start_activity_pos", e.getMessage());
			return;
		}

		// Tells push_act_map on the opened screen not to push it again.
		mp.put("is_prev_next", "T");
		try {
			// set_map is static, so it is invoked with a null target; a screen without it still
			// opens.
			cls.getMethod("set_map", Map.class).invoke(null, mp);
		} catch (NoSuchMethodException e) {
			// the home screen keeps its own state
		} catch (Exception e) {
			log("my.start_activity_pos", e.getMessage());
			return;
		}

		Intent intent = new Intent(pCtx, cls);
		// The home screen is brought forward with the screens above it cleared, instead of a
		// second copy being made.
		if (cls == dordetec.class)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(pCtx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The index moves before the start, so the opened screen sees the new position.
		act_pos = pPos;
		pCtx.startActivity(intent);
	}

	public static void show_pick_page(Context pCtx){
		if (!is_ges_page)
			return;

		Map<String, String> mp = new HashMap<String, String>();
		// data_pick type "page" lists the page stack for a jump.
		mp.put("type", "page");
		new data_pick(pCtx, null, mp).show();
	}

	//================================================================ dates
	private static Calendar to_cal(String pDate){
		// Strict yyyy-MM-dd on the first ten characters; shorter or invalid text returns null.
		try {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			c.setTime(f.parse(pDate.substring(0, 10)));
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	private static int day_diff(Calendar pFrom, Calendar pTo){
		// Rounded, because a day across a daylight-saving change lasts 23 or 25 hours and would
		// truncate wrongly.
		return (int) Math.round((pTo.getTimeInMillis() - pFrom.getTimeInMillis()) / 86400000.0);
	}

	public static String my_date(Calendar pDate){
		return my_date(pDate, "yyyy-MM-dd");
	}

	public static String my_date(Calendar pDate, String pPattern){
		// Locale.US keeps ASCII digits whatever the device language, so dates compare and store as
		// text.
		return new SimpleDateFormat(pPattern, Locale.US).format(pDate.getTime());
	}

	public static String my_date_cur(){
		return my_date(Calendar.getInstance());
	}

	public static String my_datetime(Calendar pDate){
		return my_date(pDate, "yyyy-MM-dd HH:mm:ss");
	}

	// "" gives yyyy-MM-dd HH:mm:ss, anything else is a SimpleDateFormat pattern
	public static String my_datetime_cur(String pPattern){
		// A null pattern also gives the full datetime.
		if (pPattern == null || pPattern.equals(""))
			pPattern = "yyyy-MM-dd HH:mm:ss";
		return my_date(Calendar.getInstance(), pPattern);
	}

	public static String my_time_cur(){
		return my_datetime_cur("");
	}

	// parses yyyy-MM-dd or yyyy-MM-dd HH:mm:ss into a new Calendar; "" or bad text gives now
	public static Calendar my_str_date(String pDate){
		// A failed parse is logged and the current time is returned.
		Calendar c = Calendar.getInstance();

		if (pDate == null || pDate.trim().equals(""))
			return c;

		String s = pDate.trim();
		String sPattern = "yyyy-MM-dd";
		// The length picks the pattern: 19 or more characters take seconds, a shorter text with a
		// colon takes minutes.
		if (s.length() >= 19)
			sPattern = "yyyy-MM-dd HH:mm:ss";
		else if (s.length() > 10 && s.contains(":"))
			sPattern = "yyyy-MM-dd HH:mm";

		try {
			c.setTime(new SimpleDateFormat(sPattern, Locale.US).parse(s));
		} catch (Exception e) {
			log("my.my_str_date", pDate + ": " + e.getMessage());
		}
		return c;
	}

	public static String my_date_first(Calendar pDate){
		Calendar c = (Calendar) pDate.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return my_date(c);
	}

	public static String my_date_last(Calendar pDate){
		Calendar c = (Calendar) pDate.clone();
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return my_date(c);
	}

	/**
	 * Fractional days, not rounded as in day_diff.
	 */
	public static double my_date_diff(Calendar pFrom, Calendar pTo){
		return (pTo.getTimeInMillis() - pFrom.getTimeInMillis()) / 86400000.0;
	}

	// start or end of the budget period holding pDate: the calendar year, or the month starting on
	// conf bgt_day (as the query screens count it)
	public static String my_date_period(Calendar pDate, boolean pStart, boolean pYear){
		// With bgt_day 25, a date on day 10 gives the period from day 25 of the previous month to
		// day 24 of its own month; a date on day 25 or later starts on day 25 of its own month.
		Calendar c = (Calendar) pDate.clone();

		if (pYear){
			if (pStart)
				c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1);
			else
				c.set(c.get(Calendar.YEAR), Calendar.DECEMBER, 31);
			return my_date(c);
		}

		String sDay = get_conf("bgt_day", "1");
		int iDay = is_number(sDay) ? (int) Double.parseDouble(sDay.trim()) : 1;
		if (iDay < 1)
			iDay = 1;

		// A day before the start day belongs to the period that began last month.
		if (c.get(Calendar.DAY_OF_MONTH) < iDay)
			c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Counted from day 1, so a start day beyond the month's length rolls into the next month.
		c.add(Calendar.DATE, iDay - 1);

		if (!pStart){
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DATE, -1);
		}
		return my_date(c);
	}

	// weekday name from the strings week_1 (Monday) .. week_7 (Sunday)
	public static String my_week(Context pCtx, String pDate){
		Calendar c = my_str_date(pDate);
		int iDow = c.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday as 1, so Monday 2 becomes 1 and Sunday becomes 7.
		int iIdx = (iDow == Calendar.SUNDAY) ? 7 : iDow - 1;

		int iId = pCtx.getResources().getIdentifier("week_" + iIdx, "string", STR_PKG);
		if (iId == 0)
			return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		return pCtx.getString(iId);
	}

	// epoch seconds of pDate plus pSeconds
	public static String my_timestamp(Calendar pDate, int pSeconds){
		// Milliseconds cut to seconds before pSeconds is added.
		return String.valueOf(pDate.getTimeInMillis() / 1000 + pSeconds);
	}

	public static String get_remain_times(String pStart, String pEveryN, String pFreq, String pEnd){
		// Occurrences from pStart to pEnd inclusive: monthly from day 1 with an end three months
		// later on day 1 gives 4; an unparseable date gives "".
		Calendar cStart = to_cal(pStart), cEnd = to_cal(pEnd);
		if (cStart == null || cEnd == null)
			return "";

		// A non-numeric or sub-1 interval counts as 1; weeks become 7-day steps and any other
		// frequency counts days.
		int n = is_number(pEveryN) ? (int) Double.parseDouble(pEveryN) : 1;
		if (n < 1)
			n = 1;
		int iField = Calendar.DATE;
		if (pFreq.equals("W"))
			n *= 7;
		else if (pFreq.equals("M"))
			iField = Calendar.MONTH;
		else if (pFreq.equals("Y"))
			iField = Calendar.YEAR;

		int k = 0;
		// Each step adds k intervals to the start afresh, so month ends do not drift; a start
		// after the end gives 0.
		while (true){
			Calendar c = (Calendar) cStart.clone();
			c.add(iField, k * n);
			if (c.after(cEnd))
				break;
			k++;
		}

		return String.valueOf(k);
	}

	//================================================================ numbers and strings
	public static String my_num_fmt(double pVal){
		return my_num_fmt(pVal, true);
	}

	// amount with conf decimals (default 0), with or without grouping commas
	public static String my_num_fmt(double pVal, boolean pGroup){
		// A non-numeric decimals setting counts as 0.
		String sDec = get_conf("decimals", "0");
		int n = is_number(sDec) ? (int) Double.parseDouble(sDec.trim()) : 0;

		return num_fmt(pVal, pGroup ? "#,##0" : "0", n);
	}

	// exchange rate with conf rate_decimals (default 3), no grouping
	public static String my_rate_fmt(double pVal){
		String sDec = get_conf("rate_decimals", "3");
		int n = is_number(sDec) ? (int) Double.parseDouble(sDec.trim()) : 3;

		return num_fmt(pVal, "0", n);
	}

	private static String num_fmt(double pVal, String pInt, int pDec){
		// Decimals 2 with grouping give "#,##0.00"; decimals 0 leave no point.
		String sPattern = pInt;

		if (pDec > 0){
			sPattern += ".";
			for (int i = 0; i < pDec; i++)
				sPattern += "0";
		}

		DecimalFormat df = new DecimalFormat(sPattern, DecimalFormatSymbols.getInstance(Locale.US));
		// HALF_UP instead of DecimalFormat's default HALF_EVEN, so 2.5 shows as 3, not 2;
		// Locale.US fixes "." and "," whatever the device language.
		df.setRoundingMode(java.math.RoundingMode.HALF_UP);
		return df.format(pVal);
	}

	// makes an amount parseable: no grouping commas, spaces or "$"; empty or non-numeric is "0"
	public static String my_price(String pVal){
		if (pVal == null)
			return "0";

		// "$1,234" gives "1234"; "abc" or "" gives "0".
		pVal = pVal.replaceAll("[,\\s$]", "");
		return is_number(pVal) ? pVal : "0";
	}

	public static String my_price2(EditText pEdit, String pDef){
		// Only an empty field takes pDef; other text goes through my_price.
		String s = pEdit.getText().toString().replaceAll("[,\\s$]", "");

		if (s.equals(""))
			return pDef;
		return my_price(s);
	}

	public static double math_round(double pVal, int pDigits){
		if (Double.isNaN(pVal) || Double.isInfinite(pVal))
			return pVal;
		// BigDecimal.valueOf starts from the shortest decimal text of the double, so 2.675 rounds
		// to 2.68 instead of the 2.67 that its binary value would give.
		return BigDecimal.valueOf(pVal).setScale(pDigits, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	public static double my_round(double pVal, int pDigits){
		return math_round(pVal, pDigits);
	}

	public static Double mul(Double pA, Double pB){
		// Multiplies the decimal texts: 0.1 times 3 gives 0.3, not 0.30000000000000004.
		return new BigDecimal(pA.toString()).multiply(new BigDecimal(pB.toString())).doubleValue();
	}

	// plain decimal numbers only: "1,000", "1f" or "" are not numbers
	public static boolean is_number(String pVal){
		if (pVal == null)
			return false;
		// Accepts "1.", ".5", "+2" and "-3e2" after trimming.
		return pVal.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	}

	public static String size_convert(long pBytes){
		// 1536 bytes give "1.5 KB"; each unit starts at 1024 of the previous one.
		if (pBytes < 1024)
			return pBytes + " B";
		if (pBytes < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", pBytes / 1024.0);
		if (pBytes < 1024L * 1024 * 1024)
			return String.format(Locale.US, "%.1f MB", pBytes / (1024.0 * 1024));
		return String.format(Locale.US, "%.1f GB", pBytes / (1024.0 * 1024 * 1024));
	}

	// signed decimal ARGB ("-16776961") to an opening font tag (<font color="#0000ff">)
	public static String my_color_to_html(String pArgb){
		int iColor = 0;

		try {
			// A value that does not parse stays 0, giving black; the mask drops the alpha byte.
			iColor = (int) Long.parseLong(pArgb.trim());
		} catch (Exception e) {
			log("my.my_color_to_html", pArgb + ": " + e.getMessage());
		}
		return String.format("<font color=\"#%06x\">", iColor & 0xFFFFFF);
	}

	public static String my_trim_html(String pHtml){
		if (pHtml == null)
			return "";
		return Html.fromHtml(pHtml).toString().trim();
	}

	// a server value as text for a single-quoted SQL literal; undoes the upload escapes (@@@
	// newline, $$$ tab)
	public static String my_string(String pVal){
		if (pVal == null)
			return "";
		// The escapes are restored first and quotes doubled last, so "It's" becomes "It''s".
		return pVal.replace("@@@", "\n").replace("$$$", "\t").replace("'", "''");
	}

	public static String my_md5(String pVal){
		try {
			// 32 lower-case hex digits; "" if hashing fails.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(pVal.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();

			for (byte b : hash)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			log("my.my_md5", e.getMessage());
			return "";
		}
	}

	public static String urlencode(String pVal){
		if (pVal == null)
			return "";
		try {
			return URLEncoder.encode(pVal, "UTF-8");
		} catch (Exception e) {
			// On an encoding failure the raw text is returned.
			return pVal;
		}
	}

	//================================================================ network
	static void copy_stream(InputStream pIn, OutputStream pOut) throws java.io.IOException {
		// Closes the input but not the output, which the caller still owns.
		byte[] buf = new byte[8192];
		int n;

		while ((n = pIn.read(buf)) > 0)
			pOut.write(buf, 0, n);
		pIn.close();
	}

	private static HttpURLConnection open_conn(String pUrl, String pContentType) throws java.io.IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(pUrl).openConnection();

		// 15 s to connect, 60 s to read; a null content type leaves a plain GET with no body.
		con.setConnectTimeout(15000);
		con.setReadTimeout(60000);
		if (pContentType != null){
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", pContentType);
		}

		return con;
	}

	private static String read_body(HttpURLConnection pCon) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		// Disconnects once the body is read, so the connection is not reused.
		copy_stream(pCon.getInputStream(), bo);
		pCon.disconnect();

		return bo.toString("UTF-8");
	}

	private static String form_post(String pUrl, Map<String, String> pParams) throws java.io.IOException {
		String sBody = "";

		// Keys and values are URL-encoded and joined with "&", in the map's iteration order.
		for (Map.Entry<String, String> e : pParams.entrySet())
			sBody += (sBody.equals("") ? "" : "&") + URLEncoder.encode(e.getKey(), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8");

		HttpURLConnection con = open_conn(pUrl, "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			OutputStream os = con.getOutputStream();
			os.write(sBody.getBytes("UTF-8"));
			os.close();

			return read_body(con);
		} finally {
			con.disconnect();
		}
	}

	public static String build_post(Context pCtx, String pUrl, Map<String, String> pParams){
		Map<String, String> mp = new HashMap<String, String>(pParams);

		// Session fields are added only when the caller did not set them; deli defaults to "@@".
		if (!mp.containsKey("usn"))
			mp.put("usn", g_usn);
		if (!mp.containsKey("ukey"))
			mp.put("ukey", get_conf("key", ""));
		if (!mp.containsKey("deli"))
			mp.put("deli", "@@");

		try {
			return form_post(pUrl, mp);
		} catch (Exception e) {
			log("build_post", pUrl + ": " + e);
			// Failure returns the exception text instead of throwing, so callers get a string
			// either way.
			return e.toString();
		}
	}

	public static HttpData do_post(String pUrl, Hashtable<String, String> pParams, ArrayList<File> pFiles){
		HttpData hd = new HttpData();
		// The boundary includes the current time in milliseconds.
		String sBnd = "----dordetec" + System.currentTimeMillis();
		HttpURLConnection con = null;

		try {
			con = open_conn(pUrl, "multipart/form-data; boundary=" + sBnd);
			OutputStream os = con.getOutputStream();

			for (Map.Entry<String, String> e : pParams.entrySet())
				os.write(("--" + sBnd + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			for (int i = 0; pFiles != null && i < pFiles.size(); i++){
				File f = pFiles.get(i);
				if (!f.isFile())
					continue;
				// Parts are named file_ plus the list index, so a skipped non-file leaves a gap in
				// the numbering.
				os.write(("--" + sBnd + "\r\nContent-Disposition: form-data; name=\"file_" + i + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				FileInputStream fi = new FileInputStream(f);
				try {
					copy_stream(fi, os);
				} finally {
					fi.close();
				}
				os.write("\r\n".getBytes("UTF-8"));
			}
			os.write(("--" + sBnd + "--\r\n").getBytes("UTF-8"));
			os.close();

			// HttpURLConnection reports the status line under a null key; each other header keeps
			// its first value.
			for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()){
				if (e.getKey() == null)
					continue;
				hd.headers.put(e.getKey(), e.getValue().get(0));
				if (e.getKey().equalsIgnoreCase("Set-Cookie"))
					for (String s : e.getValue())
						if (s.contains("="))
							hd.cookies.put(s.substring(0, s.indexOf("=")).trim(), s.substring(s.indexOf("=") + 1).split(";")[0]);
			}
			// The body comes after the headers; a null content tells the caller that no reply
			// arrived.
			hd.content = read_body(con);
		} catch (Exception e) {
			// no reply: callers then leave their data alone
			hd.content = null;
			log("do_post", pUrl + ": " + e);
		} finally {
			if (con != null)
				con.disconnect();
		}

		return hd;
	}

	public static boolean download_file(Context pCtx, String pUrl, String pPath){
		try {
			HttpURLConnection con = open_conn(pUrl, null);
			// getResponseCode sends the GET; anything other than 200 returns false with nothing
			// written.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK){
				log("download_file", pUrl + ": HTTP " + con.getResponseCode());
				con.disconnect();
				return false;
			}
			File f = new File(pPath);
			// Missing parent folders are created before the file is opened.
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			FileOutputStream fo = new FileOutputStream(f);
			try {
				copy_stream(con.getInputStream(), fo);
			} finally {
				fo.close();
				con.disconnect();
			}
			return true;
		} catch (Exception e) {
			log("download_file", pUrl + ": " + e);
			return false;
		}
	}

	// POSTs pParams as one JSON object (UTF-8) and returns the JSON object of the reply, or null
	public static JSONObject jsonRequest(String pUrl, Map<String, Object> pParams){
		HttpURLConnection con = null;

		try {
			JSONObject req = new JSONObject();
			for (Map.Entry<String, Object> e : pParams.entrySet())
				req.put(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());

			con = open_conn(pUrl, "application/json; charset=UTF-8");

			OutputStream os = con.getOutputStream();
			os.write(req.toString().getBytes("UTF-8"));
			os.close();

			// A non-200 reply is logged and gives null, like a failed connection.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK){
				log("my.jsonRequest", pUrl + ": HTTP " + con.getResponseCode());
				return null;
			}
			return new JSONObject(read_body(con));
		} catch (Exception e) {
			log("my.jsonRequest", pUrl + ": " + e.getMessage());
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	// the protocol header of every URL_JSON_SYNC request
	public static Map<String, Object> reset_json_param(String pAppId, String pSyncMode, boolean pIsForce, String pSyncModeData){
		Map<String, Object> mp = new HashMap<String, Object>();

		// The nine g_sync_fields names plus UPD_USN, filled from the session and settings.
		mp.put("U_KEY", get_conf("key", ""));
		mp.put("UPD_USN", g_usn);
		mp.put("SYNC_MODE", pSyncMode);
		mp.put("SYNC_TIME", get_conf("sync_time", ""));
		mp.put("P_APP_ID", pAppId);
		mp.put("IS_FORCE", pIsForce ? "T" : "F");
		mp.put("PDA_OS", "Android");
		mp.put("PDA_OS_VER", String.valueOf(get_api_level()));
		mp.put("SYNC_MODE_DATA", pSyncModeData);
		mp.put("STK_RESET", get_conf("stk_reset", "F"));

		return mp;
	}

	// one sync call: pParams plus METHOD go to URL_JSON_SYNC; [0] is the reply header
	// (RET_CODE, SN, ...), [1..] are the rows of its DATA array keyed by pFields; null on failure
	@SuppressWarnings("unchecked")
	public static Map<String, String>[] rpc_json_sync(ArrayList<String> pFields, String pMethod, Map<String, Object> pParams){
		Map<String, Object> mpParam = new HashMap<String, Object>(pParams);
		// METHOD goes into a copy, so the caller's map stays unchanged.
		mpParam.put("METHOD", pMethod);

		JSONObject res = jsonRequest(URL_JSON_SYNC, mpParam);
		// A reply without RET_CODE counts as a failure, just as no reply does.
		if (res == null || !res.has("RET_CODE"))
			return null;

		JSONArray rows = res.optJSONArray("DATA");
		int iCnt = (rows == null) ? 0 : rows.length();
		// One slot for the header plus one per DATA row; with no DATA array only the header is
		// returned.
		Map<String, String>[] aRet = new Map[iCnt + 1];

		aRet[0] = new HashMap<String, String>();
		Iterator<String> keys = res.keys();
		while (keys.hasNext()){
			String sKey = keys.next();
			if (!sKey.equals("DATA"))
				aRet[0].put(sKey, res.isNull(sKey) ? "" : res.optString(sKey));
		}

		for (int i = 0; i < iCnt; i++){
			JSONObject row = rows.optJSONObject(i);
			Map<String, String> mp = new HashMap<String, String>();

			if (row != null){
				Iterator<String> it = row.keys();
				while (it.hasNext()){
					String sKey = it.next();
					mp.put(sKey, row.isNull(sKey) ? "" : row.optString(sKey));
				}
			}
			// Every name in pFields that the row lacks is added as "", so callers can read any
			// column without a null check.
			for (String sField : pFields){
				if (sField != null && !mp.containsKey(sField))
					mp.put(sField, "");
			}
			aRet[i + 1] = mp;
		}

		return aRet;
	}

	public static JSONObject do_inv_api(Context pCtx, Map<String, String> pParams) throws Exception {
		Map<String, String> mp = new HashMap<String, String>(pParams);
		// The target URL travels in the map and is removed so it is not posted as a field.
		String sUrl = mp.remove("url");

		return new JSONObject(form_post(sUrl, mp));
	}

	// invoice code: 1-D barcode "yyyMM" + number + random, or the left QR code: number, yyyMMdd, random, ...
	public static Map<String, String> get_inv_raw(Context pCtx, String pRaw){
		// Both layouts need at least 19 characters; anything shorter gives null.
		if (pRaw == null || pRaw.length() < 19)
			return null;

		Map<String, String> mp = new HashMap<String, String>();
		// A 19-character barcode splits into a 5-digit term, a 10-character number and a 4-digit
		// random code.
		if (is_number(pRaw.substring(0, 5))){
			mp.put("type", "Barcode");
			mp.put("invTerm", pRaw.substring(0, 5));
			mp.put("invNum", pRaw.substring(5, 15));
			mp.put("randomNumber", pRaw.substring(15, 19));
		}
		else if (pRaw.length() >= 21 && is_number(pRaw.substring(10, 17))){
			mp.put("type", "QRCode");
			mp.put("invNum", pRaw.substring(0, 10));
			mp.put("invDate", pRaw.substring(10, 17));
			mp.put("randomNumber", pRaw.substring(17, 21));
		}
		else
			return null;

		return mp;
	}

	// e-invoice detail of a scanned invoice (INV_RAW), asked through the app server's
	// e-invoice service; keys: count, sellerName and rowNum_i, description_i, quantity_i,
	// unitPrice_i, amount_i for i = 0..count-1; null on failure; runs on worker threads
	public static HashMap<String, String> sync_inv_data(Context pCtx, String pInvRaw){
		Map<String, String> mpInv = get_inv_raw(pCtx, pInvRaw);
		if (mpInv == null)
			return null;

		Map<String, String> mp = new HashMap<String, String>(mpInv);
		String sDate = get_map_val(mpInv, "invDate", "");
		// The 3-digit year part gets 1911 added, giving a four-digit year and a slash-separated
		// date.
		if (sDate.length() == 7)
			mp.put("invDate", (Integer.parseInt(sDate.substring(0, 3)) + 1911) + "/" + sDate.substring(3, 5) + "/" + sDate.substring(5));
		mp.put("url", URL_INV_API);
		mp.put("version", "0.5");
		mp.put("action", "qryInvDetail");
		mp.put("generation", "V2");
		// The timestamp is set 10 seconds ahead of the current time.
		mp.put("timeStamp", my_timestamp(Calendar.getInstance(), 10));
		mp.put("UUID", get_uuid(pCtx));

		try {
			JSONObject res = do_inv_api(pCtx, mp);
			// Only code "200" counts as an answer; anything else gives null.
			if (res == null || !"200".equals(res.optString("code")))
				return null;

			HashMap<String, String> mpRet = new HashMap<String, String>();
			JSONArray details = res.optJSONArray("details");
			int iCnt = (details == null) ? 0 : details.length();

			mpRet.put("count", String.valueOf(iCnt));
			mpRet.put("sellerName", res.optString("sellerName", ""));
			for (int i = 0; i < iCnt; i++){
				JSONObject row = details.getJSONObject(i);
				// A detail without rowNum is numbered from 1 by its position.
				mpRet.put("rowNum_" + i, row.optString("rowNum", String.valueOf(i + 1)));
				mpRet.put("description_" + i, row.optString("description", ""));
				mpRet.put("quantity_" + i, row.optString("quantity", "0"));
				mpRet.put("unitPrice_" + i, row.optString("unitPrice", "0"));
				mpRet.put("amount_" + i, row.optString("amount", "0"));
			}
			return mpRet;
		} catch (Exception e) {
			log("my.sync_inv_data", e.getMessage());
			return null;
		}
	}

	public static String get_uuid(Context pCtx){
		String s = Settings.Secure.getString(pCtx.getContentResolver(), Settings.Secure.ANDROID_ID);

		// A missing ANDROID_ID is sent as "".
		return s == null ? "" : s;
	}

	public static boolean is_connect(Context pCtx){
		ConnectivityManager cm = (ConnectivityManager) pCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network, or one not connected, gives false.
		return ni != null && ni.isConnected();
	}

	//================================================================ files and log
	public static void create_folder(String pPath){
		File f = new File(pPath);

		// mkdirs also creates missing parents; an existing folder is left as is.
		if (!f.exists())
			f.mkdirs();
	}

	public static void copy_file(String pSrc, String pDst){
		try {
			// Failures are only logged; the caller gets no result to check.
			FileInputStream fi = new FileInputStream(pSrc);
			try {
				FileOutputStream fo = new FileOutputStream(pDst);
				try {
					copy_stream(fi, fo);
				} finally {
					fo.close();
				}
			} finally {
				fi.close();
			}
		} catch (Exception e) {
			log("copy_file", pSrc + ": " + e);
		}
	}

	// deletes everything inside pPath; the folder itself stays
	public static void purge_folder(String pPath){
		File[] aFile = new File(pPath).listFiles();
		if (aFile == null)
			return;

		for (File f : aFile){
			// Subfolders are emptied first, since File.delete removes only an empty folder.
			if (f.isDirectory())
				purge_folder(f.getPath());
			f.delete();
		}
	}

	public static Bitmap decodeFile(String pPath, int pSize){
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The first pass reads only the size; an unreadable file gives null.
		BitmapFactory.decodeFile(pPath, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return null;

		int iScale = 1;
		// The scale doubles while both halved sides still reach pSize: 4000 x 3000 with pSize 1080
		// stops at 2 and decodes 2000 x 1500.
		while (o.outWidth / iScale / 2 >= pSize && o.outHeight / iScale / 2 >= pSize)
			iScale *= 2;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = iScale;

		return BitmapFactory.decodeFile(pPath, o2);
	}

	public static Map<String, String> get_image_info(String pPath){
		Map<String, String> mp = new HashMap<String, String>();
		File f = new File(pPath);
		// A missing path gives an empty map, so callers fall back to their defaults.
		if (!f.isFile())
			return mp;

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pPath, o);

		String sTime = null;
		try {
			// EXIF writes "yyyy:MM:dd HH:mm:ss"
			sTime = new ExifInterface(pPath).getAttribute(ExifInterface.TAG_DATETIME);
			// "yyyy:MM:dd HH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss"; a shorter value is dropped.
			if (sTime != null && sTime.length() >= 19)
				sTime = sTime.substring(0, 10).replace(':', '-') + sTime.substring(10, 19);
			else
				sTime = null;
		} catch (Exception e) {
			sTime = null;
		}
		if (sTime == null)
			sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.lastModified());

		mp.put("FILE_SIZE", String.valueOf(f.length()));
		// An unreadable image records 0 for its size.
		mp.put("IMG_WIDTH", String.valueOf(Math.max(o.outWidth, 0)));
		mp.put("IMG_HEIGHT", String.valueOf(Math.max(o.outHeight, 0)));
		mp.put("IMG_TIME", sTime);

		return mp;
	}

	// rewrites a picture as JPEG when it is larger than 1600 px or rotated by its EXIF tag; its
	// EXIF date is kept
	public static void save_image(String pDir, String pFileName, int pQuality){
		String sPath = pDir + pFileName;
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sPath, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0)
			return;

		try {
			ExifInterface exif = new ExifInterface(sPath);
			String sDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
			int iOrient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int iDegree = (iOrient == ExifInterface.ORIENTATION_ROTATE_90) ? 90
					: (iOrient == ExifInterface.ORIENTATION_ROTATE_180) ? 180
					: (iOrient == ExifInterface.ORIENTATION_ROTATE_270) ? 270 : 0;

			int iSample = 1;
			// Halves until the long side is at most 1600: a 4000-pixel side gives a sample of 4,
			// so 4000 x 3000 is rewritten at 1000 x 750.
			while (Math.max(opt.outWidth, opt.outHeight) / iSample > 1600)
				iSample *= 2;

			// A small, unrotated picture is left untouched.
			if (iSample == 1 && iDegree == 0)
				return;

			opt = new BitmapFactory.Options();
			opt.inSampleSize = iSample;
			Bitmap bmp = BitmapFactory.decodeFile(sPath, opt);
			if (bmp == null)
				return;

			if (iDegree != 0){
				Matrix m = new Matrix();
				m.postRotate(iDegree);
				// createBitmap may hand back the same bitmap, which must not be recycled then.
				Bitmap rot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				if (rot != bmp)
					bmp.recycle();
				bmp = rot;
			}

			FileOutputStream fos = new FileOutputStream(sPath);
			// The rotation is now in the pixels; the JPEG written by compress carries no EXIF, so
			// no orientation tag turns it twice.
			bmp.compress(Bitmap.CompressFormat.JPEG, pQuality, fos);
			fos.close();
			bmp.recycle();

			// The date is written back, since the rewrite lost all EXIF tags.
			if (sDate != null){
				exif = new ExifInterface(sPath);
				exif.setAttribute(ExifInterface.TAG_DATETIME, sDate);
				exif.saveAttributes();
			}
		} catch (Exception e) {
			log("my.save_image", sPath + ": " + e.getMessage());
		}
	}

	// the whole stream as UTF-8 text; the stream is closed
	public static String stream2string(InputStream pIn){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// copy_stream closes the input; "" on a read failure.
			copy_stream(pIn, bos);
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.e("my.stream2string", String.valueOf(e.getMessage()));
			return "";
		}
	}

	// logcat and a time-stamped line in APP_LOG_FILE (sent with feedback)
	public static synchronized void log(String pTag, String pMsg){
		String sMsg = String.valueOf(pMsg);
		Log.e(pTag, sMsg);

		try {
			File f = new File(APP_LOG_FILE);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();

			// Appends, so the file grows until something else removes it.
			FileWriter fw = new FileWriter(f, true);
			fw.write(my_datetime_cur("") + " " + pTag + " " + sMsg + "\n");
			fw.close();
		} catch (Exception e) {
			// A failed file write falls back to logcat only and does not call log again.
			Log.e("my.log", String.valueOf(e.getMessage()));
		}
	}

	public static void logd(String pTag, String pMsg){
		// Logcat only, at debug level; nothing goes to the log file.
		Log.d(pTag, String.valueOf(pMsg));
	}
}
