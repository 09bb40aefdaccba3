package sbgc.script_parser.script;

import java.util.Arrays;

import sbgc.script_parser.manager.ScriptParser;
import sbgc.script_parser.utils.Utils;

/**
 * One command parameter: its id (ParamId.toInteger() for a name, 0..99 for a numeric name) and
 * its value, which is one of the KIND_* kinds.
 */
public class ScriptCmdParam {
    /** a number */
    public static final int KIND_NUMBER = 0;
    /** a 1-based command position, from a label or a line number */
    public static final int KIND_LABEL = 1;
    /** a variable index, from VAR1..VAR10 */
    public static final int KIND_VAR = 2;
    /** the index of an OP or COND symbol in ParamId.OPERATOR_VALUES or COND_VALUES */
    public static final int KIND_SYMBOL = 3;
    /** a source index in SOURCES, scaled into [min, max] */
    public static final int KIND_SOURCE = 4;

    public static final int NUM_VARS = 10;
    /** the inputs a parameter can follow as SRC[MIN, MAX] */
    public static final String[] SOURCES = {"RC_ROLL", "RC_PITCH", "RC_YAW"};

    final CommandId cmdId; // the command the parameter belongs to
    ScriptParser scriptParser;
    int id;
    int kind;
    double value;
    double min, max;
    String text = ""; // the value as written

    public ScriptCmdParam(CommandId cmdId) {
        this.cmdId = cmdId;
    }

    /** The parser resolves labels and line numbers. */
    public void setScriptParser(ScriptParser scriptParser) {
        this.scriptParser = scriptParser;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** the parameter is named by number */
    public boolean isNumeric() {
        return id < ParamId.FIRST_NAMED_ID;
    }

    public boolean isNamed() {
        return !isNumeric();
    }

    /** @return the parameter's name, or null */
    public ParamId getNamedId() {
        return ParamId.fromInteger(id);
    }

    public double getValue() {
        return value;
    }

    /**
     * Takes a number, an OP or COND symbol, a label or a line number for LABEL, or a variable
     * VAR1..VAR10.
     */
    public void setValue(String value) throws Exception {
        text = value;
        ParamId named = getNamedId();
        if (named == ParamId.OP || named == ParamId.COND) {
            String[] symbols = (named == ParamId.OP) ? ParamId.OPERATOR_VALUES : ParamId.COND_VALUES;
            kind = KIND_SYMBOL;
            this.value = Arrays.asList(symbols).indexOf(value);
            if (this.value < 0) {
                throw new Exception("Expected one of " + String.join(" ", symbols) + " instead of " + value);
            }
        } else if (named == ParamId.LABEL) {
            Integer line = Utils.isInteger(value) ? Integer.valueOf(Utils.toInteger(value)) : scriptParser.getLineNumForLabel(value);
            if (line == null || !scriptParser.isLineNumValid(line)) {
                throw new Exception("Unknown label or line " + value);
            }
            kind = KIND_LABEL;
            this.value = line;
        } else if (getVarIndex(value) >= 0) {
            kind = KIND_VAR;
            this.value = getVarIndex(value);
        } else if (named == ParamId.VAR) {
            throw new Exception("Expected a variable VAR1..VAR" + NUM_VARS + " instead of " + value);
        } else if (value.matches("-?\\d*\\.?\\d+")) {
            kind = KIND_NUMBER;
            this.value = Double.parseDouble(value);
        } else {
            throw new Exception("Invalid value " + value);
        }
    }

    /** Takes a source from SOURCES and the range its input is scaled into. */
    public void setSrc(String src, String min, String max) throws Exception {
        text = src + "[" + min + ", " + max + "]";
        kind = KIND_SOURCE;
        value = Arrays.asList(SOURCES).indexOf(src);
        if (value < 0) {
            throw new Exception("Unknown source " + src + ", expected one of " + String.join(" ", SOURCES));
        }
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    private static int getVarIndex(String name) {
        if (name.startsWith("VAR") && Utils.isInteger(name.substring(3))) {
            int n = Utils.toInteger(name.substring(3));
            if (n >= 1 && n <= NUM_VARS) {
                return n - 1;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        ParamId named = getNamedId();
        return (named != null ? named.name() : String.valueOf(id)) + "(" + text + ")";
    }
}
