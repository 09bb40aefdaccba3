/*
 * Runs a modal dialog for calibrating the board's accelerometer and gyroscope, with a pair of
 * toggles that choose between two sensor types. On firmware 2438 or later the constructor starts
 * this object as a background thread. That thread polls the board with command 49 about every 100
 * ms, parses each reply and updates the Swing widgets: acceleration bars, gyro noise meter,
 * per-axis icons, temperatures and calibration ranges. Buttons send calibration commands through
 * sendCmdCalibrate, which targets curSensorType, the type the board last reported; the poll itself
 * asks for wantSensorType, the user's choice. Backup and restore take over the progress bar
 * through the IProgressListener callbacks. An optional Advanced tab reads an IMUCalib object,
 * mirrors it into spinners and writes edited values back.
 */
package callalin;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.jdesktop.application.Action;

import sbgc.imu_calib.AccGyroAdvancedCalib;
import sbgc.imu_calib.ExtGyroCalibration;
import sbgc.imu_calib.IExtRefSensorCalib;
import sbgc.imu_calib.SensorCalib;
import sbgc.object.BoardInfo;
import sbgc.object.IMUCalib;
import sbgc.service.BackupIMUCalibThread;
import sbgc.service.CommandResponseListener;
import sbgc.service.RealtimeDataThread;
import sbgc.service.RestoreIMUCalibThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.IProgressListener;
import sbgc.ui.SensorBarPanel;
import sbgc.utils.AvgFilter;
import sbgc.utils.FileUtil;

public class DialogSensorCalibration extends MyDialog implements Runnable, IProgressListener {

	/**
	 * Half-span of the acceleration bar display: the bar panel is built for -512..+512, so raw
	 * axis values from the poll reply are drawn against that range.
	 */
	private static final int ACC_RANGE	= 512;

	/**
	 * Progress byte from the latest poll reply. When it is above zero and no backup or restore is
	 * running, it is shown on the progress bar.
	 */
	int progress = 0;
	/**
	 * Sensor type from the last poll reply, or the constructor argument before any reply arrives;
	 * extended calibration commands are sent for this type. Value 2 selects the frame toggle and
	 * any other value selects the camera toggle.
	 */
	int curSensorType = -1;
	/**
	 * Sensor type written into every poll request and used by backup and restore. It is set only
	 * by the constructor and the two toggle actions, so it can differ from curSensorType until the
	 * board answers with the new type.
	 */
	int wantSensorType = -1;
	/**
	 * Created in the constructor and fed a new set of three axis values from each poll reply on
	 * the Swing thread.
	 */
	SensorBarPanel accBarPanel = null;
	/**
	 * Receives one gyro noise value per poll reply, computed in run() from the running average.
	 */
	PeakMeterPanel gyroMeterPanel = null;
	/**
	 * Shown on axis label i when bit i of the reply's limits byte is set; the label is cleared to
	 * no icon otherwise.
	 */
	ImageIcon okMark = null;
	/**
	 * Four icons indexed by each axis's temperature counter from the reply; counters above 3 all
	 * show the last icon.
	 */
	ImageIcon[] tempMark = null;
	/**
	 * Three-pixel border on the axis label the board currently reports as the one being
	 * calibrated.
	 */
	final Border selectedBorder = new LineBorder(new Color(0x33,0x99,0xFF),3);
	/**
	 * Axis labels in the order X, x, Y, y, Z, z. Index 2*axis is used for a non-negative reading
	 * and 2*axis+1 for a negative one, and the same index i selects bit i of the limits byte.
	 */
	private JLabel[] accAxisLabels = null;
	/**
	 * Temperature icon labels, in the same index order as accAxisLabels and the six per-axis
	 * counters of the reply.
	 */
	private JLabel[] accTempAxisLabels = null;
	/**
	 * Index of the highlighted label in accAxisLabels; -1 means none yet, which also keeps the
	 * switch sound from playing on the very first highlight.
	 */
	private int accCurAxis = -1;
	/**
	 * True only when the firmware check in the constructor passes. It switches sendCmdCalibrate
	 * between the extended calibration call and a bare command id.
	 */
	boolean interactiveMode = false;
	/**
	 * Signed temperature byte from the last poll reply, shown with a ℃ suffix.
	 */
	int temperature;
	/**
	 * Polling thread started in the constructor; it stops by itself once isClosed() reports true,
	 * or on an interrupt or exception.
	 */
	Thread infoThread = null;
	// waits completing setting temperature check box
	int waitSetTempEnabled = 0;
	/**
	 * True between onProgressStart and onProgressFinish; while set, the poll loop leaves the
	 * progress bar to the backup or restore task.
	 */
	boolean progressListenerConnected = false;
	/**
	 * Calibration data loaded by buttonAdvancedRead; null until a read succeeds. The write and
	 * advanced calibration buttons stay disabled until then, and every method here checks for null
	 * before use.
	 */
	IMUCalib imuCalib = null;
	/**
	 * Advanced-tab spinner groups, each indexed 0..2. updateIMUCalib and applyIMUCalib copy index
	 * i to and from the matching IMUCalib getter and setter for axis i.
	 */
	JSpinner accScale[];
	JSpinner accBias[];
	/**
	 * Orthogonality spinners in the order Y_z, Z_y, Z_x, so index 0 maps to getAccOrthCorrDeg(0)
	 * and the Y_z spinner.
	 */
	JSpinner accOrthCorr[];
	/**
	 * Alignment spinners use the rotation spinners in X, Y, Z order.
	 */
	JSpinner accGyroAlignCorr[];
	JSpinner gyroScale[];
	JSpinner gyroBias[];
	/**
	 * Gyro orthogonality spinners keep the same Y_z, Z_y, Z_x order as the accelerometer group.
	 */
	JSpinner gyroOrthCorr[];

	/**
	 * Builds the form and pauses the shared realtime data thread for the dialog's lifetime;
	 * onCloseDialog resumes it. It then adds the bar and meter panels and decides from the
	 * firmware version whether to poll at all.
	 */
	public DialogSensorCalibration(Frame parent, int sensorType) {
		super(DialogSensorCalibration.class, parent, CallaLinApp.getResourceMap().getString("title.dialog_sensor_calibration"));
		initComponents();
		// onCloseDialog resumes the thread, so each dialog instance pauses and resumes it exactly
		// once.
		RealtimeDataThread.suspend(true);
		
		// Sets the toggles and factory buttons before the first reply. wantSensorType starts
		// equal, so the first poll asks for the same type the dialog opened with.
		updateCurSensorType(sensorType);
		wantSensorType = sensorType;
		// Added into jPanelAccBar, whose BorderLayout lets it fill the bordered area.
		accBarPanel = new SensorBarPanel(-ACC_RANGE, ACC_RANGE, "-G", "+G", false, false);
		jPanelAccBar.add(accBarPanel);
		gyroMeterPanel = new PeakMeterPanel(new float[]{10f,20f,30f}, 20, null);
		jPanelGyroMeter.add(gyroMeterPanel);
		// The bar appears only while progress is being reported, either by poll replies or by a
		// backup or restore.
		jProgressBar.setVisible(false);

		// This order must match the bit and index scheme in run(): both bit i of the limits byte
		// and the computed axis index select element i.
		accAxisLabels = new JLabel[] { jLabel_X, jLabel_x, jLabel_Y, jLabel_y, 	jLabel_Z, jLabel_z };
		accTempAxisLabels = new JLabel[] { jLabelTemp_X, jLabelTemp_x, jLabelTemp_Y, jLabelTemp_y, 	jLabelTemp_Z, jLabelTemp_z };

		// Loaded once here; run() compares each label's current icon by reference against these
		// objects to avoid redundant updates.
		okMark = new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/ok-blue.png"));
		// Indexed by the per-axis temperature counter from the reply, after run() clamps it to at
		// most 3.
		tempMark = new ImageIcon[]{
			new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-0.png")),
			new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-1.png")),
			new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-2.png")),
			new ImageIcon(DialogSensorCalibration.class.getResource("/callalin/resources/temp-3.png"))
		};
		
		//-- advanced links --
		accScale = new JSpinner[]{ jSpinnerAccScaleX, jSpinnerAccScaleY, jSpinnerAccScaleZ };
		accBias = new JSpinner[]{ jSpinnerAccBiasX, jSpinnerAccBiasY, jSpinnerAccBiasZ };
		accOrthCorr = new JSpinner[]{ jSpinnerAccOrth_Y_z, jSpinnerAccOrth_Z_y, jSpinnerAccOrth_Z_x };
		accGyroAlignCorr = new JSpinner[]{ jSpinnerAccGyroRotX, jSpinnerAccGyroRotY, jSpinnerAccGyroRotZ };
		// Gyro arrays use X, Y, Z order like the accelerometer ones, so one loop index serves
		// both.
		gyroScale = new JSpinner[]{ jSpinnerGyroScaleX, jSpinnerGyroScaleY, jSpinnerGyroScaleZ };
		gyroBias = new JSpinner[]{ jSpinnerGyroBiasX, jSpinnerGyroBiasY, jSpinnerGyroBiasZ };
		gyroOrthCorr = new JSpinner[]{ jSpinnerGyroOrth_Y_z, jSpinnerGyroOrth_Z_y, jSpinnerGyroOrth_Z_x };
		//-- end advanced links --
		
		if (BoardInfo.checkMinFirmwareVer(2438)) {
			// Set before the thread starts, so sendCmdCalibrate uses extended commands from the
			// first click onward.
			interactiveMode = true;
			// The dialog itself is the Runnable. The thread reads fields such as wantSensorType
			// that the Swing thread writes through the toggle actions.
			infoThread = new Thread(this);
			infoThread.start();
			// The gyro temperature calibration button needs firmware 2440 or later, two above the
			// threshold for polling.
			jButtonGyroTempCalib.setEnabled(BoardInfo.checkMinFirmwareVer(2440));
		} else {
			// On older firmware only the plain calibrate actions remain useful, since
			// sendCmdCalibrate rejects every action other than 1 outside interactive mode.
			jLabelTips.setText(resourceMap.getString("error.firmware_ver"));
			jButtonAccReset.setEnabled(false);
			jButtonGyroReset.setEnabled(false);
			jToggleButtonCameraIMU.setEnabled(false);
			jToggleButtonFrameIMU.setEnabled(false);
		}
		
		// set editor with a special format for gyro and acc scale
		for (int i = 0; i < 3; i++) {
			// The pattern "0.#####" shows up to five fraction digits and drops trailing zeros: 1.0
			// shows as "1", and 1.000123 shows as "1.00012".
			gyroScale[i].setEditor(new JSpinner.NumberEditor(gyroScale[i], "0.#####"));
			accScale[i].setEditor(new JSpinner.NumberEditor(accScale[i], "0.#####"));
		}
		
		// Without this feature bit the Advanced tab is removed, so its read, write and calibration
		// actions cannot be reached from the form.
		if (!BoardInfo.hasBoardFeature(1048576)) {
			jTabbedPane.remove(jPanelAdvanced);
		}
	}

	/**
	 * Correct GUI state according to expected sensor type
	 * @param sensorType expected sensor 
	 */
	final void updateCurSensorType(int sensorType) {
		// Runs on the Swing thread, both from the constructor and from each poll reply. Value 2
		// picks the frame toggle and feature 512; any other value, including -1, picks the camera
		// toggle and feature 256. The toggles share buttonGroupIMU, so selecting one clears the
		// other.
		curSensorType = sensorType;
		boolean factory_enabled;
		if (curSensorType == 2) {
			jToggleButtonFrameIMU.setSelected(true);
			factory_enabled = BoardInfo.hasBoardFeature(512);
		} else {
			jToggleButtonCameraIMU.setSelected(true);
			factory_enabled = BoardInfo.hasBoardFeature(256);
		}
		// All four factory buttons follow the single feature bit of the selected sensor type, and
		// are re-evaluated on every reply.
		jButtonACCRestoreFactory.setEnabled(factory_enabled);
		jButtonGyroRestoreFactory.setEnabled(factory_enabled);
		jButtonACCSaveFactory.setEnabled(factory_enabled);
		jButtonGyroSaveFactory.setEnabled(factory_enabled);
	}

	/**
	 * Leaves the dialog through the base class's cancelDialog path.
	 */
	@Action
	public void buttonCancel() {
		cancelDialog();
	}

	/**
	 * Bound to the Finish button; closes the dialog with result code 1 through closeDialog.
	 */
	@Action
	public void buttonSave() {
		closeDialog(1);
	}

	/**
	 * Resumes the realtime data thread paused in the constructor. The polling loop ends on its
	 * next pass once isClosed() reports true.
	 */
	@Override
	public void onCloseDialog() {
		RealtimeDataThread.suspend(false);
	}

	/**
	 * Thread for continuous getting information
	 */
	
	@Override
	public void run() {
		// The running average of the gyro sum serves as a baseline, and noise is each sample's
		// distance from it. The average lives only in this thread and restarts with each dialog.
		AvgFilter gyroAvg = new AvgFilter(5.0f);
		// Listener for replies with id 49. It is registered before the first request so an early
		// reply is not missed, and it is removed in the finally block however the loop ends.
		CommandResponseListener commandResponseListener = new CommandResponseListener(49);
		SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
		try {
			// The loop ends when the dialog closes, when the sleep is interrupted, or when any
			// exception is thrown, including one from the Swing update that invokeAndWait passes
			// back wrapped.
			while (!isClosed()) {
				// While isPaused() reports true, no request is sent, but the loop keeps sleeping
				// and re-checking.
				if (!RealtimeDataThread.isPaused()) {
					// The request payload is the wanted sensor type byte followed by
					// writeEmptyArr(11).
					SerialCommand cmd = new SerialCommand(49);
					cmd.writeByte(wantSensorType);
					cmd.writeEmptyArr(11);
					SerialCommandProcessor.sendCommand(cmd);
					// The flag is checked right after sending, so a reply that arrives later is
					// handled on the next pass, about 100 ms on. It is cleared before parsing so
					// the same reply is never processed twice.
					if (commandResponseListener.isCommandResponseReceived()) {
						commandResponseListener.setCommandResponseReceived(false);
						cmd = commandResponseListener.getReceivedCommand();
						logger.trace(cmd.toString());
						// The fields must be read in exactly this order, since each read advances
						// through the reply; moving or dropping any read shifts every later value.
						progress = cmd.readByte();
						final int sensorType = cmd.readByte();
						final int accData[] = cmd.readWordArr(3);
						// Read unsigned so the sum stays non-negative before the noise is
						// computed.
						int gyroSum = cmd.readWordUnsigned();
						int accAxis = cmd.readByte();
						final int accLimitsInfo = cmd.readByte();
						// Read signed, so a temperature below zero comes through as a negative
						// number.
						temperature = cmd.readByteSigned();
						
						// Any nonzero byte counts as enabled; a byte of 2 gives true just like 1.
						boolean tc_gyro_enabled = cmd.readByte() > 0;
						int tc_gyro_t0 = cmd.readByteSigned();
						int tc_gyro_t_end = cmd.readByteSigned();
						
						boolean tc_acc_enabled = cmd.readByte() > 0;
						// One counter per axis label, in the same index order as accAxisLabels and
						// tempMark selection.
						final int[] tc_acc_limits_info = cmd.readByteArr(6);
						final int tc_acc_t_min = cmd.readByteSigned();
						final int tc_acc_t_max = cmd.readByteSigned();

						// Maps the reported axis and the sign of its reading to a label index:
						// axis 1 with reading 200 gives 2, and with -200 gives 3. An axis of 3 or
						// more skips the array read through the short-circuit and gives 2*axis+1,
						// for example 7 for axis 3, which the range check below ignores.
						final int accCalibAxis = (accAxis < 3 && accData[accAxis] >= 0) ? accAxis*2  : accAxis*2 + 1;
						// The average is updated before the noise is taken, so the current sample
						// is already part of its own baseline.
						gyroAvg.addData(gyroSum);
						// Example: a sum of 1000 against an average of 990.4 gives Math.round(9.6)
						// = 10. abs makes readings below the average count the same, so 980.4 also
						// gives 10.
						final int gyroNoise = Math.abs(Math.round(gyroSum - gyroAvg.res()));
						// invokeAndWait blocks this thread until the widgets are updated, so polls
						// never get ahead of the Swing thread. The captured values are fresh
						// locals for each reply.
						SwingUtilities.invokeAndWait( new Runnable() {
							@Override
							public void run() {
								// Shows the board's reported type, which can lag behind a toggle
								// click until the board answers with the new type.
								updateCurSensorType(sensorType);
								accBarPanel.drawBars(accData);
								gyroMeterPanel.addData(gyroNoise);

								// The border moves only when the index changes to one below 6. The
								// old label loses its border first, and the switch sound plays
								// only for changes after the first highlight.
								if (accCalibAxis != accCurAxis && accCalibAxis < 6) {
									if (accCurAxis >= 0) {
										JLabel prevLabel = accAxisLabels[accCurAxis];
										if (prevLabel != null)
											prevLabel.setBorder(null);
									}
									JLabel label = accAxisLabels[accCalibAxis];
									if (label != null)
										label.setBorder(selectedBorder);
									if (accCurAxis >= 0)
										FileUtil.playSound("switch.wav");
									accCurAxis = accCalibAxis;
								}
								
								// Bit i of the limits byte puts the OK icon on label i: a byte of
								// 5 (binary 101) marks labels 0 and 2, which are X and Y. Icons
								// are set only when the reference differs, so unchanged labels are
								// left alone on every reply.
								for (int i = 0; i < 6; i++) {
									JLabel label = accAxisLabels[i];
									ImageIcon icon = (accLimitsInfo & (1 << i)) != 0 ? okMark : null;
									if (label.getIcon() != icon)
										label.setIcon(icon);
									JLabel labelTemp = accTempAxisLabels[i];	//label for temperature axis values
									// Counters clamp to 3: a counter of 5 shows tempMark[3], and 0
									// shows tempMark[0].
									icon = tempMark[Math.min(tc_acc_limits_info[i], 3)];
									if (labelTemp.getIcon() != icon)
										labelTemp.setIcon(icon);
								}

								// A backup or restore owns the bar while progressListenerConnected
								// is set. Otherwise the bar is visible only while the reply's
								// progress is above zero, and it hides again at zero.
								if (!progressListenerConnected) {
									if (progress > 0) {
										jProgressBar.setValue(progress);
										jProgressBar.setVisible(true);
									} else
										jProgressBar.setVisible(false);
								}
								
								jLabelTemperature.setText(temperature + "℃");	
								//-- temperature calibration info --
								jLabelGyro_t0.setText(tc_gyro_t0 + "℃");
								jLabelGyro_t_end.setText(tc_gyro_t_end + "℃");
								
								// The range is shown only when min is below max. When both are
								// equal, for example 0 and 0, both labels show "--".
								jLabelAcc_t_min.setText(tc_acc_t_min < tc_acc_t_max ? tc_acc_t_min + "℃" : "--");
								jLabelAcc_t_max.setText(tc_acc_t_min < tc_acc_t_max ? tc_acc_t_max + "℃" : "--");
								// After a checkbox click the counter is nonzero, so replies only
								// count it down instead of setting the boxes. Once it reaches
								// zero, the boxes follow the board's enabled flags again.
								if (waitSetTempEnabled == 0) {
									jCheckBoxTempAcc.setSelected(tc_acc_enabled);
									jCheckBoxTempGyro.setSelected(tc_gyro_enabled);
								} else 
									waitSetTempEnabled--;
							}
						});
					}
				}
				// Sleeps on every pass, including paused ones, which limits polling to about ten
				// requests a second.
				Thread.sleep(100);
			}
			logger.debug("Calibration thread finished normally.");
		} catch (InterruptedException e) {
			// An interrupt ends the loop with a warning; nothing in this dialog restarts the
			// thread.
			logger.warn("Calibration thread interrupted");
		} catch (Exception e) {
			logger.warn("Exception in the calibration thread: " + e.toString());
		} finally {
			// Runs on every exit path, so the dispatcher stops delivering replies to a listener
			// whose loop has ended.
			SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
		}
	}

	/**
	 * Changes only the type requested by the next poll. curSensorType and the factory buttons
	 * follow once a reply reports the new type.
	 */
	@Action
	public void toggleCameraIMU() {
		wantSensorType = 1;
	}

	@Action
	public void toggleFrameIMU() {
		// Same for the frame sensor type, value 2, which is also what backup and restore test for.
		wantSensorType = 2;
	}

	/**
	 * Every calibration button goes through here. In interactive mode it sends an extended
	 * calibration for curSensorType with the given action code, and a false result shows an error.
	 * Otherwise only action 1 is supported and goes out as a bare command with just the id; any
	 * other action shows an error and sends nothing.
	 */
	private void sendCmdCalibrate(int cmdId, int action, boolean waitConfirm) {
		if (interactiveMode) {
			// The sensor type comes from curSensorType, the board's last reply, not from
			// wantSensorType.
			boolean res = SerialCommandProcessor.sendCalibExtended(cmdId, curSensorType, action, waitConfirm);
			if (!res) 
				CallaLinApp.mainView.showErrorMessage("Command was sent but not confirmed.");
		} else {
			// Outside interactive mode the sensor type is not sent, so the board receives only the
			// command id.
			if (action == 1)
				SerialCommandProcessor.sendCommand(new SerialCommand(cmdId));
			else
				CallaLinApp.mainView.showErrorMessage("Action is not supported");
		}
	}

	@Action
	public void buttonCalibAcc() {
		// Id 65 is used by every accelerometer action in this dialog, and action 1 is the plain
		// calibrate, sent without waiting for confirmation.
		sendCmdCalibrate(65, 1, false);
	}

	@Action
	public void buttonCalibrateGyro() {
		// Id 103 is used by every gyro action here, with the same action code as the accelerometer
		// calibrate.
		sendCmdCalibrate(103, 1, false);
	}

	@Action
	public void buttonResetAcc() {
		// Reset is action 2 and waits for confirmation, so a command that is not confirmed
		// produces an error message.
		sendCmdCalibrate(65, 2, true);
	}

	@Action
	public void buttonResetGyro() {
		// Gyro counterpart of the accelerometer reset, with the same action code and confirmation
		// wait.
		sendCmdCalibrate(103, 2, true);
	}
	
	@Action
	public void buttonGyroTempCalib() {
		// Asks the user first; Cancel or closing the prompt sends nothing. Action 3 then goes out
		// without a confirmation wait.
		if (JOptionPane.showConfirmDialog(this, 
				resourceMap.getString("confirm.gyro_temperature_calibration"), 
				resourceMap.getString("messageDialog.confirm.title"), 
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) 
			sendCmdCalibrate(103, 3, false);	
	}

	@Action
	public void buttonTempCalibAcc() {
		// Accelerometer temperature calibration is also action 3, but it is sent without a prompt,
		// unlike the gyro version.
		sendCmdCalibrate(65, 3, false);
	}
		
	@Action
	public void checkBoxAccTempEnable() {
		// When the action runs the checkbox already holds its new state, so a checked box sends
		// action 4 and an unchecked one sends action 5, both with a confirmation wait.
		if (jCheckBoxTempAcc.isSelected())
			sendCmdCalibrate(65, 4, true);
		else 
			sendCmdCalibrate(65, 5, true);
		// Holds off the poll loop's checkbox updates for the next 300 replies. At 100 ms or more
		// per pass that is at least 30 seconds, so a reply sent before the board applied the
		// change cannot flip the box back.
		waitSetTempEnabled = 300;
	}

	
	@Action
	public void checkBoxGyroTempEnable() {
		// Gyro counterpart using id 103 with the same action codes 4 and 5.
		if (jCheckBoxTempGyro.isSelected())
			sendCmdCalibrate(103, 4, true);
		else 
			sendCmdCalibrate(103, 5, true);
		// Shares the one counter with the accelerometer box, so clicking either one delays updates
		// to both boxes.
		waitSetTempEnabled = 300;
	}	
	
	/**
	 * Variant for callers outside the form that always waits for confirmation and, like the
	 * buttons, targets curSensorType.
	 */
	public void sendCmdCalibrateWithConfirmation(int cmd_id, int action) {
		sendCmdCalibrate(cmd_id, action, true);
	}

	@Action
	public void buttonACCRestoreFactory() {
		// Restore is action 6, behind an OK/Cancel prompt and with a confirmation wait. The button
		// is enabled only when updateCurSensorType found the feature bit for the current type.
		if (confirmRestoreFactory()) 
			sendCmdCalibrate(65, 6, true);
	}

	@Action
	public void buttonGyroRestoreFactory() {
		// Gyro restore uses the same action 6 and the same prompt.
		if (confirmRestoreFactory()) 
			sendCmdCalibrate(103, 6, true);
	}
	
	@Action
	public void buttonACCSaveFactory() {
		// Save is action 7, also prompted and confirmed.
		if (confirmSaveFactory()) 
			sendCmdCalibrate(65, 7, true);
	}
	
	@Action
	public void buttonGyroSaveFactory() {
		// Gyro save uses action 7 with id 103.
		if (confirmSaveFactory()) 
			sendCmdCalibrate(103, 7, true);
	}

	/**
	 * Returns true only if the user picks OK; Cancel or closing the prompt returns false.
	 */
	private boolean confirmSaveFactory() {
		return JOptionPane.showConfirmDialog(this, 
				resourceMap.getString("confirm.save_factory_calibration"), 
				resourceMap.getString("messageDialog.confirm.title"), 
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}
	
	/**
	 * Same prompt shape as confirmSaveFactory, with the restore message text.
	 */
	private boolean confirmRestoreFactory() {
		return JOptionPane.showConfirmDialog(this, 
				resourceMap.getString("confirm.restore_factory_calibration"), 
				resourceMap.getString("messageDialog.confirm.title"), 
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	@Action
	public void buttonBackupToFile() {
		// The flag is true when wantSensorType is 2. The dialog itself is passed in, and it
		// implements IProgressListener.
		BackupIMUCalibThread.backupIMUCalib(wantSensorType == 2, this);
	}

	@Action
	public void buttonRestoreFromFile() {
		// Uses wantSensorType, the user's choice, rather than the type the board last reported.
		RestoreIMUCalibThread.restoreIMUCalib(wantSensorType == 2, this);
	}

	// Interface IProgressListener
	@Override
	public void onProgressStart(String action, boolean modal) {
		// Set on the calling thread before the bar update is queued, so a poll reply handled in
		// between already leaves the bar alone.
		progressListenerConnected = true;
		// These callbacks touch the bar only through invokeLater, so they can be called from any
		// thread.
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				jProgressBar.setVisible(true);
				jProgressBar.setValue(0);
			}
		});
	}

	// Interface IProgressListener
	@Override
	public boolean onProgressChange(int val) {
		SwingUtilities.invokeLater( new Runnable(){
			@Override
			public void run() {
				// val is captured and applied later on the Swing thread; the method returns true
				// every time.
				jProgressBar.setValue(val);
			}
		});
		return true;
	}

	// Interface IProgressListener
	@Override
	public void onProgressFinish(boolean isSuccess) {
		// Cleared before the hide is queued, so the next poll reply with progress above zero can
		// show the bar again.
		progressListenerConnected = false;
		SwingUtilities.invokeLater( new Runnable(){
			@Override
			public void run() {
				jProgressBar.setVisible(false);
			}
		});
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds every widget and binds buttons to @Action methods by name through the
        // application's action map. Texts and icons come from the resource map, and everything is
        // placed at absolute pixel coordinates.
        buttonGroupIMU = new javax.swing.ButtonGroup();
        jTabbedPane = new javax.swing.JTabbedPane();
        jPanelBasic = new javax.swing.JPanel();
        jPanelAccelerometer = new javax.swing.JPanel();
        jLabel_z = new javax.swing.JLabel();
        jLabel_X = new javax.swing.JLabel();
        jLabel_x = new javax.swing.JLabel();
        jLabel_Y = new javax.swing.JLabel();
        jLabel_y = new javax.swing.JLabel();
        jLabel_Z = new javax.swing.JLabel();
        jPanelAccBar = new javax.swing.JPanel();
        jToggleButtonCameraIMU = new javax.swing.JToggleButton();
        jToggleButtonFrameIMU = new javax.swing.JToggleButton();
        jButtonAccReset = new javax.swing.JButton();
        jButtonAccCalibrate = new javax.swing.JButton();
        jButtonAccTempCalib = new javax.swing.JButton();
        jLabelTemp_z = new javax.swing.JLabel();
        jLabelTemp_Z = new javax.swing.JLabel();
        jLabelTemp_y = new javax.swing.JLabel();
        jLabelTemp_Y = new javax.swing.JLabel();
        jLabelTemp_x = new javax.swing.JLabel();
        jLabelTemp_X = new javax.swing.JLabel();
        jLabelTemp_X6 = new javax.swing.JLabel();
        jLabelAcc_t_min = new javax.swing.JLabel();
        jLabelAcc_t_max = new javax.swing.JLabel();
        jPanelGyroscope = new javax.swing.JPanel();
        jPanelGyroMeter = new javax.swing.JPanel();
        jButtonGyroReset = new javax.swing.JButton();
        jButtonGyroCalibrate = new javax.swing.JButton();
        jButtonGyroTempCalib = new javax.swing.JButton();
        jLabelGyro_t0 = new javax.swing.JLabel();
        jLabelGyro_t_end = new javax.swing.JLabel();
        jLabelTemperature = new javax.swing.JLabel();
        jLabelTemp = new javax.swing.JLabel();
        jCheckBoxTempAcc = new javax.swing.JCheckBox();
        jCheckBoxTempGyro = new javax.swing.JCheckBox();
        jLabelTips = new javax.swing.JLabel();
        jPanelAdvanced = new javax.swing.JPanel();
        jPanelAdvancedGyro = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jSpinnerGyroScaleZ = new javax.swing.JSpinner();
        jSpinnerGyroScaleX = new javax.swing.JSpinner();
        jSpinnerGyroScaleY = new javax.swing.JSpinner();
        jLabel2 = new javax.swing.JLabel();
        jSpinnerGyroOrth_Y_z = new javax.swing.JSpinner();
        jSpinnerGyroOrth_Z_y = new javax.swing.JSpinner();
        jSpinnerGyroOrth_Z_x = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jSpinnerGyroBiasZ = new javax.swing.JSpinner();
        jSpinnerGyroBiasY = new javax.swing.JSpinner();
        jSpinnerGyroBiasX = new javax.swing.JSpinner();
        jPanelAdvancedAcc = new javax.swing.JPanel();
        jLabel19 = new javax.swing.JLabel();
        jSpinnerAccScaleZ = new javax.swing.JSpinner();
        jSpinnerAccScaleX = new javax.swing.JSpinner();
        jSpinnerAccScaleY = new javax.swing.JSpinner();
        jLabel20 = new javax.swing.JLabel();
        jSpinnerAccOrth_Y_z = new javax.swing.JSpinner();
        jSpinnerAccOrth_Z_y = new javax.swing.JSpinner();
        jSpinnerAccOrth_Z_x = new javax.swing.JSpinner();
        jLabel21 = new javax.swing.JLabel();
        jLabel22 = new javax.swing.JLabel();
        jLabel23 = new javax.swing.JLabel();
        jLabel24 = new javax.swing.JLabel();
        jLabel25 = new javax.swing.JLabel();
        jLabel26 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        jSpinnerAccBiasX = new javax.swing.JSpinner();
        jSpinnerAccBiasY = new javax.swing.JSpinner();
        jLabel17 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        jSpinnerAccBiasZ = new javax.swing.JSpinner();
        jLabel27 = new javax.swing.JLabel();
        jLabel28 = new javax.swing.JLabel();
        jLabel29 = new javax.swing.JLabel();
        jSpinnerAccGyroRotX = new javax.swing.JSpinner();
        jSpinnerAccGyroRotY = new javax.swing.JSpinner();
        jLabel30 = new javax.swing.JLabel();
        jSpinnerAccGyroRotZ = new javax.swing.JSpinner();
        jButtonAdvancedRead = new javax.swing.JButton();
        jButtonAdvancedWrite = new javax.swing.JButton();
        jButtonCalibExtGyro = new javax.swing.JButton();
        jButtonCalibAccGyroMultipoint = new javax.swing.JButton();
        jLabel9 = new javax.swing.JLabel();
        jButtonACCRestoreFactory = new javax.swing.JButton();
        jButtonGyroRestoreFactory = new javax.swing.JButton();
        jButtonACCSaveFactory = new javax.swing.JButton();
        jButtonGyroSaveFactory = new javax.swing.JButton();
        jLabelBackupRestoreFile = new javax.swing.JLabel();
        jButtonBackupToFile = new javax.swing.JButton();
        jButtonRestoreFromFile = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jProgressBar = new javax.swing.JProgressBar();
        jButtonFinish = new javax.swing.JButton();
        jLabel10 = new javax.swing.JLabel();

        // Swing takes no action on the window's close box, so leaving goes through the dialog's
        // own handling, such as the Finish button bound to buttonSave.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(550, 280));
        // Modal, so setVisible blocks the caller until the dialog closes, while the polling thread
        // started in the constructor keeps running.
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        // AbsoluteConstraints give x, y, width and height in pixels; a width or height of -1 uses
        // the component's preferred size.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jTabbedPane.setName("jTabbedPane"); // NOI18N

        jPanelBasic.setName("jPanelBasic"); // NOI18N
        jPanelBasic.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Texts, tooltips and icons are looked up in this class's resource map under keys made of
        // the component name and property.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(DialogSensorCalibration.class);
        jPanelAccelerometer.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAccelerometer.border.title"))); // NOI18N
        jPanelAccelerometer.setName("jPanelAccelerometer"); // NOI18N
        jPanelAccelerometer.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel_z.setFont(jLabel_z.getFont().deriveFont(jLabel_z.getFont().getStyle() | java.awt.Font.BOLD, jLabel_z.getFont().getSize()+2));
        jLabel_z.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel_z.setText(resourceMap.getString("jLabel_z.text")); // NOI18N
        jLabel_z.setName("jLabel_z"); // NOI18N
        // The six axis labels are stacked 30 pixels apart from y 20 to y 170, in the order X, x,
        // Y, y, Z, z, the same order as accAxisLabels.
        jPanelAccelerometer.add(jLabel_z, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 170, 70, 30));

        jLabel_X.setFont(jLabel_X.getFont().deriveFont(jLabel_X.getFont().getStyle() | java.awt.Font.BOLD, jLabel_X.getFont().getSize()+2));
        jLabel_X.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel_X.setText(resourceMap.getString("jLabel_X.text")); // NOI18N
        jLabel_X.setName("jLabel_X"); // NOI18N
        jPanelAccelerometer.add(jLabel_X, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 20, 70, 30));

        jLabel_x.setFont(jLabel_x.getFont().deriveFont(jLabel_x.getFont().getStyle() | java.awt.Font.BOLD, jLabel_x.getFont().getSize()+2));
        jLabel_x.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel_x.setText(resourceMap.getString("jLabel_x.text")); // NOI18N
        jLabel_x.setName("jLabel_x"); // NOI18N
        jPanelAccelerometer.add(jLabel_x, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 50, 70, 30));

        jLabel_Y.setFont(jLabel_Y.getFont().deriveFont(jLabel_Y.getFont().getStyle() | java.awt.Font.BOLD, jLabel_Y.getFont().getSize()+2));
        jLabel_Y.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel_Y.setText(resourceMap.getString("jLabel_Y.text")); // NOI18N
        jLabel_Y.setName("jLabel_Y"); // NOI18N
        jPanelAccelerometer.add(jLabel_Y, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 80, 70, 30));

        jLabel_y.setFont(jLabel_y.getFont().deriveFont(jLabel_y.getFont().getStyle() | java.awt.Font.BOLD, jLabel_y.getFont().getSize()+2));
        jLabel_y.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel_y.setText(resourceMap.getString("jLabel_y.text")); // NOI18N
        jLabel_y.setName("jLabel_y"); // NOI18N
        jPanelAccelerometer.add(jLabel_y, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 110, 70, 30));

        jLabel_Z.setFont(jLabel_Z.getFont().deriveFont(jLabel_Z.getFont().getStyle() | java.awt.Font.BOLD, jLabel_Z.getFont().getSize()+2));
        jLabel_Z.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel_Z.setText(resourceMap.getString("jLabel_Z.text")); // NOI18N
        jLabel_Z.setName("jLabel_Z"); // NOI18N
        jPanelAccelerometer.add(jLabel_Z, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 140, 70, 30));

        jPanelAccBar.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanelAccBar.setName("jPanelAccBar"); // NOI18N
        // BorderLayout lets the SensorBarPanel added in the constructor fill this bordered 70 by
        // 180 pixel area.
        jPanelAccBar.setLayout(new java.awt.BorderLayout());
        jPanelAccelerometer.add(jPanelAccBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 20, 70, 180));

        // Actions are fetched by the names of the @Action methods. ActionMap.get returns null for
        // an unknown name, so renaming a method leaves its control without behavior.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogSensorCalibration.class, this);
        jToggleButtonCameraIMU.setAction(actionMap.get("toggleCameraIMU")); // NOI18N
        // The group keeps at most one sensor type toggle selected, and the constructor selects one
        // through updateCurSensorType.
        buttonGroupIMU.add(jToggleButtonCameraIMU);
        jToggleButtonCameraIMU.setText(resourceMap.getString("jToggleButtonCameraIMU.text")); // NOI18N
        jToggleButtonCameraIMU.setName("jToggleButtonCameraIMU"); // NOI18N
        jPanelAccelerometer.add(jToggleButtonCameraIMU, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 20, 110, 20));

        jToggleButtonFrameIMU.setAction(actionMap.get("toggleFrameIMU")); // NOI18N
        buttonGroupIMU.add(jToggleButtonFrameIMU);
        jToggleButtonFrameIMU.setText(resourceMap.getString("jToggleButtonFrameIMU.text")); // NOI18N
        jToggleButtonFrameIMU.setName("jToggleButtonFrameIMU"); // NOI18N
        jPanelAccelerometer.add(jToggleButtonFrameIMU, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 40, 110, 20));

        // Reset buttons send action 2 for their sensor; the constructor disables them on firmware
        // below 2438.
        jButtonAccReset.setAction(actionMap.get("buttonResetAcc")); // NOI18N
        jButtonAccReset.setText(resourceMap.getString("jButtonAccReset.text")); // NOI18N
        jButtonAccReset.setToolTipText(resourceMap.getString("jButtonAccReset.toolTipText")); // NOI18N
        jButtonAccReset.setName("jButtonAccReset"); // NOI18N
        jPanelAccelerometer.add(jButtonAccReset, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 140, 110, -1));

        jButtonAccCalibrate.setAction(actionMap.get("buttonCalibAcc")); // NOI18N
        jButtonAccCalibrate.setText(resourceMap.getString("jButtonAccCalibrate.text")); // NOI18N
        jButtonAccCalibrate.setName("jButtonAccCalibrate"); // NOI18N
        jPanelAccelerometer.add(jButtonAccCalibrate, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 170, 110, 30));

        // Sends action 3 for the accelerometer without a prompt.
        jButtonAccTempCalib.setAction(actionMap.get("buttonTempCalibAcc")); // NOI18N
        jButtonAccTempCalib.setText(resourceMap.getString("jButtonAccTempCalib.text")); // NOI18N
        jButtonAccTempCalib.setToolTipText(resourceMap.getString("jButtonAccTempCalib.toolTipText")); // NOI18N
        jButtonAccTempCalib.setName("jButtonAccTempCalib"); // NOI18N
        jPanelAccelerometer.add(jButtonAccTempCalib, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 100, 110, 30));

        jLabelTemp_z.setFont(jLabelTemp_z.getFont().deriveFont(jLabelTemp_z.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemp_z.getFont().getSize()+2));
        jLabelTemp_z.setName("jLabelTemp_z"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_z, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 170, 50, 30));

        jLabelTemp_Z.setFont(jLabelTemp_Z.getFont().deriveFont(jLabelTemp_Z.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemp_Z.getFont().getSize()+2));
        jLabelTemp_Z.setName("jLabelTemp_Z"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_Z, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 140, 50, 30));

        jLabelTemp_y.setFont(jLabelTemp_y.getFont().deriveFont(jLabelTemp_y.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemp_y.getFont().getSize()+2));
        jLabelTemp_y.setName("jLabelTemp_y"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_y, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 110, 50, 30));

        jLabelTemp_Y.setFont(jLabelTemp_Y.getFont().deriveFont(jLabelTemp_Y.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemp_Y.getFont().getSize()+2));
        jLabelTemp_Y.setName("jLabelTemp_Y"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_Y, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 50, 30));

        jLabelTemp_x.setFont(jLabelTemp_x.getFont().deriveFont(jLabelTemp_x.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemp_x.getFont().getSize()+2));
        jLabelTemp_x.setName("jLabelTemp_x"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_x, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, 50, 30));

        jLabelTemp_X.setFont(jLabelTemp_X.getFont().deriveFont(jLabelTemp_X.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemp_X.getFont().getSize()+2));
        jLabelTemp_X.setName("jLabelTemp_X"); // NOI18N
        // Temperature icon labels sit in a column to the left of the axis labels, at the same
        // heights and in the same order.
        jPanelAccelerometer.add(jLabelTemp_X, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 20, 50, 30));

        jLabelTemp_X6.setName("jLabelTemp_X6"); // NOI18N
        jPanelAccelerometer.add(jLabelTemp_X6, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 20, 60, 30));

        jLabelAcc_t_min.setFont(jLabelAcc_t_min.getFont().deriveFont(jLabelAcc_t_min.getFont().getSize()+4f));
        jLabelAcc_t_min.setIcon(resourceMap.getIcon("jLabelAcc_t_min.icon")); // NOI18N
        jLabelAcc_t_min.setText(resourceMap.getString("jLabelAcc_t_min.text")); // NOI18N
        jLabelAcc_t_min.setName("jLabelAcc_t_min"); // NOI18N
        // run() replaces these texts on every reply, with "--" when the reported range is empty.
        jPanelAccelerometer.add(jLabelAcc_t_min, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 70, -1, -1));

        jLabelAcc_t_max.setFont(jLabelAcc_t_max.getFont().deriveFont(jLabelAcc_t_max.getFont().getSize()+4f));
        jLabelAcc_t_max.setIcon(resourceMap.getIcon("jLabelAcc_t_max.icon")); // NOI18N
        jLabelAcc_t_max.setText(resourceMap.getString("jLabelAcc_t_max.text")); // NOI18N
        jLabelAcc_t_max.setName("jLabelAcc_t_max"); // NOI18N
        jPanelAccelerometer.add(jLabelAcc_t_max, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 70, -1, -1));

        jPanelBasic.add(jPanelAccelerometer, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 360, 210));

        jPanelGyroscope.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelGyroscope.border.title"))); // NOI18N
        jPanelGyroscope.setName("jPanelGyroscope"); // NOI18N
        jPanelGyroscope.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanelGyroMeter.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanelGyroMeter.setName("jPanelGyroMeter"); // NOI18N
        jPanelGyroMeter.setLayout(new java.awt.BorderLayout());
        // Host for the PeakMeterPanel added in the constructor.
        jPanelGyroscope.add(jPanelGyroMeter, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 40, 180));

        jButtonGyroReset.setAction(actionMap.get("buttonResetGyro")); // NOI18N
        jButtonGyroReset.setText(resourceMap.getString("jButtonGyroReset.text")); // NOI18N
        jButtonGyroReset.setToolTipText(resourceMap.getString("jButtonAccReset.toolTipText")); // NOI18N
        jButtonGyroReset.setName("jButtonGyroReset"); // NOI18N
        jPanelGyroscope.add(jButtonGyroReset, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 140, 110, -1));

        jButtonGyroCalibrate.setAction(actionMap.get("buttonCalibrateGyro")); // NOI18N
        jButtonGyroCalibrate.setText(resourceMap.getString("jButtonGyroCalibrate.text")); // NOI18N
        jButtonGyroCalibrate.setName("jButtonGyroCalibrate"); // NOI18N
        jPanelGyroscope.add(jButtonGyroCalibrate, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 170, 110, 30));

        jButtonGyroTempCalib.setAction(actionMap.get("buttonGyroTempCalib")); // NOI18N
        jButtonGyroTempCalib.setText(resourceMap.getString("jButtonGyroTempCalib.text")); // NOI18N
        jButtonGyroTempCalib.setToolTipText(resourceMap.getString("jButtonGyroTempCalib.toolTipText")); // NOI18N
        jButtonGyroTempCalib.setName("jButtonGyroTempCalib"); // NOI18N
        jPanelGyroscope.add(jButtonGyroTempCalib, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 100, 110, 30));

        jLabelGyro_t0.setFont(jLabelGyro_t0.getFont().deriveFont(jLabelGyro_t0.getFont().getSize()+4f));
        jLabelGyro_t0.setIcon(resourceMap.getIcon("jLabelGyro_t0.icon")); // NOI18N
        jLabelGyro_t0.setText(resourceMap.getString("jLabelGyro_t0.text")); // NOI18N
        jLabelGyro_t0.setName("jLabelGyro_t0"); // NOI18N
        // run() rewrites the gyro temperature labels from every reply, with no check on their
        // order.
        jPanelGyroscope.add(jLabelGyro_t0, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 70, -1, -1));

        jLabelGyro_t_end.setFont(jLabelGyro_t_end.getFont().deriveFont(jLabelGyro_t_end.getFont().getSize()+4f));
        jLabelGyro_t_end.setIcon(resourceMap.getIcon("jLabelGyro_t_end.icon")); // NOI18N
        jLabelGyro_t_end.setText(resourceMap.getString("jLabelGyro_t_end.text")); // NOI18N
        jLabelGyro_t_end.setName("jLabelGyro_t_end"); // NOI18N
        jPanelGyroscope.add(jLabelGyro_t_end, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 70, -1, -1));

        // Current temperature, rewritten from each poll reply with a ℃ suffix.
        jLabelTemperature.setFont(jLabelTemperature.getFont().deriveFont(jLabelTemperature.getFont().getStyle() | java.awt.Font.BOLD, jLabelTemperature.getFont().getSize()+8));
        jLabelTemperature.setText(resourceMap.getString("jLabelTemperature.text")); // NOI18N
        jLabelTemperature.setName("jLabelTemperature"); // NOI18N
        jPanelGyroscope.add(jLabelTemperature, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 20, -1, -1));

        jLabelTemp.setText(resourceMap.getString("jLabelTemp.text")); // NOI18N
        jLabelTemp.setName("jLabelTemp"); // NOI18N
        jPanelGyroscope.add(jLabelTemp, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 30, -1, -1));

        jPanelBasic.add(jPanelGyroscope, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 0, 230, 210));

        // The checkbox actions send the enable or disable command directly. run() sets these boxes
        // from each reply, except while waitSetTempEnabled counts down.
        jCheckBoxTempAcc.setAction(actionMap.get("checkBoxAccTempEnable")); // NOI18N
        jCheckBoxTempAcc.setText(resourceMap.getString("jCheckBoxTempAcc.text")); // NOI18N
        jCheckBoxTempAcc.setName("jCheckBoxTempAcc"); // NOI18N
        jPanelBasic.add(jCheckBoxTempAcc, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 210, -1, -1));

        jCheckBoxTempGyro.setAction(actionMap.get("checkBoxGyroTempEnable")); // NOI18N
        jCheckBoxTempGyro.setText(resourceMap.getString("jCheckBoxTempGyro.text")); // NOI18N
        jCheckBoxTempGyro.setName("jCheckBoxTempGyro"); // NOI18N
        jPanelBasic.add(jCheckBoxTempGyro, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 210, -1, -1));

        jLabelTips.setText(resourceMap.getString("jLabelTips.text")); // NOI18N
        jLabelTips.setName("jLabelTips"); // NOI18N
        // On firmware below 2438 the constructor replaces this text with the firmware error
        // message.
        jPanelBasic.add(jLabelTips, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 230, 580, 100));

        jTabbedPane.addTab(resourceMap.getString("jPanelBasic.TabConstraints.tabTitle"), jPanelBasic); // NOI18N

        jPanelAdvanced.setName("jPanelAdvanced"); // NOI18N
        jPanelAdvanced.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanelAdvancedGyro.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAdvancedGyro.border.title"))); // NOI18N
        jPanelAdvancedGyro.setName("jPanelAdvancedGyro"); // NOI18N
        jPanelAdvancedGyro.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jPanelAdvancedGyro.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, -1, -1));

        // Gyro scale spinners are bounded to 0.9..1.1 with step 0.001, while the accelerometer
        // scale spinners have no bounds.
        jSpinnerGyroScaleZ.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.9d, 1.1d, 0.001d));
        jSpinnerGyroScaleZ.setName("jSpinnerGyroScaleZ"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroScaleZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 80, 70, -1));

        jSpinnerGyroScaleX.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.9d, 1.1d, 0.001d));
        jSpinnerGyroScaleX.setName("jSpinnerGyroScaleX"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroScaleX, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 40, 70, -1));

        jSpinnerGyroScaleY.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.9d, 1.1d, 0.001d));
        jSpinnerGyroScaleY.setName("jSpinnerGyroScaleY"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroScaleY, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 60, 70, -1));

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        jPanelAdvancedGyro.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, -1, -1));

        // Orthogonality and alignment spinners share the range -32..32 with step 0.001.
        jSpinnerGyroOrth_Y_z.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerGyroOrth_Y_z.setToolTipText(resourceMap.getString("jSpinnerGyroOrth_Y_z.toolTipText")); // NOI18N
        jSpinnerGyroOrth_Y_z.setName("jSpinnerGyroOrth_Y_z"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroOrth_Y_z, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 130, 70, -1));

        jSpinnerGyroOrth_Z_y.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerGyroOrth_Z_y.setToolTipText(resourceMap.getString("jSpinnerGyroOrth_Z_y.toolTipText")); // NOI18N
        jSpinnerGyroOrth_Z_y.setName("jSpinnerGyroOrth_Z_y"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroOrth_Z_y, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 150, 70, -1));

        jSpinnerGyroOrth_Z_x.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerGyroOrth_Z_x.setToolTipText(resourceMap.getString("jSpinnerGyroOrth_Z_x.toolTipText")); // NOI18N
        jSpinnerGyroOrth_Z_x.setName("jSpinnerGyroOrth_Z_x"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroOrth_Z_x, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 170, 70, -1));

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        jPanelAdvancedGyro.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 170, 20, -1));

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        jPanelAdvancedGyro.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 40, 20, -1));

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        jPanelAdvancedGyro.add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 60, 20, -1));

        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N
        jPanelAdvancedGyro.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 80, 20, -1));

        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N
        jPanelAdvancedGyro.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 130, 20, -1));

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N
        jPanelAdvancedGyro.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 150, 20, -1));

        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N
        jPanelAdvancedGyro.add(jLabel11, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 20, -1, -1));

        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N
        jPanelAdvancedGyro.add(jLabel12, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 40, 20, -1));

        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N
        jPanelAdvancedGyro.add(jLabel13, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 60, 20, -1));

        jLabel14.setText(resourceMap.getString("jLabel14.text")); // NOI18N
        jLabel14.setName("jLabel14"); // NOI18N
        jPanelAdvancedGyro.add(jLabel14, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 80, 20, -1));

        // Bias spinners have no bounds; gyro bias steps by 0.01.
        jSpinnerGyroBiasZ.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(0.01d)));
        jSpinnerGyroBiasZ.setName("jSpinnerGyroBiasZ"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroBiasZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 80, 70, -1));

        jSpinnerGyroBiasY.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(0.01d)));
        jSpinnerGyroBiasY.setName("jSpinnerGyroBiasY"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroBiasY, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 60, 70, -1));

        jSpinnerGyroBiasX.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(0.01d)));
        jSpinnerGyroBiasX.setName("jSpinnerGyroBiasX"); // NOI18N
        jPanelAdvancedGyro.add(jSpinnerGyroBiasX, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 40, 70, -1));

        jPanelAdvanced.add(jPanelAdvancedGyro, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 0, 290, 210));

        jPanelAdvancedAcc.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelAdvancedAcc.border.title"))); // NOI18N
        jPanelAdvancedAcc.setName("jPanelAdvancedAcc"); // NOI18N
        jPanelAdvancedAcc.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel19.setText(resourceMap.getString("jLabel19.text")); // NOI18N
        jLabel19.setName("jLabel19"); // NOI18N
        jPanelAdvancedAcc.add(jLabel19, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, -1, -1));

        jSpinnerAccScaleZ.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(1.0d), null, null, Double.valueOf(0.001d)));
        jSpinnerAccScaleZ.setName("jSpinnerAccScaleZ"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccScaleZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 80, 70, -1));

        jSpinnerAccScaleX.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(1.0d), null, null, Double.valueOf(0.001d)));
        jSpinnerAccScaleX.setName("jSpinnerAccScaleX"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccScaleX, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 40, 70, -1));

        jSpinnerAccScaleY.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(1.0d), null, null, Double.valueOf(0.001d)));
        jSpinnerAccScaleY.setName("jSpinnerAccScaleY"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccScaleY, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 60, 70, -1));

        jLabel20.setText(resourceMap.getString("jLabel20.text")); // NOI18N
        jLabel20.setName("jLabel20"); // NOI18N
        jPanelAdvancedAcc.add(jLabel20, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, -1, -1));

        jSpinnerAccOrth_Y_z.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerAccOrth_Y_z.setToolTipText(resourceMap.getString("jSpinnerAccOrth_Y_z.toolTipText")); // NOI18N
        jSpinnerAccOrth_Y_z.setName("jSpinnerAccOrth_Y_z"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccOrth_Y_z, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 130, 70, -1));

        jSpinnerAccOrth_Z_y.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerAccOrth_Z_y.setToolTipText(resourceMap.getString("jSpinnerAccOrth_Z_y.toolTipText")); // NOI18N
        jSpinnerAccOrth_Z_y.setName("jSpinnerAccOrth_Z_y"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccOrth_Z_y, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 150, 70, -1));

        jSpinnerAccOrth_Z_x.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerAccOrth_Z_x.setToolTipText(resourceMap.getString("jSpinnerAccOrth_Z_x.toolTipText")); // NOI18N
        jSpinnerAccOrth_Z_x.setName("jSpinnerAccOrth_Z_x"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccOrth_Z_x, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 170, 70, -1));

        jLabel21.setText(resourceMap.getString("jLabel21.text")); // NOI18N
        jLabel21.setName("jLabel21"); // NOI18N
        jPanelAdvancedAcc.add(jLabel21, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 170, 20, -1));

        jLabel22.setText(resourceMap.getString("jLabel22.text")); // NOI18N
        jLabel22.setName("jLabel22"); // NOI18N
        jPanelAdvancedAcc.add(jLabel22, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 40, 20, -1));

        jLabel23.setText(resourceMap.getString("jLabel23.text")); // NOI18N
        jLabel23.setName("jLabel23"); // NOI18N
        jPanelAdvancedAcc.add(jLabel23, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 60, 20, -1));

        jLabel24.setText(resourceMap.getString("jLabel24.text")); // NOI18N
        jLabel24.setName("jLabel24"); // NOI18N
        jPanelAdvancedAcc.add(jLabel24, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 80, 20, -1));

        jLabel25.setText(resourceMap.getString("jLabel25.text")); // NOI18N
        jLabel25.setName("jLabel25"); // NOI18N
        jPanelAdvancedAcc.add(jLabel25, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 130, 20, -1));

        jLabel26.setText(resourceMap.getString("jLabel26.text")); // NOI18N
        jLabel26.setName("jLabel26"); // NOI18N
        jPanelAdvancedAcc.add(jLabel26, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 150, 20, -1));

        jLabel15.setText(resourceMap.getString("jLabel15.text")); // NOI18N
        jLabel15.setName("jLabel15"); // NOI18N
        jPanelAdvancedAcc.add(jLabel15, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 20, -1, -1));

        jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
        jLabel16.setName("jLabel16"); // NOI18N
        jPanelAdvancedAcc.add(jLabel16, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 40, 20, -1));

        // Accelerometer bias steps by 0.1, ten times the gyro bias step.
        jSpinnerAccBiasX.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(0.1d)));
        jSpinnerAccBiasX.setName("jSpinnerAccBiasX"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccBiasX, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 40, 70, -1));

        jSpinnerAccBiasY.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(0.1d)));
        jSpinnerAccBiasY.setName("jSpinnerAccBiasY"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccBiasY, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 60, 70, -1));

        jLabel17.setText(resourceMap.getString("jLabel17.text")); // NOI18N
        jLabel17.setName("jLabel17"); // NOI18N
        jPanelAdvancedAcc.add(jLabel17, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 60, 20, -1));

        jLabel18.setText(resourceMap.getString("jLabel18.text")); // NOI18N
        jLabel18.setName("jLabel18"); // NOI18N
        jPanelAdvancedAcc.add(jLabel18, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 80, 20, -1));

        jSpinnerAccBiasZ.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.0d), null, null, Double.valueOf(0.1d)));
        jSpinnerAccBiasZ.setName("jSpinnerAccBiasZ"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccBiasZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 80, 70, -1));

        jLabel27.setText(resourceMap.getString("jLabel27.text")); // NOI18N
        jLabel27.setName("jLabel27"); // NOI18N
        jPanelAdvancedAcc.add(jLabel27, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 110, -1, -1));

        jLabel28.setText(resourceMap.getString("jLabel28.text")); // NOI18N
        jLabel28.setName("jLabel28"); // NOI18N
        jPanelAdvancedAcc.add(jLabel28, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 130, 20, -1));

        jLabel29.setText(resourceMap.getString("jLabel29.text")); // NOI18N
        jLabel29.setName("jLabel29"); // NOI18N
        jPanelAdvancedAcc.add(jLabel29, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 150, 20, -1));

        jSpinnerAccGyroRotX.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerAccGyroRotX.setToolTipText(resourceMap.getString("jSpinnerAccGyroRotX.toolTipText")); // NOI18N
        jSpinnerAccGyroRotX.setName("jSpinnerAccGyroRotX"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccGyroRotX, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 130, 70, -1));

        jSpinnerAccGyroRotY.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerAccGyroRotY.setToolTipText(resourceMap.getString("jSpinnerAccGyroRotY.toolTipText")); // NOI18N
        jSpinnerAccGyroRotY.setName("jSpinnerAccGyroRotY"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccGyroRotY, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 150, 70, -1));

        jLabel30.setText(resourceMap.getString("jLabel30.text")); // NOI18N
        jLabel30.setName("jLabel30"); // NOI18N
        jPanelAdvancedAcc.add(jLabel30, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 170, 20, -1));

        jSpinnerAccGyroRotZ.setModel(new javax.swing.SpinnerNumberModel(0.0d, -32.0d, 32.0d, 0.001d));
        jSpinnerAccGyroRotZ.setToolTipText(resourceMap.getString("jSpinnerAccGyroRotZ.toolTipText")); // NOI18N
        jSpinnerAccGyroRotZ.setName("jSpinnerAccGyroRotZ"); // NOI18N
        jPanelAdvancedAcc.add(jSpinnerAccGyroRotZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 170, 70, -1));

        jPanelAdvanced.add(jPanelAdvancedAcc, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 300, 210));

        jButtonAdvancedRead.setAction(actionMap.get("buttonAdvancedRead")); // NOI18N
        jButtonAdvancedRead.setText(resourceMap.getString("jButtonAdvancedRead.text")); // NOI18N
        jButtonAdvancedRead.setName("jButtonAdvancedRead"); // NOI18N
        jPanelAdvanced.add(jButtonAdvancedRead, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 220, 100, -1));

        jButtonAdvancedWrite.setAction(actionMap.get("buttonAdvancedWrite")); // NOI18N
        jButtonAdvancedWrite.setText(resourceMap.getString("jButtonAdvancedWrite.text")); // NOI18N
        // Write starts disabled, and buttonAdvancedRead enables it once imuCalib holds data.
        jButtonAdvancedWrite.setEnabled(false);
        jButtonAdvancedWrite.setName("jButtonAdvancedWrite"); // NOI18N
        jPanelAdvanced.add(jButtonAdvancedWrite, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 220, 100, -1));

        jButtonCalibExtGyro.setAction(actionMap.get("buttonCalibExtGyro")); // NOI18N
        jButtonCalibExtGyro.setText(resourceMap.getString("jButtonCalibExtGyro.text")); // NOI18N
        jButtonCalibExtGyro.setToolTipText(resourceMap.getString("jButtonCalibExtGyro.toolTipText")); // NOI18N
        // Both advanced calibration buttons start disabled for the same reason, since they hand
        // imuCalib to the calibration tasks.
        jButtonCalibExtGyro.setEnabled(false);
        jButtonCalibExtGyro.setName("jButtonCalibExtGyro"); // NOI18N
        jPanelAdvanced.add(jButtonCalibExtGyro, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 250, 190, -1));

        jButtonCalibAccGyroMultipoint.setAction(actionMap.get("buttonCalibAccGyroMultipoint")); // NOI18N
        jButtonCalibAccGyroMultipoint.setText(resourceMap.getString("jButtonCalibAccGyroMultipoint.text")); // NOI18N
        jButtonCalibAccGyroMultipoint.setToolTipText(resourceMap.getString("jButtonCalibAccGyroMultipoint.toolTipText")); // NOI18N
        jButtonCalibAccGyroMultipoint.setEnabled(false);
        jButtonCalibAccGyroMultipoint.setName("jButtonCalibAccGyroMultipoint"); // NOI18N
        jPanelAdvanced.add(jButtonCalibAccGyroMultipoint, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 220, 190, -1));

        // The constructor removes this tab again when the board lacks the advanced feature bit.
        jTabbedPane.addTab(resourceMap.getString("jPanelAdvanced.TabConstraints.tabTitle"), jPanelAdvanced); // NOI18N

        // The tabs fill the top 360 pixels. The factory, backup and Finish controls sit below,
        // outside the tabs, so they stay visible on either tab.
        getContentPane().add(jTabbedPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 600, 360));

        jTabbedPane.getAccessibleContext().setAccessibleName(resourceMap.getString("jTabbedPane.AccessibleContext.accessibleName")); // NOI18N

        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N
        getContentPane().add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 370, 90, -1));

        jButtonACCRestoreFactory.setAction(actionMap.get("buttonACCRestoreFactory")); // NOI18N
        jButtonACCRestoreFactory.setText(resourceMap.getString("jButtonACCRestoreFactory.text")); // NOI18N
        jButtonACCRestoreFactory.setToolTipText(resourceMap.getString("jButtonACCRestoreFactory.toolTipText")); // NOI18N
        jButtonACCRestoreFactory.setName("jButtonACCRestoreFactory"); // NOI18N
        // The enabled state of the four factory buttons is set by updateCurSensorType, not here.
        getContentPane().add(jButtonACCRestoreFactory, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 390, 120, -1));

        jButtonGyroRestoreFactory.setAction(actionMap.get("buttonGyroRestoreFactory")); // NOI18N
        jButtonGyroRestoreFactory.setText(resourceMap.getString("jButtonGyroRestoreFactory.text")); // NOI18N
        jButtonGyroRestoreFactory.setToolTipText(resourceMap.getString("jButtonACCRestoreFactory.toolTipText")); // NOI18N
        jButtonGyroRestoreFactory.setName("jButtonGyroRestoreFactory"); // NOI18N
        getContentPane().add(jButtonGyroRestoreFactory, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 390, 120, -1));

        jButtonACCSaveFactory.setAction(actionMap.get("buttonACCSaveFactory")); // NOI18N
        jButtonACCSaveFactory.setText(resourceMap.getString("jButtonACCSaveFactory.text")); // NOI18N
        jButtonACCSaveFactory.setName("jButtonACCSaveFactory"); // NOI18N
        getContentPane().add(jButtonACCSaveFactory, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 390, 120, -1));

        jButtonGyroSaveFactory.setAction(actionMap.get("buttonGyroSaveFactory")); // NOI18N
        jButtonGyroSaveFactory.setText(resourceMap.getString("jButtonGyroSaveFactory.text")); // NOI18N
        jButtonGyroSaveFactory.setName("jButtonGyroSaveFactory"); // NOI18N
        getContentPane().add(jButtonGyroSaveFactory, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 390, 120, -1));

        jLabelBackupRestoreFile.setText(resourceMap.getString("jLabelBackupRestoreFile.text")); // NOI18N
        jLabelBackupRestoreFile.setName("jLabelBackupRestoreFile"); // NOI18N
        getContentPane().add(jLabelBackupRestoreFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 430, -1, -1));

        // Backup and restore act on wantSensorType and report progress on the shared progress bar.
        jButtonBackupToFile.setAction(actionMap.get("buttonBackupToFile")); // NOI18N
        jButtonBackupToFile.setText(resourceMap.getString("jButtonBackupToFile.text")); // NOI18N
        jButtonBackupToFile.setName("jButtonBackupToFile"); // NOI18N
        getContentPane().add(jButtonBackupToFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 430, 100, -1));

        jButtonRestoreFromFile.setAction(actionMap.get("buttonRestoreFromFile")); // NOI18N
        jButtonRestoreFromFile.setText(resourceMap.getString("jButtonRestoreFromFile.text")); // NOI18N
        jButtonRestoreFromFile.setName("jButtonRestoreFromFile"); // NOI18N
        getContentPane().add(jButtonRestoreFromFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 430, 100, -1));

        jSeparator1.setName("jSeparator1"); // NOI18N
        getContentPane().add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 460, 590, 10));

        jProgressBar.setName("jProgressBar"); // NOI18N
        // With the string painted, the bar shows its percentage text.
        jProgressBar.setStringPainted(true);
        getContentPane().add(jProgressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 470, 420, 20));

        // Finish calls buttonSave, which closes with result 1.
        jButtonFinish.setAction(actionMap.get("buttonSave")); // NOI18N
        jButtonFinish.setText(resourceMap.getString("jButtonFinish.text")); // NOI18N
        jButtonFinish.setName("jButtonFinish"); // NOI18N
        getContentPane().add(jButtonFinish, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 470, 120, 30));

        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N
        getContentPane().add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 370, 90, -1));

        // Sizes the dialog around the content pane and its absolutely placed children.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	// <editor-fold defaultstate="collapsed" desc="Variables">/
    private javax.swing.ButtonGroup buttonGroupIMU;
    /**
     * Form components created in initComponents; the constructor groups several of them into the
     * label and spinner arrays.
     */
    private javax.swing.JButton jButtonACCRestoreFactory;
    private javax.swing.JButton jButtonACCSaveFactory;
    private javax.swing.JButton jButtonAccCalibrate;
    private javax.swing.JButton jButtonAccReset;
    private javax.swing.JButton jButtonAccTempCalib;
    private javax.swing.JButton jButtonAdvancedRead;
    private javax.swing.JButton jButtonAdvancedWrite;
    private javax.swing.JButton jButtonBackupToFile;
    private javax.swing.JButton jButtonCalibAccGyroMultipoint;
    private javax.swing.JButton jButtonCalibExtGyro;
    private javax.swing.JButton jButtonFinish;
    private javax.swing.JButton jButtonGyroCalibrate;
    private javax.swing.JButton jButtonGyroReset;
    private javax.swing.JButton jButtonGyroRestoreFactory;
    private javax.swing.JButton jButtonGyroSaveFactory;
    private javax.swing.JButton jButtonGyroTempCalib;
    private javax.swing.JButton jButtonRestoreFromFile;
    private javax.swing.JCheckBox jCheckBoxTempAcc;
    private javax.swing.JCheckBox jCheckBoxTempGyro;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel28;
    private javax.swing.JLabel jLabel29;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel30;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabelAcc_t_max;
    private javax.swing.JLabel jLabelAcc_t_min;
    private javax.swing.JLabel jLabelBackupRestoreFile;
    private javax.swing.JLabel jLabelGyro_t0;
    private javax.swing.JLabel jLabelGyro_t_end;
    private javax.swing.JLabel jLabelTemp;
    private javax.swing.JLabel jLabelTemp_X;
    private javax.swing.JLabel jLabelTemp_X6;
    private javax.swing.JLabel jLabelTemp_Y;
    private javax.swing.JLabel jLabelTemp_Z;
    private javax.swing.JLabel jLabelTemp_x;
    private javax.swing.JLabel jLabelTemp_y;
    private javax.swing.JLabel jLabelTemp_z;
    private javax.swing.JLabel jLabelTemperature;
    private javax.swing.JLabel jLabelTips;
    private javax.swing.JLabel jLabel_X;
    private javax.swing.JLabel jLabel_Y;
    private javax.swing.JLabel jLabel_Z;
    private javax.swing.JLabel jLabel_x;
    private javax.swing.JLabel jLabel_y;
    private javax.swing.JLabel jLabel_z;
    /**
     * jPanelAccBar and jPanelGyroMeter are host panels that the constructor fills.
     */
    private javax.swing.JPanel jPanelAccBar;
    private javax.swing.JPanel jPanelAccelerometer;
    private javax.swing.JPanel jPanelAdvanced;
    private javax.swing.JPanel jPanelAdvancedAcc;
    private javax.swing.JPanel jPanelAdvancedGyro;
    private javax.swing.JPanel jPanelBasic;
    private javax.swing.JPanel jPanelGyroMeter;
    private javax.swing.JPanel jPanelGyroscope;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSpinner jSpinnerAccBiasX;
    private javax.swing.JSpinner jSpinnerAccBiasY;
    private javax.swing.JSpinner jSpinnerAccBiasZ;
    private javax.swing.JSpinner jSpinnerAccGyroRotX;
    private javax.swing.JSpinner jSpinnerAccGyroRotY;
    private javax.swing.JSpinner jSpinnerAccGyroRotZ;
    private javax.swing.JSpinner jSpinnerAccOrth_Y_z;
    private javax.swing.JSpinner jSpinnerAccOrth_Z_x;
    private javax.swing.JSpinner jSpinnerAccOrth_Z_y;
    private javax.swing.JSpinner jSpinnerAccScaleX;
    private javax.swing.JSpinner jSpinnerAccScaleY;
    private javax.swing.JSpinner jSpinnerAccScaleZ;
    private javax.swing.JSpinner jSpinnerGyroBiasX;
    private javax.swing.JSpinner jSpinnerGyroBiasY;
    private javax.swing.JSpinner jSpinnerGyroBiasZ;
    private javax.swing.JSpinner jSpinnerGyroOrth_Y_z;
    private javax.swing.JSpinner jSpinnerGyroOrth_Z_x;
    private javax.swing.JSpinner jSpinnerGyroOrth_Z_y;
    private javax.swing.JSpinner jSpinnerGyroScaleX;
    private javax.swing.JSpinner jSpinnerGyroScaleY;
    private javax.swing.JSpinner jSpinnerGyroScaleZ;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JToggleButton jToggleButtonCameraIMU;
    private javax.swing.JToggleButton jToggleButtonFrameIMU;
    // </editor-fold>//GEN-END:variables

	
	final IExtRefSensorCalib extRefSensorCalibListener = new IExtRefSensorCalib() {
		// Callback handed to both advanced calibration tasks. When one finishes, it reloads the
		// spinners from imuCalib, which the task was given, and shows an info message.
		@Override
		public void onExtRefSensorCalibFinished(SensorCalib c) {
			updateIMUCalib();
			CallaLinApp.mainView.showInfoMessage(resourceMap.getString("info.message.ext_imu_advanced_calib_finished"));
		}
	};

	@Action
	public void buttonAdvancedRead() {
		// On success it loads the spinners and enables the write and advanced calibration buttons.
		// On any exception its message is shown, the buttons keep their state, and imuCalib keeps
		// its previous value if read threw.
		try {
			imuCalib = IMUCalib.read(this);
			updateIMUCalib();
			jButtonAdvancedWrite.setEnabled(true);
			jButtonCalibExtGyro.setEnabled(true);
			jButtonCalibAccGyroMultipoint.setEnabled(true);

			CallaLinApp.mainView.updateStatus("IMU calibrations were read successfully");
		} catch(Exception e) {
			CallaLinApp.mainView.showErrorMessage(e.getMessage(), null);
		}
	}

	@Action
	public void buttonAdvancedWrite() {
		// Does nothing before a successful read. Spinner values are copied into imuCalib first, so
		// the data written is what the tab shows.
		if (imuCalib != null) {
			try {
				applyIMUCalib();
				// If write throws, imuCalib still holds the spinner values copied just before.
				imuCalib.write(this);
				CallaLinApp.mainView.updateStatus("IMU calibrations were written successfully");
			} catch(Exception e) {
				CallaLinApp.mainView.showErrorMessage(e.getMessage(), null);
			}
		}
	}

	/**
	 * Copies imuCalib into the spinners axis by axis, and does nothing while imuCalib is null.
	 * Holding the object's monitor keeps other code that synchronizes on it from changing the
	 * values mid-copy.
	 */
	public void updateIMUCalib() {
		if (imuCalib != null) {
			synchronized(imuCalib) {
				for (int i = 0; i < 3; i++) {
					accScale[i].setValue(imuCalib.getAccScale(i));
					accBias[i].setValue(imuCalib.getAccBias(i));
					accOrthCorr[i].setValue(imuCalib.getAccOrthCorrDeg(i));
					accGyroAlignCorr[i].setValue(imuCalib.getAccGyroAlignCorrDeg(i));

					gyroScale[i].setValue(imuCalib.getGyroScale(i));
					gyroBias[i].setValue(imuCalib.getGyroBias(i));
					gyroOrthCorr[i].setValue(imuCalib.getGyroOrthCorrDeg(i));
				}
			}
		}
	}

	/**
	 * Reverse of updateIMUCalib: reads each spinner's Number and stores it as a float, so a double
	 * such as 1.000123 is kept only at float precision.
	 */
	public void applyIMUCalib() {
		if (imuCalib != null) {
			synchronized(imuCalib) {
				for (int i = 0; i < 3; i++) {
					imuCalib.setAccScale(i, ((Number) accScale[i].getValue()).floatValue());
					imuCalib.setAccBias(i, ((Number) accBias[i].getValue()).floatValue());
					imuCalib.setAccOrthCorrDeg(i, ((Number) accOrthCorr[i].getValue()).floatValue());
					imuCalib.setAccGyroAlignCorrDeg(i, ((Number) accGyroAlignCorr[i].getValue()).floatValue());

					imuCalib.setGyroScale(i, ((Number) gyroScale[i].getValue()).floatValue());
					imuCalib.setGyroBias(i, ((Number) gyroBias[i].getValue()).floatValue());
					imuCalib.setGyroOrthCorrDeg(i, ((Number) gyroOrthCorr[i].getValue()).floatValue());
				}
			}
		}
	}
	
	/**
	 * Returns the current object itself, which is null before the first successful read.
	 */
	public IMUCalib getImuCalib() {
		return imuCalib;
	}

	@Action
	public void buttonCalibExtGyro() {
		// Starts the external gyro calibration on imuCalib with the shared callback. The button is
		// enabled only after a successful read, so imuCalib is set by then.
		new ExtGyroCalibration(extRefSensorCalibListener, imuCalib, 27).start();
	}

	@Action
	public void buttonCalibAccGyroMultipoint() {
		// Starts the multipoint accelerometer and gyro calibration on the same imuCalib, reporting
		// through the same callback.
		new AccGyroAdvancedCalib(extRefSensorCalibListener, imuCalib, 34).start();
	}
}
