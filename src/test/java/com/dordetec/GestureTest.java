package com.dordetec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	/** A stroke through the given points, 10 ms apart, as the screen gets it. */
	static void stroke(Activity act, float[][] pts) {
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
		for (int i = 0; i < 6; i++) pts[i] = new float[]{ x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5 };
		stroke(act, pts);
	}

	static float[][] circle(int n, double turn) {
		float[][] pts = new float[n + 1][];
		for (int i = 0; i <= n; i++) {
			double a = turn * 2 * Math.PI * i / n;
			pts[i] = new float[]{ (float) (160 + 100 * Math.cos(a)), (float) (200 + 100 * Math.sin(a)) };
		}
		return pts;
	}

	@Test
	public void home_swipe_opens_function_diagonals_walk_pages_and_circle_closes() {
		AppHarness.logged_in("amy", "secret");
		for (String[] kv : new String[][]{ {"GESTURE_FUNC", "all"}, {"IS_GES_PAGE", "T"}, {"IS_GES_CIRCLE", "T"}, {"HOME_GES_LEFT", "erm_data"} })
			dordetec.db.set_sys_var(my.SYS_NAME, kv[0], kv[1], true);
		// a new start, logged in through the form
		dordetec home = AppHarness.login(AppHarness.launch(null), "amy", "secret");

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

	static ArrayList<Point> points(float[][] pts) {
		ArrayList<Point> l = new ArrayList<Point>();
		for (float[] p : pts) l.add(new Point((int) p[0], (int) p[1]));
		return l;
	}

	@Test
	public void swipe_direction_and_circle_from_touch_points() {
		String[][] cases = { {"SWIPE_LEFT", "-300", "20"}, {"SWIPE_RIGHT", "300", "-20"}, {"SWIPE_UL", "-200", "-200"},
				{"SWIPE_UR", "200", "-200"}, {"SWIPE_DL", "-200", "200"}, {"SWIPE_DR", "200", "200"},
				{"", "20", "300"}, {"", "-50", "30"} };
		for (String[] c : cases) {
			float dx = Float.parseFloat(c[1]), dy = Float.parseFloat(c[2]);
			MotionEvent e1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
			MotionEvent e2 = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0);
			assertEquals(c[0], my.detect_swipe(e1, e2, dx * 10, dy * 10));
		}
		MotionEvent e1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
		MotionEvent e2 = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 300, 0);
		assertEquals("", my.detect_swipe(e1, e2, -50, 0));

		assertTrue(my.is_circle(points(circle(24, 1)), 0.35));
		assertTrue(my.is_circle(points(circle(24, -1)), 0.35));
		assertFalse(my.is_circle(points(circle(24, 0.5)), 0.35));
		assertFalse(my.is_circle(points(circle(6, 1)), 0.35));
		float[][] line = new float[12][];
		for (int i = 0; i < 12; i++) line[i] = new float[]{ 20 * i, 100 };
		assertFalse(my.is_circle(points(line), 0.35));
	}
}
