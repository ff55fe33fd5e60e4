/*
 * Runs as a started service that keeps an ongoing, minimum-priority notification in the foreground
 * showing the selected network or the Wi-Fi state, and owns the repeating alarm that drives the
 * prioritize job. Each onStartCommand reloads system services and preferences into fields,
 * reschedules or cancels the alarm from the TimedRefresh and UpdateInterval preferences, registers
 * the update receiver once, and rebuilds the notification. Later text changes arrive as local
 * broadcasts with the action org.za.flash.wifiprioritizer.UpdateNotification and reach
 * updateNotification, which relies on the fields set in onStartCommand. The static running flag
 * records whether the receiver is registered so onDestroy unregisters it only then.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import org.za.flash.wifiprioritizer.MainActivity;
import org.za.flash.wifiprioritizer.R;

public class NotificationService extends Service {
		
	private PendingIntent contentIntent;
	private WifiManager wifiManager;

	private Context context;
	SharedPreferences preferences;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Registered with LocalBroadcastManager in onStartCommand and unregistered in onDestroy, so
	 * only local broadcasts from this app reach it.
	 */
	private final BroadcastReceiver updateReceiver = new org.za.flash.wifiprioritizer.middletier.NotificationReceiver(this);
	
	/**
	 * Static, so it is shared by every instance in the process; it stops repeated onStartCommand
	 * calls from registering the receiver a second time.
	 */
	private static boolean running = false;
	final String tag = "NotificationService";
	
	/**
	 * Interval is in milliseconds. A positive value cancels any earlier alarm and sets an inexact
	 * repeating one on the elapsed-realtime clock, which does not wake the device; with a start
	 * time of 0, already past, the first broadcast comes soon and then about every interval, e.g.
	 * 60000 gives roughly once a minute. Zero or a negative value only cancels.
	 */
	public static void scheduleUpdate(Context context, long interval) {
		
		Logger.log(context, LogLevel.Debugging, "NotificationService",
				"Setting update job");
		
		Intent updateIntent = new Intent(context, CustomBroadcastReceiver.class);
		updateIntent.setAction("org.za.flash.wifiprioritizer.Reprioritize");

		// Request code 0 and an intent equal to the earlier one yield a matching PendingIntent,
		// which is what lets cancel find and remove the previous alarm.
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (interval > 0) {
			alarmManager.cancel(updatePendingIntent); // remove any previous job
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					0, interval, updatePendingIntent);
		} else {
			Logger.log(context, LogLevel.Debugging, "MainActivity", "Disabling update job");
			alarmManager.cancel(updatePendingIntent);
		}
	}

	public NotificationService() {
	}

	/**
	 * Null title or content fall back to defaults. With no builder yet it builds the foreground
	 * notification instead; with the Notification preference off it removes the foreground
	 * notification; otherwise the Wi-Fi state picks the text, replacing the given content with
	 * "WiFi is off" or "WiFi is unknown". Notifying with id 1, the id given to startForeground,
	 * replaces that notification in place. Any exception is logged, not thrown.
	 */
	void updateNotification(String title, String content) {		
		if (title == null) title = "WiFi Prioritizer";
		if (content == null) content = "Not Available";
		
		try
		{
			if (notificationBuilder != null)
			{
				if (preferences.getBoolean("Notification", true))
				{
					if (wifiManager != null)
					{
						if (wifiManager.isWifiEnabled())
						{
							notificationBuilder.setContentText(content);
							notificationBuilder.setContentTitle(title);
							android.app.Notification notification = notificationBuilder.getNotification();
							// FLAG_ONGOING_EVENT keeps the notification from being cleared by the
							// user.
							notification.flags |= Notification.FLAG_ONGOING_EVENT;
							// The priority field and PRIORITY_MIN exist only from Jelly Bean on,
							// hence the version check.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification.priority = Notification.PRIORITY_MIN; }
							if (notificationManager != null) { notificationManager.notify(1, notification); }
						}
						else
						{
							notificationBuilder.setContentText("WiFi is off");
							notificationBuilder.setContentTitle(title);
							android.app.Notification notification = notificationBuilder.getNotification();
							notification.flags |= Notification.FLAG_ONGOING_EVENT;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification.priority = Notification.PRIORITY_MIN; }
							if (notificationManager != null) { notificationManager.notify(1, notification); }
						}
					}
					else
					{
						notificationBuilder.setContentText("WiFi is unknown");
						notificationBuilder.setContentTitle(title);
						android.app.Notification notification = notificationBuilder.getNotification();
						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification.priority = Notification.PRIORITY_MIN; }
						if (notificationManager != null) { notificationManager.notify(1, notification); }
					}
				}
				else
				{
					// Removes the notification and leaves foreground state, while the service
					// itself keeps running.
					stopForeground(true);
				}
			}
			else
			{
				Logger.log(getApplicationContext(), LogLevel.Debugging, tag, "Notification not set up yet. Setting it up manually.");
				showForegroundNotification();
			}
		}
		catch (Exception ex)
		{
			Logger.logException(getApplicationContext(), LogLevel.Debugging, tag, "Error updating notification", ex);
		}
	}

	private synchronized void setRunning(boolean value) { running = value; }
	private synchronized boolean isRunning() { return running; }

	/**
	 * When the Notification preference is on it builds a new builder, so text set earlier by
	 * updateNotification is replaced by the SelectedWifi preference or a Wi-Fi state message; with
	 * the preference off it leaves the foreground instead.
	 */
	private void showForegroundNotification() {
		try
		{
			if (preferences.getBoolean("Notification", true))
			{
				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	
				if (wifiManager != null) {
					if (wifiManager.isWifiEnabled()) {
						notificationBuilder = new NotificationCompat.Builder(
								this)
								.setSmallIcon(R.drawable.ic_icon)
								.setLargeIcon(largeIcon)
								.setContentText(preferences.getString("SelectedWifi",
										"Not Available"))
								.setContentTitle("WiFi Prioritizer").setContentIntent(contentIntent);
						
						android.app.Notification notification = notificationBuilder.getNotification();
						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification.priority = Notification.PRIORITY_MIN; }
						startForeground(1, notification);
					} else {
						notificationBuilder = new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.ic_icon)
								.setLargeIcon(largeIcon)
								.setContentText("WiFi is off")
								.setContentTitle("WiFi Prioritizer").setContentIntent(contentIntent);
						
						android.app.Notification notification = notificationBuilder.getNotification();
						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification.priority = Notification.PRIORITY_MIN; }
						startForeground(1, notification);
					}
				} else {
					notificationBuilder = new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_icon)
							.setLargeIcon(largeIcon)
							.setContentText("WiFi is unknown")
							.setContentTitle("WiFi Prioritizer").setContentIntent(contentIntent);
					
					android.app.Notification notification = notificationBuilder.getNotification();
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { notification.priority = Notification.PRIORITY_MIN; }
					startForeground(1, notification);
				}
			}
			else
			{
				stopForeground(true);
			}
		}
			
		catch (Exception ex)
		{
			Logger.logException(getApplicationContext(), LogLevel.Debugging, tag, "Unable to setup notification", ex);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Unregistering happens only when the flag shows the receiver was registered.
		if (isRunning())
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
			setRunning(false);
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.log(this, LogLevel.Debugging, tag, "Service Starting...");

		context = getApplicationContext();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Tapping the notification opens MainActivity.
		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

		Logger.log(getApplicationContext(), LogLevel.Debugging, tag, "Setting up Check Job.");

		Boolean prefTimedRefresh = preferences.getBoolean("TimedRefresh", true);
		// The interval is stored as a string; a non-numeric value makes Long.valueOf throw
		// NumberFormatException out of onStartCommand.
		long prefUpdateInterval = Long.valueOf(preferences.getString("UpdateInterval", "60000"));

		Logger.log(getApplicationContext(), LogLevel.Debugging, tag, "Interval set to " + String.valueOf(prefUpdateInterval));

		// Timed job
		if (prefTimedRefresh) {
			scheduleUpdate(getApplicationContext(), prefUpdateInterval);
		} else {
			// Interval 0 makes scheduleUpdate cancel the alarm.
			scheduleUpdate(getApplicationContext(), 0);
		}
		
		if (!isRunning())
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("org.za.flash.wifiprioritizer.UpdateNotification");
			LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,intentFilter);
			setRunning(true);
		}
		
		showForegroundNotification();
		
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, which this method never reads.
		return Service.START_STICKY;
	}
	
	/**
	 * Holds the service only weakly, so the receiver does not keep a destroyed service reachable;
	 * a broadcast arriving after the service is collected is dropped. Missing extras reach
	 * updateNotification as null and get its defaults.
	 */
	private static class NotificationReceiver extends BroadcastReceiver
	{
		private final WeakReference<NotificationService> service;
		
		protected NotificationReceiver(NotificationService service)
		{
			this.service = new WeakReference<NotificationService>(service);
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			NotificationService parent = service.get();
	        if (parent != null) {
	            parent.updateNotification(intent.getStringExtra("Title"),intent.getStringExtra("Content"));
	        }
	    }
	}
}
