/*
 * Shows an about page with web, mail and version text, and offers feedback posting, update checks,
 * changelog viewing and gesture navigation. init wires every click to one listener, reads the app
 * and widget versions, fills the shared map and creates a GestureDetector only when gestures are
 * enabled. Slow actions first call my.show_progress, then post a Runnable with a delay on a
 * Handler bound to the calling thread, so the indicator can be drawn before the work runs on that
 * same thread. Each such path calls my.show_progress with false again when it ends, whether it
 * succeeds or fails.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class about extends Activity implements GestureDetector.OnGestureListener
{
	private static final String LOG_TAG = "about: ";

	private TextView tvAbout;
	private TextView tvWidget;
	private TextView tvVersion;
	private Button btnWidget;
	private Button btnVersion;
	private Button btnExit;
	private Button btnFeedback;

	/**
	 * Replaced in init by the installed version name, or by "1.0" when that lookup fails.
	 */
	private String m_ver = "1.0";
	/**
	 * The default "0.0" matches what get_pkg_ver returns when the widget package cannot be found.
	 */
	private String m_ver_wgt = "0.0";

	//For Gesture
	private GestureDetector m_gesture = null;
	/**
	 * True only when my.gesture_func contains "all" or this class's simple name; swipe and circle
	 * handling are gated on it.
	 */
	private boolean m_ges_func = false;

	/**
	 * Static, so it is shared by every instance of this activity, and set_map can replace it from
	 * outside before init puts the "version" entry into it.
	 */
	private static Map<String,String> m_map = new HashMap<String,String>();

	private mydb m_db;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// init must run before the my.show_progress call below, because it sets the layout that
		// the page shows.
		init();

		//hide the progress
		my.show_progress(about.this,"",false);
	}

	public static void set_map(Map<String, String> obj)
	{
		m_map = obj;
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Called on every touch, key or trackball event, so my.reset_timer runs whenever the user
		// acts on this page.
		my.reset_timer();
	}

	public void init()
	{
		setContentView(R.layout.about);

		my.set_title(this,getString(R.string.about));

		m_db = dordetec.db;
		
		if(my.is_portrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		tvAbout = (TextView)findViewById(R.id.tvAbout);
		tvVersion = (TextView)findViewById(R.id.tvVersion);
		tvWidget = (TextView)findViewById(R.id.tvWidget);
		btnWidget = (Button)findViewById(R.id.btnWidget);
		btnVersion = (Button)findViewById(R.id.btnVersion);
		btnExit = (Button)findViewById(R.id.btnExit);
		btnFeedback = (Button) findViewById(R.id.btnFeedback);

		tvAbout.setOnClickListener(btnListener);
		tvVersion.setOnClickListener(btnListener);
		tvWidget.setOnClickListener(btnListener);
		btnWidget.setOnClickListener(btnListener);
		btnVersion.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		btnFeedback.setOnClickListener(btnListener);
		findViewById(R.id.btnChangeLog).setOnClickListener(btnListener);
		findViewById(R.id.btnChangeLogHist).setOnClickListener(btnListener);

		try
		{
			my.set_conf("version",getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName);
		}
		catch(Exception e)
		{
			my.set_conf("version","1.0");
			my.log(LOG_TAG+"init",e.getMessage());
		}

		m_ver = my.get_conf("version","1.0");

		// m_ver_wgt has to be set before do_upd_version or check_post can compare it against the
		// server's WIDGET_VERSION.
		m_ver_wgt = get_pkg_ver(my.WGT_PKG_NAME);

		// Needs the views found above and m_ver already set.
		set_version();

		init_data();

		my.push_act_map(m_map,this.getClass().getSimpleName());
		
		// The detector is created only when my.is_ges_menu or m_ges_func is true; otherwise it
		// stays null and dispatchTouchEvent passes touches straight to the superclass.
		if(m_gesture == null)
		{
			//Enable gesture functions for this page if configured
			if(my.gesture_func.contains("all") || my.gesture_func.contains(this.getClass().getSimpleName()))
				m_ges_func = true;
			else
				m_ges_func = false;
				
			if(my.is_ges_menu || m_ges_func)
				m_gesture = new GestureDetector(this,this);
		}
	}

	public void init_data()
	{
		// The value stored under "VERSION" in the database becomes the map's "version" entry,
		// whatever m_ver holds.
		String value = m_db.get_sys_var(my.SYS_NAME,"VERSION",false);
		
		m_map.put("version",value);
	}
	
	public void set_version()
	{
		String data = null;

		data = "Web: " + getString(R.string.website);
		data = data + "\n\n" + getString(R.string.about_mail);
		data = data + "\n\n" + getString(R.string.about_dordetec);

		tvAbout.setText(data);

		data = getString(R.string.ver_software) + ": " + m_ver;
		tvVersion.setText(data);

		String w_pkg_ver = get_pkg_ver(my.WGT_PKG_NAME);
		data = getString(R.string.ver_widget) + ": " + w_pkg_ver;
		tvWidget.setText(data);
	}

	/**
	 * Returns the versionName of any installed package; a missing package makes getPackageInfo
	 * throw, and the method then returns "0.0".
	 */
	public String get_pkg_ver(String pkg_name)
	{
		String ver_name = "0.0";

		PackageManager pm = getPackageManager();
		try
		{
			PackageInfo pi =pm.getPackageInfo(pkg_name,PackageManager.GET_META_DATA);
			ver_name = pi.versionName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			my.log(LOG_TAG+"get_pkg_ver",e.getMessage());
		}

		return ver_name;
	}

	/**
	 * Every clickable view shares this handler; the checks are separate ifs, but each view id
	 * matches at most one of them.
	 */
	View.OnClickListener btnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			my.my_vibrate(about.this);

			int vid = v.getId();

			if(vid == R.id.btnExit)
				exit();

			if(vid == R.id.btnVersion)
				upd_version(my.APP_PKG_NAME);
			
			if(vid == R.id.tvAbout)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(my.URL_PDA));
				startActivity(intent);
			}

			if(vid == R.id.btnWidget)
				upd_version(my.WGT_PKG_NAME);

			if(vid == R.id.btnFeedback)
				show_dialog();

			if(vid == R.id.btnChangeLog)
			{
				my.show_progress(about.this,getString(R.string.loading),true);

				//post for ProgressBar
				Runnable changeLogTask = new Runnable()
				{
					public void run()
					{
						show_changelog("");
					}
				};
				// Waits 500 ms before reading the asset, and a blank version selects the base
				// changelog.
				new Handler().postDelayed(changeLogTask,500);
			}

			if(vid == R.id.btnChangeLogHist)
			{
				// Without a connection the user gets a dialog whose positive button opens the
				// wireless settings; with one, the history page opens in a browser with the
				// language index as the l parameter.
				if(!my.is_connect(about.this))
				{
					AlertDialog.Builder pop_dlg = new AlertDialog.Builder(about.this);
					pop_dlg.setMessage(getString(R.string.pls_connect));
					pop_dlg.setPositiveButton(getString(R.string.config),new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int whichButton)
						{
							startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
						}
					});

					pop_dlg.setNegativeButton(getString(R.string.cancel),null);

					pop_dlg.show();
				}
				else
				{
					//Open the change log history in the browser
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(my.URL_CHANGELOG + "/?l=" + my.get_lang_idx()));
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Builds the asset name from the language index plus an optional version: with index 2, ""
	 * gives ChangeLog.2.txt and "1.5" gives ChangeLog.2.1.5.txt. A missing asset throws, is
	 * logged, and the progress call still runs.
	 */
	public void show_changelog(String ver)
	{
		try
		{
			String base = "ChangeLog."+my.get_lang_idx();
			String log_name = ver.equals("") ? base : base + "." + ver;
				
			String data = my.stream2string(getAssets().open(log_name + ".txt"));

			my.show_msg(about.this,getString(R.string.changelog),data);

			my.show_progress(about.this,"",false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			my.log(LOG_TAG+"show_changelog",e.getMessage());
			my.show_progress(about.this,"",false);
		}
	}

	public void show_dialog()
	{
		AlertDialog.Builder pop_dlg = new AlertDialog.Builder(this);

		// When my.g_usn is empty, the hint_nologin text comes first on its own line.
		String msg = my.g_usn.equals("") ? getString(R.string.hint_nologin)+"\n" : "";

		msg += getString(R.string.pls_input_feedback);
		pop_dlg.setMessage(msg);

		final EditText input = new EditText(this);
		pop_dlg.setView(input);

		pop_dlg.setPositiveButton(getString(R.string.complete),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{
				String msg = input.getText().toString();
				feedback(msg);
			}
		});

		pop_dlg.setNegativeButton(getString(R.string.cancel),null);

		pop_dlg.show();
	}

	/**
	 * msg is final so the delayed Runnable can capture it; the post itself runs 500 ms later.
	 */
	public void feedback(final String msg)
	{
		my.show_progress(about.this,getString(R.string.loading),true);

		//post for ProgressBar
		Runnable feedbackTask = new Runnable()
		{
			public void run()
			{
				do_feedback(msg);
			}
		};
		new Handler().postDelayed(feedbackTask,500);	//0.5s
	}

	public void do_feedback(String msg)
	{
		ArrayList<File> files = new ArrayList<File>();
		File f = new File(my.APP_LOG_FILE);
		Hashtable<String,String> ht = new Hashtable<String,String>();

		try
		{
			// Only an existing log file is attached; otherwise the list stays empty and only the
			// form fields are sent.
			if(f.exists())
				files.add(f);
			else
				files.clear();

			String usn = my.g_usn;
			String ukey = my.get_conf("key","");

			// When my.g_usn is empty, the default user name and key replace both credentials.
			if(my.g_usn.equals(""))
			{
				usn = my.DEF_UPD_USN;
				ukey = my.DEF_UKEY;
			}

			ht.put("usn",usn);
			ht.put("ukey",ukey);
			ht.put("act","feedback");
			// The text is URL-encoded as UTF-8 before it goes into the table, so spaces and
			// non-ASCII characters reach the form already escaped.
			ht.put("msg",URLEncoder.encode(msg,"UTF-8"));
			ht.put("acttype","file");				//log file attached

			ht.put("pda_ver",m_ver);
			ht.put("pda_os_ver",""+my.get_api_level());

			// A null content is turned into an IOException carrying the URL, so it takes the same
			// failure path as a thrown error.
			if(my.do_post(my.URL_FEEDBACK,ht,files).content == null)
				throw new java.io.IOException(my.URL_FEEDBACK);

			// The log is deleted only after a successful post, so a failed send keeps it for the
			// next attempt.
			if(f.exists())
				f.delete();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			my.log(LOG_TAG+"do_feedback",e.getMessage());
			my.show_progress(about.this,"",false);
			my.show_toast(about.this,getString(R.string.fail),0);
			return;
		}

		my.show_progress(about.this,"",false);

		my.show_toast(about.this,getString(R.string.complete),0);
	}

	/**
	 * Both update buttons stay disabled until do_upd_version re-enables them, which blocks a
	 * second check while one is pending.
	 */
	public void upd_version(final String app_name)
	{
		btnVersion.setEnabled(false);
		btnWidget.setEnabled(false);

		my.show_progress(about.this,getString(R.string.loading),true);

		//post for ProgressBar
		Runnable version = new Runnable()
		{
			public void run()
			{
				do_upd_version(app_name);
			}
		};
		new Handler().postDelayed(version,500);	//0.5s
	}

	public void do_upd_version(String app_name)
	{
		// The early return re-enables both buttons and calls the progress method itself, because
		// the common cleanup at the end is skipped.
		if(!my.is_connect(this))
		{
			btnVersion.setEnabled(true);
			btnWidget.setEnabled(true);

			//hide progress
			my.show_progress(about.this,"",false);

			AlertDialog.Builder pop_dlg = new AlertDialog.Builder(this);
			pop_dlg.setMessage(getString(R.string.pls_connect));
			pop_dlg.setPositiveButton(getString(R.string.config),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int whichButton)
				{
					startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
				}
			});

			pop_dlg.setNegativeButton(getString(R.string.cancel),null);

			pop_dlg.show();

			return;
		}

		String ver = m_ver;
		String upd_key = "VERSION";
		String apk_name = "AhYa";

		// Choosing the widget package switches the local version, the response key and the file
		// name all together.
		if(my.WGT_PKG_NAME.equals(app_name))
		{
			ver = m_ver_wgt;
			upd_key = "WIDGET_VERSION";
			apk_name = "AhYaWidget";
		}

		Map<String,Object> json_obj = my.reset_json_param(upd_key,my.SM_CTRL_CHK,false,"L");

		if(my.g_usn.equals(""))
		{
			json_obj.put("UPD_USN",my.DEF_UPD_USN);
			json_obj.put("U_KEY",my.DEF_UKEY);
		}

		JSONObject json_res = my.jsonRequest(my.URL_JSON_SYNC,json_obj);	//Version Check response

		if(json_res == null)
		{
			String msg = getString(R.string.fail)+": "+getString(R.string.ver_check);
			my.show_msg(this,"",msg);
		}
		else
		{
			try
			{
				if(json_res.getString("RET_CODE").equals(my.RC_SUCCESS))
				{
					String new_ver = json_res.getString(upd_key);

					// For the widget the download prompt appears whatever check_ver returns; for
					// the app it appears only when the server version is higher.
					if(check_ver(ver,new_ver) || app_name.equals(my.WGT_PKG_NAME))
					{
						//confirm download from server
						String msg = (app_name.equals(my.WGT_PKG_NAME)) ? getString(R.string.ver_wgt_overdue) : getString(R.string.ver_overdue);
						msg += "\n" + getString(R.string.ver_current)+ ": " + ver;
						msg += "\n" + getString(R.string.ver_newest)+ ": " + new_ver;
						msg +="\n"+getString(R.string.confirm_download);

						// With new_ver "2.3" the URL ends in the base name plus ".2.3.apk", while
						// the local path has no version, so each download overwrites the same
						// file.
						String url = my.URL_FILE+apk_name+"."+new_ver+".apk";
						String fp = my.TMP_PATH+apk_name+".apk";

						AlertDialog.Builder dlg = new AlertDialog.Builder(this);
						dlg.setTitle(getString(R.string.app_name));
						dlg.setMessage(msg);
						dlg.setIcon(android.R.drawable.ic_dialog_info);
						dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int whichButton)
							{
								//ProgressBar
								my.show_progress(about.this,getString(R.string.loading),true);

								//post for ProgressBar
								Runnable download = new Runnable()
								{
									public void run()
									{
										download_file(url,fp);
									}
								};
								// The download starts 800 ms after Yes, giving the indicator time
								// to appear first.
								new Handler().postDelayed(download,800);
							}
						});

						dlg.setNegativeButton(getString(R.string.no),null);

						dlg.show();
					}
					else
					{
						String msg = getString(R.string.ver_uptodate)+"\n"+getString(R.string.version)+": "+ver;

						my.show_msg(this,"", msg);
					}
				}
				else
				{
					String msg = getString(R.string.download_fail);
					my.show_msg(this,"",msg);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				my.show_msg(this,"",getString(R.string.fail)+": "+getString(R.string.ver_check));
			}
		}

		// The dialog does not block, so the buttons are re-enabled as soon as it has been shown,
		// and also after each failure branch.
		btnVersion.setEnabled(true);
		btnWidget.setEnabled(true);

		my.show_progress(about.this,"",false);
	}

	//Handles an asynchronous version check response
	public void check_post(String json_ret)
	{
		// Follows the same flow as do_upd_version, but takes a JSON string that must also name the
		// package under "app_name".
		if(json_ret == null || json_ret.equals(""))
		{
			String msg = getString(R.string.fail)+": "+getString(R.string.ver_check);
			my.show_msg(this,"",msg);
		}
		else
		{
			try
			{
				JSONObject json_res = new JSONObject(json_ret);	//Version Check response

				String ver = m_ver;
				String upd_key = "VERSION";
				String apk_name = "AhYa";
				// A missing "app_name" or "RET_CODE" throws JSONException; the catch only prints
				// it, and the buttons are still re-enabled below.
				String app_name = json_res.getString("app_name");

				if(my.WGT_PKG_NAME.equals(app_name))
				{
					ver = m_ver_wgt;
					upd_key = "WIDGET_VERSION";
					apk_name = "AhYaWidget";
				}

				if(json_res.getString("RET_CODE").equals(my.RC_SUCCESS))
				{
					String new_ver = json_res.getString(upd_key);

					if(check_ver(ver,new_ver) || app_name.equals(my.WGT_PKG_NAME))
					{
						//confirm download from server
						String msg = (app_name.equals(my.WGT_PKG_NAME)) ? getString(R.string.ver_wgt_overdue) : getString(R.string.ver_overdue);
						msg += "\n" + getString(R.string.ver_current)+ ": " + ver;
						msg += "\n" + getString(R.string.ver_newest)+ ": " + new_ver;
						msg +="\n"+getString(R.string.confirm_download);

						final String url = my.URL_FILE+apk_name+"."+new_ver+".apk";
						final String fp = my.TMP_PATH+apk_name+".apk";

						AlertDialog.Builder dlg = new AlertDialog.Builder(this);
						dlg.setTitle(getString(R.string.app_name));
						dlg.setMessage(msg);
						dlg.setIcon(android.R.drawable.ic_dialog_info);
						dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int whichButton)
							{
								//ProgressBar
								my.show_progress(about.this,getString(R.string.loading),true);

								//post for ProgressBar
								Runnable download = new Runnable()
								{
									public void run()
									{
										download_file(url,fp);
									}
								};
								new Handler().postDelayed(download,800);
							}
						});

						dlg.setNegativeButton(getString(R.string.no),null);

						dlg.show();
					}
					else
					{
						String msg = getString(R.string.ver_uptodate)+"\n"+getString(R.string.version)+": "+ver;

						my.show_msg(this,"", msg);
					}
				}
				else
				{
					String msg = getString(R.string.download_fail);
					my.show_msg(about.this,"",msg);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		btnVersion.setEnabled(true);
		btnWidget.setEnabled(true);

		my.show_progress(about.this,"",false);
	}

	public void download_file(String url,String fp)
	{
		// The install Intent is started only after my.download_file returns, and it points at fp
		// through a file Uri with the package-archive MIME type.
		my.download_file(this,url,fp);

		//Install apk in Android
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(fp);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Both strings must parse as decimal numbers, or Double.parseDouble throws
	 * NumberFormatException. For example, v1 "1.0" and v2 "1.5" return true, while equal values
	 * return false.
	 */
	public boolean check_ver(String v1,String v2)
	{
		//version only number!
		Double new_ver = Double.parseDouble(v2);
		Double cur_ver = Double.parseDouble(v1);

		if(new_ver > cur_ver)
			return true;
		else
			return false;
	}

	public void exit()
	{
		// The close button and the swipe and circle gestures all come through here, so my.act_pos
		// is decremented once before finish.
		my.act_pos--;
		finish();
	}
	
	//For Gesture
	private ArrayList<Point> m_pts = new ArrayList<Point>();

	//for GestureDetector.OnGestureListener
	public boolean onDown(MotionEvent e)
	{
		// Every new touch-down clears the points, so the circle test only sees the current stroke.
		if(m_ges_func && my.is_ges_circle)
			m_pts.clear();

		return false;
	}
	
	//for GestureDetector.OnGestureListener
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX,float velocityY)
	{
		// The detector can pass a null first event, which is checked before anything reads it.
		if(e1 == null || e2 == null) return false;

		if(!m_ges_func) return false;
		
		String action = my.detect_swipe(e1, e2, velocityX, velocityY);

		// An empty action means my.detect_swipe matched nothing, so the fling is not consumed.
		if(action.equals("")) return false;
			
		if(action.equals("SWIPE_UL"))
		{
			//SWIPE_LEFT_UP page_index --
			my.start_activity(about.this,-1);
			return true;
		}
		else if(action.equals("SWIPE_UR"))
		{
			//SWIPE_RIGHT_UP page_index ++
			my.start_activity(about.this,1);
			return true;
		}
		else if(action.equals("SWIPE_DL"))
		{
			my.show_pick_page(this);
			return true;
		}
		else if(action.equals("SWIPE_DR"))
		{
			// Without my.is_ges_dr, this case falls through to the final return false.
			if(my.is_ges_dr)
			{
				exit();
				return true;
			}
		}
		else if(action.equals("SWIPE_LEFT"))
		{
			if(!m_ges_func) return false;
		
			upd_version(my.APP_PKG_NAME);
			return true;
		}
		else if(action.equals("SWIPE_RIGHT"))
		{
			if(!my.is_ges_menu) return false;
			
			exit();
			return true;
		}
		
		return false;
	}

	public void onLongPress(MotionEvent e){}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX,float distanceY)
	{
		// Each scroll step adds the current touch position to the point list that
		// dispatchTouchEvent tests on ACTION_UP.
		if(m_ges_func && my.is_ges_circle)
			m_pts.add(new Point((int)e2.getX(),(int)e2.getY()));
		
		return false;
	}

	public void onShowPress(MotionEvent arg0){}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	//Touch events reach the gesture detector in dispatchTouchEvent
	public boolean onTouchEvent(MotionEvent me) {
		return super.onTouchEvent(me);
	}

	public boolean dispatchTouchEvent(MotionEvent me)
	{
		// The circle test runs before the detector sees ACTION_UP; if it matches, the event is
		// consumed and onFling never runs for that stroke.
		if(me.getAction() == MotionEvent.ACTION_UP)
		{
			//a circle gesture closes the page
			if(m_ges_func && my.is_ges_circle && my.is_circle(m_pts,my.ges_tolerance))
			{
				exit();
				return true;
			}
		}
		
		// Returning true when the detector consumes an event stops child views from also receiving
		// it.
		if(m_gesture != null && m_gesture.onTouchEvent(me))
			return true;
		else
			return super.dispatchTouchEvent(me);
	}
}
