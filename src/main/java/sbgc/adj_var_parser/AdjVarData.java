package sbgc.adj_var_parser;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The adjustable-variables LUT (board file 1280): for each source signal, the variables it drives,
 * each through a table of points (signal value, variable value).
 * <p>
 * Binary form, little-endian: {@code u8} number of sources; per source {@code u16} signal id and
 * {@code u8} number of variables; per variable {@code u8} variable id, {@code u8} number of
 * points and, per point, {@code s16} signal value and {@code s16} variable value.
 */
public class AdjVarData {

    /** One source signal and the variables it drives. */
    public static class Source {
        public int signal_id;
        public List<Var> vars = new ArrayList<Var>();
    }

    /** One variable driven by a source: points sorted by the signal value. */
    public static class Var {
        public int var_id;
        public int[] in;
        public int[] out;
    }

    public List<Source> sources = new ArrayList<Source>();

    public static AdjVarData fromByteArray(byte[] bytes) throws Exception {
        AdjVarData data = new AdjVarData();
        if (bytes == null || bytes.length == 0) {
            return data;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try {
            int srcNum = buf.get() & 0xFF;
            for (int s = 0; s < srcNum; s++) {
                Source src = new Source();
                src.signal_id = buf.getShort() & 0xFFFF;
                int varNum = buf.get() & 0xFF;
                for (int v = 0; v < varNum; v++) {
                    Var var = new Var();
                    var.var_id = buf.get() & 0xFF;
                    int n = buf.get() & 0xFF;
                    var.in = new int[n];
                    var.out = new int[n];
                    for (int i = 0; i < n; i++) {
                        var.in[i] = buf.getShort();
                        var.out[i] = buf.getShort();
                    }
                    src.vars.add(var);
                }
                data.sources.add(src);
            }
        } catch (BufferUnderflowException e) {
            throw new Exception("Adj.vars LUT is truncated");
        }
        return data;
    }

    public byte[] toByteArray() throws Exception {
        int size = 1;
        for (Source src : sources) {
            size += 3;
            for (Var var : src.vars) {
                size += 2 + var.in.length * 4;
            }
        }
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) sources.size());
        for (Source src : sources) {
            buf.putShort((short) src.signal_id);
            buf.put((byte) src.vars.size());
            for (Var var : src.vars) {
                buf.put((byte) var.var_id);
                buf.put((byte) var.in.length);
                for (int i = 0; i < var.in.length; i++) {
                    buf.putShort((short) var.in[i]);
                    buf.putShort((short) var.out[i]);
                }
            }
        }
        return buf.array();
    }
}
