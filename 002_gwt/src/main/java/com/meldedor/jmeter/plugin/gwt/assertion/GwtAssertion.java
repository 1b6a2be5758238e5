package com.meldedor.jmeter.plugin.gwt.assertion;

import com.meldedor.jmeter.plugin.gwt.xml.GwtResponseReader;

import java.io.Serializable;

import org.apache.jmeter.assertions.Assertion;
import org.apache.jmeter.assertions.AssertionResult;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.AbstractTestElement;

/**
 * Fails a sample whose GWT-RPC response is not a success: GWT answers a failed call with HTTP 200 too.
 */
public class GwtAssertion extends AbstractTestElement implements Serializable, Assertion {
	private static final long serialVersionUID = 1L;

	@Override
	public AssertionResult getResult(SampleResult response) {
		AssertionResult result = new AssertionResult(getName());
		String data = response.getResponseDataAsString();
		if (!GwtResponseReader.isOkResponse(data)) {
			result.setFailure(true);
			result.setFailureMessage(data);
		}
		return result;
	}
}
