package com.dordetec;

import android.app.Activity;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity with the query filter controls. Each spinner's adapter holds only display labels; the
 * matching String[][] (label, value) is stored on the spinner under R.id.FIELD_TAG, so rows and
 * labels must be added in the same order.
 */
public class query extends Activity implements GestureDetector.OnGestureListener {
	private mydb				m_db;
	/**
	 * Static, so it is shared by every query instance rather than held per activity.
	 */
	private static Map<String,String> m_map;
	private String		m_template = "";
	private String		m_style = "";
	private String		m_app_id;
	private String		m_cat_app_id;

	private Spinner		spType;
	private Spinner		spShowType;
	private Spinner		spCatApp;
	private Spinner		spGroupType;
	private Spinner		spSum;
	private Spinner		spStock;
	private Spinner		spCury;
	private Spinner		spCuryAcc;
	private Spinner		spAnyItem;
	private Button			btnCat;
	//button multiple choice item
	private MultiSpinner	msCat;
	private ToggleButton btnToggleCald;

	private String[][]	aType;
	private String[][]	aShowType;
	private String[][]	aCatApp;
	private String[][]	aGroupType;
	private String[][]	aSum;
	private String[][]	aStock;
	private String[][]	aCury;
	private String[][]	aCuryAcc;
	private String[][]	aAnyItem;

	private String sql;

	private ArrayAdapter<String> adpType;
	private ArrayAdapter<String> adpShowType;
	private ArrayAdapter<String> adpCatApp;
	private ArrayAdapter<String> adpGroupType;
	private ArrayAdapter<String> adpSum;
	private ArrayAdapter<String> adpStock;
	private ArrayAdapter<String> adpCury;
	private ArrayAdapter<String> adpCuryAcc;
	private ArrayAdapter<String> adpAnyItem;

	private List<Map<String, String>> aCatMap = new ArrayList<Map<String, String>>();
	private List<String> aCatMapSelected = new ArrayList<String>();
	/**
	 * "%" stands for the "All" category, so by default every category starts selected.
	 */
	private String m_pre_cat_id = "%";
	private String m_multi_choice_mode = "";

	/**
	 * Reads m_app_id, which fill_sum_type assigns from m_map. fill_sum_type has to run first, or
	 * the equals call below throws on null.
	 */
	private void fill_type()
	{
		if (adpType == null)
		{
			adpType  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpType.clear();

		aType = new String[3][2];
		int i = 0;
		aType[i][0] = getString(R.string.all);
		aType[i][1] = "%";
		adpType.add(aType[i][0]);
		i = i + 1;
		aType[i][0] = getString(R.string.expense);
		aType[i][1] = "0";
		adpType.add(aType[i][0]);
		i = i + 1;
		aType[i][0] = getString(R.string.revenue);
		aType[i][1] = "1";
		adpType.add(aType[i][0]);

		adpType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spType.setAdapter(adpType);    	
		spType.setTag(R.id.FIELD_TAG, aType);

		if (adpShowType == null)
		{
			adpShowType  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpShowType.clear();
		// Sized for three rows. The third row is filled only in the branch below; otherwise
		// aShowType[2] stays null.
		aShowType = new String[3][2];
		i = 0;
		aShowType[i][0] = getString(R.string.qry_list);
		aShowType[i][1] = "0";
		adpShowType.add(aShowType[i][0]);
		i = i + 1;
		aShowType[i][0] = getString(R.string.qry_tab);
		aShowType[i][1] = "1";
		adpShowType.add(aShowType[i][0]);
		if ((!m_template.equals("P")) && ((m_app_id.equals("ERM_DATA")) || (m_app_id.equals("ERM_ACM"))))
		{
			i = i + 1;
			aShowType[i][0] = getString(R.string.cald_pick);
			aShowType[i][1] = "2";
			adpShowType.add(aShowType[i][0]);

			btnToggleCald.setVisibility(View.VISIBLE);
			btnToggleCald.setOnClickListener(btnListener);
			if (m_style.equals("2"))
			{
				btnToggleCald.setChecked(true);
				my.set_togglebtn_color(this, btnToggleCald);
			}
		}
		else
		{
			btnToggleCald.setVisibility(View.GONE);
		}
		adpShowType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spShowType.setAdapter(adpShowType);    	
		spShowType.setTag(R.id.FIELD_TAG, aShowType);

		if (adpCatApp == null)
		{
			adpCatApp  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpCatApp.clear();
		aCatApp = new String[2][2];
		i = 0;
		aCatApp[i][0] = getString(R.string.erm_data);
		aCatApp[i][1] = my.CAT_APP_ID_ERM;
		adpCatApp.add(aCatApp[i][0]);
		i = i + 1;
		aCatApp[i][0] = getString(R.string.map_data);
		aCatApp[i][1] = my.CAT_APP_ID_MAP;
		adpCatApp.add(aCatApp[i][0]);

		adpCatApp.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCatApp.setAdapter(adpCatApp);    	
		spCatApp.setTag(R.id.FIELD_TAG, aCatApp);

		if (adpGroupType == null)
		{
			adpGroupType  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpGroupType.clear();    	
		// Ten rows are reserved but only six or seven are filled; the rest stay null. Under
		// template "P" the date row is skipped, so catalog sits at index 0.
		aGroupType = new String[10][2];

		i = 0;
		if (!m_template.equals("P"))
		{
			aGroupType[i][0] = getString(R.string.date);
			aGroupType[i][1] = "MNY_DATE";
			adpGroupType.add(aGroupType[i][0]);
			i = i + 1;
		}
		aGroupType[i][0] = getString(R.string.catalog);
		aGroupType[i][1] = "CAT_NAME";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.item);
		aGroupType[i][1] = "ITEM_NAME";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.account);
		aGroupType[i][1] = "ACC_NAME";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.place);
		aGroupType[i][1] = "MNY_PLACE";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.store);
		aGroupType[i][1] = "MNY_STORE";
		adpGroupType.add(aGroupType[i][0]);
		i = i + 1;
		aGroupType[i][0] = getString(R.string.project);
		aGroupType[i][1] = "PROJECT";
		adpGroupType.add(aGroupType[i][0]);

		adpGroupType.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spGroupType.setAdapter(adpGroupType);    	
		spGroupType.setTag(R.id.FIELD_TAG, aGroupType);	
		String preGroupType = my.get_map_val(m_map, "p_group_type", "");
		if (!preGroupType.equals(""))
		{
			my.set_ctrl_val(spGroupType, preGroupType, aGroupType);
		}		

		if (adpStock == null)
		{
			adpStock  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpStock.clear();    	
		aStock = new String[3][2];
		i = 0;
		aStock[i][0] = getString(R.string.all);
		aStock[i][1] = "%";
		adpStock.add(aStock[i][0]);
		i = i + 1;
		aStock[i][0] = getString(R.string.inv_in_stock);
		aStock[i][1] = "0";
		adpStock.add(aStock[i][0]);
		i = i + 1;
		aStock[i][0] = getString(R.string.inv_complete);
		aStock[i][1] = "1";
		adpStock.add(aStock[i][0]);

		adpStock.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spStock.setAdapter(adpStock);
		// Index 1 is the "0" (in stock) row, so the stock filter starts there instead of at "All".
		spStock.setSelection(1, false);
		spStock.setTag(R.id.FIELD_TAG, aStock);   	

		if (adpCury == null)
		{
			adpCury  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}

		sql = "select a.MAP_VAL SN ";
		sql = sql + ", a.MAP_NAME_" + my.get_lang_idx() + " || ' (' || a.map_val || ')' TYPE_NAME ";
		sql = sql + "from APP_MAP a ";
		sql = sql + "where 1=1 ";
		sql = sql + "and is_active = 'T' ";
		sql = sql + "and map_id = 'ACM.ACC_CURY' ";
		sql = sql + "order by map_order ";
		Cursor c = m_db.mydb_query(sql);

		adpCury.clear();
		aCury = new String[c.getCount()][2];
		i = 0;
		while (c.moveToNext())
		{
			aCury[i][0] = m_db.get_data(c, "TYPE_NAME");
			aCury[i][1] = m_db.get_data(c, "SN");
			adpCury.add(aCury[i][0]);
			i = i + 1;
		}
		m_db.mydb_close_cursor(c);

		adpCury.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCury.setAdapter(adpCury);    	
		spCury.setTag(R.id.FIELD_TAG, aCury);   		
		// The configured currency is applied first, then p_cury below, so a non-empty p_cury is
		// the value the spinner ends with.
		if (!my.get_conf("cury_code", "").equals(""))
		{
			my.set_ctrl_val(spCury, my.get_conf("cury_code", ""), aCury);
		}

		String p_cury = my.get_map_val(m_map, "p_cury", "");
		if (!p_cury.equals(""))
		{
			my.set_ctrl_val(spCury, p_cury, aCury);
		}

		if (adpCuryAcc == null)
		{
			adpCuryAcc  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpCuryAcc.clear();    	
		// One extra row for the "All" entry ("%") at index 0; the currency rows follow from index
		// 1.
		aCuryAcc = new String[c.getCount() + 1][2];
		aCuryAcc[0][0] = getString(R.string.all);
		aCuryAcc[0][1] = "%";
		adpCuryAcc.add(aCuryAcc[0][0]);

		// Re-runs the currency query, which relies on sql not being reassigned since it was built
		// above.
		c = m_db.mydb_query(sql);
		i = 1;
		while (c.moveToNext())
		{
			aCuryAcc[i][0] = m_db.get_data(c, "TYPE_NAME");
			aCuryAcc[i][1] = m_db.get_data(c, "SN");
			adpCuryAcc.add(aCuryAcc[i][0]);

			i = i + 1;
		}
		m_db.mydb_close_cursor(c);

		adpCuryAcc.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spCuryAcc.setAdapter(adpCuryAcc);    	
		spCuryAcc.setTag(R.id.FIELD_TAG, aCuryAcc);   		
		String p_cury_acc = my.get_map_val(m_map, "p_cury_acc", "");
		if (!p_cury_acc.equals(""))
		{
			my.set_ctrl_val(spCuryAcc, p_cury_acc, aCuryAcc);
		}

		if (adpAnyItem == null)
		{
			adpAnyItem  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}

		// Lists only items that have a 'num' or 'last' field. Grouping on the item keeps each item
		// to one row even when it has several such fields.
		sql = "select a.SN SN ";
		sql = sql + ", a.ITEM_NAME, c.CAT_NAME, c.CAT_TYPE, count(*) ";
		sql = sql + "from APP_ITEM a ";
		sql = sql + ", APP_FIELD b ";
		sql = sql + ", APP_CAT c ";
		sql = sql + "where 1=1 ";
		sql = sql + "and a.is_active in ('T', 'S') and b.is_active = 'T' and c.is_active in ('T', 'S') ";
		sql = sql + "and a.cat_id = c.sn and a.sn = b.app_id ";
		sql = sql + "and b.field_type in ('num','last') ";
		sql = sql + "group by c.cat_name, c.cat_type, a.sn, a.item_name ";
		sql = sql + "order by c.cat_type, c.i_order, a.i_order, b.i_order ";
		c = m_db.mydb_query(sql);

		adpAnyItem.clear();
		aAnyItem = new String[c.getCount()][2];
		i = 0;
		while (c.moveToNext())
		{
			String str = "";
			// CAT_TYPE "0" is shown as expense and any other value as revenue, which matches the
			// "0"/"1" values in aType.
			if (m_db.get_data(c, "CAT_TYPE").equals("0"))
			{
				str = "(" + getString(R.string.expense);
			}
			else
			{
				str = "(" + getString(R.string.revenue);
			}
			str = str + ") " + m_db.get_data(c, "CAT_NAME") + " / " + m_db.get_data(c, "ITEM_NAME");
			aAnyItem[i][0] = str;
			aAnyItem[i][1] = m_db.get_data(c, "SN");
			adpAnyItem.add(aAnyItem[i][0]);
			i = i + 1;
		}
		m_db.mydb_close_cursor(c);

		adpAnyItem.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spAnyItem.setAdapter(adpAnyItem);    	
		spAnyItem.setTag(R.id.FIELD_TAG, aAnyItem);  	

		String p_any_item = my.get_map_val(m_map, "p_any_item", "");
		if (!p_any_item.equals(""))
		{
			my.set_ctrl_val(spAnyItem, p_any_item, aAnyItem);
		}		
	}

	/**
	 * Also sets m_app_id, which fill_type depends on.
	 */
	private void fill_sum_type()
	{
		m_app_id = my.get_map_val(m_map, "app_id", "");

		if (adpSum == null)
		{
			adpSum  = new ArrayAdapter <String>(this, R.layout.spinner_btn);
		}
		adpSum.clear();
		aSum = new String[20][2];
		// Starts at -1 so the day row lands at index 0 when the catalog-style rows are skipped.
		// For QRY_ANALYSIS D, M and Y take rows 0 to 2; otherwise rows 0 to 5 are taken and D, M
		// and Y take 6 to 8. The other rows of the 20 stay null.
		int i = -1;
		if (!m_app_id.equals("QRY_ANALYSIS"))
		{
			i = 0;
			aSum[i][0] = getString(R.string.all);
			aSum[i][1] = "0";
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.catalog);
			aSum[i][1] = "C";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.item);
			aSum[i][1] = "I";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.place);
			aSum[i][1] = "P";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.store);
			aSum[i][1] = "S";		
			adpSum.add(aSum[i][0]);
			i = i + 1;
			aSum[i][0] = getString(R.string.project);
			aSum[i][1] = "J";		
			adpSum.add(aSum[i][0]);
		}
		i = i + 1;
		aSum[i][0] = getString(R.string.day);
		aSum[i][1] = "D";		
		adpSum.add(aSum[i][0]);
		i = i + 1;
		aSum[i][0] = getString(R.string.month);
		aSum[i][1] = "M";			
		adpSum.add(aSum[i][0]);
		i = i + 1;
		aSum[i][0] = getString(R.string.year);
		aSum[i][1] = "Y";		
		adpSum.add(aSum[i][0]);

		adpSum.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spSum.setAdapter(adpSum);    	
		spSum.setTag(R.id.FIELD_TAG, aSum);   	
		String qry_def_sum_type = my.get_conf("qry_def_sum_type", "%");
		if (!qry_def_sum_type.equals(""))
		{
			my.set_ctrl_val(spSum, qry_def_sum_type, aSum);
		}
		String preSum = my.get_map_val(m_map, "p_sum", "");
		// "0" is the "All" value, so a p_sum of "0" leaves the configured default in place.
		if ((!preSum.equals("0")) && (!preSum.equals("")))
		{
			my.set_ctrl_val(spSum, preSum, aSum);
		}		
	}

	/**
	 * Rebuilds the category choices for m_cat_app_id and the current income/expense type. The
	 * "All" row (SN "%") comes first.
	 */
	private void fill_cat()
	{
		String app_id = m_cat_app_id;
		String type = my.get_ctrl_val(spType, "%", aType);

		sql = "select * ";
		sql = sql + "from APP_CAT ";
		sql = sql + "where 1=1 ";
		sql = sql + "and is_active in ('T','S') ";
		sql = sql + "and app_id = '" + app_id + "' ";
		sql = sql + "and upd_usn = '" + my.g_usn + "' ";
		// "%" is the "All" type, so no cat_type condition is added.
		if (!type.equals("%"))
		{
			sql = sql + "and cat_type = '" + type + "' ";
		}
		sql = sql + "order by i_order ";
		Cursor c = m_db.mydb_query(sql);

		aCatMap.clear();

		Map<String,String> map;
		map = new HashMap<String, String> ();
		map.put("TITLE", getString(R.string.all));
		map.put("SN", "%");
		boolean isSetAll = false;
		// If "%" is preset or already selected, "All" is checked and every category row below is
		// checked too.
		if ((m_pre_cat_id.contains("%")) || (aCatMapSelected.contains("%")))
		{
			aCatMapSelected.add("%");
			map.put("SELECTED", "T");
			isSetAll = true;
		}
		else if (!m_pre_cat_id.equals(""))
		{
			String[] aId;			
			// A comma-separated preset such as "3, 7" becomes the selected ids "3" and "7" after
			// trimming.
			if (m_pre_cat_id.contains(","))
			{
				aId = m_pre_cat_id.split(",");
			}
			else
			{
				aId = new String[1];
				aId[0] = m_pre_cat_id.trim();
			}
			for (int idx = 0; idx < aId.length; idx++)
			{
				aCatMapSelected.add(aId[idx].trim());
			}
			map.put("SELECTED", "F");
		}
		else if ((aCatMapSelected.contains("%")) && (m_pre_cat_id.equals("")))
		{
			aCatMapSelected.add("%");
			map.put("SELECTED", "T");
			isSetAll = true;
		}
		else
		{
			map.put("SELECTED", "F");			
		}
		aCatMap.add(map);

		while (c.moveToNext())
		{
			String cat_name = m_db.get_data(c, "CAT_NAME");
			String cat_id = m_db.get_data(c, "SN");
			String is_active = m_db.get_data(c, "IS_ACTIVE");

			map = new HashMap<String, String> ();	
			if (is_active.equals("S"))
			{
				cat_name = cat_name + " (" + getString(R.string.suspend) + ")";
			}
			map.put("TITLE", cat_name);
			map.put("SN", cat_id);

			// An empty preset also checks every category, but it leaves the "All" row unchecked.
			if ((aCatMapSelected.contains("%")) || (m_pre_cat_id.equals("")))
			{
				map.put("SELECTED", "T");
				aCatMapSelected.add(cat_id);
			}
			else if (!aCatMapSelected.contains(cat_id))
			{
				map.put("SELECTED", "F");
			}
			else
			{
				map.put("SELECTED", "T");
				aCatMapSelected.add(cat_id);
			}
			aCatMap.add(map);
		}
		m_db.mydb_close_cursor(c);
		msCat = (MultiSpinner) findViewById(R.id.spCat);
		Map<String,String> map_conf = new HashMap<String, String> ();		
		map_conf.put("TYPE", m_multi_choice_mode);
		msCat.set_config(map_conf);
		msCat.set_map(aCatMap, aCatMapSelected, mySpinnerListener);
		// The button keeps the normal font colour when "All" is chosen and turns blue when only a
		// subset of categories is being filtered.
		if (isSetAll)
		{
			set_btn_color(btnCat, R.color.font);
		}
		else
		{
			set_btn_color(btnCat, R.color.font_blue);
		}
	}
}
