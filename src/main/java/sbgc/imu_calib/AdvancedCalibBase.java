/*
 * Base for calibrations that collect many samples on a background thread. start launches run,
 * which pauses realtime data and shows a progress dialog. It then sends a start command, queues
 * incoming sample messages from the serial dispatcher until the array is full, sends the stop
 * command and logs the samples to CSV. Finally it calls the subclass's process to compute the
 * result. Subclasses supply process and getDataFields, and may override onSampleAdded, which run
 * calls with each new sample's index. The samples array is sized by the constructor and is
 * truncated if the user finishes early.
 */
package sbgc.imu_calib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jdesktop.application.ResourceMap;

import sbgc.object.IMUCalib;
import sbgc.service.CommandResponseListener;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.DataLogger;
import sbgc.utils.Log;

import callalin.DialogProgress;
import callalin.CallaLinApp;

public abstract class AdvancedCalibBase implements Runnable, IProgressListener
{
	///////////////////////////////////////

	protected static Log logger = null;
	/**
	 * Both statics are filled lazily by the first constructed instance and then shared by all
	 * later ones.
	 */
	public static ResourceMap resourceMap = null;

	///////////////////////////////////////

	public final static int CALIB_MODE_EXT_IMU_GYRO = 27; 
	public final static int CALIB_MODE_EXT_IMU_ALIGN = 28; 
	public final static int CALIB_MODE_ACC_GYRO_MULTIPOINT = 34; 
	
	public final static int CALIB_ACTION_STOP = 0;
	public final static int CALIB_ACTION_START = 1;	

	// Input and output files
	public final static String LOG_DATA_TO_FILE = "advanced_calib.csv"; 
	public final static String LOAD_DATA_FROM_FILE = null; 

	///////////////////////////////////////
	
	protected IExtRefSensorCalib extRefSensorCalibListener = null;
	protected ExtRefDataSample[] samples = null;

	IMUCalib imuCalib;
	protected int calibMode;

	protected DialogProgress progressDialog = null;
	
	///////////////////////////////////////////////////
	
	protected AdvancedCalibBase(IExtRefSensorCalib extRefSensorCalibListener, IMUCalib imuCalib, int calibMode, int dataSamples)
	{
		if (resourceMap == null)
			resourceMap = CallaLinApp.getResourceMap();
		if (logger == null)
			logger = Log.getLogger(AdvancedCalibBase.class.getName());

		this.extRefSensorCalibListener = extRefSensorCalibListener;
		this.imuCalib = imuCalib;
		this.calibMode = calibMode;
		
		// Capacity is fixed here; run fills indices from 0 upward in arrival order and stops when
		// the array is full.
		samples = new ExtRefDataSample[dataSamples];
		
		progressDialog = new DialogProgress(CallaLinApp.mainView.getFrame(), resourceMap.getString("title.ext_gyro_calib"));

		// Only the multipoint mode can be ended early by the user; run then trims samples to the
		// number actually received.
		if (calibMode == CALIB_MODE_ACC_GYRO_MULTIPOINT)
			progressDialog.enableFinishButton(true);
	}

	public void start()
	{
		new Thread(this).start();
	}
	
	public void run()
	{
		logger.info(String.format("Starting advanced calibration %d..", calibMode));
		// The previous pause state is kept and restored in the finally block, so realtime data
		// returns to how it was even when calibration fails.
		boolean oldRTState = RealtimeDataThread.pause(true);

		progressDialog.showDialogNewThread();
		
		try
		{
			if (LOAD_DATA_FROM_FILE != null)
			{
				// Read sample data from file
				BufferedReader reader = new BufferedReader(new FileReader(DataLogger.logFileByName(LOAD_DATA_FROM_FILE)));
				reader.readLine();
				samples = ExtRefDataSample.readFromFile(reader);
			}
			else
			{
				// Read data samples from SBGC32R
				int sampleCnt = 0;
				int progress = 0;

				SerialCommand cmd = new SerialCommand(115);
				cmd.writeByte(calibMode); 
				cmd.writeByte(CALIB_ACTION_START);
				cmd.writeEmptyArr(18);
				
				// Waits up to 3000 ms for the confirmation. If none arrives, no data listener is
				// registered and the exception reaches the outer catch, which reports it.
				if (!CommandResponseListener.sendCommandAndWaitConfirm(cmd, 3000))
					throw new Exception("No confirmation on calibration command");
					
				// Samples can come faster than one at a time is taken, so each one is queued
				final LinkedBlockingQueue<SerialCommand> dataQueue = new LinkedBlockingQueue<SerialCommand>();
				CommandResponseListener cmdDataListener = new CommandResponseListener(115)
				{
					@Override
					public void onCommandReceived(SerialCommand dataCmd)
					{
						dataQueue.add(dataCmd);
					}
				};
				
				SerialCommandDispatcher.getInstance().addResponseListener(cmdDataListener);
				
				try
				{
					while (sampleCnt < samples.length)
					{
						try
						{
							// Each message is awaited for at most 3000 ms, so a stalled stream
							// ends acquisition with an error instead of blocking forever.
							SerialCommand dataCmd = dataQueue.poll(3000, TimeUnit.MILLISECONDS);
							if (dataCmd == null)
								throw new Exception("Timeout waiting data, calibration interrupted.");
	
							// Only messages with this id become samples; any other message still
							// refreshes progress without taking a slot.
							if (dataCmd.id == 115)
							{
								ExtRefDataSample s = new ExtRefDataSample(dataCmd, calibMode);
								samples[sampleCnt] = s;
								onSampleAdded(sampleCnt);
								++sampleCnt;
							}
							
							// Integer percentage that rounds down, e.g. 3750 of 15000 samples
							// gives 25.
							progress = sampleCnt * 100 / samples.length;
							
							if (!progressDialog.onProgressChange(progress))
								throw new Exception("Calibration interrupted by user.");
							
							if (progressDialog.isFinished())
							{	// User finished the calibration process (for ACC_GYRO calibration)
								// Trimmed to the received count so that logging and process see
								// only filled entries.
								samples = Arrays.copyOf(samples, sampleCnt);
								break;
							}
							
						}
						catch (InterruptedException ignore)
						{ // Interrupted, finish the job
							break;
						}
					}
				}
				finally
				{
					// Runs on every exit from the loop, including timeout and user cancel, so the
					// device is always told to stop and the listener is detached.
					sendStopCalibCmd();
					SerialCommandDispatcher.getInstance().removeResponseListener(cmdDataListener);
				}
				
				// Save the data for future analysis
				if (LOG_DATA_TO_FILE != null)
				{
					try
					{
						DataLogger dataLogger = new DataLogger(LOG_DATA_TO_FILE, false);
						dataLogger.setHeader(getDataFields());
						ExtRefDataSample.logToFile(samples, dataLogger);
						dataLogger.finish();
					}
					catch (Exception e)
					{
						// A logging failure is only recorded; processing of the collected samples
						// continues.
						logger.error("Failed to start data logging: " + e.toString());
					}
				}
			}

			progressDialog.setAction("Computing calibration values..");
			progressDialog.showState(false);
			
			// Calibrate using pre-acquired samples
			process();
		}
		catch (Exception e)
		{
			logger.error(e.toString());
			CallaLinApp.mainView.showErrorMessage("Calibration not finished: " + e.getMessage());
		}
		finally
		{
			// Closes the dialog whether process succeeded or threw.
			progressDialog.onProgressFinish(true);
			RealtimeDataThread.pause(oldRTState);
		}
	}
	
	/**
	 * Uses the same layout as the start command, with the action byte set to stop. Exceptions are
	 * only logged, so the finally block in run still removes the listener.
	 */
	void sendStopCalibCmd()
	{
		try
		{
			SerialCommand cmd = new SerialCommand(115);
			cmd.writeByte(calibMode);
			cmd.writeByte(CALIB_ACTION_STOP);
			cmd.writeEmptyArr(18);
			SerialCommandProcessor.sendCommand(cmd);					
		}
		catch (Exception ee)
		{
			logger.stackTrace(ee);
		}
	}
	
	///////////////////////////////////////////

	/** Computes the calibration from the acquired samples */
	abstract void process() throws Exception;

	abstract List<String> getDataFields();

	///////////////////////////////////////////
	
	protected void onCalibrationFinished(final SensorCalib c)
	{
		// run executes on a worker thread, so the listener is called later on the Swing event
		// thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (extRefSensorCalibListener != null)
					extRefSensorCalibListener.onExtRefSensorCalibFinished(c);
			}
		});
	}
	
	///////////////////////////////////////
	
	public void onProgressStart(String statusMsg, boolean modal) 
	{
	}
	
	public boolean onProgressChange(int val)
	{
		return progressDialog.onProgressChange(val);
	}

	public void onProgressFinish(boolean isSuccess) 
	{
		progressDialog.onProgressFinish(isSuccess);
	}

	public boolean confirmWarningAndContinue(String message)
	{
		return CallaLinApp.mainView.showConfirmDialog(message + "\nDo you want to continue with this result?");
	}
	
	/** Optional actions when the new sample is added */
	protected void onSampleAdded(int sampleIdx) { }
}
