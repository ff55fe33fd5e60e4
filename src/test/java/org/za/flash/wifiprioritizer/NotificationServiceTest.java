/*
 * Starts NotificationService as Android would and reads back the ongoing notification's text
 * through Device.notification, together with the alarms it schedules. The notification shows the
 * selected network until a broadcast text replaces it, and a null text brings the network name
 * back. Preferences are committed before start because the service reads them when it starts.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.za.flash.wifiprioritizer.middletier.NotificationService;
import org.za.flash.wifiprioritizer.middletier.WifiUtils;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Device.context());
	ServiceController<NotificationService> service;

	/** Starts the service the way Android does; each test's service is destroyed after it. */
	void start() {
		service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
	}

	@After
	public void destroy() {
		// service stays null when a test never calls start, so the guard avoids destroying
		// nothing.
		if (service != null) service.destroy();
	}

	@Test
	public void showsSelectedNetworkSchedulesAlarmAndShowsSentTexts() {
		preferences.edit().putString("SelectedWifi", "Home").commit();
		start();
		assertEquals("Home", Device.notification());
		// 60000 ms is the UpdateInterval default that SettingsActivityTest lists.
		assertEquals(60000, SettingsActivityTest.alarms().peekNextScheduledAlarm().interval);

		WifiUtils.broadcastNotification(Device.context(), "Scanning...");
		assertEquals("Scanning...", Device.notification());
		WifiUtils.broadcastNotification(Device.context(), null);
		assertEquals("Home", Device.notification());
	}

	@Test
	public void saysWifiIsOffAndIsRemovedWhenTurnedOff() {
		Device.wifiManager().setWifiEnabled(false);
		// With TimedRefresh off, the service schedules no alarm, which the count of 0 checks.
		preferences.edit().putBoolean("TimedRefresh", false).commit();
		start();
		assertEquals("WiFi is off", Device.notification());
		assertEquals(0, SettingsActivityTest.alarms().getScheduledAlarms().size());

		// With Notification turned off, the next broadcast removes the notification instead of
		// updating it, so Device.notification returns null.
		preferences.edit().putBoolean("Notification", false).commit();
		WifiUtils.broadcastNotification(Device.context(), "Sleeping...");
		assertNull(Device.notification());
	}
}
