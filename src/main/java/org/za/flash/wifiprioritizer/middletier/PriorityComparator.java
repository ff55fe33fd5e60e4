package org.za.flash.wifiprioritizer.middletier;

import java.util.Comparator;

import org.za.flash.wifiprioritizer.model.WifiNetwork;

/**
 * Orders WifiNetwork entries by ascending priority value, so the smallest number sorts first.
 */
class PriorityComparator implements Comparator {
    final ReprioritizeTask task;

    PriorityComparator(ReprioritizeTask task) {
        this.task = task;
    }


    public int compareEntries(WifiNetwork wifiNetwork1, WifiNetwork wifiNetwork2) {
        // Priorities 2 and 5 give -3, so the network with priority 2 sorts first.
        int result = wifiNetwork1.getPriority() - wifiNetwork2.getPriority();
        return result;
    }

    public int compare(Object obj1, Object obj2){
        WifiNetwork dd1 = (WifiNetwork)obj1;
        WifiNetwork dd2 = (WifiNetwork)obj2;
        return compareEntries(dd1, dd2);
    }
}
