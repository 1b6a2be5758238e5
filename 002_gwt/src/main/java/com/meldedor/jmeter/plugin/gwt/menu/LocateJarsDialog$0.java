package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;
import java.io.FilenameFilter;

final class LocateJarsDialog$0
    implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }

    private static final String suffix;

    /** Reverses the XOR applied to the stored string, using a repeating five-value key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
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
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        suffix = decode("");
    }
}
