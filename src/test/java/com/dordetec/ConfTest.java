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
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfTest {
	/** The tab's Activity, started from the tab's intent inside conf_mgt (Robolectric's TabHost starts none itself). */
	static <T extends Activity> T tab(conf_mgt conf, String tag, Class<T> cls) {
		ShadowTabHost host = Shadow.extract(conf.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tag));
		ActivityController<T> c = Robolectric.buildActivity(cls, spec.getContentAsIntent());
		Shadows.shadowOf(c.get()).setParent(conf);
		T act = c.setup().get();
		AppHarness.idle();
		return act;
	}

	static void pick(Activity act, int id, String val) {
		Spinner sp = (Spinner) act.findViewById(id);
		String[][] kv = (String[][]) sp.getTag(R.id.FIELD_TAG);
		int i = 0;
		while (!val.equals(kv[i][1])) i++;
		sp.setSelection(i);
		AppHarness.idle();
	}

	static void type(Activity act, int id, String text) {
		EditText et = (EditText) act.findViewById(id);
		et.setText(text);
		et.getOnFocusChangeListener().onFocusChange(et, false);
	}

	/** Ticks the rows of a MultiSpinner's dialog and presses complete. */
	static void multi(Activity act, int id, int... rows) {
		act.findViewById(id).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int r : rows) Shadows.shadowOf(d).clickOnItem(r);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	/** my.show_toast puts its text in a TextView of its own. */
	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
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
		assertNull(host.getSpecByTag("conf_admin"));

		conf_sys s = tab(conf, "conf_sys", conf_sys.class);
		pick(s, R.id.spLang, "03");
		assertEquals("03", sys("LANG"));
		assertEquals("03", my.get_lang_idx());
		pick(s, R.id.spFuncCury, "USD");
		assertEquals("USD", sys("FUNC_CURY"));
		assertEquals(dordetec.db.get_sql_val("select CASH_IN from APP_CURY where cury_code = 'USD'"), my.get_conf("ex_rate", ""));
		pick(s, R.id.spIdleTime, "60");
		assertEquals("60", sys("IDLE_TIME"));
		s.findViewById(R.id.tvColorExp).performClick();
		ColorPickerDialog cp = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ViewGroup grid = (ViewGroup) ((ViewGroup) cp.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) grid.getChildAt(1)).getChildAt(4).performClick();	// hue 120: green
		assertEquals(String.valueOf(Color.GREEN), sys("COLOR_EXP"));
		assertEquals("<font color=\"#00ff00\">", my.html_font_exp);

		conf_bgt b = tab(conf, "conf_bgt", conf_bgt.class);
		type(b, R.id.numBgtL, "20");
		type(b, R.id.numBgtH, "60");
		assertEquals("20", sys("BGT_LOW"));
		assertEquals("60", my.get_conf("bgt_high", ""));
		type(b, R.id.numBgtL, "80");
		assertEquals(b.getString(R.string.bgt_range), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("20", sys("BGT_LOW"));
		pick(b, R.id.spWgtFunc, "qry_erm_data");
		assertEquals("qry_erm_data", sys("WGT_FUNC"));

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
		assertEquals("T", dordetec.db.get_sql_val("select map_name_02 from APP_MAP where map_id = '" + my.MAP_ID_FAV + "' and map_val = 'erm_data' and upd_usn = '100'"));
		new FileWriter(my.APP_LOG_FILE).append("log").close();
		m.findViewById(R.id.btnDelLog).performClick();
		assertFalse(new File(my.APP_LOG_FILE).exists());
		assertTrue(toast().contains(m.getString(R.string.del_log)));
		m.onBackPressed();
		conf.onBackPressed();

		// back home: the idle time, the menu default and the home swipe take effect; favourites at the next login
		Shadows.shadowOf(home).receiveResult(conf.getIntent(), Shadows.shadowOf(conf).getResultCode(), Shadows.shadowOf(conf).getResultIntent());
		AppHarness.idle();
		assertEquals(60, dordetec.m_idletime);
		assertFalse(((ExpandableListView) home.findViewById(R.id.elvData)).isGroupExpanded(0));
		home.logout();
		AppHarness.login(home, "amy", "secret");
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.rlFav)).getChildCount());
		assertEquals(R.string.erm_data, ((ViewGroup) home.findViewById(R.id.rlFav)).getChildAt(0).getId());
	}
}
