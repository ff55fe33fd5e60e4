/*
 * Checks the app's own database of networks, its schema upgrade and its log filter. Each open of
 * WifiPriorityDataSource syncs the stored list with the networks Device has saved, so the stored
 * helper opens, lists and closes a new data source each time to see the current sync. The upgrade
 * helper builds an old-version database by hand before DatabaseHandler opens it. The log test sets
 * the LogLevel preference and reads back what Robolectric captured under the app's tag.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.za.flash.wifiprioritizer.middletier.DatabaseHandler;
import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;
import org.za.flash.wifiprioritizer.middletier.WifiPriorityDataSource;
import org.za.flash.wifiprioritizer.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

	final Context context = Device.context();

	String stored() {
		WifiPriorityDataSource dataSource = new WifiPriorityDataSource(context);
		dataSource.open(false);
		String list = dataSource.getAllWifiPriorityList().toString();
		dataSource.close();
		return list;
	}

	@Test
	public void syncRemovesForgottenNetworksUnlessTheDeviceListsNone() {
		Device.save("Home", "Office");
		assertEquals("[Home (PR 0:ID 1:AS true:DT 0:NI 0), Office (PR 1:ID 2:AS true:DT 0:NI 1)]", stored());
		// Removing Office from the device drops its stored row at the next sync.
		Device.wifiManager().removeNetwork(1);
		assertEquals("[Home (PR 0:ID 1:AS true:DT 0:NI 0)]", stored());
		// When the device lists no networks at all, sync keeps the stored rows, so Home remains.
		Device.wifiManager().removeNetwork(0);
		assertEquals("[Home (PR 0:ID 1:AS true:DT 0:NI 0)]", stored());
	}

	@Test
	public void syncWritesSystemPriorityWhenItDiffersUnlessTurnedOff() {
		Device.save("Home", "Office");
		WifiPriorityDataSource dataSource = new WifiPriorityDataSource(context);
		dataSource.open(false);
		dataSource.open(false);
		// After these opens, the device priorities are 10000 for the top stored network and 9999
		// for the next.
		assertEquals(10000, Device.saved(0).priority);
		assertEquals(9999, Device.saved(1).priority);

		// With SystemPriorityUpdate off, the changed stored priority is not written at the next
		// open, so Home keeps 10000.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SystemPriorityUpdate", false).commit();
		WifiNetwork home = dataSource.getWifiConfig("Home");
		home.setPriority(5);
		dataSource.updateWifiConfig(home);
		dataSource.open(true);
		assertEquals(10000, Device.saved(0).priority);
		dataSource.close();
	}

	/**
	 * Writes a one-row WifiConfigs table in the given old version's schema, lets DatabaseHandler
	 * upgrade it to version 7, and returns the cursor on the first remaining row.
	 */
	Cursor upgrade(int version, String table) {
		context.deleteDatabase("WifiPrioritizer");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("WifiPrioritizer"), null);
		// Only the first column differs between the versions tested: version 5 names it id and
		// version 6 names it _id.
		db.execSQL("CREATE TABLE WifiConfigs(" + table + ",ssid TEXT,priority INTEGER,autoswitch INTEGER,groupid INTEGER,disabledtill INTEGER)");
		db.execSQL("INSERT INTO WifiConfigs VALUES(7,'Home',3,1,0,0)");
		db.setVersion(version);
		db.close();
		SQLiteDatabase upgraded = new DatabaseHandler(context).getWritableDatabase();
		assertEquals(7, upgraded.getVersion());
		Cursor cursor = upgraded.rawQuery("SELECT _id,ssid,priority,networkid FROM WifiConfigs", null);
		cursor.moveToFirst();
		return cursor;
	}

	@Test
	public void upgradeKeepsRowsOfVersionsFiveAndSixAndRecreatesOthers() {
		for (int version : new int[] { 5, 6 }) {
			// For versions 5 and 6, the row keeps id 7, its ssid and priority 3, and gains a
			// networkid column that is null.
			Cursor row = upgrade(version, version == 5 ? "id INTEGER PRIMARY KEY" : "_id INTEGER PRIMARY KEY");
			assertEquals(7, row.getInt(0));
			assertEquals("Home", row.getString(1));
			assertEquals(3, row.getInt(2));
			assertEquals(true, row.isNull(3));
		}
		// Version 4 has its table recreated, so the row is gone and the count is 0.
		assertEquals(0, upgrade(4, "_id INTEGER PRIMARY KEY").getCount());
		context.deleteDatabase("WifiPrioritizer");
		// A database created from nothing starts directly at version 7.
		assertEquals(7, new DatabaseHandler(context).getWritableDatabase().getVersion());
	}

	@Test
	public void logLevelDropsLowerMessages() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LogLevel", "Warning").commit();
		ShadowLog.clear();
		// Logs one message per level, with the level's name as its text. With Warning set, only
		// Warning and Error reach the log, each written as "Test - " plus the message.
		for (LogLevel level : LogLevel.values()) Logger.log(context, level, "Test", level.name());
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WiFiPrioritizer")) logged.add(item.msg);
		assertEquals("[Test - Warning, Test - Error]", logged.toString());
	}
}
