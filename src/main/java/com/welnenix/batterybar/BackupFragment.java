/*
 * Backs up the current bar settings to the Firebase Realtime Database under users/<uid>/backup and
 * lists the stored backups with previews, so each can be restored, deleted or shared. onCreate
 * requires a signed-in user, reads the ids already shared, then calls updateDatabaseAdapter. That
 * method switches the backup button to update mode when a backup holds the current colour list,
 * and installs a live list adapter. onViewCreated loads the settings into myBar and draws them;
 * dialogs, row buttons and the adapter then share myBar, update, myShares and btnBackup. Every
 * preview turns a comma-separated colour list and a list of cumulative range limits into weighted
 * child views.
 */
package com.welnenix.batterybar;

import android.app.Activity;
import android.app.Dialog;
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
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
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
import java.util.Iterator;

public class BackupFragment extends Fragment {

    /**
     * Row view for one stored backup. The three buttons forward the clicked view and the row's
     * adapter position to the listener installed with setOnClickListener, and the receiver tells
     * the buttons apart by comparing the clicked view.
     */
    public static class BackupViewHolder extends RecyclerView.ViewHolder {

        ImageButton imgbtnThumbs;
        LinearLayout linGradient;
        LinearLayout linSegments;
        TextView txtName;
        TextView txtRating;
        Button btnDownload;
        Button btnShare;
        Button btnDelete;

        public BackupViewHolder(View v) {
            super(v);
            imgbtnThumbs = v.findViewById(R.id.br_iv_thumb);
            linGradient = v.findViewById(R.id.br_gradient);
            linSegments = v.findViewById(R.id.br_segments);
            txtName = v.findViewById(R.id.br_txt_name);
            txtRating = v.findViewById(R.id.br_txt_num_likes);
            btnDownload = v.findViewById(R.id.br_btn_download);
            btnDelete = v.findViewById(R.id.br_btn_delete);
            btnShare = v.findViewById(R.id.br_btn_share);

            // All three buttons take the same path: the listener receives the clicked button
            // itself, so populateViewHolder's callback compares it with btnDownload, btnDelete and
            // btnShare.
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }

        /**
         * Replaced on every bind, so it captures the model currently shown in this recycled row
         * rather than one bound earlier.
         */
        private FirebaseActivity.BackupViewHolder.ClickListener mClickListener;

        //Interface to send callbacks...
        public interface ClickListener{
            public void onItemClick(View view, int position);
        }

        public void setOnClickListener(FirebaseActivity.BackupViewHolder.ClickListener clickListener){
            mClickListener = clickListener;
        }
    }

    /**
     * Name of the preferences file.
     */
    private static final String PREFS_KEY = "battery_bar";

    private RecyclerView backupRecycler;
    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseRecyclerAdapter<PowerBarItem, BackupViewHolder>
            mFirebaseAdapter;

    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private GoogleApiClient mGoogleApiClient;
    public static final String ANONYMOUS = "anonymous";
    private String mUsername;
    private String mPhotoUrl;
    private String myUuid;
    private SharedPreferences sharedPreferences;
    /**
     * Current colour list from preferences, reread before each comparison with a backup's colour
     * list.
     */
    private String bar_hex;
    private Button btnBackup;
    private Button btnShare;
    /**
     * Settings currently in preferences. updateDatabaseAdapter copies the name, id and downloaded
     * flag of a matching backup into it, startBackup writes it out, and restoreSettings rebuilds
     * it.
     */
    private PowerBarItem myBar;
    /**
     * Preference value read in onViewCreated and passed to Utility.restartService after a restore.
     */
    private boolean serviceRunning = false;
    /**
     * Result sent back to the host activity; it starts as cancelled and is re-sent with RESULT_OK
     * after a restore.
     */
    private Intent returnIntent;

    /**
     * Set when a stored backup has the same colour list as the current preferences. startBackup
     * then overwrites that backup at myBar's id instead of pushing a new one.
     */
    private boolean update = false;

    /**
     * Keys of backups this user has shared, loaded once in onCreate and extended by shareBackup;
     * each row compares its model id against this list to show its share state.
     */
    private ArrayList<String> myShares = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the default app only when none exists. setPersistenceEnabled throws once the
        // database instance is already in use, so it stays inside this first-time branch.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            FirebaseApp.initializeApp(getContext());
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }

        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // Without a user there is no uid to build database paths from, so the host activity is
        // finished and the rest of setup is skipped. FLAG_ACTIVITY_FORWARD_RESULT passes the
        // sign-in screen's result on to whoever started the host.
        if (mFirebaseUser == null) {
            // Not signed in, launch the Sign In activity
            startActivity(new Intent(getContext(), SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            getActivity().finish();
            return;
        } else {
            mUsername = mFirebaseUser.getDisplayName();
            myUuid = mFirebaseUser.getUid();
            if (mFirebaseUser.getPhotoUrl() != null) {
                mPhotoUrl = mFirebaseUser.getPhotoUrl().toString();
            }
        }

        // Initialize Firebase Database
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // Default result. Only restoreSettings changes it to RESULT_OK, so leaving without a
        // restore reports cancellation.
        returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED,returnIntent);

        // Rows read myShares while binding, so the share ids must be loaded before the adapter
        // exists; that is why updateDatabaseAdapter is called from this callback. If this read is
        // cancelled, the callback does nothing and the adapter is not built.
        mFirebaseDatabaseReference.child("users").child(myUuid).child(ThemeFragment.SHARE_CHILD)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                            String shareId = postSnapshot.getKey();
                            if(shareId != null)
                                myShares.add(shareId);

                        }
                        updateDatabaseAdapter();
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list adapter listens to the backup node until it is cleaned up.
        if (mFirebaseAdapter != null)
            mFirebaseAdapter.cleanup();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.backup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnBackup = getView().findViewById(R.id.backup_btn_backup);
        btnShare = getView().findViewById(R.id.backup_btn_share);
        backupRecycler = getView().findViewById(R.id.backup_recycler_yourbackups);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        backupRecycler.setLayoutManager(mLinearLayoutManager);
        // Binds whatever adapter exists at this point; updateDatabaseAdapter later installs the
        // live one with swapAdapter.
        backupRecycler.setAdapter(mFirebaseAdapter);

        //Setup Preferences
        sharedPreferences = getActivity().getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        // If no settings can be built, myBar stays null: no preview is drawn and the backup button
        // does nothing.
        myBar = Utility.getCurrentBarSettings(sharedPreferences,getContext());
        serviceRunning = sharedPreferences.getBoolean(getResources().getString(R.string.pref_running),false);

        if (myBar != null) {
            updateCurrentDisplay(myBar);
        }

        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myBar != null) {
                    startBackup();
                }
            }
        });

        // Sharing is done from each row, so this top-level button is kept hidden.
        btnShare.setVisibility(View.INVISIBLE);
    }

    /**
     * Publishes a backup. The same key is written to the public SHARE_CHILD collection and, as a
     * marker, under the user's own SHARE_CHILD node, which onCreate reads back into myShares on
     * the next visit.
     */
    private void shareBackup(PowerBarItem item) {

        SharedThemeItem themeItem = new SharedThemeItem (item.getId(), item.getName(), mUsername, this.myUuid,
                item.getBar_hex(), item.getBar_range(), 0,0);
        mFirebaseDatabaseReference.child(ThemeFragment.SHARE_CHILD).child(themeItem.getId()).setValue(themeItem);
        mFirebaseDatabaseReference.child("users").child(myUuid).child(ThemeFragment.SHARE_CHILD).child(themeItem.getId()).setValue("true");
        // The row's next bind reads the same list, so it keeps showing Shared.
        myShares.add(themeItem.getId());

    }

    /**
     * The update flag chooses between two modes: overwrite the backup that already holds the
     * current colours, or ask for a name and push a new backup. Either successful write disables
     * the backup button, so the same settings are not saved twice.
     */
    private void startBackup() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (update == true) {
            builder.setMessage(R.string.restore_update_warning)
                    .setTitle("Update " + myBar.getName() + " Backup");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Writes to the existing key that updateDatabaseAdapter copied into myBar,
                    // replacing that backup's whole value.
                    mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").child(myBar.getId()).setValue(myBar);
                    btnBackup.setEnabled(false);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }
        else {
            builder.setTitle("Backup Name");
            builder.setMessage("Please specify a name for this theme.");
            LayoutInflater li = LayoutInflater.from(getContext());
            View view = li.inflate(R.layout.dialog_name, null, false);

            EditText et = view.findViewById(R.id.input);
            // Names are capped at 15 characters as they are typed.
            et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});

            builder.setView(view);

            // This no-op listener only makes the OK button exist. The real handler is attached
            // after show(), so a rejected name leaves the dialog open instead of closing it
            // automatically.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            //Creating dialog box
            AlertDialog dialog = builder.create();

            dialog.show();

            final AlertDialog finalDialog = dialog;
            final View finalView = view;
            // getButton returns the button only after the dialog has been shown, so this call must
            // follow show().
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText inText = finalView.findViewById(R.id.input);
                    String val = inText.getText().toString();

                    //Check string for empty and bad words...
                    ArrayList<String> badWords = Utility.badWordsFound(getContext(), val);

                    // Any bad word keeps the dialog open and shows a toast, so the user can edit
                    // the name.
                    if (badWords.size() > 0) {
                        Toast.makeText(getContext(), "Name cannot contain bad words, please rename theme.", Toast.LENGTH_LONG).show();

                    } else {

                        // An empty name is still stored into myBar, but nothing is written to the
                        // database; the dialog closes either way.
                        myBar.setName(val);
                        if (!myBar.getName().equals("") ) {
                            // push() creates a new unique child key, so each named backup becomes
                            // a separate entry; that key is not copied back into myBar here.
                            mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").push().setValue(myBar);
                            btnBackup.setEnabled(false);
                        }
                        //All good dismiss dialog
                        finalDialog.dismiss();
                    }
                }

            });
        }
    }

    /**
     * Draws the current settings into backup_lin_current with the same layout rules as
     * calculateAndDisplayNewBar, then applies gradient or plain colours. The container is cleared
     * first, so a later call after a restore replaces the preview instead of appending to it.
     */
    private void updateCurrentDisplay(PowerBarItem item) {
        LinearLayout linCurrent = getView().findViewById(R.id.backup_lin_current);

        linCurrent.removeAllViews();

        ArrayList<Integer> barColours = new ArrayList<>();
        ArrayList<Integer> barRanges = new ArrayList<>();
        ArrayList<Float> weights = new ArrayList<>();

        String[] hexValues = item.getBar_hex().split(",");

        String[] rangeValues = item.getBar_range().split(",");

        // Each colour entry is parsed as a decimal int, so the list holds signed colour ints, not
        // hex text. The range list needs at least as many entries as the colour list; extra ranges
        // are ignored, and a non-numeric entry throws NumberFormatException.
        for(int i = 0; i < hexValues.length; i++){
            barColours.add(Integer.valueOf(hexValues[i].trim()));
            barRanges.add(Integer.valueOf(rangeValues[i].trim()));
        }

        //Add the divider regions
        if (item.getBar_position() == 0 || item.getBar_position() == 2) {

            // Positions 0 and 2 lay the bands out in one direction, with position 2 reversing the
            // colour order. Each view is tagged with its index so the gradient pass below can find
            // it with findViewWithTag.
            for (int i = 0; i < barRanges.size(); i++) {

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout linBar = (LinearLayout) layoutInflater.inflate(R.layout.bar_view, null);
                linBar.setTag(i);

                if (item.getBar_position() == 0)
                    linBar.setBackgroundColor(barColours.get(i));
                else
                    linBar.setBackgroundColor(barColours.get(barColours.size() - 1 - i));

                float weight = 0f;

                // Ranges are cumulative limits, so a band's weight is the gap to the previous
                // limit: for example, ranges 20,50,100 give weights 20, 30 and 50.
                if (i > 0){
                    weight = (barRanges.get(i) - barRanges.get(i - 1));
                    weights.add(weight);
                }

                else {
                    weight = barRanges.get(i);
                    weights.add(weight);
                }

                // Zero width lets the weight alone decide how much of the row each band takes.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        weight
                );

                linBar.setLayoutParams(param);

                // The view was inflated with no root, so it normally has no parent; the check
                // keeps addView from throwing if it does have one.
                if (linBar.getParent() != null) {
                    ((ViewGroup) linBar.getParent()).removeView(linBar);
                }

                linCurrent.addView(linBar);
            }
        }

        else {
            // Other positions draw a mirrored bar of 2n views: the first n run from the last band
            // inward to the first, and the next n run from the first band outward.
            for (int i = 0; i < barRanges.size() * 2; i++) {

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout linBar = (LinearLayout) layoutInflater.inflate(R.layout.bar_view, null);
                linBar.setTag(i);

                // Placeholder colour only: both the gradient branch and the plain branch below
                // recolour every one of these 2n views.
                if (i < barColours.size())
                    linBar.setBackgroundColor(i);
                else
                    linBar.setBackgroundColor(i - barColours.size());

                // For ranges 20,50,100 the first half gets 100-50=50, then 50-20=30, and at i =
                // n-1, where the else applies, ranges[0]=20, so weights holds 50,30,20.
                if (i < barRanges.size()){
                    int index = i + 1;
                    float weight = 0f;
                    if (barRanges.size() - index != 0) weight = barRanges.get(barRanges.size() - index) - barRanges.get(barRanges.size() - (i + 2));
                    else weight = barRanges.get(0);

                    weights.add(weight);

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            weight
                    );

                    linBar.setLayoutParams(param);
                }

                else {

                    // The second half reads weights backwards, so i = 3,4,5 gives 20,30,50. The
                    // full row then reads 50,30,20,20,30,50, symmetric about the centre.
                    float weightVal = weights.get(barRanges.size() - 1 - (i - barRanges.size()));

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            weightVal
                    );

                    linBar.setLayoutParams(param);
                }

                if (linBar.getParent() != null) {
                    ((ViewGroup) linBar.getParent()).removeView(linBar);
                }

                linCurrent.addView(linBar);
            }
        }

        // Gradient mode replaces the solid backgrounds with GradientDrawables. Plain mode only
        // recolours the mirrored layout, because the one-direction views already got their colours
        // above.
        if (item.getBar_gradient() == 1) {
            if (item.getBar_position() == 0 || item.getBar_position() == 2) {
                for (int i = 0; i < barRanges.size(); i++) {

                    GradientDrawable gd = new GradientDrawable();
                    GradientDrawable gd2 = new GradientDrawable();

                    if (item.getBar_position() == 2) {
                        gd.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                        gd2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    }
                    else {
                        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                        gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    }

                    LinearLayout segment;
                    if (item.getBar_position() == 0)
                        segment = linCurrent.findViewWithTag(i);
                    else
                        segment = linCurrent.findViewWithTag(barRanges.size() - 1 - i);

                    // Each band except the last starts in its own colour and blends into the next
                    // band's colour over its second half, using three evenly spaced stops. The
                    // last band stays solid. For position 2 the tag is looked up in reverse to
                    // match the reversed colours.
                    if (i == 0 && barColours.size() > 1) {
                        gd.setColors(new int[]{barColours.get(i), barColours.get(i), barColours.get(i + 1)});
                    } else if (i < barColours.size() - 1) {
                        gd.setColors(new int[]{barColours.get(i), barColours.get(i), barColours.get(i + 1)});
                    }
                    else
                        gd.setColors(new int[] {barColours.get(i), barColours.get(i)});

                    segment.setBackground(gd);
                }
            }
            else {

                // Mirrored gradient: band i is both the left view tagged n-1-i and the right view
                // tagged n+i, so both halves are filled in one pass. Orientation is set only for
                // position 1, and it points both gradients outward from the centre.
                for (int i = 0; i < barRanges.size(); i++) {

                    GradientDrawable gd = new GradientDrawable();
                    GradientDrawable gd2 = new GradientDrawable();

                    if (item.getBar_position() == 1) {
                        gd.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                        gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    }

                    LinearLayout leftSegment = linCurrent.findViewWithTag(barRanges.size() - 1 - i);
                    // weights.size() is n here, because only the first half added weights, so this
                    // is the mirror of the left view.
                    LinearLayout rightSegment = linCurrent.findViewWithTag(weights.size() + i);

                    // Band 0 is solid; each later band fades from the previous band's colour at
                    // its inner edge to its own colour at its outer edge.
                    if(i > 0 && barColours.size() > 1) {
                        gd.setColors(new int[]{barColours.get(i - 1), barColours.get(i)});
                        gd2.setColors(new int[]{barColours.get(i - 1), barColours.get(i)});
                    }

                    else {
                        gd.setColors(new int[]{barColours.get(i), barColours.get(i)});
                        gd2.setColors(new int[]{barColours.get(i), barColours.get(i)});
                    }

                    leftSegment.setBackground(gd);
                    rightSegment.setBackground(gd2);
                }
            }
        }

        else {
            // Plain mirrored colours: left view i takes colours from the last band inward, and
            // right view n+i takes them from the first band outward, matching the weights laid out
            // above.
            if (item.getBar_position() != 0 && item.getBar_position() != 2) {
                for (int i = 0; i < barRanges.size(); i++) {
                    LinearLayout leftSegment = linCurrent.findViewWithTag(i);
                    LinearLayout rightSegment = linCurrent.findViewWithTag(weights.size() + i);

                    leftSegment.setBackgroundColor(barColours.get(barColours.size() - 1 - i));

                    rightSegment.setBackgroundColor(barColours.get(i));
                }
            }
        }
    }

    /**
     * Reads the backup node once to find whether the current colour list is already backed up,
     * then builds a live FirebaseRecyclerAdapter over the same node. It relies on onViewCreated
     * having set sharedPreferences, btnBackup, backupRecycler and myBar.
     */
    private void updateDatabaseAdapter () {

        //Update our Buttton
        mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The screen may have been closed before the read returned.
                        if (getActivity() == null)
                            return;

                        // The adapter is built even when the backups node does not exist yet,
                        // so the first backup shows in the list as soon as it is pushed.
                        if (dataSnapshot.exists()) {

                            if (dataSnapshot.getChildrenCount() > 0) {
                                Iterable<DataSnapshot> iterable = dataSnapshot.getChildren();
                                if (iterable != null) {
                                    Iterator<DataSnapshot> child = iterable.iterator();
                                    // The loop runs getChildrenCount() times over a single
                                    // iterator, so the count and the iterator cover the same
                                    // children.
                                    for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                                        DataSnapshot currentChild = child.next();

                                        PowerBarItem bi = currentChild.getValue(PowerBarItem.class);
                                        if (bi != null) {
                                            String key = currentChild.getKey();
                                            bi.setId(key);

                                            // Backups are matched by colour list only. When
                                            // several backups share that list, the last one
                                            // iterated decides the name and id used for updating.
                                            bar_hex = sharedPreferences.getString(getResources().getString(R.string.pref_hex_values), "");

                                            // A match switches startBackup to overwrite mode and
                                            // labels the button with that backup's name.
                                            if (bi.getBar_hex().equals(bar_hex)) {
                                                btnBackup.setText(getResources().getString(R.string.lbl_update) + " " + bi.getName());
                                                myBar.setName(bi.getName());
                                                myBar.setId(bi.getId());
                                                myBar.setGen_bar_downloaded(bi.getGen_bar_downloaded());
                                                update = true;
                                                btnBackup.setEnabled(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                            //Update list with latest backups....
                            mFirebaseAdapter = new FirebaseRecyclerAdapter<PowerBarItem, BackupViewHolder>(
                                    PowerBarItem.class,
                                    R.layout.backup_row,
                                    BackupViewHolder.class,
                                    mFirebaseDatabaseReference.child("users").child(myUuid).child("backup")) {

                                // Stamps the database key onto each row model; delete, share and
                                // restore use it as the backup id.
                                @Override
                                protected PowerBarItem parseSnapshot(DataSnapshot snapshot) {
                                    PowerBarItem pbi = super.parseSnapshot(snapshot);
                                    if (pbi != null) {
                                        pbi.setId(snapshot.getKey());
                                    }
                                    return pbi;
                                }

                                // Rows are recycled, so every piece of row state is set on each
                                // bind, including both outcomes of the share button.
                                @Override
                                protected void populateViewHolder(final BackupViewHolder viewHolder,
                                                                  final PowerBarItem model, int position) {

                                    viewHolder.txtName.setText(" " + model.getName());
                                    viewHolder.btnDownload.setText(getResources().getString(R.string.lbl_restore));

                                    viewHolder.imgbtnThumbs.setVisibility(View.GONE);
                                    // A row already shared gets a disabled Shared label; any other
                                    // row gets an enabled Share button.
                                    if (myShares.contains(model.getId())) {
                                        viewHolder.btnShare.setVisibility(View.VISIBLE);
                                        viewHolder.btnShare.setText(getResources().getString(R.string.lbl_shared));
                                        viewHolder.btnShare.setEnabled(false);
                                    }
                                    else {
                                        viewHolder.btnShare.setVisibility(View.VISIBLE);
                                        viewHolder.btnShare.setText(getResources().getString(R.string.lbl_share));
                                        viewHolder.btnShare.setEnabled(true);
                                    }
                                    // Checked after the share state, so a downloaded backup shows
                                    // Downloaded and cannot be shared, whatever myShares says.
                                    if (model.getGen_bar_downloaded() == 1) {
                                        viewHolder.btnShare.setVisibility(View.VISIBLE);
                                        viewHolder.btnShare.setText(getResources().getString(R.string.lbl_downloaded));
                                        viewHolder.btnShare.setEnabled(false);
                                    }

                                    viewHolder.txtRating.setVisibility(View.GONE);

                                    // The bar builders append views and find them by tag. Views
                                    // left from the previous bind must be removed first, or
                                    // duplicate tags would make findViewWithTag return the old
                                    // views.
                                    viewHolder.linGradient.removeAllViews();
                                    viewHolder.linSegments.removeAllViews();

                                    //Gradient Bar
                                    createGradientBar(viewHolder.linGradient, model);
                                    createSegmentBar(viewHolder.linSegments, model);

                                    // A fresh listener on each bind captures this model and this
                                    // holder; the clicked view decides which of the three actions
                                    // runs.
                                    viewHolder.setOnClickListener(new FirebaseActivity.BackupViewHolder.ClickListener() {
                                        @Override
                                        public void onItemClick(View v, int position) {
                                            if (v == viewHolder.btnDownload) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
                                                builder.setMessage(R.string.restore_backup_warning)
                                                        .setTitle("Restore Settings");
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Restoring writes the backup into preferences. The
                                                        // backup button is disabled because the current
                                                        // settings now equal a stored backup.
                                                        restoreSettings(model);
                                                        btnBackup.setEnabled(false);
                                                    }
                                                });
                                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                                Dialog dialog = builder.create();
                                                dialog.show();
                                            } else if (v == viewHolder.btnDelete) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
                                                builder.setMessage(R.string.delete_backup_warning)
                                                        .setTitle("Delete Backup");
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Writing null removes the backup node, and the live
                                                        // adapter then drops the row.
                                                        mFirebaseDatabaseReference.child("users").child(myUuid).child("backup").child(model.getId()).setValue(null);

                                                        bar_hex = sharedPreferences.getString(getResources().getString(R.string.pref_hex_values),"");
                                                        // If the deleted backup held the current colours,
                                                        // the current settings are no longer backed up, so
                                                        // the button is enabled again.
                                                        if (model.getBar_hex().equals(bar_hex)) btnBackup.setEnabled(true);
                                                    }
                                                });
                                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // User cancelled the dialog

                                                    }
                                                });
                                                Dialog dialog = builder.create();
                                                dialog.show();
                                            }
                                            else if (v == viewHolder.btnShare) {
                                                // The share writes go outside the backup node the
                                                // adapter listens to, so the row is updated here by
                                                // hand.
                                                shareBackup(model);
                                                viewHolder.btnShare.setText("Shared");
                                                viewHolder.btnShare.setEnabled(false);
                                            }
                                        }
                                    });
                                }
                            };

                        // Replaces the adapter set in onViewCreated; false keeps the existing
                        // views instead of removing and recycling them.
                        backupRecycler.swapAdapter(mFirebaseAdapter,false);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Copies every stored field of the backup into local preferences, reports RESULT_OK to the
     * host, restarts the service if it is running, and redraws the preview from the new
     * preferences. A null item changes nothing.
     */
    private void restoreSettings(PowerBarItem item) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        //Update Settings
        if (item != null) {
            // Backups store flags as ints and preferences store booleans: only 1 maps to true, so
            // any other value restores as false.
            editor.putBoolean(getResources().getString(R.string.pref_statusbar), item.getBar_variable() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_minimize), item.getBar_minimize() == 1);
            editor.putInt(getResources().getString(R.string.pref_thick), item.getBar_thickness());
            editor.putInt(getResources().getString(R.string.pref_start_position), item.getBar_position());
            editor.putString(getResources().getString(R.string.pref_range_values), item.getBar_range());
            editor.putString(getResources().getString(R.string.pref_hex_values), item.getBar_hex());
            editor.putBoolean(getResources().getString(R.string.pref_gradient), item.getBar_gradient() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_segments), item.getBar_segments() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_empty_section), item.getBar_faded() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_auto_hide), item.getBar_hide_fs() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_hide_lockscreen), item.getBar_hide_lock() == 1);

            editor.putInt(getResources().getString(R.string.pref_chargebar_color), item.getCharge_colour());
            editor.putBoolean(getResources().getString(R.string.pref_chargebar_match_colour), item.getCharge_match() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_smooth_charge), item.getCharge_smooth() == 1);
            editor.putInt(getResources().getString(R.string.pref_charging_animation), item.getCharge_animation());

            editor.putBoolean(getResources().getString(R.string.pref_show_percentage), item.getText_show() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_show_percentage_symbol), item.getText_show_symbol() == 1);
            editor.putInt(getResources().getString(R.string.pref_percentage_thickness), item.getText_thickness());
            editor.putInt(getResources().getString(R.string.pref_percentage_position), item.getText_position());
            editor.putBoolean(getResources().getString(R.string.pref_percentage_match_color), item.getText_match_colour() == 1);

            editor.putBoolean(getResources().getString(R.string.pref_activate_on_boot), item.getGen_restart() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_notification), item.getGen_notification() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_notification_hide_icon), item.getGen_hide_icon() == 1);

            editor.putBoolean(getResources().getString(R.string.pref_notification_colour),item.getGen_notification_colour() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_notification_darker),item.getGen_notification_darker() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_notification_large),item.getGen_notification_large() == 1);
            editor.putBoolean(getResources().getString(R.string.pref_notification_celsius),item.getGen_notification_celsius() == 1);

            // commit() writes synchronously, so the values are stored before the service restart
            // below.
            editor.commit();

            // Replaces the RESULT_CANCELED set in onCreate, reusing the same returnIntent.
            getActivity().setResult(Activity.RESULT_OK,returnIntent);

            if (Utility.isMyServiceRunning(MainService.class, getContext())) {
                Utility.restartService(getContext(), serviceRunning);
            }

            // myBar is rebuilt from the new preferences; only the backup id is carried over from
            // the item.
            myBar = Utility.getCurrentBarSettings(sharedPreferences,getContext());
            myBar.setId(item.getId());

            updateCurrentDisplay(myBar);
        }
    }

    /**
     * Draws a gradient preview of a backup into a row container. calculateAndDisplayNewBar builds
     * the weighted views, then each view gets a GradientDrawable under the same stop rules as the
     * gradient branch of updateCurrentDisplay.
     */
    private void createGradientBar(LinearLayout progressBar, PowerBarItem item) {


        //Gradient Bar
        ArrayList<Integer> barColours = new ArrayList<>();

        String[] hexValues = item.getBar_hex().split(",");

        for(int i = 0; i < hexValues.length; i++){
            barColours.add(Integer.valueOf(hexValues[i].trim()));
        }

        calculateAndDisplayNewBar(progressBar, item);

        if (item.getBar_position() != 0 && item.getBar_position() != 2) {

            for (int i = 0; i < barColours.size(); i++) {

                GradientDrawable gd = new GradientDrawable();
                GradientDrawable gd2 = new GradientDrawable();

                if (item.getBar_position() == 1) {
                    gd.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                }

                // Tags n-1-i and n+i are the left and right views of band i in the mirrored layout
                // of 2n views.
                LinearLayout leftSegment = progressBar.findViewWithTag(barColours.size() - 1 - i);
                LinearLayout rightSegment = progressBar.findViewWithTag(barColours.size() + i);

                if (i > 0) {
                    gd.setColors(new int[]{barColours.get(i - 1), barColours.get(i)});
                    gd2.setColors(new int[]{barColours.get(i - 1), barColours.get(i)});
                } else {
                    gd.setColors(new int[]{barColours.get(i), barColours.get(i)});
                    gd2.setColors(new int[]{barColours.get(i), barColours.get(i)});
                }


                leftSegment.setBackgroundColor(Color.TRANSPARENT);
                leftSegment.setBackground(gd);

                rightSegment.setBackgroundColor(Color.TRANSPARENT);
                rightSegment.setBackground(gd2);
            }
        } else {
            for (int i = 0; i < barColours.size(); i++) {


                GradientDrawable gd = new GradientDrawable();
                GradientDrawable gd2 = new GradientDrawable();

                if (item.getBar_position() == 2) {
                    gd.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                    gd2.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                }
                else {
                    gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    gd2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                }

                LinearLayout segment;

                // Position 2 laid the colours out in reverse, so band i sits at tag n-1-i.
                if (item.getBar_position() == 0)
                    segment = progressBar.findViewWithTag(i);
                else
                    segment = progressBar.findViewWithTag(barColours.size() - 1 - i);

                //Create three gradients
                //Start
                if (i == 0 && barColours.size() > 1) {
                    gd.setColors(new int[] {barColours.get(i), barColours.get(i),barColours.get(i+1)});
                }
                else if (i < barColours.size()-1) {
                    //Create 3 stop gradient
                    gd.setColors(new int[] {barColours.get(i),barColours.get(i),barColours.get(i + 1)});
                }
                else
                    gd.setColors(new int[] {barColours.get(i), barColours.get(i)});

                segment.setBackgroundColor(Color.TRANSPARENT);
                segment.setBackground(gd);
            }
        }
    }

    /**
     * Draws a plain, solid-colour preview. calculateAndDisplayNewBar already colours the
     * one-direction layouts, so only the placeholder colours of the mirrored layout are replaced
     * here.
     */
    private void createSegmentBar(LinearLayout progressBar, PowerBarItem item) {

        //Gradient Bar
        ArrayList<Integer> barColours = new ArrayList<>();

        String[] hexValues = item.getBar_hex().split(",");

        for(int i = 0; i < hexValues.length; i++){
            barColours.add(Integer.valueOf(hexValues[i].trim()));
        }

        calculateAndDisplayNewBar(progressBar,item);

        if (item.getBar_position() != 0 && item.getBar_position() != 2) {
            for (int i = 0; i < barColours.size(); i++) {
                LinearLayout leftSegment = progressBar.findViewWithTag(i);
                LinearLayout rightSegment = progressBar.findViewWithTag(barColours.size() + i);

                leftSegment.setBackgroundColor(barColours.get(barColours.size() - 1 - i));

                rightSegment.setBackgroundColor(barColours.get(i));
            }
        }
    }

    /**
     * Appends to linBar one weighted view per band for positions 0 and 2, or two per band for
     * mirrored positions, tagging each view with its index. It does not clear linBar, so callers
     * remove old children first. Weights follow the same rules as updateCurrentDisplay: ranges
     * 20,50,100 give 20,30,50, and the mirrored layout gives 50,30,20,20,30,50.
     */
    private void calculateAndDisplayNewBar(LinearLayout linBar, PowerBarItem item) {
        ArrayList<Integer> barColours = new ArrayList<>();
        ArrayList<Integer> barRanges = new ArrayList<>();
        ArrayList<Float> weights = new ArrayList<>();

        String[] hexValues = item.getBar_hex().split(",");

        String[] rangeValues = item.getBar_range().split(",");

        // The range list must have at least as many entries as the colour list, and every entry
        // must parse as a decimal int.
        for(int i = 0; i < hexValues.length; i++){
            barColours.add(Integer.valueOf(hexValues[i].trim()));
            barRanges.add(Integer.valueOf(rangeValues[i].trim()));
        }

        //Add the divider regions
        if (item.getBar_position() == 0 || item.getBar_position() == 2) {

            for (int i = 0; i < barRanges.size(); i++) {

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout linBarView = (LinearLayout) layoutInflater.inflate(R.layout.bar_view, null);
                linBarView.setTag(i);

                if (item.getBar_position() == 0)
                    linBarView.setBackgroundColor(barColours.get(i));
                else
                    linBarView.setBackgroundColor(barColours.get(barColours.size() - 1 - i));

                float weight = 0f;

                if (i > 0) {
                    weight = (barRanges.get(i) - barRanges.get(i - 1));
                    weights.add(weight);
                } else {
                    weight = barRanges.get(i);
                    weights.add(weight);
                }

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        weight
                );

                linBarView.setLayoutParams(param);

                if (linBarView.getParent() != null) {
                    ((ViewGroup) linBarView.getParent()).removeView(linBarView);
                }

                linBar.addView(linBarView);
            }
        } else {
            for (int i = 0; i < barRanges.size() * 2; i++) {

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout linBarView = (LinearLayout) layoutInflater.inflate(R.layout.bar_view, null);
                linBarView.setTag(i);

                if (i < barColours.size())
                    linBarView.setBackgroundColor(i);
                else {
                    linBarView.setBackgroundColor(i - barColours.size());
                }

                if (i < barRanges.size()) {
                    int index = i + 1;
                    float weight = 0f;
                    if (barRanges.size() - index != 0)
                        weight = barRanges.get(barRanges.size() - index) - barRanges.get(barRanges.size() - (i + 2));
                    else weight = barRanges.get(0);

                    weights.add(weight);

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            weight
                    );

                    linBarView.setLayoutParams(param);
                } else {

                    float weightVal = weights.get(barRanges.size() - 1 - (i - barRanges.size()));

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            weightVal
                    );

                    linBarView.setLayoutParams(param);
                }

                if (linBarView.getParent() != null) {
                    ((ViewGroup) linBarView.getParent()).removeView(linBarView);
                }

                linBar.addView(linBarView);
            }
        }
    }
}
