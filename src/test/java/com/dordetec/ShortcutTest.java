/*
 * Checks the screen that answers a launcher's create-shortcut request. The user picks a function,
 * and the result carries a home-screen intent with the function and the exit choice as extras.
 * Starting the home screen with that intent logs the user in, opens the function and leaves the
 * static launch state set.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	/**
	 * Resets the static launch state so later tests do not start as if opened from a shortcut.
	 */
	@After
	public void forget_launch() {
		dordetec.g_launch_id = 0;
		dordetec.g_shortcut = false;
	}

	@Test
	public void picked_function_becomes_a_launcher_intent_that_opens_it_and_exits_after() {
		AppHarness.logged_in("amy", "secret");
		// The auto-login settings let the launch below skip the login form.
		dordetec.db.set_sys_var(my.SYS_NAME, "IS_AUTO_LOGIN", "T", false);
		dordetec.db.set_sys_var(my.SYS_NAME, "AUTO_UID", "100", false);

		shortcut sc = Robolectric.buildActivity(shortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// Complete stays disabled until a function row is picked.
		assertFalse(sc.findViewById(R.id.btnComplete).isEnabled());
		ListView lv = (ListView) sc.findViewById(R.id.lvData);
		lv.performItemClick(null, 0, 0);	// a group header: nothing picked
		assertFalse(sc.findViewById(R.id.btnComplete).isEnabled());
		// Row 1, the first row under the header, is the data-entry form, whose name becomes the
		// shortcut's label.
		lv.performItemClick(null, 1, 1);
		((CheckBox) sc.findViewById(R.id.cbIsExit)).setChecked(true);
		sc.findViewById(R.id.btnComplete).performClick();

		assertTrue(sc.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(sc).getResultCode());
		Intent res = Shadows.shadowOf(sc).getResultIntent();
		assertEquals(sc.getString(R.string.erm_data), res.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = res.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(dordetec.class.getName(), launch.getComponent().getClassName());
		assertEquals("erm_data", launch.getStringExtra("action"));
		assertEquals("shortcut", launch.getStringExtra("launch"));
		assertEquals("T", launch.getStringExtra("is_exit"));

		// the launcher starts the app with it: the user is logged in and the function opens at once
		dordetec home = AppHarness.launch(launch);
		AppHarness.next(home, erm_data.class);
		// g_launch_id holds the string id of the function that was opened.
		assertEquals(R.string.erm_data, dordetec.g_launch_id);
		// returning from it takes the exit path (onActivityResult: exit, do_exit, which ends the process: not run here)
		assertTrue(dordetec.g_shortcut);
	}
}
