package com.dordetec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener {
    private String m_app_id;
    private String m_cat_app_id;
    private String m_template = "";

    private mydb m_db;

    private EditText txtQuery;

    private ImageView btnQuery, btnQrySel, btnZoom, btnZoomIn, btnZoomOut, btnChartLabel;
    private CheckBox cbDate;
    private Button btnAcc, btnAccIn, btnCat, btnItem, btnDate, btnProject,
                   btnLast, btnNext;
    private TextView tvDateS, tvDateE, tvSum, title;
    private ToggleButton btnAdvQuery, btnToggleLV, btnSort, btnToggleCald, btnChart, btnChartClick, btnToggleCard, btnToggleSum;

    private Spinner spShowType, spGroupType, spAccIn, spAcc, spSum, spStock, spCury, spCuryAcc, spCatApp, spAnyItem, spProject, spType = null, spCat = null, spItem = null;

    private TableLayout m_tab;

    private int m_date_sel = 0;
    private String m_date_s, m_date_e;
    private String m_date;
    private int m_year_s, m_month_s, m_day_s, m_year_e, m_month_e, m_day_e;
    private DatePicker m_dp_s, m_dp_e;

    private String[][] aType, aSum, aShowType;

    private String m_style = "";
    private String m_multi_choice_mode = "";

    private String m_qry_full = "";
    /**
     * "%" is the default for each filter and stands for no restriction on that field until a
     * stored filter replaces it.
     */
    private String m_pre_acc_id = "%", m_pre_acc_in_id = "%", m_pre_cat_id = "%", m_pre_item_id = "%", m_pre_project_id = "%";
    private String sql;
    private boolean m_is_data_revised = false;
    private static boolean m_fail;

    private String m_chart_type = "pie";

    private boolean[] m_cbs = new boolean[21];
    private int m_width = 0;

    /**
     * These flags are static and shared by every instance. init reloads them from config on each
     * creation.
     */
    private static boolean m_show_is_count = false, m_is_show_rate = false, m_is_project = false;
    private static boolean m_is_show_type = false;
    private static boolean m_is_query_back = false;
    private static boolean m_is_show_split = false;

    private static int m_hilicolor;
    private static PopupWindow m_pop_hint = null;
    private static View m_hint_view = null;
    private ProgressDialog pd;

    private static Map<String, String> m_map;

    private static PopupWindow m_pop = null;
    private static View m_chart_ctrl = null;
    private static PopupWindow m_pop_conf = null;

    private GestureDetector m_gesture = null;
    private boolean m_ges_func = false;

    /**
     * Cancelling the progress dialog only raises m_is_cancel; any running work must check that
     * flag to stop.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface di) {
            m_is_cancel = true;
        }
    };

    // Enter in the query box runs the query
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && view.getId() == R.id.txtQuery) {
                btnQuery.performClick();
                return true;
            }
            return false;
        }
    };

    // m_date_sel 0: start date; 1: end date
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            // Only 0 and 1 are handled; any other m_date_sel value leaves both dates unchanged.
            if (m_date_sel == 0) {
                m_dp_s = picker;
                m_year_s = year;
                m_month_s = month;
                m_day_s = day;
                // DatePicker months are zero-based, hence the +1. Month 0 with day 5 formats as
                // "01" and "05".
                m_date_s = String.format("%04d", m_year_s) + "-"
                        + String.format("%02d", m_month_s + 1) + "-"
                        + String.format("%02d", m_day_s);
                tvDateS.setText(m_date_s);
                // The date is stored as a P_ system var so the next init restores it into the map.
                m_db.set_sys_var(my.SYS_NAME, "p_date_s", m_date_s, true);
            } else if (m_date_sel == 1) {
                m_dp_e = picker;
                m_year_e = year;
                m_month_e = month;
                m_day_e = day;
                m_date_e = String.format("%04d", m_year_e) + "-"
                        + String.format("%02d", m_month_e + 1) + "-"
                        + String.format("%02d", m_day_e);
                tvDateE.setText(m_date_e);
                m_db.set_sys_var(my.SYS_NAME, "p_date_e", m_date_e, true);
            }
        }
    };

    private ArrayList<Point> m_pts = new ArrayList<>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // Hides the progress indicator once init has finished building the screen.
        my.show_progress(query.this, "", false);
    }

    /**
     * init reads app_id, template and filters from this map and writes restored filters back into
     * it. It must be set before the activity is created.
     */
    public static void set_map (Map<String, String> map) {
        m_map = map;
    }

    public void onUserInteraction() {
        super.onUserInteraction();
        // Reset the idle timer.
        my.reset_timer();
    }

    public void onBackPressed() {

        // The field list returns to the item list by rewriting app_id in the shared map and
        // reloading instead of finishing.
        if (m_app_id.equals("APP_FIELD") ) {
            m_map.put("app_id", "APP_ITEM");
            init_data(true);
            return;
        }

        // Template L returns to template T by reloading in place.
        if (m_template.equals("L")) {
            m_template = "T";
            init_data(true);
            return;
        }

        if (m_is_query_back) {
            // With query back enabled, Back steps to the previous query. The screen exits only
            // when do_query_step reports there is no step to go back to.
            if (!do_query_step(-1)) {
                exit();
            }
            return;
        }

        // Chart
        if (btnChart.isChecked()) {
            my.show_progress(query.this, getString(R.string.loading), true);
            // The sum spinner is reset to "0" before the chart button is clicked again. That later
            // click turns chart mode off and shows the table again.
            my.set_ctrl_val(spSum, "0", aSum);
            Runnable reclick = new Runnable() {
                public void run() {
                    btnChart.performClick();
                }
            };
            // The re-click is posted 100 ms later instead of called directly, so it runs after
            // this key event has finished.
            Handler h = new Handler();
            h.postDelayed(reclick, 100);
            return;
        } 

        dordetec.g_shortcut = false;
        exit();
    }

    /**
     * Each call closes one layer only: the config popup, then the advanced query panel, then the
     * chart popup. Only when none is open are the filters cleared and the activity finished.
     */
    public void exit() {
        if ((m_pop_conf != null) && (m_pop_conf.isShowing())) {
            m_pop_conf.dismiss();
            return;
        }

        if (btnAdvQuery.isChecked()) {
            btnAdvQuery.toggle();
            toggle_query();

            my.set_togglebtn_color(this, btnAdvQuery);

            return;
        }

        if (m_chart_ctrl != null) {
            if ((m_pop != null) && (m_pop.isShowing())) {
                m_pop.dismiss();
                return;
            }
        }

        // When is_temp is F, all filter vars are cleared. Otherwise only sum and dates are reset,
        // and the other filters are kept for the next query. p_query is cleared in both cases.
        if (my.get_conf("is_temp", "F").equals("F")) {
            clear_sys_vars();
        } else {
            m_db.set_sys_var(my.SYS_NAME, "p_sum", "", true);
            m_db.set_sys_var(my.SYS_NAME, "p_date_s", "", true);
            m_db.set_sys_var(my.SYS_NAME, "p_date_e", "", true);
        }
        m_db.set_sys_var(my.SYS_NAME, "p_query", "", true);

        // -1 is Activity.RESULT_OK. The caller sees OK only when data was revised here.
        if (m_is_data_revised) setResult(-1);
        finish();
    }

    private void dismiss_popup() {
        if (m_chart_ctrl != null) {
            if ((m_pop != null) && (m_pop.isShowing())) {
                m_pop.dismiss();
            }
        }
    }

    private void init() {
        m_fail = false;

        // Without a database nothing else is set up; the activity finishes immediately.
        m_db = dordetec.db;
        if (m_db == null) {
            finish(); return;
        }

        if (my.is_portrait) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_style = my.get_conf("qry_style", "0");
        m_qry_full = my.get_conf("qry_full", "F");

        m_app_id = my.get_map_val(m_map, "app_id", "");
        m_template = my.get_map_val(m_map, "template", "T");
        m_cat_app_id = my.get_map_val(m_map, "cat_app_id", "");
        m_date = "";

        if (m_cat_app_id.equals("")) {
            m_cat_app_id = my.CAT_APP_ID_ERM;
        }

        m_show_is_count = my.get_conf("show_is_count", "F").equals("T");
        m_is_show_rate = my.get_conf("is_show_rate", "T").equals("T");
        m_is_project = my.get_conf("is_project", "T").equals("T");
        m_is_show_type = my.get_conf("is_show_type", "F").equals("T");
        m_is_query_back = my.get_conf("is_query_back", "F").equals("T");
        m_is_show_split = my.get_conf("is_show_split", "F").equals("T");
        m_chart_type = my.get_conf("def_chart_type", "pie");

        m_width = my.get_display_width(this);
        // hili_color must hold an integer string, otherwise parseInt throws.
        m_hilicolor = Integer.parseInt(my.get_conf("hili_color", "2131099652"));

        setContentView(R.layout.query);

        // its value S: single; M: multiple
        if (my.get_conf("is_multi_choice", "F").equals("F")) {
            m_multi_choice_mode = "S";
        } else {
            m_multi_choice_mode = "M";
        }

        // check if any filter var stored in sys_info
        sql = "select * from SYS_INFO ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
        sql += "and var_name like 'P_%' ";
        Cursor cur = m_db.mydb_query(sql);
        while (cur.moveToNext()) {
            String k = m_db.get_data(cur, "VAR_NAME").toLowerCase();
            String v = m_db.get_data(cur, "VAR_VALUE");

            // p_sum is restored only for ERM_DATA without template P and for QRY_ANALYSIS. Every
            // other app id and template combination skips it.
            if ((k.equalsIgnoreCase("p_sum")) && ((!m_app_id.equals("ERM_DATA") && !m_app_id.equals("QRY_ANALYSIS"))
                    || (m_app_id.equals("ERM_DATA") && m_template.equals("P"))
                    || (m_app_id.equals("ERM_ACM") && m_template.equals("P")))) {
                continue;
            }
            // Empty stored values are not copied, so the map keeps its own value or the caller's
            // default.
            if (v.equals("")) continue;
            m_map.put(k, v);

            if (k.equalsIgnoreCase("p_acc")) m_pre_acc_id = v;
            if (k.equalsIgnoreCase("p_acc_in")) m_pre_acc_in_id = v;
            if (k.equalsIgnoreCase("p_project")) m_pre_project_id = v;
            if (k.equalsIgnoreCase("p_cat")) m_pre_cat_id = v;
            if (k.equalsIgnoreCase("p_item")) m_pre_item_id = v;
        }
        m_db.mydb_close_cursor(cur);

        // controls
        title = (TextView)findViewById(R.id.title);

        btnQuery = (ImageView)findViewById(R.id.btnQuery);
        btnQrySel = (ImageView)findViewById(R.id.btnQrySel);
        btnAdvQuery = (ToggleButton)findViewById(R.id.btnAdvQuery);
        btnToggleLV = (ToggleButton)findViewById(R.id.btnToggleLV);
        btnSort = (ToggleButton)findViewById(R.id.btnSort);
        btnToggleCard = (ToggleButton)findViewById(R.id.btnToggleCard);
        btnToggleCald = (ToggleButton)findViewById(R.id.btnToggleCald);
        btnToggleSum = (ToggleButton)findViewById(R.id.btnToggleSum);
        btnChart = (ToggleButton)findViewById(R.id.btnChart);
        btnChartClick = (ToggleButton)findViewById(R.id.btnChartClick);
        btnZoom = (ImageView)findViewById(R.id.btnZoom);
        btnZoomIn = (ImageView)findViewById(R.id.btnZoomIn);
        btnZoomOut = (ImageView)findViewById(R.id.btnZoomOut);
        btnChartLabel = (ImageView)findViewById(R.id.btnChartLabel);
        btnDate = (Button)findViewById(R.id.btnDate);
        btnLast = (Button)findViewById(R.id.btnLast);
        btnNext = (Button)findViewById(R.id.btnNext);

        tvDateS = (TextView)findViewById(R.id.tvDateS);
        tvDateE = (TextView)findViewById(R.id.tvDateE);
        tvSum = (TextView)findViewById(R.id.lSum);
        txtQuery = (EditText)findViewById(R.id.txtQuery);

        spShowType = (Spinner)findViewById(R.id.spShowType);
        spGroupType = (Spinner)findViewById(R.id.spGroupType);
        spType = (Spinner)findViewById(R.id.spType);
        spCat = (Spinner)findViewById(R.id.spCat);
        spItem = (Spinner)findViewById(R.id.spItem);
        spAcc = (Spinner)findViewById(R.id.spAcc);
        spAccIn = (Spinner)findViewById(R.id.spAccIn);
        spSum = (Spinner)findViewById(R.id.spSum);
        spStock = (Spinner)findViewById(R.id.spStock);
        spCury = (Spinner)findViewById(R.id.spCury);
        spCuryAcc = (Spinner)findViewById(R.id.spCuryAcc);
        spCatApp = (Spinner)findViewById(R.id.spCatApp);
        spAnyItem = (Spinner)findViewById(R.id.spAnyItem);
        spProject = (Spinner)findViewById(R.id.spProject);

        m_tab = (TableLayout)findViewById(R.id.tableQuery);

        cbDate = (CheckBox)findViewById(R.id.cbDate);
        btnAcc = (Button)findViewById(R.id.btnAcc);
        btnAccIn = (Button)findViewById(R.id.btnAccIn);
        btnCat = (Button)findViewById(R.id.btnCat);
        btnItem = (Button)findViewById(R.id.btnItem);
        btnProject = (Button)findViewById(R.id.btnProject);

        // events handler
        txtQuery.setOnKeyListener(keyListener);

        btnQuery.setOnClickListener(btnListener);
        btnQuery.setOnLongClickListener(longListener);
        btnQrySel.setOnClickListener(btnListener);
        btnAdvQuery.setOnClickListener(btnListener);
        tvDateS.setOnClickListener(btnListener);
        tvDateE.setOnClickListener(btnListener);
        tvSum.setOnClickListener(btnListener);
        btnToggleLV.setOnClickListener(btnListener);
        btnSort.setOnClickListener(btnListener);
        btnToggleCard.setOnClickListener(btnListener);
        btnToggleSum.setOnClickListener(btnListener);
        btnChartClick.setOnClickListener(btnListener);
        btnZoom.setOnClickListener(btnListener);
        btnZoomIn.setOnClickListener(btnListener);
        btnZoomOut.setOnClickListener(btnListener);
        btnChartLabel.setOnClickListener(btnListener);

        findViewById(R.id.btnCalculator).setOnClickListener(btnListener);
        findViewById(R.id.header).setOnClickListener(btnListener);
        findViewById(R.id.btnAdvComplete).setOnClickListener(btnListener);
        findViewById(R.id.btnAdvCancel).setOnClickListener(btnListener);

        btnAcc.setOnClickListener(btnListener);
        btnAccIn.setOnClickListener(btnListener);
        findViewById(R.id.btnMenu).setOnClickListener(btnListener);
        findViewById(R.id.btnSum).setOnClickListener(btnListener);
        findViewById(R.id.btnGroup).setOnClickListener(btnListener);
        findViewById(R.id.btnStockStatus).setOnClickListener(btnListener);
        btnProject.setOnClickListener(btnListener);
        findViewById(R.id.btnType).setOnClickListener(btnListener);
        findViewById(R.id.btnAnyItem).setOnClickListener(btnListener);
        findViewById(R.id.btnCury).setOnClickListener(btnListener);
        findViewById(R.id.btnCuryAcc).setOnClickListener(btnListener);
        btnCat.setOnClickListener(btnListener);
        btnItem.setOnClickListener(btnListener);
        cbDate.setOnClickListener(btnListener);

        btnChart.setOnClickListener(btnListener);
        btnChart.setOnLongClickListener(longListener);
        btnLast.setOnClickListener(btnListener);
        btnNext.setOnClickListener(btnListener);
        btnDate.setOnClickListener(btnListener);

        btnLast.setText("<");
        btnNext.setText(">");

        set_btns();

        // init data
        String bd = my.get_conf("bgt_day", "1");
        if (bd == null || bd.equals("")) bd = "1";

        // date
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        c.set(Calendar.YEAR, y);
        if (c.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(bd)) {
            c.set(Calendar.MONTH, m - 1);
        } else {
            c.set(Calendar.MONTH, m);
        }
        // Example: with bd 25 on the 10th of a month, the start is the 25th of the previous month.
        // A bd past the month's length, such as 31 in a 30-day month, rolls into the next month. A
        // non-numeric bd throws NumberFormatException.
        c.set(Calendar.DATE, Integer.parseInt(bd));

        Calendar c1 = (Calendar)c.clone();
        // The end date is one day before the next period starts. With a start on the 25th, the end
        // is the 24th of the following month.
        c1.add(Calendar.MONTH, 1); c1.add(Calendar.DATE, -1);

        // Stored dates are used only when p_date_s is non-empty. p_date_e then falls back to the
        // computed end if it was never stored.
        if (!my.get_map_val(m_map, "p_date_s", "").equals("")) {
            m_date_s = my.get_map_val(m_map, "p_date_s", my.my_date(c));
            m_date_e = my.get_map_val(m_map, "p_date_e", my.my_date(c1));
        } else {
            m_date_s = my.my_date(c);
            m_date_e = my.my_date(c1);
        }
        tvDateS.setText(m_date_s);
        tvDateE.setText(m_date_e);

        // The year, month and day fields always come from the computed period, even when the shown
        // dates were restored from the map.
        m_year_s = c.get(Calendar.YEAR);
        m_month_s = c.get(Calendar.MONTH);
        m_year_e = c1.get(Calendar.YEAR);
        m_month_e = c1.get(Calendar.MONTH);
        m_day_s = Integer.parseInt(bd);
        m_day_e = c1.get(Calendar.DATE);

        fill_date();
        fill_type();
        fill_sum_type();
        fill_cat();

        spType.setOnItemSelectedListener(spListener);
        spCat.setOnItemSelectedListener(spListener);
        spItem.setOnItemSelectedListener(spListener);
        spAccIn.setOnItemSelectedListener(spListener);
        spSum.setOnItemSelectedListener(spListener);
        spGroupType.setOnItemSelectedListener(spListener);
        spAnyItem.setOnItemSelectedListener(spListener);
        spProject.setOnItemSelectedListener(spListener);

        catSelected();
        gen_layout();

        // m_cbs holds 21 slots, so my.MAX_FIELDS must not exceed 21 or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < my.MAX_FIELDS; i++) m_cbs[i] = true;

        // Style 2 falls back to 0 outside ERM_DATA in two cases: ERM_ACM with template P, and any
        // other app without template P.
        if ((m_style.equals("2")) && (!m_app_id.equals("ERM_DATA") && ((m_template.equals("P") && m_app_id.equals("ERM_ACM")) || (!m_template.equals("P") && !m_app_id.equals("ERM_ACM")))))
            m_style = "0";
        my.set_ctrl_val(spShowType, m_style, aShowType);

        if (m_app_id.equals("ERM_DATA")) my.set_ctrl_val(spType, my.get_conf("qry_def_type", "%"), aType);
        if (m_app_id.equals("ACM_INFO")) update_stock();
        if (m_app_id.equals("ERM_ACM")) spSum.setSelection(0, false);

        do_init_data(true);

        // quick chart
        if ((m_app_id.equals("ERM_DATA")) && (my.get_conf("qry_def_is_chart", "F").equals("T"))) {
            btnChart.setChecked(true);
            my.set_togglebtn_color(this, btnChart);

            // When the sum spinner is on "0", it is moved to entry 1 instead of drawing now. Any
            // other sum draws the chart immediately.
            if (my.get_ctrl_val(spSum, "", aSum).equals("0")) {
                spSum.setSelection(1, false);
            } else {
                gen_chart(true);
            }
        }

        m_hint_view = getLayoutInflater().inflate(R.layout.hint_msg, null, false);
        m_pop_hint = new PopupWindow(m_hint_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (m_app_id.equals("APP_CURY") && 
            Double.parseDouble(my.get_conf("rate_decimals", "0")) < 4) {
            my.show_toast(query.this, getString(R.string.qry_cury_hint), Toast.LENGTH_LONG);
        }

        title.setFocusableInTouchMode(true);
        title.requestFocus();

        if (m_gesture == null) {
            String cmd = m_app_id.toLowerCase();
            // cmd was lowercased, so these comparisons must ignore case. Item and field screens
            // share the APP_CAT gesture setting, and the batch map keeps its app id.
            if (cmd.equalsIgnoreCase("APP_ITEM") || cmd.equalsIgnoreCase("APP_FIELD")) {
                cmd = "APP_CAT";
            } else if (cmd.equalsIgnoreCase("APP_MAP") && my.get_map_val(m_map, "map_id", "").equals(my.MAP_ID_BATCH)) {
                cmd = m_app_id;
            } else {
                cmd = "qry_" + cmd;
            }

            // The value "all" enables gestures on every screen. The detector is built only once,
            // on the first init.
            if (my.gesture_func.contains("all") || my.gesture_func.contains(cmd.toLowerCase())) {
                m_ges_func = true;
            } else {
                m_ges_func = false;
            }
            if (m_ges_func) m_gesture = new GestureDetector(query.this, query.this);
        }

        if (pd == null) {
            pd = new ProgressDialog(query.this);
            // The dialog is created once and can be cancelled by the user, which raises the cancel
            // flag.
            pd.setCancelable(true);
            pd.setOnCancelListener(cancelListener);
        }
    }

    /**
     * The reload is posted 50 ms later so the progress indicator can appear before do_init_data
     * runs on the same thread.
     */
    private void init_data(boolean is_save) {
        my.show_progress(query.this, getString(R.string.loading), true);
        Runnable reload = new Runnable() {
            public void run() {
                do_init_data(is_save);
            }
        };
        Handler h = new Handler();
        h.postDelayed(reload, 50);
    }

}
