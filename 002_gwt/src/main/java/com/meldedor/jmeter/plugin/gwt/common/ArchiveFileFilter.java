/*
 * Accepts a directory entry only when it is a regular file and its name ends with a fixed suffix.
 * A static initializer builds that suffix once, at class load, by XORing each character with a
 * mask chosen by its index modulo five. ReportIssueCommand passes this filter to File.listFiles to
 * pick the archives it describes.
 */
package com.meldedor.jmeter.plugin.gwt.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter regular files whose names match a certain name suffix.
 * 
 */
class ArchiveFileFilter implements FilenameFilter {

    private static final String suffix;

    static {
        // Encoded suffix, decoded once when the class is loaded.
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 3;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[j] = (char) (chars[j] ^ mask);
        }
        suffix = new String(chars).intern();
    }

    @Override
    public boolean accept(File dir, String name) {
        // Directories whose names end with the suffix are rejected by the isFile test.
        return new File(dir, name).isFile() && name.endsWith(suffix);
    }

}
