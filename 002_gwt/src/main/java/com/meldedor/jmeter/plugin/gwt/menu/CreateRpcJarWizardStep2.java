/*
 * Final wizard page that shows the archive path produced by the earlier step. The constructor lays
 * out a help text above a labeled text field in a one-column GridBagLayout. onEnter reads the
 * archive File from the settings by key, writes its absolute path into the field, and enables
 * Finish while keeping Next disabled. saveSettings adds nothing beyond the base class.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.jorphan.gui.JLabeledTextField;

/**
 * Wizard step to display the location of the saved archive.
 */
public class CreateRpcJarWizardStep2 extends WizardPage {

    private static final long serialVersionUID = 3692214174883346884L;

    /**
     * Receives the archive's absolute path each time the page is entered.
     */
    private JLabeledTextField pathField = new JLabeledTextField(STRINGS[1]);

    public CreateRpcJarWizardStep2(Component parent, String name, String title) {
        super(name, title);
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        setDefaultConstraints(gbc);
        // The help text takes all spare vertical space; the path field below gets weighty 0 and
        // keeps its preferred height.
        gbc.weighty = 1;

        JTextArea helpMessage = new JTextArea(
                STRINGS[2], 5, 80);
        // A preferred size of 50 by 20 replaces the size the text area would compute from its 5
        // rows and 80 columns, leaving the visible size to the layout's fill and weight.
        helpMessage.setPreferredSize(new Dimension(50, 20));
        helpMessage.setEditable(false);
        addComponent(this, helpMessage, gbc);
        nextRow(gbc);

        gbc.weighty = 0;
        addComponent(this, pathField, gbc);

        // Next starts disabled, and onEnter keeps it that way.
        setNextEnabled(false);
    }

    private void addComponent(JPanel c, JComponent comp, GridBagConstraints gbc) {
        c.add(comp, gbc.clone());
    }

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

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnter(List<WizardPage> path, WizardSettings settings) {
        super.onEnter(path, settings);

        // The value under this key is cast to File and dereferenced directly, so the earlier page
        // must have stored one.
        File zipFile = (File) settings.get(STRINGS[0]);
        pathField.setText(zipFile.getAbsolutePath());
        // Finish enabled and Next disabled, making this the page where the wizard is completed.
        setFinishEnabled(true);
        setNextEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveSettings(WizardSettings settings) {
        // Only delegates; this page stores no settings of its own.
        super.saveSettings(settings);
    }

    
    /**
     * Holds the settings key (index 0), the field label (1) and the help text (2).
     */
    private static final String[] STRINGS;

    // Strings are stored XOR-masked and unmasked when the class is loaded
    static {
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Same five-position XOR cycle as the first step, but with masks 60, 47, 55, 34
                // and 108.
                switch (pos % 5) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
    
}
