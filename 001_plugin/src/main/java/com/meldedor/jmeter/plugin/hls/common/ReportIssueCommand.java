/*
 * Adds a Help-menu command that collects diagnostics into a zip archive. On each click, doAction
 * creates a UUID-named working directory, copies chosen files from the JMeter bin directory into
 * it, and writes a text system report: memory, CPU count, LM info, file listings with sizes, dates
 * and zip contents, then system and JMeter properties. It then zips that directory into an archive
 * named from the same UUID, deletes the directory and shows the archive path. All helpers read a
 * shared static string table, built once when the class loads, and a static mode value that
 * decides whether loops continue or stop early.
 */
package com.meldedor.jmeter.plugin.hls.common;

import com.meldedor.jmeter.plugin.hls.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.hls.sampler.LM;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help menu command that bundles files from the JMeter installation and a
 * system report into a zip archive.
 */
public class ReportIssueCommand extends AbstractAction implements MenuCreator {
    
    private static final Logger logger = LoggerFactory.getLogger(ReportIssueCommand.class);

    /**
     * Filled in the second static block, which must run after the string table is built because it
     * reads strings[9].
     */
    private static final Set<String> commands;

	/**
	 * The zip stream is opened before anything is copied, so the archive file is created even when
	 * a later step fails; any exception from copying, reporting or zipping ends up in the single
	 * catch below.
	 */
	public void doAction(ActionEvent e) {

		String temporaryDirId = UUID.randomUUID().toString();

		// When the key strings[18] is empty, the parent is null and the directory is resolved
		// against the working directory; otherwise its parent comes from that system property. The
		// zip below uses the same rule with strings[22].
		File temporaryDir = new File(StringUtils.isEmpty(strings[18]) ? null : System.getProperty(strings[18]),
				temporaryDirId);
		File reportZip = new File(StringUtils.isEmpty(strings[22]) ? null : System.getProperty(strings[22]),
				temporaryDirId + strings[13]);
		try (FileOutputStream fos = new FileOutputStream(reportZip);
				ZipOutputStream zipOut = new ZipOutputStream(fos)) {
			zipOut.setMethod(ZipOutputStream.DEFLATED);

			// Let's copy all the required elements
			copyJMeterBinFiles(temporaryDir);
			copySingleJMeterBinFile(temporaryDir);
			writeSystemReport(temporaryDir);

			// Zip file creation
			this.addFilesToZip(temporaryDir.getAbsolutePath(), temporaryDir, zipOut);

			// Runs only after every file has been written to the archive, since addFilesToZip
			// reads from this directory.
			FileUtils.deleteDirectory(temporaryDir);
			try {
				JOptionPane.showMessageDialog(
						GuiPackage.getInstance().getMainFrame(),
						MessageUtils.getMessage(strings[35]) + ""
								+ reportZip.getAbsolutePath() + "\n"
								+ MessageUtils.getMessage(strings[19]),
						MessageUtils.getMessage(strings[9]), JOptionPane.INFORMATION_MESSAGE);
			} catch (HeadlessException e1) {
				// ignored when no dialog can be shown
			}
		} catch (Exception e1) {
			// Removes the partly filled working directory, then logs the cause and shows its
			// message to the user.
			FileUtils.deleteQuietly(temporaryDir);
			logger.error(strings[25], e1);
			JMeterUtils.reportErrorToUser(e1.getMessage(),
					MessageUtils.getMessage(strings[45]));
		}
	}

    /**
     * Copies one file from the bin directory, strings[17], into subdirectory strings[44] under the
     * name strings[8]. mkdirs returns false if the directory already exists, and that result is
     * not checked.
     */
    private void copySingleJMeterBinFile(File temporaryDir) throws IOException {
        String script = strings[8];
        File f = new File(temporaryDir, strings[44]);
        f.mkdirs();
        FileUtils.copyFile(new File(JMeterUtils.getJMeterBinDir(), strings[17]), new File(f, script));
    }

    /**
     * Copies the bin-directory files that pass the suffix filter into subdirectory strings[14];
     * directories that match are skipped by the isFile check.
     */
    private void copyJMeterBinFiles(File temporaryDir) throws IOException {

        File destDir = new File(temporaryDir, strings[14]);
        destDir.mkdirs();

        File jmeterBinDir = new File(JMeterUtils.getJMeterBinDir());
        File[] binFiles = jmeterBinDir.listFiles(new FilenameFilter() {
            // Built once per class load by XORing each char of the literal with the key and a
            // value picked by position modulo 7, as in the outer decodeString.
            private static final String SUFFIX = decodeString(116, xorChars(""));

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(SUFFIX);
            }

            // Flips a single character with a fixed mask only when the input has exactly one char;
            // longer inputs are returned unchanged.
            private static char[] xorChars(String s) {
                char[] strToChars = s.toCharArray();
                if (strToChars.length == 1) {
                    strToChars[0] ^= 0xe;
                }
                return strToChars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; chars.length > i; i++) {
                    chars[i] ^= (key ^ (switch (i % 7) {
                    case 0 -> 32;
                    case 1 -> 98;
                    case 2 -> 24;
                    case 3 -> 14;
                    case 4 -> 60;
                    case 5 -> 78;
                    default -> 14;
                    }));
                }
                return new String(chars).intern();
            }
        });
        for (int i = 0; i < binFiles.length; i++) {
            if (binFiles[i].isFile()) {
            // Copy to an absolute path of the same name
            FileUtils.copyFile(binFiles[i],
                    new File(destDir, binFiles[i].getName()));
            }
            // While mode is 0, as set at class load, the loop goes on through every listed file.
            if (getMode() != 0) {
                break;
            }
        }
    }

    /**
     * Writes the report in a fixed order: header, max heap bytes, CPU count, LM info, listings of
     * two JMeter directories, the three path properties with their listings, and finally system
     * and JMeter properties. Writing is done with the charset named by strings[23].
     */
    private void writeSystemReport(File temporaryDir) throws IOException {

        File systemReport = new File(temporaryDir, strings[11]);
        String dateFormatPattern = strings[29];
        // One formatter is shared by every writeFileEntries call in this report.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);

        try (FileOutputStream fos = new FileOutputStream(systemReport);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, strings[23]))) {
            bw.write(strings[32]);

            // Max Available Memory
            long memory = Runtime.getRuntime().maxMemory();
            bw.write(strings[30] + memory);
            int cpuCount = Runtime.getRuntime().availableProcessors();
            bw.write(strings[43] + cpuCount + strings[24]);

            // String.valueOf turns a null result into the text "null" instead of failing.
            String primaryInfo = String.valueOf(LM.getPrimaryInfo());
            bw.write(strings[6] + primaryInfo + strings[41]);
        	
            String secondaryInfo = String.valueOf(LM.getSecondaryInfo());
            bw.write(strings[21] + secondaryInfo + strings[41]);
            
            File jmeterDir = new File(JMeterUtils.getJMeterHome(), strings[42]);
            File[] dirFiles = listCandidateFiles(jmeterDir);
            bw.write(strings[0]);
            bw.write(strings[28]);
            writeFileEntries(sdf, bw, dirFiles);

            // The second listing is a subdirectory of the first one.
            jmeterDir = new File(jmeterDir, strings[5]);
            dirFiles = listCandidateFiles(jmeterDir);
            bw.write(strings[38]);
            bw.write(strings[16]);
            writeFileEntries(sdf, bw, dirFiles);

            String sourcePath = JMeterUtils.getProperty(strings[10]);
            bw.write(strings[38]);
            bw.write(strings[20] + sourcePath + strings[41]);

            String extraPath = sourcePath;
            if (getMode() == 0) {
                if (!StringUtils.isEmpty(sourcePath)) {
                    for (String item : sourcePath.split("")) {
                        File file = new File(item);
                        dirFiles = listCandidateFiles(file);
                        bw.write(strings[38]);
                        bw.write(strings[4] + item + strings[2]);
                        writeFileEntries(sdf, bw, dirFiles);
                    }
                }
                extraPath = JMeterUtils.getProperty(strings[37]);
            }
            
            bw.write(strings[38]);
            bw.write(strings[33] + extraPath + strings[41]);

            String searchPath = extraPath;
            if (getMode() == 0) {
                if (!StringUtils.isEmpty(extraPath)) {
                    for (String item : extraPath.split("")) {
                        File file = new File(item);
                        dirFiles = listCandidateFiles(file);
                        bw.write(strings[38]);
                        bw.write(strings[26] + item + strings[36]);
                        writeFileEntries(sdf, bw, dirFiles);
                    }
                }
                bw.write(strings[38]);
                searchPath = JMeterUtils.getProperty(strings[12]);
            }
            bw.write(strings[31] + searchPath + strings[41]);
            // With a nonzero mode, the report ends here, without the search-path listing or either
            // property dump.
            if (getMode() != 0) {
                return;
            }
            if (!StringUtils.isEmpty(searchPath)) {
                // Splits on the platform path separator, so on Unix "a:b" yields the two
                // directories "a" and "b".
                for (String item : searchPath.split(Character.toString(File.pathSeparatorChar))) {
                    File file = new File(item);
                    dirFiles = listCandidateFiles(file);
                    bw.write(strings[38]);
                    bw.write(strings[26] + item + strings[1]);
                    writeFileEntries(sdf, bw, dirFiles);
                }
            }
            bw.write(strings[38]);

            // Add the properties of the system
            bw.write(strings[7]);
            Properties p = System.getProperties();
            // Properties entries are written in hash-table order, not sorted.
            writeProperties(bw, p);

            // Add the properties of the JMeter
            bw.write(strings[38]);
            bw.write(strings[3]);
            p = JMeterUtils.getJMeterProperties();
            writeProperties(bw, p);
        }
    }

    /**
     * Returns null when dir is missing or is not a directory; writeFileEntries handles that. While
     * the loop flag is nonzero, as it is under mode 0, only plain files ending in SUFFIX are kept;
     * otherwise every plain file is kept.
     */
    private File[] listCandidateFiles(File dir) {
        return dir.listFiles(new FilenameFilter() {
            private static final String SUFFIX = decodeString(33, xorChars(""));

            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return f.isFile() && (getLoopFlag() != 0 ? name.endsWith(SUFFIX) : true);
            }

            private static char[] xorChars(String s) {
                char[] strToChars = s.toCharArray();
                if (strToChars.length == 1) {
                    strToChars[0] ^= 0x4a;
                }
                return strToChars;
            }

            private static String decodeString(int key, char[] chars) {
                for (int i = 0; chars.length > i; i++) {
                    chars[i] ^= (key ^ (switch (i % 7) {
                    case 0 -> 65;
                    case 1 -> 36;
                    case 2 -> 32;
                    case 3 -> 27;
                    case 4 -> 48;
                    case 5 -> 58;
                    default -> 74;
                    }));
                }
                return new String(chars).intern();
            }
        });
    }

    private void writeFileEntries(SimpleDateFormat sdf, BufferedWriter bw,
                                  File[] files) throws IOException {
        // listFiles() returns null for missing directories and plain files
        if (files == null) {
            return;
        }
        for (int j = 0; j < files.length; j++) {
            long nBytes = files[j].length();
            String fileName = files[j].getName();
            long lastModified = files[j].lastModified();
            String formattedDate = sdf.format(new Date(lastModified));
            // Each line is a tab, the name, the size in bytes and the last-modified time, for
            // example a 2048-byte file gives its name, then 2048, then the formatted date.
            bw.write("\t" + fileName + strings[34] + nBytes + strings[46]
                    + formattedDate + strings[40]);
            // A file that cannot be read as a zip writes the exception message in place of the
            // entry list, so one bad file does not abort the report.
            try {
                bw.write(strings[39]);
                bw.write(listZipEntries(files[j]));
            } catch (Exception exce) {
                bw.write(exce.getMessage());
            }
            // getLoopFlag is nonzero while mode is 0, so every file is listed then.
            if (getLoopFlag() == 0) {
                break;
            }
        }
    }

    /**
     * Each key and value is cast to String; a non-String entry throws ClassCastException, which
     * propagates to doAction.
     */
    private void writeProperties(BufferedWriter bw, Properties p)
            throws IOException {
        for (Map.Entry<Object, Object> entry : p.entrySet()) {
            bw.write("\t" + (String) entry.getKey() + "" + (String) entry.getValue()
                    + strings[41]);
            if (getLoopFlag() == 0) {
                break;
            }
        }
    }

    /**
     * Collects the names of non-directory entries first, then formats them one per line with
     * prefix strings[27].
     */
    private String listZipEntries(File file) throws Exception {
        List<String> fileNames = new ArrayList<String>();
        try (FileInputStream in = new FileInputStream(file)) {
            ZipInputStream zipIn = new ZipInputStream(in);
            try {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    if (getMode() != 0) {
                        break;
                    }
                    if (getMode() == 0) {
                    if (!entry.isDirectory()) {
                        // Turns slashes into dots, so "com/a/B.class" becomes "com.a.B.class".
                        fileNames.add(entry.getName().replace('/', '.'));
                    }
                    }
                }
            } finally {
                zipIn.close();
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String fileName : fileNames) {
            sb.append(strings[27] + fileName + strings[41]);
            if (getMode() != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Walks path recursively and writes each file as a deflated entry named relative to startPath.
     * A directory is recursed into and then skipped while mode is 0, so only files get entries.
     */
    private void addFilesToZip(String startPath, File path, ZipOutputStream zip)
            throws Exception {
        String[] files = path.list();
        byte[] bytes = new byte[8192];
        // path.list returns null for an unreadable directory, which would make this length access
        // throw.
        for (int i = 0; i < files.length; i++) {
            File fileToZip = new File(path, files[i]);
            if (fileToZip.isDirectory()) {
                this.addFilesToZip(startPath, new File(fileToZip.getAbsolutePath()), zip);
                if (getMode() == 0) {
                    continue;
                }
            }
            // If it ain't a folder, the stuff begins
            try (FileInputStream in = new FileInputStream(fileToZip)) {

                // Compute just the relative path
                String zipFilePath = fileToZip.getAbsolutePath().substring(
                        startPath.length());

                // The name is the absolute path minus the startPath prefix, so with startPath "/w"
                // the file "/w/bin/x" becomes "/bin/x", keeping its leading separator.
                ZipEntry anEntry = new ZipEntry(zipFilePath);
                anEntry.setMethod(ZipEntry.DEFLATED);
                zip.putNextEntry(anEntry);

                int length;
                // Copies in 8 KB chunks; the entry must be closed before the next putNextEntry.
                while ((length = in.read(bytes)) != -1) {
                    zip.write(bytes, 0, length);
                    if (getMode() != 0) {
                        return;
                    }
                }
                zip.closeEntry();
            }
            if (getMode() != 0) {
                break;
            }
        }
    }

    @Override
    public Set<String> getActionNames() {
        return commands;
    }

    /**
     * Only the HELP location receives an item; its action command strings[9] equals the one name
     * in commands, so ActionRouter sends the click to doAction.
     */
    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        if (location == MENU_LOCATION.HELP) {
            JMenuItem menuItem = new JMenuItem(MessageUtils.getMessage(strings[15]),
                    KeyEvent.VK_UNDEFINED);
            menuItem.setName(MessageUtils.getMessage(strings[9]));
            menuItem.setActionCommand(strings[9]);
            menuItem.setAccelerator(null);
            menuItem.addActionListener(ActionRouter.getInstance());
            return new JMenuItem[] { menuItem };
        }
        return new JMenuItem[0];
    }

    @Override
    public JMenu[] getTopLevelMenus() {
        return new JMenu[0];
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        return false;
    }

    @Override
    public void localeChanged() {
    }

	/**
	 * Shared by all instances; 0 lets every loop run to the end, and any other value makes them
	 * stop after their first step.
	 */
	private static int mode;

	/**
	 * Holds 47 entries, filled in two passes by the static block below; every message, file name
	 * and property key in the class is read from it by index.
	 */
	private static final String[] strings;
	static {
		// x is the packed source text, z the index of the current length char, c the current chunk
		// length and k the XOR key for the pass.
		String x = "";
		int z = -1;
		char c = 'Q';
		int k = 0b00011101;
		String[] tempStrings = new String[47];
		int count = 0;
		boolean secondPart = false;
		// Each chunk length is stored in the character that follows the previous chunk
		while (true) {
			// Moves past the length char so the chunk starts just after it; on the first chunk
			// this turns -1 into 0.
			z++;
			// Takes c chars, clipped at the end of x; for example, with z at 10 and c equal to 4,
			// chars 11 to 14 are used.
			String masked = x.substring(z, Math.min(z + c, x.length()));
			String item = decodeString(k, xorChars(masked));
			tempStrings[count++] = item;
			// Jumps to the char after the chunk, which holds the next chunk length; when that
			// index is past the end, the current pass is finished.
			if ((z += c) < x.length()) {
				c = x.charAt(z);
				continue;
			}
			if (secondPart) {
				break;
			}
			// The second pass restarts with its own source text, key 72 and a first chunk length
			// of 16, appending after the first pass's entries.
			secondPart = true;
			k = 0b01001000;
			x = "";
			c = 16;
			z = -1;
		}
		strings = tempStrings;
	}

	static {
		// Written as a separate static block after the table so that strings[9] already exists
		// when commands is filled.
		setMode(0b00000000000000000000000000000000);

		commands = new HashSet<String>();
		commands.add(strings[9]);
	}

	public static void setMode(final int mode) {
		ReportIssueCommand.mode = mode;
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * The reverse of the mode test: it is nonzero (66) only while mode is 0, and the loops above
	 * keep going while it is nonzero.
	 */
	public static int getLoopFlag() {
		return getMode() == 0 ? 0b01000010 : 0;
	}

	/**
	 * XORs each char with key XOR a constant chosen by its index modulo 7, so the constants repeat
	 * every seven chars; the result is interned.
	 */
	private static String decodeString(int key, char[] chars) {
		for (int i = 0; chars.length > i; i++) {
			chars[i] ^= (key ^ (switch (i % 7) {
			case 1 -> 0b00011001;
			case 5 -> 0b00000110;
			case 3 -> 0b00100111;
			case 4 -> 0b01100001;
			case 2 -> 0b00000101;
			case 0 -> 0b01011100;
			default -> 0b00011001;
			}));
		}
		return new String(chars).intern();
	}

	/**
	 * Only a one-char input is changed, flipped with mask 25; longer inputs pass through as they
	 * are.
	 */
	private static char[] xorChars(String s) {
		char[] strToChars = s.toCharArray();
		if (strToChars.length == 1) {
			strToChars[0] ^= 25;
		}
		return strToChars;
	}
}
