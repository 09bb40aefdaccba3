package sbgc.object;

import sbgc.service.SerialCommand;

/**
 * Hardware parameters of one CAN_Drv, read and written with their own commands (see
 * SerialCommandProcessor). Values are kept in their stored units.
 * Layout (little-endian): u8 out_type, u8 op_amp_type, u16 op_amp_gain, u16 R_shunt, u16 R_offset,
 * u16 dead_time, u16 ADC_rise_delay, u8 ADC_sampling_time, u16 bat_voltage_ADC_ratio,
 * u8 max_PWM_duty, u16 peak_current.
 */
public class CanDrvHardParams {
    /** Bits 0..2 output type, bit 3 low side polarity, bit 4 high side polarity. */
    public int out_type;
    public int op_amp_type;
    /** Hundredths. */
    public int op_amp_gain;
    /** Hundredths. */
    public int R_shunt;
    /** Hundredths. */
    public int R_offset;
    public int dead_time;
    public int ADC_rise_delay;
    public int ADC_sampling_time;
    /** Ratio * 65535. */
    public int bat_voltage_ADC_ratio;
    /** Tenths of a percent above 74.5 %. */
    public int max_PWM_duty;
    /** Tenths of an Ampere. */
    public int peak_current;

    public CanDrvHardParams() {
    }

    public void parse(SerialCommand c) throws Exception {
        out_type = c.readByte();
        op_amp_type = c.readByte();
        op_amp_gain = c.readWordUnsigned();
        R_shunt = c.readWordUnsigned();
        R_offset = c.readWordUnsigned();
        dead_time = c.readWordUnsigned();
        ADC_rise_delay = c.readWordUnsigned();
        ADC_sampling_time = c.readByte();
        bat_voltage_ADC_ratio = c.readWordUnsigned();
        max_PWM_duty = c.readByte();
        peak_current = c.readWordUnsigned();
    }

    public void pack(SerialCommand c) throws Exception {
        c.writeByte(out_type);
        c.writeByte(op_amp_type);
        c.writeWord(op_amp_gain);
        c.writeWord(R_shunt);
        c.writeWord(R_offset);
        c.writeWord(dead_time);
        c.writeWord(ADC_rise_delay);
        c.writeByte(ADC_sampling_time);
        c.writeWord(bat_voltage_ADC_ratio);
        c.writeByte(max_PWM_duty);
        c.writeWord(peak_current);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CanDrvHardParams)) return false;
        CanDrvHardParams p = (CanDrvHardParams) o;
        return out_type == p.out_type && op_amp_type == p.op_amp_type && op_amp_gain == p.op_amp_gain
                && R_shunt == p.R_shunt && R_offset == p.R_offset && dead_time == p.dead_time
                && ADC_rise_delay == p.ADC_rise_delay && ADC_sampling_time == p.ADC_sampling_time
                && bat_voltage_ADC_ratio == p.bat_voltage_ADC_ratio && max_PWM_duty == p.max_PWM_duty
                && peak_current == p.peak_current;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(out_type, op_amp_type, op_amp_gain, R_shunt, R_offset, dead_time,
                ADC_rise_delay, ADC_sampling_time, bat_voltage_ADC_ratio, max_PWM_duty, peak_current);
    }
}
