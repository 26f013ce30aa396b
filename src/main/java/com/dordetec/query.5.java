package com.dordetec;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener  {	
	private static boolean m_is_project = false; // false: the project list is not filled
	private static boolean m_is_query_back = false; // show back button
	private static boolean m_is_show_split = false; // show_split
	/**
	 * Static, so all instances of this activity share one parameter map.
	 */
	private static Map<String,String> m_map; // per map
	private String m_app_id;             
	private String m_cat_app_id;
	private String m_date;	
	private int m_sn = 0;
	private int m_cat_id = 0;
	private int m_item_id = 0;
	private String m_template = "";
	private String m_style = ""; // Display style: [0]Normal(default), [1]Daily, [2]Weekly
	private mydb m_db;
	private TableLayout m_tab;
	private EditText txtQuery;
	private Spinner spType, spCatApp, spCat, spItem, spAcc, spAccIn, spAnyItem;
	private Spinner spShowType, spSum;
	private String aType[][];
	private String aCatApp[][];
	private String aShowType[][];
	private String aAnyItem[][];
	private ExpandableListView elvData;
	private String m_pre_cat_id = "%"; //like all	
	private boolean m_first = true;
	private boolean m_is_init = true;
	private myExpandableListViewAdapter adpData;
	private List<Map<String,String>> m_groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String,String>>> m_children = new ArrayList<List<Map<String,String>>>();
	private List<String> aCatMapSelected = new ArrayList<String>();
	// date
	private int m_start_day = 1; // Date bar setting
	private String m_date_s, m_date_e;	
	private ToggleButton btnChart, btnToggleLV, btnSort;//Title bar
	private String m_chart_type = "pie";
	// -- Query analysis --
	private int m_width = 0;
	/**
	 * One checked flag per chart field checkbox, kept here because the checkboxes are recreated
	 * every time the chart popup opens.
	 */
	private boolean[] m_cbs = new boolean[21];//21 checkbox
	/*-- View chart --*/
	private static PopupWindow m_pop = null;//Chart control
	private static View m_chart_ctrl = null;	
	private String sql;
	private ImageView btnZoom, btnZoomIn, btnZoomOut, btnChartLabel;//Button chart
	
	// Keeps the checked state of a chart checkbox; the tag "cbN" maps to index N-1
	View.OnClickListener cbListener = new View.OnClickListener() {
		public void onClick(View v) {
			String cb_no = ((String) v.getTag()).replaceAll("cb", "");
			// A tag that is just "cb" maps to index 0; any number outside 1..21 falls outside
			// m_cbs.
			int pos = !cb_no.equals("") ? Integer.parseInt(cb_no) - 1 : 0;
			m_cbs[pos] = ((CheckBox) v).isChecked();
		}
	};
	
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
    
    /**
     * Shows popup configuration
     */
    private static PopupWindow m_pop_conf = null;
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
}
