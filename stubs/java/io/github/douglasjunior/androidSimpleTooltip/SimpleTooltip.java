// Stand-in for the SimpleTooltip library, which no registry here serves. Only the members the app calls: a
// PopupWindow beside its anchor (per gravity) holding the content in a LinearLayout with a small arrow that points
// at the anchor. An outside touch dismisses it (the listener is told once); an inside touch does too unless
// dismissOnInsideTouch(false). Not focusable tooltips don't take touches, so a running drag keeps its touches.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip implements PopupWindow.OnDismissListener {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder builder;
    private PopupWindow popupWindow;
    private LinearLayout container;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;
        int arrowSize = Math.round(10 * context.getResources().getDisplayMetrics().density);
        boolean horizontal = builder.arrowDirection == ArrowDrawable.LEFT || builder.arrowDirection == ArrowDrawable.RIGHT;

        container = new LinearLayout(context);
        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        View arrow = new View(context);
        arrow.setBackground(new ArrowDrawable(builder.arrowColor, builder.arrowDirection));
        LinearLayout.LayoutParams arrowParams = horizontal
                ? new LinearLayout.LayoutParams(arrowSize, arrowSize * 2)
                : new LinearLayout.LayoutParams(arrowSize * 2, arrowSize);

        int padding = Math.round(builder.padding);
        builder.contentView.setPadding(padding, padding, padding, padding);
        // The bubble colour shows only where the content has no background of its own.
        if (builder.backgroundColor != null && builder.contentView.getBackground() == null) {
            builder.contentView.setBackgroundColor(builder.backgroundColor);
        }
        // The arrow sits on the side of the anchor: after the content when it points right or down.
        boolean arrowLast = builder.arrowDirection == ArrowDrawable.RIGHT || builder.arrowDirection == ArrowDrawable.BOTTOM;
        if (!arrowLast) container.addView(arrow, arrowParams);
        container.addView(builder.contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrowLast) container.addView(arrow, arrowParams);

        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(builder.focusable);
        popupWindow.setOutsideTouchable(builder.focusable);
        popupWindow.setOnDismissListener(this);
        if (builder.dismissOnInsideTouch) {
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return true;
                }
            });
        }

        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] position = position(container.getMeasuredWidth(), container.getMeasuredHeight());
        popupWindow.showAtLocation(builder.anchorView, Gravity.NO_GRAVITY, position[0], position[1]);
        // Callers size the content after show(), so the popup is placed again once its size is known.
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isShowing() && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    int[] position = position(right - left, bottom - top);
                    popupWindow.update(position[0], position[1], -1, -1);
                }
            }
        });
    }

    /**
     * Where a popup of this size goes beside the anchor, per gravity.
     */
    private int[] position(int width, int height) {
        int[] location = new int[2];
        builder.anchorView.getLocationOnScreen(location);
        int anchorCenterX = location[0] + builder.anchorView.getWidth() / 2;
        int anchorCenterY = location[1] + builder.anchorView.getHeight() / 2;
        int x;
        int y;
        switch (builder.gravity) {
            case Gravity.START:
            case Gravity.LEFT:
                x = location[0] - width;
                y = anchorCenterY - height / 2;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                x = location[0] + builder.anchorView.getWidth();
                y = anchorCenterY - height / 2;
                break;
            case Gravity.TOP:
                x = anchorCenterX - width / 2;
                y = location[1] - height;
                break;
            default:
                x = anchorCenterX - width / 2;
                y = location[1] + builder.anchorView.getHeight();
                break;
        }
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // The content stays in the container until the listener has run, so the caller can detach it there.
        if (builder.onDismissListener != null) {
            builder.onDismissListener.onDismiss(this);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private View contentView;
        private int gravity = Gravity.BOTTOM;
        private int arrowDirection = ArrowDrawable.TOP;
        private int arrowColor = Color.BLACK;
        private Integer backgroundColor;
        private float padding;
        private boolean dismissOnInsideTouch = true;
        private boolean focusable;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        /**
         * The text view id names a TextView inside the content; the app always passes 0 (none).
         */
        public Builder contentView(View contentView, int textViewId) {
            this.contentView = contentView;
            return this;
        }

        public Builder contentView(TextView contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder arrowDirection(int arrowDirection) {
            this.arrowDirection = arrowDirection;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder padding(float padding) {
            this.padding = padding;
            return this;
        }

        /**
         * No dimming overlay is drawn either way.
         */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
