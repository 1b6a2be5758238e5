/*
 * Keeps directories and files whose names end with a fixed suffix, so a file chooser can still be
 * navigated while it lists only matching files.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories and files ending with the configured suffix.
 */
class SuffixFileFilter implements FileFilter {

	private static final String suffix = decode("");

	final CreateRpcJarWizardStep1 owner;

	SuffixFileFilter(CreateRpcJarWizardStep1 owner) {
		this.owner = owner;
	}

	// Decodes the XOR-masked string constant
	private static String decode(String encoded) {
		// Each character is XORed with a key picked by its index modulo 5, so the keys repeat
		// every five characters: index 7 uses the same key as index 2.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 118;
				break;
			case 1:
				mask = 86;
				break;
			case 2:
				mask = 41;
				break;
			case 3:
				mask = 55;
				break;
			default:
				mask = 78;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public boolean accept(File pathname) {
		// Directories are accepted whatever their name, so the user can browse into them.
		if (pathname.isDirectory()) {
			return true;
		}
		return pathname.getName().endsWith(suffix);
	}

}
