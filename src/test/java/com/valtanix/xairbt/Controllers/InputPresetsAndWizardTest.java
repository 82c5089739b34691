/*
 * Tests, in demo mode, how input presets are applied and how the wizard picks a free input for
 * each source type. The setUp helper repeats the wizard's path: it asks the client for the next
 * free channel of a type and which side of a stereo pair to use, then loads the preset through the
 * controller with left and right flags derived from those answers. Each later pick depends on what
 * earlier picks turned on, so the calls within a test run in order and build on shared client
 * state. The tests then read the result back from the client.
 */
package com.valtanix.xairbt.Controllers;

import com.valtanix.xairbt.NativeModels.XAIRClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Input presets from the popover and the wizard, and the wizard's search for a free input, in demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class InputPresetsAndWizardTest extends DemoModeTest {

    /**
     * Input type ids read once from the client, so the tests compare plain ints.
     */
    private static final int DYN = XAIRClient.InputTypeDynamicMic();
    private static final int COND = XAIRClient.InputTypeCondensorMic();
    private static final int LINE = XAIRClient.InputTypeLineInstrument();
    private static final int GTR = XAIRClient.InputTypeGuitarOrBass();


    /** What WizardSetupActivity.finishSetup does for a preset row of the chosen type. */
    private void setUp(int type, int presetIndex, boolean stereo, boolean phantom) {
        // Returns -1 when no input can take this type in mono or stereo, as the later tests
        // assert.
        int channel = client.getNextAvailableInputChannelIdOfType(type, stereo);
        // Says whether a mono source should take the right side of the chosen pair, because the
        // left side is already in use.
        boolean right = client.getShouldUseRightOfNextAvailableInputChannelIdOfType(type, stereo);
        // The left flag is stereo || !right and the right flag is stereo || right, so a stereo
        // source turns on both sides and a mono one exactly one. For example, stereo false and
        // right false gives left on and right off.
        controller.loadInputChannelPreset(channel, client.getInputChannelPresetIdAtIndex(presetIndex, type), type,
                stereo || !right, stereo || right, phantom);
    }

    @Test
    public void wizardLoadsAPresetOnInput1() {
        // Condenser preset at index 0, mono, with phantom power; input 1 is the first free
        // condenser input on a fresh demo state.
        setUp(COND, 0, false, true);

        int input1 = XAIRClient.InputChannel1Id();
        // The preset reaches the listener first as an input channel state command, followed among
        // others by a setting and a phantom power command.
        assertEquals(XAIRClient.CommandTypeInputChannelState(), (int) receivedTypes().get(0));
        assertTrue(receivedTypes().contains(XAIRClient.CommandTypeSetting()));
        assertTrue(receivedTypes().contains(XAIRClient.CommandTypeChannelPhantomPower()));
        assertEquals("Cond", client.getChannelLabel(input1));
        assertEquals(103, client.getChannelIconId(input1));
        assertEquals(COND, client.getSelectedChannelType(input1));
        assertEquals("Condenser Mic", client.getInputChannelPresetNameWithPresetId(client.getSelectedPresetId(input1)));
        assertTrue(client.getChannelIsOn(input1));
        assertTrue(client.getChannelIsPhantomPowerOn(input1));
        // InputActivity's table of preset EQ frequencies expects these for "Condenser Mic".
        assertEquals(10000, client.getChannelFrequencyForPEQId(input1, XAIRClient.PEQIDHigh()));
    }

    @Test
    public void popoverPresetLoadsOnlyWhereTheChannelTakesItsType() {
        int input3 = XAIRClient.InputChannel3Id();
        // Index 0 of the dynamic presets is the one named Vocal, as the label check below shows.
        int vocal = client.getInputChannelPresetIdAtIndex(0, DYN);
        // The two-argument overload takes only channel and preset id; it sets label and gain but
        // leaves the channel off.
        controller.loadInputChannelPreset(input3, vocal);
        assertEquals("Vocal", client.getChannelLabel(input3));
        assertEquals(30f, client.getChannelGaindB(input3), 0f);
        assertFalse(client.getChannelIsOn(input3));

        // No condenser on input 3, no preset on BT/USB (the popover offers neither).
        assertFalse(client.queueInputChannelStateCommandPackets(input3, client.getInputChannelPresetIdAtIndex(0, COND)));
        assertFalse(client.queueInputChannelStateCommandPackets(XAIRClient.InputChannelBTUSBId(),
                client.getInputChannelPresetIdAtIndex(0, LINE)));
        // Both refused loads left the earlier selection in place.
        assertEquals(vocal, client.getSelectedPresetId(input3));

        // "No preset" puts the processing back and keeps the name.
        controller.loadInputChannelPreset(input3, client.getInputChannelPresetIdAtIndex(-1, DYN));
        assertEquals(0, client.getSelectedPresetId(input3));
        // Gain falls back to 20 dB, while the label Vocal set by the preset stays.
        assertEquals(20f, client.getChannelGaindB(input3), 0f);
        assertEquals("Vocal", client.getChannelLabel(input3));
    }

    @Test
    public void wizardOffersTypesWhileInputsAreFree() {
        // One flag per input type; the later checks show index 0 is dynamic and index 1 condenser.
        assertArrayEquals(new boolean[] {true, true, true, true}, client.getAvailableInputTypes(false));
        // A dynamic mic goes first to input 3, even though inputs 1 and 2 are still free.
        assertEquals(XAIRClient.InputChannel3Id(), client.getNextAvailableInputChannelIdOfType(DYN, false));

        setUp(COND, 0, false, true);
        setUp(COND, 1, false, false);
        // After two condenser loads no mono input is left for another condenser.
        assertEquals(-1, client.getNextAvailableInputChannelIdOfType(COND, false));
        assertArrayEquals(new boolean[] {true, false, true, true}, client.getAvailableInputTypes(false));

        setUp(DYN, 0, false, false);
        setUp(DYN, 1, false, false);
        // With the dynamic inputs filled as well, only line and guitar sources can still be
        // placed.
        assertArrayEquals(new boolean[] {false, false, true, true}, client.getAvailableInputTypes(false));

        // WizardActivity's reset frees every input again.
        controller.resetChannelSettings();
        assertArrayEquals(new boolean[] {true, true, true, true}, client.getAvailableInputTypes(false));
        // After the reset, condenser placement starts again at input 1.
        assertEquals(XAIRClient.InputChannel1Id(), client.getNextAvailableInputChannelIdOfType(COND, false));
    }

    @Test
    public void monoSourcesFillTheSidesOf56And78BeforeTheMicInputs() {
        // The pairs 5/6 and 7/8 are addressed by the ids InputChannel5Id and InputChannel6Id.
        int ch56 = XAIRClient.InputChannel5Id();
        int ch78 = XAIRClient.InputChannel6Id();
        // A mono line source takes the left side of 5/6 before any mic input.
        setUp(LINE, 0, false, false);
        assertTrue(client.getChannelIsLeftOn(ch56));
        assertFalse(client.getChannelIsRightOn(ch56));
        // With the left side of 5/6 taken, the next mono guitar is told to use its right side.
        assertTrue(client.getShouldUseRightOfNextAvailableInputChannelIdOfType(GTR, false));

        setUp(GTR, 0, false, false);
        assertTrue(client.getChannelIsRightOn(ch56));
        assertEquals(GTR, client.getSelectedChannelType(ch56));
        // A stereo source needs a pair with both sides off.
        assertEquals(ch78, client.getNextAvailableInputChannelIdOfType(LINE, true));
        // No input offers a stereo dynamic mic.
        assertEquals(-1, client.getNextAvailableInputChannelIdOfType(DYN, true));

        // 7/8 taken by USB 3/4: mono line goes to input 3.
        controller.updateChannel78USB34(true);
        // With 5/6 full and 7/8 routed to USB, no stereo line input is left.
        assertEquals(-1, client.getNextAvailableInputChannelIdOfType(LINE, true));
        assertEquals(XAIRClient.InputChannel3Id(), client.getNextAvailableInputChannelIdOfType(LINE, false));
        // Input 3 is a mono input, so no right side is asked for.
        assertFalse(client.getShouldUseRightOfNextAvailableInputChannelIdOfType(LINE, false));
    }

    @Test
    public void inputTypesFollowTheChannelCapabilities() {
        // Caller order: (type, channel).
        assertTrue(client.canSelectInputType(COND, XAIRClient.InputChannel2Id()));
        assertFalse(client.canSelectInputType(COND, XAIRClient.InputChannel3Id()));
        assertTrue(client.canSelectInputType(DYN, XAIRClient.InputChannel4Id()));
        assertFalse(client.canSelectInputType(DYN, XAIRClient.InputChannel5Id()));
        assertTrue(client.canSelectInputType(GTR, XAIRClient.InputChannel6Id()));
        assertFalse(client.canSelectInputType(LINE, XAIRClient.InputChannelBTUSBId()));
        // Four dynamic presets exist, indexes 0 to 3.
        assertEquals(4, client.getNumberOfInputChannelPresets(DYN));
        // Type 0 has no presets.
        assertEquals(0, client.getNumberOfInputChannelPresets(0));
        // Index 4 is past the last dynamic preset, so the id is 0 and the name is empty.
        assertEquals(0, client.getInputChannelPresetIdAtIndex(4, DYN));
        assertEquals("", client.getInputChannelPresetNameAtIndex(4, DYN));
    }
}
