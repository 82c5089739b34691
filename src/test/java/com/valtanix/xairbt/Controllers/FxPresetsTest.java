/*
 * Exercises FX commands in demo mode through the XAIRController. Each test reads the resulting
 * state back from the XAIRClient and the commands recorded by DemoModeTest's listener. They cover
 * loading a preset with its parameter names and values, clamping of parameter values, calls that
 * send nothing, how the FX return mutes follow the selected output, and a tap tempo derived from
 * real-time sleeps between taps.
 */
package com.valtanix.xairbt.Controllers;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * FX presets, their knob and switch, the FX mute and tap tempo, in demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FxPresetsTest extends DemoModeTest {

    private static final int FX1 = XAIRClient.FXBusChannel1Id();
    private static final int FX2 = XAIRClient.FXBusChannel2Id();


    /**
     * Throws when nothing has been received yet.
     */
    private XAIRCommand last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void chooseAnFxPresetSetItsKnobAndSwitchAndTapTheTempo() throws Exception {
        controller.sendFXLoadPresetCommand(FX2, 1);
        assertEquals(XAIRClient.CommandTypeFXLoadPreset(), last().getCommandType());
        assertEquals(FX2, last().getChannelId());
        // The expected names and the default first value are those of preset 1 on FX 2 in demo
        // mode.
        assertEquals(1, client.getFXChannelSelectedPreset(FX2));
        assertEquals("Echo", client.fXPresetName(FX2, 1));
        assertEquals("Feedback", client.fXPresetParameterName(FX2, 1, 0));
        assertEquals(50, client.getFXChannelParameter1(FX2));
        assertTrue(client.fXPresetSupportsTempo(FX2, 1));

        controller.sendFXSetupCommandForValue1(FX2, 70);
        assertEquals(XAIRClient.CommandTypeFXSetup(), last().getCommandType());
        assertEquals(1, last().getParameterId());
        // Parameter 1 is shown as a percentage, so 70 reads as "70%".
        assertEquals("70%", client.fXPresetParameterValue(FX2, 1, 0, false));
        controller.sendFXSetupCommandForValue2(FX2, 1);
        assertEquals(2, last().getParameterId());
        assertEquals(1, client.getFXChannelParameter2(FX2));
        // With the tempo flag set, value 1 of parameter 2 is shown as a note length.
        assertEquals("1/8 dotted", client.fXPresetParameterValue(FX2, 1, 1, true));

        controller.recordTempoTap();
        // 400 ms between taps gives 60000 / 400 = 150 bpm. The lower bound of 90 bpm still passes
        // if scheduling stretches the interval toward 667 ms.
        Thread.sleep(400);
        controller.recordTempoTap();
        assertEquals(XAIRClient.CommandTypeFXTempo(), last().getCommandType());
        int bpm = client.getFXTempo();
        assertTrue("tempo " + bpm, bpm > 90 && bpm <= 150);
    }

    @Test
    public void fxParametersStayInTheirBounds() {
        // 150 is clamped to 100 and -5 to 0; below, 7 for parameter 2 is clamped to 1.
        controller.sendFXSetupCommandForValue1(FX1, 150);
        assertEquals(100, client.getFXChannelParameter1(FX1));
        controller.sendFXSetupCommandForValue1(FX1, -5);
        assertEquals(0, client.getFXChannelParameter1(FX1));
        controller.sendFXSetupCommandForValue2(FX1, 7);
        assertEquals(1, client.getFXChannelParameter2(FX1));

        // No change, no FX bus, no such preset: nothing is sent.
        received.clear();
        // Parameter 2 is already 1, so this is no change.
        controller.sendFXSetupCommandForValue2(FX1, 1);
        // The LR bus is not an FX bus.
        controller.sendFXSetupCommandForValue1(XAIRClient.LRBusChannelId(), 10);
        // A preset index equal to the preset count is out of range.
        controller.sendFXLoadPresetCommand(FX1, XAIRClient.NumberOfFXPresets(FX1));
        assertTrue(received.isEmpty());
        // An index with no preset gives an empty name.
        assertEquals("", client.fXPresetName(FX1, 4));
    }

    @Test
    public void fxMuteFollowsTheSelectedFxReturn() {
        // With Main selected both returns follow; with FX 2 selected only FX 2.
        controller.sendUpdateFXChannelMutesCommand(true);
        // Main is the selected output at start, so both returns are muted.
        assertTrue(client.getChannelIsMuted(FX1));
        assertTrue(client.getChannelIsMuted(FX2));
        controller.setOutputChannelId(FX2);
        received.clear();
        controller.sendUpdateFXChannelMutesCommand(false);
        // Only FX 2's mute is sent, as one command.
        assertEquals(1, received.size());
        assertEquals(XAIRClient.CommandTypeChannelMute(), last().getCommandType());
        assertTrue(client.getChannelIsMuted(FX1));
        assertFalse(client.getChannelIsMuted(FX2));
    }

    @Test
    public void tempoIsTheMeanOfTheTapIntervals() throws Exception {
        controller.recordTempoTap();
        // The first tap only starts a series.
        assertTrue(received.isEmpty());
        // One 300 ms interval gives 200 bpm; the lower bound of 120 allows the interval to stretch
        // to 500 ms.
        Thread.sleep(300);
        controller.recordTempoTap();
        assertEquals(XAIRClient.CommandTypeFXTempo(), last().getCommandType());
        assertTrue("tempo " + client.getFXTempo(), client.getFXTempo() > 120 && client.getFXTempo() <= 200);

        // A tap within 200 ms is a bounce and does not count: the intervals are 300 and 450 ms.
        Thread.sleep(50);
        // This tap comes 50 ms after the last one and is ignored. The next tap then comes 450 ms
        // after the counted one: the mean of 300 and 450 ms is 375 ms, which gives 160 bpm, the
        // upper bound.
        controller.recordTempoTap();
        Thread.sleep(400);
        controller.recordTempoTap();
        assertTrue("tempo " + client.getFXTempo(), client.getFXTempo() > 90 && client.getFXTempo() <= 160);
    }
}
