/*
 * Shows an editing form for one record of the category, item or field-definition tables and writes
 * it back with an insert or update. init reads the launch parameters from the static map set by
 * set_map. init_data then builds one table row per editable column, using a Spinner for coded
 * columns and an EditText otherwise, each tagged with its column name. Each spinner keeps a table
 * of label, stored value and description rows under FIELD_TAG, which fill_val, show_hint and the
 * listeners read back. Saving goes through upd_data, which defers do_upd_data; in copy mode
 * ins_data then duplicates the child rows.
 */
package com.dordetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class data_mgt extends Activity implements GestureDetector.OnGestureListener {
    private mydb m_db;
    private TableLayout m_tab;
    private String sql;
    /**
     * Table being edited; it selects the column list in fill_fields and is spliced into the SQL as
     * a table name.
     */
    private String m_app_id = "";
    /**
     * Parent app id for categories and items; it is stored lowercased in the app_id column of new
     * APP_CAT and APP_ITEM rows.
     */
    private String m_cat_app_id = "";
    /**
     * The code tests for add, copy, upd and view. View disables every input and the save button,
     * and the mode also names the string resource shown in the title.
     */
    private String m_mode = "";
    /**
     * Key of the record being edited; it is empty when adding, and then init_data loads nothing.
     */
    private String m_sn = "";
    private String m_cat_id = "";
    private String m_item_id = "";
    /**
     * Type of the parent category, looked up when editing items; it filters the CAT_ID choices
     * unless copying.
     */
    private String m_cat_type = "";
    /**
     * init_data sets these to the CAT_TYPE and FIELD_NAME spinners when those columns are present
     * and leaves them null otherwise; spListener compares the spinner that fired against them.
     */
    private Spinner spCatType = null;
    private Spinner spFieldName = null;

    /**
     * For APP_CAT this ends up as the last EditText created, which is I_ORDER because fill_fields
     * puts it last; spListener writes recomputed order numbers into it.
     */
    private EditText txtOrder = null;

    /**
     * Target EditText for values returned by the picker; longListener sets it just before the
     * picker opens.
     */
    private EditText m_txt = null;
    /**
     * Title cell that spans both columns of the first row; show_hint writes help text into it.
     */
    private TextView m_title = null;

    /**
     * Width given to every button and EditText; init recomputes it as half the display width minus
     * 5, e.g. 1080 px gives 535, so two fit side by side.
     */
    private int m_btn_width = 100;
    private GestureDetector m_gesture = null;
    private boolean m_ges_func = false; //是否支持手势操作

    /**
     * Static, so set_map must fill it before the activity starts, and every instance reads the
     * same parameters; init reads app_id, cat_app_id, mode, cat_id, item_id and sn from it.
     */
    private static Map<String, String> m_map = null;
    /**
     * Column names of the table being edited, in form order, as returned by fill_fields.
     */
    private static ArrayList<String> m_fields = null;
    /**
     * Column-to-value map: init_data fills it from the stored row, and fill_val refills it from
     * the controls just before saving.
     */
    private static Map<String, String> m_map_val = null;

    static final int DLG_DATE_S = 0;
    static final int DLG_DATE_E = 1;

    /**
     * Stores the caller's map itself, so later changes to that map are seen the next time init
     * runs.
     */
    public static void set_map(Map<String, String> map) {
        m_map = map;
    }
    public static ProgressDialog pd = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // init builds the whole form synchronously; the call after it clears any progress
        // indicator that was left showing.
        init();
        my.show_progress(this, "", false);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared timer in my.
        my.reset_timer();
    }

    public void init() {
        setContentView(R.layout.data_pick);
        m_db = dordetec.db;
        if (my.is_portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        findViewById(R.id.svTab).setVisibility(View.VISIBLE);
        // Missing keys fall back to the given defaults, so an absent cat_id or item_id reads as
        // "0", and an absent sn leaves the form without a record.
        m_app_id = my.get_map_val(m_map, "app_id", "");
        m_cat_app_id = my.get_map_val(m_map, "cat_app_id", "");
        m_mode = my.get_map_val(m_map, "mode", "");
        m_cat_id = my.get_map_val(m_map, "cat_id", "0");
        m_item_id = my.get_map_val(m_map, "item_id", "0");
        m_sn = my.get_map_val(m_map, "sn", "");
        m_tab = (TableLayout) findViewById(R.id.tabQuery);

        //显示按钮的宽度
        m_btn_width = my.get_display_width(this) / 2 - 5;
        m_map_val = new HashMap<>();

        // The title is the string resource named by the lowercased table id, followed in
        // parentheses by the one named by the mode. getIdentifier returns 0 for a missing name and
        // getString then throws, so each table id and mode in use needs such a resource.
        String title = getString(getResources().getIdentifier(m_app_id.toLowerCase(), "string", getPackageName()));
        title += " (" + getString(getResources().getIdentifier(m_mode, "string", getPackageName())) + ")";
        my.set_title(this, title);

        // init_data must run first, because it creates spCatType, which the next block needs.
        init_data();

        // When not adding, the CAT_TYPE spinner of a category is set again from the stored value,
        // mapped through the spinner's label/value table.
        if (!m_mode.equals("add") && m_app_id.equals("APP_CAT") && spCatType != null) {
            sql = "select cat_type from APP_CAT where sn = '" + m_sn + "' ";
            String catType = m_db.get_sql_val(sql);
            my.set_ctrl_val(spCatType, catType, (String[][])spCatType.getTag(R.id.FIELD_TAG));
        }

        //手势操作
        if (m_gesture == null) {
            // Gestures are on when the shared setting contains "all" or this class's simple name.
            // The detector is created once and only then, so dispatchTouchEvent skips it while it
            // is null.
            m_ges_func = (my.gesture_func.contains("all") || my.gesture_func.contains(this.getClass().getSimpleName()));
            if (m_ges_func) {
                //开启一个手势处理器
                m_gesture = new GestureDetector(this, this);
            }
        }
    }

    /**
     * Rebuilds the form from scratch: it removes every row, reloads the column list and stored
     * values, then adds a title row, one label-plus-input row per column, a save/exit row and, for
     * field definitions, an extra button row. Cells are found later by tag through get_ctrl, so
     * each input's tag must be its column name and each label's tag that name with a TV_ prefix.
     */
    public void init_data() {
        m_tab.removeAllViews();

        m_fields = this.fill_fields(m_app_id);
        m_map_val.clear();
        // Items are edited within a category, so the parent's type is needed to limit the CAT_ID
        // choices built below.
        if (m_app_id.equalsIgnoreCase("APP_ITEM")) {
            m_cat_type = m_db.get_sql_val("select cat_type from APP_CAT where sn = '" + m_cat_id + "' ");
        }

        TableRow tr = new TableRow(this);
        // Only an existing record is read, and only if it belongs to the current user; if no row
        // matches, m_map_val stays empty and every input starts blank.
        if (!m_sn.equals("") && !m_mode.equals("add")) {
            sql = "select a.* ";
            sql += "from " + m_app_id + " a ";
            sql += "where 1=1 ";
            sql += "and a.upd_usn = '" + my.g_usn + "' ";
            sql += "and a.sn = '" + m_sn + "' ";
            Cursor c = m_db.mydb_query(sql);
            if (c.moveToFirst()) {
                for (int i = 0; i < m_fields.size(); i++) {
                    String field = m_fields.get(i);
                    String val = m_db.get_data(c, field);
                    m_map_val.put(field, val);
                }
            }
            m_db.mydb_close_cursor(c);
        }

        // Ids handed to label and input cells count up from 1 across the whole form; buttons use
        // their string resource ids instead, which funcListener dispatches on.
        int iCol = 1;
        tr = new TableRow(this);
        tr = add_row(getResources().getColor(R.color.r1));

        // The title cell spans both columns so its help text can use the full width.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp.span = 2;
        tr.setLayoutParams(lp);

        TextView tv = new TextView(this);
        add_cell(tv, 0, "", "");
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.LEFT);
        tv.setPadding(5, 5, 5, 5);
        m_title = tv;
        m_title.setTextColor(my.get_color(this, R.color.font_blue));
        m_title.setBackground(getDrawable(R.drawable.back_cal));
        tr.addView(tv);
        m_tab.addView(tr);

        for (int i = 0; i < m_fields.size(); i++) {
            tr = new TableRow(this);
            tr = add_row(getResources().getColor(R.color.r1));

            tv = new TextView(this);

            String field = m_fields.get(i);
            // Starting value is the stored one, or empty for a new record.
            String val = my.get_map_val(m_map_val, field, "");
            // Each column label is the string resource named by the lowercased column name.
            String name = getString(getResources().getIdentifier(field.toLowerCase(), "string", getPackageName()));
            add_cell(tv, iCol++, name + " ", "TV_" + field);
            TableRow.LayoutParams p = new TableRow.LayoutParams();
            p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            tv.setLayoutParams(p);
            tv.setPadding(5, 5, 5, 5);
            tr.addView(tv);

            // Coded columns get a Spinner. Its item string is the current value, a semicolon, then
            // entries separated by semicolons, and add_cell splits it back into rows. Any column
            // starting with IS_ lands here, including IS_ACTIVE and IS_DETAIL.
            if(field.equals("FIELD_TYPE") || field.equals("IS_ACTIVE") || field.equals("IS_DETAIL") || field.equals("FIELD_NAME") || field.equals("CAT_TYPE") || field.equals("CAT_ID") || field.equals("INVEST_TYPE") || field.equals("SUM_TYPE") || field.startsWith("IS_")){
                Spinner sp = new Spinner(this);
                String items = "";
                // The T/F list built here is replaced by the IS_ branch further down, since
                // IS_ACTIVE also starts with IS_.
                if (field.equals("IS_ACTIVE")) {
                    items += val + ";";
                    items += "T;";
                    items += "F";
                }

                // The choices run from VAL_01 up to my.MAX_FIELDS, each number zero-padded to two
                // digits.
                if (field.equals("FIELD_NAME")) {
                    for (int j = 1; j <= my.MAX_FIELDS; j++) {
                        items += ";VAL_" + String.format("%02d", j);
                    }
                    // For a new field, the preselected slot comes from gen_max_data over the two
                    // digits after VAL_ (characters 5 and 6) among this item's fields, and an
                    // empty result becomes 1. A result of "7" gives VAL_07. parseInt throws if the
                    // result is not numeric.
                    if (m_mode.equals("add")) {
                        String sMaxData = my.gen_max_data(m_app_id, "SUBSTR(FIELD_NAME, 5, 2)", "and app_id = '" + m_item_id + "' ");
                        if(sMaxData.equals("")){
                            sMaxData = "1";
                        }
                        val = "VAL_" + String.format("%02d", Integer.parseInt(sMaxData));
                    }
                    items = val + items;
                }

                // Flags default to F and offer two entries labelled with the yes and no strings
                // and stored as T and F. For a stored T the string is "T;yes:T;no:F", and add_cell
                // preselects the first entry.
                if (field.equals("IS_DETAIL") || field.startsWith("IS_")) {
                    if (val == null || val.equals("")) {
                        val = "F";
                    }
                    items = val + ";";
                    items += getString(R.string.yes) + ":T;";
                    items += getString(R.string.no) + ":F";
                }

                // Choices are the user's active categories of the parent app in display order,
                // each as name:SN. Outside copy mode they are limited to the current category
                // type. In copy mode every type is listed, so each name is prefixed with the exp
                // string when CAT_TYPE is 0 and the rev string otherwise.
                if (field.equals("CAT_ID")) {
                    sql = "select * from APP_CAT where 1=1 ";
                    sql += "and is_active = 'T' ";
                    sql += "and upd_usn = '" + my.g_usn + "' ";
                    sql += "and app_id = '" + m_cat_app_id + "' ";
                    if(!m_mode.equals("copy")) {
                        sql += "and cat_type = '" + m_cat_type + "' ";
                    }
                    sql += "order by i_order ";
                    Cursor c = m_db.mydb_query(sql);
                    // The current category key goes first so add_cell can preselect it.
                    items = m_cat_id + ";";
                    while (c.moveToNext()) {
                        String cat_type = "";
                        if(m_mode.equals("copy")){
                            cat_type = m_db.get_data(c, "CAT_TYPE").equals("0") ? "(" + getString(R.string.exp) + ") ": "(" + getString(R.string.rev) + ") ";
                        }

                        String s = cat_type + m_db.get_data(c, "CAT_NAME") + ":" + m_db.get_data(c, "SN") + ";";

                        items += s;
                    }
                    m_db.mydb_close_cursor(c);
                }

                // These lists come from APP_MAP rows whose map_id is the fixed prefix plus the
                // column name. Each entry holds the label in the current language, the stored
                // value and a description that show_hint displays.
                if (field.equals("INVEST_TYPE") || field.equals("SUM_TYPE") || field.equals("FIELD_TYPE") || field.equals("CAT_TYPE")) {
                    sql = "select * from APP_MAP where 1=1 ";
                    sql += "and is_active = 'T' ";
                    sql += "and map_id = 'AHYA." + field + "' ";
                    sql += "order by map_order ";
                    Cursor c = m_db.mydb_query(sql);
                    items = val + ";";
                    while (c.moveToNext()) {
                        String s = m_db.get_data(c, "MAP_NAME_" + my.get_lang_idx()) + ":";
                        s += m_db.get_data(c, "MAP_VAL") + ":";
                        s += m_db.get_data(c, "MAP_DESC") + ";";
                        items += s;
                    }
                    m_db.mydb_close_cursor(c);
                }

                add_cell(sp, iCol++, items, field);
                // Inputs are read-only in view mode and editable in every other mode.
                if (m_mode.equals("view")) {
                    sp.setEnabled(false);
                } else {
                    sp.setEnabled(true);
                }
                // Kept so that init, spListener and do_upd_data can reach these two spinners
                // directly.
                if(field.equals("CAT_TYPE")){
                    spCatType = sp;
                }
                if(field.equals("FIELD_NAME")){
                    spFieldName = sp;
                }
                tr.addView(sp);
            }else{
                // New or copied rows get a suggested sort order from gen_max_data, filtered to the
                // same parent. Categories are filtered by app id (and by type for ERM_DATA), items
                // by app id and category, and field definitions by item. An empty result becomes
                // 1.
                if (field.equals("I_ORDER") && (m_mode.equals("add") || m_mode.equals("copy")) && (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD"))) {
                    String max_where = "and upd_usn = '" + my.g_usn + "' ";
                    if(m_app_id.equals("APP_CAT")){
                        // spCatType already exists here because fill_fields lists CAT_TYPE before
                        // I_ORDER for ERM_DATA. This branch replaces the user clause rather than
                        // appending to it.
                        if(m_cat_app_id.equalsIgnoreCase("ERM_DATA")){
                            String sCatType = my.get_ctrl_val(spCatType, "", (String[][])spCatType.getTag(R.id.FIELD_TAG));
                            max_where = "and cat_type = '" + sCatType + "' ";
                        }
                        max_where += "and app_id = '" + m_cat_app_id + "' ";
                        my.gen_max_data(m_app_id, field, max_where);
                    }

                    if(m_app_id.equals("APP_ITEM")){
                        max_where = "and app_id = '" + m_cat_app_id + "' and cat_id = '" + m_cat_id + "' ";
                    }

                    if(m_app_id.equals("APP_FIELD")){
                        max_where = "and app_id = '" + m_item_id + "' ";
                    }

                    String sMaxData = my.gen_max_data(m_app_id, field, max_where);
                    val = sMaxData.equals("")?"1":sMaxData;
                }

                // Labels of text inputs also react to long presses; longListener acts only on the
                // DEF_VALUE label.
                tv.setOnClickListener(funcListener);
                tv.setOnLongClickListener(longListener);
                tv.setTextColor(getResources().getColor(R.color.font_blue));

                EditText txt = new EditText(this);
                add_cell(txt, iCol++, val, field);

                if(m_app_id.equals("APP_CAT")){
                    txtOrder = txt;
                }

                if (m_mode.equals("view")) {
                    txt.setEnabled(false);
                } else {
                    txt.setEnabled(true);
                }
                tr.addView(txt);
            }

            m_tab.addView(tr);
        }

        //保存按钮
        tr = new TableRow(this);
        // Save and exit share a row, and their ids are their string resource ids, which is how
        // funcListener tells them apart.
        tr = add_row(getResources().getColor(R.color.r1));

        String save = getString(R.string.save);
        Button btn = new Button(this);
        add_cell(btn, R.string.save, save, save);
        if (m_mode.equals("view")) {
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
        }
        tr.addView(btn);

        String exit = getString(R.string.exit);
        btn = new Button(this);
        add_cell(btn, R.string.exit, exit, exit);
        tr.addView(btn);

        m_tab.addView(tr);

        // Field definitions get one more button, which lists the item's existing field names.
        if (m_app_id.equals("APP_FIELD")) {
            tr = new TableRow(this);
            tr = add_row(getResources().getColor(R.color.r1));
            String field = getString(R.string.app_field);
            btn = new Button(this);
            add_cell(btn, R.string.app_field, field, field);
            tr.addView(btn);
            m_tab.addView(tr);
        }

        //帮助文字
        if (m_app_id.equals("APP_CAT")) {
            // Shows the starting help text for the key selector of each table.
            show_hint(get_ctrl("CAT_TYPE"));
        }
        if (m_app_id.equals("APP_ITEM")) {
            show_hint(get_ctrl("CAT_ID"));
        }
        if (m_app_id.equals("APP_FIELD")) {
            show_hint(get_ctrl("FIELD_TYPE"));
        }
    }

    //创建一行
    public TableRow add_row(int color_id) {
        // Rows get wrap-content size and the given background; the argument is used directly as a
        // color value.
        TableRow tr = new TableRow(this);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tr.setLayoutParams(lp);
        tr.setBackgroundColor(color_id);
        return tr;
    }

    //创建一个单元格
    public View add_cell(View v, int id, String val, String tag) {
        // Configures a cell by its runtime class, matched on the lowercased simple name, so any
        // class not named here goes to the TextView branch. The id and tag are set last, and every
        // cell except a spinner gets funcListener.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        String ctrl_type = v.getClass().getSimpleName().toLowerCase();
        if (ctrl_type.equals("button")) {
            Button btn = (Button) v;
            btn.setText(val);
            btn.setTextSize(18);
            btn.setWidth(m_btn_width);
        } else if (ctrl_type.equals("edittext")) {
            EditText et = (EditText) v;
            et.setText(val);
            et.setTextSize(18);
            et.setWidth(m_btn_width);
            // The T/F key listener is attached only to an IS_ACTIVE text input.
            if(tag.equals("IS_ACTIVE")){
                et.setKeyListener(inputListener);
            }
        } else if (ctrl_type.equals("spinner")) {
            // For spinners, val is the item string from init_data: its first element is the value
            // to preselect, and the rest are entries. Coded columns split each entry on colons
            // into label, stored value and optional description, show the label and match on the
            // stored value; other columns show and match the entry itself. For example,
            // "F;Yes:T;No:F" gives the rows {Yes,T} and {No,F} and preselects index 1.
            ArrayAdapter<String> adapt = new ArrayAdapter<>(this, R.layout.spinner_btn);
            String[] ns = val.split(";");
            // There is one row per split element, so the last row stays empty; row i-1 matches
            // adapter position i-1.
            String items[][] = new String[ns.length][3];
            String first_val = ns[0];
            int first_index = 0;
            for (int i = 1; i < ns.length; i++) {
                String n = ns[i];
                if (tag.equals("CAT_ID") || tag.equals("INVEST_TYPE") || tag.equals("SUM_TYPE") || tag.equals("FIELD_TYPE") || tag.equals("CAT_TYPE") || tag.equals("IS_DETAIL") || tag.startsWith("IS_")) {
                    String[] items_val = n.split(":");
                    items[i - 1][0] = items_val[0];
                    items[i - 1][1] = items_val[1];
                    if(items_val.length >= 3){
                        items[i - 1][2] = items_val[2];
                    }
                    n = items_val[1];
                    adapt.add(items[i - 1][0]);
                } else {
                    adapt.add(n);
                }
                // The last entry whose value equals the first element wins; with no match, the
                // first entry is selected.
                if(n.equals(ns[0])) {
                    first_index = i - 1;
                }
                // For categories whose first entry is exactly the expense string, the index is
                // forced on every pass: 1 when the first element is the revenue string or "1", and
                // 0 otherwise.
                if(m_app_id.equals("APP_CAT") && ns[1].equals(getString(R.string.expense))){
                    if(first_val.equals(getString(R.string.revenue)) || first_val.equals("1")){
                        first_index = 1;
                    } else {
                        first_index = 0;
                    }
                }
            }

            adapt.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            // The label/value/description table stays on the spinner under FIELD_TAG; fill_val,
            // show_hint and my.get_ctrl_val read it to turn the selection back into a stored
            // value.
            v.setTag(R.id.FIELD_TAG, items);
            Spinner sp = (Spinner) v;
            sp.setAdapter(adapt);
            sp.setOnItemSelectedListener(spListener);
            // Passing false asks for no selection animation.
            sp.setSelection(first_index, false);
        } else {
            TextView tv = (TextView) v;
            tv.setText(val);
            tv.setTextSize(18);
            tv.setGravity(Gravity.RIGHT);
            v.setPadding(5, 5, 5, 5);
            tv.setTextColor(getResources().getColor(R.color.font));
        }
        v.setLayoutParams(lp);
        // setTag(Object) and the keyed setTag(int, Object) use separate slots, so the column tag
        // and the FIELD_TAG table both survive.
        v.setId(id);
        v.setTag(tag);
        if (!ctrl_type.equals("spinner")) {
            v.setOnClickListener(funcListener);
        }

        return v;
    }

    /**
     * Picker callback: it appends the picked row's SN to the current text of m_txt instead of
     * replacing it, so several picks build up one default value.
     */
    public data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener() {
        @Override
        public void valueCompleted(Map<String, String> map) {
            String val = map.get("SN");
            String old_val = my.get_ctrl_val(m_txt, "", null);
            String new_val = old_val + val;
            my.set_ctrl_val(m_txt, new_val, null);
        }
    };

    private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // When the type of a new or copied category changes, the suggested sort order is
            // recomputed for that type and written into the order input.
            if((m_mode.equals("add") ||  m_mode.equals("copy")) && m_app_id.equals("APP_CAT") && adapterView.equals(spCatType)) {
                String cat_type = my.get_ctrl_val(spCatType, "", (String[][])spCatType.getTag(R.id.FIELD_TAG));
                String max_where = "and app_id = '" + m_cat_app_id + "' and cat_type = '" + cat_type + "' ";
                String sMaxData = my.gen_max_data(m_app_id, "I_ORDER", max_where);
                my.set_ctrl_val(txtOrder, sMaxData, null);
            }

            // Warns, without blocking, when another field definition of this item and user already
            // uses the chosen slot. In view and upd modes the record itself is left out of the
            // count. A null or "0" count shows nothing.
            if(adapterView.equals(spFieldName)) {
                String fieldName = my.get_ctrl_val(spFieldName, "", null);
                sql = "select count(*) from APP_FIELD where 1=1 ";
                sql += "and app_id = '" + m_item_id + "' ";
                sql += "and field_name = '" + fieldName + "' ";
                if(m_mode.equals("view") || m_mode.equals("upd")) {
                    sql += "and sn <> '" + m_sn + "' ";
                }
                sql += "and upd_usn = '" + my.g_usn + "' ";
                String sCount = m_db.get_sql_val(sql);
                if(sCount != null && !sCount.equals("0")){
                    String msg = String.format(getString(R.string.field_name_exists), fieldName);
                    my.show_toast(data_mgt.this, msg, Toast.LENGTH_LONG);
                }
            }

            // Every selection change refreshes the help text from the chosen entry.
            show_hint(adapterView);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    public View.OnClickListener funcListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Buttons are told apart by id; any other cell is handled by its tag.
            my.my_vibrate(data_mgt.this);
            if (v.getId() == R.string.save || v.getId() == R.string.upd) {
                upd_data(m_mode);
            } else if (v.getId() == R.string.exit) {
                finish();
            } else if (v.getId() == R.string.app_field) {
                show_app_fields();
            } else {
                String tag = (String) v.getTag();
                // On a label click, coded columns show their help text and other columns open
                // my.show_dialog on the matching input; a label is handled only if its input
                // exists.
                if (tag.startsWith("TV_")) {
                    String field = tag.substring(3);
                    View ctrl = get_ctrl(field);
                    if (ctrl != null) {
                        if (tag.equals("TV_FIELD_TYPE") || tag.equals("TV_SUM_TYPE") || tag.equals("TV_FIELD_NAME") || tag.equals("TV_INVEST_TYPE") || tag.equals("TV_CAT_ID") || tag.equals("TV_CAT_TYPE")) {
                            field = tag.replaceAll("TV_", "");
                            show_hint(get_ctrl(field));
                        } else {
                            my.show_dialog(data_mgt.this, ctrl);
                        }
                    }
                }
            }

        }
    };

    public View.OnLongClickListener longListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Long-pressing the DEF_VALUE label opens the picker for that input, and
            // mValueCompListener appends the picked values.
            my.my_vibrate(data_mgt.this);
            String tag = (String) view.getTag();
            if (tag.startsWith("TV_DEF_VALUE")) {
                String field = tag.substring(3);
                View ctrl = get_ctrl(field);
                if (ctrl != null) {
                    m_txt = (EditText) ctrl;
                    get_app_fields();
                }
            }
            // Returning false leaves the long press unconsumed, so the platform can still deliver
            // the ordinary click to funcListener after it.
            return false;
        }
    };

    //只允许输入’T‘/’F‘
    public NumberKeyListener inputListener = new NumberKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
            return new char[] {'T','F'};
        }

        @Override
        public int getInputType() {
            // Reports TYPE_MASK_VARIATION as the input type for the keyboard.
            return InputType.TYPE_MASK_VARIATION;
        }
    };

    //保存数据
    public void upd_data(final String mode) {
        // The progress indicator is shown first. Posting the save to this thread's Handler 100 ms
        // later lets the indicator be drawn before the database work runs on the same thread.
        my.show_progress(this, getString(R.string.loading), true);

        Runnable r = new Runnable() {
            public void run() {
                do_upd_data(mode);
            }
        };
        new Handler().postDelayed(r, 100);
    }

    public void do_upd_data(String mode) {
        // Reads every input into m_map_val first, so the SQL below uses what is on screen, not the
        // stored values.
        fill_val();

        // Inserts list the fixed columns, is_active and sn, then cat_type and app_id where they
        // apply, then the form columns. The value list adds two user values after g_db_fix_values,
        // so g_db_fix_fields must name two more columns than g_db_fix_values fills for the lists
        // to line up.
        if (mode.equals("add") || mode.equals("copy")) {
            sql = "insert into " + m_app_id + " (";
            sql += mydb.g_db_fix_fields + " ";
            sql += ", is_active, sn ";
            if(m_app_id.equals("APP_CAT") && m_cat_app_id.equals(my.CAT_APP_ID_MAP)){
                sql += ", cat_type ";
            }
            if(m_app_id.toUpperCase().equals("APP_CAT") || m_app_id.toUpperCase().equals("APP_ITEM") || m_app_id.toUpperCase().equals("APP_FIELD")) {
                sql += ", app_id ";
            }

            for (int i = 0; i < m_fields.size(); i++) {
                sql += ", " + m_fields.get(i) + " ";
            }
            sql += ") values (";
            sql += mydb.g_db_fix_values + " ";
            sql += ", '" + my.g_usn + "' ";
            sql += ", '" + my.g_usn + "' ";
            // New rows start active and take their key from my.gen_min_sn.
            sql += ", 'T', '" + my.gen_min_sn(m_app_id) + "' ";

            // cat_type falls back to 0 when no type spinner was built.
            if (m_app_id.equals("APP_CAT") && m_cat_app_id.equals(my.CAT_APP_ID_MAP)) {
                String catTypeVal = "0";
                if(spCatType != null) {
                    catTypeVal = my.get_ctrl_val(spCatType, "", (String[][])spCatType.getTag(R.id.FIELD_TAG));
                }

                sql += ", " + sql_text(catTypeVal) + " ";
            }

            // app_id links the new row to its parent: the lowercased cat_app_id for categories and
            // items, and the item key for field definitions.
            if(m_app_id.toUpperCase().equals("APP_CAT") || m_app_id.toUpperCase().equals("APP_ITEM")) {
                sql += ", '" + m_cat_app_id.toLowerCase() + "' ";
            }

            if(m_app_id.toUpperCase().equals("APP_FIELD")) {
                sql += ", '" + m_item_id + "' ";
            }

            String cat_name = "";
            for (int i = 0; i < m_fields.size(); i++) {
                // Form values go through sql_text, so quotes in the user's text are escaped.
                sql += (", " + sql_text(my.get_map_val(m_map_val, m_fields.get(i), "")) + " ");
                if(m_fields.get(i).equals("CAT_NAME")){
                    cat_name = my.get_map_val(m_map_val, m_fields.get(i), "");
                }
            }
            sql += ")";

            // A copied category must not repeat the name and type of one of the user's existing
            // categories. If it does, the progress indicator is cleared, a toast is shown, and the
            // screen stays open with nothing written.
            if(m_mode.equals("copy") && m_app_id.equals("APP_CAT")){
                String sCatType = (spCatType == null) ? "0" : my.get_ctrl_val(spCatType, "",(String[][])spCatType.getTag(R.id.FIELD_TAG));
                String shortSQL = "select count(*) from APP_CAT where 1=1 ";
                shortSQL += "and upd_usn = '" + my.g_usn + "' ";
                shortSQL += "and cat_name = " + sql_text(cat_name) + " ";
                shortSQL += "and cat_type = " + sql_text(sCatType) + " ";
                if(!m_db.get_sql_val(shortSQL).equals("0")){
                    my.show_progress(this, "", false);
                    my.show_toast(this, getString(R.string.cat_exists), Toast.LENGTH_LONG);
                    return;
                }
            }
        } else if (mode.equals("upd")) {
            // Updates stamp upd_time and rewrite every form column of the user's row with this
            // key.
            sql = "update " + m_app_id + " set ";
            sql += " upd_time = " + mydb.g_datetime_now + " ";
            for (int i = 0; i < m_fields.size(); i++) {
                sql += (", " + m_fields.get(i) + " = " + sql_text(my.get_map_val(m_map_val, m_fields.get(i), "")) + " ");
            }
            sql += "where 1=1 ";
            sql += "and upd_usn = '" + my.g_usn + "' ";
            sql += "and sn = '" + m_sn + "' ";
        }
        m_db.mydb_exec(sql);
        // After a copy, the child rows of the source record are duplicated under the new one.
        if(m_mode.equals("copy")){
            ins_data();
        }
        //关闭进度条
        my.show_progress(this, "", false);
        // The screen closes after every save that reaches this point.
        finish();
    }

    //字符串转为SQL文本常量
    private static String sql_text(String val) {
        // DatabaseUtils.sqlEscapeString quotes the text and doubles embedded single quotes, so
        // O'Neil becomes 'O''Neil'; String.valueOf first turns null into the text null.
        return DatabaseUtils.sqlEscapeString(String.valueOf(val));
    }

    //复制下级数据
    public void ins_data(){
        // Copies the children of the source record m_sn: for a category, each of its items and
        // their field definitions; for an item, its field definitions. Each copy takes a key from
        // gen_min_sn and points at the parent key that get_min_sn reports after the parent insert.
        Cursor c = null;
        String item_sn = "";
        Cursor cField = null;
        String new_sn = "";
        // Key reported for the table just inserted into; every copied item's CAT_ID is set to it.
        String sn = my.get_min_sn(m_app_id);
        if(m_app_id.equals("APP_CAT")) {
            sql = "select * from APP_ITEM ";
            sql += "where cat_id = '" + m_sn + "' ";
            c = m_db.mydb_query(sql);
            while (c.moveToNext()) {
                ArrayList<String> item_fields = this.fill_fields("APP_ITEM");
                sql = "insert into APP_ITEM (";
                sql += mydb.g_db_fix_fields + " ";
                sql += ", sn ";
                sql += ", app_id ";
                for (int i = 0; i < item_fields.size(); i++) {
                    sql += ", " + item_fields.get(i) + " ";
                }
                sql += ") values (";
                sql += mydb.g_db_fix_values + " ";
                sql += ", '" + my.g_usn + "' ";
                sql += ", '" + my.g_usn + "' ";
                sql += ", '" + my.gen_min_sn("APP_ITEM") + "' ";
                sql += ", '" + m_cat_app_id.toLowerCase() + "' ";

                for (int i = 0; i < item_fields.size(); i++) {
                    // CAT_ID is replaced by the new category key; every other column is copied
                    // from the source item.
                    if(item_fields.get(i).equalsIgnoreCase("CAT_ID")){
                        sql += ", '" + sn + "' ";
                    }else {
                        sql += (", " + sql_text(m_db.get_data(c, item_fields.get(i))) + " ");
                    }
                }
                sql += ")";
                m_db.mydb_exec(sql);
                ArrayList<String> field_fields = this.fill_fields("APP_FIELD");
                // The source item's key selects the field definitions to copy, while the copies
                // point at the key that get_min_sn reports for APP_ITEM after the item insert.
                item_sn = m_db.get_data(c, "SN");
                sql = "select * from APP_FIELD ";
                sql += "where app_id = '" + item_sn + "' ";
                cField = m_db.mydb_query(sql);
                while (cField.moveToNext()) {
                    sql = "insert into APP_FIELD (";
                    sql += mydb.g_db_fix_fields + " ";
                    sql += ", sn ";
                    sql += ", app_id ";
                    for (int i = 0; i < field_fields.size(); i++) {
                        sql += ", " + field_fields.get(i) + " ";
                    }
                    sql += ") values (";
                    sql += mydb.g_db_fix_values + " ";
                    sql += ", '" + my.g_usn + "' ";
                    sql += ", '" + my.g_usn + "' ";
                    sql += ", '" + my.gen_min_sn("APP_FIELD") + "' ";
                    sql += ", '" + my.get_min_sn("APP_ITEM") + "' ";
                    for (int i = 0; i < field_fields.size(); i++) {
                        sql += (", " + sql_text(m_db.get_data(cField, field_fields.get(i))) + " ");
                    }
                    sql += ")";
                    m_db.mydb_exec(sql);
                }
                m_db.mydb_close_cursor(cField);
            }
        }

        if(m_app_id.equals("APP_ITEM")) {
            ArrayList<String> field_fields = this.fill_fields("APP_FIELD");
            sql = "select * from APP_FIELD ";
            sql += "where app_id = '" + m_sn + "' ";
            cField = m_db.mydb_query(sql);
            // New item key, read once before the loop because no APP_ITEM row is inserted on this
            // path.
            new_sn = my.get_min_sn("APP_ITEM");
            while (cField.moveToNext()) {
                sql = "insert into APP_FIELD (";
                sql += mydb.g_db_fix_fields + " ";
                sql += ", sn ";
                sql += ", app_id ";
                for (int i = 0; i < field_fields.size(); i++) {
                    sql += ", " + field_fields.get(i) + " ";
                }
                sql += ") values (";
                sql += mydb.g_db_fix_values + " ";
                sql += ", '" + my.g_usn + "' ";
                sql += ", '" + my.g_usn + "' ";
                sql += ", '" + my.gen_min_sn("APP_FIELD") + "' ";
                sql += ", '" + new_sn + "' ";
                for (int i = 0; i < field_fields.size(); i++) {
                    sql += (", " + sql_text(m_db.get_data(cField, field_fields.get(i))) + " ");
                }
                sql += ")";
                m_db.mydb_exec(sql);
            }
        }
        // Both cursors are closed at the end; c stays null on the item path.
        m_db.mydb_close_cursor(c);
        m_db.mydb_close_cursor(cField);
    }

    //每个业务需要修改的字段名称（注意：不包括系统默认的字段）
    public ArrayList<String> fill_fields(String app_id) {
        // This order sets both the form order and the column order in the SQL. CAT_TYPE must stay
        // before I_ORDER, and I_ORDER must stay the last text input for APP_CAT, because init_data
        // relies on both. Any table id other than APP_CAT and APP_ITEM gets the field-definition
        // columns.
        ArrayList<String> fields = new ArrayList<>();
        if (app_id.equals("APP_CAT")) {
            // Only ERM_DATA categories carry an editable type.
            if(m_cat_app_id.equalsIgnoreCase("ERM_DATA")) {
                fields.add("CAT_TYPE"); //类型
            }

            fields.add("CAT_NAME"); //名称
            fields.add("CAT_NAME_E"); //名称（英文）
            fields.add("CAT_DESC"); //描述
            fields.add("I_ORDER"); //排序
        } else if (app_id.equals("APP_ITEM")) {
            fields.add("CAT_ID"); //所属目录
            fields.add("ITEM_NAME"); //名称
            fields.add("ITEM_NAME_E"); //名称（英文）
            fields.add("ITEM_DESC"); //描述
            fields.add("INVEST_TYPE"); //投资类型
            fields.add("I_ORDER"); //排序
        } else {
            fields.add("FIELD_NAME"); //字段
            fields.add("FIELD_TITLE"); //名称
            fields.add("FIELD_TYPE"); //类型
            fields.add("SUM_TYPE"); //求和类型
            fields.add("DEF_VALUE"); //默认值
            fields.add("IS_DETAIL"); //是否明细
            fields.add("I_ORDER"); //排序
            fields.add("IS_2");
        }

        return fields;
    }

    //控件的值放到Map里
    public void fill_val() {
        // Scans every row and keeps values only from EditText and Spinner cells, matched by exact
        // class name and keyed by the cell tag.
        m_map_val.clear();
        for (int iRow = 0; iRow < m_tab.getChildCount(); iRow++) {
            TableRow tr = (TableRow) m_tab.getChildAt(iRow);
            for (int iCol = 0; iCol < tr.getChildCount(); iCol++) {
                View view = tr.getChildAt(iCol);

                if (view.getClass().getSimpleName().equals("EditText") || view.getClass().getSimpleName().equals("Spinner")) {
                    String field = (String) view.getTag();
                    String val = my.get_ctrl_val(view, "", null);

                    // A blank sort order is stored as 0.
                    if(field.equals("I_ORDER") && val.equals("")){
                        val = "0";
                    }

                    // Coded columns are read through the spinner's FIELD_TAG table with 0 as the
                    // default, so the stored value is saved rather than the label.
                    if (field.equals("CAT_ID") || field.equals("CAT_TYPE") || field.equals("INVEST_TYPE") || field.equals("SUM_TYPE") || field.equals("FIELD_TYPE") || field.equals("IS_DETAIL") || field.startsWith("IS_")) {
                        val = my.get_ctrl_val(view, "0", (String[][])view.getTag(R.id.FIELD_TAG));
                    }

                    // Default values are stored in upper case.
                    if (field.equals("DEF_VALUE")) {
                        val = val.toUpperCase();
                    }

                    m_map_val.put(field, val);
                }
            }
            // Runs after each row, so CAT_TYPE is 0 whenever no control supplies it.
            if(!m_map_val.containsKey("CAT_TYPE")){
                m_map_val.put("CAT_TYPE", "0");
            }
        }
    }

    //根据标签获得控件
    public View get_ctrl(String sTag) {
        // Linear, case-insensitive search on the tag that returns the first match or null; each
        // cell must carry a String tag, which add_cell gives it.
        for (int iRow = 0; iRow < m_tab.getChildCount(); iRow++) {
            TableRow tr = (TableRow) m_tab.getChildAt(iRow);
            for (int iCol = 0; iCol < tr.getChildCount(); iCol++) {
                View view = tr.getChildAt(iCol);
                String tag = (String) view.getTag();
                if (tag.equalsIgnoreCase(sTag)) {
                    return view;
                }
            }
        }
        return null;
    }

    //获得应用的字段
    public void get_app_fields() {
        // Opens the picker in add mode for the app fields of the current item, with the selected
        // FIELD_NAME as the starting value; results arrive in mValueCompListener.
        Map<String, String> copy_map = new HashMap<>();
        copy_map.put("mode", "add");
        copy_map.put("type", "app_field");
        copy_map.put("value", my.get_ctrl_val(spFieldName, "", null));
        copy_map.put("map_id", m_item_id);
        copy_map.put("TITLE", getString(R.string.app_field));

        my.show_pick(this, mValueCompListener, copy_map);
    }

    //显示字段定义
    public void show_app_fields(){
        // Lists the user's active field definitions for this item as "title: name" lines sorted by
        // field name, in a message box; m_app_id is APP_FIELD here, since only that form shows the
        // button.
        sql = "select a.* ";
        sql += "from " + m_app_id + " a ";
        sql += "where 1=1 ";
        sql += "and a.is_active = 'T' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";
        sql += "and a.app_id = '" + m_item_id + "' ";
        sql += "order by field_name ";
        Cursor c = m_db.mydb_query(sql);
        String content = "";
        while (c.moveToNext()) {
            String title = m_db.get_data(c, "FIELD_TITLE");
            String field_name = m_db.get_data(c, "FIELD_NAME");
            content += title + ": " + field_name + "\n";
        }
        my.show_msg(this, "", content);
        m_db.mydb_close_cursor(c);
    }

    //显示提示文字
    public void show_hint(View v){
        // Nothing is shown for a missing control or one without a tag.
        if(v == null) return;

        String sMemo = "";
        String sTag = (String)v.getTag();
        if(sTag == null || sTag.equals("")){
            return;
        } else if(sTag.equals("CAT_ID") || sTag.equals("CAT_TYPE") || sTag.equals("FIELD_NAME") || sTag.equals("INVEST_TYPE")){
            String sField = "desc_" + ((String)v.getTag()).toLowerCase();
            int id = getResources().getIdentifier(sField, "string", getPackageName());
            if(id > 0){
                String sData = getString(id);
                m_title.setText(sData);
            }
            return;
        }else {
            // Other spinners show the description column of the selected row, which comes from
            // APP_MAP for coded lists; an empty description leaves the title unchanged.
            String[][] items = (String[][])v.getTag(R.id.FIELD_TAG);
            if(items != null && v.getClass().getSimpleName().equalsIgnoreCase("spinner")){
                Spinner sp = (Spinner)v;
                int n = sp.getSelectedItemPosition();
                if(n >= 0 && items.length >= n && items.length >= 3){
                    sMemo = items[n][2];
                    if(sMemo != null && !sMemo.equals("")){
                        m_title.setText(sMemo);
                    }
                }
            }
        }
    }

    //注意：下面的方法为手势操作
    private ArrayList<Point> m_pts = new ArrayList<>();

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // A new touch starts a new stroke for circle detection.
        if (m_ges_func && my.is_ges_circle) {
            m_pts.clear();
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // Each scroll step adds its current point to the stroke, but only while circle gestures
        // are on.
        if (m_ges_func && my.is_ges_circle) {
            //只有支持划圆才记录本次操作
            m_pts.add(new Point((int) motionEvent1.getX(), (int) motionEvent1.getY()));
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // A down-right swipe closes the screen when that gesture is enabled; other swipes and null
        // events are ignored and left unconsumed.
        if (motionEvent == null || motionEvent1 == null) {
            return false;
        }
        if (!m_ges_func) {
            return false;
        }

        //得到滑动的方向
        String ges = my.detect_swipe(motionEvent, motionEvent1, v, v1);
        if (ges.equals("")) {
            return false;
        }

        if (ges.equals("SWIPE_DR") && my.is_ges_dr) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // dispatchTouchEvent already feeds every event to the detector.
        return super.onTouchEvent(event);
    }

    //全局滑动事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //变成划圆，画完后屏幕才会有返回
        if (ev.getAction() == MotionEvent.ACTION_UP && m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)) {
            // This is checked on release, before the detector sees the event: a stroke that
            // my.is_circle accepts within ges_tolerance closes the screen and consumes the event.
            finish();
            return true;
        }

        // Otherwise the detector sees every event, and any event it consumes goes no further.
        if(m_gesture != null){
            if (m_gesture.onTouchEvent(ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
