package sbgc.service.upgrade;

import sbgc.common.IFirmwareInfo;

/**
 * Follows a firmware upgrade: progress, the start of flashing and the end.
 */
public interface IFirmwareUpgradeListener extends IProgressListener {
    /** Called once at the end; the error is null on success. */
    void onFirmwareUpgradeEnd(Throwable e, IFirmwareInfo firmwareInfo);

    /** False once the user has cancelled. */
    boolean isAlive();

    /** Called before the point of no return: from here on the upgrade cannot be cancelled. */
    void onFlashStart();
}
