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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void first_launch_copies_and_upgrades_database_and_offers_register() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(my.DB_PATH + "dordetec.db").delete();
		dordetec act = Robolectric.buildActivity(dordetec.class).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		assertTrue(new File(my.DB_PATH + "dordetec.db").exists());
		assertEquals("4.79", dordetec.db.get_sys_var(my.SYS_NAME, "DB_VERSION", false));
		Cursor c = dordetec.db.db.rawQuery("select count(*) from FILE_UPLOAD", null);
		assertTrue(c.moveToFirst());
		c.close();

		Spinner spLang = (Spinner) act.findViewById(R.id.spLang);
		assertEquals(3, spLang.getCount());
		assertEquals(R.id.rbRegUsr, ((RadioGroup) act.findViewById(R.id.rgFunc)).getCheckedRadioButtonId());
	}
}
