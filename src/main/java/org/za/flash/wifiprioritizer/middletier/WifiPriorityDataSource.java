/*
 * Keeps a SQLite table WifiConfigs of per-SSID settings in step with the networks the system
 * WifiManager has configured, and serves its rows as WifiNetwork objects, maps, lists or a raw
 * cursor. open() must run first: it stores the writable database in the shared database field,
 * which every query and write uses, and then calls syncSystemPriorities. That sync adds rows for
 * newly seen system networks, pushes each stored priority to the system as 10000 minus it, keeps
 * network ids current and deletes rows whose SSID the system no longer lists. Reads sort by stored
 * priority ascending, so the lowest stored value gets the highest system priority.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.za.flash.wifiprioritizer.model.WifiNetwork;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiPriorityDataSource {
	// Database fields
	private SQLiteDatabase database;
	private final DatabaseHandler dbHelper;
	/**
	 * Order matters: the cursor readers fetch these by index 0 to 6 and hand them to the
	 * WifiNetwork constructor in this sequence.
	 */
	private final String[] columns = {"_id","ssid","priority","autoswitch","groupid","disabledtill","networkid"};
	private final Context context;
	private final String tag;
	private final SharedPreferences preferences;
	private final WifiManager wifiManager;
	
	public WifiPriorityDataSource(Context context) {
		dbHelper = new DatabaseHandler(context);
		this.context = context;
		tag = "WifiPriorityDataSource";
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public WifiNetwork getWifiConfig(String ssid) {
		WifiNetwork wifiNetwork = null;
			Cursor cursor = null;
			try {
				// Only the first matching row is used; with no match the method returns null,
				// which syncSystemPriorities avoids by checking containsSSID first.
				cursor = database.query("WifiConfigs", columns, "ssid=?", new String[] {String.valueOf(ssid)}, null,
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					wifiNetwork = new WifiNetwork(cursor.getInt(0), cursor.getString(1),
						cursor.getInt(2), cursor.getInt(3), cursor
							.getInt(4), cursor.getInt(5), cursor.getInt(6), context);
				Logger.log(context, LogLevel.Debugging, tag, "Entry: " + wifiNetwork.toString());
				}
			} catch (SQLiteException ex) {
				Logger.log(context, LogLevel.Warning, tag, "getWifiConfig - Could not open mWifiPriorityDataSource for reading.");
				throw ex;
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return wifiNetwork;
	}
	
	public void close() {
		dbHelper.close();
	}

	/**
	 * The force flag is passed through to the sync, where it pushes priorities to the system even
	 * when they already match.
	 */
	public void open(Boolean force) {
		database = dbHelper.getWritableDatabase();
		syncSystemPriorities(force);
	}
	
	public void addWifiConfig(WifiNetwork wifiConfig) {
		try {
			ContentValues values = new ContentValues();
			values.put("ssid", wifiConfig.getSsid());
			values.put("priority", wifiConfig.getPriority());
			values.put("autoswitch", wifiConfig.getAutoSwitchValue());
			values.put("groupid", wifiConfig.getGroupId());
			values.put("disabledtill", wifiConfig.getDisabledTill());
			values.put("networkid", wifiConfig.getNetworkId());
	 
			// Inserting Row
			database.insert("WifiConfigs", null, values);
		} catch (SQLiteException ex) {
			Logger.log(context, LogLevel.Warning, tag, "addWifiConfig - Could not open mWifiPriorityDataSource for writing.");
			throw ex;
		}
	}

	public Boolean containsSSID(String ssid) {
		Cursor c = null;
		// True as soon as at least one row has the SSID, so duplicate rows still count as present.
		Boolean containsResult = false;
		try {
			c = database.query("WifiConfigs", new String[] {"_id"}, "ssid=?", new String[] {ssid}, null,
					null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					containsResult = true;
				}
			}
		} catch (SQLiteException ex) {
			Logger.log(context, LogLevel.Warning, tag, "containsSSID - Could not open mWifiPriorityDataSource for reading.");
			throw ex;
		} finally {
			if (c != null) c.close();
		}
		return containsResult;
	}
	
	public Map<String, WifiNetwork> getAllWifiPriorities() {
		Cursor cursor = null;
        // LinkedHashMap keeps the priority order of the query; if two rows share an SSID the later
        // row replaces the value but keeps the first row's position.
        Map<String, WifiNetwork> wifiConfigSet = new LinkedHashMap<String, WifiNetwork>();
        try {
			cursor = database.query("WifiConfigs", columns, null, null, null, null, "priority", null);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						WifiNetwork wifiNetwork = new WifiNetwork(cursor.getInt(0), cursor.getString(1),
										cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), 
										cursor.getInt(5), cursor.getInt(6), context);
						Logger.log(context, LogLevel.Debugging, tag, "Entry: " + wifiNetwork.toString());
						wifiConfigSet.put(wifiNetwork.getSsid(), wifiNetwork);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException ex) {
			Logger.log(context, LogLevel.Warning, tag, "getAllWifiPriorities - Could not open mWifiPriorityDataSource for reading.");
			throw ex;
		} finally {
			if (cursor != null) cursor.close();
		}
        return wifiConfigSet;
	}

	public void syncSystemPriorities(Boolean force) {
		if (wifiManager != null) {
			try {
				Map<String, WifiConfiguration> wifiSupplicantMap = getConfiguredNetworkMap();
				// An empty map, for example when the system returns no configured networks, skips
				// both the add/update pass and the delete pass, so the table stays unchanged.
				if (!wifiSupplicantMap.isEmpty()) {
					for  (Iterator<String> iterator = wifiSupplicantMap.keySet().iterator(); iterator.hasNext();) { 						
						// Key is SSID
						String key = iterator.next();
						// Priority derived from WifiConfiguration
			    		WifiConfiguration wifiConfiguration = wifiSupplicantMap.get(key);
			    		if (wifiConfiguration != null) {
							if (!containsSSID(key)) {
								// Create new entry by creating a default WifiConfig object
								// consisting of the current system priority
								WifiNetwork newWifiNetwork = new WifiNetwork(0,key,wifiConfiguration.priority,
										true,wifiConfiguration.priority,0,wifiConfiguration.networkId,context);
								String msg = "Adding to Database - " + newWifiNetwork.toString();
								Logger.log(context, LogLevel.Debugging, tag, msg);
								addWifiConfig(newWifiNetwork);
							} else {
								WifiNetwork wifiNetwork = getWifiConfig(key);
								// flags used to enable automatic setting of the system priority (defaults to true)
								if (preferences.getBoolean("SystemPriorityUpdate", true))	{ 
									// when the system priority differs from the one the stored priority gives, or the update is forced
									if ((wifiConfiguration.priority != (10000 - wifiNetwork.getPriority())) || force) {
										// use the defined priority as input to get the system priority of the network
										String msg = "Updating wpa_supplicant priority: " + key + " force: " + force.toString();
										Logger.log(context, LogLevel.Debugging, tag, msg);
										// A fresh WifiConfiguration carries only the network id
										// and the new priority, so updateNetwork is not given the
										// other fields of the configuration read from the system.
										WifiConfiguration tempConfig = new WifiConfiguration();
										tempConfig.networkId = wifiConfiguration.networkId;
										tempConfig.priority = (10000 - wifiNetwork.getPriority());
										
										// use reflection to set network.password to null
								        try {
								            // If the field lookup or the write fails, the error is
								            // only logged and the update is still sent.
								            Field myField = WifiConfiguration.class.getDeclaredField("password");
								            myField.setAccessible(true);
								            myField.set(tempConfig, null);
								        } catch (Exception cnfe) {
											Logger.log(context, LogLevel.Debugging, tag, cnfe.getMessage());
								        }
								        
										wifiManager.updateNetwork(tempConfig);
									}
								}
								// Keep the stored networkId in sync with the system
								if (wifiConfiguration.networkId!=wifiNetwork.getNetworkId()){
									wifiNetwork.setNetworkId(wifiConfiguration.networkId);
									updateWifiConfig(wifiNetwork);
								}
							}
						}
					}
					// Remove database entries when they cannot be found in the system
					Map<String, WifiNetwork> wifiDatabaseMap = getAllWifiPriorities();
					for  (Iterator<String> iterator = wifiDatabaseMap.keySet().iterator(); iterator.hasNext();) {
						String key = iterator.next();
						if (!wifiSupplicantMap.containsKey(key)) {
							deleteWifiConfig(wifiDatabaseMap.get(key));
						}
					}
				}
			} catch (SQLiteException e) {
				Logger.log(context, LogLevel.Warning, tag, "Could not open mWifiPriorityDataSource.");
			}
		} else {
			Logger.log(context, LogLevel.Error, tag, "No WifiManager available in current context. " + context.getPackageName());
		}
	}
	
	public void updateWifiConfig(WifiNetwork wifiConfig) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("ssid", wifiConfig.getSsid());
			values.put("priority", wifiConfig.getPriority());
			values.put("autoswitch", wifiConfig.getAutoSwitchValue());
			values.put("groupid", wifiConfig.getGroupId());
			values.put("disabledtill", wifiConfig.getDisabledTill());
			values.put("networkid", wifiConfig.getNetworkId());
	 
			// Updating row
			database.update("WifiConfigs", values, "_id = ?", new String[] { String.valueOf(wifiConfig.getConfigId()) });
		} catch (SQLiteException ex) {
			Logger.log(context, LogLevel.Warning, tag, "updateWifiConfig - Could not open mWifiPriorityDataSource for writing.");
			throw ex;
		}
	}

	public List<WifiNetwork> getAllWifiPriorityList() {
		Map<String, WifiNetwork> wifiConfigSet = getAllWifiPriorities();
        // The list keeps the map's priority order, with one entry per SSID.
        return new ArrayList<WifiNetwork>(wifiConfigSet.values());
	}
	
	public void deleteWifiConfig(WifiNetwork wifiConfig) {
		try {
			// Deletes by _id, so any other rows with the same SSID stay.
			database.delete("WifiConfigs", "_id = ?", new String[] { String.valueOf(wifiConfig.getConfigId()) });
		} catch (SQLiteException ex) {
			Logger.log(context, LogLevel.Warning, tag, "deleteWifiConfig - Could not open mWifiPriorityDataSource for writing.");
			throw ex;
		}
	}
	
	public Cursor getAllWifiConfigsCursor() {
		try {
			// The caller owns the returned cursor and must close it; the rows come in the same
			// priority order as getAllWifiPriorities.
			return database.query("WifiConfigs", columns, null, null, null, null, "priority", null);
		} catch (SQLiteException ex) {
			Logger.log(context, LogLevel.Warning, tag, "getAllWifiConfigsCursor - Could not open mWifiPriorityDataSource for reading.");
			throw ex;
		}
	}
	
	public Map<String, WifiConfiguration> getConfiguredNetworkMap() {    
		Map<String, WifiConfiguration> wifiNetworkMap = new LinkedHashMap<String, WifiConfiguration>();
		
		if (wifiManager != null) {
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			if (configuredNetworks != null) {
			    Iterator<WifiConfiguration> iter = configuredNetworks.iterator();
			    while (iter.hasNext()) {
			        WifiConfiguration w = iter.next();
			        // Quotes become spaces and the ends are trimmed, so "\"Home\"" becomes Home
			        // and matches the SSIDs stored in the table; a later network with the same
			        // cleaned name replaces the earlier one in the map.
			        String key = w.SSID.replace('\"', ' ').trim();
			        Logger.log(context, LogLevel.Debugging, tag, "Configured network - " + key + " (PR " + w.priority + ":NI " + w.networkId + ")");
			        wifiNetworkMap.put(key,w);
			    }
			}
		} else {
			Logger.log(context, LogLevel.Error, tag, "No WifiManager available in current context. " + context.getPackageName());
		}
	    return wifiNetworkMap;
	}
	
}
