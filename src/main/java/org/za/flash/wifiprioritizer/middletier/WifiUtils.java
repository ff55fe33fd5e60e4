/*
 * Static helpers: a text dump of preferences for logging, checks for an active network and for
 * internet reachability over HTTP with retries, hotspot and airplane-mode state, and two local
 * broadcasts, one for notification text and one for list refresh. checkInternetWithRetries calls
 * isInternetReachable, which calls isNetworkConnected first and opens an HTTP connection only when
 * that succeeds. The broadcasts go through LocalBroadcastManager, so only receivers registered in
 * this app's process get them.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class WifiUtils {

    public static String dumpPreferences(SharedPreferences preferences) {
        // Builds one " key => value" line per preference; a null SharedPreferences gives an empty
        // string.
        StringBuilder output = new StringBuilder();
        Map<String, ?> allPreferences = null;
        if (preferences != null) allPreferences = preferences.getAll();
        Set<String> entries = null;
        if (allPreferences != null) entries = allPreferences.keySet();
        if (entries != null) {
            for (String key : entries) {
                output.append(" ");
                output.append(key);
                output.append(" => ");
                output.append(allPreferences.get(key).toString());
                output.append("\n");
            }
        }
        return output.toString();
    }

    public static boolean isNetworkConnected(Context context) {
        boolean networkAvailable = false;
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, including mobile data, not only WiFi.
        if (conMgr != null) networkAvailable = conMgr.getActiveNetworkInfo() != null;
        return networkAvailable;
    }

    /**
     * Returns true only for HTTP 200, so redirects and other codes count as unreachable. The
     * connect and read timeouts are 1.5 s each. A malformed URL is an IOException and ends up as
     * false.
     */
    public static boolean isInternetReachable(Context context, String urlString) {
        boolean internetAvailable = false;
        if (isNetworkConnected(context)) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "WiFi Prioritizer");
                // Connection: close asks the server to end the connection after the reply, so each
                // attempt makes a new request.
                conn.setRequestProperty("Connection", "close");
                conn.setConnectTimeout(1500);
                conn.setReadTimeout(1500);
                conn.connect();
                // getResponseCode sends the request and waits for the status line, up to the 1.5 s
                // read timeout.
                internetAvailable = (conn.getResponseCode() == 200);
            } catch (IOException iox) {
                Logger.logException(context, LogLevel.Error, "Utils", "Error checking internet connection", iox);
                internetAvailable = false;
            } finally {
                // Runs after both success and IOException, so the connection is released after
                // each attempt.
                if (conn != null) conn.disconnect();
            }
        }
        else {
            Logger.log(context, LogLevel.Error, "Utils", "No WiFi network available!");
        }
        return internetAvailable;
    }

    public static Boolean isWifiHotspotEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The value starts false, so a device without an isWifiApEnabled method, or a failed call,
        // reports no hotspot.
        Boolean hotspotState = false;
        if (wifiManager != null) {
            // isWifiApEnabled is not part of the public WifiManager API, so it is found by name
            // among the declared methods and called through reflection.
            for (final Method method : WifiManager.class.getDeclaredMethods()) {
                if (method.getName().equals("isWifiApEnabled")) {
                    try {
                        hotspotState = (Boolean) method.invoke(wifiManager);
                    } catch (IllegalArgumentException iae) {
                        Logger.log(context, LogLevel.Debugging, "Utils", iae.toString());
                    } catch (IllegalAccessException iae) {
                        Logger.log(context, LogLevel.Debugging, "Utils", iae.toString());
                    } catch (InvocationTargetException ite) {
                        Logger.log(context, LogLevel.Debugging, "Utils", ite.toString());
                    }
                }
            }
        }
        return hotspotState;
    }

    /**
     * Makes at most 3 attempts and stops at the first success. It sleeps 1 s after every attempt,
     * including a successful one, so the worst case is about 3 × (1.5 s connect + 1.5 s read +
     * 1 s). An interrupted sleep is logged and the loop continues.
     */
    public static boolean checkInternetWithRetries(Context context, String urlToTest) {
        int retry = 0;
        Boolean result = false;
        while ((!result)&&(retry<3)) {
            retry++;
            Logger.log(context, LogLevel.Debugging, "Utils", "Checking connectivity ("+
                    retry +" of 3)");
            result = WifiUtils.isInternetReachable(context, urlToTest);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.logException(context, LogLevel.Error, "Utils", "Sleep interrupted", e);
            }
        }
        return result;
    }

    public static void broadcastNotification(Context context, String message) {
        Logger.log(context, LogLevel.Debugging, "Utils", "Broadcasting notification message");
        // A receiver must match this action string; NotificationReceiver reads the same Message
        // extra.
        Intent broadcastIntent = new Intent("org.za.flash.wifiprioritizer.UpdateNotification");
        broadcastIntent.putExtra("Message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Reads the system setting with 0 as the default, so a missing value means airplane mode
        // is off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static void broadcastListUpdate(Context context) {
        Logger.log(context, LogLevel.Debugging, "Utils", "Broadcasting list update message");
        // The intent carries no extras, so receivers learn only that the priority list changed.
        Intent broadcastIntent = new Intent("org.za.flash.wifiprioritizer.WifiPrioritiesUpdated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
