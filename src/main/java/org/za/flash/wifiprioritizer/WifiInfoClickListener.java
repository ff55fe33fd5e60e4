/*
 * Handles the about dialog's Wi-Fi info button by launching a device service-mode activity through
 * its explicit package and class name. On devices without that activity, startActivity throws
 * ActivityNotFoundException; this is logged, and a small alert dialog tells the user.
 */
package org.za.flash.wifiprioritizer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;

class WifiInfoClickListener implements DialogInterface.OnClickListener
	{

	final MainActivity activity;

	WifiInfoClickListener(MainActivity activity)
		{
		this.activity = activity;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		// The component is explicit, so no chooser appears and no other app can handle the intent.
		intent.setClassName("com.sec.android.app.servicemodeapp",
				"com.sec.android.app.servicemodeapp.WifiInfoActivity");

		try
			{
			activity.startActivity(intent);
			}
		catch (ActivityNotFoundException e)
			{
			Logger.log(activity.getApplicationContext(), LogLevel.Debugging,
					activity.logTag, "WifiInfoActivity not available on this device.");
			AlertDialog.Builder notFoundDialog =
					new AlertDialog.Builder(activity);
			notFoundDialog.setMessage("WifiInfoActivity not available on this device.");
			notFoundDialog.setTitle("Activity not found");
			notFoundDialog.create().show();
			}
		}
	}
