package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.GestureDetector;
import android.widget.ImageView;

import java.io.File;

/**
 * Records are never removed here: deleting and undoing a split only change the is_active flag
 * ('T', 'F' or 'L') and stamp upd_time.
 */
public class query extends Activity implements GestureDetector.OnGestureListener {
	private mydb m_db;
	private String sql;
	private int m_sn = 0;
	private String m_template = "";
	private String m_app_id;
	private boolean m_is_data_revised = false;
	private ImageView btnQuery;

	/**
	 * Soft-deletes row m_sn of tbl along with its dependent rows and postings. m_is_data_revised
	 * is set before the usage checks, so it stays true even when a check refuses the delete.
	 */
	private void do_del_data(final String tbl) {
		m_is_data_revised = true;
		String del_sql = "";
		if (tbl.equals("APP_CAT") || tbl.equals("APP_ITEM")) {
			// validate tbl delete
			sql = "select count(*) ";
			sql += " from ERM_DATA a ";
			sql += ", APP_ITEM b ";
			sql += ", APP_CAT c ";
			sql += "where 1=1 ";
			sql += "and a.is_active = 'T' ";
			sql += "and a.item_id = b.sn ";
			sql += "and b.cat_id = c.sn ";
			if (tbl.equals("APP_CAT"))
				sql += "and c.sn = '" + m_sn + "' ";
			if (tbl.equals("APP_ITEM"))
				sql += "and b.sn = '" + m_sn + "' ";
			// The count comes back as a string, so anything other than "0" means an active
			// ERM_DATA row still uses this category or item. Setting is_force_acm_del to 'T' skips
			// this check.
			if (!m_db.get_sql_val(sql).equals("0") && !my.get_conf("is_force_acm_del", "F").equals("T")) {
				my.show_progress(this, "", false);
				my.show_msg(this, "", getString(R.string.data_used) + ": "
						+ getString(R.string.erm_data));
				return;
			}

			// delete item if category is deleted
			if (tbl.equals("APP_CAT")) {
				// The category's items are deactivated before the category row itself.
				sql = "update APP_ITEM set ";
				sql += "is_active = 'F', upd_time = " + mydb.g_datetime_now
						+ " ";
				sql += "where 1=1 ";
				sql += "and cat_id = '" + Integer.toString(m_sn) + "' ";
				del_sql = sql;
				m_db.mydb_exec(del_sql);
			}
		}

		// validate tbl account delete
		if (tbl.equals("ACM_INFO") && !my.get_conf("is_force_acm_del", "F").equals("T")) {
			sql = "select count(*) ";
			sql += "from ERM_DATA a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and (acc_id = '" + m_sn + "' or stk_acc_id = '" + m_sn + "') ";
			if (!m_db.get_sql_val(sql).equals("0")) {
				my.show_progress(this, "", false);
				my.show_msg(this, "", getString(R.string.data_used) + ": "
						+ getString(R.string.erm_data));
				return;
			}
			sql = "select count(*) ";
			sql += "from ACM_DATA a ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and (acc_id_src = '" + m_sn + "' or acc_id_des = '" + m_sn + "') ";
			if (!m_db.get_sql_val(sql).equals("0")) {
				my.show_progress(this, "", false);
				my.show_msg(this, "", getString(R.string.data_used) + ": "
						+ getString(R.string.acm_data));
				return;
			}
		}

		// do delete
		if (tbl.equals("APP_STOCK"))
			sql = "update ACM_DATA set ";
		else
			sql = "update " + tbl + " set ";
		if (tbl.equals("ERM_DATA"))
			sql += " inv_status = '-1', ";
		sql += "is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
		sql += "where 1=1 ";
		sql += "and sn = '" + m_sn + "' ";
		del_sql = sql;
		m_db.mydb_exec(del_sql);

		// disable rows linked to this record
		if ((tbl.equals("ERM_DATA") || tbl.equals("ERM_ACM")) && !m_template.equals("P")) {
			sql = "update ERM_DATA set ";
			sql += "is_active = 'F', upd_time = " + mydb.g_datetime_now + " ";
			sql += "where 1=1 ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and is_active = 'L' ";
			sql += "and inv_rsn = '" + m_sn + "' ";
			del_sql = sql;
			m_db.mydb_exec(del_sql);

			// get account and record the reversing transaction
			sql = "select a.*, c.CAT_TYPE, b.INVEST_TYPE ";
			sql += "from ERM_DATA a ";
			sql += ", APP_ITEM b ";
			sql += ", APP_CAT c ";
			sql += "where 1=1 ";
			sql += "and a.sn = '" + m_sn + "' ";
			sql += "and a.item_id = b.sn ";
			sql += "and b.cat_id = c.sn ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				// Commas are stripped before parsing, e.g. "1,200" becomes 1200. A non-numeric
				// value throws NumberFormatException.
				double price = Double.parseDouble(m_db.get_data(cursor,
						"MNY_PRICE").replaceAll(",", ""));
				int acc_id = Integer.parseInt(m_db
						.get_data(cursor, "ACC_ID"));
				// A CAT_TYPE of "1" negates the price, so 1200 is posted as -1200.
				double amount = m_db.get_data(cursor, "CAT_TYPE").equals(
						"1") ? -price : price;
				m_db.upd_data_trans("ins", tbl, m_sn, acc_id, amount);
			}
			m_db.mydb_close_cursor(cursor);
		}

		// accounting trans
		if (!m_template.equals("P")
				&& (tbl.equals("ACM_DATA") || tbl.equals("APP_STOCK"))) {
			sql = "select a.* ";
			sql += "from ACM_DATA a ";
			sql += "where 1=1 ";
			sql += "and a.sn = '" + m_sn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			if (cursor.moveToFirst()) {
				String inv_status = m_db.get_data(cursor, "INV_STATUS");
				double price = Double.parseDouble(m_db.get_data(cursor,
						"MNY_PRICE").replaceAll(",", ""));
				double price_in = Double.parseDouble(m_db.get_data(cursor,
						"MNY_PRICE_IN").replaceAll(",", ""));
				int acc_id_src = Integer.parseInt(m_db.get_data(cursor,
						"ACC_ID_SRC"));
				int acc_id_des = Integer.parseInt(m_db.get_data(cursor,
						"ACC_ID_DES"));
				// The source account gets +price and the destination -price_in. For example, 500
				// and 480 post +500 and -480.
				m_db.upd_data_trans("ins", tbl, m_sn, acc_id_src, price);
				m_db.upd_data_trans("ins", tbl, m_sn, acc_id_des, -price_in);
				
				String proc_rsn = m_db
						.get_data(cursor, "PROC_RSN");
				// A PROC_RSN of "0" marks no linked ERM record.
				if (!proc_rsn.equals("0"))
					my.del_erm_data(proc_rsn, true);

				// stock actions
				if (inv_status.equals(my.INV_STATUS_COMPLETE)) {
					sql = "select * from ACM_DATA where inv_rsn = '"
							+ m_sn + "' ";
					Cursor rsn_cursor = m_db.mydb_query(sql);
					if (rsn_cursor.moveToFirst()) {
						my.del_erm_data(m_db.get_data(
								rsn_cursor, "PROC_RSN"), true);
						my.del_erm_data(m_db.get_data(
								rsn_cursor, "PROFIT_RSN"), true);

						// disable the linked records
						sql = "update ACM_DATA set ";
						sql += "is_active = 'F' ";
						sql += ", upd_time = " + mydb.g_datetime_now + " ";
						sql += "where inv_rsn = '" + m_sn + "' ";
						del_sql = sql;
						m_db.mydb_exec(del_sql);
					}
					m_db.mydb_close_cursor(rsn_cursor);
				}
				// For a sale, the quantity goes back to the row named by INV_RSN. If
				// cal_stock_onhand is 0, that row's status returns to on-hand. Otherwise inv_qty
				// becomes onhand + qty, e.g. 30 + 20 = 50.
				if (inv_status.equals(my.INV_STATUS_SELL)) {
					my.del_erm_data(m_db.get_data(
							cursor, "PROFIT_RSN"), true);
					int cal_stock_onhand = my.cal_stock_onhand(m_db
							.get_data(cursor, "INV_RSN"), m_db
							.get_data(cursor, "INV_QTY"));
					int qty = Integer.parseInt(my.my_price(m_db
							.get_data(cursor, "INV_QTY")));
					sql = "update ACM_DATA set ";
					sql += " upd_time = " + mydb.g_datetime_now + " ";
					if (cal_stock_onhand == 0)
						sql += ", inv_status = '" + my.INV_STATUS_ONHAND
								+ "' ";
					else
						sql += ", inv_qty = '" + (cal_stock_onhand + qty)
								+ "' ";
					sql += "where sn = '" + m_db.get_data(cursor, "INV_RSN")
							+ "' ";
					del_sql = sql;
					m_db.mydb_exec(del_sql);
				}
			}
			m_db.mydb_close_cursor(cursor);
		}

		// delete map
		if (tbl.equals("ACM_DATA") || tbl.equals("ERM_DATA")) {
			sql = "update APP_MAP ";
			sql += "set is_active = 'F', upd_time = " + mydb.g_datetime_now
					+ " ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			sql += "and map_val = '" + m_sn + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			sql += "and upper(map_id) = '" + my.MAP_ID_BATCH + "."
					+ m_app_id.toUpperCase() + "' ";
			del_sql = sql;
			m_db.mydb_exec(del_sql);
		}

		// delete attachment
		if (tbl.equals("ACM_DATA") || tbl.equals("ERM_DATA")) {
			String file_app_id = tbl.equals("ACM_DATA") ? "4" : (tbl
					.equals("ERM_DATA") ? "36" : "");
			sql = "select * from FILE_UPLOAD ";
			sql += "where 1=1 ";
			sql += "and app_id = '" + file_app_id + "' ";
			sql += "and data_sn = '" + m_sn + "' ";
			sql += "and upd_usn = '" + my.g_usn + "' ";
			Cursor cursor = m_db.mydb_query(sql);
			// A missing file is skipped. The FILE_UPLOAD row is disabled whether or not
			// File.delete succeeded.
			while (cursor.moveToNext()) {
				String file_name = m_db.get_data(cursor, "FILE_NAME");
				String file_sn = m_db.get_data(cursor, "SN");
				final File file = new File(my.IMG_PATH + file_name);
				if (file.exists())
					file.delete();
				my.disable_data("FILE_UPLOAD", file_sn);
			}
			m_db.mydb_close_cursor(cursor);
		}
		my.show_toast(this, getString(R.string.upd_comp), 0);
	}

	/**
	 * An active ('T') row cannot be split-deleted. For an 'L' row, m_sn is replaced by its
	 * INV_RSN, or 0 if that is empty, and it stays replaced even if the user answers No.
	 */
	private void trans_split_data(final String app_id) {
		String active_sql = "", inv_sql = "";
		sql = "select IS_ACTIVE from " + app_id + " where sn = '" + m_sn
				+ "' ";
		active_sql = sql;
		final String is_active = m_db.get_sql_val(active_sql);

		if (is_active.equals("T")) {
			my.show_toast(this, getString(R.string.split_del_not_allow), 1);
			return;
		}

		if (is_active.equals("L")) {
			sql = "select INV_RSN from " + app_id + " where sn = '" + m_sn
					+ "' ";
			inv_sql = sql;
			String inv_rsn = m_db.get_sql_val(inv_sql);
			m_sn = Integer.parseInt(inv_rsn.equals("") ? "0" : inv_rsn);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_trans_split));
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						do_trans_split_data(app_id);
						// Re-runs the query so the list shows the restored rows.
						btnQuery.performClick();
					}
				});
		builder.setNegativeButton(getString(R.string.no), null);
		builder.show();
	}

	/**
	 * The parent row is restored to 'T' before its 'L' rows are disabled. Both updates touch only
	 * the current user's rows.
	 */
	private void do_trans_split_data(final String tbl) {
		String restore_sql = "", del_sql = "";
		sql = "update " + tbl + " ";
		sql += " set is_active = 'T', upd_time = " + mydb.g_datetime_now
				+ " ";
		sql += "where sn = '" + m_sn + "' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		restore_sql = sql;
		m_db.mydb_exec(restore_sql);

		sql = "update " + tbl + " ";
		sql += " set is_active = 'F', upd_time = " + mydb.g_datetime_now
				+ " ";
		sql += "where inv_rsn = '" + m_sn + "' and is_active = 'L' ";
		sql += "and upd_usn = '" + my.g_usn + "' ";
		del_sql = sql;
		m_db.mydb_exec(del_sql);

		my.show_toast(this, getString(R.string.upd_comp), 0);
	}
}
