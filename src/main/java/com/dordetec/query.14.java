package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener{
	private String m_template = ""; 
	private String m_style = "";
	/**
	 * These are static, so every instance of this activity shares them.
	 */
	private static Map<String, String> m_map;	
	
	private TextView tvDateS;
	private TextView tvDateE;
	private Spinner spCat;
	private ImageView btnQuery;
	private EditText txtQuery;
	private Spinner spItem;
	private Spinner spType;
	private Spinner spAcc;
	private Spinner spAccIn;
	private Spinner spSum;
	private Spinner spCury;
	private Spinner spShowType;
	
    private ToggleButton btnToggleLV;
	private ToggleButton btnToggleCald;
	private ToggleButton btnToggleCard;
	private ToggleButton btnToggleSum;
	private ToggleButton btnChart;
	private ToggleButton btnChartClick;
	private ToggleButton btnAdvQuery;
	private Spinner spAnyItem;
	private Button btnDate;
    private ImageView btnQrySel;
	private CheckBox cbDate;
	private ToggleButton btnSort;
	private static boolean m_is_project = false;
	private static boolean m_is_show_type = false;
	private Spinner spProject;
	
	/**
	 * "%" means no filter for category, item and project, matching the fallback used in
	 * chart_query.
	 */
	private String m_pre_cat_id = "%", m_pre_item_id = "%", m_pre_project_id = "%";
	private List<String> aCatMapSelected = new ArrayList<String>(), aItemMapSelected = new ArrayList<String>();
	private List<String> aProjectMapSelected = new ArrayList<String>();
	private mydb m_db;
	
	private String[][] aSum;
	private String[][] aAnyItem;
    
	private boolean m_is_btns = true;
	private Button btnCat, btnItem, btnAcc, btnAccIn, btnLast, btnNext;
	
	private String m_app_id, sql;
	private String m_date_s, m_date_e;
	private int m_year_s, m_month_s, m_day_s, m_year_e, m_month_e, m_day_e;

    private Spinner spGroupType;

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

}
