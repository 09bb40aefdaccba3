/*
 * Provides a Swing debug tab for a board reached over a serial port. The user types a command ID
 * and a hex payload, then sends the command once or on a fixed interval, and log lines collect in
 * a text area. The connect button opens the selected port with the saved baud index and the chosen
 * parity. The request-state button runs a query sequence on a background thread, pausing realtime
 * polling and command echo while it runs. The debug-port toggle sends command 249, and
 * parseCmdSetDebugPort turns incoming debug-port frames into log lines on the event thread; repeat
 * senders are kept in a list and stopped together.
 */
package sbgc.ui;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.Sprav;
import sbgc.service.CommandResponseListener;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.utils.Log;
import sbgc.utils.Settings;

import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * Connection state is not stored here: isConnected, setConnected and isPortConnected forward to
 * mainView, and the Action annotations below use these getters as their enabledProperty names.
 */
public class TabbedPanelDebug extends TabbedPanelBase implements ITabbedPanel {
    
    /**
     * Set and cleared by the worker thread in buttonDebugRequestState and read by canShowCommands,
     * so command echo stays off while that query sequence runs.
     */
    private boolean isCmdDebugPaused = false;
    /**
     * Holds one entry per repeat started with SEND; stopCmdSendingThreads stops every entry and
     * then empties the list, so a sender missing from it could not be stopped from this panel.
     */
    ArrayList<CmdSendingThread> cmdSendingThreads = new ArrayList<>();
    
    /**
     * Resends one fixed command in a loop, sleeping interval_ms between sends, until stop() clears
     * cmd.
     */
    class CmdSendingThread implements Runnable {
        
        SerialCommand cmd;
        /**
         * Milliseconds between sends, taken from jSpinnerRepeat, whose model keeps it at 10 or
         * more.
         */
        int interval_ms;
        Thread thread;
    
        public CmdSendingThread(SerialCommand cmd, int interval_ms) {
           this.cmd = cmd;
           this.interval_ms = interval_ms;
        }
        
        public void start() {
            logger.debug("Starting CmdSendingThread("+cmd.getId()+","+interval_ms+")..");
            thread = new Thread(this);
            thread.start();
        }
        
        /**
         * Clearing cmd is the signal to stop and interrupting cuts the current sleep short; a
         * second call finds cmd null and does nothing, so repeated stops are harmless.
         */
        public void stop() {
            if (cmd != null) {
                logger.debug("Finishing CmdSendingThread("+cmd.getId()+")..");
                cmd = null;
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
        
        @Override
        public void run() {
            // After stop() the interrupted sleep lands in the catch below, and this test then sees
            // null and ends the thread instead of sending again.
            while (cmd != null) {
                try {
                    SerialCommandProcessor.sendCommand(cmd);

                    Thread.sleep(interval_ms);
                } catch (InterruptedException e) {
                    // woken up by stop()
                } catch (Exception e) {
                    // Any other send failure is only logged and the loop goes on, so one failed
                    // send does not end the repetition.
                    logger.stackTrace(e);
                }
            }
        }
 
    }
    
    
    public TabbedPanelDebug(CallaLinView mainView) {
        super(mainView);
        initComponents();
        prepareLayout();
        
        // The echo checkbox starts in the same state as the application-wide debug flag.
        jCheckBoxShowCommands.setSelected(CallaLinApp.debugMode);
    }
    
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        groupDebug = new javax.swing.JPanel();
        jLabel77 = new javax.swing.JLabel();
        jTextFieldDebugCmd = new javax.swing.JTextField();
        jTextFieldDebugCmdData = new javax.swing.JTextField();
        jButtonDebugCmd = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextAreaDebugCmd = new javax.swing.JTextArea();
        jButtonDebugClear = new javax.swing.JButton();
        jLabel78 = new javax.swing.JLabel();
        jButtonDebugConnect = new javax.swing.JButton();
        jCheckBoxParity = new javax.swing.JCheckBox();
        jLabelSerialBaud = new javax.swing.JLabel();
        jButtonDebugRequestState = new javax.swing.JButton();
        jToggleButtonSetDebugPort = new javax.swing.JToggleButton();
        jCheckBoxShowCommands = new javax.swing.JCheckBox();
        jCheckBoxRepeat = new javax.swing.JCheckBox();
        jSpinnerRepeat = new javax.swing.JSpinner();
        jLabel1 = new javax.swing.JLabel();
        jButtonRepeatStop = new javax.swing.JButton();

        setName("Debug");
        // With a null layout, groupDebug shows only because setBounds at the end of this method
        // gives it a fixed 720 by 340 area.
        setLayout(null);

        groupDebug.setName("groupDebug");
        groupDebug.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel77.setText("Command ID (dec):");
        jLabel77.setName("jLabel77");
        groupDebug.add(jLabel77, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, -1, -1));

        org.jdesktop.application.ResourceMap resourceMap = ((org.jdesktop.application.SingleFrameApplication)org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class)).getContext().getResourceMap(TabbedPanelDebug.class);
        jTextFieldDebugCmd.setToolTipText(resourceMap.getString("jTextFieldDebugCmd.toolTipText")); // NOI18N
        jTextFieldDebugCmd.setName("jTextFieldDebugCmd"); // NOI18N
        groupDebug.add(jTextFieldDebugCmd, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 50, 40, -1));

        jTextFieldDebugCmdData.setToolTipText(resourceMap.getString("jTextFieldDebugCmdData.toolTipText")); // NOI18N
        jTextFieldDebugCmdData.setName("jTextFieldDebugCmdData"); // NOI18N
        groupDebug.add(jTextFieldDebugCmdData, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 50, 290, -1));

        jButtonDebugCmd.setText("SEND");
        jButtonDebugCmd.setName("jButtonDebugCmd"); // NOI18N
        jButtonDebugCmd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDebugCmdActionPerformed(evt);
            }
        });
        groupDebug.add(jButtonDebugCmd, new org.netbeans.lib.awtextra.AbsoluteConstraints(570, 50, -1, -1));

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        jTextAreaDebugCmd.setColumns(20);
        jTextAreaDebugCmd.setRows(5);
        jTextAreaDebugCmd.setName("jTextAreaDebugCmd"); // NOI18N
        jScrollPane2.setViewportView(jTextAreaDebugCmd);

        groupDebug.add(jScrollPane2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, 690, 220));

        jButtonDebugClear.setText("CLEAR");
        jButtonDebugClear.setName("jButtonDebugClear"); // NOI18N
        jButtonDebugClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDebugClearActionPerformed(evt);
            }
        });
        groupDebug.add(jButtonDebugClear, new org.netbeans.lib.awtextra.AbsoluteConstraints(640, 50, -1, -1));

        jLabel78.setText("data (hex):");
        jLabel78.setName("jLabel78");
        groupDebug.add(jLabel78, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 50, -1, -1));

        javax.swing.ActionMap actionMap = ((org.jdesktop.application.SingleFrameApplication)org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class)).getContext().getActionMap(TabbedPanelDebug.class, this);
        // Buttons are bound to this class's Action methods by their string names, so renaming
        // debugConnect, buttonDebugRequestState, setDebugPort or buttonReleatStop silently unbinds
        // a button.
        jButtonDebugConnect.setAction(actionMap.get("debugConnect")); // NOI18N
        jButtonDebugConnect.setText(resourceMap.getString("jButtonDebugConnect.text")); // NOI18N
        jButtonDebugConnect.setName("jButtonDebugConnect"); // NOI18N
        groupDebug.add(jButtonDebugConnect, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 10, 120, -1));

        jCheckBoxParity.setText(resourceMap.getString("jCheckBoxParity.text")); // NOI18N
        jCheckBoxParity.setName("jCheckBoxParity"); // NOI18N
        groupDebug.add(jCheckBoxParity, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, -1, -1));

        jLabelSerialBaud.setText(resourceMap.getString("jLabelSerialBaud.text")); // NOI18N
        jLabelSerialBaud.setName("jLabelSerialBaud"); // NOI18N
        groupDebug.add(jLabelSerialBaud, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 10, -1, -1));

        jButtonDebugRequestState.setAction(actionMap.get("buttonDebugRequestState")); // NOI18N
        jButtonDebugRequestState.setText(resourceMap.getString("jButtonDebugRequestState.text")); // NOI18N
        jButtonDebugRequestState.setName("jButtonDebugRequestState"); // NOI18N
        groupDebug.add(jButtonDebugRequestState, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 10, 130, -1));

        jToggleButtonSetDebugPort.setAction(actionMap.get("setDebugPort")); // NOI18N
        jToggleButtonSetDebugPort.setText(resourceMap.getString("jToggleButtonSetDebugPort.text")); // NOI18N
        jToggleButtonSetDebugPort.setToolTipText(resourceMap.getString("jToggleButtonSetDebugPort.toolTipText")); // NOI18N
        jToggleButtonSetDebugPort.setName("jToggleButtonSetDebugPort"); // NOI18N
        groupDebug.add(jToggleButtonSetDebugPort, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 10, 140, -1));

        jCheckBoxShowCommands.setText(resourceMap.getString("jCheckBoxShowCommands.text")); // NOI18N
        jCheckBoxShowCommands.setToolTipText(resourceMap.getString("jCheckBoxShowCommands.toolTipText")); // NOI18N
        jCheckBoxShowCommands.setName("jCheckBoxShowCommands"); // NOI18N
        groupDebug.add(jCheckBoxShowCommands, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 310, 190, -1));

        jCheckBoxRepeat.setText(resourceMap.getString("jCheckBoxRepeat.text")); // NOI18N
        jCheckBoxRepeat.setName("jCheckBoxRepeat"); // NOI18N
        groupDebug.add(jCheckBoxRepeat, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 310, 80, -1));

        // Repeat interval spinner: starts at 100, minimum 10, no maximum, step 10.
        jSpinnerRepeat.setModel(new javax.swing.SpinnerNumberModel(100, 10, null, 10));
        jSpinnerRepeat.setName("jSpinnerRepeat"); // NOI18N
        groupDebug.add(jSpinnerRepeat, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 310, 60, -1));

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        groupDebug.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 313, -1, -1));

        jButtonRepeatStop.setAction(actionMap.get("buttonReleatStop")); // NOI18N
        jButtonRepeatStop.setText(resourceMap.getString("jButtonRepeatStop.text")); // NOI18N
        jButtonRepeatStop.setName("jButtonRepeatStop"); // NOI18N
        groupDebug.add(jButtonRepeatStop, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 310, 70, -1));

        add(groupDebug);
        groupDebug.setBounds(0, 0, 720, 340);
    }// </editor-fold>                        

    private void jButtonDebugCmdActionPerformed(java.awt.event.ActionEvent evt) {                                                
        try {
        // Spaces are removed first, so "01 0A" and "010A" both give the two bytes 0x01 0x0A; an
        // odd digit count or a non-hex character throws and ends up in the catch below.
        byte[] data = javax.xml.bind.DatatypeConverter.parseHexBinary(jTextFieldDebugCmdData.getText().replace(" ", ""));
        
        // a leading letter is taken as the command ID itself, otherwise the text is a decimal ID
        int id = jTextFieldDebugCmd.getText().charAt(0);
        // Example: text "R" has char code 82, not under 65, so 82 is the ID; text "25" starts with
        // '2' (code 50), so it is parsed as decimal 25. Empty text throws at charAt(0) and is
        // reported through the catch.
        if (id < 65) id = Integer.parseInt(jTextFieldDebugCmd.getText());
                
        SerialCommand cmd = new SerialCommand(id, data);
            if (jCheckBoxRepeat.isSelected()) {
                // Each press with repeat ticked adds another independent sender, so several
                // commands can repeat at once until they are stopped.
                CmdSendingThread t = new CmdSendingThread(cmd, ((Number) jSpinnerRepeat.getValue()).intValue());
                t.start();
                cmdSendingThreads.add(t);
            } else {
                SerialCommandProcessor.sendCommand(cmd);
            }
        } catch (Exception e) {
            // Parse and send errors are written into the log area instead of being thrown out of
            // the button handler.
            debugMessage("err: " + e.toString());
        }
    }                                               

    private void jButtonDebugClearActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        jTextAreaDebugCmd.setText(null);
    }                                                 
    
    public boolean isConnectedDebugMode() {
        // True only while connected and with debug mode on either in the application or on the
        // board.
        return isConnected() && (CallaLinApp.debugMode || BoardInfo.isDebugMode());
    }
    
    public void setConnectedDebugMode(boolean b) {
    }
    
    public boolean isConnected() {
        return mainView.isConnected();
    }
    
    public void setConnected(boolean b) {
        mainView.setConnected(b);
    }

    public boolean isPortConnected() {
        return mainView.isPortConnected();
    }
    
    public void setPortConnected(boolean b) {
    }
    
    @Override
    public void updateBoardParams(BoardParams params) {
        BoardProfile p = params.profiles[params.curProfile];
    }

    @Override
    public void updateBoardVerUI() {
        BoardInfo.getBoardInfo();
    }
    
    @Override
    public void applyBoardParams(BoardParams params) {
        BoardProfile p = params.profiles[params.curProfile];
    }

    public void debugMessage(String msg) {
        jTextAreaDebugCmd.append(msg + "\n");
    }
    
    public void setPortConnectedState(boolean state) {
        // The button text doubles as the connection indicator: the disconnect text while the port
        // is open, the connect text otherwise.
        jButtonDebugConnect.setText(state ? resourceMap.getString("jButtonDebugConnect.disconnect.text") : resourceMap.getString("jButtonDebugConnect.text"));
        if (!state) {
            // When the port drops, every repeat sender is stopped so none keeps calling
            // sendCommand with no open port.
            stopCmdSendingThreads();
        }
    }

    public void stopCmdSendingThreads() {
        for (TabbedPanelDebug.CmdSendingThread t : cmdSendingThreads) {
            t.stop();
        }
        // Clearing after the stops means a later press starts from an empty list.
        cmdSendingThreads.clear();
    }

    @Action
    public void debugConnect() {
        if (!mainView.isPortConnected()) {
            // A null port means no usable port was chosen, and nothing is connected.
            String port = mainView.getSelectedPortAndWarn(BoardInfo.getBoardInfo());
            if (port != null) {
                mainView.connect(port, false);
                
                if (SerialPortService.isPortOpened()) {
                    // The baud index comes from the saved setting, defaulting to "0", and is
                    // applied only once the port really opened; the label then shows the resulting
                    // rate.
                    int baudIndex = Integer.parseInt(Settings.get("latest.serial.baud", "0"));
                    SerialPortService.setBaudIndex(baudIndex);
                    // Parity code 2 when the checkbox is ticked, 0 otherwise.
                    SerialPortService.setParity(jCheckBoxParity.isSelected() ? 
                            2 : 0);
                    jLabelSerialBaud.setText(Integer.toString(SerialPortService.getBaudRate()));
                }
            }
        } else 
            mainView.disconnect();
    }
    
    /**
     * Runs off the event thread because each request below can wait up to 10000 ms for an answer.
     */
    @Action(enabledProperty="connected")
    public void buttonDebugRequestState() {
        new Thread(new Runnable() {
            public void run() {
                // Turns off command echo in canShowCommands so the traffic of this sequence is not
                // logged line by line.
                isCmdDebugPaused = true;
                // The earlier pause state is kept so the final call restores it, rather than
                // always resuming realtime data.
                boolean rt_pause_state = RealtimeDataThread.pause(true);
                BoardInfo.showBoardInfo();
                
                // Every request below needs this firmware check to pass; if it fails, only the
                // board info shown above is produced.
                if (BoardInfo.checkMinFirmwareVer(1)) {
                    try {
                        // A response counts only if it arrives within 10 s and carries ID 52; a
                        // null or different reply is turned into an exception so the same message
                        // path reports both cases.
                        SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(52), 10000L);
                        if (resp != null && resp.getId() == 52) {
                            BoardInfo.parseCmdSytemState(resp);
                        } else {
                            throw new Exception("No response on CMD_SYSTEM_STATE command");
                        }
                    } catch (Exception e) {
                        mainView.debugMessageSynced("Failed to request system info: " + e.getMessage());
                    }
                    // Each request has its own try, so a failure here is logged and the CAN driver
                    // request below still runs.
                    if (BoardInfo.hasConnectedModules()) {
                        try {
                            ArrayList<Sprav> list = SerialCommandProcessor.requestModuleList();
                            if (list != null) {
                                StringBuilder buf = new StringBuilder(500);
                                buf.append("All connected CAN modules:");
                                for (Sprav s : list) {
                                    buf.append("\n\t");
                                    buf.append(s.getName());
                                }
                                buf.append("\n");
                                mainView.debugMessageSynced(buf.toString());
                            } else {
                                mainView.debugMessageSynced("\tnot found");
                            }
                        } catch (Exception e) {
                            mainView.debugMessageSynced("Failed to request CAN modules state: " + e.getMessage());
                        }
                    }
                    // The same wait-and-check pattern as for command 52, here with ID 98 and only
                    // when the board reports CAN driver parameters.
                    if (BoardInfo.hasCANDrvParams()) {
                        try {
                            SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(98), 10000L);
                            if (resp != null && resp.getId() == 98) {
                                BoardInfo.parseCmdCanDrvState(resp);
                            } else {
                                throw new Exception("No response on CAN drivers state command");
                            }
                        } catch (Exception e) {
                            mainView.debugMessageSynced("Failed to request CAN drivers state: " + e.getMessage());
                        }
                    }
                }
                // Both flags are restored only at the end, after every request has finished or
                // failed.
                isCmdDebugPaused = false;
                RealtimeDataThread.pause(rt_pause_state);
            }
        }).start();
    }

    @Action(enabledProperty="portConnected")
    public void setDebugPort() {
        try {
            // Command 249 carries 16 payload bytes: one flag byte, 1 when the toggle is selected
            // and 0 otherwise, then 15 more bytes from writeEmptyArr.
            SerialCommand cmd = new SerialCommand(249);
            cmd.writeByte(jToggleButtonSetDebugPort.isSelected() ? 1 : 0);
            cmd.writeEmptyArr(15);
            SerialCommandProcessor.sendCommand(cmd);
        } catch (Exception e) {
            logger.stackTrace(e);
        }
    }
    
    public void parseCmdSetDebugPort(SerialCommand cmd) throws Exception {
        // Frame layout read in order: a 16-bit unsigned time in ms, a port/direction byte, the ID
        // of the relayed command, then all remaining bytes as its payload.
        final int time_ms = cmd.readWordUnsigned();
        int port_dir = cmd.readByte();
        // low 7 bits: port index, high bit: direction
        final int portIdx = port_dir & 0x7f;
        // Example: a port/direction byte of 0x83 gives port index 3 and, with the high bit set, a
        // nonzero dir that prints ".out"; 0x03 gives port 3 and ".in".
        final int dir = port_dir >> 7;
        int cmdId =  cmd.readByte();
        byte[] data = cmd.readBytes(cmd.getBytesAvailable());
        final SerialCommand orig_cmd = new SerialCommand(cmdId, data);
            
        // Parsing happens on the caller's thread; only the text-area append is posted to the Swing
        // event thread, using the final copies captured above.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                debugMessage(Log.formatTimeMs(time_ms) + " port"+portIdx+(dir == 0 ? ".in" : ".out") +": "+ orig_cmd.toString());
            }
        });
    }

    public boolean canShowCommands() {
        // Echo needs both the checkbox ticked and no request-state sequence running.
        return jCheckBoxShowCommands.isSelected() && !isCmdDebugPaused;
    }

    // Variables declaration - do not modify                     
    private javax.swing.JPanel groupDebug;
    private javax.swing.JButton jButtonDebugClear;
    private javax.swing.JButton jButtonDebugCmd;
    private javax.swing.JButton jButtonDebugConnect;
    private javax.swing.JButton jButtonDebugRequestState;
    private javax.swing.JButton jButtonRepeatStop;
    private javax.swing.JCheckBox jCheckBoxParity;
    private javax.swing.JCheckBox jCheckBoxRepeat;
    private javax.swing.JCheckBox jCheckBoxShowCommands;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel77;
    private javax.swing.JLabel jLabel78;
    private javax.swing.JLabel jLabelSerialBaud;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSpinner jSpinnerRepeat;
    private javax.swing.JTextArea jTextAreaDebugCmd;
    private javax.swing.JTextField jTextFieldDebugCmd;
    private javax.swing.JTextField jTextFieldDebugCmdData;
    private javax.swing.JToggleButton jToggleButtonSetDebugPort;
    // End of variables declaration  

    @Action
    public void buttonReleatStop() {
        // Bound by name from initComponents as the Stop button action; it stops all repeat senders
        // at once, since single ones cannot be stopped.
        stopCmdSendingThreads();
    }


}
