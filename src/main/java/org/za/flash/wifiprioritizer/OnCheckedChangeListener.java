/*
 * Callback sent when a view's checked flag changes, with the new value.
 */
package org.za.flash.wifiprioritizer;

import android.view.View;

public interface OnCheckedChangeListener
	{
	void onCheckedChanged(View v, boolean isChecked);
	}
