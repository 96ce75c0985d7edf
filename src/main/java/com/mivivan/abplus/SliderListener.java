/*
 * Maps raw SeekBar progress back to a value offset by min. On every change it writes "title:
 * value%" into the label and passes the value to OnVal.
 */
package com.mivivan.abplus;

import android.widget.SeekBar;
import android.widget.TextView;

class SliderListener implements SeekBar.OnSeekBarChangeListener {
    final int min;
    final PortSettingsPanel.OnVal onVal;
    final TextView label;
    final String title;

    SliderListener(int min, TextView label, String title, PortSettingsPanel.OnVal onVal) {
        this.min = min;
        this.label = label;
        this.title = title;
        this.onVal = onVal;
    }

    @Override
    public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
        // Progress starts at 0, so adding min restores the real value. For example, with min 15,
        // progress 10 gives 25.
        int v = p + this.min;
        this.label.setText(this.title + ": " + v + "%");
        this.onVal.set(v);
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar s) {
    }
}
