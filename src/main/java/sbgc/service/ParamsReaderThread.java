/*
 * Reads the configuration from the board into a copy of the current parameters and then publishes
 * that copy. run pauses realtime data and asks each selected profile for every parameter block
 * command the board supports. It then reads the optional sections (adjustable variables, their LUT
 * file, CAN device map, CAN_Drv EEPROM area, custom melodies, auto-PID settings) as board
 * capabilities and profileId allow. Failures are collected rather than aborting, so a partial read
 * is still published, marked BOARD_INCOMPLETE and reported in one dialog.
 */
package sbgc.service;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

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
import sbgc.utils.Log;

import callalin.CallaLinApp;

/**
 * Thread that reads parameters from the board
 */
class ParamsReaderThread extends Thread {
    private final Log logger;
    /**
     * The value 50 reads only the current profile. Values of 50 and above skip the optional
     * sections, except that 51 selects the adj. vars and their LUT, 52 the CAN device map and 53
     * the CAN_Drv section.
     */
    private int profileId; // Profile number to read or -1 for all
    private float progress;
    private float progress_step;

    public ParamsReaderThread(int profileId, Log logger)
    {
        this.profileId = profileId;
        this.logger = logger;
    }

    private void progressStep()
    {
        progress += progress_step;
        CallaLinApp.mainView.onProgressChange((int)progress);
    }

    @Override
    public void run()
    {
        ArrayList<String> errors = new ArrayList<String>();
        // Realtime data is paused for the whole read, and the returned previous state is handed
        // back to pause at the end.
        boolean rt_pause_state = RealtimeDataThread.pause(true);

        BoardInfo boardInfo = BoardInfo.getBoardInfo();
        // Command 21 is always requested, and the others only for boards reporting the matching
        // extended parameter sets, so each profile takes 1 to 4 requests.
        ArrayList<Integer> cmd_ids = new ArrayList<Integer>(3);
        cmd_ids.add(21);
        if (BoardInfo.hasExtendedParams())
            cmd_ids.add(33);
        if (BoardInfo.hasExtendedParams2())
            cmd_ids.add(62);
        if (BoardInfo.hasExtendedParams3())
            cmd_ids.add(104);

        BoardParams params = null;
        try {
            // Working on a clone leaves the shared current parameters unchanged until setCurParams
            // publishes the result.
            params = BoardParams.getCurParams().clone();
            CallaLinApp.mainView.onProgressStart("Reading system configuration..", false);
            progress = 0;
            // There is one step per profile request plus 7. For example, 3 profiles and 4 commands
            // with profileId -1 give 100 / (3*4 + 7) ≈ 5.26 per step, and onProgressChange(100)
            // later sets the final value.
            progress_step = 100.0f / ((profileId == -1 ? BoardInfo.getNumProfiles() : 1) * cmd_ids.size() + 7);
            for (int id = 0; id < BoardInfo.getNumProfiles(); id++)
            {
                // -1 keeps every profile, 50 keeps only params.curProfile, and any other value
                // keeps only that index.
                if (profileId != -1 && id != profileId && !(profileId == 50 && id == params.curProfile))
                    continue;

                int profile_err = 0;
                String err_str = "-Error reading profile " + (id + 1) + ": ";
                for (Integer cmd_id : cmd_ids)
                {
                    logger.info("Requesting profile " + id + ", cmd " + cmd_id + "..");
                    // Each request carries only the profile index and waits up to 3000 ms for a
                    // reply with the same command id.
                    SerialCommand cmd = new SerialCommand(cmd_id, 1);
                    cmd.writeByte(id);
                    SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, 3000);
                    if (resp != null && resp.getId() == cmd.getId())
                    {
                        int profile_id = resp.readByte();
                        if (profile_id == id)
                        {
                            // A reply with exactly one byte left after the profile id carries an
                            // error code instead of parameter data.
                            if (resp.getBytesAvailable() == 1)
                            {
                                //Error
                                profile_err = resp.readByte();
                                logger.error(err_str + "error code " + profile_err);
                            } else
                            {
                                //Parse data
                                params.parse(resp, profile_id, boardInfo);
                                logger.info("Profile " + profile_id + " successfuly parsed");
                            }
                        } else
                        {
                            errors.add("-Received profile (" + profile_id + ") does not match the requested one (" + id + ")");
                        }
                    } else
                    {
                        errors.add(err_str + "no response");
                    }
                    progressStep();
                }
                // profile_err holds the code of the last failed block of this profile, so at most
                // one summary line is added per profile on top of the per-block log entries.
                if (profile_err != 0)
                {
                    errors.add(err_str + ErrorInfo.getSubErrorTitle(profile_err));
                }
            }
            // Each optional section is read when profileId is -1 or a single profile index below
            // 50, or when profileId selects that section.
            if (BoardInfo.hasAdjVars() && (profileId < 50 || profileId == 51)) {
                logger.info("Requesting adj.vars..");
                SerialCommand cmd = new SerialCommand(43);
                SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, 3000);
                if (resp != null && resp.getId() == cmd.getId()) {
                    params.parseAdjVarsReadCmd(resp);
                    logger.info("Adj.vars parsed");
                } else {
                    errors.add("-Error reading adj. variables");
                }
            }
            progressStep();
            if (BoardInfo.hasAdjVarsLUT() && (profileId < 50 || profileId == 51)) {
                params.adj_vars_LUT = null;
                logger.info("Reading adj.vars LUT..");
                try {
                    // A missing file is expected and only logged; any other failure becomes an
                    // error entry.
                    byte[] bytes = readFile(1280, "Adj.vars LUT");
                    params.adj_vars_LUT = AdjVarParser.dataToText(AdjVarData.fromByteArray(bytes));
                } catch (FileNotFoundException e) {
                    logger.error("adj.vars LUT does not exists");// ok, file does not exists
                } catch (Exception e) {
                    logger.error("error reading adj.vars LUT", e);
                    errors.add(e.getMessage());
                    logger.stackTrace(e);
                }
            }
            progressStep();
            if (BoardInfo.hasCANIdMap() && (profileId < 50 || profileId == 52)) {
                params.CAN_device_id_map = null;
                logger.info("Reading CAN device Id mapping..");
                try {
                    byte[] bytes = readFile(1793, "CAN device ID mapping");
                    params.CAN_device_id_map = CANModule.deviceIdMapFromByteArray(bytes);
                } catch (FileNotFoundException e) {
                    logger.info("CAN device map does not exists, skipped"); // ok, file does not exists
                } catch (Exception e) {
                    errors.add("-Error reading CAN device map from file:" + e.getMessage());
                    logger.stackTrace(e);
                }
                // Guarantees a non-null map afterwards, even when the file is absent or
                // unreadable.
                if (params.CAN_device_id_map == null)
                    params.CAN_device_id_map = new LinkedHashMap<>();
            }
            progressStep();
            if (BoardInfo.hasCANDrvParams() && (profileId < 50 || profileId == 53)) {
                params.CAN_Drv_soft_params = null;
                logger.info("Reading CAN_Drv soft params..");
                try {
                    // CAN_Drv settings come from a 0x380-byte EEPROM area at 0xC80. On any
                    // failure, defaults are used and the error is still reported.
                    byte[] data = SerialCommandProcessor.readEEPROM(0xC80, 0x380, CallaLinApp.mainView);
                    params.CAN_Drv_soft_params = CanDrvSoftParams.parseFromByteArray(data);
                } catch (Exception e) {
                    errors.add("-Error reading CAN_Drv parameters: " + e.toString());
                    logger.stackTrace(e);
                    params.CAN_Drv_soft_params = CanDrvSoftParams.getDefaultValues();
                }
            }
            progressStep();
            if (BoardInfo.hasCustomTune() && profileId < 50) {
                logger.info("Reading custom melodies..");
                // Each melody is its own file, numbered from 2048; a missing file leaves an empty
                // string in that slot.
                for (int idx = 0; idx < params.custom_tunes.length; idx++) {
                    try {
                        byte[] bytes = readFile(2048 + idx, "Custom melody " + idx);
                        params.custom_tunes[idx] = CustomTune.bytesToString(bytes);
                    } catch (FileNotFoundException e) {
                        params.custom_tunes[idx] = ""; // ok, file does not exists
                    } catch (Exception e) {
                        logger.error("error reading custom melody " + idx, e);
                        errors.add(e.getMessage());
                        logger.stackTrace(e);
                    }
                }
            }
            progressStep();
            if (BoardInfo.hasAutoPID2() && profileId < 50) {
                logger.info("Reading automatic PID tuning algorithms configuration..");
                // A fresh default config is set before the request, so it stays when no matching
                // reply arrives. A reply that fails to parse resets it to defaults and adds an
                // error.
                params.auto_pid_cfg2 = new AutoPIDCfg2();
                SerialCommand cmd = new SerialCommand(108);
                cmd.writeByte(AutoPIDCfg2.CMD_ACTION_READ);
                cmd.writeEmptyArr(10);
                SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, 3000);
                if (resp != null && resp.getId() == 108) {
                    try {
                        params.auto_pid_cfg2.read(resp);
                    } catch (Exception e) {
                        errors.add("Failed to parse auto-pid parameters: " + e.getMessage());
                        params.auto_pid_cfg2.setDefaultValues();
                    }
                }
            }
            progressStep();
            // Any collected error, including one from an optional section, marks the result as
            // incomplete.
            if (errors.isEmpty())
                params.loadedFrom = BoardParams.LoadedFrom.BOARD;
            else
                params.loadedFrom = BoardParams.LoadedFrom.BOARD_INCOMPLETE;
            CallaLinApp.mainView.onProgressChange(100);
        } catch (InterruptedException e)
        {
        } catch (Exception e) {
            errors.add("-Unexpected error: " + e.toString());
            logger.stackTrace(e);
            if (params != null)
                params.loadedFrom = BoardParams.LoadedFrom.BOARD_INCOMPLETE;
        }
        // params is null here only if cloning failed. After an interrupt, whatever was read so far
        // is still published.
        if (params != null)
        {
            BoardParams.setCurParams(params);
            // UI refreshes are posted to the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.updateBoardParams();
                    CallaLinApp.mainView.updateStatus(CallaLinApp.getResourceMap().getString("status.params_loaded"));
                }
            });
        }
        if (!errors.isEmpty())
        {
            final String err = Log.join(errors, "\n");
            logger.error(err);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.showErrorMessage("Something goes wrong when reading parameters: \n" + err, "Error reading parameters");
                }
            });
        }
        // Progress is finished and the realtime state restored after success, collected errors or
        // an interrupt alike.
        CallaLinApp.mainView.onProgressFinish(true);
        RealtimeDataThread.pause(rt_pause_state);
    }

    /**
     * Logs the description and reads the file from the board. The FileNotFoundException it may
     * throw is what callers treat as an absent file.
     */
    byte[] readFile(int fileId, String descr) throws Exception {
        logger.info("Requesting file "+descr+" from the board..");
        return SerialCommandProcessor.readFile(fileId, null);
    }
}
