/*
 * A compound LinearLayout with five checkboxes that choose what a snapshot load includes: input
 * channels, FX, main, monitor and routing. It also has an info button that opens an explanatory
 * dialog. The checkbox states are read from XAIRClient. Each toggle sends the full five-flag scope
 * through XAIRController, taking the toggled flag from the checkbox and the other four from
 * XAIRClient.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class LoadFilterView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private CheckBox loadCHCheckBox;
    private CheckBox loadFXCheckBox;
    private CheckBox loadMainCheckBox;
    private CheckBox loadMonCheckBox;
    private CheckBox loadRoutCheckBox;
    private View infoButton;

    public LoadFilterView(Context context) {
        super(context);
        initialize();
    }

    public LoadFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LoadFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Example: unchecking loadFXCheckBox sends (input as stored, false, main as stored, monitor as
     * stored, routing as stored). Ids not listed here are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.loadCHCheckBox:
                XAIRController.getInstance().updateSnapshotScope(isChecked, XAIRClient.getInstance().isIncludeFxChannelsInSnapshots(), XAIRClient.getInstance().isIncludeMainChannelInSnapshots(), XAIRClient.getInstance().isIncludeMonChannelsInSnapshots(), XAIRClient.getInstance().isIncludeRoutingInSnapshots());
                break;
            case R.id.loadFXCheckBox:
                XAIRController.getInstance().updateSnapshotScope(XAIRClient.getInstance().isIncludeInputChannelsInSnapshots(), isChecked, XAIRClient.getInstance().isIncludeMainChannelInSnapshots(), XAIRClient.getInstance().isIncludeMonChannelsInSnapshots(), XAIRClient.getInstance().isIncludeRoutingInSnapshots());
                break;
            case R.id.loadMainCheckBox:
                XAIRController.getInstance().updateSnapshotScope(XAIRClient.getInstance().isIncludeInputChannelsInSnapshots(), XAIRClient.getInstance().isIncludeFxChannelsInSnapshots(), isChecked, XAIRClient.getInstance().isIncludeMonChannelsInSnapshots(), XAIRClient.getInstance().isIncludeRoutingInSnapshots());
                break;
            case R.id.loadMonCheckBox:
                XAIRController.getInstance().updateSnapshotScope(XAIRClient.getInstance().isIncludeInputChannelsInSnapshots(), XAIRClient.getInstance().isIncludeFxChannelsInSnapshots(), XAIRClient.getInstance().isIncludeMainChannelInSnapshots(), isChecked, XAIRClient.getInstance().isIncludeRoutingInSnapshots());
                break;
            case R.id.loadRoutCheckBox:
                XAIRController.getInstance().updateSnapshotScope(XAIRClient.getInstance().isIncludeInputChannelsInSnapshots(), XAIRClient.getInstance().isIncludeFxChannelsInSnapshots(), XAIRClient.getInstance().isIncludeMainChannelInSnapshots(), XAIRClient.getInstance().isIncludeMonChannelsInSnapshots(), isChecked);
                break;
        }
    }

    /**
     * setChecked calls onCheckedChanged whenever a state changes. A refresh can therefore send a
     * scope update, built from the same XAIRClient values it just read.
     */
    public void loadCheckedStates() {
        loadCHCheckBox.setChecked(XAIRClient.getInstance().isIncludeInputChannelsInSnapshots());
        loadFXCheckBox.setChecked(XAIRClient.getInstance().isIncludeFxChannelsInSnapshots());
        loadMainCheckBox.setChecked(XAIRClient.getInstance().isIncludeMainChannelInSnapshots());
        loadMonCheckBox.setChecked(XAIRClient.getInstance().isIncludeMonChannelsInSnapshots());
        loadRoutCheckBox.setChecked(XAIRClient.getInstance().isIncludeRoutingInSnapshots());
    }

    private void initialize() {
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.layout_load_filter_view, this);

        infoButton = findViewById(R.id.infoButton);

        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                infoButtonPressed();
            }
        });

        loadCHCheckBox = findViewById(R.id.loadCHCheckBox);
        loadFXCheckBox = findViewById(R.id.loadFXCheckBox);
        loadMainCheckBox = findViewById(R.id.loadMainCheckBox);
        loadMonCheckBox = findViewById(R.id.loadMonCheckBox);
        loadRoutCheckBox = findViewById(R.id.loadRoutCheckBox);

        loadCHCheckBox.setOnCheckedChangeListener(this);
        loadFXCheckBox.setOnCheckedChangeListener(this);
        loadMainCheckBox.setOnCheckedChangeListener(this);
        loadMonCheckBox.setOnCheckedChangeListener(this);
        loadRoutCheckBox.setOnCheckedChangeListener(this);

        // Runs after the listeners are attached, so any box whose stored flag is true triggers
        // onCheckedChanged during construction.
        loadCheckedStates();
    }

    /**
     * Shows the explanation with a single Close button. Its handler is empty because a neutral
     * AlertDialog button dismisses the dialog by itself.
     */
    private void infoButtonPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogTheme);

        builder
                .setTitle(R.string.what_to_load)
                .setMessage(R.string.what_to_load_message)
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }
}
