/*
 * Makes a FrameLayout button that names an output bus, with its text and colours read from
 * OutputBusButton XML attributes. When selected, it draws a rounded border and fill behind the
 * text through BackgroundDrawable and uses the selected text colour. When unselected, it clears
 * that background and uses the unselected colour. Only the constructors that take an AttributeSet
 * inflate the layout and read the attributes.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

public class OutputBusButton extends FrameLayout {

    private TextView outputNameTextView;
    private int selectedTextColour;
    private int unselectedTextColour;
    private int selectedBorderColour;
    private int selectedBackgroundColour;
    private float outputBusButtonBorderWidth;
    private float outputBusButtonCornerRadius;
    private Drawable selectedBackgroundDrawable;

    /**
     * Paints a rounded rectangle in the border colour and then a smaller one in the background
     * colour on top of it.
     */
    private class BackgroundDrawable extends Drawable {
        private Paint paint;

        public BackgroundDrawable() {
            super();
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            // The canvas clip bounds serve as the drawing area, so the shape fills whatever region
            // the text view gives it.
            RectF r = new RectF(canvas.getClipBounds());

            // Draw border
            paint.setColor(selectedBorderColour);
            canvas.drawRoundRect(r, outputBusButtonCornerRadius, outputBusButtonCornerRadius, paint);

            // Draw fill
            Helpers.shrinkRect(r, outputBusButtonBorderWidth);
            paint.setColor(selectedBackgroundColour);
            canvas.drawRoundRect(r, outputBusButtonCornerRadius, outputBusButtonCornerRadius, paint);
        }

        /**
         * Alpha and colour filters are ignored, and the drawable always reports itself opaque.
         */
        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    public OutputBusButton(Context context) {
        super(context);
    }

    public OutputBusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public OutputBusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_output_bus_button, this);

        outputNameTextView = findViewById(R.id.outputNameTextView);

        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.OutputBusButton,
            0, 0
        );
        try {
            // Indices into R.styleable.OutputBusButton
            outputNameTextView.setText(typedArray.getString(4));
            // Colours that aren't set in XML default to fully transparent.
            unselectedTextColour = typedArray.getColor(5, 0x00000000);
            selectedTextColour = typedArray.getColor(3, 0x00000000);
            selectedBorderColour = typedArray.getColor(2, 0x00000000);
            selectedBackgroundColour = typedArray.getColor(1, 0x00000000);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            typedArray.recycle();
        }

        outputBusButtonBorderWidth = getResources().getDimension(R.dimen.outputBusButtonBorderWidth);
        outputBusButtonCornerRadius = getResources().getDimension(R.dimen.outputBusButtonCornerRadius);
        // One drawable instance is reused each time the button becomes selected.
        selectedBackgroundDrawable = new BackgroundDrawable();
        // Buttons start in the unselected style.
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the text colour and the background change. The override doesn't call super, so the
        // view's own selected flag is left untouched.
        if (selected) {
            outputNameTextView.setTextColor(selectedTextColour);
            outputNameTextView.setBackground(selectedBackgroundDrawable);
        } else {
            outputNameTextView.setTextColor(unselectedTextColour);
            outputNameTextView.setBackground(null);
        }
    }
}
