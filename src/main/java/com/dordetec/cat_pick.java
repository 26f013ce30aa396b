/*
 * Shows a dialog for choosing a category and then an item within it, each drawn as rows of buttons
 * built from database rows. The constructor reads the option map, inflates a vertical or
 * horizontal layout and wires the buttons, then init_data fills the categories, and fill_pop_cat
 * ends by filling the items for the chosen category. Clicking a category refills the items. A long
 * press opens a quick-action menu whose add, update, delete and sort entries start data_mgt or
 * DragNDropListActivity for a result, or soft-delete after confirmation. The current picks
 * (m_cat_sn, m_item_sn), their m_pre_ snapshots and m_map_val are shared by all handlers, and
 * m_map_val is what the listener receives.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galsaren.DragNDrop.DragNDropListActivity;
import com.org.QuickActionActivity.ActionItem;
import com.org.QuickActionActivity.QuickAction;
import com.org.QuickActionActivity.QuickAction.OnActionItemClickListener;

import java.util.HashMap;
import java.util.Map;

public class cat_pick extends Dialog 
{
	/**
	 * Receives m_map_val holding cat_sn, item_sn and an action of "complete" or "cancel"; every
	 * call passes the same map object owned by this dialog.
	 */
	public interface OnValueCompletedListener 
    {
        public void valueCompleted(Map<String, String> map_val);
    }
	
	private Context 						m_context 		= null;
    private View 							m_view 			= null;
    
    /**
     * Only "H" changes the layout and wrapping; any other value behaves as the vertical style.
     */
    private String							m_style			= "V";
    /**
     * Set in the constructor to 90% of the display width; it is the row-width limit for wrapping
     * buttons, and in "H" style it is halved per column.
     */
    private int								m_width			= 0;
    
    /**
     * Category type filter passed to fill_pop_cat by init_data and after a delete.
     */
    private String							m_cat_type		= "0";
    
    /**
     * Current picks, changed by clicks, by long presses (before the menu opens) and by the fill
     * methods when they auto-select.
     */
    private String							m_cat_sn;
    private String							m_item_sn;
    
    /**
     * Picks reported on Cancel; snapshotted by init_data and do_show_mgt, and filled in by the
     * fill methods when they start empty.
     */
    private String							m_pre_cat_sn;
    private String							m_pre_item_sn;
    
    /**
     * m_map carries the caller's options in; m_map_val carries the result out to the listener.
     */
    private HashMap<String, String>  		m_map   		= null;
    private HashMap<String, String>  		m_map_val	  	= null;
    
    /**
     * Static, so it is shared by every instance; the cancel entries dismiss whichever menu was
     * opened last.
     */
    private static QuickAction 				mQuickAction;
    
    private mydb 							m_db			= null;
    
    /**
     * Scratch query text shared by the fill and delete methods; each method rebuilds it from the
     * first clause, so no text carries over between calls.
     */
    private String							sql				= "";
	
    private OnValueCompletedListener 		mListener;
	
    /**
     * Order matters here: set_vals must run before the layout is chosen because it sets m_style,
     * and m_width must be set before init_data because both fill methods read it. The context is
     * cast to Activity several times, so it must be one.
     */
    public cat_pick(Context context, OnValueCompletedListener listener, HashMap<String, String> map) 
	{
        super(context);
        
        m_db = dordetec.db;
        
        this.m_context = context;
        this.mListener = listener;
        this.m_map	   = map;
        
        set_vals();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        int layout = R.layout.cat_item_pick_v;
        if (m_style.equals("H"))
        	layout = R.layout.cat_item_pick_h;
        
        m_view = LayoutInflater.from(context).inflate(layout, null);
        
        setContentView(m_view);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
   	 	m_width = my.get_display_width((Activity) m_context);
    	// For example, a 1080-pixel-wide display gives m_width 972.
    	m_width = (int)(m_width * 0.9);
    	
   	 	Button btn = (Button) m_view.findViewById(R.id.btnCIComplete);
   	 	btn.setOnClickListener(btnListener);
   	 	
   	 	btn = (Button) m_view.findViewById(R.id.btnCICancel);
   	 	btn.setOnClickListener(btnListener);
   	 	
   	 	btn = (Button) m_view.findViewById(R.id.btnAddCat);
   	 	btn.setOnClickListener(btnListener);
   	 	
   	 	btn = (Button) m_view.findViewById(R.id.btnAddItem);
   	 	btn.setOnClickListener(btnListener);
   	 	
   	 	btn = (Button) m_view.findViewById(R.id.btnCatSort);
   	 	btn.setOnClickListener(btnListener);
   	 	
   	 	btn = (Button) m_view.findViewById(R.id.btnItemSort);
   	 	btn.setOnClickListener(btnListener);

   	 	// In "H" style the category and item panels sit side by side at half width each, e.g. 972
   	 	// / 2 = 486.
   	 	if (m_style.equals("H"))
	 	{
	 		RelativeLayout rl = null;
	 		rl = (RelativeLayout) m_view.findViewById(R.id.rlCatMain);
   	 		// The freshly created params are replaced at once by the panel's existing params, so
   	 		// only the width of the inflated layout's own params changes.
   	 		LayoutParams parm = new RelativeLayout.LayoutParams(-2, -2);
   	 		parm = (LayoutParams) rl.getLayoutParams();
   	 		parm.width = (int) m_width / 2;
			rl.setLayoutParams(parm);

	 		rl = (RelativeLayout) m_view.findViewById(R.id.rlItemMain);
   	 		parm = new RelativeLayout.LayoutParams(-2, -2);
   	 		parm = (LayoutParams) rl.getLayoutParams();
   	 		parm.width = (int) m_width / 2;
			rl.setLayoutParams(parm);
	 	}

   	 	init_data();
	}
    
    /**
     * Current and pre values start equal, so a Cancel with no changes reports what was passed in;
     * the result map is seeded so get_map_val is never empty.
     */
    private void set_vals()
    {
    	m_cat_type		= my.get_map_val(m_map, "cat_type", "0");
    	
    	m_pre_cat_sn	= my.get_map_val(m_map, "cat_sn", "");
    	m_pre_item_sn	= my.get_map_val(m_map, "item_sn", "");
    	
    	m_cat_sn 		= m_pre_cat_sn;
    	m_item_sn 		= m_pre_item_sn;
    	
    	m_style			= my.get_map_val(m_map, "style", "V");
    	// Keeps the same result map if set_vals runs again, so a map already handed out stays
    	// current.
    	if (m_map_val == null)
    		m_map_val = new HashMap<String, String>();
    	
    	m_map_val.put("cat_sn", m_cat_sn);
    	m_map_val.put("item_sn", m_item_sn);
    }
    
    public HashMap<String, String> get_map_val()
    {
    	return m_map_val;
    }
	
	/**
	 * Complete and Cancel both notify the listener and then dismiss; the add and sort buttons act
	 * on the current picks, the same as the long-press menu entries.
	 */
	View.OnClickListener btnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			my.my_vibrate(m_context);
			
			int vId = v.getId();
			
			if (vId == R.id.btnCIComplete)
			{
				m_map_val.put("cat_sn", m_cat_sn);
				m_map_val.put("item_sn", m_item_sn);
				m_map_val.put("action", "complete");
				if (mListener != null)
					mListener.valueCompleted(m_map_val);
				dismiss();
			} else if (vId == R.id.btnCICancel)
			{
				// Cancel reports the snapshot: if the dialog opened with category "5" and the user
				// moved to "7", the listener still gets "5".
				m_map_val.put("cat_sn", m_pre_cat_sn);
				m_map_val.put("item_sn", m_pre_item_sn);
				m_map_val.put("action", "cancel");
				if (mListener != null)
					mListener.valueCompleted(m_map_val);
				dismiss();
			} else if (vId == R.id.btnAddCat)
			{
				show_mgt("add", "APP_CAT", m_cat_sn);
			} else if (vId == R.id.btnAddItem)
			{
				show_mgt("add", "APP_ITEM", m_item_sn);
			} else if (vId == R.id.btnCatSort)
			{
				sort_data("APP_CAT");
			} else if (vId == R.id.btnItemSort)
			{
				sort_data("APP_ITEM");
			}
		}
    };
    
    /**
     * Takes the snapshot that Cancel will report, then rebuilds both panels; being public, it can
     * also be called to refresh the lists.
     */
    public void init_data()
    {
    	m_pre_cat_sn = m_cat_sn;
    	m_pre_item_sn = m_item_sn;
    	fill_pop_cat(m_cat_type);
    }
    
    /**
     * Every branch acts on m_cat_sn, which catLongListener sets to the pressed button's SN just
     * before the menu opens.
     */
    OnActionItemClickListener actionCatClickListener = new OnActionItemClickListener() 
	{
		@Override
		public void onItemClick(int id) 
		{			
			if (id == R.string.add) 
			{
				show_mgt("add", "APP_CAT", m_cat_sn);
			}
			if (id == R.string.upd) 
			{
				show_mgt("upd", "APP_CAT", m_cat_sn);
			}
			if (id == R.string.del) 
			{
				del_data("APP_CAT", m_cat_sn);
			}
			if (id == R.string.sort)
			{
				sort_data("APP_CAT");
			}
			if (id == R.string.cancel) 
			{
				mQuickAction.dismiss();
			}
		}
	};
	
	/**
	 * Same dispatch as the category menu but for items, using the m_item_sn that itemLongListener
	 * set.
	 */
	OnActionItemClickListener actionItemClickListener = new OnActionItemClickListener() 
	{
		@Override
		public void onItemClick(int id) 
		{			
			if (id == R.string.add) 
			{
				show_mgt("add", "APP_ITEM", m_item_sn);
			}
			if (id == R.string.upd) 
			{
				show_mgt("upd", "APP_ITEM", m_item_sn);
			}
			if (id == R.string.del) 
			{
				del_data("APP_ITEM", m_item_sn);
			}
			if (id == R.string.sort)
			{
				sort_data("APP_ITEM");
			}
			if (id == R.string.cancel) 
			{
				mQuickAction.dismiss();
			}
		}
	};
	
	/**
	 * Builds the five entries in the fixed order add, update, delete, sort, cancel. The listener
	 * is attached after show because a choice only comes later; any menuType other than the two
	 * listed leaves the menu with no listener.
	 */
	private void openQuickAction(View v, int menuType) // 1003: category menu, 1004: item menu
	{
		my.my_vibrate(m_context);
		
		Resources res = m_context.getResources();

		ActionItem addItem     = new ActionItem();
		addItem.setId(R.string.add);
		addItem.setTitle(res.getString(R.string.add));				
		addItem.setIcon(res.getDrawable(R.drawable.add32));
		
		ActionItem updItem     = new ActionItem();
		updItem.setId(R.string.upd);
		updItem.setTitle(res.getString(R.string.upd));				
		updItem.setIcon(res.getDrawable(R.drawable.upd32));
		
		ActionItem delItem     = new ActionItem();
		delItem.setId(R.string.del);
		delItem.setTitle(res.getString(R.string.del));				
		delItem.setIcon(res.getDrawable(R.drawable.del32));
		
		ActionItem cancelItem     = new ActionItem();
		cancelItem.setId(R.string.cancel);
		cancelItem.setTitle(res.getString(R.string.cancel));				
		cancelItem.setIcon(res.getDrawable(R.drawable.exit32));
		
		ActionItem sortItem     = new ActionItem();
		sortItem.setId(R.string.sort);
		sortItem.setTitle(res.getString(R.string.sort));				
		sortItem.setIcon(res.getDrawable(R.drawable.sort32));
		
		mQuickAction 	= new QuickAction(m_context);
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(updItem);
		mQuickAction.addActionItem(delItem);
		mQuickAction.addActionItem(sortItem);
		mQuickAction.addActionItem(cancelItem);
		mQuickAction.show(v);
		
		if (menuType == 1003)
			mQuickAction.setOnActionItemClickListener(actionCatClickListener);
		if (menuType == 1004)
			mQuickAction.setOnActionItemClickListener(actionItemClickListener);
	}
	
	OnLongClickListener catLongListener = new OnLongClickListener()
    {
		@Override
		public boolean onLongClick(View v)
		{			
			// The tag is the row SN set by the fill method; an empty tag returns false so the long
			// press is not consumed.
			String sn = (String) v.getTag();
			
			if (!sn.equals("")) 
			{
				// Stored before the menu opens so the chosen action targets the pressed category,
				// even if it is not the highlighted one.
				m_cat_sn = sn;
				openQuickAction(v, 1003);
				return true;                    	            		
			}
			else 
			{
				return false;                    	            		
			}
		}
    };
    
    /**
     * Restores the normal look on every tagged Button in the category panel, highlights the
     * clicked one, records its SN and reloads the items. Children are matched by the exact simple
     * class name, so Button subclasses would not be reset.
     */
    View.OnClickListener catListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{			
			my.my_vibrate(m_context);
			
    		RelativeLayout rl = (RelativeLayout) m_view.findViewById(R.id.rlCat);
			
			int get_color = my.get_color(m_context, R.color.font);
			
			for (int i =0; i<rl.getChildCount();i++)
			{	
		        View childView = rl.getChildAt(i);
				String className = childView.getClass().getSimpleName();
				
				if (className.equalsIgnoreCase("Button"))
				{
					String sn = (String) childView.getTag();
			
					if (sn != null && !sn.equals(""))
					{
						Button btn = (Button) childView;
						btn.setTextColor(get_color);
						btn.setTypeface(null, Typeface.NORMAL);
						childView.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn));
					}
				}
			}
			Button btn = (Button) v;
			btn.setTextColor(my.get_color(m_context, R.color.font_blue));
			btn.setTypeface(null, Typeface.BOLD);
			v.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn_sel));
			
			String sn = (String) v.getTag(); 
			m_cat_sn = sn;
			
			// m_cat_sn now differs from m_pre_cat_sn, so fill_pop_item highlights and selects the
			// first item of the new category.
			fill_pop_item(sn);
		}
    };
    
    /**
     * Parameters go to DragNDropListActivity through its static set_map before the start, with
     * request code 1015. The dialog is dismissed, so the result goes to the host Activity; cat_id
     * is the current category, for sorting its items.
     */
    private void sort_data(String table)
    {
    	Intent moveIntent = new Intent();
    	HashMap<String, String> map = new HashMap<String, String>();
    	
    	map.put("table", table);
    	map.put("app_id", my.CAT_APP_ID_ERM);
    	map.put("cat_id", m_cat_sn);
    	map.put("mode", "add");
    	
    	DragNDropListActivity.set_map(map);
    	
		moveIntent.setClass(m_context, DragNDropListActivity.class);
		((Activity) m_context).startActivityForResult(moveIntent, 1015);
		dismiss();
    }
    
    /**
     * The join with APP_ITEM and distinct list only categories that have at least one active item,
     * so an active category with no active items is not shown. Rows are restricted to this user
     * and type and ordered by i_order.
     */
    public void fill_pop_cat(String catType)
    {
   		RelativeLayout rl = (RelativeLayout) m_view.findViewById(R.id.rlCat);
   		rl.removeAllViews();
	
    	int get_color      = my.get_color(m_context, R.color.font);
		int get_color_blue = my.get_color(m_context, R.color.font_blue);			

		int pos = 0;
		
		// A width of 0 makes vsum >= width true for every button after the first, so "H" style
		// puts each button on its own row, forming a single column.
		int width = m_width;
    	if (m_style.equals("H"))
    		width = 0;
		
    	sql = "select distinct a.SN, a.CAT_NAME ";
	    sql = sql + "from APP_CAT a ";	   
	    sql = sql + ", APP_ITEM b ";
	    sql = sql + "where 1=1 ";
	    sql = sql + "and b.cat_id = a.sn ";
		sql = sql + "and a.is_active = 'T' and b.is_active = 'T' ";
		sql = sql + "and a.app_id = 'erm_data' ";
		sql = sql + "and a.upd_usn = '" + my.g_usn + "' ";
		sql = sql + "and a.cat_type = '" + catType + "' ";

		sql = sql + "order by a.i_order ";
		
    	Cursor cursor = m_db.mydb_query(sql);
        
        // count is also each button's view id, starting at 1, so RIGHT_OF and BELOW rules can
        // point at earlier buttons; backId is the id of the first button on the current row.
        int count = 1;
        int vheight = 0;
        int vwidth = 0;
        int vsum = 0;
        int backId = 1;
        while (cursor.moveToNext())
        {
	        String sn    = m_db.get_data(cursor, "SN");
	    	String name  = m_db.get_data(cursor, "CAT_NAME");
	    	
		    Button btn = new Button(m_view.getContext());
		    btn.setText(name);
		    btn.setId(count);
		    btn.setTag(sn);
		    btn.setTextSize(my.popup_font_size);
		    
		    // A row is highlighted when it matches the current pick, or when it is the first row
		    // and nothing was picked; that row's SN becomes m_cat_sn. If the saved pick matches no
		    // row, nothing is highlighted and m_cat_sn keeps its old value.
		    if (sn.equals(m_cat_sn) || (count == 1 && m_cat_sn.equals("")))
		    {
				pos = count;
				btn.setTextColor(get_color_blue);
				btn.setTypeface(null, Typeface.BOLD);
				btn.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn_sel));
		 		m_cat_sn = sn;
		 		
		 		// An empty snapshot means the dialog opened without a category, so the auto-picked
		 		// one becomes what Cancel reports.
		 		if (m_pre_cat_sn.equals(""))
		 			m_pre_cat_sn = m_cat_sn;
		    }
		    else 
		    {
				btn.setTextColor(get_color);
				btn.setTypeface(null, Typeface.NORMAL);
				btn.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn));
		    }
		    
		    btn.setOnClickListener(catListener);	    		    
		    btn.setOnLongClickListener(catLongListener);	    
		    
		    if (m_style.equals("H"))
		    	btn.setWidth((m_width) / 2 - 30);
		    
		    // measure(0, 0) gives the button's natural size; the extra 5 accounts for the left
		    // margin.
		    btn.measure(0, 0);
		    vwidth = btn.getMeasuredWidth() + 5;
		    vsum   = vsum + vwidth; 
		    
		    LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2); 
		    if (count == 1)
		    {
	    		vheight = btn.getMeasuredHeight() + 5;
		    	layout.setMargins(5, 10, 0, 5);
		    }
		    else
		    {
		    	// Wrapping trace with width 972 and 300-pixel buttons: button 2 gives vsum 600, so
		    	// it goes right of 1; button 3 gives 900, right of 2; button 4 gives 1200, so it
		    	// goes below backId 1 with vsum reset to 300 and backId 4; button 5 gives 600,
		    	// right of 4.
		    	if (vsum >= width)
			    {
		    		layout.addRule(RelativeLayout.BELOW, backId);
		    		layout.setMargins(5, 5, 0, 5);
		    		vsum = vwidth;
		    		backId = count;
			    }
		    	else {
		    		if (count > 1)
		    		{
					    layout.addRule(RelativeLayout.RIGHT_OF, count-1);
				        layout.addRule(RelativeLayout.ALIGN_TOP, count-1);  
				        layout.setMargins(5, 0, 0, 5);
		    		}
			    }
		    }
		    
		    btn.setLayoutParams(layout);		        	
		    rl.addView((Button)btn);
			count++;
        }
        m_db.mydb_close_cursor(cursor);
        // Places the highlighted row about three rows from the top, e.g. pos 8 with vheight 100
        // scrolls to 500. It is only used in the single-column "H" style once pos passes 5, and it
        // is posted so it runs after layout.
        final int scroll_pos = (pos - 3) * vheight;
        
        if (m_style.equals("H") && pos > 5)
		{
			final ScrollView sv = (ScrollView) m_view.findViewById(R.id.svCat);
			sv.post(new Runnable() 
			{
	            public void run() 
	            {
	                sv.scrollTo(0, scroll_pos);
	            }
	        });
		}
        
        
        // Loads the items of whichever category ended up selected; with no category rows this
        // queries using the unchanged m_cat_sn.
        fill_pop_item(m_cat_sn);
   }
    
    OnLongClickListener itemLongListener = new OnLongClickListener()
    {
		@Override
		public boolean onLongClick(View v)
		{
			// Same as the category long press; m_item_sn is set before the menu opens so update
			// and delete target this item.
			String sn = (String) v.getTag();
			if (!sn.equals("")) 
			{
				m_item_sn = sn;
				openQuickAction(v, 1004);
				return true;                    	            		
			}
			else 
			{
				return false;                    	            		
			}
		}
    };
    
    /**
     * Same highlight reset as the category click but with the item background; when the
     * "cat_item_sel" setting read here is "T", choosing an item immediately triggers Complete.
     */
    View.OnClickListener itemListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{			
			my.my_vibrate(m_context);
			
    		RelativeLayout rl = (RelativeLayout) m_view.findViewById(R.id.rlItem);
    		
			int get_color = my.get_color(m_context, R.color.font);
			
			for (int i =0; i<rl.getChildCount();i++)
			{	
		        View childView = rl.getChildAt(i);
				String className = childView.getClass().getSimpleName();
				
				if (className.equalsIgnoreCase("Button"))
				{
					String sn = (String) childView.getTag();
			
					if (sn != null && !sn.equals(""))
					{
						Button btn = (Button) childView;
						btn.setTextColor(get_color);
						btn.setTypeface(null, Typeface.NORMAL);
						childView.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn2));
					}
				}
			}
			Button btn = (Button) v;
			btn.setTextColor(my.get_color(m_context, R.color.font_blue));
			btn.setTypeface(null, Typeface.BOLD);
			v.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn_sel));
			
			String sn = (String) v.getTag(); 
			m_item_sn = sn;
			
			String cat_item_sel = my.get_conf("cat_item_sel", "F");
			if (cat_item_sel.equals("T"))
				m_view.findViewById(R.id.btnCIComplete).performClick();
		}
    };
   
    /**
     * Lists this user's active items of the given category in i_order, laid out with the same
     * wrapping rules as fill_pop_cat.
     */
    private void fill_pop_item(String catId)
    {
   		RelativeLayout rl = (RelativeLayout) m_view.findViewById(R.id.rlItem);
   		rl.removeAllViews();
	
    	int get_color      = my.get_color(m_context, R.color.font);
		int get_color_blue = my.get_color(m_context, R.color.font_blue);			

		int pos = 0;		
		
		int width = m_width;
    	if (m_style.equals("H"))
    		width = 0;
		
    	sql = "select * ";
	    sql = sql + "from APP_ITEM ";
	    sql = sql + "where 1=1 ";
		sql = sql + "and is_active = 'T' ";

		sql = sql + "and app_id = '" + my.CAT_APP_ID_ERM + "' ";
		sql = sql + "and upd_usn = '" + my.g_usn + "' ";
	    
	    sql = sql + "and cat_id = '" + catId + "' ";
	    	    
	    sql = sql + "order by i_order ";
	    
    	Cursor cursor = m_db.mydb_query(sql);
        
        int count = 1;
        int vheight = 0;
        int vwidth = 0;
        int vsum = 0;
        int backId = 1;
        
        while (cursor.moveToNext())
        {
	        String sn       = m_db.get_data(cursor, "SN");
	    	String item     = m_db.get_data(cursor, "ITEM_NAME");
	    	
		    Button btn = new Button(m_view.getContext());
		    btn.setText(item);
		    btn.setId(count);
		    btn.setTag(sn);
		    btn.setTextSize(my.popup_font_size);
		    
		    // A row is highlighted if it matches the current or snapshot item, or if it is the
		    // first row when no item is picked or the category has changed since the snapshot.
		    if (sn.equals(m_item_sn) ||
	    		sn.equals(m_pre_item_sn) ||
	    		(count == 1 && (m_item_sn.equals("") || !m_pre_cat_sn.equals(m_cat_sn))))
		    {
		    	pos = count;
				btn.setTextColor(get_color_blue);
				btn.setTypeface(null, Typeface.BOLD);
				btn.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn_sel));
		    	// After a category switch the pick follows the highlighted row, so moving to a new
		    	// category selects its first item.
		    	if (!m_pre_cat_sn.equals(m_cat_sn))
		    		m_item_sn = sn;
		    	if (m_pre_item_sn.equals(""))
		    		m_pre_item_sn = m_item_sn;
		    } 
		    else 
		    {
				btn.setTextColor(get_color);
				btn.setTypeface(null, Typeface.NORMAL);
				btn.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.back_btn2));
		    }
		    
		    btn.setOnClickListener(itemListener);	    		    
		    btn.setOnLongClickListener(itemLongListener);
		    
		    if (m_style.equals("H"))
		    	btn.setWidth(m_width / 2 - 30);
		    
		    btn.measure(0, 0);
		    vwidth = btn.getMeasuredWidth() + 5;
		    vsum   = vsum + vwidth;
		    
		    LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2); 
		    
		    if (count == 1)
		    {
	    		vheight = btn.getMeasuredHeight() + 5;
		    	layout.setMargins(5, 10, 0, 5);
		    }
		    else
		    {
		    	if (vsum >= width)
			    {
		    		layout.addRule(RelativeLayout.BELOW, backId);
		    		layout.setMargins(5, 5, 0, 5);
		    		vsum = vwidth;
		    		backId = count;
			    }
		    	else {
		    		if (count > 1)
		    		{
					    layout.addRule(RelativeLayout.RIGHT_OF, count-1);
				        layout.addRule(RelativeLayout.ALIGN_TOP, count-1);  
				        layout.setMargins(5, 0, 0, 5);
		    		}
			    }
		    }
		    		    
		    btn.setLayoutParams(layout);		        	
		    
		    rl.addView((Button)btn);		            
			
		    count++;
        }
        m_db.mydb_close_cursor(cursor);
        final int scroll_pos = (pos - 3) * vheight;
        
        if (m_style.equals("H") && pos > 5)
		{
			final ScrollView sv = (ScrollView) m_view.findViewById(R.id.svItem);
			sv.post(new Runnable() 
			{
	            public void run() 
	            {
	                sv.scrollTo(0, scroll_pos);
	            }
	        });
		}
    }

    /**
     * Builds a confirmation showing the record's name, plus an extra hint for categories; Yes runs
     * do_del_data through DialogInterfaceYesEvent, and No just closes the dialog.
     */
    private void del_data(String table, String sn)
    {
    	AlertDialog.Builder ad = new AlertDialog.Builder(m_context);
    	
    	String msg = m_context.getString(R.string.confirm_del);

    	if (table.equals("APP_CAT"))
    	{
    		msg = msg + "\n" + m_context.getString(R.string.catalog) + ": " + 
    			  m_db.get_sql_val("select CAT_NAME from " + table + " where sn = '" + sn + "' ");
    		
    		msg = msg + "\n" + m_context.getString(R.string.del_cat_hint);
    	} else if (table.equals("APP_ITEM"))
    	{
    		msg = msg + "\n" + m_context.getString(R.string.item) + ": " + 
  			  	  m_db.get_sql_val("select ITEM_NAME from " + table + " where sn = '" + sn + "' ");
    	}
    	
    	ad.setMessage(msg); 
    	ad.setPositiveButton(m_context.getString(R.string.yes), new DialogInterfaceYesEvent(table, sn));
    	ad.setNegativeButton(m_context.getString(R.string.no), null); 
    	ad.show();
    }
    
    /**
     * Captures the table and SN when the confirmation is built, so later long presses that change
     * m_cat_sn or m_item_sn do not change what gets deleted.
     */
    private class DialogInterfaceYesEvent implements DialogInterface.OnClickListener
    {
    	private String table = "";
    	private String sn    = "";
    	
    	DialogInterfaceYesEvent(String mTable, String mSn)
    	{
    		table = mTable;
    		sn = mSn;
    	}
    	
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			do_del_data(table, sn);
		}
    };
    
    /**
     * Counts ERM_DATA rows not marked 'F' that reference active items of the category, or the item
     * itself. Only a count of "0" (compared as a string) lets the record be marked inactive;
     * otherwise a toast reports that the data is in use.
     */
    private void do_del_data(String table, String sn)
    {
    	sql = "select count(*) ";
    	sql = sql + "from ERM_DATA a ";
    	sql = sql + ", APP_ITEM b ";
    	sql = sql + "where 1=1 ";
    	sql = sql + "and a.item_id = b.sn ";
    	sql = sql + "and a.is_active <> 'F' and b.is_active = 'T' ";
    	if (table.equals("APP_CAT"))
    		sql = sql + "and b.cat_id = '" + sn + "' ";
    	else if (table.equals("APP_ITEM"))
    		sql = sql + "and a.item_id = '" + sn + "' ";

    	String cnt = m_db.get_sql_val(sql);
    	
    	if (cnt.equals("0"))
    	{    	
	    	sql = "update " + table + " set ";
	    	sql = sql + "is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
	    	sql = sql + "where sn = '" + sn + "' ";
	    	m_db.mydb_exec(sql);
	    	
	    	// Deleting a category also deactivates all of its items, so none of them stay
	    	// reachable.
	    	if (table.equals("APP_CAT"))
	    	{
	    		sql = "update APP_ITEM set ";
		    	sql = sql + "is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
		    	sql = sql + "where cat_id = '" + sn + "' ";
		    	
		    	m_db.mydb_exec(sql);
	    	}
	    	
			my.show_toast(m_context, m_context.getString(R.string.upd_comp), Toast.LENGTH_LONG);
			// Rebuilds both panels so the deactivated record disappears.
			fill_pop_cat(m_cat_type);
    	} else 
    	{
			my.show_toast(m_context, m_context.getString(R.string.data_used), Toast.LENGTH_LONG);
    	}
    }
    
    /**
     * Shows the progress indicator first, then posts the real work 100 ms later on a Handler for
     * the current thread, so the indicator can draw before the activity starts.
     */
    private void show_mgt(String mode, String app_id, String sn)
    {
		my.show_progress(m_context, m_context.getString(R.string.loading), true);

	    Runnable r = new Runnable() {

	        @Override
	        public void run() 
	        {
	        	do_show_mgt(mode, app_id, sn);
	        }
	    };
	    Handler h = new Handler(); 
	    h.postDelayed(r, 100);
    }
    
    /**
     * Makes the current category the Cancel snapshot and clears the item pick, so item_id is sent
     * empty. sn is the record to update, or the current pick when adding. Request code 1014 is
     * used, and unlike sort_data the dialog stays open.
     */
    private void do_show_mgt(String mode, String app_id, String sn)
    {
    	
		m_pre_cat_sn = m_cat_sn;
		m_item_sn = "";
		
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("mode", mode);
		map.put("app_id", app_id);
		map.put("cat_app_id", my.CAT_APP_ID_ERM);
		map.put("cat_id", m_cat_sn);
		map.put("item_id", m_item_sn);
		map.put("sn", sn);
		
		data_mgt.set_map(map);
		
		Intent it = new Intent();
		it.setClass(m_context, data_mgt.class);
		
		((Activity) m_context).startActivityForResult(it, 1014);
    }		
}
