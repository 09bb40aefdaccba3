package sbgc.mavlink;

/**
 * Receives every MavLink frame that passed the checksum.
 */
public interface IMavLinkCommandListener {

	/** Returns true when the message was handled. */
	boolean onCommandReceived(MavLinkMessage msg);
}
