/*
 * Shows a modal Swing dialog that tracks a firmware upgrade running on a separate worker thread.
 * The caller hands that thread to start(), which launches it and then blocks in setVisible until
 * the dialog is disposed. The worker reports back through the log, progress, status and end
 * callbacks, and each one moves its UI change onto the event dispatch thread with invokeLater. The
 * alive flag and this object's monitor are shared with the worker side: onFirmwareUpgradeEnd and
 * buttonClose both call notifyAll, and buttonClose also interrupts the thread. When the upgrade
 * ends, the Cancel button becomes a Close button and a message box reports either the failure or
 * success, offering a newer GUI download when one is advertised.
 */
package callalin;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import sbgc.common.IFirmwareInfo;
import sbgc.service.upgrade.IFirmwareUpgradeListener;
import sbgc.service.upgrade.IStatusListener;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.VersionFactory;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;

/**
 * Implementing the three listener interfaces lets a single instance act as the log sink, the
 * upgrade listener and the status listener at once.
 */
public class DialogFirmwareUpgrade extends JDialog implements ILogListener, IFirmwareUpgradeListener, IStatusListener {

	protected static final Log logger = new Log(Logger.getLogger(DialogFirmwareUpgrade.class.getName()));
	
	private CallaLinView parent = null;
	/**
	 * Stays false until setCanClose(true), and the window close box does nothing while it is
	 * false.
	 */
	private boolean canClose = false;
	/**
	 * Static and reassigned by every constructor; the deferred runnables read it to look up
	 * localized strings.
	 */
	private static ResourceMap resourceMap = null;
	/**
	 * Kept so buttonClose can interrupt the running upgrade.
	 */
	Thread executer = null;
	/**
	 * True from start until the end-of-upgrade UI update or a user close; isAlive returns it.
	 */
	boolean alive;
	
	public DialogFirmwareUpgrade(CallaLinView parent){
		// Modal, with the parent view's frame as owner.
		super(parent.getFrame(),true);
		this.parent= parent;
		// Must be loaded before any callback arrives, because setCanClose and the end handler look
		// up strings in it.
		DialogFirmwareUpgrade.resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(DialogFirmwareUpgrade.class);
		
		initComponents();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Because initComponents sets DO_NOTHING_ON_CLOSE, closing the window before the
				// upgrade finishes is simply ignored.
				if(canClose) buttonClose();
			}
		});
		
		// The dialog opens in its compact form; showDetails later adds or removes 300 pixels of
		// height for this panel.
		panelScrollPane.setVisible(false);
		pack();					
	}

	public void start(Thread executer) {
		// Set before the thread starts, so the worker sees true from its first isAlive check.
		alive = true;
		this.executer = executer;
		// The thread must start before setVisible, because showing a modal dialog blocks this
		// caller until dispose.
		executer.start();
        setLocationRelativeTo(parent.getFrame());
        setVisible(true);
	}

	@Override
	public void trace(final String message) {
		// Writes to the log immediately on the calling thread, while the text area update, with
		// its trailing newline, waits for the event thread.
		logger.trace(message);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textAreaDetails.append(message);
		        textAreaDetails.append("\n");
			}
		});
	}

	@Override
	public void append(final String part) {
		// Unlike trace, adds no newline, so successive parts build up a single line in the details
		// area.
		logger.trace(part);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textAreaDetails.append(part);
			}
		});
	}
	
	@Override
	public void debug(String message) {
		// Every log level is routed through trace, so the details area does not distinguish
		// severities.
		trace(message);
	}

	@Override
	public void info(String message) {
		trace(message);
	}

	@Override
	public void warn(String message) {
		trace(message);
	}

	@Override
	public void error(String message) {
		trace(message);
	}

	@Override
	public void onProgressStart(String action, boolean modal) {
	}

	@Override
	public boolean onProgressChange(final int val) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// val is a percentage scaled onto the bar maximum of 1000; for example 37 gives
				// 1000*37/100 = 370. Multiplying before dividing keeps the integer result exact.
				progressBarFirmwareUpgrade.setValue(progressBarFirmwareUpgrade.getMaximum() * val / 100);
			}
		});
		return true;
	}

	@Override
	public void onProgressFinish(boolean isSuccess) {
	}

	public void setCanClose(boolean b) {
		// The flag changes at once, but the button and label updates run later on the event
		// thread.
		this.canClose = b;
		if(b){
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					buttonCancel.setEnabled(true);
					// Turns the Cancel button into a Close button and shows the finished label.
					buttonCancel.setText(resourceMap.getString("buttonCancel.close.text"));
					labelFirmwareUpgrade.setText(resourceMap.getString("labelFirmwareUpgrade.finished.text"));
				}
			});
		}else{
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					buttonCancel.setEnabled(false);					
				}
			});
			
		}
	}

	@Override
	public synchronized void onFirmwareUpgradeEnd(final Throwable e, final IFirmwareInfo firmwareInfo) {
		// The method is synchronized because notifyAll requires holding this object's monitor; it
		// wakes any thread waiting on the dialog before the UI is updated.
		notifyAll();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				onFirmwareUpgradeEndUpdateUI(e, firmwareInfo);
			}
		});		
	}
	
	private void onFirmwareUpgradeEndUpdateUI(Throwable e, IFirmwareInfo firmwareInfo) {
		// Runs on the event thread. It enables closing first, so that on failure the user can
		// still dismiss the dialog after reading the details.
		setCanClose(true);
		alive = false;
		if(e != null){
			// A throwable without a message would give an empty error line, so its stack trace is
			// logged instead.
			if(e.getMessage() == null) logger.stackTrace(e);
			error(resourceMap.getString("error.upgrading_firmware", e.getMessage()));
			
			JOptionPane.showMessageDialog(
					null, 
					resourceMap.getString("error.failed_to_upload", e.getMessage()), 
					resourceMap.getString("error.title"), 
					JOptionPane.ERROR_MESSAGE);
		}else{
			// On success the progress dialog is disposed before the result message is shown,
			// whereas on failure it stays open behind the error box.
			dispose();
			
			// A GUI download is offered only when the reported GUI version is newer than the
			// running application's comparable version and a non-empty URL is present.
			if(firmwareInfo != null && firmwareInfo.getGUIVersion() > CallaLinApp.version.getComparableVersion() && firmwareInfo.getGUIUrl() != null && firmwareInfo.getGUIUrl().length() > 0){
				// Inform that new GUI version is available
				IVersion gui_ver = VersionFactory.getVersion(firmwareInfo.getGUIVersion());
				if(JOptionPane.showConfirmDialog(
						null, 
						resourceMap.getString("messageDialog.firmware_uploaded_gui_download.text", gui_ver.toString()), 
						resourceMap.getString("messageDialog.info.title"), 
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
					logger.info("Redirecting to GUI url: " + firmwareInfo.getGUIUrl());
					// The URL is opened only after the user answers Yes.
					CallaLinView.browseURI(firmwareInfo.getGUIUrl());
				}
			} else {
				JOptionPane.showMessageDialog(
						null, 
						resourceMap.getString("messageDialog.firmware_uploaded.text"), 
						resourceMap.getString("messageDialog.info.title"), 
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	@Action
	public void showDetails() {
		// Panel visibility follows the toggle state. The height changes by 300 pixels, the dialog
		// is resizable only while details are shown, and it is recentred on the parent frame.
		panelScrollPane.setVisible(toggleButtonDetails.isSelected());
		if(!panelScrollPane.isVisible())
		{
			setSize( new Dimension((int)getSize().getWidth(), (int)(getSize().getHeight()-300)));
			setResizable(false);
			setLocationRelativeTo(parent.getFrame());
		}
		else{
			setSize( new Dimension((int)getSize().getWidth(), (int)(getSize().getHeight()+300)));
			setResizable(true);
			setLocationRelativeTo(parent.getFrame());
		}
	}

	@Override
	public void onStatusChange(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Each status is shown in the label and also kept as a line in the details
				// history.
				labelFirmwareUpgrade.setText(status);
		        textAreaDetails.append(status+"\n");
			}
		});		
	}
		
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelTitleAndProgress = new javax.swing.JPanel();
        labelFirmwareUpgrade = new javax.swing.JLabel();
        progressBarFirmwareUpgrade = new javax.swing.JProgressBar();
        panelButtons = new javax.swing.JPanel();
        buttonCancel = new javax.swing.JButton();
        panelDetail = new javax.swing.JPanel();
        panelButtonDetail = new javax.swing.JPanel();
        toggleButtonDetails = new javax.swing.JToggleButton();
        panelScrollPane = new javax.swing.JPanel();
        scrollPaneDetails = new javax.swing.JScrollPane();
        textAreaDetails = new javax.swing.JTextArea();

        // Closing is handled by the window listener in the constructor, which checks canClose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(DialogFirmwareUpgrade.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setMinimumSize(new java.awt.Dimension(800, 180));
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new java.awt.BorderLayout(5, 5));

        panelTitleAndProgress.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panelTitleAndProgress.setName("panelTitleAndProgress"); // NOI18N
        panelTitleAndProgress.setLayout(new java.awt.BorderLayout(5, 5));

        labelFirmwareUpgrade.setText(resourceMap.getString("labelFirmwareUpgrade.text")); // NOI18N
        labelFirmwareUpgrade.setName("labelFirmwareUpgrade"); // NOI18N
        panelTitleAndProgress.add(labelFirmwareUpgrade, java.awt.BorderLayout.NORTH);

        // onProgressChange maps 0–100 onto this range, so the bar advances in steps of 10.
        progressBarFirmwareUpgrade.setMaximum(1000);
        progressBarFirmwareUpgrade.setName("progressBarFirmwareUpgrade"); // NOI18N
        panelTitleAndProgress.add(progressBarFirmwareUpgrade, java.awt.BorderLayout.SOUTH);

        getContentPane().add(panelTitleAndProgress, java.awt.BorderLayout.NORTH);

        panelButtons.setName("panelButtons"); // NOI18N
        panelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(DialogFirmwareUpgrade.class, this);
        // The Cancel button is bound to the buttonClose action; setCanClose(true) later replaces
        // its text with the close text.
        buttonCancel.setAction(actionMap.get("buttonClose")); // NOI18N
        buttonCancel.setText(resourceMap.getString("buttonCancel.text")); // NOI18N
        buttonCancel.setName("buttonCancel"); // NOI18N
        panelButtons.add(buttonCancel);

        getContentPane().add(panelButtons, java.awt.BorderLayout.SOUTH);

        panelDetail.setName("panelDetail"); // NOI18N
        panelDetail.setRequestFocusEnabled(false);
        panelDetail.setLayout(new java.awt.BorderLayout());

        panelButtonDetail.setName("panelButtonDetail"); // NOI18N
        panelButtonDetail.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // Bound to the showDetails action, which reads the toggle's selected state.
        toggleButtonDetails.setAction(actionMap.get("showDetails")); // NOI18N
        toggleButtonDetails.setText(resourceMap.getString("toggleButtonDetails.text")); // NOI18N
        toggleButtonDetails.setName("toggleButtonDetails"); // NOI18N
        panelButtonDetail.add(toggleButtonDetails);

        panelDetail.add(panelButtonDetail, java.awt.BorderLayout.NORTH);

        panelScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panelScrollPane.setName("panelScrollPane"); // NOI18N
        panelScrollPane.setLayout(new java.awt.BorderLayout());

        scrollPaneDetails.setMinimumSize(null);
        scrollPaneDetails.setName("scrollPaneDetails"); // NOI18N

        textAreaDetails.setBackground(resourceMap.getColor("textAreaDetails.background")); // NOI18N
        textAreaDetails.setColumns(20);
        textAreaDetails.setForeground(resourceMap.getColor("textAreaDetails.foreground")); // NOI18N
        textAreaDetails.setRows(5);
        textAreaDetails.setMinimumSize(null);
        textAreaDetails.setName("textAreaDetails"); // NOI18N
        textAreaDetails.setPreferredSize(null);
        scrollPaneDetails.setViewportView(textAreaDetails);

        panelScrollPane.add(scrollPaneDetails, java.awt.BorderLayout.CENTER);

        panelDetail.add(panelScrollPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(panelDetail, java.awt.BorderLayout.CENTER);

        pack();

        // Centres the dialog on the screen; start later recentres it on the parent frame.
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension dialogSize = getSize();
        setLocation((screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);
    }// </editor-fold>//GEN-END:initComponents

    
    @Action
    public synchronized void buttonClose() {
        error("Cancelled by user!");
        alive = false;
    	if(executer != null) executer.interrupt();
		notifyAll();
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonCancel;
    private javax.swing.JLabel labelFirmwareUpgrade;
    private javax.swing.JPanel panelButtonDetail;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelDetail;
    private javax.swing.JPanel panelScrollPane;
    private javax.swing.JPanel panelTitleAndProgress;
    private javax.swing.JProgressBar progressBarFirmwareUpgrade;
    private javax.swing.JScrollPane scrollPaneDetails;
    private javax.swing.JTextArea textAreaDetails;
    private javax.swing.JToggleButton toggleButtonDetails;
    // End of variables declaration//GEN-END:variables

	@Override
	public boolean isAlive() {
		// Exposes the alive flag through the listener interface.
		return alive;
	}

	@Override
	public void onFlashStart() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Disables cancelling once flashing starts; the button is enabled again only by
				// setCanClose(true).
				buttonCancel.setEnabled(false);
			}
		});
	}
    
    
}
