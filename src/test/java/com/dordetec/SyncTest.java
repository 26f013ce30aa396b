/*
 * Runs the sync screen against the local server, using rows written straight into the tables as
 * the app's forms would leave them, and checks the tables afterwards. New device rows carry
 * negative sn values. After a sync, they and every column, setting or file row pointing at them
 * hold the positive sn from the server. Balance deltas recorded in DATA_TRANS are applied and then
 * cleared. A saved copy of the database plays the first device while a fresh database plays a
 * second one that shares the user's key.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Two-way sync with the stand-in server: rows, renumbering, images, balances, a second device. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Stops the idle timer the app started so it does not outlive the test.
	 */
	@After
	public void stop_idle_timer() {
		my.stop_timer();
	}


	/**
	 * Opens the sync screen from the home screen and returns it without syncing.
	 */
	static sync open_sync(dordetec home) {
		home.open_form(R.string.sync);
		return AppHarness.next(home, sync.class);
	}

	/**
	 * Joins the text of each log row, one per line; the tests search it and also pass it as the
	 * assertion message.
	 */
	static String log(sync s) {
		ListView lv = (ListView) s.findViewById(R.id.lvData);
		String r = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) r += lv.getAdapter().getItem(i) + "\n";
		return r;
	}

	/** A row as the app's forms leave it: the user's, active, stamped now; kv are column, value pairs. */
	static void ins(String table, Object... kv) {
		// Every row gets is_active T, the user's usn as creator and updater, and the local time
		// now as both times; the kv columns follow.
		String cols = "is_active, rec_usn, upd_usn, rec_time, upd_time", qs = "'T', ?, ?, datetime('now', 'localtime'), datetime('now', 'localtime')";
		// Parameters are bound by position: the two usn values first, then one value per pair. For
		// kv of four items, a holds usn, usn, v1, v2.
		Object[] a = new Object[kv.length / 2 + 2];
		a[0] = a[1] = my.g_usn;
		for (int i = 0; i < kv.length; i += 2) {
			cols += ", " + kv[i];
			qs += ", ?";
			a[i / 2 + 2] = kv[i + 1];
		}
		// Column names go into the statement text, while the values go in as bound parameters.
		dordetec.db.db.execSQL("insert into " + table + " (" + cols + ") values (" + qs + ")", a);
	}

	/** The server's times have a one-second grain: device phases start in a new second. */
	static void next_second() throws InterruptedException {
		// Polls every 20 ms until the whole-second value of the clock changes.
		long t = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == t) Thread.sleep(20);
	}

	@Test
	public void rows_and_images_go_both_ways_and_a_second_device_gets_them() throws Exception {
		dordetec home = AppHarness.registered("sy20", "pw");
		String usn = my.g_usn;
		// an account, a spending on it with its photo and balance delta, as the entry forms leave them
		ins("ACM_INFO", "sn", -1, "acc_name", "Wallet", "acc_type", "10", "bank_mny", 1000, "acc_cury", "TWD");
		ins("ERM_DATA", "sn", -1, "acc_id", -1, "item_id", 5, "mny_date", "2026-01-05", "mny_price", 150, "mny_desc", "Lunch");
		ins("FILE_UPLOAD", "sn", -1, "app_id", "36", "data_sn", -1, "file_name", "r20.jpg");
		// Records the entry's balance delta of -150 on account -1 for the sync to send.
		dordetec.db.upd_data_trans("ins", "ERM_DATA", -1, -1, -150);
		File img = new File(my.IMG_PATH + "r20.jpg");
		img.getParentFile().mkdirs();
		Files.write(img.toPath(), "photo20".getBytes());
		next_second();

		// The log must show completion and no failure.
		sync s = AppHarness.press_sync(open_sync(home));
		assertTrue(log(s), log(s).contains(s.getString(R.string.complete) + ": "));
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		String acc = AppHarness.val("select sn from ACM_INFO where acc_name = 'Wallet'"), erm = AppHarness.val("select sn from ERM_DATA where mny_desc = 'Lunch'");
		// The local sn -1 rows now carry positive server sn values, and both the entry's account
		// and the file's data_sn follow them.
		assertTrue(Long.parseLong(acc) > 0 && Long.parseLong(erm) > 0);
		assertEquals(acc, AppHarness.val("select acc_id from ERM_DATA where sn = ?", erm));
		assertEquals(erm, AppHarness.val("select data_sn from FILE_UPLOAD where file_name = 'r20.jpg'"));
		String real = AppHarness.val("select file_real_name from FILE_UPLOAD where file_name = 'r20.jpg'");
		assertTrue(real, real.endsWith("r20.jpg"));
		// 1,000 with the delta of -150 applied gives 850; DATA_TRANS is empty once the deltas are
		// sent.
		assertEquals(850.0, Double.parseDouble(AppHarness.val("select bank_mny from ACM_INFO where sn = ?", acc)), 0);
		assertEquals("0", AppHarness.val("select count(*) from DATA_TRANS"));
		// The database is closed before copying so the copy is whole; the copy keeps the first
		// device for later. The image is deleted so the second device has to download it.
		dordetec.db.mydb_close();
		File saved = new File(my.DB_PATH + "device_a.bak");
		Files.copy(new File(my.DB_PATH + "dordetec.db").toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		img.delete();
		next_second();

		// a second device: a fresh database; the same password again gives it the user's key
		dordetec b = AppHarness.form(AppHarness.fresh(), R.id.rbChgPwd, "sy20", "pw", "pw", "sy20@example.com");
		// The second device gets the same usn as the first, so both share the user's rows.
		assertEquals(usn, my.g_usn);
		s = AppHarness.press_sync(AppHarness.next(b, sync.class));
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		assertEquals("Wallet", AppHarness.val("select acc_name from ACM_INFO where sn = ?", acc));
		assertEquals(850.0, Double.parseDouble(AppHarness.val("select bank_mny from ACM_INFO where sn = ?", acc)), 0);
		assertEquals("Lunch", AppHarness.val("select mny_desc from ERM_DATA where sn = ? and acc_id = ?", erm, acc));
		assertEquals(real, AppHarness.val("select file_real_name from FILE_UPLOAD where data_sn = ?", erm));
		// The photo's bytes came back from the server under the same local name.
		assertEquals("photo20", new String(Files.readAllBytes(img.toPath())));
		AppHarness.currency();
		// A Taxi entry of 30 on the second device: 850 - 30 = 820 after its sync.
		ins("ERM_DATA", "sn", -1, "acc_id", acc, "item_id", 5, "mny_date", "2026-01-06", "mny_price", 30, "mny_desc", "Taxi");
		dordetec.db.upd_data_trans("ins", "ERM_DATA", -1, Integer.parseInt(acc), -30);
		s = AppHarness.press_sync(open_sync(b));
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		assertEquals(820.0, Double.parseDouble(AppHarness.val("select bank_mny from ACM_INFO where sn = ?", acc)), 0);
		dordetec.db.mydb_close();
		next_second();

		// back on the first device: it receives the second one's entry and its balance delta
		Files.copy(saved.toPath(), new File(my.DB_PATH + "dordetec.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
		saved.delete();
		// The restored copy has no Taxi entry; its sync brings the entry with the server's account
		// sn and the balance of 820.
		home = AppHarness.login(AppHarness.launch(null), "sy20", "pw");
		s = AppHarness.press_sync(open_sync(home));
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		assertEquals(acc, AppHarness.val("select acc_id from ERM_DATA where mny_desc = 'Taxi'"));
		assertEquals(820.0, Double.parseDouble(AppHarness.val("select bank_mny from ACM_INFO where sn = ?", acc)), 0);
	}

	@Test
	public void new_rows_take_the_server_sn_in_every_row_that_points_at_them() throws Exception {
		dordetec home = AppHarness.registered("fk20", "pw");
		// Each row below points at -1 rows of other tables, chaining category, item, field, maps,
		// account, cart, parent and line entries, transfers and files.
		ins("APP_CAT", "sn", -1, "app_id", "ERM_DATA", "cat_name", "Pets");
		ins("APP_ITEM", "sn", -1, "cat_id", -1, "app_id", "ERM_DATA", "item_name", "Food");
		ins("APP_FIELD", "sn", -1, "app_id", -1, "field_name", "VAL_01");
		ins("MAP_DATA", "sn", -1, "item_id", -1, "map_name", "Shop");
		ins("APP_MAP", "sn", -1, "map_id", "P_FIELD", "map_val", "VAL_01", "map_name_01", -1);
		ins("ACM_INFO", "sn", -1, "acc_name", "Card", "acc_type", "30", "bank_mny", 0);
		dordetec.db.set_sys_var(my.SYS_NAME, "DEF_ACM_ACC", "-1", true);
		ins("ERM_CART", "sn", -1, "acc_id", -1, "item_id", -1);
		ins("ERM_DATA", "sn", -1, "acc_id", -1, "stk_acc_id", -1, "item_id", -1, "mny_desc", "parent");
		dordetec.db.db.execSQL("update ERM_DATA set is_active = 'I' where sn = -1");
		ins("ERM_DATA", "sn", -2, "inv_rsn", -1, "acc_id", -1, "item_id", -1, "mny_desc", "line");
		dordetec.db.db.execSQL("update ERM_DATA set is_active = 'L' where sn = -2");
		ins("APP_MAP", "sn", -2, "map_id", my.MAP_ID_BATCH + ".ERM_DATA", "map_val", -1);
		ins("ACM_DATA", "sn", -1, "acc_id_src", -1, "acc_id_des", -1, "proc_rsn", -1, "profit_rsn", -1, "mny_desc", "buy");
		ins("ACM_DATA", "sn", -2, "inv_rsn", -1, "mny_desc", "sell");
		ins("APP_MAP", "sn", -3, "map_id", my.MAP_ID_BATCH + ".ACM_DATA", "map_val", -1);
		ins("FILE_UPLOAD", "sn", -1, "app_id", "36", "data_sn", -1, "file_name", "e.jpg");
		ins("FILE_UPLOAD", "sn", -2, "app_id", "4", "data_sn", -1, "file_name", "a.jpg");

		sync s = AppHarness.press_sync(open_sync(home));
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		String cat = AppHarness.val("select sn from APP_CAT where cat_name = 'Pets'"), item = AppHarness.val("select sn from APP_ITEM where item_name = 'Food'");
		String acc = AppHarness.val("select sn from ACM_INFO where acc_name = 'Card'"), erm = AppHarness.val("select sn from ERM_DATA where mny_desc = 'parent'");
		String acm = AppHarness.val("select sn from ACM_DATA where mny_desc = 'buy'");
		for (String sn : new String[]{cat, item, acc, erm, acm}) assertTrue(sn, Long.parseLong(sn) > 0);
		assertEquals(cat, AppHarness.val("select cat_id from APP_ITEM where sn = ?", item));
		assertEquals(item, AppHarness.val("select app_id from APP_FIELD where field_name = 'VAL_01'"));
		assertEquals(item, AppHarness.val("select item_id from MAP_DATA where map_name = 'Shop'"));
		assertEquals(item, AppHarness.val("select map_name_01 from APP_MAP where map_id = 'P_FIELD'"));
		assertEquals(item + "," + acc, AppHarness.val("select item_id || ',' || acc_id from ERM_CART"));
		// The DEF_ACM_ACC setting, kept outside the data tables, is renumbered too.
		assertEquals(acc, dordetec.db.get_sys_var(my.SYS_NAME, "DEF_ACM_ACC", true));
		assertEquals(item + "," + acc + "," + acc, AppHarness.val("select item_id || ',' || acc_id || ',' || stk_acc_id from ERM_DATA where sn = ?", erm));
		assertEquals(erm, AppHarness.val("select inv_rsn from ERM_DATA where mny_desc = 'line'"));
		assertEquals(erm, AppHarness.val("select map_val from APP_MAP where map_id = ?", my.MAP_ID_BATCH + ".ERM_DATA"));
		assertEquals(acc + "," + acc + "," + erm + "," + erm, AppHarness.val("select acc_id_src || ',' || acc_id_des || ',' || proc_rsn || ',' || profit_rsn from ACM_DATA where sn = ?", acm));
		assertEquals(acm, AppHarness.val("select inv_rsn from ACM_DATA where mny_desc = 'sell'"));
		assertEquals(acm, AppHarness.val("select map_val from APP_MAP where map_id = ?", my.MAP_ID_BATCH + ".ACM_DATA"));
		// Sorted by name, a.jpg comes first. Its -1 became the ACM_DATA sn and e.jpg's became the
		// ERM_DATA sn, so app_id decides which table data_sn refers to.
		assertEquals(acm + "," + erm, AppHarness.val("select group_concat(data_sn) from (select data_sn from FILE_UPLOAD order by file_name)"));
		// No negative sn is left in any of the four tables checked.
		assertEquals("0", AppHarness.val("select count(*) from (select sn from ERM_DATA where sn < 0 union all select sn from ACM_DATA where sn < 0"
				+ " union all select sn from APP_ITEM where sn < 0 union all select sn from FILE_UPLOAD where sn < 0)"));
	}

	@Test
	public void a_second_sync_on_the_screen_of_the_forced_first_one_stores_owner_and_times_of_new_server_rows() throws Exception {
		AppHarness.new_server();
		// Registering on the form leads straight to the sync screen, where the forced first sync
		// runs.
		dordetec home = AppHarness.form(AppHarness.fresh(), R.id.rbRegUsr, "fs20", "pw", "", "fs20@example.com");
		sync s = AppHarness.press_sync(AppHarness.next(home, sync.class));
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		next_second();

		// the server gets a new rate (its held rows are owned by -1); the user syncs again on the same screen
		AppHarness.server().put_cury("KRW", 0.024);
		// The second press uses the same screen object, not a newly opened one, and receives the
		// new KRW rate.
		AppHarness.press_sync(s);
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		// The row keeps the server's owner -1 in rec_usn and upd_usn, and both times are filled.
		assertEquals("0.024|-1|-1|1|1|", ErmCartTest.row("select cash_in, rec_usn, upd_usn, rec_time is not null, upd_time is not null from APP_CURY where cury_code = 'KRW'"));
	}

	/** A sync in mode 0 "last time", 1 "server" or 2 "mobile". */
	static sync sync_mode(dordetec home, int mode) {
		sync s = open_sync(home);
		((android.widget.Spinner) s.findViewById(R.id.spMode)).setSelection(mode);
		AppHarness.press_sync(s);
		// Any failure in the log fails the calling test.
		assertFalse(log(s), log(s).contains(my.STAT_FAIL));
		return s;
	}

	@Test
	public void the_forced_first_sync_of_a_user_id_with_a_percent_sign_completes() {
		// With a percent sign in the user id, the forced first sync still finishes, as first_time
		// F shows.
		AppHarness.registered("50%off", "pw");
		assertEquals("F", my.get_conf("first_time", ""));
	}

	@Test
	public void sync_modes_decide_conflicts_and_balances_a_bad_key_fails_no_network_asks_to_connect() throws Exception {
		dordetec home = AppHarness.registered("cf20", "pw");
		ins("ACM_INFO", "sn", -1, "acc_name", "Bank", "acc_desc", "theirs", "acc_type", "20", "bank_mny", 0);
		// Mode 0 sends the new account up so it gets a server sn.
		sync_mode(home, 0);
		String acc = AppHarness.val("select sn from ACM_INFO where acc_name = 'Bank'");
		next_second();

		// a local change in mode "server": the server answers UPDATED with its row, which replaces the local one
		String edit = "update ACM_INFO set acc_desc = 'mine', upd_time = datetime('now', 'localtime') where sn = ?";
		// The edit sets a newer upd_time, so it counts as a local change.
		dordetec.db.db.execSQL(edit, new Object[]{acc});
		sync_mode(home, 1);
		assertEquals("theirs", AppHarness.val("select acc_desc from ACM_INFO where sn = ?", acc));
		// in mode "last time" the newer local change goes up
		dordetec.db.db.execSQL(edit, new Object[]{acc});
		sync_mode(home, 0);
		assertEquals("mine", AppHarness.val("select acc_desc from ACM_INFO where sn = ?", acc));
		// balances (URL_APP_MGT): mode "mobile" gives the server the device's, mode "server" takes the server's
		dordetec.db.db.execSQL("update ACM_INFO set bank_mny = 500, upd_time = datetime('now', 'localtime') where sn = ?", new Object[]{acc});
		sync_mode(home, 2);
		// This edit keeps the old upd_time, so mode 1 replaces the 1 with the 500 the server
		// received just before.
		dordetec.db.db.execSQL("update ACM_INFO set bank_mny = 1 where sn = ?", new Object[]{acc});
		sync_mode(home, 1);
		assertEquals(500.0, Double.parseDouble(AppHarness.val("select bank_mny from ACM_INFO where sn = ?", acc)), 0);

		// only the accounts chosen, with a key the server does not know
		sync s = open_sync(home);
		// ConfTest.multi sets the table choices; the stored choice VAL is ACM_INFO alone.
		ConfTest.multi(s, R.id.spItem, 0, 4);
		assertEquals("ACM_INFO", dordetec.db.get_map_var(my.MAP_ID_SYNC_ITEM_DEF, "").get("VAL"));
		// The last sync time is kept to show that a failed sync leaves it unchanged.
		String sync_time = my.get_conf("sync_time", "");
		// With a key the server rejects, the log shows an auth failure for accounts, and entries
		// are not synced at all.
		my.set_conf("key", "bad");
		AppHarness.press_sync(s);
		assertTrue(log(s), log(s).contains(s.getString(R.string.fail) + ": " + s.getString(R.string.rpc_auth_fail)));
		assertTrue(log(s), log(s).contains("(" + s.getString(R.string.acm_info) + ")"));
		assertFalse(log(s), log(s).contains("(" + s.getString(R.string.erm_data) + ")"));
		assertEquals(sync_time, my.get_conf("sync_time", ""));

		// With no active network, the button shows pls_connect instead of syncing.
		Shadows.shadowOf((ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		s.findViewById(R.id.btnSync).performClick();
		assertEquals(s.getString(R.string.pls_connect), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
