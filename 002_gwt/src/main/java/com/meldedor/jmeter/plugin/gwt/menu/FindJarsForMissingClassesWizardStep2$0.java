package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;
import java.io.FilenameFilter;

final class FindJarsForMissingClassesWizardStep2$0 implements FilenameFilter {

    private static final String strings = decode("");

    @Override
    public boolean accept(File directory, String fileName) {
        return fileName.endsWith(strings);
    }

    // reverses the XOR masking of the string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
    
}
