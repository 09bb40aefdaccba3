/*
 * Checks the serial layer without hardware, in three cases. The first builds a command, frames it
 * in V1 and V2, and feeds the bytes one at a time into a single FrameParser. The second sends
 * confirm, error and plain replies into the shared SerialCommandDispatcher and records what each
 * listener gets. The third checks that a confirmation a CommandResponseListener has caught is the
 * one its waitFor returns. The dispatcher is a process-wide instance, so listeners added here are
 * removed again in a finally block.
 */
package sbgc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SerialProtocolTest {

    /**
     * Feeds a whole frame and returns the last non-null command the parser completes, or null if
     * none completes. For a frame holding one command, that is the command itself.
     */
    private static SerialCommand feedAll(SerialCommandProcessor.FrameParser parser, byte[] frame) throws Exception {
        SerialCommand res = null;
        for (byte b : frame) {
            // Masking turns the signed Java byte into 0..255; for example (byte) 0xEF is -17 and
            // is fed as 239.
            SerialCommand c = parser.feed(b & 0xFF);
            if (c != null) res = c;
        }
        return res;
    }

    /** Both frame versions come back as sent; a corrupted payload is dropped and the next frame still parses. */
    @Test
    public void framingBothVersionsAndBadChecksum() throws Exception {
        // The payload is 3 bytes: one from writeByte and two from writeWord.
        SerialCommand cmd = new SerialCommand(22, 3);
        cmd.writeByte(1);
        cmd.writeWord(0xBEEF);
        // One parser serves both versions and the corrupted frames, so each check also shows that
        // the parser recovers after the previous frame.
        SerialCommandProcessor.FrameParser parser = new SerialCommandProcessor.FrameParser();
        for (SerialCommandProcessor.ProtocolVersion ver : new SerialCommandProcessor.ProtocolVersion[] {
                SerialCommandProcessor.ProtocolVersion.V1, SerialCommandProcessor.ProtocolVersion.V2 }) {
            byte[] frame = SerialCommandProcessor.frame(cmd, ver);
            SerialCommand in = feedAll(parser, frame);
            assertEquals(22, in.id);
            // writeWord puts the low byte first, so 0xBEEF appears as 0xEF, 0xBE. The copy stops
            // at len because data can be longer than the bytes written.
            assertArrayEquals(new byte[] { 1, (byte) 0xEF, (byte) 0xBE }, java.util.Arrays.copyOf(in.data, in.len));

            // Flipping bit 4 of the byte at index 5 changes the frame after it was built, so its
            // checksum no longer matches. The null result shows the frame was dropped, and the
            // next pass of the loop parses a good frame with the same parser.
            frame[5] ^= 0x10;
            assertNull(feedAll(parser, frame));
        }
        // A V2 frame starts with '$', even when it has no payload.
        assertEquals('$', SerialCommandProcessor.frame(new SerialCommand(1, 0), SerialCommandProcessor.ProtocolVersion.V2)[0]);
    }

    /** Confirm (67) and error (255) replies reach the listeners waiting on the id they name; others not. */
    @Test
    public void confirmAndErrorRouting() throws Exception {
        List<SerialCommand> got108 = new ArrayList<>();
        List<SerialCommand> got22 = new ArrayList<>();
        ICommandResponseListener l108 = listener(108, got108);
        ICommandResponseListener l22 = listener(22, got22);
        // The dispatcher is a singleton. Removing the listeners in finally keeps them from
        // receiving commands in other tests, even when a send throws.
        SerialCommandDispatcher d = SerialCommandDispatcher.getInstance();
        d.addResponseListener(l108);
        d.addResponseListener(l22);
        try {
            // In a confirm or error reply, the first data byte names the command it answers, so
            // 108 goes to l108 and 22 goes to l22.
            d.onCommandReceived(new SerialCommand(SerialCommandProcessor.CMD_CONFIRM, new byte[] { 108, 2 }));
            d.onCommandReceived(new SerialCommand(SerialCommandProcessor.CMD_ERROR, new byte[] { 22, 3 }));
            // A plain command goes by its own id, which is why l108 ends up with two entries and
            // l22 with one.
            d.onCommandReceived(new SerialCommand(108, new byte[] { 5 }));
        } finally {
            d.removeResponseListener(l108);
            d.removeResponseListener(l22);
        }
        assertEquals(2, got108.size());
        assertEquals(SerialCommandProcessor.CMD_CONFIRM, got108.get(0).getId());
        // readByte moves forward through the data, so the first read gives the confirmed id (108)
        // and the second gives the next byte (2).
        assertEquals(108, got108.get(0).readByte());
        assertEquals(2, got108.get(0).readByte());
        assertEquals(108, got108.get(1).getId());
        assertEquals(1, got22.size());
        assertEquals(SerialCommandProcessor.CMD_ERROR, got22.get(0).getId());
    }

    /** A confirmation taken by a wait is not replaced by the frames of the same id that follow it in one read. */
    @Test
    public void confirmationKeptUntilTaken() throws Exception {
        // The wait is registered before the replies are sent, so it sees the confirm and then the
        // plain command 115 that follows it.
        CommandResponseListener wait = CommandResponseListener.registerResponseListener(115, 1000);
        SerialCommandDispatcher d = SerialCommandDispatcher.getInstance();
        d.onCommandReceived(new SerialCommand(SerialCommandProcessor.CMD_CONFIRM, new byte[] { 115 }));
        d.onCommandReceived(new SerialCommand(115, new byte[] { 1, 2 }));
        assertEquals(SerialCommandProcessor.CMD_CONFIRM, wait.waitFor(null).getId());
    }

    /**
     * Returns a listener for one command id that appends every command it receives to got, in
     * arrival order.
     */
    private static ICommandResponseListener listener(int id, List<SerialCommand> got) {
        return new ICommandResponseListener() {
            public int getCommandId() {
                return id;
            }

            public void onCommandReceived(SerialCommand cmd) {
                got.add(cmd);
            }
        };
    }
}
