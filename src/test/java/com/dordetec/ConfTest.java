/*
 * Tests the settings screen conf_mgt and its tabs under Robolectric, with real spinner selection
 * switched on before each test and off after it. tab starts a tab's Activity by hand from its
 * TabSpec intent, with conf_mgt as its parent. pick, type and multi then work its widgets as a
 * user would, and sys and dump read what reached SYS_INFO. The tests check that each change is
 * stored for the logged-in user and that the app takes it up in my's fields, or on home once the
 * result is delivered. They also check that merely opening the tabs stores nothing, and that the
 * admin tab runs SQL for the first registered user.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galsaren.DragNDrop.DragNDropListActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class ConfTest {
	// a spinner tells its listener once, on layout, as on a device (not also at setSelection)
	@Before
	public void real_spinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	// the idle timer runs on a real thread and would end the JVM (do_exit) once the idle time is up
	@After
	public void shadow_spinners_and_stop_idle_timer() {
		// The spinner switch is a JVM-wide system property, so it is cleared for test classes that
		// run later.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		my.stop_timer();
		// The first test leaves the idle time at 60 in this static field; setting it to -1 keeps
		// that value out of later tests.
		dordetec.m_idletime = -1;
	}

	/** The tab's Activity, started from the tab's intent inside conf_mgt (Robolectric's TabHost starts none itself). */
	static <T extends Activity> T tab(conf_mgt conf, String tag, Class<T> cls) {
		ShadowTabHost host = Shadow.extract(conf.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tag));
		ActivityController<T> c = Robolectric.buildActivity(cls, spec.getContentAsIntent());
		Shadows.shadowOf(c.get()).setParent(conf);
		// setParent makes getParent return conf, as a real tab's would. setup runs the tab from
		// create through resume, and idle then runs what the tab posted.
		T act = c.setup().get();
		AppHarness.idle();
		return act;
	}

	static void pick(Activity act, int id, String val) {
		Spinner sp = (Spinner) act.findViewById(id);
		// FIELD_TAG holds pairs whose second element is the stored code, and pair i is taken as
		// spinner position i. So pick(s, R.id.spLang, "03") selects the row whose code is "03",
		// not a row labelled "03".
		String[][] kv = (String[][]) sp.getTag(R.id.FIELD_TAG);
		int i = 0;
		while (!val.equals(kv[i][1])) i++;
		sp.setSelection(i);
		AppHarness.idle();
	}

	static void type(Activity act, int id, String text) {
		EditText et = (EditText) act.findViewById(id);
		et.setText(text);
		// Calls the focus listener with hasFocus false, as leaving the field would; that stores
		// the value, so callers can read SYS_INFO right after.
		et.getOnFocusChangeListener().onFocusChange(et, false);
	}

	/** Ticks the rows of a MultiSpinner's dialog and presses complete. */
	static void multi(Activity act, int id, int... rows) {
		act.findViewById(id).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Each listed row is clicked in turn, then the positive button completes the choice; for
		// example, row 0 in the gesture tab stores "all".
		for (int r : rows) Shadows.shadowOf(d).clickOnItem(r);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	/** Every stored setting with the time it was last written. */
	static String dump() {
		// Rows are joined in var_name order with '; '. upd_time is included, so rewriting an
		// unchanged value also changes the dump.
		return dordetec.db.get_sql_val("select group_concat(var_name || '=' || var_value || ' ' || upd_time, '; ') from (select * from SYS_INFO order by var_name)");
	}

	static String sys(String key) {
		return dordetec.db.get_sys_var(my.SYS_NAME, key, true);
	}

	@Test
	public void each_tab_saves_to_sys_info_and_the_app_applies_it() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "secret");
		home.open_form(R.string.config);
		conf_mgt conf = AppHarness.next(home, conf_mgt.class);
		ShadowTabHost host = Shadow.extract(conf.getTabHost());
		assertNotNull(host.getSpecByTag("conf_misc"));
		// A logged-in user who did not register gets no admin tab; the admin test below registers
		// on a new server first.
		assertNull(host.getSpecByTag("conf_admin"));

		conf_sys s = tab(conf, "conf_sys", conf_sys.class);
		pick(s, R.id.spLang, "03");
		assertEquals("03", sys("LANG"));
		assertEquals("03", my.get_lang_idx());
		pick(s, R.id.spFuncCury, "USD");
		assertEquals("USD", sys("FUNC_CURY"));
		// The ex_rate conf is taken from the CASH_IN column of the chosen currency's APP_CURY row.
		assertEquals(dordetec.db.get_sql_val("select CASH_IN from APP_CURY where cury_code = 'USD'"), my.get_conf("ex_rate", ""));
		pick(s, R.id.spIdleTime, "60");
		assertEquals("60", sys("IDLE_TIME"));
		s.findViewById(R.id.tvColorExp).performClick();
		ColorPickerDialog cp = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ViewGroup grid = (ViewGroup) ((ViewGroup) cp.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) grid.getChildAt(1)).getChildAt(4).performClick();	// hue 120: green
		assertEquals(String.valueOf(Color.GREEN), sys("COLOR_EXP"));
		// The expense font tag is rebuilt from the stored colour: Color.GREEN gives #00ff00.
		assertEquals("<font color=\"#00ff00\">", my.html_font_exp);

		conf_bgt b = tab(conf, "conf_bgt", conf_bgt.class);
		type(b, R.id.numBgtL, "20");
		type(b, R.id.numBgtH, "60");
		assertEquals("20", sys("BGT_LOW"));
		assertEquals("60", my.get_conf("bgt_high", ""));
		type(b, R.id.numBgtL, "80");
		assertEquals(b.getString(R.string.bgt_range), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 80 is above the high value of 60, so it is refused with the bgt_range message and the
		// stored low value stays 20.
		assertEquals("20", sys("BGT_LOW"));
		pick(b, R.id.spWgtFunc, "qry_erm_data");
		assertEquals("qry_erm_data", sys("WGT_FUNC"));
		b.findViewById(R.id.cbBgtHome).performClick();
		assertEquals("T", sys("SHOW_BGT_HOME"));

		conf_gesture g = tab(conf, "conf_gesture", conf_gesture.class);
		g.findViewById(R.id.cbGesCircle).performClick();
		assertEquals("T", sys("IS_GES_CIRCLE"));
		assertTrue(my.is_ges_circle);
		type(g, R.id.txtGesTolerance, "0.5");
		assertEquals("0.5", sys("GES_TOLERANCE"));
		assertEquals(0.5, my.ges_tolerance, 0);
		pick(g, R.id.spHomeLeft, "erm_data");
		assertEquals("erm_data", sys("HOME_GES_LEFT"));
		multi(g, R.id.spFav, 0);
		assertEquals("all", sys("GESTURE_FUNC"));
		assertEquals("all", my.gesture_func);

		conf_misc m = tab(conf, "conf_misc", conf_misc.class);
		pick(m, R.id.spChartType, "bar");
		assertEquals("bar", sys("DEF_CHART_TYPE"));
		m.findViewById(R.id.cbMenuMgtExp).performClick();
		assertEquals("F", sys("MENU_MGT_EXP"));
		multi(m, R.id.spFav, 1);
		// Ticking row 1 in misc marks erm_data as a favourite: 'T' goes into map_name_02 of the
		// favourites map row, under upd_usn '100'.
		assertEquals("T", dordetec.db.get_sql_val("select map_name_02 from APP_MAP where map_id = '" + my.MAP_ID_FAV + "' and map_val = 'erm_data' and upd_usn = '100'"));
		m.findViewById(R.id.tvFav).performClick();
		assertEquals(1, AppHarness.next(m, DragNDropListActivity.class).getListAdapter().getCount());
		new FileWriter(my.APP_LOG_FILE).append("log").close();
		m.findViewById(R.id.btnDelLog).performClick();
		assertFalse(new File(my.APP_LOG_FILE).exists());
		assertTrue(AppHarness.toast().contains(m.getString(R.string.del_log)));
		m.onBackPressed();
		// Backing out of the tab and then out of settings leaves conf_mgt with the result that
		// home reads next.
		conf.onBackPressed();

		// back home: the idle time, the budget on home and the menu default take effect; the favourites bar at the next login
		Shadows.shadowOf(home).receiveResult(conf.getIntent(), Shadows.shadowOf(conf).getResultCode(), Shadows.shadowOf(conf).getResultIntent());
		AppHarness.idle();
		assertEquals(60, dordetec.m_idletime);
		assertTrue(dordetec.m_bIsTimer);
		assertTrue(dordetec.m_status.get(dordetec.m_status.size() - 1).contains(home.getString(R.string.bgt_balance)));
		// MENU_MGT_EXP was set to F above, so home's first menu group stays collapsed.
		assertFalse(((ExpandableListView) home.findViewById(R.id.elvData)).isGroupExpanded(0));
		home.logout();
		AppHarness.login(home, "amy", "secret");
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.rlFav)).getChildCount());
		// The one favourite's view carries the string id of erm_data as its view id.
		assertEquals(R.string.erm_data, ((ViewGroup) home.findViewById(R.id.rlFav)).getChildAt(0).getId());
	}

	@Test
	public void admin_tab_for_the_first_registered_user_runs_sql_and_shows_the_result() throws Exception {
		AppHarness.new_server();
		dordetec home = AppHarness.registered("root", "pw");
		// The first user on a new server gets usn 10, which is the sn = 10 row that the SQL below
		// changes.
		assertEquals("10", my.g_usn);
		home.open_form(R.string.config);
		conf_admin a = tab(AppHarness.next(home, conf_mgt.class), "conf_admin", conf_admin.class);
		EditText sql = (EditText) a.findViewById(R.id.txtSQL);

		sql.setText("update USR_INFO set sync_time = '2001-02-03 04:05:06' where sn = 10");
		a.findViewById(R.id.btnExec).performClick();
		AppHarness.idle();
		assertEquals("2001-02-03 04:05:06", dordetec.db.get_sql_val("select sync_time from USR_INFO where sn = 10"));

		a.findViewById(R.id.btnClear).performClick();
		Spinner tbl = (Spinner) a.findViewById(R.id.spTbl);
		// Choosing USR_INFO in the table spinner fills the SQL field with a select of the whole
		// table.
		for (int i = 0; i < tbl.getCount(); i++) if ("USR_INFO".equals(tbl.getItemAtPosition(i))) tbl.setSelection(i);
		AppHarness.idle();
		assertEquals("select * from USR_INFO", sql.getText().toString());
		a.findViewById(R.id.btnExec).performClick();
		AppHarness.idle();
		TableLayout tab = (TableLayout) a.findViewById(R.id.tabData);
		// The table holds a header row of column names plus the one user's row; column 3 is
		// SYNC_TIME, compared upper-cased.
		assertEquals(2, tab.getChildCount());
		assertEquals("SYNC_TIME", ((TextView) ((TableRow) tab.getChildAt(0)).getChildAt(3)).getText().toString().toUpperCase());
		assertEquals("2001-02-03 04:05:06", ((TextView) ((TableRow) tab.getChildAt(1)).getChildAt(3)).getText().toString());

		sql.setText("select * from NO_SUCH_TABLE");
		a.findViewById(R.id.btnExec).performClick();
		AppHarness.idle();
		assertTrue(AppHarness.toast().startsWith(a.getString(R.string.fail)));
	}

	/** The settings screen's system tab, opened from home's menu entry. */
	static conf_sys system_tab(dordetec home) {
		home.open_form(R.string.config);
		return tab(AppHarness.next(home, conf_mgt.class), "conf_sys", conf_sys.class);
	}

	@Test
	public void opening_a_settings_tab_changes_nothing_until_the_user_picks() {
		dordetec home = AppHarness.logged_in("amy", "secret");
		dordetec.db.set_sys_var(my.SYS_NAME, "COLOR_EXP", String.valueOf(Color.GREEN), true);
		// Both colours are set to green first, so the tabs open on stored custom colours. dump is
		// taken after that, so only what opening the tabs writes can make it differ.
		dordetec.db.set_sys_var(my.SYS_NAME, "WGT_COLOR", String.valueOf(Color.GREEN), true);
		home.open_form(R.string.config);
		conf_mgt conf = AppHarness.next(home, conf_mgt.class);
		String before = dump();
		tab(conf, "conf_sys", conf_sys.class);
		tab(conf, "conf_misc", conf_misc.class);
		tab(conf, "conf_gesture", conf_gesture.class);
		tab(conf, "conf_bgt", conf_bgt.class);
		assertEquals(before, dump());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);	// no custom colour's picker is opened
		assertEquals("", AppHarness.toast());
		// No result was set, so conf still holds the default RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(conf).getResultCode());
	}

	@Test
	public void a_setting_shows_again_on_the_settings_screen_for_its_user_only() {
		dordetec home = AppHarness.logged_in("amy", "secret");
		// bob gets sn and upd_usn 101 and the md5 of "pw", so he can log in with "pw".
		dordetec.db.db.execSQL("insert into USR_INFO (sn, uid, pwd, sync_time, upd_usn) values (?, ?, ?, ?, ?)",
				new Object[]{ 101, "bob", my.my_md5("pw"), "2000-01-01 00:00:00", 101 });
		pick(system_tab(home), R.id.spPDACode, "5");

		home.logout();
		AppHarness.login(home, "bob", "pw");
		// bob sees "2", not amy's "5", because the setting was stored under amy's user only.
		assertEquals("2", ((Spinner) system_tab(home).findViewById(R.id.spPDACode)).getSelectedItem());
		home.logout();
		AppHarness.login(home, "amy", "secret");
		assertEquals("5", ((Spinner) system_tab(home).findViewById(R.id.spPDACode)).getSelectedItem());
	}
}
