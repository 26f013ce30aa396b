package com.dordetec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErmDataTest {
	private static void exec(String sql, Object... args) {
		dordetec.db.db.execSQL(sql, args);
	}

	private static String val(String sql, String... args) {
		Cursor c = dordetec.db.db.rawQuery(sql, args);
		String s = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		c.close();
		return s;
	}

	private static String row(String sql, String... args) {
		Cursor c = dordetec.db.db.rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.isNull(i) ? "" : c.getString(i));
			sb.append(";");
		}
		c.close();
		return sb.toString();
	}

	private static final String FIX = "insert into %s (sn, is_active, rec_time, upd_time, rec_usn, upd_usn, %s) values (?, 'T', '2020-01-01 00:00:00', '2020-01-01 00:00:00', 100, 100, %s)";

	/** A user with a TWD cash account, a USD account and expense and revenue categories (accounts and categories are other jobs' screens). */
	private static dordetec user() {
		dordetec home = AppHarness.logged_in("ann", "pw");
		String acc = String.format(FIX, "ACM_INFO", "acc_name, acc_type, bank_mny, acc_cury", "?, '10', ?, ?");
		exec(acc, 1, "Cash", 1000, "TWD");
		exec(acc, 2, "Dollars", 100, "USD");
		String cat = String.format(FIX, "APP_CAT", "app_id, cat_type, cat_name, i_order", "'erm_data', ?, ?, ?");
		exec(cat, 10, "0", "Food", 1);
		exec(cat, 20, "0", "Travel", 2);
		exec(cat, 30, "1", "Salary", 1);
		String item = String.format(FIX, "APP_ITEM", "app_id, cat_id, item_name, i_order", "'erm_data', ?, ?, ?");
		exec(item, 11, 10, "Lunch", 1);
		exec(item, 12, 10, "Dinner", 2);
		exec(item, 21, 20, "Bus", 1);
		exec(item, 31, 30, "Pay", 1);
		exec(String.format(FIX, "APP_FIELD", "app_id, field_name, field_title, field_type, i_order", "'21', 'VAL_01', 'Seat', 'text', 1"), 50);
		return home;
	}

	private static erm_data open(dordetec home) {
		home.open_form(R.string.erm_data);
		return AppHarness.next(home, erm_data.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView()).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks the entry with this title from the latest list dialog (the QuickAction stand-in, a menu). */
	private static void choose(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (((TextView) a.getView(i, null, d.getListView())).getText().toString().equals(title)) {
				shadowOf(d).clickOnItem(i);
				AppHarness.idle();
				return;
			}
		fail("no " + title);
	}

	/** Keys pressed on the calculator dialog, then complete. */
	private static void calc(String keys) {
		Dialog d = dialog();
		for (char k : keys.toCharArray()) d.findViewById(R.id.calculator).findViewWithTag(String.valueOf(k)).performClick();
		d.findViewById(R.id.btn_complete).performClick();
	}

	@Test
	public void records_an_entry_from_home_and_books_it() {
		dordetec home = user();
		erm_data e = open(home);
		assertEquals("Food / Lunch", text(e.getWindow().getDecorView(), R.id.btnCatItem));
		View v = e.getWindow().getDecorView();

		// category and item through cat_pick
		v.findViewById(R.id.btnCatItem).performClick();
		Dialog cp = dialog();
		cp.findViewById(R.id.rlCat).findViewWithTag("20").performClick();
		cp.findViewById(R.id.rlItem).findViewWithTag("21").performClick();
		cp.findViewById(R.id.btnCIComplete).performClick();
		assertEquals("Travel / Bus", text(v, R.id.btnCatItem));

		// the USD account brings its rate against TWD
		((Spinner) v.findViewById(R.id.spAcc)).setSelection(1);
		AppHarness.idle();
		assertEquals("30.500", text(v, R.id.txtRate));

		// price through the calculator
		v.findViewById(R.id.btnPriceSel).performClick();
		calc("12+3=");
		assertEquals("15.0", text(v, R.id.txtPrice));

		// place through its history list: add "Taipei" to it and pick it
		v.findViewById(R.id.btnPlaceSel).performClick();
		data_pick dp = (data_pick) dialog();
		ListView lv = (ListView) dp.findViewById(R.id.lvData);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		choose(e.getString(R.string.add));
		AlertDialog in = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(in).getView()).setText("Taipei");
		in.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		shadowOf(lv).performItemClick(0);
		assertEquals("Taipei", text(v, R.id.txtPlace));

		// an extra field of the item
		v.findViewById(R.id.btnMISC).performClick();
		dp = (data_pick) dialog();
		((EditText) dp.findViewById(R.id.tabQuery).findViewWithTag("VAL_01")).setText("12A");
		dp.findViewById(R.id.btnComplete).performClick();

		type(v, R.id.txtStore, "Station");
		type(v, R.id.txtDesc, "ticket");
		type(v, R.id.txtProject, "trip");
		type(v, R.id.txtInv, "1234");
		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		assertEquals(e.getString(R.string.upd_comp), toast());
		assertEquals(my.my_date_cur() + "|2|21|15|ticket|zzzz1234|Taipei|Station|12A|30.5|trip;", row("select mny_date, acc_id, item_id, mny_price, mny_desc, mny_invoice,"
				+ " mny_place, mny_store, val_01, ex_rate, project from ERM_DATA where is_active = 'T'"));
		// booked on the USD account only, through DATA_TRANS
		assertEquals("erm_data|2|-15|F;", row("select app_id, acc_id, price, is_sync from DATA_TRANS where data_sn = (select sn from ERM_DATA)"));
		assertEquals("1|1000;2|85;", row("select sn, bank_mny from ACM_INFO order by sn"));
		assertEquals("Taipei", val("select map_val from APP_MAP where map_id = 'P_PLACE' and upd_usn = 100"));
		// the form is blank for the next entry
		assertEquals("", text(v, R.id.txtPrice));
		assertEquals("", text(v, R.id.txtPlace));
	}
}
