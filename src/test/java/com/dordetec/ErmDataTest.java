package com.dordetec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErmDataTest {
	private static void exec(String sql, Object... args) {
		dordetec.db.db.execSQL(sql, args);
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
		assertEquals(e.getString(R.string.upd_comp), AppHarness.toast());
		assertEquals(my.my_date_cur() + "|2|21|15|ticket|zzzz1234|Taipei|Station|12A|30.5|trip;", row("select mny_date, acc_id, item_id, mny_price, mny_desc, mny_invoice,"
				+ " mny_place, mny_store, val_01, ex_rate, project from ERM_DATA where is_active = 'T'"));
		// booked on the USD account only, through DATA_TRANS
		assertEquals("erm_data|2|-15|F;", row("select app_id, acc_id, price, is_sync from DATA_TRANS where data_sn = (select sn from ERM_DATA)"));
		assertEquals("1|1000;2|85;", row("select sn, bank_mny from ACM_INFO order by sn"));
		assertEquals("Taipei", AppHarness.val("select map_val from APP_MAP where map_id = 'P_PLACE' and upd_usn = 100"));
		// the form is blank for the next entry
		assertEquals("", text(v, R.id.txtPrice));
		assertEquals("", text(v, R.id.txtPlace));
	}

	@Test
	public void an_entry_without_amount_is_refused_once_the_settings_ask_for_one() {
		dordetec home = user();
		home.open_form(R.string.config);
		conf_misc m = ConfTest.tab(AppHarness.next(home, conf_mgt.class), "conf_misc", conf_misc.class);
		m.findViewById(R.id.cbNoPrice).performClick();
		erm_data e = open(home);
		e.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		assertEquals(e.getString(R.string.hint_no_price), AppHarness.toast());
		assertEquals("0", AppHarness.val("select count(*) from ERM_DATA"));
	}

	private static void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException x) {
			throw new RuntimeException(x);
		}
	}

	/** Opens the entry from query's list (qry_erm_data): tap its row, Menu, then the action with this title. */
	private static erm_data from_query(dordetec home, String sn, int action) {
		home.open_form(R.string.qry_erm_data);
		query q = AppHarness.next(home, query.class);
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		int g = 0, c = -1;
		for (; g < elv.getExpandableListAdapter().getGroupCount() && c < 0; g++)
			for (int i = 0; i < elv.getExpandableListAdapter().getChildrenCount(g); i++)
				if (sn.equals(((Map<?, ?>) elv.getExpandableListAdapter().getChild(g, i)).get("SN"))) c = i;
		assertTrue("row " + sn, c >= 0);
		q.childListener.onChildClick(elv, new View(q), g - 1, c, 0);
		q.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(0, KeyEvent.KEYCODE_MENU));
		data_pick menu = (data_pick) dialog();
		ListView lv = (ListView) menu.findViewById(R.id.lvData);
		if (action == R.string.upd)
			menu.findViewById(R.id.btnUpd).performClick();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (String.valueOf(action).equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("SN"))) shadowOf(lv).performItemClick(i);
		// query starts the form from a worker thread: next waits for it
		return AppHarness.next(q, erm_data.class);
	}

	/** Picks a row of the records or templates list (data_pick) by its sn. */
	private static void pick_row(data_pick dp, String sn, boolean long_press) {
		ListView lv = (ListView) dp.findViewById(R.id.lvData);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (sn.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("SN"))) {
				if (long_press) lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, 0);
				else shadowOf(lv).performItemClick(i);
				AppHarness.idle();
				return;
			}
		fail("no row " + sn);
	}

	@Test
	public void edits_copies_deletes_and_offers_the_draft_again() {
		dordetec home = user();
		erm_data e = open(home);
		View v = e.getWindow().getDecorView();
		type(v, R.id.txtPrice, "40");
		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		String sn = AppHarness.val("select sn from ERM_DATA");
		assertEquals("1|960;2|100;", row("select sn, bank_mny from ACM_INFO order by sn"));
		e.onBackPressed();

		// edit from query's list: to the USD account at 50; the old booking is reversed
		e = from_query(home, sn, R.string.upd);
		v = e.getWindow().getDecorView();
		assertEquals("40", text(v, R.id.txtPrice));
		((Spinner) v.findViewById(R.id.spAcc)).setSelection(1);
		type(v, R.id.txtPrice, "50");
		v.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		assertEquals(sn + "|2|50;", row("select sn, acc_id, mny_price from ERM_DATA"));
		assertEquals("1|1000;2|50;", row("select sn, bank_mny from ACM_INFO order by sn"));
		assertEquals("1|0;2|-50;", row("select acc_id, sum(price) from DATA_TRANS group by acc_id"));

		// copy: open it from the records list and add it again
		v.findViewById(R.id.btnRecord).performClick();
		pick_row((data_pick) dialog(), sn, false);
		assertEquals("50", text(v, R.id.txtPrice));
		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		assertEquals("2", AppHarness.val("select count(*) from ERM_DATA where is_active = 'T' and acc_id = 2 and mny_price = 50"));
		assertEquals("0", AppHarness.val("select bank_mny from ACM_INFO where sn = 2"));

		// delete the first from the records list: its amount goes back
		v.findViewById(R.id.btnRecord).performClick();
		pick_row((data_pick) dialog(), sn, true);
		choose(e.getString(R.string.del));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals("F", AppHarness.val("select is_active from ERM_DATA where sn = ?", sn));
		assertEquals("50", AppHarness.val("select bank_mny from ACM_INFO where sn = 2"));
		e.onBackPressed();

		// a draft left by leaving the screen (is_temp) is offered again when the app comes back
		my.set_conf("is_temp", "T");
		home.open_form(R.string.erm_data);
		ActivityController<erm_data> ctl = Robolectric.buildActivity(erm_data.class,
				shadowOf(home).getNextStartedActivity()).setup();
		v = ctl.get().getWindow().getDecorView();
		type(v, R.id.txtPrice, "7");
		v.findViewById(R.id.txtPrice).requestFocus();
		ctl.pause().stop();
		assertEquals("erm_data", dordetec.db.get_sys_var(my.SYS_NAME, "LAST_APP", true));
		assertEquals("S|7", row("select is_active, mny_price from ERM_DATA where sn = 0").replace(";", ""));
		home.onRestart();
		e = AppHarness.next(home, erm_data.class);
		assertEquals("7", text(e.getWindow().getDecorView(), R.id.txtPrice));
	}

	/** A saved expense of 100 on Food / Lunch from the cash account; its sn. */
	private static String expense(dordetec home, String price) {
		erm_data e = open(home);
		type(e.getWindow().getDecorView(), R.id.txtPrice, price);
		e.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		e.onBackPressed();
		return AppHarness.val("select min(sn) from ERM_DATA where is_active = 'T'");
	}

	@Test
	public void splits_an_entry_across_categories() {
		dordetec home = user();
		String sn = expense(home, "100");

		// query's split opens the entry with the split picker: 30 of it goes to Travel / Bus
		erm_data e = from_query(home, sn, R.string.erm_split);
		View v = e.getWindow().getDecorView();
		data_pick dp = (data_pick) dialog();
		// it opens with the whole price on the first row and an empty second row
		dp.findViewById(R.id.tabQuery).findViewWithTag("CAT_2;10;11").performClick();
		Dialog cp = dialog();
		cp.findViewById(R.id.rlCat).findViewWithTag("20").performClick();
		cp.findViewById(R.id.btnCIComplete).performClick();
		((EditText) dp.findViewById(R.id.tabQuery).findViewWithTag("PRICE_2")).setText("30");
		assertEquals("70", ((EditText) dp.findViewById(R.id.tabQuery).findViewWithTag("PRICE_1")).getText().toString());
		dp.findViewById(R.id.btnComplete).performClick();
		assertEquals("100", text(v, R.id.txtPrice));

		// the parts must add up to the price
		type(v, R.id.txtPrice, "120");
		v.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		assertEquals(e.getString(R.string.split_not_bal), AppHarness.toast());
		assertEquals("T", AppHarness.val("select is_active from ERM_DATA where sn = ?", sn));

		type(v, R.id.txtPrice, "100");
		v.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		assertEquals("I|11|100;", row("select is_active, item_id, mny_price from ERM_DATA where sn = ?", sn));
		assertEquals("L|11|70|1;L|21|30|1;", row("select is_active, item_id, mny_price, acc_id from ERM_DATA where inv_rsn = ? order by item_id", sn));
		// the parts are not booked again
		assertEquals("900", AppHarness.val("select bank_mny from ACM_INFO where sn = 1"));
	}

	@Test
	public void accepts_decimal_parts_that_add_up_to_the_price() {
		dordetec home = user();
		my.set_conf("decimals", "2");
		String sn = expense(home, "0.3");
		erm_data e = from_query(home, sn, R.string.erm_split);
		View v = e.getWindow().getDecorView();
		data_pick dp = (data_pick) dialog();
		((EditText) dp.findViewById(R.id.tabQuery).findViewWithTag("PRICE_2")).setText("0.2");
		dp.findViewById(R.id.btnComplete).performClick();
		// 0.1 + 0.2 is the price, though not as doubles
		ShadowToast.reset();
		v.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		assertNotEquals(e.getString(R.string.split_not_bal), AppHarness.toast());
		assertEquals("I", AppHarness.val("select is_active from ERM_DATA where sn = ?", sn));
		assertEquals("0.1;0.2;", row("select mny_price from ERM_DATA where inv_rsn = ? order by mny_price", sn));
	}

	@Test
	public void saves_a_template_and_enters_from_it() {
		dordetec home = user();
		erm_data e = open(home);
		View v = e.getWindow().getDecorView();
		type(v, R.id.txtPrice, "12");
		type(v, R.id.txtDesc, "coffee");
		v.findViewById(R.id.btnTpl).performClick();
		AppHarness.idle();
		String tpl = AppHarness.val("select sn from ERM_DATA where is_active = 'P'");
		assertEquals("12|coffee", row("select mny_price, mny_desc from ERM_DATA").replace(";", ""));
		// a template moves no money
		assertEquals("0", AppHarness.val("select count(*) from DATA_TRANS"));
		assertEquals("coffee", text(v, R.id.txtDesc));

		type(v, R.id.txtDesc, "");
		v.findViewById(R.id.btnTplList).performClick();
		pick_row((data_pick) dialog(), tpl, false);
		assertEquals("coffee", text(v, R.id.txtDesc));
		assertTrue(e.getTitle().toString().contains(e.getString(R.string.template)));
		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		assertEquals("T|12|coffee;", row("select is_active, mny_price, mny_desc from ERM_DATA where sn <> ?", tpl));
		assertEquals("P", AppHarness.val("select is_active from ERM_DATA where sn = ?", tpl));
		assertEquals("988", AppHarness.val("select bank_mny from ACM_INFO where sn = 1"));
	}

	/** A small JPEG, as the camera or the gallery would leave it. */
	private static byte[] picture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The camera app: takes the picture into the EXTRA_OUTPUT entry the activity gave it. */
	private static void camera(Activity act) {
		Intent cam = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		shadowOf(act.getContentResolver()).registerInputStream((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new ByteArrayInputStream(picture()));
		shadowOf(act).receiveResult(cam, Activity.RESULT_OK, null);
	}

	@Test
	public void attaches_images_from_camera_and_gallery() throws Exception {
		dordetec home = user();
		erm_data e = open(home);
		View v = e.getWindow().getDecorView();
		String[] had = new File(my.IMG_PATH).list();
		ImageView imgGal = (ImageView) v.findViewById(R.id.imgGal);
		Bitmap icon = ((BitmapDrawable) imgGal.getDrawable()).getBitmap();

		// the camera app writes the picture into the MediaStore entry it was given and returns OK
		v.findViewById(R.id.btnImg).performClick();
		camera(e);
		AppHarness.idle();
		assertEquals("1", AppHarness.val("select count(*) from FILE_UPLOAD where app_id = '36' and data_sn = '0' and is_active = 'T'"));
		// the thumbnail replaces the gallery icon
		assertNotSame(icon, ((BitmapDrawable) imgGal.getDrawable()).getBitmap());

		// the gallery button opens img_pick on the entry's images: one more from its camera, one from img_view, then one deleted
		v.findViewById(R.id.imgGal).performClick();
		AppHarness.idle();
		Intent toPick = shadowOf(e).getNextStartedActivityForResult().intent;
		img_pick ip = Robolectric.buildActivity(img_pick.class, toPick).setup().get();
		assertEquals("1 / 1", text(ip.getWindow().getDecorView(), R.id.tvInfo).substring(0, 5));
		ip.findViewById(R.id.btnCamera).performClick();
		camera(ip);
		ip.findViewById(R.id.btnGallery).performClick();
		Intent gal = shadowOf(ip).getNextStartedActivityForResult().intent;
		File shot = new File(my.APP_PATH, "shot.jpg");
		Files.write(shot.toPath(), picture());
		shadowOf(ip).receiveResult(gal, Activity.RESULT_OK, new Intent().putExtra("images", new String[] { shot.getPath(), null }));
		assertEquals("1 / 3", text(ip.getWindow().getDecorView(), R.id.tvInfo).substring(0, 5));
		ip.findViewById(R.id.btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals("1 / 2", text(ip.getWindow().getDecorView(), R.id.tvInfo).substring(0, 5));
		ip.findViewById(R.id.btnComplete).performClick();
		assertEquals("2", shadowOf(ip).getResultIntent().getStringExtra("img_count"));
		shadowOf(e).receiveResult(toPick, shadowOf(ip).getResultCode(), shadowOf(ip).getResultIntent());
		AppHarness.idle();

		// saving the entry moves its images onto it
		type(v, R.id.txtPrice, "5");
		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		String sn = AppHarness.val("select sn from ERM_DATA");
		assertEquals("2", AppHarness.val("select count(*) from FILE_UPLOAD where data_sn = ? and is_active = 'T'", sn));
		assertEquals("0", AppHarness.val("select count(*) from FILE_UPLOAD where data_sn = '0'"));
		assertEquals((had == null ? 0 : had.length) + 2, new File(my.IMG_PATH).list().length);
	}

	/** The entry's date, set through the date dialog. */
	private static void set_date(erm_data e, int y, int m, int d) {
		e.findViewById(R.id.tvDate).performClick();
		DatePickerDialog dd = (DatePickerDialog) dialog();
		dd.updateDate(y, m - 1, d);
		dd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	/** The invoice label opens the capture menu (the scanner app is installed); its barcode entry scans this text. */
	private static void scan(erm_data e, String text) {
		ShadowToast.reset();
		e.findViewById(R.id.lInvoice).performClick();
		data_pick menu = (data_pick) dialog();
		ListView lv = (ListView) menu.findViewById(R.id.lvData);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (String.valueOf(R.string.barcode).equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("SN"))) shadowOf(lv).performItemClick(i);
		Intent scan = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(e).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		AppHarness.idle();
	}

	private static void install_scanner(Context ctx) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.google.zxing.client.android";
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}

	/** A product barcode scanned through the given button (the scanner app returns this code). */
	private static void scan_product(erm_data e, int button, String code) {
		e.findViewById(button).performClick();
		Intent scan = shadowOf(e).getNextStartedActivityForResult().intent;
		shadowOf(e).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		AppHarness.idle();
	}

	@Test
	public void leaving_an_add_from_a_template_keeps_the_template_image() throws Exception {
		dordetec home = user();
		install_scanner(home);
		my.set_conf("is_bc_prod", "T");
		// a template with a product code
		erm_data e = open(home);
		type(e.getWindow().getDecorView(), R.id.txtPrice, "12");
		scan_product(e, R.id.btnBCProdAdd, "4710001");
		e.findViewById(R.id.btnTpl).performClick();
		AppHarness.idle();
		e.onBackPressed();
		String tpl = AppHarness.val("select sn from ERM_DATA where is_active = 'P'");
		// its picture, as an earlier attach left it
		File img = new File(my.IMG_PATH, "tpl.jpg");
		Files.write(img.toPath(), picture());
		exec(String.format(FIX, "FILE_UPLOAD", "app_id, data_sn, file_name", "'36', ?, 'tpl.jpg'"), -5, tpl);

		// a new entry from the template by its code, left without saving
		e = open(home);
		scan_product(e, R.id.btnBCProd, "4710001");
		assertEquals("12", text(e.getWindow().getDecorView(), R.id.txtPrice));
		e.onBackPressed();
		// yes, should leaving ask about dropping unsaved images
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue("template image kept", img.exists());
		assertEquals("T", AppHarness.val("select is_active from FILE_UPLOAD where sn = -5"));
	}

	// left QR code of an e-invoice: number, date 113/06/15, random, sales 0x64, total 0x69 (105), buyer, seller, then the rest
	private static final String QR = "AB12345678" + "1130615" + "4321" + "00000064" + "00000069" + "00000000" + "87654321" + "ENCRYPTEDENCRYPTEDENCRYP" + ":**********:2:2:1:";

	@Test
	public void reads_an_invoice_code_and_fetches_its_details() {
		dordetec home = user();
		install_scanner(home);
		my.set_conf("is_inv_date", "T");
		AppHarness.server().add_invoice("AB12345678", "4321", "Corner Shop", new String[][] { { "Tea", "2", "30", "60" }, { "Cake", "1", "45", "45" } });
		erm_data e = open(home);
		View v = e.getWindow().getDecorView();
		set_date(e, 2024, 6, 20);

		scan(e, QR);
		assertEquals("105", text(v, R.id.txtPrice));
		assertEquals("12345678", text(v, R.id.txtInv));
		// the entry takes the invoice's date
		assertTrue(text(v, R.id.tvDate).startsWith("2024-06-15"));

		// the details through the e-invoice lookup (menu: update invoice data)
		e.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(0, KeyEvent.KEYCODE_MENU));
		data_pick menu = (data_pick) dialog();
		ListView lv = (ListView) menu.findViewById(R.id.lvData);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (String.valueOf(R.string.upd_inv_data).equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("SN"))) shadowOf(lv).performItemClick(i);
		// the lookup runs on a worker thread
		for (int i = 0; i < 50 && !AppHarness.toast().equals(e.getString(R.string.upd_comp)); i++) {
			sleep();
			AppHarness.idle();
		}
		assertEquals(e.getString(R.string.upd_comp), AppHarness.toast());

		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		assertEquals("2024-06-15|105|12345678|" + QR.substring(0, 77), row("select mny_date, mny_price, mny_invoice, inv_raw from ERM_DATA").replace(";", ""));
		String detail = AppHarness.val("select inv_detail from ERM_DATA");
		assertTrue(detail, detail.startsWith(e.getString(R.string.seller_name) + ": Corner Shop\n"));
		assertTrue(detail, detail.endsWith("\n1|Tea|2|30|60\n2|Cake|1|45|45"));
	}

	@Test
	public void checks_the_invoice_code_and_its_date() {
		dordetec home = user();
		install_scanner(home);
		erm_data e = open(home);
		View v = e.getWindow().getDecorView();
		String fail = e.getString(R.string.fail) + ": ";

		// too short to be an invoice
		scan(e, "AB1234");
		assertEquals(fail + e.getString(R.string.inv_barcode_fail), AppHarness.toast());
		assertEquals("", text(v, R.id.txtInv));

		// the 1-D barcode (term 113/05-06, number, random) of an entry dated in its term
		set_date(e, 2024, 5, 2);
		scan(e, "11306AB123456784321");
		assertEquals("12345678", text(v, R.id.txtInv));
		assertFalse(AppHarness.toast().startsWith(fail));

		// an entry dated outside the term is warned of, the number is still read
		type(v, R.id.txtInv, "");
		set_date(e, 2024, 7, 1);
		scan(e, "11306AB123456784321");
		assertEquals(fail + e.getString(R.string.inv_fail), AppHarness.toast());
		assertEquals("12345678", text(v, R.id.txtInv));

		// a QR code of another month: warned, the amount is read and the date kept (is_inv_date is off)
		type(v, R.id.txtInv, "");
		scan(e, QR);
		assertEquals(fail + e.getString(R.string.inv_fail), AppHarness.toast());
		assertEquals("105", text(v, R.id.txtPrice));
		assertTrue(text(v, R.id.tvDate).startsWith("2024-07-01"));

		// a barcode whose term is no date is refused
		type(v, R.id.txtInv, "");
		scan(e, "113XYAB123456784321");
		assertEquals(fail + e.getString(R.string.inv_date_fail), AppHarness.toast());
		assertEquals("", text(v, R.id.txtInv));
	}

	@Test
	public void refuses_an_entry_without_price_category_or_account() {
		dordetec home = user();
		my.set_conf("is_no_price", "T");
		erm_data e = open(home);
		e.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		assertEquals(e.getString(R.string.hint_no_price), AppHarness.toast());
		assertEquals("0", AppHarness.val("select count(*) from ERM_DATA"));

		// revenue with no revenue category: the screen says so and closes
		exec("update APP_CAT set is_active = 'F' where sn = 30");
		((RadioGroup) e.findViewById(R.id.rgType)).check(R.id.rbRev);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(e.getString(R.string.add_cat), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(e.isFinishing());

		// no account to book on
		exec("update ACM_INFO set is_active = 'F'");
		e = open(home);
		assertEquals(e.getString(R.string.add_acc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void acm_data_button_opens_a_new_entry() {
		dordetec home = user();
		String sn = expense(home, "40");
		// what an earlier edit from query left
		Map<String, String> old = new HashMap<String, String>();
		old.put("sn", sn);
		old.put("mode", "upd");
		erm_data.set_map(old);

		home.open_form(R.string.acm_data);
		acm_data a = AppHarness.next(home, acm_data.class);
		a.findViewById(R.id.btnERM).performClick();
		AppHarness.idle();
		erm_data e = AppHarness.next(a, erm_data.class);
		assertEquals("", text(e.getWindow().getDecorView(), R.id.txtPrice));
		assertFalse(e.findViewById(R.id.btnSave).isEnabled());
	}
}
