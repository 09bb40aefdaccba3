/*
 * Converts the adjustable-variables LUT between AdjVarData and its line-based text form.
 * dataToText writes a SOURCE line for each source, followed by one VAR line per variable with its
 * signal:value points. parseFromString reads that text back, keeping the most recent SOURCE as the
 * current source so that each later VAR line is added to it. parseInt checks numbers against the
 * ranges of the binary fields they end up in.
 */
package sbgc.adj_var_parser;

/**
 * Text form of the adjustable-variables LUT, one line per entry ('#' starts a comment):
 * <pre>
 * SOURCE &lt;signal id&gt;
 * VAR &lt;variable id&gt; &lt;signal value&gt;:&lt;variable value&gt; ...
 * </pre>
 * Each VAR line belongs to the SOURCE above it and lists at least two points, by rising signal
 * value.
 */
public class AdjVarParser {

    public static String dataToText(AdjVarData data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (AdjVarData.Source src : data.sources) {
            sb.append("SOURCE ").append(src.signal_id).append('\n');
            for (AdjVarData.Var var : src.vars) {
                sb.append("VAR ").append(var.var_id);
                for (int i = 0; i < var.in.length; i++) {
                    sb.append(' ').append(var.in[i]).append(':').append(var.out[i]);
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** Throws on any syntax error, naming the line. */
    public static AdjVarData parseFromString(String text) throws Exception {
        AdjVarData data = new AdjVarData();
        AdjVarData.Source src = null;
        String[] lines = text.split("\r?\n");
        for (int ln = 0; ln < lines.length; ln++) {
            // Drops everything from the first '#' and trims the line, so blank and comment-only
            // lines are skipped.
            String line = lines[ln].replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            try {
                if (t[0].equalsIgnoreCase("SOURCE") && t.length == 2) {
                    src = new AdjVarData.Source();
                    src.signal_id = parseInt(t[1], 0, 65535);
                    data.sources.add(src);
                } else if (t[0].equalsIgnoreCase("VAR") && src != null && t.length >= 4 && t.length <= 257) {
                    AdjVarData.Var var = new AdjVarData.Var();
                    var.var_id = parseInt(t[1], 0, 255);
                    var.in = new int[t.length - 2];
                    var.out = new int[t.length - 2];
                    for (int i = 0; i < var.in.length; i++) {
                        String[] p = t[i + 2].split(":");
                        if (p.length != 2) {
                            throw new Exception("point is not <signal>:<value>");
                        }
                        var.in[i] = parseInt(p[0], -32768, 32767);
                        var.out[i] = parseInt(p[1], -32768, 32767);
                        if (i > 0 && var.in[i] <= var.in[i - 1]) {
                            throw new Exception("signal values must rise");
                        }
                    }
                    src.vars.add(var);
                } else {
                    throw new Exception("expected SOURCE <id> or VAR <id> <signal>:<value> ...");
                }
            } catch (Exception e) {
                throw new Exception("Line " + (ln + 1) + ": " + e.getMessage());
            }
        }
        return data;
    }

    static int parseInt(String s, int min, int max) throws Exception {
        // Non-numeric text throws NumberFormatException here. The bounds that callers pass match
        // the u16, u8 and s16 fields of the binary form.
        int v = Integer.parseInt(s);
        if (v < min || v > max) {
            throw new Exception(s + " is out of range " + min + ".." + max);
        }
        return v;
    }
}
