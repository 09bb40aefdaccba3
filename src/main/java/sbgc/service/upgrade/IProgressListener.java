package sbgc.service.upgrade;

/**
 * Receives the progress of a long operation. A false return from onProgressChange aborts it.
 */
public interface IProgressListener {
    void onProgressStart(String title, boolean cancelable);

    boolean onProgressChange(int percent);

    void onProgressFinish(boolean success);
}
