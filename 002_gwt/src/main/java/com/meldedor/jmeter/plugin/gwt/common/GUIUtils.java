package com.meldedor.jmeter.plugin.gwt.common;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Swing helpers of the plug-in's screens.
 */
public final class GUIUtils {
	private GUIUtils() {
	}

	/**
	 * @return a title label, as JMeter's own screens make it
	 */
	public static Component makeTitleLabel(String title) {
		JLabel label = new JLabel(title);
		Font font = label.getFont();
		label.setFont(font.deriveFont((float) font.getSize() + 4));
		return label;
	}
}
