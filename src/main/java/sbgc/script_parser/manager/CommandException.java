package sbgc.script_parser.manager;

/**
 * One script error, at a line of the script file.
 */
public class CommandException extends Exception {
    private final int lineNum;
    private final int pos;
    private final String cmdStr;

    /**
     * @param lineNum 1-based line in the script file
     * @param pos offset of the line's first character in the script text
     * @param cmdStr the command text shown with the error, or ""
     */
    public CommandException(String message, int lineNum, int pos, String cmdStr) {
        super(message);
        this.lineNum = lineNum;
        this.pos = pos;
        this.cmdStr = cmdStr;
    }

    public int getLineNum() {
        return lineNum;
    }

    public int getPos() {
        return pos;
    }

    @Override
    public String toString() {
        return "Line " + lineNum + ": " + getMessage() + (cmdStr.isEmpty() ? "" : ": " + cmdStr);
    }
}
