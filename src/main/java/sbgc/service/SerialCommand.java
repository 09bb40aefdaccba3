/*
 * Holds one protocol command as an id plus a growable little-endian byte buffer. The write methods
 * append at len and grow data as needed; the read methods consume from readPos up to len and throw
 * EOFException past it. A command is either built by writing and then sent, or wrapped around a
 * received payload and read field by field. Reads and writes keep separate cursors over the same
 * data, so the order of read calls must match the payload layout.
 */
package sbgc.service;

import java.io.EOFException;
import java.io.IOException;

/**
 * One command of the board protocol: a command id and a payload with a read and a write cursor.
 * Multi-byte values are little-endian.
 */
public class SerialCommand {
    public int id;
    public byte[] data;
    /** Payload length: bytes written so far, or the whole buffer for a received command. */
    public int len;
    private int readPos;

    public SerialCommand(int id) {
        this(id, 64);
    }

    /** Reserves exactly {@code capacity} bytes; nothing is written yet. */
    public SerialCommand(int id, int capacity) {
        this.id = id;
        this.data = new byte[capacity];
    }

    /** Wraps received bytes for reading. */
    public SerialCommand(int id, byte[] payload) {
        this.id = id;
        this.data = payload;
        this.len = payload.length;
    }

    public int getId() {
        return id;
    }

    public String toHeaderString() {
        return "#" + id + " len=" + len;
    }

    @Override
    public String toString() {
        return toHeaderString() + " [" + dumpBytes(data, len) + "]";
    }

    public static String dumpBytes(byte[] buf, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < buf.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", buf[i] & 0xFF));
        }
        return sb.toString();
    }

    private void ensureCapacity(int n) {
        if (len + n > data.length) {
            // Grows to double the size, or to exactly enough when n is larger: with 64 bytes full
            // and n = 100, the new size is 164, not 128. A zero-capacity buffer, as ScriptProgram
            // uses, grows to 1, 2, 4 and so on.
            byte[] tmp = new byte[Math.max(data.length * 2, len + n)];
            System.arraycopy(data, 0, tmp, 0, len);
            data = tmp;
        }
    }

    public void writeByte(int b) throws IOException {
        ensureCapacity(1);
        data[len++] = (byte) b;
    }

    public void writeWord(int w) throws IOException {
        // Low byte first: 0x1234 is written as 34 12. The byte cast in writeByte drops any bits
        // above 16.
        writeByte(w);
        writeByte(w >> 8);
    }

    public void writeInt(int v) throws IOException {
        writeWord(v);
        writeWord(v >> 16);
    }

    public void writeFloat(float f) throws IOException {
        // Stores the IEEE 754 bit pattern as a little-endian 32-bit int, so readFloat restores
        // exactly the same value.
        writeInt(Float.floatToIntBits(f));
    }

    public void writeEmptyArr(int n) throws IOException {
        // Reserves n bytes without writing them; they keep what the buffer already holds, which is
        // zero in a new or grown array.
        ensureCapacity(n);
        len += n;
    }

    public void writeByteArr(int[] arr) throws IOException {
        for (int b : arr) writeByte(b);
    }

    public void write(byte[] buf, int off, int n) throws IOException {
        ensureCapacity(n);
        System.arraycopy(buf, off, data, len, n);
        len += n;
    }

    public int getBytesAvailable() {
        return len - readPos;
    }

    private void checkAvailable(int n) throws IOException {
        if (readPos + n > len) throw new EOFException("Command " + id + ": no more data (" + readPos + "+" + n + ">" + len + ")");
    }

    public void skipBytes(int n) throws IOException {
        checkAvailable(n);
        readPos += n;
    }

    public int readByte() throws IOException {
        checkAvailable(1);
        return data[readPos++] & 0xFF;
    }

    public int readByteSigned() throws IOException {
        checkAvailable(1);
        return data[readPos++];
    }

    public int readWordUnsigned() throws IOException {
        // Java evaluates the left readByte first, so the first byte is the low one: bytes 34 12
        // give 0x1234.
        return readByte() | (readByte() << 8);
    }

    public int readWordSigned() throws IOException {
        // The cast sign-extends bit 15: 0xFFFE becomes -2.
        return (short) readWordUnsigned();
    }

    public int readInt() throws IOException {
        // The high word shifted by 16 fills all 32 bits, so no sign fix is needed: words 0x5678
        // then 0x1234 give 0x12345678.
        return readWordUnsigned() | (readWordUnsigned() << 16);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /** Reads n signed 16-bit values. */
    public int[] readWordArr(int n) throws IOException {
        int[] res = new int[n];
        for (int i = 0; i < n; i++) res[i] = readWordSigned();
        return res;
    }

    public int[] readByteArr(int n) throws IOException {
        int[] res = new int[n];
        readByteArr(res);
        return res;
    }

    public void readByteArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) arr[i] = readByte();
    }

    public byte[] readBytes(int n) throws IOException {
        checkAvailable(n);
        byte[] res = new byte[n];
        System.arraycopy(data, readPos, res, 0, n);
        readPos += n;
        return res;
    }

    public float[] readFloat3() throws IOException {
        return new float[] { readFloat(), readFloat(), readFloat() };
    }

    /** Reads up to n bytes into buf; returns the number read, or -1 at the end of the payload. */
    public int read(byte[] buf, int off, int n) throws IOException {
        int avail = getBytesAvailable();
        // Returns -1 rather than 0 when nothing is left, as an InputStream does, so callers can
        // loop until -1.
        if (avail <= 0) return -1;
        n = Math.min(n, avail);
        System.arraycopy(data, readPos, buf, off, n);
        readPos += n;
        return n;
    }
}
