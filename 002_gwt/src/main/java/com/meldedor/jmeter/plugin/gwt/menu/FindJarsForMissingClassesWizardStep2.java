/*
 * Wizard page that lets the user pick a directory and checks whether jar files under a fixed
 * subdirectory of it hold every class recorded in MissingClassesHolder. Each change in the
 * FilePanelEntry calls stateChanged, which builds the directory path, calls indexJarsByClass to
 * scan jar entries, and compares the class names found with the missing set. Only when every
 * missing class is found are the matching jars kept in selectedJars and Next enabled. saveSettings
 * then stores that set in the WizardSettings. All user-facing text and path parts come from the
 * strings table, which decode fills once when the class loads.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardSettings;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.proxy.MissingClassesHolder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;

/**
 * wizard step 2, which is used to find the jars for
 * missing classes. Essentially a page with a FilePanelEntry.
 * 
 */
public class FindJarsForMissingClassesWizardStep2 extends WizardPage implements ChangeListener {

    private static final long serialVersionUID = 3347481885876543957L;

    /**
     * Filled once in the static block. Each call site reads a fixed index, so reordering the
     * encoded array changes which text or path part each site gets.
     */
    private static final String[] strings;

    /**
     * Length of strings[12], the entry suffix, cached so that toClassName can cut it from each
     * matching entry name.
     */
    private static final int suffixLength;

    static {
        // Thirteen entries, one for each index from 0 to 12 that the class reads.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
        // Must run after the loop, since it reads the decoded entry at index 12.
        suffixLength = strings[12].length();
    }

    /**
     * Directory chooser whose change events drive stateChanged.
     */
    private final FilePanelEntry filePanel;

    /**
     * Read-only status text, rewritten by every call to stateChanged.
     */
    private JTextArea messageArea = new JTextArea("", 5, 80);

    /**
     * Jars chosen by the last check that found every class. As a set, it holds a jar that supplies
     * several classes only once.
     */
    private Set<File> selectedJars = new TreeSet<File>();

    /**
     * Lays out three rows in one column: fixed explanatory text, the chooser and the status area.
     * The weighty values 1.0, 0.0 and 0.5 give the first row twice the spare height of the status
     * row and give none to the chooser.
     */
    public FindJarsForMissingClassesWizardStep2(Component parent, String name, String title) {
        super(name, title);
        filePanel = new FilePanelEntry(parent, MessageUtils.getMessage(strings[10]));
        setLayout(new GridBagLayout());
        messageArea.setEditable(false);
        JTextArea jta = new JTextArea(strings[9], 3, 80);
        jta.setEditable(false);
        GridBagConstraints gbc = new GridBagConstraints();
        setDefaultConstraints(gbc);
        gbc.weighty = 1.0;
        addComponent(this, jta, gbc);
        advanceRow(gbc);
        gbc.weighty = 0.0;
        // Registered so that every filename change runs the jar check again.
        filePanel.addChangeListener(this);
        addComponent(this, filePanel, gbc);
        advanceRow(gbc);
        gbc.weighty = 0.5;
        addComponent(this, messageArea, gbc);
        advanceRow(gbc);
        // Next stays disabled until stateChanged has found jars for all missing classes.
        setNextEnabled(false);
    }

    private void addComponent(JPanel panel, JComponent component, GridBagConstraints gbc) {
        // Passes a copy, so later edits to the shared constraints object by advanceRow or the
        // weighty steps do not reach components already added.
        panel.add(component, gbc.clone());
    }

    /**
     * Moves to column 0 of the next row and resets weightx and fill. The caller sets weighty
     * itself.
     */
    private void advanceRow(GridBagConstraints gbc) {
        gbc.gridx = 0;
        ++gbc.gridy;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
    }

    private void setDefaultConstraints(GridBagConstraints gbc) {
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
    }

    @Override
    public void onEnter(List<WizardPage> pages, WizardSettings settings) {
        super.onEnter(pages, settings);
        // Disables Next each time the page is entered, even when the user comes back to it, so a
        // new change event must pass the check again.
        setNextEnabled(false);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (StringUtils.isEmpty(filePanel.getFilename())) {
            messageArea.setText(strings[8]);
            setNextEnabled(false);
            return;
        }
        final File gwtDir = new File(filePanel.getFilename(), strings[7]);
        if (!gwtDir.exists() || !gwtDir.canRead()) {
            messageArea.setText(strings[1]
                    + gwtDir.getAbsolutePath() + strings[6]);
            setNextEnabled(false);
            return;
        }

        // The returned map holds only the missing classes that were found in some jar.
        Map<String, File> indexedJarsByClass = indexJarsByClass(
                MissingClassesHolder.getInstance().getMissingClasses(),
                getJarDir(gwtDir));
        // Works on a copy, so removing found names leaves the holder's set unchanged. E.g. missing
        // {A, B} with only A indexed leaves {B}, which goes into the error message.
        Set<String> missingClasses = new TreeSet<String>();
        missingClasses.addAll(MissingClassesHolder.getInstance().getMissingClasses());
        missingClasses.removeAll(indexedJarsByClass.keySet());
        if (missingClasses.isEmpty()) {
            // Cleared first, so jars from an earlier check are not carried over.
            selectedJars.clear();
            selectedJars.addAll(indexedJarsByClass.values());
            messageArea.setText(strings[3]);
            setNextEnabled(true);
        } else {
            // The still-missing names appear in sorted order, as the TreeSet prints them, followed
            // by the jar directory path.
            messageArea.setText(strings[5] + missingClasses + strings[4]
                    + getJarDir(gwtDir).getAbsolutePath()
                    + strings[2]);
            setNextEnabled(false);
        }
    }

    @Override
    public void saveSettings(WizardSettings settings) {
        super.saveSettings(settings);
        // Stores selectedJars under key strings[11]. It holds the jars from the last check that
        // found every class.
        settings.put(strings[11], selectedJars);
    }

    private static File getJarDir(File gwtDir) {
        // The jar directory is the strings[0] subdirectory of gwtDir. stateChanged calls this
        // twice and gets the same path both times.
        return new File(gwtDir, strings[0]);
    }

    /**
     * Indexes a set of jar libraries by class from their contents
     *
     * @return HashMap storing (class, jar) pairs
     */
    private static Map<String, File> indexJarsByClass(
            Set<String> classes, File jarDir) {
        // Lists only the names that JarNameFilter accepts.
        File[] allJars = jarDir.listFiles(new JarNameFilter());
        // the directory may not exist or may not be listable
        if (allJars == null) {
            allJars = new File[0];
        }
        // Working copy from which found names are removed. Each class therefore maps to the first
        // jar, in listFiles order, that contains it, and later jars holding the same class are
        // ignored.
        TreeSet<String> missingClasses = new TreeSet<String>();
        missingClasses.addAll(classes);

        Map<String, File> indexedJarsByClass = new HashMap<String, File>();

        // A file that cannot be opened as a zip is skipped, and the scan goes on with the next
        // one.
        for (int i = 0; i < allJars.length; i++) {
            ZipFile jar = null;
            try {
                jar = new ZipFile(allJars[i]);
                Enumeration<? extends ZipEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String curr = entries.nextElement().toString();
                    // Only entries ending with strings[12] are treated as classes.
                    if (curr.endsWith(strings[12])) {
                        String klass = toClassName(curr);
                        if (missingClasses.contains(klass)) {
                            indexedJarsByClass.put(klass, allJars[i]);
                            missingClasses.remove(klass);
                        }
                    }
                }
            } catch (final IOException e) {
                // not a valid jar
            } finally {
                // Closes each jar whether or not reading failed. Close errors are ignored, so the
                // scan still moves on.
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return indexedJarsByClass;
    }

    private static String toClassName(String zipEntry) {
        // Turns both slash kinds into dots, then cuts the suffix. E.g. "com/x/Foo" followed by the
        // suffix becomes "com.x.Foo"; an entry of n characters yields its first n - suffixLength.
        String qclassName = zipEntry.replace('\\', '.').replace('/', '.');
        return qclassName.substring(0, qclassName.length() - suffixLength);
    }

    // reverses the XOR masking of the string constants
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position mod 5, cycling 37, 54, 33, 13,
        // 7, so positions 0 and 5 both use 37. Applying it twice gives back the input, and
        // interning makes equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Accepts a file by an exact, case-sensitive name suffix and ignores the directory argument.
     */
    static final class JarNameFilter implements FilenameFilter {

        /**
         * Uses this class's own key cycle, not the outer decode.
         */
        private static final String suffix = decode("");

        @Override
        public boolean accept(File directory, String fileName) {
            return fileName.endsWith(suffix);
        }

        // reverses the XOR masking of the string constant
        private static String decode(String encoded) {
            // Same scheme as the outer decode, with keys 12, 107, 119, 58 and 39 by position mod
            // 5.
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
}
