/*
 * Drives the report screen (class query) through a Robolectric user session, using four money
 * entries that the setup writes straight into the database before each test. Each test opens a
 * report from the home screen and acts only through views, spinners, dialogs and the chart. It
 * reads back group rows through groups, entry values through field and label texts through text.
 * The setup stores the date range that the screen restores, so each report opens on the month
 * holding the first three entries. The fourth entry, one month later, shows only after stepping
 * forward or widening the range.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Reports entries of the home menu (class query) on entries of March and April 2024. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {
	/**
	 * The home screen of the logged-in user; every report is opened from it.
	 */
	dordetec home;
	/**
	 * Row numbers of the item Lunch, the item Salary and the account Cash, kept so entries and
	 * later rows can point at them.
	 */
	int lunch, salary, cash;

	/**
	 * Builds a column map with IS_ACTIVE set to T and then adds kv, read as column, value pairs,
	 * so a pair can replace that default. kv must have an even length, and a later pair for the
	 * same column wins. Callers use the result of my.ins_table_data as the new row's sn.
	 */
	static int ins(String table, String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("IS_ACTIVE", "T");
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return my.ins_table_data(table, m);
	}

	/**
	 * The order matters: categories exist before their items, and the items and the account exist
	 * before the entries that point at them.
	 */
	@Before
	public void entries() {
		// a spinner reports a new selection when it is laid out, as on a device (hidden ones never)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		home = AppHarness.logged_in("u1", "p1");
		// The two categories differ in CAT_TYPE; the reports below list Pay's entry as income
		// (1,000) and Food's entries as expenses.
		int food = ins("APP_CAT", "APP_ID", my.CAT_APP_ID_ERM, "CAT_TYPE", "0", "CAT_NAME", "Food", "I_ORDER", "1");
		int pay = ins("APP_CAT", "APP_ID", my.CAT_APP_ID_ERM, "CAT_TYPE", "1", "CAT_NAME", "Pay", "I_ORDER", "2");
		lunch = ins("APP_ITEM", "APP_ID", my.CAT_APP_ID_ERM, "CAT_ID", "" + food, "ITEM_NAME", "Lunch", "I_ORDER", "1");
		salary = ins("APP_ITEM", "APP_ID", my.CAT_APP_ID_ERM, "CAT_ID", "" + pay, "ITEM_NAME", "Salary", "I_ORDER", "1");
		cash = ins("ACM_INFO", "ACC_NAME", "Cash", "ACC_TYPE", "10", "ACC_CURY", "TWD", "BANK_MNY", "0", "IS_COUNT", "T");
		// sn -1 .. -4
		entry("2024-03-05", lunch, "120", "MNY_PLACE", "Station", "MNY_STORE", "Deli", "PROJECT", "Trip");
		entry("2024-03-20", lunch, "80", "MNY_STORE", "Cafe");
		entry("2024-03-25", salary, "1000");
		entry("2024-04-02", lunch, "50");
		// Registers Trip as a project value, so the project filter and the project sum have it to
		// offer.
		ins("APP_MAP", "MAP_ID", "P_PROJECT", "MAP_VAL", "Trip");
		// the range the screen keeps from the last query
		dordetec.db.set_sys_var(my.SYS_NAME, "p_date_s", "2024-03-01", true);
		dordetec.db.set_sys_var(my.SYS_NAME, "p_date_e", "2024-03-31", true);
	}

	/**
	 * Clears the property so later test classes running in the same JVM get the default spinner
	 * behaviour.
	 */
	@After
	public void real_spinner_off() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Writes one ERM_DATA entry on Cash. The account, item, date and amount go in first and kv
	 * after, so kv can replace any of them or the IS_ACTIVE default of ins.
	 */
	int entry(String date, int item, String price, String... kv) {
		List<String> l = new ArrayList<String>(Arrays.asList("ACC_ID", "" + cash, "ITEM_ID", "" + item, "MNY_DATE", date, "MNY_PRICE", price));
		l.addAll(Arrays.asList(kv));
		return ins("ERM_DATA", l.toArray(new String[0]));
	}

	/**
	 * Opens the report whose menu string id is func and returns the query screen that the home
	 * screen started.
	 */
	query open(int func) {
		home.open_form(func);
		return AppHarness.next(home, query.class);
	}

	// ------------------------------------------------------------------ what the user sees and does

	@SuppressWarnings("unchecked")
	static Map<String, String> group(ExpandableListAdapter a, int g) {
		// A group row is a map: NAME holds the label, possibly with HTML markup, and DESC holds
		// the sum.
		return (Map<String, String>) a.getGroup(g);
	}

	static ExpandableListAdapter list(query q) {
		// Every list-style report shows its rows in the expandable list elvData.
		return ((ExpandableListView) q.findViewById(R.id.elvData)).getExpandableListAdapter();
	}

	/** The group rows as "name = sum". */
	static List<String> groups(query q) {
		// Html.fromHtml strips the markup from the name, so rows compare as plain text, for
		// example "Food = -200 (100.0%)".
		ExpandableListAdapter a = list(q);
		List<String> r = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++)
			r.add(Html.fromHtml(group(a, g).get("NAME")).toString() + " = " + group(a, g).get("DESC"));
		return r;
	}

	/** The amounts of the listed entries, in list order. */
	static String amounts(query q) {
		// V_2 holds an entry's amount; the amounts are joined with spaces, for example "1,000 -80
		// -120" for the first month.
		return field(q, "V_2", " ");
	}

	/** One field of every listed entry, in list order. */
	@SuppressWarnings("unchecked")
	static String field(query q, String name, String sep) {
		// Walks each group and then each of its children in order, so entries come out as listed.
		// A child without the field gives the default empty string.
		ExpandableListAdapter a = list(q);
		String r = "";
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				r += (r.equals("") ? "" : sep) + Html.fromHtml(my.get_map_val((Map<String, String>) a.getChild(g, c), name, ""));
		return r;
	}

	static String text(query q, int id) {
		return ((TextView) q.findViewById(id)).getText().toString();
	}

	/**
	 * Idles after the click so any query or dialog it starts has finished before the caller reads
	 * the screen.
	 */
	static void click(query q, int id) {
		q.findViewById(id).performClick();
		AppHarness.idle();
	}

	/**
	 * Takes the first row whose text ends with label, so a currency row can be matched by its
	 * "(USD)" suffix. With no match the test fails instead of keeping the old selection.
	 */
	static void select(query q, int spinner, String label) {
		Spinner sp = (Spinner) q.findViewById(spinner);
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().endsWith(label)) {
				sp.setSelection(i);
				AppHarness.idle();
				return;
			}
		throw new AssertionError("no " + label);
	}

	/** A filter button opens its choice list; the user taps one row. */
	static void pick(query q, int button, int row) {
		// clickOnItem taps the given row of the newest alert dialog. In these tests row 0 clears a
		// filter again and row 1 sets the first choice.
		click(q, button);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		AppHarness.idle();
	}

	/** The user taps entry c of group g. */
	static void tap(query q, int g, int c) {
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		// The group is expanded first so the child has a place in the flat list; performItemClick
		// needs that flat position, not the group and child pair.
		elv.expandGroup(g);
		// getChildView builds a row view to pass along as the clicked view.
		View v = elv.getExpandableListAdapter().getChildView(g, c, false, null, elv);
		elv.performItemClick(v, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		AppHarness.idle();
	}

	/** The row of the open menu or list dialog whose SN (menu) or title is key. */
	@SuppressWarnings("unchecked")
	static void choose(String key) {
		// Searches the lvData list of the newest dialog, comparing menu rows by SN and other rows
		// by title with the markup stripped; the test fails if no row matches.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Map<String, String> m = (Map<String, String>) lv.getAdapter().getItem(i);
			if (key.equals(m.get("SN")) || key.equals(Html.fromHtml(m.get("TITLE")).toString())) {
				lv.performItemClick(null, i, 0);
				AppHarness.idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	static void menu(query q, int item) {
		click(q, R.id.btnMenu);
		// Menu rows carry the string resource id of their label as SN, so the id is passed as
		// text.
		choose(String.valueOf(item));
	}

	static void confirm() {
		// Presses the positive button of the newest alert dialog; the tests use it to confirm a
		// save, a delete or a split deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	static GraphicalView chart(query q) {
		// Returns the first GraphicalView among the direct children of the chart container, or
		// null when no chart is shown.
		ViewGroup v = (ViewGroup) q.findViewById(R.id.chart);
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i) instanceof GraphicalView) return (GraphicalView) v.getChildAt(i);
		return null;
	}

	static void draw(View v) {
		// Draws into an offscreen bitmap of the view's size. The view must already be laid out,
		// since createBitmap rejects a zero width or height.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the position matter
		// to the chart.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** The newest file of the export folder whose name ends with suffix. */
	static File exported(String suffix) {
		// Keeps the file with the latest modification time; because of >=, a tie goes to the file
		// listed later. Returns null when no name matches.
		File last = null;
		for (File f : new File(my.EXP_PATH).listFiles())
			if (f.getName().endsWith(suffix) && (last == null || f.lastModified() >= last.lastModified())) last = f;
		return last;
	}

	/** The user taps the chart where its value number idx is drawn. */
	static void tap_chart(GraphicalView gv, int idx) {
		// The chart is drawn first so it holds the screen positions of its values to test touches
		// against.
		draw(gv);
		// Probes the view on a 4-pixel grid: each probe presses down and asks the chart which
		// value lies under it.
		for (int y = 0; y < gv.getHeight(); y += 4)
			for (int x = 0; x < gv.getWidth(); x += 4) {
				touch(gv, MotionEvent.ACTION_DOWN, x, y);
				SeriesSelection s = gv.getCurrentSeriesAndPoint();
				if (s != null && s.getPointIndex() == idx) {
					// Only a matching probe is released with ACTION_UP, which the chart takes as a
					// tap; every other probe is cancelled so it never counts as a tap.
					touch(gv, MotionEvent.ACTION_UP, x, y);
					AppHarness.idle();
					return;
				}
				touch(gv, MotionEvent.ACTION_CANCEL, x, y);
			}
		throw new AssertionError("no point " + idx);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void lists_a_month_steps_months_and_filters() {
		// Opens on the stored range with the newest day first. The total is 1,000 - 80 - 120 =
		// 800, the income is 1,000 and the expense is -80 - 120 = -200.
		query q = open(R.string.qry_erm_data);
		assertEquals(Arrays.asList("2024-03-25 (Mon) (1) = 1,000", "2024-03-20 (Wed) (1) = -80", "2024-03-05 (Tue) (1) = -120"), groups(q));
		assertEquals("Total (3 days) (3 records) = 800", text(q, R.id.tv1) + " = " + text(q, R.id.tv2));
		assertEquals("Income: 1,000 Expense: -200", text(q, R.id.tv3) + " " + text(q, R.id.tv4));

		// Next moves the range a whole month forward, to the month with only the -50 entry; Last
		// moves back again.
		click(q, R.id.btnNext);
		assertEquals("2024-04-01 2024-04-30 -50", text(q, R.id.tvDateS) + " " + text(q, R.id.tvDateE) + " " + amounts(q));
		click(q, R.id.btnLast);
		assertEquals("2024-03-01 2024-03-31 1,000 -80 -120", text(q, R.id.tvDateS) + " " + text(q, R.id.tvDateE) + " " + amounts(q));

		// the filters of the advanced panel
		click(q, R.id.btnAdvQuery);
		// Setting the type spinner to revenue leaves only the Salary entry of 1,000.
		select(q, R.id.spType, q.getString(R.string.revenue));
		click(q, R.id.btnAdvComplete);
		assertEquals("1,000", amounts(q));
		click(q, R.id.btnAdvQuery);
		select(q, R.id.spType, q.getString(R.string.all));
		// Row 1 of the category choices narrows the list to the two Food entries.
		pick(q, R.id.btnCat, 1);
		click(q, R.id.btnAdvComplete);
		assertEquals("-80 -120", amounts(q));
		click(q, R.id.btnAdvQuery);
		pick(q, R.id.btnItem, 1);		// an item or account pick queries at once
		assertEquals("-80 -120", amounts(q));
		pick(q, R.id.btnAcc, 1);
		assertEquals("-80 -120", amounts(q));
		// The project filter keeps only the entry tagged Trip, -120.
		pick(q, R.id.btnProject, 1);
		click(q, R.id.btnAdvComplete);
		assertEquals("-120", amounts(q));

		click(q, R.id.btnAdvQuery);
		// Row 0 drops the project and category filters again, so all three entries come back.
		pick(q, R.id.btnProject, 0);
		pick(q, R.id.btnCat, 0);
		select(q, R.id.spCury, "(USD)");
		// Worked at 30.5: 1,000 / 30.5 = 32.8 shows as 33, -80 / 30.5 = -2.6 as -3 and -120 / 30.5
		// = -3.9 as -4. The total 800 / 30.5 = 26.2 shows as 26.
		click(q, R.id.btnAdvComplete);
		// amounts in the account's currency, converted to the chosen one (30.5 TWD a dollar)
		assertEquals("1,000 (33) -80 (-3) -120 (-4)", amounts(q));
		assertEquals("26", text(q, R.id.tv2));

		((EditText) q.findViewById(R.id.txtQuery)).setText("Cafe");
		// Enter in the search box runs the query at once; only the entry with the store Cafe
		// matches.
		q.findViewById(R.id.txtQuery).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppHarness.idle();
		assertEquals("-80 (-3)", amounts(q));
	}

	@Test
	public void sums_by_each_type_and_date_ranges() {
		query q = open(R.string.qry_erm_data);
		// Entries without a place or a project share one group with an empty name, 1,000 - 80 =
		// 920. Without a store only Salary is left, at 1,000.
		String[][] sums = {
			{ "catalog", "Food = -200 (100.0%)", "Pay = 1,000 (100.0%)" },
			{ "item", "Food/Lunch = -200 (100.0%)", "Pay/Salary = 1,000 (100.0%)" },
			{ "place", " = 920", "Station = -120" },
			{ "store", " = 1,000", "Cafe = -80", "Deli = -120" },
			{ "project", " = 920", "Trip = -120" },
			{ "day", "05 = -120", "20 = -80", "25 = 1,000" },
			{ "month", "03 = 800" },
			{ "year", "2024 = 800" },
		};
		// The first cell of each row names a sum type by its string resource name, looked up with
		// getIdentifier; the cells after it are the expected group rows in order.
		for (String[] s : sums) {
			select(q, R.id.spSum, q.getString(q.getResources().getIdentifier(s[0], "string", q.getPackageName())));
			click(q, R.id.btnQuery);
			assertEquals(s[0], Arrays.asList(s).subList(1, s.length), groups(q));
			// The grand total stays 800 whatever the grouping.
			assertEquals(s[0], "800", text(q, R.id.tv2));
		}
		// In these sum views the expense shows without its sign, unlike the -200 of the entry
		// list.
		assertEquals("Income: 1,000 Expense: 200", text(q, R.id.tv3) + " " + text(q, R.id.tv4));

		// a budget month starting on the 25th; the current month starts in the last one before the 25th
		my.set_conf("bgt_day", "25");
		select(q, R.id.spSum, q.getString(R.string.all));
		click(q, R.id.btnNext);
		Calendar now = Calendar.getInstance();
		// The expected range depends on today's date, so the test reads the clock instead of
		// fixing the result.
		boolean before = now.get(Calendar.MONTH) == Calendar.APRIL && now.get(Calendar.DAY_OF_MONTH) < 25;
		assertEquals(before ? "2024-03-25 2024-04-24" : "2024-04-25 2024-05-24", text(q, R.id.tvDateS) + " " + text(q, R.id.tvDateE));
		// the whole year from the month picker
		click(q, R.id.btnDate);
		// The month picker opens as a popup window; its view tagged "-1" chooses the whole year.
		View pop = Shadows.shadowOf(q.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewWithTag("-1").performClick();
		AppHarness.idle();
		assertEquals("2024-01-01 2024-12-31 -50 1,000 -80 -120", text(q, R.id.tvDateS) + " " + text(q, R.id.tvDateE) + " " + amounts(q));
		// The year holds all four entries: -50 + 1,000 - 80 - 120 = 750.
		assertEquals("750", text(q, R.id.tv2));
	}

	@Test
	public void table_and_calendar_views() {
		// qry_style 1 switches the report to the table view before the screen opens.
		my.set_conf("qry_style", "1");
		query q = open(R.string.qry_erm_data);
		TableLayout t = (TableLayout) q.findViewById(R.id.tableQuery);
		assertEquals(5, t.getChildCount());		// titles, total, 3 entries
		String row = "";
		// Child 2 is the first entry row, the newest one; cells 1 to 6 hold its type, day, amount,
		// category, item and account.
		ViewGroup first = (ViewGroup) t.getChildAt(2);
		for (int i = 1; i < 7; i++) row += ((TextView) first.getChildAt(i)).getText() + "|";
		assertEquals("Income|03-25|1,000|Pay|Salary|Cash|", row);

		click(q, R.id.btnToggleCald);
		// In the calendar, tv1 shows balance, income and expense, and each day cell is tagged with
		// its date plus ":price".
		assertEquals("Balance: 800 Inc.: 1,000 Exp.: 200", text(q, R.id.tv1));
		assertEquals("0\n80", ((TextView) t.findViewWithTag("2024-03-20:price")).getText().toString());
		// a day of the calendar lists its entries
		t.findViewWithTag("2024-03-20").performClick();
		AppHarness.idle();
		// Tapping a day narrows the range to that single day.
		assertEquals("2024-03-20 2024-03-20 -80", text(q, R.id.tvDateS) + " " + text(q, R.id.tvDateE) + " " + amounts(q));
	}

	@Test
	public void saves_a_query_as_template_runs_it_and_steps_through_history() {
		// is_query_back turns on the query history that the back key uses further down.
		my.set_conf("is_query_back", "T");
		query q = open(R.string.qry_erm_data);
		click(q, R.id.btnAdvQuery);
		pick(q, R.id.btnCat, 1);
		click(q, R.id.btnAdvComplete);
		select(q, R.id.spSum, q.getString(R.string.catalog));
		click(q, R.id.btnQuery);
		assertEquals(Arrays.asList("Food = -200 (100.0%)"), groups(q));

		menu(q, R.string.save2tpl);
		// The name dialog's view is the name field; confirming stores the query in APP_MAP with
		// the table name in map_name_02.
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(ad).getView()).setText("Food sums");
		confirm();
		assertEquals("ERM_DATA", AppHarness.val("select map_name_02 from APP_MAP where map_id = ? and map_val = ?", my.MAP_ID_QRY_TEMPLATE, "Food sums"));

		click(q, R.id.btnAdvQuery);
		// Clearing the filter and the sum type shows all three entries, so the template run below
		// has both to restore.
		pick(q, R.id.btnCat, 0);
		click(q, R.id.btnAdvComplete);
		select(q, R.id.spSum, q.getString(R.string.all));
		click(q, R.id.btnQuery);
		assertEquals("1,000 -80 -120", amounts(q));

		menu(q, R.string.tpl_list);
		// Running the template brings back the Food filter and the category sum.
		choose("Food sums");
		assertEquals(Arrays.asList("Food = -200 (100.0%)"), groups(q));

		// the query history: back steps to the last query, the menu's next page forward again
		click(q, R.id.btnNext);
		// Next on the restored query gives the Food sum of the following month, -50.
		assertEquals(Arrays.asList("Food = -50 (100.0%)"), groups(q));
		q.onBackPressed();
		AppHarness.idle();
		assertEquals(Arrays.asList("Food = -200 (100.0%)"), groups(q));
		assertEquals("2024-03-01", text(q, R.id.tvDateS));
		menu(q, R.string.next_page);
		assertEquals(Arrays.asList("Food = -50 (100.0%)"), groups(q));
		assertEquals("2024-04-01", text(q, R.id.tvDateS));
	}

	@Test
	public void charts_zoom_labels_drill_down_and_save() throws Exception {
		// With is_chart_zoom set, the zoom buttons become visible when the chart is shown.
		my.set_conf("is_chart_zoom", "T");
		query q = open(R.string.qry_erm_data);
		click(q, R.id.btnChart);
		assertEquals(View.VISIBLE, q.findViewById(R.id.chart_act).getVisibility());
		assertEquals(View.GONE, q.findViewById(R.id.elvData).getVisibility());
		// the setting shows the zoom buttons; what they do is the chart library's
		assertEquals(View.VISIBLE, q.findViewById(R.id.btnZoomIn).getVisibility());
		// The pie renderer is reached by reflection through the fields m_chart and pie_renderer,
		// so the label toggle can be checked on the renderer itself.
		DefaultRenderer r = ReflectionHelpers.getField(ReflectionHelpers.getField(q, "m_chart"), "pie_renderer");
		assertTrue(r.isShowLabels());
		click(q, R.id.btnChartLabel);
		assertFalse(r.isShowLabels());

		menu(q, R.string.save_chart);
		// The saved chart lands in the export folder as a .JPG file.
		assertNotNull(exported(".JPG"));

		// a bar chart from the chart settings; a tap on the bar of Pay lists its entries
		q.findViewById(R.id.btnChart).performLongClick();
		AppHarness.idle();
		View pop = Shadows.shadowOf(q.getApplication()).getLatestPopupWindow().getContentView();
		((RadioButton) pop.findViewById(R.id.rbBar)).setChecked(true);
		// Completing the popup applies the bar chart chosen with the radio button.
		pop.findViewById(R.id.btnComplete).performClick();
		AppHarness.idle();
		click(q, R.id.btnChartClick);
		// Value index 1 is the Pay bar. The tap leaves the chart, with its toggle unchecked, and
		// lists Pay's entry alone.
		tap_chart(chart(q), 1);
		assertFalse(((ToggleButton) q.findViewById(R.id.btnChart)).isChecked());
		assertEquals("1,000", amounts(q));
	}

	@Test
	public void exports_the_list_and_mails_one_entry() throws Exception {
		query q = open(R.string.qry_erm_data);
		menu(q, R.string.export);
		// The exported file name starts with the table name.
		File f = exported(".csv");
		assertTrue(f.getName().startsWith("ERM_DATA."));
		// The file is read as BIG5. It has five lines: a header, the three entries and a total
		// row.
		String csv = new String(Files.readAllBytes(f.toPath()), "BIG5");
		String[] lines = csv.split("\n");
		assertEquals(5, lines.length);
		assertTrue(lines[0].startsWith("Type,Date,Amount,Category,Item,Account,Invoice,Place,Store,Description,Project,VAL_01"));
		assertTrue(lines[2].startsWith("Expense,2024-03-20,-80,Food,Lunch,Cash,,,Cafe,,,"));
		// The total row holds income, expense and balance as plain numbers: 1000.0, -200.0 and
		// 800.0.
		assertTrue(lines[4].startsWith("Total,1000.0,-200.0,800.0,"));

		tap(q, 1, 0);
		// Group 1 is the middle day, whose only entry is the -80 at Cafe; its row menu offers
		// send_data.
		choose(String.valueOf(R.string.send_data));
		// Sending starts a chooser whose EXTRA_INTENT is the ACTION_SEND mail; the mail body shows
		// the amount without its sign, 80.0.
		Intent chooser = Shadows.shadowOf(q).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("dordetec: " + q.getString(R.string.erm_data), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Date: 2024-03-20\nAmount: 80.0\nCategory: Food\n"));

		// a category sum: a row holds as many values as the header
		select(q, R.id.spSum, q.getString(R.string.catalog));
		menu(q, R.string.export);
		lines = new String(Files.readAllBytes(exported(".csv").toPath()), "BIG5").split("\n");
		assertEquals("No,Category,Expense,Income,Balance", lines[0]);
		// A limit of -1 keeps trailing empty fields, so the count of 5 holds even when the last
		// values are empty.
		assertEquals(5, lines[1].split(",", -1).length);
	}

	@Test
	public void opens_splits_and_deletes_an_entry() throws Exception {
		// 03-05 split into two lines
		dordetec.db.db.execSQL("update ERM_DATA set is_active = 'I' where sn = -1");
		// The parent at sn -1 (120) is marked I, and two lines marked L point at it through
		// INV_RSN: 70 + 50 = 120.
		entry("2024-03-05", lunch, "70", "IS_ACTIVE", "L", "INV_RSN", "-1");
		entry("2024-03-05", lunch, "50", "IS_ACTIVE", "L", "INV_RSN", "-1");
		query q = open(R.string.qry_erm_data);

		tap(q, 1, 0);
		// The entry dialog's View button opens erm_data; the test finishes that screen at once and
		// checks the static m_map it was given.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnView).performClick();
		AppHarness.idle();
		AppHarness.next(q, erm_data.class).finish();
		assertEquals("{mode=view, template=T, mny_date=2024-03-20, sn=-2}", String.valueOf((Object) ReflectionHelpers.getStaticField(erm_data.class, "m_map")));

		tap(q, 2, 0);
		choose(String.valueOf(R.string.erm_split_data));
		// The split view lists only the parent's lines; back returns to the three entries.
		assertEquals("-70 -50", amounts(q));
		q.onBackPressed();
		AppHarness.idle();
		assertEquals("1,000 -80 -120", amounts(q));
		tap(q, 2, 0);
		choose(String.valueOf(R.string.erm_split));
		AppHarness.next(q, erm_data.class).finish();
		// erm_split opens the parent in update mode with is_split set.
		assertEquals("{mode=upd, template=T, mny_date=2024-03-05, is_split=T, sn=-1}", String.valueOf((Object) ReflectionHelpers.getStaticField(erm_data.class, "m_map")));
		tap(q, 2, 0);
		choose(String.valueOf(R.string.split_del));
		confirm();
		// Deleting the split sets the parent back to T and both lines to F; sorting by sn
		// descending lists the parent first.
		assertEquals("T F F", AppHarness.val("select group_concat(is_active, ' ') from (select is_active from ERM_DATA where sn = -1 or inv_rsn = -1 order by sn desc)"));

		tap(q, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDel).performClick();
		AppHarness.idle();
		// The delete confirmation shows the entry's fields, here its store.
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Store: Cafe"));
		confirm();
		// Deletion marks the row F instead of removing it, and the amount goes back to the account
		// balance.
		assertEquals("F", AppHarness.val("select is_active from ERM_DATA where sn = -2"));
		assertEquals("830", AppHarness.val("select bank_mny from ACM_INFO where sn = ?", "" + cash));		// 750 + 80 back
		assertEquals("1,000 -120", amounts(q));
	}

	@Test
	public void every_report_lists_what_was_entered() {
		// Adds a numeric field VAL_01, titled Kcal and summed, for the item Lunch; the entry at sn
		// -1 then gets 600.
		ins("APP_FIELD", "APP_ID", "" + lunch, "FIELD_NAME", "VAL_01", "FIELD_TITLE", "Kcal", "FIELD_TYPE", "num", "IS_2", "T", "SUM_TYPE", "sum", "I_ORDER", "1");
		dordetec.db.db.execSQL("update ERM_DATA set val_01 = '600' where sn = -1");
		// A row marked P with a TPL_NAME, listed by the template report below.
		entry("2024-01-01", lunch, "90", "IS_ACTIVE", "P", "TPL_NAME", "Usual lunch");
		int bank = ins("ACM_INFO", "ACC_NAME", "Bank", "ACC_TYPE", "20", "ACC_CURY", "TWD", "BANK_MNY", "500", "IS_COUNT", "T");
		// A transfer of 300 from Bank to Cash; the next ACM_DATA row buys one unit of 2330 for 500
		// into Broker.
		ins("ACM_DATA", "ACC_ID_SRC", "" + bank, "ACC_ID_DES", "" + cash, "MNY_DATE", "2024-03-10", "MNY_PRICE", "300", "MNY_PRICE_IN", "300", "INV_STATUS", "-1");
		int stk = ins("ACM_INFO", "ACC_NAME", "Broker", "ACC_TYPE", my.ACC_TYPE_STOCK, "ACC_CURY", "TWD", "BANK_MNY", "0", "IS_COUNT", "T");
		ins("APP_STOCK", "STK_CODE", "2330", "STK_NAME", "TSMC", "PRICE", "600");
		ins("ACM_DATA", "ACC_ID_SRC", "" + bank, "ACC_ID_DES", "" + stk, "MNY_DATE", "2024-03-08", "MNY_PRICE", "500", "MNY_PRICE_IN", "500",
				"INV_NO", "2330", "INV_PRICE", "500", "INV_QTY", "1", "INV_STATUS", "0");
		ins("APP_MAP", "MAP_ID", my.MAP_ID_BATCH + ".ERM_DATA", "MAP_VAL", "-3", "MAP_NAME_01", "M");
		query q = open(R.string.qry_acm_info);
		// The balances of Cash, Bank and Broker in that order.
		assertEquals("750 500 599", amounts(q));
		q = open(R.string.qry_acm_data);
		assertEquals("Bank -> Cash|Bank -> Broker", field(q, "V_1", "|"));
		assertEquals("300 500", amounts(q));
		q = open(R.string.qry_erm_acm);
		// The mixed report lists the month's entries and both transfers, newest day first.
		assertEquals("1,000 -80 300 500 -120", amounts(q));
		q = open(R.string.qry_analysis);
		// The analysis groups the month's two Lunch entries with their Kcal values and shows the
		// amounts without sign.
		assertEquals(Arrays.asList("2024-03-05 (Tue) = 120", "2024-03-20 (Wed) = 80"), groups(q));
		assertEquals("Kcal: 600.00|Kcal: 0.00", field(q, "V_1", "|"));
		q = open(R.string.qry_app_stock);
		// Worked: a gain of 99 on the cost of 500 is 99 / 500 = 19.8%.
		assertEquals(Arrays.asList("TSMC (2330) (1) = 599 (99)"), groups(q));
		assertTrue(field(q, "V_4", "|").startsWith("Quantity: 1 Gain/loss: 99 (19.8%)"));
		click(q, R.id.btnAdvQuery);
		// Filtering to completed holdings leaves no rows for the one purchase.
		select(q, R.id.spStock, q.getString(R.string.inv_complete));
		click(q, R.id.btnAdvComplete);
		assertEquals("", amounts(q));
		q = open(R.string.qry_app_cury);
		assertEquals("1.000 30.500 4.300 3.900 0.210 33.500", amounts(q));
		q = open(R.string.qry_batch_run);
		// The batch map points at sn -3, the Salary entry, so the batch report shows it.
		assertTrue(field(q, "V_4", "|").contains("Amount: 1,000\nPay / Salary"));
		q = open(R.string.qry_template);
		// The template row shows its amount of 90 as an expense.
		assertEquals("-90", amounts(q));
		assertTrue(field(q, "V_3", "|").startsWith("Template: Usual lunch"));
	}

	@Test
	public void refreshes_exchange_rates_from_the_server() {
		// a user registered on the server, its first sync done; then the server's rates change
		dordetec h = AppHarness.registered("rates", "pw");
		AppHarness.server().put_cury("TWD", 1);
		AppHarness.server().put_cury("USD", 31.25);
		h.open_form(R.string.qry_app_cury);
		query q = AppHarness.next(h, query.class);
		// Before the sync the list still shows the local USD rate of 30.500, not the server's
		// 31.25.
		assertTrue(groups(q).contains("(USD) " + AppHarness.val("select map_name_02 from APP_MAP where map_id = 'ACM.ACC_CURY' and map_val = 'USD'") + " = 30.500"));

		click(q, R.id.btnMenu);
		// The Sync button of the menu dialog fetches the server's rates; afterwards APP_CURY holds
		// 31.25 and the list is queried again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSync).performClick();
		AppHarness.idle();
		assertEquals("31.25", AppHarness.val("select cash_in from APP_CURY where cury_code = 'USD'"));
		assertEquals("1.000 31.250", amounts(q));
	}
}
