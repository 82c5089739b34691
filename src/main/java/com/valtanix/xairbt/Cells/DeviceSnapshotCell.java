/*
 * Draws one inflated row for a numbered device snapshot, or for a reset entry, and reports taps on
 * it to a delegate. The setters only store the index, mode and selection flags, so a caller must
 * call refreshUI afterwards for them to show. Touch handling refreshes on its own when a finger
 * goes down and when it is released. A held press is styled the same as selection. Releasing on a
 * snapshot row passes its index to the delegate, and releasing on the reset row calls the reset
 * callback, but only outside editing mode.
 */
package com.valtanix.xairbt.Cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.R;

@SuppressWarnings("FieldCanBeLocal")
public class DeviceSnapshotCell extends LinearLayout {
    /**
     * Receives tap results from dispatchTouchEvent; a cell built without a delegate reports
     * nothing.
     */
    public interface DeviceSnapshotDelegate {
        void deviceSnapshotSelected(int index);
        void resetButtonPressed();
    }

    /** Private members */
    private int index;
    /**
     * isPressed is true from a touch going down until it goes up or is cancelled, and refreshUI
     * treats it like isSelected so the row highlights while held.
     */
    private boolean isResetButton, isSelected, isEditing, isPressed;
    private TextView indexTextView, nameTextView;
    private DeviceSnapshotDelegate delegate;

    /** Creation initializers */
    public DeviceSnapshotCell(Context context) {
        super(context);
        initialize();
    }

    public DeviceSnapshotCell(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        initialize();
    }

    public DeviceSnapshotCell(Context context, AttributeSet attributes) {
        super(context, attributes);
        initialize();
    }

    /**
     * Only this constructor sets a delegate; the other three leave it null.
     */
    public DeviceSnapshotCell(Context context, DeviceSnapshotDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initialize();
    }

    /** Public methods */
    public int getIndex() { return index; }

    public void setIndex(int i) { index = i; }

    public void setResetButton(boolean resetButton) { isResetButton = resetButton; }

    /**
     * Writes straight to the label; for a reset cell, refreshUI later replaces it with the reset
     * string.
     */
    public void setName(String name) { nameTextView.setText(name); }

    public void setEditing(boolean editing) { isEditing = editing; }

    /**
     * Only records the flag; the highlight appears on the next refreshUI call.
     */
    public void setSelected(boolean selected) { isSelected = selected; }

    /** Refreshing UI according to properties */
    public void refreshUI() {
        // Both colors go back to black first so amber or white from an earlier state does not
        // linger; the branches below override only what they need.
        indexTextView.setTextColor(getResources().getColor(R.color.black));
        nameTextView.setTextColor(getResources().getColor(R.color.black));

        if (isResetButton) {
            nameTextView.setText(R.string.reset);
            // The reset row hides the number and uses a fixed label; its look ignores selection
            // and press and changes only with editing.
            indexTextView.setVisibility(GONE);

            if (isEditing) {
                setBackgroundResource(R.drawable.background_device_snapshot_reset_editing);
            } else {
                setBackgroundResource(R.drawable.background_device_snapshot);
            }
        } else {
            // Pads to two digits: index 3 shows "03" and 12 shows "12", while 123 keeps all three
            // digits.
            indexTextView.setText(String.format("%02d", index));
            indexTextView.setVisibility(VISIBLE);

            if (isEditing) {
                if (isSelected || isPressed) {
                    setBackgroundResource(R.drawable.background_device_snapshot_editing_selected);
                    indexTextView.setBackgroundResource(R.color.mediumGrey);
                    indexTextView.setTextColor(getResources().getColor(R.color.amber));
                    indexTextView.setTextColor(getResources().getColor(R.color.amber));
                    nameTextView.setTextColor(getResources().getColor(R.color.amber));
                } else {
                    setBackgroundResource(R.drawable.background_device_snapshot_editing);
                    indexTextView.setBackgroundResource(R.color.mediumGrey);
                    indexTextView.setTextColor(getResources().getColor(R.color.black));
                }
            } else {
                if (isSelected || isPressed) {
                    setBackgroundResource(R.drawable.background_device_snapshot_selected);
                    indexTextView.setBackgroundResource(R.color.darkAmber);
                    indexTextView.setTextColor(getResources().getColor(R.color.black));
                } else {
                    setBackgroundResource(R.drawable.background_device_snapshot);
                    indexTextView.setBackgroundResource(R.color.black);
                    indexTextView.setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    /**
     * Private methods
     */

    private void initialize() {
        // Set root view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.cell_device_snapshot, this);

        // Configure UIElements
        indexTextView = findViewById(R.id.indexTextView);
        nameTextView = findViewById(R.id.nameTextView);
        // Being clickable lets the down event be consumed, so the following up or cancel event,
        // which drives the delegate, is delivered to this view.
        setClickable(true);
    }

    /** Callbacks */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getAction is compared as is, so pointer-down and pointer-up actions from extra fingers
        // match no case.
        int motionType = event.getAction();
        switch (motionType) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                refreshUI();
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL clears the press as UP does; only UP notifies the delegate.
            case MotionEvent.ACTION_CANCEL:
                isPressed = false;
                refreshUI();

                // The reset row stays silent while editing, but a snapshot row reports its index
                // in either mode.
                if (delegate != null && motionType == MotionEvent.ACTION_UP) {
                    if (isResetButton) {
                        if (!isEditing) {
                            delegate.resetButtonPressed();
                        }
                    } else {
                        delegate.deviceSnapshotSelected(index);
                    }
                }
                break;
        }

        // The event is passed on unchanged, so normal click handling still runs and this method
        // only observes it.
        return super.dispatchTouchEvent(event);
    }
}
