/*
 * Accepts directories and files whose names end with FILE_SUFFIX, so a single listFiles call in
 * addFilesToZip returns both subdirectories to recurse into and files to pack.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;
import java.io.FileFilter;

class JarFileFilter implements FileFilter {

	JarFileFilter(CreateRpcJarWizardStep1 createRpcJarWizardStep1) {
	}

	@Override
	public boolean accept(File pathname) {
		// Directories pass whatever their name so the recursion reaches nested files; the suffix
		// test is case-sensitive.
		return pathname.isDirectory() || pathname.getName().endsWith(FILE_SUFFIX);
	}
    
    private static final String FILE_SUFFIX;

    // The suffix is stored XOR-masked and unmasked when the class is loaded
    static {
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            // Masks cycle over five positions: 89, 51, 73, 45, 72.
            switch (pos % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        FILE_SUFFIX = new String(chars).intern();
    }
}
