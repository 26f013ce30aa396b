/*
 * Seeds categories, items, entries, a budget, two accounts and a favourite directly into the
 * tables, then taps the budget tab's three home options. After logging in again, the first test
 * walks the home screen's menu, favourites bar, status pages and images. A second test checks
 * which screen open_form starts under each gate. Each check reads one started intent through
 * started().
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The home screen after login: grouped menu, favourites, the month's status, category bars, low-balance alerts; open_form's gates. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * getNextStartedActivity takes the next queued start off the queue, so each call sees one
	 * start and null means none. A class in the app's package has a short name starting with '.',
	 * so .erm_data becomes erm_data.
	 */
	static String started(dordetec act) {
		Intent i = Shadows.shadowOf(act).getNextStartedActivity();
		return i == null ? null : i.getComponent().getShortClassName().replace(".", "");
	}

	static void exec(String sql, Object... args) {
		dordetec.db.db.execSQL(sql, args);
	}

	@Test
	public void menu_favourites_status_bars_and_alerts() {
		dordetec act = AppHarness.logged_in("home14", "pw");
		Calendar now = Calendar.getInstance();
		String today = my.my_date(now);
		// The status asserts below treat cat_type '1' as revenue and '0' as expense: Salary 1000
		// against Lunch 300 plus Fuel 200.
		exec("insert into APP_CAT (sn, is_active, cat_type, cat_name, upd_usn) values (1, 'T', '0', 'Food', 100), (2, 'T', '0', 'Car', 100), (3, 'T', '1', 'Pay', 100)");
		exec("insert into APP_ITEM (sn, is_active, cat_id, item_name, upd_usn) values (11, 'T', 1, 'Lunch', 100), (12, 'T', 2, 'Fuel', 100), (13, 'T', 3, 'Salary', 100)");
		exec("insert into ERM_DATA (sn, is_active, item_id, mny_date, mny_price, upd_usn) values (21, 'T', 11, ?, 300, 100), (22, 'T', 12, ?, 200, 100), (23, 'T', 13, ?, 1000, 100)",
				today, today, today);
		// The budget column is picked by the current month, for example bgt_05 in May, and holds
		// 2000 for Food in the current year.
		exec("insert into ERM_BGT (sn, is_active, cat_id, bgt_type, bgt_year, bgt_" + String.format("%02d", now.get(Calendar.MONTH) + 1) + ", upd_usn) values (31, 'T', 1, 'C', ?, 2000, 100)",
				String.valueOf(now.get(Calendar.YEAR)));
		// Wallet's 50 is under its alert of 100 while Bank's 5000 is not, so exactly one alert
		// shows later.
		exec("insert into ACM_INFO (sn, is_active, acc_name, bank_mny, bank_mny_alert, upd_usn) values (41, 'T', 'Wallet', 50, 100, 100), (42, 'T', 'Bank', 5000, 100, 100)");
		exec("insert into APP_MAP (sn, is_active, map_id, map_val, map_name_01, map_name_02, map_order, upd_usn) values (51, 'T', ?, 'erm_bgt', '', 'T', 1, 100)", my.MAP_ID_FAV);
		// the home options of the budget settings tab
		conf_bgt conf = Robolectric.buildActivity(conf_bgt.class).setup().get();
		// Tapping each tagged row of the budget settings tab stores its option; the logout and
		// login that follow make home read them.
		for (String tag : new String[]{ "show_bgt_home", "show_cat_home", "show_alert_home" })
			conf.findViewById(R.id.rlMain).findViewWithTag(tag).performClick();
		assertEquals("T", dordetec.db.get_sys_var(my.SYS_NAME, "show_cat_home", true));
		act.logout();
		AppHarness.login(act, "home14", "pw");

		// the grouped menu, each entry opening its screen
		ExpandableListView elv = (ExpandableListView) act.findViewById(R.id.elvData);
		ExpandableListAdapter adp = elv.getExpandableListAdapter();
		// This lists the expected screen for each child of each group in order. All nine report
		// entries and the first tool open the query screen.
		int[] groups = { R.string.erm_mgt, R.string.reports, R.string.tools, R.string.config };
		String[][] screens = {
			{ "erm_data", "acm_info", "acm_data", "erm_cart" },
			{ "query", "query", "query", "query", "query", "query", "query", "query", "query" },
			{ "query", "erm_bgt", "erm_inv" },
			{ "sync", "conf_mgt", "about" } };
		assertEquals(groups.length, adp.getGroupCount());
		for (int g = 0; g < groups.length; g++) {
			assertEquals(act.getString(groups[g]), ((Map<?, ?>) adp.getGroup(g)).get("TITLE"));
			assertTrue(elv.isGroupExpanded(g));
			assertEquals(screens[g].length, adp.getChildrenCount(g));
			for (int c = 0; c < screens[g].length; c++) {
				// performItemClick takes a flat list position, so each group and child index is
				// packed and then mapped; every group is expanded, as asserted above.
				int pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				elv.performItemClick(null, pos, adp.getChildId(g, c));
				assertEquals(g + "/" + c, screens[g][c], started(act));
			}
		}

		// the favourites bar
		assertEquals(View.VISIBLE, act.findViewById(R.id.hsvFav).getVisibility());
		ViewGroup fav = (ViewGroup) act.findViewById(R.id.rlFav);
		assertEquals(1, fav.getChildCount());
		fav.getChildAt(0).performClick();
		assertEquals("erm_bgt", started(act));

		// the status line: the welcome of the login, each tap the next page: the month's sums and budget, the low-balance alerts
		assertEquals(act.getString(R.string.welcome) + " home14", LoginTest.status(act));
		act.findViewById(R.id.status).performClick();
		String s = LoginTest.status(act);
		// Revenue is 1000 and expense is 300 + 200 = 500, so the revenue balance is 500. The
		// budget balance is 2000 - 500 = 1500, using the whole month's expense rather than Food's
		// 300 alone.
		assertTrue(s, s.startsWith(act.getString(R.string.rev) + " " + my.my_num_fmt(1000) + " " + act.getString(R.string.exp) + " " + my.my_num_fmt(500)));
		assertTrue(s, s.contains(act.getString(R.string.rev_balance) + " " + my.my_num_fmt(500)));
		assertTrue(s, s.endsWith(act.getString(R.string.bgt) + " " + my.my_num_fmt(2000) + " " + act.getString(R.string.bgt_balance) + " " + my.my_num_fmt(1500)));
		act.findViewById(R.id.status).performClick();
		// Only Wallet appears, with balance 50 against its alert of 100, as alert one of one.
		assertEquals(act.getString(R.string.bank_mny_alert) + " (1/1)\nWallet: 50 (100)", LoginTest.status(act));

		// the budget gauge and the category bars, each opening its screen
		assertEquals(View.VISIBLE, act.findViewById(R.id.img).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.imgRight).getVisibility());
		act.findViewById(R.id.imgRight).performClick();
		assertEquals("query", started(act));
	}

	@Test
	public void open_form_gates() {
		// nobody logged in: only about and config open
		dordetec act = AppHarness.fresh();
		act.open_form(R.string.erm_data);
		assertNull(started(act));
		assertEquals(View.VISIBLE, act.findViewById(R.id.txtUID).getVisibility());
		act.open_form(R.string.about);
		assertEquals("about", started(act));
		act.open_form(R.string.config);
		assertEquals("conf_mgt", started(act));

		// first sync pending: every other screen is the sync
		act = AppHarness.logged_in("gate14", "pw");
		my.set_conf("first_time", "T");
		act.open_form(R.string.erm_data);
		assertEquals("sync", started(act));
		act.open_form(R.string.about);
		assertEquals("about", started(act));

		// no functional currency: the settings
		my.set_conf("first_time", "F");
		my.set_conf("func_cury", "");
		act.open_form(R.string.erm_data);
		assertEquals("conf_mgt", started(act));
	}
}
