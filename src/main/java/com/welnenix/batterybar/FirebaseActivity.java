/*
 * Backs up, lists, restores and deletes battery bar settings for the signed-in user under
 * users/<uid>/backup in a Firebase Realtime Database, and draws colour previews of bars. On create
 * it reads the local shared preferences into a PowerBarItem, draws it as the current bar, and then
 * reads the user's backup node once before attaching a live FirebaseRecyclerAdapter to it. Each
 * list row compares its stored hex colour string with the current one; a match switches the backup
 * button into update mode and gives the current bar that row's name and key. Restoring writes a
 * stored item back into the preferences, sets the activity result to OK, restarts the bar service
 * if it runs and redraws the current preview. All preview builders share one layout scheme: child
 * views tagged 0..n-1, or 0..2n-1 for mirrored positions, which the gradient and segment passes
 * later find again by tag.
 */
package com.welnenix.batterybar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Implements the connection-failure callback so that the auto-managed Google API client built in
 * onCreate can report back to this activity.
 */
public class FirebaseActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * User name written into mUsername when the user signs out.
     */
    public static final String ANONYMOUS = "anonymous";
    /**
     * Name of the private preferences file whose settings are backed up and into which restores
     * are written.
     */
    private static final String PREFS_KEY = "battery_bar";

    private String mUsername;
    private String mPhotoUrl;
    /**
     * Firebase user id; every database path used here is users/<myUuid>/backup.
     */
    private String myUuid;

    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Result intent, set as RESULT_CANCELED in onCreate and switched to RESULT_OK only by
     * restoreSettings, so the calling screen can tell whether settings changed.
     */
    private Intent returnIntent;

    private DatabaseReference mFirebaseDatabaseReference;
    /**
     * Live list adapter over the backup node; it stays null until the first read in
     * updateDatabaseAdapter returns.
     */
    private FirebaseRecyclerAdapter<PowerBarItem, BackupViewHolder> mFirebaseAdapter;
    private RecyclerView backupRecycler;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Item built from the current preferences and written by a backup; a listed backup with
     * matching colours overwrites its name and id, so an update lands on that backup's key.
     */
    private PowerBarItem myBar;
    private Button btnShare, btnBackup;

    private SharedPreferences sharedPreferences;

    /**
     * Copies of the preferences filled by getCurrentBarSettings; booleans are kept as 1 or 0 ints
     * to match PowerBarItem, and bar_hex is what each listed backup is compared against.
     */
    private String bar_range,bar_hex;
    private int bar_variable,bar_minimize,bar_gradient,bar_segments,bar_faded,bar_hide_fs,bar_hide_lock,bar_thickness,bar_position;
    private int charge_colour,charge_match,charge_smooth,charge_animation;
    private int text_show,text_show_symbol,text_thickness,text_position,text_match_colour;
    private int gen_restart,gen_notification,gen_notification_colour,gen_notification_darker,gen_notification_large,gen_notification_celsius,gen_hide_icon;

    /**
     * Running flag read with the other settings and passed to the service restart after a restore.
     */
    private boolean serviceRunning = false;
    /**
     * Set once a listed backup has the same hex string as the current bar; startBackup then
     * overwrites that backup instead of pushing a new one.
     */
    private boolean update = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just installed as the action bar, so getSupportActionBar returns it here
        // and the up arrow can be shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Firebase is set up only when no app exists yet, and disk persistence is switched on in
        // that branch alone, because the database rejects setPersistenceEnabled once it has been
        // used.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }

        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();

        if (mFirebaseUser == null) {
            // Not signed in, launch the Sign In activity
            startActivity(new Intent(this, SignInActivity.class));
            // finish followed by return ends onCreate here, so nothing below is set up for a
            // signed-out user.
            finish();
            return;
        } else {
            mUsername = mFirebaseUser.getDisplayName();
            myUuid = mFirebaseUser.getUid();
            if (mFirebaseUser.getPhotoUrl() != null) {
                mPhotoUrl = mFirebaseUser.getPhotoUrl().toString();
            }
        }

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolved failures to onConnectionFailed; the client is needed for the
        // sign-out menu item.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        // Root reference from which every backup path is built.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        returnIntent = new Intent();
        // Default result, kept unless a restore completes.
        setResult(RESULT_CANCELED, returnIntent);

        btnBackup = findViewById(R.id.backup_btn_backup);
        btnShare = findViewById(R.id.backup_btn_share);
        backupRecycler = findViewById(R.id.backup_recycler_yourbackups);

        mLinearLayoutManager = new LinearLayoutManager(this);
        backupRecycler.setLayoutManager(mLinearLayoutManager);
        // The adapter field is still null here; updateDatabaseAdapter swaps in the real adapter
        // once its first read of the backup node returns.
        backupRecycler.setAdapter(mFirebaseAdapter);

        sharedPreferences = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        // getCurrentBarSettings always builds a new item, named Current, from the preferences.
        myBar = getCurrentBarSettings();

        if(myBar != null)
            updateCurrentDisplay(myBar);

        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myBar != null){
                    startBackup();
                }
            }
        });

        // Starts the asynchronous read that builds the backup list; rows bound after it returns
        // may switch the backup button to Update.
        updateDatabaseAdapter();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list adapter listens to the backup node until it is cleaned up.
        if (mFirebaseAdapter != null)
            mFirebaseAdapter.cleanup();
    }

    /**
     * Shows one of two dialogs, chosen by update: a confirmation that overwrites the matched
     * backup under its existing key, or a name prompt that pushes a new child with a generated
     * key. In both cases a confirmed write disables the backup button, so a second tap cannot
     * store the same settings again.
     */
    private void startBackup() {

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(FirebaseActivity.this);

        if(update)
        {
            myAlertDialog.setMessage(R.string.restore_update_warning)
                    .setTitle("Update " + myBar.getName() + " Backup");
            myAlertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // setValue on the matched key replaces the whole stored item with the
                            // current settings, keeping the name copied from that backup in
                            // populateViewHolder.
                            mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").child(myBar.getId()).setValue(myBar);
                            btnBackup.setEnabled(false);

                        }
                    });

            myAlertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        else {

            myAlertDialog.setTitle("Backup Name");
            myAlertDialog.setMessage("Please specify a name for this theme.");

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // Inflated without a parent because the dialog takes the view through setView.
            View dialoglayout = inflater.inflate(R.layout.dialog_name, null, false);
            final EditText input = dialoglayout.findViewById(R.id.input);
            myAlertDialog.setView(dialoglayout);

            myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String value = input.getText().toString();

                    // The name is set on myBar before the check, so an empty entry still replaces
                    // the previous name but writes nothing to the database.
                    myBar.setName(value);

                    if (!myBar.getName().equals("")) {
                        // push() creates a new unique key, so each named backup becomes a separate
                        // list entry even when the settings repeat.
                        mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").push().setValue(myBar);
                        btnBackup.setEnabled(false);

                    }


                }
            });

            myAlertDialog.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
        }

        myAlertDialog.show();
    }

    /**
     * Rebuilds the current-bar preview from scratch: one weighted child per colour for positions 0
     * and 2, two per colour for the others, then gradient backgrounds or, for mirrored segment
     * bars, the final colours. Both strings hold comma-separated integers, and the range list
     * needs at least as many entries as the hex list because both are read at the same index.
     */
    private void updateCurrentDisplay(PowerBarItem bar) {

        LinearLayout linCurrent = findViewById(R.id.backup_lin_current);
        // Clears the earlier preview so repeated calls, such as the one after a restore, do not
        // stack views.
        linCurrent.removeAllViews();
        ArrayList<Integer> hex_array = new ArrayList<>();
        ArrayList<Integer> range_array = new ArrayList<>();
        ArrayList<Float> weight_array = new ArrayList<>();

        String[] sep_hex = bar.getBar_hex().split(",");
        String[] sep_range = bar.getBar_range().split(",");

        for(int h=0;h<sep_hex.length;h++){
            // Each entry must parse as an integer; the hex values are used directly as colour
            // ints.
            hex_array.add(Integer.valueOf(sep_hex[h].trim()));
            range_array.add(Integer.valueOf(sep_range[h].trim()));
        }

        float weight = 0;

        // Positions 0 and 2 lay the colours out once across the bar; any other value takes the
        // mirrored branch.
        if (bar.getBar_position() == 0 || bar.getBar_position() == 2) {
            // standard, and reverse

            for (int v = 0; v < range_array.size(); v++) {

                LinearLayout inflatedView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bar_view, null);
                inflatedView.setTag(v);

                if (bar.getBar_position() == 0) { // standard
                    inflatedView.setBackgroundColor(hex_array.get(v));
                } else {   // reverse
                    // Reverse takes colours from the end of the list, while the weights keep the
                    // range order.
                    inflatedView.setBackgroundColor(hex_array.get((hex_array.size() - 1) - v));
                }

                // Range values are cumulative end points, so a segment's weight is the gap to the
                // previous one; for ranges 20,50,100 the weights are 20, 30 and 50.
                if(v > 0){
                    weight = range_array.get(v) - range_array.get(v-1);
                    weight_array.add(weight);
                }
                else{
                    weight = range_array.get(v);
                    weight_array.add(weight);
                }

                // Width 0 plus a weight makes the LinearLayout share its width in proportion to
                // the weights.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                inflatedView.setLayoutParams(p);

                // Guards addView, which throws for a view that already has a parent.
                if (inflatedView.getParent() != null) {
                    ((ViewGroup) inflatedView.getParent()).removeView(inflatedView);
                }

                linCurrent.addView(inflatedView);

            }
        }
        else {  // mirror, reverse mirror

            // Mirrored bars need two views per colour, one on each side of the centre.
            for (int v = 0; v < range_array.size() * 2; v++) {

                LinearLayout inflatedView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bar_view, null);
                // Tags 0..2n-1 let the gradient and segment passes below find the view for each
                // half by index.
                inflatedView.setTag(v);

                if (v < hex_array.size()) {
                    inflatedView.setBackgroundColor(v);   // just update the color later on but set it to the same index
                } else {
                    inflatedView.setBackgroundColor(v - hex_array.size());
                }

                // also border = size * 2 so need to loop and create the opposite border


                if (v < range_array.size()) { // standard

                    // The first half walks the ranges backwards from the last end point: for
                    // 20,50,100, v=0 gives 100-50=50, v=1 gives 50-20=30, and v=2, which has no
                    // earlier value, takes range 0 itself, 20.
                    if (range_array.size() - (v + 1) != 0) {
                        weight = range_array.get(range_array.size() - (v + 1)) - range_array.get(range_array.size() - (v + 2));
                        weight_array.add(weight);
                    } else {
                        weight = range_array.get(0);
                        weight_array.add(weight);
                    }
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                    inflatedView.setLayoutParams(p);
                } else { // mirror

                    // The second half reuses the first half's weights in opposite order: for n=3,
                    // v=3 maps to new_position 0 and opp_position 2, weight 20, then 30 and 50, so
                    // the bar reads 50,30,20,20,30,50.
                    int new_position = v - range_array.size();
                    int opp_position = (range_array.size() - 1) - new_position;

                    weight = weight_array.get(opp_position);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                    inflatedView.setLayoutParams(p);
                }

                if (inflatedView.getParent() != null) {
                    ((ViewGroup) inflatedView.getParent()).removeView(inflatedView);
                }

                linCurrent.addView(inflatedView);

            }
        }

        // create gradient bar view
        if(bar.getBar_gradient() == 1){

            // For a single run, each segment blends from its own colour to the next: the stops k,
            // k, k+1 keep two thirds of the segment solid and fade in the last third, and the last
            // segment stays solid.
            if (bar.getBar_position() == 0 || bar.getBar_position() == 2) {
                for(int k=0;k<range_array.size();k++){

                    GradientDrawable gradient1 = new GradientDrawable();
                    GradientDrawable gradient2 = new GradientDrawable();

                    // Reverse flips the blend to right-to-left and, through position below, paints
                    // the view at the mirrored tag, where the reverse layout put colour k.
                    if(bar.getBar_position() == 2)
                    {
                        gradient1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                        gradient2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    }
                    else
                    {
                        gradient1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                        gradient2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

                    }

                    // For position 2 and n=3, colour 0 goes to tag 2, colour 1 to tag 1 and colour
                    // 2 to tag 0.
                    int position = (bar.getBar_position() == 0) ? k : (range_array.size()-1) - k;
                    LinearLayout v1 = linCurrent.findViewWithTag(position);

                    // The first two branches give the same three stops; only the last colour,
                    // including the sole colour of a one-colour bar, falls through to two equal
                    // stops.
                    if(k == 0 && hex_array.size() > 1){
                        gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k), hex_array.get(k+1)});
                    }
                    else if(k < hex_array.size()-1){
                        gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k), hex_array.get(k+1)});
                    }
                    else{
                        gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k)});
                    }

                    v1.setBackground(gradient1);
                }
            }
            else{
                // Mirrored gradients pair a view left of the centre with its twin on the right;
                // for n=3, k=0 picks tags 2 and 3, k=1 tags 1 and 4, and k=2 tags 0 and 5.
                for(int k=0;k<range_array.size();k++){

                    GradientDrawable gradient1 = new GradientDrawable();
                    GradientDrawable gradient2 = new GradientDrawable();

                    // For position 1 the left view blends right-to-left and the right view
                    // left-to-right, so both run outward from the centre; other mirrored values
                    // keep the drawable's default top-to-bottom orientation.
                    if(bar.getBar_position() == 1){
                        gradient1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                        gradient2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    }

                    LinearLayout v1 = linCurrent.findViewWithTag((range_array.size()-1) - k);
                    // weight_array holds only the first half's n weights, so weight_array.size()+k
                    // is the k-th view of the second half.
                    LinearLayout v2 = linCurrent.findViewWithTag(weight_array.size() + k);

                    // Colour 0 fills the two central views, and each further pair blends from the
                    // previous colour to its own, so the colours spread outward.
                    if(k > 0 && hex_array.size() > 1){
                        gradient1.setColors(new int[]{hex_array.get(k-1),hex_array.get(k)});
                        gradient2.setColors(new int[]{hex_array.get(k-1),hex_array.get(k)});
                    }
                    else{
                        gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k)});
                        gradient2.setColors(new int[]{hex_array.get(k), hex_array.get(k)});
                    }


                    v1.setBackground(gradient1);
                    v2.setBackground(gradient2);
                }
            }
        }
        else{
            // create segment view
            if(bar.getBar_position() != 0 && bar.getBar_position() != 2){
                // Mirrored segment bars swap the index-valued colours set at inflation for real
                // ones: the left half runs from the last colour to the first towards the centre
                // and the right half from the first to the last, so for three colours tags 0..5
                // get colours 2,1,0,0,1,2. Standard and reverse bars got their colours when the
                // views were inflated.
                for(int s=0;s<range_array.size();s++){

                    LinearLayout v1 = linCurrent.findViewWithTag(s);
                    LinearLayout v2 = linCurrent.findViewWithTag(weight_array.size() + s);

                    v1.setBackgroundColor(hex_array.get((hex_array.size()-1)-s));
                    v2.setBackgroundColor(hex_array.get(s));
                }
            }
        }

    }

    /**
     * Reads each bar, charge, text and notification preference into the fields, turning booleans
     * into 1 or 0, and returns a new PowerBarItem named Current. Missing keys fall back to
     * thickness 10, start position 0, empty hex and range strings, text thickness 15, Celsius on,
     * and the accent colour for the charge bar.
     */
    private PowerBarItem getCurrentBarSettings() {

        bar_variable = sharedPreferences.getBoolean(getResources().getString(R.string.pref_statusbar),false)?1:0;
        bar_minimize = sharedPreferences.getBoolean(getResources().getString(R.string.pref_minimize),false)?1:0;
        bar_thickness  = sharedPreferences.getInt(getResources().getString(R.string.pref_thick), 10);
        bar_position = sharedPreferences.getInt(getResources().getString(R.string.pref_start_position), 0);

        // Comma-separated lists parsed by the preview builders; bar_hex is also the value each
        // backup row is matched against.
        bar_range = sharedPreferences.getString(getResources().getString(R.string.pref_range_values),"");
        bar_hex = sharedPreferences.getString(getResources().getString(R.string.pref_hex_values),"");

        bar_gradient = sharedPreferences.getBoolean(getResources().getString(R.string.pref_gradient),false)?1:0;
        bar_segments = sharedPreferences.getBoolean(getResources().getString(R.string.pref_segments),false)?1:0;

        bar_faded = sharedPreferences.getBoolean(getResources().getString(R.string.pref_empty_section),false)?1:0;
        bar_hide_fs = sharedPreferences.getBoolean(getResources().getString(R.string.pref_auto_hide),false)?1:0;

        bar_hide_lock = sharedPreferences.getBoolean(getResources().getString(R.string.pref_hide_lockscreen),false)?1:0;

        charge_colour = sharedPreferences.getInt(getResources().getString(R.string.pref_chargebar_color),getResources().getColor(R.color.colorAccent));
        charge_match = sharedPreferences.getBoolean(getResources().getString(R.string.pref_chargebar_match_colour),false)?1:0;
        charge_smooth = sharedPreferences.getBoolean(getResources().getString(R.string.pref_smooth_charge),false)?1:0;
        charge_animation = sharedPreferences.getInt(getResources().getString(R.string.pref_charging_animation),0);

        text_show = sharedPreferences.getBoolean(getResources().getString(R.string.pref_show_percentage),false)?1:0;
        text_show_symbol = sharedPreferences.getBoolean(getResources().getString(R.string.pref_show_percentage_symbol),false)?1:0;
        text_thickness = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_thickness), 15);
        text_position = sharedPreferences.getInt(getResources().getString(R.string.pref_percentage_position), 0);
        text_match_colour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_percentage_match_color),false)?1:0;

        gen_restart = sharedPreferences.getBoolean(getResources().getString(R.string.pref_activate_on_boot),false)?1:0;
        gen_notification = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification),false)?1:0;

        gen_notification_colour = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_colour),false)?1:0;
        gen_notification_darker = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_darker),false)?1:0;
        gen_notification_large = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_large),false)?1:0;
        gen_notification_celsius = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_celsius),true)?1:0;
        gen_hide_icon = sharedPreferences.getBoolean(getResources().getString(R.string.pref_notification_hide_icon),false)?1:0;

        // Read here so that a later restore can restart the service with the flag stored before
        // that restore.
        serviceRunning = sharedPreferences.getBoolean(getResources().getString(R.string.pref_running),false);

        // The arguments follow the PowerBarItem constructor's order; restoreSettings writes the
        // same values back through the getters.
        PowerBarItem bar = new PowerBarItem("Current",bar_variable,bar_minimize,bar_thickness,bar_position,bar_range,bar_hex,bar_gradient,bar_segments,bar_faded,bar_hide_fs,bar_hide_lock,charge_colour,charge_match,charge_smooth,charge_animation,text_show,text_show_symbol,text_thickness,text_position,text_match_colour,gen_restart,gen_notification,gen_hide_icon,gen_notification_colour,gen_notification_darker,gen_notification_large,gen_notification_celsius);

        return bar;
    }


    /**
     * Only logs the result; nothing in this activity retries the connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(FirebaseActivity.class.toString(), "onConnectionFailed:" + connectionResult);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.firebase_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_sign_out:
                // Signs out of both Firebase and the Google sign-in client, clears the cached user
                // fields and closes the activity.
                FirebaseAuth.getInstance().signOut();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                mFirebaseUser = null;
                mUsername = ANONYMOUS;
                mPhotoUrl = null;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the backup node once and, when that read returns, creates a live adapter over the same
     * node and swaps it into the list. The snapshot's contents are not used; the read only decides
     * when the adapter gets built. Nothing happens on a cancelled read.
     */
    private void updateDatabaseAdapter() {

        mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The adapter is built even when no backup exists yet; it stays attached to the
                // backup node, so the first backup shows in the list as soon as it is pushed.

                    mFirebaseAdapter = new FirebaseRecyclerAdapter<PowerBarItem, BackupViewHolder>(PowerBarItem.class,
                            R.layout.backup_row,
                            BackupViewHolder.class,
                            mFirebaseDatabaseReference.child("users").child(myUuid).child("backup")) {

                        @Override
                        protected PowerBarItem parseSnapshot(DataSnapshot snapshot) {
                            // The database key is not part of the stored value, so it is copied
                            // into the item; update and delete both address the child by this id.
                            PowerBarItem bar = super.parseSnapshot(snapshot);
                            if (bar != null) {
                                bar.setId(snapshot.getKey());
                            }
                            return bar;
                        }

                        @Override
                        protected void populateViewHolder(BackupViewHolder viewHolder,
                                                          final PowerBarItem model, int position) {

                            // Rows reuse a layout with extra views: the button is relabelled
                            // Restore, and the thumbnail and rating views are hidden.
                            viewHolder.txtName.setText(" "+ model.getName());
                            viewHolder.btnDownload.setText("Restore");
                            viewHolder.ivThumbs.setVisibility(View.GONE);
                            viewHolder.txtRating.setVisibility(View.GONE);

                            // Only the hex colour string is compared, so a backup with the same
                            // colours counts as the current bar's backup even if its other
                            // settings differ; the match puts the backup button into update mode
                            // and gives myBar this backup's name and key.
                            if(model.getBar_hex().equals(bar_hex))
                            {
                                btnBackup.setText("Update");
                                myBar.setName(model.getName());
                                myBar.setId(model.getId());
                                update = true;

                                btnBackup.setEnabled(true);
                            }

                            // View holders are recycled, so both preview containers are emptied
                            // before they are filled for this model.
                            viewHolder.linGradient.removeAllViews();
                            viewHolder.linSegments.removeAllViews();
                            createGradientBar(viewHolder.linGradient,model);
                            createSegmentBar(viewHolder.linSegments,model);

                            // The listener is replaced on each bind, so it acts on the model most
                            // recently bound to this holder.
                            viewHolder.setOnClickListener(new BackupViewHolder.ClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {

                                    if(view == viewHolder.btnDownload){

                                        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(FirebaseActivity.this, R.style.myDialog);

                                        myAlertDialog.setMessage(R.string.restore_backup_warning)
                                                .setTitle("Restore Settings");
                                        myAlertDialog.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // After a restore the current settings equal this
                                                        // backup, so the backup button is disabled.
                                                        restoreSettings(model);
                                                        btnBackup.setEnabled(false);
                                                    }
                                                });
                                        myAlertDialog.setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });

                                        AlertDialog dialog = myAlertDialog.create();
                                        dialog.show();

                                    }
                                    else if(view == viewHolder.btnDelete){
                                        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(FirebaseActivity.this, R.style.myDialog);

                                        myAlertDialog.setMessage(R.string.delete_backup_warning)
                                                .setTitle("Delete Backup");
                                        myAlertDialog.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // Writing null removes the child, and the live
                                                        // adapter then drops the row.
                                                        mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").child(model.getId()).setValue(null);

                                                        // If the deleted backup matched the current colours,
                                                        // the button is enabled again so the current
                                                        // settings can be stored anew.
                                                        if(model.getBar_hex().equals(bar_hex))
                                                        {
                                                            btnBackup.setEnabled(true);
                                                        }

                                                    }
                                                });
                                        myAlertDialog.setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });

                                        AlertDialog dialog = myAlertDialog.create();
                                        dialog.show();
                                    }

                                }
                            });


                        }

                    };

                // Replaces the null adapter set in onCreate; the false flag tells RecyclerView not
                // to remove and recycle the existing views during the swap.
                backupRecycler.swapAdapter(mFirebaseAdapter,false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes each field of the given item back to the preferences, turning 1 into true for boolean
     * keys, then sets the result to OK, restarts the bar service if it runs, and reloads myBar and
     * the preview from the values just written. A null item changes nothing.
     */
    private void restoreSettings(PowerBarItem bar) {

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        if(bar!=null) {
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_statusbar), bar.getBar_variable() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_minimize), bar.getBar_minimize() == 1);
            sharedPreferencesEditor.putInt(getResources().getString(R.string.pref_thick), bar.getBar_thickness());
            sharedPreferencesEditor.putInt(getResources().getString(R.string.pref_start_position), bar.getBar_position());

            sharedPreferencesEditor.putString(getResources().getString(R.string.pref_range_values), bar.getBar_range());
            sharedPreferencesEditor.putString(getResources().getString(R.string.pref_hex_values), bar.getBar_hex());

            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_gradient), bar.getBar_gradient() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_segments), bar.getBar_segments() == 1);

            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_empty_section), bar.getBar_faded() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_auto_hide), bar.getBar_hide_fs() == 1);

            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_hide_lockscreen), bar.getBar_hide_lock() == 1);

            sharedPreferencesEditor.putInt(getResources().getString(R.string.pref_chargebar_color), bar.getCharge_colour());
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_chargebar_match_colour), bar.getCharge_match() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_smooth_charge), bar.getCharge_smooth() == 1);
            sharedPreferencesEditor.putInt(getResources().getString(R.string.pref_charging_animation), bar.getCharge_animation());

            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_show_percentage), bar.getText_show() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_show_percentage_symbol), bar.getText_show_symbol() == 1);
            sharedPreferencesEditor.putInt(getResources().getString(R.string.pref_percentage_thickness), bar.getText_thickness());
            sharedPreferencesEditor.putInt(getResources().getString(R.string.pref_percentage_position), bar.getText_position());
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_percentage_match_color), bar.getText_match_colour() == 1);

            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_activate_on_boot), bar.getGen_restart() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_notification), bar.getGen_notification() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_notification_hide_icon), bar.getGen_hide_icon() == 1);

            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_notification_colour), bar.getGen_notification_colour() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_notification_darker), bar.getGen_notification_darker() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_notification_large), bar.getGen_notification_large() == 1);
            sharedPreferencesEditor.putBoolean(getResources().getString(R.string.pref_notification_celsius), bar.getGen_notification_celsius() == 1);

            // commit writes synchronously, so the preferences are stored before the service
            // restart and the reload below read them.
            sharedPreferencesEditor.commit();

            setResult(RESULT_OK, returnIntent);

            // serviceRunning still holds the value from the previous getCurrentBarSettings call,
            // because the reload comes after this restart.
            if (Utility.isMyServiceRunning(MainService.class, getApplicationContext()))
                Utility.restartService(getApplicationContext(), serviceRunning);


            // Reloading from the preferences gives a fresh item named Current with the restored
            // values and no id.
            myBar = getCurrentBarSettings();
            updateCurrentDisplay(myBar);
        }
    }

    /**
     * Draws a backup row's gradient preview: builds the weighted views through
     * calculateAndDisplayNewBar, then sets gradient backgrounds on them by tag, as the gradient
     * pass in updateCurrentDisplay does. The loops run over the colour count, so the range list
     * needs an entry for every colour.
     */
    private void createGradientBar(LinearLayout linCurrent, PowerBarItem bar) {

        ArrayList<Integer> hex_array = new ArrayList<>();

        String[] sep_hex = bar.getBar_hex().split(",");

        for(int h=0;h<sep_hex.length;h++){
            hex_array.add(Integer.valueOf(sep_hex[h].trim()));

        }

        calculateAndDisplayNewBar(linCurrent,bar);

        if (bar.getBar_position() == 0 || bar.getBar_position() == 2) {
            for(int k=0;k<hex_array.size();k++){

                GradientDrawable gradient1 = new GradientDrawable();
                GradientDrawable gradient2 = new GradientDrawable();

                if(bar.getBar_position() == 2)
                {
                    gradient1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    gradient2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                }
                else
                {
                    gradient1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    gradient2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

                }

                // In reverse, colour k goes to the view tagged n-1-k, where the reverse layout
                // placed it.
                int position = (bar.getBar_position() == 0) ? k : (hex_array.size()-1) - k;
                LinearLayout v1 = linCurrent.findViewWithTag(position);

                if(k == 0 && hex_array.size() > 1){
                    gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k), hex_array.get(k+1)});
                }
                else if(k < hex_array.size()-1){
                    gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k), hex_array.get(k+1)});
                }
                else{
                    gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k)});
                }

                v1.setBackground(gradient1);
            }
        }
        else{
            for(int k=0;k<hex_array.size();k++){

                GradientDrawable gradient1 = new GradientDrawable();
                GradientDrawable gradient2 = new GradientDrawable();

                if(bar.getBar_position() == 1){
                    gradient1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    gradient2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                }

                LinearLayout v1 = linCurrent.findViewWithTag((hex_array.size()-1) - k);
                // Second-half tags start at n, the number of colours, which equals the count of
                // first-half views.
                LinearLayout v2 = linCurrent.findViewWithTag(hex_array.size() + k);

                // k>0 already implies at least two colours, so no size check is needed for the k-1
                // stop.
                if(k > 0){
                    gradient1.setColors(new int[]{hex_array.get(k-1),hex_array.get(k)});
                    gradient2.setColors(new int[]{hex_array.get(k-1),hex_array.get(k)});
                }
                else{
                    gradient1.setColors(new int[]{hex_array.get(k), hex_array.get(k)});
                    gradient2.setColors(new int[]{hex_array.get(k), hex_array.get(k)});
                }


                v1.setBackground(gradient1);
                v2.setBackground(gradient2);
            }
        }
    }

    /**
     * Draws a backup row's segment preview into its own container; calculateAndDisplayNewBar
     * already colours standard and reverse bars, so only mirrored positions need the pass that
     * sets colours from the centre outward.
     */
    private void createSegmentBar(LinearLayout linCurrent, PowerBarItem bar) {

        ArrayList<Integer> hex_array = new ArrayList<>();

        String[] sep_hex = bar.getBar_hex().split(",");


        for(int h=0;h<sep_hex.length;h++){
            hex_array.add(Integer.valueOf(sep_hex[h].trim()));

        }

        calculateAndDisplayNewBar(linCurrent,bar);

        // create segment view
        if(bar.getBar_position() != 0 && bar.getBar_position() != 2){
            // For three colours, tags 0,1,2 get colours 2,1,0 and tags 3,4,5 get colours 0,1,2.
            for(int s=0;s<hex_array.size();s++){

                LinearLayout v1 = linCurrent.findViewWithTag(s);
                LinearLayout v2 = linCurrent.findViewWithTag(hex_array.size() + s);

                v1.setBackgroundColor(hex_array.get((hex_array.size()-1)-s));
                v2.setBackgroundColor(hex_array.get(s));
            }
        }

    }

    /**
     * Inflates and weights the bar views for the given item into the given container without
     * clearing it first, so callers empty it beforehand. It follows the same tag and weight scheme
     * as the first part of updateCurrentDisplay: n views for positions 0 and 2, 2n mirrored views
     * otherwise, with weights from the gaps between cumulative range values.
     */
    private void calculateAndDisplayNewBar(LinearLayout linCurrent, PowerBarItem bar){

        ArrayList<Integer> hex_array = new ArrayList<>();
        ArrayList<Integer> range_array = new ArrayList<>();
        ArrayList<Float> weight_array = new ArrayList<>();

        String[] sep_hex = bar.getBar_hex().split(",");
        String[] sep_range = bar.getBar_range().split(",");


        for(int h=0;h<sep_hex.length;h++){
            hex_array.add(Integer.valueOf(sep_hex[h].trim()));
            range_array.add(Integer.valueOf(sep_range[h].trim()));

        }

        float weight = 0;

        if (bar.getBar_position() == 0 || bar.getBar_position() == 2) {
            // standard, and reverse

            for (int v = 0; v < range_array.size(); v++) {

                LinearLayout inflatedView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bar_view, null);
                inflatedView.setTag(v);

                if (bar.getBar_position() == 0) { // standard
                    inflatedView.setBackgroundColor(hex_array.get(v));
                } else {   // reverse
                    inflatedView.setBackgroundColor(hex_array.get((hex_array.size() - 1) - v));
                }

                if(v > 0){
                    weight = range_array.get(v) - range_array.get(v-1);
                    weight_array.add(weight);
                }
                else{
                    weight = range_array.get(v);
                    weight_array.add(weight);
                }

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                inflatedView.setLayoutParams(p);

                if (inflatedView.getParent() != null) {
                    ((ViewGroup) inflatedView.getParent()).removeView(inflatedView);
                }

                linCurrent.addView(inflatedView);

            }
        }
        else {  // mirror, reverse mirror

            for (int v = 0; v < range_array.size() * 2; v++) {

                LinearLayout inflatedView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bar_view, null);
                inflatedView.setTag(v);

                if (v < hex_array.size()) {
                    inflatedView.setBackgroundColor(v);   // just update the color later on but set it to the same index
                } else {
                    inflatedView.setBackgroundColor(v - hex_array.size());
                }

                // also border = size * 2 so need to loop and create the opposite border


                if (v < range_array.size()) { // standard

                    // For ranges 10,60,100 the first half gets 40, 50 and 10, and the second half
                    // repeats them as 10, 50 and 40.
                    if (range_array.size() - (v + 1) != 0) {
                        weight = range_array.get(range_array.size() - (v + 1)) - range_array.get(range_array.size() - (v + 2));
                        weight_array.add(weight);
                    } else {
                        weight = range_array.get(0);
                        weight_array.add(weight);
                    }
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                    inflatedView.setLayoutParams(p);
                } else { // mirror

                    int new_position = v - range_array.size();
                    int opp_position = (range_array.size() - 1) - new_position;

                    weight = weight_array.get(opp_position);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                    inflatedView.setLayoutParams(p);
                }

                if (inflatedView.getParent() != null) {
                    ((ViewGroup) inflatedView.getParent()).removeView(inflatedView);
                }

                linCurrent.addView(inflatedView);

            }
        }
    }

    /**
     * Holds one backup row's views and passes clicks on its two buttons, with the adapter
     * position, to the listener set in populateViewHolder.
     */
    public static class BackupViewHolder extends RecyclerView.ViewHolder {

        ImageView ivThumbs;
        TextView txtName;
        TextView txtRating;
        Button btnDownload;
        Button btnDelete;
        LinearLayout linGradient;
        LinearLayout linSegments;
        /**
         * Set through setOnClickListener on each bind; both button handlers call it.
         */
        private ClickListener mClickListener;

        public BackupViewHolder(View itemView) {
            super(itemView);

            ivThumbs = itemView.findViewById(R.id.br_iv_thumb);
            linGradient = itemView.findViewById(R.id.br_gradient);
            linSegments = itemView.findViewById(R.id.br_segments);
            txtName = itemView.findViewById(R.id.br_txt_name);
            txtRating = itemView.findViewById(R.id.br_txt_num_likes);
            btnDownload = itemView.findViewById(R.id.br_btn_download);
            btnDelete = itemView.findViewById(R.id.br_btn_delete);

            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is passed on so the listener can tell Restore from Delete
                    // by identity.
                    mClickListener.onItemClick(v,getAdapterPosition());
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(v,getAdapterPosition());
                }
            });

        }

        /**
         * Callback through which the activity handles a row's button presses.
         */
        public interface ClickListener {
            void onItemClick(View view, int position);
        }

        public void setOnClickListener(ClickListener clickListener) {
            mClickListener = clickListener;
        }


    }

}
