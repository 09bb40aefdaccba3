/*
 * Wraps a stored file path as an IProfileTemplate. The menu title is the path's last element,
 * taken with File.getName. Equality and hashing use only the path, so templates built from the
 * same path match in collections.
 */
package sbgc.common;

import java.io.File;

/**
 * Builds profile templates from their stored file paths. Two templates are equal when their
 * paths are.
 */
public class ProfileTemplateFactory {
    public static IProfileTemplate get(String path) {
        return new FileTemplate(path);
    }

    private static class FileTemplate implements IProfileTemplate {
        private final String path;

        FileTemplate(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getTitle() {
            return new File(path).getName();
        }

        @Override
        public boolean equals(Object o) {
            // Compares with any IProfileTemplate implementation through its getPath.
            return o instanceof IProfileTemplate && path.equals(((IProfileTemplate) o).getPath());
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }
}
