package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.GestureDetector;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query screen that builds the account, category, item and project filters and the date range for
 * the data list.
 */
public class query extends Activity implements GestureDetector.OnGestureListener {
    private static boolean m_fail;
    /**
     * Static, so query parameters kept here survive a new instance of this screen within the same
     * process.
     */
    private static Map<String, String> m_map;
    private static boolean m_is_project = false;

    private ToggleButton btnToggleLV, btnChart;
    private Button btnAcc, btnAccIn, btnProject, btnItem;
    private ExpandableListView elvData;
    private EditText txtQuery;
    private Spinner spSum, spType, spAccIn, spGroupType, spAcc, spCat;

    private String m_cat_app_id, m_app_id;

    private mydb m_db;
    private String sql;

    private String m_date_s, m_date_e;
    private CheckBox cbDate;
    private TextView tvDateS, tvDateE;

    private int m_year_s = 0, m_month_s = 0, m_day_s = 0;
    private int m_year_e = 0, m_month_e = 0, m_day_e = 0;

    private int m_cat_id = 0;
    /**
     * "%" means all; otherwise a comma list of sns.
     */
    private String m_pre_acc_id = "%";
    private String m_pre_acc_in_id = "%";
    private String m_pre_cat_id = "%";
    private String m_pre_item_id = "%";
    private String m_pre_project_id = "%";

    private List<Map<String, String>> m_groups = new ArrayList<>();

    private MultiSpinner msAcc, msAccIn, msItem, msProject;
    private List<Map<String, String>> aAccInMap = new ArrayList<>();
    private List<Map<String, String>> aItemMap = new ArrayList<>();

    private List<String> aAccMapSelected = new ArrayList<>();
    private List<String> aAccInMapSelected = new ArrayList<>();
    private List<String> aCatMapSelected = new ArrayList<>();
    private List<String> aItemMapSelected = new ArrayList<>();
    private List<String> aProjectMapSelected = new ArrayList<>();
    /**
     * "S" for single choice, "M" for multi choice.
     */
    private String m_multi_choice_mode = "";

    /**
     * Rebuilds the item list for the chosen category and passes it with the selected sns to
     * msItem.
     */
    private void catSelected() {
        String cat_id = my.get_ctrl_val(spCat, "%", (String[][]) null);

        boolean is_selected = false;

        sql = "select a.*, b.CAT_NAME ";
        sql += "from APP_ITEM a ";
        sql += ", APP_CAT b ";
        sql += "where 1=1 ";
        sql += "and a.cat_id = b.sn ";
        sql += "and a.is_active in ('T', 'S') ";
        sql += "and a.app_id = '" + m_cat_app_id + "' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";
        // cat_id is spliced into the statement as is, so it must be "%" or a comma list of
        // category sns such as "2,5".
        if (!cat_id.contains("%")) sql += "and cat_id in (" + cat_id + ") ";

        // in single choice mode no item is listed until a category is chosen
        if (cat_id.contains("%") && m_multi_choice_mode.equals("S")) {
            sql += "and 1=2 ";
        }

        sql += "order by b.i_order, a.i_order ";
        Cursor cur = m_db.mydb_query(sql);

        aItemMap.clear();

        Map<String, String> map = new HashMap<>();
        int title_id = R.string.all;
        map.put("TITLE", getString(title_id));
        map.put("SN", "%");

        // "%" is the sn of the "All" row and stands for no filter. When it applies, the "All" row
        // is marked selected and the button keeps the normal colour.
        if (m_pre_item_id.contains("%") || aItemMapSelected.contains("%")) {
            aItemMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_item_id.equals("")) {
                // The stored id is a comma list such as "4, 9"; each part is trimmed so it
                // compares equal to the SN values read below.
                String[] a_sn;
                if (m_pre_item_id.contains(",")) {
                    a_sn = m_pre_item_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_item_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aItemMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aItemMapSelected.contains("%") && m_pre_item_id.equals("")) {
                    aItemMapSelected.add("%");
                    map.put("SELECTED", "T");
                    is_selected = true;
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aItemMap.add(map);

        while (cur.moveToNext()) {
            String title = m_db.get_data(cur, "ITEM_NAME");
            if (m_multi_choice_mode.equals("M")) {
                // In multi mode items of several categories share one list, so the category name
                // is prefixed to keep titles distinct.
                title = m_db.get_data(cur, "CAT_NAME") + ": " + title;
            }
            String sn = m_db.get_data(cur, "SN");
            String is_active = m_db.get_data(cur, "IS_ACTIVE");

            map = new HashMap<>();
            if (is_active.equals("S")) {
                title += " (" + getString(R.string.suspend) + ")";
            }
            map.put("TITLE", title);
            map.put("SN", sn);

            // An empty stored item id, or "all" already chosen, marks every row selected and
            // appends its sn, so the selected list can hold repeats; only contains() is used on
            // it.
            if (m_pre_item_id.equals("") || aItemMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aItemMapSelected.add(sn);
            } else {
                if (!aItemMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aItemMapSelected.add(sn);
                }
            }
            aItemMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        msItem = findViewById(R.id.spItem);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msItem.set_config(m_config);

        msItem.set_map(aItemMap, aItemMapSelected, mySpinnerListener);

        // The normal font colour means "all"; blue shows that a narrower item filter is in force.
        if (is_selected) {
            set_btn_color(btnItem, R.color.font);
        } else {
            set_btn_color(btnItem, R.color.font_blue);
        }
    }

    private List<Map<String, String>> aAccMap = new ArrayList<>();

    /**
     * Rebuilds the account list with balance, currency and card owner in each title, and stops the
     * screen when no active account exists.
     */
    private void fill_acc() {
        // m_fail is static, so once an empty account list has been detected, every later fill of
        // this class returns early for as long as the process lives.
        if (m_fail) {
            return;
        }

        boolean is_selected = false;

        // The listener is detached while the list is rebuilt so repopulating does not fire
        // spListener; it is reattached once set_map has run.
        spAcc.setOnItemSelectedListener(null);

        String lang = my.get_lang_idx();
        sql = "select a.* ";
        if (my.is_show_cury) {
            sql += ", b.MAP_NAME_" + lang + " MAP_NAME ";
        }
        sql += "from ACM_INFO a ";
        if (my.is_show_cury) {
            sql += ", APP_MAP b ";
        }
        sql += "where 1=1 ";

        sql += "and a.is_active = 'T' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";

        if (my.is_show_cury) {
            sql += "and a.acc_cury = b.map_val ";
            sql += "and b.is_active = 'T' ";
            sql += "and b.map_id = 'ACM.ACC_CURY' ";
        }

        sql += "order by ";
        if (my.get_conf("is_acc_order", "").equals("T")) {
            sql += " a.acc_order, a.acc_name ";
        } else {
            sql += " a.acc_type, a.acc_name ";
        }
        Cursor cur = m_db.mydb_query(sql);

        aAccMap.clear();
        Map<String, String> map = new HashMap<>();
        int title_id = R.string.all;
        map.put("TITLE", getString(title_id));
        map.put("SN", "%");

        // Quotes are stripped so a stored list such as "'3','7'" becomes "3,7" and the split below
        // yields bare sns that match the SN column.
        m_pre_acc_id = m_pre_acc_id.replaceAll("'", "");

        if (m_pre_acc_id.contains("%") || aAccMapSelected.contains("%")) {
            aAccMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_acc_id.equals("")) {
                String[] a_sn;
                if (m_pre_acc_id.contains(",")) {
                    a_sn = m_pre_acc_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_acc_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aAccMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aAccMapSelected.contains("%") && m_pre_acc_id.equals("")) {
                    if (!m_pre_acc_id.equals("")) {
                        aAccMapSelected.add("%");
                        map.put("SELECTED", "T");
                        is_selected = true;
                    } else {
                        map.put("SELECTED", "F");
                    }
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aAccMap.add(map);

        while (cur.moveToNext()) {
            String bank_mny = m_db.get_data(cur, "BANK_MNY");
            String sn = m_db.get_data(cur, "SN");
            if (bank_mny == null || bank_mny.equals("")) {
                bank_mny = "0";
            }
            String cury = m_db.get_data(cur, "MAP_NAME");
            // Commas are removed before parsing, so "1,234.5" parses as 1234.5. Missing or empty
            // balances were set to "0" above; any other non-numeric text would make parseDouble
            // throw.
            bank_mny = my.my_num_fmt(Double.parseDouble(bank_mny.replaceAll(",", "").replaceAll("$", "")));
            String card_owner = m_db.get_data(cur, "CARD_OWNER");

            String title = "" + m_db.get_data(cur, "ACC_NAME");
            title += " " + bank_mny;
            if (!cury.equals("") && my.is_show_cury) {
                title += " @ " + cury;
            }
            if (!card_owner.equals("")) {
                title += " (" + card_owner + ")";
            }

            map = new HashMap<String, String>();
            map.put("TITLE", title);
            map.put("SN", sn);

            // Unlike items and projects, an empty stored id here leaves every account row
            // unselected rather than selecting all of them.
            if (m_pre_acc_id.equals("")) {
                map.put("SELECTED", "F");
            } else if (aAccMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aAccMapSelected.add(sn);
            } else {
                if (!aAccMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aAccMapSelected.add(sn);
                }
            }
            aAccMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        // without any account the query screen cannot be used
        if (cur.getCount() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.app_name));
            int msg_id = R.string.add_acc;
            dialog.setMessage(getString(msg_id));
            int btn_txt_id = R.string.close;
            dialog.setPositiveButton(getString(btn_txt_id), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            // Not cancelable, so the only way out is the close button, which leaves the screen.
            dialog.setCancelable(false);
            dialog.show();
            m_fail = true;
        }

        msAcc = findViewById(R.id.spAcc);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msAcc.set_config(m_config);

        msAcc.set_map(aAccMap, aAccMapSelected, mySpinnerListener);

        spAcc.setOnItemSelectedListener(spListener);

        if (is_selected) {
            set_btn_color(btnAcc, R.color.font);
        } else {
            set_btn_color(btnAcc, R.color.font_blue);
        }
    }

    /**
     * Same list as fill_acc, kept for the second account spinner with its own selection state.
     */
    private void fill_acc_in() {
        if (m_fail) {
            return;
        }

        boolean is_selected = false;

        spAccIn.setOnItemSelectedListener(null);

        String lang = my.get_lang_idx();
        sql = "select a.* ";
        if (my.is_show_cury) {
            sql += ", b.MAP_NAME_" + lang + " MAP_NAME ";
        }
        sql += "from ACM_INFO a ";
        if (my.is_show_cury) {
            sql += ", APP_MAP b ";
        }
        sql += "where 1=1 ";

        sql += "and a.is_active = 'T' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";

        if (my.is_show_cury) {
            sql += "and a.acc_cury = b.map_val ";
            sql += "and b.is_active = 'T' ";
            sql += "and b.map_id = 'ACM.ACC_CURY' ";
        }

        sql += "order by ";
        if (my.get_conf("is_acc_order", "").equals("T")) {
            sql += " a.acc_order, a.acc_name ";
        } else {
            sql += " a.acc_type, a.acc_name ";
        }
        Cursor cur = m_db.mydb_query(sql);

        aAccInMap.clear();
        Map<String, String> map = new HashMap<>();
        int title_id = R.string.all;
        map.put("TITLE", getString(title_id));
        map.put("SN", "%");

        m_pre_acc_in_id = m_pre_acc_in_id.replaceAll("'", "");

        if (m_pre_acc_in_id.contains("%") || aAccInMapSelected.contains("%")) {
            aAccInMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_acc_in_id.equals("")) {
                String[] a_sn;
                if (m_pre_acc_in_id.contains(",")) {
                    a_sn = m_pre_acc_in_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_acc_in_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aAccInMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aAccInMapSelected.contains("%") && m_pre_acc_in_id.equals("")) {
                    if (!m_pre_acc_in_id.equals("")) {
                        aAccInMapSelected.add("%");
                        map.put("SELECTED", "T");
                        is_selected = true;
                    } else {
                        map.put("SELECTED", "F");
                    }
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aAccInMap.add(map);
        while (cur.moveToNext()) {
            String bank_mny = m_db.get_data(cur, "BANK_MNY");
            String sn = m_db.get_data(cur, "SN");
            if (bank_mny == null || bank_mny.equals("")) {
                bank_mny = "0";
            }
            String cury = m_db.get_data(cur, "MAP_NAME");
            bank_mny = my.my_num_fmt(Double.parseDouble(bank_mny.replaceAll(",", "").replaceAll("$", "")));
            String card_owner = m_db.get_data(cur, "CARD_OWNER");

            String title = "" + m_db.get_data(cur, "ACC_NAME");
            title += " " + bank_mny;
            if (!cury.equals("") && my.is_show_cury) {
                title += " @ " + cury;
            }
            if (!card_owner.equals("")) {
                title += " (" + card_owner + ")";
            }

            map = new HashMap<String, String>();
            map.put("TITLE", title);
            map.put("SN", sn);

            if (m_pre_acc_in_id.equals("")) {
                map.put("SELECTED", "F");
            } else if (aAccInMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aAccInMapSelected.add(sn);
            } else {
                if (!aAccInMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aAccInMapSelected.add(sn);
                }
            }
            aAccInMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        msAccIn = findViewById(R.id.spAccIn);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msAccIn.set_config(m_config);

        msAccIn.set_map(aAccInMap, aAccInMapSelected, mySpinnerListener);

        spAccIn.setOnItemSelectedListener(spListener);

        if (is_selected) {
            set_btn_color(btnAccIn, R.color.font);
        } else {
            set_btn_color(btnAccIn, R.color.font_blue);
        }
    }

    private List<Map<String, String>> aProjectMap = new ArrayList<>();

    /**
     * Rebuilds the project list from the P_PROJECT map values, including suspended ones marked as
     * such.
     */
    private void fill_project() {
        boolean is_selected = false;

        // DISTINCT because the same project value may be stored in several rows; the value serves
        // as both title and sn.
        sql = "select distinct a.MAP_VAL SN, IS_ACTIVE ";
        sql += "from APP_MAP a ";
        sql += "where 1=1 ";
        sql += "and is_active in ('S', 'T') ";
        // upper() makes the map_id match regardless of its stored case.
        sql += "and upper(map_id) = 'P_PROJECT' ";
        // 'T' sorts after 'S', so descending order lists active projects before suspended ones.
        sql += "order by is_active desc, map_val ";
        Cursor cur = m_db.mydb_query(sql);

        aProjectMap.clear();

        Map<String, String> map = new HashMap<>();
        map.put("TITLE", getString(R.string.all));
        map.put("SN", "%");

        if (m_pre_project_id.contains("%") || aProjectMapSelected.contains("%")) {
            aProjectMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_project_id.equals("")) {
                String[] a_sn;
                if (m_pre_project_id.contains(",")) {
                    a_sn = m_pre_project_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_project_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aProjectMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aProjectMapSelected.contains("%") && m_pre_project_id.equals("")) {
                    aProjectMapSelected.add("%");
                    map.put("SELECTED", "T");
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aProjectMap.add(map);

        while (cur.moveToNext()) {
            String title = m_db.get_data(cur, "SN");
            String is_active = m_db.get_data(cur, "IS_ACTIVE");

            if (is_active.equals("S")) {
                title += " (" + getString(R.string.suspend) + ")";
            }

            map = new HashMap<>();
            map.put("TITLE", title);
            String sn = m_db.get_data(cur, "SN");
            map.put("SN", sn);

            if (m_pre_project_id.equals("") || aProjectMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aProjectMapSelected.add(sn);
            } else {
                if (!aProjectMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aProjectMapSelected.add(sn);
                }
            }
            aProjectMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        msProject = findViewById(R.id.spProject);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msProject.set_config(m_config);

        msProject.set_map(aProjectMap, aProjectMapSelected, mySpinnerListener);

        if (is_selected) {
            set_btn_color(btnProject, R.color.font);
        } else {
            set_btn_color(btnProject, R.color.font_blue);
        }
    }

    private void set_btn_color(Button btn, int color_id) {
        btn.setTextColor(getResources().getColor(color_id));
    }

    /**
     * Resets every filter to "all" and the date range to the current month, then reloads the data.
     */
    private void clear_query() {
        // Stored P_ variables are wiped first so the defaults written to m_map below are not
        // overwritten by old values.
        clear_sys_vars();
        txtQuery.setText("");
        spSum.setSelection(0, false);
        spType.setSelection(0, false);
        spCat.setSelection(0, false);
        spAcc.setSelection(0, false);
        spAccIn.setSelection(0, false);
        spGroupType.setSelection(0, false);
        m_map.put("p_query", "");
        m_map.put("p_acc_id", "%");
        m_map.put("p_acc_in_id", "%");
        m_map.put("p_cat_id", "%");
        m_map.put("p_item_id", "%");
        m_pre_acc_id = "%";
        m_pre_acc_in_id = "%";
        m_pre_cat_id = "%";
        m_pre_item_id = "%";
        m_pre_project_id = "%";
        // The selected lists must be emptied before the fill calls, because each fill reads them
        // to decide which rows are marked.
        aCatMapSelected.clear();
        aItemMapSelected.clear();
        aAccMapSelected.clear();
        aAccInMapSelected.clear();
        aProjectMapSelected.clear();

        if (m_is_project) {
            fill_project();
        }
        fill_acc();
        // Only these two modes have a second account spinner to refill.
        if (m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM")) {
            fill_acc_in();
        }
        // fill_cat runs before catSelected, which reads the category spinner to build the item
        // list.
        fill_cat();
        catSelected();

        cbDate.setChecked(true);

        Calendar c = Calendar.getInstance();
        m_date_s = my.my_date_first(Calendar.getInstance());
        m_date_e = my.my_date_last(Calendar.getInstance());
        tvDateS.setText(m_date_s);
        tvDateE.setText(m_date_e);
        m_year_s = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero based, so March is 2.
        m_month_s = c.get(Calendar.MONTH);
        m_day_s = c.getActualMinimum(Calendar.DAY_OF_MONTH);

        m_year_e = c.get(Calendar.YEAR);
        m_month_e = c.get(Calendar.MONTH);
        // The last day of the current month, e.g. 29 for February 2024 or 30 for April.
        m_day_e = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        fill_date();

        // In chart mode this screen starts with the second sum option instead of the first.
        if (m_app_id.equals("ERM_DATA")) {
            if (btnChart.isChecked()) {
                spSum.setSelection(1, false);
            }
        }

        // Runs last so the data is loaded with every control already reset.
        init_data(true);
    }

    /**
     * Blanks each stored P_ variable in m_map, then deletes those rows for the current user.
     */
    private void clear_sys_vars() {
        sql = "select * from SYS_INFO ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
        // In LIKE the underscore matches any single character, so this matches every name of two
        // or more characters starting with P; SQLite's LIKE also ignores ASCII case.
        sql += "and var_name like 'P_%' ";
        Cursor cur = m_db.mydb_query(sql);
        while (cur.moveToNext()) {
            // Lowercased so the names line up with m_map keys such as "p_query".
            String sys_var_name = m_db.get_data(cur, "VAR_NAME").toLowerCase();
            m_map.put(sys_var_name, "");
        }
        m_db.mydb_close_cursor(cur);

        // The delete is not limited to active rows, so inactive P_ rows of this user are removed
        // too.
        sql = "delete from SYS_INFO ";
        sql += "where var_name like 'P_%' ";
        sql += "and upd_usn = '" + my.g_usn + "' ";
        m_db.mydb_exec(sql);
    }

    /**
     * Expands or collapses every group to match the toggle.
     */
    private void toggle_lv() {
        boolean is_expand = btnToggleLV.isChecked();
        for (int i = 0; i < m_groups.size(); i++) {
            if (is_expand) {
                elvData.expandGroup(i);
            } else {
                elvData.collapseGroup(i);
            }
            // the group of the current category always stays expanded
            if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM")) {
                // Groups without an SN key are never forced open.
                if (m_groups.get(i).containsKey("SN") && m_groups.get(i).get("SN").equals(String.valueOf(m_cat_id))) {
                    elvData.expandGroup(i);
                }
            }

        }
    }
}
