/*
 * An editor tab whose buttons are bound by method name through the application framework's
 * ActionMap. The actions marked "connected" are enabled through isConnected. compile() turns the
 * editor text into program bytes, or it lists and highlights the errors. uploadScript and
 * readScript move those bytes to and from board file FILE_SCRIPT plus the slot, with this object
 * receiving the onFileRead, onFileWritten and onError callbacks. Run and stop commands go out on a
 * background thread. processScriptDebugInfo keeps one run highlight, tracked by runTag. clearMarks
 * resets the error list, the highlights and runTag together whenever the text is replaced or
 * recompiled.
 */
package sbgc.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.math.BigDecimal;

import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import sbgc.object.BoardParams;
import sbgc.script_parser.manager.CommandException;
import sbgc.script_parser.manager.ParserException;
import sbgc.script_parser.manager.ScriptParser;
import sbgc.script_parser.script.CommandId;
import sbgc.script_parser.script.ParamId;
import sbgc.script_parser.script.ScriptCmdParam;
import sbgc.script_parser.utils.FileHelper;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.BGCJFileLoader;
import sbgc.utils.BGCJFileSaver;
import sbgc.utils.FileUtil;
import sbgc.utils.IBoardFileReaderWriterListener;

import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * The scripting tab: edits script files, compiles them with {@link ScriptParser}, stores the
 * compiled program in a script slot on the board (file {@link #FILE_SCRIPT} + slot) or reads one
 * back, and runs or stops it. While a script runs, the board's script-debug frames mark its line.
 */
public class TabbedPanelScripting extends TabbedPanelBase implements ITabbedPanel, IBoardFileReaderWriterListener {

    /** Board file of script slot 0; slot n is file FILE_SCRIPT + n. */
    public static final int FILE_SCRIPT = 1536;
    /**
     * This count is also the upper bound of the slot spinner, which shows slots 1 to 5.
     */
    public static final int SCRIPT_SLOTS = 5;
    /**
     * Settings key under which the file dialogs remember the last directory used.
     */
    static final String SETTINGS_DIR = "script.last_used_dir";

    /**
     * Red marks compile errors and runtime errors, while green marks the line that is running.
     */
    private static final Highlighter.HighlightPainter errorPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 190, 190));
    private static final Highlighter.HighlightPainter runPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(190, 255, 190));

    private final ScriptParser parser = new ScriptParser();
    private final JTextArea textScript = new JTextArea(25, 80);
    private final DefaultListModel<CommandException> errorModel = new DefaultListModel<>();
    private final JList<CommandException> listErrors = new JList<>(errorModel);
    private final JSpinner spinnerSlot = new JSpinner(new SpinnerNumberModel(1, 1, SCRIPT_SLOTS, 1));
    private final JLabel labelStatus = new JLabel(" ");
    /**
     * The running line's highlight, kept so it can be removed without touching the error marks. It
     * is null when no line is marked.
     */
    private Object runTag;
    /**
     * Path of the last file opened or saved. It is null until then, and saveScript offers it as
     * the default.
     */
    private String filePath;

    public TabbedPanelScripting(CallaLinView mainView) {
        super(mainView);
        setName("Scripting");
        setLayout(new BorderLayout(5, 5));

        // The names below must match the @Action methods of this class, or the buttons get no
        // action.
        ActionMap actionMap = Application.getInstance(CallaLinApp.class).getContext().getActionMap(TabbedPanelScripting.class, this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        for (String name : new String[] { "openScript", "saveScript", "compileScript" }) {
            buttons.add(button(actionMap, name));
        }
        buttons.add(new JLabel(resourceMap.getString("labelSlot.text")));
        buttons.add(spinnerSlot);
        for (String name : new String[] { "uploadScript", "readScript", "runScript", "stopScript", "showReference" }) {
            buttons.add(button(actionMap, name));
        }
        add(buttons, BorderLayout.NORTH);
        textScript.setName("textScript");
        listErrors.setName("listErrors");
        spinnerSlot.setName("spinnerSlot");
        labelStatus.setName("labelStatus");

        textScript.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textScript.getFont().getSize()));
        listErrors.addListSelectionListener(e -> {
            CommandException err = listErrors.getSelectedValue();
            // An error's position may lie past the end of text edited since the compile, so the
            // caret moves only when the position still fits.
            if (err != null && err.getPos() <= textScript.getText().length()) {
                textScript.setCaretPosition(err.getPos());
                textScript.requestFocusInWindow();
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(textScript), new JScrollPane(listErrors));
        // The editor gets 85% of any extra height, and the error list gets the rest.
        split.setResizeWeight(0.85);
        add(split, BorderLayout.CENTER);
        add(labelStatus, BorderLayout.SOUTH);
    }

    /**
     * The "connected" property that the enabledProperty of the board actions reads.
     */
    public boolean isConnected() {
        return mainView.isConnected();
    }

    @Override
    public void updateBoardParams(BoardParams params) {
    }

    @Override
    public void updateBoardVerUI() {
    }

    @Override
    public void applyBoardParams(BoardParams params) {
    }

    private int getSlot() {
        // Spinner values 1 to 5 become slots 0 to 4. For example, spinner 3 gives slot 2, which is
        // board file 1538.
        return (Integer) spinnerSlot.getValue() - 1;
    }

    @Action
    public void openScript() {
        String path = BGCJFileLoader.getFilePath(mainView.getFrame(), "txt", resourceMap.getString("file_type.script"), SETTINGS_DIR);
        // A null path means the dialog was cancelled, and the editor is left as it was.
        if (path == null) return;
        try {
            textScript.setText(new FileHelper().readFile(path));
            textScript.setCaretPosition(0);
            filePath = path;
            // Error marks and positions refer to the previous text, so they are dropped.
            clearMarks();
            labelStatus.setText(path);
        } catch (Exception e) {
            mainView.showErrorMessage(e.toString());
        }
    }

    @Action
    public void saveScript() {
        String path = new BGCJFileSaver(mainView.getFrame(), "txt", resourceMap.getString("file_type.script"), SETTINGS_DIR).getFilePath(filePath, true);
        if (path == null) return;
        try {
            FileUtil.save(path, textScript.getText());
            filePath = path;
            labelStatus.setText(path);
        } catch (Exception e) {
            mainView.showErrorMessage(e.getMessage());
        }
    }

    @Action
    public void compileScript() {
        compile();
    }

    /** Compiles the editor's text; errors are listed and their lines highlighted. Null on errors. */
    private byte[] compile() {
        // Cleared first, so that the list and highlights show only this compile's errors.
        clearMarks();
        try {
            byte[] program = parser.parseScriptFromString(textScript.getText()).getBytes();
            labelStatus.setText(resourceMap.getString("status.compiled", program.length));
            return program;
        } catch (ParserException e) {
            for (CommandException err : e.getErrors()) {
                errorModel.addElement(err);
                try {
                    // Highlights from the error position to the end of its line. For example, an
                    // error at offset 40 on a line spanning 35..60 marks 40..60. A position
                    // outside the text is skipped.
                    int end = textScript.getLineEndOffset(textScript.getLineOfOffset(err.getPos()));
                    textScript.getHighlighter().addHighlight(err.getPos(), end, errorPainter);
                } catch (BadLocationException ignored) {
                }
            }
            labelStatus.setText(e.getMessage());
        } catch (Exception e) {
            mainView.showErrorMessage(e.toString());
        }
        return null;
    }

    private void clearMarks() {
        errorModel.clear();
        textScript.getHighlighter().removeAllHighlights();
        // removeAllHighlights has already removed the run highlight, so its tag is dropped as
        // well.
        runTag = null;
    }

    /** Compiles the script and writes the program into the selected slot. */
    @Action(enabledProperty = "connected")
    public void uploadScript() {
        // A failed compile writes nothing to the board.
        byte[] program = compile();
        if (program != null) {
            // Results come back through onFileWritten or onError on this object.
            FileUtil.writeFileToBoard(FILE_SCRIPT + getSlot(), program, mainView, this);
        }
    }

    /** Reads the program of the selected slot back into the editor. */
    @Action(enabledProperty = "connected")
    public void readScript() {
        FileUtil.readFileFromBoard(FILE_SCRIPT + getSlot(), mainView, this);
    }

    @Action(enabledProperty = "connected")
    public void runScript() {
        sendRunScript(true);
    }

    @Action(enabledProperty = "connected")
    public void stopScript() {
        sendRunScript(false);
        // Marks the script as stopped straight away instead of waiting for the board.
        processScriptDebugInfo(0, 0);
    }

    private void sendRunScript(boolean start) {
        // The slot is read here on the calling thread, and the background thread uses only this
        // captured value.
        final int slot = getSlot();
        new Thread(() -> {
            try {
                SerialCommandProcessor.sendCmdRunScript(start, slot);
            } catch (Exception e) {
                mainView.showErrorMessage(e.getMessage());
            }
        }).start();
    }

    @Action
    public void showReference() {
        CallaLinView.browseURI(CallaLinApp.SCRIPTING_REFERENCE_URI);
    }

    @Override
    public void onFileRead(int fileId, byte[] data) throws Exception {
        // Decoding runs on the calling thread, and only the editor changes are posted to the event
        // thread. If decoding throws, the editor is left unchanged.
        String text = programToText(data);
        SwingUtilities.invokeLater(() -> {
            textScript.setText(text);
            textScript.setCaretPosition(0);
            clearMarks();
            // The file id maps back to the 1-based slot: 1538 - 1536 + 1 = 3.
            labelStatus.setText(resourceMap.getString("status.read", fileId - FILE_SCRIPT + 1));
            mainView.updateStatus(labelStatus.getText());
        });
    }

    @Override
    public void onFileWritten(int fileId) {
        mainView.updateStatus(resourceMap.getString("status.written", fileId - FILE_SCRIPT + 1));
    }

    @Override
    public void onError(int fileId, String message) {
        mainView.showErrorMessage(message);
    }

    /**
     * Turns a compiled program (layout in ScriptProgram) back into script text. Each command goes
     * to its line in the source file, so the board's debug lines match; comments are lost and a
     * label becomes the position of its command.
     */
    static String programToText(byte[] data) throws Exception {
        // Used only as a reader over the program bytes.
        SerialCommand in = new SerialCommand(0, data);
        StringBuilder text = new StringBuilder();
        // Counts the lines begun so far, so it is 0 before anything is written.
        int line = 0; // lines begun
        // The program starts with a u16 count of commands.
        for (int n = in.readWordUnsigned(); n > 0; n--) {
            // The command byte is a 1-based index into CommandId. A 0 or a value past the last
            // constant throws.
            CommandId cmd = CommandId.values()[in.readByte() - 1];
            int fileLine = in.readWordUnsigned();
            do {
                if (line > 0) text.append('\n');
                line++;
            } while (line < fileLine);
            text.append(cmd.name());
            // Each parameter is a count-prefixed record of an id byte, a kind byte and a float
            // value.
            for (int p = in.readByte(); p > 0; p--) {
                int id = in.readByte();
                int kind = in.readByte();
                float value = in.readFloat();
                ParamId named = ParamId.fromInteger(id);
                // A parameter id that ParamId does not know is printed as its number.
                text.append(' ').append(named != null ? named.name() : String.valueOf(id)).append('(');
                if (kind == ScriptCmdParam.KIND_VAR) {
                    // Variables are stored 0-based and printed 1-based, so the value 0 prints as
                    // VAR1.
                    text.append("VAR").append((int) value + 1);
                } else if (kind == ScriptCmdParam.KIND_SYMBOL) {
                    // The value indexes the operator names for OP, and the condition names for any
                    // other parameter.
                    text.append((named == ParamId.OP ? ParamId.OPERATOR_VALUES : ParamId.COND_VALUES)[(int) value]);
                } else if (kind == ScriptCmdParam.KIND_SOURCE) {
                    // A source parameter carries two more floats after its value, printed as
                    // SOURCE[a, b].
                    text.append(ScriptCmdParam.SOURCES[(int) value]).append('[').append(number(in.readFloat()))
                            .append(", ").append(number(in.readFloat())).append(']');
                } else {
                    text.append(number(value));
                }
                text.append(')');
            }
        }
        return text.toString();
    }

    private static String number(float v) {
        // Goes through Float.toString so the float's short decimal form is kept. Trailing zeros
        // are then stripped without scientific notation, so 2.50f gives "2.5" and 100f gives
        // "100".
        return new BigDecimal(Float.toString(v)).stripTrailingZeros().toPlainString();
    }

    /**
     * Marks the script line the board runs (1-based line of the script file); line 0 means the
     * script has stopped. A non-zero error is shown at its line.
     */
    public void processScriptDebugInfo(int line, int error) {
        Highlighter h = textScript.getHighlighter();
        // The previous run line is unmarked first, so at most one line is marked at a time.
        if (runTag != null) h.removeHighlight(runTag);
        runTag = null;
        if (line <= 0) {
            labelStatus.setText(resourceMap.getString("status.stopped"));
            return;
        }
        labelStatus.setText(error == 0 ? resourceMap.getString("status.running", line) : resourceMap.getString("status.error", line, error));
        try {
            int start = textScript.getLineStartOffset(line - 1);
            runTag = h.addHighlight(start, textScript.getLineEndOffset(line - 1), error == 0 ? runPainter : errorPainter);
            // Scrolls the editor so that the marked line is in view.
            textScript.scrollRectToVisible(textScript.modelToView2D(start).getBounds());
        } catch (BadLocationException e) {
            // the editor holds another text than the running script
        }
    }
}
