/*
 * Draws one FX preset slot on an output bus as a custom-painted radio button. initView binds the
 * button to a delegate, a bus and a preset index, and fills its two labels from XAIRClient; the
 * XML attributes only give the starting text. A touch sets a pressed flag for the highlighted
 * look. On release the button asks the delegate whether this preset is now selected and stores the
 * answer. dispatchDraw paints nested rectangles and a centre line beneath the child labels, with
 * colours chosen from isSelected and isPressed.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class FXRadioButton extends LinearLayout {

    /**
     * The drawing reads these two fields; View's own pressed and selected state is not consulted.
     */
    private boolean isSelected, isPressed;
    private TextView bottomTextView, topTextView;
    private FXRadioButtonDelegate delegate;

    private Rect clipBounds;
    private RectF rectF;
    private Paint paint;

    private float fxRadioButtonLargeBorderWidth, fxRadioButtonSmallBorderWidth;

    private XAIRClient.OutputBus outputBus;
    private int presetIndex, highlightColour;

    public FXRadioButton(Context context) {
        super(context);

        initialize(null);
    }

    public FXRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(attrs);
    }

    public FXRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        // super is not called, so only this field changes. postInvalidate lets this be called off
        // the UI thread.
        isSelected = selected;

        postInvalidate();
    }

    /**
     * Must be called before a release can select anything, because the touch listener skips the
     * selection when delegate is null. outputBus must not be null, since it is used straight away.
     */
    public void initView(FXRadioButtonDelegate delegate, XAIRClient.OutputBus outputBus, int presetIndex, int highlightColour) {
        this.delegate = delegate;
        this.outputBus = outputBus;
        this.presetIndex = presetIndex;
        this.highlightColour = highlightColour;

        String fxPresetName = XAIRClient.getInstance().fXPresetName(this.outputBus.getChannelId(), this.presetIndex);
        // If the client has no name for this preset, both labels keep their XML text. presetIndex
        // 0 shows as 1 in fx_number.
        if(fxPresetName != null) {
            topTextView.setText(fxPresetName.toUpperCase());
            bottomTextView.setText(String.format(getResources().getString(R.string.fx_number), (presetIndex + 1)));
        }
    }

    public int getPresetIndex() {
        return presetIndex;
    }

    private void initialize(AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_fx_radio_button, this);
        bottomTextView = findViewById(R.id.bottomTextView);
        topTextView = findViewById(R.id.topTextView);
        // Styleable index 1 fills the top label and index 0 the bottom one. The finally block
        // recycles the array even if setting the text throws.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.FXRadioButton, 0, 0);
        try {
            topTextView.setText(typedArray.getString(1));
            bottomTextView.setText(typedArray.getString(0));

        } finally {
            typedArray.recycle();
        }

        fxRadioButtonLargeBorderWidth = getResources().getDimension(R.dimen.fxRadioButtonLargeBorderWidth);
        fxRadioButtonSmallBorderWidth = getResources().getDimension(R.dimen.fxRadioButtonSmallBorderWidth);

        clipBounds = new Rect();
        rectF = new RectF();
        paint = new Paint();
        paint.setStrokeWidth(fxRadioButtonSmallBorderWidth);

        // This click listener does nothing, because the touch listener below consumes every
        // release before a click could fire.
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

            }
        });

        // Returning true for ACTION_DOWN keeps the rest of the gesture coming here. Only a
        // release asks the delegate to select; a cancelled touch just drops the pressed look.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isPressed = true;
                        postInvalidate();
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        isPressed = false;
                        postInvalidate();
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        isPressed = false;
                        if(delegate != null) {
                            // forceSend is always true. The delegate's return value decides the
                            // selected look, so a refusal leaves the button unselected.
                            isSelected = delegate.fxRadioButtonSelected(presetIndex, true);
                            postInvalidate();
                        }

                        return true;
                    }
                }

                // Other actions, such as ACTION_MOVE, are not consumed by this listener.
                return false;
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Bounds come from the canvas clip each frame. The preallocated Rect and RectF are reused
        // so drawing does not allocate.
        canvas.getClipBounds(clipBounds);
        rectF.set(clipBounds);

        paint.setStyle(Paint.Style.FILL);

        // If selected or pressed, draw outer highlight border
        if(isSelected || isPressed){
            paint.setColor(getResources().getColor(R.color.fx1));
            canvas.drawRoundRect(rectF, fxRadioButtonLargeBorderWidth, fxRadioButtonLargeBorderWidth, paint);

            Helpers.shrinkRect(rectF, fxRadioButtonSmallBorderWidth);
            paint.setColor(getResources().getColor(R.color.black));
            canvas.drawRoundRect(rectF, fxRadioButtonLargeBorderWidth, fxRadioButtonLargeBorderWidth, paint);
        }
        else{
            Helpers.shrinkRect(rectF, fxRadioButtonSmallBorderWidth);
            paint.setColor(getResources().getColor(R.color.black));
            canvas.drawRoundRect(rectF, fxRadioButtonSmallBorderWidth, fxRadioButtonSmallBorderWidth, paint);
        }

        // Each shrinkRect call insets rectF further, so the layers stack inward. Both branches
        // shrink by the same total, s + s + (L + s) when selected and s + s + s + L otherwise (s
        // small, L large), so the innermost fill keeps the same size whether or not the button is
        // highlighted.
        Helpers.shrinkRect(rectF, fxRadioButtonSmallBorderWidth);

        if(isSelected || isPressed){
            paint.setColor(getResources().getColor(R.color.fx1));
            canvas.drawRoundRect(rectF, fxRadioButtonLargeBorderWidth, fxRadioButtonLargeBorderWidth, paint);

            Helpers.shrinkRect(rectF, fxRadioButtonLargeBorderWidth + fxRadioButtonSmallBorderWidth);
            paint.setColor(getResources().getColor(R.color.fx1Shade));
            canvas.drawRoundRect(rectF, fxRadioButtonSmallBorderWidth, fxRadioButtonSmallBorderWidth, paint);
        }
        else{
            paint.setColor(getResources().getColor(R.color.fxInnerContainerInactive));
            canvas.drawRect(rectF, paint);

            Helpers.shrinkRect(rectF, fxRadioButtonSmallBorderWidth);
            paint.setColor(getResources().getColor(R.color.fxInnerBorderInactive));
            canvas.drawRect(rectF, paint);

            Helpers.shrinkRect(rectF, fxRadioButtonLargeBorderWidth);
            paint.setColor(getResources().getColor(R.color.grey2));
            canvas.drawRoundRect(rectF, fxRadioButtonSmallBorderWidth, fxRadioButtonSmallBorderWidth, paint);
        }

        paint.setColor(getResources().getColor(R.color.white));
        // A white horizontal line, s thick, centred on the clip's vertical middle and inset by L
        // from the innermost rectangle's sides. With s = 2 and centreY = 50, it spans y 49 to 51.
        rectF.set(rectF.left + fxRadioButtonLargeBorderWidth, clipBounds.centerY() - (fxRadioButtonSmallBorderWidth / 2), rectF.right - fxRadioButtonLargeBorderWidth, clipBounds.centerY() + (fxRadioButtonSmallBorderWidth / 2));
        canvas.drawRect(rectF, paint);

        // Children are drawn last, so the labels sit on top of the painted background.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // This sees every event, even those a child label would consume. Disabled buttons get no
        // pressed look here, and Android does not call the touch listener for a disabled view, so
        // they cannot be selected either.
        if(isEnabled()){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isPressed = true;
                    postInvalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    isPressed = false;
                    postInvalidate();

                    break;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public interface FXRadioButtonDelegate {
        /**
         * Returns whether this button should now be drawn as selected.
         */
        boolean fxRadioButtonSelected(int presetIndex, boolean forceSend);
    }
}
