/*
 * Shows a screen of miscellaneous settings, loads each stored value into the controls of one
 * RelativeLayout, and saves a control back as soon as the user changes it. onCreate calls init.
 * init gives every spinner an adapter and a String[][] of label/value pairs under FIELD_TAG, fills
 * the favourites MultiSpinner from APP_MAP rows, and then has init_data copy stored values (or
 * defaults) into the controls before any listener is attached. Checkbox, spinner and edit-text
 * events all go through upd_data, which stores the value under the upper-cased tag, copies some
 * flags into static fields of my, and sets m_is_init for keys that need reloading. exit reports
 * ACT_INIT_DATA to the caller only when m_is_init is set.
 */
package com.dordetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import com.galsaren.DragNDrop.DragNDropListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * conf_misc activity
 */
public class conf_misc extends Activity {

  /**
   * Database helper taken from dordetec.db in init; every read and write on this screen goes
   * through it.
   */
  private mydb m_db;
  // local vars
  private String sql;
  /**
   * Row number read from m_map in init_data; del_data uses it with m_app_id to pick the row it
   * deactivates.
   */
  private int m_sn = 0;
  /**
   * Table name read from m_map under "app_id"; del_data puts it straight into its update
   * statement.
   */
  private String m_app_id;
  /**
   * One map per favourite entry, built by add_fav with TITLE, SN, MAP_VAL, MAP_NAME_01, MAP_ORDER
   * and SELECTED keys; fill_fav clears and rebuilds it, then hands it to the MultiSpinner.
   */
  private List<Map<String, String>> aFavMap = new ArrayList<Map<String, String>>();
  /**
   * MAP_VAL of each favourite stored as selected, plus "all" when every stored row is selected;
   * add_fav reads it, so fill_fav fills it before the first add_fav call.
   */
  private List<String> aFavMapSelected = null;

  // ui ctrl
  private Spinner   spQryStyle;
  /**
   * Each spinner below gets an adapter whose position i shows ary[i][0], while ary[i][1] is the
   * value that is stored.
   */
  private Spinner   spDefAcc;
  private Spinner   spCury;
  private Spinner   spDecimals;
  private Spinner   spRateDecimals;
  private Spinner   spQryDefType;
  private Spinner   spQryDefSumType;
  private Spinner   spChartSize;
  private Spinner   spChartType;
  private Spinner   spHomeSearchFunc;
  private Spinner   spWeek;

  // flags
  public static boolean m_bInit = false;
  // overall config map
  private static Map<String, String> m_map = new HashMap<String, String>();
  /**
   * Set by any change that needs the calling screen to reload its data; exit reads it to decide
   * whether to return ACT_INIT_DATA.
   */
  private boolean m_is_init = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
    // Called with false once init has built and filled the whole screen.
    my.show_progress(this, "", false);
  }

  /**
   * Static, so the launching code must call this before the activity starts; init_data then reads
   * "app_id" and "sn" from it. If it was never called, the empty initial map gives app_id "" and
   * sn 0.
   */
  public static void set_map(Map<String, String> map) {
    conf_misc.m_map = map;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sets the title on the parent activity, which hosts this screen.
    my.set_title(getParent(), getString(R.string.conf_misc));
  }

  // reset timer since there is user interaction
  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    // Any touch or key on this screen restarts the shared timer.
    my.reset_timer();
  }

  @Override
  public void onBackPressed() {
    exit();
  }

  /**
   * Below API level 5 the platform does not call onBackPressed, so the first back press (repeat
   * count 0) is sent there by hand. The event is still passed to super afterwards.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event){
    if (my.get_api_level() < 5) {
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        onBackPressed();
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public void exit() {
    // When embedded, the result goes on the parent so that it reaches the parent's caller; without
    // m_is_init the activity finishes without setting any result.
    if (m_is_init) {
      Intent iData = new Intent();
      iData.putExtra("action", my.ACT_INIT_DATA);
      if (getParent() == null) {
        setResult(RESULT_OK, iData);
      } else {
        getParent().setResult(RESULT_OK, iData);
      }
      this.finish();
    } else {
      this.finish();
    }
  }

  // task
  public void init() {
    // Order matters: the spinners must have adapters and FIELD_TAG arrays before init_data selects
    // values in them, and the listeners are added after init_data so that loading does not save
    // anything back.
    setContentView(R.layout.conf_misc);
    m_db = dordetec.db;

    // Delete-log button; btnListener checks its id.
    findViewById(R.id.btnDelLog).setOnClickListener(this.btnListener);

    // get fields
    spQryStyle        = (Spinner) this.findViewById(R.id.spQryStyle);
    spDefAcc          = (Spinner) this.findViewById(R.id.spDefAcc);
    spCury            = (Spinner) this.findViewById(R.id.spCury);
    spDecimals        = (Spinner) this.findViewById(R.id.spDecimals);
    spRateDecimals    = (Spinner) this.findViewById(R.id.spRateDecimals);
    spQryDefType      = (Spinner) this.findViewById(R.id.spQryDefType);
    spQryDefSumType   = (Spinner) this.findViewById(R.id.spQryDefSumType);
    spChartSize       = (Spinner) this.findViewById(R.id.spChartSize);
    spChartType       = (Spinner) this.findViewById(R.id.spChartType);
    spHomeSearchFunc  = (Spinner) this.findViewById(R.id.spHomeSearchFunc);
    spWeek            = (Spinner) this.findViewById(R.id.spWeekStart);

    // fill spinner & set listener
    this.fill_qry_style();
    // Each fill_* call attaches the label/value array that set_ctrl_val and get_ctrl_val later use
    // to turn a position into a stored value and back.
    this.fill_acc();
    this.fill_cury();
    this.fill_fav();
    this.fill_func(spHomeSearchFunc);
    this.fill_week();

    // show initial data
    this.init_data();

    // setup button click listener
    RelativeLayout vg = (RelativeLayout) findViewById(R.id.rlMain);
    View child;
    String sClass = "";
    // Only the direct children of rlMain are visited, and the type is chosen by simple class name.
    // A subclass with its own name, such as MultiSpinner, gets none of these listeners.
    for (int i=0; i<vg.getChildCount(); i++) {
      child = vg.getChildAt(i);
      sClass = child.getClass().getSimpleName();
      if (sClass.equalsIgnoreCase("checkbox")) {
        child.setOnClickListener(this.btnListener);
        // font size
        ((CheckBox)child).setTextSize(my.btn_font_size);
      } else if (sClass.equalsIgnoreCase("spinner")) {
        // the restored selection is applied before the listener is set, so that the first layout
        // does not report it as a user's pick
        ((Spinner)child).setSelection(((Spinner)child).getSelectedItemPosition(), false);
        ((Spinner)child).setOnItemSelectedListener(this.spListener);
      } else if (sClass.equalsIgnoreCase("edittext")) {
        // Edit texts are saved both when focus changes and on key events.
        child.setOnFocusChangeListener(this.focusListener);
        child.setOnKeyListener(this.keyListener);
        // font size
        ((EditText)child).setTextSize(my.btn_font_size);
      } else if (sClass.equalsIgnoreCase("textview")) {
        // font size
        ((TextView)child).setTextSize(my.btn_font_size);
      }
    }

    // These views are not checkboxes, so btnListener picks their action by id.
    findViewById(R.id.tvFav).setOnClickListener(btnListener);
    findViewById(R.id.btnAccOrder).setOnClickListener(btnListener);
    findViewById(R.id.tvCalFontSize).setOnClickListener(btnListener);
    findViewById(R.id.tvToastSize).setOnClickListener(btnListener);
    findViewById(R.id.tvWeekStart).setOnClickListener(btnListener);
    findViewById(R.id.tvPopupFontSize).setOnClickListener(btnListener);

    // move focus to the status view
    findViewById(R.id.status).setFocusableInTouchMode(true);
    // Giving focus to the status view keeps any edit text from starting out focused.
    findViewById(R.id.status).requestFocus();

    // clear GDoc Config
    sql = "delete from SYS_INFO where var_name in ('GDOC_UID','GDOC_PWD','GDOC_FOLDER') ";
    // Removes the three GDOC_ settings from SYS_INFO each time this screen is built.
    m_db.mydb_exec(sql);

    // upd_data does nothing until this is true, so it is set only after values are loaded and
    // listeners attached.
    m_bInit = true;
  } // end task

  public void init_data() {
    // parseInt throws NumberFormatException if "sn" holds something other than an integer.
    m_app_id = my.get_map_val(m_map, "app_id", "");
    m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));
    String[][] ary = null;

    View child;
    String sClass = "";
    String val = "";
    String sVarName = "";
    RelativeLayout vg = (RelativeLayout) findViewById(R.id.rlMain);

    // TextViews, MultiSpinners and the four stock fields are skipped. Every other child whose tag
    // is a non-empty string is loaded using the lower-cased tag as the variable name.
    for(int i=0; i<vg.getChildCount(); i++){
      child = vg.getChildAt(i);
      int id = child.getId();
      sClass = child.getClass().getSimpleName();
      if (sClass.equalsIgnoreCase("TextView") || sClass.equalsIgnoreCase("MultiSpinner") ||
          id == R.id.txtStkFinPer || id == R.id.txtStkSLPer ||
          id == R.id.txtStkFinInt || id == R.id.txtStkSLInt) {
        // do nothing
      } else {
        sVarName = (String)child.getTag();
        if (sVarName != null && sVarName.equals("") == false) {
          sVarName = sVarName.toLowerCase();
          if (sClass.equalsIgnoreCase("Spinner"))
            ary = (String[][]) child.getTag(R.id.FIELD_TAG);
          // Reads the stored value for this variable; an empty result means nothing has been saved
          // yet, and that triggers the defaults below.
          val = m_db.get_sys_var(my.SYS_NAME, sVarName, true);

          // Defaults apply only when nothing is stored yet. Every is_btn_ key except is_btn_top,
          // every menu_ key, is_pick_cat, is_vibrate and is_show_rate default to "T".
          if (val.equals("")) {
            // For example, with nothing stored, "is_btn_add" gets "T" from the last branch, while
            // "is_btn_top" and any name not listed here stay "".
            if (sVarName.equals("append_text")) {
              val = ";";
            } else if (sVarName.equals("sync_days")) {
              val = "3";
            } else if (sVarName.equals("chart_size")) {
              val = "640x480";
            } else if (sVarName.equals("chart_type")) {
              val = "pie";
            } else if (sVarName.equals("cal_font_size")) {
              val = "18";
            } else if (sVarName.equals("btn_size_cal")) {
              val = "70";
            } else if (sVarName.equals("toast_font_size") || sVarName.equals("popup_font_size")) {
              val = "16";
            } else if (sVarName.equals("btn_font_size")) {
              val = "15";
            } else if (sVarName.equals("chart_label_angle")) {
              val = "0";
            } else if (sVarName.equals("chart_zoom_rate")) {
              val = "1.1";
            } else if (sVarName.equals("cury_code")) {
              val = "TWD";
            } else if (sVarName.equals("decimals")) {
              val = "0";
            } else if (sVarName.equals("rate_decimals")) {
              val = "3";
            } else if (sVarName.equals("home_search_func")) {
              val = "qry_erm_data";
            } else if (sVarName.equals("is_pick_cat") || sVarName.equals("is_vibrate") || sVarName.equals("is_show_rate") ||
                       sVarName.startsWith("menu_") ||
                       (sVarName.equals("is_btn_top") == false && sVarName.startsWith("is_btn_"))) {
              val = "T";
            }
          }
          // Pushes the value into the control; for a spinner, ary lets the stored value be matched
          // to a position.
          my.set_ctrl_val(child, val, ary);
        }
      }
    }
  }
  // init_data

  // update current data and save to db
  public void upd_data(View tv) {
    // Ignores events until init has finished.
    if (m_bInit == false) { return; }
    String sTag = (String)tv.getTag();
    // The tag is stored in upper case. The later equalsIgnoreCase checks don't depend on that, but
    // the startsWith("MENU_") and startsWith("IS_BTN_") checks do.
    String sVarName = sTag == null ? null : sTag.toUpperCase();
    String val = "";
    String[][] ary = null;
    if (sVarName != null && sVarName.equals("") == false) {
      if (tv.getClass().getSimpleName().equalsIgnoreCase("Spinner"))
        ary = (String[][]) tv.getTag(R.id.FIELD_TAG);
      String sDef = "";
      // sDef is handed to get_ctrl_val as its default for the keys that have one; the others use
      // "".
      if (sVarName.equalsIgnoreCase("append_text"))
        sDef = ";";
      else if (sVarName.equalsIgnoreCase("sync_days"))
        sDef = "3";
      else if (sVarName.equalsIgnoreCase("cal_font_size"))
        sDef = "18";
      else if (sVarName.equalsIgnoreCase("btn_size_cal"))
        sDef = "70";
      else if (sVarName.equalsIgnoreCase("toast_font_size"))
        sDef = "16";
      else if (sVarName.equalsIgnoreCase("chart_label_angle"))
        sDef = "0";
      else if (sVarName.equalsIgnoreCase("chart_zoom_rate"))
        sDef = "1.1";
      // Reads the control's current value, using ary for spinners to turn a position into its
      // stored value.
      val = my.get_ctrl_val(tv, sDef, ary);
      // Turning is_temp_cal off also clears the saved CAL_VAL.
      if (sVarName.equalsIgnoreCase("is_temp_cal") && val.equals("F")) {
        m_db.set_sys_var(my.SYS_NAME, "CAL_VAL", "", true);
      }
      if (sVarName.equalsIgnoreCase("is_acm_price") && val.equals("F")) {
        m_db.set_sys_var(my.SYS_NAME, sVarName, "", true);
      }
      // These flags are copied into static fields of my so that other screens see the change
      // without reloading it.
      if (sVarName.equalsIgnoreCase("is_show_cury")) {
        my.is_show_cury = val.equals("T");
      }
      if (sVarName.equalsIgnoreCase("is_tpl_name")) {
        my.is_tpl_name = val.equals("T");
      }
      if (sVarName.equalsIgnoreCase("is_btn_top")) {
        my.is_btn_top = val.equals("T");
      }
      if (sVarName.equalsIgnoreCase("is_portrait")) {
        my.is_portrait = val.equals("T");
      }
      if (sVarName.equalsIgnoreCase("is_pick_all")) {
        my.is_pick_all = val.equals("T");
      }
      // A value that is not a number is replaced by "16" before saving. For example, "abc" is
      // saved as "16" and "20" is saved as "20", then parsed into my.popup_font_size.
      if (sVarName.equalsIgnoreCase("popup_font_size"))  {
        sDef = "16";
        if (my.is_number(val))
          sDef = val;
        val = sDef;
        my.popup_font_size = Float.parseFloat(sDef);
      }
      // Same rule as popup_font_size, but with "15" as the fallback. The result is parsed into
      // my.btn_font_size, which init applies to the text controls.
      if (sVarName.equalsIgnoreCase("btn_font_size"))  {
        sDef = "15";
        if (my.is_number(val))
          sDef = val;
        val = sDef;
        my.btn_font_size = Float.parseFloat(sDef);
      }
      // Writes the value to the database and then to the in-memory config, so later get_conf calls
      // see it at once.
      m_db.set_sys_var(my.SYS_NAME, sVarName, val, true);
      my.set_conf(sVarName, val);
      // init on
      if (sVarName.equalsIgnoreCase("is_hint_sync") ||
          sVarName.equalsIgnoreCase("sync_days") ||
          sVarName.equalsIgnoreCase("is_portrait") ||
          sVarName.startsWith("MENU_") ||
          sVarName.startsWith("IS_BTN_")) {
        m_is_init = true;
      }
    }
  } // upd_data

  public void del_data() {
    // Deactivates the row instead of deleting it: is_active becomes 'F' for sn m_sn in the table
    // named by m_app_id.
    sql = "update " + m_app_id + " set ";
    sql += "is_active = 'F' ";
    sql += "where 1=1 ";
    sql += "and sn = '" + Integer.toString(m_sn) + "' ";
    m_db.mydb_exec(sql);
    my.show_msg(this, "", getString(R.string.upd_comp));
  }

  public void upd_map_data(Map<String, String> map) {
    // Entries with an empty MAP_VAL, or the "all" entry, are skipped, so only real favourites are
    // stored.
    String sMapVal = my.get_map_val(map, "MAP_VAL", "");
    if (sMapVal.equals("") == false && sMapVal.equals("all") == false) {
      sql = "select count(*) from APP_MAP ";
      sql += "where 1=1 ";
      sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
      sql += "and map_id = '" + my.MAP_ID_FAV + "' ";
      sql += "and map_val = '" + sMapVal + "' ";
      String sModeIns = "";
      // Zero active favourite rows for this user and value means insert; otherwise update the
      // existing row.
      if (m_db.get_sql_val(sql).equals("0"))
        sModeIns = "ins";
      else
        sModeIns = "upd";
      if (sModeIns.equals("ins")) {
        // map_name_02 holds the SELECTED flag ("T" or "F"), which fill_fav reads back. The sn
        // comes from gen_min_sn.
        sql = "insert into APP_MAP (is_active, sn, rec_time, upd_time, rec_usn, upd_usn, map_id, map_val, map_name_01, map_name_02, map_order) ";
        sql += "values (";
        sql += " 'T' ";
        sql += ", '" + my.gen_min_sn("APP_MAP") + "' ";
        sql += ", " + mydb.g_datetime_now + ", " + mydb.g_datetime_now + " ";
        sql += ", '" + my.g_usn + "', '" + my.g_usn + "' ";
        sql += ", '" + my.MAP_ID_FAV + "' ";
        sql += ", '" + my.get_map_val(map, "MAP_VAL", "") + "' ";
        sql += ", '" + my.get_map_val(map, "MAP_NAME_01", "") + "' ";
        sql += ", '" + my.get_map_val(map, "SELECTED", "") + "' ";
        sql += ", '" + my.get_map_val(map, "MAP_ORDER", "") + "' ";
        sql += ")";
      } else {
        // The update changes only the description and the selected flag; map_order keeps its
        // stored value.
        sql = "update APP_MAP set ";
        sql += "upd_time = " + mydb.g_datetime_now + " ";
        sql += ", map_name_01 = '" + my.get_map_val(map, "MAP_NAME_01", "") + "' ";
        sql += ", map_name_02 = '" + my.get_map_val(map, "SELECTED", "") + "' ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
        sql += "and map_id = '" + my.MAP_ID_FAV + "' ";
        sql += "and map_val = '" + sMapVal + "' ";
      }
      m_db.mydb_exec(sql);
      // Any stored favourite change makes exit ask the caller to reload.
      m_is_init = true;
    }
  }

  public void add_fav(String sVal, String sDesc, int nOrder) {
    Map<String, String> map = new HashMap<String, String>();
    // The title comes from the string resource named by sVal. If no such resource exists,
    // getIdentifier returns 0 and getString throws Resources.NotFoundException.
    int nResId = this.getResources().getIdentifier(sVal, "string", this.getPackageName());
    String s = getString(nResId);
    // For example, "qry_analysis" becomes the query label, then ": ", then that resource's text.
    if (sVal.startsWith("qry"))
      s = getString(R.string.query) + ": " + s;
    map.put("TITLE", s);
    map.put("SN", sVal);
    map.put("MAP_VAL", sVal);
    map.put("MAP_NAME_01", sDesc);
    map.put("MAP_ORDER", String.valueOf(nOrder));
    String sSel = "F";
    // The entry starts checked when its value was stored as selected.
    if (this.aFavMapSelected.contains(sVal) == true)
       sSel = "T";
    map.put("SELECTED", sSel);
    aFavMap.add(map);
  }

  public void fill_fav() {

    if (aFavMapSelected == null)
      aFavMapSelected = new ArrayList<String>();
    // The list is cleared and reloaded from APP_MAP each time, so it follows the stored rows.
    aFavMapSelected.clear();
    Cursor theCursor;
    sql = "select * ";
    sql += "from APP_MAP a ";
    sql += "where 1=1 ";
    sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
    sql += "and map_id = '" + my.MAP_ID_FAV + "' ";
    sql += "order by map_order ";
    theCursor = m_db.mydb_query(sql);
    // Starts true and is cleared by any stored row that is not selected. "all" is added only when
    // at least one row exists and none is unselected: three rows all "T" add "all", while zero
    // rows add nothing.
    boolean bSelAll = true;
    while(theCursor.moveToNext()) {
      if (m_db.get_data(theCursor, "MAP_NAME_02").equals("T")) {
        aFavMapSelected.add(m_db.get_data(theCursor, "MAP_VAL"));
      } else {
        bSelAll = false;
      }
    }
    if (bSelAll && theCursor.getCount() > 0)
      aFavMapSelected.add("all");
    m_db.mydb_close_cursor(theCursor);
    // Entries are rebuilt in a fixed order, with MAP_ORDER 0 for "all" through 19 for "about".
    this.aFavMap.clear();
    // init MultiSpinner
    add_fav("all", "", 0);
    add_fav("erm_data", "erm_data", 1);
    add_fav("acm_info", "acm_info", 2);
    add_fav("acm_data", "acm_data", 3);
    add_fav("erm_cart", "erm_cart", 4);
    add_fav("qry_template", "template", 5);
    add_fav("qry_erm_data", "qry_erm_data", 6);
    add_fav("qry_acm_info", "qry_acm_info", 7);
    add_fav("qry_acm_data", "qry_acm_data", 8);
    add_fav("qry_erm_acm", "qry_erm_acm", 9);
    add_fav("qry_analysis", "analysis", 10);
    add_fav("qry_app_stock", "stock", 11);
    add_fav("qry_app_cury", "cury", 12);
    add_fav("qry_batch_run", "cald", 13);
    add_fav("app_cat", "catalog", 14);
    add_fav("erm_bgt", "budget", 15);
    add_fav("erm_inv", "invoice", 16);
    add_fav("sync", "sync", 17);
    add_fav("config", "config", 18);
    add_fav("about", "dordetec", 19);

    // The entries and selections go to the MultiSpinner along with mySpinnerListener, which saves
    // them back.
    MultiSpinner msList = (MultiSpinner) this.findViewById(R.id.spFav);
    Map<String, String> mCfg = new HashMap<String, String>();
    mCfg.put("TYPE", "M");
    msList.set_config(mCfg);
    msList.set_map(this.aFavMap, this.aFavMapSelected, mySpinnerListener);
  }

  public void fill_qry_style() {
    // In each adapter below, items are added in the same order as the ary rows, so the selected
    // position i maps to ary[i][1].
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    String[][] ary = null;
    ary = new String[3][2];
    ary[0][0] = this.getString(R.string.qry_list); ary[0][1] = "0";
    adapter.add(ary[0][0]);
    ary[1][0] = this.getString(R.string.qry_tab); ary[1][1] = "1";
    adapter.add(ary[1][0]);
    ary[2][0] = this.getString(R.string.cald_pick); ary[2][1] = "2";
    adapter.add(ary[2][0]);
    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spQryStyle.setAdapter(adapter);
    this.spQryStyle.setTag(R.id.FIELD_TAG, ary);

    adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    ary = new String[3][2];
    ary[0][0] = this.getString(R.string.all); ary[0][1] = "%";
    adapter.add(ary[0][0]);
    ary[1][0] = this.getString(R.string.expense); ary[1][1] = "0";
    adapter.add(ary[1][0]);
    ary[2][0] = this.getString(R.string.revenue); ary[2][1] = "1";
    adapter.add(ary[2][0]);
    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spQryDefType.setAdapter(adapter);
    this.spQryDefType.setTag(R.id.FIELD_TAG, ary);

    adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    ary = new String[10][2];
    ary[0][0] = this.getString(R.string.all); ary[0][1] = "0";
    adapter.add(ary[0][0]);
    ary[1][0] = this.getString(R.string.catalog); ary[1][1] = "C";
    adapter.add(ary[1][0]);
    ary[2][0] = this.getString(R.string.item); ary[2][1] = "I";
    adapter.add(ary[2][0]);
    ary[3][0] = this.getString(R.string.place); ary[3][1] = "P";
    adapter.add(ary[3][0]);
    ary[4][0] = this.getString(R.string.store); ary[4][1] = "S";
    adapter.add(ary[4][0]);
    ary[5][0] = this.getString(R.string.project); ary[5][1] = "J";
    adapter.add(ary[5][0]);
    ary[6][0] = this.getString(R.string.day); ary[6][1] = "D";
    adapter.add(ary[6][0]);
    ary[7][0] = this.getString(R.string.month); ary[7][1] = "M";
    adapter.add(ary[7][0]);
    ary[8][0] = this.getString(R.string.year); ary[8][1] = "Y";
    adapter.add(ary[8][0]);
    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spQryDefSumType.setAdapter(adapter);
    this.spQryDefSumType.setTag(R.id.FIELD_TAG, ary);

    // charts
    adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    ary = new String[3][2];

    // Chart sizes use the same text for label and value; init_data falls back to "640x480".
    ary[0][0] = "480x320"; ary[0][1] = "480x320";
    adapter.add(ary[0][0]);
    ary[1][0] = "640x480"; ary[1][1] = "640x480";
    adapter.add(ary[1][0]);
    ary[2][0] = "800x600"; ary[2][1] = "800x600";
    adapter.add(ary[2][0]);

    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spChartSize.setAdapter(adapter);
    this.spChartSize.setTag(R.id.FIELD_TAG, ary);

    adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    ary = new String[3][2];
    ary[0][0] = this.getString(R.string.pie_chart); ary[0][1] = "pie";
    adapter.add(ary[0][0]);
    ary[1][0] = this.getString(R.string.bar_chart); ary[1][1] = "bar";
    adapter.add(ary[1][0]);
    ary[2][0] = this.getString(R.string.line_chart); ary[2][1] = "line";
    adapter.add(ary[2][0]);

    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spChartType.setAdapter(adapter);
    this.spChartType.setTag(R.id.FIELD_TAG, ary);
  }

  public void fill_acc() {
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    String[][] ary = null;
    Cursor theCursor;

    // The language index chooses which MAP_NAME_ column supplies the currency name.
    String sLangIdx = my.get_lang_idx();

    sql = "select a.* ";
    // The APP_MAP join and the MAP_NAME column are added only when currencies are shown.
    if (my.is_show_cury)
      sql += ", b.MAP_NAME_" + sLangIdx + " MAP_NAME ";
    sql += "from ACM_INFO a ";
    if (my.is_show_cury)
      sql += ", APP_MAP b ";
    sql += "where 1=1 ";
    sql += "and a.is_active = 'T' ";
    sql += "and a.upd_usn = '" + my.g_usn + "' ";
    if (my.is_show_cury) {
      sql += "and a.acc_cury = b.map_val ";
      sql += "and b.is_active = 'T' ";
      sql += "and b.map_id = 'ACM.ACC_CURY' ";
    }
    sql += "order by ";
    // With is_acc_order "T", accounts follow their custom order, then name; otherwise they sort by
    // type, then name.
    if (my.get_conf("is_acc_order", "").equals("T"))
      sql += " a.acc_order, a.acc_name ";
    else
      sql += " a.acc_type, a.acc_name ";
    theCursor = m_db.mydb_query(sql);

    String sLabel = "";
    String sBalance = "";
    String sCury = "";
    String sOwner = "";
    // The array is sized from the cursor's row count, so each account fills exactly one row.
    ary = new String[theCursor.getCount()][2];
    int idx = 0;
    while(theCursor.moveToNext()) {
      sBalance = m_db.get_data(theCursor, "BANK_MNY");
      // An empty balance is treated as "0" before formatting, so parseDouble gets a number.
      if (sBalance.equals(""))
        sBalance = "0";
      sBalance = my.my_num_fmt(Double.parseDouble(sBalance));
      sOwner = m_db.get_data(theCursor, "CARD_OWNER");
      sCury = m_db.get_data(theCursor, "MAP_NAME");
      // The label is the account name and formatted balance, then " @ " and the currency name when
      // shown, then the owner in parentheses when it is not empty. The stored value is the account
      // SN.
      sLabel = "" + m_db.get_data(theCursor, "ACC_NAME");
      sLabel += " " + sBalance;
      if (!sCury.equals("") && my.is_show_cury)
        sLabel += " @ " + sCury;
      if (!sOwner.equals(""))
        sLabel += " (" + sOwner + ")";
      ary[idx][0] = sLabel;
      ary[idx][1] = m_db.get_data(theCursor, "SN");
      adapter.add(ary[idx][0]);
      idx++;
    }
    m_db.mydb_close_cursor(theCursor);
    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spDefAcc.setAdapter(adapter);
    this.spDefAcc.setTag(R.id.FIELD_TAG, ary);
  }

  public void fill_cury() {
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    String[][] ary = null;
    Cursor theCursor;

    sql = "select a.MAP_VAL SN ";
    // SQLite's || joins the localized currency name with its code in parentheses; the code itself
    // becomes the stored value.
    sql += ", a.MAP_NAME_" + my.get_lang_idx() + " || ' (' || a.map_val || ')' TYPE_NAME ";
    sql += "from APP_MAP a ";
    sql += "where 1=1 ";
    sql += "and is_active = 'T' ";
    sql += "and map_id = 'ACM.ACC_CURY' ";
    sql += "order by map_order ";
    theCursor = m_db.mydb_query(sql);

    adapter.clear();
    ary = new String[theCursor.getCount()][2];

    int idx = 0;
    while(theCursor.moveToNext()) {
      ary[idx][0] = m_db.get_data(theCursor, "TYPE_NAME");
      ary[idx][1] = m_db.get_data(theCursor, "SN");
      adapter.add(ary[idx][0]);
      idx++;
    }
    m_db.mydb_close_cursor(theCursor);

    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spCury.setAdapter(adapter);
    this.spCury.setTag(R.id.FIELD_TAG, ary);

    adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    ArrayAdapter adapter2 = new ArrayAdapter(this, R.layout.spinner_btn);

    adapter.clear();
    ary = new String[7][2];
    adapter2.clear();
    String[][] ary2 = new String[7][2];
    // Both spinners offer 0 to 6 decimals, with label and value the same, but each has its own
    // adapter and array.
    for (int i = 0; i < 7; i++) {
      ary[i][0] = Integer.toString(i); ary[i][1] = Integer.toString(i);
      adapter.add(ary[i][0]);
      ary2[i][0] = Integer.toString(i); ary2[i][1] = Integer.toString(i);
      adapter2.add(ary2[i][0]);
    }
    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spDecimals.setAdapter(adapter);
    adapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    this.spRateDecimals.setAdapter(adapter2);
    this.spDecimals.setTag(R.id.FIELD_TAG, ary);
    this.spRateDecimals.setTag(R.id.FIELD_TAG, ary2);
  }

  public void fill_func(Spinner spin) {
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    String[][] ary = null;
    adapter.clear();
    // Values are the function ids stored for home_search_func; init_data falls back to
    // "qry_erm_data".
    ary = new String[20][2];
    ary[0][0] = this.getString(R.string.no_action); ary[0][1] = "no_action";
    adapter.add(ary[0][0]);
    ary[1][0] = this.getString(R.string.erm_data); ary[1][1] = "erm_data";
    adapter.add(ary[1][0]);
    ary[2][0] = this.getString(R.string.acm_info); ary[2][1] = "acm_info";
    adapter.add(ary[2][0]);
    ary[3][0] = this.getString(R.string.acm_data); ary[3][1] = "acm_data";
    adapter.add(ary[3][0]);
    ary[4][0] = this.getString(R.string.erm_cart); ary[4][1] = "erm_cart";
    adapter.add(ary[4][0]);
    ary[5][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_erm_data); ary[5][1] = "qry_erm_data";
    adapter.add(ary[5][0]);
    ary[6][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_acm_info); ary[6][1] = "qry_acm_info";
    adapter.add(ary[6][0]);
    ary[7][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_acm_data); ary[7][1] = "qry_acm_data";
    adapter.add(ary[7][0]);
    ary[8][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_erm_acm); ary[8][1] = "qry_erm_acm";
    adapter.add(ary[8][0]);
    ary[9][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_analysis); ary[9][1] = "qry_analysis";
    adapter.add(ary[9][0]);
    ary[10][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_app_stock); ary[10][1] = "qry_app_stock";
    adapter.add(ary[10][0]);
    ary[11][0] = this.getString(R.string.query) + ": " + this.getString(R.string.qry_app_cury); ary[11][1] = "qry_app_cury";
    adapter.add(ary[11][0]);
    ary[12][0] = this.getString(R.string.app_cat); ary[12][1] = "app_cat";
    adapter.add(ary[12][0]);
    ary[13][0] = this.getString(R.string.sync); ary[13][1] = "sync";
    adapter.add(ary[13][0]);
    ary[14][0] = this.getString(R.string.config); ary[14][1] = "config";
    adapter.add(ary[14][0]);

    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    spin.setAdapter(adapter);
    spin.setTag(R.id.FIELD_TAG, ary);
  }

  public void fill_week() {
    Resources r = getResources();
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_btn);
    adapter.clear();
    String[][] ary = new String[7][2];
    String sName = "";
    for (int i = 0; i < 7; i++) {
      // Labels come from the string resources week_name_1 to week_name_7 in my.STR_PKG; the stored
      // values are "1" to "7".
      sName = getString(r.getIdentifier("week_name_" + Integer.toString(i + 1), "string", my.STR_PKG));
      ary[i][0] = sName; ary[i][1] = Integer.toString(i + 1);
      adapter.add(ary[i][0]);
    }
    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    spWeek.setAdapter(adapter);
    spWeek.setTag(R.id.FIELD_TAG, ary);
  }
  // edit
  public void pick_color(Context activity, ColorPickerDialog.OnColorChangedListener listener, int initialColor) {
    // Opens a color picker that reports the chosen color to listener.
    ColorPickerDialog cpd = new ColorPickerDialog(activity, listener, initialColor);
    cpd.show();
  }

  // listener to control
  MultiSpinner.MultiSpinnerListener mySpinnerListener = new MultiSpinner.MultiSpinnerListener() {
    public void onItemsSelected(MultiSpinner sp) {
      // Empties the list returned by get_selected_map, then writes every entry of the spinner's
      // map through upd_map_data, each with its own SELECTED flag.
      List<Map<String, String>> selectedMap = sp.get_map();
      List<String> selectedVal = sp.get_selected_map();
      selectedVal.clear();
      for (int i = 0; i < selectedMap.size(); i++) {
        upd_map_data(selectedMap.get(i));
      }
    }
  };
  // eof listener

  View.OnKeyListener keyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Saves only when the control is not empty, and returns false so the key is still handled
      // normally.
      if (!my.get_ctrl_val(v, "", (String[][]) null).equals(""))
        upd_data(v);
      return false;
    }
  };

  View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    public void onFocusChange(View v, boolean hasFocus) {
      // Saves on both gaining and losing focus.
      upd_data(v);
    }
  };

  // btn logic
  View.OnClickListener btnListener = new View.OnClickListener() {

    public void onClick(View v) {
      int nId = v.getId();
      // Every click vibrates first.
      my.my_vibrate(conf_misc.this);
      // Checkboxes carry their own tag and are saved directly; other views are dispatched by id.
      if (v.getClass().getSimpleName().equalsIgnoreCase("checkbox"))
        upd_data(v);
      else  {
        if (nId == R.id.btnExit) {
          exit();
        } else if (nId == R.id.btnQuery) {
          init_data();
        } else if (nId == R.id.tvCalFontSize) {
          // Saves the calculator font size and then opens the calculator so the size can be seen.
          upd_data(findViewById(R.id.txtCalFontSize));
          my.show_calculator(conf_misc.this);
        } else if (nId == R.id.tvToastSize) {
          // Saves the toast font size and then shows a sample toast built from a fixed 2.5 days
          // and the last sync time.
          upd_data(findViewById(R.id.txtToastFontSize));
          double dDays = 2.5;
          String str = String.format(getString(R.string.sync_over_days), dDays) + "\n";
          str += getString(R.string.last_sync_time) + ": " + my.ABS_SYNC_TIME;
          my.show_toast(conf_misc.this, str, 1);
        } else if (nId == R.id.tvPopupFontSize) {
          // Saves the popup font size and then opens the category picker on the default category
          // and item for type "0", as a preview.
          upd_data(findViewById(R.id.txtPopupFontSize));
          HashMap<String, String> map = my.get_def_cat_item("0");
          map.put("cat_sn", my.get_map_val(map, "cat_id", ""));
          map.put("item_sn", my.get_map_val(map, "item_id", ""));
          map.put("cat_type", "0");
          map.put("style", my.get_conf("cat_item_style", "V"));
          cat_pick cp = new cat_pick(conf_misc.this, null, map);
          cp.show();
        } else if (nId == R.id.tvWeekStart) {
          // Opens the date picker on today's date; cald_pick gets the same map through its static
          // set_map.
          Map<String, String> map = new HashMap<String, String>();
          map.put("type", "date");
          String sVal = my.my_date_cur();
          map.put("value", sVal);
          cald_pick.set_map(map);
          my.show_cald(conf_misc.this, null, map);
        } else if (nId == R.id.btnDelLog) {
          // delete app log file
          File fLog = new File(my.APP_LOG_FILE);
          String str = getString(R.string.complete) + ": ";
          if (fLog.exists()) {
            fLog.delete();
            str += getString(R.string.del_log);
          } else {
            str += getString(R.string.file_not_found);
          }
          my.show_toast(conf_misc.this, str, 0);
        } else if (nId == R.id.tvFav) {
          // The list editor reads its settings from a static map, so set_map runs before it
          // starts. m_is_init is set because the favourites may change there.
          Map<String, String> uMap = new HashMap<String, String>();
          Intent uIntent = new Intent();
          uMap.put("table", "APP_MAP");
          uMap.put("app_id", my.MAP_ID_FAV);
          uMap.put("mode", "add");
          DragNDropListActivity.set_map(uMap);
          uIntent.setClass(conf_misc.this, DragNDropListActivity.class);
          startActivity(uIntent);
          m_is_init = true;
        } else if (nId == R.id.btnAccOrder) {
          // Opens the same list editor on ACM_INFO so that accounts can be reordered.
          Map<String, String> uMap = new HashMap<String, String>();
          Intent uIntent = new Intent();
          uMap.put("table", "ACM_INFO");
          uMap.put("mode", "add");
          DragNDropListActivity.set_map(uMap);
          uIntent.setClass(conf_misc.this, DragNDropListActivity.class);
          startActivity(uIntent);
        }
      }
    }
  };// btn_listener


  // spinner listener
  private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // parent is the spinner itself, whose tag and FIELD_TAG array tell upd_data what to save.
      upd_data(parent);
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }
  };
}
// eof activity
