package sbgc.ui;

import java.util.ArrayList;

import sbgc.object.BoardInfo;
import sbgc.object.BoardProfile;
import sbgc.object.Sprav;

/**
 * The value lists of the settings tabs: items carry the value the board stores.
 */
public class ParamsUIFactory {

    /** Encoder types: 0x22 has a settable I2C address, 0x2B needs the internal calibration. */
    private static final Object[][] ENCODERS = {
            {0, "Not used"},
            {0x20, "AS5048A (PWM)"},
            {0x21, "AS5048A (SPI)"},
            {0x22, "AM4096 (I2C)"},
            {0x23, "Analog potentiometer"},
            {0x2B, "Internal (calibrated)"},
    };
    /** Encoder types from 0x40 on are read by a CAN_Drv only. */
    private static final Object[][] CAN_DRV_ENCODERS = {
            {0x40, "Hall sensors (CAN_Drv)"},
    };
    /** Inputs that a PWM or analog encoder can be wired to. */
    private static final String[] ENCODER_INPUTS = {"RC_ROLL", "RC_PITCH", "RC_YAW", "FC_ROLL", "FC_PITCH", "AUX1", "AUX2", "AUX3"};
    private static final int CAN_DRV_NUM = 7;

    private static ArrayList<Sprav> list(Object[][] items) {
        ArrayList<Sprav> res = new ArrayList<>();
        for (Object[] it : items) res.add(new Sprav((Integer) it[0], (String) it[1]));
        return res;
    }

    public static ArrayList<Sprav> getEncoderList() {
        return list(ENCODERS);
    }

    public static ArrayList<Sprav> getCANDrvEncoderList() {
        ArrayList<Sprav> res = getEncoderList();
        res.addAll(list(CAN_DRV_ENCODERS));
        return res;
    }

    /** The input of a PWM or analog encoder (types 0x20, 0x23), the same for a CAN_Drv; empty for the others. */
    public static ArrayList<Sprav> getEncoderCfgList(int type, boolean isCanDrv) {
        ArrayList<Sprav> res = new ArrayList<>();
        if (type == 0x20 || type == 0x23) {
            for (int i = 0; i < ENCODER_INPUTS.length; i++) res.add(new Sprav(i, ENCODER_INPUTS[i]));
        }
        return res;
    }

    /** 7-bit I2C addresses. */
    public static ArrayList<Sprav> getAM4096AddressList() {
        ArrayList<Sprav> res = new ArrayList<>();
        for (int addr = 0; addr < 128; addr++) res.add(new Sprav(addr, String.format("0x%02X", addr)));
        return res;
    }

    /** Motor outputs: the board's own three, then the CAN_Drv from index OUTPUT_CAN_DRV_FIRST. */
    public static String[] getOutputList() {
        String[] res = new String[BoardProfile.OUTPUT_CAN_DRV_FIRST + CAN_DRV_NUM];
        res[0] = "Default";
        res[1] = "ROLL output";
        res[2] = "PITCH output";
        res[3] = "YAW output";
        for (int i = 0; i < CAN_DRV_NUM; i++) res[BoardProfile.OUTPUT_CAN_DRV_FIRST + i] = "CAN_DRV #" + (i + 1);
        return res;
    }

    /** Order of the gimbal axes from the camera on; info is null while disconnected. */
    public static ArrayList<Sprav> getOOAList(BoardInfo info) {
        return list(new Object[][] {
                {0, "Camera - PITCH - ROLL - YAW (default)"},
                {1, "Camera - YAW - ROLL - PITCH"},
                {2, "Camera - ROLL - YAW - PITCH"},
        });
    }

    /** External sensor types. */
    public static ArrayList<Sprav> getExtSensTypeList() {
        return list(new Object[][] {
                {0, "Not used"},
                {1, "External IMU"},
                {2, "External magnetometer"},
        });
    }
}
