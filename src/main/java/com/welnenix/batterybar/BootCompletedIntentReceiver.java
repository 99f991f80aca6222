/*
 * Starts MainService after the device finishes booting, but only when the user's stored
 * activate-on-boot preference is true.
 */
package com.welnenix.batterybar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receiver to restart service on reboot depending on the saved shared preference
 */

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    private static final String PREFS_KEY = "battery_bar";
    private SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPreferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        // The key comes from a string resource, and a missing entry reads as false, so the service
        // stays off until the preference has been saved as true.
        boolean activateOnBoot = sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_activate_on_boot), false);

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            if(activateOnBoot) {
                Intent serviceIntent = new Intent(context, MainService.class);
                context.startService(serviceIntent);
            }
        }
    }
}
