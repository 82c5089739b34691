/*
 * Shows an icon and a label read from the custom SetupSelectCell XML attributes, and tints both
 * through setEnabled. setVisible switches the cell between shown and removed from layout.
 */
package com.valtanix.xairbt.Cells;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.R;

public class SetupSelectCell extends LinearLayout {
    /** Private members */
    private TextView textView;
    private ImageView imageView;
    private boolean isEnabled, isVisible;

    /**
     * Without XML attributes the icon and label start empty.
     */
    public SetupSelectCell(Context context) {
        super(context);
        initialize(null);
    }

    public SetupSelectCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(attributeSet);
    }

    public SetupSelectCell(Context context, AttributeSet attributeSet, int defStyleRef) {
        super(context, attributeSet, defStyleRef);
        initialize(attributeSet);
    }

    private void initialize(AttributeSet attributeSet) {
        // Set root view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.cell_setup_select, this);

        // Configure UIElements
        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textView);

        // With a null attribute set, as from the one-argument constructor, the array holds no
        // values, so the text read is null and the resource id falls back to 0.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.SetupSelectCell, 0, 0);
        // Recycling in finally releases the TypedArray even if reading an attribute throws.
        try {
            textView.setText(a.getString(R.styleable.SetupSelectCell_text));
            int imageResourceId = a.getResourceId(R.styleable.SetupSelectCell_image, 0);
            imageView.setImageResource(imageResourceId);
        } finally {
            a.recycle();
        }

        // Starts in the inherited unselected View state.
        setSelected(false);
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden cell takes no space in its parent.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            // SRC_ATOP paints the icon's visible pixels in one flat color: grey2 when enabled,
            // lightShade when disabled, and the label uses the same color.
            imageView.setColorFilter(getResources().getColor(R.color.grey2), android.graphics.PorterDuff.Mode.SRC_ATOP);
            textView.setTextColor(getResources().getColor(R.color.grey2));
        } else {
            imageView.setColorFilter(getResources().getColor(R.color.lightShade), android.graphics.PorterDuff.Mode.SRC_ATOP);
            textView.setTextColor(getResources().getColor(R.color.lightShade));
        }

        // The inherited call keeps the View's own enabled state in step with the tint.
        super.setEnabled(enabled);
    }
}
