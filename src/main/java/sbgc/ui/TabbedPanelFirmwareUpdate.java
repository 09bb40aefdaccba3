/*
 * Builds the firmware tab of the main window, with three inner tabs. The first lists firmware
 * versions that a version checker reports. The second flashes a local hex or bin file, and the
 * third flashes a bin file into a connected module. The panel passes itself to
 * VersionCheckerFactory as the IVersionCheckerListener, so check results come back through the
 * on... callbacks; these record the latest firmware version and fill the version combo box.
 * setFirmwareVersion records the board's version and may start a background check.
 * currentVersionFirmware, latestVersionFirmware and inBackground together decide whether a
 * new-version dialog appears. The version-list and file flows both end in upgrade, which runs a
 * FirmwareUpgraderImpl; module flashing runs on its own thread through SerialCommandProcessor.
 */
package sbgc.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;

import sbgc.common.IFirmwareInfo;
import sbgc.common.IReferenceItem;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.ErrorInfo;
import sbgc.object.Sprav;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.FirmwareUpgraderImpl;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.IVersionCheckerListener;
import sbgc.service.upgrade.VersionCheckerFactory;
import sbgc.utils.DateUtil;
import sbgc.utils.FileUtil;
import sbgc.utils.Log;
import sbgc.utils.Settings;

import callalin.DialogFirmwareUpgrade;
import callalin.DialogRegistrationData;
import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * Serves both as a page of the main view and as the listener for version-check events. mainView
 * and resourceMap, used by the methods below, are not declared here, so they come from
 * TabbedPanelBase.
 */
public class TabbedPanelFirmwareUpdate extends TabbedPanelBase implements ITabbedPanel, IVersionCheckerListener {

	/**
	 * The logger is created with CallaLinView's class name, so messages from this panel are logged
	 * under that category and not under this class.
	 */
	private final static Log logger = new Log(Logger.getLogger(CallaLinView.class.getName()));
	/**
	 * Holds the firmware version last passed to setFirmwareVersion, and null when the board
	 * reported none. It is compared with latestVersionFirmware in onLatestFirmwareVersion.
	 */
	private IVersion currentVersionFirmware = null;
	/**
	 * Set by onLatestFirmwareVersion on the caller's thread before any UI work is queued.
	 * setFirmwareVersion reads it too, so either order of the two calls can still produce a
	 * new-version notice.
	 */
	private IVersion latestVersionFirmware = null;
	private IVersion latestVersionGui = null;
	/**
	 * checkLatestVersionsWithoutWaiting sets this to true and checkLatestVersions sets it to
	 * false. Only a check with the flag set can open the ignore / go-to-upgrade dialog in
	 * onLatestFirmwareVersion.
	 */
	boolean inBackground;
	
	/**
	 * Order matters here: initComponents creates every widget field, and the widgets are then
	 * sized, laid out, given their stored states and wired to listeners. Swapping these steps
	 * would dereference null fields.
	 */
	public TabbedPanelFirmwareUpdate(CallaLinView mainView) {
		super(mainView);
		
		initComponents();
		// The tab group keeps the size it was placed with, so the version details show below the options.
		groupFirmwareUpdate.setPreferredSize(groupFirmwareUpdate.getSize());
		prepareLayout();
		
		// setSelected changes only the checkbox state and fires no ActionEvent. The bound
		// latestVersionAutocheckChanged therefore does not run, and nothing is saved back while
		// the panel is being built.
		checkBoxCheckOnStartup.setSelected(Settings.is("latest.versions.autocheck"));
		jCheckBoxCheckBeta.setSelected(Settings.is("firmware_update.check_beta"));
		jCheckBoxExperimental.setSelected(Settings.is("firmware_update.experimental"));
		// Compatible-only is checked each time the panel is built. The constructor does not read
		// the stored firmware_update.compatible_only value, although saveCheckParams writes it.
		jCheckBoxCompatibleOnly.setSelected(true);
		
		
		// enable firmware update button when user selects firmware
		textFieldFirmwareHexFile.getDocument().addDocumentListener(new DocumentListener() {
			// All three document events run the same check, so typing, pasting, deleting and a
			// programmatic setText (as in selectFirmwareHexFile) keep the flash button in step
			// with the field.
			@Override
			public void changedUpdate(DocumentEvent e) {
				checkFlashButtonEnabled();
			}
			@Override
			public void removeUpdate(DocumentEvent e){
				checkFlashButtonEnabled();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkFlashButtonEnabled();
			}
			
			// The button is enabled only when the trimmed text is non-empty. For example, "   "
			// trims to length 0 and leaves it disabled, while " a.hex " trims to length 5 and
			// enables it. The file is not checked here; upgradeFirmwareFromHexFile tests whether
			// it exists.
			public void checkFlashButtonEnabled() {
				buttonFirmwareHexFileFlash.setEnabled(textFieldFirmwareHexFile.getText() != null && textFieldFirmwareHexFile.getText().trim().length() > 0);
			}
		});
		
		// when firmare is selected from the list show its description 
		comboBoxVersionTitle.addItemListener(new ItemListener() {
			// A combo box fires DESELECTED for the old item and SELECTED for the new one. Handling
			// only SELECTED renders the details once per change.
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					Object item = event.getItem();
					if(item != null) {
						// The cast relies on each item being an IFirmwareInfo. This holds for the
						// model built in onVersionsLoaded, whose items all come from the
						// IFirmwareInfo list.
						final IFirmwareInfo info = (IFirmwareInfo) item;
						// The update is posted to the event queue rather than run inside the
						// listener. NEVER_UPDATE stops the caret from following document changes,
						// so replacing the whole HTML does not scroll the pane to the caret.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								DefaultCaret caret = (DefaultCaret)textAreaVersionDetails.getCaret();
								caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
								showFwDetailsHtml(info);
								// The start button becomes usable only after a version has been
								// selected and its details shown. onVersionsLoaded disables it
								// before replacing the list.
								buttonFirmwareUpgradeStart.setEnabled(true);
							}
						});
					}
				}
			}
		});
		
		// open URLs in default browser
		textAreaVersionDetails.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicks (ACTIVATED) open a browser; hover ENTERED and EXITED events pass
				// through without effect.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
					try {
						// HyperlinkEvent.getURL returns null for an href that is not a valid URL.
						// That case, and any failure to open the browser, ends in the catch and is
						// logged, so nothing is thrown on the event thread.
						CallaLinView.browseURI(e.getURL().toString());
					} catch (Exception ex) {
						logger.stackTrace(ex);
					}
				}
			}
		});
	}
	
// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	    /** This method is called from within the constructor to
	     * initialize the form.
	     * WARNING: Do NOT modify this code. The content of this method is
	     * always regenerated by the Form Editor.
	     */
	    private void initComponents() {

	        // Every widget field is created before any of them is configured or laid out, so the
	        // layout code below can refer to any component.
	        groupFirmwareUpdate = new javax.swing.JTabbedPane();
	        panelFirmwareUpgradeAutomatic = new javax.swing.JPanel();
	        panelFirmwareUpgradeOptions = new javax.swing.JPanel();
	        labelDeviceSN = new javax.swing.JLabel();
	        textFieldDeviceSN = new javax.swing.JTextField();
	        buttonReadDeviceSN = new javax.swing.JButton();
	        labelCurrentVersion2 = new javax.swing.JLabel();
	        labelLatestVersion2 = new javax.swing.JLabel();
	        labelCurrentVersionValue = new javax.swing.JLabel();
	        labelLatestVersion = new javax.swing.JLabel();
	        checkBoxCheckOnStartup = new javax.swing.JCheckBox();
	        labelUpgradeToVersion = new javax.swing.JLabel();
	        comboBoxVersionTitle = new javax.swing.JComboBox<>();
	        buttonFirmwareUpgradeStart = new javax.swing.JButton();
	        jCheckBoxCheckBeta = new javax.swing.JCheckBox();
	        jButtonCopyDeviceSN = new javax.swing.JButton();
	        jCheckBoxCompatibleOnly = new javax.swing.JCheckBox();
	        jCheckBoxExperimental = new javax.swing.JCheckBox();
	        buttonCheckVersion = new javax.swing.JButton();
	        panelFirmwareUpgradeLog = new javax.swing.JPanel();
	        scrollPaneVersionDetails = new javax.swing.JScrollPane();
	        textAreaVersionDetails = new javax.swing.JTextPane();
	        panelFirmwareUpgradeManual = new javax.swing.JPanel();
	        panelUpgradeFromFile = new javax.swing.JPanel();
	        labelFirmwareUpgradeHex = new javax.swing.JLabel();
	        textFieldFirmwareHexFile = new javax.swing.JTextField();
	        buttonFirmwareHexFileBrowse = new javax.swing.JButton();
	        buttonFirmwareHexFileFlash = new javax.swing.JButton();
	        comboBoxBoardType = new javax.swing.JComboBox<>();
	        labelFirmwareUpgradeHex1 = new javax.swing.JLabel();
	        jLabel39 = new javax.swing.JLabel();
	        panelUpgradeModule = new javax.swing.JPanel();
	        labelModuleFirmwareFile = new javax.swing.JLabel();
	        textFieldModuleFirmwareFile = new javax.swing.JTextField();
	        buttonModuleFirmwareBrowse = new javax.swing.JButton();
	        buttonModuleFirmwareFlash = new javax.swing.JButton();
	        labelUpgradeModule = new javax.swing.JLabel();
	        comboBoxModuleUpgradeType = new javax.swing.JComboBox<>();
	        jButtonModuleRefresh = new javax.swing.JButton();

	        setName("FirmwareUpdate"); // NOI18N
	        setLayout(null);

	        groupFirmwareUpdate.setName("groupFirmwareUpdate"); // NOI18N

	        panelFirmwareUpgradeAutomatic.setName("panelFirmwareUpgradeAutomatic"); // NOI18N
	        panelFirmwareUpgradeAutomatic.setLayout(new java.awt.BorderLayout());

	        panelFirmwareUpgradeOptions.setName("panelFirmwareUpgradeOptions"); // NOI18N
	        panelFirmwareUpgradeOptions.setPreferredSize(new java.awt.Dimension(698, 140));

	        // The resource map supplies the localized texts, fonts, colors and the content type
	        // used below, all looked up by key under this class.
	        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext().getResourceMap(TabbedPanelFirmwareUpdate.class);
	        labelDeviceSN.setText(resourceMap.getString("labelDeviceSN.text")); // NOI18N
	        labelDeviceSN.setName("labelDeviceSN"); // NOI18N

	        // The serial number field is read-only. setDeviceSN fills it and buttonDeviceSNCopy
	        // copies it to the clipboard.
	        textFieldDeviceSN.setEditable(false);
	        textFieldDeviceSN.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
	        textFieldDeviceSN.setName("textFieldDeviceSN"); // NOI18N

	        // The action map binds each button to the @Action method of this instance with the
	        // given name; for example "updateDeviceSN" calls updateDeviceSN(). The setText after
	        // each setAction replaces the action's own text with the resource text.
	        org.jdesktop.application.ApplicationActionMap appActionMap =
	org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext().getActionMap(TabbedPanelFirmwareUpdate.class, this);
	        buttonReadDeviceSN.setAction(appActionMap.get("updateDeviceSN")); // NOI18N
	        buttonReadDeviceSN.setText(resourceMap.getString("buttonReadDeviceSN.text")); // NOI18N
	        buttonReadDeviceSN.setName("buttonReadDeviceSN"); // NOI18N

	        labelCurrentVersion2.setText(resourceMap.getString("labelCurrentVersion2.text")); // NOI18N
	        labelCurrentVersion2.setName("labelCurrentVersion2"); // NOI18N

	        labelLatestVersion2.setText(resourceMap.getString("labelLatestVersion2.text")); // NOI18N
	        labelLatestVersion2.setName("labelLatestVersion2"); // NOI18N

	        labelCurrentVersionValue.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
	        labelCurrentVersionValue.setText(resourceMap.getString("labelCurrentVersionValue.text")); // NOI18N
	        labelCurrentVersionValue.setName("labelCurrentVersionValue"); // NOI18N

	        labelLatestVersion.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
	        labelLatestVersion.setText(resourceMap.getString("labelLatestVersion.text")); // NOI18N
	        labelLatestVersion.setName("labelLatestVersion"); // NOI18N

	        // The on-startup, beta and compatible-only boxes share latestVersionAutocheckChanged,
	        // so toggling any of them saves all four options. The experimental box has no action,
	        // so its state is saved only when one of these actions or checkLatestVersions runs.
	        checkBoxCheckOnStartup.setAction(appActionMap.get("latestVersionAutocheckChanged")); // NOI18N
	        checkBoxCheckOnStartup.setText(resourceMap.getString("checkBoxCheckOnStartup.text")); // NOI18N
	        checkBoxCheckOnStartup.setName("checkBoxCheckOnStartup"); // NOI18N

	        labelUpgradeToVersion.setText(resourceMap.getString("labelUpgradeToVersion.text")); // NOI18N
	        labelUpgradeToVersion.setName("labelUpgradeToVersion"); // NOI18N

	        comboBoxVersionTitle.setName("comboBoxVersionTitle"); // NOI18N

	        // OR-ing BOLD into the current style keeps any italic flag the font already has,
	        // instead of replacing the style.
	        buttonFirmwareUpgradeStart.setAction(appActionMap.get("upgradeFirmwareVersion")); // NOI18N
	        buttonFirmwareUpgradeStart.setFont(buttonFirmwareUpgradeStart.getFont().deriveFont(buttonFirmwareUpgradeStart.getFont().getStyle() | java.awt.Font.BOLD));
	        buttonFirmwareUpgradeStart.setText(resourceMap.getString("buttonFirmwareUpgradeStart.text")); // NOI18N
	        buttonFirmwareUpgradeStart.setName("buttonFirmwareUpgradeStart"); // NOI18N

	        jCheckBoxCheckBeta.setAction(appActionMap.get("latestVersionAutocheckChanged")); // NOI18N
	        jCheckBoxCheckBeta.setText(resourceMap.getString("jCheckBoxCheckBeta.text")); // NOI18N
	        jCheckBoxCheckBeta.setToolTipText(resourceMap.getString("jCheckBoxCheckBeta.toolTipText")); // NOI18N
	        jCheckBoxCheckBeta.setName("jCheckBoxCheckBeta"); // NOI18N

	        jButtonCopyDeviceSN.setAction(appActionMap.get("buttonDeviceSNCopy")); // NOI18N
	        jButtonCopyDeviceSN.setText(resourceMap.getString("jButtonCopyDeviceSN.text")); // NOI18N
	        jButtonCopyDeviceSN.setName("jButtonCopyDeviceSN"); // NOI18N

	        jCheckBoxCompatibleOnly.setAction(appActionMap.get("latestVersionAutocheckChanged")); // NOI18N
	        jCheckBoxCompatibleOnly.setText(resourceMap.getString("jCheckBoxCompatibleOnly.text")); // NOI18N
	        jCheckBoxCompatibleOnly.setToolTipText(resourceMap.getString("jCheckBoxCompatibleOnly.toolTipText")); // NOI18N
	        jCheckBoxCompatibleOnly.setName("jCheckBoxCompatibleOnly"); // NOI18N

	        jCheckBoxExperimental.setText(resourceMap.getString("jCheckBoxExperimental.text")); // NOI18N
	        jCheckBoxExperimental.setName("jCheckBoxExperimental"); // NOI18N

	        buttonCheckVersion.setAction(appActionMap.get("checkLatestVersions")); // NOI18N
	        buttonCheckVersion.setText(resourceMap.getString("buttonCheckVersion.text")); // NOI18N
	        buttonCheckVersion.setName("buttonCheckVersion"); // NOI18N

	        javax.swing.GroupLayout panelFirmwareUpgradeOptionsLayout = new javax.swing.GroupLayout(panelFirmwareUpgradeOptions);
	        panelFirmwareUpgradeOptions.setLayout(panelFirmwareUpgradeOptionsLayout);
	        // Horizontally there are three columns: the labels, the values and options (with the
	        // version combo box spanning them), and a right column for the start and check
	        // buttons, both 120 pixels wide.
	        panelFirmwareUpgradeOptionsLayout.setHorizontalGroup(
	            panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	            .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                .addContainerGap()
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                    .addComponent(labelDeviceSN)
	                    .addComponent(labelCurrentVersion2)
	                    .addComponent(labelLatestVersion2)
	                    .addComponent(labelUpgradeToVersion))
	                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                    .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                        .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                            .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
	                                    .addComponent(labelLatestVersion, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                                    .addComponent(labelCurrentVersionValue, javax.swing.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE))
	                                .addGap(18, 18, 18)
	                                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                                    .addComponent(jCheckBoxCheckBeta)
	                                    .addComponent(checkBoxCheckOnStartup))
	                                .addGap(18, 18, 18)
	                                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                                    .addComponent(jCheckBoxExperimental)
	                                    .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                                        .addComponent(jCheckBoxCompatibleOnly)
	                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 59, Short.MAX_VALUE))))
	                            .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                                .addComponent(textFieldDeviceSN, javax.swing.GroupLayout.PREFERRED_SIZE, 209, javax.swing.GroupLayout.PREFERRED_SIZE)
	                                .addGap(18, 18, 18)
	                                .addComponent(buttonReadDeviceSN, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE)
	                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
	                                .addComponent(jButtonCopyDeviceSN)
	                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
	                        .addGap(8, 8, 8))
	                    .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                        .addComponent(comboBoxVersionTitle, 0, 453, Short.MAX_VALUE)
	                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)))
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
	                    .addComponent(buttonFirmwareUpgradeStart, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
	                    .addComponent(buttonCheckVersion, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
	                .addContainerGap())
	        );
	        // Vertically there are four baseline-aligned rows: serial number, current version,
	        // latest version and target version. The extra space goes to the bottom gap.
	        panelFirmwareUpgradeOptionsLayout.setVerticalGroup(
	            panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	            .addGroup(panelFirmwareUpgradeOptionsLayout.createSequentialGroup()
	                .addContainerGap()
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	                    .addComponent(labelDeviceSN)
	                    .addComponent(textFieldDeviceSN, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
	                    .addComponent(buttonReadDeviceSN)
	                    .addComponent(jButtonCopyDeviceSN))
	                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	                    .addComponent(labelCurrentVersion2)
	                    .addComponent(labelCurrentVersionValue)
	                    .addComponent(checkBoxCheckOnStartup)
	                    .addComponent(jCheckBoxCompatibleOnly))
	                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	                    .addComponent(labelLatestVersion2)
	                    .addComponent(labelLatestVersion)
	                    .addComponent(jCheckBoxCheckBeta)
	                    .addComponent(jCheckBoxExperimental)
	                    .addComponent(buttonCheckVersion))
	                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
	                .addGroup(panelFirmwareUpgradeOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	                    .addComponent(labelUpgradeToVersion)
	                    .addComponent(comboBoxVersionTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
	                    .addComponent(buttonFirmwareUpgradeStart))
	                .addContainerGap(22, Short.MAX_VALUE))
	        );

	        // The options sit at NORTH, keeping their preferred 140-pixel height, and the details
	        // pane in CENTER takes all the remaining height of the inner tab.
	        panelFirmwareUpgradeAutomatic.add(panelFirmwareUpgradeOptions, java.awt.BorderLayout.NORTH);

	        panelFirmwareUpgradeLog.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
	        panelFirmwareUpgradeLog.setName("panelFirmwareUpgradeLog"); // NOI18N
	        panelFirmwareUpgradeLog.setLayout(new java.awt.BorderLayout());

	        scrollPaneVersionDetails.setName("scrollPaneVersionDetails"); // NOI18N

	        // showFwDetailsHtml writes a full HTML document here, and the hyperlink listener needs
	        // rendered anchors. The content type taken from the resource therefore has to be an
	        // HTML type for links and line breaks to show.
	        textAreaVersionDetails.setContentType(resourceMap.getString("textAreaVersionDetails.contentType")); // NOI18N
	        textAreaVersionDetails.setEditable(false);
	        textAreaVersionDetails.setFont(resourceMap.getFont("textAreaVersionDetails.font")); // NOI18N
	        textAreaVersionDetails.setForeground(resourceMap.getColor("textAreaVersionDetails.foreground")); // NOI18N
	        textAreaVersionDetails.setName("textAreaVersionDetails"); // NOI18N
	        scrollPaneVersionDetails.setViewportView(textAreaVersionDetails);

	        panelFirmwareUpgradeLog.add(scrollPaneVersionDetails, java.awt.BorderLayout.CENTER);

	        panelFirmwareUpgradeAutomatic.add(panelFirmwareUpgradeLog, java.awt.BorderLayout.CENTER);

	        groupFirmwareUpdate.addTab(resourceMap.getString("panelFirmwareUpgradeAutomatic.TabConstraints.tabTitle"), panelFirmwareUpgradeAutomatic); // NOI18N

	        panelFirmwareUpgradeManual.setName("panelFirmwareUpgradeManual"); // NOI18N
	        panelFirmwareUpgradeManual.setLayout(new java.awt.BorderLayout());

	        panelUpgradeFromFile.setName("panelUpgradeFromFile"); // NOI18N
	        panelUpgradeFromFile.setPreferredSize(new java.awt.Dimension(698, 50));

	        labelFirmwareUpgradeHex.setText(resourceMap.getString("labelFirmwareUpgradeHex.text")); // NOI18N
	        labelFirmwareUpgradeHex.setName("labelFirmwareUpgradeHex"); // NOI18N

	        textFieldFirmwareHexFile.setName("textFieldFirmwareHexFile"); // NOI18N

	        buttonFirmwareHexFileBrowse.setAction(appActionMap.get("selectFirmwareHexFile")); // NOI18N
	        buttonFirmwareHexFileBrowse.setText(resourceMap.getString("buttonFirmwareHexFileBrowse.text")); // NOI18N
	        buttonFirmwareHexFileBrowse.setName("buttonFirmwareHexFileBrowse"); // NOI18N

	        buttonFirmwareHexFileFlash.setAction(appActionMap.get("upgradeFirmwareFromHexFile")); // NOI18N
	        buttonFirmwareHexFileFlash.setText(resourceMap.getString("buttonFirmwareHexFileFlash.text")); // NOI18N
	        buttonFirmwareHexFileFlash.setName("buttonFirmwareHexFileFlash"); // NOI18N

	        // The order of these two entries matters. upgradeFirmwareFromHexFile reads only the
	        // selected index, where 0 means a plain board info and 1 adds connectionFlags = 1.
	        comboBoxBoardType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "v.3.x (32bit) through Virtual COM Port", "v.3.x (32bit) through USB in DFU mode" }));
	        comboBoxBoardType.setName("comboBoxBoardType"); // NOI18N

	        labelFirmwareUpgradeHex1.setText(resourceMap.getString("labelFirmwareUpgradeHex1.text")); // NOI18N
	        labelFirmwareUpgradeHex1.setName("labelFirmwareUpgradeHex1"); // NOI18N

	        jLabel39.setText(resourceMap.getString("jLabel39.text")); // NOI18N
	        jLabel39.setVerticalAlignment(javax.swing.SwingConstants.TOP);
	        jLabel39.setName("jLabel39"); // NOI18N

	        javax.swing.GroupLayout panelUpgradeFromFileLayout = new javax.swing.GroupLayout(panelUpgradeFromFile);
	        panelUpgradeFromFile.setLayout(panelUpgradeFromFileLayout);
	        panelUpgradeFromFileLayout.setHorizontalGroup(
	            panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	            .addGroup(panelUpgradeFromFileLayout.createSequentialGroup()
	                .addContainerGap()
	                .addGroup(panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                    .addComponent(jLabel39, javax.swing.GroupLayout.DEFAULT_SIZE, 685, Short.MAX_VALUE)
	                    .addGroup(panelUpgradeFromFileLayout.createSequentialGroup()
	                        .addGroup(panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                            .addComponent(labelFirmwareUpgradeHex)
	                            .addComponent(labelFirmwareUpgradeHex1))
	                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
	                        .addGroup(panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                            .addGroup(panelUpgradeFromFileLayout.createSequentialGroup()
	                                .addComponent(textFieldFirmwareHexFile, javax.swing.GroupLayout.PREFERRED_SIZE, 340, javax.swing.GroupLayout.PREFERRED_SIZE)
	                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	                                .addComponent(buttonFirmwareHexFileBrowse)
	                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
	                                .addComponent(buttonFirmwareHexFileFlash))
	                            .addComponent(comboBoxBoardType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
	                .addContainerGap())
	        );
	        panelUpgradeFromFileLayout.setVerticalGroup(
	            panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	            .addGroup(panelUpgradeFromFileLayout.createSequentialGroup()
	                .addGap(10, 10, 10)
	                .addGroup(panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	                    .addComponent(labelFirmwareUpgradeHex, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
	                    .addGroup(panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	                        .addComponent(buttonFirmwareHexFileFlash)
	                        .addComponent(buttonFirmwareHexFileBrowse)
	                        .addComponent(textFieldFirmwareHexFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
	                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	                .addGroup(panelUpgradeFromFileLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	                    .addComponent(labelFirmwareUpgradeHex1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
	                    .addComponent(comboBoxBoardType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
	                .addGap(18, 18, 18)
	                .addComponent(jLabel39, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE)
	                .addContainerGap(149, Short.MAX_VALUE))
	        );

	        panelFirmwareUpgradeManual.add(panelUpgradeFromFile, java.awt.BorderLayout.CENTER);

	        groupFirmwareUpdate.addTab(resourceMap.getString("panelFirmwareUpgradeManual.TabConstraints.tabTitle"), panelFirmwareUpgradeManual); // NOI18N

	        panelUpgradeModule.setName("panelUpgradeModule"); // NOI18N
	        // The module tab uses absolute positions given as x, y, width and height; -1 keeps the
	        // component's preferred size.
	        panelUpgradeModule.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

	        labelModuleFirmwareFile.setText(resourceMap.getString("labelModuleFirmwareFile.text")); // NOI18N
	        labelModuleFirmwareFile.setName("labelModuleFirmwareFile"); // NOI18N
	        panelUpgradeModule.add(labelModuleFirmwareFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, -1, -1));

	        textFieldModuleFirmwareFile.setName("textFieldModuleFirmwareFile"); // NOI18N
	        panelUpgradeModule.add(textFieldModuleFirmwareFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 60, 370, -1));

	        buttonModuleFirmwareBrowse.setAction(appActionMap.get("moduleBrowseFile")); // NOI18N
	        buttonModuleFirmwareBrowse.setText(resourceMap.getString("buttonModuleFirmwareBrowse.text")); // NOI18N
	        buttonModuleFirmwareBrowse.setName("buttonModuleFirmwareBrowse"); // NOI18N
	        panelUpgradeModule.add(buttonModuleFirmwareBrowse, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 60, 90, -1));

	        buttonModuleFirmwareFlash.setAction(appActionMap.get("moduleFlashFile")); // NOI18N
	        buttonModuleFirmwareFlash.setText(resourceMap.getString("buttonModuleFirmwareFlash.text")); // NOI18N
	        buttonModuleFirmwareFlash.setName("buttonModuleFirmwareFlash"); // NOI18N
	        panelUpgradeModule.add(buttonModuleFirmwareFlash, new org.netbeans.lib.awtextra.AbsoluteConstraints(620, 60, 70, -1));

	        labelUpgradeModule.setText(resourceMap.getString("labelUpgradeModule.text")); // NOI18N
	        labelUpgradeModule.setName("labelUpgradeModule"); // NOI18N
	        panelUpgradeModule.add(labelUpgradeModule, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, -1, -1));

	        comboBoxModuleUpgradeType.setName("comboBoxModuleUpgradeType"); // NOI18N
	        panelUpgradeModule.add(comboBoxModuleUpgradeType, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 20, 470, -1));

	        jButtonModuleRefresh.setAction(appActionMap.get("buttonModuleListRefresh")); // NOI18N
	        jButtonModuleRefresh.setText(resourceMap.getString("jButtonModuleRefresh.text")); // NOI18N
	        jButtonModuleRefresh.setName("jButtonModuleRefresh"); // NOI18N
	        panelUpgradeModule.add(jButtonModuleRefresh, new org.netbeans.lib.awtextra.AbsoluteConstraints(620, 20, -1, -1));

	        // The module tab is always added at build time. updateBoardVerUI later removes it or
	        // adds it again, depending on whether modules are connected.
	        groupFirmwareUpdate.addTab(resourceMap.getString("panelUpgradeModule.TabConstraints.tabTitle"), panelUpgradeModule); // NOI18N

	        add(groupFirmwareUpdate);
	        // The panel itself has a null layout, so the tab group gets explicit bounds here.
	        // Without them it would keep a zero size and not be shown.
	        groupFirmwareUpdate.setBounds(0, 0, 710, 310);
	    }// </editor-fold>//GEN-END:initComponents

	static final Pattern httpLinkPattern = Pattern.compile("https?://\\S+?(?=([\\)\\]\\}][.,;?!]?)?(\\s|$))");
	/**
	 * Builds the page from the description. Each match becomes an anchor whose href and text are
	 * both $0, the whole matched link. Newlines then become <br>. The heading line shows the
	 * VersionID and, for experimental builds, a highlighted EXPERIMENTAL! marker.
	 */
	public void showFwDetailsHtml(IFirmwareInfo info) {
		String details = httpLinkPattern.matcher(info.getDescription()).replaceAll("<a href=\"$0\" target=\"_blank\">$0</a>"); // convert links
		String html = 
			"<html>" +
			"<style>BODY, A { font-family: Tahoma, sans-serif; color:#FFFFFF; }\n" +
			".gray { color:#999999 }\n" +
			".warn { color:#FFFF99; }\n" +
			"</style>" + 
			"<body>" + 
			"<div class=\"gray\">VersionID: " + info.getVersionId() + 
			(info.isExperimental() ? " <span class=\"warn\">EXPERIMENTAL!</span>" : "") +
			"</div>" + 
			details.replace("\n", "<br>") + 
			"</body></html>";
		// setText replaces the whole document, so the details of the previous selection never
		// remain.
		textAreaVersionDetails.setText(html);
	}
	
    /**
     * Backs the "connected" property named by enabledProperty on the module actions; the state
     * itself is kept in mainView.
     */
    public boolean isConnected() {
    	return mainView.isConnected();
    }

    public void setConnected(boolean connected) {
    	mainView.setConnected(connected);
    }

    /**
     * Picks the active profile by params.curProfile. An index outside params.profiles throws
     * ArrayIndexOutOfBoundsException.
     */
    public void updateBoardParams(BoardParams params) {
		BoardProfile profile = params.profiles[params.curProfile];
    }
    
    @Override
    public void updateBoardVerUI() {
    	// JTabbedPane.addTab removes the component first if it already has a tab, so adding it
    	// again moves the module tab to the end rather than duplicating it.
    	if(BoardInfo.hasConnectedModules()) {
    		groupFirmwareUpdate.addTab(resourceMap.getString("panelUpgradeModule.TabConstraints.tabTitle"), panelUpgradeModule);
    	} else {
    		// hide unused tab
    		groupFirmwareUpdate.remove(panelUpgradeModule);
    	}
    }

    /**
     * Picks the active profile in the same way as updateBoardParams, with the same index rule.
     */
    public void applyBoardParams(BoardParams params) {
		BoardProfile profile = params.profiles[params.curProfile];
	}

    public void checkLatestVersionsWithoutWaiting() {
		try {
			// The flag is set before check is called, so every listener callback caused by this
			// check sees a background run.
			inBackground = true;
			VersionCheckerFactory.check(this, false);
		} catch(Exception e) {
			// Only exceptions thrown directly by check reach this dialog. The message key receives
			// e.toString() as its argument.
			JOptionPane.showMessageDialog(
				mainView.getFrame(), 
				resourceMap.getString("error.check_version", e.toString()),
				resourceMap.getString("messageDialog.error.title"),
				JOptionPane.ERROR_MESSAGE
			);
		}
	}

	@Override
	public void onEndCheck() {
		// Check callbacks may arrive off the event thread, so the button change is posted to it.
		// Any exception is ignored so that a failure here cannot break the checker.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					buttonCheckVersion.setEnabled(true);
				} catch(Exception e) {}
			}
		});
	}
	
	@Override
	public void onStartCheck() {
		// The check button stays disabled from onStartCheck until onEndCheck, which prevents the
		// user from starting a second check while one is running.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					buttonCheckVersion.setEnabled(false);
				} catch(Exception e) {}
			}
		});
	}
	
	@Override
	public void onLatestFirmwareVersion(final IVersion version) {
		latestVersionFirmware = version;
		// The label is always updated. The dialog needs a background check, this tab hidden, both
		// versions known and latest newer than current. A check started by the button, or one that
		// finishes while the user is on this tab, shows no popup.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				labelLatestVersion.setText(version.toString());
				
				if (
					inBackground &&
					!mainView.isPanelVisible(TabbedPanelFirmwareUpdate.this) && 
					latestVersionFirmware != null && 
					currentVersionFirmware != null && 
					latestVersionFirmware.compareTo(currentVersionFirmware) > 0
				) {
					// The ignored version is stored as a full-version integer. When none is stored
					// it is 0, so any positive full version passes the test below. For example,
					// with a stored 2650, a latest of 2650 shows nothing and 2660 shows the
					// dialog.
					int ignoredVersionFirmware = 0;
					if (Settings.get("ignored.firmware.version") != null) {
						ignoredVersionFirmware = Integer.parseInt(Settings.get("ignored.firmware.version"));
					}

					if (latestVersionFirmware.getFullVer().intValue() > ignoredVersionFirmware) {
						String[] options = {
							resourceMap.getString("info.ignore_version"),
							resourceMap.getString("info.go_to_upgrade"),
							resourceMap.getString("info.cancel")
						};

						// With DEFAULT_OPTION and custom options, the return value is the index of
						// the button pressed: 0 ignore, 1 go to upgrade, 2 cancel, or -1 when the
						// dialog is closed. YES_OPTION is 0 and NO_OPTION is 1, so the tests below
						// match the first two buttons.
						int option = JOptionPane.showOptionDialog(mainView.getFrame(), 
							resourceMap.getString("info.new_firmware_available", latestVersionFirmware.toString()), 
							resourceMap.getString("messageDialog.info.title"), 
							JOptionPane.DEFAULT_OPTION, 
							JOptionPane.INFORMATION_MESSAGE,
							null, options, options[0]
						);
						
						if(option == JOptionPane.YES_OPTION) {
							// Storing the full version suppresses this dialog for that version and
							// any lower one, until a newer version is reported.
							Settings.set("ignored.firmware.version", ""+latestVersionFirmware.getFullVer());
							Settings.save();
						} else if(option == JOptionPane.NO_OPTION) {
							// Go to upgrade only brings this tab to the front; the user still
							// chooses and starts the upgrade.
							mainView.setSelectedTab(TabbedPanelFirmwareUpdate.this);
						}
					}
				}
			}
		});
	}	

	@Override
	public void onVersionsLoaded(final ArrayList<IFirmwareInfo> firmwares) {

		// The start button is disabled and the details are cleared first. Selecting the first
		// entry below then fires SELECTED, and the item listener shows that entry and enables the
		// button again.
		buttonFirmwareUpgradeStart.setEnabled(false);
		textAreaVersionDetails.setText(null);

		// convert
		ArrayList<IReferenceItem> references = new ArrayList<IReferenceItem>();
		// Each firmware info is cast to IReferenceItem for the shared combo model. Items that do
		// not implement both interfaces would throw ClassCastException here.
		for(IFirmwareInfo firmware : firmwares) {
			references.add((IReferenceItem)firmware);
		}
		ComboBoxModelReferenceImpl model = new ComboBoxModelReferenceImpl(references);
		comboBoxVersionTitle.setModel(model);
		// An empty list leaves no selection, so the start button stays disabled and the details
		// pane stays empty.
		if(references.size() > 0) { 
			comboBoxVersionTitle.setSelectedItem(references.get(0));
		}
	}
	
	public void setFirmwareVersion(final IVersion version) {
		// The version is stored even when it is null, so onLatestFirmwareVersion stops comparing
		// versions once the board's version is cleared.
		currentVersionFirmware = version;
		if (version != null) {
			labelCurrentVersionValue.setText(version.toString());

			// This notice appears once for each latest version string. After it is shown the
			// string is saved, so the same latest version does not trigger it again on later
			// connections.
			if (
				latestVersionFirmware != null && 
				latestVersionFirmware.compareTo(version) > 0 && 
				!latestVersionFirmware.toString().equals(Settings.get("latest.version.firmware"))
			) {
				JOptionPane.showMessageDialog(mainView.getFrame(),
					resourceMap.getString("info.new_firmware_available", latestVersionFirmware.toString()),
					resourceMap.getString("messageDialog.info.title"),
					JOptionPane.INFORMATION_MESSAGE
				);
				Settings.set("latest.version.firmware", latestVersionFirmware.toString());
				Settings.save();
				// mainView.setSelectedTab brings this panel to the front after the notice.
				mainView.setSelectedTab(this);
			}

            // At most one automatic check per calendar day while connected. Today's date,
            // formatted as yyyy.MM.dd, is compared with the stored last-check date. A missing
            // value counts as an empty string and never matches, so a check runs.
            if (isConnected() && Settings.is("latest.versions.autocheck")) {
                String lastCheckedDate = "";
                if (Settings.get("last.version.check.date") != null) {
                    lastCheckedDate = Settings.get("last.version.check.date");
                }
                if (!DateUtil.format(new Date(), "yyyy.MM.dd").equals(lastCheckedDate)) {
                   checkLatestVersionsWithoutWaiting();
                }
            }
        } else {
			// With no version known, both labels show "-" and checking stays disabled until
			// setDeviceSN enables it again.
			labelCurrentVersionValue.setText("-");
			labelLatestVersion.setText("-");
			buttonCheckVersion.setEnabled(false);
		}
	}
	
	public IVersion getCurrentFirmwareVersion() {
		return currentVersionFirmware;
	}
	
	public void setDeviceSN() {
		// Nothing happens without board info, so the serial number field keeps its old text and
		// the check button keeps its state.
		if (BoardInfo.getBoardInfo() != null) {
			textFieldDeviceSN.setText(BoardInfo.getBoardInfo().getDeviceId());
			buttonCheckVersion.setEnabled(true);
		}
	}

	/**
	 * All four options are written as "true" or "false" and then saved together in a single
	 * Settings.save call.
	 */
	private void saveCheckParams() {
		Settings.set("latest.versions.autocheck", Boolean.toString(checkBoxCheckOnStartup.isSelected()));
		Settings.set("firmware_update.check_beta", Boolean.toString(jCheckBoxCheckBeta.isSelected()));
		Settings.set("firmware_update.experimental", Boolean.toString(jCheckBoxExperimental.isSelected()));
		Settings.set("firmware_update.compatible_only", Boolean.toString(jCheckBoxCompatibleOnly.isSelected()));
		Settings.save();
	}
	
	@Action
	public void latestVersionAutocheckChanged() {
		saveCheckParams();
	}

	@Action
	public void checkLatestVersions() {
		// The options are saved before the check, so the check starts after the current checkbox
		// states are stored.
		saveCheckParams();
		try {
			// A check started by the button always clears the background flag, so its results
			// update the labels and list but never open the ignore / go-to-upgrade dialog.
			inBackground = false;
			// The start button is disabled only when check returns true; it stays off until a
			// SELECTED event in the version combo box enables it again.
			if (VersionCheckerFactory.check(this, true)) {
				buttonFirmwareUpgradeStart.setEnabled(false);
			}
		} catch(Exception e) {
			JOptionPane.showMessageDialog(mainView.getFrame(), 
				resourceMap.getString("error.check_version", e.toString()),
				resourceMap.getString("messageDialog.error.title"),
				JOptionPane.ERROR_MESSAGE
			);
		}
	}
	
	@Action
	public void updateDeviceSN() {
		mainView.updateDeviceSN();
	}
	
	@Action
	public void upgradeFirmwareFromHexFile() {
		
		File firmwareHexFile = new File("test.hex");
		// Only non-blank field text leads to flashing; the else branch reports that no firmware
		// was given.
		if (textFieldFirmwareHexFile.getText() != null && textFieldFirmwareHexFile.getText().trim().length() != 0) {
			firmwareHexFile = new File(textFieldFirmwareHexFile.getText().trim());
			// The file must exist before any board info or port is looked up, so a wrong path
			// fails early and opens no upgrade dialog.
			if (!firmwareHexFile.exists()) {
				JOptionPane.showMessageDialog(
					mainView.getFrame(), 
					resourceMap.getString("error.firmware_file_does_not_exist"), 
					resourceMap.getString("messageDialog.firmware_error.title"), 
					JOptionPane.ERROR_MESSAGE
				);
				return;
			}
			
			BoardInfo boardInfo = BoardInfo.getBoardInfo();
			if(boardInfo == null) {
				boardInfo = new BoardInfo();
				switch(comboBoxBoardType.getSelectedIndex()) {
					case 0:
						boardInfo.boardVer = 30;
						break;
					case 1:
						boardInfo.boardVer = 30;
						boardInfo.connectionFlags = 1;
						break;
				}
			}
			
			// The port comes from the main view, given the board info just chosen. A null firmware
			// info in the next call tells upgrade to use the file.
			String comPort = mainView.getSelectedPortAndWarn(boardInfo);
			upgrade(firmwareHexFile, null, boardInfo, comPort);
		} else {
			JOptionPane.showMessageDialog(mainView.getFrame(), 
				resourceMap.getString("error.firmware_is_not_specified"), 
				resourceMap.getString("messageDialog.firmware_error.title"), 
				JOptionPane.ERROR_MESSAGE
			);	
			return;
		}
	}
		
	@Action
	public void selectFirmwareHexFile() {
		JFileChooser fileChooser = new JFileChooser();
 
		// The chooser opens in the last folder used. If none is stored, it opens the firmware
		// folder under the working directory, and a failure there is only logged.
		if (Settings.get("last_used_firmware_directory") != null) {
			String lastUsedFirmwareDirectory = Settings.get("last_used_firmware_directory");
			fileChooser.setCurrentDirectory(new File(lastUsedFirmwareDirectory));
		} else {
			try {
				fileChooser.setCurrentDirectory(new java.io.File(Settings.getWorkingDirectory() + File.separatorChar + "firmware"));
			} catch (Exception e) {
				logger.error(resourceMap.getString("error.firmware.cant_set_default_directory", e.toString()));
			}
		}

        // The filter shows both .hex and .bin files, although the field and label refer to hex.
        fileChooser.setFileFilter(new FileNameExtensionFilter(resourceMap.getString("messageDialog.firmware_hex_file.title"), "hex", "bin"));

		int result = fileChooser.showOpenDialog(mainView.getFrame());
		if (result == JFileChooser.APPROVE_OPTION) {
			// The chooser's current directory, which is the folder of the chosen file, is saved
			// for the next time either chooser in this panel opens.
			Settings.set("last_used_firmware_directory", fileChooser.getCurrentDirectory().getPath());
			Settings.save();
			
            File firmware = fileChooser.getSelectedFile();
            // setText already fires the document listener, which enables the flash button. The
            // queued call below enables it once more after that.
            textFieldFirmwareHexFile.setText(firmware.getAbsolutePath());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					buttonFirmwareHexFileFlash.setEnabled(true);
				}
			});
		}
	}
	
	@Action
	public void upgradeFirmwareVersion() {
		// -1 means no version is selected, which happens before any list has loaded or when the
		// list is empty.
		if (comboBoxVersionTitle.getSelectedIndex() != -1) {
			IFirmwareInfo frw = (IFirmwareInfo) comboBoxVersionTitle.getSelectedItem();

			BoardInfo boardInfo = BoardInfo.getBoardInfo();
			// A confirmation is asked when the board's shown firmware version is above the
			// selected one. For example, 2650 on the board and 2600 selected asks first. With no
			// board info, the question is skipped.
			if (boardInfo != null && BoardInfo.getBoardInfo().getFrwVerShow() > frw.getVersion()) {
				int result = JOptionPane.showConfirmDialog (
					null,
					resourceMap.getString("confirm.versionDowngrade.text"),
					resourceMap.getString("messageDialog.confirm.title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE
				);

				if(result == JOptionPane.NO_OPTION) {
					return;
				}
			}

			// Flashing starts only after the registration dialog succeeds. boardInfo may still be
			// null here and is passed on as it is.
			if (DialogRegistrationData.isSuccessfull(mainView.getFrame())) {
				upgrade(null, frw, boardInfo, mainView.getSelectedPort());
			}
		} else {
			JOptionPane.showMessageDialog(
				null,
				resourceMap.getString("error.select_firmware_version"),
				resourceMap.getString("messageDialog.error.title"),
				JOptionPane.WARNING_MESSAGE
			);
		}
	}
	
	@Action
	public void buttonDeviceSNCopy() {
		// Copies the serial number text exactly as shown to the system clipboard, with no
		// clipboard owner.
		StringSelection stringSelection = new StringSelection(textFieldDeviceSN.getText());
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents(stringSelection, null);
	}
	
	@Action(enabledProperty = "connected")
	public void moduleBrowseFile() {
		JFileChooser fileChooser = new JFileChooser();
 
		// Shares last_used_firmware_directory with the hex chooser, so both open in the folder
		// used most recently by either.
		if (Settings.get("last_used_firmware_directory") != null) {
			String lastUsedFirmwareDirectory = Settings.get("last_used_firmware_directory");
			fileChooser.setCurrentDirectory(new File(lastUsedFirmwareDirectory));
		} else {
			try {
				fileChooser.setCurrentDirectory(new java.io.File(Settings.getWorkingDirectory() + File.separatorChar + "firmware"));
			} catch (Exception e) {
				logger.error(resourceMap.getString("error.firmware.cant_set_default_directory", e.toString()));
			}
		}

        // Only .bin files are offered for modules.
        fileChooser.setFileFilter(new FileNameExtensionFilter(resourceMap.getString("messageDialog.firmware_bin_file.title"), "bin"));

		int result = fileChooser.showOpenDialog(mainView.getFrame());
		if (result == JFileChooser.APPROVE_OPTION) {
			Settings.set("last_used_firmware_directory", fileChooser.getCurrentDirectory().getPath());
			Settings.save();
			
            File firmware = fileChooser.getSelectedFile();
            textFieldModuleFirmwareFile.setText(firmware.getAbsolutePath());
		}
	}

	@Action(enabledProperty = "connected")
	public void moduleFlashFile() {
		
		if (textFieldModuleFirmwareFile.getText() != null && textFieldModuleFirmwareFile.getText().trim().length() != 0) {
			final File firmwareFile = new File(textFieldModuleFirmwareFile.getText().trim());
			if (!firmwareFile.exists()) {
				JOptionPane.showMessageDialog(mainView.getFrame(), 
					resourceMap.getString("error.firmware_file_does_not_exist"), 
					resourceMap.getString("messageDialog.firmware_error.title"), 
					JOptionPane.ERROR_MESSAGE
				);
				return;
			}

			// Before the list has been refreshed, the combo box still has its default model. The
			// cast then throws, is ignored, and deviceId stays 0, which is rejected below as "no
			// device selected".
			int deviceId = 0;
			try {
				deviceId = ((SpravComboBoxModel)comboBoxModuleUpgradeType.getModel()).getCurrentId();
			} catch(Exception e) {}

			if(deviceId <= 0) {
				JOptionPane.showMessageDialog(mainView.getFrame(), 
					resourceMap.getString("error.select_device_to_upgrade"), 
					resourceMap.getString("messageDialog.firmware_error.title"), 
					JOptionPane.ERROR_MESSAGE
				);
				return;
			}

			// ask to perform the update
			if(JOptionPane.showConfirmDialog(
				mainView.getFrame(),
				resourceMap.getString("confirm.flash_module"),
				resourceMap.getString("messageDialog.confirm.title"),
				JOptionPane.YES_NO_OPTION
			) == JOptionPane.YES_OPTION) {

				// perform firmware update
				final int device_id = deviceId;
				// Flashing runs on its own thread so the event thread stays responsive. There are
				// two phases, flash and restart, each with its own progress start and finish. A
				// failure in the first phase returns before any reset is sent.
				new Thread(new Runnable() {
					public void run() {

						try {
							// The whole file is read into memory before progress starts, so a read
							// error shows an error message without showing flashing progress.
							byte [] data = FileUtil.readBytes(firmwareFile);
							mainView.onProgressStart(resourceMap.getString("progress.flashing_firmware"), true);
							SerialCommandProcessor.flashModuleFirmware(data, device_id, CallaLinApp.mainView);
							ErrorInfo.updateStatus(resourceMap.getString("status.flashing_firmware_done"));
						} catch (Exception e) {
							mainView.showErrorMessage(e.getMessage());
							return;
						} finally {
							// finally ends the progress for this phase even when the flash fails
							// and the method returns.
							mainView.onProgressFinish(true);
						}
						
						
						// try to restart
						mainView.onProgressStart(resourceMap.getString("progress.restarting_board"), true);
						try {
							SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommandProcessor.CMD_RESET));
							SerialCommandProcessor.waitForReset(CallaLinApp.mainView);
						} catch (Exception e) {
							mainView.showErrorMessage(e.getMessage());
							return;
						} finally {
							mainView.onProgressFinish(true);
						}
					}
				}).start();
			}
			
		} else {
			JOptionPane.showMessageDialog(mainView.getFrame(), 
				resourceMap.getString("error.firmware_is_not_specified"), 
				resourceMap.getString("messageDialog.firmware_error.title"), 
				JOptionPane.ERROR_MESSAGE
			);	
			return;
		}
	}

	@Action(enabledProperty = "connected")
	public void buttonModuleListRefresh() {
		try {
			// A null list keeps the previous model. A non-empty list replaces the model and
			// selects its first entry, so moduleFlashFile gets a valid id without the user
			// choosing one.
			ArrayList<Sprav> list = SerialCommandProcessor.requestModuleList();
			if(list != null) {
				comboBoxModuleUpgradeType.setModel(new SpravComboBoxModel(list));
				if(list.size() > 0) {
					comboBoxModuleUpgradeType.setSelectedIndex(0);
				}
			}
		} catch(Exception e) {
			// Any error while requesting the list, including a serial error, is shown to the user
			// with e.toString().
			mainView.showErrorMessage(e.toString());
		}
	}
	
	/**
	 * Exactly one of firmwareHexFile and firmwareInfo is non-null, which picks the file source or
	 * the catalog version. The dialog is passed in three listener roles. It receives an unstarted
	 * thread that runs the upgrader, and dialog.start is what launches that thread.
	 */
	public void upgrade(File firmwareHexFile, IFirmwareInfo firmwareInfo, BoardInfo boardInfo, String portName) {
		DialogFirmwareUpgrade dialog = new DialogFirmwareUpgrade(mainView);
		FirmwareUpgraderImpl firmwareUpgrader = new FirmwareUpgraderImpl(
			mainView, boardInfo, firmwareInfo, portName, firmwareHexFile, dialog, dialog, dialog
		);
		dialog.start(new Thread(firmwareUpgrader));
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonCheckVersion;
    private javax.swing.JButton buttonFirmwareHexFileBrowse;
    private javax.swing.JButton buttonFirmwareHexFileFlash;
    private javax.swing.JButton buttonFirmwareUpgradeStart;
    private javax.swing.JButton buttonModuleFirmwareBrowse;
    private javax.swing.JButton buttonModuleFirmwareFlash;
    private javax.swing.JButton buttonReadDeviceSN;
    private javax.swing.JCheckBox checkBoxCheckOnStartup;
    private javax.swing.JComboBox comboBoxBoardType;
    /**
     * Gets a SpravComboBoxModel from buttonModuleListRefresh; moduleFlashFile reads the selected
     * module id from it.
     */
    private javax.swing.JComboBox comboBoxModuleUpgradeType;
    /**
     * Holds the IFirmwareInfo items that onVersionsLoaded installs through a
     * ComboBoxModelReferenceImpl.
     */
    private javax.swing.JComboBox comboBoxVersionTitle;
    /**
     * The outer inner-tab container. Its size is kept by the constructor, and updateBoardVerUI
     * adds or removes the module tab.
     */
    private javax.swing.JTabbedPane groupFirmwareUpdate;
    private javax.swing.JButton jButtonCopyDeviceSN;
    private javax.swing.JButton jButtonModuleRefresh;
    private javax.swing.JCheckBox jCheckBoxCheckBeta;
    private javax.swing.JCheckBox jCheckBoxCompatibleOnly;
    private javax.swing.JCheckBox jCheckBoxExperimental;
    private javax.swing.JLabel jLabel39;
    private javax.swing.JLabel labelCurrentVersion2;
    private javax.swing.JLabel labelCurrentVersionValue;
    private javax.swing.JLabel labelDeviceSN;
    private javax.swing.JLabel labelFirmwareUpgradeHex;
    private javax.swing.JLabel labelFirmwareUpgradeHex1;
    private javax.swing.JLabel labelLatestVersion;
    private javax.swing.JLabel labelLatestVersion2;
    private javax.swing.JLabel labelModuleFirmwareFile;
    private javax.swing.JLabel labelUpgradeModule;
    private javax.swing.JLabel labelUpgradeToVersion;
    private javax.swing.JPanel panelFirmwareUpgradeAutomatic;
    private javax.swing.JPanel panelFirmwareUpgradeLog;
    private javax.swing.JPanel panelFirmwareUpgradeManual;
    private javax.swing.JPanel panelFirmwareUpgradeOptions;
    private javax.swing.JPanel panelUpgradeFromFile;
    private javax.swing.JPanel panelUpgradeModule;
    private javax.swing.JScrollPane scrollPaneVersionDetails;
    private javax.swing.JTextPane textAreaVersionDetails;
    private javax.swing.JTextField textFieldDeviceSN;
    /**
     * Its text decides whether the flash button is enabled, through the document listener set up
     * in the constructor.
     */
    private javax.swing.JTextField textFieldFirmwareHexFile;
    private javax.swing.JTextField textFieldModuleFirmwareFile;
    // End of variables declaration//GEN-END:variables
}
