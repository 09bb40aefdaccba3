package sbgc.imu_calib;

import sbgc.optimizer.IOptimizedParams;
import sbgc.utils.MathUtils;

/**
 * A sensor calibration whose values an optimizer varies. Each group (scale, bias, orthogonality,
 * alignment) is given a range: its values stay within that distance of the neutral value
 * (scale 1, the others 0), and a group with range 0 is not varied.
 */
public class SensorCalibOptimized extends SensorCalib implements IOptimizedParams {
    private final float[] groupRange;

    public SensorCalibOptimized(SensorType type, float scaleRange, float biasRange, float orthRange, float alignRange) {
        super(type);
        groupRange = new float[] { scaleRange, biasRange, orthRange, alignRange };
    }

    private float[] group(int g) {
        switch (g) {
            case 0: return scale;
            case 1: return bias;
            case 2: return orth_corr;
            default: return align_corr;
        }
    }

    private int paramNum() {
        int n = 0;
        for (float r : groupRange)
            if (r > 0)
                n += 3;
        return n;
    }

    @Override
    public float[] getParams() {
        float[] p = new float[paramNum()];
        int k = 0;
        for (int g = 0; g < 4; ++g)
            if (groupRange[g] > 0)
                for (int i = 0; i < 3; ++i)
                    p[k++] = group(g)[i] - (g == 0 ? 1 : 0);
        return p;
    }

    @Override
    public void setParams(float[] p) {
        int k = 0;
        for (int g = 0; g < 4; ++g)
            if (groupRange[g] > 0)
                for (int i = 0; i < 3; ++i)
                    group(g)[i] = (g == 0 ? 1 : 0) + MathUtils.constrain(p[k++], -groupRange[g], groupRange[g]);
    }

    @Override
    public float[] getParamRanges() {
        float[] r = new float[paramNum()];
        int k = 0;
        for (int g = 0; g < 4; ++g)
            if (groupRange[g] > 0)
                for (int i = 0; i < 3; ++i)
                    r[k++] = groupRange[g];
        return r;
    }
}
