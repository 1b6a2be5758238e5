package com.meldedor.jmeter.plugin.gwt.menu;

import org.apache.jmeter.gui.util.PowerTableModel;

class LocateJarsDialog$4 extends PowerTableModel {

    final LocateJarsDialog owner;

    private static final long serialVersionUID = 4869920650682530007L;

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    LocateJarsDialog$4(LocateJarsDialog o, String[] s, Class<?>[] c) {
        super(s, c);
        owner = o;
    }
    
}
