/*
 * Runs the tool from the command line without a window. main reuses the inherited initialize for
 * the flags, settings and locale, then acts on the first argument, and only write_profile is
 * handled. That action checks its arguments and loads a profile XML against the current board
 * parameters. It then connects over serial, sends the parameters through a writer thread, waits
 * for it and disconnects in a finally block. connect must succeed before writing, and disconnect
 * shuts down the connection, realtime data, command processing and port in that order.
 */
package callalin;

import java.io.File;

import org.apache.log4j.Logger;

import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;
import sbgc.service.ConnectThread;
import sbgc.service.ParamsWriterThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.utils.Log;
import sbgc.utils.Settings;
import sbgc.utils.xml.XmlUtils;

/**
 * The command line entry point of the application.
 */
public class CallaLinCmdApp extends CallaLinApp {
    /**
     * Hides the inherited logger so messages are logged under this class's name.
     */
    private static final Log logger = new Log(Logger.getLogger(CallaLinCmdApp.class.getName()));

    public static final String ACTION_WRITE_RPOFILE = "write_profile";

    public static void main(String[] args) {
        // The application is never launched through the framework, so startup does not run and no
        // frame or theme is created.
        CallaLinCmdApp app = new CallaLinCmdApp();
        app.initialize(args);

        System.out.println("**********************************************");
        System.out.println("SimpleBGC GUI is started in command line mode");
        System.out.println("**********************************************");

        if (args.length > 0) {
            String action = args[0];
            try {
                if (action.equals(ACTION_WRITE_RPOFILE)) {
                    app.action_write_profile(args);
                } else {
                    // Passing a null action makes the usage text list the actions. No exception is
                    // thrown, so the process ends with status 0.
                    app.print_error("Unknown action '" + action + "'.", null);
                }
            } catch (Exception e) {
                // A failure is logged and ends the process with status 1.
                logger.error(e.toString());
                System.exit(1);
            }
        } else {
            app.print_usage(null);
        }
    }

    private void print_usage(String action) {
        System.out.println("Usage:");
        if (action != null) {
            if (action.equals(ACTION_WRITE_RPOFILE)) {
                System.out.println(action + " <COM-port> <baud> <path-to-profile> <profile-slot-to-write>");
                System.err.println("- you can set slot=-1 to write all profiles stored in the XML file");
            } else {
                System.out.println(action + " [<args>] ..todo: add help on usage..");
            }
        } else {
            System.out.println("<action> [<args>]");
            System.out.println("where <action> is one of:");
            System.out.println(ACTION_WRITE_RPOFILE + ": writes profile file to the board to specidied slot");
        }
    }

    private void print_error(String error, String action) {
        System.out.println(error);
        print_usage(action);
    }

    /**
     * Expects exactly five arguments: action, port, baud value, file path and slot. A wrong count
     * prints usage and returns without an exception.
     */
    public void action_write_profile(String[] args) throws Exception {
        if (args.length == 5) {
            String port = args[1];
            int baud = Integer.parseInt(args[2]);
            String filename = args[3];
            int profile_idx = Integer.parseInt(args[4]);

            // Slots 0 to 4 name one profile, and -1 means every profile in the file.
            if (profile_idx < -1 || profile_idx >= 5) {
                throw new Exception("Invalid profile index. Use 0..4 or -1.");
            }

            // The baud rate is given as a value and converted to the index the port service uses.
            // A negative index means it is not in the supported list.
            int baud_idx = SerialPortService.getBaudIndexByValue(baud);
            if (baud_idx < 0) {
                throw new Exception("Baud rate " + baud + " is not supported.");
            }

            try {
                BoardParams curParams = BoardParams.getCurParams();

                // Load the desired profile from profile file
                File f = new File(filename);
                logger.debug("Loading profile from file " + f.getAbsolutePath() + " ...");

                // With slot -1, profile 0 is passed as the base profile. The file is loaded before
                // connecting, but the finally block still calls disconnect if loading fails.
                BoardParamsSavedData data = XmlUtils.loadProfileXML(f, curParams, curParams.profiles[Math.max(profile_idx, 0)]);

                connect(port, baud_idx);

                if (data.profiles != null) { // whole screenshot files, just use the profiles from it
                    data.params.profiles = data.profiles;
                } else if (data.profile != null) { // profile file (singe profile), insert it into the current params at specified slot
                    if (profile_idx >= 0) {
                        // A single profile goes into a fresh five-slot array with the other slots
                        // left null. For slot 2 that is null, null, profile, null, null.
                        data.params.profiles = new BoardProfile[5];
                        data.params.profiles[profile_idx] = data.profile;
                    } else { // unknown index
                        throw new Exception("File contains only one profile. You have to specify slot to write it.");
                    }
                } else {
                    throw new Exception("File contains no profile data!");
                }
        
                // Send parameters to the board
                ParamsWriterThread writerThread = SerialCommandProcessor.writeAllParams(data.params, profile_idx, null);
                try {
                    // Waits for the writer to finish so the finally block does not close the port
                    // mid-write. An interrupt skips the wait and goes straight to disconnect.
                    writerThread.join();
                } catch (InterruptedException e) {
                    // Just ignore
                }
            } finally {
                disconnect();
            }
        } else {
            print_error("Invalid number of arguments.", ACTION_WRITE_RPOFILE);
        }
    }

    public void connect(String port, int baud_idx) throws Exception {
        logger.info("Connecting to the board..");

        // Connect to the serial port
        SerialPortService.connect(port, false, false);
        SerialPortService.setBaudIndex(baud_idx);
        SerialPortService.setParity(0);
        // ConnectThread starts from the saved port settings, so the requested baud goes there.
        Settings.set("latest.serial.baud", Integer.toString(baud_idx));
        Settings.set("latest.serial.parity", "0");
        // Installed before initConnection so the listener is in place when the connection starts.
        SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
        
        // Start connecting to the board
        ConnectThread.initConnection();
        
        // Wait until the connection is established
        try {
            // Waits at most 5000 ms, or less if the thread ends sooner. If the board has not
            // answered by then, the exception below is thrown and the caller's finally block
            // disconnects.
            ConnectThread.getThread().join(5000);
        } catch (Exception e) {
            // Just ignore
        }
        
        if (!ConnectThread.isConnected) {
            throw new Exception("No response from the board.");
        }
    }

    public void disconnect() throws Exception {
        logger.info("Closing connection..");
        ConnectThread.stopConnection();
        RealtimeDataThread.stop();
        SerialCommandProcessor.stopSerialCommunication();
        SerialPortService.disconnect();
    }
}
