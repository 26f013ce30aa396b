/*
 * Robolectric tests that feed touch strokes through Activity.dispatchTouchEvent and check what
 * per-user gesture settings make screens do. Horizontal swipes open a screen or the menu,
 * diagonals move between open screens or finish one, and a closed round turn finishes one. stroke
 * plays a point list as down, moves and up; swipe and circle build the point lists; home and
 * entry_screen log in with the given settings.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	/** A stroke through the given points, 10 ms apart, as the screen gets it. */
	static void stroke(Activity act, float[][] pts) {
		// All events share the down time t and are 10 ms apart. A two-point list gives a down and
		// an up with no move, which is what the tap below uses.
		long t = SystemClock.uptimeMillis();
		int n = pts.length - 1;
		act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1], 0));
		for (int i = 1; i < n; i++)
			act.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1], 0));
		act.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 10, MotionEvent.ACTION_UP, pts[n][0], pts[n][1], 0));
		AppHarness.idle();
	}

	static void swipe(Activity act, float x1, float y1, float x2, float y2) {
		float[][] pts = new float[6][];
		// This builds six evenly spaced points. For example, 300,200 to 50,200 steps x by -50
		// through 250, 200, 150 and 100.
		for (int i = 0; i < 6; i++) pts[i] = new float[]{ x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5 };
		stroke(act, pts);
	}

	static float[][] circle(int n, double turn) {
		float[][] pts = new float[n + 1][];
		for (int i = 0; i <= n; i++) {
			// The circle has radius 100 around (160,200). A turn of 1 ends on the start point, 0.9
			// stops at 324 degrees, and a negative turn runs the other way. Screen y grows
			// downward, so positive turns go clockwise on screen.
			double a = turn * 2 * Math.PI * i / n;
			pts[i] = new float[]{ (float) (160 + 100 * Math.cos(a)), (float) (200 + 100 * Math.sin(a)) };
		}
		return pts;
	}

	/** Amy's home after a new start and a login through the form, with the given gesture settings stored before it (name, value, ...). */
	static dordetec home(String... kv) {
		AppHarness.logged_in("amy", "secret");
		for (int i = 0; i < kv.length; i += 2)
			dordetec.db.set_sys_var(my.SYS_NAME, kv[i], kv[i + 1], true);
		// The settings are written after the first login creates the user, and a new launch with a
		// form login makes home read them.
		return AppHarness.login(AppHarness.launch(null), "amy", "secret");
	}

	@Test
	public void home_swipe_opens_function_diagonals_walk_pages_and_circle_closes() {
		dordetec home = home("GESTURE_FUNC", "all", "IS_GES_PAGE", "T", "IS_GES_CIRCLE", "T", "HOME_GES_LEFT", "erm_data");

		swipe(home, 300, 200, 50, 200);
		erm_data erm = AppHarness.next(home, erm_data.class);
		assertEquals(2, my.act_map.size());

		swipe(erm, 300, 300, 100, 100);
		assertEquals(dordetec.class.getName(), Shadows.shadowOf(erm).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, my.act_pos);

		swipe(home, 100, 300, 300, 100);
		erm = AppHarness.next(home, erm_data.class);
		assertEquals(1, my.act_pos);
		assertEquals(2, my.act_map.size());

		// A down-left diagonal lists three pages to jump to; the third is home, titled with
		// R.string.dordetec.
		swipe(erm, 300, 100, 100, 300);
		Dialog pick = ShadowDialog.getLatestDialog();
		assertTrue(pick instanceof data_pick);
		ListView pages = (ListView) pick.findViewById(R.id.lvData);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(home.getString(R.string.dordetec), ((java.util.Map<?, ?>) pages.getAdapter().getItem(2)).get("TITLE"));
		pages.performItemClick(null, 2, 2);
		AppHarness.idle();
		assertEquals(dordetec.class.getName(), Shadows.shadowOf(erm).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, my.act_pos);

		stroke(erm, circle(24, 1));
		assertTrue(erm.isFinishing());
	}

	/** Amy's entry screen, opened from her home (above). */
	static erm_data entry_screen(String... kv) {
		dordetec home = home(kv);
		home.open_form(R.string.erm_data);
		return AppHarness.next(home, erm_data.class);
	}

	@Test
	public void entry_screen_ignores_short_and_upright_swipes_opens_its_menu_right_and_closes_down_right() {
		erm_data erm = entry_screen("GESTURE_FUNC", "all", "IS_GES_MENU", "T", "IS_GES_DR", "T");
		Dialog before = ShadowDialog.getLatestDialog();
		// too short, and upright: no swipe
		swipe(erm, 100, 120, 160, 120);
		swipe(erm, 100, 120, 130, 400);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertNull(Shadows.shadowOf(erm).getNextStartedActivity());

		swipe(erm, 50, 120, 300, 120);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		assertEquals(String.valueOf(R.string.exit), ((Map<?, ?>) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).get("SN"));
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(erm.isFinishing());

		swipe(erm, 50, 100, 300, 350);
		assertTrue(erm.isFinishing());
	}

	@Test
	public void entry_screen_stays_open_on_a_tap_and_on_strokes_that_are_no_round_closed_turn() {
		erm_data erm = entry_screen("GESTURE_FUNC", "all", "IS_GES_CIRCLE", "T");
		// a tap (no trail), a flat loop (not round), an arc that does not close, a circle there and back (no turn)
		stroke(erm, new float[][]{ {160, 200}, {160, 200} });
		float[][] flat = circle(24, 1), open = circle(24, 0.9), round = circle(24, 1), back = new float[49][];
		// This squashes the loop's height to a quarter, leaving it 200 wide and 50 tall.
		for (float[] p : flat) p[1] = 200 + (p[1] - 200) / 4;
		// The stroke goes round to index 24, which is back at the start, then retraces from 23
		// down to 0, so the two halves cancel to no net turn.
		for (int i = 0; i <= 48; i++) back[i] = round[i <= 24 ? i : 48 - i];
		for (float[][] pts : new float[][][]{ flat, open, back }) {
			stroke(erm, pts);
			assertFalse(erm.isFinishing());
		}
		// A full circle the other way still finishes the screen.
		stroke(erm, circle(24, -1));
		assertTrue(erm.isFinishing());
	}
}
