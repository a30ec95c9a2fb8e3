/*
 * Holds the app's SQLite database as one instance for the whole process, handed out by
 * getDbHelper. On first creation it runs the DDL list from DbConst. It then seeds the setting and
 * tele_health_system_url tables, but only when each is empty. An upgrade applies its version steps
 * in ascending order, each guarded by oldVersion so a device that skipped versions still runs
 * every later step. It then reruns onCreate, which again seeds only empty tables. SQL failures are
 * logged and rethrown, so opening the database fails.
 */
package com.cyrobex.tdlink.bm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bm.constant.DbConst;

public final class DbHelper extends SQLiteOpenHelper
{
	private static final String TAG = "DbHelper";

    /**
     * Singleton created on first use. The synchronized getter guards its creation.
     */
    private static DbHelper sDbHelper;
	
    public static synchronized DbHelper getDbHelper(Context context)
    {
        if (null == sDbHelper)
        {
            // Only the first caller's context is used; later calls ignore their context argument.
            sDbHelper = new DbHelper(context);
        }
        return sDbHelper;
    }
    
    private DbHelper(Context context)
    {
        // 6 is the target schema version. Opening a file with a lower stored version calls
        // onUpgrade with that version.
        super(context, "TDLink_BM.db", null, 6);
    }
    
    public void closeDb()
    {
    	// Closes the open database but keeps the singleton. A later openDb opens it again.
    	close();
    }
	
    /**
     * Create tables and insert default data.
     */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			createTables(db);
			// Seeding queries the new tables, so it must run after createTables.
			insertDefaultSettings(db);
			insertDefaultTeleHealthSystemUrls(db);
		}
		catch (SQLException sqle)
		{
			Log.e(TAG, sqle.getMessage(), sqle);
			throw sqle;
		}		
	}
	
	/**
	 * DB 版本升級.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			/*- v1 to v2 -*/
			if (oldVersion < 2)
			{
				upgradeToVersion2(db);
			}
			/*- v2 to v3 -*/
			if (oldVersion < 3)
			{
				upgradeToVersion3(db);
			}
			/*- v3 to v4 -*/
			if (oldVersion < 4)
			{
				upgradeToVersion4(db);
			}
			/*- v4 to v5 -*/
			if (oldVersion < 5)
			{
				// The v4 to v5 step runs the site URL reset from upgradeToVersion2 again.
				upgradeToVersion2(db);
			}
			/*- v5 to v6 -*/
			if (oldVersion < 6)
			{
				upgradeToVersion6(db);
			}
			
			onCreate(db);
		}
		catch (SQLException sqle)
		{
			Log.e(TAG, sqle.getMessage(), sqle);				
			throw sqle;
		}
	}
	
	public SQLiteDatabase openDb() throws SQLException
	{
		return getWritableDatabase();
	}
	
	/**
	 * Create tables
	 */
	private void createTables(SQLiteDatabase db)
	{
		//Table DDL
		for (String ddl : DbConst.CREATE_TABLES_SQL)
		{			
			// Blank entries in the DDL array are skipped.
			if (!TextUtils.isEmpty(ddl.trim()))
			{
				db.execSQL(ddl);
			}
		}
	}
	
	/**
	 * 初始化系統設定
	 */
	private void insertDefaultSettings(SQLiteDatabase db)
	{		
		String[] columns = {"_id"};
		// The row count decides whether to seed. If any row exists, the stored settings are left
		// unchanged.
		Cursor myCursor = db.query("setting", columns, null, null, null, null, null);			
		myCursor.moveToFirst();
		int total = myCursor.getCount();
		myCursor.close();
		
		if( total <= 0 )
		{
			String setDfSql = " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GENDER_TYPE', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('WEIGHT_UNIT', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('USER_PHOTO', 1, ''); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('WEIGHT_TARGET', 0, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'USER_NO', 0, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'AGE', 0, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_SW', 1, '0'); INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_AUTO_SW', 1, '0');";
			// Split on ';' because execSQL runs one statement per call. The empty piece after the
			// last ';' is filtered out by the trim check below.
			String sqlelist[] = setDfSql.split(";");
			
			int setCnt = sqlelist.length;
			
			for(int i=0;i<setCnt;i++)
			{
				String oneQry = sqlelist[i];
			    
				if( !"".equals(oneQry.trim()) )
			    {			        
					//執行 SQL command
					db.execSQL(oneQry);
			    }			    
			}				
		}		
	}	
	
	/**
	 * 初始化 TeleHealth System Urls 
	 */
	private void insertDefaultTeleHealthSystemUrls(SQLiteDatabase db)
	{		
		String[] columns = {"_id"};
		Cursor myCursor = db.query("tele_health_system_url", columns, null, null, null, null, null);			
		
		myCursor.moveToFirst();
		int total = myCursor.getCount();
		myCursor.close();
		
		if( total <= 0 )
		{
			// The four DbConst collections are parallel and read with the same index. Each must
			// have at least as many entries as TELE_HEALTH_SITE_NAMES.
			int cnt = DbConst.TELE_HEALTH_SITE_NAMES.length;
			
			for(int i=0; i<cnt; i++)
			{
				ContentValues values = new ContentValues();
				values.put("site_name", DbConst.TELE_HEALTH_SITE_NAMES[i]);
				values.put("url",DbConst.TELE_HEALTH_URLS[i]);
				values.put("encryption",DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
				values.put("encryption_key",DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
							
				// insertOrThrow turns a constraint failure into an SQLException. onCreate or
				// onUpgrade then logs it and rethrows it.
				db.insertOrThrow("tele_health_system_url", null, values);				
			}	
		}		
	}	
	
	//v1->v2
	private void upgradeToVersion2(SQLiteDatabase db)
	{
		//Remove all Site Urls
		db.delete("tele_health_system_url", null, null);	
		
		//Import new Site Urls
		insertDefaultTeleHealthSystemUrls(db);
	}
	
	//v2->v3
	private void updateVersion3(SQLiteDatabase db)
	{
		//DataSysTID Missing Info.
		Cursor cursor = db.rawQuery(" SELECT * FROM medical_record;", null);
		
		while(cursor.moveToNext())
		{
			// The new column is NULL in existing rows after ALTER TABLE. Each row is set to an
			// empty string through an _id equality filter.
			int medicalRecordId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			
			ContentValues record_values = new ContentValues();			
			record_values.put("data_sys_id", "");	
			
			String whereClause = "_id" + 
					" = "+medicalRecordId;		
			
			db.update("medical_record", record_values, whereClause, null);			
		}		

		cursor.close();		
	}	
	private void upgradeToVersion3(SQLiteDatabase db)
	{
		// The column must exist before updateVersion3 writes to it.
		db.execSQL(" ALTER TABLE medical_record ADD data_sys_id TEXT;");
		
		updateVersion3(db);		
	}
	
	//v3->v4	
	private void updateVersion4(SQLiteDatabase db)
	{
		//DateTime Missing Info.
		Cursor cursor = db.rawQuery(" SELECT * FROM medical_record_note;", null);
		
		while(cursor.moveToNext())
		{
			// Writes 0 to m_datetime for every note, row by row, by _id.
			int noteId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			
			ContentValues record_values = new ContentValues();			
			record_values.put("m_datetime", 0);	
			
			String whereClause = "_id" + 
					" = "+noteId;
			
			db.update("medical_record_note", record_values, whereClause, null);			
		}		

		cursor.close();		
	}	
	
	private void upgradeToVersion4(SQLiteDatabase db)
	{
		// SQLite requires a default value when adding a NOT NULL column
		db.execSQL(" ALTER TABLE medical_record_note ADD m_datetime INTEGER NOT NULL DEFAULT 0;");
		
		updateVersion4(db);		
	}
	
	//v5->v6
	private void upgradeToVersion6(SQLiteDatabase db)
	{
		//Reset all Site Urls
		upgradeToVersion2(db);
				
		// Site URLs are reset first. DbConst's v6 statements then run one by one in array order.
		String[] sql_list = DbConst.UPGRADE_V6_SQL_SCRIPTS_STEP;
		
		for(String sql : sql_list)
		{
			db.execSQL(sql);
		}
		
	}	
}
