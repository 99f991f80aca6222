/*
 * Stand-in for the onegravity colour picker library's SetColorPickerListenerEvent: registers the
 * listener for the dialog with the id that ColorPickerDialog.show() returned. The dialog looks
 * its listener up when the user picks or closes, so registering after show() works.
 */
package com.onegravity.colorpicker;

import java.util.HashMap;
import java.util.Map;

public class SetColorPickerListenerEvent {

    private static final Map<Integer, ColorPickerListener> LISTENERS = new HashMap<>();

    private SetColorPickerListenerEvent() {
    }

    public static void setListener(int dialogId, ColorPickerListener listener) {
        synchronized (LISTENERS) {
            if (listener == null) {
                LISTENERS.remove(dialogId);
            } else {
                LISTENERS.put(dialogId, listener);
            }
        }
    }

    static ColorPickerListener get(int dialogId) {
        synchronized (LISTENERS) {
            return LISTENERS.get(dialogId);
        }
    }

    /** Forgets the listener of a dialog that closed, and returns it. */
    static ColorPickerListener remove(int dialogId) {
        synchronized (LISTENERS) {
            return LISTENERS.remove(dialogId);
        }
    }
}
