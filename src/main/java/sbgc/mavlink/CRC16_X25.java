package sbgc.mavlink;

/**
 * The MavLink frame checksum: CRC-16/X.25 accumulation, initial value 0xFFFF, no final XOR.
 */
public class CRC16_X25 {

	int crc;

	public CRC16_X25() {
		init();
	}

	public void init() {
		crc = 0xFFFF;
	}

	/** Feeds one byte (only its low 8 bits are used). */
	public void append(int b) {
		int tmp = (b & 0xFF) ^ (crc & 0xFF);
		tmp = (tmp ^ (tmp << 4)) & 0xFF;
		crc = ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
	}

	public void append(byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++)
			append(buf[i]);
	}

	/** The unsigned 16-bit value. */
	public int get() {
		return crc;
	}
}
