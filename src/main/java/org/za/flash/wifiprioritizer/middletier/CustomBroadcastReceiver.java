/*
 * Receives system and app broadcasts and turns each into work for the app's services, reading its
 * switches from the default shared preferences on every call. Boot and package-replaced events
 * clear the stored isRunning flag and start NotificationService. Scan results, Wi-Fi state changes
 * and any other action start PrioritizeWifiConnectionService with extras that tell it why it ran;
 * signal changes only ask WifiUtils to refresh the list. An optional toast shows the current
 * network and signal, and a disabled timed refresh makes every call broadcast a notification
 * message.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class CustomBroadcastReceiver extends BroadcastReceiver
{
	private final String tag;

	public CustomBroadcastReceiver()
	{
		tag = "CustomBroadcastReceiver";
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		boolean prefTimedRefresh = sharedPreferences.getBoolean("TimedRefresh", true);
		Logger.log(context, LogLevel.Debugging, tag, "Action: " + intent.getAction());

		Boolean prefShowToasts = sharedPreferences.getBoolean("Toast", false);
		Boolean prefWifiEnabled = sharedPreferences.getBoolean("WifiEnabled", false);
		Boolean prefUpdateFromWifiOn = sharedPreferences.getBoolean("TimedWifiOn", false);
		Boolean prefIsRunning = sharedPreferences.getBoolean("isRunning", false);
		Boolean prefScanning = sharedPreferences.getBoolean("Scanning", false);

		// Intents
		Intent intentNotification = new Intent(context, NotificationService.class);
		Intent intentPrioritize = new Intent(context, PrioritizeWifiConnectionService.class);
		// Every prioritize run started from here carries the TimedWifiOn preference as EnableWifi,
		// whichever event caused it.
		intentPrioritize.putExtra("EnableWifi", prefUpdateFromWifiOn);

		// Show Toasts
		if (prefShowToasts) {
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager != null) {
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				if (mWifiInfo != null) {
					// calculateSignalLevel with 20 levels returns 0 to 19, so multiplying by 5
					// gives a percentage in steps of 5; for example, level 12 shows as 60%.
					int signalLevel = WifiManager.calculateSignalLevel(mWifiInfo.getRssi(), 20) * 5;
					if (signalLevel > 100) signalLevel = 100;

					Toast.makeText(
							context,
							"Current WiFi Info: " + mWifiInfo.getSSID() + "("
									+ signalLevel + "%)", Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		// Event Actions
		action = "";
		if (intent != null) {
			action = intent.getAction();
		}

		if (action != null) {
			// Matching uses contains rather than equals, so any action whose string includes one
			// of these names takes that branch, checked top to bottom.
			if (action.contains("android.intent.action.BOOT_COMPLETED")) {
				// Device boot completed
				if (prefIsRunning.equals(true)) {
					// The stored isRunning flag is cleared and written synchronously with commit
					// before the notification service is started.
					prefIsRunning = false;
					editor.putBoolean("isRunning", prefIsRunning);
					editor.commit();
				}

				Logger.log(context, LogLevel.Debugging, tag, "Got boot completed broadcast. Starting notification service.");
				context.startService(intentNotification);
			} else if (action.contains("android.intent.action.PACKAGE_REPLACED")) {
				// App updated.
				if (prefIsRunning) {
					// Same reset as on boot, here after the app has been updated.
					prefIsRunning = false;
					editor.putBoolean("isRunning", prefIsRunning);
					editor.commit();
				}

				Logger.log(context, LogLevel.Debugging, tag, "Got package replaced broadcast. Starting notification service.");
				context.startService(intentNotification);
			} else if (action.contains("android.net.wifi.SCAN_RESULTS")) {
				// Scan results available.
				if (prefScanning) {
					Logger.log(context, LogLevel.Debugging, tag, "Starting priority check job from scan results.");
					intentPrioritize.putExtra("FromScan", true);
					context.startService(intentPrioritize);
				}
			} else if (action.contains("android.net.wifi.STATE_CHANGE")) {
				// WIFI state changed
				Logger.log(context, LogLevel.Debugging, tag, "WIFI state changed.");
				intentPrioritize.putExtra("StateChange", true);

				// Wait a while
				try {
					// The prioritize run is held back 3000 ms, blocking this onReceive call for
					// that time; if the sleep is interrupted, the warning is logged and the
					// service is still started.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Logger.logException(context, LogLevel.Warning, tag, "Sleep interrupted", e);
				}
				context.startService(intentPrioritize);

			} else if (action.contains("android.net.wifi.RSSI_CHANGED")) {
				// WIFI signal
				Logger.log(context, LogLevel.Debugging, tag, "WIFI signal changed.");
				// Signal changes only trigger a list refresh through WifiUtils, not a prioritize
				// run.
				WifiUtils.broadcastListUpdate(context);
			} else {
				// Scheduled job
				Logger.log(context, LogLevel.Debugging, tag, "Starting priority check job.");
				// Any unmatched action lands here, including the
				// org.za.flash.wifiprioritizer.Reprioritize action that
				// NotificationService.scheduleUpdate puts on its repeating alarm.
				intentPrioritize.putExtra("FromScan", false);
				context.startService(intentPrioritize);
			}
		}

		// Runs after whichever branch was taken, so every broadcast received while timed refresh
		// is off re-sends this message.
		if (!prefTimedRefresh) {
			WifiUtils.broadcastNotification(context, "Scheduled Job Disabled");
		}
	}
}
