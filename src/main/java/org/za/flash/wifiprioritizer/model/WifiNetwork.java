/*
 * Holds one configured Wi-Fi network in memory: its WifiConfigs row id, SSID, priority,
 * auto-switch setting, group, disabled-till value and system network id. Auto-switch comes in
 * either as the stored int or as a Boolean and can be read back both ways. Most setters only
 * change fields; setAutoSwitch also enables or disables the network in the system Wi-Fi
 * configuration when the SystemPriorityUpdate preference is on. flagged and attempts start as
 * false and 0.
 */
package org.za.flash.wifiprioritizer.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;

public class WifiNetwork {

	private final int configId;
	private int networkId;
	private String ssid;
	private int priority;
	private Boolean autoSwitch;
	private int disabledTill;
	private final String tag;
	private final Context context;
	private int groupId;

	private Boolean flagged;
	private int attempts;

	public WifiNetwork(int _configId, String _ssid, int _priority,
			int _autoSwitch, int _groupId, int _disabledTill, int _networkId,
			Context _context) {
		// Only 1 counts as true; 0 or any other stored value gives false.
		this(_configId, _ssid, _priority, _autoSwitch == 1, _groupId,
				_disabledTill, _networkId, _context);
	}

	public WifiNetwork(int _configId, String _ssid, int _priority,
			Boolean _autoSwitch, int _groupId, int _disabledTill, int _networkId,
			Context _context) {
		configId = _configId;
		ssid = _ssid;
		priority = _priority;
		autoSwitch = _autoSwitch;
		groupId = _groupId;
		disabledTill = _disabledTill;

		// Default other values
		flagged = false;
		attempts = 0;
		networkId = _networkId;
		context = _context;
		tag = "WifiPriority";
	}

	@Override
	public String toString() {
		// Example: Home (PR 3:ID 7:AS true:DT 0:NI 12).
		return ssid + " (PR " + priority + ":ID " + configId + ":AS "
				+ autoSwitch + ":DT " + disabledTill + ":NI " + networkId + ")";
	}

	public String getSsid() {
		return ssid;
	}

	/**
	 * Changes only this object; unlike setAutoSwitch, nothing is sent to the system.
	 */
	public void setPriority(int _priority) {
		this.priority = _priority;
	}

	public void setAutoSwitch(Boolean _autoSwitch) {

		// The system is touched only when this check sees a new value; the preference lookup comes
		// after the field is updated.
		if (_autoSwitch != autoSwitch) {
			this.autoSwitch = _autoSwitch;

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Defaults to true, so system updates happen unless the preference was turned off.
			boolean SystemPriorityUpdate = sharedPreferences.getBoolean(
					"SystemPriorityUpdate", true);

			if (SystemPriorityUpdate) {

				WifiManager mWifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);

				if (mWifiManager != null) {

					if (!_autoSwitch) {
						Logger.log(context, LogLevel.Info, tag,
								"Disabling network: " + ssid + "(" + networkId
										+ ")");
						// Disabling the network keeps the system from choosing it automatically.
						mWifiManager.disableNetwork(networkId);
					} else {
						Logger.log(context, LogLevel.Info, tag,
								"Enabling network: " + ssid + "(" + networkId
										+ ")");
						// attemptConnect false enables the network without disabling all others.
						mWifiManager.enableNetwork(networkId, false);
					}
				}
			}
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setDisabledTill(int _disabledTill) {
		this.disabledTill = _disabledTill;
	}

	public int getConfigId() {
		return configId;
	}

	public void setNetworkId(int _networkId) {
		this.networkId = _networkId;
	}

	public Boolean getAutoSwitch() {
		return autoSwitch;
	}

	public int getAutoSwitchValue() {
		// Returns 1 or 0, the form the int constructor expects back.
		return (autoSwitch ? 1 : 0);
	}

	public int getGroupId() {
		return groupId;
	}

	public int getDisabledTill() {
		return disabledTill;
	}

	public int getNetworkId() {
		return networkId;
	}

}
