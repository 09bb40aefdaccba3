package sbgc.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sbgc.service.SerialCommand;

/**
 * The board's debug variables. The info reply (253) is [u8 count] and, per variable,
 * [u8 type][u8 name length][name]; types: 0 u8, 1 s8, 2 u16, 3 s16, 4 u32, 5 s32, 6 float.
 * The values reply (254) holds each variable's value in the order of the info, little-endian.
 */
public class DebugVars {
    private static volatile List<DebugVar> vars = null;

    public static boolean hasInfo() {
        return vars != null;
    }

    /** The variable of that name, or null if there is none. */
    public static DebugVar get(String name) {
        for (DebugVar v : getAll()) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** All variables in the board's order; empty without info. */
    public static List<DebugVar> getAll() {
        List<DebugVar> list = vars;
        return list != null ? list : Collections.<DebugVar>emptyList();
    }

    /** Forgets the info, so that no more values are requested. */
    public static void clear() {
        vars = null;
    }

    public static void parseInfo(SerialCommand cmd) throws IOException {
        int count = cmd.readByte();
        List<DebugVar> list = new ArrayList<DebugVar>(count);
        for (int i = 0; i < count; i++) {
            int type = cmd.readByte();
            String name = new String(cmd.readBytes(cmd.readByte()), "US-ASCII");
            list.add(new DebugVar(name, type));
        }
        vars = Collections.unmodifiableList(list);
    }

    public static void parseValues(SerialCommand cmd) throws IOException {
        for (DebugVar v : getAll()) {
            switch (v.type) {
                case 0: v.value = cmd.readByte(); break;
                case 1: v.value = cmd.readByteSigned(); break;
                case 2: v.value = cmd.readWordUnsigned(); break;
                case 3: v.value = cmd.readWordSigned(); break;
                case 4: v.value = cmd.readInt() & 0xFFFFFFFFL; break;
                case 5: v.value = cmd.readInt(); break;
                case 6: v.value = cmd.readFloat(); break;
                default: throw new IOException("Unknown type " + v.type + " of debug variable " + v.name);
            }
        }
    }
}
