/*
 * Drives MainActivity under Robolectric through its controls and checks what lands in the
 * "battery_bar" shared preferences, how many service stops each change causes, and which dialogs,
 * toasts and intents it produces. Each test opens a screen with open(), which runs the full
 * activity setup and then drains the main looper, so posted work has finished before any
 * assertion. press and pickColour act on whichever dialog was shown last. stoppedServices consumes
 * the app's record of stopped services, so a test calls it once to discard earlier stops before it
 * counts the stops of one step.
 */
package com.welnenix.batterybar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (MainActivity) and what it opens: its preferences, the colour ranges, the
 * colour pickers, the bar switch, the privacy dialog, Rate, Share and About.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application Robolectric creates for the current test; setUp fetches it again before
     * every test.
     */
    private Application app;
    /**
     * Opened with the same file name the assertions expect the app to write to, so a value stored
     * by a click can be read back here at once.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Robolectric resets application state between tests, so each test starts with empty
        // preferences and sees first-launch behaviour such as the privacy dialog again.
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("battery_bar", Context.MODE_PRIVATE);
    }

    /**
     * Preference keys are string resources, so resolving the id here keeps the tests in step with
     * whatever key text the app uses.
     */
    private String key(int id) {
        return app.getString(id);
    }

    private MainActivity open() {
        // setup() runs the activity through create, start, resume and visible; idling afterwards
        // runs any messages posted during those callbacks before the caller looks at views or
        // preferences.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void idle() {
        // Needed after clicks whose effects are posted to the main looper rather than run inline,
        // such as dialog buttons and spinner selections.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the colour ranges editor. */
    private ViewGroup rows(Activity activity) {
        // Each child of this container is one range row, ordered from the lowest cap at index 0 to
        // the cap of 100 at the end.
        return (ViewGroup) activity.findViewById(R.id.conf_lin_bar_placeholder);
    }

    private View row(Activity activity, int index, int id) {
        // Every row inflates the same ids, so a view is found by first taking the row by index and
        // then searching only inside it.
        return rows(activity).getChildAt(index).findViewById(id);
    }

    /** Drags a row's cap as a user would: progress changes, then the touch ends. */
    private void drag(SeekBar seekBar, int progress) {
        // The listener is taken from the shadow so that onStopTrackingTouch can be called by hand:
        // setProgress reports the new progress, but a programmatic change never ends a touch, and
        // the range assertions expect the stored caps only after both calls.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    private String ranges() {
        // Caps are stored as one comma-and-space separated string, e.g. "25, 50, 75, 100" for the
        // default four rows; an unset key reads as the empty string.
        return prefs.getString(key(R.string.pref_range_values), "");
    }

    private String colours() {
        // One colour per range row, in the same order as the caps; the tests split on "," and
        // parse each part as a signed decimal ARGB int.
        return prefs.getString(key(R.string.pref_hex_values), "");
    }

    private int stoppedServices() {
        // Each getNextStoppedService call removes one recorded stop, so this returns how many
        // stops happened since the last call and leaves the count at zero, e.g. 3 after three
        // restarts, then 0 if called again straight away.
        int count = 0;
        while (shadowOf(app).getNextStoppedService() != null) {
            count++;
        }
        return count;
    }

    /** Presses a button of the dialog on top; the app's dialogs are support library AlertDialogs. */
    private void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The support library AlertDialog does not extend android.app.AlertDialog, so each kind
        // needs its own cast before getButton can be reached.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        // Button handlers may post dismissal or storage work, which runs here before the caller
        // asserts.
        idle();
    }

    /** Picks a colour in the open colour picker and presses OK. */
    private void pickColour(int red, int green, int blue) {
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The picker's seek bars are found by content description, so each must carry one of these
        // four words; alpha is always set to 255, making the picked colour opaque, e.g. (1, 2, 3)
        // becomes 0xFF010203.
        String[] channels = {"Alpha", "Red", "Green", "Blue"};
        int[] values = {255, red, green, blue};
        for (int i = 0; i < channels.length; i++) {
            ArrayList<View> found = new ArrayList<>();
            // Only the first view matching each word is used, so the first match must be that
            // channel's seek bar.
            content.findViewsWithText(found, channels[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((SeekBar) found.get(0)).setProgress(values[i]);
        }
        // The colour is only stored once OK is pressed; moving the seek bars alone changes nothing
        // the tests check.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void settingsScreenStoresEachControlAndRestartsTheServiceOnceLoaded() {
        MainActivity activity = open();
        // Robolectric's Spinner.setSelection calls the listener at once, which a phone does not.
        stoppedServices();

        ((Switch) activity.findViewById(R.id.conf_switch_notification)).performClick();
        // The fallback passed to each getBoolean is the opposite of the expected value, so an
        // assertion fails if the click stored nothing; the notification switch starts on and one
        // click stores false.
        assertFalse(prefs.getBoolean(key(R.string.pref_notification), true));
        ((ToggleButton) activity.findViewById(R.id.conf_tog_statusbar)).performClick();
        assertTrue(prefs.getBoolean(key(R.string.pref_statusbar), false));
        ((CheckBox) activity.findViewById(R.id.conf_check_segments)).performClick();
        assertTrue(prefs.getBoolean(key(R.string.pref_segments), false));
        SeekBar textSize = (SeekBar) activity.findViewById(R.id.conf_seek_percentage_thick);
        // The listener is called directly with fromUser true, as a real drag would report, and the
        // value 22 is stored unchanged and later shown as "22".
        shadowOf(textSize).getOnSeekBarChangeListener().onProgressChanged(textSize, 22, true);
        assertEquals(22, prefs.getInt(key(R.string.pref_percentage_thickness), 0));
        // Counts only stops since the drain after open(), so any stop caused by the spinner's
        // listener firing during setup is excluded.
        assertEquals(3, stoppedServices());

        ((Spinner) activity.findViewById(R.id.conf_spin_positions)).setSelection(1);
        idle();
        assertEquals(1, prefs.getInt(key(R.string.pref_start_position), 0));
        assertTrue(stoppedServices() > 0);

        ((Switch) activity.findViewById(R.id.conf_switch_restart)).performClick();
        assertTrue(prefs.getBoolean(key(R.string.pref_activate_on_boot), false));

        // A new screen shows what was stored.
        MainActivity again = open();
        assertTrue(((ToggleButton) again.findViewById(R.id.conf_tog_statusbar)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.conf_tog_variable)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.conf_check_segments)).isChecked());
        assertEquals("22", ((TextView) again.findViewById(R.id.conf_txt_percentage_thick)).getText().toString());
    }

    @Test
    public void controlRulesKeepPairsExclusiveAndValuesInRange() {
        MainActivity activity = open();
        // Gradient and segments are exclusive: ticking segments after gradient unticks gradient
        // and stores it as false.
        CheckBox gradient = (CheckBox) activity.findViewById(R.id.conf_check_gradient);
        CheckBox segments = (CheckBox) activity.findViewById(R.id.conf_check_segments);
        gradient.performClick();
        segments.performClick();
        assertFalse(gradient.isChecked());
        assertFalse(prefs.getBoolean(key(R.string.pref_gradient), true));
        assertTrue(prefs.getBoolean(key(R.string.pref_segments), false));

        // A toggle pair keeps exactly one checked: unchecking the checked one checks it again.
        ToggleButton variable = (ToggleButton) activity.findViewById(R.id.conf_tog_variable);
        variable.performClick();
        assertTrue(variable.isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.conf_tog_statusbar)).isChecked());

        // Thickness is at least 1.
        SeekBar thickness = (SeekBar) activity.findViewById(R.id.conf_seek_thick);
        // A progress of 0 is raised to the minimum of 1 both in storage and on the bar itself.
        shadowOf(thickness).getOnSeekBarChangeListener().onProgressChanged(thickness, 0, true);
        assertEquals(1, prefs.getInt(key(R.string.pref_thick), 0));
        assertEquals(1, thickness.getProgress());
    }

    @Test
    public void smoothChargePreviewStopsWhenTheScreenCloses() {
        // The controller is kept so the test can drive the activity to destroy later instead of
        // only reading it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View charge = screen.get().findViewById(R.id.conf_preview_charge);
        ((CheckBox) screen.get().findViewById(R.id.conf_check_smoothcharge)).performClick();
        // 300 ms of looper time lets the charge preview animation advance its weight above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        float shown = ((LinearLayout.LayoutParams) charge.getLayoutParams()).weight;
        assertTrue(shown > 0);

        // After destroy, a further second of looper time must leave the weight exactly where it
        // was (delta 0), so no animation frame may run once the screen has closed.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, ((LinearLayout.LayoutParams) charge.getLayoutParams()).weight, 0f);
    }

    @Test
    public void colourRangesEditorAddsDeletesDragsPicksRandomizesAndResets() {
        MainActivity activity = open();
        // A fresh install shows four rows, with caps 25, 50, 75 and 100.
        assertEquals(4, rows(activity).getChildCount());

        // Adding after row 0 splits the gap to the next cap: (25 + 50) / 2 = 37 with integer
        // division, giving a new row with cap 37.
        row(activity, 0, R.id.cr_ib_add).performClick();
        assertEquals("25, 37, 50, 75, 100", ranges());
        assertEquals(5, rows(activity).getChildCount());

        // Row 4 holds cap 100; deleting the last row moves the cap before it, 75, up to 100,
        // giving "25, 37, 50, 100".
        row(activity, 4, R.id.cr_ib_delete).performClick();
        assertEquals("25, 37, 50, 100", ranges());

        drag((SeekBar) row(activity, 1, R.id.cr_seek_percentage), 40);
        assertEquals("25, 40, 50, 100", ranges());
        // Each row's low label is the previous row's cap plus one, so moving row 1 to 40 makes row
        // 2 start at 41%.
        assertEquals("41%", ((TextView) row(activity, 2, R.id.cr_tv_percent_low)).getText().toString());

        row(activity, 2, R.id.cr_color_square).performClick();
        pickColour(1, 2, 3);
        // 0xFF010203 is negative as an int, so the stored string is a negative decimal that
        // Integer.valueOf parses back to the same value.
        assertEquals(0xFF010203, (int) Integer.valueOf(colours().split(",")[2].trim()));

        String before = colours();
        activity.findViewById(R.id.conf_btn_random).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(before.equals(colours()));
        // Randomizing changes only the colours; the caps stay as they were.
        assertEquals("25, 40, 50, 100", ranges());

        activity.findViewById(R.id.conf_btn_default).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Reset restores the default caps and sets the first colour to default_red, both in
        // storage and on the row's colour square.
        assertEquals("25, 50, 75, 100", ranges());
        int red = app.getResources().getColor(R.color.default_red);
        assertEquals(red, (int) Integer.valueOf(colours().split(",")[0].trim()));
        assertEquals(red, ((ColorDrawable) row(activity, 0, R.id.cr_color_square).getBackground()).getColor());
        assertTrue(stoppedServices() > 0);
    }

    @Test
    public void colourRangeRulesKeepCapsIncreasingAndOneRow() {
        MainActivity activity = open();
        // Dragging a cap below the one before it pulls that one down, and caps stay 2 apart.
        drag((SeekBar) row(activity, 1, R.id.cr_seek_percentage), 20);
        // Row 0 was 25, above the new 20, so it is pulled down, leaving the pair two apart at 19
        // and 21.
        assertEquals("19, 21, 75, 100", ranges());
        // Dragging a cap up to the next ones pushes them along.
        drag((SeekBar) row(activity, 0, R.id.cr_seek_percentage), 74);
        assertEquals("74, 76, 78, 100", ranges());
        // A gap of 1 leaves nothing to split.
        prefs.edit().putString(key(R.string.pref_range_values), "50, 51, 100")
                .putString(key(R.string.pref_hex_values), "1, 2, 3").commit();
        // A new screen is opened so the editor reads the caps and colours written by hand just
        // above; small colour numbers make each row easy to follow.
        activity = open();
        row(activity, 0, R.id.cr_ib_add).performClick();
        // 50 and 51 have no whole number between them, so adding after row 0 changes nothing.
        assertEquals("50, 51, 100", ranges());
        // Deleting the last row moves the cap before it to 100.
        row(activity, 2, R.id.cr_ib_delete).performClick();
        // Row 2 holds cap 100 and colour 3; deleting it raises 51 to 100 and drops its colour,
        // leaving "1, 2".
        assertEquals("50, 100", ranges());
        assertEquals("1, 2", colours());
        row(activity, 0, R.id.cr_ib_delete).performClick();
        assertEquals("100", ranges());
        // The last row stays.
        row(activity, 0, R.id.cr_ib_delete).performClick();
        assertEquals("100", ranges());
        // The refusal is checked through the literal toast text, so a wording change in the app
        // breaks this test.
        assertEquals("You must have at least one color/range.", ShadowToast.getTextOfLatestToast());
        // A single row splits in two at 50.
        row(activity, 0, R.id.cr_ib_add).performClick();
        assertEquals("50, 100", ranges());
        // The new row takes the colour of the single row it was split from, so both entries are 2.
        assertEquals("2, 2", colours());
    }

    @Test
    public void colourPickersStoreTheChargeBarAndPercentageColours() {
        MainActivity activity = open();
        // Discards stops recorded while opening so the count below covers the picker alone.
        stoppedServices();
        activity.findViewById(R.id.conf_img_chargingbar_color).performClick();
        pickColour(0x12, 0x34, 0x56);
        assertEquals(0xFF123456, prefs.getInt(key(R.string.pref_chargebar_color), 0));
        // The charge preview's background is updated to the picked colour along with the stored
        // value.
        assertEquals(0xFF123456, ((ColorDrawable) activity.findViewById(R.id.conf_preview_charge).getBackground()).getColor());
        // Closing the picker restarts the service once.
        assertEquals(1, stoppedServices());

        ((CheckBox) activity.findViewById(R.id.conf_chk_showpercentage)).performClick();
        activity.findViewById(R.id.conf_img_text_color).performClick();
        pickColour(0xAB, 0xCD, 0xEF);
        assertEquals(0xFFABCDEF, prefs.getInt(key(R.string.pref_percentage_color), 0));
        assertEquals(0xFFABCDEF, ((ColorDrawable) activity.findViewById(R.id.conf_img_text_color).getBackground()).getColor());
    }

    @Test
    public void barSwitchAsksForTheOverlayPermissionThenStartsOrStopsTheService() {
        // Robolectric's ShadowSettings decides what Settings.canDrawOverlays returns to the app.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open();
        Switch on = (Switch) activity.findViewById(R.id.conf_switch_on);
        on.performClick();
        // Without the permission, the click opens the system overlay permission screen for a
        // result, yet the running flag is already stored as true.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertTrue(prefs.getBoolean(key(R.string.pref_running), false));

        ShadowSettings.setCanDrawOverlays(true);
        // Delivering the result with the permission now granted makes the app start MainService.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        on.performClick();
        assertFalse(prefs.getBoolean(key(R.string.pref_running), true));

        // Refused: the switch goes back off.
        ShadowSettings.setCanDrawOverlays(false);
        on.performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(on.isChecked());
        assertFalse(prefs.getBoolean(key(R.string.pref_running), true));
        // The service started earlier was consumed at the previous getNextStartedService call, so
        // null here means the refused request started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void privacyDialogOnFirstLaunchEnablesBackup() {
        MainActivity activity = open();
        // Opening with empty preferences shows the privacy dialog without any user action.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        CheckBox agree = (CheckBox) privacy.findViewById(R.id.checkBox);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The backup menu item stays disabled until the privacy box is ticked.
        assertFalse(menu.findItem(R.id.miBackup).isEnabled());
        agree.performClick();
        // The agreement is stored under the literal key "privacy", not under a key taken from
        // string resources.
        assertTrue(prefs.getBoolean("privacy", false));
        assertTrue(menu.findItem(R.id.miBackup).isEnabled());

        // Only the first launch opens it by itself; the menu opens it again.
        ShadowDialog.reset();
        // The stored agreement stops the dialog from opening by itself on this second launch.
        MainActivity again = open();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(again).clickMenuItem(R.id.miPrivacy);
        // The dialog reopened from the menu shows the stored agreement as ticked.
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void rateOpensTheStoreOrTheWebPageAndShareOpensAChooser() {
        MainActivity activity = open();
        activity.findViewById(R.id.conf_btn_rate).performClick();
        // Robolectric does not check by default whether an intent resolves, so the store link is
        // recorded as started.
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.welnenix.batterybar"), rate.getData());

        // Without a store app the web page opens.
        shadowOf(app).checkActivities(true);
        // With activity checking on, the store intent resolves to nothing and its start fails;
        // only this web intent is given a resolver, so the app's fallback can be started.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.welnenix.batterybar"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.conf_btn_rate).performClick();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        // Checking is turned off again so the share chooser is not subject to resolution.
        shadowOf(app).checkActivities(false);

        activity.findViewById(R.id.conf_btn_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.welnenix.batterybar"));
    }

    @Test
    public void aboutScreenShowsTheNameAndVersion() {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.miAbout);
        // The menu only records an intent; the About screen is then built from that same intent so
        // it sees any extras the menu added.
        Intent about = shadowOf(app).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String text = ((TextView) screen.findViewById(R.id.about_txt)).getText().toString();
        assertTrue(text, text.contains("Battery Bar") && text.contains("1.0"));
    }
}
