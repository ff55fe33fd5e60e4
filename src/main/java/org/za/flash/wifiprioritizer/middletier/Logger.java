/*
 * Writes a message to the Android log under the fixed tag WiFiPrioritizer, prefixed with the
 * caller's tag, but only when its level is at or above the level stored in the LogLevel preference
 * (Debugging when unset). log is the form of logException without an exception. Both read the
 * preference on every call, so a changed setting applies from the next message on.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class Logger {

    public static void log(Context context, LogLevel requestedLogLevel, String tag, String message) {
        logException(context, requestedLogLevel, tag, message, null);
    }

    public static void logException(Context context, LogLevel requestedLogLevel, String tag, String message, Exception exception){
        message = tag + " - " + message;
        LogLevel preferredLevel =
                LogLevel.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("LogLevel", "Debugging"));
        // compareTo follows the declaration order Debugging < Info < Warning < Error. With the
        // preference at Warning, Debugging and Info messages are dropped and Warning and Error
        // messages pass.
        if (requestedLogLevel.compareTo(preferredLevel) >= 0) {
            // Each level maps to the matching Log priority, and a given exception is passed on so
            // its stack trace is logged with the message.
            switch (requestedLogLevel) {
                case Debugging:
                    if (exception != null) {
                        Log.d("WiFiPrioritizer", message, exception);
                    } else {
                        Log.d("WiFiPrioritizer", message);
                    }
                    break;
                case Info:
                    if (exception != null) {
                        Log.i("WiFiPrioritizer", message, exception);
                    } else {
                        Log.i("WiFiPrioritizer", message);
                    }
                    break;
                case Warning:
                    if (exception != null) {
                        Log.w("WiFiPrioritizer", message, exception);
                    } else {
                        Log.w("WiFiPrioritizer", message);
                    }
                    break;
                case Error:
                    if (exception != null) {
                        Log.e("WiFiPrioritizer", message, exception);
                    } else {
                        Log.e("WiFiPrioritizer", message);
                    }
                    break;
            }
        }
    }
}
