/*
 * Shows the signed-in user the themes shared by others in Firebase Realtime Database, most-liked
 * first, and lets them like or unlike a theme or download it into the app's settings. onCreate
 * checks sign-in, then reads the user's like keys and backup keys one after the other, and only
 * then builds the list adapter, so each row gets the right thumb icon and download state. Each row
 * draws a preview by parsing the theme's comma-separated colour and range strings into weighted
 * child views, laid out by the bar position read from shared preferences. Downloading writes the
 * theme into preferences, copies it into the user's backups, counts the download and finishes the
 * host activity with RESULT_OK.
 */
package com.welnenix.batterybar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Works through its host activity: it finishes the activity and sets its result to report whether
 * a theme was applied.
 */
public class ThemeFragment extends Fragment {
    private Button btnBackup;
    private Button btnShare;
    /**
     * Database node under the root that holds every shared theme, keyed by theme id; the same key
     * is used under users/<uid>/likes and users/<uid>/backup.
     */
    public static String SHARE_CHILD = "shared_themes";
    private String mPhotoUrl;
    private String myUuid;
    private LinearLayoutManager mLinearLayoutManager;
    private Intent returnIntent;
    private String mUsername;
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseRecyclerAdapter<SharedThemeItem, ThemeViewHolder> mFirebaseAdapter;
    private PowerBarItem myBar;
    private LinearLayout linContainer;
    private LinearLayout linEmpty;
    private FirebaseUser mFirebaseUser;
    private FirebaseAuth mFirebaseAuth;
    private GoogleApiClient mGoogleApiClient;
    public static final String ANONYMOUS = "anonymous";
    private RecyclerView backupRecycler;
    private SharedPreferences sharedPreferences;
    private static final String PREFS_KEY = "battery_bar";
    /**
     * Bar position from preferences, read in onViewCreated with a default of 0. Positions 0 and 2
     * lay the colours out in one run of n segments, with 2 in reverse order. Any other value
     * builds 2n segments mirrored about the centre.
     */
    private int currentBarPosition=0;
    public String LIKES_CHILD = "likes";
    /**
     * Keys of the themes this user has liked. Filled once in onCreate and afterwards changed only
     * when a like transaction commits; it chooses both the thumb icon and the direction of the
     * next toggle.
     */
    private ArrayList<String> myLikes = new ArrayList<>();
    /**
     * Keys already present under users/<uid>/backup; a row whose id is in this list gets a
     * disabled download button. It is filled once in onCreate; a download finishes the activity
     * instead of updating it.
     */
    private ArrayList<String> myBackups = new ArrayList<>();
    /**
     * Copy of the stored running flag, read just before a service restart and passed to
     * Utility.restartService.
     */
    private boolean serviceRunning = false;
    /**
     * Direction of the pending like toggle. It is set on the thumb click before the transaction
     * starts, and is read both inside doTransaction and in onComplete.
     */
    private boolean addLike = false;


    public ThemeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialised only when no app exists yet. setPersistenceEnabled must run
        // before the database instance is used for anything else, otherwise it throws, so it sits
        // in this first-time branch.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            FirebaseApp.initializeApp(getContext());
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }


        // Initialize Firebase Auth
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // Without a user there is no uid for the per-user paths, so the sign-in activity is
        // started and the host finishes. FLAG_ACTIVITY_FORWARD_RESULT hands the host's result
        // target on to the sign-in activity. The return skips all further setup, so no database
        // reads are started.
        if (mFirebaseUser == null) {
            // Not signed in, launch the Sign In activity
            startActivity(new Intent(getContext(), SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            getActivity().finish();
            return;
        } else {
            mUsername = mFirebaseUser.getDisplayName();
            myUuid = mFirebaseUser.getUid();
            // A Firebase user may have no photo URL, in which case mPhotoUrl stays null.
            if (mFirebaseUser.getPhotoUrl() != null) {
                mPhotoUrl = mFirebaseUser.getPhotoUrl().toString();
            }
        }

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        returnIntent = new Intent();
        // Default result is cancelled; only a completed download switches it to RESULT_OK
        // before finishing.
        getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);

        // The reads are nested so the likes list is complete before the backups read starts, and
        // both lists are complete before updateDatabaseAdapter creates rows that consult them.
        // Each is a one-time read, not a live listener, so later changes made elsewhere are not
        // seen.
        mFirebaseDatabaseReference.child("users").child(myUuid).child(LIKES_CHILD).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Only the child keys are used. Each key is a shared theme id, and the value
                // stored under it is ignored here.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String row = snapshot.getKey();
                    if (row != null) {
                        myLikes.add(row);
                    }
                }

                mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String row = snapshot.getKey();
                            if (row != null) {
                                myBackups.add(row);
                            }
                        }

                        // Rows are only bound from here, after both lists have been filled.
                        updateDatabaseAdapter();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list adapter listens to the shared themes until it is cleaned up.
        if (mFirebaseAdapter != null)
            mFirebaseAdapter.cleanup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters, and the
        // fragment manager adds the view itself.
        View rootView = inflater.inflate(R.layout.shared_themes,
                container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are also used by the database callbacks in updateDatabaseAdapter and by the
        // bar drawing methods.
        btnBackup = getView().findViewById(R.id.backup_btn_backup);

        btnShare = getView().findViewById(R.id.backup_btn_share);
        linContainer = getView().findViewById(R.id.themes_lin_container);
        linEmpty = getView().findViewById(R.id.themes_lin_empty);
        backupRecycler = getView().findViewById(R.id.backup_recycler_sharedthemes);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());

        backupRecycler.setLayoutManager(mLinearLayoutManager);
        // mFirebaseAdapter may still be null here because it is built in a later database
        // callback; updateDatabaseAdapter swaps the real adapter in when it arrives.
        backupRecycler.setAdapter(mFirebaseAdapter);

        sharedPreferences = getActivity().getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // Read once per view creation, so every preview row uses the position that was stored when
        // the view was created.
        currentBarPosition = sharedPreferences.getInt(getResources().getString(R.string.pref_start_position), 0);

    }


    /**
     * A one-time read of shared_themes, ordered by theme_likes, decides whether there is anything
     * to show. If there is, a FirebaseRecyclerAdapter is built on the same query; it keeps
     * listening and updates rows live until cleanup in onDestroy. If the node is empty, visibility
     * is left unchanged and swapAdapter receives whatever mFirebaseAdapter holds, which is null on
     * first load.
     */
    private void updateDatabaseAdapter() {
        //get data from the firebase database
        mFirebaseDatabaseReference.child(SHARE_CHILD).orderByChild("theme_likes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    linContainer.setVisibility(View.VISIBLE);
                    linEmpty.setVisibility(View.GONE);
                    // Likes are stored as negative numbers, so the ascending orderByChild puts the
                    // most-liked theme first: -7 comes before -3, which comes before 0.
                    mFirebaseAdapter = new FirebaseRecyclerAdapter<SharedThemeItem, ThemeViewHolder>(
                            SharedThemeItem.class,
                            R.layout.backup_row,
                            ThemeViewHolder.class,
                            mFirebaseDatabaseReference.child(SHARE_CHILD).orderByChild("theme_likes")) {

                        @Override
                        protected SharedThemeItem parseSnapshot(DataSnapshot snapshot) {
                            // The database key is copied into the item. Later code addresses
                            // shared_themes/<id> with it and matches it against the keys in
                            // myLikes and myBackups.
                            SharedThemeItem themeItem = super.parseSnapshot(snapshot);
                            if (themeItem != null) {
                                themeItem.setId(snapshot.getKey());
                            }

                            return themeItem;
                        }

                        @Override
                        protected void populateViewHolder(final ThemeViewHolder viewHolder, final SharedThemeItem model, final int position) {
                            viewHolder.txtName.setText(" " + model.getTheme_name());
                            // Rows are recycled and calculateAndDisplayNewBar only appends child
                            // views. Without clearing first, a reused row would show the previous
                            // theme's segments beside the new ones.
                            viewHolder.linGradient.removeAllViews();
                            viewHolder.linSegments.removeAllViews();
                            // A theme whose strings do not parse gets empty preview bars. The
                            // drawing methods parse with Integer.valueOf and index ranges by
                            // colour index, so they would throw on such input.
                            if (isValidTheme(model)) {
                                createGradientBar(viewHolder.linGradient, model);
                                createSegmentBar(viewHolder.linSegments, model);
                            }
                            // The shared row layout also has share and delete buttons; they are
                            // hidden here, and only download and thumb clicks are acted on.
                            viewHolder.btnShare.setVisibility(View.GONE);
                            viewHolder.btnDelete.setVisibility(View.GONE);
                            // A theme already in the user's backups is matched by key and cannot
                            // be downloaded again from this list.
                            if (myBackups.contains(model.getId())) {
                                viewHolder.btnDownload.setEnabled(false);
                            } else {
                                viewHolder.btnDownload.setEnabled(true);
                            }

                            if (myLikes.contains(model.getId())) {
                                viewHolder.imgbtnThumbs.setImageDrawable(getResources().getDrawable(R.drawable.thumb_selected));
                            } else {
                                viewHolder.imgbtnThumbs.setImageDrawable(getResources().getDrawable(R.drawable.thumb_not_selected));
                            }

                            // Stored counts are negative; multiplying by -1 shows them as
                            // positive, so theme_likes of -12 is displayed as 12.
                            viewHolder.txtRating.setText(String.valueOf(model.getTheme_likes() * -1));
                            viewHolder.txtDownloads.setVisibility(View.VISIBLE);
                            viewHolder.txtDownloadsNum.setVisibility(View.VISIBLE);

                            // Downloads follow the same negative convention, so a stored -4 is
                            // displayed as 4.
                            viewHolder.txtDownloadsNum.setText(String.valueOf(model.getTheme_downloads() * -1));
                            // Each bind sets a new listener, which replaces the old one, so clicks
                            // always act on the model currently bound to this holder. The position
                            // argument is not used; the clicked view is compared against the
                            // holder's buttons instead.
                            viewHolder.setOnClickListener(new FirebaseActivity.BackupViewHolder.ClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    if (view == viewHolder.btnDownload) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
                                        builder.setMessage(R.string.download_warning)
                                                .setTitle("Download Settings");

                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // Nothing happens on OK for a null or invalid model;
                                                // the dialog simply closes and the result stays
                                                // cancelled.
                                                if (model != null) {
                                                    if (isValidTheme(model)) {
                                                        editor.putString(getResources().getString(R.string.pref_range_values), model.getTheme_ranges());
                                                        editor.putString(getResources().getString(R.string.pref_hex_values), model.getTheme_hex());
                                                        // commit() returns only after the write, so the new
                                                        // range and colour strings are already stored when
                                                        // the service is restarted below.
                                                        editor.commit();
                                                        // Replaces the default cancelled result, reusing the
                                                        // same returnIntent.
                                                        getActivity().setResult(Activity.RESULT_OK, returnIntent);

                                                        // Only a service that is already running is
                                                        // restarted; the stored running flag is passed on
                                                        // with it.
                                                        if (Utility.isMyServiceRunning(MainService.class, getContext())) {
                                                            serviceRunning = sharedPreferences.getBoolean(getResources().getString(R.string.pref_running), false);
                                                            Utility.restartService(getContext(), serviceRunning);
                                                        }

                                                        // Starts from the user's current bar settings and
                                                        // overwrites only the five fields set below, so
                                                        // every other setting keeps its current value in the
                                                        // backup copy.
                                                        PowerBarItem item = Utility.getCurrentBarSettings(sharedPreferences,getContext());
                                                        item.setBar_hex(model.getTheme_hex());
                                                        item.setBar_range(model.getTheme_ranges());
                                                        item.setName(model.getTheme_name());
                                                        item.setId(model.getId());
                                                        item.setGen_bar_downloaded(1);
                                                        // The backup is stored under the shared theme id, so
                                                        // the onCreate read will find this key next time and
                                                        // disable this theme's download button.
                                                        mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").child(item.getId()).setValue(item);
                                                        // A transaction, so that concurrent downloads by
                                                        // other users are not lost. It decrements to keep
                                                        // the negative convention: -4 becomes -5 and is
                                                        // shown as 5, and a missing counter starts at -1.
                                                        // doTransaction may run several times with fresh
                                                        // data, and each run computes from the value passed
                                                        // in.
                                                        mFirebaseDatabaseReference.child(SHARE_CHILD).child(model.getId()).child("theme_downloads").runTransaction(new Transaction.Handler() {
                                                            @Override
                                                            public Transaction.Result doTransaction(MutableData mutableData) {
                                                                Integer currentValue = mutableData.getValue(Integer.class);
                                                                if (currentValue == null) {
                                                                    mutableData.setValue(-1);
                                                                } else {
                                                                    mutableData.setValue(currentValue - 1);
                                                                }

                                                                return Transaction.success(mutableData);
                                                            }

                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, boolean committed,
                                                                                   DataSnapshot dataSnapshot) {
                                                                // Transaction completed
                                                                System.out.println("Transaction completed");
                                                            }
                                                        });
                                                        // The activity finishes without waiting for the
                                                        // backup write or the counter transaction; their
                                                        // completion is not checked here.
                                                        getActivity().finish();
                                                    }

                                                }
                                            }
                                        });
                                        // Cancel only closes the dialog, and the result stays
                                        // cancelled.
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        // Get the AlertDialog from create()
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else if (view == viewHolder.imgbtnThumbs) {
                                        // Decided once here: the transaction may run more than once.
                                        addLike = !myLikes.contains(model.getId());
                                        // A transaction on the shared like counter, so that
                                        // toggles by several users at once each take effect.
                                        mFirebaseDatabaseReference.child(SHARE_CHILD).child(model.getId()).child("theme_likes").runTransaction(new Transaction.Handler() {
                                            @Override
                                            public Transaction.Result doTransaction(MutableData mutableData) {
                                                // Toggle: an existing like is removed by adding 1 to
                                                // the negative count, a new like is added by
                                                // subtracting 1.
                                                if (!addLike) {
                                                    // Removing a like: -3 becomes -2. A missing counter
                                                    // is set to 0 rather than 1, so the count never goes
                                                    // positive from here.
                                                    Integer currentValue = mutableData.getValue(Integer.class);
                                                    if (currentValue == null) {
                                                        mutableData.setValue(0);
                                                    } else {
                                                        mutableData.setValue(currentValue + 1);
                                                    }
                                                } else {
                                                    // Adding a like: -3 becomes -4, and a missing
                                                    // counter starts at -1.
                                                    Integer currentValue = mutableData.getValue(Integer.class);
                                                    if (currentValue == null) {
                                                        mutableData.setValue(-1);
                                                    } else {
                                                        mutableData.setValue(currentValue - 1);
                                                    }
                                                }

                                                return Transaction.success(mutableData);
                                            }

                                            @Override
                                            public void onComplete(DatabaseError databaseError, boolean committed,
                                                                   DataSnapshot dataSnapshot) {
                                                // Transaction completed
                                                System.out.println("Transaction completed");
                                                // The local list, the per-user like flag and the
                                                // thumb icon are updated only after the transaction
                                                // commits; setValue(null) deletes the flag node.
                                                if (databaseError != null || !committed)
                                                    return;
                                                if (addLike) {
                                                    myLikes.add(model.getId());
                                                    mFirebaseDatabaseReference.child("users").child(myUuid).child(LIKES_CHILD).child(model.getId()).setValue("true");
                                                    viewHolder.imgbtnThumbs.setImageDrawable(getResources().getDrawable(R.drawable.thumb_selected));
                                                } else {
                                                    myLikes.remove(model.getId());
                                                    mFirebaseDatabaseReference.child("users").child(myUuid).child(LIKES_CHILD).child(model.getId()).setValue(null);
                                                    viewHolder.imgbtnThumbs.setImageDrawable(getResources().getDrawable(R.drawable.thumb_not_selected));
                                                }
                                            }
                                        });

                                    }
                                }

                            });

                        }
                    };
                }
                // Runs in both cases. When the node did not exist, mFirebaseAdapter keeps its
                // earlier value.
                backupRecycler.swapAdapter(mFirebaseAdapter, false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Returns true only when both strings are present, there are at least as many ranges as
     * colours, and the first hex.length entries of each parse as integers after trimming. Extra
     * range entries are not checked. For example, hex "1,2" with ranges "20,100,x" passes, while
     * hex "1,2,3" with ranges "20,100" fails on length.
     */
    private boolean isValidTheme(SharedThemeItem item) {
        if (item == null || item.getTheme_hex() == null || item.getTheme_ranges() == null) {
            return false;
        }
        String[] hex = item.getTheme_hex().split(",");
        String[] ranges = item.getTheme_ranges().split(",");
        // The drawing methods read ranges at the same index as each colour, so fewer ranges would
        // run past the end of the array.
        if (ranges.length < hex.length) {
            return false;
        }
        try {
            for (int k = 0; k < hex.length; k++) {
                Integer.valueOf(hex[k].trim());
                Integer.valueOf(ranges[k].trim());
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * First builds the tagged segment views through calculateAndDisplayNewBar, then replaces each
     * segment's flat colour with a GradientDrawable that blends into its neighbour's colour.
     * Segments are found by their Integer tags; findViewWithTag compares with equals, so the
     * autoboxed int matches the tag set earlier.
     */
    private void createGradientBar(LinearLayout linGradient, SharedThemeItem item) {
        ArrayList<Integer> mHexValues = new ArrayList<Integer>();

        String[] hexStrings = item.getTheme_hex().split(",");
        for (int k = 0; k < hexStrings.length; k++) {
            mHexValues.add(Integer.valueOf(hexStrings[k].trim()));
        }

        calculateAndDisplayNewBar(linGradient, item);
        // Single run: segment i fades from colour i to colour i+1, with colour i listed twice so
        // its first part stays solid. With position 2 the gradient runs right to left, so the fade
        // still heads toward the segment that holds colour i+1.
        if(currentBarPosition==0||currentBarPosition==2){
            for (int i = 0; i < mHexValues.size(); i++) {
                GradientDrawable colors1 = new GradientDrawable();
                GradientDrawable colors2 = new GradientDrawable();
                if (currentBarPosition == 2) {
                    colors1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    colors2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                }
                else {
                    colors1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    colors2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                }

                LinearLayout layout;
                // At position 0 tag j holds colour j. At position 2 tag j holds colour n-1-j, so
                // the lookup is mirrored to find colour i's segment.
                if(currentBarPosition==0) {
                    layout = linGradient.findViewWithTag((i));
                }
                else
                {
                    layout = linGradient.findViewWithTag((mHexValues.size()-1-i));
                }

                // With three colours A, B and C the stops are A,A,B then B,B,C then C,C. A single
                // colour gives A,A,A, a solid bar.
                if(i==0){
                    if(mHexValues.size()>1) {
                        colors1.setColors(new int[]{mHexValues.get(i), mHexValues.get(i), mHexValues.get(i + 1)});
                    }
                    else{
                        colors1.setColors(new int[]{mHexValues.get(i), mHexValues.get(i), mHexValues.get(i)});
                    }
                }
                else{
                    if(i<(mHexValues.size()-1)) {
                        colors1.setColors(new int[]{mHexValues.get(i), mHexValues.get(i), mHexValues.get(i + 1)});
                    }
                    else{
                        colors1.setColors(new int[]{mHexValues.get(i), mHexValues.get(i)});
                    }
                }


                layout.setBackgroundColor(Color.TRANSPARENT);
                layout.setBackground(colors1);
            }
        }
        else {
            // Mirrored layout: colour i's segments are at tag n-1-i on the left half and tag n+i
            // on the right half. Each fades from colour i-1 to colour i, and the centre pair stays
            // solid. At position 1 the left drawable runs right to left and the right one left to
            // right, so both fade outward from the centre. At other positions the default
            // orientation is kept.
            for (int i = 0; i < mHexValues.size(); i++) {

                GradientDrawable colors1 = new GradientDrawable();
                GradientDrawable colors2 = new GradientDrawable();
                if (currentBarPosition == 1) {
                    colors1.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    colors2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                }
                LinearLayout layout1 = linGradient.findViewWithTag((mHexValues.size() - 1 - i));
                LinearLayout layout2 = linGradient.findViewWithTag((mHexValues.size() + i));

                if(i>0) {
                    colors1.setColors(new int[]{mHexValues.get(i - 1), mHexValues.get(i)});
                    //set the color array on the shape
                    colors2.setColors(new int[]{mHexValues.get(i - 1), mHexValues.get(i)});
                }
                else{
                    colors1.setColors(new int[]{mHexValues.get(i), mHexValues.get(i)});
                    //set the color array on the shape
                    colors2.setColors(new int[]{mHexValues.get(i), mHexValues.get(i)});
                }

                layout1.setBackgroundColor(Color.TRANSPARENT);
                layout1.setBackground(colors1);
                layout2.setBackgroundColor(Color.TRANSPARENT);
                layout2.setBackground(colors2);
            }
        }

    }

    /**
     * Builds the second preview row. For positions 0 and 2 it keeps the flat colours set by
     * calculateAndDisplayNewBar. Otherwise it puts colour i at tags n-1-i and n+i, so the first
     * colour fills the two centre segments and the last colour fills both ends; with three colours
     * A, B and C, tags 0 to 5 get C,B,A,A,B,C.
     */
    private void createSegmentBar(LinearLayout linSegments, SharedThemeItem item) {
        ArrayList<Integer> mHexValues = new ArrayList<Integer>();

        String[] hexStrings = item.getTheme_hex().split(",");
        for (int k = 0; k < hexStrings.length; k++) {
            mHexValues.add(Integer.valueOf(hexStrings[k].trim()));
        }

        calculateAndDisplayNewBar(linSegments, item);
        if(currentBarPosition==0||currentBarPosition==2){

        }
        else {
            for (int i = 0; i < mHexValues.size(); i++) {
                LinearLayout layout1 = linSegments.findViewWithTag((i));
                LinearLayout layout2 = linSegments.findViewWithTag((mHexValues.size() + i));

                layout1.setBackgroundColor(mHexValues.get(mHexValues.size() - 1 - i));
                layout2.setBackgroundColor(mHexValues.get(i));
            }
        }
    }

    /**
     * Appends one LinearLayout per segment, inflated from bar_view and tagged with its index. Each
     * has zero width and a weight equal to the size of its range step, so the weights share the
     * row's width. Ranges are cumulative bounds: weight j is range[j] minus range[j-1], and the
     * first weight is range[0]. For example, ranges "20,60,100" give weights 20, 40 and 40. Only
     * as many ranges as colours are read.
     */
    private void calculateAndDisplayNewBar(LinearLayout linearLayout, SharedThemeItem item) {
        ArrayList<Integer> mHexValues = new ArrayList<Integer>();
        ArrayList<Integer> mRangeValues = new ArrayList<Integer>();
        ArrayList<Float> mWeightValues = new ArrayList<Float>();
        int h;
        String[] hexStrings = item.getTheme_hex().split(",");
        String[] rangeStrings = item.getTheme_ranges().split(",");
        for (int k = 0; k < hexStrings.length; k++) {
            if (k == 0) {
                mHexValues.add(Integer.valueOf(hexStrings[k].trim()));
                mRangeValues.add(Integer.valueOf(rangeStrings[k].trim()));
            } else {
                mHexValues.add(Integer.valueOf(hexStrings[k].trim()));
                mRangeValues.add(Integer.valueOf(rangeStrings[k].trim()));
            }
        }
        //get handle to the list that you want to add your dynamic layouts on
        if(currentBarPosition==0||currentBarPosition==2) {
            // Single run of n segments; position 2 assigns the colours in reverse order.
            for (int j = 0; j < mRangeValues.size(); j++) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.bar_view, null);

                view.setTag(j);
                if(currentBarPosition==0) {
                    view.setBackgroundColor(mHexValues.get(j));
                }
                else{
                    view.setBackgroundColor(mHexValues.get((mHexValues.size()-1-j)));
                }

                if(j>0) {
                    h = mRangeValues.get(j) - mRangeValues.get(j-1);
                    mWeightValues.add((float) h);
                }
                else{
                    h = mRangeValues.get(j);
                    mWeightValues.add((float) h);
                }
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mWeightValues.get(j));
                view.setLayoutParams(lparams);
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                linearLayout.addView(view);
            }
        }
        else {
            // Mirrored run of 2n segments. Their colours are replaced afterwards by
            // createGradientBar or createSegmentBar, which both call this method first.
            for (int j = 0; j < mRangeValues.size() * 2; j++) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.bar_view, null);

                view.setTag(j);
                if (j < mHexValues.size()) {
                    view.setBackgroundColor(j);
                } else {
                    view.setBackgroundColor(j - mHexValues.size());
                }
                // The first half takes the range steps in reverse order, and the second half
                // reuses weight n-1-(j-n). With ranges 20, 60 and 100 the six weights are
                // 40,40,20,20,40,40, so the two halves meet at the narrow first step.
                if (j < mRangeValues.size()) {

                    // When index n-1-j is 0 the step starts from zero, so the weight is range[0]
                    // itself.
                    if (mRangeValues.size() - 1 - j != 0) {
                        h = mRangeValues.get((mRangeValues.size() - 1) - j) - mRangeValues.get((mRangeValues.size() - 1) - (j + 1));
                    } else {
                        h = mRangeValues.get(0);
                    }
                    mWeightValues.add((float) h);
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mWeightValues.get(j));
                    view.setLayoutParams(lparams);
                } else {
                    // mirror the weights of the first half
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mWeightValues.get((mRangeValues.size() - 1) - (j - mRangeValues.size())));
                    view.setLayoutParams(lparams);
                }
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                linearLayout.addView(view);
            }
        }
    }




    /**
     * Holds the views of one backup_row. FirebaseRecyclerAdapter creates holders by reflection
     * from the class passed to it, which needs this static nested class and its public constructor
     * that takes a View.
     */
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageButton imgbtnThumbs;
        LinearLayout linGradient;
        LinearLayout linSegments;
        TextView txtName;
        TextView txtRating;
        Button btnDownload;
        Button btnDelete;
        Button btnShare;
        TextView txtDownloads;
        TextView txtDownloadsNum;

        /**
         * Set on every bind through setOnClickListener. All three buttons forward to it with the
         * clicked view and the adapter position, and the caller tells the buttons apart by
         * comparing the view.
         */
        private FirebaseActivity.BackupViewHolder.ClickListener mClickListener;

        //Interface to send callbacks...
        public interface ClickListener {
            public void onItemClick(View view, int position);
        }

        public ThemeViewHolder(View v) {
            super(v);


            imgbtnThumbs = v.findViewById(R.id.br_iv_thumb);
            linGradient = v.findViewById(R.id.br_gradient);
            linSegments = v.findViewById(R.id.br_segments);
            txtName = v.findViewById(R.id.br_txt_name);
            txtRating = v.findViewById(R.id.br_txt_num_likes);
            btnDownload = v.findViewById(R.id.br_btn_download);
            btnDelete = v.findViewById(R.id.br_btn_delete);
            btnShare = v.findViewById(R.id.br_btn_share);
            txtDownloads = v.findViewById(R.id.br_txt_downloads);
            txtDownloadsNum = v.findViewById(R.id.br_txt_downloads_num);

            // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending; the
            // listener bound in this file ignores the position.
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
            });

            imgbtnThumbs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }


        /**
         * Replaces any earlier listener. It is called on every bind, so a recycled holder acts on
         * its newest model.
         */
        public void setOnClickListener(FirebaseActivity.BackupViewHolder.ClickListener clickListener) {
            mClickListener = clickListener;
        }
    }


}
