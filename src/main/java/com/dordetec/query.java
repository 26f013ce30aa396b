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

public class query extends Activity implements GestureDetector.OnGestureListener{

	private MultiSpinner msAcc, msAccIn, msCat, msProject, msItem;
	private Spinner spSum, spGroupType, spCat, spAcc, spCury, spItem,
			spType, spAccIn, spProject, spStock, spShowType, spAnyItem, spCuryAcc;
	private Button btnDate, btnNext, btnLast, 
			btnItem, btnCat, btnAcc, btnAccIn, btnProject;
	private ToggleButton btnToggleLV, btnToggleCald, btnToggleSum, btnToggleCard,
			btnSort, btnChart, btnChartClick, btnAdvQuery;
	private EditText txtQuery;
	private EditText m_txt;
	private ImageView btnQrySel, btnZoom, btnZoomIn, btnZoomOut, btnChartLabel, btnQuery;
	private TextView tvDateS, tvDateE, m_tv;

	private GraphicalView m_view;
	private myChart m_chart;

	private int m_sn = 0, m_cat_id = 0; // 編號
	private String m_app_id;
	private String m_template = ""; // 樣板查詢
	private String m_cur_app_id = "ERM_DATA";
	private String m_date;
	private String m_year = "";
	private String m_month = "";
	private String m_date_s, m_date_e;

	private static boolean m_is_qry_by_template = false;
	private boolean m_cutdate = false;
	private boolean m_sum_price = false;
	private static int m_color;

	private int m_date_sel = 0;

	private String m_style = "";

	/**
	 * "%" means every account, category or project.
	 */
	private String m_pre_acc_id = "%", m_pre_acc_in_id = "%",
			m_pre_cat_id = "%", m_pre_project_id = "%";

	/**
	 * One flag per option checkbox, indexed by the number in the checkbox tag minus one.
	 */
	private boolean [] m_cbs = new boolean [21];

	private myExpandableListViewAdapter adpData;

	private View m_cur_view;

	/**
	 * Popups are static, so they are shared by every instance of this screen.
	 */
	private static PopupWindow m_pop_hint = null;
	private static PopupWindow m_pop = null;
	private static PopupWindow m_pop_conf = null;
	private static Map<String, String> m_map; // 系統參數

	private static PopupWindow m_pop_month = null;
	
	// SQLiteHelper
	private mydb m_db;

	private String [][] aShowType;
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

	View.OnClickListener cbListener = new View.OnClickListener()	{
		public void onClick(View v)
		{
			// A tag of "cbN" sets flag N-1, so "cb3" sets m_cbs[2]. An empty tag falls back to
			// index 0. N must be 1 to 21, or the write runs past the array.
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
			String val = (String) m_chart.get_key().get(idx);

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

}
