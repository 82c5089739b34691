/*
 * Draws a row of rounded bars that light up one after another in an endless loop. Each bar fades
 * from the inactive to the active colour over a fifth of duration. When that fade ends, the next
 * bar starts and the finished bar fades back over the full duration, so several bars glow at once
 * in a trail. After the last bar the chain wraps to bar 0 after a pause of four fifths of
 * duration. The first global layout creates five bars if none exist, and onDraw spreads the bars
 * evenly across the width.
 */
package com.valtanix.xairbt.CustomUI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * This view is similar to an equalizer. It has bars like a typical equilizer,
 * and the bar light up in order.
 */
public class ProgressBarView extends LinearLayout {

    public static final String TAG = "ProgressBarView";
    /**
     * DEFAULT_PADDING is the gap between bars in dp; initialize converts it to pixels.
     */
    private static final float DEFAULT_PADDING = 6;
    /**
     * Durations are in seconds and are converted to milliseconds for the animators.
     */
    public static final float ProgressBarViewMinimumDuration = 0.25f;
    public static final int ProgressBarViewMinimumNumberOfBars = 1;
    /**
     * setNumberOfBars clamps the bar count to these limits.
     */
    public static final int ProgressBarViewMaximumNumberOfBars = 11;

    /**
     * duration is in seconds: each fade-in lasts a fifth of it and each fade-out lasts all of it.
     */
    float duration;
    float padding;
    ArrayList<View> barViewsArray; // The child views of this view
    int activeBarColour; // When the bars are animating, this colour fills up
    int inactiveBarColour; // When the bars are animating, this colour empties
    boolean isAnimating; // whether or not the animation is currently running
    /**
     * Only the most recent fade-in is kept here; fade-outs are never stored.
     */
    ValueAnimator barAnimator; // the fade-in that carries the chain on to the next bar

    public ProgressBarView(Context context) {
        super(context);
        initialize();
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    // Makes the bars evenly fill the view.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float padding = this.padding;
        float totalWidth = getWidth();
        float x = 0;
        // The gaps between bars are subtracted before splitting the width. For a 100 px view with
        // 5 bars and 6 px padding, (100 - 4 * 6) / 5 = 15.2, so each bar is 15 px wide and starts
        // at x = 0, 21.2, 42.4, 63.6 and 84.8.
        float barWidth = (totalWidth - ((barViewsArray.size() - 1) * padding)) / barViewsArray.size();

        for (int i = 0; i < barViewsArray.size(); i++){
            View button = barViewsArray.get(i);
            ViewGroup.LayoutParams params = button.getLayoutParams();

            button.setX(x);
            button.setY(0);

            // Sizes and positions are written during drawing, so a change in padding or view size
            // shows on the next draw; setLayoutParams also requests a new layout.
            params.width = (int) barWidth;
            params.height = getHeight();
            button.setLayoutParams(params);

            x += barWidth + padding;
        }
    }

    // PUBLIC ACCESSORS

    public int numberOfBars() {
        return barViewsArray.size();
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration){
        // Values below 0.25 s are raised to it, so 0.1 becomes 0.25. A running chain picks up the
        // new value at its next bar, because each animator reads duration when it is created.
        if (duration < ProgressBarViewMinimumDuration) {
            this.duration = ProgressBarViewMinimumDuration;
            Log.d(TAG, "(setDuration:): Cannot have a duration of " + duration + ", as the minimum is " + ProgressBarViewMinimumDuration + ". Defaulting to " + ProgressBarViewMinimumDuration);
        }  else {
            this.duration = duration;
        }
    }

    public float getPadding(){
        return padding;
    }

    public void setPadding(float padding){
        this.padding = padding;
        postInvalidate();
    }

    public void setNumberOfBars(int numberOfBars){
        // Clamps the count to the range 1 to 11, so 0 becomes 1 and 15 becomes 11.
        if (numberOfBars < ProgressBarViewMinimumNumberOfBars) {
            Log.d(TAG, " (setNumberOfBars:): Cannot have " + numberOfBars + " bars, as the minimum is " + ProgressBarViewMinimumNumberOfBars + ". Defaulting to " + ProgressBarViewMinimumNumberOfBars + ".");
            numberOfBars = ProgressBarViewMinimumNumberOfBars;
        } else if (numberOfBars >= ProgressBarViewMaximumNumberOfBars){
            Log.d(TAG, "(setNumberOfBars:): Cannot have " + numberOfBars + " bars, as the maximum is " + ProgressBarViewMaximumNumberOfBars + ". Defaulting to " + ProgressBarViewMaximumNumberOfBars + ".");
            numberOfBars = ProgressBarViewMaximumNumberOfBars;
        }

        // Surplus bars are detached from their parent inside the loop but removed from the list
        // only afterwards, so the loop's indices stay valid.
        if (numberOfBars < barViewsArray.size()) {
            ArrayList<View> barsToRemove = new ArrayList<>();
            for(int i = numberOfBars; i < barViewsArray.size(); i++) {
                View viewToRemove = barViewsArray.get(i);
                barsToRemove.add(viewToRemove);
                ViewGroup parent = (ViewGroup) viewToRemove.getParent();
                parent.removeView(viewToRemove);
            }
            barViewsArray.removeAll(barsToRemove);
            postInvalidate();

        } else if(numberOfBars > barViewsArray.size()) {

           // New bars start in the inactive colour with 3 dp corners. The width given here is
           // provisional, because onDraw later sets each bar's width and position.
           for (int i = barViewsArray.size(); i < numberOfBars; i++) {

               /* Create a rectangle with rounded corners */
               RoundedCornerLayout button = new RoundedCornerLayout(getContext());
               button.setBackgroundColor(inactiveBarColour);

               // Set the layout params for this new button
               float totalWidth = getWidth();
               float barWidth = (totalWidth - ((barViewsArray.size() - 1) * padding)) / barViewsArray.size();
               LinearLayout.LayoutParams params = new LayoutParams((int) barWidth, ViewGroup.LayoutParams.MATCH_PARENT);
               params.setMargins((int)padding, 0, (int) padding, 0);
               button.setLayoutParams(params);
               button.setCornerRadiusDp(3);

               // Add the button as a subview to this view
               addView(button);
               barViewsArray.add(button);
           }
            postInvalidate();
        }
    }

    public int getActiveBarColour() {
        return activeBarColour;
    }

    public void setActiveBarColour(int activeBarColour) {
        // Each fade reads activeBarColour when it is built, so a change applies from the next bar
        // on.
        this.activeBarColour = activeBarColour;
    }

    public int getInactiveBarColour() {
        return inactiveBarColour;
    }

    public void setInactiveBarColour(int inactiveBarColour) {
        this.inactiveBarColour = inactiveBarColour;
        // Recolours every bar at once; a bar that is mid-fade is overwritten again at its
        // animator's next update.
        for (View b : barViewsArray) {
            b.setBackgroundColor(inactiveBarColour);
        }
    }

    /**
     * Bars reset to the inactive colour. The running fade-in is dropped without its end callback,
     * so a later startAnimating runs the only chain.
     */
    public void stopAnimating(){
        this.clearAnimation();
        isAnimating = false;
        // Listeners are removed before cancel because cancelling a ValueAnimator also calls
        // onAnimationEnd, which would start the next bar. A fade-out that is already running is
        // not tracked and keeps updating its bar until it reaches the inactive colour.
        if (barAnimator != null) {
            barAnimator.removeAllListeners();
            barAnimator.cancel();
        }
        for (View b : barViewsArray) {
            b.setBackgroundColor(inactiveBarColour);
        }
    }

    public void startAnimating() {
        // The flag prevents a second, parallel chain. If no bars exist yet, animateBarAtIndex only
        // logs, and the layout listener set up in initialize starts the chain once bars exist.
        if (!isAnimating) {
            isAnimating = true;
            animateBarAtIndex(0);
        }
    }

    // The chain restarts itself, so it ends with the view.
    @Override
    protected void onDetachedFromWindow() {
        stopAnimating();
        super.onDetachedFromWindow();
    }

    // INITIALIZE

    private void initialize(){
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(Color.TRANSPARENT);
        barViewsArray = new ArrayList<>();
        activeBarColour = Color.BLACK;
        inactiveBarColour = Color.GRAY;
        // Defaults are a 6 dp gap, a one-second duration and black bars lighting up over grey.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_PADDING, getContext().getResources().getDisplayMetrics());
        duration = 1.0f;

        // this ensures this view is created before we begin doing things to it
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Five bars unless the caller chose a count first; startAnimating has then already
                // started the chain.
                if (barViewsArray.isEmpty()) {
                    setNumberOfBars(5);
                    if (isAnimating) {
                        animateBarAtIndex(0);
                    }
                }

                // The listener removes itself after the first layout, so the default count is
                // applied at most once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds the fade-in for the bar at index and, through its end listener, schedules the next
     * bar. With duration 1 s and 5 bars, each fade-in takes 200 ms, so bars 0 to 4 light at 0,
     * 200, 400, 600 and 800 ms. The call for index 5 then restarts bar 0 after an 800 ms delay, at
     * 1800 ms, while each lit bar fades out over 1000 ms.
     */
    private void animateBarAtIndex(final int index) {
        if (barViewsArray.size() > 0) {
            // Once stopAnimating clears isAnimating, the chain ends at its next call here.
            if(isAnimating) {
                float delay = 0;
                int x = index;
                if (x >= numberOfBars()) {
                    delay = duration * 4.0f / 5.0f;
                    x = 0;
                }
                final View currentAnimatedBarView = barViewsArray.get(x);
                ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), inactiveBarColour, activeBarColour);
                anim.setStartDelay((long)(delay * 1000));
                anim.setDuration((long)((duration/5.0f) * 1000));
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        currentAnimatedBarView.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });

                final int finalX = x;
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The next bar starts before this bar's fade-out begins, so the two run
                        // side by side.
                        animateBarAtIndex(finalX + 1);

                        final ValueAnimator animator;
                        animator = ValueAnimator.ofObject(new ArgbEvaluator(), activeBarColour, inactiveBarColour);

                        animator.setStartDelay(0);
                        animator.setDuration((long)(duration * 1000));
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                currentAnimatedBarView.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }

                        });
                        animator.start();
                    }
                });

                barAnimator = anim;
                anim.start();
            }
        } else {
            Log.d(TAG, "(animateBarAtIndex:): Attempted to animate bars but there were none!");
        }
    }

}
