/*
 * Drives SettingsActivity through Robolectric. open starts the screen on one tab through the
 * SELECTED_TAB extra, and each test works its views as a user would. The outcome is read back from
 * the XAIRController and XAIRClient singletons, shared preferences, the activity result or the
 * screen itself. startDemo binds the controller to the test's application and starts it offline
 * before each test. closeScreen runs the screen down and, in tests that linked a StandInMixer
 * through MixerInRange, disconnects and switches it off. Most steps call idle after a click so
 * that posted main-looper work has run before the asserts.
 */
package com.valtanix.xairbt.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.MixerInRange;
import com.valtanix.xairbt.R;
import com.valtanix.xairbt.mixer.StandInMixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's jobs (S0-S42) in demo mode, driven through its tabs as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsActivityTest {

    /**
     * Extra key for the tab: open sends the starting tab under it, and s0 reads the tab handed
     * back in the result intent under the same key.
     */
    private static final String SELECTED_TAB = "SELECTED_TAB";

    private Application app;
    /**
     * Set by open. Tests that reopen the screen destroy the previous one first, and closeScreen
     * skips teardown when nothing was opened.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Non-null only in tests that connect through MixerInRange, which is how closeScreen knows to
     * drop the link.
     */
    private StandInMixer mixer;

    @Before
    public void startDemo() {
        app = RuntimeEnvironment.getApplication();
        // The controller is shared across tests, so it is bound to this test's application before
        // it is started offline.
        XAIRController.getInstance().initialize(app);
        XAIRController.getInstance().startInOfflineMode();
    }

    /**
     * The controller outlives the test: a screen left resumed would still get its events.
     */
    @After
    public void closeScreen() {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, so the activity's own teardown
            // callbacks run.
            controller.pause().stop().destroy();
        }
        if (mixer != null) {
            XAIRController.getInstance().disconnect();
            mixer.switchOff();
        }
    }

    @Test
    public void s0CloseReturnsToTheMixerTab() {
        open(Constants.SettingsPageTab.SettingsPageTab_Routing);
        activity.findViewById(R.id.closeButton).performClick();

        // The screen was opened on Routing, yet closing reports the Mixer tab, so the result does
        // not echo the starting tab.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Constants.SettingsPageTab.SettingsPageTab_Mixer,
                shadowOf(activity).getResultIntent().getSerializableExtra(SELECTED_TAB));
    }

    @Test
    public void s2s3SwitchAnInputAndItsPhantomPower() {
        open(Constants.SettingsPageTab.SettingsPageTab_Inputs);
        XAIRClient client = XAIRClient.getInstance();
        int channel = XAIRClient.InputBus.BUS_1.getChannelId();

        // Each switch is read before its click and expected to flip, so the test holds whatever
        // state the demo starts in.
        boolean phantom = client.getChannelIsPhantomPowerOn(channel);
        activity.findViewById(R.id.phantomPower1Toggle).performClick();
        idle();
        assertEquals(!phantom, client.getChannelIsPhantomPowerOn(channel));

        boolean on = client.getChannelIsLeftOn(channel);
        // The on switch is looked up inside the input1 row, since every input row uses the same
        // inputOnSwitch id.
        View onSwitch = activity.findViewById(R.id.input1).findViewById(R.id.inputOnSwitch);
        onSwitch.performClick();
        idle();
        assertEquals(!on, client.getChannelIsLeftOn(channel));
        // If the input was on before the click, it is now off and the label must read hidden;
        // otherwise it must read active.
        assertEquals(app.getString(on ? R.string.hidden : R.string.active),
                ((TextView) onSwitch.findViewById(R.id.onSwitchTextView)).getText().toString());
    }

    @Test
    public void s2SwitchesOnlyItsOwnSideOfAStereoInput() {
        // BUS_5 is one channel shown as two rows: input5 drives its left side and input6 its
        // right.
        int channel = XAIRClient.InputBus.BUS_5.getChannelId();
        // Both sides are switched off before the screen opens, so the screen starts from a known
        // state.
        XAIRController.getInstance().updateIsOnState(channel, false);
        open(Constants.SettingsPageTab.SettingsPageTab_Inputs);

        activity.findViewById(R.id.input6).findViewById(R.id.inputOnSwitch).performClick();
        idle();
        assertTrue(XAIRClient.getInstance().getChannelIsRightOn(channel));
        assertFalse(XAIRClient.getInstance().getChannelIsLeftOn(channel));

        // Two clicks on the left side cancel out, and the right side turned on above must be
        // untouched by them.
        activity.findViewById(R.id.input5).findViewById(R.id.inputOnSwitch).performClick();
        activity.findViewById(R.id.input5).findViewById(R.id.inputOnSwitch).performClick();
        idle();
        assertFalse(XAIRClient.getInstance().getChannelIsLeftOn(channel));
        assertTrue(XAIRClient.getInstance().getChannelIsRightOn(channel));
    }

    @Test
    public void s12LoadFilterChangesOnlyItsOwnPart() {
        open(Constants.SettingsPageTab.SettingsPageTab_Snapshots);
        XAIRClient client = XAIRClient.getInstance();
        // All five load filters are captured first, so the single click can be shown to change
        // only the monitor filter.
        boolean input = client.isIncludeInputChannelsInSnapshots();
        boolean fx = client.isIncludeFxChannelsInSnapshots();
        boolean main = client.isIncludeMainChannelInSnapshots();
        boolean routing = client.isIncludeRoutingInSnapshots();
        boolean mon = client.isIncludeMonChannelsInSnapshots();

        activity.findViewById(R.id.loadMonCheckBox).performClick();
        idle();

        assertEquals(!mon, client.isIncludeMonChannelsInSnapshots());
        assertEquals(input, client.isIncludeInputChannelsInSnapshots());
        assertEquals(fx, client.isIncludeFxChannelsInSnapshots());
        assertEquals(main, client.isIncludeMainChannelInSnapshots());
        assertEquals(routing, client.isIncludeRoutingInSnapshots());
    }

    @Test
    public void s8SavesThePhoneSnapshot() {
        open(Constants.SettingsPageTab.SettingsPageTab_Snapshots);
        int before = XAIRClient.getInstance().getNumberOfInternalSnapshots();

        newPhoneSnapshot("Verse");

        // The count shows the snapshot was stored in the client, and the row check shows the list
        // displays it.
        assertEquals(before + 1, XAIRClient.getInstance().getNumberOfInternalSnapshots());
        assertTrue(rowNames().contains("Verse"));
    }

    @Test
    public void s10RenamesAndDeletesAPhoneSnapshot() {
        open(Constants.SettingsPageTab.SettingsPageTab_Snapshots);
        newPhoneSnapshot("Intro");
        View row = row("Intro");

        row.findViewById(R.id.cellLayout).performClick();
        row.findViewById(R.id.renameButton).performClick();
        // The rename dialog must open prefilled with the snapshot's current name.
        assertEquals("Intro", dialogEditText().getText().toString());
        confirm("Outro");
        assertFalse(rowNames().contains("Intro"));

        int count = XAIRClient.getInstance().getNumberOfInternalSnapshots();
        // Rows are fetched fresh from the list on each lookup, so the renamed row is found under
        // its new name.
        row("Outro").findViewById(R.id.deleteButton).performClick();
        idle();
        assertFalse(rowNames().contains("Outro"));
        // Deleting removes exactly one stored snapshot.
        assertEquals(count - 1, XAIRClient.getInstance().getNumberOfInternalSnapshots());
    }

    @Test
    public void s11SortsPhoneSnapshotsByName() {
        open(Constants.SettingsPageTab.SettingsPageTab_Snapshots);
        // B-Side is made first, so creation order differs from name order and the sort has
        // something to change.
        newPhoneSnapshot("B-Side");
        newPhoneSnapshot("A-Side");

        activity.findViewById(R.id.sortByNameImageView).performClick();
        idle();
        // The chosen key is stored in the SELECTED_SORT preference; reading the -1 default would
        // mean nothing was saved.
        assertEquals(XAIRClient.InternalSnapshotSortBySnapshotName(),
                PreferenceManager.getDefaultSharedPreferences(app).getInt(Constants.SELECTED_SORT, -1));
        List<String> names = rowNames();
        assertTrue(names.indexOf("A-Side") < names.indexOf("B-Side"));

        // A second tap on the same key reverses the order.
        activity.findViewById(R.id.sortByNameImageView).performClick();
        idle();
        names = rowNames();
        assertTrue(names.indexOf("B-Side") < names.indexOf("A-Side"));
        // The reversal is kept as an ascending flag, which is now false.
        assertFalse(Helpers.getSortByNameAscPreference(app));
    }

    @Test
    public void s13CancelEndsTheLoadingWait() {
        open(Constants.SettingsPageTab.SettingsPageTab_Snapshots);
        newPhoneSnapshot("Bridge");
        // Frames wait for the clock, so the running progress bars do not move it on.
        ShadowChoreographer.setPaused(true);
        ViewGroup overlay = activity.findViewById(R.id.loadingSnapshotOverlay);
        row("Bridge").findViewById(R.id.loadButton).performClick();
        // Frame by frame, so the bars light up.
        for (int ms = 0; ms < 600; ms += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }

        overlay.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        ViewGroup bars = overlay.findViewById(R.id.progressBarView);
        // After cancel, every progress bar must be back to white rather than left lit from the
        // interrupted load.
        for (int i = 0; i < bars.getChildCount(); i++) {
            assertEquals(app.getResources().getColor(R.color.white), ((ColorDrawable) bars.getChildAt(i).getBackground()).getColor());
        }
        // The dropped hide does not cut the next load's wait short.
        row("Bridge").findViewById(R.id.loadButton).performClick();
        // This is the same 600 ms span as the first load, so the overlay must still be up at the
        // point where the first load was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void s14s17SavesAndLoadsADeviceSnapshot() {
        open(Constants.SettingsPageTab.SettingsPageTab_DeviceSnapshots);
        // gridCell counts from 1: cell 3 is child 2, which matches snapshot index 2 in the client
        // below.
        View cell3 = gridCell(3);

        activity.findViewById(R.id.editButton).performClick();
        // In edit mode a tap picks the cell for naming; its default name fills the edit field.
        tap(cell3);
        assertEquals("Snapshot 03", text(R.id.snapshotEditTextView));
        activity.findViewById(R.id.saveButton).performClick();
        confirm("Chorus");
        assertEquals("Chorus", XAIRClient.getInstance().getSnapShotNameAtIndex(2));
        assertEquals("Chorus", ((TextView) cell3.findViewById(R.id.nameTextView)).getText().toString());

        activity.findViewById(R.id.doneButton).performClick();
        // After done, the same tap asks before loading, and the positive button confirms the load.
        tap(cell3);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, XAIRClient.getInstance().getLastLoadedSnapshotIndex());
        // The loaded cell's index label turns dark amber.
        assertEquals(app.getResources().getColor(R.color.darkAmber),
                ((android.graphics.drawable.ColorDrawable) cell3.findViewById(R.id.indexTextView).getBackground()).getColor());
    }

    @Test
    public void s17AScrollStartedOnACellAsksNothing() {
        open(Constants.SettingsPageTab.SettingsPageTab_DeviceSnapshots);
        View cell3 = gridCell(3);

        // The finger goes down on the cell and the grid takes the gesture over: the cell gets a cancel
        long now = SystemClock.uptimeMillis();
        // Down and then cancel at another point, with no up: no click completes, so no load
        // question may appear.
        cell3.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cell3.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 10, 40, 0));
        idle();

        // getLatestDialog is null only if no dialog has been shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void s21s28SettingsSurviveReopening() {
        open(Constants.SettingsPageTab.SettingsPageTab_Settings);
        tap(activity.findViewById(R.id.finerSlidersCheckbox));
        tap(activity.findViewById(R.id.footSwitchSnapshotButton));

        // Both choices must reach storage right away, as they are read back here before the screen
        // closes.
        assertTrue(Helpers.getFinerSlider(app));
        assertTrue(XAIRClient.getInstance().getFootSwitchMode());

        // The first screen is destroyed before reopening, so the checked states must come from the
        // stored settings, not from that instance.
        controller.pause().stop().destroy();
        open(Constants.SettingsPageTab.SettingsPageTab_Settings);
        assertTrue(((CheckBox) activity.findViewById(R.id.finerSlidersCheckbox)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.footSwitchSnapshotButton)).isChecked());
    }

    @Test
    public void s34s41RoutingReachesTheMixerAndComesBack() {
        open(Constants.SettingsPageTab.SettingsPageTab_Routing);
        XAIRClient client = XAIRClient.getInstance();

        activity.findViewById(R.id.switchStreamingButton).performClick();
        assertTrue(client.isUsbStreamingMode());
        // Switching to streaming also relabels this route as stereo post-fader.
        assertEquals(app.getString(R.string.stereo_post_fader), text(R.id.stereoPostFaderTextView));

        tap(activity.findViewById(R.id.usb12ToChannelCheckBox));
        assertTrue(client.isChannel56Usb12());

        // Read first, so the tap is expected to flip the FX 2 to Mon 1 route whichever way it
        // starts.
        boolean fx2ToMon1 = client.getFXChannelEnableMon1(XAIRClient.FXBusChannel2Id());
        tap(activity.findViewById(R.id.fx2ToMon1Checkbox));
        assertEquals(!fx2ToMon1, client.getFXChannelEnableMon1(XAIRClient.FXBusChannel2Id()));

        // USB 3/4 to Mon 1/2 is cleared by a second tap.
        CheckBox usb34ToMon = activity.findViewById(R.id.usb34ToMonRadioButton);
        tap(usb34ToMon);
        // When checked, Mon 1/2 takes the USB 3/4 route; when unchecked, it falls back to its own
        // Mon 1/2 route.
        assertEquals(XAIRClient.Mon12RouteUSB34(), client.getMon12Routing());
        assertTrue(usb34ToMon.isChecked());
        tap(usb34ToMon);
        assertEquals(XAIRClient.Mon12RouteMon12(), client.getMon12Routing());
        assertFalse(usb34ToMon.isChecked());
    }

    @Test
    public void s33TabsOpenedDirectlyShowTheLinkOnline() throws Exception {
        // Links the controller to a mixer; closeScreen drops the link at the end.
        mixer = MixerInRange.connect();
        Constants.SettingsPageTab[] tabs = {Constants.SettingsPageTab.SettingsPageTab_Settings,
                Constants.SettingsPageTab.SettingsPageTab_Routing, Constants.SettingsPageTab.SettingsPageTab_Info};
        for (Constants.SettingsPageTab tab : tabs) {
            // Each tab gets a fresh screen, so the previous screen is torn down first.
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            open(tab);
            // The tab name is the failure message, showing which tab failed to show the link.
            assertEquals(tab.name(), R.drawable.icon_bluetooth_connected, statusIcon());
            assertEquals(tab.name(), View.GONE, shownPage().findViewById(R.id.bluetoothConnectButton).getVisibility());
        }

        mixer.dropLink();
        // After the link drops, waitFor polls until the shown page brings back its connect button;
        // only then is the icon checked.
        MixerInRange.waitFor(() -> shownPage().findViewById(R.id.bluetoothConnectButton).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.icon_bluetooth_disconnected, statusIcon());
    }

    @Test
    public void s37RoutingTabAsksTheMixerForItsSettings() throws Exception {
        mixer = MixerInRange.connect();
        // Set on the mixer itself: post-fader monitor source.
        mixer.change(24, 0xFF, XAIRClient.MonitorSetting(), new byte[]{1}, false);

        open(Constants.SettingsPageTab.SettingsPageTab_Routing);
        // The radio can only become checked from a value the tab fetched, because the setting was
        // changed on the mixer alone.
        MixerInRange.waitFor(() -> ((RadioButton) shownPage().findViewById(R.id.monitorSourcePostRadioButton)).isChecked());
    }

    @Test
    public void s32StartPageOpensHome() {
        open(Constants.SettingsPageTab.SettingsPageTab_Settings);
        // A turned screen is rebuilt with the tabs the fragment manager restores.
        controller.recreate();
        // recreate builds a new activity instance, so the reference is taken again from the
        // controller.
        activity = controller.get();
        idle();
        activity.findViewById(R.id.startPageButton).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP is checked as a bit in the flags, so other flags on the intent do not affect
        // the test.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    // region Helpers

    private void open(Constants.SettingsPageTab tab) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra(SELECTED_TAB, tab);
        // setup runs create, start, resume and visible; idle then runs the work those steps
        // posted.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /**
     * The tab on screen (the pager keeps its neighbours too).
     */
    private View shownPage() {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // The first fragment that has a view and is marked visible to the user is taken; the
            // neighbours kept by the pager are not marked visible.
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private int statusIcon() {
        ImageView icon = shownPage().findViewById(R.id.bluetoothStatusImageView);
        // Gives the resource id the drawable was created from, which compares directly with
        // R.drawable ids, or 0 when no icon is set.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs only main-looper tasks already due, without moving the clock; delayed tasks need
        // idleFor, as s13 uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger down and up on the view, so the view is pressed when it handles the click.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the view's centre, 50 ms apart, then idle so any work the view posted on
        // click runs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void newPhoneSnapshot(String name) {
        activity.findViewById(R.id.newButton).performClick();
        confirm(name);
    }

    private static EditText dialogEditText() {
        // Takes the first EditText found depth-first in the most recent dialog's window.
        return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static EditText findEditText(View view) {
        // Searches depth-first in child order; returns null when the subtree has no EditText.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void confirm(String name) {
        // Works on whatever dialog is latest, so the same helper serves both the new and rename
        // dialogs.
        dialogEditText().setText(name);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The latest dialog must be a support AlertDialog, and which is one of its BUTTON_ constants.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private View gridCell(int index) {
        // Cells are counted from 1, so index 1 is child 0.
        return ((ViewGroup) activity.findViewById(R.id.gridLayout)).getChildAt(index - 1);
    }

    private List<View> rows() {
        RecyclerView list = activity.findViewById(R.id.list);
        // Runs pending work first, so the list reflects the last click before its holders are
        // read.
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only positions with a bound holder are collected, so rows that are not laid out are
            // left out of the result.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        for (View row : rows()) {
            // A missing name fails with an AssertionError that names it, instead of returning
            // null.
            if (name.contentEquals(((TextView) row.findViewById(R.id.nameTextView)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    // endregion
}
