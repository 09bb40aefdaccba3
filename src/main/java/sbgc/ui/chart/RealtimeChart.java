/*
 * Draws twelve traces, built from every group over every axis, so a trace's index is group*3 +
 * axis, the layout update() relies on. update() appends the newest RealtimeData frame to the
 * traces and repaints the plot. paintTraces copies each shown trace's segments under that trace's
 * lock, finds the largest absolute value and draws the segments right-aligned to the newest
 * frame's time. start() and setTimeWindow change the lower time bound used in painting. The fields
 * read during painting are volatile.
 */
package sbgc.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import sbgc.object.RealtimeData;

/**
 * The realtime chart of the monitoring tab: one JRealTrace per value, drawn over a time window
 * that ends at the newest frame, scaled to the largest value shown. A check box per trace shows
 * or hides it.
 */
public class RealtimeChart extends JPanel {
    /**
     * The order of these arrays fixes the trace indexes: 0-2 are ANGLE, 3-5 GYRO, 6-8 ACC and 9-11
     * POWER.
     */
    private static final String[] AXES = { "ROLL", "PITCH", "YAW" };
    private static final String[] GROUPS = { "ANGLE", "GYRO", "ACC", "POWER" };

    private final List<JRealTrace> traces = new ArrayList<JRealTrace>();
    private final JPanel plot;
    /**
     * The last frame added, compared by identity, so that a frame seen twice is not appended
     * twice. Its time is also the right edge of the plot.
     */
    private volatile RealtimeData lastData = null;
    private volatile long startTime = 0;
    /**
     * DEFAULT_BUF_SIZE seconds, the value the monitoring tab's formula gives at 1 frame per
     * second.
     */
    private volatile int timeWindowMs = JRealTrace.DEFAULT_BUF_SIZE * 1000;

    public RealtimeChart() {
        super(new BorderLayout());
        JPanel legend = new JPanel(new GridLayout(0, 1));
        for (String group : GROUPS) {
            for (String axis : AXES) {
                // Only the angles are shown at first: the raw sensor values are far larger.
                final JRealTrace trace = new JRealTrace(group + "[" + axis + "]", group.equals("ANGLE"));
                traces.add(trace);
                final JCheckBox box = new JCheckBox(trace.getName(), trace.isEnabled());
                box.setForeground(trace.getColor());
                box.addActionListener(e -> {
                    trace.setEnabled(box.isSelected());
                    repaint();
                });
                legend.add(box);
            }
        }
        plot = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintTraces((Graphics2D) g, getWidth(), getHeight());
            }
        };
        plot.setBackground(Color.WHITE);
        plot.setPreferredSize(new Dimension(600, 250));
        add(plot, BorderLayout.CENTER);
        add(legend, BorderLayout.EAST);
    }

    /** Starts a new run: samples taken before now are no longer drawn. */
    public void start() {
        startTime = System.currentTimeMillis();
        repaint();
    }

    /** Adds the latest frame to the traces, if it is new, and repaints. */
    public void update() {
        RealtimeData d = RealtimeData.getRealtimeData();
        if (d != null && d != lastData) {
            lastData = d;
            for (int i = 0; i < 3; i++) {
                traces.get(i).addData(d.angle[i], d.time);
                traces.get(3 + i).addData(d.gyro[i], d.time);
                traces.get(6 + i).addData(d.acc[i], d.time);
                traces.get(9 + i).addData(d.power[i], d.time);
            }
        }
        // Repaints even when no new frame arrived, for example after start() or a window change.
        plot.repaint();
    }

    /** The span of time shown, in ms. */
    public void setTimeWindow(int ms) {
        timeWindowMs = ms;
        repaint();
    }

    private void paintTraces(Graphics2D g, int w, int h) {
        RealtimeData d = lastData;
        g.setColor(Color.LIGHT_GRAY);
        g.drawLine(0, h / 2, w, h / 2);
        if (d == null) {
            return;
        }
        long endTime = d.time;
        // Takes the later of the run's start and the window start. With an end of 20000, a window
        // of 10000 and a start of 15000, only segments from 15000 on are drawn.
        long fromTime = Math.max(startTime, endTime - timeWindowMs);
        List<List<TraceDataPoint>> shown = new ArrayList<List<TraceDataPoint>>();
        // Starts at 1, so the vertical scale never divides by zero and small values are not
        // stretched past ±1.
        float max = 1;
        for (JRealTrace trace : traces) {
            List<TraceDataPoint> points = new ArrayList<TraceDataPoint>();
            if (trace.isEnabled()) {
                // Holds the trace's monitor while iterating it, and copies the segments out so
                // that drawing happens without the lock.
                synchronized (trace) {
                    for (TraceDataPoint p : trace) {
                        // Stops at the first segment that starts before fromTime, so no segment
                        // yielded after it is drawn.
                        if (p.time1 < fromTime) {
                            break;
                        }
                        points.add(p);
                        max = Math.max(max, Math.max(Math.abs(p.value1), Math.abs(p.value2)));
                    }
                }
            }
            // A disabled trace still adds an empty list, so that index i lines up with
            // traces.get(i) below.
            shown.add(points);
        }
        g.setColor(Color.GRAY);
        g.drawString(String.format("\u00b1%.1f", max), 5, 15);
        // Half the height minus a 5 px margin, spread over ±max. With h = 250, a value of max sits
        // 120 px from the midline.
        float yScale = (h / 2 - 5) / max;
        // Pixels per millisecond. For example, 600 px over a 10000 ms window gives 0.06.
        float xScale = (float) w / timeWindowMs;
        for (int i = 0; i < traces.size(); i++) {
            g.setColor(traces.get(i).getColor());
            g.setStroke(traces.get(i).getStroke());
            for (TraceDataPoint p : shown.get(i)) {
                // x is the right edge minus the segment's age times xScale, so the newest frame
                // touches the right edge. Positive values rise above the midline.
                g.drawLine(w - (int) ((endTime - p.time1) * xScale), h / 2 - (int) (p.value1 * yScale),
                        w - (int) ((endTime - p.time2) * xScale), h / 2 - (int) (p.value2 * yScale));
            }
        }
    }
}
