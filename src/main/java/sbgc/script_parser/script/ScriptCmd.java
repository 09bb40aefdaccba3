package sbgc.script_parser.script;

/**
 * One compiled command: its code (CommandId.ordinal() + 1) and its parameters.
 */
public class ScriptCmd {
    final int code;
    final int numParams;
    final ScriptCmdParam[] params; // only the first numParams are set
    int lineNum; // 1-based line in the script file

    public ScriptCmd(int code, int numParams, ScriptCmdParam[] params) {
        this.code = code;
        this.numParams = numParams;
        this.params = params;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }
}
