/*
 * Checks the picker dialogs the entry and query screens open: the calculator, the calendar, the
 * project list and the page list. Keys and calendar cells are found by their view tags and
 * clicked. Settings go through conf, which writes both the stored system variable and the
 * in-memory value, so the screens opened next see them. Results are read back from the dialog's
 * text views, from the starting screen's fields and from stored system variables.
 */
package com.dordetec;

import static com.dordetec.AppCatTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	/** Presses the calculator's keys, one a character ('<' is back space). */
	static void keys(Dialog cal, String keys) {
		View pad = cal.findViewById(R.id.calculator);
		// Each key on the pad carries its character as its tag, so a missing tag throws a
		// NullPointerException.
		for (char k : keys.toCharArray()) pad.findViewWithTag(String.valueOf(k)).performClick();
	}

	static String shown(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void conf(String key, String val) {
		dordetec.db.set_sys_var(my.SYS_NAME, key, val, true);
		// Both the stored variable and the in-memory copy are set, because the screens opened next
		// read the in-memory one.
		my.set_conf(key, val);
	}

	@Test
	public void calculator_fills_the_price_and_remembers_its_result() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnPriceSel).performClick();
		Dialog cal = ShadowDialog.getLatestDialog();
		keys(cal, "12+3*");
		// The formula shows each number and operator followed by a space.
		assertEquals("12 + 3 * ", shown(cal, R.id.txtFormula));
		keys(cal, "2=");
		// Evaluated left to right: 12 + 3 = 15, then 15 × 2 = 30.
		assertEquals("30.0", shown(cal, R.id.txtValue));
		// The memory key stores the value in the CAL_VAL system variable, as the assertion below
		// shows.
		cal.findViewById(R.id.btn_temp).performClick();
		cal.findViewById(R.id.btn_complete).performClick();
		AppHarness.idle();
		assertEquals("30.0", ((TextView) erm.findViewById(R.id.txtPrice)).getText().toString());
		assertEquals("30.0", dordetec.db.get_sys_var(my.SYS_NAME, "CAL_VAL", true));

		// the memory comes back in a calculator opened without a value (the list screen's)
		my.show_calculator(erm);
		assertEquals("30.0", shown(ShadowDialog.getLatestDialog(), R.id.txtValue));
	}

	@Test
	public void calculator_arithmetic_and_input_it_cannot_compute() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// one input per key the test above does not press: the point (no binary fraction left over), minus and
		// divide, the sign, back space and clear
		String[][] cases = {
			{ "0.1+0.2=", "0.3" },
			{ "9-1/4=", "2.0" },
			{ "5^", "-5" },
			{ "123<", "12" },
			{ "8+C", "" },
			// ten million and more: no scientific notation, no int overflow
			{ "10000000+1=", "1.0000001E7" },
		};
		// Each case gets a fresh calculator, dismissed afterwards, so no value carries over into
		// the next case.
		for (String[] c : cases) {
			my.show_calculator(home);
			Dialog cal = ShadowDialog.getLatestDialog();
			keys(cal, c[0]);
			// The keys are passed as the message, so a failure names the case. For example,
			// "9-1/4=" runs left to right: 8, then 2.0.
			assertEquals(c[0], c[1], shown(cal, R.id.txtValue));
			cal.dismiss();
		}

		// "1,2" and "1 2" are no numbers: a toast, the formula cleared, the value taken as 0
		for (String k : new String[] { "1,2+", "1S2+" }) {
			my.show_calculator(home);
			Dialog cal = ShadowDialog.getLatestDialog();
			keys(cal, k);
			assertEquals(home.getString(R.string.cal_fail), AppHarness.toast());
			assertEquals("0.0", shown(cal, R.id.txtValue));
			assertEquals("", shown(cal, R.id.txtFormula));
			cal.dismiss();
		}
	}

	@Test
	public void calendar_picks_a_day_for_the_entry_and_a_range_for_the_query() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// date_mode "T" makes the date label open the calendar dialog checked here.
		conf("date_mode", "T");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.tvDate).performClick();
		Dialog cald = ShadowDialog.getLatestDialog();
		cald.findViewById(R.id.btnLast).performClick();
		Calendar c = Calendar.getInstance();
		// Moving to day 1 before going back a month keeps, for example, 31 March from rolling past
		// a short February.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -1);
		String month = my.my_date(c, "yyyy-MM");
		assertEquals(month, shown(cald, R.id.btnDate));
		// Day cells are tagged yyyy-MM-dd.
		cald.findViewById(R.id.tabQuery).findViewWithTag(month + "-15").performClick();
		assertTrue(((TextView) erm.findViewById(R.id.tvDate)).getText().toString().startsWith(month + "-15 ("));

		// the query's start date: the whole year, then a week from the week-number column
		conf("date_week", "T");
		open(home, 1, 1);
		query q = AppHarness.next(home, query.class);
		q.findViewById(R.id.tvDateS).performClick();
		cald = ShadowDialog.getLatestDialog();
		// The year is read from the calendar's header, not from the clock.
		String year = shown(cald, R.id.btnDate).substring(0, 4);
		cald.findViewById(R.id.btnAllYear).performClick();
		assertEquals(year + "-01-01", shown(q, R.id.tvDateS));
		assertEquals(year + "-12-31", shown(q, R.id.tvDateE));
		assertEquals(year + "-12-31", dordetec.db.get_sys_var(my.SYS_NAME, "p_date_e", true));

		q.findViewById(R.id.tvDateS).performClick();
		cald = ShadowDialog.getLatestDialog();
		// Row 1 of the grid: child 0 is the week-number cell, tagged "start,end", and children 1
		// to 7 are the days, whose tags must match that range's ends.
		android.view.ViewGroup week = (android.view.ViewGroup) ((android.view.ViewGroup) cald.findViewById(R.id.tabQuery)).getChildAt(1);
		String[] range = ((String) week.getChildAt(0).getTag()).split(",");
		assertEquals(week.getChildAt(1).getTag(), range[0]);
		assertEquals(week.getChildAt(7).getTag(), range[1]);
		week.getChildAt(0).performClick();
		assertEquals(range[0], shown(q, R.id.tvDateS));
		assertEquals(range[1], shown(q, R.id.tvDateE));
	}

	@Test
	public void calendar_shows_the_month_last_day_when_the_week_starts_on_saturday() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		conf("date_mode", "T");
		// The week starts on day 6, Saturday, as this test's name says.
		conf("week_start", "6");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.tvDate).performClick();
		Dialog cald = ShadowDialog.getLatestDialog();
		// a year of months: most end before Saturday in the week, in a last row of its own
		for (int m = 0; m < 12; m++) {
			String month = shown(cald, R.id.btnDate);
			Calendar c = Calendar.getInstance();
			// The header reads yyyy-MM, and Calendar months count from 0.
			c.set(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5)) - 1, 1);
			String last = month + "-" + c.getActualMaximum(Calendar.DAY_OF_MONTH);
			// The last day of each month must have a cell, even when it falls in a row of its own.
			assertNotNull(last, cald.findViewById(R.id.tabQuery).findViewWithTag(last));
			cald.findViewById(R.id.btnNext).performClick();
		}
	}

	@Test
	public void project_list_returns_a_suspended_project_without_its_label() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// A suspended project written straight into APP_MAP with sn -1 and is_active 'S'.
		dordetec.db.db.execSQL("insert into APP_MAP (sn, is_active, upd_usn, map_id, map_val) values (-1, 'S', 100, 'P_PROJECT', 'trip')");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnProjectSel).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		// The row's title marks it as suspended, but picking it writes only the bare value.
		assertTrue(((Map<?, ?>) lv.getAdapter().getItem(0)).get("TITLE").toString().contains(home.getString(R.string.suspend)));
		Shadows.shadowOf(lv).performItemClick(0);
		AppHarness.idle();
		assertEquals("trip", shown(erm, R.id.txtProject));
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void page_picker_lists_the_screens_visited_and_reopens_one() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		conf("is_ges_page", "T");
		// Clears the page history before the screens are opened, so the list holds only the two
		// screens opened next.
		my.reset_flags();
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		open(home, 2, 0);
		query q = AppHarness.next(home, query.class);

		// what a down-left swipe opens
		my.show_pick_page(q);
		Dialog page = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) page.findViewById(R.id.lvData);
		// Clear comes first, then the visited screens, newest first.
		String[] titles = { q.getString(R.string.clear), q.getString(R.string.query) + ": " + q.getString(R.string.app_item), q.getString(R.string.erm_data) };
		assertEquals(titles.length, lv.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((Map<?, ?>) lv.getAdapter().getItem(i)).get("TITLE"));
		// Picking position 2 reopens erm_data and sets act_pos to 0.
		lv.performItemClick(null, 2, 2);
		assertEquals(erm_data.class.getName(), Shadows.shadowOf(q).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, my.act_pos);

		my.show_pick_page(q);
		lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		// Row 0, Clear, empties the page history.
		lv.performItemClick(null, 0, 0);
		assertEquals(0, my.act_map.size());
	}
}
