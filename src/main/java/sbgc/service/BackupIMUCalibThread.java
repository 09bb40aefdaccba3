package sbgc.service;

import java.io.File;

import sbgc.object.IMUCalib;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.BGCJFileSaver;
import sbgc.utils.FileUtil;
import sbgc.utils.IBoardFileReaderWriterListener;

import callalin.CallaLinApp;

/**
 * Saves the calibration of one IMU to a file the user chooses: the board file of that IMU is read
 * on the transfer thread of FileUtil.readFileFromBoard and stored as an IMU calibration backup.
 */
public class BackupIMUCalibThread implements IBoardFileReaderWriterListener {
    /** Settings key of the folder last used for IMU calibration backups */
    public static final String SETTINGS_DIR = "imu_calib.last_used_dir";
    public static final String FILE_EXT = "imucalib";

    private final File file;

    private BackupIMUCalibThread(File file) {
        this.file = file;
    }

    /** Asks for the file (on the calling Swing thread), then reads the main (false) or frame (true) IMU. */
    public static void backupIMUCalib(boolean frameIMU, IProgressListener progressListener) {
        String path = new BGCJFileSaver(CallaLinApp.mainView.getFrame(), FILE_EXT,
                FileUtil.getDataTypeName(FileUtil.BACKUP_DATA_IMU_CALIB), SETTINGS_DIR).getFilePath(null, true);
        if (path == null) return;
        FileUtil.readFileFromBoard(IMUCalib.FILE_IMU_CALIB + (frameIMU ? 2 : 1), progressListener,
                new BackupIMUCalibThread(new File(path)));
    }

    @Override
    public void onFileRead(int fileId, byte[] data) throws Exception {
        FileUtil.saveBackupData(FileUtil.BACKUP_DATA_IMU_CALIB, file, data);
        CallaLinApp.mainView.updateStatus("IMU calibrations were saved to " + file.getName());
    }

    @Override
    public void onFileWritten(int fileId) {
    }

    @Override
    public void onError(int fileId, String message) {
        CallaLinApp.mainView.showErrorMessage("IMU calibrations were not saved: " + message);
    }
}
