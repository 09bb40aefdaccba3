package sbgc.service.upgrade;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Arrays;

import sbgc.STM32.STM32Boot;
import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.service.DataPortSerialImpl;
import sbgc.service.IDataPort;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.FileUtil;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;

import callalin.CallaLinView;
import callalin.DialogRegistrationData;

/**
 * One firmware upgrade, run on its own thread: gets the image (downloaded from the update server
 * for a listed firmware, or read from a local .hex/.bin file), switches a connected board to its
 * bootloader and flashes the image, through the STM32 serial bootloader on the port or, for a
 * board in USB DFU mode (connectionFlags 1), through the dfu-util program. A connected board is
 * connected again afterwards. Cancelling is possible until flashing starts.
 */
public class FirmwareUpgraderImpl implements Runnable {
    static final Log logger = Log.getLogger(FirmwareUpgraderImpl.class.getName());

    /** Time the board takes to start its bootloader after the boot command. */
    static final int BOOT_WAIT_MS = 1000;
    /** Time the new firmware takes to start before the program connects again. */
    static final int START_WAIT_MS = 2000;
    static final String DFU_UTIL = "dfu-util";

    final CallaLinView view;
    final BoardInfo board;
    final IFirmwareInfo firmwareInfo;
    final String portName;
    final File firmwareFile;
    final ILogListener log;
    final IFirmwareUpgradeListener listener;
    final IStatusListener status;

    public FirmwareUpgraderImpl(CallaLinView view, BoardInfo board, IFirmwareInfo firmwareInfo, String portName, File firmwareFile,
            ILogListener log, IFirmwareUpgradeListener listener, IStatusListener status) {
        this.view = view;
        this.board = board;
        this.firmwareInfo = firmwareInfo;
        this.portName = portName;
        this.firmwareFile = firmwareFile;
        this.log = log;
        this.listener = listener;
        this.status = status;
    }

    @Override
    public void run() {
        Throwable error = null;
        try {
            byte[] image = getImage();
            checkAlive();
            if (board != null && board.connectionFlags == 1) {
                flashDFU(image);
            } else {
                flashSerial(image);
            }
        } catch (Throwable e) {
            error = e;
        }
        if (!listener.isAlive()) {
            // The dialog was closed by the user's cancel and has logged it.
            logger.info("Firmware upgrade cancelled");
            return;
        }
        listener.onFirmwareUpgradeEnd(error, firmwareInfo);
    }

    void setStatus(String text) {
        logger.info(text);
        status.onStatusChange(text);
    }

    void checkAlive() throws InterruptedException {
        if (!listener.isAlive()) throw new InterruptedException("Cancelled by user!");
    }

    byte[] getImage() throws Exception {
        if (firmwareFile != null) {
            setStatus("Reading " + firmwareFile.getName() + "..");
            if (!firmwareFile.exists()) throw new Exception("File " + firmwareFile + " does not exist");
            return FileUtil.readFirmwareFromFile(firmwareFile, STM32Boot.STM32_FLASH_START_ADDRESS);
        }
        setStatus("Downloading firmware " + firmwareInfo + "..");
        String query = "/firmware/download?id=" + firmwareInfo.getVersionId()
            + VersionCheckerFactory.param("name", Settings.get(DialogRegistrationData.KEY_NAME))
            + VersionCheckerFactory.param("email", Settings.get(DialogRegistrationData.KEY_EMAIL));
        if (board != null) query += "&board=" + board.boardVer + VersionCheckerFactory.param("sn", board.getDeviceId());
        HttpURLConnection conn = VersionCheckerFactory.open(query);
        // The file name tells a .hex image from a .bin one.
        String disposition = conn.getHeaderField("Content-Disposition");
        String ext = disposition != null && disposition.toLowerCase().contains(".hex") ? ".hex" : ".bin";
        int total = conn.getContentLength();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                checkAlive();
                data.write(buf, 0, n);
                if (total > 0) listener.onProgressChange(data.size() * 100 / total);
            }
        } finally {
            in.close();
        }
        log.info("Downloaded " + data.size() + " bytes");
        File tmp = File.createTempFile("firmware", ext);
        try {
            FileUtil.save(tmp.getPath(), data.toByteArray());
            return FileUtil.readFirmwareFromFile(tmp, STM32Boot.STM32_FLASH_START_ADDRESS);
        } finally {
            tmp.delete();
        }
    }

    /**
     * Sends a connected board to its bootloader and closes the program's port. Returns whether the
     * board was connected.
     */
    boolean enterBootloader() throws Exception {
        boolean wasConnected = view.isConnected();
        if (wasConnected) {
            setStatus("Switching the board to its bootloader..");
            SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommandProcessor.CMD_BOOT_MODE));
            Thread.sleep(200);
        }
        if (view.isPortConnected()) view.disconnect();
        if (wasConnected) Thread.sleep(BOOT_WAIT_MS);
        return wasConnected;
    }

    void flashSerial(byte[] image) throws Exception {
        if (portName == null) throw new Exception("No serial port is selected");
        // The bootloader writes whole words, so the image is padded to a multiple of 4 bytes.
        int len = image.length;
        image = Arrays.copyOf(image, (len + 3) / 4 * 4);
        Arrays.fill(image, len, image.length, (byte) 0xFF);

        listener.onFlashStart();
        boolean wasConnected = enterBootloader();
        IDataPort port = new DataPortSerialImpl(portName);
        port.connect();
        try {
            STM32Boot boot = new STM32Boot(port);
            setStatus("Connecting to the bootloader on " + portName + "..");
            boot.init();
            int ver = boot.get_version();
            log.info("Bootloader version " + (ver >> 8) + "." + (ver & 0xF));
            log.info("Chip id 0x" + Integer.toHexString(boot.get_chip_id()));
            setStatus("Erasing flash..");
            // Bootloaders from version 3.0 on erase with the extended command only.
            if (ver >= 0x300) {
                boot.extended_erase_flash();
            } else {
                boot.erase_flash();
            }
            setStatus("Writing " + image.length + " bytes..");
            listener.onProgressChange(0);
            boot.write_flash(image, STM32Boot.STM32_FLASH_START_ADDRESS, listener);
            setStatus("Starting the firmware..");
            boot.go_cmd(STM32Boot.STM32_FLASH_START_ADDRESS);
        } finally {
            port.disconnect();
        }
        if (wasConnected) {
            Thread.sleep(START_WAIT_MS);
            view.connect(portName, true);
        }
    }

    void flashDFU(byte[] image) throws Exception {
        File tmp = File.createTempFile("firmware", ".bin");
        try {
            FileUtil.save(tmp.getPath(), image);
            listener.onFlashStart();
            enterBootloader();
            setStatus("Flashing through USB DFU..");
            Process p = new ProcessBuilder(DFU_UTIL, "-a", "0", "-s",
                String.format("0x%08X:leave", STM32Boot.STM32_FLASH_START_ADDRESS), "-D", tmp.getPath())
                .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = out.readLine()) != null) {
                log.trace(line);
            }
            int code = p.waitFor();
            if (code != 0) throw new Exception(DFU_UTIL + " failed with exit code " + code);
        } finally {
            tmp.delete();
        }
    }
}
