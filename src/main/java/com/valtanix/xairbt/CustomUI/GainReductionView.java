/*
 * A plain view whose background colour shows an integer value clamped into a range. Each change of
 * value or bounds clamps the value and then recolours the view using
 * Helpers.GetGainReductionColour.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valtanix.xairbt.Global.Helpers;

public class GainReductionView extends View {

    private int minValue = 0;
    private int maxValue = 3;
    private int value;

    public GainReductionView(Context context)
    {
        super(context);
        initialize();
    }

    public GainReductionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public GainReductionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize()
    {
        value = 0;
    }

    public void setValueBounds(int minValue, int maxValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;

        // The value is re-applied through setValue so the colour is recomputed for the new bounds.
        setValue(Helpers.clamp(value, this.minValue, this.maxValue));
    }

    public void setValue(int value)
    {
        this.value = Helpers.clamp(value, this.minValue, this.maxValue);
        // The view is recoloured on every call, even when the value is unchanged.
        setBackgroundColor(Helpers.GetGainReductionColour(this.value, this.minValue, this.maxValue, getContext()));
    }
}
