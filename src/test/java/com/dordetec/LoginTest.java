/*
 * Robolectric tests that fill the login form through AppHarness.form with a radio choice and four
 * fields: uid, password, new password and e-mail, in that order. They then check USR_INFO and
 * SYS_INFO rows, the auth flag in the config, the status switcher's text and any dialog.
 * Registration and password changes go through the test server, so those tests start it first.
 * After every test the static exit flag is cleared and the timer stopped.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Register, log in, auto login, change and forgot password, log out, exit and the idle exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@After
	public void no_exit_pending() {
		// a back press leaves m_exit set: the next one, or any onDestroy, would end the JVM
		ReflectionHelpers.setStaticField(dordetec.class, "m_exit", false);
		my.stop_timer();
	}

	// the status line's last text: Robolectric's ViewAnimator shadow leaves the switcher's own index
	// at 0, so TextSwitcher.setText always fills its next view
	static String status(dordetec act) {
		return ((TextView) ((TextSwitcher) act.findViewById(R.id.status)).getNextView()).getText().toString();
	}

	static String dialog_text() {
		// The cast assumes the latest dialog is an AlertDialog; its message is in the platform's
		// android.R.id.message view.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static String sys(String var, String usn) {
		// Returns a SYS_INFO value for one user, matched by var_name and by the user's serial in
		// upd_usn.
		return AppHarness.val("select var_value from SYS_INFO where var_name = ? and upd_usn = ?", var, usn);
	}

	@Test
	public void register_logs_in_and_the_forced_first_sync_completes() {
		AppHarness.server();
		dordetec act = AppHarness.fresh();
		assertEquals(R.id.rbRegUsr, ((RadioGroup) act.findViewById(R.id.rgFunc)).getCheckedRadioButtonId());
		((Spinner) act.findViewById(R.id.spLang)).setSelection(0);
		AppHarness.form(act, R.id.rbRegUsr, "reg14", "pw14", "", "reg14@example.com");

		String usn = my.g_usn;
		// The password is kept as its MD5 hash, in the USR_INFO row whose sn is the new user's
		// serial.
		assertEquals(my.my_md5("pw14"), AppHarness.val("select pwd from USR_INFO where uid = 'reg14' and sn = ?", usn));
		assertEquals("T", my.get_conf("auth", "F"));
		// FIRST_TIME stays T until the forced sync below completes.
		assertEquals("T", sys("FIRST_TIME", usn));
		assertEquals("01", sys("LANG", usn));
		assertEquals(act.getString(R.string.welcome) + " reg14", status(act));

		sync s = AppHarness.next(act, sync.class);
		CheckBox force = (CheckBox) s.findViewById(R.id.cbForce);
		// The first sync is forced: its box is checked and cannot be cleared.
		assertTrue(force.isChecked() && !force.isEnabled());
		s.findViewById(R.id.btnSync).performClick();
		AppHarness.idle();
		AppHarness.idle();
		ListView lv = (ListView) s.findViewById(R.id.lvData);
		// The log list's last line reports completion, after which both first-time flags read F.
		assertTrue(lv.getAdapter().getItem(lv.getAdapter().getCount() - 1).toString().startsWith(s.getString(R.string.complete)));
		assertEquals("F", sys("FIRST_TIME", usn));
		assertEquals("F", my.get_conf("first_time", ""));

		// the same uid again: the service refuses it
		act = AppHarness.launch(null);
		AppHarness.form(act, R.id.rbRegUsr, "reg14", "pw", "", "x@example.com");
		assertTrue(dialog_text().contains(act.getString(R.string.uid_exists)));
	}

	@Test
	public void login_and_what_check_input_refuses() {
		dordetec act = AppHarness.logged_in("lee14", "pw");
		assertEquals(act.getString(R.string.welcome) + " lee14", status(act));
		assertEquals(View.VISIBLE, act.findViewById(R.id.elvData).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.txtUID).getVisibility());

		act = AppHarness.launch(null);
		assertEquals("F", my.get_conf("auth", "F"));
		// A wrong password leaves auth at F and makes the status start with login_fail.
		AppHarness.form(act, R.id.rbLogin, "lee14", "wrong", "", "");
		assertEquals("F", my.get_conf("auth", "F"));
		assertTrue(status(act).startsWith(act.getString(R.string.login_fail)));
		// Each refusal names its field: an empty uid, a uid with a space, an empty password, a
		// change with no new password, an address like new14@example, and an address with a space.
		AppHarness.form(act, R.id.rbLogin, "", "pw", "", "");
		assertEquals(act.getString(R.string.pls_input) + " [" + act.getString(R.string.uid) + "]", status(act));
		AppHarness.form(act, R.id.rbLogin, "lee 14", "pw", "", "");
		assertEquals(act.getString(R.string.not_allow_chars) + " [" + act.getString(R.string.uid) + "]", status(act));
		AppHarness.form(act, R.id.rbLogin, "lee14", "", "", "");
		assertEquals(act.getString(R.string.pls_input) + " [" + act.getString(R.string.pwd) + "]", status(act));
		AppHarness.form(act, R.id.rbChgPwd, "lee14", "pw", "", "");
		assertEquals(act.getString(R.string.pls_input) + " [" + act.getString(R.string.pwd_new) + "]", status(act));
		AppHarness.form(act, R.id.rbRegUsr, "new14", "pw", "", "new14@example");
		assertTrue(status(act).endsWith(act.getString(R.string.email_fail)));
		AppHarness.form(act, R.id.rbRegUsr, "new14", "pw", "", "new 14@example.com");
		assertEquals(act.getString(R.string.not_allow_chars) + " [" + act.getString(R.string.e_mail) + "]", status(act));
		assertEquals("0", AppHarness.val("select count(*) from USR_INFO where uid = 'new14'"));
		assertEquals("F", my.get_conf("auth", "F"));
	}

	@Test
	public void auto_login_on_the_next_start() {
		AppHarness.logged_in("auto14", "pw");
		// as the settings screen stores them: for every user of the device
		dordetec.db.set_sys_var(my.SYS_NAME, "is_auto_login", "T", false);
		dordetec.db.set_sys_var(my.SYS_NAME, "auto_uid", "100", false);

		dordetec act = AppHarness.launch(null);
		assertEquals("T", my.get_conf("auth", "F"));
		assertEquals("100", my.g_usn);
		assertEquals(act.getString(R.string.welcome) + " auto14", status(act));
		assertEquals(View.GONE, act.findViewById(R.id.txtUID).getVisibility());

		// a user no longer on the device: the login form
		dordetec.db.set_sys_var(my.SYS_NAME, "auto_uid", "999", false);
		act = AppHarness.launch(null);
		assertEquals("F", my.get_conf("auth", "F"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.txtUID).getVisibility());
	}

	@Test
	public void change_and_forgot_password_through_the_service() {
		AppHarness.server();
		dordetec act = AppHarness.fresh();
		AppHarness.form(act, R.id.rbRegUsr, "pwd14", "old", "", "pwd14@example.com");
		String usn = my.g_usn;
		String pwd = "select pwd from USR_INFO where sn = ?";

		act = AppHarness.launch(null);
		assertEquals(R.id.rbLogin, ((RadioGroup) act.findViewById(R.id.rgFunc)).getCheckedRadioButtonId());
		// The service refuses a wrong old password, and the stored hash stays that of old.
		AppHarness.form(act, R.id.rbChgPwd, "pwd14", "bad", "new", "");
		assertTrue(dialog_text().contains(act.getString(R.string.pwd_fail)));
		assertEquals(my.my_md5("old"), AppHarness.val(pwd, usn));
		AppHarness.form(act, R.id.rbChgPwd, "pwd14", "old", "new", "");
		assertEquals(my.my_md5("new"), AppHarness.val(pwd, usn));
		assertEquals("T", my.get_conf("auth", "F"));

		act = AppHarness.launch(null);
		AppHarness.form(act, R.id.rbFgtPwd, "pwd14", "", "", "");
		assertEquals(act.getString(R.string.pls_input) + " [" + act.getString(R.string.e_mail) + "]", status(act));
		AppHarness.form(act, R.id.rbFgtPwd, "pwd14", "", "", "other@example.com");
		assertTrue(dialog_text().contains(act.getString(R.string.fgtpwd_fail)));
		// The address is not trimmed, so a trailing space is refused like a wrong address.
		AppHarness.form(act, R.id.rbFgtPwd, "pwd14", "", "", "pwd14@example.com ");	// a space typed after it
		assertTrue(dialog_text().contains(act.getString(R.string.fgtpwd_fail)));
		assertEquals(my.my_md5("new"), AppHarness.val(pwd, usn));
		AppHarness.form(act, R.id.rbFgtPwd, "pwd14", "", "", "pwd14@example.com");
		// the service mails a new password and answers its hash
		assertNotEquals(my.my_md5("new"), AppHarness.val(pwd, usn));
		// The user's serial is unchanged by the reset.
		assertEquals(usn, my.g_usn);
	}

	@Test
	public void log_out_from_the_menu_back_once_and_the_idle_countdown() {
		dordetec act = AppHarness.logged_in("out14", "pw");
		// as the settings screen stores it, for this user
		dordetec.db.set_sys_var(my.SYS_NAME, "IDLE_TIME", "60", true);

		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		int logout = -1, exit = -1;
		// This finds the logout and exit entries by title, keeping the last match of each; exit
		// must be present in the menu.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			String t = String.valueOf(((java.util.Map<?, ?>) menu.getAdapter().getItem(i)).get("TITLE"));
			logout = t.equals(act.getString(R.string.logout)) ? i : logout;
			exit = t.equals(act.getString(R.string.exit)) ? i : exit;
		}
		assertTrue(exit >= 0);
		menu.performItemClick(null, logout, logout);
		AppHarness.idle();
		// Logout clears auth and the user serial, and swaps the menu for the login form.
		assertEquals("F", my.get_conf("auth", "F"));
		assertEquals("", my.g_usn);
		assertEquals(View.VISIBLE, act.findViewById(R.id.txtUID).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.elvData).getVisibility());

		// back once only warns; a second press would end the process
		act.onBackPressed();
		assertEquals(act.getString(R.string.do_exit), AppHarness.toast());

		// the idle time applies at the next login; the test ticks the timer itself, short of the exit
		AppHarness.login(act, "out14", "pw");
		// The login started the timer; it is stopped so the test drives each tick itself.
		assertTrue(dordetec.m_bIsTimer);
		my.stop_timer();
		// A user interaction is expected to reset the idle count from IDLE_TIME, which is 60.
		act.onUserInteraction();
		assertEquals(60, dordetec.m_idletime);
		// This calls timer_jobs until m_idletime - m_idletime_cur is at most 10. The asserts below
		// expect exactly 10, the countdown shown in the title and the toast.
		while (dordetec.m_idletime - dordetec.m_idletime_cur > 10)
			act.timer_jobs();
		AppHarness.idle();
		assertEquals(String.format(act.getString(R.string.idle_countdown), 10), act.getTitle().toString());
		assertEquals(act.getString(R.string.app_name) + ": " + String.format(act.getString(R.string.hint_idle_timeout), 10), AppHarness.toast());
	}
}
