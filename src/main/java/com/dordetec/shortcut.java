/*
 * Builds a home screen shortcut for one dordetec function when the launcher starts this activity
 * with the create-shortcut action. setupShortcut inflates the screen, and fill_func loads a fixed
 * list of row maps into myListViewAdapter; rows without a description act as group headers.
 * Tapping a function row stores its id in m_func, moves the highlight and enables the complete
 * button. save_shortcut then wraps an intent for dordetec in the launcher's shortcut result and
 * finishes. Each row's state lives in its map's FLAG value, which the adapter reads to choose the
 * row background.
 */
package com.dordetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher entry that builds a home screen shortcut into dordetec. The user picks one function from
 * a grouped list, and the shortcut intent is returned as the activity result.
 */
public class shortcut extends Activity {
    /**
     * Id of the chosen function, such as qry_template. It stays empty until a row is picked, and
     * the title dialog checks it before opening.
     */
    private String m_func = "";
    /**
     * Adapter position of the highlighted row. The value 0 also means "none", because position 0
     * is always the erm_mgt group header, which can never be selected.
     */
    private int m_pre_pos = 0;
    private TextView tvTitle;
    private ListView lvData;
    private myListViewAdapter adpData;
    private CheckBox cbIsExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent int_get = getIntent();
        // For any other action the activity gets no content view, so setupShortcut and every view
        // field are set up only for the create-shortcut action.
        if ("android.intent.action.CREATE_SHORTCUT".equals(int_get.getAction()))
            setupShortcut();
    }

    private void setupShortcut() {

        // This must come before setContentView, because the platform rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shortcut);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        lvData = (ListView) findViewById(R.id.lvData);
        cbIsExit = (CheckBox) findViewById(R.id.cbIsExit);

        findViewById(R.id.btnComplete).setOnClickListener(btnListener);
        findViewById(R.id.btnExitShortcut).setOnClickListener(btnListener);
        tvTitle.setOnClickListener(btnListener);

        // Rows use lv_menu. The data id only goes to the base ArrayAdapter, since getView below
        // fills its own row views.
        adpData = new myListViewAdapter(this, R.layout.lv_menu, R.id.data);

        fill_func();

        // An empty title shows the placeholder text until a function is chosen.
        set_title("");
    }

    View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View v) {
            // All three clickable views share this listener, so it branches on the view id.
            final int cmd_id = v.getId();
            my.my_force_vibrate(shortcut.this);

            if (cmd_id == R.id.btnComplete) {
                save_shortcut();
            }
            if (cmd_id == R.id.btnExitShortcut) {
                finish();
            }
            if (cmd_id == R.id.tvTitle) {
                // The title opens my.show_dialog only after a function has been picked.
                if (!m_func.equals("")) {
                    my.show_dialog(shortcut.this, tvTitle);
                }
            }
        }
    };

    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Map<String, String> map = (Map<String, String>) adpData.getItem(position);
            String flag = map.get("FLAG");

            // Header rows cannot be selected, and tapping one leaves the current choice untouched.
            if (flag.equals("G")) return;      // group header
            my.my_force_vibrate(shortcut.this);

            String title = map.get("TITLE");
            // Marks this row as highlighted; getView paints FLAG T with the hili color.
            map.put("FLAG", "T");
            m_func = map.get("ID");

            // Query functions get a prefix, so qry_analysis shows as the query string, a colon and
            // its own title.
            if (m_func.startsWith("qry")) {    // query
                title = getString(R.string.query) + ": " + title;
            }

            set_title(title);

            // The previous row is reset to F only when it is a different row, so tapping the same
            // row again keeps it highlighted.
            if (m_pre_pos != 0 && m_pre_pos != position)
                ((Map<String, String>) adpData.getItem(m_pre_pos)).put("FLAG", "F");

            m_pre_pos = position;

            findViewById(R.id.btnComplete).setEnabled(true);

            // Redraws every row so that both the new and the old FLAG values show.
            adpData.notifyDataSetChanged();
        }

    };

    /**
     * Shows the given title, or the shortcut_func string when the title is empty.
     */
    public void set_title(String title) {
        String func_txt = getString(R.string.shortcut_func);

        if (title.equals("")) title = func_txt;
        tvTitle.setText(title);
    }

    public void save_shortcut() {
        // The shortcut's label is whatever tvTitle shows, so query functions keep their prefix in
        // the launcher.
        String title = my.get_ctrl_val(tvTitle, "", (String[][]) null);

        boolean is_exit_checked = cbIsExit.isChecked();
        // The checkbox is passed as the string "T" or "F", not as a boolean extra.
        String is_exit = "F";
        if (is_exit_checked) is_exit = "T";

        Intent int_app = new Intent(this, dordetec.class);
        // NEW_TASK because the launcher starts the shortcut from outside the app. CLEAR_TOP reuses
        // a running dordetec and drops the activities above it.
        int_app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int_app.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These three string extras are what dordetec receives when the shortcut is tapped.
        int_app.putExtra("action", m_func);
        int_app.putExtra("launch", "shortcut");
        int_app.putExtra("is_exit", is_exit);

        // The outer result intent uses the launcher's shortcut format: the target intent, a label
        // and an icon resource.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, int_app);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        // set the icon
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // Leaving through btnExitShortcut finishes without setting a result, so the default
        // canceled code is returned instead.
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Rebuilds the fixed menu in display order. Entries given 0 for both description and image
     * become group headers (erm_mgt, reports, tools, config). Every other entry is a selectable
     * function under the last header added before it.
     */
    public void fill_func() {
        int id_img = 0;
        int id_desc = 0;

        adpData.clear();

        adpData.add(add_menu_item("erm_mgt", id_desc, id_img));

        id_img = R.drawable.erm_data;
        id_desc = R.string.desc_erm_data;
        adpData.add(add_menu_item("erm_data", id_desc, id_img));

        id_img = R.drawable.acm_info;
        id_desc = R.string.desc_acm_info;
        adpData.add(add_menu_item("acm_info", id_desc, id_img));

        id_img = R.drawable.acm_data;
        id_desc = R.string.desc_acm_data;
        adpData.add(add_menu_item("acm_data", id_desc, id_img));

        id_img = R.drawable.erm_cart;
        id_desc = R.string.desc_erm_cart;
        adpData.add(add_menu_item("erm_cart", id_desc, id_img));

        id_img = 0;
        id_desc = 0;
        adpData.add(add_menu_item("reports", id_desc, id_img));

        id_img = R.drawable.template;
        id_desc = R.string.desc_qry_template;
        adpData.add(add_menu_item("qry_template", id_desc, id_img));

        id_img = R.drawable.qry_erm_data;
        id_desc = R.string.desc_qry_erm_data;
        adpData.add(add_menu_item("qry_erm_data", id_desc, id_img));

        id_img = R.drawable.qry_acm_info;
        id_desc = R.string.desc_qry_acm_info;
        adpData.add(add_menu_item("qry_acm_info", id_desc, id_img));

        id_img = R.drawable.qry_acm_data;
        id_desc = R.string.desc_qry_acm_data;
        adpData.add(add_menu_item("qry_acm_data", id_desc, id_img));

        id_img = R.drawable.qry_erm_acm;
        id_desc = R.string.desc_qry_erm_acm;
        adpData.add(add_menu_item("qry_erm_acm", id_desc, id_img));

        id_img = R.drawable.analysis;
        id_desc = R.string.desc_qry_analysis;
        adpData.add(add_menu_item("qry_analysis", id_desc, id_img));

        id_img = R.drawable.stock;
        id_desc = R.string.desc_qry_app_stock;
        adpData.add(add_menu_item("qry_app_stock", id_desc, id_img));

        id_img = R.drawable.cury;
        id_desc = R.string.desc_qry_app_cury;
        adpData.add(add_menu_item("qry_app_cury", id_desc, id_img));

        id_img = R.drawable.batch32;
        id_desc = R.string.desc_qry_batch_run;
        adpData.add(add_menu_item("qry_batch_run", id_desc, id_img));

        id_img = 0;
        id_desc = 0;
        adpData.add(add_menu_item("tools", id_desc, id_img));

        id_img = R.drawable.catalog;
        id_desc = R.string.desc_app_cat;
        adpData.add(add_menu_item("app_cat", id_desc, id_img));

        id_img = R.drawable.budget;
        id_desc = R.string.desc_erm_bgt;
        adpData.add(add_menu_item("erm_bgt", id_desc, id_img));

        id_img = R.drawable.invoice;
        id_desc = R.string.desc_erm_inv;
        adpData.add(add_menu_item("erm_inv", id_desc, id_img));

        id_img = 0;
        id_desc = 0;
        adpData.add(add_menu_item("config", id_desc, id_img));

        id_img = R.drawable.sync;
        id_desc = R.string.desc_sync;
        adpData.add(add_menu_item("sync", id_desc, id_img));

        id_img = R.drawable.config;
        id_desc = R.string.desc_config;
        adpData.add(add_menu_item("config", id_desc, id_img));

        id_img = R.drawable.dordetec;
        id_desc = R.string.desc_about;
        adpData.add(add_menu_item("about", id_desc, id_img));

        // The adapter and the click listener are attached only after all rows are added.
        lvData.setAdapter(adpData);
        lvData.setOnItemClickListener(itemListener);
    }

    /**
     * Builds one row map. The id is also the name of its title string resource, so every id needs
     * a matching string; otherwise getIdentifier returns 0 and getString fails.
     */
    public Map<String, String> add_menu_item(String id, int id_desc, int id_img) {
        int id_title = getResources().getIdentifier(id, "string", this.getPackageName());

        Map<String, String> map = new HashMap<String, String>();

        String title = getString(id_title);

        map.put("ID", id);
        map.put("TITLE", title);
        map.put("FLAG", "F");

        String desc = "";
        if (id_desc != 0) desc = getString(id_desc);

        String img = "";
        // The image resource id is stored as decimal text. getView parses it back, and an empty
        // string hides the image.
        if (id_img != 0) img = String.valueOf(id_img);

        map.put("PARAMS", desc);
        map.put("IMG", img);

        // A zero description is what marks a group header; every other row starts with FLAG F.
        if (id_desc == 0) map.put("FLAG", "G");

        return map;
    }

    /**
     * Renders each row map: the title always, the description and image only when non-empty, and a
     * background chosen by FLAG.
     */
    class myListViewAdapter extends ArrayAdapter<Map<String, String>> {
        private LayoutInflater    layouter;
        private int layoutId;

        public myListViewAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);

            layoutId = resource;
            layouter = LayoutInflater.from(shortcut.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call, so no view state carries over between rows.
            View row = layouter.inflate(layoutId, null);

            ImageView img = (ImageView) row.findViewById(R.id.img);
            TextView  title = (TextView) row.findViewById(R.id.title);
            TextView  params = (TextView) row.findViewById(R.id.params);

            Map<String, String> map = (Map<String, String>) getItem(position);

            String map_title = map.get("TITLE");
            String map_params = map.get("PARAMS");
            String map_img = map.get("IMG");

            title.setText(map_title);

            if (map_params.equals(""))
                params.setVisibility(View.GONE);
            else
                params.setText(map_params);

            if (map_img.equals(""))
                img.setVisibility(View.GONE);
            else {
                int id_img = Integer.parseInt(map.get("IMG"));
                img.setImageDrawable(getResources().getDrawable(id_img));
            }

            // F is a plain row, G is a group header, and anything else (T after a tap) is the
            // highlighted choice.
            if (map.get("FLAG").equals("F"))
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
            else if (map.get("FLAG").equals("G"))
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_back));
            else
                row.setBackgroundColor(getResources().getColor(R.color.hili));

            return row;
        }
    }
}
