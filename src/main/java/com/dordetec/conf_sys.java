/*
 * An Android settings screen that loads system options from the local database into spinners,
 * check boxes and color labels, and writes each change back as the user makes it. init fills every
 * spinner with an array of [label, value] rows kept under the FIELD_TAG view tag. init_data then
 * restores stored values by matching each control's String tag to a SYS_INFO variable name, and
 * upd_data later writes the control's value under that same tag. Color choices share the m_tv and
 * m_color fields between the spinner listener, the label click handler, the color picker callback
 * and upd_data, so m_tv must be set before any picker opens. Maintenance buttons delete users or
 * stock, rewrite exchange rates on a worker thread that reports to the progress dialog only
 * through handler messages, and delete the online account.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class conf_sys extends Activity {
    private mydb                    m_db;
    /**
     * True until the last step of init(); spListener returns at once while it is true, so
     * selections made while the spinners are being filled and restored are not written back.
     */
    private boolean                 m_first=true;

    // misc
    private String                  sql;
    /**
     * Holds the color being applied, as the decimal string of an int color (Integer.toString), or
     * "0" when the custom row is picked; upd_data persists this field, so it must be set before
     * upd_data runs for a color control.
     */
    public static String            m_color="";
    /**
     * The color label being edited; set by spListener and btnListener before pick_color, which
     * reads its current text color, and compared by colorChanged and upd_data to choose which
     * variable to change.
     */
    private TextView                m_tv;

    // control
    private Spinner                 spUID,spLang,spFuncCury,spPDACode,spIdleTime;
    /**
     * Each color spinner pairs with the TextView of the same suffix on the next line; the label
     * previews the color and also opens the picker when tapped.
     */
    private Spinner                 spColorInfo,spColorExp,spColorRev,spColorHili;
    private TextView                tvColorInfo,tvColorExp,tvColorRev,tvColorHili;

    // color picker
    public ColorPickerDialog.OnColorChangedListener mColorListener =
        new ColorPickerDialog.OnColorChangedListener() {
            // Called with the int the picker returns; for example -65536 becomes m_color "-65536",
            // is converted for the matching html font field and then stored through set_color.
            public void colorChanged(int color) {
                m_color = Integer.toString(color);

                // The if chain compares against m_tv, so a picker opened before m_tv was set would
                // reach none of the branches.
                if (m_tv.equals(tvColorInfo))
                    my.html_font_info = my.my_color_to_html(m_color);
                else if (m_tv.equals(tvColorExp))
                    my.html_font_exp = my.my_color_to_html(m_color);
                else if (m_tv.equals(tvColorRev))
                    my.html_font_rev = my.my_color_to_html(m_color);
                else if (m_tv.equals(tvColorHili))
                    my.html_font_hili = my.my_color_to_html(m_color);

                // Passing true makes set_color call upd_data(m_tv), which picks the SYS_INFO name
                // from m_tv and saves m_color.
                set_color(m_tv, Integer.toString(color), true);
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init builds and restores the whole screen; del_usr makes the same two calls after
        // deleting a user to rebuild it.
        init();
        my.show_progress(this, "", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on the parent activity, not on this one.
        my.set_title(getParent(), getString(R.string.conf_sys));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key passes through my.reset_timer; upd_data calls my.stop_timer when the
        // idle time is changed.
        my.reset_timer();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackPressed exists only from API level 5, so on older platforms the first press of the
        // back key is routed to it by hand; the repeat count check keeps a held key from calling
        // it again.
        if (my.get_api_level()<5)
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        finish();
    }

    public void init() {
        // Inflating the layout again replaces every view, which is why all view fields below are
        // looked up again on each call.
        setContentView(R.layout.conf_sys);
        // The database handle comes from the static dordetec.db field.
        m_db = dordetec.db;

        // control
        spUID       = (Spinner) findViewById(R.id.spUID);
        spLang      = (Spinner) findViewById(R.id.spLang);
        spPDACode   = (Spinner) findViewById(R.id.spPDACode);
        spFuncCury  = (Spinner) findViewById(R.id.spFuncCury);
        spIdleTime  = (Spinner) findViewById(R.id.spIdleTime);

        spColorInfo = (Spinner) findViewById(R.id.spColorInfo);
        spColorExp  = (Spinner) findViewById(R.id.spColorExp);
        spColorRev  = (Spinner) findViewById(R.id.spColorRev);
        spColorHili = (Spinner) findViewById(R.id.spColorHili);

        tvColorInfo = (TextView) findViewById(R.id.tvColorInfo);
        tvColorExp  = (TextView) findViewById(R.id.tvColorExp);
        tvColorRev  = (TextView) findViewById(R.id.tvColorRev);
        tvColorHili = (TextView) findViewById(R.id.tvColorHili);

        // event handler
        tvColorInfo.setOnClickListener(btnListener);
        tvColorExp.setOnClickListener(btnListener);
        tvColorRev.setOnClickListener(btnListener);
        tvColorHili.setOnClickListener(btnListener);

        findViewById(R.id.btnDel).setOnClickListener(btnListener);
        findViewById(R.id.btnDelStock).setOnClickListener(btnListener);
        findViewById(R.id.btnTransferStock).setOnClickListener(btnListener);
        findViewById(R.id.btnTransferRate).setOnClickListener(btnListener);
        findViewById(R.id.btnFixInvType).setOnClickListener(btnListener);
        findViewById(R.id.btnUnlinkDropBox).setOnClickListener(btnListener);
        // The rate button starts disabled and is enabled only when a FUNC_CURY value is stored
        // (below) or when upd_data sees a non-empty functional currency picked.
        findViewById(R.id.btnTransferRate).setEnabled(false);
        findViewById(R.id.btnDelUser).setOnClickListener(btnListener);

        // init spinner
        fill_uid();
        fill_lang();
        fill_pda_code();
        fill_func_cury();
        fill_idle_time();

        fill_color(spColorInfo);
        fill_color(spColorExp);
        fill_color(spColorRev);
        fill_color(spColorHili);

        init_data();

        // check ERM_DATA
        sql = "select count(*) from ERM_DATA where upd_usn = '"+my.g_usn+"' ";
        sql+= "and inv_status in (0,1) ";
        sql+= "and is_active = 'T' and inv_no <> '' ";

        if (m_db.get_sql_val(sql).equals("0"))
            findViewById(R.id.btnTransferStock).setVisibility(View.GONE);

        if (!m_db.get_sys_var(my.SYS_NAME, "FUNC_CURY", true).equals(""))
            findViewById(R.id.btnTransferRate).setEnabled(true);

        // set focus
        findViewById(R.id.tvPDACode).requestFocus();
        findViewById(R.id.tvPDACode).requestFocusFromTouch();

        // From here on spinner selections count as user changes and are saved by spListener.
        m_first = false;
    }

    public void init_data() {
        // kv is reassigned only for spinners, so any later non-spinner control in the loop is
        // passed the array of the last spinner seen, or null before the first one.
        String[][] kv = null;
        Boolean tf;

        // delete empty data
        sql = "delete from SYS_INFO where var_value = '' or var_value is null ";
        m_db.mydb_exec(sql);

        // color info
        init_color(spColorInfo, tvColorInfo, "COLOR_INFO", "-16776961");
        init_color(spColorExp, tvColorExp, "COLOR_EXP", "-65536");
        init_color(spColorRev, tvColorRev, "COLOR_REV", "-16776961");
        init_color(spColorHili, tvColorHili, "HILI_COLOR", "-65536");

        // init data
        RelativeLayout rg = (RelativeLayout) findViewById(R.id.rlMain);
        // Only the direct children of rlMain are visited, and plain TextView and Button children
        // are skipped by their exact simple class name.
        for(int i=0; i<rg.getChildCount(); i++) {
            String sn;
            View ctrl = rg.getChildAt(i);
            String cls = ctrl.getClass().getSimpleName();

            if (cls.equalsIgnoreCase("TextView")||cls.equalsIgnoreCase("Button"))
                continue;

            // The view tag holds the SYS_INFO variable name; controls with no tag or an empty tag
            // are not restored.
            sn = (String) ctrl.getTag();
            if (sn == null || sn.equals("")) continue;
            sn = sn.toLowerCase();

            if (cls.equalsIgnoreCase("Spinner"))
                kv = (String[][]) ctrl.getTag(R.id.FIELD_TAG);

            // tf is false only for is_auto_login, is_auto_pwd and auto_uid; upd_data repeats the
            // same test, so reads and writes of these names pass the same flag to the database.
            tf = !sn.equalsIgnoreCase("is_auto_login")
                    && !sn.equalsIgnoreCase("is_auto_pwd")
                    && !sn.equalsIgnoreCase("auto_uid");

            String value = m_db.get_sys_var(my.SYS_NAME, sn, tf);

            // pda_code falls back to "2" when nothing comes back for it.
            if (value.equals("") && sn.equals("pda_code"))
                value="2";

            // set control
            my.set_ctrl_val(ctrl, value, kv);

            // checkbox
            if (cls.equalsIgnoreCase("checkbox")) {
                // Check boxes share btnListener, which hands any CheckBox to upd_data before it
                // looks at ids.
                ctrl.setOnClickListener(btnListener);
                ((CheckBox) ctrl).setTextSize(my.btn_font_size);
            }

            // spinner: the restored selection is applied now, before the listener is set, so
            // that the first layout does not report it as a user's pick
            else if (cls.equalsIgnoreCase("spinner")) {
                ((Spinner) ctrl).setSelection(((Spinner) ctrl).getSelectedItemPosition(), false);
                ((Spinner) ctrl).setOnItemSelectedListener(spListener);
            }

            // textview
            else if (cls.equalsIgnoreCase("textview"))
                ((TextView) ctrl).setTextSize(my.btn_font_size);

        }
    }

    /**
     * Shows the stored color, or var_value when none is stored, on the label without saving it,
     * then selects the spinner row whose value column equals that string. For example, a stored
     * "-65536" that equals none of the four resource colors leaves is_custom true, so the row with
     * value "0" (custom) is selected.
     */
    private void init_color(Spinner sp, TextView tv, String var_name, String var_value) {
        String color = m_db.get_sys_var(my.SYS_NAME, var_name, true);

        // stored color overrides default
        if (!color.equals(""))
            var_value = color;

        // set color
        set_color(tv, var_value, false);

        // set spinner
        boolean is_custom = true;

        // fill_color allocates ten rows but fills five, so the null check skips the unset rows.
        String[][] kv = (String[][])sp.getTag(R.id.FIELD_TAG);
        int max=kv.length;

        for(int i=0; i<max; i++) {
            if (kv[i][1] == null) continue;
            if (kv[i][1].equals(var_value)) {
                is_custom = false;
                break;
            }
        }

        if (!is_custom)
            my.set_ctrl_val(sp, var_value, kv);
        else
            my.set_ctrl_val(sp, "0", kv);
    }

    /**
     * m_tv must be set before this call, since the picker starts from that label's current text
     * color.
     */
    public void pick_color(Context ctx, ColorPickerDialog.OnColorChangedListener listener) {
        int color = m_tv.getCurrentTextColor();
        new ColorPickerDialog(ctx, listener, color).show();
    }

    /**
     * color must be a decimal int string; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException. Only upd_data=true saves the value.
     */
    public void set_color(TextView tv, String color, boolean upd_data) {
        tv.setTextColor(Integer.parseInt(color));

        if (upd_data)
            upd_data(tv);
    }

    // spinner listener
    private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
        // For a color spinner the selected row's value goes into m_color. "0" is the custom row,
        // so the picker opens and saving waits for colorChanged; any other value is applied and
        // saved at once. Every other spinner is saved by upd_data.
        public void onItemSelected(AdapterView<?> adapter, View v, int pos, long i) {
            int id = adapter.getId();

            // prevent load selected item at startup
            if (m_first) return;

            if (id == R.id.spColorInfo) {
                m_tv = tvColorInfo;
                m_color = my.get_ctrl_val(spColorInfo,"",(String[][])spColorInfo.getTag(R.id.FIELD_TAG));
                if (m_color.equals("0"))
                    pick_color(conf_sys.this, mColorListener);
                else {
                    my.html_font_info = my.my_color_to_html(m_color);
                    set_color(tvColorInfo, m_color, true);
                }
            }

            else if (id == R.id.spColorExp) {
                m_tv = tvColorExp;
                m_color = my.get_ctrl_val(spColorExp,"",(String[][])spColorExp.getTag(R.id.FIELD_TAG));
                if (m_color.equals("0"))
                    pick_color(conf_sys.this, mColorListener);
                else {
                    my.html_font_exp = my.my_color_to_html(m_color);
                    set_color(tvColorExp, m_color, true);
                }
            }

            else if (id == R.id.spColorRev) {
                m_tv = tvColorRev;
                m_color = my.get_ctrl_val(spColorRev,"",(String[][])spColorRev.getTag(R.id.FIELD_TAG));
                if (m_color.equals("0"))
                    pick_color(conf_sys.this, mColorListener);
                else {
                    my.html_font_rev = my.my_color_to_html(m_color);
                    set_color(tvColorRev, m_color, true);
                }
            }

            else if (id == R.id.spColorHili) {
                m_tv = tvColorHili;
                m_color = my.get_ctrl_val(spColorHili,"",(String[][])spColorHili.getTag(R.id.FIELD_TAG));
                if (m_color.equals("0"))
                    pick_color(conf_sys.this, mColorListener);
                else {
                    my.html_font_hili = my.my_color_to_html(m_color);
                    set_color(tvColorHili, m_color, true);
                }
            }

            else
                upd_data(adapter);
        }
        public void onNothingSelected(AdapterView<?> arg0) {}
    };

    // button clicked
    View.OnClickListener btnListener = new View.OnClickListener() {
        // Every click vibrates first; check boxes are matched by class before any id test, so
        // their ids never reach the chain below.
        public void onClick(final View v) {
            final int id = v.getId();
            my.my_vibrate(conf_sys.this);

            // update data
            if (v.getClass().getSimpleName().equalsIgnoreCase("checkbox")) {
                upd_data(v);
                return;
            }

            // color info
            else if (id == R.id.tvColorInfo) {
                m_tv = tvColorInfo;
                pick_color(conf_sys.this, mColorListener);
            }

            // color exception
            else if (id == R.id.tvColorExp) {
                m_tv = tvColorExp;
                pick_color(conf_sys.this, mColorListener);
            }

            // color reverse
            else if (id == R.id.tvColorRev) {
                m_tv = tvColorRev;
                pick_color(conf_sys.this, mColorListener);
            }

            // color hili
            else if (id == R.id.tvColorHili) {
                m_tv = tvColorHili;
                pick_color(conf_sys.this, mColorListener);
            }

            // button exit
            else if (id == R.id.btnExit) {
                finish();
            }

            // button query
            else if (id == R.id.btnQuery) {
                init_data();
            }

            // button delete
            else if (id == R.id.btnDel) {
                // do not delete myself
                if (my.get_ctrl_val(spUID, "", (String[][])spUID.getTag(R.id.FIELD_TAG)).equals(my.g_usn)) {
                    my.show_msg(conf_sys.this, "", getString(R.string.del_account_reject));
                    return;
                }

                // confirm remove account
                String uid = my.get_ctrl_val(spUID, "", (String[][])spUID.getTag(R.id.FIELD_TAG));

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(conf_sys.this);
                alertDialogBuilder.setMessage(getString(R.string.confirm_del_account)+"\n"+uid);
                alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The Runnable is posted to handler, which runs it directly on the
                                // main thread without going through handleMessage, so pd is not
                                // touched; it reads the spinner again when it runs rather than
                                // using uid.
                                Runnable action = new Runnable() {
                                    public void run() {
                                        // delete user
                                        String value = my.get_ctrl_val(spUID, "", (String[][])spUID.getTag(R.id.FIELD_TAG));
                                        del_usr(value, false);
                                    }
                                };
                                my.show_progress(conf_sys.this, getString(R.string.loading), true);
                                handler.postDelayed(action, 500);
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                alertDialogBuilder.show();
            }

            // button delete stock
            else if (id == R.id.btnDelStock) {
                // Deletes every APP_STOCK row with no user filter, then sets STK_RESET to "T" in
                // both the database and my.set_conf.
                sql = "delete from APP_STOCK";
                m_db.mydb_exec(sql);

                // reset stock
                m_db.set_sys_var(my.SYS_NAME, "STK_RESET", "T", true);
                my.set_conf("stk_reset", "T");

                // show msg
                String msg = getString(R.string.complete)+": "+getString(R.string.del_stock);
                my.show_toast(conf_sys.this, msg, Toast.LENGTH_SHORT);
            }

            // button transfer stock
            else if (id == R.id.btnTransferStock) {
                // Uses the same delayed-run pattern as user deletion; transfer_stock makes the
                // closing my.show_progress call itself.
                if (!my.is_ready_transfer_stock()) {
                    String msg = getString(R.string.stk_item_not_found);
                    my.show_msg(conf_sys.this, "", msg);
                    return;
                }

                Runnable action = new Runnable() {
                    public void run() {
                        transfer_stock();
                    }
                };

                // show msg
                my.show_progress(conf_sys.this, getString(R.string.loading), true);
                handler.postDelayed(action, 500);
            }

            // button transfer rate
            else if (id == R.id.btnTransferRate) {
                // m_complete is reset before the dialog opens, because handler case 1 dismisses pd
                // whenever m_complete is still true from an earlier run.
                m_complete = false;
                pd = ProgressDialog.show(conf_sys.this, "", getString(R.string.loading));
                pd.setCancelable(false);

                // transfer_rate runs off the main thread and touches the dialog only through
                // handler messages, which are handled on the thread that created handler.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        transfer_rate();
                    }
                };
                thread.start();
            }

            // fix stock data
            else if (id == R.id.btnFixInvType) {
                // Runs its three updates synchronously on the main thread before the toast.
                fix_stock_data();
                my.show_toast(conf_sys.this, getString(R.string.complete), Toast.LENGTH_SHORT);
            }

            // button DropBox reset connection
            else if (id == R.id.btnUnlinkDropBox) {
                // Removes only this user's DBOX_KEY and DBOX_SECRET rows for SYS_NAME, then clears
                // the same two keys through my.set_conf and sets dbox_del to "T".
                sql = "delete from SYS_INFO ";
                sql+= "where 1=1 ";
                sql+= "and upd_usn = '"+my.g_usn+"' ";
                sql+= "and sys_name = '"+my.SYS_NAME+"' ";
                sql+= "and var_name in ('DBOX_KEY', 'DBOX_SECRET') ";
                m_db.mydb_exec(sql);

                my.set_conf("dbox_key", "");
                my.set_conf("dbox_secret", "");
                my.set_conf("dbox_del", "T");

                my.show_toast(conf_sys.this, getString(R.string.complete), Toast.LENGTH_SHORT);
            }

            // delete user account
            else if (id == R.id.btnDelUser) {
                del_user_account();
            }
        }
    };

    /**
     * uid is the SN value from spUID, or my.g_usn when the online account is deleted. With
     * try_connect false the screen is rebuilt to show the shorter user list; with true the
     * ACT_LOGOUT action is returned and the screen closes.
     */
    public void del_usr(String uid, boolean try_connect) {
        // uid required
        if (uid.equals("")) {
            my.show_msg(conf_sys.this, "", getString(R.string.pls_select)+" "+getString(R.string.uid));
            return;
        }

        // delete usr
        m_db.del_usr(uid);

        if (!try_connect) {
            // init inflates the layout again and refills every spinner, so the deleted user drops
            // out of spUID.
            init();
            my.show_progress(conf_sys.this, "", false);
        }

        else {
            Intent i = new Intent();
            i.putExtra("action", my.ACT_LOGOUT);
            // When this activity is hosted in a parent, the result is set on the parent so that
            // the parent's caller receives it.
            if (getParent() == null)
                setResult(RESULT_OK, i);
            else
                getParent().setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Color controls are matched by either their label or their spinner and saved from m_color
     * under fixed names. The idle time is read from its spinner, the timer is stopped and
     * ACT_INIT_DATA is returned. Any other control is saved under its view tag.
     */
    public void upd_data(View v) {
        if (v.equals(tvColorInfo)||v.equals(spColorInfo)) {
            m_db.set_sys_var(my.SYS_NAME, "COLOR_INFO", m_color, true);
            my.set_conf("COLOR_INFO", m_color);
        }

        else if (v.equals(tvColorExp)||v.equals(spColorExp)) {
            m_db.set_sys_var(my.SYS_NAME, "COLOR_EXP", m_color, true);
            my.set_conf("COLOR_EXP", m_color);
        }

        else if (v.equals(tvColorRev)||v.equals(spColorRev)) {
            m_db.set_sys_var(my.SYS_NAME, "COLOR_REV", m_color, true);
            my.set_conf("COLOR_REV", m_color);
        }

        else if (v.equals(tvColorHili)||v.equals(spColorHili)) {
            m_db.set_sys_var(my.SYS_NAME, "HILI_COLOR", m_color, true);
            my.set_conf("HILI_COLOR", m_color);
        }

        else if (v.equals(spIdleTime)) {
            String value = my.get_ctrl_val(spIdleTime,"",(String[][])spIdleTime.getTag(R.id.FIELD_TAG));
            m_db.set_sys_var(my.SYS_NAME, "IDLE_TIME", value, true);
            my.set_conf("IDLE_TIME", value);

            my.stop_timer();

            // ask caller to reload data
            Intent i = new Intent();
            i.putExtra("action", my.ACT_INIT_DATA);
            if (getParent() == null)
                setResult(RESULT_OK, i);
            else
                getParent().setResult(RESULT_OK, i);

            my.show_toast(conf_sys.this, getString(R.string.enable_next_time), Toast.LENGTH_SHORT);
            // This return keeps the idle time spinner out of the tag-based branch below.
            return;
        }

        else {
            String[][] kv = null;
            String sn = (String) v.getTag();
            // Names are written here in upper case, while init_data reads them in lower case.
            sn = sn.toUpperCase();
            if (sn == null || sn.equals("")) return;

            // get spinner tag
            if (v.getClass().getSimpleName().equalsIgnoreCase("Spinner"))
                kv = (String[][])v.getTag(R.id.FIELD_TAG);

            boolean tf = !sn.equalsIgnoreCase("is_auto_login")
                    && !sn.equalsIgnoreCase("is_auto_pwd")
                    && !sn.equalsIgnoreCase("auto_uid");

            // get ctrl value
            String value = my.get_ctrl_val(v, "", kv);
            m_db.set_sys_var(my.SYS_NAME, sn, value, tf);
            my.set_conf(sn, value);

            // spinner
            if (v.equals(spFuncCury)) {
                if (!value.equals("")) {
                    // get exchange rate
                    sql = "select CASH_IN from APP_CURY where cury_code = '"+value+"' ";
                    String ex_rate = m_db.get_sql_val(sql);
                    if (ex_rate.equals("")||ex_rate==null)
                        ex_rate = "1";
                    my.set_conf("ex_rate", ex_rate);

                    // enable button
                    findViewById(R.id.btnTransferRate).setEnabled(true);
                }
                else
                    findViewById(R.id.btnTransferRate).setEnabled(false);
            }

            // ask caller to reset after language change
            if (v.equals(spLang)) {
                Intent i = new Intent();
                i.putExtra("action", my.ACT_RESET);
                if (getParent() == null)
                    setResult(RESULT_OK, i);
                else
                    getParent().setResult(RESULT_OK, i);

                my.show_toast(conf_sys.this, getString(R.string.enable_next_time), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * kv rows pair the UID shown in the list with the account SN used as the value; the delete
     * button is enabled only when there is more than one account, since the own account cannot be
     * deleted.
     */
    public void fill_uid() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);

        sql = "select * ";
        sql+= "from USR_INFO a ";
        sql+= "where 1=1 ";
        sql+= "order by uid ";
        Cursor c = m_db.mydb_query(sql);

        String[][] kv = new String[c.getCount()][2];
        
        int i=0;
        while (c.moveToNext()) {
            kv[i][0] = m_db.get_data(c, "UID");
            kv[i][1] = m_db.get_data(c, "SN");
            adapter.add(kv[i][0]);

            i++;
        }

        m_db.mydb_close_cursor(c);

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spUID.setAdapter(adapter);
        spUID.setTag(R.id.FIELD_TAG, kv);

        if (adapter.getCount()>1)
            findViewById(R.id.btnDel).setEnabled(true);
        else
            findViewById(R.id.btnDel).setEnabled(false);
    }

    /**
     * The label column is chosen by language index, so an index of 1 reads MAP_NAME_1; MAP_VAL
     * becomes the stored value.
     */
    public void fill_lang() {
        String field_name;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);

        sql = "select * ";
        sql+= "from APP_MAP a ";
        sql+= "where 1=1 ";
        sql+= "and map_id = 'LANG' ";
        sql+= "order by map_order ";
        Cursor c = m_db.mydb_query(sql);
        adapter.clear();

        String[][] kv   = new String[c.getCount()][2];
        field_name = "MAP_NAME_"+my.get_lang_idx();
        int i=0;
        while (c.moveToNext()) {
            kv[i][0] = m_db.get_data(c, field_name);
            kv[i][1] = m_db.get_data(c, "MAP_VAL");
            adapter.add(kv[i][0]);

            i++;
        }

        m_db.mydb_close_cursor(c);

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spLang.setAdapter(adapter);
        spLang.setTag(R.id.FIELD_TAG, kv);
    }

    /**
     * Label and value are the same number, 1 through my.MAX_DEVICE, with row i-1 holding i; for
     * example, a MAX_DEVICE of 3 gives "1", "2" and "3".
     */
    public void fill_pda_code() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);
        String[][] kv = new String[my.MAX_DEVICE][2];
        String code;

        for (int i=1; i<=my.MAX_DEVICE; i++) {
            code = Integer.toString(i);
            kv[i-1][0] = code;
            kv[i-1][1] = code;
            adapter.add(code);
        }

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spPDACode.setAdapter(adapter);
        spPDACode.setTag(R.id.FIELD_TAG, kv);
    }

    /**
     * Row 0 is a "please select" row with value "", and the database rows follow from index 1,
     * which is why the array holds count+1 rows. Each label is the localized name followed by the
     * code in parentheses, joined with the SQL || operator.
     */
    public void fill_func_cury() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);

        sql = "select a.MAP_VAL SN ";
        sql+= ", a.MAP_NAME_"+my.get_lang_idx()+" || ' (' || a.map_val || ')' TYPE_NAME ";
        sql+= "from APP_MAP a ";
        sql+= "where 1=1 ";
        sql+= "and is_active = 'T' ";
        sql+= "and map_id = 'ACM.ACC_CURY' ";
        sql+= "order by map_order ";
        Cursor c = m_db.mydb_query(sql);
        adapter.clear();

        int cnt=c.getCount()+1;
        String[][] kv = new String[cnt][2];

        kv[0][0] = getString(R.string.pls_select_func_cury);
        kv[0][1] = "";
        adapter.add(kv[0][0]);

        int i=1;
        while (c.moveToNext()) {
            kv[i][0] = m_db.get_data(c, "TYPE_NAME");
            kv[i][1] = m_db.get_data(c, "SN");
            adapter.add(kv[i][0]);

            i++;
        }

        m_db.mydb_close_cursor(c);

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spFuncCury.setAdapter(adapter);
        spFuncCury.setTag(R.id.FIELD_TAG, kv);
    }

    /**
     * Ten rows are allocated and nine are filled; the first row has the value "-1", and upd_data
     * stores the chosen value string under IDLE_TIME.
     */
    public void fill_idle_time() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);
        String[][] kv = new String[10][2];

        kv[0][0] = getString(R.string.idletime_0);
        kv[0][1] = "-1";
        adapter.add(kv[0][0]);

        kv[1][0] = getString(R.string.idletime_15);
        kv[1][1] = "15";
        adapter.add(kv[1][0]);

        kv[2][0] = getString(R.string.idletime_30);
        kv[2][1] = "30";
        adapter.add(kv[2][0]);

        kv[3][0] = getString(R.string.idletime_45);
        kv[3][1] = "45";
        adapter.add(kv[3][0]);

        kv[4][0] = getString(R.string.idletime_60);
        kv[4][1] = "60";
        adapter.add(kv[4][0]);

        kv[5][0] = getString(R.string.idletime_120);
        kv[5][1] = "120";
        adapter.add(kv[5][0]);

        kv[6][0] = getString(R.string.idletime_180);
        kv[6][1] = "180";
        adapter.add(kv[6][0]);

        kv[7][0] = getString(R.string.idletime_300);
        kv[7][1] = "300";
        adapter.add(kv[7][0]);

        kv[8][0] = getString(R.string.idletime_600);
        kv[8][1] = "600";
        adapter.add(kv[8][0]);

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spIdleTime.setAdapter(adapter);
        spIdleTime.setTag(R.id.FIELD_TAG, kv);
    }

    /**
     * Four rows hold resource colors as decimal int strings, and the fifth holds "0", which
     * spListener and init_color treat as the custom entry; the other five rows stay null.
     */
    private void fill_color(Spinner sp) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_btn);
        adapter.clear();
        String[][] kv = new String[10][2];

        kv[0][0] = getString(R.string.color_default);
        kv[0][1] = Integer.toString(conf_sys.this.getResources().getColor(R.color.font));
        adapter.add(kv[0][0]);

        kv[1][0] = getString(R.string.color_red);
        kv[1][1] = Integer.toString(conf_sys.this.getResources().getColor(R.color.font_red));
        adapter.add(kv[1][0]);

        kv[2][0] = getString(R.string.color_green);
        kv[2][1] = Integer.toString(conf_sys.this.getResources().getColor(R.color.font_green));
        adapter.add(kv[2][0]);

        kv[3][0] = getString(R.string.color_blue);
        kv[3][1] = Integer.toString(conf_sys.this.getResources().getColor(R.color.font_blue));
        adapter.add(kv[3][0]);

        kv[4][0] = getString(R.string.color_custom);
        kv[4][1] = "0";
        adapter.add(kv[4][0]);

        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        sp.setAdapter(adapter);
        sp.setTag(R.id.FIELD_TAG, kv);
    }

    /**
     * With no connection, a dialog offers the wireless settings screen and the method returns.
     * Otherwise the user confirms before do_del_user_account runs.
     */
    private void del_user_account() {
        // check internet connection
        if (!my.is_connect(this)) {
            // show config network message
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(getString(R.string.pls_connect));
            alertDialogBuilder.setPositiveButton(getString(R.string.config),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // show config network screen
                            startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });

            alertDialogBuilder.show();
            my.show_progress(this, "", false);

            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(conf_sys.this);
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle(getString(R.string.app_name));
        adb.setMessage(getString(R.string.del_user_account_hint)+"\n"+
                getString(R.string.del_account)+": "+my.get_conf("uid", ""));
        adb.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        do_del_user_account();
                    }
                });
        adb.setNegativeButton(getString(R.string.no), null);
        adb.show();
    }

    /**
     * Posts act=deluser with the stored uid and key and the delimiter "@@" to my.URL_APP from the
     * main thread. A reply containing that delimiter is taken as success: local data for my.g_usn
     * is deleted and the screen logs out. Any other reply is shown in the failure toast.
     */
    private void do_del_user_account() {
        // connect to server to delete account
        HashMap<String,String> kv = new HashMap<String,String>();
        kv.put("act","deluser");
        kv.put("uid",my.get_conf("uid", ""));
        kv.put("ukey",my.get_conf("key",""));
        kv.put("deli","@@");
        String res = my.build_post(this, my.URL_APP, kv);

        // account deleted, remove local account data
        if (res.contains("@@")) {
            del_usr(my.g_usn, true);
            my.show_toast(conf_sys.this, getString(R.string.complete), Toast.LENGTH_SHORT);
        }

        else
            my.show_toast(conf_sys.this, getString(R.string.fail)+": "+res, Toast.LENGTH_SHORT);
    }

    /**
     * Blank inv_type becomes 'N', then every F and S row gets inv_per from the configured
     * percentages divided by 100; for example, the defaults "60" and "90" give 0.6 and 0.9. A
     * non-numeric setting makes Double.parseDouble throw before any update for that type runs.
     */
    public void fix_stock_data() {
        // initialize empty inv_type
        sql = "update ACM_DATA set ";
        sql+= "inv_type = 'N' ";
        sql+= "where inv_type = '' ";
        m_db.mydb_exec(sql);

        // get stk_fin_per as percentage
        double stk_fin_per = Double.parseDouble(my.get_conf("stk_fin_per", "60"))/100;

        // set inv_per of inv_type F from config
        sql = "update ACM_DATA set ";
        sql+= "inv_per = "+stk_fin_per+" ";
        sql+= ", upd_time = "+mydb.g_datetime_now+" ";
        sql+= "where inv_type = 'F' ";
        m_db.mydb_exec(sql);

        // get stk_sl_per as percentage
        double stk_sl_per = Double.parseDouble(my.get_conf("stk_sl_per", "90"))/100;

        // set inv_per of inv_type S from config
        sql = "update ACM_DATA set ";
        sql+= "inv_per = "+stk_sl_per+" ";
        sql+= ", upd_time = "+mydb.g_datetime_now+" ";
        sql+= "where inv_type = 'S' ";
        m_db.mydb_exec(sql);
    }

    /**
     * Runs on the main thread from a posted Runnable; it makes the closing my.show_progress call
     * itself, then shows the toast.
     */
    public void transfer_stock() {
        my.stock_transfer();

        my.show_progress(conf_sys.this, "", false);
        my.show_toast(conf_sys.this, getString(R.string.complete)+": "+getString(R.string.transfer_stock), Toast.LENGTH_SHORT);
    }

    /**
     * These statics are shared by the worker thread and handler: the worker sets m_msg before each
     * sendEmptyMessage(1), and handler reads it into pd.
     */
    public static ProgressDialog    pd;
    private static String           m_msg="";
    private static boolean          m_complete;

    /**
     * First pass: for each active currency, ex_rate = CASH_IN / my.get_ex_rate() is written to
     * this user's ERM_DATA rows whose account uses that currency; for example, a CASH_IN of 32
     * with a functional rate of 2 gives 16, and a blank CASH_IN counts as 1. Second pass: each
     * active ACM_DATA transfer between accounts of different currencies gets the source rate
     * divided by the destination rate from my.get_rate(); for example, 30 and 1.5 give 20, and a
     * missing code counts as 1.0. Message 0 ends the run.
     */
    public void transfer_rate() {
        // transfer ex rate erm data
        m_msg = getString(R.string.erm_data);
        handler.sendEmptyMessage(1);

        sql = "select * ";
        sql+= "from APP_CURY a ";
        sql+= "where is_active = 'T' ";
        Cursor c = m_db.mydb_query(sql);

        double ex_rate;
        String cash_in, cury_code;
        double func_cury = my.get_ex_rate();

        while (c.moveToNext()) {
            cash_in     = m_db.get_data(c,"CASH_IN");
            cury_code   = m_db.get_data(c,"CURY_CODE");

            if (cash_in == null || cash_in.equals(""))
                cash_in = "1";

            ex_rate = Double.parseDouble(cash_in) / func_cury;

            sql = "update ERM_DATA ";
            sql+= "set ex_rate = '"+my.my_rate_fmt(ex_rate)+"' ";
            sql+= "where 1=1 ";
            sql+= "and upd_usn = '"+my.g_usn+"' ";
            sql+= "and acc_id in (";
            sql+= " select sn from ACM_INFO where acc_cury = '"+cury_code+"' ";
            sql+= ") ";
            m_db.mydb_exec(sql);

            // show msg
            m_msg = getString(R.string.erm_data);
            m_msg+= ": "+cury_code;
            handler.sendEmptyMessage(1);
        }
        
        m_db.mydb_close_cursor(c);

        // acm data
        m_msg = getString(R.string.acm_data);
        handler.sendEmptyMessage(1);

        sql = "select a.*, b.ACC_CURY CURY_SRC, c.ACC_CURY CURY_DES ";
        sql+= "from ACM_DATA a ";
        sql+= ", ACM_INFO b ";
        sql+= ", ACM_INFO c ";
        sql+= "where 1=1 ";
        sql+= "and a.is_active = 'T' and b.is_active = 'T' ";
        sql+= "and a.acc_id_src = b.sn and a.acc_id_des = c.sn ";
        sql+= "and b.acc_cury <> c.acc_cury ";
        sql+= "and a.upd_usn = '"+my.g_usn+"' ";
        c = m_db.mydb_query(sql);

        // get exchange rate settings
        Map<String, String> kv_cury_rate = my.get_rate();

        // curr and max only feed the "curr/max" progress text.
        int curr=1, max=c.getCount();
        String sn;
        while (c.moveToNext()) {
            // get sn
            sn = m_db.get_data(c, "SN");
            cury_code   = m_db.get_data(c, "CURY_SRC");
            String cury_des = m_db.get_data(c, "CURY_DES");

            // determ rate
            ex_rate = (Double.parseDouble(my.get_map_val(kv_cury_rate,cury_code,"1.0")) /
                    Double.parseDouble(my.get_map_val(kv_cury_rate,cury_des,"1.0")));

            // update rate
            sql = "update ACM_DATA set ex_rate = '"+my.my_rate_fmt(ex_rate)+"' where sn = '"+sn+"' ";
            m_db.mydb_exec(sql);

            // show msg
            m_msg = getString(R.string.acm_data);
            m_msg+= ": "+curr+"/"+max;
            handler.sendEmptyMessage(1);

            curr++;
        }

        m_db.mydb_close_cursor(c);

        handler.sendEmptyMessage(0);
    }

    // handler to update the progress dialog
    private Handler handler = new Handler() {
        // Case 0 closes the dialog and marks the run complete. Case 1 shows the latest m_msg, but
        // dismisses the dialog again if m_complete is already true.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // close progress dialog
                    pd.dismiss();
                    m_complete = true;

                    // show msg
                    String msg_str = getString(R.string.complete)+": "+getString(R.string.transfer_rate);
                    my.show_toast(conf_sys.this, msg_str, Toast.LENGTH_SHORT);
                    break;

                case 1:
                    // set message
                    String msg_str2 = getString(R.string.loading)+"\n"+m_msg;
                    pd.setMessage(msg_str2);
                    pd.show();

                    if (m_complete)
                        pd.dismiss();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    public static void set_map(Map<String,String> data) {
    }
}
