package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class LocateJarsDialog$3
    extends FileFilter {

	@Override
	public String getDescription() {
		return LocateJarsDialog$3.description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory();
	}

	final LocateJarsDialog owner;

	LocateJarsDialog$3(LocateJarsDialog owner) {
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
