/*
 * Shows a tooltip-style popover, anchored to a view, that lists snapshots through
 * SnapshotRecyclerViewAdapter and loads one when it is tapped. The constructor inflates and wires
 * the views once. Each show() builds a new SimpleTooltip around that same root layout, using
 * whatever anchor setAnchorView last stored. Dismissing the tooltip tells the delegate and
 * detaches the root layout so a later show() can attach it again. loadClicked hands the chosen
 * name to XAIRController and dismisses the tooltip, and isShowing and isLoadingSnapShot carry
 * state between these calls.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Adaptors.SnapshotRecyclerViewAdapter;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class LoadSnapshotPopover implements SnapshotRecyclerViewAdapter.SnapshotListener {

    private static final String TAG = "LoadSnapshotPopover";

    /**
     * Told whenever the tooltip is dismissed, whether through hide(), a load or a touch outside.
     */
    public interface LoadSnapshotPopoverDelegate {
        void loadSnapshotPopoverClosed();
    }

    private LoadSnapshotPopoverDelegate delegate;
    private Context context;
    private SimpleTooltip simpleTooltip;
    /**
     * Set by show() and cleared by removeRootView(), so it turns false again after any dismissal.
     */
    private boolean isShowing;
    /**
     * Reset by show() and set by the first loadClicked of a showing.
     */
    private boolean isLoadingSnapShot;
    private View anchorView;
    private View rootLayout;
    private View headerLayout;
    private TextView titleTextView;
    private Button cancelButton;
    private FrameLayout popoverContentContainer;
    private SnapshotRecyclerViewAdapter snapshotRecyclerViewAdapter;
    private RecyclerView snapshotRecyclerView;


    public LoadSnapshotPopover(Context context, LoadSnapshotPopoverDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        initialize();
    }

    public void setAnchorView(View anchor) {
        anchorView = anchor;
    }

    public void show() {
        // Returning early avoids building a second tooltip while rootLayout still belongs to the
        // first one.
        if (isShowing) return;

        // The tooltip wraps the long-lived rootLayout with no padding. Touches inside don't
        // dismiss it, so only outside touches or the code below close it.
        simpleTooltip = new SimpleTooltip.Builder(context)
            .anchorView(this.anchorView)
            .contentView(rootLayout, 0)
            .gravity(Gravity.END)
            .arrowDirection(ArrowDrawable.LEFT)
            .arrowColor(context.getResources().getColor(R.color.black))
            .backgroundColor(Color.BLUE)
            .padding(0.0f)
            .transparentOverlay(true)
            .dismissOnInsideTouch(false)
            .focusable(true)
            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                @Override
                public void onDismiss(SimpleTooltip tooltip) {
                    if (delegate != null) {
                        delegate.loadSnapshotPopoverClosed();
                    }
                    removeRootView();
                }
            })
            .build();

        simpleTooltip.show();


        // Width comes from the snapshotPopoverWidth dimension and height wraps the list. The
        // params are set after simpleTooltip.show().
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
            (int) context.getResources().getDimension(R.dimen.snapshotPopoverWidth),
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        isShowing = true;
        // Each showing may load one snapshot.
        isLoadingSnapShot = false;
    }

    public void hide() {
        // With no tooltip built yet, or one already gone, this does nothing. removeRootView also
        // clears isShowing.
        if (simpleTooltip != null && simpleTooltip.isShowing()) {
            simpleTooltip.dismiss();
            removeRootView();
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Passes straight to the adapter so the owner can refresh the list.
     */
    public void update() {
        snapshotRecyclerViewAdapter.update();
    }


    ///////////
    // Private
    ///////////

    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent so the tooltip can adopt it later.
        rootLayout = inflater.inflate(R.layout.layout_input_popover, null);
        headerLayout = rootLayout.findViewById(R.id.headerLayout);
        cancelButton = rootLayout.findViewById(R.id.cancelButton);
        titleTextView = rootLayout.findViewById(R.id.titleTextView);
        popoverContentContainer = rootLayout.findViewById(R.id.popoverContentContainer);

        headerLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_bordered_black_no_bottom));
        titleTextView.setTextColor(context.getResources().getColor(R.color.black));
        titleTextView.setText(R.string.select_preset);
        // The cancel button is hidden; the popover closes by loading a snapshot or by touching
        // outside it.
        cancelButton.setVisibility(View.GONE);

        View contentView = inflater.inflate(R.layout.layout_load_snapshot_popover, null);
        popoverContentContainer.addView(contentView);
        snapshotRecyclerView = contentView.findViewById(R.id.snapShotRecyclerView);
        snapshotRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        // Passing this as the listener routes the adapter's row actions back to the methods at the
        // bottom of the class.
        snapshotRecyclerViewAdapter = new SnapshotRecyclerViewAdapter(this);
        snapshotRecyclerViewAdapter.setSwipeLayoutBackgroundColor(ContextCompat.getColor(context, R.color.white));
        snapshotRecyclerViewAdapter.setDateTextColor(ContextCompat.getColor(context, R.color.black));
        snapshotRecyclerViewAdapter.setNameTextColor(ContextCompat.getColor(context, R.color.black));
        snapshotRecyclerViewAdapter.setSwipeLayoutBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.state_white_button));

        snapshotRecyclerView.setAdapter(snapshotRecyclerViewAdapter);
        // Rows are sorted by snapshot name. The true flag is passed through to the adapter.
        snapshotRecyclerViewAdapter.setSortBy(XAIRClient.InternalSnapshotSortBySnapshotName(), true);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    private void removeRootView() {
        // A missing or non-ViewGroup parent is only logged, and isShowing is cleared either way.
        ViewParent parent = rootLayout.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootLayout);
        } else {
            Log.e(TAG, "hide error: rootLayout.getParent() not instance of ViewGroup");
        }

        isShowing = false;
    }


    //////////////////////////////////
    // SnapshotListener Implementation
    //////////////////////////////////

    @Override
    public void loadClicked(String name) {
        // Guards against repeated taps. show() clears the flag, so each showing loads at most one
        // snapshot.
        if (!isLoadingSnapShot) {
            // The flag is set before the controller call, so a second tap during the load is
            // ignored.
            isLoadingSnapShot = true;

            XAIRController.getInstance().loadInternalSnapshot(name);
            // Dismissing fires the onDismiss listener from show(), which notifies the delegate and
            // detaches rootLayout.
            simpleTooltip.dismiss();
        }
    }

    @Override
    public void renameSnapshotClicked(String oldName, String newName) {

    }

    @Override
    public void snapshotDeleted(String name) {

    }
}
