/*
 * Stands in for the mixer on both sides of the native core. frames() builds a mixer message
 * (opcode, flags, channel, sub, little-endian payload length, payload) and splits it into frames
 * behind a one-byte head. feed() hands those frames to addPacketData, and the listener set in
 * freshSession writes each callback into calls as a short string that the tests compare. Going
 * out, each getQueuedPacketData call yields at most one frame, which the tests unpick byte by
 * byte.
 */
package com.valtanix.xairbt.NativeModels;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The native core's wire rules, with the test in the mixer's place: frames in (reassembly, the handshake,
 * errors) and frames out (pacing, coalescing).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTransportTest {

    /**
     * In arrival order: "type channel" for a command, "error type code", "handshake" and "reply".
     */
    private final List<String> calls = new ArrayList<>();
    private XAIRClient client;

    @Before
    public void freshSession() {
        client = XAIRClient.getInstance();
        // A new persistent directory starts the native core afresh (online, nothing queued).
        client.setPersistentDirectoryPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t" + System.nanoTime()).getPath());
        // The listener is set through a static method, so each test's listener replaces the one
        // before.
        XAIRClient.setOnCommandReceivedListener(new XAIRClient.OnCommandReceivedListener() {
            public void onCommandErrorReceived(XAIRCommand c) { calls.add("error " + c.getCommandType() + " " + c.getErrorCode()); }
            public void onCommandReceived(XAIRCommand c) { calls.add(c.getCommandType() + " " + c.getChannelId()); }
            public void onHandShakeCommandReceived(XAIRCommand c) { calls.add("handshake"); }
            public void onHandShakeReplyCommandReceived(XAIRCommand c) { calls.add("reply"); }
        });
    }

    /** Splits one message of the mixer into frames of at most frameSize bytes, SEQ counting from seq. */
    private static List<byte[]> frames(int opcode, int flags, int channel, int sub, byte[] payload, int frameSize, int seq) {
        // 6 header bytes: opcode, flags, channel, sub, then the payload length as a little-endian
        // short.
        ByteBuffer message = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.put((byte) opcode).put((byte) flags).put((byte) channel).put((byte) sub).putShort((short) payload.length).put(payload);
        byte[] bytes = message.array();
        List<byte[]> frames = new ArrayList<>();
        // Each frame carries frameSize - 1 message bytes after its head byte. The 12-byte "Kick
        // drum" payload gives an 18-byte message, which in 5-byte frames becomes 5 frames of 4, 4,
        // 4, 4 and 2 bytes.
        for (int offset = 0; offset < bytes.length; offset += frameSize - 1) {
            int chunk = Math.min(frameSize - 1, bytes.length - offset);
            byte[] frame = new byte[chunk + 1];
            // 0x80 marks the first frame and 0x40 the last; a one-frame message has both. The low
            // 5 bits hold the sequence number modulo 32.
            frame[0] = (byte) ((offset == 0 ? 0x80 : 0) | (offset + chunk == bytes.length ? 0x40 : 0) | (seq++ & 31));
            System.arraycopy(bytes, offset, frame, 1, chunk);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * A length byte, the UTF-8 label, then the icon id as a little-endian short.
     */
    private static byte[] labelPayload(String label, int icon) {
        byte[] text = label.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + text.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) text.length).put(text).putShort((short) icon).array();
    }

    private void feed(List<byte[]> frames) {
        for (byte[] frame : frames) {
            client.addPacketData(frame, frame.length);
        }
    }

    @Test
    public void reassemblesFragmentsAndDropsAMessageMissingOne() {
        List<byte[]> kick = frames(6, 0, 2, 0xFF, labelPayload("Kick drum", 100), 5, 0);
        assertTrue(kick.size() > 3);
        feed(kick);
        // The 5 fragments raise exactly one callback, only once the last has arrived.
        assertEquals("[6 2]", calls.toString());
        assertEquals("Kick drum", client.getChannelLabel(2));
        assertEquals(100, client.getChannelIconId(2));

        // The sequence carries on from the kick frames, as one unbroken stream would.
        List<byte[]> snare = frames(6, 0, 2, 0xFF, labelPayload("Snare", 0), 5, kick.size());
        List<byte[]> lost = new ArrayList<>(snare);
        // Without its second frame the 4-frame snare message is dropped whole: no callback, and
        // the old label stays.
        lost.remove(1);
        feed(lost);
        assertEquals(1, calls.size());
        assertEquals("Kick drum", client.getChannelLabel(2));

        // The same frames sent again in full are accepted, so a dropped message leaves no state
        // that blocks the retry.
        feed(snare);
        assertEquals("Snare", client.getChannelLabel(2));
        assertEquals(2, calls.size());
    }

    @Test
    public void pacesOneFramePerDrainAndCoalescesValues() {
        // An MTU of 23 gives outgoing frames of 20 bytes, so the 16-byte label needs two frames.
        client.updateMtuSize(23);
        assertTrue(client.queueChannelLabelControlCommandPackets(0, "Sixteen bytes ok"));
        assertTrue(client.queueChannelPanCommandPackets(1, 0.1f));
        assertTrue(client.queueChannelPanCommandPackets(1, 0.2f));

        XAIRPacket packet = new XAIRPacket();
        assertTrue(client.getQueuedPacketData(packet));
        assertEquals(20, packet.packetData.length);
        // The mask keeps the start, end and 0x20 bits and leaves out the low sequence bits; each
        // outgoing frame here carries 0x20.
        assertEquals(0x80 | 0x20, packet.packetData[0] & 0xE0);
        // Between frames a call returns false: that is the pacing, one frame per drain.
        assertFalse(client.getQueuedPacketData(packet));
        assertTrue(client.getQueuedPacketData(packet));
        assertEquals(0x40 | 0x20, packet.packetData[0] & 0xE0);
        assertFalse(client.getQueuedPacketData(packet));

        // Both pans went out as one message carrying the newer value.
        assertTrue(client.getQueuedPacketData(packet));
        // Byte 1, after the head, is the opcode (10 for pan). The float starts at offset 7, after
        // the head and the 6-byte header, and holds only the newer 0.2.
        assertEquals(10, packet.packetData[1]);
        assertEquals(0.2f, ByteBuffer.wrap(packet.packetData, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 0f);
        assertFalse(client.getQueuedPacketData(packet));
        assertFalse(client.getQueuedPacketData(packet));
    }

    @Test
    public void handshakeRepliesComparesVersionsAndErrorsRefetch() {
        // Version short 2, firmware int 77, then the name with its length byte, then one more
        // byte.
        byte[] name = "XAIRBT 1".getBytes(StandardCharsets.UTF_8);
        byte[] hello = ByteBuffer.allocate(8 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 2).putInt(77).put((byte) name.length).put(name).put((byte) 15).array();
        feed(frames(0x40, 0, 0xFF, 0xFF, hello, 20, 0));
        assertEquals("[handshake]", calls.toString());
        XAIRPacket packet = new XAIRPacket();
        assertTrue(client.getQueuedPacketData(packet));
        // After the head byte the answer reads: opcode 0x41, flags 0, channel and sub 0xFF, length
        // 2, payload 1 0.
        assertArrayEquals(new byte[]{0x41, 0, (byte) 0xFF, (byte) 0xFF, 2, 0, 1, 0},
                java.util.Arrays.copyOfRange(packet.packetData, 1, packet.packetData.length));

        feed(frames(0x41, 0, 0xFF, 0xFF, new byte[]{2, 0, 0}, 20, 1));
        assertEquals("reply", calls.get(1));
        // From the mixer's reply the core judges the mixer's protocol newer, and it keeps the
        // firmware as "v77" and the name from the hello.
        assertTrue(client.isMixerProtocolVersionHigher());
        assertFalse(client.isMixerProtocolVersionLower());
        assertEquals("v77", client.getFirmwareVersion());
        assertEquals("XAIRBT 1", client.getDeviceName());

        // An empty MixerState means factory defaults; it is global (channel -1).
        assertTrue(client.shouldFetchMixerState());
        feed(frames(1, 0, 0xFF, 0xFF, new byte[0], 20, 2));
        // Channel 0xFF is reported as -1.
        assertEquals("1 -1", calls.get(2));
        assertFalse(client.shouldFetchMixerState());

        // Global messages carry no channel.
        feed(frames(27, 0, 0xFF, 0xFF, new byte[]{120, 0}, 20, 3));
        assertEquals("27 -1", calls.get(3));

        // Flags 1 turns the message into an error report carrying code 5 in its payload, and the
        // error sets shouldFetchMixerState back to true.
        feed(frames(24, 1, 0xFF, 3, new byte[]{5}, 20, 4));
        assertEquals("error 24 5", calls.get(4));
        assertTrue(client.shouldFetchMixerState());
    }
}
