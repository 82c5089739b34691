/*
 * Shows the settings of one input bus in a SimpleTooltip popup: an on/off toggle, a name field, an
 * icon chooser and an input-type and preset chooser. The four screens are inflated once in
 * initialize and are swapped in and out of one container, and resetState returns to the main
 * screen and its title. Displayed values are read from the XAIRClient singleton, and user changes
 * are sent through the XAIRController singleton. Call setInputBus (or the three-argument
 * constructor) and setAnchorView before show. On every dismissal the root layout is detached, so
 * the next show can wrap it in a new tooltip.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Adaptors.ChooseIconRecyclerViewAdapter;
import com.valtanix.xairbt.Adaptors.WizardPresetsRecyclerViewAdapter;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows name, icon and input options for an {@link com.valtanix.xairbt.NativeModels.XAIRClient.InputBus} in a popup next to the view passed
 * to {@link #InputPopover(Context, XAIRClient.InputBus, View)} or {@link #setAnchorView(View)}.
 */
public class InputPopover implements ChooseIconRecyclerViewAdapter.ChooseIconListener, WizardPresetsRecyclerViewAdapter.WizardPresetRecyclerViewAdapterDelegate {

    private static final String TAG = "InputPopover";

    /**
     * Notified when the tooltip is dismissed, at most once for each show call.
     */
    public interface InputPopoverListener {
        void inputPopoverClosed();
    }

    /**
     * Index last reported by presetSelected, counted within the preset list of the adapter's
     * current input type.
     */
    public int presetSelectedPosition;
    /**
     * Name last reported by presetSelectedWithName.
     */
    public String presetName;

    private Context context;
    /**
     * Set by show and cleared as soon as it is notified.
     */
    private InputPopoverListener listener;
    /**
     * Built anew on each show and null until the first one, which is why hide checks it for null.
     */
    private SimpleTooltip simpleTooltip;
    private View anchorView;
    /**
     * Holds the header (cancel, back, title) and the content container, and is reused across
     * shows. A view with a parent cannot be added to another parent, so removeRootView detaches it
     * after each dismissal.
     */
    private View rootLayout;
    @SuppressWarnings("FieldCanBeLocal")
    private Button cancelButton;
    private ImageView backButton;
    private TextView titleTextView;
    /**
     * Holds one of mainLayout, iconsLayout, presetGroupsLayout or presetsLayout at a time; every
     * switch calls removeAllViews before addView.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private FrameLayout popoverContentContainer;
    private View mainLayout;
    /**
     * Drawn at half alpha and made unclickable while the channel is off; see setIsOn.
     */
    private View grayView;
    private Button offSwitch;
    private Button onSwitch;
    @SuppressWarnings("FieldCanBeLocal")
    private EditText nameEditText;
    @SuppressWarnings("FieldCanBeLocal")
    private LinearLayout nameLayout;
    @SuppressWarnings("FieldCanBeLocal")
    private LinearLayout changeIconLayout;
    private LinearLayout chooseInputPresetLayout;
    /**
     * Select which side's on-state the toggle reflects. When both are set, the toggle shows on if
     * either side is on.
     */
    private boolean isLeftBus;
    private boolean isRightBus;
    private View iconsLayout;
    private RecyclerView iconsRecyclerView;
    private ChooseIconRecyclerViewAdapter iconsAdapter;
    private View presetGroupsLayout;
    private View presetsLayout;
    private RecyclerView presetsRecyclerView;
    private WizardPresetsRecyclerViewAdapter wizardPresetsRecyclerViewAdapter;

    /**
     * True from show until removeRootView, so show does not build a second tooltip while one is
     * open.
     */
    private boolean isShowing;

    private XAIRClient.InputBus inputBus;

    /**
     * Creates the popover without an input bus or anchor view; {@link #setAnchorView(View)} must be called before
     * {@link #show(InputPopoverListener)}.
     */
    public InputPopover(Context context) {
        super();
        this.context = context;
        initialize();
    }

    /**
     * Passes isLeft as true and isRight as the channel's stereo flag. A mono channel therefore
     * reflects only its left on-state, and a stereo channel shows on if either side is on.
     */
    public InputPopover(Context context, XAIRClient.InputBus inputBus, View anchorView) {
        super();
        this.context = context;
        this.anchorView = anchorView;
        // Must run before setInputBus, which writes into the views and adapter that initialize
        // creates.
        initialize();
        setInputBus(inputBus, true, XAIRClient.getInstance().getChannelIsStereo(inputBus.getChannelId()));
        setAnchorView(anchorView);
    }

    /**
     * Refreshes every control from XAIRClient for the given bus. Each branch below sets both the
     * listeners and the alpha, so the popover can be pointed at another bus and still show correct
     * state.
     */
    public void setInputBus(final XAIRClient.InputBus inputBus, boolean isLeft, boolean isRight) {
        this.inputBus = inputBus;
        this.isLeftBus = isLeft;
        this.isRightBus = isRight;
        nameEditText.setText(XAIRClient.getInstance().getChannelLabel(inputBus.getChannelId()));

        // If neither flag is set, the toggle keeps its previous look. Example: isLeft true and
        // isRight false, with left off and right on, shows off.
        if (isLeft && isRight)
            setIsOn(XAIRClient.getInstance().getChannelIsLeftOn(inputBus.getChannelId()) || XAIRClient.getInstance().getChannelIsRightOn(inputBus.getChannelId()));
        else if (isLeft)
            setIsOn(XAIRClient.getInstance().getChannelIsLeftOn(inputBus.getChannelId()));
        else if (isRight)
            setIsOn(XAIRClient.getInstance().getChannelIsRightOn(inputBus.getChannelId()));

        // Maps the channel's icon id to a drawable resource so the adapter can mark the matching
        // row.
        iconsAdapter.setSelectedImageResourceId(Helpers.getInputIconResource(XAIRClient.getInstance().getChannelIconId(inputBus.getChannelId())));

        // The BUS_BTUSB input keeps its on/off toggle. Its name, icon and preset controls are
        // disabled, which stops their click listeners from firing, and drawn at half alpha.
        if (inputBus == XAIRClient.InputBus.BUS_BTUSB) {
            nameLayout.setEnabled(false);
            changeIconLayout.setEnabled(false);
            nameEditText.setEnabled(false);
            chooseInputPresetLayout.setEnabled(false);
            nameLayout.setAlpha(0.5f);
            changeIconLayout.setAlpha(0.5f);
            chooseInputPresetLayout.setAlpha(0.5f);
        }
        else {
            nameLayout.setEnabled(true);
            changeIconLayout.setEnabled(true);
            nameEditText.setEnabled(true);
            chooseInputPresetLayout.setEnabled(true);
            nameLayout.setAlpha(1.0f);
            changeIconLayout.setAlpha(1.0f);
            chooseInputPresetLayout.setAlpha(1.0f);
        }

        // The four input-type buttons are looked up in presetGroupsLayout directly, because that
        // layout is not attached to the container until chosen.
        View dynamicMicrophone = presetGroupsLayout.findViewById(R.id.dynamicMicrophoneButton);
        View condenserMicrophone = presetGroupsLayout.findViewById(R.id.condenserMicrophoneButton);
        View lineInstrument = presetGroupsLayout.findViewById(R.id.lineInstrumentButton);
        View guitarOrBass = presetGroupsLayout.findViewById(R.id.guitarOrBassButton);

        // An input type the channel cannot take loses its click listener and is dimmed. Each
        // allowed type opens the preset list for that type at full alpha.
        if (XAIRClient.getInstance().canSelectInputType(XAIRClient.InputTypeDynamicMic(), inputBus.getChannelId())) {
            dynamicMicrophone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presetGroupSelected(XAIRClient.InputTypeDynamicMic());
                }
            });
            dynamicMicrophone.setAlpha(1.0f);
        }
        else {
            dynamicMicrophone.setOnClickListener(null);
            dynamicMicrophone.setAlpha(0.5f);
        }

        if (XAIRClient.getInstance().canSelectInputType(XAIRClient.InputTypeCondensorMic(), inputBus.getChannelId())) {
            condenserMicrophone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presetGroupSelected(XAIRClient.InputTypeCondensorMic());
                }
            });
            condenserMicrophone.setAlpha(1.0f);
        }
        else {
            condenserMicrophone.setOnClickListener(null);
            condenserMicrophone.setAlpha(0.5f);
        }

        if (XAIRClient.getInstance().canSelectInputType(XAIRClient.InputTypeLineInstrument(), inputBus.getChannelId())) {
            lineInstrument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presetGroupSelected(XAIRClient.InputTypeLineInstrument());
                }
            });
            lineInstrument.setAlpha(1.0f);
        }
        else {
            lineInstrument.setOnClickListener(null);
            lineInstrument.setAlpha(0.5f);
        }

        if (XAIRClient.getInstance().canSelectInputType(XAIRClient.InputTypeGuitarOrBass(), inputBus.getChannelId())) {
            guitarOrBass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presetGroupSelected(XAIRClient.InputTypeGuitarOrBass());
                }
            });
            guitarOrBass.setAlpha(1.0f);
        }
        else {
            guitarOrBass.setOnClickListener(null);
            guitarOrBass.setAlpha(0.5f);
        }
    }

    /**
     * Only stores the view. It takes effect at the next show and does not move a tooltip that is
     * already open.
     */
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Shows the PopupWindow. {@link #setAnchorView(View)} must be called before this.
     * @param listener for when the PopupWindow is dismissed
     */
    public void show(final InputPopoverListener listener) {

        // A call made while the popup is already visible returns early, so its listener is not
        // kept.
        if (isShowing)
            return;

        this.listener = listener;

        // The tooltip opens on the start side of the anchor with a right-pointing arrow. Touches
        // inside do not dismiss it, so the form stays usable. It is focusable so the name field
        // can receive keyboard input.
        simpleTooltip = new SimpleTooltip.Builder(context)
                .anchorView(anchorView)
                .contentView(rootLayout, 0)
                .gravity(Gravity.START)
                .arrowDirection(ArrowDrawable.RIGHT)
                .arrowColor(context.getResources().getColor(R.color.white))
                .padding(0f)
                .transparentOverlay(true)
                .dismissOnInsideTouch(false)
                .focusable(true)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {

                        // The listener is cleared after notifying it, so a later dismissal cannot
                        // report twice.
                        if (InputPopover.this.listener != null) {
                            InputPopover.this.listener.inputPopoverClosed();
                            InputPopover.this.listener = null;
                        }

                        // Runs on every dismissal, including a touch outside the popup, so
                        // rootLayout is free for the next show.
                        removeRootView();
                    }
                })
                .build();

        simpleTooltip.show();

        // Set after show, once rootLayout sits inside the tooltip. The width comes from the
        // inputPopoverWidth dimension and the height wraps the content.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.inputPopoverWidth), ViewGroup.LayoutParams.WRAP_CONTENT));

        isShowing = true;

        // Re-reads the on-state each time the popup opens, because it may have changed since
        // setInputBus; the rule is the same as in setInputBus.
        if (isLeftBus && isRightBus)
            setIsOn(XAIRClient.getInstance().getChannelIsLeftOn(inputBus.getChannelId()) || XAIRClient.getInstance().getChannelIsRightOn(inputBus.getChannelId()));
        else if (isLeftBus)
            setIsOn(XAIRClient.getInstance().getChannelIsLeftOn(inputBus.getChannelId()));
        else if (isRightBus)
            setIsOn(XAIRClient.getInstance().getChannelIsRightOn(inputBus.getChannelId()));
    }

    /**
     * Does nothing unless the tooltip exists and is currently showing.
     */
    public void hide() {
        if (simpleTooltip != null && simpleTooltip.isShowing()) {
            simpleTooltip.dismiss();
            removeRootView();
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Inflates the root layout and the four content screens with no parent, puts the main screen
     * in the container, builds the icon and preset lists and wires all click handlers.
     */
    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(context);

        rootLayout = inflater.inflate(R.layout.layout_input_popover, null);
        cancelButton = rootLayout.findViewById(R.id.cancelButton);
        backButton = rootLayout.findViewById(R.id.backButton);
        titleTextView = rootLayout.findViewById(R.id.titleTextView);
        popoverContentContainer = rootLayout.findViewById(R.id.popoverContentContainer);
        mainLayout = inflater.inflate(R.layout.layout_input_popover_main, null);
        iconsLayout = inflater.inflate(R.layout.layout_input_popover_icons, null);
        presetsLayout = inflater.inflate(R.layout.layout_input_popover_presets, null);
        presetGroupsLayout = inflater.inflate(R.layout.layout_input_popover_preset_groups, null);

        popoverContentContainer.addView(mainLayout);

        grayView = mainLayout.findViewById(R.id.grayView);
        offSwitch = mainLayout.findViewById(R.id.switchOffButton);
        onSwitch = mainLayout.findViewById(R.id.switchOnButton);
        nameEditText = mainLayout.findViewById(R.id.nameEditText);
        nameLayout = mainLayout.findViewById(R.id.nameLayout);
        changeIconLayout = mainLayout.findViewById(R.id.changeIconLayout);
        chooseInputPresetLayout = mainLayout.findViewById(R.id.chooseInputPresetLayout);
        iconsRecyclerView = iconsLayout.findViewById(R.id.iconsRecyclerView);

        // Populate icons list

        Resources resources = context.getResources();
        // Lists the generated R.drawable fields by reflection. Each is a static int, so the object
        // passed to getInt below is ignored.
        final Field[] fields=R.drawable.class.getDeclaredFields();
        List<Integer> iconResources = new ArrayList<>();
        List<String> drawableNamePrefixes = new ArrayList<>();

        // A drawable qualifies if its name contains any of these prefixes; for example
        // "input_icon_12" matches "input_icon_1". The list follows the order from
        // getDeclaredFields, which Java does not specify.
        drawableNamePrefixes.add("input_icon_0");
        drawableNamePrefixes.add("input_icon_1");
        drawableNamePrefixes.add("input_icon_2");
        drawableNamePrefixes.add("input_icon_3");
        drawableNamePrefixes.add("input_icon_4");
        drawableNamePrefixes.add("input_icon_5");
        drawableNamePrefixes.add("input_icon_6");

        for (int i = 0; i < fields.length; ++i) {
            int resourceId;

            try {
                // A field that cannot be read as an int is logged and skipped.
                resourceId = fields[i].getInt(resources);
            } catch (Exception e) {
                Log.e(TAG, "initialize resourceId error", e);
                continue;
            }

            for (String drawableNamePrefix : drawableNamePrefixes) {
                // Resource id 0 is excluded, and break keeps a name that matches several prefixes
                // from being added more than once.
                if (resourceId != 0 && fields[i].getName().contains(drawableNamePrefix)) {
                    iconResources.add(resourceId);
                    break;
                }
            }
        }

        // The adapter reports taps back to chooseIconClicked.
        iconsAdapter = new ChooseIconRecyclerViewAdapter(context, iconResources, this);
        iconsRecyclerView.setAdapter(iconsAdapter);
        iconsRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        presetsRecyclerView = presetsLayout.findViewById(R.id.presetsRecyclerView);

        List<String> presetNames = new ArrayList<String>();
        presetNames.add("Preset 1");
        presetNames.add("Preset 2");
        presetNames.add("Preset 3");

        // The adapter reports to presetSelected and presetSelectedWithName; its input type is set
        // later by presetGroupSelected.
        wizardPresetsRecyclerViewAdapter = new WizardPresetsRecyclerViewAdapter(this);
        presetsRecyclerView.setAdapter(wizardPresetsRecyclerViewAdapter);
        presetsRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Each half of the toggle updates its own look first and then sends the new state to the
        // mixer.
        offSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsOn(false);
                sendIsOn(false);
            }
        });

        onSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsOn(true);
                sendIsOn(true);
            }
        });

        // Sends the label on the Done action, or on an Enter key-down, so one Enter press sends
        // once. Text edited without Done or Enter is not sent. Returning false leaves the
        // EditText's default handling in place.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    XAIRController.getInstance().sendChannelLabelControlCommand(inputBus.getChannelId(), v.getText().toString());
                }

                return false;
            }
        });

        // Sub-screens hide the cancel button and show back, which leads to resetState and the main
        // screen.
        changeIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popoverContentContainer.removeAllViews();
                popoverContentContainer.addView(iconsLayout);
                cancelButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                titleTextView.setText(context.getString(R.string.change_icon));
            }
        });

        chooseInputPresetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popoverContentContainer.removeAllViews();
                popoverContentContainer.addView(presetGroupsLayout);
                cancelButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                titleTextView.setText(context.getString(R.string.choose_input_type));
            }
        });

        // Resets to the main screen before hiding, so the next show opens there.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();
                hide();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();
            }
        });
    }

    /**
     * Derives the mixer icon id from the drawable's entry name, e.g. "input_icon_12" gives "12"
     * and then 12. The row is marked in the adapter before parsing, so it stays marked even when
     * parsing fails and nothing is sent.
     */
    @Override
    public void chooseIconClicked(int imageResource) {
        String resourceName = context.getResources().getResourceEntryName(imageResource);
        String resourceID = resourceName.replace("input_icon_", "");

        iconsAdapter.setSelectedImageResourceId(imageResource);

        try {
            XAIRController.getInstance().sendChannelIconIDControlCommand(inputBus.getChannelId(), Integer.parseInt(resourceID));
        } catch (NumberFormatException e) {
            Log.e(TAG, "chooseIconClicked cannot parse image resource id: " + imageResource + ", resourceString: " + resourceName, e);
        }
    }

    /**
     * XAIRClient turns the position within the adapter's current input type into a preset id, and
     * the controller loads that preset onto the channel.
     */
    @Override
    public void presetSelected(int position) {

        presetSelectedPosition = position;

        XAIRController.getInstance().loadInputChannelPreset(inputBus.getChannelId(), XAIRClient.getInstance().getInputChannelPresetIdAtIndex(position, wizardPresetsRecyclerViewAdapter.getInputType()));
    }

    @Override
    public void presetSelectedWithName(int position, String presetName) {
        this.presetName = presetName;
    }

    /**
     * Puts mainLayout back into the container and restores the main screen's header: cancel
     * visible, back hidden and the input settings title.
     */
    private void resetState() {
        popoverContentContainer.removeAllViews();
        popoverContentContainer.addView(mainLayout);
        cancelButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        titleTextView.setText(context.getString(R.string.input_settings));
    }

    /**
     * Resets to the main screen, detaches rootLayout from the tooltip's view group, and only then
     * clears isShowing so show accepts again.
     */
    private void removeRootView() {
        ViewParent parent = rootLayout.getParent();

        resetState();

        if (parent instanceof ViewGroup)
            ((ViewGroup)parent).removeView(rootLayout);
        else
            Log.e(TAG, "hide error: rootLayout.getParent() not instance of ViewGroup");

        isShowing = false;
    }

    /**
     * Changes only the look of the controls and sends nothing. The selected half gets the "_on"
     * background and the other half a state drawable. Off also dims grayView to 0.5 and makes it
     * unclickable.
     */
    private void setIsOn(boolean isOn) {

        if (isOn) {
            offSwitch.setBackgroundResource(R.drawable.state_rounded_toggle_left);
            onSwitch.setBackgroundResource(R.drawable.background_rounded_toggle_right_on);
            grayView.setAlpha(1.0f);
            Helpers.SetViewClickable(grayView, true);
        }
        else {
            offSwitch.setBackgroundResource(R.drawable.background_rounded_toggle_left_on);
            onSwitch.setBackgroundResource(R.drawable.state_rounded_toggle_right);
            grayView.setAlpha(0.5f);
            Helpers.SetViewClickable(grayView, false);
        }
    }

    private void sendIsOn(boolean isOn) {
        XAIRController.getInstance().updateIsOnState(inputBus.getChannelId(), isOn);
    }

    /**
     * Sets the adapter's input type before the list is shown, so the list and presetSelected both
     * use that type.
     */
    private void presetGroupSelected(int presetGroup) {
        wizardPresetsRecyclerViewAdapter.setInputType(presetGroup);
        popoverContentContainer.removeAllViews();
        popoverContentContainer.addView(presetsLayout);
        cancelButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.VISIBLE);
        titleTextView.setText(context.getString(R.string.choose_input_preset));
    }
}
