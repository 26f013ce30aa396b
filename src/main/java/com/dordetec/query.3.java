package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.galsaren.DragNDrop.DragNDropListActivity;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that lists rows of the table named by m_app_id and dispatches menu actions on the
 * selected row, whose sn is held in m_sn.
 */
public class query extends Activity implements GestureDetector.OnGestureListener {
    private static Map<String, String> m_map;
    /**
     * One static Intent is shared by every launch from this screen, so each launch calls setClass
     * before starting it.
     */
    private static final Intent m_obj = new Intent();
    private String[][] aCatApp;
    private ToggleButton btnAdvQuery;
    private ToggleButton btnChart;
    private ImageView btnQuery;
    private ToggleButton btnSort;
    private ToggleButton btnToggleCald;
    private String m_app_id;
    private mydb m_db;
    private ProgressDialog pd;
    private Spinner spCatApp;
    private String sql;
    private int m_sn = 0;
    private int m_cat_id = 0;
    private int m_item_id = 0;
    private String m_template = "";
    private String m_cur_app_id = "ERM_DATA";
    private String m_style = "";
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
}
