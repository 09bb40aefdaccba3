package sbgc.script_parser.script;

/**
 * The parameter names. NUMERIC is no name: it marks commands that take parameters named by
 * number (0..99). A named parameter's id is 100 + ordinal().
 */
public enum ParamId {
    NUMERIC, ROLL, PITCH, YAW, SPEED, TIME, LABEL, VAR, OP, COND, VALUE;

    /** the first id of a named parameter; smaller ids are numeric names */
    public static final int FIRST_NAMED_ID = 100;

    /** values of OP; each symbol's code is its index */
    public static final String[] OPERATOR_VALUES = {"=", "+", "-", "*", "/"};
    /** values of COND; each symbol's code is its index */
    public static final String[] COND_VALUES = {"==", "!=", ">=", "<=", ">", "<"};

    /** @return the named parameter with this name, or null (also for "NUMERIC") */
    public static ParamId fromString(String name) {
        for (ParamId id : values()) {
            if (id != NUMERIC && id.name().equals(name)) {
                return id;
            }
        }
        return null;
    }

    /** @return the named parameter with this id, or null */
    public static ParamId fromInteger(int id) {
        int i = id - FIRST_NAMED_ID;
        return (i > 0 && i < values().length) ? values()[i] : null;
    }

    public int toInteger() {
        return FIRST_NAMED_ID + ordinal();
    }
}
