package sbgc.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

import org.apache.log4j.Logger;

import gnu.io.SerialPortEventListener;

import sbgc.utils.Log;

/**
 * Base of the ports that are not a serial port: keeps the connection flag, the last send time and
 * a receive buffer. Bytes handed to onDataReceived are read back through read() and
 * getInputStream(), and the event listener is told of them. Such a port has no gnu.io SerialPort
 * to name as an event's source, so the listener receives a null event.
 */
public abstract class DataPortNetworkBase implements IDataPort {
    protected final Log logger = new Log(Logger.getLogger(getClass().getName()));

    protected volatile boolean isConnected;
    protected volatile long lastSendTime;

    private final ArrayDeque<Byte> rxBuf = new ArrayDeque<>();
    private int receiveTimeout = 0;
    private volatile SerialPortEventListener eventListener;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                return DataPortNetworkBase.this.read();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int available() {
            synchronized (rxBuf) {
                return rxBuf.size();
            }
        }
    };

    protected void baseConnect() throws Exception {
        synchronized (rxBuf) {
            rxBuf.clear();
        }
        isConnected = true;
    }

    protected void baseDisconnect() throws Exception {
        isConnected = false;
        synchronized (rxBuf) {
            rxBuf.notifyAll();
        }
    }

    protected void onDataReceived(byte[] buf, int pos, int len) {
        synchronized (rxBuf) {
            for (int i = 0; i < len; i++) rxBuf.add(buf[pos + i]);
            rxBuf.notifyAll();
        }
        SerialPortEventListener l = eventListener;
        if (l != null) l.serialEvent(null);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public long getLastSendTime() {
        return lastSendTime;
    }

    /** Waits up to the receive timeout (0 waits without limit while connected). */
    @Override
    public int read() throws InterruptedException {
        synchronized (rxBuf) {
            long end = System.currentTimeMillis() + receiveTimeout;
            while (rxBuf.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (!isConnected || (receiveTimeout > 0 && left <= 0)) return -1;
                rxBuf.wait(receiveTimeout > 0 ? left : 0);
            }
            return rxBuf.poll() & 0xFF;
        }
    }

    @Override
    public void enableReceiveTimeout(int timeoutMs) {
        receiveTimeout = timeoutMs;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void addEventListener(SerialPortEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void removeEventListener() {
        eventListener = null;
    }
}
