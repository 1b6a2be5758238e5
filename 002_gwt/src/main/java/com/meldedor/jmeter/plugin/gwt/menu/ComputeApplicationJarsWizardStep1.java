/*
 * Wizard step that takes an application directory chosen in a file panel and prepares a new
 * working directory from it, enabling Next only once that preparation succeeds. Each change in the
 * panel runs stateChanged, which validates the path and creates a timestamped directory under a
 * location read from a system property. It then calls copyJars to copy matching files from a lib
 * folder under a config folder, and zipDirectory to archive a public folder. targetDir is shared
 * between stateChanged, saveSettings and reset, and saveSettings hands it to later pages.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardSettings;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jorphan.util.JOrphanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputeApplicationJarsWizardStep1 extends WizardPage implements ChangeListener {

	private static final long serialVersionUID = 7409081848709539440L;

	/** XOR key of the encoded string table */
	private static final int[] STRINGS_KEY = { 53, 76, 20, 101, 111 };

	/** XOR key of the encoded file name suffix used by the JAR filter */
	private static final int[] SUFFIX_KEY = { 120, 56, 56, 114, 74 };

	/**
	 * Decoded once at class load and read only by index. Entries serve as messages, log patterns,
	 * a system property name, a date pattern and subdirectory names.
	 */
	private final static String[] strings = decodeStrings(STRINGS_KEY,
		"", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "");

	private final static Logger log = LoggerFactory.getLogger(ComputeApplicationJarsWizardStep1.class);

	private final FilePanelEntry filePanel;

	/**
	 * Read-only status line reporting the outcome of the latest selection.
	 */
	private JTextArea outputArea = new JTextArea("", 5, 50);

	/**
	 * Set before each copy attempt and cleared by reset, so after a failure it still names the
	 * partly filled directory.
	 */
	private File targetDir;

	public ComputeApplicationJarsWizardStep1(JDialog dialog, String name, String title) {
		super(name, title);

		setLayout(new GridBagLayout());

		// Registering this page means every filename change immediately triggers a full copy
		// attempt.
		filePanel = new FilePanelEntry(dialog, MessageUtils.getMessage(ComputeApplicationJarsWizardStep1.strings[23]));
		filePanel.addChangeListener(this);

		outputArea.setEditable(false);

		final JTextArea helpText = new JTextArea(ComputeApplicationJarsWizardStep1.strings[22], 5, 50);
		helpText.setEditable(false);
		helpText.setWrapStyleWord(true);

		final GridBagConstraints constraints = new GridBagConstraints();
		setDefaultConstraints(constraints);

		// Help text takes weight 1.0 and the output 0.5, so spare height is split 2:1 between them
		// while the file row keeps its natural height.
		constraints.weighty = 1.0;
		addToPanel(this, new JScrollPane(helpText), constraints);
		configureNextRow(constraints);

		constraints.weighty = 0.0;
		addToPanel(this, filePanel, constraints);
		configureNextRow(constraints);

		constraints.weighty = 0.5;
		addToPanel(this, new JScrollPane(outputArea), constraints);
		configureNextRow(constraints);

		// Next stays disabled until stateChanged finishes a copy without an exception.
		setNextEnabled(false);
	}

	/**
	 * XOR-decodes each entry of the string table.
	 */
	private static String[] decodeStrings(final int[] key, final String... encoded) {
		final String[] decoded = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++) {
			decoded[index] = decodeString(encoded[index], key);
		}
		return decoded;
	}

	private static String decodeString(final String encoded, final int[] key) {
		final char[] chars = encoded.toCharArray();
		for(int index = 0; index < chars.length; index++) {
			// XOR is its own inverse, so encoding and decoding use the same key and loop.
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	private void addToPanel(final JPanel panel, final JComponent component, final GridBagConstraints gridBagConstraints) {
		// Each component receives its own clone, so the row changes made afterwards by
		// configureNextRow do not alter constraints already passed to add.
		panel.add(component, gridBagConstraints.clone());
	}

	private void configureNextRow(final GridBagConstraints constraints) {
		constraints.gridx = 0;
		// Moves to the next grid row and restores full-width stretching; callers set weighty
		// before each add.
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
	}

	private void setDefaultConstraints(final GridBagConstraints constraints) {
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
	}

	@Override
	public void onEnter(final List<WizardPage> path, final WizardSettings wizardSettings) {
		super.onEnter(path, wizardSettings);
		// Re-entering the page always blocks Next until the selection changes again.
		setNextEnabled(false);
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		Closeable closeable = null;

		try {
			// An empty or null filename clears any earlier success and disables Next.
			if(StringUtils.isEmpty(filePanel.getFilename())) {
				outputArea.setText(ComputeApplicationJarsWizardStep1.strings[2]);
				setNextEnabled(false);
			}
			else {
				final File file = new File(filePanel.getFilename());
				if(!file.exists() || !file.canRead()) {
					outputArea.setText(ComputeApplicationJarsWizardStep1.strings[7] + file.getAbsolutePath() + ComputeApplicationJarsWizardStep1.strings[6]);
					setNextEnabled(false);
				}
				else {
					final String appName = file.getName();

					// The folder name is the selected directory's name plus the current time in
					// the decoded pattern. If that name already exists, mkdirs returns false and
					// the attempt fails.
					targetDir = new File(System.getProperties().getProperty(ComputeApplicationJarsWizardStep1.strings[4]), appName + "" + new SimpleDateFormat(ComputeApplicationJarsWizardStep1.strings[5]).format(new Date()));
					try {
						if(!targetDir.mkdirs()) { throw new IllegalStateException(ComputeApplicationJarsWizardStep1.strings[9] + targetDir.getAbsolutePath()); }

						copyJars(appName, file, targetDir);

						outputArea.setText(ComputeApplicationJarsWizardStep1.strings[8]);
						setNextEnabled(true);
					} catch (final Exception ex) {
						outputArea.setText(ComputeApplicationJarsWizardStep1.strings[3] + ex.getMessage());
						setNextEnabled(false);
					}
				}
			}
		} finally {
			JOrphanUtils.closeQuietly(closeable);
		}
	}

	@Override
	public void saveSettings(final WizardSettings wizardSettings) {
		super.saveSettings(wizardSettings);
		// Stores whatever targetDir holds at save time, which is null after reset without a new
		// selection.
		wizardSettings.put(ComputeApplicationJarsWizardStep1.strings[1], targetDir);
	}

	private void copyJars(final String appName, final File appSourceDir, final File targetDir) throws Exception {
		final File configDir = new File(appSourceDir, ComputeApplicationJarsWizardStep1.strings[16]);
		// These IllegalArgumentExceptions propagate to stateChanged, which shows them and disables
		// Next.
		if(!configDir.exists() || !configDir.isDirectory()) { throw new IllegalArgumentException(ComputeApplicationJarsWizardStep1.strings[14] + appSourceDir + ComputeApplicationJarsWizardStep1.strings[19]); }
		if(!configDir.canRead()) { throw new IllegalArgumentException(ComputeApplicationJarsWizardStep1.strings[14] + appSourceDir + ComputeApplicationJarsWizardStep1.strings[18]); }

		final File libDir = new File(configDir, ComputeApplicationJarsWizardStep1.strings[10]);

		log.info(ComputeApplicationJarsWizardStep1.strings[17], libDir, targetDir);

		// listFiles returns null when libDir is missing or unreadable; that case is treated like
		// an empty folder and only logged.
		final File[] jarFiles = libDir.listFiles(new FileFilter() {
			private final String suffix = decodeString("", SUFFIX_KEY);

			// Subdirectories are rejected even if their names end with the suffix.
			@Override
			public boolean accept(final File pathname) {
				// Plain files with the expected suffix only
				return !pathname.isDirectory() && pathname.getName().endsWith(suffix);
			}

		});

		if(jarFiles == null || jarFiles.length == 0) {
			log.warn(ComputeApplicationJarsWizardStep1.strings[21], libDir);
		}
		else {
			// Copie les JARs
			for(final File jarFile : jarFiles) {
				final File target = new File(targetDir, jarFile.getName());
				log.info(ComputeApplicationJarsWizardStep1.strings[12], jarFile, targetDir);

				// The target directory is new and names within libDir are unique, so copies do not
				// overwrite one another.
				FileUtils.copyFile(jarFile, target);
			}
		}

		final File publicDir = new File(configDir, ComputeApplicationJarsWizardStep1.strings[11]);
		// The timestamp is formatted again here, so the archive name can differ from the directory
		// name if the clock moves past a unit of the pattern between the two calls.
		final File targetZipFile = new File(targetDir, appName + "" + new SimpleDateFormat(ComputeApplicationJarsWizardStep1.strings[5]).format(new Date()) + ComputeApplicationJarsWizardStep1.strings[13]);
		log.info(ComputeApplicationJarsWizardStep1.strings[20], targetZipFile, publicDir);
		// A false result is only logged; the step still reports success and enables Next.
		if(!zipDirectory(publicDir, targetZipFile)) {
			log.warn(ComputeApplicationJarsWizardStep1.strings[15], publicDir);
		}
	}

	private boolean zipDirectory(final File publicDir, final File targetZipFile) throws Exception {
		log.info(ComputeApplicationJarsWizardStep1.strings[0], targetZipFile, publicDir);
		// The archiver receives the target as an absolute path string, not a File.
		return new ZipDirectoryArchiver().zipDirectory(publicDir, targetZipFile.getAbsolutePath());
	}

	/**
	 * Resets the panel
	 */
	public void reset() {
		// Clears the selection, target and status, leaving files already copied on disk.
		filePanel.setFilename("");
		targetDir = null;
		outputArea.setText("");
	}

}
