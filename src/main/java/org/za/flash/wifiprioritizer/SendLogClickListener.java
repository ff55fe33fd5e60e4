/*
 * Handles the about dialog's send-log button. It builds a text block with the OS version, API
 * level, device, model, product and app version. It then starts an asynchronous logcat collection,
 * passing a LogMailSender as the listener; the mail's recipients, subject and chooser title come
 * from resources, and the text block is the body. Lines from this process, and lines containing
 * "WiFiPrioritizer", are collected.
 */
package org.za.flash.wifiprioritizer;

import android.content.DialogInterface;
import android.os.Build;

import com.syvovo.mail.LogMailSender;
import com.syvovo.mail.LogcatCollector;

import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;

class SendLogClickListener implements DialogInterface.OnClickListener
	{

	final String versionName;
	final MainActivity activity;

	SendLogClickListener(MainActivity activity, String versionName)
		{
		this.activity = activity;
		this.versionName = versionName;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		Logger.log(activity.getApplicationContext(), LogLevel.Info,
				activity.logTag, "Collecting logcat information..");
		String logContent =
				"Additional Information:" + "\n OS Version: "
						+ System.getProperty("os.version") + "("
						+ Build.VERSION.INCREMENTAL + ")" +
						// API Level
						"\n OS API Level: " + Build.VERSION.SDK_INT +
						// Device
						"\n Device: " + Build.DEVICE +
						// Model (and Product)
						"\n Model (and Product): " + Build.MODEL + " ("
						+ Build.PRODUCT + ")" +
						// Application Version
						"\n Application version: " + versionName;
		String[] filters = new String[]
			{ "WiFiPrioritizer" };
		// collect returns as soon as the reader thread starts, so the next log line is written
		// before collection has finished.
		LogcatCollector.collect(new LogMailSender(activity,
				activity.getResources().getStringArray(R.array.sendlog_recipients),
				activity.getResources().getString(R.string.sendlog_subject),
				activity.getResources().getString(R.string.sendlog_dialogueTitle),
				logContent), filters);
		Logger.log(activity.getApplicationContext(), LogLevel.Info,
				activity.logTag, "Collecting logcat information complete.");
		}
	}
