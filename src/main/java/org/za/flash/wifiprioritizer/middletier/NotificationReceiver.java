/*
 * Turns an update broadcast into a notification change on the owning NotificationService. The text
 * is the intent's Message extra or, when the intent or the extra is null, the SelectedWifi
 * preference (Not Available if unset), shown under the fixed title WiFi Prioritizer.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NotificationReceiver extends BroadcastReceiver {

    final NotificationService service;

    NotificationReceiver(NotificationService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = "WiFi Prioritizer";
        String message = null;
        if (intent != null) {
            message = intent.getStringExtra("Message");
        }
        if (message == null) {
            message = service.preferences.getString("SelectedWifi", "Not Available");
        }
        service.updateNotification(title, message);
        Logger.log(context, LogLevel.Debugging, service.tag, "BroadcastReceiver Updating Notification - " + message);
    }
}
