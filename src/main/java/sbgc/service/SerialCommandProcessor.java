package sbgc.service;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;

import org.apache.log4j.Logger;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import sbgc.object.BoardParams;
import sbgc.object.CANDeviceScanInfo;
import sbgc.object.CanDrvHardParams;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.object.Sprav;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.FileUtil;
import sbgc.utils.Log;

import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * The board protocol over the open data port: frames commands out, parses frames in and hands
 * them to the command listener, and runs the transfers built on commands (parameter write
 * session, profile slots, board files, EEPROM).
 * <p>
 * Frames: version 1 is '>' id size (id + size) % 256, the payload, then the payload's sum % 256;
 * version 2 is '$' with the same header, the payload, then the CRC-16 of header and payload, low
 * byte first.
 * <p>
 * Transfer commands (each answered by a confirmation 67 [id] or an error 255 [id][code]):
 * <ul>
 * <li>120 write session: [u8 1 open / 0 close] → 67</li>
 * <li>121 profile slot: [u8 slot][u8 action] → 67</li>
 * <li>122 read file: [u16 file id][u16 offset] → 122 [u16 file id][u16 offset][u16 file size][data];
 * error code 1 = no such file</li>
 * <li>123 write file: [u16 file id][u16 offset][u16 file size][data] → 67 per chunk; size 0 deletes
 * the file</li>
 * <li>124 read EEPROM: [u16 address][u8 length] → 124 [u16 address][data]</li>
 * <li>125 write EEPROM: [u16 address][data] → 67</li>
 * <li>126 module list: empty → 126 [u8 count] then per module [u8 device id][u8 name length][name]</li>
 * <li>130 module flashing: [u8 device id][u32 offset][u32 image size][data] → 67 per chunk; the
 * board restarts after the last chunk</li>
 * <li>51 boot mode: empty, no reply; the board restarts into its serial bootloader</li>
 * <li>127 CAN device scan: empty → 127 [u8 count] then per device [12 bytes UID][u8 type][u8 id]
 * [u8 flags, bit 0 = id fixed in hardware]</li>
 * <li>128 CAN_Drv hardware parameters read: [u8 driver][u8 source: 0 current, 255 factory defaults]
 * → 128 [u8 driver][18-byte block, see CanDrvHardParams]</li>
 * <li>129 CAN_Drv hardware parameters write: [u8 driver][18-byte block] → 67</li>
 * <li>99 CAN_Drv calibration: [u8 driver][u8 action][18 × 0] → 67 [99][u8 step] (step &gt; 0: waits
 * for action 5) or 255 [99][code]</li>
 * <li>150 device address: [u8 device type, 1 = AM4096 encoder][u32 address] → 67</li>
 * <li>151 encoder LUT calibration: [u8 axes mask, 0 stops] → 67, then 151 [u8 axis][u8 progress]
 * [u16 max error, 0.01 degree]</li>
 * <li>57 run script: [u8 1 start / 0 stop][u8 slot] → 67; error code 1 = empty slot. While it
 * runs, the board sends 58 [u16 script line][u8 error] per step, and 58 [0][0] at its end</li>
 * </ul>
 */
public class SerialCommandProcessor {
    static final Log logger = new Log(Logger.getLogger(SerialCommandProcessor.class.getName()));

    public enum ProtocolVersion {
        AUTO, V1, V2
    }

    public static final int CMD_RESET = 114;
    public static final int CMD_WRITE_PARAMS_SET = 120;
    public static final int CMD_PROFILE_SET = 121;
    public static final int CMD_READ_FILE = 122;
    public static final int CMD_WRITE_FILE = 123;
    public static final int CMD_READ_EEPROM = 124;
    public static final int CMD_WRITE_EEPROM = 125;
    public static final int CMD_MODULE_LIST = 126;
    public static final int CMD_BOOT_MODE = 51;
    public static final int CMD_MODULE_FLASH = 130;
    public static final int CMD_CAN_DRV_CALIBRATE = 99;
    public static final int CMD_CAN_DEVICE_SCAN = 127;
    public static final int CMD_CAN_DRV_HARD_READ = 128;
    public static final int CMD_CAN_DRV_HARD_WRITE = 129;
    public static final int CMD_SET_DEVICE_ADDR = 150;
    public static final int CMD_ENCODERS_CALIB_LUT = 151;
    public static final int CMD_RUN_SCRIPT = 57;
    public static final int CMD_SCRIPT_DEBUG = 58;
    public static final int CMD_CONFIRM = 67;
    public static final int CMD_ERROR = 255;
    public static final int ERR_FILE_NOT_FOUND = 1;
    /** Data bytes per file or EEPROM frame, within the 255-byte payload. */
    static final int CHUNK_SIZE = 192;
    static final long REPLY_TIMEOUT = 3000;
    /** Time the board takes to restart after command 114. */
    static final int RESET_TIME_MS = 3000;

    /** The configured protocol version; AUTO lets the board's answer decide. */
    public static ProtocolVersion protocolVerCfg = ProtocolVersion.AUTO;
    private static volatile ProtocolVersion protocolVerOut = ProtocolVersion.V1;
    private static volatile ProtocolVersion protocolVerIn = null;

    private static volatile IDataPort dataPort;
    private static volatile SerialCommandDispatcher commandListener;
    private static volatile ParamsWriterThread paramsWriter;

    public static ProtocolVersion protocolVerFromInt(int ver) {
        return ver == 1 ? ProtocolVersion.V1 : ver == 2 ? ProtocolVersion.V2 : ProtocolVersion.AUTO;
    }

    public static void setProtocolVerOut(ProtocolVersion ver) {
        protocolVerOut = ver;
    }

    /** After a connect: the configured version, or with AUTO the version the board answered in. */
    public static void applyProtocolVerSettings() {
        if (protocolVerCfg != ProtocolVersion.AUTO) protocolVerOut = protocolVerCfg;
        else if (protocolVerIn != null) protocolVerOut = protocolVerIn;
        logger.info("Protocol version " + protocolVerOut);
    }

    public static void setCommandListener(SerialCommandDispatcher listener) {
        commandListener = listener;
    }

    /** Sends through the port and parses what it receives (called when the port opens). */
    static void startSerialCommunication(IDataPort port) throws Exception {
        protocolVerIn = null;
        if (protocolVerCfg != ProtocolVersion.AUTO) protocolVerOut = protocolVerCfg;
        port.removeEventListener();
        port.addEventListener(new FrameReader(port.getInputStream()));
        dataPort = port;
    }

    public static void stopSerialCommunication() {
        IDataPort port = dataPort;
        dataPort = null;
        if (port != null) port.removeEventListener();
    }

    /** Frames a command for the serial line. */
    public static byte[] frame(SerialCommand cmd, ProtocolVersion ver) throws Exception {
        if (cmd.len > 255) throw new Exception("Command " + cmd.id + ": payload of " + cmd.len + " bytes is too long");
        boolean v1 = ver == ProtocolVersion.V1;
        byte[] buf = new byte[4 + cmd.len + (v1 ? 1 : 2)];
        buf[0] = (byte) (v1 ? '>' : '$');
        buf[1] = (byte) cmd.id;
        buf[2] = (byte) cmd.len;
        buf[3] = (byte) (cmd.id + cmd.len);
        System.arraycopy(cmd.data, 0, buf, 4, cmd.len);
        if (v1) {
            int sum = 0;
            for (int i = 0; i < cmd.len; i++) sum += cmd.data[i];
            buf[buf.length - 1] = (byte) sum;
        } else {
            int crc = FileUtil.crc16_sbgc32(buf, 1, 3 + cmd.len);
            buf[buf.length - 2] = (byte) crc;
            buf[buf.length - 1] = (byte) (crc >> 8);
        }
        return buf;
    }

    /**
     * Collects frames of both versions from received bytes, one byte at a time. Frames with a bad
     * header or payload checksum are dropped.
     */
    static class FrameParser {
        private final byte[] buf = new byte[3 + 255 + 2];
        private int pos;
        private ProtocolVersion ver = null;

        /** Returns the command when this byte completes a good frame, else null. */
        SerialCommand feed(int c) throws Exception {
            if (ver == null) {
                ver = c == '>' ? ProtocolVersion.V1 : c == '$' ? ProtocolVersion.V2 : null;
                pos = 0;
                return null;
            }
            buf[pos++] = (byte) c;
            if (pos == 3 && ((buf[0] + buf[1]) & 0xFF) != (buf[2] & 0xFF)) {
                logger.warn("Bad frame header checksum, dropped");
                ver = null;
                return null;
            }
            int size = buf[1] & 0xFF;
            boolean v1 = ver == ProtocolVersion.V1;
            if (pos < 3 || pos < 3 + size + (v1 ? 1 : 2)) return null;
            ProtocolVersion frameVer = ver;
            ver = null;
            boolean ok;
            if (v1) {
                int sum = 0;
                for (int i = 0; i < size; i++) sum += buf[3 + i];
                ok = (sum & 0xFF) == (buf[3 + size] & 0xFF);
            } else {
                int crc = FileUtil.crc16_sbgc32(buf, 0, 3 + size);
                ok = crc == ((buf[3 + size] & 0xFF) | (buf[4 + size] & 0xFF) << 8);
            }
            if (!ok) {
                logger.warn("Bad checksum in frame of command " + (buf[0] & 0xFF) + ", dropped");
                return null;
            }
            protocolVerIn = frameVer;
            return new SerialCommand(buf[0] & 0xFF, Arrays.copyOfRange(buf, 3, 3 + size));
        }
    }

    /** Reads the port's bytes whenever they arrive and passes complete frames on. */
    static class FrameReader implements SerialPortEventListener {
        final InputStream in;
        final FrameParser parser = new FrameParser();

        FrameReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            try {
                while (in.available() > 0) {
                    int c = in.read();
                    if (c < 0) return;
                    SerialCommand cmd = parser.feed(c);
                    if (cmd != null) processInCmd(cmd);
                }
            } catch (Exception e) {
                logger.stackTrace(e);
            }
        }
    }

    public static void sendCommand(SerialCommand cmd) {
        IDataPort port = dataPort;
        if (port == null) {
            logger.warn("Command " + cmd.toHeaderString() + " not sent: the port is not open");
            return;
        }
        if (CallaLinApp.serialDebug) logger.debug("OUT " + protocolVerOut + " " + cmd);
        CallaLinView view = CallaLinApp.mainView;
        if (view != null && view.panelDebug.canShowCommands()) view.debugMessageSynced("OUT " + cmd);
        try {
            synchronized (port) {
                port.sendCmd(cmd, protocolVerOut);
            }
        } catch (Exception e) {
            logger.error("Failed to send command " + cmd.toHeaderString() + ": " + e);
        }
    }

    /** Takes one incoming command: write confirmations go to the running writer, all to the listener. */
    public static void processInCmd(SerialCommand cmd) {
        if (CallaLinApp.serialDebug) logger.debug("IN " + cmd);
        ParamsWriterThread writer = paramsWriter;
        if (cmd.id == CMD_CONFIRM && cmd.len > 0 && writer != null) {
            writer.onWriteCmdConfirmation(cmd.data[0] & 0xFF, cmd);
        }
        SerialCommandDispatcher listener = commandListener;
        if (listener != null) listener.onCommandReceived(cmd);
    }

    /** Starts reading parameters; the selector is described in ParamsReaderThread. */
    public static void readAllParams(int profileId) {
        new ParamsReaderThread(profileId, logger).start();
    }

    public static ParamsWriterThread writeAllParams(BoardParams params, int profileId, IProgressListener listener) {
        ParamsWriterThread writer = new ParamsWriterThread(params, profileId, logger, listener);
        paramsWriter = writer;
        writer.start();
        return writer;
    }

    /**
     * Sends the command and waits for its reply. An error reply throws, as FileNotFoundException
     * for a missing file.
     */
    private static SerialCommand request(SerialCommand cmd, String what) throws Exception {
        return request(cmd, what, null);
    }

    /** As request(cmd, what), showing progress to the listener, which may abort the wait. */
    private static SerialCommand request(SerialCommand cmd, String what, IProgressListener listener) throws Exception {
        SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, REPLY_TIMEOUT, listener);
        if (resp == null) throw new Exception("No response from the board: " + what);
        if (resp.getId() == CMD_ERROR) {
            resp.skipBytes(1);
            int code = resp.getBytesAvailable() > 0 ? resp.readByte() : 0;
            if (code == ERR_FILE_NOT_FOUND) throw new FileNotFoundException(what + ": no such file");
            throw new Exception(what + ": " + ErrorInfo.getSubErrorTitle(code));
        }
        return resp;
    }

    private static void requestConfirm(SerialCommand cmd, String what) throws Exception {
        if (request(cmd, what).getId() != CMD_CONFIRM) throw new Exception(what + ": not confirmed");
    }

    private static void progress(IProgressListener listener, int done, int total) throws InterruptedException {
        if (listener != null && total > 0 && !listener.onProgressChange(done * 100 / total)) {
            throw new InterruptedException("Interrupted by user!");
        }
    }

    /** Opens (true) or closes (false) a parameter write session; returns an error text or null. */
    public static String sendCmdWriteParamsSet(boolean start) {
        try {
            SerialCommand cmd = new SerialCommand(CMD_WRITE_PARAMS_SET, 1);
            cmd.writeByte(start ? 1 : 0);
            requestConfirm(cmd, start ? "Opening the parameter write" : "Closing the parameter write");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** Runs an action on a profile slot of the board (1 saves the current profile into it). */
    public static void sendCmdProfileSet(int slot, int action, IProgressListener listener) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_PROFILE_SET, 2);
        cmd.writeByte(slot);
        cmd.writeByte(action);
        requestConfirm(cmd, "Profile slot " + slot + ", action " + action);
    }

    /** Waits while the board restarts, then connects again. */
    public static void waitForReset(IProgressListener listener) throws Exception {
        for (int t = 0; t < RESET_TIME_MS; t += 100) {
            progress(listener, t, RESET_TIME_MS);
            Thread.sleep(100);
        }
        ConnectThread.reconnect(0);
    }

    public static byte[] readFile(int fileId, IProgressListener listener) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int size;
        do {
            SerialCommand cmd = new SerialCommand(CMD_READ_FILE, 4);
            cmd.writeWord(fileId);
            cmd.writeWord(data.size());
            SerialCommand resp = request(cmd, "Reading file " + fileId);
            if (resp.getId() != CMD_READ_FILE || resp.readWordUnsigned() != fileId || resp.readWordUnsigned() != data.size()) {
                throw new Exception("Reading file " + fileId + ": unexpected reply " + resp.toHeaderString());
            }
            size = resp.readWordUnsigned();
            int n = resp.getBytesAvailable();
            if (n == 0 && data.size() < size) throw new Exception("Reading file " + fileId + ": empty chunk");
            data.write(resp.readBytes(n), 0, n);
            progress(listener, data.size(), size);
        } while (data.size() < size);
        return data.toByteArray();
    }

    /** Writes a board file; null or empty data deletes it. */
    public static void writeFile(int fileId, byte[] data, IProgressListener listener) throws Exception {
        int size = data == null ? 0 : data.length;
        int pos = 0;
        do {
            int n = Math.min(CHUNK_SIZE, size - pos);
            SerialCommand cmd = new SerialCommand(CMD_WRITE_FILE, 6 + n);
            cmd.writeWord(fileId);
            cmd.writeWord(pos);
            cmd.writeWord(size);
            if (n > 0) cmd.write(data, pos, n);
            requestConfirm(cmd, "Writing file " + fileId);
            pos += n;
            progress(listener, pos, size);
        } while (pos < size);
    }

    public static byte[] readEEPROM(int addr, int len, IProgressListener listener) throws Exception {
        byte[] data = new byte[len];
        for (int pos = 0; pos < len; ) {
            int n = Math.min(CHUNK_SIZE, len - pos);
            SerialCommand cmd = new SerialCommand(CMD_READ_EEPROM, 3);
            cmd.writeWord(addr + pos);
            cmd.writeByte(n);
            SerialCommand resp = request(cmd, "Reading EEPROM at " + (addr + pos));
            if (resp.getId() != CMD_READ_EEPROM || resp.readWordUnsigned() != addr + pos || resp.getBytesAvailable() != n) {
                throw new Exception("Reading EEPROM at " + (addr + pos) + ": unexpected reply " + resp.toHeaderString());
            }
            resp.read(data, pos, n);
            pos += n;
            progress(listener, pos, len);
        }
        return data;
    }

    public static void writeEEPROM(int addr, byte[] data, IProgressListener listener) throws Exception {
        for (int pos = 0; pos < data.length; ) {
            int n = Math.min(CHUNK_SIZE, data.length - pos);
            SerialCommand cmd = new SerialCommand(CMD_WRITE_EEPROM, 2 + n);
            cmd.writeWord(addr + pos);
            cmd.write(data, pos, n);
            requestConfirm(cmd, "Writing EEPROM at " + (addr + pos));
            pos += n;
            progress(listener, pos, data.length);
        }
    }

    /** Asks the board for its debug-variable info (253) and stores it in DebugVars. */
    public static void requestDebugVarsInfo() {
        try {
            SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(253, 0), REPLY_TIMEOUT);
            if (resp != null) {
                DebugVars.parseInfo(resp);
            } else {
                logger.warn("No response on the debug variables info request");
            }
        } catch (Exception e) {
            logger.error("Failed to read the debug variables info: " + e);
        }
    }

    /** The modules connected to the board, or null when there are none. */
    public static ArrayList<Sprav> requestModuleList() throws Exception {
        SerialCommand resp = request(new SerialCommand(CMD_MODULE_LIST, 0), "Module list");
        if (resp.getId() != CMD_MODULE_LIST) throw new Exception("Module list: unexpected reply " + resp.toHeaderString());
        int count = resp.readByte();
        if (count == 0) return null;
        ArrayList<Sprav> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = resp.readByte();
            list.add(new Sprav(id, new String(resp.readBytes(resp.readByte()), "UTF-8")));
        }
        return list;
    }

    /** Sends a module image in chunks; the board restarts after the last one. */
    public static void flashModuleFirmware(byte[] data, int deviceId, IProgressListener listener) throws Exception {
        int pos = 0;
        do {
            int n = Math.min(CHUNK_SIZE, data.length - pos);
            SerialCommand cmd = new SerialCommand(CMD_MODULE_FLASH, 9 + n);
            cmd.writeByte(deviceId);
            cmd.writeInt(pos);
            cmd.writeInt(data.length);
            cmd.write(data, pos, n);
            requestConfirm(cmd, "Flashing module " + deviceId);
            pos += n;
            progress(listener, pos, data.length);
        } while (pos < data.length);
    }

    /** Scans the CAN bus; the devices found by UID (24 hex digits), empty when there are none. */
    public static HashMap<String, CANDeviceScanInfo> sendCmdCanDrvDeviceScan(IProgressListener listener) throws Exception {
        SerialCommand resp = request(new SerialCommand(CMD_CAN_DEVICE_SCAN, 0), "CAN device scan", listener);
        if (resp.getId() != CMD_CAN_DEVICE_SCAN) throw new Exception("CAN device scan: unexpected reply " + resp.toHeaderString());
        HashMap<String, CANDeviceScanInfo> res = new HashMap<>();
        int count = resp.readByte();
        for (int i = 0; i < count; i++) {
            String uid = HexFormat.of().withUpperCase().formatHex(resp.readBytes(12));
            CANDeviceScanInfo d = new CANDeviceScanInfo();
            d.type = resp.readByte();
            d.id = resp.readByte();
            d.hard_assign = (resp.readByte() & 1) != 0;
            res.put(uid, d);
        }
        return res;
    }

    /** Reads the hardware parameters of a CAN_Drv: source 0 the current ones, 255 the factory defaults. */
    public static CanDrvHardParams readCanDrvHardParams(int drv, int source, IProgressListener listener) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_CAN_DRV_HARD_READ, 2);
        cmd.writeByte(drv);
        cmd.writeByte(source);
        String what = "Reading CAN_Drv#" + (drv + 1) + " hardware parameters";
        SerialCommand resp = request(cmd, what, listener);
        if (resp.getId() != CMD_CAN_DRV_HARD_READ || resp.readByte() != drv) throw new Exception(what + ": unexpected reply " + resp.toHeaderString());
        CanDrvHardParams p = new CanDrvHardParams();
        p.parse(resp);
        return p;
    }

    /** Writes the hardware parameters of a CAN_Drv; throws when the board does not confirm. */
    public static void writeCanDrvHardParams(int drv, CanDrvHardParams p, IProgressListener listener) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_CAN_DRV_HARD_WRITE, 19);
        cmd.writeByte(drv);
        p.pack(cmd);
        String what = "Writing CAN_Drv#" + (drv + 1) + " hardware parameters";
        if (request(cmd, what, listener).getId() != CMD_CONFIRM) throw new Exception(what + ": not confirmed");
    }

    /** Builds a CAN_Drv calibration command: actions 1 R/L, 2 field offset, 3 zero offset, 5 next step, 0 abort. */
    public static SerialCommand createCmdCanDrvCalibrate(int drv, int action) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_CAN_DRV_CALIBRATE, 20);
        cmd.writeByte(drv);
        cmd.writeByte(action);
        cmd.writeEmptyArr(18);
        return cmd;
    }

    /**
     * Gives a device on the board's bus a new address. Returns whether the board confirmed; an
     * error reply throws.
     */
    public static boolean sendCmdSetSetDeviceAddr(int deviceType, long addr, IProgressListener listener) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_SET_DEVICE_ADDR, 5);
        cmd.writeByte(deviceType);
        cmd.writeInt((int) addr);
        SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, REPLY_TIMEOUT, listener);
        if (resp != null && resp.getId() == CMD_ERROR) {
            resp.skipBytes(1);
            throw new Exception("CMD_SET_DEVICE_ADDR: " + ErrorInfo.getSubErrorTitle(resp.getBytesAvailable() > 0 ? resp.readByte() : 0));
        }
        return resp != null && resp.getId() == CMD_CONFIRM;
    }

    /** Starts the encoder LUT calibration of the axes in the mask (bit 0 roll, 1 pitch, 2 yaw), or stops it with 0. */
    public static void sendCmdEncodersCalibLUT(int axes) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_ENCODERS_CALIB_LUT, 1);
        cmd.writeByte(axes);
        sendCommand(cmd);
    }

    /** Starts (true) or stops (false) the script stored in a slot (board file 1536 + slot). */
    public static void sendCmdRunScript(boolean start, int slot) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_RUN_SCRIPT, 2);
        cmd.writeByte(start ? 1 : 0);
        cmd.writeByte(slot);
        requestConfirm(cmd, (start ? "Starting" : "Stopping") + " script " + (slot + 1));
    }

    /**
     * Extended accelerometer (65) or gyroscope (103) calibration: {@code [u8 IMU (1 main, 2 frame)][u8 action][10 × 0]}.
     * Actions: 1 calibrate, 2 reset, 3 temperature calibration, 4/5 temperature compensation on/off,
     * 6 restore factory calibration, 7 save as factory calibration. With waitConfirm, true only when
     * the board confirms; otherwise true once sent.
     */
    public static boolean sendCalibExtended(int cmdId, int sensorType, int action, boolean waitConfirm) {
        try {
            SerialCommand cmd = new SerialCommand(cmdId, 12);
            cmd.writeByte(sensorType);
            cmd.writeByte(action);
            cmd.writeEmptyArr(10);
            if (!waitConfirm) {
                sendCommand(cmd);
                return true;
            }
            return CommandResponseListener.sendCommandAndWaitConfirm(cmd, REPLY_TIMEOUT);
        } catch (Exception e) {
            logger.error("Calibration command " + cmdId + ", action " + action + " failed: " + e);
            return false;
        }
    }
}
