/*
 * Holds one MAVLink frame's header fields and payload and serializes it for protocol 1 or 2.
 * CRC_EXTRA is shared with MavLink's parser: an id missing from it cannot be sent and is received
 * without a checksum check.
 */
package sbgc.mavlink;

import java.util.HashMap;

import sbgc.service.SerialCommand;

// Simplified MavLink packet (protocol versions 1 and 2)
public class MavLinkMessage {
	
	final static public int MSG_ID_HEARTBEAT = 0;

	final static public int MSG_ID_TUNNEL = 385;

	final static public int MAV_TYPE_GCS = 6;
	final static public int MAV_AUTOPILOT_INVALID = 8;

	/**
	 * Per-id extra byte folded into the checksum after the payload; only HEARTBEAT and TUNNEL are
	 * registered.
	 */
	final static HashMap<Integer, Integer> CRC_EXTRA = new HashMap<Integer, Integer>();
	
	static {
		CRC_EXTRA.put(MSG_ID_HEARTBEAT, 50);
		CRC_EXTRA.put(MSG_ID_TUNNEL, 147);
	}
	
	public int sequence_cnt, system_id, component_id;
	public int id;
	public byte payload[] = null;
	
	public int incompat_flags;
	public int compat_flags;
	
	public MavLinkMessage(int _id) {
		id = _id;
	}

	public String toHeaderString() {
		return "#" + id + "(" + system_id + "," + component_id + ")[" + (payload != null ? payload.length : "null") + "]";
	}
	
	public String toString() {
		return "#" + id + "(" + system_id + "," + component_id + ")[" + (payload != null ? SerialCommand.dumpBytes(payload, payload.length) : "null") + "]";
	}
	
	public Integer get_crc_extra() {
		return CRC_EXTRA.get(id);
	}
	
	public byte[] getBytes(int protocol) throws Exception {
		// The protocol 2 header is 10 bytes (start byte plus 9), plus a 2-byte CRC, giving 12;
		// protocol 1 is 6 + 2 = 8. Example: a 10-byte payload in protocol 2 gives 22 bytes.
		// payload must be set first.
		byte buf[] = new byte[(protocol == 2 ? 12 : 8) + payload.length];
		int i = 0;
		buf[i++] = (byte)(protocol == 2 ? MavLink.MAVLINK_STX_V2 : MavLink.MAVLINK_STX_V1);
		// The length goes out as one byte, so payloads over 255 bytes wrap.
		buf[i++] = (byte)payload.length;
		if (protocol == 2) {
			buf[i++] = (byte)incompat_flags;
			buf[i++] = (byte)compat_flags;
		}
		buf[i++] = (byte)sequence_cnt;
		buf[i++] = (byte)system_id;
		buf[i++] = (byte)component_id;
		buf[i++] = (byte)(id & 0xFF);
		if (protocol == 2) {
			buf[i++] = (byte)(id >> 8 & 0xFF);
			buf[i++] = (byte)(id >> 16 & 0xFF);
		}
		for (int j = 0; j < payload.length; j++)
			buf[i++] = payload[j];
		
		CRC16_X25 crc = new CRC16_X25();
		// The range skips the start byte and the two still-empty CRC slots at the end. Example:
		// protocol 1 with an empty payload has an 8-byte buffer, so the CRC covers bytes 1..5.
		crc.append(buf, 1, buf.length - 3);
		Integer crc_extra = get_crc_extra();
		if (crc_extra != null)
			crc.append(crc_extra);
		else
			throw new Exception("CRC_EXTRA is not defined for #" + id);
		
		buf[i++] = (byte)(crc.get() & 0xFF);
		buf[i++] = (byte)(crc.get() >> 8 & 0xFF);
		return buf;
	}

}
