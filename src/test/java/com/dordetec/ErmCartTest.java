package com.dordetec;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ErmCartTest {
	static String row(String sql, String... args) {
		Cursor c = dordetec.db.db.rawQuery(sql, args);
		String s = "";
		if (c.moveToFirst())
			for (int i = 0; i < c.getColumnCount(); i++)
				s += c.getString(i) + "|";
		c.close();
		return s;
	}

	/** Taps the list row of sn, as the user ticks an item. */
	static void tick(erm_cart v, String sn) {
		ListView lv = (ListView) v.findViewById(R.id.lvData);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (String.valueOf(lv.getChildAt(i).getId()).equals(sn)) {
				lv.performItemClick(lv.getChildAt(i), i, i);
				return;
			}
		fail("no row " + sn + " children " + lv.getChildCount() + " h " + lv.getHeight() + " items " + lv.getCount());
	}

	@Test
	public void list_cart_and_buy() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		ErmBgtTest.seed();
		act.open_form(R.string.erm_cart);
		erm_cart v = AppHarness.next(act, erm_cart.class);

		// a new item to buy: 4 x 2.5
		v.findViewById(R.id.cbUpd).performClick();
		AppHarness.idle();
		((EditText) v.findViewById(R.id.txtUP)).setText("2.5");
		((EditText) v.findViewById(R.id.txtQty)).setText("4");
		((EditText) v.findViewById(R.id.txtDesc)).setText("milk");
		v.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		String sn = my.get_min_sn("ERM_DATA");
		assertEquals("C|0|11|1|10|4|2.5|milk|", row("select is_active, inv_status, item_id, acc_id, mny_price, inv_qty, inv_price, mny_desc from ERM_DATA where sn = ?", sn));

		// the form closed, the list shows it: ticked and put into the cart
		v.findViewById(R.id.cbUpd).performClick();
		AppHarness.idle();
		tick(v, sn);
		v.findViewById(R.id.btnCart).performClick();
		AppHarness.idle();
		assertEquals("1|", row("select inv_status from ERM_DATA where sn = ?", sn));

		// bought: an entry of today on the account, and the item marked bought
		v.findViewById(R.id.btnBuy).performClick();
		AppHarness.idle();
		assertEquals("2|", row("select inv_status from ERM_DATA where sn = ?", sn));
		String bought = my.get_min_sn("ERM_DATA");
		assertEquals("T|" + my.my_date_cur() + "|11|1|10|", row("select is_active, mny_date, item_id, acc_id, mny_price from ERM_DATA where sn = ?", bought));
		assertEquals("-10|", row("select price from DATA_TRANS where data_sn = ?", bought));
		assertTrue(item(v, 1), item(v, 1).startsWith(sn + ";2;Food/Lunch@Cash;"));
	}

	static String item(erm_cart v, int pos) {
		return ((ListView) v.findViewById(R.id.lvData)).getAdapter().getItem(pos).toString();
	}

	static int count(erm_cart v) {
		return ((ListView) v.findViewById(R.id.lvData)).getAdapter().getCount();
	}

	/** The long-press menu of the list row at pos. */
	static void context(erm_cart v, int pos, int action) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
		v.onContextItemSelected(new RoboMenuItem(action) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void synced_cart_rows_filters_and_row_menu() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		ErmBgtTest.seed();
		String ins = "insert into ERM_CART (sn, is_active, upd_usn, item_id, acc_id, cart_status, mny_date, mny_price, mny_qty, mny_up, mny_desc, mny_lat, mny_lng) values (?, 'T', ?, ?, 1, ?, '2024-05-01', ?, ?, ?, ?, 25.5, 121.5)";
		dordetec.db.db.execSQL(ins, new Object[]{ 5, 100, 11, 0, 30, 3, 10, "eggs" });
		dordetec.db.db.execSQL(ins, new Object[]{ 6, 100, 21, 1, 12, 1, 12, "ticket" });
		dordetec.db.db.execSQL(ins, new Object[]{ 7, 200, 11, 1, 99, 1, 99, "not mine" });
		// another user's cart entry already in ERM_DATA: neither listed nor in the total
		dordetec.db.db.execSQL("insert into ERM_DATA (sn, is_active, upd_usn, item_id, acc_id, inv_status, mny_price, inv_qty, inv_price, mny_desc) values (8, 'C', 200, 11, 1, '0', 50, 1, 50, 'theirs')");
		act.open_form(R.string.erm_cart);
		erm_cart v = AppHarness.next(act, erm_cart.class);

		// the user's synced cart rows become cart entries of ERM_DATA, keeping their state
		assertEquals("0|3|10|25.5|", row("select inv_status, inv_qty, inv_price, map_lat from ERM_DATA where is_active = 'C' and mny_desc = 'eggs'"));
		assertEquals("1|", row("select inv_status from ERM_DATA where is_active = 'C' and mny_desc = 'ticket'"));
		assertEquals("F|T|", row("select (select is_active from ERM_CART where sn = 5), (select is_active from ERM_CART where sn = 7)"));
		assertEquals(3, count(v));
		assertEquals("0;0;" + v.getString(R.string.total) + ";42.0", item(v, 0));

		// the state boxes filter the list
		v.findViewById(R.id.cbCart).performClick();
		assertEquals(2, count(v));
		assertTrue(item(v, 1), item(v, 1).contains(";1;Fun/Film@Cash;") && item(v, 1).endsWith(";ticket"));
		v.findViewById(R.id.cbTemp).performClick();
		assertEquals(3, count(v));
		v.findViewById(R.id.cbCart).performClick();
		v.findViewById(R.id.cbTemp).performClick();

		// row menu: out of the cart back to the list, and delete
		context(v, 2, R.string.cart_remove);
		assertEquals("0|", row("select inv_status from ERM_DATA where mny_desc = 'ticket'"));
		context(v, 1, R.string.del);
		assertEquals(2, count(v));
		assertEquals("F|", row("select is_active from ERM_DATA where mny_desc = 'eggs'"));

		// nothing in the cart: buying creates no entry
		v.findViewById(R.id.btnBuy).performClick();
		assertEquals("0|", row("select count(*) from ERM_DATA where is_active = 'T'"));
	}

	@Test
	public void saving_a_cart_row_of_the_second_category_unchanged_keeps_its_item() {
		// a spinner tells its listener on layout, as on a device (not also at setSelection)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			dordetec act = AppHarness.logged_in("u1", "pw");
			ErmBgtTest.seed();
			dordetec.db.db.execSQL("insert into APP_ITEM (sn, is_active, upd_usn, app_id, cat_id, item_name, i_order) values (22, 'T', 100, 'erm_data', 2, 'Game', 2)");
			dordetec.db.db.execSQL("insert into ERM_DATA (sn, is_active, upd_usn, item_id, acc_id, inv_status, mny_price, inv_qty, inv_price, mny_desc) values (-5, 'C', 100, 22, 1, '0', 8, 1, 8, 'chess')");
			act.open_form(R.string.erm_cart);
			erm_cart v = AppHarness.next(act, erm_cart.class);

			// the form shown and closed (items of the first category loaded), the row picked, the form shown, saved as it is
			v.findViewById(R.id.cbUpd).performClick();
			AppHarness.idle();
			v.findViewById(R.id.cbUpd).performClick();
			AppHarness.idle();
			tick(v, "-5");
			v.findViewById(R.id.cbUpd).performClick();
			AppHarness.idle();
			v.findViewById(R.id.btnSave).performClick();
			AppHarness.idle();
			assertEquals("22|chess|", row("select item_id, mny_desc from ERM_DATA where sn = -5"));
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}
}
