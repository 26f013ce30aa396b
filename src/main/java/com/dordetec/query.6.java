package com.dordetec;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsaren.DragNDrop.DragNDropListActivity;
import com.org.QuickActionActivity.ActionItem;
import com.org.QuickActionActivity.QuickAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class query extends Activity  implements GestureDetector.OnGestureListener
{
	private static final Intent m_obj 	= new Intent();
	private static PopupWindow m_pop_month  = null;
    private static View m_pop_month_view    = null;
    private static QuickAction mQuickAction = null;
    
	private mydb m_db;
	
	private TextView tvDateS;
	private TextView tvDateE;
	private Button btnDate;
	private Button btnLast;  
	private ImageView btnQuery;
	private Spinner spCatApp;
	
	private String m_app_id, m_date_s, m_date_e, m_date;
	private myExpandableListViewAdapter adpData;
	private String[][] aCatApp;
	
	private String sql;
	private int m_sn = 0;
	private int m_cat_id = 0;
	private int m_item_id = 0;
	private String m_cur_app_id = "ERM_DATA";
	
	private int m_year_s, m_month_s, m_day_s;
	private int m_year_e, m_month_e, m_day_e;
	private String m_year = "";
	private String m_month = "";
	private String m_style = "";
	
	private Map<String, Double> m_card_paid = new HashMap<String, Double>();
	
	private HashMap<String, String> m_map_quick_action = new HashMap<String, String>();
	
	private int m_width = 0;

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
        
        double bee_price = Double.parseDouble(pre_price);						// 上期結轉
        // Balances may be stored negative; only the magnitude is used.
        if (bee_price < 0) bee_price = -bee_price;
        
        val += getString(R.string.card_last_price);
        val += "(" + map.get("start") + "~" + map.get("end") + "): ";
        val += my.my_num_fmt(bee_price);
        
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
    	
        String bee_this = map.get("price");
        bee_this = (bee_this.equals("")) ? "0" : bee_this;
        
        double card_bee = Double.parseDouble(bee_this);
        if (card_bee < 0) card_bee = -card_bee;
        
        val += "<br />" + getString(R.string.card_price_no);
        val += "(" + map.get("start") + "~" + map.get("end") + "): ";
        val += my.my_num_fmt(card_bee);
        
        // Carried balance minus paid plus unbilled. E.g. 5000 − 3000 + 2000 = 4000.
        card_paid_cur = (bee_price - card_this + card_bee);
        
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
	
}
