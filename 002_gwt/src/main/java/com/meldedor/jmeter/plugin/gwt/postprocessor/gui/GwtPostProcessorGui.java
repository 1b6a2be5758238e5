/*
 * Provides the Swing editor for a JMeter post-processor that creates and edits
 * GwtResponseToXmlPostProcessor elements through two labeled text fields, one for a variable name
 * and one for an expected class name. createTestElement builds a new element and fills it through
 * modifyTestElement, configure copies an element's values back into the fields, and clearGui
 * resets the fields to entries of RES. Labels come from MessageUtils using RES entries as keys.
 * The class reads the static flag GwtToObjectPostProcessorGui.enabled and flips the shared
 * WizardPage.toggled in configure.
 */
package com.meldedor.jmeter.plugin.gwt.postprocessor.gui;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.common.GUIUtils;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.postprocessor.GwtResponseToXmlPostProcessor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.jmeter.processor.gui.AbstractPostProcessorGui;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jorphan.gui.JLabeledTextField;
import org.apache.jorphan.gui.layout.VerticalLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI for the GWT Post Processor
 */
public class GwtPostProcessorGui extends AbstractPostProcessorGui implements ActionListener {
	private static final long serialVersionUID = -2845056031828291476L;

	private static final Logger logger = LoggerFactory.getLogger(GwtPostProcessorGui.class);
	/**
	 * Both fields are created in buildLayout, so they are non-null once the constructor returns.
	 */
	private JLabeledTextField variableNameField;
	private JLabeledTextField expectedClassNameField;

	/**
	 * Build a GWT Post Processor
	 */
	public GwtPostProcessorGui() {
		// buildLayout has to run here because every other method reads the two fields.
		buildLayout();
	}

	@Override
	public String getStaticLabel() {
		return MessageUtils.getMessage(getLabelResource());
	}

	@Override
	public String getLabelResource() {
		// getStaticLabel passes this key to MessageUtils, so the visible title comes from the
		// message lookup and not from the raw string.
		return RES[4];
	}

	@Override
	public TestElement createTestElement() {
		GwtResponseToXmlPostProcessor sampler = new GwtResponseToXmlPostProcessor();
		// Going through modifyTestElement gives a new element the same name, comment and two
		// properties that the fields show.
		modifyTestElement(sampler);
		return sampler;
	}
	
	@Override
	public void modifyTestElement(TestElement te) {
		// configureTestElement stores the common element settings before the early return, so
		// those are kept even when the two properties are skipped.
		super.configureTestElement(te);
    	// The early return needs both the shared flag to be false and the element to be of another
    	// type; with the flag set, te must be a GwtResponseToXmlPostProcessor or the cast throws
    	// ClassCastException.
    	if (!GwtToObjectPostProcessorGui.enabled && !(te instanceof GwtResponseToXmlPostProcessor)) {
    		return;
    	}
    	GwtResponseToXmlPostProcessor sampler = (GwtResponseToXmlPostProcessor) te;
		sampler.setVariableName(variableNameField.getText());
		sampler.setExpectedClassName(expectedClassNameField.getText());
	}
	
	@Override
	public void clearGui() {
		super.clearGui();
		// Cleared fields get the RES defaults, not any stored element values.
		variableNameField.setText(RES[0]);
		expectedClassNameField.setText(RES[1]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(TestElement te) {
		// The flag is read before super.configure, so the toggle below depends on its value at
		// entry.
		boolean enabledLocal = GwtToObjectPostProcessorGui.enabled;
		super.configure(te);
		// The cast expects the element type this editor creates; any other type throws
		// ClassCastException.
		GwtResponseToXmlPostProcessor sampler = (GwtResponseToXmlPostProcessor) te;
		variableNameField.setText(sampler.getVariableName());
		expectedClassNameField.setText(sampler.getExpectedClassName());
		if(enabledLocal) {
			// Each configure call made while the flag was set flips WizardPage.toggled, so two
			// such calls restore it; GwtToObjectPostProcessorGui and GwtPreProcessor both read
			// this flag.
			WizardPage.toggled = !WizardPage.toggled;
		}
	}

	/**
	 * Build the GUI
	 */
	private void buildLayout() {
		setBorder(makeBorder());
		// VerticalLayout stacks the children in add order: title panel, variable name field, class
		// name field.
		setLayout(new VerticalLayout(5, 3));

		variableNameField = new JLabeledTextField(
				MessageUtils.getMessage(RES[3]));
		expectedClassNameField = new JLabeledTextField(
				MessageUtils.getMessage(RES[2]));
		add(makeTitlePanel());
		add(variableNameField);
		add(expectedClassNameField);		
	}

	@Override
	protected Component createTitleLabel() {
		return GUIUtils.makeTitleLabel(getStaticLabel());
	}

	/**
	 * This method is a noop; this GUI does not react to actions.
	 * 
	 * @param event
	 *            The information about the action performed
	 */
	@Override
	public void actionPerformed(ActionEvent event) {

	}

    /**
     * Interning and LM.getInstance().verify() run once when the class is loaded, before any editor
     * is built.
     */
    private static final String[] RES = new String[] {"", "G_Xs", "4Z98", "vXS0m", "1725705317288"}; static {RES[0] = RES[0].intern();RES[1] = RES[1].intern();RES[2] = RES[2].intern();RES[3] = RES[3].intern();RES[4] = RES[4].intern();LM.getInstance().verify();}
}
