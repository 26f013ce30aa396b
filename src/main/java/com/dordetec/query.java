package com.dordetec;

import android.app.Activity;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import android.database.Cursor;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import com.galsaren.DragNDrop.DragNDropListActivity;
import java.util.HashMap;
import android.app.DatePickerDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import java.util.LinkedHashMap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import com.org.QuickActionActivity.ActionItem;
import com.org.QuickActionActivity.QuickAction;
import android.text.Html;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.graphics.Bitmap;
import java.io.FileOutputStream;
import java.io.File;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.SimpleExpandableListAdapter;
import android.widget.AdapterView;

/**
 * Activity that lists rows of the table named by m_app_id and dispatches menu actions on the
 * selected row, whose sn is held in m_sn.
 * Activity with the query filter controls. Each spinner's adapter holds only display labels; the
 * matching String[][] (label, value) is stored on the spinner under R.id.FIELD_TAG, so rows and
 * labels must be added in the same order.
 * Query screen that builds the account, category, item and project filters and the date range for
 * the data list.
 * Lists and exports records of the table named by the app id in m_map, and handles swipe gestures.
 * Records are never removed here: deleting and undoing a split only change the is_active flag
 * ('T', 'F' or 'L') and stamp upd_time.
 */
public class query extends Activity implements GestureDetector.OnGestureListener{

	//button multiple choice item
	private MultiSpinner msAcc, msAccIn, msCat, msProject, msItem;
	// controls
	private Spinner spSum, spGroupType, spCat, spAcc, spCury, spItem,
			spType, spAccIn, spProject, spStock, spShowType, spAnyItem, spCuryAcc;
	private Button btnDate, btnNext, btnLast, 
			btnItem, btnCat, btnAcc, btnAccIn, btnProject;
	//Title bar (btnChart, btnToggleLV, btnSort)
	// is show chart or graph (btnChart)
	private ToggleButton btnToggleLV, btnToggleCald, btnToggleSum, btnToggleCard,
			btnSort, btnChart, btnChartClick, btnAdvQuery;
	// controls
	private EditText txtQuery;
	private EditText m_txt;
	//Button chart (btnZoom, btnZoomIn, btnZoomOut, btnChartLabel)
	private ImageView btnQrySel, btnZoom, btnZoomIn, btnZoomOut, btnChartLabel, btnQuery;
	private TextView tvDateS, tvDateE, m_tv;

	private GraphicalView m_view;
	private myChart m_chart;

	// 拆帳查詢用的 inv_rsn (m_sn)
	// 用於 item 取 cat_id (m_cat_id)
	private int m_sn = 0, m_cat_id = 0; // 編號
	// selected date, sepcific screen (m_app_id)
	private String m_app_id;
	// template
	private String m_template = ""; // 樣板查詢
	private String m_cur_app_id = "ERM_DATA";
	private String m_date;
	private String m_year = "";
	private String m_month = "";
	// selected date, sepcific screen (m_date_s, m_date_e)
	private String m_date_s, m_date_e;
	private boolean m_cutdate = false;
	private boolean m_sum_price = false;
	private static int m_color;

	private int m_date_sel = 0;

	/**
	 * "%" means every account, category or project.
	 * "%" means all; otherwise a comma list of sns.
	 * "%" stands for the "All" category, so by default every category starts selected.
	 * "%" means no filter for category, item and project, matching the fallback used in
	 * chart_query.
	 */
	//like all (m_pre_cat_id)
	private String m_pre_acc_id = "%", m_pre_acc_in_id = "%",
			m_pre_cat_id = "%", m_pre_project_id = "%";

	/**
	 * One flag per option checkbox, indexed by the number in the checkbox tag minus one.
	 * One checked flag per chart field checkbox, kept here because the checkboxes are recreated
	 * every time the chart popup opens.
	 */
	//21 checkbox
	// custom checkboxes
	private boolean [] m_cbs = new boolean [21];

	private myExpandableListViewAdapter adpData;

	private View m_cur_view;

	/**
	 * Popups are static, so they are shared by every instance of this screen.
	 */
	private static PopupWindow m_pop_hint = null;
	/*-- View chart --*/
	//Chart control
	private static PopupWindow m_pop = null;
	/**
	 * Shows popup configuration
	 */
	private static PopupWindow m_pop_conf = null;
	/**
	 * Static, so all instances of this activity share one parameter map.
	 * Static, so it is shared by every query instance rather than held per activity.
	 * Static, so query parameters kept here survive a new instance of this screen within the same
	 * process.
	 * These are static, so every instance of this activity shares them.
	 */
	// per map
	// map display fields
	private static Map<String, String> m_map; // 系統參數

	private static PopupWindow m_pop_month = null;
	
	// SQLiteHelper
	//my
	// database connection
	private mydb m_db;

	// controls data
	private String [][] aShowType;
	// controls data
	private String [][] aSum;

	@SuppressWarnings("unchecked")
	MultiSpinner.MultiSpinnerListener mySpinnerListener = new MultiSpinner.MultiSpinnerListener() {
		@Override
		public void onItemsSelected(MultiSpinner ms) {
			String p_name = "", val = "";
			// chk_new: 變更後是否立即重新查詢
			boolean is_chg = false, chk_new = false;
			Button btn = null;
			List<Map<String, String>> map_spf = (List<Map<String, String>>) ms
					.get_map();
			
			// The selected list is rebuilt from scratch from every entry whose SELECTED is "T", so
			// stale picks never survive a change.
			ms.get_selected_map().clear();
			
			for (int k = 0; k < map_spf.size(); k++) {
				if (map_spf.get(k).get("SELECTED").equals("T")) {
					((List<String>) ms.get_selected_map()).add(map_spf.get(k).get("SN"));
				}
			}			

			// Account, income account and item changes re-run the query at once. Project and
			// category changes are only stored until the next query.
			if (ms.equals(msAcc)) {
				m_pre_acc_id = my.get_ctrl_val(spAcc, "0", null);
				val = m_pre_acc_id.replaceAll("'", "");
				chk_new = true;
				is_chg = true;
				// Any value containing "%" collapses to a bare "%", which means no filter for this
				// field.
				if (val.contains("%"))
					val = "%";
				p_name = "p_acc";
				btn = btnAcc;
			} else if (ms.equals(msAccIn)) {
				m_pre_acc_in_id = my.get_ctrl_val(spAccIn, "0", null);
				val = m_pre_acc_in_id.replaceAll("'", "");
				chk_new = true;
				is_chg = true;
				if (val.contains("%"))
					val = "%";
				p_name = "p_acc_in";
				btn = btnAccIn;
			} else if (ms.equals(msProject)) {
				m_pre_project_id = my.get_ctrl_val(spProject, "0", null);
				val = m_pre_project_id.replaceAll("'", "");
				is_chg = true;
				if (val.contains("%"))
					val = "%";
				p_name = "p_project";
				btn = btnProject;
			} else if (ms.equals(msCat)) {
				m_pre_cat_id = my.get_ctrl_val(spCat, "0", null);
				val = m_pre_cat_id.replace("'", "");
				is_chg = true;
				if (val.contains("%"))
					val = "%";
				p_name = "p_cat";
				btn = btnCat;
			} else if (ms.equals(msItem)) {
				val = my.get_ctrl_val(spItem, "", null).replaceAll("'", "");
				chk_new = true;
				is_chg = true;
				if (val.contains("%"))
					val = "%";
				p_name = "p_item";
				btn = btnItem;
			}

			if (is_chg) {
				// The filter is persisted and also cached in m_map so later queries see it without
				// a reload. The button turns blue only while the filter narrows the result.
				m_db.set_sys_var(my.SYS_NAME, p_name, val, true);
				m_map.put(p_name, val);
				if (val.contains("%"))
					set_btn_color(btn, R.color.font);
				else
					set_btn_color(btn, R.color.font_blue);
				if (chk_new)
					btnQuery.performClick();
			}
		}

	};

	ExpandableListView.OnChildClickListener childListener = new ExpandableListView.OnChildClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			if (m_pop_hint != null && m_pop_hint.isShowing()) {
				m_pop_hint.dismiss();
			}
			Map<String, String> child_map = (Map<String, String>) adpData.getChild(groupPosition, childPosition);
			Map<String, String> group_map = (Map<String, String>) adpData.getGroup(groupPosition);
			
			
			// In template mode with a summary selected, rows are grouped totals rather than
			// records, so a tap drills down by the group's VAL instead of selecting a record.
			if (m_template.equals("T") && m_app_id.equals("ERM_DATA") && !my.get_ctrl_val(spSum, "", aSum).equals("0"))	{
				chart_query(group_map.get("VAL"));
				return true;
			}

			String s_sn = my.get_map_val(child_map, "SN", "0");

			// An SN of "0" or empty marks a row that is not a record. Returning false leaves the
			// click to the list.
			if (s_sn.equals("0") || s_sn.equals(""))
				return false;

			m_sn = Integer.parseInt(s_sn);
			
			// Only one row stays highlighted; the previous one is reset before the new one is
			// marked.
			if (m_cur_view != null)
				m_cur_view.setBackgroundColor(my.get_color(query.this, R.color.back));
			
			m_cur_view = v;
			v.setBackgroundColor(my.get_color(query.this, R.color.hili));

			if (child_map != null && m_app_id.equals("ERM_DATA")) {
				m_date = child_map.get("MNY_DATE");
			}
			if (m_app_id.equals("ERM_ACM")) {
				// Rows in ERM_ACM carry their own record type, which later actions use in place of
				// m_app_id.
				m_cur_app_id = child_map.get("A_TYPE");
				m_date = child_map.get("MNY_DATE");
			}
			if (m_app_id.equals("APP_ITEM")) {
				String cat_id = group_map.get("SN");
				if (cat_id != null && !cat_id.equals(""))
					m_cat_id = Integer.parseInt(cat_id);
				else
					m_cat_id = 0;
			}

			init_menu(1000);
			return true;
		}
	};

	private data_pick.OnValueCompletedListener mValueCompListener = new data_pick.OnValueCompletedListener() {

		@Override
		public void valueCompleted(Map<String, String> dic) {

			String value = my.get_map_val(dic, "ret_value", "");

			String type = my.get_map_val(dic, "type", "");

			if (type.equals("qry_template")) {
				String sn = my.get_map_val(dic, "SN", "");
				if (sn == null || sn.equals(""))
					return;
				template_query(sn);
			} else {
				my.set_append_text(m_txt, value, true);
			}

		}
	};

	private cald_pick.OnValueCompletedListener mCaldCompListener = new cald_pick.OnValueCompletedListener() {

		@Override
		public void valueCompleted(Map<String, String> dic) {

			String value = my.get_map_val(dic, "ret_value", "");

			String type = my.get_map_val(dic, "type", "");

			if (type.equals("date")) {
				if (m_tv.getId() == R.id.tvDateS) {
					m_date_s = value;
					m_db.set_sys_var(my.SYS_NAME, "p_date_s", m_date_s, true);
				}
				
				if (m_tv.getId() == R.id.tvDateE) {
					m_date_e = value;
					m_db.set_sys_var(my.SYS_NAME, "p_date_e", m_date_e, true);
				}
				
				my.set_ctrl_val(m_tv, value, null);
				
				// A returned end_date means a range was picked; it overrides both bounds,
				// whichever field opened the picker.
				String end_date = my.get_map_val(dic, "end_date", "");
				if (end_date != null && !end_date.equals("")) {
					m_date_s = value;
					m_date_e = end_date;
					my.set_ctrl_val(tvDateS, m_date_s, null);
					my.set_ctrl_val(tvDateE, m_date_e, null);
					
					m_db.set_sys_var(my.SYS_NAME, "p_date_s", m_date_s, true);
					m_db.set_sys_var(my.SYS_NAME, "p_date_e", m_date_e, true);
				}
			}
		}
	};

    // Enter in the query box runs the query
	View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				int id = v.getId();
				if (id == R.id.txtQuery) {
					btnQuery.performClick();
					return true;
				}
			}
			return false;
		}
	};

	View.OnLongClickListener longListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			int id = v.getId();

			if (id == R.id.btnChart) {
				if (m_pop != null && m_pop.isShowing())
					dismiss_popup();
				show_popup_chart();
				return true;
			}

			if (id == R.id.btnQuery) {
				my.show_progress(query.this,
						getString(R.string.loading), true);
				// 先顯示 progress dialog，再執行資料查詢
				new Handler().postDelayed(new Runnable() {
					public void run() {
						clear_query();
					}
				}, 100);
				return true;
			}

			return false;
		}
	};

	View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			my.my_vibrate(query.this);

			int id = v.getId(), a = 1000;

			if (id == R.id.btnMenu) {
				// 主選單
				init_menu(a);
			} else if (id == R.id.btnAcc) {
				spAcc.performClick();
			} else if (id == R.id.btnAccIn) {
				spAccIn.performClick();
			} else if (id == R.id.btnSum) {
				spSum.performClick();
			} else if (id == R.id.btnGroup) {
				spGroupType.performClick();
			} else if (id == R.id.btnStockStatus) {
				spStock.performClick();
			} else if (id == R.id.btnProject) {
				spProject.performClick();
			} else if (id == R.id.btnType) {
				spType.performClick();
			} else if (id == R.id.btnCat) {
				spCat.performClick();
			} else if (id == R.id.btnItem) {
				spItem.performClick();
			} else if (id == R.id.btnAnyItem) {
				spAnyItem.performClick();
			} else if (id == R.id.btnCury) {
				spCury.performClick();
			} else if (id == R.id.btnCuryAcc) {
				spCuryAcc.performClick();
			} else if (id == R.id.tv6 || id == R.id.tv2 || id == R.id.tvBgt) {
				open_form("ERM_BGT", "add");
			} else if (id == R.id.btnAdvComplete || id == R.id.btnAdvCancel) {
				// These buttons close the advanced panel, so the toggle state is flipped by hand
				// to stay in step with it.
				btnAdvQuery.toggle();
				toggle_query();
				my.set_togglebtn_color(query.this, btnAdvQuery);
				if (id == R.id.btnAdvComplete)
					btnQuery.performClick();
			} else if (id == R.id.btnConfComplete || id == R.id.btnConfCancel) {
				if (m_pop_conf != null && m_pop_conf.isShowing()) {
					m_pop_conf.dismiss();
				}
				if (id == R.id.btnConfComplete) {
					save_ctrls();
					set_btns();
					
					if (btnChart.isChecked()) {
						String sum = my.get_ctrl_val(spSum, "", aSum);
						
						if (btnAdvQuery.isChecked())
							btnAdvQuery.performClick();

						// Charts need a summary; with summary "0" the spinner is moved to its
						// second entry instead of charting.
						if (sum.equals("0")) {
							spSum.setSelection(1, false);
						}
						else
							gen_chart(false);
					} else {						
						init_data(false);
					}
					
					my.set_togglebtn_color(query.this, btnChart);
				}
			} else if (id == R.id.btnToggleCald) {
				// Calendar style is "2", list style "0"; the same value goes to m_style and the
				// show-type spinner.
				String yn = "0";
				if (btnToggleCald.isChecked())
					yn = "2";
				m_style = yn;
				my.set_ctrl_val(spShowType, yn, aShowType);
				my.set_togglebtn_color(query.this, btnToggleCald);
				btnQuery.performClick();
			} else if (id == R.id.btnMonthCancel) {
				m_pop_month.dismiss();
			} else if (id == R.id.btnMonthComplete) {
				// Builds the first day of the chosen month, in the form yyyy-MM-01 from m_year and
				// m_month.
				m_date_s = m_year + "-" + m_month
						+ "-01";
				date_query(true);
				m_pop_month.dismiss();
			} else if (id == R.id.btnThisMonth) {
				m_date_s = my.my_date_cur();
				// Assumes my_date_cur returns yyyy-MM-dd, so characters 0-3 are the year and 5-6
				// the month.
				m_year = m_date_s.substring(0 ,4);
				m_month = m_date_s.substring(5, 7);
				date_query(true);
				m_pop_month.dismiss();
			} else if (id == R.id.btnLast) {
				switch_date(-1);
			} else if (id == R.id.btnNext) {
				switch_date(1);
			} else if (id == R.id.btnDate) {
				show_popup_month();
			} else if (id == R.id.header) {
				toggle_header(true);
			} else if (id == R.id.btnExit) {
				// 其他功能
				exit();
			} else if (id == R.id.btnCalculator) {
				// 計算機
				my.show_calculator(query.this);
			} else if (id == R.id.btnToggleCard) {
				my.show_progress(query.this,
						getString(R.string.loading), true);
				m_cutdate = btnToggleCard.isChecked();
				my.set_togglebtn_color(query.this, btnToggleCard);
				// 先顯示 progress dialog，再執行資料查詢
				new Handler().postDelayed(new Runnable() {
					public void run() {
						do_init_data(true);
					}
				}, 300);
			
			} else if (id == R.id.btnToggleSum) {
				my.show_progress(query.this,
						getString(R.string.loading), true);
				m_sum_price = btnToggleSum.isChecked();
				my.set_togglebtn_color(query.this, btnToggleSum);
				// 先顯示 progress dialog，再執行資料查詢
				new Handler().postDelayed(new Runnable() {
					public void run() {
						do_init_data(true);
					}
				}, 300);
			} else if (id == R.id.btnAdvQuery) {
				toggle_query();
				my.set_togglebtn_color(query.this, btnAdvQuery);
			} else if (id == R.id.btnSort) {
				sorting();
				my.set_togglebtn_color(query.this, btnSort);
			} else if (id == R.id.btnToggleLV) {
				toggle_lv();
				my.set_togglebtn_color(query.this, btnToggleLV);
			} else if (id == R.id.tvDateS) {
				// 日期
				if (my.get_conf("date_mode", "T").equals("T")) {
					m_tv = (TextView)findViewById(R.id.tvDateS);
					pick_data("date", m_date_s, "");
				} else {
					m_date_sel = 0;
					showDialog(m_date_sel);
				}
			} else if (id == R.id.tvDateE) {
				if (my.get_conf("date_mode", "T").equals("T")) {
					m_tv = (TextView)findViewById(R.id.tvDateE);
					pick_data("date", m_date_e, "");
				} else {
					m_date_sel = 1;
					showDialog(m_date_sel);
				}
			} else if (id == R.id.btnQrySel) {
				m_txt = txtQuery;
				String s = my.get_ctrl_val(m_txt, "", null);
				pick_data("list", s, "P_QUERY");
			} else if (id == R.id.btnClear) {
				my.show_progress(query.this,
						getString(R.string.loading), true);
				// 先顯示 progress dialog，再執行資料查詢
				new Handler().postDelayed(new Runnable() {
					public void run() {
						clear_query();
					}
				}, 100);
			} else if (id == R.id.btnChartClick) {
				// 查詢圖表
				my.set_togglebtn_color(query.this, btnChartClick);
			} else if (id == R.id.btnZoom) {
				m_view.zoomReset();
			} else if (id == R.id.btnZoomIn) {
				m_view.zoomIn();
			} else if (id == R.id.btnZoomOut) {
				m_view.zoomOut();
			} else if (id == R.id.btnChartLabel) {
				m_chart.set_disp_chart_values();
				m_view.repaint();
			} else if (id == R.id.btnQuery || id == R.id.lSum) {

				// Marks this as a fresh query rather than a previous/next step.
				m_map.put("is_prev_next", "F");

				if (btnChart.isChecked())
				{
					String sum = my.get_ctrl_val(spSum, "", aSum);
					
					// The advanced panel is closed through its own click handler so its toggle and
					// layout stay consistent before charting.
					if (btnAdvQuery.isChecked())
						btnAdvQuery.performClick();

					if (sum.equals("0")) {
						spSum.setSelection(1, false);
					} else
						gen_chart(true);
				} else {
					init_data(true);
				}
			
				my.set_togglebtn_color(query.this, btnChart);

			} else if (id == R.id.btnChart) {
				// 切換圖表
				m_map.put("is_prev_next", "F");
				
				if (m_pop != null && m_pop.isShowing())
					dismiss_popup();
				
				if (btnChart.isChecked()) {
					String sum = my.get_ctrl_val(spSum, "", aSum);
					
					if (btnAdvQuery.isChecked())
						btnAdvQuery.performClick();

					if (sum.equals("0")) {
						spSum.setSelection(1, false);
					} else
						gen_chart(true);
				} else {
					init_data(true);
				}
				
				my.set_togglebtn_color(query.this, btnChart);
			} else if (id == R.id.btnCancel) {
				// 關閉分析表單
				dismiss_popup();
			} else if (id == R.id.btnComplete) {
				// Analysis is ignored while a template query is active.
				if (m_is_qry_by_template)
					return;
				// 分析
				Runnable action = new Runnable() {
					public void run() {
						show_chart();
					}
				};
				my.show_progress(query.this,
						getString(R.string.loading), true);
				// 先顯示 progress dialog，再執行資料查詢
				new Handler().postDelayed(action, 100);
			} else if (id != R.id.rgType && id != R.id.rbPie && id != R.id.rbBar
					&& id != R.id.rbLine
					&& !v.getParent().equals(findViewById(R.id.rgType))) {
				dismiss_popup();
			}
		}

	};

	// Keeps the checked state of a chart checkbox; the tag "cbN" maps to index N-1
	View.OnClickListener cbListener = new View.OnClickListener()	{
		public void onClick(View v)
		{
			// A tag of "cbN" sets flag N-1, so "cb3" sets m_cbs[2]. An empty tag falls back to
			// index 0. N must be 1 to 21, or the write runs past the array.
			// A tag that is just "cb" maps to index 0; any number outside 1..21 falls outside
			// m_cbs.
			String tag = ((String) v.getTag()).replaceAll("cb", "");

			int idx = 0;

			if (!tag.equals(""))
				idx = Integer.parseInt(tag) - 1;

			m_cbs[idx] = ((CheckBox)v).isChecked();
		}
	};

	public View.OnClickListener chartListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			my.set_togglebtn_color(query.this, btnChartClick);

			if (!btnChartClick.isChecked())
				return ;

			SeriesSelection seriesSelection = m_view.getCurrentSeriesAndPoint();

			if (seriesSelection == null) {
				return;
			}

			int idx = seriesSelection.getPointIndex();

			// The chart point index selects the group key the chart was built from, which then
			// drives the drill-down query.
			String val = m_chart.get_key().get(idx);

			chart_query(val);

		}
	};

	private View.OnClickListener tvListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Here the view id itself is the record number.
			m_sn = v.getId();

			if (m_cur_view != null) {
				// The old view gets back the colour saved earlier. The new view's own colour is
				// saved before it is highlighted, so it can be restored on the next tap. Nothing
				// is saved on the first tap, when no view is current yet.
				m_cur_view.setBackgroundColor(m_color);
				m_color = v.getSolidColor();
			}

			m_cur_view = v;
			v.setBackgroundColor(getResources().getColor(R.color.hili));

			// For ERM_DATA the tapped view's tag holds its date.
			if (m_app_id.equals("ERM_DATA"))
				m_date = (String) v.getTag();

			init_menu(1000);
		}
	};

	// Single-choice filters: a type pick refills the categories, a category pick the items, and a
	// sum pick is kept as p_sum. A type, sum, group or statistics-item pick then re-runs the query,
	// unless the advanced panel is open (its complete button runs it). The multiple-choice
	// spinners act through mySpinnerListener; picks made while do_init_data runs are skipped.
	private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (m_is_init) return;

			int sid = parent.getId();

			if (sid == R.id.spCat) {
				catSelected();
				return;
			} else if (sid == R.id.spType) {
				fill_cat();
				catSelected();
			} else if (sid == R.id.spSum) {
				String sum = my.get_ctrl_val(spSum, "", aSum);
				m_db.set_sys_var(my.SYS_NAME, "p_sum", sum, true);
				m_map.put("p_sum", sum);
			} else if (sid != R.id.spGroupType && sid != R.id.spAnyItem) {
				return;
			}

			if (!btnAdvQuery.isChecked())
				btnQuery.performClick();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	// Long press on a row of the standard list: the row is taken as in onContextItemSelected,
	// kept in m_map_quick_action with the table it belongs to, and the quick action menu is
	// opened on it.
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@SuppressWarnings("unchecked")
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (!m_style.equals("0")) return false;

			long packedPos = elvData.getExpandableListPosition(position);
			int type = ExpandableListView.getPackedPositionType(packedPos);
			int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
			String app_id = m_app_id;
			Map<String, String> data;

			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				// In APP_ITEM a group row is a category.
				if (m_app_id.equals("APP_ITEM")) app_id = "APP_CAT";
				data = (Map<String, String>) adpData.getGroup(groupPos);
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				data = (Map<String, String>) adpData.getChild(groupPos, ExpandableListView.getPackedPositionChild(packedPos));
				// As in childListener, an item's group gives its category.
				if (m_app_id.equals("APP_ITEM")) {
					String cat_sn = ((Map<String, String>) adpData.getGroup(groupPos)).get("SN");
					m_cat_id = (cat_sn == null || cat_sn.equals("")) ? 0 : Integer.parseInt(cat_sn);
				}
			} else {
				return false;
			}
			if (data == null) return false;

			if (m_app_id.equals("ERM_ACM")) {
				m_cur_app_id = data.get("A_TYPE");
				if (m_cur_app_id == null) m_cur_app_id = "ERM_DATA";
				app_id = m_cur_app_id;
			}
			if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM")) m_date = data.get("MNY_DATE");

			m_map_quick_action.clear();
			m_map_quick_action.putAll(data);
			m_map_quick_action.put("table", app_id);

			openQuickAction(view);
			return true;
		}
	};

	// Runs the quick action chosen for the long-pressed row with the class's own handlers: the
	// forms through open_form, delete through del_data, sort as onContextItemSelected does, and
	// the account's expense query through the report menu.
	QuickAction.OnActionItemClickListener actionItemClickListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(int id) {
			String app_id = my.get_map_val(m_map_quick_action, "table", m_app_id);

			if (id == R.string.cancel) {
				mQuickAction.dismiss();
				return;
			}
			if (id == R.string.add) {
				// An item cannot be added without a category.
				if (app_id.equals("APP_ITEM") && m_cat_id == 0) {
					my.show_toast(query.this, getString(R.string.pls_add_cat), 0);
					return;
				}
				open_form(app_id, "add");
				return;
			}

			// openQuickAction offers the other actions only for a row with an SN.
			m_sn = Integer.parseInt(my.get_map_val(m_map_quick_action, "SN", "0"));

			if (id == R.string.view) open_form(app_id, "view");
			if (id == R.string.upd) open_form(app_id, "upd");
			if (id == R.string.copy) open_form(app_id, "copy");
			if (id == R.string.del) del_data(app_id);
			if (id == R.string.suspend) {
				m_db.db.execSQL("update " + app_id + " set is_active = 'S', upd_time = " + mydb.g_datetime_now + " where sn = ?", new Object[] { m_sn });
				m_is_data_revised = true;
				init_data(true);
			}
			if (id == R.string.sort) {
				Map<String, String> data = new HashMap<String, String>(m_map_quick_action);
				data.put("app_id", app_id.equals("APP_FIELD") ? String.valueOf(m_item_id) : my.get_ctrl_val(spCatApp, "", aCatApp));
				data.put("cat_id", String.valueOf(m_cat_id));
				data.put("mode", "add");
				DragNDropListActivity.set_map(data);
				m_obj.setClass(query.this, DragNDropListActivity.class);
				startActivityForResult(m_obj, 1010);
			}
			if (id == R.string.qry_erm_data) {
				// ACM_INFO row: the report menu's expense entry filters by the account in m_sn.
				Map<String, String> map = new HashMap<String, String>();
				map.put("SN", String.valueOf(R.string.erm_data));
				mRptMenuListener.valueCompleted(map);
			}
		}
	};

	// Year buttons of the month popup only select the year (shown on btnDate and highlighted);
	// the period is queried when a month or the complete button is pressed.
	View.OnClickListener yearListener = new View.OnClickListener() {
		public void onClick(View v) {
			my.my_vibrate(query.this);

			m_year = (String) v.getTag();
			btnDate.setText(m_year + "-" + m_month);

			RelativeLayout rl = (RelativeLayout) m_pop_month_view.findViewById(R.id.rlMonth);
			for (int i = 0; i < rl.getChildCount(); i++) {
				Button btn = (Button) rl.getChildAt(i);
				// Year tags have four digits; month tags are "-1" and "01" to "12".
				if (((String) btn.getTag()).length() != 4) continue;

				boolean sel = btn == v;
				btn.setTextColor(my.get_color(query.this, sel ? R.color.font_blue : R.color.font));
				btn.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
				btn.setBackgroundDrawable(getResources().getDrawable(sel ? R.drawable.back_btn_sel : R.drawable.back_btn));
			}
		}
	};

	// A month button ("-1" is the whole year) queries that period of m_year at once and closes
	// the popup.
	View.OnClickListener monthListener = new View.OnClickListener() {
		public void onClick(View v) {
			my.my_vibrate(query.this);

			m_month = (String) v.getTag();
			date_query(true);
			m_pop_month.dismiss();
		}
	};

	// A calendar cell carries its date in the tag ("yyyy-MM-dd", with ":price" on the amount
	// row); tapping it lists that day's records in the standard style. Week name and total cells
	// have an empty tag.
	View.OnClickListener funcListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag == null || tag.equals("")) return;

			my.my_vibrate(query.this);
			v.setBackgroundColor(my.get_color(query.this, R.color.r2));

			m_date_s = tag.split(":")[0];
			m_date_e = m_date_s;
			set_dates();
			cbDate.setChecked(true);

			m_style = "0";
			my.set_ctrl_val(spShowType, m_style, aShowType);
			btnToggleCald.setChecked(false);
			my.set_togglebtn_color(query.this, btnToggleCald);
			btnQuery.performClick();
		}
	};


	// any sql
	private String sql;	
	private boolean m_is_init = true;

	private data_pick.OnValueCompletedListener mRptMenuListener = new data_pick.OnValueCompletedListener() {
		@Override
		public void valueCompleted(Map<String, String> result) {
			// SN carries a string resource id of the chosen menu entry; a missing SN gives 0,
			// which matches no branch, so nothing happens.
			int m = Integer.parseInt(my.get_map_val(result, "SN", "0"));			
			
			if (m == R.string.erm_data || m == R.string.erm_acm) { // ERM_DATA, ERM_ACM
				my.show_progress(query.this, getString(R.string.loading), true);
				m_is_init = true;
				// m_map is static and shared by every instance, so earlier filters are wiped here;
				// the other branches keep whatever keys are already in it.
				m_map.clear();				
				
				if (m == R.string.erm_data)	m_map.put("app_id", "ERM_DATA"); // ERM_DATA
				else m_map.put("app_id", "ERM_ACM"); // ERM_ACM
				
				// Filters default to "0"; at most one is then replaced by the current record's sn,
				// depending on which screen is open.
				m_map.put("p_acc_id", "0");
				m_map.put("p_cat_id", "0");
				m_map.put("p_item_id", "0");
				
				if (m_app_id.equals("ACM_INFO")) {					
					m_map.put("p_acc_id", Integer.toString(m_sn)); 					
				} else if (m_app_id.equals("APP_CAT")) {
					m_map.put("p_cat_id", Integer.toString(m_sn)); 										
				} else if (m_app_id.equals("APP_ITEM")) {					
					m_map.put("p_item_id", Integer.toString(m_sn)); 										
				} else if (m_app_id.equals("ACM_DATA")) {
					// take the source account of the current record
					sql = "select * from ACM_DATA where sn = '" + m_sn + "' ";
					Cursor c = m_db.mydb_query(sql);
					if (c.moveToFirst()) {
						m_map.put("acc_id", m_db.get_data(c, "ACC_ID_SRC"));
					}
					else {
						m_map.put("acc_id", "0"); 					
					}
					m_db.mydb_close_cursor(c);										
				}

				init_data(true);
			}	else if (m == R.string.acm_data) { // ACM_DATA
				my.show_progress(query.this, getString(R.string.loading), true);
				// No clear here, so earlier filter keys stay in m_map.
				m_map.put("app_id", "ACM_DATA");

				if (m_app_id.equals("ACM_INFO")) {
					m_map.put("p_acc_id", Integer.toString(m_sn)); 
				}
					
				init_data(true);
			} else if (m == R.string.acm_info) { // ACM_INFO
				my.show_progress(query.this, getString(R.string.loading), true);
				m_map.put("app_id", "ACM_INFO");
				init_data(true);
			} else if (m == R.string.app_cat) { // APP_CAT
				my.show_progress(query.this, getString(R.string.loading), true);
				m_map.put("app_id", "APP_CAT");
				init_data(true);
			} else if (m == R.string.app_stock) { // APP_STOCK
				my.show_progress(query.this, getString(R.string.loading), true);
				m_map.put("app_id", "APP_STOCK");
				init_data(true);
			} else if (m == R.string.app_cury) { // APP_CURY
				my.show_progress(query.this, getString(R.string.loading), true);
				m_map.put("app_id", "APP_CURY");
				init_data(true);
			} else if (m == R.string.qry_analysis) { // QRY_ANALYSIS
				my.show_progress(query.this, getString(R.string.loading), true);
				m_map.put("app_id", "QRY_ANALYSIS");
				fill_sum_type();
				init_data(true);
			}
		}

	};
    /**
     * One static Intent is shared by every launch from this screen, so each launch calls setClass
     * before starting it.
     * A single static Intent is shared by every open_form call. Only its target class is changed
     * here; the form's data goes through each class's static set_map instead of extras.
     */
    private static final Intent m_obj = new Intent();
    // controls data
    private String[][] aCatApp;
    private ProgressDialog pd;
    // controls
    private Spinner spCatApp;
    private Map<String, Double> m_card_paid = new HashMap<>();

    // Dispatches the picked menu entry; its string resource id comes in "SN"
    private data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener(){
		public void valueCompleted(Map<String,String> tValues) {
			// A missing "SN" becomes 0, which matches no branch; a non-numeric value makes
			// parseInt throw.
			int sn = Integer.parseInt( my.get_map_val( tValues, "SN", "0" ) );
			Handler h = new Handler();
			
			Map<String,String> map = new HashMap<String,String>();
			// This local copy lets a branch swap in m_cur_app_id for ERM_ACM lists without
			// changing m_app_id itself.
			String my_app_id = m_app_id;
			
			// The branches are separate ifs, but resource ids are distinct, so a given sn enters
			// at most one of them.
			if( sn == R.string.next_page )
			{
				do_query_step( 1 );
			}
			if( sn == R.string.cald_pick )
			{
				btnToggleCald.performClick();
			}
			
			if( sn == R.string.upd_inv_data )
			{
				upd_inv_data();
			}
			if( sn == R.string.clear_inv_data || sn == R.string.clear_barcode )
			{
				// m_sn of 0 means no row is selected; every action that needs a row stops here
				// with a toast.
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				
				// The final copy lets the click listener below tell the two menu entries apart.
				final int id = sn;
				String title = getString(sn);
				AlertDialog.Builder builder = new AlertDialog.Builder( query.this );
				// The confirmation shows the current barcode and detail text; if the row is not
				// found, only the title is shown.
				sql = "select * from ERM_DATA where sn = '"+ m_sn +"' ";
				Cursor cr = m_db.mydb_query( sql );
				if( cr.moveToFirst() )
				{
					String inv_raw = m_db.get_data( cr, "INV_RAW" );
					String inv_detail = m_db.get_data( cr, "INV_DETAIL" );
					title += "\n["+ getString( R.string.inv_barcode ) +"]\n"+ inv_raw;
					title += "\n["+ getString( R.string.inv_detail ) +"]\n"+ inv_detail;
				}
				m_db.mydb_close_cursor( cr );
				builder.setMessage( title );
				builder.setPositiveButton( getString(R.string.yes) , new DialogInterface.OnClickListener(){
				public void onClick( DialogInterface dialog, int which ){
					// The listener reads m_sn when the button is pressed, not when the dialog was
					// built. The detail is always cleared, and the raw barcode only for
					// clear_barcode.
					sql = "update ERM_DATA set ";
					sql += "upd_time = " + mydb.g_datetime_now + " ";
					sql += ", inv_detail = '' ";
					
					if( id == R.string.clear_barcode )
					sql += ", inv_raw = '' ";
					
					sql += "where sn = '"+ m_sn +"' ";
					m_db.mydb_exec( sql );
					my.show_toast( query.this, getString( R.string.upd_comp ), 0 );
				}
				});
				builder.setNegativeButton( getString(R.string.no) , null );
				builder.show();
				
			}
			
			if( sn == R.string.com_config )
			{
				show_popup();
			}
			if( sn == R.string.chart_config )
			{
				show_popup_chart();
			}
			if( sn == R.string.query )
			{
				btnQuery.performClick();
			}
			if( sn == R.string.calculator )
			{
				my.show_calculator( query.this );
			}
			if( sn == R.string.exit )
			{
				exit();
			}
			if( sn == R.string.adv_query )
			{
				btnAdvQuery.performClick();
			}
			if( sn == R.string.export )
			{
				export_data();
			}
			if( sn == R.string.save_chart )
			{
				save_chart();
			}
			if( sn == R.string.tpl_list )
			{
				show_template();
			}
			if( sn == R.string.save2tpl )
			{
				save_template();
			}

			if( sn == R.string.clear_filter )
			{
				my.show_progress( query.this, getString(R.string.loading), true );
				Runnable r = new Runnable() {
				public void run() {
					clear_query();
				}};
				// clear_query is posted rather than called, so this callback returns and the
				// progress dialog can appear before the work starts.
				h = new Handler();
				h.postDelayed( r, 100 );
			}
			
			if( sn == R.string.fix_rev_price )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				fix_exp_rev_price( false );
			}
			if( sn == R.string.fix_exp_price )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				fix_exp_rev_price( true );
			}
			if( sn == R.string.fix_acm_price )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				fix_acm_price();
			}
			if( sn == R.string.upd_sum_price )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				// Key "C" of the summary map holds the account balance; "0" is used when it is
				// absent.
				map = my.get_erm_acm_sum( String.valueOf(m_sn) );
				String xstr = getString(R.string.sum_price_hint)
							 +"\n"+ getString(R.string.acc_balance) +": "+ my.my_num_fmt( Double.parseDouble( my.get_map_val(map,"C","0") ) );
				xstr += "\n"+ get_qry_sum_price( String.valueOf( m_sn ) );
				// The sum text carries HTML line breaks, and an AlertDialog message is plain text,
				// so they become newlines.
				xstr = xstr.replaceAll( "<br />", "\n" );
				AlertDialog.Builder builder = new AlertDialog.Builder( query.this );
				builder.setMessage( xstr );
				builder.setPositiveButton( getString(R.string.yes) , new DialogInterface.OnClickListener(){
				public void onClick( DialogInterface dialog, int which ){
					upd_acm_price( String.valueOf( m_sn ) );
				}
				});
				builder.setNegativeButton( getString(R.string.no) , null );
				builder.show();
			}
			if( sn == R.string.reports )
			{
				init_menu( 1002 );
			}
			if( sn == R.string.sort_data )
			{
				btnSort.toggle();
				my.set_togglebtn_color( query.this, btnSort );
				sorting();
			}
			if( sn == R.string.sort )
			{
				// An item list with no category selected sorts the categories instead.
				if( my_app_id.equals("APP_ITEM") && m_cat_id == 0 )
				{
					my_app_id = "APP_CAT";
				}
				
				map.put( "table", my_app_id );
				// Fields are sorted within the current item; other tables are sorted by the app
				// chosen in the spinner.
				map.put( "app_id", ( my_app_id.equals("APP_FIELD") ) ? String.valueOf( m_item_id ) : my.get_ctrl_val( spCatApp, "", aCatApp ) );
				map.put( "cat_id", String.valueOf( m_cat_id ) );
				map.put( "mode", "add" );
				
				DragNDropListActivity.set_map( map );
				m_obj.setClass( query.this, DragNDropListActivity.class ); 
				startActivityForResult( m_obj, 1010 );
			}
			if( sn == R.string.chart )
			{
				btnChart.performClick();
			}
			if( sn == R.string.app_cat )
			{
				// These three branches rewrite the shared m_map and rebuild the list through
				// init_data(true).
				m_map.put( "app_id", "APP_CAT" );
				m_map.put( "cat_id", Integer.toString( m_cat_id ) );
				m_map.put( "item_id", Integer.toString( m_item_id ) );
				
				init_data( true );
			}
			if( sn == R.string.app_item )
			{
				m_map.put( "app_id", "APP_ITEM" );
				// The selected row becomes the category only when the list being shown is
				// categories.
				if( m_app_id.equals( "APP_CAT" ) )
					m_map.put( "cat_id", Integer.toString( m_sn ) );
				
				m_map.put( "item_id", Integer.toString( m_item_id ) );
				
				init_data( true );
			}
			if( sn == R.string.app_field )
			{
				m_map.put( "app_id", "APP_FIELD" );
				m_map.put( "cat_id", Integer.toString( m_cat_id ) );
				if( m_app_id.equals( "APP_ITEM" ) )
					m_map.put( "item_id", Integer.toString( m_sn ) );
				
				init_data( true );
			}
			
			if( sn == R.string.send_data )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				
				qry_send_mail();
			}
			
			if( sn == R.string.add )
			{
				// With style "0", an item can only be added under a category. The category is read
				// from the selected row, and 0 or empty aborts the add.
				if( m_app_id.equals("APP_ITEM") && m_style.equals("0") )
				{
					String cat_id = m_db.get_sql_val( "select cat_id from "+ m_app_id +" where sn = "+ m_sn +" " );
					if( cat_id == null || cat_id.equals("") )
					cat_id = "0";
					
					if( cat_id.equals("0") )
					{
						String err = getString( R.string.pls_select ) +": "+ getString( R.string.catalog );
						my.show_toast( query.this, err, 0 );
						return;
					}
					else
					m_cat_id = Integer.parseInt( cat_id );
				}
				
				// ERM_ACM lists do not edit their own table; the form opens on m_cur_app_id, which
				// is ERM_DATA by default.
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				open_form( my_app_id, "add" );
			}
			
			if( sn == R.string.upd )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				if( m_app_id.equals("APP_ITEM") )
				{
					String cat_id = m_db.get_sql_val( "select cat_id from "+ m_app_id +" where sn = "+ m_sn +" " );
					if( cat_id == null || cat_id.equals("") )
					cat_id = "0";
					
					m_cat_id = Integer.parseInt( cat_id );
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				open_form( my_app_id, "upd" );
			}
			
			if( sn == R.string.erm_split_data )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				sql = "select IS_ACTIVE from "+ my_app_id +" where sn = '"+ m_sn +"' ";
				String is_active = m_db.get_sql_val( sql );
				// A row marked "L" stands for a split part. The selection moves to the row named
				// in INV_RSN, and an empty value gives 0. This overwrites m_sn itself.
				if( is_active.equals("L") )
				{
					sql = "select INV_RSN from "+ my_app_id +" where sn = '"+ m_sn +"' ";
					String inv_rsn = m_db.get_sql_val( sql );
					if( inv_rsn.equals("") ) inv_rsn = "0";
					m_sn = Integer.parseInt( inv_rsn );
				}
				
				// Template "L" and the resolved sn tell init_data to list the split data of that
				// row.
				m_template = "L";
				
				m_map.put( "app_id", m_app_id );
				m_map.put( "template", m_template );
				m_map.put( "sn", String.valueOf(m_sn) );
				init_data( true );
			}
			
			if( sn == R.string.erm_split )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				sql = "select IS_ACTIVE from "+ my_app_id +" where sn = '"+ m_sn +"' ";
				String is_active = m_db.get_sql_val( sql );
				if( is_active.equals("L") )
				{
					sql = "select INV_RSN from "+ my_app_id +" where sn = '"+ m_sn +"' ";
					String inv_rsn = m_db.get_sql_val( sql );
					if( inv_rsn.equals("") ) inv_rsn = "0";
					m_sn = Integer.parseInt( inv_rsn );
				}
				open_form( my_app_id, "split" );
			}
			if( sn == R.string.split_del )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				trans_split_data( my_app_id );
			}
			if( sn == R.string.copy )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				if( m_app_id.equals("APP_ITEM") )
				{
					String cat_id = m_db.get_sql_val( "select cat_id from "+ m_app_id +" where sn = "+ m_sn +" " );
					if( cat_id == null || cat_id.equals("") )
					cat_id = "0";
					
					m_cat_id = Integer.parseInt( cat_id );
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				open_form( my_app_id, "copy" );
			}
			if( sn == R.string.view )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				if( m_app_id.equals("APP_ITEM") )
				{
					String cat_id = m_db.get_sql_val( "select cat_id from "+ m_app_id +" where sn = "+ m_sn +" " );
					if( cat_id == null || cat_id.equals("") )
					cat_id = "0";
					
					m_cat_id = Integer.parseInt( cat_id );
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				open_form( my_app_id, "view" );
			}
			if( sn == R.string.del )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				
				if( m_app_id.equals("ERM_ACM") )
					my_app_id = m_cur_app_id;
				
				del_data( my_app_id );
			}
			if( sn == R.string.erm_cart )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				my.show_progress( query.this, getString(R.string.loading), true );
				map.put( "app_id", "ERM_CART" );
				map.put( "mode", "upd" );
				map.put( "sn", Integer.toString( m_sn ) );
				erm_cart.set_map( map );
				m_obj.setClass( query.this, erm_cart.class );
				startActivity( m_obj );
			}
			if( sn == R.string.batch_run )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				sql = "select IS_ACTIVE from "+ m_app_id +" where sn = '"+ m_sn +"' ";
				String is_active = m_db.get_sql_val( sql );
				// Rows marked "L" or "I" belong to a split and are refused for batch runs.
				if( is_active.equals("L") || is_active.equals("I") )
				{
					my.show_toast( query.this, getString(R.string.split_data_not_batch_run), 0 );
					return;
				}
				
				my.show_progress( query.this, getString(R.string.loading), true );
				map.put( "app_id", my_app_id );
				map.put( "mode", "upd" );
				map.put( "sn", Integer.toString( m_sn ) );
				batch_run.set_map( map );
				m_obj.setClass( query.this, batch_run.class );
				startActivityForResult( m_obj, 1010 );
			}
			if( sn == R.string.map )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
	        	my.show_progress( query.this, getString(R.string.loading), true );
	            // Both stay empty if the row is not found.
	            String lat = "", lng = "";
	            sql  = "select * ";
	            sql += "from "+ m_app_id +" ";
	            sql += "where sn = '"+ m_sn +"' ";
	            Cursor cr = m_db.mydb_query( sql );
	            if( cr.moveToFirst() )
	            {
	            	lat = m_db.get_data( cr, "MAP_LAT" );
	            	lng = m_db.get_data( cr, "MAP_LNG" );
	            }
	            m_db.mydb_close_cursor( cr );
	            
	            map.put( "app_id", "ERM_DATA" );
	            map.put( "mode", "view" );
	            map.put( "MAP_LAT", lat );
	            map.put( "MAP_LNG", lng );
	            maps.set_map( map );
	            m_obj.setClass( query.this, maps.class );
	            
				Runnable r = new Runnable() {
				public void run() {
					startActivityForResult( m_obj, 1005 );
				}};
				r.run();
			}
			if( sn == R.string.config )
			{
				map.put( "conf_id", "conf_misc" );
				conf_mgt.set_map( map );
				m_obj.setClass( query.this, conf_mgt.class );
				
				Runnable r = new Runnable() {
				public void run() {
					startActivityForResult( m_obj, 1012 );
				}};
				my.show_progress( query.this, getString(R.string.loading), true );
				h = new Handler();
				// Starting conf_mgt waits 500 ms, after the progress dialog is shown.
				h.postDelayed( r, 500 );
			}
			if( sn == R.string.sync )
			{
				if( ! m_app_id.equals("APP_CURY") )
				{
					m_obj.setClass( query.this, sync.class );
					startActivity( m_obj );
				}
				else
				{
					my.show_progress( query.this, getString(R.string.loading), true );
					Runnable r = new Runnable() {
						public void run() {
							sync_data();
						}};
					h.postDelayed( r, 500 );
				}
			}
			if( sn == R.string.card_paid_to_acm_data )
			{
				if( m_sn == 0 )
				{
					my.show_toast( query.this, getString(R.string.pls_select), 0 );
					return;
				}
				String ssn = String.valueOf(m_sn);
				map.put( "mode", "add" );
				map.put( "sn", ssn );
				// The price comes from m_card_paid, keyed by the row sn as a string.
				map.put( "price", my.my_num_fmt( m_card_paid.get( ssn ).doubleValue() ) );
				acm_data.set_map( map );
				m_obj.setClass( query.this, acm_data.class );
				startActivityForResult( m_obj, 1010 );
			}			
			if( sn == R.string.img_pick )
			{
				if( m_sn == 0 )
				{
				    my.show_toast( query.this, getString(R.string.pls_select), 0 );
				    return;
				}
				my.show_progress( query.this, getString(R.string.loading), true );
				// The later put of "app_id" overwrites the earlier one, so img_pick receives this
				// code rather than the table name.
				String app_id = ( m_app_id.equals("ACM_DATA") ) ? "4" : "36";
       
				map.put( "app_id", m_app_id );
				map.put( "mode", "view" );
				map.put( "app_id", app_id );
				map.put( "data_sn", Integer.toString( m_sn ) );
	
				img_pick.set_map( map );
				m_obj.setClass( query.this, img_pick.class );
				startActivityForResult( m_obj, 3001 );
			}
		}
    };
    
    /**
     * m_cur indexes m_run, m_total is the number of steps, and m_inv_ok counts steps that passed.
     * These counters are shared with the per-record runners. m_inv_ok starts at the total number
     * of records.
     */
    private int m_cur = 0, m_total = 0, m_inv_ok = 0;
    private boolean m_is_cancel = false;
    private Thread[] m_run;
    // what: 0 = finished, 1 = show progress, 3 = next step, 4 = no data found
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg ) {
            super.handleMessage(msg);

            switch( msg.what ){
            // Each step reports with message 3. The next step then runs synchronously on this
            // handler's thread. After the last one, message 0 ends the run.
            case 3:
            	m_cur++;
            	if( m_is_cancel )
            	{
            		// On cancel, any step still posted to this handler is removed and no further
            		// step is started.
            		for( int i = 0; i < m_run.length; i++ )
            		mHandler.removeCallbacks( m_run[i] );
            	}
            	else
                {
            		if( m_cur >= m_total )
            		mHandler.sendEmptyMessage( 0 ); // Finished
            		else
            		m_run[ m_cur ].run();
                }
            	break;
            
            case 1:
            	// pd must already exist here, because this case does not check it for null.
            	// Cancelling resets m_cur so a later run starts from the first step.
            	if( m_is_cancel )
            	{
            		if( m_is_cancel )
            		my.show_toast( query.this, getString(R.string.usr_cancel), 0, Gravity.CENTER );
            		
            		m_cur = 0;
            		pd.dismiss();
            	}
            	else
            	{
                    // Example: m_cur 0 and m_total 4 give "1/4 (25%)". The percentage uses integer
                    // division, and m_total must be positive.
                    String message = getString(R.string.loading) +"\n"+ ( m_cur + 1 ) +"/"+ m_total +" ("+ ( ( ( m_cur + 1 ) * 100 ) / m_total ) +"%)";
                    pd.setMessage( message );
                    pd.show();
            	}
            	break;
            	
            case 0:
            	if( pd != null ) pd.dismiss();
            	String str = getString(R.string.upd_comp) +"\n"+ getString(R.string.total) +": "+ m_total;
            	str += " "+ getString(R.string.pass) +": "+  m_inv_ok;
            	// Every step that did not pass counts as a failure, so pass plus fail always
            	// equals the total.
            	str += " "+ getString(R.string.fail) +": "+  ( m_total - m_inv_ok );
            	my.show_toast( query.this, str, 1 );
            	// The list is reloaded so it shows the rows the run updated.
            	init_data( true );
            	break;
            	
            case 4:
            	if( pd != null ) pd.dismiss();
        		my.show_toast( query.this, getString(R.string.no_data_found), 0 );
            	break;
            }
        }
    };
    private String m_cat_app_id;
    private CheckBox cbDate;
    private TextView tvSum, title;

    private TableLayout m_tab;
    private int m_year_s, m_month_s, m_day_s, m_year_e, m_month_e, m_day_e;
    private DatePicker m_dp_s, m_dp_e;

    // controls data
    private String[][] aType;

    private String m_qry_full = "";
    /**
     * "%" is the default for each filter and stands for no restriction on that field until a
     * stored filter replaces it.
     */
    private String m_pre_item_id = "%";
    private boolean m_is_data_revised = false;
    private static boolean m_fail;

    // default chart to pie
    private String m_chart_type = "pie";
    // -- Query analysis --
    private int m_width = 0;

    /**
     * These flags are static and shared by every instance. init reloads them from config on each
     * creation.
     */
    // false: the project list is not filled (m_is_project)
    // calculate for current project (m_is_project)
    private static boolean m_show_is_count = false, m_is_show_rate = false, m_is_project = false;
    private static boolean m_is_show_type = false;
    // show_split
    private static boolean m_is_show_split = false;

    private static int m_hilicolor;
    private static View m_hint_view = null;

    private GestureDetector m_gesture = null;
    private boolean m_ges_func = false;

    /**
     * Cancelling the progress dialog only raises m_is_cancel; any running work must check that
     * flag to stop.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface di) {
            m_is_cancel = true;
        }
    };

    // m_date_sel 0: start date; 1: end date
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            // Only 0 and 1 are handled; any other m_date_sel value leaves both dates unchanged.
            if (m_date_sel == 0) {
                m_dp_s = picker;
                m_year_s = year;
                m_month_s = month;
                m_day_s = day;
                // DatePicker months are zero-based, hence the +1. Month 0 with day 5 formats as
                // "01" and "05".
                m_date_s = String.format("%04d", m_year_s) + "-"
                        + String.format("%02d", m_month_s + 1) + "-"
                        + String.format("%02d", m_day_s);
                tvDateS.setText(m_date_s);
                // The date is stored as a P_ system var so the next init restores it into the map.
                m_db.set_sys_var(my.SYS_NAME, "p_date_s", m_date_s, true);
            } else if (m_date_sel == 1) {
                m_dp_e = picker;
                m_year_e = year;
                m_month_e = month;
                m_day_e = day;
                m_date_e = String.format("%04d", m_year_e) + "-"
                        + String.format("%02d", m_month_e + 1) + "-"
                        + String.format("%02d", m_day_e);
                tvDateE.setText(m_date_e);
                m_db.set_sys_var(my.SYS_NAME, "p_date_e", m_date_e, true);
            }
        }
    };

    private ArrayList<Point> m_pts = new ArrayList<>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // Hides the progress indicator once init has finished building the screen.
        my.show_progress(query.this, "", false);
    }

    /**
     * init reads app_id, template and filters from this map and writes restored filters back into
     * it. It must be set before the activity is created.
     */
    public static void set_map (Map<String, String> map) {
        m_map = map;
    }

    public void onUserInteraction() {
        super.onUserInteraction();
        // Reset the idle timer.
        my.reset_timer();
    }

    public void onBackPressed() {

        // The field list returns to the item list by rewriting app_id in the shared map and
        // reloading instead of finishing.
        if (m_app_id.equals("APP_FIELD") ) {
            m_map.put("app_id", "APP_ITEM");
            init_data(true);
            return;
        }

        // Template L returns to template T by reloading in place.
        if (m_template.equals("L")) {
            m_template = "T";
            init_data(true);
            return;
        }

        if (m_is_query_back) {
            // With query back enabled, Back steps to the previous query. The screen exits only
            // when do_query_step reports there is no step to go back to.
            if (!do_query_step(-1)) {
                exit();
            }
            return;
        }

        // Chart
        if (btnChart.isChecked()) {
            my.show_progress(query.this, getString(R.string.loading), true);
            // The sum spinner is reset to "0" before the chart button is clicked again. That later
            // click turns chart mode off and shows the table again.
            my.set_ctrl_val(spSum, "0", aSum);
            Runnable reclick = new Runnable() {
                public void run() {
                    btnChart.performClick();
                }
            };
            // The re-click is posted 100 ms later instead of called directly, so it runs after
            // this key event has finished.
            Handler h = new Handler();
            h.postDelayed(reclick, 100);
            return;
        } 

        dordetec.g_shortcut = false;
        exit();
    }

    /**
     * Each call closes one layer only: the config popup, then the advanced query panel, then the
     * chart popup. Only when none is open are the filters cleared and the activity finished.
     */
    public void exit() {
        if ((m_pop_conf != null) && (m_pop_conf.isShowing())) {
            m_pop_conf.dismiss();
            return;
        }

        if (btnAdvQuery.isChecked()) {
            btnAdvQuery.toggle();
            toggle_query();

            my.set_togglebtn_color(this, btnAdvQuery);

            return;
        }

        if (m_chart_ctrl != null) {
            if ((m_pop != null) && (m_pop.isShowing())) {
                m_pop.dismiss();
                return;
            }
        }

        // When is_temp is F, all filter vars are cleared. Otherwise only sum and dates are reset,
        // and the other filters are kept for the next query. p_query is cleared in both cases.
        if (my.get_conf("is_temp", "F").equals("F")) {
            clear_sys_vars();
        } else {
            m_db.set_sys_var(my.SYS_NAME, "p_sum", "", true);
            m_db.set_sys_var(my.SYS_NAME, "p_date_s", "", true);
            m_db.set_sys_var(my.SYS_NAME, "p_date_e", "", true);
        }
        m_db.set_sys_var(my.SYS_NAME, "p_query", "", true);

        // -1 is Activity.RESULT_OK. The caller sees OK only when data was revised here.
        if (m_is_data_revised) setResult(-1);
        finish();
    }

    private void dismiss_popup() {
        if (m_chart_ctrl != null) {
            if ((m_pop != null) && (m_pop.isShowing())) {
                m_pop.dismiss();
            }
        }
    }

    private void init() {
        m_fail = false;

        // Without a database nothing else is set up; the activity finishes immediately.
        m_db = dordetec.db;
        if (m_db == null) {
            finish(); return;
        }

        if (my.is_portrait) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_style = my.get_conf("qry_style", "0");
        m_qry_full = my.get_conf("qry_full", "F");

        m_app_id = my.get_map_val(m_map, "app_id", "");
        m_template = my.get_map_val(m_map, "template", "T");
        m_cat_app_id = my.get_map_val(m_map, "cat_app_id", "");
        m_date = "";

        if (m_cat_app_id.equals("")) {
            m_cat_app_id = my.CAT_APP_ID_ERM;
        }

        m_show_is_count = my.get_conf("show_is_count", "F").equals("T");
        m_is_show_rate = my.get_conf("is_show_rate", "T").equals("T");
        m_is_project = my.get_conf("is_project", "T").equals("T");
        m_is_show_type = my.get_conf("is_show_type", "F").equals("T");
        m_is_query_back = my.get_conf("is_query_back", "F").equals("T");
        m_is_show_split = my.get_conf("is_show_split", "F").equals("T");
        m_chart_type = my.get_conf("def_chart_type", "pie");

        m_width = my.get_display_width(this);
        // hili_color must hold an integer string, otherwise parseInt throws.
        m_hilicolor = Integer.parseInt(my.get_conf("hili_color", "2131099652"));

        setContentView(R.layout.query);

        // its value S: single; M: multiple
        if (my.get_conf("is_multi_choice", "F").equals("F")) {
            m_multi_choice_mode = "S";
        } else {
            m_multi_choice_mode = "M";
        }

        // check if any filter var stored in sys_info
        sql = "select * from SYS_INFO ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
        sql += "and var_name like 'P_%' ";
        Cursor cur = m_db.mydb_query(sql);
        while (cur.moveToNext()) {
            String k = m_db.get_data(cur, "VAR_NAME").toLowerCase();
            String v = m_db.get_data(cur, "VAR_VALUE");

            // p_sum is restored only for ERM_DATA without template P and for QRY_ANALYSIS. Every
            // other app id and template combination skips it.
            if ((k.equalsIgnoreCase("p_sum")) && ((!m_app_id.equals("ERM_DATA") && !m_app_id.equals("QRY_ANALYSIS"))
                    || (m_app_id.equals("ERM_DATA") && m_template.equals("P"))
                    || (m_app_id.equals("ERM_ACM") && m_template.equals("P")))) {
                continue;
            }
            // Empty stored values are not copied, so the map keeps its own value or the caller's
            // default.
            if (v.equals("")) continue;
            m_map.put(k, v);

            if (k.equalsIgnoreCase("p_acc")) m_pre_acc_id = v;
            if (k.equalsIgnoreCase("p_acc_in")) m_pre_acc_in_id = v;
            if (k.equalsIgnoreCase("p_project")) m_pre_project_id = v;
            if (k.equalsIgnoreCase("p_cat")) m_pre_cat_id = v;
            if (k.equalsIgnoreCase("p_item")) m_pre_item_id = v;
        }
        m_db.mydb_close_cursor(cur);

        // controls
        title = (TextView)findViewById(R.id.title);

        btnQuery = (ImageView)findViewById(R.id.btnQuery);
        btnQrySel = (ImageView)findViewById(R.id.btnQrySel);
        btnAdvQuery = (ToggleButton)findViewById(R.id.btnAdvQuery);
        btnToggleLV = (ToggleButton)findViewById(R.id.btnToggleLV);
        btnSort = (ToggleButton)findViewById(R.id.btnSort);
        btnToggleCard = (ToggleButton)findViewById(R.id.btnToggleCard);
        btnToggleCald = (ToggleButton)findViewById(R.id.btnToggleCald);
        btnToggleSum = (ToggleButton)findViewById(R.id.btnToggleSum);
        btnChart = (ToggleButton)findViewById(R.id.btnChart);
        btnChartClick = (ToggleButton)findViewById(R.id.btnChartClick);
        btnZoom = (ImageView)findViewById(R.id.btnZoom);
        btnZoomIn = (ImageView)findViewById(R.id.btnZoomIn);
        btnZoomOut = (ImageView)findViewById(R.id.btnZoomOut);
        btnChartLabel = (ImageView)findViewById(R.id.btnChartLabel);
        btnDate = (Button)findViewById(R.id.btnDate);
        btnLast = (Button)findViewById(R.id.btnLast);
        btnNext = (Button)findViewById(R.id.btnNext);

        tvDateS = (TextView)findViewById(R.id.tvDateS);
        tvDateE = (TextView)findViewById(R.id.tvDateE);
        tvSum = (TextView)findViewById(R.id.lSum);
        txtQuery = (EditText)findViewById(R.id.txtQuery);

        spShowType = (Spinner)findViewById(R.id.spShowType);
        spGroupType = (Spinner)findViewById(R.id.spGroupType);
        spType = (Spinner)findViewById(R.id.spType);
        spCat = (Spinner)findViewById(R.id.spCat);
        spItem = (Spinner)findViewById(R.id.spItem);
        spAcc = (Spinner)findViewById(R.id.spAcc);
        spAccIn = (Spinner)findViewById(R.id.spAccIn);
        spSum = (Spinner)findViewById(R.id.spSum);
        spStock = (Spinner)findViewById(R.id.spStock);
        spCury = (Spinner)findViewById(R.id.spCury);
        spCuryAcc = (Spinner)findViewById(R.id.spCuryAcc);
        spCatApp = (Spinner)findViewById(R.id.spCatApp);
        spAnyItem = (Spinner)findViewById(R.id.spAnyItem);
        spProject = (Spinner)findViewById(R.id.spProject);

        m_tab = (TableLayout)findViewById(R.id.tableQuery);

        cbDate = (CheckBox)findViewById(R.id.cbDate);
        btnAcc = (Button)findViewById(R.id.btnAcc);
        btnAccIn = (Button)findViewById(R.id.btnAccIn);
        btnCat = (Button)findViewById(R.id.btnCat);
        btnItem = (Button)findViewById(R.id.btnItem);
        btnProject = (Button)findViewById(R.id.btnProject);

        // events handler
        txtQuery.setOnKeyListener(keyListener);

        btnQuery.setOnClickListener(btnListener);
        btnQuery.setOnLongClickListener(longListener);
        btnQrySel.setOnClickListener(btnListener);
        btnAdvQuery.setOnClickListener(btnListener);
        tvDateS.setOnClickListener(btnListener);
        tvDateE.setOnClickListener(btnListener);
        tvSum.setOnClickListener(btnListener);
        btnToggleLV.setOnClickListener(btnListener);
        btnSort.setOnClickListener(btnListener);
        btnToggleCard.setOnClickListener(btnListener);
        btnToggleSum.setOnClickListener(btnListener);
        btnChartClick.setOnClickListener(btnListener);
        btnZoom.setOnClickListener(btnListener);
        btnZoomIn.setOnClickListener(btnListener);
        btnZoomOut.setOnClickListener(btnListener);
        btnChartLabel.setOnClickListener(btnListener);

        findViewById(R.id.btnCalculator).setOnClickListener(btnListener);
        findViewById(R.id.header).setOnClickListener(btnListener);
        findViewById(R.id.btnAdvComplete).setOnClickListener(btnListener);
        findViewById(R.id.btnAdvCancel).setOnClickListener(btnListener);

        btnAcc.setOnClickListener(btnListener);
        btnAccIn.setOnClickListener(btnListener);
        findViewById(R.id.btnMenu).setOnClickListener(btnListener);
        findViewById(R.id.btnSum).setOnClickListener(btnListener);
        findViewById(R.id.btnGroup).setOnClickListener(btnListener);
        findViewById(R.id.btnStockStatus).setOnClickListener(btnListener);
        btnProject.setOnClickListener(btnListener);
        findViewById(R.id.btnType).setOnClickListener(btnListener);
        findViewById(R.id.btnAnyItem).setOnClickListener(btnListener);
        findViewById(R.id.btnCury).setOnClickListener(btnListener);
        findViewById(R.id.btnCuryAcc).setOnClickListener(btnListener);
        btnCat.setOnClickListener(btnListener);
        btnItem.setOnClickListener(btnListener);
        cbDate.setOnClickListener(btnListener);

        btnChart.setOnClickListener(btnListener);
        btnChart.setOnLongClickListener(longListener);
        btnLast.setOnClickListener(btnListener);
        btnNext.setOnClickListener(btnListener);
        btnDate.setOnClickListener(btnListener);

        btnLast.setText("<");
        btnNext.setText(">");

        set_btns();

        // init data
        String bd = my.get_conf("bgt_day", "1");
        if (bd == null || bd.equals("")) bd = "1";

        // date
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        c.set(Calendar.YEAR, y);
        if (c.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(bd)) {
            c.set(Calendar.MONTH, m - 1);
        } else {
            c.set(Calendar.MONTH, m);
        }
        // Example: with bd 25 on the 10th of a month, the start is the 25th of the previous month.
        // A bd past the month's length, such as 31 in a 30-day month, rolls into the next month. A
        // non-numeric bd throws NumberFormatException.
        c.set(Calendar.DATE, Integer.parseInt(bd));

        Calendar c1 = (Calendar)c.clone();
        // The end date is one day before the next period starts. With a start on the 25th, the end
        // is the 24th of the following month.
        c1.add(Calendar.MONTH, 1); c1.add(Calendar.DATE, -1);

        // Stored dates are used only when p_date_s is non-empty. p_date_e then falls back to the
        // computed end if it was never stored.
        if (!my.get_map_val(m_map, "p_date_s", "").equals("")) {
            m_date_s = my.get_map_val(m_map, "p_date_s", my.my_date(c));
            m_date_e = my.get_map_val(m_map, "p_date_e", my.my_date(c1));
        } else {
            m_date_s = my.my_date(c);
            m_date_e = my.my_date(c1);
        }
        tvDateS.setText(m_date_s);
        tvDateE.setText(m_date_e);

        // The year, month and day fields always come from the computed period, even when the shown
        // dates were restored from the map.
        m_year_s = c.get(Calendar.YEAR);
        m_month_s = c.get(Calendar.MONTH);
        m_year_e = c1.get(Calendar.YEAR);
        m_month_e = c1.get(Calendar.MONTH);
        m_day_s = Integer.parseInt(bd);
        m_day_e = c1.get(Calendar.DATE);

        fill_date();
        fill_type();
        fill_sum_type();
        fill_cat();

        spType.setOnItemSelectedListener(spListener);
        spCat.setOnItemSelectedListener(spListener);
        spItem.setOnItemSelectedListener(spListener);
        spAccIn.setOnItemSelectedListener(spListener);
        spSum.setOnItemSelectedListener(spListener);
        spGroupType.setOnItemSelectedListener(spListener);
        spAnyItem.setOnItemSelectedListener(spListener);
        spProject.setOnItemSelectedListener(spListener);

        catSelected();
        gen_layout();

        // m_cbs holds 21 slots, so my.MAX_FIELDS must not exceed 21 or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < my.MAX_FIELDS; i++) m_cbs[i] = true;

        // Style 2 falls back to 0 outside ERM_DATA in two cases: ERM_ACM with template P, and any
        // other app without template P.
        if ((m_style.equals("2")) && (!m_app_id.equals("ERM_DATA") && ((m_template.equals("P") && m_app_id.equals("ERM_ACM")) || (!m_template.equals("P") && !m_app_id.equals("ERM_ACM")))))
            m_style = "0";
        my.set_ctrl_val(spShowType, m_style, aShowType);

        if (m_app_id.equals("ERM_DATA")) my.set_ctrl_val(spType, my.get_conf("qry_def_type", "%"), aType);
        if (m_app_id.equals("ACM_INFO")) update_stock();
        if (m_app_id.equals("ERM_ACM")) spSum.setSelection(0, false);

        do_init_data(true);

        // quick chart
        if ((m_app_id.equals("ERM_DATA")) && (my.get_conf("qry_def_is_chart", "F").equals("T"))) {
            btnChart.setChecked(true);
            my.set_togglebtn_color(this, btnChart);

            // When the sum spinner is on "0", it is moved to entry 1 instead of drawing now. Any
            // other sum draws the chart immediately.
            if (my.get_ctrl_val(spSum, "", aSum).equals("0")) {
                spSum.setSelection(1, false);
            } else {
                gen_chart(true);
            }
        }

        m_hint_view = getLayoutInflater().inflate(R.layout.hint_msg, null, false);
        m_pop_hint = new PopupWindow(m_hint_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (m_app_id.equals("APP_CURY") && 
            Double.parseDouble(my.get_conf("rate_decimals", "0")) < 4) {
            my.show_toast(query.this, getString(R.string.qry_cury_hint), Toast.LENGTH_LONG);
        }

        title.setFocusableInTouchMode(true);
        title.requestFocus();

        if (m_gesture == null) {
            String cmd = m_app_id.toLowerCase();
            // cmd was lowercased, so these comparisons must ignore case. Item and field screens
            // share the APP_CAT gesture setting, and the batch map keeps its app id.
            if (cmd.equalsIgnoreCase("APP_ITEM") || cmd.equalsIgnoreCase("APP_FIELD")) {
                cmd = "APP_CAT";
            } else if (cmd.equalsIgnoreCase("APP_MAP") && my.get_map_val(m_map, "map_id", "").equals(my.MAP_ID_BATCH)) {
                cmd = m_app_id;
            } else {
                cmd = "qry_" + cmd;
            }

            // The value "all" enables gestures on every screen. The detector is built only once,
            // on the first init.
            if (my.gesture_func.contains("all") || my.gesture_func.contains(cmd.toLowerCase())) {
                m_ges_func = true;
            } else {
                m_ges_func = false;
            }
            if (m_ges_func) m_gesture = new GestureDetector(query.this, query.this);
        }

        if (pd == null) {
            pd = new ProgressDialog(query.this);
            // The dialog is created once and can be cancelled by the user, which raises the cancel
            // flag.
            pd.setCancelable(true);
            pd.setOnCancelListener(cancelListener);
        }
    }

    /**
     * The reload is posted 50 ms later so the progress indicator can appear before do_init_data
     * runs on the same thread.
     */
    private void init_data(boolean is_save) {
        my.show_progress(query.this, getString(R.string.loading), true);
        Runnable reload = new Runnable() {
            public void run() {
                do_init_data(is_save);
            }
        };
        Handler h = new Handler();
        h.postDelayed(reload, 50);
    }
	// you cannot query back before
	private static boolean m_is_query_back = false; // show back button
	private String m_style = ""; // Display style: [0]Normal(default), [1]Daily, [2]Weekly
	private ExpandableListView elvData;
	private boolean m_first = true;
	private List<Map<String,String>> m_groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String,String>>> m_children = new ArrayList<List<Map<String,String>>>();
	private List<String> aCatMapSelected = new ArrayList<String>();
	// date
	private int m_start_day = 1; // Date bar setting
	
	/**
     * Sets values of UI controls (ctrl_val)
     * @param p_save true to save the current query first
     */
	private void do_init_data(boolean p_save) {
		// Saves before the map values are read back into the controls, so the current query is not
		// lost.
		if (p_save) save_query();
		m_is_init = true;
		m_app_id = my.get_map_val(m_map, "app_id", "");
		m_cat_app_id = my.get_map_val(m_map, "cat_app_id", "");
		m_date = "";// Set the latest date
		
		if (m_cat_app_id.equals("")) {
			m_cat_app_id = my.CAT_APP_ID_ERM;
			my.set_ctrl_val(spCatApp, "", aCatApp);
		}
		// The value used from here on is the spinner's selection, not the map value.
		m_cat_app_id = my.get_ctrl_val(spCatApp,"", aCatApp);
				
		// Existing categories with no cat_type get '0' before the map categories are queried.
		if (m_app_id.equals("APP_CAT") && m_cat_app_id.equals(my.CAT_APP_ID_MAP)) {
			// set init data
			sql = "update APP_CAT set cat_type = '0' where cat_type is null "; 
			m_db.mydb_exec(sql);
		}
		
		if (m_is_project) {
	    	if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_DATA") || 
	    		m_app_id.equals("ERM_ACM")|| m_app_id.equals("ACM_INFO")) {
	    		fill_project();
	    	} 
		}
		
		fill_acc();
		if (m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM"))
			fill_acc_in();

		if (m_app_id.equals("APP_STOCK")) {
    		// set init data
    		sql = "update ACM_DATA set inv_status = 2 where inv_rsn > 0 "; 
			m_db.mydb_exec(sql);
    	}
		
		// The lower-cased app id must name a string resource; getIdentifier returns 0 otherwise
		// and getString then throws.
		String app_title = getString(getResources().getIdentifier(m_app_id.toLowerCase(), "string", getPackageName()));
		if (m_template.equals("P")) {
			app_title = getString(R.string.qry_template);
		}
		if (m_app_id.equals("APP_MAP") && my.get_map_val(m_map, "map_id", "").equals(my.MAP_ID_BATCH)) {
			app_title = getString(R.string.batch_run);
		}
		my.set_title(this, app_title);
		// Non-numeric sn, cat_id or item_id in the map makes parseInt throw.
		m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));
	    m_cat_id = Integer.parseInt(my.get_map_val(m_map, "cat_id", "0"));
		m_item_id = Integer.parseInt(my.get_map_val(m_map, "item_id", "0"));	
		
		String my_val = my.get_map_val(m_map, "p_query", "");
		// Only non-default values overwrite a control; defaults leave its current selection.
		if (!my_val.equals("")) my.set_ctrl_val(txtQuery, my_val, (String[][])null);
		
		my_val = my.get_map_val(m_map, "p_type", "%");
		if (!my_val.equals("%")) my.set_ctrl_val(spType, my_val, aType);
		
		my_val = my.get_map_val(m_map, "p_acc_id", "0");
		if (!my_val.equals("0")) my.set_ctrl_val(spAcc, my_val, (String[][])null);

		if (m_app_id.equals("ACM_DATA") || 
				m_app_id.equals("ERM_ACM")) {
			my_val = my.get_map_val(m_map, "p_acc_in_id", "0");
			if (!my_val.equals("0")) my.set_ctrl_val(spAccIn, my_val, (String[][])null);
		}
		
		my_val = my.get_map_val(m_map, "p_cat_id", "0"); // category
		// On the first init an explicit cat_id in the map wins over p_cat_id.
		if (m_cat_id != 0 && m_first) my_val = String.valueOf(m_cat_id);
		if (!my_val.equals("0")) {
			aCatMapSelected.clear();
			m_pre_cat_id = Integer.toString(m_cat_id);
		    my.set_ctrl_val(spCat, my_val, (String[][])null);
		}
		
		my_val = my.get_map_val(m_map, "p_item_id", "0");
		if (m_item_id != 0 && m_first) my_val = String.valueOf(m_item_id);
		if (!my_val.equals("0")) my.set_ctrl_val(spItem, my.get_map_val(m_map, "p_item_id", "%"), (String[][])null);

		// Dates from the map apply only on the first init; later calls keep the date bar as the
		// user set it.
		if (m_first) {
			my_val = my.get_map_val(m_map, "start_date", "");
			if (!my_val.equals("")) m_date_s = my_val;
			my_val = my.get_map_val(m_map, "end_date", "");
			if (!my_val.equals("")) m_date_e = my_val;
			set_dates();
		}

		m_style = my.get_ctrl_val(spShowType,"", aShowType);
		// A checked chart button forces the standard list layout whatever style is selected.
		if (m_style.equals("0") || btnChart.isChecked()) { // Standard
			findViewById(R.id.elvData).setVisibility(View.VISIBLE);
			findViewById(R.id.HSV01).setVisibility(View.GONE);
			findViewById(R.id.SV01).setVisibility(View.GONE);
			m_tab.setVisibility(View.GONE);
			
			findViewById(R.id.chart_act).setVisibility(View.GONE);
			btnToggleLV.setVisibility(View.VISIBLE);
			btnSort.setVisibility(View.VISIBLE);
			
			if (my.get_conf("qry_expand","").equals("T")) btnToggleLV.setChecked(true);
			
			if (btnChart.isChecked()) { 
				gen_chart(true);
			} else {
				do_query_data(); toggle_lv();
				toggle_query();
			}
		} else {
			findViewById(R.id.elvData).setVisibility(View.GONE); 
            findViewById(R.id.HSV01).setVisibility(View.VISIBLE);
            findViewById(R.id.SV01).setVisibility(View.VISIBLE);
            findViewById(R.id.hsvFav).setVisibility(View.VISIBLE);		 		
            m_tab.setVisibility(View.VISIBLE);
            
            findViewById(R.id.chart_act).setVisibility(View.GONE);
            
            if (m_style.equals("1")) { // Daily Report
            	findViewById(R.id.header).setVisibility(View.GONE);
            	do_query_data1(); 
            } else if (m_style.equals("2")) { // Weekly Report
            	// parseInt throws if week_start is not numeric.
            	m_start_day = Integer.parseInt(my.get_conf("week_start", "1"));
            	init_week(); 
            	do_query_data2();
            	toggle_query();
            }
		}  
		
		my.push_act_map(m_map, getClass().getSimpleName());

		// Cleared last, so every step above still sees the first-init flags.
		m_first = false;
		m_is_init = false;
    	System.gc(); // GC
	}
	
	/**
     * Moves the group's buttons up or down based on user configuration
     */
    private void set_btns() {// Set Y value of button		
    	
    	if (my.is_btn_top) {
    		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
    		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		findViewById(R.id.hsvFav).setLayoutParams(lp1);
    		
    		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
    		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp2.addRule(RelativeLayout.BELOW, R.id.hsvFav);
    		findViewById(R.id.query).setLayoutParams(lp2);
    		//changes positions of the group's buttons to top
    	} else {
    		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
    		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		findViewById(R.id.hsvFav).setLayoutParams(lp1);
    		
    		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
    		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp2.addRule(RelativeLayout.ABOVE, R.id.hsvFav);
    		findViewById(R.id.query).setLayoutParams(lp2);
    		//changes positions of the group's buttons to bottom
    	} 
    	
    	int iVi_chart = my.get_conf("is_chart_zoom","F").equals("T") ? View.VISIBLE : View.GONE;		
		btnZoom.setVisibility(iVi_chart);
		btnZoomIn.setVisibility(iVi_chart);
		btnZoomOut.setVisibility(iVi_chart);
		btnChartLabel.setVisibility(iVi_chart);

    	if (my.get_conf("is_show_adv_btns", "F").equals("T")) {
    		findViewById(R.id.rlAdvBtns).setVisibility(View.VISIBLE);
    	} else {  	
    		findViewById(R.id.rlAdvBtns).setVisibility(View.GONE);
    	}

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlAdvBtns); 	
		
		String myStyle = my.get_conf("button_style","button_default");    	
		int iDrw = 0;    		
		if(myStyle.equalsIgnoreCase("button_default")) {
			iDrw = android.R.drawable.btn_default;
		} else {
			// getIdentifier returns 0 for an unknown style name, and getDrawable(0) then throws.
			iDrw = getResources().getIdentifier(myStyle,"drawable",my.STR_PKG);
		}

		for ( int i=0; i < rl.getChildCount(); i++  ) {
		    View myView = rl.getChildAt(i);
		    String sView = myView.getClass().getSimpleName();	
		    
		    // Matches the exact simple class name, so Button subclasses such as ToggleButton keep
		    // their background.
		    if (sView.equalsIgnoreCase("Button")) {
		    	 myView.setBackgroundDrawable(getResources().getDrawable(iDrw));	
		    }
		}
    }
    private static View m_pop_conf_view = null;
	private void show_popup() { 
		m_pop_conf_view = getLayoutInflater().inflate(R.layout.query_conf, null, false);
		m_pop_conf = new PopupWindow(m_pop_conf_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true); 
       
		m_pop_conf_view.findViewById(R.id.btnConfComplete).setOnClickListener(btnListener);
		m_pop_conf_view.findViewById(R.id.btnConfCancel).setOnClickListener(btnListener);
		
		// A background lets the popup close on an outside touch or back key.
		m_pop_conf.setBackgroundDrawable(new BitmapDrawable());  
		m_pop_conf.showAtLocation(spCat, Gravity.TOP, 0, 0);
		// Runs after m_pop_conf_view is set, since it reads the checkboxes from that view.
		load_popup();
	}
	
	// from db -> controller
	private void load_popup() {
		RelativeLayout rl = (RelativeLayout) m_pop_conf_view.findViewById(R.id.rlCBS);
		
		for ( int i=0; i < rl.getChildCount(); i++  ) {
		    View ctrl = rl.getChildAt(i);
		    String sView = ctrl.getClass().getSimpleName();	
		    
		    if (sView.equalsIgnoreCase("CheckBox")) {
		    	// Each checkbox tag is its config key; an unset key reads as checked ("T").
		    	String my_val = my.get_conf((String)ctrl.getTag(), "T");
		    	my.set_ctrl_val(ctrl, my_val, (String[][])null);
		    } else if (sView.equalsIgnoreCase("Button")) {
		    	Button ctrl_btn = (Button) ctrl;
		    	
		    	// Each button tag is a style name; the stored style is shown in red.
		    	if (my.get_conf("button_style","T").equals(ctrl.getTag())) {
		    		set_btn_color(ctrl_btn, R.color.font_red);
		    	} else {
		    		set_btn_color(ctrl_btn, R.color.font);
		    	}
		    	
		    	 ctrl.setOnClickListener(new Button.OnClickListener() { 
		   	         public void onClick(View v) {    
		   	        	String my_val = (String) v.getTag();
		   	        	
		   	        	// The stored key is the upper-cased name while memory keeps the lower-case
		   	        	// one.
		   	        	m_db.set_sys_var(my.SYS_NAME, "button_style".toUpperCase(), my_val, true);
		   	        	my.set_conf("button_style",my_val);	
		   	        
		   	        	// All buttons are reset before the clicked one turns red, so only one is
		   	        	// marked.
		   	        	clear_btn_color(rl);
		   	        	
		   	        	set_btn_color((Button)v, R.color.font_red);
		   	        }
		   	    });
		    	 
		    }
		}
	}
	
	// Resets the text color of every button in the layout
	private void clear_btn_color(RelativeLayout v) {
		for ( int i=0; i < v.getChildCount(); i++  ) {
		    View ctrl = v.getChildAt(i);
		    String sView = ctrl.getClass().getSimpleName();	
		    
		    if (sView.equalsIgnoreCase("Button")) {
		    	set_btn_color((Button)ctrl, R.color.font);
		    }
		}
	}

	// Save configurations to memory and sys_var
	private void save_ctrls() {
		RelativeLayout rl = (RelativeLayout) m_pop_conf_view.findViewById(R.id.rlCBS);
		
		for ( int i=0; i < rl.getChildCount(); i++  ) {
		    View ctrl = (View) rl.getChildAt(i);
		    String sView = ctrl.getClass().getSimpleName();	
		    
		    if (sView.equalsIgnoreCase("CheckBox")) {
		    	String ctrl_tag = (String) ctrl.getTag();
		    	String ctrl_val = my.get_ctrl_val(ctrl, "T", (String[][])null);
		    	// Stored under the upper-cased tag, while memory keeps the tag as written.
		    	m_db.set_sys_var(my.SYS_NAME, ctrl_tag.toUpperCase(), ctrl_val, true);
		    	my.set_conf(ctrl_tag, ctrl_val);//update memory
		    	
		    	//refresh the in-memory flags
		    	if (ctrl_tag.equalsIgnoreCase("is_btn_top")) {
		    		my.is_btn_top = ctrl_val.equals("T");
		    	} else if (ctrl_tag.equalsIgnoreCase("is_query_back")) {
		    		m_is_query_back = ctrl_val.equals("T");	
		    	} else if (ctrl_tag.equalsIgnoreCase("is_show_split")) {
		    		m_is_show_split = ctrl_val.equals("T");	
		    	}
		    } 
		}
	}
	
	/**
	 * Menu of child row
	 * Context Menu Layout (Top level Menu -> Menu Item)
	 * view:[R.id.elvData] -> [menu]
	 *                    -> [View, Upd, ...]  
	 */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	switch (view.getId()) {	
	        case R.id.elvData: // Menu when long pressing a list row
	        	// Only the standard style (0) offers a row menu.
	        	if (!m_style.equals("0")) return; // Daily report, no pop-up menu
	        	
	        	menu.add(0, R.string.query, 0, getString(R.string.query));
	        	menu.add(0, R.string.view, 0, getString(R.string.view));
	        	
	        	// APP_MAP rows cannot be added from this menu.
	        	if (!m_app_id.equals("APP_MAP")) menu.add(0, R.string.add, 1, getString(R.string.add));
    
	     		menu.add(0, R.string.upd, 2, getString(R.string.upd));   
			
	     		if (m_app_id.equals("APP_CAT")
						|| m_app_id.equals("APP_ITEM")
						|| m_app_id.equals("APP_FIELD"))	 {			
	     			menu.add(0, R.string.copy, 3, getString(R.string.copy));  	
	     			menu.add(0, R.string.sort, 4, getString(R.string.sort));
			} 
			if(m_app_id.equals("ACM_INFO")) {
				menu.add(0, R.string.sort, 4, getString(R.string.sort));
			}
			menu.add(0, R.string.del, 5, getString(R.string.del));	
	        default:
	            break;
    	}	
    }   
	
	private void gen_layout () {
		Resources res = getResources();
		// Start layout elvData
		int my_field_cnt = 6;
        int my_layout = R.layout.lv_query_children;
		if (m_app_id.equals("QRY_ANALYSIS")) {
			my_field_cnt = my.MAX_FIELDS; 
			my_layout = R.layout.lv_query_analysis;
		}
		
		// Slot 0 maps DATA to R.id.data; slots 1..n map V_i to tvi, so 6 fields give 7 entries,
		// V_1..V_6 to tv1..tv6.
		String[] from = new String[my_field_cnt+1];
		int[] to = new int[my_field_cnt+1];
		
		from[0] = "DATA"; to[0] = R.id.data;
		for (int i = 1; i <= my_field_cnt; i++) {
			from[i] = "V_" + i;
			to[i] = res.getIdentifier("tv" + i, "id", getPackageName());
		}
		
		elvData = (ExpandableListView)findViewById(R.id.elvData);
		
		// Nested Mapping
		adpData = new myExpandableListViewAdapter(this, m_groups, R.layout.lv_query_group,
        		new String[]{"DATA", "NAME", "DESC"}, new int[] {R.id.data, R.id.tv1, R.id.tv2},
        		m_children, my_layout, from, to); 
		elvData.setAdapter(adpData);
		elvData.setOnChildClickListener(childListener); // Short click Child
		elvData.setOnItemLongClickListener(itemLongClickListener); // Long click menu
		// End of layout elvData	
	}
	
	private LinkedHashMap<String, String> create_cbs() {
		final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String my_inv_type = my.get_ctrl_val(spAnyItem,"",aAnyItem);
		// getSelectedItem returns null when the spinner has no items, which would fail here.
		String my_title = spSum.getSelectedItem().toString();
		
		map.put("sql", get_sql(m_app_id, ""));
		map.put("title", my_title);
		map.put("inv_type", my_inv_type);
		//-- Checkbox ctrl -----------------------
		LayoutInflater inflater = getLayoutInflater(); 
	 	m_chart_ctrl = inflater.inflate(R.layout.chart_type, null, false);
		RelativeLayout rl = (RelativeLayout) m_chart_ctrl.findViewById(R.id.rlCB);
		rl.removeAllViews(); // Dynamic generation
		int my_color = my.get_color(this, R.color.font);
		
		for (int i = 1; i <= my.MAX_FIELDS; i++) {
			//generates checkbox controls
			final CheckBox cb = new CheckBox (m_chart_ctrl.getContext()); // Recreated every time
			// The id doubles as the anchor for the RelativeLayout rules, which refer to ids i-1
			// and i-3.
			cb.setId(i);
			cb.setTag("cb" + i);
			
			cb.setTextColor(my_color);

			if (i > 1) {
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
		        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Three checkboxes per row: ids 4, 7, 10 and so on start a row below id i-3, and
				// the others sit right of id i-1, so 5 is right of 4 and 4 is below 1.
				if ((i-1) % 3 == 0) { // 3 per line
					lp1.addRule(RelativeLayout.BELOW, i - 3);
				} else {
					lp1.addRule(RelativeLayout.RIGHT_OF, i - 1);
					lp1.addRule(RelativeLayout.ALIGN_TOP, i - 1);
				}
				cb.setLayoutParams(lp1);
			} 
			// Restores the state kept in m_cbs, which has 21 slots, so my.MAX_FIELDS must not
			// exceed 21.
			if (m_cbs[i-1]) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			
			// Hidden until a field title is given to it below; checkboxes without a title stay
			// hidden.
			cb.setVisibility(View.GONE); // default = false
     		rl.addView(cb);
			cb.setOnClickListener(cbListener);		
		}
		
		if (m_app_id.equals("QRY_ANALYSIS")) {
			sql = "select * from APP_FIELD where app_id = '" + my_inv_type + "' and is_active = 'T' and is_2 = 'T' and field_type in ('num','last') order by i_order" ; 
			final Cursor cursor = m_db.mydb_query(sql);		 	
			
			int my_cnt = 1, cb_line = 1; int line_width = 0;
			// Generate multiple layouts CheckBoxs
			map.put("count", String.valueOf(cursor.getCount()));
			while(cursor.moveToNext()) {
				String cb_title = m_db.get_data(cursor, "FIELD_TITLE");
				// The nth field row labels checkbox "cbn", so the order of APP_FIELD rows by
				// i_order decides which checkbox is which field.
				String cb_field = "cb" + my_cnt; // correspond one by one 
				
				CheckBox cb = (CheckBox) m_chart_ctrl.findViewWithTag(cb_field);
				if (cb != null) { 
					cb.setText(cb_title);

					map.put("title" + my_cnt, cb_title);
					map.put(cb_field, String.valueOf(cb.isChecked()));
				
					cb.setVisibility(View.VISIBLE);
					cb.setId(my_cnt);

					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
			        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
					
					// Measuring with unspecified size gives the checkbox's natural width, which
					// the wrapping below needs before layout has run.
					cb.measure(0, 0);
					
					int cb_width = cb.getMeasuredWidth();
					line_width += cb_width;

					// Wraps checkboxes by running width: with m_width 480 and widths 200, 200,
					// 200, the first two sit side by side (200, 400), the third reaches 600 and
					// goes below the first box of the line, which starts a new line of width 200.
					if (line_width >= m_width) { // Multiple lines
						lp1.addRule(RelativeLayout.BELOW, cb_line);
						// cb_line always holds the id of the first checkbox on the current line,
						// so the next wrap goes below that line.
						cb_line = my_cnt;
						line_width = cb_width;
					} else {
						lp1.addRule(RelativeLayout.RIGHT_OF, my_cnt - 1);
						lp1.addRule(RelativeLayout.ALIGN_TOP, my_cnt - 1);
					}
					cb.setLayoutParams(lp1);

				}
				// Advances even when no checkbox matched, so titles and checkboxes stay paired by
				// position.
				my_cnt++;
			}
			m_db.mydb_close_cursor(cursor);
		} else {
			// Outside the analysis app the chart has two fixed series, revenue on cb1 and expense
			// on cb2.
			map.put("title1", getString(R.string.revenue));
			map.put("title2", getString(R.string.expense));
			map.put("count", "2");
			CheckBox cb = (CheckBox) m_chart_ctrl.findViewWithTag("cb1"); 
			if (cb != null) {
				cb.setText(getString(R.string.revenue));
				map.put("cb1", String.valueOf(cb.isChecked()));
				cb.setVisibility(View.VISIBLE);
			}
			cb = (CheckBox) m_chart_ctrl.findViewWithTag("cb2"); 
			if (cb != null) {
				cb.setText(getString(R.string.expense));
				map.put("cb2", String.valueOf(cb.isChecked()));
				cb.setVisibility(View.VISIBLE);
			}
		}
		return map;
	}
	
	private void show_popup_chart() {
		// Called for its side effect of building m_chart_ctrl, which the popup below wraps; it
		// must run first.
		create_cbs();
		
		m_pop = new PopupWindow(m_chart_ctrl, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		m_pop.setBackgroundDrawable(new BitmapDrawable());
		m_chart_ctrl.findViewById(R.id.btnComplete).setOnClickListener(btnListener);
		m_chart_ctrl.findViewById(R.id.btnCancel).setOnClickListener(btnListener);
		my.set_ctrl_val(m_chart_ctrl.findViewById(R.id.rgType), m_chart_type, (String[][])null); 
		
		String my_val = my.get_conf("chart_label_angle", "0");
		my.set_ctrl_val(m_chart_ctrl.findViewById(R.id.txtChartLabelAngle), my_val, (String[][])null);
		my_val = my.get_conf("chart_zoom_rate", "1.1");
		my.set_ctrl_val(m_chart_ctrl.findViewById(R.id.txtChtZoomRate), my_val, (String[][])null);
    	
		// Shows only if the popup is not already on screen.
		if (m_pop != null && !m_pop.isShowing()) m_pop.showAtLocation(btnChart, Gravity.CENTER, 0, 0);
		m_pop.setFocusable(true);
		load_popup_chart(); 
	}
	
	// -- db -> ctrl ----------------------
	private void load_popup_chart() {
		RelativeLayout rl = (RelativeLayout) m_chart_ctrl.findViewById(R.id.rlMain);
		
		for ( int i=0; i < rl.getChildCount(); i++  ) {
		    View ctrl = rl.getChildAt(i);
		    String sView = ctrl.getClass().getSimpleName();	
		    
		    if (sView.equalsIgnoreCase("Spinner") ) {
		    	Spinner s_ctrl = (Spinner) ctrl;
		    	
		    	fill_spinner(s_ctrl);
		    	String m_array[][] = (String[][])s_ctrl.getTag(R.id.FIELD_TAG);
		    	
		    	String ctrl_tag = (String) s_ctrl.getTag();
		    	// CHART_TITLE_SIZE defaults to 16 and other sizes to 10; both lie within the 8-20
		    	// list.
		    	String my_val = my.get_conf(ctrl_tag, ctrl_tag.equalsIgnoreCase("CHART_TITLE_SIZE")?"16":"10");
		    	my.set_ctrl_val(s_ctrl, my_val, m_array);
		    } 
		}
	}
	
	protected void fill_spinner(Spinner spin_ctrl) {	
		ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.spinner_btn); 
		adp.clear();

    	// 13 rows hold sizes 8 to 20; pos = i - 8 puts 8 at row 0 and 20 at row 12, with value and
    	// label equal.
    	String m_array[][] = new String[13][2]; // record count	
    	int pos = 0;
    	
		for (int i = 8; i <= 20; i++) { // font size 8-20
			pos = i - 8;
			m_array[pos][0] = String.valueOf(i);
			m_array[pos][1] = String.valueOf(i);
			    		
			adp.add(m_array[pos][0]); 
    	}
		adp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		    	
		spin_ctrl.setAdapter(adp);
		// Kept under FIELD_TAG because the plain tag already holds the config key, and the table
		// is read back when the stored size is selected.
		spin_ctrl.setTag(R.id.FIELD_TAG, m_array);
	}
    private static View m_pop_month_view    = null;
    private static QuickAction mQuickAction = null;
	
	private HashMap<String, String> m_map_quick_action = new HashMap<String, String>();

	private void show_popup_month()
 	{
 		m_pop_month_view = getLayoutInflater().inflate(R.layout.month_pick, null, false);
        m_pop_month = new PopupWindow(m_pop_month_view, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT, true);
        m_pop_month_view.findViewById(R.id.btnMonthComplete).setOnClickListener(btnListener);
        m_pop_month_view.findViewById(R.id.btnMonthCancel).setOnClickListener(btnListener);
        m_pop_month_view.findViewById(R.id.btnThisMonth).setOnClickListener(btnListener);
        // PopupWindow needs a background drawable to close on outside touches and the back key.
        m_pop_month.setBackgroundDrawable(new BitmapDrawable());

        if (m_pop_month != null && !m_pop_month.isShowing()) { m_pop_month.showAtLocation(btnLast, Gravity.CENTER, 0, 0); }
        
        m_pop_month.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
			@Override
			public void onDismiss() 
			{
				// The label is taken from m_date_s, which must hold at least "yyyy-MM"; a shorter
				// string throws here.
				m_year = m_date_s.substring(0, 4);
				m_month = m_date_s.substring(5, 7);
	    		
	    		btnDate.setText(m_year + "-" + m_month);
			}
        });
        
        RelativeLayout rl = (RelativeLayout) m_pop_month_view.findViewById(R.id.rlMonth);
        rl.removeAllViews();
        
        Drawable d0 = getResources().getDrawable(R.drawable.back_btn);
        Drawable d1 = getResources().getDrawable(R.drawable.back_btn_sel);
        
        Calendar cal = Calendar.getInstance();
        
        int min_year = cal.get(Calendar.YEAR) - 12;							// 第一個年份
        
        int i = 0, pre_id = 1, width = 0;
        
        for (int y = min_year; y <= cal.get(Calendar.YEAR) + 2; y++)			// 年份 
        {
        	String str_y = String.format("%04d", y);
        	
        	Button btnYear = new Button(m_pop_month_view.getContext());
            btnYear.setText(str_y);
            // Year buttons take ids 1..15 (current year −12 to +2), and month buttons continue
            // from 16. The RelativeLayout rules below refer to these ids, so they must stay
            // positive and unique within rl.
            btnYear.setId(i + 1);
            btnYear.setTag(str_y);
            btnYear.setTextSize(my.popup_font_size);
            
            if (str_y.equals(m_year))
            {
            	btnYear.setTextColor(my.get_color(this, R.color.font_blue));
            	btnYear.setTypeface(null, Typeface.BOLD);
            	btnYear.setBackgroundDrawable(d1);
            }
            else
            {
            	btnYear.setTextColor(my.get_color(this, R.color.font));
            	btnYear.setTypeface(null, Typeface.NORMAL);
            	btnYear.setBackgroundDrawable(d0);
            }
            
            btnYear.setOnClickListener(yearListener);
            
            btnYear.measure(0, 0);
            
        	width += (btnYear.getMeasuredWidth() + 3);		// 累計寬度
        	
        	RelativeLayout.LayoutParams btnYearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	
        	if (y == min_year)
        	{
        		btnYearParams.setMargins(3, 10, 0, 5);
        	}
        	else
        	{
	        	// width already includes this button. If it still fits in m_width, the button goes
	        	// right of the previous one (id i); otherwise a new row starts below the first
	        	// button of the current row (pre_id).
	        	if (width < m_width)          // 同一列
	        	{
	        		btnYearParams.addRule(RelativeLayout.RIGHT_OF, i);
	        		btnYearParams.addRule(RelativeLayout.ALIGN_TOP, i);
	        		btnYearParams.setMargins(3, 0, 0, 5);
	        	}
	        	else                          // 換列
	        	{
	        		btnYearParams.addRule(RelativeLayout.BELOW, pre_id);
	        		btnYearParams.setMargins(3, 5, 0, 5);
	        		
	        		// This button becomes the first of the new row, so the next wrap goes below
	        		// it.
	        		pre_id = i + 1;
	        		
	        		width = btnYear.getMeasuredWidth() + 3;		// 累計寬度
	        	}
        	}
        	
        	btnYear.setLayoutParams(btnYearParams);
            
            rl.addView(btnYear);
        	
        	i++;
        }
        
        // month
        
        int pre_j = 0;
        // Style "2" hides the whole-year button (m = 0), so the list starts at January.
        int j = (m_style.equals("2")) ? 1 : 0;
        
        width = 0;
        
        for (int m = j; m <= 12; m++)			// 月份
        {
        	String str_m = String.format("%02d", m);
        	String str_month = "month_" + m;
        	
        	// Needs string resources month_0 … month_12 in my.STR_PKG. A missing one gives id 0,
        	// and getString then throws.
        	int imonth = getResources().getIdentifier(str_month, "string", my.STR_PKG);
        	String month = getString(imonth);
        	
        	if (m == 0)		// 全年
        	{
        		// The whole-year choice is tagged "-1" rather than "00".
        		str_m = "-1";
        	}
        	
        	Button btnMonth = new Button(m_pop_month_view.getContext());
            btnMonth.setText(month);
            btnMonth.setId(i + 1);
            btnMonth.setTag(str_m);
            btnMonth.setTextSize(my.popup_font_size);
            
            if (str_m.equals(m_month))
            {
            	btnMonth.setTextColor(my.get_color(this, R.color.font_blue));
            	btnMonth.setTypeface(null, Typeface.BOLD);
            	btnMonth.setBackgroundDrawable(d1);
            }
            else
            {
            	btnMonth.setTextColor(my.get_color(this, R.color.font));
            	btnMonth.setBackgroundDrawable(d0);
            }
            
            btnMonth.setOnClickListener(monthListener);
            
            btnMonth.measure(0, 0);
            
            // The whole-year button is not counted, so it sits alone on its own row and January
            // starts a fresh one.
            if (m > 0)
            	width += (btnMonth.getMeasuredWidth() + 3);		// 累計寬度
            
            RelativeLayout.LayoutParams btnMonthParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            if (m == 0)
            {
            	// Below the last year button, left-aligned with the first year button (id 1).
            	btnMonthParams.addRule(RelativeLayout.BELOW, i);
            	btnMonthParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
            	btnMonthParams.setMargins(3, 5, 0, 5);
            }
            else
            {
            	if (m == 1)
            	{
            		// January opens the first month row below whatever came before it: the last
            		// year button, or the whole-year button.
            		btnMonthParams.addRule(RelativeLayout.BELOW, i);
            		btnMonthParams.setMargins(3, 5, 0, 5);
            		
            		pre_j = i + 1;
            	}
            	else
            	{
					if (width < m_width)          // 同一列
					{
		        		btnMonthParams.addRule(RelativeLayout.RIGHT_OF, i);
		        		btnMonthParams.addRule(RelativeLayout.ALIGN_TOP, i);
		        		btnMonthParams.setMargins(3, 0, 0, 5);
					}
		        	else                          // 換列
		        	{
		        		btnMonthParams.addRule(RelativeLayout.BELOW, pre_j);
		        		btnMonthParams.setMargins(3, 5, 0, 5);
		        		
		        		pre_j = i + 1;
		        		
		        		width = btnMonth.getMeasuredWidth() + 3;		// 累計寬度
		        	}
            	}
            }
            
            btnMonth.setLayoutParams(btnMonthParams);
            
            rl.addView(btnMonth);
            
            i++;
        }
 	}
	
	private void set_dates()
	{
		// Strings shorter than "yyyy-MM-dd" leave the previous fields and text unchanged.
		if (!m_date_s.equals("") && m_date_s.length() >= 10)
		{
			m_year_s   = Integer.parseInt(m_date_s.substring(0, 4));
	        // The month is kept 0-based as Calendar expects, so "03" is stored as 2.
	        m_month_s  = Integer.parseInt(m_date_s.substring(5, 7)) - 1;
	        m_day_s    = Integer.parseInt(m_date_s.substring(8, 10));
	        
	        tvDateS.setText(m_date_s);
		}
        
		if (!m_date_e.equals("") && m_date_e.length() >= 10)
		{
			m_year_e   = Integer.parseInt(m_date_e.substring(0, 4));
	        m_month_e  = Integer.parseInt(m_date_e.substring(5, 7)) - 1;
	        m_day_e    = Integer.parseInt(m_date_e.substring(8, 10));

			tvDateE.setText(m_date_e);
		}
	}
	
	private void openQuickAction(View v) 
	{
		my.my_vibrate(this); 
        
        Resources resource 	= this.getResources();
        
        // create action

        ActionItem view 	= new ActionItem(resource.getDrawable(R.drawable.view32));
        ActionItem add   	= new ActionItem(resource.getDrawable(R.drawable.add32));
        ActionItem upd 		= new ActionItem(resource.getDrawable(R.drawable.upd32));
        ActionItem del 		= new ActionItem(resource.getDrawable(R.drawable.del32));
        ActionItem cancel 	= new ActionItem(resource.getDrawable(R.drawable.exit32));
        ActionItem sort 	= new ActionItem(resource.getDrawable(R.drawable.sort32));
        
        // String resource ids double as action ids; the click handlers compare against them.
        view.setId(R.string.view);
        add.setId(R.string.add);
        upd.setId(R.string.upd);
        del.setId(R.string.del);
        cancel.setId(R.string.cancel);
        sort.setId(R.string.sort);
        
        view.setTitle(resource.getString(R.string.view));
        add.setTitle(resource.getString(R.string.add));
        upd.setTitle(resource.getString(R.string.upd));
        del.setTitle(resource.getString(R.string.del));
        cancel.setTitle(resource.getString(R.string.cancel));
        sort.setTitle(resource.getString(R.string.sort));
        
        mQuickAction = new QuickAction(this);
        
        String sn = my.get_map_val(m_map_quick_action, "SN", "");
        
        // Items appear in the order added, with cancel always last.
        mQuickAction.addActionItem(add);

        // Only a saved row (SN not empty or "0") gets view, update and delete. Blank rows offer
        // only add.
        if (sn != null && !sn.equals("") && !sn.equals("0"))
        {
	        mQuickAction.addActionItem(view);
	        
	        mQuickAction.addActionItem(upd);
	        
	        mQuickAction.addActionItem(del);
	        
	        if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("ACM_INFO"))		// APP_CAT, APP_ITEM, ACM_INFO
	        {
		        ActionItem suspend	= new ActionItem(resource.getDrawable(R.drawable.suspend32));
		        
		        suspend.setId(R.string.suspend);
		        suspend.setTitle(resource.getString(R.string.suspend));
		        
	        	mQuickAction.addActionItem(suspend);
	        }
        }
        
        if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD"))  			// APP_CAT, APP_ITEM, APP_FIELD 可複製
        { 
        	ActionItem copy = new ActionItem(resource.getDrawable(R.drawable.copy32));
        	
        	copy.setId(R.string.copy);
        	copy.setTitle(resource.getString(R.string.copy));
        	
        	mQuickAction.addActionItem(copy);
        	
        	mQuickAction.addActionItem(sort);
        }
        
        if (m_app_id.equals("ACM_INFO"))
        {
        	ActionItem qry_erm = new ActionItem(resource.getDrawable(R.drawable.qry_erm32));		// erm_data
        	
	        qry_erm.setId(R.string.qry_erm_data);
	        qry_erm.setTitle(resource.getString(R.string.qry_erm_data));
	        
        	// This branch and the APP_* branch above exclude each other, so sort appears at most
        	// once.
        	mQuickAction.addActionItem(sort);
	        mQuickAction.addActionItem(qry_erm);
        }
        
        mQuickAction.addActionItem(cancel);
        
        mQuickAction.show(v);
        
        mQuickAction.setOnActionItemClickListener(actionItemClickListener);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    
	    int id = item.getItemId();
	    
	    // Handled before the list position is read, since this item needs no row.
	    if (id == R.string.query) 
	    {
	        btnQuery.performClick(); 
	        
	        return true;
	    }

	    String app_id = m_app_id;
	    Map<String, String> data = null;
	    
	    long packedPos = info.packedPosition;
	    int type = ExpandableListView.getPackedPositionType(packedPos);
	    int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
	    String sn = "";

	    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)				// Group
	    {
	    	// In APP_ITEM a group row is a category, so actions on it go to APP_CAT; child rows
	    	// are items.
	    	if (m_app_id.equals("APP_ITEM"))  app_id = "APP_CAT";
			
	    	 data = (Map<String, String>) adpData.getGroup(groupPos);
		}
	    else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)			// Child
	    {
	    	int childPos = ExpandableListView.getPackedPositionChild(packedPos);
	    	
	    	if (m_app_id.equals("APP_ITEM"))  app_id = "APP_ITEM";
	        
	    	data = (Map<String, String>) adpData.getChild(groupPos, childPos);
	    	
	    	Map<String, String> cat = (Map<String, String>) adpData.getGroup(groupPos);							// 取得類別
	    	
	    	sn = cat.get("SN");
	    	// The child's category SN is kept in m_cat_id for add and sort. Only a child selection
	    	// updates it.
	    	m_cat_id = (sn == null || sn.equals("")) ? 0 : Integer.parseInt(sn);
	    }
	    else	// 無法操作
        	  return false;
	    
	    if (data == null)	return false;
	    
	    if (m_app_id.equals("ERM_ACM"))
        {
        	// In ERM_ACM each row names its own table in A_TYPE, defaulting to ERM_DATA.
        	m_cur_app_id = data.get("A_TYPE");
        	if (m_cur_app_id == null) m_cur_app_id = "ERM_DATA";
        	
        	m_date = data.get("MNY_DATE");
        	app_id = m_cur_app_id;
        }
	    
        if (id == R.string.add)
        {
         	if (m_app_id.equals("ERM_DATA"))  m_date = data.get("MNY_DATE");
         	
         	// An item cannot be added without a category.
         	if (app_id.equals("APP_ITEM") && m_cat_id == 0)
        	{
         		my.show_toast(query.this, query.this.getString(R.string.pls_add_cat), 0); 
        		
        		return false;
        	}
        	
         	open_form(app_id, "add");
         	
         	return true;
        }
	    
		sn = data.get("SN");

        // Every action below needs a saved row; add is the only one allowed without SN.
        if (sn == null || sn.equals("0") || sn.equals(""))
        {
        	my.show_toast(query.this, query.this.getString(R.string.not_allow_upd), 0); 
            
        	return false;
        }

        // SN must be numeric here; other text throws NumberFormatException.
        m_sn = Integer.parseInt(sn);

        if (id == R.string.del)  	 { del_data(app_id); }
        if (id == R.string.upd)  	 { open_form(app_id, "upd"); }
        if (id == R.string.copy)  	 { open_form(app_id, "copy"); }
        if (id == R.string.view)  	 { open_form(app_id, "view"); }
        
        if (id == R.string.sort)                   	// 開啟排序
    	{
    		// The row map itself carries the sort parameters to DragNDropListActivity, and the
    		// result comes back with request code 1010.
    		data.put("table", app_id);
    		// For APP_FIELD the parent is the item; otherwise it is the selected spinner value.
    		data.put("app_id", app_id.equals("APP_FIELD") ? String.valueOf(m_item_id) : my.get_ctrl_val(spCatApp, "", aCatApp));
    		data.put("cat_id", String.valueOf(m_cat_id));
    		data.put("mode", "add");
    		
    		DragNDropListActivity.set_map(data);
    		
            m_obj.setClass(query.this, DragNDropListActivity.class);
            startActivityForResult(m_obj, 1010);
    	}
        
	    return true;
	}
	
	private void update_stock()
    {
    	// get_stk_per
    	 
    	Map<String, Double> map = my.get_stk_per();

    	double be_short_stock = 0.0;
		double lending_rate = 0.0;
		double bs = 0.0;	// 賣出
		double bt = 0.0;	// 買入
		double proc = 0.0;
		double tax = 0.0;
		double int_rate = 0.0;
		double op = 0;

		// init bank_mny
        
		sql = "update ACM_INFO set ";
    	// All stock accounts are reset first because the loop below only adds to bank_mny. Without
    	// the reset, each run would stack on the previous totals, and accounts with no open
    	// position would keep old values.
    	sql += " bank_mny = '0' ";
    	sql += "where acc_type = '" + my.ACC_TYPE_STOCK + "' ";
    	
    	m_db.mydb_exec(sql);
    	
		// select
		
    	sql = "select a.*, c.PRICE ";
    	sql += "from ACM_DATA a ";
    	sql += ", ACM_INFO b ";
    	sql += ", APP_STOCK c ";
    	sql += "where 1=1 ";
    	sql += "and a.is_active = 'T' ";
    	sql += "and b.is_active = 'T' ";
    	sql += "and c.is_active = 'T' ";
    	sql += "and a.acc_id_des = b.sn ";
    	sql += "and a.inv_status = '0' ";
    	sql += "and b.acc_type = '" + my.ACC_TYPE_STOCK + "' ";
    	sql += "and a.inv_no = c.STK_CODE ";
    	
    	Cursor cu = m_db.mydb_query(sql);
    	
		while (cu.moveToNext()) 
		{
			String try_type = m_db.get_data(cu, "INV_TYPE");
	    	
	    	double cur_price  = Double.parseDouble(my.my_price(m_db.get_data(cu, "PRICE")));
			double buy_price  = Double.parseDouble(my.my_price(m_db.get_data(cu, "INV_PRICE")));
	    	// With no quoted price, the buy price is zeroed too, so the position is valued at zero
	    	// on both sides.
	    	if (cur_price == 0.0) buy_price = cur_price;
	    	
	    	double pick_cnt  = Double.parseDouble(my.my_price(m_db.get_data(cu, "INV_QTY")));
	    	// MNY_DATE must hold at least "yyyy-MM-dd".
	    	String date_s = m_db.get_data(cu, "MNY_DATE").substring(0, 10);
	    	String date_e = my.my_date_cur();
	    	
	    	double percent = Double.parseDouble(my.my_price(m_db.get_data(cu, "INV_PER")));
            
            if (try_type.equals("N"))	{ lending_rate = 0.0; }
	    	// Rates are stored as percentages, so 2.5 becomes 0.025. map.get throws a
	    	// NullPointerException on unboxing if the key is absent.
	    	if (try_type.equals("F"))	{ lending_rate = map.get("fin_int").doubleValue() / 100; }
	    	if (try_type.equals("S"))	{ lending_rate = map.get("sl_int").doubleValue() / 100; }

			// cal start

			bt = (buy_price * pick_cnt);
			proc = my.cal_stock_proc(bt, true);
			be_short_stock = cur_price * pick_cnt;
			// Only the borrowed part accrues interest. E.g. buy 10, qty 1000, percent 0.4 gives bt
			// 10000 and a borrowed part of 6000.
			int_rate = (1 - percent) * bt;

			// op

			op = be_short_stock;

			// cal int

			double s_int = my.cal_stock_int(int_rate, lending_rate, date_s, date_e);

			// Sell-side fee plus buy-side fee plus interest. Because proc is also added back below
			// as tax, the buy fee cancels out of bs.
			double price = my.cal_stock_proc(op, false) + proc + s_int;

			if (try_type.equals("S"))
				price += (((int)buy_price) * pick_cnt) * 0.0008;

			// bs 預扣

			bs = op * percent;

			// bs 總金

			bs = bs - price;

			// bs tax

			tax = proc;
			bs = bs + tax;

			// update

			sql = "update ACM_INFO set ";
			sql += " bank_mny = bank_mny + " + bs + " ";
			sql += "where sn = '" + m_db.get_data(cu, "ACC_ID_DES") + "' ";

			m_db.mydb_exec(sql);
		}
    	
        m_db.mydb_close_cursor(cu);
    }
	
	private String get_query_app_fields(Cursor cu)
	{
		String val = "";
		
		// Only fields flagged is_2 = 'T' for this row's ITEM_ID are listed.
		LinkedHashMap<String, String> fields = my.get_app_fields(m_db.get_data(cu, "ITEM_ID"), "and is_2 = 'T'"); 
		if (fields.size() == 0) return val;						// 無欄位設定
		
		for (String key: fields.keySet()) 					// 條列欄位
		{
			String f_val = m_db.get_data(cu, key);
			// "@@" marks a field with no caption. Such fields, and empty values, are skipped.
			String f_cap = my.get_map_val(fields, key, "@@");
			
			if (f_val.equals("")) continue;	
			if (f_cap.equals("@@")) continue;
			
			val += f_cap + ": ";
			
			// Multi-line values start on their own line.
			if (f_val.contains("\n"))  val += "<br />";
			
			val += "<font color=\"#0000ff\">" + f_val.replaceAll("\n", "<br />") + "</font><br />";
		}
		
		// Drops the trailing "<br />" (6 chars) after the last field.
		if (!val.equals(""))
			val = val.substring(0, val.length() - 6); 
		
		return val;
	}
	
	private ArrayList<String> get_list(String app_id)
	{
		ArrayList<String> uids = new ArrayList<String>();
		
		// An app_id other than these two yields an empty list.
		if (app_id.equals("APP_MAP"))
		{
			sql = "select * from APP_MAP ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			
			sql += "and upd_usn = '" + my.g_usn + "' ";
			
			// ERM_ACM gathers every batch mapping by prefix. Other screens match exactly
			// MAP_ID_BATCH + "." + their app id in upper case.
			if (m_app_id.equals("ERM_ACM"))		// erm_acm
				sql += "and upper(map_id) like '" + my.MAP_ID_BATCH + "%' ";
			else
				sql += "and upper(map_id) = '" + my.MAP_ID_BATCH + "." + m_app_id.toUpperCase() + "' ";
			
			Cursor cu = m_db.mydb_query(sql);
	      	
	      	while (cu.moveToNext())	{ uids.add(m_db.get_data(cu, "MAP_VAL")); }
	        
	        m_db.mydb_close_cursor(cu);
		}
		
		if (app_id.equals("FILE_UPLOAD"))
		{
			// Only ACM_DATA uses "4"; every other screen uses "36", and ERM_ACM takes both.
			String data_sn = m_app_id.equals("ACM_DATA") ? "4" : "36";
			
			sql = "select * from FILE_UPLOAD ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			
			if (m_app_id.equals("ERM_ACM"))		// erm_acm
				sql += "and upper(app_id) in ('4', '36') ";
			else
				sql += "and upper(app_id) = '" + data_sn + "' ";
		
			sql += "and upd_usn = '" + my.g_usn + "' ";
			
			Cursor cu = m_db.mydb_query(sql);
	      	
	      	while (cu.moveToNext())	{ uids.add(m_db.get_data(cu, "DATA_SN")); }
	        
	        m_db.mydb_close_cursor(cu);
		}
		
		return uids;
	}
	
	private String get_qry_sum_price(String cut_date)
	{
		String val = "";
    	Map<String, String> map = new HashMap<String, String>();
    	
		map = my.get_erm_acm_sum(cut_date);
		
		double v0 = Double.parseDouble(my.get_map_val(map, "0", "0"));
		double v1 = Double.parseDouble(my.get_map_val(map, "1", "0"));
		
		double va = Double.parseDouble(my.get_map_val(map, "A", "0"));
		double vb = Double.parseDouble(my.get_map_val(map, "B", "0"));
		
		// Missing keys count as 0. E.g. rev 1000, exp 300, out 200 and in 50 give 1000 − 300 − 200
		// + 50 = 550.
		double sum = (v1 - v0 - va + vb);
		val += getString(R.string.sum_price_org) + ": " + my.my_num_fmt(sum);
		
		val += "<br />" + getString(R.string.exp) + ": " + my.my_num_fmt(v0);
		val += "<br />" + getString(R.string.rev) + ": " + my.my_num_fmt(v1);
		
		val += "<br />" + getString(R.string.out_price) + ": " + my.my_num_fmt(va);
		val += "<br />" + getString(R.string.in_price) + ": " + my.my_num_fmt(vb);
		
		return val;
	}
	
	private String get_qry_cutdate(String data_sn, Cursor cu, Calendar now)
	{
		String val = "";
		double card_paid_cur = 0.0;					// 本期消費
    	
    	Map<String, String> map = new HashMap<String, String>();
    	
    	Calendar pre_now = (Calendar)now.clone(); 	 		// 上個月日期
        // Calendar.add clamps the day, so the 31st moves to the last day of a shorter previous
        // month.
        pre_now.add(Calendar.MONTH, -1);
		
    	map = my.get_erm_data(pre_now, data_sn, m_db.get_data(cu, "CARD_CUTDATE"));			// 上期結轉
    	
        String pre_price = map.get("price");
        // An empty price counts as 0; a missing "price" key would throw.
        pre_price = (pre_price.equals("")) ? "0" : pre_price;
        
        double last_price = Double.parseDouble(pre_price);						// 上期結轉
        // Balances may be stored negative; only the magnitude is used.
        if (last_price < 0) last_price = -last_price;
        
        val += getString(R.string.card_last_price);
        val += "(" + map.get("start") + "~" + map.get("end") + "): ";
        val += my.my_num_fmt(last_price);
        
		// ACM_DATA > this_price
		
		map = my.get_acm_data(now, data_sn, m_db.get_data(cu, "CARD_CUTDATE"));
		
		String this_price = map.get("price");
        this_price = (this_price.equals("")) ? "0" : this_price;
        
        double card_this = Double.parseDouble(this_price);
		
        val += "<br />" + getString(R.string.card_paid);
        val += "(" + map.get("start") + "~" + map.get("end") + "): ";
        val += my.my_num_fmt(card_this);
        
		// ERM_DATA期末[B]
		
		map = my.get_erm_data(now, data_sn, m_db.get_data(cu, "CARD_CUTDATE"));			// 本期期末
    	
        String unbilled_price = map.get("price");
        unbilled_price = (unbilled_price.equals("")) ? "0" : unbilled_price;
        
        double card_unbilled = Double.parseDouble(unbilled_price);
        if (card_unbilled < 0) card_unbilled = -card_unbilled;
        
        val += "<br />" + getString(R.string.card_price_no);
        val += "(" + map.get("start") + "~" + map.get("end") + "): ";
        val += my.my_num_fmt(card_unbilled);
        
        // Carried balance minus paid plus unbilled. E.g. 5000 − 3000 + 2000 = 4000.
        card_paid_cur = (last_price - card_this + card_unbilled);
        
        val += "<br />" + getString(R.string.card_paid_cur) + ": ";
        val += my.my_num_fmt(card_paid_cur);
        
        // Stored as a magnitude per card, replacing any earlier value for the same data_sn.
        m_card_paid.put(data_sn, Math.abs(card_paid_cur));
        
        return val;
	}

	private void template_query(final String app_id)
	{
    	final Runnable viewOrders = new Runnable()
    	{
    		@Override
			public void run()
			{
    			do_template_query(app_id);
			}
    	};

    	my.show_progress(query.this, getString(R.string.loading), true);

    	// The query runs later on this thread's looper, so the progress dialog gets a chance to
    	// draw before the blocking query starts.
    	new Handler().postDelayed(viewOrders, 100);
	}
	private String[][] 		aGroupType;														// controls data
	private String[][] 		aCury;															// controls data
	private String[][] 		aCuryAcc;														// controls data
	private String[][] 		aStock;															// controls data
	private List<String>	m_query	  = new ArrayList<String>();							// list of saved query
	private static boolean	m_is_qry_by_template = false;									// template caused the query. we let application to change controls, don't recursively call template
	private static int		m_query_idx = 0;												// current query index
	private static View		m_chart_ctrl = null;											// pointer to chart controls panel for our biz
	
	/**********************************************************************************
	 * query by template
	 **********************************************************************************/
	private void do_template_query (String idx) {
		String [] aList;
		
		// get query string
		this.sql = "select map_name_01 from APP_MAP where sn = '" + idx + "' ";
		aList = m_db.get_sql_val(sql).split(";");		// get string
		
		// looping query string
		m_is_qry_by_template = true;
		String p_chart = "";
		for (int i = 0; i < aList.length; i ++) {
			String [] aList2 = aList[i].split(":");
			// Entries without a value, including the empty piece after the final ";", are skipped.
			if (aList2.length < 2) { continue; };
			String name = aList2[0];
			String val = aList2[1];
			// if it is chart, special handling
			if (name.equals("p_chart")) { p_chart = val; continue; } 

			if (name.equals("p_chart_type")) { 
				m_chart_type = val;
				// redraw chart controls panel
				if (m_chart_ctrl != null) {
					my.set_ctrl_val(m_chart_ctrl.findViewById(R.id.rgType), m_chart_type, (String[][]) null);
				};
				continue; 
			} 

			if ((name.equals("p_chart_cbs")) && (val.contains(","))) { 
				String[] aList3 = val.split(",");
				// reset all checkbox to false first, then change the value
				for (int x = 0; x < m_cbs.length; x ++) { m_cbs[x] = false; };
				// the last character might be , which will make "" value if we use split directly
				for (int k = 0; k < aList3.length-1; k ++) { m_cbs[Integer.parseInt(aList3[k])-1] = true; };
			} 

			// A stored project filter is ignored unless this screen is working in project mode.
			if ((!m_is_project) && (name.equals("p_project"))) { continue; };
			// change the value
			View ctrl = get_adv_ctrl(name);
			if (ctrl != null) {
				String[][] table = (String[][]) ctrl.getTag(R.id.FIELD_TAG);
				// m_map is updated together with the control, so both hold the value being
				// applied.
				m_map.put(name, val);
				my.set_ctrl_val(ctrl, val, table);
			};
		};
		
		// draw chart if we must
		if (p_chart.equals("true")) { btnChart.setChecked(true); gen_chart(true); }
		else					   	{ btnChart.setChecked(false); init_data(true); };
		my.set_togglebtn_color (this, btnChart);
		m_is_qry_by_template = false;
	};


	/**********************************************************************************
	 * show query templates
	 **********************************************************************************/
	private void show_template () {
		this.pick_data ("qry_template", m_app_id, my.MAP_ID_QRY_TEMPLATE);
	};
	/**********************************************************************************
	 * save query template
	 **********************************************************************************/
	private void save_template () {
		// popup to ask for the template name
        AlertDialog.Builder alert = new AlertDialog.Builder(this); 
        alert.setMessage(getString(R.string.pls_input_tpl_name)); 
        // input box
        final EditText input = new EditText(this); 
        alert.setView(input);
        // button for complete
        alert.setPositiveButton(getString(R.string.complete),
        		new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// get value
        				String val = input.getText().toString();
        				// if no data, exit
        				if (val.equals("")) {
        					// An empty name only shows the prompt again as a message, and nothing
        					// is saved.
        					my.show_msg(query.this, "", getString(R.string.pls_input_tpl_name));
        				} else do_save_template (val);
        			}
        	}); 
        // button for cancel
        alert.setNegativeButton(getString(R.string.cancel), null); 
        // show modal
        alert.show(); 
	};
	/**
	 * Saves the current filters as a named template row in APP_MAP under MAP_ID_QRY_TEMPLATE,
	 * tagged with this screen's m_app_id. Unlike save_query, it leaves out p_date_s, p_date_e and
	 * p_show_type, so applying a template keeps the current date range and show type.
	 */
	private void do_save_template (String name) {
		String query = "";
		String val;

		// concatenate the query
		query += "p_sum:"			+ my.get_ctrl_val(this.spSum		, "", this.aSum		)  + ";";
		query += "p_group_type:"	+ my.get_ctrl_val(this.spGroupType	, "", this.aGroupType	)  + ";";
		query += "p_cury:"			+ my.get_ctrl_val(this.spCury		, "", this.aCury		)  + ";";
		query += "p_cury_acc:"		+ my.get_ctrl_val(this.spCuryAcc	, "", this.aCuryAcc	)  + ";";
		query += "p_type:"			+ my.get_ctrl_val(this.spType		, "", this.aType		)  + ";";
		query += "p_cat_app:"		+ my.get_ctrl_val(this.spCatApp		, "", this.aCatApp		)  + ";";
		query += "p_any_item:"		+ my.get_ctrl_val(this.spAnyItem	, "", this.aAnyItem	)  + ";";
		query += "p_stock:"			+ my.get_ctrl_val(this.spStock		, "", this.aStock		)  + ";";
		// any value holding a wildcard is stored as the wildcard alone
		val = my.get_ctrl_val(this.spCat		, "", (String[][]) null).replaceAll("'", "");
		query += "p_cat_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spItem		, "", (String[][]) null).replaceAll("'", "");
		query += "p_item_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAcc		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAccIn		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_in_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spProject	, "", (String[][]) null).replaceAll("'", "");
		query += "p_project:"		+ (val.contains("%") ? "%" : val) + ";";
		query += "p_chart:"			+ btnChart.isChecked() + ";";
		query += "p_chart_type:"	+ m_chart_type + ";";
		query += "p_query:"			+ my.get_ctrl_val(this.txtQuery		, "", (String[][]) null)  + ";";
		query += "p_chart_cbs:";
		// Checked boxes are written as 1-based positions with a trailing comma, for example boxes
		// 0 and 2 give "1,3,". MAX_FIELDS must not exceed the 21 slots of m_cbs.
		for (int i = 1; i <= my.MAX_FIELDS; i ++) {
			// separate the value by ,
			if (m_cbs[i-1]) { query += i + ","; };
		};
		query += ";";
		
		// save query
		sql  = "insert into APP_MAP (";
		sql += mydb.g_db_fix_fields + " ";
		sql += ", is_active, sn, map_id, map_val, map_name_01, map_name_02) values (";
		sql += mydb.g_db_fix_values + " ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", '" + my.g_usn + "' ";
		sql += ", 'T' ";
		sql += ", '" + my.gen_min_sn("APP_MAP") + "' ";
		sql += ", '" + my.MAP_ID_QRY_TEMPLATE + "' ";
		// Doubling single quotes keeps the name and the packed settings valid inside the SQL
		// string literals.
		sql += ", '" + name.replace("'", "''") + "' ";
		sql += ", '" + query.replace("'", "''") + "' ";
		sql += ", '" + m_app_id + "' ";
		sql += ")";
        m_db.mydb_exec(sql);
        // done
        my.show_toast(this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
	};
	
	/**********************************************************************************
	 * push the current query settings onto the query history
	 **********************************************************************************/
	private void save_query() {
		// you must run query first
		if (m_is_query_back == false) { return; };
		// concatenat the query
		String query = "";
		String val;
		query += "p_date_s:"		+ m_date_s + ";";
		query += "p_date_e:"		+ m_date_e + ";";
		query += "p_show_type:"		+ my.get_ctrl_val(this.spShowType	, "", this.aShowType	)  + ";";
		query += "p_sum:"			+ my.get_ctrl_val(this.spSum		, "", this.aSum		)  + ";";
		query += "p_group_type:"	+ my.get_ctrl_val(this.spGroupType	, "", this.aGroupType	)  + ";";
		query += "p_cury:"			+ my.get_ctrl_val(this.spCury		, "", this.aCury		)  + ";";
		query += "p_cury_acc:"		+ my.get_ctrl_val(this.spCuryAcc	, "", this.aCuryAcc	)  + ";";
		query += "p_type:"			+ my.get_ctrl_val(this.spType		, "", this.aType		)  + ";";
		query += "p_cat_app:"		+ my.get_ctrl_val(this.spCatApp		, "", this.aCatApp		)  + ";";
		query += "p_any_item:"		+ my.get_ctrl_val(this.spAnyItem	, "", this.aAnyItem	)  + ";";
		query += "p_stock:"			+ my.get_ctrl_val(this.spStock		, "", this.aStock		)  + ";";
		// any value holding a wildcard is stored as the wildcard alone
		val = my.get_ctrl_val(this.spCat		, "", (String[][]) null).replaceAll("'", "");
		query += "p_cat_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spItem		, "", (String[][]) null).replaceAll("'", "");
		query += "p_item_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAcc		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spAccIn		, "", (String[][]) null).replaceAll("'", "");
		query += "p_acc_in_id:"		+ (val.contains("%") ? "%" : val) + ";";
		val = my.get_ctrl_val(this.spProject	, "", (String[][]) null).replaceAll("'", "");
		query += "p_project:"		+ (val.contains("%") ? "%" : val) + ";";
		query += "p_chart:"			+ btnChart.isChecked() + ";";
		query += "p_chart_type:"	+ m_chart_type + ";";
		String q = my.get_ctrl_val(this.txtQuery		, "", (String[][]) null);
		// A null text box is stored as an empty value. "p_query:".split(":") then yields only the
		// name, and do_query clears the box through its one-field branch.
		query += "p_query:"			+ ((q==null)?"":q) + ";";
		query += "p_chart_cbs:";
		for (int i = 1; i <= my.MAX_FIELDS; i ++) {
			// separate the value by ,
			if (m_cbs[i-1]) { query += i + ","; };
		};
		query += ";";
		
		// save the query
		m_query.add(query);
		// The pointer always moves to the newest entry, even if the user had stepped back in the
		// history before this query.
		m_query_idx = m_query.size()-1;
	};
	
	/**********************************************************************************
	 * query step
	 **********************************************************************************/
	private boolean do_query_step (int step) {
		int idx = m_query_idx + step;
		// out of range
		if ((idx < 0) || (idx >= m_query.size())) { return false; };
		
		// execute the search. 
		m_query_idx   = idx;
		my.show_progress(this, getString(R.string.loading), true);
		// run after a short delay
		Runnable runnable = new Runnable() {
			@Override
			public void run() { do_query(); }
		};
		// execute the search
		new Handler().postDelayed(runnable, 100);

		return true;
	};
	/**
	 * Replays the history entry at m_query_idx onto the controls, then reloads the list or the
	 * chart.
	 */
	private void do_query () {
		String [] aList;
		
		aList = m_query.get(m_query_idx).split(";");

		// looping query string
		m_is_qry_by_template = true;
		String p_chart = "";
		String name = "";
		String val  = "";
		for (int i = 0; i < aList.length; i ++) {
			// by default, loop string is : separated
			String[] field = aList[i].split(":");
			// if only have name
			if (field.length < 2) {
				name = field[0];
				val  = "";
				// since the value is empty, some field must set empty string
				if (name.equals("p_query")) {
					my.set_ctrl_val(this.txtQuery, val, (String[][]) null);
					m_map.put("p_query", val);
				};
				continue;
			} else {
				// complete the name and value
				name = field[0];
				val  = field[1];
			};
			if (name.equals("p_query"))						{ 
				my.set_ctrl_val(this.txtQuery, val, (String[][]) null);
				m_map.put("p_query", val);
				continue;
			};
			if (name.equals("p_chart"))						{ p_chart = val; continue; };
			// The dates are kept here but not skipped. They still go on to the control lookup
			// below.
			if (name.equals("p_date_s"))					{ m_date_s = val; };
			if (name.equals("p_date_e"))					{ m_date_e = val; };
			if (name.equals("p_chart_type"))				{ 
				m_chart_type = val; 

				// redraw chart controls panel
				if (m_chart_ctrl != null) {
					View ctrl = m_chart_ctrl.findViewById(R.id.rgType);
					my.set_ctrl_val(ctrl, m_chart_type, (String[][]) null);
				};
				continue;
			};
			if ((name.equals("p_chart_cbs")) && (val.contains(","))) { 
				String[] aList3 = val.split(",");
				// reset all checkbox to false first, then change the value
				for (int x = 0; x < m_cbs.length; x ++) { m_cbs[x] = false; };
				// the last character might be , which will make "" value if we use split directly
				for (int k = 0; k < aList3.length-1; k ++) { m_cbs[Integer.parseInt(aList3[k])-1] = true; };
			};
			
			// A stored project filter is ignored unless this screen is working in project mode.
			if ((!m_is_project) && (name.equals("p_project"))) { continue; };
			// change the value
			View ctrl = get_adv_ctrl(name);
			if (ctrl != null) {
				String[][] table = (String[][]) ctrl.getTag(R.id.FIELD_TAG);
				m_map.put(name, val);
				my.set_ctrl_val(ctrl, val, table);
			};
		};

		set_dates();
		// draw chart if we must
		if (p_chart.equals("true")) { btnChart.setChecked(true); gen_chart(false); }
		else					   	{ btnChart.setChecked(false); init_data(false); };
		my.set_togglebtn_color (this, btnChart);
		m_is_qry_by_template = false;
		
	};


	private void do_query_data()
	{
		// The default "0" means detail view, one child per record.
		String sGroup_Type = my.get_ctrl_val(spSum, "0", aSum);
		String sAny_Item = my.get_ctrl_val(spAnyItem, "0", aAnyItem);
		Calendar c = Calendar.getInstance();
		// Only these three apps offer summary grouping. All others are forced into detail mode
		// ("0").
		if (!(m_app_id.equals("ERM_DATA") || m_app_id.equals("QRY_ANALYSIS") || m_app_id.equals("ERM_ACM")))
		{
			sGroup_Type = "0";
		}

		Map<String, Double> $stk_rate = null;
		if (m_app_id.equals("APP_STOCK") || m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM"))
		{
			$stk_rate = my.get_stk_per();
		}

		double dExRate = 1.0;
		String sCury_Code = "";
		double dCuryRate = 0.0;
		boolean bUseFuncCury = false;
		Map<String, String> $rate = null;
		if (m_app_id.equals("ACM_INFO") || m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") || m_app_id.equals("APP_CURY"))
		{
			$rate = my.get_rate();
			sCury_Code = my.get_ctrl_val(spCury, "", aCury);
			String sRateVal = my.get_map_val($rate, sCury_Code, "0");
			// A missing rate counts as 1.0. The value goes through my_price before parsing.
			if (sRateVal.equals("")) dCuryRate = 1.0;
			else dCuryRate = Double.parseDouble(my.my_price(sRateVal));
			if (!(m_app_id.equals("ACM_INFO")) && sCury_Code.equals(my.get_conf("func_cury", "")))
			{
				dExRate = my.get_ex_rate();
				bUseFuncCury = true;
			}
		}
		if (m_app_id.equals("ACM_INFO"))
		{
			// m_month is 1-based. Calendar months start at 0, so "3" becomes index 2, day 1.
			int month = Integer.parseInt(m_month);
			c.set(m_year_s, month - 1, 1);
		}

		Map<String, String> $budget = new HashMap<String, String>();
		if (sGroup_Type.equals("C") || sGroup_Type.equals("M"))
			$budget =  my.get_budget(m_year_s, sGroup_Type, m_month_s+1, m_month_e+1);

		// Both lists are rebuilt from scratch on each query, and the adapter is told they are
		// empty before refilling.
		m_children.clear();
		m_groups.clear();

		adpData.notifyDataSetChanged();

		//Field Name
		ArrayList<String> alFields = get_headers(m_app_id);
		ArrayList<String> aMnyDate = new ArrayList<String>();
		ArrayList<String> alBatch = null;
		ArrayList<String> alFiles = null;

		// && binds tighter than ||, so ACM_DATA always gets the view column and lists. ERM_ACM and
		// ERM_DATA get them only in detail mode (group type "0").
		if (m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM") && sGroup_Type.equals("0") || m_app_id.equals("ERM_DATA") && sGroup_Type.equals("0"))
		{
			alFields.add(0, getString(R.string.view));
			alBatch = get_list("APP_MAP");
			alFiles = get_list("FILE_UPLOAD");
		}

		// Balance tracking for a single account: last balance, balance before and after each record
		boolean bIsDBAcc = false;
		String sAccID = "";
		Double dAccLast = 0.0;
		Double dBeginBal = 0.0;
		if (m_app_id.equals("ERM_ACM"))
		{
			sAccID = my.get_ctrl_val(spAcc, "", (String[][]) null).replaceAll("'", "").trim();
			// Balance tracking needs exactly one account. A comma-separated list or the "%"
			// wildcard turns it off.
			if (!sAccID.contains(",") && !sAccID.equals("%"))
			{
				bIsDBAcc = true;
				// The balance at m_date_e is the starting point. Each ERM_ACM row then steps it
				// backwards, so the rows must arrive newest first for the before/after figures to
				// line up.
				dAccLast = my.get_erm_acm(sAccID , m_date_e);
				dBeginBal = dAccLast;
			}
		}

		sql = get_sql(m_app_id, "");
		Cursor cursor = m_db.mydb_query(sql);

		ArrayList<String> alFieldsCat = my.get_fields(m_app_id, sGroup_Type, "sum", sAny_Item);

		String sField_Key = "";
		if (m_app_id.equals("ERM_DATA"))
		{
			// Detail ERM_DATA groups by the column chosen in the spinner. Its summaries group by
			// KEY_1.
			sField_Key = sGroup_Type.equals("0") ? my.get_ctrl_val(spGroupType, "", aGroupType): "KEY_1";
		}
		else
		if (m_style.equals("0") && m_app_id.equals("APP_ITEM"))
		{
			sField_Key = "CAT_NAME";
		}
		else
		if (m_app_id.equals("ERM_ACM"))
		{
			sField_Key = my.get_ctrl_val(spGroupType, "", aGroupType);
		}
		else  sField_Key = "V_1";

		HashMap $app_fields = new HashMap();
		if (m_app_id.equals("QRY_ANALYSIS"))
		{
			String sAppItemSN = m_db.get_sql_val("select SN from APP_ITEM where upd_usn = '" + my.g_usn + "' and sn = '" + sAny_Item + "' ");
			$app_fields = my.get_app_fields(sAppItemSN, "and field_type in ('num','last') and is_2 = 'T' ");
			sField_Key = "KEY_1";
		}

		List<Map<String, String>> lChildren = new ArrayList<Map<String, String>>();
		String sMiscData = "";
		String sCatID = "";
		String sGroupBgt = "";
		String sSortData = "";
		String sCatType = "";
		String sIs_Active = "";
		String sAccName = "";
		String sInAccName = "";
		String sAType = "";
		String sTemp = "";
		String sItemBgt = "";
		String sMnyDate = "";
		String sMnyDate2 = "";
		String sInvStatus = "";
		String sInvQty = "";
		Double dEndBal = dAccLast;
		String sVal = "";
		double dGroupSum = 0.0;
		int iCounter = 0;
		double dGroupStkBal = 0.0;
		double TotalSum = 0.0;
		double dIntRate = 0.0;
		double dSellPrice = 0.0;
		double dBuyPrice = 0.0;
		double dStkBal = 0.0;
		double dBuyProc = 0.0;
		double dStkCost = 0.0;
		double dBuyCost = 0.0;
		double dSellAmt = 0.0;
		double dInvQty = 0.0;
		double dExpSum = 0.0;
		double dRevSum = 0.0;
		double dTotalStkBal = 0.0;
		String sGroupID = "";
		String sGroupName = "";
		String sGroupCatType = "";

		while (cursor.moveToNext())
		{
			// Rows without an SN get a running number continuing from the last real SN. This
			// number is what alBatch and alFiles are matched against.
			String sSN = m_db.get_data(cursor, "SN");
			if (sSN.equals("0") || sSN.equals(""))
				iCounter++;
			else
				iCounter = Integer.parseInt(sSN);

			sCatType = m_db.get_data(cursor, "CAT_TYPE");
			if (m_app_id.equals("APP_ITEM"))
			{
				sCatID = m_db.get_data(cursor, "CAT_ID");
				// m_month_s is 0-based, so 0 reads column BGT_01.
				sItemBgt = m_db.get_data(cursor, "BGT_" + String.format("%02d", m_month_s + 1));
			}
			if (m_app_id.equals("APP_FIELD") || m_app_id.equals("ACM_INFO"))
			{
				sCatID = sSN;
			}
			if (sGroupCatType.equals(""))
			{
				sGroupCatType = sCatType;
			}
			if (sGroupID.equals(""))
			{
				sGroupID = sCatID;
			}
			String sKey_Value = m_db.get_data(cursor, sField_Key);
			if (sGroup_Type.equals("0") && m_app_id.equals("ERM_DATA"))
			{
				sMnyDate = m_db.get_data(cursor, "MNY_DATE");
				if (!sMnyDate.equals("") && !aMnyDate.contains(sMnyDate))
				{
					aMnyDate.add(sMnyDate);
				}
			}
			// Date keys get the weekday appended. Grouping then compares the decorated value,
			// which is consistent for every row of one date.
			if (sField_Key.equals("MNY_DATE") ||
				(((m_app_id.equals("ACM_DATA")) || m_app_id.equals("ERM_ACM")) && sField_Key.equals("V_1")) ||
				(sGroup_Type.equals("D") && (m_app_id.equals("QRY_ANALYSIS") && sField_Key.equals("KEY_1"))))
			{
				sKey_Value += " (" + my.my_week(this, sKey_Value) + ")";
			}

			// Close the previous group when the key changes
			if (!sGroupName.equals(sKey_Value))
			{
				if (lChildren.size() > 0)
				{
					// A group whose first child has an empty SN gets a single placeholder row
					// showing the long-press hint instead of its children.
					if (lChildren.size() > 0 && !lChildren.get(0).get("SN").equals(""))
						m_children.add(lChildren);
					else
					{
						List<Map<String, String>> c2 = new ArrayList<Map<String, String>>();
						Map<String, String> c3 = new HashMap<String, String>();
						c3.put("V_1",  getString(R.string.long_press_menu));
						c3.put("SN", "");
						c2.add(c3);
						m_children.add(c2);
					}

					lChildren = new ArrayList<Map<String, String>>();
					// Guards against closing a group before any header exists, so the get() below
					// cannot hit an empty list.
					if (m_groups.size() == 0) m_groups.add(new HashMap<String, String>());
					Map<String, String> m = m_groups.get(m_groups.size() -1);
					m.put("NAME",  sGroupName);
					if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO") ||
						m_app_id.equals("ACM_DATA") || m_app_id.equals("APP_STOCK") ||
						m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))
						sVal = my.my_num_fmt(dGroupSum);
					if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") ||
						m_app_id.equals("APP_FIELD") || m_app_id.equals("APP_CURY"))
						sVal = sSortData;

					if (m_app_id.equals("APP_ITEM"))
					{
						if (sGroupBgt != null && !sGroupBgt.equals("") && !sGroupBgt.equals("0"))
							sTemp = sGroupName + " (" + getString(R.string.bgt) + ": " + my.my_num_fmt(Double.parseDouble(sGroupBgt)) + ")";
						else sTemp = sGroupName;

						if (sIs_Active.equals("S"))
							sTemp += " " + getString(R.string.suspend);
						m.put("NAME",  sTemp);
					}

					if (sGroup_Type.equals("C") || sGroup_Type.equals("M"))
					{
						if (sGroupBgt != null && !sGroupBgt.equals("") && !sGroupBgt.equals("0"))
						{
							sTemp = sGroupName + " (" + my.my_num_fmt(Double.parseDouble(sGroupBgt)) + ")";
							// The group name is flagged when budget plus the signed group sum
							// drops below zero. For example, a budget of 1000 with a sum of -1200
							// gives -200.
							if ((Double.parseDouble(sGroupBgt) + dGroupSum) < 0)
								sMiscData += "NAME;";
							m.put("NAME",  sTemp);
						}
					}

					// Template "P" blanks every group description.
					if (this.m_template.equals("P")) sVal = "";
					m.put("DESC", sVal);
					// The DATA string lists the keys whose values are negative or over budget, for
					// example "DESC;V_2;".
					if ((sVal) != null && !sVal.equals(""))
					{
						if (Double.parseDouble(sVal.replaceAll(",", "")) < 0)
							sMiscData += "DESC;";
					}
					if (m_app_id.equals("APP_STOCK"))
					{
						sVal += " (" + my.my_num_fmt(dGroupStkBal) + ")";
						m.put("DESC",  sVal);
						if (dGroupStkBal < 0)
							sMiscData += "DESC;";
					}
					m.put("CAT_TYPE", sGroupCatType);
					m.put("SN", sGroupID);
					m.put("DATA", sMiscData);
					sGroupCatType = sCatType;
					dGroupSum = 0.00;
					dGroupStkBal = 0.000000;
				}
			}

			Map<String, String> c2 = new HashMap<String, String>();
			lChildren.add(c2);
			c2.put("SN", sSN);
			c2.put("BGT", "");
			c2.put("BGT_EXP", "");
			c2.put("INV_DETAIL", "");

			if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM"))
			{
				c2.put("MNY_DATE", m_db.get_data(cursor, "MNY_DATE"));
			}

			if (m_app_id.equals("ERM_ACM"))
			{
				sAType = m_db.get_data(cursor, "A_TYPE");
				c2.put("A_TYPE", sAType);
			}

			sMiscData = "";
			// Starts at 1, so the first entry of alFieldsCat is never written into a child row.
			for (int i = 1; i < alFieldsCat.size(); i++)
			{
				String sFields = alFieldsCat.get(i);
				// In QRY_ANALYSIS a spec "FIELD:COLUMN" reads FIELD from the cursor and keeps
				// COLUMN in sTemp for the label lookup below.
				if ((m_app_id.equals("QRY_ANALYSIS") && sFields.contains(":")))
				{
					String[] sAField = sFields.split(":");
					sFields = sAField[0];
					sTemp = sAField[1];
				}
				sVal = m_db.get_data(cursor, sFields);
				if (sVal.equals(" / ") || sVal.equals("/"))
				{
					sVal = "";
				}

				if ("V_1".equals(sFields) && (m_app_id.equals("ERM_DATA") || ((m_app_id.equals("ACM_DATA")) || m_app_id.equals("ERM_ACM"))))
				{
					if (sGroup_Type.equals("0"))
					{
						c2.put("MAP", "F");
						c2.put("BATCH", "F");
						c2.put("IMAGE", "F");
						c2.put("SPLIT", "F");
						c2.put("SPLITED", "F");

						String sMapLat = m_db.get_data(cursor, "MAP_LAT");
						// A latitude that is empty, 0, -1 or -1.0 means no map location.
						if ((sMapLat) != null && !sMapLat.equals("") && !sMapLat.equals("0") && !sMapLat.equals("-1") && !sMapLat.equals("-1.0"))
							c2.put("MAP", "T");

						if (alBatch != null)
						{
							if (alBatch.contains(Integer.toString(iCounter)))
							{
								c2.put("BATCH", "T");
							}
						}

						if (alFiles != null)
						{
							if (alFiles.contains(Integer.toString(iCounter)))
							{
								c2.put("IMAGE", "T");
							}
						}
						String sActive = m_db.get_data(cursor, "IS_ACTIVE");
						if (sActive.equals("I"))
						{
							c2.put("SPLIT", "T");
						}
						if (sActive.equals("L"))
						{
							c2.put("SPLITED", "T");
						}
					}
					else
					{
						c2.put("MAP", "F");
						c2.put("BATCH", "F");
						c2.put("IMAGE", "F");
						c2.put("SPLIT", "F");
						c2.put("SPLITED", "F");
					}
				}

				if (m_app_id.equals("ERM_ACM"))
				{
					if ("V_1".equals(sFields))
					{
						sAccName = m_db.get_data(cursor, "ACC_NAME");
						sInAccName = m_db.get_data(cursor, "IN_ACC_NAME");

						String sDatePrefix = "";
						if (!m_template.equals("P"))
						{
							String sMnyData =  m_db.get_data(cursor, "MNY_DATE");
							sDatePrefix = sMnyData + " (" + my.my_week(this,sMnyData) + ") ";
						}
						if (sAType.equals("ACM_DATA"))
						{
							sVal = sDatePrefix + "<font color=\"#0000ff\">" + this.getString(R.string.acm_data) + "</font>";
						}
						else
						{
							sVal = sDatePrefix + m_db.get_data(cursor, "ACC_NAME");
						}
					}

					if ("V_3".equals(sFields))
					{
						String sTpl = "";
						if (this.m_template.equals("P"))
						{
							sTpl = m_db.get_data(cursor, "TPL_NAME");
							if (!sTpl.equals("")) sTpl = getString(R.string.tpl_name) + ": <font color=\"#0000ff\">" + sTpl + "</font>";
						}

						if (bIsDBAcc)
						{
							// The two balances shown here are whatever the V_2 branch last left in
							// dBeginBal/dEndBal. Whether they include this row's step therefore
							// depends on V_2 coming before V_3 in alFieldsCat.
							String sBal = !sTpl.equals("") ? sTpl + "<br />" : "";
							sBal += getString(R.string.acc_balance) + ": ";
							sBal += my.html_font_info + my.my_num_fmt(dBeginBal) + "</font>";
							sBal += " -> ";
							sBal += my.html_font_info + my.my_num_fmt(dEndBal) + "</font>";
							sVal = sBal + "<br />" + sVal;
						}
						else
						{
							if (sAType.equals("ERM_DATA"))
							{
								if (!sTpl.equals("")) sVal = sTpl + "<br />" + sVal;
							}
							else
							{
								if (m_db.get_data(cursor, "OUT_PRICE").equals(m_db.get_data(cursor, "IN_PRICE")))
									sVal = sAccName + " -> " + sInAccName;
							}
						}

						if (sAType.equals("ERM_DATA"))
						{
							String sTemp2 = m_db.get_data(cursor, "MNY_PLACE");
							String sTemp3 = m_db.get_data(cursor, "MNY_STORE");
							int iLen = sTemp2.length() + sTemp3.length();

							// Place and store are joined with " / " when their lengths sum to 15
							// or less, otherwise with a line break. For example, 6 + 5 = 11 gives
							// " / ".
							if (!sVal.equals("") && (!sTemp2.equals("") && !sTemp3.equals("")))
								sVal += "<br />";
							if (!sTemp2.equals(""))
							{
								sVal += sTemp2.replaceAll("\n", "<br />");
							}
							if (!sTemp3.equals(""))
							{
								if (!sTemp2.equals(""))
								{
									if (iLen > 15)
										sVal += "<br />";
									else
										sVal += " / ";
								}
								sVal += sTemp3.replaceAll("\n", "<br />");
							}
						}
						else
						{
							String sTemp2 = m_db.get_data(cursor, "OUT_PRICE");
							String sTemp3 = m_db.get_data(cursor, "IN_PRICE");
							if (!sTemp2.equals(sTemp3))
							{
								sVal += "<br />" + getString(R.string.price) + ": " + sTemp2 + " -> " + sTemp3;
							}
						}
					}

					if ("V_4".equals(sFields))
					{
						String sTemp2 = m_db.get_data(cursor, "MNY_DESC");
						sVal = sTemp2.replaceAll("\n", "<br />");
					}

					if ("V_5".equals(sFields))
					{
						if (sAType.equals("ACM_DATA"))
						{
							String sStatus =  m_db.get_data(cursor, "INV_STATUS");

							if (sStatus.equals("0") || sStatus.equals("1"))
							{
								sVal = getString(R.string.inv_no)+ ": " + m_db.get_data(cursor, "STK_NAME") + " " + "(" + m_db.get_data(cursor, "INV_NO") + ")";
								sVal += "<br />" + getString(R.string.inv_buy_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
								sVal += "<br />" + getString(R.string.inv_qty) + ": " + m_db.get_data(cursor, "INV_QTY");
							}
							String sMnyData = m_db.get_data(cursor, "MNY_INTEREST");
							if (!sMnyData.equals("") && !sMnyData.equals("0"))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal += getString(R.string.mny_interest) + ":" + " <font color=\"#0000ff\">" + sMnyData + "</font>";
							}
						}
						else
						{
							String sMnyData = m_db.get_data(cursor, "MNY_INVOICE");
							if (!sMnyData.equals(""))
							{
								String sTemp2 = m_db.get_data(cursor, "INV_RAW");
								if (!sTemp2.equals(""))
									sVal = getString(R.string.invoice) + ": <font color=\"#ff0000\">";
								else
									sVal = getString(R.string.invoice) + ": <font color=\"#0000ff\">";
								sVal += sMnyData + "</font>";
							}

							String sInvDetail = m_db.get_data(cursor, "INV_DETAIL");
							if (!sInvDetail.equals(""))
							{
								sVal += disp_inv_detail(sInvDetail);
								c2.put("INV_DETAIL", sInvDetail);
							}
						}

						// dExRate is the value left by the last V_2 conversion, so this only
						// reflects the current row when V_2 precedes V_5.
						if (m_is_show_rate && dExRate != 1.0000)
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal +=  getString(R.string.ex_rate) + ":" + " ";
							sVal += "<font color=\"#0000ff\">" + my.my_rate_fmt(dExRate) + "</font>";
						}

						if (m_is_project)
						{
							String sMnyData = m_db.get_data(cursor, "PROJECT");
							if (!sMnyData.equals(""))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal +=  getString(R.string.project) + ": ";
								sVal += "<font color=\"#0000ff\">" + sMnyData + "</font>";
							}
						}
					}

					if ("V_6".equals(sFields))
					{
						sVal = get_query_app_fields(cursor);
					}
				}

				if ((sGroup_Type.equals("0") && m_app_id.equals("ERM_DATA")))
				{
					if ("V_1".equals(sFields) && this.m_template.equals("T"))
					{
						String sMnyData =  m_db.get_data(cursor, "MNY_DATE");
						sVal = sMnyData + " (" + my.my_week(this,sMnyData) + ") " + m_db.get_data(cursor, "ACC_NAME");
					}

					if ("V_3".equals(sFields))
					{
						String sTemp2 = m_db.get_data(cursor, "MNY_PLACE");
						String sTemp3 = m_db.get_data(cursor, "MNY_STORE");
						int iLen = sTemp2.length() + sTemp3.length();

						if (this.m_template.equals("T"))
							sVal = m_db.get_data(cursor, "C_NAME") + " / " + m_db.get_data(cursor, "I_NAME");
						else sVal = "";
						if (m_template.equals("T") && (!sTemp2.equals("") || !sTemp3.equals("")))
							sVal += "<br />";

						if (!sTemp2.equals(""))
						{
							sVal += sTemp2.replaceAll("\n", "<br />");
						}
						if (!sTemp3.equals(""))
						{
							if (!sTemp2.equals(""))
							{
								if (iLen > 15)
									sVal += "<br />";
								else
									sVal += " / ";
							}
							sVal += sTemp3.replaceAll("\n", "<br />");
						}
					}

					if ("V_4".equals(sFields))
					{
						sVal = sVal.replaceAll("\n", "<br />");
					}

					if ("V_5".equals(sFields))
					{
						if (!sVal.equals(""))
						{
							String sTemp2 = m_db.get_data(cursor, "INV_RAW");
							if (!sTemp2.equals(""))
								sVal = getString(R.string.invoice) + ": <font color=\"#ff0000\">";
							else
								sVal = getString(R.string.invoice) + ": <font color=\"#0000ff\">";
							sVal += m_db.get_data(cursor, "MNY_INVOICE") + "</font>";
						}

						String sInvDetail = m_db.get_data(cursor, "INV_DETAIL");
						if (!sInvDetail.equals(""))
						{
							sVal += disp_inv_detail(sInvDetail);
							c2.put("INV_DETAIL", sInvDetail);
						}

						if (m_is_show_rate && dExRate != 1.0000)
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal +=  getString(R.string.ex_rate) + ":" + " ";
							sVal += "<font color=\"#0000ff\">" + my.my_rate_fmt(dExRate) + "</font>";
						}

						if (m_is_project)
						{
							String sMnyData = m_db.get_data(cursor, "PROJECT");
							if (!sMnyData.equals(""))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal +=  getString(R.string.project) + ": ";
								sVal += "<font color=\"#0000ff\">" + sMnyData + "</font>";
							}
						}
					}

					if ("V_6".equals(sFields) && this.m_qry_full.equals("T"))
					{
						sVal = get_query_app_fields(cursor);
					}
				}

				if (!sGroup_Type.equals("0"))
				{	// summary view
					// Empty KEY fields are skipped, so the child map has no entry for them at all.
					if (sFields.startsWith("KEY") && sVal.equals(""))
					{
						continue;
					}

					if (m_app_id.equals("QRY_ANALYSIS"))
					{
						if (sFields.startsWith("V_"))
						{
							// V_00 carries the row price into the group and totals and is not
							// stored as a child field.
							if ("V_00".equals(sFields))
							{
								String sPrice = m_db.get_data(cursor, "MNY_PRICE");
								if (sPrice == null || sPrice.equals("")) sPrice = "0";
								dGroupSum = Double.parseDouble(sPrice);

								TotalSum += dGroupSum;
								if  (m_db.get_data(cursor, "CAT_TYPE").equals("0"))
									dExpSum += dGroupSum;
								else dRevSum += dGroupSum;

								continue;
							}

							sVal = my.get_map_val($app_fields, sTemp, "");
							if (sVal.equals("")) continue;
							sVal = sVal + ": " + "<font color=\"#0000ff\">" + String.format("%.2f", Double.parseDouble(my.my_price(m_db.get_data(cursor, sTemp))))  + "</font>";
						}
					}
					else
					{
						double dLastSum;
						if (sFields.startsWith("V_") && (!sVal.equals("")))
						{
							dLastSum = Double.parseDouble(sVal);
							if ("V_1".equals(sFields)) dRevSum += dLastSum;
							if ("V_2".equals(sFields)) dExpSum += dLastSum;

							// Balance is revenue minus expense. Empty values count as 0, for
							// example 300 - 120 = 180.
							if ("V_3".equals(sFields))
							{
								String sRev = my.my_price(m_db.get_data(cursor, "V_1"));
								String sExp = my.my_price(m_db.get_data(cursor, "V_2"));
								if (sRev.equals("") || sRev == null) sRev = "0";
								if (sExp.equals("") || sExp == null) sExp = "0";
								dLastSum = Double.parseDouble(sRev) - Double.parseDouble(sExp);

								dGroupSum += dLastSum;
								TotalSum += dGroupSum;
								sVal = my.my_num_fmt(dLastSum);
							}
						}
						else 	dLastSum = 0.0;

						if ("V_1".equals(sFields))
						{
							sVal = getString(R.string.revenue);
						}

						if ("V_2".equals(sFields))
						{
							sVal = getString(R.string.expense);
						}

						if ("V_3".equals(sFields))
						{
							sVal = getString(R.string.balance);
						}

						if ("V_4".equals(sFields) && (sGroup_Type.equals("M") || sGroup_Type.equals("C")))
						{
							String sBgtKey = "";
							if (sGroup_Type.equals("C"))
							{
								sBgtKey = m_db.get_data(cursor, "CAT_ID");
							}
							if (sGroup_Type.equals("M"))
							{
								sBgtKey = m_db.get_data(cursor, "KEY_1");
								if (sBgtKey.length() >= 7)
								sBgtKey = sBgtKey.substring(5, 7);
							}

							// Month summaries look up the budget by characters 5 and 6 of KEY_1,
							// the month in a "yyyy-MM..." key. Category summaries look it up by
							// CAT_ID.
							sItemBgt = $budget.get(sBgtKey);
							if (sItemBgt != null && !sItemBgt.equals("") && !sItemBgt.equals("0"))
							{
								String sExp = m_db.get_data(cursor, "V_2");
								// The budget field is flagged when expense exceeds the budget.
								if (Double.parseDouble(sItemBgt) - Double.parseDouble(my.my_price(sExp)) < 0)
									sMiscData += sFields + ";";
								c2.put("BGT", sItemBgt);
								c2.put("BGT_EXP", sExp);
							}
							else
							{
								c2.put("BGT", "");
								c2.put("BGT_EXP", "");
							}
							sVal = "";
						}
						else if ("V_4".equals(sFields))
						{
							sVal = "";
						}
						else if (!sVal.equals(""))
						{
							sVal = sVal + ": " + my.my_num_fmt(dLastSum);
						}
					}
				}
				else if ("V_2".equals(sFields) && (m_app_id.equals("ERM_DATA") || ((m_app_id.equals("ACM_INFO") || m_app_id.equals("ACM_DATA")) || m_app_id.equals("ERM_ACM"))))
				{	// detail view, amount field
					if (sVal.equals(""))
						sVal = "0";
					double dLastSum = Double.parseDouble(sVal.replace(",", ""));
					sVal = my.my_num_fmt(dLastSum);
					// Expense rows (CAT_TYPE "0") are shown and summed as negative. Both the
					// formatted text and the number are flipped. "0" is skipped so it never reads
					// "-0".
					if ("0".equals(sCatType) &&
						((m_app_id.equals("ERM_DATA") ||
						  ((m_app_id.equals("ERM_ACM") && sAType.equals("ERM_DATA"))))))
					{
						if (!sVal.equals("0"))
						{
							// The flip works on the formatted string, for example "1,234" becomes
							// "-1,234" and "-80" becomes "80".
							if (sVal.substring(0,1).equals("-"))
								sVal = sVal.substring(1);
							else
								sVal = "-" + sVal;

							dLastSum *= -1;
						}
					}
					// ACM_DATA, and ACM_INFO rows whose IS_COUNT is not "T", add the raw amount to
					// the group only. They get no currency conversion and do not reach TotalSum or
					// the revenue/expense sums.
					if (!(m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") ||
						(m_app_id.equals("ACM_INFO") && m_db.get_data(cursor, "IS_COUNT").equals("T"))))
					{
						dGroupSum += dLastSum;
					}
					else
					{
						if (m_app_id.equals("ACM_INFO"))
						{
							dGroupSum += dLastSum;
						}
						String sAccRate = my.get_map_val($rate, m_db.get_data(cursor, "ACC_CURY"), "0");
						double dRate;
						if (sAccRate.equals("")) dRate = 1.0;
						else dRate = Double.parseDouble(sAccRate);

						if (!bUseFuncCury)
						{
							// The row amount is converted from the account currency to the
							// selected one. For example, an account rate of 30 and a selected rate
							// of 1 give dExRate 30, so 100 becomes 3000.
							dExRate = dRate / dCuryRate;
						}
						else
						{
							// When the selected currency is the functional currency, the rate
							// stored on the record is used instead of the rate table. An empty
							// value counts as 1.0.
							String sRate = m_db.get_data(cursor, "EX_RATE");
							if (sRate == null || sRate.equals("")) sRate = "1.0";
							dExRate = Double.parseDouble(sRate);
						}
						dLastSum = dLastSum * dExRate;
						if (m_app_id.equals("ERM_ACM") && sAType.equals("ERM_DATA"))
						{
							dGroupSum += dLastSum;
						}
						boolean bIsAddSum;

						if (m_app_id.equals("ERM_DATA"))
						{
							if (m_show_is_count || m_db.get_data(cursor, "IS_COUNT").equals("T"))
							{
								dGroupSum += dLastSum;
								TotalSum += dLastSum;
								bIsAddSum = true;
							}
							else bIsAddSum = false;
						}
						else if (m_app_id.equals("ERM_ACM"))
						{
							if (sAType.equals("ERM_DATA"))
							{
								TotalSum += dLastSum;
								bIsAddSum = true;
							}
							else bIsAddSum = false;

							if (bIsDBAcc)
							{
								// Walk the account balance back to the state before this record
								if (sAType.equals("ACM_DATA"))
								{
									double dAccSrc = Double.parseDouble(my.my_price(m_db.get_data(cursor, "OUT_PRICE")));
									double dAccDes = Double.parseDouble(my.my_price(m_db.get_data(cursor, "IN_PRICE")));
									String sAccSrcID = m_db.get_data(cursor, "ACC_ID_SRC");
									String sAccDesID = m_db.get_data(cursor, "ACC_ID_DES");
									Double dBal;
									if (sAccID.equals(sAccSrcID)) dBal = dBeginBal + dAccSrc;
									else dBal = dBeginBal;
									if (sAccID.equals(sAccDesID)) dBal = dBal - dAccDes;
									dEndBal = dBeginBal;
									dBeginBal = dBal;
								}
								else
								{
									// For an income/expense row, dLastSum is already signed, with
									// expenses negative after the flip above. So an expense of -50
									// against a balance of 500 gives 550 before. IS_ACTIVE "I"
									// rows add it back and leave the balance unchanged.
									Double dBal = dBeginBal - dLastSum;
									if (m_db.get_data(cursor, "IS_ACTIVE").equals("I"))
										dBal = dBal + dLastSum;
									dEndBal = dBeginBal;
									dBeginBal = dBal;
								}
							}
						}
						else
						{
							TotalSum += dLastSum;
							bIsAddSum = true;
						}

						// dRevSum collects positive amounts and dExpSum negative ones, so dExpSum
						// is zero or below.
						if (bIsAddSum)
						{
							if (dLastSum > 0) dRevSum += dLastSum;
							else dExpSum += dLastSum;
						}

						// The converted amount is appended in brackets only when the account
						// currency rate differs from the selected one.
						if (dCuryRate != dRate)
						{
							sVal = sVal + " (" + my.my_num_fmt(dLastSum) + ")";
						}
					}
					// Split rows (IS_ACTIVE "I") are taken back out of the group, total and
					// revenue/expense sums when split display is on.
					if (m_is_show_split && m_db.get_data(cursor, "IS_ACTIVE").equals("I"))
					{
						dGroupSum -= dLastSum;
						TotalSum -= dLastSum;

						if (dLastSum > 0)
						{
							dRevSum -= dLastSum;
						}
						else dExpSum -= dLastSum;
					}

					if (dLastSum < 0)
					{
						sMiscData += sFields + ";";
					}
				}

				if (m_app_id.equals("APP_CURY"))
				{
					// Currency values are shown relative to the selected currency. For example, 30
					// over a selected rate of 1 gives "1 X = 30 Y".
					double dCuryVal = Double.parseDouble(m_db.get_data(cursor, "V_2").replace(",", "")) / dCuryRate;
					if ("V_2".equals(sFields))
					{
						dGroupSum = dCuryVal;
						sVal = my.my_rate_fmt(dCuryVal);
					}

					if ("V_3".equals(sFields))
					{
						String sCuryName = "1 " + m_db.get_data(cursor, "CURY_NAME") + " = ";
						sVal = sCuryName + my.my_rate_fmt(dCuryVal) + " " + my.get_ctrl_val(spCury, "", (String[][]) null);
					}

					if ("V_4".equals(sFields))
					{
						sVal = getString(R.string.data_time)+ ": " + m_db.get_data(cursor, "DATA_TIME");
					}
				}

				if (m_app_id.equals("APP_STOCK"))
				{
					// V_1 fills dBuyPrice, dSellPrice, dStkCost and the related fields that V_2 to
					// V_6 of the same row read. It must be handled first.
					if ("V_1".equals(sFields))
					{
						String sInvType = m_db.get_data(cursor, "INV_TYPE");
						sInvStatus = m_db.get_data(cursor, "INV_STATUS");
						String sInvPrice = my.my_price(m_db.get_data(cursor, "INV_PRICE"));
						sInvQty = my.my_price(m_db.get_data(cursor, "INV_QTY"));
						dInvQty = Double.parseDouble(sInvQty);
						dSellPrice = Double.parseDouble(sInvPrice);

						// For a sold lot, the price, fee and buy date come from the buy record
						// referenced by INV_RSN. The selling price is this row's INV_PRICE.
						if (sInvStatus.equals(my.INV_STATUS_SELL))
						{
							// Sold: buy price, date and fee come from the originating buy record
							String sInvRsn = m_db.get_data(cursor, "INV_RSN");
							String sPriceSql = "select INV_PRICE from ACM_DATA where sn = '" + sInvRsn +"' ";
							dBuyPrice = Double.parseDouble(my.my_price(m_db.get_sql_val(sPriceSql)));

							sMnyDate = m_db.get_sql_val("select substr(MNY_DATE, 1, 10) from ACM_DATA where sn = '" + sInvRsn +"' ");
							sMnyDate2 = m_db.get_data(cursor, "MNY_DATE").substring(0, 10);

							sTemp = "select MNY_PROC from ACM_DATA where sn = '" + sInvRsn +"' ";
							dBuyProc = Double.parseDouble(my.my_price(m_db.get_sql_val(sTemp)));
						}
						else
						{
							// For a lot still held, the stored price is the buy price, the market
							// price stands in as the selling price, and today is used as the end
							// date.
							sMnyDate = m_db.get_data(cursor, "MNY_DATE").substring(0, 10);
							sMnyDate2 = my.my_date_cur();
							double dMktPrice = Double.parseDouble(my.my_price(m_db.get_data(cursor, "MKT_PRICE")));
							dBuyProc = Double.parseDouble(my.my_price(m_db.get_data(cursor, "MNY_PROC")));
							dBuyPrice = dSellPrice;
							dSellPrice = dMktPrice;
						}

						double dPer = Double.parseDouble(my.my_price(m_db.get_data(cursor, "INV_PER")));

						if (sInvType.equals("N"))	dIntRate = 0.0;
						// The rates in the stock settings are percentages, for example 6.5 becomes
						// 0.065. $stk_rate is loaded only for APP_STOCK, ACM_DATA and ERM_ACM.
						if (sInvType.equals("F"))	dIntRate = $stk_rate.get("fin_int").doubleValue() / 100.0;
						if (sInvType.equals("S"))	dIntRate = $stk_rate.get("sl_int").doubleValue() / 100.0;

						double dProc;
						if (sInvStatus.equals(my.INV_STATUS_SELL))
						{
							dProc = dBuyProc + Double.parseDouble(my.my_price(m_db.get_data(cursor, "MNY_PROC")));
						}
						else
						{
							// An unsold lot has no selling fee yet, so one is estimated from the
							// current market value.
							dProc = dBuyProc + my.cal_stock_proc(dSellPrice * dInvQty, false);
						}

						double dBuyAmt = dBuyPrice * dInvQty;
						// Interest accrues only on the borrowed part of the purchase, (1 - dPer)
						// of the buy amount, between the buy date and the sell date (or today).
						dStkCost = dProc + my.cal_stock_int((1.0 - dPer) * dBuyAmt, dIntRate, sMnyDate, sMnyDate2);

						// Short selling fee
						if (sInvType.equals("S"))
							dStkCost += (int) dBuyPrice * dInvQty * 0.0008;

						// These lines reduce to dStkBal = (dSellPrice - dBuyPrice) * dInvQty -
						// dStkCost. For example, 110 vs 100 on 1000 shares with 500 in costs gives
						// 9500.
						double dOwnAmt = dBuyAmt * dPer;
						dBuyCost = dOwnAmt + dBuyProc;
						dSellAmt = (dSellPrice - dBuyPrice) * dInvQty + dOwnAmt - dStkCost + dBuyProc;
						dStkBal = dSellAmt - dBuyCost;

						if (sInvType.equals("N")) sVal += " " + getString(R.string.stk_normal);
						if (sInvType.equals("F")) sVal += " " + getString(R.string.stk_fin) + " " + 100.0 * dPer + "%";
						if (sInvType.equals("S")) sVal += " " + getString(R.string.stk_sl) + " " + dPer * 100.0 + "%";
					}

					if ("V_2".equals(sFields))
					{
						TotalSum += dSellAmt;
						dGroupSum += dSellAmt;
						dRevSum += dSellAmt;
						dExpSum += dBuyCost;

						sVal = getString(R.string.inv_sell_price) + ": " + my.my_num_fmt(dSellAmt);
					}

					if ("V_3".equals(sFields))
					{
						String sLabel;
						if (sInvStatus.equals(my.INV_STATUS_ONHAND))
							sLabel = getString(R.string.inv_mkt_price);
						else sLabel = getString(R.string.inv_pay_price);
						sLabel += "/" + getString(R.string.inv_buy_price);
						sVal = sLabel + ": " + dSellPrice + "/" +  dBuyPrice + " " + "(" + my.my_num_fmt(dSellPrice - dBuyPrice) + ")";
					}

					if ("V_4".equals(sFields))
					{
						sVal = getString(R.string.inv_qty)+ ": " + sInvQty
								+ " " + getString(R.string.inv_balance) + ": " + my.my_num_fmt(dStkBal);

						double dBuyAmt = dBuyPrice * dInvQty;
						// Skipped when nothing was bought, to avoid dividing by zero. The
						// percentage is relative to buy amount plus buy fee.
						if (dBuyAmt != 0)
							sVal +=	" (" + (my.math_round(100.0 * dStkBal / (dBuyAmt + dBuyProc), 2)) + "%" + ")";

						dGroupStkBal += dStkBal;
						dTotalStkBal += dStkBal;
						sMiscData = dStkBal < 0 ? sMiscData + sFields + ";" : sMiscData;
					}

					if ("V_5".equals(sFields))
					{
						sVal = "";
						sVal +=  getString(R.string.inv_buy) + ": " + sMnyDate;
						sVal +=  " " + getString(R.string.inv_price) + ": " + "<font color=\"#0000ff\">" + dBuyPrice + "</font>";
						sVal +=	" " + getString(R.string.mny_proc) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dBuyProc)	+ "</font>";

						if (sInvStatus.equals(my.INV_STATUS_SELL))
						{
							sVal += "<br />" + getString(R.string.inv_sell) + ": " + "<font color=\"#0000ff\">" + sMnyDate2 + "</font>";
							sVal +=  " " + getString(R.string.inv_price) + ": " + "<font color=\"#0000ff\">" + dSellPrice + "</font>";
							sVal +=  " " + getString(R.string.mny_proc) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dStkCost - dBuyProc)+ "</font>";
						}
					}

					if ("V_6".equals(sFields))
					{
						sVal =  getString(R.string.inv_buy_cost) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dBuyCost) + "</font>";
						sVal +=  " " + getString(R.string.inv_sell_price) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dSellAmt) + "</font>";
					}
				}

				if (m_app_id.equals("ACM_INFO"))
				{
					if ("V_1".equals(sFields))
					{
						sVal = m_db.get_data(cursor, "ACC_TYPE_NAME");
						if (m_db.get_data(cursor, "IS_ACTIVE").equals("S"))	sVal += " " + "(" + "<font color=\"#0000ff\">" + getString(R.string.suspend) + "</font>" + ")";
					}
					else if ("V_3".equals(sFields))
					{
						if (m_is_project)
						{
							if (!sVal.equals(""))
							{
								sVal =  getString(R.string.project) + ": " + "<font color=\"#0000ff\">" + sVal + "</font>";
							}
						}
						else sVal = "";
					}
					else if ("V_4".equals(sFields))
					{
						String sAccCury = m_db.get_data(cursor, "ACC_CURY");

						sTemp = m_db.get_data(cursor, "BANK_MNY");
						double dBankMoney;
						if (sTemp.equals(""))
							dBankMoney = 0;
						else dBankMoney = Double.parseDouble(sTemp);

						String sCuryMap = my.get_map_val($rate, sAccCury, "0");
						double dCuryVal;
						if (sCuryMap.equals("")) dCuryVal = 0;
						else dCuryVal = Double.parseDouble(sCuryMap);

						// The bank balance is converted into the selected currency. For example,
						// 1000 at rate 30 over a selected rate of 1 gives 30000. An unknown
						// currency yields 0.
						double dBankVal = dBankMoney * dCuryVal / dCuryRate;
						sVal = my.get_map_val($rate, sCury_Code + ".NAME", "") + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dBankVal) + "</font>";
					}
					else if ("V_5".equals(sFields))
					{
						if (m_sum_price)
						{
							sVal = get_qry_sum_price(sSN);
						}
						else sVal = "";
						if (m_cutdate)
						{
							String sCutdate = get_qry_cutdate(sSN, cursor, c);
							if (!sVal.equals("")) sVal += "<br />";
							sVal  += sCutdate;
						}
						sTemp = m_db.get_data(cursor, "ACC_DESC");
						if (!sTemp.equals(""))
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal  += sTemp;
						}
					}
					else if ("V_6".equals(sFields))
					{
						sTemp = my.my_price(m_db.get_data(cursor, "BANK_MNY_ALERT"));
						if (!(sTemp == null || sTemp.equals("0") || sTemp.equals("")))
						{
							double dAlert = Double.parseDouble(sTemp);
							sTemp = my.my_price(m_db.get_data(cursor, "BANK_MNY"));
							double dBankMny = Double.parseDouble(sTemp);

							// Below the alert level, the shortfall is shown as a negative
							// difference and the field is flagged.
							if (dBankMny < dAlert)
							{
								sVal  = getString(R.string.bank_mny_alert) + ": " + my.my_num_fmt(dAlert);
								sVal += " " + "(" + my.my_num_fmt(dBankMny - dAlert) + ")";
								sMiscData = sMiscData + sFields + ";";
							}
							else
							{
								sVal = "";
							}
						}
						else sVal = "";
					}
				}

				if (m_app_id.equals("ACM_DATA"))
				{
					if ("V_1".equals(sFields))
					{
						sVal = m_db.get_data(cursor, "V_3");
						sAccName = m_db.get_data(cursor, "ACC_NAME");
						sInAccName = m_db.get_data(cursor, "IN_ACC_NAME");
						if (m_db.get_data(cursor, "OUT_PRICE").equals(m_db.get_data(cursor, "IN_PRICE")))
							sVal = sAccName + " -> " + sInAccName;
					}
					if ("V_3".equals(sFields))
					{
						sVal = "";
					}
					if ("V_4".equals(sFields))
					{
						String sTemp2 = m_db.get_data(cursor, "OUT_PRICE");
						String sTemp3 = m_db.get_data(cursor, "IN_PRICE");
						String sTemp4 = m_db.get_data(cursor, "MNY_DESC");
						if (!sTemp2.equals(sTemp3))
						{
							sVal += getString(R.string.price) + ": " + sTemp2 + " -> " + sTemp3;
						}

						if (!sTemp4.equals(""))
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal += sTemp4.replaceAll("\n", "<br />");
						}
					}
					if ("V_5".equals(sFields))
					{
						if (m_is_show_rate)
						{
							String sTemp2 = m_db.get_data(cursor, "EX_RATE");
							// Only the exact text "1" is hidden. Any other stored rate is shown.
							if (!sTemp2.equals("1"))
							{
								sVal = getString(R.string.ex_rate) + ": ";
								sVal +=  "<font color=\"#0000ff\">" + sTemp2 + "</font>";
							}
						}
						if (m_is_project)
						{
							String sProject = m_db.get_data(cursor, "PROJECT");
							if (!sProject.equals(""))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal +=  getString(R.string.project) + ": ";
								sVal += "<font color=\"#0000ff\">" + sProject + "</font>";
							}
						}
						String sMnyData = m_db.get_data(cursor, "MNY_INTEREST");
						if (!sMnyData.equals("") && !sMnyData.equals("0"))
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal += getString(R.string.mny_interest) + ":" + " <font color=\"#0000ff\">" + sMnyData + "</font>";
						}
					}
					if ("V_6".equals(sFields))
					{
						sInvStatus = m_db.get_data(cursor, "INV_STATUS");
						String sMnyData = m_db.get_data(cursor, "INV_NO");
						// INV_STATUS "-1" means the record has no stock part, so no stock label is
						// shown.
						if (!sInvStatus.equals(my.INV_STATUS_NOTHING)) sVal = getString(R.string.stock);
						if (sInvStatus.equals(my.INV_STATUS_ONHAND)) 	sVal += "(" + getString(R.string.inv_in_stock) + "): ";
						if (sInvStatus.equals(my.INV_STATUS_COMPLETE))	sVal += "(" + getString(R.string.inv_complete) + "): ";
						if (sInvStatus.equals(my.INV_STATUS_SELL)) sVal += "(" + getString(R.string.inv_sell) + "): ";

						if (!sMnyData.equals(""))
						{
							Map<String, String> stk = my.get_stock_info(sMnyData);
							if (stk != null)
							{
								String sInvType = m_db.get_data(cursor, "INV_TYPE");
								if (sInvType.equals("N")) sInvType = getString(R.string.stk_normal);
								else if (sInvType.equals("F")) sInvType = getString(R.string.stk_fin);
								else if (sInvType.equals("S")) sInvType = getString(R.string.stk_sl);
								sMnyData = stk.get("inv_name") + " (" + stk.get("inv_no") + ") "  + sInvType;
							}

							String sTemp2 = "";
							String sTemp3 = "";

							if (sInvStatus.equals(my.INV_STATUS_ONHAND))
							{
								sTemp2 = getString(R.string.inv_buy_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
								sTemp3 = getString(R.string.inv_mkt_price) + ": ";
								if (stk != null) sTemp3 = stk.get("inv_price");
							}

							if (sInvStatus.equals(my.INV_STATUS_SELL))
							{
								String sPriceSql = "select INV_PRICE from ACM_DATA where sn = '" + m_db.get_data(cursor, "INV_RSN") + "' ";
								sTemp = my.my_price(m_db.get_sql_val(sPriceSql));
								sTemp2 = getString(R.string.inv_buy_price) + ": " + sTemp;
								sTemp3 = getString(R.string.inv_pay_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
							}

							if (sInvStatus.equals(my.INV_STATUS_COMPLETE))
							{
								String sPriceSql = "select INV_PRICE from ACM_DATA where inv_rsn = '" + m_db.get_data(cursor, "SN") + "' ";
								sTemp = my.my_price(m_db.get_sql_val(sPriceSql));
								sTemp2 = getString(R.string.inv_buy_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
								sTemp3 = getString(R.string.inv_pay_price) + ": " + sTemp;
							}

							sVal += sMnyData + "<br />" + sTemp2 + " " + sTemp3;
							sVal += " " + getString(R.string.inv_qty) + ": " + m_db.get_data(cursor, "INV_QTY");
						}
					}
				}

				if (m_app_id.equals("APP_MAP"))
				{
					sVal = disp_app_map(cursor, sFields);
				}

				if (m_app_id.equals("APP_FIELD"))
				{
					sVal = disp_app_field(cursor, sFields);
				}

				if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM"))
				{
					if ("V_2".equals(sFields))
						sVal = m_db.get_data(cursor, "X_ORDER");
				}

				c2.put(sFields, sVal);
			}
			c2.put("DATA", sMiscData);

			if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD"))
				sSortData = m_db.get_data(cursor, "I_ORDER");

			if (m_app_id.equals("APP_CURY"))
				sSortData = my.my_rate_fmt(dGroupSum);

			// The header created here is provisional. Its DESC holds only the sum so far,
			// including this row, and is rewritten when the group closes or after the loop.
			if (!sGroupName.equals(sKey_Value))
			{// a new group starts with this row
				Map<String, String> m = new HashMap<String, String>();
				if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO") ||
					m_app_id.equals("ACM_DATA") || m_app_id.equals("APP_STOCK") ||
					m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))
					sVal = my.my_num_fmt(dGroupSum);

				if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") ||
					m_app_id.equals("APP_FIELD") || m_app_id.equals("APP_CURY"))
					sVal = sSortData;

				m.put("KEY", sField_Key);

				sIs_Active = m_db.get_data(cursor, "IS_ACTIVE");
				sTemp = m_db.get_data(cursor, sField_Key);
				m.put("VAL",  sTemp);
				m.put("NAME",  sTemp);

				if (this.m_template.equals("P")) sVal = "";
				m.put("DESC", sVal);

				if ((sVal) != null && !sVal.equals(""))
				{
					double dDesc;
					if (my.is_number(sVal))
						dDesc = Double.parseDouble(my.my_price(sVal));
					else dDesc = 0;

					if (dDesc < 0)
						sMiscData += "DESC;";
				}

				if (m_app_id.equals("APP_STOCK"))
				{
					sVal += " (" + my.my_num_fmt(dGroupStkBal) + ")";
					m.put("DESC",  sVal);

					if (dGroupStkBal < 0)
						sMiscData += "DESC;";
				}

				m.put("CAT_TYPE", sCatType);
				m.put("DATA", sMiscData);

				if (m_app_id.equals("ERM_DATA"))
				{
					m.put("MNY_DATE", m_db.get_data(cursor, "MNY_DATE"));
				}
				// sItemBgt was just set by this row's field loop, so the group's budget and SN
				// come from its first row.
				if (m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD") || m_app_id.equals("ACM_INFO") || sGroup_Type.equals("C") || sGroup_Type.equals("M"))
				{
					m.put("SN", sCatID);
					sGroupID = sCatID;
					sGroupBgt = sItemBgt;
				}

				m_groups.add(m);

				sGroupName = sKey_Value;
			}
		}

		// The last group is never closed inside the loop, so it is finished here, but only when
		// the cursor returned rows.
		if (cursor.getCount() > 0)
		{
			if (lChildren.size() > 0 && !lChildren.get(0).get("SN").equals(""))
				m_children.add(lChildren);
			else
			{
				List<Map<String, String>> c2 = new ArrayList<Map<String, String>>();
				Map<String, String> c3 = new HashMap<String, String>();
				c3.put("V_1",  getString(R.string.long_press_menu));
				c3.put("SN", "");
				c3.put("DATA", sMiscData);
				c2.add(c3);
				m_children.add(c2);
			}

			if (m_groups.size() == 0) m_groups.add(new HashMap<String, String>());
			Map<String, String> m = m_groups.get(m_groups.size() -1);
			if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO") ||
				m_app_id.equals("ACM_DATA") || m_app_id.equals("APP_STOCK") ||
				m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))
			{
				sVal = my.my_num_fmt(dGroupSum);
			}

			// Sort-ordered apps keep I_ORDER as the group description. The others show the
			// formatted group sum.
			if (!m_app_id.equals("APP_CAT") && !m_app_id.equals("APP_ITEM") &&
				!m_app_id.equals("APP_FIELD"))
				sSortData = sVal;

			m.put("NAME",  sGroupName);
			//Budget
			if (sGroup_Type.equals("C") || sGroup_Type.equals("M"))
			{
				if (sGroupBgt != null && !sGroupBgt.equals("") && !sGroupBgt.equals("0"))
				{
					String sBgt = my.my_price(sGroupBgt);
					String sName = sGroupName + " (" + my.my_num_fmt(Double.parseDouble(sBgt)) + ")";
					if ((Double.parseDouble(sBgt) + dGroupSum) < 0)
						sMiscData += "NAME;";
					m.put("NAME",  sName);
				}
			}

			if (this.m_template.equals("P")) sSortData = "";
			m.put("DESC", sSortData);
			if ((sSortData) != null && !sSortData.equals(""))
			{
				if (Double.parseDouble(my.my_price(sSortData)) < 0)
					sMiscData += "DESC;";
			}
			if (m_app_id.equals("APP_STOCK"))
			{
				m.put("DESC",  sSortData + " (" + my.my_num_fmt(dGroupStkBal) + ")");

				if (dGroupStkBal < 0)
					sMiscData += "DESC;";
			}

			m.put("CAT_TYPE", sCatType);
			m.put("DATA", sMiscData);
			if (m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD") || m_app_id.equals("ACM_INFO"))
			{
				m.put("SN", sCatID);
			}
		}
		else if (m_style.equals("0") && m_app_id.equals("APP_ITEM"))
			disp_no_data(lChildren);

		int iCursorCount = cursor.getCount();
		m_db.mydb_close_cursor(cursor);

		if (sGroup_Type.equals("0") && (m_app_id.equals("ERM_DATA") ||
				m_app_id.equals("ERM_ACM") || m_app_id.equals("ACM_DATA") ||
				m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_STOCK")))
		{
			disp_num();
		}

		// Precedence again: ERM_DATA and ERM_ACM add the total header only when the template is
		// not "P". ACM_INFO, APP_STOCK and QRY_ANALYSIS always add it.
		if (m_app_id.equals("ERM_DATA") && !m_template.equals("P") || m_app_id.equals("ACM_INFO") ||
			m_app_id.equals("APP_STOCK") || (m_app_id.equals("ERM_ACM") && !m_template.equals("P")) ||
			m_app_id.equals("QRY_ANALYSIS"))
		{
			Map<String, String> m = new HashMap<String, String>();
			String sTitle = getString(R.string.total);
			if (m_app_id.equals("ACM_INFO"))
			{
				sTitle += " (" + my.get_map_val($rate, sCury_Code +  ".NAME", "") + ")";
			}
			if (sGroup_Type.equals("0"))
			{
				if (m_app_id.equals("ERM_DATA"))
					sTitle += " " + String.format(getString(R.string.total_days), aMnyDate.size());
				sTitle += " " + String.format(getString(R.string.total_records), iCursorCount);
			}
			m.put("NAME",  sTitle);
			String sTotal = my.my_num_fmt(TotalSum);
			m.put("DESC", sTotal);
			String sTotalData;
			if (sTotal != null && !sTotal.equals("") && Double.parseDouble(my.my_price(sTotal)) < 0)
			{
				sTotalData = "DESC";
			}
			else sTotalData = "";

			if (m_app_id.equals("APP_STOCK"))
			{
				m.put("DESC",  sTotal + " (" + my.my_num_fmt(dTotalStkBal) + ")");
				if (dTotalStkBal < 0)
					sTotalData = "DESC";
			}
			m.put("DATA",  sTotalData);

			// Income apps label the sums revenue/expense. The others, such as ACM_INFO, label them
			// asset/debt.
			String sLabel = (m_app_id.equals("ERM_DATA") || m_app_id.equals("APP_STOCK") || m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))?getString(R.string.revenue):getString(R.string.asset);
			m.put("V_1",  sLabel + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dRevSum) + "</font>");
			sLabel = (m_app_id.equals("ERM_DATA") || m_app_id.equals("APP_STOCK") || m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))?getString(R.string.expense):getString(R.string.debt);
			m.put("V_2",  sLabel + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dExpSum) + "</font>");

			if ((sGroup_Type.equals("0") || sGroup_Type.equals("D")) && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS")) && my.get_conf("is_query_day_avg", "F").equals("T"))
			{
				Calendar start = my.my_str_date(m_date_s);
				start.set(Calendar.HOUR, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				Calendar end = Calendar.getInstance();
				if (end.after(my.my_str_date(m_date_e)))
				{
					end = my.my_str_date(m_date_e);
				}
				end.set(Calendar.HOUR, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				// The day count is inclusive and at least 1. Dates 9 days apart count 10 days. The
				// end is capped at m_date_e when today is later.
				int iDayInterval = (int) my.my_date_diff(start, end);
				if (iDayInterval <= 0)
					iDayInterval = 1;
				else
					iDayInterval++;
				m.put("V_3",  getString(R.string.day_avg) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dExpSum / iDayInterval) + "</font>");
			}

			if (my.get_conf("is_query_bgt", "F").equals("T") && (m_app_id.equals("ERM_ACM") || m_app_id.equals("ERM_DATA")))
			{
				// m_date_s starts "yyyy-MM", so characters 0-3 give the year and 5-6 the month
				// used for a single-month budget.
				String sBgt = my.get_map_val(my.get_budget(Integer.parseInt(m_date_s.substring(0, 4)), "M", Integer.parseInt(m_date_s.substring(5, 7)), Integer.parseInt(m_date_s.substring(5, 7))), m_date_s.substring(5, 7), "0");

				m.put("BGT",  my.my_num_fmt(Double.parseDouble(sBgt)));
				m.put("BGT_EXP", my.my_num_fmt(dExpSum));
			}

			m.put("MAP", "F");
			m.put("BATCH", "F");
			m.put("IMAGE", "F");
			m.put("SPLIT", "F");
			m.put("SPLITED", "F");

			if (bIsDBAcc)
			{
				// After the loop, dBeginBal holds the balance before the earliest listed record,
				// and dAccLast the balance at m_date_e.
				m.put("V_4", getString(R.string.acc_last) + ": " + my.my_num_fmt(dAccLast) + "<br />" + getString(R.string.acc_init) + ": " + my.my_num_fmt(dBeginBal));
			}

			add_header(m);
		}

		// The percentage breakdown is shown only for ERM_DATA summaries by C or I.
		if  (m_app_id.equals("ERM_DATA") && (sGroup_Type.equals("C") || sGroup_Type.equals("I")))
		{
			disp_percentage(dExpSum, dRevSum);
		}

		my.show_progress(query.this, "", false);
	}

	/*
	 * DESCRIPTION - display first line of invoice detail
	 * inv_detail - invoice detail text
	 */
	private String disp_inv_detail(String inv_detail) {
		String s = "";
		String [] str = inv_detail.split("\n"); 
		// split always returns at least one element, so an empty detail gives an empty first line
		// instead of an error.
		s = str[0];
		
		//inv_detail
		s = "<br />" + getString(R.string.inv_detail) + ": <br />" + "<font color=\"#0000ff\">" + s + "</font>";
		return s;
	}

	/*
	 * DESCRIPTION - display APP_MAP value by field id
	 * cur - current cursor pointer
	 * vid - field id of app_map
	 */
	private String disp_app_map(Cursor cur, String vid) {
		String s = "";
			
		if ("V_1".equals(vid)) {
			//Repetition
			s = getString(R.string.freq_n) + " " + m_db.get_data(cur, "MAP_NAME_02") + " ";
			s += m_db.get_data(cur, "V_1") + getString(R.string.repeat_once);
		}

		if ("V_2".equals(vid)) {
			//File
			s = m_db.get_data(cur, "MAP_ID").replace(my.MAP_ID_BATCH + ".", "");
			s = getString(getResources().getIdentifier(s.toLowerCase(), "string", getPackageName()));
		}
		
		if ("V_3".equals(vid)) {
			//remain days
			String my_date = "";
			String end_date = "";
			String start_date = "";
			String s1 = "";
			String s2 = "";
			
			my_date = my.my_date_cur();
			end_date = m_db.get_data(cur, "MAP_NAME_03");
			start_date = m_db.get_data(cur, "MAP_NAME_01");
			
			//end date
			if (end_date.equals(""))
				s1 = getString(R.string.end_date) + ": " + getString(R.string.no_end_date);
			else
				s1 = getString(R.string.end_date) + ": " + end_date;
			
			//remaining times
			if (!end_date.equals("")) {
				String repeat = m_db.get_data(cur, "MAP_NAME_02");
				String remain_times = my.get_remain_times(my_date, repeat, start_date, end_date);
				s2 = getString(R.string.remain_times) + ": ";
				s2 += "<font color=\"#0000ff\">" + remain_times + "</font>";
				s1 += "<br />" + s2;
			}
			
			s = s1;
		}
		
		if ("V_4".equals(vid)) {
			//APP_MAP / ACC_PEND
			String pattern = my.MAP_ID_BATCH + ".";
			String s1 = "", s2 = "", s3 = "";
			String mny_ref = m_db.get_data(cur, "MAP_ID").replace(pattern, "");
			Double val;
			s3 = my.my_price(m_db.get_data(cur, "PRICE"));
			val = Double.parseDouble(s3);
				
			String s_in;
				
			// ACM_DATA rows are transfers, shown as place -> store with out and in amounts.
			if (mny_ref.equals("ACM_DATA")) { 
				//money - to many account
				s_in = my.my_price(m_db.get_data(cur, "PRICE_IN"));
				s1 = m_db.get_data(cur, "MNY_DATE") + "<br />";
				s1 += m_db.get_data(cur, "MNY_PLACE") + " -> " + m_db.get_data(cur, "MNY_STORE");
					
				double in = Double.parseDouble(s_in);
					
				//set display
				s = s1 + "<br />(" + my.my_num_fmt(val) + ") -> (" + my.my_num_fmt(in) + ")";
			} else {
				//money - normal
				s1 = m_db.get_data(cur, "MNY_DATE") + " ";
				s1 += m_db.get_data(cur, "ACC_NAME");
					
				s2 = s1 + "<br />" + getString(R.string.price) + ": " + my.my_num_fmt(val);
				s3 = s2 + "<br />" + m_db.get_data(cur, "CAT_NAME") + " / " + m_db.get_data(cur, "ITEM_NAME");
				s = s3 + "<br />" + m_db.get_data(cur, "MNY_PLACE") + " / " + m_db.get_data(cur, "MNY_STORE");
			}
			
			//money desc
			if (!m_db.get_data(cur, "MNY_DESC").equals(""))
				s += "<br />" + m_db.get_data(cur, "MNY_DESC").replaceAll("\n", "<br />");
		}

		return s;
	}
	
	/*
	 * DESCRIPTION - display APP_FIELD value by field id
	 * cur - current cursor pointer
	 * vid - field id of app_field
	 */
	private String disp_app_field(Cursor cur, String vid) {
		String s = "";
		String v = m_db.get_data(cur, vid);
		v = v.replaceAll("\n", "<br />");
		
		if ("V_3".equals(vid)) {
			//Field Name
			s = getString(R.string.field_name) + ": ";
			s += "<font color=\"#0000ff\">" + v + "</font>";
			if (m_db.get_data(cur, "IS_DETAIL").equals("T")) {
				//Is Detail
				s += " <font color=\"#0000ff\">" + "($)" + "</font>";
			}
		}
		if ("V_4".equals(vid)) {
			//Field Type
			s = getString(R.string.field_type) + ": ";
			s += "<font color=\"#0000ff\">" + my.get_type_name("AHYA.FIELD_TYPE", v) + "</font>";	
		}
		if ("V_5".equals(vid)) {
			//Sum Type
			s = getString(R.string.sum_type) + ": ";
			s += "<font color=\"#0000ff\">" + my.get_type_name("AHYA.SUM_TYPE", v) + "</font>";
		}
		if ("V_6".equals(vid)) {
			//Show As 2
			s = getString(R.string.is_2) + ": ";
			// This row shows IS_2 and DEF_VALUE, not the V_6 column itself.
			v = m_db.get_data(cur, "IS_2");
			
			if (v.equals("T"))
				s += "<font color=\"#0000ff\">" + getString(R.string.yes) + "</font>";
			else
				s += "<font color=\"#0000ff\">" + getString(R.string.no) + "</font>";
			
			//default value
			v = m_db.get_data(cur, "DEF_VALUE");
			// Every "N/A" is removed, so the default is shown only when other text remains.
			v = v.replaceAll("N/A", "");
			if (!v.equals(""))
				s += "<br />" + getString(R.string.def_value) + ": " + "<font color=\"#0000ff\">" + v  + "</font>";
		}
		return s;
	}
	
	/*
	 * DESCRIPTION - if there is no data, display no data
	 * p_array - map parent array
	 */
	private void disp_no_data(List<Map<String, String>> p_array) {
		Cursor cur;
		
		//get all record
		sql = "select * ";
		sql += "from APP_CAT where 1=1 ";
		sql += "and is_active = 'T' ";
		// Single quotes are doubled so the values stay inside the SQL string literals.
		sql += "and upd_usn = '" + my.g_usn.replace("'", "''") + "' ";
		sql += "and app_id = '" + m_cat_app_id.toLowerCase().replace("'", "''") + "' ";
		sql += "order by i_order ";		
		cur = m_db.mydb_query(sql);
		Map<String, String> map = new HashMap<String, String>();
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			
			//data
			String sn = m_db.get_data(cur, "SN");
			String name = m_db.get_data(cur, "CAT_NAME");
			
			map.put("NAME", name);
			map.put("SN", sn);
			map.put("DATA", "");
			
			// Exactly one group and one child are added so the two lists stay the same length.
			// Only the first active category is used.
			m_groups.add(map);
		} else {
			String sn = "", name = getString(R.string.long_press_menu);
			
			map.put("NAME", name);
			map.put("SN", sn);
			map.put("DATA", "");
			
			m_groups.add(map);
		}
	
		//table <- data
		List<Map<String, String>> c_array = new ArrayList<Map<String, String>>();
		HashMap<String, String> child = new HashMap<String, String>();
		child.put("V_1", getString(R.string.long_press_menu));
		child.put("SN", "");
		child.put("DATA", "");
		c_array.add(child);
		m_children.add(c_array);		
		
		//end
		m_db.mydb_close_cursor(cur);
	}
	
	/*
	 * DESCRIPTION - append the number of children to each group name
	 */
	private void disp_num() {
		int i;
		String name;
		int n;
		
		// Groups and children are parallel lists; child list i belongs to group i. Running this
		// twice appends the count twice.
		for(i = 0; i < m_groups.size(); i++) {
			//group name
			name = m_groups.get(i).get("NAME");
			//count child
			n = m_children.get(i).size();
			name += " <font color=\"#0000ff\">";
			name += String.format(getString(R.string.total_records_short), n);
			name += "</font>";
			m_groups.get(i).put("NAME", name);
		}
	}	
	private void disp_percentage(double income_tot, double expense_tot) {
		Double n, sub_tot;
		HashMap<String, String> map;
		int i;
		String s1;
		
		for(i = 0; i < m_groups.size(); i++) {
			//group name
			map = (HashMap<String, String>)m_groups.get(i);
			sub_tot = Double.parseDouble(my.my_price(my.get_map_val(map, "DESC", "0")));
			s1 = my.get_map_val(map, "CAT_TYPE", "");
			// CAT_TYPE "0" is an income group; anything else is measured against the expense
			// total. A zero total yields Infinity or NaN, not an exception.
			if (s1.equals("0"))
				//income total
				n = my.math_round((sub_tot / income_tot * 100), 1); //income
			else
				//expense total
				n = my.math_round((sub_tot / expense_tot * 100), 1); //expense
			
			// The sign is dropped so expense groups read positive, e.g. -250 of -1000 gives 25.0%.
			if (n < 0)
				n = -n;
			
			s1 = my.get_map_val(map, "DESC", "0");
			s1 += " (" + n.toString() + "%)";			
			map.put("DESC", s1);//total
			m_groups.set(i, map); //and update
		}
	}
	
	/*
	 * DESCRIPTION - display title on header
	 * map - HashMap with
	 * 	NAME
	 *  DESC
	 *  BGT - if bgt available
	 *  BGT_EXP
	 *  DATA
	 * 	V_1
	 *  V_2
	 *  V_3
	 *  V_4
	 */
	private void add_header(Map<String, String> map) {
		//display header 
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		header.setVisibility(View.VISIBLE);
		
		TextView tv1 = (TextView)findViewById(R.id.tv1);
		TextView tv2 = (TextView)findViewById(R.id.tv2);
		TextView tv3 = (TextView)findViewById(R.id.tv3);
		TextView tv4 = (TextView)findViewById(R.id.tv4);
		TextView tv5 = (TextView)findViewById(R.id.tv5);
		TextView tv6 = (TextView)findViewById(R.id.tv6);
		ProgressBar pb = (ProgressBar)findViewById(R.id.pb);
		TextView tvBgt = (TextView)findViewById(R.id.tvBgt);
		
		tv1.setText(Html.fromHtml(my.get_map_val(map, "NAME", "")));
		tv2.setText(Html.fromHtml(my.get_map_val(map, "DESC", "")));
		if (my.get_map_val(map, "DATA", "").equals("DESC"))
			tv2.setTextColor(my.get_color(this, R.color.font_red));//red
		else
			tv2.setTextColor(my.get_color(this, R.color.font));//black
		// The description opens the click handler only when is_query_bgt is "F"; the budget line
		// is always clickable.
		if (my.get_conf("is_query_bgt", "F").equals("F"))
			//set on click
			tv2.setOnClickListener(btnListener);
		tvBgt.setOnClickListener(btnListener);
		tv3.setText(Html.fromHtml(my.get_map_val(map, "V_1", "")));
		tv4.setText(Html.fromHtml(my.get_map_val(map, "V_2", "")));
		tv5.setText(Html.fromHtml(my.get_map_val(map, "V_3", "")));
		tv6.setText(Html.fromHtml(my.get_map_val(map, "V_4", "")));
		
		//if bugdet
		String sBgt = map.get("BGT");
		String sExp = "";
		double n, n2, n3;
		int i = 0;
		
		// BGT is present only when a budget applies; without it the bar and its text are hidden.
		if (sBgt != null) {
			//budget
			n = Double.parseDouble(my.my_price(sBgt));
			//expense
			sExp = my.my_price(map.get("BGT_EXP"));
			n2 = Double.parseDouble(sExp);
			// The expense sign is dropped, so budget 1000 with BGT_EXP -250 or 250 both leave 750,
			// shown as 75%.
			n3 = n - Math.abs(n2);
			
			//calculate percentage
			if (n > 0)
				i = (int)(100 * n3 / n);
			
			sBgt = my.my_num_fmt(n2) + " / " + my.my_num_fmt(n) + " (" + my.my_num_fmt(n3) + ")" + " " + i + "%";
			tvBgt.setText(Html.fromHtml(sBgt));
			
			//display progress bar
			pb.setProgress(i);
			tvBgt.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.GONE);
			tvBgt.setVisibility(View.GONE);
		}
		
		//hide or show
		toggle_header(false);
	}
	
	/*
	 * DESCRIPTION - toggle header
	 * first - first show
	 */
	private void toggle_header(boolean first) {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		// A header that add_header never made visible stays hidden; toggling must not reveal it.
		if (header.getVisibility() == android.view.View.GONE)
			return;
		header.setVisibility(View.VISIBLE);
		
		ImageView imgExp = (ImageView)findViewById(R.id.imgExp);
		TextView tv1 = (TextView)findViewById(R.id.tv3);
		TextView tv2 = (TextView)findViewById(R.id.tv4);
		TextView tv3 = (TextView)findViewById(R.id.tv5);
		TextView tv4 = (TextView)findViewById(R.id.tv6);
		Drawable d = null;
		int vis = View.VISIBLE;
		
		// The tag holds the state last applied: "T" shown, "F" hidden, null never set. With first
		// false the flip below is undone by the mapping, so the stored state is reapplied; with
		// first true the state toggles. A null tag always hides.
		String p = (String)imgExp.getTag();
		if (p != null) {
			//from tag
			if (first == false) {
				if (p.equals("F"))
					p = "T";
				else
					p = "F";				
			} 
		}
		if (p == null) {
			d = getResources().getDrawable(R.drawable.exp_min);
			p = "F"; //hide
			vis = View.GONE;
		}
		else {
			if (p.equals("T")) {
				//first
				d = getResources().getDrawable(R.drawable.exp_min);
				p = "F"; //hide
				vis = View.GONE;
			} else {
				d = getResources().getDrawable(R.drawable.exp_max);
				p = "T"; //show
			}
		}
		//update image
		imgExp.setTag(p);
		imgExp.setImageDrawable(d);
		
		//now hide or show
		if (my.get_ctrl_val(tv1, "", (String[][]) null).equals("")) 
			tv1.setVisibility(View.GONE);
		else
			tv1.setVisibility(vis);
		
		if (my.get_ctrl_val(tv2, "", (String[][]) null).equals("")) 
			tv2.setVisibility(View.GONE);
		else
			tv2.setVisibility(vis);
		
		if (my.get_ctrl_val(tv3, "", (String[][]) null).equals("")) 
			tv3.setVisibility(View.GONE);
		else 
			tv3.setVisibility(vis);
		
		if (my.get_ctrl_val(tv4, "", (String[][]) null).equals(""))
			tv4.setVisibility(View.GONE);
		else
			tv4.setVisibility(vis);
		
		ProgressBar pb = (ProgressBar)findViewById(R.id.pb);
		TextView tvBgt = (TextView)findViewById(R.id.tvBgt);
		
		pb.setVisibility(vis);
		tvBgt.setVisibility(vis);
	}

	/* 日历变量 */
	private String[] aWeek = new String[7];
	private Calendar m_cald = Calendar.getInstance();
	private int m_tv_width = 0;

	private void do_query_data1()
	{
		Map<String, String> map = new HashMap<String, String>();
		String cury_code = "";
		String db_val = "";
		String val = "";
		String val1 = "";
		double rate = 1.0;

		/* 根据用户的"总计下钻"选择显示数据 */
		String is_sum = my.get_ctrl_val(spSum, "0", aSum);

		/* 账户过滤条件显示 */
		m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));
		m_cat_id = Integer.parseInt(my.get_map_val(m_map, "cat_id", "0"));
		m_item_id = Integer.parseInt(my.get_map_val(m_map, "item_id", "0"));

		// With no category chosen, an item query falls back to the category view.
		if (m_cat_id == 0 && m_app_id.equals("APP_ITEM")) m_app_id = "APP_CAT";

		val = my.get_map_val(m_map, "p_acc_id", "0");
		if (!val.equals("0")) my.set_ctrl_val(spAcc, val, (String[][]) null);

		val = my.get_map_val(m_map, "p_cat_id", "0");
		if (!val.equals("0")) my.set_ctrl_val(spCat, val, (String[][]) null);

		val = my.get_map_val(m_map, "p_item_id", "0");
		if (!val.equals("0")) my.set_ctrl_val(spItem, my.get_map_val(m_map, "p_item_id", "%"), (String[][]) null);

		// Only these views show converted balances. rate is the selected currency's rate, and
		// every balance is divided by it.
		if (m_app_id.equals("ACM_INFO") || m_app_id.equals("APP_CAT"))
		{
			tvDateS.setVisibility(View.GONE);
			tvDateE.setVisibility(View.GONE);
			btnDate.setVisibility(View.GONE);
			btnLast.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			cbDate.setVisibility(View.GONE);

			map = my.get_rate();
			cury_code = my.get_ctrl_val(spCury, "", aCury);
			db_val = my.get_map_val(map, cury_code, "0");
			if (!db_val.equals("")) rate = Double.parseDouble(my.my_price(db_val));
		}

		if (m_app_id.equals("APP_STOCK"))
		{
			findViewById(R.id.lStock).setVisibility(View.VISIBLE);
			findViewById(R.id.spStock).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.lStock).setVisibility(View.GONE);
			findViewById(R.id.spStock).setVisibility(View.GONE);
		}

		m_tab.removeAllViews();

		ArrayList<String> aHeader = get_headers(m_app_id);
		ArrayList<String> aLat = new ArrayList<String>();
		String sTitle = "";
		String sHead = "";
		String s = "";
		String s1 = "";
		String s2 = "";
		int rowNo = 0;
		double revenue = 0;
		double expense = 0;
		double total = 0;

		TableRow oRow = new TableRow(this);

		/* 标题，row=0 */
		oRow = add_row(getResources().getColor(R.color.header));

		// In raw mode these views get an extra first column. aLat collects the row numbers listed
		// for this user and app, later marked "P".
		if (is_sum.equals("0") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM")))
		{
			aHeader.add(0, getString(R.string.view));

			aLat.clear();

			sql = "select * from APP_MAP ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			// Single quotes are doubled so the values stay inside the SQL string literals.
			sql += "and upd_usn = '" + String.valueOf(my.g_usn).replace("'", "''") + "' ";
			sql += "and upper(map_id) = '" + my.MAP_ID_BATCH + "." + m_app_id.toUpperCase().replace("'", "''") + "' ";

			Cursor cTmp = m_db.mydb_query(sql);

			while (cTmp.moveToNext())
			{
				aLat.add(m_db.get_data(cTmp, "MAP_VAL"));
			}
			m_db.mydb_close_cursor(cTmp);
		}

		for (int i = 0; i < aHeader.size(); i++)
		{
			TextView oText = new TextView(this);
			sHead = aHeader.get(i);

			if (sHead.equals(this.getString(R.string.acc_cury)))
			{
				sHead = my.get_map_val(map, cury_code + ".NAME", "") + this.getString(R.string.balance);
			}

			oText = (TextView) add_cell(0, sHead);
			oText.setPadding(1, 1, 3, 1);
			oRow.addView(oText);
		}

		m_tab.addView(oRow);

		String mode = "sum";

		if (is_sum.equals("0"))
		{
			mode = "raw";
		}

		ArrayList<String> aField = my.get_fields(m_app_id, is_sum, mode, "");
		Cursor cDb;
		String acc_cury = "";
		double bank_mny = 0.0;
		double curyTotal = 0.0;
		String mny_date = "";

		sql = get_sql(m_app_id, "");
		cDb = m_db.mydb_query(sql);

		int color = getResources().getColor(R.color.back);
		String sType = "";

		while (cDb.moveToNext())
		{
			/* 行背景 */
			color = (color == getResources().getColor(R.color.back) ? getResources().getColor(R.color.r2) : getResources().getColor(R.color.back));
			oRow = add_row(color);

			s = m_db.get_data(cDb, "SN");

			Map<String, String> aField2 = new HashMap<String, String>();

			/* 还要提供扩展字段 */
			if (m_app_id.equals("ERM_DATA") && m_qry_full.equals("T"))
			{
				aField2.clear();
				aField2 = my.get_app_fields(m_db.get_data(cDb, "ITEM_ID"), "and is_2='T'");
			}

			// A nonzero SN becomes the row's id. Rows without one get the previous id plus one.
			if (!s.equals("0"))
			{
				rowNo = Integer.parseInt(s);
			} else
			{
				rowNo++;
			}

			sType = m_db.get_data(cDb, "CAT_TYPE");

			/* add view-cell */
			if (m_app_id.equals("ERM_DATA"))
			{
				mny_date = m_db.get_data(cDb, "MNY_DATE");
				TextView oTextV = new TextView(this);

				if (is_sum.equals("0"))
				{
					s1 = m_db.get_data(cDb, "MAP_LAT");
					s1 = s1.equals("") ? "" : "M";
					s2 = aLat.contains(Integer.toString(rowNo)) ? "P" : "";
					s1 += s2;
				} else
				{
					s1 = rowNo + "";
				}

				oTextV = (TextView) add_cell(rowNo, s1);
				oTextV.setPadding(1, 1, 3, 1);
				oRow.addView(oTextV);
			}

			for (int i = 1; i < aField.size(); i++)
			{
				/* 不包括第一列 */
				String sField = aField.get(i);
				s = m_db.get_data(cDb, sField);

				if (!is_sum.equals("0"))
				{
					// In sum mode an empty KEY field adds no cell, so that row ends up with fewer
					// cells than the header.
					if (sField.startsWith("KEY") && s.equals(""))
					{
						continue;
					}
					if (sField.startsWith("VAL") && !s.equals(""))
					{
						s = my.my_num_fmt(Double.parseDouble(my.my_price(s)));
					}
				}

				if ("MNY_DATE".equals(sField))
				{
					// MNY_DATE must hold at least 10 characters. For "yyyy-MM-dd" this keeps
					// "MM-dd".
					s = s.substring(5, 10);
				}

				if ("MNY_PRICE".equals(sField))
				{
					s1 = s.equals("") ? "0" : s;
					double db1 = Double.parseDouble(my.my_price(s1));

					// CAT_TYPE "0" rows are expenses and are summed as negatives. Revenue 100 and
					// one expense of 30 leave revenue 100, expense -30 and, for ERM_DATA, total
					// 70.
					if ("0".equals(sType))
					{
						expense -= db1;
					} else
					{
						revenue += db1;
					}

					s = my.my_num_fmt(db1);

					// The expense sign is flipped on the formatted text. "0" is left alone so it
					// never shows as "-0". The flipped text is parsed back at the next step, so
					// total adds revenue and subtracts expense.
					if ("0".equals(sType) && !s.equals("0"))
					{
						s2 = s.substring(0, 1);

						if (s2.equals("-"))
						{
							s = s.substring(1);
						} else
						{
							s = "-" + s;
						}
					}

					db1 = Double.parseDouble(my.my_price(s));

					if (m_app_id.equals("ERM_DATA"))
					{
						total += db1;
					}
				}

				if ("BANK_MNY".equals(sField))
				{
					s = s.equals("") ? "0" : s;
					s = my.my_num_fmt(Double.parseDouble(my.my_price(s)));

					// Only counted ACM_INFO accounts are converted into the selected currency:
					// balance times the account currency's rate divided by rate. Positive results
					// add to revenue, negative ones to expense.
					if (m_app_id.equals("ACM_INFO") && m_db.get_data(cDb, "IS_COUNT").equals("T"))
					{
						acc_cury = m_db.get_data(cDb, "ACC_CURY");
						bank_mny = m_db.get_data(cDb, "BANK_MNY").equals("") ? 0.0 : Double.parseDouble(my.my_price(m_db.get_data(cDb, "BANK_MNY")));
						db_val = my.get_map_val(map, acc_cury, "0");
						curyTotal = bank_mny * (db_val.equals("") ? 0.0 : Double.parseDouble(my.my_price(db_val))) / rate;

						total += curyTotal;

						if (curyTotal > 0)
						{
							revenue += curyTotal;
						} else
						{
							expense += curyTotal;
						}
					}
				}

				if ("CURY_MNY".equals(sField))
				{
					acc_cury = m_db.get_data(cDb, "ACC_CURY");
					bank_mny = m_db.get_data(cDb, "BANK_MNY").equals("") ? 0.0 : Double.parseDouble(my.my_price(m_db.get_data(cDb, "BANK_MNY")));
					db_val = my.get_map_val(map, acc_cury, "0");
					curyTotal = bank_mny * (db_val.equals("") ? 0.0 : Double.parseDouble(my.my_price(db_val))) / rate;
					s = my.my_num_fmt(curyTotal);
				}

				if (m_app_id.equals("ERM_DATA"))
				{
					if ("CAT_TYPE".equals(sField))
					{
						if ("0".equals(s))
						{
							s = this.getString(R.string.expense);
						}
						if ("1".equals(s))
						{
							s = this.getString(R.string.revenue);
						}
					}

					if (m_qry_full.equals("T"))
					{
						if (sField.startsWith("VAL_"))
						{
							s = (s == null ? "" : s);

							if (aField2.containsKey(sField) && !s.equals(""))
							{
								val1 = my.get_map_val(aField2, sField, "");
								val1 += ": ";
								s = val1 + s;
							}
						}
					}
				}

				/* add view-cell */
				TextView oTextV1 = new TextView(this);

				oTextV1 = (TextView) add_cell(rowNo, s);

				if (m_app_id.equals("ERM_DATA"))
				{
					oTextV1.setTag(mny_date);
				}
				oTextV1.setPadding(1, 1, 3, 1);
				oRow.addView(oTextV1);
			}

			m_tab.addView(oRow);
		}
		m_db.mydb_close_cursor(cDb);

		/* 统计行插到标题之后 */
		if (is_sum.equals("0") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO")))
		{
			/* 高亮显示 */
			oRow = add_row(getResources().getColor(R.color.r2));

			for (int i = 0; i < aHeader.size(); i++)
			{
				TextView oTextV1 = new TextView(this);
				sTitle = "";

				if (i == 0)
				{
					sTitle = getString(R.string.total);

					if (m_app_id.equals("ACM_INFO"))
					{
						sTitle += " (" + my.get_map_val(map, cury_code + ".NAME", "") + ")";
					}
				}
				if (i == 1)
				{
					sTitle = my.my_num_fmt(revenue);
				}
				if (i == 2)
				{
					sTitle = my.my_num_fmt(expense);
				}
				if (i == 3)
				{
					sTitle = my.my_num_fmt(total);
				}

				oTextV1 = (TextView) add_cell(0, sTitle);
				oTextV1.setPadding(1, 1, 3, 1);
				oRow.addView(oTextV1);
			}

			m_tab.addView(oRow, 1);
		}

		toggle_query();

		/* 让首控件focus */
		title.setFocusableInTouchMode(true);
		title.requestFocus();

		my.show_progress(this, "", false);

	}

	public void init_week()
	{
		Resources res = getResources();
		int week_id = 0;

		// Week names are rotated to begin at m_start_day and wrap from 7 back to 1. A start of 7
		// yields week_7, week_1 … week_6.
		for (int i = m_start_day; i <= (m_start_day + 7 - 1); i++)
		{
			int j = i % 7;
			j = (j == 0 ? 7 : j);
			week_id = res.getIdentifier("week_" + j, "string", my.STR_PKG);

			aWeek[i - m_start_day] = getString(week_id);
		}
	}

	public View add_cell(View oView, int i, String sTxt, String sTag)
	{
		TableRow.LayoutParams lpRow = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Dispatch is on the exact simple class name. Any view that is neither Button nor TextView
		// is still cast to TextView, and it gets no fixed width.
		String sType = oView.getClass().getSimpleName();

		if (sType.equalsIgnoreCase("Button"))
		{
			/* 注意类型转换 */
			Button oBtn = (Button) oView;
			oBtn.setText(Html.fromHtml(sTxt));
			lpRow.gravity = Gravity.CENTER;
		} else if (sType.equalsIgnoreCase("TextView"))
		{
			TextView v = (TextView) oView;
			v.setText(Html.fromHtml(sTxt));
			v.setTextSize(16.0F);
			v.setTextColor(getResources().getColor(R.color.font));
			v.setWidth(m_tv_width);
			v.setGravity(Gravity.CENTER);
			lpRow.gravity = Gravity.CENTER;
		} else
		{
			TextView oTvTmp = (TextView) oView;
			oTvTmp.setText(Html.fromHtml(sTxt));
			oTvTmp.setTextSize(16.0F);
			oTvTmp.setTextColor(getResources().getColor(R.color.font));
			oTvTmp.setGravity(Gravity.CENTER_VERTICAL);
		}

		oView.setLayoutParams(lpRow);
		// The view id is the running cell index, and the tag carries the date key that the click
		// listener receives.
		oView.setId(i);

		oView.setTag(sTag);

		/* 事件监听 */
		oView.setOnClickListener(funcListener);

		return oView;
	}

	/* 日历查询 */
	private void do_query_data2()
	{
		int cell = 0;
		double revenue = 0;
		double expense = 0;

		int tj = 0;

		String sRet = "";

		// The calendar has seven equal columns, so every cell gets a seventh of the width.
		m_tv_width = m_width / 7;

		m_cald = my.my_str_date(m_date_s);
		// m_cald is cloned so it keeps the selected date. Month comparisons against it decide
		// which days are counted and shaded.
		Calendar calendar = (Calendar) m_cald.clone();
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		Resources res = this.getResources();
		m_tab.removeAllViews();

		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		Map<String, String> aDb = new HashMap<String, String>();
		Map<String, String> aDb0 = new HashMap<String, String>();

		TableRow aRow = new TableRow(query.this);
		aRow = add_row(res.getColor(R.color.r1));

		for (int i = 0; i <= 6; i++)
		{
			TextView oTextV = new TextView(query.this);

			oTextV = (TextView) add_cell(oTextV, cell++, aWeek[i], "");
			oTextV.setTextColor(res.getColor(R.color.font_blue));
			oTextV.setBackgroundColor(res.getColor(R.color.header));
			oTextV.setTypeface(null, Typeface.BOLD);

			if (aWeek[i].equals(res.getString(R.string.week_6))
					|| aWeek[i].equals(res.getString(R.string.week_7)))
			{
				oTextV.setTextColor(res.getColor(R.color.font_red));
			}

			lp = new TableRow.LayoutParams();
			lp.setMargins(0, 1, 0, 0);
			oTextV.setLayoutParams(lp);

			aRow.addView(oTextV);
		}

		m_tab.addView(aRow);

		aRow = new TableRow(query.this);
		aRow = add_row(res.getColor(R.color.r1));

		double[][] sum = new double[8][3];

		/* 处理周的起始日与月初第一天不在同一週的情况 */
		int start_week = (m_start_day == 7 ? 0 : m_start_day);
		int s = calendar.get(Calendar.DAY_OF_WEEK);
		int i = 0;
		int i1 = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		i = Math.abs(s - start_week) % 7;
		if (i == 0)
			i = 7;

		tj = i;
		// tj is the 1-based position of the 1st in the displayed week. With a Sunday start
		// (start_week 0) and the 1st on a Saturday (s 7), i and tj are 7, so the grid begins 6
		// days earlier.
		if ((s - start_week) < 0)
		{
			tj = 7 - Math.abs(s - start_week);
		}

		/* 本月最后一天在周内的位置 */
		Calendar f = (Calendar) calendar.clone();
		f.add(Calendar.DATE, i1 - 1);
		int e = f.get(Calendar.DAY_OF_WEEK);
		e = (e - start_week + 7) % 7;

		/* 本月最后一天正好在周首日 */
		if (e == 0)
			e = 7;

		calendar.add(Calendar.DATE, -tj + 1);

		/* 月首周第一天到月末最后一天所在周的最后一天 */
		int last_day = i1 + tj + (7 - e) - 1;

		/* 采集数据，避免反复查询 */
		aDb = get_erm_data(my.my_date(calendar), last_day);

		if (m_app_id.equals("ERM_ACM"))
		{
			aDb0 = get_acm_data();
		}

		String sDate = "";
		int dow = 0;
		int day = 0;
		for (i = 1; i <= last_day; i++)
		{
			sDate = my.my_date(calendar);
			dow = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			TextView oTextV = new TextView(query.this);
			oTextV = (TextView) add_cell(oTextV, cell++, Integer.toString(day), sDate);

			oTextV.setTextSize(16.0F);
			lp = new TableRow.LayoutParams();
			lp.setMargins(0, 1, 0, 0);
			oTextV.setLayoutParams(lp);
			set_cald_tv(oTextV, calendar, dow);

			aRow.addView(oTextV);

			// After every 7 date cells, a second row shows amounts for the same 7 days. The
			// calendar steps back 6 days, walks forward 7, then steps back 1. The +1 at the end of
			// the outer loop then lands on the next week's first day.
			if (i % 7 == 0)
			{
				m_tab.addView(aRow);

				aRow = new TableRow(query.this);
				aRow = add_row(res.getColor(R.color.r1));

				calendar.add(Calendar.DATE, -6);

				for (int j = i - 7; j < i; j++)
				{
					TextView v = new TextView(query.this);

					sDate = my.my_date(calendar);
					dow = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
					// Amount sums index Monday to Sunday as 1..7. Here Sunday becomes 7, while
					// set_cald_tv above still receives Sunday as 0.
					dow = (dow == 0 ? 7 : dow);

					// Leading and trailing days from neighbouring months are shown but never added
					// to totals.
					if (calendar.get(Calendar.MONTH) == m_cald.get(Calendar.MONTH))
					{
						revenue += Double.parseDouble(my.get_map_val(aDb, sDate + ":1", "0"));
						expense += Double.parseDouble(my.get_map_val(aDb, sDate + ":0", "0"));
						sum[dow][0] += Double.parseDouble(my.get_map_val(aDb, sDate + ":0", "0"));
						sum[dow][1] += Double.parseDouble(my.get_map_val(aDb, sDate + ":1", "0"));
						sum[0][0] += sum[dow][0];
						sum[0][1] += sum[dow][1];
					}

					boolean bHasPic = false;
					if (m_app_id.equals("ERM_ACM") && !my.get_map_val(aDb0, sDate, "").equals(""))
					{
						bHasPic = true;
					}

					// A day is underlined when aDb0 has an entry for its date.
					sRet = bHasPic ? "<u>" : "";
					sRet += my.html_font_rev + my.get_map_val(aDb, sDate + ":1", "0") + "</font>";
					sRet += "<br />" + my.html_font_exp + my.get_map_val(aDb, sDate + ":0", "0") + "</font>";
					sRet += bHasPic ? "</u>" : "";

					v = (TextView) add_cell(v, cell++, sRet, sDate + ":price");

					lp = new TableRow.LayoutParams();

					// Only the last week's amount row gets a bottom margin.
					if (i > last_day - 7)
					{
						lp.setMargins(0, 0, 0, 1);
					} else
					{
						lp.setMargins(0, 0, 0, 0);
					}
					v.setLayoutParams(lp);
					v.setTextSize(12.0F);
					v.setGravity(Gravity.RIGHT);
					v.setBackgroundColor(res.getColor(R.color.back));

					aRow.addView(v);
					calendar.add(Calendar.DATE, 1);
				}

				m_tab.addView(aRow);

				calendar.add(Calendar.DATE, -1);

				aRow = new TableRow(query.this);
				aRow = add_row(res.getColor(R.color.r1));
			}

			calendar.add(Calendar.DATE, 1);
		}

		aRow = new TableRow(query.this);
		for (int j = 1; j <= 7; j++)
		{
			TextView v = new TextView(query.this);

			sRet = my.html_font_rev + my.my_num_fmt(sum[j][1]) + "</font>";
			sRet += "<br />" + my.html_font_exp + my.my_num_fmt(sum[j][0]) + "</font>";

			v = (TextView) add_cell(v, cell++, sRet, "");

			lp = new TableRow.LayoutParams();
			lp.setMargins(0, 0, 0, 1);
			v.setLayoutParams(lp);
			v.setTextSize(12.0F);
			v.setGravity(Gravity.RIGHT);

			v.setBackgroundColor(res.getColor(R.color.header));

			aRow.addView(v);
		}

		m_tab.addView(aRow);

		Map<String, String> map = new HashMap<String, String>();
		double dProfit = revenue - expense;
		String sVal = this.getString(R.string.balance) + ": ";
		// A negative balance is shown in red, otherwise in blue.
		if (dProfit < 0)
		{
			sVal += "<font color=\"#ff0000\">";
		} else
		{
			sVal += "<font color=\"#0000ff\">";
		}
		sVal += my.my_num_fmt(dProfit) + "</font>";

		sVal += " " + getString(R.string.rev) + ": ";
		sVal += my.html_font_rev + my.my_num_fmt(revenue) + "</font>";

		sVal += " " + getString(R.string.exp) + ": ";
		sVal += my.html_font_exp + my.my_num_fmt(expense) + "</font>";
		map.put("NAME", sVal);

		/* 查询预算 */
		if (my.get_conf("is_query_bgt", "F").equals("T"))
		{
			if (m_app_id.equals("ERM_ACM") || m_app_id.equals("ERM_DATA"))
			{
				// m_date_s is read as "yyyy-MM-dd": characters 0..4 give the year and 5..7 the
				// month. The budget map is keyed by that two-digit month text.
				int month = Integer.parseInt(m_date_s.substring(5, 7));
				Map<String, String> map1 = my.get_budget(Integer.parseInt(m_date_s.substring(0, 4)), "M", month, month);
				Double dSub = Double.parseDouble(my.get_map_val(map1, m_date_s.substring(5, 7), "0"));

				map.put("BGT", my.my_num_fmt(dSub));
				map.put("BGT_EXP", my.my_num_fmt(expense));
			}
		}

		add_header(map);

		my.show_progress(this, "", false);
	}

	private void set_cald_tv(TextView v, Calendar d, int dow)
	{
		Resources res = this.getResources();

		/* 当前日 */
		if (my.my_date(d).equals(my.my_date_cur()))
		{
			v.setTextColor(res.getColor(R.color.font_red));
			v.setTypeface(null, Typeface.BOLD);
		} else
		{
			v.setTextColor(res.getColor(R.color.font));
		}

		// Days outside the shown month are darkened. Here dow is DAY_OF_WEEK - 1, so 6 and 0 are
		// Saturday and Sunday.
		if (d.get(Calendar.MONTH) != m_cald.get(Calendar.MONTH))
		{
			v.setBackgroundColor(res.getColor(R.color.back_dark));
		} else if (dow == 6 || dow == 0)
		{
			v.setBackgroundColor(res.getColor(R.color.back_pink));
		} else
		{
			v.setBackgroundColor(res.getColor(R.color.back));
		}

	}
    private RelativeLayout m_layout = null;

    /**
     * Sums amounts times exchange rate per category type and day, from date through date plus
     * length days, both ends inclusive. Keys are "MNY_DATE:CAT_TYPE".
     */
    private Map<String, String> get_erm_data(String date, int length){
        Calendar cal = my.my_str_date(date);
        HashMap<String, String> m_data = new HashMap<String, String>();
        String date_e = "";
        cal.add(Calendar.DAY_OF_MONTH, length);
        date_e = my.my_date(cal);
        String q = "";
        // quotes are doubled so the keyword stays inside its SQL literal
        String keyword = my.get_ctrl_val(txtQuery, "", (String[][]) null).replace("'", "''");
        String type = my.get_ctrl_val(spType, "", aType);
        String cat = my.get_ctrl_val(spCat, "", (String[][]) null);
        String item = my.get_ctrl_val(spItem, "", (String[][]) null);
        String acc = my.get_ctrl_val(spAcc, "", (String[][]) null);
        // Quotes are removed from the project text, not doubled.
        String project = my.get_ctrl_val(spProject, "", (String[][]) null).replaceAll("'", "");
        q  = "select c.CAT_TYPE, MNY_DATE, sum(mny_price*ex_rate) PRICE ";
        q += "from ERM_DATA a ";
        q += ", APP_ITEM b ";
        q += ", APP_CAT c ";
        q += ", ACM_INFO d ";
        q += ", APP_CURY e ";
        // "1=1" lets every later condition start with "and", and "1=2" below lets every
        // alternative start with "or".
        q += "where 1=1 ";
        q += "and a.is_active in ('L','T') ";
        q += "and b.is_active in ('T', 'S') ";
        q += "and c.is_active in ('T', 'S') ";
        q += "and d.is_active in ('T', 'S') ";
        q += "and e.is_active = 'T' ";
        q += "and a.item_id = b.sn ";
        q += "and b.cat_id = c.sn ";
        q += "and a.acc_id = d.sn ";
        q += "and d.acc_cury = e.cury_code ";
        q += "and a.mny_date >= '" + date + "' ";
        q += "and a.mny_date <= '" + date_e + "' ";
        q += "and a.upd_usn = '" + my.g_usn + "' ";
        // A spinner value containing "%" means no filter. Any other cat, item or acc value is
        // placed as-is inside in(...) as a list of sn values.
        if(!type.equals("%")) q += "and c.cat_type = '" + type + "' ";
        if(!cat.contains("%")) q += "and c.sn in (" + cat + ") ";
        if(!item.contains("%")) q += "and b.sn in (" + item + ") ";
        if(!acc.contains("%")) q += "and d.sn in (" + acc + ") ";
        // Project text is split on the configured append_text separator, then on "、", or else kept
        // as one term. A row matches when any term appears in either the entry's or the account's
        // project.
        if(!project.contains("%") && !project.equals("")){
            String s = my.get_conf("append_text", ",");
            String[] ps = null;
            if(project.contains(s)) ps = project.split(s);
            else if(project.contains("、")) ps = project.split("、");
            else ps = new String[]{project};
            q += " and (1=2 ";
            for(int i = 0; i < ps.length; i++){
                q += "or a.project like '%" + ps[i].trim() + "%' ";
                q += "or d.project like '%" + ps[i].trim() + "%' ";
            }
            q += ") ";
        }
        if(!keyword.equals("")){
            q += "and (1=2 ";
            q += "or a.mny_date like '%" + keyword + "%' ";
            q += "or a.mny_price like '%" + keyword + "%' ";
            q += "or a.mny_place like '%" + keyword + "%' ";
            q += "or a.mny_store like '%" + keyword + "%' ";
            q += "or a.mny_desc like '%" + keyword + "%' ";
            q += "or b.item_name like '%" + keyword + "%' ";
            q += "or b.item_name_e like '%" + keyword + "%' ";
            q += "or b.item_desc like '%" + keyword + "%' ";
            q += "or c.cat_name like '%" + keyword + "%' ";
            q += "or c.cat_name_e like '%" + keyword + "%' ";
            q += "or c.cat_desc like '%" + keyword + "%' ";
            q += "or d.acc_name like '%" + keyword + "%' ";
            q += "or d.acc_desc like '%" + keyword + "%' ";
            q += "or a.mny_invoice like '%" + keyword + "%' ";
            q += "or a.project like '%" + keyword + "%' ";
            q += "or d.project like '%" + keyword + "%' ";
            // Also searches the extra columns VAL_01 up to VAL_<MAX_FIELDS>, with the index padded
            // to two digits.
            for(int i = 1; i <= my.MAX_FIELDS; i++){
                q += "or a.VAL_" + String.format("%02d", i) + " like '%" + keyword + "%' ";
            }
            q += ")";
        }
        q += "group by cat_type, mny_date ";
        Cursor c = m_db.mydb_query(q);
        while(c.moveToNext()){
            double total = Double.parseDouble(my.my_price(m_db.get_data(c, "PRICE")));
            m_data.put(
                m_db.get_data(c, "MNY_DATE") + ":" + m_db.get_data(c, "CAT_TYPE"),
                my.my_num_fmt(total, false)
            );
        }
        m_db.mydb_close_cursor(c);
        return m_data;
    }
    /**
     * Returns the set of days, as the first 10 characters of MNY_DATE, that have at least one
     * active transfer in the current range. Every value is "T".
     */
    private Map<String, String> get_acm_data(){
        Map<String, String> data = new HashMap<String, String>();
        String q = "";
        String acc_s = my.get_ctrl_val(spAcc, "", (String[][]) null);
        String acc_e = my.get_ctrl_val(spAccIn, "", (String[][]) null);
        String project = my.get_ctrl_val(spProject, "", (String[][]) null).replaceAll("'", "");
        // quotes are doubled so the keyword stays inside its SQL literal
        String keyword = my.get_ctrl_val(txtQuery, "", (String[][]) null).replace("'", "''");
        q = "select a.* from ACM_DATA a " +
                " left join APP_STOCK f on a.inv_no = f.stk_code and a.inv_no <> '' and f.is_active = 'T' ";
        q += ", ACM_INFO b ";
        q += ", ACM_INFO c ";
        q += "where 1=1 ";
        q += "and a.is_active = 'T' ";
        q += "and b.is_active in ('S', 'T') ";
        q += "and c.is_active in ('S', 'T') ";
        q += "and a.acc_id_src = b.sn ";
        q += "and a.acc_id_des = c.sn ";
        // date() drops any time part, so a record timed on the last day still falls inside
        // m_date_e.
        q += "and date(a.mny_date) >= '" + m_date_s + "' ";
        q += "and date(a.mny_date) <= '" + m_date_e + "' ";
        q += "and a.upd_usn = '" + my.g_usn + "' ";
        // When both account spinners hold the same list, a transfer matches if either side is in
        // it. Otherwise each side is filtered on its own.
        if(acc_s.equals(acc_e) && !(acc_s.contains("%") || acc_e.contains("%"))){
            q += "and (b.sn in (" + acc_s + ") or c.sn in (" + acc_e + ")) ";
        }
        else{
            if(!acc_s.contains("%")) q += "and b.sn in (" + acc_s + ") ";
            if(!acc_e.contains("%")) q += "and c.sn in (" + acc_e + ") ";
        }
        if(!project.contains("%") && !project.equals("")){
            String s = my.get_conf("append_text", ",");
            String[] ps = null;
            if(project.contains(s)) ps = project.split(s);
            else if(project.contains("、")) ps = project.split("、");
            else ps = new String[]{project};
            q += " and (1=2 ";
            for(int i = 0; i < ps.length; i++){
                q += "or a.project like '%" + ps[i].trim() + "%' ";
                q += "or b.project like '%" + ps[i].trim() + "%' ";
                q += "or c.project like '%" + ps[i].trim() + "%' ";
            }
            q += ") ";
        }
        if(!keyword.equals("")){
            q += " and (1=2 ";
            q += "or a.mny_price like '%" + keyword + "%' ";
            q += "or a.mny_desc like '%" + keyword + "%' ";
            q += "or b.acc_name like '%" + keyword + "%' ";
            q += "or c.acc_name like '%" + keyword + "%' ";
            q += "or a.project like '%" + keyword + "%' ";
            q += "or b.project like '%" + keyword + "%' ";
            q += "or c.project like '%" + keyword + "%' ";
            q += "or a.inv_no like '%" + keyword + "%' ";
            q += "or f.stk_name like '%" + keyword + "%' ";
            q += ")";
        }
        Cursor c = m_db.mydb_query(q);
        while(c.moveToNext()){
            // Needs MNY_DATE to have at least 10 characters.
            data.put(m_db.get_data(c, "MNY_DATE").substring(0, 10), "T");
        }
        m_db.mydb_close_cursor(c);
        return data;
    }

    /**
     * Each chart setting is written to the system variables and to the config before gen_chart, so
     * the new chart uses them.
     */
    private void show_chart(){
        View rg = m_chart_ctrl.findViewById(R.id.rgType);
        m_chart_type = my.get_ctrl_val(rg, "pie", (String[][]) null);
        btnChart.setChecked(true);
        my.set_togglebtn_color(this, btnChart);
        // A sum value of "0" is replaced by the second entry before charting.
        if(my.get_ctrl_val(spSum, "", aSum).equals("0")) spSum.setSelection(1, false);
        // performClick runs the toggle's own handler, so the advanced panel closes the same way as
        // a user tap.
        if(btnAdvQuery.isChecked()) btnAdvQuery.performClick();
        // set label angle
        String chart_label_angle = my.get_ctrl_val(
            m_chart_ctrl.findViewById(R.id.txtChartLabelAngle), "0", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_label_angle", chart_label_angle, true);
        my.set_conf("chart_label_angle", chart_label_angle);

        // set chart zoom rate
        String chart_zoom_rate = my.get_ctrl_val(
            m_chart_ctrl.findViewById(R.id.txtChtZoomRate), "1.1", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_zoom_rate", chart_zoom_rate, true);
        my.set_conf("chart_zoom_rate", chart_zoom_rate);

        // set font size
        String chart_title_size = my.get_ctrl_val(
                m_chart_ctrl.findViewWithTag("chart_title_size"), "16", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_title_size", chart_title_size, true);
        my.set_conf("chart_title_size", chart_title_size);

        String chart_label_size = my.get_ctrl_val(
                m_chart_ctrl.findViewWithTag("chart_label_size"), "10", (String[][]) null
        );
        m_db.set_sys_var(my.SYS_NAME, "chart_label_size", chart_label_size, true);
        my.set_conf("chart_label_size", chart_label_size);

        String chart_legend_size = my.get_ctrl_val(
                m_chart_ctrl.findViewWithTag("chart_legend_size"), "10", (String[][]) null
        );

        m_db.set_sys_var(my.SYS_NAME, "chart_legend_size", chart_legend_size, true);
        my.set_conf("chart_legend_size", chart_legend_size);

        dismiss_popup();
        gen_chart(true);
    }
    private void gen_chart(boolean save) {
        my.show_progress(this, getString(R.string.loading), true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                do_gen_chart(save);
            }
        };
        Handler handler = new Handler();
        // Posting after 100 ms lets the loading indicator appear before the chart is built on the
        // UI thread.
        handler.postDelayed(runnable, 100);
    }
    private void do_gen_chart(boolean save){
        if(save) save_query();
        findViewById(R.id.elvData).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.HSV01).setVisibility(View.GONE);
        findViewById(R.id.SV01).setVisibility(View.GONE);
        m_tab.setVisibility(View.GONE);
        btnToggleLV.setVisibility(View.GONE);
        btnChart.setVisibility(View.VISIBLE);
        btnChartClick.setVisibility(View.VISIBLE);
        findViewById(R.id.chart_act).setVisibility(View.VISIBLE);

        m_layout = (RelativeLayout) findViewById(R.id.chart);
        // A fresh chart object receives a fresh option map on every build.
        m_chart = new myChart();
        LinkedHashMap<String, String> cbs = create_cbs();
        // Set after create_cbs so the chosen chart type overrides any "type" entry there.
        cbs.put("type", m_chart_type);
        m_chart.set_map(cbs);
        draw_chart();
        toggle_query();
        my.show_progress(this, "", false);
    }

    private void draw_chart(){
        // The old chart view is removed first, or charts would stack in the layout.
        if(m_view != null) m_layout.removeView(m_view);
        m_view = m_chart.execute(this);
        if(m_view != null){
            TableRow.LayoutParams lp = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            m_layout.addView(m_view, lp);
            m_view.setOnClickListener(chartListener);
            // The newly added chart sits on top, so the zoom and label buttons are raised above it
            // again.
            btnZoom.bringToFront();
            btnZoomIn.bringToFront();
            btnZoomOut.bringToFront();
            btnChartLabel.bringToFront();
        }
    }
    private void save_chart(){
        String msg = "";
        if(m_view == null){
            msg = getString(R.string.fail) + ": " + getString(R.string.save_chart);
            my.show_toast(this, msg, Toast.LENGTH_SHORT);
            return;
        }
        String s = "";
        try{
            // getDrawingCache returns a bitmap only while the drawing cache is enabled.
            if(!m_view.isDrawingCacheEnabled())
                m_view.setDrawingCacheEnabled(true);
            Bitmap bm = m_view.getDrawingCache();
            String chart_size = "640x480";
            int width = 640, height = 480;
            chart_size = my.get_conf("chart_size", chart_size);
            // chart_size is read as "WIDTHxHEIGHT". Without an "x" it stays 640x480. A part that
            // is not a number throws, and the catch below reports it in the toast.
            if(chart_size.contains("x")){
                String[] chart_sizes = chart_size.split("x");
                width = Integer.parseInt(chart_sizes[0]);
                height = Integer.parseInt(chart_sizes[1]);
            }
            // Scaling ignores the aspect ratio of the view.
            bm = Bitmap.createScaledBitmap(bm, width, height, false);
            String file_name = my.EXP_PATH + my.my_datetime_cur("yyyyMMddkkmmss") + ".JPG";
            if(bm != null){
                FileOutputStream fos = new FileOutputStream(file_name);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                s = getString(R.string.complete) + ": " + file_name;
            }
            else s = getString(R.string.fail) + ": Image is null";
        }
        catch(Exception e){
            s = getString(R.string.fail) + ": " + e.getMessage();
            my.log("query: ", "save_chart:" + e.getMessage());
            e.printStackTrace();
        }
        my.show_toast(this, s, Toast.LENGTH_SHORT);
    }

    /**
     * Moves the start by amount months. date_query rebuilds the range from m_year and m_month, so
     * the day of m_date_s is dropped.
     */
    private void switch_date(int amount){
        Calendar cal1 = my.my_str_date(m_date_s);
        cal1.add(Calendar.MONTH, amount);
        m_date_s = my.my_date(cal1);
        // Expects my.my_date to place the year in characters 0 to 3 and the month in 5 to 6.
        m_year = m_date_s.substring(0, 4);
        m_month = m_date_s.substring(5, 7);
        date_query(true);
    }
    private void date_query(boolean query) {
        int i 		= 0;

        btnDate.setText(m_year + "-" + m_month);
        String month_start = my.get_conf("bgt_day", "1");
        if(month_start == null || month_start.equals("")) month_start = "1";
        Calendar m_cal1 = Calendar.getInstance();
        m_cal1.set(Calendar.HOUR, 0);
        m_cal1.set(Calendar.MINUTE, 0);
        m_cal1.set(Calendar.SECOND, 0);
        m_cal1.set(Calendar.YEAR, Integer.parseInt(m_year));
        // A month of "-1" selects the whole year, from the first of January to the 31st of
        // December.
        if(m_month.equals("-1")){
            m_cal1.set(Calendar.MONTH, 0);
            m_cal1.set(Calendar.DATE, 1);
        }
        else{
            i = Integer.parseInt(m_month) - 1;
            Calendar cal_tmp = (Calendar)m_cal1.clone();
            cal_tmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(month_start));
            cal_tmp.set(Calendar.MONTH, i);
            // A budget month may start on day bgt_day of the previous calendar month. With bgt_day
            // 25, today the 10th, and the current month selected, the start would fall after
            // today, so it moves back one month. m_cal1 still holds today, with only the year
            // replaced.
            if(cal_tmp.after(m_cal1) && i == m_cal1.get(Calendar.MONTH)){
                cal_tmp.set(Calendar.MONTH, i -1);
            }
            m_cal1 = (Calendar)cal_tmp.clone();
        }
        Calendar m_cal2 = (Calendar)(m_cal1.clone());
        if(m_month.equals("-1")){
            m_cal2.set(Calendar.MONTH, 11);
            m_cal2.set(Calendar.DATE, 31);
        }
        else{
            // The end is one day before the next period's start. A start on the 25th ends on the
            // 24th of the following month, and a start on the 1st ends on the month's last day.
            m_cal2.add(Calendar.MONTH, 1);
            m_cal2.add(Calendar.DATE, -1);
        }
        m_date_s = my.my_date(m_cal1);
        m_date_e = my.my_date(m_cal2);
        tvDateS.setText(m_date_s);
        tvDateE.setText(m_date_e);

        m_year_s = m_cal1.get(Calendar.YEAR);
        m_month_s = m_cal1.get(Calendar.MONTH);
        // The start day comes from bgt_day, not from m_cal1. Months passed to init are zero-based,
        // like Calendar.MONTH.
        m_day_s = Integer.parseInt(month_start);
        m_year_e = m_cal2.get(Calendar.YEAR);
        m_month_e = m_cal2.get(Calendar.MONTH);
        m_day_e = m_cal2.get(Calendar.DATE);
        if(m_dp_s != null)
            m_dp_s.init(m_year_s, m_month_s, m_day_s, null);
        if(m_dp_e != null)
            m_dp_e.init(m_year_e, m_month_e, m_day_e, null);
        // The short delay lets the progress indicator show before the query click runs on this
        // same thread.
        if(query){
            my.show_progress(query.this, getString(R.string.loading), true);
            Runnable runnable = new Runnable() {
                public void run() {
                    btnQuery.performClick();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 100);
        }
    }
    private void fill_date() {
        Calendar cal = Calendar.getInstance();
        m_year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar months are zero-based. Padding to two digits keeps the "yyyy-MM" text that
        // date_query parses, so March becomes "03".
        m_month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        btnDate.setText(m_year + "-" + m_month);
        // Splits the width 1:3:1. A width of 1000 gives 200, 600 and 200 pixels, and integer
        // division drops any remainder.
        int button_width = m_width / 5;
        btnLast.setWidth(button_width);
        btnNext.setWidth(button_width);
        btnDate.setWidth(button_width * 3);
    }

	private ArrayAdapter<String> adpType;
	private ArrayAdapter<String> adpShowType;
	private ArrayAdapter<String> adpCatApp;
	private ArrayAdapter<String> adpGroupType;
	private ArrayAdapter<String> adpSum;
	private ArrayAdapter<String> adpStock;
	private ArrayAdapter<String> adpCury;
	private ArrayAdapter<String> adpCuryAcc;
	private ArrayAdapter<String> adpAnyItem;

	private List<Map<String, String>> aCatMap = new ArrayList<Map<String, String>>();

	/**
	 * Reads m_app_id, which fill_sum_type assigns from m_map. fill_sum_type has to run first, or
	 * the equals call below throws on null.
	 */
	private void fill_type()
	{
		if (adpType == null)
		{
			adpType  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpType.clear();

		aType = new String[3][2];
		int i = 0;
		aType[i][0] = getString(R.string.all);
		aType[i][1] = "%";
		adpType.add(aType[i][0]);
		i = i + 1;
		aType[i][0] = getString(R.string.expense);
		aType[i][1] = "0";
		adpType.add(aType[i][0]);
		i = i + 1;
		aType[i][0] = getString(R.string.revenue);
		aType[i][1] = "1";
		adpType.add(aType[i][0]);

		adpType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spType.setAdapter(adpType);    	
		spType.setTag(R.id.FIELD_TAG, aType);

		if (adpShowType == null)
		{
			adpShowType  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpShowType.clear();
		// Sized for three rows. The third row is filled only in the branch below; otherwise
		// aShowType[2] stays null.
		aShowType = new String[3][2];
		i = 0;
		aShowType[i][0] = getString(R.string.qry_list);
		aShowType[i][1] = "0";
		adpShowType.add(aShowType[i][0]);
		i = i + 1;
		aShowType[i][0] = getString(R.string.qry_tab);
		aShowType[i][1] = "1";
		adpShowType.add(aShowType[i][0]);
		if ((!m_template.equals("P")) && ((m_app_id.equals("ERM_DATA")) || (m_app_id.equals("ERM_ACM"))))
		{
			i = i + 1;
			aShowType[i][0] = getString(R.string.cald_pick);
			aShowType[i][1] = "2";
			adpShowType.add(aShowType[i][0]);

			btnToggleCald.setVisibility(View.VISIBLE);
			btnToggleCald.setOnClickListener(btnListener);
			if (m_style.equals("2"))
			{
				btnToggleCald.setChecked(true);
				my.set_togglebtn_color(this, btnToggleCald);
			}
		}
		else
		{
			btnToggleCald.setVisibility(View.GONE);
		}
		adpShowType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spShowType.setAdapter(adpShowType);    	
		spShowType.setTag(R.id.FIELD_TAG, aShowType);

		if (adpCatApp == null)
		{
			adpCatApp  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpCatApp.clear();
		aCatApp = new String[2][2];
		i = 0;
		aCatApp[i][0] = getString(R.string.erm_data);
		aCatApp[i][1] = my.CAT_APP_ID_ERM;
		adpCatApp.add(aCatApp[i][0]);
		i = i + 1;
		aCatApp[i][0] = getString(R.string.map_data);
		aCatApp[i][1] = my.CAT_APP_ID_MAP;
		adpCatApp.add(aCatApp[i][0]);

		adpCatApp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCatApp.setAdapter(adpCatApp);    	
		spCatApp.setTag(R.id.FIELD_TAG, aCatApp);

		if (adpGroupType == null)
		{
			adpGroupType  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpGroupType.clear();    	
		// Ten rows are reserved but only six or seven are filled; the rest stay null. Under
		// template "P" the date row is skipped, so catalog sits at index 0.
		aGroupType = new String[10][2];

		i = 0;
		if (!m_template.equals("P"))
		{
			aGroupType[i][0] = getString(R.string.date);
			aGroupType[i][1] = "MNY_DATE";
			adpGroupType.add(aGroupType[i][0]);
			i = i + 1;
		}
		aGroupType[i][0] = getString(R.string.catalog);
		aGroupType[i][1] = "CAT_NAME";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.item);
		aGroupType[i][1] = "ITEM_NAME";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.account);
		aGroupType[i][1] = "ACC_NAME";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.place);
		aGroupType[i][1] = "MNY_PLACE";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.store);
		aGroupType[i][1] = "MNY_STORE";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.project);
		aGroupType[i][1] = "PROJECT";
		adpGroupType.add(aGroupType[i][0]);

		adpGroupType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spGroupType.setAdapter(adpGroupType);    	
		spGroupType.setTag(R.id.FIELD_TAG, aGroupType);	
		String preGroupType = my.get_map_val(m_map, "p_group_type", "");
		if (!preGroupType.equals(""))
		{
			my.set_ctrl_val(spGroupType, preGroupType, aGroupType);
		}		

		if (adpStock == null)
		{
			adpStock  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpStock.clear();    	
		aStock = new String[3][2];
		i = 0;
		aStock[i][0] = getString(R.string.all);
		aStock[i][1] = "%";
		adpStock.add(aStock[i][0]);
		i = i + 1;
		aStock[i][0] = getString(R.string.inv_in_stock);
		aStock[i][1] = "0";
		adpStock.add(aStock[i][0]);
		i = i + 1;
		aStock[i][0] = getString(R.string.inv_complete);
		aStock[i][1] = "1";
		adpStock.add(aStock[i][0]);

		adpStock.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spStock.setAdapter(adpStock);
		// Index 1 is the "0" (in stock) row, so the stock filter starts there instead of at "All".
		spStock.setSelection(1, false);
		spStock.setTag(R.id.FIELD_TAG, aStock);   	

		if (adpCury == null)
		{
			adpCury  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}

		sql = "select a.MAP_VAL SN ";
		sql = sql + ", a.MAP_NAME_" + my.get_lang_idx() + " || ' (' || a.map_val || ')' TYPE_NAME ";
		sql = sql + "from APP_MAP a ";
		sql = sql + "where 1=1 ";
		sql = sql + "and is_active = 'T' ";
		sql = sql + "and map_id = 'ACM.ACC_CURY' ";
		sql = sql + "order by map_order ";
		Cursor c = m_db.mydb_query(sql);

		adpCury.clear();
		aCury = new String[c.getCount()][2];
		i = 0;
		while (c.moveToNext())
		{
			aCury[i][0] = m_db.get_data(c, "TYPE_NAME");
			aCury[i][1] = m_db.get_data(c, "SN");
			adpCury.add(aCury[i][0]);
			i = i + 1;
		}
		m_db.mydb_close_cursor(c);

		adpCury.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCury.setAdapter(adpCury);    	
		spCury.setTag(R.id.FIELD_TAG, aCury);   		
		// The configured currency is applied first, then p_cury below, so a non-empty p_cury is
		// the value the spinner ends with.
		if (!my.get_conf("cury_code", "").equals(""))
		{
			my.set_ctrl_val(spCury, my.get_conf("cury_code", ""), aCury);
		}

		String p_cury = my.get_map_val(m_map, "p_cury", "");
		if (!p_cury.equals(""))
		{
			my.set_ctrl_val(spCury, p_cury, aCury);
		}

		if (adpCuryAcc == null)
		{
			adpCuryAcc  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpCuryAcc.clear();    	
		// One extra row for the "All" entry ("%") at index 0; the currency rows follow from index
		// 1.
		aCuryAcc = new String[c.getCount() + 1][2];
		aCuryAcc[0][0] = getString(R.string.all);
		aCuryAcc[0][1] = "%";
		adpCuryAcc.add(aCuryAcc[0][0]);

		// Re-runs the currency query, which relies on sql not being reassigned since it was built
		// above.
		c = m_db.mydb_query(sql);
		i = 1;
		while (c.moveToNext())
		{
			aCuryAcc[i][0] = m_db.get_data(c, "TYPE_NAME");
			aCuryAcc[i][1] = m_db.get_data(c, "SN");
			adpCuryAcc.add(aCuryAcc[i][0]);

			i = i + 1;
		}
		m_db.mydb_close_cursor(c);

		adpCuryAcc.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCuryAcc.setAdapter(adpCuryAcc);    	
		spCuryAcc.setTag(R.id.FIELD_TAG, aCuryAcc);   		
		String p_cury_acc = my.get_map_val(m_map, "p_cury_acc", "");
		if (!p_cury_acc.equals(""))
		{
			my.set_ctrl_val(spCuryAcc, p_cury_acc, aCuryAcc);
		}

		if (adpAnyItem == null)
		{
			adpAnyItem  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}

		// Lists only items that have a 'num' or 'last' field. Grouping on the item keeps each item
		// to one row even when it has several such fields.
		sql = "select a.SN SN ";
		sql = sql + ", a.ITEM_NAME, c.CAT_NAME, c.CAT_TYPE, count(*) ";
		sql = sql + "from APP_ITEM a ";
		sql = sql + ", APP_FIELD b ";
		sql = sql + ", APP_CAT c ";
		sql = sql + "where 1=1 ";
		sql = sql + "and a.is_active in ('T', 'S') and b.is_active = 'T' and c.is_active in ('T', 'S') ";
		sql = sql + "and a.cat_id = c.sn and a.sn = b.app_id ";
		sql = sql + "and b.field_type in ('num','last') ";
		sql = sql + "group by c.cat_name, c.cat_type, a.sn, a.item_name ";
		sql = sql + "order by c.cat_type, c.i_order, a.i_order, b.i_order ";
		c = m_db.mydb_query(sql);

		adpAnyItem.clear();
		aAnyItem = new String[c.getCount()][2];
		i = 0;
		while (c.moveToNext())
		{
			String str = "";
			// CAT_TYPE "0" is shown as expense and any other value as revenue, which matches the
			// "0"/"1" values in aType.
			if (m_db.get_data(c, "CAT_TYPE").equals("0"))
			{
				str = "(" + getString(R.string.expense);
			}
			else
			{
				str = "(" + getString(R.string.revenue);
			}
			str = str + ") " + m_db.get_data(c, "CAT_NAME") + " / " + m_db.get_data(c, "ITEM_NAME");
			aAnyItem[i][0] = str;
			aAnyItem[i][1] = m_db.get_data(c, "SN");
			adpAnyItem.add(aAnyItem[i][0]);
			i = i + 1;
		}
		m_db.mydb_close_cursor(c);

		adpAnyItem.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spAnyItem.setAdapter(adpAnyItem);    	
		spAnyItem.setTag(R.id.FIELD_TAG, aAnyItem);  	

		String p_any_item = my.get_map_val(m_map, "p_any_item", "");
		if (!p_any_item.equals(""))
		{
			my.set_ctrl_val(spAnyItem, p_any_item, aAnyItem);
		}		
	}

	/**
	 * Also sets m_app_id, which fill_type depends on.
	 */
	private void fill_sum_type()
	{
		m_app_id = my.get_map_val(m_map, "app_id", "");

		if (adpSum == null)
		{
			adpSum  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpSum.clear();
		aSum = new String[20][2];
		// Starts at -1 so the day row lands at index 0 when the catalog-style rows are skipped.
		// For QRY_ANALYSIS D, M and Y take rows 0 to 2; otherwise rows 0 to 5 are taken and D, M
		// and Y take 6 to 8. The other rows of the 20 stay null.
		int i = -1;
		if (!m_app_id.equals("QRY_ANALYSIS"))
		{
			i = 0;
			aSum[i][0] = getString(R.string.all);
			aSum[i][1] = "0";
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.catalog);
			aSum[i][1] = "C";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.item);
			aSum[i][1] = "I";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.place);
			aSum[i][1] = "P";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.store);
			aSum[i][1] = "S";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.project);
			aSum[i][1] = "J";		
			adpSum.add(aSum[i][0]);
		}
		i = i + 1;
		aSum[i][0] = getString(R.string.day);
		aSum[i][1] = "D";		
		adpSum.add(aSum[i][0]);
		i = i + 1;
		aSum[i][0] = getString(R.string.month);
		aSum[i][1] = "M";			
		adpSum.add(aSum[i][0]);
		i = i + 1;
		aSum[i][0] = getString(R.string.year);
		aSum[i][1] = "Y";		
		adpSum.add(aSum[i][0]);

		adpSum.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spSum.setAdapter(adpSum);    	
		spSum.setTag(R.id.FIELD_TAG, aSum);   	
		String qry_def_sum_type = my.get_conf("qry_def_sum_type", "%");
		if (!qry_def_sum_type.equals(""))
		{
			my.set_ctrl_val(spSum, qry_def_sum_type, aSum);
		}
		String preSum = my.get_map_val(m_map, "p_sum", "");
		// "0" is the "All" value, so a p_sum of "0" leaves the configured default in place.
		if ((!preSum.equals("0")) && (!preSum.equals("")))
		{
			my.set_ctrl_val(spSum, preSum, aSum);
		}		
	}

	/**
	 * Rebuilds the category choices for m_cat_app_id and the current income/expense type. The
	 * "All" row (SN "%") comes first.
	 */
	private void fill_cat()
	{
		String app_id = m_cat_app_id;
		String type = my.get_ctrl_val(spType, "%", aType);

		sql = "select * ";
		sql = sql + "from APP_CAT ";
		sql = sql + "where 1=1 ";
		sql = sql + "and is_active in ('T','S') ";
		sql = sql + "and app_id = '" + app_id + "' ";
		sql = sql + "and upd_usn = '" + my.g_usn + "' ";
		// "%" is the "All" type, so no cat_type condition is added.
		if (!type.equals("%"))
		{
			sql = sql + "and cat_type = '" + type + "' ";
		}
		sql = sql + "order by i_order ";
		Cursor c = m_db.mydb_query(sql);

		aCatMap.clear();

		Map<String,String> map;
		map = new HashMap<String, String> ();
		map.put("TITLE", getString(R.string.all));
		map.put("SN", "%");
		boolean isSetAll = false;
		// If "%" is preset or already selected, "All" is checked and every category row below is
		// checked too.
		if ((m_pre_cat_id.contains("%")) || (aCatMapSelected.contains("%")))
		{
			aCatMapSelected.add("%");
			map.put("SELECTED", "T");
			isSetAll = true;
		}
		else if (!m_pre_cat_id.equals(""))
		{
			String[] aId;			
			// A comma-separated preset such as "3, 7" becomes the selected ids "3" and "7" after
			// trimming.
			if (m_pre_cat_id.contains(","))
			{
				aId = m_pre_cat_id.split(",");
			}
			else
			{
				aId = new String[1];
				aId[0] = m_pre_cat_id.trim();
			}
			for (int idx = 0; idx < aId.length; idx++)
			{
				aCatMapSelected.add(aId[idx].trim());
			}
			map.put("SELECTED", "F");
		}
		else if ((aCatMapSelected.contains("%")) && (m_pre_cat_id.equals("")))
		{
			aCatMapSelected.add("%");
			map.put("SELECTED", "T");
			isSetAll = true;
		}
		else
		{
			map.put("SELECTED", "F");			
		}
		aCatMap.add(map);

		while (c.moveToNext())
		{
			String cat_name = m_db.get_data(c, "CAT_NAME");
			String cat_id = m_db.get_data(c, "SN");
			String is_active = m_db.get_data(c, "IS_ACTIVE");

			map = new HashMap<String, String> ();	
			if (is_active.equals("S"))
			{
				cat_name = cat_name + " (" + getString(R.string.suspend) + ")";
			}
			map.put("TITLE", cat_name);
			map.put("SN", cat_id);

			// An empty preset also checks every category, but it leaves the "All" row unchecked.
			if ((aCatMapSelected.contains("%")) || (m_pre_cat_id.equals("")))
			{
				map.put("SELECTED", "T");
				aCatMapSelected.add(cat_id);
			}
			else if (!aCatMapSelected.contains(cat_id))
			{
				map.put("SELECTED", "F");
			}
			else
			{
				map.put("SELECTED", "T");
				aCatMapSelected.add(cat_id);
			}
			aCatMap.add(map);
		}
		m_db.mydb_close_cursor(c);
		msCat = (MultiSpinner) findViewById(R.id.spCat);
		Map<String,String> map_conf = new HashMap<String, String> ();		
		map_conf.put("TYPE", m_multi_choice_mode);
		msCat.set_config(map_conf);
		msCat.set_map(aCatMap, aCatMapSelected, mySpinnerListener);
		// The button keeps the normal font colour when "All" is chosen and turns blue when only a
		// subset of categories is being filtered.
		if (isSetAll)
		{
			set_btn_color(btnCat, R.color.font);
		}
		else
		{
			set_btn_color(btnCat, R.color.font_blue);
		}
	}
    private List<Map<String, String>> aAccInMap = new ArrayList<>();
    private List<Map<String, String>> aItemMap = new ArrayList<>();

    private List<String> aAccMapSelected = new ArrayList<>();
    private List<String> aAccInMapSelected = new ArrayList<>();
    private List<String> aItemMapSelected = new ArrayList<>();
    private List<String> aProjectMapSelected = new ArrayList<>();
    /**
     * "S" for single choice, "M" for multi choice.
     */
    private String m_multi_choice_mode = "";

    /**
     * Rebuilds the item list for the chosen category and passes it with the selected sns to
     * msItem.
     */
    private void catSelected() {
        String cat_id = my.get_ctrl_val(spCat, "%", (String[][]) null);

        boolean is_selected = false;

        sql = "select a.*, b.CAT_NAME ";
        sql += "from APP_ITEM a ";
        sql += ", APP_CAT b ";
        sql += "where 1=1 ";
        sql += "and a.cat_id = b.sn ";
        sql += "and a.is_active in ('T', 'S') ";
        sql += "and a.app_id = '" + m_cat_app_id + "' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";
        // cat_id is spliced into the statement as is, so it must be "%" or a comma list of
        // category sns such as "2,5".
        if (!cat_id.contains("%")) sql += "and cat_id in (" + cat_id + ") ";

        // in single choice mode no item is listed until a category is chosen
        if (cat_id.contains("%") && m_multi_choice_mode.equals("S")) {
            sql += "and 1=2 ";
        }

        sql += "order by b.i_order, a.i_order ";
        Cursor cur = m_db.mydb_query(sql);

        aItemMap.clear();

        Map<String, String> map = new HashMap<>();
        int title_id = R.string.all;
        map.put("TITLE", getString(title_id));
        map.put("SN", "%");

        // "%" is the sn of the "All" row and stands for no filter. When it applies, the "All" row
        // is marked selected and the button keeps the normal colour.
        if (m_pre_item_id.contains("%") || aItemMapSelected.contains("%")) {
            aItemMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_item_id.equals("")) {
                // The stored id is a comma list such as "4, 9"; each part is trimmed so it
                // compares equal to the SN values read below.
                String[] a_sn;
                if (m_pre_item_id.contains(",")) {
                    a_sn = m_pre_item_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_item_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aItemMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aItemMapSelected.contains("%") && m_pre_item_id.equals("")) {
                    aItemMapSelected.add("%");
                    map.put("SELECTED", "T");
                    is_selected = true;
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aItemMap.add(map);

        while (cur.moveToNext()) {
            String title = m_db.get_data(cur, "ITEM_NAME");
            if (m_multi_choice_mode.equals("M")) {
                // In multi mode items of several categories share one list, so the category name
                // is prefixed to keep titles distinct.
                title = m_db.get_data(cur, "CAT_NAME") + ": " + title;
            }
            String sn = m_db.get_data(cur, "SN");
            String is_active = m_db.get_data(cur, "IS_ACTIVE");

            map = new HashMap<>();
            if (is_active.equals("S")) {
                title += " (" + getString(R.string.suspend) + ")";
            }
            map.put("TITLE", title);
            map.put("SN", sn);

            // An empty stored item id, or "all" already chosen, marks every row selected and
            // appends its sn, so the selected list can hold repeats; only contains() is used on
            // it.
            if (m_pre_item_id.equals("") || aItemMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aItemMapSelected.add(sn);
            } else {
                if (!aItemMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aItemMapSelected.add(sn);
                }
            }
            aItemMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        msItem = findViewById(R.id.spItem);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msItem.set_config(m_config);

        msItem.set_map(aItemMap, aItemMapSelected, mySpinnerListener);

        // The normal font colour means "all"; blue shows that a narrower item filter is in force.
        if (is_selected) {
            set_btn_color(btnItem, R.color.font);
        } else {
            set_btn_color(btnItem, R.color.font_blue);
        }
    }

    private List<Map<String, String>> aAccMap = new ArrayList<>();

    /**
     * Rebuilds the account list with balance, currency and card owner in each title, and stops the
     * screen when no active account exists.
     */
    private void fill_acc() {
        // m_fail is static, so once an empty account list has been detected, every later fill of
        // this class returns early for as long as the process lives.
        if (m_fail) {
            return;
        }

        boolean is_selected = false;

        // The listener is detached while the list is rebuilt so repopulating does not fire
        // spListener; it is reattached once set_map has run.
        spAcc.setOnItemSelectedListener(null);

        String lang = my.get_lang_idx();
        sql = "select a.* ";
        if (my.is_show_cury) {
            sql += ", b.MAP_NAME_" + lang + " MAP_NAME ";
        }
        sql += "from ACM_INFO a ";
        if (my.is_show_cury) {
            sql += ", APP_MAP b ";
        }
        sql += "where 1=1 ";

        sql += "and a.is_active = 'T' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";

        if (my.is_show_cury) {
            sql += "and a.acc_cury = b.map_val ";
            sql += "and b.is_active = 'T' ";
            sql += "and b.map_id = 'ACM.ACC_CURY' ";
        }

        sql += "order by ";
        if (my.get_conf("is_acc_order", "").equals("T")) {
            sql += " a.acc_order, a.acc_name ";
        } else {
            sql += " a.acc_type, a.acc_name ";
        }
        Cursor cur = m_db.mydb_query(sql);

        aAccMap.clear();
        Map<String, String> map = new HashMap<>();
        int title_id = R.string.all;
        map.put("TITLE", getString(title_id));
        map.put("SN", "%");

        // Quotes are stripped so a stored list such as "'3','7'" becomes "3,7" and the split below
        // yields bare sns that match the SN column.
        m_pre_acc_id = m_pre_acc_id.replaceAll("'", "");

        if (m_pre_acc_id.contains("%") || aAccMapSelected.contains("%")) {
            aAccMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_acc_id.equals("")) {
                String[] a_sn;
                if (m_pre_acc_id.contains(",")) {
                    a_sn = m_pre_acc_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_acc_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aAccMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aAccMapSelected.contains("%") && m_pre_acc_id.equals("")) {
                    if (!m_pre_acc_id.equals("")) {
                        aAccMapSelected.add("%");
                        map.put("SELECTED", "T");
                        is_selected = true;
                    } else {
                        map.put("SELECTED", "F");
                    }
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aAccMap.add(map);

        while (cur.moveToNext()) {
            String bank_mny = m_db.get_data(cur, "BANK_MNY");
            String sn = m_db.get_data(cur, "SN");
            if (bank_mny == null || bank_mny.equals("")) {
                bank_mny = "0";
            }
            String cury = m_db.get_data(cur, "MAP_NAME");
            // Commas are removed before parsing, so "1,234.5" parses as 1234.5. Missing or empty
            // balances were set to "0" above; any other non-numeric text would make parseDouble
            // throw.
            bank_mny = my.my_num_fmt(Double.parseDouble(bank_mny.replaceAll(",", "").replaceAll("$", "")));
            String card_owner = m_db.get_data(cur, "CARD_OWNER");

            String title = "" + m_db.get_data(cur, "ACC_NAME");
            title += " " + bank_mny;
            if (!cury.equals("") && my.is_show_cury) {
                title += " @ " + cury;
            }
            if (!card_owner.equals("")) {
                title += " (" + card_owner + ")";
            }

            map = new HashMap<String, String>();
            map.put("TITLE", title);
            map.put("SN", sn);

            // Unlike items and projects, an empty stored id here leaves every account row
            // unselected rather than selecting all of them.
            if (m_pre_acc_id.equals("")) {
                map.put("SELECTED", "F");
            } else if (aAccMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aAccMapSelected.add(sn);
            } else {
                if (!aAccMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aAccMapSelected.add(sn);
                }
            }
            aAccMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        // without any account the query screen cannot be used
        if (cur.getCount() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.app_name));
            int msg_id = R.string.add_acc;
            dialog.setMessage(getString(msg_id));
            int btn_txt_id = R.string.close;
            dialog.setPositiveButton(getString(btn_txt_id), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            // Not cancelable, so the only way out is the close button, which leaves the screen.
            dialog.setCancelable(false);
            dialog.show();
            m_fail = true;
        }

        msAcc = findViewById(R.id.spAcc);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msAcc.set_config(m_config);

        msAcc.set_map(aAccMap, aAccMapSelected, mySpinnerListener);

        spAcc.setOnItemSelectedListener(spListener);

        if (is_selected) {
            set_btn_color(btnAcc, R.color.font);
        } else {
            set_btn_color(btnAcc, R.color.font_blue);
        }
    }

    /**
     * Same list as fill_acc, kept for the second account spinner with its own selection state.
     */
    private void fill_acc_in() {
        if (m_fail) {
            return;
        }

        boolean is_selected = false;

        spAccIn.setOnItemSelectedListener(null);

        String lang = my.get_lang_idx();
        sql = "select a.* ";
        if (my.is_show_cury) {
            sql += ", b.MAP_NAME_" + lang + " MAP_NAME ";
        }
        sql += "from ACM_INFO a ";
        if (my.is_show_cury) {
            sql += ", APP_MAP b ";
        }
        sql += "where 1=1 ";

        sql += "and a.is_active = 'T' ";
        sql += "and a.upd_usn = '" + my.g_usn + "' ";

        if (my.is_show_cury) {
            sql += "and a.acc_cury = b.map_val ";
            sql += "and b.is_active = 'T' ";
            sql += "and b.map_id = 'ACM.ACC_CURY' ";
        }

        sql += "order by ";
        if (my.get_conf("is_acc_order", "").equals("T")) {
            sql += " a.acc_order, a.acc_name ";
        } else {
            sql += " a.acc_type, a.acc_name ";
        }
        Cursor cur = m_db.mydb_query(sql);

        aAccInMap.clear();
        Map<String, String> map = new HashMap<>();
        int title_id = R.string.all;
        map.put("TITLE", getString(title_id));
        map.put("SN", "%");

        m_pre_acc_in_id = m_pre_acc_in_id.replaceAll("'", "");

        if (m_pre_acc_in_id.contains("%") || aAccInMapSelected.contains("%")) {
            aAccInMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_acc_in_id.equals("")) {
                String[] a_sn;
                if (m_pre_acc_in_id.contains(",")) {
                    a_sn = m_pre_acc_in_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_acc_in_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aAccInMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aAccInMapSelected.contains("%") && m_pre_acc_in_id.equals("")) {
                    if (!m_pre_acc_in_id.equals("")) {
                        aAccInMapSelected.add("%");
                        map.put("SELECTED", "T");
                        is_selected = true;
                    } else {
                        map.put("SELECTED", "F");
                    }
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aAccInMap.add(map);
        while (cur.moveToNext()) {
            String bank_mny = m_db.get_data(cur, "BANK_MNY");
            String sn = m_db.get_data(cur, "SN");
            if (bank_mny == null || bank_mny.equals("")) {
                bank_mny = "0";
            }
            String cury = m_db.get_data(cur, "MAP_NAME");
            bank_mny = my.my_num_fmt(Double.parseDouble(bank_mny.replaceAll(",", "").replaceAll("$", "")));
            String card_owner = m_db.get_data(cur, "CARD_OWNER");

            String title = "" + m_db.get_data(cur, "ACC_NAME");
            title += " " + bank_mny;
            if (!cury.equals("") && my.is_show_cury) {
                title += " @ " + cury;
            }
            if (!card_owner.equals("")) {
                title += " (" + card_owner + ")";
            }

            map = new HashMap<String, String>();
            map.put("TITLE", title);
            map.put("SN", sn);

            if (m_pre_acc_in_id.equals("")) {
                map.put("SELECTED", "F");
            } else if (aAccInMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aAccInMapSelected.add(sn);
            } else {
                if (!aAccInMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aAccInMapSelected.add(sn);
                }
            }
            aAccInMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        msAccIn = findViewById(R.id.spAccIn);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msAccIn.set_config(m_config);

        msAccIn.set_map(aAccInMap, aAccInMapSelected, mySpinnerListener);

        spAccIn.setOnItemSelectedListener(spListener);

        if (is_selected) {
            set_btn_color(btnAccIn, R.color.font);
        } else {
            set_btn_color(btnAccIn, R.color.font_blue);
        }
    }

    private List<Map<String, String>> aProjectMap = new ArrayList<>();

    /**
     * Rebuilds the project list from the P_PROJECT map values, including suspended ones marked as
     * such.
     */
    private void fill_project() {
        boolean is_selected = false;

        // DISTINCT because the same project value may be stored in several rows; the value serves
        // as both title and sn.
        sql = "select distinct a.MAP_VAL SN, IS_ACTIVE ";
        sql += "from APP_MAP a ";
        sql += "where 1=1 ";
        sql += "and is_active in ('S', 'T') ";
        // upper() makes the map_id match regardless of its stored case.
        sql += "and upper(map_id) = 'P_PROJECT' ";
        // 'T' sorts after 'S', so descending order lists active projects before suspended ones.
        sql += "order by is_active desc, map_val ";
        Cursor cur = m_db.mydb_query(sql);

        aProjectMap.clear();

        Map<String, String> map = new HashMap<>();
        map.put("TITLE", getString(R.string.all));
        map.put("SN", "%");

        if (m_pre_project_id.contains("%") || aProjectMapSelected.contains("%")) {
            aProjectMapSelected.add("%");
            map.put("SELECTED", "T");
            is_selected = true;
        } else {
            if (!m_pre_project_id.equals("")) {
                String[] a_sn;
                if (m_pre_project_id.contains(",")) {
                    a_sn = m_pre_project_id.split(",");
                } else {
                    a_sn = new String[1];
                    a_sn[0] = m_pre_project_id.trim();
                }
                for (int i = 0; i < a_sn.length; i++) {
                    aProjectMapSelected.add(a_sn[i].trim());
                }
                map.put("SELECTED", "F");
            } else {
                if (aProjectMapSelected.contains("%") && m_pre_project_id.equals("")) {
                    aProjectMapSelected.add("%");
                    map.put("SELECTED", "T");
                } else {
                    map.put("SELECTED", "F");
                }
            }
        }
        aProjectMap.add(map);

        while (cur.moveToNext()) {
            String title = m_db.get_data(cur, "SN");
            String is_active = m_db.get_data(cur, "IS_ACTIVE");

            if (is_active.equals("S")) {
                title += " (" + getString(R.string.suspend) + ")";
            }

            map = new HashMap<>();
            map.put("TITLE", title);
            String sn = m_db.get_data(cur, "SN");
            map.put("SN", sn);

            if (m_pre_project_id.equals("") || aProjectMapSelected.contains("%")) {
                map.put("SELECTED", "T");
                aProjectMapSelected.add(sn);
            } else {
                if (!aProjectMapSelected.contains(sn)) {
                    map.put("SELECTED", "F");
                } else {
                    map.put("SELECTED", "T");
                    aProjectMapSelected.add(sn);
                }
            }
            aProjectMap.add(map);
        }
        m_db.mydb_close_cursor(cur);

        msProject = findViewById(R.id.spProject);

        Map m_config = new HashMap<String, String>();
        m_config.put("TYPE", m_multi_choice_mode);
        msProject.set_config(m_config);

        msProject.set_map(aProjectMap, aProjectMapSelected, mySpinnerListener);

        if (is_selected) {
            set_btn_color(btnProject, R.color.font);
        } else {
            set_btn_color(btnProject, R.color.font_blue);
        }
    }

    private void set_btn_color(Button btn, int color_id) {
        btn.setTextColor(getResources().getColor(color_id));
    }

    /**
     * Resets every filter to "all" and the date range to the current month, then reloads the data.
     */
    private void clear_query() {
        // Stored P_ variables are wiped first so the defaults written to m_map below are not
        // overwritten by old values.
        clear_sys_vars();
        txtQuery.setText("");
        spSum.setSelection(0, false);
        spType.setSelection(0, false);
        spCat.setSelection(0, false);
        spAcc.setSelection(0, false);
        spAccIn.setSelection(0, false);
        spGroupType.setSelection(0, false);
        m_map.put("p_query", "");
        m_map.put("p_acc_id", "%");
        m_map.put("p_acc_in_id", "%");
        m_map.put("p_cat_id", "%");
        m_map.put("p_item_id", "%");
        m_pre_acc_id = "%";
        m_pre_acc_in_id = "%";
        m_pre_cat_id = "%";
        m_pre_item_id = "%";
        m_pre_project_id = "%";
        // The selected lists must be emptied before the fill calls, because each fill reads them
        // to decide which rows are marked.
        aCatMapSelected.clear();
        aItemMapSelected.clear();
        aAccMapSelected.clear();
        aAccInMapSelected.clear();
        aProjectMapSelected.clear();

        if (m_is_project) {
            fill_project();
        }
        fill_acc();
        // Only these two modes have a second account spinner to refill.
        if (m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM")) {
            fill_acc_in();
        }
        // fill_cat runs before catSelected, which reads the category spinner to build the item
        // list.
        fill_cat();
        catSelected();

        cbDate.setChecked(true);

        Calendar c = Calendar.getInstance();
        m_date_s = my.my_date_first(Calendar.getInstance());
        m_date_e = my.my_date_last(Calendar.getInstance());
        tvDateS.setText(m_date_s);
        tvDateE.setText(m_date_e);
        m_year_s = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero based, so March is 2.
        m_month_s = c.get(Calendar.MONTH);
        m_day_s = c.getActualMinimum(Calendar.DAY_OF_MONTH);

        m_year_e = c.get(Calendar.YEAR);
        m_month_e = c.get(Calendar.MONTH);
        // The last day of the current month, e.g. 29 for February 2024 or 30 for April.
        m_day_e = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        fill_date();

        // In chart mode this screen starts with the second sum option instead of the first.
        if (m_app_id.equals("ERM_DATA")) {
            if (btnChart.isChecked()) {
                spSum.setSelection(1, false);
            }
        }

        // Runs last so the data is loaded with every control already reset.
        init_data(true);
    }

    /**
     * Blanks each stored P_ variable in m_map, then deletes those rows for the current user.
     */
    private void clear_sys_vars() {
        sql = "select * from SYS_INFO ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' and upd_usn = '" + my.g_usn + "' ";
        // In LIKE the underscore matches any single character, so this matches every name of two
        // or more characters starting with P; SQLite's LIKE also ignores ASCII case.
        sql += "and var_name like 'P_%' ";
        Cursor cur = m_db.mydb_query(sql);
        while (cur.moveToNext()) {
            // Lowercased so the names line up with m_map keys such as "p_query".
            String sys_var_name = m_db.get_data(cur, "VAR_NAME").toLowerCase();
            m_map.put(sys_var_name, "");
        }
        m_db.mydb_close_cursor(cur);

        // The delete is not limited to active rows, so inactive P_ rows of this user are removed
        // too.
        sql = "delete from SYS_INFO ";
        sql += "where var_name like 'P_%' ";
        sql += "and upd_usn = '" + my.g_usn + "' ";
        m_db.mydb_exec(sql);
    }

    /**
     * Expands or collapses every group to match the toggle.
     */
    private void toggle_lv() {
        boolean is_expand = btnToggleLV.isChecked();
        for (int i = 0; i < m_groups.size(); i++) {
            if (is_expand) {
                elvData.expandGroup(i);
            } else {
                elvData.collapseGroup(i);
            }
            // the group of the current category always stays expanded
            if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM")) {
                // Groups without an SN key are never forced open.
                if (m_groups.get(i).containsKey("SN") && m_groups.get(i).get("SN").equals(String.valueOf(m_cat_id))) {
                    elvData.expandGroup(i);
                }
            }

        }
    }
    
	private boolean m_is_btns = true;

	// shows or hides the query controls according to the settings and the current app
	private void toggle_query() {
		// vis is the shared visibility for the advanced-query rows. Later blocks overwrite earlier
		// ones, so the order of the blocks below decides the final state.
		int vis = btnAdvQuery.isChecked() ? View.VISIBLE : View.GONE;
  	
		if (my.get_conf("is_btn_chart", "T").equals("F")
			)
			btnChart.setVisibility(View.GONE);
		else
			btnChart.setVisibility(View.VISIBLE);
		if (my.get_conf("is_btn_query", "T").equals("F"))
			btnQuery.setVisibility(View.GONE);
		else
			btnQuery.setVisibility(View.VISIBLE);
		if (my.get_conf("is_btn_cal", "T").equals("F"))
			findViewById(R.id.btnCalculator).setVisibility(View.GONE);
		else
			findViewById(R.id.btnCalculator).setVisibility(View.VISIBLE);

		if (my.get_conf("is_btn_adv_query", "T").equals("F"))
			btnAdvQuery.setVisibility(View.GONE);
		else
			btnAdvQuery.setVisibility(View.VISIBLE);		
		
		if (my.get_conf("is_btn_toggle", "T").equals("F") ||
				btnChart.isChecked()) 
			btnToggleLV.setVisibility(View.GONE);
		else
			btnToggleLV.setVisibility(View.VISIBLE);		
		
		if (my.get_conf("is_btn_sort", "T").equals("F")
				) 
			btnSort.setVisibility(View.GONE);
		else
			btnSort.setVisibility(View.VISIBLE);		
		
		if (my.get_conf("is_btn_card", "T").equals("F"))
			btnToggleCard.setVisibility(View.GONE);
		else
			btnToggleCard.setVisibility(View.VISIBLE);
		
		if (my.get_conf("is_btn_sum", "T").equals("F"))
			btnToggleSum.setVisibility(View.GONE);
		else
			btnToggleSum.setVisibility(View.VISIBLE);		
		
		// When the setting is on but the template is "P" or the app is not ERM_DATA or ERM_ACM,
		// the calendar toggle's visibility is left as it was.
		if (my.get_conf("is_btn_cald", "T").equals("F"))
			btnToggleCald.setVisibility(View.GONE);
		else
			if (!m_template.equals("P")) {
				if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM"))
					btnToggleCald.setVisibility(View.VISIBLE);
			}
		
		findViewById(R.id.svAdvQuery).setVisibility(vis);
		findViewById(R.id.lShowType).setVisibility(vis);
		spShowType.setVisibility(vis);
		
		if (m_template.equals("P")) {
			findViewById(R.id.lSum).setVisibility(View.GONE);
			spSum.setVisibility(View.GONE);
			findViewById(R.id.btnSum).setVisibility(View.GONE);
			btnChart.setVisibility(View.GONE);
			tvDateS.setVisibility(View.GONE);
			tvDateE.setVisibility(View.GONE);
			btnDate.setVisibility(View.GONE);
			btnLast.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			cbDate.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.lSum).setVisibility(vis);
			spSum.setVisibility(vis);
			findViewById(R.id.btnSum).setVisibility(View.VISIBLE);
			btnChart.setVisibility(View.VISIBLE);
			btnDate.setVisibility(View.VISIBLE);
			btnLast.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			cbDate.setVisibility(View.VISIBLE);
			tvDateS.setVisibility(View.VISIBLE);
			tvDateE.setVisibility(View.VISIBLE);
		}

		if (m_app_id.equals("ERM_DATA")
			) {
			findViewById(R.id.lAcc).setVisibility(vis);
			spAcc.setVisibility(vis);
			findViewById(R.id.lAccIn).setVisibility(View.GONE);
			spAccIn.setVisibility(View.GONE);
			btnAcc.setVisibility(View.VISIBLE);
			btnAccIn.setVisibility(View.GONE);
			
			btnCat.setVisibility(View.VISIBLE);
			btnItem.setVisibility(View.VISIBLE);
			spCat.setVisibility(vis);
			spItem.setVisibility(vis);

			if (m_template.equals("P")) {
				findViewById(R.id.lSum).setVisibility(View.GONE);
				spSum.setVisibility(View.GONE);
				findViewById(R.id.btnSum).setVisibility(View.GONE);
				btnChart.setVisibility(View.GONE);
				tvDateS.setVisibility(View.GONE);
				tvDateE.setVisibility(View.GONE);
				btnDate.setVisibility(View.GONE);
				btnLast.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
				cbDate.setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.lSum).setVisibility(vis);
				spSum.setVisibility(vis);
				findViewById(R.id.btnSum).setVisibility(View.VISIBLE);
				btnChart.setVisibility(View.VISIBLE);
				btnDate.setVisibility(View.VISIBLE);
				btnLast.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				cbDate.setVisibility(View.VISIBLE);
				tvDateS.setVisibility(View.VISIBLE);
				tvDateE.setVisibility(View.VISIBLE);
			}

			findViewById(R.id.lType).setVisibility(vis);
			spType.setVisibility(vis);
			findViewById(R.id.btnType).setVisibility(View.VISIBLE);
			if (btnChart.isChecked()) {
				// From here on vis stays GONE while the chart is shown, so the show-type,
				// group-type, currency and project rows further down are hidden for ERM_DATA even
				// with the advanced query open.
				vis = View.GONE;
				btnChartClick.setVisibility(View.VISIBLE);
			}
			else
				btnChartClick.setVisibility(View.GONE);
			
			findViewById(R.id.lShowType).setVisibility(vis);
			spShowType.setVisibility(vis);
            findViewById(R.id.lGroupType).setVisibility(vis);
            spGroupType.setVisibility(vis);
            findViewById(R.id.btnGroup).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.lSum).setVisibility(View.GONE);
			findViewById(R.id.lType).setVisibility(View.GONE);
			spSum.setVisibility(View.GONE);
			findViewById(R.id.btnSum).setVisibility(View.GONE);
			spType.setVisibility(View.GONE);
			findViewById(R.id.btnType).setVisibility(View.GONE);
			btnCat.setVisibility(View.GONE);
			btnItem.setVisibility(View.GONE);
			spCat.setVisibility(View.GONE);
			spItem.setVisibility(View.GONE);
			btnChart.setVisibility(View.GONE);
			btnChartClick.setVisibility(View.GONE);
			
			if (m_app_id.equals("ERM_ACM")
					|| m_app_id.equals("ACM_DATA")
					) {
				findViewById(R.id.lAcc).setVisibility(vis);
				spAcc.setVisibility(vis);
				findViewById(R.id.lAccIn).setVisibility(vis);
				spAccIn.setVisibility(vis);
				btnAcc.setVisibility(View.VISIBLE);
				btnAccIn.setVisibility(View.VISIBLE);
				
				if (m_app_id.equals("ERM_ACM")) {
                    findViewById(R.id.lGroupType).setVisibility(vis);
                    spGroupType.setVisibility(vis);
                    findViewById(R.id.btnGroup).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.lGroupType).setVisibility(View.GONE);
                    spGroupType.setVisibility(View.GONE);
                    findViewById(R.id.btnGroup).setVisibility(View.GONE);
                }

			}
			else {
				if (m_app_id.equals("ACM_INFO")) {
					findViewById(R.id.lAcc).setVisibility(View.VISIBLE);
					spAcc.setVisibility(View.VISIBLE);
					btnAcc.setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.lAcc).setVisibility(View.GONE);
					spAcc.setVisibility(View.GONE);
					btnAcc.setVisibility(View.GONE);
				}
				findViewById(R.id.lAccIn).setVisibility(View.GONE);
				spAccIn.setVisibility(View.GONE);
				btnAccIn.setVisibility(View.GONE);
				findViewById(R.id.lGroupType).setVisibility(View.GONE);
				spGroupType.setVisibility(View.GONE);
				findViewById(R.id.btnGroup).setVisibility(View.GONE);
			}
		}

		// These settings apps have no date range, so all date controls are hidden for them.
		if (m_app_id.equals("APP_CAT")
				|| m_app_id.equals("APP_ITEM")
				|| m_app_id.equals("APP_FIELD")
				|| m_app_id.equals("APP_CURY")
				|| m_app_id.equals("APP_MAP")) {
			tvDateS.setVisibility(View.GONE);
			tvDateE.setVisibility(View.GONE);
			btnDate.setVisibility(View.GONE);
			btnLast.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			cbDate.setVisibility(View.GONE);
		}
		
		if (m_app_id.equals("ACM_INFO")) {
			tvDateS.setVisibility(View.GONE);
			tvDateE.setVisibility(View.GONE);
			cbDate.setVisibility(View.GONE);
			// ACM_INFO hides the date checkbox but forces it checked.
			cbDate.setChecked(true);
			findViewById(R.id.lCury).setVisibility(vis);
			findViewById(R.id.spCury).setVisibility(vis);		
			findViewById(R.id.lCuryAcc).setVisibility(vis);
			findViewById(R.id.spCuryAcc).setVisibility(vis);		
			findViewById(R.id.btnCury).setVisibility(View.VISIBLE);
			findViewById(R.id.btnCuryAcc).setVisibility(View.VISIBLE);
		}
		else if (m_app_id.equals("ERM_DATA")
				|| m_app_id.equals("ERM_ACM")
				|| m_app_id.equals("APP_CURY")
				) {
			if (m_template.equals("P")) {
				spCury.setVisibility(View.GONE);
				findViewById(R.id.lCury).setVisibility(View.GONE);
				findViewById(R.id.btnCury).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.lCury).setVisibility(vis);
				findViewById(R.id.btnCury).setVisibility(View.VISIBLE);
				findViewById(R.id.spCury).setVisibility(vis);
			}
			
			findViewById(R.id.lCuryAcc).setVisibility(View.GONE);
			findViewById(R.id.spCuryAcc).setVisibility(View.GONE);	
			findViewById(R.id.btnCuryAcc).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.lCury).setVisibility(View.GONE);
			findViewById(R.id.spCury).setVisibility(View.GONE);		
			findViewById(R.id.lCuryAcc).setVisibility(View.GONE);
			findViewById(R.id.spCuryAcc).setVisibility(View.GONE);		
			findViewById(R.id.btnCury).setVisibility(View.GONE);
			findViewById(R.id.btnCuryAcc).setVisibility(View.GONE);
		}
		
		if (m_app_id.equals("APP_STOCK")) {
			findViewById(R.id.lStock).setVisibility(vis);
			findViewById(R.id.spStock).setVisibility(vis);
			findViewById(R.id.btnStockStatus).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.lStock).setVisibility(View.GONE);
			findViewById(R.id.spStock).setVisibility(View.GONE);
			findViewById(R.id.btnStockStatus).setVisibility(View.GONE);
		}
		
		if (m_app_id.equals("APP_CAT")
				|| m_app_id.equals("APP_ITEM")) {
			findViewById(R.id.lCatApp).setVisibility(vis);
			findViewById(R.id.spCatApp).setVisibility(vis);
		}
		else {
			findViewById(R.id.lCatApp).setVisibility(View.GONE);
			findViewById(R.id.spCatApp).setVisibility(View.GONE);
		}
		
		// This overrides the is_btn_card and is_btn_sum settings applied above: card and sum
		// toggles are hidden outside ACM_INFO. The sum toggle also needs is_acm_price set to "T"
		// (default "F"); otherwise it keeps its earlier state.
		if (m_app_id.equals("ACM_INFO")) {
			findViewById(R.id.btnToggleCard).setVisibility(View.VISIBLE);
			if (my.get_conf("is_acm_price", "F").equals("T"))
				findViewById(R.id.btnToggleSum).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.btnToggleCard).setVisibility(View.GONE);
			findViewById(R.id.btnToggleSum).setVisibility(View.GONE);
		}
		
		// The analysis view shows sum and chart again, even where the "P" template block above hid
		// them.
		if (m_app_id.equals("QRY_ANALYSIS")) {
			findViewById(R.id.lAnyItem).setVisibility(vis);
			findViewById(R.id.spAnyItem).setVisibility(vis);
			findViewById(R.id.lSum).setVisibility(vis);
			spSum.setVisibility(vis);
			findViewById(R.id.btnSum).setVisibility(View.VISIBLE);
			
			findViewById(R.id.btnAnyItem).setVisibility(View.VISIBLE);
			btnChart.setVisibility(View.VISIBLE);
			if (btnChart.isChecked()) 
				btnChartClick.setVisibility(View.VISIBLE);
			else
				btnChartClick.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.lAnyItem).setVisibility(View.GONE);
			findViewById(R.id.spAnyItem).setVisibility(View.GONE);
			findViewById(R.id.btnAnyItem).setVisibility(View.GONE);
		}
		
		// The project filter appears only when projects are on and only for the four data apps
		// listed.
		if (m_is_project && (m_app_id.equals("ERM_DATA") ||
				m_app_id.equals("ACM_DATA") ||
					m_app_id.equals("ERM_ACM") ||
					m_app_id.equals("ACM_INFO"))) {
			spProject.setVisibility(vis);
			findViewById(R.id.lProject).setVisibility(vis);
			findViewById(R.id.btnProject).setVisibility(View.VISIBLE);
		}
		else {
			spProject.setVisibility(View.GONE);
			findViewById(R.id.lProject).setVisibility(View.GONE);
			findViewById(R.id.btnProject).setVisibility(View.GONE);
		}
		
		
		// When show type is off, the row is hidden even if an earlier block made it visible.
		if (!m_is_show_type) {
			findViewById(R.id.lShowType).setVisibility(View.GONE);
			spShowType.setVisibility(View.GONE);
		}
		
		if (my.get_conf("is_btn_keyword", "T").equals("F")) {
			txtQuery.setVisibility(View.GONE);
			btnQrySel.setVisibility(View.GONE);
		}
		else { 
			txtQuery.setVisibility(View.VISIBLE);
			btnQrySel.setVisibility(View.VISIBLE);
		}

		// The button strip stays visible if any of its buttons is enabled. For ACM_INFO the card
		// and sum buttons also count.
		m_is_btns = my.get_conf("is_btn_query", "T").equals("T") ||
				my.get_conf("is_btn_cal", "T").equals("T") ||
				my.get_conf("is_btn_adv_query", "T").equals("T") ||
				my.get_conf("is_btn_chart", "T").equals("T") ||
				my.get_conf("is_btn_toggle", "T").equals("T") ||
				my.get_conf("is_btn_sort", "T").equals("T");
		if (m_app_id.equals("ACM_INFO"))
			m_is_btns = m_is_btns ||
				my.get_conf("is_btn_card", "T").equals("T") ||
				my.get_conf("is_btn_sum", "T").equals("T");
		if (m_is_btns)
    	    findViewById(R.id.hsvFav).setVisibility(View.VISIBLE); 
		else
    	    findViewById(R.id.hsvFav).setVisibility(View.GONE);
		
		// Style "2" is applied last so it overrides every earlier rule for the date fields, the
		// list toggle, the card and sum toggles and the sort button.
		if (m_style.equals("2")) {
			cbDate.setVisibility(View.GONE);
			findViewById(R.id.tvDateS).setVisibility(View.GONE);
			findViewById(R.id.tvDateE).setVisibility(View.GONE);
			findViewById(R.id.btnToggleLV).setVisibility(View.GONE);
			findViewById(R.id.btnToggleCard).setVisibility(View.GONE);
			findViewById(R.id.btnToggleSum).setVisibility(View.GONE);
			btnSort.setVisibility(View.GONE);
		}
	}
     
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) { 
		// The search key toggles the advanced query. Returning false leaves the key up event
		// unconsumed.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) { 
			btnAdvQuery.performClick(); 
			return false; 
		} 
		return super.onKeyUp(keyCode, event); 
	} 
 	
	// applies the clicked chart entry as the new query filter and reloads the data
	private void chart_query(String pStart) {
        my.show_progress(query.this, getString(R.string.loading), true);
		String str = my.get_ctrl_val(spSum, "", aSum);
		String ipre_cat_id = "", ipre_item_id = "";
		// m_map is static, so clearing it drops any filter left by another instance. app_id is
		// always forced to ERM_DATA, whatever app is on screen.
		m_map.clear();
		m_map.put("app_id", "ERM_DATA");
		m_map.put("p_acc_id", my.get_ctrl_val(spAcc, "", (String[][]) null));
		m_map.put("p_acc_in_id", my.get_ctrl_val(spAccIn, "", (String[][]) null));
		
		if (str.equals("C")) {
			ipre_item_id = "%";
			sql = "select SN from APP_CAT ";
			sql += "where 1=1 ";
			// Single quotes are doubled so the name stays one SQL literal, e.g. O'Neil becomes
			// O''Neil.
			sql += "and cat_name = '"+pStart.replace("'", "''")+"' ";
			sql += "and upd_usn = '"+my.g_usn+"' ";
			ipre_cat_id = m_db.get_sql_val(sql);
		}
		else if (str.equals("I")) {
			String[] aTmp = pStart.split("/");
			sql = "select c.SN CAT_ID, b.SN ITEM_ID ";
			sql += "from APP_CAT c ";
			sql += ", APP_ITEM b ";
			sql += "where 1=1 ";
			sql += "and b.cat_id = c.sn ";
			sql += "and c.is_active in ('T', 'S') and b.is_active in ('T', 'S') ";
			sql += "and c.cat_name = '"+aTmp[0].replace("'", "''")+"' ";
			sql += "and b.item_name = '"+aTmp[1].replace("'", "''")+"' ";
			sql += "and c.upd_usn = '"+my.g_usn+"' ";
			Cursor c = m_db.mydb_query(sql);
			// If no active category/item pair matches, both ids fall back to "%", so the category
			// and item filters are dropped.
			if (c.moveToFirst()) {
				ipre_cat_id = m_db.get_data(c, "CAT_ID");
				ipre_item_id = m_db.get_data(c, "ITEM_ID");
			}
			else {
				ipre_cat_id = "%";
				ipre_item_id = "%";
			}
			m_db.mydb_close_cursor(c);
		}
		else if (str.equals("M") || str.equals("Y") || str.equals("D")) {
			if (str.equals("D")) {
				// The shape of pStart follows the current range. Within one month it is the day
				// number. Within one year the month is read from its first two characters. Across
				// years it is read as year and month from "yyyy-MM".
				if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) // range within one month
					m_day_e = m_day_s = Integer.parseInt(pStart);
				else if (m_date_s.substring(0, 4).equals(m_date_e.substring(0, 4))) { // range within one year
					m_month_e = m_month_s = Integer.parseInt(pStart.substring(0, 2)) - 1; //zero based
					m_day_e = m_day_s = Integer.parseInt(pStart.substring(3, 4));
				}
				else { // range over several years
					m_year_e = m_year_s = Integer.parseInt(pStart.substring(0, 4));
					m_month_e = m_month_s = Integer.parseInt(pStart.substring(5, 7)) - 1; //zero based
				}
				
				m_date_s = pStart;
				m_date_e = pStart;;
			}
			else if (str.equals("M")) {
				// If the range already lies in one month, the current year and month are kept and
				// pStart's date part is ignored.
				if (!m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {
					m_year_s = m_year_e = Integer.parseInt(pStart.substring(0, 4));
					m_month_s = m_month_e = Integer.parseInt(pStart.substring(5, 7)) - 1; //zero based
				}
				m_day_s = 1;
				// Day 1 keeps the calendar inside the requested month before its last day is
				// looked up.
				Calendar s = Calendar.getInstance();
				s.set(m_year_e, m_month_e, 1);
				// The characters of my_date_last from index 8 onward are parsed as the end day.
				m_day_e = Integer.parseInt(my.my_date_last(s).substring(8)); //1-based
			}
			else if (str.equals("Y")) {
					m_year_e = m_year_s = Integer.parseInt(pStart.substring(0, 4));
					// A year entry widens the range to January through December; months are
					// zero-based, so 11 is December.
					m_month_s = 0;
					m_month_e = 11;
					m_day_s = 1;
				Calendar s = Calendar.getInstance();
				s.set(m_year_e, m_month_e, 1);
				m_day_e = Integer.parseInt(my.my_date_last(s).substring(8)); //1-based
			}

			// The strings are rebuilt from the numeric fields, replacing the values set from
			// pStart above. For example, m_month_s 0 gives "01" and m_day_s 5 gives "05".
			m_date_s = String.format("%04d",m_year_s) + "-" + String.format("%02d",(m_month_s+1)) + "-" + String.format("%02d",m_day_s);
			m_date_e = String.format("%04d",m_year_e) + "-" + String.format("%02d",(m_month_e+1)) + "-" + String.format("%02d",m_day_e);
			tvDateS.setText(m_date_s);
			tvDateE.setText(m_date_e);
			// In the analysis view the category is looked up from the selected item, so the date
			// click keeps that item as the filter.
			if (m_app_id.equals("QRY_ANALYSIS")) {
				String item_id = my.get_ctrl_val(spAnyItem, "", aAnyItem);
				ipre_cat_id = m_db.get_sql_val("select CAT_ID from APP_ITEM where sn = '"+item_id+"' ");
				ipre_item_id = item_id;
			}
			else {
				ipre_cat_id = "%";
				ipre_item_id = "%";
			}
		}
		else if (str.equals("J")) {
			m_pre_project_id = pStart;
			aProjectMapSelected.clear();
			fill_project();
			ipre_cat_id = "%";
			ipre_item_id = "%";
		}
		else {
			txtQuery.setText(pStart);
			ipre_cat_id = "%";
			ipre_item_id = "%";
		}
		m_map.put("p_cat_id", ipre_cat_id);
		m_map.put("p_item_id", ipre_item_id);
		m_pre_cat_id = ipre_cat_id;
		m_pre_item_id = ipre_item_id;
		// The multi-selection lists are cleared only when a specific id was chosen. A "%" result
		// keeps the earlier multi-selection.
		if (!ipre_cat_id.equals("%"))
			aCatMapSelected.clear();
		if (!ipre_item_id.equals("%"))
			aItemMapSelected.clear();
		my.set_ctrl_val(spCat, ipre_cat_id, (String[][]) null);
		my.set_ctrl_val(spItem, ipre_item_id, (String[][]) null);
		// Sum type resets to "0" and the chart is unchecked, so the reload shows the plain list
		// for the new filter.
		fill_sum_type();
		my.set_ctrl_val(spSum, "0", aSum);
		btnChart.setChecked(false);
        btnChart.setTextColor(my.get_color(this, R.color.font));
		init_data(true);
	}
	
	private TableRow add_row(int pBgColor) {
		TableRow tr = new TableRow(this);
		TableRow.LayoutParams lParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, 
				TableRow.LayoutParams.WRAP_CONTENT);				
		tr.setLayoutParams(lParams);
      tr.setBackgroundColor(pBgColor);
      return tr;
	}
	
	/**
	 * Every cell shares tvListener; pId is what lets the listener tell the cells apart.
	 * setTextSize takes scaled pixels, while setHeight takes raw pixels.
	 */
	private TextView add_cell(int pId, String pText) {
	   TextView noTv = new TextView(this);
	   TableRow.LayoutParams lParams = new TableRow.LayoutParams(
	   		TableRow.LayoutParams.WRAP_CONTENT, 
	   		TableRow.LayoutParams.WRAP_CONTENT);
	   noTv.setText(pText);						
	   noTv.setLayoutParams(lParams);
	   noTv.setTextSize(18);
	   noTv.setHeight(40);
	   noTv.setGravity(Gravity.CENTER_VERTICAL);
	   noTv.setTextColor(getResources().getColor(R.color.font));
		noTv.setId(pId);
		noTv.setOnClickListener(tvListener);
		return noTv;
	}
        
	//================
    //get_headers
    private ArrayList<String> get_headers(String app_id) {
    	ArrayList<String> aHdrs = new ArrayList<String>();
    	
		//app hdr
		if ("ERM_DATA".equals(app_id)) {
			String sum_type = my.get_ctrl_val(spSum, "0", aSum);
			if (sum_type.equals("D") || sum_type.equals("W") || sum_type.equals("M") || sum_type.equals("Q") || sum_type.equals("Y")) {
		    	aHdrs.add("No");
		    	aHdrs.add(getString(R.string.date));
		    	aHdrs.add(getString(R.string.expense));
		    	aHdrs.add(getString(R.string.revenue));
		    	aHdrs.add(getString(R.string.balance));
			}
			else if (sum_type.equals("C")) {
		    	aHdrs.add("No");
				aHdrs.add(getString(R.string.catalog));
		    	aHdrs.add(getString(R.string.expense));
		    	aHdrs.add(getString(R.string.revenue));
		    	aHdrs.add(getString(R.string.balance));
			}
			else if (sum_type.equals("I")) {
		    	aHdrs.add("No");
				aHdrs.add(getString(R.string.catalog));
				aHdrs.add(getString(R.string.item));
		    	aHdrs.add(getString(R.string.expense));
		    	aHdrs.add(getString(R.string.revenue));
		    	aHdrs.add(getString(R.string.balance));
			}
			else {
				aHdrs.add(getString(R.string.type));
		    	aHdrs.add(getString(R.string.date));
		    	aHdrs.add(getString(R.string.price));
				aHdrs.add(getString(R.string.catalog));
				aHdrs.add(getString(R.string.item));
				aHdrs.add(getString(R.string.account));
				aHdrs.add(getString(R.string.invoice));
				aHdrs.add(getString(R.string.place));
				aHdrs.add(getString(R.string.store));
				aHdrs.add(getString(R.string.desc));
				aHdrs.add(getString(R.string.project));
				// A full query adds MAX_FIELDS extra headers, formatted as VAL_01, VAL_02 and so
				// on.
				if (m_qry_full.equals("T")) { // full query
					for (int i=1; i<=my.MAX_FIELDS; i++) {
				    	aHdrs.add("VAL_" + String.format("%02d", i));
					}
				}
			}
		}
		// Each app id matches only one of these separate ifs, so the list holds one header set.
		if ("ACM_INFO".equals(app_id)) {
			aHdrs.add(getString(R.string.is_count));
			aHdrs.add(getString(R.string.type));
			aHdrs.add(getString(R.string.account));
			aHdrs.add(getString(R.string.balance));		
			aHdrs.add(getString(R.string.acc_cury));
			aHdrs.add(getString(R.string.owner));
			aHdrs.add(getString(R.string.desc));
		}
		if ("ACM_DATA".equals(app_id)) {
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.src_acc));
			aHdrs.add(getString(R.string.des_acc));
			aHdrs.add(getString(R.string.price));
			aHdrs.add(getString(R.string.mny_proc));
			aHdrs.add(getString(R.string.mny_interest));
			aHdrs.add(getString(R.string.mny_interest_rate));
			aHdrs.add(getString(R.string.desc));
			aHdrs.add(getString(R.string.project));
		}
		if ("APP_CAT".equals(app_id) || "APP_ITEM".equals(app_id)) {
			aHdrs.add(getString(R.string.is_active));
			aHdrs.add(getString(R.string.sort));
			aHdrs.add(getString(R.string.name));
			aHdrs.add(getString(R.string.desc));
		}
		if ("APP_FIELD".equals(app_id)) {
			aHdrs.add(getString(R.string.is_active));
			aHdrs.add(getString(R.string.sort));
			aHdrs.add(getString(R.string.field_name));
			aHdrs.add(getString(R.string.field_title));
			aHdrs.add(getString(R.string.type));
			aHdrs.add(getString(R.string.sum_type));	
			aHdrs.add(getString(R.string.is_detail));
		}
		if ("APP_STOCK".equals(app_id)) {
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.name));
			aHdrs.add(getString(R.string.inv_no));
			aHdrs.add(getString(R.string.inv_qty));
			aHdrs.add(getString(R.string.expense));
			aHdrs.add(getString(R.string.inv_mkt_price));
			aHdrs.add(getString(R.string.inv_cur_price));
			aHdrs.add(getString(R.string.inv_balance));
			aHdrs.add(getString(R.string.desc));
		}
		if ("APP_CURY".equals(app_id)) {
			aHdrs.add(getString(R.string.coin_leaves));
			aHdrs.add(getString(R.string.currency));
			aHdrs.add(getString(R.string.date));
		}
		if ("APP_MAP".equals(app_id)) {
			aHdrs.add(getString(R.string.freq));
			aHdrs.add(getString(R.string.freq_n));
			aHdrs.add(getString(R.string.end_date));
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.place));
			aHdrs.add(getString(R.string.store));
			aHdrs.add(getString(R.string.desc));
		}
				
		if ("ERM_ACM".equals(app_id)) {
			aHdrs.add(getString(R.string.type));
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.account));
			aHdrs.add(getString(R.string.out_price));

			// The account header appears twice, once for the outgoing side and once for the
			// incoming side.
			aHdrs.add(getString(R.string.account));
			aHdrs.add(getString(R.string.in_price));
		
			aHdrs.add(getString(R.string.place));
			aHdrs.add(getString(R.string.store));
			aHdrs.add(getString(R.string.desc));
			aHdrs.add(getString(R.string.project));

			for (int i=1; i<=my.MAX_FIELDS; i++) {
		    	aHdrs.add("VAL_" + String.format("%02d", i));
			}
		}
    	return aHdrs;
    }
	
	private void export_data() {
		my.show_progress(query.this, getString(R.string.loading), true);
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				do_export_data();
			}
		};
		
		Handler ha = new Handler();
		// The 50 ms delay lets the progress dialog appear before the export runs on this same
		// thread.
		ha.postDelayed(runnable, 50);
	}
	
	private void do_export_data() {
    	m_app_id = my.get_map_val(m_map, "app_id", "");
    	// The sn, cat_id and item_id map values must be integer strings, or parseInt throws here,
    	// outside the try.
    	m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));

    	m_cat_id = Integer.parseInt(my.get_map_val(m_map, "cat_id", "0"));
    	m_item_id = Integer.parseInt(my.get_map_val(m_map, "item_id", "0"));
		
	    String sum_type = my.get_ctrl_val(spSum, "0", aSum);
		
		//======
		String lang_idx = my.get_lang_idx();
		// BIG5 is the default for any language index other than "01" or "03".
		String csv_charset = "BIG5"; //big5
		if (lang_idx.equals("01")) {
			csv_charset = "UTF-8"; //utf-8
		}
		else if (lang_idx.equals("03")) {
			csv_charset = "GBK"; //GBK
		}
		
		FileOutputStream fos = null;
		String file_path = my.EXP_PATH + m_app_id + "." + my.my_datetime_cur("yyyyMMddkkmmss") + ".csv";

		File out_file = new File(file_path);
		File out_dir = new File(out_file.getParent());
		if (!out_dir.exists()) {
			// mkdir creates only the last directory level, so the parent of EXP_PATH must already
			// exist.
			out_dir.mkdir();
		}
		
		try {
			fos = new FileOutputStream(file_path);

	    	ArrayList<String> aHdrs = get_headers(m_app_id);
			// Sum type "0" means raw records; any other value asks for summary fields.
			String fg_type = (sum_type.equals("0") ? "raw" : "sum");
	    	ArrayList<String> aFlds = my.get_fields(m_app_id, sum_type, fg_type, "");
	    	
			sql = get_sql(m_app_id, "");
			// The list query sorts newest first; the export writes dates in ascending order.
			sql = sql.replaceAll("MNY_DATE desc", "MNY_DATE");
			Cursor cursor = m_db.mydb_query(sql);
			
			if (m_style.equals("0")) { // simple view
				if (m_app_id.equals("APP_ITEM")) {
					// Data column j of aFlds is written under header j-1, because field 0 is never
					// exported.
					aFlds.remove(1);
					aHdrs.remove(0);

					// After these swaps, the catalog name fills column 1 under a catalog header,
					// and header 2 becomes the item header.
					aFlds.add(1, "CAT_NAME");
					aHdrs.add(0, getString(R.string.catalog));
			    	aHdrs.set(2, getString(R.string.item));
				}
			}
			
			//header
			for (int i=0; i<aHdrs.size(); i++) {
				String fld_val = aHdrs.get(i);
				if (i<aHdrs.size()-1)
					fld_val += ",";
				
				fos.write(fld_val.getBytes(csv_charset));
			}
			
			//erm_data
			if (m_app_id.equals("ERM_DATA") && sum_type.equals("0")) {
				// A full query already holds the VAL headers, so they are appended here only when
				// they are missing.
				if (!aHdrs.contains("VAL_01")) {
					for (int i=1; i<=my.MAX_FIELDS; i++) {
						fos.write(("," + "VAL_" + String.format("%02d", i)).getBytes(csv_charset));
					}
				}
			}
			fos.write("\n".getBytes(csv_charset));

			//data
			int rec_no = 0;
			double total_out, total_in, total_bal;
        	total_out = total_in = total_bal = 0;
			while (cursor.moveToNext()) {
				String cat_type = m_db.get_data(cursor, "CAT_TYPE");
				
				// Summary rows get a running number for the "No" column, since their headers start
				// with it.
				if (m_app_id.equals("ERM_DATA") && !sum_type.equals("0")) {
					rec_no++;					
					fos.write((Integer.toString(rec_no) + ",").getBytes(csv_charset));
				}

				// Starting at 1 skips field 0, which has no header.
				for (int j=1; j<aFlds.size(); j++) {
					String fld_name = aFlds.get(j);
					String fld_val = m_db.get_data(cursor, fld_name);
					
					if (fld_name.startsWith("KEY") && fld_val.equals("")) {
						continue;
					}
					
					// Line breaks become spaces and commas become semicolons, so each value stays
					// one CSV cell and each record stays one line.
					fld_val = fld_val.replaceAll("\n", " ");
					fld_val = fld_val.replaceAll("\r", " ");
					fld_val = fld_val.replaceAll(",", ";");
					if ("MNY_DATE".equals(fld_name)) {
						// Only the first 10 characters are kept; a shorter value throws and the
						// whole export fails.
						fld_val = fld_val.substring(0, 10);
					}
					
					if ("MNY_PRICE".equals(fld_name)) {
						String a_val = fld_val;
						if (a_val.equals("")) a_val = "0";
						
						double mny_price = Double.parseDouble(a_val.replaceAll(",", ""));
						// Cat type "0" is an expense. For example, an expense of 100 and a revenue
						// of 250 give total_out -100, total_in 250 and total_bal 150.
						if ("0".equals(cat_type)) {
							total_out -= mny_price;
							total_bal -= mny_price;
						}
						else {
							total_in += mny_price;
							total_bal += mny_price;
						}
					
						fld_val = my.my_num_fmt(mny_price).replaceAll(",", "");
						
						//add '-' for Expense
						if ("0".equals(cat_type) && !fld_val.equals("0")) {
							if (!fld_val.substring(0, 1).equals("-")) {
								fld_val = "-" + fld_val; 
							}
							else {
								fld_val = fld_val.substring(1); 
							}
						}
						Double.valueOf(Double.parseDouble(fld_val.replace(",", "")));
					}
					if ("BANK_MNY".equals(fld_name)) {
						String a_val = fld_val;
						if (a_val.equals("")) a_val = "0";
						
						double mny_price = Double.parseDouble(a_val.replaceAll(",", ""));
					
						fld_val = my.my_num_fmt(mny_price).replaceAll(",", "");
						
						//for acc_info
						if (m_app_id.equals("ACM_INFO") && m_db.get_data(cursor, "IS_COUNT").equals("T")) {
							total_bal += mny_price;
							if (mny_price > 0) total_in += mny_price;
							else total_out += mny_price;
						}
					}

					if (m_app_id.equals("ERM_DATA") && "CAT_TYPE".equals(fld_name)) {
						if ("0".equals(fld_val)) fld_val = getString(R.string.expense);
						if ("1".equals(fld_val)) fld_val = getString(R.string.revenue);
					}

					if (m_app_id.equals("ERM_ACM") && "A_TYPE".equals(fld_name)) {
						// The type name is matched without regard to case.
						if ("ACM_DATA".toLowerCase().equals(fld_val.toLowerCase())) fld_val = getString(R.string.acm_data);
						if ("ERM_DATA".toLowerCase().equals(fld_val.toLowerCase())) fld_val = getString(R.string.erm_data);
					}
					
					if (j<aFlds.size()-1) fld_val += ",";// line split
					fos.write(fld_val.getBytes(csv_charset));
				}
				
				//erm_data
				if (m_app_id.equals("ERM_DATA") && sum_type.equals("0")) {
					// Raw ERM_DATA rows always end with all MAX_FIELDS VAL columns, in order, even
					// when they are empty.
					for (int j=1; j<=my.MAX_FIELDS; j++) {		
						String fld_name = "VAL_" + String.format("%02d", j);
			    		String fld_val = m_db.get_data(cursor, fld_name);
			    		
			            if (j<my.MAX_FIELDS) fld_val += ",";// line split
						fos.write(fld_val.getBytes(csv_charset));
					}
				}

				fos.write("\n".getBytes(csv_charset));
			}
			m_db.mydb_close_cursor(cursor);
			
			//total subtotal
			if (sum_type.equals("0") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO"))) {
				for (int k=0; k<aHdrs.size(); k++) {
					String fld_val = "";
					if (k==0) fld_val = getString(R.string.total);
					if (k==1) fld_val = Double.toString(total_in);
					if (k==2) fld_val = Double.toString(total_out);
					if (k==3) fld_val = Double.toString(total_bal);
					if (k<aHdrs.size()-1) {
						fld_val += ",";
					}
					fos.write(fld_val.getBytes(csv_charset));
				}
				fos.write("\n".getBytes(csv_charset));
			}

			fos.flush();
			fos.close();
			my.show_toast(query.this, getString(R.string.complete) + ": " + file_path, Toast.LENGTH_SHORT);
		} catch(Exception e) {
			e.printStackTrace();
			my.show_msg(query.this, "", getString(R.string.fail));
			my.log("query: do_export_data", e.getMessage());
		}
		// The progress dialog is hidden whether the export worked or failed.
		my.show_progress(query.this, "", false);
	}

    //=====================
    private void del_data(String app_id) {
    	// An sn of 0 means no record is selected.
    	if (m_sn == 0) {
    		my.show_toast(this, getString(R.string.pls_select), Toast.LENGTH_SHORT);
    		return;
    	}
    	
    	//erm_data (CHK: was splited)
    	if (app_id.equals("ERM_DATA")) {
    		sql = "select IS_ACTIVE from " + app_id;
			sql += " where sn = '" + m_sn + "' ";
			String is_active = m_db.get_sql_val(sql);
			// Rows marked "L" belong to a split and cannot be deleted from here.
			if (is_active.equals("L")) {
				my.show_toast(query.this, getString(R.string.split_data_not_del), Toast.LENGTH_SHORT);
				return;
			}
    	}
    	
		AlertDialog.Builder dbd = new AlertDialog.Builder(query.this);
		String info = "";
		String confirm = getString(R.string.confirm_del);

    	//get info
		if (app_id.equals("ACM_INFO")) {
			sql = "select a.* ";
			sql += "from " + app_id + " a ";
			sql += "where 1=1 ";
			sql += "and a.sn = '" + m_sn + "'";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				info += getString(R.string.account) + ": " + m_db.get_data(cursor, "ACC_NAME");
				info += "\n" + getString(R.string.acc_balance) + ": " + m_db.get_data(cursor, "BANK_MNY");
				info += "\n" + getString(R.string.desc) + ": " + m_db.get_data(cursor, "MNY_DESC");
			}
			m_db.mydb_close_cursor(cursor);		
		}
		else if (app_id.equals("APP_ITEM")) {
			info += getString(R.string.item);

			sql = "select a.CAT_NAME || ' -> ' || b.ITEM_NAME ";
			sql += "from APP_CAT a, APP_ITEM b ";
			sql += "where 1=1 ";
			sql += "and b.cat_id = a.sn ";
			sql += "and b.sn = '" + m_sn + "'";
			info += ": " + m_db.get_sql_val(sql);	
		}
		else if (app_id.equals("APP_CAT")) {
			info += getString(R.string.catalog);

			info += ": " + m_db.get_sql_val("select CAT_NAME from " + app_id + " where sn = '" + m_sn + "'");	
		}
		else if (app_id.equals("APP_FIELD")) {
			info += getString(R.string.app_field);

			info += ": " + m_db.get_sql_val("select FIELD_TITLE from " + app_id + " where sn = '" + m_sn + "'");	
		}
		else if (app_id.equals("ERM_DATA")) {
			sql = "select a.*, b.ACC_NAME, c.CAT_NAME, d.ITEM_NAME ";
			sql += "from " + app_id + " a, ACM_INFO b ";
			sql += ", APP_CAT c, APP_ITEM d ";
			sql += "where 1=1 ";
			sql += "and a.acc_id = b.sn ";
			sql += "and a.item_id = d.sn and d.cat_id = c.sn ";
			sql += "and a.sn = '" + m_sn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				info += getString(R.string.date) + ": " + m_db.get_data(cursor, "MNY_DATE");
				info += "\n" + getString(R.string.account) + ": " + m_db.get_data(cursor, "ACC_NAME");
				info += "\n" + getString(R.string.catalog) + ": " + m_db.get_data(cursor, "CAT_NAME");
				info += "\n" + getString(R.string.item) + ": " + m_db.get_data(cursor, "ITEM_NAME");
				info += "\n" + getString(R.string.price) + ": " + m_db.get_data(cursor, "MNY_PRICE");
				info += "\n" + getString(R.string.place) + ": " + m_db.get_data(cursor, "MNY_PLACE");
				info += "\n" + getString(R.string.store) + ": " + m_db.get_data(cursor, "MNY_STORE");
				info += "\n" + getString(R.string.desc) + ": " + m_db.get_data(cursor, "MNY_DESC");
			}
			m_db.mydb_close_cursor(cursor);

		}
		else if (app_id.equals("ACM_DATA")) {
			sql = "select a.*, b.ACC_NAME OUT_ACC_NAME, c.ACC_NAME IN_ACC_NAME ";
			sql += "from ACM_DATA a, ACM_INFO b, ACM_INFO c ";
			sql += "where 1=1 ";
			sql += "and a.acc_id_src = b.sn and a.acc_id_des = c.sn ";
			sql += "and a.sn = '" + m_sn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				info += getString(R.string.date) + ": " + m_db.get_data(cursor, "MNY_DATE");
				info += "\n" + getString(R.string.src_acc) + ": " + m_db.get_data(cursor, "OUT_ACC_NAME");
				info += "\n" + getString(R.string.out_price) + ": " + m_db.get_data(cursor, "MNY_PRICE");
				info += "\n" + getString(R.string.des_acc) + ": " + m_db.get_data(cursor, "IN_ACC_NAME");
				info += "\n" + getString(R.string.in_price) + ": " + m_db.get_data(cursor, "MNY_PRICE_IN");
				info += "\n" + getString(R.string.desc) + ": " + m_db.get_data(cursor, "MNY_DESC");
			}
			m_db.mydb_close_cursor(cursor);
		}

		// The details are added only when a lookup found the record.
		if (!info.equals("")) {
			confirm += "\n" + info;
		}
		
		dbd.setMessage(confirm);
		dbd.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				do_del_data(app_id);
				// Running the query again refreshes the list after the delete.
				btnQuery.performClick();
			}
		});
		dbd.setNegativeButton(getString(R.string.no), null);
		dbd.show();

    }

	/**
	 * Soft-deletes row m_sn of tbl along with its dependent rows and postings. m_is_data_revised
	 * is set before the usage checks, so it stays true even when a check refuses the delete.
	 */
	private void do_del_data(final String tbl) {
		m_is_data_revised = true;
		String del_sql = "";
		if (tbl.equals("APP_CAT") || tbl.equals("APP_ITEM")) {
			// validate tbl delete
			sql = "select count(*) ";
			sql += " from ERM_DATA a ";
			sql += ", APP_ITEM b ";
			sql += ", APP_CAT c ";
			sql += "where 1=1 ";
			sql += "and a.is_active = 'T' ";
			sql += "and a.item_id = b.sn ";
			sql += "and b.cat_id = c.sn ";
			if (tbl.equals("APP_CAT"))
				sql += "and c.sn = '" + m_sn + "' ";
			if (tbl.equals("APP_ITEM"))
				sql += "and b.sn = '" + m_sn + "' ";
			// The count comes back as a string, so anything other than "0" means an active
			// ERM_DATA row still uses this category or item. Setting is_force_acm_del to 'T' skips
			// this check.
			if (!m_db.get_sql_val(sql).equals("0") && !my.get_conf("is_force_acm_del", "F").equals("T")) {
				my.show_progress(this, "", false);
				my.show_msg(this, "", getString(R.string.data_used) + ": "
						+ getString(R.string.erm_data));
				return;
			}

			// delete item if category is deleted
			if (tbl.equals("APP_CAT")) {
				// The category's items are deactivated before the category row itself.
				sql = "update APP_ITEM set ";
				sql += "is_active = 'F', upd_time = " + mydb.g_datetime_now
						+ " ";
				sql += "where 1=1 ";
				sql += "and cat_id = '" + Integer.toString(m_sn) + "' ";
				del_sql = sql;
				m_db.mydb_exec(del_sql);
			}
		}

		// validate tbl account delete
		if (tbl.equals("ACM_INFO") && !my.get_conf("is_force_acm_del", "F").equals("T")) {
			sql = "select count(*) ";
			sql += "from ERM_DATA a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and (acc_id = '" + m_sn + "' or stk_acc_id = '" + m_sn + "') ";
			if (!m_db.get_sql_val(sql).equals("0")) {
				my.show_progress(this, "", false);
				my.show_msg(this, "", getString(R.string.data_used) + ": "
						+ getString(R.string.erm_data));
				return;
			}
			sql = "select count(*) ";
			sql += "from ACM_DATA a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and (acc_id_src = '" + m_sn + "' or acc_id_des = '" + m_sn + "') ";
			if (!m_db.get_sql_val(sql).equals("0")) {
				my.show_progress(this, "", false);
				my.show_msg(this, "", getString(R.string.data_used) + ": "
						+ getString(R.string.acm_data));
				return;
			}
		}

		// do delete
		if (tbl.equals("APP_STOCK"))
			sql = "update ACM_DATA set ";
		else
			sql = "update " + tbl + " set ";
		if (tbl.equals("ERM_DATA"))
			sql += " inv_status = '-1', ";
		sql += "is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
		sql += "where 1=1 ";
		sql += "and sn = '" + m_sn + "' ";
		del_sql = sql;
		m_db.mydb_exec(del_sql);

		// disable rows linked to this record
		if ((tbl.equals("ERM_DATA") || tbl.equals("ERM_ACM")) && !m_template.equals("P")) {
			sql = "update ERM_DATA set ";
			sql += "is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where 1=1 ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and is_active = 'L' ";
			sql += "and inv_rsn = '" + m_sn + "' ";
			del_sql = sql;
			m_db.mydb_exec(del_sql);

			// get account and record the reversing transaction
			sql = "select a.*, c.CAT_TYPE, b.INVEST_TYPE ";
			sql += "from ERM_DATA a ";
			sql += ", APP_ITEM b ";
			sql += ", APP_CAT c ";
			sql += "where 1=1 ";
			sql += "and a.sn = '" + m_sn + "' ";
			sql += "and a.item_id = b.sn ";
			sql += "and b.cat_id = c.sn ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				// Commas are stripped before parsing, e.g. "1,200" becomes 1200. A non-numeric
				// value throws NumberFormatException.
				double price = Double.parseDouble(m_db.get_data(cursor,
						"MNY_PRICE").replaceAll(",", ""));
				int acc_id = Integer.parseInt(m_db
						.get_data(cursor, "ACC_ID"));
				// A CAT_TYPE of "1" negates the price, so 1200 is posted as -1200.
				double amount = m_db.get_data(cursor, "CAT_TYPE").equals(
						"1") ? -price : price;
				m_db.upd_data_trans("ins", tbl, m_sn, acc_id, amount);
			}
			m_db.mydb_close_cursor(cursor);
		}

		// accounting trans
		if (!m_template.equals("P")
				&& (tbl.equals("ACM_DATA") || tbl.equals("APP_STOCK"))) {
			sql = "select a.* ";
			sql += "from ACM_DATA a ";
			sql += "where 1=1 ";
			sql += "and a.sn = '" + m_sn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				String inv_status = m_db.get_data(cursor, "INV_STATUS");
				double price = Double.parseDouble(m_db.get_data(cursor,
						"MNY_PRICE").replaceAll(",", ""));
				double price_in = Double.parseDouble(m_db.get_data(cursor,
						"MNY_PRICE_IN").replaceAll(",", ""));
				int acc_id_src = Integer.parseInt(m_db.get_data(cursor,
						"ACC_ID_SRC"));
				int acc_id_des = Integer.parseInt(m_db.get_data(cursor,
						"ACC_ID_DES"));
				// The source account gets +price and the destination -price_in. For example, 500
				// and 480 post +500 and -480.
				m_db.upd_data_trans("ins", tbl, m_sn, acc_id_src, price);
				m_db.upd_data_trans("ins", tbl, m_sn, acc_id_des, -price_in);
				
				String proc_rsn = m_db
						.get_data(cursor, "PROC_RSN");
				// A PROC_RSN of "0" marks no linked ERM record.
				if (!proc_rsn.equals("0"))
					my.del_erm_data(proc_rsn, true);

				// stock actions
				if (inv_status.equals(my.INV_STATUS_COMPLETE)) {
					sql = "select * from ACM_DATA where inv_rsn = '"
							+ m_sn + "' ";
					Cursor rsn_cursor = m_db.mydb_query(sql);
					if (rsn_cursor.moveToFirst()) {
						my.del_erm_data(m_db.get_data(
								rsn_cursor, "PROC_RSN"), true);
						my.del_erm_data(m_db.get_data(
								rsn_cursor, "PROFIT_RSN"), true);

						// disable the linked records
						sql = "update ACM_DATA set ";
						sql += "is_active = 'F' ";
						sql += ", upd_time = " + mydb.g_datetime_now + " ";
						sql += "where inv_rsn = '" + m_sn + "' ";
						del_sql = sql;
						m_db.mydb_exec(del_sql);
					}
					m_db.mydb_close_cursor(rsn_cursor);
				}
				// For a sale, the quantity goes back to the row named by INV_RSN. If
				// cal_stock_onhand is 0, that row's status returns to on-hand. Otherwise inv_qty
				// becomes onhand + qty, e.g. 30 + 20 = 50.
				if (inv_status.equals(my.INV_STATUS_SELL)) {
					my.del_erm_data(m_db.get_data(
							cursor, "PROFIT_RSN"), true);
					int cal_stock_onhand = my.cal_stock_onhand(m_db
							.get_data(cursor, "INV_RSN"), m_db
							.get_data(cursor, "INV_QTY"));
					int qty = Integer.parseInt(my.my_price(m_db
							.get_data(cursor, "INV_QTY")));
					sql = "update ACM_DATA set ";
					sql += " upd_time = " + mydb.g_datetime_now + " ";
					if (cal_stock_onhand == 0)
						sql += ", inv_status = '" + my.INV_STATUS_ONHAND
								+ "' ";
					else
						sql += ", inv_qty = '" + (cal_stock_onhand + qty)
								+ "' ";
					sql += "where sn = '" + m_db.get_data(cursor, "INV_RSN")
							+ "' ";
					del_sql = sql;
					m_db.mydb_exec(del_sql);
				}
			}
			m_db.mydb_close_cursor(cursor);
		}

		// delete map
		if (tbl.equals("ACM_DATA") || tbl.equals("ERM_DATA")) {
			sql = "update APP_MAP ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now
					+ " ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and map_val = '" + m_sn + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and upper(map_id) = '" + my.MAP_ID_BATCH + "."
					+ m_app_id.toUpperCase() + "' ";
			del_sql = sql;
			m_db.mydb_exec(del_sql);
		}

		// delete attachment
		if (tbl.equals("ACM_DATA") || tbl.equals("ERM_DATA")) {
			String file_app_id = tbl.equals("ACM_DATA") ? "4" : (tbl
					.equals("ERM_DATA") ? "36" : "");
			sql = "select * from FILE_UPLOAD ";
			sql += "where 1=1 ";
			sql += "and app_id = '" + file_app_id + "' ";
			sql += "and data_sn = '" + m_sn + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			// A missing file is skipped. The FILE_UPLOAD row is disabled whether or not
			// File.delete succeeded.
			while (cursor.moveToNext()) {
				String file_name = m_db.get_data(cursor, "FILE_NAME");
				String file_sn = m_db.get_data(cursor, "SN");
				final File file = new File(my.IMG_PATH + file_name);
				if (file.exists())
					file.delete();
				my.disable_data("FILE_UPLOAD", file_sn);
			}
			m_db.mydb_close_cursor(cursor);
		}
		my.show_toast(this, getString(R.string.upd_comp), 0);
	}

	/**
	 * An active ('T') row cannot be split-deleted. For an 'L' row, m_sn is replaced by its
	 * INV_RSN, or 0 if that is empty, and it stays replaced even if the user answers No.
	 */
	private void trans_split_data(final String app_id) {
		String active_sql = "", inv_sql = "";
		sql = "select IS_ACTIVE from " + app_id + " where sn = '" + m_sn
				+ "' ";
		active_sql = sql;
		final String is_active = m_db.get_sql_val(active_sql);

		if (is_active.equals("T")) {
			my.show_toast(this, getString(R.string.split_del_not_allow), 1);
			return;
		}

		if (is_active.equals("L")) {
			sql = "select INV_RSN from " + app_id + " where sn = '" + m_sn
					+ "' ";
			inv_sql = sql;
			String inv_rsn = m_db.get_sql_val(inv_sql);
			m_sn = Integer.parseInt(inv_rsn.equals("") ? "0" : inv_rsn);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_trans_split));
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						do_trans_split_data(app_id);
						// Re-runs the query so the list shows the restored rows.
						btnQuery.performClick();
					}
				});
		builder.setNegativeButton(getString(R.string.no), null);
		builder.show();
	}

	/**
	 * The parent row is restored to 'T' before its 'L' rows are disabled. Both updates touch only
	 * the current user's rows.
	 */
	private void do_trans_split_data(final String tbl) {
		String restore_sql = "", del_sql = "";
		sql = "update " + tbl + " ";
		sql += " set is_active = 'T', upd_time = " + mydb.g_datetime_now
				+ " ";
		sql += "where sn = '" + m_sn + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		restore_sql = sql;
		m_db.mydb_exec(restore_sql);

		sql = "update " + tbl + " ";
		sql += " set is_active = 'F', upd_time = " + mydb.g_datetime_now
				+ " ";
		sql += "where inv_rsn = '" + m_sn + "' and is_active = 'L' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		del_sql = sql;
		m_db.mydb_exec(del_sql);

		my.show_toast(this, getString(R.string.upd_comp), 0);
	}
	private int m_item_id = 0;  // show 那一個 item 的 field
	// controls data
	private String[][] aAnyItem;  // 統計項目
	
	private String get_sql(String aApp, String aSql_add)
	{
		String r = "";
		// 跳脫單引號
		String aKeyword = my.get_ctrl_val(txtQuery, "", null).replace("'", "''");
		boolean aWithDate = cbDate.isChecked();	
		String acat_name = "CAT_NAME";
		String aitem_name = "ITEM_NAME";
		if (my.get_lang_idx().equals("01")) {
			acat_name = "CAT_NAME_E";
			aitem_name = "ITEM_NAME_E";
		}
		
		// 處理匯率
		sql = "select cash_in from APP_CURY where cury_code = '"
			+ my.get_ctrl_val(spCury, "TWD", aCury) + "' ";
		String acash_in = m_db.get_sql_val(sql);
		if (acash_in.equals("") || acash_in == null) {
			acash_in = "1";
		}
		
		// --------------------------------------------------------------- QRY_ANALYSIS
		if ("QRY_ANALYSIS".equals(aApp)) {
			String asum = my.get_ctrl_val(spSum, "0", aSum);
			String an_any_item_id = my.get_ctrl_val(spAnyItem, "", aAnyItem);
			if (asum.equals("0")) {
				r = "select " + "a.* ";
				r += ", b.ITEM_NAME, c.CAT_TYPE ";
				r += ", a.MNY_DATE V_1 ";
				r += ", a.MNY_PRICE V_2 ";
				r += ", c.CAT_NAME || ' @ ' || b.ITEM_NAME V_3, '' V_4, '' V_5 ";
			} else {
				r = "select " + "0 SN ";
				
				if (asum.equals("D")) {	
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 9, 2) as KEY_0 ";
					} else {
						// 同一年
						if (m_date_s.substring(0, 4).equals(m_date_e.substring(0, 4))) {
							r += ", substr(a.mny_date, 6, 5) as KEY_0 ";
						} else {
							r += ", a.mny_date as KEY_0 ";
						}
					}
					r += ", a.mny_date as KEY_1 ";
				}
				
				if (asum.equals("M")) {
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 6, 2) as KEY_0 ";
					} else {
						r += ", substr(a.mny_date, 1, 7) as KEY_0 ";
					}
					r += ", substr(a.mny_date, 1, 7) as KEY_1 ";
				}
				
				if (asum.equals("Y")) {
					r += ", substr(a.mny_date, 1, 4) as KEY_1 ";
				}
				
				if (asum.equals("P")) {
					r += ", a.MNY_PLACE as KEY_1 ";
				}
				
				if (asum.equals("S")) {
					r += ", a.MNY_STORE as KEY_1 ";
				}
				
				if (asum.equals("J")) {
					r += ", a.PROJECT as KEY_1 ";
				}
				
				if ("QRY_ANALYSIS".equals(aApp)) {
					r += ", c.CAT_TYPE ";
				}
				
				r += ", sum(mny_price) MNY_PRICE ";
				r += ", sum(mny_price) V_00 ";
				
				// 從 APP_FIELD 中撈出需要 sum up 的欄位
				sql = "select * from APP_FIELD where is_active = 'T' and is_2 = 'T' "
					+ "and app_id = '" + an_any_item_id + "' "
					+ "and field_type in ('num','last') order by i_order ";
				int i = 1;
				Cursor rs = m_db.mydb_query(sql);
				while (rs.moveToNext()) {
					String afield_name = m_db.get_data(rs, "FIELD_NAME");		// use field_name
					String asql_sum = m_db.get_data(rs, "SUM_TYPE");
							
					r += ", " + asql_sum + "(round(replace("
						 + afield_name +  // use field_name
						 ",',',''),2)) " 
						 + afield_name + " ";  // use field_name
					
					r += ", " + asql_sum + "(round(replace("
					     + afield_name + // use field_name
					     ",',',''),2)) V_" 
					     + String.valueOf(i) + " ";
					i++;
				}
				m_db.mydb_close_cursor(rs);
			}

			r += "from ERM_DATA a ";
			r += ", APP_ITEM b ";
			r += ", APP_CAT c ";

			r += "where 1=1 ";
			
			r += "and a.is_active in ('T','I') ";
			r += "and b.is_active in ('T', 'S') ";
			r += "and c.is_active in ('T', 'S') ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			r += "and a.item_id = b.sn "
				+ "and b.cat_id = c.sn "
				+ "and b.sn = '" + an_any_item_id + "' ";
			
			if (aWithDate) {   
				r += "and a.mny_date >= '" + m_date_s + "' ";
				r += "and a.mny_date <= '" + m_date_e + "' ";
			}
			
			if (asum.equals("0")) {
				// 決定排序
				String ai_use = my.get_ctrl_val(spGroupType, "MNY_DATE", aGroupType);
				if (ai_use.equals("")) {
					ai_use = "MNY_DATE";
				}
				
				if (ai_use.equals("ACC_NAME")) {
					ai_use = "d.ACC_TYPE, d.ACC_NAME";
				}
				
				if (ai_use.equals("CAT_NAME")) {
					ai_use = "c.I_ORDER";
				}
			
				if (ai_use.equals("ITEM_NAME")) {
					ai_use = "c.I_ORDER, b.I_ORDER";
				}
				
				r += "order by " + ai_use;
								
				if (ai_use.equals("MNY_DATE")) 
					r += " desc ";
				r += ", MNY_DATE desc ";
			} else {
				r += "group by ";
				if (asum.equals("D")) r += " a.mny_date ";
				if (asum.equals("M")) r += " substr(a.mny_date, 1, 7) ";
				if (asum.equals("Y")) r += " substr(a.mny_date, 1, 4) ";
				if (asum.equals("P")) r += " a.mny_place ";
				if (asum.equals("S")) r += " a.mny_store ";
				if (asum.equals("J")) r += " a.project ";
				if ("QRY_ANALYSIS".equals(aApp)) r += ", c.CAT_TYPE ";
			
				r += "order by KEY_1 ";
				if (btnSort.isChecked()) {
					r += " desc ";
				}
			}
		}  // 完成 QRY_ANALYSIS

		// -------------------------------------------------------------------------------- ERM_DATA
		if ("ERM_DATA".equals(aApp)) {
			String asum = my.get_ctrl_val(spSum, "0", aSum);
			String atype = my.get_ctrl_val(spType, "", aType);
			String aCatId = my.get_ctrl_val(spCat, "", null);
			String an_item_id = my.get_ctrl_val(spItem, "", null);  // 查詢單一類別
			String an_acc_id = my.get_ctrl_val(spAcc, "", null);
			String an_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			// ----------------------------- select 部份
			if (asum.equals("0")) {
				r = "select " + "a.* ";
				r += ", c." + acat_name + " C_NAME, b." + aitem_name + " I_NAME ";
				r += ", d.ACC_NAME ACC_NAME ";
				if (m_template.equals("T")) {
					r += ", a.MNY_DATE || ' ' || d.ACC_NAME V_1 ";
				} else {
					r += ", c." + acat_name + " || ' / ' || b." + aitem_name + " || ' @ ' || d.ACC_NAME V_1 ";
				}
				r += ", a.MNY_PRICE V_2 ";
				r += ", a.MNY_PLACE || ' / ' || a.MNY_STORE V_3 ";
				r += ", a.MNY_DESC V_4 ";
				r += ", a.MNY_INVOICE V_5 ";
				r += ", '' V_6 ";
				
				r += ", c." + acat_name + " CAT_NAME, b." + aitem_name + " ITEM_NAME , d.ACC_NAME, c.CAT_TYPE ";
				r += ", d.ACC_CURY ";
				r += ", d.IS_COUNT ";
				r += ", case when a.INV_RSN = '' then a.SN else a.INV_RSN end I_RSN ";
			} else {
				r = "select " + "0 SN ";
				
				if (asum.equals("D")) {  // 日子總和
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 9, 2) as KEY_1 ";
					} else {
						// 同一年
						if (m_date_s.substring(0, 4).equals(m_date_e.substring(0, 4))) {
							r += ", substr(a.mny_date, 6, 5) as KEY_1 ";
						} else {
							r += ", a.mny_date as KEY_1 ";
						}
					}
				}
				
				if (asum.equals("M")) {
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 6, 2) as KEY_1 ";
					} else {
						r += ", substr(a.mny_date, 1, 7) as KEY_1 ";
					}
				}
				
				if (asum.equals("Y")) {
					r += ", substr(a.mny_date, 1, 4) as KEY_1 ";
				}
				
				if (asum.equals("C")) {
					r += ", c.sn CAT_ID, c.CAT_TYPE CAT_TYPE, c.CAT_NAME as KEY_1 ";
				}

				if (asum.equals("I")) {
					r += ", c.CAT_TYPE CAT_TYPE, c." + acat_name + " || " 
					   + "'/' || b." + aitem_name + " as KEY_1 ";
				}
				
				if (asum.equals("P")) {
					r += ", a.MNY_PLACE as KEY_1 ";
				}
				
				if (asum.equals("S")) {
					r += ", a.MNY_STORE as KEY_1 ";
				}
				
				if (asum.equals("J")) {
					r += ", a.PROJECT as KEY_1 ";
				}
			
				// 注意這裡要用匯率過
				r += ", sum(case when c.cat_type = 1 then a.mny_price*e.cash_in/" 
					+ acash_in + " end) as V_1 ";
				r += ", sum(case when c.cat_type = 0 then a.mny_price*e.cash_in/" 
						+ acash_in + " end) as V_2 ";
				r += ", sum(case when c.cat_type = 1 then round(a.mny_price*e.cash_in/" 
						+ acash_in + ",10)"; 
				r += " else round(-a.mny_price*e.cash_in/" 
						+ acash_in + ",10) end) as V_3 ";
				r += ", 0 V_4 ";
			}

			r += "from " + m_app_id + " a ";
			r += ", APP_ITEM b ";
			r += ", APP_CAT c ";
			r += ", ACM_INFO d ";
			r += ", APP_CURY e ";

			r += "where 1=1 ";
			
			if (asum.equals("0")) {
				if (m_is_show_split) {  // 是否要顯示拆帳明細
					r += "and a.is_active in ('I', 'L', '" + m_template + "') ";
				} else {
					r += "and a.is_active in ('I', '" + m_template + "') ";
				}
			} else {
				r += "and a.is_active in ('L', '" + m_template + "') ";
			}
			
			// 這表示只比對拆帳的部份
			if (m_template.equals("L")) {
				r += "and a.is_active = 'L' ";
				r += "and a.inv_rsn = '" + m_sn + "' ";
			}
			
			r += "and b.is_active in ('T', 'S') ";
			r += "and c.is_active in ('T', 'S') ";
			r += "and d.is_active in ('T', 'S') ";
			r += "and e.is_active = 'T' ";
			r += "and a.item_id = b.sn ";
			r += "and b.cat_id = c.sn ";
			r += "and a.acc_id = d.sn ";
			r += "and d.acc_cury = e.cury_code ";

			if (!m_template.equals("P")) {  // Plan 不考慮日期
				if (aWithDate) {   
					r += "and a.mny_date >= '" + m_date_s + "' ";
					r += "and a.mny_date <= '" + m_date_e + "' ";
				}
			}
			
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!atype.equals("%")) {
				r += "and c.cat_type = '" + atype + "' ";
			}
			
			if (!aCatId.contains("%")) {
				r += "and c.sn in (" + aCatId + ") ";
			}
			
			if (!an_item_id.contains("%")) {
				r += "and b.sn in (" + an_item_id + ") ";
			}
			
			if (!an_acc_id.contains("%")) {
				r += "and d.sn in (" + an_acc_id + ") ";
			}
			
			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (int i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or d.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				
				r += "and (1=2 ";
				r += "or a.mny_date like '%" + k + "%' ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_place like '%" + k + "%' ";
				r += "or a.mny_store like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";

				r += "or b.item_name like '%" + k + "%' ";
				r += "or b.item_name_e like '%" + k + "%' ";
				r += "or b.item_desc like '%" + k + "%' ";

				r += "or c.cat_name like '%" + k + "%' ";
				r += "or c.cat_name_e like '%" + k + "%' ";
				r += "or c.cat_desc like '%" + k + "%' ";

				r += "or d.acc_name like '%" + k + "%' ";
				r += "or d.acc_desc like '%" + k + "%' ";
				r += "or a.mny_invoice like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or d.project like '%" + k + "%' ";
				r += "or a.inv_detail like '%" + k + "%' ";
				
				int i = 1;
				while (i <= my.MAX_FIELDS) {
					r += "or a.VAL_" + String.format("%02d", i) + " like '%" + k + "%' ";
					i++;
				}
				
				r += ")";
			}
			
			// 加上 awhere sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			if (asum.equals("0")) {  // 單項明細
				// 決定排序
				String ai_use = my.get_ctrl_val(spGroupType, "MNY_DATE", aGroupType);
				if (ai_use.equals("")) {
					ai_use = "MNY_DATE";
				}
				
				if (ai_use.equals("ACC_NAME")) {
					ai_use = "d.ACC_TYPE, d.ACC_NAME";
				}
				
				if (ai_use.equals("CAT_NAME")) {
					ai_use = "c.I_ORDER";
				}
			
				if (ai_use.equals("ITEM_NAME")) {
					ai_use = "c.I_ORDER, b.I_ORDER";
				}
				
				if (ai_use.equals("MNY_PLACE")) {
					ai_use = "a.MNY_PLACE";
				}
			
				if (ai_use.equals("MNY_STORE")) {
					ai_use = "a.MNY_STORE";
				}
				
				if (ai_use.equals("PROJECT")) {
					ai_use = "a.PROJECT";
				}
				
				r += "order by " + ai_use;
								
				if (ai_use.equals("MNY_DATE")) 
					r += " desc ";

				r += ", mny_date desc, I_RSN ";
			} else {
				r += "group by ";
				if (asum.equals("D")) r += " a.mny_date ";
				if (asum.equals("M")) r += " substr(a.mny_date, 1, 7) ";
				if (asum.equals("Y")) r += " substr(a.mny_date, 1, 4) ";

				if (asum.equals("C")) {
					r += " c.CAT_TYPE, c." + acat_name + " ";	// 判列必須要有 c.CAT_TYPE, 否則收入/支出/淨利全打亂 
				}
				
				if (asum.equals("I")) {
					r += " c." + acat_name + ", b." + aitem_name + " ";
				}
				
				if (asum.equals("P")) r += " a.MNY_PLACE ";
				if (asum.equals("S")) r += " a.MNY_STORE ";
				if (asum.equals("J")) r += " a.PROJECT ";
						
				r += "order by ";
				if (asum.equals("C") || asum.equals("I")) {  // 類別排序
					if (btnSort.isChecked()) {
						r += " CAT_TYPE, c.I_ORDER, b.I_ORDER, V_1 desc, V_2 desc, ";  // 收入, 支出, 收支
					} else {
						r += " CAT_TYPE, V_1 desc, V_2 desc, ";  // 收入, 支出, 收支
					}
				}
				r += " KEY_1 ";
				
				if (btnSort.isChecked()) {
					r += " desc ";
				}
			}
		}  // 完成 ERM_DATA
		
		// ----------------------------------------------------------------------------- ERM_ACM
		if ("ERM_ACM".equals(aApp)) {
			String alang_idx = my.get_lang_idx();
			String accid = my.get_ctrl_val(spAcc, "", null);
			String an_acc_in_id = my.get_ctrl_val(spAccIn, "", null);
			String an_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			// ----------------------------------- from ACM_DATA
			r = "select " + "'ACM_DATA' A_TYPE, a.SN SN ";
			
			r += ", substr(a.MNY_DATE, 1, 10) MNY_DATE ";
			r += ", substr(a.MNY_DATE, 1, 10) V_1 ";
			r += ", a.MNY_PRICE V_2 ";
			r += ", b.ACC_NAME || ' @ ' || d.MAP_NAME_" + alang_idx + " || ' -> ' ";
			r += " || c.ACC_NAME || ' @ ' || e.MAP_NAME_" + alang_idx + " V_3 ";
			r += ", '' V_4 ";
			r += ", '' V_5 ";
			r += ", '' V_6 ";
			
			r += ", b.ACC_TYPE ACC_TYPE, b.ACC_NAME ACC_NAME, c.ACC_NAME IN_ACC_NAME ";
			r += ", '0' CAT_TYPE ";
			r += ", MNY_PRICE OUT_PRICE, MNY_PRICE_IN IN_PRICE ";
			r += ", b.ACC_CURY ACC_CURY ";
			r += ", b.IS_COUNT IS_COUNT ";
			r += ", a.ACC_ID_SRC ACC_ID_SRC, a.ACC_ID_DES ACC_ID_DES ";
			r += ", '' MNY_PLACE, '' MNY_STORE ";
			r += ", a.MNY_DESC MNY_DESC ";
			
			r += ", a.INV_NO INV_NO, a.INV_PRICE INV_PRICE, a.INV_QTY INV_QTY, a.INV_STATUS INV_STATUS ";
			
			r += ", a.EX_RATE EX_RATE ";
			r += ", a.PROJECT PROJECT ";
			r += ", f.STK_NAME STK_NAME, f.PRICE STK_PRICE ";
			
			r += ", '" + getString(R.string.acm_data) + "' CAT_NAME";
			r += ", '" + getString(R.string.acm_data) + "' ITEM_NAME ";
			int i = 1;
			while (i <= my.MAX_FIELDS) {
				r += ", '' VAL_" + String.format("%02d", i) + " ";
				i++;
			}
			
			r += ", a.MNY_INTEREST MNY_INTEREST ";
			r += ", a.IS_ACTIVE IS_ACTIVE"
			   + ", '' MAP_LAT"
			   + ", '' MAP_LNG ";
			r += ", '' ITEM_ID, '' MNY_INVOICE ";
			r += ", '' I_RSN ";
			r += ", a.TPL_NAME TPL_NAME ";
			
			r += ", '' INV_RAW, '' INV_DETAIL ";
			
			// IS_ACTIVE 放在最後面, 因為 my_parser() 用到  分頁的部份
			r += ", a.IS_ACTIVE IS_ACTIVE ";

			r += "from ACM_DATA a ";
			r += " left join APP_STOCK f on a.inv_no = f.stk_code and a.inv_no <> '' and f.is_active = 'T' ";  // 為提換貨等標示狀況
			r += ", ACM_INFO b ";
			r += ", ACM_INFO c ";
			r += ", APP_MAP d ";
			r += ", APP_MAP e ";
			
			r += "where 1=1 ";
			
			if (m_template.equals("T")) {
				if (m_is_show_split) {  // 是否要顯示拆帳明細
					r += "and a.is_active in ('T', 'I', 'L') ";
				} else {
					r += "and a.is_active in ('T','I') ";  // 只正常顯示
				}
			} else {
				r += "and a.is_active = '" + m_template + "' ";
			}

			r += "and b.is_active in ('S', 'T') ";
			r += "and c.is_active in ('S', 'T') ";
			r += "and d.is_active = 'T' ";
			r += "and e.is_active = 'T' ";
			
			r += "and a.acc_id_src = b.sn ";
			r += "and a.acc_id_des = c.sn ";
			r += "and b.acc_cury = d.map_val ";
			r += "and c.acc_cury = e.map_val ";
			r += "and d.map_id = 'ACM.ACC_CURY' ";  // 貨幣 id
			r += "and e.map_id = 'ACM.ACC_CURY' ";
			
			if (aWithDate && !m_template.equals("P")) {  // P 不考慮日期
				r += "and date(a.mny_date) >= '" + m_date_s + "' ";
				r += "and date(a.mny_date) <= '" + m_date_e + "' ";
			}

			r += "and a.upd_usn = '" + my.g_usn + "' ";
			if (!accid.equals(an_acc_in_id) || accid.contains("%") || an_acc_in_id.contains("%")) {
				if (!accid.contains("%")) {
					r += "and b.sn in (" + accid + ") ";
				}
				
				if (!an_acc_in_id.contains("%")) {
					r += "and c.sn in (" + an_acc_in_id + ") ";
				}
			} else {
				r += "and (b.sn in (" + accid + ") or c.sn in (" + accid + ")) ";
			}

			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or b.project like '%" + aprjs[i].trim() + "%' ";
					r += "or c.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";
				r += "or b.acc_name like '%" + k + "%' ";
				r += "or c.acc_name like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or b.project like '%" + k + "%' ";
				r += "or c.project like '%" + k + "%' ";
				r += "or a.inv_no like '%" + k + "%' ";
				r += "or f.stk_name like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			// -------------------------------------------------------------------- union sql
			r += " union ";
			
			// ----------------------------------- from ERM_DATA
			r += "select ";

			r += "'ERM_DATA' A_TYPE, a.SN SN, a.MNY_DATE MNY_DATE ";
			r += ", a.MNY_DATE || ' ' || d.ACC_NAME V_1 ";
			r += ", a.MNY_PRICE V_2 ";
			r += ", c." + acat_name + " || ' / ' || b." + aitem_name + " V_3";
			r += ", '' V_4 ";
			r += ", '' V_5 ";
			r += ", a.MNY_INVOICE V_6 ";
			
			r += ", d.ACC_TYPE ACC_TYPE, d.ACC_NAME ACC_NAME, '' IN_ACC_NAME ";
			r += ", c.CAT_TYPE ";
			r += ", a.MNY_PRICE OUT_PRICE, '0' IN_PRICE ";
			r += ", d.ACC_CURY ACC_CURY ";
			r += ", d.IS_COUNT ";
			r += ", '0' ACC_ID_SRC, '0' ACC_ID_DES ";
			r += ", a.MNY_PLACE MNY_PLACE, a.MNY_STORE MNY_STORE ";
			r += ", a.MNY_DESC MNY_DESC ";
			
			r += ", '' INV_NO, '' INV_PRICE, '' INV_QTY, '' INV_STATUS ";
			
			r += ", a.EX_RATE EX_RATE ";
			r += ", a.PROJECT PROJECT ";
			r += ", '' STK_NAME, '' STK_PRICE ";
			
			r += ", c.CAT_NAME CAT_NAME";
			r += ", b.ITEM_NAME ITEM_NAME ";
			i = 1;
			while (i <= my.MAX_FIELDS) {
				r += ", VAL_" + String.format("%02d", i) + " ";
				i++;
			}
			
			r += ", '0' MNY_INTEREST ";
			r += ", a.IS_ACTIVE IS_ACTIVE"
				+ ", a.MAP_LAT MAP_LAT"
				+ ", a.MAP_LNG MAP_LNG ";
			r += ", a.ITEM_ID ITEM_ID, a.MNY_INVOICE MNY_INVOICE ";

			r += ", case when a.INV_RSN = '' then a.SN else a.INV_RSN end I_RSN ";
			r += ", a.TPL_NAME TPL_NAME ";
			
			r += ", a.INV_RAW INV_RAW, a.INV_DETAIL INV_DETAIL ";
			
			// IS_ACTIVE 放在最後面, 因為 my_parser() 用到  分頁的部份
			r += ", a.IS_ACTIVE IS_ACTIVE ";

			r += " from ERM_DATA a ";
			r += ", APP_ITEM b ";
			r += ", APP_CAT c ";
			r += ", ACM_INFO d ";
			r += ", APP_CURY e ";
			
			r += "where 1=1 ";
			
			if (m_template.equals("T")) {
				if (m_is_show_split) {  // 是否要顯示拆帳明細
					r += "and a.is_active in ('T', 'I', 'L') ";
				} else {
					r += "and a.is_active in ('T','I') ";  // 只正常顯示
				}
			} else {
				r += "and a.is_active = '" + m_template + "' ";
			}
			
			// 這表示只比對拆帳的部份
			if (m_template.equals("L")) {
				r += "and a.is_active = 'L' ";
				r += "and a.inv_rsn = '" + m_sn + "' ";
			}
			
			r += "and b.is_active in ('T', 'S') ";
			r += "and c.is_active in ('T', 'S') ";
			r += "and d.is_active in ('T', 'S') ";
			r += "and e.is_active = 'T' ";
			
			r += "and a.item_id = b.sn ";
			r += "and b.cat_id = c.sn ";
			r += "and a.acc_id = d.sn ";
			r += "and d.acc_cury = e.cury_code ";

			if (!m_template.equals("P")) {  // Plan 不考慮日期
				if (aWithDate) {   
					r += "and a.mny_date >= '" + m_date_s + "' ";
					r += "and a.mny_date <= '" + m_date_e + "' ";
				}
			}

			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!accid.contains("%")) {
				r += "and d.sn in (" + accid + ") ";
			}
			
			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or d.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				
				r += "and (1=2 ";
				r += "or a.mny_date like '%" + k + "%' ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_place like '%" + k + "%' ";
				r += "or a.mny_store like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";

				r += "or b.item_name like '%" + k + "%' ";
				r += "or b.item_name_e like '%" + k + "%' ";
				r += "or b.item_desc like '%" + k + "%' ";

				r += "or c.cat_name like '%" + k + "%' ";
				r += "or c.cat_name_e like '%" + k + "%' ";
				r += "or c.cat_desc like '%" + k + "%' ";

				r += "or d.acc_name like '%" + k + "%' ";
				r += "or d.acc_desc like '%" + k + "%' ";
				r += "or a.mny_invoice like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or d.project like '%" + k + "%' ";
				r += "or a.inv_detail like '%" + k + "%' ";
				
				i = 1;
				while (i <= my.MAX_FIELDS) {
					r += "or a.VAL_" + String.format("%02d", i) + " like '%" + k + "%' ";
					i++;
				}
				
				r += ")";
			}
			
			// 加上 awhere sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			// 決定排序
			String ai_use = my.get_ctrl_val(spGroupType, "MNY_DATE", aGroupType);
			if (ai_use.equals("")) {
				ai_use = "MNY_DATE";
			}
			
			if (ai_use.equals("ACC_NAME")) {
				ai_use = "d.ACC_TYPE, d.ACC_NAME";
			}
			
			if (ai_use.equals("CAT_NAME")) {
				ai_use = "A_TYPE, CAT_NAME";
			}
		
			if (ai_use.equals("ITEM_NAME")) {
				ai_use = "A_TYPE, ITEM_NAME";
			}
						
			r += "order by " + ai_use;
								
			if (ai_use.equals("MNY_DATE")) 
				r += " desc, I_RSN ";
			else
				r += ", mny_date desc, I_RSN ";
		}
		
		// -------------------------------------------------------------------------------- ACM_INFO
		if ("ACM_INFO".equals(aApp)) {
			String a_acc = my.get_ctrl_val(spAcc, "", null);
			String an_cury_id = my.get_ctrl_val(spCuryAcc, "", aCuryAcc);
			String a_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			r = "select a.* "
			  + ", a.ACC_NAME || ' (' || c.MAP_NAME_" + my.get_lang_idx() + " || ')' "
			  + "|| case when a.is_active = 'S' then ' " + getString(R.string.suspend) + "' else '' end V_1 " 
			  + ", a.BANK_MNY V_2 "
			  + ", a.PROJECT V_3 "
			  + ", case when a.card_owner <> '' then b.MAP_NAME_" + my.get_lang_idx() 
			  + " || ' @ ' || a.CARD_OWNER "
			  + " else b.MAP_NAME_" + my.get_lang_idx() + " end ACC_TYPE_NAME "
			  + ", a.ACC_DESC V_4 "
			  + ", '' V_5 "
			  + ", 0 CURY_MNY ";
			
			r += "from " + m_app_id + " a "
			   + ", APP_MAP b "
			   + "left join APP_MAP c on a.acc_cury = c.map_val and c.map_id = 'ACM.ACC_CURY'"
			   + " and c.is_active = 'T' ";
			
			r += "where 1=1 ";
			r += "and a.is_active in ('S', 'T') ";
			r += "and b.is_active = 'T' ";
			r += "and a.acc_type = b.map_val ";
			r += "and b.map_id = 'ACM.ACC_TYPE' ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!a_acc.contains("%")) {
				r += "and a.sn in (" + a_acc + ") ";
			}
			
			if (!an_cury_id.equals("%")) {
				r += "and a.acc_cury = '" + an_cury_id + "' ";
			}
			
			if (!a_project.contains("%") && !a_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (a_project.contains(ak)) {
					aprjs = a_project.split(ak);
				} else {
					if (a_project.contains("、")) {   // 中文
						aprjs = a_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = a_project;
					}
				}

				r += " and (1=2 ";
				for (int i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.acc_name like '%" + k + "%' ";
				r += "or a.acc_desc like '%" + k + "%' ";
				r += "or bank_mny like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by ";
			// 若配置 is_acc_order, 則用 order 排, 否則只用 acc_type, acc_name
			if (my.get_conf("is_acc_order", "").equals("T")) {
				 r += " a.acc_order, a.acc_name ";	
			} else {
				 r += " a.acc_type, a.acc_name ";
			}
		}  // 完成 ACM_INFO
		
		// --------------------------------------------------------------- ACM_DATA
		if ("ACM_DATA".equals(aApp)) {
			String alang_idx = my.get_lang_idx();
			String accid = my.get_ctrl_val(spAcc, "", null);
			String an_acc_in_id = my.get_ctrl_val(spAccIn, "", null);
			String an_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			r = "select a.* ";
			r += ", substr(a.MNY_DATE, 1, 10) V_1 ";
			r += ", a.MNY_PRICE V_2 ";
			r += ", b.ACC_NAME || ' @ ' || d.MAP_NAME_" + alang_idx + " || ' -> ' ";
			r += " || c.ACC_NAME || ' @ ' || e.MAP_NAME_" + alang_idx + " V_3 ";
			r += ", '' V_4 ";
			r += ", '' V_5 ";
			r += ", '' V_6 ";
			
			r += ", a.MNY_INTEREST ";
			r += ", a.MNY_PRICE OUT_PRICE, a.MNY_PRICE_IN IN_PRICE ";
			r += ", b.ACC_NAME ACC_NAME, c.ACC_NAME IN_ACC_NAME ";
			
			r += "from " + m_app_id + " a ";
			
			r += " left join APP_STOCK f on a.inv_no = f.stk_code and a.inv_no <> '' and f.is_active = 'T' ";  // 為提換貨等標示狀況

			r += ", ACM_INFO b ";
			r += ", ACM_INFO c ";
			r += ", APP_MAP d ";
			r += ", APP_MAP e ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and b.is_active in ('S', 'T') ";
			r += "and c.is_active in ('S', 'T') ";
			r += "and d.is_active = 'T' ";
			r += "and e.is_active = 'T' ";
			
			r += "and a.acc_id_src = b.sn ";
			r += "and a.acc_id_des = c.sn ";
			r += "and b.acc_cury = d.map_val ";
			r += "and c.acc_cury = e.map_val ";
			r += "and d.map_id = 'ACM.ACC_CURY' ";  // 貨幣 id
			r += "and e.map_id = 'ACM.ACC_CURY' ";
			
			if (aWithDate) {   
				r += "and date(a.mny_date) >= '" + m_date_s + "' ";
				r += "and date(a.mny_date) <= '" + m_date_e + "' ";
			}

			r += "and a.upd_usn = '" + my.g_usn + "' ";
			if (!accid.equals(an_acc_in_id) || accid.contains("%") || an_acc_in_id.contains("%")) {
				if (!accid.contains("%")) {
					r += "and b.sn in (" + accid + ") ";
				}
				
				if (!an_acc_in_id.contains("%")) {
					r += "and c.sn in (" + an_acc_in_id + ") ";
				}
			} else {
				r += "and (b.sn in (" + accid + ") or c.sn in (" + accid + ")) ";
			}
			
			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (int i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or b.project like '%" + aprjs[i].trim() + "%' ";
					r += "or c.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += " and (1=2 ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";
				r += "or b.acc_name like '%" + k + "%' ";
				r += "or c.acc_name like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or b.project like '%" + k + "%' ";
				r += "or c.project like '%" + k + "%' ";
				r += "or a.inv_no like '%" + k + "%' ";
				r += "or f.stk_name like '%" + k + "%' ";

				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}

			r += "order by a.mny_date desc ";
		}
		
		// --------------------------------------------------------------- APP_CAT
		if ("APP_CAT".equals(aApp)) {
			r = "select a.*, I_ORDER X_ORDER "
			  + ", a." + acat_name + " "
			  + "|| case when a.is_active = 'S' then ' " + getString(R.string.suspend) + "' else '' end V_1 " 
			  + ", case when a.cat_type = 0 then '" + getString(R.string.expense) + "' "
			  + " when a.cat_type = 1 then '" + getString(R.string.revenue) + "' "
			  + " end V_2 "
			  + ", " + "a.CAT_DESC V_3 ";
			
			r += "from " + m_app_id + " a ";
			
			r += "where 1=1 ";
			r += "and a.is_active in ('S', 'T') ";
			r += "and lower(a.app_id) = '" + m_cat_app_id.toLowerCase() + "' ";
			r += "and upd_usn = '" + my.g_usn + "' ";
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.cat_name like '%" + k + "%' ";
				r += "or a.cat_name_e like '%" + k + "%' ";
				r += "or a.cat_desc like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by cat_type, i_order ";
		}  // 完成 APP_CAT
		
		// --------------------------------------------------------------- APP_ITEM
		// 注意這裡顯示 budget
		if ("APP_ITEM".equals(aApp)) {
			r = "select a.SN, b.SN CAT_ID, b.I_ORDER, a.I_ORDER X_ORDER, a." + aitem_name + " ITEM_NAME, a.ITEM_DESC ";
			
			r += ", a." + aitem_name + " ";
			r += "|| case when a.is_active = 'S' then ' " + getString(R.string.suspend) + "' else '' end V_1 ";
			r += ", a.ITEM_DESC || '(' || a.i_order || ')' V_2 ";
			r += ", b." + acat_name + " CAT_NAME, b.I_ORDER C_ORDER, b.CAT_TYPE ";
			r += ", c.BGT_" + String.format("%02d", m_month_s + 1) + " ";  // 月份預算
			r += ", b.IS_ACTIVE ";
			
			r += "from ";
			r += " APP_CAT b ";
			r += "left join " + m_app_id + " a on a.cat_id = b.sn and a.is_active in ('T', 'S') ";
			r += "and lower(a.app_id) = '" + m_cat_app_id.toLowerCase() + "' ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";

			r += "left join ERM_BGT c on b.sn = c.cat_id and c.is_active = 'T' ";
			r += "and c.bgt_year = '" + my.my_date_cur().substring(0, 4) + "' "; // 本年度
			r += "and c.upd_usn = '" + my.g_usn + "' ";
			
			r += "where 1=1 ";
			r += "and b.is_active in ('T', 'S') ";
			r += "and lower(b.app_id) = '" + m_cat_app_id.toLowerCase() + "' ";
			r += "and b.upd_usn = '" + my.g_usn + "' ";
			
			// m_style 為 1 時, 只考慮該 cat_id 而已
			if (m_style.equals("1")) {
				r += "and a.cat_id = '" + m_cat_id + "' ";
			}

			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.item_name like '%" + k + "%' ";
				r += "or a.item_name_e like '%" + k + "%' ";
				r += "or a.item_desc like '%" + k + "%' ";

				r += "or b.cat_name like '%" + k + "%' ";
				r += "or b.cat_name_e like '%" + k + "%' ";
				r += "or b.cat_desc like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by b.cat_type, c_order, b.cat_name, a.i_order, b.i_order ";
		}  // 完成 APP_ITEM
		
		// ------------------------------------------------------------------ APP_FIELD
		if ("APP_FIELD".equals(aApp)) {
			r = "select a.* ";
			r += ", a.FIELD_TITLE V_1 ";
			r += ", a.I_ORDER V_2 ";
			r += ", a.FIELD_NAME V_3 ";
			r += ", a.FIELD_TYPE V_4 ";
			r += ", a.SUM_TYPE V_5 ";
			r += ", a.DEF_VALUE V_6 ";
			
			r += "from " + m_app_id + " a ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			r += "and a.app_id = '" + m_item_id + "' ";
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.field_name like '%" + k + "%' ";
				r += "or a.field_title like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by i_order ";
		}
		
		// ---------------------------------------------------------------- APP_STOCK
		if ("APP_STOCK".equals(aApp)) {
			String a_stock_def = my.get_ctrl_val(spStock, "0", aStock);
			
			r = "select b.*, a.PRICE, a.STK_CODE, a.STK_NAME, a.DATA_TIME ";
			
			r += ", a.STK_NAME || ' (' || a.STK_CODE || ')' V_1 ";
			r += ", (a.price*b.inv_qty) V_2 ";  // 最新 market
			r += ", a.price MKT_PRICE ";
			r += ", (b.inv_price*b.inv_qty) V_3 ";
			r += ", (a.price*b.inv_qty)-(b.inv_qty*b.inv_price) V_4 ";
			r += ", '(' || "  // 狀況
			   + " case when b.inv_status = 0 then '" + getString(R.string.inv_in_stock) + "' "
			   + " else '" + getString(R.string.inv_complete) + "' "
			   + " end || ') " + getString(R.string.buy) + getString(R.string.date) + ": ' || b.mny_date "
			   + " V_5 ";
			
			r += ", (b.inv_qty*b.inv_price) INV_EXP ";  // 投入成本
			r += ", (a.price*b.inv_qty) CUR_PRICE ";    // 現在價格
			r += ", (a.price*b.inv_qty)-(b.inv_qty*b.inv_price) INV_BALANCE ";  // 目前結餘
			
			r += "from " + m_app_id + " a "
			    + ", ACM_DATA b ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and b.is_active = 'T' ";
			r += "and b.inv_no <> '' ";			
			r += "and a.stk_code = b.inv_no ";
			r += "and b.upd_usn = '" + my.g_usn + "' ";
			
			if (a_stock_def.equals("%")) {
				r += "and (b.inv_status = 0 ";  // 還在庫存中	
				// 已出售
				r += " or (b.inv_status = 2 ";
				if (aWithDate) {   
					r += "and date(b.mny_date) >= '" + m_date_s + "' ";  // 依交易日期
					r += "and date(b.mny_date) <= '" + m_date_e + "' ";
				}				
				r += ")) ";
			} else {
				if (a_stock_def.equals("0")) {  // 還在庫存中	
					r += "and b.inv_status = '" + a_stock_def + "' ";
				} else if (a_stock_def.equals("1")) {  // 已出售
					r += "and b.inv_status = '2' ";
					if (aWithDate) {   
						r += "and date(b.mny_date) >= '" + m_date_s + "' ";  // 依交易日期
						r += "and date(b.mny_date) <= '" + m_date_e + "' ";
					}	
				}				
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by a.stk_code, b.mny_date ";
		}
		
		// ------------------------------------------------------------ APP_CURY
		if ("APP_CURY".equals(aApp)) {
			r = "select a.* "
			    + ", '(' || a.cury_code || ') ' || b.MAP_NAME_" + my.get_lang_idx() + " V_1 "
			    + ", b.MAP_NAME_" + my.get_lang_idx() + " || '(' || a.cury_code || ')' CURY_NAME "
			    + ", a.CASH_IN V_2 "
			    + ", a.DATA_TIME V_3 ";
			
			r += "from " + m_app_id + " a "
			   + ", APP_MAP b ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and b.is_active = 'T' ";
			r += "and a.cury_code = b.map_val ";
			r += "and b.map_id = 'ACM.ACC_CURY' ";
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.cury_code like '%" + k + "%' ";
				r += "or b.map_name_" + my.get_lang_idx() + " like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by b.map_order ";
		}
		
		// --------------------------------------------------------------------------------- APP_MAP
		// 一次性取出 ERM_DATA 及 ACM_DATA
		if ("APP_MAP".equals(aApp)) {
			r = "select a.* ";
			
			r += ", b.MNY_PRICE PRICE, '0' PRICE_IN "
			   + ", b.MNY_DATE MNY_DATE, b.MNY_PLACE MNY_PLACE, b.MNY_STORE MNY_STORE, b.MNY_DESC MNY_DESC ";
			
			r += ", c.CAT_NAME CAT_NAME, d.ITEM_NAME ITEM_NAME, e.ACC_NAME ACC_NAME ";
			
			r += ", case a.MAP_NAME_01 ";
			r += "when 'D' then '" + getString(R.string.freq_day) + "' ";
			r += "when 'W' then '" + getString(R.string.freq_week) + "' ";
			r += "when 'M' then '" + getString(R.string.freq_month) + "' ";
			r += "when 'Y' then '" + getString(R.string.freq_year) + "' ";
			r += " end V_1 ";
			
			r += ", '' V_2, '' V_3, '' V_4, '' V_5 ";
			
			r += "from " + aApp + " a ";
			r += ", ERM_DATA b ";
			r += ", APP_CAT c ";
			r += ", APP_ITEM d ";
			r += ", ACM_INFO e ";
			
			r += "where 1=1 ";
			
			r += "and a.map_val = b.sn ";
			r += "and a.is_active = 'T' and b.is_active = 'T' "
			   + "and c.is_active in ('T', 'S') and d.is_active in ('T', 'S') ";
			r += "and e.is_active in ('S', 'T') ";
			
			r += "and b.acc_id = e.sn ";
			r += "and b.item_id = d.sn and d.cat_id = c.sn ";
			r += "and upper(a.map_id) = '" + my.MAP_ID_BATCH + ".ERM_DATA' ";  // 為這個模板使用 APP_MAP
			
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			// ------------------------------------------------- sql union
			r += " union ";
			
			r += "select a.* ";
			r += ", b.MNY_PRICE PRICE, b.MNY_PRICE_IN PRICE_IN "
			   + ", b.MNY_DATE, c.ACC_NAME MNY_PLACE, d.ACC_NAME MNY_STORE, b.MNY_DESC MNY_DESC ";
			
			r += ", '' CAT_NAME, '' ITEM_NAME, '' ACC_NAME ";
			
			r += ", case a.MAP_NAME_01 ";
			r += "when 'D' then '" + getString(R.string.freq_day) + "' ";
			r += "when 'W' then '" + getString(R.string.freq_week) + "' ";
			r += "when 'M' then '" + getString(R.string.freq_month) + "' ";
			r += "when 'Y' then '" + getString(R.string.freq_year) + "' ";
			r += " end V_1 ";
			
			r += ", '' V_2, '' V_3, '' V_4, '' V_5 ";
			
			r += "from " + aApp + " a ";
			r += ", ACM_DATA b ";
			r += ", ACM_INFO c ";
			r += ", ACM_INFO d ";
			
			r += "where 1=1 ";
			
			r += "and a.map_val = b.sn ";
			r += "and a.is_active = 'T' and b.is_active = 'T' ";
			r += "and c.is_active in ('S', 'T') and d.is_active in ('S', 'T') ";
			
			r += "and b.acc_id_src = c.sn ";
			r += "and b.acc_id_des = d.sn ";
			r += "and a.map_id = '" + my.MAP_ID_BATCH + ".ACM_DATA' "; // 為這個模板使用 APP_MAP
			
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by map_name_01, map_name_02, b.mny_date ";
		}
		
		return r;
	}  // 完成 get_sql
	
	private data_pick m_menu = null;
	private data_pick m_menu_rpt = null;
	private Map<String, String> m_map_menu = new HashMap<String, String>();  
	
	private void open_form(String app_id, String mode){		
		my.show_progress(this, getString(R.string.loading), true);  		

		Map<String, String> map_obj = new HashMap<String, String>();			
		
		if (app_id.equals("ERM_BGT")) {
			map_obj.put("mode", "bgt");
			erm_bgt.set_map(map_obj);		
			m_obj.setClass(query.this, erm_bgt.class);					
		} else if (m_app_id.equals("ERM_DATA") || app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") || app_id.equals("ERM_ACM")) {
			String new_mode = mode;			
			// "split" opens the normal update form with is_split set to T.
			if (mode.equals("split") ) {
				map_obj.put("is_split", "T");
				new_mode = "upd";
			}
			map_obj.put("sn", Integer.toString(m_sn));
			map_obj.put("mode", new_mode);
			map_obj.put("template", m_template);
			map_obj.put("mny_date", m_date);
			
			if (app_id.equals("ERM_DATA")) {
				erm_data.set_map(map_obj);		
				m_obj.setClass(query.this, erm_data.class);				
			} else {
				acm_data.set_map(map_obj);		
				m_obj.setClass(query.this, acm_data.class);
			}
		} else if (m_app_id.equals("APP_STOCK") ) {
			map_obj.put("sn", Integer.toString(m_sn));
			map_obj.put("mode", mode);
			acm_data.set_map(map_obj);
			m_obj.setClass(query.this, acm_data.class);								
		} else if (m_app_id.equals("ACM_INFO") ) {
			map_obj.put("sn", Integer.toString(m_sn));
			map_obj.put("mode", mode);
			acm_info.set_map(map_obj);
			m_obj.setClass(query.this, acm_info.class);								
		} else if (m_app_id.equals("ACM_DATA") || app_id.equals("ACM_DATA")) {
			map_obj.put("sn", Integer.toString(m_sn));
			map_obj.put("mode", mode);
			map_obj.put("template", m_template); 
			acm_data.set_map(map_obj);
			m_obj.setClass(query.this, acm_data.class); 
		} else if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD")) {
			map_obj.put("mode", mode);
			map_obj.put("app_id", app_id);
			map_obj.put("cat_app_id", m_cat_app_id);	
			map_obj.put("cat_id", Integer.toString(m_cat_id));	
			map_obj.put("item_id", Integer.toString(m_item_id));	
			map_obj.put("sn", Integer.toString(m_sn));
			data_mgt.set_map(map_obj);		
			m_obj.setClass(query.this, data_mgt.class); 			
		} else if (m_app_id.equals("APP_MAP")) {		
			// MAP_ID_BATCH is used as a regex, and the "." after it matches any single character,
			// so the prefix plus one separator is stripped to leave the table name.
			String map_id = m_db.get_sql_val("select map_id from APP_MAP where sn = '"+m_sn+"' " ).replaceAll(my.MAP_ID_BATCH+".", "");
			map_obj.put("app_id", map_id );
			map_obj.put("mode", mode );
			String map_val = m_db.get_sql_val("select map_val from APP_MAP where sn = '"+m_sn+"' ");
			map_obj.put("sn", map_val );
			// Start date is the first 10 characters of MNY_DATE of the mapped record, read from
			// the table named by map_id.
			map_obj.put("start_date", m_db.get_sql_val("select substr(MNY_DATE, 1, 10) " +
															 "from "+map_id+" " +
															 "where sn = '"+map_val+"' "));
			batch_run.set_map(map_obj);
			m_obj.setClass(query.this, batch_run.class); 			
		} else {
			// For an unrecognised app id, the progress indicator is hidden again and no form is
			// opened.
			my.show_progress(query.this, "", false); 
			return;
		}
		
		// The launch uses request code 1010, so onActivityResult clicks the query button again
		// when the form returns, whatever its result code.
		new Thread () {
		    public void run () {
		    	startActivityForResult(m_obj, 1010);		   
		    }
		}.start();
				
	}	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data); 	

    	 // A null result is ignored only for 1012.
    	 if(requestCode == 1012){
    		 if (data == null) return;
    		 if (data.getStringExtra("action").equals(my.ACT_INIT_DATA) ) {
    			 init();    		    	   		 
    		 } 		 
    	 }

    	 if(requestCode == 1010)
			btnQuery.performClick();		
	    
	    // Only RESULT_OK is handled. A "date" result fills whichever date view was last tapped
	    // (m_tv) and persists it; any other type is appended to m_txt.
	    if (requestCode == 2000) {		   
		      if (resultCode == RESULT_OK) {
		    	  String val = data.getStringExtra("ret_value");			    	  
		    	  String type = data.getStringExtra("type"); 
		    	  
		    	  if (type.equals("date")) {
		    		if (m_tv.getId() == R.id.tvDateS  )  {
		    			m_date_s = val;
		    			m_db.set_sys_var(my.SYS_NAME, "p_date_s", m_date_s, true);		    			
		    		}
		    		
		    		if (m_tv.getId() == R.id.tvDateE  )  {
		    			m_date_e = val;	
		    			m_db.set_sys_var(my.SYS_NAME, "p_date_e", m_date_e, true);	
		    		}
		    		
		    		my.set_ctrl_val(m_tv, val, null);
					// A non-empty end_date means a range was picked, so both bounds are
					// overwritten and persisted, whichever view was tapped.
					String end_d = data.getStringExtra("end_date");
					if (end_d != null && !end_d.equals("")) {
						m_date_s = val;
						m_date_e = end_d;
						my.set_ctrl_val(tvDateS, val, null);
			    		my.set_ctrl_val(tvDateE, end_d, null);	
			    		m_db.set_sys_var(my.SYS_NAME, "p_date_s", m_date_s, true);	
			    		m_db.set_sys_var(my.SYS_NAME, "p_date_e", m_date_e, true);				    			
					}
		    		
		    	  } else {
		    		  my.set_append_text(m_txt, val, false);
		    	  }               
		      } 	
		 }	     
	} 	

	private void upd_acm_price(String sn){
		Map<String, String> map = my.get_erm_acm_sum(sn);
		// Missing keys count as 0. Example: 0=100, 1=250, A=30, B=10 gives -100+250-30+10 = 130.
		double price = - Double.parseDouble(my.get_map_val(map, "0", "0"))
					   + Double.parseDouble(my.get_map_val(map, "1", "0"))
					   - Double.parseDouble(my.get_map_val(map, "A", "0"))
					   + Double.parseDouble(my.get_map_val(map, "B", "0"));
		sql = "update ACM_INFO set ";
		sql += " upd_time = "+mydb.g_datetime_now+" ";
		// Any grouping commas are removed so the value is a plain SQL number, e.g. "1,234.5"
		// becomes 1234.5.
		sql += ", bank_mny = "+my.my_num_fmt(price).replaceAll(",", "")+" ";
		sql += "where sn = '"+sn+"' ";
		m_db.mydb_exec(sql);
		btnQuery.performClick();
		m_is_data_revised = true;
		my.show_toast(this, getString(R.string.upd_comp), 1);
	}
	
	private void pick_data(String act, String val, String app_id){

    	if (act.equals("date")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", act);
			map.put("value", val);
			cald_pick.set_map(map);    					    		
			my.show_cald(this, this.mCaldCompListener, map);								
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", act);
			map.put("value", val);
			map.put("map_id", app_id);
			// The title is "template" for template picks, "query" when the target field is the
			// query box, and empty otherwise.
			map.put("title", 
					act.equals("qry_template")?getString(R.string.template):
								m_txt.equals(txtQuery)?getString(R.string.query):"");	
			my.show_pick(query.this, this.mValueCompListener, map);	
		}		
	} 	
	
	private View get_adv_ctrl(String ex_tag){
		View view = null;
		RelativeLayout rlAdvQuery = (RelativeLayout)findViewById(R.id.rlAdvQuery);
		// Returns the first child whose tag matches. If none matches, the last child examined is
		// returned, or null when the layout has no children.
		for (int i=0;i<rlAdvQuery.getChildCount();i++){
			view = rlAdvQuery.getChildAt(i);
			String tag = (String) view.getTag();
			if (tag != null && tag.equals(ex_tag)) break;
		}		
		return view;
	}
	
	
	@Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
		   // Dialog 0 edits the start date and 1 edits the end date. Other ids get no dialog.
		   case 0:
		        return new DatePickerDialog(this, mDateSetListener, m_year_s, m_month_s, m_day_s);
		   case 1: 
		    	return new DatePickerDialog(this, mDateSetListener, m_year_e, m_month_e, m_day_e);
		   default:
		        return null;
		 }
	} 	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (my.get_api_level() < 5) {
		    // Only the first press is acted on; auto-repeats of a held back key are ignored.
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		        onBackPressed();		        
		    }
		}
		
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			init_menu(1000);
		}
		// The key is still passed on after any menu is shown.
		return super.onKeyDown(keyCode, event);
	}
	
	private void init_menu(int res_id){
		
		m_map_menu.clear();
		m_map_menu.put("type", "menu");
		m_map_menu.put("is_config", "T");
		m_map_menu.put("is_sync", "T");	
				
		// 1002 builds the fixed eight-entry report menu in its own picker. Every other id builds
		// the context menu below.
		if (res_id == 1002) {
			my.add_menu_item(m_map_menu, 0, R.string.erm_data     , R.drawable.erm_data);
			my.add_menu_item(m_map_menu, 1, R.string.acm_info     , R.drawable.acm_info);
			my.add_menu_item(m_map_menu, 2, R.string.acm_data     , R.drawable.acm_data);
			my.add_menu_item(m_map_menu, 3, R.string.erm_acm     , R.drawable.qry_erm_acm);		
			my.add_menu_item(m_map_menu, 4, R.string.qry_analysis, R.drawable.analysis);
			my.add_menu_item(m_map_menu, 5, R.string.app_cat      , R.drawable.catalog);
			my.add_menu_item(m_map_menu, 6, R.string.app_stock   , R.drawable.stock);
			my.add_menu_item(m_map_menu, 7, R.string.app_cury    , R.drawable.cury);
			m_map_menu.put("count", String.valueOf(8));
			if (m_menu_rpt == null){
				m_menu_rpt = new data_pick(this, this.mRptMenuListener, m_map_menu);
			} else {
				m_menu_rpt.load_ctrl(m_map_menu);
			}
			m_menu_rpt.show();			
			
			return;
		}
		

	 	// "Next page" takes slot 0 only while stepping back through query history and a later
	 	// query exists. Entry positions then follow the order of the add calls.
	 	int cnt = (m_query_idx < m_query.size() -1 && m_is_query_back)?1:0;
	
		if (cnt == 1)
			my.add_menu_item(m_map_menu, 0, R.string.next_page, R.drawable.next32);		

	 	// A setting of "F" hides the on-screen button, so its action is offered in the menu
	 	// instead.
	 	if (my.get_conf("is_btn_query", "T").equals("F")) {
	 		my.add_menu_item(m_map_menu, cnt++, R.string.query    , R.drawable.search);
	 	} 

	 	if (my.get_conf("is_btn_adv_query", "T").equals("F")) {
	 		my.add_menu_item(m_map_menu, cnt++, R.string.adv_query    , R.drawable.search);
	 	} 

	 	m_map_menu.put("is_add", "T");
		if (m_sn != 0) {
			m_map_menu.put("is_view", "T");		
			m_map_menu.put("is_upd", "T");
			m_map_menu.put("is_del", "T");
			
			if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD") ) 
				my.add_menu_item(m_map_menu, cnt++, R.string.copy, R.drawable.copy32);
			
			if (m_app_id.equals("ACM_INFO") && my.get_conf("is_acm_price", "F").equals("T")) 
				my.add_menu_item(m_map_menu, cnt++, R.string.upd_sum_price, R.drawable.acm_info);
			
			if (m_app_id.equals("ACM_INFO") && m_cutdate) 
				my.add_menu_item(m_map_menu, cnt++, R.string.card_paid_to_acm_data, R.drawable.acm_data);			
				
		}

		if (my.get_conf("is_btn_cal", "T").equals("F")) {
			my.add_menu_item(m_map_menu, cnt++, R.string.calculator    , R.drawable.cal32);
		}
		
		if (my.get_conf("is_btn_sort", "T").equals("F")) {
			my.add_menu_item(m_map_menu, cnt++, R.string.sort_data    , R.drawable.sort32);				
		}
		
		my.add_menu_item(m_map_menu, cnt++, R.string.tpl_list    , R.drawable.template32);
		my.add_menu_item(m_map_menu, cnt++, R.string.save2tpl    , R.drawable.database32);
		
		if (m_app_id.equals("ACM_INFO"))	
			my.add_menu_item(m_map_menu, cnt++, R.string.sort    , R.drawable.sort32);		
		
		if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD") ) {
			my.add_menu_item(m_map_menu, cnt++, R.string.sort    , R.drawable.sort32);
			
			if (m_app_id.equals("APP_CAT")) {
				my.remove_menu_item(m_map_menu, cnt, R.string.app_cat);
				my.add_menu_item(m_map_menu, cnt++, R.string.app_item, R.drawable.catalog);
				my.remove_menu_item(m_map_menu, cnt, R.string.app_field);				
			}

			if (m_app_id.equals("APP_FIELD")) {
				my.remove_menu_item(m_map_menu, cnt, R.string.app_cat);
				my.add_menu_item(m_map_menu, cnt++, R.string.app_item, R.drawable.catalog);
				my.remove_menu_item(m_map_menu, cnt, R.string.app_field);				
			}			

			if (m_app_id.equals("APP_ITEM")) {
				if (!m_style.equals("0")) my.add_menu_item(m_map_menu, cnt++, R.string.app_cat, R.drawable.catalog);
				my.add_menu_item(m_map_menu, cnt++, R.string.app_field, R.drawable.database32);
				my.remove_menu_item(m_map_menu, cnt, R.string.app_item);				
			}
			
		} 	
			
		if (m_template.equals("T") && m_cur_app_id.equals("ERM_DATA") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM")) ){
			my.add_menu_item(m_map_menu, cnt++, R.string.upd_inv_data, R.drawable.sync32);
			
			if (m_sn != 0) {
				my.add_menu_item(m_map_menu, cnt++, R.string.clear_inv_data, R.drawable.clear);
				my.add_menu_item(m_map_menu, cnt++, R.string.clear_barcode, R.drawable.clear);	
				my.add_menu_item(m_map_menu, cnt++, R.string.erm_split_data, R.drawable.split32);
				my.add_menu_item(m_map_menu, cnt++, R.string.erm_split, R.drawable.split32);
				my.add_menu_item(m_map_menu, cnt++, R.string.split_del, R.drawable.split32);
				my.add_menu_item(m_map_menu, cnt++, R.string.map, R.drawable.maps);
				my.add_menu_item(m_map_menu, cnt++, R.string.batch_run, R.drawable.batch32);				
			}
			
			if (my.get_conf("is_btn_cald", "T").equals("F"))
				my.add_menu_item(m_map_menu, cnt++, R.string.cald_pick, R.drawable.cald);
			
		} else {		
			my.remove_menu_item(m_map_menu, cnt, R.string.erm_split_data);
			my.remove_menu_item(m_map_menu, cnt, R.string.erm_split);
			my.remove_menu_item(m_map_menu, cnt, R.string.split_del);
			my.remove_menu_item(m_map_menu, cnt, R.string.map);
				
			if ((m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM")) && m_sn != 0 && my.get_ctrl_val(spSum, "0", aSum).equals("0") ) {
				my.add_menu_item(m_map_menu, cnt++, R.string.batch_run, R.drawable.batch32);
				my.add_menu_item(m_map_menu, cnt++, R.string.img_pick, R.drawable.gallery);
			} else {
				my.remove_menu_item(m_map_menu, cnt, R.string.batch_run);				
			}
		}
		my.add_menu_item(m_map_menu, cnt++, R.string.clear_filter, R.drawable.clear);
		my.add_menu_item(m_map_menu, cnt++, R.string.com_config    , R.drawable.config32);
		
		if (m_app_id.equals("QRY_ANALYSIS") || (m_template.equals("T") && m_cur_app_id.equals("ERM_DATA")) ){
			my.add_menu_item(m_map_menu, cnt++,   R.string.chart_config    , R.drawable.chart);
			
			if (my.get_conf("is_btn_chart" , "T").equals("F"))		
				my.add_menu_item(m_map_menu, cnt++, R.string.chart, R.drawable.chart);
		}
		
		// In summary mode (spSum not "0") the rows are aggregates, so view, add, update and delete
		// are turned off.
		if (m_app_id.equals("ERM_DATA") && !my.get_ctrl_val(spSum, "0", aSum).equals("0") ) {
			m_map_menu.put("is_view", "F");		
			m_map_menu.put("is_add", "F");
			m_map_menu.put("is_upd", "F");
			m_map_menu.put("is_del", "F");
		}
		
		if (m_app_id.equals("APP_CURY") || m_app_id.equals("APP_STOCK") || m_app_id.equals("QRY_ANALYSIS") ) {
			m_map_menu.put("is_view", "F");		
			m_map_menu.put("is_add", "F");
			m_map_menu.put("is_upd", "F");
			m_map_menu.put("is_del", "F");	
		}
		
		if (m_app_id.equals("APP_MAP") ) {
			m_map_menu.put("is_add", "F");			
		}
								
		my.add_menu_item(m_map_menu, cnt++,   R.string.reports    , R.drawable.template32);		
		
		if (m_sn != 0) my.add_menu_item(m_map_menu, cnt++, R.string.send_data    , R.drawable.share);
		my.add_menu_item(m_map_menu, cnt++, R.string.export    , R.drawable.csv32);
		
		if (btnChart.isChecked())
			my.add_menu_item(m_map_menu, cnt++, R.string.save_chart, R.drawable.chart);
		
		if (m_app_id.equals("ERM_DATA") && m_sn != 0){
			my.add_menu_item(m_map_menu, cnt++, R.string.fix_rev_price, R.drawable.about32);
			my.add_menu_item(m_map_menu, cnt++, R.string.fix_exp_price, R.drawable.about32);
		}
		
		if (m_app_id.equals("ACM_DATA")){
			my.add_menu_item(m_map_menu, cnt++, R.string.fix_acm_price, R.drawable.about32);
		}
		
		// count must equal the number of entries added, which is the final cnt.
		m_map_menu.put("count", String.valueOf(cnt));
		
		// The picker is built once and reloaded on later openings.
		if (m_menu == null){
			m_menu = new data_pick(this, this.mMenuListener, m_map_menu);
		} else {
			m_menu.load_ctrl(m_map_menu);
		}
    	m_menu.show();	
		
	}	
	
	
	private void upd_inv_data() {
		// The dialog is shown only if it exists and is not already showing.
		if (pd != null && !pd.isShowing()) {
			pd.setMessage(getString(R.string.loading));
			pd.show();
		}
		
		new Thread() {
			public void run() {
				do_upd_inv_data();
			}
		}.start();
	
	}

	private void do_upd_inv_data(){		
		// Selects this user's active records that have raw invoice data but no detail yet.
		sql = "select * " ;
		sql += "from ERM_DATA " ;
		sql += "where 1=1 " ;
		sql += "and is_active = 'T' " ;
		sql += "and upd_usn = '"+my.g_usn+"' " ;
		sql += "and inv_raw <> '' " ;
		sql += "and inv_detail = '' " ;
		Cursor c = m_db.mydb_query(sql);
		
		m_total = c.getCount();				
		m_inv_ok = m_total;
		m_cur = 0;
		
		// one runner per pending record; only the first is started here
		m_run = new Thread[m_total];
		int i = 0;
		while (c.moveToNext()) {
			final String sn = m_db.get_data(c, "SN");
			final String inv_raw = m_db.get_data(c, "INV_RAW");	
			
			m_run[i] = new Thread() {
				public void run() {
					sync_inv(sn, inv_raw);
				}
			};
			i++;
		}
		m_db.mydb_close_cursor(c);
		
		// run() is called directly, so the first runner executes on this worker thread rather than
		// a new one. With no pending records, message 4 is sent straight away.
		if (m_total > 0)
			m_run[0].run();
		else
			mHandler.sendEmptyMessage(4);
	}

    private void sync_inv(final String sn, final String inv_id) {
        HashMap map = null;
        map = my.sync_inv_data(this, inv_id);
        if (map == null) {
            m_inv_ok--;
        } else {
            int     cnt = Integer.parseInt(my.get_map_val(map, "count", "0"));
            String  inv_detail = "";
            String  sn_seller_name = my.get_map_val(map, "sellerName", "");

            // Inv header
            if (!sn_seller_name.equals("")) inv_detail += getString(R.string.seller_name) + ": " + sn_seller_name + "\n";
            inv_detail += getString(R.string.inv_row) + "|";
            inv_detail += getString(R.string.inv_desc) + "|";
            inv_detail += getString(R.string.qty) + "|";
            inv_detail += getString(R.string.unit_price) + "|";
            inv_detail += getString(R.string.total) + "\n";

            // Inv detail
            for (int i=0;  i < cnt; i++) {
                inv_detail += my.get_map_val(map, "rowNum_" + i, String.valueOf(i)) + "|";
                inv_detail += my.get_map_val(map, "description_" + i, "") + "|";
                inv_detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(map, "quantity_" + i, "0"))), false) + "|";
                inv_detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(map, "unitPrice_" + i, "0"))), false) + "|";
                inv_detail += my.my_num_fmt(Double.parseDouble(my.my_price(my.get_map_val(map, "amount_" + i, "0"))), false);
                if (i < cnt-1) inv_detail += "\n";
            }

            // Update data
            if (cnt > 0) {
                sql = "update ERM_DATA set ";
                sql += " upd_time = " + mydb.g_datetime_now + " ";
                sql += ", inv_detail = '" + inv_detail.replace("'", "''") + "' ";
                sql += "where sn = '" + sn +"' ";
                m_db.mydb_exec(sql);

            } else m_inv_ok--;
        }

        mHandler.sendEmptyMessage(1);
        mHandler.sendEmptyMessage(3);

    } // sync_inv()

    // Sorting result
    private void sorting() {
        if (btnChart.isChecked()) {
            String sort_sel = my.get_ctrl_val(spSum, "", aSum);
            if (sort_sel.equals("0")) spSum.setSelection(1, false);

            if (btnAdvQuery.isChecked()) btnAdvQuery.performClick();

            gen_chart(true);

        } else do_sorting();

    } // sorting()

    // Reversing the order of the listed groups and children
    private void do_sorting() {
        List<Map<String, String>> tmp_groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> tmp_children = new ArrayList<List<Map<String, String>>>();
        int i;

        for (i = m_groups.size()-1; i >= 0; i--) tmp_groups.add(m_groups.get(i));
        for (i = m_children.size()-1; i >= 0; i--) tmp_children.add(m_children.get(i));

        // Clear previous and add new
        m_groups.clear(); m_groups.addAll(tmp_groups);
        m_children.clear(); m_children.addAll(tmp_children);
        adpData.notifyDataSetChanged();
    } // do_sorting()

    // Sync data
    private void sync_data() {
        if (!my.is_connect(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.pls_connect));

            // Open dialog for WI-FI connection
            builder.setPositiveButton(getString(R.string.config), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            builder.show();
            my.show_progress(this, "", false);
            return;
        }

        ArrayList<String> fields = my.get_fields_list(m_app_id, "sync", false, "L");
        //=======================================================
        // Redundant and exclusive fields
        //=======================================================
        ArrayList<String> red_fields = new ArrayList<String>();
        red_fields.add("U_KEY");
        red_fields.add("SYNC_MODE");
        red_fields.add("SYNC_TIME");
        red_fields.add("P_APP_ID");
        red_fields.add("IS_FORCE");
        red_fields.add("PDA_OS");
        red_fields.add("PDA_OS_VER");
        red_fields.add("SYNC_MODE_DATA");
        red_fields.add("STK_RESET");

        //=======================================================
        // Remove redundant fields
        //=======================================================
        Map<String, Object> json_param = my.reset_json_param(m_app_id, my.SM_S2L_UPD, false, "S");
        String cols = "";
        for (int i = 0; i < fields.size(); i++) {
            String fld_name = fields.get(i);
            if (fld_name != null && !red_fields.contains(fld_name)) {
                cols += ", " + fld_name;

                if ("UPD_USN".equals(fld_name) || "REC_USN".equals(fld_name))
                     json_param.put(fld_name, my.g_usn);
                else json_param.put(fld_name, "");
            }
        }
        cols = cols.substring(2);

        //=======================================================
        // Downloading data
        //=======================================================
        Map[] records = my.rpc_json_sync(fields, my.WS_METHOD, json_param);
        if (records == null) {
            String msg = getString(R.string.fail) + ": " + getString(R.string.download_fail);
            my.show_progress(this, "", false);
            my.show_msg(this, "", msg);
            return;
        }

        String ret_code = (String) records[0].get("RET_CODE");
        if (ret_code.equals(my.RC_SUCCESS)) {
            // Clear previous data only when records were returned
            if (records.length > 1 && !m_app_id.equals("APP_STOCK")) {
                sql = "delete from " + m_app_id + " ";
                m_db.mydb_exec(sql);
            }

            for (int r = 1; r < records.length; r++) {
                // Stocks are replaced one by one
                if (m_app_id.equals("APP_STOCK")) {
                    String stk_code = (String) records[r].get("STK_CODE");
                    if (stk_code != null) stk_code = stk_code.replace("'", "''");
                    sql = "delete from " + m_app_id + " where stk_code = stk_name and stk_code = '" + stk_code + "' ";
                    m_db.mydb_exec(sql);
                }

                sql = "insert into " + m_app_id + " (" + cols + ") values (";
                for (int f = 0; f < fields.size(); f++) {
                    String fld_name = fields.get(f);
                    if (fld_name != null && !red_fields.contains(fld_name)) {
                        String fld_val = (String) records[r].get(fld_name);
                        if (fld_val != null) fld_val = fld_val.replace("'", "''");
                        sql += " '" + fld_val + "', ";
                    }
                }
                sql = sql.substring(0, sql.length()-2);
                sql += " ) ";
                m_db.mydb_exec(sql);
            }

            my.show_toast(this, getString(R.string.download_comp), 0);

            btnQuery.performClick();

        } else {
            String msg = getString(R.string.fail) + ": " + getString(R.string.download_fail);
            my.show_progress(this, "", false);
            my.show_msg(this, "", msg);
        }
    } // sync_data()

    // Email data
    private void qry_send_mail() {
        String recipients[] = null;
        int id = getResources().getIdentifier(m_app_id.toLowerCase(), "string", getPackageName());
        String subject = my.STR_IDA + ": " + getString(id);
        String msg = "";

        sql = get_sql(m_app_id, "and a.sn = '" + m_sn + "' ");
        ArrayList<String> headers   = get_headers(m_app_id);
        ArrayList<String> fields    = my.get_fields(m_app_id, "0", "raw", "");

        Cursor qry = m_db.mydb_query(sql);
        if (qry.moveToFirst()) {
            for (int h = 0; h < headers.size(); h++) {
                String fld_name = fields.get(h+1);
                String header   = headers.get(h);
                String fld_data = m_db.get_data(qry, fld_name);
                if (fld_data.equals("")) continue;

                // Expense / revenue
                if (fld_name.equals("CAT_TYPE")) {
                    if      (fld_data.equals("0")) fld_data = getString(R.string.expense);
                    else fld_data = getString(R.string.revenue);
                }

                // Account type
                if (fld_name.equals("A_TYPE")) {
                    int id1 = getResources().getIdentifier(fld_data.toLowerCase(), "string", getPackageName());
                    if (fld_data.equalsIgnoreCase("ERM_DATA")) {
                        String cat_type = m_db.get_data(qry, "CAT_TYPE");
                        fld_data = (cat_type.equals("0")) ? getString(id1) + " (" + getString(R.string.expense) + ")" : getString(id1) + " (" + getString(R.string.revenue) + ")";
                    }
                    else fld_data = getString(id1);
                }

                if (fld_name.startsWith("VAL_")) fld_data = get_query_app_fields(qry);
                else fld_data = header + ": " + fld_data;
                msg += fld_data + "\n";

                // Stop after the app fields
                if (fld_name.startsWith("VAL_")) break;
            }
        }
        m_db.mydb_close_cursor(qry);

        String mail = my.get_conf("send_data", "");
        if (!mail.equals("")) recipients = mail.split(",");

        my.send_mail(this, recipients, subject, msg);

    } // qry_send_mail()

    //-----------------------------------------------------------------------
    // Re-posting an expense or revenue amount to its account
    //-----------------------------------------------------------------------
    private void fix_exp_rev_price(boolean positive) {
        sql = "select * "; sql += "from ERM_DATA where sn = '" + m_sn + "' ";
        Cursor qry = m_db.mydb_query(sql);

        if (qry.moveToFirst()) {
            int acc_id = Integer.parseInt(m_db.get_data(qry, "ACC_ID"));
            double mny_price = Double.parseDouble(my.my_price(m_db.get_data(qry, "MNY_PRICE")));
            if (positive) mny_price = - mny_price;

            m_db.upd_data_trans("ins", "ERM_DATA", m_sn, acc_id, mny_price);
            fill_acc();
            m_is_data_revised = true;
            my.show_toast(this, getString(R.string.upd_comp), 1);
        } else my.show_toast(this, getString(R.string.fail), 1);
    } // fix_exp_rev_price()

    // Handling account adjustment
    private void fix_acm_price() {
        sql = "select * from ACM_DATA where sn = '" + m_sn + "' ";
        Cursor qry = m_db.mydb_query(sql);

        // Querying original data
        if (qry.moveToFirst()) {
            String str_acc_id_src   = m_db.get_data(qry, "ACC_ID_SRC"); String str_acc_id_des   = m_db.get_data(qry, "ACC_ID_DES");
            String str_mny_price    = my.my_price(m_db.get_data(qry, "MNY_PRICE"));
            String str_mny_price_in = my.my_price(m_db.get_data(qry, "MNY_PRICE_IN"));
            if (!my.is_number(str_mny_price)) str_mny_price = "0"; if (!my.is_number(str_mny_price_in)) str_mny_price_in = "0";

            m_db.upd_data_trans("ins", "ACM_DATA", m_sn, Integer.parseInt(str_acc_id_src), -Double.parseDouble(str_mny_price));
            m_db.upd_data_trans("ins", "ACM_DATA", m_sn, Integer.parseInt(str_acc_id_des),  Double.parseDouble(str_mny_price_in));
            fill_acc();
            m_is_data_revised = true;
            my.show_toast(this, getString(R.string.upd_comp), 1);

        } else my.show_toast(this, getString(R.string.fail), 1);

        m_db.mydb_close_cursor(qry);
    } // fix_acm_price()
    // ===========================================================
    // Gesture implementation
    // ===========================================================
    @Override
    public boolean onDown(MotionEvent e) {
        dismiss_popup();
        if (m_ges_func && my.is_ges_circle) m_pts.clear();

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        String swipe = "";

        if (e1 == null || e2 == null) return false;
        if (!m_ges_func) return false;

        swipe = my.detect_swipe(e1, e2, velocityX, velocityY);
        if (swipe.equals("")) return false;

        //=======================================================
        // Paging
        //=======================================================
        if (swipe.equals("SWIPE_UL") || swipe.equals("SWIPE_UR")) {
            int offset = -1;
            if (swipe.equals("SWIPE_UL")) offset = -1;
            if (swipe.equals("SWIPE_UR")) offset =  1;

            int next_pos = my.act_pos + offset;
            if (next_pos < 0) next_pos = 0;
            if (next_pos >= my.act_map.size()) next_pos = my.act_map.size() - 1;

            Map<String, String> next = my.get_act_map(next_pos);
            if (next == null) return false;

            String form_id = next.get("form_id");
            if (form_id.equals("query")) {
                my.set_act_pos(this, offset);
                next.put("is_prev_next", "T");
                my.act_map.set(next_pos, next);
                set_map(next);
                init_data(true);
            } else my.start_activity(this, offset);
            return true;

        } else if (swipe.equals("SWIPE_DL")) {
            my.show_pick_page(this);
            return true;

        } else if (swipe.equals("SWIPE_DR")) {
            if (my.is_ges_dr) exit();
            else return false;
            return true;

        //=======================================================
        // Date switching
        //=======================================================
        } else if (swipe.equals("SWIPE_LEFT")) {
            switch_date(+1);
            return true;

        } else if (swipe.equals("SWIPE_RIGHT")) {
            if (m_app_id.equalsIgnoreCase("APP_CAT") || m_app_id.equalsIgnoreCase("APP_ITEM") || m_app_id.equalsIgnoreCase("APP_FIELD") || m_app_id.equalsIgnoreCase("APP_CURY") || (m_app_id.equalsIgnoreCase("APP_MAP") && my.get_map_val(m_map, "map_id", "").equalsIgnoreCase(my.MAP_ID_BATCH))) {
                if (my.is_ges_menu) {
                    // Opening the options menu
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                    event.dispatch(this);
                    return true;
                }
            }

            switch_date(-1);
            return true;
        }

        return false;
    } // onFling()

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (m_ges_func && my.is_ges_circle) {
            Point pt = new Point((int)e2.getX(), (int)e2.getY());
            m_pts.add(pt);
        }

        return false;
    }
    @Override public void onLongPress  (MotionEvent e)    {}
    @Override public void onShowPress  (MotionEvent e)    {}
    @Override public boolean onSingleTapUp(MotionEvent arg0) { return false; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int h_btn_chart = btnChart.getHeight();
        int h_pos[]     = new int[2]; btnChart.getLocationOnScreen(h_pos);

        if ((my.is_btn_top && ev.getY() <= h_pos[1]+h_btn_chart) || (!my.is_btn_top && ev.getY() >= h_pos[1])) {
            return super.dispatchTouchEvent(ev);

        } else {
            if (ev.getAction() == MotionEvent.ACTION_UP) if (m_ges_func && my.is_ges_circle && my.is_circle(m_pts, my.ges_tolerance)) {
                exit();
                return true;
            }

            // We want to capture these to happen before the ListView does
            if (m_gesture != null && m_gesture.onTouchEvent(ev)) return true;
            else return super.dispatchTouchEvent(ev);
        }
    }

    // ===========================================================
    // Expandable List adapter
    // ===========================================================
    private class myExpandableListViewAdapter extends SimpleExpandableListAdapter {
        private List<Map<String, String>> mGroupData;
        private String[] mGroupFrom;
        private int[] mGroupTo;

        private List<List<Map<String, String>>> mChildData;
        private String[] mChildFrom;
        private int[] mChildTo;

        public myExpandableListViewAdapter(
                Context context,
                List<Map<String, String>> groupData,
                int groupLayout,
                String[] groupFrom,
                int[] groupTo,
                List<List<Map<String, String>>> childData,
                int childLayout,
                String[] childFrom,
                int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo,
                    childData, childLayout, childFrom, childTo);

            mGroupData = groupData; mGroupFrom = groupFrom; mGroupTo = groupTo;
            mChildData = childData; mChildFrom = childFrom; mChildTo = childTo;
        }

        @Override
        public boolean hasStableIds() { return true; }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) v = newChildView(isLastChild, parent);
            else v = convertView;
            bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo, groupPosition, childPosition);
            return v;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) v = newGroupView(isExpanded, parent);
            else v = convertView;
            bindView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo, groupPosition, 0);
            return v;
        }

        private void bindView(View view, Map<String, ?> data, String[] from, int[] to, int groupPosition, int childPosition) {
            int len = to.length;
            TextView v;

            // Retrieving raw data
            String map_data = "";
            map_data = (String) data.get("DATA"); if (map_data == null) map_data = "";

            for (int i = 0; i < len; i++) {
                v = (TextView) view.findViewById(to[i]);
                if (v != null) {
                    String key = from[i];
                    String text = (String) data.get(key);

                    // Ignoring DATA
                    if ("DATA".equals(key)) {
                        continue;
                    }

                    if (text == null || text.equals("")) {
                        v.setVisibility(View.GONE);
                        continue;
                    }

                    text = text.replaceAll(getString(R.string.suspend), "<font color=\"#ff0000\">" + getString(R.string.suspend) + "</font>");
                    v.setVisibility(View.VISIBLE);
                    v.setText(Html.fromHtml(text));
                    v.setTextColor(getResources().getColor(R.color.font));

                    if (map_data.contains(key)) v.setTextColor(m_hilicolor);
                }
            }

            // Retrieving MAP
            String map_cnt = "";
            map_cnt = (String) data.get("MAP");
            if (map_cnt != null && !map_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgMap);
                if (map_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving batch
            String batch_cnt = "";
            batch_cnt = (String) data.get("BATCH");
            if (batch_cnt != null && !batch_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgBatch);
                if (batch_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving IMAGE
            String image_cnt = "";
            image_cnt = (String) data.get("IMAGE");
            if (image_cnt != null && !image_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgGal);
                if (image_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving SPLIT
            String split_cnt = "";
            split_cnt = (String) data.get("SPLIT");
            if (split_cnt != null && !split_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgSplit);
                if (split_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving SPLITED
            String splited_cnt = "";
            splited_cnt = (String) data.get("SPLITED");
            if (splited_cnt != null && !splited_cnt.equals("")) {
                ImageView img = (ImageView) view.findViewById(R.id.imgSplited);
                if (splited_cnt.equals("T")) img.setVisibility(View.VISIBLE);
                else img.setVisibility(View.GONE);
            }

            // Retrieving inv_detail
            String inv_detail = (String) data.get("INV_DETAIL");
            if (inv_detail != null) {
                TableLayout table = (TableLayout) view.findViewById(R.id.tableInvDetail);
                if (table != null) {
                    table.removeAllViews();

                    if (inv_detail.equals("")) {
                        table.setVisibility(View.GONE);
                    } else {
                        table.setVisibility(View.VISIBLE);

                        int color_fnt = my.get_color(query.this, R.color.font);
                        int color_fnt_progress = my.get_color(query.this, R.color.font_blue);

                        // Back color
                        int color_back = my.get_color(query.this, R.color.back);

                        String data_rows[] = inv_detail.split("\n");
                        for (int i = 1; i < data_rows.length; i++) {
                            String data_cols[] = data_rows[i].split("\\|");

                            TableRow trow = add_row(color_back);
                            for (int j = 0; j < data_cols.length; j++) {
                                String col_val = data_cols[j];
                                TextView txt = new TextView(query.this);
                                txt.setTextColor(color_fnt_progress);
                                txt.setText(col_val);
                                if (i == 1) txt.setTextColor(color_fnt);
                                if (j == 0 || j == 2) txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                if (j > 2) txt.setGravity(Gravity.RIGHT);
                                txt.setPadding(2, 0, 2, 0);
                                trow.addView(txt);
                            }
                            table.addView(trow);
                        }
                    }
                }
            }

            // Setting budget
            String bgt = (String) data.get("BGT");
            if (bgt != null) {
                TextView tv = (TextView) view.findViewById(R.id.tvBgt);
                ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
                if (pb != null) {
                    if (bgt.equals("")) {
                        tv.setVisibility(View.GONE);
                        pb.setVisibility(View.GONE);
                    } else {
                        double d_bgt = Double.parseDouble(my.my_price(bgt));
                        double d_bgt_exp = Double.parseDouble((String) data.get("BGT_EXP"));
                        double d_bgt_rem = d_bgt - d_bgt_exp;
                        int bgt_rem_pct = 0;
                        if (d_bgt > 0) bgt_rem_pct = (int) (100 * d_bgt_rem / d_bgt);
                        String msg = my.my_num_fmt(d_bgt_exp) + " / " + my.my_num_fmt(d_bgt);
                        msg += " (" + my.my_num_fmt(d_bgt_rem) + ") " + bgt_rem_pct + "%";
                        tv.setText(Html.fromHtml(msg));
                        pb.setProgress(bgt_rem_pct);
                        tv.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.VISIBLE);
                    }
                }
            }

        } // bindView()
    } // myExpandableListViewAdapter()
} // query.java
