/*
 * Stand-in for the onegravity colour picker library's ColorPickerListener: told the colour the
 * user picked in a ColorPickerDialog, and that the dialog closed.
 */
package com.onegravity.colorpicker;

public interface ColorPickerListener {

    void onColorChanged(int color);

    void onDialogClosing();
}
