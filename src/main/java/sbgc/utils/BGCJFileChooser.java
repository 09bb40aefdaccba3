package sbgc.utils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import sbgc.ui.FileTypeFilter;

/**
 * Supports JFileChooser class for working with files.
 */
public abstract class BGCJFileChooser extends JFileChooser {
    protected Component parent = null;
    protected String SETTINGS_NAME;
    
    
    /**
     * settingsName is the Settings key for the last used directory; it is read here and written
     * back by subclasses after approval. A null approveButtonText keeps the default label. With
     * the "All Files" filter off, only fileExt files are listed.
     */
    protected BGCJFileChooser(Component parent, String fileExt, String fileDesc, String settingsName, String approveButtonText) {
        super();
        this.parent = parent;
        SETTINGS_NAME = settingsName;
        // Load last directory
        String lastDir = Settings.get(SETTINGS_NAME);
        if(lastDir != null) {
            setCurrentDirectory(new File(lastDir));
        }
        // Set button title
        if(approveButtonText != null) {
            setApproveButtonText(approveButtonText);
        }
        // Restrict to one selection
        setMultiSelectionEnabled(false);
        // Disable "All Files" file type
        setAcceptAllFileFilterUsed(false);
        // Filter only specific extension
        setFileFilter(new FileTypeFilter(fileExt, fileDesc));
    }

    protected BGCJFileChooser(Component parent, String fileExt, String fileDesc, String settingsName) {
        this(parent, fileExt, fileDesc, settingsName, null);
    }
}
