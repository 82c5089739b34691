/*
 * Drives the Home screen under Robolectric, starting each test from demo mode on the shared
 * XAIRController and XAIRClient singletons. Each test builds HomeActivity, taps its views and
 * reads the activity it starts from the recorded intents. Snapshot loads go through the popover,
 * whose list is returned by openPopover. One test connects to a mixer through MixerInRange and
 * waits for its reply. The M17 test builds MainActivity and SettingsActivity by hand and waits for
 * the mixer view to show the send taken from the loaded file. closeHome stops the screen and any
 * mixer so no state carries over to the next test.
 */
package com.valtanix.xairbt;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtanix.xairbt.Activities.HomeActivity;
import com.valtanix.xairbt.Activities.MainActivity;
import com.valtanix.xairbt.Activities.SettingsActivity;
import com.valtanix.xairbt.Activities.WizardActivity;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.FaderView;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRPacket;
import com.valtanix.xairbt.mixer.StandInMixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home screen's jobs (H1-H5), each from the start in demo mode; H4 also online, against the stand-in mixer.
 * M17 follows a load from Home and from the Snapshots tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HomeActivityTest {
    /**
     * Class name compared with the component of each started intent.
     */
    private static final String MAIN = MainActivity.class.getName();

    /**
     * Lifecycle handle of the Home screen under test; null until launch runs.
     */
    private ActivityController<? extends Activity> controller;
    private Activity home;
    /**
     * Set only by the online test, so closeHome disconnects only then.
     */
    private StandInMixer mixer;

    @Before
    public void startDemo() {
        // Both singletons live across tests, so each test starts demo mode again.
        XAIRController.getInstance().initialize(RuntimeEnvironment.getApplication());
        XAIRController.getInstance().startInOfflineMode();
    }

    @After
    public void closeHome() {
        // A Home left resumed would keep listening and react to the next test's demo start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Disconnects the controller before the mixer is switched off.
        if (mixer != null) {
            XAIRController.getInstance().disconnect();
            mixer.switchOff();
        }
    }

    @Test
    public void H1_refreshOnResume_popoverListIsCurrent() {
        launch();
        // The snapshot is added while Home is paused, so only the refresh on resume can list it.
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
        // Label Kick and icon 100 on input 1 are saved in Gig.
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Kick");
        XAIRController.getInstance().sendChannelIconIDControlCommand(0, 100);
        XAIRClient.getInstance().addInternalSnapshot("Gig");
        launch();
        // Changed after saving, so the load must bring Kick back.
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Vocal");

        RecyclerView list = openPopover();
        View row = list.getChildAt(0);
        assertEquals("Gig", text(row, R.id.nameTextView));
        // The date column begins with today's date in the device's date format.
        assertTrue(text(row, R.id.dateTextView).startsWith(DateFormat.getDateFormat(home).format(new Date())));
        row.findViewById(R.id.cellLayout).performClick();
        // Lets the row's slide animation finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The cell slid right until its left edge meets the load button's right edge.
        assertEquals(row.findViewById(R.id.loadButton).getRight(), row.findViewById(R.id.cellLayout).getLeft());
        row.findViewById(R.id.loadButton).performClick();
        shadowOf(getMainLooper()).idle();

        // Loading closes the popover and clears the button's selected look.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(home.findViewById(R.id.loadSnapshotButton).isSelected());
        assertEquals(MAIN, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A second later its labels and icons are sent again: nothing stays queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Kick", XAIRClient.getInstance().getChannelLabel(0));
        assertEquals(100, XAIRClient.getInstance().getChannelIconId(0));
        // A false result means no packet is waiting in the queue.
        assertFalse(XAIRClient.getInstance().getQueuedPacketData(new XAIRPacket()));
    }

    @Test
    public void H3_secondLoadFromTheSameHome() {
        XAIRClient.getInstance().addInternalSnapshot("Gig");
        XAIRClient.getInstance().addInternalSnapshot("Rehearsal");
        launch();
        // First load, from row 0.
        openPopover().getChildAt(0).findViewById(R.id.loadButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MAIN, shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back from the mixer, the user loads the other snapshot.
        controller.pause().stop().restart().resume();
        // Second load, from row 1 of the same Home instance.
        openPopover().getChildAt(1).findViewById(R.id.loadButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(MAIN, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void H4_startNew_inDemoOpensMixerDirectly() {
        launch();
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Kick");
        assertEquals(MAIN, clickAndGetStarted(R.id.startNewButton).getComponent().getClassName());
        // Demo mode shows no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing was reset.
        assertEquals("Kick", XAIRClient.getInstance().getChannelLabel(0));
    }

    @Test
    public void H4_startNew_onlineAsksThenResetsTheMixer() throws Exception {
        // Connects the controller to a mixer, so Start new must ask first.
        mixer = MixerInRange.connect();
        launch();
        XAIRController.getInstance().sendChannelLabelControlCommand(0, "Kick");

        home.findViewById(R.id.startNewButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing starts until the dialog is confirmed.
        assertNull(shadowOf(home).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MAIN, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The mixer loads its default snapshot and sends it back.
        MixerInRange.waitFor(() -> !"Kick".equals(XAIRClient.getInstance().getChannelLabel(0)));
        // Ch 1 is input 1's label in the default snapshot.
        assertEquals("Ch 1", XAIRClient.getInstance().getChannelLabel(0));
    }

    @Test
    public void H5_continueOpensMixer() {
        launch();
        assertEquals(MAIN, clickAndGetStarted(R.id.continueButton).getComponent().getClassName());
    }

    @Test
    public void M17_mon2SendsComeAgainFromTheLoadedFile() throws Exception {
        int mon2 = XAIRClient.OutputBus.MON2.getChannelId();
        // Input 1's Mon 2 send is 0.2 in Verse and 0.8 in Chorus 2.
        XAIRController.getInstance().sendChannelMasterControlCommand(0, mon2, 0.2f);
        XAIRClient.getInstance().addInternalSnapshot("Verse");
        XAIRController.getInstance().sendChannelMasterControlCommand(0, mon2, 0.8f);
        XAIRClient.getInstance().addInternalSnapshot("Chorus 2");
        launch();

        // Home's popover lists by name: Verse is the second row.
        openPopover().getChildAt(1).findViewById(R.id.loadButton).performClick();
        // Robolectric records started activities without launching them, so MainActivity is built
        // here.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Shows the Mon 2 sends on the mixer view.
        screen.get().findViewById(R.id.mon2OutputButton).performClick();
        assertMon2SendShown(screen.get(), 0.2f);

        // The Snapshots tab lists newest first on a fresh install: Verse is the second row again.
        screen.get().findViewById(R.id.menuSnapshotsLinearLayout).performClick();
        // MainActivity steps back while the Snapshots screen is in front.
        screen.pause().stop();
        // Builds the Snapshots screen from the intent MainActivity recorded.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(screen.get()).getNextStartedActivityForResult().intent).setup();
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) settings.get().findViewById(R.id.list)).getChildAt(1).findViewById(R.id.loadButton).performClick();
        settings.pause().stop().destroy();
        // Back on the mixer after the load from the Snapshots tab.
        screen.restart().resume();
        assertMon2SendShown(screen.get(), 0.2f);
        screen.pause().stop().destroy();
    }

    /**
     * Waits for the sends re-applied from the loaded file, on the app's own threads, and for input 1's
     * strip to show the level.
     */
    private void assertMon2SendShown(Activity screen, float level) throws Exception {
        // The first strip of the mixer view belongs to input 1.
        FaderView fader = ((ViewGroup) screen.findViewById(R.id.mixerView)).getChildAt(0).findViewById(R.id.faderView);
        // Waits until the stored loaded index reads -1 and the fader is within 0.02 of the level.
        MixerInRange.waitFor(() -> Helpers.getInternalSnapShotLoadedIndexPreference(screen) == -1 && Math.abs(fader.getValue() - level) < 0.02f);
    }

    private void launch() {
        // setup runs create, start and resume.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private Intent clickAndGetStarted(int id) {
        // Taps, lets the main looper run, and returns the intent Home started, if any.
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
        // The button stays selected while its popover is open.
        assertTrue(button.isSelected());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.snapShotRecyclerView);
    }

    private static String text(View row, int id) {
        // Reads the text of a view inside a list row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
