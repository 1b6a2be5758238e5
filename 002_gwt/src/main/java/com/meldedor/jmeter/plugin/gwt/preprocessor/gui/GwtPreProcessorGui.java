/*
 * Provides the JMeter editor panel for the GWT pre-processor, with two labelled text fields for
 * the module base URL and the serialization policy strong name. modifyTestElement copies the
 * fields into a GwtPreProcessor, and configure loads them back from one. Labels and the label
 * resource key come from a string table built once at class load, which also runs the license
 * check. clearGui and configure also read and flip the shared static flags toggled and
 * WizardPage.active.
 */
package com.meldedor.jmeter.plugin.gwt.preprocessor.gui;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.common.GUIUtils;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.preprocessor.GwtPreProcessor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.jmeter.processor.gui.AbstractPreProcessorGui;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jorphan.gui.JLabeledTextField;
import org.apache.jorphan.gui.layout.VerticalLayout;

public class GwtPreProcessorGui extends AbstractPreProcessorGui implements ActionListener {

	/**
	 * Decoded text, by position: entries 0 and 1 are message keys for the two field labels, and
	 * entry 2 is the label resource key.
	 */
	private static final String[] strings;

	static {
		String[] strs = new String[3];
		// XOR-encoded literals, decoded once at class load
		String[] encoded = { "", "", "" };
		int[] key = { 92, 48, 2, 9, 104 };
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with the key value at its index modulo 5, so index 7
				// uses key[2]; interning shares the result with equal strings.
				chars[i] = (char) (chars[i] ^ key[i % key.length]);
			}
			strs[n] = new String(chars).intern();
		}
		strings = strs;
		// Runs once, when the class first loads, after the string table is ready.
		LM.getInstance().verify();
	}

	private JLabeledTextField urlField;

	private JLabeledTextField policyField;

	private static final long serialVersionUID = -2845056031828291476L;

	public GwtPreProcessorGui() {
		super();
		buildLayout();
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.gui.JMeterGUIComponent#getStaticLabel()
	 */
	@Override
	public String getStaticLabel() {
		return MessageUtils.getMessage(getLabelResource());
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.gui.JMeterGUIComponent#getLabelResource()
	 */
	@Override
	public String getLabelResource() {
		return strings[2];
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.gui.JMeterGUIComponent#createTestElement()
	 */
	@Override
	public TestElement createTestElement() {
		final GwtPreProcessor preProcessor = new GwtPreProcessor();
		modifyTestElement(preProcessor);
		return preProcessor;
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.gui.JMeterGUIComponent#modifyTestElement(org.apache.jmeter.testelement.TestElement)
	 */
	@Override
	public void modifyTestElement(TestElement element) {
		super.configureTestElement(element);
		boolean flipped = toggled;
		// Fields are copied when the element is a GwtPreProcessor, and also whenever toggled is
		// set, whatever the element type.
		if (flipped || element instanceof GwtPreProcessor) {
			GwtPreProcessor gwtPreProcessor = (GwtPreProcessor) element;
			gwtPreProcessor.setModuleBaseUrl(urlField.getText());
			gwtPreProcessor.setSerializationPolicyStrongName(policyField.getText());
		}
	}

	/*
	 * We do not have to respond to button
	 * Action.
	 */
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.gui.AbstractJMeterGuiComponent#clearGui()
	 */
	@Override
	public void clearGui() {
		// toggled is sampled before the reset; when WizardPage.active is set, toggled becomes the
		// opposite of that sample, so repeated clears alternate it.
		boolean flipped = toggled;
		super.clearGui();
		urlField.setText("");
		policyField.setText("");
		if (WizardPage.active) {
			toggled = !flipped;
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.gui.AbstractJMeterGuiComponent#configure(org.apache.jmeter.testelement.TestElement)
	 */
	@Override
	public void configure(TestElement element) {
		// The flag is read before super.configure, and a set value flips the shared
		// WizardPage.active each time an element is loaded into the panel.
		boolean flipped = toggled;
		super.configure(element);
		GwtPreProcessor preProcessor = (GwtPreProcessor) element;
		urlField.setText(preProcessor.getModuleBaseUrl());
		policyField.setText(preProcessor.getSerializationPolicyStrongName());
		if (flipped) {
			WizardPage.active = !WizardPage.active;
		}
	}

	/**
	 * Build layout
	 */
	private void buildLayout() {

		this.setBorder(makeBorder());
		setLayout(new VerticalLayout(5, 3));

		// Labels are resolved through MessageUtils from the decoded keys, which the static block
		// fills before any instance exists.
		urlField = new JLabeledTextField(MessageUtils.getMessage(strings[0]));
		policyField = new JLabeledTextField(MessageUtils.getMessage(strings[1]));

		add(makeTitlePanel());
		add(urlField);
		add(policyField);
	}

	/**
	 * @return the title component built from the static label
	 */
	@Override
	protected Component createTitleLabel() {
		return GUIUtils.makeTitleLabel(getStaticLabel());
	}

	/**
	 * Static, so one value is shared by every instance of this panel and read at the start of the
	 * methods above.
	 */
	public static boolean toggled;
}
