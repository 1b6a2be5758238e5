package com.meldedor.jmeter.plugin.gwt.view;

import javax.swing.JComponent;

import org.apache.jmeter.gui.util.JSyntaxTextArea;

/**
 * Search tool bar of a syntax text area: JMeter's own.
 */
public class JSyntaxSearchToolBar {
	private final JComponent toolBar;

	public JSyntaxSearchToolBar(JSyntaxTextArea textArea) {
		toolBar = new org.apache.jmeter.gui.util.JSyntaxSearchToolBar(textArea).getToolBar();
	}

	public JComponent getComponent() {
		return toolBar;
	}
}
