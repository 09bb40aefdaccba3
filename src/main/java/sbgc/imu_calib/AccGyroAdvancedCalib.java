package sbgc.imu_calib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sbgc.object.IMUCalib;
import sbgc.optimizer.IOptimizable;
import sbgc.optimizer.IOptimizedParams;
import sbgc.optimizer.Optimizer;
import sbgc.optimizer.SimplexOptimizerImpl;
import sbgc.utils.ArrayIterator;
import sbgc.utils.MathUtils;

/**
 * Multipoint acc and gyro calibration. The device is held still in a series of positions and moved
 * between them. The static averages fit the accelerometer so each averaged vector has length 1G.
 * The motion periods fit the gyro by rotating one static acc vector through the integrated rates
 * and comparing it with the next static average.
 */
public class AccGyroAdvancedCalib extends AdvancedCalibBase
{
	/** Constants defining valid range and other constants for error function  */
	public static final int SBGC32_ADVANCED_CALIB_SAMPLERATE = 125;
	public static final int DATA_SAMPLES_ACC_TO_GYRO_ALIGN_MAX = 15000; 
	public static final int 
		VARIANCE_NUM_SAMPLES = 125, 
		INITIAL_VARIANCE_NUM_SAMPLES = 250;
	/**
	 * Both thresholds are multiples of the initial variance. Entering motion needs 6x and leaving
	 * it needs only 4x, so a variance near one threshold does not toggle the state at every step.
	 */
	public static final float VARIANCE_THRESHOLD_STATIC_TO_MOTION = 6;
	public static final float VARIANCE_THRESHOLD_MOTION_TO_STATIC = 4;
	public static final int STATIC_DETECTOR_STEP_MS	= 20;
	/**
	 * Integer math: 20 * 125 / 1000 = 2 samples per detector step.
	 */
	public static final int STATIC_DETECTOR_STEP_SAMPLES = STATIC_DETECTOR_STEP_MS * SBGC32_ADVANCED_CALIB_SAMPLERATE / 1000; 
	public static final int STATIC_MIN_TIME_MS = 1500; // static min time
	public static final int 
		STATIC_POSITION_MIN_NUM = 12, 
		MOTION_POSITION_MIN_NUM = 12;
	public static final float 
		SBGC32_ACC_1G = 512.f, 
		SBGC32_GYRO_FULL_RANGE = 2000.f, 
		SBGC32_GYRO_RAD_US_SCALE = (SBGC32_GYRO_FULL_RANGE / 32767.f * MathUtils.DEG_TO_RAD / 1000000.f); 
	public static final float 
		ACC_OPTIMIZE_MAX_ALLOWED_RESIDUAL = 5.0f, 
		GYRO_OPTIMIZE_MAX_ALLOWED_RESIDUAL = SBGC32_GYRO_FULL_RANGE * 0.01f; // TODO find good estimation
		
	public static final float ACC_TO_GYRO_ALIGN_CORR_RAD_MAX = (3.0f * MathUtils.DEG_TO_RAD);

	float progressInitVariance;
	int progressStaticTime_us;
	
	public AccGyroAdvancedCalib(IExtRefSensorCalib extRefSensorCalibListener, IMUCalib imuCalib, int calibMode)
	{
		super(extRefSensorCalibListener, imuCalib, calibMode, DATA_SAMPLES_ACC_TO_GYRO_ALIGN_MAX);

		progressDialog.showState(true);
	}
	
	List<String> getDataFields()
	{
		return Arrays.asList("gyro_x", "gyro_y", "gyro_z", "acc_x", "acc_y", "acc_z", "dt_us");
	}

	/**
	 * Mean squared distance of ext_data (the acc columns in the log) from its mean, over a window
	 * centred on atIdx with length/2 samples each side. For example, (125, 250) spans the initial
	 * still phase.
	 */
	float calcSquareVariance(int atIdx, int length)
	{
		ArrayIterator<ExtRefDataSample> range = new ArrayIterator<ExtRefDataSample>(samples, 
			atIdx - length / 2, atIdx + length / 2);
		
		float [] mean = new float [3];
		for (ExtRefDataSample s: range)
			MathUtils.vector_inc(mean, s.ext_data);
		
		MathUtils.vector_mult_var(mean, 1.0f / range.size());

		float variance = 0;
		for (ExtRefDataSample s: range)
			for (int j = 0; j < 3; ++j)
			{
				float d = s.ext_data[j] - mean[j];
				variance += d*d;
			}
		return variance / range.size();
	}
    
	/** Rotate raw accelerometer values to SBGC32 visual coordinates system */	
	public void acc_sens_raw_map_to_sbgc32(float [] accRaw)
	{
		// Flips the X and Y signs in place. Applying it twice restores the input, so apply it
		// exactly once per vector.
		accRaw[0] = -accRaw[0];
		accRaw[1] = -accRaw[1];
	}

	/** Rotate raw gyroscope values to SBGC32 visual coordinates system */	
	@SuppressWarnings("unused")
	public void gyro_sens_raw_map_to_sbgc32(float [] gyroRaw)
	{
		gyroRaw[2] = -gyroRaw[2];
	}

	/** Rotate raw magnetometer values to SBGC32 visual coordinates system */	
	public void mag_sens_raw_map_to_sbgc32(float [] magRaw)
	{
		magRaw[2] = -magRaw[2]; 
	}
    
	@Override
	protected void onSampleAdded(int sampleIdx)
	{
		// Live operator feedback only; process() repeats the detection on the full buffer. The
		// first 250 samples are counted as static time.
		if (sampleIdx < INITIAL_VARIANCE_NUM_SAMPLES)
		{
			if (sampleIdx == 0)
			{
				progressDialog.setState(false, "initializing, do not move..");
				progressStaticTime_us = 0;
			}
			progressStaticTime_us += samples[sampleIdx].dt_us;
		}
		else if (sampleIdx == INITIAL_VARIANCE_NUM_SAMPLES)
		{
			// Computed once, when sample 250 arrives, from the initial still window. Every later
			// variance is compared against this value.
			progressInitVariance = calcSquareVariance(VARIANCE_NUM_SAMPLES, INITIAL_VARIANCE_NUM_SAMPLES);
		}
		else
		{
			// The window is centred half a window back, so it ends at the newest sample.
			int varianceAtIdx = sampleIdx - VARIANCE_NUM_SAMPLES / 2;
			float variance = calcSquareVariance(varianceAtIdx, VARIANCE_NUM_SAMPLES);
			
			// A zero static time doubles as the "moving" state. It is reset to 0 on detected
			// motion.
			if (progressStaticTime_us == 0)
			{	// not static
				if (variance < progressInitVariance * VARIANCE_THRESHOLD_MOTION_TO_STATIC)
				{	
					// became static 
					progressDialog.setState(false, "calibrating, do not move..");
					progressStaticTime_us += samples[sampleIdx].dt_us;
				}
			}
			else
			{
				if (variance > progressInitVariance * VARIANCE_THRESHOLD_STATIC_TO_MOTION)
				{	
					// became moving 
					progressStaticTime_us = 0;
					progressDialog.setState(true, "moving to new position..");
				}
				else
				{	// still calibrating
					progressStaticTime_us += samples[sampleIdx].dt_us;
					// After 1.5 s (1500 ms * 1000 us) of stillness, the operator is prompted to
					// move on.
					if (progressStaticTime_us > STATIC_MIN_TIME_MS * 1000)
						progressDialog.setState(true, "move to new position");
				}
			}
		}
	}
    
	@Override
	void process() throws Exception
	{
		// Starts as static because the recording begins with the initial still phase.
		boolean	isStatic = true;
		int phaseStartIdx = 0;
		CalibPeriod curPeriod = null;
		ArrayList<CalibPeriod> periodList = new ArrayList<CalibPeriod>();
		float 
			minVariance = Float.MAX_VALUE, 
			variance;
		int motionCnt = 0;
		
	    // Calculate initial variance of samples for detecting motion by comparing variance of initial position with current 
		final float initVariance = calcSquareVariance(VARIANCE_NUM_SAMPLES, INITIAL_VARIANCE_NUM_SAMPLES);  
		logger.debug(String.format("Initial variance: %.4f", initVariance));
	    
	    // Separate input samples into static and motion periods
		
	    for (int idx = 0; idx < samples.length; idx += STATIC_DETECTOR_STEP_SAMPLES)
	    {
	    	variance = calcSquareVariance(idx, VARIANCE_NUM_SAMPLES);
			if (variance < minVariance)
				minVariance = variance;
			
			// Check if initial phase was static: variance is too low to be detected as motion
			if (minVariance < initVariance * 0.3f)
			{
				throw new Exception("Initialization phase was not static!");
			}
			
			// At the last step an open static period is closed even without motion.
			boolean isFinished = idx + STATIC_DETECTOR_STEP_SAMPLES >= samples.length;  
			
			if (isStatic && (variance > initVariance * VARIANCE_THRESHOLD_STATIC_TO_MOTION || isFinished))
			{
				// From static to motion
				CalibPeriod p = new CalibPeriod();
				// Covers samples phaseStartIdx to idx exclusive. The sums are averaged only if the
				// period is kept.
				final int numSamples = idx - phaseStartIdx;
				for (int i = phaseStartIdx; i < idx; ++i)
				{
					MathUtils.vector_inc(p.accAvg, samples[i].ext_data);
					MathUtils.vector_inc(p.gyroBias, samples[i].int_data);
					// Holds microseconds until the division by 1000 below.
					p.static_time_ms += samples[i].dt_us;
				}
				p.static_time_ms /= 1000;
				// Put the period 
				if (p.static_time_ms > STATIC_MIN_TIME_MS)
				{	// Period duration is > STATIC_MIN_TIME_MS
					MathUtils.vector_mult_var(p.accAvg, 1.0f / numSamples);
					MathUtils.vector_mult_var(p.gyroBias, 1.0f / numSamples);
					periodList.add(p);
					// Links the previous period to this average. The gyro cost integrates from
					// curPeriod.accAvg and compares the result with accAvgNext.
					if (curPeriod != null)
						curPeriod.accAvgNext = p.accAvg;
				}
				else
				{
					logger.debug(String.format("Period is too short: %d ms", p.static_time_ms));
				}
				
				phaseStartIdx	= idx; 
				isStatic 		= false; 
				curPeriod 		= p;
				minVariance 	= Float.MAX_VALUE;
			}
			else if (!isStatic && variance < initVariance * VARIANCE_THRESHOLD_MOTION_TO_STATIC)
			{
				// From motion to static
				if (curPeriod != null)
				{
					// The motion samples run from the end of the static period up to the start of
					// the next one.
					curPeriod.gyroSamples = new ArrayIterator<ExtRefDataSample>(samples, phaseStartIdx, idx);
					++motionCnt;
					for (ExtRefDataSample s: curPeriod.gyroSamples)
						curPeriod.motion_time_ms += s.dt_us;
					curPeriod.motion_time_ms /= 1000;
				}
				
				logger.debug(String.format("Period %d: satic time=%d ms, motion time=%d ms, min.variance=%.4f ", periodList.size(), curPeriod.static_time_ms, curPeriod.motion_time_ms, minVariance));

				phaseStartIdx	= idx; 
				isStatic 		= true;
			}
	    }

	    if (periodList.size() < STATIC_POSITION_MIN_NUM)
	    	throw new Exception(String.format("Not enoguh static positions: %d of %d", periodList.size(), STATIC_POSITION_MIN_NUM));

	    if (motionCnt < MOTION_POSITION_MIN_NUM)
	    	throw new Exception(String.format("Not enought motion positions: %d of %d", motionCnt, MOTION_POSITION_MIN_NUM));

	    SensorCalibOptimized accCalib, gyroCalib;

	    // Calibrate acc (correct scale and non-orthogonality)
	    {
			logger.debug("Calibrating accelerometer..");
	    	
			accCalib = 
				new SensorCalibOptimized(SensorCalib.SensorType.ACC, 
					0.1f, 100.f, 5.0f * MathUtils.DEG_TO_RAD, 0);

	    	Optimizer accOptimizer = new SimplexOptimizerImpl(new IOptimizable()
	    	{
	    		float [] acc_calibrated = new float[3];  
	    		
	    		/** Cost function for optimizer: returns mean squared deviation of calibrated period average vector length from 1G  */
				@Override
				public float cost_function(IOptimizedParams p) throws Exception
				{
					SensorCalib c = (SensorCalib)p;
					float err = 0; 
					for (CalibPeriod period: periodList)
					{
						c.apply(period.accAvg, acc_calibrated);
						// The cost is 0 when every calibrated period average has length 512, i.e.
						// 1G.
						float diff = MathUtils.vector_mod(acc_calibrated) - SBGC32_ACC_1G;
						err += diff * diff;
					}
			    	return err / periodList.size();
				}
			}, this);
	    	
			float cost = accOptimizer.optimize(accCalib);
			if (cost > ACC_OPTIMIZE_MAX_ALLOWED_RESIDUAL && 
				!confirmWarningAndContinue(String.format("Accelerometer calibration did not find a good solution.\nError is %.4f", cost)))
				throw new Exception("Cancelled by the user.");
			
		    // Correct average values for each period: apply calibration (scale, align, orthogonality) and map to SBGC32 visual coordinates system
	    	for (CalibPeriod period: periodList)
	    	{
	    		// Runs after the acc optimizer, so that fit saw raw averages. From here on accAvg
	    		// holds calibrated, remapped vectors, which the gyro cost relies on.
	    		accCalib.apply(period.accAvg, period.accAvg);
				acc_sens_raw_map_to_sbgc32(period.accAvg);
	    	}
	    }
	    
	    // Calibrate gyro (align and offsets)
	    {
			logger.debug("Calibrating gyroscope..");
	    	// Calculate gyroscope calibraion parameters
	    	
	    	// Calibrate gyroscope: align values, parameters=IMU to BGC32 visual alignment matrix
	    	// Cost function: the deviation of acc vector calculated by gyroscopic integration from measured acc vector at the end of motion period.
			gyroCalib = 
				new SensorCalibOptimized(SensorCalib.SensorType.GYRO, 
					0.05f, 0, 5.0f * MathUtils.DEG_TO_RAD, ACC_TO_GYRO_ALIGN_CORR_RAD_MAX);
			
			Optimizer gyroOptimizer = new SimplexOptimizerImpl(new IOptimizable()
			{
				float [] 
					tmp_f = new float[3], 
					acc_f = new float[3];
				
				/** Cost function for optimizer */
				public float cost_function(IOptimizedParams p) throws Exception
				{
					SensorCalib gyroCalib = (SensorCalib)p;
					
					float err = 0;
					float errCnt = 0;
					
					for (CalibPeriod period: periodList)
					{
						// Only periods with both a motion segment and a following static average
						// contribute.
						if (period.gyroSamples == null || period.accAvgNext == null)
							continue;
						
						// The bias is not fitted. Each period uses its own measured static gyro
						// average.
						MathUtils.vector_copy(gyroCalib.bias, period.gyroBias);

						// Calculate acc vector at the end of motion period by gyroscopic integration
						MathUtils.vector_copy(acc_f, period.accAvg);
						for (ExtRefDataSample s: period.gyroSamples)
						{
							gyroCalib.apply(s.int_data, tmp_f);
							// mapping gyroscope to visual orientation
							gyro_sens_raw_map_to_sbgc32(tmp_f);
							// rate * dt_us * scale gives the rotation angle in radians for this
							// sample.
							MathUtils.vector_mult_var(tmp_f, s.dt_us * SBGC32_GYRO_RAD_US_SCALE); // TODO correct timing?
							MathUtils.vector_rotate(acc_f, tmp_f);
						}

						// Compare with measured acc value on the next calibration period
						MathUtils.vector_dec(acc_f, period.accAvgNext);
						err += MathUtils.vector_pow2(acc_f);
						errCnt++;
					}
					return err / errCnt;
				}
			}, this);

			float cost = gyroOptimizer.optimize(gyroCalib);
			if (cost > GYRO_OPTIMIZE_MAX_ALLOWED_RESIDUAL && 
				!confirmWarningAndContinue(String.format( "Gyroscope calibration did not find a good solution.\nError is %.4f", cost)))
				throw new Exception("Cancelled by the user.");
	    }
	    
	    // Save results to IMUCalib object (for future write to SBGC32)
		if (imuCalib != null)
		{
			for (int i = 0; i < 3; ++i)
			{
				// The gyro-to-acc alignment is moved onto the acc with the opposite sign, and the
				// gyro alignment is zeroed. The saved gyro bias is the mean over all kept periods.
				accCalib.align_corr[i] = -gyroCalib.align_corr[i];
				gyroCalib.align_corr[i] = 0.f;
			}
			MathUtils.vector_set_zero(gyroCalib.bias);
			for (CalibPeriod period: periodList)
				MathUtils.vector_inc(gyroCalib.bias, period.gyroBias);
			MathUtils.vector_mult_var(gyroCalib.bias, 1.0f / periodList.size()); 
			accCalib.saveIMUCalib(imuCalib);
			gyroCalib.saveIMUCalib(imuCalib);
		}
		
		// Passes null: the listener gets no SensorCalib, and the results are only in imuCalib.
		onCalibrationFinished(null);
	}
}
