package sbgc.service;

import java.io.File;

import sbgc.object.BackupData;
import sbgc.object.IMUCalib;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.BGCJFileLoader;
import sbgc.utils.FileUtil;
import sbgc.utils.IBoardFileReaderWriterListener;

import callalin.CallaLinApp;

/**
 * Writes an IMU calibration backup, chosen by the user, to the board file of one IMU on the
 * transfer thread of FileUtil.writeFileToBoard.
 */
public class RestoreIMUCalibThread implements IBoardFileReaderWriterListener {

    /** Asks for the file and checks it (on the calling Swing thread), then writes the main (false) or frame (true) IMU. */
    public static void restoreIMUCalib(boolean frameIMU, IProgressListener progressListener) {
        String path = BGCJFileLoader.getFilePath(CallaLinApp.mainView.getFrame(), BackupIMUCalibThread.FILE_EXT,
                FileUtil.getDataTypeName(FileUtil.BACKUP_DATA_IMU_CALIB), BackupIMUCalibThread.SETTINGS_DIR);
        if (path == null) return;
        try {
            BackupData d = FileUtil.readBackupData(FileUtil.BACKUP_DATA_IMU_CALIB, new File(path));
            // null: the user declined a backup of another firmware version
            if (d == null) return;
            FileUtil.writeFileToBoard(IMUCalib.FILE_IMU_CALIB + (frameIMU ? 2 : 1), d.data, progressListener,
                    new RestoreIMUCalibThread());
        } catch (Exception e) {
            CallaLinApp.mainView.showErrorMessage(e.getMessage());
        }
    }

    @Override
    public void onFileRead(int fileId, byte[] data) {
    }

    @Override
    public void onFileWritten(int fileId) {
        CallaLinApp.mainView.updateStatus("IMU calibrations were restored");
    }

    @Override
    public void onError(int fileId, String message) {
        CallaLinApp.mainView.showErrorMessage("IMU calibrations were not restored: " + message);
    }
}
