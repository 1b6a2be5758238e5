package com.meldedor.jmeter.plugin.gwt.menu;

import java.awt.Component;

/**
 * Directory field of the wizard pages: JMeter's file panel, choosing directories only.
 */
class FilePanelEntry extends org.apache.jmeter.gui.util.FilePanelEntry {

    private static final long serialVersionUID = 1L;

    FilePanelEntry(Component parent, String label) {
        super(label, true);
    }
}
