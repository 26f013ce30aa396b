/*
 * Covers the first launch. With no database file, the home screen creates the database, upgrades
 * it and offers registration. When the database folder cannot be made, it shows an error dialog.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Environment;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void first_launch_copies_and_upgrades_database_and_offers_register() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting the file makes this launch a first one.
		new File(my.DB_PATH + "dordetec.db").delete();
		dordetec act = Robolectric.buildActivity(dordetec.class).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		assertTrue(new File(my.DB_PATH + "dordetec.db").exists());
		assertEquals("4.79", dordetec.db.get_sys_var(my.SYS_NAME, "DB_VERSION", false));
		// The count only has to run: getting a row back shows that the FILE_UPLOAD table exists
		// after the upgrade.
		Cursor c = dordetec.db.db.rawQuery("select count(*) from FILE_UPLOAD", null);
		assertTrue(c.moveToFirst());
		c.close();

		Spinner spLang = (Spinner) act.findViewById(R.id.spLang);
		assertEquals(3, spLang.getCount());
		// A new install starts with the register option checked.
		assertEquals(R.id.rbRegUsr, ((RadioGroup) act.findViewById(R.id.rgFunc)).getCheckedRadioButtonId());
	}

	@Test
	public void first_launch_without_room_for_the_database_says_so() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(my.DB_PATH);
		File[] fs = dir.listFiles();
		// listFiles returns null when the folder is missing, hence the null check.
		for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
		dir.delete();
		dir.createNewFile();	// a file where the database folder should be
		dordetec.db = null;	// as in a new process
		try {
			dordetec act = Robolectric.buildActivity(dordetec.class).setup().get();
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			assertEquals(act.getString(R.string.db_file_not_found), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Removing the file lets later tests create the folder again.
			dir.delete();
		}
	}
}
