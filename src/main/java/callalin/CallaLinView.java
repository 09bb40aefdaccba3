package callalin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.common.IProfileTemplate;
import sbgc.service.upgrade.IProgressListener;
import sbgc.ui.IProfileTemplatesListener;
import sbgc.utils.Log;

/**
 * The application's main frame: the port selector, the tabs and the status bar.
 */
public class CallaLinView extends FrameView implements IProgressListener, IProfileTemplatesListener {
    private static final Log logger = new Log(Logger.getLogger(CallaLinView.class.getName()));

    /** The NimROD theme files shipped in /callalin/resources/. */
    static final String[] THEMES = { "Classic", "Dark" };

    private final ResourceMap resourceMap;

    private JTabbedPane tabbedPane;
    private JComboBox<String> comboPort;
    private JButton buttonConnect;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JButton buttonCancelProgress;
    private JMenu menuTheme;

    private volatile boolean inProgress;
    private volatile boolean progressCancelled;

    public CallaLinView(SingleFrameApplication app) {
        super(app);
        resourceMap = getResourceMap();
        initComponents();
    }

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
        comboPort.setPreferredSize(new Dimension(220, comboPort.getPreferredSize().height));
        portPanel.add(comboPort);
        buttonConnect = new JButton(resourceMap.getString("buttonConnect.text"));
        buttonConnect.setName("buttonConnect");
        portPanel.add(buttonConnect);
        mainPanel.add(portPanel, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane();
        tabbedPane.setName("tabbedPane");
        tabbedPane.setPreferredSize(new Dimension(1000, 640));
        mainPanel.add(tabbedPane, BorderLayout.CENTER);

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
        buttonCancelProgress.addActionListener(e -> progressCancelled = true);
        progressPanel.add(buttonCancelProgress);
        statusPanel.add(progressPanel, BorderLayout.EAST);
        mainPanel.add(statusPanel, BorderLayout.SOUTH);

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
        menuFile.add(exitMenuItem);
        menuBar.add(menuFile);

        JMenu menuView = new JMenu(resourceMap.getString("menuView.text"));
        menuView.setName("menuView");
        menuTheme = new JMenu(resourceMap.getString("menuTheme.text"));
        menuTheme.setName("menuTheme");
        for (String name : THEMES) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
            item.setName("menuTheme" + name);
            item.addActionListener(e -> CallaLinApp.setTheme(name, true));
            menuTheme.add(item);
        }
        menuView.add(menuTheme);
        menuBar.add(menuView);
        return menuBar;
    }

    /** Called once the main frame is shown. */
    public void onAfterShow() {
        updateThemeMenu();
        onProfileTemplatesChange(CallaLinApp.getProfileTemplates());
    }

    /** Re-applies the current look and feel to the open windows, after a theme change. */
    public void applyTheme() {
        SwingUtilities.updateComponentTreeUI(getFrame());
        updateThemeMenu();
    }

    private void updateThemeMenu() {
        for (int i = 0; i < menuTheme.getItemCount(); i++) {
            JMenuItem item = menuTheme.getItem(i);
            item.setSelected(item.getText().equals(CallaLinApp.getTheme()));
        }
    }

    @Override
    public void onProfileTemplatesChange(LinkedHashSet<IProfileTemplate> templates) {
    }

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
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    public void showErrorMessage(String text) {
        showErrorMessage(text, resourceMap.getString("messageDialog.error.title"));
    }

    public void showErrorMessage(String text, String title) {
        logger.error(text);
        runOnEdt(() -> JOptionPane.showMessageDialog(getFrame(), text, title, JOptionPane.ERROR_MESSAGE));
    }

    public void showInfoMessage(String text) {
        runOnEdt(() -> JOptionPane.showMessageDialog(getFrame(), text,
                resourceMap.getString("messageDialog.info.title"), JOptionPane.INFORMATION_MESSAGE));
    }

    public boolean showConfirmDialog(String text) {
        final boolean[] res = new boolean[1];
        runOnEdt(() -> res[0] = JOptionPane.showConfirmDialog(getFrame(), text,
                resourceMap.getString("messageDialog.confirm.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
        return res[0];
    }

    @Override
    public void onProgressStart(String title, boolean cancelable) {
        inProgress = true;
        progressCancelled = false;
        SwingUtilities.invokeLater(() -> {
            if (title != null) statusLabel.setText(title);
            progressBar.setValue(0);
            progressBar.setVisible(true);
            buttonCancelProgress.setVisible(cancelable);
        });
    }

    @Override
    public boolean onProgressChange(int percent) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
        return !progressCancelled;
    }

    @Override
    public void onProgressFinish(boolean success) {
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
