/*
 * Wraps one SQLite file, weatherdb.db3 in the app's internal files directory, holding a single
 * weather_data table of current conditions plus five forecast days per row. Callers construct it,
 * call openDb to create or upgrade the schema and get the writable handle in m_weatherdb, work on
 * that public field, then call closeDb.
 */
package com.mitara.weather.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WeatherDatabaseHelper
{	
	/**
	 * Null until openDb runs; it is set either by onCreate on first creation or by
	 * getWritableDatabase.
	 */
	public SQLiteDatabase  m_weatherdb;
	private Context m_context;
	private String  m_dbpath;
	private WeatherDBOpenHelper m_dbopenhelper;
	
	public WeatherDatabaseHelper(Context context)
	{
		m_context = context;
		m_dbpath = m_context.getFilesDir().toString() + "/weatherdb.db3";
	}
	
	public void openDb()
	{
		m_dbopenhelper = (new WeatherDBOpenHelper(m_context, m_dbpath));
		// This runs onCreate when the file is new, or onUpgrade when its stored version is below
		// 2.
		m_weatherdb = m_dbopenhelper.getWritableDatabase();
	}
	
	public void closeDb()
	{
		// Guards against closeDb being called before openDb.
		if(null != m_weatherdb)
		{	
			m_weatherdb.close();
		}
	}

	class WeatherDBOpenHelper extends SQLiteOpenHelper
	{
		 public WeatherDBOpenHelper(Context context, String name)
		 {
			 super(context, name, null, 2);
		 }
		 
		 @Override
		 public void onCreate(SQLiteDatabase db)
		 {
			 String createString =
	         "create table weather_data(_id integer primary key autoincrement,citycode varchar(20)," +
			 "location varchar(20),published_data varchar(30),weathercode varchar(10),weathercode2 varchar(10),humity varchar(10)," +
			 "winds varchar(10),temp varchar(10),pm25 varchar(10),pm10 varchar(10)" +
			 ",_1stdate varchar(20),_1stlowtemp varchar(10),_1sthightemp varchar(10),_1stweathercode varchar(10),_1stweathercode2 varchar(10)" +
			 ",_2nddate varchar(20),_2ndlowtemp varchar(10),_2ndhightemp varchar(10),_2ndweathercode varchar(10),_2ndweathercode2 varchar(10)" +
			 ",_3rddate varchar(20),_3rdlowtemp varchar(10),_3rdhightemp varchar(10),_3rdweathercode varchar(10),_3rdweathercode2 varchar(10)" +
			 ",_4thdate varchar(20),_4thlowtemp varchar(10),_4thhightemp varchar(10),_4thweathercode varchar(10),_4thweathercode2 varchar(10)" +
			 ",_5thdate varchar(20),_5thlowtemp varchar(10),_5thhightemp varchar(10),_5thweathercode varchar(10),_5thweathercode2 varchar(10)" + ")";
			 db.execSQL(createString);
			 m_weatherdb = db;
		 }
		 
		 @Override
		 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		 {
			 System.out.println(
	         "---upgrade database called---Version" + oldVersion + "--->Version" + newVersion);
			 // Any stored rows are discarded; the table is rebuilt empty with the current columns.
			 db.execSQL("DROP TABLE weather_data");
			 onCreate(db);
		 }
	}
}
