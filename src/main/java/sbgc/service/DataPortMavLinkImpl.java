/*
 * Tunnels the board's serial protocol through MavLink TUNNEL messages carried over another
 * IDataPort. Outgoing commands and raw data are wrapped by _send into a TUNNEL payload addressed
 * to the board's system id. That id is learned from incoming heartbeats in onCommandReceived,
 * which also unwraps incoming TUNNEL messages and routes them to the command processor or to the
 * base class as raw data. connect must run first: it registers the listener, connects and attaches
 * the wrapped port, and starts a thread that sends a heartbeat every second until disconnect stops
 * it.
 */
package sbgc.service;

import java.io.IOException;

import sbgc.mavlink.IMavLinkCommandListener;
import sbgc.mavlink.MavLink;
import sbgc.mavlink.MavLinkMessage;

/**
 * Implementation of data port which functions as MavLink tunnel via other communication channel,
 * such as IDataPort
 *
 */
public class DataPortMavLinkImpl extends DataPortNetworkBase implements IDataPort, IMavLinkCommandListener {

    /**
     * Added to a command id to form the 16-bit payload type and subtracted again on receipt; for
     * example, command 67 travels as 0x7FFF + 67 = 0x8042.
     */
    public static final int PAYLOAD_TYPE_CMD_ID_OFFSET = 0x7FFF;
    /**
     * Stands in for a command id to mark raw data, which travels as 0x7FFF + 0x100 = 0x80FF,
     * outside the 1 to 255 range that incoming code treats as commands.
     */
    public static final int PAYLOAD_TYPE_CMD_ID_RAW_DATA = 0x100;

    final MavLink mavLink;
    final IDataPort dataPort;

    /**
     * One message object is reused for every outgoing tunnel message, so _send locks it to keep a
     * sender's payload from being replaced before it is sent.
     */
    final MavLinkMessage msg_tunnel;
    final MavLinkMessage msg_heartbeat;
    int target_comp_id;

    Thread heartbeatThread = null;

    public DataPortMavLinkImpl(IDataPort dataPort, int target_comp_id) throws Exception
    {
        this.dataPort = dataPort;
        this.target_comp_id = target_comp_id;
        // Created without a data port; the wrapped port is attached in connect once it has been
        // connected.
        mavLink = new MavLink(null);
        mavLink.setComponent_id(242);
        mavLink.setOut_protocol(2);

        msg_tunnel = new MavLinkMessage(MavLinkMessage.MSG_ID_TUNNEL);
        msg_heartbeat = new MavLinkMessage(MavLinkMessage.MSG_ID_HEARTBEAT);
        msg_heartbeat.payload = new byte[9];
        msg_heartbeat.payload[4] = MavLinkMessage.MAV_TYPE_GCS;
        msg_heartbeat.payload[5] = MavLinkMessage.MAV_AUTOPILOT_INVALID;
        msg_heartbeat.payload[8] = 3;
    }

    @Override
    public synchronized void connect() throws Exception {
        mavLink.setCommandListener(this);
        baseConnect();
        dataPort.connect();
        mavLink.setDataPort(dataPort);

        // Sends a heartbeat every 1000 ms. An interrupt from disconnect either fails the loop
        // check or makes sleep throw, and both end the thread.
        heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    mavLink.send(msg_heartbeat);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                        break;
                    }
                }
                logger.debug("HeartbeatThread is finished.");
            }
        });
        heartbeatThread.start();
    }

    @Override
    public synchronized void disconnect() {
        if (heartbeatThread != null)
        {
            try {
                // Interrupting and then joining means the heartbeat thread has ended before the
                // listener and data port are detached below.
                heartbeatThread.interrupt();
                heartbeatThread.join();
            } catch (Exception ignore) {
            }
        }
        heartbeatThread = null;

        synchronized (mavLink) {
            mavLink.setCommandListener(null);
            mavLink.setDataPort(null);
        }
        // Failures while closing the base connection or the wrapped port are logged rather than
        // thrown.
        try {
            baseDisconnect();

            logger.info("Disconecting data port "+dataPort.getClass().getName()+"..");
            dataPort.disconnect();
        } catch (Exception e) {
            logger.error("Error closing MavLink tunnel: "+e.toString());
        }
    }

    /**
     * Port settings and mode pass straight through to the wrapped port.
     */
    @Override
    public void configure(int baudRate, int parity) throws Exception {
        dataPort.configure(baudRate, parity);
    }

    @Override
    public boolean isBaudRateSupported() {
        return dataPort.isBaudRateSupported();
    }

    @Override
    public boolean isBLESupported() {
        return dataPort.isBLESupported();
    }

    @Override
    public void setMode(int mode) {
        dataPort.setMode(mode);
    }

    @Override
    public void sendCmd(SerialCommand cmd, SerialCommandProcessor.ProtocolVersion protocolVer) throws Exception {
        _send(PAYLOAD_TYPE_CMD_ID_OFFSET + cmd.id, cmd.data, 0, cmd.len);
    }

    @Override
    public void sendData(byte[] data, int pos, int len) throws Exception {
        _send(PAYLOAD_TYPE_CMD_ID_OFFSET + PAYLOAD_TYPE_CMD_ID_RAW_DATA, data, pos, len);
    }

    /**
     * The payload is a 2-byte payload type, the board's system id, target_comp_id, one length byte
     * and then the len data bytes, hence the size len + 5. Until a heartbeat has supplied a system
     * id above 0, the call only logs a warning and returns.
     */
    void _send(int payloadType, byte[] buf, int pos, int len) throws Exception
    {
        if (isConnected && mavLink.getSystem_id() > 0) {
            SerialCommand tunnelPayload = new SerialCommand(0, len+5);
            tunnelPayload.writeWord(payloadType);
            tunnelPayload.writeByte(mavLink.getSystem_id());
            tunnelPayload.writeByte(target_comp_id);
            tunnelPayload.writeByte(len);
            tunnelPayload.write(buf, pos, len);
            synchronized (msg_tunnel) {
                msg_tunnel.payload = tunnelPayload.data;
                mavLink.send(msg_tunnel);
                // lastSendTime is taken from the wrapped port after the message has gone out.
                lastSendTime = dataPort.getLastSendTime();
            }
        } else {
            logger.warn("Command "+payloadType+" was not sent: tunnel is not ready");
        }
    }

    @Override
    public boolean onCommandReceived(MavLinkMessage msg) {
        // Adopting the id here is also what lets _send start sending.
        if (msg.id == MavLinkMessage.MSG_ID_HEARTBEAT && msg.system_id != mavLink.getSystem_id()) {
            // use the real system id of the board
            logger.debug("Detected system_id="+msg.system_id);
            mavLink.setSystem_id(msg.system_id);
        }
        if (msg.id == MavLinkMessage.MSG_ID_TUNNEL) {
            SerialCommand buf = new SerialCommand(0, msg.payload);
            try {
                int cmd_id = buf.readWordUnsigned() - PAYLOAD_TYPE_CMD_ID_OFFSET;
                int target_sys = buf.readByte();
                int target_comp = buf.readByte();
                int payload_length = buf.readByte();
                // The array is sized from the length field, but the copy is limited to the bytes
                // actually present, so a short message leaves the tail zero-filled.
                byte[] payload = new byte[payload_length];
                buf.read(payload, 0, Math.min(buf.getBytesAvailable(), payload_length));
                logger.trace("MavLink tunnel in: target="+target_sys+", "+target_comp+", cmdId="+cmd_id+", payload="+payload_length+" bytes");
                // Only messages addressed to this side's system id and component id are handled.
                // Ids 1 to 255, after the offset is removed, go to the command processor, and
                // PAYLOAD_TYPE_CMD_ID_RAW_DATA goes to the base class as received data.
                if (target_sys == mavLink.getSystem_id() && target_comp == mavLink.getComponent_id()) {
                    //TODO: verify payload length
                    if (cmd_id > 0 && cmd_id <= 255) {
                        SerialCommand cmd = new SerialCommand(cmd_id, payload);
                        SerialCommandProcessor.processInCmd(cmd);
                    }
                    else if (cmd_id == PAYLOAD_TYPE_CMD_ID_RAW_DATA) {
                        super.onDataReceived(payload, 0, payload.length);
                    }
                    else {
                        //not implemented
                        logger.debug("Unsupported msg #"+msg.id+", ignored");
                    }
                } else {
                    logger.warn("Wrong target in msg #"+msg.id+", ignored");
                }

            } catch (IOException e) {
                logger.error(e.toString());
            } catch (Exception e) {
                logger.stackTrace(e);
            }
        }
        // Returns true for every message, whether or not it was used.
        return true;
    }
}
