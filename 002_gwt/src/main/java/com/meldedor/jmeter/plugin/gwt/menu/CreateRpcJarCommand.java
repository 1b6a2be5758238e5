/*
 * JMeter menu action that opens a two-page wizard dialog titled with the localized text of the
 * first menu label. It answers to that one label as its only action name.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardDialog;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.jmeter.gui.action.AbstractAction;

/**
 * Opens the wizard that packs the class files of a directory into a jar (the Help menu's wizard item).
 */
public class CreateRpcJarCommand extends AbstractAction {

    private static final Set<String> actionNames = Collections.singleton(ULPGwtMenuCreator.labels[0]);

    @Override
    public void doAction(ActionEvent e) {
        String title = MessageUtils.getMessage(ULPGwtMenuCreator.labels[0]);
        // The event source is cast to Component, so the command expects to be fired from a Swing
        // component such as a menu item; the dialog's owner is that component's frame.
        WizardDialog dialog = new WizardDialog(JOptionPane.getFrameForComponent((Component) e.getSource()), title);
        dialog.addPage(new CreateRpcJarWizardStep1(dialog, "1", title));
        dialog.addPage(new CreateRpcJarWizardStep2(dialog, "2", title));
        // The pages are added in the order they are walked, "1" then "2", and only then is start
        // called.
        dialog.start();
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }
}
