package sbgc.object;

import callalin.CallaLinApp;

/**
 * Status texts and the texts of the sub-error codes that the board sends in an error reply (255) or
 * a failed profile read.
 */
public class ErrorInfo {

    private static final String[][] SUB_ERRORS = {
        { "No error", "" },
        { "Unknown command", "The board does not support this command." },
        { "Wrong data size", "The command's data size does not match what the board expects." },
        { "Wrong parameter", "A value in the command is out of range, or the profile does not exist." },
        { "EEPROM error", "The board could not read or write its EEPROM." },
        { "Board is busy", "Another operation is running on the board. Try again later." },
        { "Not allowed now", "The operation is not allowed in the board's current state (motors on?)." },
        { "Operation failed", "The board could not complete the operation, e.g. a calibration did not converge." },
    };

    /** Shows a status text in the main window, or prints it when there is none (command line). */
    public static void updateStatus(String msg) {
        if (CallaLinApp.mainView != null) {
            CallaLinApp.mainView.updateStatus(msg);
        } else {
            System.out.println(msg);
        }
    }

    public static String getSubErrorTitle(int code) {
        return code >= 0 && code < SUB_ERRORS.length ? SUB_ERRORS[code][0] : "Error code " + code;
    }

    public static String getSubErrorDescr(int code) {
        return code >= 0 && code < SUB_ERRORS.length ? SUB_ERRORS[code][1] : "";
    }
}
