/*
 * A picker dialog whose layout and behaviour come from the "type" entry of the static input map.
 * It can be a calculator ("num"), an icon menu ("menu"), a searchable list built from SQL tables
 * (list, poi, template/record, qry_template, app_field, page), a form of configured fields
 * ("misc") or a price split table ("split_erm_data"). The constructor calls init, which picks the
 * layout and then runs init_data to fill aList, aListInit and adpList or the table m_tab. Clicks,
 * long presses, quick actions, gestures and text edits update the shared fields m_tag, m_pos and
 * m_txt and the static m_map_val. Most paths end in do_complete, which hands a result map to the
 * listener and dismisses.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.org.QuickActionActivity.ActionItem;
import com.org.QuickActionActivity.QuickAction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dialog is its own gesture, touch and key listener. The GestureDetector is built with this
 * instance only when gestures are enabled for this class. onTouch is attached to calculator keys
 * only in hint mode. onKey is registered only for the "menu" type.
 */
public class data_pick extends Dialog implements GestureDetector.OnGestureListener, View.OnTouchListener, DialogInterface.OnKeyListener {
	
	/**
	 * Cast to Activity in init and in the table sizing code, so the dialog must be created from an
	 * Activity context.
	 */
	private Context m_context;
	/**
	 * Popup that echoes the pressed calculator key. It is created only for the "num" type, and
	 * show_hint returns before touching it unless hint mode is on.
	 */
	private PopupWindow m_hint = null;
	/**
	 * Has two uses. In "num" mode it is the text view inside the hint popup. In split mode
	 * funcListener points it at the category cell that was tapped, so catListener knows which cell
	 * to rewrite.
	 */
	private TextView m_tv = null;
	/**
	 * Calculator display. It is disabled and has no key listener, so its text changes only through
	 * set_num_key_down and do_complete.
	 */
	private EditText txtValue;
	/**
	 * Shown only for template types when my.is_tpl_name is set. Its state decides whether a row's
	 * template name is put before the full row text or replaces it.
	 */
	private CheckBox cbIsShowAll;
	/**
	 * Filled in the same order as aList, so a list position can index aList directly in the item
	 * and quick-action listeners.
	 */
	private ArrayAdapter<Map<String, String>> adpList;
	private ListView m_lv;
	private mydb m_db;
	/**
	 * m_mode, m_map_id, m_item_id and m_field_name are read from the input map in init. m_map_id
	 * means different things by type: an app id, a cat_type, a date for record_ types, or
	 * "num"/"text" for the calculator.
	 */
	private String m_type = "", m_mode = "", m_map_id = "", m_item_id = "", m_field_name = "";
	private String m_tag = "";
	/**
	 * Number that the next split row will get. Rows 1 to m_erm_idx-1 exist, and row 1 is the main
	 * row whose price is derived by set_balance.
	 */
	private int m_erm_idx = 1; // start from 1
	/**
	 * Amount still unassigned after the split rows are subtracted. It is clamped to zero when
	 * non-negative, and any nonzero value disables the complete button.
	 */
	private double m_balance = 0;
	/**
	 * In calculator mode this is the running accumulator that cal applies the pending operator to.
	 * In split mode it is the total price being divided among the rows.
	 */
	private Double m_val = 0.0;
	/**
	 * Overwritten in init from the dialog width before any key or cell uses them.
	 */
	private int m_btn_size_cal = 70, m_btn_size_cal_height = 50;
	/**
	 * aList holds the rows currently shown, indexed by list position. aListInit keeps every loaded
	 * row so the search watcher can rebuild aList from it on each keystroke.
	 */
	private ArrayList<Map<String, String>> aList = new ArrayList<Map<String, String>>(), aListInit = new ArrayList<Map<String,String>>();
	private TableLayout m_tab;
	/**
	 * Target edit field shared by many flows: the search box in list modes, the field a value or
	 * date picker writes back to, or null to mean the split total.
	 */
	private EditText m_txt = null;
	private String m_title = "";
	private String sql;
	/**
	 * Human-readable history of the calculator input shown in txtFormula. set_num_key_down keeps
	 * it in step with each operator press.
	 */
	private String m_formula = "";
	private TextView title;
	/**
	 * Last calculator key class: 0 at start or after "=", 1 after a digit, 2 after an operator. It
	 * decides whether a digit starts a new number and whether an operator replaces the previous
	 * one.
	 */
	private int m_last = 0;
	/**
	 * Index into aList of the row last tapped or long-pressed. -1 means no row, and set_comp_data
	 * then builds an empty result.
	 */
	private int m_pos = -1;
	/**
	 * Stays true while init_data builds split or misc rows, so the shared watcher ignores the
	 * programmatic setText calls. In calculator mode it lets the first digit replace an initial
	 * zero.
	 */
	private boolean m_first = true;
	private String m_date = "", m_time = "";
	private boolean m_is_search = false;
	private boolean m_is_cal_hint = false;
	private int m_height = 0;
	private int m_width = 0;
	private TextView tvSplit;
	/**
	 * Static, so it is shared by all instances and survives between dialogs. Depending on type it
	 * holds split rows (CAT_n, ITEM_n, PRICE_n, count), misc field values, or the selected row map
	 * that do_complete returns.
	 */
	private static Map<String,String> m_map_val = new HashMap<String,String>();
	/**
	 * Category/item picker opened from a split row's category cell. Its answer arrives in
	 * catListener.
	 */
	private cat_pick m_pop = null;
	/**
	 * Default category and item for new split rows. They are looked up from m_map_id in init and
	 * used when add_split gets empty ids.
	 */
	private String m_def_cat_id = "";
	private String m_def_item_id = "";
	
	/**
	 * Created in init only when my.gesture_func names all classes or this one. dispatchTouchEvent
	 * feeds it every event.
	 */
	private GestureDetector m_gesture = null;
	/**
	 * True when gesture handling is enabled for this dialog. The gesture callbacks check it before
	 * acting.
	 */
	private boolean m_ges_func = false;
	
	/**
	 * Receives the result map from do_complete. It is skipped when is_comp is false.
	 */
	private OnValueCompletedListener mListener;
	/**
	 * Static input map shared by all instances. The code also writes back to it ("act_count",
	 * "value", "map_id"), so callers see those changes.
	 */
	private static Map<String,String> m_map;
	/**
	 * Callback the caller implements. The map always carries "type", plus type-specific keys such
	 * as "ret_value", "mode", "SN" or VAL_XX values.
	 */
	public interface OnValueCompletedListener {
		void valueCompleted(Map<String, String> map);
	}

	/**
	 * One watcher serves both the search box and the editable cells of split and misc tables. Each
	 * method first branches on m_type to tell the two uses apart.
	 */
	TextWatcher watcher = new TextWatcher() {
		// Live search. Each keystroke rebuilds aList and adpList from aListInit, keeping rows
		// whose TITLE contains the typed key, ignoring case.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Split and misc cells share this watcher but are not a list, so filtering is skipped
			// for them.
			if (m_type.startsWith("split") || m_type.equals("misc"))
				return;

			ArrayList<Map<String, String>> aListNew = new ArrayList<Map<String, String>>();
			String key = m_txt.getText().toString();
			int cnt = key.length();
			String title;
			aListNew.clear();
			
			for (int i=0; i<aListInit.size(); i++) {
				title = aListInit.get(i).get("TITLE");
				// A title shorter than the key cannot contain it, so it is skipped before the
				// lowercase comparison. The match runs on the raw TITLE string, HTML markup
				// included.
				if (cnt > title.length()) continue;
				if (title.toLowerCase().contains(key.toLowerCase())) aListNew.add(aListInit.get(i));
			}
			
			adpList.clear();
			aList.clear();
			
			// An empty key, or a key with no hits, shows the full list again rather than an empty
			// one.
			if (key.equals("") || aListNew.size() == 0) {
				for (int i=0; i<aListInit.size(); i++) {
					adpList.add(aListInit.get(i));
					aList.add(aListInit.get(i));
				}
			} else {
				for (int i=0; i<aListNew.size(); i++) {
					adpList.add(aListNew.get(i));
					aList.add(aListNew.get(i));
				}
			}
			
			int total = adpList.getCount();
			// A list holding only the "long press" or "no data" placeholder row is reported as
			// zero records in the title.
			if (total==1 && 
					(aList.get(0).get("TITLE").equals(m_context.getString(R.string.long_press_menu)) ||
							aList.get(0).get("TITLE").equals(m_context.getString(R.string.no_data_found))))
				total = 0;
			set_title(m_title + " " + String.format(m_context.getString(R.string.total_records), total));
			m_lv.setAdapter(adpList);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		// Handles submission and recalculation after an edit. Split cells rebalance the main row,
		// and misc cells recompute formula defaults.
		@Override
		public void afterTextChanged(Editable s) {
			
			// The m_first check stops rebalancing or recomputing while init_data is still creating
			// and filling the rows.
			if (m_type.startsWith("split") || m_type.equals("misc")) {
				if (m_first) return;
				
				if (m_type.startsWith("split"))
					set_balance(false);
				
				if (m_type.equals("misc"))
					set_def_values();
				return;
			}
			
			// Only when search mode is on is the search box multi-line, so Enter arrives as a
			// newline in the text. That newline is what triggers completion here.
			if (!m_is_search) return;
			String txt = s.toString();
			if (txt.contains("\n")) {
				// For most types the typed text, with newlines removed, becomes the returned
				// value. For "poi" the newline is stripped, the text is put back and the cursor
				// moved to the end, without completing.
				if (!m_type.equals("poi")) {
					m_tag = txt.replaceAll("\n", "");
					do_complete();
				}
				else {
					txt = txt.replaceAll("\n", "");
					my.set_ctrl_val(m_txt, txt, null);
					m_txt.setSelection(txt.length());
				}
			}
		}
	};

	/**
	 * Called by cat_pick when a category and item are chosen for a split row. It stores them in
	 * m_map_val under that row's number and updates the cell's tag and its two-line text.
	 */
	public cat_pick.OnValueCompletedListener catListener = new cat_pick.OnValueCompletedListener() {

		@Override
		public void valueCompleted(Map<String, String> map) {
			// A "cancel" action leaves the row unchanged. A missing action counts as "complete".
			String act = my.get_map_val(map, "action", "complete");
			if (act.equals("cancel")) return;
			String cat_sn = my.get_map_val(map, "cat_sn", "");
			String item_sn = my.get_map_val(map, "item_sn", "");
			String tag = (String) m_tv.getTag();
			// The tag has the form CAT_n;cat;item. For example "CAT_3;12;40" gives tag_id "3", so
			// CAT_3 and ITEM_3 are stored.
			String tag1 = tag.split(";")[0];
			String tag_id = tag1.substring(tag1.indexOf("_")+1);
			m_map_val.put("CAT_" + tag_id, cat_sn);
			m_map_val.put("ITEM_" + tag_id, item_sn);

			// The row prefix is kept and the new ids appended, so later calls to set_cat read the
			// current selection back from the tag.
			tag = tag.substring(0, tag.indexOf(";"));
			m_tv.setTag(tag + ";" + cat_sn + ";" + item_sn);
			// Names are looked up by serial number to display the chosen category above the item.
			sql = "select CAT_NAME from APP_CAT where sn = '" + cat_sn + "' ";
			String cat_name = m_db.get_sql_val(sql);
			sql = "select ITEM_NAME from APP_ITEM where sn = '" + item_sn + "' ";
			String item_name = m_db.get_sql_val(sql);
			m_tv.setText(Html.fromHtml(cat_name + "<br />" + item_name));
		}
	};

	/**
	 * Replaces the static input map for every instance. The constructor also assigns it, so a
	 * later constructor call overrides this value.
	 */
	public static void set_map(Map<String, String> map) {
		m_map = map;
	}
	
	/**
	 * A null argument is replaced by an empty map, so the put calls made elsewhere never run on
	 * null.
	 */
	public static void set_map_val(Map<String, String> map) {
		m_map_val = map;
		if (m_map_val==null)
			m_map_val = new HashMap<String, String>();
	}

	/**
	 * Sets both the header TextView and the window title. title is only assigned for the list
	 * layouts, so calculator and menu dialogs must not call this.
	 */
	public void set_title(String val) {
		title.setText(val);
		setTitle(val);
	}
	
	/**
	 * Serves two kinds of view. For record_ types the title opens the calendar picker at the
	 * current date held in m_map_id. The menu's bottom icon buttons record which action was chosen
	 * and complete.
	 */
	public View.OnClickListener btnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			my.my_vibrate(m_context);
			
			// The calendar answer comes back in mCaldCompListener, which moves the record list to
			// the picked date.
			if (v.getId() == R.id.title) {
				Map<String,String> map = new HashMap<String,String>();
				map.put("mode", m_mode);
				map.put("type", "date");
				map.put("value", m_map_id);
				cald_pick.set_map(map);
				my.show_cald(m_context, mCaldCompListener, map);
				return;
			}
			
			// The chosen action is stored as the numeric string-resource id written as text, so
			// the caller compares "SN" against those resource ids.
			if (v.getId() == R.id.btnView)			m_map_val.put("SN", String.valueOf(R.string.view));
			else if (v.getId() == R.id.btnUpd)		m_map_val.put("SN", String.valueOf(R.string.upd));
			else if (v.getId() == R.id.btnAdd)		m_map_val.put("SN", String.valueOf(R.string.add));
			else if (v.getId() == R.id.btnDel)		m_map_val.put("SN", String.valueOf(R.string.del));
			else if (v.getId() == R.id.btnExit)		m_map_val.put("SN", String.valueOf(R.string.exit));
			else if (v.getId() == R.id.btnConfig)	m_map_val.put("SN", String.valueOf(R.string.config));
			else if (v.getId() == R.id.btnSync)		m_map_val.put("SN", String.valueOf(R.string.sync));
			
			do_complete();
		}
	};

	/**
	 * Central click handler for calculator keys, table cells and function buttons. It dispatches
	 * first on specific view ids, then on m_type "num", then on the prefix of the clicked view's
	 * tag.
	 */
	public View.OnClickListener funcListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			String v_name = "";
			
			my.my_vibrate(m_context);

			v_name = v.getClass().getSimpleName();

			// Tapping the split total opens a calculator on the total itself.
			if (v.getId() == R.id.tvSplit) {
				String val;
				Map<String,String> map = new HashMap<String,String>();
				// Setting m_txt to null is what tells mBalValueCompListener to update m_val rather
				// than a row field.
				m_txt = null;
				map.put("mode", m_mode);
				map.put("type", "num");
				map.put("map_id", "num");
				val = my.my_num_fmt(m_val, false);
				map.put("value", val);
				my.show_pick(m_context, mBalValueCompListener, map);
				return;
			}

			// Redraws the template list so the template name is shown alone or before the full
			// text, depending on the checkbox.
			if (v.getId() == R.id.cbIsShowAll) {
				init_data();
				return;
			}

			// Ids are compared against string-resource ids as well as view ids, because some
			// callers reuse resource ids as action ids.
			if (v.getId() == R.string.add || v.getId() == R.id.btnAdd) {
				if (m_type.equals("misc")) upd_misc("add");
				if (m_type.startsWith("split")) add_split("", "", "");
				return;
			}

			if (v.getId() == R.string.del || v.getId() == R.id.btnDel) {
				if (m_type.startsWith("split"))
					upd_split("del");
				return;
			}
			
			if (v.getId() == R.string.complete || v.getId() == R.id.btn_complete || v.getId() == R.id.btnComplete) {
				do_complete();
				return;
			}
			
			if (v.getId() == R.string.cancel ||  v.getId() == R.id.btn_cancel || v.getId() == R.id.btnCancel) {
				dismiss();
				return;
			}
			
			// Whether the calculator keeps its last result is saved both as a database system
			// variable and as a configuration value, then the toggle is recoloured.
			if (v.getId() == R.id.btn_temp) {
				// temp cal button
				ToggleButton b = (ToggleButton) v;
				String val = "T";
				if (!b.isChecked()) val = "F";
				m_db.set_sys_var(my.SYS_NAME, "is_temp_cal", val, true);
				my.set_conf("is_temp_cal", val);
				my.set_togglebtn_color(m_context, b);
				return;
			}
			
			// Every other calculator key, including digits, operators and "=", is handled by
			// set_num_key_down.
			if (m_type.equals("num")) {
				set_num_key_down(v);
				return;
			}

			// Table cells carry structured tags: CAT_n;cat;item for split labels, BAL_n for the
			// row calculator icon, and VAL_XX;type;default;sn;title for misc labels. The rest of
			// this method branches on the prefix.
			m_tag = (String) v.getTag();

			// The class-name check keeps this to the label cell. The tag parts hand the current
			// category and item to the picker.
			if (m_tag.startsWith("CAT_") && v_name.equals("TextView")) {
				m_tv = (TextView) v;
				String[] tags = m_tag.split(";");
				show_cat_item(tags[1], tags[2]);
			}
			
			// The calculator icon edits the PRICE_n field in the same row. The result is written
			// back by mBalValueCompListener, which then rebalances.
			if (m_tag.startsWith("BAL_")) {
				Map<String,String> map = new HashMap<String,String>();
				String tag = "PRICE_" + m_tag.substring(m_tag.indexOf("_")+1);
				m_txt = (EditText) m_tab.findViewWithTag(tag);
				map.put("mode", m_mode);
				map.put("type", "num");
				map.put("map_id", "num");
				map.put("value", my.get_ctrl_val(m_txt, "", null));
				my.show_pick(m_context, mBalValueCompListener, map);
				return;
			}
			
			// A misc field label was tapped. tags[1] is the field type, tags[2] its default or
			// formula, and tags[4] the title shown by the value picker.
			if (m_tag.startsWith("VAL_") && v_name.equals("TextView")) {
				String tag_id = "", tag_name = "";

				String[] tags = m_tag.split(";");
				if (tags.length < 2) return;
				tag_id = tags[0];	// VAL_XX
				tag_name = tags[1];	// field_type
				String type = "", tag_val = "";
				if (tags.length > 2) tag_val = tags[2];
				String field_title = "";
				if (tags.length > 4) field_title = tags[4];
				
				// Select fields are Spinners that handle their own input, so tapping the label
				// does nothing.
				if (tag_name.equals("select"))
					return;
				
				// The edit control is found by its VAL_XX tag, which add_cell set on the EditText.
				m_txt = (EditText) m_tab.findViewWithTag(tag_id);
				
				// A num field with a default is a computed, disabled field, so tapping its label
				// only re-runs the formulas.
				if (!tag_val.equals("") && tag_name.equalsIgnoreCase("num")) {
					set_def_values();
					return;
				}
				
				// num and last fields open the calculator. text fields open the field value list,
				// or a plain text dialog when the configuration "is_app_field_pick" is F.
				if (tag_name.equalsIgnoreCase("num") ||
						tag_name.equalsIgnoreCase("last") ||
						tag_name.equalsIgnoreCase("text")) {
					Map<String,String> map = new HashMap<String,String>();
					String map_id = "num";
					type = "num";
					// Text values come from the field pick list identified by my.MAP_ID_FIELD,
					// filtered by item and field name.
					if (tag_name.equals("text")) {
						map_id = my.MAP_ID_FIELD;
						type = "list";
						if (my.get_conf("is_app_field_pick", "F").equals("F")) {
							my.show_dialog(m_context, m_txt);
							return;
						}
					}
					map.put("mode", m_mode);
					map.put("type", type);
					map.put("map_id", map_id);
					map.put("item_id", m_map_id);
					map.put("field_name", tag_id);
					map.put("value", my.get_ctrl_val(m_txt, "", null));
					map.put("title", field_title);
					my.show_pick(m_context, mValueCompListener, map);
					return;
				}

				// The field is expected to hold YYYY-MM-DD: characters 0–3 are the year, 5–6 the
				// month and 8–9 the day. An empty field starts from today.
				if (tag_name.equals("date")) {
					m_date = my.get_ctrl_val(m_txt, "", null);
					final Calendar c = Calendar.getInstance();
					if (m_date.equals("")) {
						m_year = c.get(Calendar.YEAR);
						m_month = c.get(Calendar.MONTH)+1;
						m_day = c.get(Calendar.DAY_OF_MONTH);
					}
					else {
						final int min_len = 10;
						String sep = "-";
						// Values without a dash or shorter than ten characters are not parsed, and
						// the previous m_year, m_month and m_day are used.
						if (m_date.contains(sep) && m_date.length() >= min_len) {
							m_year = Integer.parseInt(m_date.substring(0, 4));
							m_month = Integer.parseInt(m_date.substring(5, 7));
							m_day = Integer.parseInt(m_date.substring(8, 10));
						}
					}
					// The date is normalised with zero padding so the calendar picker receives a
					// fixed-width value.
					m_date = String.format("%04d", m_year) + "-" + String.format("%02d", m_month) + "-" + String.format("%02d", m_day);
					
					// With "date_mode" set to T the app's own calendar dialog is used, and its
					// answer is written to m_txt by mCaldCompListener.
					if (my.get_conf("date_mode", "F").equals("T")) {
						Map<String,String> map = new HashMap<String,String>();
						map.put("mode", m_mode);
						map.put("type", "date");
						map.put("value", m_date);
						cald_pick.set_map(map);
						my.show_cald(m_context, mCaldCompListener, map);
						return;
					}
					
					// m_month is kept 1-based, so one is subtracted for DatePickerDialog, which
					// expects a 0-based month.
					new DatePickerDialog(m_context, mDateSetListener,
							m_year, m_month-1, m_day).show();
					return;
				}

				// The field is expected to hold HH:mm: hour from characters 0–1 and minute from
				// 3–4. An empty field starts from the current time.
				if (tag_name.equals("time")) {
					String time = my.get_ctrl_val(m_txt, "", null);
					final Calendar c = Calendar.getInstance();
					if (time.equals("")) {
						m_hour = c.get(Calendar.HOUR_OF_DAY);
						m_min = c.get(Calendar.MINUTE);
					}
					else {
						final int min_len = 5;
						String sep = ":";
						if (time.contains(sep) && time.length() >= min_len) {
							m_hour = Integer.parseInt(time.substring(0, 2));
							m_min = Integer.parseInt(time.substring(3, 5));
						}
					}
					
					// The last argument selects 24-hour mode, to match the HH:mm format written
					// back by mTimeSetListener.
					new TimePickerDialog(m_context, mTimeSetListener,
							m_hour, m_min, true).show();
					return;
				}
			}
		}
	};
	
	/**
	 * Receives a value from a calculator or list picker opened for a misc field. It puts the value
	 * into m_txt and, for VAL_ fields, recomputes the formula fields that may depend on it.
	 */
	public OnValueCompletedListener mValueCompListener = new OnValueCompletedListener() {

		@Override
		public void valueCompleted(Map<String, String> map) {
			String value = my.get_map_val(map, "ret_value", "");
			my.set_append_text(m_txt, value, true);
			
			if (m_tag.contains("VAL_")) {
				set_def_values();
			}
		}
	};

	/**
	 * Receives calculator results for split prices. With m_txt null the value becomes the new
	 * total, otherwise it fills that row's price, and the balance is recalculated either way.
	 */
	public OnValueCompletedListener mBalValueCompListener = new OnValueCompletedListener() {

		@Override
		public void valueCompleted(Map<String, String> map) {
			String value = my.get_map_val(map, "ret_value", "");
			// An empty result is read as 0, so parseDouble is not given an empty string.
			if (m_txt == null) {
				if (value.equals("")) value = "0";
				m_val = Double.parseDouble(value);
			}
			else
				my.set_ctrl_val(m_txt, value, null);
			
			set_balance(false);
		}
	};

	/**
	 * Receives the app calendar's answer. Misc forms get the date in the field being edited. For
	 * record_ lists a "date" answer becomes the new m_map_id, and the list is reloaded for that
	 * day.
	 */
	public cald_pick.OnValueCompletedListener mCaldCompListener = new cald_pick.OnValueCompletedListener() {
		
		@Override
		public void valueCompleted(Map<String, String> map) {
			String value = my.get_map_val(map, "ret_value", "");
			String type = my.get_map_val(map, "type", "");
			
			// Misc dates go straight into m_txt, which the date branch of funcListener set just
			// before opening the calendar.
			if (m_type.equals("misc")) {
				my.set_ctrl_val(m_txt, value, null);
				return;
			}
			
			// The new date is also stored in the static input map, so later reloads and callers
			// see the same day.
			if (type.equals("date")) {
				m_map_id = value;
				m_map.put("map_id", value);
				init_data();
			}
		}
	};

	/**
	 * Working values for the date and time pickers. m_month is 1-based here.
	 */
	private int m_year, m_month, m_day, m_hour, m_min;
	
	/**
	 * Writes the picked date into m_txt as YYYY-MM-DD.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// DatePicker months are 0-based, so month index 0 becomes "01".
					m_date = String.format("%04d", year) + "-" + String.format("%02d", monthOfYear+1) + "-" + String.format("%02d", dayOfMonth);
					m_txt.setText(m_date);
				}
			};

	/**
	 * Writes the picked time into m_txt as zero-padded HH:mm.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					m_time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
					m_txt.setText(m_time);
				}
			};

	/**
	 * For menus, a long press shows the icon's label as a toast. For other types it opens the
	 * quick-action popup when a row is selected (m_tag set) or when the form is misc.
	 */
	public View.OnLongClickListener longListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			// Menu icon tags hold a string-resource name, which is resolved to its text at run
			// time.
			if (m_type.equals("menu")) {
				String key = (String) v.getTag();
				String title = m_context.getString(m_context.getResources().getIdentifier(key, "string", my.STR_PKG));
				my.show_toast(m_context, title, Toast.LENGTH_SHORT, Gravity.CENTER);
				return true;
			}
			
			// Misc labels set m_tag from their own tag, because there m_tag is not filled by a
			// list tap.
			if (!m_tag.equals("") || m_type.equals("misc")) {

				if (m_type.equals("misc"))
					m_tag = (String) v.getTag();

				openQuickAction(v);
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Static, so the popup opened last is the one that the "cancel" action dismisses.
	 */
	private static QuickAction mQuickAction;
	
	/**
	 * Records which row was long-pressed, so the quick-action handler can read that row from
	 * aList.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id)  
		{

			m_pos = position;
			openQuickAction(v);			
			return true;
		}
	};
	
	/**
	 * Runs the chosen quick action for the row at m_pos or the misc label in m_tag. The action id
	 * is a string-resource id, matching the ids set in openQuickAction.
	 */
	QuickAction.OnActionItemClickListener  actionItemClickListener = new QuickAction.OnActionItemClickListener () {

		@Override
		public void onItemClick(int actionId) {
			
			// The returned string is not used.
			m_context.getString(actionId);

			// For list types m_tag becomes the row's plain VALUE when present, otherwise its HTML
			// TITLE. Misc keeps the label tag set by the long press.
			if (!m_type.equals("misc"))
				m_tag = aList.get(m_pos).containsKey("VALUE") ? aList.get(m_pos).get("VALUE") : aList.get(m_pos).get("TITLE");
			
			// Add opens the matching editor. poi and template/record open it outside this dialog,
			// misc opens the field manager, and plain lists ask for a new value in a text dialog.
			if (actionId == R.string.add) {
				if (m_type.equals("poi"))
					upd_poi("add");
				else
				if (m_type.startsWith("template") || m_type.startsWith("record"))
					upd_template("add");
				else
				if (m_type.equals("misc"))
					upd_misc("add");
				else
					show_dialog("add", "");
				return;
			}
			// For poi, template/record and qry_template, "complete" first makes the row map the
			// result, so the caller receives the chosen record.
			if (actionId == R.string.complete) {
				if (m_type.equals("poi")) {
					set_comp_data("upd");
					do_complete();
				}
				else
				if (m_type.startsWith("template") || m_type.startsWith("record"))
					upd_template("add");
				else
				if (m_type.equals("qry_template"))
					upd_qry_template("add");
				else
					do_complete();
				return;
			}
			if (actionId == R.string.cancel) {
				mQuickAction.dismiss();
				return;
			}
			// The placeholder text is cleared and HTML stripped, so the update dialog shows only
			// the stored value.
			if (actionId == R.string.upd) {
				if (m_tag.equals("")) {
					my.show_msg(m_context, "", m_context.getString(R.string.pls_select));
					return;
				}

				// The "long press" placeholder is not a real value, so editing it starts from an
				// empty string.
				if (m_tag.equals(m_context.getString(R.string.long_press_menu)))
					m_tag = "";

				m_tag = my.my_trim_html(m_tag);

				if (m_type.equals("poi"))
					upd_poi("upd");
				else
				if (m_type.startsWith("template") || m_type.startsWith("record"))
					upd_template("upd");
				else
				if (m_type.equals("qry_template"))
					upd_qry_template("upd");
				else {
					if (m_type.equals("misc"))
						upd_misc("upd");
					else
						show_dialog("upd", m_tag);
				}
				return;
			}
			// The confirmation shows the readable value, and m_tag is then replaced by the row's
			// SN, which the update uses as its key.
			if (actionId == R.string.suspend) {
				if (m_tag.equals("")) {
					my.show_msg(m_context, "", m_context.getString(R.string.pls_select));
					return;
				}
				if (m_tag.equals(m_context.getString(R.string.long_press_menu))) return;
				AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
				m_tag = my.my_trim_html(m_tag);
				alert.setMessage(m_context.getString(R.string.confirm_suspend) + "\n" + m_tag);
				// Only APP_MAP rows can be suspended. This action is offered only when m_map_id is
				// P_PROJECT.
				m_tag = aList.get(m_pos).get("SN");
				alert.setPositiveButton(m_context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						upd_data("suspend", m_tag, "");
					}
				});
				alert.setNegativeButton(m_context.getString(R.string.no), null);
				alert.show();
				return;
			}
			if (actionId == R.string.enable) {
				if (m_tag.equals("")) {
					my.show_msg(m_context, "", m_context.getString(R.string.pls_select));
					return;
				}
				if (m_tag.equals(m_context.getString(R.string.long_press_menu))) return;
				// Enabling sets is_active back to 'T' by serial number, with no confirmation.
				m_tag = aList.get(m_pos).get("SN");
				upd_data("enable", m_tag, "");
				return;
			}
			// Delete asks for confirmation. The message and the key held in m_tag depend on the
			// type, and the positive button sends the delete to the handler for that type.
			if (actionId == R.string.del) {
				if (m_tag.equals("")) {
					my.show_msg(m_context, "", m_context.getString(R.string.pls_select));
					return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
				String msg = m_context.getString(R.string.confirm_del) + "\n";
				// These rows show several lines in the title. Only the part before the first ';'
				// is shown in the message, and the SN is used as the key.
				if (m_type.equals("poi") ||
					m_type.equals("record_erm_acm") ||
					m_type.equals("record_erm_data") ||
					m_type.equals("record_acm_data")) {
					String[] tag = m_tag.split(";");
					m_tag = my.my_trim_html(tag[0]);
					msg += m_tag;
					m_tag = aList.get(m_pos).get("SN");
				}
				else
				if (m_type.equals("misc")) {
					// Misc tags carry the title in part 4, so the message reads "title:
					// field_name" when it is present.
					String[] tags = m_tag.split(";");
					if (tags.length >= 5)
						msg += tags[4] + ": " + tags[0];
					else
						msg += tags[0];
				}
				else {
					m_tag = my.my_trim_html(m_tag);
					msg += m_tag;
				
					m_tag = aList.get(m_pos).get("SN");
				}
				alert.setMessage(msg);
				// A record_erm_acm row says whether it belongs to ERM_DATA or ACM_DATA through its
				// A_TYPE, which picks the table to delete from.
				alert.setPositiveButton(m_context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (m_type.equals("poi"))
							upd_poi("del");
						else
						if (m_type.equals("record_erm_data"))
							upd_erm_acm_data("del", "ERM_DATA");
						else
						if (m_type.equals("record_acm_data"))
							upd_erm_acm_data("del", "ACM_DATA");
						else
						if (m_type.equals("record_erm_acm"))
							upd_erm_acm_data("del", aList.get(m_pos).get("A_TYPE"));
						else
						if (m_type.startsWith("template") || m_type.startsWith("record"))
							upd_template("del");
						else
						if (m_type.equals("qry_template"))
							upd_qry_template("del");
						else
						if (m_type.equals("misc"))
							upd_misc("del");
						else
							upd_data("del", m_tag, "");
					}
				});
				alert.setNegativeButton(m_context.getString(R.string.no), null);
				alert.show();
				return;
			}

			// Writes two transaction entries for the selected transfer template: the source
			// account with MNY_PRICE and the destination with the negated MNY_PRICE_IN. The list
			// is then reloaded.
			if (actionId == R.string.fix_acm_price) {
				String acm_data_sn = adpList.getItem(m_pos).get("SN");
				sql = "select * from ACM_DATA where sn = '" + acm_data_sn + "' ";
				Cursor c = m_db.mydb_query(sql);
				if (c.moveToFirst()) {
					String acc_id_out = m_db.get_data(c, "ACC_ID_SRC");
					String acc_id_in = m_db.get_data(c, "ACC_ID_DES");
					String mny_price = my.my_price(m_db.get_data(c, "MNY_PRICE"));
					String mny_price_in = my.my_price(m_db.get_data(c, "MNY_PRICE_IN"));

					if (!my.is_number(mny_price)) mny_price = "0";
					if (!my.is_number(mny_price_in)) mny_price_in = "0";
					
					// Prices that are not numeric are treated as zero, so the parse calls do not
					// fail.
					m_db.upd_data_trans("ins", "ACM_DATA", Integer.parseInt(acm_data_sn), Integer.parseInt(acc_id_out), Double.parseDouble(mny_price));
					m_db.upd_data_trans("ins", "ACM_DATA", Integer.parseInt(acm_data_sn), Integer.parseInt(acc_id_in), -Double.parseDouble(mny_price_in));
				}
				m_db.mydb_close_cursor(c);
				init_data();
			}
		}
	};

	/**
	 * Reloads the dialog's data from a new input map without building it again. The map replaces
	 * the shared static m_map.
	 */
	public void load_ctrl(Map<String, String> map) {
		m_map = map;
		init_data();
	}
	
	/**
	 * The context must be an Activity, because init casts it to read the screen size. init runs
	 * straight away, so the dialog is built during construction.
	 */
	public data_pick(Context context, OnValueCompletedListener valueListener, Map<String,String> map) {
		super(context);
		m_context = context;
		mListener = valueListener;
		m_map = map;
		init();
	}

	/**
	 * Reads the type, title and configuration flags, then picks and sets up the layout. Window
	 * features must be requested before setContentView, which is why the no-title decisions come
	 * first.
	 */
	public void init() {
		
		m_type = my.get_map_val(m_map, "type", "");
		
		m_title = my.get_map_val(m_map, "title", "");
		
		m_date = my.get_map_val(m_map, "date", my.my_date_cur());
		
		m_is_search = my.get_conf("is_search", "F").equals("T");
		
		m_is_cal_hint = my.get_conf("is_cal_hint", "F").equals("T");
		
		m_height = my.get_display_height((Activity) m_context);

		m_width = (int) (my.get_display_width((Activity) m_context) * 0.9);

		// Every type except misc, num and menu has no window title. Those three decide below,
		// based on whether a title was given.
		if ((!m_type.equals("misc") && !m_type.equals("num")) && !m_type.equals("menu"))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (m_type.equals("num")) {
			if (m_title.equals(""))
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.calculator);
			if (!m_title.equals("")) setTitle(m_title);
			
		} else if (m_type.equals("menu")) {
			if (!m_title.equals(""))
				setTitle(m_title);
			else
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.icon_menu);
			m_lv = (ListView) findViewById(R.id.lvData);
			adpList = new myListViewAdapter(m_context, R.layout.lv_icon_menu, R.id.title);
			m_lv.setAdapter(adpList);
			m_lv.setOnItemClickListener(itemListener);
			init_data();
			// Menus return here, so m_db, m_mode, m_map_id and the gesture detector are not set
			// for them. toggle_ctrls still runs at the end of init_data.
			return;
			
		} else {
			// With "is_pick_auto" on, a second list layout is used, except for record and template
			// lists.
			if (my.get_conf("is_pick_auto", "F").equals("T") &&
					!m_type.startsWith("record") &&
					!m_type.startsWith("template_"))
				setContentView(R.layout.data_pick_a);
			else
				setContentView(R.layout.data_pick);
			
			title = (TextView) findViewById(R.id.title);
			title.setVisibility(TextView.VISIBLE);

			cbIsShowAll = (CheckBox) findViewById(R.id.cbIsShowAll);
			
			// Record lists let the user tap the title to jump to another date.
			if (m_type.startsWith("record_"))
				title.setOnClickListener(btnListener);
			
			if (!m_title.equals(""))
				set_title(m_title);
			else
				title.setVisibility(TextView.GONE);
			
			if (m_type.equals("misc"))
				title.setVisibility(TextView.GONE);
			
		}

		// Database handle shared through a static field of another class.
		m_db = dordetec.db;
		m_mode = my.get_map_val(m_map, "mode", "add");
		m_map_id = my.get_map_val(m_map, "map_id", "");
		m_item_id = my.get_map_val(m_map, "item_id", "");
		m_field_name = my.get_map_val(m_map, "field_name", "");
		String val = my.get_map_val(m_map, "value", "");
		// Thousands separators are removed for the number calculator, so "1,234.5" becomes
		// "1234.5".
		if (m_map_id.equals("num"))
			val = val.replaceAll(",", "");
		// With the temp-calculator option on, an empty start value is replaced by the last result
		// saved in the system variable CAL_VAL.
		if (m_type.equals("num") && m_map_id.equals("num") && my.get_conf("is_temp_cal", "F").equals("T") && val.equals(""))
			val = m_db.get_sys_var(my.SYS_NAME, "CAL_VAL", true);
		
		// Four calculator columns span the dialog width, and keys are 70% as tall as they are
		// wide. For example, an 800 px display gives m_width 720, keys 180 px wide and 126 px
		// tall.
		m_btn_size_cal = m_width / 4;
		m_btn_size_cal_height = (int) (m_btn_size_cal * 0.7);
		
		if (m_type.equals("num"))  {
			txtValue = (EditText) findViewById(R.id.txtValue);
			txtValue.setEnabled(false);
			txtValue.setText(val);
			// Removing the key listener keeps the soft keyboard away, so input comes only from the
			// on-screen keys.
			txtValue.setKeyListener(null);

			// A nonzero starting value seeds the formula display, so the history starts with that
			// number.
			if (!val.equals("") && !val.equals("0") && !val.equals("0.0")) {
				m_formula = val;
				set_formula();
			}
			
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.calculator);

			// The b1 key is relabelled as backspace. set_num_key_down treats the "<" tag as
			// delete-last-character.
			Button b = (Button) findViewById(R.id.b1);
			b.setTag("<");
			b.setText("<");

			int h = m_btn_size_cal_height;
			int font = Integer.parseInt(my.get_conf("cal_font_size", "18")); 

			int f_color = getContext().getResources().getColor(R.color.font_blue);
			int f_color_r = getContext().getResources().getColor(R.color.font_red);

			Button btn; TextView txt;
			
			for (int i=0; i<rl.getChildCount(); i++) {
				View v = rl.getChildAt(i);
				String name = v.getClass().getSimpleName();
				
				// In hint mode keys react on touch-down through onTouch, which also shows the
				// popup. Otherwise they react on click.
				if (!m_is_cal_hint)
					v.setOnClickListener(funcListener);
				else
					v.setOnTouchListener(this);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
				
				int w = m_btn_size_cal;
				int id = v.getId();
				String tag = (String) v.getTag();
				if (tag == null) tag = "";
				
				// Complete and cancel are two columns wide, and the value and formula displays
				// three.
				if (id == R.id.btn_complete) w = m_btn_size_cal * 2;
				if (id == R.id.btn_cancel) w = w * 2;
				if (id == R.id.btn_temp) w = w * 1;
				if (id == R.id.txtValue) w = w * 3;
				if (id == R.id.txtFormula) w = w * 3;

				params.width = w;
				params.height = h;
				
				v.setLayoutParams(params);
				
				if (name.equalsIgnoreCase("Button")) {
					btn = (Button) v;
					btn.setTextSize(font);
				}
				
				if (name.equalsIgnoreCase("EditText")) {
					txt = (EditText) v;
					txt.setTextSize(font);
				}

				if (tag.equals("+") || tag.equals("-") || tag.equals("*") || tag.equals("/")) ((Button) v).setTextColor(f_color);
				if (tag.equals("=")) ((Button) v).setTextColor(f_color_r);
			}
			
			// The number calculator disables b21 and b22 and shows the formula and temp toggle.
			// The text calculator disables a different set of keys and hides both.
			if (m_map_id.equals("num")) {
				findViewById(R.id.b21).setEnabled(false);
				findViewById(R.id.b22).setEnabled(false);
				findViewById(R.id.txtFormula).setVisibility(View.VISIBLE);
				ToggleButton btnTemp = (ToggleButton) findViewById(R.id.btn_temp);
				btnTemp.setVisibility(View.VISIBLE);
				btnTemp.setChecked(my.get_conf("is_temp_cal", "F").equals("T"));
				my.set_togglebtn_color(m_context, btnTemp);
			} else
			if (m_map_id.equals("text")) {
				findViewById(R.id.b24).setEnabled(false);
				findViewById(R.id.b34).setEnabled(false);
				findViewById(R.id.b44).setEnabled(false);
				findViewById(R.id.b54).setEnabled(false);
				findViewById(R.id.b64).setEnabled(false);
				findViewById(R.id.b62).setEnabled(false);
				findViewById(R.id.b63).setEnabled(false);
				findViewById(R.id.txtFormula).setVisibility(View.GONE);
				findViewById(R.id.btn_temp).setVisibility(View.GONE);
			}
			
		} else {
		
			m_tab = (TableLayout) findViewById(R.id.tabQuery);
			m_lv = (ListView) findViewById(R.id.lvData);
			
			adpList = new myListViewAdapter(m_context, R.layout.lv_list, R.id.title);
			m_lv.setAdapter(adpList);
			m_lv.setOnItemClickListener(itemListener);
			// Page and menu lists have no quick-action menu.
			if (!m_type.equals("page") && !m_type.equals("menu"))
				m_lv.setOnItemLongClickListener(itemLongClickListener);

			// The "show all" checkbox only matters when templates carry names.
			if (my.is_tpl_name &&
					m_type.startsWith("template")) {
				cbIsShowAll.setVisibility(CheckBox.VISIBLE);
				cbIsShowAll.setOnClickListener(funcListener);
			}
			
			// Only misc and split use the scrolling table. Every other type shows the list
			// instead.
			if (m_type.equals("misc") ||
					m_type.equals("split_erm_data"))
				findViewById(R.id.svTab).setVisibility(ScrollView.VISIBLE);
			else
				findViewById(R.id.svTab).setVisibility(ScrollView.GONE);
			
			// The defaults are read before init_data, because add_split falls back to them for new
			// rows.
			if (m_type.startsWith("split")) {
				Map<String,String> map = new HashMap<String,String>();
				map = my.get_def_cat_item(m_map_id);
				m_def_cat_id = my.get_map_val(map, "cat_id", "");
				m_def_item_id = my.get_map_val(map, "item_id", "");
			}

			init_data();
		}
		
		// The hint popup text is about two-thirds of a key's width in size, and the popup is 1.2
		// keys square.
		if (m_type.equals("num")) {
			final LayoutInflater inflater = getLayoutInflater();
			View see_through = inflater.inflate(R.layout.hint_text, null, false);
			m_hint = new PopupWindow(see_through, 100, 100, false);
			m_tv = (TextView) see_through.findViewById(R.id.text);
			m_tv.setTextSize((float) (m_btn_size_cal / 1.5));
			m_tv.setWidth((int) (m_btn_size_cal * 1.2));
			m_tv.setHeight((int) (m_btn_size_cal * 1.2));
		}

		// The check on null keeps an existing detector if init runs again.
		if (m_gesture == null) {
			m_ges_func = false;
			// Gestures are enabled when my.gesture_func contains "all" or this class's simple
			// name.
			if (my.gesture_func.contains("all") || my.gesture_func.contains(getClass().getSimpleName())) {
				m_ges_func = true;
			}
			if (m_ges_func) {
				m_gesture = new GestureDetector(this);
			}
		}
	}
	
	/**
	 * Sets visibility and sizing once the data is loaded. Menus get a fixed window height, list
	 * types get a search box, and misc and split get the field table.
	 */
	public void toggle_ctrls() {

		if (m_type.equals("menu")) {
			int act_count = Integer.parseInt(my.get_map_val(m_map, "act_count", "0"));
			int icon_height = m_context.getResources().getDimensionPixelSize(R.dimen.menu_l_height);
			double ext_height = 1.05;

			// The height is rows of icons plus one pixel per gap, grown by 5% plus 6 px. For
			// example, 4 actions at 60 px give (240 + 3) × 1.05 + 6 = 261.
			int h = (int) (((act_count * icon_height) + (act_count - 1)) * ext_height + 6);

			// The menu key is handled by onKey, which dismisses the menu on a tracked key-up.
			setOnKeyListener(this);

			LinearLayout rl = (LinearLayout) findViewById(R.id.rlBtn);
			for (int i=0; i<rl.getChildCount(); i++) {
				View v = rl.getChildAt(i);
				String name = v.getClass().getSimpleName();
				if (name.equalsIgnoreCase("ImageView")) {
					v.setOnClickListener(btnListener);
					v.setOnLongClickListener(longListener);
				}
			}

			int cnt = 0;
			
			if (my.get_map_val(m_map, "is_view", "F").equals("T")) {cnt++; findViewById(R.id.btnView).setVisibility(View.VISIBLE);}
			if (my.get_map_val(m_map, "is_add", "F").equals("T")) {cnt++; findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);}
			if (my.get_map_val(m_map, "is_upd", "F").equals("T")) {cnt++; findViewById(R.id.btnUpd).setVisibility(View.VISIBLE);}
			if (my.get_map_val(m_map, "is_del", "F").equals("T")) {cnt++; findViewById(R.id.btnDel).setVisibility(View.VISIBLE);}
			if (my.get_map_val(m_map, "is_config", "F").equals("T")) {cnt++; findViewById(R.id.btnConfig).setVisibility(View.VISIBLE);}
			if (my.get_map_val(m_map, "is_sync", "F").equals("T")) {cnt++; findViewById(R.id.btnSync).setVisibility(View.VISIBLE);}
			
			// Each visible bottom action button adds one icon height for the button bar.
			if (cnt > 0) {
				findViewById(R.id.rlBtn).setVisibility(RelativeLayout.VISIBLE);
				h = h + (icon_height * 1);
			} else {
				findViewById(R.id.rlBtn).setVisibility(RelativeLayout.GONE);
			}

			// The fixed height is used only when it fits on screen and the button bar is shown.
			// Otherwise the window wraps its content.
			if (h < m_height && cnt > 0)
				getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, h);
			else
				getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else
		if (m_type.equals("list") || m_type.equals("poi") || m_type.startsWith("template") || m_type.startsWith("record") || m_type.equals("app_field") || m_type.equals("page") || m_type.equals("qry_template")) {
			// List-like types use the list and the search box. m_txt becomes the search box, so
			// the watcher's search branch reads from it.
			m_tab.setVisibility(TableLayout.GONE);
			m_lv.setVisibility(ListView.VISIBLE);
			m_txt = (EditText) findViewById(R.id.txtSearch);
			m_txt.setVisibility(EditText.VISIBLE);
			m_txt.addTextChangedListener(watcher);
			// In search mode the box is multi-line, so Enter inserts a newline, which
			// afterTextChanged turns into a submit.
			if (m_is_search)
				m_txt.setSingleLine(false);
			else
				m_txt.setSingleLine();
		
		} else {
			// Misc and split forms show the field table and hide the list and search box.
			m_tab.setVisibility(TableLayout.VISIBLE);
			m_lv.setVisibility(ListView.GONE);
			findViewById(R.id.txtSearch).setVisibility(EditText.GONE);
		}
	}
	
	/**
	 * Reloads the rows for the current type. It clears the table, fills aList, aListInit and
	 * adpList (or table rows), updates the title count, and finally calls toggle_ctrls.
	 */
	public void init_data() {
		
		// For many types the input "value" is the current selection used to mark a row. For
		// template_erm_data it is a comma list of serial numbers to show.
		String val = my.get_map_val(m_map, "value", "");
		int r_color = m_context.getResources().getColor(R.color.r1);
		
		// The table is emptied on every reload, so rows are never duplicated when the dialog is
		// refreshed.
		if (m_tab != null)
			m_tab.removeAllViews();
		
		// The split table is rebuilt from m_map_val rows 1 to count, then rebalanced. A count of 0
		// adds only the main row 1, and a count of 1 adds the first editable row 2.
		if (m_type.equals("split_erm_data")) {
			m_val = Double.parseDouble(my.my_price(my.get_map_val(m_map_val, "PRICE", "0")));
			
			int idx = Integer.parseInt(my.get_map_val(m_map_val, "count", "0"));
			for (int i=1; i<=idx; i++) {
				add_split(my.get_map_val(m_map_val, "CAT_" + i, ""), my.get_map_val(m_map_val, "ITEM_" + i, ""), my.get_map_val(m_map_val, "PRICE_" + i, ""));
			}
			
			tvSplit = (TextView) findViewById(R.id.tvSplit);
			tvSplit.setOnClickListener(funcListener);
			tvSplit.setVisibility(TextView.VISIBLE);

			set_balance(false);

			if (idx <= 1) add_split("", "", "");
			
		} else
		if (m_type.equals("misc")) {
			// Builds one table row per active configured field of app m_map_id for this user, in
			// i_order. Each row has a label and then a Spinner or EditText for the value.
			int f_color_info = m_context.getResources().getColor(R.color.font_blue);
			int f_color_m = m_context.getResources().getColor(R.color.font);
			int f_color_r = m_context.getResources().getColor(R.color.font_red);
			val = my.get_map_val(m_map, "value", "");
			
			sql = "select a.* ";
			sql += "from APP_FIELD a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and app_id = '" + m_map_id + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "order by i_order ";

			Cursor c = m_db.mydb_query(sql);
			
			int idx = 0;
			int w = 0;

			TextView txt;

			while(c.moveToNext()) {
				TableRow tr = new TableRow(m_context);
				// add_row's row replaces the one just constructed, so it has the colour and width
				// layout parameters.
				tr = add_row(r_color, ViewGroup.LayoutParams.MATCH_PARENT);
				
				txt = new TextView(m_context);

				val = m_db.get_data(c, "FIELD_TITLE");
				String field_name = m_db.get_data(c, "FIELD_NAME");
				String field_type = m_db.get_data(c, "FIELD_TYPE");
				String def_val = m_db.get_data(c, "DEF_VALUE").replaceAll("N/A", "");
				String app_field_sn = m_db.get_data(c, "SN");
				

				// The name of the field marked IS_DETAIL is remembered as price_field and returned
				// by do_complete.
				if (m_db.get_data(c, "IS_DETAIL").equals("T")) {
					m_map_val.put("price_field", field_name);
				}
				
				// The label tag packs name, type, default, serial number and title, separated by
				// ';'. funcListener, set_def_values and upd_misc read these parts by position.
				add_cell(txt, idx, val, field_name + ";" + field_type + ";" + def_val + ";" + app_field_sn + ";" + val);
				idx++;
				txt.setTextColor(f_color_info);
				if (field_type.equals("select")) txt.setTextColor(f_color_m);
				// Computed number fields show a red label, to set them apart from fields the user
				// types in.
				if (!def_val.equals("") && field_type.equals("num")) txt.setTextColor(f_color_r);
				txt.setPadding(5, 0, 5, 0);

				// Labels are measured so the widest one, w, can be subtracted from the space given
				// to the edit fields.
				txt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				TableRow.LayoutParams params = new TableRow.LayoutParams();
				params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				txt.setLayoutParams(params);
				
				if (txt.getMeasuredWidth() > w)
					w = txt.getMeasuredWidth();
				tr.addView(txt);
				
				// Only the first label takes focus.
				if (idx == 1) {
					txt.setFocusableInTouchMode(true);
					txt.requestFocus();
				}
				
				// For select fields the spinner is given a single string: the current value first,
				// then the options, in the format add_cell splits.
				if (field_type.equalsIgnoreCase("select")) {
					Spinner sp = new Spinner(m_context);
					val = "";
					if (m_map_val != null)
						val = my.get_map_val(m_map_val, field_name, "");
					
					if (m_mode.equals("view"))
						sp.setEnabled(false);
					else
						sp.setEnabled(true);
					
					// With no default the spinner gets "N/A;N/A", a single N/A option that is
					// selected. With default "a,b" and current value "b" the string is "b,a,b", so
					// options a and b are offered with b selected.
					if (def_val.equals("")) {
						val = "N/A;N/A";
					} else
					if (def_val.contains(","))
						val += "," + def_val;
					else
					if (def_val.contains(";"))
						val += ";" + def_val;
					
					add_cell(sp, idx, val, field_name);
					idx++;
					tr.addView(sp);
				}
				else {
					EditText et = new EditText(m_context);
					val = "";
					if (m_map_val != null)
						val = my.get_map_val(m_map_val, field_name, "");
					
					if (m_mode.equals("view"))
						et.setEnabled(false);
					else
						et.setEnabled(true);
					
					// A num field with a default is a formula result filled by set_def_values, so
					// it cannot be edited.
					if (!def_val.equals("") && field_type.equals("num"))
						et.setEnabled(false);
					
					// For non-numeric fields the default is only a starting value, used when
					// nothing is stored yet.
					if (!def_val.equals("") && val.equals("") && !field_type.equals("num"))
						val = def_val;

					// A "last" field shows the most recent non-empty value of a column from
					// earlier records of the same item, up to m_date. The current record is
					// excluded. The column is the default when one is given, otherwise the field
					// name.
					if (field_type.equals("last")) {
						String field = field_name;
						if (!def_val.equals("")) field = def_val;
						sql = "select " + field + " from ERM_DATA where 1=1 ";
						sql += "and is_active in ('T','I') ";
						sql += "and sn <> '0' ";
						sql += "and upd_usn = '" + my.g_usn + "' ";
						sql += "and item_id = '" + m_map_id + "' ";
						sql += "and " + field + " <> '' ";
						sql += "and mny_date <= '" + m_date + "' ";
						sql += "and sn <> '" + my.get_map_val(m_map, "value", "") + "'";
						sql += "order by mny_date desc, upd_time desc ";
						val =  m_db.get_sql_val(sql);
					}
					
					if (field_type.equals("date") && val.equals(""))
						val = my.my_date_cur();

					add_cell(et, idx, val, field_name);
					idx++;

					if (field_type.equals("num") || field_type.equals("last")) {
						et.setInputType(InputType.TYPE_CLASS_PHONE);
						et.setGravity(Gravity.RIGHT);
					}
					
					// Only enabled fields get the watcher, so typing recomputes formulas while
					// computed fields do not start recursive updates.
					if (et.isEnabled())
						et.addTextChangedListener(watcher);
					
					tr.addView(et);
				}
				
				m_tab.addView(tr);
			}
			
			m_db.mydb_close_cursor(c);
			
			// Edit width is (80% of the screen minus the widest label) × app_field_size ÷ 100,
			// with the size capped at 100 and 100 used when it is missing or not a number. For
			// example, a 1000 px screen with a 200 px label gives 600 px at size 100 and 300 px at
			// size 50.
			int sw = my.get_display_width((Activity) m_context);

			String size = my.get_conf("app_field_size", "100");
			if (size == null || size.equals("")) size = "100";
			if (!my.is_number(size)) size = "100";
			double i_size = Double.parseDouble(size);
			if (i_size > 100) i_size = 100;
			
			int ww = (int) (((sw * 0.8) - w) * i_size / 100);
			
			TableRow tr; EditText et;
			// The width is applied after all rows exist, because w is only known once every label
			// has been measured.
			for (int i=0; i<m_tab.getChildCount(); i++) {
				tr = (TableRow) m_tab.getChildAt(i);
				for (int j=0; j<tr.getChildCount(); j++) {
					View v = tr.getChildAt(j);
					String v_name = v.getClass().getSimpleName();

					if (v_name.equalsIgnoreCase("EditText")) {
						et = (EditText) v;
						et.setWidth(ww);
					}
				}
			}
			
			// Formula fields are computed once every field and its initial value are in place.
			set_def_values();
			
		} else
		if (m_type.equals("page")) {
			// Lists the activities recorded in my.act_map for navigation, newest first, with a
			// "clear" entry at the top.
			Resources res = m_context.getResources();
			Map<String,String> map;

			// SN -1 marks the clear entry. do_complete then clears the history instead of starting
			// an activity.
			map = new HashMap<String, String>();
			map.put("TITLE", m_context.getString(R.string.clear));
			map.put("SN", "-1");
			aList.add(map);
			aListInit.add(map);
			adpList.add(map);

			int max = my.act_map.size();
			String title = "";
			
			// The map is walked backwards so the latest activity is listed first. Each row's SN
			// keeps its index in act_map, for my.start_activity_pos.
			for (int i=max-1; i>=0 ; i--) {
				map = my.act_map.get(i);
				Map<String,String> m = new HashMap<String, String>();

				String form_id = map.get("form_id");
				String app_id = my.get_map_val(map, "app_id", "");
				
				int id = res.getIdentifier(form_id, "string", my.STR_PKG);
				if (id != 0) title = m_context.getString(id);
				
				// Query pages add the app name to the form title, for example "Query: <app>".
				if (!app_id.equals("") && form_id.equalsIgnoreCase("query")) {
					id = res.getIdentifier(app_id.toLowerCase(), "string", my.STR_PKG);
					if (id != 0) title += ": " + m_context.getString(id);
				}
				
				m.put("TITLE", title);
				m.put("SN", String.valueOf(i));
				aList.add(m);
				aListInit.add(m);
				adpList.add(m);
			}
		} else
		if (m_type.equals("menu")) {
			// Builds the icon menu from the input map's "count" and its key_i and img_i pairs.
			// Search is turned off for menus.
			adpList.clear();
			aList.clear();
			// Turning search off stops a newline in any text from submitting.
			m_is_search = false;
			String key, img;

			// Empty keys are skipped. A key is a string-resource id written as text, and its text
			// becomes the row title.
			int max = Integer.parseInt(my.get_map_val(m_map, "count", "0"));
			int cnt_item = 0;

			for (int i=0; i<max; i++) {
				key = my.get_map_val(m_map, "key_" + i, "");
				img = my.get_map_val(m_map, "img_" + i, "");

				if (!key.equals("")) {
					cnt_item ++;
					Map<String,String> map = new HashMap<String,String>();
					// IMG holds a drawable resource id as text, which the adapter turns into the
					// row icon.
					map.put("TITLE", m_context.getString(Integer.parseInt(key)));
					map.put("SN", key);
					map.put("IMG", img);
					aList.add(map);
					adpList.add(map);
				}
			}
			// The number of real items is saved for toggle_ctrls, which sizes the menu window from
			// it.
			m_map.put("act_count", String.valueOf(cnt_item));
		} else
		if (m_type.equals("list")) {
			// clear empty map_val
			sql = "update APP_MAP set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			// Before loading, all APP_MAP rows with an empty value are marked inactive, so they
			// never appear as choices.
			sql += "where map_val = '' ";
			m_db.mydb_exec(sql);
			
			String map_val = "";
			adpList.clear();
			aList.clear();
			aListInit.clear();
			sql = "select a.* ";
			sql += "from APP_MAP a ";
			sql += "where 1=1 ";
			sql += "and is_active in ('S', 'T') ";
			sql += "and map_id = '" + m_map_id + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			// When "is_pick_cat" is on (the default here), rows are limited to the current item.
			// P_PLACE, P_STORE, P_DESC and rows without an item id also accept entries that have
			// no item.
			if (my.get_conf("is_pick_cat", "T").equals("T") && !m_map_id.equals("P_PROJECT")) {
				sql += "and (map_name_01 = '" + m_item_id + "' ";
				if (m_item_id.equals("") || m_map_id.equals("P_PLACE") || m_map_id.equals("P_STORE") || m_map_id.equals("P_DESC") || m_map_id.equals("P_PROJECT"))
					sql += " or map_name_01 is null or map_name_01 = '' ";
				sql += ") ";
			}
			// Rows are always limited to the current field name. With no field name, rows without
			// one are accepted too.
			sql += "and (map_name_02 = '" + m_field_name + "' ";
			if (m_field_name.equals("")) sql += " or map_name_02 is null or map_name_02 = '' ";
			sql += ") ";

			// Sorting by is_active descending puts 'T' rows before suspended 'S' rows. An optional
			// map_order comes next, then the value alphabetically.
			sql += "order by ";
			sql += "is_active desc, ";
			if (my.get_conf("is_pick_order", "F").equals("T"))
				sql += "case map_order when '' then 0 else map_order end desc, ";
			sql += "map_val ";
			
			Cursor c = m_db.mydb_query(sql);
			
			while(c.moveToNext()) {
				map_val = m_db.get_data(c, "MAP_VAL");
				Map<String,String> map = new HashMap<String,String>();
				
				String map_title = map_val;
				// The suspended marker goes only into TITLE. VALUE keeps the plain text, so
				// picking a suspended row returns the value without the suffix.
				if (m_db.get_data(c, "IS_ACTIVE").equals("S"))
					map_title += " (" + my.html_font_hili + m_context.getString(R.string.suspend) + "</font>)";
				
				// Newlines become <br /> so multi-line values show on several lines in the HTML
				// row.
				map.put("TITLE", my.html_font_info + map_title.replaceAll("(\r\n|\n)", "<br />") + "</font>");
				map.put("VALUE", my.html_font_info + map_val.replaceAll("(\r\n|\n)", "<br />") + "</font>");
				map.put("SN", m_db.get_data(c, "SN"));
				aList.add(map);
				aListInit.add(map);
				
				// The row equal to the current value is marked "selected", and the adapter gives
				// it a different background.
				if (map_val.equals(val))
					map.put("selected", "T");
				else
					map.put("selected", "F");

				adpList.add(map);
			}
			
			// With no rows a placeholder telling the user to long-press is shown, so the list is
			// never empty and the quick-action menu can still be opened.
			if (c.getCount() == 0) {
				map_val = m_context.getString(R.string.long_press_menu);
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", map_val);
				map.put("SN", "0");
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
			
			m_db.mydb_close_cursor(c);
			
		} else
		if (m_type.equals("poi")) {
			// Lists saved places from MAP_DATA with their category and item. Each row map also
			// carries the coordinates and names that upd_poi and the caller read.
			String map_val;
			
			// Left joins keep places whose item or category is missing. Their names come back
			// empty.
			sql = "select a.*, b.SN ITEM_ID, b.ITEM_NAME, c.CAT_NAME, c.SN CAT_ID ";
			sql += "from MAP_DATA a ";
			sql += "left join APP_ITEM b on a.item_id = b.sn ";
			sql += "left join APP_CAT c on b.cat_id = c.sn ";
			sql += "where 1=1 ";
			sql += "and a.is_active = 'T' ";
			sql += "order by ";
			if (my.get_conf("is_pick_order", "F").equals("T"))
				sql += "case a.i_order when '' then 0 else a.i_order end desc, ";
			sql += "a.map_data, a.map_name, c.i_order, b.i_order ";
			
			Cursor c = m_db.mydb_query(sql);
			adpList.clear();
			aList.clear();
			aListInit.clear();

			while(c.moveToNext()) {
				String cat_name = m_db.get_data(c, "CAT_NAME");
				String item_name = m_db.get_data(c, "ITEM_NAME");
				String map_name = m_db.get_data(c, "MAP_NAME").replaceAll("(\r\n|\n)", "<br />");
				String map_data = m_db.get_data(c, "MAP_DATA").replaceAll("(\r\n|\n)", "<br />");
				String map_desc = m_db.get_data(c, "MAP_DESC").replaceAll("(\r\n|\n)", "<br />");
				// The first line shows "store @ place" in the info colour. A second line shows
				// "category @ item", and a third the description when there is one.
				map_val = my.html_font_info + map_data + " @ " + map_name + "</font>";
				map_val += "<br />" + cat_name + " @ " + item_name;
				if (!map_desc.equals(""))
					map_val += "<br />" + map_desc;

				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", map_val);
				map.put("SN", m_db.get_data(c, "SN"));
				map.put("MAP_LAT", m_db.get_data(c, "MAP_LAT"));
				map.put("MAP_LNG", m_db.get_data(c, "MAP_LNG"));
				map.put("PLACE", map_name.replaceAll("(\r\n|\n)", "<br />"));
				map.put("STORE", map_data.replaceAll("(\r\n|\n)", "<br />"));
				map.put("CAT_NAME", cat_name);
				map.put("ITEM_NAME", item_name);
				map.put("DESC", map_desc.replaceAll("(\r\n|\n)", "<br />"));
				aList.add(map);
				aListInit.add(map);
				
				adpList.add(map);
			}
			
			// The placeholder has no SN, so upd_poi falls back to "add" when it is edited.
			if (c.getCount() == 0) {
				map_val = m_context.getString(R.string.long_press_menu);
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", map_val);
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
			
			m_db.mydb_close_cursor(c);
			
		} else
		if (m_type.equals("template_erm_data") ||
			m_type.equals("record_erm_data")) {

			// Loads expense and revenue entries with item, category and account. Inner joins mean
			// only entries whose item and category are active and whose account is active or
			// suspended are listed.
			sql = "select a.* ";
			sql += ", d.is_active ACC_IS_ACTIVE, c.CAT_TYPE, b.SN ITEM_ID, b.ITEM_NAME, c.CAT_NAME, c.SN CAT_ID, d.ACC_NAME ";
			sql += "from ERM_DATA a ";
			sql += ", APP_ITEM b ";
			sql += ", APP_CAT c ";
			sql += ", ACM_INFO d ";
			sql += "where 1=1 ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			sql += "and a.item_id = b.sn and b.is_active = 'T' ";
			sql += "and b.cat_id = c.sn and c.is_active = 'T' ";
			sql += "and a.acc_id = d.sn and d.is_active in ('S','T') ";
			
			if (m_type.equals("template_erm_data")) {
				sql += "and a.is_active = 'P' ";
				if (!val.equals("")) sql += "and a.sn in (" + val + ") ";
			} else {
				sql += "and a.is_active in ('T', 'I', 'L') ";
				sql += "and a.mny_date = '" + m_map_id + "' ";
			}
			
			sql += "order by ";
			if (my.get_conf("is_pick_order", "F").equals("T"))
				sql += "case a.i_order when '' then 0 else a.i_order end desc, ";
			// Entries are grouped by category type (expense first), then by template name when
			// names are used, then by category and item order.
			sql += (my.is_tpl_name) ? " c.cat_type, a.tpl_name, c.i_order, b.i_order " : " c.cat_type, c.i_order, b.i_order ";
			
			Cursor c = m_db.mydb_query(sql);

			int cnt = c.getCount();
			adpList.clear();
			aList.clear();
			aListInit.clear();

			String is_active = "";
			
			String tpl_name;

			boolean bln2;

			String line_text = "";
			// An off-screen TextView at the list font size gives a Paint for measuring how wide a
			// line would be.
			TextView tv = new TextView(m_context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_context.getResources().getDimension(R.dimen.font_l_size));
			Paint paint = tv.getPaint();
			Rect bounds = new Rect();
			boolean all;
			
			while(c.moveToNext()) {

				val = "";
				String cat_type = m_db.get_data(c, "CAT_TYPE");
				String t = m_context.getString(R.string.expense);
				if (!cat_type.equals("0"))
					t = m_context.getString(R.string.revenue);

				String acc_name = m_db.get_data(c, "ACC_NAME");
				String cat_name = m_db.get_data(c, "CAT_NAME");
				String item_name = m_db.get_data(c, "ITEM_NAME");
				String mny_place = m_db.get_data(c, "MNY_PLACE").replaceAll("(\r\n|\n)", "<br />");
				String mny_store = m_db.get_data(c, "MNY_STORE").replaceAll("(\r\n|\n)", "<br />");
				String mny_project = m_db.get_data(c, "PROJECT").replaceAll("(\r\n|\n)", "<br />");
				String mny_desc = m_db.get_data(c, "MNY_DESC").replaceAll("(\r\n|\n)", "<br />");
				String mny_invoice = m_db.get_data(c, "MNY_INVOICE");
				// CAT_TYPE "0" is an expense, shown in the expense colour. Any other value is a
				// revenue.
				val = (cat_type.equals("0") ? "[" + my.html_font_exp : "[" + my.html_font_rev) + t + "</font>] ";
				val += my.html_font_info + cat_name + "</font> / ";
				val += my.html_font_info + item_name + "</font>";
				// With "pick all" on, the account always goes on its own labelled line. Otherwise
				// it stays on the first line unless that line would be as wide as the dialog.
				all = my.is_pick_all;
				int tot = mny_place.length() + mny_store.length();

				if (all)
					val += "<br />" + m_context.getString(R.string.account) + ": ";
				else {
					// The line is measured without markup, as "category / item @ account". A width
					// of m_width or more moves the account to a new line.
					line_text = my.my_trim_html(val) + " @ " + acc_name;
					paint.getTextBounds(line_text, 0, line_text.length(), bounds);
					if (bounds.width() >= m_width) {
						val += "<br />" + m_context.getString(R.string.account) + ": ";
					}
					else val += " @ ";
				}
				val += my.html_font_info + acc_name + "</font>";
				
				if (m_db.get_data(c, "ACC_IS_ACTIVE").equals("S"))
					val += " (" + my.html_font_hili + m_context.getString(R.string.suspend) + "</font>)";

				// Prices are normalised by my.my_price and then formatted for display.
				String mny_price = my.my_num_fmt(Double.parseDouble(my.my_price(m_db.get_data(c, "MNY_PRICE"))));
				val += "<br />" + m_context.getString(R.string.price) + ": " + my.html_font_info + mny_price + "</font>";
				if (all) {
					if (!mny_place.equals(""))
						val += "<br />" + m_context.getString(R.string.place) + ": " + my.html_font_info + mny_place + "</font>";
					if (!mny_store.equals(""))
						val += "<br />" + m_context.getString(R.string.store) + ": " + my.html_font_info + mny_store + "</font>";
				}
				else {
					bln2 = false;
					if (!mny_place.equals("")) {
						val += "<br />" + my.html_font_info + mny_place + "</font>";
						bln2 = true;
					}
					if (!mny_store.equals("")) {
						// Place and store share a line, joined by " / ", when their combined
						// length is at most 15 and a place was written. For example, lengths 6 and
						// 7 give "place / store".
						if (tot <= 15 && bln2)
							val += " / ";
						else
							val += "<br />";
						val += my.html_font_info + mny_store + "</font>";
					}
				}
				if (!mny_invoice.equals(""))
					val += "<br />" + m_context.getString(R.string.invoice) + ": " + my.html_font_info + mny_invoice + "</font>";
				if (!mny_project.equals(""))
					val += "<br />" + m_context.getString(R.string.project) + ": " + my.html_font_info + mny_project + "</font>";
				if (!mny_desc.equals(""))
					val += "<br />" + my.html_font_info + mny_desc + "</font>";
				// With template names on, a named template shows only its name unless the "show
				// all" box is ticked, which puts the name before the full details.
				if (my.is_tpl_name && !(tpl_name = m_db.get_data(c, "TPL_NAME")).equals("")) {
					if (cbIsShowAll.isChecked())
						val = my.html_font_info + tpl_name + "</font>" + "<br />" + val;
					else
						val = my.html_font_info + tpl_name + "</font>";
				}
				is_active = m_db.get_data(c, "IS_ACTIVE");
				if (is_active.equals("I"))
					val += "<br />" + my.html_font_hili + m_context.getString(R.string.erm_split_main) + "</font>";
				if (is_active.equals("L"))
					val += "<br />" + my.html_font_hili + m_context.getString(R.string.erm_split_split) + "</font>";

				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", val);
				map.put("SN", m_db.get_data(c, "SN"));
				aList.add(map);
				aListInit.add(map);
				
				adpList.add(map);
			}
			
			if (cnt == 0) {
				val = m_context.getString(R.string.no_data_found);
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", val);
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
			
			// The title is the string resource named after the type without "_erm_data", so both
			// "template" and "record" resolve to a resource.
			m_title = m_context.getString(m_context.getResources().getIdentifier(m_type.replaceAll("_erm_data", "").toLowerCase(), "string", my.STR_PKG));
			
			if (m_type.equals("record_erm_data")) {
				m_title += ": " + m_map_id + " ";
				m_title += "(" + my.my_week(m_context, m_map_id) + ")"; 
			}
			
			m_db.mydb_close_cursor(c);

		} else
		if (m_type.equals("record_erm_acm")) {
			
			// This type mixes entries and transfers for one day, so the list is built by a
			// separate union query.
			get_erm_acm_list();
			
		} else
		if (m_type.equals("template_acm_data") ||
			m_type.equals("record_acm_data")) {
			// Loads transfers between accounts with the name and balance of both accounts. Left
			// joins keep rows whose account is missing or inactive.
			sql = "select a.*, b.BANK_MNY BANK_MNY_OUT, c.BANK_MNY BANK_MNY_IN ";
			sql += ", b.ACC_NAME ACC_NAME_OUT, c.ACC_NAME ACC_NAME_IN ";
			sql += "from ACM_DATA a ";
			sql += "left join ACM_INFO b on a.acc_id_src = b.sn and b.is_active in ('S', 'T') ";
			sql += "left join ACM_INFO c on a.acc_id_des = c.sn and c.is_active in ('S', 'T') ";
			sql += "where 1=1 ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			// Templates have is_active 'P'. Records match the first ten characters of mny_date
			// against the day in m_map_id, so a time part in mny_date is ignored.
			if (m_type.equals("template_acm_data"))
				sql += "and a.is_active = 'P' ";
			else {
				sql += "and a.is_active in ('T', 'I', 'L') ";
				sql += "and substr(a.mny_date,1,10) = '" + m_map_id + "' ";
			}
			sql += "order by ";
			if (my.get_conf("is_pick_order", "F").equals("T"))
				sql += "case i_order when '' then 0 else i_order end desc, ";
			sql += (my.is_tpl_name) ? " a.tpl_name, b.acc_name, c.acc_name " : " b.acc_name, c.acc_name ";
			
			Cursor c = m_db.mydb_query(sql);

			int cnt = c.getCount();
			adpList.clear();
			aList.clear();
			aListInit.clear();
			
			while(c.moveToNext()) {

				val = "";
				String mny_desc = m_db.get_data(c, "MNY_DESC").replaceAll("(\r\n|\n)", "<br />");
				String tpl_name = m_db.get_data(c, "TPL_NAME").replaceAll("(\r\n|\n)", "<br />");

				String src_acc = m_context.getString(R.string.src_acc) + ": ";
				val = src_acc + my.html_font_info + m_db.get_data(c, "ACC_NAME_OUT") + "</font>";
				val += " (" + my.my_num_fmt(Double.parseDouble(my.my_price(m_db.get_data(c, "BANK_MNY_OUT")))) + ")";

				// The incoming amount is shown in brackets only when it differs from the outgoing
				// one.
				double m_acm_price = Double.parseDouble(my.my_price(m_db.get_data(c, "MNY_PRICE")));
				double m_acm_price_in = Double.parseDouble(my.my_price(m_db.get_data(c, "MNY_PRICE_IN")));
				
				String des_acc = m_context.getString(R.string.des_acc) + ": ";
				val += "<br />" + des_acc + my.html_font_info + m_db.get_data(c, "ACC_NAME_IN") + "</font>";
				val += " (" + my.my_num_fmt(Double.parseDouble(my.my_price(m_db.get_data(c, "BANK_MNY_IN")))) + ")";

				val += "<br />" + m_context.getString(R.string.price) + ": " + my.html_font_info + my.my_num_fmt(m_acm_price) + "</font>";
				if (m_acm_price_in != m_acm_price) {
					val += " (" + my.my_num_fmt(m_acm_price_in) + ")";
				}

				if (!mny_desc.equals(""))
					val += "<br />" + my.html_font_info + mny_desc.replaceAll("(\r\n|\n)", "<br />") + "</font>";
				// Same template-name rule as for entries: the name alone, or the name before the
				// details when "show all" is ticked.
				if (my.is_tpl_name && !tpl_name.equals("")) {
					if (cbIsShowAll.isChecked())
						val = my.html_font_info + tpl_name + "</font>" + "<br />" + val;
					else
						val = my.html_font_info + tpl_name + "</font>";
				}

				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", val);
				map.put("SN", m_db.get_data(c, "SN"));
				aList.add(map);
				aListInit.add(map);
				
				adpList.add(map);
			}
			
			if (cnt == 0) {
				val = m_context.getString(R.string.no_data_found);
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", val);
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
			
			// The title resource is the type name without "_acm_data".
			m_title = m_context.getString(m_context.getResources().getIdentifier(m_type.replaceAll("_acm_data", "").toLowerCase(), "string", my.STR_PKG));
			
			if (m_type.equals("record_acm_data")) {
				m_title += ": " + m_map_id + " ";
				m_title += "(" + my.my_week(m_context, m_map_id) + ")"; 
			}
			
			m_db.mydb_close_cursor(c);

		} else
		if (m_type.equals("qry_template")) {
			String map_val;
			
			// Lists saved query templates for m_map_id whose map_name_02 equals the input value,
			// ignoring case.
			sql = "select a.* ";
			sql += "from APP_MAP a ";
			sql += "where 1=1 and a.is_active = 'T' ";
			sql += "and a.upd_usn = '" + my.g_usn + "' ";
			sql += "and map_id = '" + m_map_id + "' ";
			// The comparison uses upper() in SQL and toUpperCase on the value, so case does not
			// matter.
			sql += "and upper(map_name_02) = '" + val.toUpperCase() + "' ";
			
			sql += "order by ";
			if (my.get_conf("is_pick_order", "F").equals("T"))
				sql += "case map_order when '' then 0 else map_order end desc, ";
			sql += "map_val ";
			Cursor c = m_db.mydb_query(sql);
			
			adpList.clear();
			aList.clear();
			aListInit.clear();
			
			while (c.moveToNext()) {
				map_val = m_db.get_data(c, "MAP_VAL");
				
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", my.html_font_info + map_val + "</font>");
				map.put("SN", m_db.get_data(c, "SN"));
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
	
			if (c.getCount() == 0) {
				map_val = m_context.getString(R.string.long_press_menu);
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", map_val);
				map.put("SN", "0");
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
			
			m_db.mydb_close_cursor(c);
		
		} else
		if (m_type.equals("app_field")) {
			adpList.clear();
			aList.clear();
			aListInit.clear();
			// Lists the active configured fields of app m_map_id, sorted by field name. Each row's
			// SN is the field name returned on selection.
			sql = "select a.* ";
			sql += "from APP_FIELD a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and app_id = '" + m_map_id + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "order by field_name ";
			
			Cursor c = m_db.mydb_query(sql);
			while (c.moveToNext()) {
				String map_val = "";
				// The title shows the field title followed by the field name in the info colour.
				map_val = m_db.get_data(c, "FIELD_TITLE") + ": " + my.html_font_info + m_db.get_data(c, "FIELD_NAME") + "</font>";
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", map_val);
				map.put("SN", m_db.get_data(c, "FIELD_NAME"));
				aList.add(map);
				aListInit.add(map);
				
				if (map_val.equals(val))
					map.put("selected", "T");
				else
					map.put("selected", "F");

				adpList.add(map);
			}
			
			if (c.getCount() == 0) {
				String map_val = m_context.getString(R.string.long_press_menu);
				Map<String,String> map = new HashMap<String,String>();
				map.put("TITLE", map_val);
				aList.add(map);
				aListInit.add(map);
				adpList.add(map);
			}
			
			m_db.mydb_close_cursor(c);
		}

		// Misc and split dialogs show a bar of add, delete, complete and cancel buttons, each half
		// the dialog width and all handled by funcListener.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlFunc);
		if (m_type.equals("misc") || m_type.startsWith("split")) {
			rl.setVisibility(RelativeLayout.VISIBLE);
			Button addBtn = (Button) findViewById(R.id.btnAdd);
			Button delBtn = (Button) findViewById(R.id.btnDel);
			Button completeBtn = (Button) findViewById(R.id.btnComplete);
			Button cancelBtn = (Button) findViewById(R.id.btnCancel);
			addBtn.setOnClickListener(funcListener);
			delBtn.setOnClickListener(funcListener);
			completeBtn.setOnClickListener(funcListener);
			cancelBtn.setOnClickListener(funcListener);

			int w = (int) (m_width / 2);
			addBtn.setWidth(w);
			delBtn.setWidth(w);
			completeBtn.setWidth(w);
			cancelBtn.setWidth(w);
			
			// Misc has no delete button, so its add button takes the full row. Split keeps delete
			// for removing the last row.
			if (m_type.equals("misc")) {
				addBtn.setWidth(w * 2);
				delBtn.setVisibility(Button.GONE);
			}
			else if (m_type.equals("split_erm_data")) {
				delBtn.setVisibility(Button.VISIBLE);
			}
		}
		
		// List types show their record count in the title, with placeholders counted as zero.
		if (!m_type.equals("misc") && !m_type.startsWith("split") && !m_type.equals("menu")) {
			int total = adpList.getCount();
			if (total==1 && 
					(aList.get(0).get("TITLE").equals(m_context.getString(R.string.long_press_menu)) ||
							aList.get(0).get("TITLE").equals(m_context.getString(R.string.no_data_found))))
				total = 0;
			set_title(m_title + " " + String.format(m_context.getString(R.string.total_records), total));
		}
		// Only now may the watcher react to split and misc edits, because all rows and their
		// initial values are in place.
		if (m_type.startsWith("split") ||
				m_type.equals("misc"))
			m_first = false;
		// Runs last, because it shows or hides the table and list based on the data just loaded.
		toggle_ctrls();
	}

	/**
	 * Creates a table row of width w and wrapped height, with a background colour. The caller adds
	 * the cells and inserts the row into m_tab.
	 */
	public TableRow add_row(int color, int w) {
		TableRow tr = new TableRow(m_context);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				w, TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(params);
		tr.setBackgroundColor(color);
		return tr;
	}

	/**
	 * Sets up one table cell by its exact class name: text for buttons and edits, options for
	 * spinners, or HTML text for labels. It also sets the view id and tag and attaches the shared
	 * listeners.
	 */
	public View add_cell(View v, int id, String caption, String tag) {
		String name = v.getClass().getSimpleName();
		TableRow.LayoutParams params;
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		name = name.toLowerCase();
		if (name.equalsIgnoreCase("Button")) {
			Button b = (Button) v;
			b.setText(caption);
			
			b.setWidth(m_btn_size_cal);
			b.setHeight(m_btn_size_cal_height);
		} else if (name.equalsIgnoreCase("ImageView")) {
			params.gravity = Gravity.CENTER;
		} else if (name.equalsIgnoreCase("EditText")) {
			EditText et = (EditText) v;
			et.setText(caption);
			et.setTextSize(18);
		} else if (name.equalsIgnoreCase("Spinner")) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context,
					R.layout.spinner_btn);

			// first entry is the selected value, the rest are the options
			String[] menu;
			
			int i, idx = 0;
			
			// ';' is tried before ','. A caption with neither becomes one option and an empty
			// selected value.
			if (caption.contains(";"))
				menu = caption.split(";");
			else
			if (caption.contains(","))
				menu = caption.split(",");
			else
				menu = new String[] {"", caption};
			
			// The selected index starts at 0, so if the current value is not among the options the
			// first option is selected.
			for (i=1; i<menu.length; i++) {
				adapter.add(menu[i]);
				if (menu[i].equals(menu[0]))
					idx = i-1;
			}

			adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

			Spinner sp = (Spinner) v; 
			sp.setAdapter(adapter);
			sp.setSelection(idx, false);

			params.gravity = Gravity.LEFT;
			sp.setLayoutParams(params);
		} else {
			TextView tv = (TextView) v;
			tv.setText(Html.fromHtml(caption));
			tv.setTextSize(18);
			tv.setTextColor(m_context.getResources().getColor(R.color.font));
			tv.setGravity(Gravity.CENTER);
			params.gravity = Gravity.CENTER;
		}
		v.setLayoutParams(params);
		
		// The id is the caller's running index, not a resource id. Tag lookups, not ids, are used
		// to find cells later.
		v.setId(id);
		v.setTag(tag);

		// Spinners get no click listener. Labels get long-press quick actions except in split
		// tables, where a long press does nothing.
		if (!name.equalsIgnoreCase("spinner")) {
			v.setOnClickListener(funcListener);
			
			if (name.equalsIgnoreCase("textview")) {
				if (!m_type.startsWith("split"))
					v.setOnLongClickListener(longListener);
			}
		}
		
		return v;
	}

	/**
	 * Asks for a list value in a text dialog. On confirm, upd_data adds or updates it; mode and
	 * val are captured by the button handler, and val is the old value used to find the row when
	 * updating.
	 */
	public void show_dialog(String mode, String val) {
		AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
		alert.setMessage(m_context.getString(R.string.pls_input));
		final EditText input = new EditText(m_context);
		alert.setView(input);
		input.setText(val);

		// An empty input only shows a message and changes nothing. The soft keyboard toggle runs
		// in either case.
		alert.setPositiveButton(m_context.getString(R.string.complete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int deposit) {
				String input_val = input.getText().toString();
				if (input_val.equals("")) {
					my.show_msg(m_context, "", m_context.getString(R.string.pls_input));
				}
				else {
					upd_data(mode, input_val, val);
				}

				// Both buttons toggle the soft keyboard, to undo the forced show done when the
				// input took focus.
				if (my.get_api_level() >= Build.VERSION_CODES.CUPCAKE) {
					InputMethodManager mInputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				}
			}
		});
		alert.setNegativeButton(m_context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int deposit) {
				if (my.get_api_level() >= Build.VERSION_CODES.CUPCAKE) {
					InputMethodManager mInputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				}
			}
		});
		
		// Show keyboard for 1.5
		if (my.get_api_level() >= Build.VERSION_CODES.CUPCAKE) {
			// Forcing the keyboard on focus lets the user type without tapping the field first.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager mInputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
						mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					}
				}
			});
		}
		
		alert.show();
	}
	
	/**
	 * Builds one list for a day from expense/revenue entries and transfers. A union query pads
	 * missing columns with constants, so both kinds share one column set and A_TYPE tells them
	 * apart.
	 */
	private void get_erm_acm_list() {
		Map<String,String> map;
		String val;
		// The two selects must list the same columns in the same order, or the union would pair
		// the wrong columns.
		sql = "select 'ERM_DATA' A_TYPE ";
		sql += ", a.sn A_SN, a.is_active IS_ACTIVE, a.MNY_DATE MNY_DATE, a.MNY_PRICE MNY_PRICE, '0' MNY_PRICE_IN, a.MNY_DESC MNY_DESC ";
		sql += ", b.is_active ACC_IS_ACTIVE, 'T' ACC_IN_IS_ACTIVE ";
		sql += ", d.BANK_MNY BANK_MNY_OUT, '0' BANK_MNY_IN ";
		sql += ", d.ACC_NAME ACC_NAME_OUT, '' ACC_NAME_IN ";
		sql += ", c.CAT_TYPE CAT_TYPE, b.SN ITEM_ID ";
		sql += ", b.ITEM_NAME ITEM_NAME, c.CAT_NAME CAT_NAME, c.SN CAT_ID ";
		sql += ", a.mny_place MNY_PLACE, a.mny_store MNY_STORE, a.mny_invoice MNY_INVOICE, a.project PROJECT ";
		sql += ", c.i_order CAT_ORDER, b.i_order ITEM_ORDER ";
		sql += "from ERM_DATA a ";
		sql += "left join APP_ITEM b on a.item_id = b.sn and b.is_active = 'T' ";
		sql += "left join APP_CAT c on b.cat_id = c.sn and c.is_active = 'T' ";
		sql += "left join ACM_INFO d on a.acc_id = d.sn and d.is_active in ('S','T') ";
		sql += "where 1=1 ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		sql += "and a.is_active in ('T', 'I', 'L') ";
		sql += "and a.mny_date = '" + m_map_id + "' ";
		sql += " union ";
		sql += "select 'ACM_DATA' A_TYPE ";
		sql += ", a.sn A_SN, a.is_active IS_ACTIVE, a.MNY_DATE MNY_DATE, a.MNY_PRICE MNY_PRICE, a.MNY_PRICE_IN MNY_PRICE_IN, a.MNY_DESC MNY_DESC ";
		sql += ", b.is_active ACC_IS_ACTIVE, c.is_active ACC_IN_IS_ACTIVE ";
		sql += ", b.BANK_MNY BANK_MNY_OUT, c.BANK_MNY BANK_MNY_IN ";
		sql += ", b.ACC_NAME ACC_NAME_OUT, c.ACC_NAME ACC_NAME_IN ";
		sql += ", '0' CAT_TYPE, '0' ITEM_ID ";
		sql += ", '' ITEM_NAME, '' CAT_NAME, '0' CAT_ID ";
		sql += ", '' MNY_PLACE, '' MNY_STORE, '' MNY_INVOICE, a.PROJECT PROJECT ";
		sql += ", '0' CAT_ORDER, '0' ITEM_ORDER ";
		sql += "from ACM_DATA a ";
		sql += "left join ACM_INFO b on a.acc_id_src = b.sn and b.is_active in ('S', 'T') ";
		sql += "left join ACM_INFO c on a.acc_id_des = c.sn and c.is_active in ('S', 'T') ";
		sql += "where 1=1 ";
		sql += "and a.upd_usn = '" + my.g_usn + "' ";
		sql += "and a.is_active in ('T', 'I', 'L') ";
		sql += "and substr(a.mny_date,1,10) = '" + m_map_id + "' ";
		// Sorting by a_type lists ACM_DATA transfers before ERM_DATA entries. Entries are then
		// ordered by category type, category and item.
		sql += "order by ";
		sql += " a_type, cat_type, cat_order, item_order ";
		Cursor c = m_db.mydb_query(sql);

		int cnt = c.getCount();
		adpList.clear();
		aList.clear();
		aListInit.clear();

		String line_text = "";
		TextView tv = new TextView(m_context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_context.getResources().getDimension(R.dimen.font_l_size));
		Paint paint = tv.getPaint();
		Rect bounds = new Rect();

		while (c.moveToNext()) {
			String acm_type, cat_type;

			val = "";
			acm_type = m_db.get_data(c, "A_TYPE");
			cat_type = m_db.get_data(c, "CAT_TYPE");
			String t;
			if (acm_type.equals("ACM_DATA"))
				t = m_context.getString(R.string.acm_data);
			else
			if (cat_type.equals("0"))
				t = m_context.getString(R.string.expense);
			else
				t = m_context.getString(R.string.revenue);

			String acc_name;

			acc_name = m_db.get_data(c, "ACC_NAME_OUT");
			double m_acm_price = Double.parseDouble(my.my_price(m_db.get_data(c, "MNY_PRICE")));
			String mny_project = m_db.get_data(c, "PROJECT").replaceAll("(\r\n|\n)", "<br />");
			String mny_desc = m_db.get_data(c, "MNY_DESC").replaceAll("(\r\n|\n)", "<br />");

			// Transfers show source and destination with balances and the amount, plus the
			// incoming amount in brackets when it differs.
			if (acm_type.equals("ACM_DATA")) {

				// Transfers always have a red type label, independent of the theme colours used
				// for entries.
				val = "[<font color=\"#ff0000\">" + t + "</font>] ";

				String src_acc = m_context.getString(R.string.src_acc) + ": ";
				val += "<br />" + src_acc + my.html_font_exp + m_db.get_data(c, "ACC_NAME_OUT") + "</font>";
				val += " (" + my.my_num_fmt(Double.parseDouble(my.my_price(m_db.get_data(c, "BANK_MNY_OUT")))) + ")";

				double m_acm_price_in = Double.parseDouble(my.my_price(m_db.get_data(c, "MNY_PRICE_IN")));

				String des_acc = m_context.getString(R.string.des_acc) + ": ";
				val += "<br />" + des_acc + my.html_font_rev + m_db.get_data(c, "ACC_NAME_IN") + "</font>";
				val += " (" + my.my_num_fmt(Double.parseDouble(my.my_price(m_db.get_data(c, "BANK_MNY_IN")))) + ")";

				val += "<br />" + m_context.getString(R.string.price) + ": " + my.html_font_exp + my.my_num_fmt(m_acm_price) + "</font>";
				if (m_acm_price_in != m_acm_price) {
					val += " (" + my.html_font_rev + my.my_num_fmt(m_acm_price_in) + "</font>)";
				}

				if (!mny_project.equals(""))
					val += "<br />" + m_context.getString(R.string.project) + ": " + my.html_font_info + mny_project + "</font>";
				if (!mny_desc.equals(""))
					val += "<br />" + my.html_font_info + mny_desc + "</font>";
			} else {
				
				String cat_name = m_db.get_data(c, "CAT_NAME");
				String item_name = m_db.get_data(c, "ITEM_NAME");
				String mny_place = m_db.get_data(c, "MNY_PLACE").replaceAll("(\r\n|\n)", "<br />");
				String mny_store = m_db.get_data(c, "MNY_STORE").replaceAll("(\r\n|\n)", "<br />");
				String mny_invoice = m_db.get_data(c, "MNY_INVOICE");
				val = (cat_type.equals("0") ? "[" + my.html_font_exp : "[" + my.html_font_rev) + t + "</font>] ";
				val += my.html_font_info + cat_name + "</font> / ";
				val += my.html_font_info + item_name + "</font>";

				if (my.is_pick_all)
					val += "<br />" + m_context.getString(R.string.account) + ": ";
				else {
					// Same width test as the template list. An account line as wide as the dialog
					// or wider goes on its own labelled line.
					line_text = my.my_trim_html(val) + " @ " + acc_name;
					paint.getTextBounds(line_text, 0, line_text.length(), bounds);
					if (bounds.width() >= m_width) {
						val += "<br />" + m_context.getString(R.string.account) + ": ";
					} else
						val += " @ ";
				}

				val += my.html_font_info + acc_name + "</font>";
				if (m_db.get_data(c, "ACC_IS_ACTIVE").equals("S"))
					val += " (" + my.html_font_hili + m_context.getString(R.string.suspend) + "</font>)";

				val += "<br />" + m_context.getString(R.string.price) + ": " + my.html_font_info + my.my_num_fmt(m_acm_price) + "</font>";
				if (my.is_pick_all) {
					if (!mny_place.equals(""))
						val += "<br />" + m_context.getString(R.string.place) + ": " + my.html_font_info + mny_place + "</font>";
					if (!mny_store.equals(""))
						val += "<br />" + m_context.getString(R.string.store) + ": " + my.html_font_info + mny_store + "</font>";
				} else {
					// Place and store share a line only when both exist and their combined length
					// is at most 15.
					int tot = mny_place.length() + mny_store.length();

					if (!mny_place.equals("")) {
						val += "<br />" + my.html_font_info + mny_place + "</font>";
					}
					if (!mny_store.equals("")) {
						if (tot <= 15 && !mny_place.equals(""))
							val += " / ";
						else
							val += "<br />";
						val += my.html_font_info + mny_store + "</font>";
					}
				}

				if (!mny_invoice.equals(""))
					val += "<br />" + m_context.getString(R.string.invoice) + ": " + my.html_font_info + mny_invoice + "</font>";
				if (!mny_project.equals(""))
					val += "<br />" + m_context.getString(R.string.project) + ": " + my.html_font_info + mny_project + "</font>";
				if (!mny_desc.equals(""))
					val += "<br />" + my.html_font_info + mny_desc + "</font>";

				String is_active = m_db.get_data(c, "IS_ACTIVE");
				if (is_active.equals("I"))
					val += "<br />" + my.html_font_hili + m_context.getString(R.string.erm_split_main) + "</font>";
				if (is_active.equals("L"))
					val += "<br />" + my.html_font_hili + m_context.getString(R.string.erm_split_split) + "</font>";

			}
			
			// A_TYPE is kept on the row so delete and complete can tell which table the SN belongs
			// to.
			map = new HashMap<String,String>();
			map.put("TITLE", val);
			map.put("SN", m_db.get_data(c, "A_SN"));
			map.put("A_TYPE", m_db.get_data(c, "A_TYPE"));
			aList.add(map);
			aListInit.add(map);

			adpList.add(map);
		}

		if (cnt == 0) {
			val = m_context.getString(R.string.no_data_found);
			map = new HashMap<String,String>();
			map.put("TITLE", val);
			aList.add(map);
			aListInit.add(map);
			adpList.add(map);
		}

		// The title is the "record" resource, followed by the date and its weekday.
		m_title = m_context.getString(m_context.getResources().getIdentifier(m_type.replaceAll("_erm_acm", "").toLowerCase(), "string", my.STR_PKG));

		m_title += ": " + m_map_id + " ";
		m_title += "(" + my.my_week(m_context, m_map_id) + ")";

		m_db.mydb_close_cursor(c);
	}
	
	/**
	 * Opens the category/item picker starting at the given serial numbers. m_map_id is passed as
	 * the category type; the answer goes to catListener.
	 */
	public void show_cat_item(String cat, String item) {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("cat_sn", cat);
		map.put("item_sn", item);
		map.put("cat_type", m_map_id);
		map.put("style", my.get_conf("cat_item_style", "V"));
		m_pop = new cat_pick(m_context, catListener, map);
		m_pop.show();
	}
	
	/**
	 * Appends split row number m_erm_idx at table position m_erm_idx-1. Each row is a
	 * category/item label, a price field and a calculator icon.
	 */
	public void add_split(String cat_id, String item_id, String price) {
		int r_color = m_context.getResources().getColor(R.color.r1);
		// A zero counter is reset to 1, so the first row is always row 1 at position 0.
		if (m_erm_idx == 0) m_erm_idx = 1;
		int idx = m_erm_idx - 1;
		
		TableRow tr = new TableRow(m_context);
		tr = add_row(r_color, ViewGroup.LayoutParams.MATCH_PARENT);
		
		TextView txt = new TextView(m_context);
		
		// Missing ids fall back to the defaults read in init, so a new row starts with the entry's
		// own category and item.
		if (cat_id.equals("")) cat_id = m_def_cat_id;
		sql = "select CAT_NAME from APP_CAT where sn = '" + cat_id + "' ";
		String cat_name = m_db.get_sql_val(sql);

		if (item_id.equals("")) item_id = m_def_item_id;
		sql = "select ITEM_NAME from APP_ITEM where sn = '" + item_id + "' ";
		String item_name = m_db.get_sql_val(sql);

		// The label tag CAT_n;cat;item is what set_cat and catListener read and rewrite.
		add_cell(txt, m_erm_idx, cat_name + "<br />" + item_name, "CAT_" + m_erm_idx + ";" + cat_id + ";" + item_id);

		txt.setTextSize(15+1);
		txt.setTextColor(m_context.getResources().getColor(R.color.font_blue));
		tr.addView(txt);

		EditText et = new EditText(m_context);
		// A price of "0" is shown as empty.
		price = price.equals("0") ? "" : price;
		add_cell(et, m_erm_idx, price, "PRICE_" + m_erm_idx);
		// Row 1 is the main row. Its price is derived by set_balance, so it is disabled and has no
		// watcher; other rows rebalance as the user types.
		if (m_erm_idx > 1)
			et.addTextChangedListener(watcher);
		else
			et.setEnabled(false);
		
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		tr.addView(et);

		et.setWidth((int) (my.get_display_width((Activity) m_context) * 0.8 / 2));

		ImageView iv = new ImageView(m_context);
		if (m_erm_idx > 1) iv.setImageResource(R.drawable.cal32);
		add_cell(iv, m_erm_idx, "", "BAL_" + m_erm_idx);
		tr.addView(iv);

		txt.setPadding(5, 0, 5, 0);
		
		// The insert position equals the number of rows already present, so the row is appended in
		// order.
		m_tab.addView(tr, idx);
		
		m_erm_idx ++;
		
		View v = null;
		
		// With at least one row there is something to delete, so the delete button is enabled
		// again.
		v = findViewById(R.id.btnDel);
		if (v != null) v.setEnabled(true);

		set_balance(false);
	}
	
	/**
	 * Deletes the highest-numbered split row and clears its stored item. For example, with
	 * m_erm_idx 4 (rows 1–3) it removes position 2, which is row 3, and leaves m_erm_idx at 3.
	 */
	public void upd_split(String mode) {
		if (mode.equals("del")) {
			// The last row sits at position m_erm_idx-2, because rows are numbered from 1 and
			// m_erm_idx is one past the last.
			int idx = m_erm_idx - 2;
			int max = m_tab.getChildCount();
			findViewById(R.id.btnComplete).requestFocus();
			findViewById(R.id.btnComplete).requestFocusFromTouch();
			if (max > idx) {
				m_tab.removeViewAt(idx);
				m_erm_idx--;
				m_map_val.put("ITEM_" + m_erm_idx, "");
				if (m_erm_idx <= 1) {
					findViewById(R.id.btnDel).setEnabled(false);
				}
				
			}
			set_balance(false);
		}
	}
	
	/**
	 * Fills a spinner with the active categories of this user's entries for cat_type m_map_id, in
	 * i_order. It stores a [name, serial] array on the spinner under R.id.FIELD_TAG, indexed like
	 * the spinner's positions.
	 */
	public void fill_cat(Spinner s) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context,
				R.layout.spinner_btn);
		sql = "select * ";
		sql += "from APP_CAT ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and app_id = 'erm_data' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		sql += "and cat_type = '" + m_map_id + "' ";
		sql += "order by i_order ";
		Cursor c = m_db.mydb_query(sql);
		adapter.clear();
		// The array is sized from the cursor count, so it matches the number of rows read.
		String[][] cat = new String[c.getCount()][2];
		int i = 0;
		while (c.moveToNext()) {
			cat[i][0] = m_db.get_data(c, "CAT_NAME");
			cat[i][1] = m_db.get_data(c, "SN");
			adapter.add(cat[i][0]);
			i++;
		}
		m_db.mydb_close_cursor(c);
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		s.setAdapter(adapter);
		s.setTag(R.id.FIELD_TAG, cat);
	}
	
	/**
	 * Same as fill_cat, for the active items of one category. The [name, serial] array is stored
	 * on the spinner.
	 */
	public void fill_item(Spinner s, String cat_id) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context,
				R.layout.spinner_btn);
		sql = "select * ";
		sql += "from APP_ITEM ";
		sql += "where 1=1 ";
		sql += "and is_active = 'T' ";
		sql += "and app_id = 'erm_data' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		sql += "and cat_id = '" + cat_id + "' ";
		sql += "order by i_order ";
		Cursor c = m_db.mydb_query(sql);
		adapter.clear();
		String[][] item = new String[c.getCount()][2];
		int i = 0;
		while (c.moveToNext()) {
			item[i][0] = m_db.get_data(c, "ITEM_NAME");
			item[i][1] = m_db.get_data(c, "SN");
			adapter.add(item[i][0]);
			i++;
		}
		m_db.mydb_close_cursor(c);
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		s.setAdapter(adapter);
		s.setTag(R.id.FIELD_TAG, item);
	}
	
	/**
	 * A tap selects a row and completes straight away. m_tag gets the row's plain VALUE when
	 * present, otherwise its TITLE.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			String txt = aList.get(position).get("TITLE");
			if (aList.get(position).containsKey("VALUE")) txt = aList.get(position).get("VALUE");
			m_tag = txt;
			m_pos = position;

			// For these types the whole row map becomes the result. Plain "list" dialogs instead
			// return the text in m_tag.
			if (m_type.equals("poi") ||
					m_type.startsWith("template") ||
					m_type.startsWith("record") ||
					m_type.equals("app_field") ||
					m_type.equals("page") ||
					m_type.equals("qry_template") || 
					m_type.equals("menu")) {
				set_comp_data("upd");
			}
			
			do_complete();
		}

	};
	
	/**
	 * Finds a table cell by tag, ignoring case. A query starting with CAT_ also matches a label
	 * tag by its first ';' part, so "CAT_2" finds "CAT_2;12;40". Returns null when nothing
	 * matches.
	 */
	public View get_ctrl(String tag) {
		TableRow tr; View v;
		
		for (int i=0; i<m_tab.getChildCount(); i++) {
			tr = (TableRow) m_tab.getChildAt(i);
			for (int j=0; j<tr.getChildCount(); j++) {
				v = tr.getChildAt(j);
				String t = (String) v.getTag();
				if (t == null) t = "";
				if (!t.equals("")) {
					if (t.equalsIgnoreCase(tag)) return v;
					if (tag.startsWith("CAT_") && t.contains(";")) {
						if (tag.equalsIgnoreCase(t.split(";")[0])) {
							return v;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets the main row to the total minus every other row. For example, a total of 100 with rows
	 * of 30 and 50 puts 20 in row 1 and balance 0; rows of 80 and 50 put -30 in row 1 and balance
	 * -30. With cal true the rows are also copied into m_map_val.
	 */
	public void set_balance(boolean cal) {
		double r;
		r = m_val;
		View ctrl = null;
		
		// minus all items
		for (int i=2; i<m_erm_idx; i++) {
			double m;
			String tmp;

			// Missing or non-numeric prices count as zero, so a half-typed value does not stop the
			// sum.
			tmp = my.my_price(my.get_ctrl_val(get_ctrl("PRICE_" + i), "0", null));
			m = 0;
			if (my.is_number(tmp))
				m = Double.parseDouble(tmp);
			r -= m;
			
			// Only do_complete passes cal true, so the shared map is written only when the split
			// is confirmed.
			if (cal) {
				set_cat(i);
				m_map_val.put("PRICE_" + i, tmp);
			}
		}
		
		// set main PRICE
		ctrl = get_ctrl("PRICE_1");
		if (ctrl != null) {
			my.set_ctrl_val(ctrl, my.my_price(my.my_num_fmt(r)), null);
			// A positive or zero remainder is treated as balanced; only a negative remainder
			// counts as not balanced.
			if (r >= 0) r = 0;
		}
		
		m_balance = r;
		
		// Completion is allowed only when the rows do not exceed the total.
		ctrl = findViewById(R.id.btnComplete);
		if (ctrl != null) {
			if (m_balance != 0)
				ctrl.setEnabled(false);
			else
				ctrl.setEnabled(true);
		}
		
		// Saves the row count and then the last row and row 1, which the loop above leaves out.
		// With m_erm_idx 4, count is 3.
		if (cal) {
			if (m_erm_idx <= 1) {
				m_map_val.put("count", "0");
			}
			else {
				int i = m_erm_idx - 1;
				ctrl = get_ctrl("PRICE_" + i);
				m_map_val.put("count", String.valueOf(i));
				set_cat(i);
				m_map_val.put("PRICE_" + i, my.my_price(my.get_ctrl_val(ctrl, "0", null)));

				set_cat(1);
				ctrl = get_ctrl("PRICE_1");
				m_map_val.put("PRICE_" + 1, my.my_price(my.get_ctrl_val(ctrl, "0", null)));
			}
		}
		
		// Shows the total in the highlight colour while unbalanced and adds a warning line to the
		// title.
		if (tvSplit != null) {
			String txt = my.html_font_info + m_context.getString(R.string.price) + ": </font>";
			String title = m_title;
			if (m_balance != 0) {
				txt += my.html_font_hili;
				title += "\n" + m_context.getString(R.string.split_not_bal);
			}
			else
				txt += my.html_font_info;
			txt += my.my_num_fmt(m_val, false) + "</font>";
			tvSplit.setText(Html.fromHtml(txt));
			set_title(title);
		}
	}
	
	/**
	 * Copies a split row's category and item ids from its label tag into m_map_val. Tags with
	 * fewer than three parts are left alone.
	 */
	public void set_cat(int idx) {
		String[] tag = ((String) get_ctrl("CAT_" + idx).getTag()).split(";");
		if (tag.length < 3) return;
		m_map_val.put("CAT_" + idx, tag[1]);
		m_map_val.put("ITEM_" + idx, tag[2]);
	}
	
	/**
	 * Prepares the result for do_complete. With no row, the result is a new map with an empty
	 * "ret_value". With a row, the result is the row map itself from aList, so the "mode" added
	 * here also changes that row.
	 */
	public void set_comp_data(String mode) {
		if (m_pos == -1) {
			m_map_val = new HashMap<String,String>();
			m_map_val.put("ret_value", "");
			m_map_val.put("mode", mode);
		} else {
			// The same map object is shared with the list, so anything do_complete adds also
			// changes the displayed row's data.
			m_map_val = aList.get(m_pos);
			m_map_val.put("mode", mode);
			if (m_type.equals("record_erm_acm"))
				m_map_val.put("a_type", aList.get(m_pos).get("A_TYPE"));
		}
	}
	
	/**
	 * Edits the field definitions of a misc form. Add and update open the field manager activity
	 * and close this dialog. Delete marks the APP_FIELD row inactive and reloads.
	 */
	public void upd_misc(String mode) {
		String[] key = m_tag.split(";");
		String sn = "";
		if (key.length >= 4) sn = key[3];
		
		if (mode.equals("add") || mode.equals("upd")) {
			// The field manager gets the mode, the app id and the field's serial number from part
			// 3 of the label tag, which is empty when adding.
			Intent intent = new Intent();
			Map<String,String> map = new HashMap<String, String>();
			map.put("mode", mode);
			map.put("app_id", "APP_FIELD");
			map.put("item_id", m_map_id);
			map.put("sn", sn);
			data_mgt.set_map(map);
			intent.setClass(m_context, data_mgt.class);
			((Activity) m_context).startActivityForResult(intent, 1011);
			dismiss();
		}

		// Fields are deactivated rather than deleted, so the row stays in the table with is_active
		// 'F'.
		if (mode.equals("del")) {
			set_comp_data("del");
			String col = "sn = '" + sn + "' ";

			sql = "update APP_FIELD ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where " + col;
			m_db.mydb_exec(sql);

			init_data();
			my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Deletes one entry or transfer of a day through the shared helpers. m_tag already holds its
	 * SN, set in the delete confirmation.
	 */
	public void upd_erm_acm_data(String mode, String acm_type) {
		if (mode.equals("del")) {
			if (acm_type.equalsIgnoreCase("ERM_DATA")) {
				my.del_erm_data(m_tag, true);
			}
			if (acm_type.equalsIgnoreCase("ACM_DATA")) {
				my.del_acm_data(m_tag, true);
			}

			init_data();
			my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Opens the place editor for add or update and closes this dialog. Delete marks the MAP_DATA
	 * row inactive and reloads.
	 */
	public void upd_poi(String mode) {
		if (mode.equals("add") || mode.equals("upd")) {
			Map<String,String> map;
			
			map = new HashMap<String,String>();
			if (mode.equals("upd")) {
				set_comp_data(mode);
				String sn = my.get_map_val(m_map_val, "SN", "");
				// A row without an SN, such as the placeholder, is opened as a new place rather
				// than an update.
				if (sn.equals(""))
					mode = "add";
				else {
					map.put("sn", sn);
					map.put("MAP_LAT", my.get_map_val(m_map_val, "MAP_LAT", ""));
					map.put("MAP_LNG", my.get_map_val(m_map_val, "MAP_LNG", ""));
				}
			}

			Intent intent = new Intent();
			map.put("app_id", "MAP_DATA");
			map.put("mode", mode);
			map_data.set_map(map);
			intent.setClass(m_context, map_data.class);
			((Activity) m_context).startActivityForResult(intent, 1006);
			dismiss();
		}

		if (mode.equals("del")) {
			set_comp_data("del");
			String col = "sn = '" + my.get_map_val(m_map_val, "SN", "") + "' ";

			sql = "update MAP_DATA ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where " + col;
			m_db.mydb_exec(sql);

			init_data();
			my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * For templates and records, add and update both return the row to the caller; do_complete
	 * forces the mode to "upd". Delete marks the row inactive in the table for this type.
	 */
	public void upd_template(String mode) {
		if (mode.equals("add") || mode.equals("upd")) {
			set_comp_data(mode);
			do_complete();
		}

		if (mode.equals("del")) {
			
			set_comp_data("del");
			
			String tbl = "ERM_DATA";
			if (m_type.equals("template_acm_data") || m_type.equals("record_acm_data"))
				tbl = "ACM_DATA";
			
			// Mixed day lists pick the table from the row's A_TYPE.
			if (m_type.equals("record_erm_acm"))
				tbl = aList.get(m_pos).get("A_TYPE");
				
			sql = "update " + tbl + " ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where sn = '" + my.get_map_val(m_map_val, "SN", "") + "' ";
			m_db.mydb_exec(sql);

			init_data();
			my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Edits saved query templates in APP_MAP. Add returns to the caller, update renames the row in
	 * a text dialog, and delete deactivates it.
	 */
	public void upd_qry_template(String mode) {
		String tbl = "APP_MAP";

		if (mode.equals("add")) {
			
			set_comp_data(mode);
			do_complete();
		}

		// The update starts from the row's current TITLE, including the HTML markup added by
		// init_data.
		if (mode.equals("upd")) {
			String sn, title;
			m_map_val = aList.get(m_pos);
			sn = my.get_map_val(m_map_val, "SN", "");
			title = my.get_map_val(m_map_val, "TITLE", "");
			
			if (sn.equals("")) {
				my.show_toast(m_context, m_context.getString(R.string.pls_select), Toast.LENGTH_SHORT);
				return;
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
			alert.setMessage(m_context.getString(R.string.pls_input));
			final EditText input = new EditText(m_context);
			input.setText(title);
			alert.setView(input);
			alert.setPositiveButton(m_context.getString(R.string.complete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int deposit) {
					String caption = input.getText().toString();
					if (caption.equals(""))
						my.show_toast(m_context, m_context.getString(R.string.pls_input), Toast.LENGTH_SHORT);
					else {
						
						sql = "update APP_MAP set ";
						// Single quotes are doubled so the name can be placed inside the SQL
						// string literal.
						sql += "map_val = '" + caption.replaceAll("'", "''") + "', upd_time = " + mydb.g_datetime_now + " ";
						sql += "where 1=1 ";
						sql += "and upd_usn = '" + my.g_usn + "' and sn = '" + sn + "' ";
						m_db.mydb_exec(sql);

						init_data();
						my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_SHORT);
					}
				}
			});
			alert.setNegativeButton(m_context.getString(R.string.cancel), null);
			alert.show();
		}

		if (mode.equals("del")) {
			set_comp_data("del");
			String col = "sn = '" + my.get_map_val(m_map_val, "SN", "") + "' ";

			sql = "update " + tbl + " ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where " + col;
			m_db.mydb_exec(sql);

			init_data();
			my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Writes one APP_MAP change for the plain list and reloads. add inserts, upd renames by old
	 * value, and del, suspend and enable change is_active by serial number.
	 */
	public void upd_data(String mode, String val, String tag) {

		String tbl = "APP_MAP";
		sql = "";

		// Quotes are doubled in both values, so text containing ' can be placed in the SQL
		// literals.
		val = val.replaceAll("'", "''");
		tag = tag.replaceAll("'", "''");

		if (mode.equals("add")) {
			// The fixed audit columns and values come from mydb. The user number is written twice,
			// matching two of those fixed columns.
			sql = "insert into " + tbl + " (";
			sql += mydb.g_db_fix_fields + " ";
			sql += ", is_active, sn, map_id, map_val, map_name_01, map_name_02) values (";
			sql += mydb.g_db_fix_values + " ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", '" + my.g_usn + "' ";
			sql += ", 'T' ";
			sql += ", '" + my.gen_min_sn(tbl) + "' ";
			sql += ", '" + m_map_id + "' ";
			sql += ", '" + val + "' ";
			// Place, store and description values keep the item id only when "is_pick_cat" is on.
			// Other lists always store it.
			if ((m_map_id.equals("P_PLACE") || m_map_id.equals("P_STORE") || m_map_id.equals("P_DESC")) && my.get_conf("is_pick_cat", "F").equals("T")) {
				sql += ", '" + m_item_id + "' ";
			}
			else
			if (m_map_id.equals("P_PLACE") || m_map_id.equals("P_STORE") || m_map_id.equals("P_DESC"))
				sql += ", '' ";	
			else
				sql += ", '" + m_item_id + "' ";
			sql += ", '" + m_field_name + "' ";
			sql += ")";
		}

		// The row is found by its old value within m_map_id and this user. Except for place, store
		// and description without item filtering, item and field name must also match or be empty.
		if (mode.equals("upd")) {
			sql = "update " + tbl + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", map_val = '" + val + "' ";
			sql += "where 1=1 ";
			sql += "and map_id = '" + m_map_id + "' ";
			sql += "and map_val = '" + tag + "' ";
			if ((m_map_id.equals("P_PLACE") || m_map_id.equals("P_STORE") || m_map_id.equals("P_DESC")) && my.get_conf("is_pick_cat", "F").equals("T")) {
				sql += "and (map_name_01 = '" + m_item_id + "' or map_name_01 is null or map_name_01='') ";
				sql += "and (map_name_02 = '" + m_field_name + "' or map_name_02 is null or map_name_02='') ";
			}
			else 
			if (m_map_id.equals("P_PLACE") || m_map_id.equals("P_STORE") || m_map_id.equals("P_DESC")) {
				
			}
			else {
				sql += "and (map_name_01 = '" + m_item_id + "' or map_name_01 is null or map_name_01='') ";
				sql += "and (map_name_02 = '" + m_field_name + "' or map_name_02 is null or map_name_02='') ";
			}
			sql += "and upd_usn = '" + my.g_usn + "' ";
		}

		// For del, suspend and enable the val argument is the row's serial number, not a value.
		if (mode.equals("del")) {
			sql = "update " + tbl + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", is_active = 'F' ";
			sql += "where sn = '" + val + "' ";
		}

		if (mode.equals("suspend")) {
			sql = "update " + tbl + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", is_active = 'S' ";
			sql += "where sn = '" + val + "' ";
		}

		if (mode.equals("enable")) {
			sql = "update " + tbl + " set ";
			sql += " upd_time = " + mydb.g_datetime_now + " ";
			sql += ", is_active = 'T' ";
			sql += "where sn = '" + val + "' ";
		}

		my.logd("", sql);
		m_db.mydb_exec(sql);
		// The written value is stored as the input "value", so the reload marks it as selected.
		m_map.put("value", val);
		init_data();
	}
	
	/**
	 * Recomputes every num field that has a formula default. All VAL_XX values are gathered first,
	 * each formula's references are replaced, and the database evaluates it with "select <expr>",
	 * whose answer goes into the field. For example, "VAL_01*VAL_02" with 3 and 4 runs "select
	 * 3*4" and writes 12.
	 */
	public void set_def_values() {
		String val, def_val, field_name;
		
		Map<String,String> m = new HashMap<String,String>();
		
		// The values are read before any formula is written, so every formula in this pass sees
		// the same inputs.
		for (int i=1; i<=my.MAX_FIELDS; i++) {
			field_name = "VAL_" + String.format("%02d", i);
			View v = m_tab.findViewWithTag(field_name);
			if (v == null) continue;
			val = my.get_ctrl_val(v, "", null);
			m.put(field_name, val);
		}
		
		TableRow tr; View v;
		
		// Only TextView labels carry the full VAL_ tag with type and formula. EditTexts have a
		// different class name and are skipped.
		for (int i=0; i<m_tab.getChildCount(); i++) {
			tr = (TableRow) m_tab.getChildAt(i);
			for (int j=0; j<tr.getChildCount(); j++) {
				v = tr.getChildAt(j);
				String name = v.getClass().getSimpleName();

				if (name.equals("TextView")) {
					field_name = (String) v.getTag();
					if (field_name.contains("VAL_")) {
						String[] tags = field_name.split(";");
						if (tags.length < 3) continue;

						// The label's first tag part finds the value field the result is written
						// into.
						v = m_tab.findViewWithTag(tags[0]);
						
						// fill_formula returns null for unresolved references, and the check below
						// then skips the field.
						def_val = fill_formula(tags[2], m);
						
						// Only num fields are evaluated. For other types the default is a starting
						// value, not a formula.
						if (tags[1].equals("num"))
							if (def_val != null && !def_val.equals("")) {
								sql = "select " + def_val + " ";
								my.set_ctrl_val(v, m_db.get_sql_val(sql), null);
							}
					}
				}
			}
		}

	}
	
	/**
	 * Matches references made of VAL_ and exactly two digits, such as VAL_07. The digits are
	 * captured for a range check.
	 */
	private static final Pattern FIELD_REF = Pattern.compile("VAL_(\\d{2})");

	// replaces VAL_XX references with field values; null if a reference cannot be resolved
	private String fill_formula(String formula, Map<String,String> vals) {
		// Any VAL_ left after removing well-formed references, such as "VAL_1", makes the formula
		// unresolvable.
		if (FIELD_REF.matcher(formula).replaceAll("").contains("VAL_")) return null;
		Matcher mt = FIELD_REF.matcher(formula);
		StringBuffer sb = new StringBuffer();
		while (mt.find()) {
			int k = Integer.parseInt(mt.group(1));
			// References outside 1 to my.MAX_FIELDS cannot name a field.
			if (k < 1 || k > my.MAX_FIELDS) return null;
			String v = my.get_map_val(vals, mt.group(), "").trim();
			String rep;
			// Empty values become 0 and unsigned decimals are used as they are. Signed numbers are
			// bracketed, so "VAL_01-VAL_02" with 3 and -5 gives "3-(-5)". Anything else becomes a
			// quoted SQL string with doubled quotes.
			if (v.equals(""))
				rep = "0";
			else if (v.matches("[0-9]*\\.?[0-9]+"))
				rep = v;
			else if (v.matches("[-+][0-9]*\\.?[0-9]+"))
				rep = "(" + v + ")";
			else
				rep = "'" + v.replace("'", "''") + "'";
			// quoteReplacement stops $ or \ in a value from being read as group references.
			mt.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		mt.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Builds the result for the current type, passes it to the listener and dismisses. The map
	 * always gets "type". Other keys depend on the branch, and some branches return m_map_val
	 * itself.
	 */
	public void do_complete() {
		
		Map<String,String> map = new HashMap<String, String>();
		String ret = "", ret1, mode;
		String tbl = "";
		boolean is_comp = true;
		
		map.put("type", m_type);
		
		// The calculator returns the display text. For the number calculator any pending operator
		// is applied first: with m_val 5, "+" pending and 3 shown, cal returns "8.0".
		if (m_type.equals("num")) {
			ret = my.get_ctrl_val(txtValue, "0", null);
			// The text calculator returns the display text unchanged.
			if (m_map_id.equals("num"))
				ret = cal(ret);
			map.put("ret_value", ret);
			if (my.get_conf("IS_TEMP_CAL", "F").equals("T"))
				m_db.set_sys_var(my.SYS_NAME, "CAL_VAL", ret, true);
		} else
		if (m_type.equals("list")) {
			// The placeholder returns an empty value. HTML is stripped so the caller gets plain
			// text.
			if (m_tag.equals(m_context.getString(R.string.long_press_menu)))
				m_tag = "";
			m_tag = my.my_trim_html(m_tag);
			map.put("ret_value", m_tag);

			// A real selection has its APP_MAP usage counter raised through my.add_count.
			if (m_pos >= 0)
				ret1 = my.get_map_val(aList.get(m_pos), "SN", "");
			else
				ret1 = "";
			
			if (!ret1.equals(""))
				my.add_count("APP_MAP", ret1);
		} else
		if (m_type.equals("misc")) {
			// Formulas are recomputed before reading, so computed fields return current results.
			String key, val;

			//find def value
			set_def_values();

			// Values are returned as VAL_01 to VAL_MAX_FIELDS. Fields missing from the form are
			// left out of the map.
			for (int i=1; i<=my.MAX_FIELDS; i++) {
				key = "VAL_" + String.format("%02d", i);
				View v = m_tab.findViewWithTag(key);
				if (v == null) continue;
				val = my.get_ctrl_val(v, "", null);
				map.put(key, val);
			}
			// The caller learns which field was flagged as the detail price when the form was
			// built.
			map.put("price_field", my.get_map_val(m_map_val, "price_field", ""));
		} else
		if (m_type.equals("poi") ||
				m_type.equals("app_field") ||
				m_type.startsWith("template") ||
				m_type.startsWith("record")) {
			// The selected row map itself is returned. With no selection m_map_val is null and the
			// listener is not called.
			if (m_map_val != null) {
				map = m_map_val;
				map.put("type", m_type);
				mode = "add";
				if (!map.containsKey("mode")) mode = "add";
				if (map.containsKey("mode")) mode = map.get("mode");
				// Template and record results always report "upd", whatever set_comp_data
				// recorded.
				if (m_type.startsWith("template") || m_type.startsWith("record")) mode = "upd";
				map.put("mode", mode);

				// A row without an SN is returned with SN "0".
				if (!map.containsKey("SN")) map.put("SN", "0");
			
				ret = my.get_map_val(map, "SN", "0");

				if (m_type.equals("poi")) {
					tbl = "MAP_DATA";
				}
				
				if (m_type.equals("template_erm_data")) {
					tbl = "ERM_DATA";
				}
				
				if (m_type.equals("template_acm_data")) {
					tbl = "ACM_DATA";
				}
				
				// Picking a place or template raises that row's usage counter.
				if (!tbl.equals("")) {
					my.add_count(tbl, ret);
				}
			}
			else
				is_comp = false;
		} else
		if (m_type.equals("page")) {
			// Here the dialog acts itself rather than returning a value. The clear row empties the
			// activity history, and any other SN is an index into it to start.
			ret = my.get_map_val(m_map_val, "SN", "0");
			if (ret.equals("-1")) {
				my.clear_act_map();
			} else {
				my.start_activity_pos(m_context, Integer.parseInt(ret));
			}
		} else
		if (m_type.startsWith("split")) {
			// Writes the split rows, count and categories into m_map_val before it is returned.
			set_balance(true);
			if (m_map_val != null) map = m_map_val;
			map.put("type", m_type);
			map.put("PRICE", my.my_num_fmt(m_val, false));
		} else
		if (m_type.equals("qry_template")) {
			if (m_map_val != null) map = m_map_val;
			map.put("type", m_type);
			ret = my.get_map_val(map, "SN", "");
			my.add_count("APP_MAP", ret);
		} else
		if (m_type.equals("menu")) {
			if (m_map_val != null) map = m_map_val;
			map.put("type", m_type);
		}
		
		// Listeners are not called when a template/record/poi/app_field completion has no selected
		// row.
		if (mListener != null && is_comp) {
			mListener.valueCompleted(map);
		}

		// The dialog closes after every completion, whether or not a listener was called.
		dismiss();
	}
	
	/**
	 * Copies m_formula into the formula display.
	 */
	public void set_formula() {
		TextView tv;
		tv = (TextView) findViewById(R.id.txtFormula);
		tv.setText(m_formula);
	}
	
	/**
	 * Applies the pending operator in m_tag to the accumulator m_val and val. The result is stored
	 * in m_val, the operator cleared and the result returned as text. With no pending operator the
	 * result is just val.
	 */
	public String cal(String val) {
		if (val.equals("")) val = "0";
		if (m_val == null) m_val = 0.0;

		Double c = 0.0;

		// Input that is not a number shows a failure toast, resets the formula and counts as 0.
		if (!my.is_number(val)) {
			m_formula = "";
			my.show_toast(m_context, m_context.getString(R.string.cal_fail), Toast.LENGTH_SHORT);
			val = "0";
		}
		
		c = Double.parseDouble(val);
		// Addition and subtraction are done on integers scaled to the longer decimal part, then
		// divided back. For example, 0.1 + 0.2 becomes (1 + 2) / 10 = 0.3 instead of
		// 0.30000000000000004.
		if (m_tag.equals("-") || m_tag.equals("+")) {
			boolean bln = (m_val.toString().contains(".") || c.toString().contains("."));
			if (!bln)
				c = m_val - c;
			else {
				// mul then div for fixing problem -0.0000001
				// x 10 ^ (number of decimal digits)
				
				// get max digit
				int c1 = 0, c2 = 0; // number of digits decimal

				String[] digis; // [0] is main currency
				
				// BigDecimal's plain string avoids exponent notation, so the digits after the
				// point can be counted.
				String str = BigDecimal.valueOf(m_val).toPlainString();
				if (str.contains(".")) {
					digis = str.split("\\.");
					if (digis.length > 1) c1 = digis[1].length();
				}

				str = BigDecimal.valueOf(c).toPlainString();
				if (str.contains(".")) {
					digis = str.split("\\.");
					if (digis.length > 1) c2 = digis[1].length();
				}
				
				// n is 10 raised to the larger count of decimal digits. For 1.25 and 0.5 that is
				// 100, giving 125 and 50.
				long n = (long) Math.pow(10, Math.max(c1, c2));
				
				long a = (long) my.math_round((m_val * n), 0);
				long b = (long) my.math_round((c * n), 0);
				
				if (m_tag.equals("-"))
					c = (double) (a - b) / n;

				if (m_tag.equals("+"))
					c = (double) (a + b) / n;
			}
		}

		// Multiplication goes through my.mul. Division is plain double division.
		if (m_tag.equals("*"))  c = my.mul(m_val, c);
		if (m_tag.equals("/"))  c = m_val / c;

		// The result becomes the accumulator, so the next operator continues from it.
		m_val = c;
		m_tag = "";
		
		return c.toString();
	}
	
	/**
	 * Handles one calculator key by its tag. It updates the display text, the formula history, the
	 * pending operator in m_tag and the last-key state in m_last.
	 */
	public void set_num_key_down(View v) {
		int id = v.getId();
		String tag = (String) v.getTag();
		
		if (m_type.equals("num")) {
			if (id == R.string.cancel || id == R.id.btn_cancel) {
				dismiss();
				return;
			}
			
			String val = "";

			// Tapping either display shows the full formula history in a message.
			if (id == R.id.txtFormula || id == R.id.txtValue) {
				my.show_msg(m_context, "", m_formula);
				return;
			}
			
			if (id == R.string.complete || id == R.id.btn_complete) {
				do_complete();
				return;
			}
			
			// Clicks on the temp toggle are passed on to the toggle's own click handling.
			if (id == R.id.btn_temp) {
				findViewById(R.id.btn_temp).performClick();
				return;
			}
			
			// The hint popup is shown before the key is applied. It does nothing unless hint mode
			// is on.
			show_hint(v, tag);
			
			String t = my.get_ctrl_val(txtValue, "", null);
			val = t;
			
			// "<" deletes one character. "^" adds a leading minus once. "S" and "," append a space
			// or comma. "." adds a decimal point only if none is present.
			if (tag.equals("<")) {
				if (t.length() > 0) 
					val = t.substring(0, t.length()-1);
			} else
			if (tag.equals("^")) {
				// A value that already has a minus sign is left unchanged.
				if (!t.contains("-"))
					val = "-" + t;
			} else
			if (tag.equals("C")) {
				// reset all var
				val = "";
				m_val = 0.0; m_tag = ""; m_formula = "";
			} else
			if (tag.equals("S")) {
				val = t + " ";
			} else
			if (tag.equals(",")) {
				val = t + ",";
			} else
			if (tag.equals(".")) {
				val = t;
				if (!t.contains(".")) val = t + ".";
			} else
			if (tag.equals("=")) {
				// "=" applies the pending operator and starts a new formula from the result.
				// m_last becomes 0, so the next operator does not append the value again.
				val = cal(t);
				m_formula = val;
				m_last = 0;
				m_tag = "";
			} else
			if (tag.equals("+") || tag.equals("-") || tag.equals("*") || tag.equals("/")) {
				val = t;
				if (val == null || val.equals("")) val = "0";
				if (m_val == null) m_val = 0.0;

				// A second operator right after the first replaces it. The last three characters "
				// + " are cut off, so "5 + " followed by "-" becomes "5 - ".
				if (m_last == 2) {
					m_formula = m_formula.substring(0, m_formula.length()-3);
					m_formula = m_formula + " " + tag + " ";
				} else {
					// After a digit the typed value is added to the history before the operator.
					// After "=" or at the start the history already holds it. For example, typing
					// 5, +, 3, * makes "5 + 3 * " and shows 8.0.
					if (m_last != 0) m_formula = m_formula + val;
					m_formula = m_formula + " " + tag + " ";
					val = cal(val);
				}
				
				m_last = 2;
				m_tag = tag;
			} else {
				// In the number calculator the first digit replaces an initial 0 instead of being
				// appended.
				if (m_first && (val.equals("0") || val.equals("0.0")) &&
						m_map_id.equals("num"))
				{
					m_first = false;
					val = tag;
				}
				else
					val = t + tag;
				// A digit after an operator starts a new number, so the display shows only that
				// digit.
				if (m_last == 2) val = tag;
				m_last = 1;
			}
			
			my.set_ctrl_val(txtValue, val, null);
			set_formula();
		}
	}
	
	/**
	 * Shows the pressed key in the popup just above the key.
	 */
	public void show_hint(View anchor, String s) {
		if (!m_is_cal_hint) return;
		m_tv.setText(s);
		// The popup is moved left by a tenth of a key width and up by two key widths.
		m_hint.showAsDropDown(anchor, (int) (-m_btn_size_cal * 0.2 / 2), -m_btn_size_cal * 2);
	}
	
	/**
	 * Dismisses the menu dialog when the menu key is released after a press that started here. The
	 * press is tracked on key-down so a release without a matching press is ignored. It is
	 * registered only for the "menu" type.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                Window window = getWindow();
                if (window != null) {
                	View mDecor = window.getDecorView();
                	if (mDecor != null) {
	                    KeyEvent.DispatcherState state = mDecor.getKeyDispatcherState();
	                    if (state != null) {
		                    state.startTracking(event, this);
		                    return true;
	                    }
                	}
                }
        	}
        	else
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                Window window = getWindow();
                if (window != null) {
                	View mDecor = window.getDecorView();
                	if (mDecor != null) {
	                    KeyEvent.DispatcherState state = mDecor.getKeyDispatcherState();
	                    if (state != null && state.isTracking(event)) {
	                    	dismiss();
	                        return true;
	                    }
                    }
                }
            }
        }
		return false;
	}
	
	/**
	 * Builds and shows the quick-action popup for the long-pressed view. The items depend on the
	 * type, and every choice goes to actionItemClickListener.
	 */
	private void openQuickAction(View v) {
		
		my.my_vibrate(m_context);
		
		Resources res = m_context.getResources();
		ActionItem nextItem 	= new ActionItem();
		ActionItem addItem 	= new ActionItem();
		ActionItem updItem 	= new ActionItem();
		ActionItem delItem 	= new ActionItem();
		ActionItem cancelItem 	= new ActionItem();
		ActionItem suspendItem	= new ActionItem();
		ActionItem enableItem	= new ActionItem();
		ActionItem fixAcmPriceItem	= new ActionItem();
		
		nextItem.setId(R.string.complete);
		nextItem.setTitle(res.getString(R.string.complete));
		nextItem.setIcon(res.getDrawable(R.drawable.comp32));

		addItem.setId(R.string.add);
		addItem.setTitle(res.getString(R.string.add));
		addItem.setIcon(res.getDrawable(R.drawable.add32));

		updItem.setId(R.string.upd);
		updItem.setTitle(res.getString(R.string.upd));
		updItem.setIcon(res.getDrawable(R.drawable.upd32));

		delItem.setId(R.string.del);
		delItem.setTitle(res.getString(R.string.del));
		delItem.setIcon(res.getDrawable(R.drawable.del32));

		cancelItem.setId(R.string.cancel);
		cancelItem.setTitle(res.getString(R.string.cancel));
		cancelItem.setIcon(res.getDrawable(R.drawable.exit32));

		suspendItem.setId(R.string.suspend);
		suspendItem.setTitle(res.getString(R.string.suspend));
		suspendItem.setIcon(res.getDrawable(R.drawable.pin));

		enableItem.setId(R.string.enable);
		enableItem.setTitle(res.getString(R.string.enable));
		enableItem.setIcon(res.getDrawable(R.drawable.ok));

		fixAcmPriceItem.setId(R.string.fix_acm_price);
		fixAcmPriceItem.setTitle(res.getString(R.string.fix_acm_price));
		fixAcmPriceItem.setIcon(res.getDrawable(R.drawable.about32));

		// A new popup is created each time and saved in the static field, so "cancel" dismisses
		// the popup opened last.
		mQuickAction 	= new QuickAction(m_context);
		
		//add action items into QuickAction
		if (m_type.equals("misc") ||
				m_type.equals("record_erm_data") ||
				m_type.equals("record_acm_data") ||
				m_type.equals("ERM_ACM")) {
		} else
			mQuickAction.addActionItem(nextItem);
		// Query templates cannot be added from this popup.
		if (m_type.equals("qry_template")) {
		}
		else
			mQuickAction.addActionItem(addItem);
		// Update and delete are offered for every type.
		mQuickAction.addActionItem(updItem);
		mQuickAction.addActionItem(delItem);
		// Only the P_PROJECT list offers suspend and enable.
		if (m_map_id.equals("P_PROJECT")) {
			mQuickAction.addActionItem(suspendItem);
			mQuickAction.addActionItem(enableItem);
		}
		if (m_type.equals("template_acm_data"))
			mQuickAction.addActionItem(fixAcmPriceItem);
		mQuickAction.addActionItem(cancelItem);
		
		// Attaching the listener after show still takes effect, because items are only clicked
		// later.
		mQuickAction.show(v);

		//Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(actionItemClickListener);
	}
	
	// <gesture> //

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch starts a new point path for circle detection.
		if (m_ges_func && my.is_ges_circle) {
			m_pts.clear();
		}
		return false;
	}

	/**
	 * Handles swipes reported by my.detect_swipe. A down-right swipe closes the dialog when that
	 * gesture is enabled. On record lists left and right move one day forward or back and reload.
	 * Elsewhere left completes and right closes when menu gestures are enabled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean bln;
		String rtn;

		bln = false;

		// Flings without a start or end event are ignored.
		if (e1 == null || e2 == null) return bln;
		if (!m_ges_func) return bln;
		rtn = my.detect_swipe(e1, e2, velocityX, velocityY);

		if (rtn.equals("")) return bln;

		// SWIPE_DR closes only when my.is_ges_dr is on. Otherwise the fling is not consumed.
		if (rtn.equals("SWIPE_DR")) {	// swipe down to right
			if (my.is_ges_dr) {
				dismiss();
				bln = true;
			}
		} else 
		if (rtn.equals("SWIPE_LEFT")) {
			if (!m_ges_func) return bln;
			String s;

			// The date in m_map_id is moved by one day and the list reloaded, so record lists can
			// be paged by day.
			if (m_type.startsWith("record_")) {
				Calendar date = my.my_str_date(m_map_id);
				date.add(Calendar.DATE, 1);
				s = my.my_date(date);
				m_map_id = s;
				init_data();
			}
			else
				do_complete();
			bln = true;
		} else 
		if (rtn.equals("SWIPE_RIGHT")) {
			String s;
				
			if (m_type.startsWith("record_")) {
				Calendar date = my.my_str_date(m_map_id);
				date.add(Calendar.DATE, -1);
				s = my.my_date(date);
				m_map_id = s;
				init_data();
			}
			else {
				// Outside record lists a right swipe closes the dialog only when menu gestures are
				// enabled.
				if (!my.is_ges_menu) return bln;
				dismiss();
			}
			bln = true;
		}

		return bln;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Collects the finger path for circle detection while circle gestures are on.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (m_ges_func && my.is_ges_circle) {
			m_pts.add(new Point((int)e2.getX(), (int)e2.getY()));
		}
		return false;
		
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Returns false so touches are not handled a second time here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// dispatchTouchEvent has already passed this event to m_gesture.
		return false;
	}

	/**
	 * When the finger lifts, a path close enough to a circle within my.ges_tolerance closes the
	 * dialog. Otherwise the gesture detector sees the event first, and only events it does not
	 * consume go to normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Circle checking runs only on ACTION_UP, once onScroll has collected the whole path.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (m_ges_func && my.is_ges_circle) {
				if (my.is_circle(m_pts, my.ges_tolerance)) {
					dismiss();
					return true;
				}
			}
		}

		// Be sure to call the superclass implementation
		if (m_gesture != null && m_gesture.onTouchEvent(ev))
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}

	/**
	 * Points of the current drag. onDown clears it and onScroll adds to it.
	 */
	private ArrayList<Point> m_pts = new ArrayList<Point>();
	
	/**
	 * Used for calculator keys in hint mode. The key acts on touch-down and the hint is hidden 100
	 * ms after touch-up. Returning false lets the button still get its normal press handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Keys act on touch-down, so the hint appears while the finger is still on the key.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!m_is_cal_hint) return false;
			my.my_vibrate(m_context);

			set_num_key_down(v);
			return false;
		}

		// Hiding the popup is delayed so the hint stays visible briefly after release.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!m_is_cal_hint) return false;
			if (m_type.equals("num") && m_hint.isShowing()) {
				Runnable r = new Runnable() {
					public void run() {
						m_hint.dismiss();
					}
				};

				Handler mHandler = new Handler();
				mHandler.postDelayed(r, 100);
			}
		}
		
		return false;
	}

	// ListView Adapter
	class myListViewAdapter extends ArrayAdapter<Map<String, String>> {

		private Context m_context;
		private LayoutInflater layouter;
		private int layoutId;

		/**
		 * List adapter that renders each row map's TITLE as HTML. Menu rows also show their IMG
		 * icon, and other rows are highlighted when marked selected.
		 */
		public myListViewAdapter(Context context, int id, int textViewResourceId) {
			super(context, id, textViewResourceId);
			m_context = context;
			layoutId = id;
			layouter = LayoutInflater.from(context);
		}

		/**
		 * Inflates a new row view on every call and ignores convertView. TITLE is shown through
		 * Html.fromHtml, so the font markup built in init_data appears as colours.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int color;
			// Inflating with a null parent drops the layout parameters from the parent, and the
			// list applies its own.
			View layout = layouter.inflate(layoutId, null);
			TextView title = (TextView) layout.findViewById(R.id.title);
			
			Map<String,String> map = getItem(position);
			String txt = "";

			txt = my.get_map_val(map, "TITLE", "");
			title.setText(Html.fromHtml(txt));
			
			// For menus IMG is a drawable resource id as text. 0 or a missing value leaves the
			// icon empty.
			if (m_type.equals("menu")) {
				ImageView iv = (ImageView) layout.findViewById(R.id.img);
				int m_icon = Integer.parseInt(my.get_map_val(map, "IMG", "0"));
				if (m_icon != 0)
					iv.setImageResource(m_icon);
			}
			else {
				// Rows whose "selected" is T, set in init_data for the current value, get the r2
				// background. All others get r1.
				String selected = my.get_map_val(map, "selected", "F");
				if (selected.equals("T"))
					color = m_context.getResources().getColor(R.color.r2);
				else
					color = m_context.getResources().getColor(R.color.r1);
				title.setBackgroundColor(color);
			}

			return layout;
		}
	}

}
