/*
 * Keeps a thin battery-level bar drawn over other apps as overlay windows, in step with battery
 * broadcasts. onCreate reads settings from a private preferences file and parses the colour bands
 * into hexArray and rangeArray. When the running flag is set, it registers the battery and screen
 * receivers and builds the bar, percentage and fullscreen-probe windows. Each
 * ACTION_BATTERY_CHANGED intent passes through batteryInfoReceiver, which starts or stops the
 * charging animations, resizes the band panes by layout weight, recolours them and refreshes the
 * foreground notification. onSharedPreferenceChanged applies edited settings to the running bar,
 * and onDestroy removes the windows, receivers and pending callbacks.
 */
package com.welnenix.batterybar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

/**
 * Implements the preferences listener so settings saved while the service runs reach
 * onSharedPreferenceChanged; onCreate registers it on the file named by PREFS_KEY and onDestroy
 * removes it. SharedPreferences runs these callbacks on the main thread, the same thread the
 * receivers, both handlers and the animation listeners use, so the fields below are read and
 * written from that one thread.
 */
public class MainService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String TAG = MainService.class.getSimpleName();

  /**
   * One id for every startForeground and notify call in this class, so each refresh replaces the
   * single notification rather than adding another.
   */
  private static final int NOTIFICATION_ID = 5;
  /**
   * Name of the private preferences file read in onCreate; only edits to this file reach the
   * listener registered on it.
   */
  private static final String PREFS_KEY = "battery_bar";


  private WindowManager windowManager;
  private BroadcastReceiver mLockscreenReceiver;
  /**
   * Read in onCreate and on its key change; when true, a system-UI visibility listener on the bar
   * window hides the bar and the percentage while fullscreen flag values are reported.
   */
  private boolean autoHide;
  /**
   * Checked by LockScreenStateReceiver at every screen-off and unlock broadcast, so a changed
   * setting applies at the next one.
   */
  private boolean hideLockscreen;
  private boolean hideNotification;
  /**
   * When set, fullscreen shrinks the bar window to 5 pixels high instead of hiding it, and each
   * battery broadcast makes a GONE bar visible again.
   */
  private boolean minimize;
  /**
   * Chooses the timed sweep in runnableCode over the slide-and-blink of doBounceAnimation when
   * charging starts or the level rises while charging.
   */
  private boolean smoothCharge;
  /**
   * True while runnableCode reposts itself on every tick. It is cleared at level 100 in smooth
   * mode, on unplugging and when the smooth-charge setting changes; in the first two cases the
   * pending tick is also removed, in the last the runnable runs on until its count wraps to 0.
   */
  private boolean smoothChargeAnimating = false;
  /**
   * Status-bar mode: the bar window takes the status bar's height at y 0 and a 1×1 probe window is
   * added to detect fullscreen; read at creation and by every later relayout.
   */
  private boolean statusBar;

  /**
   * Level last applied to the panes. It starts at -1, so the first broadcast always counts as a
   * change, and it is updated only near the end of batteryInfoReceiver, so the checks before that
   * compare against the previous broadcast's level.
   */
  private int currentLevel;
  /**
   * Set on the first broadcast reporting any plug type and cleared on the first reporting none;
   * the blink listeners read it at each step to decide whether to continue.
   */
  private boolean chargingNow;
  /**
   * Set when the full-charge fade starts so later broadcasts at 100 do not restart it; cleared on
   * plug-in and by the level check that follows the full-charge block.
   */
  private boolean fullyCharged;
  /**
   * True while the preview from showAnimation slides; doBounceAnimation skips starting its blink
   * while it is set.
   */
  private boolean showingAnimation;

  /**
   * Four fixed panes coloured by updateBarColor from the caps; doFadeAnimation also blinks charged
   * for a centre start. Each use checks charged for null first.
   */
  private LinearLayout charged;
  private LinearLayout charged2;
  private LinearLayout charged3;
  private LinearLayout charged4;

  /**
   * Charging pane at the end the bar fills toward: far right for left and centre starts, far left
   * for a right start. Created GONE with weight 1; the animations and the smooth sweep show and
   * size it.
   */
  private LinearLayout chargingBar;
  /**
   * Second charging pane at the far left, assigned only for a centre start and null for the other
   * starts.
   */
  private LinearLayout chargingBarLeft;

  /**
   * Pane for the unfilled part of the bar: rightmost for left and centre starts, leftmost for a
   * right start. Its weight is 100 minus the level, or the sweep's remainder while smooth
   * charging.
   */
  private LinearLayout empty;
  /**
   * Left-side empty pane for a centre start only; null for the other starts, and several places
   * use that null to tell the layouts apart.
   */
  private LinearLayout emptyLeft;

  /**
   * Horizontal bar window holding every pane; panes are found by their Integer tags. Null until
   * addOverlayViewWithMultiple runs and again after onDestroy, which is what many null checks here
   * test.
   */
  private LinearLayout floatyView;
  private LinearLayout floatingView;

  /**
   * 1×1 window pinned to the top-left corner, created only in status-bar mode; its on-screen y is
   * read to decide whether an app is fullscreen.
   */
  private LinearLayout fsCheckView;
  /**
   * Separate window holding the percentage TextView, created only if the percentage was enabled
   * when the overlay was built.
   */
  private LinearLayout batteryPercentLin;
  private int startPosition;          // 0 = left, 1 = center, 2 = right
  /**
   * Bar height in pixels outside status-bar mode, passed straight to the window layout params;
   * default 10.
   */
  private int barHeight;
  private int statusBarHeight;
  private int color1;
  private int color2;
  private int color3;
  private int color4;
  /**
   * Colour used to tint the notification's number icon. -1 means none chosen yet and makes the
   * tint fall back to colorAccent; as an ARGB int, -1 is also opaque white, so a white band colour
   * takes the same fallback.
   */
  private int currentNotificationColor = -1;

  /**
   * Thresholds for updateBarColor's four bands, defaults 25, 50 and 75, reloaded together whenever
   * any one of them changes.
   */
  private int mCap1;
  private int mCap2;
  private int mCap3;

  private TextView batteryPercent;

  /**
   * Percentage text size given to setTextSize, whose single-argument form takes scaled pixels.
   */
  private int percentageThickness;
  private int percentageColor;
  /**
   * Horizontal gravity of the percentage window, applied once when it is created: 0 start, 1
   * centre, 2 end, anything else start.
   */
  private int percentagePosition;
  /**
   * Chooses the percentage window's y at creation and whether it follows later thickness and
   * offset changes.
   */
  private boolean percentBelowBar;

  /**
   * Sweep speed: each tick waits 500 / chargebarSpeed milliseconds in integer division, so 5 gives
   * 100 ms and 3 gives 166 ms. It must be positive; 0 would throw ArithmeticException when the
   * next tick is posted.
   */
  private int chargebarSpeed;
  private int chargeBarColor;
  /**
   * Slide style for the charge panes: 0 means no slide, 1 to 11 pick the interpolators in
   * showAnimation and doBounceAnimation, and any other value slides with the animator's default
   * interpolator.
   */
  private int animationNumber;
  /**
   * When set, the charge panes take the colour chosen for the current level instead of
   * chargeBarColor.
   */
  private boolean matchChargeColour;
  /**
   * When set, the percentage text takes the colour chosen for the current level.
   */
  private boolean textMatchCharge;

  /**
   * When set, the notification's small icon is a bitmap tinted with currentNotificationColor, on
   * API levels above 23.
   */
  private boolean notificationColour;
  /**
   * Makes tintImage darken the tint through Utility.darken before applying it.
   */
  private boolean notificationDarker;
  /**
   * Adds the number bitmap as the notification's large icon as well.
   */
  private boolean notificationLarge;
  /**
   * Temperature unit for the notification text; when false the receiver converts the reading to
   * Fahrenheit.
   */
  private boolean notificationCelsius;

  /**
   * Length of one smooth-charge sweep, recomputed at every tick as 100 minus the level.
   */
  private int counterMax;



  /**
   * Tints the empty pane(s) at 30% alpha with a colour based on the level; turning it off makes
   * them transparent.
   */
  private boolean showEmptySection;
  /**
   * Colouring mode: gradient wins over segments, and with neither every band pane takes one
   * colour; see updateBarColorMulti.
   */
  private boolean showGradient;
  private boolean showSegments;
  /**
   * One colour per band, in band order; index i pairs with rangeArray index i.
   */
  private ArrayList<Integer> hexArray = new ArrayList<>();
  /**
   * Upper bound of each band in percent, ascending, e.g. 25, 50, 75, 100; the pane sizing treats
   * each difference of neighbouring bounds as a band's width.
   */
  private ArrayList<Integer> rangeArray = new ArrayList<>();
  /**
   * Width of each band, filled once by addOverlayViewWithMultiple: bounds 25, 40, 100 give 25, 15,
   * 60. For a centre start the same widths are stored in reverse, 60, 15, 25, so index size-1-i
   * belongs to band i.
   */
  private ArrayList<Float> weightArray = new ArrayList<>();


  /**
   * Running flag from preferences; when false, onCreate registers no receivers and adds no
   * windows, leaving a service with nothing on screen.
   */
  private boolean swOn = false;
  /**
   * Seconds left before fullscreenRunnable next checks the probe window's position; reset to 10
   * after each check.
   */
  private int fullscreenCounter = 10;

  /**
   * One-second poll: it reposts itself every second and, on every tenth tick, checks the probe
   * window's position. onDestroy and turning off status-bar mode remove its pending posts.
   */
  private Runnable fullscreenRunnable = new Runnable() {
    @Override
    public void run() {
      // 1 second has ellapsed. Count down the counter
      fullscreenCounter--;

      // When the counter reaches 0 but no probe window exists, nothing is reposted, so polling
      // stops there.
      if (fullscreenCounter == 0) {
        // Counter has elapsed. Get the location of the fs checker window
        if (fsCheckView != null) {
          checkFSWithLocation(fsCheckView);
          // reset handler to check pos again in 1 second
          checkForFullscreen();
          fullscreenCounter = 10;
          fullscreenHandler.postDelayed(fullscreenRunnable, 1000);
        }
      } else {
        fullscreenHandler.postDelayed(fullscreenRunnable, 1000);
      }
    }
  };
  /**
   * onCreate overwrites this with the stored value, default false; the preference handler sets it
   * true only while the percentage window exists.
   */
  private boolean showPercentage = true;
  private boolean showNotification;

  private int previousLevel = -1;
  private int previousStatus = -1;
  /**
   * Static and created in onCreate, so onDestroy and the status-bar preference branch depend on
   * onCreate having run.
   */
  private static Handler fullscreenHandler;

  /**
   * On API 26 and above, each start request posts a blank foreground notification under
   * NOTIFICATION_ID and then returns the base Service start mode; all other setup is done once in
   * onCreate.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(NOTIFICATION_ID, new Notification.Builder(this).build());
    }
    return super.onStartCommand(intent, flags, startId);
}

/**
 * Reads every setting, then the band lists, and only then builds windows, because
 * addOverlayViewWithMultiple and the colouring passes read these fields. Missing keys take the
 * defaults given here.
 */
@Override
public void onCreate() {
  super.onCreate();
  // Both this and onStartCommand go into the foreground with a blank notification on API 26+;
  // showForegroundNotification later posts under the same id, replacing it.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    startForeground(NOTIFICATION_ID,new Notification.Builder(this).build());
  }
  sharedPreferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
  barHeight = sharedPreferences.getInt(getResources().getString(R.string.pref_thick), 10);
  color1 = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_1), getResources().getColor(R.color.default_red));
  color2 = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_2), getResources().getColor(R.color.default_orange));
  color3 = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_3), getResources().getColor(R.color.default_blue));
  color4 = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_4), getResources().getColor(R.color.default_green));
  chargeBarColor = sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_color), getResources().getColor(R.color.colorAccent));
  mCap1 = sharedPreferences.getInt(getResources().getString(R.string.pref_cap1), 25);
  mCap2 = sharedPreferences.getInt(getResources().getString(R.string.pref_cap2), 50);
  mCap3 = sharedPreferences.getInt(getResources().getString(R.string.pref_cap3), 75);
  chargebarSpeed = sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_speed), 5);
  // -1 matches no real level, so the first battery broadcast always runs the pane update.
  currentLevel = -1;
  chargingNow = false;
  fullyCharged = false;
  showingAnimation = false;
  autoHide = sharedPreferences.getBoolean(getResources().getString(R.string.pref_auto_hide), true);
  hideLockscreen = sharedPreferences.getBoolean(getResources().getString(R.string.pref_hide_lockscreen), false);
  animationNumber = sharedPreferences.getInt(getResources().getString(R.string.pref_charging_animation), 0);
  showEmptySection = sharedPreferences.getBoolean(getResources().getString(R.string.pref_empty_section), false);
  showGradient = sharedPreferences.getBoolean(getResources().getString(R.string.pref_gradient), false);
  showSegments = sharedPreferences.getBoolean(getResources().getString(R.string.pref_segments), false);
  smoothCharge = sharedPreferences.getBoolean(getResources().getString(R.string.pref_smooth_charge), false);
  matchChargeColour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_chargebar_match_colour), false);
  statusBar = sharedPreferences.getBoolean(getResources().getString(R.string.pref_statusbar), false);
  minimize = sharedPreferences.getBoolean(getResources().getString(R.string.pref_minimize), false);
  startPosition = sharedPreferences.getInt(getResources().getString(R.string.pref_start_position), 0); // 0 - Left , 1 - Center, 2 - Right
  showNotification = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification), true);
  hideNotification = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_hide_icon), false);
  notificationColour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_colour), false);
  notificationDarker = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_darker), false);
  notificationLarge = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_large), false);
  notificationCelsius = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_celsius), true);
  // Percentage text settings
  textMatchCharge = sharedPreferences.getBoolean(getResources().getString(R.string.pref_percentage_match_color), false);
  showPercentage = sharedPreferences.getBoolean(getResources().getString(R.string.pref_show_percentage), false);
  showPercentSymbol = sharedPreferences.getBoolean(getResources().getString(R.string.pref_show_percentage_symbol), false);
  percentageThickness = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_thickness), 15); // 15sp is default
  percentageColor = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_color), getResources().getColor(R.color.default_green)); // Default Green
  percentagePosition = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_position), 2); // 0 = left, 1 = center, 2 = right
  percentBelowBar = sharedPreferences.getBoolean(getResources().getString(R.string.pref_percentage_below_bar), true);
  swOn = sharedPreferences.getBoolean(getResources().getString(R.string.pref_running), false);
  // Registered before the windows are built; with the running flag off no windows are ever built,
  // so changes can arrive while floatyView is null.
  sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  statusBarHeight = getStatusBarHeight();
  // Created here on the main thread, so its posts run there.
  fullscreenHandler = new Handler();

  // Build our arrays if they are in the shared preferences
  String hexCodes = sharedPreferences.getString(getResources().getString(R.string.pref_hex_values),"");
  String ranges = sharedPreferences.getString(getResources().getString(R.string.pref_range_values),"");
  // Stored lists are comma-separated decimal integers, with colours as signed ARGB ints; both must
  // be non-empty, otherwise the four-band defaults are used.
  if (!hexCodes.equals("") && !ranges.equals("")){
    // We must have previously saved some values
    String[] s_hex = hexCodes.split(",");
    String[] s_ranges = ranges.split(",");
    // Walks both lists by the colour list's length, so the range list needs at least as many
    // entries or the array access throws ArrayIndexOutOfBoundsException. An entry that is not an
    // integer throws NumberFormatException. Spaces around entries are trimmed.
    for (int j=0; j < s_hex.length; j++) {
      hexArray.add(Integer.valueOf(s_hex[j].trim()));
      rangeArray.add(Integer.valueOf(s_ranges[j].trim()));
    }
  } else {
    // We don't have saved info, so start with the defaults.
    hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_1), color1));
    hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_2), color2));
    hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_3), color3));
    hexArray.add(sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_4), color4));
    // Default bounds split the bar into four bands of width 25 each, coloured by the four
    // percentage colours read above.
    rangeArray.add(25);
    rangeArray.add(50);
    rangeArray.add(75);
    rangeArray.add(100);
  }


  // Add overlay and register broadcast receivers
  if(swOn){
    // The receiver runs on the main thread, so the sticky battery intent it receives on
    // registration is handled only after onCreate returns, by which time the panes below exist.
    registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    mLockscreenReceiver = new LockScreenStateReceiver();
    // Screen-off and unlock broadcasts drive the hide-on-lockscreen option and the percentage
    // refresh.
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    registerReceiver(mLockscreenReceiver, filter);
    // Builds the bar, the optional percentage and probe windows, and starts fullscreen detection
    // if enabled.
    addOverlayViewWithMultiple();

    if (showNotification){
      // Posted before any battery broadcast, with currentLevel still -1; the receiver's first run
      // reposts it with the real level, status and temperature.
      showForegroundNotification(getResources().getString(R.string.notification_message),String.valueOf(currentLevel)+"%",currentLevel);
    }
  }
}

  private SharedPreferences sharedPreferences;

  /**
   * Runs for every ACTION_BATTERY_CHANGED intent in a fixed order: charging animations, percentage
   * text, minimize restore, notification, plug-state change, full-charge handling, unplug
   * clean-up, and finally pane sizes and colours if the level changed. Only that last step updates
   * currentLevel, so the earlier steps compare against the previous broadcast.
   */
  private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
      int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
      // The level is used as a percentage out of 100 throughout.
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
      boolean present = intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
      String technology = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
      // The extra is in tenths of a degree Celsius: 312 becomes 31.2.
      float temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0F;
      // Utility converts the Celsius value; the unit symbol in the notification text follows the
      // same setting.
      if (!notificationCelsius)
        temperature = Utility.convertCelciusToFahrenheit(temperature);
      int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
      // Share of the bar left unfilled: level 60 gives 40, and level 100 gives 0.
      float emptyBarWeight = 100.0F - level;

      if(smoothCharge){
        // A rise seen while chargingNow is already true; the first charging broadcast is handled
        // further down, where chargingNow is switched on.
        if (chargingNow && level > currentLevel) {
          // Charging Now!
          if (!smoothChargeAnimating)
            startSmoothChargeAnimation();
        }
      }else{
        // Do Bounce animation check if not using Smooth Charge
        if (chargingNow && level > currentLevel) {
          // Replays the slide so each level step while charging is marked on the charge pane(s).
          doBounceAnimation(chargingBar);
          if (chargingBarLeft != null) {
            doBounceAnimation(chargingBarLeft);
          }
        }
      }

      // Update percentage if set
      if (showPercentage) {
        // The text view is looked up again if the field is null; the updateViewLayout call then
        // asks the wrap-content window to relay out for the new text width.
        if (batteryPercent != null) {
          if (showPercentSymbol)
            batteryPercent.setText(String.valueOf(level)+"%");
          else
            batteryPercent.setText(String.valueOf(level));
        } else if (batteryPercentLin != null) {
          batteryPercent = batteryPercentLin.findViewById(R.id.tv_battery_percent);
          if (showPercentSymbol)
            batteryPercent.setText(String.valueOf(level)+"%");
          else
            batteryPercent.setText(String.valueOf(level));
        }
        windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
      }

      // Undoes any GONE set by the lockscreen or fullscreen handling, at each broadcast while
      // minimize is on.
      if (minimize) {
        if (floatyView != null) {
          if (floatyView.getVisibility() == View.GONE) {
            floatyView.setVisibility(View.VISIBLE);
          }
        }
      }

      // If set to show notification
      if(showNotification) {
          String celciusOrFarenheit;
          if (notificationCelsius) {
            // Locale.CANADA formats with a period and one decimal, e.g. 31.2, whatever the device
            // locale.
            celciusOrFarenheit = "Battery Temperature: " + String.format(Locale.CANADA,"%.1f",temperature)+" \u2103" + " . " + getResources().getString(R.string.notification_message);
          } else {
            celciusOrFarenheit = "Battery Temperature: " + String.format(Locale.CANADA,"%.1f",temperature)+" \u2109" + " . " + getResources().getString(R.string.notification_message);
          }
          // Show correct status in the notification title depending on what the status currently is
          String statusTitle = getResources().getString(R.string.notification_unknown) + " " + level + "% ";
          // Status picks the title's string resource; a status outside these five keeps the
          // unknown title set just above.
          switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
              statusTitle = getResources().getString(R.string.notification_charging) + " " + level + "% ";
              break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
              statusTitle = getResources().getString(R.string.notification_discharging) + " " + level + "% ";
              break;

            case BatteryManager.BATTERY_STATUS_FULL:
              statusTitle = getResources().getString(R.string.notification_full) + " " + level + "% ";
              break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
              statusTitle = getResources().getString(R.string.notification_notcharging) + " " + level + "% ";
              break;

            case BatteryManager.BATTERY_STATUS_UNKNOWN:
              statusTitle = getResources().getString(R.string.notification_unknown) + " " + level + "% ";
              break;
          }
          // Refreshed on every broadcast, not only on level changes, so the temperature stays
          // current.
          showForegroundNotification(celciusOrFarenheit, statusTitle, level);
          previousLevel = level;
          previousStatus = status;
    }

      /*************************************************
       * Check Charging Status - if on or off
       *************************************************/
      // Charging just switched on. Check if fully charged or not.
      if (plugged > 0) {
        // Only the off-to-on transition starts an animation; later charging broadcasts pass
        // through this block.
        if (!chargingNow){
          chargingNow = true;
          fullyCharged = false;
          // Plugging in at 100 starts no animation; the full-charge block below handles that
          // level.
          if (level < 100) {
            if (smoothCharge) {
              if (!smoothChargeAnimating) {
                startSmoothChargeAnimation();
              }
            } else {
              // Do Bounce animation if we are not using Smooth Charge
              if (chargingBar != null) {
                chargingBar.clearAnimation();
                doBounceAnimation(chargingBar);
              }
              if (chargingBarLeft!=null) {
                chargingBarLeft.clearAnimation();
                doBounceAnimation(chargingBarLeft);
              }
            }
          }
        }
      } // end if charging


      /*************************************************
       * Update BatteryBar Animations
       *************************************************/
      if (level == 100) {
        // Stop animation if smooth charging
        if (smoothCharge) {
          // Stops the sweep at once: the pending tick is removed, so the runnable's finishing path
          // does not run and the panes keep the sizes of the last tick.
          if (smoothChargeAnimating) {
            // Stop handler from posting runnable and stop smooth charge animation
            smoothChargeAnimating = false;
            handler.removeCallbacks(runnableCode);
          }
        } else {
          // We are fully charged! Remove animation and hide charging section view(s)
          chargingBar.clearAnimation();
          // Charging panes are hidden at 100 whether or not a charger is still attached.
          chargingBar.setVisibility(View.GONE);
          if (chargingBarLeft != null) {
            chargingBarLeft.clearAnimation();
            chargingBarLeft.setVisibility(View.GONE);
          }
          // The fade starts once per full charge, and only while the charger is attached.
          if (!fullyCharged) {
            if (chargingNow) {
              // Fully charged! Start blink animation on First Bar Pane
              View charge1View = floatyView.findViewWithTag(0);
              // Tag 0 is the first band pane; doFadeAnimation finds and blinks the band panes by
              // their tags.
              doFadeAnimation(charge1View);
              fullyCharged = true;
            }
          }
        }
      }

      /*************************************************
       * Unplugged Charger
       *************************************************/
      if (currentLevel < 100) {
        // currentLevel still holds the previous broadcast's level here, since it is updated only
        // further down.
        if (fullyCharged) {
          // Unplugged the charger, so we can clear fading animation
          fullyCharged = false;
          if (charged != null)
            charged.clearAnimation();
        }

      }

      /*************************************************
       * Was charging and now charger is removed
       *************************************************/
      if (chargingNow) {
        // Charger removed. The sweep is cancelled at once and the empty section gets back its full
        // size, on both sides in the centre layout. At a level of 60 that is 40 on each side.
        if (plugged == 0) {
          // Charging currently and then charger unplugged
          chargingNow = false;
          // Unplugging hides the charging pane, and any blink on it stops with the next step,
          // since the blink listeners check chargingNow.
          chargingBar.clearAnimation();
          chargingBar.setVisibility(View.GONE);
          if (smoothChargeAnimating) {
            //Disconnected charger. Stop timer and clean up
            smoothChargeAnimating = false;
            handler.removeCallbacks(runnableCode);

            if (!smoothChargeAnimating) {
              // Animation is complete
              if (startPosition == 1){
                emptyLeft.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight));
                emptyLeft.setVisibility(View.VISIBLE);
                empty.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight));
                empty.setVisibility(View.VISIBLE);
              }else {
                empty.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight));
                empty.setVisibility(View.VISIBLE);
              }
            }
          }
          if (chargingBarLeft != null ) {
            chargingBarLeft.clearAnimation();
            chargingBarLeft.setVisibility(View.GONE);
          }
        }
      }

      /*************************************************
       * If the current level has changed - update
       *************************************************/
      if (currentLevel != level) {
        // Level has changed since update, so set new level
        currentLevel = level;

        // Only try to update stuff if we have initialized them!
        if (floatyView != null) {

          // Centre start: each range has a segment on both sides of the middle
          if (startPosition == 1) {
            // Loop through the number of sections we have
            for (int i = 0; i < rangeArray.size(); i++) {
              // Centre start: band i's panes are tag size-1-i on the left half and tag size+i on
              // the right, mirrored about the middle, each taking band i's width from the reversed
              // weightArray.
              LinearLayout layout = floatyView.findViewWithTag(rangeArray.size() - 1 - i);
              LinearLayout layout1 = floatyView.findViewWithTag(rangeArray.size() + i);

              // Bands whose upper bound the level reaches are shown at full width.
              if (currentLevel >= rangeArray.get(i)) {
                // We are above this range
                layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, (weightArray.get(weightArray.size() - 1 - i))));
                layout.setVisibility(View.VISIBLE);
                layout1.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, (weightArray.get(weightArray.size() - 1 - i))));
                layout1.setVisibility(View.VISIBLE);
              } else {
                // We are in the current range or below
                if (i > 0) {
                  // The band containing the level is cut short by the distance to its bound. With
                  // bounds 25, 50, 75, 100 and level 60, the third band gets 25 - (75 - 60) = 10,
                  // and the fourth, since 60 is not above 75, is hidden. A level exactly on the
                  // previous bound, such as 50, hides the band, as the band below is already full.
                  if (currentLevel < rangeArray.get(i) && currentLevel > rangeArray.get(i - 1)) {
                    // This must be the current range
                    float segmentWeight = weightArray.get(weightArray.size() - 1 - i) - (rangeArray.get(i) - currentLevel);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, segmentWeight));
                    layout.setVisibility(View.VISIBLE);
                    layout1.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, segmentWeight));
                    layout1.setVisibility(View.VISIBLE);
                  } else {
                    // We are most likely below this range, so hide the layout
                    layout.setVisibility(View.GONE);
                    layout1.setVisibility(View.GONE);
                  }
                } else {
                  // First band below its bound: width minus the gap, which equals the level when
                  // the width is the bound itself; level 10 with bound 25 gives 10, and level 0
                  // leaves a visible pane of weight 0.
                  float segmentWeight = weightArray.get(weightArray.size() - 1 - i) - (rangeArray.get(i) - currentLevel);
                  layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, segmentWeight));
                  layout.setVisibility(View.VISIBLE);
                  layout1.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, segmentWeight));
                  layout1.setVisibility(View.VISIBLE);
                }
              }
            }

            // While the sweep runs, runnableCode sizes the empty panes, so they are left alone
            // here. Otherwise the left pane gets the whole remainder and the right pane half of
            // it; the step after the loop then sets the right one to the whole remainder whenever
            // some remains.
            if(!smoothChargeAnimating) {
              emptyLeft.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight));
              emptyLeft.setVisibility(View.VISIBLE);
              empty.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight / 2));
              empty.setVisibility(View.VISIBLE);
            }
          } else {

            View layout;

            // Loop through the number of sections we have
            for (int i = 0; i < rangeArray.size(); i++) {
              // A left start uses the tags in order; a right start reverses them, so band 0 sits
              // nearest the right edge.
              if (startPosition == 0)
                layout = floatyView.findViewWithTag(i);
              else
                layout = floatyView.findViewWithTag(rangeArray.size() - 1 - i);

              if (currentLevel >= rangeArray.get(i)) {
                // We are above this range
                layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, (weightArray.get(i))));
                layout.setVisibility(View.VISIBLE);
              } else {
                // We are in the current range or below
                if (i > 0) {
                  // Same cut as in the centre case: with bounds 25, 50, 75, 100 and level 30, band
                  // 1 gets 25 - (50 - 30) = 5 and bands 2 and 3 are hidden.
                  if (currentLevel < rangeArray.get(i) && currentLevel > rangeArray.get(i - 1)) {
                    // This must be the current range
                    float segmentWeight = weightArray.get(i) - (rangeArray.get(i) - currentLevel);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, segmentWeight));
                    layout.setVisibility(View.VISIBLE);
                  } else
                    layout.setVisibility(View.GONE);
                } else {
                  float segmentWeight = weightArray.get(i) - (rangeArray.get(i) - currentLevel);
                  layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, segmentWeight));
                  layout.setVisibility(View.VISIBLE);
                }
              }
            }
            if (!smoothChargeAnimating) {
              empty.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight));
              empty.setVisibility(View.VISIBLE);
            }
          }

          // Show the remaining empty section if there is any
          if (emptyBarWeight > 0) {
            // Runs in every layout, sweeping or not, so after a level change empty ends with the
            // whole remainder whenever some remains; at 100 the test fails and empty keeps its
            // previous weight.
            empty.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, emptyBarWeight));
            empty.setVisibility(View.VISIBLE);
          }

          // Update the bar colour
          updateBarColorMulti();
        }
      }
    }
  };



  /**
   * Applies the fullscreen rule from the probe window's on-screen y, where 0 counts as fullscreen.
   * With minimize, the bar window is relaid out 5 pixels high in fullscreen and status-bar high
   * otherwise; without it, the bar and percentage are hidden or shown. It is reached only from
   * fullscreenRunnable.
   */
  private void checkFSWithLocation(View view){
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    if (minimize) {
      if (loc[1] == 0) {
        if (floatyView != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            // Use resource with top left listed as GRAVITY_START
            params.gravity = Gravity.START | Gravity.TOP;
            // The offset is reread from preferences on each call, so it matches the latest saved
            // value.
            int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
            params.x = 0;
            if (statusBar)
              params.y = 0;
            else
              params.y = verticalOffset;
            windowManager.updateViewLayout(floatyView, params);
          } else {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            // Use resource with top left listed as GRAVITY_START
            params.gravity = Gravity.START | Gravity.TOP;
            int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
            params.x = 0;
            if (statusBar)
              params.y = 0;
            else
              params.y = verticalOffset;
            windowManager.updateViewLayout(floatyView, params);
          }
        }
      } else {
        if (floatyView != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(), TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            // Use resource with top left listed as GRAVITY_START
            params.gravity = Gravity.START | Gravity.TOP;
            int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
            params.x = 0;
            if (statusBar)
              params.y = 0;
            else
              params.y = verticalOffset;
            windowManager.updateViewLayout(floatyView, params);
          } else {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(), TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            // Use resource with top left listed as GRAVITY_START
            params.gravity = Gravity.START | Gravity.TOP;
            int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
            params.x = 0;
            if (statusBar)
              params.y = 0;
            else
              params.y = verticalOffset;
            windowManager.updateViewLayout(floatyView, params);
          }
        }
      }
    } else {
      if (loc[1] == 0) {
        // Its fullscreen
        if (floatyView != null) {
          floatyView.setVisibility(LinearLayout.GONE);
          if (showPercentage) {
            if (batteryPercentLin != null)
              batteryPercentLin.setVisibility(LinearLayout.GONE);
          }
        }
      } else {
        // Its not fullscreen
        if (floatyView != null) {
          floatyView.setVisibility(LinearLayout.VISIBLE);
          if (showPercentage) {
            if (batteryPercentLin != null)
              batteryPercentLin.setVisibility(LinearLayout.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Relays out the bar window by the flag as named: false gives a 5-pixel-high window and hides
   * the percentage, true gives the status bar's height and shows it. The fullscreen listeners pass
   * false when fullscreen is detected. Each call builds fresh params rather than editing the
   * current ones, so only the fields set here remain. Callers check floatyView for null first.
   */
  private void minimizeStatusBar(boolean isMinimized){
    if (!isMinimized) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On API 26 and above, apps must use TYPE_APPLICATION_OVERLAY for overlays; older versions
        // use the system alert type.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Use resource with top left listed as GRAVITY_START
        params.gravity = Gravity.START | Gravity.TOP;
        int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
        params.x = 0;
        if (statusBar)
          params.y = 0;
        else
          params.y = verticalOffset;
        windowManager.updateViewLayout(floatyView, params);
      } else {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Use resource with top left listed as GRAVITY_START
        params.gravity = Gravity.START | Gravity.TOP;
        int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
        params.x = 0;
        if (statusBar)
          params.y = 0;
        else
          params.y = verticalOffset;
        windowManager.updateViewLayout(floatyView, params);
      }
      // Hide percenatge if we have it check box ticked
      if (showPercentage) {
        if (batteryPercentLin != null)
          batteryPercentLin.setVisibility(LinearLayout.GONE);
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(), TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Use resource with top left listed as GRAVITY_START
        params.gravity = Gravity.START | Gravity.TOP;
        int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
        params.x = 0;
        if (statusBar)
          params.y = 0;
        else
          params.y = verticalOffset;
        windowManager.updateViewLayout(floatyView, params);
      } else {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(), TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Use resource with top left listed as GRAVITY_START
        params.gravity = Gravity.START | Gravity.TOP;
        int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
        params.x = 0;
        if (statusBar)
          params.y = 0;
        else
          params.y = verticalOffset;
        windowManager.updateViewLayout(floatyView, params);
      }
      // Show percentage if we have it check box ticked
      if (showPercentage) {
        if (batteryPercentLin != null)
          batteryPercentLin.setVisibility(LinearLayout.VISIBLE);
      }
    }

  }


  /**
   * Builds the windows in order: bar params (plus the probe window in status-bar mode), the bar
   * window, the optional percentage window, the probe listeners, then the panes. Child order in
   * the bar is: left start, bands then chargingBar then empty; centre, emptyLeft, chargingBarLeft,
   * 2n band panes, chargingBar, empty; right, empty, chargingBar, bands. Every pane has width 0
   * and a weight, so it gets a share of the bar proportional to its weight.
   */
  private void addOverlayViewWithMultiple() {
    Log.v(TAG, "Add overlay.");
    // Kept for every later add, update and remove call on the windows.
    windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
    WindowManager.LayoutParams params;

    // If StatusBar is enabled, make overlay the height of the status bar
    // Make it not clickable as well
    if (statusBar) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(), TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
      } else {
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(), TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The probe is 1×1 and, unlike the bar, lacks FLAG_LAYOUT_IN_SCREEN; the fullscreen checks
        // treat its on-screen y of 0 as fullscreen.
        WindowManager.LayoutParams fs_params = new WindowManager.LayoutParams(1, 1, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

        // Use resource with top left listed as GRAVITY_START
        fs_params.gravity = Gravity.START | Gravity.TOP;
        fs_params.x = 0;
        fs_params.y = 0;

        LayoutInflater lInflaterFS = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fsCheckView = (LinearLayout) lInflaterFS.inflate(R.layout.fs_checker, null);
        fsCheckView.setFitsSystemWindows(false);

        windowManager.addView(fsCheckView, fs_params);
      } else {
        WindowManager.LayoutParams fs_params = new WindowManager.LayoutParams(1, 1, TYPE_SYSTEM_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

        // Use resource with top left listed as GRAVITY_START
        fs_params.gravity = Gravity.START | Gravity.TOP;
        fs_params.x = 0;
        fs_params.y = 0;

        LayoutInflater lInflaterFS = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fsCheckView = (LinearLayout) lInflaterFS.inflate(R.layout.fs_checker, null);
        fsCheckView.setFitsSystemWindows(false);

        windowManager.addView(fsCheckView, fs_params);
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Outside status-bar mode, the window height is the saved thickness in pixels.
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
      } else {
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, TYPE_SYSTEM_OVERLAY, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
      }
    }
    // Use resource with top left listed as GRAVITY_START
    params.gravity = Gravity.START | Gravity.TOP;
    // In status-bar mode the bar sits at y 0; otherwise the saved vertical offset moves it down.
    int verticalOffset = sharedPreferences.getInt(getResources().getString(R.string.pref_vertoffset), 0);
    params.x = 0;
    if (statusBar)
      params.y = 0;
    else
      params.y = verticalOffset;

    LayoutInflater lInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    floatyView = (LinearLayout) lInflater.inflate(R.layout.floating_view_mult, null);
    floatyView.setFitsSystemWindows(false);

    if (floatyView != null) {
      windowManager.addView(floatyView, params);

      if (showPercentage) {
        WindowManager.LayoutParams params2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Wrap-content window, so the text box is only as large as the number.
          params2 = new WindowManager.LayoutParams(
                  WindowManager.LayoutParams.WRAP_CONTENT,
                  WindowManager.LayoutParams.WRAP_CONTENT,
                  TYPE_APPLICATION_OVERLAY,
                  FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN,
                  PixelFormat.TRANSLUCENT);
        } else {
          params2 = new WindowManager.LayoutParams(
                  WindowManager.LayoutParams.WRAP_CONTENT,
                  WindowManager.LayoutParams.WRAP_CONTENT,
                  TYPE_SYSTEM_OVERLAY,
                  FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN,
                  PixelFormat.TRANSLUCENT);
        }
        switch (percentagePosition) {
          case 0:
            params2.gravity = Gravity.START | Gravity.TOP;
            break;
          case 1:
            params2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            break;
          case 2:
            params2.gravity = Gravity.END | Gravity.TOP;
            break;
          default:
            params2.gravity = Gravity.START | Gravity.TOP;
        }
        params2.x = 0;
        // Status-bar mode or below-bar places the text at the status bar's height; otherwise it
        // goes at barHeight, so with thickness 10 it starts at y 10, right under a bar at offset
        // 0.
        if (statusBar)
          params2.y = getStatusBarHeight();
        else if (percentBelowBar)
          params2.y = getStatusBarHeight();
        else
          params2.y = barHeight;

        LayoutInflater lInflaterPercentage = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        batteryPercentLin = (LinearLayout) lInflaterPercentage.inflate(R.layout.battery_percent, null);
        batteryPercentLin.setFitsSystemWindows(false);

        // The text view is cached and styled once here; its colour may later be overwritten by the
        // level-matched colour.
        windowManager.addView(batteryPercentLin, params2);

        batteryPercent = batteryPercentLin.findViewById(R.id.tv_battery_percent);
        batteryPercent.setTextColor(percentageColor);
        batteryPercent.setTextSize(percentageThickness);

      }

      // In status-bar mode the probe carries two listeners with the same rule: a layout change
      // (the probe moving) and a system-UI visibility change both hide or shrink the bar in
      // fullscreen and restore it otherwise.
      if (statusBar) {
        fsCheckView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);

            // With minimize on, the bar shrinks in fullscreen instead of hiding.
            if (minimize) {
              if (loc[1] == 0) {
                // Its fullscreen
                if (floatyView != null)
                  minimizeStatusBar(false);
              } else {
                // Its not fullscreen
                if (floatyView != null)
                  minimizeStatusBar(true);
              }
            } else {
              if (loc[1] == 0) {
                // Its fullscreen
                if (floatyView != null) {
                  floatyView.setVisibility(LinearLayout.GONE);
                  if (showPercentage) {
                    if (batteryPercentLin != null)
                      batteryPercentLin.setVisibility(LinearLayout.GONE);
                  }
                }
              } else {
                // Its not fullscreen
                if (floatyView != null) {
                  floatyView.setVisibility(LinearLayout.VISIBLE);
                  if (showPercentage) {
                    if (batteryPercentLin != null)
                      batteryPercentLin.setVisibility(LinearLayout.VISIBLE);
                  }
                }
              }
            }
          }
        });
        fsCheckView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
          @Override
          public void onSystemUiVisibilityChange(int visibility) {
            // Only these exact flag values count as fullscreen; any other value, including extra
            // bits set alongside them, restores the bar.
            if ((visibility == View.SYSTEM_UI_FLAG_FULLSCREEN)
                    || (visibility == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
                    || (visibility == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE))
                    || (visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE)) {
              // Hide (or shrink) the overlay
              if (floatyView != null) {
                if (minimize) {
                  minimizeStatusBar(false);
                } else {
                  floatyView.setVisibility(LinearLayout.GONE);
                  if (showPercentage) {
                    if (batteryPercentLin != null)
                      batteryPercentLin.setVisibility(LinearLayout.GONE);
                  }
                }
              }
            } else {
              // Show the overlay
              if (floatyView != null) {
                if (minimize) {
                  minimizeStatusBar(true);
                } else {
                  if (floatyView != null) {
                    floatyView.setVisibility(LinearLayout.VISIBLE);
                    if (showPercentage) {
                      if (batteryPercentLin != null)
                        batteryPercentLin.setVisibility(LinearLayout.VISIBLE);
                    }
                  }
                }
              }
            }
          }
        });
      }

      // Add empty bar to extreme left if we are positioned in center or right of screen.
      if (startPosition == 1 || startPosition == 2) {
        // Leading panes for centre and right starts: an empty pane, then a charge pane, at the
        // left edge. For a right start they become empty and chargingBar; for a centre start,
        // emptyLeft and chargingBarLeft.
        LinearLayout layout = (LinearLayout) lInflater.inflate(R.layout.bar_view, null);
        layout.setTag("emptyleft");
        layout.setVisibility(View.GONE);

        // A view inflated with a null root has no parent yet; the check guards addView, which
        // throws if the view already has one.
        if (layout.getParent() != null) {
          ((ViewGroup) layout.getParent()).removeView(layout);
        }

        if (startPosition == 2)
          empty = layout;
        else
          emptyLeft = layout;

        floatyView.addView(layout);

        layout = (LinearLayout) lInflater.inflate(R.layout.bar_view, null);
        layout.setTag("chargeleft");
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        layout.setBackgroundColor(chargeBarColor);
        layout.setVisibility(View.GONE);

        if (layout.getParent() != null) {
          ((ViewGroup) layout.getParent()).removeView(layout);
        }
        if (startPosition == 2)
          chargingBar = layout;
        else
          chargingBarLeft = layout;

        floatyView.addView(layout);
      }

      // Loop through the ranges and add a pane for each
      if (startPosition == 0 || startPosition == 2) {
        // Left and right starts: one pane per band, tagged with its index and given the band's
        // colour and width; for a right start the first level update and colouring remap the tags,
        // so band 0 moves to the right edge.
        for (int i = 0; i < rangeArray.size(); i++) {
          LinearLayout layout = (LinearLayout) lInflater.inflate(R.layout.bar_view, null);
          layout.setTag(i);
          float weight;
          layout.setBackgroundColor(hexArray.get(i));

          // If we are not the first item, subtract the previous pane
          if (i > 0) {
            // A band's width is the difference of neighbouring bounds: bounds 25, 50, 75, 100 give
            // 25 each, and the first band's width is its bound.
            weight = (rangeArray.get(i) - rangeArray.get(i - 1));
            weightArray.add(weight);
          } else {
            weight = rangeArray.get(i);
            weightArray.add(weight);
          }

          layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, weight));

          if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
          }
          floatyView.addView(layout);
        }
      } else {
        // Centre start: the first half mirrors the ranges in reverse, the second half follows them
        float weight;
        // Centre start: 2n panes. Tags 0 to n-1 form the left half, with widths in reverse band
        // order, each appended to weightArray; tags n to 2n-1 start with weightArray's first entry
        // and are resized by the first level update.
        for (int i = 0; i < rangeArray.size() * 2; i++) {
          LinearLayout layout = (LinearLayout) lInflater.inflate(R.layout.bar_view, null);
          layout.setTag(i);
          if (i < rangeArray.size()) {
            // The innermost left pane is the first band, whose width is its bound.
            if (rangeArray.size() - i - 1 != 0)
              weight = rangeArray.get(((rangeArray.size() - i) - 1)) - rangeArray.get(((rangeArray.size() - i) - 2));
            else
              weight = rangeArray.get(0);
            weightArray.add(weight);
            layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, weight));
          } else {
            weight = weightArray.get(0);
            layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, weight));
          }

          if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
          }
          floatyView.addView(layout);
        }
      }
      // Add chargingBar to extreme right if we are positioned in center or left of screen.
      if (startPosition == 1 || startPosition == 0) {
        // Trailing panes for left and centre starts: chargingBar, then empty, at the right edge.
        LinearLayout layout = (LinearLayout) lInflater.inflate(R.layout.bar_view, null);
        layout.setTag("chargeright");
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        layout.setBackgroundColor(chargeBarColor);
        layout.setVisibility(View.GONE);

        if (layout.getParent() != null) {
          ((ViewGroup) layout.getParent()).removeView(layout);
        }
        chargingBar = layout;
        floatyView.addView(layout);

        layout = (LinearLayout) lInflater.inflate(R.layout.bar_view, null);
        layout.setTag("emptyright");
        layout.setVisibility(View.GONE);

        if (layout.getParent() != null) {
          ((ViewGroup) layout.getParent()).removeView(layout);
        }

        empty = layout;
        floatyView.addView(layout);
      }

      // Update the bar colour on creation of buttons
      updateBarColorMulti();

      if (autoHide) {
        // Installs the system-UI listener on the bar window, once.
        checkForFullscreen();
      }
    }
  }

  /**
   * Guards checkForFullscreen so the bar's listener is installed once; cleared when auto-hide is
   * turned off.
   */
  private boolean visibilityChangeListener = false;

  /**
   * Removes each window that exists, drops the foreground notification, unregisters both receivers
   * and the preference listener, and removes pending fullscreen and sweep callbacks, so none of
   * them runs against the removed views.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.v(TAG, "On Destroy.");

    if (floatyView != null) {
      windowManager.removeView(floatyView);
      floatyView = null;
    }

    // Stop percentage
    if (batteryPercentLin != null) {
      windowManager.removeView(batteryPercentLin);
      batteryPercentLin = null;
      batteryPercent = null;
    }

    // Stop checking for fullscreen
    if (fsCheckView != null) {
      windowManager.removeView(fsCheckView);
      fsCheckView = null;
    }

    // Stop foreground notification if enabled
    if (showNotification) {
      if (notificationShowing) {
        // Only a notification started by showForegroundNotification is handled here;
        // stopForeground(true) removes it together with the foreground state.
        stopForeground(true);
        notificationShowing = false;
      }
    }
    // The battery receiver is registered only when the running flag was set; unregistering one
    // that never was throws IllegalArgumentException, which is ignored here.
    try {
      unregisterReceiver(batteryInfoReceiver);
    } catch (IllegalArgumentException e) {

    }
    if (mLockscreenReceiver != null) {
      unregisterReceiver(mLockscreenReceiver);
    }
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

    // A null token removes every pending post of the runnable.
    fullscreenHandler.removeCallbacks(fullscreenRunnable, null);
    handler.removeCallbacks(runnableCode);


    stopSelf();
  }

  /**
   * Drops the foreground state and its notification before delegating to the Context stop call.
   */
  @Override
  public boolean stopService(Intent name) {
    stopForeground(true);
    return super.stopService(name);
  }

  /**
   * Binding is not supported; the service is only started.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  /**
   * Reacts to screen-off and unlock: when hide-on-lockscreen is set, it hides the bar on
   * screen-off and shows it on unlock, and it refreshes the percentage text on unlock.
   */
  public class LockScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        // Hide overlay if screen is off if option is enabled
        if (hideLockscreen)
          floatyView.setVisibility(View.GONE);

      } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        // Show overlay if setting is enabled
        if (hideLockscreen)
          floatyView.setVisibility(View.VISIBLE);

        // Update percentage if we have set it
        if (showPercentage) {
          // Starts from the cached level; on API 21 and above, where getIntProperty exists, the
          // capacity property gives a fresh percentage.
          int level = currentLevel;
          BatteryManager mBatteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            level = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
          if (batteryPercent != null) {
            if (showPercentSymbol)
              batteryPercent.setText(String.valueOf(level)+"%");
            else
              batteryPercent.setText(String.valueOf(level));
          } else {
            batteryPercent = batteryPercentLin.findViewById(R.id.tv_battery_percent);
            if (showPercentSymbol)
              batteryPercent.setText(String.valueOf(level)+"%");
            else
              batteryPercent.setText(String.valueOf(level));
          }
          // Same relayout as in the battery receiver, so the wrap-content window fits the new
          // text.
          windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
        }
      }
    }
  }

  /**
   * Current sweep position, from 0 up to counterMax; it is reset only at the wrap, so a new sweep
   * resumes where the last one stopped.
   */
  private int count;
  /**
   * Created with the service on the main thread; it drives runnableCode's ticks.
   */
  Handler handler = new Handler();
  /**
   * One tick of the smooth-charge sweep. The charge pane gets weight count and the empty pane
   * counterMax - count, so together they cover exactly the unfilled share. At level 60 counterMax
   * is 40, and at count 10 the panes weigh 10 and 30. Count climbs to 40, wraps to 0 and repeats;
   * at speed 5 each tick is 100 ms, so a cycle of 41 ticks lasts about 4.1 s.
   */
  private Runnable runnableCode = new Runnable() {
    @Override
    public void run() {
      // With a centre start each side sweeps the whole remaining space, as each half's panes
      // weigh the whole level
      counterMax = (100 - currentLevel);

      // If the level rises mid-sweep and counterMax drops below count, the next tick wraps to 0;
      // at level 100 counterMax is 0 and count stays 0.
      if (count < counterMax)
        count++;
      else
        count = 0;

      // emptyLeft exists only for a centre start, which also has chargingBarLeft, so both sides
      // sweep together.
      if (emptyLeft != null) {
        emptyLeft.setVisibility(View.VISIBLE);
        chargingBarLeft.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, count));
        emptyLeft.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, (counterMax - count)));
      }
      // For left and right starts this is the only pair resized; their weights sum to counterMax.
      chargingBar.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, count));
      empty.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, (counterMax - count)));


      // Keep animating while charging, otherwise finish the current sweep
      if (smoothChargeAnimating)
        handler.postDelayed(runnableCode, 500 / chargebarSpeed);
      else {
        // When the flag is cleared without removing the tick, the sweep runs on to its wrap point,
        // then restores the charge pane's starting weight of 1 and stops reposting.
        if (count == 0) {
          // Animation is complete
          handler.removeCallbacks(runnableCode);
          chargingBar.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        } else {
          handler.postDelayed(runnableCode, 500 / chargebarSpeed);
        }
      }
    }

  };

  /**
   * Start Smooth Charge Animation
   */
  private void startSmoothChargeAnimation(){
    // Sets the flag before posting so the first tick reposts itself; both callers test the flag
    // first, so one chain of ticks runs at a time.
    smoothChargeAnimating = true;
    chargingBar.setVisibility(View.VISIBLE);
    if (emptyLeft != null)
      chargingBarLeft.setVisibility(View.VISIBLE);
    // post runs the first tick on a later pass of the main loop, not inside this call.
    handler.post(runnableCode);
  }

  /**
   * Picks one colouring pass, then refreshes the notification icon, which reads
   * currentNotificationColor as set by that pass.
   */
  private void updateBarColorMulti() {
    if (showGradient)
      colorGradient();
    else if (showSegments)
      colorSegments();
    else
      colorRegular();

    // Update notification icon if showing
    if (showNotification && notificationShowing)
      updateForegroundNotification(currentLevel);
  }

  /**
   *
   * Fill all segments with the current segment colour
   *
   */
  private void colorRegular(){
    // Colours every band pane with one colour: that of the first band whose bound is above the
    // level. With bounds 25, 50, 75, 100, levels 50 and 60 both pick the third colour; at 100 no
    // bound is above, so the last colour is used.
    if ((startPosition != 0) && (startPosition != 2)){
      // Center aligned
      ArrayList<LinearLayout> barViews;
      barViews = new ArrayList<>();
      // 0 marks "not found yet", so a band colour equal to 0 (fully transparent) is passed over by
      // the search.
      int colour = 0;

      for(int i=0; i < rangeArray.size();i++) {
        // Loop through the ranges and grab the views on both sides
        LinearLayout layout1 = floatyView.findViewWithTag(i);
        // Tags i and 2n-1-i are mirror positions, so looping over n bands covers all 2n panes.
        LinearLayout layout2 = floatyView.findViewWithTag((rangeArray.size() * 2) - 1 - i);

        // Take the colour of the first range above the current level
        if (colour == 0) {
          if (currentLevel < rangeArray.get(i)) {
            colour = hexArray.get(i);
          }
        }

        barViews.add(layout1);
        barViews.add(layout2);
      }
      // If we still have no colour, we must be at the very end (so use the last colour)
      if (colour == 0)
        colour = hexArray.get(hexArray.size()-1);

      // Loop through and color every view
      for (int i = 0; i < barViews.size(); i++){
        barViews.get(i).setBackgroundColor(colour);
      }

      // Update other items if required
      if(matchChargeColour){
        chargingBar.setBackgroundColor(colour);
        chargingBarLeft.setBackgroundColor(colour);
      }
      // Text colour follows only when the percentage is shown, since batteryPercent exists only
      // then.
      if(showPercentage && textMatchCharge){
        batteryPercent.setTextColor(colour);
        windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
      }
      // Set even when notification colouring is off; the icon uses it only when that option is on.
      currentNotificationColor = colour;
      // A centre start tints both empty panes with the bar colour.
      if (showEmptySection) {
        empty.setBackgroundColor(colour);
        // Alpha 0.3 fades the whole pane, so the empty part shows as a faint version of the bar
        // colour.
        empty.setAlpha(0.3f);
        emptyLeft.setBackgroundColor(colour);
        emptyLeft.setAlpha(0.3f);
      }
    }else{
      // If we are left or right aligned
      ArrayList<LinearLayout> barViews;
      barViews = new ArrayList<>();
      int colour = 0;

      for(int i=0; i < rangeArray.size();i++) {
        // Loop through the ranges and grab the views
        LinearLayout barView;
        if (startPosition == 0)
          barView = floatyView.findViewWithTag((i));
        else
          barView = floatyView.findViewWithTag((rangeArray.size()-1)-i);

        // Take the colour of the first range above the current level
        if (colour == 0) {
          if (currentLevel < rangeArray.get(i)) {
            colour = hexArray.get(i);
          }
        }

        barViews.add(barView);
      }
      // If we still have no colour, we must be at the very end (so use the last colour)
      if (colour == 0)
        colour = hexArray.get(hexArray.size()-1);

      // Loop through and color every view
      for (int i = 0; i < rangeArray.size(); i++){
        barViews.get(i).setBackgroundColor(colour);
      }

      // Update other items if required
      if(matchChargeColour){
        chargingBar.setBackgroundColor(colour);
      }
      if(showPercentage && textMatchCharge){
        batteryPercent.setTextColor(colour);
        windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
      }
      currentNotificationColor = colour;
      if (showEmptySection) {
        empty.setBackgroundColor(colour);
        empty.setAlpha(0.3f);
      }
    }
  }

  /**
   *
   * Fill each segment with its own colour; the empty section, charging bar,
   * text and notification take the colour of the range above the current level
   *
   */
  private void colorSegments(){
    //Check which StartPosition we are using
    LinearLayout bar;
    // Each pane keeps its own band colour, while the empty pane, charge pane, text and
    // notification take a level-based colour worked out inside the loop: the last band whose bound
    // the level exceeds hands over to the next band. With bounds 25, 50, 75, 100, level 60 gives
    // the third colour, level 50 the second, level 100 the fourth, and any level at or below 25
    // the first.
    if ((startPosition != 0) && (startPosition != 2)) {
      // Center aligned
      for (int i = 0; i < rangeArray.size(); i++) {
        // Loop through and color the segment pairs
        LinearLayout bar1 = floatyView.findViewWithTag(i);
        LinearLayout bar2 = floatyView.findViewWithTag(weightArray.size() + i);

        // The left half takes colours in reverse band order and the right half in band order, so
        // the bar is symmetric about the middle.
        bar1.setBackgroundColor(hexArray.get(hexArray.size() - 1 - i));
        bar2.setBackgroundColor(hexArray.get(i));

        // At or below the first bound the empty section and the charge bar fall back to colour 0,
        // as the text and the notification do.
        if (showEmptySection) {
          // Check if current range is > rangeArray.get
          if (currentLevel > rangeArray.get(i)) {
            // Then make the answer the next index if we are not the last range array item
            if (i < rangeArray.size() - 1) {
              empty.setBackgroundColor(hexArray.get(i + 1));
              empty.setAlpha(0.3f);
              emptyLeft.setBackgroundColor(hexArray.get(i + 1));
              emptyLeft.setAlpha(0.3f);
            } else {
              empty.setBackgroundColor(hexArray.get(i));
              empty.setAlpha(0.3f);
              emptyLeft.setBackgroundColor(hexArray.get(i));
              emptyLeft.setAlpha(0.3f);
            }
          } else if (currentLevel <= rangeArray.get(0)) {
            empty.setBackgroundColor(hexArray.get(0));
            empty.setAlpha(0.3f);
            emptyLeft.setBackgroundColor(hexArray.get(0));
            emptyLeft.setAlpha(0.3f);
          }
        }

        // The same hand-over rule sets the charge panes' colour on both sides.
        if (matchChargeColour) {
          // Logic to figure out the correct color
          if (currentLevel > rangeArray.get(i)) {
            // Then make the answer the next index if we are not the last range array item
            if (i < rangeArray.size() - 1) {
              chargingBar.setBackgroundColor(hexArray.get(i + 1));
              chargingBarLeft.setBackgroundColor(hexArray.get(i + 1));
            } else {
              chargingBar.setBackgroundColor(hexArray.get(i));
              chargingBarLeft.setBackgroundColor(hexArray.get(i));
            }
          } else if (currentLevel <= rangeArray.get(0)) {
            chargingBar.setBackgroundColor(hexArray.get(0));
            chargingBarLeft.setBackgroundColor(hexArray.get(0));
          }
        }

        if (showPercentage) {
          if (textMatchCharge) {
            // Check if current range is > rangeArray.get
            if (currentLevel > rangeArray.get(i)) {
              // Then make the answer the next index if we are not the last range array item
              if (i < rangeArray.size() - 1)
                batteryPercent.setTextColor(hexArray.get(i + 1));
              else
                batteryPercent.setTextColor(hexArray.get(i));
            } else if (currentLevel <= rangeArray.get(0))
              batteryPercent.setTextColor(hexArray.get(0));
          }
          // Relaid out on each loop pass while the percentage is shown, even when the text colour
          // is not matched.
          windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
        }

        // The notification colour follows the same rule and is updated only when that option is
        // on.
        if (notificationColour) {
          if (currentLevel > rangeArray.get(i)) {
            if (i < rangeArray.size() - 1) {
              currentNotificationColor = hexArray.get(i + 1);
            } else {
              currentNotificationColor = hexArray.get(i);
            }
          } else if (currentLevel <= rangeArray.get(0)) {
            currentNotificationColor = hexArray.get(0);
          }
        }
      }
    }else{
      // Else we are left or right aligned
    for(int i=0; i < rangeArray.size(); i++){
      // Loop through and color each segment
      if (startPosition == 0)
        bar = floatyView.findViewWithTag((i));
      else
        bar = floatyView.findViewWithTag((rangeArray.size()-1)-i);
      // Same colour rules as the centre branch, applied to a single set of panes.
      bar.setBackgroundColor(hexArray.get(i));

      if (showEmptySection) {
        // Check if current range is > rangeArray.get
        if (currentLevel > rangeArray.get(i)) {
          // Then make the answer the next index if we are not the last range array item
          if (i < rangeArray.size() - 1) {
            empty.setBackgroundColor(hexArray.get(i + 1));
            empty.setAlpha(0.3f);
          } else {
            empty.setBackgroundColor(hexArray.get(i));
            empty.setAlpha(0.3f);
          }
        } else if (currentLevel <= rangeArray.get(0)) {
          empty.setBackgroundColor(hexArray.get(0));
          empty.setAlpha(0.3f);
        }
      }

      if (matchChargeColour) {
        // Logic to figure out the correct color
        if (currentLevel > rangeArray.get(i)) {
          // Then make the answer the next index if we are not the last range array item
          if (i < rangeArray.size() - 1)
            chargingBar.setBackgroundColor(hexArray.get(i + 1));
          else
            chargingBar.setBackgroundColor(hexArray.get(i));
        } else if (currentLevel <= rangeArray.get(0))
          chargingBar.setBackgroundColor(hexArray.get(0));
      }

      if (showPercentage && textMatchCharge) {
        // Check if current range is > rangeArray.get
        if (currentLevel > rangeArray.get(i)) {
          // Then make the answer the next index if we are not the last range array item
          if (i < rangeArray.size() - 1)
            batteryPercent.setTextColor(hexArray.get(i + 1));
          else
            batteryPercent.setTextColor(hexArray.get(i));
        } else if (currentLevel <= rangeArray.get(0))
          batteryPercent.setTextColor(hexArray.get(0));
        windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
      }

      if (notificationColour) {
        if (currentLevel > rangeArray.get(i)) {
          if (i < rangeArray.size() - 1) {
            currentNotificationColor = hexArray.get(i + 1);
          } else {
            currentNotificationColor = hexArray.get(i);
          }
        } else if (currentLevel <= rangeArray.get(0)) {
          currentNotificationColor = hexArray.get(0);
        }
      }
    }
    }
  }

  /**
   *
   * All segments are filled with the correct gradient combination
   */

  private void colorGradient(){
// Fills panes with GradientDrawables and gathers, for the empty section, the colours of bands
// still above the level. The charge-pane colour follows the hand-over rule of colorSegments but
// changes only when the level is above some bound, so at or below the first bound it keeps its
// previous colour.
ArrayList<Integer> emptyColours = new ArrayList<>();

    LinearLayout bar;

    if ((startPosition != 0) && (startPosition != 2)){
      // Center aligned
      // Loop through the rangeArray
      for(int i=0; i < rangeArray.size(); i++){
        GradientDrawable gd1 = new GradientDrawable();
        GradientDrawable gd2 = new GradientDrawable();
        // The left half blends right-to-left and the right half left-to-right, so both run outward
        // from the centre.
        if (startPosition == 1) {
          gd1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
          gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        }

        // weightArray holds n entries in the centre layout, so tags n-1-i and n+i are band i's two
        // mirrored panes.
        LinearLayout bar1 = floatyView.findViewWithTag((rangeArray.size()-1)-i);
        LinearLayout bar2 = floatyView.findViewWithTag((weightArray.size()+i));

        // Each band blends from the previous band's colour into its own; the first band is a
        // single flat colour.
        if (i>0) {
          gd1.setColors(new int[]{hexArray.get(i - 1), hexArray.get(i)});
          gd2.setColors(new int[]{hexArray.get(i - 1), hexArray.get(i)});
        }else{
          gd1.setColors(new int[]{hexArray.get(i), hexArray.get(i)});
          gd2.setColors(new int[]{hexArray.get(i), hexArray.get(i)});
        }
        bar1.setBackground(gd1);
        bar2.setBackground(gd2);

        // Empty (greyed out) section calculation
        if (showEmptySection) {
          // First we need to see if we are lower than the current range (If not, then don't include)
          if (currentLevel < rangeArray.get(i)) {
            // Collects bands whose bound is above the level, in order; with bounds 25, 50, 75, 100
            // and level 60 this gathers the third and fourth colours.
            emptyColours.add(hexArray.get(i));
          }
        }

        // Charging section colour
        if (matchChargeColour) {
          // Check if current range is > rangeArray.get
          if (currentLevel > rangeArray.get(i)) {
            // Then make the answer the next index if we are not the last range array item
            if (i < rangeArray.size() - 1) {
              chargingBar.setBackgroundColor(hexArray.get(i + 1));
              chargingBarLeft.setBackgroundColor(hexArray.get(i + 1));
            } else {
              chargingBar.setBackgroundColor(hexArray.get(i));
              chargingBarLeft.setBackgroundColor(hexArray.get(i));
            }
          }
        } else
          chargingBar.setBackgroundColor(chargeBarColor);

        // Text colour
        if (showPercentage) {
          if (textMatchCharge) {

            // Check if current range is > rangeArray.get
            if (currentLevel > rangeArray.get(i)) {
              // Then make the answer the next index if we are not the last range array item
              if (i < rangeArray.size() - 1)
                batteryPercent.setTextColor(hexArray.get(i + 1));
              else
                batteryPercent.setTextColor(hexArray.get(i));
            } else if (currentLevel <= rangeArray.get(0))
              batteryPercent.setTextColor(hexArray.get(0));
          }
          windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
        }

        // Notification colour
        if (notificationColour) {
          if (currentLevel > rangeArray.get(i)) {
            if (i < rangeArray.size() - 1) {
              currentNotificationColor = hexArray.get(i + 1);
            } else {
              currentNotificationColor = hexArray.get(i);
            }
          } else if (currentLevel <= rangeArray.get(0)) {
            currentNotificationColor = hexArray.get(0);
          }
        }
      }
      // Empty section colouring based on greater than values from above
      if (showEmptySection){
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        GradientDrawable gd2 = new GradientDrawable();
        gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        int[] colors;
        // Two or more colours become the gradient stops; a single colour is doubled into a flat
        // two-stop gradient; none leaves both stops at 0, which is fully transparent.
        if (emptyColours.size() > 1) {
          colors = new int[emptyColours.size()];
          for (int i = 0; i < emptyColours.size(); i++) {
            colors[i] = emptyColours.get(i);
          }
        }else{
          colors = new int[2];
          if (emptyColours.size() > 0) {
            colors[0] = emptyColours.get(0);
            colors[1] = emptyColours.get(0);
          }
        }
        if (colors.length > 1){
          gd1.setColors(colors);
          gd2.setColors(colors);
          emptyLeft.setBackground(gd1);
          empty.setBackground(gd2);
        }else{
          emptyLeft.setBackgroundColor(hexArray.get(hexArray.size()-1));
          empty.setBackgroundColor(hexArray.get(hexArray.size()-1));
        }
          emptyLeft.setAlpha(0.3f);
          empty.setAlpha(0.3f);

      }

    }else{
      // Else we are left or right aligned
      // Loop through the rangeArray
      for(int i=0; i < rangeArray.size(); i++){
        GradientDrawable gd1 = new GradientDrawable();
        GradientDrawable gd2 = new GradientDrawable();
        // A right start draws right-to-left, so each gradient runs the way the bar fills.
        if (startPosition == 2) {
          gd1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
          gd2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        }else{
          gd1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
          gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        }
        if (startPosition == 0)
          bar = floatyView.findViewWithTag((i));
        else
          bar = floatyView.findViewWithTag((rangeArray.size()-1)-i);
        // Once the level passes a band's bound, that band's pane ends in the next band's colour:
        // with stops own, own, next spread evenly, the second half blends toward it. The last
        // band, and any band the level has not passed, stays flat.
        if (i == 0){
          if (currentLevel > rangeArray.get(i) && hexArray.size() > 1)
            gd1.setColors(new int[]{hexArray.get(i), hexArray.get(i), hexArray.get(i+1)});
          else
            gd1.setColors(new int[]{hexArray.get(i), hexArray.get(i)});
        } else if (i < hexArray.size()-1){
          if (currentLevel > rangeArray.get(i)) {
            gd1.setColors(new int[]{hexArray.get(i), hexArray.get(i), hexArray.get(i + 1)});
          }else{
            gd1.setColors(new int[]{hexArray.get(i), hexArray.get(i)});
          }
        }else {
          gd1.setColors(new int[]{hexArray.get(i), hexArray.get(i)});
        }
        bar.setBackground(gd1);

        // Empty (greyed out) section calculation
        if (showEmptySection) {
          // First we need to see if we are lower than the current range (If not, then don't include)
          if (currentLevel < rangeArray.get(i)) {
            emptyColours.add(hexArray.get(i));
          }
        }

        // Charging section colour
        if (matchChargeColour) {
          // Check if current range is > rangeArray.get
          if (currentLevel > rangeArray.get(i)) {
            // Then make the answer the next index if we are not the last range array item
            if (i < rangeArray.size() - 1)
              chargingBar.setBackgroundColor(hexArray.get(i + 1));
            else
              chargingBar.setBackgroundColor(hexArray.get(i));
          }
        } else
          chargingBar.setBackgroundColor(chargeBarColor);

        // Text colour
        if (showPercentage) {
          if (textMatchCharge) {

            // Check if current range is > rangeArray.get
            if (currentLevel > rangeArray.get(i)) {
              // Then make the answer the next index if we are not the last range array item
              if (i < rangeArray.size() - 1)
                batteryPercent.setTextColor(hexArray.get(i + 1));
              else
                batteryPercent.setTextColor(hexArray.get(i));
            } else if (currentLevel <= rangeArray.get(0))
              batteryPercent.setTextColor(hexArray.get(0));
          }
          windowManager.updateViewLayout(batteryPercentLin, batteryPercentLin.getLayoutParams());
        }

        // Notification colour
        if (notificationColour) {
          if (currentLevel > rangeArray.get(i)) {
            if (i < rangeArray.size() - 1) {
              currentNotificationColor = hexArray.get(i + 1);
            } else {
              currentNotificationColor = hexArray.get(i);
            }
          } else if (currentLevel <= rangeArray.get(0)) {
            currentNotificationColor = hexArray.get(0);
          }
        }
      }
      // Empty section colouring based on greater than values from above
      if (showEmptySection){
        // Left and right starts have a single empty pane, drawn in the fill direction.
        GradientDrawable gd1 = new GradientDrawable();
        if (startPosition == 2)
          gd1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        else if (startPosition == 1)
          gd1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        else
          gd1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);


        int[] colors;
        if (emptyColours.size() > 1) {
          colors = new int[emptyColours.size()];
          for (int i = 0; i < emptyColours.size(); i++) {
            colors[i] = emptyColours.get(i);
          }
        }else{
          colors = new int[2];
          if (emptyColours.size() > 0) {
            colors[0] = emptyColours.get(0);
            colors[1] = emptyColours.get(0);
          }
        }
        if (colors.length > 1) {
          gd1.setColors(colors);
          empty.setBackground(gd1);
        }else{
          // if its 0 or 1
          empty.setBackgroundColor(hexArray.get(hexArray.size() - 1));
        }
        empty.setAlpha(0.3f);
      }
    }

  }

  /**
   *
   * Colour the fixed four-pane layout from the caps and the four colours.
   */
  private void updateBarColor(){
    // Colours the four fixed panes, charged to charged4, by the caps: above mCap3 colour 4, up to
    // mCap3 colour 3, up to mCap2 colour 2, and at or below mCap1 colour 1. With the default caps
    // of 25, 50 and 75, a level of 60 uses colour 3, and so does a level of exactly 75. The caps
    // are expected to ascend. Without the fixed panes, which the multi-range layout does not
    // build, there is nothing to colour.
    if (charged == null)
      return;
    // GradientDrawable's default orientation is top to bottom; horizontal directions are set only
    // when gradients are on, and gd2 then serves the empty section.
    GradientDrawable gd = new GradientDrawable();
    GradientDrawable gd2 = new GradientDrawable();
    if (showGradient) {
      if (startPosition == 2) {
        gd.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        gd2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
      }else if (startPosition == 1) {
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
      } else {
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
      }
    }

    // The four branches test the level against the caps from the top down; each then colours by
    // mode: gradient, segments, or one flat colour.
    if(currentLevel > mCap3) {
      // Above the third cap
      if (showGradient){
        // Color the gradient
        if (startPosition == 2 ) {
          // Each pane blends into the next colour and the top pane is flat; the last gd built, a
          // flat colour 4, is what a matched charge pane receives.
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color1, color2});
          charged.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color2, color3});
          charged2.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color3, color4});
          charged3.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color4, color4});
          charged4.setBackground(gd);
          if(matchChargeColour){
            chargingBar.setBackground(gd);
          } else{
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }else if (startPosition == 1 ) {
          // A centre start uses the one pane with a mirrored stop list, lowest colour in the
          // middle.
          int[] tempArray = new int[8];
          tempArray[0] = color4;
          tempArray[1] = color3;
          tempArray[2] = color2;
          tempArray[3] = color1;
          tempArray[4] = color1;
          tempArray[5] = color2;
          tempArray[6] = color3;
          tempArray[7] = color4;
          gd.setColors(tempArray);
          charged.setBackground(gd);
          if(matchChargeColour){
            chargingBar.setBackground(gd);
            chargingBarLeft.setBackground(gd);
          } else{
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
        }else {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color1, color2});
          charged.setBackground(gd);

          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color2, color3});
          charged2.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color3, color4});
          charged3.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color4, color4});
          charged4.setBackground(gd);

          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }
        // The empty section shows the colours not yet reached; above the third cap, that is colour
        // 4 alone.
        if (showEmptySection) {
          if (startPosition != 1) {
            gd2.setColors(new int[]{color4, color4});
            empty.setBackground(gd2);
            empty.setAlpha(0.3f);
          }else {
            if (emptyLeft != null) {
              GradientDrawable gd3 = new GradientDrawable();
              gd3.setColors(new int[]{color4, color4});
              gd3.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
              emptyLeft.setBackground(gd3);
              emptyLeft.setAlpha(0.3f);
            }
            gd2.setColors(new int[]{color4, color4});
            empty.setBackground(gd2);
            empty.setAlpha(0.3f);

          }
        }
      } else if (showSegments){
        // Color the segments
        if (startPosition == 1 ){
          // In segment mode for a centre start, only charged and the right charge pane change;
          // chargingBarLeft keeps its colour.
          charged.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color4);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color4);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color4);
              emptyLeft.setAlpha(0.3f);
            }
          }
        }else {
          // Segment mode outside a centre start keeps all four pane colours; only the charge and
          // empty panes follow the band.
          charged.setBackgroundColor(color1);
          charged2.setBackgroundColor(color2);
          charged3.setBackgroundColor(color3);
          charged4.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color4);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection){
            empty.setBackgroundColor(color4);
            empty.setAlpha(0.3f);
          }
        }
      } else {
        // Use default colors
        if (startPosition == 1 ){
          charged.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color4);
            chargingBarLeft.setBackgroundColor(color4);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color4);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color4);
              emptyLeft.setAlpha(0.3f);
            }
          }
        }else {
          // Flat mode paints all four panes in the band's colour.
          charged.setBackgroundColor(color4);
          charged2.setBackgroundColor(color4);
          charged3.setBackgroundColor(color4);
          charged4.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color4);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color4);
            empty.setAlpha(0.3f);
          }
        }
      }
    }else if((currentLevel > mCap2) && (currentLevel <= mCap3)) {
      // Between the second and third cap
      if (showGradient){
        // Three panes are coloured here; the fourth keeps whatever background it had.
        if (startPosition == 2) {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color1, color2});
          charged.setBackground(gd);

          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color2, color3});
          charged2.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color3, color3});
          charged3.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }else if (startPosition == 1) {
          int[] tempArray = new int[6];
          tempArray[0] = color3;
          tempArray[1] = color2;
          tempArray[2] = color1;
          tempArray[3] = color1;
          tempArray[4] = color2;
          tempArray[5] = color3;
          gd.setColors(tempArray);
          charged.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
            chargingBarLeft.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
        } else {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color1, color2});
          charged.setBackground(gd);

          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color2, color3});
          charged2.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color3, color3});
          charged3.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }
        // Between the second and third caps, the empty section blends from colour 3 to colour 4;
        // the centre start's left pane gets the reverse, so both sides run the same way outward.
        if (showEmptySection) {
          if (startPosition == 1){
            gd2.setColors(new int[]{color3, color4});
          }else {
            gd2.setColors(new int[]{color3, color4});
          }
          empty.setBackground(gd2);
          empty.setAlpha(0.3f);
          if (startPosition == 1 && emptyLeft != null){
            GradientDrawable gd3 = new GradientDrawable();
            gd3.setColors(new int[]{color4, color3});
            gd3.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            emptyLeft.setBackground(gd3);
            emptyLeft.setAlpha(0.3f);
          }
        }
      }else if (showSegments) {
        if (startPosition == 1) {
          charged.setBackgroundColor(color3);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color3);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color3);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color3);
              emptyLeft.setAlpha(0.3f);
            }
          }
        } else {
          charged.setBackgroundColor(color1);
          charged2.setBackgroundColor(color2);
          charged3.setBackgroundColor(color3);
          charged4.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color3);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection){
            empty.setBackgroundColor(color3);
            empty.setAlpha(0.3f);
          }
        }
      }else{
        if (startPosition == 1) {
          charged.setBackgroundColor(color3);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color3);
            chargingBarLeft.setBackgroundColor(color3);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color3);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color3);
              emptyLeft.setAlpha(0.3f);
            }
          }
        } else {
          charged.setBackgroundColor(color3);
          charged2.setBackgroundColor(color3);
          charged3.setBackgroundColor(color3);
          charged4.setBackgroundColor(color3);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color3);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection){
            empty.setBackgroundColor(color3);
            empty.setAlpha(0.3f);
          }
        }
      }
    }else if((currentLevel > mCap1) && (currentLevel <= mCap2)) {
      // Between the first and second cap
      if (showGradient){
        if (startPosition == 2) {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color1, color2});
          charged.setBackground(gd);
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color2, color2});
          charged2.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }else if (startPosition == 1) {
          int[] tempArray = new int[4];
          tempArray[0] = color2;
          tempArray[1] = color1;
          tempArray[2] = color1;
          tempArray[3] = color2;
          gd.setColors(tempArray);
          charged.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
            chargingBarLeft.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
        } else {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color1, color2});
          charged.setBackground(gd);

          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color2, color2});
          charged2.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }
        // Between the first and second caps, the unreached colours 2, 3 and 4 fill the empty
        // section.
        if (showEmptySection) {
          if (startPosition == 1){
            gd2.setColors(new int[]{color2, color3, color4});
          }else {
            gd2.setColors(new int[]{color2, color3, color4});
          }
          empty.setBackground(gd2);
          empty.setAlpha(0.3f);
          if (startPosition == 1 && emptyLeft != null){
            GradientDrawable gd3 = new GradientDrawable();
            gd3.setColors(new int[]{color4, color3, color2});
            gd3.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            emptyLeft.setBackground(gd3);
            emptyLeft.setAlpha(0.3f);
          }
        }
      }else if (showSegments) {
        if (startPosition == 1) {
          charged.setBackgroundColor(color2);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color2);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color2);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color2);
              emptyLeft.setAlpha(0.3f);
            }
          }
        } else {
          charged.setBackgroundColor(color1);
          charged2.setBackgroundColor(color2);
          charged3.setBackgroundColor(color3);
          charged4.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color2);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color2);
            empty.setAlpha(0.3f);
          }
        }
      }else{
        if (startPosition == 1) {
          charged.setBackgroundColor(color2);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color2);
            chargingBarLeft.setBackgroundColor(color2);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color2);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color2);
              emptyLeft.setAlpha(0.3f);
            }
          }
        } else {
          charged.setBackgroundColor(color2);
          charged2.setBackgroundColor(color2);
          charged3.setBackgroundColor(color2);
          charged4.setBackgroundColor(color2);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color2);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color2);
            empty.setAlpha(0.3f);
          }
        }
      }
    }else {
      // At or below the first cap
      if (showGradient){
        if (startPosition == 2) {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.RIGHT_LEFT,
                  new int[]{color1, color1});
          charged.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }else if (startPosition == 1) {
          int[] tempArray = new int[2];
          tempArray[0] = color1;
          tempArray[1] = color1;
          gd.setColors(tempArray);
          charged.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
            chargingBarLeft.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
        } else {
          gd = new GradientDrawable(
                  GradientDrawable.Orientation.LEFT_RIGHT,
                  new int[]{color1, color1});
          charged.setBackground(gd);
          if (matchChargeColour) {
            chargingBar.setBackground(gd);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
        }
        if (showEmptySection) {
          // At or below the first cap all four colours remain; in a centre start the right pane
          // lists them high to low and the left pane low to high, mirrors of each other.
          if (startPosition == 1){
            gd2.setColors(new int[]{color4, color3, color2, color1});
          }else {
            gd2.setColors(new int[]{color1, color2, color3, color4});
          }
          empty.setBackground(gd2);
          empty.setAlpha(0.3f);
          if (startPosition == 1 && emptyLeft != null){
            GradientDrawable gd3 = new GradientDrawable();
            gd3.setColors(new int[]{color1, color2, color3, color4});
            gd3.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            emptyLeft.setBackground(gd3);
            emptyLeft.setAlpha(0.3f);
          }
        }
      }else if (showSegments) {
        if (startPosition == 1) {
          charged.setBackgroundColor(color1);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color1);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color1);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color1);
              emptyLeft.setAlpha(0.3f);
            }
          }
        } else {
          charged.setBackgroundColor(color1);
          charged2.setBackgroundColor(color2);
          charged3.setBackgroundColor(color3);
          charged4.setBackgroundColor(color4);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color1);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color1);
            empty.setAlpha(0.3f);
          }
        }
      }else{
        if (startPosition == 1) {
          charged.setBackgroundColor(color1);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color1);
            chargingBarLeft.setBackgroundColor(color1);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
            chargingBarLeft.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color1);
            empty.setAlpha(0.3f);
            if (emptyLeft != null) {
              emptyLeft.setBackgroundColor(color1);
              emptyLeft.setAlpha(0.3f);
            }
          }
        } else {
          charged.setBackgroundColor(color1);
          charged2.setBackgroundColor(color1);
          charged3.setBackgroundColor(color1);
          charged4.setBackgroundColor(color1);
          if (matchChargeColour) {
            chargingBar.setBackgroundColor(color1);
          } else {
            chargingBar.setBackgroundColor(chargeBarColor);
          }
          if (showEmptySection) {
            empty.setBackgroundColor(color1);
            empty.setAlpha(0.3f);
          }
        }
      }
    }
  }

  /**
   * False until showForegroundNotification first calls startForeground; the blank foreground
   * notification from onCreate does not set it.
   */
  private boolean notificationShowing = false;
  /**
   * Built on the first showForegroundNotification call and reused, so updateForegroundNotification
   * changes only the icon and keeps the last title and text. It is non-null whenever
   * notificationShowing is true.
   */
  private Notification.Builder builder = null;

  /**
   * Check if we are at full screen, then hide the battery bar when displaying
   */
  private void checkForFullscreen(){
    // Installs, once, a system-UI visibility listener on the bar window that hides the bar and
    // percentage for the fullscreen flag values and shows them otherwise; unlike the probe's
    // listener, it ignores minimize.
    if (floatyView!=null && !visibilityChangeListener) {
      floatyView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
          // The same exact flag values as in the probe's listener count as fullscreen.
          if ((visibility == View.SYSTEM_UI_FLAG_FULLSCREEN)
                  || (visibility == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
                  || (visibility == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE))
                  || (visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE)) {
            // Make overlay invisible.
            if (floatyView != null) {
              floatyView.setVisibility(LinearLayout.GONE);
              if (showPercentage) {
                if (batteryPercentLin != null)
                  batteryPercentLin.setVisibility(LinearLayout.GONE);
              }
            }
          } else {
            // Make overlay visible.
            if (floatyView!=null) {
              floatyView.setVisibility(LinearLayout.VISIBLE);
              if (showPercentage) {
                if (batteryPercentLin != null)
                  batteryPercentLin.setVisibility(LinearLayout.VISIBLE);
              }
            }
          }
        }
      });
      visibilityChangeListener = true;
    }
  }

  /**
   * Width of the default display in pixels, used as the slide's starting offset so a pane starts
   * fully off-screen to the right.
   */
  private int getDisplayWidth(){
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }

  /**
   * Previews the chosen slide on one charge pane: shows it, slides it in over 3 s and hides it at
   * the end unless a charger is attached. With value 0 nothing slides, and the pane is hidden at
   * once unless charging.
   */
  private void showAnimation(View view){
    ObjectAnimator anim;
    // A right start, and the left pane of a centre start, slide in from the left by the empty
    // pane's current width, e.g. 300 pixels; the others start a full display width to the right.
    if (startPosition == 2)
      anim = ObjectAnimator.ofFloat(view, "translationX", -empty.getWidth(), 0f);
    else if (startPosition == 1){
      if (view.equals(chargingBarLeft)) {
        anim = ObjectAnimator.ofFloat(view, "translationX", -empty.getWidth(), 0f);
      }else{
        anim = ObjectAnimator.ofFloat(view, "translationX", getDisplayWidth(), 0f);
      }
    }
    else
      anim = ObjectAnimator.ofFloat(view, "translationX", getDisplayWidth(), 0f);
    // Set before starting, so a broadcast during the preview does not start the blink on the same
    // pane.
    showingAnimation = true;
    view.clearAnimation();
    // Clears the view animation and any view.animate() animation, so only this slide moves the
    // pane.
    if (canCancelAnimation()){
      view.animate().cancel();
    }
    view.setVisibility(View.VISIBLE);

    // Switch to choose interpolator
    switch (animationNumber) {
      // Values outside 1 to 11 set no interpolator, leaving the animator's default.
      case 1: //Accelerate and Decelerate
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        break;
      case 2: //Accelerate
        anim.setInterpolator(new AccelerateInterpolator());
        break;
      case 3: //Anticipate
        anim.setInterpolator(new AnticipateInterpolator());
        break;
      case 4: //AnticipateOvershoot
        anim.setInterpolator(new AnticipateOvershootInterpolator());
        break;
      case 5: //Bounce
        anim.setInterpolator(new BounceInterpolator());
        break;
      case 6: //Decelerate
        anim.setInterpolator(new DecelerateInterpolator());
        break;
      case 7: //FastOutLinearIn
        anim.setInterpolator(new FastOutLinearInInterpolator());
        break;
      case 8: //FastOutSlowIn
        anim.setInterpolator(new FastOutSlowInInterpolator());
        break;
      case 9: //Linear
        anim.setInterpolator(new LinearInterpolator());
        break;
      case 10://LinearOutSlowIn
        anim.setInterpolator(new LinearOutSlowInInterpolator());
        break;
      case 11://Overshoot
        anim.setInterpolator(new OvershootInterpolator());
        break;
    }
    // 0 means no slide: the animator is built but never started, so the preview ends at once.
    if (animationNumber > 0) {
      // A fixed 3-second slide with no start delay, unlike the charging slide.
      anim.setDuration(3000);
      anim.start();
    } else {
      if (!chargingNow)
        view.setVisibility(View.GONE);
      showingAnimation = false;
    }

    // Added after start(); the end callback still fires when the 3-second run finishes, while the
    // start callback is empty. For value 0 the animator never starts, so these callbacks never
    // run.
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!chargingNow)
          view.setVisibility(View.GONE);
        showingAnimation = false;
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }

    });
  }

  public static boolean canCancelAnimation() {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  /**
   * Shared blink pair: each one's end listener starts the other while chargingNow holds, so panes
   * alternate between full and half opacity, one cycle taking 500 + 500 + 500 + 750 = 2250 ms. The
   * listeners read these fields when they fire, so whichever method assigned them last decides
   * what the next step runs.
   */
  private Animation animation1,animation2;

  /**
   * Marks a charging step: slides the pane in over 3 s after a 500 ms delay, then at the end
   * starts the repeating blink unless a preview is running. With value 0 the slide is skipped and
   * the blink starts at once, if charging.
   */
  private void doBounceAnimation(View view){
    ObjectAnimator anim;
    if (startPosition == 2)
      anim = ObjectAnimator.ofFloat(view, "translationX", -empty.getWidth(), 0f);
    else if (startPosition == 1){
      if (view.equals(chargingBarLeft)) {
        anim = ObjectAnimator.ofFloat(view, "translationX", -empty.getWidth(), 0f);
      }else{
        anim = ObjectAnimator.ofFloat(view, "translationX", getDisplayWidth(), 0f);
      }
    }
    else
      anim = ObjectAnimator.ofFloat(view, "translationX", getDisplayWidth(), 0f);
    // Switch to choose interpolator
    switch (animationNumber) {
      case 1: //Accelerate and Decelerate
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        break;
      case 2: //Accelerate
        anim.setInterpolator(new AccelerateInterpolator());
        break;
      case 3: //Anticipate
        anim.setInterpolator(new AnticipateInterpolator());
        break;
      case 4: //AnticipateOvershoot
        anim.setInterpolator(new AnticipateOvershootInterpolator());
        break;
      case 5: //Bounce
        anim.setInterpolator(new BounceInterpolator());
        break;
      case 6: //Decelerate
        anim.setInterpolator(new DecelerateInterpolator());
        break;
      case 7: //FastOutLinearIn
        anim.setInterpolator(new FastOutLinearInInterpolator());
        break;
      case 8: //FastOutSlowIn
        anim.setInterpolator(new FastOutSlowInInterpolator());
        break;
      case 9: //Linear
        anim.setInterpolator(new LinearInterpolator());
        break;
      case 10://LinearOutSlowIn
        anim.setInterpolator(new LinearOutSlowInInterpolator());
        break;
      case 11://Overshoot
        anim.setInterpolator(new OvershootInterpolator());
        break;
    }
    if (animationNumber > 0){
      anim.setStartDelay(500);
      anim.setDuration(3000);
      anim.start();
    } else {
      // The blink pair is rebuilt here and replaces the shared fields.
      if (!showingAnimation) {
        animation1 = new AlphaAnimation(1.0f, 0.5f);
        animation1.setDuration(500); //You can manage the blinking time with this parameter
        animation1.setStartOffset(500);
        animation1.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            if (chargingNow) {
              chargingBar.startAnimation(animation2);
              if (chargingBarLeft != null) {
                chargingBarLeft.startAnimation(animation2);
              }
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });

        animation2 = new AlphaAnimation(0.5f, 1.0f);
        animation2.setDuration(750); //You can manage the blinking time with this parameter
        animation2.setStartOffset(500);
        animation2.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            if (chargingNow) {
              chargingBar.startAnimation(animation1);
              if (chargingBarLeft != null) {
                chargingBarLeft.startAnimation(animation1);
              }
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });

        // Charge panes are created GONE, so they are shown before blinking; both panes start on
        // the same animation instance, so they blink in step.
        if (chargingNow) {
          chargingBar.setVisibility(View.VISIBLE);
          chargingBar.startAnimation(animation1);
          if (chargingBarLeft != null) {
            chargingBarLeft.setVisibility(View.VISIBLE);
            chargingBarLeft.startAnimation(animation1);
          }
        }
      }
    }

    // For value 0 the animator was never started, so these callbacks do not run.
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        // Add the bar to the view
          chargingBar.setVisibility(View.VISIBLE);
            if (chargingBarLeft != null) {
              chargingBarLeft.setVisibility(View.VISIBLE);
            }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
          // Same blink set-up as the no-slide path, run once the slide ends.
          if (!showingAnimation) {
            animation1 = new AlphaAnimation(1.0f, 0.5f);
            animation1.setDuration(500); //You can manage the blinking time with this parameter
            animation1.setStartOffset(500);
            animation1.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {
                if (chargingNow) {
                  chargingBar.startAnimation(animation2);
                  if (chargingBarLeft != null) {
                    chargingBarLeft.startAnimation(animation2);
                  }
                }
              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });

            animation2 = new AlphaAnimation(0.5f, 1.0f);
            animation2.setDuration(750); //You can manage the blinking time with this parameter
            animation2.setStartOffset(500);
            animation2.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {
                if (chargingNow) {
                  chargingBar.startAnimation(animation1);
                  if (chargingBarLeft != null) {
                    chargingBarLeft.startAnimation(animation1);
                  }
                }
              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });

            if (chargingNow) {
              chargingBar.startAnimation(animation1);
              if (chargingBarLeft != null) {
                chargingBarLeft.startAnimation(animation1);
              }
            }
          }
      }

      // A cancelled slide hides the charge panes.
      @Override
      public void onAnimationCancel(Animator animation) {
        chargingBar.setVisibility(View.GONE);
        if (chargingBarLeft != null) {
          chargingBarLeft.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }

    });
  }

  /**
   * Full-charge blink on the band panes tagged 0 to n-1, alternating between full and half opacity
   * while charging. For a centre start no pane is started here.
   */
  public void doFadeAnimation(final View view){
    // Blink the charged panes
    animation1 = new AlphaAnimation(1.0f, 0.5f);
    animation1.setDuration(500); //You can manage the blinking time with this parameter
    animation1.setStartOffset(500);
    animation1.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if(chargingNow) {
          if (startPosition == 1) {
            if (charged != null)
              charged.startAnimation(animation2);
          } else {
            for (int i = 0; i < rangeArray.size(); i++) {
              if (floatyView != null)
                floatyView.findViewWithTag(i).startAnimation(animation2);
            }
          }
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    animation2 = new AlphaAnimation(0.5f, 1.0f);
    animation2.setDuration(750); //You can manage the blinking time with this parameter
    animation2.setStartOffset(500);
    animation2.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Second half of the cycle for left and right starts; the chain ends once charging stops.
        if (chargingNow && startPosition!=1) {
          for (int i = 0; i < rangeArray.size(); i++) {
            if (floatyView != null)
              floatyView.findViewWithTag(i).startAnimation(animation1);
          }
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    // Starting one animation instance on every pane keeps them blinking in step.
    if (startPosition != 1) {
      for (int i = 0; i < rangeArray.size(); i++) {
        floatyView.findViewWithTag(i).startAnimation(animation1);
      }
    }

  }

  /**
   * Dispatches on the changed key, compared against string resources. Some branches relayout or
   * recolour at once; others only store the value, which takes effect at its next use, such as the
   * next level change or the next sweep tick.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      if (key.equals(getResources().getString(R.string.pref_thick))) {
          // Thickness 15 is used if the key was removed.
          int thickness = prefs.getInt(key, 15);
          int verticalOffset = prefs.getInt(getResources().getString(R.string.pref_vertoffset), 0);

          if (floatyView != null) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                  // A fresh params object replaces the window's layout and adds
                  // FLAG_SHOW_WHEN_LOCKED; in status-bar mode y stays 0.
                  WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness, TYPE_APPLICATION_OVERLAY,
                          FLAG_NOT_FOCUSABLE
                                  | FLAG_NOT_TOUCHABLE
                                  | FLAG_LAYOUT_IN_SCREEN
                                  | FLAG_SHOW_WHEN_LOCKED,
                          PixelFormat.TRANSLUCENT);
                  // Use resource with top left listed as GRAVITY_START
                  params.gravity = Gravity.START | Gravity.TOP;
                  params.x = 0;
                  if (statusBar)
                      params.y = 0;
                  else
                      params.y = verticalOffset;
                  windowManager.updateViewLayout(floatyView, params);
              }else {
                  WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness, TYPE_SYSTEM_OVERLAY,
                          FLAG_NOT_FOCUSABLE
                                  | FLAG_NOT_TOUCHABLE
                                  | FLAG_LAYOUT_IN_SCREEN
                                  | FLAG_SHOW_WHEN_LOCKED,
                          PixelFormat.TRANSLUCENT);
                  // Use resource with top left listed as GRAVITY_START
                  params.gravity = Gravity.START | Gravity.TOP;
                  params.x = 0;
                  if (statusBar)
                      params.y = 0;
                  else
                      params.y = verticalOffset;
                  windowManager.updateViewLayout(floatyView, params);
              }

              // Move percentage window if we have it
              if (showPercentage) {
                  if (!percentBelowBar) {
                      if (batteryPercentLin != null) {
                          WindowManager.LayoutParams params1 = (WindowManager.LayoutParams) batteryPercentLin.getLayoutParams();
                          // Keeps the text window right under the bar: thickness 12 with offset 30
                          // puts it at y 42.
                          params1.y = thickness + verticalOffset;
                          windowManager.updateViewLayout(batteryPercentLin, params1);
                      }
                  }
              }
              Log.v(TAG, "Thickness changed to: "+thickness);
          }
      } else if (key.equals(getResources().getString(R.string.pref_percentage_1))){
          // Colour for up to 1st Threshold
          if (floatyView != null) {
              // The colour field and the pane are updated only while the level lies in this
              // colour's band; the pane exists only in the fixed four-pane layout.
              if (currentLevel <= mCap1) {
                  color1 = prefs.getInt(key, getResources().getColor(R.color.default_red));
                  if (charged != null)
                      charged.setBackgroundColor(color1);
              }
          }
      } else if (key.equals(getResources().getString(R.string.pref_percentage_2))){
          // Colour for up to 2nd Threshold
          if (floatyView != null) {
              // With the strict bounds here, a level exactly on cap2 or cap3 updates no colour;
              // with the default caps, levels 50 and 75 match none of the four branches.
              if (currentLevel > mCap1 && currentLevel < mCap2) {
                  color2 = prefs.getInt(key, getResources().getColor(R.color.default_orange));
                  if (charged != null)
                      charged.setBackgroundColor(color2);
              }
          }
      } else if (key.equals(getResources().getString(R.string.pref_percentage_3))){
          // Colour for up to 3rd Threshold
          if (floatyView != null) {
              if (currentLevel > mCap2 && currentLevel < mCap3) {
                  color3 = prefs.getInt(key, getResources().getColor(R.color.default_blue));
                  if (charged != null)
                      charged.setBackgroundColor(color3);
              }
          }
      } else if (key.equals(getResources().getString(R.string.pref_percentage_4))){
          // Colour for above the 3rd Threshold
          if (floatyView != null) {
              if (currentLevel > mCap3) {
                  color4 = prefs.getInt(key, getResources().getColor(R.color.default_green));
                  if (charged != null)
                      charged.setBackgroundColor(color4);
              }
          }
      } else if (key.equals(getResources().getString(R.string.pref_auto_hide))) {
          // Auto hide on full screen change
          // false = don't auto hide, true = autohide on
          autoHide = prefs.getBoolean(getResources().getString(R.string.pref_auto_hide), true);
          if (autoHide) {
              checkForFullscreen();
          } else {
              // Stop checking for fullscreen
              if (floatyView!=null)
                  floatyView.setOnSystemUiVisibilityChangeListener(null);
              // Clearing the flag lets checkForFullscreen install the listener again if auto-hide
              // is turned back on.
              visibilityChangeListener = false;
          }
      } else if (key.equals(getResources().getString(R.string.pref_hide_lockscreen))){
          hideLockscreen = prefs.getBoolean(getResources().getString(R.string.pref_hide_lockscreen), false);
      } else if (key.equals(getResources().getString(R.string.pref_charging_animation))){
          // Runs the new animation once on the charge pane(s) as a preview.
          animationNumber = prefs.getInt(getResources().getString(R.string.pref_charging_animation), 0);
          // Preview the chosen animation
          showAnimation(chargingBar);
          if (chargingBarLeft!=null)
              showAnimation(chargingBarLeft);
      } else if ( (key.equals(getResources().getString(R.string.pref_cap1))) ||
              (key.equals(getResources().getString(R.string.pref_cap2))) ||
              (key.equals(getResources().getString(R.string.pref_cap3))) ) {
          if (floatyView != null) {
              // All three caps are reread, whichever one changed, before the four-pane recolour.
              mCap1 = prefs.getInt(getResources().getString(R.string.pref_cap1), 25);
              mCap2 = prefs.getInt(getResources().getString(R.string.pref_cap2), 50);
              mCap3 = prefs.getInt(getResources().getString(R.string.pref_cap3), 75);

              // Update bar colours
              updateBarColor();
          }
      } else if (key.equals(getResources().getString(R.string.pref_empty_section))) {
          // Turning it off clears the empty panes' colour now; turning it on only sets the flag,
          // and the tint returns at the next recolour on a level change.
          showEmptySection = prefs.getBoolean(getString(R.string.pref_empty_section), false);
          if (!showEmptySection) {
              if (empty != null) {
                  empty.setBackgroundColor(getResources().getColor(android.R.color.transparent));
              }
              if (emptyLeft != null) {
                  emptyLeft.setBackgroundColor(getResources().getColor(android.R.color.transparent));
              }
          }
      } else if (key.equals(getResources().getString(R.string.pref_gradient))){
          // Stored only; the colouring mode switches at the next level change, when
          // updateBarColorMulti runs.
          showGradient = prefs.getBoolean(getResources().getString(R.string.pref_gradient), false);
      } else if (key.equals(getResources().getString(R.string.pref_start_position))){
          // Stored only; the panes and their order were built for the start position read at
          // creation.
          startPosition = prefs.getInt(getResources().getString(R.string.pref_start_position), 0); // 0 - Left , 1 - Center, 2 - Right
      } else if (key.equals(getResources().getString(R.string.pref_segments))){
          showSegments = prefs.getBoolean(getResources().getString(R.string.pref_segments), false);
      }else if (key.equals(getResources().getString(R.string.pref_smooth_charge))){
          smoothCharge = prefs.getBoolean(getResources().getString(R.string.pref_smooth_charge), false);
          // Clearing the flag lets a running sweep finish its cycle and stop; later charging
          // events then use the slide and blink.
          if (smoothChargeAnimating)
              smoothChargeAnimating = false;
      } else if (key.equals(getResources().getString(R.string.pref_chargebar_color))){
          // Stored and applied only once the charge pane exists.
          if (chargingBar != null) {
              chargeBarColor = prefs.getInt(key, getResources().getColor(R.color.colorAccent));
              chargingBar.setBackgroundColor(chargeBarColor);
              if (chargingBarLeft != null) {
                  chargingBarLeft.setBackgroundColor(chargeBarColor);
              }
          }
      } else if (key.equals(getResources().getString(R.string.pref_chargebar_speed))){
          // Read at the next sweep tick.
          chargebarSpeed = prefs.getInt(getResources().getString(R.string.pref_chargebar_speed), 5);
      } else if (key.equals(getResources().getString(R.string.pref_chargebar_match_colour))){
          matchChargeColour = prefs.getBoolean(getResources().getString(R.string.pref_chargebar_match_colour), false);
      } else if (key.equals(getResources().getString(R.string.pref_statusbar))){
          statusBar = prefs.getBoolean(getResources().getString(R.string.pref_statusbar), false);
          // Turning it off removes pending fullscreen polls; later relayouts read the new value
          // for y.
          if (!statusBar)
              fullscreenHandler.removeCallbacks(fullscreenRunnable,null);
      } else if (key.equals(getResources().getString(R.string.pref_minimize))){
          // Read at the next fullscreen change or battery broadcast.
          minimize = prefs.getBoolean(getResources().getString(R.string.pref_minimize), false);
      } else if (key.equals(getResources().getString(R.string.pref_percentage_thickness))) {
          // Text size of the percentage
          int thickness = prefs.getInt(key, 5);
          // Applied directly in scaled pixels when the text view exists; default 5 if the key was
          // removed.
          if (batteryPercent != null)
              batteryPercent.setTextSize(thickness);
          Log.v(TAG, "Thickness changed to: "+thickness);
      } else if (key.equals(getResources().getString(R.string.pref_show_percentage))) {
          // The percentage window is made only when the service starts, so without it the
          // percentage stays off until the next start.
          showPercentage = prefs.getBoolean(getResources().getString(R.string.pref_show_percentage), false) && batteryPercentLin != null;
      } else if (key.equals(getResources().getString(R.string.pref_percentage_position))) {
          // Stored only; the window's gravity was set at creation.
          percentagePosition = prefs.getInt(getResources().getString(R.string.pref_percentage_position), 2); // 0 = left, 1 = center, 2 = right
      } else if (key.equals(getResources().getString(R.string.pref_percentage_color))) {
          percentageColor = prefs.getInt(getResources().getString(R.string.pref_percentage_color), android.R.color.white);
      } else if (key.equals(getResources().getString(R.string.pref_percentage_match_color))) {
          // Read at the next recolour.
          textMatchCharge = prefs.getBoolean(getResources().getString(R.string.pref_percentage_match_color), false);
      } else if (key.equals(getResources().getString(R.string.pref_percentage_below_bar))) {
          // Read by later thickness and offset changes to decide whether the text window follows
          // the bar.
          percentBelowBar = prefs.getBoolean(getResources().getString(R.string.pref_percentage_below_bar), true);
      } else if (key.equals(getResources().getString(R.string.pref_vertoffset))) {
          // Vertical offset of the bar
          int verticalPosition = prefs.getInt(key, 15);
          // Same rebuild as for thickness, with the offset as the value that changes; in
          // status-bar mode the bar stays at y 0 whatever the emptyColours.
          if (floatyView != null) {
              // The current thickness is reread so the window keeps its height while moving.
              int thickness = prefs.getInt(getResources().getString(R.string.pref_thick), 10);

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                  WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness, TYPE_APPLICATION_OVERLAY,
                          FLAG_NOT_FOCUSABLE
                                  | FLAG_NOT_TOUCHABLE
                                  | FLAG_LAYOUT_IN_SCREEN
                                  | FLAG_SHOW_WHEN_LOCKED,
                          PixelFormat.TRANSLUCENT);
                  // Use resource with top left listed as GRAVITY_START
                  params.gravity = Gravity.START | Gravity.TOP;
                  params.x = 0;
                  if (statusBar)
                      params.y = 0;
                  else
                      params.y = verticalPosition;
                  windowManager.updateViewLayout(floatyView, params);
              }else {
                  WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness, TYPE_SYSTEM_OVERLAY,
                          FLAG_NOT_FOCUSABLE
                                  | FLAG_NOT_TOUCHABLE
                                  | FLAG_LAYOUT_IN_SCREEN
                                  | FLAG_SHOW_WHEN_LOCKED,
                          PixelFormat.TRANSLUCENT);
                  // Use resource with top left listed as GRAVITY_START
                  params.gravity = Gravity.START | Gravity.TOP;
                  params.x = 0;
                  if (statusBar)
                      params.y = 0;
                  else
                      params.y = verticalPosition;
                  windowManager.updateViewLayout(floatyView, params);
              }

              // Move percentage window if we have it
              if (showPercentage) {
                  if (!percentBelowBar) {
                      if (batteryPercentLin != null) {
                          WindowManager.LayoutParams params1 = (WindowManager.LayoutParams) batteryPercentLin.getLayoutParams();
                          // The text window follows the bar: thickness 10 and offset 40 give y 50.
                          params1.y = thickness + verticalPosition;
                          windowManager.updateViewLayout(batteryPercentLin, params1);
                      }
                  }
              }
              Log.v(TAG, "Vertical offset changed to: "+thickness);
          }
      }
  }

  /**
   * Looks up the platform's status_bar_height dimension by name and returns it in pixels; returns
   * 0 if the resource is missing, which makes status-bar-mode windows 0 pixels high.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  // A static method to check if the obtained View is full screen of not
  public static boolean isFullscreen(View view) {
    // Requires both x and y to be 0, while the other fullscreen checks here test only y.
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    if (loc[0] == 0 && loc[1] == 0)
      return true;
    else
      return false;
  }

  /**
   * Appends a percent sign to the level text when set.
   */
  private boolean showPercentSymbol;

  /**
   * Builds or updates the single foreground notification: title and text, tap intent, and an icon
   * chosen by the icon options. The first call promotes the service with startForeground; later
   * calls repost through NotificationManager under the same id.
   */
  private void showForegroundNotification(String contentText, String contentTitle, int notificationNumber) {
    // Tapping opens MainActivity the way a launcher would.
    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    if (builder == null)
      builder = new Notification.Builder(getApplicationContext());

    // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0, updating it on each call.
    PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Check if we are set to hide notification icon
    if (hideNotification) {
      // With the icon hidden, a fixed app icon and minimum priority are used, and the level-icon
      // options are skipped.
      builder.setContentTitle(contentTitle)
              .setContentText(contentText)
              .setSmallIcon((R.drawable.ic_stat_batterybar))
              .setWhen(System.currentTimeMillis())
              .setContentIntent(intent)
              .setPriority(Notification.PRIORITY_MIN);
      if (!notificationShowing) {
        startForeground(NOTIFICATION_ID, builder.build());
        notificationShowing = true;
      } else {
        // Get an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
      }
    } else {
      builder.setContentTitle(contentTitle)
              .setContentText(contentText)
              .setWhen(System.currentTimeMillis())
              .setContentIntent(intent)
              .setPriority(Notification.PRIORITY_DEFAULT);
      if (notificationColour) {
        // Check for notification colour
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
          // The icon is a drawable resource per level, chosen by
          // Utility.getCorrectNumberToDisplay; on API 24 and above it is decoded, tinted and set
          // as a bitmap icon.
          Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), Utility.getCorrectNumberToDisplay(notificationNumber));
          // Falls back to colorAccent while no level colour has been chosen.
          if (currentNotificationColor != -1) {
            bitmap = tintImage(bitmap, currentNotificationColor);
          } else {
            bitmap = tintImage(bitmap, getResources().getColor(R.color.colorAccent));
          }

          // The Icon method below is only for >= API 23
          builder.setSmallIcon(Icon.createWithBitmap(bitmap));

          builder.setColor(currentNotificationColor);
          if (notificationLarge)
            builder.setLargeIcon(bitmap);
        }else{
          // Below API 24 the resource is used as is, untinted.
          builder.setSmallIcon(Utility.getCorrectNumberToDisplay(notificationNumber));
        }
      } else {
        builder.setSmallIcon(Utility.getCorrectNumberToDisplay(notificationNumber));
        // Check if we want to show a large icon
        if (notificationLarge) {
          // Must be min API 23 to go further though
          if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Large icon only, tinted black, on API 23 and above; the small icon stays the plain
            // resource.
            Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), Utility.getCorrectNumberToDisplay(notificationNumber));
            bitmap = tintImage(bitmap,getResources().getColor(android.R.color.black));

            // The Icon method below is only for >= API 23
            builder.setLargeIcon(Icon.createWithBitmap(bitmap));
          }
        }
      }
      // First show only: on API 26+ the channel is created at high importance and assigned before
      // startForeground.
      if (!notificationShowing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Powerbar Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            builder.setChannelId(CHANNEL_ID);
          }
        startForeground(NOTIFICATION_ID, builder.build());
        notificationShowing = true;
      } else {
        // Get an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
      }
    }
  }

  /**
   * Refreshes only the icon for the given level, by the same rules as showForegroundNotification,
   * and reposts it through NotificationManager. It is called only after the notification is
   * showing, so builder already exists.
   */
  private void updateForegroundNotification(int notificationNumber){
    if (notificationColour) {
      if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), Utility.getCorrectNumberToDisplay(notificationNumber));
        if (currentNotificationColor != -1) {
          bitmap = tintImage(bitmap, currentNotificationColor);
        } else {
          bitmap = tintImage(bitmap, getResources().getColor(R.color.colorAccent));
        }

        // The Icon method below is only for >= API 23
        builder.setSmallIcon(Icon.createWithBitmap(bitmap));

        builder.setColor(currentNotificationColor);
        if (notificationLarge)
          builder.setLargeIcon(bitmap);
      }else{
        builder.setSmallIcon(Utility.getCorrectNumberToDisplay(notificationNumber));
      }
    } else {
      builder.setSmallIcon(Utility.getCorrectNumberToDisplay(notificationNumber));
      // Check if we want to show a large icon
      if (notificationLarge) {
        // Must be min API 23 to go further though
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
          Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), Utility.getCorrectNumberToDisplay(notificationNumber));
          bitmap = tintImage(bitmap,getResources().getColor(android.R.color.black));

          // The Icon method below is only for >= API 23
          builder.setLargeIcon(Icon.createWithBitmap(bitmap));
        }
      }
    }
    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
  }
  /**
   * Redraws the bitmap into a new ARGB_8888 bitmap of the same size with a SRC_IN colour filter,
   * so every pixel keeps its alpha and takes the tint's colour: the icon's shape is kept and
   * filled with one colour.
   */
  public Bitmap tintImage(Bitmap bitmap, int color) {
    Paint paint = new Paint();
    // With the darker option set, the colour is first passed through Utility.darken with a factor
    // of 0.2.
    int tint = notificationDarker ? Utility.darken(color, 0.2) : color;
    paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
    Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmapResult);
    canvas.drawBitmap(bitmap, 0, 0, paint);
    return bitmapResult;
  }
}
