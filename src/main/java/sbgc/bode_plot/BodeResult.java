package sbgc.bode_plot;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;


/**
 * This class holds Bode computation results
 * It calculates abs(response), phase(response) and fills the appropriate arrays
 * The class can handle phase unwrapping
 */
public class BodeResult implements Cloneable{
    public int system = -1;
    public int axis = -1;
    public int stimulus = -1;
    public int stimulus_gain = 0;
    public float startFreq = 1f;
    public float endFreq = 300f;
    
	
	private float[] phase;			//raw array of phase in grads
	private float[] gluePhase;		//united continuous curve of phase
	
	private float[] gain;
	private Complex[] response;
	private String name;
	
	public float[] getGluePhase()
	{
		return gluePhase;
	}
	
	public float getGluePhaseAtFreq(float freq) 
	{
		float[] phase = getGluePhase();				//get the resulting array of phase values
		
		// Linear interpolation between neighbouring bins, e.g. freq 1.0 Hz uses bins 1 and 2 at
		// fraction 0.64.
		int i = (int)Math.floor(freq / BodeConfig.FREQ_MULT);	// index of the value needed
		
		float f1 = i*BodeConfig.FREQ_MULT;
		float ph = phase[i];
		float dPh = phase[i+1] - phase[i];
		float df = BodeConfig.FREQ_MULT;
		
		return ph + dPh*(freq - f1)/df;		//here we do linear interpolation between phase[i] and phase[i+1]
	}
	
    public void setGain(float[] gain)
    {
        this.gain = gain;
    }
    
	public void setPhase(float[] phaseList)
	{
		phase = phaseList;		//raw array of phase in grads
		gluePhase = unwrapPhase(phase);		//united continuous curve of phase
	}
    
    /**
     * Spreads sparse points over the fixed bins. Each r[i] fills the bins from its own frequency
     * up to the next point's frequency, and a filled bin is never overwritten. The last element of
     * r is not placed itself, and later empty bins repeat the bin before them. freqArr must be at
     * least as long as r.
     */
    public void setResponseAtFreq(Complex[] r, float[] freqArr)
    {
        Complex resp[] = new Complex[BodeConfig.RESPONSE_SIZE];
        
        for(int i = 0; i < r.length-1; i++)
        {
            int idx1 = getIdxByFreq(freqArr[i]);
            int idx2 = getIdxByFreq(freqArr[i+1]);
            for(int j = idx1; j < idx2; j++)
            {
                if(j >= 0 && j < resp.length && resp[j] == null)
                    resp[j] = r[i];
            }
            if(i==0 && resp[0] == null)
                resp[0] = r[0];
        }
        
        for(int j = 1; j < resp.length; j++)
        {
            if(resp[j] == null)
                resp[j] = new Complex(resp[j-1]);
        }
        
        setResponse(resp);
    }
    
    public void setResponse(Complex[] r)
    {
        response = r;
		
        float[] new_gain = new float[r.length];
        float[] new_phase = new float[r.length];
        for(int i = 0; i < r.length; i++)
        {
            double abs = r[i].abs();
            if(abs > 0)
            {
                // Gain is in dB, e.g. |r| = 0.1 gives -20. A zero magnitude gives NaN, and
                // calcExtremum skips NaN.
                new_gain[i] = 20f * (float)Math.log10(abs);
                // 57.29578 is 180/π.
                new_phase[i] = (float)r[i].phase() * 57.29578f;	// radians to degrees
            } else {        // 0 signal - clear gain, we cannot compute phase
                new_gain[i] = Float.NaN;
                new_phase[i] = 0;
            }
        }
                
        setGain(new_gain);
        setPhase(new_phase);

    }
    
    public Complex[] getResponse()
    {
        return response;
    }
	
	
	/**
     * Smoothes the glued phase list using gauss smooth
     * Sets the smoothed list as glued phase list
     * 
     * @return wrapped phase list
     */
    public float[] smoothPhase()
	{
		// Smoothing runs on the unwrapped curve so that ±180 jumps are not averaged into false
		// values. The raw phase array is left unchanged.
		gluePhase = calcGaussSmooth(gluePhase);	//use the united phase
		return wrapPhase(gluePhase);	//return the split phase
	}
	
	
	public float[] getGain()
	{
		return gain;
	}
	
	public static int getIdxByFreq(float freq)
    {
        return (int)Math.floor(freq / BodeConfig.FREQ_MULT);	// index of the value needed
    }
	
	public static float getValAtFreq(float freq, float[] values)
	{
		
		int i = getIdxByFreq(freq);	// index of the value needed
		
		float f1 = i*BodeConfig.FREQ_MULT;
		float ph = values[i];
		float dPh = values[i+1] - values[i];
		float df = BodeConfig.FREQ_MULT;
		
		return ph + dPh*(freq - f1)/df;		//here we do linear interpolation between values[i] and values[i+1]
	}
    
    public static Complex getValAtFreq(float freq, float freq_width, Complex[] values)
	{
        // A width under 3 bins (about 1.83 Hz) just interpolates. Otherwise bins [i1, i2) are
        // summed as complex values and the mean of their magnitudes is passed to setModule. An
        // empty range returns a new Complex.
        if(freq_width < BodeConfig.FREQ_MULT * 3)		// just interpolate
        {
            int i = getIdxByFreq(freq);	// index of the value needed
            
            float f1 = i * BodeConfig.FREQ_MULT;
            
            return Complex.interpolate(values[i], values[i+1], (freq - f1)/BodeConfig.FREQ_MULT);
        } else {    // average complex values over freq.width window
            
            int i1 = Math.max(0, getIdxByFreq(freq - freq_width/2));
            int i2 = Math.min(values.length, getIdxByFreq(freq + freq_width/2));
            
            Complex avg = new Complex();
            double mod_sum = 0;
            int cnt = 0;
            for(int i = i1; i < i2; i++)
            {
                avg.inc(values[i]);
                mod_sum += values[i].abs();
                cnt++;
            }
            if(cnt > 0)
                avg.setModule(mod_sum / cnt);
            return avg;
        }
		
	}
	
	public static float getFreqAtIndex(float i)
	{
		// Bin 0 maps to 0.001 Hz rather than 0.
		return i*BodeConfig.FREQ_MULT + 0.001f;	//in hertz, we shift graph by 1 millihertz
	}

	public float[] getPhase()
	{
		return phase;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Smoothes the graph using gauss smooth
	 * @param func function points to smooth
	 * @return smoothed function points
	 */
	public static float[] calcGaussSmooth(float[] func) {

		float[] newPointList = new float[func.length];

		for (int i = 0; i < func.length; i++) {
			newPointList[i] = calcSmoothPoint(func, i); // calling function to smooth the particular point
		}
		
		return newPointList;
	}
	
	
	/**
	 * Function to smooth the particular point using gauss coefficients
	 * @param func Function points
	 * @param pos Position of point to smooth
	 * @return Smoothed value of the point
	 */
	private static float calcSmoothPoint(float[] func, int pos) {
		float sum = 0f; 
		
		for (int i=0; i < BodeConfig.gaussCoeff.length; i++)
		{
			
			// Indices are clamped at both ends, so edge samples are counted several times.
			int idx = Math.min(pos+i, func.length-1);
			
			sum += BodeConfig.gaussCoeff[i] * func[idx];
			if (i > 0) 
			{
				idx = Math.max(pos-i, 0);
	
				sum += BodeConfig.gaussCoeff[i] * func[idx];
			}
		}
		
		return sum;
	}

	
	/**
	 * Calculating maximum and minimum values to scale Y axis
	 * @param func Function points to investigate
	 * @return Extremum holding max and min
	 */
	public static Extremum calcExtremum(float[] func) {
		
		float min = func[0];
		float max = func[0];

		// NaN points are skipped; a NaN start takes the first number. An empty array throws at func[0].
		for (float point : func) {
			if (Float.isNaN(point)) {
				continue;
			} else if (Float.isNaN(max)) {
				max = min = point;
			} else if (point > max) {
				max = point;
			} else if (point < min) {
				min = point;
			}
		}

		
		return new Extremum(max , min);

	}
	
	public static List<Point2D.Float> calcPhaseCycling(float[] phaseFunc) {
		List<Point2D.Float> pointsList = new ArrayList<Point2D.Float>();
		float phaseWrapThreshold = (float)BodeConfig.PHASE_WRAP_THRESHOLD;
		
		for (int i=0; i < phaseFunc.length;  i++) {

			float pointsDiff = (i < phaseFunc.length - 1 ? phaseFunc[i] - phaseFunc[i+1] : 0);

			// At a jump, two points at the same X, one at each ±threshold, are inserted between i
			// and i+1. X values are bin indices, not Hz.
			if (Math.abs(pointsDiff) > phaseWrapThreshold) {

				float newX = 0f;
				pointsList.add(new Point2D.Float( i, phaseFunc[i])); // adding last point before break

				if (pointsDiff > 0) {  // if next point is lower than last point

					newX = (phaseWrapThreshold - phaseFunc[i])/(phaseFunc[i+1] + 360f - phaseFunc[i]) + i; // X value for adding new point
					pointsList.add(new Point2D.Float(newX , phaseWrapThreshold)); // adding point at the break
					pointsList.add(new Point2D.Float(newX , -phaseWrapThreshold)); // adding first point after break

				} else {              // if next point is higher than last point
					
					newX = (phaseWrapThreshold + phaseFunc[i])/(phaseFunc[i] + 360f - phaseFunc[i+1]) + i; // X value for adding new point
					pointsList.add(new Point2D.Float(newX , -phaseWrapThreshold)); // adding point at the break
					pointsList.add(new Point2D.Float(newX , phaseWrapThreshold)); // adding first point after break
				}
			} else {            // simple case - no jump over the threshold

				pointsList.add(new Point2D.Float( i, phaseFunc[i])); // adding point
			}
		}

		return pointsList;
	}
	
	/**
	 * Building unwrapped phases and gluing them togather
	 * @param func Array of straight numbers of angles (not normalized); 
	 * @return Array of phases; If the size of the initial array is N, the size of the resulting array is also N
	 */
	public static float[] unwrapPhase(float[] func){
		float offset = 0f;
		float glueFunc[] = new float[func.length];
		
		for(int i = 0; i < func.length; i++)
        {
            // The offset changes only from the next sample on, e.g. 170 then -170 gives a diff of
            // -340, so -170 becomes 190.
            glueFunc[i] = func[i] + offset;
            
            if(i < func.length-1) // check if next value should be glued:
            {
                float diff = func[i+1] - func[i];
                if(diff > 180f)
                    offset -= 360f;
                else if(diff < -180f)
                    offset += 360f;
            }
        }
        
        return glueFunc;
	}

    
    private static float[] wrapPhase(float[] func) {
		float splitFunc[] = new float[func.length];
        
        for (int i=0; i < func.length; i++) {

			// Java % keeps the sign of the dividend, hence the two branches: 190 → 10 → -170 and
			// -190 → -10 → 170.
			float x = (func[i] + 180)%360;
			if (x >= 0) {
				x -= 180;
			} else {
				x +=180;
			}
            
            splitFunc[i] = x;
		}
        
        return splitFunc;
	}
	

    /**
     * Find crossing point of given function with the threshold
     * @return frequency of first crossing down the threshold, or null if not found
     */
	public static Float getCrossing(float func[], float threshold)
	{
		// find first crossing down the threshold:
        for(int i = 0; i < func.length-1; i++)
        {
            // Only a strict downward crossing counts. The result is interpolated in Hz, e.g.
            // values 1 and -1 at bin 10 with threshold 0 give 10.5 × 0.61 ≈ 6.41.
            if(func[i] > threshold && func[i+1] < threshold)
                return BodeConfig.FREQ_MULT * (i + (func[i] - threshold)/(func[i] - func[i+1])); 
        }
        
        // not found
        return null;
	}
    
    /**
     * Requires both bit 1 and bit 4 of system to be set.
     */
    public boolean canGetPhaseGainMargin()
    {
        return ( (system & 4) > 0 && (system & 1) > 0 );
    }
    
    @Override
    public BodeResult clone()
    {
        try{
            // Object.clone is shallow, so the copy shares its arrays with the original.
            return (BodeResult)super.clone();
        } catch (java.lang.CloneNotSupportedException ignore) {
            return null;
        }
       
    }
}
