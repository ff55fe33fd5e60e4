package org.za.flash.wifiprioritizer;

import android.content.DialogInterface;

/**
 * The positive button of the about dialog. It does nothing itself, so the dialog simply closes.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do; the button just closes the dialog.
    }
}
