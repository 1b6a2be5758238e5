/*
 * Accepts any name that ends with a suffix fixed at class load, without checking whether the entry
 * is a file or a directory, so callers must check the type themselves.
 */
package com.meldedor.jmeter.plugin.gwt.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter file names matching a certain name suffix.
 * 
 */
class NameSuffixFilter implements FilenameFilter {

    private static final String suffix;

    static {
        // Encoded suffix, decoded once when the class is loaded.
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 72;
                    break;
            }
            // Each character is XORed with the mask for its index, so indexes 0, 5 and 10 share
            // one mask, 1, 6 and 11 share the next, and so on.
            chars[j] = (char) (chars[j] ^ mask);
        }
        suffix = new String(chars).intern();
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }

}
