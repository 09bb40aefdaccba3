package sbgc.script_parser.script;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * The script commands. The code a command gets on the board is ordinal() + 1, so the declaration
 * order is part of the board protocol: add new commands at the end only.
 */
public enum CommandId {
    /** returns the gimbal to normal operation and clears the variables; takes no parameters */
    RESET(),
    /** turns to the given angles (degrees) at SPEED (degrees/s) */
    SET_ANGLE(ParamId.ROLL, ParamId.PITCH, ParamId.YAW, ParamId.SPEED),
    /** rotates at the given speeds (degrees/s), which may follow an RC source: YAW(RC_YAW[-30, 30]) */
    SET_SPEED(ParamId.ROLL, ParamId.PITCH, ParamId.YAW),
    /** waits TIME milliseconds */
    WAIT(ParamId.TIME),
    /** continues at LABEL */
    JUMP(ParamId.LABEL),
    /** continues at LABEL when VAR COND VALUE holds */
    IF(ParamId.VAR, ParamId.COND, ParamId.VALUE, ParamId.LABEL),
    /** VAR = VAR OP VALUE, or VAR = VALUE for OP(=) */
    SET_VAR(ParamId.VAR, ParamId.OP, ParamId.VALUE),
    /** sets trigger pins, named by number: 0 low, 1 high, 2 toggle, e.g. TRIGGER 1(1) 2(0) */
    TRIGGER(ParamId.NUMERIC);

    private final Collection<ParamId> params;

    CommandId(ParamId... params) {
        this.params = params.length == 0 ? EnumSet.noneOf(ParamId.class) : EnumSet.copyOf(Arrays.asList(params));
    }

    /** the parameters the command accepts; NUMERIC means parameters named by number */
    public Collection<ParamId> getParams() {
        return params;
    }

    /** @return the command with this name, or null */
    public static CommandId fromString(String name) {
        for (CommandId id : values()) {
            if (id.name().equals(name)) {
                return id;
            }
        }
        return null;
    }
}
