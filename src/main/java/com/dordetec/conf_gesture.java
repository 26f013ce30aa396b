/*
 * Builds the gesture-settings screen. It reads each gesture setting from the system-variable store
 * into the controls of the rlMain layout, and writes a control's value back whenever the user
 * changes it. init fills the favourites multi-spinner (fill_fav) and the two home-gesture spinners
 * (fill_func) before init_data loads the stored values. Only then does it set m_bInit, which
 * upd_data checks so that loading does not write values back. Each saved value goes to the
 * database and to my.set_conf, and each gesture flag also goes to the matching static field on my,
 * where conf_mgt reads it.
 */
package com.dordetec;

import android.app.Activity;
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

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class conf_gesture extends Activity {

  /**
   * Static, so values given through set_map before the activity starts are what init_data reads
   * for app_id and sn.
   */
  private static Map<String, String> m_map = new HashMap<String, String>();
  private int m_sn = 0;
  private String m_app_id;
  private RelativeLayout m_layout;
  private mydb m_db;
  /**
   * Public and static. It is set at the end of init and checked by upd_data, so listener calls
   * fired while controls are being filled do nothing.
   */
  public static boolean m_bInit = false;
  /**
   * Holds one map per function offered in the favourites multi-spinner, each built by add_fav;
   * aFavMapSelected holds the names stored as selected.
   */
  private List<Map<String, String>> aFavMap = new ArrayList<Map<String, String>>();
  private List<String> aFavMapSelected = null;
  private String sql;
  private Spinner spHomeLeft, spHomeRight;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    init();
    my.show_progress(this, "", false);
  }

  public static void set_map(Map<String, String> map) {
    m_map = map;
  }

  @Override
  public void onResume() {
    super.onResume();
    // When this screen runs as a tab, getParent is the hosting tab activity, so the title is set
    // on that activity.
    my.set_title(getParent(), getString(R.string.conf_misc));
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    my.reset_timer();
  }

  @Override
  public void onBackPressed() {
    dordetec.g_shortcut = false;
    exit();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Before API level 5 the framework has no onBackPressed, so the back key is routed to it by
    // hand; the key event still goes on to super.
    int api_level = my.get_api_level();
    if (api_level < 5) {
      if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
        onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  public void exit() {
    finish();
  }

  public void init() {
    int i;
    String ctrlClass;

    setContentView(R.layout.conf_gesture);

    m_db = dordetec.db;

    m_layout = (RelativeLayout) findViewById(R.id.rlMain);

    spHomeLeft = (Spinner) findViewById(R.id.spHomeLeft);
    spHomeRight = (Spinner) findViewById(R.id.spHomeRight);
    // Both lists must be filled before init_data runs, since set_ctrl_val on the home spinners
    // needs their adapters and FIELD_TAG tables.
    fill_fav();
    fill_func(spHomeLeft);
    fill_func(spHomeRight);
    init_data();

    RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlMain);
    // Only direct children of rlMain are visited, and the class name must match exactly (ignoring
    // case). A subclass such as MultiSpinner therefore gets no listener here; spFav gets its own
    // listener through set_map in fill_fav.
    for (i=0;i<layout.getChildCount(); i++) {
      View ctrl = layout.getChildAt(i);
      ctrlClass = ctrl.getClass().getSimpleName();

      if (ctrlClass.equalsIgnoreCase("checkbox")) {
        ctrl.setOnClickListener(btnListener);
        ((CheckBox)ctrl).setTextSize(my.btn_font_size);
      }
      else if (ctrlClass.equalsIgnoreCase("spinner")) {
        // the restored selection is applied before the listener is set, so that the first layout
        // does not report it as a user's pick
        ((Spinner)ctrl).setSelection(((Spinner)ctrl).getSelectedItemPosition(), false);
        ((Spinner)ctrl).setOnItemSelectedListener(spListener);
      }
      else if (ctrlClass.equalsIgnoreCase("edittext")) {
        ctrl.setOnFocusChangeListener(focusListener);
        ctrl.setOnKeyListener(keyListener);
        ((EditText)ctrl).setTextSize(my.btn_font_size);
      }
      else if (ctrlClass.equalsIgnoreCase("textview"))
        ((TextView)ctrl).setTextSize(my.btn_font_size);
    }

    // Moving focus to the status view means no edit field starts focused; any focus loss this
    // causes reaches upd_data while m_bInit is still false, so nothing is saved.
    findViewById(R.id.status).setFocusableInTouchMode(true);
    findViewById(R.id.status).requestFocus();
    m_bInit = true;
  }

  MultiSpinner.MultiSpinnerListener mySpinnerListener = new MultiSpinner.MultiSpinnerListener() {
    public void onItemsSelected(MultiSpinner ctrl) {
      String strTag = "GESTURE_FUNC";
      String strCheck = "";

      // The multi-spinner returns its value as a quoted list. Quotes and spaces are removed, so
      // "'home', 'sync'" becomes "home,sync", and any list containing all is stored as just all.
      strCheck = my.get_ctrl_val((View)findViewById(R.id.spFav), "", (String[][])null);
      strCheck = strCheck.replaceAll("'", "");
      strCheck = strCheck.replaceAll(" ", "");
      if (strCheck.contains("all")) strCheck = "all";
      m_db.set_sys_var(my.SYS_NAME, strTag, strCheck, true);
      my.set_conf(strTag, strCheck);

      // conf_mgt reads this field in its init to decide whether to create its gesture detector.
      my.gesture_func = strCheck;

      return;
    }
  };

  View.OnKeyListener keyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      String strText = "";
      strText = my.get_ctrl_val(v, "", (String[][])null);
      // Saves on each key event once the field is non-empty. Returning false leaves the key to the
      // edit field's own handling.
      if (!strText.equals("")) upd_data(v);
      return false;
    }
  };

  View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    // Saves both when the field gains focus and when it loses focus.
    public void onFocusChange(View v, boolean gainFocus) {
      upd_data(v);
    }
  };

  public void init_data() {
    String fld_name;
    String strVal = "";

    m_app_id = my.get_map_val(m_map, "app_id", "");
    // A missing sn gives 0; Integer.parseInt throws NumberFormatException if sn holds non-numeric
    // text.
    m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));

    fld_name = "IS_GES_MENU";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])null);

    fld_name = "IS_GES_RECYCLE_CONFIG";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])null);

    fld_name = "IS_GES_CIRCLE";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])null);

    fld_name = "IS_GES_DR";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])null);

    fld_name = "IS_GES_PAGE";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])null);

    fld_name = "GES_TOLERANCE";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    // An empty stored tolerance is shown as 0.35.
    if (strVal.equals("")) strVal = "0.35";
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])null);

    fld_name = "HOME_GES_LEFT";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    // The spinner's FIELD_TAG table lets set_ctrl_val turn a stored code such as "menu" into the
    // matching row.
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])spHomeLeft.getTag(R.id.FIELD_TAG));

    fld_name = "HOME_GES_RIGHT";
    strVal = m_db.get_sys_var(my.SYS_NAME, fld_name, true);
    my.set_ctrl_val(get_ctrl(fld_name), strVal, (String[][])spHomeLeft.getTag(R.id.FIELD_TAG));
  }

  View.OnClickListener btnListener = new View.OnClickListener() {
    public void onClick(View v) {
      int btnId = v.getId();

      my.my_vibrate(conf_gesture.this);

      // Checkboxes save at once on click. The exit button ends the screen, and the query button
      // reloads every control from the database.
      if (v.getClass().getSimpleName().equalsIgnoreCase("checkbox"))
        upd_data(v);

      if (btnId==R.id.btnExit)
        exit();

      if (btnId==R.id.btnQuery)
        init_data();
    }
  };

  /**
   * Saves one control. The control's tag, upper-cased, is the variable name. For a plain spinner
   * the value is read through its FIELD_TAG table, so the stored code (column 1) is saved rather
   * than the shown text.
   */
  public void upd_data(View ctrl) {
    String fld_name;
    String ctrl_type;
    String[][] mapSpTag   = null;
    String fld_val = "";

    if (!m_bInit) return;

    String tag = (String)ctrl.getTag();
    if (tag==null)
      return;
    fld_name = tag.toUpperCase();
    if (fld_name.equals(""))
      return;
      
    ctrl_type = ctrl.getClass().getSimpleName();
    if (ctrl_type.equalsIgnoreCase("Spinner"))
    {
      mapSpTag  = (String[][])ctrl.getTag(R.id.FIELD_TAG);
    }
    fld_val = my.get_ctrl_val(ctrl, "", mapSpTag);
    
    m_db.set_sys_var(my.SYS_NAME, fld_name, fld_val, true);
    my.set_conf(fld_name, fld_val);

    // Only a value of exactly "T" turns a flag on; any other value turns it off.
    if (fld_name.equalsIgnoreCase("is_ges_menu"))
      my.is_ges_menu = fld_val.equals("T");

    if (fld_name.equalsIgnoreCase("is_ges_recycle_config"))
      my.is_ges_recycle_config = fld_val.equals("T");

    if (fld_name.equalsIgnoreCase("is_ges_circle"))
      my.is_ges_circle = fld_val.equals("T");

    if (fld_name.equalsIgnoreCase("is_ges_dr"))
      my.is_ges_dr = fld_val.equals("T");

    if (fld_name.equalsIgnoreCase("is_ges_page")) {
      my.is_ges_page = fld_val.equals("T");
      // Switching page gestures on or off also clears my's activity map.
      my.clear_act_map();
    }

    // Commas are removed before the text passes through my.my_price; Double.parseDouble throws
    // NumberFormatException if the result is not a number.
    if (fld_name.equalsIgnoreCase("ges_tolerance"))
      my.ges_tolerance = Double.parseDouble(my.my_price(fld_val.replaceAll(",", "")));
  }

  /**
   * Sets is_active to 'F' on the row whose sn equals m_sn, in the table named by m_app_id, then
   * shows a completion message.
   */
  public void del_data() {
    sql = "update " + m_app_id + " set ";
    sql = sql + "is_active = 'F' ";
    sql = sql + "where 1=1 ";
    sql = sql + "and sn = '" + Integer.toString(m_sn) + "' ";
    m_db.mydb_exec(sql);

    my.show_msg(this, "", getString(R.string.upd_comp));
  }

  /**
   * Returns the first direct child of m_layout whose tag equals fname ignoring case, skipping
   * untagged children; with no children it returns null.
   */
  public View get_ctrl(String fname) {
    int i;
    View ctrl = null;

    for (i=0;i<m_layout.getChildCount(); i++) {
      ctrl = m_layout.getChildAt(i);
      String tag = (String)ctrl.getTag();
      if (tag==null || tag.equals("")) continue;
      if (tag.equalsIgnoreCase(fname)) return ctrl;
    }

    return ctrl;
  }

  /**
   * aFavMapSelected must already be filled, as fill_fav does first, because SELECTED is taken from
   * it.
   */
  public void add_fav(String strName, int func_order) {
    Map<String,String> cMap = new HashMap<String,String>();
    String strTitle = "";

    // The title is the string resource named strName, so each name passed in needs a matching
    // string resource, or getString throws Resources.NotFoundException.
    strTitle = getString(getResources().getIdentifier(strName, "string", getPackageName()));
    if (strName.startsWith("qry"))
      strTitle = getString(R.string.query) + ": " + strTitle;
    cMap.put("TITLE", strTitle);
    cMap.put("SN", strName);

    cMap.put("MAP_VAL", strName);
    // MAP_ORDER keeps the entry's position in fill_fav's list.
    cMap.put("MAP_ORDER", String.valueOf(func_order));

    String strChk = "F";
    if (aFavMapSelected.contains(strName)) strChk = "T";
    cMap.put("SELECTED", strChk);

    aFavMap.add(cMap);
  }

  /**
   * Turns the stored GESTURE_FUNC list into the selected set, then builds one entry per name in
   * favs. Both are handed to the spFav multi-spinner along with mySpinnerListener, which saves
   * later picks.
   */
  public void fill_fav() {
    String funcs = "";
    if (aFavMapSelected==null)
      aFavMapSelected = new ArrayList<String>();
    aFavMapSelected.clear();
    funcs = m_db.get_sys_var(my.SYS_NAME, "GESTURE_FUNC", true);
    funcs = funcs.replaceAll("'", "");
    funcs = funcs.replaceAll(" ", "");
    // When all is stored, every name in favs is also added to the selected set below, so every
    // entry shows as checked.
    if (funcs.contains("all")) aFavMapSelected.add("all");
    String[] func_arr = funcs.split(",");
    if (func_arr!=null)
      for (int i=0;i<func_arr.length;i++)
        aFavMapSelected.add(func_arr[i]);

    String[] favs = { "all", "home"
                      , "erm_data", "acm_info", "acm_data"
                      , "erm_cart", "qry_template"
                      , "qry_erm_data", "qry_acm_info", "qry_acm_data", "qry_erm_acm"
                      , "qry_analysis", "qry_app_stock", "qry_app_cury", "qry_batch_run"
                      , "app_cat", "erm_bgt", "erm_inv"
                      , "data_mgt", "ocr_pick", "img_pick", "img_view", "map_data", "data_pick", "cald_pick"
                      , "sync", "config", "about"
                    };

    aFavMap.clear();
    for (int i = 0; i < favs.length; i++) {
      if (funcs.contains("all")) aFavMapSelected.add(favs[i]);
      this.add_fav(favs[i], i);
    }

    MultiSpinner spinner = (MultiSpinner) findViewById(R.id.spFav);
    Map<String, String>cMap = new HashMap<String, String>();
    // Passes type M to the multi-spinner through set_config.
    cMap.put("TYPE",    "M");
    spinner.set_config(cMap);
    spinner.set_map(aFavMap, aFavMapSelected, mySpinnerListener);
  }

  /**
   * Builds the action list that both home-gesture spinners share. In each row, column 0 is the
   * shown text and column 1 the stored code, and the row index equals the adapter position. The
   * table has 20 rows and 14 are filled, leaving the rest null; more than 20 entries would run
   * past its bounds.
   */
  public void fill_func(Spinner ctrl) {
    String[][] mapSpinnerList;
    int nLi = 20, nCol = 2;
    int i;
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);
    spinnerArrayAdapter.clear();

    mapSpinnerList = (String[][]) Array.newInstance(String.class, nLi, nCol);
    i = 0;
    mapSpinnerList[i][0] = getString(R.string.no_action);
    // The first row stores an empty code, so no action is saved as "".
    mapSpinnerList[i][1] = "";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.menu);
    mapSpinnerList[i][1] = "menu";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.exit);
    mapSpinnerList[i][1] = "exit";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.erm_data);
    mapSpinnerList[i][1] = "erm_data";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.acm_info);
    mapSpinnerList[i][1] = "acm_info";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.acm_data);
    mapSpinnerList[i][1] = "acm_data";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.query) + ": " + getString(R.string.qry_erm_data);
    mapSpinnerList[i][1] = "qry_erm_data";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.query) + ": " + getString(R.string.qry_acm_info);
    mapSpinnerList[i][1] = "qry_acm_info";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.query) + ": " + getString(R.string.qry_acm_data);
    mapSpinnerList[i][1] = "qry_acm_data";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.query) + ": " + getString(R.string.qry_app_stock);
    mapSpinnerList[i][1] = "qry_app_stock";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.query) + ": " + getString(R.string.qry_app_cury);
    mapSpinnerList[i][1] = "qry_app_cury";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.app_cat);
    mapSpinnerList[i][1] = "app_cat";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.sync);
    mapSpinnerList[i][1] = "sync";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    mapSpinnerList[i][0] = getString(R.string.config);
    mapSpinnerList[i][1] = "config";
    spinnerArrayAdapter.add(mapSpinnerList[i][0]);
    i++;

    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
    ctrl.setAdapter(spinnerArrayAdapter);
    // The table is stored on the spinner under FIELD_TAG, where upd_data and init_data look it up.
    ctrl.setTag(R.id.FIELD_TAG, mapSpinnerList);
  }

  private Spinner.OnItemSelectedListener spListener = new Spinner.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      // adapterView is the spinner itself, so its tags decide what upd_data saves. m_bInit
      // blocks calls made during init.
      upd_data((View)adapterView);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
  };


}
