/*
 * Tests for categories (APP_CAT), their items (APP_ITEM), extra fields (APP_FIELD) and drag
 * sorting, run through the query list, the entry form's category picker and the drag-and-drop
 * list. The static helpers find a row in the latest dialog, QuickAction menu or expandable list by
 * SN, by title or by group and child, click it, and then idle so that posted work finishes before
 * the next step. Forms opened from a screen are built separately with AppHarness.next, so save
 * hands the result back to the starting screen itself through receiveResult. sql and cat write
 * rows straight into the database, in the shape a sync leaves them.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppCatTest {
	/** The entry with the given string id of the data_pick menu last shown. */
	@SuppressWarnings("unchecked")
	static void pick(int id) {
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		// Each adapter item is a Map whose "SN" holds the entry's string id in decimal, which is
		// why the id is compared through String.valueOf.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (String.valueOf(id).equals(((Map<String, String>) lv.getAdapter().getItem(i)).get("SN"))) {
				lv.performItemClick(null, i, i);
				AppHarness.idle();
				return;
			}
		// Fails the test as soon as no entry matches, instead of leaving the next step to act on
		// the wrong screen.
		fail("no menu entry " + id);
	}

	/** The entry with the given title of the QuickAction last shown. */
	static void quick(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString().equals(d.getContext().getString(id))) {
				lv.performItemClick(null, i, i);
				AppHarness.idle();
				return;
			}
		fail("no quick action " + d.getContext().getString(id));
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	static void menu(Activity a) {
		// Sends only a MENU key-down straight to onKeyDown; no key-up follows.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHarness.idle();
	}

	/** Flat position of a row of query's list; child -1 is the group row. */
	static int row(query q, int group, int child) {
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		// Expanding the group first brings its children into the flat list: with group 0 expanded
		// and holding 2 children, group 1's own row is flat position 3.
		elv.expandGroup(group);
		return elv.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child));
	}

	static void click(query q, int group, int child) {
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		int pos = row(q, group, child);
		// Passes a freshly built row view for that position, so the listener gets a view even
		// though the list may not be laid out.
		elv.performItemClick(elv.getAdapter().getView(pos, null, elv), pos, 0);
		AppHarness.idle();
	}

	static void long_press(query q, int group, int child, int action) {
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		// Calls the long-click listener directly with a null view, and then picks the action from
		// the QuickAction that the listener shows.
		elv.getOnItemLongClickListener().onItemLongClick(elv, null, row(q, group, child), 0);
		AppHarness.idle();
		quick(action);
	}

	static void set(data_mgt f, String field, String text) {
		((EditText) f.get_ctrl(field)).setText(text);
	}

	/** Saves the form and hands its end back to the screen that started it. */
	static void save(Activity from, data_mgt f) {
		// The form's save control is found by the view id R.string.save.
		f.findViewById(R.string.save).performClick();
		AppHarness.idle();
		// A save that is accepted finishes the form; a refused one, as in the copy case below,
		// leaves it open.
		assertTrue(f.isFinishing());
		// The form was built separately from its starter, so the starter only sees the form's end
		// once receiveResult hands it back with RESULT_CANCELED.
		Shadows.shadowOf(from).receiveResult(f.getIntent(), Activity.RESULT_CANCELED, null);
		AppHarness.idle();
	}

	/** Clicks an entry of the home menu. */
	static void open(dordetec home, int group, int child) {
		ExpandableListView elv = (ExpandableListView) home.findViewById(R.id.elvData);
		elv.expandGroup(group);
		// A null view is enough here; only the flat position of the child picks the entry.
		elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		AppHarness.idle();
	}

	static Map<?, ?> shown(query q, int group, int child) {
		ExpandableListView elv = (ExpandableListView) q.findViewById(R.id.elvData);
		// Returns the adapter's group map when child is negative, and otherwise the child's map,
		// so callers can read the shown values such as "VAL" or "V_1".
		return (Map<?, ?>) (child < 0 ? elv.getExpandableListAdapter().getGroup(group) : elv.getExpandableListAdapter().getChild(group, child));
	}

	@Test
	public void categories_and_items_are_added_edited_copied_suspended_and_deleted() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// Home menu group 2, child 0 opens the query list, as the next call requires.
		open(home, 2, 0);
		query q = AppHarness.next(home, query.class);

		// the category list (reports menu: categories), its menu's add
		menu(q);
		pick(R.string.reports);
		// Through the menu's reports entry this switches the query list to categories, and the
		// second menu offers an add button.
		pick(R.string.app_cat);
		menu(q);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdd).performClick();
		data_mgt f = AppHarness.next(q, data_mgt.class);
		set(f, "CAT_NAME", "Food");
		save(q, f);
		// A category added from this list belongs to erm_data, has type 0 and is active.
		assertEquals("erm_data|0|T", AppHarness.val("select app_id || '|' || cat_type || '|' || is_active from APP_CAT where cat_name = 'Food'"));
		String food = AppHarness.val("select sn from APP_CAT where cat_name = 'Food'");

		// its items: the new category has none yet, its row offers add
		click(q, 0, 0);
		// Clicking the category and picking app_item shows its items under a group row titled
		// Food.
		pick(R.string.app_item);
		assertEquals("Food", shown(q, 0, -1).get("VAL"));
		long_press(q, 0, 0, R.string.add);
		f = AppHarness.next(q, data_mgt.class);
		set(f, "ITEM_NAME", "Lunch");
		save(q, f);
		// The new item shows in the child row's V_1 value.
		assertEquals("Lunch", shown(q, 0, 0).get("V_1"));
		String lunch = AppHarness.val("select sn from APP_ITEM where item_name = 'Lunch' and cat_id = ?", food);

		long_press(q, 0, 0, R.string.upd);
		f = AppHarness.next(q, data_mgt.class);
		assertEquals("Lunch", ((EditText) f.get_ctrl("ITEM_NAME")).getText().toString());
		set(f, "ITEM_NAME", "Dinner");
		save(q, f);
		assertEquals("Dinner", AppHarness.val("select item_name from APP_ITEM where sn = ?", lunch));

		long_press(q, 0, 0, R.string.suspend);
		// Suspending sets is_active to S; the row is not deleted.
		assertEquals("S", AppHarness.val("select is_active from APP_ITEM where sn = ?", lunch));

		// a copy under the same name and type is refused; renamed, it takes the items and their fields along
		sql("insert into APP_FIELD (sn, is_active, upd_usn, app_id, field_name, field_title, i_order) values (-31, 'T', 100, ?, 'VAL_01', 'Seats', 1)", lunch);
		// The APP_FIELD row above, sn -31 on the Lunch item, is there to check that fields are
		// copied along with the items.
		long_press(q, 0, -1, R.string.copy);
		f = AppHarness.next(q, data_mgt.class);
		assertEquals("Food", ((EditText) f.get_ctrl("CAT_NAME")).getText().toString());
		f.findViewById(R.string.save).performClick();
		AppHarness.idle();
		// The name and type match an existing category, so the save is refused with a toast and
		// the form stays open.
		assertEquals(f.getString(R.string.cat_exists), AppHarness.toast());
		assertFalse(f.isFinishing());
		set(f, "CAT_NAME", "Meals");
		save(q, f);
		String meals = AppHarness.val("select sn from APP_CAT where cat_name = 'Meals' and is_active = 'T'");
		// the copied item takes APP_ITEM's default is_active 'T', though the source is suspended
		assertEquals("Dinner|T", AppHarness.val("select item_name || '|' || is_active from APP_ITEM where cat_id = ?", meals));
		assertEquals("Seats|T", AppHarness.val("select field_title || '|' || is_active from APP_FIELD where app_id = (select sn from APP_ITEM where cat_id = ?)", meals));
		// After the copy, Meals is group 1 of the list.
		assertEquals("Meals", shown(q, 1, -1).get("VAL"));

		long_press(q, 1, -1, R.string.del);
		yes();
		assertEquals("F", AppHarness.val("select is_active from APP_CAT where sn = ?", meals));
		// Deleting sets is_active to F on the category and on its items, and does not remove the
		// rows.
		assertEquals("F", AppHarness.val("select is_active from APP_ITEM where cat_id = ?", meals));
		// After the delete, only the Food group is listed.
		assertEquals(1, ((ExpandableListView) q.findViewById(R.id.elvData)).getExpandableListAdapter().getGroupCount());
	}

	static void sql(String sql, Object... args) {
		// Runs on the app's open database with bound arguments, bypassing the screens.
		dordetec.db.db.execSQL(sql, args);
	}

	/** A category with its items, as a sync leaves them. */
	static void cat(int sn, String name, int order, Object... items) {
		sql("insert into APP_CAT (sn, is_active, upd_usn, app_id, cat_type, cat_name, i_order) values (?, 'T', 100, 'erm_data', '0', ?, ?)", sn, name, order);
		// items holds (sn, name) pairs, and each item's i_order is the loop index, so it steps by
		// 2: cat(-1, "Food", 0, -11, "Lunch", -12, "Tea") stores Lunch at order 0 and Tea at order
		// 2.
		for (int i = 0; i < items.length; i += 2)
			sql("insert into APP_ITEM (sn, is_active, upd_usn, app_id, cat_id, item_name, i_order) values (?, 'T', 100, 'erm_data', ?, ?, ?)", items[i], sn, items[i + 1], i);
	}


	/** The button with the given text in one list of a cat_pick. */
	static View button(android.app.Dialog pick, int list, String text) {
		android.view.ViewGroup rl = (android.view.ViewGroup) pick.findViewById(list);
		// Every child of the list is cast to TextView, so the list must hold only buttons with
		// text; null is returned when no text matches.
		for (int i = 0; i < rl.getChildCount(); i++)
			if (((TextView) rl.getChildAt(i)).getText().toString().equals(text)) return rl.getChildAt(i);
		return null;
	}

	@Test
	public void cat_pick_adds_edits_deletes_and_sorts_from_the_entry_form() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		cat(-1, "Food", 0, -11, "Lunch");
		cat(-2, "Car", 1, -21, "Fuel");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnCatItem).performClick();
		AppHarness.idle();
		android.app.Dialog pick = ShadowDialog.getLatestDialog();
		// The picker opens with Food's item Lunch shown.
		assertNotNull(button(pick, R.id.rlItem, "Lunch"));

		button(pick, R.id.rlItem, "Lunch").performLongClick();
		quick(R.string.upd);
		data_mgt f = AppHarness.next(erm, data_mgt.class);
		set(f, "ITEM_NAME", "Supper");
		save(erm, f);
		// After the update, the picker shows the new name without being reopened.
		assertNotNull(button(pick, R.id.rlItem, "Supper"));

		pick.findViewById(R.id.btnAddItem).performClick();
		AppHarness.idle();
		f = AppHarness.next(erm, data_mgt.class);
		set(f, "ITEM_NAME", "Snack");
		save(erm, f);
		// An item added from the picker goes under category -1, Food.
		assertEquals("-1", AppHarness.val("select cat_id from APP_ITEM where item_name = 'Snack'"));

		// delete: refused while an entry uses the item
		sql("insert into ERM_DATA (sn, is_active, upd_usn, item_id, mny_date, mny_price) values (-5, 'T', 100, -11, '2024-01-02', 10)");
		button(pick, R.id.rlItem, "Supper").performLongClick();
		quick(R.string.del);
		yes();
		// The entry -5 uses item -11, so the delete is refused with data_used and the item stays
		// active.
		assertEquals(erm.getString(R.string.data_used), AppHarness.toast());
		assertEquals("T", AppHarness.val("select is_active from APP_ITEM where sn = -11"));
		button(pick, R.id.rlItem, "Snack").performLongClick();
		quick(R.string.del);
		yes();
		assertEquals("F", AppHarness.val("select is_active from APP_ITEM where item_name = 'Snack'"));
		// Snack has no entries, so it is set to F and its button leaves the picker.
		assertNull(button(pick, R.id.rlItem, "Snack"));

		// sort: Car dragged above Food
		pick.findViewById(R.id.btnCatSort).performClick();
		AppHarness.idle();
		com.galsaren.DragNDrop.DragNDropListActivity dnd = AppHarness.next(erm, com.galsaren.DragNDrop.DragNDropListActivity.class);
		drag(dnd, 1, 0);
		// The drag gives every category a new i_order counted from 0.
		assertEquals("Car|0,Food|1", AppHarness.val("select group_concat(cat_name || '|' || i_order) from (select * from APP_CAT order by i_order)"));
		dnd.onBackPressed();
		// Handing back RESULT_OK rebuilds the picker, which now lists Car first.
		Shadows.shadowOf(erm).receiveResult(dnd.getIntent(), Activity.RESULT_OK, null);
		AppHarness.idle();
		pick = ShadowDialog.getLatestDialog();
		android.view.ViewGroup rl = (android.view.ViewGroup) pick.findViewById(R.id.rlCat);
		assertEquals("Car", ((TextView) rl.getChildAt(0)).getText().toString());

		button(pick, R.id.rlCat, "Food").performClick();
		button(pick, R.id.rlItem, "Supper").performClick();
		pick.findViewById(R.id.btnCIComplete).performClick();
		AppHarness.idle();
		// Choosing a category and an item and then completing writes "category / item" on the
		// entry form's button.
		assertEquals("Food / Supper", ((TextView) erm.findViewById(R.id.btnCatItem)).getText().toString());
	}

	/** Drags row from by its handle and lets it go over row to. */
	static void drag(android.app.ListActivity act, int from, int to) {
		ListView lv = act.getListView();
		// Measuring and laying out at a fixed 480 x 800 gives the rows real positions, which the
		// event coordinates below are read from.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		View src = lv.getChildAt(from), handle = src.findViewById(R.id.ivOrder), dst = lv.getChildAt(to);
		// The touch lands on the row's ivOrder handle, at its horizontal middle, and at the
		// vertical middle of the source row.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = src.getTop() + src.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		float y2 = dst.getTop() + dst.getHeight() / 2f;
		// The move and the release happen 50 ms and 100 ms after the press, at the middle of the
		// target row, and the drop takes place on release.
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, y2, 0));
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y2, 0));
		AppHarness.idle();
	}

	@Test
	public void extra_field_defined_from_the_entry_form_shows_there_with_its_history() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		// The field-pick feature is turned on both in the system variables and in the conf, the
		// two places set here before the form opens.
		dordetec.db.set_sys_var(my.SYS_NAME, "is_app_field_pick", "T", true);
		my.set_conf("is_app_field_pick", "T");
		cat(-1, "Car", 0, -21, "Fuel");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnCatItem).performClick();
		AppHarness.idle();
		// Completing without a click leaves Fuel (-21), Car's only item, chosen; the APP_FIELD row
		// below gets -21 as its app_id.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCIComplete).performClick();
		erm.findViewById(R.id.btnMISC).performClick();
		AppHarness.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdd).performClick();
		AppHarness.idle();
		data_mgt f = AppHarness.next(erm, data_mgt.class);
		// A new field form offers VAL_01 first for the field name.
		assertEquals("VAL_01", ((android.widget.Spinner) f.get_ctrl("FIELD_NAME")).getSelectedItem());
		set(f, "FIELD_TITLE", "Odometer");
		save(erm, f);
		assertEquals("VAL_01|text|T", AppHarness.val("select field_name || '|' || field_type || '|' || is_active from APP_FIELD where app_id = '-21' and field_title = 'Odometer'"));

		erm.findViewById(R.id.btnMISC).performClick();
		AppHarness.idle();
		android.app.Dialog misc = ShadowDialog.getLatestDialog();
		// The label's tag reads field name;type;;APP_FIELD sn;title, and it is built here from the
		// saved row.
		View label = misc.findViewById(R.id.tabQuery).findViewWithTag(AppHarness.val("select 'VAL_01;text;;' || sn || ';Odometer' from APP_FIELD where field_title = 'Odometer'"));
		assertEquals("Odometer", ((TextView) label).getText().toString());

		// the field's history (P_FIELD): an empty value is refused, a new one is kept and picked
		label.performClick();
		AppHarness.idle();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
		for (String v : new String[] { "", "12345" }) {
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
			AppHarness.idle();
			quick(R.string.add);
			AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) Shadows.shadowOf(input).getView()).setText(v);
			input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHarness.idle();
			// An empty value is refused with a pls_input alert, and nothing is stored for it.
			if (v.isEmpty()) assertEquals(erm.getString(R.string.pls_input), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// The kept value is stored in APP_MAP under MAP_ID_FIELD, with the item's sn in
		// map_name_01 and the field name in map_name_02.
		assertEquals("12345|VAL_01", AppHarness.val("select group_concat(map_val || '|' || map_name_02) from APP_MAP where map_id = ? and map_name_01 = '-21'", my.MAP_ID_FIELD));
		lv.performItemClick(null, 0, 0);
		AppHarness.idle();
		// Picking the history row fills the field's edit box, which is tagged with the field name.
		assertEquals("12345", ((EditText) misc.findViewById(R.id.tabQuery).findViewWithTag("VAL_01")).getText().toString());
	}

	@Test
	public void a_drag_renumbers_favourites_and_accounts_from_zero() throws Exception {
		AppHarness.logged_in("amy", "pw");
		String[] fav = { "erm_data", "qry_erm_data", "sync" };
		for (int i = 0; i < 3; i++) {
			// The favourites start at orders 5, 7 and 9, and all three accounts share order 3, so
			// the drags show that the renumbering starts from 0 whatever the old orders were.
			sql("insert into APP_MAP (sn, is_active, upd_usn, map_id, map_val, map_name_02, map_order) values (?, 'T', 100, ?, ?, 'T', ?)", -50 - i, my.MAP_ID_FAV, fav[i], 5 + 2 * i);
			sql("insert into ACM_INFO (sn, is_active, upd_usn, acc_name, acc_cury, acc_order) values (?, 'T', 100, ?, 'TWD', 3)", -60 - i, "Acc" + i);
		}
		// as conf_misc's favourites order and account order start it
		Map<String, String> map = new java.util.HashMap<String, String>();
		map.put("table", "APP_MAP");
		map.put("app_id", my.MAP_ID_FAV);
		com.galsaren.DragNDrop.DragNDropListActivity.set_map(map);
		com.galsaren.DragNDrop.DragNDropListActivity dnd = org.robolectric.Robolectric.buildActivity(com.galsaren.DragNDrop.DragNDropListActivity.class).setup().get();
		drag(dnd, 0, 2);
		// erm_data, dragged from the first row to the third, ends last, and the three orders
		// become 0, 1 and 2.
		assertEquals("qry_erm_data|0,sync|1,erm_data|2", AppHarness.val("select group_concat(map_val || '|' || map_order) from (select * from APP_MAP where map_id = ? order by map_order)", my.MAP_ID_FAV));
		// The same map given to set_map above is cleared and refilled; set_map is not called again
		// before the second list is built.
		map.clear();
		map.put("table", "ACM_INFO");
		dnd = org.robolectric.Robolectric.buildActivity(com.galsaren.DragNDrop.DragNDropListActivity.class).setup().get();
		drag(dnd, 2, 0);
		// Acc2, dragged from the third row to the top, gets order 0, and the other two follow at 1
		// and 2.
		assertEquals("Acc2|0,Acc0|1,Acc1|2", AppHarness.val("select group_concat(acc_name || '|' || acc_order) from (select * from ACM_INFO order by acc_order)"));
	}
}
