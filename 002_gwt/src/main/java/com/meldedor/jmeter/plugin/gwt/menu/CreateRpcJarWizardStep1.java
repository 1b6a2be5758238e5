/*
 * Lets the user pick a directory and, each time the choice changes, packs the matching files found
 * beneath it into a ZIP archive named after that directory, enabling Next only when at least one
 * file was packed. The constructor stacks a help text, the file chooser panel and a status area in
 * a one-column GridBagLayout and registers the page as the panel's change listener. stateChanged
 * checks the selection, then builds the archive through the recursive addFilesToZip, which selects
 * files with JarFileFilter. saveSettings then publishes the last computed archive File under a
 * settings key for later pages.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardSettings;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.jorphan.util.JOrphanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard step to select a directory whose matching files are packed into a
 * ZIP file.
 */
public class CreateRpcJarWizardStep1 extends WizardPage implements ChangeListener {

    private static final long serialVersionUID      = 7409081848709539440L;

    private static final Logger LOG                        = LoggerFactory.getLogger(CreateRpcJarWizardStep1.class);

    /** Panel for selecting input directory */
    private final FilePanelEntry         filePanel;

    /**
     * Read-only area that shows the outcome of the most recent stateChanged run, sized 5 rows by
     * 80 columns.
     */
    private JTextArea            statusArea         = new JTextArea("", 5, 80);

    /**
     * Set before the archive is written, so it keeps the new path when writing fails and keeps the
     * previous value when an earlier check returns; saveSettings stores whatever it holds.
     */
    private File                 zipFile;

    public CreateRpcJarWizardStep1(JDialog parent, String name, String title) {
        super(name, title);
        filePanel = new FilePanelEntry(parent, MessageUtils.getMessage(STRINGS[11]));

        setLayout(new GridBagLayout());

        statusArea.setEditable(false);

        JTextArea helpMessage = new JTextArea(STRINGS[12], 3, 80);
        helpMessage.setEditable(false);

        GridBagConstraints gbc = new GridBagConstraints();
        setDefaultConstraints(gbc);

        // The weighty values split spare height between the help text (1), file panel (0) and
        // status area (0.5), so the help text gets two thirds of the extra height, the status area
        // one third, and the file row keeps its preferred height.
        gbc.weighty = 1;
        addComponent(this, helpMessage, gbc);
        nextRow(gbc);

        gbc.weighty = 0;
        filePanel.addChangeListener(this);
        addComponent(this, filePanel, gbc);
        nextRow(gbc);

        gbc.weighty = 0.5;
        addComponent(this, statusArea, gbc);
        nextRow(gbc);

        // Next stays disabled until a change event from the file panel leads to at least one
        // packed file.
        setNextEnabled(false);
    }

    private void addComponent(JPanel c, JComponent comp, GridBagConstraints gbc) {
        // Passes a copy of the constraints, so the shared gbc can keep being changed for the
        // following rows.
        c.add(comp, gbc.clone());
    }

    /**
     * Moves to column 0 of the next row; gridy goes 0, 1, 2 for the three components.
     */
    private void nextRow(GridBagConstraints gbc) {
        gbc.gridx = 0;
        gbc.gridy += 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
    }

    private void setDefaultConstraints(GridBagConstraints gbc) {
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
    }

    @Override
    public void onEnter(List<WizardPage> path, WizardSettings settings) {
        super.onEnter(path, settings);
        // Entering the page disables Next again even if an archive was built before; only a later
        // change event from the file panel can enable it.
        setNextEnabled(false);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Declared outside the try so the finally block sees it on every return path; it is still
        // null on the early returns before the stream is opened.
        ZipOutputStream zos = null;
        try {
            // Checks run in order: empty selection, missing or unreadable directory, then archive
            // creation; each failure writes a message and disables Next.
            if (StringUtils.isEmpty(filePanel.getFilename())) {
                statusArea.setText(STRINGS[0]);
                setNextEnabled(false);
                return;
            }

            File dir = new File(filePanel.getFilename());
            // A readable plain file also passes here; listFiles then returns null, addFilesToZip
            // adds nothing, and the no-files message is shown.
            if (!dir.exists() || !dir.canRead()) {
                statusArea.setText(STRINGS[1]
                        + dir.getAbsolutePath() + STRINGS[6]);
                setNextEnabled(false);
                return;
            }

            // Calculate the ZIP file name
            zipFile = new File(System.getProperties().getProperty(STRINGS[7]), dir.getName()
                    + STRINGS[4]);
            // An archive left by an earlier change event for a directory with the same name is
            // removed before it is written again.
            if (zipFile.exists()) {
                // Try to delete the file
                zipFile.delete();
            }

            // Try to create the new ZIP file
            try {
                // The archive file is created on disk as soon as this stream opens, before any
                // matching file is known.
                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                zos.setMethod(ZipOutputStream.DEFLATED);

                // Collects entry names already written; its size after the traversal tells whether
                // anything was packed.
                Set<String> zipFiles = new HashSet<>();
                addFilesToZip(dir, zipFiles, zos);

                // Example: a directory holding two matching files leaves size 2, so Next is
                // enabled; with none it stays 0 and the no-files message follows.
                if (zipFiles.size() > 0) {
                    statusArea.setText(STRINGS[5]);
                    setNextEnabled(true);
                    return;
                }

                statusArea.setText(STRINGS[8]
                        + dir.getAbsolutePath() + STRINGS[9]);
                setNextEnabled(false);
                return;
            } catch (Exception e1) {
                statusArea.setText(STRINGS[3] + zipFile.getAbsolutePath()
                        + STRINGS[2] + e1.getMessage());
                setNextEnabled(false);
                return;
            }
        } finally {
            // Runs on every return path; closing the stream finishes the archive, so Next is
            // enabled slightly before the ZIP is complete on disk.
            JOrphanUtils.closeQuietly(zos);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveSettings(WizardSettings settings) {
        super.saveSettings(settings);
        // Publishes the archive location for later wizard pages; it is null if no selection ever
        // got past the directory checks.
        settings.put(STRINGS[13], zipFile);
    }

    /**
     * Adds files traversed from a provided directory to a ZIP file
     *
     * @param aDir
     *            - the root directory to start the scan for files
     * @param aZipFiles
     *            - names in the ZIP file that have already been added
     * @param aZos
     *            - the ZIP file
     * @throws Exception
     *             if there was a problem reading a source file
     */
    private void addFilesToZip(File aDir, Set<String> aZipFiles, ZipOutputStream aZos)
            throws Exception {
        // Get a list of files in the current directory
        File[] files = aDir.listFiles(new JarFileFilter(this));
        // listFiles returns null when aDir is not a directory or cannot be listed, and that level
        // is then skipped without a message.
        if (files == null) {
            return;
        }

        // One 8 KB buffer per directory level, reused for every file copied at that level.
        byte[] buf = new byte[8 * 1024];
        for (File file : files) {
            // Subdirectories are recursed into, but entries are named by bare file name, so the
            // archive is flat: a/x and b/x both map to entry x.
            if (file.isDirectory()) {
                // Traverse the next level of directories
                addFilesToZip(file, aZipFiles, aZos);
            } else if (aZipFiles.contains(file.getName())) {
                // A file whose name was already packed from another directory is only logged and
                // skipped, so which copy ends up in the archive depends on the order listFiles
                // returns.
                LOG.warn(STRINGS[10]
                        + file.getName());
            } else {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);

                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipEntry.setMethod(ZipEntry.DEFLATED);
                    aZos.putNextEntry(zipEntry);

                    int len;
                    // Copies in chunks of up to 8192 bytes until read returns -1 at end of file.
                    while ((len = fis.read(buf)) != -1) {
                        aZos.write(buf, 0, len);
                    }
                    aZos.closeEntry();

                    // Add the ZIP entry name so we don't duplicate files
                    aZipFiles.add(zipEntry.getName());
                } finally {
                    // The input stream is closed whether the copy succeeds or throws.
                    JOrphanUtils.closeQuietly(fis);
                }
            }
        }
    }

    /**
     * Texts used as status messages, a system property key, the archive name suffix, a log message
     * and the settings key, filled once by the static block below.
     */
    private static final String[] STRINGS;

    // Strings are stored XOR-masked and unmasked when the class is loaded
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Each character is XORed with one of five masks chosen by its position mod 5, so
                // positions 0 and 5 share mask 45.
                switch (pos % 5) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interned so that equal texts share one instance.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
