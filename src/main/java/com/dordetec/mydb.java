/*
 * Wraps one read-write SQLite handle with helpers that read single values, read and write named
 * settings in SYS_INFO and APP_MAP, log money movements in DATA_TRANS while adjusting ACM_INFO
 * balances, remove a user's rows, and inspect table schemas. Reads return text, and get_data turns
 * NULL into "" and formats money columns as doubles. Each helper that opens a cursor for itself
 * closes it through mydb_close_cursor before returning, while mydb_query hands its cursor to the
 * caller to close. The set_ methods first count matching rows through get_arg_val and then choose
 * an update or an insert. Query-building methods all write into the shared sql field, and the
 * handle is usable only until mydb_close is called.
 */
package com.dordetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class mydb {
	
	public static final	int			DB_VERSION				= 1;

	public static final	String		TBL_ACM_DATA			= "ACM_DATA";
	public static final	String		TBL_ACM_INFO			= "ACM_INFO";
	public static final	String		TBL_ANALYSIS			= "QRY_ANALYSIS";
	public static final	String		TBL_APP_CAT				= "APP_CAT";
	public static final	String		TBL_APP_CURY			= "APP_CURY";
	public static final	String		TBL_APP_FIELD			= "APP_FIELD";
	public static final	String		TBL_APP_ITEM			= "APP_ITEM";
	public static final	String		TBL_APP_STOCK			= "APP_STOCK";
	public static final	String		TBL_DATA_TRANS			= "DATA_TRANS";
	public static final	String		TBL_ERM_ACM				= "ERM_ACM";
	public static final	String		TBL_ERM_CART			= "ERM_CART";
	public static final	String		TBL_ERM_DATA			= "ERM_DATA";
	public static final	String		TBL_ERM_INVOICE			= "ERM_INVOICE";
	public static final	String		TBL_FILE_UPLOAD			= "FILE_UPLOAD";
	public static final	String		TBL_MAP_DATA			= "MAP_DATA";
	public static final String		TBL_USR_INFO			= "USR_INFO";
	public static final	String		TBL_APP_MAP				= "APP_MAP";
	public static final	String		TBL_SYS_INFO			= "SYS_INFO";
	public static final	String		TBL_ERM_BGT				= "ERM_BGT";

	public static final String 		DB_NAME					= "dordetec.db";
	public static final String 		DB_NAME_INIT			= "dordetec_init.db";
    public static final String 		DB_FILE					= my.DB_PATH +DB_NAME;

    /**
     * Column list for the inserts here. g_db_fix_values supplies values only for the first two of
     * these four columns, so each insert must append exactly two more values for rec_usn and
     * upd_usn right after it, as set_sys_var and set_map_var do.
     */
    public static String g_db_fix_fields = "rec_time, "
    									+"upd_time, "
    									+"rec_usn, "
    									+"upd_usn ";
    
    public static String g_db_fix_values = " datetime('now','localtime'), "
    									+" datetime('now','localtime') ";

    /**
     * Spliced into the SQL text as it is, so the timestamp comes from SQLite's clock, in local
     * time, when the statement runs.
     */
    public static String g_datetime_now = " datetime('now', 'localtime') ";

	/**
	 * Each instance opens its own read-write handle on dordetec.g_db_file when it is constructed,
	 * and it stays open until mydb_close is called.
	 */
	public SQLiteDatabase	db				= SQLiteDatabase.openDatabase(dordetec.g_db_file,  null, SQLiteDatabase.OPEN_READWRITE);
	/**
	 * Scratch buffer that each query-building method overwrites before use; between calls it holds
	 * whatever the last method built.
	 */
	private String			sql;

	public Cursor mydb_query(String sql){
		return db.rawQuery(sql, null);
	}

	public void mydb_exec(String sql){
		db.execSQL(sql);
	}
	
	/**
	 * Returns a column of the cursor's current row as text. It returns "" for an empty field name,
	 * a column the cursor lacks, or SQL NULL. Money columns (names starting with BANK_MNY, or
	 * VAL_2, V_2, MNY_PRICE and MNY_PRICE_IN in any case) are read with getDouble, so a stored 5
	 * comes back as "5.0" and NULL as "0.0".
	 */
	public String get_data(Cursor recAny, String pField) {
		String sRet = "";

		if (pField.equals(""))
			return "";
		
		int iCol = recAny.getColumnIndex(pField);

		if (iCol >= 0){
			if (pField.startsWith("BANK_MNY") 
					|| pField.equalsIgnoreCase("VAL_2")
					|| pField.equalsIgnoreCase("V_2")
					|| pField.equalsIgnoreCase("MNY_PRICE")
					|| pField.equalsIgnoreCase("MNY_PRICE_IN")){

				double dVal = recAny.getString(iCol)==null ? 0 : recAny.getDouble(iCol);
				
				sRet = Double.toString(dVal);
			}
			else
				sRet = recAny.getString(iCol);
		}

		if (sRet==null)
			sRet = "";
			
		return sRet;
	}
	
	/**
	 * Returns the first column of the first row as text, or "" when the query yields no row. A
	 * NULL value comes back as null, since getString is used without get_data's handling.
	 */
	public String get_sql_val(String pSql_){
		String sRet = "";
		
	    Cursor g_rec_any = mydb_query(pSql_);
	    
	    if  (g_rec_any.moveToFirst())
	    	sRet = g_rec_any.getString(0);
	    
	    mydb_close_cursor(g_rec_any);
	    
	    return sRet;
	}
	
	/**
	 * Works like the one-argument form, but when pIsNumber is set the value is re-read as a
	 * double: NULL gives "0.0" and 7 gives "7.0". With no row the result stays "".
	 */
	public String get_sql_val(String pSql_, boolean pIsNumber){
		String sRet = "";
		
	    Cursor g_rec_any = mydb_query(pSql_);
	    
	    if  (g_rec_any.moveToFirst()){
	    	sRet = g_rec_any.getString(0);
	    	
	    	if (pIsNumber){
		    	double dVal = g_rec_any.getString(0)==null ? 0 : g_rec_any.getDouble(0);
		    	
		    	sRet = Double.toString(dVal);
	    	}
	    }

	    mydb_close_cursor(g_rec_any);
	    
	    return sRet;
	}
	
	/**
	 * Binds pArgs to the ? markers. Callers pass count(*) queries and compare the result with "0";
	 * this works because count(*) always returns exactly one row.
	 */
	String get_arg_val(String pSql_, String[] pArgs){
		String sRet = "";

		Cursor recAny = db.rawQuery(pSql_, pArgs);

		if (recAny.moveToFirst())
			sRet = recAny.getString(0);

		mydb_close_cursor(recAny);

		return sRet;
	}
	
	/**
	 * Loads each VAR_NAME/VAR_VALUE pair for one system name into a map keyed by the lowercased
	 * VAR_NAME. sys_name is matched case-insensitively through upper(), and with pByUsr only rows
	 * whose upd_usn equals my.g_usn are read. If a VAR_NAME repeats, the value from the last row
	 * returned wins.
	 */
	public Map<String, String> get_sys_vars(String pSysName, boolean pByUsr){
		Map<String, String> mp = new HashMap<String, String>();
		String sKey, sVal;
		
		// SEL
        sql = "select * ";
        sql += "from SYS_INFO ";

        // WHERE
        sql += "where 1=1 ";

        sql += "and upper(sys_name) = ? ";

        ArrayList<String> alArg = new ArrayList<String>();
        alArg.add(pSysName.toUpperCase());

        if (pByUsr){
        	sql += "and upd_usn = ? ";
        	alArg.add(String.valueOf(my.g_usn));
        }

        Cursor recTyp = db.rawQuery(sql, alArg.toArray(new String[0]));
		
        while (recTyp.moveToNext()){
        	sKey = get_data(recTyp, "VAR_NAME").toLowerCase();
        	sVal = get_data(recTyp, "VAR_VALUE");

        	mp.put(sKey, sVal);
        }

        mydb_close_cursor(recTyp);
		
		return mp;
	}
	
	/**
	 * Unlike get_sys_vars, this compares the stored sys_name and var_name directly against the
	 * uppercased arguments, so only rows stored in uppercase match, which is how set_sys_var
	 * writes them. It returns "" when no row matches.
	 */
	public String get_sys_var(String pSysName, String pVarName, boolean pByUsr){
		String sRet = "";

		// SEL
        sql = "select * ";
        sql += "from SYS_INFO ";

        // WHERE
        sql += "where 1=1 ";

        sql += "and sys_name = ? ";
        sql += "and var_name = ? ";

        ArrayList<String> alArg = new ArrayList<String>();
        alArg.add(pSysName.toUpperCase());
        alArg.add(pVarName.toUpperCase());

        if (pByUsr){
        	sql += "and upd_usn = ? ";
        	alArg.add(String.valueOf(my.g_usn));
        }

        Cursor recTyp = db.rawQuery(sql, alArg.toArray(new String[0]));
        
        if (recTyp.moveToFirst())
        	sRet = get_data(recTyp, "VAR_VALUE");

        if (sRet == null)
        	sRet = "";
        
        mydb_close_cursor(recTyp);
		
		return sRet;
	}
	
	/**
	 * Upserts one setting: it counts rows with the same filter that get_sys_var uses, updates them
	 * if any exist, and otherwise inserts one. pVarValue passes through String.valueOf, so a null
	 * value is stored as the text "null".
	 */
	public void set_sys_var(String pSysName, String pVarName, String pVarValue, boolean pByUsr){
		// SEL
		sql = "select count(*) from SYS_INFO ";
		// WHERE
		sql += "where 1=1 ";
		sql += "and sys_name = ? ";
		sql += "and var_name = ? ";

		ArrayList<String> alArg = new ArrayList<String>();
		alArg.add(pSysName.toUpperCase());
		alArg.add(pVarName.toUpperCase());

        if (pByUsr){
        	sql += "and upd_usn = ? ";
        	alArg.add(String.valueOf(my.g_usn));
        }
        
		
		if (!get_arg_val(sql, alArg.toArray(new String[0])).equals("0")){ // Update
			alArg.clear();
			sql = "update SYS_INFO set ";
			sql += "var_value = ? ";
			alArg.add(String.valueOf(pVarValue));
			sql += ", upd_time = " +g_datetime_now +" ";
	        if (pByUsr){
	        	sql += ", upd_usn = ? ";
	        	alArg.add(String.valueOf(my.g_usn));
	        }

	        sql += "where 1=1 ";
	        sql += "and sys_name = ? ";
	        sql += "and var_name = ? ";
	        alArg.add(pSysName.toUpperCase());
	        alArg.add(pVarName.toUpperCase());
	        
	        if (pByUsr){
	        	sql += "and upd_usn = ? ";
	        	alArg.add(String.valueOf(my.g_usn));
	        }
		}
		else{ //Insert
			alArg.clear();
			sql = "insert into SYS_INFO ";
			sql += "(" +g_db_fix_fields;
			sql += ", is_active, sys_name, var_name, var_value ";
			sql += ") values (";
			sql += g_db_fix_values;

	        // rec_usn and upd_usn get my.g_usn for a per-user setting and '-1' otherwise, filling
	        // the two columns that g_db_fix_values leaves open.
	        if (pByUsr){
	        	sql += ", ?, ? ";
	        	alArg.add(String.valueOf(my.g_usn));
	        	alArg.add(String.valueOf(my.g_usn));
	        }
	        else
	        	sql += ", '-1', '-1' ";
	        
			sql += ", 'T' ";
			sql += ", ? ";
			sql += ", ? ";
			sql += ", ? ";
			alArg.add(pSysName.toUpperCase());
			alArg.add(pVarName.toUpperCase());
			alArg.add(String.valueOf(pVarValue));
			sql += ") ";
		}

		// execSQL binds the arguments in the order they were added, so each branch appends its
		// values in the same order as its ? markers.
		db.execSQL(sql, alArg.toArray());
	}

	/**
	 * Returns every column of the first matching APP_MAP row for pMapId and my.g_usn, keyed by
	 * column name, plus "VAL" holding MAP_VAL with NULL turned into "". With no matching row the
	 * map holds only "VAL" = pDef. The map id is matched case-insensitively.
	 */
	public Map<String, String> get_map_var(String pMapId, String pDef){
		Map<String, String> mp = new HashMap<String, String>();
		
		// SEL
        sql = "select * ";
        sql += "from APP_MAP ";
        
        // WHERE
        sql += "where 1=1 ";
        
        sql += "and lower(map_id) = ? ";
        sql += "and upd_usn = ? ";
        
        Cursor recMap = db.rawQuery(sql, new String[]{pMapId.toLowerCase(), String.valueOf(my.g_usn)});
        
        if (recMap.moveToFirst()){
        	for (int i=0; i<recMap.getColumnCount(); i++){
        		mp.put(recMap.getColumnName(i), recMap.getString(i));
        	}

        	String sVal = get_data(recMap, "MAP_VAL");
        	
        	mp.put("VAL", sVal);
        }
        else
        	mp.put("VAL", pDef);
        
        mydb_close_cursor(recMap);
		
		return mp;
	}
	
	/**
	 * Writes pMapVal into the column named by pMapField for the current user's pMapId row, and
	 * inserts the row if none exists. pMapField is spliced into the SQL as a column name, so it
	 * must name an APP_MAP column.
	 */
	public void set_map_var(String pMapId, String pMapField, String pMapVal){
		// SEL
		sql = "select count(*) ";
		sql += "from APP_MAP ";
        sql += "where 1=1 ";
        sql += "and lower(map_id) = ? ";
        sql += "and upd_usn = ? ";

		Object[] oArg;

		if (get_arg_val(sql, new String[]{pMapId.toLowerCase(), String.valueOf(my.g_usn)}).equals("0")){ // Insert
            sql = "insert into APP_MAP ";
            sql += "(" +g_db_fix_fields;
            sql += ", is_active, map_id, " +pMapField +" ";
            sql += ") values (";
            sql += g_db_fix_values;

        	sql += ", ?, ? ";

        	sql += ", 'T' ";
        	sql += ", ? ";
        	sql += ", ? ";
            sql += ") ";

            // map_id is stored uppercased; because lookups apply lower() to the stored value and
            // the argument, the row is found again whatever case the caller uses.
            oArg = new Object[]{String.valueOf(my.g_usn), String.valueOf(my.g_usn), pMapId.toUpperCase(), String.valueOf(pMapVal)};
		}
		else{ // Update
			sql = "update APP_MAP set ";
			sql += "upd_time = " +g_datetime_now +" ";
			sql += ", " +pMapField +" = ? ";
			sql += "where 1=1 ";
			sql += "and upd_usn = ? ";
			sql += "and lower(map_id) = ? ";

			oArg = new Object[]{String.valueOf(pMapVal), String.valueOf(my.g_usn), pMapId.toLowerCase()};
		}
		
		db.execSQL(sql, oArg);
	}

	/**
	 * Adds pVal to the bank_mny of the ACM_INFO row whose sn is pSn. SQLite converts the bound
	 * text to a number in the addition, so "-20" lowers the balance by 20.
	 */
	public void upd_acm_info(String pSn, String pVal){
		// UPD
		sql = "update ACM_INFO set ";
		sql += " bank_mny = bank_mny + ? ";
		// WHERE
		sql += "where sn = ? ";
		
		db.execSQL(sql, new Object[]{pVal, pSn});
	}
	
	/**
	 * Dispatches on pAct: "ins" logs a movement and applies it to the account balance, "upd" marks
	 * one of the current user's rows as synced, and "purge" deletes synced rows for all users. Any
	 * other value does nothing.
	 */
	public void upd_data_trans(String pAct, String pAppId, int pDataSn, int pAcmId, double pMny){
		if (pAct.equals("ins")){
			// A zero amount writes neither the DATA_TRANS row nor the balance change.
			if (pMny==0)
				return;
			
			// INS
			sql = "insert into ";
			sql += " DATA_TRANS (";
			sql += " " +g_db_fix_fields +" ";
			sql += ", is_active, sn, app_id, data_sn, acc_id, price, is_sync ";
			sql += ") values (";
			sql += g_db_fix_values +" ";
			sql += ", ? "; // rec_usn
			sql += ", ? "; // upd_usn
			sql += ", 'T' "; // is_active
			sql += ", ? "; // SN
			sql += ", ? ";
			sql += ", '" +pDataSn +"' ";
			sql += ", '" +pAcmId +"' ";
			sql += ", '" +pMny +"' ";
			sql += ", 'F' "; // is_sync
			sql += ")";
	
			// The sn is the value my.gen_min_sn returns for DATA_TRANS, and app_id is stored
			// lowercased. The row starts with is_sync 'F', so a later "upd" call can flag it.
			db.execSQL(sql, new Object[]{String.valueOf(my.g_usn), String.valueOf(my.g_usn), String.valueOf(my.gen_min_sn("DATA_TRANS")), pAppId.toLowerCase()});
			
			// Update ACM bank money
			sql = "update ACM_INFO set ";
			// The balance moves by the logged amount on the ACM_INFO row whose sn is pAcmId; for
			// example, pMny 12.5 adds 12.5 and -3.0 subtracts 3.
			sql += " bank_mny = bank_mny + " +Double.toString(pMny).replaceAll(",", "") +" ";
			sql += "where 1=1 ";
			sql += "and sn = '" +pAcmId +"' ";
	
			mydb_exec(sql);
		}
		else if (pAct.equals("upd")){
			// UPD
			sql = "update DATA_TRANS set ";
			sql += " is_active = 'T' ";
			sql += ", upd_time = " +g_datetime_now +" ";
			sql += ", is_sync = 'T' ";
			// WHERE
			sql += "where 1=1 ";
			sql += "and upd_usn = ? ";
			sql += "and sn = '" +pDataSn +"' ";
			
			db.execSQL(sql, new Object[]{String.valueOf(my.g_usn)});
		}
		else if (pAct.equals("purge")){
			// DEL
			sql = "delete from DATA_TRANS ";
			// WHERE
			sql += "where 1=1 ";
			// Removes only rows already flagged by "upd", with no upd_usn filter.
			sql += "and is_sync ='T' ";
			
			mydb_exec(sql);
		}
	}
	
	/**
	 * Removes one user's data. Each active APP_MAP row with map_id 'SYNC.ITEM', taken in
	 * map_order, names in MAP_VAL a table whose rows with upd_usn = pUsr are deleted. After that
	 * come the user's SYS_INFO rows and the USR_INFO row whose sn is pUsr.
	 */
	public void del_usr(String pUsr){
        sql = "select a.*, a.MAP_NAME_" +my.get_lang_idx() +" MAP_NAME ";
        sql += "from APP_MAP a ";
        sql += "where 1=1 ";
        sql += "and is_active = 'T' ";
        sql += "and map_id = 'SYNC.ITEM' ";
        sql += "order by map_order ";

        // Delete from all synced tables
	    Cursor recSync = mydb_query(sql);
	    
		while (recSync.moveToNext()){
			String sTbl = get_data(recSync, "MAP_VAL").toLowerCase();
			
			// An entry of "all" in any case is skipped rather than used as a table name.
			if (sTbl.equals("all"))
				continue;

			// DEL
			sql = "delete from " +sTbl +" ";
			// WHERE
			sql += "where upd_usn = ? ";
			
			db.execSQL(sql, new Object[]{pUsr});
		}
	    
		mydb_close_cursor(recSync);
		
		// Delete from sys_info
		sql = "delete from SYS_INFO ";
		// WHERE
		sql += "where upd_usn = ? ";
		
		db.execSQL(sql, new Object[]{pUsr});
		
		// Delete from usr_info
		sql = "delete from USR_INFO ";
		// WHERE
		sql += "where sn = ? ";
		
		db.execSQL(sql, new Object[]{pUsr});
	}
	
	/**
	 * Compares uppercased names, so "app_map" and "APP_MAP" find the same table.
	 */
	public boolean is_table_exists(String pTableName){
		boolean bRet = false;
		
  		// SEL
		sql = "select count(*) from sqlite_master ";
		// WHERE
		sql += "where upper(tbl_name) = ? ";
		
		if (!get_arg_val(sql, new String[]{pTableName.toUpperCase()}).equals("0"))
			bRet = true;
		
		return bRet;
	}
	
	/**
	 * Column names are compared exactly, so "MAP_VAL" does not match a column declared as map_val,
	 * whereas get_table_fields uppercases its names. The cursor is closed on both return paths.
	 */
	public boolean is_column_exists(String pTableName, String pFieldName){		
  		// SEL
		sql = "PRAGMA table_info(" +pTableName +")";
		
		Cursor recAny = mydb_query(sql);
		
		while (recAny.moveToNext()){
			String sColVal = get_data(recAny, "name");
			
			if (sColVal.equals(pFieldName)){
				mydb_close_cursor(recAny);
				return true;
			}
		}

		mydb_close_cursor(recAny);
		return false;
	}

	/**
	 * Returns column names in declaration order, uppercased.
	 */
	public ArrayList<String> get_table_fields(String pTableName){
  		ArrayList<String> alField = new ArrayList<String>();

  		// SEL
		sql = "PRAGMA table_info(" +pTableName +")";
		
		Cursor recAny = mydb_query(sql);
		
		while (recAny.moveToNext()){
			String sColVal = get_data(recAny, "name");
			
  			alField.add(sColVal.toUpperCase());
		}

		mydb_close_cursor(recAny);
		
		return alField;
	}
	
	/**
	 * Any later call on this instance uses a closed handle. Calling this a second time does
	 * nothing, because isOpen is checked first.
	 */
	public void mydb_close(){
		if (db == null)
			return;
		
		if (db.isOpen())
			db.close();
	}
	
	/**
	 * Null and already-closed cursors are ignored, so callers can pass any cursor on any path.
	 */
	public void mydb_close_cursor(Cursor pRec){
		
		if (pRec == null)
			return;
		
		if (!pRec.isClosed())
			pRec.close();
		
		return;
	}
	
	/**
	 * Returns the row whose sn is pSn as a map keyed by the uppercased column names from
	 * get_table_fields, with values formatted by get_data. An empty map means no such row exists.
	 * pTable is spliced into the SQL as a table name.
	 */
	public Map<String, String> get_table_data(String pTable, String pSn){
		Map<String, String> mp = new HashMap<String, String>();
		
		String sField;
		String sVal;
		
		ArrayList<String> alField = get_table_fields(pTable);
		
  		// Get data
		sql = "select * from " +pTable +" ";
		sql += "where sn = ? ";
		
		Cursor recAny = db.rawQuery(sql, new String[]{String.valueOf(pSn)});

		if (recAny.moveToFirst()){
			for (int i=0; i<alField.size(); i++){
				sField = alField.get(i);
				sVal = get_data(recAny, sField);
				
				mp.put(sField, sVal);
			}
		}

    	mydb_close_cursor(recAny);
    	
    	return mp;
	}
}
