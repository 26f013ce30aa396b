/*
 * Drives the database settings tab under Robolectric. Each test logs in or registers a user and
 * opens conf_db through open. It then works the file list with act_on, which taps a row by name
 * and picks a context-menu action, and with yes, which confirms the dialog that follows. names
 * reads the list back for the assertions. Marker rows are written to ACM_INFO before and after a
 * backup; after a restore and a fresh login they show which database came back.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The database tab: local backups (back up, rename, restore, delete) and backups on the server. */
@RunWith(RobolectricTestRunner.class)
public class ConfDbTest {
	@After
	public void stop_idle_timer() {
		// Stops the idle timer after each test so it cannot fire during a later one.
		my.stop_timer();
	}

	static conf_db open(dordetec home) {
		home.open_form(R.string.config);
		return ConfTest.tab(AppHarness.next(home, conf_mgt.class), "conf_db", conf_db.class);
	}

	/** Taps the list row whose name is pName and picks pAction from the menu that opens. */
	static void act_on(conf_db c, String pName, int pAction) {
		ListView lv = (ListView) c.findViewById(R.id.lvFile);
		// Matching pName followed by ';' keeps a.db from matching a row for a.db.bak.
		int i = 0;
		while (!lv.getAdapter().getItem(i).toString().startsWith(pName + ";")) i++;
		// The row click comes before the menu action so that the action applies to row i; position
		// and id are both passed as i.
		lv.performItemClick(null, i, i);
		c.onContextItemSelected(new RoboMenuItem(pAction));
		AppHarness.idle();
	}

	/**
	 * Confirms the latest dialog and idles twice, giving the confirmed action two passes of the
	 * looper before the caller asserts.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		AppHarness.idle();
	}

	static String names(conf_db c) {
		ListView lv = (ListView) c.findViewById(R.id.lvFile);
		String r = "";
		// Cuts each row at its first ';' and adds a space, so files a.db and b.db give "a.db b.db
		// " and an empty list gives "". Callers look for the name plus a space to avoid prefix
		// matches.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) r += lv.getAdapter().getItem(i).toString().split(";")[0] + " ";
		return r;
	}

	@Test
	public void back_up_rename_restore_and_delete_locally() throws Exception {
		dordetec home = AppHarness.logged_in("db20", "pw");
		SyncTest.ins("ACM_INFO", "sn", -1, "acc_name", "Before");
		conf_db c = open(home);
		c.findViewById(R.id.btnBackup).performClick();
		AppHarness.idle();
		AppHarness.idle();
		// The name is built from today's date, so the backup and this line must run on the same
		// day.
		String name = "dordetec." + my.my_date_cur() + ".db";
		assertEquals(c.getString(R.string.backup_comp) + "\n" + dordetec.g_db_path + name, AppHarness.toast());
		assertTrue(names(c), names(c).contains(name + " "));

		act_on(c, name, R.string.rename);
		((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("before.db");
		yes();
		assertTrue(new File(dordetec.g_db_path + "before.db").isFile());
		assertFalse(new File(dordetec.g_db_path + name).exists());
		assertTrue(names(c), names(c).contains("before.db "));

		// restore: the backup becomes the database; the app restarts on it
		SyncTest.ins("ACM_INFO", "sn", -2, "acc_name", "After");
		act_on(c, "before.db", R.string.restore_db);
		yes();
		// Restore finishes the tab, so the test launches the app and logs in anew, as a restart
		// would.
		assertTrue(c.isFinishing());
		home = AppHarness.login(AppHarness.launch(null), "db20", "pw");
		// group_concat over the user's rows gives "Before" only if the restored database lacks the
		// row written after the backup; the database in use before the restore would give both
		// names.
		assertEquals("Before", AppHarness.val("select group_concat(acc_name) from ACM_INFO where upd_usn = ?", my.g_usn));

		c = open(home);
		act_on(c, "before.db", R.string.del);
		yes();
		assertFalse(new File(dordetec.g_db_path + "before.db").exists());
		assertEquals(c.getString(R.string.upd_comp) + ": before.db", AppHarness.toast());
	}

	@Test
	public void back_up_to_the_server_list_restore_and_delete_there() throws Exception {
		dordetec home = AppHarness.registered("web20", "pw");
		SyncTest.ins("ACM_INFO", "sn", -1, "acc_name", "Before");
		conf_db c = open(home);
		c.findViewById(R.id.btnBackup).performClick();
		AppHarness.idle();
		AppHarness.idle();
		String name = "dordetec." + my.my_date_cur() + ".db";
		act_on(c, name, R.string.backup_db_web);
		yes();
		// the upload runs as an AsyncTask
		for (int i = 0; i < 200 && !AppHarness.toast().equals(c.getString(R.string.backup_comp)); i++) {
			// Polls up to 200 times at 50 ms, about ten seconds, idling each time so the task's
			// result can reach the main looper and show its toast.
			Thread.sleep(50);
			AppHarness.idle();
		}
		assertEquals(c.getString(R.string.backup_comp), AppHarness.toast());

		// an upload the server refuses (wrong user key) is reported as failed
		String key = my.get_conf("key", "");
		my.set_conf("key", "bad");
		// Clears the success toast of the first upload, so the loop below waits for a new toast
		// instead of reading the old one.
		ShadowToast.reset();
		act_on(c, name, R.string.backup_db_web);
		yes();
		for (int i = 0; i < 200 && AppHarness.toast().equals(""); i++) {
			Thread.sleep(50);
			AppHarness.idle();
		}
		assertEquals(c.getString(R.string.fail), AppHarness.toast());
		my.set_conf("key", key);
		// With the local file gone, the row listed and restored next can only come from the
		// server.
		new File(dordetec.g_db_path + name).delete();

		((android.widget.Spinner) c.findViewById(R.id.spServer)).setSelection(1);
		// Position 1 of spServer lists the server's backups, which must be exactly the one upload.
		AppHarness.idle();
		assertEquals(name + " ", names(c));

		SyncTest.ins("ACM_INFO", "sn", -2, "acc_name", "After");
		act_on(c, name, R.string.restore_db);
		yes();
		home = AppHarness.login(AppHarness.launch(null), "web20", "pw");
		assertEquals("Before", AppHarness.val("select group_concat(acc_name) from ACM_INFO where upd_usn = ?", my.g_usn));

		c = open(home);
		((android.widget.Spinner) c.findViewById(R.id.spServer)).setSelection(1);
		AppHarness.idle();
		act_on(c, name, R.string.del);
		yes();
		assertTrue(AppHarness.toast(), AppHarness.toast().startsWith("deleted: "));
		assertEquals("", names(c));
	}

	@Test
	public void a_row_ticked_after_sorting_is_the_one_deleted() throws Exception {
		dordetec home = AppHarness.logged_in("db21", "pw");
		new File(dordetec.g_db_path + "a.db").createNewFile();
		new File(dordetec.g_db_path + "b.db").createNewFile();
		conf_db c = open(home);
		c.findViewById(R.id.btnMulti).performClick();
		AppHarness.idle();
		c.findViewById(R.id.btnSort).performClick();
		AppHarness.idle();
		// the list is reversed: a tick on a.db's row now is a tick on a.db
		act_on(c, "a.db", R.string.del);
		yes();
		assertEquals("b.db ", names(c));
		assertFalse(new File(dordetec.g_db_path + "a.db").exists());
	}

}
