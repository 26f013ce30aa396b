package com.dordetec;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErmBgtTest {
	/** Two expense categories with one item each, and an account, as a sync leaves them. */
	static void seed() {
		String[] sql = {
			"insert into APP_CAT (sn, is_active, upd_usn, app_id, cat_type, cat_name, i_order) values (1, 'T', 100, 'erm_data', '0', 'Food', 1)",
			"insert into APP_CAT (sn, is_active, upd_usn, app_id, cat_type, cat_name, i_order) values (2, 'T', 100, 'erm_data', '0', 'Fun', 2)",
			"insert into APP_ITEM (sn, is_active, upd_usn, app_id, cat_id, item_name, i_order) values (11, 'T', 100, 'erm_data', 1, 'Lunch', 1)",
			"insert into APP_ITEM (sn, is_active, upd_usn, app_id, cat_id, item_name, i_order) values (21, 'T', 100, 'erm_data', 2, 'Film', 1)",
			"insert into ACM_INFO (sn, is_active, upd_usn, acc_name, acc_type, bank_mny) values (1, 'T', 100, 'Cash', '1', 5000)" };
		for (String s : sql)
			dordetec.db.db.execSQL(s);
	}

	static void spend(int sn, int item, String date, double price) {
		dordetec.db.db.execSQL("insert into ERM_DATA (sn, is_active, upd_usn, acc_id, item_id, mny_date, mny_price) values (?, 'T', 100, 1, ?, ?, ?)",
				new Object[]{ sn, item, date, price });
	}

	static double num(String sql, String... args) {
		android.database.Cursor c = dordetec.db.db.rawQuery(sql, args);
		assertTrue(sql, c.moveToFirst());
		double d = c.getDouble(0);
		c.close();
		return d;
	}

	/** The budget field of a category, focused by a tap and typed into. */
	static EditText type(erm_bgt b, String cat, String val) {
		EditText et = (EditText) ((TableLayout) b.findViewById(R.id.tabQuery)).findViewWithTag(cat);
		et.requestFocus();
		et.setText(val);
		return et;
	}

	static TextView cell(erm_bgt b, int table, int row, int col) {
		return (TextView) ((TableRow) ((TableLayout) b.findViewById(table)).getChildAt(row)).getChildAt(col);
	}

	/** The header: titles, then budget totals (last, this period), spending and balance. */
	static String total(erm_bgt b, int row, int col) {
		return cell(b, R.id.tabHeader, row, col).getText().toString();
	}

	static String texts(View v) {
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				s += texts(((android.view.ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void budget_set_compared_with_spending_and_shown_on_home() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		seed();
		String today = my.my_date_cur();
		spend(-1, 11, today, 800);
		act.open_form(R.string.erm_bgt);
		Intent open = Shadows.shadowOf(act).peekNextStartedActivity();
		erm_bgt b = AppHarness.next(act, erm_bgt.class);

		type(b, "1", "3000");
		type(b, "2", "1200");
		b.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();

		String mon = "bgt_" + today.substring(5, 7);
		assertEquals(3000, num("select " + mon + " from ERM_BGT where cat_id = 1 and bgt_year = ? and upd_usn = 100", today.substring(0, 4)), 0);
		assertEquals(3000, num("select bgt_00 from ERM_BGT where cat_id = 1"), 0);
		assertEquals("4200", total(b, 1, 2));

		// spending: the toggle adds spending and balance rows; a cell opens the query of its category
		b.findViewById(R.id.tbERM).performClick();
		AppHarness.idle();
		assertEquals("800", total(b, 2, 2));
		assertEquals("3400", total(b, 3, 2));
		TextView spent = cell(b, R.id.tabQuery, 1, 2);
		assertEquals("800", spent.getText().toString());
		spent.performClick();
		String shown = texts(AppHarness.next(b, query.class).getWindow().getDecorView());
		assertTrue(shown, shown.contains(my.my_date_period(Calendar.getInstance(), true, false) + "|")
				&& shown.contains(my.my_date_period(Calendar.getInstance(), false, false) + "|"));

		// back on the home screen the status line tells the month's budget and what is left of it, and the gauge shows
		my.set_conf("show_bgt_home", "T");
		b.exit();
		assertTrue(b.isFinishing());
		Shadows.shadowOf(act).receiveResult(open, Shadows.shadowOf(b).getResultCode(), null);
		// Robolectric's ViewAnimator shadow keeps its own displayed child, so both views of the switcher are read
		TextSwitcher ts = (TextSwitcher) act.findViewById(R.id.status);
		String status = ((TextView) ts.getChildAt(0)).getText() + "|" + ((TextView) ts.getChildAt(1)).getText();
		assertTrue(status, status.contains("4,200") && status.contains("3,400"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.img).getVisibility());
	}

	static void menu(erm_bgt b, int item) {
		java.util.Map<String, String> m = new java.util.HashMap<String, String>();
		m.put("SN", String.valueOf(item));
		b.mMenuListener.valueCompleted(m);
		AppHarness.idle();
	}

	@Test
	public void carry_over_revision_and_year_budget() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		seed();
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, 1);
		last.add(Calendar.MONTH, -1);
		String lm = my.my_date(last);
		dordetec.db.db.execSQL("insert into ERM_BGT (sn, is_active, upd_usn, cat_id, bgt_type, bgt_year, bgt_month, bgt_" + lm.substring(5, 7) + ") values (-1, 'T', 100, 1, 'C', ?, '', 500)",
				new Object[]{ lm.substring(0, 4) });
		spend(-1, 11, lm, 420);
		act.open_form(R.string.erm_bgt);
		erm_bgt b = AppHarness.next(act, erm_bgt.class);
		assertEquals("500", total(b, 1, 1));

		// copy: this period takes last period's budgets
		menu(b, R.string.copy_bgt);
		assertEquals("500", total(b, 1, 2));

		// transfer: last period's budget left over (500 - 420) is added to what is typed
		b.findViewById(R.id.tbERM).performClick();
		AppHarness.idle();
		type(b, "1", "300");
		menu(b, R.string.transfer_bgt);
		assertEquals("380.0", cell(b, R.id.tabQuery, 0, 2).getText().toString());
		assertEquals("380", total(b, 1, 2));

		// unsaved revision: leaving asks first, and "no" stays
		b.onBackPressed();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing() && !b.isFinishing());
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		b.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		String mon = my.my_date_cur().substring(5, 7), year = my.my_date_cur().substring(0, 4);
		assertEquals(380, Double.parseDouble(my.get_budget(Integer.parseInt(year), "C", Integer.parseInt(mon), Integer.parseInt(mon)).get("1")), 0);

		// the whole year ("00"): its budget is spread evenly over the twelve months
		b.findViewById(R.id.btnDate).performClick();
		Shadows.shadowOf(b.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("00").performClick();
		AppHarness.idle();
		assertTrue(((TextView) b.findViewById(R.id.btnDate)).getText().toString().startsWith(year + " "));
		type(b, "2", "1200");
		b.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		assertEquals(1200, num("select bgt_00 from ERM_BGT where cat_id = 2 and bgt_year = ?", year), 0);
		assertEquals(100, Double.parseDouble(my.get_budget(Integer.parseInt(year), "C", 3, 3).get("2")), 0);
		assertEquals(1200, Double.parseDouble(my.get_budget(Integer.parseInt(year), "C", 1, 12).get("2")), 0);
	}

	/** The budget screen of a logged-in user over the seeded categories. */
	static erm_bgt open_seeded() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		seed();
		act.open_form(R.string.erm_bgt);
		return AppHarness.next(act, erm_bgt.class);
	}

	@Test
	public void back_right_after_typing_asks_before_closing() {
		erm_bgt b = open_seeded();

		// the field still has focus when back is pressed: the typed value is an unsaved revision all the same
		type(b, "1", "3000");
		b.onBackPressed();
		assertFalse("closed without asking", b.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void whole_year_budget_of_next_year_saved_as_year_after_date_popup_cancelled() {
		erm_bgt b = open_seeded();
		b.findViewById(R.id.btnDate).performClick();
		Shadows.shadowOf(b.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("00").performClick();
		AppHarness.idle();

		// the next year stays the whole year, also once the date popup is opened and cancelled
		b.findViewById(R.id.btnNext).performClick();
		AppHarness.idle();
		b.findViewById(R.id.btnDate).performClick();
		Shadows.shadowOf(b.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnMonthCancel).performClick();
		type(b, "1", "2400");
		b.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		String next = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
		assertEquals(2400, num("select bgt_00 from ERM_BGT where cat_id = 1 and bgt_year = ?", next), 0);
		// spread over the twelve months, not the whole year written into February
		assertEquals(200, num("select bgt_02 from ERM_BGT where cat_id = 1 and bgt_year = ?", next), 0);
	}
}
