/*
 * Settings screen for the battery bar service. It reads every option from one private preferences
 * file, mirrors the values into widgets, writes each user change straight back, and usually calls
 * Utility.restartService so the running service picks the change up. The colour bands are two
 * parallel lists, hexArray for colours and rangeArray for upper percentages. They are stored as
 * comma-separated strings and drawn as editable rows in linColorPlaceholder, and the colour picker
 * callbacks route their result by currentViewNumber. onCreate binds widgets and attaches
 * listeners, then calls getPreferencesAndSetDefaults, while the startup flag keeps the listeners
 * it triggers from restarting the service; onResume then builds the band rows. A preview strip is
 * animated either by an ObjectAnimator slide or by a Handler-driven tick loop.
 */
package com.welnenix.batterybar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.onegravity.colorpicker.ColorPickerDialog;
import com.onegravity.colorpicker.ColorPickerListener;
import com.onegravity.colorpicker.SetColorPickerListenerEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registered as the ColorPickerListener of each ColorPickerDialog it opens, through the id the
 * dialog returns from show(). Picker results then arrive in onColorChanged, and the close event
 * arrives in onDialogClosing.
 */
public class MainActivity extends AppCompatActivity implements ColorPickerListener {

    /**
     * Tag for the Log.v lines that report whether MainService is running after the power switch
     * changes.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Name of the private preferences file that every read and write in this activity goes to;
     * onColorChanged and the first-run branch reopen the same file by this name.
     */
    private static final String PREFS_KEY = "battery_bar";
    /**
     * Id returned by ColorPickerDialog.show() for the open picker, used to bind this activity as
     * its listener; -1 means no picker is open, and onDialogClosing resets it to that.
     */
    private int mDialogId = -1;

    /**
     * Colour of each battery band as a packed ARGB int, index for index with rangeArray. Rows, the
     * parse loop, add and delete all index both lists together, so the two must stay the same
     * size.
     */
    private ArrayList<Integer> hexArray = new ArrayList<>();

    /**
     * Upper percentage of each band in ascending order, with 100 as the last entry. Band i covers
     * rangeArray[i-1]+1 to rangeArray[i], and the first band starts at 1, so [25, 50, 75, 100]
     * gives 1–25, 26–50, 51–75 and 76–100.
     */
    private ArrayList<Integer> rangeArray = new ArrayList<>();

    private ImageView imgPercentColor;
    public ImageView imgChargeBarColor;
    private LinearLayout linColorPlaceholder;
    public LinearLayout linBarThickness;
    public LinearLayout linVertOffset;
    public LinearLayout linPercentColor;
    public LinearLayout linSmoothSpeed;
    public LinearLayout linChargeColour;

    public RelativeLayout relMinimize;
    public RelativeLayout relNotificationColour;
    public RelativeLayout relNotificationDarker;
    public RelativeLayout relNotificationLarge;

    public CheckBox chkMinimize;
    private CheckBox chkPercentageSymbol;
    public CheckBox chkHideLockscreen;
    public CheckBox chkAutoHide;
    public CheckBox chkEmptySection;
    public CheckBox chkGradient;
    public CheckBox chkSegments;
    public CheckBox chkSmoothCharge;
    public CheckBox chkMatchChargeColour;
    private CheckBox chkMatchPercentColour;
    private CheckBox chkPercentage;
    private CheckBox chkNotificationColour;
    private CheckBox chkNotificationDarker;
    private CheckBox chkNotificationLarge;
    private CheckBox chkNotificationCelsius;
    private CheckBox chkHideNotification;

    public Spinner spnPositions;
    private Spinner spnPercentPosition;
    public Spinner spnAnimations;

    public Switch swOn;
    public Switch swRestart;
    public Switch swNotification;

    public TextView txtThick;
    public TextView txtVertOffset;
    public TextView txtChargeSpeed;

    private TextView tvPercentThickness;
    public TextView txtPer1High;
    public TextView txtPer2Low;
    public TextView txtPer2High;
    public TextView txtPer3Low;
    public TextView txtPer3High;
    public TextView txtPer4Low;
    public TextView txtPer4High;

    private Button btnRate;
    private Button btnShare;
    private Button btnDefault;
    private Button btnRandom;

    private View vPreviewBar;
    private View vPreviewCharge;
    private View vPreviewBlank;
    private View currentView;

    private SeekBar skPercentage;
    public SeekBar skPerc1;
    public SeekBar skPerc2;
    public SeekBar skPerc3;
    public SeekBar skPerc4;
    public SeekBar seekThick;
    public SeekBar seekVertOffset;
    public SeekBar skChargeBarSpeed;

    private SharedPreferences sharedPreferences;

    private Animation animation1;
    private Animation animation2;

    /**
     * Holds the latest preview slide animator in a static field, shared by every instance of this
     * activity; the smooth-charge and spinner listeners set its repeat count to 0 before a new one
     * replaces it.
     */
    private static ObjectAnimator animator;

    private ToggleButton togVariable;
    private ToggleButton togStatusbar;
    private ToggleButton togPerBar;
    private ToggleButton togPerStatus;

    /**
     * Copy of the stored running flag, passed to every Utility.restartService call. The swOn
     * listener sets it false when the service is stopped and true when a launch is started.
     */
    private boolean serviceRunning;

    private int percentThickness;
    private int verticalOffset;
    private int textColor;
    private int textPosition;
    /**
     * Index into the animation spinner list. 0 is None, and 1 to 11 select the interpolators in
     * doBounceAnimation, in the same order as the list built in onCreate.
     */
    private int animationNumber;
    /**
     * Smooth-charge preview speed, kept at 1 or more. The runnable waits 500 / chargebarSpeed ms
     * per tick, so 5 gives 100 ms and 1 gives 500 ms.
     */
    private int chargebarSpeed;

    private boolean autoHide;
    private boolean hideLockscreen;

    private boolean statusbar;
    private boolean showPercentage;
    private boolean notification;
    private boolean notificationColour;
    private boolean notificationDarker;
    private boolean notificationLarge;
    private boolean notificationCelsius;
    private boolean hideNotification;
    private boolean minimize;
    private boolean showEmptySection;
    private boolean gradient;
    private boolean segments;
    private boolean matchChargeColour;
    private boolean matchPercentColour;
    private boolean showPercentSymbol;
    private boolean percentBelowBar;
    private boolean showingAnimation;
    private boolean smoothCharge;

    private boolean showPrivacy;
    private boolean privacyStatus;

    /**
     * Request code for the system overlay-permission screen; onActivityResult either launches the
     * service or turns swOn back off, depending on whether permission was granted.
     */
    public static final int REQUEST_CODE = 1100;
    /**
     * Request code for ThemeActivity; a RESULT_OK reply makes onActivityResult reload every
     * setting, rebuild the band rows and restart the service.
     */
    public static final int REQUEST_RESTORE = 1101;

    /**
     * Counts selection callbacks across both spnPositions and spnPercentPosition. The first two
     * callbacks only save the value; every later one also restarts the service.
     */
    private int spnCount = 0;

    /**
     * Band caps stored under their own keys. getPreferencesAndSetDefaults reads them, with
     * defaults 25, 50 and 75, but only builds bands from them when the comma lists are not stored
     * yet.
     */
    private int mCap1;
    private int mCap2;
    private int mCap3;

    /**
     * Menu captured in onPrepareOptionsMenu, so the privacy dialog checkbox can enable or disable
     * the backup item after the menu has been built.
     */
    Menu optionsMenu;

    /**
     * True while saved values are pushed into the widgets. Listeners fired by setChecked see it
     * and skip Utility.restartService, so loading does not restart the service once per setting.
     * getPreferencesAndSetDefaults clears it at its end, and onActivityResult sets it again before
     * reloading.
     */
    private boolean startup = true;

    Handler handler = new Handler();

    /**
     * Fixed battery level for the smooth-charge preview; the sweep covers 100 - currentLevel
     * weight units, which is 50 here.
     */
    private int currentLevel = 50;

    /**
     * While true, the runnable keeps rescheduling itself. Once cleared, it keeps ticking until its
     * sweep wraps to 0, then stops and restores the static preview.
     */
    private boolean smoothChargeAnimating = false;

    // Advances the smooth charge preview and reschedules itself while animating
    private Runnable runnableCode = new Runnable() {
        // Each tick moves layout weight from vPreviewBlank to vPreviewCharge, 2 units at a time,
        // across the part above currentLevel. With counterMax 50, the charge weight runs 2, 4, ...
        // 50, then drops to 0. Charge and blank weights always add up to counterMax, so the row
        // keeps the same total width.
        @Override
        public void run() {
            counterMax = 100 - currentLevel;

            // Counting by 2 from 0 lands exactly on 50 here. Once count reaches counterMax, the
            // next tick wraps it to 0 and the sweep starts again.
            if (count < counterMax) {
                count = count + 2;
            } else {
                count = 0;
            }

            vPreviewCharge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, count));
            vPreviewBlank.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, counterMax - count));

            // The speed listener maps 0 to 1 before storing, and the stored default is 5, so the
            // delay divisor is not zero.
            if (smoothChargeAnimating)
                handler.postDelayed(runnableCode, 500 / chargebarSpeed);
            else {
                // Stopping waits until count has wrapped to 0, so the loop ends with an empty
                // charge segment instead of freezing mid-sweep.
                if (count == 0) {
                    handler.removeCallbacks(runnableCode);

                    // Weights 3, 50 and 47 restore the static preview: a short charge segment, the
                    // bar at the preview level and the rest blank, 100 units in total.
                    vPreviewCharge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
                    vPreviewBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 50));
                    vPreviewBlank.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 47));

                    // Hands the preview back to the slide animation selected in the spinner.
                    doBounceAnimation(vPreviewCharge);
                } else {
                    handler.postDelayed(runnableCode, 500 / chargebarSpeed);
                }
            }

        }
    };

    private int counterMax;
    private int count = 0;

    /**
     * Binds every widget and attaches every listener first. getPreferencesAndSetDefaults runs
     * last, so each listener already exists when saved values are applied, and startup stops those
     * calls from restarting the service. The band rows are not built here; onResume builds them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every listener below writes through this instance, so it must be opened before any
        // listener can fire.
        sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        linVertOffset = findViewById(R.id.conf_lin_vertoffset);
        linBarThickness = findViewById(R.id.conf_lin_barthickness);

        linColorPlaceholder = findViewById(R.id.conf_lin_bar_placeholder);

        swOn = findViewById(R.id.conf_switch_on);
        swRestart = findViewById(R.id.conf_switch_restart);

        txtThick = findViewById(R.id.conf_txt_thick);
        seekThick = findViewById(R.id.conf_seek_thick);

        txtVertOffset = findViewById(R.id.conf_txt_vertoffset);
        seekVertOffset = findViewById(R.id.conf_seek_vertoffset);

        spnAnimations = findViewById(R.id.conf_spin_animations);
        spnPositions = findViewById(R.id.conf_spin_positions);
        spnPercentPosition = findViewById(R.id.conf_spin_text_positions);

        txtChargeSpeed = findViewById(R.id.conf_txt_chargingbar_speed);
        skChargeBarSpeed = findViewById(R.id.conf_seek_chargingbar_speed);

        vPreviewBar = findViewById(R.id.conf_preview_bar);
        vPreviewCharge = findViewById(R.id.conf_preview_charge);
        vPreviewBlank = findViewById(R.id.conf_preview_blank);

        btnShare = findViewById(R.id.conf_btn_share);
        btnRate = findViewById(R.id.conf_btn_rate);
        btnDefault = findViewById(R.id.conf_btn_default);
        btnRandom = findViewById(R.id.conf_btn_random);

        togVariable = findViewById(R.id.conf_tog_variable);
        togStatusbar = findViewById(R.id.conf_tog_statusbar);
        togPerBar = findViewById(R.id.conf_tog_perc_variable);
        togPerStatus = findViewById(R.id.conf_tog_perc_statusbar);

        relMinimize = findViewById(R.id.conf_rel_minimize);
        chkMinimize = findViewById(R.id.conf_chk_minimize);

        relNotificationColour = findViewById(R.id.conf_rel_notification_colour);
        relNotificationDarker = findViewById(R.id.conf_rel_notification_colour_darker);
        relNotificationLarge = findViewById(R.id.conf_rel_notification_large);

        // The notification colour, darker and large rows are shown only above API level 23 (M);
        // otherwise they keep the visibility set by the layout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            relNotificationColour.setVisibility(View.VISIBLE);
            relNotificationDarker.setVisibility(View.VISIBLE);
            relNotificationLarge.setVisibility(View.VISIBLE);
        }


        swNotification = findViewById(R.id.conf_switch_notification);
        chkHideNotification = findViewById(R.id.conf_check_hidenotification);

        tvPercentThickness = findViewById(R.id.conf_txt_percentage_thick);
        skPercentage = findViewById(R.id.conf_seek_percentage_thick);

        chkPercentage = findViewById(R.id.conf_chk_showpercentage);
        chkPercentageSymbol = findViewById(R.id.conf_chk_showpercentage_symbol);
        chkMatchPercentColour = findViewById(R.id.conf_chk_match_percent_color);
        imgPercentColor = findViewById(R.id.conf_img_text_color);

        imgChargeBarColor = findViewById(R.id.conf_img_chargingbar_color);

        chkAutoHide = findViewById(R.id.conf_check_autohide);
        chkEmptySection = findViewById(R.id.conf_check_fadeempty);
        chkGradient = findViewById(R.id.conf_check_gradient);
        chkSegments = findViewById(R.id.conf_check_segments);
        chkSmoothCharge = findViewById(R.id.conf_check_smoothcharge);
        chkMatchChargeColour = findViewById(R.id.conf_check_charge_match_colour);
        chkHideLockscreen = findViewById(R.id.conf_check_hidelockscreen);

        chkNotificationColour = findViewById(R.id.conf_check_notification_colour);
        chkNotificationDarker = findViewById(R.id.conf_check_notification_colour_darker);
        chkNotificationLarge = findViewById(R.id.conf_check_notification_large);
        chkNotificationCelsius = findViewById(R.id.conf_check_celsius);

        linSmoothSpeed = findViewById(R.id.conf_lin_smooth_speed);
        linChargeColour = findViewById(R.id.conf_lin_charge_colour);
        linPercentColor = findViewById(R.id.conf_lin_percent_colour);

        //Show privacy alert if necessary
        showPrivacy = sharedPreferences.getBoolean("show_privacy", true);
        privacyStatus = sharedPreferences.getBoolean("privacy", false);

        // The show flag is cleared before the dialog opens, so the policy appears on its own only
        // once; the privacy menu item can open it again.
        if (showPrivacy) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("show_privacy", false);
            editor.apply();
            showPrivacyWindow();
        }

        // togVariable and togStatusbar act as a radio pair. Checking one unchecks the other, and
        // unchecking one while the other is off checks it again, so exactly one stays on. When
        // togVariable is checked here, togStatusbar's listener runs its else branch, finds
        // togVariable already checked, and does nothing further.
        togVariable.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    togStatusbar.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.pref_statusbar), false);
                    editor.commit();
                    if (!startup)
                        Utility.restartService(getApplicationContext(), serviceRunning);

                    // Variable mode (pref_statusbar false) enables the thickness, lock-screen and
                    // auto-hide controls and shows the offset and thickness rows. The status-bar
                    // branch below disables those controls and shows the minimize option instead.
                    seekThick.setEnabled(true);
                    chkHideLockscreen.setEnabled(true);
                    chkAutoHide.setEnabled(true);
                    relMinimize.setVisibility(View.GONE);
                    linVertOffset.setVisibility(View.VISIBLE);
                    linBarThickness.setVisibility(View.VISIBLE);
                } else {
                    if (!togStatusbar.isChecked())
                        togVariable.setChecked(true);
                }
            }
        });

        togStatusbar.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    togVariable.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.pref_statusbar), true);
                    editor.commit();
                    if (!startup)
                        Utility.restartService(getApplicationContext(), serviceRunning);

                    seekThick.setEnabled(false);
                    chkHideLockscreen.setEnabled(false);
                    chkAutoHide.setEnabled(false);
                    relMinimize.setVisibility(View.VISIBLE);
                    linVertOffset.setVisibility(View.GONE);
                    linBarThickness.setVisibility(View.GONE);

                } else {
                    if (!togVariable.isChecked())
                        togStatusbar.setChecked(true);
                }
            }
        });

        // Same radio-pair logic for the percentage position: togPerStatus stores
        // pref_percentage_below_bar as true, togPerBar stores false, and percentBelowBar follows
        // the stored value.
        togPerBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    togPerStatus.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.pref_percentage_below_bar), false);
                    editor.commit();
                    percentBelowBar = false;
                    if (!startup)
                        Utility.restartService(getApplicationContext(), serviceRunning);
                } else {
                    if (!togPerStatus.isChecked())
                        togPerBar.setChecked(true);
                }
            }
        });

        togPerStatus.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    togPerBar.setChecked(false);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.pref_percentage_below_bar), true);
                    editor.commit();
                    percentBelowBar = true;
                    if (!startup)
                        Utility.restartService(getApplicationContext(), serviceRunning);
                } else {
                    if (!togPerBar.isChecked())
                        togPerStatus.setChecked(true);
                }
            }
        });

        // The speed bar can show 0, but the value kept is at least 1. It is written only when the
        // user lets go, so dragging does not commit on every step.
        skChargeBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress == 0) {
                    progress = 1;
                }

                // The label shows the clamped value, so a bar resting at 0 reads 1.
                chargebarSpeed = progress;

                txtChargeSpeed.setText(String.valueOf(chargebarSpeed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getResources().getString(R.string.pref_chargebar_speed), chargebarSpeed);
                editor.commit();
            }
        });

        // Turning the percentage off only disables its position, thickness, colour, match and
        // symbol controls; their stored values stay unchanged for when it is turned back on.
        chkPercentage.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_show_percentage), isChecked);
                editor.commit();

                showPercentage = isChecked;

                if (showPercentage) {
                    spnPercentPosition.setEnabled(true);
                    skPercentage.setEnabled(true);
                    imgPercentColor.setEnabled(true);
                    chkMatchPercentColour.setEnabled(true);
                    chkPercentageSymbol.setEnabled(true);
                } else {
                    spnPercentPosition.setEnabled(false);
                    skPercentage.setEnabled(false);
                    imgPercentColor.setEnabled(false);
                    chkMatchPercentColour.setEnabled(false);
                    chkPercentageSymbol.setEnabled(false);
                }

                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);

            }
        });

        chkPercentageSymbol.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_show_percentage_symbol), isChecked);
                editor.commit();

                showPercentSymbol = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkHideNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification_hide_icon), isChecked);
                editor.commit();

                hideNotification = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        // Turning the notification off disables its five sub-options without changing their stored
        // values; getPreferencesAndSetDefaults applies the same enable rule at load time.
        swNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification), isChecked);
                editor.commit();

                notification = isChecked;
                if (notification) {
                    chkHideNotification.setEnabled(true);
                    chkNotificationColour.setEnabled(true);
                    chkNotificationDarker.setEnabled(true);
                    chkNotificationLarge.setEnabled(true);
                    chkNotificationCelsius.setEnabled(true);
                } else {
                    chkHideNotification.setEnabled(false);
                    chkNotificationColour.setEnabled(false);
                    chkNotificationDarker.setEnabled(false);
                    chkNotificationLarge.setEnabled(false);
                    chkNotificationCelsius.setEnabled(false);
                }

                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        // Minimize and auto-hide (next listener) only store their flag and update the field;
        // neither listener calls restartService.
        chkMinimize.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_minimize), isChecked);
                editor.commit();
                minimize = isChecked;
            }
        });

        chkAutoHide.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_auto_hide), isChecked);
                editor.commit();
                autoHide = isChecked;
            }
        });

        chkNotificationColour.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification_colour), isChecked);
                editor.commit();
                notificationColour = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkNotificationDarker.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification_darker), isChecked);
                editor.commit();
                notificationDarker = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkNotificationLarge.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification_large), isChecked);
                editor.commit();
                notificationLarge = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkNotificationCelsius.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification_celsius), isChecked);
                editor.commit();
                notificationCelsius = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });


        chkHideLockscreen.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_hide_lockscreen), isChecked);
                editor.commit();
                hideLockscreen = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkEmptySection.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_empty_section), isChecked);
                editor.commit();
                showEmptySection = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkGradient.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_gradient), isChecked);
                editor.commit();

                // Gradient and segments exclude each other. Checking gradient while segments is on
                // unchecks chkSegments, and that listener saves false. Because gradient is only
                // assigned after this call, it still reads false there, so it does not uncheck
                // gradient back, and then gradient becomes true.
                if (segments) {
                    chkSegments.setChecked(false);
                    Toast.makeText(getApplicationContext(), "Segments and gradient cannot both be enabled at the same time!", Toast.LENGTH_SHORT).show();
                }

                gradient = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        chkSegments.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_segments), isChecked);
                editor.commit();

                // Mirror of the gradient rule. The toast shows whenever the other option was on,
                // whichever box the user touched.
                if (gradient) {
                    chkGradient.setChecked(false);
                    Toast.makeText(getApplicationContext(), "Segments and gradient cannot both be enabled at the same time!", Toast.LENGTH_SHORT).show();
                }

                segments = isChecked;
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        // Smooth charge replaces the slide animation in the preview. Checking it hides the
        // animation spinner, stops the current slide from repeating and starts the tick loop.
        // Unchecking it only clears smoothChargeAnimating, and the runnable finishes its sweep
        // before it hands back to the slide.
        chkSmoothCharge.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spnAnimations.setEnabled(false);
                    skChargeBarSpeed.setEnabled(true);
                    txtChargeSpeed.setVisibility(View.VISIBLE);

                    linSmoothSpeed.setVisibility(View.VISIBLE);
                    spnAnimations.setVisibility(View.GONE);

                    if (animator != null)
                        animator.setRepeatCount(0);

                    startSmoothChargeAnimation();
                } else {
                    spnAnimations.setEnabled(true);
                    skChargeBarSpeed.setEnabled(false);
                    txtChargeSpeed.setVisibility(View.INVISIBLE);

                    linSmoothSpeed.setVisibility(View.GONE);
                    spnAnimations.setVisibility(View.VISIBLE);

                    smoothChargeAnimating = false;
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_smooth_charge), isChecked);
                editor.commit();
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);

            }
        });

        chkMatchChargeColour.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // When the charge bar matches the band colours, the preview takes the colour
                // stored for band 4 (pref_percentage_4, default green) instead of the charge bar
                // colour, and the charge colour picker row is hidden.
                if (isChecked) {
                    imgChargeBarColor.setEnabled(false);
                    linChargeColour.setVisibility(View.GONE);

                    int defaultColor = getResources().getColor(R.color.default_green);
                    vPreviewCharge.setBackgroundColor(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_4), defaultColor));
                } else {

                    imgChargeBarColor.setEnabled(true);
                    linChargeColour.setVisibility(View.VISIBLE);

                    int defaultColor = getResources().getColor(R.color.colorAccent);
                    vPreviewCharge.setBackgroundColor(sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_color), defaultColor));
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_chargebar_match_colour), isChecked);
                editor.commit();
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);

            }
        });

        chkMatchPercentColour.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    imgPercentColor.setEnabled(false);
                    linPercentColor.setVisibility(View.GONE);
                } else {
                    imgPercentColor.setEnabled(true);
                    linPercentColor.setVisibility(View.VISIBLE);
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_percentage_match_color), isChecked);
                editor.commit();
                if (!startup)
                    Utility.restartService(getApplicationContext(), serviceRunning);

            }
        });

        imgChargeBarColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currentView = view;
                // 666 marks the charge bar colour and 667 the percentage text for onColorChanged,
                // while band rows pass their own index; the number of bands must stay below 666 so
                // these values never clash.
                currentViewNumber = 666; //Charging bar colour id

                int defaultColor = getResources().getColor(R.color.colorAccent);
                // The picker opens on the stored charge colour, and the returned id binds this
                // activity as its listener.
                mDialogId = (new ColorPickerDialog(MainActivity.this, sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_color), defaultColor), true)).show();

                SetColorPickerListenerEvent.setListener(mDialogId, MainActivity.this);
            }
        });

        imgPercentColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentView = view;
                currentViewNumber = 667; //Percent colour

                // Opens on textColor, which was loaded at startup and is updated by
                // onColorChanged, so the picker shows the latest choice.
                mDialogId = ((new ColorPickerDialog(MainActivity.this, textColor, true)).show());

                SetColorPickerListenerEvent.setListener(mDialogId, MainActivity.this);
            }
        });

        seekThick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved; when getPreferencesAndSetDefaults sets the progress,
                // only the label changes. A drag to 0 is moved back to 1, so the stored thickness
                // is at least 1.
                if (fromUser) {

                    if (progress == 0) {
                        seekBar.setProgress(1);
                        progress = 1;
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(getResources().getString(R.string.pref_thick), progress);
                    editor.commit();
                }

                txtThick.setText(String.valueOf(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekVertOffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Vertical offset accepts 0, so unlike thickness it is stored exactly as dragged.
                if (fromUser) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(getResources().getString(R.string.pref_vertoffset), progress);
                    editor.commit();
                }

                txtVertOffset.setText(String.valueOf(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        skPercentage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rule as bar thickness: only user drags are stored, and 0 is raised to 1.
                if (fromUser) {

                    if (progress == 0) {
                        seekBar.setProgress(1);
                        progress = 1;
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(getResources().getString(R.string.pref_percentage_thickness), progress);
                    editor.commit();
                }

                tvPercentThickness.setText(String.valueOf(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Only stores the activate-on-boot flag; nothing else in this activity reads it.
        swRestart.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.pref_activate_on_boot), isChecked);
                editor.commit();

            }
        });

        swOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            // Off stops MainService if Utility reports it running, and stores the flag false. On
            // does nothing when the service is already running. Otherwise, from API 23 the launch
            // needs overlay permission: with it the service starts at once, and without it the
            // settings screen opens and onActivityResult finishes the job.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked == false) {
                    if (Utility.isMyServiceRunning(MainService.class, getApplicationContext())) {

                        Intent mServiceIntent = new Intent(getApplicationContext(), MainService.class);
                        stopService(mServiceIntent);
                        Log.v(TAG, "Service Status: " + Utility.isMyServiceRunning(MainService.class, getApplicationContext()));

                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.pref_running), isChecked);
                    editor.commit();

                    serviceRunning = false;
                } else {
                    if (!Utility.isMyServiceRunning(MainService.class, getApplicationContext())) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(getApplicationContext()))
                                Utility.launchMainService(getApplicationContext());
                            else
                                checkDrawOverlayPermission();
                        } else
                            Utility.launchMainService(getApplicationContext());

                        // The flag is stored true before any permission result arrives. If
                        // permission is refused, onActivityResult unchecks swOn, and the off
                        // branch above writes false.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getResources().getString(R.string.pref_running), isChecked);
                        editor.commit();

                        serviceRunning = true;
                    }
                    Log.v(TAG, "Service Status: " + Utility.isMyServiceRunning(MainService.class, getApplicationContext()));
                }
            }
        });

        // The list order defines animationNumber: position 0 is None, and positions 1 to 11 match
        // the cases in doBounceAnimation, so both must change together.
        List<String> listAnimations = new ArrayList<>();

        listAnimations.add("None");
        listAnimations.add("Accelerate/Decelerate");
        listAnimations.add("Accelerate");
        listAnimations.add("Anticipate");
        listAnimations.add("Anticipate Overshoot");
        listAnimations.add("Bounce");
        listAnimations.add("Decelerate");
        listAnimations.add("Fast Out Linear");
        listAnimations.add("Fast Out Slow In");
        listAnimations.add("Linear");
        listAnimations.add("Linear Out Slow In");
        listAnimations.add("Overshoot");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listAnimations);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnAnimations.setAdapter(dataAdapter);

        // animationNumber is read before the first preview is built, because doBounceAnimation
        // picks its interpolator from it.
        animationNumber = sharedPreferences.getInt(getResources().getString(R.string.pref_charging_animation), 0);

        if (!smoothCharge) {
            doBounceAnimation(vPreviewCharge);
        } else {
            startSmoothChargeAnimation();
        }

        spnAnimations.setOnItemSelectedListener(new OnItemSelectedListener() {

            // Choosing an animation stops the old animator from repeating. Any choice above 0
            // builds and starts a new slide; None leaves the preview still.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                animationNumber = position;

                if (animator != null)
                    animator.setRepeatCount(0);

                if (animationNumber > 0)
                    doBounceAnimation(vPreviewCharge);

                editor.putInt(getResources().getString(R.string.pref_charging_animation), position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Left, Center and Right are shared by both position spinners, so the stored positions are
        // the indexes 0 to 2.
        List<String> list = new ArrayList<>();

        list.add("Left");
        list.add("Center");
        list.add("Right");

        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnPositions.setAdapter(dataAdapter2);

        spnPositions.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getResources().getString(R.string.pref_start_position), position);
                editor.commit();

                // A Spinner reports its first selection through this listener as well. The first
                // two callbacks, counted across both position spinners, therefore only save, and
                // each later pick also restarts the service.
                if (spnCount < 2)
                    spnCount++;
                else {
                    Utility.restartService(getApplicationContext(), serviceRunning);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnPercentPosition.setAdapter(dataAdapter3);

        spnPercentPosition.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getResources().getString(R.string.pref_percentage_position), position);
                editor.commit();

                if (spnCount < 2)
                    spnCount++;
                else {
                    Utility.restartService(getApplicationContext(), serviceRunning);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app listing in the store app through the market scheme, and falls back
                // to the web listing in a browser when no app can handle that scheme.
                final String appName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));//Play Store
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));//Browser
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appName = getPackageName();
                // Sends a plain-text message with the store link through the system chooser, so
                // the user picks the target app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String message = "Hey! Check out this free and customizable battery indicator! Check it out! https://play.google.com/store/apps/details?id=" + appName;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Power Bar");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, "Sharing Option"));
            }
        });

        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks for confirmation first because randomizing overwrites every band colour;
                // Cancel leaves everything unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialog);
                // Chain together various setter methods to set the dialog characteristics
                builder.setMessage(R.string.randomize_warning)
                        .setTitle("Randomize Colours");

                // Add the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        randomizeColours();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks for confirmation because resetting replaces the whole band list with the
                // four defaults.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialog);
                // Chain together various setter methods to set the dialog characteristics
                builder.setMessage(R.string.default_warning)
                        .setTitle("Reset to Default");

                // Add the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        returnToDefault();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                // Get the AlertDialog from create()
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

        // Must run after every listener above is attached, so widget changes made while loading
        // are saved consistently.
        getPreferencesAndSetDefaults();
    }

    /**
     * Builds the policy dialog from a custom layout whose checkbox starts at the stored acceptance
     * state. Each tick of the checkbox is stored at once, not on OK, and the button opens the
     * policy page in a browser.
     */
    private void showPrivacyWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_privacy, null);

        CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
        checkBox.setChecked(privacyStatus);
        Button buttonPrivacy = dialogView.findViewById(R.id.alert_btn_privacy);

        builder.setTitle("Privacy Policy");

        builder.setView(dialogView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });

        builder.create().show();

        // Attached after show(), but it still takes effect because it lives on the checkbox view
        // inside the dialog.
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Accepting the policy enables the backup menu item. optionsMenu is the menu stored
                // by onPrepareOptionsMenu.
                if (buttonView.isChecked()) {
                    storeDialogStatus(true);
                    privacyStatus = true;
                    optionsMenu.findItem(R.id.miBackup).setEnabled(true);
                } else {
                    storeDialogStatus(false);
                    privacyStatus = false;
                    optionsMenu.findItem(R.id.miBackup).setEnabled(false);
                }
            }
        });

        buttonPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.privacy-policy.example/?page_id=1204"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Stores acceptance under the "privacy" key, which onCreate reads back into privacyStatus;
     * apply() writes to disk asynchronously.
     */
    private void storeDialogStatus(boolean isChecked) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("privacy", isChecked);
        editor.apply();
    }

    /**
     * Loads every stored setting into fields and widgets, and writes the default band lists on
     * first run. It runs with startup true, so listeners fired by setChecked save values but skip
     * the restart; the last step clears startup. onActivityResult calls it again after a restore.
     */
    private void getPreferencesAndSetDefaults() {

        int colourRed = getResources().getColor(R.color.default_red);
        int colourOrange = getResources().getColor(R.color.default_orange);
        int colourBlue = getResources().getColor(R.color.default_blue);
        int colourGreen = getResources().getColor(R.color.default_green);

        // Held false while widgets change and read from the stored flag at the end, just before
        // swOn is set.
        serviceRunning = false;

        // The band lists are stored as comma-separated ints, such as "25, 50, 75, 100"; an empty
        // string means they have not been saved yet.
        String hexString = sharedPreferences.getString(getResources().getString(R.string.pref_hex_values), "");
        String rangeString = sharedPreferences.getString(getResources().getString(R.string.pref_range_values), "");

        //Set default text colour
        int defaultColor = getResources().getColor(android.R.color.holo_green_light);
        textColor = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_color), defaultColor);

        textPosition = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_position), 2);

        mCap1 = sharedPreferences.getInt(getResources().getString(R.string.pref_cap1), 25);
        mCap2 = sharedPreferences.getInt(getResources().getString(R.string.pref_cap2), 50);
        mCap3 = sharedPreferences.getInt(getResources().getString(R.string.pref_cap3), 75);

        if (hexString.equals("") || rangeString.equals("")) {

            // First run builds four bands from the per-band colour keys and the cap keys (defaults
            // red, orange, blue and green with caps 25, 50, 75 and 100), then stores them as lists
            // so later loads take the else branch.
            hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_1), colourRed));
            hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_2), colourOrange));
            hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_3), colourBlue));
            hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_4), colourGreen));

            rangeArray.add(mCap1);
            rangeArray.add(mCap2);
            rangeArray.add(mCap3);
            rangeArray.add(100);

            sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));
            editor.putString(getResources().getString(R.string.pref_range_values), changeArrayListToString(rangeArray));
            editor.commit();

        } else {
            hexArray.clear();
            rangeArray.clear();

            // Both lists are walked with the hex list's count, so the stored range list needs at
            // least as many entries or the loop throws ArrayIndexOutOfBoundsException.
            // Integer.valueOf parses the negative values that fully opaque ARGB colours have as
            // signed ints.
            String hexStringArray[] = hexString.split(",");
            String rangeStringArray[] = rangeString.split(",");

            for (int i = 0; i < hexStringArray.length; i++) {

                hexArray.add(Integer.valueOf(hexStringArray[i].trim()));
                rangeArray.add(Integer.valueOf(rangeStringArray[i].trim()));

            }
        }

        statusbar = sharedPreferences.getBoolean(getResources().getString(R.string.pref_statusbar), false);
        minimize = sharedPreferences.getBoolean(getResources().getString(R.string.pref_minimize), false);

        int defThick = 10;
        int thick = sharedPreferences.getInt(getResources().getString(R.string.pref_thick), defThick);

        swRestart.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.pref_activate_on_boot), false));

        // Auto-hide defaults to true; the other display flags read here default to false.
        autoHide = sharedPreferences.getBoolean(getResources().getString(R.string.pref_auto_hide), true);
        hideLockscreen = sharedPreferences.getBoolean(getResources().getString(R.string.pref_hide_lockscreen), false);

        chargebarSpeed = sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_speed), 5);
        txtChargeSpeed.setText(String.valueOf(chargebarSpeed));
        // Sets the seek bar from the stored value; its listener then keeps the label and field in
        // step.
        skChargeBarSpeed.setProgress(chargebarSpeed);

        //Set percentage thickness to last saved value
        percentThickness = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_thickness), 15);

        verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);

        showPercentage = sharedPreferences.getBoolean(getResources().getString(R.string.pref_show_percentage), false);
        showPercentSymbol = sharedPreferences.getBoolean(getResources().getString(R.string.pref_show_percentage_symbol), false);
        matchPercentColour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_percentage_match_color), false);
        // Defaults to true, so on first run the percentage is placed with the togPerStatus option.
        percentBelowBar = sharedPreferences.getBoolean(getResources().getString(R.string.pref_percentage_below_bar), true);

        skPercentage.setProgress(percentThickness);
        tvPercentThickness.setText(String.valueOf(percentThickness));

        seekVertOffset.setProgress(verticalOffset);
        txtVertOffset.setText(String.valueOf(verticalOffset));

        seekThick.setProgress(thick);
        txtThick.setText(String.valueOf(seekThick.getProgress()));

        int defaultAccentColor = getResources().getColor(R.color.colorAccent);

        imgChargeBarColor.setBackgroundColor(sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_color), defaultAccentColor));
        imgPercentColor.setBackgroundColor(textColor);

        // The preview starts in the charge bar colour, and the match-colour block below replaces
        // it with band 4's colour when matchChargeColour is set.
        vPreviewCharge.setBackgroundColor(sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_color), defaultAccentColor));

        showEmptySection = sharedPreferences.getBoolean(getResources().getString(R.string.pref_empty_section), false);
        gradient = sharedPreferences.getBoolean(getResources().getString(R.string.pref_gradient), false);
        segments = sharedPreferences.getBoolean(getResources().getString(R.string.pref_segments), false);
        smoothCharge = sharedPreferences.getBoolean(getResources().getString(R.string.pref_smooth_charge), false);
        matchChargeColour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_chargebar_match_colour), false);
        minimize = sharedPreferences.getBoolean(getResources().getString(R.string.pref_minimize), false);

        notification = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification), true);
        hideNotification = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_hide_icon), false);
        notificationColour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_colour), false);
        notificationDarker = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_darker), false);
        notificationLarge = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_large), false);
        // Celsius defaults to true, and the notification itself also defaults to on.
        notificationCelsius = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_celsius), true);

        chkMatchPercentColour.setChecked(matchPercentColour);
        if (matchPercentColour) {
            imgPercentColor.setEnabled(false);
            linPercentColor.setVisibility(View.GONE);
        } else {
            imgPercentColor.setEnabled(true);
            linPercentColor.setVisibility(View.VISIBLE);
        }

        // Checking one percentage toggle fires its listener, which unchecks the other and writes
        // the same value back.
        if (percentBelowBar) {
            togPerStatus.setChecked(true);
        } else {
            togPerBar.setChecked(true);
        }

        chkPercentage.setChecked(showPercentage);
        chkPercentageSymbol.setChecked(showPercentSymbol);
        chkHideNotification.setChecked(hideNotification);

        swNotification.setChecked(notification);
        if (notification) {
            chkHideNotification.setEnabled(true);
            chkNotificationColour.setEnabled(true);
            chkNotificationDarker.setEnabled(true);
            chkNotificationLarge.setEnabled(true);
            chkNotificationCelsius.setEnabled(true);
        } else {
            chkHideNotification.setEnabled(false);
            chkNotificationColour.setEnabled(false);
            chkNotificationDarker.setEnabled(false);
            chkNotificationLarge.setEnabled(false);
            chkNotificationCelsius.setEnabled(false);
        }

        chkNotificationColour.setChecked(notificationColour);
        chkNotificationDarker.setChecked(notificationDarker);
        chkNotificationLarge.setChecked(notificationLarge);
        chkNotificationCelsius.setChecked(notificationCelsius);

        chkMinimize.setChecked(minimize);

        chkAutoHide.setChecked(autoHide);
        chkHideLockscreen.setChecked(hideLockscreen);

        chkEmptySection.setChecked(showEmptySection);
        // Setting these fires the gradient and segments listeners, which keep the two options
        // exclusive as they are applied.
        chkGradient.setChecked(gradient);
        chkSegments.setChecked(segments);

        // togStatusbar.setChecked(true) fires its listener, which already unchecks togVariable, so
        // the next call changes nothing. The enable and visibility steps repeat what the toggle
        // listeners do.
        if (statusbar) {
            togStatusbar.setChecked(true);
            togVariable.setChecked(false);

            seekThick.setEnabled(false);

            chkHideLockscreen.setEnabled(false);
            chkAutoHide.setEnabled(false);

            relMinimize.setVisibility(View.VISIBLE);

            linVertOffset.setVisibility(View.GONE);
            linBarThickness.setVisibility(View.GONE);

        } else {
            togStatusbar.setChecked(false);
            togVariable.setChecked(true);

            seekThick.setEnabled(true);

            chkHideLockscreen.setEnabled(true);
            chkAutoHide.setEnabled(true);

            relMinimize.setVisibility(View.GONE);

            linVertOffset.setVisibility(View.VISIBLE);
            linBarThickness.setVisibility(View.VISIBLE);
        }

        // Match colour is applied after the preview colour above, so it wins when set.
        chkMatchChargeColour.setChecked(matchChargeColour);
        if (matchChargeColour) {
            imgChargeBarColor.setEnabled(false);
            linChargeColour.setVisibility(View.GONE);

            vPreviewCharge.setBackgroundColor(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_4), colourGreen));
        } else {
            imgChargeBarColor.setEnabled(true);
            linChargeColour.setVisibility(View.VISIBLE);
        }

        chkSmoothCharge.setChecked(smoothCharge);
        if (smoothCharge) {
            spnAnimations.setEnabled(false);
            skChargeBarSpeed.setEnabled(true);
            txtChargeSpeed.setVisibility(View.VISIBLE);

            linSmoothSpeed.setVisibility(View.VISIBLE);
            spnAnimations.setVisibility(View.GONE);
        } else {
            spnAnimations.setEnabled(true);
            skChargeBarSpeed.setEnabled(false);
            txtChargeSpeed.setVisibility(View.INVISIBLE);

            linSmoothSpeed.setVisibility(View.GONE);
            spnAnimations.setVisibility(View.VISIBLE);
        }

        if (showPercentage) {
            spnPercentPosition.setEnabled(true);
            skPercentage.setEnabled(true);
            imgPercentColor.setEnabled(true);
            chkMatchPercentColour.setEnabled(true);
            chkPercentageSymbol.setEnabled(true);
        } else {
            spnPercentPosition.setEnabled(false);
            skPercentage.setEnabled(false);
            imgPercentColor.setEnabled(false);
            chkMatchPercentColour.setEnabled(false);
            chkPercentageSymbol.setEnabled(false);
        }

        int currentPosition = sharedPreferences.getInt(getResources().getString(R.string.pref_start_position), 0);

        animationNumber = sharedPreferences.getInt(getResources().getString(R.string.pref_charging_animation), 0);
        // The stored indexes must lie within the adapters: 0 to 11 for animations and 0 to 2 for
        // both positions.
        spnAnimations.setSelection(animationNumber);
        spnPositions.setSelection(currentPosition);
        spnPercentPosition.setSelection(textPosition);

        serviceRunning = sharedPreferences.getBoolean(getResources().getString(R.string.pref_running), false);

        // swOn is touched only when the stored flag is true. That fires its listener, which
        // launches the service if Utility does not find it running.
        if (serviceRunning) {
            swOn.setChecked(serviceRunning);
        }

        // From here on, each listener change restarts the service.
        startup = false;
    }

    /**
     * Resets only the band lists, to four bands with caps 25, 50, 75 and 100 in the default
     * colours. Other settings are untouched. The rows are rebuilt and the service restarted once.
     */
    private void returnToDefault() {

        rangeArray.clear();
        hexArray.clear();

        rangeArray.add(25);
        rangeArray.add(50);
        rangeArray.add(75);
        rangeArray.add(100);

        int defaultRed = getResources().getColor(R.color.default_red);
        int defaultOrange = getResources().getColor(R.color.default_orange);
        int defaultBlue = getResources().getColor(R.color.default_blue);
        int defaultGreen = getResources().getColor(R.color.default_green);

        hexArray.add(defaultRed);
        hexArray.add(defaultOrange);
        hexArray.add(defaultBlue);
        hexArray.add(defaultGreen);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));
        editor.putString(getResources().getString(R.string.pref_range_values), changeArrayListToString(rangeArray));

        editor.commit();

        rejigColourRows(0);

        Utility.restartService(getApplicationContext(), serviceRunning);
    }

    /**
     * Gives each existing band one random opaque colour, with nextInt(256) picking 0 to 255 per
     * channel and alpha fixed at 255; the caps are kept and written back unchanged.
     */
    private void randomizeColours() {
        hexArray.clear();

        Random random = new Random();

        // The loop takes its count from rangeArray, so the new colour list has exactly one entry
        // per band.
        for (int i = 0; i < rangeArray.size(); i++) {
            int red = random.nextInt(256);
            int green = random.nextInt(256);
            int blue = random.nextInt(256);

            //Add the r,g,b and alpha (fill integer only)
            hexArray.add(Color.argb(255, red, green, blue));
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));
        editor.putString(getResources().getString(R.string.pref_range_values), changeArrayListToString(rangeArray));
        editor.commit();

        rejigColourRows(0);

        Utility.restartService(getApplicationContext(), serviceRunning);
    }

    @Override
    protected void onResume() {
        // The band rows are rebuilt from the two lists each time the screen comes back, and this
        // is also where they are first built after onCreate.
        super.onResume();

        rejigColourRows(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The smooth charge preview reschedules itself, so its pending tick goes with the screen.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * ArrayList.toString gives "[25, 50, 100]", and removing the brackets leaves "25, 50, 100",
     * which the load path splits on commas and trims.
     */
    public String changeArrayListToString(ArrayList<Integer> list) {
        return list.toString().replace("[", "").replace("]", "");
    }

    /**
     * Inflates the row for band i, tags it with i so its neighbours can be found with
     * findViewWithTag, and appends it to the placeholder. Rows must be added in index order,
     * because listeners look up the rows at i-1 and i+1 by tag.
     */
    private void createColourRow(int i) {

        View rowView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.color_row, null);

        rowView.setTag(i);

        final int position = i;

        ImageView img = rowView.findViewById(R.id.cr_color_square);

        final TextView tvPercentLow = rowView.findViewById(R.id.cr_tv_percent_low);

        final SeekBar rowSeekBar = rowView.findViewById(R.id.cr_seek_percentage);

        int cap = rangeArray.get(i);

        // Progress is set before the maximum and before the listener is attached, so building a
        // row fires nothing. setMax then lowers the progress if the cap is above the new maximum.
        rowSeekBar.setProgress(cap);

        // Reserves 2 points for each row after this one. With 4 bands, row 0 tops out at 94, row 2
        // at 98 and the last row at 100.
        int maximum = 100 - ((rangeArray.size() - (i + 1)) * 2);

        rowSeekBar.setMax(maximum);

        img.setTag(i);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currentView = view;

                // The row index from the tag becomes currentViewNumber, which onColorChanged uses
                // to replace that entry in hexArray.
                currentViewNumber = (Integer) view.getTag();

                int color = hexArray.get(currentViewNumber);

                mDialogId = (new ColorPickerDialog(MainActivity.this, color, true)).show();

                SetColorPickerListenerEvent.setListener(mDialogId, MainActivity.this);
            }
        });

        rowSeekBar.setTag(i);

        // The low label is one above the previous cap, so with a previous cap of 25 this row reads
        // 26%; the first row reads 1%.
        if (i > 0) {
            tvPercentLow.setText(String.valueOf(rangeArray.get(i - 1) + 1) + "%");
        } else {
            tvPercentLow.setText("1%");
        }

        final TextView tvPercentHigh = rowView.findViewById(R.id.cr_tv_percent_high);

        // The last row always shows 100%, whatever its stored cap.
        if (i < rangeArray.size() - 1) {
            tvPercentHigh.setText(String.valueOf(rangeArray.get(i)) + "%");
        } else {
            tvPercentHigh.setText("100%");
        }

        // Keeps the caps ascending while a row is dragged. Changes made by setProgress on other
        // rows also arrive here, because fromUser is not checked, so one push can cascade along
        // the rows. The result is stored only in memory until release.
        rowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int currentTagNumber = (Integer) seekBar.getTag();

                if (currentTagNumber > 0) {

                    // With caps [25, 50, 75, 100] and row 1 dragged to 74: 74 > 25, so it is
                    // stored and row 2's low label becomes 75%. Since 75 - 74 < 2, row 2 is pushed
                    // to 76, and its own listener then stores 76 and updates row 3.
                    if (progress > rangeArray.get(currentTagNumber - 1)) {
                        tvPercentHigh.setText(String.valueOf(progress) + "%");
                        rangeArray.set(currentTagNumber, progress);

                        if (currentTagNumber + 1 < rangeArray.size()) {
                            LinearLayout tempRow = linColorPlaceholder.findViewWithTag(currentTagNumber + 1);

                            TextView tvNextPercentLow = tempRow.findViewById(R.id.cr_tv_percent_low);
                            tvNextPercentLow.setText(String.valueOf(progress + 1) + "%");

                            if (((rangeArray.get(currentTagNumber + 1)) - progress) < 2) {
                                SeekBar sb = tempRow.findViewById(R.id.cr_seek_percentage);
                                sb.setProgress(progress + 2);
                            }
                        }
                    } else {

                        if (progress > rangeArray.get(currentTagNumber - 1))
                            tvPercentHigh.setText(String.valueOf(progress) + "%");

                        if (progress > position)
                            rangeArray.set(currentTagNumber, progress);

                        // At or below the previous cap, the previous row is pushed to progress -
                        // 1, and its listener may push the rows before it in turn.
                        LinearLayout tempRow = linColorPlaceholder.findViewWithTag(currentTagNumber - 1);

                        SeekBar sb = tempRow.findViewById(R.id.cr_seek_percentage);
                        sb.setProgress(progress - 1);
                    }

                } else {

                    // For the first row, only values above 1 are stored, and the next row is
                    // pushed up when it comes within 2 points.
                    if (progress > 1) {
                        tvPercentHigh.setText(String.valueOf(progress) + "%");
                        rangeArray.set(currentTagNumber, progress);

                        if (currentTagNumber < rangeArray.size() && rangeArray.size() > 1) {
                            LinearLayout tempRow = linColorPlaceholder.findViewWithTag(currentTagNumber + 1);

                            TextView tvNextPercentLow = tempRow.findViewById(R.id.cr_tv_percent_low);
                            tvNextPercentLow.setText(String.valueOf(progress + 1) + "%");

                            if (((rangeArray.get(currentTagNumber + 1)) - progress) < 2) {
                                SeekBar sb = tempRow.findViewById(R.id.cr_seek_percentage);
                                sb.setProgress(progress + 2);
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The caps are saved only on release, then the rows are rebuilt so labels and
                // maxima match the new caps, and the service restarts once per drag.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));
                editor.putString(getResources().getString(R.string.pref_range_values), changeArrayListToString(rangeArray));
                editor.commit();

                rejigColourRows(0);

                Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        ImageButton imgDelete = rowView.findViewById(R.id.cr_ib_delete);
        ImageButton imgAdd = rowView.findViewById(R.id.cr_ib_add);

        // With more than one band, the last row's cap stays at 100: its add button is hidden and
        // its seek bar disabled.
        if (i == rangeArray.size() - 1 && rangeArray.size() != 1) {
            imgAdd.setVisibility(View.INVISIBLE);
            rowSeekBar.setEnabled(false);
        }

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentTag = (Integer) rowView.getTag();

                if (currentTag < rangeArray.size() - 1) {
                    // Splits this band's gap to the next cap. With caps [25, 50] on row 0, halfGap
                    // = 12 and 37 is inserted, giving [25, 37, 50]; the new band copies row 0's
                    // colour.
                    int halfGap = (rangeArray.get(currentTag + 1) - rangeArray.get(currentTag)) / 2;
                    int newPercentVal = rangeArray.get(currentTag) + halfGap;

                    // When adjacent caps differ by 1, halfGap is 0 and nothing is inserted, but
                    // the lists are still saved and the rows rebuilt.
                    if (halfGap >= 1) {
                        rangeArray.add(currentTag + 1, newPercentVal);
                        hexArray.add(currentTag + 1, hexArray.get(currentTag));
                    }
                } else {
                    // Reached only with a single band, because the last row's add button is hidden
                    // otherwise. The single band becomes 1–50 and 51–100, both in the same colour.
                    rangeArray.clear();
                    rangeArray.add(50);
                    rangeArray.add(100);

                    hexArray.add(currentTag + 1, hexArray.get(currentTag));
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));
                editor.putString(getResources().getString(R.string.pref_range_values), changeArrayListToString(rangeArray));
                editor.commit();

                rejigColourRows(0);

                Utility.restartService(getApplicationContext(), serviceRunning);
            }
        });

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refuses to remove the only row, because the bar needs at least one colour range.
                if (linColorPlaceholder.getChildCount() == 1) {
                    Toast.makeText(getApplicationContext(), "You must have at least one color/range.", Toast.LENGTH_SHORT).show();
                } else {
                    int currentTag = (Integer) rowView.getTag();

                    LinearLayout tempRow = linColorPlaceholder.findViewWithTag(currentTag);

                    linColorPlaceholder.removeView(tempRow);

                    // Removing the last band first raises the one before it to 100, so the list
                    // still ends at 100: [25, 50, 100] minus index 2 becomes [25, 100, 100], then
                    // [25, 100].
                    if (currentTag == rangeArray.size() - 1)
                        rangeArray.set(rangeArray.size() - 2, 100);

                    rangeArray.remove(currentTag);

                    hexArray.remove(currentTag);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));
                    editor.putString(getResources().getString(R.string.pref_range_values), changeArrayListToString(rangeArray));
                    editor.commit();

                    rejigColourRows(0);
                    Utility.restartService(getApplicationContext(), serviceRunning);
                }
            }
        });

        img.setBackgroundColor(hexArray.get(i));

        linColorPlaceholder.addView(rowView);

    }

    /**
     * With tag 0 every row is cleared, and rows from tag onward are then recreated from
     * rangeArray; every call in this class passes 0.
     */
    private void rejigColourRows(int tag) {
        if (tag == 0) {
            linColorPlaceholder.removeAllViews();
        } else {
            for (int i = tag; i < linColorPlaceholder.getChildCount(); i++) {
                LinearLayout tempRow = linColorPlaceholder.findViewWithTag(i);

                linColorPlaceholder.removeView(tempRow);
            }
        }

        for (int i = tag; i < rangeArray.size(); i++) {
            createColourRow(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown. The menu is kept for the privacy checkbox, and backup is
        // enabled only once the policy has been accepted.
        optionsMenu = menu;
        MenuItem item = optionsMenu.findItem(R.id.miBackup);

        if (privacyStatus) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.miBackup:
                // The check repeats the enabled state of the item, so backup opens only after
                // acceptance; a RESULT_OK from ThemeActivity triggers a full reload.
                if (privacyStatus) {
                    Intent intent = new Intent(MainActivity.this, ThemeActivity.class);
                    startActivityForResult(intent, REQUEST_RESTORE);
                }
                return true;
            case R.id.miAbout:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                return true;
            case R.id.miPrivacy:
                showPrivacyWindow();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the three caps to the per-cap keys, which getPreferencesAndSetDefaults uses only when
     * the band lists are not stored.
     */
    private void updatePercentageNums() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(getResources().getString(R.string.pref_cap1), mCap1);
        editor.putInt(getResources().getString(R.string.pref_cap2), mCap2);
        editor.putInt(getResources().getString(R.string.pref_cap3), mCap3);

        editor.commit();
    }

    /**
     * Opens the system screen that grants this package permission to draw over other apps; the
     * result returns to onActivityResult under REQUEST_CODE.
     */
    public void checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                /** if not construct intent to request permission */
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                /** request permission via start activity for result */
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay result is handled first and returns early, so it never reaches the restore
        // branch.
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (requestCode == REQUEST_CODE) {

                    /** check whether the draw overlay permission was granted */
                    if (Settings.canDrawOverlays(this)) {
                        Utility.launchMainService(getApplicationContext());
                    } else {
                        Toast.makeText(this,
                                "Sorry. Can't draw overlays without permission...",
                                Toast.LENGTH_SHORT).show();

                        swOn.setChecked(false);
                    }
                }
            }

            return;
        }

        if (requestCode == REQUEST_RESTORE) {
            if (resultCode == RESULT_OK) {
                // startup is set again so that reapplying the restored values does not restart the
                // service once per listener; a single restart follows the rebuild.
                startup = true;
                getPreferencesAndSetDefaults();
                rejigColourRows(0);
                Utility.restartService(this, serviceRunning);
            }
        }
    }

    @Override
    public void onDialogClosing() {
        currentView = null;
        currentViewNumber = -1;

        mDialogId = -1;

        Utility.restartService(getApplicationContext(), serviceRunning);
    }

    /**
     * -1 means no target, 0 and up is a band index, 666 is the charge bar and 667 is the
     * percentage text.
     */
    private int currentViewNumber;

    @Override
    public void onColorChanged(int color) {
        // A band colour updates its square, its hexArray entry and the stored list; the range list
        // is not touched.
        if (currentView != null && currentViewNumber != -1 && currentViewNumber != 666 && currentViewNumber != 667) {
            currentView.setBackgroundColor(color);

            sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            hexArray.set(currentViewNumber, color);
            editor.putString(getResources().getString(R.string.pref_hex_values), changeArrayListToString(hexArray));

            editor.commit();
        } else if (currentView != null && currentViewNumber == 666) {
            currentView.setBackgroundColor(color);
            vPreviewCharge.setBackgroundColor(color);

            sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(getResources().getString(R.string.pref_chargebar_color), color);
            editor.commit();
        } else if (currentView != null && currentViewNumber == 667) {
            // The percentage colour is kept in textColor too, so the next picker opens on it.
            textColor = color;

            currentView.setBackgroundColor(color);

            sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(getResources().getString(R.string.pref_percentage_color), color);

            editor.commit();
        }

    }

    //Gets the display width in pixels
    private int getDisplayWidth() {
        // The width is in pixels, matching the translationX units used by the slide.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Builds a new slide that moves the view from one display width to the right back to its
     * place. With animationNumber 0 the animator is created but never started; otherwise it starts
     * after 2 s and runs for 3 s.
     */
    private void doBounceAnimation(View targetView) {

        animator = ObjectAnimator.ofFloat(targetView, "translationX", getDisplayWidth(), 0);

        switch (animationNumber) {
            case 1:
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case 2:
                animator.setInterpolator(new AccelerateInterpolator());
                break;
            case 3:
                animator.setInterpolator(new AnticipateInterpolator());
                break;
            case 4:
                animator.setInterpolator(new AnticipateOvershootInterpolator());
                break;
            case 5:
                animator.setInterpolator(new BounceInterpolator());
                break;
            case 6:
                animator.setInterpolator(new DecelerateInterpolator());
                break;
            case 7:
                animator.setInterpolator(new FastOutLinearInInterpolator());
                break;
            case 8:
                animator.setInterpolator(new FastOutSlowInInterpolator());
                break;
            case 9:
                animator.setInterpolator(new LinearInterpolator());
                break;
            case 10:
                animator.setInterpolator(new LinearOutSlowInInterpolator());
                break;
            case 11:
                animator.setInterpolator(new OvershootInterpolator());
                break;
            default:
                break;
        }

        // Only indexes 1 to 11 start the slide; any other value, including 0, leaves the view
        // where it is.
        if (animationNumber > 0) {
            showingAnimation = false;
            animator.setStartDelay(2000);
            animator.setDuration(3000);
            animator.start();
        }

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The first tick runs as soon as the handler gets to it; after that the runnable reschedules
     * itself. A tick still pending from an earlier start is dropped, so only one chain runs.
     */
    private void startSmoothChargeAnimation() {
        // Set before posting, so the first tick already sees the loop as running and reschedules
        // itself.
        smoothChargeAnimating = true;

        handler.removeCallbacks(runnableCode);
        handler.post(runnableCode);
    }
}
