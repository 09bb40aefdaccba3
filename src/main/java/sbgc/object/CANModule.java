package sbgc.object;

import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import sbgc.service.SerialCommand;

/**
 * Codec of the CAN device-id map (board file 1793): device UID (12 bytes, shown as 24 hex
 * digits) to the id assigned to that device.
 * Layout: u8 count, then per device 12 bytes UID and u8 id.
 */
public class CANModule {
    private static final int UID_SIZE = 12;

    public static Map<String, Integer> deviceIdMapFromByteArray(byte[] data) throws Exception {
        Map<String, Integer> map = new LinkedHashMap<>();
        SerialCommand c = new SerialCommand(0, data);
        int count = c.readByte();
        for (int i = 0; i < count; i++) {
            String uid = HexFormat.of().withUpperCase().formatHex(c.readBytes(UID_SIZE));
            map.put(uid, c.readByte());
        }
        return map;
    }

    public static byte[] deviceIdMapToByteArray(Map<String, Integer> map) throws Exception {
        SerialCommand c = new SerialCommand(0, 1 + map.size() * (UID_SIZE + 1));
        c.writeByte(map.size());
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            byte[] uid = HexFormat.of().parseHex(e.getKey());
            if (uid.length != UID_SIZE) throw new Exception("Wrong CAN device UID: " + e.getKey());
            c.write(uid, 0, UID_SIZE);
            c.writeByte(e.getValue());
        }
        return c.data;
    }
}
