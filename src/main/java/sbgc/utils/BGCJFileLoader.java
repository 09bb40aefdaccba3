package sbgc.utils;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * Supports JFileChooser class for working with files.
 * user up "load" interface to choose file
 * choosed file are based on selected extension
 */
public class BGCJFileLoader extends BGCJFileChooser {
    public BGCJFileLoader(Component parent, String fileExt, String fileDesc, String settingsName) {
        super(parent, fileExt, fileDesc, settingsName);
    }

    public BGCJFileLoader(Component parent, String fileExt, String fileDesc, String settingsName, String approveButtonText) {
        super(parent, fileExt, fileDesc, settingsName, approveButtonText);
    }

    /**
     * Returns null when the dialog is cancelled or closed. The folder is stored only after
     * approval, so the next chooser with the same key opens there.
     */
    public String getFilePath(String filePath) {
        // Show dialog to choose a file
        if(showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        // Store folder path
        Settings.set(SETTINGS_NAME, getCurrentDirectory().getPath());
        Settings.save();
        // Return full path
        return getSelectedFile().getAbsolutePath();
    }
    
    /**
     * Each call builds a fresh chooser, so the dialog always starts in the directory last stored
     * under settingsName.
     */
    public static String getFilePath(Component parent, String fileExt, String fileDesc, String settingsName) {
        return new BGCJFileLoader(parent, fileExt, fileDesc, settingsName).getFilePath(null);
    }

    public static String getFilePath(Component parent, String fileExt, String fileDesc, String settingsName, String approveButtonText) {
        return new BGCJFileLoader(parent, fileExt, fileDesc, settingsName, approveButtonText).getFilePath(null);
    }

}
