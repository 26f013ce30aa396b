/*
 * Shows the configuration screens as tabs of one TabActivity and lets swipe and circle gestures
 * change tab or leave the screen. init always adds the database tab, adds the others only when the
 * auth setting is "T", and selects the tab named by conf_id. It creates a GestureDetector only if
 * my.gesture_func holds all or config. dispatchTouchEvent sees every touch first: it tests a
 * finished stroke for a circle, then passes the event to the detector. The detector's onDown and
 * onScroll record the stroke's points in m_pts, and its onFling picks the tab or action.
 */
package com.dordetec;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class conf_mgt extends TabActivity implements GestureDetector.OnGestureListener {

  private TabHost m_tabHost;
  private GestureDetector m_gesture = null;
  private boolean m_ges_func = false;
  /**
   * Static, so values passed through set_map before the activity starts choose the opening tab in
   * init.
   */
  private static Map<String, String> m_map = new HashMap<String, String>();
  /**
   * Holds the points of the current stroke: cleared in onDown, filled in onScroll and tested for a
   * circle when the finger lifts.
   */
  private ArrayList<Point> m_pts = new ArrayList<Point>();

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    init();
    my.show_progress(this, "", false);
  }

  public static void set_map(Map<String, String> map) {
    m_map = map;
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    my.reset_timer();
  }

  @Override
  public void onBackPressed() {
    dordetec.g_shortcut = false;
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    int api_level = my.get_api_level();
    // The back key is routed by hand only on platforms without onBackPressed.
    if (api_level < 5) {
      if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
        onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  public void init() {
    setContentView(R.layout.conf_mgt);
    my.set_title(this, getString(R.string.config));

    getResources();
    m_tabHost = getTabHost();

    // Tabs are indexed in the order they are added. conf_db is always index 0. With auth set,
    // conf_sys, conf_bgt, conf_gesture and conf_misc follow, and conf_admin comes last when g_usn
    // is "10".
    Intent dbIntent = new Intent().setClass(this, conf_db.class);
    TabHost.TabSpec dbSpec = m_tabHost
                      .newTabSpec("conf_db")
                      .setIndicator(getString(R.string.conf_db), getDrawable(R.drawable.database32))
                      .setContent(dbIntent);
    m_tabHost.addTab(dbSpec);

    if (my.get_conf("auth", "").equals("T")) {
      Intent sysIntent = new Intent().setClass(this, conf_sys.class);
      TabHost.TabSpec sysSpec = m_tabHost
                      .newTabSpec("conf_sys")
                      .setIndicator(getString(R.string.conf_sys), getDrawable(R.drawable.config32))
                      .setContent(sysIntent);
      m_tabHost.addTab(sysSpec);
    }

    if (my.get_conf("auth", "").equals("T")) {
      Intent bgtIntent = new Intent().setClass(this, conf_bgt.class);
      TabHost.TabSpec bgtSpec = m_tabHost
                      .newTabSpec("conf_bgt")
                      .setIndicator(getString(R.string.conf_bgt), getDrawable(R.drawable.budget32))
                      .setContent(bgtIntent);
      m_tabHost.addTab(bgtSpec);

      Intent gesIntent = new Intent().setClass(this, conf_gesture.class);
      TabHost.TabSpec gesSpec = m_tabHost
                      .newTabSpec("conf_gesture")
                      .setIndicator(getString(R.string.conf_gesture), getDrawable(R.drawable.gesture32))
                      .setContent(gesIntent);
      m_tabHost.addTab(gesSpec);

      Intent miscIntent = new Intent().setClass(this, conf_misc.class);
      TabHost.TabSpec miscSpec = m_tabHost
                      .newTabSpec("conf_misc")
                      .setIndicator(getString(R.string.conf_misc), getDrawable(R.drawable.misc32))
                      .setContent(miscIntent);
      m_tabHost.addTab(miscSpec);

      if (my.g_usn.equals("10")) {
        Intent admnIntent = new Intent().setClass(this, conf_admin.class);
        TabHost.TabSpec admnSpec = m_tabHost
                        .newTabSpec("conf_admin")
                        .setIndicator(getString(R.string.conf_admin), getDrawable(R.drawable.android))
                        .setContent(admnIntent);
        m_tabHost.addTab(admnSpec);
      }
    }

    // conf_id must be one of the tag strings given to newTabSpec, such as "conf_gesture"; an empty
    // value opens the first tab.
    String conf_id = my.get_map_val(m_map, "conf_id", "");
    if (conf_id.equals(""))
      m_tabHost.setCurrentTab(0);
    else
      m_tabHost.setCurrentTabByTag(conf_id);
      
    m_tabHost.setPadding(m_tabHost.getPaddingLeft(), m_tabHost.getPaddingTop(), m_tabHost.getPaddingRight(), m_tabHost.getPaddingBottom() - 5);

    // m_ges_func is decided only once, here, so a later change to gesture_func does not reach this
    // instance until it is created again.
    if (m_gesture == null) {
      m_ges_func = (my.gesture_func.contains("all") || my.gesture_func.contains("config"));
      if (m_ges_func)
        m_gesture = new GestureDetector(this, this);
    }

    my.push_act_map(null, this.getClass().getSimpleName());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // dispatchTouchEvent already feeds every event to the detector.
    return super.onTouchEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Runs before the detector, so a circle closes the screen when the finger lifts and the event
    // is consumed.
    if ((ev.getAction() == MotionEvent.ACTION_UP) && m_ges_func && my.is_ges_circle) {
      if (my.is_circle(m_pts, my.ges_tolerance)) {
        finish();
        return true;
      }
    }
    
    // An event the detector handles is consumed; otherwise normal dispatch continues. onDown
    // returns false, so a down event is not consumed here.
    if (m_gesture != null)
      if (m_gesture.onTouchEvent(ev)) return true;
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onDown(MotionEvent arg0) {
    // Clearing at each touch start means a circle is judged on a single stroke only.
    if (m_ges_func && my.is_ges_circle)
      m_pts.clear();
    return false;
  }

  @Override
  public boolean onFling(MotionEvent start_event, MotionEvent cur_event, final float velocityX, final float velocityY) {
    if (start_event==null || cur_event==null)
      return false;

    if (!m_ges_func)
      return false;

    int tabcount = m_tabHost.getTabWidget().getChildCount();
    int tabcur = m_tabHost.getCurrentTab();

    String fling_type = my.detect_swipe(start_event, cur_event, velocityX, velocityY);
    if (fling_type.equals(""))
      return false;

    // Handles the diagonal swipes. Up-left and up-right call start_activity with -1 and 1,
    // down-left opens the page picker, and down-right closes the screen only when is_ges_dr is
    // set.
    if (fling_type.equals("SWIPE_UL")) {
      my.start_activity(this, -1);
      return true;
    }

    if (fling_type.equals("SWIPE_UR")) {
      my.start_activity(this, 1);
      return true;
    }

    if (fling_type.equals("SWIPE_DL")) {
      my.show_pick_page(this);
      return true;
    }

    if (fling_type.equals("SWIPE_DR")) {
      if (my.is_ges_dr) {
        finish();
        return true;
      }
      return false;
    }

    int tabnext = tabcur;
    // Moves to the next tab. From the last tab it wraps to the first only when
    // is_ges_recycle_config is set, and otherwise stays on the last. With 5 tabs at index 4, the
    // index 5 wraps to 0, then without recycling goes back to 4. Landing on index 1 returns false.
    if (fling_type.equals("SWIPE_LEFT")) {
      tabnext = tabcur + 1;
      if (tabnext >= tabcount) tabnext = 0;
      if (!my.is_ges_recycle_config) {
        if (tabnext==0) tabnext = tabcount - 1;
      }
      m_tabHost.setCurrentTab(tabnext);
      if (tabnext == 1) return false;
      return true;
    }
    else if (fling_type.equals("SWIPE_RIGHT")) {
      // Moves to the previous tab. From the first tab it wraps to the last only with recycling,
      // and otherwise stays at 0: with 5 tabs, 0 goes to -1, wraps to 4, then back to 0. It
      // returns false when landing on the last tab or on index 1.
      tabnext = tabcur - 1;
      if (tabnext < 0) tabnext = tabcount - 1;
      if (!my.is_ges_recycle_config) {
        if (tabnext==tabcount-1) tabnext = 0;
      }
      m_tabHost.setCurrentTab(tabnext);
      if (tabnext != (tabcount - 1) && tabnext != 1) return true;
      return false;
    }

    return false;
  }

  @Override
  public void onLongPress(MotionEvent arg0) {

  }

  @Override
  public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
    if (m_ges_func && my.is_ges_circle)
      m_pts.add(new Point((int) arg1.getX(), (int) arg1.getY()));
    return false;
  }

  @Override
  public void onShowPress(MotionEvent arg0) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent arg0) {
    return false;
  }
  
}
