package com.welnenix.batterybar;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Cloud screen with two tabs: the user's own backups and the shared themes. The tab host creates
 * a tab's fragment only when that tab is shown, and the fragments set this activity's result.
 */
public class ThemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_tabs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("backups").setIndicator("Backups"), BackupFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("themes").setIndicator("Shared Themes"), ThemeFragment.class, null);
    }
}
