/*
 * Lists database files and lets the user back up the open database, switch to another file,
 * rename, delete, or send a file to a web server or Dropbox. The spinner sets m_server to "local",
 * "server" or "dropbox", and that key picks the branch in do_getDir, load_files, the context menu
 * and the action handlers. getDir fills two parallel lists: adpFile holds display rows
 * "name;path[;size;date]" and aFile holds the path for the same index. Restoring closes
 * dordetec.db, copies the chosen file over dordetec.g_db_file, sets an ACT_RESET result and
 * finishes. Multi-select mode tracks one CheckBox per path in m_cb.
 */
package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnGestureListener so it can serve as the listener for m_gesture, which init creates
 * only when gesture functions are enabled for this screen.
 */
public class conf_db extends Activity implements GestureDetector.OnGestureListener {
	private static final String LOG_TAG = "conf_db: ";

	//dropbox variable
	private static final String DBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	/**
	 * Paired with DBOX_APP_KEY into the AppKeyPair in build_dropbox. The stored dbox_key and
	 * dbox_secret settings are used only as the access token pair.
	 */
	private static final String DBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final Session.AccessType DBOX_ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * Current Dropbox folder. Being static, it keeps its value across instances of this screen. A
	 * folder tap in Dropbox mode updates it, and load_files lists it.
	 */
	private static String m_path = "/";  //defaulf path

	private mydb m_db;
	private TextView title,status;
	private ListView lvFile;
	private Button btnBackup;
	private FileUploadTask fu_task;
	private ToggleButton btnMulti,btnSort;
	private Spinner spServer;
	private boolean m_multi = false;
	/**
	 * Holds one CheckBox per listed path, tagged with that path by myListViewAdapter.getView.
	 * do_getDir clears it whenever the list is rebuilt.
	 */
	private ArrayList<CheckBox> m_cb = new ArrayList<CheckBox>();
	/**
	 * m_pos and m_click carry a tapped row into onContextItemSelected, because a menu opened by
	 * openContextMenu has no long-press position.
	 */
	private int m_pos = 0;
	private boolean m_click = false;
	/**
	 * Kept index-for-index with adpFile. Every add to one list is matched by an add to the other,
	 * so aFile.get(position) is the path of the row the user touched.
	 */
	private ArrayList<String> aFile = new ArrayList<String>();
	private ArrayAdapter<String> adpFile;
	private ArrayAdapter<String> adpServer;
	/**
	 * Each row is {spinner label, server key}. fill_server fills only the first two rows.
	 */
	private String[][] aServer;
	private String root = "/";
	private String m_server = "local";
	/**
	 * Set true only by build_dropbox when a stored token exists. In Dropbox mode, do_getDir calls
	 * load_files only while this is true.
	 */
	private boolean m_ready_dbox = false;
	private GestureDetector m_gesture = null;
	private boolean m_ges_func = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
		// Matches the show_progress(..., true) call that getDir makes from init; every listing
		// path ends with this false form.
		my.show_progress(this, "", false);
	}
	@Override
	public void onResume() {
		super.onResume();

		my.set_title(getParent(), getString(R.string.conf_db));
		//dropbox connect
		if (m_server.equals("dropbox")) {
			// The "dbox_del" setting is "T" here means onResume returns before checking the
			// session. build_dropbox resets it to "F" when no key is stored.
			if (my.get_conf("dbox_del","").equals("T")) {
				return;
			} else {
				// Both branches leave m_ready_dbox false, so the Dropbox listing stays empty until
				// build_dropbox runs again with a stored token.
				if (mDBApi.getSession().authenticationSuccessful()) {
					m_ready_dbox = false;
					my.show_toast(this, "Dropbox not support", 1);
				} else {
					m_ready_dbox = false;
				}
			}
		}
	}
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		my.reset_timer();
	}
	@Override
	public void onBackPressed() {
		//reset shortcut
		dordetec.g_shortcut = false;
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Activity.onBackPressed only exists from API level 5, so older devices route the back key
		// here by hand. The repeat-count test makes a held key fire once.
		if (my.get_api_level() < 5) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void init() {
		// All views and listeners must exist before fill_server and getDir, because the spinner
		// listener and do_getDir use btnSort, status and adpFile.
		this.setContentView(R.layout.conf_db);

		m_db = dordetec.db;

		title = (TextView)findViewById(R.id.title);
		status = (TextView)findViewById(R.id.lStatus);
		lvFile = (ListView)findViewById(R.id.lvFile);
		btnBackup = (Button)findViewById(R.id.btnBackup);
		btnMulti = (ToggleButton)findViewById(R.id.btnMulti);
		btnSort = (ToggleButton)findViewById(R.id.btnSort);
		spServer = (Spinner)findViewById(R.id.spServer);
		btnBackup.setOnClickListener(btnListener);
		status.setOnClickListener(btnListener);
		btnMulti.setOnClickListener(btnListener);
		btnSort.setOnClickListener(btnListener);
		// Created before fill_server and getDir, since do_getDir starts by clearing this adapter.
		adpFile = new myListViewAdapter(this,R.layout.lv_dir,R.id.title);
		fill_server();
		registerForContextMenu(lvFile);

		init_data();
		// getDir only schedules the load, so the adapter is attached below before any rows arrive.
		getDir(dordetec.g_db_path);
		lvFile.setAdapter(adpFile);
		lvFile.setOnItemClickListener(itemListener);
		// Gestures are enabled when my.gesture_func names "all" or "config". Otherwise m_gesture
		// stays null and dispatchTouchEvent skips it.
		m_ges_func = (my.gesture_func.contains("all") || my.gesture_func.contains("config"));
		if (m_ges_func) m_gesture = new GestureDetector(this,this);
	}
	public void init_data() {
		title.setText(getString(R.string.conf_db));
		status.setText(getString(R.string.database) + ": " + dordetec.g_db_file);
	}
	/**
	 * Replaces mDBApi on every call. With a stored key it builds an authorised session and marks
	 * Dropbox ready. With no stored key it resets "dbox_del" to "F", marks Dropbox not ready, and
	 * starts the authentication flow from this activity.
	 */
	private void build_dropbox() {
		AndroidAuthSession session;
		String app_key = my.get_conf("dbox_key","");
		String app_secret = my.get_conf("dbox_secret","");
		AppKeyPair appKeys = new AppKeyPair(DBOX_APP_KEY, DBOX_APP_SECRET);
		boolean auth = true;

		if (app_key!=null && !app_key.equals("")) {
			AccessTokenPair access = new AccessTokenPair(app_key, app_secret);
			session = new AndroidAuthSession(appKeys, DBOX_ACCESS_TYPE, access);
			m_ready_dbox = true;
			auth = false;
		} else {
			my.set_conf("dbox_del","F");
			m_ready_dbox = false;
			session = new AndroidAuthSession(appKeys, DBOX_ACCESS_TYPE);
		}
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		if (auth) mDBApi.getSession().startAuthentication(this);
	}
	/**
	 * The listing runs on the UI thread 500 ms after the progress call, through a Handler on the
	 * calling thread. dirPath is captured as final for the runnable. Remote modes ignore it.
	 */
	private void getDir(final String dirPath) {
		my.show_progress(this, getString(R.string.loading), true);

		final Runnable runnable = new Runnable() {
			public void run() {
				do_getDir(dirPath);
			}
		};
		// load the list after the progress dialog is shown
		Handler handler = new Handler();
		handler.postDelayed(runnable, 500);
	}
	/**
	 * Clears the adapter, aFile and m_cb first, so row indexes and checkbox lookups start fresh
	 * for the new listing.
	 */
	private void do_getDir(String dirPath) {
		String sstatus = "";
		adpFile.clear();
		aFile.clear();
		m_cb.clear();

		if (m_server.equals("server") || m_server.equals("dropbox")) {
			// With no connection, it offers the wireless settings screen and returns with an empty
			// list instead of listing.
			if (!my.is_connect(this)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setMessage(getString(R.string.pls_connect));
				alert.setPositiveButton(getString(R.string.config), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
					}
				});
				alert.setNegativeButton(getString(R.string.cancel), null);
				alert.show();
				my.show_progress(this, "", false);
				return;
			}
			// The status shows the server label in server mode and the current folder, m_path, in
			// Dropbox mode.
			sstatus = getString(R.string.toggle_server_on);
			if (m_server.equals("dropbox")) {
				sstatus = m_path;
				if (m_ready_dbox) load_files();
			} else {
				load_files();
			}
			status.setText(getString(R.string.file_path) + ": " + sstatus);
			my.show_progress(this, "", false);
			return;
		}
		status.setText(getString(R.string.file_path) + ": " + dirPath);
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles returns null when dirPath is not a readable directory. An empty array keeps
		// the loop below safe and shows only navigation rows.
		if (files == null) files = new File[0];

		Arrays.sort(files);

		// Adds two navigation rows, but only outside multi mode and away from "/". For dirPath
		// "/sdcard/db", the rows are "/;/" (path "/") and "../;/sdcard" (path "/sdcard"). They
		// carry no size or date, so getView hides those fields.
		if (!m_multi && !dirPath.equals(root)) {
			sstatus = root + ";" + root;
			adpFile.add(sstatus);
			aFile.add(root);
			sstatus = "../;" + f.getParent();
			adpFile.add(sstatus);
			aFile.add(f.getParent());
		}
		// The index is offset by two, and i-2 reads the file, so every entry of files is visited
		// once.
		for (int i=2; i<files.length + 2; i++)
		{
			File file = files[i-2];

			// An unreadable entry gets no row in either list, which keeps adpFile and aFile
			// aligned.
			if (!file.canRead()) continue;
			if (file.isDirectory())
			{
				// A directory row has only two fields, name with a trailing "/" and the path.
				sstatus = file.getName()+"/;"+file.getPath();
				adpFile.add(sstatus);
				aFile.add(file.getPath());
			}
			else
			{
				//filter database, only display .db file
				if (!file.getName().toLowerCase().endsWith(".db")) continue;

				//do not display dordetec file
				if (m_multi && file.getPath().equalsIgnoreCase(dordetec.g_db_file)) continue;

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(file.lastModified());

				// A file row has four fields, name;path;size;date, in the positions getView reads
				// with split(";").
				sstatus = file.getName() + ";" + file.getPath();
				sstatus = sstatus + ";" + my.size_convert(file.length()) + ";" + my.my_datetime(cal);
				adpFile.add(sstatus);
				aFile.add(file.getPath());
			}
		}
		my.show_progress(this, "", false);
	}
	/**
	 * Rebuilds the remote list in place. Any exception is shown and logged, and the progress call
	 * at the end runs either way.
	 */
	public void load_files() {
		try {
			if (m_server.equals("dropbox")) {
				adpFile.clear();
				aFile.clear();
				String sstatus = "";
				// Dropbox returns the children of m_path. contents may be null, which is checked
				// below.
				List<DropboxAPI.Entry> files = mDBApi.metadata(m_path, 0, null, true, null).contents;

				if (!m_multi && !m_path.equals(root)) {
					sstatus = root + ";" + root;
					adpFile.add(sstatus);
					aFile.add(root);

					// The parent folder is found at the last "/". For m_path "/a/b", pos is 2 and
					// "../" points to "/a". For "/a", pos is 0, so only the root row is added.
					int pos = m_path.lastIndexOf("/");
					if (pos > 0) {
						sstatus = m_path.substring(0,pos);
						String slog = "../;" + sstatus;
						adpFile.add(slog);
						aFile.add(sstatus);
					}
				}
				if (files!=null) {
					for (DropboxAPI.Entry entry : files) {
						// Folder rows appear only outside multi mode, with the folder label in the
						// size field. In multi mode a folder falls through to the .db name filter.
						if (!m_multi && entry.isDir) {
							sstatus = entry.fileName()+";"+entry.path;
							sstatus = sstatus + ";" + getString(R.string.folder);
							adpFile.add(sstatus);
							aFile.add(entry.path);
						} else {
							//filter database, only display .db file
							if (!entry.fileName().toLowerCase().endsWith(".db")) continue;
							//conver gmt to date
							Calendar cal = Calendar.getInstance();
							// The server's modified string is turned into epoch milliseconds for
							// the row's date field.
							cal.setTimeInMillis(Date.parse(entry.modified));

							sstatus = entry.fileName() + ";" + entry.path;
							sstatus = sstatus + ";" + entry.size + ";" + my.my_datetime(cal);
							adpFile.add(sstatus);
							aFile.add(entry.path);
						}
					}
				} else {
					my.logd("getDir", "Null contents");
				}
			} else if (m_server.equals("server")) {
				HashMap<String, String> params = new HashMap<String, String>();
				String[] sfiles, sfile;
				String response = "";
				String delim = "@@";

				params.put("act","list");
				params.put("acttype","file");
				// The server sorts the list: ascending when btnSort is checked, descending
				// otherwise.
				params.put("sort",btnSort.isChecked()?"asc":"desc");
				response = my.build_post(this, my.URL_FILE_MGT, params);
				// The reply is split into records by ";". The first field of the first record is a
				// status, and "-1" means listing is refused.
				if (response.contains(delim)) {
					sfiles = response.split(";");
					sfile = sfiles[0].split(delim);
					if (sfile[0].equals("-1")) {
						my.show_msg(this, "", getString(R.string.fail) + ": " + getString(R.string.not_allow_upd));
					} else {
						for (int i = 1; i < sfiles.length; i++) {
							sfile = sfiles[i].split("@@");
							// Each later record is "path@@name@@size@@date" and is reordered into
							// a row. The path, sfile[0], is what aFile keeps and what later
							// requests send as p_sn.
							response = sfile[1] + ";" + sfile[0] + ";" + sfile[2] + ";" + sfile[3];
							adpFile.add(response);
							aFile.add(sfile[0]);
						}
					}
				} else {
					// A reply without "@@" is shown to the user as is.
					my.show_msg(this,"",response);
				}
			}
		} catch (Exception e) {
			my.show_msg(this, "", getString(R.string.fail) + ": " + e.getMessage());
			my.log("conf_db: load_files", e.getMessage());
		}
		my.show_progress(this, "", false);
	}
	public void fill_server() {
		// The adapter is made once and refilled on later calls. The spinner offers two choices,
		// local and server.
		if (adpServer==null) adpServer = new ArrayAdapter<String>(this,R.layout.spinner_btn);
		adpServer.clear();

		aServer = new String[3][2];
		aServer[0][0] = getString(R.string.toggle_server_off);
		aServer[0][1] = "local";
		adpServer.add(aServer[0][0]);
		aServer[1][0] = getString(R.string.toggle_server_on);
		aServer[1][1] = "server";
		adpServer.add(aServer[1][0]);
		adpServer.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spServer.setAdapter(adpServer);
		spServer.setOnItemSelectedListener(spListener);
	}
	/**
	 * Menu item IDs reuse string resource IDs, and onContextItemSelected compares against them.
	 * Outside multi mode, restore is always offered, while rename and web backup appear only for
	 * local files. Delete is offered in both modes.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId()==R.id.lvFile) {
			if (!m_multi) {
				menu.add(0,R.string.restore_db, 0, getString(R.string.restore_db));
				if (m_server.equals("local")) {
					menu.add(0,R.string.rename, 1, getString(R.string.rename));
					menu.add(0,R.string.backup_db_web, 2, getString(R.string.backup_db_web));
				}
			}
			menu.add(0,R.string.del, 3, getString(R.string.del));
		}
	}
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// A tap-opened menu, where m_click is true, uses m_pos. Otherwise the long-press position
		// from info is used, falling back to row 0.
		int position = m_click?m_pos:0;

		if (info!=null && !m_click) position = info.position;
		// Reset so the next long press uses its own menu info rather than the last tapped row.
		m_click = false;

		final String sFile = aFile.get(position);
		final int id =  item.getItemId();

		//don't allow any action on the current database
		if (sFile.equalsIgnoreCase(dordetec.g_db_file)) {
			my.show_toast(this, getString(R.string.not_allow_filename),0);
			return false;
		}
		// Only local paths are checked for directories. Remote entries are not tested here.
		if (m_server.equals("local")) {
			File fTmp = new File(sFile);

			if (fTmp.isDirectory()) {
				my.show_toast(this, getString(R.string.not_allow_filename), 0);
				return false;
			}
		}
		if (id==R.string.rename) {
			File fTmp = new File(sFile);

			show_dialog(fTmp.getParent(), fTmp.getName());
		}
		if (id==R.string.del) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String file = getString(R.string.confirm_del);
			boolean selected = false, has_current_db = false;

			// Locally, the confirmation lists each file to delete. In multi mode any checked box
			// tagged with the open database cancels the whole delete.
			if (m_server.equals("local")) {
				if (m_multi) {
					int n = m_cb.size();
					for (int i=0; i<n; i++) {
						boolean checked = m_cb.get(i).isChecked();
						if (checked) {
							selected = true;
							String tag = (String)m_cb.get(i).getTag();
							if (tag.equalsIgnoreCase(dordetec.g_db_file)) {
								has_current_db = true;
							}
							file = file+"\n"+(new File(tag)).getName();
						}
					}
				} else {
					file = file+"\n"+(new File(sFile)).getName();
				}
			} else {
				if (m_multi) {
					int n = m_cb.size();
					for (int i=0; i<n; i++) {
						boolean checked = m_cb.get(i).isChecked();
						if (checked) {
							selected = true;
							break;
						}
					}
				}
			}
			// In multi mode at least one box must be checked, whatever row the menu was opened on.
			if (m_multi && !selected) {
				my.show_toast(this, getString(R.string.pls_select), 1);
				return false;
			}
			if (has_current_db) {
				my.show_toast(this, getString(R.string.not_allow_filename),0);
				return false;
			}
			alert.setTitle(getString(R.string.app_name));
			alert.setMessage(file);
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int whichButton) {
					String msg="", file = sFile;

					// Deletes one file per checked box in multi mode, or sFile otherwise. msg
					// keeps only the last reply or result, so the toast reports the last file
					// handled.
					if (m_server.equals("server")) {
						HashMap<String, String> params = new HashMap<String, String>();
						int n = 1;

						if (m_multi) n = m_cb.size();
						for (int i=0; i<n; i++) {
							if (m_multi) {
								if (!m_cb.get(i).isChecked()) continue;
								file = (String)m_cb.get(i).getTag();
							}
							params.put("act","del");
							params.put("acttype","file");
							params.put("p_sn",file);
							msg = my.build_post(conf_db.this, my.URL_FILE_MGT, params);
						}
					}
					else if (m_server.equals("dropbox")) {
						try {
							int n = 1;

							if (m_multi) n = m_cb.size();
							for (int i=0; i<n; i++) {
								if (m_multi) {
									if (!m_cb.get(i).isChecked()) continue;
									file = (String)m_cb.get(i).getTag();
								}
								mDBApi.delete(file);
								msg = getString(R.string.upd_comp) + ": " + sFile;
							}
						} catch (DropboxException e) {
							e.printStackTrace();
							msg = getString(R.string.fail) + ": " + file;
						}
					}
					else {
						int n = 1;

						if (m_multi) n = m_cb.size();
						for (int i=0; i<n; i++) {
							if (m_multi) {
								if (!m_cb.get(i).isChecked()) continue;
								file = (String)m_cb.get(i).getTag();
							}
							File f = new File(file);
							if (f.delete()) {
								msg = getString(R.string.upd_comp) + ": " + f.getName();
							} else {
								msg = getString(R.string.fail) + ": " + f.getName();
							}
						}
					}
					// Reloads g_db_path in every mode. In remote modes do_getDir ignores the path
					// and reloads the remote list.
					getDir(dordetec.g_db_path);
					my.show_toast(conf_db.this,msg,0);
				}
			});
			alert.setNegativeButton(getString(R.string.no), null);
			alert.show();
		}
		if (id==R.string.restore_db) {
			if (m_server.equals("server")) {
				// Keeps the screen on during the download. The restore runnable in do_download
				// clears the flag.
				getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				HashMap<String, String> params = new HashMap<String, String>();
				String response = "";
				String[] sfiles = null;

				params.put("act","read");
				params.put("acttype","file");
				params.put("p_sn",sFile);
				response = my.build_post(this, my.URL_FILE_MGT, params);
				if (response.contains("@@")) {
					// A read reply is "@@"-separated. Field 1 is a local file name under TMP_PATH
					// and field 2 is a path appended to URL_FILE_PATH, so at least three fields
					// are required.
					sfiles = response.split("@@");
					//path/filename
					if (sfiles.length > 2 && is_inside(my.TMP_PATH, my.TMP_PATH + sfiles[1])) {
						do_download(my.URL_FILE_PATH + sfiles[2], my.TMP_PATH + sfiles[1]);
					} else {
						my.show_toast(this,getString(R.string.fail),0);
					}
				} else {
					my.show_toast(this,getString(R.string.fail),0);
				}
			}
			else if (m_server.equals("dropbox")) {
				// The Dropbox path is appended to TMP_PATH, so the local copy mirrors the remote
				// folder layout. The same containment check applies.
				if (!is_inside(my.TMP_PATH, my.TMP_PATH+sFile)) {
					my.show_toast(this,getString(R.string.fail),0);
					return true;
				}
				getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				do_download(sFile, my.TMP_PATH+sFile);
			}
			else {
				switch_db(sFile);
			}
		}
		if (id==R.string.backup_db_web || id==R.string.backup_db_dropbox) {
			if (!my.is_connect(conf_db.this)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(conf_db.this);

				alert.setMessage(getString(R.string.pls_connect));
				alert.setPositiveButton(getString(R.string.config), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
					}
				});
				alert.setNegativeButton(getString(R.string.cancel), null);
				alert.show();
				my.show_progress(conf_db.this, "", false);
				return true;
			}
			// Confirms first. The web branch starts FileUploadTask, and the Dropbox branch uploads
			// on the UI thread after 500 ms.
			ArrayList<File> lFile = new ArrayList<File>();
			lFile.add(new File(sFile));

			AlertDialog.Builder alert = new AlertDialog.Builder(conf_db.this);
			alert.setMessage(getString(id) + "\n" +sFile);
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (id==R.string.backup_db_web) {
						HashMap<String,String> postData = new HashMap<String,String>();

						// FileUploadTask uses "url" for the connection and "file" for the file
						// part, and skips both as form fields. Every other entry becomes a form
						// field.
						postData.put("usn", my.g_usn);
						postData.put("url", my.URL_FILE_MGT);
						postData.put("ukey",my.get_conf("key",""));
						postData.put("act", "upload");
						postData.put("acttype", "file");
						postData.put("app_id", "105");
						postData.put("file", sFile);
						fu_task = new FileUploadTask();
						fu_task.execute(postData);
					}
					if (id==R.string.backup_db_dropbox) {
						final Runnable runnable = new Runnable() {
							public void run() {
								upload_dropbox(sFile);
							}
						};
						my.show_progress(conf_db.this, getString(R.string.loading), true);
						Handler handler = new Handler();
						handler.postDelayed(runnable, 500);
					}
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), null);
			alert.show();
			my.show_progress(conf_db.this, "", false);
		}
		return true;
	}
	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The added separator
	 * stops "/tmp/dbx" from matching base "/tmp/db". For base "/sdcard/tmp" and path
	 * "/sdcard/tmp/../x.db", the canonical path "/sdcard/x.db" fails the test. A path equal to the
	 * base also returns false, and so does an IOException.
	 */
	private boolean is_inside(String base, String path) {
		try {
			String sBase = new File(base).getCanonicalPath();
			String sPath = new File(path).getCanonicalPath();
			if (!sBase.endsWith(File.separator)) sBase = sBase + File.separator;
			return sPath.startsWith(sBase);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Renames within the same folder: the new name is joined to path with "/". Names equal to
	 * "dordetec.db", ignoring case, are refused. The list is reloaded after either outcome.
	 */
	public void show_dialog(String path, String file_name) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String msg = getString(R.string.pls_input_file_name);
		final String asPath = path;
		final String asFile = file_name;

		alert.setMessage(msg);

		final EditText input = new EditText(this);
		alert.setView(input);
		input.setText(file_name);

		alert.setPositiveButton(getString(R.string.complete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String msg;
				String file = input.getText().toString();

				//don't allow to rename dordetec
				if (file.equalsIgnoreCase("dordetec.db")) {
					msg = getString(R.string.fail)+": "+getString(R.string.not_allow_filename);
					my.show_toast(conf_db.this, msg, 0);
					return;
				}
				File fTmp = new File(asPath+"/"+asFile);
				String path = asPath+"/"+file;

				if (fTmp.renameTo(new File(path))) {
					msg = getString(R.string.upd_comp) + ": " + file;
				} else {
					msg = getString(R.string.fail) + ": " + file;
				}
				getDir(dordetec.g_db_path);
				my.show_toast(conf_db.this, msg, 0);
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;
			}
		});
		alert.show();
	}
	/**
	 * After confirmation, fetches uFile into lFile 100 ms later on the UI thread, then restores it
	 * over the open database. Download errors are only logged, and the restore steps still run.
	 */
	public void do_download(final String uFile, final String lFile) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String msg = getString(R.string.confirm_switch);

		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(msg);
		dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton) {
				final Runnable runnable = new Runnable() {
					public void run() {
						if (m_server.equals("server")) {
							my.download_file(conf_db.this,uFile,lFile);
						}
						else if (m_server.equals("dropbox")) {
							FileOutputStream fos = null;
							try {
								File file = new File(lFile);
								//build path just like remote path
								File dirs = new File (file.getParent());
								// mkdir creates only the last folder level, so the parent of that
								// folder must already exist.
								if (!dirs.exists()) {dirs.mkdir();}
								fos = new FileOutputStream(file);
								// Rebuilds the session before each download so the stored token is
								// applied.
								build_dropbox();
								mDBApi.getFile(uFile, null, fos, null);
							} catch (Exception e) {
								my.logd(LOG_TAG, "DbExampleLog: Something went wrong while downloading.");
							} finally {
								if (fos!=null) {
									try {
										fos.close();
									} catch (Exception e) {}
								}
							}
						}
						//close database
						dordetec.db.mydb_close();
						//overwrite db
						backup_db(lFile,dordetec.g_db_file,false);

						Intent intent = new Intent();
						intent.putExtra("action",my.ACT_RESET);
						// The ACT_RESET result goes to the parent activity when this screen is
						// hosted in one, and to this activity otherwise.
						if (getParent()==null) {
							setResult(RESULT_OK, intent);
						} else {
							getParent().setResult(RESULT_OK, intent);
						}
						getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						finish();
					}
				};
				my.show_progress(conf_db.this, getString(R.string.loading), true);
				Handler handler = new Handler();
				handler.postDelayed(runnable, 100);
			}
		});
		dialog.setNegativeButton(getString(R.string.no), null);
		dialog.show();
	}
	/**
	 * Uploads to the top of the Dropbox app folder under the file's own name. "/sdcard/db/a.db"
	 * becomes "/a.db". A path whose only "/" is at index 0 is used unchanged. Errors are only
	 * logged.
	 */
	public void upload_dropbox(String lFile) {
		FileInputStream inputStream = null;

		try {
			File file = new File(lFile);
			inputStream = new FileInputStream(file);
			String sPath = lFile;
			int pos = lFile.lastIndexOf("/");
			if (pos > 0) sPath = lFile.substring(pos);
			build_dropbox();
			mDBApi.putFile(sPath, inputStream,file.length(), null, null);
		} catch (Exception e) {
			e.printStackTrace();
			my.logd(LOG_TAG, "Dropbox upload fail");
		} finally {
			if (inputStream!=null) {
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
		}
		my.show_progress(this, "", false);
	}
	/**
	 * Copies s_file to d_file 500 ms later on the UI thread, reading the whole file into a buffer
	 * the size of its length. Compaction and the completion toast happen only for a plain backup.
	 * A restore passes false, because the database has just been closed.
	 */
	public void backup_db(final String s_file, final String d_file, final boolean bBkupOnly) {
		final Runnable runnable = new Runnable() {
			public void run() {
				//compact database before backup
				if (bBkupOnly) my.compact_db(conf_db.this);

				File source = new File(s_file);
				byte[] data = new byte[(int) source.length()];
				FileInputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(source);
					outputStream = new FileOutputStream(d_file);
					int read = (int) source.length();

					inputStream.read(data);
					outputStream.write(data);
					inputStream.close();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					my.show_msg(conf_db.this,"",e.getMessage());
					my.log("conf_db: backup_db", e.getMessage());
				} finally {
					if (inputStream!=null) {
						try { inputStream.close(); } catch (Exception e) {}
					}
					if (outputStream!=null) {
						try { outputStream.close(); } catch (Exception e) {}
					}
				}
				my.show_progress(conf_db.this, getString(R.string.loading), false);
				// Reloads the list so a new backup file shows up at once.
				getDir(dordetec.g_db_path);
				if (bBkupOnly) my.show_toast(conf_db.this, getString(R.string.backup_comp)+"\n"+d_file, 0);
			}
		};
		my.show_progress(this, getString(R.string.loading), true);
		Handler handler = new Handler();
		handler.postDelayed(runnable, 500);
	}
	/**
	 * Restores a local file: closes the database, schedules the copy over dordetec.g_db_file,
	 * returns ACT_RESET and finishes, like the end of do_download.
	 */
	public void switch_db(final String file) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		File f = new File(file);
		String msg = getString(R.string.confirm_switch)+"\n"+f.getName();

		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(msg);
		dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton) {
				//close database
				dordetec.db.mydb_close();
				//overwrite db
				backup_db(file,dordetec.g_db_file,false);

				Intent intent = new Intent();
				intent.putExtra("action",my.ACT_RESET);
				if (getParent()==null) {
					setResult(RESULT_OK, intent);
				} else {
					getParent().setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		dialog.setNegativeButton(getString(R.string.no), null);
		dialog.show();
	}
	//reverse the list order, keep root entries first and the current database last
	public void sorting() {
		ArrayList<String> alFile = new ArrayList<String>();
		ArrayList<String> alTmp = new ArrayList<String>();
		int first_step = 0;
		String dordetecFile = "", dordetecFileTmp = "";

		if (m_server.equals("local")) {
			// The first two rows stay on top only in local mode and only when row 0 is the "/"
			// navigation row. Example: paths "/", "/sdcard", "/s/a.db", "/s/b.db" become "/",
			// "/sdcard", "/s/b.db", "/s/a.db".
			if (aFile.get(0).equals(root)) {
				alFile.add(aFile.get(0));
				alFile.add(aFile.get(1));
				alTmp.add(adpFile.getItem(0));
				alTmp.add(adpFile.getItem(1));
				first_step = 2;
			}
		}
		for (int i = aFile.size() - 1; i >= first_step; i--) {
			String sTmp = aFile.get(i);

			// Any path containing "dordetec.db" is held back from the reversal. On local, only the
			// last such one is added at the end.
			if (sTmp.contains("dordetec.db")) {
				dordetecFileTmp = adpFile.getItem(i);
				dordetecFile = sTmp;
			} else {
				alFile.add(sTmp);
				alTmp.add(adpFile.getItem(i));
			}
		}
		// Outside local mode a held-back entry is not put back, so it leaves both lists until the
		// next reload.
		if (m_server.equals("local") && !dordetecFile.equals("")) {
			//add dordetec at the end
			alFile.add(dordetecFile);
			alTmp.add(dordetecFileTmp);
		}
		// aFile and adpFile are rebuilt from alFile and alTmp, which were filled in the same
		// order, so they stay aligned.
		aFile.clear();
		aFile.addAll(alFile);
		adpFile.clear();
		for (int i=0; i<alTmp.size(); i++) adpFile.add(alTmp.get(i));
		adpFile.notifyDataSetChanged();
	}
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String sFile = aFile.get(position);

			// In multi mode a tap only toggles the row's checkbox, found by its path tag.
			if (m_multi) {
				CheckBox cbItem = find_cb(sFile);
				if (cbItem==null) return;
				cbItem.toggle();
				adpFile.notifyDataSetChanged();
			} else {
				File f = new File(sFile);
				// In Dropbox mode any path not ending in ".db" is treated as a folder and becomes
				// the new m_path.
				if (m_server.equals("dropbox") && !sFile.endsWith(".db")) {
					//for folder
					m_path = sFile;
					getDir(sFile);
				} else if (f.isDirectory()) {
					if(f.canRead()) {
						getDir(sFile);
					}
				} else {
					//show context menu
					m_pos = position;
					m_click = true;
					openContextMenu(lvFile);
				}
			}
		}
	};
	private AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			int inId = parent.getId();
			if (inId==R.id.spServer) {
				// my.get_ctrl_val receives the spinner and aServer and returns the new key. Local
				// mode opens dordetec.g_db_path, and remote modes start at "/".
				m_server = my.get_ctrl_val(spServer,"",aServer);
				if (m_server.equals("local")) {
					getDir(dordetec.g_db_path);
				} else {
					getDir(root);
				}
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
			;
		}
	};
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			int inId = v.getId();
			// Every button click calls my.my_vibrate before it is handled.
			my.my_vibrate(conf_db.this);

			if (inId==R.id.btnExit) finish();
			if (inId==R.id.btnBackup) {
				String sFrom = dordetec.g_db_file;
				// g_db_path is concatenated directly, so it must end with a separator. The first
				// backup of a day is named by date alone.
				String sTo = dordetec.g_db_path+"dordetec."+my.my_date_cur()+".db";
				File fTest = new File(sTo);
				//same date file name exist, change name. 1 backup per second
				if (fTest.exists()) {
					// A second backup on the same day gets the time, down to seconds, in its name.
					// kk is the 1 to 24 hour.
					sTo = dordetec.g_db_path+"dordetec."+my.my_datetime_cur("yyyy-MM-dd kkmmss")+".db";
				}
				if (!my.is_data_sync()) my.show_toast(conf_db.this, getString(R.string.data_not_sync), 1);
				backup_db(sFrom, sTo, true);
			}
			if (inId==R.id.lStatus) getDir(dordetec.g_db_path);
			if (inId==R.id.btnMulti) {
				// Reloads so multi mode drops the navigation rows and hides the open database.
				m_multi = btnMulti.isChecked();
				getDir(dordetec.g_db_path);
				my.set_togglebtn_color(conf_db.this, btnMulti);
			}
			if (inId==R.id.btnSort) {
				// Reverses the rows already shown without reloading. In server mode the new
				// btnSort state also sets the sort order of the next list request.
				sorting();
				my.set_togglebtn_color(conf_db.this, btnSort);
			}
		}
	};
	class myListViewAdapter extends ArrayAdapter<String> {
		private int layoutId;
		private LayoutInflater layouter;

		public myListViewAdapter(Context context, int layoutId, int textViewResourceId) {
			super(context, layoutId, textViewResourceId);
			this.layoutId = layoutId;
			this.layouter = LayoutInflater.from(conf_db.this);
		}
		/**
		 * Inflates a fresh row on every call and ignores convertView. This is why m_cb swaps in
		 * the newest CheckBox per path. The path in field 1 tags the title, size and checkbox.
		 * Rows with fewer than three fields hide size and date.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = layouter.inflate(layoutId, null);
			CheckBox cb = (CheckBox)view.findViewById(R.id.cbCheck);
			TextView lTmp = (TextView)view.findViewById(R.id.title);
			TextView lDate = (TextView)view.findViewById(R.id.lDate);
			TextView lSize = (TextView)view.findViewById(R.id.lSize);

			String sTmp = this.getItem(position);
			String[] line = sTmp.split(";");
			lTmp.setText(line[0]);
			lTmp.setTag(line[1]);
			lSize.setTag(line[1]);
			cb.setTag(line[1]);
			if (line.length>=3) lSize.setText(line[2]);
			if (line.length>=4) lDate.setText(line[3]);
			//no info, hide date/size
			if (line.length < 3) {
				lDate.setVisibility(View.GONE);
				lSize.setVisibility(View.GONE);
			}
			if (m_multi) {
				cb.setVisibility(View.VISIBLE);
			} else {
				cb.setVisibility(View.GONE);
			}
			//avoid duplicate: the checked state is looked up in m_cb by path tag, so it follows the
			// file when the list order changes. The newest view of a file replaces the earlier one.
			CheckBox cbSaved = find_cb(line[1]);
			if (cbSaved==null) {
				m_cb.add(cb);
			} else {
				cb.setChecked(cbSaved.isChecked());
				m_cb.set(m_cb.indexOf(cbSaved), cb);
			}
			return view;
		}
	}
	/**
	 * Linear search that returns the first checkbox whose tag equals tag, or null. tag must not be
	 * null.
	 */
	private CheckBox find_cb(String tag) {
		for (CheckBox c : m_cb) {
			if (tag.equals(c.getTag())) return c;
		}
		return null;
	}
	public static void set_map(Map<String, String> params) {
	}
	/**
	 * Sends a multipart POST with the form fields and one file part, reporting byte progress. The
	 * result is the trimmed reply, null on any exception, or "" when cancelled.
	 */
	private class FileUploadTask extends AsyncTask<HashMap<String,String>, Integer, String> {
		@Override
		protected void onPreExecute() {
			my.show_progress(conf_db.this, getString(R.string.loading), true);
		}
		@Override
		protected String doInBackground(HashMap<String,String>... params) {
			int maxBufferSize 		= 10240;
			String BOUNDARY 		= "*****";
			String END 				= "--";
			String CRLF 			= "\r\n";
			String TWO_HYPHENS		= END;
			String LINE_END			= CRLF;
			String response = "";
			HttpURLConnection conn = null;
			DataOutputStream out = null;
			FileInputStream fileInputStream = null;

			try {
				URL url 			= new URL(params[0].get("url"));
				conn = (HttpURLConnection) url.openConnection();
				// Chunked streaming in 131072-byte chunks lets large files be sent without
				// buffering the whole body.
				conn.setChunkedStreamingMode(131072);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection","Keep-Alive");
				conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+BOUNDARY);
				conn.setRequestProperty("Charset","UTF-8");                                   //set encode scheme

				out = new DataOutputStream(conn.getOutputStream());

				//set parameter to html form
				java.util.Set set = params[0].entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					Map.Entry map = (Map.Entry)it.next();
					String key = (String)map.getKey();
					String val = (String)map.getValue();

					if (key.equals("url")) continue;
					if (key.equals("file")) continue;
					out.writeBytes(TWO_HYPHENS+BOUNDARY+LINE_END);
					out.writeBytes("Content-Disposition: form-data;name=\""+key+"\""+CRLF+CRLF+val);
					out.writeBytes(LINE_END);
					out.writeBytes(TWO_HYPHENS+BOUNDARY+TWO_HYPHENS+LINE_END);
				}
				//upload file
				String fileName = params[0].get("file");
				File file = new File(fileName);
				long file_size = file.length();
				fileInputStream = new FileInputStream(fileName);
				out.writeBytes(TWO_HYPHENS+BOUNDARY+LINE_END);
				// The file part is named file_0 and carries the full local path as its filename.
				out.writeBytes("Content-Disposition: form-data; name=\"file_0\";filename=\""+fileName+"\""+CRLF+CRLF);

				int bytesAvailable 		= fileInputStream.available();
				// Each chunk is at most 10240 bytes, sized from available(). The loop ends when
				// read returns 0 or -1.
				int bufferSize 			= Math.min(bytesAvailable,maxBufferSize);
				byte[] buffer 			= new byte[bufferSize];
				int bytesRead 			= fileInputStream.read(buffer,0,bufferSize);
				long iTotal				= 0;

				while (bytesRead > 0) {
					// Cancellation is checked before each chunk. The (-1,-1) progress call
					// switches the dialog text to the cancel message.
					if (isCancelled()) {
						publishProgress(-1,-1);
						fileInputStream.close();
						out.flush();
						out.close();
						System.gc();
						return "";
					}
					out.write(buffer,0,bufferSize);
					iTotal = iTotal + bytesRead;
					// Totals are cast to int for publishProgress, so the shown values assume files
					// under 2 GiB.
					publishProgress((int)iTotal,(int)file_size);
					bytesAvailable 	= fileInputStream.available();
					bufferSize 		= Math.min(bytesAvailable,maxBufferSize);
					bytesRead 		= fileInputStream.read(buffer,0,bufferSize);
				}
				publishProgress((int)file_size,(int)file_size);
				out.writeBytes(LINE_END);
				out.writeBytes(TWO_HYPHENS+BOUNDARY+END+LINE_END);
				out.flush();
				out.close();

				//get response
				InputStream is 	= conn.getInputStream();
				int ch 			= 0;
				StringBuffer b 	= new StringBuffer();

				while ((ch=is.read())!=-1) b.append((char)ch);
				response = b.toString().trim();
				is.close();
				fileInputStream.close();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			} finally {
				if (fileInputStream!=null) {
					try { fileInputStream.close(); } catch (Exception e) {}
				}
				if (out!=null) {
					try { out.close(); } catch (Exception e) {}
				}
				if (conn!=null) conn.disconnect();
			}
			return response;
		}
		@Override
		protected void onCancelled() {
			my.show_toast(conf_db.this, getString(R.string.usr_cancel), 0, Gravity.CENTER);
			my.show_progress(conf_db.this, "", false);
		}
		@Override
		protected void onProgressUpdate(Integer... iSize) {
			int cur = Integer.valueOf(iSize[0]);
			int last = Integer.valueOf(iSize[1]);

			// The percentage uses integer maths: cur 5120 and last 20480 give 25%. cancelListener
			// is passed with each update.
			if (cur>=0) {
				String per = (int)(cur*100/last)+"%";
				String sprogress = "";

				sprogress = per + " " + my.size_convert(cur) + " / " + my.size_convert(last);
				my.show_progress(conf_db.this, getString(R.string.loading) + "\n" + sprogress, true, cancelListener);
			}
			else {
				my.show_progress(conf_db.this, getString(R.string.usr_cancel), true, cancelListener);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				my.show_progress(conf_db.this,"",false);
				// A null result means doInBackground caught an exception. Any other result is
				// reported as a finished backup.
				if (result==null) {
					my.show_toast(conf_db.this, getString(R.string.fail), 0);
				} else {
					my.show_toast(conf_db.this, getString(R.string.backup_comp), 0);
				}
			} catch (Exception e) {;}
		}
	}
	/**
	 * When the dialog it is attached to is cancelled, it cancels fu_task with interruption, but
	 * only if the task has not finished. doInBackground sees this through isCancelled.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (fu_task!=null) {
				if (fu_task.getStatus()!=AsyncTask.Status.FINISHED) {
					fu_task.cancel(true);
				}
			}
		}
	};
	/**
	 * Places directories before files. Two of the same kind are compared by lower-cased name
	 * through compare_names.
	 */
	Comparator<? super File> filecomparator = new Comparator<File>(){
		public int compare(File file1, File file2) {
			String filename1 = file1.getName().toLowerCase();
			String filename2 = file2.getName().toLowerCase();

			if(file1.isDirectory()) {
				if(file2.isDirectory()) {
					return compare_names(filename1,filename2);
				} else {
					return -1;
				}
			} else if(file2.isDirectory()) {
				return 1;
			}  else {
				return compare_names(filename1,filename2);
			}
		}
	};
	private int compare_names(String s1,String s2) {
		// Ascending when btnSort is checked and descending otherwise. Unchecked, "b.db" comes
		// before "a.db".
		if (btnSort.isChecked()) {
			return s1.compareTo(s2);
		} else {
			return s2.compareTo(s1);
		}
	}
	///// GESTURE /////////////////////////////////////////////////////////////
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false lets DOWN events pass through dispatchTouchEvent to the list as usual.
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	};
	@Override
	public void onShowPress(MotionEvent e) {
	};
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		if (e1==null||e2==null) return false;
		if (!m_ges_func) return false;
		// Only a recognised swipe, a non-empty result from my.detect_swipe, is consumed. Its value
		// is not otherwise used.
		String sw = my.detect_swipe(e1, e2, vX, vY);
		if (sw.equals("")) return false;

		//stop message flow
		MotionEvent stopEvent = MotionEvent.obtain(e2);
		stopEvent.setAction(MotionEvent.ACTION_CANCEL);
		lvFile.onTouchEvent(stopEvent);
		return true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// dispatchTouchEvent already feeds every event to the detector.
		return super.onTouchEvent(event);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first. An event it consumes, a handled fling, is not
		// dispatched to the views.
		if (m_gesture!=null && m_gesture.onTouchEvent(ev)) return true;
		return super.dispatchTouchEvent(ev);
	}
}
