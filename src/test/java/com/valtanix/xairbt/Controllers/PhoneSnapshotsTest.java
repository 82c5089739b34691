/*
 * Tests, in demo mode, the snapshots kept as JSON files on the phone: saving, listing in either
 * sort order, renaming, deleting and loading. Each test saves through the client and reads back
 * through index-based getters that take a sort key and a direction. The names helper collects
 * those getters into an array. Loads are driven through the controller and checked on the received
 * commands and the client's state. The last tests cover rejected files, out-of-range rows and how
 * long names are cut.
 */
package com.valtanix.xairbt.Controllers;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Snapshots stored on the phone, in demo mode: saved as JSON files in the persistent directory, listed
 * sorted, renamed, deleted and loaded back into the mixer state.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSnapshotsTest extends DemoModeTest {

    /**
     * Sort keys passed to the index-based snapshot getters.
     */
    private static final int NAME = 0;
    private static final int DATE = 1;

    /**
     * Folder the snapshot files are written to; set before each test.
     */
    private File directory;

    @Before
    public void findDirectory() {
        directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mixer_states");
    }

    /**
     * Reads every snapshot name in the order given by sort key and direction.
     */
    private String[] names(int sortBy, boolean ascending) {
        String[] names = new String[client.getNumberOfInternalSnapshots()];
        for (int i = 0; i < names.length; i++) {
            names[i] = client.getInternalSnapshotNameAtIndex(i, sortBy, ascending);
        }
        return names;
    }

    @Test
    public void saveListRenameLoadAndDeletePhoneSnapshots() throws Exception {
        int input3 = XAIRClient.InputChannel3Id();
        int mon2 = XAIRClient.AUXBusChannel2Id();
        // Mon 2 send from input 3 at 0.5, saved as Beta.
        controller.sendChannelMasterControlCommand(input3, mon2, 0.5f);
        assertTrue(client.addInternalSnapshot("Beta"));
        // Send and label change before alpha is saved, so the two files differ.
        controller.sendChannelMasterControlCommand(input3, mon2, 0.9f);
        controller.sendChannelLabelControlCommand(input3, "Later");
        assertTrue(client.addInternalSnapshot("alpha"));

        // Names sort without regard to case.
        assertArrayEquals(new String[] {"alpha", "Beta"}, names(NAME, true));
        assertArrayEquals(new String[] {"Beta", "alpha"}, names(NAME, false));
        // Ascending by date lists the older save first, so Beta leads.
        assertArrayEquals(new String[] {"Beta", "alpha"}, names(DATE, true));
        assertArrayEquals(new String[] {"alpha", "Beta"}, names(DATE, false));

        // Renaming keeps the file and its date.
        String alphaFile = client.getInternalSnapshotFileNameAtIndex(0, NAME, true);
        long alphaDate = client.getInternalSnapshotCreatedAtDateAtIndex(0, NAME, true).getTime();
        // Renames by file name; the file name and creation date stay the same.
        assertTrue(client.renameInternalSnapshot(alphaFile, "Gamma"));
        assertArrayEquals(new String[] {"Beta", "Gamma"}, names(NAME, true));
        assertEquals(alphaFile, client.getInternalSnapshotFileNameAtIndex(1, NAME, true));
        assertEquals(alphaDate, client.getInternalSnapshotCreatedAtDateAtIndex(1, NAME, true).getTime());

        // MainActivity reads Mon 2's sends from channels[8] and maps -40..+10 dB onto the fader.
        String betaFile = client.getInternalSnapshotFileNameAtIndex(0, NAME, true);
        JSONObject mon2Entry = new JSONObject(new String(Files.readAllBytes(new File(directory, betaFile).toPath()),
                StandardCharsets.UTF_8)).getJSONArray("channels").getJSONObject(8);
        assertEquals(mon2, mon2Entry.getInt("channelId"));
        // 0.5 on the linear send scale is stored in dB: -40 + 0.5 × 50 = -15.
        assertEquals(-15.0, mon2Entry.getJSONArray("inputToOutputChannels").getJSONObject(input3).getDouble("volumedB"), 1e-6);

        controller.loadInternalSnapshot(betaFile);
        assertEquals(0.5f, client.getChannelLinearScaleVolumeForInputChannelId(mon2, input3), 1e-6f);
        // Beta was saved before the label Later was set, so input 3's label comes back as Ch 3.
        assertEquals("Ch 3", client.getChannelLabel(input3));
        // A load sends the full mixer state, then a snapshot load command with slot -1.
        assertEquals(XAIRClient.CommandTypeMixerState(), received.get(received.size() - 2).getCommandType());
        XAIRCommand load = received.get(received.size() - 1);
        assertEquals(XAIRClient.CommandTypeSnapshotLoad(), load.getCommandType());
        assertEquals(-1, load.getSnapshotSlot());
        // The formatted result holds input 3's label and an icon id of 0, as stored in Beta.
        assertEquals("#$#$Ch 3#$#$0", new String(client.loadInternalSnapshotChannelsFormatted(betaFile, input3)));

        // Deleting removes the file and its row from every listing.
        assertTrue(client.deleteInternalSnapshot(betaFile));
        assertArrayEquals(new String[] {"Gamma"}, names(DATE, false));
        assertFalse(new File(directory, betaFile).exists());
    }

    @Test
    public void loadKeepsWhatTheSnapshotScopeLeavesOut() {
        int input1 = XAIRClient.InputChannel1Id();
        int mon2 = XAIRClient.AUXBusChannel2Id();
        controller.sendChannelLabelControlCommand(input1, "Kick");
        controller.sendChannelMasterControlCommand(input1, mon2, 0.4f);
        // gig keeps label Kick and a send of 0.4.
        client.addInternalSnapshot("gig");
        String file = client.getInternalSnapshotFileNameAtIndex(0, DATE, true);
        controller.sendChannelLabelControlCommand(input1, "Vox");
        controller.sendChannelMasterControlCommand(input1, mon2, 0.7f);

        // LoadFilterView's order: input, fx, main, mon, routing.
        controller.updateSnapshotScope(false, true, true, true, true);
        // Inputs are left out of the scope, so label Vox stays while the Mon 2 send comes back as
        // 0.4.
        controller.loadInternalSnapshot(file);
        assertEquals("Vox", client.getChannelLabel(input1));
        assertEquals(0.4f, client.getChannelLinearScaleVolumeForInputChannelId(mon2, input1), 1e-6f);
        // The labels queued a second later are the kept ones too.
        assertEquals("#$#$Vox#$#$0", new String(client.loadInternalSnapshotChannelsFormatted(file, input1)));

        // With inputs in scope again, the saved label Kick returns.
        controller.updateSnapshotScope(true, true, true, true, true);
        controller.loadInternalSnapshot(file);
        assertEquals("Kick", client.getChannelLabel(input1));
    }

    @Test
    public void filesThatAreNotSnapshotsAreNeitherListedNorLoaded() throws Exception {
        // A file that is not JSON, then JSON without the snapshot format.
        Files.write(new File(directory, "snapshot_1.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(directory, "snapshot_2.json").toPath(), "{\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        client.addInternalSnapshot("real");
        // Only the snapshot saved through the client is counted.
        assertEquals(1, client.getNumberOfInternalSnapshots());

        received.clear();
        // Broken files, a missing file and a path that climbs out of the folder.
        for (String file : new String[] {"snapshot_1.json", "snapshot_2.json", "snapshot_9.json", "../mixer_states/x.json"}) {
            controller.loadInternalSnapshot(file);
            assertFalse(client.renameInternalSnapshot(file, "y"));
        }
        // None of these loads sent any command.
        assertTrue(received.isEmpty());
        // Only bare snapshot file names: nothing outside the directory is touched.
        assertFalse(client.deleteInternalSnapshot("snapshot_9.json"));
        assertFalse(client.deleteInternalSnapshot("../mixer_states/snapshot_1.json"));
        assertTrue(new File(directory, "snapshot_1.json").exists());
        // A missing file gives the channel's current label and icon.
        assertEquals("#$#$Ch 1#$#$0", new String(client.loadInternalSnapshotChannelsFormatted("snapshot_9.json", 0)));
    }

    @Test
    public void rowsOutOfRangeGiveEmptyValues() {
        client.addInternalSnapshot("only");
        assertEquals(1, client.getNumberOfInternalSnapshots());
        // With one snapshot, -1 and 1 are the rows on either side of the valid range.
        for (int row : new int[] {-1, 1}) {
            assertEquals("", client.getInternalSnapshotNameAtIndex(row, NAME, true));
            assertEquals("", client.getInternalSnapshotFileNameAtIndex(row, DATE, false));
            // An out-of-range row gives the date at time 0, not null.
            assertEquals(0L, client.getInternalSnapshotCreatedAtDateAtIndex(row, DATE, true).getTime());
        }
    }

    @Test
    public void namesAreCutAtSixtyFourBytesOnACharacterBoundary() {
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            // é takes two bytes in UTF-8, so the name is 80 bytes long.
            longName.append('\u00e9');
        }
        client.addInternalSnapshot(longName.toString());
        // 40 two-byte characters: 32 fit.
        assertEquals(longName.substring(0, 32), client.getInternalSnapshotNameAtIndex(0, NAME, true));

        client.renameInternalSnapshot(client.getInternalSnapshotFileNameAtIndex(0, NAME, true), "x" + longName);
        // x takes one byte: 1 + 31 × 2 = 63 bytes, and one more é would make 65.
        assertEquals("x" + longName.substring(0, 31), client.getInternalSnapshotNameAtIndex(0, NAME, true));
    }
}
