/*
 * Adds a Help menu entry that gathers a diagnostic snapshot of the JMeter installation into a ZIP
 * archive placed in the directory named by a system property. doAction drives the whole sequence:
 * it copies bin-directory files into a fresh UUID-named staging directory, writes a text report
 * there, zips the staging tree, deletes it and tells the user where the archive is. The report
 * covers memory, processor count, local IP and MAC addresses, archives found in several
 * directories with the entries inside each one, and every system and JMeter property. All fixed
 * texts come from the STRINGS table, which a static initializer builds.
 */
package com.meldedor.jmeter.plugin.gwt.common;

import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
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
 * This class collects data about the current JMeter installation and writes them into a ZIP archive.
 * 
 */
public class ReportIssueCommand extends AbstractAction implements MenuCreator {

    /**
     * Indexed table of every fixed text used below. Each element is XORed character by character
     * with a mask that cycles through five values, and the result is interned.
     */
    private static final String[] STRINGS;

    static {
        // Encoded string table, decoded once when the class is loaded.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            STRINGS[i] = new String(chars).intern();
        }
    }

    private static final Logger log = LoggerFactory.getLogger(ReportIssueCommand.class);

    private static final Set<String> actionNames = new HashSet<String>();
    
    static {
        // The single registered action name. The menu item uses the same string as its action
        // command.
        actionNames.add(STRINGS[11]);
    }

    /**
     * 
     * @see org.apache.jmeter.gui.action.Command#doAction(java.awt.event.ActionEvent)
     */
    @Override
    public void doAction(ActionEvent e) {
        // The staging directory and the archive share one random UUID and one parent directory, so
        // repeated runs get distinct names. The archive name only adds a fixed suffix.
        File targetDir = new File(System.getProperties().getProperty(STRINGS[15]), UUID.randomUUID().toString());
        File archive = new File(System.getProperties().getProperty(STRINGS[15]), targetDir.getName() + STRINGS[14]);
        try (FileOutputStream fos = new FileOutputStream(archive)) {
            try (final ZipOutputStream zos = new ZipOutputStream(fos)) {
                zos.setMethod(ZipOutputStream.DEFLATED);
                // Order matters here: the staging tree must be complete before addDirectoryToZip
                // walks it, and it can only be deleted after every file has been read into the
                // ZIP.
                copyJars(targetDir);
                copyStartupScript(targetDir);
                writeReport(targetDir);
                // Passing the staging path as root makes each entry name relative to it, because
                // addDirectoryToZip cuts that prefix off.
                addDirectoryToZip(targetDir.getAbsolutePath(), targetDir, zos);
                FileUtils.deleteDirectory(targetDir);
                try {
                    // A HeadlessException only skips the dialog. The archive is still completed
                    // when the streams close.
                    JOptionPane.showMessageDialog(GuiPackage.getInstance().getMainFrame(),
                            MessageUtils.getMessage(STRINGS[10]) + "" + archive.getAbsolutePath()
                                    + "\n" + MessageUtils.getMessage(STRINGS[13]),
                            MessageUtils.getMessage(STRINGS[11]), JOptionPane.INFORMATION_MESSAGE);
                } catch (HeadlessException he) {
                    // do nothing
                }
            }
        } catch (Exception ex) {
            // Any failure, whether in copying, report writing, zipping or deletion, is logged and
            // then shown to the user with the exception message.
            log.error(STRINGS[12], ex);
            JMeterUtils.reportErrorToUser(ex.getMessage(), MessageUtils.getMessage(STRINGS[16]));
        }
    }

    /**
     * Copy a file of JMeter's bin directory into a subdirectory of the target directory.
     * 
     * @param targetDir
     *            root directory where all information about the JMeter installation is copied
     * @throws IOException
     */
    private void copyStartupScript(File targetDir) throws IOException {
        // mkdirs does nothing if the directory already exists. copyFile throws if the source is
        // missing, which aborts the whole run in doAction.
        File destDir = new File(targetDir, STRINGS[0]);
        destDir.mkdirs();
        FileUtils.copyFile(new File(JMeterUtils.getJMeterBinDir(), STRINGS[1]),
                new File(destDir, STRINGS[1]));
    }

    /**
     * Copy the files of JMeter's bin directory accepted by {@link NameSuffixFilter}.
     * 
     * @param targetDir
     *            root directory where all information about the JMeter installation is copied
     * @throws IOException
     */
    private void copyJars(File targetDir) throws IOException {
        File destDir = new File(targetDir, STRINGS[17]);
        destDir.mkdirs();
        // NameSuffixFilter does not check the entry type, so the isFile test below skips matching
        // directories.
        File[] jars = new File(JMeterUtils.getJMeterBinDir()).listFiles(new NameSuffixFilter());
        for (int i = 0; i < jars.length; i++) {
            if (jars[i].isFile()) {
                FileUtils.copyFile(jars[i], new File(destDir, jars[i].getName()));
            }
        }
    }

    /**
     * Collect various information related to the plugin's JMeter and Java installations.
     * 
     * @param targetDir
     *            root directory where all information about the JMeter installation is copied
     * @throws IOException
     */
    private void writeReport(File targetDir) throws IOException {
        // Every section follows the same layout: a separator, a heading, then details, all taken
        // from the string table. The writer uses the charset named in the table.
        File reportFile = new File(targetDir, STRINGS[30]);
        final SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[40]);
        try (final FileOutputStream fos = new FileOutputStream(reportFile)) {
            try (final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, STRINGS[27]))) {
                bw.write(STRINGS[22]);
                bw.write(STRINGS[25] + Runtime.getRuntime().maxMemory());
                bw.write(STRINGS[29] + Runtime.getRuntime().availableProcessors() + STRINGS[2]);
                bw.write(STRINGS[35] + getIpAddresses() + STRINGS[2]);
                bw.write(STRINGS[36] + getMacAddresses() + STRINGS[2]);
                // First the archives directly inside a subdirectory of JMeter home are listed,
                // then those in a subdirectory one level below it.
                File libDir = new File(JMeterUtils.getJMeterHome(), STRINGS[20]);
                File[] files = listArchives(libDir);
                bw.write(STRINGS[23]);
                bw.write(STRINGS[24]);
                writeFileDetails(sdf, bw, files);

                files = listArchives(new File(libDir, STRINGS[18]));
                bw.write(STRINGS[23]);
                bw.write(STRINGS[26]);
                writeFileDetails(sdf, bw, files);

                // Three property-named path lists are handled the same way: the raw value is
                // printed, and a missing property prints as null. Only a non-empty value is split
                // into directories, each of which is listed for archives.
                String path = JMeterUtils.getProperty(STRINGS[37]);
                bw.write(STRINGS[23]);
                bw.write(STRINGS[28] + path + STRINGS[2]);
                if (!StringUtils.isEmpty(path)) {
                    String[] dirs = path.split("");
                    for (int i = 0; i < dirs.length; i++) {
                        files = listArchives(new File(dirs[i]));
                        bw.write(STRINGS[23]);
                        bw.write(STRINGS[21] + dirs[i] + STRINGS[34]);
                        writeFileDetails(sdf, bw, files);
                    }
                }

                path = JMeterUtils.getProperty(STRINGS[38]);
                bw.write(STRINGS[23]);
                bw.write(STRINGS[33] + path + STRINGS[2]);
                if (!StringUtils.isEmpty(path)) {
                    String[] dirs = path.split("");
                    for (int i = 0; i < dirs.length; i++) {
                        files = listArchives(new File(dirs[i]));
                        bw.write(STRINGS[23]);
                        bw.write(STRINGS[21] + dirs[i] + STRINGS[34]);
                        writeFileDetails(sdf, bw, files);
                    }
                }

                path = JMeterUtils.getProperty(STRINGS[32]);
                bw.write(STRINGS[23]);
                bw.write(STRINGS[31] + path + STRINGS[2]);
                if (!StringUtils.isEmpty(path)) {
                    // This list splits on the platform path separator, which is ':' on Unix and
                    // ';' on Windows. For example, a:b on Unix yields the two directories a and b.
                    String[] dirs = path.split(Character.toString(File.pathSeparatorChar));
                    for (int i = 0; i < dirs.length; i++) {
                        files = listArchives(new File(dirs[i]));
                        bw.write(STRINGS[23]);
                        bw.write(STRINGS[21] + dirs[i] + STRINGS[34]);
                        writeFileDetails(sdf, bw, files);
                    }
                }

                // System properties and then JMeter properties are dumped last, with every key and
                // value.
                bw.write(STRINGS[23]);
                bw.write(STRINGS[19]);
                writeProperties(bw, System.getProperties());

                bw.write(STRINGS[23]);
                bw.write(STRINGS[39]);
                writeProperties(bw, JMeterUtils.getJMeterProperties());
            }
        }
    }

    /**
     * listFiles returns null when the argument is not a readable directory. writeFileDetails
     * treats that as "nothing to list".
     */
    private File[] listArchives(File file) {
        return file.listFiles(new ArchiveFileFilter());

    }

    private void writeFileDetails(final SimpleDateFormat sdf, final BufferedWriter bw, File[] files)
            throws IOException {
        // listFiles() yields null for missing directories and plain files
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Each archive gets one line with its name, its size in bytes and its last-modified
            // time formatted by sdf, followed by its entry list.
            bw.write("\t" + files[i].getName() + STRINGS[8] + files[i].length()
                    + STRINGS[7] + sdf.format(new Date(files[i].lastModified())) + STRINGS[6]);
            // If reading one archive fails, for example because the ZIP is corrupt, the exception
            // message is written in place of the list and the loop moves on.
            try {
                bw.write(STRINGS[9]);
                bw.write(describeArchiveClasses(files[i]));
            } catch (Exception e) {
                bw.write(e.getMessage());
            }
        }
    }

    private void writeProperties(final BufferedWriter bw, Properties p) throws IOException {
        for (Map.Entry<Object, Object> entry : p.entrySet()) {
            // The casts assume every key and value is a String. A non-String entry would throw
            // ClassCastException and abort the report.
            bw.write("\t" + (String) entry.getKey() + "" + (String) entry.getValue() + STRINGS[2]);
        }
    }

    /**
     * Reads the archive one entry at a time with ZipInputStream. Each non-directory entry path
     * becomes a dotted name, so org/x/A.class becomes org.x.A.class and the extension is kept.
     */
    private String describeArchiveClasses(File archive) throws Exception {
        final List<String> classes = new ArrayList<>();
        try (FileInputStream inputStream = new FileInputStream(archive)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                    if (!entry.isDirectory()) {
                        classes.add(entry.getName().replace('/', '.'));
                    }
                }
            }
        }
        final StringBuilder str = new StringBuilder();
        for (String fqn : classes) {
            // Names are appended in archive order, each with the table prefix and a line
            // terminator.
            str.append(STRINGS[41]).append(fqn).append(STRINGS[2]);
        }
        return str.toString();
    }

    /**
     * Recurses depth first through the staging tree. Entry names are absolute paths with the root
     * prefix cut off: root /tmp/u and file /tmp/u/r.txt give /r.txt, leading separator included.
     */
    private void addDirectoryToZip(String root, File directory, ZipOutputStream zipOutputStream) throws Exception {
        String[] dirList = directory.list();
        // The 8 KB buffer is reused for every file at this level, and bytesIn holds the byte count
        // of each read.
        byte[] readBuffer = new byte[8192];
        int bytesIn = 0;

        for (int i = 0; i < dirList.length; i++) {
            File file = new File(directory, dirList[i]);

            if (file.isDirectory()) {
                // Directories get no entries of their own, only the files inside them do, so an
                // empty directory leaves no trace in the archive.
                addDirectoryToZip(root, new File(file.getAbsolutePath()), zipOutputStream);
                continue;
            }

            try (final FileInputStream fis = new FileInputStream(file)) {
                ZipEntry anEntry = new ZipEntry(file.getAbsolutePath().substring(root.length()));
                anEntry.setMethod(ZipEntry.DEFLATED);
                // putNextEntry must come before the writes, and closeEntry must follow them before
                // the next entry opens.
                zipOutputStream.putNextEntry(anEntry);

                while ((bytesIn = fis.read(readBuffer)) != -1) {
                    zipOutputStream.write(readBuffer, 0, bytesIn);
                }
                zipOutputStream.closeEntry();
            }
        }
    }

    @Override
    public Set<String> getActionNames() {
        // Returns the shared static set, which holds the one command name that the Help item sends
        // through ActionRouter.
        return actionNames;
    }

    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        // Only the Help menu gets an item. Its action command equals the registered action name,
        // so ActionRouter sends each click to doAction.
        if (location == MENU_LOCATION.HELP) {
            JMenuItem item = new JMenuItem(MessageUtils.getMessage(STRINGS[11]), 0);
            item.setName(MessageUtils.getMessage(STRINGS[11]));
            item.setActionCommand(STRINGS[11]);
            item.setAccelerator(null);
            item.addActionListener(ActionRouter.getInstance());
            return new JMenuItem[] { item };
        } else {
            return new JMenuItem[] {};
        }
    }

    @Override
    public JMenu[] getTopLevelMenus() {
        // There are no top-level menus and no locale handling, so the item label stays as it was
        // when the menu was built.
        return new JMenu[] {};
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        return false;
    }

    @Override
    public void localeChanged() {

    }
    
    /**
     * Scans all local network interfaces and extracts the MAC addresses in human-readable format.
     * 
     * @return locally captured MAC addresses
     */
    private static final Set<String> getMacAddresses() {
        // A HashSet drops duplicates, so interfaces that share a hardware address appear only
        // once, in no set order.
        final Set<String> macAddr = new HashSet<>();
        final String format = STRINGS[5];
        try {
            final Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                final NetworkInterface ni = nis.nextElement();
                // A SocketException on one interface is logged with its display name and the scan
                // goes on. Any other failure ends the scan and keeps the addresses found so far.
                try {
                    byte[] addr = ni.getHardwareAddress();
                    if (addr != null) {
                        final StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < addr.length; i++) {
                            // Each byte is formatted with the table pattern, and the second
                            // argument chooses one separator for the last byte and another for all
                            // the others.
                            sb.append(String.format(format, addr[i], (i < addr.length - 1) ? "" : ""));
                        }
                        // trim drops surrounding whitespace and lowercasing normalises hex letters
                        // before the text is added to the set.
                        macAddr.add(sb.toString().trim().toLowerCase());
                    }
                } catch (SocketException e) {
                    log.warn(STRINGS[3], ni.getDisplayName());
                }
            }
        } catch (final Exception e) {
            log.warn(STRINGS[4], e);
        }
        return macAddr;
    }
    
    /**
     * Scans all local network interfaces and extracts the IP addresses in human-readable format.
     * 
     * @return locally captured IP addresses
     */
    private static final Set<String> getIpAddresses() {
        final Set<String> ipAddr = new HashSet<>();
        try {
            // Every address of every interface is added as getHostAddress text, with no filtering,
            // so loopback and IPv6 addresses are included too.
            final Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                final NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> addr = ni.getInetAddresses();
                while (addr.hasMoreElements()) {
                    ipAddr.add(addr.nextElement().getHostAddress());
                }
            }
        } catch (final Exception e) {
            // A failure is logged and the partial set is returned, so the report is still written.
            log.warn(STRINGS[42], e);
        }
        return ipAddr;
    }

}
