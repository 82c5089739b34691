/*
 * Drives FxActivity in demo mode. It is launched with no input bus and an FX return as its output
 * bus, and each test checks a control against the model in XAIRClient. A test taps, drags or
 * clicks a control, then reads the value back from the client and, where the screen shows it, from
 * the view or its text. The launch, touch helpers and demo start come from DetailScreenTest. The
 * controller and client are singletons, so state left by earlier tests carries into later ones.
 */
package com.valtanix.xairbt.Activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.CircularControlView;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The FX screen (jobs F1-F6) in demo mode.
 */
public class FxActivityTest extends DetailScreenTest {

    /**
     * Channel id of the FX1 return; the client's FX getters and the mute check are keyed by it.
     */
    private final int fx1 = XAIRClient.OutputBus.FX1.getChannelId();

    @Test
    public void f1_presetTileLoadsThatPreset() {
        FxActivity screen = launch(FxActivity.class, null, XAIRClient.OutputBus.FX1);
        TextView parameterName = screen.findViewById(R.id.control1TextView);

        // (10, 10) lies inside the tile, so tap()'s DOWN/UP pair counts as a tap on preset tile 2.
        tap(screen.findViewById(R.id.fxRadioButton2), 10, 10);

        assertEquals(2, client.getFXChannelSelectedPreset(fx1));
        // The expected texts come from the client's own preset data for preset 2, so the test
        // holds whatever the presets are named.
        assertEquals(client.fXPresetParameterName(fx1, 2, 0), parameterName.getText().toString());
        assertEquals(client.fXPresetParameterValue(fx1, 2, 1, true),
                ((TextView) screen.findViewById(R.id.parameter2Option1TextView)).getText().toString());
    }

    @Test
    public void f1_tapLoadsOnce_cancelledTouchLoadsNothing() {
        FxActivity screen = launch(FxActivity.class, null, XAIRClient.OutputBus.FX1);
        List<Integer> loads = new ArrayList<>();
        // Records only FX load-preset commands. Demo mode loops every send back as a received
        // command, so the list counts how many loads the screen sent.
        XAIRController.EventListener listener = new XAIRController.EventListener() {
            @Override
            public void commandReceived(XAIRCommand command) {
                if (command.getCommandType() == XAIRClient.CommandTypeFXLoadPreset()) {
                    loads.add(command.getCommandType());
                }
            }
        };
        controller.addListener(listener);

        tap(screen.findViewById(R.id.fxRadioButton2), 10, 10);
        // One tap must send exactly one load, not one per touch event.
        assertEquals(1, loads.size());

        // A touch that a scrolling parent takes over selects nothing.
        View tile = screen.findViewById(R.id.fxRadioButton1);
        // The touch is built by hand because tap() always ends with ACTION_UP, and this case needs
        // the gesture to end in ACTION_CANCEL instead.
        long down = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        idle();
        // Removed before the last checks, so the listener does not stay on the shared controller
        // for later tests.
        controller.removeListener(listener);
        assertEquals(1, loads.size());
        // The cancelled touch on tile 1 left the selection on the preset loaded by the first tap.
        assertEquals(2, client.getFXChannelSelectedPreset(fx1));
    }

    @Test
    public void f2_parameterDialSetsParameter1() {
        FxActivity screen = launch(FxActivity.class, null, XAIRClient.OutputBus.FX1);
        CircularControlView dial = screen.findViewById(R.id.control1View);
        float before = client.getFXChannelParameter1(fx1);

        // A vertical drag at the dial's center, from 80% down to 20% of its height, which is
        // upward.
        drag(dial, dial.getWidth() / 2f, dial.getHeight() * 0.8f, dial.getHeight() * 0.2f);

        float after = client.getFXChannelParameter1(fx1);
        // Parameter 1 must rise by more than 10, so a small move does not pass. The message shows
        // both values on failure.
        assertTrue(before + " -> " + after, after > before + 10);
        // The dial's own value must track the model within 1.
        assertEquals(after, dial.getValue(), 1f);
    }

    @Test
    public void f3_optionTapSetsParameter2() {
        FxActivity screen = launch(FxActivity.class, null, XAIRClient.OutputBus.FX1);
        TextView option0 = screen.findViewById(R.id.parameter2Option0TextView);
        TextView option1 = screen.findViewById(R.id.parameter2Option1TextView);

        // performClick skips the touch path, so this checks the option's click handling alone.
        option1.performClick();
        assertEquals(1, client.getFXChannelParameter2(fx1));
        assertTrue(option1.isSelected());
        // The options are exclusive: selecting option 1 clears option 0.
        assertFalse(option0.isSelected());

        option0.performClick();
        assertEquals(0, client.getFXChannelParameter2(fx1));
        assertTrue(option0.isSelected());
    }

    @Test
    public void f4_tapTempoShowsTheTappedBpm() throws InterruptedException {
        FxActivity screen = launch(FxActivity.class, null, XAIRClient.OutputBus.FX2);
        TextView tapTempo = screen.findViewById(R.id.tapTempoButton);

        // Three taps half a second apart: 120 BPM
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                // Real sleeps, because the taps must be spaced in time. A gap of g ms is 60000 / g
                // BPM, so 500 ms gives 120.
                Thread.sleep(500);
            }
            tapTempo.performClick();
        }
        idle();

        int bpm = client.getFXTempo();
        // A sleep lasts at least 500 ms, and a longer gap gives a lower tempo, so the range allows
        // down to 60 and a little slack above 120.
        assertTrue("tempo " + bpm, bpm >= 60 && bpm <= 125);
        // The button shows the stored tempo through the BPM format string.
        assertEquals(screen.getString(R.string.bpmFormatString, bpm), tapTempo.getText().toString());
    }

    @Test
    public void f5_muteButtonMutesThisFxReturn() {
        // The mixer screen selects the FX layer before it opens this screen
        controller.setOutputChannelId(fx1);
        FxActivity screen = launch(FxActivity.class, null, XAIRClient.OutputBus.FX1);

        screen.findViewById(R.id.muteButton).performClick();

        assertTrue(client.getChannelIsMuted(fx1));
        // The mute must reach FX1's channel only; FX2 stays unmuted.
        assertFalse(client.getChannelIsMuted(XAIRClient.OutputBus.FX2.getChannelId()));
    }
}
