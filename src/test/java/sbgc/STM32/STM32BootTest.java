/*
 * Tests the STM32Boot bootloader client directly on the board's serial port while the program is
 * disconnected. onRawPort connects the program only to learn the selected port and, if asked, to
 * send the boot mode command. It then disconnects, opens its own DataPortSerialImpl for the steps,
 * and in finally closes that port and connects the program again, so later tests find it
 * connected.
 */
package sbgc.STM32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.CallaLinView;
import callalin.TestApp;
import sbgc.service.DataPortSerialImpl;
import sbgc.service.IDataPort;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;

public class STM32BootTest {
    /** Opens the board's port without the program, runs the steps, and connects the program again. */
    private void onRawPort(boolean bootMode, Step steps) throws Exception {
        TestApp.connect();
        CallaLinView view = CallaLinApp.mainView;
        String port = view.getSelectedPort();
        // The boot mode command goes through the program's own connection, so it has to be sent
        // before the disconnect.
        if (bootMode) SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommandProcessor.CMD_BOOT_MODE));
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(view::disconnect);
        IDataPort data = new DataPortSerialImpl(port);
        data.connect();
        try {
            steps.run(new STM32Boot(data));
        } finally {
            data.disconnect();
            TestApp.connect();
        }
    }

    private interface Step {
        void run(STM32Boot boot) throws Exception;
    }

    /**
     * If the step succeeds, fail() throws an AssertionError, which is not an Exception; it escapes
     * the catch and the test fails.
     */
    private static void expectError(String message, Step step, STM32Boot boot) throws Exception {
        try {
            step.run(boot);
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Outside the bootloader the sync times out; inside it a write outside the flash is refused with NACK. */
    @Test
    public void timeoutAndNack() throws Exception {
        onRawPort(false, boot -> expectError("No answer from bootloader", STM32Boot::init, boot));
        onRawPort(true, boot -> {
            boot.init();
            assertEquals(0x301, boot.get_version());
            assertEquals(0x413, boot.get_chip_id());
            // The write targets address 0x20000000, outside the flash, and the exact message names
            // the byte that came back.
            expectError("Unexpected answer: 0x1f", b -> b.write_flash(new byte[] { 1, 2, 3, 4 }, 0x20000000, null), boot);
            // Ends the bootloader session with a jump to the flash start address, before onRawPort
            // closes the port and reconnects the program.
            boot.go_cmd(STM32Boot.STM32_FLASH_START_ADDRESS);
        });
    }
}
