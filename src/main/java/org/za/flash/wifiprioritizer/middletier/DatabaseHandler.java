/*
 * Creates and migrates the SQLite database that stores one row per configured Wi-Fi network in the
 * WifiConfigs table, with an index on ssid. The helper is built at schema version 7, so
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * lower. The private helpers each run one SQL statement and are combined in the order each
 * migration needs.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

	public DatabaseHandler(Context context) {
		super(context, "WifiPrioritizer", null, DB_V7);
		tag = "DatabaseHandler";
		this.context = context;
	}

	private final String tag;
	private final Context context;

	private static final int DB_V5 = 5;
	private static final int DB_V6 = 6;
	private static final int DB_V7 = 7;

	private void createTable(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE WifiConfigs(_id INTEGER PRIMARY KEY,ssid TEXT,priority INTEGER,autoswitch INTEGER,groupid INTEGER,disabledtill INTEGER,networkid INTEGER)";
		db.execSQL(sql);
	}

	private void dropTempTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE WifiConfigs_tmp");
	}
	
	private void dropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS WifiConfigs");
	}
	
	private void renameToTemp(SQLiteDatabase db)
	{
		String sql = "ALTER TABLE WifiConfigs RENAME TO WifiConfigs_tmp;";
		db.execSQL(sql);
	}

	private void createSsidIndex(SQLiteDatabase db)
	{
		db.execSQL("CREATE INDEX WiFiConfigs_Idx_SSID ON WifiConfigs (ssid)");
	}

	private void dropSsidIndex(SQLiteDatabase db)
	{
		db.execSQL("DROP INDEX IF EXISTS WiFiConfigs_Idx_SSID");
	}
	
	private void copyFromTemp(SQLiteDatabase db)
	{
		// The old table's id column feeds _id; networkid is not copied and stays NULL for migrated
		// rows.
		String sql = "INSERT INTO WifiConfigs(_id,ssid,priority,autoswitch,groupid,disabledtill)SELECT id,ssid,priority,autoswitch,groupid,disabledtill FROM WifiConfigs_tmp;";
		db.execSQL(sql);
	}
	
	private void addNetworkIdColumn(SQLiteDatabase db)
	{
		String sql = "ALTER TABLE WifiConfigs ADD COLUMN networkid INTEGER;";
		db.execSQL(sql);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
		createSsidIndex(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Logger.log(context, LogLevel.Info, tag, "Upgrading mDatabaseHandler");
		
		// Each case ends with break, so only one path runs: a version 5 database is rebuilt
		// through a temporary table into the full current schema, version 6 only gains the
		// networkid column, and any other stored version drops the table and recreates it empty,
		// losing its rows.
		switch (oldVersion) {
		case DB_V5:
			Logger.log(context, LogLevel.Info, tag, "Upgrading database...");
			renameToTemp(db);
			createTable(db);
			copyFromTemp(db);
			dropTempTable(db);
			// IF EXISTS lets this succeed whether or not the index survived the rename and drop;
			// the index is then built again on the new table.
			dropSsidIndex(db);
			createSsidIndex(db);
			break;
		case DB_V6: 
			addNetworkIdColumn(db);
			break;
		case DB_V7:
		default:
			Logger.log(context, LogLevel.Info, tag, "Dropping and recreating mDatabaseHandler");
			dropTable(db);
			createTable(db);
			createSsidIndex(db);
			break;
		}
	}
}
