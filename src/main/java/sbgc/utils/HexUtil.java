package sbgc.utils;

import sbgc.service.SerialCommand;

public class HexUtil {
    /** Bytes as hex pairs separated by spaces, e.g. "0A FF 10". */
    public static String toHex(byte[] data) {
        return SerialCommand.dumpBytes(data, data.length);
    }
}
