package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.view.GestureDetector;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

public class query extends Activity implements GestureDetector.OnGestureListener
{
	private mydb m_db;
	private EditText txtQuery;
	private CheckBox cbDate;
	private Spinner spSum;
	private Spinner spType;
	private Spinner spCat;
	private Spinner spItem;
	private Spinner spAnyItem;
	private Spinner spAcc;
	private Spinner spAccIn;
	private Spinner spProject;
	private Spinner spGroupType;
	private Spinner spStock;
	private Spinner spCury;
	private Spinner spCuryAcc;
	private ToggleButton btnSort;
	private String m_app_id;
	private String m_cat_app_id;
	private int m_cat_id = 0;  // 用於 item 取 cat_id
	private int m_month_s;
	private int m_sn = 0;	// 拆帳查詢用的 inv_rsn
	private String m_template = "";		// template
	private String m_date_s;   
	private String m_date_e;
	private int m_item_id = 0;  // show 那一個 item 的 field
	private String[][] aSum;
	private String[][] aAnyItem;  // 統計項目
	private String[][] aCury;
	private String[][] aCuryAcc;
	
	private String[][] aType, aGroupType, aStock;
	private String sql;
	private static boolean m_is_show_split = false;
	private String m_style = "";
	
	private String get_sql(String aApp, String aSql_add)
	{
		String r = "";
		// 跳脫單引號
		String aKeyword = my.get_ctrl_val(txtQuery, "", null).replace("'", "''");
		boolean aWithDate = cbDate.isChecked();	
		String acat_name = "CAT_NAME";
		String aitem_name = "ITEM_NAME";
		if (my.get_lang_idx().equals("01")) {
			acat_name = "CAT_NAME_E";
			aitem_name = "ITEM_NAME_E";
		}
		
		// 處理匯率
		sql = "select cash_in from APP_CURY where cury_code = '"
			+ my.get_ctrl_val(spCury, "TWD", aCury) + "' ";
		String acash_in = m_db.get_sql_val(sql);
		if (acash_in.equals("") || acash_in == null) {
			acash_in = "1";
		}
		
		// --------------------------------------------------------------- QRY_ANALYSIS
		if ("QRY_ANALYSIS".equals(aApp)) {
			String asum = my.get_ctrl_val(spSum, "0", aSum);
			String an_any_item_id = my.get_ctrl_val(spAnyItem, "", aAnyItem);
			if (asum.equals("0")) {
				r = "select " + "a.* ";
				r += ", b.ITEM_NAME, c.CAT_TYPE ";
				r += ", a.MNY_DATE V_1 ";
				r += ", a.MNY_PRICE V_2 ";
				r += ", c.CAT_NAME || ' @ ' || b.ITEM_NAME V_3, '' V_4, '' V_5 ";
			} else {
				r = "select " + "0 SN ";
				
				if (asum.equals("D")) {	
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 9, 2) as KEY_0 ";
					} else {
						// 同一年
						if (m_date_s.substring(0, 4).equals(m_date_e.substring(0, 4))) {
							r += ", substr(a.mny_date, 6, 5) as KEY_0 ";
						} else {
							r += ", a.mny_date as KEY_0 ";
						}
					}
					r += ", a.mny_date as KEY_1 ";
				}
				
				if (asum.equals("M")) {
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 6, 2) as KEY_0 ";
					} else {
						r += ", substr(a.mny_date, 1, 7) as KEY_0 ";
					}
					r += ", substr(a.mny_date, 1, 7) as KEY_1 ";
				}
				
				if (asum.equals("Y")) {
					r += ", substr(a.mny_date, 1, 4) as KEY_1 ";
				}
				
				if (asum.equals("P")) {
					r += ", a.MNY_PLACE as KEY_1 ";
				}
				
				if (asum.equals("S")) {
					r += ", a.MNY_STORE as KEY_1 ";
				}
				
				if (asum.equals("J")) {
					r += ", a.PROJECT as KEY_1 ";
				}
				
				if ("QRY_ANALYSIS".equals(aApp)) {
					r += ", c.CAT_TYPE ";
				}
				
				r += ", sum(mny_price) MNY_PRICE ";
				r += ", sum(mny_price) V_00 ";
				
				// 從 APP_FIELD 中撈出需要 sum up 的欄位
				sql = "select * from APP_FIELD where is_active = 'T' and is_2 = 'T' "
					+ "and app_id = '" + an_any_item_id + "' "
					+ "and field_type in ('num','last') order by i_order ";
				int i = 1;
				Cursor rs = m_db.mydb_query(sql);
				while (rs.moveToNext()) {
					String afield_name = m_db.get_data(rs, "FIELD_NAME");		// use field_name
					String asql_sum = m_db.get_data(rs, "SUM_TYPE");
							
					r += ", " + asql_sum + "(round(replace("
						 + afield_name +  // use field_name
						 ",',',''),2)) " 
						 + afield_name + " ";  // use field_name
					
					r += ", " + asql_sum + "(round(replace("
					     + afield_name + // use field_name
					     ",',',''),2)) V_" 
					     + String.valueOf(i) + " ";
					i++;
				}
				m_db.mydb_close_cursor(rs);
			}

			r += "from ERM_DATA a ";
			r += ", APP_ITEM b ";
			r += ", APP_CAT c ";

			r += "where 1=1 ";
			
			r += "and a.is_active in ('T','I') ";
			r += "and b.is_active in ('T', 'S') ";
			r += "and c.is_active in ('T', 'S') ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			r += "and a.item_id = b.sn "
				+ "and b.cat_id = c.sn "
				+ "and b.sn = '" + an_any_item_id + "' ";
			
			if (aWithDate) {   
				r += "and a.mny_date >= '" + m_date_s + "' ";
				r += "and a.mny_date <= '" + m_date_e + "' ";
			}
			
			if (asum.equals("0")) {
				// 決定排序
				String ai_use = my.get_ctrl_val(spGroupType, "MNY_DATE", aGroupType);
				if (ai_use.equals("")) {
					ai_use = "MNY_DATE";
				}
				
				if (ai_use.equals("ACC_NAME")) {
					ai_use = "d.ACC_TYPE, d.ACC_NAME";
				}
				
				if (ai_use.equals("CAT_NAME")) {
					ai_use = "c.I_ORDER";
				}
			
				if (ai_use.equals("ITEM_NAME")) {
					ai_use = "c.I_ORDER, b.I_ORDER";
				}
				
				r += "order by " + ai_use;
								
				if (ai_use.equals("MNY_DATE")) 
					r += " desc ";
				r += ", MNY_DATE desc ";
			} else {
				r += "group by ";
				if (asum.equals("D")) r += " a.mny_date ";
				if (asum.equals("M")) r += " substr(a.mny_date, 1, 7) ";
				if (asum.equals("Y")) r += " substr(a.mny_date, 1, 4) ";
				if (asum.equals("P")) r += " a.mny_place ";
				if (asum.equals("S")) r += " a.mny_store ";
				if (asum.equals("J")) r += " a.project ";
				if ("QRY_ANALYSIS".equals(aApp)) r += ", c.CAT_TYPE ";
			
				r += "order by KEY_1 ";
				if (btnSort.isChecked()) {
					r += " desc ";
				}
			}
		}  // 完成 QRY_ANALYSIS

		// -------------------------------------------------------------------------------- ERM_DATA
		if ("ERM_DATA".equals(aApp)) {
			String asum = my.get_ctrl_val(spSum, "0", aSum);
			String atype = my.get_ctrl_val(spType, "", aType);
			String aCatId = my.get_ctrl_val(spCat, "", null);
			String an_item_id = my.get_ctrl_val(spItem, "", null);  // 查詢單一類別
			String an_acc_id = my.get_ctrl_val(spAcc, "", null);
			String an_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			// ----------------------------- select 部份
			if (asum.equals("0")) {
				r = "select " + "a.* ";
				r += ", c." + acat_name + " C_NAME, b." + aitem_name + " I_NAME ";
				r += ", d.ACC_NAME ACC_NAME ";
				if (m_template.equals("T")) {
					r += ", a.MNY_DATE || ' ' || d.ACC_NAME V_1 ";
				} else {
					r += ", c." + acat_name + " || ' / ' || b." + aitem_name + " || ' @ ' || d.ACC_NAME V_1 ";
				}
				r += ", a.MNY_PRICE V_2 ";
				r += ", a.MNY_PLACE || ' / ' || a.MNY_STORE V_3 ";
				r += ", a.MNY_DESC V_4 ";
				r += ", a.MNY_INVOICE V_5 ";
				r += ", '' V_6 ";
				
				r += ", c." + acat_name + " CAT_NAME, b." + aitem_name + " ITEM_NAME , d.ACC_NAME, c.CAT_TYPE ";
				r += ", d.ACC_CURY ";
				r += ", d.IS_COUNT ";
				r += ", case when a.INV_RSN = '' then a.SN else a.INV_RSN end I_RSN ";
			} else {
				r = "select " + "0 SN ";
				
				if (asum.equals("D")) {  // 日子總和
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 9, 2) as KEY_1 ";
					} else {
						// 同一年
						if (m_date_s.substring(0, 4).equals(m_date_e.substring(0, 4))) {
							r += ", substr(a.mny_date, 6, 5) as KEY_1 ";
						} else {
							r += ", a.mny_date as KEY_1 ";
						}
					}
				}
				
				if (asum.equals("M")) {
					if (m_date_s.substring(0, 7).equals(m_date_e.substring(0, 7))) {  // 同一個月
						r += ", substr(a.mny_date, 6, 2) as KEY_1 ";
					} else {
						r += ", substr(a.mny_date, 1, 7) as KEY_1 ";
					}
				}
				
				if (asum.equals("Y")) {
					r += ", substr(a.mny_date, 1, 4) as KEY_1 ";
				}
				
				if (asum.equals("C")) {
					r += ", c.sn CAT_ID, c.CAT_TYPE CAT_TYPE, c.CAT_NAME as KEY_1 ";
				}

				if (asum.equals("I")) {
					r += ", c.CAT_TYPE CAT_TYPE, c." + acat_name + " || " 
					   + "'/' || b." + aitem_name + " as KEY_1 ";
				}
				
				if (asum.equals("P")) {
					r += ", a.MNY_PLACE as KEY_1 ";
				}
				
				if (asum.equals("S")) {
					r += ", a.MNY_STORE as KEY_1 ";
				}
				
				if (asum.equals("J")) {
					r += ", a.PROJECT as KEY_1 ";
				}
			
				// 注意這裡要用匯率過
				r += ", sum(case when c.cat_type = 1 then a.mny_price*e.cash_in/" 
					+ acash_in + " end) as V_1 ";
				r += ", sum(case when c.cat_type = 0 then a.mny_price*e.cash_in/" 
						+ acash_in + " end) as V_2 ";
				r += ", sum(case when c.cat_type = 1 then round(a.mny_price*e.cash_in/" 
						+ acash_in + ",10)"; 
				r += " else round(-a.mny_price*e.cash_in/" 
						+ acash_in + ",10) end) as V_3 ";
				r += ", 0 V_4 ";
			}

			r += "from " + m_app_id + " a ";
			r += ", APP_ITEM b ";
			r += ", APP_CAT c ";
			r += ", ACM_INFO d ";
			r += ", APP_CURY e ";

			r += "where 1=1 ";
			
			if (asum.equals("0")) {
				if (m_is_show_split) {  // 是否要顯示拆帳明細
					r += "and a.is_active in ('I', 'L', '" + m_template + "') ";
				} else {
					r += "and a.is_active in ('I', '" + m_template + "') ";
				}
			} else {
				r += "and a.is_active in ('L', '" + m_template + "') ";
			}
			
			// 這表示只比對拆帳的部份
			if (m_template.equals("L")) {
				r += "and a.is_active = 'L' ";
				r += "and a.inv_rsn = '" + m_sn + "' ";
			}
			
			r += "and b.is_active in ('T', 'S') ";
			r += "and c.is_active in ('T', 'S') ";
			r += "and d.is_active in ('T', 'S') ";
			r += "and e.is_active = 'T' ";
			r += "and a.item_id = b.sn ";
			r += "and b.cat_id = c.sn ";
			r += "and a.acc_id = d.sn ";
			r += "and d.acc_cury = e.cury_code ";

			if (!m_template.equals("P")) {  // Plan 不考慮日期
				if (aWithDate) {   
					r += "and a.mny_date >= '" + m_date_s + "' ";
					r += "and a.mny_date <= '" + m_date_e + "' ";
				}
			}
			
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!atype.equals("%")) {
				r += "and c.cat_type = '" + atype + "' ";
			}
			
			if (!aCatId.contains("%")) {
				r += "and c.sn in (" + aCatId + ") ";
			}
			
			if (!an_item_id.contains("%")) {
				r += "and b.sn in (" + an_item_id + ") ";
			}
			
			if (!an_acc_id.contains("%")) {
				r += "and d.sn in (" + an_acc_id + ") ";
			}
			
			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (int i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or d.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				
				r += "and (1=2 ";
				r += "or a.mny_date like '%" + k + "%' ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_place like '%" + k + "%' ";
				r += "or a.mny_store like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";

				r += "or b.item_name like '%" + k + "%' ";
				r += "or b.item_name_e like '%" + k + "%' ";
				r += "or b.item_desc like '%" + k + "%' ";

				r += "or c.cat_name like '%" + k + "%' ";
				r += "or c.cat_name_e like '%" + k + "%' ";
				r += "or c.cat_desc like '%" + k + "%' ";

				r += "or d.acc_name like '%" + k + "%' ";
				r += "or d.acc_desc like '%" + k + "%' ";
				r += "or a.mny_invoice like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or d.project like '%" + k + "%' ";
				r += "or a.inv_detail like '%" + k + "%' ";
				
				int i = 1;
				while (i <= my.MAX_FIELDS) {
					r += "or a.VAL_" + String.format("%02d", i) + " like '%" + k + "%' ";
					i++;
				}
				
				r += ")";
			}
			
			// 加上 awhere sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			if (asum.equals("0")) {  // 單項明細
				// 決定排序
				String ai_use = my.get_ctrl_val(spGroupType, "MNY_DATE", aGroupType);
				if (ai_use.equals("")) {
					ai_use = "MNY_DATE";
				}
				
				if (ai_use.equals("ACC_NAME")) {
					ai_use = "d.ACC_TYPE, d.ACC_NAME";
				}
				
				if (ai_use.equals("CAT_NAME")) {
					ai_use = "c.I_ORDER";
				}
			
				if (ai_use.equals("ITEM_NAME")) {
					ai_use = "c.I_ORDER, b.I_ORDER";
				}
				
				if (ai_use.equals("MNY_PLACE")) {
					ai_use = "a.MNY_PLACE";
				}
			
				if (ai_use.equals("MNY_STORE")) {
					ai_use = "a.MNY_STORE";
				}
				
				if (ai_use.equals("PROJECT")) {
					ai_use = "a.PROJECT";
				}
				
				r += "order by " + ai_use;
								
				if (ai_use.equals("MNY_DATE")) 
					r += " desc ";

				r += ", mny_date desc, I_RSN ";
			} else {
				r += "group by ";
				if (asum.equals("D")) r += " a.mny_date ";
				if (asum.equals("M")) r += " substr(a.mny_date, 1, 7) ";
				if (asum.equals("Y")) r += " substr(a.mny_date, 1, 4) ";

				if (asum.equals("C")) {
					r += " c.CAT_TYPE, c." + acat_name + " ";	// 判列必須要有 c.CAT_TYPE, 否則收入/支出/淨利全打亂 
				}
				
				if (asum.equals("I")) {
					r += " c." + acat_name + ", b." + aitem_name + " ";
				}
				
				if (asum.equals("P")) r += " a.MNY_PLACE ";
				if (asum.equals("S")) r += " a.MNY_STORE ";
				if (asum.equals("J")) r += " a.PROJECT ";
						
				r += "order by ";
				if (asum.equals("C") || asum.equals("I")) {  // 類別排序
					if (btnSort.isChecked()) {
						r += " CAT_TYPE, c.I_ORDER, b.I_ORDER, V_1 desc, V_2 desc, ";  // 收入, 支出, 收支
					} else {
						r += " CAT_TYPE, V_1 desc, V_2 desc, ";  // 收入, 支出, 收支
					}
				}
				r += " KEY_1 ";
				
				if (btnSort.isChecked()) {
					r += " desc ";
				}
			}
		}  // 完成 ERM_DATA
		
		// ----------------------------------------------------------------------------- ERM_ACM
		if ("ERM_ACM".equals(aApp)) {
			String alang_idx = my.get_lang_idx();
			String accid = my.get_ctrl_val(spAcc, "", null);
			String an_acc_in_id = my.get_ctrl_val(spAccIn, "", null);
			String an_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			// ----------------------------------- from ACM_DATA
			r = "select " + "'ACM_DATA' A_TYPE, a.SN SN ";
			
			r += ", substr(a.MNY_DATE, 1, 10) MNY_DATE ";
			r += ", substr(a.MNY_DATE, 1, 10) V_1 ";
			r += ", a.MNY_PRICE V_2 ";
			r += ", b.ACC_NAME || ' @ ' || d.MAP_NAME_" + alang_idx + " || ' -> ' ";
			r += " || c.ACC_NAME || ' @ ' || e.MAP_NAME_" + alang_idx + " V_3 ";
			r += ", '' V_4 ";
			r += ", '' V_5 ";
			r += ", '' V_6 ";
			
			r += ", b.ACC_TYPE ACC_TYPE, b.ACC_NAME ACC_NAME, c.ACC_NAME IN_ACC_NAME ";
			r += ", '0' CAT_TYPE ";
			r += ", MNY_PRICE OUT_PRICE, MNY_PRICE_IN IN_PRICE ";
			r += ", b.ACC_CURY ACC_CURY ";
			r += ", b.IS_COUNT IS_COUNT ";
			r += ", a.ACC_ID_SRC ACC_ID_SRC, a.ACC_ID_DES ACC_ID_DES ";
			r += ", '' MNY_PLACE, '' MNY_STORE ";
			r += ", a.MNY_DESC MNY_DESC ";
			
			r += ", a.INV_NO INV_NO, a.INV_PRICE INV_PRICE, a.INV_QTY INV_QTY, a.INV_STATUS INV_STATUS ";
			
			r += ", a.EX_RATE EX_RATE ";
			r += ", a.PROJECT PROJECT ";
			r += ", f.STK_NAME STK_NAME, f.PRICE STK_PRICE ";
			
			r += ", '" + getString(R.string.acm_data) + "' CAT_NAME";
			r += ", '" + getString(R.string.acm_data) + "' ITEM_NAME ";
			int i = 1;
			while (i <= my.MAX_FIELDS) {
				r += ", '' VAL_" + String.format("%02d", i) + " ";
				i++;
			}
			
			r += ", a.MNY_INTEREST MNY_INTEREST ";
			r += ", a.IS_ACTIVE IS_ACTIVE"
			   + ", '' MAP_LAT"
			   + ", '' MAP_LNG ";
			r += ", '' ITEM_ID, '' MNY_INVOICE ";
			r += ", '' I_RSN ";
			r += ", a.TPL_NAME TPL_NAME ";
			
			r += ", '' INV_RAW, '' INV_DETAIL ";
			
			// IS_ACTIVE 放在最後面, 因為 my_parser() 用到  分頁的部份
			r += ", a.IS_ACTIVE IS_ACTIVE ";

			r += "from ACM_DATA a ";
			r += " left join APP_STOCK f on a.inv_no = f.stk_code and a.inv_no <> '' and f.is_active = 'T' ";  // 為提換貨等標示狀況
			r += ", ACM_INFO b ";
			r += ", ACM_INFO c ";
			r += ", APP_MAP d ";
			r += ", APP_MAP e ";
			
			r += "where 1=1 ";
			
			if (m_template.equals("T")) {
				if (m_is_show_split) {  // 是否要顯示拆帳明細
					r += "and a.is_active in ('T', 'I', 'L') ";
				} else {
					r += "and a.is_active in ('T','I') ";  // 只正常顯示
				}
			} else {
				r += "and a.is_active = '" + m_template + "' ";
			}

			r += "and b.is_active in ('S', 'T') ";
			r += "and c.is_active in ('S', 'T') ";
			r += "and d.is_active = 'T' ";
			r += "and e.is_active = 'T' ";
			
			r += "and a.acc_id_src = b.sn ";
			r += "and a.acc_id_des = c.sn ";
			r += "and b.acc_cury = d.map_val ";
			r += "and c.acc_cury = e.map_val ";
			r += "and d.map_id = 'ACM.ACC_CURY' ";  // 貨幣 id
			r += "and e.map_id = 'ACM.ACC_CURY' ";
			
			if (aWithDate && !m_template.equals("P")) {  // P 不考慮日期
				r += "and date(a.mny_date) >= '" + m_date_s + "' ";
				r += "and date(a.mny_date) <= '" + m_date_e + "' ";
			}

			r += "and a.upd_usn = '" + my.g_usn + "' ";
			if (!accid.equals(an_acc_in_id) || accid.contains("%") || an_acc_in_id.contains("%")) {
				if (!accid.contains("%")) {
					r += "and b.sn in (" + accid + ") ";
				}
				
				if (!an_acc_in_id.contains("%")) {
					r += "and c.sn in (" + an_acc_in_id + ") ";
				}
			} else {
				r += "and (b.sn in (" + accid + ") or c.sn in (" + accid + ")) ";
			}

			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or b.project like '%" + aprjs[i].trim() + "%' ";
					r += "or c.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";
				r += "or b.acc_name like '%" + k + "%' ";
				r += "or c.acc_name like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or b.project like '%" + k + "%' ";
				r += "or c.project like '%" + k + "%' ";
				r += "or a.inv_no like '%" + k + "%' ";
				r += "or f.stk_name like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			// -------------------------------------------------------------------- union sql
			r += " union ";
			
			// ----------------------------------- from ERM_DATA
			r += "select ";

			r += "'ERM_DATA' A_TYPE, a.SN SN, a.MNY_DATE MNY_DATE ";
			r += ", a.MNY_DATE || ' ' || d.ACC_NAME V_1 ";
			r += ", a.MNY_PRICE V_2 ";
			r += ", c." + acat_name + " || ' / ' || b." + aitem_name + " V_3";
			r += ", '' V_4 ";
			r += ", '' V_5 ";
			r += ", a.MNY_INVOICE V_6 ";
			
			r += ", d.ACC_TYPE ACC_TYPE, d.ACC_NAME ACC_NAME, '' IN_ACC_NAME ";
			r += ", c.CAT_TYPE ";
			r += ", a.MNY_PRICE OUT_PRICE, '0' IN_PRICE ";
			r += ", d.ACC_CURY ACC_CURY ";
			r += ", d.IS_COUNT ";
			r += ", '0' ACC_ID_SRC, '0' ACC_ID_DES ";
			r += ", a.MNY_PLACE MNY_PLACE, a.MNY_STORE MNY_STORE ";
			r += ", a.MNY_DESC MNY_DESC ";
			
			r += ", '' INV_NO, '' INV_PRICE, '' INV_QTY, '' INV_STATUS ";
			
			r += ", a.EX_RATE EX_RATE ";
			r += ", a.PROJECT PROJECT ";
			r += ", '' STK_NAME, '' STK_PRICE ";
			
			r += ", c.CAT_NAME CAT_NAME";
			r += ", b.ITEM_NAME ITEM_NAME ";
			i = 1;
			while (i <= my.MAX_FIELDS) {
				r += ", VAL_" + String.format("%02d", i) + " ";
				i++;
			}
			
			r += ", '0' MNY_INTEREST ";
			r += ", a.IS_ACTIVE IS_ACTIVE"
				+ ", a.MAP_LAT MAP_LAT"
				+ ", a.MAP_LNG MAP_LNG ";
			r += ", a.ITEM_ID ITEM_ID, a.MNY_INVOICE MNY_INVOICE ";

			r += ", case when a.INV_RSN = '' then a.SN else a.INV_RSN end I_RSN ";
			r += ", a.TPL_NAME TPL_NAME ";
			
			r += ", a.INV_RAW INV_RAW, a.INV_DETAIL INV_DETAIL ";
			
			// IS_ACTIVE 放在最後面, 因為 my_parser() 用到  分頁的部份
			r += ", a.IS_ACTIVE IS_ACTIVE ";

			r += " from ERM_DATA a ";
			r += ", APP_ITEM b ";
			r += ", APP_CAT c ";
			r += ", ACM_INFO d ";
			r += ", APP_CURY e ";
			
			r += "where 1=1 ";
			
			if (m_template.equals("T")) {
				if (m_is_show_split) {  // 是否要顯示拆帳明細
					r += "and a.is_active in ('T', 'I', 'L') ";
				} else {
					r += "and a.is_active in ('T','I') ";  // 只正常顯示
				}
			} else {
				r += "and a.is_active = '" + m_template + "' ";
			}
			
			// 這表示只比對拆帳的部份
			if (m_template.equals("L")) {
				r += "and a.is_active = 'L' ";
				r += "and a.inv_rsn = '" + m_sn + "' ";
			}
			
			r += "and b.is_active in ('T', 'S') ";
			r += "and c.is_active in ('T', 'S') ";
			r += "and d.is_active in ('T', 'S') ";
			r += "and e.is_active = 'T' ";
			
			r += "and a.item_id = b.sn ";
			r += "and b.cat_id = c.sn ";
			r += "and a.acc_id = d.sn ";
			r += "and d.acc_cury = e.cury_code ";

			if (!m_template.equals("P")) {  // Plan 不考慮日期
				if (aWithDate) {   
					r += "and a.mny_date >= '" + m_date_s + "' ";
					r += "and a.mny_date <= '" + m_date_e + "' ";
				}
			}

			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!accid.contains("%")) {
				r += "and d.sn in (" + accid + ") ";
			}
			
			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or d.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				
				r += "and (1=2 ";
				r += "or a.mny_date like '%" + k + "%' ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_place like '%" + k + "%' ";
				r += "or a.mny_store like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";

				r += "or b.item_name like '%" + k + "%' ";
				r += "or b.item_name_e like '%" + k + "%' ";
				r += "or b.item_desc like '%" + k + "%' ";

				r += "or c.cat_name like '%" + k + "%' ";
				r += "or c.cat_name_e like '%" + k + "%' ";
				r += "or c.cat_desc like '%" + k + "%' ";

				r += "or d.acc_name like '%" + k + "%' ";
				r += "or d.acc_desc like '%" + k + "%' ";
				r += "or a.mny_invoice like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or d.project like '%" + k + "%' ";
				r += "or a.inv_detail like '%" + k + "%' ";
				
				i = 1;
				while (i <= my.MAX_FIELDS) {
					r += "or a.VAL_" + String.format("%02d", i) + " like '%" + k + "%' ";
					i++;
				}
				
				r += ")";
			}
			
			// 加上 awhere sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			// 決定排序
			String ai_use = my.get_ctrl_val(spGroupType, "MNY_DATE", aGroupType);
			if (ai_use.equals("")) {
				ai_use = "MNY_DATE";
			}
			
			if (ai_use.equals("ACC_NAME")) {
				ai_use = "d.ACC_TYPE, d.ACC_NAME";
			}
			
			if (ai_use.equals("CAT_NAME")) {
				ai_use = "A_TYPE, CAT_NAME";
			}
		
			if (ai_use.equals("ITEM_NAME")) {
				ai_use = "A_TYPE, ITEM_NAME";
			}
						
			r += "order by " + ai_use;
								
			if (ai_use.equals("MNY_DATE")) 
				r += " desc, I_RSN ";
			else
				r += ", mny_date desc, I_RSN ";
		}
		
		// -------------------------------------------------------------------------------- ACM_INFO
		if ("ACM_INFO".equals(aApp)) {
			String a_acc = my.get_ctrl_val(spAcc, "", null);
			String an_cury_id = my.get_ctrl_val(spCuryAcc, "", aCuryAcc);
			String a_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			r = "select a.* "
			  + ", a.ACC_NAME || ' (' || c.MAP_NAME_" + my.get_lang_idx() + " || ')' "
			  + "|| case when a.is_active = 'S' then ' " + getString(R.string.suspend) + "' else '' end V_1 " 
			  + ", a.BANK_MNY V_2 "
			  + ", a.PROJECT V_3 "
			  + ", case when a.card_owner <> '' then b.MAP_NAME_" + my.get_lang_idx() 
			  + " || ' @ ' || a.CARD_OWNER "
			  + " else b.MAP_NAME_" + my.get_lang_idx() + " end ACC_TYPE_NAME "
			  + ", a.ACC_DESC V_4 "
			  + ", '' V_5 "
			  + ", 0 CURY_MNY ";
			
			r += "from " + m_app_id + " a "
			   + ", APP_MAP b "
			   + "left join APP_MAP c on a.acc_cury = c.map_val and c.map_id = 'ACM.ACC_CURY'"
			   + " and c.is_active = 'T' ";
			
			r += "where 1=1 ";
			r += "and a.is_active in ('S', 'T') ";
			r += "and b.is_active = 'T' ";
			r += "and a.acc_type = b.map_val ";
			r += "and b.map_id = 'ACM.ACC_TYPE' ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!a_acc.contains("%")) {
				r += "and a.sn in (" + a_acc + ") ";
			}
			
			if (!an_cury_id.equals("%")) {
				r += "and a.acc_cury = '" + an_cury_id + "' ";
			}
			
			if (!a_project.contains("%") && !a_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (a_project.contains(ak)) {
					aprjs = a_project.split(ak);
				} else {
					if (a_project.contains("、")) {   // 中文
						aprjs = a_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = a_project;
					}
				}

				r += " and (1=2 ";
				for (int i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.acc_name like '%" + k + "%' ";
				r += "or a.acc_desc like '%" + k + "%' ";
				r += "or bank_mny like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by ";
			// 若配置 is_acc_order, 則用 order 排, 否則只用 acc_type, acc_name
			if (my.get_conf("is_acc_order", "").equals("T")) {
				 r += " a.acc_order, a.acc_name ";	
			} else {
				 r += " a.acc_type, a.acc_name ";
			}
		}  // 完成 ACM_INFO
		
		// --------------------------------------------------------------- ACM_DATA
		if ("ACM_DATA".equals(aApp)) {
			String alang_idx = my.get_lang_idx();
			String accid = my.get_ctrl_val(spAcc, "", null);
			String an_acc_in_id = my.get_ctrl_val(spAccIn, "", null);
			String an_project = my.get_ctrl_val(spProject, "", null).replaceAll("'", "");
			
			r = "select a.* ";
			r += ", substr(a.MNY_DATE, 1, 10) V_1 ";
			r += ", a.MNY_PRICE V_2 ";
			r += ", b.ACC_NAME || ' @ ' || d.MAP_NAME_" + alang_idx + " || ' -> ' ";
			r += " || c.ACC_NAME || ' @ ' || e.MAP_NAME_" + alang_idx + " V_3 ";
			r += ", '' V_4 ";
			r += ", '' V_5 ";
			r += ", '' V_6 ";
			
			r += ", a.MNY_INTEREST ";
			r += ", a.MNY_PRICE OUT_PRICE, a.MNY_PRICE_IN IN_PRICE ";
			r += ", b.ACC_NAME ACC_NAME, c.ACC_NAME IN_ACC_NAME ";
			
			r += "from " + m_app_id + " a ";
			
			r += " left join APP_STOCK f on a.inv_no = f.stk_code and a.inv_no <> '' and f.is_active = 'T' ";  // 為提換貨等標示狀況

			r += ", ACM_INFO b ";
			r += ", ACM_INFO c ";
			r += ", APP_MAP d ";
			r += ", APP_MAP e ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and b.is_active in ('S', 'T') ";
			r += "and c.is_active in ('S', 'T') ";
			r += "and d.is_active = 'T' ";
			r += "and e.is_active = 'T' ";
			
			r += "and a.acc_id_src = b.sn ";
			r += "and a.acc_id_des = c.sn ";
			r += "and b.acc_cury = d.map_val ";
			r += "and c.acc_cury = e.map_val ";
			r += "and d.map_id = 'ACM.ACC_CURY' ";  // 貨幣 id
			r += "and e.map_id = 'ACM.ACC_CURY' ";
			
			if (aWithDate) {   
				r += "and date(a.mny_date) >= '" + m_date_s + "' ";
				r += "and date(a.mny_date) <= '" + m_date_e + "' ";
			}

			r += "and a.upd_usn = '" + my.g_usn + "' ";
			if (!accid.equals(an_acc_in_id) || accid.contains("%") || an_acc_in_id.contains("%")) {
				if (!accid.contains("%")) {
					r += "and b.sn in (" + accid + ") ";
				}
				
				if (!an_acc_in_id.contains("%")) {
					r += "and c.sn in (" + an_acc_in_id + ") ";
				}
			} else {
				r += "and (b.sn in (" + accid + ") or c.sn in (" + accid + ")) ";
			}
			
			if (!an_project.contains("%") && !an_project.equals("")) {
				// 判斷 multi project 設定值
				String ak = my.get_conf("append_text", ",");
				String[] aprjs = {};
				if (an_project.contains(ak)) {
					aprjs = an_project.split(ak);
				} else {
					if (an_project.contains("、")) {   // 中文
						aprjs = an_project.split("、");
					} else {
						aprjs = new String[1];
						aprjs[0] = an_project;
					}
				}

				r += " and (1=2 ";
				for (int i = 0; i < aprjs.length; i++) {
					r += "or a.project like '%" + aprjs[i].trim() + "%' ";
					r += "or b.project like '%" + aprjs[i].trim() + "%' ";
					r += "or c.project like '%" + aprjs[i].trim() + "%' ";
				}
				r += ") ";
			}
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += " and (1=2 ";
				r += "or a.mny_price like '%" + k + "%' ";
				r += "or a.mny_desc like '%" + k + "%' ";
				r += "or b.acc_name like '%" + k + "%' ";
				r += "or c.acc_name like '%" + k + "%' ";
				r += "or a.project like '%" + k + "%' ";
				r += "or b.project like '%" + k + "%' ";
				r += "or c.project like '%" + k + "%' ";
				r += "or a.inv_no like '%" + k + "%' ";
				r += "or f.stk_name like '%" + k + "%' ";

				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}

			r += "order by a.mny_date desc ";
		}
		
		// --------------------------------------------------------------- APP_CAT
		if ("APP_CAT".equals(aApp)) {
			r = "select a.*, I_ORDER X_ORDER "
			  + ", a." + acat_name + " "
			  + "|| case when a.is_active = 'S' then ' " + getString(R.string.suspend) + "' else '' end V_1 " 
			  + ", case when a.cat_type = 0 then '" + getString(R.string.expense) + "' "
			  + " when a.cat_type = 1 then '" + getString(R.string.revenue) + "' "
			  + " end V_2 "
			  + ", " + "a.CAT_DESC V_3 ";
			
			r += "from " + m_app_id + " a ";
			
			r += "where 1=1 ";
			r += "and a.is_active in ('S', 'T') ";
			r += "and lower(a.app_id) = '" + m_cat_app_id.toLowerCase() + "' ";
			r += "and upd_usn = '" + my.g_usn + "' ";
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.cat_name like '%" + k + "%' ";
				r += "or a.cat_name_e like '%" + k + "%' ";
				r += "or a.cat_desc like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by cat_type, i_order ";
		}  // 完成 APP_CAT
		
		// --------------------------------------------------------------- APP_ITEM
		// 注意這裡顯示 budget
		if ("APP_ITEM".equals(aApp)) {
			r = "select a.SN, b.SN CAT_ID, b.I_ORDER, a.I_ORDER X_ORDER, a." + aitem_name + " ITEM_NAME, a.ITEM_DESC ";
			
			r += ", a." + aitem_name + " ";
			r += "|| case when a.is_active = 'S' then ' " + getString(R.string.suspend) + "' else '' end V_1 ";
			r += ", a.ITEM_DESC || '(' || a.i_order || ')' V_2 ";
			r += ", b." + acat_name + " CAT_NAME, b.I_ORDER C_ORDER, b.CAT_TYPE ";
			r += ", c.BGT_" + String.format("%02d", m_month_s + 1) + " ";  // 月份預算
			r += ", b.IS_ACTIVE ";
			
			r += "from ";
			r += " APP_CAT b ";
			r += "left join " + m_app_id + " a on a.cat_id = b.sn and a.is_active in ('T', 'S') ";
			r += "and lower(a.app_id) = '" + m_cat_app_id.toLowerCase() + "' ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";

			r += "left join ERM_BGT c on b.sn = c.cat_id and c.is_active = 'T' ";
			r += "and c.bgt_year = '" + my.my_date_cur().substring(0, 4) + "' "; // 本年度
			r += "and c.upd_usn = '" + my.g_usn + "' ";
			
			r += "where 1=1 ";
			r += "and b.is_active in ('T', 'S') ";
			r += "and lower(b.app_id) = '" + m_cat_app_id.toLowerCase() + "' ";
			r += "and b.upd_usn = '" + my.g_usn + "' ";
			
			// m_style 為 1 時, 只考慮該 cat_id 而已
			if (m_style.equals("1")) {
				r += "and a.cat_id = '" + m_cat_id + "' ";
			}

			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.item_name like '%" + k + "%' ";
				r += "or a.item_name_e like '%" + k + "%' ";
				r += "or a.item_desc like '%" + k + "%' ";

				r += "or b.cat_name like '%" + k + "%' ";
				r += "or b.cat_name_e like '%" + k + "%' ";
				r += "or b.cat_desc like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by b.cat_type, c_order, b.cat_name, a.i_order, b.i_order ";
		}  // 完成 APP_ITEM
		
		// ------------------------------------------------------------------ APP_FIELD
		if ("APP_FIELD".equals(aApp)) {
			r = "select a.* ";
			r += ", a.FIELD_TITLE V_1 ";
			r += ", a.I_ORDER V_2 ";
			r += ", a.FIELD_NAME V_3 ";
			r += ", a.FIELD_TYPE V_4 ";
			r += ", a.SUM_TYPE V_5 ";
			r += ", a.DEF_VALUE V_6 ";
			
			r += "from " + m_app_id + " a ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			r += "and a.app_id = '" + m_item_id + "' ";
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.field_name like '%" + k + "%' ";
				r += "or a.field_title like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by i_order ";
		}
		
		// ---------------------------------------------------------------- APP_STOCK
		if ("APP_STOCK".equals(aApp)) {
			String a_stock_def = my.get_ctrl_val(spStock, "0", aStock);
			
			r = "select b.*, a.PRICE, a.STK_CODE, a.STK_NAME, a.DATA_TIME ";
			
			r += ", a.STK_NAME || ' (' || a.STK_CODE || ')' V_1 ";
			r += ", (a.price*b.inv_qty) V_2 ";  // 最新 market
			r += ", a.price MKT_PRICE ";
			r += ", (b.inv_price*b.inv_qty) V_3 ";
			r += ", (a.price*b.inv_qty)-(b.inv_qty*b.inv_price) V_4 ";
			r += ", '(' || "  // 狀況
			   + " case when b.inv_status = 0 then '" + getString(R.string.inv_in_stock) + "' "
			   + " else '" + getString(R.string.inv_complete) + "' "
			   + " end || ') " + getString(R.string.buy) + getString(R.string.date) + ": ' || b.mny_date "
			   + " V_5 ";
			
			r += ", (b.inv_qty*b.inv_price) INV_EXP ";  // 投入成本
			r += ", (a.price*b.inv_qty) CUR_PRICE ";    // 現在價格
			r += ", (a.price*b.inv_qty)-(b.inv_qty*b.inv_price) INV_BALANCE ";  // 目前結餘
			
			r += "from " + m_app_id + " a "
			    + ", ACM_DATA b ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and b.is_active = 'T' ";
			r += "and b.inv_no <> '' ";			
			r += "and a.stk_code = b.inv_no ";
			r += "and b.upd_usn = '" + my.g_usn + "' ";
			
			if (a_stock_def.equals("%")) {
				r += "and (b.inv_status = 0 ";  // 還在庫存中	
				// 已出售
				r += " or (b.inv_status = 2 ";
				if (aWithDate) {   
					r += "and date(b.mny_date) >= '" + m_date_s + "' ";  // 依交易日期
					r += "and date(b.mny_date) <= '" + m_date_e + "' ";
				}				
				r += ")) ";
			} else {
				if (a_stock_def.equals("0")) {  // 還在庫存中	
					r += "and b.inv_status = '" + a_stock_def + "' ";
				} else if (a_stock_def.equals("1")) {  // 已出售
					r += "and b.inv_status = '2' ";
					if (aWithDate) {   
						r += "and date(b.mny_date) >= '" + m_date_s + "' ";  // 依交易日期
						r += "and date(b.mny_date) <= '" + m_date_e + "' ";
					}	
				}				
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by a.stk_code, b.mny_date ";
		}
		
		// ------------------------------------------------------------ APP_CURY
		if ("APP_CURY".equals(aApp)) {
			r = "select a.* "
			    + ", '(' || a.cury_code || ') ' || b.MAP_NAME_" + my.get_lang_idx() + " V_1 "
			    + ", b.MAP_NAME_" + my.get_lang_idx() + " || '(' || a.cury_code || ')' CURY_NAME "
			    + ", a.CASH_IN V_2 "
			    + ", a.DATA_TIME V_3 ";
			
			r += "from " + m_app_id + " a "
			   + ", APP_MAP b ";
			
			r += "where 1=1 ";
			r += "and a.is_active = 'T' ";
			r += "and b.is_active = 'T' ";
			r += "and a.cury_code = b.map_val ";
			r += "and b.map_id = 'ACM.ACC_CURY' ";
			
			if (!aKeyword.equals("")) {
				String k = aKeyword;
				r += "and (1=2 ";				
				r += "or a.cury_code like '%" + k + "%' ";
				r += "or b.map_name_" + my.get_lang_idx() + " like '%" + k + "%' ";
				r += ")";
			}
			
			// 加上 where sql
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by b.map_order ";
		}
		
		// --------------------------------------------------------------------------------- APP_MAP
		// 一次性取出 ERM_DATA 及 ACM_DATA
		if ("APP_MAP".equals(aApp)) {
			r = "select a.* ";
			
			r += ", b.MNY_PRICE PRICE, '0' PRICE_IN "
			   + ", b.MNY_DATE MNY_DATE, b.MNY_PLACE MNY_PLACE, b.MNY_STORE MNY_STORE, b.MNY_DESC MNY_DESC ";
			
			r += ", c.CAT_NAME CAT_NAME, d.ITEM_NAME ITEM_NAME, e.ACC_NAME ACC_NAME ";
			
			r += ", case a.MAP_NAME_01 ";
			r += "when 'D' then '" + getString(R.string.freq_day) + "' ";
			r += "when 'W' then '" + getString(R.string.freq_week) + "' ";
			r += "when 'M' then '" + getString(R.string.freq_month) + "' ";
			r += "when 'Y' then '" + getString(R.string.freq_year) + "' ";
			r += " end V_1 ";
			
			r += ", '' V_2, '' V_3, '' V_4, '' V_5 ";
			
			r += "from " + aApp + " a ";
			r += ", ERM_DATA b ";
			r += ", APP_CAT c ";
			r += ", APP_ITEM d ";
			r += ", ACM_INFO e ";
			
			r += "where 1=1 ";
			
			r += "and a.map_val = b.sn ";
			r += "and a.is_active = 'T' and b.is_active = 'T' "
			   + "and c.is_active in ('T', 'S') and d.is_active in ('T', 'S') ";
			r += "and e.is_active in ('S', 'T') ";
			
			r += "and b.acc_id = e.sn ";
			r += "and b.item_id = d.sn and d.cat_id = c.sn ";
			r += "and upper(a.map_id) = '" + my.MAP_ID_BATCH + ".ERM_DATA' ";  // 為這個模板使用 APP_MAP
			
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			// ------------------------------------------------- sql union
			r += " union ";
			
			r += "select a.* ";
			r += ", b.MNY_PRICE PRICE, b.MNY_PRICE_IN PRICE_IN "
			   + ", b.MNY_DATE, c.ACC_NAME MNY_PLACE, d.ACC_NAME MNY_STORE, b.MNY_DESC MNY_DESC ";
			
			r += ", '' CAT_NAME, '' ITEM_NAME, '' ACC_NAME ";
			
			r += ", case a.MAP_NAME_01 ";
			r += "when 'D' then '" + getString(R.string.freq_day) + "' ";
			r += "when 'W' then '" + getString(R.string.freq_week) + "' ";
			r += "when 'M' then '" + getString(R.string.freq_month) + "' ";
			r += "when 'Y' then '" + getString(R.string.freq_year) + "' ";
			r += " end V_1 ";
			
			r += ", '' V_2, '' V_3, '' V_4, '' V_5 ";
			
			r += "from " + aApp + " a ";
			r += ", ACM_DATA b ";
			r += ", ACM_INFO c ";
			r += ", ACM_INFO d ";
			
			r += "where 1=1 ";
			
			r += "and a.map_val = b.sn ";
			r += "and a.is_active = 'T' and b.is_active = 'T' ";
			r += "and c.is_active in ('S', 'T') and d.is_active in ('S', 'T') ";
			
			r += "and b.acc_id_src = c.sn ";
			r += "and b.acc_id_des = d.sn ";
			r += "and a.map_id = '" + my.MAP_ID_BATCH + ".ACM_DATA' "; // 為這個模板使用 APP_MAP
			
			r += "and a.upd_usn = '" + my.g_usn + "' ";
			
			if (!aSql_add.equals("")) {
				r += " " + aSql_add + " ";
			}
			
			r += "order by map_name_01, map_name_02, b.mny_date ";
		}
		
		return r;
	}  // 完成 get_sql
	
}
