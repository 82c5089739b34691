/*
 * Each test points the shared XAIRClient at a new persistent directory, then drives it only
 * through its static laws and its queue and update calls, reading results back through its
 * getters. Most checks compare what a getter returns after a queue call, so clamping and UTF-8
 * cutting happen when a value is stored. drain() empties the outgoing queue, which lets the last
 * test tell a value still waiting to go out from one already sent.
 */
package com.valtanix.xairbt.NativeModels;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The laws and limits of the native model: fader and EQ frequency laws, clamping, and "no change
 * queues nothing".
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreRulesTest {

    /**
     * The singleton is shared by all tests; only the new directory in freshSession separates one
     * test's state from the next.
     */
    private XAIRClient client;

    @Before
    public void freshSession() {
        client = XAIRClient.getInstance();
        // The nanoTime suffix gives every test its own directory, so no test sees values stored by
        // another.
        client.setPersistentDirectoryPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "r" + System.nanoTime()).getPath());
    }

    /**
     * One false does not mean the queue is empty: frames are handed out one per call with a false
     * between them (true, false, true, false, …). So draining stops only at two falses in a row.
     */
    private void drain() {
        XAIRPacket packet = new XAIRPacket();
        int falses = 0;
        while (falses < 2) {
            falses = client.getQueuedPacketData(packet) ? 0 : falses + 1;
        }
    }

    @Test
    public void faderLawEnds() {
        // 0 is the floor at -144 dB, 0.8 is unity (0 dB) and 1 is +10 dB; at 0.01 the low segment
        // gives -40 + 50 × 0.01 = -39.5 dB.
        assertEquals(-144f, XAIRClient.LinearScaleVolumeTodB(0f), 0f);
        assertEquals(0f, XAIRClient.LinearScaleVolumeTodB(0.8f), 1e-5f);
        assertEquals(10f, XAIRClient.LinearScaleVolumeTodB(1f), 0f);
        assertEquals(-40f + 50f * 0.01f, XAIRClient.LinearScaleVolumeTodB(0.01f), 1e-5f);
        assertEquals(1, XAIRClient.MaxLinearScaleValue());
    }

    @Test
    public void eqFrequencyLawWithBothFlags() {
        // true: the band's range (LowMid 100..2000 Hz); false: the full 20..20000 Hz.
        client.updateLinearScalePeqFrequency(0, 1, 0.5f, true);
        // Half of the LowMid range on a log scale is sqrt(100 × 2000) ≈ 447 Hz; on the full range
        // the same 447 Hz reads as log(447/20) / log(1000) ≈ 0.4498.
        assertEquals(447, client.getChannelFrequencyForPEQId(0, 1));
        assertEquals(0.5f, client.getChannelLinearScaleFrequencyForPEQId(0, 1, true), 1e-4f);
        assertEquals(0.4498f, client.getChannelLinearScaleFrequencyForPEQId(0, 1, false), 1e-3f);
        client.updateLinearScalePeqFrequency(0, 1, 1f, false);
        // 20000 Hz lies past the LowMid top of 2000 Hz, so read back on the band's scale it stops
        // at 1.
        assertEquals(20000, client.getChannelFrequencyForPEQId(0, 1));
        assertEquals(1f, client.getChannelLinearScaleFrequencyForPEQId(0, 1, true), 0f);

        // A GEQ band spans half to twice its centre.
        client.updateLinearScaleGeqFrequency(XAIRClient.LRBusChannelId(), XAIRClient.GEQIDFrequency1000(), 0f, true);
        // 0 on the band's own scale is half the 1000 Hz centre, 500 Hz; on the full scale it is
        // the 20 Hz bottom.
        assertEquals(500, client.getChannelFrequencyForGEQId(XAIRClient.LRBusChannelId(), XAIRClient.GEQIDFrequency1000()));
        client.updateLinearScaleGeqFrequency(XAIRClient.LRBusChannelId(), XAIRClient.GEQIDFrequency1000(), 0f, false);
        assertEquals(20, client.getChannelFrequencyForGEQId(XAIRClient.LRBusChannelId(), XAIRClient.GEQIDFrequency1000()));
    }

    @Test
    public void valuesAreClampedToTheirRanges() {
        client.updatePeqGaindB(0, 2, 40f);
        // 40 dB is past the PEQ maximum and -3 is below the GEQ minimum Q, so each ends at its
        // limit.
        assertEquals(XAIRClient.MaxPEQdB(), client.getChannelGaindBForPEQId(0, 2), 0f);
        client.updateGeqQValue(XAIRClient.AUXBusChannel2Id(), 8, -3f);
        assertEquals(XAIRClient.MinGEQQValue(), client.getChannelQValueForGEQId(XAIRClient.AUXBusChannel2Id(), 8), 0f);
        client.queueChannelGainControlCommandPackets(0, 99f);
        // Gain is held at 60 dB for channel 0 and at -20 dB for channel 5; an HPF of 5 Hz rises to
        // 20 Hz and a pan of 3 falls to 1.
        assertEquals(60f, client.getChannelGaindB(0), 0f);
        client.queueChannelGainControlCommandPackets(XAIRClient.InputChannel5Id(), -99f);
        assertEquals(-20f, client.getChannelGaindB(XAIRClient.InputChannel5Id()), 0f);
        client.queueChannelHPFControlCommandPackets(1, true, 5);
        assertEquals(20L, client.getChannelHPFFrequency(1));
        client.queueChannelPanCommandPackets(3, 3f);
        assertEquals(1f, client.getChannelPandB(3), 0f);
        client.queueChannelMasterControlCommandPackets(2, XAIRClient.LRBusChannelId(), 7f);
        // The setter takes the input channel first and the bus second; the getter takes them the
        // other way round. 7 is held at the linear maximum of 1.
        assertEquals(1f, client.getChannelLinearScaleVolumeForInputChannelId(XAIRClient.LRBusChannelId(), 2), 0f);
    }

    @Test
    public void longNamesAreCutAtTheirByteLimitOnACodePoint() {
        // 9 × "Ä" is 18 bytes of UTF-8; a channel label keeps 16, a mixer snapshot name 16.
        client.queueChannelLabelControlCommandPackets(0, "ÄÄÄÄÄÄÄÄÄ");
        // 9 × "Ä" is 18 bytes; cutting to 16 keeps 8 whole characters, 16 bytes. The 19-byte
        // snapshot name keeps its first 16 ASCII bytes.
        assertEquals("ÄÄÄÄÄÄÄÄ", client.getChannelLabel(0));
        client.queueSaveSnapShotCommandPackets("Sunday service 2024", 14);
        assertEquals("Sunday service 2", client.getSnapShotNameAtIndex(14));
        // Slot 15 reads as an empty name, and index -1 reports empty rather than failing.
        assertEquals("", client.getSnapShotNameAtIndex(15));
        assertTrue(client.isSnapshotEmptyAtIndex(-1));
    }

    @Test
    public void unchangedOrInvalidQueuesNothing() {
        assertTrue(client.queueChannelMuteCommandPackets(3, true));
        // Still waiting to go out: queueing the same value again is allowed.
        assertTrue(client.queueChannelMuteCommandPackets(3, true));
        drain();
        // After drain the mute has gone out, so the same value no longer queues anything.
        assertFalse(client.queueChannelMuteCommandPackets(3, true));
        assertFalse(client.updateSnapshotScope(true, true, true, true, true));
        // Channel 12, PEQ band 4, GEQ on channel 0, phantom power on channel 2 and saving to slot
        // 15 all return false; selecting the LR bus returns false while AUX 2 returns true.
        assertFalse(client.queueChannelMuteCommandPackets(12, true));
        assertFalse(client.updatePeqGaindB(0, 4, 1f));
        assertFalse(client.updateGeqGaindB(0, 0, 1f));
        assertFalse(client.queueChannelPhantomPowerCommandPackets(2, true));
        assertFalse(client.queueSelectOutputChannelCommandPackets(XAIRClient.LRBusChannelId()));
        assertTrue(client.queueSelectOutputChannelCommandPackets(XAIRClient.AUXBusChannel2Id()));
        assertFalse(client.queueSaveSnapShotCommandPackets("x", 15));
        assertTrue(client.queueGetSettingCommandPackets(XAIRClient.SettingPhonesOnly()));
        // A request is not repeated while it awaits its answer.
        assertFalse(client.queueGetSettingCommandPackets(XAIRClient.SettingPhonesOnly()));
    }
}
