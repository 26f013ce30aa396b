/*
 * An Android screen for typing and running raw SQL against the app's shared database. init wires
 * the buttons and two spinners, and fill_tbl fills one spinner with table names read from
 * sqlite_master and the other with fixed SQL snippets. Choosing a spinner item or pressing a
 * select, insert, update or delete button appends or prepends text in the SQL box. The execute
 * button shows a progress indicator and posts show_sql 100 ms later, which runs the statement or
 * draws the query result as a table grid.
 */
package com.dordetec;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

public class conf_admin extends Activity {

	private static final String LOG_TAG = "conf_admin: ";
	private Spinner spTbl, spKeyword;
	private EditText txtSQL;
	/**
	 * Static handle, reassigned from dordetec.db on every init; every query and statement on this
	 * screen goes through it.
	 */
	public static mydb m_db;
	private TableLayout m_tab;
	private ArrayAdapter<String> adpTbl, adpKeyword, adpData;
	/**
	 * Static scratch string shared by fill_tbl and show_sql; it holds whichever SQL was built or
	 * read last.
	 */
	private static String sql;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		my.show_progress(this, "", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		my.set_title(this.getParent(), getString(R.string.conf_admin));
	}

	public void onUserInteraction() {
		super.onUserInteraction();
		my.reset_timer();
	}

	public void init() {
		setContentView(R.layout.conf_admin);
		m_db = dordetec.db;
		txtSQL = (EditText) findViewById(R.id.txtSQL);
		findViewById(R.id.btnExec).setOnClickListener(btnListener);
		findViewById(R.id.btnSel).setOnClickListener(btnListener);
		findViewById(R.id.btnIns).setOnClickListener(btnListener);
		findViewById(R.id.btnUpd).setOnClickListener(btnListener);
		findViewById(R.id.btnDel).setOnClickListener(btnListener);
		findViewById(R.id.btnClear).setOnClickListener(btnListener);

		spTbl = (Spinner) findViewById(R.id.spTbl);
		spTbl.setOnItemSelectedListener(spListener);
		spKeyword = (Spinner) findViewById(R.id.spKeyword);
		spKeyword.setOnItemSelectedListener(spListener);
		m_tab = (TableLayout) findViewById(R.id.tabData);
		init_data();
	}

	public void init_data() {
		fill_tbl();
	}

	public void fill_tbl() {
		// Created once and reused, so later calls clear and refill the same adapter.
		if (adpTbl == null) adpTbl = new ArrayAdapter(this, R.layout.spinner_btn);
		// sqlite_master lists tables, indexes, views and triggers, so all such names appear except
		// those starting with 'android'.
		sql = "select * from sqlite_master where name not like 'android%' order by name";
		Cursor c = m_db.mydb_query(sql);
		adpTbl.clear();
		// A blank first entry lets the spinner sit on a choice that adds only the select prefix,
		// or nothing if the box already has text.
		adpTbl.add("");
		while (c.moveToNext()) adpTbl.add(m_db.get_data(c, "name"));
		adpTbl.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spTbl.setAdapter(adpTbl);
		if (adpKeyword == null) adpKeyword = new ArrayAdapter(this, R.layout.spinner_btn);
		adpKeyword.clear();
		adpKeyword.add("");
		// Snippets carry their own spaces so appended pieces stay apart, e.g. "select * from t1"
		// plus " where " gives "select * from t1 where ".
		adpKeyword.add(" where ");
		adpKeyword.add(" is_active = \"T\" ");
		adpKeyword.add(" upd_usn ");
		adpKeyword.add(" upd_time ");
		adpKeyword.add(" order by ");
		adpKeyword.add(" group by ");
		adpKeyword.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spKeyword.setAdapter(adpKeyword);
		m_db.mydb_close_cursor(c);
	}

	public void show_sql() {
		try {
			sql = my.get_ctrl_val(txtSQL, "", (String[][]) null);
			if (sql.equals("")) {
				my.show_progress(this, "", false);
				my.show_toast(this, getString(R.string.pls_input), 0);
				return;
			}
			// Data-changing statements are executed; anything else is shown as a table
			if (sql.trim().toLowerCase().startsWith("insert") || sql.trim().toLowerCase().startsWith("update") || sql.trim().toLowerCase().startsWith("delete")) {
				m_db.mydb_exec(sql);
			} else {
				if (adpData == null) adpData = new myListViewAdapter(conf_admin.this, R.layout.lv_dir, R.id.title);
				Cursor c = m_db.mydb_query(sql);
				// The old grid is cleared before the header row of column names is added.
				m_tab.removeAllViews();
				TableRow tr = add_row(getResources().getColor(R.color.header));
				for (int j = 0; j < c.getColumnCount(); j++) {
					String cn1 = c.getColumnName(j);
					TextView tv1 = new TextView(this);
					add_cell(tv1, j, cn1, "");
					tr.addView(tv1);
				}
				m_tab.addView(tr);
				int i = 0;
				while (c.moveToNext()) {
					// Rows alternate colours by index: row 0 gets r1, row 1 gets r2, row 2 gets r1
					// again.
					if (i % 2 == 0) tr = add_row(getResources().getColor(R.color.r1));
					else tr = add_row(getResources().getColor(R.color.r2));
					for (int j = 0; j < c.getColumnCount(); j++) {
						String cn = c.getColumnName(j);
						String cv = m_db.get_data(c, cn);
						TextView tv = new TextView(this);
						// Data cells take the row index as their view id, so all cells in one row
						// share an id, while header cells use the column index.
						add_cell(tv, i, cv, "");
						tr.addView(tv);
					}
					i++;
					m_tab.addView(tr);
				}
				m_db.mydb_close_cursor(c);
			}
			my.show_progress(this, "", false);
			my.show_toast(this, getString(R.string.complete), 0);
		} catch (Exception e) {
			e.printStackTrace();
			my.show_progress(this, "", false);
			my.show_toast(this, getString(R.string.fail) + ": " + e.getMessage(), 1);
			my.log(LOG_TAG + "show_sql",e.getMessage());
		}
	}

	public TableRow add_row(int color) {
		TableRow tr = new TableRow(this);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the two assignments below restate this
		// same size.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.width = -1;
		lp.height = -2;
		lp.setMargins(1, 1, 1, 1);
		tr.setLayoutParams(lp);
		tr.setBackgroundColor(color);
		return tr;
	}

	public View add_cell(View view, int id, String text, String tag) {
		TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only non-Button views are treated as text and styled; a Button gets just layout, id and
		// tag.
		if (!view.getClass().getSimpleName().equalsIgnoreCase("Button")) {
			TextView t = (TextView) view;
			t.setText(text);
			t.setTextSize(18);
			t.setTextColor(getResources().getColor(R.color.font));
			t.setHeight(40);
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
		view.setLayoutParams(lp);
		view.setId(id);
		view.setTag(tag);
		return view;
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id1 = v.getId();
			my.my_vibrate(conf_admin.this);

			if (id1 == R.id.btnExit)  finish();
			if (id1 == R.id.btnSel || id1 == R.id.btnIns || id1 == R.id.btnUpd || id1 == R.id.btnDel) {
				// The verb comes from the button's tag and is prepended to the typed text, e.g.
				// tag "delete" with "t1" typed gives "delete from  t1".
				String s = (String) v.getTag();
				if (s.equals("select")) s = s + " * from ";
				if (s.equals("insert")) s = s + " into ";
				if (s.equals("update")) s = s + " set ";
				if (s.equals("delete")) s = s + " from ";
				String t1 = my.get_ctrl_val(txtSQL, "", (String[][]) null);
				t1 = s + " " + t1;
				my.set_ctrl_val(txtSQL, t1, (String[][]) null);
				// The cursor goes one character before the end, e.g. position 14 in "delete from
				// t1".
				txtSQL.setSelection(t1.length() - 1);
			}
			if (id1 == R.id.btnClear) my.set_ctrl_val(txtSQL, "", (String[][]) null);
			if (id1 == R.id.btnExec) {
				Runnable r = new Runnable() {
					public void run() {
						show_sql();
					}
				};
				// The progress indicator is shown first and show_sql runs 100 ms later on this
				// thread's looper, giving the indicator time to draw before the query blocks the
				// UI.
				my.show_progress(conf_admin.this, getString(R.string.loading), true);
				new Handler().postDelayed(r, 100);
			}
		}
	};

	AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
			String t1 = "";
			int id1 = parent.getId();
			t1 = my.get_ctrl_val(txtSQL, "", (String[][]) null);
			if (id1 == R.id.spTbl) {
				// An empty box gets the select prefix before the table name, e.g. "users" gives
				// "select * from users"; otherwise the name is appended to the existing text.
				if (t1.equals("")) t1 = "select * from ";
				t1 = t1 + my.get_ctrl_val(spTbl, "", (String[][]) null);
			}
			if (id1 == R.id.spKeyword) {
				t1 = t1 + my.get_ctrl_val(spKeyword, "", (String[][]) null);
			}
			my.set_ctrl_val(txtSQL, t1, (String[][]) null);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * List adapter that shows only each item's title and hides the date and size fields of the row
	 * layout.
	 */
	class myListViewAdapter extends ArrayAdapter<String> {

		private int layoutId;
		private LayoutInflater layouter;

		public myListViewAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
			layoutId = resource;
			layouter = LayoutInflater.from(conf_admin.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A new row view is inflated on every call; convertView is not reused.
			view = layouter.inflate(layoutId, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			String s = getItem(position);
			TextView date = (TextView) view.findViewById(R.id.lDate);
			TextView size = (TextView) view.findViewById(R.id.lSize);
			date.setVisibility(View.GONE);
			size.setVisibility(View.GONE);
			title.setText(s);
			return view;
		}

	}
	
	public static void set_map(Map<String, String> m) {
	}

}
