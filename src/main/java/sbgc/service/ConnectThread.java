/*
 * Searches in the background for a board, sending an empty command and a board-info request over
 * protocol versions, baud rates and parity modes until BoardInfo is set or the search is stopped.
 * Only the latest worker is kept. initConnection stops the previous one first, and stopConnection
 * sets needExit and interrupts it, which ends both the loops and the sleeps. On success it saves
 * the working baud and parity, sends one more command, waits up to about 3 s for a device id and
 * marks the application connected. reconnect tears down the serial link and, if communication had
 * been active, reconnects through the main view after a delay.
 */
package sbgc.service;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.utils.Log;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

public class ConnectThread extends Thread {
    static final Log logger = new Log(Logger.getLogger(ConnectThread.class.getName()));

    private static ConnectThread worker = null;

    boolean needExit = false;
    /**
     * Set true only after a successful handshake; initConnection resets it to false.
     */
    public static boolean isConnected;

    SerialCommand cmdEmpty, cmdBoardInfo;


    private ConnectThread() {
    }


    private void send_connect_command() {
        // The protocol version changes only when configured as AUTO; otherwise the same frames go
        // out twice with the configured version. The 300 ms pause gives a reply time to arrive,
        // and an interrupt ends the loop.
        for (int protocol_ver = 1; protocol_ver <= 2; protocol_ver++) {
            if (SerialCommandProcessor.protocolVerCfg == SerialCommandProcessor.ProtocolVersion.AUTO)
                SerialCommandProcessor.setProtocolVerOut(SerialCommandProcessor.protocolVerFromInt(protocol_ver));

            // send empty command
            SerialCommandProcessor.sendCommand(cmdEmpty);
            // connect command (get board info)
            SerialCommandProcessor.sendCommand(cmdBoardInfo);

            // pause between paths
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }


    @Override
    public void run() {
        Thread.currentThread().setName("ConnectThread");

        logger.info("Starting board connection..");

        // null for indicate that board info command is not executed yet
        BoardInfo.setBoardInfo(null);

        int lastBaudIndex = Integer.parseInt(Settings.get("latest.serial.baud", "0"));
        int lastParity = Integer.parseInt(Settings.get("latest.serial.parity", Integer.toString(0)));


        SerialPortService.setBaudIndex(lastBaudIndex);
        SerialPortService.setParity(lastParity);

        // Built once and reused for every attempt.
        cmdEmpty = new SerialCommand(1);
        cmdBoardInfo = new SerialCommand(86);
        try {
            // The payload word is 7 when the BLE setting is on, otherwise 0.
            cmdBoardInfo.writeWord(Settings.is("connect.BLE") ? 7 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ends when reply handling elsewhere sets BoardInfo, or when needExit is set.
        while (BoardInfo.getBoardInfo() == null && !needExit) {
            if (SerialPortService.isBaudRateSupported() && Settings.is("serial.baud.auto", true)) {
                // The first round starts at the last successful baud index, and each baud tries
                // parity 0, then 2. lastBaudIndex is then reset to 0, so later rounds scan every
                // rate: with 3 rates and a saved index of 1, the rates tried are 1 and 2, then 0,
                // 1 and 2.
                for (int baudIndex = lastBaudIndex; baudIndex < SerialPortService.SERIAL_BAUD_RATES.length && BoardInfo.getBoardInfo() == null && !needExit; baudIndex++) {
                    SerialPortService.setBaudIndex(baudIndex);
                    // trying to connect with each of two parity modes
                    for (int j = 0; j < 2 && BoardInfo.getBoardInfo() == null && !needExit; j++) {
                        // send connect. command with case of current baud rate and protocol
                        SerialPortService.setParity((j == 0) ? 0 : 2);
                        send_connect_command();
                    }
                }
                lastBaudIndex = 0;
            } else {
                send_connect_command();
            }
        }

        BoardInfo info = BoardInfo.getBoardInfo();
        if (info != null) {
            // store last used port settings on successful board connect
            SerialCommandProcessor.applyProtocolVerSettings();
            Settings.set("latest.serial.baud", Integer.toString(SerialPortService.getBaudIndex()));
            Settings.set("latest.serial.parity", Integer.toString(SerialPortService.getParity()));
            Settings.save();

            SerialCommandProcessor.sendCommand(new SerialCommand(28));

            // wait for device id
            for (int i=0; i<30; i++) {
                if (info.deviceId != null) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    return;
                }
            }

            isConnected = true;
            if (CallaLinApp.mainView != null) CallaLinApp.mainView.setConnected(true);
        }
    }

    public static void initConnection() {
        stopConnection();
        isConnected = false;
        worker = new ConnectThread();
        worker.start();
    }

    /**
     * Requires CallaLinApp.mainView. invokeAndWait blocks until connect has run on the Swing event
     * thread, so this must be called from another thread. Errors, including an interrupted sleep,
     * are only logged.
     */
    public static void reconnect(int delay) {
        logger.info("Reconnecting to the board..");

        boolean needReconnect = CallaLinApp.mainView.isSerialCommunicationActive();
        CallaLinApp.mainView.stopSerialCommunication();

        try {
            SerialPortService.disconnect();
            CallaLinApp.mainView.disconnect();

            if (needReconnect) {
                Thread.sleep(delay);

                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // connect with force reconnect flag
                        CallaLinApp.mainView.connect(null, true);
                    }
                });

            }
        } catch (Exception e) {
            logger.stackTrace(e);
        }
    }

    public static void stopConnection() {
        // Sets the flag and interrupts, so loop conditions see needExit and a pending sleep
        // throws.
        if (worker != null) {
            synchronized (worker) {
                worker.needExit = true;
                worker.interrupt();
            }
        }
    }

    public static Thread getThread() {
        // May return a thread that has already finished.
        return worker;
    }
}
