package sbgc.object;

import sbgc.service.SerialCommand;

/**
 * Soft parameters of one CAN_Drv. Seven records of 128 bytes each form the 896-byte EEPROM
 * block at 0xC80. Values are kept in their stored units (see the fields); the CAN tab scales them
 * for display.
 *
 * Record layout (little-endian): u16 R_stator, f32 Ld_stator, u8 LqLd_ratio, u8 current_PI_ratio,
 * u16 current_PI_Wc, u16 peak_current_soft, u8 over_heat_temp_mcu, u8 over_heat_temp_ext,
 * u8 PWM_freq, u8 encoder_type, s8 encoder_cfg, f32 encoder_gear_ratio, s16 el_field_offset,
 * s16 zero_angle_offset, u8 max_power, u16 max_speed, u16 motor_mag_link, u8 num_poles,
 * u16 speed_P, u16 speed_I, u16 angle_P, u16 angle_I, u8 speed_LPF_freq, u8 angle_LPF_freq,
 * 3 x u8 notch_freq, 3 x u8 notch_width, 3 x s8 notch_gain, u8 heat_model_heating_factor,
 * u8 heat_model_cooling_factor, f32 torque_constant, f32 moment_inertia, u16 over_speed_rpm_lvl,
 * u16 clipping_current_limit, s8 R_calib_temp, u8 flags, then zero bytes up to 128.
 */
public class CanDrvSoftParams {
    private static final int DRV_NUM = 7;
    private static final int RECORD_SIZE = 128;

    /** Hundredths of an Ohm. */
    public int R_stator;
    public float Ld_stator;
    /** log10(Lq/Ld) * 127, 0..255. */
    public int LqLd_ratio;
    public int current_PI_ratio;
    public int current_PI_Wc;
    /** Tenths of an Ampere. */
    public int peak_current_soft;
    public int over_heat_temp_mcu;
    public int over_heat_temp_ext;
    public int PWM_freq;
    public int encoder_type;
    /** Below 0: none. */
    public int encoder_cfg;
    public float encoder_gear_ratio;
    public int el_field_offset;
    public int zero_angle_offset;
    public int max_power;
    public int max_speed;
    /** Hundredths. */
    public int motor_mag_link;
    public int num_poles;
    /** Hundredths. */
    public int speed_P, speed_I, angle_P, angle_I;
    /** Hz / 2. */
    public int speed_LPF_freq, angle_LPF_freq;
    /** Hz / 2. */
    public int[] notch_freq = new int[3];
    public int[] notch_width = new int[3];
    public int[] notch_gain = new int[3];
    public int heat_model_heating_factor;
    public int heat_model_cooling_factor;
    public float torque_constant;
    public float moment_inertia;
    public int over_speed_rpm_lvl;
    /** Tenths of an Ampere. */
    public int clipping_current_limit;
    public int R_calib_temp;
    public int flags;

    public CanDrvSoftParams() {
    }

    private void read(SerialCommand c) throws Exception {
        R_stator = c.readWordUnsigned();
        Ld_stator = c.readFloat();
        LqLd_ratio = c.readByte();
        current_PI_ratio = c.readByte();
        current_PI_Wc = c.readWordUnsigned();
        peak_current_soft = c.readWordUnsigned();
        over_heat_temp_mcu = c.readByte();
        over_heat_temp_ext = c.readByte();
        PWM_freq = c.readByte();
        encoder_type = c.readByte();
        encoder_cfg = c.readByteSigned();
        encoder_gear_ratio = c.readFloat();
        el_field_offset = c.readWordSigned();
        zero_angle_offset = c.readWordSigned();
        max_power = c.readByte();
        max_speed = c.readWordUnsigned();
        motor_mag_link = c.readWordUnsigned();
        num_poles = c.readByte();
        speed_P = c.readWordUnsigned();
        speed_I = c.readWordUnsigned();
        angle_P = c.readWordUnsigned();
        angle_I = c.readWordUnsigned();
        speed_LPF_freq = c.readByte();
        angle_LPF_freq = c.readByte();
        c.readByteArr(notch_freq);
        c.readByteArr(notch_width);
        for (int i = 0; i < 3; i++) notch_gain[i] = c.readByteSigned();
        heat_model_heating_factor = c.readByte();
        heat_model_cooling_factor = c.readByte();
        torque_constant = c.readFloat();
        moment_inertia = c.readFloat();
        over_speed_rpm_lvl = c.readWordUnsigned();
        clipping_current_limit = c.readWordUnsigned();
        R_calib_temp = c.readByteSigned();
        flags = c.readByte();
    }

    private void write(SerialCommand c) throws Exception {
        c.writeWord(R_stator);
        c.writeFloat(Ld_stator);
        c.writeByte(LqLd_ratio);
        c.writeByte(current_PI_ratio);
        c.writeWord(current_PI_Wc);
        c.writeWord(peak_current_soft);
        c.writeByte(over_heat_temp_mcu);
        c.writeByte(over_heat_temp_ext);
        c.writeByte(PWM_freq);
        c.writeByte(encoder_type);
        c.writeByte(encoder_cfg);
        c.writeFloat(encoder_gear_ratio);
        c.writeWord(el_field_offset);
        c.writeWord(zero_angle_offset);
        c.writeByte(max_power);
        c.writeWord(max_speed);
        c.writeWord(motor_mag_link);
        c.writeByte(num_poles);
        c.writeWord(speed_P);
        c.writeWord(speed_I);
        c.writeWord(angle_P);
        c.writeWord(angle_I);
        c.writeByte(speed_LPF_freq);
        c.writeByte(angle_LPF_freq);
        c.writeByteArr(notch_freq);
        c.writeByteArr(notch_width);
        c.writeByteArr(notch_gain);
        c.writeByte(heat_model_heating_factor);
        c.writeByte(heat_model_cooling_factor);
        c.writeFloat(torque_constant);
        c.writeFloat(moment_inertia);
        c.writeWord(over_speed_rpm_lvl);
        c.writeWord(clipping_current_limit);
        c.writeByte(R_calib_temp);
        c.writeByte(flags);
    }

    /** Decodes the 896-byte EEPROM block into seven records. */
    public static CanDrvSoftParams[] parseFromByteArray(byte[] data) throws Exception {
        if (data == null || data.length < DRV_NUM * RECORD_SIZE)
            throw new Exception("CAN_Drv params: " + (data == null ? 0 : data.length) + " bytes, " + DRV_NUM * RECORD_SIZE + " expected");
        CanDrvSoftParams[] res = new CanDrvSoftParams[DRV_NUM];
        for (int i = 0; i < DRV_NUM; i++) {
            byte[] rec = new byte[RECORD_SIZE];
            System.arraycopy(data, i * RECORD_SIZE, rec, 0, RECORD_SIZE);
            res[i] = new CanDrvSoftParams();
            res[i].read(new SerialCommand(0, rec));
        }
        return res;
    }

    /** Encodes the records into the 896-byte EEPROM block; a null record is written as zeros. */
    public static byte[] packToByteArray(CanDrvSoftParams[] params) throws Exception {
        SerialCommand c = new SerialCommand(0, DRV_NUM * RECORD_SIZE);
        for (int i = 0; i < DRV_NUM; i++) {
            int start = c.len;
            if (i < params.length && params[i] != null) params[i].write(c);
            c.writeEmptyArr(RECORD_SIZE - (c.len - start));
        }
        return c.data;
    }

    /** Values used when the block cannot be read. */
    public static CanDrvSoftParams[] getDefaultValues() {
        CanDrvSoftParams[] res = new CanDrvSoftParams[DRV_NUM];
        for (int i = 0; i < DRV_NUM; i++) {
            CanDrvSoftParams p = new CanDrvSoftParams();
            p.PWM_freq = 20;
            p.num_poles = 14;
            p.encoder_cfg = -1;
            p.encoder_gear_ratio = 1.0f;
            p.over_heat_temp_mcu = 80;
            p.over_heat_temp_ext = 80;
            p.notch_width = new int[] { 1, 1, 1 };
            res[i] = p;
        }
        return res;
    }
}
