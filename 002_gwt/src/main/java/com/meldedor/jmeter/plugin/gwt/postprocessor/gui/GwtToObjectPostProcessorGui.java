/*
 * Provides the Swing editor for a JMeter post-processor that creates and edits
 * GwtResponseToObjectPostProcessor elements through a variable name field and an expected class
 * name field. createTestElement builds an element and fills it through modifyTestElement, while
 * configure copies an element's values back into the fields and clearGui resets them to RES
 * entries. The public static flag enabled is shared with GwtPostProcessorGui: both
 * modifyTestElement methods read it, and configure here inverts it whenever WizardPage.toggled is
 * set.
 */
package com.meldedor.jmeter.plugin.gwt.postprocessor.gui;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.common.GUIUtils;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.postprocessor.GwtResponseToObjectPostProcessor;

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
 * GUI for the GWT to Object Post Processor
 */
public class GwtToObjectPostProcessorGui extends AbstractPostProcessorGui implements ActionListener {
	private static final long serialVersionUID = 231L;

	private static final Logger logger = LoggerFactory.getLogger(GwtToObjectPostProcessorGui.class);
	/**
	 * Created in buildLayout, so never null after construction.
	 */
	private JLabeledTextField variableNameField;
	private JLabeledTextField expectedClassNameField;
	
	/**
	 * Mutable static state shared by every editor of both post-processor types; it starts false
	 * and is inverted in configure below.
	 */
	public static boolean enabled = false;

	/**
	 * Build a GWT to Object Post Processor
	 */
	public GwtToObjectPostProcessorGui() {
		// buildLayout must run first because every other method reads the two fields.
		buildLayout();
	}

	@Override
	public String getStaticLabel() {
		return MessageUtils.getMessage(getLabelResource());
	}

	@Override
	public String getLabelResource() {
		return RES[0];
	}

	@Override
	public TestElement createTestElement() {
		GwtResponseToObjectPostProcessor sampler = new GwtResponseToObjectPostProcessor();
		// Filling the new element from the fields makes it match what the editor shows.
		modifyTestElement(sampler);
		return sampler;
	}
	
	@Override
	public void modifyTestElement(TestElement te) {
		// The common element settings are stored before the early return, so they survive even
		// when the two properties are skipped.
		super.configureTestElement(te);
    	// This returns only if the flag is false and the element is of another type; with the flag
    	// set, a foreign element reaches the cast and throws ClassCastException.
    	if (!enabled && !(te instanceof GwtResponseToObjectPostProcessor)) {
    		return;
    	}
		GwtResponseToObjectPostProcessor sampler = (GwtResponseToObjectPostProcessor) te;
		sampler.setVariableName(variableNameField.getText());
		sampler.setExpectedClassName(expectedClassNameField.getText());
	}
	
	@Override
	public void clearGui() {
		super.clearGui();
		// The defaults are RES entries, so clearing does not restore any earlier element values.
		variableNameField.setText(RES[2]);
		expectedClassNameField.setText(RES[1]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(TestElement te) {
		// Capturing the flag before super.configure means the inversion below is based on its
		// value at entry.
		boolean enabledLocal = enabled;
		super.configure(te);
		// The cast requires a GwtResponseToObjectPostProcessor; any other type throws
		// ClassCastException.
		GwtResponseToObjectPostProcessor sampler = (GwtResponseToObjectPostProcessor) te;
		variableNameField.setText(sampler.getVariableName());
		expectedClassNameField.setText(sampler.getExpectedClassName());
		if(WizardPage.toggled) {
			// While WizardPage.toggled stays true, each configure call inverts enabled, so calls
			// alternate it between true and false.
			enabled = !enabledLocal;
		}
	}

	/**
	 * Build the GUI
	 */
	private void buildLayout() {
		setBorder(makeBorder());
		// Children stack vertically in add order: title panel first, then the two fields.
		setLayout(new VerticalLayout(5, 3));

		variableNameField = new JLabeledTextField(
				MessageUtils.getMessage(RES[3]));
		expectedClassNameField = new JLabeledTextField(
				MessageUtils.getMessage(RES[4]));
		add(makeTitlePanel());
		add(variableNameField);
		add(expectedClassNameField);		
	}

	@Override
	protected Component createTitleLabel() {
		// The title label shows the text resolved through MessageUtils.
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
     * Interning and LM.getInstance().verify() run once at class load, before the first editor
     * exists.
     */
    private static final String[] RES = new String[] {"", "fEhk", "4725705317288", "nScus7059", "ukJe"}; static {RES[0] = RES[0].intern();RES[1] = RES[1].intern();RES[2] = RES[2].intern();RES[3] = RES[3].intern();RES[4] = RES[4].intern();LM.getInstance().verify();}
}
