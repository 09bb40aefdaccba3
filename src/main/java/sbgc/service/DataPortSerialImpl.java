/*
 * Wraps a gnu.io serial port as an IDataPort: connect opens the named port and keeps its streams,
 * configure sets 8 data bits and 1 stop bit, sendCmd frames a command through
 * SerialCommandProcessor and writes it with sendData, and read blocks on the port's input stream.
 * connect must come before configure, enableReceiveTimeout and addEventListener, because they call
 * the port directly. isConnected only tells whether the port object is held.
 */
package sbgc.service;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import sbgc.utils.Log;

/**
 * The serial port, through nrjavaserial's gnu.io. A pseudo-terminal can be opened too when its
 * path is listed in the system property gnu.io.rxtx.SerialPorts.
 */
public class DataPortSerialImpl implements IDataPort {
    static final Log logger = new Log(Logger.getLogger(DataPortSerialImpl.class.getName()));

    final String portName;
    private SerialPort port;
    private InputStream in;
    private OutputStream out;
    private volatile long lastSendTime;

    public DataPortSerialImpl(String portName) {
        this.portName = portName;
    }

    @Override
    public void connect() throws Exception {
        CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(portName);
        // Opens with the owner name "CallaLin" and waits up to 2000 ms if another application
        // holds the port.
        port = (SerialPort) id.open("CallaLin", 2000);
        in = port.getInputStream();
        out = port.getOutputStream();
        logger.info("Serial port " + portName + " opened");
    }

    @Override
    public void disconnect() throws Exception {
        if (port != null) {
            // Removing the listener, closing, then nulling port makes isConnected false and lets a
            // second disconnect do nothing.
            port.removeEventListener();
            port.close();
            port = null;
            logger.info("Serial port " + portName + " closed");
        }
    }

    @Override
    public boolean isConnected() {
        return port != null;
    }

    @Override
    public void configure(int baudRate, int parity) throws Exception {
        port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, parity);
    }

    @Override
    public boolean isBaudRateSupported() {
        return true;
    }

    @Override
    public boolean isBLESupported() {
        return false;
    }

    /** The serial port has a single mode. */
    @Override
    public void setMode(int mode) {
    }

    @Override
    public void sendCmd(SerialCommand cmd, SerialCommandProcessor.ProtocolVersion protocolVer) throws Exception {
        byte[] frame = SerialCommandProcessor.frame(cmd, protocolVer);
        sendData(frame, 0, frame.length);
    }

    @Override
    public synchronized void sendData(byte[] data, int pos, int len) throws Exception {
        out.write(data, pos, len);
        out.flush();
        lastSendTime = System.currentTimeMillis();
    }

    @Override
    public long getLastSendTime() {
        return lastSendTime;
    }

    @Override
    public int read() throws Exception {
        return in.read();
    }

    @Override
    public void enableReceiveTimeout(int timeoutMs) throws Exception {
        port.enableReceiveTimeout(timeoutMs);
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public void addEventListener(SerialPortEventListener listener) throws Exception {
        port.addEventListener(listener);
        // The data-available notification must be switched on, or the listener receives no events.
        port.notifyOnDataAvailable(true);
    }

    @Override
    public void removeEventListener() {
        if (port != null) port.removeEventListener();
    }
}
