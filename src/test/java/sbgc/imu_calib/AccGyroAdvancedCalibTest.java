package sbgc.imu_calib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import callalin.TestApp;
import sbgc.object.IMUCalib;
import sbgc.utils.MathUtils;

public class AccGyroAdvancedCalibTest {
    private static final float[] ACC_SCALE = { 1.03f, 0.97f, 1.02f }, ACC_BIAS = { -8, 5, 12 }, GYRO_BIAS = { 20, -15, 3 };
    private static final float DT = 0.008f, GYRO_RAW_PER_RAD_S = 32767 / AccGyroAdvancedCalib.SBGC32_GYRO_FULL_RANGE / MathUtils.DEG_TO_RAD;

    /**
     * Still positions of 3.2 s joined by turns of 1 s, in raw sensor axes (the accelerometer's
     * X and Y and the gyroscope's Z point the other way than the board's), with noise.
     */
    private static ExtRefDataSample[] samples(int positions) {
        Random rnd = new Random(2);
        float[] g = { 0, 0, AccGyroAdvancedCalib.SBGC32_ACC_1G };
        List<ExtRefDataSample> list = new ArrayList<>();
        for (int pos = 0; pos < positions; pos++) {
            for (int k = 0; k < (pos < positions - 1 ? 525 : 400); k++) {
                float[] rate = new float[3];
                if (k >= 400) rate[pos % 3] = (70 + 5 * pos) * MathUtils.DEG_TO_RAD * (pos % 2 == 0 ? 1 : -1);
                MathUtils.vector_rotate(g, new float[] { rate[0] * DT, rate[1] * DT, rate[2] * DT });
                float[] acc = { -g[0], -g[1], g[2] }, gyro = { rate[0], rate[1], -rate[2] };
                ExtRefDataSample s = new ExtRefDataSample();
                for (int i = 0; i < 3; i++) {
                    s.ext_data[i] = ACC_SCALE[i] * acc[i] + ACC_BIAS[i] + rnd.nextFloat() * 2 - 1;
                    s.int_data[i] = gyro[i] * GYRO_RAW_PER_RAD_S + GYRO_BIAS[i] + rnd.nextFloat() * 2 - 1;
                }
                s.dt_us = 8000;
                list.add(s);
            }
        }
        return list.toArray(new ExtRefDataSample[0]);
    }

    /**
     * From 13 positions, with exactly the 12 turns needed, the fit finds the accelerometer's scale
     * and offset and the gyroscope's offset (a bad fit asks and times out); 11 turns are too few.
     */
    @Test(timeout = 30000)
    public void fitsKnownOffsetAndScale() throws Exception {
        TestApp.start();
        IMUCalib result = new IMUCalib();
        AccGyroAdvancedCalib calib = new AccGyroAdvancedCalib(null, result, AdvancedCalibBase.CALIB_MODE_ACC_GYRO_MULTIPOINT);
        calib.samples = samples(12);
        try {
            calib.process();
            fail("11 turns accepted");
        } catch (Exception e) {
            assertEquals("Not enought motion positions: 11 of 12", e.getMessage());
        }
        calib.samples = samples(13);
        calib.process();
        for (int i = 0; i < 3; i++) {
            assertEquals(1 / ACC_SCALE[i], result.getAccScale(i), 0.002);
            assertEquals(ACC_BIAS[i], result.getAccBias(i), 1);
            assertEquals(GYRO_BIAS[i], result.getGyroBias(i), 0.1);
            assertEquals(1, result.getGyroScale(i), 0.002);
            assertEquals(0, result.getAccGyroAlignCorrDeg(i), 0.2);
        }
    }

    /** Samples saved to a log file and read back still cover the sphere. */
    @Test
    public void samplesReadFromFileCoverTheSphere() throws Exception {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            ExtRefDataSample s = new ExtRefDataSample();
            s.ext_data[i / 2] = i % 2 == 0 ? 100 : -100;
            csv.append(s.toCSVString()).append('\n');
        }
        ExtRefDataSample[] read = ExtRefDataSample.readFromFile(new BufferedReader(new StringReader(csv.toString())));
        assertTrue(ExtRefDataSample.checkSphereDistribution(read, 50));
    }
}
