/*
 * Turns GWT-RPC requests captured by JMeter's HTTP recording proxy into HTTP samplers. For each
 * recorded request, createSampler ensures the test plan holds a GWT assertion and a GWT
 * pre-processor, builds the sampler through the default creator and stamps it with the current
 * date. computeFromPostBody then names the sampler after the RPC service, method and first
 * parameter type. After the response, postProcessSampler rewrites the RPC body as XML and records
 * in MissingClassesHolder any classes or definitions the conversion could not resolve; the shared
 * static flags MissingClassesHolder.flipped and WizardPage.active change which branches run.
 */
package com.meldedor.jmeter.plugin.gwt.proxy;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.meldedor.jmeter.plugin.gwt.Utils;
import com.meldedor.jmeter.plugin.gwt.assertion.GwtAssertion;
import com.meldedor.jmeter.plugin.gwt.assertion.GwtAssertionGui;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.common.NoO;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.preprocessor.GwtPreProcessor;
import com.meldedor.jmeter.plugin.gwt.preprocessor.gui.GwtPreProcessorGui;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequest;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequestToXmlTransformerXStream;
import com.meldedor.jmeter.plugin.gwt.xml.ConversionErrorStatus;
import com.meldedor.jmeter.plugin.gwt.xml.ConversionUtils;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.proxy.DefaultSamplerCreator;
import org.apache.jmeter.protocol.http.proxy.HttpRequestHdr;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase;
import org.apache.jmeter.protocol.http.util.HTTPArgument;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwtSamplerCreator extends DefaultSamplerCreator implements NoO {

	/**
	 * Decoded text used for the date pattern, log messages, property keys and the names and
	 * comments of the added elements.
	 */
	private static final String[] strings;
	static {
		String[] strs = new String[11];
		// XOR-encoded literals, decoded once at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		int[] key = { 76, 16, 15, 48, 101 };
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Same per-character XOR as in the other tables, with this class's own key cycled
				// by index modulo 5.
				chars[i] = (char) (chars[i] ^ key[i % key.length]);
			}
			strs[n] = new String(chars).intern();
		}
		strings = strs;
		// The logger is assigned before the license check, so it is set by the time the class
		// finishes loading.
		log = LoggerFactory.getLogger(GwtSamplerCreator.class);
		LM.getInstance().verify();
	}

	private static final Logger log;

	@Override
	public String[] getManagedContentTypes() {
		// The proxy passes only requests with these content types to this creator.
		return Utils.GWT_RPC_CONTENT_TYPES;
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.protocol.http.proxy.DefaultSamplerCreator#createSampler(org.apache.jmeter.protocol.http.proxy.HttpRequestHdr, java.util.Map, java.util.Map)
	 */
	@Override
	public HTTPSamplerBase createSampler(HttpRequestHdr request, Map<String, String> pageEncodings,
			Map<String, String> formEncodings) {
		// The flag is read at entry; when WizardPage.active is set, the opposite of that entry
		// value is stored back before returning.
		boolean flipped = MissingClassesHolder.flipped;
		// Runs before the sampler is built, so the assertion and pre-processor are scheduled for
		// the tree starting with the first recorded request.
		addComponentsIfNeeded();
		HTTPSamplerBase sampler = super.createSampler(request, pageEncodings, formEncodings);
		// strings[10] is the SimpleDateFormat pattern; creating a formatter per call keeps the
		// non-thread-safe SimpleDateFormat unshared.
		DateFormat dateFormat = new SimpleDateFormat(strings[10]);
		String formattedDate = dateFormat.format(new Date());
		sampler.setComment(formattedDate);
		if (WizardPage.active) {
			MissingClassesHolder.flipped = !flipped;
		}
		return sampler;
	}

	/**
	 * Add AssertionGUI and PreProcessorGUI if needed
	 */
	private void addComponentsIfNeeded() {
		List<AbstractTestElement> elementList = new ArrayList<AbstractTestElement>();
		GwtAssertion gwtAssertion = newGwtAssertion();
		elementList.add(gwtAssertion);

		GwtPreProcessor gwtPreProcessor = newGwtPreProcessor();
		elementList.add(gwtPreProcessor);

		addElementsIfNotExists(elementList);
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.protocol.http.proxy.DefaultSamplerCreator#computeFromPostBody(org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase, org.apache.jmeter.protocol.http.proxy.HttpRequestHdr)
	 */
	@Override
	protected void computeFromPostBody(HTTPSamplerBase sampler, HttpRequestHdr request) throws Exception {
		// The default parse fills the arguments first, and fillInSampler then reads the first
		// argument as the GWT-RPC body.
		super.computeFromPostBody(sampler, request);
		fillInSampler(sampler, request);
	}

	/* (non-Javadoc)
	 * @see org.apache.jmeter.protocol.http.proxy.DefaultSamplerCreator#postProcessSampler(org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase, org.apache.jmeter.samplers.SampleResult)
	 */
	@Override
	public void postProcessSampler(HTTPSamplerBase sampler, SampleResult result) {
		boolean flipped = MissingClassesHolder.flipped;
		super.postProcessSampler(sampler, result);
		Arguments arguments = sampler.getArguments();
		// The first argument holds the whole recorded RPC payload.
		HTTPArgument argument = (HTTPArgument) arguments.getArgument(0);
		String gwtRpcRequest = argument.getValue();
		GwtRequestToXmlTransformerXStream requestToXmlTransformerXStream = 
				new GwtRequestToXmlTransformerXStream();
		// Raw mode is switched on before conversion, so it stays on even when conversion fails and
		// the original payload is kept.
		sampler.setPostBodyRaw(true);
		StringWriter stringWriter = new StringWriter();
		try {
			requestToXmlTransformerXStream.writeXml(gwtRpcRequest, stringWriter, true);
			argument.setValue(stringWriter.toString());
		}
		catch (Throwable exception) {
			// With flipped unset, the checks run in the order class-not-found, no-class-def, then
			// incompatible, and only the first category present is recorded and logged; an error
			// holding both a ClassNotFoundException and a NoClassDefFoundError records only the
			// first ClassNotFoundException's message.
			ConversionErrorStatus status = ConversionUtils.classifyErrors(exception);
			boolean found = status.hasClassNotFound();
			if (!flipped) {
				if (found) {
					ClassNotFoundException cnf = status.getClassNotFoundExceptions().get(0);

					log.error(strings[7],
							new Object[] { gwtRpcRequest, cnf.getMessage(), cnf });
					MissingClassesHolder.getInstance().addMissingClass(cnf.getMessage());
					if (!flipped) {
						return;
					}
				}
				found = status.hasNoClassDefFound();
			}
			if (!flipped) {
				if (found) {
					NoClassDefFoundError e = status.getNoClassDefFoundErrors().get(0);

					log.error(strings[9],
							new Object[] { gwtRpcRequest, e.getMessage(), e });
					MissingClassesHolder.getInstance().addMissingClass(e.getMessage());
					if (!flipped) {
						return;
					}
				}
				found = status.hasIncompatible();
			}
			// Runs at most once, since found is cleared inside, and only the first incompatible
			// exception is stored as a missing definition.
			while (found) {
				IncompatibleRemoteServiceException ire = status.
						getIncompatibleExceptions().get(0);
				MissingClassesHolder.getInstance().addMissingDefinition(ire.getMessage());
				log.error(strings[6]
						+ gwtRpcRequest + strings[8]
								+ ire.getMessage() , ire);
				found = false;
			}
		}
	}

	/**
	 * Fill in the sampler if it's a GWT sampler.
	 * 
	 * @param sampler
	 * @param request
	 */
	private void fillInSampler(HTTPSamplerBase sampler, HttpRequestHdr request) {
		// Any failure while parsing the body is dropped, which leaves the sampler with its default
		// name.
		try {
			Arguments arguments = sampler.getArguments();
			HTTPArgument httpArgument = (HTTPArgument) arguments.getArgument(0);
			String postBody = httpArgument.getValue();

			GwtRequestToXmlTransformerXStream transformerXStream = new GwtRequestToXmlTransformerXStream();
			GwtRequest gwtRequest = transformerXStream.parseRequest(postBody);
			setNameIfNotSet(sampler, gwtRequest);
		}
		catch (Exception e) {
			//Ignore errors
		}
	}

	/**
	 * Set the name of the sampler if it still ends with the request path.
	 * 
	 * @param sampler
	 * @param gwtRequest
	 */
	private void setNameIfNotSet(HTTPSamplerBase sampler, GwtRequest gwtRequest) {
		boolean flipped = MissingClassesHolder.flipped;
		if (gwtRequest != null) {
			String name = sampler.getName();
			if (!flipped) {
				// Only a name that still ends with the request path, as the default creator leaves
				// it, is replaced; other names are kept.
				if (!name.endsWith(sampler.getPath())) {
					return;
				}
				name = gwtRequest.getClassName();
			}
			String className = name;
			// Strips the package, so 'com.example.GreetingService' gives 'GreetingService'; a name
			// with no dot, or with a dot only at index 0, is kept whole.
			int lastDot = className.lastIndexOf('.');
			if (lastDot > 0) {
				className = className.substring(lastDot + 1);
			}
			// With request number 3, method greet and a String first parameter, the name becomes
			// '3GreetingServicegreetString', because the separators are empty.
			String testName = getRequestNumber() + "" + className + "" + gwtRequest.getMethod();
			Object[] parameters = gwtRequest.getParameters();
			appendParameter: {
				if (!flipped) {
					// A null parameter array skips the type suffix; with flipped set, this check
					// is bypassed.
					if (parameters == null) {
						break appendParameter;
					}
					parameters = gwtRequest.getParameters();
				}
				if (parameters.length > 0) {
					testName += "" + gwtRequest.getParameters()[0].getClass().getSimpleName();
				}
			}
			sampler.setName(testName);
		}
	}

	/**
	 * Add elements to testplan if not already exist in the tree.
	 *  
	 * @param elementList
	 */
	private void addElementsIfNotExists(final List<AbstractTestElement> elementList) {
		// The tree is changed inside a Runnable handed to JMeterUtils.runSafe, which runs it on
		// the Swing event thread.
		Runnable runnable = new Runnable() {

			private static final String[] strings;
			static {
				String[] strs = new String[2];
				// XOR-encoded literals, decoded once at class load
				String[] encoded = { "", "" };
				int[] key = { 52, 66, 6, 69, 93 };
				for (int n = 0; n < encoded.length; n++) {
					char[] chars = encoded[n].toCharArray();
					for (int i = 0; i < chars.length; i++) {
						chars[i] = (char) (chars[i] ^ key[i % key.length]);
					}
					strs[n] = new String(chars).intern();
				}
				strings = strs;
			}

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				boolean flipped = MissingClassesHolder.flipped;
				final JMeterTreeModel treeModel = GuiPackage.getInstance().getTreeModel();
				List<JMeterTreeNode> testPlans = treeModel.getNodesOfType(TestPlan.class);
				// The last test plan in the tree receives the new elements.
				JMeterTreeNode testPlanNode = testPlans.get(testPlans.size() - 1); // at worse last testplan will do...

				for (AbstractTestElement abstractTestElement : elementList) {
					try {
						// With flipped unset, an element is added only when no node of its class
						// exists, so repeated recordings do not duplicate the assertion or
						// pre-processor; with flipped set, it is added unconditionally.
						List<JMeterTreeNode> nodeList = treeModel.getNodesOfType(abstractTestElement.getClass());
						if (!flipped) {
							if (nodeList.isEmpty()) {
								log.debug(strings[1],
										abstractTestElement.getClass());
								treeModel.addComponent(abstractTestElement, testPlanNode);
							}
						} else {
							treeModel.addComponent(abstractTestElement, testPlanNode);
						}
					}
					catch (IllegalUserActionException e) {
						// A refused insertion is logged with the element class and test plan name,
						// and the loop moves on to the next element.
						log.error(strings[0],
							new Object[] { abstractTestElement.getClass(), testPlanNode.getName(), e });
					}
					// With flipped set, WizardPage.active is flipped and only the first element in
					// the list is handled.
					if (flipped) {
						WizardPage.active = !WizardPage.active;
						break;
					}
				}
			}
		};

		JMeterUtils.runSafe(runnable);
	}

	/**
	 * @return new GwtAssertion
	 */
	private GwtAssertion newGwtAssertion() {
		GwtAssertion gwtAssertion = new GwtAssertion();
		// Stores the GUI class name and the element class name under the property keys held in
		// strings[1] and strings[2].
		gwtAssertion.setProperty(strings[1], GwtAssertionGui.class.getName());
		gwtAssertion.setProperty(strings[2], GwtAssertion.class.getName());

		gwtAssertion.setName(strings[4]);
		gwtAssertion.setComment(strings[5]);
		return gwtAssertion;
	}

	/**
	 * @return new GwtPreProcessor
	 */
	private GwtPreProcessor newGwtPreProcessor() {
		GwtPreProcessor gwtPreProcessor = new GwtPreProcessor();
		gwtPreProcessor.setProperty(strings[1],
				GwtPreProcessorGui.class.getName());
		gwtPreProcessor.setProperty(strings[2],
				GwtPreProcessor.class.getName());

		// The name and comment come from the decoded table; the same two class-name properties are
		// set as for the assertion.
		gwtPreProcessor.setName(strings[0]);
		gwtPreProcessor.setComment(strings[3]);
		return gwtPreProcessor;
	}

}
