/*
 * Converts the response body of the sample that just ran into a Java object and stores it in the
 * thread's JMeter variables under a configurable name. Each process call first passes a license
 * check and throws if it fails. The response text goes through GwtXmlConverter, together with an
 * optional target class and the module and serpol values parsed from the request query string. A
 * missing previous result stores null, and any conversion failure stores an error string in place
 * of the object.
 */
package com.meldedor.jmeter.plugin.gwt.postprocessor;

import com.meldedor.jmeter.plugin.gwt.Utils;
import com.meldedor.jmeter.plugin.gwt.cjw.ClassNameMapper;
import com.meldedor.jmeter.plugin.gwt.common.NoO;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.xml.GwtXmlConverter;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.jmeter.processor.PostProcessor;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMeter post-processor component which converts GWT-RPC response to Java object
 * and stock it a JMeter global variable.
 */
public class GwtResponseToObjectPostProcessor extends AbstractTestElement implements PostProcessor,
		NoO {

	private static final long serialVersionUID = 8555984954808439225L;

	/** Masked string constants, unmasked at class initialization. */
	private static final String[] TEXTS;

	/** Logger. */
	private static final Logger log;

	/**
	 * Per-instance counter handed to the license check on every process call, together with the
	 * current thread count; it is atomic because several threads may call process on it at once.
	 */
	private AtomicInteger sampleCounter = new AtomicInteger();
	
	/** Initialize license. */
	static {
		// Both public constants are declared further down but, being static final without
		// initializers, they must be assigned here.
		DEFAULT_VARIABLE_NAME = decode("");
		DEFAULT_CLASS_NAME = decode("");
		String[] texts = new String[11];
		texts[0] = decode("");
		texts[1] = decode("");
		texts[2] = decode("");
		texts[3] = decode("");
		texts[4] = decode("");
		texts[5] = decode("");
		texts[6] = decode("");
		texts[7] = decode("");
		texts[8] = decode("");
		texts[9] = decode("");
		texts[10] = decode("");
		TEXTS = texts;
		log = LoggerFactory.getLogger(GwtResponseToObjectPostProcessor.class);
		// License initialization runs last, after the texts and the logger exist.
		LM.getInstance().initialize();
	}

	/** Reverses the XOR masking applied to the string constants. */
	private static String decode(String masked) {
		// Each character is XORed with one of five fixed values, chosen by its position modulo 5,
		// so applying the same routine twice restores the input.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 8;
				break;
			case 1:
				mask = 86;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 101;
				break;
			default:
				mask = 105;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning lets equal constants share one String instance.
		return new String(chars).intern();
	}

	public void process() {
		// The check runs before any work, so a failed check aborts the sample with an exception
		// instead of writing the variable.
		if (!LM.getInstance().isValid(sampleCounter, JMeterContextService.getNumberOfThreads())) {
			log.error(TEXTS[8]);
			throw new IllegalStateException(TEXTS[8]);
		}

		JMeterContext context = JMeterContextService.getContext();
		if (log.isDebugEnabled()) {
			log.debug(TEXTS[2],
					this.getClass().getName(), getExpectedClassName(), getVariableName());
		}

		SampleResult result = context.getPreviousResult();
		if (result == null) {
			if (log.isWarnEnabled()) {
				log.warn(TEXTS[4],
						new Object[] { this.getClass().getName(), getExpectedClassName(), getVariableName() });
			}
			// Writing null clears any object left under this name by an earlier iteration.
			context.getVariables().putObject(getVariableName(), null);
			return;
		}

		String gwtResponse = result.getResponseDataAsString();

		GwtXmlConverter converter = new GwtXmlConverter();
		try {
			if (log.isDebugEnabled()) {
				log.debug(TEXTS[10], getExpectedClassName());
			}

			Class<?> clazz = null;
			// When the configured class name equals the default, clazz stays null and the
			// converter gets no target type.
			if (!DEFAULT_CLASS_NAME.equals(getExpectedClassName())) {
				// Find expected class :
				String mappedClass = ClassNameMapper.mapClassName(getExpectedClassName());
				// An unknown mapped name makes loadClass throw ClassNotFoundException, which the
				// catch below turns into the error string.
				clazz = Thread.currentThread().getContextClassLoader().loadClass(mappedClass);
				if (log.isDebugEnabled()) {
					log.debug(TEXTS[6], getExpectedClassName());
				}

			}

			// The cast expects an HTTP sample; any other result type throws ClassCastException
			// inside the try and is reported the same way.
			Utils.ModuleAndSerpol moduleAndSerpol = Utils.parseModuleAndSerpol(((HTTPSampleResult) result).getQueryString());

			Object obj = converter.toObject(clazz, gwtResponse, moduleAndSerpol.getModule(), moduleAndSerpol.getSerpol());
			if (log.isDebugEnabled()) {
				log.debug(TEXTS[5], new Object[] { gwtResponse,
						obj == null ? TEXTS[7] : obj.getClass(), getVariableName() });
			}

			context.getVariables().putObject(getVariableName(), obj);

		} catch (Exception ex) {
			log.error(TEXTS[9], new Object[] {
					gwtResponse, getExpectedClassName(), getVariableName(), ex });
			// On failure the variable holds a String rather than the converted object, so later
			// elements reading it must expect either type.
			context.getVariables().put(getVariableName(), TEXTS[3] + ex.getMessage());
		}

	}

	/** Default value of JMeter global variable */
	public static final String DEFAULT_VARIABLE_NAME;

	public String getVariableName() {
		// Returns the default name when the property was never set.
		return getPropertyAsString(TEXTS[1], DEFAULT_VARIABLE_NAME);
	}

	public void setVariableName(String variableName) {
		setProperty(TEXTS[1], variableName);
	}

	/** Default value of expected class */
	public static final String DEFAULT_CLASS_NAME;

	public String getExpectedClassName() {
		return getPropertyAsString(TEXTS[0], DEFAULT_CLASS_NAME);
	}

	public void setExpectedClassName(String className) {
		setProperty(TEXTS[0], className);
	}

}
