/*
 * Checks that an Intel HEX file is read into a flat byte image starting at the given flash
 * address, with gaps padded with 0xFF. A record with a wrong checksum must raise an exception
 * whose message mentions checksum.
 */
package sbgc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import sbgc.STM32.STM32Boot;

public class FileUtilTest {
    private static File hex(String... lines) throws Exception {
        File f = File.createTempFile("firmware", ".hex");
        f.deleteOnExit();
        Files.write(f.toPath(), String.join("\n", lines).getBytes());
        return f;
    }

    /** A .hex image starts at the flash address, its gaps are filled with 0xFF; a bad checksum is refused. */
    @Test
    public void readFirmwareFromHexFile() throws Exception {
        // Four bytes land at offset 0 and two at offset 8, so offsets 4 to 7 stay 0xFF and the
        // image is ten bytes long.
        byte[] image = FileUtil.readFirmwareFromFile(hex(":020000040800F2", ":0400000001020304F2", ":02000800AABB91", ":00000001FF"),
                STM32Boot.STM32_FLASH_START_ADDRESS);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, -1, -1, -1, -1, (byte) 0xAA, (byte) 0xBB }, image);

        try {
            // The bytes 04 00 00 00 01 02 03 04 sum to 0x0E, whose checksum is F2, so F3 must be
            // rejected.
            FileUtil.readFirmwareFromFile(hex(":020000040800F2", ":0400000001020304F3"), STM32Boot.STM32_FLASH_START_ADDRESS);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("checksum"));
        }
    }
}
