/*
 * Runs one Wi-Fi prioritizing pass per started intent on the IntentService worker thread, handing
 * the FromScan, EnableWifi and StateChange extras to ReprioritizeTask.reprioritize.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

public class PrioritizeWifiConnectionService extends IntentService {

	private final String tag;
	
	/**
	 * Static, so the guard is shared by every instance in the process.
	 */
	private static boolean running = false;
	
	public PrioritizeWifiConnectionService() {
		super("PrioritizeWifiConnectionService");
		tag = "PrioritizeWifiConnectionService";
	}

	private synchronized void setRunning(boolean value) { running = value; }
	private synchronized boolean isRunning() { return running; }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
				
		Boolean fromScan = false;
		Boolean enableWifi = false;
		Boolean stateChange = false;

		Logger.log(this, LogLevel.Debugging, tag, "Service Starting...");
		
		ReprioritizeTask reprioritizeTask = new ReprioritizeTask(getApplicationContext());

		// A null intent leaves all three options false.
		if (intent != null) {
			fromScan = intent.getBooleanExtra("FromScan", false);
			enableWifi = intent.getBooleanExtra("EnableWifi", false);
			stateChange = intent.getBooleanExtra("StateChange", false);
			Logger.log(this, LogLevel.Debugging, tag, "Intent extras - FromScan: " + fromScan + " EnableWifi: " + enableWifi);
		}
		
		// A run that finds the flag set is logged and skipped, not queued; the finally block
		// clears the flag even when reprioritize throws, so one failure does not block later runs.
		if (!isRunning()) {
			try { 
				setRunning(true);
				reprioritizeTask.reprioritize(fromScan, enableWifi, stateChange);
			} catch (Exception ex) {
				Logger.logException(this, LogLevel.Error, tag, "An error occurred running job.", ex);
			} finally {
				setRunning(false);
			}
		} else {
			Logger.log(this, LogLevel.Warning, tag, "Job already executing...");
		}
	}
}
