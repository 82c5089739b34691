/*
 * Shows a grid of sixteen mixer snapshot cells and lets the user load, save, rename, clear or
 * reset snapshots through confirmation dialogs. Snapshot names and the last loaded slot come from
 * the XAIRClient singleton, and commands go out through the XAIRController singleton. The fragment
 * listens for controller events only between onResume and onPause, and answers snapshot replies by
 * refreshing its selection and calling updateUI. Cells are numbered from 1, and every command
 * subtracts one to get the client's zero-based slot. A separate edit mode keeps its own selection,
 * so picking a cell to rename or clear never loads it.
 */
package com.valtanix.xairbt.Fragments.Settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Cells.DeviceSnapshotCell;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.LoadFilterView;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import java.util.ArrayList;

/**
 * Implements the cell delegate, so taps on numbered cells arrive in deviceSnapshotSelected and
 * taps on the reset cell arrive in resetButtonPressed.
 */
public class DeviceSnapshotFragment extends Fragment implements DeviceSnapshotCell.DeviceSnapshotDelegate {
    private static final String TAG = "DeviceSnapshotFragment";

    private Button saveButton;

    private LoadFilterView loadFilterView;

    /**
     * When true, cell taps only move editingSelectedIndex, and the edit header with rename, clear
     * and save replaces the normal header.
     */
    private boolean isEditing;
    private View snapshotHeaderLayout;
    private View snapshotEditHeaderLayout;
    /**
     * One-based number of the loaded snapshot's cell, matching cell indexes 1..15; -1 means none,
     * so no numbered cell shows as selected.
     */
    private int selectedIndex = -1;
    /**
     * One-based cell chosen while editing; it is copied from selectedIndex each time edit mode
     * starts, and values of zero or below make save, rename and clear do nothing.
     */
    private int editingSelectedIndex;

    /**
     * Holds the single dialog on screen; each dialog method dismisses the old one before it builds
     * a new one, so dialogs never stack.
     */
    private AlertDialog alertDialog;

    private TextView snapshotEditTextView;
    private Button editButton;
    private View doneButton;
    private Button renameButton;
    private Button clearButton;

    private GridLayout gridLayout;

    /**
     * All sixteen cells in grid order, kept so updateUI can reach them without walking the grid's
     * children.
     */
    private ArrayList<DeviceSnapshotCell> deviceSnapshotCells;

    /**
     * Built once in onCreateView and registered only while the fragment is resumed, so no replies
     * arrive after onPause.
     */
    private XAIRController.EventListener eventListener;

    /**
     * Passes an empty arguments Bundle; the fragment reads no arguments.
     */
    public static DeviceSnapshotFragment newInstance() {
        DeviceSnapshotFragment fragment = new DeviceSnapshotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_snapshot, container, false);


        snapshotEditTextView = rootView.findViewById(R.id.snapshotEditTextView);

        editButton = rootView.findViewById(R.id.editButton);
        doneButton = rootView.findViewById(R.id.doneButton);
        renameButton = rootView.findViewById(R.id.renameButton);
        clearButton = rootView.findViewById(R.id.clearButton);
        saveButton = rootView.findViewById(R.id.saveButton);

        snapshotHeaderLayout = rootView.findViewById(R.id.snapshotHeaderLayout);
        snapshotEditHeaderLayout = rootView.findViewById(R.id.snapshotEditHeaderLayout);

        gridLayout = rootView.findViewById(R.id.gridLayout);

        loadFilterView = rootView.findViewById(R.id.loadFilterView);

        // Fifteen numbered cells plus one reset cell make sixteen, which is the capacity given
        // here.
        deviceSnapshotCells = new ArrayList<DeviceSnapshotCell>(16);

        // Border width in pixels, used below as the margin on every side of each cell.
        int widthBetween = (int) (getResources().getDimension(R.dimen.mainActivityBorderWidth));

        // Numbered cells get indexes 1 to 15; slot n on the client is cell n + 1, so cell 1 maps
        // to slot 0.
        for (int i = 1; i <= 15; i++) {
            DeviceSnapshotCell deviceSnapshotCell = new DeviceSnapshotCell(getContext(), this);
            deviceSnapshotCell.setIndex(i);
            gridLayout.addView(deviceSnapshotCell);
            deviceSnapshotCells.add(deviceSnapshotCell);
        }

        // The reset cell is added last and has no setIndex call; its taps go to resetButtonPressed
        // instead of deviceSnapshotSelected.
        DeviceSnapshotCell deviceSnapshotCell = new DeviceSnapshotCell(getContext(), this);
        deviceSnapshotCell.setResetButton(true);
        gridLayout.addView(deviceSnapshotCell);
        deviceSnapshotCells.add(deviceSnapshotCell);


        // A width and height of zero with a weight of 1.0 in both specs makes the grid share its
        // space evenly, so all cells come out the same size whatever the screen.
        for (int i = 0; i < gridLayout.getChildCount(); ++i) {
            View child = gridLayout.getChildAt(i);
            GridLayout.LayoutParams childParam = (GridLayout.LayoutParams) child.getLayoutParams();

            childParam.width = 0;
            childParam.height = 0;
            childParam.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
            childParam.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
            childParam.setMargins(widthBetween, widthBetween, widthBetween, widthBetween);

            child.setLayoutParams(childParam);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIsEditing(true);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIsEditing(false);
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameButtonClicked();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearButtonClicked();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveButtonClicked();
            }
        });

        // Name and load replies can change which slot was last loaded, so they re-read the
        // selection first; delete, save and rename replies change only names, so they just redraw.
        eventListener = new XAIRController.EventListener() {
            @Override
            public void commandReceived(XAIRCommand xairCommand) {
                if (xairCommand.getCommandType() == XAIRClient.CommandTypeSnapShotNames()) {
                    updateSelectedIndex();
                    updateUI();
                } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeSnapshotDelete()) {
                    updateUI();
                } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeSnapshotSave()) {
                    updateUI();
                } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeSnapshotRename()) {
                    updateUI();
                } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeSnapshotLoad()) {
                    updateSelectedIndex();
                    updateUI();
                }
            }

            @Override
            public void commandErrorReceived(XAIRCommand xairCommand) {

            }

            // On a new connection the cached names may be stale, so a fresh name request is sent.
            @Override
            public void onConnected() {
                XAIRController.getInstance().updateSnapShotNames();
            }
        };

        // Draws the grid once with whatever names the client already holds, before any reply
        // arrives.
        updateUI();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the selection before listening, since a snapshot may have been loaded while the
        // fragment was paused.
        updateSelectedIndex();

        XAIRController.getInstance().addListener(eventListener);

        // The listener is added first, so the reply to this request is caught and triggers
        // updateUI.
        XAIRController.getInstance().updateSnapShotNames();
    }

    @Override
    public void onPause() {
        super.onPause();

        XAIRController.getInstance().removeListener(eventListener);
    }

    /**
     * Does nothing when the fragment has no activity; otherwise it posts the work to the UI
     * thread, so listener callbacks and dialog handlers can all call it.
     */
    private void updateUI() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isEditing) {
                        snapshotHeaderLayout.setVisibility(View.INVISIBLE);
                        snapshotEditHeaderLayout.setVisibility(View.VISIBLE);
                        // The header number is the one-based cell number; with
                        // editingSelectedIndex 3 it is formatted into the snapshot_edit_header
                        // string, and with no valid pick the text is cleared.
                        if(editingSelectedIndex > 0) {
                            snapshotEditTextView.setText(String.format(getResources().getString(R.string.snapshot_edit_header), editingSelectedIndex));
                        } else {
                            snapshotEditTextView.setText("");
                        }
                    } else {
                        snapshotHeaderLayout.setVisibility(View.VISIBLE);
                        snapshotEditHeaderLayout.setVisibility(View.INVISIBLE);
                    }

                    for (DeviceSnapshotCell deviceSnapshotCell : deviceSnapshotCells) {

                        // Edit mode highlights the cell being edited, and normal mode highlights
                        // the loaded cell, so the two selections never show at the same time.
                        if(isEditing) {
                            deviceSnapshotCell.setSelected(deviceSnapshotCell.getIndex() == editingSelectedIndex);
                        } else {
                            deviceSnapshotCell.setSelected(deviceSnapshotCell.getIndex() == selectedIndex);
                        }

                        deviceSnapshotCell.setEditing(isEditing);
                        // Only cells with a positive index get a name, read from client slot index
                        // - 1; for cell 7 that is slot 6.
                        if (deviceSnapshotCell.getIndex() > 0) {
                            deviceSnapshotCell.setName(XAIRController.getInstance().getXairClient().getSnapShotNameAtIndex(deviceSnapshotCell.getIndex() - 1));
                        }

                        deviceSnapshotCell.refreshUI();

                    }

                    // Reloads the load filter checkboxes on every refresh, alongside the cells.
                    loadFilterView.loadCheckedStates();
                }
            });
        }
    }

    /**
     * Opens a name dialog for the chosen cell, prefilled with its current name, and on Save sends
     * a save command with that name to slot editingSelectedIndex - 1.
     */
    private void saveButtonClicked() {

        // Zero or below means no cell is picked for editing, so no dialog opens.
        if(editingSelectedIndex <= 0) {
            return;
        }

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // The EditText sits in a LinearLayout so its left and right margins take effect inside the
        // dialog.
        LinearLayout container = new LinearLayout(getContext());

        final EditText editText = new EditText(getContext());
        editText.setHint(R.string.title);
        editText.setText(XAIRClient.getInstance().getSnapShotNameAtIndex(editingSelectedIndex - 1));

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.text_margin);
        linearLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.text_margin);

        editText.setLayoutParams(linearLayoutParams);

        container.addView(editText);

        alertDialog = new AlertDialog.Builder(getContext(),
                R.style.CustomAlertDialogTheme)
                .setTitle(R.string.save_snapshot)
                .setMessage(R.string.save_snapshot_message)
                .setView(container)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The selection can change while the dialog is open, so it is checked
                        // again and the current value is used, not the one the dialog opened with.
                        if(editingSelectedIndex > 0) {
                            XAIRController.getInstance().sendSaveSnapShotCommand(editText.getText().toString(), editingSelectedIndex - 1);
                        }

                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertDialog.dismiss();
                    }
                }).create();

        // Button colours are set in onShow because getButton returns the buttons only once the
        // dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the same name dialog as saveButtonClicked with a rename title, but Save sends an
     * update command, which renames the slot instead of storing the mixer state in it.
     */
    private void renameButtonClicked() {

        if(editingSelectedIndex <= 0) {
            return;
        }

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        LinearLayout container = new LinearLayout(getContext());

        final EditText editText = new EditText(getContext());
        editText.setHint(R.string.title);
        editText.setText(XAIRClient.getInstance().getSnapShotNameAtIndex(editingSelectedIndex - 1));

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.text_margin);
        linearLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.text_margin);

        editText.setLayoutParams(linearLayoutParams);

        container.addView(editText);

        alertDialog = new AlertDialog.Builder(getContext(),
                R.style.CustomAlertDialogTheme)
                .setTitle(R.string.rename_snapshot)
                .setMessage(R.string.save_snapshot_message)
                .setView(container)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if(editingSelectedIndex > 0) {
                            XAIRController.getInstance().sendUpdateSnapShotCommand(editText.getText().toString(), editingSelectedIndex - 1);
                        }

                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertDialog.dismiss();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
            }
        });

        alertDialog.show();
    }

    /**
     * Unlike save and rename, this also needs edit mode; then it asks for confirmation and sends a
     * delete for slot editingSelectedIndex - 1.
     */
    private void clearButtonClicked() {
        if(!isEditing) {
            return;
        }

        if(editingSelectedIndex <= 0) {
            return;
        }

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(getContext(),
                R.style.CustomAlertDialogTheme)
                .setTitle(R.string.clear_snapshot)
                .setMessage(R.string.clear_snapshot_message)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        XAIRController.getInstance().sendDeleteSnapShotCommand(editingSelectedIndex - 1);

                        // Redraws right away; the delete reply then redraws again through the
                        // listener.
                        updateUI();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertDialog.dismiss();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
            }
        });

        alertDialog.show();
    }

    /**
     * Entering edit mode starts from the loaded cell, so its number shows in the header at once;
     * leaving edit mode keeps editingSelectedIndex but normal mode ignores it.
     */
    private void setIsEditing(boolean value) {
        isEditing = value;

        if (isEditing) {
            editingSelectedIndex = selectedIndex;
        }

        updateUI();
    }

    /**
     * In edit mode a tap only moves the edit selection; otherwise it opens a dialog to load the
     * tapped snapshot, or an error if that slot is empty.
     */
    @Override
    public void deviceSnapshotSelected(final int index) {
        if(isEditing) {
            editingSelectedIndex = index;
            updateUI();
        } else {

            if(alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            // The emptiness check uses the zero-based slot, so tapping cell 1 checks slot 0.
            if(XAIRClient.getInstance().isSnapshotEmptyAtIndex(index - 1)) {
                alertDialog = new AlertDialog.Builder(getContext(),
                        R.style.CustomAlertDialogTheme)
                        .setTitle(R.string.load_snapshot)
                        .setMessage(R.string.load_empty_snapshot_error)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                alertDialog.dismiss();
                            }
                        })
                        .create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
                    }
                });

                alertDialog.show();
            } else {
                alertDialog = new AlertDialog.Builder(getContext(),
                        R.style.CustomAlertDialogTheme)
                        .setTitle(R.string.load_snapshot)
                        .setMessage(R.string.load_snapshot_message)
                        .setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The selection is set before the load is sent, so the redraw
                                // below highlights the new cell at once; the load reply later
                                // replaces it with the client's last loaded index.
                                selectedIndex = index;

                                XAIRController.getInstance().sendLoadSnapShotCommand(selectedIndex - 1);

                                updateUI();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                alertDialog.dismiss();
                            }
                        }).create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
                    }
                });

                alertDialog.show();
            }
        }
    }

    /**
     * Asks for confirmation, then sends the load-default command and clears the selection.
     */
    @Override
    public void resetButtonPressed() {

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(getContext(),
                R.style.CustomAlertDialogTheme)
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_snapshot_message)
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        XAIRController.getInstance().sendLoadDefaultSnapShotCommand();

                        // A value of -1 matches none of the numbered cells 1..15, so after a reset
                        // none of them is highlighted.
                        selectedIndex = -1;

                        alertDialog.dismiss();

                        updateUI();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertDialog.dismiss();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
            }
        });
        alertDialog.show();

    }

    /**
     * Turns the client's zero-based last-loaded slot into a cell number; a returned 4 selects cell
     * 5.
     */
    private void updateSelectedIndex() {
        this.selectedIndex = XAIRClient.getInstance().getLastLoadedSnapshotIndex() + 1;
    }
}
