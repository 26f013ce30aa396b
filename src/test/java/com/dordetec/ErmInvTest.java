/*
 * Robolectric tests of the invoice prize screen: helpers write prize numbers into ERM_INVOICE
 * under the draw month and invoice numbers into ERM_DATA, open the screen through open_form, and
 * read its winners table row by row. Every date comes from draw(), so seeded rows and expected
 * titles share one period: the two months before the draw month.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ErmInvTest {
	/** The draw the screen opens on (this month, or the next when it is even) and its period's first day. */
	static Calendar draw() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar months count from 0, so odd MONTH values are even calendar months. In April (3)
		// the draw becomes 1 May; in March (2) it stays 1 March.
		if (c.get(Calendar.MONTH) % 2 == 1)
			c.add(Calendar.MONTH, 1);
		return c;
	}

	/**
	 * With a May draw, 2 gives 1 March and 1 gives 1 April, the period's two months; 3 gives 1
	 * February, which is outside the period.
	 */
	static String period_day(int months_before) {
		Calendar c = draw();
		c.add(Calendar.MONTH, -months_before);
		return my.my_date(c);
	}

	static void inv_no(String level, String no) {
		dordetec.db.db.execSQL("insert into ERM_INVOICE (sn, is_active, inv_date, inv_level, inv_no) values (1, 'T', ?, ?, ?)",
				new Object[]{ my.my_date(draw(), "yyyy.MM"), level, no });
	}

	static void entry(int sn, String date, String invoice) {
		dordetec.db.db.execSQL("insert into ERM_DATA (sn, is_active, upd_usn, acc_id, item_id, mny_date, mny_price, mny_invoice) values (?, 'T', 100, 1, 11, ?, 150, ?)",
				new Object[]{ sn, date, invoice });
	}

	static String row(erm_inv v, int r) {
		TableRow tr = (TableRow) ((TableLayout) v.findViewById(R.id.tabGot)).getChildAt(r);
		String s = "";
		// Each cell's text gets a trailing '|', so a winner reads like date|prize:
		// amount|number|150|. Winners start at row 1, because row 0 comes before them.
		for (int i = 0; i < tr.getChildCount(); i++)
			s += ((TextView) tr.getChildAt(i)).getText() + "|";
		return s;
	}

	static erm_inv open(dordetec act) {
		act.open_form(R.string.erm_inv);
		return AppHarness.next(act, erm_inv.class);
	}

	@Test
	public void winners_of_the_period_open_their_entry() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		ErmBgtTest.seed();
		inv_no("X", "12345678");
		inv_no("A", "87654321");
		inv_no("B", "11112222");
		// Only AB12345678 wins, since its last eight digits are the level X number.
		entry(-1, period_day(2), "AB12345678");
		entry(-2, period_day(1), "CD55555555");
		erm_inv v = open(act);

		String title = ((TextView) v.findViewById(R.id.title)).getText().toString();
		assertTrue(title, title.startsWith(period_day(2).substring(0, 7) + " ~ " + period_day(1).substring(0, 7)));
		assertTrue(title, title.endsWith(": 10,000,000"));
		assertEquals(2, ((TableLayout) v.findViewById(R.id.tabGot)).getChildCount());
		assertEquals(period_day(2) + "|" + v.getString(R.string.inv_x) + ": 10000000|AB12345678|150|", row(v, 1));

		// a tap on the winning row opens its entry for viewing
		((TableRow) ((TableLayout) v.findViewById(R.id.tabGot)).getChildAt(1)).getChildAt(2).performClick();
		erm_data e = AppHarness.next(v, erm_data.class);
		String shown = ErmBgtTest.texts(e.getWindow().getDecorView());
		assertTrue(shown, shown.contains("|AB12345678|") && shown.contains("|" + period_day(2) + " "));
	}

	@Test
	public void prize_levels_by_matching_tail() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		ErmBgtTest.seed();
		inv_no("X", "12345678");
		inv_no("A", "87654321");
		inv_no("A", "55556666");
		inv_no("B", "11112222");
		// several numbers in one entry, split on ',' or ';'; one before the period does not count
		entry(-1, period_day(2), "12345678,87654321,11112222,91112222");
		// Tails of the level B number 11112222 decide the lower prizes: 91112222 shares seven
		// digits, AA99112222 six, BB99912222 five, CC99992222 four and DD99999222 three.
		// EE99999922 shares only two and wins nothing.
		entry(-2, period_day(1), "AA99112222;BB99912222;CC99992222;DD99999222;EE99999922");
		// This entry is dated before the period, so its 12345678 is not counted a second time.
		entry(-3, period_day(3), "12345678");
		erm_inv v = open(act);

		String[][] won = {
			{ "12345678", v.getString(R.string.inv_x) + ": 10000000" },
			{ "87654321", v.getString(R.string.inv_a) + ": 2000000" },
			{ "11112222", v.getString(R.string.inv_b) + ": 200000" },
			{ "91112222", v.getString(R.string.inv_2) + ": 40000" },
			{ "AA99112222", v.getString(R.string.inv_3) + ": 10000" },
			{ "BB99912222", v.getString(R.string.inv_4) + ": 4000" },
			{ "CC99992222", v.getString(R.string.inv_5) + ": 1000" },
			{ "DD99999222", v.getString(R.string.inv_6) + ": 200" } };
		TableLayout got = (TableLayout) v.findViewById(R.id.tabGot);
		assertEquals(won.length + 1, got.getChildCount());
		for (int i = 0; i < won.length; i++)
			assertTrue(row(v, i + 1), row(v, i + 1).contains("|" + won[i][1] + "|" + won[i][0] + "|"));
		// The sum of the eight prizes is 10,000,000 + 2,000,000 + 200,000 + 40,000 + 10,000 +
		// 4,000 + 1,000 + 200 = 12,255,200.
		assertTrue(((TextView) v.findViewById(R.id.title)).getText().toString().endsWith(": 12,255,200"));

		// without both grand and first prize numbers there is nothing to match
		dordetec.db.db.execSQL("delete from ERM_INVOICE where inv_level = 'B'");
		v.findViewById(R.id.btnNext).performClick();
		v.findViewById(R.id.btnLast).performClick();
		AppHarness.idle();
		assertEquals(0, got.getChildCount());
	}

	@Test
	public void numbers_fetched_from_the_server() throws Exception {
		dordetec act = AppHarness.registered("erm_inv_user", "pw");
		String period = my.my_date(draw(), "yyyy.MM");
		AppHarness.server().put_inv_no(period, "A", "87654321");
		AppHarness.server().put_inv_no(period, "B", "11112222");
		erm_inv v = open(act);
		// Nothing is stored locally yet, so the query table's first data row shows no_inv.
		assertEquals(v.getString(R.string.no_inv), ((TextView) ((TableRow) ((TableLayout) v.findViewById(R.id.tabQuery)).getChildAt(1)).getChildAt(0)).getText().toString());

		Map<String, String> m = new HashMap<String, String>();
		// A map shaped like a menu item, with SN holding the resource id as text, chooses the
		// inv_sync item.
		m.put("SN", String.valueOf(R.string.inv_sync));
		v.mMenuListener.valueCompleted(m);
		AppHarness.idle();
		// The fetched level A number is now stored under the draw month.
		assertEquals(87654321, ErmBgtTest.num("select inv_no from ERM_INVOICE where inv_date = ? and inv_level = 'A'", period), 0);

		// the screen shows them once the period is loaded again ("this month" in the month picker)
		v.findViewById(R.id.btnDate).performClick();
		Shadows.shadowOf(v.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnThisMonth).performClick();
		AppHarness.idle();
		String shown = ErmBgtTest.texts(v.findViewById(R.id.tabQuery));
		// Level B is expected to show as 11112 222, split after its fifth digit.
		assertTrue(shown, shown.contains("|87654321|") && shown.contains("|11112 222|"));
	}
}
