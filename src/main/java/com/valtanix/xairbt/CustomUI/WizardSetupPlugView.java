/*
 * Shows a device picture with amber leader lines and arrow tips that link one channel's connected
 * plug images to one or two text labels. setChannel updates the device view's indicators, picks
 * the plug image views for the channel and hands them to the one-plug or two-plug setup. That
 * setup fills the labels and waits for the next layout pass, because the lines are placed from
 * measured positions. drawIndicatorLine then adds the line and pointer views to this layout and
 * may slide the shared label container sideways, returning that shift so a second label can be
 * placed to match.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

public class WizardSetupPlugView extends RelativeLayout {
    public static final String TAG = "WizardSetupPlugView";
    private DeviceView deviceView;
    private WizardSetupPlugLabel topPlugLabel, bottomPlugLabel;
    private LinearLayout plugLabelContainerLayout;
    /**
     * Icon set on every shown label; setChannel stores it before the setup methods read it.
     */
    private int imageResourceId;

    public WizardSetupPlugView(Context context) {
        super(context);
        initialize();
    }

    public WizardSetupPlugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public WizardSetupPlugView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setChannel(int channelId, boolean leftPlugConnected, boolean rightPlugConnected, int imageResourceId) {
        this.imageResourceId = imageResourceId;
        deviceView.setIndicatorMode(channelId, leftPlugConnected, rightPlugConnected);

        // With neither plug connected, no label is set up or changed and no lines are drawn.
        if (leftPlugConnected && rightPlugConnected) {
            // Setup two plugs
            ImageView leftImageView = deviceView.getLeftImageViewByChannelId(channelId);
            ImageView rightImageView = deviceView.getRightImageViewByChannelId(channelId);
            setupTwoPlugs(leftImageView, rightImageView);
        }
        else {
            // Setup one plug
            if (leftPlugConnected) {
                ImageView imageView = deviceView.getLeftImageViewByChannelId(channelId);
                setupOnePlug(imageView);
            }
            else if (rightPlugConnected) {
                ImageView imageView = deviceView.getRightImageViewByChannelId(channelId);
                setupOnePlug(imageView);
            }
        }
    }

    private void initialize() {
        inflate(getContext(), R.layout.layout_wizard_setup_plug_view, this);
        deviceView = findViewById(R.id.deviceView);
        plugLabelContainerLayout = findViewById(R.id.plugLabelContainerLayout);
        topPlugLabel = findViewById(R.id.topPlugLabel);
        bottomPlugLabel = findViewById(R.id.bottomPlugLabel);

    }

    private void setupOnePlug(final ImageView imageView) {
        topPlugLabel.setImageResource(imageResourceId);

        String text = "";
        // The plug image view's tag supplies the label text; a missing or non-String tag leaves
        // the text empty and is logged.
        if (imageView.getTag() instanceof String) {
            text = (String) imageView.getTag();
        }
        else {
            Log.e(TAG, "setupOnePlug: imageView tag is not a String: " + imageView.getTag());
        }

        bottomPlugLabel.setVisibility(View.GONE);

        topPlugLabel.setVisibility(View.VISIBLE);
        topPlugLabel.setText(text);
        // Positions are only valid after layout, so the line is drawn in a one-shot listener that
        // removes itself first and so runs once per setup.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                drawIndicatorLine(imageView, topPlugLabel, 0);
            }
        });
    }

    private void setupTwoPlugs(final ImageView leftImageView, final ImageView rightImageView) {
        topPlugLabel.setImageResource(imageResourceId);
        bottomPlugLabel.setImageResource(imageResourceId);

        String leftText = "";
        if (leftImageView.getTag() instanceof String) {
            // Each text is built from a string resource that takes the tag as its argument, one
            // resource for the left plug and one for the right.
            leftText = getResources().getString(R.string.wizard_plug_label_left, leftImageView.getTag());
        }
        else {
            Log.e(TAG, "setupTwoPlugs: leftImageView tag is not a String: " + leftImageView.getTag());
        }

        String rightText = "";
        if (rightImageView.getTag() instanceof String) {
            rightText = getResources().getString(R.string.wizard_plug_label_right, rightImageView.getTag());
        }
        else {
            Log.e(TAG, "setupTwoPlugs: rightImageView tag is not a String: " + rightImageView.getTag());
        }

        bottomPlugLabel.setVisibility(View.VISIBLE);

        topPlugLabel.setVisibility(View.VISIBLE);
        final String finalLeftText = leftText;
        final String finalRightText = rightText;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Rect leftImageRect = Helpers.offsetDescendantRectToAncestorCoords(WizardSetupPlugView.this, leftImageView);
                // When the left plug image starts in the left half, the right plug gets the bottom
                // label and the left plug gets the top one; otherwise the roles swap. The bottom
                // label is drawn first with no offset, and the shift it returns is passed to the
                // top label's call so that label's rect follows the container move.
                if (leftImageRect.left < getMeasuredWidth() / 2f) {
                    bottomPlugLabel.setText(finalRightText);
                    topPlugLabel.setText(finalLeftText);
                    int labelOffset = drawIndicatorLine(rightImageView, bottomPlugLabel, 0);
                    drawIndicatorLine(leftImageView, topPlugLabel, labelOffset);
                }
                else {
                    topPlugLabel.setText(finalRightText);
                    bottomPlugLabel.setText(finalLeftText);
                    int labelOffset = drawIndicatorLine(leftImageView, bottomPlugLabel, 0);
                    drawIndicatorLine(rightImageView, topPlugLabel, labelOffset);
                }
            }
        });
    }

    /**
     * Returns the sideways shift given to the label container, or labelOffset unchanged when no
     * shift is made; a nonzero labelOffset is only added to the label rect. Each call adds three
     * new child views to this layout.
     */
    private int drawIndicatorLine(ImageView imageView, WizardSetupPlugLabel plugLabel, int labelOffset) {
        Rect viewRect = Helpers.offsetDescendantRectToAncestorCoords(this, imageView);

        Rect labelRect = Helpers.offsetDescendantRectToAncestorCoords(this, plugLabel);
        labelRect.offset(labelOffset, 0);

        float borderWidth = getResources().getDimension(R.dimen.wizardSetupPlugBorderWidth);

        // topMargin is the y where the vertical line ends near the image top, and leftMargin is
        // the x of that line, both centred on the line's width; labelPeekX is the minimum gap kept
        // between the line and the label, ten border widths.
        float topMargin = viewRect.top + borderWidth / 2f;
        float leftMargin = viewRect.centerX() - borderWidth / 2f;
        float labelPeekX = borderWidth * 10f;

        View verticalView = new View(getContext());
        View horizontalView = new View(getContext());

        ImageView pointerView = new ImageView((getContext()));
        pointerView.setImageResource(R.drawable.wizard_arrow_tip);

        // The vertical line runs from the label's centre row down to the image top, so its height
        // is positive only when the label centre lies above the image.
        RelativeLayout.LayoutParams verticalViewLayoutParams = new LayoutParams((int) borderWidth, (int) (topMargin - (labelRect.centerY() - borderWidth / 2f)));
        verticalView.setBackgroundResource(R.color.amber);
        horizontalView.setBackgroundResource(R.color.amber);
        verticalView.setX(leftMargin);
        verticalView.setY(labelRect.centerY() - borderWidth / 2f);

        float pointerCenterOffsetX = (pointerView.getDrawable().getIntrinsicWidth() - borderWidth / 2f) / 2f;

        RelativeLayout.LayoutParams horizontalViewLayoutParams = null;
        if (viewRect.centerX() < getMeasuredWidth() / 2f) {
            plugLabel.setImageViewSideLeft(true);

            // Only a label with no offset yet is moved: if its left edge is within labelPeekX of
            // the line, the container is set to start labelPeekX to the right of it. With
            // borderWidth 4 and image centre x 102, leftMargin is 100, and a label left edge at
            // 120 gives an offset of 140 - 120 = 20.
            if (labelOffset == 0 && (leftMargin + labelPeekX > labelRect.left)) {
                labelOffset = (int) (leftMargin + labelPeekX) - labelRect.left;
                plugLabelContainerLayout.setX((int) (leftMargin + labelPeekX));
                labelRect.offsetTo((int) (leftMargin + labelPeekX), labelRect.top);
            }
            // The horizontal line spans from the vertical line to the label's left edge, plus one
            // border width so the two lines overlap at the join.
            horizontalViewLayoutParams = new LayoutParams((int) (labelRect.left - leftMargin + borderWidth), (int) borderWidth);
            horizontalView.setX(leftMargin + borderWidth / 2f);
            horizontalView.setY(labelRect.centerY() - borderWidth / 2f);

            pointerView.setX(leftMargin - pointerCenterOffsetX);
            pointerView.setY(viewRect.top - pointerView.getDrawable().getIntrinsicHeight());
        }
        else {
            plugLabel.setImageViewSideLeft(false);

            // Mirror of the left case: the container is placed so its right edge ends labelPeekX
            // to the left of the line, using the container's measured width.
            if (labelOffset == 0 && (leftMargin - labelPeekX < labelRect.right)) {
                labelOffset = (int) (leftMargin - labelPeekX - plugLabelContainerLayout.getMeasuredWidth()) - labelRect.left;
                plugLabelContainerLayout.setX((int) (leftMargin - labelPeekX - plugLabelContainerLayout.getMeasuredWidth()));
                labelRect.offsetTo((int) (leftMargin - labelPeekX - plugLabelContainerLayout.getMeasuredWidth()), labelRect.top);
            }
            horizontalViewLayoutParams = new LayoutParams((int) (leftMargin - labelRect.right + borderWidth), (int) borderWidth);
            horizontalView.setX(labelRect.right - borderWidth / 2f);
            horizontalView.setY(labelRect.centerY() - borderWidth / 2f);

            // The tip is rotated 90 degrees to point at the label's right edge, so its width and
            // height swap, and half their difference recentres it on the horizontal line.
            float pointerDiamondOffsetY = (pointerView.getDrawable().getIntrinsicWidth() - pointerView.getDrawable().getIntrinsicHeight()) / 2f;
            pointerView.setX(labelRect.right - pointerDiamondOffsetY - borderWidth / 2f);
            pointerView.setY(labelRect.centerY() - borderWidth / 2f + pointerDiamondOffsetY - pointerCenterOffsetX);
            pointerView.setRotation(90);
        }
        addView(verticalView, verticalViewLayoutParams);
        addView(horizontalView, horizontalViewLayoutParams);
        addView(pointerView);

        return labelOffset;
    }

}
