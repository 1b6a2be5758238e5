// Small stand-in for the dialog of a relocated third-party Swing wizard library, which Maven Central does not serve:
// shows the pages one after another with previous/next/finish/cancel, the pages sharing one WizardSettings.
package com.meldedor.jmeter.plugin.gwt.cjw;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the added pages as cards and keeps the visited pages in a path list. Next saves the
 * current page into the shared settings and enters the following page. Previous drops the current
 * page and re-enters the one before it. Finish saves and closes, and cancel closes without saving.
 */
public class WizardDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final List<WizardPage> pages = new ArrayList<>();
    private final List<WizardPage> path = new ArrayList<>();
    private final WizardSettings settings = new WizardSettings();
    private final JLabel header = new JLabel();
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    private final JButton previous = new JButton("< Previous"), next = new JButton("Next >"),
            finish = new JButton("Finish"), cancel = new JButton("Cancel");

    public WizardDialog(Frame owner, String title) {
        super(owner, title);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : new JButton[] { previous, next, finish, cancel }) {
            buttons.add(button);
        }
        previous.addActionListener(e -> {
            path.remove(path.size() - 1);
            enter(path.remove(path.size() - 1));
        });
        next.addActionListener(e -> {
            current().saveSettings(settings);
            enter(pages.get(pages.indexOf(current()) + 1));
        });
        finish.addActionListener(e -> {
            current().saveSettings(settings);
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        add(header, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public void addPage(WizardPage page) {
        page.wizard = this;
        body.add(page, String.valueOf(pages.size()));
        pages.add(page);
    }

    /** Shows the dialog on its first page. */
    public void start() {
        enter(pages.get(0));
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private WizardPage current() {
        return path.get(path.size() - 1);
    }

    private void enter(WizardPage page) {
        path.add(page);
        header.setText(page.title);
        cards.show(body, String.valueOf(pages.indexOf(page)));
        page.onEnter(path, settings);
        updateButtons();
    }

    void updateButtons() {
        if (path.isEmpty()) {
            return;
        }
        WizardPage page = current();
        previous.setEnabled(path.size() > 1);
        next.setEnabled(page.nextEnabled && pages.indexOf(page) < pages.size() - 1);
        finish.setEnabled(page.finishEnabled);
    }
}
