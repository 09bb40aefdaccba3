package sbgc.utils;

/**
 * Receives the result of FileUtil.readFileFromBoard and FileUtil.writeFileToBoard. The calls come
 * from the transfer thread, not from the Swing event thread.
 */
public interface IBoardFileReaderWriterListener {
    /** The file was read completely; an exception thrown here is passed on to onError. */
    void onFileRead(int fileId, byte[] data) throws Exception;

    /** The file was written completely; an exception thrown here is passed on to onError. */
    void onFileWritten(int fileId) throws Exception;

    void onError(int fileId, String message);
}
