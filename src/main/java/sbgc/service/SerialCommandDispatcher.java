package sbgc.service;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.script_parser.manager.ScriptParser;
import sbgc.utils.Log;

import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * Routes incoming commands. A command with id X goes to every listener waiting for X; a
 * confirmation (67) or an error (255) goes, as it is, to the listeners waiting for the command id
 * in its first payload byte. Each receiver gets its own copy, with the cursor at the payload's
 * start. Board info (86) and the device id (28) also go to BoardInfo, realtime data to the
 * monitoring tab and the log, debug-port captures (249) to the Debug tab, script-debug frames
 * (58) to the scripting tab, and the replies the
 * tabs poll for to their tabs. Every frame is echoed to the Debug tab while it shows commands.
 */
public class SerialCommandDispatcher {
    static final Log logger = new Log(Logger.getLogger(SerialCommandDispatcher.class.getName()));

    private static final SerialCommandDispatcher instance = new SerialCommandDispatcher();

    private final CopyOnWriteArrayList<ICommandResponseListener> listeners = new CopyOnWriteArrayList<>();

    public static SerialCommandDispatcher getInstance() {
        return instance;
    }

    public void addResponseListener(ICommandResponseListener listener) {
        listeners.add(listener);
    }

    public void removeResponseListener(ICommandResponseListener listener) {
        listeners.remove(listener);
    }

    private static SerialCommand copy(SerialCommand cmd) {
        return new SerialCommand(cmd.id, Arrays.copyOf(cmd.data, cmd.len));
    }

    /** Called on the receiving thread for each incoming command. */
    public void onCommandReceived(SerialCommand cmd) {
        CallaLinView view = CallaLinApp.mainView;
        try {
            if (view != null && view.panelDebug.canShowCommands()) {
                view.debugMessageSynced("IN  " + cmd);
            }
            if (cmd.id == 86) {
                BoardInfo.setBoardInfo(new BoardInfo(copy(cmd)));
            } else if (cmd.id == 28) {
                BoardInfo.parseDeviceId(copy(cmd));
            } else if (cmd.id == 23 || cmd.id == 25) {
                RealtimeData.parse(copy(cmd));
                RealtimeDataThread.logData();
                if (view != null) view.updateRealtimeData();
            } else if (cmd.id == 254) {
                DebugVars.parseValues(copy(cmd));
                if (view != null) view.updateRealtimeData();
            } else if (view != null) {
                if (cmd.id == 101) view.panelMonitoring.parseCanDrvState(copy(cmd));
                else if (cmd.id == 46) view.panelAdjVars.onAdjVarsState(copy(cmd));
                else if (cmd.id == 250 || cmd.id == 106) view.panelMavlink.onMavLinkStatus(copy(cmd));
                else if (cmd.id == 249) view.panelDebug.parseCmdSetDebugPort(copy(cmd));
                else if (cmd.id == SerialCommandProcessor.CMD_SCRIPT_DEBUG) ScriptParser.parseCmdScriptDebug(copy(cmd));
            }
        } catch (Exception e) {
            logger.error("Failed to parse command " + cmd.toHeaderString() + ": " + e);
        }
        int target = (cmd.id == SerialCommandProcessor.CMD_CONFIRM || cmd.id == SerialCommandProcessor.CMD_ERROR) && cmd.len > 0
                ? cmd.data[0] & 0xFF : cmd.id;
        for (ICommandResponseListener l : listeners) {
            if (l.getCommandId() == target) l.onCommandReceived(copy(cmd));
        }
    }
}
