/*
 * Lists the active rows of one database table whose upd_usn equals my.g_usn, and lets the user
 * drag them into a new order that is written back at once. The table, app id and category come
 * from the static map that set_map must store before the activity starts. init reads that map to
 * build the query, fill m_content and attach a DragNDropAdapter over that list. When a drop ends,
 * the adapter moves the item, upd_data rewrites every row's order column from its list position,
 * and the list is redrawn. All fields except the listeners are static, so later instances share
 * them.
 */
package com.galsaren.DragNDrop;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dordetec.R;
import com.dordetec.dordetec;
import com.dordetec.my;
import com.dordetec.mydb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DragNDropListActivity extends ListActivity {
    private static mydb m_db = null;
    private static String sql = "";
    private static String m_table = "";
    private static String m_app_id = "";
    /**
     * Rows shown in the list, each a map of SN, TITLE and ORDER. The same list is handed to the
     * adapter and later walked by upd_data.
     */
    private static ArrayList<Map<String, String>> m_content;
    private static Map<String, String> m_map;

    /**
     * After the adapter moves the item, the order of every row is saved and the visible rows are
     * redrawn.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter) adapter).onDrop(from, to);
                upd_data();
                getListView().invalidateViews();
            }
        }
    };

    /**
     * Removal only changes the adapter; no database update follows.
     */
    private RemoveListener mRemoveListener = new RemoveListener() {
        public void onRemove(int which) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter) adapter).onRemove(which);
                getListView().invalidateViews();
            }
        }
    };

    private DragListener mDragListener = new DragListener() {
        int backgroundColor = 0xe0ff8000;
        int defaultBackgroundColor;

        public void onDrag(int x, int y, ListView listView) {
        }

        // The dragged row is hidden and tinted. defaultBackgroundColor is set to a fixed value
        // here, so when the drag stops the row gets that color rather than its earlier one.
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = 0x00efebef;
            itemView.setBackgroundColor(backgroundColor);

            // The null check lets rows without ivOrder pass.
            ImageView iv = (ImageView)itemView.findViewById(R.id.ivOrder);
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);

            ImageView iv = (ImageView)itemView.findViewById(R.id.ivOrder);
            if (iv != null) iv.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        my.show_progress(this, getString(R.string.loading), false);
    }

    /**
     * Must be called before the activity starts; init reads table, app_id and cat_id from this
     * map.
     */
    public static void set_map(Map<String, String> map) {
        m_map = map;
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // Pressing back always reports RESULT_OK with no data.
        setResult(RESULT_OK, null);
        finish();
    }

    private void init() {
        setContentView(R.layout.dragndroplistview);
        m_db = dordetec.db;

        // The table name picks the query branch, and its lowercase form names the title string
        // resource.
        m_table = my.get_map_val(m_map, "table", "");
        // app_id defaults to ERM_DATA and is compared in lowercase.
        m_app_id = my.get_map_val(m_map, "app_id", "ERM_DATA");
        my.set_title(this, getString(getResources().getIdentifier(m_table.toLowerCase(), "string", getPackageName())));

        String cat_id = my.get_map_val(m_map, "cat_id", "");
        m_content = new ArrayList<Map<String, String>>();

        sql = "select * ";
        sql += "from " + m_table + " ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' ";
        sql += "and upd_usn = '" + my.g_usn + "' ";

        // APP_MAP rows are filtered by map_id instead of app_id, and only rows with map_name_02 =
        // 'T' are listed.
        if (m_table.equals("APP_MAP")) {
            sql += "and lower(map_id) = '" + m_app_id.toLowerCase() + "' ";
            sql += "and map_name_02 = 'T' ";
        } else if (m_table.equals("ACM_INFO")) {
            // no app filter; the query is rebuilt below
        } else
            sql += "and lower(app_id) = '" + m_app_id.toLowerCase() + "' ";

        // Column shown as the title: CAT_NAME by default, ITEM_NAME for APP_ITEM, FIELD_TITLE for
        // APP_FIELD and MAP_VAL for APP_MAP.
        String title_id = "CAT_NAME";
        if (m_table.equals("APP_ITEM")) {
            sql += "and cat_id = '" + cat_id + "' ";
            title_id = "ITEM_NAME";
        }
        if (m_table.equals("APP_FIELD")) title_id = "FIELD_TITLE";

        String order_id = "I_ORDER";

        if (m_table.equals("APP_MAP")) {
            sql += "order by map_order ";
            title_id = "MAP_VAL";
            order_id = "MAP_ORDER";
        } else {
            if (m_table.equals("APP_CAT"))
                sql += "order by cat_type, i_order ";
            else
                sql += "order by i_order ";
        }

        // For ACM_INFO the query built above is discarded. This join adds the currency's name from
        // the language column chosen by my.get_lang_idx.
        if (m_table.equals("ACM_INFO")) {
            sql  = "select a.*, b.MAP_NAME_" + my.get_lang_idx() + " MAP_NAME ";
            sql += "from ACM_INFO a ";
            sql += ", APP_MAP b ";
            sql += "where 1=1 ";
            sql += "and a.is_active = 'T' ";
            sql += "and a.upd_usn = '" + my.g_usn + "' ";
            sql += "and a.acc_cury = b.map_val ";
            sql += "and b.map_id = 'ACM.ACC_CURY' ";
            sql += "order by ";
            sql += " a.acc_order, a.acc_name ";

            order_id = "ACC_ORDER";
        }

        Cursor cur = m_db.mydb_query(sql);

        while (cur.moveToNext()) {
            Map<String, String> map = new HashMap<String, String>();
            String title = "";

            // Account titles combine the account name, currency name and card owner, leaving out
            // empty parts. For example, name Wallet, currency Euro and no owner give "Wallet @
            // Euro".
            if (m_table.equals("ACM_INFO")) {
                String card_owner = m_db.get_data(cur, "CARD_OWNER");
                String map_name = m_db.get_data(cur, "MAP_NAME");
                title += m_db.get_data(cur, "ACC_NAME");
                if (!map_name.equals("")) title += " @ " + map_name;
                if (!card_owner.equals("")) title += " (" + card_owner + ")";
            } else
                title = m_db.get_data(cur, title_id);

            if (m_table.equals("APP_MAP")) {
                // MAP_VAL holds a string resource name, so the title shown is that resource's
                // text, with the query prefix for names starting with qry.
                int id_title = getResources().getIdentifier(title, "string", getPackageName());
                String title_txt = getString(id_title);
                if (title.startsWith("qry")) {          // query
                    title = getString(R.string.query) + ": " + title_txt;
                } else {
                    title = title_txt;
                }
            }

            // SN identifies the row for upd_data, and ORDER holds the stored order value for
            // display.
            map.put("SN", m_db.get_data(cur, "SN"));
            map.put("TITLE", title);
            map.put("ORDER", m_db.get_data(cur, order_id));
            m_content.add(map);
        }

        m_db.mydb_close_cursor(cur);
        DragNDropAdapter itemAdapter = new DragNDropAdapter(this,
                new int[]{R.layout.dragitem},
                new int[]{R.id.tvTitle, R.id.tvOrder},
                m_content);
        setListAdapter(itemAdapter);

        ListView listView = getListView();
        // Listeners are attached only when the layout's list is a DragNDropListView; otherwise no
        // drops are reported.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }
    }

    /**
     * Writes each row's list index, counting from 0, into the table's order column, choosing that
     * column the same way init does. After the last of four rows is moved to the top, the rows get
     * 0, 1, 2 and 3 in their new order. Every row is updated, whether it changed or not.
     */
    private void upd_data() {
        String order_id = "I_ORDER";

        if (m_table.equals("APP_MAP")) order_id = "MAP_ORDER";
        if (m_table.equals("ACM_INFO")) order_id = "ACC_ORDER";

        for (int ii=0; ii < m_content.size(); ii++) {
            String cur_sn = m_content.get(ii).get("SN");

            sql = "update " + m_table + " set ";
            sql += order_id + " = '" + ii + "' ";
            // upd_time is set from the SQL text in mydb.g_datetime_now.
            sql += ", upd_time = " + mydb.g_datetime_now + " ";
            sql += "where sn = '" + cur_sn + "' ";

            m_db.mydb_exec(sql);

            // Keeps the displayed ORDER in step with the value just written.
            m_content.get(ii).put("ORDER", String.valueOf(ii));
        }
    }
}
