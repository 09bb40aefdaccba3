/*
 * Runs one background loop that polls the board for realtime telemetry over serial commands and
 * can also write each frame as a CSV row. start() replaces any running loop. Each frame, the loop
 * waits while paused, sends the basic data request, sleeps half a frame, sends extra requests that
 * depend on which panels are visible, then sleeps the other half. Static fields hold the state
 * shared between the loop and the GUI callers: frame rate, the pause and suspend flags, and the
 * data logger. logData writes a row while holding the logger's monitor, and stopLogging finishes
 * the logger and clears it.
 */
package sbgc.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.utils.DataLogger;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

public class RealtimeDataThread {

  static final Logger logger = Logger.getLogger(RealtimeDataThread.class.getName());

  public static final int SUSPENDED_FRAME_RATE = 5;

  /**
   * Read on every frame and used to divide 1000, so it must be positive; a rate of 4 gives a 250
   * ms frame split into two 125 ms sleeps.
   */
  private static int frameRate = 1; // Hz
  private static Thread thread = null;
  private static volatile boolean paused = false;
  private static boolean suspended = false;
  private static DataLogger dataLogger = null;
  private static SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");


  public static void start() {
    // The old thread is only interrupted, not joined, so it exits at its next wait, sleep or loop
    // check while the field already points to the new thread.
    if (thread != null) {
      thread.interrupt();
    }
    logger.info("Starting realtime data thread..");
    thread = new Thread() {
      public void run() {
        Thread.currentThread().setName("RTData");
        if (Settings.is("realtime.debug_vars")) {
          SerialCommandProcessor.requestDebugVarsInfo();
        }
        if (Settings.is("realtime.log_to_file")){
          startLogging();
        }

        // The command id depends on firmware version: 25 when version 2410 or newer is reported,
        // 23 otherwise.
        SerialCommand cmdRealtimeData = new SerialCommand(
          BoardInfo.checkMinFirmwareVer(2410)? 25 : 23);

        SerialCommand cmdDebugVars = new SerialCommand(254);
        // cycles through 4 slots so that less frequent requests are spread over the frames
        int slotCount = 0;
        while (!isInterrupted()) {
          // Recomputed every frame, so setFrameRate and suspend take effect on the next frame;
          // integer division makes a rate of 3 give 333 ms, then two 166 ms sleeps.
          int delay = 1000 / (suspended? SUSPENDED_FRAME_RATE : frameRate);
          try {
            // Locks the same thread object that pause() notifies on; the while loop waits again if
            // woken while still paused.
            synchronized (thread) {
              while (paused) {
                wait();
              }
            }

            if (CallaLinApp.mainView.panelMonitoring.isRequestBasicDataEnabled()) {
              SerialCommandProcessor.sendCommand(cmdRealtimeData);
            }

            // The basic request goes out at the frame start and the extra requests at its
            // midpoint.
            sleep(delay / 2);
            if (!suspended) {
              if (CallaLinApp.mainView.isPanelVisible(CallaLinApp.mainView.panelMonitoring) ||
                  dataLogger != null) {
                if (DebugVars.hasInfo()) {
                  SerialCommandProcessor.sendCommand(cmdDebugVars);
                }
                int canDrvIdx = CallaLinApp.mainView.panelMonitoring.getCurCanDrvIdx();
                if (canDrvIdx >= 0) {
                  SerialCommand cmd = new SerialCommand(101);
                  // Bitmask picks one CAN driver: index 2 sends 0x04.
                  cmd.writeByte(1 << canDrvIdx);
                  SerialCommandProcessor.sendCommand(cmd);
                }
              }
              // Sent only in slot 0, so once every four frames. Payload: slot byte, three bytes of
              // variable identity (zeros when none is selected), a LUT word and byte, then ten
              // zero bytes.
              if (CallaLinApp.mainView.isPanelVisible(CallaLinApp.mainView.panelAdjVars) && (slotCount == 0)) {
                SerialCommand cmd = new SerialCommand(46);
                cmd.writeByte(CallaLinApp.mainView.panelAdjVars.trigger_cur_slot);
                if (CallaLinApp.mainView.panelAdjVars.selectedVar != null) {
                  cmd.writeWord(CallaLinApp.mainView.panelAdjVars.selectedVar.src_ch);
                  cmd.writeByte(CallaLinApp.mainView.panelAdjVars.selectedVar.var_id);
                } else {
                  cmd.writeEmptyArr(3);
                }
                cmd.writeWord(CallaLinApp.mainView.panelAdjVars.showLUTSignalId);
                cmd.writeByte(CallaLinApp.mainView.panelAdjVars.showLUTVarId);
                cmd.writeEmptyArr(10);
                SerialCommandProcessor.sendCommand(cmd);
              }
              if (CallaLinApp.mainView.isPanelVisible(CallaLinApp.mainView.panelMavlink)) {
                // Slots 1 and 2 spread the two requests over different frames; 106 is sent only
                // when feature bit 65536 is reported.
                if (slotCount == 1) {
                  SerialCommandProcessor.sendCommand(new SerialCommand(250));
                } else if (slotCount == 2 && BoardInfo.hasBoardFeature(65536)) {
                  SerialCommandProcessor.sendCommand(new SerialCommand(106));
                }
              }
            }
            sleep(delay / 2);
          } catch (InterruptedException e) {
            break;
          } catch (IOException e) {
            logger.error(e.toString());
          }
          // Wraps the slot counter through 0 to 3: (3 + 1) & 3 is 0.
          slotCount = (slotCount + 1) & 0x3;
          // Runs on this thread after every frame, including frames that hit an IOException.
          CallaLinApp.mainView.panelMonitoring.chart.update();
        }
        stopLogging();
        logger.info("RealtimeDataThread is finished.");
      }
    };
    thread.start();
  }

  public static void stop() {
    logger.info("Finishing realtime data thread..");
    if (thread != null) {
      thread.interrupt();
    }
  }

  public static void setFrameRate(int rate) {
    RealtimeDataThread.frameRate = rate;
  }

  /**
   * Returns the previous state so a caller can restore it. Notify wakes a loop blocked in wait();
   * the chart restart and view refresh are queued on the Swing event thread.
   */
  public static boolean pause(final boolean state) {
    boolean old_state = paused;
    paused = state;
    if (thread != null && !paused) {
      logger.debug("Resuming realtime data thread..");
      synchronized (thread) {
        thread.notify();
      }
    }
    if (CallaLinApp.mainView != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (!state) {
            CallaLinApp.mainView.panelMonitoring.chart.start();
          }
          CallaLinApp.mainView.updateRealtimeData();
        }
      });
    }
    return old_state;
  }

  public static boolean isPaused() {
    return paused;
  }

  public static void suspend(final boolean state) {
    RealtimeDataThread.suspended = state;
  }

  public static boolean isSuspended() {
    return suspended;
  }


  //--------------------------  Logging --------------------------------
  public static void stopLogging() {
    if (dataLogger != null) {
      // Holding the logger's monitor keeps finish from interleaving with a row that logData is
      // writing.
      synchronized (dataLogger) {
        dataLogger.finish();
        dataLogger = null;
      }
    }
  }

  public static void startLogging() {
    if (dataLogger == null) {
      // Defaults to rewriting; when the setting is not "true", the logger is created with append
      // set to true.
      boolean rewrite = Settings.get("realtime.log_rewrite", "true").equals("true");
      try {
        dataLogger = new DataLogger("realtime_data_log.csv", !rewrite);
        synchronized (dataLogger) {
          dataLogger.setHeader(Arrays.asList(new String[] {
            "TIME",
            "ACC[ROLL]", "GYRO[ROLL]", "ANGLE[ROLL]", "TARGET_ANGLE[ROLL]", "FRAME_ANGLE[ROLL]", "POWER[ROLL]",
            "ACC[PITCH]","GYRO[PITCH]","ANGLE[PITCH]","TARGET_ANGLE[PITCH]","FRAME_ANGLE[PITCH]","POWER[PITCH]",
            "ACC[YAW]", "GYRO[YAW]", "ANGLE[YAW]", "TARGET_ANGLE[YAW]", "FRAME_ANGLE[YAW]", "POWER[YAW]",
            "RC_ROLL", "RC_PITCH", "RC_YAW", "RC_CMD",
            "EXT_FC_ROLL","EXT_FC_PITCH",
            "BAT_VOLTAGE", "CURRENT",
            "RMS_ERR[ROLL]", "FREQ[ROLL]",
            "RMS_ERR[PITCH]", "FREQ[PITCH]",
            "RMS_ERR[YAW]", "FREQ[YAW]",
            "IMU_G_ERR", "IMU_H_ERR",
            "MOTOR_OUT[ROLL]", "MOTOR_OUT[PITCH]", "MOTOR_OUT[YAW]"}));
        }
      } catch (Exception e) {
        // Errors are logged, not rethrown; if the constructor fails, dataLogger stays null and
        // logging stays off.
        logger.error(e.getMessage());
      }
    }
  }

  /**
   * Writes the value truncated to int, or an empty cell when no variable has that name, so the
   * columns stay aligned with the header.
   */
  static void _addDebugVar(ArrayList<String> row, String name) {
    DebugVar v = DebugVars.get(name);
    if (v != null) {
      row.add(Integer.toString((int) v.value));
    } else {
      row.add("");
    }
  }

  public static void logData() {
    // stopLogging may clear the field meanwhile; a row after finish goes to the closed writer and is dropped.
    DataLogger dataLogger = RealtimeDataThread.dataLogger;
    if (dataLogger != null) {
      synchronized (dataLogger) {
        RealtimeData d = RealtimeData.getRealtimeData();
        // Cells must be added in header order: time, then six values per axis for roll, pitch and
        // yaw, then RC, battery, debug, IMU and motor columns.
        ArrayList<String> row = new ArrayList<String>(dataLogger.getHeader().size());
        row.add(logTimeFormat.format(new Date()));
        for (int i = 0; i < 3; i++) {
          row.add(Integer.toString(d.acc[i]));
          row.add(Integer.toString(d.gyro[i]));
          row.add(Float.toString(d.angle[i]));
          row.add(Float.toString(d.rc_angle[i]));
          row.add(Float.toString(d.frameCamAngle[i]));
          row.add(Integer.toString(d.power[i]));
        }
        for (int i = 0; i < 6; i++) {
          // Values at or below -8500 are logged as empty cells; the six entries fill RC_ROLL
          // through EXT_FC_PITCH.
          if (d.rcData[i] > -8500) {
            row.add(Integer.toString(d.rcData[i]));
          } else {
            row.add("");
          }
        }
        row.add(Integer.toString(d.bat_val));
        row.add(Integer.toString(d.current));
        _addDebugVar(row, "RMS_ERR_R");
        _addDebugVar(row, "FREQ_R");
        _addDebugVar(row, "RMS_ERR_P");
        _addDebugVar(row, "FREQ_P");
        _addDebugVar(row, "RMS_ERR_Y");
        _addDebugVar(row, "FREQ_Y");
        row.add(Integer.toString(d.IMU_G_err));
        row.add(Integer.toString(d.IMU_H_err));
        row.add(Integer.toString(d.motor_effective_out[0]));
        row.add(Integer.toString(d.motor_effective_out[1]));
        row.add(Integer.toString(d.motor_effective_out[2]));
        dataLogger.logData(row);
      }
    }
  }
}
