/*
 * Compound label made of text between two icon slots, inflated from a layout. The same image goes
 * into both slots. setImageViewSideLeft shows one slot, hides the other and aligns the text toward
 * the shown icon. initialize runs in every constructor so the three child references exist before
 * any setter is called.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.R;

public class WizardSetupPlugLabel extends LinearLayout {
    private ImageView leftImageView, rightImageView;
    private TextView textView;

    public WizardSetupPlugLabel(Context context) {
        super(context);
        initialize();
    }

    public WizardSetupPlugLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public WizardSetupPlugLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setImageResource(int res) {
        leftImageView.setImageResource(res);
        rightImageView.setImageResource(res);
    }

    public void setImageViewSideLeft(boolean isLeft) {
        if (isLeft) {
            // GONE rather than INVISIBLE, so the hidden slot takes no space and the text sits
            // against the visible icon.
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.GONE);
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
        }
        else {
            leftImageView.setVisibility(View.GONE);
            rightImageView.setVisibility(View.VISIBLE);
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
        }
    }

    private void initialize() {
        inflate(getContext(), R.layout.layout_wizard_setup_plug_label, this);
        leftImageView = this.findViewById(R.id.leftImageView);
        rightImageView = this.findViewById(R.id.rightImageView);
        textView = this.findViewById(R.id.textView);
    }

}
