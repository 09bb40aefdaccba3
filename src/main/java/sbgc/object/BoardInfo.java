package sbgc.object;

import java.io.IOException;
import java.util.HexFormat;

import callalin.CallaLinApp;
import sbgc.service.SerialCommand;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Log;

/**
 * Identity and capabilities of the connected board, from the reply to command 86:
 * <pre>
 * u8  board version
 * u16 firmware version (raw, e.g. 2702 = 2.70b2)
 * u8  state flags (bit 0: debug mode)
 * u32 feature bits
 * u8  connection flags
 * u8  number of profiles
 * u8  external IMU model, main and frame (0 = none)
 * </pre>
 * Feature bits: 0x1 yaw encoder, 0x2 external sensor, 0x4 encoders on every axis, 0x8 adjustable
 * variables, 0x10 their LUT file, 0x20 connected CAN modules, 0x40 CAN device id map, 0x80 CAN_Drv
 * parameters, 0x100/0x200 factory calibration of the main/frame IMU, 0x400 custom melodies, 0x800
 * automatic PID tuning, 0x1000/0x2000/0x4000 extended parameters 1/2/3 (commands 33, 62, 104), 0x10000
 * MavLink status, 0x100000 advanced IMU calibration, 0x1000000 external IMU status.
 */
public class BoardInfo {

    private static volatile BoardInfo boardInfo;

    public int boardVer;
    public int connectionFlags;
    /** Hex text of the reply to command 28; null until it arrives. */
    public volatile String deviceId;
    public int[] imu_ext_model = new int[2];
    private int frwVer;
    private int stateFlags;
    private long features;
    private int numProfiles = 5;

    /** An unknown board (for flashing without a connection). */
    public BoardInfo() {
    }

    /** Parses the reply to command 86. */
    public BoardInfo(SerialCommand cmd) throws IOException {
        boardVer = cmd.readByte();
        frwVer = cmd.readWordUnsigned();
        stateFlags = cmd.readByte();
        features = cmd.readInt() & 0xFFFFFFFFL;
        connectionFlags = cmd.readByte();
        numProfiles = cmd.readByte();
        cmd.readByteArr(imu_ext_model);
    }

    public static BoardInfo getBoardInfo() {
        return boardInfo;
    }

    public static void setBoardInfo(BoardInfo info) {
        boardInfo = info;
    }

    /** Fills the device id of the current board from the reply to command 28. */
    public static void parseDeviceId(SerialCommand cmd) throws IOException {
        BoardInfo info = boardInfo;
        if (info == null) return;
        info.deviceId = HexFormat.of().withUpperCase().formatHex(cmd.readBytes(cmd.getBytesAvailable()));
    }

    public static boolean checkMinFirmwareVer(int ver) {
        BoardInfo info = boardInfo;
        return info != null && info.frwVer >= ver;
    }

    public static boolean hasBoardFeature(int mask) {
        BoardInfo info = boardInfo;
        return info != null && (info.features & mask) != 0;
    }

    public static boolean hasYawEncoder() {
        return hasBoardFeature(0x1);
    }

    public static boolean hasEncoders() {
        return hasBoardFeature(0x4) || hasYawEncoder();
    }

    public static boolean hasExtSensor() {
        return hasBoardFeature(0x2);
    }

    public static boolean hasAdjVars() {
        return hasBoardFeature(0x8);
    }

    public static boolean hasAdjVarsLUT() {
        return hasBoardFeature(0x10);
    }

    public static boolean hasConnectedModules() {
        return hasBoardFeature(0x20);
    }

    public static boolean hasCANIdMap() {
        return hasBoardFeature(0x40);
    }

    public static boolean hasCANDrvParams() {
        return hasBoardFeature(0x80);
    }

    public static boolean hasCustomTune() {
        return hasBoardFeature(0x400);
    }

    public static boolean hasAutoPID2() {
        return hasBoardFeature(0x800);
    }

    public static boolean hasExtendedParams() {
        return hasBoardFeature(0x1000);
    }

    public static boolean hasExtendedParams2() {
        return hasBoardFeature(0x2000);
    }

    public static boolean hasExtendedParams3() {
        return hasBoardFeature(0x4000);
    }

    public static int getNumProfiles() {
        BoardInfo info = boardInfo;
        return info != null ? info.numProfiles : 5;
    }

    public static boolean isDebugMode() {
        BoardInfo info = boardInfo;
        return info != null && (info.stateFlags & 1) != 0;
    }

    /** Prints the board info to the Debug tab. */
    public static void showBoardInfo() {
        BoardInfo info = boardInfo;
        debugMessage(info == null ? "Board info: not connected" : "Board info: board version " + info.boardVer
                + ", firmware " + new VersionImpl(info.frwVer) + ", features 0x" + Long.toHexString(info.features)
                + ", state flags 0x" + Integer.toHexString(info.stateFlags) + ", connection flags " + info.connectionFlags
                + ", profiles " + info.numProfiles + ", device id " + info.deviceId);
    }

    /**
     * Prints the reply to command 52: u16 error flags, u8 sub-error code, u16 battery voltage (0.01 V),
     * u32 time since start (ms).
     */
    public static void parseCmdSytemState(SerialCommand cmd) throws Exception {
        int errors = cmd.readWordUnsigned();
        int subError = cmd.readByte();
        int voltage = cmd.readWordUnsigned();
        long uptime = cmd.readInt() & 0xFFFFFFFFL;
        debugMessage(String.format("System state: error flags 0x%04X, sub-error %d (%s), battery %.2f V, uptime %s s",
                errors, subError, ErrorInfo.getSubErrorTitle(subError), voltage / 100f, Log.formatTimeMs(uptime)));
    }

    /**
     * Prints the reply to command 98: u8 number of drivers, then per driver u8 state flags, u16 error
     * flags, s8 temperature (degrees C).
     */
    public static void parseCmdCanDrvState(SerialCommand cmd) throws Exception {
        int n = cmd.readByte();
        StringBuilder sb = new StringBuilder("CAN drivers state:");
        for (int i = 0; i < n; i++) {
            int state = cmd.readByte();
            int errors = cmd.readWordUnsigned();
            int temp = cmd.readByteSigned();
            sb.append(String.format("%n\tCAN_DRV #%d: state 0x%02X, error flags 0x%04X, %d C", i + 1, state, errors, temp));
        }
        debugMessage(sb.toString());
    }

    private static void debugMessage(String msg) {
        if (CallaLinApp.mainView != null) CallaLinApp.mainView.debugMessageSynced(msg);
    }

    public int getFrwVer() {
        return frwVer;
    }

    /** The firmware version on the scale of the firmware list (raw, e.g. 2702). */
    public int getFrwVerShow() {
        return frwVer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** idx 0 main IMU, 1 frame IMU. */
    public boolean isExtIMUStatusSupported(int idx) {
        return imu_ext_model[idx] != 0;
    }

    public String getMainIMUModelInfo(int idx) {
        return imu_ext_model[idx] == 0 ? "internal" : "external, model " + imu_ext_model[idx];
    }
}
