/*
 * Picks and connects the preferred WiFi network in one call to reprioritize. The call reads limits
 * from shared preferences, checks the current connection's signal and, if enabled, its internet
 * access, and turns WiFi on or starts a scan when asked. It then joins the scan results with the
 * networks stored in WifiPriorityDataSource into a candidate list, sorts it by priority and
 * enables the first entry. The data source is opened lazily through getDataSource and closed in
 * the finally block, so each run starts with a fresh one. The Scanning, WifiEnabled, LastExecution
 * and SelectedWifi preferences carry state between runs, and outcomes are reported by local
 * broadcasts.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.za.flash.wifiprioritizer.model.WifiNetwork;

public class ReprioritizeTask {
    final Context context;
    /**
     * Opened on first use by getDataSource and reset to null by releaseDataSource at the end of
     * every run.
     */
    WifiPriorityDataSource dataSource;
    WifiManager wifiManager;
    /**
     * Networks eligible in this run. The list is rebuilt at the start of each reprioritize call
     * and sorted before a network is chosen.
     */
    List<WifiNetwork> candidates;
    List<WifiNetwork> priorities;
    List<ScanResult> scanResults;
    /**
     * Configured networks keyed by SSID, used to look up the networkId to enable.
     */
    Map<String, WifiConfiguration> wifiConfigs;
    private final String tag;

    public ReprioritizeTask(Context context) {
        this.context = context;
        this.tag = "ReprioritizeTask";
    }

    /**
     * Always returns null. When enableWifi is false, WiFi is never turned on. When fromScan
     * is false, a new scan is started; with enableWifi true the run then stops and leaves the
     * choice to a later run.
     */
    public Void reprioritize(Boolean fromScan, Boolean enableWifi, Boolean stateChange) {
        // Resetting the list here keeps candidates from an earlier run on the same task out of
        // this run's choice.
        candidates = new ArrayList<WifiNetwork>();
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Values put through this one editor reach storage only at the next commit, so a value put
        // here is saved with the first later commit on the path the run takes.
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        Boolean switched = false;
        Boolean inetCheckPassed = false;
        Boolean listUpdated = false;
        Logger.log(context, LogLevel.Debugging, tag, "Settings: \n" + WifiUtils.dumpPreferences(preferences));
        // The signal limits are percentages on the 0–95 scale computed below. With
        // LowSignalPercent at its default of 100 no current signal can exceed it, so by default
        // the run never stops early because of a strong connection.
        int minSignalLevel =  preferences.getInt("MinimumSignalPercent", 30);
        int lowSignalLevel = preferences.getInt("LowSignalPercent", 100);
        Boolean checkInetConnectivity = preferences.getBoolean("CheckInet", false);
        // WifiEnabled is set true only when this task turned WiFi on itself. The end of the run
        // uses it to turn WiFi off again when nothing was switched.
        Boolean prevWifiState = preferences.getBoolean("WifiEnabled", false);
        String inetTestURL = preferences.getString("InetURL", "http://www.google.com/");

        // A run started from scan results clears the Scanning flag that the run which started the
        // scan had set.
        if (fromScan) {
            preferenceEditor.putBoolean("Scanning", false);
        }

        try {

            //WiFi tethering enabled - quit
            if (WifiUtils.isWifiHotspotEnabled(context)) {
                Logger.log(context, LogLevel.Debugging, tag, "WiFi HotSpot enabled. Terminating job.");
                WifiUtils.broadcastNotification(context, "Disabled (Hotspot On)");
                return null;
            }
            //Check current signal strength
            WifiInfo currentConnection = wifiManager.getConnectionInfo();
            int currentLevel = 0;
            // A networkId of -1 means no configured network is connected. In that case
            // currentLevel stays 0, which is below any positive minimum.
            if (currentConnection != null && wifiManager.isWifiEnabled() && (currentConnection.getNetworkId() != -1)) {
                // calculateSignalLevel with 20 levels returns 0–19, so the percentage moves in
                // steps of 5 up to 95; for example, level 12 gives 60%.
                currentLevel = WifiManager.calculateSignalLevel(currentConnection.getRssi(), 20) * 5;
                Logger.log(context, LogLevel.Debugging, tag, "Current Signal: " + currentLevel + "%");
                //Check if we can access the internet, if not disable the current network
                if (checkInetConnectivity) {
                    // Makes up to three HTTP attempts. On failure the current network is
                    // disconnected and disabled, so the system does not join it again while
                    // another network is chosen.
                    inetCheckPassed = WifiUtils.checkInternetWithRetries(context, inetTestURL);
                    if (!inetCheckPassed) {
                        Logger.log(context, LogLevel.Info, tag,
                                "Current network has no internet connectivity. Disabling...");
                        wifiManager.disconnect();
                        wifiManager.disableNetwork(currentConnection.getNetworkId());
                    }
                }
                //Check if current signal is above "Dont Switch" limit, do nothing
                else inetCheckPassed = true;
                // inetCheckPassed is true here unless CheckInet is on and the test failed, because
                // the else above pairs with that test. Only a working connection stronger than
                // LowSignalPercent ends the run and keeps the current network.
                if ((currentLevel > lowSignalLevel) && (inetCheckPassed)) {
                    Logger.log(context, LogLevel.Info, tag,
                            "Current signal level above LowLevel. Not switching.");
                    WifiUtils.broadcastNotification(context, preferences.getString("SelectedWifi", "Not Available"));
                    return null;
                }
            }
            Logger.log(context, LogLevel.Debugging, tag, "WiFi state: "+wifiManager.getWifiState());

            //Switch on WiFi for scan
            if (enableWifi) {
                // With airplane mode on, WiFi is left off and the run ends.
                if (WifiUtils.isAirplaneModeOn(context)){
                    Logger.log(context, LogLevel.Info, tag,
                            "Airplane mode is on. Not enabling WiFi.");
                    WifiUtils.broadcastNotification(context, "Disabled (Airplane Mode On)");
                    return null;
                }
                else if (!wifiManager.isWifiEnabled()) {
                    Logger.log(context, LogLevel.Debugging, tag, "Enabling WiFi for scan");
                    // Once WiFi is on and a scan has started, the run ends and the choice is left
                    // to a later run. That run can switch WiFi off again through the stored
                    // WifiEnabled flag.
                    Boolean wifiEnabled = wifiManager.setWifiEnabled(true);
                    if (wifiEnabled) {
                        wifiManager.startScan();
                        preferenceEditor.putBoolean("Scanning", true);
                        preferenceEditor.putBoolean("WifiEnabled", wifiEnabled);
                        preferenceEditor.putLong("LastExecution", System.currentTimeMillis());
                        preferenceEditor.commit();
                        WifiUtils.broadcastNotification(context, "Scanning...");
                        return null;
                    }
                    else {
                        WifiUtils.broadcastNotification(context, "Failed to enable WIFI.");
                        return null;
                    }
                }
                else if (!fromScan) {
                    // WiFi is already on but no fresh results exist, so a scan is started and the
                    // choice is left to a later run.
                    wifiManager.startScan();
                    preferenceEditor.putBoolean("Scanning", true);
                    preferenceEditor.commit();
                    return null;
                }
            }
            else if (!wifiManager.isWifiEnabled()) {
                // With enableWifi false and WiFi off, no network can be chosen. Clearing
                // WifiEnabled stops a later run from turning WiFi off on this task's behalf.
                preferenceEditor.putBoolean("WifiEnabled", false);
                preferenceEditor.commit();
                Logger.log(context, LogLevel.Info, tag,
                        "WiFi is switched off. Stopping job execution.");
                WifiUtils.broadcastNotification(context, "Disabled (WiFi Off)");
                return null;
            }
            else if (!fromScan) {
                // Unlike the enableWifi path, this path starts a scan but goes on with the scan
                // results the system already holds.
                wifiManager.startScan();
                preferenceEditor.putBoolean("Scanning", true);
                preferenceEditor.commit();
            }

            //Update LastExecution
            preferenceEditor.putLong("LastExecution", System.currentTimeMillis());
            preferenceEditor.commit();

            //Get Current SSID
            String currentSsid = null;
            if (currentConnection != null) {
                currentSsid = currentConnection.getSSID();
                if (currentSsid != null) {
                    // getSSID wraps the name in double quotes. Replacing every quote with a space
                    // and trimming turns "Home" into Home, the unquoted form that scan results
                    // use.
                    currentSsid = currentSsid.replace('"',' ').trim();
                    Logger.log(context, LogLevel.Info, tag,
                            "Current Network: " + currentSsid);

                    //Check if current network is already in the list of candidates
                    WifiNetwork current = getDataSource().getWifiConfig(currentSsid);
                    if (current != null) {
                        if (!candidates.contains(current)){
                            // The current network joins directly only if it passed the internet
                            // check and its signal is above MinimumSignalPercent. Otherwise it can
                            // still enter through the scan loop below.
                            if (inetCheckPassed && (currentLevel>minSignalLevel)) candidates.add(current);
                        }
                    }
                }
            }

            //Fetch available scan results
            scanResults = wifiManager.getScanResults();

            //Fetch condifgured networks
            wifiConfigs = getDataSource().getConfiguredNetworkMap();
            priorities = getDataSource().getAllWifiPriorityList();

            //Compile list of available networks
            if (wifiConfigs != null) {
                if (scanResults != null) {
                    for (ScanResult scanned : scanResults) {
                        // Uses the same 0–95 scale as the current signal.
                        int tmpSignalLevel = WifiManager.calculateSignalLevel(scanned.level, 20) * 5;
                        if (tmpSignalLevel>100) tmpSignalLevel = 100;
                        // For the connected network, the live connection level replaces the
                        // scanned level when it is above the minimum. For example, if the scan
                        // shows 40% and the connection reads 70%, 70 is used.
                        if (scanned.SSID.equals(currentSsid) && (currentLevel>minSignalLevel)) tmpSignalLevel = currentLevel;
                        String scanResult = "Freq: "+scanned.frequency + " ,SSID: "+
                                scanned.SSID + " ,Signal: " + scanned.level + "dbm ," +
                                "Level: "+tmpSignalLevel+"% ,MinLevel: "+minSignalLevel+"%";
                        Logger.log(context, LogLevel.Info, tag, scanResult);
                        // A scanned network becomes a candidate only if it is stored, has
                        // AutoSwitch set and its DisabledTill time (in epoch seconds) has passed.
                        // contains, through WifiNetwork.equals, skips a network already added,
                        // such as the current one.
                        if (tmpSignalLevel >= minSignalLevel) {
                            if (getDataSource().containsSSID(scanned.SSID)) {
                                WifiNetwork candidate = getDataSource().getWifiConfig(scanned.SSID);
                                if (candidate != null) {
                                    if (candidate.getAutoSwitch()) {
                                        int now = (int)(System.currentTimeMillis()/1000);
                                        if (now > candidate.getDisabledTill()) {
                                            if (!candidates.contains(candidate)) {
                                                candidates.add(candidate);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Sorting by ascending priority puts the preferred network at index 0.
                    Collections.sort(candidates, new PriorityComparator(this));
                    WifiNetwork highestPriority;
                    int disabledUntil;
                    //Connect to highest priority available network
                    if (candidates.size() > 0) {
                        if (currentSsid != null) {
                            //Enable top network
                            highestPriority = candidates.get(0);
                            // When the current network is also the preferred candidate, it is
                            // kept, or, if the internet check failed, it is disabled for a while
                            // and the next candidate is taken.
                            if (currentSsid.contentEquals(highestPriority.getSsid())) {

                                if (!inetCheckPassed) {
                                    //No internet access
                                    disabledUntil = Integer.valueOf(preferences.getString("InetDisableTime", "600"))
                                            + (int)(System.currentTimeMillis()/1000);
                                    Logger.log(context, LogLevel.Warning, tag,
                                            "No internet connectivity on current connection (" + highestPriority.getSsid()
                                                    + "). Disabling till " + disabledUntil);
                                    // InetDisableTime is a string of seconds (default 600), so
                                    // DisabledTill becomes now plus 600 and the scan loop skips
                                    // this network until then.
                                    highestPriority.setDisabledTill(disabledUntil);
                                    getDataSource().updateWifiConfig(highestPriority);
                                    // Removing the failed network lets the next candidate, if
                                    // there is one, become the switch target below. With none
                                    // left, the run ends.
                                    candidates.remove(0);
                                    if (candidates.size() > 0) {
                                        highestPriority = candidates.get(0);
                                    }
                                    else {
                                        Logger.log(context, LogLevel.Warning, tag,
                                                "No available networks with internet connectivity.");
                                        WifiUtils.broadcastNotification(context, "Disabled (No Internet Access)");
                                        return null;
                                    }
                                }

                                else {
                                    //No change required, current SSID is top priority
                                    if (highestPriority.getDisabledTill()!=0) {
                                        highestPriority.setDisabledTill(0);
                                        getDataSource().updateWifiConfig(highestPriority);
                                    }
                                    preferenceEditor.putString("SelectedWifi", currentSsid);
                                    preferenceEditor.commit();
                                    Logger.log(context, LogLevel.Debugging, tag, "Current SSID is top priority of available networks. Not switching...");
                                    // switched is true here because the current network was
                                    // confirmed, so WiFi is not turned off at the end.
                                    switched = true;
                                }
                            }

                            //Current network not top priority, reprioritize
                            if (!currentSsid.contentEquals(highestPriority.getSsid())) {
                                // Without an entry in wifiConfigs there is no networkId to enable,
                                // so switched stays false.
                                WifiConfiguration config = wifiConfigs.get(highestPriority.getSsid());
                                if (config != null) {
                                    Logger.log(context, LogLevel.Debugging, tag, "Current SSID is not top priority. Switching to "
                                            +config.SSID+"("+config.networkId+")...");
                                    // The second argument asks the system to disable the other
                                    // networks so that it connects to this one.
                                    wifiManager.enableNetwork(config.networkId, true);
                                    preferenceEditor.putString("SelectedWifi", highestPriority.getSsid());
                                    preferenceEditor.commit();
                                    switched = true;
                                }
                                else {
                                    Logger.logException(context, LogLevel.Error, tag, "Unable to fetch top network - "+
                                            highestPriority.getSsid(), null);
                                }
                            }
                        }

                        //No current SSID, switch to highest priority
                        else {
                            //Get top priority config
                            highestPriority = candidates.get(0);
                            // Same lookup as above, for the case where no SSID was read from the
                            // connection.
                            WifiConfiguration config = wifiConfigs.get(highestPriority.getSsid());
                            if (config != null) {
                                Logger.log(context, LogLevel.Debugging, tag,
                                        "No Current SSID selected but there are " +
                                        "networks available. Switching to "
                                        +config.SSID+"("+config.networkId+")...");
                                wifiManager.enableNetwork(config.networkId, true);
                                preferenceEditor.putString("SelectedWifi", highestPriority.getSsid());
                                preferenceEditor.commit();
                                switched = true;
                            }
                            else {
                                Logger.logException(context, LogLevel.Error, tag, "Unable to fetch top network - "+
                                        highestPriority.getSsid(), null);
                            }
                        }
                    }
                    // Set whenever scan results existed, even when no candidate was found, so
                    // listeners refresh the list.
                    listUpdated = true;
                }
                else {
                    Logger.log(context, LogLevel.Debugging, tag,
                            "No available networks found.");
                    // getScanResults returned null, so the run ends and skips the WiFi-off step
                    // below.
                    WifiUtils.broadcastNotification(context,"No available networks found.");
                    return null;
                }
            }
            else {
                // With no configured networks nothing is chosen, but the run still reaches the
                // WiFi-off and notification steps.
                Logger.log(context, LogLevel.Debugging, tag,
                        "Empty list returned, aborting...");
            }

            if (listUpdated) {
                WifiUtils.broadcastListUpdate(context);
            }
            //Disable WiFi if was initially off
            if (prevWifiState && !switched) {
                Logger.log(context, LogLevel.Debugging, tag,
                        "Disabling WiFi again...");
                wifiManager.setWifiEnabled(false);
                preferenceEditor.putBoolean("WifiEnabled", false);
                preferenceEditor.commit();
            }
            if (switched) WifiUtils.broadcastNotification(context, preferences.getString("SelectedWifi", "Not Available"));
            else WifiUtils.broadcastNotification(context,"Sleeping...");
            return null;
        } catch (SQLiteDiskIOException ioException) {
            // This catch must come before the SQLiteException catch because SQLiteDiskIOException
            // extends SQLiteException; Java rejects the reverse order.
            Logger.logException(context, LogLevel.Error, tag,
                    "Unable to open the mWifiPriorityDataSource. ", ioException);
            return null;
        } catch (SQLiteException sqlException) {
            Logger.logException(context, LogLevel.Error, tag,
                    "Could not open mWifiPriorityDataSource.", sqlException);
            return null;
        } catch (NullPointerException npe) {
            Logger.logException(context, LogLevel.Error, tag,
                    "NullPointer error. ", npe);
            return null;
        } finally {
            // Runs after every return above, so the data source is closed on each path and the
            // next run opens a new one.
            releaseDataSource();
        }
    }

    public WifiPriorityDataSource getDataSource() {
        // The data source is opened lazily, so runs that stop early, such as the hotspot case,
        // never open the database.
        if (dataSource == null) {
            dataSource = new WifiPriorityDataSource(context);
            dataSource.open(false);
        }
        return dataSource;
    }

    public void releaseDataSource(){
        // Resetting to null makes the next getDataSource call open a new instance instead of
        // reusing a closed one.
        if (dataSource != null) dataSource.close();
        dataSource = null;
    }
}
