/*
 * Holds the automatic PID tuning setup for three axes: per-axis flags, gain, stimulus, frequencies
 * and margin, plus general flags and a startup setting. Values come from three sources.
 * setDefaultValues is used by the constructor and by a version-0 read. loadFromSettings and
 * saveToSettings keep local settings, including the GUI-only fields. write and read exchange a
 * versioned binary block through SerialCommand. Bit helpers decode axis_flags and general_flags,
 * and clone gives a copy whose per-axis tuning arrays are independent.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Arrays;

import sbgc.service.SerialCommand;
import sbgc.utils.Settings;

public class AutoPIDCfg2 implements Cloneable {

	public static final int CUR_VERSION = 1;

	public static final int STARTUP_GAIN_ONLY = 1;
	public static final int STARTUP_ALL_PARAMS = 2;
	
	public static final int CMD_ACTION_START = 1;
	public static final int CMD_ACTION_START_SAVE = 2;
	public static final int CMD_ACTION_SAVE = 3;
	public static final int CMD_ACTION_STOP = 5;
	public static final int CMD_ACTION_READ = 6;
	
	public static final int G_FLAG_KEEP_CURRENT = 1; // start from current values
	public static final int G_FLAG_ALL_PROFILES = 2;
	public static final int G_FLAG_TUNE_GAIN_ONLY = 4;
	public static final int G_FLAG_AUTO_SAVE = 16;
	
	public static final int A_FLAG_ENABLED = 1;
	public static final int A_FLAG_TUNE_LPF = 2; // tune Low-Pass filter
	/**
	 * Bits 2-3 hold a count of 0..3 rather than an on/off flag; a count of 2 is stored as 2 << 2 =
	 * 8.
	 */
	public static final int A_FLAG_TUNE_NOTCH = (4 | 8); // number of Notch filters to tune
	
	public AutoPIDCfg2() {
		setDefaultValues();
	}
	/**
	 * axis_flags is overwritten, so A_FLAG_ENABLED is cleared on every axis. startup_cfg and the
	 * reserved arrays keep their values.
	 */
	public void setDefaultValues() {
		for (int axis = 0; axis <3; axis++) {
			axis_flags[axis] = A_FLAG_TUNE_LPF;
			gain[axis] = 127;
			stimulus[axis] = 100;
			effective_freq[axis] = 20;
			problem_freq[axis] = 50;
			problem_margin[axis] = 5;
		}
		// KEEP_CURRENT | ALL_PROFILES = 3.
		general_flags = G_FLAG_KEEP_CURRENT | G_FLAG_ALL_PROFILES;
		multiple_systems = true;
		allow_gain_variation = false;
		show_response = RESPONSE_GC_NEW | RESPONSE_GC_OLD;
	}
	public int general_flags;
	public int startup_cfg;
	public int axis_flags[] = new int[3];
	public int gain[] = new int[3];
	public int stimulus[] = new int[3];
	public int effective_freq[] = new int[3];
	public int problem_freq[] = new int[3];
	public float problem_margin[] = new float[3]; 			// transferred in 0.1 units
	public int axis_reserved[] = new int[6];
	public int general_reserved[] = new int[22];

	public static final int RESPONSE_GC_NEW = 0x01;
	public static final int RESPONSE_GC_OLD = 0x02;
	public static final int RESPONSE_C_NEW = 0x04;
	public static final int RESPONSE_C_OLD = 0x08;
	
	// GUI-only params (not serialized)
	@XStreamOmitField
	public boolean multiple_systems;
	@XStreamOmitField
	public int show_response;
	@XStreamOmitField
	public boolean allow_gain_variation;

	/**
	 * Current field values are the fallbacks, so defaults or a read should come first. Per-axis
	 * keys look like "auto_pid2." + axis name + ".gain". multiple_systems and allow_gain_variation
	 * fall back to fixed true/false instead. startup_cfg is not loaded.
	 */
	public void loadFromSettings() {
		show_response = Settings.getInt("auto_pid2.show_response", show_response);
		multiple_systems = Settings.is("auto_pid2.multiple_systems", true);
		allow_gain_variation = Settings.is("auto_pid2.allow_gain_variation", false);
		general_flags = Settings.getInt("auto_pid2.flags", general_flags);
		for (int axis = 0; axis < 3; axis++) {
			String a_name = "auto_pid2." + BoardParams.getAxisName(axis) + ".";
			axis_flags[axis] = Settings.getInt(a_name + "flags", axis_flags[axis]);
			gain[axis] = Settings.getInt(a_name + "gain", gain[axis]);
			stimulus[axis] = Settings.getInt(a_name + "stimulus", stimulus[axis]);
			effective_freq[axis] = Settings.getInt(a_name + "effective_freq", effective_freq[axis]);
			problem_freq[axis] = Settings.getInt(a_name + "problem_freq", problem_freq[axis]);
			problem_margin[axis] = Settings.getFloat(a_name + "problem_margin", problem_margin[axis]);
		}
	}
	
	/**
	 * Writes the same keys loadFromSettings reads, then Settings.save() persists them all at once.
	 */
	public void saveToSettings() {
		Settings.set("auto_pid2.show_response", show_response);
		Settings.set("auto_pid2.multiple_systems", multiple_systems);
		Settings.set("auto_pid2.allow_gain_variation", allow_gain_variation);
		Settings.set("auto_pid2.flags", general_flags);
		for (int axis = 0; axis < 3; axis++) {
			String a_name = "auto_pid2." + BoardParams.getAxisName(axis) + ".";
			Settings.set(a_name + "flags", axis_flags[axis]);
			Settings.set(a_name + "gain", gain[axis]);
			Settings.set(a_name + "stimulus", stimulus[axis]);
			Settings.set(a_name + "effective_freq", effective_freq[axis]);
			Settings.set(a_name + "problem_freq", problem_freq[axis]);
			Settings.set(a_name + "problem_margin", problem_margin[axis]);
		}
		Settings.save();
	}

	/**
	 * Leaves exactly one axis enabled. An index outside 0..2 clears the flag on all three.
	 */
	public void enableAxis(int axis) {
		for (int i = 0; i < 3; i++) {
			if (i == axis)
				axis_flags[i] |= A_FLAG_ENABLED;
			else
				axis_flags[i] &= ~A_FLAG_ENABLED;
		}
	}
	
	public boolean isAxisSelected(int axis) { return (axis_flags[axis] & A_FLAG_ENABLED) > 0; }
	
	/**
	 * Gain-only mode always implies starting from current values.
	 */
	public boolean isStartFromCurrent() { return ((general_flags & G_FLAG_KEEP_CURRENT) > 0) || isGainOnly(); }

	/**
	 * Gain-only mode overrides the per-axis LPF flag.
	 */
	public boolean isTuneLPF(int axis) { return ((axis_flags[axis] & A_FLAG_TUNE_LPF) > 0) && !isGainOnly(); }
	/**
	 * Example: flags 0x0B (1|2|8) give (0x0B & 0x0C) >> 2 = 2 notches.
	 */
	public int getNotchTunedNum(int axis) { return (axis_flags[axis] & A_FLAG_TUNE_NOTCH) >> 2; }
	public void setNotchNum(int axis, int num) {
		axis_flags[axis] &= ~A_FLAG_TUNE_NOTCH;
		// The old count is cleared first; num outside 1..3 leaves it at 0, so setNotchNum(axis, 4)
		// turns notch tuning off.
		if ((num > 0) && (num <=3)) axis_flags[axis] |= (num << 2);
	}
	// notchIdx: 0..2
	public boolean isTuneNotch(int axis, int notchIdx) { return notchIdx < getNotchTunedNum(axis); }

	public boolean isAllProfiles() { return (general_flags & G_FLAG_ALL_PROFILES) > 0; }
	public boolean isGainOnly() { return (general_flags & G_FLAG_TUNE_GAIN_ONLY) > 0; }
	public boolean isAutoSave() { return (general_flags & G_FLAG_AUTO_SAVE) > 0; }
	
	/**
	 * The layout must match read field for field. It is: a version byte; then for each axis, six
	 * bytes followed by the axis_reserved entries; then general_flags as a word, startup_cfg, and
	 * the general_reserved entries.
	 */
	public void write(SerialCommand cmd) throws Exception {
		cmd.writeByte(CUR_VERSION);
		for (int axis = 0; axis < 3; axis++) {
			cmd.writeByte(axis_flags[axis]);
			cmd.writeByte(gain[axis]);
			cmd.writeByte(stimulus[axis]);
			cmd.writeByte(effective_freq[axis]);
			cmd.writeByte(problem_freq[axis]);
			// The margin goes out in 0.1 units: 5.0 becomes 50.
			cmd.writeByte(Math.round(problem_margin[axis] * 10));
			cmd.writeByteArr(axis_reserved);
		}
		cmd.writeWord(general_flags);
		cmd.writeByte(startup_cfg);
		cmd.writeByteArr(general_reserved);
	}
	/**
	 * Mirrors write. A version byte of 0 means the block is empty; the rest is not read, and
	 * defaults are applied. Any positive version is parsed with the current layout.
	 */
	public void read(SerialCommand cmd) throws Exception {
		int version = cmd.readByte();
		if (version > 0) {
			for (int axis = 0; axis < 3; axis++) {
				axis_flags[axis] = cmd.readByte();
				gain[axis] = cmd.readByte();
				stimulus[axis] = cmd.readByte();
				effective_freq[axis] = cmd.readByte();
				problem_freq[axis] = cmd.readByte();
				// Undoes the 0.1 scaling: 50 becomes 5.0.
				problem_margin[axis] = cmd.readByte() * 0.1f;
				cmd.readByteArr(axis_reserved);
			}
			general_flags = cmd.readWordUnsigned();
			startup_cfg = cmd.readByte();
			cmd.readByteArr(general_reserved);
		} else { // no version - use default values
			setDefaultValues(); 
		}
	}

	/**
	 * super.clone copies the scalar fields. The six per-axis tuning arrays are then copied, so
	 * editing the copy's gains, flags or margins does not change this object.
	 */
	public AutoPIDCfg2 clone() {
		AutoPIDCfg2 copy = null;
		try {
			copy = (AutoPIDCfg2)super.clone();
			copy.gain = Arrays.copyOf(this.gain, 3);
			copy.axis_flags = Arrays.copyOf(this.axis_flags, 3);
			copy.stimulus = Arrays.copyOf(this.stimulus, 3);
			copy.effective_freq = Arrays.copyOf(this.effective_freq, 3);
			copy.problem_freq = Arrays.copyOf(this.problem_freq, 3);
			copy.problem_margin = Arrays.copyOf(this.problem_margin, 3);
		} catch (Exception e) {}
		return copy;
	}

}
