package callalin;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Vertical peak meter: a bar of the current value and a mark at the highest of the last values.
 * The levels split the scale into colour zones (the colour of zone i is colors[i]); the scale
 * ends a third above the last level.
 */
public class PeakMeterPanel extends JPanel {
    private static final Color[] DEFAULT_COLORS = { new Color(0, 160, 0), Color.YELLOW, Color.ORANGE, Color.RED };

    private final float[] levels;
    private final Color[] colors;
    private final int[] history;
    private int historyPos = 0;
    private int value = 0;

    /**
     * @param levels ascending zone limits
     * @param historyLength number of last values the peak mark is taken from
     * @param colors levels.length + 1 zone colours, or null for green, yellow, orange, red
     */
    public PeakMeterPanel(float[] levels, int historyLength, Color[] colors) {
        this.levels = levels;
        this.colors = colors != null ? colors : DEFAULT_COLORS;
        history = new int[historyLength];
    }

    public void addData(int val) {
        value = val;
        history[historyPos] = val;
        historyPos = (historyPos + 1) % history.length;
        repaint();
    }

    private Color colorOf(int val) {
        int zone = 0;
        while (zone < levels.length && val >= levels[zone])
            ++zone;
        return colors[Math.min(zone, colors.length - 1)];
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth(), h = getHeight();
        float scale = h / (levels[levels.length - 1] * 4 / 3);
        int peak = 0;
        for (int v : history)
            peak = Math.max(peak, v);
        int barH = Math.min(h, Math.round(value * scale));
        g.setColor(colorOf(value));
        g.fillRect(2, h - barH, w - 4, barH);
        int peakY = h - 1 - Math.min(h - 1, Math.round(peak * scale));
        g.setColor(colorOf(peak));
        g.fillRect(2, peakY - 1, w - 4, 3);
        g.setColor(Color.GRAY);
        for (float level : levels) {
            int y = h - Math.round(level * scale);
            g.drawLine(0, y, 4, y);
        }
    }
}
