package com.meldedor.jmeter.plugin.hls.common;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

public final class GUIUtils {

    /** The title of a GUI panel, as JMeter shows its own: the label in a font 4 points larger. */
    public static Component createTitleLabel(String label) {
        JLabel titleLabel = new JLabel(label);
        Font font = titleLabel.getFont();
        titleLabel.setFont(font.deriveFont(font.getSize2D() + 4));
        return titleLabel;
    }
}
