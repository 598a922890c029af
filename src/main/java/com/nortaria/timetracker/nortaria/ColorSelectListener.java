/*
 * Callback receiving the tapped swatch view and its color as an ARGB int.
 */
package com.nortaria.timetracker.nortaria;

import android.view.View;

public interface ColorSelectListener {
    void onColorSelected(View clrButton, int color);
}
