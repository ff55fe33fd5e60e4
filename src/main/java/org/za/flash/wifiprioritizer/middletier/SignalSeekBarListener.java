/*
 * Snaps a signal-strength seek bar to multiples of 5 and shows the value as a percentage in the
 * owning SignalStrengthPreference's label.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.widget.SeekBar;

class SignalSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SignalStrengthPreference preference;

    SignalSeekBarListener(SignalStrengthPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division rounds down, so 47 becomes 45. Setting 45 back re-enters this method
        // with a value that stays 45.
        progress = (progress/5)*5;
        preference.valueText.setText(String.valueOf(progress) + "%");
        seekBar.setProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
