package com.dordetec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class query extends Activity  
								 implements GestureDetector.OnGestureListener{	
	
	private String sql;
	
	private mydb m_db;
	
	private EditText txtQuery;
	private EditText m_txt;
	private ImageView btnQuery;
	private ToggleButton btnChart;
	private Spinner spSum;
	private TextView m_tv;
	private TextView tvDateS, tvDateE;
	
	private ProgressDialog pd;
	
	private data_pick m_menu = null;
	private data_pick m_menu_rpt = null;
	private Map<String, String> m_map_menu = new HashMap<String, String>();  
		
	private int m_sn = 0;
	private int m_cat_id = 0;
	private int m_item_id = 0;
	
	private String m_app_id;
	private String m_cat_app_id;
	private String m_template = "";
	private String m_cur_app_id = "ERM_DATA";
	private String m_date;
	
	private String m_date_s,m_date_e;
	private int m_year_s, m_month_s, m_day_s;
	private int m_year_e, m_month_e, m_day_e;

	private static boolean m_is_query_back = false;

	private String[][] aSum;
	private String m_style = "";
	private boolean m_cutdate = false;
	private boolean m_is_data_revised = false;
	
	private List<String> m_query = new ArrayList<String>();
	private static int m_query_idx = 0;
	
	
	/**
	 * A single static Intent is shared by every open_form call. Only its target class is changed
	 * here; the form's data goes through each class's static set_map instead of extras.
	 */
	private static final Intent m_obj = new Intent();	
	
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

	/**
	 * These counters are shared with the per-record runners. m_inv_ok starts at the total number
	 * of records.
	 */
	private int m_inv_ok=0, m_total = 0, m_cur = 0;
	private Thread[] m_run;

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
	
}
