package sbgc.service;

import org.apache.log4j.Logger;

import sbgc.mavlink.MavLink;
import sbgc.utils.Log;
import sbgc.utils.Settings;

/**
 * The serial port to the board. Baud rates are chosen by their index in SERIAL_BAUD_RATES;
 * parity is 0 (none) or 2 (even).
 */
public class SerialPortService {
    static final Log logger = new Log(Logger.getLogger(SerialPortService.class.getName()));

    public static final int[] SERIAL_BAUD_RATES = { 115200, 57600, 38400, 19200, 9600, 256000 };
    /** The board's own serial speeds on newer firmware: the same list, then the faster rates. */
    public static final int[] SERIAL_BAUD_RATES_EXTENDED = { 115200, 57600, 38400, 19200, 9600, 256000, 230400, 460800, 921600 };

    private static IDataPort port;
    private static String portName;
    private static int baudIndex = 0;
    private static int parity = 0;

    /**
     * Opens the port and starts the command processing on it, without the board handshake. A null
     * name opens the last port again. With forceReconnect an open port is closed first; otherwise
     * an open port is kept. With mavLinkTunnel every command goes through a MavLink tunnel over
     * the port, to the component set in Settings "mavlink.target_component".
     */
    public static synchronized void connect(String name, boolean forceReconnect, boolean mavLinkTunnel) throws Exception {
        if (name == null) name = portName;
        if (port != null) {
            if (!forceReconnect && name.equals(portName)) return;
            disconnect();
        }
        IDataPort p = new DataPortSerialImpl(name);
        if (mavLinkTunnel) p = new DataPortMavLinkImpl(p, Settings.getInt("mavlink.target_component", 0));
        p.connect();
        port = p;
        portName = name;
        configure();
        SerialCommandProcessor.startSerialCommunication(port);
    }

    public static synchronized void disconnect() throws Exception {
        if (port != null) {
            SerialCommandProcessor.stopSerialCommunication();
            IDataPort p = port;
            port = null;
            p.disconnect();
        }
    }

    /** The MavLink tunnel's state, or null when the port is not a tunnel. */
    public static MavLink getMavLink() {
        IDataPort p = port;
        return p instanceof DataPortMavLinkImpl ? ((DataPortMavLinkImpl) p).mavLink : null;
    }

    public static boolean isPortOpened() {
        return port != null;
    }

    public static boolean isBaudRateSupported() {
        IDataPort p = port;
        return p != null && p.isBaudRateSupported();
    }

    private static void configure() {
        IDataPort p = port;
        if (p == null) return;
        try {
            p.configure(getBaudRate(), parity);
        } catch (Exception e) {
            logger.error("Failed to set " + getBaudRate() + " baud, parity " + parity + ": " + e);
        }
    }

    public static void setBaudIndex(int index) {
        baudIndex = index;
        configure();
    }

    public static int getBaudIndex() {
        return baudIndex;
    }

    /** Index of the rate in SERIAL_BAUD_RATES, or -1 when it is not there. */
    public static int getBaudIndexByValue(int baudRate) {
        for (int i = 0; i < SERIAL_BAUD_RATES.length; i++) {
            if (SERIAL_BAUD_RATES[i] == baudRate) return i;
        }
        return -1;
    }

    public static int getBaudRate() {
        return SERIAL_BAUD_RATES[baudIndex];
    }

    public static void setParity(int p) {
        parity = p;
        configure();
    }

    public static int getParity() {
        return parity;
    }
}
