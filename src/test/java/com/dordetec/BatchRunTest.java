/*
 * Tests the repeat screen (batch_run) and the batch job that makes entries from its schedules. A
 * schedule is saved as an APP_MAP row with map_id BATCH.ERM_DATA and map_val set to the source
 * entry's sn; map_name_01 holds the frequency letter, map_name_02 the interval, map_name_03 the
 * end date and map_desc the chosen week days. A login or my.run_batch_job then copies the source
 * entry into ERM_DATA for each due date. The helpers build string maps from key/value pairs, list
 * entry dates and step a Calendar by months.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BatchRunTest {
	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// kv alternates keys and values, so it must have an even length; an odd one runs past the
		// end of the array.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static String dates(String where) {
		// where is pasted into the SQL as it stands, and the dates come back in ascending order,
		// each one followed by "|".
		android.database.Cursor c = dordetec.db.db.rawQuery("select mny_date from ERM_DATA where " + where + " order by mny_date", null);
		String s = "";
		while (c.moveToNext())
			s += c.getString(0) + "|";
		c.close();
		return s;
	}

	static String plus_months(Calendar c, int n) {
		// The Calendar is cloned, so the caller's start date is left unchanged.
		Calendar d = (Calendar) c.clone();
		d.add(Calendar.MONTH, n);
		return my.my_date(d);
	}

	@Test
	public void monthly_entry_defined_from_the_entry_runs_at_login_once() {
		dordetec act = AppHarness.logged_in("u1", "pw");
		ErmBgtTest.seed();
		Calendar start = Calendar.getInstance();
		// The start is the first of the month two months ago, so start plus one and plus two
		// months are already due, and plus three months is not.
		start.set(Calendar.DAY_OF_MONTH, 1);
		start.add(Calendar.MONTH, -2);
		ErmBgtTest.spend(-1, 11, my.my_date(start), 350);

		// the entry, opened for editing as the query list opens it; its menu's "repeat"
		erm_data.set_map(map("app_id", "ERM_DATA", "mode", "upd", "sn", "-1"));
		erm_data e = Robolectric.buildActivity(erm_data.class).setup().get();
		AppHarness.idle();
		// Handing the menu listener the batch_run SN has the same effect as picking "repeat" in
		// the entry's menu.
		e.mMenuListener.valueCompleted(map("SN", String.valueOf(R.string.batch_run)));
		batch_run b = AppHarness.next(e, batch_run.class);

		// every 1 month, 4 times in all: the end date follows from the start
		((Spinner) b.findViewById(R.id.spFreq)).setSelection(2);
		b.findViewById(R.id.status).performClick();
		b.mValueCompListener.valueCompleted(map("ret_value", "4"));
		assertTrue(((CheckBox) b.findViewById(R.id.cbEnd)).isChecked());
		String status = ((TextView) b.findViewById(R.id.status)).getText().toString();
		assertTrue(status, status.endsWith(b.getString(R.string.remain_times) + ": 4"));
		b.findViewById(R.id.btnSave).performClick();
		assertTrue(b.isFinishing());
		// Four runs, the first at the start date, end three months later, which becomes the stored
		// end date.
		assertEquals("T|M|1|" + plus_months(start, 3) + "||", ErmCartTest.row("select is_active, map_name_01, map_name_02, map_name_03, map_desc from APP_MAP where map_id = 'BATCH.ERM_DATA' and map_val = '-1'"));

		// the next login runs the batch: the months due so far, once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppHarness.login(AppHarness.launch(null), "u1", "pw");
		// Only the two months already due are created, each a copy of the 350 entry.
		assertEquals(plus_months(start, 1) + "|" + plus_months(start, 2) + "|", dates("sn <> -1 and item_id = 11 and mny_price = 350 and is_active = 'T'"));
		// The two copies add -700 to DATA_TRANS.
		assertEquals("-700|4300|", ErmCartTest.row("select sum(price), (select bank_mny from ACM_INFO where sn = 1) from DATA_TRANS where app_id = 'erm_data'"));
		my.run_batch_job();
		// Running the job again creates nothing new, so each date is made only once.
		assertEquals(2, (int) ErmBgtTest.num("select count(*) from ERM_DATA where sn <> -1"));
	}

	static batch_run open(String sn, String start) {
		batch_run.set_map(map("app_id", "ERM_DATA", "mode", "upd", "start_date", start, "sn", sn));
		batch_run b = Robolectric.buildActivity(batch_run.class).setup().get();
		AppHarness.idle();
		return b;
	}

	@Test
	public void recurrence_dates_and_remaining_times() {
		AppHarness.logged_in("u1", "pw");
		ErmBgtTest.seed();
		ErmBgtTest.spend(-1, 11, "2024-01-01", 80);
		ErmBgtTest.spend(-2, 21, "2024-01-31", 500);

		// the count picker sets the end date: 5 times every 2 weeks from the start
		batch_run b = open("-1", "2024-01-01");
		((Spinner) b.findViewById(R.id.spFreq)).setSelection(1);
		((Spinner) b.findViewById(R.id.spFreq_N)).setSelection(1);
		b.mValueCompListener.valueCompleted(map("ret_value", "5"));
		// Five runs every 2 weeks from 2024-01-01 take four steps of 14 days, that is 56 days,
		// which ends on 2024-02-26.
		assertTrue(((TextView) b.findViewById(R.id.tvDate)).getText().toString().startsWith("2024-02-26 "));
		assertTrue(((TextView) b.findViewById(R.id.status)).getText().toString().endsWith(": 5"));

		// every 2 years until a picked date
		((Spinner) b.findViewById(R.id.spFreq)).setSelection(3);
		b.mCaldCompListener.valueCompleted(map("type", "date", "ret_value", "2028-01-01"));
		// With the interval still 2, the runs until 2028-01-01 fall in 2024, 2026 and 2028, so 3
		// times remain.
		assertTrue(((TextView) b.findViewById(R.id.status)).getText().toString().endsWith(": 3"));

		// daily on week days only, until a picked date: its remaining times count every day
		((Spinner) b.findViewById(R.id.spFreq)).setSelection(0);
		((Spinner) b.findViewById(R.id.spFreq_N)).setSelection(0);
		RelativeLayout week = (RelativeLayout) b.findViewById(R.id.rlWeek);
		week.findViewById(6).performClick();
		// Unticking boxes 6 and 7 leaves the five week days ticked.
		week.findViewById(7).performClick();
		b.mCaldCompListener.valueCompleted(map("type", "date", "ret_value", "2024-01-14"));
		assertTrue(((TextView) b.findViewById(R.id.status)).getText().toString().endsWith(": 14"));
		b.findViewById(R.id.btnSave).performClick();
		// The daily schedule is stored with frequency D, interval 1, the picked end date and the
		// week days 2 to 6.
		assertEquals("D|1|2024-01-14|2,3,4,5,6|", ErmCartTest.row("select map_name_01, map_name_02, map_name_03, map_desc from APP_MAP where map_val = '-1'"));

		// reopened, it shows what was stored
		b = open("-1", "2024-01-01");
		assertTrue(((CheckBox) b.findViewById(R.id.cbEnd)).isChecked());
		week = (RelativeLayout) b.findViewById(R.id.rlWeek);
		assertTrue(((CheckBox) week.findViewById(1)).isChecked() && !((CheckBox) week.findViewById(6)).isChecked() && !((CheckBox) week.findViewById(7)).isChecked());
		assertTrue(((TextView) b.findViewById(R.id.tvDate)).getText().toString().startsWith("2024-01-14 "));

		// monthly from a month's last day keeps to the end of the shorter months; a disabled one does not run
		dordetec.db.db.execSQL("insert into APP_MAP (sn, is_active, upd_usn, map_id, map_val, map_name_01, map_name_02, map_name_03, map_desc) values (-5, 'T', 100, 'BATCH.ERM_DATA', '-2', 'M', '1', '2024-04-30', '')");
		dordetec.db.db.execSQL("insert into APP_MAP (sn, is_active, upd_usn, map_id, map_val, map_name_01, map_name_02, map_name_03, map_desc) values (-6, 'F', 100, 'BATCH.ERM_DATA', '-2', 'D', '1', '', '')");
		my.run_batch_job();
		// Jan 1 is the source entry itself, and Jan 6, 7, 13 and 14 fall on weekends, which leaves
		// the nine dates shown.
		assertEquals("2024-01-02|2024-01-03|2024-01-04|2024-01-05|2024-01-08|2024-01-09|2024-01-10|2024-01-11|2024-01-12|", dates("sn < -2 and item_id = 11"));
		// A schedule starting on Jan 31 moves to the last day of each shorter month (Feb 29 in
		// 2024), and the inactive F schedule adds nothing.
		assertEquals("2024-02-29|2024-03-31|2024-04-30|", dates("sn < -2 and item_id = 21"));
	}
}
