/*
 * Turns script text into a ScriptProgram and collects every error before failing, so one run
 * reports all bad lines. The file and string entry points both lead to parseScriptFromArray. It
 * first strips labels, comments and blank lines into cleanScriptStrings, mapping each label to a
 * 1-based index in that list. It then runs getCmd on each clean line, and getCmd checks the
 * parameters that getCmdParams and getCmdParam match against the static pattern. errorList, labels
 * and cleanScriptStrings are rebuilt on each parse, so getLineNumForLabel and isLineNumValid
 * answer for the most recent parse.
 */
package sbgc.script_parser.manager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.script_parser.script.CommandId;
import sbgc.script_parser.script.ParamId;
import sbgc.script_parser.script.ScriptCmd;
import sbgc.script_parser.script.ScriptCmdParam;
import sbgc.script_parser.script.ScriptProgram;
import sbgc.script_parser.utils.FileHelper;
import sbgc.script_parser.utils.Utils;
import sbgc.service.SerialCommand;

import callalin.CallaLinApp;

public class ScriptParser {
    final static Logger logger = Logger.getLogger(ScriptParser.class.getName());
    
    /**
     * Each failed check appends one CommandException; parseScriptFromArray throws them together
     * once all lines have been processed.
     */
    List<CommandException> errorList = new LinkedList<>();
    /**
     * Maps a label name to the 1-based index of its line in cleanScriptStrings; null until the
     * first parse.
     */
    HashMap<String, Integer> labels = null;
    ArrayList<ScriptStr> cleanScriptStrings = null;
    private static Pattern pattern;

    static {
        // Builds an alternation of every operator and condition value, each prefixed with a
        // backslash; the substring drops the trailing "|".
        StringBuffer special_values = new StringBuffer();
        for (String op : ParamId.OPERATOR_VALUES) {
            special_values.append("\\").append(op).append("|");
        }
        for (String c : ParamId.COND_VALUES) {
            special_values.append("\\").append(c).append("|");
        }
        // Group 1 is the parameter name. The value is either group 2 (a signed number, a word or
        // one of the special tokens) or group 3 (a source name) with a bracketed range in groups 4
        // and 5. For example, "P(X[-10, 10])" gives P, X, -10 and 10.
        pattern = Pattern.compile("^(\\w+)\\(\\s*(?:([-]?\\d*\\.?\\d+|\\w+|(?:" + special_values.substring(0, special_values.length() - 1) + "))|(\\w+)\\s*\\[\\s*([-]?\\d*\\.?\\d+)\\s*\\,\\s*([-]?\\d*\\.?\\d+)\\s*\\])\\s*\\)$");
    }

    /**
     * One clean script line with its label removed, plus the character offset and the 1-based raw
     * line number used in error reports.
     */
    class ScriptStr {
        public String str; // script string representation
        public int startPos; // start symbol position in script
        public int rawLine; // raw line no in script file
        
        public ScriptStr(String str, int startPos, int rawLine) {
            this.str = str;
            this.startPos = startPos;
            this.rawLine = rawLine;
        }
    }

    public ScriptProgram parseScriptFromFile(String filePath) throws ParserException, IOException {
        return parseScriptFromString(new FileHelper().readFile(filePath));
    }

    public ScriptProgram parseScriptFromString(String programStr) throws ParserException {
        return parseScriptFromArray(programStr.split("\n"));
    }

    public ScriptProgram parseScriptFromArray(String[] scriptCode) throws ParserException {
        // Capacity is fixed at 10000; the loop below stops with an error once the array is full.
        ScriptCmd[] commands = new ScriptCmd[10000];
        int numCommands = 0;
        int numAllSymbols = 0;
        
        errorList = new LinkedList<>();
        labels = new HashMap<>();
        cleanScriptStrings = new ArrayList<>();
        
        // extract labels from script
        String label = null;
        // Matches "name:" followed by the rest of the line, so "loop: X(1)" gives the label loop
        // and the text "X(1)". A label on an otherwise empty or comment line stays pending and
        // attaches to the next clean line.
        Pattern labelPattern = Pattern.compile("^\\s*(\\w+)\\s*\\:(.*)$");
        for (int i = 0; i < scriptCode.length; i++) {
            if (i > 0) { // recalc symbol position in script
                // startPos of a line is the summed raw length of all earlier lines with the "\n"
                // removed by split, so lines "ab" and "cde" give the second line startPos 3.
                numAllSymbols += scriptCode[i-1].length() + 1;
            }
            
            // The BOM is removed before trim because trim does not strip it, and a leftover BOM
            // would hide a leading label or "#".
            String scriptStr = removeUTF8BOM(scriptCode[i]).trim();
            
            // extract label
            Matcher m = labelPattern.matcher(scriptStr);
            if (m.matches()) {
                label = m.group(1);
                scriptStr = m.group(2).trim();
            }
            
            if (scriptStr.startsWith("#") || scriptStr.equalsIgnoreCase("")) {
                continue; // skip empty and comment strings
            }
            
            // store 
            cleanScriptStrings.add(new ScriptStr(scriptStr, numAllSymbols, i+1));
            
            if (label != null) { // label = line no in clean strings
                // The size after adding is the 1-based index of this line; a repeated label name
                // overwrites the earlier entry.
                labels.put(label, cleanScriptStrings.size());
                label = null; // reset label
            }
        }
        
        // parse commands in clean (without comments, labels and empty) string
        for (ScriptStr s : cleanScriptStrings) {
            // getCmd returns null on error; the null is stored and parsing goes on so that later
            // lines are still checked.
            commands[numCommands] = getCmd(s.str, s.rawLine, s.startPos);
            numCommands++;
            // The check runs after storing, so the error is raised as soon as the 10000th command
            // fills the array.
            if (numCommands >= commands.length) {
                errorList.add(new CommandException("Max. number of commands exceed: " + commands.length, s.rawLine, 0, ""));
                break;
            }
        }
        // Any error fails the whole parse; a partial program is never returned.
        if (!errorList.isEmpty()) {
            throw new ParserException(errorList);
        }
        return new ScriptProgram(numCommands, commands);
    }

    private ScriptCmd getCmd(String cmdStr, int lineNum, int cmdPos) {
        // Splits on whitespace that is not inside parentheses, so "CMD A(1) B( 2 )" gives "CMD",
        // "A(1)" and "B( 2 )".
        String[] scriptCmdArray = cmdStr.replaceAll("\r", "").split("\\s+(?![^\\(]*\\))");
        String commandName = scriptCmdArray[0]; // command line
        String[] cmdParamsArray = Arrays.copyOfRange(scriptCmdArray, 1, scriptCmdArray.length);
        CommandId cmdId = CommandId.fromString(commandName);
        if (cmdId == null) { // unknown command
            errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.badCommandName") + " " + commandName, lineNum, cmdPos, ""));
            return null;
        }
        ScriptCmdParam[] scriptCmdParams = getCmdParams(cmdParamsArray, lineNum, cmdPos, cmdId);
        if (scriptCmdParams == null) {
            return null;
        }
        
        int numParameters = cmdParamsArray.length;

        // A numeric parameter is allowed only if the command lists NUMERIC. A named parameter must
        // resolve to a ParamId that the command lists.
        for (int i = 0; i < numParameters; i++) {
            if ((scriptCmdParams[i].isNumeric())  // the parameter is numeric
                 && (!cmdId.getParams().contains(ParamId.NUMERIC))) { // but corresponding command doesnt support numeric parameters
                    errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.numParameterIsNotAllow") + " " + commandName, lineNum, cmdPos, ""));
                    return null;
            }
            
            if (scriptCmdParams[i].isNamed()) { // is parameter named?
                ParamId id = scriptCmdParams[i].getNamedId();
                if ((id == null) || (!cmdId.getParams().contains(id))) {
                    errorList.add(new CommandException(
                            CallaLinApp.getResourceMap().getString("error.ScriptParser.parameter") + " " + scriptCmdParams[i].toString() + " " + CallaLinApp.getResourceMap().getString("error.ScriptParser.isNotAloow") + " " + commandName, lineNum, cmdPos, ""));
                    return null;
                }
            }
        }
        // Only RESET may have no parameters.
        if ((numParameters == 0) && (cmdId != CommandId.RESET )) {
            errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.emptyParameter") + " " + commandName, lineNum, cmdPos, ""));
            return null;
        }

        // For TRIGGER, numeric values are limited to 0, 1 or 2.
        if ((cmdId == CommandId.TRIGGER)) {
            for (int i = 0; i < numParameters; i++) {
                if (scriptCmdParams[i].isNumeric()) {
                    if (scriptCmdParams[i].getValue() != 0.0 && scriptCmdParams[i].getValue() != 1.0 && scriptCmdParams[i].getValue() != 2.0) {
                        errorList.add(new CommandException(
                                CallaLinApp.getResourceMap().getString("error.ScriptParser.parameter") + " " + scriptCmdParams[i].toString() + " " + CallaLinApp.getResourceMap().getString("error.ScriptParser.isNotAloow") + " " + commandName, lineNum, cmdPos, ""));
                        return null;
                    }
                }
            }
        }

        // The command code is the enum ordinal plus one, so reordering CommandId constants changes
        // the codes this produces.
        ScriptCmd cmd = new ScriptCmd(cmdId.ordinal() + 1, numParameters, scriptCmdParams);
        cmd.setLineNum(lineNum);
        return cmd;
    }

    private ScriptCmdParam[] getCmdParams(String[] cmdParamsArray, int lineNum, int cmdPos, CommandId cmdId) {
        // The array always has 10 slots; unused slots stay null, and getCmd reads only the first
        // cmdParamsArray.length of them.
        ScriptCmdParam[] scriptCmdParams = new ScriptCmdParam[10];
        if (cmdParamsArray.length > 10) {
            errorList.add(new CommandException(CallaLinApp.getResourceMap().getString("error.ScriptParser.toManyParams"), lineNum, cmdPos, ""));
            return null;
        }
        // Stops at the first bad parameter, so a line reports at most one parameter error.
        for (int j = 0; j < cmdParamsArray.length; j++) {
            ScriptCmdParam param = getCmdParam(cmdParamsArray[j], lineNum, cmdPos, cmdId);
            if (param == null) {
                return null;
            }
            scriptCmdParams[j] = param;
        }

        return scriptCmdParams;
    }

    private ScriptCmdParam getCmdParam(String cmdParam, int lineNum, int cmdPos, CommandId cmdId) {
        String parameterName = null;
        // Every failure is thrown inside this try and turned into a single CommandException. The
        // parameter name is appended to the message once group 1 has been read.
        try {
            Matcher matcher = pattern.matcher(cmdParam);
            if (!matcher.matches()) {
                throw new Exception(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParams") + " " + cmdParam);
            }

            parameterName = matcher.group(1);
            String paramValue = matcher.group(2);
            String srcName = matcher.group(3);
            String rcMin = matcher.group(4);
            String rcMax = matcher.group(5);

            ScriptCmdParam scriptCmdParam = new ScriptCmdParam(cmdId);
            scriptCmdParam.setScriptParser(this);
            // A numeric name sets the id directly but is rejected when isNamed reports that id as
            // named.
            if (Utils.isInteger(parameterName)) {
                scriptCmdParam.setId(Utils.toInteger(parameterName));
                if (scriptCmdParam.isNamed()) {
                    throw new Exception(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParameterName") + " " + parameterName);
                }
            } else {
                ParamId paramId = ParamId.fromString(parameterName);
                if (paramId == null) {
                    throw new Exception(CallaLinApp.getResourceMap().getString("error.ScriptParser.invalidParameterName") + " " + parameterName);
                }
                scriptCmdParam.setId(paramId.toInteger());
            }

            // Group 2 present means a plain value; otherwise groups 3 to 5 hold the source name
            // and its range.
            if (paramValue != null) {
                scriptCmdParam.setValue(paramValue);
            } else {
                scriptCmdParam.setSrc(srcName, rcMin, rcMax);
            }

            return scriptCmdParam;
        } catch (Exception e) {
            String msg = e.getMessage();
            if (parameterName != null) {
                msg += " for parameter " + parameterName;
            }
            errorList.add(new CommandException(msg, lineNum, cmdPos, ""));
            return null;
        }
    }
    
    // remove BOM symbols
    private String removeUTF8BOM(String s) {
        final String UTF8_BOM = "\uFEFF";
        // Removes every BOM character in the line, not only a leading one.
        if (s.replace(UTF8_BOM, "").length() != s.length()) {
            s = s.replace(UTF8_BOM, "");
        }
        return s;
    }
    
    // reads current script line and error code from the command and passes them to the scripting panel
    public static void parseCmdScriptDebug(SerialCommand cmd) {
        try {
            // The line number must be read before the error byte, matching the reply layout.
            final int lineNumber = cmd.readWordUnsigned();
            final int error = cmd.readByte();

            // The panel update is posted to the Swing event thread; read failures are only logged.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CallaLinApp.mainView.panelScripting.processScriptDebugInfo(lineNumber, error);
                }
            });
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }
    
    public Integer getLineNumForLabel(String label) {
        // Returns null before any parse or for an unknown label.
        return (labels == null) ? null : labels.get(label);
    }

    public boolean isLineNumValid(int lineNum) {
        // Valid numbers run from 1 to the count of clean lines, the same numbering that labels
        // use.
        return (cleanScriptStrings != null && lineNum >= 1 && lineNum <= cleanScriptStrings.size()); // for clean (without comments, labels and empty) script strings
    }

}
