package com.valtanix.xairbt;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtanix.xairbt.Activities.HomeActivity;
import com.valtanix.xairbt.Activities.MainActivity;
import com.valtanix.xairbt.Activities.WizardActivity;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home screen's jobs (H1-H5), each from the start in demo mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HomeActivityTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void startDemo() {
        XAIRController.getInstance().initialize(RuntimeEnvironment.getApplication());
        XAIRController.getInstance().startInOfflineMode();
    }

    @After
    public void closeHome() {
        // A Home left resumed would keep listening and react to the next test's demo start.
        controller.pause().stop().destroy();
        XAIRController.getInstance().updateSnapshotScope(true, true, true, true, true);
    }

    @Test
    public void H1_refreshOnResume_popoverListIsCurrent() {
        launch();
        controller.pause();
        XAIRClient.getInstance().addInternalSnapshot("Rehearsal");
        controller.resume();

        RecyclerView list = openPopover();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rehearsal", text(list.getChildAt(0), R.id.nameTextView));
    }

    @Test
    public void H2_setupOpensWizard() {
        launch();
        assertEquals(WizardActivity.class.getName(), clickAndGetStarted(R.id.setupButton).getComponent().getClassName());
    }

    @Test
    public void H3_loadPhoneSnapshot_opensMixerWithItsLabels() {
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Kick");
        XAIRController.getInstance().sendChannelIconIDControlCommand(0, 100);
        XAIRClient.getInstance().addInternalSnapshot("Gig");
        launch();
        // Inputs out of the load's scope: their labels and icons come only with the packets sent a second later.
        XAIRController.getInstance().updateSnapshotScope(false, true, true, true, true);
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Vocal");

        RecyclerView list = openPopover();
        View row = list.getChildAt(0);
        assertEquals("Gig", text(row, R.id.nameTextView));
        assertTrue(text(row, R.id.dateTextView).startsWith(DateFormat.getDateFormat(home).format(new Date())));
        row.findViewById(R.id.cellLayout).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(row.findViewById(R.id.loadButton).getRight(), row.findViewById(R.id.cellLayout).getLeft());
        row.findViewById(R.id.loadButton).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(home.findViewById(R.id.loadSnapshotButton).isSelected());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // One second later the snapshot's labels and icons are applied and sent (D6): nothing stays queued.
        assertEquals("Vocal", XAIRClient.getInstance().getChannelLabel(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Kick", XAIRClient.getInstance().getChannelLabel(0));
        assertEquals(100, XAIRClient.getInstance().getChannelIconId(0));
        assertFalse(XAIRClient.getInstance().getQueuedPacketData(new XAIRPacket()));
    }

    @Test
    public void H4_startNew_inDemoOpensMixerDirectly() {
        launch();
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Kick");
        assertEquals(MainActivity.class.getName(), clickAndGetStarted(R.id.startNewButton).getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing was reset.
        assertEquals("Kick", XAIRClient.getInstance().getChannelLabel(0));
    }

    @Test
    public void H5_continueOpensMixer() {
        launch();
        assertEquals(MainActivity.class.getName(), clickAndGetStarted(R.id.continueButton).getComponent().getClassName());
    }

    private void launch() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private Intent clickAndGetStarted(int id) {
        home.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Taps Load snapshot and returns the list in the popover it opens.
     */
    private RecyclerView openPopover() {
        View button = home.findViewById(R.id.loadSnapshotButton);
        button.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(button.isSelected());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.snapShotRecyclerView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
