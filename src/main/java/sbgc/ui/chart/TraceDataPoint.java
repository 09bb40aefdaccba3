package sbgc.ui.chart;

/**
 * One drawable segment of a trace: from (time1, value1) to (time2, value2), times in ms.
 */
public class TraceDataPoint {
    public final long time1;
    public final float value1;
    public final long time2;
    public final float value2;

    public TraceDataPoint(long time1, float value1, long time2, float value2) {
        this.time1 = time1;
        this.value1 = value1;
        this.time2 = time2;
        this.value2 = value2;
    }
}
