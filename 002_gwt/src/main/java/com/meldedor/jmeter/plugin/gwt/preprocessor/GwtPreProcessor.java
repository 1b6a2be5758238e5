/*
 * Runs before a JMeter HTTP sampler and rewrites a valid GWT RPC request body into the payload
 * built by GwtRequestToXmlTransformerXStream. process reads the static instanceCount and the LM
 * usage result for this element's callCounter. It then needs an HTTP sampler whose header passes
 * isGwtRequest. Next it takes the serialization policy and module base URL from element
 * properties, or parses them out of the body when empty. Finally it replaces the sampler's
 * arguments with the encoded payload, or on any error with an error text. As a TestStateListener
 * it passes JMeter's thread counts to LM when a test starts and ends.
 */
package com.meldedor.jmeter.plugin.gwt.preprocessor;

import com.meldedor.jmeter.plugin.gwt.Utils;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.common.NoO;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequestToXmlTransformerXStream;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.processor.PreProcessor;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase;
import org.apache.jmeter.protocol.http.util.HTTPArgument;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jmeter.testelement.property.PropertyIterator;
import org.apache.jmeter.threads.JMeterContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal Pre Processor for GWT RPC requests
 */
public class GwtPreProcessor extends AbstractTestElement implements Serializable, PreProcessor, NoO,
		TestStateListener {	
	private static final Logger logger = LoggerFactory.getLogger(GwtPreProcessor.class);

	private static final long serialVersionUID = 233L;
	/**
	 * Each element has its own counter, which process passes by reference to isUsageAllowed on
	 * every call together with the current thread count.
	 */
	private AtomicInteger callCounter = new AtomicInteger(0);
	/**
	 * Static and not synchronized; it starts at 0 and is raised in the constructor only while
	 * WizardPage.toggled is set, and every branch in process and isGwtRequest depends on whether
	 * it is 0.
	 */
	public static int instanceCount = 0;

	/**
	 * Constructor
	 */
	public GwtPreProcessor() {
		super();
		int instanceCountLocal = instanceCount;
		if(WizardPage.toggled) {
			instanceCountLocal++;
			instanceCount = instanceCountLocal;
		}
	}

	/**
	 * @return this instance
	 */
	@SuppressWarnings("unused")
	private Object readResolve() {
		// Returning this keeps the deserialized object itself as the result of deserialization.
		return this;
	}

	/**
	 * Method used by pre-processors to prepare the message
	 */
	@Override
	public void process() {
		int instanceCountLocal = instanceCount;
		boolean isThresholdReached = LM.getInstance().isUsageAllowed(callCounter, JMeterContextService.getNumberOfThreads());
		if(instanceCountLocal == 0) {
			// With a zero count the usage result is inverted, so isThresholdReached ends up true
			// exactly when isUsageAllowed returned false.
			isThresholdReached = !isThresholdReached;
		}
		Sampler threadSampler = getThreadContext().getCurrentSampler();
		boolean mustFail = threadSampler instanceof HTTPSamplerBase;
		if(instanceCountLocal == 0) {
			if (!mustFail) {
				// With a zero count, a sampler that is not an HTTPSamplerBase is left untouched.
				return;
			}
			// For an HTTP sampler with a zero count, failure depends only on the inverted usage
			// result; with a nonzero count mustFail keeps the instanceof result.
			mustFail = isThresholdReached;
		}
		if(mustFail) {
			logger.error(RES[4]);
			// Throwing an IllegalStateException stops this sample instead of sending an unmodified
			// request.
			throw new IllegalStateException(RES[4]);
		}
		HTTPSamplerBase httpSampler = (HTTPSamplerBase) threadSampler;

		if (!isGwtRequest(httpSampler)) {
			// GWT Header not present, we don't do anything.
			return;
		}

		GwtRequestToXmlTransformerXStream reqToXTransf = 
				new GwtRequestToXmlTransformerXStream();
		String data = "";
		try {
			Arguments args = httpSampler.getArguments();
			// This assumes the first argument exists and is an HTTPArgument holding the whole
			// body; otherwise the exception goes to the catch below.
			HTTPArgument argument = (HTTPArgument) args.getArgument(0);
			data = argument.getValue();

			boolean isValid = Utils.isGwtRpcBody(data);
			if(instanceCountLocal == 0) {
				if (isValid) {
					String policy = getSerializationPolicyStrongName();
					if(instanceCountLocal == 0) {
						// An empty property makes the value come from the body between two
						// markers, so configuring the property skips parsing.
						policy = StringUtils.isEmpty(policy) ? extractValueBetween(data, RES[8], RES[11]) : policy;
					}
					String url = getModuleBaseUrl();
					if(instanceCountLocal == 0) {
						url = StringUtils.isEmpty(url) ? extractValueBetween(data, RES[3], RES[5])
								: url;
					}
					String payload = reqToXTransf.encodeRequest(data, url, policy);
					// Clearing the arguments first leaves the encoded payload as the only
					// argument, unnamed and without URL encoding.
					httpSampler.setArguments(new Arguments());
					httpSampler.addNonEncodedArgument("", payload, "");
					if(instanceCountLocal == 0) {
						return;
					}
					WizardPage.toggled = !WizardPage.toggled;
				}
				// Valid bodies have already returned, so an invalid body reaches the debug log
				// only when debug logging is on.
				isValid = logger.isDebugEnabled();
			}
			if(!isValid) {
				return;
			}
			logger.debug(RES[9] + data + RES[6] + 
					RES[10]);
		} catch (Throwable e) {
			// On any Throwable the request body becomes the error text plus the original data, and
			// the stack trace is logged.
			httpSampler.setArguments(new Arguments());
			httpSampler.addNonEncodedArgument("",
					RES[12] + e.getClass() + ""
							+ e.getMessage() + RES[7] + data, "");
			logger.error(
					RES[12] + e.getClass()
							+ "" + e.getMessage() + RES[7]
							+ data, e);
		}
	}

	private String extractValueBetween(String data, String before, String after) {
		// Start is the index just past before, and end is the next occurrence of after. For data
		// "a|b|c" with both markers "|", the start is 2 and the end is 3, giving "b". A missing
		// after gives -1, so substring throws and the catch in process handles it.
		int firstIndice = data.indexOf(before) + before.length();
		int lastIndice = data.indexOf(after, firstIndice);
		return data.substring(firstIndice, lastIndice);
	}

	/**
	 * Is the sampler intends to execute a GWT RPC ?
	 * 
	 * @param httpSampler
	 *            The sampler to investigate
	 * @return true if the httpSampler is intended to execute a GWT RPC Call
	 */
	private boolean isGwtRequest(HTTPSamplerBase httpSampler) {
		int instanceCountLocal = instanceCount;
		HeaderManager headerMgr = 
				httpSampler.getHeaderManager();
        if (instanceCountLocal == 0) {
			// With a zero count, a sampler without a HeaderManager is never treated as a GWT
			// request.
			if (headerMgr == null) {
				return false;
			}
		}
		PropertyIterator it = headerMgr.getHeaders()
				.iterator();
		while (it.hasNext()) {
			JMeterProperty hdr = it.next();
			String name = hdr.getName();
			String value;
			if(instanceCountLocal == 0) {
				boolean isCorrectName = name.equalsIgnoreCase(RES[2]);
				if(instanceCountLocal != 0) {
					return isCorrectName;
				}
				// With a zero count, headers with other names are skipped, and the first header
				// whose name matches RES[2] case-insensitively decides the result through
				// Utils.isGwtContentType on its value.
				if (!isCorrectName) {
					if(instanceCountLocal != 0) {
						break;
					}
					continue;
				}
				value = ((Header) hdr.getObjectValue()).getValue();
			} else {
				// With a nonzero count, the first header's name is tested as the value.
				value = name;
			}
			return Utils.isGwtContentType(value);
		}
		// No matching header, or no headers at all, means the request is not rewritten.
		return false;
	}

	public void setModuleBaseUrl(String moduleBaseUrl) {
		setProperty(RES[1], moduleBaseUrl);
	}

	public void setSerializationPolicyStrongName(
			String serializationPolicyStrongName) {
		// Leaving this property empty makes process parse the policy from the request body.
		setProperty(RES[0], serializationPolicyStrongName);
	}

	public String getModuleBaseUrl() {
		return getPropertyAsString(RES[1]);
	}

	public String getSerializationPolicyStrongName() {
		return getPropertyAsString(RES[0]);
	}
	
	@Override
	public void testEnded() {
		// Both testEnded variants end here, so local and remote test ends report the same way to
		// LM.
		LM.getInstance().onTestEnded(JMeterContextService.getThreadCounts());
	}

	@Override
	public void testEnded(String host) {
		testEnded();
	}

	@Override
	public void testStarted() {
		LM.getInstance().onTestStarted(JMeterContextService.getThreadCounts());
	}

	@Override
	public void testStarted(String host) {
		testStarted();
	}

    /**
     * Interning and LM.getInstance().verify() run once at class load, before any pre-processor is
     * constructed.
     */
    private static final String[] RES = new String[] {"k4zw", "_eOW", "_eOW", "_eOW", "Bc8c", "bIw", "VveQ", "W0if8", "k4zw", "_eOW", "VveQ", "k4zw", "E5O"}; static {RES[0] = RES[0].intern();RES[1] = RES[1].intern();RES[2] = RES[2].intern();RES[3] = RES[3].intern();RES[4] = RES[4].intern();RES[5] = RES[5].intern();RES[6] = RES[6].intern();RES[7] = RES[7].intern();RES[8] = RES[8].intern();RES[9] = RES[9].intern();RES[10] = RES[10].intern();RES[11] = RES[11].intern();RES[12] = RES[12].intern();LM.getInstance().verify();}
}
