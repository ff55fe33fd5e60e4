/*
 * Flips a row's autoswitch check mark on click, saves the new state through the owning adapter's
 * data source, then swaps in a freshly queried cursor so the list redraws.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.view.View;
import android.widget.CheckedTextView;

import org.za.flash.wifiprioritizer.model.WifiNetwork;

class ToggleClickListener implements View.OnClickListener {
	final WifiConfigCursorAdapter owner;
	
	ToggleClickListener(WifiConfigCursorAdapter owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		// Toggle AutoSwitch by clicking on the text
		((CheckedTextView) v).toggle();
		// Expects the view's tag to hold a WifiNetwork; the cast fails otherwise.
		WifiNetwork wifiNetwork = (WifiNetwork) v.getTag();
		wifiNetwork.setAutoSwitch(((CheckedTextView) v).isChecked());
		owner.getDataSource().updateWifiConfig(wifiNetwork);
		// Refresh list
		owner.changeCursor(owner.getDataSource().getAllWifiConfigsCursor());
	}
}
