package sbgc.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Three vertical bars (X, Y, Z) of a sensor reading in the range min..max, drawn from the zero
 * line, with the range labels at the top (max) and bottom (min).
 */
public class SensorBarPanel extends JPanel {
    private static final Color[] BAR_COLORS = { Color.RED, new Color(0, 160, 0), Color.BLUE };

    private final int min, max;
    private final String minLabel, maxLabel;
    private final boolean showValues, showAxisNames;
    private int[] data = new int[3];

    public SensorBarPanel(int min, int max, String minLabel, String maxLabel, boolean showValues, boolean showAxisNames) {
        this.min = min;
        this.max = max;
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
        this.showValues = showValues;
        this.showAxisNames = showAxisNames;
    }

    /** Shows a new reading, one value per bar. */
    public void drawBars(int[] values) {
        data = values.clone();
        repaint();
    }

    private int toY(int val, int h) {
        float k = (Math.max(min, Math.min(max, val)) - min) / (float) (max - min);
        return Math.round((h - 1) * (1 - k));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth(), h = getHeight();
        int zeroY = toY(0, h);
        int barW = w / (data.length * 2 + 1);
        g.setColor(Color.GRAY);
        g.drawLine(0, zeroY, w, zeroY);
        g.drawString(maxLabel, 2, g.getFontMetrics().getAscent());
        g.drawString(minLabel, 2, h - 2);
        for (int i = 0; i < data.length; ++i) {
            int x = barW * (i * 2 + 1);
            int y = toY(data[i], h);
            g.setColor(BAR_COLORS[i % BAR_COLORS.length]);
            g.fillRect(x, Math.min(y, zeroY), barW, Math.abs(zeroY - y) + 1);
            if (showValues)
                g.drawString(Integer.toString(data[i]), x, zeroY - 2);
            if (showAxisNames)
                g.drawString(String.valueOf((char) ('X' + i)), x, h / 2);
        }
    }
}
