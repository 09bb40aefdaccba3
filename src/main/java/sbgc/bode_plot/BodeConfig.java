package sbgc.bode_plot;

import ddf.minim.analysis.FourierTransform;
import ddf.minim.analysis.WindowFunction;

import java.awt.BasicStroke;
import java.awt.Color;

public class BodeConfig {
    /**
     * Sizes the FFT. Resolution is SAMPLING_FREQUENCY / FFT_SIZE, so 2048 gives about 0.61 Hz per
     * bin.
     */
    public static final int FFT_SIZE = 2048;			//number of response points to give 0.61 Hz resolution (2048 for 0.61Hz, 8192 for 0.153Hz), this must be power of 2
    /**
     * 1024 bins of about 0.61 Hz span 0 to 625 Hz, half of SAMPLING_FREQUENCY.
     */
    public static final int RESPONSE_SIZE = 1024;
	
	public static final float SAMPLING_FREQUENCY = 1250f;	//1250Hz sampling freq
	public static final float OVERLAP_COEFF = 0.5f;			//fft windows overlap
	
	/**
	 * The center weight comes first, then weights applied at offsets 1 to 3 on both sides. They
	 * total 0.383 + 2 × 0.309 = 1.001, so smoothing keeps the level.
	 */
	public static final float[] gaussCoeff = {0.383f, 0.242f, 0.061f, 0.006f};
	public static final WindowFunction WINDOW_FUNCTION = FourierTransform.HAMMING;
	
	/**
	 * 1250 / 2048 = 0.6103515625 Hz per bin. Frequency-to-index lookups divide by this.
	 */
	public static final float FREQ_MULT = SAMPLING_FREQUENCY/FFT_SIZE;	// one point frequency, now freq_size=2048 for 0.61Hz
	
	public static final double NUMBER_TICK_UNIT = 30f;				//this parameter is responsible for number of ticks signs on abs(x) and phase(x) bode plots
    
    public static final float GAIN_AXIS_LOWER_RANGE = -70f;
    public static final float GAIN_AXIS_UPPER_RANGE = 20f;
    public static final float PHASE_AXIS_LOWER_RANGE = -185f;
    public static final float PHASE_AXIS_UPPER_RANGE = 185f;
    
    /**
     * The ±180 boundary at which calcPhaseCycling splits the drawn phase curve.
     */
    public static final double PHASE_WRAP_THRESHOLD = 180d;
    public static final int MAX_FREQ = 500;
    
	public static final Color[] colorGainList = new Color[] {
		new Color(    30,    98,   181  ),  //	#1E62B5
		new Color(   117,    93,   226  ),  //	#755DE2
		new Color(    13,    13,   132  ),  //	#0D0D84
		new Color(     0,   129,   234  ),  //	#0081EA
		new Color(     0,     0,   255  ),	 //  #0000FF
	};
	
	public static final Color[] colorSensList = new Color[] {
		new Color(    78,    181,    98  ),  //	#4EB562
		new Color(    38,    127,     0  ),  //	#267F00
		new Color(     0,    165,    118  ),  //	#00A576
		new Color(    122,   145,    29  ),  //	#7A911D
		new Color(     0,    81,    21  )	 //  #005115
	};
	
	public static final Color[] colorPhaseList = new Color[] {
		new Color(   218,    67,    44  ),   //	#DA432C
		new Color(    247,    93,    89  ),  //	#F75D59
		new Color(    150,    31,    31  ),  //	#961F1F
		new Color(    226,    54,    100  ), //	#E23664
		new Color(     255,   0,    0  )	 //  #FF0000 - clean red
	};
	
	public static final float PLOT_WIDTH = 1f;
	/**
	 * Dash patterns: 10 on / 3 off for dashed, 2 on / 2 off for dotted.
	 */
	public static final BasicStroke CROSSCHAIR_DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{10, 3}, 0);
	public static final BasicStroke CROSSCHAIR_DOTTED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2, 2}, 0);

}
