package sbgc.utils;

public class HexUtil {
    /** Bytes as hex pairs separated by spaces, e.g. "0A FF 10". */
    public static String toHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) buf.append(' ');
            buf.append(String.format("%02X", data[i] & 0xFF));
        }
        return buf.toString();
    }
}
