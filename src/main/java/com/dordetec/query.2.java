package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.view.GestureDetector;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener	{
	private static Map<String, String> m_map;

	private String m_app_id, sql;	
	private int m_sn = 0;
	private boolean m_is_init = true;

	private mydb m_db;		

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
	
}
