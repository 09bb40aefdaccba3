/*
 * Sends and receives simplified MAVLink frames (protocol 1 or 2) over an IDataPort. setDataPort
 * attaches a SerialReader to the port. On each serial event the reader drains the input: it skips
 * bytes until a start byte, then reads the header, payload and 16-bit checksum. It verifies the
 * checksum with the message's CRC extra, tracks sequence gaps and passes good frames to the
 * listener set by setCommandListener. send stamps a message with this side's system/component ids
 * and the outgoing sequence number, then writes it in out_protocol format. The reader and send
 * update shared counters that getStats reports.
 */
package sbgc.mavlink;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;

import sbgc.service.IDataPort;
import sbgc.utils.Log;

// Simplified MavLink protocol implementation
public class MavLink {
	
	final static Log logger = Log.getLogger(MavLink.class.getName());
	
	IDataPort dataPort;
	IMavLinkCommandListener commandListener = null;
	int system_id, component_id;
	
	int in_protocol = 0; // protocol version used in incoming packet
	int out_protocol = 2; // protocol version used to send out packet

	int out_sequence_cnt = 0;
	int in_sequence_cnt = -1; // -1 means no previous packet (sequence validation is skipped)
	
	long parse_err_cnt = 0, lost_packet_cnt = 0, receive_packet_cnt = 0, sent_packet_cnt = 0;
	
	public static final int MAVLINK_STX_V1 = 0xFE;
	public static final int MAVLINK_STX_V2 = 0xFD;
	
	public MavLink(IDataPort _dataPort) {
		setDataPort(_dataPort);
	}
	
    /**
     * Removes any listener already on the port before attaching a fresh reader, so events are not
     * handled twice. Resetting in_sequence_cnt keeps the first frame on the new port from counting
     * as lost. If any step throws, the port is dropped to null, and send then skips every message.
     */
    public final synchronized void setDataPort(IDataPort _dataPort) {
		dataPort = _dataPort;
		if (dataPort != null) {
			try {
				// attach data reading for a new port
				dataPort.removeEventListener();
				dataPort.addEventListener(new SerialReader(dataPort.getInputStream()));
				dataPort.enableReceiveTimeout(500);
				in_sequence_cnt = -1;
			} catch (Exception e) {
				logger.stackTrace(e);
				dataPort = null;
			}
		}
    }
    
    public void setCommandListener(IMavLinkCommandListener _commandListener) {
    	commandListener = _commandListener;
    }
    public int getIn_protocol() { return in_protocol; }
	public long getParse_err_cnt() { return parse_err_cnt; }
	public int getOut_protocol() { return out_protocol; }
	public void setOut_protocol(int out_protocol) { this.out_protocol = out_protocol; }
	public int getComponent_id() { return component_id; }
	public void setComponent_id(int component_id) { this.component_id = component_id; }
	public int getSystem_id() { return system_id; }
	public void setSystem_id(int system_id) { this.system_id = system_id; }

	public long getLost_packet_cnt() { return lost_packet_cnt; }
	public long getReceive_packet_cnt() { return receive_packet_cnt; }

	public String getStats() {
		return "packets received: " + receive_packet_cnt + ", lost: " + lost_packet_cnt + ", sent: " + sent_packet_cnt + ", protocol ver: " + in_protocol;
	}

	public class SerialReader implements SerialPortEventListener {
	    final InputStream in;
	    /**
	     * Sized for the largest header after the start byte. Protocol 2 uses 9 bytes: length, two
	     * flag bytes, sequence, system, component and three id bytes. Protocol 1 uses only the
	     * first 5.
	     */
	    int buf[] = new int[9];
	    /**
	     * One instance is reused for every frame, so the listener gets the same object each time.
	     * Its fields are overwritten by the next frame; only payload gets a fresh array.
	     */
	    MavLinkMessage in_msg = new MavLinkMessage(0);
	    CRC16_X25 crc = new CRC16_X25();
	    final static int PARSE_STATE_IDLE = 0;
	    final static int PARSE_STATE_RESYNC = 1;
	    /**
	     * Starts at 0 (IDLE). In RESYNC a run of junk bytes counts as one parse error, not one per
	     * byte.
	     */
	    int parse_state;
	    
	    public SerialReader(InputStream in) {
	        this.in = in;
	    }
	    
	    public void serialEvent(SerialPortEvent event) {
    		try {
    			while (in.available() > 0) {
	    			int c = in.read();
	    			// Only the first non-start byte after a completed frame raises parse_err_cnt;
	    			// the rest of the run is skipped silently.
	    			if (c != MAVLINK_STX_V2 && c != MAVLINK_STX_V1) { // resync
	    				if (parse_state != PARSE_STATE_RESYNC) {
	    					parse_err_cnt++;
	    					parse_state = PARSE_STATE_RESYNC;
	    				}
	    				continue;
	    			}
	    			// The start byte is not part of the checksum, matching getBytes, which starts
	    			// its CRC at offset 1.
	    			crc.init();
	    			in_protocol = c == MAVLINK_STX_V1 ? 1 : 2;
	    			int need_bytes = in_protocol == 2 ? 9 : 5;
	    			for (int i = 0; i < need_bytes; i++) {
	    				// read returns -1 at end of stream, so the frame is abandoned mid-header
	    				// and parse_state is left as it was.
	    				if ((buf[i] = in.read()) < 0) { logger.debug("Incomplete header: InputStream is closed."); return; }
	    				crc.append(buf[i]);
	    			}
	    			int idx = 0;
	    			int length = buf[idx++];
	    			// parse incompat_flags, compat_flags if exists for protocol v2
	    			if (in_protocol == 2) {
		    			in_msg.incompat_flags = buf[idx++];
		    			in_msg.compat_flags = buf[idx++];
	    			}
	    			in_msg.sequence_cnt = buf[idx++];
	    			in_msg.system_id = buf[idx++];
	    			in_msg.component_id = buf[idx++];
	    			in_msg.id = buf[idx++];
					// parse MessageID if exists 16..24bit for protocol v2
	    			if (in_protocol == 2) {
	    				// Addition binds tighter than the shift, so this is (b1 + (b2 << 8)) << 8.
	    				// Example: low byte 0x81, then 0x01, 0x00 gives 0x81 | 0x100 = 385.
	    				in_msg.id |= buf[idx++] + (buf[idx++] << 8) << 8;
	    			}
					// The length comes from one byte, so the payload is 0..255 bytes; a length of
					// 0 skips the read loop.
					in_msg.payload = new byte[length];
					for (int len = 0; len < length; ) {
						int cnt = in.read(in_msg.payload, len, length - len);
						if (cnt <= 0) { logger.debug("Incomplete payload: InputStream is closed."); return; }
						len += cnt;
					}
					// The checksum arrives low byte first, the same order getBytes writes it.
					int crc_in = in.read() + (in.read() << 8);
					// The CRC covers the header bytes, then the payload, then the CRC extra byte,
					// in that order.
					crc.append(in_msg.payload, 0, in_msg.payload.length);
					Integer crc_extra = in_msg.get_crc_extra();
					if (crc_extra != null)
						crc.append(crc_extra);
					else
						logger.warn("Skip CRC check for #" + in_msg.id);

					// Ids without a CRC extra are accepted unchecked and still counted and
					// dispatched.
					if (crc_extra != null && crc_in != crc.get()) {
						logger.warn(String.format("wrong checksum for #%d: calculated %04x, received %04x", in_msg.id, crc.get(), crc_in));
						parse_err_cnt++;
					} else {
						logger.debug("MavLink IN: " + in_msg.toHeaderString());
						receive_packet_cnt++;
						// validate incoming message sequence
						if (in_sequence_cnt != -1) {
							in_sequence_cnt++;
							in_sequence_cnt &= 0xFF; // reset to zero in case of reaching the border
							if (in_sequence_cnt != in_msg.sequence_cnt) {
								logger.warn("Packet sequence out of sync: " + in_sequence_cnt + " - " + in_msg.sequence_cnt);
								lost_packet_cnt++;
							}
						}
						in_sequence_cnt = in_msg.sequence_cnt;
						// dispatch incoming message
						if (commandListener != null) {
							if (commandListener.onCommandReceived(in_msg))
								logger.trace("MavLink #" + in_msg.id + " dispatched.");
							else
								logger.warn("MavLink #" + in_msg.id + " - unknown command.");
						}
					}
					// Reached after any complete frame, good checksum or bad, so the next junk
					// byte starts a new parse error.
					parse_state = PARSE_STATE_IDLE;
    			}
    		} catch (IOException e) {
    			// Only IOException forces resync and counts an error; other exceptions just end
    			// this event's loop.
    			logger.warn("IO Exception: " + e.toString());
    			parse_err_cnt++;
    			parse_state = PARSE_STATE_RESYNC;
    		} catch (Exception e) {
    			logger.stackTrace(e);
    		}
	    }

	}
	
	/**
	 * The ids and sequence number are written into the caller's message even when nothing is sent.
	 * The counters advance only after sendData returns. getBytes throws for ids without a CRC
	 * extra; that is logged, and the sequence is not used. The counter itself is not masked, but
	 * getBytes keeps only its low byte, so it wraps at 256 on the wire.
	 */
	public synchronized void send(MavLinkMessage msg) {
		msg.system_id = system_id;
		msg.component_id = component_id;
		msg.sequence_cnt = out_sequence_cnt;
		logger.debug("MavLink OUT:" + msg.toString());
		
		try {
			if (dataPort == null || !dataPort.isConnected()) { // not connected
				logger.debug("dataPort is not connected, skip sending.");
				return;
			}
			synchronized (dataPort) {
				byte[] data = msg.getBytes(out_protocol);
				dataPort.sendData(data, 0, data.length);	
				out_sequence_cnt++;
				sent_packet_cnt++;
			}
		} catch(Exception e) {
			logger.error(e.toString());
		}
	}

}
