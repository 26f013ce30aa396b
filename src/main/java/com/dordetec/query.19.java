package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.provider.Settings;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener {

    private static int m_hilicolor;
    private static Map<String, String> m_map;
    private myExpandableListViewAdapter adpData;
    private List<Map<String, String>> m_groups = new ArrayList<Map<String, String>>();
    private List<List<Map<String, String>>> m_children = new ArrayList<List<Map<String, String>>>();
    private String    sql;
    private mydb      m_db;
    private String[][] aSum;
    private Spinner spSum;
    private ToggleButton btnAdvQuery;
    private ToggleButton btnChart;
    private ImageView btnQuery;
    private String m_app_id;
    private int m_sn = 0;
    private boolean m_is_data_revised = false;
    private int m_inv_ok = 0;
    private GestureDetector  m_gesture = null;
    private boolean m_ges_func = false;
    private ArrayList<Point> m_pts = new ArrayList<Point>();

    private void sync_inv(final String sn, final String inv_id) {
        HashMap map = null;
        map = my.sync_inv_data(this, inv_id);
        if (map == null) {
            m_inv_ok--;
        } else {
            int     cnt = Integer.parseInt(my.get_map_val(map, "count", "0"));
            String  inv_detail = "";
            String  sn_seller_name = my.get_map_val(map, "sellerName", "");

            // Inv header
            if (!sn_seller_name.equals("")) inv_detail += getString(R.string.seller_name) + ": " + sn_seller_name + "\n";
            inv_detail += getString(R.string.inv_row) + "|";
            inv_detail += getString(R.string.inv_desc) + "|";
            inv_detail += getString(R.string.qty) + "|";
            inv_detail += getString(R.string.unit_price) + "|";
            inv_detail += getString(R.string.total) + "\n";

            // Inv detail
            for (int i=0;  i < cnt; i++) {
                inv_detail += my.get_map_val(map, "rowNum_" + i, String.valueOf(i)) + "|";
                inv_detail += my.get_map_val(map, "description_" + i, "") + "|";
                inv_detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(map, "quantity_" + i, "0"))), false) + "|";
                inv_detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(map, "unitPrice_" + i, "0"))), false) + "|";
                inv_detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(map, "amount_" + i, "0"))), false);
                if (i < cnt-1) inv_detail += "\n";
            }

            // Update data
            if (cnt > 0) {
                sql = "update ERM_DATA set ";
                sql += " upd_time = " + mydb.g_datetime_now + " ";
                sql += ", inv_detail = '" + inv_detail.replace("'", "''") + "' ";
                sql += "where sn = '" + sn +"' ";
                m_db.mydb_exec(sql);

            } else m_inv_ok--;
        }

        mHandler.sendEmptyMessage(1);
        mHandler.sendEmptyMessage(3);

    } // sync_inv()

    // Sorting result
    private void sorting() {
        if (btnChart.isChecked()) {
            String sort_sel = my.get_ctrl_val(spSum, "", aSum);
            if (sort_sel.equals("0")) spSum.setSelection(1, false);

            if (btnAdvQuery.isChecked()) btnAdvQuery.performClick();

            gen_chart(true);

        } else do_sorting();

    } // sorting()

    // Reversing the order of the listed groups and children
    private void do_sorting() {
        List<Map<String, String>> tmp_groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> tmp_children = new ArrayList<List<Map<String, String>>>();
        int i;

        for (i = m_groups.size()-1; i >= 0; i--) tmp_groups.add(m_groups.get(i));
        for (i = m_children.size()-1; i >= 0; i--) tmp_children.add(m_children.get(i));

        // Clear previous and add new
        m_groups.clear(); m_groups.addAll(tmp_groups);
        m_children.clear(); m_children.addAll(tmp_children);
        adpData.notifyDataSetChanged();
    } // do_sorting()

    // Sync data
    private void sync_data() {
        if (!my.is_connect(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.pls_connect));

            // Open dialog for WI-FI connection
            builder.setPositiveButton(getString(R.string.config), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            builder.show();
            my.show_progress(this, "", false);
            return;
        }

        ArrayList<String> fields = my.get_fields_list(m_app_id, "sync", false, "L");
        //=======================================================
        // Redundant and exclusive fields
        //=======================================================
        ArrayList<String> red_fields = new ArrayList<String>();
        red_fields.add("U_KEY");
        red_fields.add("SYNC_MODE");
        red_fields.add("SYNC_TIME");
        red_fields.add("P_APP_ID");
        red_fields.add("IS_FORCE");
        red_fields.add("PDA_OS");
        red_fields.add("PDA_OS_VER");
        red_fields.add("SYNC_MODE_DATA");
        red_fields.add("STK_RESET");

        //=======================================================
        // Remove redundant fields
        //=======================================================
        Map<String, Object> json_param = my.reset_json_param(m_app_id, my.SM_S2L_UPD, false, "S");
        String cols = "";
        for (int i = 0; i < fields.size(); i++) {
            String fld_name = fields.get(i);
            if (fld_name != null && !red_fields.contains(fld_name)) {
                cols += ", " + fld_name;

                if ("UPD_USN".equals(fld_name) || "REC_USN".equals(fld_name))
                     json_param.put(fld_name, my.g_usn);
                else json_param.put(fld_name, "");
            }
        }
        cols = cols.substring(2);

        //=======================================================
        // Downloading data
        //=======================================================
        Map[] records = my.rpc_json_sync(fields, my.WS_METHOD, json_param);
        if (records == null) {
            String msg = getString(R.string.fail) + ": " + getString(R.string.download_fail);
            my.show_progress(this, "", false);
            my.show_msg(this, "", msg);
            return;
        }

        String ret_code = (String) records[0].get("RET_CODE");
        if (ret_code.equals(my.RC_SUCCESS)) {
            // Clear previous data only when records were returned
            if (records.length > 1 && !m_app_id.equals("APP_STOCK")) {
                sql = "delete from " + m_app_id + " ";
                m_db.mydb_exec(sql);
            }

            for (int r = 1; r < records.length; r++) {
                // Stocks are replaced one by one
                if (m_app_id.equals("APP_STOCK")) {
                    String stk_code = (String) records[r].get("STK_CODE");
                    if (stk_code != null) stk_code = stk_code.replace("'", "''");
                    sql = "delete from " + m_app_id + " where stk_code = stk_name and stk_code = '" + stk_code + "' ";
                    m_db.mydb_exec(sql);
                }

                sql = "insert into " + m_app_id + " (" + cols + ") values (";
                for (int f = 0; f < fields.size(); f++) {
                    String fld_name = fields.get(f);
                    if (fld_name != null && !red_fields.contains(fld_name)) {
                        String fld_val = (String) records[r].get(fld_name);
                        if (fld_val != null) fld_val = fld_val.replace("'", "''");
                        sql += " '" + fld_val + "', ";
                    }
                }
                sql = sql.substring(0, sql.length()-2);
                sql += " ) ";
                m_db.mydb_exec(sql);
            }

            my.show_toast(this, getString(R.string.download_comp), 0);

            btnQuery.performClick();

        } else {
            String msg = getString(R.string.fail) + ": " + getString(R.string.download_fail);
            my.show_progress(this, "", false);
            my.show_msg(this, "", msg);
        }
    } // sync_data()

    // Email data
    private void qry_send_mail() {
        String recipients[] = null;
        int id = getResources().getIdentifier(m_app_id.toLowerCase(), "string", getPackageName());
        String subject = my.STR_IDA + ": " + getString(id);
        String msg = "";

        sql = get_sql(m_app_id, "and a.sn = '" + m_sn + "' ");
        ArrayList<String> headers   = get_headers(m_app_id);
        ArrayList<String> fields    = my.get_fields(m_app_id, "0", "raw", "");

        Cursor qry = m_db.mydb_query(sql);
        if (qry.moveToFirst()) {
            for (int h = 0; h < headers.size(); h++) {
                String fld_name = fields.get(h+1);
                String header   = headers.get(h);
                String fld_data = m_db.get_data(qry, fld_name);
                if (fld_data.equals("")) continue;

                // Expense / revenue
                if (fld_name.equals("CAT_TYPE")) {
                    if      (fld_data.equals("0")) fld_data = getString(R.string.expense);
                    else fld_data = getString(R.string.revenue);
                }

                // Account type
                if (fld_name.equals("A_TYPE")) {
                    int id1 = getResources().getIdentifier(fld_data.toLowerCase(), "string", getPackageName());
                    if (fld_data.equalsIgnoreCase("ERM_DATA")) {
                        String cat_type = m_db.get_data(qry, "CAT_TYPE");
                        fld_data = (cat_type.equals("0")) ? getString(id1) + " (" + getString(R.string.expense) + ")" : getString(id1) + " (" + getString(R.string.revenue) + ")";
                    }
                    else fld_data = getString(id1);
                }

                if (fld_name.startsWith("VAL_")) fld_data = get_query_app_fields(qry);
                else fld_data = header + ": " + fld_data;
                msg += fld_data + "\n";

                // Stop after the app fields
                if (fld_name.startsWith("VAL_")) break;
            }
        }
        m_db.mydb_close_cursor(qry);

        String mail = my.get_conf("send_data", "");
        if (!mail.equals("")) recipients = mail.split(",");

        my.send_mail(this, recipients, subject, msg);

    } // qry_send_mail()

    //-----------------------------------------------------------------------
    // Re-posting an expense or revenue amount to its account
    //-----------------------------------------------------------------------
    private void fix_exp_rev_price(boolean positive) {
        sql = "select * "; sql += "from ERM_DATA where sn = '" + m_sn + "' ";
        Cursor qry = m_db.mydb_query(sql);

        if (qry.moveToFirst()) {
            int acc_id = Integer.parseInt(m_db.get_data(qry, "ACC_ID"));
            double mny_price = Double.parseDouble(my.my_price(m_db.get_data(qry, "MNY_PRICE")));
            if (positive) mny_price = - mny_price;

            m_db.upd_data_trans("ins", "ERM_DATA", m_sn, acc_id, mny_price);
            fill_acc();
            m_is_data_revised = true;
            my.show_toast(this, getString(R.string.upd_comp), 1);
        } else my.show_toast(this, getString(R.string.fail), 1);
    } // fix_exp_rev_price()

    // Handling account adjustment
    private void fix_acm_price() {
        sql = "select * from ACM_DATA where sn = '" + m_sn + "' ";
        Cursor qry = m_db.mydb_query(sql);

        // Querying original data
        if (qry.moveToFirst()) {
            String str_acc_id_src   = m_db.get_data(qry, "ACC_ID_SRC"); String str_acc_id_des   = m_db.get_data(qry, "ACC_ID_DES");
            String str_mny_price    = my.my_price(m_db.get_data(qry, "MNY_PRICE"));
            String str_mny_price_in = my.my_price(m_db.get_data(qry, "MNY_PRICE_IN"));
            if (!my.is_number(str_mny_price)) str_mny_price = "0"; if (!my.is_number(str_mny_price_in)) str_mny_price_in = "0";

            m_db.upd_data_trans("ins", "ACM_DATA", m_sn, Integer.parseInt(str_acc_id_src), -Double.parseDouble(str_mny_price));
            m_db.upd_data_trans("ins", "ACM_DATA", m_sn, Integer.parseInt(str_acc_id_des),  Double.parseDouble(str_mny_price_in));
            fill_acc();
            m_is_data_revised = true;
            my.show_toast(this, getString(R.string.upd_comp), 1);

        } else my.show_toast(this, getString(R.string.fail), 1);

        m_db.mydb_close_cursor(qry);
    } // fix_acm_price()
    // ===========================================================
    // Gesture implementation
    // ===========================================================
    @Override
    public boolean onDown(MotionEvent e) {
        dismiss_popup();
        if (m_ges_func && my.is_ges_circle) m_pts.clear();

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        String swipe = "";

        if (e1 == null || e2 == null) return false;
        if (!m_ges_func) return false;

        swipe = my.detect_swipe(e1, e2, velocityX, velocityY);
        if (swipe.equals("")) return false;

        //=======================================================
        // Paging
        //=======================================================
        if (swipe.equals("SWIPE_UL") || swipe.equals("SWIPE_UR")) {
            int offset = -1;
            if (swipe.equals("SWIPE_UL")) offset = -1;
            if (swipe.equals("SWIPE_UR")) offset =  1;

            int next_pos = my.act_pos + offset;
            if (next_pos < 0) next_pos = 0;
            if (next_pos >= my.act_map.size()) next_pos = my.act_map.size() - 1;

            Map<String, String> next = my.get_act_map(next_pos);
            if (next == null) return false;

            String form_id = next.get("form_id");
            if (form_id.equals("query")) {
                my.set_act_pos(this, offset);
                next.put("is_prev_next", "T");
                my.act_map.set(next_pos, next);
                set_map(next);
                init_data(true);
            } else my.start_activity(this, offset);
            return true;

        } else if (swipe.equals("SWIPE_DL")) {
            my.show_pick_page(this);
            return true;

        } else if (swipe.equals("SWIPE_DR")) {
            if (my.is_ges_dr) exit();
            else return false;
            return true;

        //=======================================================
        // Date switching
        //=======================================================
        } else if (swipe.equals("SWIPE_LEFT")) {
            switch_date(+1);
            return true;

        } else if (swipe.equals("SWIPE_RIGHT")) {
            if (m_app_id.equalsIgnoreCase("APP_CAT") || m_app_id.equalsIgnoreCase("APP_ITEM") || m_app_id.equalsIgnoreCase("APP_FIELD") || m_app_id.equalsIgnoreCase("APP_CURY") || (m_app_id.equalsIgnoreCase("APP_MAP") && my.get_map_val(m_map, "map_id", "").equalsIgnoreCase(my.MAP_ID_BATCH))) {
                if (my.is_ges_menu) {
                    // Opening the options menu
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                    event.dispatch(this);
                    return true;
                }
            }

            switch_date(-1);
            return true;
        }

        return false;
    } // onFling()

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (m_ges_func && my.is_ges_circle) {
            Point pt = new Point((int)e2.getX(), (int)e2.getY());
            m_pts.add(pt);
        }

        return false;
    }
    @Override public void onLongPress  (MotionEvent e)    {}
    @Override public void onShowPress  (MotionEvent e)    {}
    @Override public boolean onSingleTapUp(MotionEvent arg0) { return false; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int h_btn_chart = btnChart.getHeight();
        int h_pos[]     = new int[2]; btnChart.getLocationOnScreen(h_pos);

        if ((my.is_btn_top && ev.getY() <= h_pos[1]+h_btn_chart) || (!my.is_btn_top && ev.getY() >= h_pos[1])) {
            return super.dispatchTouchEvent(ev);

        } else {
            if (ev.getAction() == MotionEvent.ACTION_UP) if (m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)) {
                exit();
                return true;
            }

            // We want to capture these to happen before the ListView does
            if (m_gesture != null && m_gesture.onTouchEvent(ev)) return true;
            else return super.dispatchTouchEvent(ev);
        }
    }

    // ===========================================================
    // Expandable List adapter
    // ===========================================================
    private class myExpandableListViewAdapter extends SimpleExpandableListAdapter {
        private List<Map<String, String>> mGroupData;
        private String[] mGroupFrom;
        private int[] mGroupTo;

        private List<List<Map<String, String>>> mChildData;
        private String[] mChildFrom;
        private int[] mChildTo;

        public myExpandableListViewAdapter(
                Context context,
                List<Map<String, String>> groupData,
                int groupLayout,
                String[] groupFrom,
                int[] groupTo,
                List<List<Map<String, String>>> childData,
                int childLayout,
                String[] childFrom,
                int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo,
                    childData, childLayout, childFrom, childTo);

            mGroupData = groupData; mGroupFrom = groupFrom; mGroupTo = groupTo;
            mChildData = childData; mChildFrom = childFrom; mChildTo = childTo;
        }

        @Override
        public boolean hasStableIds() { return true; }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) v = newChildView(isLastChild, parent);
            else v = convertView;
            bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo, groupPosition, childPosition);
            return v;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) v = newGroupView(isExpanded, parent);
            else v = convertView;
            bindView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo, groupPosition, 0);
            return v;
        }

        private void bindView(View view, Map<String, ?> data, String[] from, int[] to, int groupPosition, int childPosition) {
            int len = to.length;
            TextView v;

            // Retrieving raw data
            String map_data = "";
            map_data = (String) data.get("DATA"); if (map_data == null) map_data = "";

            for (int i = 0; i < len; i++) {
                v = (TextView) view.findViewById(to[i]);
                if (v != null) {
                    String key = from[i];
                    String text = (String) data.get(key);

                    // Ignoring DATA
                    if ("DATA".equals(key)) {
                        continue;
                    }

                    if (text == null || text.equals("")) {
                        v.setVisibility(View.GONE);
                        continue;
                    }

                    text = text.replaceAll(getString(R.string.suspend), "<font color=\"#ff0000\">" + getString(R.string.suspend) + "</font>");
                    v.setVisibility(View.VISIBLE);
                    v.setText(Html.fromHtml(text));
                    v.setTextColor(getResources().getColor(R.color.font));

                    if (map_data.contains(key)) v.setTextColor(m_hilicolor);
                }
            }

            // Retrieving MAP
            String map_cnt = "";
            map_cnt = (String) data.get("MAP");
            if (map_cnt != null && !map_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgMap);
                if (map_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving batch
            String batch_cnt = "";
            batch_cnt = (String) data.get("BATCH");
            if (batch_cnt != null && !batch_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgBatch);
                if (batch_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving IMAGE
            String image_cnt = "";
            image_cnt = (String) data.get("IMAGE");
            if (image_cnt != null && !image_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgGal);
                if (image_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving SPLIT
            String split_cnt = "";
            split_cnt = (String) data.get("SPLIT");
            if (split_cnt != null && !split_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgSplit);
                if (split_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving SPLITED
            String splited_cnt = "";
            splited_cnt = (String) data.get("SPLITED");
            if (splited_cnt != null && !splited_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgSplited);
                if (splited_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving inv_detail
            String inv_detail = (String) data.get("INV_DETAIL");
            if (inv_detail != null) {
                TableLayout table = (TableLayout) view.findViewById(R.id.tableInvDetail);
                if (table != null) {
                    table.removeAllViews();

                    if (inv_detail.equals("")) {
                        table.setVisibility(View.GONE);
                    } else {
                        table.setVisibility(View.VISIBLE);

                        int color_fnt = my.get_color(query.this, R.color.font);
                        int color_fnt_progress = my.get_color(query.this, R.color.font_blue);

                        // Back color
                        int color_back = my.get_color(query.this, R.color.back);

                        String data_rows[] = inv_detail.split("\n");
                        for (int i = 1; i < data_rows.length; i++) {
                            String data_cols[] = data_rows[i].split("\\|");

                            TableRow trow = add_row(color_back);
                            for (int j = 0; j < data_cols.length; j++) {
                                String col_val = data_cols[j];
                                TextView txt = new TextView(query.this);
                                txt.setTextColor(color_fnt_progress);
                                txt.setText(col_val);
                                if (i == 1) txt.setTextColor(color_fnt);
                                if (j == 0 || j == 2) txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                if (j > 2) txt.setGravity(Gravity.RIGHT);
                                txt.setPadding(2, 0, 2, 0);
                                trow.addView(txt);
                            }
                            table.addView(trow);
                        }
                    }
                }
            }

            // Setting budget
            String bgt = (String) data.get("BGT");
            if (bgt != null) {
                TextView tv = (TextView) view.findViewById(R.id.tvBgt);
                ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
                if (pb != null) {
                    if (bgt.equals("")) {
                        tv.setVisibility(View.GONE);
                        pb.setVisibility(View.GONE);
                    } else {
                        double d_bgt = Double.parseDouble(my.my_price(bgt));
                        double d_bgt_exp = Double.parseDouble((String) data.get("BGT_EXP"));
                        double d_bgt_rem = d_bgt - d_bgt_exp;
                        int bgt_rem_pct = 0;
                        if (d_bgt > 0) bgt_rem_pct = (int) (100 * d_bgt_rem / d_bgt);
                        String msg = my.my_num_fmt(d_bgt_exp) + " / " + my.my_num_fmt(d_bgt);
                        msg += " (" + my.my_num_fmt(d_bgt_rem) + ") " + bgt_rem_pct + "%";
                        tv.setText(Html.fromHtml(msg));
                        pb.setProgress(bgt_rem_pct);
                        tv.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.VISIBLE);
                    }
                }
            }

        } // bindView()
    } // myExpandableListViewAdapter()

} // query.java
