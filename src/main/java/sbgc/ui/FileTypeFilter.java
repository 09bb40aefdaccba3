/*
 * Accepts directories, so the chooser can still navigate, and files whose name ends with the
 * extension, matched without regard to case.
 */
package sbgc.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that lists directories and files with one extension.
 */
public class FileTypeFilter extends FileFilter {
    private final String extension;
    private final String description;

    public FileTypeFilter(String extension, String description) {
        // The leading dot keeps "xml" from matching a name like "fooxml".
        this.extension = "." + extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
