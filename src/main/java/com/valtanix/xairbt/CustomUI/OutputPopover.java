/*
 * Builds and shows a popover for editing one output bus: a header with a cancel/back button and
 * title, above a content container that swaps between a main page (name field, preset chooser) and
 * a presets list. The caller sets the bus and anchor view, then calls show(), which wraps the root
 * layout in a SimpleTooltip pointing at the anchor. Closing by hide(), by the tooltip's own
 * dismissal or by the cancel button goes through removeRootView(), which returns to the main page
 * and detaches the reused root layout so the next show() can attach it again. Name edits go to the
 * mixer as a label command when the user confirms.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.valtanix.xairbt.Adaptors.ChooseIconRecyclerViewAdapter;
import com.valtanix.xairbt.Adaptors.ChoosePresetsRecyclerViewAdapter;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;

/**
 * The single inflated rootLayout is kept for the object's lifetime and reattached to a new tooltip
 * on every show().
 */
public class OutputPopover implements ChoosePresetsRecyclerViewAdapter.ChoosePresetsListener {
    private static final String TAG = "OutputPopover";

    private Context context;
    private XAIRClient.OutputBus outputBus;
    private boolean isLeftBus;
    private boolean isRightBus;

    private SimpleTooltip simpleTooltip;
    /**
     * Set by show() and cleared only in removeRootView(), so it stays true from show until the
     * root view is detached.
     */
    private boolean isShowing;
    private View anchorView;

    private View rootLayout;
    private Button cancelButton;
    private TextView titleTextView;
    private FrameLayout popoverContentContainer;

    private View mainLayout;
    private EditText nameEditText;
    private LinearLayout changeIconLayout;
    private RecyclerView iconsRecyclerView;
    private LinearLayout choosePresetLayout;
    private ChooseIconRecyclerViewAdapter iconsAdapter;

    private View presetsLayout;
    private RecyclerView presetsRecyclerView;
    private ChoosePresetsRecyclerViewAdapter presetsAdapter;

    private ToggleSwitch onSwitch;

    public OutputPopover(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Must run before the user confirms a name edit, because the editor listener reads
     * outputBus.getChannelId() and would throw on a null bus.
     */
    public void setOutputBus(XAIRClient.OutputBus outputBus, boolean isLeftBus, boolean isRightBus) {
        this.outputBus = outputBus;
        this.isLeftBus = isLeftBus;
        this.isRightBus = isRightBus;

        nameEditText.setText(XAIRClient.getInstance().getChannelLabel(outputBus.getChannelId()));
        // For a bus that is both left and right, it counts as on when either side is on; with
        // neither flag set, no on-state is applied.
        if (isLeftBus && isRightBus) {
            this.setIsOn(XAIRClient.getInstance().getChannelIsLeftOn(outputBus.getChannelId()) || XAIRClient.getInstance().getChannelIsRightOn(outputBus.getChannelId()));
        }
        else if (isLeftBus) {
            this.setIsOn(XAIRClient.getInstance().getChannelIsLeftOn(outputBus.getChannelId()));
        }
        else if (isRightBus) {
            this.setIsOn(XAIRClient.getInstance().getChannelIsRightOn(outputBus.getChannelId()));
        }
    }

    public void setAnchorView(View view) {
        this.anchorView = view;
    }

    public void show() {
        // Prevents a second tooltip being built around the same rootLayout while it is still
        // attached to the first one.
        if (this.isShowing) {
            return;
        }

        // A new tooltip is built each time; it keeps focus and ignores inside touches so the name
        // field and buttons stay usable, and its dismiss listener detaches the root view however
        // the tooltip closes.
        simpleTooltip = new SimpleTooltip.Builder(this.context)
                .anchorView(anchorView)
                .contentView(rootLayout, 0)
                .gravity(Gravity.START)
                .arrowDirection(ArrowDrawable.RIGHT)
                .arrowColor(context.getResources().getColor(R.color.white))
                .padding(0.0f)
                .transparentOverlay(true)
                .dismissOnInsideTouch(false)
                .focusable(true)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        removeRootView();
                    }
                })
                .build();
        simpleTooltip.show();
        // Fixes the width to the inputPopoverWidth dimension and lets the height wrap content,
        // applied after show() has placed rootLayout in the tooltip.
        this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(R.dimen.inputPopoverWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        isShowing = true;
    }

    public void hide() {
        // Only acts on a tooltip that is still showing, so calling hide() before show() or after
        // dismissal does nothing.
        if (simpleTooltip != null && simpleTooltip.isShowing()) {
            simpleTooltip.dismiss();
            removeRootView();
        }
    }

    public boolean isShowing() {
        return this.isShowing;
    }

    // private methods
    private void initialize() {
        // root layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent so the tooltip can attach it later; the main and presets pages
        // below are inflated the same way and swapped by hand.
        rootLayout = inflater.inflate(R.layout.layout_input_popover, null);
        cancelButton = rootLayout.findViewById(R.id.cancelButton);
        titleTextView = rootLayout.findViewById(R.id.titleTextView);
        popoverContentContainer = rootLayout.findViewById(R.id.popoverContentContainer);

        // main and presets layouts
        mainLayout = inflater.inflate(R.layout.layout_input_popover_main, null);
        presetsLayout = inflater.inflate(R.layout.layout_input_popover_presets, null);
        popoverContentContainer.addView(mainLayout);

        nameEditText = mainLayout.findViewById(R.id.nameEditText);
        changeIconLayout = mainLayout.findViewById(R.id.changeIconLayout);
        choosePresetLayout = mainLayout.findViewById(R.id.chooseInputPresetLayout);

        presetsRecyclerView = presetsLayout.findViewById(R.id.presetsRecyclerView);

        titleTextView.setText(R.string.output_settings);
        // The presets page lists three fixed labels, and this object receives the clicks as the
        // adapter's listener.
        List<String> presets = new ArrayList<String>();
        presets.add("Preset 1");
        presets.add("Preset 2");
        presets.add("Preset 3");
        presetsAdapter = new ChoosePresetsRecyclerViewAdapter(context, presets, this);
        presetsRecyclerView.setAdapter(presetsAdapter);
        presetsRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME Done action or a hardware Enter key-down; returning false
                // leaves the event unconsumed so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    XAIRController.getInstance().sendChannelLabelControlCommand(outputBus.getChannelId(), v.getText().toString());
                }
                return false;
            }
        });

        changeIconLayout.setVisibility(View.GONE);

        // Going to the presets page relabels the cancel button as Back, and the cancel handler
        // reads that label to know which page is showing.
        choosePresetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popoverContentContainer.removeAllViews();
                popoverContentContainer.addView(presetsLayout);
                cancelButton.setText(context.getString(R.string.back));
                titleTextView.setText(context.getString(R.string.choose_output_preset));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the presets page the button only returns to the main page; on the main page
                // it also closes the popover.
                if (cancelButton.getText().equals(context.getString(R.string.back))) {
                    resetState();
                }
                else {
                    resetState();
                    hide();
                }
            }
        });
    }

    /**
     * Restores the main page and its header texts, so every reopen or Back starts from the same
     * state.
     */
    private void resetState() {
        popoverContentContainer.removeAllViews();
        popoverContentContainer.addView(mainLayout);
        cancelButton.setText(context.getString(R.string.cancel));
        titleTextView.setText(context.getString(R.string.output_settings));
    }

    private void removeRootView() {
        // The parent is read before anything changes so the root can be detached from whatever
        // container the tooltip gave it; Android refuses to add a view that still has a parent.
        ViewParent parent = rootLayout.getParent();
        resetState();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootLayout);
        }
        else {
            Log.e(TAG, "hide error: rootLayout.getParent() not instance of ViewGroup");
        }
        isShowing = false;
    }

    private ToggleSwitch.OnChangeListener checkedChangeListener = new ToggleSwitch.OnChangeListener() {
        @Override
        public void onToggleSwitchChanged(int position) {
            boolean isChecked = (position == 1);
            // send message
            XAIRController.getInstance().updateIsOnState(outputBus.getChannelId(), isChecked);
        }
    };

    private void setIsOn(boolean isOn) {
    }

    // ChoosePresetsListener

    @Override
    public void presetClicked(String preset) {

    }
}
