/*
 * Drives the main screen of a Bluetooth mixer remote. It shows the input channels either as mixer
 * strips or as a stage layout, with one output bus fader and its meters on the side and a slide-in
 * menu that opens a settings activity. Faders, overlays and bus buttons send commands through the
 * XAIRController singleton, and the selectedBus field decides which output each level change
 * targets. Incoming commands and meter updates arrive through eventListener, which is registered
 * in onResume and removed in onPause. Each update reads current values from the XAIRClient
 * singleton and applies them to the views through runOnUiThread.
 */
package com.valtanix.xairbt.Activities;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.BusPanView;
import com.valtanix.xairbt.CustomUI.FaderView;
import com.valtanix.xairbt.CustomUI.GainReductionView;
import com.valtanix.xairbt.CustomUI.MixerView;
import com.valtanix.xairbt.CustomUI.OutputBusButton;
import com.valtanix.xairbt.CustomUI.OverlayView;
import com.valtanix.xairbt.CustomUI.StageView;
import com.valtanix.xairbt.CustomUI.VolumeBarView;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.FileReader;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the output fader, the mixer strips and the stage view. Each callback
 * turns a gesture into a controller command or opens the shared overlay.
 */
public class MainActivity extends BluetoothBaseActivity implements FaderView.FaderViewDelegate, MixerView.MixerViewDelegate,
                                                                            StageView.StageViewDelegate
{

    //region public constants

    // =========================================================================
    // Public Constants
    // =========================================================================

    public static final int SETTINGS_ACTIVITY_REQUEST_CODE = 6969;
    /**
     * Log tag used by clickedMenuItem and highlightMenuItem when they meet an unknown or
     * out-of-range item.
     */
    public static final String TAG = "MainActivity";

    //endregion

    //region private constants

    // =========================================================================
    // Private Constants
    // =========================================================================

    private static final int REQUEST_ENABLE_BT = 69;

    //endregion

    //region private variables
    // =========================================================================
    // Private Variables
    // =========================================================================

    /** Array for highlighting which tab we are currently on */
    private ArrayList<View> menuTabsArray;

    /**
     * Filled in onCreate in the order fx2, fx1, mon2, mon1, main. initializeViews selects the last
     * entry, so the main bus is the starting selection, and updateSelectedOutputBusViews walks the
     * list to mark only the matching button as selected.
     */
    private ArrayList<OutputBusButton> outputBusButtonsArray;

    /** Used for getting the currently selected bus for setting value changes etc */
    private XAIRClient.OutputBus selectedBus;

    /**
     * Slides right by the menu width when the menu opens, so the two layouts move together.
     */
    private View mainLayout;
    /**
     * The menu counts as closed while its translationX is negative. toggleMenu relies on this, and
     * initializeViews starts it off-screen by its own width.
     */
    private View menuLayout;

    /**
     * Left and right output meters. setMeters feeds both, mirroring the left reading into the
     * right bar when the selected bus is not stereo.
     */
    private VolumeBarView outputBusLeftVolumeBar;
    private VolumeBarView outputBusRightVolumeBar;
    /**
     * A single overlay is shared by the output bus and every input channel. Whichever open method
     * ran last decides what its callbacks and refresh runnables act on.
     */
    private OverlayView overlayView;
    private MixerView mixerView;
    private StageView stageView;
    /**
     * Side fader showing the selected bus's own master level. Its delegate is this activity, which
     * sends changes as the bus routed to itself.
     */
    private FaderView outputBusFaderView;
    private View outputBusLayout;
    private TextView outputBusTextView;
    private View rootView;
    private ImageView inputToggleImageView;
    private ImageView sideFillerImageView;

    private View backButton;
    private View stageEditHeader;
    private View sideFillerLayout;
    /**
     * Balance control for the main bus only. It is visible only while MAIN is selected, and
     * setChannelBalance refreshes it on every pan update.
     */
    private BusPanView sideMainBusPanView;

    /**
     * Bound to the main looper. Its only use is the delayed fader thumb reset posted from the
     * one-shot layout listener in onCreate.
     */
    private Handler mHandler;

    /**
     * Shows gain reduction for the selected bus. It is hidden for the FX buses and updated from
     * setMeters.
     */
    private GainReductionView sideGainReductionView;

    /**
     * Resolved from the selected bus in updateSelectedOutputBusViews. It colours the bus label,
     * the fader, the mixer strips and any overlay.
     */
    private int outputBusColourPrimary;
    private int outputBusColourSecondary;
    /**
     * Channel the overlay is bound to. The overlay callbacks read this field when they fire, not a
     * copy taken at open time, so opening another overlay retargets callbacks that are already
     * installed.
     */
    private int overlayChannelId;

    /** Updates the gain reduction of the currently showing overlay view */
    private Runnable updateOverlayViewGainReductionRunnable;

    /** Allows us to automatically update the current showing overlay view if we receive new value messages */
    private Runnable updateOverlayViewValueRunnable;

    /**
     * Tracks which of the two input views is showing, so toggleInputLayout can flip it.
     */
    private boolean isMixerMode;

    /** Set when the system enable prompt was started or answered since the last onResume, so onResume does not stack its own turn-on dialog on it */
    private boolean isEnableBluetoothAsked;


    /**
     * Receives controller events. Every view update it triggers is posted to the UI thread through
     * the set* helpers, so the callbacks themselves touch no views directly.
     */
    private XAIRController.EventListener eventListener = new XAIRController.EventListener()
    {
        @Override
        public void commandReceived(XAIRCommand command)
        {
            // A full mixer state or setting reply refreshes everything: it reselects the bus the
            // client reports, then relabels, revalues and redraws on and mute states. A setting
            // command also reaches the setting branch further down, which calls setChannelOnState
            // again.
            if (command.getCommandType() == XAIRClient.CommandTypeMixerState() || command.getCommandType() == XAIRClient.CommandTypeSetting())
            {
                // Just got the mixer state, update the selected bus
                selectedBus = XAIRClient.OutputBus.GetOutputBus(XAIRController.getInstance().getXairClient().getSelectedOutputChannelId());
                updateSelectedOutputBusViews();
                initializeViewValues();
                setLabels();
                setChannelOnState();
                setMuteOnState();
            }

            // Single-value updates refresh only the channel named by the command. For level
            // changes this also passes the destination bus, so sends to other buses are ignored
            // later.
            if (command.getCommandType() == XAIRClient.CommandTypeChannelPan())
            {
                setChannelBalance(command.getChannelId());
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeChannelMaster())
            {
                setChannelMaster(command.getChannelId(), command.getDestinationChannelId());
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeChannelMute())
            {
                setChannelMute(command.getChannelId());
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeChannelSolo())
            {
                setChannelSolo(command.getChannelId());
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeSetting())
            {
                setChannelOnState();
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeChannelLabel() )
            {
                setLabels();
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeFXTempo() )
            {
                setTapTempo();
            }

            else if (command.getCommandType() == XAIRClient.CommandTypeSelectOutputChannel())
            {
                // Follows the mixer's own output selection only while the client is linked to it.
                // Otherwise the local selection stays, and the command changes nothing on screen.
                if (XAIRClient.getInstance().isClientLinkedWithMixerSelectedOutputChannelId())
                {
                    // The mixer selected another output, follow it
                    selectedBus = XAIRClient.OutputBus.GetOutputBus(XAIRController.getInstance().getXairClient().getSelectedOutputChannelId());

                    updateSelectedOutputBusViews();
                    initializeViewValues();
                    setLabels();
                }
            }
        }

        @Override
        public void onMetersUpdated()
        {
            // Meter updates carry no command, so setMeters re-reads every channel from the client.
            setMeters();
        }
    };

    /**
     * Counts MON2 levels resent from a stored snapshot file by the background reads. After seven
     * sends, the stored snapshot position is cleared and the counter goes back to zero.
     */
    private int mon2counter = 0;
    /**
     * Snapshot index read from preferences in setChannelMaster, where -1 means no internal
     * snapshot is loaded. The background read also sets it back to -1.
     */
    int internalSnapshotPosition = 0;

    //endregion

    //region overridden public methods

    // =========================================================================
    // Overridden Public Methods
    // =========================================================================

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before any view lookup, so display metrics are in place before initializeViews and
        // the layout listener use Helpers.
        Helpers.setDisplayMetrics(this);

        rootView = findViewById(R.id.rootView);
        menuLayout = findViewById(R.id.menuLayout);
        mainLayout = findViewById(R.id.mainLayout);
        overlayView = findViewById(R.id.overlayView);
        inputToggleImageView = findViewById(R.id.inputToggleImageView);
        outputBusTextView = findViewById(R.id.outputBusTextView);
        // bluetoothStatusImageView is not declared in this class. It is an inherited field and
        // must be bound here before the base activity updates it.
        bluetoothStatusImageView = findViewById(R.id.bluetoothStatusImageView);

        // The order here is relied on by initializeViews, which picks the last entry, the main
        // bus, as the first selection.
        outputBusButtonsArray = new ArrayList<>(5);
        outputBusButtonsArray.add(findViewById(R.id.fx2OutputButton));
        outputBusButtonsArray.add(findViewById(R.id.fx1OutputButton));
        outputBusButtonsArray.add(findViewById(R.id.mon2OutputButton));
        outputBusButtonsArray.add(findViewById(R.id.mon1OutputButton));
        outputBusButtonsArray.add(findViewById(R.id.mainOutputButton));

        // Six tabs are added at indexes 0 to 5. highlightMenuItem subtracts one from a tab
        // ordinal, so list index i is highlighted by the tab whose ordinal is i + 1.
        menuTabsArray = new ArrayList<>(7);
        menuTabsArray.add(0, findViewById(R.id.menuConfigureInputsLinearLayout));
        menuTabsArray.add(1, findViewById(R.id.menuSnapshotsLinearLayout));
        menuTabsArray.add(2, findViewById(R.id.menuDeviceSnapshotsLinearLayout));
        menuTabsArray.add(3, findViewById(R.id.menuSettingsLinearLayout));
        menuTabsArray.add(4, findViewById(R.id.menuRoutingLinearLayout));
        menuTabsArray.add(5, findViewById(R.id.menuInfoLinearLayout));

        mixerView = findViewById(R.id.mixerView);
        stageView = findViewById(R.id.stageView);

        // The mixer and fader delegates are attached later in initializeViews. The stage view gets
        // its delegate here.
        stageView.setDelegate(this);

        outputBusFaderView = findViewById(R.id.outputBusFaderView);
        sideFillerLayout = findViewById(R.id.sideFillerLayout);
        sideFillerImageView = findViewById(R.id.sideFillerImageView);
        sideMainBusPanView = findViewById(R.id.sideMainBusPanView);
        sideGainReductionView = findViewById(R.id.sideGainReductionView);
        outputBusLeftVolumeBar = findViewById(R.id.outputBusLeftVolumeBar);
        outputBusRightVolumeBar = findViewById(R.id.outputBusRightVolumeBar);
        backButton = findViewById(R.id.backButton);
        stageEditHeader = findViewById(R.id.stageEditHeader);
        outputBusLayout = findViewById(R.id.outputBusLayout);

        // Must run before onResume, because it calls outputBusSelected, which sets selectedBus.
        // onResume dereferences selectedBus without a null check.
        initializeViews();
        // Either registers the listener or starts the system enable prompt and sets
        // isEnableBluetoothAsked, so the first onResume does not add its own dialog.
        initializeBluetooth();
        // Created after initializeViews. It is safe there because its only use is inside the
        // layout callback, which fires after onCreate returns.
        mHandler = new Handler(getMainLooper());

        ViewTreeObserver viewTreeObserver = outputBusLayout.getViewTreeObserver();
        // One-shot listener that keeps the output bus column at least an eighth of the window
        // wide. For example, with a 1600 px decor view the target is 200 px; a column measured at
        // 180 px becomes 200 px plus 5 dp, and the bus label gets the same width.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int widthTarget = getWindow().getDecorView().getWidth() / 8;

                if (outputBusLayout.getMeasuredWidth() < widthTarget)
                {
                    ViewGroup.LayoutParams lp = outputBusLayout.getLayoutParams();
                    lp.width = widthTarget + Helpers.dpToPx(5);
                    outputBusLayout.setLayoutParams(lp);
                    // Requests a redraw so the new width is drawn rather than waiting for another
                    // layout pass.
                    outputBusLayout.invalidate();

                    /** reset the fader handle shortly after the resize */
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            outputBusFaderView.setThumbDrawable(R.drawable.fader_handle);
                        }
                    }, 100);

                    // The bus label is widened to the same width as the column so it lines up
                    // above the fader.
                    ViewGroup.LayoutParams lp2 = outputBusTextView.getLayoutParams();
                    lp2.width = widthTarget + Helpers.dpToPx(5);
                    outputBusTextView.setLayoutParams(lp2);
                    outputBusTextView.invalidate();
                }

                /** remove the listener now */
                outputBusLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override protected void onResume()
    {
        // Paired with removeListener in onPause, so events stop while the activity is in the
        // background.
        super.onResume();
        XAIRController.getInstance().addListener(eventListener);

        // Tells the controller which output is selected before requesting state, so replies are
        // read against the right bus.
        XAIRController.getInstance().setOutputChannelId(selectedBus.getChannelId());

        // Asks for the full mixer state plus the link and channel state settings. The answers
        // arrive in eventListener, which refreshes the views.
        XAIRController.getInstance().updateMixerState();
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.getInstance().SettingClientLinkedWithMixerSetting());
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.getInstance().SettingChannelStates());

        // Redraws on states from whatever the client already holds, before the requested replies
        // come back.
        setChannelOnState();

        // check to see if bluetooth it turned on every time
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, so no prompt is shown.
        if (bluetoothAdapter != null)
        {
            /** If we have one, check to see if it's turned on, unless the system prompt just asked */
            if (!bluetoothAdapter.isEnabled() && !isEnableBluetoothAsked)
            {
                // alertDialog is an inherited field. Keeping the dialog there lets the show
                // listener below reach its buttons.
                alertDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme).setTitle(R.string.bluetooth).setMessage(R.string.bluetooth_connection_turn_on_message)
                        .setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Opens the system enable request. Its result comes back to
                                // onActivityResult with REQUEST_ENABLE_BT, which marks the prompt
                                // as answered.
                                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
                            }
                        }).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).create();

                // The button colours are set in the show listener because the dialog's buttons
                // exist only once it has been shown.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                    }
                });

                alertDialog.show();
            }
        }
        // Cleared on every resume, so the skip above applies only to the first resume after a
        // prompt; any later resume with Bluetooth still off shows the dialog.
        isEnableBluetoothAsked = false;
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Removing the listener here matches the add in onResume. After pausing, controller events
        // no longer update views.
        XAIRController.getInstance().removeListener(eventListener);
    }

    //endregion

    //region private methods

    // =========================================================================
    // Private Methods
    // =========================================================================

    private void initializeBluetooth()
    {
        // check to see if bluetooth is turned on
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // When Bluetooth is on, the listener is added here as well as in onResume.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            XAIRController.getInstance().addListener(eventListener);
        }

        else
        {
            // With Bluetooth off or missing, the system enable prompt starts immediately, and the
            // flag suppresses onResume's own dialog.
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            isEnableBluetoothAsked = true;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any answer to the enable prompt, accept or decline, sets the flag so the resume that
        // follows does not prompt again.
        if (requestCode == REQUEST_ENABLE_BT)
        {
            isEnableBluetoothAsked = true;
        }

        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE)
        {
            // Only a successful return from settings carries a tab. A cancelled return changes
            // nothing here.
            if (resultCode == RESULT_OK)
            {
                // The settings screen reports which tab was chosen last through the SELECTED_TAB
                // extra.
                Constants.SettingsPageTab selectedTab = (Constants.SettingsPageTab) data.getSerializableExtra(SettingsActivity.SELECTED_TAB); if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE)
                {
                    // Choosing the mixer tab in settings just closes the menu. Any other tab
                    // switches the main screen to mixer mode.
                    switch (selectedTab) {
                        case SettingsPageTab_Mixer:
                            openMenu(false);
                            break;
                        default:
                            highlightMenuItem(Constants.SettingsPageTab.SettingsPageTab_Mixer.ordinal());
                            setMixerMode(true);
                            break;
                    }
                }

                // Runs after the switch, so for non-mixer tabs the final highlight is the returned
                // tab, not the mixer tab set in the default branch.
                highlightMenuItem(selectedTab.ordinal());
            }
        }
    }

    @Override public void onBackPressed()
    {
        // super is not called, so back only closes the overlay and does not finish the activity.
        overlayView.closeOverlayView();
    }

    public void toggleMenu(View view)
    {
        // A negative translation means the menu is closed, so a click opens it; at zero it closes.
        final boolean opening = menuLayout.getTranslationX() < 0f; openMenu(opening);
    }

    /**
     * Switches between the mixer strips and the stage layout.
     */
    public void toggleInputLayout(View view)
    {
        setMixerMode(!isMixerMode);
    }

    /**
     * Main and monitor buses open OutputActivity, while FX buses open FxActivity. Both pass the
     * selected bus as an extra; for any other value the intent stays null and nothing starts.
     */
    public void goToOutputActivity(View view)
    {
        Intent intent = null;

        switch (selectedBus)
        {
            case MAIN:
            case MON1:
            case MON2:
                intent = new Intent(this, OutputActivity.class); intent.putExtra(OutputActivity.OUTPUT_BUS, selectedBus);
                break;
            case FX1:
            case FX2:
                intent = new Intent(this, FxActivity.class); intent.putExtra(FxActivity.OUTPUT_BUS, selectedBus);
                break;
        }

        if (intent != null)
        {
            startActivity(intent);
        }
    }

    /**
     * Maps a bus button click to selectedBus. An unknown view id leaves the previous bus in place.
     */
    public void outputBusSelected(View view)
    {
        switch (view.getId())
        {
            case R.id.mainOutputButton:
                selectedBus = XAIRClient.OutputBus.MAIN;
                break;
            case R.id.mon1OutputButton:
                selectedBus = XAIRClient.OutputBus.MON1;
                break;
            case R.id.mon2OutputButton:
                selectedBus = XAIRClient.OutputBus.MON2;
                break;
            case R.id.fx1OutputButton:
                selectedBus = XAIRClient.OutputBus.FX1;
                break;
            case R.id.fx2OutputButton:
                selectedBus = XAIRClient.OutputBus.FX2;
                break;
        }

        // Views are restyled first, the controller is told second, and values are re-read last, so
        // the strips show levels for the newly selected destination.
        updateSelectedOutputBusViews();

        XAIRController.getInstance().setOutputChannelId(selectedBus.getChannelId());

        initializeViewValues();
    }

    /**
     * The close button stays on this screen and resets to mixer mode. Every other item opens
     * SettingsActivity on its tab and expects the result in onActivityResult.
     */
    public void clickedMenuItem(View view)
    {
        boolean justCloseMenu = false;
        Constants.SettingsPageTab tab = null;

        switch (view.getId())
        {
            case R.id.closeButton:
                setStageViewEditable(false);
                setMixerMode(true);
                tab = Constants.SettingsPageTab.SettingsPageTab_Mixer;
                justCloseMenu = true;
                break;

            case R.id.menuSnapshotsLinearLayout:
                tab = Constants.SettingsPageTab.SettingsPageTab_Snapshots;
                break;

            case R.id.menuConfigureInputsLinearLayout:
                tab = Constants.SettingsPageTab.SettingsPageTab_Inputs;
                break;

            case R.id.menuDeviceSnapshotsLinearLayout:
                tab = Constants.SettingsPageTab.SettingsPageTab_DeviceSnapshots;
                break;

            case R.id.menuSettingsLinearLayout:
                tab = Constants.SettingsPageTab.SettingsPageTab_Settings;
                break;

            case R.id.menuRoutingLinearLayout:
                tab = Constants.SettingsPageTab.SettingsPageTab_Routing;
                break;

            case R.id.menuInfoLinearLayout:
                tab = Constants.SettingsPageTab.SettingsPageTab_Info;
                break;

            default:
                // An unknown id leaves tab null. Nothing is highlighted, but the settings screen
                // still starts with a null tab extra.
                Log.e(TAG, "Unknown menu item clicked on! " + view.getId());
                break;
        }

        if (tab != null)
        {
            highlightMenuItem(tab.ordinal());
        }

        if (justCloseMenu)
        {
            openMenu(false);
        }

        else
        {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.putExtra(SettingsActivity.SELECTED_TAB, tab);
            startActivityForResult(settingsIntent, SETTINGS_ACTIVITY_REQUEST_CODE);
            // Passing zero for both animations makes the switch to settings instant.
            overridePendingTransition(0, 0);
        }
    }

    public void backButtonPressed(View view)
    {
        // Leaving stage edit mode also puts the mixer tab highlight back.
        setStageViewEditable(false);
    }

    public void gridAlignButtonPressed(View view)
    {
        // Asks the stage view to arrange its channels on a grid.
        stageView.layoutAsGrid();
    }

    private void initializeViews()
    {
        // The main bus pan control takes its limits from the client's pan range for the main
        // channel.
        sideMainBusPanView.setValueBounds(XAIRClient.MinPandB(XAIRClient.OutputBus.MAIN.getChannelId()), XAIRClient.MaxPandB(XAIRClient.OutputBus.MAIN.getChannelId()));

        sideMainBusPanView.setColours(getResources().getColor(R.color.white), getResources().getColor(R.color.mediumGrey), getResources().getColor(R.color.grey4));
        sideGainReductionView.setValueBounds(XAIRClient.MinGainReduction(), XAIRClient.MaxGainReduction());
        // Selects the last button, the main bus. This sets selectedBus before anything reads it
        // and also sends its id to the controller.
        outputBusSelected(outputBusButtonsArray.get(outputBusButtonsArray.size() - 1));
        // Starts the menu off-screen to the left by its full width, which is the closed state
        // toggleMenu checks for.
        menuLayout.setTranslationX(-getResources().getDimension(R.dimen.settingMenuWidth));

        outputBusFaderView.setDelegate(this);

        highlightMenuItem(Constants.SettingsPageTab.SettingsPageTab_Mixer.ordinal());
        mixerView.setDelegate(this);
        // Mixer mode is the starting view, which also turns off stage editing.
        setMixerMode(true);

        // On tablets the output fader gets 17 dp side margins and 42 dp top and bottom margins.
        // The layout params object is changed in place, without a setLayoutParams call.
        if (Helpers.isTablet(this))
        {
            /** On tablets the output fader gets larger margins */
            RelativeLayout.LayoutParams outputBusFaderViewParams =  (RelativeLayout.LayoutParams) outputBusFaderView.getLayoutParams();
            outputBusFaderViewParams.setMargins(Helpers.dpToPx(17), Helpers.dpToPx(42), Helpers.dpToPx(17), Helpers.dpToPx(42));
        }
    }

    /**
     * Animates both layouts: opening pushes the main layout right by the menu width, and closing
     * returns both to their resting offsets.
     */
    private void openMenu(boolean open)
    {
        if (open)
        {
            menuLayout.animate().translationX(0);
            mainLayout.animate().translationX(getResources().getDimension(R.dimen.settingMenuWidth));
        }

        else
        {
            menuLayout.animate().translationX(-getResources().getDimension(R.dimen.settingMenuWidth));
            mainLayout.animate().translationX(0f);
        }
    }

    private void setMixerMode(boolean show)
    {
        // Stored so toggleInputLayout can flip the mode.
        isMixerMode = show;

        if (show)
        {
            inputToggleImageView.setImageResource(R.drawable.main_page_toggle_mixer);
            mixerView.setVisibility(View.VISIBLE);
            // The stage view is made INVISIBLE, so it keeps its layout space, while the mixer is
            // made GONE in the other branch. Returning to mixer mode also ends stage editing.
            stageView.setVisibility(View.INVISIBLE);
            setStageViewEditable(false);
        }

        else
        {
            inputToggleImageView.setImageResource(R.drawable.main_page_toggle_stage);
            mixerView.setVisibility(View.GONE);
            stageView.setVisibility(View.VISIBLE);
        }
    }

    private void setStageViewEditable(boolean editable)
    {
        // Edit mode shows a back button and header. Leaving it hides them and puts the mixer tab
        // highlight back.
        stageView.setEditable(editable);

        if (editable)
        {
            backButton.setVisibility(View.VISIBLE);
            stageEditHeader.setVisibility(View.VISIBLE);
        }

        else
        {
            highlightMenuItem(Constants.SettingsPageTab.SettingsPageTab_Mixer.ordinal());
            backButton.setVisibility(View.GONE);
            stageEditHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every tab, then highlights the one at ordinal minus one. For example, ordinal 3
     * highlights index 2, the device snapshots layout, while ordinal 0 gives index -1, which
     * leaves all tabs plain and logs an error.
     */
    private void highlightMenuItem(int selectedItem)
    {
        /** Arrays start at zero, so adjust accordingly */
        selectedItem -= 1;

        for (View view : menuTabsArray)
        {
            // Each tab is reset before the selected one is coloured, so only one tab stays
            // highlighted.
            view.setBackgroundResource(R.drawable.state_menu_button);

            if (view != null && view instanceof TextView)
            {
                ((TextView) view).setTextColor(getResources().getColor(R.color.white));
            }
        }

        if (selectedItem >= 0 && selectedItem < menuTabsArray.size())
        {
            View view = menuTabsArray.get(selectedItem);
            // The selected tab gets an amber background, with black text when the view is a
            // TextView.
            view.setBackgroundResource(R.color.amber);

            if (view != null && view instanceof TextView)
            {
                ((TextView) view).setTextColor(getResources().getColor(R.color.black));
            }
        }

        else
        {
            Log.e(TAG, "Tried to highlight out of range menu item!");
        }
    }

    /**
     * Opens the shared overlay for the selected output bus. It is skipped while the controller
     * cannot send values. It installs callbacks and refresh runnables that act on the bus itself,
     * and then decides whether pan mode applies.
     */
    private void openOutputOverlayView(final boolean openPanMode)
    {
        if (XAIRController.getInstance().canSendValues())
        {
            final XAIRClient xairClient = XAIRClient.getInstance();
            // Binds the overlay to the bus's own channel, which updateOverlayViewPanMode reads for
            // the pan range and value.
            overlayChannelId = selectedBus.getChannelId();

            overlayView.showView(OverlayView.OverlayViewMode.FADER, outputBusTextView.getText().toString(), outputBusColourPrimary, outputBusFaderView.getValue(),
                    XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue(), xairClient.getChannelIsMuted(selectedBus.getChannelId()),
                    XAIRClient.getInstance().getChannelIsSolo(selectedBus.getChannelId()), false, true, new OverlayView.SimpleOverlayViewDelegate()
            {
                @Override public void overlayViewValueChanged(float value)
                {
                    // The bus id is both source and destination, so this sets the bus's own master
                    // level, as the side fader does.
                    XAIRController.getInstance().sendChannelMasterControlCommand(selectedBus.getChannelId(), selectedBus.getChannelId(), value);
                }

                @Override public void overlayViewPanValueChanged(float value)
                {
                    XAIRController.getInstance().sendChannelBalanceCommand(selectedBus.getChannelId(), value);
                }

                @Override public void overlayViewMuteButtonPressed(boolean newState)
                {
                    XAIRController.getInstance().sendChannelMuteCommand(selectedBus.getChannelId(), newState);
                }

                @Override public void overlayViewSoloButtonPressed(boolean newState)
                {
                    XAIRController.getInstance().sendChannelSoloCommand(selectedBus.getChannelId(), newState);
                }
            });

            // setChannelMaster runs this after every level update, keeping the overlay in step
            // with the side fader.
            updateOverlayViewValueRunnable = new Runnable()
            {
                @Override public void run()
                {
                    overlayView.setValue(outputBusFaderView.getValue());
                }
            };

            // setMeters runs this on each meter update to refresh the overlay's gain reduction for
            // the bus.
            updateOverlayViewGainReductionRunnable = new Runnable()
            {
                @Override public void run()
                {
                    overlayView.setGainReductionValue(XAIRClient.getInstance().getChannelGainReduction(selectedBus.getChannelId()));
                }
            };

            // Runs after the runnables are set, because pan mode on the main bus replaces the
            // value runnable with one that also refreshes pan.
            updateOverlayViewPanMode(openPanMode);
        }
    }

    /**
     * Only the main bus has a balance control in the overlay. Every other bus has pan mode torn
     * down, including when the selection changes while the overlay is open.
     */
    private void updateOverlayViewPanMode(boolean openPanMode)
    {
        if (selectedBus.getChannelId() == XAIRClient.OutputBus.MAIN.getChannelId())
        {
            // The pan range and value come from overlayChannelId, which for an output overlay is
            // the bus's own channel.
            overlayView.initPanMode(XAIRClient.getInstance().getChannelPandB(overlayChannelId), XAIRClient.MinPandB(overlayChannelId), XAIRClient.MaxPandB(overlayChannelId));

            if (openPanMode)
            {
                overlayView.setPanMode(true);
                // In pan mode, each level update also re-reads the pan value, so balance changes
                // from the mixer show up while the overlay is open.
                updateOverlayViewValueRunnable = new Runnable()
                {
                    @Override public void run()
                    {
                        /** The level side keeps the fader value and the balance side shows the current pan value */
                        overlayView.setValue(outputBusFaderView.getValue());
                        overlayView.initPanMode(XAIRClient.getInstance().getChannelPandB(overlayChannelId), XAIRClient.MinPandB(overlayChannelId), XAIRClient.MaxPandB(overlayChannelId));
                    }
                };
            }
        }

        else
        {
            overlayView.deinitPanMode();
        }
    }

    /**
     * Opens the shared overlay for one input channel. The level shown and sent is that input's
     * send to the currently selected bus, not its own master.
     */
    private void openOverlayView(final XAIRClient.InputBus channel, final boolean openPanMode)
    {
        if (XAIRController.getInstance().canSendValues())
        {
            // overlayChannelId is set before the callbacks are built, and they read the field when
            // they fire.
            final XAIRClient xairClient = XAIRClient.getInstance(); overlayChannelId = channel.getChannelId();

            overlayView.showView(OverlayView.OverlayViewMode.FADER, xairClient.getChannelLabel(overlayChannelId), outputBusColourPrimary,
                    xairClient.getChannelLinearScaleVolumeForInputChannelId(selectedBus.getChannelId(), overlayChannelId),
                    XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue(),
                    xairClient.getChannelIsMuted(overlayChannelId), XAIRClient.getInstance().getChannelIsSolo(overlayChannelId), true, true, new OverlayView.SimpleOverlayViewDelegate()
            {
                @Override public void overlayViewValueChanged(float value)
                {
                    // selectedBus is read when the value changes, so if the bus is switched while
                    // the overlay is open, later moves go to the new bus.
                    XAIRController.getInstance().sendChannelMasterControlCommand(overlayChannelId, selectedBus.getChannelId(), value);
                }

                @Override public void overlayViewPanValueChanged(float value)
                {
                    XAIRController.getInstance().sendChannelBalanceCommand(overlayChannelId, value);
                }

                @Override public void overlayViewMuteButtonPressed(boolean newState)
                {
                    XAIRController.getInstance().sendChannelMuteCommand(overlayChannelId, newState);
                }

                @Override public void overlayViewSoloButtonPressed(boolean newState)
                {
                    XAIRController.getInstance().sendChannelSoloCommand(overlayChannelId, newState);
                }
            });

            // Input channels always get pan mode set up. openPanMode only decides whether it
            // starts expanded.
            overlayView.initPanMode(xairClient.getChannelPandB(overlayChannelId), XAIRClient.MinPandB(overlayChannelId), XAIRClient.MaxPandB(overlayChannelId));

            if (openPanMode)
            {
                overlayView.setPanMode(true);
            }

            // Re-reads the send level to the selected bus when a level update arrives, so remote
            // changes move the overlay fader.
            updateOverlayViewValueRunnable = new Runnable()
            {
                @Override public void run()
                {
                    overlayView.setValue(xairClient.getChannelLinearScaleVolumeForInputChannelId(selectedBus.getChannelId(), overlayChannelId));
                }
            };

            // Refreshes the channel's gain reduction on each meter update.
            updateOverlayViewGainReductionRunnable = new Runnable()
            {
                @Override public void run()
                {
                    overlayView.setGainReductionValue(XAIRClient.getInstance().getChannelGainReduction(overlayChannelId));
                }
            };
        }
    }

    //endregion

    //region public methods

    // =========================================================================
    // Public Methods
    // =========================================================================

    //region FaderViewDelegate

    @Override
    public void FaderViewChangedProgress(float value)
    {
        // Side fader moves are dropped while the controller cannot send. They go out as the
        // selected bus routed to itself.
        if (XAIRController.getInstance().canSendValues())
        {
            XAIRController.getInstance().sendChannelMasterControlCommand(selectedBus.getChannelId(), selectedBus.getChannelId(), value);
        }
    }

    @Override
    public void dragStopped()
    {

    }

    /**
     * Opened from the side fader without pan mode. openOutputOverlayView checks canSendValues
     * again before showing.
     */
    @Override
    public void openFaderOverlayView()
    {
        if (XAIRController.getInstance().canSendValues())
        {
            openOutputOverlayView(false);
        }
    }

    //endregion

    //region MixerViewDelegate

    @Override
    public void mixerViewOpenOverlayView(XAIRClient.InputBus bus, boolean expandPanControl)
    {
        // Forwards straight to openOverlayView, passing through whether the strip asked for the
        // pan control.
        openOverlayView(bus, expandPanControl);
    }

    @Override
    public void mixerViewDragStopped(XAIRClient.InputBus bus)
    {

    }

    @Override
    public void mixerViewVolumeChanged(XAIRClient.InputBus bus, float value)
    {
        if (XAIRController.getInstance().canSendValues())
        {
            // An input strip's fader sets that input's send level to the selected bus.
            XAIRController.getInstance().sendChannelMasterControlCommand(bus.getChannelId(), selectedBus.getChannelId(), value);
        }
    }

    //endregion

    //region StageViewDelegate

    @Override
    public void stageViewEditButtonPressed(boolean enterEditMode)
    {
        // The stage view's edit toggle routes through setStageViewEditable so the header and menu
        // highlight follow.
        setStageViewEditable(enterEditMode);
    }

    @Override
    public void stageViewOpenOverlayView(XAIRClient.InputBus bus)
    {
        // The stage view always opens the overlay with pan collapsed.
        openOverlayView(bus, false);
    }

    //endregion

    private void initializeViewValues()
    {
        // Feeds the views as if each value had just arrived. For every input it sets pan, send to
        // the selected bus, mute and solo, then the bus's own level and balance, then tempo. Each
        // call only posts a runnable, so the views change later on the UI thread.
        for (XAIRClient.InputBus bus : XAIRClient.InputBus.values())
        {
            /** simulate incoming command */
            setChannelBalance(bus.getChannelId());
            setChannelMaster(bus.getChannelId(), selectedBus.getChannelId());
            setChannelMute(bus.getChannelId());
            setChannelSolo(bus.getChannelId());
        }

        setChannelMaster(selectedBus.getChannelId(), selectedBus.getChannelId());
        setChannelBalance(selectedBus.getChannelId());

        setTapTempo();
    }

    /**
     * Updates one input's pan in the mixer strips and always re-reads the main bus balance for the
     * side pan view, whichever channel changed.
     */
    private void setChannelBalance(final int channelId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mixerView.setInputBusPan(channelId, XAIRClient.getInstance().getChannelPandB(channelId));
                // Passes false as the second argument, so the side control is updated from the
                // client state.
                sideMainBusPanView.setPanValue(XAIRClient.getInstance().getChannelPandB(XAIRClient.OutputBus.MAIN.getChannelId()), false);
            }
        });
    }

    /**
     * Applies a level change only when its destination is the selected bus. The overlay refresh at
     * the end runs for any destination.
     */
    private void setChannelMaster(final int channelId, final int destinationBusId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (destinationBusId == selectedBus.getChannelId())
                {
                    // When source and destination are both the bus, the change is the bus's own
                    // master, which drives the side fader.
                    if (channelId == selectedBus.getChannelId())
                    {
                        outputBusFaderView.setCurrentValue(XAIRClient.getInstance().getChannelLinearScaleVolume(channelId));
                    }

                    // With MON2 selected and monitor channels included in snapshots, a loaded
                    // internal snapshot index sends the read to the snapshot file instead of
                    // updating the strips directly.
                    if (destinationBusId == XAIRClient.OutputBus.MON2.getChannelId() &&
                            XAIRClient.getInstance().isIncludeMonChannelsInSnapshots() )
                    {


                        // A stored index of -1 means no internal snapshot is loaded, and the
                        // normal path below runs.
                        internalSnapshotPosition = Helpers.getInternalSnapShotLoadedIndexPreference(MainActivity.this);

                        if (internalSnapshotPosition != -1)
                        {

                            // The loaded file's name is stored beside the index, because the index
                            // belongs to the order of the list it was tapped in.
                            final String fileName = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("INTERNAL_SNAPSHOT_FILE_NAME", "");

                            // File reading and parsing happen off the UI thread, one new thread
                            // per call.
                            runInBackGround(fileName, channelId);
                        }
                        else
                        {
                            // The send level from this input to the destination bus updates both
                            // the stage and mixer views.
                            final float faderViewValue = XAIRClient.getInstance().getChannelLinearScaleVolumeForInputChannelId(destinationBusId, channelId);
                            stageView.setInputBusControlVolume(channelId, faderViewValue);
                            mixerView.setInputBusControlVolume(channelId, faderViewValue);
                        }
                    }
                    else
                    {
                        final float faderViewValue = XAIRClient.getInstance().getChannelLinearScaleVolumeForInputChannelId(destinationBusId, channelId);
                        stageView.setInputBusControlVolume(channelId, faderViewValue);
                        mixerView.setInputBusControlVolume(channelId, faderViewValue);
                    }

                }

                // Keeps any open overlay in step. Which value it shows depends on the runnable
                // installed by the last overlay opened.
                if (updateOverlayViewValueRunnable != null)
                {
                    updateOverlayViewValueRunnable.run();
                }

            }

        });
    }




    /**
     * Starts a new thread for each call. Because getVolumeDBForChannelId is synchronized on the
     * activity, several threads started together read and send one at a time.
     */
    private void runInBackGround(final String fileName, final int channelId)
    {
        new Thread(new Runnable() {
            public void run()
            {
                getVolumeDBForChannelId(fileName, channelId);

            }
        }).start();
    }



    /**
     * Reads the stored snapshot file named in preferences from the mixer_states folder, takes this
     * channel's send level from the entry at index 8 of its channels array, and sends it with a
     * fixed destination id of 11.
     */
    private synchronized void getVolumeDBForChannelId(final  String fileName, final int channelId)
    {
        final File file = new File(getFilesDir().getAbsolutePath() + File.separator + "mixer_states" + File.separator + fileName);
        // FileReader here is the app's Helpers-package class, not java.io.FileReader, and returns
        // the file contents as one string.
        FileReader mixerStateReader = new FileReader(this);

        /** get the contents of it as a string */
        String fileContentsString = mixerStateReader.readFromFile(file);


        try
        {

            JSONObject decodedObject = new JSONObject(fileContentsString);

            JSONArray channelsJSONArray = decodedObject.getJSONArray("channels");
            int channelsLength = channelsJSONArray.length();



            // The entry at index 8 is read only when the channels array holds at least nine
            // entries. A shorter array sends nothing.
            if (channelsLength > 8)
            {
                JSONObject monoChannel = channelsJSONArray.getJSONObject(8);

                /** Process aux channels */
                JSONArray inputToOutputJSONArray = monoChannel.getJSONArray("inputToOutputChannels");

                // The send entry is looked up by the channel id as a position in
                // inputToOutputChannels.
                JSONObject aux = inputToOutputJSONArray.getJSONObject(channelId);
                // volumedB is converted for the controller by Helpers.getValue, given the ranges
                // -40 to +10 and 0 to 1.
                float linearVolume = Helpers.getValue(-40, +10, 0, 1, (float) aux.getDouble("volumedB"));

                if (inputToOutputJSONArray.length() >= channelId)
                {


                    if (XAIRController.getInstance().canSendValues())
                    {
                        // Each send is counted only when the controller can send, so a
                        // disconnected read does not move the counter.
                        XAIRController.getInstance().sendChannelMasterControlCommand(channelId, 11, linearVolume);
                        mon2counter++;
                    }
                }

                // After the seventh counted send, the counter resets and -1 is written under
                // INTERNAL_SNAPSHOT_POSITION. For example, a counter at 6 becomes 7 on the next
                // send and then returns to 0.
                if (mon2counter >= 7)
                {
                    mon2counter = 0;
                    internalSnapshotPosition = -1;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("INTERNAL_SNAPSHOT_POSITION", -1);
                    // apply writes the preference in the background, without blocking this thread.
                    editor.apply();

                }


            }
        }

        catch (JSONException jsonEx)
        {
            // A malformed or incomplete file only prints a stack trace, and no level is sent for
            // that channel.
            jsonEx.printStackTrace();
        }

    }





    /**
     * The mute state is read from the client and applied to both the stage and mixer views.
     */
    private void setChannelMute(final int channelId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean muted = XAIRClient.getInstance().getChannelIsMuted(channelId);
                stageView.setInputBusMute(channelId, muted);
                mixerView.setInputBusMute(channelId, muted);
            }
        });
    }

    /**
     * Solo is shown only in the mixer strips. The stage view is not updated here.
     */
    private void setChannelSolo(final int channelId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean solo = XAIRClient.getInstance().getChannelIsSolo(channelId);

                mixerView.setInputBusIsSolo(channelId, solo);
            }
        });
    }

    /**
     * Redraws on states in both input views from the client state they each read.
     */
    private void setChannelOnState()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mixerView.setChannelOnState();
                stageView.setChannelOnState();
            }
        });
    }

    /**
     * Only the mixer strips redraw mute states here.
     */
    private void setMuteOnState()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mixerView.setMuteOnState();
            }
        });
    }


    /**
     * Redraws every meter from the client on the UI thread: each input's level and gain reduction
     * in both views, then the selected bus meters and gain reduction, and finally any open
     * overlay.
     */
    private void setMeters()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (XAIRClient.InputBus bus : XAIRClient.InputBus.values())
                {
                    stageView.setInputBusMeterVolume(bus.getChannelId(),
                                                     XAIRClient.getInstance().getChannelLinearScaleMeterdB(bus.getChannelId()));

                    stageView.setInputBusGainReduction(bus.getChannelId(), XAIRClient.getInstance().getChannelGainReduction(bus.getChannelId()));

                    mixerView.setInputBusMeterVolume(bus.getChannelId(), XAIRClient.getInstance().getChannelLinearScaleMeterdB(bus.getChannelId()));
                    mixerView.setInputBusGainReduction(bus.getChannelId(), XAIRClient.getInstance().getChannelGainReduction(bus.getChannelId()));
                }

                outputBusLeftVolumeBar.setProgress(XAIRClient.getInstance().getChannelLinearScaleLeftMeterdB(selectedBus.getChannelId()));

                // A stereo bus fills the right bar from its right channel. A mono bus repeats its
                // left reading in both bars.
                if (XAIRClient.getInstance().getChannelIsStereo(selectedBus.getChannelId()))
                {
                    outputBusRightVolumeBar.setProgress(XAIRClient.getInstance().getChannelLinearScaleRightMeterdB(selectedBus.getChannelId()));
                }

                else
                {
                    outputBusRightVolumeBar.setProgress(XAIRClient.getInstance().getChannelLinearScaleLeftMeterdB(selectedBus.getChannelId()));
                }

                sideGainReductionView.setValue(XAIRClient.getInstance().getChannelGainReduction(selectedBus.getChannelId()));

                // Set only once an overlay has been opened, so before that, meter updates leave
                // the overlay alone.
                if (updateOverlayViewGainReductionRunnable != null)
                {
                    updateOverlayViewGainReductionRunnable.run();
                }
            }
        });
    }

    /**
     * Pushes each input's label and icon into both views. The stage view receives a second read of
     * the icon id instead of the local value.
     */
    private void setLabels()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (XAIRClient.InputBus bus : XAIRClient.InputBus.values())
                {
                    String label = XAIRClient.getInstance().getChannelLabel(bus.getChannelId());
                    int iconId = XAIRClient.getInstance().getChannelIconId(bus.getChannelId());

                    stageView.setInputBusIconId(bus.getChannelId(), XAIRClient.getInstance().getChannelIconId(bus.getChannelId()));
                    stageView.setInputBusLabel(bus.getChannelId(), label);
                    mixerView.setInputBusLabel(bus.getChannelId(), label);

                    mixerView.setInputBusIcon(bus.getChannelId(), iconId);
                }
            }
        });
    }

    /**
     * The FX tempo is shown only by the stage view.
     */
    private void setTapTempo()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stageView.setTapTempo(XAIRClient.getInstance().getFXTempo());
            }
        });
    }

    /**
     * Restyles the screen for selectedBus: button selection, label, colours, fader and meter
     * bounds, and which side widget appears. It also recolours an open overlay.
     */
    private void updateSelectedOutputBusViews()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int selectedButtonId = getSelectedOutputBusButtonId();

                for (OutputBusButton view : outputBusButtonsArray)
                {
                    // Exactly one button is marked selected, matched by the id
                    // getSelectedOutputBusButtonId returns.
                    view.setSelected(view.getId() == selectedButtonId);
                }

                outputBusTextView.setText(selectedBus.getLongNameResourceId());
                outputBusColourPrimary = getResources().getColor(selectedBus.getPrimaryColourResourceId());
                outputBusColourSecondary = getResources().getColor(selectedBus.getSecondaryColourResourceId());
                outputBusTextView.setBackgroundColor(outputBusColourPrimary);

                // For MAIN this background is replaced by grey in the branch below.
                sideFillerLayout.setBackgroundColor(outputBusColourSecondary);

                mixerView.setOutputBusAndColour(selectedBus, outputBusColourPrimary);
                stageView.setOutputBus(selectedBus);

                outputBusFaderView.setAccentColour(outputBusColourPrimary);
                // The fader and both meters share the client's linear scale bounds, so their
                // values can be compared directly.
                outputBusFaderView.setValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());

                outputBusLeftVolumeBar.setProgressBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
                outputBusRightVolumeBar.setProgressBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());

                // The fader starts from the bus's left meter reading. The bus level from
                // setChannelMaster replaces it once that runs.
                outputBusFaderView.setCurrentValue(XAIRClient.getInstance().getChannelLeftMeterdB(selectedBus.getChannelId()));

                // MAIN shows the balance control and gain reduction, monitor buses show a monitor
                // icon with gain reduction, and any other bus shows the FX icon without gain
                // reduction. Each case also has its own fader thumb.
                if (selectedBus.equals(XAIRClient.OutputBus.MAIN))
                {
                    sideMainBusPanView.setVisibility(View.VISIBLE);
                    sideFillerImageView.setVisibility(View.GONE);
                    sideGainReductionView.setVisibility(View.VISIBLE);

                    sideFillerLayout.setBackgroundColor(getResources().getColor(R.color.grey4));
                    outputBusFaderView.setThumbDrawable(R.drawable.fader_handle);
                }

                else if (selectedBus.equals(XAIRClient.OutputBus.MON1) || selectedBus.equals(XAIRClient.OutputBus.MON2))
                {
                    sideMainBusPanView.setVisibility(View.GONE);
                    sideFillerImageView.setVisibility(View.VISIBLE);
                    sideGainReductionView.setVisibility(View.VISIBLE);

                    sideFillerImageView.setImageResource(R.drawable.monitor_icon);
                    outputBusFaderView.setThumbDrawable(R.drawable.fader_handle_monitor);
                }

                else
                {
                    sideMainBusPanView.setVisibility(View.GONE);
                    sideFillerImageView.setVisibility(View.VISIBLE);
                    sideGainReductionView.setVisibility(View.GONE);

                    sideFillerImageView.setImageResource(R.drawable.fx_icon);
                    outputBusFaderView.setThumbDrawable(R.drawable.fader_handle_fx);
                }

                // A visible overlay is recoloured for the new bus, and pan mode is rebuilt without
                // opening it, so it matches the new selection.
                if (overlayView.getVisibility() != View.GONE)
                {
                    /** update overlay view if we have one showing */
                    overlayView.setHighlightColourAndName(outputBusColourPrimary, outputBusTextView.getText().toString(), OverlayView.OverlayViewMode.FADER);
                    updateOverlayViewPanMode(false);
                }
            }
        });
    }

    /**
     * Starts from the main button, so MAIN and any unlisted bus both map to it.
     */
    private int getSelectedOutputBusButtonId()
    {
        int buttonId = R.id.mainOutputButton;

        switch (selectedBus)
        {
            case MON1:
                buttonId = R.id.mon1OutputButton;
                break;
            case MON2:
                buttonId = R.id.mon2OutputButton;
                break;
            case FX1:
                buttonId = R.id.fx1OutputButton;
                break;
            case FX2:
                buttonId = R.id.fx2OutputButton;
                break;
        }

        return buttonId;
    }

    /**
     * On the main bus, the side area opens the output overlay with balance expanded. On other
     * buses it opens the bus's own screen.
     */
    public void sideFillerOverlayClicked(View view)
    {
        if (selectedBus.equals(XAIRClient.OutputBus.MAIN))
        {
            openOutputOverlayView(true);
        }

        else
        {
            goToOutputActivity(null);
        }
    }

    //endregion

    //region BluetoothBaseActivity

    @Override protected void onConnected()
    {
        // On connection the controls take touches again, and the same selection and state requests
        // as onResume are sent so the views fill from the mixer.
        super.onConnected(); Helpers.SetViewClickable(outputBusFaderView, true);
        Helpers.SetViewClickable(mixerView, true);
        Helpers.SetViewClickable(stageView, true);

        XAIRController.getInstance().setOutputChannelId(selectedBus.getChannelId());

        XAIRController.getInstance().updateMixerState();

        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.getInstance().SettingClientLinkedWithMixerSetting());
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.getInstance().SettingChannelStates());

    }

    @Override protected void onDisconnected()
    {
        // On disconnection, any open overlay is closed and the fader, mixer and stage stop taking
        // touches until onConnected.
        super.onDisconnected(); overlayView.closeOverlayView();
        Helpers.SetViewClickable(outputBusFaderView, false);
        Helpers.SetViewClickable(mixerView, false);
        Helpers.SetViewClickable(stageView, false);
    }

    //endregion

    //endregion

}
