package com.dordetec;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class query extends Activity implements GestureDetector.OnGestureListener
{
	private TextView title;

	private Spinner spSum;
	private Spinner spAcc;
	private Spinner spCat;
	private Spinner spItem;
	private Spinner spCury;

	private TextView tvDateS;
	private TextView tvDateE;

	private Button btnDate;
	private Button btnLast;
	private Button btnNext;
	private CheckBox cbDate;

	private TableLayout m_tab;

	private String m_app_id;
	private int m_sn = 0;
	private int m_cat_id = 0;
	private int m_item_id = 0;
	private static Map<String, String> m_map;
	private String sql;

	private String m_qry_full = "";

	private mydb m_db;

	private String[][] aCury;
	private String[][] aSum;

	/* 日历变量 */
	private String[] aWeek = new String[7];

	private int m_start_day = 1;

	private String m_date_s;
	private Calendar m_cald = Calendar.getInstance();
	private int m_tv_width = 0;
	private int m_width = 0;

	private void do_query_data1()
	{
		Map<String, String> map = new HashMap<String, String>();
		String cury_code = "";
		String db_val = "";
		String val = "";
		String val1 = "";
		double rate = 1.0;

		/* 根据用户的"总计下钻"选择显示数据 */
		String is_sum = my.get_ctrl_val(spSum, "0", aSum);

		/* 账户过滤条件显示 */
		m_sn = Integer.parseInt(my.get_map_val(m_map, "sn", "0"));
		m_cat_id = Integer.parseInt(my.get_map_val(m_map, "cat_id", "0"));
		m_item_id = Integer.parseInt(my.get_map_val(m_map, "item_id", "0"));

		// With no category chosen, an item query falls back to the category view.
		if (m_cat_id == 0 && m_app_id.equals("APP_ITEM")) m_app_id = "APP_CAT";

		val = my.get_map_val(m_map, "p_acc_id", "0");
		if (!val.equals("0")) my.set_ctrl_val(spAcc, val, (String[][]) null);

		val = my.get_map_val(m_map, "p_cat_id", "0");
		if (!val.equals("0")) my.set_ctrl_val(spCat, val, (String[][]) null);

		val = my.get_map_val(m_map, "p_item_id", "0");
		if (!val.equals("0")) my.set_ctrl_val(spItem, my.get_map_val(m_map, "p_item_id", "%"), (String[][]) null);

		// Only these views show converted balances. rate is the selected currency's rate, and
		// every balance is divided by it.
		if (m_app_id.equals("ACM_INFO") || m_app_id.equals("APP_CAT"))
		{
			tvDateS.setVisibility(View.GONE);
			tvDateE.setVisibility(View.GONE);
			btnDate.setVisibility(View.GONE);
			btnLast.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			cbDate.setVisibility(View.GONE);

			map = my.get_rate();
			cury_code = my.get_ctrl_val(spCury, "", aCury);
			db_val = my.get_map_val(map, cury_code, "0");
			if (!db_val.equals("")) rate = Double.parseDouble(my.my_price(db_val));
		}

		if (m_app_id.equals("APP_STOCK"))
		{
			findViewById(R.id.lStock).setVisibility(View.VISIBLE);
			findViewById(R.id.spStock).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.lStock).setVisibility(View.GONE);
			findViewById(R.id.spStock).setVisibility(View.GONE);
		}

		m_tab.removeAllViews();

		ArrayList<String> aHeader = get_headers(m_app_id);
		ArrayList<String> aLat = new ArrayList<String>();
		String sTitle = "";
		String sHead = "";
		String s = "";
		String s1 = "";
		String s2 = "";
		int rowNo = 0;
		double revenue = 0;
		double expense = 0;
		double total = 0;

		TableRow oRow = new TableRow(this);

		/* 标题，row=0 */
		oRow = add_row(getResources().getColor(R.color.header));

		// In raw mode these views get an extra first column. aLat collects the row numbers listed
		// for this user and app, later marked "P".
		if (is_sum.equals("0") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ERM_ACM")))
		{
			aHeader.add(0, getString(R.string.view));

			aLat.clear();

			sql = "select * from APP_MAP ";
			sql += "where 1=1 ";
			sql += "and is_active = 'T' ";
			// Single quotes are doubled so the values stay inside the SQL string literals.
			sql += "and upd_usn = '" + String.valueOf(my.g_usn).replace("'", "''") + "' ";
			sql += "and upper(map_id) = '" + my.MAP_ID_BATCH + "." + m_app_id.toUpperCase().replace("'", "''") + "' ";

			Cursor cTmp = m_db.mydb_query(sql);

			while (cTmp.moveToNext())
			{
				aLat.add(m_db.get_data(cTmp, "MAP_VAL"));
			}
			m_db.mydb_close_cursor(cTmp);
		}

		for (int i = 0; i < aHeader.size(); i++)
		{
			TextView oText = new TextView(this);
			sHead = aHeader.get(i);

			if (sHead.equals(this.getString(R.string.acc_cury)))
			{
				sHead = my.get_map_val(map, cury_code + ".NAME", "") + this.getString(R.string.balance);
			}

			oText = (TextView) add_cell(0, sHead);
			oText.setPadding(1, 1, 3, 1);
			oRow.addView(oText);
		}

		m_tab.addView(oRow);

		String mode = "sum";

		if (is_sum.equals("0"))
		{
			mode = "raw";
		}

		ArrayList<String> aField = my.get_fields(m_app_id, is_sum, mode, "");
		Cursor cDb;
		String acc_cury = "";
		double bank_mny = 0.0;
		double curyTotal = 0.0;
		String mny_date = "";

		sql = get_sql(m_app_id, "");
		cDb = m_db.mydb_query(sql);

		int color = getResources().getColor(R.color.back);
		String sType = "";

		while (cDb.moveToNext())
		{
			/* 行背景 */
			color = (color == getResources().getColor(R.color.back) ? getResources().getColor(R.color.r2) : getResources().getColor(R.color.back));
			oRow = add_row(color);

			s = m_db.get_data(cDb, "SN");

			Map<String, String> aField2 = new HashMap<String, String>();

			/* 还要提供扩展字段 */
			if (m_app_id.equals("ERM_DATA") && m_qry_full.equals("T"))
			{
				aField2.clear();
				aField2 = my.get_app_fields(m_db.get_data(cDb, "ITEM_ID"), "and is_2='T'");
			}

			// A nonzero SN becomes the row's id. Rows without one get the previous id plus one.
			if (!s.equals("0"))
			{
				rowNo = Integer.parseInt(s);
			} else
			{
				rowNo++;
			}

			sType = m_db.get_data(cDb, "CAT_TYPE");

			/* add view-cell */
			if (m_app_id.equals("ERM_DATA"))
			{
				mny_date = m_db.get_data(cDb, "MNY_DATE");
				TextView oTextV = new TextView(this);

				if (is_sum.equals("0"))
				{
					s1 = m_db.get_data(cDb, "MAP_LAT");
					s1 = s1.equals("") ? "" : "M";
					s2 = aLat.contains(Integer.toString(rowNo)) ? "P" : "";
					s1 += s2;
				} else
				{
					s1 = rowNo + "";
				}

				oTextV = (TextView) add_cell(rowNo, s1);
				oTextV.setPadding(1, 1, 3, 1);
				oRow.addView(oTextV);
			}

			for (int i = 1; i < aField.size(); i++)
			{
				/* 不包括第一列 */
				String sField = aField.get(i);
				s = m_db.get_data(cDb, sField);

				if (!is_sum.equals("0"))
				{
					// In sum mode an empty KEY field adds no cell, so that row ends up with fewer
					// cells than the header.
					if (sField.startsWith("KEY") && s.equals(""))
					{
						continue;
					}
					if (sField.startsWith("VAL") && !s.equals(""))
					{
						s = my.my_num_fmt(Double.parseDouble(my.my_price(s)));
					}
				}

				if ("MNY_DATE".equals(sField))
				{
					// MNY_DATE must hold at least 10 characters. For "yyyy-MM-dd" this keeps
					// "MM-dd".
					s = s.substring(5, 10);
				}

				if ("MNY_PRICE".equals(sField))
				{
					s1 = s.equals("") ? "0" : s;
					double db1 = Double.parseDouble(my.my_price(s1));

					// CAT_TYPE "0" rows are expenses and are summed as negatives. Revenue 100 and
					// one expense of 30 leave revenue 100, expense -30 and, for ERM_DATA, total
					// 70.
					if ("0".equals(sType))
					{
						expense -= db1;
					} else
					{
						revenue += db1;
					}

					s = my.my_num_fmt(db1);

					// The expense sign is flipped on the formatted text. "0" is left alone so it
					// never shows as "-0". The flipped text is parsed back at the next step, so
					// total adds revenue and subtracts expense.
					if ("0".equals(sType) && !s.equals("0"))
					{
						s2 = s.substring(0, 1);

						if (s2.equals("-"))
						{
							s = s.substring(1);
						} else
						{
							s = "-" + s;
						}
					}

					db1 = Double.parseDouble(my.my_price(s));

					if (m_app_id.equals("ERM_DATA"))
					{
						total += db1;
					}
				}

				if ("BANK_MNY".equals(sField))
				{
					s = s.equals("") ? "0" : s;
					s = my.my_num_fmt(Double.parseDouble(my.my_price(s)));

					// Only counted ACM_INFO accounts are converted into the selected currency:
					// balance times the account currency's rate divided by rate. Positive results
					// add to revenue, negative ones to expense.
					if (m_app_id.equals("ACM_INFO") && m_db.get_data(cDb, "IS_COUNT").equals("T"))
					{
						acc_cury = m_db.get_data(cDb, "ACC_CURY");
						bank_mny = m_db.get_data(cDb, "BANK_MNY").equals("") ? 0.0 : Double.parseDouble(my.my_price(m_db.get_data(cDb, "BANK_MNY")));
						db_val = my.get_map_val(map, acc_cury, "0");
						curyTotal = bank_mny * (db_val.equals("") ? 0.0 : Double.parseDouble(my.my_price(db_val))) / rate;

						total += curyTotal;

						if (curyTotal > 0)
						{
							revenue += curyTotal;
						} else
						{
							expense += curyTotal;
						}
					}
				}

				if ("CURY_MNY".equals(sField))
				{
					acc_cury = m_db.get_data(cDb, "ACC_CURY");
					bank_mny = m_db.get_data(cDb, "BANK_MNY").equals("") ? 0.0 : Double.parseDouble(my.my_price(m_db.get_data(cDb, "BANK_MNY")));
					db_val = my.get_map_val(map, acc_cury, "0");
					curyTotal = bank_mny * (db_val.equals("") ? 0.0 : Double.parseDouble(my.my_price(db_val))) / rate;
					s = my.my_num_fmt(curyTotal);
				}

				if (m_app_id.equals("ERM_DATA"))
				{
					if ("CAT_TYPE".equals(sField))
					{
						if ("0".equals(s))
						{
							s = this.getString(R.string.expense);
						}
						if ("1".equals(s))
						{
							s = this.getString(R.string.revenue);
						}
					}

					if (m_qry_full.equals("T"))
					{
						if (sField.startsWith("VAL_"))
						{
							s = (s == null ? "" : s);

							if (aField2.containsKey(sField) && !s.equals(""))
							{
								val1 = my.get_map_val(aField2, sField, "");
								val1 += ": ";
								s = val1 + s;
							}
						}
					}
				}

				/* add view-cell */
				TextView oTextV1 = new TextView(this);

				oTextV1 = (TextView) add_cell(rowNo, s);

				if (m_app_id.equals("ERM_DATA"))
				{
					oTextV1.setTag(mny_date);
				}
				oTextV1.setPadding(1, 1, 3, 1);
				oRow.addView(oTextV1);
			}

			m_tab.addView(oRow);
		}
		m_db.mydb_close_cursor(cDb);

		/* 统计行插到标题之后 */
		if (is_sum.equals("0") && (m_app_id.equals("ERM_DATA") || m_app_id.equals("ACM_INFO")))
		{
			/* 高亮显示 */
			oRow = add_row(getResources().getColor(R.color.r2));

			for (int i = 0; i < aHeader.size(); i++)
			{
				TextView oTextV1 = new TextView(this);
				sTitle = "";

				if (i == 0)
				{
					sTitle = getString(R.string.total);

					if (m_app_id.equals("ACM_INFO"))
					{
						sTitle += " (" + my.get_map_val(map, cury_code + ".NAME", "") + ")";
					}
				}
				if (i == 1)
				{
					sTitle = my.my_num_fmt(revenue);
				}
				if (i == 2)
				{
					sTitle = my.my_num_fmt(expense);
				}
				if (i == 3)
				{
					sTitle = my.my_num_fmt(total);
				}

				oTextV1 = (TextView) add_cell(0, sTitle);
				oTextV1.setPadding(1, 1, 3, 1);
				oRow.addView(oTextV1);
			}

			m_tab.addView(oRow, 1);
		}

		toggle_query();

		/* 让首控件focus */
		title.setFocusableInTouchMode(true);
		title.requestFocus();

		my.show_progress(this, "", false);

	}

	public void init_week()
	{
		Resources res = getResources();
		int week_id = 0;

		// Week names are rotated to begin at m_start_day and wrap from 7 back to 1. A start of 7
		// yields week_7, week_1 … week_6.
		for (int i = m_start_day; i <= (m_start_day + 7 - 1); i++)
		{
			int j = i % 7;
			j = (j == 0 ? 7 : j);
			week_id = res.getIdentifier("week_" + j, "string", my.STR_PKG);

			aWeek[i - m_start_day] = getString(week_id);
		}
	}

	public View add_cell(View oView, int i, String sTxt, String sTag)
	{
		TableRow.LayoutParams lpRow = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Dispatch is on the exact simple class name. Any view that is neither Button nor TextView
		// is still cast to TextView, and it gets no fixed width.
		String sType = oView.getClass().getSimpleName();

		if (sType.equalsIgnoreCase("Button"))
		{
			/* 注意类型转换 */
			Button oBtn = (Button) oView;
			oBtn.setText(Html.fromHtml(sTxt));
			lpRow.gravity = Gravity.CENTER;
		} else if (sType.equalsIgnoreCase("TextView"))
		{
			TextView v = (TextView) oView;
			v.setText(Html.fromHtml(sTxt));
			v.setTextSize(16.0F);
			v.setTextColor(getResources().getColor(R.color.font));
			v.setWidth(m_tv_width);
			v.setGravity(Gravity.CENTER);
			lpRow.gravity = Gravity.CENTER;
		} else
		{
			TextView oTvTmp = (TextView) oView;
			oTvTmp.setText(Html.fromHtml(sTxt));
			oTvTmp.setTextSize(16.0F);
			oTvTmp.setTextColor(getResources().getColor(R.color.font));
			oTvTmp.setGravity(Gravity.CENTER_VERTICAL);
		}

		oView.setLayoutParams(lpRow);
		// The view id is the running cell index, and the tag carries the date key that the click
		// listener receives.
		oView.setId(i);

		oView.setTag(sTag);

		/* 事件监听 */
		oView.setOnClickListener(funcListener);

		return oView;
	}

	/* 日历查询 */
	private void do_query_data2()
	{
		int cell = 0;
		double revenue = 0;
		double expense = 0;

		int tj = 0;

		String sRet = "";

		// The calendar has seven equal columns, so every cell gets a seventh of the width.
		m_tv_width = m_width / 7;

		m_cald = my.my_str_date(m_date_s);
		// m_cald is cloned so it keeps the selected date. Month comparisons against it decide
		// which days are counted and shaded.
		Calendar calendar = (Calendar) m_cald.clone();
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		Resources res = this.getResources();
		m_tab.removeAllViews();

		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		Map<String, String> aDb = new HashMap<String, String>();
		Map<String, String> aDb0 = new HashMap<String, String>();

		TableRow aRow = new TableRow(query.this);
		aRow = add_row(res.getColor(R.color.r1));

		for (int i = 0; i <= 6; i++)
		{
			TextView oTextV = new TextView(query.this);

			oTextV = (TextView) add_cell(oTextV, cell++, aWeek[i], "");
			oTextV.setTextColor(res.getColor(R.color.font_blue));
			oTextV.setBackgroundColor(res.getColor(R.color.header));
			oTextV.setTypeface(null, Typeface.BOLD);

			if (aWeek[i].equals(res.getString(R.string.week_6))
					|| aWeek[i].equals(res.getString(R.string.week_7)))
			{
				oTextV.setTextColor(res.getColor(R.color.font_red));
			}

			lp = new TableRow.LayoutParams();
			lp.setMargins(0, 1, 0, 0);
			oTextV.setLayoutParams(lp);

			aRow.addView(oTextV);
		}

		m_tab.addView(aRow);

		aRow = new TableRow(query.this);
		aRow = add_row(res.getColor(R.color.r1));

		double[][] sum = new double[8][3];

		/* 处理周的起始日与月初第一天不在同一週的情况 */
		int start_week = (m_start_day == 7 ? 0 : m_start_day);
		int s = calendar.get(Calendar.DAY_OF_WEEK);
		int i = 0;
		int i1 = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		i = Math.abs(s - start_week) % 7;
		if (i == 0)
			i = 7;

		tj = i;
		// tj is the 1-based position of the 1st in the displayed week. With a Sunday start
		// (start_week 0) and the 1st on a Saturday (s 7), i and tj are 7, so the grid begins 6
		// days earlier.
		if ((s - start_week) < 0)
		{
			tj = 7 - Math.abs(s - start_week);
		}

		/* 本月最后一天在周内的位置 */
		Calendar f = (Calendar) calendar.clone();
		f.add(Calendar.DATE, i1 - 1);
		int e = f.get(Calendar.DAY_OF_WEEK);
		e = Math.abs(e - start_week) % 7;

		/* 本月最后一天正好在周首日 */
		if (e == 0)
			e = 7;

		calendar.add(Calendar.DATE, -tj + 1);

		/* 月首周第一天到月末最后一天所在周的最后一天 */
		int last_day = i1 + tj + (7 - e) - 1;

		/* 采集数据，避免反复查询 */
		aDb = get_erm_data(my.my_date(calendar), last_day);

		if (m_app_id.equals("ERM_ACM"))
		{
			aDb0 = get_acm_data();
		}

		String sDate = "";
		int dow = 0;
		int day = 0;
		for (i = 1; i <= last_day; i++)
		{
			sDate = my.my_date(calendar);
			dow = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			TextView oTextV = new TextView(query.this);
			oTextV = (TextView) add_cell(oTextV, cell++, Integer.toString(day), sDate);

			oTextV.setTextSize(16.0F);
			lp = new TableRow.LayoutParams();
			lp.setMargins(0, 1, 0, 0);
			oTextV.setLayoutParams(lp);
			set_cald_tv(oTextV, calendar, dow);

			aRow.addView(oTextV);

			// After every 7 date cells, a second row shows amounts for the same 7 days. The
			// calendar steps back 6 days, walks forward 7, then steps back 1. The +1 at the end of
			// the outer loop then lands on the next week's first day.
			if (i % 7 == 0)
			{
				m_tab.addView(aRow);

				aRow = new TableRow(query.this);
				aRow = add_row(res.getColor(R.color.r1));

				calendar.add(Calendar.DATE, -6);

				for (int j = i - 7; j < i; j++)
				{
					TextView v = new TextView(query.this);

					sDate = my.my_date(calendar);
					dow = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
					// Amount sums index Monday to Sunday as 1..7. Here Sunday becomes 7, while
					// set_cald_tv above still receives Sunday as 0.
					dow = (dow == 0 ? 7 : dow);

					// Leading and trailing days from neighbouring months are shown but never added
					// to totals.
					if (calendar.get(Calendar.MONTH) == m_cald.get(Calendar.MONTH))
					{
						revenue += Double.parseDouble(my.get_map_val(aDb, sDate + ":1", "0"));
						expense += Double.parseDouble(my.get_map_val(aDb, sDate + ":0", "0"));
						sum[dow][0] += Double.parseDouble(my.get_map_val(aDb, sDate + ":0", "0"));
						sum[dow][1] += Double.parseDouble(my.get_map_val(aDb, sDate + ":1", "0"));
						sum[0][0] += sum[dow][0];
						sum[0][1] += sum[dow][1];
					}

					boolean bHasPic = false;
					if (m_app_id.equals("ERM_ACM") && !my.get_map_val(aDb0, sDate, "").equals(""))
					{
						bHasPic = true;
					}

					// A day is underlined when aDb0 has an entry for its date.
					sRet = bHasPic ? "<u>" : "";
					sRet += my.html_font_rev + my.get_map_val(aDb, sDate + ":1", "0") + "</font>";
					sRet += "<br />" + my.html_font_exp + my.get_map_val(aDb, sDate + ":0", "0") + "</font>";
					sRet += bHasPic ? "</u>" : "";

					v = (TextView) add_cell(v, cell++, sRet, sDate + ":price");

					lp = new TableRow.LayoutParams();

					// Only the last week's amount row gets a bottom margin.
					if (i > last_day - 7)
					{
						lp.setMargins(0, 0, 0, 1);
					} else
					{
						lp.setMargins(0, 0, 0, 0);
					}
					v.setLayoutParams(lp);
					v.setTextSize(12.0F);
					v.setGravity(Gravity.RIGHT);
					v.setBackgroundColor(res.getColor(R.color.back));

					aRow.addView(v);
					calendar.add(Calendar.DATE, 1);
				}

				m_tab.addView(aRow);

				calendar.add(Calendar.DATE, -1);

				aRow = new TableRow(query.this);
				aRow = add_row(res.getColor(R.color.r1));
			}

			calendar.add(Calendar.DATE, 1);
		}

		aRow = new TableRow(query.this);
		for (int j = 1; j <= 7; j++)
		{
			TextView v = new TextView(query.this);

			sRet = my.html_font_rev + my.my_num_fmt(sum[j][1]) + "</font>";
			sRet += "<br />" + my.html_font_exp + my.my_num_fmt(sum[j][0]) + "</font>";

			v = (TextView) add_cell(v, cell++, sRet, "");

			lp = new TableRow.LayoutParams();
			lp.setMargins(0, 0, 0, 1);
			v.setLayoutParams(lp);
			v.setTextSize(12.0F);
			v.setGravity(Gravity.RIGHT);

			v.setBackgroundColor(res.getColor(R.color.header));

			aRow.addView(v);
		}

		m_tab.addView(aRow);

		Map<String, String> map = new HashMap<String, String>();
		double dProfit = revenue - expense;
		String sVal = this.getString(R.string.balance) + ": ";
		// A negative balance is shown in red, otherwise in blue.
		if (dProfit < 0)
		{
			sVal += "<font color=\"#ff0000\">";
		} else
		{
			sVal += "<font color=\"#0000ff\">";
		}
		sVal += my.my_num_fmt(dProfit) + "</font>";

		sVal += " " + getString(R.string.rev) + ": ";
		sVal += my.html_font_rev + my.my_num_fmt(revenue) + "</font>";

		sVal += " " + getString(R.string.exp) + ": ";
		sVal += my.html_font_exp + my.my_num_fmt(expense) + "</font>";
		map.put("NAME", sVal);

		/* 查询预算 */
		if (my.get_conf("is_query_bgt", "F").equals("T"))
		{
			if (m_app_id.equals("ERM_ACM") || m_app_id.equals("ERM_DATA"))
			{
				// m_date_s is read as "yyyy-MM-dd": characters 0..4 give the year and 5..7 the
				// month. The budget map is keyed by that two-digit month text.
				int month = Integer.parseInt(m_date_s.substring(5, 7));
				Map<String, String> map1 = my.get_budget(Integer.parseInt(m_date_s.substring(0, 4)), "M", month, month);
				Double dSub = Double.parseDouble(my.get_map_val(map1, m_date_s.substring(5, 7), "0"));

				map.put("BGT", my.my_num_fmt(dSub));
				map.put("BGT_EXP", my.my_num_fmt(expense));
			}
		}

		add_header(map);

		my.show_progress(this, "", false);
	}

	private void set_cald_tv(TextView v, Calendar d, int dow)
	{
		Resources res = this.getResources();

		/* 当前日 */
		if (my.my_date(d).equals(my.my_date_cur()))
		{
			v.setTextColor(res.getColor(R.color.font_red));
			v.setTypeface(null, Typeface.BOLD);
		} else
		{
			v.setTextColor(res.getColor(R.color.font));
		}

		// Days outside the shown month are darkened. Here dow is DAY_OF_WEEK - 1, so 6 and 0 are
		// Saturday and Sunday.
		if (d.get(Calendar.MONTH) != m_cald.get(Calendar.MONTH))
		{
			v.setBackgroundColor(res.getColor(R.color.back_dark));
		} else if (dow == 6 || dow == 0)
		{
			v.setBackgroundColor(res.getColor(R.color.back_pink));
		} else
		{
			v.setBackgroundColor(res.getColor(R.color.back));
		}

	}

}
