/*
 * Checks that every parameter block survives a write-then-parse round trip. Each usable line of
 * the BoardParams.layout resource names a block, whether the field lives in a profile, the field,
 * its wire type and its element count. The test puts that type's edge value into the field of the
 * source parameters. It formats the block's write command and repackages its bytes as a read reply
 * for the same block. It parses the reply into fresh parameters and requires every byte consumed
 * and the value back. The source object keeps every value set so far, so each block is written
 * with all earlier lines' values in it.
 */
package sbgc.object;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import sbgc.service.SerialCommand;

public class BoardParamsTest {
    /** A value at the edge of each wire type's range. */
    private static final Map<String, Object> EDGE = Map.of("u8", 200, "s8", -100, "u16", 60000, "s16", -30000,
            "s32", -2000000000, "f32", -1.25f);

    /** Every block (21, 33, 62, 104 and 43) written with edge values and parsed into fresh parameters gives the values back. */
    @Test
    public void codecRoundTripPerBlock() throws Exception {
        BoardParams src = new BoardParams();
        BoardParams dst = new BoardParams();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BoardParams.class.getResourceAsStream("BoardParams.layout")))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] c = line.trim().split("\\s+");
                // Lines with fewer than six columns and comment lines are skipped.
                if (c.length < 6 || c[0].startsWith("#")) continue;
                int block = Integer.parseInt(c[0]);
                boolean inProfile = c[1].equals("P");
                Field f = (inProfile ? BoardProfile.class : BoardParams.class).getField(c[2]);
                // Profile fields go to profile 2, the profile number passed to formatWriteCommand
                // and read back as the reply's first byte.
                Object owner = inProfile ? src.profiles[2] : src;
                Object v = EDGE.get(c[3]);
                for (int i = 0; i < Integer.parseInt(c[4]); i++) {
                    // Boolean fields and arrays get true, since the edge values are all numbers;
                    // every array element gets the same value.
                    if (f.getType().isArray()) Array.set(f.get(owner), i, f.getType() == boolean[].class ? true : v);
                    else f.set(owner, f.getType() == boolean.class ? true : v);
                }
                // Block 43 has its own writer; for the others the write command id is block + 1,
                // as in 21 read and 22 write.
                SerialCommand cmd = block == 43 ? src.formatAdjVarsWriteCmd() : src.formatWriteCommand(2, block + 1, null);
                // Only the first len bytes of the command's buffer form the reply, which carries
                // the read id of the block.
                SerialCommand reply = new SerialCommand(block, Arrays.copyOf(cmd.data, cmd.len));
                if (block == 43) {
                    dst.parseAdjVarsReadCmd(reply);
                } else {
                    assertEquals(2, reply.readByte());
                    dst.parse(reply, 2, null);
                }
                // Nothing left over means the parser read exactly as many bytes as the writer
                // produced.
                assertEquals(0, reply.getBytesAvailable());
                Object got = f.get(inProfile ? dst.profiles[2] : dst);
                Object want = f.get(owner);
                // Every array element was set to the same value, so the first sent element is
                // compared with the last parsed one, which also shows the whole length was
                // carried.
                assertEquals(block + " " + c[2], f.getType().isArray() ? Array.get(want, 0) : want,
                        f.getType().isArray() ? Array.get(got, Integer.parseInt(c[4]) - 1) : got);
            }
        }
    }
}
