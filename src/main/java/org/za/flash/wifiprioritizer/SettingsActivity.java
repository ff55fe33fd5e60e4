/*
 * Shows the preferences XML screen and reacts to edits while the screen is visible. The activity
 * registers itself as the preference-change listener in onResume and unregisters in onPause.
 * Changing the refresh switch or the interval reschedules the notification service's job, passing
 * 0 when the switch is off and then broadcasting a disabled notice. Changing the notification
 * setting broadcasts again so the service can show or remove its notification.
 */
package org.za.flash.wifiprioritizer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;
import org.za.flash.wifiprioritizer.middletier.NotificationService;
import org.za.flash.wifiprioritizer.middletier.WifiUtils;

public class SettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
	{

	private final String logTag = "SettingsActivity";

	@SuppressWarnings ("deprecation")
	@SuppressLint ("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The action bar exists only from Honeycomb on, so the Up arrow is enabled only there;
		// this is why NewApi is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
			final ActionBar actionBar = getActionBar();
			if (actionBar != null)
				{
				actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;
		switch (item.getItemId())
			{
			case android.R.id.home:
				// This ID represents the Home or Up button; the Up button is
				// shown for this activity.
				NavUtils.navigateUpFromSameTask(this);
				// Returning true marks the Up press as handled, so the superclass does not see it.
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}

		return handled;
		}

	@SuppressWarnings ("deprecation")
	@Override
	protected void onPause()
		{
		super.onPause();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null)
			{
			SharedPreferences sharedPreferences =
					preferenceScreen.getSharedPreferences();
			if (sharedPreferences != null)
				{
				// This matches the registration in onResume, so no preference changes arrive while
				// the screen is paused.
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
				}
			}
		}

	@SuppressWarnings ("deprecation")
	@Override
	protected void onResume()
		{
		super.onResume();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null)
			{
			SharedPreferences sharedPreferences =
					preferenceScreen.getSharedPreferences();
			if (sharedPreferences != null)
				{
				// Registering here means edits are handled only while the screen is in front.
				sharedPreferences.registerOnSharedPreferenceChangeListener(this);
				}
			}
		}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
		{
		if (key.equals("TimedRefresh") || key.equals("UpdateInterval"))
			{
			Logger.log(getApplicationContext(), LogLevel.Debugging, logTag,
					"Reloading Check Job. Updated preferences. " + key);
			// The interval is stored as a string. For example, "300000" becomes 300000, an unset
			// value uses "60000", and text that is not a number throws NumberFormatException.
			int updateInterval =
					Integer.valueOf(sharedPreferences.getString("UpdateInterval",
							"60000"));
			// The switch defaults to true, so an unset preference reschedules with the interval.
			Boolean timedRefresh =
					sharedPreferences.getBoolean("TimedRefresh", true);
			Logger.log(getApplicationContext(), LogLevel.Debugging, logTag,
					"Interval set to " + String.valueOf(updateInterval));
			if (timedRefresh)
				{
				NotificationService.scheduleUpdate(getApplicationContext(),
						updateInterval);
				}
			else
				{
				// Passing 0 is the value used when timed refresh is off.
				NotificationService.scheduleUpdate(getApplicationContext(), 0L);
				Logger.log(getApplicationContext(), LogLevel.Debugging, logTag,
						"Update job disabled.");
				WifiUtils.broadcastNotification(getApplicationContext(),
						"Scheduled Job Disabled");
				}
			}
		// This is checked separately from the first block, since one change has only one key.
		if (key.equals("Notification"))
			{
			Boolean keepNotification =
					sharedPreferences.getBoolean("Notification", true);
			// The service shows or removes the notification; a null message shows the stored selection.
			WifiUtils.broadcastNotification(getApplicationContext(),
					sharedPreferences.getBoolean("TimedRefresh", true) ? null : "Scheduled Job Disabled");
			}
		}
	}
