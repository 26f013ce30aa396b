/*
 * Shows a Google map where the user picks a coordinate, browses saved points of interest from the
 * MAP_DATA table, and returns the chosen latitude, longitude and place details to the activity
 * that started it. A caller passes input through the static set_map before launch. init then reads
 * the mode and starting coordinates, requests the map asynchronously and builds the point list
 * dialog, and onMapReady wires the map listeners and moves the camera. Map taps, marker clicks,
 * location fixes and list picks all write the shared m_lat/m_lng, which do_complete packs into the
 * result. Long-pressing the list opens add, update and delete actions; add and update launch
 * map_data with request code 1006, and a successful return reloads the list.
 */
package com.dordetec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//////////////////////////////////////////////////////////////////////////
public class maps extends FragmentActivity
    implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener
{
    //////////////////////////////////////////////////////////////////////////
    private static final String LOG_TAG = "maps: ";

    //////////////////////////////////////////////////////////////////////////
    private Button btnComplete, btnLocation, btnPOI, btnExit;
    private ToggleButton btnShowPOI;
	/**
	 * Adapter behind the dialog list; fill_poi fills it with the same row maps, in the same order,
	 * as m_poi_data.
	 */
	private myListViewAdapter m_poi;
    private ListView lvPOI;
    private TextView lMsg;
	private String m_mode;
	/**
	 * Input parameters for the next launch; being static, the map keeps its last value until
	 * set_map replaces it.
	 */
	private static Map<String, String> m_map = new HashMap<>();
    private String sql;
    private mydb m_db;
    private Dialog m_Dialog;

    // google map
    private data_pick m_menu = null;
	/**
	 * Describes the pop-up menu handed to data_pick; init_menu clears and rebuilds it each time.
	 */
	private Map<String, String> m_map_menu = new HashMap<>();
	FusedLocationProviderClient m_locMgr;
	boolean m_gps_status = false;
	private GoogleMap m_mapView;
	/**
	 * Marker from the most recent map tap, removed before the next tap's marker is added.
	 */
	Marker m_cur_marker = null;
    /**
     * The currently chosen coordinate, 0.0 until a source sets it; read by do_complete and by the
     * list's add/update actions.
     */
    Double m_lat = 0.0, m_lng = 0.0;
    Location mLastKnownLocation;
    /**
     * Row maps parallel to m_poi; the context menu looks rows up here by list position.
     */
    List<Map<String, String>> m_poi_data;
    /**
     * Row last picked in the dialog; do_complete copies its place fields only when the PLACE key
     * is present, so the empty start adds none.
     */
    Map<String, String> m_sel_map = new HashMap<>();

    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
        my.show_progress(this, "", false);
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed()
    {
        // Routes back through exit(), which finishes without calling setResult, so the caller
        // receives no RESULT_OK.
        exit();
    }
    ////////////////////////////////////////////////////////////////////////////
    public void exit()
    {
        finish();
    }
    ////////////////////////////////////////////////////////////////////////////
    public static void set_map(Map<String, String> _map)
    {
        // Must be called before the activity starts, because init reads m_map during onCreate.
        m_map = _map;
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUserInteraction()
    {
        // call if touch or click screen
        super.onUserInteraction();
        my.reset_timer();
    }
    ////////////////////////////////////////////////////////////////////////////
    public void init()
    {
        setContentView(R.layout.maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        // m_mapView stays null until onMapReady runs. Zoom and POI actions depend on the map
        // having been delivered.
        mapFragment.getMapAsync(this);
		my.set_title(this, getString(R.string.map));

		// get db object
		m_db = dordetec.db;

		// Any mode other than "view" adds the Complete entry in init_menu.
		m_mode = my.get_map_val(m_map, "mode", "view");

        String sLat = my.get_map_val(m_map, "MAP_LAT", "");
        // An empty or absent value leaves the coordinate at 0.0; non-numeric text makes
        // parseDouble throw NumberFormatException.
        if (!sLat.equals("")) m_lat = Double.parseDouble(sLat);
		
        String sLng = my.get_map_val(m_map, "MAP_LNG", "");
        if (!sLng.equals("")) m_lng = Double.parseDouble(sLng);

        String my_api_key;
        if (my.is_debug) my_api_key = my.API_KEY_DEBUG; else my_api_key = my.API_KEY;

		lMsg = (TextView) findViewById(R.id.lMsg);

        btnComplete = (Button) findViewById(R.id.btnComplete);
        btnLocation = (Button) findViewById(R.id.btnLocation);
        btnPOI      = (Button) findViewById(R.id.btnPOI);
        btnExit     = (Button) findViewById(R.id.btnExit);
        btnShowPOI  = (ToggleButton) findViewById(R.id.btnShowPOI);

        btnComplete.setOnClickListener(btnListener);
        btnLocation.setOnClickListener(btnListener);
        btnPOI.setOnClickListener(btnListener);
        btnExit.setOnClickListener(btnListener);
        btnShowPOI.setOnClickListener(btnListener);

        findViewById(R.id.btnZoomIn).setOnClickListener(btnListener);
        findViewById(R.id.btnZoomOut).setOnClickListener(btnListener);

        my.set_togglebtn_color(this, btnShowPOI);

        ////////////////////////////////////////////////////////
        // init dialog
        m_Dialog = new Dialog(this);
        // The dialog holding the point list is opened by btnPOI or the menu, and dismissed after a
        // pick or an add/update.
        m_Dialog.setContentView(R.layout.maps_lv);
        m_Dialog.setTitle(getString(R.string.my_poi));
        lvPOI = (ListView) m_Dialog.findViewById(R.id.lvPOI);
        // The text view id satisfies the ArrayAdapter constructor; getView inflates the layout
        // itself and binds keys to views.
        m_poi = new myListViewAdapter(this, R.layout.lv_maps, R.id.tv1);
        lvPOI.setAdapter(m_poi);
        lvPOI.setOnItemClickListener(poiListener);

        m_poi_data = new ArrayList<>();
        // Must follow creation of m_poi and m_poi_data, because fill_poi clears and refills both.
        fill_poi();
        // A long press on a row then calls onCreateContextMenu with lvPOI as the view.
        registerForContextMenu(lvPOI);

        ////////////////////////////////////////////////////////
        int width = my.get_display_width(this) / 6;
        my.set_ctrl_width(btnComplete, width);
        my.set_ctrl_width(btnLocation, width * 2);
        my.set_ctrl_width(btnPOI, width * 2);
        my.set_ctrl_width(btnExit, width);
    }
    ////////////////////////////////////////////////////////////////////////////
    public void fill_poi()
    {
        // Reads active points with their item and category; the left joins keep points that have
        // no item, and rows sort by store, place, category order, then item order.
        sql =  "select a.*, b.SN ITEM_ID, b.ITEM_NAME, c.CAT_NAME, c.SN CAT_ID ";
        sql += "from MAP_DATA a ";
        sql += "left join APP_ITEM b on a.item_id = b.sn ";
        sql += "left join APP_CAT c on b.cat_id = c.sn ";
        sql += "where 1=1 ";
        sql += "and a.is_active = 'T' ";
        sql += "order by a.map_data, a.map_name, c.i_order, b.i_order ";

        // Both collections are rebuilt in the same loop so a list position indexes the same row in
        // each.
        m_poi.clear();
        Cursor cursor = m_db.mydb_query(sql);
        m_poi_data.clear();
        while (cursor.moveToNext())
        {
            Map<String, String> item = new HashMap<>();
            item.put("ID", m_db.get_data(cursor, "SN"));

            String strCat  = m_db.get_data(cursor, "CAT_NAME");
            String strCatID = m_db.get_data(cursor, "CAT_ID");
            String strItem = m_db.get_data(cursor, "ITEM_NAME");
            String strItemID = m_db.get_data(cursor, "ITEM_ID");
            String strPlace = m_db.get_data(cursor, "MAP_NAME");
            String strStore = m_db.get_data(cursor, "MAP_DATA");
            String strDesc = m_db.get_data(cursor, "MAP_DESC");

            // D1, D3 and D4 feed the list's text views; store "Shop" and place "Main St" give
            // "Shop@Main St". D2 and D5 are never set, so those views stay hidden.
            item.put("D1", strStore + "@" + strPlace);
            item.put("D3", strCat + "@" + strItem);
            item.put("D4", strDesc);

            // Raw fields kept separately for marker titles in show_poi and the result built in
            // do_complete.
            item.put("CAT_NAME", strCat);
            item.put("ITEM_NAME", strItem);
            item.put("CAT_ID", strCatID);
            item.put("ITEM_ID", strItemID);
            item.put("PLACE", strPlace);
            item.put("STORE", strStore);
            item.put("DESC", strDesc);

            item.put("MAP_LAT", m_db.get_data(cursor, "MAP_LAT"));
            item.put("MAP_LNG", m_db.get_data(cursor, "MAP_LNG"));

            m_poi.add(item);
            m_poi_data.add(item);
        }

        // With no rows, one placeholder with ID "0" and no MAP_LAT key is added; picking it only
        // closes the dialog, while its context menu still offers Add.
        if (cursor.getCount() == 0)
        {
            Map<String, String> item = new HashMap<>();
            item.put("ID", "0");
            item.put("D1", getString(R.string.map_add));
            m_poi.add(item);
            m_poi_data.add(item);
        }
        // Closed only after getCount has been read above.
        m_db.mydb_close_cursor(cursor);
        m_poi.notifyDataSetChanged();
    }
    ////////////////////////////////////////////////////////////////////////////
    protected boolean isRouteDisplayed()
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////
    public class myListViewAdapter extends ArrayAdapter<Map<String, String>>
    {
        private LayoutInflater layouter;
        private int layoutId;
        private String[] from;
        private int[] to;
        ////////////////////////////////////////////////////////////////////////
        public myListViewAdapter(Context context, int resource, int textViewResourceId)
        {
            // get layout resource id.
            super(context, resource, textViewResourceId);
            layoutId = resource;

            // get LayoutInflater for inserting an item view.
            layouter = LayoutInflater.from(maps.this);

            // set resource keys.
            from = new String[]{"D1", "D2", "D3", "D4", "D5"};
            to = new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5};
        }
        ////////////////////////////////////////////////////////////////////////
        private void bindView(View view, Map<String, String> contents)
        {
            // set text for item view.
            for (int i = 0; i < to.length; i++)
            {
                // Layouts lacking one of these views are tolerated, because that key is then
                // skipped.
                TextView tv = (TextView) view.findViewById(to[i]);
                String key = from[i];

                if (tv != null)
                {
                    String val = "";
                    if (contents.containsKey(key))
                        val = contents.get(key);

                    // GONE removes an empty field from the layout entirely; the placeholder row
                    // therefore shows only its D1 text.
                    if (val == null || val.equals(""))
                        tv.setVisibility(View.GONE);
                    else {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(val);
                    }
                }
            }
        }
        ////////////////////////////////////////////////////////////////////////
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = layouter.inflate(layoutId, null);
            Map<String, String> contents = (Map<String, String>) getItem(position);
            // The row ID becomes the view id; the placeholder's "0" and an empty string both give
            // 0.
            String idS = contents.get("ID");
            int id = 0;
            if (!idS.equals(""))
                id = Integer.parseInt(idS);
            view.setId(id);
            bindView(view, contents);
            return view;
        }
    }
	////////////////////////////////////////////////////////////////////////////
    private void set_msg(String msg)
    {
        // The message is parsed as HTML, so markup in it is rendered rather than shown literally.
        lMsg.setText(Html.fromHtml(msg));
    }
    //////////////////////////////////////////////////////////////////////////
    public class myInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private Activity context;

        public myInfoWindowAdapter(Activity context)
        {
            this.context = context;
        }

        @Override
        public View getInfoContents(Marker m)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // Each call inflates a fresh info_wnd layout filled with the marker's title and
            // snippet.
            View infoWindow = inflater.inflate(R.layout.info_wnd, null);

            TextView tvtitle = (TextView) infoWindow.findViewById(R.id.tv_title);
            TextView tvsubtitle = (TextView) infoWindow.findViewById(R.id.tv_subtitle);

            tvtitle.setText(m.getTitle());
            tvsubtitle.setText(m.getSnippet());

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            // Returning null here makes the map draw its default window frame around the view from
            // getInfoContents.
            return null;
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    public Marker add_marker(LatLng ll)
    {
        // Relies on m_mapView, which exists only after onMapReady has run.
        MarkerOptions markerOptions = new MarkerOptions().position(ll);
        return m_mapView.addMarker(markerOptions);
    }
    //////////////////////////////////////////////////////////////////////////
    private void move_to_latlng(double lat, double lng, boolean is_marker)
    {
        LatLng latlng = new LatLng(lat, lng);
        // Jumps without animation to zoom 15, a street-level view.
        m_mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));

        // add marker
        if (is_marker)
            add_marker(latlng);
    }
    //////////////////////////////////////////////////////////////////////////
    public void getLocationProvider()
    {
        // Stays on screen until the success callback reports a fix.
        set_msg(getString(R.string.wait_location));
        try
        {
            // Creates the client lazily when the map has not yet provided one.
            if (m_locMgr == null) m_locMgr = LocationServices.getFusedLocationProviderClient(this);
            // Asks only for the last cached fix and makes no new location request, so the result
            // can be null when no fix exists.
            Task<Location> locationResult = m_locMgr.getLastLocation();
            // Passing the activity ties the listener to this activity's lifecycle.
            locationResult.addOnSuccessListener(this, new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)  {
                    if (location != null){
                        m_lat = location.getLatitude();
                        m_lng = location.getLongitude();
				
						// Adds a new marker without clearing earlier ones. This marker is not
						// tracked in m_cur_marker, so a later map tap does not remove it.
						// Without the map yet, onMapReady moves to this position later.
						if (m_mapView != null) move_to_latlng(m_lat, m_lng, true);
						set_msg(getString(R.string.gps_available));
					} else {
						set_msg(getString(R.string.wait_location));	
					}
				}
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while requesting the fix is logged, and the wait message stays shown.
            my.log(LOG_TAG + "getLocationProvider", e.getMessage());
        }
    }
    //////////////////////////////////////////////////////////////////////////
    private MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            ////////////////////////////////////////////////////////////////////////////////////
            AdapterView.AdapterContextMenuInfo info;
            // The position of the long-pressed row, used to find the same row in m_poi_data.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            int item_id = item.getItemId();

            // Add ignores sn; update and delete use it to address the row.
            String sn = m_poi_data.get(position).get("ID");
            if (item_id == R.string.add || item_id == R.string.upd)
            {
                String cur_mode = "add";
                // The progress indicator is shown and the dialog closed before the editor is
                // launched.
                my.show_progress(maps.this, getString(R.string.loading), true);
                m_Dialog.dismiss();
                Map<String, String> map = new HashMap<>();
                if (item_id == R.string.upd)
                {
                    map.put("sn", sn);
                    cur_mode = "upd";
                }

                final Intent intent = new Intent();
                map.put("app_id", "MAP_DATA");
                map.put("mode", cur_mode);
                map.put("MAP_LAT", Double.toString(m_lat));
                map.put("MAP_LNG", Double.toString(m_lng));
                // map_data receives its parameters the same static way as this activity; the
                // current m_lat/m_lng prefill the point.
                map_data.set_map(map);
                intent.setClass(maps.this, map_data.class);

                // run() is called directly on the current thread, so the editor starts
                // immediately.
                Runnable LoadDialog = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Request code 1006 is matched in onActivityResult, which reloads the list
                        // on RESULT_OK.
                        startActivityForResult(intent, 1006);
                    }
                };
                LoadDialog.run();
            }
            else if (item_id == R.string.del)
            {
                // Marks the point inactive instead of removing it; fill_poi's is_active filter
                // hides it the next time the list loads.
                sql = "update MAP_DATA ";
                sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
                sql += "where sn = '" + sn + "' ";

                m_db.mydb_exec(sql);
                my.show_toast(maps.this, getString(R.string.upd_comp), Toast.LENGTH_SHORT);
            }
            else
                return false;

            // Handled ids return true; any other id returned false above so other handlers can
            // process it.
            return true;
        }
    };
    ////////////////////////////////////////////////////////////////////////
    AdapterView.OnItemClickListener poiListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> a, View v, final int position, final long id)
        {
            Map<String, String> item = (Map<String, String>) m_poi.getItem(position);
            // Only real rows carry MAP_LAT, so the placeholder never changes the selection or
            // camera.
            if (item.containsKey("MAP_LAT"))
            {
                m_sel_map = item;
                String sLat = item.get("MAP_LAT");
                // An empty value keeps the earlier coordinate for that axis.
                if (!sLat.equals("")) m_lat = Double.parseDouble(sLat);
                String sLng = item.get("MAP_LNG");
                if (!sLng.equals("")) m_lng = Double.parseDouble(sLng);
                // Zero on either axis counts as no coordinate; otherwise every marker is cleared,
                // POI and tap markers included, and one marker is placed.
                if (m_lat != 0 && m_lng != 0) {
                    m_mapView.clear();
                    move_to_latlng(m_lat, m_lng, true);
                }
            }
            // The dialog closes whether or not the row had coordinates.
            m_Dialog.dismiss();
        }
    };
    ////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // long click menu
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        // The menu is built only for the point list; string resource ids double as menu item ids,
        // matched in onMenuItemClick.
        if (id == R.id.lvPOI)
        {
            // Start with a clean menu.
            menu.clear();

            menu.add(0, R.string.add, 0, getString(R.string.add)).setOnMenuItemClickListener(menuItemClickListener);
            menu.add(0, R.string.upd, 1, getString(R.string.upd)).setOnMenuItemClickListener(menuItemClickListener);
            menu.add(0, R.string.del, 2, getString(R.string.del)).setOnMenuItemClickListener(menuItemClickListener);
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results leave the list unchanged.
        if (requestCode == 1006 && resultCode == RESULT_OK)
            fill_poi();
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Below API level 5 onBackPressed does not exist, so the back key is handled here.
        if (my.get_api_level() < 5)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                exit();
        }

        // The menu key opens the same custom menu as a long press on the map.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            init_menu(1000);

        return super.onKeyDown(keyCode, event);
    }
    //////////////////////////////////////////////////////////////////////////
    public void init_menu(int menu_id)
    {
        m_map_menu.clear();
        m_map_menu.put("type", "menu");

        // Entries are numbered from 0 in order; in "view" mode Complete is left out, giving 3
        // entries instead of 4.
        int i = 0;
        if (!m_mode.equals("view"))
        {
            my.add_menu_item(m_map_menu, i, R.string.complete, R.drawable.comp32);
            i++;
        }
        my.add_menu_item(m_map_menu, i, R.string.my_location, R.drawable.pin);
        i++;
        my.add_menu_item(m_map_menu, i, R.string.my_poi, R.drawable.pin_poi);
        i++;
        my.add_menu_item(m_map_menu, i, R.string.exit, R.drawable.exit32);
        i++;

        // count records how many entries were added.
        m_map_menu.put("count", String.valueOf(i));
        // The picker is created once and later reloaded with the rebuilt description.
        if (m_menu == null)
            m_menu = new data_pick(this, mMenuListener, m_map_menu);
        else
            m_menu.load_ctrl(m_map_menu);
        m_menu.show();
    }
    //////////////////////////////////////////////////////////////////////////
    public data_pick.OnValueCompletedListener mMenuListener = new data_pick.OnValueCompletedListener()
    {
        @Override
        public void valueCompleted(Map<String, String> result)
        {
            // SN carries the chosen entry's string resource id; a missing SN gives 0, which
            // matches no entry.
            int id = Integer.parseInt(my.get_map_val(result, "SN", "0"));
            if (id == R.string.exit) exit();
            if (id == R.string.my_poi) m_Dialog.show();
            if (id == R.string.my_location) do_location();
            if (id == R.string.complete) do_complete();
        }
    };
    //////////////////////////////////////////////////////////////////////////
    private void do_location()
    {
        getLocationProvider();
    }
    //////////////////////////////////////////////////////////////////////////
    private void do_complete()
    {
        Bundle b = new Bundle();
        Intent intent = new Intent();
        // Coordinates are returned as strings, for example "25.033"; untouched values come back as
        // "0.0".
        b.putString("MAP_LAT", m_lat.toString());
        b.putString("MAP_LNG", m_lng.toString());

        // Place details are added only after a point with coordinates was picked from the list.
        if (m_sel_map != null && m_sel_map.containsKey("PLACE"))
        {
            b.putString("PLACE", m_sel_map.get("PLACE"));
            b.putString("STORE", m_sel_map.get("STORE"));
            b.putString("ITEM_ID", m_sel_map.get("ITEM_ID"));
            b.putString("CAT_ID", m_sel_map.get("CAT_ID"));
        }

        intent.putExtras(b);
        // The caller gets RESULT_OK with MAP_LAT, MAP_LNG and any place details as extras.
        setResult(RESULT_OK, intent);
        finish();
    }
    //////////////////////////////////////////////////////////////////////////
    private void show_poi()
    {
        // Unchecking clears every marker on the map, including tap and location markers.
        if (!btnShowPOI.isChecked())
        {
            m_mapView.clear();
            return;
        }

        // Checking adds a marker for each stored point on top of the markers already shown.
        for (Map<String, String> map : m_poi_data)
        {
            Double lat = 0.0, lng = 0.0;
            String sLat = map.get("MAP_LAT");
            if (sLat != null && !sLat.equals("")) lat = Double.parseDouble(sLat);
            String sLng = map.get("MAP_LNG");
            if (sLng != null && !sLng.equals("")) lng = Double.parseDouble(sLng);
            // Rows with zero or missing latitude or longitude get no marker, which skips the
            // placeholder row.
            if (lat != 0 && lng != 0)
            {
                Marker point = add_marker(new LatLng(lat, lng));
                String title = "";
                // The title prefers place/store; when PLACE is empty it falls back to
                // category/item.
                if (!"".equals(map.get("PLACE")))
                    title = map.get("PLACE") + "/" + map.get("STORE");
                else
                    title = map.get("CAT_NAME") + "/" + map.get("ITEM_NAME");

                // The snippet begins on a new line, and a non-empty description goes on its own
                // line after it.
                String snippet = "\n" + map.get("CAT_NAME") + "/" + map.get("ITEM_NAME");
                if (!"".equals(map.get("DESC")))
                    snippet += "\n" + map.get("DESC");
                point.setTitle(title);
                point.setSnippet(snippet);
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////
    View.OnClickListener btnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            my.my_vibrate(maps.this);
            int id = v.getId();

            if (id == R.id.btnComplete) do_complete();
            else if (id == R.id.btnLocation) do_location();
            else if (id == R.id.btnPOI) m_Dialog.show();
            else if (id == R.id.btnExit) exit();
            else if (id == R.id.btnZoomIn) m_mapView.animateCamera(CameraUpdateFactory.zoomIn());
            else if (id == R.id.btnZoomOut) m_mapView.animateCamera(CameraUpdateFactory.zoomOut());
            else if (id == R.id.btnShowPOI)
            {
                // The toggle's new state is read in show_poi, which decides between clearing and
                // drawing.
                my.set_togglebtn_color(maps.this, btnShowPOI);
                show_poi();
            }
        }
    };
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public void onMapClick(LatLng coord) {
		// Keeps at most one tap marker; markers from other sources are untouched.
		if (m_cur_marker != null) m_cur_marker.remove();
		m_cur_marker = add_marker(coord);
        m_lat = coord.latitude;
        m_lng = coord.longitude;
		// The message lists longitude before latitude.
		set_msg(getString(R.string.got_location) + ": " + m_lng + ", " + m_lat);
	}
	//////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		LatLng pos = marker.getPosition();
        m_lat = pos.latitude;
        m_lng = pos.longitude;
		set_msg(getString(R.string.got_location) + ": " + m_lng + ", " + m_lat);
		// Returning false keeps the map's default behaviour of centring on the marker and opening
		// its info window.
		return false;
	}
	//////////////////////////////////////////////////////////////////////////
    @Override
    public void onMapLongClick(LatLng point)
    {
        // A long press on the map opens the same menu as the menu key.
        init_menu(1000);
	}
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // From here on, the methods that need the map can work.
        m_mapView = googleMap;
        // The location client is created once the map is ready, unless a location request
        // created it earlier.
        m_locMgr = LocationServices.getFusedLocationProviderClient(this);

        ////////////////////////////////////////////////////////
        m_mapView.setOnMapClickListener(this);
        // This activity receives taps, long presses and marker clicks, and the custom adapter
        // draws info windows.
        m_mapView.setOnMapLongClickListener(this);
        m_mapView.setOnMarkerClickListener(this);
        myInfoWindowAdapter markerInfoWindowAdapter = new myInfoWindowAdapter(this);
        m_mapView.setInfoWindowAdapter(markerInfoWindowAdapter);

		//////////////////////////////////////////////////////////////////////////
        // move to the given position
        if (!m_lat.isNaN())
        {
            // With no input coordinates the 0.0 defaults are used, so the camera moves to 0,0 and
            // places a marker there.
            move_to_latlng(m_lat, m_lng, true);
            set_msg(getString(R.string.gps_available));
        }
    }
}
//////////////////////////////////////////////////////////////////////////
