package sbgc.service;

import java.io.InputStream;

import gnu.io.SerialPortEventListener;

/**
 * A byte-stream port to the board: the serial port, or a port carried inside another one.
 * Writers of a frame synchronise on the port object.
 */
public interface IDataPort {
    void connect() throws Exception;

    void disconnect() throws Exception;

    boolean isConnected();

    /** Baud rate in bit/s; parity 0 none, 2 even (the gnu.io constants). */
    void configure(int baudRate, int parity) throws Exception;

    /** True when the baud rate can be swept (a real serial port). */
    boolean isBaudRateSupported();

    boolean isBLESupported();

    void setMode(int mode);

    /** Sends one command, framed for the given protocol version where the port needs a frame. */
    void sendCmd(SerialCommand cmd, SerialCommandProcessor.ProtocolVersion protocolVer) throws Exception;

    void sendData(byte[] data, int pos, int len) throws Exception;

    long getLastSendTime();

    /** Returns the next byte 0..255, or -1 when the receive timeout passes first. */
    int read() throws Exception;

    void enableReceiveTimeout(int timeoutMs) throws Exception;

    InputStream getInputStream() throws Exception;

    /** The listener is told whenever received bytes can be read from getInputStream(). */
    void addEventListener(SerialPortEventListener listener) throws Exception;

    void removeEventListener();
}
