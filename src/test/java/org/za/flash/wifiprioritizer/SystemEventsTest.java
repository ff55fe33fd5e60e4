/*
 * Robolectric tests that send system and app intents to the app's broadcast receivers, alarm and
 * home-screen widget, then check which service was started, which preferences changed, and which
 * toasts or notifications appeared. Every broadcast goes through send, which flushes the main
 * looper so queued receivers run before the started service is read. Tests set preference flags
 * before sending because the receivers' results depend on them.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.za.flash.wifiprioritizer.middletier.CustomBroadcastReceiver;
import org.za.flash.wifiprioritizer.middletier.NotificationService;
import org.za.flash.wifiprioritizer.middletier.PrioritizeWifiConnectionService;
import org.za.flash.wifiprioritizer.middletier.WidgetProvider;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

	final Context context = Device.context();
	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Returns the next started service recorded by the shadow application, or null when none was
	 * started; without the idle call the receiver would not have run yet.
	 */
	Intent send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return app.getNextStartedService();
	}

	@Test
	public void bootAndPackageReplacedClearIsRunningAndStartNotificationService() {
		// Boot completed is sent implicitly, while package replaced is addressed to
		// CustomBroadcastReceiver by class; both must clear isRunning and start
		// NotificationService.
		for (Intent event : new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED),
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.za.flash.wifiprioritizer"))
						.setClass(context, CustomBroadcastReceiver.class) }) {
			// isRunning is set true before each event, and the later read defaults to true, so the
			// assertion passes only if the event stored false.
			preferences.edit().putBoolean("isRunning", true).commit();
			assertEquals(NotificationService.class.getName(), send(event).getComponent().getClassName());
			assertFalse(preferences.getBoolean("isRunning", true));
		}
	}

	@Test
	public void wifiEventsAndAlarmStartTheJob() {
		// With Scanning and TimedWifiOn unset, a scan result starts nothing; once both are set,
		// the same broadcast starts the job with FromScan and EnableWifi extras.
		assertNull(send(new Intent("android.net.wifi.SCAN_RESULTS")));
		preferences.edit().putBoolean("Scanning", true).putBoolean("TimedWifiOn", true).commit();
		Intent job = send(new Intent("android.net.wifi.SCAN_RESULTS"));
		assertEquals(PrioritizeWifiConnectionService.class.getName(), job.getComponent().getClassName());
		assertTrue(job.getBooleanExtra("FromScan", false));
		assertTrue(job.getBooleanExtra("EnableWifi", false));

		assertTrue(send(new Intent("android.net.wifi.STATE_CHANGE")).getBooleanExtra("StateChange", false));

		// Firing the scheduled alarm also starts the job, and reading FromScan with a default of
		// true means the extra must be present and false.
		NotificationService.scheduleUpdate(context, 60000);
		SettingsActivityTest.alarms().fireAlarm(SettingsActivityTest.alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		job = app.getNextStartedService();
		assertEquals(PrioritizeWifiConnectionService.class.getName(), job.getComponent().getClassName());
		assertFalse(job.getBooleanExtra("FromScan", true));

		// An RSSI change starts no service, and by then exactly one WifiPrioritiesUpdated
		// broadcast has been collected.
		List<String> listUpdates = SettingsActivityTest.received("org.za.flash.wifiprioritizer.WifiPrioritiesUpdated");
		assertNull(send(new Intent("android.net.wifi.RSSI_CHANGED")));
		assertEquals(1, listUpdates.size());
	}

	@Test
	public void toastShowsCurrentWifiAndTimedRefreshOffIsReported() {
		List<String> messages = SettingsActivityTest.notifications();
		preferences.edit().putBoolean("Toast", true).putBoolean("TimedRefresh", false).commit();
		// The connected network "Home" at 45 percent appears in the toast, and with TimedRefresh
		// off the reprioritize action also reports the disabled job.
		Device.connect("Home", 0);
		Device.inRange(45);
		send(new Intent(context, CustomBroadcastReceiver.class).setAction("org.za.flash.wifiprioritizer.Reprioritize"));
		assertEquals("Current WiFi Info: \"Home\"(45%)", ShadowToast.getTextOfLatestToast());
		assertEquals("[Scheduled Job Disabled]", messages.toString());
	}

	/**
	 * Gives the drawable resource the widget button was built from, so tests can check the on or
	 * off icon.
	 */
	static int icon(ShadowAppWidgetManager widgets, int widgetId) {
		ImageView button = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.imageButton);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetClickTogglesTimedRefreshAndAlarm() {
		List<String> messages = SettingsActivityTest.notifications();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		assertEquals(R.drawable.ic_widget_on, icon(widgets, widgetId));

		// The first click turns TimedRefresh off, leaves no alarms and shows the off icon; the
		// second turns it back on with a 60000 ms repeating alarm.
		widgets.getViewFor(widgetId).findViewById(R.id.imageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(preferences.getBoolean("TimedRefresh", true));
		assertEquals(0, SettingsActivityTest.alarms().getScheduledAlarms().size());
		assertEquals(R.drawable.ic_widget_off, icon(widgets, widgetId));
		assertEquals("[Scheduled Job Disabled]", messages.toString());

		widgets.getViewFor(widgetId).findViewById(R.id.imageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preferences.getBoolean("TimedRefresh", false));
		assertEquals(60000, SettingsActivityTest.alarms().peekNextScheduledAlarm().interval);
		assertEquals(R.drawable.ic_widget_on, icon(widgets, widgetId));
	}
}
