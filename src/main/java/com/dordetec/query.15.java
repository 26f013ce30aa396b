package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.view.GestureDetector;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Lists and exports records of the table named by the app id in m_map, and handles swipe gestures.
 */
public class query extends Activity implements GestureDetector.OnGestureListener {
		
	private static Map<String, String> m_map;

    private String[][] aSum;
    private String sql;

    private ImageView btnQuery;
    private Spinner spSum;

    private mydb m_db;

	private String m_app_id, m_style = "";

    private int m_sn, m_cat_id, m_item_id;
    private String m_qry_full = "";
        
	//================
    //get_headers
    private ArrayList<String> get_headers(String app_id) {
    	ArrayList<String> aHdrs = new ArrayList<String>();
    	
		//app hdr
		if ("ERM_DATA".equals(app_id)) {
			String sum_type = my.get_ctrl_val(spSum, "0", aSum);
			if (sum_type.equals("D") || sum_type.equals("W") || sum_type.equals("M") || sum_type.equals("Q") || sum_type.equals("Y")) {
		    	aHdrs.add("No");
		    	aHdrs.add(getString(R.string.date));
		    	aHdrs.add(getString(R.string.expense));
		    	aHdrs.add(getString(R.string.revenue));
		    	aHdrs.add(getString(R.string.balance));
			}
			else if (sum_type.equals("C")) {
		    	aHdrs.add("No");
				aHdrs.add(getString(R.string.catalog));
		    	aHdrs.add(getString(R.string.expense));
		    	aHdrs.add(getString(R.string.revenue));
		    	aHdrs.add(getString(R.string.balance));
			}
			else if (sum_type.equals("I")) {
		    	aHdrs.add("No");
				aHdrs.add(getString(R.string.catalog));
				aHdrs.add(getString(R.string.item));
		    	aHdrs.add(getString(R.string.expense));
		    	aHdrs.add(getString(R.string.revenue));
		    	aHdrs.add(getString(R.string.balance));
			}
			else {
				aHdrs.add(getString(R.string.type));
		    	aHdrs.add(getString(R.string.date));
		    	aHdrs.add(getString(R.string.price));
				aHdrs.add(getString(R.string.catalog));
				aHdrs.add(getString(R.string.item));
				aHdrs.add(getString(R.string.account));
				aHdrs.add(getString(R.string.invoice));
				aHdrs.add(getString(R.string.place));
				aHdrs.add(getString(R.string.store));
				aHdrs.add(getString(R.string.desc));
				aHdrs.add(getString(R.string.project));
				// A full query adds MAX_FIELDS extra headers, formatted as VAL_01, VAL_02 and so
				// on.
				if (m_qry_full.equals("T")) { // full query
					for (int i=1; i<=my.MAX_FIELDS; i++) {
				    	aHdrs.add("VAL_" + String.format("%02d", i));
					}
				}
			}
		}
		// Each app id matches only one of these separate ifs, so the list holds one header set.
		if ("ACM_INFO".equals(app_id)) {
			aHdrs.add(getString(R.string.is_count));
			aHdrs.add(getString(R.string.type));
			aHdrs.add(getString(R.string.account));
			aHdrs.add(getString(R.string.balance));		
			aHdrs.add(getString(R.string.acc_cury));
			aHdrs.add(getString(R.string.owner));
			aHdrs.add(getString(R.string.desc));
		}
		if ("ACM_DATA".equals(app_id)) {
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.src_acc));
			aHdrs.add(getString(R.string.des_acc));
			aHdrs.add(getString(R.string.price));
			aHdrs.add(getString(R.string.mny_proc));
			aHdrs.add(getString(R.string.mny_interest));
			aHdrs.add(getString(R.string.mny_interest_rate));
			aHdrs.add(getString(R.string.desc));
			aHdrs.add(getString(R.string.project));
		}
		if ("APP_CAT".equals(app_id) || "APP_ITEM".equals(app_id)) {
			aHdrs.add(getString(R.string.is_active));
			aHdrs.add(getString(R.string.sort));
			aHdrs.add(getString(R.string.name));
			aHdrs.add(getString(R.string.desc));
		}
		if ("APP_FIELD".equals(app_id)) {
			aHdrs.add(getString(R.string.is_active));
			aHdrs.add(getString(R.string.sort));
			aHdrs.add(getString(R.string.field_name));
			aHdrs.add(getString(R.string.field_title));
			aHdrs.add(getString(R.string.type));
			aHdrs.add(getString(R.string.sum_type));	
			aHdrs.add(getString(R.string.is_detail));
		}
		if ("APP_STOCK".equals(app_id)) {
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.name));
			aHdrs.add(getString(R.string.inv_no));
			aHdrs.add(getString(R.string.inv_qty));
			aHdrs.add(getString(R.string.expense));
			aHdrs.add(getString(R.string.inv_mkt_price));
			aHdrs.add(getString(R.string.inv_cur_price));
			aHdrs.add(getString(R.string.inv_balance));
			aHdrs.add(getString(R.string.desc));
		}
		if ("APP_CURY".equals(app_id)) {
			aHdrs.add(getString(R.string.coin_leaves));
			aHdrs.add(getString(R.string.currency));
			aHdrs.add(getString(R.string.date));
		}
		if ("APP_MAP".equals(app_id)) {
			aHdrs.add(getString(R.string.freq));
			aHdrs.add(getString(R.string.freq_n));
			aHdrs.add(getString(R.string.end_date));
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.place));
			aHdrs.add(getString(R.string.store));
			aHdrs.add(getString(R.string.desc));
		}
				
		if ("ERM_ACM".equals(app_id)) {
			aHdrs.add(getString(R.string.type));
			aHdrs.add(getString(R.string.date));
			aHdrs.add(getString(R.string.account));
			aHdrs.add(getString(R.string.out_price));

			// The account header appears twice, once for the outgoing side and once for the
			// incoming side.
			aHdrs.add(getString(R.string.account));
			aHdrs.add(getString(R.string.in_price));
		
			aHdrs.add(getString(R.string.place));
			aHdrs.add(getString(R.string.store));
			aHdrs.add(getString(R.string.desc));
			aHdrs.add(getString(R.string.project));

			for (int i=1; i<=my.MAX_FIELDS; i++) {
		    	aHdrs.add("VAL_" + String.format("%02d", i));
			}
		}
    	return aHdrs;
    }
	
	private void export_data() {
		my.show_progress(query.this, getString(R.string.loading), true);
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				do_export_data();
			}
		};
		
		Handler ha = new Handler();
		// The 50 ms delay lets the progress dialog appear before the export runs on this same
		// thread.
		ha.postDelayed(runnable, 50);
	}
	
	private void do_export_data() {
    	m_app_id = my.get_map_val(m_map, "app_id", "");
    	// The sn, cat_id and item_id map values must be integer strings, or parseInt throws here,
    	// outside the try.
    	m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));

    	m_cat_id = Integer.parseInt(my.get_map_val(m_map, "cat_id", "0"));
    	m_item_id = Integer.parseInt(my.get_map_val(m_map, "item_id", "0"));
		
	    String sum_type = my.get_ctrl_val(spSum, "0", aSum);
		
		//======
		String lang_idx = my.get_lang_idx();
		// BIG5 is the default for any language index other than "01" or "03".
		String csv_charset = "BIG5"; //big5
		if (lang_idx.equals("01")) {
			csv_charset = "UTF-8"; //utf-8
		}
		else if (lang_idx.equals("03")) {
			csv_charset = "GBK"; //GBK
		}
		
		FileOutputStream fos = null;
		String file_path = my.EXP_PATH + m_app_id + "." + my.my_datetime_cur("yyyyMMddkkmmss") + ".csv";

		File out_file = new File(file_path);
		File out_dir = new File(out_file.getParent());
		if (!out_dir.exists()) {
			// mkdir creates only the last directory level, so the parent of EXP_PATH must already
			// exist.
			out_dir.mkdir();
		}
		
		try {
			fos = new FileOutputStream(file_path);

	    	ArrayList<String> aHdrs = get_headers(m_app_id);
			// Sum type "0" means raw records; any other value asks for summary fields.
			String fg_type = (sum_type.equals("0") ? "raw" : "sum");
	    	ArrayList<String> aFlds = my.get_fields(m_app_id, sum_type, fg_type, "");
	    	
			sql = get_sql(m_app_id, "");
			// The list query sorts newest first; the export writes dates in ascending order.
			sql = sql.replaceAll("MNY_DATE desc", "MNY_DATE");
			Cursor cursor = m_db.mydb_query(sql);
			
			if (m_style.equals("0")) { // simple view
				if (m_app_id.equals("APP_ITEM")) {
					// Data column j of aFlds is written under header j-1, because field 0 is never
					// exported.
					aFlds.remove(1);
					aHdrs.remove(0);

					// After these swaps, the catalog name fills column 1 under a catalog header,
					// and header 2 becomes the item header.
					aFlds.add(1, "CAT_NAME");
					aHdrs.add(0, getString(R.string.catalog));
			    	aHdrs.set(2, getString(R.string.item));
				}
			}
			
			//header
			for (int i=0; i<aHdrs.size(); i++) {
				String fld_val = aHdrs.get(i);
				if (i<aHdrs.size()-1)
					fld_val += ",";
				
				fos.write(fld_val.getBytes(csv_charset));
			}
			
			//erm_data
			if (m_app_id.equals("ERM_DATA") && sum_type.equals("0")) {
				// A full query already holds the VAL headers, so they are appended here only when
				// they are missing.
				if (!aHdrs.contains("VAL_01")) {
					for (int i=1; i<=my.MAX_FIELDS; i++) {
						fos.write(("," + "VAL_" + String.format("%02d", i)).getBytes(csv_charset));
					}
				}
			}
			fos.write("\n".getBytes(csv_charset));

			//data
			int rec_no = 0;
			double total_out, total_in, total_bal;
        	total_out = total_in = total_bal = 0;
			while (cursor.moveToNext()) {
				String cat_type = m_db.get_data(cursor, "CAT_TYPE");
				
				// Summary rows get a running number for the "No" column, since their headers start
				// with it.
				if (m_app_id.equals("ERM_DATA") && !sum_type.equals("0")) {
					rec_no++;					
					fos.write((Integer.toString(rec_no) + ",").getBytes(csv_charset));
				}

				// Starting at 1 skips field 0, which has no header.
				for (int j=1; j<aFlds.size(); j++) {
					String fld_name = aFlds.get(j);
					String fld_val = m_db.get_data(cursor, fld_name);
					
					if (fld_name.startsWith("KEY") && fld_val.equals("")) {
						continue;
					}
					
					// Line breaks become spaces and commas become semicolons, so each value stays
					// one CSV cell and each record stays one line.
					fld_val = fld_val.replaceAll("\n", " ");
					fld_val = fld_val.replaceAll("\r", " ");
					fld_val = fld_val.replaceAll(",", ";");
					if ("MNY_DATE".equals(fld_name)) {
						// Only the first 10 characters are kept; a shorter value throws and the
						// whole export fails.
						fld_val = fld_val.substring(0, 10);
					}
					
					if ("MNY_PRICE".equals(fld_name)) {
						String a_val = fld_val;
						if (a_val.equals("")) a_val = "0";
						
						double mny_price = Double.parseDouble(a_val.replaceAll(",", ""));
						// Cat type "0" is an expense. For example, an expense of 100 and a revenue
						// of 250 give total_out -100, total_in 250 and total_bal 150.
						if ("0".equals(cat_type)) {
							total_out -= mny_price;
							total_bal -= mny_price;
						}
						else {
							total_in += mny_price;
							total_bal += mny_price;
						}
					
						fld_val = my.my_num_fmt(mny_price).replaceAll(",", "");
						
						//add '-' for Expense
						if ("0".equals(cat_type) && !fld_val.equals("0")) {
							if (!fld_val.substring(0, 1).equals("-")) {
								fld_val = "-" + fld_val; 
							}
							else {
								fld_val = fld_val.substring(1); 
							}
						}
						Double.valueOf(Double.parseDouble(fld_val.replace(",", "")));
					}
					if ("BANK_MNY".equals(fld_name)) {
						String a_val = fld_val;
						if (a_val.equals("")) a_val = "0";
						
						double mny_price = Double.parseDouble(a_val.replaceAll(",", ""));
					
						fld_val = my.my_num_fmt(mny_price).replaceAll(",", "");
						
						//for acc_info
						if (m_app_id.equals("ACM_INFO") && m_db.get_data(cursor, "IS_COUNT").equals("T")) {
							total_bal += mny_price;
							if (mny_price > 0) total_in += mny_price;
							else total_out += mny_price;
						}
					}

					if (m_app_id.equals("ERM_DATA") && "CAT_TYPE".equals(fld_name)) {
						if ("0".equals(fld_val)) fld_val = getString(R.string.expense);
						if ("1".equals(fld_val)) fld_val = getString(R.string.revenue);
					}

					if (m_app_id.equals("ERM_ACM") && "A_TYPE".equals(fld_name)) {
						// The type name is matched without regard to case.
						if ("ACM_DATA".toLowerCase().equals(fld_val.toLowerCase())) fld_val = getString(R.string.acm_data);
						if ("ERM_DATA".toLowerCase().equals(fld_val.toLowerCase())) fld_val = getString(R.string.erm_data);
					}
					
					if (j<aFlds.size()-1) fld_val += ",";// line split
					fos.write(fld_val.getBytes(csv_charset));
				}
				
				//erm_data
				if (m_app_id.equals("ERM_DATA") && sum_type.equals("0")) {
					// Raw ERM_DATA rows always end with all MAX_FIELDS VAL columns, in order, even
					// when they are empty.
					for (int j=1; j<=my.MAX_FIELDS; j++) {		
						String fld_name = "VAL_" + String.format("%02d", j);
			    		String fld_val = m_db.get_data(cursor, fld_name);
			    		
			            if (j<my.MAX_FIELDS) fld_val += ",";// line split
						fos.write(fld_val.getBytes(csv_charset));
					}
				}

				fos.write("\n".getBytes(csv_charset));
			}
			m_db.mydb_close_cursor(cursor);
			
			//total subtotal
			if (sum_type.equals("0") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO"))) {
				for (int k=0; k<aHdrs.size(); k++) {
					String fld_val = "";
					if (k==0) fld_val = getString(R.string.total);
					if (k==1) fld_val = Double.toString(total_in);
					if (k==2) fld_val = Double.toString(total_out);
					if (k==3) fld_val = Double.toString(total_bal);
					if (k<aHdrs.size()-1) {
						fld_val += ",";
					}
					fos.write(fld_val.getBytes(csv_charset));
				}
				fos.write("\n".getBytes(csv_charset));
			}

			fos.flush();
			fos.close();
			my.show_toast(query.this, getString(R.string.complete) + ": " + file_path, Toast.LENGTH_SHORT);
		} catch(Exception e) {
			e.printStackTrace();
			my.show_msg(query.this, "", getString(R.string.fail));
			my.log("query: do_export_data", e.getMessage());
		}
		// The progress dialog is hidden whether the export worked or failed.
		my.show_progress(query.this, "", false);
	}

    //=====================
    private void del_data(String app_id) {
    	// An sn of 0 means no record is selected.
    	if (m_sn == 0) {
    		my.show_toast(this, getString(R.string.pls_select), Toast.LENGTH_SHORT);
    		return;
    	}
    	
    	//erm_data (CHK: was splited)
    	if (app_id.equals("ERM_DATA")) {
    		sql = "select IS_ACTIVE from " + app_id;
			sql += " where sn = '" + m_sn + "' ";
			String is_active = m_db.get_sql_val(sql);
			// Rows marked "L" belong to a split and cannot be deleted from here.
			if (is_active.equals("L")) {
				my.show_toast(query.this, getString(R.string.split_data_not_del), Toast.LENGTH_SHORT);
				return;
			}
    	}
    	
		AlertDialog.Builder dbd = new AlertDialog.Builder(query.this);
		String info = "";
		String confirm = getString(R.string.confirm_del);

    	//get info
		if (app_id.equals("ACM_INFO")) {
			sql = "select a.* ";
			sql += "from " + app_id + " a ";
			sql += "where 1=1 ";
			sql += "and a.sn = '" + m_sn + "'";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				info += getString(R.string.account) + ": " + m_db.get_data(cursor, "ACC_NAME");
				info += "\n" + getString(R.string.acc_balance) + ": " + m_db.get_data(cursor, "BANK_MNY");
				info += "\n" + getString(R.string.desc) + ": " + m_db.get_data(cursor, "MNY_DESC");
			}
			m_db.mydb_close_cursor(cursor);		
		}
		else if (app_id.equals("APP_ITEM")) {
			info += getString(R.string.item);

			sql = "select a.CAT_NAME || ' -> ' || b.ITEM_NAME ";
			sql += "from APP_CAT a, APP_ITEM b ";
			sql += "where 1=1 ";
			sql += "and b.cat_id = a.sn ";
			sql += "and b.sn = '" + m_sn + "'";
			info += ": " + m_db.get_sql_val(sql);	
		}
		else if (app_id.equals("APP_CAT")) {
			info += getString(R.string.catalog);

			info += ": " + m_db.get_sql_val("select CAT_NAME from " + app_id + " where sn = '" + m_sn + "'");	
		}
		else if (app_id.equals("APP_FIELD")) {
			info += getString(R.string.app_field);

			info += ": " + m_db.get_sql_val("select FIELD_TITLE from " + app_id + " where sn = '" + m_sn + "'");	
		}
		else if (app_id.equals("ERM_DATA")) {
			sql = "select a.*, b.ACC_NAME, c.CAT_NAME, d.ITEM_NAME ";
			sql += "from " + app_id + " a, ACM_INFO b ";
			sql += ", APP_CAT c, APP_ITEM d ";
			sql += "where 1=1 ";
			sql += "and a.acc_id = b.sn ";
			sql += "and a.item_id = d.sn and d.cat_id = c.sn ";
			sql += "and a.sn = '" + m_sn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				info += getString(R.string.date) + ": " + m_db.get_data(cursor, "MNY_DATE");
				info += "\n" + getString(R.string.account) + ": " + m_db.get_data(cursor, "ACC_NAME");
				info += "\n" + getString(R.string.catalog) + ": " + m_db.get_data(cursor, "CAT_NAME");
				info += "\n" + getString(R.string.item) + ": " + m_db.get_data(cursor, "ITEM_NAME");
				info += "\n" + getString(R.string.price) + ": " + m_db.get_data(cursor, "MNY_PRICE");
				info += "\n" + getString(R.string.place) + ": " + m_db.get_data(cursor, "MNY_PLACE");
				info += "\n" + getString(R.string.store) + ": " + m_db.get_data(cursor, "MNY_STORE");
				info += "\n" + getString(R.string.desc) + ": " + m_db.get_data(cursor, "MNY_DESC");
			}
			m_db.mydb_close_cursor(cursor);

		}
		else if (app_id.equals("ACM_DATA")) {
			sql = "select a.*, b.ACC_NAME OUT_ACC_NAME, c.ACC_NAME IN_ACC_NAME ";
			sql += "from ACM_DATA a, ACM_INFO b, ACM_INFO c ";
			sql += "where 1=1 ";
			sql += "and a.acc_id_src = b.sn and a.acc_id_des = c.sn ";
			sql += "and a.sn = '" + m_sn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				info += getString(R.string.date) + ": " + m_db.get_data(cursor, "MNY_DATE");
				info += "\n" + getString(R.string.src_acc) + ": " + m_db.get_data(cursor, "OUT_ACC_NAME");
				info += "\n" + getString(R.string.out_price) + ": " + m_db.get_data(cursor, "MNY_PRICE");
				info += "\n" + getString(R.string.des_acc) + ": " + m_db.get_data(cursor, "IN_ACC_NAME");
				info += "\n" + getString(R.string.in_price) + ": " + m_db.get_data(cursor, "MNY_PRICE_IN");
				info += "\n" + getString(R.string.desc) + ": " + m_db.get_data(cursor, "MNY_DESC");
			}
			m_db.mydb_close_cursor(cursor);
		}

		// The details are added only when a lookup found the record.
		if (!info.equals("")) {
			confirm += "\n" + info;
		}
		
		dbd.setMessage(confirm);
		dbd.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				do_del_data(app_id);
				// Running the query again refreshes the list after the delete.
				btnQuery.performClick();
			}
		});
		dbd.setNegativeButton(getString(R.string.no), null);
		dbd.show();

    }

}
