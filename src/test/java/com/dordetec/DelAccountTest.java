/*
 * Tests account deletion from the conf_sys tab. A registered user with one marker account shares
 * the device with a second user, whose rows are inserted straight into USR_INFO and ACM_INFO. The
 * test checks three things. Deleting the user in use is refused, while the other user and his
 * accounts go after confirmation. A server deletion under a bad key fails and removes nothing.
 * Deleting the own account with the right key finishes the tab with a logout result and clears the
 * user's rows. Registering the same uid again closes the test.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user tab: delete another local user, delete the own account on the server and on the device. */
@RunWith(RobolectricTestRunner.class)
public class DelAccountTest {
	@After
	public void stop_idle_timer() {
		my.stop_timer();
	}

	static conf_sys open(dordetec home) {
		home.open_form(R.string.config);
		return ConfTest.tab(AppHarness.next(home, conf_mgt.class), "conf_sys", conf_sys.class);
	}

	static String msg() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void click(conf_sys s, int id) {
		s.findViewById(id).performClick();
		AppHarness.idle();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	@Test
	public void delete_a_local_user_then_the_own_account_on_the_server() {
		dordetec home = AppHarness.registered("del20", "pw");
		String usn = my.g_usn;
		SyncTest.ins("ACM_INFO", "sn", -1, "acc_name", "Mine");
		// another user of the device, with an account
		dordetec.db.db.execSQL("insert into USR_INFO (sn, uid, pwd, upd_usn) values (?, ?, ?, ?)", new Object[]{7, "old20", "x", 7});
		dordetec.db.db.execSQL("insert into ACM_INFO (sn, is_active, acc_name, upd_usn) values (?, ?, ?, ?)", new Object[]{9, "T", "Old", 7});
		conf_sys s = open(home);
		Spinner sp = (Spinner) s.findViewById(R.id.spUID);
		// The spinner's pairs hold usn codes in their second element. Since the test does not fix
		// the order of the two users, each selection below picks whichever of positions 0 and 1
		// holds the wanted usn.
		String[][] kv = (String[][]) sp.getTag(R.id.FIELD_TAG);

		// the user in use stays
		sp.setSelection(kv[0][1].equals(usn) ? 0 : 1);
		click(s, R.id.btnDel);
		assertEquals(s.getString(R.string.del_account_reject), msg());
		sp.setSelection(kv[0][1].equals("7") ? 0 : 1);
		click(s, R.id.btnDel);
		assertEquals(s.getString(R.string.confirm_del_account) + "\n7", msg());
		yes();
		assertEquals("0", AppHarness.val("select count(*) from USR_INFO where sn = ?", "7"));
		assertEquals("0", AppHarness.val("select count(*) from ACM_INFO where upd_usn = ?", "7"));
		// Only the user in use is left in the spinner.
		assertEquals(1, ((Spinner) s.findViewById(R.id.spUID)).getAdapter().getCount());

		// a key the server does not take: nothing is deleted
		my.set_conf("key", "bad");
		click(s, R.id.btnDelUser);
		yes();
		assertEquals(s.getString(R.string.fail) + ": fail: del20", AppHarness.toast());
		assertEquals("1", AppHarness.val("select count(*) from USR_INFO where sn = ?", usn));

		// The key is set back to the md5 of the password used at registration.
		my.set_conf("key", my.my_md5("pw"));
		click(s, R.id.btnDelUser);
		assertEquals(s.getString(R.string.del_user_account_hint) + "\n" + s.getString(R.string.del_account) + ": del20", msg());
		yes();
		assertEquals(s.getString(R.string.complete), AppHarness.toast());
		assertTrue(s.isFinishing());
		// The logout action goes into the result of the parent conf_mgt, not of the tab.
		assertEquals(my.ACT_LOGOUT, Shadows.shadowOf(s.getParent()).getResultIntent().getStringExtra("action"));
		assertEquals("0", AppHarness.val("select count(*) from USR_INFO where sn = ?", usn));
		assertEquals("0", AppHarness.val("select count(*) from ACM_INFO where upd_usn = ?", usn));
		assertEquals("0", AppHarness.val("select count(*) from SYS_INFO where upd_usn = ?", usn));

		// the server no longer knows the user: its uid can be registered anew
		AppHarness.form(AppHarness.fresh(), R.id.rbRegUsr, "del20", "pw2", "", "del20@example.com");
		// The same uid registers again and gets a usn different from the deleted one.
		assertNotEquals(usn, my.g_usn);
		assertEquals("del20", my.get_conf("uid", ""));
	}
}
