/*
 * Drives the account form (acm_info) through its widgets under Robolectric and checks the ACM_INFO
 * rows it writes. The first test adds accounts, opens one again from the query list to edit it,
 * and reorders them in the drag-and-drop list, comparing a one-string dump of the table after each
 * step. The second leaves a half-filled form by pausing it, checks that the draft row with sn 0 is
 * kept, and then reopens the form and adds the draft. Each test starts with AppHarness.logged_in,
 * which deletes the database file first, so no rows carry over from one test to the next.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galsaren.DragNDrop.DragNDropListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AcmInfoTest {
	/** Fills the form and adds; type and currency are spinner positions (types 10, 20, 30, 60; TWD, USD, ...). */
	private static void add(acm_info a, String name, int type, int cury, String alert) {
		((EditText) a.findViewById(R.id.txtAcc)).setText(name);
		((Spinner) a.findViewById(R.id.spType)).setSelection(type);
		((Spinner) a.findViewById(R.id.spCury)).setSelection(cury);
		((EditText) a.findViewById(R.id.txtBankAlert)).setText(alert);
		a.findViewById(R.id.btnAdd).performClick();
		// Runs the main looper's queued work for up to a second, so the toast and the database
		// write are done before the caller asserts.
		AppHarness.idle();
	}

	private static void touch(View v, int action, View row) {
		long t = SystemClock.uptimeMillis();
		// The point is 5 px from the left, at the middle of the row: a row with top 100 and height
		// 60 gives y = 130; getTop is relative to the list, so the event lands on that row.
		MotionEvent e = MotionEvent.obtain(t, t, action, 5, row.getTop() + row.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		// The event is returned to the pool once it has been dispatched, so it must not be used
		// after this line.
		e.recycle();
	}

	private static String accounts() {
		// Ordering by sn descending lists the first-added account first, so the expected strings
		// put Savings before Wallet; each row reads name|type|currency|balance|alert|order, and
		// the rows are joined with ';'.
		return AppHarness.val("select group_concat(acc_name || '|' || acc_type || '|' || acc_cury || '|' || bank_mny || '|' || bank_mny_alert || '|' || acc_order, ';') from (select * from ACM_INFO order by sn desc)");
	}

	@Test
	public void add_edit_and_sort_accounts() {
		dordetec home = AppHarness.logged_in("ann", "pw");
		home.open_form(R.string.acm_info);
		acm_info a = AppHarness.next(home, acm_info.class);
		a.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		// An empty name is refused with a prompt toast, and no row is written.
		assertEquals(a.getString(R.string.pls_input) + " " + a.getString(R.string.account), AppHarness.toast());
		assertEquals("0", AppHarness.val("select count(*) from ACM_INFO"));

		// Type position 1 and currency position 1 are stored as 20 and USD; the alert "500" is
		// stored as 500.0.
		add(a, "Savings", 1, 1, "500");
		assertEquals(a.getString(R.string.upd_comp), AppHarness.toast());
		// A successful add clears the name field so that the next account can be typed in.
		assertEquals("", ((EditText) a.findViewById(R.id.txtAcc)).getText().toString());
		add(a, "Wallet", 0, 0, "0");
		assertEquals("Savings|20|USD|0.0|500.0|0;Wallet|10|TWD|0.0|0.0|0", accounts());
		a.findViewById(R.id.btnExit).performClick();

		// query's ACM_INFO list: edit the first account
		home.open_form(R.string.qry_acm_info);
		query q = AppHarness.next(home, query.class);
		AcmDataTest.row(q, "-1", true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUpd).performClick();
		AppHarness.idle();
		acm_info e = AppHarness.next(q, acm_info.class);
		assertEquals("Savings", ((EditText) e.findViewById(R.id.txtAcc)).getText().toString());
		assertEquals(1, ((Spinner) e.findViewById(R.id.spCury)).getSelectedItemPosition());
		((EditText) e.findViewById(R.id.txtAcc)).setText("US savings");
		((EditText) e.findViewById(R.id.txtBankAlert)).setText("800");
		((Spinner) e.findViewById(R.id.spType)).setSelection(3);
		e.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		// Type position 3 is stored as 60, and the Wallet row is left unchanged.
		assertEquals("US savings|60|USD|0.0|800.0|0;Wallet|10|TWD|0.0|0.0|0", accounts());
		e.findViewById(R.id.btnExit).performClick();

		// sort: drag the first account (by order, then name) below the second
		AcmDataTest.row(q, "-1", true);
		AcmDataTest.pick(q.getString(R.string.sort));
		DragNDropListActivity d = AppHarness.next(q, DragNDropListActivity.class);
		ListView lv = d.getListView();
		touch(lv, MotionEvent.ACTION_DOWN, lv.getChildAt(0));
		touch(lv, MotionEvent.ACTION_MOVE, lv.getChildAt(1));
		touch(lv, MotionEvent.ACTION_UP, lv.getChildAt(1));
		// Both accounts had order 0, so the list put "US savings" before "Wallet" by name; after
		// the drag, only the dragged account's acc_order changes, to 1.
		assertEquals("US savings|60|USD|0.0|800.0|1;Wallet|10|TWD|0.0|0.0|0", accounts());
	}

	@Test
	public void a_draft_left_on_pause_comes_back_with_its_project_and_is_added_active() {
		dordetec home = AppHarness.logged_in("ann", "pw");
		// With is_temp and is_project set to T, the form keeps a draft when paused and has a
		// project field, as the asserts below check.
		my.set_conf("is_temp", "T");
		my.set_conf("is_project", "T");
		home.open_form(R.string.acm_info);
		// The form is built from the intent that home started, rather than through
		// AppHarness.next, so that the test holds its controller and can pause and stop it.
		ActivityController<acm_info> ctl = Robolectric.buildActivity(acm_info.class,
				Shadows.shadowOf(home).getNextStartedActivity()).setup();
		acm_info a = ctl.get();
		((EditText) a.findViewById(R.id.txtAcc)).setText("Trip fund");
		((EditText) a.findViewById(R.id.txtProject)).setText("Japan");
		((Spinner) a.findViewById(R.id.spType)).setSelection(1); // the pick of a type is the user's input
		AppHarness.idle();
		// Pausing and stopping the form is what writes the draft row.
		ctl.pause().stop();
		assertEquals("1", AppHarness.val("select count(*) from ACM_INFO where sn = 0"));

		// reopened, the draft is back; the draft row's 'S' does not tick the cancel box
		home.open_form(R.string.acm_info);
		acm_info r = AppHarness.next(home, acm_info.class);
		assertEquals("Trip fund", ((EditText) r.findViewById(R.id.txtAcc)).getText().toString());
		assertEquals("Japan", ((EditText) r.findViewById(R.id.txtProject)).getText().toString());
		assertFalse(((CheckBox) r.findViewById(R.id.cbCancel)).isChecked());
		r.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		// The added account gets a negative sn, is active and keeps the draft's project.
		assertEquals("T|Japan", AppHarness.val("select is_active || '|' || project from ACM_INFO where sn < 0 and acc_name = 'Trip fund'"));
	}
}
