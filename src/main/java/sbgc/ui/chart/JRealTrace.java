/*
 * Keeps a fixed-size ring buffer of float samples and their timestamps for one chart line,
 * together with its name, hint, color and stroke. addData writes at the slot after curPos, so
 * curPos always names the newest sample. displayLastData moves its own cursor forward to hand out
 * each new segment once, while iterator walks backward from the newest sample. Both return
 * TraceDataPoint pairs of adjacent slots, older first. Writing, resizing and cursor moves share
 * the instance lock.
 */
package sbgc.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;

public class JRealTrace implements Iterable<TraceDataPoint>  {
    /**
     * Shared by all traces and advanced by every getNextColor call, so with 34 entries the 35th
     * color taken repeats the first.
     */
    private static int colorCnt = 0;

    private Color color = null;
    private Stroke stroke = null;
    private float[] data;
    private long[] timeStamp;
    /**
     * Starts at 0, so the first addData writes slot 1 and slot 0 stays zero until the buffer
     * wraps.
     */
    protected int curPos = 0;
    private String name;
    private String hint;
    private boolean enabled = true;
    /**
     * Trails curPos until displayLastData catches up.
     */
    private int lastDisplayedPos = 0;

    public int id = 0;
    
    public static final int DEFAULT_BUF_SIZE = 100;
        
    public static final Color[] DEFAULT_COLORS = {
            new Color( 77,  77,  77),
            new Color(247, 148,  32),
            new Color(236,  27,  59),
            new Color( 92,  47,   9),
            new Color(  6, 115, 186),
            new Color( 43, 179,  75),
            new Color(252, 184,  21),
            new Color(243, 110,  36),
            new Color(162,  36, 142),
            new Color( 16,  91, 170),
            new Color( 25, 171, 173),
            new Color(165, 206,  58),
            new Color(127, 127, 127),
            new Color(165,  64,  80),
            new Color( 84,  63, 110),
            new Color( 81, 151, 152),
            new Color( 88, 154, 104),
            new Color(219, 186, 108),
            new Color(192, 129,  92),
            new Color(126,  65, 116),
            new Color( 51,  87, 126),
            new Color(173, 192, 122),
            new Color(255, 132,   5),
            new Color(255,   5,  23),
            new Color(120,  23, 234),
            new Color(  5, 147, 255),
            new Color(  5, 243,  19),
            new Color( 27,  27,  27),
            new Color(201, 145,   0),
            new Color(201,  43,   0),
            new Color(201,   0, 201),
            new Color(  0,  94, 201),
            new Color(  0, 201, 201),
            new Color(108, 201,   0)
    };

    public static final Stroke DEFAULT_STROKE = new BasicStroke(1);

    public JRealTrace(String name, boolean enabled) {
        this(name, enabled, null);
    }
    
    public JRealTrace(String name, boolean enabled, String hint) {
        this.name = name;
        this.enabled = enabled;
        this.hint = hint;
        data = new float[DEFAULT_BUF_SIZE];
        timeStamp = new long[DEFAULT_BUF_SIZE];
        // Automatically take next color
        this.color = getNextColor();
        this.stroke = DEFAULT_STROKE;
    }
    
    public static Color getNextColor() {
        return DEFAULT_COLORS[colorCnt++ % DEFAULT_COLORS.length];
    }
    
    /**
     * Only grows the buffer: a size no larger than the current length changes nothing. Samples are
     * copied newest first, walking curPos backward around the old ring. With old length 100,
     * curPos 30 and size 200, old[30] lands at 99, old[0] at 69 and old[31] at 0; slots 100 to 199
     * stay zero and curPos becomes 99.
     */
    public synchronized void setBufSize(int size) {
        if(data == null || data.length < size) {
            float[] prevData = data;
            long[] prevTimeStamp = timeStamp;
            data = new float[size];
            timeStamp = new long[size];
            // Copy old data to a new place
            if(prevData != null && prevTimeStamp != null) {
                int newPos = Math.min(data.length, prevData.length) - 1;
                for(int i = newPos; i >= 0; i--) {
                    data[i] = prevData[curPos];
                    timeStamp[i] = prevTimeStamp[curPos];
                    curPos--;
                    curPos = (curPos + prevData.length) % prevData.length;
                }
                curPos = newPos;
                // The display cursor pointed into the old layout, so it moves to the newest sample
                // and segments from before the resize are not handed out again.
                resetLastDisplayPos();
            }
        }
    }
    
    /**
     * Advances first and then writes, wrapping at the end, so a full buffer overwrites its oldest
     * sample.
     */
    public synchronized void addData(float x, long time) {
        curPos++;
        curPos %= data.length;
        timeStamp[curPos] = time;
        data[curPos] = x;        
    }
    
    /**
     * Moves the cursor one step and returns the segment ending there, or null once it has reached
     * curPos. With cursor 5 and curPos 7, calls give (5,6), then (6,7), then null, so a caller
     * polls until null.
     */
    public synchronized TraceDataPoint displayLastData() {
        if(lastDisplayedPos != curPos) {
            lastDisplayedPos++;
            lastDisplayedPos %= data.length;
            int pos1 = (lastDisplayedPos+data.length-1) % data.length;
            int pos2 = lastDisplayedPos;
            return new TraceDataPoint(timeStamp[pos1], data[pos1], timeStamp[pos2], data[pos2]);
        }
        return null;
    }

    public synchronized void resetLastDisplayPos() {
        lastDisplayedPos = curPos;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the hint
     */
    public String getHint() {
        return hint;
    }

    /**
     * @param hint the hint to set
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * @return the color
     */
    public Color getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * @return the stroke
     */
    public Stroke getStroke() {
        return stroke;
    }

    /**
     * @param stroke the stroke to set
     */
    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized Iterator<TraceDataPoint> iterator() {
    	return new Iterator<TraceDataPoint>() {
            private int pos = curPos;
            
			public boolean hasNext() {
                // Calculate covered distance
                int dist = (pos + data.length - curPos - 2) % data.length;
				return dist > 0;
			}
			
			public TraceDataPoint next() {
                // The walk runs newest first, but each segment still pairs the slot before pos
                // with pos.
                int pos1 = (pos + data.length - 1) % data.length;
                int pos2 = pos;
                // Cycle backward
                if(pos > 0) --pos;
                else pos = data.length - 1;
				return new TraceDataPoint(timeStamp[pos1], data[pos1], timeStamp[pos2], data[pos2]);
            }
			
			public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
}
