package sbgc.service.upgrade;

import java.util.ArrayList;

import sbgc.common.IFirmwareInfo;

/**
 * Receives the results of a version check (see VersionCheckerFactory).
 */
public interface IVersionCheckerListener {
    void onStartCheck();

    void onEndCheck();

    void onLatestFirmwareVersion(IVersion version);

    void onVersionsLoaded(ArrayList<IFirmwareInfo> firmwares);
}
