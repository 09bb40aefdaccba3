package sbgc.utils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdesktop.application.ResourceMap;

import callalin.CallaLinApp;

/**
 * Supports JFileChooser class for working with files.
 * user pop up "save" interface to choose file or files to save
 * auto add extension based on selected extension
 */
public class BGCJFileSaver extends BGCJFileChooser {
    /**
     * Static and reassigned by every constructor from the main view, which must exist before a
     * saver is built.
     */
    private static ResourceMap resourceMap = null;
    String fileExt = null;
    
    public BGCJFileSaver(Component parent, String fileExt, String fileDesc, String settingsName) {
        super(parent, fileExt, fileDesc, settingsName);
        this.fileExt = fileExt;
    	resourceMap = CallaLinApp.mainView.getResourceMap();
    }
    
    /**
     * A non-empty filePath is preselected in the dialog. The folder is stored even if the
     * overwrite prompt is later declined.
     */
    public String getFilePath(String filePath, boolean promptOverwrite) {
        if(filePath != null && filePath.length() > 0) setSelectedFile(new File(filePath));
        // Show dialog to choose file
        if(showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
        // Store folder path
        Settings.set(SETTINGS_NAME, getCurrentDirectory().getPath());
        Settings.save();
        // Get selected file
        File f = getSelectedFile();
        // The extension check is case-sensitive: "log.CSV" with fileExt "csv" becomes
        // "log.CSV.csv".
        filePath = f.getAbsolutePath();
        // Check if it has proper extension
        if(!filePath.endsWith("." + fileExt)) {
            // Add extension
            filePath += "." + fileExt;
            // Rebuilt so the exists() check below tests the same name that is returned.
            f = new File(filePath);
        }
        
        // Prompt for overwrite if file already exists
        Object[] options = {
        		resourceMap.getString("option.replace_file"), 
        		resourceMap.getString("option.cancel")
        };			    	        

        		// showOptionDialog returns the chosen option's index. "Replace" is index 0, equal
        		// to OK_OPTION, while cancel (1) or closing the dialog (-1) yields null. Cancel is
        		// the default button. Without a prompt the path is returned as is.
        		int overwrite = JOptionPane.OK_OPTION;
        if(promptOverwrite && f.exists()) {
            overwrite = JOptionPane.showOptionDialog(parent, 
            		resourceMap.getString("confirm.replace_file"), 
            		resourceMap.getString("messageDialog.confirm.title"), 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]);	       
        }
        
        return overwrite == JOptionPane.OK_OPTION? filePath: null;
    }
        
}
