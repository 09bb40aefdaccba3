package sbgc.service;

/**
 * Receives the incoming commands with one id, see SerialCommandDispatcher for the routing.
 */
public interface ICommandResponseListener {
    int getCommandId();

    /** Called on the receiving thread. */
    void onCommandReceived(SerialCommand cmd);
}
