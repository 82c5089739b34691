/*
 * Drives MainActivity, the mixer and stage screen, in demo mode, where every send loops back
 * through the native core. Each test reads the model and the views back after an action. startDemo
 * enables the shadow Bluetooth adapter, starts offline mode if it is not already running, and
 * resets input 1 and the selected bus. This reset is needed because XAIRController and XAIRClient
 * are singletons whose state outlives each test. Tests launch the activity through Robolectric and
 * run idle() after actions, so posted work and looped-back commands land before the checks. One
 * test connects a mixer through MixerInRange instead; closeScreen disconnects and switches that
 * mixer off afterwards.
 */
package com.valtanix.xairbt.Activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.FaderView;
import com.valtanix.xairbt.CustomUI.OverlayFaderView;
import com.valtanix.xairbt.CustomUI.StageCircularControlView;
import com.valtanix.xairbt.Global.Constants;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mixer / stage screen in demo mode: every send is looped back through the native core, so
 * the screen and the model are read back after each action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTest {

    private static final XAIRClient.OutputBus MAIN = XAIRClient.OutputBus.MAIN;
    private static final XAIRClient.OutputBus MON1 = XAIRClient.OutputBus.MON1;
    /**
     * Channel id of input 1, whose strip is the first child of the mixer view.
     */
    private static final int IN1 = XAIRClient.InputBus.BUS_1.getChannelId();

    private XAIRClient client;
    private ActivityController<? extends Activity> controller;
    /**
     * JUnit makes a new instance for each test, so this is non-null only in the test that connects
     * a mixer.
     */
    private StandInMixer mixer;

    @Before
    public void startDemo() {
        // Bluetooth is reported on, so launching does not start the enable request that
        // bluetoothOffAsksOnceOnOpening checks for.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        XAIRController.getInstance().initialize(RuntimeEnvironment.getApplication());
        // The singleton may already be in offline mode from an earlier test.
        if (!XAIRController.getInstance().isInOfflineMode()) {
            XAIRController.getInstance().startInOfflineMode();
        }
        client = XAIRClient.getInstance();
        // Demo mode fills the model once, on the first state request. It carries over between
        // tests, so start from Main, input 1 on and unmuted, with known send levels.
        XAIRController.getInstance().updateMixerState();
        XAIRController.getInstance().updateIsOnState(IN1, true);
        XAIRController.getInstance().setOutputChannelId(MAIN.getChannelId());
        XAIRController.getInstance().sendChannelMuteCommand(IN1, false);
        // Known send levels for input 1: 0.5 to Main and 0.25 to Mon 1. The fader checks below
        // compare against these.
        XAIRController.getInstance().sendChannelMasterControlCommand(IN1, MAIN.getChannelId(), 0.5f);
        XAIRController.getInstance().sendChannelMasterControlCommand(IN1, MON1.getChannelId(), 0.25f);
        idle();
    }

    @After
    public void closeScreen() {
        // A resumed screen would keep listening and react to the next test's commands.
        if (controller != null) {
            // Steps the activity from resumed through paused and stopped to destroyed, in
            // lifecycle order.
            controller.pause().stop().destroy();
        }
        if (mixer != null) {
            // The controller is disconnected before the mixer is switched off.
            XAIRController.getInstance().disconnect();
            mixer.switchOff();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity launch() {
        // setup() creates, starts and resumes the activity so its views are laid out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The strip of input 1, the first child of the mixer view. */
    private static ViewGroup strip1(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mixerView)).getChildAt(0);
    }

    private static FaderView stripFader(Activity activity) {
        return (FaderView) strip1(activity).findViewById(R.id.faderView);
    }

    /** Drags a view vertically by dy pixels (negative is up) the way a finger would. */
    private static void drag(View view, float dy) {
        // Starts at the view's center and moves in four equal steps, 20 ms apart, before lifting
        // at dy.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    @Test
    public void chooseOutputBus() {
        Activity activity = launch();
        TextView busName = activity.findViewById(R.id.outputBusTextView);
        assertEquals(activity.getString(R.string.main_out), busName.getText().toString());
        // Input 1's strip shows its 0.5 send to Main, set in startDemo.
        assertEquals(0.5f, stripFader(activity).getValue(), 0.02f);

        activity.findViewById(R.id.mon1OutputButton).performClick();
        idle();

        assertEquals(MON1.getChannelId(), client.getSelectedOutputChannelId());
        assertEquals(activity.getString(R.string.monitor_1), busName.getText().toString());
        // Every strip now shows its send to Mon 1.
        assertEquals(0.25f, stripFader(activity).getValue(), 0.02f);
        // Only the selected bus button's name gets a background; Main's is cleared.
        assertNotNull(activity.findViewById(R.id.mon1OutputButton).findViewById(R.id.outputNameTextView).getBackground());
        assertEquals(null, activity.findViewById(R.id.mainOutputButton).findViewById(R.id.outputNameTextView).getBackground());
    }

    @Test
    public void m2LayerFollowsTheMixerOnlyWhenLinked() throws Exception {
        mixer = MixerInRange.connect();
        // 0 here and 1 below switch linking with the mixer off and on, matching the two halves of
        // the test.
        XAIRController.getInstance().sendSettingCommand(XAIRClient.SettingClientLinkedWithMixerSetting(), (byte) 0);
        Activity activity = launch();
        TextView busName = activity.findViewById(R.id.outputBusTextView);
        int mon2 = XAIRClient.OutputBus.MON2.getChannelId();
        // The current foot switch mode is recorded so the setting below can send its opposite,
        // which gives a visible change to wait for.
        boolean footSwitch = client.getFootSwitchMode();

        // Independent: the mixer selects Mon 2, then a setting of the mixer's comes; the screen stays on Main.
        mixer.change(23, mon2, 0xFF, new byte[0], true);
        mixer.change(24, 0xFF, XAIRClient.SettingFootSwitchMode(), new byte[]{(byte) (footSwitch ? 0 : 1)}, true);
        // Waiting until the flipped setting reaches the model gives the earlier layer change time
        // to arrive before the checks.
        MixerInRange.waitFor(() -> client.getFootSwitchMode() != footSwitch);
        assertEquals(MAIN.getChannelId(), client.getSelectedOutputChannelId());
        assertEquals(activity.getString(R.string.main_out), busName.getText().toString());

        // Layers follow: the screen goes where the mixer goes.
        XAIRController.getInstance().sendSettingCommand(XAIRClient.SettingClientLinkedWithMixerSetting(), (byte) 1);
        mixer.change(23, mon2, 0xFF, new byte[0], true);
        // Once linked, the same layer change must move the screen's bus label to Mon 2.
        MixerInRange.waitFor(() -> activity.getString(R.string.monitor_2).equals(busName.getText().toString()));
    }

    @Test
    public void stripFaderSendsLevel() {
        Activity activity = launch();
        FaderView fader = stripFader(activity);

        // Drags up by a quarter of the fader's height from its center.
        drag(fader, -fader.getHeight() / 4f);

        float level = client.getChannelLinearScaleVolumeForInputChannelId(MAIN.getChannelId(), IN1);
        // Starting from 0.5, the upward drag must take the level above 0.6.
        assertTrue("level rose: " + level, level > 0.6f);
        assertEquals(fader.getValue(), level, 0.02f);
        // The other bus keeps its send.
        assertEquals(0.25f, client.getChannelLinearScaleVolumeForInputChannelId(MON1.getChannelId(), IN1), 0.02f);
    }

    @Test
    public void stripMuteWhenMuteOn() {
        // MUTE_ON is written with commit() before launch, so the strips show their mute buttons.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("MUTE_ON", true).commit();
        Activity activity = launch();
        View mute = strip1(activity).findViewById(R.id.muteButtonView);
        assertEquals(View.VISIBLE, mute.getVisibility());

        mute.performClick();
        idle();
        assertTrue(client.getChannelIsMuted(IN1));

        mute.performClick();
        idle();
        assertFalse(client.getChannelIsMuted(IN1));
    }

    @Test
    public void openChannelDetail() {
        Activity activity = launch();
        activity.findViewById(R.id.mon1OutputButton).performClick();

        // Mon 1 was selected first, so the channel screen must be opened for that bus.
        strip1(activity).findViewById(R.id.busNameTextView).performClick();

        // Robolectric records the intent without starting the activity, so its extras can be read.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(XAIRClient.InputBus.BUS_1, intent.getSerializableExtra("INPUT_BUS"));
        assertEquals(MON1, intent.getSerializableExtra("OUTPUT_BUS"));
    }

    @Test
    public void stripFaderTapOpensOverlay() {
        Activity activity = launch();
        View overlay = activity.findViewById(R.id.overlayView);
        FaderView fader = stripFader(activity);

        long t = SystemClock.uptimeMillis();
        // A DOWN and UP at one spot, 50 ms apart with no move, count as a tap rather than a drag.
        fader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        overlay.findViewById(R.id.muteButton).performClick();
        idle();
        assertTrue(client.getChannelIsMuted(IN1));

        activity.onBackPressed();
        // Back closes the overlay to GONE.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void mainOverlayOpenedFromPanKeepsTheLevelOnItsLevelSide() {
        // Main's own level on the Main bus is set to 0.7 before launch.
        XAIRController.getInstance().sendChannelMasterControlCommand(MAIN.getChannelId(), MAIN.getChannelId(), 0.7f);
        MainActivity activity = (MainActivity) launch();
        View overlay = activity.findViewById(R.id.overlayView);

        // Opened from Main's pan beside the faders, switched to its level side, then a send changes
        activity.sideFillerOverlayClicked(null);
        overlay.findViewById(R.id.togglePanModeButton).performClick();
        // A send from input 1 changes while the overlay is on its level side.
        XAIRController.getInstance().sendChannelMasterControlCommand(IN1, MAIN.getChannelId(), 0.3f);
        idle();

        // The overlay must keep showing Main's 0.7, not the changed send.
        assertEquals(0.7f, ((OverlayFaderView) overlay.findViewById(R.id.overlayFaderView)).getCurrentValue(), 1e-4f);
    }

    @Test
    public void bluetoothOffAsksOnceOnOpening() {
        // Disabled before launch, so the screen sees Bluetooth off while it opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = launch();

        // The system prompt alone: no turn-on dialog of the screen's own on top of it
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // No dialog of the screen's own may have been shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void toggleMixerAndStage() {
        Activity activity = launch();
        View toggle = activity.findViewById(R.id.inputToggleImageView);

        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mixerView).getVisibility());

        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mixerView).getVisibility());
        // Switching back leaves the stage INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stageView).getVisibility());
    }

    @Test
    public void stageKnobSecondRotaryDragStartsWithoutAJump() {
        // Circular rotary mode is written before launch, so the stage knobs use it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ROTARY_CIRCULAR", true).commit();
        Activity activity = launch();
        activity.findViewById(R.id.inputToggleImageView).performClick();
        idle();
        // The first knob on the stage, which is input 1's.
        StageCircularControlView knob = (StageCircularControlView) ((ViewGroup) activity.findViewById(R.id.circularParentView)).getChildAt(0);
        // The knob drawn once, as on a phone: it takes its size from the frame.
        knob.draw(new Canvas(Bitmap.createBitmap(knob.getWidth(), knob.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();

        // A quarter turn clockwise from the left side raises the level, and the finger lifts at the top.
        knob.dispatchTouchEvent(turn(t, MotionEvent.ACTION_DOWN, knob, 180));
        for (int i = 1; i <= 9; i++) {
            knob.dispatchTouchEvent(turn(t + 20 * i, MotionEvent.ACTION_MOVE, knob, 180 - 10 * i));
        }
        knob.dispatchTouchEvent(turn(t + 200, MotionEvent.ACTION_UP, knob, 90));
        idle();
        float level = knob.getValue();
        // The level starts at 0.5 from startDemo, and the full range is taken as 315 degrees. A
        // 90-degree turn then gives 0.5 + 90/315, about 0.786.
        assertEquals(0.5f + 90f / 315f, level, 0.03f);

        // The next drag starts on the right side: its first move turns the knob by only that much.
        knob.dispatchTouchEvent(turn(t + 300, MotionEvent.ACTION_DOWN, knob, 0));
        // From 0 to 20 degrees is a 20-degree counterclockwise move. The level may change by at
        // most 20/315 plus a margin, not by the 90 degrees between the old and new finger
        // positions.
        knob.dispatchTouchEvent(turn(t + 320, MotionEvent.ACTION_MOVE, knob, 20));
        idle();
        assertEquals(level, knob.getValue(), 20f / 315f + 0.01f);
        // The knob and the model must agree after the move.
        assertEquals(knob.getValue(), client.getChannelLinearScaleVolumeForInputChannelId(MAIN.getChannelId(), IN1), 0.02f);
        // The finger is lifted so the gesture ends.
        knob.dispatchTouchEvent(turn(t + 340, MotionEvent.ACTION_UP, knob, 20));
        idle();
    }

    /** A touch on the knob's ring at the given angle (0 is the right side, 90 the top). */
    private static MotionEvent turn(long time, int action, View knob, double degrees) {
        float c = knob.getWidth() / 2f;
        float r = c * 0.8f;
        // The center is taken as (width/2, width/2), and the ring as 80% of that half width. The
        // sine is subtracted because screen y grows downward, so 90 degrees lands above the
        // center; 180 degrees gives (c - r, c).
        return MotionEvent.obtain(time, time, action, c + r * (float) Math.cos(Math.toRadians(degrees)), c - r * (float) Math.sin(Math.toRadians(degrees)), 0);
    }

    @Test
    public void menuOpensSettingsTab() {
        Activity activity = launch();
        TextView snapshots = activity.findViewById(R.id.menuSnapshotsLinearLayout);

        snapshots.performClick();

        // The menu opens Settings for a result, and the record keeps its intent and request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the screen passes with the Settings intent.
        assertEquals(6969, started.requestCode);
        assertEquals(Constants.SettingsPageTab.SettingsPageTab_Snapshots, started.intent.getSerializableExtra("SELECTED_TAB"));
        // While Settings is open, the chosen menu entry is highlighted in black.
        assertEquals(activity.getResources().getColor(R.color.black), snapshots.getCurrentTextColor());

        // Settings returns the Mixer tab: the menu closes and no tab stays highlighted.
        Intent result = new Intent().putExtra("SELECTED_TAB", Constants.SettingsPageTab.SettingsPageTab_Mixer);
        // Sends the result back to the activity, as Settings closing would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        // The entry returns to white once the Mixer tab comes back.
        assertEquals(activity.getResources().getColor(R.color.white), snapshots.getCurrentTextColor());
    }
}
