package sbgc.script_parser.script;

import java.io.IOException;
import java.util.Arrays;

import sbgc.service.SerialCommand;

/**
 * A compiled script, as the board stores it in a script slot (all numbers little-endian):
 * <pre>
 * u16 number of commands, then for each command:
 *   u8 code (CommandId.ordinal() + 1), u16 line in the script file, u8 number of parameters,
 *   then for each parameter:
 *     u8 id, u8 kind (ScriptCmdParam.KIND_*), f32 value,
 *     and for KIND_SOURCE also f32 min, f32 max
 * </pre>
 * A KIND_LABEL value is the 1-based position of the target command.
 */
public class ScriptProgram {
    private final int numCommands;
    private final ScriptCmd[] commands;

    public ScriptProgram(int numCommands, ScriptCmd[] commands) {
        this.numCommands = numCommands;
        this.commands = commands;
    }

    /** @return the program in the board's format */
    public byte[] getBytes() throws IOException {
        SerialCommand buf = new SerialCommand(0);
        buf.writeWord(numCommands);
        for (int i = 0; i < numCommands; i++) {
            ScriptCmd cmd = commands[i];
            buf.writeByte(cmd.code);
            buf.writeWord(cmd.lineNum);
            buf.writeByte(cmd.numParams);
            for (int j = 0; j < cmd.numParams; j++) {
                ScriptCmdParam p = cmd.params[j];
                buf.writeByte(p.id);
                buf.writeByte(p.kind);
                buf.writeFloat((float) p.value);
                if (p.kind == ScriptCmdParam.KIND_SOURCE) {
                    buf.writeFloat((float) p.min);
                    buf.writeFloat((float) p.max);
                }
            }
        }
        return Arrays.copyOf(buf.data, buf.len);
    }
}
