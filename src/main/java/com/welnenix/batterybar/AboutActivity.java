/*
 * Sets the about screen's toolbar as its action bar, then fills one text view with the app name, a
 * line break and the installed package's version name.
 */
package com.welnenix.batterybar;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Shows the app's name and the version read from the installed package.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup fails only if the package name isn't found, and then the text reads
            // "Version ?".
            version = "?";
        }

        TextView txtAbout = findViewById(R.id.about_txt);
        txtAbout.setText(getResources().getString(R.string.app_name) + "\nVersion " + version);
    }
}
