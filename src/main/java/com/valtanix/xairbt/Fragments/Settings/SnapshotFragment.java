/*
 * Shows the stored snapshot list and lets the user sort it, load, rename, delete or create
 * snapshots. onCreateView finds the views, gives the adapter its colours, restores the sort choice
 * from default SharedPreferences and applies it with setSortBy. The adapter reports row actions
 * back through the SnapshotListener methods, which call XAIRClient or XAIRController and then
 * refresh the list through update(). The three sort fields are shared by sortByClicked, setSortBy
 * and savePreferences. loadingHandler links the delayed overlay hide in loadClicked to the cancel
 * button, which can drop it early.
 */
package com.valtanix.xairbt.Fragments.Settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Adaptors.SnapshotRecyclerViewAdapter;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.LoadFilterView;
import com.valtanix.xairbt.CustomUI.ProgressBarView;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

/**
 * The fragment is the adapter's listener, so the adapter is built with this and forwards load,
 * delete and rename taps here.
 */
public class SnapshotFragment extends Fragment implements SnapshotRecyclerViewAdapter.SnapshotListener {
    private static final String TAG = "SnapshotFragment";
    private RecyclerView recyclerView;
    private SnapshotRecyclerViewAdapter snapshotRecyclerViewAdapter;

    private TextView newTextView;
    private ImageView sortByDateImageView;
    private ImageView sortByNameImageView;
    private View loadingSnapshotOverlay;
    private View cancelButton;
    private ProgressBarView progressBarView;
    private LoadFilterView loadFilterView;

    /**
     * Each column keeps its own direction flag, so switching to the other column and back keeps
     * the direction chosen earlier.
     */
    private boolean sortNameAsc;
    private boolean sortDateAsc;
    /**
     * Holds one of the two XAIRClient sort codes, by created-at or by snapshot name, and says
     * which column is active.
     */
    private int selectedSort;

    /**
     * The rename and new-snapshot dialogs share this field. Each one dismisses a dialog that is
     * still showing before it builds its own, so at most one is open from here.
     */
    private AlertDialog alertDialog;
    /**
     * A single handler lets the cancel button remove the hide that loadClicked posted, because
     * removeCallbacksAndMessages(null) clears everything queued on it.
     */
    private final Handler loadingHandler = new Handler();

    public SnapshotFragment() {
    }

    @SuppressWarnings("unused")
    public static SnapshotFragment newInstance() {
        // The arguments Bundle is empty; it is attached so getArguments() returns a Bundle rather
        // than null.
        SnapshotFragment fragment = new SnapshotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_snapshot_list, container, false);

        recyclerView = view.findViewById(R.id.list);

        snapshotRecyclerViewAdapter = new SnapshotRecyclerViewAdapter(this);
        // Colours and the row background are set on the adapter before it is attached to the
        // RecyclerView.
        snapshotRecyclerViewAdapter.setSwipeLayoutBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.state_settings_dark_snapshot));
        snapshotRecyclerViewAdapter.setDateTextColor(ContextCompat.getColor(getContext(), R.color.lightShade));
        snapshotRecyclerViewAdapter.setNameTextColor(ContextCompat.getColor(getContext(), R.color.white));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(snapshotRecyclerViewAdapter);

        newTextView = view.findViewById(R.id.newButton);
        sortByDateImageView = view.findViewById(R.id.sortByDateImageView);
        sortByNameImageView = view.findViewById(R.id.sortByNameImageView);
        loadingSnapshotOverlay = view.findViewById(R.id.loadingSnapshotOverlay);
        cancelButton = view.findViewById(R.id.cancelButton);
        progressBarView = view.findViewById(R.id.progressBarView);
        loadFilterView = view.findViewById(R.id.loadFilterView);

        // The loading overlay stays hidden until loadClicked shows it.
        loadingSnapshotOverlay.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the wait at once and drops the hide still pending from loadClicked.
                loadingHandler.removeCallbacksAndMessages(null);
                progressBarView.stopAnimating();
                loadingSnapshotOverlay.setVisibility(View.GONE);
            }
        });

        progressBarView.setActiveBarColour(ContextCompat.getColor(getContext(), R.color.amber));
        progressBarView.setInactiveBarColour(ContextCompat.getColor(getContext(), R.color.white));

        // Both sort icons go to sortByClicked, which uses the view id to decide which column was
        // tapped.
        sortByDateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByClicked(v);
            }
        });
        sortByNameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByClicked(v);
            }
        });
        newTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSnapshotButtonClicked();
            }
        });

        // On first run the defaults are created-at sort, date descending and name ascending.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        selectedSort = sharedPreferences.getInt("SELECTED_SORT", XAIRClient.InternalSnapshotSortByCreatedAt());
        sortDateAsc = sharedPreferences.getBoolean("SORT_DATE_ASC", false);
        sortNameAsc = sharedPreferences.getBoolean("SORT_NAME_ASC", true);

        // setSortBy must run after the image views and the adapter exist, because it changes both.
        setSortBy();

        snapshotRecyclerViewAdapter.update();
        // update() refreshes the adapter again, posted to the UI thread, and also reloads the
        // filter view's checked states.
        update();
        return view;
    }

    private void update() {
        // getActivity() returns null when the fragment is not attached, and then the refresh is
        // skipped.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snapshotRecyclerViewAdapter.update();
                    loadFilterView.loadCheckedStates();
                }
            });
        }
    }

    @Override
    public void loadClicked(String fileName) {
        XAIRController.getInstance().loadInternalSnapshot(fileName);
        // The load is requested first, then any swiped-open rows are closed before the overlay
        // covers the list.
        snapshotRecyclerViewAdapter.closeAllSwipes();

        loadingSnapshotOverlay.setVisibility(View.VISIBLE);
        progressBarView.startAnimating();

        // The overlay and animation stop after a fixed 1000 ms, unless Cancel drops this first.
        loadingHandler.postDelayed(
            new Runnable() {
                public void run() {
                    progressBarView.stopAnimating();
                    loadingSnapshotOverlay.setVisibility(View.GONE);
                }
            },
        1000);
    }

    @Override
    public void snapshotDeleted(String fileName) {
        // The list is refreshed after the delete so the removed row disappears.
        XAIRClient.getInstance().deleteInternalSnapshot(fileName);
        update();
    }

    @Override
    public void renameSnapshotClicked(final String fileName, String oldName) {
        //TODO: Move this to a common class
        if(null != alertDialog && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        // The dialog content is a LinearLayout holding one EditText, filled with the current name
        // and inset left and right by text_margin.
        LinearLayout linearLayout = new LinearLayout(getContext());
        final EditText editText = new EditText(getContext());
        editText.setHint(R.string.title);
        editText.setText(oldName);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = (int)getResources().getDimension(R.dimen.text_margin);
        layoutParams.rightMargin = (int)getResources().getDimension(R.dimen.text_margin);
        editText.setLayoutParams(layoutParams);
        linearLayout.addView(editText);

        alertDialog = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogTheme)
            .setTitle(R.string.rename_snapshot)
            .setMessage(R.string.save_snapshot_message)
            .setView(linearLayout)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The typed text is passed unchanged, and an empty name is not checked here.
                    XAIRClient.getInstance().renameInternalSnapshot(fileName, editText.getText().toString());
                    update();
                    alertDialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    alertDialog.dismiss();
                }
            })
            .create();
        // Button colours are set in onShow because AlertDialog only creates its buttons when it is
        // shown, and getButton returns null before that.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.red));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.grey1));
            }
        });
        alertDialog.show();
    }

    private void newSnapshotButtonClicked() {
        //TODO: Move this to a common class
        if(null != alertDialog && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        // Builds the same dialog layout as the rename dialog, but the EditText starts empty and
        // shows only the title hint.
        LinearLayout linearLayout = new LinearLayout(getContext());
        final EditText editText = new EditText(getContext());
        editText.setHint(R.string.title);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = (int)getResources().getDimension(R.dimen.text_margin);
        layoutParams.rightMargin = (int)getResources().getDimension(R.dimen.text_margin);
        editText.setLayoutParams(layoutParams);
        linearLayout.addView(editText);

        alertDialog = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogTheme)
            .setTitle(R.string.save_snapshot)
            .setMessage(R.string.save_snapshot_message)
            .setView(linearLayout)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The new snapshot takes the typed text as its name, then the list is
                    // refreshed.
                    XAIRClient.getInstance().addInternalSnapshot(editText.getText().toString());
                    update();
                    alertDialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   alertDialog.dismiss();
                }
            })
            .create();
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.red));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.grey1));
            }
        });
        alertDialog.show();
    }

    /**
     * Tapping the active column flips its direction, and tapping the other column makes it active
     * with its stored direction. For example, with date descending active: a date tap gives date
     * ascending, then a name tap gives name sort with sortNameAsc unchanged.
     */
    private void sortByClicked(View view) {
        switch(view.getId()) {
            case R.id.sortByDateImageView:
                if(selectedSort == XAIRClient.InternalSnapshotSortByCreatedAt()) {
                    sortDateAsc = !sortDateAsc;
                }
                selectedSort = XAIRClient.InternalSnapshotSortByCreatedAt();
                break;

            case R.id.sortByNameImageView:
                if(selectedSort == XAIRClient.InternalSnapshotSortBySnapshotName()) {
                    sortNameAsc = !sortNameAsc;
                }
                selectedSort = XAIRClient.InternalSnapshotSortBySnapshotName();
                break;
        }

        // The new state is saved before setSortBy shows it, so the same choice is restored next
        // time the view is created.
        savePreferences();
        setSortBy();
    }

    /**
     * The active column gets an "_active" icon and the other an "_inactive" one, and both icons
     * still show their own direction. The adapter receives the selected code and that column's
     * direction flag. If selectedSort matches neither code, nothing is changed.
     */
    private void setSortBy() {
        if(selectedSort == XAIRClient.InternalSnapshotSortBySnapshotName()) {
            if(sortNameAsc) {
                sortByNameImageView.setImageResource(R.drawable.alphabetic_ascending_sort_active);
            }
            else {
                sortByNameImageView.setImageResource(R.drawable.alphabetic_descending_sort_active);
            }

            if(sortDateAsc) {
                sortByDateImageView.setImageResource(R.drawable.date_ascending_sort_inactive);
            }
            else {
                sortByDateImageView.setImageResource(R.drawable.date_descending_sort_inactive);
            }

            // With name sort selected, only sortNameAsc is sent to the adapter, and sortDateAsc
            // affects just the inactive date icon.
            snapshotRecyclerViewAdapter.setSortBy(selectedSort, sortNameAsc);
        }
        else if(selectedSort == XAIRClient.InternalSnapshotSortByCreatedAt()) {
            if(sortNameAsc) {
                sortByNameImageView.setImageResource(R.drawable.alphabetic_ascending_sort_inactive);
            }
            else {
                sortByNameImageView.setImageResource(R.drawable.alphabetic_descending_sort_inactive);
            }

            if(sortDateAsc) {
                sortByDateImageView.setImageResource(R.drawable.date_ascending_sort_active);
            }
            else {
                sortByDateImageView.setImageResource(R.drawable.date_descending_sort_active);
            }

            // With created-at sort selected, sortDateAsc sets the order, and sortNameAsc affects
            // just the inactive name icon.
            snapshotRecyclerViewAdapter.setSortBy(selectedSort, sortDateAsc);
        }
    }

    /**
     * Writes the same three keys that onCreateView reads. apply() stores them in memory at once
     * and writes them to disk in the background.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putInt("SELECTED_SORT", selectedSort);
        editor.putBoolean("SORT_NAME_ASC", sortNameAsc);
        editor.putBoolean("SORT_DATE_ASC", sortDateAsc);
        editor.apply();
    }
}
