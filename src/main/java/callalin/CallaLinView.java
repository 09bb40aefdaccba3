/*
 * Builds the application's main window: a top bar to pick a serial port, connect, and read or
 * write parameters; a tab pane of panels; a status bar with a progress bar; and File, View and
 * Templates menus. Connecting opens the port through SerialPortService and, with a handshake,
 * hands the board connection to ConnectThread; setConnected then tells every tab, on the event
 * thread, that the board has come or gone. Parameters live in the shared
 * BoardParams.getCurParams(): updateBoardParams pushes them into every ITabbedPanel, and
 * applyBoardParams pulls the tabs' edits back before any write, save or copy. The view is also the
 * progress listener for parameter writes, with a cancel flag that onProgressChange reports back,
 * and it rebuilds the Templates menu whenever the template list changes.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import gnu.io.CommPortIdentifier;
import sbgc.common.IProfileTemplate;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.service.CommandResponseListener;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.IProgressListener;
import sbgc.service.upgrade.VersionFactory;
import sbgc.service.upgrade.VersionImpl;
import sbgc.ui.GroupView;
import sbgc.ui.IProfileTemplatesListener;
import sbgc.ui.ITabbedPanel;
import sbgc.ui.TabbedPanelAdjVars;
import sbgc.ui.TabbedPanelAnalyze;
import sbgc.ui.TabbedPanelBase;
import sbgc.ui.TabbedPanelCAN;
import sbgc.ui.TabbedPanelDebug;
import sbgc.ui.TabbedPanelEncoders;
import sbgc.ui.TabbedPanelFirmwareUpdate;
import sbgc.ui.TabbedPanelHardwareSettings;
import sbgc.ui.TabbedPanelMavlink;
import sbgc.ui.TabbedPanelMonitoring;
import sbgc.ui.TabbedPanelScripting;
import sbgc.utils.BGCJFileLoader;
import sbgc.utils.BGCJFileSaver;
import sbgc.utils.Log;
import sbgc.utils.Settings;
import sbgc.utils.xml.XmlUtils;

/**
 * The application's main frame: the port selector, the tabs and the status bar.
 */
public class CallaLinView extends FrameView implements IProgressListener, IProfileTemplatesListener {
    private static final Log logger = new Log(Logger.getLogger(CallaLinView.class.getName()));

    /** The NimROD theme files shipped in /callalin/resources/. */
    static final String[] THEMES = { "Classic", "Dark" };

    /**
     * Localized strings for every label, status and error text; the getString calls with extra
     * arguments fill those arguments into the resource's format, as in "status.connecting" with
     * the port name.
     */
    private final ResourceMap resourceMap;

    private JTabbedPane tabbedPane;
    /**
     * Editable, so a port name that the port scan did not list can still be typed in.
     */
    private JComboBox<String> comboPort;
    private JButton buttonConnect;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JButton buttonCancelProgress;
    private JMenu menuTheme;
    private JMenu menuTemplates;
    /**
     * Its state is passed to SerialPortService.connect on each connect.
     */
    private JCheckBox checkBoxMavLink;
    /**
     * Range 0..255; the value is stored under "mavlink.target_component" on every connect attempt.
     */
    private JSpinner spinnerMavLinkComp;
    /** The parameter file last saved or loaded; "add template" adds it. */
    private String currentParamsFile;

    /**
     * Extension offered by the parameter file choosers; SETTINGS_PARAMS_DIR is the settings key
     * that the choosers are given for the folder.
     */
    static final String PARAMS_FILE_EXT = "xml";
    static final String SETTINGS_PARAMS_DIR = "params.last_used_dir";

    /**
     * Public so that other classes can reach the tabs, as DialogBodeTestRun does with panelAnalyze
     * through CallaLinApp.mainView.
     */
    public TabbedPanelMonitoring panelMonitoring;
    public TabbedPanelHardwareSettings panelHardware;
    public TabbedPanelEncoders panelEncoders;
    public TabbedPanelCAN panelCAN;
    public TabbedPanelAnalyze panelAnalyze;
    public TabbedPanelScripting panelScripting;
    public TabbedPanelFirmwareUpdate panelFirmware;
    public TabbedPanelAdjVars panelAdjVars;
    public TabbedPanelMavlink panelMavlink;
    public TabbedPanelDebug panelDebug;
    /** The tabs in the order they are shown. */
    private final ArrayList<TabbedPanelBase> panels = new ArrayList<TabbedPanelBase>();

    /**
     * The board connection, set only by setConnected; the port can be open while this is still
     * false. Volatile so a write on one thread is seen by readers on others.
     */
    private volatile boolean connected;
    /**
     * The last port that opened; connect falls back to it when given null.
     */
    private String lastPort;

    /**
     * Set and cleared by onProgressStart and onProgressFinish.
     */
    private volatile boolean inProgress;
    /**
     * Set by the cancel button on the event thread and read by onProgressChange on the worker's
     * thread, hence volatile.
     */
    private volatile boolean progressCancelled;

    /**
     * resourceMap must be set before initComponents, which reads every label from it.
     */
    public CallaLinView(SingleFrameApplication app) {
        super(app);
        resourceMap = getResourceMap();
        initComponents();
    }

    /**
     * Lays out the port bar (NORTH), the tabs (CENTER) and the status bar (SOUTH), then installs
     * the panel and the menu bar on the frame.
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName("mainPanel");

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.setName("portPanel");
        JLabel labelPort = new JLabel(resourceMap.getString("labelPort.text"));
        portPanel.add(labelPort);
        comboPort = new JComboBox<String>();
        comboPort.setName("comboPort");
        comboPort.setEditable(true);
        // Fixed width of 220 pixels; the height stays the combo's own preferred height.
        comboPort.setPreferredSize(new Dimension(220, comboPort.getPreferredSize().height));
        portPanel.add(comboPort);
        buttonConnect = new JButton(resourceMap.getString("buttonConnect.text"));
        buttonConnect.setName("buttonConnect");
        // One button toggles: an open port is closed, otherwise the selected port is opened with
        // the handshake. It tests whether the port is open, not whether the board answered.
        buttonConnect.addActionListener(e -> {
            if (isPortConnected()) {
                disconnect();
            } else {
                String port = getSelectedPortAndWarn(null);
                if (port != null) connect(port, true);
            }
        });
        portPanel.add(buttonConnect);
        checkBoxMavLink = new JCheckBox(resourceMap.getString("checkBoxMavLink.text"));
        checkBoxMavLink.setName("checkBoxMavLink");
        portPanel.add(checkBoxMavLink);
        spinnerMavLinkComp = new JSpinner(new SpinnerNumberModel(Settings.getInt("mavlink.target_component", 0), 0, 255, 1));
        spinnerMavLinkComp.setName("spinnerMavLinkComp");
        spinnerMavLinkComp.setToolTipText(resourceMap.getString("spinnerMavLinkComp.toolTipText"));
        portPanel.add(spinnerMavLinkComp);
        JButton buttonRead = new JButton(resourceMap.getString("buttonRead.text"));
        buttonRead.setName("buttonRead");
        // readParams refuses when the board is not connected.
        buttonRead.addActionListener(e -> readParams());
        portPanel.add(buttonRead);
        JButton buttonWrite = new JButton(resourceMap.getString("buttonWrite.text"));
        buttonWrite.setName("buttonWrite");
        // true writes all profiles; buttonWriteProfile passes false to write only the current one.
        buttonWrite.addActionListener(e -> writeParams(true));
        portPanel.add(buttonWrite);
        JButton buttonWriteProfile = new JButton(resourceMap.getString("buttonWriteProfile.text"));
        buttonWriteProfile.setName("buttonWriteProfile");
        buttonWriteProfile.addActionListener(e -> writeParams(false));
        portPanel.add(buttonWriteProfile);
        mainPanel.add(portPanel, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane();
        tabbedPane.setName("tabbedPane");
        tabbedPane.setPreferredSize(new Dimension(1000, 640));
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        // The tabs are shown in this order, and the same order drives every loop over panels.
        panelHardware = new TabbedPanelHardwareSettings(this);
        addPanel(panelHardware);
        panelEncoders = new TabbedPanelEncoders(this);
        addPanel(panelEncoders);
        panelCAN = new TabbedPanelCAN(this);
        addPanel(panelCAN);
        panelAdjVars = new TabbedPanelAdjVars(this);
        addPanel(panelAdjVars);
        panelMonitoring = new TabbedPanelMonitoring(this);
        addPanel(panelMonitoring);
        panelAnalyze = new TabbedPanelAnalyze(this);
        addPanel(panelAnalyze);
        panelScripting = new TabbedPanelScripting(this);
        addPanel(panelScripting);
        panelFirmware = new TabbedPanelFirmwareUpdate(this);
        addPanel(panelFirmware);
        panelMavlink = new TabbedPanelMavlink(this);
        addPanel(panelMavlink);
        panelDebug = new TabbedPanelDebug(this);
        addPanel(panelDebug);

        JPanel statusPanel = new JPanel(new BorderLayout(5, 0));
        statusPanel.setName("statusPanel");
        statusLabel = new JLabel(resourceMap.getString("status.ready"));
        statusLabel.setName("statusLabel");
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        progressBar = new JProgressBar(0, 100);
        progressBar.setName("progressBar");
        progressBar.setVisible(false);
        progressPanel.add(progressBar);
        buttonCancelProgress = new JButton(resourceMap.getString("buttonCancelProgress.text"));
        buttonCancelProgress.setName("buttonCancelProgress");
        buttonCancelProgress.setVisible(false);
        // Only raises the flag; the running job learns of it from the false result of its next
        // onProgressChange call.
        buttonCancelProgress.addActionListener(e -> progressCancelled = true);
        progressPanel.add(buttonCancelProgress);
        statusPanel.add(progressPanel, BorderLayout.EAST);
        mainPanel.add(statusPanel, BorderLayout.SOUTH);

        // FrameView places these in the application's frame.
        setComponent(mainPanel);
        setMenuBar(createMenuBar());
    }

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu menuFile = new JMenu(resourceMap.getString("menuFile.text"));
        menuFile.setName("menuFile");
        JMenuItem exitMenuItem = new JMenuItem(resourceMap.getString("exitMenuItem.text"));
        exitMenuItem.setName("exitMenuItem");
        exitMenuItem.addActionListener(e -> getApplication().exit());
        addMenuItem(menuFile, "saveParamsMenuItem", () -> saveParamsToFile(true));
        addMenuItem(menuFile, "saveProfileMenuItem", () -> saveParamsToFile(false));
        addMenuItem(menuFile, "loadParamsMenuItem", () -> loadParamsFromFile());
        addMenuItem(menuFile, "copyProfileMenuItem", () -> copyProfile());
        // The dialog is built anew each time and given the current parameters.
        addMenuItem(menuFile, "menuAutoPID", () -> {
            DialogAutoPID2 dialog = new DialogAutoPID2(getFrame(), false);
            dialog.updateBoardParams(BoardParams.getCurParams());
            dialog.showDialog();
        });
        menuFile.addSeparator();
        menuFile.add(exitMenuItem);
        menuBar.add(menuFile);

        JMenu menuView = new JMenu(resourceMap.getString("menuView.text"));
        menuView.setName("menuView");
        menuTheme = new JMenu(resourceMap.getString("menuTheme.text"));
        menuTheme.setName("menuTheme");
        // The theme name is both the item text and what updateThemeMenu compares against
        // CallaLinApp.getTheme().
        for (String name : THEMES) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
            item.setName("menuTheme" + name);
            item.addActionListener(e -> CallaLinApp.setTheme(name, true));
            menuTheme.add(item);
        }
        menuView.add(menuTheme);
        menuBar.add(menuView);
        // Left empty here; onProfileTemplatesChange fills it, first from onAfterShow.
        menuTemplates = new JMenu(resourceMap.getString("menuTemplates.text"));
        menuTemplates.setName("menuTemplates");
        menuBar.add(menuTemplates);
        return menuBar;
    }

    /**
     * The item text comes from the key name plus ".text", and the key itself becomes the component
     * name.
     */
    private void addMenuItem(JMenu menu, String name, Runnable action) {
        JMenuItem item = new JMenuItem(resourceMap.getString(name + ".text"));
        item.setName(name);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    /**
     * Adds to both the panels list and the tab pane, so the two stay in the same order.
     */
    private void addPanel(TabbedPanelBase panel) {
        panels.add(panel);
        tabbedPane.addTab(panel.getTitle(), panel);
    }

    /** Lists the serial ports, with the last used one selected. */
    private void refreshPorts() {
        // Cleared first so that repeated scans do not duplicate entries.
        comboPort.removeAllItems();
        java.util.Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
        while (ids.hasMoreElements()) {
            CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
            // Only serial ports are listed; other port types are skipped.
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) comboPort.addItem(id.getName());
        }
        String last = Settings.get("latest.serial.port");
        // On an editable combo this selects the saved port even when it was not found in the scan.
        if (last != null) comboPort.setSelectedItem(last);
    }

    public String getSelectedPort() {
        Object port = comboPort.getSelectedItem();
        // Trims the text, and blank or missing text gives null; e.g. "  COM3 " gives "COM3".
        return port == null || port.toString().trim().isEmpty() ? null : port.toString().trim();
    }

    /** The selected port, or null after telling the user that none is selected. */
    public String getSelectedPortAndWarn(BoardInfo boardInfo) {
        String port = getSelectedPort();
        if (port == null) showErrorMessage(resourceMap.getString("error.no_port_selected"));
        return port;
    }

    /**
     * Opens the port (null: the last one) and, with {@code handshake}, starts the board
     * connection; without it the port is only opened (the Debug tab's raw mode).
     */
    public void connect(String port, boolean handshake) {
        // A null port means reconnecting to lastPort.
        if (port == null) port = lastPort;
        try {
            Settings.set("mavlink.target_component", spinnerMavLinkComp.getValue());
            SerialPortService.connect(port, true, checkBoxMavLink.isSelected());
            // lastPort and the saved port change only after the open succeeds, so a failed attempt
            // keeps the previous ones.
            lastPort = port;
            Settings.set("latest.serial.port", port);
            // Incoming commands go to the dispatcher, where listeners such as the
            // frequency-response dialog's register.
            SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
            // Shows the port as open; the board counts as connected only when setConnected(true)
            // is called later.
            onPortConnectedChange(true);
            if (handshake) {
                updateStatus(resourceMap.getString("status.connecting", port));
                ConnectThread.initConnection();
            }
        } catch (Exception e) {
            logger.stackTrace(e);
            showErrorMessage(resourceMap.getString("error.port_open", port, e.getMessage()));
        }
    }

    /**
     * Stops the connection and realtime threads, then serial processing, before closing the port.
     * A failure to close is only logged, and the UI still switches to the disconnected state.
     */
    public void disconnect() {
        ConnectThread.stopConnection();
        RealtimeDataThread.stop();
        stopSerialCommunication();
        try {
            SerialPortService.disconnect();
        } catch (Exception e) {
            logger.stackTrace(e);
        }
        setConnected(false);
        onPortConnectedChange(false);
        updateStatus(resourceMap.getString("status.disconnected"));
    }

    /**
     * Posted to the event thread because connect and disconnect may run on any thread.
     */
    private void onPortConnectedChange(boolean opened) {
        SwingUtilities.invokeLater(() -> {
            buttonConnect.setText(resourceMap.getString(opened ? "buttonDisconnect.text" : "buttonConnect.text"));
            panelDebug.setPortConnectedState(opened);
            // Old and new values are opposites, so the change always reaches the Debug tab's
            // listeners.
            panelDebug.firePropertyChange("portConnected", !opened, opened);
        });
    }

    public boolean isPortConnected() {
        return SerialPortService.isPortOpened();
    }

    /**
     * Same test as isPortConnected: an open port.
     */
    public boolean isSerialCommunicationActive() {
        return isPortConnected();
    }

    public void stopSerialCommunication() {
        SerialCommandProcessor.stopSerialCommunication();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Marks the board connected or not: the tabs adapt to the board first, then every
     * {@code enabledProperty = "connected"} action follows.
     */
    public void setConnected(boolean b) {
        // old is taken before the write; the event-thread part compares it with b.
        boolean old = connected;
        connected = b;
        // Cleared at once on the calling thread, not in the posted task.
        if (!b) ConnectThread.isConnected = false;
        SwingUtilities.invokeLater(() -> {
            if (b) {
                // Without board info, the status text and firmware fields are left as they were.
                BoardInfo info = BoardInfo.getBoardInfo();
                if (info != null) {
                    updateStatus(resourceMap.getString("status.connected", new VersionImpl(info.getFrwVer()).toString()));
                    panelFirmware.setDeviceSN();
                    panelFirmware.setFirmwareVersion(VersionFactory.getVersion(info.getFrwVerShow()));
                }
                // Group visibility is refreshed in every tab before realtime data starts flowing.
                for (TabbedPanelBase panel : panels) {
                    GroupView.updateGroupsVisibility(panel);
                }
                RealtimeDataThread.start();
                panelMonitoring.chart.start();
            } else {
                panelFirmware.setFirmwareVersion(null);
            }
            // the tabs follow the board's version, and see a disconnect too
            for (TabbedPanelBase panel : panels) {
                if (panel instanceof ITabbedPanel) ((ITabbedPanel) panel).updateBoardVerUI();
                // Component drops a property change whose old and new values are equal, so a
                // repeated setConnected(false) notifies no tab.
                panel.firePropertyChange("connected", old, b);
            }
        });
    }

    /**
     * Safe to call from any thread; the message is posted to the event thread.
     */
    public void debugMessageSynced(String msg) {
        SwingUtilities.invokeLater(() -> panelDebug.debugMessage(msg));
    }

    public boolean isPanelVisible(Component panel) {
        // isShowing is false for a tab that is not selected, since its component is not on screen.
        return panel != null && panel.isShowing();
    }

    public void setSelectedTab(Component panel) {
        // JTabbedPane throws IllegalArgumentException for a component that is not one of its tabs.
        tabbedPane.setSelectedComponent(panel);
    }

    /** Called once the main frame is shown. */
    public void onAfterShow() {
        setConnected(false); // the tabs' board-dependent lists start as for no board
        // Fills the port list, marks the current theme and builds the Templates menu.
        refreshPorts();
        updateThemeMenu();
        onProfileTemplatesChange(CallaLinApp.getProfileTemplates());
    }

    /** Re-applies the current look and feel to the open windows, after a theme change. */
    public void applyTheme() {
        // Only the main frame's component tree is updated here.
        SwingUtilities.updateComponentTreeUI(getFrame());
        updateThemeMenu();
    }

    private void updateThemeMenu() {
        for (int i = 0; i < menuTheme.getItemCount(); i++) {
            JMenuItem item = menuTheme.getItem(i);
            // Marks the item whose text equals the current theme name and unmarks the rest.
            item.setSelected(item.getText().equals(CallaLinApp.getTheme()));
        }
    }

    /** Lists the templates: choosing one applies it to the current profile; add and remove follow. */
    @Override
    public void onProfileTemplatesChange(LinkedHashSet<IProfileTemplate> templates) {
        // Rebuilt from scratch on each change; every template gets an apply item and a same-titled
        // item in the remove submenu.
        menuTemplates.removeAll();
        JMenu menuRemove = new JMenu(resourceMap.getString("menuTemplateRemove.text"));
        menuRemove.setName("menuTemplateRemove");
        for (IProfileTemplate t : templates) {
            JMenuItem item = new JMenuItem(t.getTitle());
            item.setToolTipText(t.getPath());
            // profileOnly is true, so applying a template replaces only the current profile slot,
            // even from a whole-parameter file.
            item.addActionListener(e -> loadParamsFile(t.getPath(), true));
            menuTemplates.add(item);
            JMenuItem remove = new JMenuItem(t.getTitle());
            remove.addActionListener(e -> CallaLinApp.removeProfileTemplate(t));
            menuRemove.add(remove);
        }
        // The separator appears only when at least one template is listed.
        if (!templates.isEmpty()) menuTemplates.addSeparator();
        addMenuItem(menuTemplates, "menuTemplateAdd", () -> addProfileTemplate());
        menuRemove.setEnabled(!templates.isEmpty());
        menuTemplates.add(menuRemove);
    }

    /** Adds the parameter file last saved or loaded as a template, or one the user picks. */
    public void addProfileTemplate() {
        // Uses the last saved or loaded file if there is one, otherwise asks the user; a cancelled
        // chooser returns null and adds nothing.
        String path = currentParamsFile != null ? currentParamsFile
                : BGCJFileLoader.getFilePath(getFrame(), PARAMS_FILE_EXT, resourceMap.getString("file_type.params"), SETTINGS_PARAMS_DIR);
        if (path != null) CallaLinApp.addProfileTemplate(path);
    }

    /** Profile names in menus and dialogs; idx is 0-based. */
    public static String getProfileName(int idx) {
        // idx is shifted by one before formatting, so profile 0 is shown as number 1.
        return CallaLinApp.getResourceMap(CallaLinView.class).getString("profile.name", idx + 1);
    }

    /** Opens the copy-profile dialog on the current profile, with the tabs' values applied. */
    public void copyProfile() {
        BoardParams params = BoardParams.getCurParams();
        try {
            // The tabs' edits are written into the parameters first so the dialog copies what the
            // user sees; if a tab rejects its values, the error is shown and the dialog does not
            // open.
            if (params != null) applyBoardParams(params);
        } catch (Exception e) {
            showErrorMessage(e.getMessage());
            return;
        }
        // Without parameters the dialog still opens, on profile 0.
        new DialogCopyProfile(getFrame(), params == null ? 0 : params.curProfile).showDialog();
    }

    /** Saves all parameters (all) or the current profile to a file that the user picks. */
    public void saveParamsToFile(boolean all) {
        BoardParams params = BoardParams.getCurParams();
        if (params == null) {
            showErrorMessage(resourceMap.getString("error.params_not_loaded"));
            return;
        }
        String path = new BGCJFileSaver(getFrame(), PARAMS_FILE_EXT, resourceMap.getString("file_type.params"), SETTINGS_PARAMS_DIR)
                .getFilePath(currentParamsFile, true);
        if (path == null) return;
        try {
            // Tab values go into the parameters before the file is written; all saves everything,
            // otherwise only profiles[curProfile].
            applyBoardParams(params);
            if (all) XmlUtils.saveParamsXML(new File(path), params);
            else XmlUtils.saveProfileXML(new File(path), params.profiles[params.curProfile]);
            // Remembered only after a successful save; "add template" then offers this file.
            currentParamsFile = path;
            updateStatus(resourceMap.getString("status.params_file_saved", path));
        } catch (Exception e) {
            showErrorMessage(resourceMap.getString("error.params_file_not_saved", e.toString()));
        }
    }

    /** Loads a parameter file that the user picks. */
    public void loadParamsFromFile() {
        String path = BGCJFileLoader.getFilePath(getFrame(), PARAMS_FILE_EXT, resourceMap.getString("file_type.params"), SETTINGS_PARAMS_DIR);
        // currentParamsFile changes only when the load succeeds.
        if (path != null && loadParamsFile(path, false)) currentParamsFile = path;
    }

    /**
     * A single-profile file (or, with profileOnly, a whole file's current profile) goes into the
     * current slot; a whole file replaces the parameters. On error nothing changes.
     */
    boolean loadParamsFile(String path, boolean profileOnly) {
        // The loader gets the current parameters (possibly null) and the current profile index.
        BoardParams cur = BoardParams.getCurParams();
        try {
            BoardParamsSavedData data = XmlUtils.loadProfileXML(new File(path), cur, BoardParams.getCurProfile());
            // A single-profile file, or any file when profileOnly, needs loaded parameters; e.g.
            // with profile 2 current, cur.profiles[2] is replaced by the file's profile or by the
            // whole file's own current profile.
            if (data.profile != null || profileOnly) {
                if (cur == null) throw new Exception(resourceMap.getString("error.params_not_loaded"));
                cur.profiles[cur.curProfile] = data.profile != null ? data.profile : data.profiles[data.params.curProfile];
            } else {
                // A whole file loaded without profileOnly replaces all parameters.
                BoardParams.setCurParams(data.params);
            }
            // Any exception from loading or replacing ends in the catch, with an error dialog and
            // false.
            updateBoardParams();
            updateStatus(resourceMap.getString("status.params_file_loaded", path));
            return true;
        } catch (Exception e) {
            showErrorMessage(resourceMap.getString("error.params_file_not_loaded", e.toString()));
            return false;
        }
    }

    /** Reads all parameters from the board; the tabs show them when the read ends. */
    public void readParams() {
        if (!isConnected()) {
            showErrorMessage(resourceMap.getString("error.not_connected"));
            return;
        }
        // The read runs through SerialCommandProcessor; this method returns without waiting.
        SerialCommandProcessor.readAllParams(-1);
    }

    /** Writes all profiles, or only the current one, with the tabs' values. */
    public void writeParams(boolean allProfiles) {
        BoardParams params = BoardParams.getCurParams();
        if (!isConnected() || params == null) {
            // A missing connection is reported before missing parameters.
            showErrorMessage(resourceMap.getString(isConnected() ? "error.params_not_loaded" : "error.not_connected"));
            return;
        }
        try {
            // If any tab rejects its values, its message is shown and nothing is written.
            applyBoardParams(params);
        } catch (Exception e) {
            showErrorMessage(e.getMessage());
            return;
        }
        // The view is passed as progress listener, so the status bar shows progress and the cancel
        // button works; allProfiles selects the second argument.
        SerialCommandProcessor.writeAllParams(params, allProfiles ? -1 : 50, this);
    }

    /** Shows the current parameters in every tab. */
    public void updateBoardParams() {
        BoardParams params = BoardParams.getCurParams();
        if (params == null) return;
        // Runs synchronously on the event thread, so the caller returns only after every tab is
        // updated.
        runOnEdt(() -> {
            for (TabbedPanelBase panel : panels) {
                try {
                    if (panel instanceof ITabbedPanel) ((ITabbedPanel) panel).updateBoardParams(params);
                } catch (Exception e) {
                    // One tab's failure is logged and does not stop the other tabs.
                    logger.stackTrace(e);
                }
            }
        });
    }

    /**
     * The first tab that throws stops the loop and the exception reaches the caller; tabs before
     * it have already written into params.
     */
    private void applyBoardParams(BoardParams params) throws Exception {
        for (TabbedPanelBase panel : panels) {
            if (panel instanceof ITabbedPanel) ((ITabbedPanel) panel).applyBoardParams(params);
        }
    }

    /** Asks whether unsaved changes may be dropped. */
    public boolean confirmDiscardChanges() {
        return showConfirmDialog(resourceMap.getString("confirm.discard_changes"));
    }

    /** Asks the board for its serial number again and shows it in the Firmware tab. */
    public void updateDeviceSN() {
        // A separate thread, so the wait of up to 3000 ms for the answer does not freeze the UI.
        new Thread(() -> {
            try {
                CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(28, 0), 3000);
            } catch (InterruptedException ignore) {
            }
            // The serial number is shown whether or not the board answered in time.
            SwingUtilities.invokeLater(() -> panelFirmware.setDeviceSN());
        }).start();
    }

    public static void browseURI(String uri) {
        try {
            // Failures, such as bad URI syntax or no desktop browse support, are only logged.
            Desktop.getDesktop().browse(new URI(uri));
        } catch (Exception e) {
            logger.error("Cannot open " + uri + ": " + e);
        }
    }

    /** Shows the tool tip of each component of the container in the status bar while the mouse is over it. */
    public void setToolTipListener(Container container) {
        // Walks the whole component tree recursively; only components that have a tool tip at the
        // time of the call get a listener, and each call adds another listener.
        for (Component c : container.getComponents()) {
            if (c instanceof JComponent && ((JComponent) c).getToolTipText() != null) {
                final JComponent jc = (JComponent) c;
                jc.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        updateStatus(jc.getToolTipText());
                    }
                });
            }
            if (c instanceof Container) setToolTipListener((Container) c);
        }
    }

    public void updateRealtimeData() {
        panelMonitoring.updateRealtimeData();
    }

    /**
     * invokeAndWait cannot be called on the event thread itself, so the task runs directly there;
     * elsewhere the caller waits for the task, and failures are only logged.
     */
    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                logger.stackTrace(e);
            }
        }
    }

    public void updateStatus(String text) {
        // Asynchronous; callable from any thread.
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    public void showErrorMessage(String text) {
        showErrorMessage(text, resourceMap.getString("messageDialog.error.title"));
    }

    public void showErrorMessage(String text, String title) {
        // Logged first, then shown in a modal dialog; the calling thread waits until it is
        // dismissed.
        logger.error(text);
        runOnEdt(() -> JOptionPane.showMessageDialog(getFrame(), text, title, JOptionPane.ERROR_MESSAGE));
    }

    public void showInfoMessage(String text) {
        runOnEdt(() -> JOptionPane.showMessageDialog(getFrame(), text,
                resourceMap.getString("messageDialog.info.title"), JOptionPane.INFORMATION_MESSAGE));
    }

    public boolean showConfirmDialog(String text) {
        // A one-element array because the lambda cannot assign a local; the answer stays false if
        // the dialog is closed without Yes or if runOnEdt fails.
        final boolean[] res = new boolean[1];
        runOnEdt(() -> res[0] = JOptionPane.showConfirmDialog(getFrame(), text,
                resourceMap.getString("messageDialog.confirm.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
        return res[0];
    }

    @Override
    public void onProgressStart(String title, boolean cancelable) {
        inProgress = true;
        // Cleared for each new job so an earlier cancel does not stop it.
        progressCancelled = false;
        SwingUtilities.invokeLater(() -> {
            // A null title keeps the current status text.
            if (title != null) statusLabel.setText(title);
            progressBar.setValue(0);
            progressBar.setVisible(true);
            buttonCancelProgress.setVisible(cancelable);
        });
    }

    @Override
    public boolean onProgressChange(int percent) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
        // Returns false once the cancel button has been clicked.
        return !progressCancelled;
    }

    @Override
    public void onProgressFinish(boolean success) {
        // Clears the flag at once; the bar and button are hidden later on the event thread.
        inProgress = false;
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(false);
            buttonCancelProgress.setVisible(false);
        });
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
