package sbgc.service.upgrade;

/**
 * Receives the current step of a firmware upgrade as text.
 */
public interface IStatusListener {
    void onStatusChange(String status);
}
