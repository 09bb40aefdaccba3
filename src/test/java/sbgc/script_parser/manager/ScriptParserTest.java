/*
 * Checks the script parser on whole scripts. compile turns the binary program from
 * parseScriptFromString back into readable text. errors collects the line, position and message of
 * each command error in a ParserException. The tests cover labels and comments, parameter forms
 * with their rejections, and error positions with CRLF line ends. They also check that a reused
 * parser does not keep old errors.
 */
package sbgc.script_parser.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import callalin.TestApp;
import sbgc.script_parser.script.ScriptCmdParam;

public class ScriptParserTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test of the class.
        TestApp.start(); // error texts come from the program's resources
    }

    /** The program as "code@line id:kind:value ... |" per command. */
    private static String compile(ScriptParser parser, String script) throws Exception {
        // The program is little-endian: a short command count, then per command a byte code, a
        // short line, a byte parameter count, and per parameter an unsigned byte id, a byte kind
        // and a float value, with two more floats for a source's range.
        ByteBuffer in = ByteBuffer.wrap(parser.parseScriptFromString(script).getBytes()).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder s = new StringBuilder();
        for (int n = in.getShort(); n > 0; n--) {
            s.append(in.get()).append('@').append(in.getShort());
            for (int p = in.get(); p > 0; p--) {
                int id = in.get() & 0xFF, kind = in.get();
                s.append(' ').append(id).append(':').append(kind).append(':').append(in.getFloat());
                if (kind == ScriptCmdParam.KIND_SOURCE) s.append('[').append(in.getFloat()).append(',').append(in.getFloat()).append(']');
            }
            s.append('|');
        }
        return s.toString();
    }

    /** "line@pos: message" of each error. */
    private static List<String> errors(ScriptParser parser, String script) {
        try {
            parser.parseScriptFromString(script);
            fail("no errors");
        } catch (ParserException e) {
            List<String> out = new ArrayList<>();
            // The position is a character offset into the whole script.
            for (CommandException c : e.getErrors()) out.add(c.getLineNum() + "@" + c.getPos() + ": " + c.getMessage());
            return out;
        }
        return null;
    }

    /** Comments and blank lines are skipped but keep file lines; a label names the next kept command. */
    @Test
    public void labelsAndComments() throws Exception {
        ScriptParser p = new ScriptParser();
        assertEquals("1@3|4@6 105:0:5.0|5@7 106:1:2.0|5@8 106:1:1.0|",
                compile(p, "# start\n\nfirst: RESET\n  loop :\n# pending\nWAIT TIME(5)\nJUMP LABEL(loop)\nJUMP LABEL(1)"));
        // Labels map to command numbers (1 and 2), not file lines.
        assertEquals(Integer.valueOf(1), p.getLineNumForLabel("first"));
        assertEquals(Integer.valueOf(2), p.getLineNumForLabel("loop"));
        assertEquals(List.of("1@0: Unknown label or line nowhere for parameter LABEL", "2@20: Unknown label or line 3 for parameter LABEL"),
                errors(p, "JUMP LABEL(nowhere)\nJUMP LABEL(3)"));
    }

    /** Numbers, variables, symbols, sources with ranges and numeric names, and what each command refuses. */
    @Test
    public void parameterForms() throws Exception {
        // VAR10 becomes 9.0 and VAR1 becomes 0.0 (kind 2), OP(*) becomes 3.0 and COND(>=) 2.0
        // (kind 3), and a variable as VALUE has kind 2. The source RC_YAW is kind 4 with value
        // 2.0, and its range is read despite the spaces. TRIGGER's numeric names become the ids 3
        // and 0.
        assertEquals("7@1 107:2:9.0 108:3:3.0 110:0:-1.5|6@2 107:2:0.0 109:3:2.0 110:2:1.0 106:1:1.0|"
                + "3@3 103:4:2.0[-30.0,30.5]|8@4 3:0:2.0 0:0:0.0|",
                compile(new ScriptParser(), "SET_VAR VAR(VAR10) OP(*) VALUE(-1.5)\nIF VAR(VAR1) COND(>=) VALUE(VAR2) LABEL(1)\n"
                        + "SET_SPEED YAW( RC_YAW [-30, 30.5] )\nTRIGGER 3(2) 0(0)"));
        List<String> errs = errors(new ScriptParser(), "WAIT 1(5)\nWAIT SPEED(5)\nTRIGGER 1(3)\nWAIT\nSET_VAR VAR(5) OP(=) VALUE(1)\n"
                + "SET_VAR VAR(VAR1) OP(%) VALUE(1)\nSET_SPEED YAW(RC_X[0, 1])\nWAIT TIME(5\nWAIT FOO(5)");
        // One error per line: parsing goes on after each bad command.
        assertEquals(9, errs.size());
        assertEquals("1@0: Parameters named by number are not allowed for WAIT", errs.get(0));
        assertEquals("2@10: Parameter SPEED(5) is not allowed for WAIT", errs.get(1));
        assertEquals("3@24: Parameter 1(3) is not allowed for TRIGGER", errs.get(2));
        assertEquals("4@37: No parameters given for WAIT", errs.get(3));
        assertEquals("5@42: Expected a variable VAR1..VAR10 instead of 5 for parameter VAR", errs.get(4));
        assertEquals("6@72: Invalid parameter OP(%)", errs.get(5));
        // Only the messages are checked for the last three errors.
        assertEquals("Unknown source RC_X, expected one of RC_ROLL RC_PITCH RC_YAW for parameter YAW", errs.get(6).split(": ", 2)[1]);
        assertEquals("Invalid parameter TIME(5", errs.get(7).split(": ", 2)[1]);
        assertEquals("Invalid parameter name FOO for parameter FOO", errs.get(8).split(": ", 2)[1]);
    }

    /** An error points at its own line's start, with CRLF line ends too; a reused parser forgets old errors. */
    @Test
    public void errorPositions() throws Exception {
        ScriptParser p = new ScriptParser();
        String script = "RESET\r\n\r\n  BAD X(1)\r\n# c\r\nWAIT TIME(x)";
        // Offsets count both CR and LF. "RESET\r\n\r\n" is 9 characters, and the BAD line with its
        // leading spaces is 12 more. "# c\r\n" adds 5, so WAIT starts at 26. An error points at
        // the start of its line, not at the bad word.
        assertEquals(List.of("3@9: Unknown command BAD", "5@26: Invalid value x for parameter TIME"), errors(p, script));
        assertEquals("  BAD", script.substring(9, 14));
        assertEquals("WAIT", script.substring(26, 30));
        // The same parser, after failing, compiles a clean script with no errors carried over.
        assertEquals("1@1|", compile(p, "RESET"));
    }
}
