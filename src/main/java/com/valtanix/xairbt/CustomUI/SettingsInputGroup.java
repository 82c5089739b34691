/*
 * Builds one input row of a settings screen. init reads the styled attributes for cable type,
 * channel number, side and corner borders, inflates the layout and picks the socket and plug
 * drawables. After setInput supplies a bus, update reads the channel name, icon, connected and on
 * flags for this group's side from the shared XAIRClient instance and refreshes the images and the
 * on switch. Switch taps return through onSwitchSetIsOn and go to XAIRController for the same
 * side. update reads inputBus, so setInput must come before update or setHideInputPlug.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

/**
 * Standalone settings view to handle connecting the input icons to their labels and on switches
 */
public class SettingsInputGroup extends RelativeLayout implements InputOnSwitch.InputOnSwitchListener {
    private static final String TAG = "SettingsInputGroup";
    private RelativeLayout rootView;
    private ImageView inputFemalePlugImageView;
    private ImageView inputMalePlugImageView;
    private ImageView inputImageView;
    private TextView inputIndexTextView;
    private TextView inputNameTextView;
    private InputOnSwitch inputOnSwitch;

    private XAIRClient.InputBus inputBus;
    private int index = 0;
    private String channelLabel = "";
    private Constants.INPUT_TYPE inputType = Constants.INPUT_TYPE.xlr;
    private boolean isRight = false;
    private boolean hideInputPlug = false;

    public SettingsInputGroup(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SettingsInputGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsInputGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.SettingsInputGroup, defStyle, 0);

        // The int at attribute index 2 is used as an ordinal of INPUT_TYPE, so it must lie within
        // the enum's range; a missing value gives 0, the first constant.
        inputType = Constants.INPUT_TYPE.values()[typedArray.getInt(2, 0)];

        // Falls back to the field's starting value of 0 when the attribute is absent.
        index = typedArray.getInt(1, index);

        channelLabel = typedArray.getString(0);

        isRight = typedArray.getBoolean(3, isRight);

        boolean showBottomLeftBorder = typedArray.getBoolean(4, true);

        boolean showBottomRightBorder = typedArray.getBoolean(5, true);

        // All reads must happen before recycle, since the TypedArray cannot be used afterwards.
        typedArray.recycle();

        // With this as root, the layout is attached to this view and the root is returned, so the
        // cast to RelativeLayout holds.
        rootView = (RelativeLayout) inflate(context, R.layout.custom_view_settings_input_group, this);
        inputFemalePlugImageView = rootView.findViewById(R.id.inputFemalePlugImageView);
        inputMalePlugImageView = rootView.findViewById(R.id.inputMalePlugImageView);
        inputImageView = rootView.findViewById(R.id.inputImage);
        inputIndexTextView = rootView.findViewById(R.id.inputIndexLabel);
        inputNameTextView = rootView.findViewById(R.id.inputNameLabel);
        inputOnSwitch = rootView.findViewById(R.id.inputOnSwitch);
        // Registers this group so that every change of the switch reaches onSwitchSetIsOn.
        inputOnSwitch.setListener(this);

        inputIndexTextView.setText(channelLabel);

        // Only the quarter case changes the prefix, so xlr and every other type share the xlr plug
        // image set.
        String imgName = "input_cable_xlr_";
        switch (inputType) {
            case xlr:
                inputFemalePlugImageView.setImageResource(R.drawable.input_cable_mic_female);
                break;
            case quarter:
                inputFemalePlugImageView.setImageResource(R.drawable.input_cable_quarter_inch_female);
                imgName = "input_cable_quarter_inch_";
                break;
            default:
                inputFemalePlugImageView.setImageResource(R.drawable.input_cable_xlr_female);
                break;
        }
        //Load male image by programatically generating the image resource file name
        imgName = imgName + index;
        // For example, quarter with index 3 looks up "input_cable_quarter_inch_3". A result of
        // zero or less counts as missing: it is logged and the plug keeps no image.
        int resId = Helpers.getResId(imgName, R.drawable.class);
        if (resId > 0) {
            inputMalePlugImageView.setImageResource(resId);
        } else {
            Log.e(TAG, "init: could not file drawable image resource named: " + imgName);
        }

        // The plug starts hidden; only update can make it visible.
        inputMalePlugImageView.setVisibility(GONE);

        // INVISIBLE rather than GONE keeps the border's space, so the layout does not shift.
        if(!showBottomLeftBorder) {
            findViewById(R.id.bottomLeftCornerBorderView).setVisibility(INVISIBLE);
        }

        if(!showBottomRightBorder) {
            findViewById(R.id.bottomRightCornerBorderView).setVisibility(INVISIBLE);
        }
    }

    public XAIRClient.InputBus getInputBus() {
        return inputBus;
    }

    /**
     * Only stores the bus; the views change on the next call to update.
     */
    public void setInput(XAIRClient.InputBus inputBus) {
        this.inputBus = inputBus;
    }

    public void update() {
        XAIRClient client = XAIRClient.getInstance();
        inputNameTextView.setText(client.getChannelLabel(inputBus.getChannelId()));
        // The icon is set only when the lookup gives a positive id; otherwise the previous image
        // stays.
        int icon = Helpers.getInputIconResource(client.getChannelIconId(inputBus.getChannelId()));
        if (icon > 0) {
            inputImageView.setImageResource(icon);
        }

        // Quarter-inch rows follow the connected flag of their side, and all other types follow
        // the on flag. For example, a left xlr row shows the plug when getChannelIsLeftOn is true.
        switch (inputType) {
            case quarter:
                if (isRight && client.getChannelIsRightConnected(inputBus.getChannelId())) {
                    inputMalePlugImageView.setVisibility(VISIBLE);
                } else if (!isRight && client.getChannelIsLeftConnected(inputBus.getChannelId())) {
                    inputMalePlugImageView.setVisibility(VISIBLE);
                } else {
                    inputMalePlugImageView.setVisibility(GONE);
                }
                break;
            default:
                if (isRight && client.getChannelIsRightOn(inputBus.getChannelId())) {
                    inputMalePlugImageView.setVisibility(VISIBLE);
                } else if (!isRight && client.getChannelIsLeftOn(inputBus.getChannelId())) {
                    inputMalePlugImageView.setVisibility(VISIBLE);
                } else {
                    inputMalePlugImageView.setVisibility(GONE);
                }
                break;
        }

        // Whatever the cable type, the switch shows the on flag of this group's side.
        if(isRight) {
            inputOnSwitch.setOn(client.getChannelIsRightOn(inputBus.getChannelId()));
        } else {
            inputOnSwitch.setOn(client.getChannelIsLeftOn(inputBus.getChannelId()));

        }

        // Runs last so it overrides the plug visibility set above; the socket shows again once
        // the plug is no longer hidden.
        if(hideInputPlug) {
            inputMalePlugImageView.setVisibility(GONE);
            inputFemalePlugImageView.setVisibility(GONE);
        } else {
            inputFemalePlugImageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onSwitchSetIsOn(boolean isOn) {
        // Switches only the side this group shows, so one side of 5/6 or 7/8 leaves the other alone.
        if (isRight) {
            XAIRController.getInstance().updateIsRightOnState(inputBus.getChannelId(), isOn);
        } else {
            XAIRController.getInstance().updateIsLeftOnState(inputBus.getChannelId(), isOn);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        // Shows the number as text, replacing the channelLabel text set in init.
        inputIndexTextView.setText(String.valueOf(index));
    }

    /**
     * Calls update straight away so the change shows at once, which needs a bus set first.
     */
    public void setHideInputPlug(boolean hideInputPlug) {
        this.hideInputPlug = hideInputPlug;
        update();
    }
}
