package org.za.flash.wifiprioritizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The stand-in device of the tests: saved networks, scan results and the connection. */
public final class Device {

	/**
	 * Robolectric's WifiManager, except that updateNetwork keeps the SSID of the saved network, as
	 * the device does when it is given only networkId and priority.
	 */
	@Implements(WifiManager.class)
	public static class KeepingWifiManager extends ShadowWifiManager {
		@Implementation
		protected int updateNetwork(WifiConfiguration config) {
			WifiConfiguration saved = getWifiConfiguration(config.networkId);
			int id = super.updateNetwork(config);
			if (saved != null && id >= 0) getWifiConfiguration(id).SSID = saved.SSID;
			return id;
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static WifiManager wifiManager() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	public static ShadowWifiManager wifi() {
		return shadowOf(wifiManager());
	}

	/** Saves networks in the given order; the n-th gets network id and system priority n. */
	public static void save(String... ssids) {
		for (String ssid : ssids) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.priority = wifiManager().getConfiguredNetworks().size();
			wifiManager().addNetwork(config);
		}
	}

	public static WifiConfiguration saved(int networkId) {
		return wifi().getWifiConfiguration(networkId);
	}

	/** All given networks are in range; every level reads as percent (a multiple of 5). */
	public static void inRange(int percent, String... ssids) {
		ShadowWifiManager.setSignalLevelInPercent(percent / 95f);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.level = -60;
			results.add(result);
		}
		wifi().setScanResults(results);
	}

	/** The text of the ongoing notification, or null when none shows. */
	public static String notification() {
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	public static void connect(String ssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		wifi().setConnectionInfo(info);
	}
}
