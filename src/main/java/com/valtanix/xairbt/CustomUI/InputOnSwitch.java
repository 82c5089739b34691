/*
 * A tappable label that toggles between an "active" look (amber text) and a "hidden" look (grey
 * text). Its starting state comes from an XML boolean attribute and defaults to on. A tap flips
 * the state and then notifies the listener. setOn called from code only updates the look.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.R;

public class InputOnSwitch extends RelativeLayout {

    private static final String TAG = "InputOnSwitch";

    public interface InputOnSwitchListener{
        void onSwitchSetIsOn(boolean isOn);
    }

    private TextView onSwitchTextView;
    /**
     * This is the default used when the XML attribute is absent or attrs is null.
     */
    private boolean isOn = true;
    private RelativeLayout rootView;
    private InputOnSwitchListener listener;


    public InputOnSwitch(Context context) {
        super(context);
        init(context, null, 0);
    }

    public InputOnSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public InputOnSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.InputOnSwitch, defStyle, 0);
        // Index 0 is the first attribute in the InputOnSwitch styleable. The TypedArray must be
        // recycled once read.
        isOn = typedArray.getBoolean(0, isOn);
        typedArray.recycle();

        // inflate with this as root returns this view, so the click listener covers the whole
        // switch.
        rootView = (RelativeLayout) inflate(context, R.layout.custom_view_input_on_switch, this);

        onSwitchTextView = rootView.findViewById(R.id.onSwitchTextView);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the listener runs, so the listener receives the new
                // value.
                setOn(!isOn);

                if(listener != null){
                    listener.onSwitchSetIsOn(isOn);
                }
            }
        });

        // The field initialiser alone sets no text or colour, so the initial look must be applied
        // here.
        setOn(isOn);
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;

        if(isOn){
            onSwitchTextView.setTextColor(getResources().getColor(R.color.amber));
            onSwitchTextView.setText(R.string.active);
        }else{
            onSwitchTextView.setTextColor(getResources().getColor(R.color.mediumGrey));
            onSwitchTextView.setText(R.string.hidden);
        }
    }

    public InputOnSwitchListener getListener() {
        return listener;
    }

    public void setListener(InputOnSwitchListener listener) {
        this.listener = listener;
    }
}
