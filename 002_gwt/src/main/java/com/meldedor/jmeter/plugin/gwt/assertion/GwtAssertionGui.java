/*
 * Swing screen for the GWT-RPC assertion, which has no settings of its own. It shows only JMeter's
 * title panel for name and comment. It builds a GwtAssertion and copies those shared settings into
 * it through modifyTestElement.
 */
package com.meldedor.jmeter.plugin.gwt.assertion;

import java.awt.BorderLayout;

import org.apache.jmeter.assertions.gui.AbstractAssertionGui;
import org.apache.jmeter.testelement.TestElement;

/**
 * GUI of the GWT-RPC assertion: it has no settings.
 */
public class GwtAssertionGui extends AbstractAssertionGui {
	private static final long serialVersionUID = 1L;

	public GwtAssertionGui() {
		setLayout(new BorderLayout());
		setBorder(makeBorder());
		add(makeTitlePanel(), BorderLayout.NORTH);
	}

	@Override
	public String getLabelResource() {
		return getClass().getSimpleName();
	}

	@Override
	public String getStaticLabel() {
		return "GWT-RPC Assertion";
	}

	@Override
	public TestElement createTestElement() {
		GwtAssertion assertion = new GwtAssertion();
		// The new element gets the screen's name and comment before it is returned.
		modifyTestElement(assertion);
		return assertion;
	}

	@Override
	public void modifyTestElement(TestElement element) {
		configureTestElement(element);
	}
}
