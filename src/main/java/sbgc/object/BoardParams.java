package sbgc.object;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sbgc.service.SerialCommand;

/**
 * The board's whole parameter set: the global fields, one {@link BoardProfile} per profile and the
 * extra sections. The wire layout of the parameter blocks and the defaults are listed once, in the
 * resource BoardParams.layout, and {@link #walk} goes through it in both directions.
 */
public class BoardParams implements Cloneable {

    public enum LoadedFrom { BOARD, BOARD_INCOMPLETE }

    public static String[] axisName = { "Roll", "Pitch", "Yaw" };

    /** One field of a block, as a line of BoardParams.layout. */
    private static class Item {
        int block;
        boolean inProfile;
        Field field;
        String type;
        int count;
        String def;
    }

    private static final List<Item> LAYOUT = loadLayout();

    private static BoardParams curParams = new BoardParams();

    public LoadedFrom loadedFrom;
    public BoardProfile[] profiles = new BoardProfile[5];
    public int curProfile;
    /** The profile the board holds as current, as last read or written. */
    public int curProfileBoard;
    public AutoPIDCfg2 auto_pid_cfg2;
    public String adj_vars_LUT;
    public Map<String, Integer> CAN_device_id_map;
    public CanDrvSoftParams[] CAN_Drv_soft_params;
    public String[] custom_tunes = { "", "", "" };
    /** Configuration of the adjustable variables (command 43), kept as the board sends it. */
    public int[] adj_vars_cfg = new int[32];

    public int[] motor_heating_factor = new int[3];
    public int[] motor_cooling_factor = new int[3];
    public int[] encoder_offset = new int[3];
    public int[] encoder_fld_offset = new int[3];
    public int[] motor_gear = new int[3];
    /** Encoder limits in degrees; the board holds them in thirds ({@link #encoder_limit_min}). */
    public int[] frame_cam_angle_min = new int[3];
    public int[] frame_cam_angle_max = new int[3];
    public int[] limit_width = new int[3];
    public int[] encoder_gear_ratio = new int[3];
    public int[] encoder_types = new int[3];
    public int[] encoder_cfgs = new int[3];
    public int[] encoder_limit_min = new int[3];
    public int[] encoder_limit_max = new int[3];
    public int parking_cfg;
    public int general_flags1;
    public int general_flags2;
    public int general_flags3;
    /** Sensor axes: 1, 2, 3 for X, Y, Z and -1, -2, -3 for -X, -Y, -Z. */
    public int axisTop;
    public int axisRight;
    public int frameAxisTop;
    public int frameAxisRight;
    public int magAxisTop;
    public int magAxisRight;
    public boolean[] invert = new boolean[3];
    public int[] poles = new int[3];
    public int[] motor_mag_link = new int[3];
    public int[] encoder_mag_link = new int[3];
    public int[] orientation_corr = new int[3];
    public int[] motor_res = new int[3];
    public int gyroDeadband;
    public int i2c_fast;
    public int gyro_calib;
    public int frame_imu_pos;
    public int frame_imu_lpf_freq;
    public int rc_serial_speed;
    public int uart2_speed;
    public int magDeclination;
    public int orderOfAxes;
    public int outer_motor_tilt;
    public int middle_motor_tilt;
    public int current_limit;
    public int overcurrent_protection;
    public int power_on_delay;
    public int power_off_delay;
    public int power_on_limiter;
    public int ext_sens_type;
    public int motor_startup_delay_ms;

    public BoardParams() {
        applyDefaults(this, false);
        limitsToAngles();
        for (int i = 0; i < profiles.length; i++) profiles[i] = new BoardProfile();
    }

    public static BoardParams getCurParams() {
        return curParams;
    }

    public static void setCurParams(BoardParams params) {
        curParams = params;
    }

    /** The current profile of the current parameters, or null. */
    public static BoardProfile getCurProfile() {
        BoardParams p = curParams;
        return p == null ? null : p.profiles[p.curProfile];
    }

    public static String getAxisName(int axis) {
        return axisName[axis];
    }

    /** Sets or clears the bits of mask in value. */
    public static int updateBit(int value, int mask, boolean set) {
        return set ? value | mask : value & ~mask;
    }

    /** Whether the current profile drives this axis through a CAN_Drv. */
    public static boolean isOutputCANDrv(int axis) {
        BoardProfile p = getCurProfile();
        return p != null && p.isOutputCANDrv(axis);
    }

    /** Encoder types from 0x40 on are read only by a CAN_Drv. */
    public static boolean is_encoder_supported_by_main_ctrl(int type) {
        return type < 0x40;
    }

    /** Axis code (1..3 X, Y, Z; -1..-3 -X, -Y, -Z) to combo index 0..5. */
    public static int axisMapToIndex(int code) {
        return code < 0 ? 2 - code : code - 1;
    }

    public static int axisIndexToMap(int idx) {
        return idx < 3 ? idx + 1 : 2 - idx;
    }

    /** Deep copy: each record gets its own arrays. */
    public static CanDrvSoftParams[] copyOf(CanDrvSoftParams[] src) throws Exception {
        if (src == null) return null;
        CanDrvSoftParams[] res = new CanDrvSoftParams[src.length];
        for (int i = 0; i < src.length; i++) {
            if (src[i] == null) continue;
            res[i] = new CanDrvSoftParams();
            for (Field f : CanDrvSoftParams.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) f.set(res[i], f.get(src[i]));
            }
            copyArrays(res[i]);
        }
        return res;
    }

    @Override
    public BoardParams clone() {
        try {
            BoardParams copy = (BoardParams) super.clone();
            copyArrays(copy);
            for (int i = 0; i < profiles.length; i++) {
                if (profiles[i] != null) copy.profiles[i] = (BoardProfile) profiles[i].clone();
            }
            copy.CAN_Drv_soft_params = copyOf(CAN_Drv_soft_params);
            if (CAN_device_id_map != null) copy.CAN_device_id_map = new LinkedHashMap<>(CAN_device_id_map);
            if (auto_pid_cfg2 != null) copy.auto_pid_cfg2 = auto_pid_cfg2.clone();
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a reply to 21, 33, 62 or 104; the cursor is past the profile id byte. */
    public void parse(SerialCommand cmd, int profileId, BoardInfo info) throws Exception {
        walk(cmd, cmd.id, profiles[profileId], false);
        if (cmd.id == 21) curProfileBoard = curProfile;
        if (cmd.id == 62) limitsToAngles();
    }

    private void limitsToAngles() {
        for (int i = 0; i < 3; i++) {
            frame_cam_angle_min[i] = encoder_limit_min[i] * 3;
            frame_cam_angle_max[i] = encoder_limit_max[i] * 3;
        }
    }

    /** Builds 22, 34, 63 or 105: the profile id byte, then the block read with cmdId - 1. */
    public SerialCommand formatWriteCommand(int profileId, int cmdId, BoardInfo info) throws Exception {
        SerialCommand cmd = new SerialCommand(cmdId);
        cmd.writeByte(profileId);
        walk(cmd, cmdId - 1, profiles[profileId], true);
        return cmd;
    }

    public void parseAdjVarsReadCmd(SerialCommand cmd) throws Exception {
        walk(cmd, 43, null, false);
    }

    /** Command 44 writes the block that 43 reads. */
    public SerialCommand formatAdjVarsWriteCmd() throws Exception {
        SerialCommand cmd = new SerialCommand(44);
        walk(cmd, 43, null, true);
        return cmd;
    }

    /** Reads (write = false) or writes the fields of one block, in the layout's order. */
    private void walk(SerialCommand cmd, int block, BoardProfile profile, boolean write) throws Exception {
        for (Item it : LAYOUT) {
            if (it.block != block) continue;
            Object owner = it.inProfile ? profile : this;
            for (int i = 0; i < it.count; i++) {
                if (write) {
                    Object v = it.field.getType().isArray() ? Array.get(it.field.get(owner), i) : it.field.get(owner);
                    writeValue(cmd, it.type, v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Number) v);
                } else {
                    set(it, owner, i, readValue(cmd, it.type));
                }
            }
        }
    }

    private static void writeValue(SerialCommand cmd, String type, Number v) throws IOException {
        switch (type) {
            case "u8": case "s8": cmd.writeByte(v.intValue()); break;
            case "u16": case "s16": cmd.writeWord(v.intValue()); break;
            case "s32": cmd.writeInt(v.intValue()); break;
            default: cmd.writeFloat(v.floatValue());
        }
    }

    private static Number readValue(SerialCommand cmd, String type) throws IOException {
        switch (type) {
            case "u8": return cmd.readByte();
            case "s8": return cmd.readByteSigned();
            case "u16": return cmd.readWordUnsigned();
            case "s16": return cmd.readWordSigned();
            case "s32": return cmd.readInt();
            default: return cmd.readFloat();
        }
    }

    /** Stores n into element i of the item's field (or the field itself), as the field's type. */
    private static void set(Item it, Object owner, int i, Number n) throws IllegalAccessException {
        boolean isArray = it.field.getType().isArray();
        Class<?> t = isArray ? it.field.getType().getComponentType() : it.field.getType();
        Object v = t == boolean.class ? (Object) (n.intValue() != 0) : t == float.class ? (Object) n.floatValue() : (Object) n.intValue();
        if (isArray) Array.set(it.field.get(owner), i, v);
        else it.field.set(owner, v);
    }

    /** Sets the layout's defaults on a BoardParams (inProfile false) or a BoardProfile. */
    static void applyDefaults(Object owner, boolean inProfile) {
        try {
            for (Item it : LAYOUT) {
                if (it.inProfile != inProfile) continue;
                Number n = it.def.contains(".") ? (Number) Float.parseFloat(it.def) : (Number) Integer.decode(it.def);
                for (int i = 0; i < it.count; i++) set(it, owner, i, n);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces every array held in a public field of o by a copy of its own. */
    static void copyArrays(Object o) {
        try {
            for (Field f : o.getClass().getFields()) {
                Object a = f.get(o);
                if (Modifier.isStatic(f.getModifiers()) || a == null || !a.getClass().isArray()) continue;
                Object copy = Array.newInstance(a.getClass().getComponentType(), Array.getLength(a));
                System.arraycopy(a, 0, copy, 0, Array.getLength(a));
                f.set(o, copy);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Item> loadLayout() {
        List<Item> res = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BoardParams.class.getResourceAsStream("BoardParams.layout"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] c = line.trim().split("\\s+");
                if (c.length < 6 || c[0].startsWith("#")) continue;
                Item it = new Item();
                it.block = Integer.parseInt(c[0]);
                it.inProfile = c[1].equals("P");
                it.field = (it.inProfile ? BoardProfile.class : BoardParams.class).getField(c[2]);
                it.type = c[3];
                it.count = Integer.parseInt(c[4]);
                it.def = c[5];
                res.add(it);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the parameter layout", e);
        }
        return res;
    }
}
