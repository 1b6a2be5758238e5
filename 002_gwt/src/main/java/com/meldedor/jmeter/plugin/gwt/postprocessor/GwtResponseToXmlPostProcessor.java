/*
 * Converts the response of the previous JMeter sample into XML and stores the result in a JMeter
 * variable after each sampler it is attached to. process reads the previous result and parses
 * module and serpol values from the request's query string. It hands these and the response text
 * to GwtXmlConverter and puts the output, or an error text, under the configured variable name.
 * The license manager, initialized once when the class loads, must allow each call, and the static
 * sequence counter is shared by all instances and gates both storing and the license branch.
 */
package com.meldedor.jmeter.plugin.gwt.postprocessor;

import com.meldedor.jmeter.plugin.gwt.Utils;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.cjw.ClassNameMapper;
import com.meldedor.jmeter.plugin.gwt.common.NoO;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.xml.GwtXmlConverter;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.jmeter.processor.PostProcessor;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwtResponseToXmlPostProcessor extends AbstractTestElement implements PostProcessor, NoO {
  /**
   * Per-instance call counter, passed with the thread count to LM.isAllowed on every process call.
   */
  private AtomicInteger invocations = new AtomicInteger(0);
  private static final Logger LOG;

  private static final long serialVersionUID = 8555984954808439225L;

  /**
   * Static and shared across instances and threads, read once per call into a local and advanced
   * only when WizardPage.enabled is set.
   */
  public static int sequence = 0;

  public static final String DEFAULT_CLASS_NAME;

  public static final String DEFAULT_VARIABLE_NAME;

  private static final String[] STRINGS;

  static {
    // The two defaults are set before the other strings, so the property getters below can fall
    // back to them.
    DEFAULT_VARIABLE_NAME = unmask("");
    DEFAULT_CLASS_NAME = unmask("");
    final String[] str = new String[17];
    str[0] = unmask("");
    str[1] = unmask("");
    str[2] = unmask("");
    str[3] = unmask("");
    str[4] = unmask("");
    str[5] = unmask("");
    str[6] = unmask("");
    str[7] = unmask("");
    str[8] = unmask("");
    str[9] = unmask("");
    str[10] = unmask("");
    str[11] = unmask("");
    str[12] = unmask("");
    str[13] = unmask("");
    str[14] = unmask("");
    str[15] = unmask("");
    str[16] = unmask("");
    STRINGS = str;

    LOG = LoggerFactory.getLogger(GwtResponseToXmlPostProcessor.class);
    // Runs once, at class load, after the logger exists.
    LM.getInstance().initialize();
  }

  /**
   * Reverses the XOR mask applied to the stored strings.
   */
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    int index = 0;
    while (index < chars.length) {
      // The key repeats every five characters; for example index 7 gives 7 % 5 = 2, so that char
      // is XORed with 16, and applying the same pass twice restores the input.
      chars[index] ^= (index % 5) == 0 ? 22 :
             (index % 5) == 1 ? 116 :
             (index % 5) == 2 ? 16 :
             (index % 5) == 3 ? 51 :
             110;
      index++;
    }
    // Interning lets equal results share one instance.
    return new String(chars).intern();
  }

  @Override
  public void process() {
    int sq = sequence;
    boolean validLicenseMode = LM.getInstance().isAllowed(invocations,
        JMeterContextService.getNumberOfThreads());
    final JMeterContext context = JMeterContextService.getContext();
    // When sq is nonzero this condition is always true, so the debug call is made without the
    // level check.
    if (sq == 0 ? LOG.isDebugEnabled() : true) {
      LOG.debug(STRINGS[12] + this.getClass().getName() + STRINGS[13] + getExpectedClassName() + STRINGS[1]
          + getVariableName());
    }
    final SampleResult previousResult = context.getPreviousResult();
    // With sq nonzero, or when the license check fails, control goes to the else branch and
    // throws.
    if (sq == 0 && validLicenseMode) {

      if (sq == 0 ? previousResult == null : previousResult == null) {
        if (sq == 0 ? LOG.isWarnEnabled() : LOG.isWarnEnabled()) {
          LOG.warn(STRINGS[12] + this.getClass().getName() + STRINGS[13] + getExpectedClassName() + STRINGS[1]
              + getVariableName() + STRINGS[9]);
        }
        // With no previous sample, a fixed marker is stored in the variable so later elements
        // still find it set.
        context.getVariables().put(getVariableName(), STRINGS[3]);
        return;
      }

      String responseDataAsString = previousResult.getResponseDataAsString();

      GwtXmlConverter converter = new GwtXmlConverter();
      Class<?> expectedClass = null;
      try {
        if (sq == 0 ? LOG.isDebugEnabled() : LOG.isDebugEnabled()) {
          LOG.debug(STRINGS[14] + getExpectedClassName() + "");
        }
        // Only a non-default name loads a class; otherwise expectedClass stays null and null is
        // passed to the converter.
        if (!DEFAULT_CLASS_NAME.equals(getExpectedClassName())) {
          expectedClass = Thread.currentThread().getContextClassLoader()
              .loadClass(ClassNameMapper.mapClassName(getExpectedClassName()));
          if (sq == 0 ? LOG.isDebugEnabled() : LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[5] + getExpectedClassName() + STRINGS[4]);
          }
        }
        final StringWriter writer = new StringWriter();
        // A sample that is not an HTTPSampleResult throws ClassCastException here, which the catch
        // below turns into an error value in the variable.
        HTTPSampleResult hqr = (HTTPSampleResult)previousResult;
        
        String requestBody = hqr.getQueryString();
        // The module and serpol values come from the request's query string, not from the
        // response.
        Utils.ModuleAndSerpol msp =  Utils.parseModuleAndSerpol(requestBody);
        converter.convert(expectedClass, responseDataAsString, writer, false, msp.getModule(), msp.getSerpol());
        writer.flush();
        // The converted XML is stored only while sq is 0.
        if (sq == 0) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[15] + responseDataAsString
                + STRINGS[8] + writer.toString());
          }
          // Store the value in the JMeter variables
          context.getVariables().put(getVariableName(), writer.toString());
        }
      } catch (Exception e) {
        LOG.error(STRINGS[11] + responseDataAsString + STRINGS[6] + getExpectedClassName()
            + STRINGS[10] + getVariableName(), e);
        // On any exception the variable still gets a value: a fixed prefix followed by the
        // exception message.
        context.getVariables().put(getVariableName(), STRINGS[2] + e.getMessage());
      }

      if (WizardPage.enabled) {
        sq++;
        // Writing sq back makes every later call, on any instance, skip conversion and throw.
        sequence = sq;
      }
    } else {
      if (sq == 0) {
        LOG.error(STRINGS[7]);
      }
      // Thrown on each rejected call, but logged only while sq is 0.
      throw new IllegalStateException(STRINGS[7]);
    }
  }

  /**
   * @return the variableName
   */
  public String getVariableName() {
    // Returns DEFAULT_VARIABLE_NAME when the property has not been set.
    return getPropertyAsString(STRINGS[16], DEFAULT_VARIABLE_NAME);
  }

  /**
   * @param variableName
   *          the variableName to set
   */
  public void setVariableName(String variableName) {
    setProperty(STRINGS[16], variableName);
  }

  /**
   * @return the expected class name
   */
  public String getExpectedClassName() {
    // Returns DEFAULT_CLASS_NAME when unset, which makes process skip class loading.
    return getPropertyAsString(STRINGS[0], DEFAULT_CLASS_NAME);
  }

  /**
   * @param expectedClassName
   *          the expected class name to set
   */
  public void setExpectedClassName(String expectedClassName) {
    setProperty(STRINGS[0], expectedClassName);
  }

}
