/*
 * Draws measured frequency responses as a Bode plot and runs a controller optimizer on them.
 * Measured results and optimizer responses live in two lists that paintComponent merges, measured
 * first, so index i picks the same colour slot for gain, sensitivity, phase and legend; measured
 * curves are solid, optimizer curves dashed. Each paint recomputes the plot rectangle and gain
 * scale into fields that the coordinate helpers read, so those helpers are only meaningful during
 * or after a paint. optimize asks for options, runs the optimizer on a worker thread and hands the
 * results back on the Swing thread.
 */
package sbgc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import callalin.CallaLinApp;
import callalin.DialogAutoPID2;
import callalin.DialogProgress;
import sbgc.bode_plot.BodeConfig;
import sbgc.bode_plot.BodeResult;
import sbgc.bode_plot.Complex;
import sbgc.bode_plot.ControllerOptimizer;
import sbgc.bode_plot.ControllerParams;
import sbgc.bode_plot.Extremum;
import sbgc.object.AutoPIDCfg2;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.service.upgrade.IProgressListener;

/**
 * Bode plot of the measured frequency responses: gain and sensitivity in dB on the left axis,
 * phase in degrees on the right one, over a log frequency axis. It also runs the PC-side optimizer
 * on the plotted responses and draws the responses it finds.
 */
@SuppressWarnings("serial")
public class BodePlotJPanel extends JPanel {

    /**
     * Left end of the log frequency axis; firstBin also clamps each curve's start to it.
     */
    static final float MIN_FREQ = 1f;
    /**
     * The margins hold the dB labels on the left, the phase labels on the right and the Hz labels
     * below.
     */
    static final int MARGIN_LEFT = 45, MARGIN_RIGHT = 45, MARGIN_TOP = 10, MARGIN_BOTTOM = 22;
    static final BasicStroke CURVE_STROKE = new BasicStroke(BodeConfig.PLOT_WIDTH);
    /**
     * The 6-on, 3-off dash pattern marks optimizer responses apart from measured ones.
     */
    static final BasicStroke RESPONSE_STROKE = new BasicStroke(BodeConfig.PLOT_WIDTH, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, new float[]{6, 3}, 0);

    /**
     * Null until setParent; optimize needs it for the progress title and to hand over the
     * optimized parameters.
     */
    private TabbedPanelAnalyze parent;
    /** The measured responses, in the order they were added. */
    final List<BodeResult> results = new ArrayList<BodeResult>();
    /** Responses computed by the optimizer, drawn dashed. */
    final List<BodeResult> responses = new ArrayList<BodeResult>();

    // The initial values match the tab's check boxes.
    private boolean phaseShown = false;
    private boolean gainShown = false;
    private boolean sensShown = false;
    private boolean smooth = true;
    private boolean autoScale = true;

    // Plot area and scales of the last paint
    private int x0, y0, w, h;
    /**
     * Set by calcGainRange on every paint; in auto mode they end up at least 20 dB apart, so
     * yOfGain never divides by zero there.
     */
    private float gainMin, gainMax;

    public BodePlotJPanel() {
        setBackground(Color.WHITE);
    }

    public void setParent(TabbedPanelAnalyze parent) {
        this.parent = parent;
    }

    /**
     * Empties both lists, so optimizer responses go away together with the measurements.
     */
    public void clearPlot() {
        results.clear();
        responses.clear();
        drawPlot();
    }

    public void drawPlot() {
        // repaint only schedules drawing; the plot changes when Swing calls paintComponent.
        repaint();
    }

    /**
     * These setters do not repaint; a change shows only after drawPlot or another repaint.
     */
    public void setIsPhaseShown(boolean b) { phaseShown = b; }
    public void setIsAmpShown(boolean b) { gainShown = b; }
    public void setIsSmoothSelected(boolean b) { smooth = b; }
    public void setIsAutoScaleSelected(boolean b) { autoScale = b; }
    public void setIsSensitivityShown(boolean b) { sensShown = b; }

    public boolean isSensShown() { return sensShown; }
    public boolean isGainShown() { return gainShown; }
    public boolean isPhaseShown() { return phaseShown; }

    /** Adds the response saved by {@link #saveResult} in the file and redraws. */
    public void plotDataFromFile(String filePath) throws Exception {
        // readResult throws before anything is added, so a bad file leaves the plot unchanged.
        results.add(readResult(filePath));
        drawPlot();
    }

    /**
     * Writes a response as CSV: a line of names and a line of values (axis, stimulus, stimulus
     * gain), then the names freq_hz,re,im and one line per frequency bin.
     */
    public static void saveResult(BodeResult r, String filePath) throws Exception {
        try (PrintWriter out = new PrintWriter(filePath, "UTF-8")) {
            out.println("axis,stimulus,stimulus_gain");
            out.println(r.axis + "," + r.stimulus + "," + r.stimulus_gain);
            out.println("freq_hz,re,im");
            Complex[] resp = r.getResponse();
            for (int i = 0; i < resp.length; i++) {
                // Locale.US keeps the decimal point, so commas stay field separators and
                // readResult's parseFloat reads the numbers back; %g keeps six significant digits.
                out.println(String.format(Locale.US, "%.4f,%g,%g", BodeResult.getFreqAtIndex(i), resp[i].re(), resp[i].im()));
            }
        }
    }

    /** Reads a file written by {@link #saveResult}; the result is named after the file. */
    public static BodeResult readResult(String filePath) throws Exception {
        BodeResult r = new BodeResult();
        List<Complex> resp = new ArrayList<Complex>();
        try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
            // Skips the line of header names.
            in.readLine();
            // An empty file gives null here, and the resulting NullPointerException is turned into
            // the format error below.
            String[] head = in.readLine().split(",");
            r.axis = Integer.parseInt(head[0].trim());
            r.stimulus = Integer.parseInt(head[1].trim());
            r.stimulus_gain = Integer.parseInt(head[2].trim());
            // Skips the names line of the bins.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] v = line.split(",");
                // Only the real and imaginary columns are read; the frequency of a row follows
                // from its position.
                resp.add(new Complex(Float.parseFloat(v[1]), Float.parseFloat(v[2])));
            }
        } catch (RuntimeException e) {
            throw new Exception("Not a frequency response file: " + filePath, e);
        }
        // The bin count must equal RESPONSE_SIZE because bin indices map to fixed frequencies.
        if (resp.size() != BodeConfig.RESPONSE_SIZE) throw new Exception("Not a frequency response file: " + filePath);
        r.setResponse(resp.toArray(new Complex[resp.size()]));
        // A path ending in roll.csv names the result roll; only a trailing lowercase .csv is
        // removed.
        r.setName(new File(filePath).getName().replaceFirst("\\.csv$", ""));
        return r;
    }

    /**
     * Asks for the optimizer options of the plotted axis, then optimizes the controller of the
     * current profile on the plotted responses of that axis in a background thread, with progress.
     * The result goes to the tab; the responses chosen in the options are drawn.
     */
    public void optimize() throws Exception {
        if (results.isEmpty()) throw new Exception("No frequency response is plotted");
        // The axis of the newest result; a negative axis counts as axis 0, so -1 becomes 0.
        final int axis = Math.max(0, results.get(results.size() - 1).axis);
        DialogAutoPID2 dialog = new DialogAutoPID2(CallaLinApp.mainView.getFrame(), true);
        dialog.setActiveAxis(axis);
        dialog.setModal(true);
        dialog.showDialog();
        // Only a dialog result of 1 goes on; anything else leaves the plot untouched.
        if (dialog.getResult() != 1) return;
        final AutoPIDCfg2 cfg = dialog.getCurrentConfig();

        List<BodeResult> axisResults = new ArrayList<BodeResult>();
        for (BodeResult r : results) {
            // The same clamp as above, so results with axis -1 join axis 0.
            if (Math.max(0, r.axis) == axis) axisResults.add(r);
        }
        // Without multiple systems only the newest result of the axis is used; the list is never
        // empty here because the newest result always matches.
        if (!cfg.multiple_systems) axisResults = axisResults.subList(axisResults.size() - 1, axisResults.size());

        // Without a current profile the default BoardProfile supplies the controller settings.
        BoardProfile p = BoardParams.getCurProfile() != null ? BoardParams.getCurProfile() : new BoardProfile();
        final ControllerParams params = getControllerParams(p, axis, cfg);
        // The current controller as it is, for the old responses.
        AutoPIDCfg2 curCfg = new AutoPIDCfg2();
        // The keep-current flag with no axis flags describes the profile's controller unchanged,
        // used for the old responses.
        curCfg.general_flags = AutoPIDCfg2.G_FLAG_KEEP_CURRENT;
        curCfg.axis_flags[axis] = 0;
        final ControllerParams oldParams = getControllerParams(p, axis, curCfg);
        // The controller version does not change the optimization.
        final ControllerOptimizer optimizer = new ControllerOptimizer(0, axisResults.toArray(new BodeResult[axisResults.size()]), cfg, axis);

        // The progress dialog runs on its own thread before the worker starts, so it can receive
        // progress right away.
        final DialogProgress progress = new DialogProgress(CallaLinApp.mainView.getFrame(), parent.resourceMap.getString("progress.optimizer"));
        progress.setAction(BoardParams.getAxisName(axis));
        progress.showDialogNewThread();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The same params object is passed to the optimizer and afterwards to the tab
                    // and showResponses.
                    optimizer.optimize_random(params, new IProgressListener() {
                        public void onProgressStart(String title, boolean cancelable) { }
                        // A false return from the dialog is passed on, which aborts the optimizer
                        // by the IProgressListener contract.
                        public boolean onProgressChange(int percent) { return progress.onProgressChange(percent); }
                        public void onProgressFinish(boolean success) { }
                    });
                    progress.onProgressFinish(true);
                    // The tab update and the new curves are made on the Swing thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            parent.setOptimizedParams(params);
                            showResponses(optimizer, params, oldParams, cfg.show_response);
                        }
                    });
                } catch (Exception e) {
                    progress.onProgressFinish(false);
                    // A null exception message falls back to the exception's toString.
                    CallaLinApp.mainView.showErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }, "Optimizer").start();
    }

    static ControllerParams getControllerParams(BoardProfile p, int axis, AutoPIDCfg2 cfg) {
        boolean[] notchEnabled = new boolean[ControllerParams.NOTCH_NUM];
        float[] notchFreq = new float[ControllerParams.NOTCH_NUM], notchWidth = new float[ControllerParams.NOTCH_NUM], notchGain = new float[ControllerParams.NOTCH_NUM];
        for (int k = 0; k < ControllerParams.NOTCH_NUM; k++) {
            // Bit k of the axis' notch flags enables notch k; for flags 0b101 notches 0 and 2 are
            // on.
            notchEnabled[k] = (p.notch_flags[axis] & (1 << k)) != 0;
            // Notch settings are stored three per axis, so axis 1, notch 2 is at index 5.
            notchFreq[k] = p.notch_freq[axis * 3 + k];
            notchWidth[k] = p.notch_width[axis * 3 + k];
            notchGain[k] = p.notch_gain[axis * 3 + k];
        }
        return new ControllerParams(axis, cfg, p.P_f[axis], p.I_f[axis], p.D_f[axis], p.pidGain[axis], p.d_lpfFreq[axis],
                p.lpfEnabled[axis], p.lpfFreq[axis], p.lpfQInv[axis], notchEnabled, notchFreq, notchWidth, notchGain);
    }

    /** Replaces the drawn optimizer responses by those the AutoPIDCfg2.RESPONSE_* bits select. */
    void showResponses(ControllerOptimizer optimizer, ControllerParams newParams, ControllerParams oldParams, int showResponse) {
        // Earlier optimizer curves are dropped; pass 0 builds the new controller, pass 1 the old
        // one.
        responses.clear();
        ControllerParams[] params = {newParams, oldParams};
        String[] names = {"new", "old"};
        for (int n = 0; n < 2; n++) {
            Complex[] c = optimizer.getControllerResp(params[n]);
            if ((showResponse & (n == 0 ? AutoPIDCfg2.RESPONSE_GC_NEW : AutoPIDCfg2.RESPONSE_GC_OLD)) != 0) {
                for (int k = 0; k < optimizer.G_resp.length; k++) {
                    // One GC curve per system, numbered only when there are several; two systems
                    // give GC new 1 and GC new 2.
                    addResponse("GC " + names[n] + (optimizer.G_resp.length > 1 ? " " + (k + 1) : ""),
                            optimizer.applyController(k, c, params[n].getGain()), optimizer.freqLUT);
                }
            }
            if ((showResponse & (n == 0 ? AutoPIDCfg2.RESPONSE_C_NEW : AutoPIDCfg2.RESPONSE_C_OLD)) != 0) {
                Complex[] cg = new Complex[c.length];
                // The controller alone, scaled by its gain, without the plant.
                for (int i = 0; i < c.length; i++) cg[i] = new Complex(c[i]).mult(params[n].getGain());
                addResponse("C " + names[n], cg, optimizer.freqLUT);
            }
        }
        drawPlot();
    }

    private void addResponse(String name, Complex[] values, float[] freq) {
        BodeResult r = new BodeResult();
        r.setResponseAtFreq(values, freq);
        r.setName(name);
        // The end frequency is set so that lastBin cuts the curve at the last optimizer frequency.
        r.endFreq = freq[freq.length - 1];
        responses.add(r);
    }

    // ---------------------------------------------------------------- drawing

    private float xOf(float freq) {
        // Log mapping: MIN_FREQ lands at x0, MAX_FREQ at x0 + w, and their geometric mean in the
        // middle.
        return x0 + w * (float) (Math.log(freq / MIN_FREQ) / Math.log(BodeConfig.MAX_FREQ / MIN_FREQ));
    }

    private float yOfGain(float dB) {
        // gainMax maps to the top and gainMin to the bottom; with -40..20 dB and h = 300, 0 dB
        // lands at y0 + 100.
        return y0 + h * (gainMax - dB) / (gainMax - gainMin);
    }

    private float yOfPhase(float deg) {
        // Same linear mapping over the fixed phase range from BodeConfig.
        return y0 + h * (BodeConfig.PHASE_AXIS_UPPER_RANGE - deg) / (BodeConfig.PHASE_AXIS_UPPER_RANGE - BodeConfig.PHASE_AXIS_LOWER_RANGE);
    }

    private float[] getGain(BodeResult r) {
        // Smoothing is applied on every call, so toggling smooth affects both the curves and the
        // auto scale at the next paint.
        return smooth ? BodeResult.calcGaussSmooth(r.getGain()) : r.getGain();
    }

    private float[] getPhase(BodeResult r) {
        // Smoothing runs on r.clone(), so the listed result itself is not passed to smoothPhase.
        return smooth ? r.clone().smoothPhase() : r.getPhase();
    }

    /** Sensitivity 1/|1+H| in dB. */
    private float[] getSens(BodeResult r) {
        Complex[] resp = r.getResponse();
        float[] sens = new float[resp.length];
        for (int i = 0; i < resp.length; i++) {
            // Example: H = 1 gives |1+H| = 2 and about -6.02 dB; H = -1 gives log10(0) and
            // +Infinity dB, which drawCurve skips.
            sens[i] = -20f * (float) Math.log10(Complex.complex1.plus(resp[i]).abs());
        }
        return smooth ? BodeResult.calcGaussSmooth(sens) : sens;
    }

    private int firstBin(BodeResult r) {
        // Bin 0 is never drawn, and a curve never starts below MIN_FREQ.
        return Math.max(1, BodeResult.getIdxByFreq(Math.max(MIN_FREQ, r.startFreq)));
    }

    private int lastBin(BodeResult r) {
        // One bin past the end frequency, but never past the last array index.
        return Math.min(BodeConfig.RESPONSE_SIZE - 1, BodeResult.getIdxByFreq(Math.min(BodeConfig.MAX_FREQ, r.endFreq)) + 1);
    }

    /** The gain axis range: fixed, or from the shown gain and sensitivity curves, in 10 dB steps. */
    private void calcGainRange(List<BodeResult> all) {
        // The fixed range is kept when auto scale is off or nothing usable is found.
        gainMin = BodeConfig.GAIN_AXIS_LOWER_RANGE;
        gainMax = BodeConfig.GAIN_AXIS_UPPER_RANGE;
        if (!autoScale) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (BodeResult r : all) {
            for (int kind = 0; kind < 2; kind++) {
                if (!(kind == 0 ? gainShown : sensShown)) continue;
                float[] f = kind == 0 ? getGain(r) : getSens(r);
                // Only the drawn bins, firstBin to lastBin inclusive, count toward the scale.
                float[] part = new float[lastBin(r) - firstBin(r) + 1];
                System.arraycopy(f, firstBin(r), part, 0, part.length);
                Extremum e = BodeResult.calcExtremum(part);
                // NaN extremes are ignored.
                if (!Float.isNaN(e.min)) min = Math.min(min, e.min);
                if (!Float.isNaN(e.max)) max = Math.max(max, e.max);
            }
        }
        // Example: min -23.4 and max 7.1 give -30 - 10 = -40 and 10 + 10 = 20; with no shown curve
        // min stays at Float.MAX_VALUE and the fixed range stays.
        if (min < max) {
            gainMin = (float) Math.floor(min / 10) * 10 - 10;
            gainMax = (float) Math.ceil(max / 10) * 10 + 10;
        }
    }

    @Override
    protected void paintComponent(Graphics g1) {
        super.paintComponent(g1);
        // A copy of the graphics keeps the antialiasing, strokes and clip from reaching the
        // caller's context.
        Graphics2D g = (Graphics2D) g1.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        x0 = MARGIN_LEFT;
        y0 = MARGIN_TOP;
        w = getWidth() - MARGIN_LEFT - MARGIN_RIGHT;
        h = getHeight() - MARGIN_TOP - MARGIN_BOTTOM;
        // A panel smaller than its margins shows only the background.
        if (w <= 0 || h <= 0) return;
        List<BodeResult> all = new ArrayList<BodeResult>(results);
        all.addAll(responses);
        calcGainRange(all);
        drawGrid(g);

        Shape clip = g.getClip();
        // One extra pixel keeps lines lying on the frame's right and bottom edges visible.
        g.clipRect(x0, y0, w + 1, h + 1);
        for (int i = 0; i < all.size(); i++) {
            BodeResult r = all.get(i);
            // Colours cycle when there are more curves than entries in colorGainList.
            int c = i % BodeConfig.colorGainList.length;
            // Indices past the measured results belong to optimizer responses and get the dashed
            // stroke.
            g.setStroke(i < results.size() ? CURVE_STROKE : RESPONSE_STROKE);
            if (gainShown) drawCurve(g, r, getGain(r), BodeConfig.colorGainList[c]);
            if (sensShown) drawCurve(g, r, getSens(r), BodeConfig.colorSensList[c]);
            if (phaseShown) drawPhase(g, r, BodeConfig.colorPhaseList[c]);
        }
        g.setClip(clip);

        // Legend: one name per curve set, in the colour of its gain
        for (int i = 0; i < all.size(); i++) {
            g.setColor(BodeConfig.colorGainList[i % BodeConfig.colorGainList.length]);
            String name = all.get(i).getName();
            // Legend rows are 14 px apart, in the same order as the curves.
            g.drawString(name != null ? name : "", x0 + 6, y0 + 14 * (i + 1));
        }
        g.dispose();
    }

    private void drawGrid(Graphics2D g) {
        g.setColor(Color.GRAY);
        g.drawRect(x0, y0, w, h);
        g.setStroke(BodeConfig.CROSSCHAIR_DOTTED_STROKE);
        // Lines at 1, 2 and 5 times each decade; with MIN_FREQ 1 they are 1, 2, 5, 10, 20, 50 and
        // so on, stopping once past MAX_FREQ.
        for (float decade = MIN_FREQ; decade < BodeConfig.MAX_FREQ; decade *= 10) {
            for (int m : new int[]{1, 2, 5}) {
                float f = decade * m;
                if (f > BodeConfig.MAX_FREQ) break;
                int x = Math.round(xOf(f));
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(x, y0, x, y0 + h);
                g.setColor(Color.DARK_GRAY);
                g.drawString(String.format("%.0f", f), x - 6, y0 + h + 15);
            }
        }
        g.drawString("Hz", 2, y0 + h + 15);
        if (gainShown || sensShown) {
            // Over a 100 dB span the ticks double to 20 dB to keep labels apart; the first tick is
            // the multiple of step at or above gainMin.
            float step = (gainMax - gainMin) > 100 ? 20 : 10;
            for (float dB = (float) Math.ceil(gainMin / step) * step; dB <= gainMax; dB += step) {
                int y = Math.round(yOfGain(dB));
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(x0, y, x0 + w, y);
                g.setColor(Color.DARK_GRAY);
                g.drawString(String.format("%.0f dB", dB), 2, y + 4);
            }
        }
        if (phaseShown) {
            float step = (float) BodeConfig.NUMBER_TICK_UNIT;
            // Phase ticks run from -180° to 180°, labelled in the margin on the right.
            for (float deg = -180; deg <= 180; deg += step) {
                int y = Math.round(yOfPhase(deg));
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(x0, y, x0 + w, y);
                g.setColor(BodeConfig.colorPhaseList[0]);
                g.drawString(String.format("%.0f°", deg), x0 + w + 4, y + 4);
            }
        }
    }

    private void drawCurve(Graphics2D g, BodeResult r, float[] values, Color color) {
        Path2D.Float path = new Path2D.Float();
        boolean started = false;
        for (int i = firstBin(r); i <= lastBin(r); i++) {
            // A NaN or infinite value breaks the line; the next finite point starts a new segment
            // with moveTo.
            if (Float.isNaN(values[i]) || Float.isInfinite(values[i])) {
                started = false;
                continue;
            }
            float x = xOf(BodeResult.getFreqAtIndex(i)), y = yOfGain(values[i]);
            if (started) path.lineTo(x, y);
            else path.moveTo(x, y);
            started = true;
        }
        g.setColor(color);
        g.draw(path);
    }

    /** The wrapped phase; the curve is broken where it wraps at ±180°. */
    private void drawPhase(Graphics2D g, BodeResult r, Color color) {
        Path2D.Float path = new Path2D.Float();
        Point2D.Float prev = null;
        for (Point2D.Float p : BodeResult.calcPhaseCycling(getPhase(r))) {
            // Points outside the drawn bins reset prev, so the line does not bridge the gap.
            if (p.x < firstBin(r) || p.x > lastBin(r)) {
                prev = null;
                continue;
            }
            float x = xOf(BodeResult.getFreqAtIndex(p.x)), y = yOfPhase(p.y);
            // A wrap appears as two points at the same bin whose phases differ by twice the
            // threshold; they are joined with moveTo, and 1e-3 absorbs float rounding.
            boolean wrap = prev != null && prev.x == p.x && Math.abs(prev.y - p.y) >= 2 * BodeConfig.PHASE_WRAP_THRESHOLD - 1e-3;
            if (prev != null && !wrap) path.lineTo(x, y);
            else path.moveTo(x, y);
            prev = p;
        }
        g.setColor(color);
        g.draw(path);
    }
}
