/*
 * Drives the place and map screens end to end under Robolectric: an entry form opens a place list,
 * a map screen or a place form, and each child's answer is fed back to the screen that started it.
 * Shared helpers insert rows, find the newest dialog's list, press menu entries by their string
 * resource id, and touch or draw the map view. A recording canvas turns what the map draws into
 * strings, so markers and info windows can be checked. Each test checks the database, through raw
 * queries, after the screens save.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/** A position read back from the database as text keeps 6 significant digits (the cursor's %g). */
	static final double LAT = 25.0478, LNG = 121.5319, READ = 1e-3;

	/**
	 * Inserts one row and returns what ins_table_data returns, which callers use as the row's sn.
	 * kv alternates column and value, so an odd count throws. IS_ACTIVE is put first as "T", and a
	 * pair naming IS_ACTIVE replaces it.
	 */
	static int ins(String table, String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("IS_ACTIVE", "T");
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return my.ins_table_data(table, m);
	}

	/** A place category and item of the user, as the category screens leave them; returns the item's sn. */
	static int map_item() {
		int cat = ins("APP_CAT", "APP_ID", my.CAT_APP_ID_MAP, "CAT_NAME", "Food", "I_ORDER", "1");
		// The item points at the category just made through its returned sn.
		return ins("APP_ITEM", "APP_ID", my.CAT_APP_ID_MAP, "CAT_ID", "" + cat, "ITEM_NAME", "Noodles", "I_ORDER", "1");
	}

	/**
	 * Reads a declared field of the object's own class only, not of a superclass. Any reflection
	 * failure becomes an AssertionError, so a renamed field fails the test instead of returning
	 * null.
	 */
	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** The child's answer, delivered to the activity that started it. */
	static void back(Activity from, Activity child) {
		// Hands the child's result code and result intent to the parent as if the child had
		// finished. Idling afterwards lets the parent's follow-up work run before the test checks
		// it.
		Shadows.shadowOf(from).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
		AppHarness.idle();
	}

	static View map_view(maps m) {
		// The map draws itself in the first child of the mapview container, so touches and draws
		// go to that child.
		return ((ViewGroup) m.findViewById(R.id.mapview)).getChildAt(0);
	}

	/** What the map view shows when drawn: the lines of the text views on it (its info window), and "pin" for each marker's head. */
	static List<String> drawn(maps m) {
		final List<String> shown = new ArrayList<String>();
		View map = map_view(m);
		// The canvas subclass records instead of painting. A circle counts as one marker head, and
		// text is kept only for the range start to end it was given. Every other draw call paints
		// as usual.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) { shown.add("pin"); }

			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { shown.add(text.subSequence(start, end).toString()); }
		});
		return shown;
	}

	/** A finger on the map at x, y: a tap, or held past the long press timeout. */
	static void touch(maps m, float x, float y, boolean hold) {
		View map = map_view(m);
		// Down and up share one down time, so the pair reads as one gesture at one point.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// With hold, the queued tasks run between down and up; the tests count on this to fire the
		// long press.
		if (hold) AppHarness.idle();
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppHarness.idle();
	}

	/** The device's last known fix, with the permission to read it. */
	static void device_at(Activity act, double lat, double lng) {
		// Without the fine location grant, the shadow location manager's fix is not meant to be
		// readable. The provider is enabled and the fix stamped with the current time before it is
		// set.
		Shadows.shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The list of the data_pick shown last (a place list or a menu). */
	static ListView pick_list() {
		// Only the newest dialog is searched, so this must run right after the list is opened.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
	}

	@SuppressWarnings("unchecked")
	static List<String> menu_items() {
		ListView lv = pick_list();
		List<String> sn = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) sn.add(((Map<String, String>) lv.getAdapter().getItem(i)).get("SN"));
		return sn;
	}

	static void menu(int res) {
		// indexOf returns -1 when the entry is absent, and the assertion then names the missing
		// resource.
		int i = menu_items().indexOf(String.valueOf(res));
		assertTrue("menu item " + res, i >= 0);
		Shadows.shadowOf(pick_list()).performItemClick(i);
		AppHarness.idle();
	}

	/** Chooses the entry titled res in the list dialog shown last (a quick action or a context menu). */
	static void choose(Context ctx, int res) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			CharSequence t = o instanceof MenuItem ? ((MenuItem) o).getTitle() : ((TextView) lv.getAdapter().getView(i, null, lv)).getText();
			if (t.toString().equals(ctx.getString(res))) {
				Shadows.shadowOf(d).clickOnItem(i);
				AppHarness.idle();
				return;
			}
		}
		fail("no entry " + ctx.getString(res));
	}

	/** A long press on row pos of the place list, then the quick action res. */
	static void long_press(int pos, int res) {
		ListView lv = pick_list();
		// The long click listener is called directly, with the row's view and pos used as both
		// position and id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
		choose(lv.getContext(), res);
	}

	/**
	 * Returns column 0 of the first row as a double. An empty result fails the assertion instead
	 * of throwing.
	 */
	static double real(String sql) {
		Cursor c = dordetec.db.db.rawQuery(sql, null);
		assertTrue(c.moveToFirst());
		double d = c.getDouble(0);
		c.close();
		return d;
	}

	@Test
	public void a_place_is_added_from_the_entry_forms_place_list_at_a_position_tapped_near_my_location() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		int item = map_item();
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);

		erm.findViewById(R.id.lPlace).performClick();
		AppHarness.idle();
		// With no places yet, the list holds a single hint row that tells the user to long press.
		assertEquals(1, pick_list().getAdapter().getCount());
		assertEquals(erm.getString(R.string.long_press_menu), ((Map<?, ?>) pick_list().getAdapter().getItem(0)).get("TITLE"));
		long_press(0, R.string.add);
		map_data md = AppHarness.next(erm, map_data.class);
		((EditText) md.findViewById(R.id.txtPlace)).setText("Taipei");
		((EditText) md.findViewById(R.id.txtStore)).setText("Noodle Inn");

		// the position: the map opens, my location from the long press menu, then a tap 40 px east of it
		md.findViewById(R.id.lLat).performClick();
		maps m = AppHarness.next(md, maps.class);
		device_at(m, LAT, LNG);
		// A long press near the top left corner opens the map's menu, where My location is picked.
		touch(m, 10, 10, true);
		menu(R.string.my_location);
		assertEquals(m.getString(R.string.gps_available), text(m, R.id.lMsg));
		View map = map_view(m);
		touch(m, map.getWidth() / 2f + 40, map.getHeight() / 2f, false);
		// A tap 40 px east moves longitude by 40 / (256·density·2^15) of 360°. At density 1 that
		// is about 0.00172°, so 121.5319 becomes about 121.5336, which the next line checks by its
		// prefix.
		double lng = LNG + 40 / (256 * m.getResources().getDisplayMetrics().density * Math.pow(2, 15)) * 360;
		assertTrue(text(m, R.id.lMsg).startsWith(m.getString(R.string.got_location) + ": 121.533"));
		m.findViewById(R.id.btnComplete).performClick();
		assertTrue(m.isFinishing());
		back(md, m);
		// Here the form shows what the map returned, not a database read, so a tight 1e-6
		// tolerance holds.
		assertEquals(LAT, Double.parseDouble(text(md, R.id.txtLat)), 1e-6);
		assertEquals(lng, Double.parseDouble(text(md, R.id.txtLng)), 1e-6);

		md.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		// Only active rows count, so exactly one place must have been written.
		Cursor c = dordetec.db.db.rawQuery("select item_id, map_name, map_data, map_lat, map_lng from MAP_DATA where is_active = 'T'", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(item, c.getInt(0));
		assertEquals("Taipei", c.getString(1));
		assertEquals("Noodle Inn", c.getString(2));
		assertEquals(LAT, c.getDouble(3), 1e-6);
		assertEquals(lng, c.getDouble(4), 1e-6);
		c.close();

		// back on the entry, the place list opens again with the new place; picking it fills place and store
		md.findViewById(R.id.btnExit).performClick();
		back(erm, md);
		// Returning from the place form reopens the entry's place list without another click, and
		// the new row's title joins store and place with " @ ".
		assertTrue(((Map<?, ?>) pick_list().getAdapter().getItem(0)).get("TITLE").toString().contains("Noodle Inn @ Taipei"));
		Shadows.shadowOf(pick_list()).performItemClick(0);
		AppHarness.idle();
		assertEquals("Taipei", text(erm, R.id.txtPlace));
		assertEquals("Noodle Inn", text(erm, R.id.txtStore));
	}

	@Test
	public void an_entry_is_saved_with_the_place_and_position_picked_on_the_map() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// The position is stored from the doubles' text, as LAT and LNG print.
		ins("MAP_DATA", "ITEM_ID", "" + map_item(), "MAP_NAME", "Taipei", "MAP_DATA", "Noodle Inn", "MAP_LAT", "" + LAT, "MAP_LNG", "" + LNG);
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);

		erm.findViewById(R.id.btnMap).performClick();
		maps m = AppHarness.next(erm, maps.class);
		// The place list lists the one place inserted above, and picking it sets the map's
		// position.
		m.findViewById(R.id.btnPOI).performClick();
		ListView poi = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPOI);
		assertEquals(1, poi.getCount());
		Shadows.shadowOf(poi).performItemClick(0);
		AppHarness.idle();
		m.findViewById(R.id.btnComplete).performClick();
		back(erm, m);
		assertEquals("Taipei", text(erm, R.id.txtPlace));
		assertEquals("Noodle Inn", text(erm, R.id.txtStore));

		((EditText) erm.findViewById(R.id.txtPrice)).setText("120");
		erm.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		Cursor c = dordetec.db.db.rawQuery("select mny_price, mny_place, mny_store, map_lat, map_lng from ERM_DATA where is_active = 'T'", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(120, c.getDouble(0), 0);
		assertEquals("Taipei", c.getString(1));
		assertEquals("Noodle Inn", c.getString(2));
		// The entry's position goes through text in the database, so only READ precision can be
		// expected.
		assertEquals(LAT, c.getDouble(3), READ);
		assertEquals(LNG, c.getDouble(4), READ);
		c.close();
	}

	@Test
	public void the_carts_map_action_sets_the_position_of_a_cart_row_and_the_querys_shows_an_entrys() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// A category, an item and a counted cash account give the cart and the query an entry to
		// work with.
		int food = ins("APP_CAT", "APP_ID", my.CAT_APP_ID_ERM, "CAT_TYPE", "0", "CAT_NAME", "Food", "CAT_NAME_E", "Food", "I_ORDER", "1");
		int lunch = ins("APP_ITEM", "APP_ID", my.CAT_APP_ID_ERM, "CAT_ID", "" + food, "ITEM_NAME", "Lunch", "ITEM_NAME_E", "Lunch", "I_ORDER", "1");
		int cash = ins("ACM_INFO", "ACC_NAME", "Cash", "ACC_TYPE", "10", "ACC_CURY", "TWD", "BANK_MNY", "0", "IS_COUNT", "T");

		home.open_form(R.string.erm_cart);
		erm_cart cart = AppHarness.next(home, erm_cart.class);
		// The menu key opens the cart's menu as a data_pick list, where Map is chosen.
		cart.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		menu(R.string.map);
		maps m = AppHarness.next(cart, maps.class);
		View map = map_view(m);
		// A tap 40 px north of the centre with no location fix. The check below expects a small
		// positive latitude under 0.01, so the map must start from latitude 0.
		touch(m, map.getWidth() / 2f, map.getHeight() / 2f - 40, false);
		m.findViewById(R.id.btnComplete).performClick();
		back(cart, m);
		((EditText) cart.findViewById(R.id.txtUP)).setText("30");
		cart.findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		// The cart's row is kept with is_active 'C', not 'T'.
		double lat = real("select map_lat from ERM_DATA where is_active = 'C'");
		assertTrue(lat > 0 && lat < 0.01);

		// A saved entry dated inside the query range set on the next two lines, so the query's
		// first group has it as its first child.
		ins("ERM_DATA", "ACC_ID", "" + cash, "ITEM_ID", "" + lunch, "MNY_DATE", "2024-03-05", "MNY_PRICE", "120", "MAP_LAT", "" + LAT, "MAP_LNG", "" + LNG);
		dordetec.db.set_sys_var(my.SYS_NAME, "p_date_s", "2024-03-01", true);
		dordetec.db.set_sys_var(my.SYS_NAME, "p_date_e", "2024-03-31", true);
		home.open_form(R.string.qry_erm_data);
		query q = AppHarness.next(home, query.class);
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		elv.expandGroup(0);
		AppHarness.idle();
		// The child's flat position counts expanded rows. getChildAt counts only visible rows, so
		// the first visible position is subtracted.
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, 0);
		AppHarness.idle();
		menu(R.string.map);
		m = AppHarness.next(q, maps.class);
		// viewing only: the map opens at the entry's position (a tap on its centre tells it), and its menu offers no Done
		map = map_view(m);
		touch(m, map.getWidth() / 2f, map.getHeight() / 2f, false);
		// The message gives longitude first and latitude second, after the "got location: "
		// prefix.
		String[] at = text(m, R.id.lMsg).substring((m.getString(R.string.got_location) + ": ").length()).split(", ");
		assertEquals(LNG, Double.parseDouble(at[0]), READ);
		assertEquals(LAT, Double.parseDouble(at[1]), READ);
		touch(m, 10, 10, true);
		// A map opened from the query is for viewing, so its long press menu leaves out Done.
		assertFalse(menu_items().contains(String.valueOf(R.string.complete)));
		menu(R.string.exit);
		assertTrue(m.isFinishing());
	}

	@Test
	public void a_place_is_edited_from_the_maps_place_list_and_deleted_from_the_entrys() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// Coordinates with a trailing zero show whether the form keeps the stored text instead of
		// reformatting a double.
		int sn = ins("MAP_DATA", "ITEM_ID", "" + map_item(), "MAP_NAME", "Taipei", "MAP_DATA", "Noodle Inn", "MAP_LAT", "25.0340", "MAP_LNG", "121.5645");
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnMap).performClick();
		maps m = AppHarness.next(erm, maps.class);

		// maps: a long press on a place, Edit: map_data shows the place; Save writes it and the list reloads
		m.findViewById(R.id.btnPOI).performClick();
		AppHarness.idle();
		ListView poi = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPOI);
		// A long press on the first place row brings up a context menu, from which Edit is chosen.
		poi.getChildAt(0).performLongClick();
		AppHarness.idle();
		choose(m, R.string.upd);
		map_data md = AppHarness.next(m, map_data.class);
		assertEquals("Taipei", text(md, R.id.txtPlace));
		// coordinates keep their digits
		assertEquals("25.0340", text(md, R.id.txtLat));
		assertEquals("121.5645", text(md, R.id.txtLng));
		assertTrue(md.findViewById(R.id.btnSave).isEnabled());
		((EditText) md.findViewById(R.id.txtStore)).setText("Noodle House");
		md.findViewById(R.id.btnSave).performClick();
		AppHarness.idle();
		assertEquals("Noodle House", dordetec.db.get_sql_val("select map_data from MAP_DATA where sn = " + sn));
		// Saving only the store must leave the longitude text as it was stored.
		assertEquals("121.5645", dordetec.db.get_sql_val("select map_lng from MAP_DATA where sn = " + sn));
		md.findViewById(R.id.btnExit).performClick();
		back(m, md);
		// After the form returns, the map's list reloads, and its D1 column shows store and place
		// joined by '@'.
		assertEquals("Noodle House@Taipei", ((Map<?, ?>) poi.getAdapter().getItem(0)).get("D1"));
		m.findViewById(R.id.btnExit).performClick();
		assertTrue(m.isFinishing());

		// the entry's place list: a long press, Delete, Yes: the place is marked deleted and leaves the list
		erm.findViewById(R.id.lPlace).performClick();
		AppHarness.idle();
		ListView places = pick_list();
		long_press(0, R.string.del);
		// Yes on the confirmation is what deletes. The row stays in the table with is_active 'F'.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals("F", dordetec.db.get_sql_val("select is_active from MAP_DATA where sn = " + sn));
		// With the only place gone, the list is back to the single hint row.
		assertEquals(erm.getString(R.string.long_press_menu), ((Map<?, ?>) places.getAdapter().getItem(0)).get("TITLE"));
	}

	@Test
	public void places_show_as_markers_whose_info_window_tells_the_place_and_a_tapped_marker_gives_the_position() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		int item = map_item();
		ins("MAP_DATA", "ITEM_ID", "" + item, "MAP_NAME", "Taipei", "MAP_DATA", "Noodle Inn", "MAP_DESC", "beef", "MAP_LAT", "" + LAT, "MAP_LNG", "" + LNG);
		// A place at 0, 0 counts as having no position and gets no marker.
		ins("MAP_DATA", "ITEM_ID", "" + item, "MAP_NAME", "Nowhere", "MAP_DATA", "No Inn", "MAP_LAT", "0", "MAP_LNG", "0");
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnMap).performClick();
		maps m = AppHarness.next(erm, maps.class);

		// my location without any fix yet: the map keeps waiting
		m.findViewById(R.id.btnLocation).performClick();
		AppHarness.idle();
		assertEquals(m.getString(R.string.wait_location), text(m, R.id.lMsg));

		// a place picked from the list centres the map on it; the toggle adds a marker for each place with a position
		m.findViewById(R.id.btnPOI).performClick();
		// Row 1 is picked; the tap further down gives a longitude near 121.53, so this row is the
		// Taipei place.
		Shadows.shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPOI)).performItemClick(1);
		AppHarness.idle();
		((ToggleButton) m.findViewById(R.id.btnShowPOI)).performClick();
		assertEquals(2, Collections.frequency(drawn(m), "pin")); // the centre's marker and the Taipei place's; none for the place at 0, 0

		View map = map_view(m);
		// Pins are 16 dp tall. A tap half a pin above the centre lands on the head of the marker
		// drawn at the centre.
		float pin = 16 * m.getResources().getDisplayMetrics().density;
		touch(m, map.getWidth() / 2f, map.getHeight() / 2f - pin / 2, false);
		// The info window's lines give place/store, category/item, and the place's description.
		assertTrue(drawn(m).containsAll(Arrays.asList("Taipei/Noodle Inn", "Food/Noodles", "beef")));
		assertTrue(text(m, R.id.lMsg).startsWith(m.getString(R.string.got_location) + ": 121.53"));

		((ToggleButton) m.findViewById(R.id.btnShowPOI)).performClick();
		// Turning the toggle off removes every marker, including the one at the centre.
		assertFalse(drawn(m).contains("pin"));
	}

	@Test
	public void the_place_form_without_place_categories_asks_for_one_and_closes() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);
		// No places or categories exist, so the list from the store label holds only the hint row.
		erm.findViewById(R.id.lStore).performClick();
		AppHarness.idle();
		long_press(0, R.string.add);
		map_data md = AppHarness.next(erm, map_data.class);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no place category, the place form opens only to show this message. It finishes once
		// the user confirms.
		assertEquals(md.getString(R.string.add_cat), Shadows.shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(md.isFinishing());
	}
}
