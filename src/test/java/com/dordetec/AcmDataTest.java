/*
 * Tests of the acm_data form: transfers between accounts, stock trades with fees and profit or
 * loss, fee settings, card payment, attached images and drafts. Every test begins with user(),
 * which logs in and writes account, category and item rows through the FIX template. The helpers
 * then act as the user does: selecting spinners, typing and leaving fields, picking dates and
 * pressing buttons. Results are read back with SQL on ACM_INFO, ACM_DATA, ERM_DATA and other
 * tables, or from query screens' list rows.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AcmDataTest {
	static void exec(String sql, Object... args) {
		dordetec.db.db.execSQL(sql, args);
	}

	/**
	 * The table name and the extra columns fill the first two %s, their value placeholders the
	 * third; every row is active and dated, and its creator and updater are set to 100, so only sn
	 * and the extra values are passed to exec.
	 */
	private static final String FIX = "insert into %s (sn, is_active, rec_time, upd_time, rec_usn, upd_usn, %s) values (?, 'T', '2020-01-01 00:00:00', '2020-01-01 00:00:00', 100, 100, %s)";

	/** A user with TWD and USD bank accounts, a stock account and a card (acm_info is AcmInfoTest's), and the
	 * stock fee, profit and loss items that saving needs (app_cat is another job's). */
	static dordetec user() {
		dordetec home = AppHarness.logged_in("ann", "pw");
		String acc = String.format(FIX, "ACM_INFO", "acc_name, acc_type, bank_mny, acc_cury, card_cutdate", "?, ?, ?, ?, ?");
		// Six arguments: sn, then the five extra columns in order; sns 1 to 4 are the account ids
		// that bal() reads later.
		exec(acc, 1, "Bank", "20", 100000, "TWD", "1");
		exec(acc, 2, "Dollars", "20", 1000, "USD", "1");
		exec(acc, 3, "Broker", "60", 0, "TWD", "1");
		exec(acc, 4, "Visa", "30", -3000, "TWD", "15");
		String cat = String.format(FIX, "APP_CAT", "app_id, cat_type, cat_name, i_order", "'erm_data', ?, ?, 1");
		exec(cat, 10, "0", "Invest cost");
		exec(cat, 20, "1", "Invest gain");
		String item = String.format(FIX, "APP_ITEM", "app_id, cat_id, item_name, invest_type, i_order", "'erm_data', ?, ?, ?, 1");
		// Item ids 11, 12 and 21 are the numbers erm() prints before each price, so "11:71.0" is a
		// fee row.
		exec(item, 11, 10, "Fee", "proc");
		exec(item, 12, 10, "Loss", "loss");
		exec(item, 21, 20, "Profit", "profit");
		return home;
	}

	static acm_data open(dordetec home) {
		home.open_form(R.string.acm_data);
		return AppHarness.next(home, acm_data.class);
	}

	static Spinner sp(acm_data a, int id) {
		return (Spinner) a.findViewById(id);
	}

	static String txt(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into a field and leaves it, as the user does (the form recalculates on focus changes). */
	static void type(acm_data a, int id, String v) {
		a.findViewById(id).requestFocus();
		((EditText) a.findViewById(id)).setText(v);
		// Moving focus away is what fires the form's recalculation; setText alone would leave
		// dependent fields stale.
		a.findViewById(R.id.txtDesc).requestFocus();
	}

	static void select(acm_data a, int id, int pos) {
		sp(a, id).setSelection(pos);
		// Idles after the selection so the next step sees what the selection changed.
		AppHarness.idle();
	}

	/** The date picker of the form's date. */
	static void date(acm_data a, int y, int m, int d) {
		a.findViewById(R.id.tvDate).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, hence m - 1: February is 1.
		dlg.updateDate(y, m - 1, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	static void add(acm_data a) {
		a.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
	}

	/** A stock trade: trx type 1 buy / 2 sell, stock type N/F/S, on a lot (spinner position) when selling. */
	static void trade(acm_data a, int trx, String stk_type, int lot, String price, String qty, int y, int m, int d) {
		select(a, R.id.spTrxType, trx);
		((RadioGroup) a.findViewById(R.id.rgStock)).findViewWithTag(stk_type).performClick();
		// Selling picks a held lot by spinner position, starting at 1; buying types stock number
		// 2330 instead.
		if (lot > 0)
			select(a, R.id.spStock, lot);
		else
			type(a, R.id.txtInvNo, "2330");
		date(a, y, m, d);
		type(a, R.id.txtInvPrice, price);
		type(a, R.id.txtInvQty, qty);
	}

	/** ERM_DATA rows the stock screen booked: item:price, by sn descending (oldest first). */
	static String erm() {
		// Newer rows get lower sns, so descending order lists them oldest first, as in "11:71.0
		// 11:97.0 21:2000.0".
		return AppHarness.val("select group_concat(item_id || ':' || mny_price, ' ') from (select * from ERM_DATA where is_active = 'T' order by sn desc)");
	}

	static double bal(int sn) {
		return Double.parseDouble(AppHarness.val("select bank_mny from ACM_INFO where sn = ?", String.valueOf(sn)));
	}

	/** The query list's row of the record sn, tapped as the user does when tap is set. */
	@SuppressWarnings("unchecked")
	static Map<String, String> row(query q, String sn, boolean tap) {
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		ExpandableListAdapter ad = elv.getExpandableListAdapter();
		// Searches every group and child; tapping calls the list's child listener directly with a
		// fresh View instead of a real touch.
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				Map<String, String> m = (Map<String, String>) ad.getChild(g, c);
				if (sn.equals(m.get("SN"))) {
					if (tap)
						q.childListener.onChildClick(elv, new View(q), g, c, 0);
					AppHarness.idle();
					return m;
				}
			}
		throw new AssertionError("no row " + sn);
	}

	/** Clicks the entry with the given title in the data_pick menu shown last. */
	@SuppressWarnings("unchecked")
	static void pick(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.lvData);
		for (int i = 0; i < lv.getCount(); i++)
			if (title.equals(((Map<String, String>) lv.getItemAtPosition(i)).get("TITLE"))) {
				// The item click is made with a null view; only the position matters here.
				lv.performItemClick(null, i, i);
				AppHarness.idle();
				return;
			}
		fail("no menu entry " + title);
	}

	@Test
	public void transfer_between_currencies_moves_both_balances_and_an_edit_rebooks_them() {
		dordetec home = user();
		acm_data a = open(home);
		// accounts are listed by type and name: Bank, Dollars, Visa, Broker
		select(a, R.id.spAccSrc, 1);
		select(a, R.id.spAccDes, 0);
		// 100 dollars at a rate of 30.5 bring 3,050 into the TWD account.
		assertEquals("30.500", txt(a, R.id.txtRate));
		type(a, R.id.txtPrice, "100");
		assertEquals("3,050", txt(a, R.id.txtPriceIn));
		add(a);
		assertEquals(a.getString(R.string.upd_comp), AppHarness.toast());
		// Dollars go from 1,000 to 900, Bank from 100,000 to 103,050; DATA_TRANS gets one row for
		// each side.
		assertEquals(900, bal(2), 0);
		assertEquals(103050, bal(1), 0);
		assertEquals("-100.0 3050.0", AppHarness.val("select group_concat(price, ' ') from (select price from DATA_TRANS order by sn desc)"));

		// the same account on both sides is refused
		select(a, R.id.spAccSrc, 0);
		select(a, R.id.spAccDes, 0);
		type(a, R.id.txtPrice, "5");
		add(a);
		// Still one active record: the same-account transfer saved nothing.
		assertEquals("1", AppHarness.val("select count(*) from ACM_DATA where is_active = 'T'"));

		// query's ACM_DATA list: edit the transfer to 50 dollars
		a.findViewById(R.id.btnExit).performClick();
		home.open_form(R.string.qry_acm_data);
		query q = AppHarness.next(home, query.class);
		// The first record saved has sn -1, as each test's row lookups show.
		row(q, "-1", true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUpd).performClick();
		AppHarness.idle();
		acm_data e = AppHarness.next(q, acm_data.class);
		assertEquals("100", txt(e, R.id.txtPrice));
		type(e, R.id.txtPrice, "50");
		e.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		// Rebooking reverses the old amounts: 1,000 - 50 = 950, and 100,000 + 50 x 30.5 = 101,525.
		assertEquals(950, bal(2), 0);
		assertEquals(101525, bal(1), 0);
	}

	@Test
	public void buy_then_sell_a_stock_in_parts_books_fees_profit_and_loss() {
		dordetec home = user();
		acm_data a = open(home);
		trade(a, 1, "N", 0, "50", "1000", 2024, 1, 2);
		assertEquals("Broker 0", sp(a, R.id.spAccDes).getSelectedItem().toString());
		assertEquals("50,000", txt(a, R.id.txtPrice));
		assertEquals("71", txt(a, R.id.txtProc)); // 50,000 x 0.1425 %
		add(a);
		// 100,000 - 50,000 - 71 fee; the broker account holds the 50,000 cost.
		assertEquals(49929, bal(1), 0);
		assertEquals(50000, bal(3), 0);
		assertEquals("11:71.0", erm());
		assertEquals("2330|2330|50.0", AppHarness.val("select stk_code || '|' || stk_name || '|' || price from APP_STOCK"));

		// sell 400 at 55: the lot's cost comes back, the fee and tax and the profit are booked
		trade(a, 2, "N", 1, "55", "400", 2024, 2, 1);
		// For the sale, txtPrice is the lot's cost coming back, 400 x 50 = 20,000, not the
		// proceeds of 400 x 55 = 22,000.
		assertEquals("Broker 50,000", sp(a, R.id.spAccSrc).getSelectedItem().toString());
		assertEquals("20,000", txt(a, R.id.txtPrice));
		assertEquals("97", txt(a, R.id.txtProc)); // 31 fee + 66 tax on 22,000
		assertTrue(txt(a, R.id.lStockMsg), txt(a, R.id.lStockMsg).endsWith(": 1,832)")); // 2,000 - 97 - 71
		add(a);
		// 49,929 + 20,000 cost back + 2,000 profit - 97 fee and tax = 71,832.
		assertEquals(49929 + 20000 + 2000 - 97, bal(1), 0);
		assertEquals(30000, bal(3), 0);
		assertEquals("11:71.0 11:97.0 21:2000.0", erm());

		// the holdings left: 600 of the lot, in query's stock list
		a.findViewById(R.id.btnExit).performClick();
		home.open_form(R.string.qry_app_stock);
		query qs = AppHarness.next(home, query.class);
		// 1,000 bought - 400 sold = 600 held.
		assertTrue(row(qs, "-1", false).get("V_4").startsWith(qs.getString(R.string.inv_qty) + ": 600 "));
		a = open(home);
		// more than held is refused
		trade(a, 2, "N", 1, "45", "700", 2024, 3, 1);
		// Selling 700 of the 600 held is refused; ACM_DATA keeps its buy and sell records.
		add(a);
		assertEquals("2", AppHarness.val("select count(*) from ACM_DATA"));

		// the rest at 45 is a loss; the lot is closed
		type(a, R.id.txtInvQty, "600");
		// Only the quantity changes; the other fields of the refused attempt stay. 600 x 45 =
		// 27,000 against a cost of 30,000 is a loss of 3,000.
		add(a);
		assertEquals("11:71.0 11:97.0 21:2000.0 11:119.0 12:3000.0", erm()); // 38 fee + 81 tax on 27,000
		assertEquals(0, bal(3), 0);
		// 71,832 + 30,000 cost back - 3,000 loss - 119 = 98,713.
		assertEquals(71832 + 30000 - 3000 - 119, bal(1), 0);
		assertEquals(my.INV_STATUS_COMPLETE, AppHarness.val("select inv_status from ACM_DATA where sn = -1"));
		select(a, R.id.spTrxType, 2);
		// With the lot closed, the sell spinner keeps a single entry.
		assertEquals(1, sp(a, R.id.spStock).getCount());
	}

	@Test
	public void financing_and_short_sell_book_interest_on_the_borrowed_part() {
		dordetec home = user();
		acm_data a = open(home);
		// financing (60 % own money, 6.65 % a year on the rest)
		trade(a, 1, "F", 0, "100", "1000", 2024, 1, 2);
		assertTrue(txt(a, R.id.lStkPer).endsWith(": 60%"));
		// 100 x 1,000 = 100,000, of which 60 % is paid: 60,000.
		assertEquals("60,000", txt(a, R.id.txtPrice));
		add(a);
		// 142 is 100,000 x 0.1425 % = 142.5, rounded down.
		assertEquals("F|0.6|60000.0|142.0", AppHarness.val("select inv_type || '|' || inv_per || '|' || mny_price || '|' || mny_proc from ACM_DATA"));
		// Sold at 110 on 15 March: 110,000 x 0.1425 % = 156.75 gives the 156 fee, and 2 January to
		// 15 March 2024 is 29 + 29 + 15 = 73 days, so 40,000 x 6.65 % x 73 / 365 = 532.
		trade(a, 2, "F", 1, "110", "1000", 2024, 3, 15);
		// 156 fee + 330 tax + 532 interest on 40,000 for 73 days
		assertEquals("1,018", txt(a, R.id.txtProc));
		add(a);
		// The profit is (110 - 100) x 1,000 = 10,000.
		assertEquals("11:142.0 11:1018.0 21:10000.0", erm());
		assertEquals(100000 - 60000 - 142 + 60000 + 10000 - 1018, bal(1), 0);
		assertEquals(0, bal(3), 0);

		// short sell (90 % deposit, 0.2 % a year on the rest, 0.08 % lending fee); falling price is the profit
		exec("delete from ERM_DATA");
		// ERM_DATA was emptied, so erm() lists only the short sell's rows; 90 % of 100,000 is the
		// 90,000 deposit.
		trade(a, 1, "S", 0, "100", "1000", 2024, 1, 2);
		assertEquals("90,000", txt(a, R.id.txtPrice));
		add(a);
		// Bought back on 6 February, 35 days after 2 January: 90,000 x 0.1425 % = 128.25 gives
		// 128, 10,000 x 0.2 % x 35 / 365 = 1.92 gives 2, and 72 is 0.08 % of 90,000.
		trade(a, 2, "S", 1, "90", "1000", 2024, 2, 6);
		// 128 fee + 270 tax + 2 interest on 10,000 for 35 days + 72 lending fee
		assertEquals("472", txt(a, R.id.txtProc));
		add(a);
		// The falling price yields (100 - 90) x 1,000 = 10,000 profit.
		assertEquals("11:142.0 11:472.0 21:10000.0", erm());
		assertEquals(0, bal(3), 0);
	}

	@Test
	public void fee_discount_and_rounding_come_from_the_forms_settings() {
		dordetec home = user();
		acm_data a = open(home);
		a.findViewById(R.id.btnConfig).performClick();
		View pop = Shadows.shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		// The discount starts at 100, that is, no discount.
		assertEquals("100", ((EditText) pop.findViewWithTag("stk_proc_discount")).getText().toString());
		((EditText) pop.findViewWithTag("stk_proc_discount")).setText("60");
		((Spinner) pop.findViewById(R.id.spProc)).setSelection(2); // round up
		((EditText) pop.findViewById(R.id.txtStkFinPer)).setText("50");
		pop.findViewById(R.id.btnComplete).performClick();
		// The three settings are stored in three places: a map variable, a config value and a
		// system variable.
		assertEquals("50", dordetec.db.get_map_var(my.MAP_ID_STK_PER, "").get("VAL"));
		assertEquals("C", my.get_conf("proc_type", ""));
		assertEquals("60", dordetec.db.get_sys_var(my.SYS_NAME, "STK_PROC_DISCOUNT", true));

		trade(a, 1, "N", 0, "50", "1100", 2024, 1, 2);
		assertEquals("48", txt(a, R.id.txtProc)); // 55,000 x 0.1425 % x 60 % = 47.025, up
		my.set_conf("proc_type", "A");
		// At 60 %, 50,000 x 0.1425 % = 42.75: mode A gives 43, mode B 42.
		assertEquals(43, my.cal_stock_proc(50000, true), 0); // 42.75
		// 150 is 0.3 % of 50,000, added without the discount.
		assertEquals(43 + 150, my.cal_stock_proc(50000, false), 0); // the tax is not discounted
		my.set_conf("proc_type", "B");
		assertEquals(42, my.cal_stock_proc(50000, true), 0);
	}

	@Test
	public void pay_a_card_from_the_account_list() {
		dordetec home = user();
		// The 10th of last month falls before the cut-off day of 15, so the purchase belongs to
		// the last statement period.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 10);
		// a card purchase of the last statement period (cut-off day 15)
		exec(String.format(FIX, "ERM_DATA", "acc_id, item_id, mny_date, mny_price", "4, 11, ?, 3000"), -9,
				new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		home.open_form(R.string.qry_acm_info);
		query q = AppHarness.next(home, query.class);
		q.findViewById(R.id.btnToggleCard).performClick();
		AppHarness.idle();
		// The card list shows 3,000 paid this period once the card view is toggled on.
		assertTrue(row(q, "4", false).get("V_5").endsWith(q.getString(R.string.card_paid_cur) + ": 3,000"));
		row(q, "4", true);
		pick(q.getString(R.string.card_paid_to_acm_data));
		acm_data a = AppHarness.next(q, acm_data.class);
		// Paying opens the form with the card as destination and the amount filled in.
		assertEquals("Visa -3,000", sp(a, R.id.spAccDes).getSelectedItem().toString());
		assertEquals("3,000", txt(a, R.id.txtPrice));
		add(a);
		// The card goes from -3,000 to 0 and Bank from 100,000 to 97,000.
		assertEquals(0, bal(4), 0);
		assertEquals(97000, bal(1), 0);
	}

	@Test
	public void images_attached_before_saving_follow_the_transaction() throws Exception {
		dordetec home = user();
		acm_data a = open(home);
		android.widget.ImageView gal = (android.widget.ImageView) a.findViewById(R.id.imgGal);
		// The placeholder bitmap is kept so a later check can confirm the picked image replaced
		// it.
		Bitmap icon = ((android.graphics.drawable.BitmapDrawable) gal.getDrawable()).getBitmap();
		gal.performClick();
		AppHarness.idle();
		img_pick ip = AppHarness.next(a, img_pick.class);
		File f = new File(my.APP_PATH, "receipt.jpg");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ip.findViewById(R.id.btnGallery).performClick();
		ShadowActivity sip = Shadows.shadowOf(ip);
		// The gallery result carries two entries, one of them null; a single FILE_UPLOAD row
		// follows.
		sip.receiveResult(sip.getNextStartedActivity(), android.app.Activity.RESULT_OK,
				new Intent().putExtra("images", new String[] { f.getPath(), null }));
		// Before saving, the upload row is linked to app 4 with data_sn 0.
		assertEquals("4|0", AppHarness.val("select app_id || '|' || data_sn from FILE_UPLOAD where is_active = 'T'"));
		ip.findViewById(R.id.btnComplete).performClick();
		ShadowActivity sa = Shadows.shadowOf(a);
		// Hands img_pick's result back to the form, as the system would after it finishes.
		sa.receiveResult(ip.getIntent(), sip.getResultCode(), sip.getResultIntent());
		AppHarness.idle();
		assertNotSame(icon, ((android.graphics.drawable.BitmapDrawable) gal.getDrawable()).getBitmap());

		select(a, R.id.spAccDes, 2);
		type(a, R.id.txtPrice, "10");
		add(a);
		// Saving moves the upload to the new record's sn, -1.
		assertEquals("4|-1", AppHarness.val("select app_id || '|' || data_sn from FILE_UPLOAD where is_active = 'T'"));
	}

	@Test
	public void a_draft_left_on_pause_is_kept_in_one_row_and_restored_on_reopening() {
		dordetec home = user();
		my.set_conf("is_temp", "T");
		home.open_form(R.string.acm_data);
		// Built from the intent home started, so the test controls the form's lifecycle itself.
		ActivityController<acm_data> ctl = Robolectric.buildActivity(acm_data.class,
				Shadows.shadowOf(home).getNextStartedActivity()).setup();
		type(ctl.get(), R.id.txtPrice, "250");
		// left twice without exit: the second pause updates the draft
		ctl.pause().resume().pause().stop();
		assertEquals("1", AppHarness.val("select count(*) from ACM_DATA where sn = 0"));
		acm_data a = open(home);
		assertEquals("250", txt(a, R.id.txtPrice));
	}
}
