// Small stand-in for the page of a relocated third-party Swing wizard library, which Maven Central does not serve:
// only the members the callers use, written from them.
package com.meldedor.jmeter.plugin.gwt.cjw;

import java.util.List;

import javax.swing.JPanel;

public class WizardPage extends JPanel {
    private static final long serialVersionUID = 1L;

    public static boolean toggleFlag, toggled, enabled, active, alternateFlow, toggleBypass;

    final String title;

    boolean nextEnabled, finishEnabled;

    WizardDialog wizard;

    public WizardPage(String name, String title) {
        setName(name);
        this.title = title;
    }

    /** Called each time the page is shown, with the pages shown so far (this one last). */
    public void onEnter(List<WizardPage> path, WizardSettings settings) {
    }

    /** Called when the page is left by next or finish, to put its values into the settings. */
    public void saveSettings(WizardSettings settings) {
    }

    public void setNextEnabled(boolean on) {
        nextEnabled = on;
        if (wizard != null) {
            wizard.updateButtons();
        }
    }

    public void setFinishEnabled(boolean on) {
        finishEnabled = on;
        if (wizard != null) {
            wizard.updateButtons();
        }
    }
}
