/*
 * Table header renderer that treats each header value as a MessageUtils key, so headers show the
 * looked-up message text. A null value shows an empty header.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

public class HeaderAsPropertyRenderer extends
        org.apache.jmeter.gui.util.HeaderAsPropertyRenderer {

    private static final long serialVersionUID = -6465022425008470560L;

    @Override
    protected String getText(Object value, int row, int column) {
        return value == null ? "" : MessageUtils.getMessage(value.toString());
    }
}
