/*
 * Tests run the bar service and read what the user would see: the overlay windows the shadow
 * window manager holds, the bar's pieces found by tag, and the one posted notification. startBar
 * saves three ranges with colours A, B and C, then builds the service from the start that
 * Utility.launchMainService queues. battery broadcasts a state and idles the looper, so the
 * service's receivers draw it before the asserts run. Range panes are tagged 0, 1, ... and the
 * empty and charge pieces emptyleft/right and chargeleft/right. shown reads a piece's layout
 * weight, so at scale 100 each weight reads as a percentage of one bar half.
 */
package com.welnenix.batterybar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The bar service, its notification, and start on boot and restart after update, run as the
 * app runs them: the service from the intent the app starts, the battery state from broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Opaque ARGB colours, given in order to the ranges that end at 20, 50 and 100.
     */
    private static final int A = 0xFFF44336, B = 0xFF2196F3, C = 0xFF4CAF50;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bar_switchOnDrawsBarFilledToBatteryLevel() {
        put(R.string.pref_range_values, "20, 50, 100", R.string.pref_hex_values, A + ", " + B + ", " + C);
        // Overlay drawing is allowed before the switch is pressed, and the service is then built
        // from the exact intent the switch queued.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.conf_switch_on)).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand gets no flags and start id 1.
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        battery(35, DISCHARGING, 0);

        // At 35% with bounds 20, 50 and 100, pane 0 fills its whole 20, pane 1 fills 15 of its 30
        // and pane 2 nothing. The empty piece takes 100 − 35 = 65, and every pane shows B, the
        // colour of the range that 35 falls in.
        assertEquals(20f, shown(0), 0f);
        assertEquals(15f, shown(1), 0f);
        assertEquals(0f, shown(2), 0f);
        assertEquals(65f, shown("emptyright"), 0f);
        assertEquals(0f, shown("chargeright"), 0f);
        for (int tag = 0; tag < 3; tag++) {
            assertEquals(B, colour(tag));
        }
    }

    @Test
    public void notification_foregroundNotificationShowsLevelStatusAndTemperature() {
        startBar();
        battery(60, DISCHARGING, 0);

        Notification n = notification();
        // The title is the status word, the level and a trailing space. The raw 315 is tenths of a
        // degree, so the text reads 31.5 ℃.
        assertEquals("Discharging 60% ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Battery Temperature: 31.5 \u2103 . Tap to change the bar settings.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the numbered drawable for the level.
        assertEquals(R.drawable.num_60, n.getSmallIcon().getResId());
        // The channel must be registered with the manager as well as named on the notification.
        assertEquals("my_channel_01", n.getChannelId());
        assertNotNull(notificationManager().getNotificationChannel("my_channel_01"));
    }

    @Test
    public void receivers_bootAndUpdateStartTheBarService() throws Exception {
        // Boot starts the service only when pref_activate_on_boot is true.
        put(R.string.pref_activate_on_boot, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertStarted(true);

        // With pref_running true, a replacement of this very package restarts the service.
        put(R.string.pref_running, true);
        packageReplaced(app.getPackageName());
        assertStarted(true);
    }

    @Test
    public void receivers_startNothingUnlessAsked() throws Exception {
        // Boot start is off while running is on, so boot must start nothing, whereas a package
        // replacement depends on the package name and running alone.
        put(R.string.pref_activate_on_boot, false, R.string.pref_running, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertStarted(false);

        // Another package's replacement is ignored even with running true.
        packageReplaced("com.other.app");
        assertStarted(false);

        put(R.string.pref_running, false);
        packageReplaced(app.getPackageName());
        assertStarted(false);
    }

    @Test
    public void rightStart_segmentsKeepRangeColoursAndEmptySectionTakesCurrentRange() {
        startBar(R.string.pref_start_position, 2, R.string.pref_segments, true, R.string.pref_empty_section, true,
                R.string.pref_chargebar_match_colour, true);
        battery(35, DISCHARGING, 0);

        LinearLayout bar = bar();
        // Children from the left are the empty and charge pieces, then panes tagged 0, 1 and 2, so
        // the fill grows leftward from the right edge.
        Object[] order = {"emptyleft", "chargeleft", 0, 1, 2};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], bar.getChildAt(i).getTag());
        }
        // Tags run opposite to the ranges here: pane 2, at the right edge, holds the first range.
        // At 35% that gives weights 20, 15 and 0 for tags 2, 1 and 0.
        assertEquals(20f, shown(2), 0f);
        assertEquals(15f, shown(1), 0f);
        assertEquals(0f, shown(0), 0f);
        assertEquals(65f, shown("emptyleft"), 0f);
        // With segments on, each pane keeps its own range's colour instead of all panes taking B
        // as in the plain bar.
        assertEquals(A, colour(2));
        assertEquals(B, colour(1));
        assertEquals(C, colour(0));
        // The empty piece, at 0.3 alpha, and the charge piece take B, the colour of the range that
        // 35 falls in.
        assertEquals(B, colour("emptyleft"));
        assertEquals(B, colour("chargeleft"));
        assertEquals(0.3f, bar.findViewWithTag("emptyleft").getAlpha(), 0f);

        // At or below the first bound they take the first range's colour.
        battery(5, DISCHARGING, 0);
        assertEquals(A, colour("emptyleft"));
        assertEquals(A, colour("chargeleft"));
    }

    @Test
    public void centreStart_gradientFillsBothHalvesInsideLastRange() {
        startBar(R.string.pref_start_position, 1, R.string.pref_gradient, true);
        battery(70, DISCHARGING, 0);

        // Each half is a full bar mirrored about the centre: 20 from the first range, 30 from the
        // second and 20 of the last range's 50 for 70%. On the left half the tags run outward from
        // the centre as 2, 1, 0.
        float[] weights = {20, 30, 20, 20, 30, 20};
        // Each pane blends from the colour of the range below into its own: A to A for the first
        // range, then A to B, then B to C. The left half draws right to left, so both halves shade
        // outward.
        int[][] colours = {{B, C}, {A, B}, {A, A}, {A, A}, {A, B}, {B, C}};
        for (int tag = 0; tag < 6; tag++) {
            assertEquals("pane " + tag, weights[tag], shown(tag), 0f);
            GradientDrawable g = gradient(tag);
            assertArrayEquals("pane " + tag, colours[tag], g.getColors());
            assertEquals(tag < 3 ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT,
                    g.getOrientation());
        }
        // Each half's empty piece takes 100 − 70 = 30.
        assertEquals(30f, shown("emptyleft"), 0f);
        assertEquals(30f, shown("emptyright"), 0f);
    }

    @Test
    public void leftStart_gradientFadesPassedPanesAndEmptySectionShowsRangesAbove() {
        startBar(R.string.pref_gradient, true, R.string.pref_empty_section, true);
        battery(35, DISCHARGING, 0);

        // At 35% the passed first pane blends A into the current range's B, the current pane is
        // solid B, and the unreached pane holds its own C.
        assertArrayEquals(new int[] {A, A, B}, gradient(0).getColors());
        assertArrayEquals(new int[] {B, B}, gradient(1).getColors());
        assertArrayEquals(new int[] {C, C}, gradient(2).getColors());
        // The faded empty section runs from the current colour B to the last range's C.
        assertArrayEquals(new int[] {B, C}, gradient("emptyright").getColors());
        assertEquals(0.3f, bar().findViewWithTag("emptyright").getAlpha(), 0f);
    }

    @Test
    public void charging_showsBlinkingChargeBarUntilUnplugged() {
        startBar();
        battery(60, DISCHARGING, 0);
        // Choosing no animation previews nothing and leaves the blink on.
        put(R.string.pref_charging_animation, 0);
        assertEquals(View.GONE, bar().findViewWithTag("chargeright").getVisibility());
        // Charging on AC shows the charge piece with an animation attached, and unplugging hides
        // it again.
        battery(60, CHARGING, AC);
        View charge = bar().findViewWithTag("chargeright");
        assertEquals(View.VISIBLE, charge.getVisibility());
        assertNotNull(charge.getAnimation());

        battery(60, DISCHARGING, 0);
        assertEquals(View.GONE, charge.getVisibility());
    }

    @Test
    public void fullCharge_hidesChargeBarAndBlinksPanes() {
        startBar();
        // The full state arrives after a charging state at 99%.
        battery(99, CHARGING, AC);
        battery(100, BatteryManager.BATTERY_STATUS_FULL, AC);

        assertEquals(View.GONE, bar().findViewWithTag("chargeright").getVisibility());
        for (int tag = 0; tag < 3; tag++) {
            assertNotNull("pane " + tag, bar().findViewWithTag(tag).getAnimation());
        }
    }

    @Test
    public void smoothCharge_sweepsChargeBarThroughEmptySectionOnBothCentreHalves() {
        startBar(R.string.pref_smooth_charge, true, R.string.pref_start_position, 1);
        battery(60, DISCHARGING, 0);
        battery(60, CHARGING, AC);
        // Charging splits each half's 40-point empty section into charge 1 and empty 39, the two
        // always summing to 100 − 60.
        for (String side : new String[] {"left", "right"}) {
            assertEquals(1f, shown("charge" + side), 0f);
            assertEquals(39f, shown("empty" + side), 0f);
        }

        // Advancing the looper clock by 100 ms moves the sweep on by one on both halves: right
        // charge 2, left empty 38.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2f, shown("chargeright"), 0f);
        assertEquals(38f, shown("emptyleft"), 0f);

        // Unplugging drops the charge pieces to 0 and gives each empty piece back its full 40.
        battery(60, DISCHARGING, 0);
        for (String side : new String[] {"left", "right"}) {
            assertEquals(0f, shown("charge" + side), 0f);
            assertEquals(40f, shown("empty" + side), 0f);
        }
    }

    @Test
    public void hiding_lockScreenAndFullscreenHideTheBar() {
        startBar(R.string.pref_hide_lockscreen, true);
        battery(60, DISCHARGING, 0);
        LinearLayout bar = bar();

        // Screen off hides the bar and unlocking shows it again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Once hide_lockscreen is turned off live, screen off no longer hides the bar.
        put(R.string.pref_hide_lockscreen, false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The fullscreen system-UI flag hides the bar, and flag 0 shows it again.
        bar.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.GONE, bar.getVisibility());
        bar.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void thicknessChange_resizesBarWindowLive() {
        startBar();
        // The window height is the thickness, 10 when none is saved.
        assertEquals(10, bar().getLayoutParams().height);

        // A vertical-offset change leaves the height alone; only pref_thick resizes the window
        // while it stays added.
        put(R.string.pref_vertoffset, 20);
        assertEquals(10, bar().getLayoutParams().height);

        put(R.string.pref_thick, 30);
        assertEquals(30, bar().getLayoutParams().height);
    }

    @Test
    public void liveChanges_percentageColourCapAndAutoHideKeepTheBarWorking() {
        startBar();
        battery(10, DISCHARGING, 0);

        // The percentage window comes with the next start; till then broadcasts still draw.
        put(R.string.pref_show_percentage, true);
        battery(11, DISCHARGING, 0);
        // Still one window, the bar alone.
        assertEquals(1, windows().size());

        // After the percentage-colour and cap changes, pane 0 still shows A, the colour of the
        // range that 11% falls in.
        put(R.string.pref_percentage_1, 0xFF000000);
        put(R.string.pref_cap1, 30);
        assertEquals(A, colour(0));

        // Turning auto-hide off and on again leaves fullscreen hiding working.
        put(R.string.pref_auto_hide, false);
        put(R.string.pref_auto_hide, true);
        bar().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.GONE, bar().getVisibility());
    }

    @Test
    public void percentageWindow_showsLevelInChosenColour() {
        startBar(R.string.pref_show_percentage, true, R.string.pref_show_percentage_symbol, true,
                R.string.pref_percentage_color, 0xFF123456);
        battery(60, DISCHARGING, 0);

        // The bar window is at index 0, and the percentage text window is at index 1.
        assertEquals(2, windows().size());
        TextView text = windows().get(1).findViewById(R.id.tv_battery_percent);
        assertEquals("60%", text.getText().toString());
        assertEquals(0xFF123456, text.getCurrentTextColor());
    }

    @Test
    public void notification_titleAndIconFollowStatus() {
        startBar();
        int[] statuses = {CHARGING, BatteryManager.BATTERY_STATUS_FULL,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_STATUS_UNKNOWN};
        // Level 7 maps to num_07, a two-digit name. plugged is 0 throughout, so only the status
        // sets the title word.
        int[] levels = {40, 100, 80, 7};
        int[] icons = {R.drawable.num_40, R.drawable.num_100, R.drawable.num_80, R.drawable.num_07};
        String[] titles = {"Charging", "Full", "Not charging", "Unknown"};
        for (int i = 0; i < statuses.length; i++) {
            battery(levels[i], statuses[i], 0);
            Notification n = notification();
            assertEquals(titles[i] + " " + levels[i] + "% ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(icons[i], n.getSmallIcon().getResId());
        }
    }

    @Test
    public void notification_fahrenheitAndHideIconOptions() {
        startBar(R.string.pref_notification_celsius, false, R.string.pref_notification_hide_icon, true);
        battery(60, DISCHARGING, 0);

        Notification n = notification();
        // 31.5 ℃ × 9/5 + 32 = 88.7 ℉.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Battery Temperature: 88.7 \u2109"));
        // Hiding the icon shows up as minimum priority.
        assertEquals(Notification.PRIORITY_MIN, n.priority);
    }

    @Test
    public void notification_colourAndLargeIconFollowRange() {
        startBar(R.string.pref_notification_colour, true, R.string.pref_notification_large, true);
        battery(35, DISCHARGING, 0);
        Notification n = notification();
        // Coloured notifications carry a bitmap small icon rather than a resource, plus a large
        // icon.
        assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
        assertNotNull(n.getLargeIcon());
        // At 35% the colour is B; the 15% broadcast below moves it to A, the first range.
        assertEquals(B, n.color);

        battery(15, DISCHARGING, 0);
        assertEquals(A, notification().color);
    }

    /**
     * Takes alternating string-resource ids and values. Booleans and Integers are stored as such,
     * anything else is cast to String, so a value of another type throws ClassCastException, and
     * an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void put(Object... keysAndValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences("battery_bar", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = app.getString((Integer) keysAndValues[i]);
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        // commit writes synchronously, and the tests assert live changes right after put with no
        // idle.
        editor.commit();
    }

    /** Starts the service as the app does, with three uneven ranges (to 20, 50, 100) coloured A, B, C. */
    private void startBar(Object... keysAndValues) {
        // The defaults are written first and the caller's pairs after, so a caller's value for the
        // same key wins.
        put(R.string.pref_running, true, R.string.pref_range_values, "20, 50, 100",
                R.string.pref_hex_values, A + ", " + B + ", " + C);
        put(keysAndValues);
        // In Robolectric a service start is only recorded, so the recorded intent is then built
        // into the service and its start command run.
        Utility.launchMainService(app);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The battery state as the system broadcasts it, at 31.5 degrees (raw 315). */
    private void battery(int level, int status, int plugged) {
        // With scale 100 the level is already a percentage.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_PRESENT, true));
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric registers manifest receivers by action only, dropping the "package" data scheme,
     * so sendBroadcast never reaches ReInstallReceiver. The PackageManager resolves the manifest's
     * full filter; each receiver it names gets the broadcast.
     */
    private void packageReplaced(String packageName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match the full filter.
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /**
     * Each call consumes one recorded service start, so consecutive calls check consecutive
     * starts.
     */
    private void assertStarted(boolean expected) {
        Intent started = shadowOf(app).getNextStartedService();
        if (expected) {
            assertNotNull("MainService not started", started);
            assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        } else {
            assertNull(started);
        }
    }

    /**
     * The views added to the window manager, in the order they were added.
     */
    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The bar window: the overlay whose panes are tagged 0, 1, ... */
    private LinearLayout bar() {
        // The tag check tells the bar from any other overlay window, such as the percentage text.
        for (View window : windows()) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && window.findViewWithTag(0) != null) {
                return (LinearLayout) window;
            }
        }
        throw new AssertionError("no bar window");
    }

    /** A piece's weight as the user sees it: 0 when hidden. */
    private float shown(Object tag) {
        View piece = bar().findViewWithTag(tag);
        return piece.getVisibility() == View.VISIBLE ? ((LinearLayout.LayoutParams) piece.getLayoutParams()).weight : 0f;
    }

    /**
     * The cast works only for plain colour backgrounds; gradient panes are read with gradient
     * instead.
     */
    private int colour(Object tag) {
        return ((ColorDrawable) bar().findViewWithTag(tag).getBackground()).getColor();
    }

    private GradientDrawable gradient(Object tag) {
        return (GradientDrawable) bar().findViewWithTag(tag).getBackground();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Exactly one notification must be posted at each check, so each new state updates it rather
     * than adding another.
     */
    private Notification notification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }
}
