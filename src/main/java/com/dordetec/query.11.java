package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.achartengine.GraphicalView;

public class query extends Activity implements GestureDetector.OnGestureListener{

    private myChart m_chart = null;
    private String m_date_s;
    private String m_date_e;
    private String m_year = "";
    private String m_month = "";
    private String[][] aType = null;
    private String[][] aSum = null;
    private static View m_chart_ctrl = null;
    private String m_chart_type = "pie";

    private int m_width = 0;

    private ImageView btnChartLabel = null;
    private TextView tvDateS = null;
    private TextView tvDateE = null;
    private Button btnDate = null;
    private Button btnNext = null;
    private Button btnLast = null;
    private ToggleButton btnChart         = null;
    private ToggleButton btnChartClick    = null;
    private ToggleButton btnAdvQuery      = null;
    private ToggleButton btnToggleLV      = null;
    private ImageView btnQuery            = null;
    private ImageView btnZoom             = null;
    private ImageView btnZoomIn           = null;
    private ImageView btnZoomOut          = null;

    private Spinner spType = null;
    private Spinner spCat = null;
    private Spinner spItem = null;
    private Spinner spAcc = null;
    private Spinner spAccIn = null;
    private Spinner spSum 	= null;
    private Spinner spProject 	= null;
    private EditText txtQuery = null;
    private TableLayout m_tab = null;

    private DatePicker m_dp_s = null;
    private int m_year_s 	= 0;
    private int m_month_s 	= 0;
    private int m_day_s 	= 0;
    private DatePicker m_dp_e = null;
    private int m_year_e 	= 0;
    private int m_month_e 	= 0;
    private int m_day_e 	= 0;

    private GraphicalView m_view = null;
    private RelativeLayout m_layout = null;
    private mydb m_db = null;

    /**
     * Sums amounts times exchange rate per category type and day, from date through date plus
     * length days, both ends inclusive. Keys are "MNY_DATE:CAT_TYPE".
     */
    private Map<String, String> get_erm_data(String date, int length){
        Calendar cal = my.my_str_date(date);
        HashMap<String, String> m_data = new HashMap<String, String>();
        String date_e = "";
        cal.add(Calendar.DAY_OF_MONTH, length);
        date_e = my.my_date(cal);
        String q = "";
        // quotes are doubled so the keyword stays inside its SQL literal
        String keyword = my.get_ctrl_val(txtQuery, "", (String[][]) null).replace("'", "''");
        String type = my.get_ctrl_val(spType, "", aType);
        String cat = my.get_ctrl_val(spCat, "", (String[][]) null);
        String item = my.get_ctrl_val(spItem, "", (String[][]) null);
        String acc = my.get_ctrl_val(spAcc, "", (String[][]) null);
        // Quotes are removed from the project text, not doubled.
        String project = my.get_ctrl_val(spProject, "", (String[][]) null).replaceAll("'", "");
        q  = "select c.CAT_TYPE, MNY_DATE, sum(mny_price*ex_rate) PRICE ";
        q += "from ERM_DATA a ";
        q += ", APP_ITEM b ";
        q += ", APP_CAT c ";
        q += ", ACM_INFO d ";
        q += ", APP_CURY e ";
        // "1=1" lets every later condition start with "and", and "1=2" below lets every
        // alternative start with "or".
        q += "where 1=1 ";
        q += "and a.is_active in ('L','T') ";
        q += "and b.is_active in ('T', 'S') ";
        q += "and c.is_active in ('T', 'S') ";
        q += "and d.is_active in ('T', 'S') ";
        q += "and e.is_active = 'T' ";
        q += "and a.item_id = b.sn ";
        q += "and b.cat_id = c.sn ";
        q += "and a.acc_id = d.sn ";
        q += "and d.acc_cury = e.cury_code ";
        q += "and a.mny_date >= '" + date + "' ";
        q += "and a.mny_date <= '" + date_e + "' ";
        q += "and a.upd_usn = '" + my.g_usn + "' ";
        // A spinner value containing "%" means no filter. Any other cat, item or acc value is
        // placed as-is inside in(...) as a list of sn values.
        if(!type.equals("%")) q += "and c.cat_type = '" + type + "' ";
        if(!cat.contains("%")) q += "and c.sn in (" + cat + ") ";
        if(!item.contains("%")) q += "and b.sn in (" + item + ") ";
        if(!acc.contains("%")) q += "and d.sn in (" + acc + ") ";
        // Project text is split on the configured append_text separator, then on "、", or else kept
        // as one term. A row matches when any term appears in either the entry's or the account's
        // project.
        if(!project.contains("%") && !project.equals("")){
            String s = my.get_conf("append_text", ",");
            String[] ps = null;
            if(project.contains(s)) ps = project.split(s);
            else if(project.contains("、")) ps = project.split("、");
            else ps = new String[]{project};
            q += " and (1=2 ";
            for(int i = 0; i < ps.length; i++){
                q += "or a.project like '%" + ps[i].trim() + "%' ";
                q += "or d.project like '%" + ps[i].trim() + "%' ";
            }
            q += ") ";
        }
        if(!keyword.equals("")){
            q += "and (1=2 ";
            q += "or a.mny_date like '%" + keyword + "%' ";
            q += "or a.mny_price like '%" + keyword + "%' ";
            q += "or a.mny_place like '%" + keyword + "%' ";
            q += "or a.mny_store like '%" + keyword + "%' ";
            q += "or a.mny_desc like '%" + keyword + "%' ";
            q += "or b.item_name like '%" + keyword + "%' ";
            q += "or b.item_name_e like '%" + keyword + "%' ";
            q += "or b.item_desc like '%" + keyword + "%' ";
            q += "or c.cat_name like '%" + keyword + "%' ";
            q += "or c.cat_name_e like '%" + keyword + "%' ";
            q += "or c.cat_desc like '%" + keyword + "%' ";
            q += "or d.acc_name like '%" + keyword + "%' ";
            q += "or d.acc_desc like '%" + keyword + "%' ";
            q += "or a.mny_invoice like '%" + keyword + "%' ";
            q += "or a.project like '%" + keyword + "%' ";
            q += "or d.project like '%" + keyword + "%' ";
            // Also searches the extra columns VAL_01 up to VAL_<MAX_FIELDS>, with the index padded
            // to two digits.
            for(int i = 1; i <= my.MAX_FIELDS; i++){
                q += "or a.VAL_" + String.format("%02d", i) + " like '%" + keyword + "%' ";
            }
            q += ")";
        }
        q += "group by cat_type, mny_date ";
        Cursor c = m_db.mydb_query(q);
        while(c.moveToNext()){
            double total = Double.parseDouble(my.my_price(m_db.get_data(c, "PRICE")));
            m_data.put(
                m_db.get_data(c, "MNY_DATE") + ":" + m_db.get_data(c, "CAT_TYPE"),
                my.my_num_fmt(total, false)
            );
        }
        m_db.mydb_close_cursor(c);
        return m_data;
    }
    /**
     * Returns the set of days, as the first 10 characters of MNY_DATE, that have at least one
     * active transfer in the current range. Every value is "T".
     */
    private Map<String, String> get_acm_data(){
        Map<String, String> data = new HashMap<String, String>();
        String q = "";
        String acc_s = my.get_ctrl_val(spAcc, "", (String[][]) null);
        String acc_e = my.get_ctrl_val(spAccIn, "", (String[][]) null);
        String project = my.get_ctrl_val(spProject, "", (String[][]) null).replaceAll("'", "");
        // quotes are doubled so the keyword stays inside its SQL literal
        String keyword = my.get_ctrl_val(txtQuery, "", (String[][]) null).replace("'", "''");
        q = "select a.* from ACM_DATA a " +
                " left join APP_STOCK f on a.inv_no = f.stk_code and a.inv_no <> '' and f.is_active = 'T' ";
        q += ", ACM_INFO b ";
        q += ", ACM_INFO c ";
        q += "where 1=1 ";
        q += "and a.is_active = 'T' ";
        q += "and b.is_active in ('S', 'T') ";
        q += "and c.is_active in ('S', 'T') ";
        q += "and a.acc_id_src = b.sn ";
        q += "and a.acc_id_des = c.sn ";
        // date() drops any time part, so a record timed on the last day still falls inside
        // m_date_e.
        q += "and date(a.mny_date) >= '" + m_date_s + "' ";
        q += "and date(a.mny_date) <= '" + m_date_e + "' ";
        q += "and a.upd_usn = '" + my.g_usn + "' ";
        // When both account spinners hold the same list, a transfer matches if either side is in
        // it. Otherwise each side is filtered on its own.
        if(acc_s.equals(acc_e) && !(acc_s.contains("%") || acc_e.contains("%"))){
            q += "and (b.sn in (" + acc_s + ") or c.sn in (" + acc_e + ")) ";
        }
        else{
            if(!acc_s.contains("%")) q += "and b.sn in (" + acc_s + ") ";
            if(!acc_e.contains("%")) q += "and c.sn in (" + acc_e + ") ";
        }
        if(!project.contains("%") && !project.equals("")){
            String s = my.get_conf("append_text", ",");
            String[] ps = null;
            if(project.contains(s)) ps = project.split(s);
            else if(project.contains("、")) ps = project.split("、");
            else ps = new String[]{project};
            q += " and (1=2 ";
            for(int i = 0; i < ps.length; i++){
                q += "or a.project like '%" + ps[i].trim() + "%' ";
                q += "or b.project like '%" + ps[i].trim() + "%' ";
                q += "or c.project like '%" + ps[i].trim() + "%' ";
            }
            q += ") ";
        }
        if(!keyword.equals("")){
            q += " and (1=2 ";
            q += "or a.mny_price like '%" + keyword + "%' ";
            q += "or a.mny_desc like '%" + keyword + "%' ";
            q += "or b.acc_name like '%" + keyword + "%' ";
            q += "or c.acc_name like '%" + keyword + "%' ";
            q += "or a.project like '%" + keyword + "%' ";
            q += "or b.project like '%" + keyword + "%' ";
            q += "or c.project like '%" + keyword + "%' ";
            q += "or a.inv_no like '%" + keyword + "%' ";
            q += "or f.stk_name like '%" + keyword + "%' ";
            q += ")";
        }
        Cursor c = m_db.mydb_query(q);
        while(c.moveToNext()){
            // Needs MNY_DATE to have at least 10 characters.
            data.put(m_db.get_data(c, "MNY_DATE").substring(0, 10), "T");
        }
        m_db.mydb_close_cursor(c);
        return data;
    }

    /**
     * Each chart setting is written to the system variables and to the config before gen_chart, so
     * the new chart uses them.
     */
    private void show_chart(){
        View rg = m_chart_ctrl.findViewById(R.id.rgType);
        m_chart_type = my.get_ctrl_val(rg, "pie", (String[][]) null);
        btnChart.setChecked(true);
        my.set_togglebtn_color(this, btnChart);
        // A sum value of "0" is replaced by the second entry before charting.
        if(my.get_ctrl_val(spSum, "", aSum).equals("0")) spSum.setSelection(1, false);
        // performClick runs the toggle's own handler, so the advanced panel closes the same way as
        // a user tap.
        if(btnAdvQuery.isChecked()) btnAdvQuery.performClick();
        // set label angle
        String chart_label_angle = my.get_ctrl_val(
            m_chart_ctrl.findViewById(R.id.txtChartLabelAngle), "0", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_label_angle", chart_label_angle, true);
        my.set_conf("chart_label_angle", chart_label_angle);

        // set chart zoom rate
        String chart_zoom_rate = my.get_ctrl_val(
            m_chart_ctrl.findViewById(R.id.txtChtZoomRate), "1.1", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_zoom_rate", chart_zoom_rate, true);
        my.set_conf("chart_zoom_rate", chart_zoom_rate);

        // set font size
        String chart_title_size = my.get_ctrl_val(
                m_chart_ctrl.findViewWithTag("chart_title_size"), "16", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_title_size", chart_title_size, true);
        my.set_conf("chart_title_size", chart_title_size);

        String chart_label_size = my.get_ctrl_val(
                m_chart_ctrl.findViewWithTag("chart_label_size"), "10", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_label_size", chart_label_size, true);
        my.set_conf("chart_label_size", chart_label_size);

        String chart_legend_size = my.get_ctrl_val(
                m_chart_ctrl.findViewWithTag("chart_legend_size"), "10", (String[][]) null
        );

        m_db.set_sys_var(my.SYS_NAME, "chart_legend_size", chart_legend_size, true);
        my.set_conf("chart_legend_size", chart_legend_size);

        dismiss_popup();
        gen_chart(true);
    }
    private void gen_chart(boolean save) {
        my.show_progress(this, getString(R.string.loading), true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                do_gen_chart(save);
            }
        };
        Handler handler = new Handler();
        // Posting after 100 ms lets the loading indicator appear before the chart is built on the
        // UI thread.
        handler.postDelayed(runnable, 100);
    }
    private void do_gen_chart(boolean save){
        if(save) save_query();
        findViewById(R.id.elvData).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.HSV01).setVisibility(View.GONE);
        findViewById(R.id.SV01).setVisibility(View.GONE);
        m_tab.setVisibility(View.GONE);
        btnToggleLV.setVisibility(View.GONE);
        btnChart.setVisibility(View.VISIBLE);
        btnChartClick.setVisibility(View.VISIBLE);
        findViewById(R.id.chart_act).setVisibility(View.VISIBLE);

        m_layout = (RelativeLayout) findViewById(R.id.chart);
        // A fresh chart object receives a fresh option map on every build.
        m_chart = new myChart();
        LinkedHashMap<String, String> cbs = create_cbs();
        // Set after create_cbs so the chosen chart type overrides any "type" entry there.
        cbs.put("type", m_chart_type);
        m_chart.set_map(cbs);
        draw_chart();
        toggle_query();
        my.show_progress(this, "", false);
    }

    private void draw_chart(){
        // The old chart view is removed first, or charts would stack in the layout.
        if(m_view != null) m_layout.removeView(m_view);
        m_view = m_chart.execute(this);
        if(m_view != null){
            TableRow.LayoutParams lp = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            m_layout.addView(m_view, lp);
            m_view.setOnClickListener(chartListener);
            // The newly added chart sits on top, so the zoom and label buttons are raised above it
            // again.
            btnZoom.bringToFront();
            btnZoomIn.bringToFront();
            btnZoomOut.bringToFront();
            btnChartLabel.bringToFront();
        }
    }
    private void save_chart(){
        String msg = "";
        if(m_view == null){
            msg = getString(R.string.fail) + ": " + getString(R.string.save_chart);
            my.show_toast(this, msg, Toast.LENGTH_SHORT);
            return;
        }
        String s = "";
        try{
            // getDrawingCache returns a bitmap only while the drawing cache is enabled.
            if(!m_view.isDrawingCacheEnabled())
                m_view.setDrawingCacheEnabled(true);
            Bitmap bm = m_view.getDrawingCache();
            String chart_size = "640x480";
            int width = 640, height = 480;
            chart_size = my.get_conf("chart_size", chart_size);
            // chart_size is read as "WIDTHxHEIGHT". Without an "x" it stays 640x480. A part that
            // is not a number throws, and the catch below reports it in the toast.
            if(chart_size.contains("x")){
                String[] chart_sizes = chart_size.split("x");
                width = Integer.parseInt(chart_sizes[0]);
                height = Integer.parseInt(chart_sizes[1]);
            }
            // Scaling ignores the aspect ratio of the view.
            bm = Bitmap.createScaledBitmap(bm, width, height, false);
            String file_name = my.EXP_PATH + my.my_datetime_cur("yyyyMMddkkmmss") + ".JPG";
            if(bm != null){
                FileOutputStream fos = new FileOutputStream(file_name);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                s = getString(R.string.complete) + ": " + file_name;
            }
            else s = getString(R.string.fail) + ": Image is null";
        }
        catch(Exception e){
            s = getString(R.string.fail) + ": " + e.getMessage();
            my.log("query: ", "save_chart:" + e.getMessage());
            e.printStackTrace();
        }
        my.show_toast(this, s, Toast.LENGTH_SHORT);
    }

    /**
     * Moves the start by amount months. date_query rebuilds the range from m_year and m_month, so
     * the day of m_date_s is dropped.
     */
    private void switch_date(int amount){
        Calendar cal1 = my.my_str_date(m_date_s);
        cal1.add(Calendar.MONTH, amount);
        m_date_s = my.my_date(cal1);
        // Expects my.my_date to place the year in characters 0 to 3 and the month in 5 to 6.
        m_year = m_date_s.substring(0, 4);
        m_month = m_date_s.substring(5, 7);
        date_query(true);
    }
    private void date_query(boolean query) {
        int i 		= 0;

        btnDate.setText(m_year + "-" + m_month);
        String month_start = my.get_conf("bgt_day", "1");
        if(month_start == null || month_start.equals("")) month_start = "1";
        Calendar m_cal1 = Calendar.getInstance();
        m_cal1.set(Calendar.HOUR, 0);
        m_cal1.set(Calendar.MINUTE, 0);
        m_cal1.set(Calendar.SECOND, 0);
        m_cal1.set(Calendar.YEAR, Integer.parseInt(m_year));
        // A month of "-1" selects the whole year, from the first of January to the 31st of
        // December.
        if(m_month.equals("-1")){
            m_cal1.set(Calendar.MONTH, 0);
            m_cal1.set(Calendar.DATE, 1);
        }
        else{
            i = Integer.parseInt(m_month) - 1;
            Calendar cal_tmp = (Calendar)m_cal1.clone();
            cal_tmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(month_start));
            cal_tmp.set(Calendar.MONTH, i);
            // A budget month may start on day bgt_day of the previous calendar month. With bgt_day
            // 25, today the 10th, and the current month selected, the start would fall after
            // today, so it moves back one month. m_cal1 still holds today, with only the year
            // replaced.
            if(cal_tmp.after(m_cal1) && i == m_cal1.get(Calendar.MONTH)){
                cal_tmp.set(Calendar.MONTH, i -1);
            }
            m_cal1 = (Calendar)cal_tmp.clone();
        }
        Calendar m_cal2 = (Calendar)(m_cal1.clone());
        if(m_month.equals("-1")){
            m_cal2.set(Calendar.MONTH, 11);
            m_cal2.set(Calendar.DATE, 31);
        }
        else{
            // The end is one day before the next period's start. A start on the 25th ends on the
            // 24th of the following month, and a start on the 1st ends on the month's last day.
            m_cal2.add(Calendar.MONTH, 1);
            m_cal2.add(Calendar.DATE, -1);
        }
        m_date_s = my.my_date(m_cal1);
        m_date_e = my.my_date(m_cal2);
        tvDateS.setText(m_date_s);
        tvDateE.setText(m_date_e);

        m_year_s = m_cal1.get(Calendar.YEAR);
        m_month_s = m_cal1.get(Calendar.MONTH);
        // The start day comes from bgt_day, not from m_cal1. Months passed to init are zero-based,
        // like Calendar.MONTH.
        m_day_s = Integer.parseInt(month_start);
        m_year_e = m_cal2.get(Calendar.YEAR);
        m_month_e = m_cal2.get(Calendar.MONTH);
        m_day_e = m_cal2.get(Calendar.DATE);
        if(m_dp_s != null)
            m_dp_s.init(m_year_s, m_month_s, m_day_s, null);
        if(m_dp_e != null)
            m_dp_e.init(m_year_e, m_month_e, m_day_e, null);
        // The short delay lets the progress indicator show before the query click runs on this
        // same thread.
        if(query){
            my.show_progress(query.this, getString(R.string.loading), true);
            Runnable runnable = new Runnable() {
                public void run() {
                    btnQuery.performClick();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 100);
        }
    }
    private void fill_date() {
        Calendar cal = Calendar.getInstance();
        m_year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar months are zero-based. Padding to two digits keeps the "yyyy-MM" text that
        // date_query parses, so March becomes "03".
        m_month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        btnDate.setText(m_year + "-" + m_month);
        // Splits the width 1:3:1. A width of 1000 gives 200, 600 and 200 pixels, and integer
        // division drops any remainder.
        int button_width = m_width / 5;
        btnLast.setWidth(button_width);
        btnNext.setWidth(button_width);
        btnDate.setWidth(button_width * 3);
    }
}
