package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.view.GestureDetector;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener
{
	private Spinner spGroupType = null;
	private Spinner spSum = null;
	private Spinner spAnyItem = null;
	private Spinner spCury = null;
	private Spinner spAcc = null;

	private String sql;
	private mydb m_db = null;

	private myExpandableListViewAdapter adpData = null;

	private String m_app_id;
	private String m_template = "";
	private String m_month = "";
	private String m_date_s;
	private String m_date_e;
	private String m_style = "";
	private String m_qry_full = "";

	private String aGroupType[][] = null;
	private String aSum[][] = null;
	private String aAnyItem[][] = null;
	private String aCury[][] = null;
	private int m_year_s = 0;
	private int m_month_s = 0;
	private int m_month_e = 0;

	private boolean m_cutdate = false;
	private boolean m_sum_price = false;

	private List<Map<String, String>> m_groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> m_children = new ArrayList<List<Map<String, String>>>();

	private static boolean m_show_is_count = false;
	private static boolean m_is_show_rate = false;
	private static boolean m_is_project = false;
	private static boolean m_is_show_split = false;


	private void do_query_data()
	{
		// The default "0" means detail view, one child per record.
		String sGroup_Type = my.get_ctrl_val(spSum, "0", aSum);
		String sAny_Item = my.get_ctrl_val(spAnyItem, "0", aAnyItem);
		Calendar c = Calendar.getInstance();
		// Only these three apps offer summary grouping. All others are forced into detail mode
		// ("0").
		if (!(m_app_id.equals("ERM_DATA") || m_app_id.equals("QRY_ANALYSIS") || m_app_id.equals("ERM_ACM")))
		{
			sGroup_Type = "0";
		}

		Map<String, Double> $stk_rate = null;
		if (m_app_id.equals("APP_STOCK") || m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM"))
		{
			$stk_rate = my.get_stk_per();
		}

		double dExRate = 1.0;
		String sCury_Code = "";
		double dCuryRate = 0.0;
		boolean bUseFuncCury = false;
		Map<String, String> $rate = null;
		if (m_app_id.equals("ACM_INFO") || m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") || m_app_id.equals("APP_CURY"))
		{
			$rate = my.get_rate();
			sCury_Code = my.get_ctrl_val(spCury, "", aCury);
			String sRateVal = my.get_map_val($rate, sCury_Code, "0");
			// A missing rate counts as 1.0. The value goes through my_price before parsing.
			if (sRateVal.equals("")) dCuryRate = 1.0;
			else dCuryRate = Double.parseDouble(my.my_price(sRateVal));
			if (!(m_app_id.equals("ACM_INFO")) && sCury_Code.equals(my.get_conf("func_cury", "")))
			{
				dExRate = my.get_ex_rate();
				bUseFuncCury = true;
			}
		}
		if (m_app_id.equals("ACM_INFO"))
		{
			// m_month is 1-based. Calendar months start at 0, so "3" becomes index 2, day 1.
			int month = Integer.parseInt(m_month);
			c.set(m_year_s, month - 1, 1);
		}

		Map<String, String> $budget = new HashMap<String, String>();
		if (sGroup_Type.equals("C") || sGroup_Type.equals("M"))
			$budget =  my.get_budget(m_year_s, sGroup_Type, m_month_s+1, m_month_e+1);

		// Both lists are rebuilt from scratch on each query, and the adapter is told they are
		// empty before refilling.
		m_children.clear();
		m_groups.clear();

		adpData.notifyDataSetChanged();

		//Field Name
		ArrayList<String> alFields = get_headers(m_app_id);
		ArrayList<String> aMnyDate = new ArrayList<String>();
		ArrayList<String> alBatch = null;
		ArrayList<String> alFiles = null;

		// && binds tighter than ||, so ACM_DATA always gets the view column and lists. ERM_ACM and
		// ERM_DATA get them only in detail mode (group type "0").
		if (m_app_id.equals("ACM_DATA") || m_app_id.equals("ERM_ACM") && sGroup_Type.equals("0") || m_app_id.equals("ERM_DATA") && sGroup_Type.equals("0"))
		{
			alFields.add(0, getString(R.string.view));
			alBatch = get_list("APP_MAP");
			alFiles = get_list("FILE_UPLOAD");
		}

		// Balance tracking for a single account: last balance, balance before and after each record
		boolean bIsDBAcc = false;
		String sAccID = "";
		Double dAccLast = 0.0;
		Double dBeginBal = 0.0;
		if (m_app_id.equals("ERM_ACM"))
		{
			sAccID = my.get_ctrl_val(spAcc, "", (String[][]) null).replaceAll("'", "").trim();
			// Balance tracking needs exactly one account. A comma-separated list or the "%"
			// wildcard turns it off.
			if (!sAccID.contains(",") && !sAccID.equals("%"))
			{
				bIsDBAcc = true;
				// The balance at m_date_e is the starting point. Each ERM_ACM row then steps it
				// backwards, so the rows must arrive newest first for the before/after figures to
				// line up.
				dAccLast = my.get_erm_acm(sAccID , m_date_e);
				dBeginBal = dAccLast;
			}
		}

		sql = get_sql(m_app_id, "");
		Cursor cursor = m_db.mydb_query(sql);

		ArrayList<String> alFiedsCat = my.get_fields(m_app_id, sGroup_Type, "sum", sAny_Item);

		String sField_Key = "";
		if (m_app_id.equals("ERM_DATA"))
		{
			// Detail ERM_DATA groups by the column chosen in the spinner. Its summaries group by
			// KEY_1.
			sField_Key = sGroup_Type.equals("0") ? my.get_ctrl_val(spGroupType, "", aGroupType): "KEY_1";
		}
		else
		if (m_style.equals("0") && m_app_id.equals("APP_ITEM"))
		{
			sField_Key = "CAT_NAME";
		}
		else
		if (m_app_id.equals("ERM_ACM"))
		{
			sField_Key = my.get_ctrl_val(spGroupType, "", aGroupType);
		}
		else  sField_Key = "V_1";

		HashMap $app_fields = new HashMap();
		if (m_app_id.equals("QRY_ANALYSIS"))
		{
			String sAppItemSN = m_db.get_sql_val("select SN from APP_ITEM where upd_usn = '" + my.g_usn + "' and sn = '" + sAny_Item + "' ");
			$app_fields = my.get_app_fields(sAppItemSN, "and field_type in ('num','last') and is_2 = 'T' ");
			sField_Key = "KEY_1";
		}

		List<Map<String, String>> lChildren = new ArrayList<Map<String, String>>();
		String sMiscData = "";
		String sCatID = "";
		String sGroupBgt = "";
		String sSortData = "";
		String sCatType = "";
		String sIs_Active = "";
		String sAccName = "";
		String sInAccName = "";
		String sAType = "";
		String sTemp = "";
		String sItemBgt = "";
		String sMnyDate = "";
		String sMnyDate2 = "";
		String sInvStatus = "";
		String sInvQty = "";
		Double dEndBal = dAccLast;
		String sVal = "";
		double dGroupSum = 0.0;
		int iCounter = 0;
		double dGroupStkBal = 0.0;
		double TotalSum = 0.0;
		double dIntRate = 0.0;
		double dSellPrice = 0.0;
		double dBuyPrice = 0.0;
		double dStkBal = 0.0;
		double dBuyProc = 0.0;
		double dStkCost = 0.0;
		double dBuyCost = 0.0;
		double dSellAmt = 0.0;
		double dInvQty = 0.0;
		double dExpSum = 0.0;
		double dRevSum = 0.0;
		double dTotalStkBal = 0.0;
		String sGroupID = "";
		String sGroupName = "";
		String sGroupCatType = "";

		while (cursor.moveToNext())
		{
			// Rows without an SN get a running number continuing from the last real SN. This
			// number is what alBatch and alFiles are matched against.
			String sSN = m_db.get_data(cursor, "SN");
			if (sSN.equals("0") || sSN.equals(""))
				iCounter++;
			else
				iCounter = Integer.parseInt(sSN);

			sCatType = m_db.get_data(cursor, "CAT_TYPE");
			if (m_app_id.equals("APP_ITEM"))
			{
				sCatID = m_db.get_data(cursor, "CAT_ID");
				// m_month_s is 0-based, so 0 reads column BGT_01.
				sItemBgt = m_db.get_data(cursor, "BGT_" + String.format("%02d", m_month_s + 1));
			}
			if (m_app_id.equals("APP_FIELD") || m_app_id.equals("ACM_INFO"))
			{
				sCatID = sSN;
			}
			if (sGroupCatType.equals(""))
			{
				sGroupCatType = sCatType;
			}
			if (sGroupID.equals(""))
			{
				sGroupID = sCatID;
			}
			String sKey_Value = m_db.get_data(cursor, sField_Key);
			if (sGroup_Type.equals("0") && m_app_id.equals("ERM_DATA"))
			{
				sMnyDate = m_db.get_data(cursor, "MNY_DATE");
				if (!sMnyDate.equals("") && !aMnyDate.contains(sMnyDate))
				{
					aMnyDate.add(sMnyDate);
				}
			}
			// Date keys get the weekday appended. Grouping then compares the decorated value,
			// which is consistent for every row of one date.
			if (sField_Key.equals("MNY_DATE") ||
				(((m_app_id.equals("ACM_DATA")) || m_app_id.equals("ERM_ACM")) && sField_Key.equals("V_1")) ||
				(sGroup_Type.equals("D") && (m_app_id.equals("QRY_ANALYSIS") && sField_Key.equals("KEY_1"))))
			{
				sKey_Value += " (" + my.my_week(this, sKey_Value) + ")";
			}

			// Close the previous group when the key changes
			if (!sGroupName.equals(sKey_Value))
			{
				if (lChildren.size() > 0)
				{
					// A group whose first child has an empty SN gets a single placeholder row
					// showing the long-press hint instead of its children.
					if (lChildren.size() > 0 && !lChildren.get(0).get("SN").equals(""))
						m_children.add(lChildren);
					else
					{
						List<Map<String, String>> c2 = new ArrayList<Map<String, String>>();
						Map<String, String> c3 = new HashMap<String, String>();
						c3.put("V_1",  getString(R.string.long_press_menu));
						c3.put("SN", "");
						c2.add(c3);
						m_children.add(c2);
					}

					lChildren = new ArrayList<Map<String, String>>();
					// Guards against closing a group before any header exists, so the get() below
					// cannot hit an empty list.
					if (m_groups.size() == 0) m_groups.add(new HashMap<String, String>());
					Map<String, String> m = m_groups.get(m_groups.size() -1);
					m.put("NAME",  sGroupName);
					if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO") ||
						m_app_id.equals("ACM_DATA") || m_app_id.equals("APP_STOCK") ||
						m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))
						sVal = my.my_num_fmt(dGroupSum);
					if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") ||
						m_app_id.equals("APP_FIELD") || m_app_id.equals("APP_CURY"))
						sVal = sSortData;

					if (m_app_id.equals("APP_ITEM"))
					{
						if (sGroupBgt != null && !sGroupBgt.equals("") && !sGroupBgt.equals("0"))
							sTemp = sGroupName + " (" + getString(R.string.bgt) + ": " + my.my_num_fmt(Double.parseDouble(sGroupBgt)) + ")";
						else sTemp = sGroupName;

						if (sIs_Active.equals("S"))
							sTemp += " " + getString(R.string.suspend);
						m.put("NAME",  sTemp);
					}

					if (sGroup_Type.equals("C") || sGroup_Type.equals("M"))
					{
						if (sGroupBgt != null && !sGroupBgt.equals("") && !sGroupBgt.equals("0"))
						{
							sTemp = sGroupName + " (" + my.my_num_fmt(Double.parseDouble(sGroupBgt)) + ")";
							// The group name is flagged when budget plus the signed group sum
							// drops below zero. For example, a budget of 1000 with a sum of -1200
							// gives -200.
							if ((Double.parseDouble(sGroupBgt) + dGroupSum) < 0)
								sMiscData += "NAME;";
							m.put("NAME",  sTemp);
						}
					}

					// Template "P" blanks every group description.
					if (this.m_template.equals("P")) sVal = "";
					m.put("DESC", sVal);
					// The DATA string lists the keys whose values are negative or over budget, for
					// example "DESC;V_2;".
					if ((sVal) != null && !sVal.equals(""))
					{
						if (Double.parseDouble(sVal.replaceAll(",", "")) < 0)
							sMiscData += "DESC;";
					}
					if (m_app_id.equals("APP_STOCK"))
					{
						sVal += " (" + my.my_num_fmt(dGroupStkBal) + ")";
						m.put("DESC",  sVal);
						if (dGroupStkBal < 0)
							sMiscData += "DESC;";
					}
					m.put("CAT_TYPE", sGroupCatType);
					m.put("SN", sGroupID);
					m.put("DATA", sMiscData);
					sGroupCatType = sCatType;
					dGroupSum = 0.00;
					dGroupStkBal = 0.000000;
				}
			}

			Map<String, String> c2 = new HashMap<String, String>();
			lChildren.add(c2);
			c2.put("SN", sSN);
			c2.put("BGT", "");
			c2.put("BGT_EXP", "");
			c2.put("INV_DETAIL", "");

			if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM"))
			{
				c2.put("MNY_DATE", m_db.get_data(cursor, "MNY_DATE"));
			}

			if (m_app_id.equals("ERM_ACM"))
			{
				sAType = m_db.get_data(cursor, "A_TYPE");
				c2.put("A_TYPE", sAType);
			}

			sMiscData = "";
			// Starts at 1, so the first entry of alFiedsCat is never written into a child row.
			for (int i = 1; i < alFiedsCat.size(); i++)
			{
				String sFields = alFiedsCat.get(i);
				// In QRY_ANALYSIS a spec "FIELD:COLUMN" reads FIELD from the cursor and keeps
				// COLUMN in sTemp for the label lookup below.
				if ((m_app_id.equals("QRY_ANALYSIS") && sFields.contains(":")))
				{
					String[] sAField = sFields.split(":");
					sFields = sAField[0];
					sTemp = sAField[1];
				}
				sVal = m_db.get_data(cursor, sFields);
				if (sVal.equals(" / ") || sVal.equals("/"))
				{
					sVal = "";
				}

				if ("V_1".equals(sFields) && (m_app_id.equals("ERM_DATA") || ((m_app_id.equals("ACM_DATA")) || m_app_id.equals("ERM_ACM"))))
				{
					if (sGroup_Type.equals("0"))
					{
						c2.put("MAP", "F");
						c2.put("BATCH", "F");
						c2.put("IMAGE", "F");
						c2.put("SPLIT", "F");
						c2.put("SPLITED", "F");

						String sMapLat = m_db.get_data(cursor, "MAP_LAT");
						// A latitude that is empty, 0, -1 or -1.0 means no map location.
						if ((sMapLat) != null && !sMapLat.equals("") && !sMapLat.equals("0") && !sMapLat.equals("-1") && !sMapLat.equals("-1.0"))
							c2.put("MAP", "T");

						if (alBatch != null)
						{
							if (alBatch.contains(Integer.toString(iCounter)))
							{
								c2.put("BATCH", "T");
							}
						}

						if (alFiles != null)
						{
							if (alFiles.contains(Integer.toString(iCounter)))
							{
								c2.put("IMAGE", "T");
							}
						}
						String sActive = m_db.get_data(cursor, "IS_ACTIVE");
						if (sActive.equals("I"))
						{
							c2.put("SPLIT", "T");
						}
						if (sActive.equals("L"))
						{
							c2.put("SPLITED", "T");
						}
					}
					else
					{
						c2.put("MAP", "F");
						c2.put("BATCH", "F");
						c2.put("IMAGE", "F");
						c2.put("SPLIT", "F");
						c2.put("SPLITED", "F");
					}
				}

				if (m_app_id.equals("ERM_ACM"))
				{
					if ("V_1".equals(sFields))
					{
						sAccName = m_db.get_data(cursor, "ACC_NAME");
						sInAccName = m_db.get_data(cursor, "IN_ACC_NAME");

						String sDatePrefix = "";
						if (!m_template.equals("P"))
						{
							String sMnyData =  m_db.get_data(cursor, "MNY_DATE");
							sDatePrefix = sMnyData + " (" + my.my_week(this,sMnyData) + ") ";
						}
						if (sAType.equals("ACM_DATA"))
						{
							sVal = sDatePrefix + "<font color=\"#0000ff\">" + this.getString(R.string.acm_data) + "</font>";
						}
						else
						{
							sVal = sDatePrefix + m_db.get_data(cursor, "ACC_NAME");
						}
					}

					if ("V_3".equals(sFields))
					{
						String sTpl = "";
						if (this.m_template.equals("P"))
						{
							sTpl = m_db.get_data(cursor, "TPL_NAME");
							if (!sTpl.equals("")) sTpl = getString(R.string.tpl_name) + ": <font color=\"#0000ff\">" + sTpl + "</font>";
						}

						if (bIsDBAcc)
						{
							// The two balances shown here are whatever the V_2 branch last left in
							// dBeginBal/dEndBal. Whether they include this row's step therefore
							// depends on V_2 coming before V_3 in alFiedsCat.
							String sBal = !sTpl.equals("") ? sTpl + "<br />" : "";
							sBal += getString(R.string.acc_balance) + ": ";
							sBal += my.html_font_info + my.my_num_fmt(dBeginBal) + "</font>";
							sBal += " -> ";
							sBal += my.html_font_info + my.my_num_fmt(dEndBal) + "</font>";
							sVal = sBal + "<br />" + sVal;
						}
						else
						{
							if (sAType.equals("ERM_DATA"))
							{
								if (!sTpl.equals("")) sVal = sTpl + "<br />" + sVal;
							}
							else
							{
								if (m_db.get_data(cursor, "OUT_PRICE").equals(m_db.get_data(cursor, "IN_PRICE")))
									sVal = sAccName + " -> " + sInAccName;
							}
						}

						if (sAType.equals("ERM_DATA"))
						{
							String sTemp2 = m_db.get_data(cursor, "MNY_PLACE");
							String sTemp3 = m_db.get_data(cursor, "MNY_STORE");
							int iLen = sTemp2.length() + sTemp3.length();

							// Place and store are joined with " / " when their lengths sum to 15
							// or less, otherwise with a line break. For example, 6 + 5 = 11 gives
							// " / ".
							if (!sVal.equals("") && (!sTemp2.equals("") && !sTemp3.equals("")))
								sVal += "<br />";
							if (!sTemp2.equals(""))
							{
								sVal += sTemp2.replaceAll("\n", "<br />");
							}
							if (!sTemp3.equals(""))
							{
								if (!sTemp2.equals(""))
								{
									if (iLen > 15)
										sVal += "<br />";
									else
										sVal += " / ";
								}
								sVal += sTemp3.replaceAll("\n", "<br />");
							}
						}
						else
						{
							String sTemp2 = m_db.get_data(cursor, "OUT_PRICE");
							String sTemp3 = m_db.get_data(cursor, "IN_PRICE");
							if (!sTemp2.equals(sTemp3))
							{
								sVal += "<br />" + getString(R.string.price) + ": " + sTemp2 + " -> " + sTemp3;
							}
						}
					}

					if ("V_4".equals(sFields))
					{
						String sTemp2 = m_db.get_data(cursor, "MNY_DESC");
						sVal = sTemp2.replaceAll("\n", "<br />");
					}

					if ("V_5".equals(sFields))
					{
						if (sAType.equals("ACM_DATA"))
						{
							String sStatus =  m_db.get_data(cursor, "INV_STATUS");

							if (sStatus.equals("0") || sStatus.equals("1"))
							{
								sVal = getString(R.string.inv_no)+ ": " + m_db.get_data(cursor, "STK_NAME") + " " + "(" + m_db.get_data(cursor, "INV_NO") + ")";
								sVal += "<br />" + getString(R.string.inv_buy_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
								sVal += "<br />" + getString(R.string.inv_qty) + ": " + m_db.get_data(cursor, "INV_QTY");
							}
							String sMnyData = m_db.get_data(cursor, "MNY_INTEREST");
							if (!sMnyData.equals("") && !sMnyData.equals("0"))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal += getString(R.string.mny_interest) + ":" + " <font color=\"#0000ff\">" + sMnyData + "</font>";
							}
						}
						else
						{
							String sMnyData = m_db.get_data(cursor, "MNY_INVOICE");
							if (!sMnyData.equals(""))
							{
								String sTemp2 = m_db.get_data(cursor, "INV_RAW");
								if (!sTemp2.equals(""))
									sVal = getString(R.string.invoice) + ": <font color=\"#ff0000\">";
								else
									sVal = getString(R.string.invoice) + ": <font color=\"#0000ff\">";
								sVal += sMnyData + "</font>";
							}

							String sInvDetail = m_db.get_data(cursor, "INV_DETAIL");
							if (!sInvDetail.equals(""))
							{
								sVal += disp_inv_detail(sInvDetail);
								c2.put("INV_DETAIL", sInvDetail);
							}
						}

						// dExRate is the value left by the last V_2 conversion, so this only
						// reflects the current row when V_2 precedes V_5.
						if (m_is_show_rate && dExRate != 1.0000)
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal +=  getString(R.string.ex_rate) + ":" + " ";
							sVal += "<font color=\"#0000ff\">" + my.my_rate_fmt(dExRate) + "</font>";
						}

						if (m_is_project)
						{
							String sMnyData = m_db.get_data(cursor, "PROJECT");
							if (!sMnyData.equals(""))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal +=  getString(R.string.project) + ": ";
								sVal += "<font color=\"#0000ff\">" + sMnyData + "</font>";
							}
						}
					}

					if ("V_6".equals(sFields))
					{
						sVal = get_query_app_fields(cursor);
					}
				}

				if ((sGroup_Type.equals("0") && m_app_id.equals("ERM_DATA")))
				{
					if ("V_1".equals(sFields) && this.m_template.equals("T"))
					{
						String sMnyData =  m_db.get_data(cursor, "MNY_DATE");
						sVal = sMnyData + " (" + my.my_week(this,sMnyData) + ") " + m_db.get_data(cursor, "ACC_NAME");
					}

					if ("V_3".equals(sFields))
					{
						String sTemp2 = m_db.get_data(cursor, "MNY_PLACE");
						String sTemp3 = m_db.get_data(cursor, "MNY_STORE");
						int iLen = sTemp2.length() + sTemp3.length();

						if (this.m_template.equals("T"))
							sVal = m_db.get_data(cursor, "C_NAME") + " / " + m_db.get_data(cursor, "I_NAME");
						else sVal = "";
						if (m_template.equals("T") && (!sTemp2.equals("") || !sTemp3.equals("")))
							sVal += "<br />";

						if (!sTemp2.equals(""))
						{
							sVal += sTemp2.replaceAll("\n", "<br />");
						}
						if (!sTemp3.equals(""))
						{
							if (!sTemp2.equals(""))
							{
								if (iLen > 15)
									sVal += "<br />";
								else
									sVal += " / ";
							}
							sVal += sTemp3.replaceAll("\n", "<br />");
						}
					}

					if ("V_4".equals(sFields))
					{
						sVal = sVal.replaceAll("\n", "<br />");
					}

					if ("V_5".equals(sFields))
					{
						if (!sVal.equals(""))
						{
							String sTemp2 = m_db.get_data(cursor, "INV_RAW");
							if (!sTemp2.equals(""))
								sVal = getString(R.string.invoice) + ": <font color=\"#ff0000\">";
							else
								sVal = getString(R.string.invoice) + ": <font color=\"#0000ff\">";
							sVal += m_db.get_data(cursor, "MNY_INVOICE") + "</font>";
						}

						String sInvDetail = m_db.get_data(cursor, "INV_DETAIL");
						if (!sInvDetail.equals(""))
						{
							sVal += disp_inv_detail(sInvDetail);
							c2.put("INV_DETAIL", sInvDetail);
						}

						if (m_is_show_rate && dExRate != 1.0000)
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal +=  getString(R.string.ex_rate) + ":" + " ";
							sVal += "<font color=\"#0000ff\">" + my.my_rate_fmt(dExRate) + "</font>";
						}

						if (m_is_project)
						{
							String sMnyData = m_db.get_data(cursor, "PROJECT");
							if (!sMnyData.equals(""))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal +=  getString(R.string.project) + ": ";
								sVal += "<font color=\"#0000ff\">" + sMnyData + "</font>";
							}
						}
					}

					if ("V_6".equals(sFields) && this.m_qry_full.equals("T"))
					{
						sVal = get_query_app_fields(cursor);
					}
				}

				if (!sGroup_Type.equals("0"))
				{	// summary view
					// Empty KEY fields are skipped, so the child map has no entry for them at all.
					if (sFields.startsWith("KEY") && sVal.equals(""))
					{
						continue;
					}

					if (m_app_id.equals("QRY_ANALYSIS"))
					{
						if (sFields.startsWith("V_"))
						{
							// V_00 carries the row price into the group and totals and is not
							// stored as a child field.
							if ("V_00".equals(sFields))
							{
								String sPrice = m_db.get_data(cursor, "MNY_PRICE");
								if (sPrice == null || sPrice.equals("")) sPrice = "0";
								dGroupSum = Double.parseDouble(sPrice);

								TotalSum += dGroupSum;
								if  (m_db.get_data(cursor, "CAT_TYPE").equals("0"))
									dExpSum += dGroupSum;
								else dRevSum += dGroupSum;

								continue;
							}

							sVal = my.get_map_val($app_fields, sTemp, "");
							if (sVal.equals("")) continue;
							sVal = sVal + ": " + "<font color=\"#0000ff\">" + String.format("%.2f", Double.parseDouble(my.my_price(m_db.get_data(cursor, sTemp))))  + "</font>";
						}
					}
					else
					{
						double dLastSum;
						if (sFields.startsWith("V_") && (!sVal.equals("")))
						{
							dLastSum = Double.parseDouble(sVal);
							if ("V_1".equals(sFields)) dRevSum += dLastSum;
							if ("V_2".equals(sFields)) dExpSum += dLastSum;

							// Balance is revenue minus expense. Empty values count as 0, for
							// example 300 - 120 = 180.
							if ("V_3".equals(sFields))
							{
								String sRev = my.my_price(m_db.get_data(cursor, "V_1"));
								String sExp = my.my_price(m_db.get_data(cursor, "V_2"));
								if (sRev.equals("") || sRev == null) sRev = "0";
								if (sExp.equals("") || sExp == null) sExp = "0";
								dLastSum = Double.parseDouble(sRev) - Double.parseDouble(sExp);

								dGroupSum += dLastSum;
								TotalSum += dGroupSum;
								sVal = my.my_num_fmt(dLastSum);
							}
						}
						else 	dLastSum = 0.0;

						if ("V_1".equals(sFields))
						{
							sVal = getString(R.string.revenue);
						}

						if ("V_2".equals(sFields))
						{
							sVal = getString(R.string.expense);
						}

						if ("V_3".equals(sFields))
						{
							sVal = getString(R.string.balance);
						}

						if ("V_4".equals(sFields) && (sGroup_Type.equals("M") || sGroup_Type.equals("C")))
						{
							String sBgtKey = "";
							if (sGroup_Type.equals("C"))
							{
								sBgtKey = m_db.get_data(cursor, "CAT_ID");
							}
							if (sGroup_Type.equals("M"))
							{
								sBgtKey = m_db.get_data(cursor, "KEY_1");
								if (sBgtKey.length() >= 7)
								sBgtKey = sBgtKey.substring(5, 7);
							}

							// Month summaries look up the budget by characters 5 and 6 of KEY_1,
							// the month in a "yyyy-MM..." key. Category summaries look it up by
							// CAT_ID.
							sItemBgt = $budget.get(sBgtKey);
							if (sItemBgt != null && !sItemBgt.equals("") && !sItemBgt.equals("0"))
							{
								String sExp = m_db.get_data(cursor, "V_2");
								// The budget field is flagged when expense exceeds the budget.
								if (Double.parseDouble(sItemBgt) - Double.parseDouble(my.my_price(sExp)) < 0)
									sMiscData += sFields + ";";
								c2.put("BGT", sItemBgt);
								c2.put("BGT_EXP", sExp);
							}
							else
							{
								c2.put("BGT", "");
								c2.put("BGT_EXP", "");
							}
							sVal = "";
						}
						else if ("V_4".equals(sFields))
						{
							sVal = "";
						}
						else if (!sVal.equals(""))
						{
							sVal = sVal + ": " + my.my_num_fmt(dLastSum);
						}
					}
				}
				else if ("V_2".equals(sFields) && (m_app_id.equals("ERM_DATA") || ((m_app_id.equals("ACM_INFO") || m_app_id.equals("ACM_DATA")) || m_app_id.equals("ERM_ACM"))))
				{	// detail view, amount field
					if (sVal.equals(""))
						sVal = "0";
					double dLastSum = Double.parseDouble(sVal.replace(",", ""));
					sVal = my.my_num_fmt(dLastSum);
					// Expense rows (CAT_TYPE "0") are shown and summed as negative. Both the
					// formatted text and the number are flipped. "0" is skipped so it never reads
					// "-0".
					if ("0".equals(sCatType) &&
						((m_app_id.equals("ERM_DATA") ||
						  ((m_app_id.equals("ERM_ACM") && sAType.equals("ERM_DATA"))))))
					{
						if (!sVal.equals("0"))
						{
							// The flip works on the formatted string, for example "1,234" becomes
							// "-1,234" and "-80" becomes "80".
							if (sVal.substring(0,1).equals("-"))
								sVal = sVal.substring(1);
							else
								sVal = "-" + sVal;

							dLastSum *= -1;
						}
					}
					// ACM_DATA, and ACM_INFO rows whose IS_COUNT is not "T", add the raw amount to
					// the group only. They get no currency conversion and do not reach TotalSum or
					// the revenue/expense sums.
					if (!(m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") ||
						(m_app_id.equals("ACM_INFO") && m_db.get_data(cursor, "IS_COUNT").equals("T"))))
					{
						dGroupSum += dLastSum;
					}
					else
					{
						if (m_app_id.equals("ACM_INFO"))
						{
							dGroupSum += dLastSum;
						}
						String sAccRate = my.get_map_val($rate, m_db.get_data(cursor, "ACC_CURY"), "0");
						double dRate;
						if (sAccRate.equals("")) dRate = 1.0;
						else dRate = Double.parseDouble(sAccRate);

						if (!bUseFuncCury)
						{
							// The row amount is converted from the account currency to the
							// selected one. For example, an account rate of 30 and a selected rate
							// of 1 give dExRate 30, so 100 becomes 3000.
							dExRate = dRate / dCuryRate;
						}
						else
						{
							// When the selected currency is the functional currency, the rate
							// stored on the record is used instead of the rate table. An empty
							// value counts as 1.0.
							String sRate = m_db.get_data(cursor, "EX_RATE");
							if (sRate == null || sRate.equals("")) sRate = "1.0";
							dExRate = Double.parseDouble(sRate);
						}
						dLastSum = dLastSum * dExRate;
						if (m_app_id.equals("ERM_ACM") && sAType.equals("ERM_DATA"))
						{
							dGroupSum += dLastSum;
						}
						boolean bIsAddSum;

						if (m_app_id.equals("ERM_DATA"))
						{
							if (m_show_is_count || m_db.get_data(cursor, "IS_COUNT").equals("T"))
							{
								dGroupSum += dLastSum;
								TotalSum += dLastSum;
								bIsAddSum = true;
							}
							else bIsAddSum = false;
						}
						else if (m_app_id.equals("ERM_ACM"))
						{
							if (sAType.equals("ERM_DATA"))
							{
								TotalSum += dLastSum;
								bIsAddSum = true;
							}
							else bIsAddSum = false;

							if (bIsDBAcc)
							{
								// Walk the account balance back to the state before this record
								if (sAType.equals("ACM_DATA"))
								{
									double dAccSrc = Double.parseDouble(my.my_price(m_db.get_data(cursor, "OUT_PRICE")));
									double dAccDes = Double.parseDouble(my.my_price(m_db.get_data(cursor, "IN_PRICE")));
									String sAccSrcID = m_db.get_data(cursor, "ACC_ID_SRC");
									String sAccDesID = m_db.get_data(cursor, "ACC_ID_DES");
									Double dBal;
									if (sAccID.equals(sAccSrcID)) dBal = dBeginBal + dAccSrc;
									else dBal = dBeginBal;
									if (sAccID.equals(sAccDesID)) dBal = dBal - dAccDes;
									dEndBal = dBeginBal;
									dBeginBal = dBal;
								}
								else
								{
									// For an income/expense row, dLastSum is already signed, with
									// expenses negative after the flip above. So an expense of -50
									// against a balance of 500 gives 550 before. IS_ACTIVE "I"
									// rows add it back and leave the balance unchanged.
									Double dBal = dBeginBal - dLastSum;
									if (m_db.get_data(cursor, "IS_ACTIVE").equals("I"))
										dBal = dBal + dLastSum;
									dEndBal = dBeginBal;
									dBeginBal = dBal;
								}
							}
						}
						else
						{
							TotalSum += dLastSum;
							bIsAddSum = true;
						}

						// dRevSum collects positive amounts and dExpSum negative ones, so dExpSum
						// is zero or below.
						if (bIsAddSum)
						{
							if (dLastSum > 0) dRevSum += dLastSum;
							else dExpSum += dLastSum;
						}

						// The converted amount is appended in brackets only when the account
						// currency rate differs from the selected one.
						if (dCuryRate != dRate)
						{
							sVal = sVal + " (" + my.my_num_fmt(dLastSum) + ")";
						}
					}
					// Split rows (IS_ACTIVE "I") are taken back out of the group, total and
					// revenue/expense sums when split display is on.
					if (m_is_show_split && m_db.get_data(cursor, "IS_ACTIVE").equals("I"))
					{
						dGroupSum -= dLastSum;
						TotalSum -= dLastSum;

						if (dLastSum > 0)
						{
							dRevSum -= dLastSum;
						}
						else dExpSum -= dLastSum;
					}

					if (dLastSum < 0)
					{
						sMiscData += sFields + ";";
					}
				}

				if (m_app_id.equals("APP_CURY"))
				{
					// Currency values are shown relative to the selected currency. For example, 30
					// over a selected rate of 1 gives "1 X = 30 Y".
					double dCuryVal = Double.parseDouble(m_db.get_data(cursor, "V_2").replace(",", "")) / dCuryRate;
					if ("V_2".equals(sFields))
					{
						dGroupSum = dCuryVal;
						sVal = my.my_rate_fmt(dCuryVal);
					}

					if ("V_3".equals(sFields))
					{
						String sCuryName = "1 " + m_db.get_data(cursor, "CURY_NAME") + " = ";
						sVal = sCuryName + my.my_rate_fmt(dCuryVal) + " " + my.get_ctrl_val(spCury, "", (String[][]) null);
					}

					if ("V_4".equals(sFields))
					{
						sVal = getString(R.string.data_time)+ ": " + m_db.get_data(cursor, "DATA_TIME");
					}
				}

				if (m_app_id.equals("APP_STOCK"))
				{
					// V_1 fills dBuyPrice, dSellPrice, dStkCost and the related fields that V_2 to
					// V_6 of the same row read. It must be handled first.
					if ("V_1".equals(sFields))
					{
						String sInvType = m_db.get_data(cursor, "INV_TYPE");
						sInvStatus = m_db.get_data(cursor, "INV_STATUS");
						String sInvPrice = my.my_price(m_db.get_data(cursor, "INV_PRICE"));
						sInvQty = my.my_price(m_db.get_data(cursor, "INV_QTY"));
						dInvQty = Double.parseDouble(sInvQty);
						dSellPrice = Double.parseDouble(sInvPrice);

						// For a sold lot, the price, fee and buy date come from the buy record
						// referenced by INV_RSN. The selling price is this row's INV_PRICE.
						if (sInvStatus.equals(my.INV_STATUS_SELL))
						{
							// Sold: buy price, date and fee come from the originating buy record
							String sInvRsn = m_db.get_data(cursor, "INV_RSN");
							String sPriceSql = "select INV_PRICE from ACM_DATA where sn = '" + sInvRsn +"' ";
							dBuyPrice = Double.parseDouble(my.my_price(m_db.get_sql_val(sPriceSql)));

							sMnyDate = m_db.get_sql_val("select substr(MNY_DATE, 1, 10) from ACM_DATA where sn = '" + sInvRsn +"' ");
							sMnyDate2 = m_db.get_data(cursor, "MNY_DATE").substring(0, 10);

							sTemp = "select MNY_PROC from ACM_DATA where sn = '" + sInvRsn +"' ";
							dBuyProc = Double.parseDouble(my.my_price(m_db.get_sql_val(sTemp)));
						}
						else
						{
							// For a lot still held, the stored price is the buy price, the market
							// price stands in as the selling price, and today is used as the end
							// date.
							sMnyDate = m_db.get_data(cursor, "MNY_DATE").substring(0, 10);
							sMnyDate2 = my.my_date_cur();
							double dMktPrice = Double.parseDouble(my.my_price(m_db.get_data(cursor, "MKT_PRICE")));
							dBuyProc = Double.parseDouble(my.my_price(m_db.get_data(cursor, "MNY_PROC")));
							dBuyPrice = dSellPrice;
							dSellPrice = dMktPrice;
						}

						double dPer = Double.parseDouble(my.my_price(m_db.get_data(cursor, "INV_PER")));

						if (sInvType.equals("N"))	dIntRate = 0.0;
						// The rates in the stock settings are percentages, for example 6.5 becomes
						// 0.065. $stk_rate is loaded only for APP_STOCK, ACM_DATA and ERM_ACM.
						if (sInvType.equals("F"))	dIntRate = $stk_rate.get("fin_int").doubleValue() / 100.0;
						if (sInvType.equals("S"))	dIntRate = $stk_rate.get("sl_int").doubleValue() / 100.0;

						double dProc;
						if (sInvStatus.equals(my.INV_STATUS_SELL))
						{
							dProc = dBuyProc + Double.parseDouble(my.my_price(m_db.get_data(cursor, "MNY_PROC")));
						}
						else
						{
							// An unsold lot has no selling fee yet, so one is estimated from the
							// current market value.
							dProc = dBuyProc + my.cal_stock_proc(dSellPrice * dInvQty, false);
						}

						double dBuyAmt = dBuyPrice * dInvQty;
						// Interest accrues only on the borrowed part of the purchase, (1 - dPer)
						// of the buy amount, between the buy date and the sell date (or today).
						dStkCost = dProc + my.cal_stock_int((1.0 - dPer) * dBuyAmt, dIntRate, sMnyDate, sMnyDate2);

						// Short selling fee
						if (sInvType.equals("S"))
							dStkCost += (int) dBuyPrice * dInvQty * 0.0008;

						// These lines reduce to dStkBal = (dSellPrice - dBuyPrice) * dInvQty -
						// dStkCost. For example, 110 vs 100 on 1000 shares with 500 in costs gives
						// 9500.
						double dOwnAmt = dBuyAmt * dPer;
						dBuyCost = dOwnAmt + dBuyProc;
						dSellAmt = (dSellPrice - dBuyPrice) * dInvQty + dOwnAmt - dStkCost + dBuyProc;
						dStkBal = dSellAmt - dBuyCost;

						if (sInvType.equals("N")) sVal += " " + getString(R.string.stk_normal);
						if (sInvType.equals("F")) sVal += " " + getString(R.string.stk_fin) + " " + 100.0 * dPer + "%";
						if (sInvType.equals("S")) sVal += " " + getString(R.string.stk_sl) + " " + dPer * 100.0 + "%";
					}

					if ("V_2".equals(sFields))
					{
						TotalSum += dSellAmt;
						dGroupSum += dSellAmt;
						dRevSum += dSellAmt;
						dExpSum += dBuyCost;

						sVal = getString(R.string.inv_sell_price) + ": " + my.my_num_fmt(dSellAmt);
					}

					if ("V_3".equals(sFields))
					{
						String sLabel;
						if (sInvStatus.equals(my.INV_STATUS_ONHAND))
							sLabel = getString(R.string.inv_mkt_price);
						else sLabel = getString(R.string.inv_pay_price);
						sLabel += "/" + getString(R.string.inv_buy_price);
						sVal = sLabel + ": " + dSellPrice + "/" +  dBuyPrice + " " + "(" + my.my_num_fmt(dSellPrice - dBuyPrice) + ")";
					}

					if ("V_4".equals(sFields))
					{
						sVal = getString(R.string.inv_qty)+ ": " + sInvQty
								+ " " + getString(R.string.inv_balance) + ": " + my.my_num_fmt(dStkBal);

						double dBuyAmt = dBuyPrice * dInvQty;
						// Skipped when nothing was bought, to avoid dividing by zero. The
						// percentage is relative to buy amount plus buy fee.
						if (dBuyAmt != 0)
							sVal +=	" (" + (my.math_round(100.0 * dStkBal / (dBuyAmt + dBuyProc), 2)) + "%" + ")";

						dGroupStkBal += dStkBal;
						dTotalStkBal += dStkBal;
						sMiscData = dStkBal < 0 ? sMiscData + sFields + ";" : sMiscData;
					}

					if ("V_5".equals(sFields))
					{
						sVal = "";
						sVal +=  getString(R.string.inv_buy) + ": " + sMnyDate;
						sVal +=  " " + getString(R.string.inv_price) + ": " + "<font color=\"#0000ff\">" + dBuyPrice + "</font>";
						sVal +=	" " + getString(R.string.mny_proc) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dBuyProc)	+ "</font>";

						if (sInvStatus.equals(my.INV_STATUS_SELL))
						{
							sVal += "<br />" + getString(R.string.inv_sell) + ": " + "<font color=\"#0000ff\">" + sMnyDate2 + "</font>";
							sVal +=  " " + getString(R.string.inv_price) + ": " + "<font color=\"#0000ff\">" + dSellPrice + "</font>";
							sVal +=  " " + getString(R.string.mny_proc) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dStkCost - dBuyProc)+ "</font>";
						}
					}

					if ("V_6".equals(sFields))
					{
						sVal =  getString(R.string.inv_buy_cost) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dBuyCost) + "</font>";
						sVal +=  " " + getString(R.string.inv_sell_price) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dSellAmt) + "</font>";
					}
				}

				if (m_app_id.equals("ACM_INFO"))
				{
					if ("V_1".equals(sFields))
					{
						sVal = m_db.get_data(cursor, "ACC_TYPE_NAME");
						if (m_db.get_data(cursor, "IS_ACTIVE").equals("S"))	sVal += " " + "(" + "<font color=\"#0000ff\">" + getString(R.string.suspend) + "</font>" + ")";
					}
					else if ("V_3".equals(sFields))
					{
						if (m_is_project)
						{
							if (!sVal.equals(""))
							{
								sVal =  getString(R.string.project) + ": " + "<font color=\"#0000ff\">" + sVal + "</font>";
							}
						}
						else sVal = "";
					}
					else if ("V_4".equals(sFields))
					{
						String sAccCury = m_db.get_data(cursor, "ACC_CURY");

						sTemp = m_db.get_data(cursor, "BANK_MNY");
						double dBankMoney;
						if (sTemp.equals(""))
							dBankMoney = 0;
						else dBankMoney = Double.parseDouble(sTemp);

						String sCuryMap = my.get_map_val($rate, sAccCury, "0");
						double dCuryVal;
						if (sCuryMap.equals("")) dCuryVal = 0;
						else dCuryVal = Double.parseDouble(sCuryMap);

						// The bank balance is converted into the selected currency. For example,
						// 1000 at rate 30 over a selected rate of 1 gives 30000. An unknown
						// currency yields 0.
						double dBankVal = dBankMoney * dCuryVal / dCuryRate;
						sVal = my.get_map_val($rate, sCury_Code + ".NAME", "") + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dBankVal) + "</font>";
					}
					else if ("V_5".equals(sFields))
					{
						if (m_sum_price)
						{
							sVal = get_qry_sum_price(sSN);
						}
						else sVal = "";
						if (m_cutdate)
						{
							String sCutdate = get_qry_cutdate(sSN, cursor, c);
							if (!sVal.equals("")) sVal += "<br />";
							sVal  += sCutdate;
						}
						sTemp = m_db.get_data(cursor, "ACC_DESC");
						if (!sTemp.equals(""))
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal  += sTemp;
						}
					}
					else if ("V_6".equals(sFields))
					{
						sTemp = my.my_price(m_db.get_data(cursor, "BANK_MNY_ALERT"));
						if (!(sTemp == null || sTemp.equals("0") || sTemp.equals("")))
						{
							double dAlert = Double.parseDouble(sTemp);
							sTemp = my.my_price(m_db.get_data(cursor, "BANK_MNY"));
							double dBankMny = Double.parseDouble(sTemp);

							// Below the alert level, the shortfall is shown as a negative
							// difference and the field is flagged.
							if (dBankMny < dAlert)
							{
								sVal  = getString(R.string.bank_mny_alert) + ": " + my.my_num_fmt(dAlert);
								sVal += " " + "(" + my.my_num_fmt(dBankMny - dAlert) + ")";
								sMiscData = sMiscData + sFields + ";";
							}
							else
							{
								sVal = "";
							}
						}
						else sVal = "";
					}
				}

				if (m_app_id.equals("ACM_DATA"))
				{
					if ("V_1".equals(sFields))
					{
						sVal = m_db.get_data(cursor, "V_3");
						sAccName = m_db.get_data(cursor, "ACC_NAME");
						sInAccName = m_db.get_data(cursor, "IN_ACC_NAME");
						if (m_db.get_data(cursor, "OUT_PRICE").equals(m_db.get_data(cursor, "IN_PRICE")))
							sVal = sAccName + " -> " + sInAccName;
					}
					if ("V_3".equals(sFields))
					{
						sVal = "";
					}
					if ("V_4".equals(sFields))
					{
						String sTemp2 = m_db.get_data(cursor, "OUT_PRICE");
						String sTemp3 = m_db.get_data(cursor, "IN_PRICE");
						String sTemp4 = m_db.get_data(cursor, "MNY_DESC");
						if (!sTemp2.equals(sTemp3))
						{
							sVal += getString(R.string.price) + ": " + sTemp2 + " -> " + sTemp3;
						}

						if (!sTemp4.equals(""))
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal += sTemp4.replaceAll("\n", "<br />");
						}
					}
					if ("V_5".equals(sFields))
					{
						if (m_is_show_rate)
						{
							String sTemp2 = m_db.get_data(cursor, "EX_RATE");
							// Only the exact text "1" is hidden. Any other stored rate is shown.
							if (!sTemp2.equals("1"))
							{
								sVal = getString(R.string.ex_rate) + ": ";
								sVal +=  "<font color=\"#0000ff\">" + sTemp2 + "</font>";
							}
						}
						if (m_is_project)
						{
							String sProject = m_db.get_data(cursor, "PROJECT");
							if (!sProject.equals(""))
							{
								if (!sVal.equals("")) sVal += "<br />";
								sVal +=  getString(R.string.project) + ": ";
								sVal += "<font color=\"#0000ff\">" + sProject + "</font>";
							}
						}
						String sMnyData = m_db.get_data(cursor, "MNY_INTEREST");
						if (!sMnyData.equals("") && !sMnyData.equals("0"))
						{
							if (!sVal.equals("")) sVal += "<br />";
							sVal += getString(R.string.mny_interest) + ":" + " <font color=\"#0000ff\">" + sMnyData + "</font>";
						}
					}
					if ("V_6".equals(sFields))
					{
						sInvStatus = m_db.get_data(cursor, "INV_STATUS");
						String sMnyData = m_db.get_data(cursor, "INV_NO");
						// INV_STATUS "-1" means the record has no stock part, so no stock label is
						// shown.
						if (!sInvStatus.equals("-1")) sVal = getString(R.string.stock);
						if (sInvStatus.equals(my.INV_STATUS_ONHAND)) 	sVal += "(" + getString(R.string.inv_in_stock) + "): ";
						if (sInvStatus.equals(my.INV_STATUS_COMPLETE))	sVal += "(" + getString(R.string.inv_complete) + "): ";
						if (sInvStatus.equals(my.INV_STATUS_SELL)) sVal += "(" + getString(R.string.inv_sell) + "): ";

						if (!sMnyData.equals(""))
						{
							Map<String, String> stk = my.get_stock_info(sMnyData);
							if (stk != null)
							{
								String sInvType = m_db.get_data(cursor, "INV_TYPE");
								if (sInvType.equals("N")) sInvType = getString(R.string.stk_normal);
								else if (sInvType.equals("F")) sInvType = getString(R.string.stk_fin);
								else if (sInvType.equals("S")) sInvType = getString(R.string.stk_sl);
								sMnyData = stk.get("inv_name") + " (" + stk.get("inv_no") + ") "  + sInvType;
							}

							String sTemp2 = "";
							String sTemp3 = "";

							if (sInvStatus.equals(my.INV_STATUS_ONHAND))
							{
								sTemp2 = getString(R.string.inv_buy_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
								sTemp3 = getString(R.string.inv_mkt_price) + ": ";
								if (stk != null) sTemp3 = stk.get("inv_price");
							}

							if (sInvStatus.equals(my.INV_STATUS_SELL))
							{
								String sPriceSql = "select INV_PRICE from ACM_DATA where sn = '" + m_db.get_data(cursor, "INV_RSN") + "' ";
								sTemp = my.my_price(m_db.get_sql_val(sPriceSql));
								sTemp2 = getString(R.string.inv_buy_price) + ": " + sTemp;
								sTemp3 = getString(R.string.inv_pay_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
							}

							if (sInvStatus.equals(my.INV_STATUS_COMPLETE))
							{
								String sPriceSql = "select INV_PRICE from ACM_DATA where inv_rsn = '" + m_db.get_data(cursor, "SN") + "' ";
								sTemp = my.my_price(m_db.get_sql_val(sPriceSql));
								sTemp2 = getString(R.string.inv_buy_price) + ": " + m_db.get_data(cursor, "INV_PRICE");
								sTemp3 = getString(R.string.inv_pay_price) + ": " + sTemp;
							}

							sVal += sMnyData + "<br />" + sTemp2 + " " + sTemp3;
							sVal += " " + getString(R.string.inv_qty) + ": " + m_db.get_data(cursor, "INV_QTY");
						}
					}
				}

				if (m_app_id.equals("APP_MAP"))
				{
					sVal = disp_app_map(cursor, sFields);
				}

				if (m_app_id.equals("APP_FIELD"))
				{
					sVal = disp_app_fiield(cursor, sFields);
				}

				if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM"))
				{
					if ("V_2".equals(sFields))
						sVal = m_db.get_data(cursor, "X_ORDER");
				}

				c2.put(sFields, sVal);
			}
			c2.put("DATA", sMiscData);

			if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD"))
				sSortData = m_db.get_data(cursor, "I_ORDER");

			if (m_app_id.equals("APP_CURY"))
				sSortData = my.my_rate_fmt(dGroupSum);

			// The header created here is provisional. Its DESC holds only the sum so far,
			// including this row, and is rewritten when the group closes or after the loop.
			if (!sGroupName.equals(sKey_Value))
			{// a new group starts with this row
				Map<String, String> m = new HashMap<String, String>();
				if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO") ||
					m_app_id.equals("ACM_DATA") || m_app_id.equals("APP_STOCK") ||
					m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))
					sVal = my.my_num_fmt(dGroupSum);

				if (m_app_id.equals("APP_CAT") || m_app_id.equals("APP_ITEM") ||
					m_app_id.equals("APP_FIELD") || m_app_id.equals("APP_CURY"))
					sVal = sSortData;

				m.put("KEY", sField_Key);

				sIs_Active = m_db.get_data(cursor, "IS_ACTIVE");
				sTemp = m_db.get_data(cursor, sField_Key);
				m.put("VAL",  sTemp);
				m.put("NAME",  sTemp);

				if (this.m_template.equals("P")) sVal = "";
				m.put("DESC", sVal);

				if ((sVal) != null && !sVal.equals(""))
				{
					double dDesc;
					if (my.is_number(sVal))
						dDesc = Double.parseDouble(my.my_price(sVal));
					else dDesc = 0;

					if (dDesc < 0)
						sMiscData += "DESC;";
				}

				if (m_app_id.equals("APP_STOCK"))
				{
					sVal += " (" + my.my_num_fmt(dGroupStkBal) + ")";
					m.put("DESC",  sVal);

					if (dGroupStkBal < 0)
						sMiscData += "DESC;";
				}

				m.put("CAT_TYPE", sCatType);
				m.put("DATA", sMiscData);

				if (m_app_id.equals("ERM_DATA"))
				{
					m.put("MNY_DATE", m_db.get_data(cursor, "MNY_DATE"));
				}
				// sItemBgt was just set by this row's field loop, so the group's budget and SN
				// come from its first row.
				if (m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD") || m_app_id.equals("ACM_INFO") || sGroup_Type.equals("C") || sGroup_Type.equals("M"))
				{
					m.put("SN", sCatID);
					sGroupID = sCatID;
					sGroupBgt = sItemBgt;
				}

				m_groups.add(m);

				sGroupName = sKey_Value;
			}
		}

		// The last group is never closed inside the loop, so it is finished here, but only when
		// the cursor returned rows.
		if (cursor.getCount() > 0)
		{
			if (lChildren.size() > 0 && !lChildren.get(0).get("SN").equals(""))
				m_children.add(lChildren);
			else
			{
				List<Map<String, String>> c2 = new ArrayList<Map<String, String>>();
				Map<String, String> c3 = new HashMap<String, String>();
				c3.put("V_1",  getString(R.string.long_press_menu));
				c3.put("SN", "");
				c3.put("DATA", sMiscData);
				c2.add(c3);
				m_children.add(c2);
			}

			if (m_groups.size() == 0) m_groups.add(new HashMap<String, String>());
			Map<String, String> m = m_groups.get(m_groups.size() -1);
			if (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO") ||
				m_app_id.equals("ACM_DATA") || m_app_id.equals("APP_STOCK") ||
				m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))
			{
				sVal = my.my_num_fmt(dGroupSum);
			}

			// Sort-ordered apps keep I_ORDER as the group description. The others show the
			// formatted group sum.
			if (!m_app_id.equals("APP_CAT") && !m_app_id.equals("APP_ITEM") &&
				!m_app_id.equals("APP_FIELD"))
				sSortData = sVal;

			m.put("NAME",  sGroupName);
			//Budget
			if (sGroup_Type.equals("C") || sGroup_Type.equals("M"))
			{
				if (sGroupBgt != null && !sGroupBgt.equals("") && !sGroupBgt.equals("0"))
				{
					String sBgt = my.my_price(sGroupBgt);
					String sName = sGroupName + " (" + my.my_num_fmt(Double.parseDouble(sBgt)) + ")";
					if ((Double.parseDouble(sBgt) + dGroupSum) < 0)
						sMiscData += "NAME;";
					m.put("NAME",  sName);
				}
			}

			if (this.m_template.equals("P")) sSortData = "";
			m.put("DESC", sSortData);
			if ((sSortData) != null && !sSortData.equals(""))
			{
				if (Double.parseDouble(my.my_price(sSortData)) < 0)
					sMiscData += "DESC;";
			}
			if (m_app_id.equals("APP_STOCK"))
			{
				m.put("DESC",  sSortData + " (" + my.my_num_fmt(dGroupStkBal) + ")");

				if (dGroupStkBal < 0)
					sMiscData += "DESC;";
			}

			m.put("CAT_TYPE", sCatType);
			m.put("DATA", sMiscData);
			if (m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_FIELD") || m_app_id.equals("ACM_INFO"))
			{
				m.put("SN", sCatID);
			}
		}
		else if (m_style.equals("0") && m_app_id.equals("APP_ITEM"))
			disp_no_data(lChildren);

		int iCursorCount = cursor.getCount();
		m_db.mydb_close_cursor(cursor);

		if (sGroup_Type.equals("0") && (m_app_id.equals("ERM_DATA") ||
				m_app_id.equals("ERM_ACM") || m_app_id.equals("ACM_DATA") ||
				m_app_id.equals("APP_ITEM") || m_app_id.equals("APP_STOCK")))
		{
			disp_num();
		}

		// Precedence again: ERM_DATA and ERM_ACM add the total header only when the template is
		// not "P". ACM_INFO, APP_STOCK and QRY_ANALYSIS always add it.
		if (m_app_id.equals("ERM_DATA") && !m_template.equals("P") || m_app_id.equals("ACM_INFO") ||
			m_app_id.equals("APP_STOCK") || (m_app_id.equals("ERM_ACM") && !m_template.equals("P")) ||
			m_app_id.equals("QRY_ANALYSIS"))
		{
			Map<String, String> m = new HashMap<String, String>();
			String sTitle = getString(R.string.total);
			if (m_app_id.equals("ACM_INFO"))
			{
				sTitle += " (" + my.get_map_val($rate, sCury_Code +  ".NAME", "") + ")";
			}
			if (sGroup_Type.equals("0"))
			{
				if (m_app_id.equals("ERM_DATA"))
					sTitle += " " + String.format(getString(R.string.total_days), aMnyDate.size());
				sTitle += " " + String.format(getString(R.string.total_records), iCursorCount);
			}
			m.put("NAME",  sTitle);
			String sTotal = my.my_num_fmt(TotalSum);
			m.put("DESC", sTotal);
			String sTotalData;
			if (sTotal != null && !sTotal.equals("") && Double.parseDouble(my.my_price(sTotal)) < 0)
			{
				sTotalData = "DESC";
			}
			else sTotalData = "";

			if (m_app_id.equals("APP_STOCK"))
			{
				m.put("DESC",  sTotal + " (" + my.my_num_fmt(dTotalStkBal) + ")");
				if (dTotalStkBal < 0)
					sTotalData = "DESC";
			}
			m.put("DATA",  sTotalData);

			// Income apps label the sums revenue/expense. The others, such as ACM_INFO, label them
			// asset/debt.
			String sLabel = (m_app_id.equals("ERM_DATA") || m_app_id.equals("APP_STOCK") || m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))?getString(R.string.revenue):getString(R.string.asset);
			m.put("V_1",  sLabel + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dRevSum) + "</font>");
			sLabel = (m_app_id.equals("ERM_DATA") || m_app_id.equals("APP_STOCK") || m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS"))?getString(R.string.expense):getString(R.string.debt);
			m.put("V_2",  sLabel + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dExpSum) + "</font>");

			if ((sGroup_Type.equals("0") || sGroup_Type.equals("D")) && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM") || m_app_id.equals("QRY_ANALYSIS")) && my.get_conf("is_query_day_avg", "F").equals("T"))
			{
				Calendar start = my.my_str_date(m_date_s);
				start.set(Calendar.HOUR, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				Calendar end = Calendar.getInstance();
				if (end.after(my.my_str_date(m_date_e)))
				{
					end = my.my_str_date(m_date_e);
				}
				end.set(Calendar.HOUR, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				// The day count is inclusive and at least 1. Dates 9 days apart count 10 days. The
				// end is capped at m_date_e when today is later.
				int iDayInterval = (int) my.my_date_diff(start, end);
				if (iDayInterval <= 0)
					iDayInterval = 1;
				else
					iDayInterval++;
				m.put("V_3",  getString(R.string.day_avg) + ": " + "<font color=\"#0000ff\">" + my.my_num_fmt(dExpSum / iDayInterval) + "</font>");
			}

			if (my.get_conf("is_query_bgt", "F").equals("T") && (m_app_id.equals("ERM_ACM") || m_app_id.equals("ERM_DATA")))
			{
				// m_date_s starts "yyyy-MM", so characters 0-3 give the year and 5-6 the month
				// used for a single-month budget.
				String sBgt = my.get_map_val(my.get_budget(Integer.parseInt(m_date_s.substring(0, 4)), "M", Integer.parseInt(m_date_s.substring(5, 7)), Integer.parseInt(m_date_s.substring(5, 7))), m_date_s.substring(5, 7), "0");

				m.put("BGT",  my.my_num_fmt(Double.parseDouble(sBgt)));
				m.put("BGT_EXP", my.my_num_fmt(dExpSum));
			}

			m.put("MAP", "F");
			m.put("BATCH", "F");
			m.put("IMAGE", "F");
			m.put("SPLIT", "F");
			m.put("SPLITED", "F");

			if (bIsDBAcc)
			{
				// After the loop, dBeginBal holds the balance before the earliest listed record,
				// and dAccLast the balance at m_date_e.
				m.put("V_4", getString(R.string.acc_last) + ": " + my.my_num_fmt(dAccLast) + "<br />" + getString(R.string.acc_init) + ": " + my.my_num_fmt(dBeginBal));
			}

			add_header(m);
		}

		// The percentage breakdown is shown only for ERM_DATA summaries by C or I.
		if  (m_app_id.equals("ERM_DATA") && (sGroup_Type.equals("C") || sGroup_Type.equals("I")))
		{
			disp_percentage(dExpSum, dRevSum);
		}

		my.show_progress(query.this, "", false);
	}
}
