/*
 * Drives the cloud screens under Robolectric. Tests sign in anonymously, seed records with put,
 * open a screen with open, then click rows and dialog buttons. Results are checked through read,
 * the saved preferences and the activity result. Database callbacks and posted work run only when
 * the main looper is idled, so the helpers idle after each action before anything is asserted.
 * List rows exist only after list has laid the RecyclerView out, so row is always called on a list
 * that came from it.
 */
package com.welnenix.batterybar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud screens: sign in, backups and shared themes (ThemeActivity's two tabs), and the old
 * backup screen (FirebaseActivity), against the in-memory database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * The bar that setUp saves has two ranges ending at 50 and 100, with one colour integer per
     * range in the same order.
     */
    private static final String HEX = "-16711936, -256";
    private static final String RANGE = "50, 100";
    /**
     * This bar has three ranges ending at 30, 60 and 100, so a restore shows up as the colour rows
     * going from two to three.
     */
    private static final String OTHER_HEX = "-65536, -16711936, -16776961";
    private static final String OTHER_RANGE = "30, 60, 100";

    private Application app;
    private SharedPreferences prefs;

    /**
     * Runs before every test: it resets the database, signs out and saves the two-range bar, so no
     * test sees another's records or user.
     */
    @Before
    public void setUp() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("battery_bar", Context.MODE_PRIVATE);
        // The values are written with commit, not apply, so they are stored before any screen
        // reads them.
        prefs.edit().putString(key(R.string.pref_hex_values), HEX)
                .putString(key(R.string.pref_range_values), RANGE)
                .putBoolean("privacy", true).putBoolean("show_privacy", false).commit();
    }

    // ---- helpers ----

    private String key(int id) {
        return app.getString(id);
    }

    /**
     * Runs every task queued on the main looper, so listener callbacks and posted UI work have
     * finished before the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the new user's id, which the tests use to build users/<uid>/... paths.
     */
    private String signIn() {
        return FirebaseAuth.getInstance().signInAnonymously().getUid();
    }

    /**
     * Builds a backup record with a fixed thickness of 7; callers add any other fields they need.
     */
    private static PowerBarItem bar(String name, String hex, String range) {
        PowerBarItem item = new PowerBarItem();
        item.setName(name);
        item.setBar_hex(hex);
        item.setBar_range(range);
        item.setBar_thickness(7);
        return item;
    }

    /**
     * Writes under the root at a slash-separated path, then idles so that open lists see the value
     * before the test goes on.
     */
    private void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    /**
     * A one-element array lets the anonymous listener hand the snapshot back; it is filled only
     * when idle runs the callback, and it stays null if the read is cancelled.
     */
    private DataSnapshot read(String path) {
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        out[0] = snapshot;
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return out[0];
    }

    /** The screen open() opened last, to close it. */
    private ActivityController<?> opened;

    /**
     * setup() runs the activity through create, start, resume and visible; the controller is kept
     * in opened so that a test can later pause, stop and destroy the same screen.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened = controller;
        idle();
        return controller.get();
    }

    private ThemeActivity openThemes() {
        return open(ThemeActivity.class, new Intent(app, ThemeActivity.class));
    }

    /**
     * Index 1 is the second tab, shared themes; its fragment exists only after the switch, so idle
     * follows before the list is looked up.
     */
    private ThemeActivity openSharedThemes() {
        ThemeActivity activity = openThemes();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        return activity;
    }

    /** Lays the list out so the FirebaseRecyclerAdapter binds its rows. */
    private RecyclerView list(Activity activity, int id) {
        // The idle comes first so that the adapter has its data; a fixed 1080 by 4000 layout
        // leaves room for the few rows the tests create.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so a row
        // fetched without list() first throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * This is whatever dialog was shown last, from any screen, so each call must follow the click
     * that opens the dialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses OK on the latest dialog. */
    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types name into the Backup Name dialog and presses OK; returns the dialog. */
    private AlertDialog backUpAs(Activity activity, String name) {
        // The dialog is returned even after OK so that a test can check whether it closed, which
        // depends on the name typed.
        activity.findViewById(R.id.backup_btn_backup).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.input)).setText(name);
        ok();
        return d;
    }

    private ViewGroup colourRows(MainActivity main) {
        return (ViewGroup) main.findViewById(R.id.conf_lin_bar_placeholder);
    }

    /**
     * The cast only works while the square's background is a plain ColorDrawable.
     */
    private static int squareColour(ViewGroup rows, int i) {
        View square = rows.getChildAt(i).findViewById(R.id.cr_color_square);
        return ((ColorDrawable) square.getBackground()).getColor();
    }

    // ---- sign in ----

    @Test
    public void signIn_cloudScreensSendSignedOutUserToSignInWhichOpensThemes() {
        // setUp left nobody signed in, so ThemeActivity hands off to SignInActivity and finishes
        // itself.
        ThemeActivity themes = openThemes();
        Intent toSignIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), toSignIn.getComponent().getClassName());
        // With this flag, whoever started ThemeActivity gets the eventual result, not the sign-in
        // screen.
        assertTrue((toSignIn.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(themes.isFinishing());

        // The old backup screen makes the same hand-off.
        FirebaseActivity old = open(FirebaseActivity.class, new Intent(app, FirebaseActivity.class));
        assertEquals(SignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(old.isFinishing());

        // Sign-in is opened with the exact intent ThemeActivity sent, so the forwarded path is
        // checked end to end.
        SignInActivity signIn = open(SignInActivity.class, toSignIn);
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(signIn.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), back.getComponent().getClassName());
        // Now that a user exists, ThemeActivity stays open and starts nothing further.
        ThemeActivity again = open(ThemeActivity.class, back);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- backups ----

    @Test
    public void backups_restoreFromMenuReturnsOkAndSettingsScreenReloads() {
        // The backup differs from the device in every checked setting: three ranges against two,
        // animation 5, and no smooth charge against smooth charge on.
        String uid = signIn();
        PowerBarItem backup = bar("Sunset", OTHER_HEX, OTHER_RANGE);
        backup.setCharge_animation(5);
        put("users/" + uid + "/backup/b1", backup);
        prefs.edit().putBoolean(key(R.string.pref_smooth_charge), true).commit();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(2, colourRows(main).getChildCount());
        assertTrue(((CheckBox) main.findViewById(R.id.conf_check_smoothcharge)).isChecked());

        // The backup menu item starts ThemeActivity for a result under REQUEST_RESTORE, and the
        // test opens it from that intent.
        shadowOf(main).clickMenuItem(R.id.miBackup);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_RESTORE, started.requestCode);
        ThemeActivity themes = open(ThemeActivity.class, started.intent);
        View row = row(list(themes, R.id.backup_recycler_yourbackups), 0);
        // Row names are shown with a leading space.
        assertEquals(" Sunset", text(row, R.id.br_txt_name));
        row.findViewById(R.id.br_btn_download).performClick();
        ok();

        assertEquals(OTHER_HEX, prefs.getString(key(R.string.pref_hex_values), ""));
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
        // Drains every service start queued so far, so the check below sees only what handling the
        // result starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        // The result is handed to MainActivity by hand, as the system would do when ThemeActivity
        // returns.
        shadowOf(main).receiveResult(started.intent, shadowOf(themes).getResultCode(),
                shadowOf(themes).getResultIntent());
        // pref_running was never set in this test, so reloading must start no service.
        assertNull("the bar was off", shadowOf(app).getNextStartedService());
        // bar() never set smooth charge, so the restored settings clear the box and hide its speed
        // row; spinner position 5 matches charge_animation 5.
        assertFalse(((CheckBox) main.findViewById(R.id.conf_check_smoothcharge)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.conf_lin_smooth_speed).getVisibility());
        assertEquals(5, ((Spinner) main.findViewById(R.id.conf_spin_animations)).getSelectedItemPosition());
        ViewGroup rows = colourRows(main);
        // There is one row per OTHER_RANGE bound. The first and last squares take the first and
        // last OTHER_HEX colours, and the first row's upper bound reads 30%.
        assertEquals(3, rows.getChildCount());
        assertEquals(-65536, squareColour(rows, 0));
        assertEquals(-16776961, squareColour(rows, 2));
        assertEquals("30%", text(rows.getChildAt(0), R.id.cr_tv_percent_high));
    }

    @Test
    public void backups_nameRules_badWordKeepsDialogOpen_emptyWritesNothing_goodNameIsPushed() {
        String uid = signIn();
        ThemeActivity themes = openThemes();

        // The rejected dialog is dismissed by hand so that the next backUpAs gets a fresh dialog,
        // not this one.
        AlertDialog d = backUpAs(themes, "bollocks");
        assertTrue(d.isShowing());
        assertFalse(read("users/" + uid + "/backup").exists());
        d.dismiss();

        d = backUpAs(themes, "");
        assertFalse(d.isShowing());
        assertFalse(read("users/" + uid + "/backup").exists());

        // setUp saved no thickness or charge colour, so the 10 and colorAccent checked below are
        // what a backup holds when those preferences are absent.
        d = backUpAs(themes, "Sunset");
        assertFalse(d.isShowing());
        DataSnapshot backups = read("users/" + uid + "/backup");
        assertEquals(1, backups.getChildrenCount());
        PowerBarItem saved = backups.getChildren().iterator().next().getValue(PowerBarItem.class);
        assertEquals("Sunset", saved.getName());
        assertEquals(HEX, saved.getBar_hex());
        assertEquals(10, saved.getBar_thickness());
        assertEquals(app.getResources().getColor(R.color.colorAccent), saved.getCharge_colour());
        // Once the backup is written, the button is disabled.
        assertFalse(themes.findViewById(R.id.backup_btn_backup).isEnabled());
        assertEquals(" Sunset", text(row(list(themes, R.id.backup_recycler_yourbackups), 0), R.id.br_txt_name));
    }

    @Test
    public void backups_reopenedScreenUpdatesTheMatchingBackupInsteadOfAddingOne() {
        String uid = signIn();
        backUpAs(openThemes(), "Sunset");
        String id = read("users/" + uid + "/backup").getChildren().iterator().next().getKey();
        // Thickness 33 gives the later update something different to write.
        prefs.edit().putInt(key(R.string.pref_thick), 33).commit();
        // A backups tab closed before its backups arrive.
        FragmentManager fragments = openThemes().getSupportFragmentManager();
        BackupFragment closed = new BackupFragment();
        fragments.beginTransaction().add(closed, "closed").commitNow();
        fragments.beginTransaction().remove(closed).commitNow();
        idle();

        ThemeActivity themes = openThemes();
        Button backup = (Button) themes.findViewById(R.id.backup_btn_backup);
        // The label names the backup that a press would overwrite.
        assertEquals("Update Sunset", backup.getText().toString());
        backup.performClick();
        ok();

        // There is still one child, under the same key, now holding 33, so the press rewrote the
        // record in place rather than pushing a new one.
        DataSnapshot backups = read("users/" + uid + "/backup");
        assertEquals(1, backups.getChildrenCount());
        PowerBarItem saved = read("users/" + uid + "/backup/" + id).getValue(PowerBarItem.class);
        assertEquals("Sunset", saved.getName());
        assertEquals(33, saved.getBar_thickness());
    }

    @Test
    public void backups_rowShareAndDelete() {
        String uid = signIn();
        put("users/" + uid + "/backup/b1", bar("Sunset", OTHER_HEX, OTHER_RANGE));
        ThemeActivity themes = openThemes();
        RecyclerView list = list(themes, R.id.backup_recycler_yourbackups);

        // Sharing copies the backup to shared_themes under the backup's own key and records that
        // key under the user's shared_themes.
        row(list, 0).findViewById(R.id.br_btn_share).performClick();
        idle();
        // The row binds again, as after a scroll.
        list.getAdapter().notifyItemChanged(0);
        View row = row(list(themes, R.id.backup_recycler_yourbackups), 0);
        Button share = (Button) row.findViewById(R.id.br_btn_share);
        // The share button is checked after the rebind, so the Shared state holds when the row is
        // drawn anew, not only right after the click.
        assertFalse(share.isEnabled());
        assertEquals("Shared", share.getText().toString());
        SharedThemeItem shared = read("shared_themes/b1").getValue(SharedThemeItem.class);
        assertEquals("Sunset", shared.getTheme_name());
        assertEquals(OTHER_HEX, shared.getTheme_hex());
        assertEquals(OTHER_RANGE, shared.getTheme_ranges());
        assertEquals(uid, shared.getTheme_creator_uuid());
        // The per-user flag is stored as the string "true", not as a boolean.
        assertEquals("true", read("users/" + uid + "/shared_themes/b1").getValue());

        row.findViewById(R.id.br_btn_delete).performClick();
        ok();
        assertFalse(read("users/" + uid + "/backup/b1").exists());
    }

    // ---- shared themes ----

    private void share(String id, String name, int likes) {
        SharedThemeItem item = new SharedThemeItem(id, name, null, "someone", OTHER_HEX, OTHER_RANGE,
                likes, 0);
        put("shared_themes/" + id, item);
    }

    @Test
    public void sharedThemes_mostLikedFirst_downloadAppliesRecordsAndCounts() {
        String uid = signIn();
        share("t1", "Few", -1);
        share("t2", "Many", -5);
        ThemeActivity themes = openSharedThemes();
        assertEquals(View.GONE, themes.findViewById(R.id.themes_lin_empty).getVisibility());
        RecyclerView list = list(themes, R.id.backup_recycler_sharedthemes);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(" Many", text(row(list, 0), R.id.br_txt_name));
        assertEquals("5", text(row(list, 0), R.id.br_txt_num_likes));
        View row = row(list, 1);
        assertEquals(" Few", text(row, R.id.br_txt_name));

        row.findViewById(R.id.br_btn_download).performClick();
        ok();
        assertEquals(OTHER_HEX, prefs.getString(key(R.string.pref_hex_values), ""));
        assertEquals(OTHER_RANGE, prefs.getString(key(R.string.pref_range_values), ""));
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
        assertTrue(themes.isFinishing());
        // A download also copies the theme into the user's backups under the theme's key, with
        // gen_bar_downloaded 1, and moves theme_downloads from 0 to -1.
        PowerBarItem recorded = read("users/" + uid + "/backup/t1").getValue(PowerBarItem.class);
        assertEquals(1, recorded.getGen_bar_downloaded());
        assertEquals(OTHER_HEX, recorded.getBar_hex());
        assertEquals(-1L, read("shared_themes/t1/theme_downloads").getValue());
    }

    @Test
    public void sharedThemes_likeThenUnlike() {
        String uid = signIn();
        share("t1", "Few", 0);
        ThemeActivity themes = openSharedThemes();
        RecyclerView list = list(themes, R.id.backup_recycler_sharedthemes);
        ImageButton thumb = (ImageButton) row(list, 0).findViewById(R.id.br_iv_thumb);

        thumb.performClick();
        idle();
        // A like moves theme_likes from 0 to -1 and stores "true" under users/<uid>/likes; the
        // second click below undoes both and sets the empty thumb.
        assertEquals(-1L, read("shared_themes/t1/theme_likes").getValue());
        assertEquals("true", read("users/" + uid + "/likes/t1").getValue());
        assertEquals(R.drawable.thumb_selected, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        // The row is fetched again after a new layout, since the like rebinds it and the old
        // holder's views may be stale.
        thumb = (ImageButton) row(list(themes, R.id.backup_recycler_sharedthemes), 0).findViewById(R.id.br_iv_thumb);
        thumb.performClick();
        idle();
        assertEquals(0L, read("shared_themes/t1/theme_likes").getValue());
        assertFalse(read("users/" + uid + "/likes/t1").exists());
        assertEquals(R.drawable.thumb_not_selected, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        // A closed screen's list stops listening.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // opened holds this screen's controller because openSharedThemes went through open; the
        // adapter kept from before must still count one item after t2 is written.
        opened.pause().stop().destroy();
        share("t2", "New", 0);
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void sharedThemes_emptyStateWhenNothingShared() {
        signIn();
        ThemeActivity themes = openSharedThemes();
        assertEquals(View.VISIBLE, themes.findViewById(R.id.themes_lin_empty).getVisibility());
        assertEquals(View.GONE, themes.findViewById(R.id.themes_lin_container).getVisibility());
    }

    // ---- old backup screen ----

    private FirebaseActivity openOld() {
        return open(FirebaseActivity.class, new Intent(app, FirebaseActivity.class));
    }

    @Test
    public void oldScreen_listsBacksUpAndRestores() {
        String uid = signIn();
        FirebaseActivity old = openOld();
        // The backup made through the dialog takes row 0, so the seeded b1 is looked for at row 1.
        backUpAs(old, "Mine");
        assertEquals(" Mine", text(row(list(old, R.id.backup_recycler_yourbackups), 0), R.id.br_txt_name));

        PowerBarItem sunset = bar("Sunset", OTHER_HEX, OTHER_RANGE);
        // The numeric gen_notification_large 1 comes back as the boolean preference
        // pref_notification_large set to true.
        sunset.setGen_notification_large(1);
        put("users/" + uid + "/backup/b1", sunset);
        View row = row(list(old, R.id.backup_recycler_yourbackups), 1);
        assertEquals(" Sunset", text(row, R.id.br_txt_name));

        row.findViewById(R.id.br_btn_download).performClick();
        ok();
        assertEquals(OTHER_HEX, prefs.getString(key(R.string.pref_hex_values), ""));
        assertEquals(OTHER_RANGE, prefs.getString(key(R.string.pref_range_values), ""));
        assertTrue(prefs.getBoolean(key(R.string.pref_notification_large), false));
        assertEquals(Activity.RESULT_OK, shadowOf(old).getResultCode());
    }

    @Test
    public void oldScreen_matchingBackupIsUpdatedThenDeleted() {
        String uid = signIn();
        // This backup has the same colours and ranges as setUp, and the old screen labels the
        // button Update for it.
        put("users/" + uid + "/backup/b1", bar("Mine", HEX, RANGE));
        FirebaseActivity old = openOld();
        // The row is taken before the update and reused for the delete afterwards.
        View row = row(list(old, R.id.backup_recycler_yourbackups), 0);
        Button backup = (Button) old.findViewById(R.id.backup_btn_backup);
        assertEquals("Update", backup.getText().toString());

        backup.performClick();
        ok();
        DataSnapshot backups = read("users/" + uid + "/backup");
        assertEquals(1, backups.getChildrenCount());
        PowerBarItem updated = read("users/" + uid + "/backup/b1").getValue(PowerBarItem.class);
        // b1 was saved with thickness 7; after the update it holds 10 and the accent colour, so
        // the whole record is rewritten from the current settings.
        assertEquals(10, updated.getBar_thickness());
        assertEquals(app.getResources().getColor(R.color.colorAccent), updated.getCharge_colour());

        row.findViewById(R.id.br_btn_delete).performClick();
        ok();
        assertFalse(read("users/" + uid + "/backup/b1").exists());
    }

    @Test
    public void oldScreen_signOut() {
        signIn();
        FirebaseActivity old = openOld();
        shadowOf(old).clickMenuItem(R.id.mi_sign_out);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(old.isFinishing());
    }
}
