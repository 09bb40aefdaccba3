/*
 * One calibration sample: an internal and an external three-axis vector, a time step in
 * microseconds, and the external vector's length cached in ext_mod. Samples are built from a
 * serial message, or from semicolon-separated lines that toCSVString produces, logToFile writes
 * and readFromFile parses back. checkSphereDistribution judges whether a set of external vectors
 * covers enough distinct directions.
 */
package sbgc.imu_calib;

import java.io.BufferedReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import sbgc.service.SerialCommand;
import sbgc.utils.DataLogger;
import sbgc.utils.MathUtils;

public class ExtRefDataSample
{
	public float[] int_data; // X, Y, Z
	public float[] ext_data; // X, Y, Z
	
	public int dt_us = 0;
	
	/**
	 * Set by the message constructor and by readFromFile; the no-argument constructor leaves it 0.
	 */
	public float ext_mod;

	/**
	 * English symbols keep the decimal separator a dot under any default locale, as
	 * Float.parseFloat in readFromFile expects; 512 is written as "5.12E2".
	 */
	private static final DecimalFormat floatFormatter = new DecimalFormat("0.#####E0", new DecimalFormatSymbols(Locale.ENGLISH));

	public static final int
		DISTRIBUTION_CONE_NUM 	  		= 6;
	public static final float
		DISTRIBUTION_CONE_COS_ANGLE		= 0.5f; // 60 degrees

    /**	Check external vector distribution over unit sphere.
		Returns true if distribution is close enough to uniform. */
	public static boolean checkSphereDistribution(ExtRefDataSample[] samples, float threshold)
	{
		// Greedy clustering. Each sample above the threshold whose cosine to every existing centre
		// is at most 0.5 (60 degrees or more away) becomes a new centre. The method returns true
		// as soon as 6 centres exist, and samples at or below the threshold are ignored.
		float[][] cones = new float[DISTRIBUTION_CONE_NUM][];
		int	coneNum = 0;
		
		for (int i = 0; i < samples.length; ++i)
		{
			ExtRefDataSample s = samples[i]; 
	    	if (s.ext_mod > threshold)
	    	{
	    		boolean isFound = false;
		    	for (int c = 0; c < coneNum && !isFound; ++c)
		    		if (MathUtils.vector_cos_angle(s.ext_data, cones[c]) > DISTRIBUTION_CONE_COS_ANGLE)
		    			isFound = true;
		    	// If vector is not in any of given cones, create new cone: this point became cone center
		    	if (!isFound)
		    	{
		    		cones[coneNum++] = s.ext_data; 
        			// If DISTRIBUTION_CONE_NUM distinct cones are found, then distrubition is OK
		    		if (coneNum >= DISTRIBUTION_CONE_NUM)
		        		return true;
		    	}
	    	}
		}
		return false;
	} 
	
	public ExtRefDataSample()
	{
		int_data 		= new float[3];
		ext_data 		= new float[3];
	}
	
	public ExtRefDataSample(SerialCommand cmd, int calibType) throws Exception
	{
		int_data 		= cmd.readFloat3();
		ext_data 		= cmd.readFloat3();
		
		if (calibType == AdvancedCalibBase.CALIB_MODE_ACC_GYRO_MULTIPOINT)
			dt_us		= cmd.readWordUnsigned();
		
		ext_mod			= MathUtils.vector_mod(ext_data);
	}
	
	private static void appendFloatArr(StringBuffer s, float[] arr)
	{
		for (int i = 0; i < arr.length; ++i)
		{
			// A separator is written only when the buffer already holds text, so the first value
			// has no leading semicolon; for example, 1,2,3 / 4,5,6 / 0 becomes
			// "1E0;2E0;3E0;4E0;5E0;6E0;0".
			if (s.length() > 0)
				s.append(";");
			s.append(floatFormatter.format(arr[i]));
		}
	}

	public String toCSVString()
	{
		StringBuffer s = new StringBuffer();
		appendFloatArr(s, int_data);
		appendFloatArr(s, ext_data);
		s.append(";");
		s.append(Integer.toString(dt_us));
		return s.toString();
	}
	
	public static void logToFile(ExtRefDataSample[] samples, DataLogger dataLogger) throws Exception
	{
    	for (int i = 0; i < samples.length; ++i)
    		if (samples[i] != null)
    			dataLogger.logData(samples[i].toCSVString());
	} 
	
	public static ExtRefDataSample[] readFromFile(BufferedReader reader) throws Exception
	{
		ArrayList<ExtRefDataSample> list = new ArrayList<ExtRefDataSample>();
		String line;
		for (;;)
		{
			line = reader.readLine();
			if (line == null)
				break;
			String[] values = line.split(";");
			// Asserts run only with assertions enabled; a line with fewer than 7 fields otherwise
			// fails on the array index below.
			assert(values.length == 7);
			ExtRefDataSample s = new ExtRefDataSample();
			for (int i = 0; i < 6; ++i)
			{
				float val = Float.parseFloat(values[i]);
				if (i < 3)
					s.int_data[i] = val;
				else
					s.ext_data[i-3] = val; 
			}
			s.dt_us = Integer.parseInt(values[6]);
			s.ext_mod = MathUtils.vector_mod(s.ext_data);
			list.add(s);
		} 
		// An empty reader yields an empty array.
		return list.toArray(new ExtRefDataSample[0]);
	}

}
