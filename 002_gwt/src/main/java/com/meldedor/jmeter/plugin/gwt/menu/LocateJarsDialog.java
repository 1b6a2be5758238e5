/*
 * Dialog class holding helpers for locating jars: a filename filter that accepts names ending in a
 * stored suffix, a file-chooser filter that shows directories only, and a read-only table model
 * for listing jars. Each filter turns its stored string into its text once, in a static
 * initializer, by XOR with a key that repeats every five characters.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JDialog;
import javax.swing.filechooser.FileFilter;

import org.apache.jmeter.gui.util.PowerTableModel;

public class LocateJarsDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Public, static and mutable, so one value is shared by every dialog and every thread.
     */
    public static boolean flowGuard;

    /**
     * Accepts by name alone; the directory argument is ignored, so the same suffix test holds in
     * any folder.
     */
    static final class JarNameFilter
        implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(suffix);
        }

        /**
         * Assigned once by the static initializer below, so every filter instance shares the same
         * suffix.
         */
        private static final String suffix;

        /** Reverses the XOR applied to the stored string, using a repeating five-value key. */
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                // The key is chosen by position, index % 5, so characters 0 and 5 use the same key
                // and, for example, index 7 uses the case 2 key.
                switch (index % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 44;
                        break;
                    default:
                        key = 76;
                        break;
                }
                // XOR is its own inverse, so the same key turns a stored character back; the
                // result is interned so equal decoded strings share one instance.
                chars[index] = (char) (chars[index] ^ key);
            }
            return new String(chars).intern();
        }

        static {
            suffix = decode("");
        }
    }

    static class DirectoryFilter
        extends FileFilter {

        @Override
        public String getDescription() {
            return DirectoryFilter.description;
        }

        @Override
        public boolean accept(File f) {
            // Only directories pass, so the chooser lists folders and hides plain files.
            return f.isDirectory();
        }

        final LocateJarsDialog owner;

        DirectoryFilter(LocateJarsDialog owner) {
            this.owner = owner;
        }

        /** Reverses the XOR applied to the stored string, using a repeating five-value key. */
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 45;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 37;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            return new String(chars).intern();
        }

        static {
            description = decode("");
        }

        private static final String description;
    }

    static class JarTableModel extends PowerTableModel {

        final LocateJarsDialog owner;

        private static final long serialVersionUID = 4869920650682530007L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        JarTableModel(LocateJarsDialog owner, String[] columnNames, Class<?>[] columnClasses) {
            super(columnNames, columnClasses);
            this.owner = owner;
        }

    }
}
