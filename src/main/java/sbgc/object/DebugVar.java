package sbgc.object;

/**
 * One debug variable of the board: its name, its type code (see DebugVars) and its latest value.
 */
public class DebugVar {
    public final String name;
    public final int type;
    public float value;

    public DebugVar(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
