/*
 * Restarts MainService after this app's own package is replaced, when the saved running flag says
 * the service was active before.
 */
package com.welnenix.batterybar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receiver to restart service on update or re-installing depending on the saved shared preference
 */

public class ReInstallReceiver extends BroadcastReceiver {
    private static final String PREFS_KEY = "battery_bar";
    private SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged on every broadcast received, before the action and package checks below.
        Log.d("ReInstallReceiver", "App Upgraded or Reinstalled. Restarting service");
        sharedPreferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        // Uses the running flag, not the boot preference, so an upgrade restores the service only
        // if it was running; a missing flag reads as false.
        boolean isServiceRunning = sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_running), false);

        if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())){
            // For a package: data URI the scheme-specific part is the package name, so updates to
            // other apps are ignored.
            if(intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
                if(isServiceRunning) {
                    Intent serviceIntent = new Intent(context, MainService.class);
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
