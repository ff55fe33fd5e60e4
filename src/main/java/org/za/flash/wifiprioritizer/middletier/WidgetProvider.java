/*
 * Drives a home-screen widget whose single image button shows and toggles the scheduled prioritize
 * job. onUpdate draws every widget of this provider with an on or off icon from the TimedRefresh
 * preference and wires the button to send ACTION_JOBTOGGLE back to this provider. onReceive
 * handles that action by flipping TimedRefresh, starting or cancelling the alarm through
 * NotificationService.scheduleUpdate, and redrawing the clicked widget; every intent is then
 * passed on to the superclass.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import org.za.flash.wifiprioritizer.R;

public class WidgetProvider extends AppWidgetProvider {

	private final String tag;

	public WidgetProvider() {
		tag = "WidgetProvider";
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		SharedPreferences sharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(context);
		
		Boolean prefTimedRefresh = sharedPreferences.getBoolean("TimedRefresh", true);

		ComponentName thisWidget = new ComponentName(context,
				WidgetProvider.class);
		
		// All widget ids of this provider are redrawn, not only the appWidgetIds passed in.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {

			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.widget_layout);
			
			if (prefTimedRefresh) {
				remoteViews.setImageViewResource(R.id.imageButton, R.drawable.ic_widget_on);
			} else {
				remoteViews.setImageViewResource(R.id.imageButton, R.drawable.ic_widget_off);
			}

			Intent clickIntent = new Intent(context, WidgetProvider.class);
			clickIntent.setAction(ACTION_JOBTOGGLE);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

			// The widget id is the request code, so each widget keeps its own PendingIntent and its
			// own widget id extra.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.imageButton,
					pendingIntent);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	private static final String ACTION_JOBTOGGLE = "org.za.flash.wifiprioritizer.widget.ACTION_JOBTOGGLE";
	private static final String EXTRA_ITEM = "org.za.flash.wifiprioritizer.widget.EXTRA_ITEM";

	@Override
	public void onReceive(Context context, Intent intent) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		String action="";
		
		if (intent != null) {
			action = intent.getAction(); 
		}
		
		if (action != null) {
			if (action.equals(ACTION_JOBTOGGLE)) {
				int appWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
				if (intent != null) {
					// The check before updateAppWidget skips a click that carried no id.
					appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);
				}
	
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPreferences.edit();
	
				Boolean prefTimedRefresh = sharedPreferences.getBoolean("TimedRefresh", true);
				// Stored as a string and parsed as int here, then widened to long for
				// scheduleUpdate; a non-numeric value throws NumberFormatException.
				int prefUpdateInterval = Integer.valueOf(sharedPreferences.getString("UpdateInterval", "60000"));
	
				RemoteViews remoteViews = new RemoteViews(
						context.getPackageName(), R.layout.widget_layout);
				
				// Off turns on: the preference is committed before the alarm is set with the
				// stored interval, e.g. "60000" repeats about every minute.
				if (!prefTimedRefresh) {
					Logger.log(context, LogLevel.Info, tag, "Toggle job - on");
					editor.putBoolean("TimedRefresh", true);
					editor.commit();
					NotificationService.scheduleUpdate(context, prefUpdateInterval);
					remoteViews.setImageViewResource(R.id.imageButton,R.drawable.ic_widget_on);
				}
				else
				{					
					// On turns off: the alarm is cancelled with interval 0, and the same
					// "Scheduled Job Disabled" message that CustomBroadcastReceiver sends is
					// broadcast.
					Logger.log(context, LogLevel.Info, tag, "Toggle job - off");
					editor.putBoolean("TimedRefresh", false);
					editor.commit();
					NotificationService.scheduleUpdate(context, 0);					
					Logger.log(context, LogLevel.Debugging, tag, "Update job disabled.");
					WifiUtils.broadcastNotification(context,"Scheduled Job Disabled");
					remoteViews.setImageViewResource(R.id.imageButton, R.drawable.ic_widget_off);
				}
	
				// Only the clicked widget gets the new icon here; any others change at their next
				// onUpdate.
				if (appWidgetManager != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					appWidgetManager.updateAppWidget( appWidgetId, remoteViews );
			}
		}
		
		// AppWidgetProvider.onReceive dispatches the standard widget broadcasts, such as
		// APPWIDGET_UPDATE to onUpdate, and ignores other actions, so the toggle action also
		// passes through it.
		super.onReceive(context, intent);
	}
}
