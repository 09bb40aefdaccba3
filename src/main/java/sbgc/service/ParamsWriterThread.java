/*
 * Writes a parameter set back to the board, bracketed by sendCmdWriteParamsSet(true) and
 * sendCmdWriteParamsSet(false). Between them, run writes the optional sections first (adjustable
 * variables, their LUT, CAN device map, CAN_Drv EEPROM area, custom melodies, auto-PID settings)
 * and then the parameter block commands of each selected profile. For commands confirmed
 * asynchronously, run clears confirmedCmdId, sends, and blocks in waitForConfirmation until
 * onWriteCmdConfirmation, called from another thread, stores the matching id. Errors are collected
 * into one dialog, and realtime data stays paused until the end.
 */
package sbgc.service;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import sbgc.adj_var_parser.AdjVarData;
import sbgc.adj_var_parser.AdjVarParser;
import sbgc.object.AutoPIDCfg2;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.CANModule;
import sbgc.object.CanDrvSoftParams;
import sbgc.object.CustomTune;
import sbgc.object.ErrorInfo;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.HexUtil;
import sbgc.utils.Log;

import callalin.CallaLinApp;

/**
 * Thread that writes profile parameters to the board
 */
public class ParamsWriterThread extends Thread
{
    /**
     * Id of the most recently confirmed write command, set from the confirmation thread. It is
     * reset to 0 before each write command, so an older confirmation of that id does not count.
     */
    private int confirmedCmdId;
    private final BoardParams params;
    private final Log logger;
    /**
     * Same selection as reading: -1 means all profiles, an index means one profile, 50 means the
     * current profile, and 51, 52 and 53 mean only the adj. vars, CAN device map or CAN_Drv
     * section.
     */
    private int profileId; // Profile number to write or -1 for all
    private float progress;
    private float progress_step;
    /**
     * May be null, so every progress call made on it here is guarded.
     */
    IProgressListener progressListener;

    public ParamsWriterThread(BoardParams params, int profileId, Log logger, IProgressListener progressListener)
    {
        this.params = params;
        this.profileId = profileId;
        this.logger = logger;
        this.progressListener = progressListener;
    }

    /**
     * notifyAll wakes waitForConfirmation at once instead of leaving it to the end of its 100 ms
     * slice.
     */
    public void onWriteCmdConfirmation(int cmd_id, SerialCommand cmd)
    {
        synchronized (this)
        {
            confirmedCmdId = cmd_id;
            this.notifyAll();
        }
    }

    /**
     * The id is checked before each wait, so a confirmation that has already arrived returns at
     * once. Otherwise the method waits in 30 slices of 100 ms, about 3 s in all, and returns
     * false. wait releases the monitor, which lets onWriteCmdConfirmation store the id meanwhile.
     */
    private boolean waitForConfirmation(int cmdId) throws InterruptedException
    {
        synchronized (this)
        {
            for (int i = 0; i < 3000; i += 100)
            {
                if (confirmedCmdId == cmdId)
                {
                    return true;
                }
                this.wait(100);
            }
        }
        return false;
    }

    private void progressStep()
    {
        progress += progress_step;
        if (progressListener != null)
            progressListener.onProgressChange((int) progress);
    }

    @Override
    public void run()
    {
        ArrayList<String> errors = new ArrayList<String>();
        // Cleared so that a confirmation left from earlier cannot match the first command.
        confirmedCmdId = 0;
        boolean rt_pause_state = RealtimeDataThread.pause(true);

        BoardInfo boardInfo = BoardInfo.getBoardInfo();
        if (progressListener != null)
            progressListener.onProgressStart("Writing system configuration..", false);
        ArrayList<Integer> cmd_ids = new ArrayList<Integer>(3);
        cmd_ids.add(22);
        if (BoardInfo.hasExtendedParams())
            cmd_ids.add(34);
        if (BoardInfo.hasExtendedParams2())
            cmd_ids.add(63);
        if (BoardInfo.hasExtendedParams3())
            cmd_ids.add(105);

        // If the board rejects the start of the write set, its error is kept and nothing is
        // written. Otherwise the closing call below runs even after an error or interrupt inside
        // the try.
        String tmpErr = SerialCommandProcessor.sendCmdWriteParamsSet(true);
        if (tmpErr != null) {
            errors.add(tmpErr + "\nParameters are not written.");
        } else {
            try {
                boolean needReset = false;
                progress = 0;
                // There is one step per profile command plus 8. For example, 3 profiles and 4
                // commands with profileId -1 give 100 / (3*4 + 8) = 5 per step, and
                // onProgressChange(100) later sets the final value.
                progress_step = 100.0f / ((profileId == -1 ? BoardInfo.getNumProfiles() : 1) * cmd_ids.size() + 8);
                if (BoardInfo.hasAdjVars() && (profileId < 50 || profileId == 51))
                {
                    logger.debug("Writing Adj.Vars..");
                    SerialCommand cmd = params.formatAdjVarsWriteCmd();
                    // Cleared under the lock just before sending, so only a confirmation of this
                    // command can end the wait.
                    synchronized (this) { confirmedCmdId = 0; }
                    SerialCommandProcessor.sendCommand(cmd);
                    if (!waitForConfirmation(cmd.id))
                    {
                        errors.add("-No confirmation on writing configuration of adjustable variables");
                    }
                }
                progressStep();
                if (BoardInfo.hasAdjVarsLUT() && (profileId < 50 || profileId == 51)) {
                    logger.debug("Writing Adj.Vars LUT..");
                    try {
                        AdjVarData data;
                        byte[] bytes = null;
                        // bytes stays null when there is no LUT text or it has no sources, and
                        // that null is what writeFile receives. A parse failure is reported as a
                        // syntax error and a write failure separately.
                        if (params.adj_vars_LUT != null) {
                            data = AdjVarParser.parseFromString(params.adj_vars_LUT);
                            if (data.sources.size() > 0)
                                bytes = data.toByteArray();
                        }
                        try {
                            SerialCommandProcessor.writeFile(1280, bytes, null);
                        } catch (Exception e) {
                            errors.add("-Failed to write adjustable variables LUT: " + e.toString());
                        }
                    } catch (Exception e) {
                        errors.add("-Syntax error in adjustable variables LUT");
                    }
                }
                progressStep();
                // This section, and the CAN_Drv and auto-PID sections below, are skipped when
                // their data in params is null.
                if (BoardInfo.hasCANIdMap() && params.CAN_device_id_map != null && (profileId < 50 || profileId == 52)) {
                    logger.debug("Writing CAN device ID mapping..");
                    byte[] bytes = CANModule.deviceIdMapToByteArray(params.CAN_device_id_map);
                    try {
                        SerialCommandProcessor.writeFile(1793, bytes, null);
                    } catch (Exception e) {
                        errors.add("-Failed to write CAN device Id mapping: " + e.toString());
                    }
                }
                progressStep();
                if (BoardInfo.hasCANDrvParams() && params.CAN_Drv_soft_params != null && (profileId < 50 || profileId == 53)) {
                    logger.debug("Writing CAN_Drv soft params..");
                    try {
                        byte[] data = CanDrvSoftParams.packToByteArray(params.CAN_Drv_soft_params);
                        SerialCommandProcessor.writeEEPROM(0xC80, data, CallaLinApp.mainView);
                    } catch (Exception e) {
                        errors.add("-Failed to write CAN_drv soft params: " + e.toString());
                    }
                }
                progressStep();
                if (BoardInfo.hasCustomTune() && profileId < 50) {
                    logger.info("Writing custom melodies..");
                    // Each melody goes to its own file, numbered from 2048; a failure is recorded
                    // and the loop goes on with the next one.
                    for (int idx = 0; idx < params.custom_tunes.length; idx++) {
                        try {
                            byte[] bytes = CustomTune.stringToBytes(params.custom_tunes[idx]);
                            if (bytes != null)
                                logger.debug("Melody" + idx + " dump: " + HexUtil.toHex(bytes));
                            SerialCommandProcessor.writeFile(2048 + idx, bytes, null);
                        } catch (Exception e) {
                            logger.error("error writing custom melody " + idx, e);
                            errors.add(e.getMessage());
                            logger.stackTrace(e);
                        }
                    }
                }
                progressStep();
                if (BoardInfo.hasAutoPID2() && profileId < 50 && params.auto_pid_cfg2 != null) {
                    logger.info("Writing automatic PID tuning algorithms configuration..");
                    // Uses the same command 108 layout as the read, with the save action followed
                    // by the config itself. This write is confirmed through
                    // sendCommandAndWaitConfirm, not through the handshake.
                    SerialCommand cmd = new SerialCommand(108);
                    cmd.writeByte(AutoPIDCfg2.CMD_ACTION_SAVE);
                    cmd.writeEmptyArr(10);
                    params.auto_pid_cfg2.write(cmd);
                    if (!CommandResponseListener.sendCommandAndWaitConfirm(cmd, 3000))
                        errors.add("-Failed to save auto-PID configuration");
                }
                progressStep();
                int last_id = BoardInfo.getNumProfiles() - 1;
                for (int i = 0; i <= last_id; i++)
                {
                    // Swaps the current profile with the last one so that the current one is
                    // written last; for example, 5 profiles with curProfile 1 are written in the
                    // order 0, 4, 2, 3, 1.
                    int id = (i == params.curProfile ? last_id : (i == last_id ? params.curProfile : i));
                    if (profileId != -1 && id != profileId && !(profileId == 50 && id == params.curProfile)) continue;
                    for (int cmd_id : cmd_ids)
                    {
                        SerialCommand cmd = params.formatWriteCommand(id, cmd_id, boardInfo);
                        synchronized (this) { confirmedCmdId = 0; }
                        SerialCommandProcessor.sendCommand(cmd);
                        if (waitForConfirmation(cmd.id))
                        {
                            logger.debug("Parameters writing command " + cmd.id + " is confirmed");
                        } else
                        {
                            errors.add("-No confirmation on writing parameters for command " + cmd.id);
                        }
                        progressStep();
                    }
                }
                // Flag 0x100 of general_flags2 triggers sendCmdProfileSet(6, 1). A failure there
                // is only logged and does not count as a write error.
                if ((params.general_flags2 & 0x100) != 0)
                {
                    //Send command :)
                    try {
                        SerialCommandProcessor.sendCmdProfileSet(6, 1, progressListener);
                    } catch (Exception e) {
                        logger.error("Failed to make auto-backup: " + e.toString());
                    }
                }
                // Records that the board's current profile is now the one held in params.
                params.curProfileBoard = params.curProfile;
                if (progressListener != null)
                    progressListener.onProgressChange(100);
                if (needReset)
                {
                    SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommandProcessor.CMD_RESET));
                    SerialCommandProcessor.waitForReset(progressListener);
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                // Any unexpected exception stops the remaining writes and adds a single error
                // entry.
                logger.error("unexpected exception!", e);
                errors.add("-Unexpected error: " + e.toString());
            }

            // The write set is closed on every path through the try above, including an interrupt.
            tmpErr = SerialCommandProcessor.sendCmdWriteParamsSet(false);
            if (tmpErr != null)
                errors.add(tmpErr);
        }
        if (errors.isEmpty())
        {
            ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.profile_written"));
        } else
        {
            final String err = Log.join(errors, "\n");
            logger.error(err);
            // The dialog is posted to the Swing event thread and skipped when there is no main
            // view.
            if (CallaLinApp.mainView != null)
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        CallaLinApp.mainView.showErrorMessage("Something goes wrong when writing parameters: \n" + err, "Error writing parameters");
                    }
                });
        }
        if (progressListener != null)
            progressListener.onProgressFinish(true);
        RealtimeDataThread.pause(rt_pause_state);
    }
}
