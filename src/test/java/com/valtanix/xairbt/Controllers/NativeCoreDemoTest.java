/*
 * Tests the native core in demo mode through XAIRController, and checks each change as it loops
 * back to the listener. The inherited received list holds every command in arrival order, and the
 * helper last finds the newest command of a given type. Each test then reads the client's state to
 * confirm that the loop-back updated it. Some tests also count received commands to show that one
 * controller call yields one command. The last test checks that the current state is written to
 * disk and read back on a new start.
 */
package com.valtanix.xairbt.Controllers;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The native core's jobs in demo mode, driven through XAIRController as the screens drive it: each
 * change loops back through the native core and reaches the listener as its own command type.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreDemoTest extends DemoModeTest {


    /**
     * Walks the received commands from newest to oldest and returns the first one of the given
     * type.
     */
    private XAIRCommand last(int commandType) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getCommandType() == commandType) {
                return received.get(i);
            }
        }
        // fail throws, so the null return is never reached and only satisfies the compiler.
        fail("no command of type " + commandType);
        return null;
    }

    @Test
    public void sendLevelAndMuteComeBackAndMoveTheMeters() {
        int input = XAIRClient.InputChannel3Id();
        int mon1 = XAIRClient.AUXBusChannel1Id();
        int main = XAIRClient.LRBusChannelId();
        // Turns the input on before sending, so its level can reach the meters.
        controller.updateIsOnState(input, true);
        // Sets the input's send to Mon 1 at 0.6 on the linear fader scale.
        controller.sendChannelMasterControlCommand(input, mon1, 0.6f);

        XAIRCommand master = last(XAIRClient.CommandTypeChannelMaster());
        assertEquals(input, master.getChannelId());
        assertEquals(mon1, master.getDestinationChannelId());
        // -1 marks a command that does not concern a PEQ band.
        assertEquals(-1, master.getPeqId());
        // The getter takes the destination bus first and the input second.
        assertEquals(0.6f, client.getChannelLinearScaleVolumeForInputChannelId(mon1, input), 1e-6f);
        // The earliest command received is a setting command.
        assertEquals(XAIRClient.CommandTypeSetting(), received.get(0).getCommandType());
        assertTrue(client.getChannelIsOn(input));

        controller.sendChannelMuteCommand(main, true);
        assertEquals(main, last(XAIRClient.CommandTypeChannelMute()).getChannelId());
        assertTrue(client.getChannelIsMuted(main));
        // Metering is recomputed on demand; a muted main bus reads 0 while FX 1 still shows a
        // level.
        client.updateMeters();
        assertEquals(0f, client.getChannelLinearScaleLeftMeterdB(main), 0f);
        assertTrue(client.getChannelLinearScaleLeftMeterdB(XAIRClient.FXBusChannel1Id()) > 0f);
    }

    @Test
    public void peqBandGainFrequencyAndReset() {
        int input = XAIRClient.InputChannel1Id();
        int low = XAIRClient.PEQIDLow();
        // Raises the Low band by 6 dB.
        controller.updatePeqGaindB(input, low, 6f);
        // true = the band's own range (20..500 Hz for Low); the slider's end is its top.
        controller.updateLinearScalePeqFrequency(input, low, 1f, true);

        XAIRCommand peq = last(XAIRClient.CommandTypeChannelPEQ());
        assertEquals(input, peq.getChannelId());
        assertEquals(low, peq.getPeqId());
        assertEquals(6f, client.getChannelGaindBForPEQId(input, low), 0f);
        // Slider value 1 maps to the top of the Low band's range, 20..500 Hz.
        assertEquals(500, client.getChannelFrequencyForPEQId(input, low));
        assertFalse(client.isDefaultChannelFrequencyForPEQId(input, low));

        // Resets gain, frequency and Q of the band.
        controller.resetPEQ(input, low);
        // Gain change, frequency change and reset each loop back as one command, three in all.
        assertEquals(3, received.size());
        assertEquals(0f, client.getChannelGaindBForPEQId(input, low), 0f);
        // 100 Hz is the Low band's default frequency.
        assertEquals(100, client.getChannelFrequencyForPEQId(input, low));
        assertTrue(client.isDefaultChannelFrequencyForPEQId(input, low));
        assertTrue(client.isDefaultChannelQValueForPEQId(input, low));
    }

    @Test
    public void settingsRoundTrip() {
        // Routes Mon 1/2 to USB 3/4 and reads the routing back from the client.
        controller.updateMon12Routing(XAIRClient.Mon12RouteUSB34());
        assertEquals(XAIRClient.CommandTypeSetting(), last(XAIRClient.CommandTypeSetting()).getCommandType());
        assertEquals(XAIRClient.Mon12RouteUSB34(), client.getMon12Routing());

        // LoadFilterView passes its boxes as (input, fx, main, mon, routing).
        controller.updateSnapshotScope(false, true, true, false, true);
        assertFalse(client.isIncludeInputChannelsInSnapshots());
        assertTrue(client.isIncludeFxChannelsInSnapshots());
        assertTrue(client.isIncludeMainChannelInSnapshots());
        assertFalse(client.isIncludeMonChannelsInSnapshots());
        assertTrue(client.isIncludeRoutingInSnapshots());

        // Asks for a single setting; the reply carries that setting's id as its parameter.
        controller.sendGetSettingCommand(XAIRClient.SettingFootSwitchMode());
        assertEquals(XAIRClient.SettingFootSwitchMode(), last(XAIRClient.CommandTypeSetting()).getParameterId());
        // The routing change, the scope change and the query each produce one setting command.
        assertEquals(3, received.size());
    }

    @Test
    public void mixerSnapshotSaveLoadDefaultAndLoad() {
        int main = XAIRClient.LRBusChannelId();
        // Fetching the names clears the flag that asked for them.
        controller.updateSnapShotNames();
        assertEquals(XAIRClient.CommandTypeSnapShotNames(), received.get(0).getCommandType());
        assertFalse(client.shouldFetchSnapShotNames());

        // A master command from main to main sets the main fader itself, here to 0.5.
        controller.sendChannelMasterControlCommand(main, main, 0.5f);
        // Saves into slot 2 under the name Gig.
        controller.sendSaveSnapShotCommand("Gig", 2);
        assertEquals(2, last(XAIRClient.CommandTypeSnapshotSave()).getSnapshotSlot());
        assertEquals("Gig", client.getSnapShotNameAtIndex(2));
        assertFalse(client.isSnapshotEmptyAtIndex(2));

        // Loading the default snapshot uses slot -1, and a full mixer state follows it.
        controller.sendLoadDefaultSnapShotCommand();
        assertEquals(-1, last(XAIRClient.CommandTypeSnapshotLoad()).getSnapshotSlot());
        assertEquals(XAIRClient.CommandTypeMixerState(), received.get(received.size() - 1).getCommandType());
        // The default snapshot puts main back at 0.8.
        assertEquals(0.8f, client.getChannelLinearScaleVolume(main), 0f);

        // Cleared so the next commands can be read by position.
        received.clear();
        controller.sendLoadSnapShotCommand(2);
        // The load command comes first, then a command with channel id -1 that carries no single
        // channel.
        assertEquals(2, received.get(0).getSnapshotSlot());
        assertEquals(-1, received.get(1).getChannelId());
        assertEquals(0.5f, client.getChannelLinearScaleVolume(main), 0f);
        assertEquals(2, client.getLastLoadedSnapshotIndex());

        // Deleting empties slot 2 and clears its name.
        controller.sendDeleteSnapShotCommand(2);
        assertTrue(client.isSnapshotEmptyAtIndex(2));
        assertEquals("", client.getSnapShotNameAtIndex(2));
    }

    @Test
    public void demoStartsFromTheLastSavedState() throws Exception {
        int input = XAIRClient.InputChannel2Id();
        // Pans input 2 halfway left.
        controller.sendChannelBalanceCommand(input, -0.5f);
        client.setLastConnectedDeviceId("00:11:22:33:44:55");
        // The app's 100 ms meter timer saves the changed state.
        client.updateMeters();

        // A new start: the directory is handed over again and demo mode loads the state.
        String directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mixer_states").getAbsolutePath();
        // Saved as JSON in the phone-snapshot form, beside the phone snapshots but not listed among them.
        byte[] saved = Files.readAllBytes(new File(directory, "current_state.json").toPath());
        // The saved file opens with the snapshot format tag.
        assertTrue(new String(saved, StandardCharsets.UTF_8).startsWith("{\"format\":\"xairbt-snapshot\""));
        // The state file is not counted among the phone snapshots.
        assertEquals(0, client.getNumberOfInternalSnapshots());
        // Clearing the path and setting it again acts as a new start of demo mode.
        client.setPersistentDirectoryPath(null);
        client.setPersistentDirectoryPath(directory);
        assertTrue(client.shouldFetchMixerState());
        // The loaded state is not applied until the mixer state is fetched.
        assertEquals(0f, client.getChannelPandB(input), 0f);
        // Fetching applies the saved balance and the last connected device id.
        controller.updateMixerState();
        assertEquals(-0.5f, client.getChannelPandB(input), 0f);
        assertEquals("00:11:22:33:44:55", client.getLastConnectedDeviceId());
        assertEquals(XAIRClient.CommandTypeMixerState(), received.get(received.size() - 1).getCommandType());
    }
}
