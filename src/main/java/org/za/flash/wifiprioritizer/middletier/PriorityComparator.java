/*
 * Orders networks by ascending stored priority, so after sorting the smallest number comes first;
 * the list screen gives that number to its top row.
 */
package org.za.flash.wifiprioritizer.middletier;

import java.util.Comparator;

import org.za.flash.wifiprioritizer.model.WifiNetwork;

class PriorityComparator implements Comparator<WifiNetwork> {
    final ReprioritizeTask task;

    PriorityComparator(ReprioritizeTask task) {
        this.task = task;
    }


    @Override
    public int compare(WifiNetwork wifiNetwork1, WifiNetwork wifiNetwork2) {
        return wifiNetwork1.getPriority() - wifiNetwork2.getPriority();
    }
}
