/*
 * Renders a JMeter sample result in a results tab, showing a converted form of the body when the
 * result is judged to be a GWT RPC response and plain text otherwise. Detection checks response
 * headers, then the body's prefix, against entries of a string table built once in the static
 * initializer. Conversion reads module and serpol from the HTTP query string and passes them with
 * the body to GwtXmlConverter, which writes into a StringWriter. The public static bypass flag
 * changes branches in detection, rendering and conversion.
 */
package com.meldedor.jmeter.plugin.gwt.renderer;

import com.meldedor.jmeter.plugin.gwt.Utils;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.xml.GwtXmlConverter;

import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.ResultRenderer;
import org.apache.jmeter.visualizers.SamplerResultTab;
import org.apache.jmeter.visualizers.ViewResultsFullVisualizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderAsGwtRPCResponse extends SamplerResultTab implements ResultRenderer {
	private static final Logger log;
	private static final String[] stringTable;
	public static boolean bypass;

	static {
		// each entry is XOR-encoded with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		// Nine slots, one per encoded entry; other methods read entries only by index.
		String[] v = new String[9];

		for (int pv = 0; pv < v.length; pv++) {
			char[] chars = encoded[pv].toCharArray();

			for (int i = 0; i < chars.length; i++) {
				int key;
				// The key depends on position mod 5, so it repeats every five characters;
				// character 7, for example, uses the case 2 key.
				switch (i % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 110;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}

			v[pv] = new String(chars).intern();
		}

		stringTable = v;
		log = LoggerFactory.getLogger(RenderAsGwtRPCResponse.class);
		// Runs once at class load, after the table and logger are set.
		LM.getInstance().checkLicense();
	}

	/**
	 * With bypass false, true if headers contain entry 8 or 7, or the body starts with entry 6 or
	 * 5; with bypass true, only entry 8 in headers or entry 6 as prefix counts.
	 */
	static boolean isGwtRpcResponse(SampleResult result) {
		boolean flag = RenderAsGwtRPCResponse.bypass;
		boolean cond = result.getResponseHeaders().contains(stringTable[8]);

		if (!flag) {
			if (cond) {
				return true;
			}

			cond = result.getResponseHeaders().contains(stringTable[7]);
		}

		if (cond) {
			return true;
		}

		// The body is read only when no header matched.
		String body = result.getResponseDataAsString();

		cond = body.startsWith(stringTable[6]);

		if (flag) return cond;
		if (!cond && !body.startsWith(stringTable[5])) return false;

		return true;
	}

	public void renderResult(SampleResult result) {
		boolean flag = RenderAsGwtRPCResponse.bypass;

		if (!flag) {
			if (isGwtRpcResponse(result)) {
				String resultText = ViewResultsFullVisualizer.getResponseAsString(result);

				try {
					this.results.setContentType(stringTable[2]);
					String converted = resultText;
					if (!flag) {
						// A null response text is shown as an empty string instead of being
						// converted.
						converted = converted == null ? "" : convertResponse(result, null, resultText);
					}
					this.results.setText(converted);
					this.results.setCaretPosition(0);
					resultsScrollPane.setViewportView(this.results);
				} catch (Throwable t) {
					// Catching Throwable puts any conversion failure, Errors included, into the
					// tab as text rather than letting it escape the renderer.
					final String stackTrace = Utils.logAndDescribeError(log, resultText, t);
					this.results.setContentType(stringTable[0]);
					this.results.setText(stackTrace);
					this.results.setCaretPosition(0);
					resultsScrollPane.setViewportView(this.results);
				}

				if (!flag) return;

				WizardPage.alternateFlow = !WizardPage.alternateFlow;
			}

			this.results.setContentType(stringTable[0]);
		}

		// With bypass true, entry 3 is shown as is. Otherwise a data type equal to entry 3, or an
		// empty or null one, shows the full response, and any other data type shows entry 1.
		String resultText = stringTable[3];

		if (!flag) {
			if (!resultText.equals(result.getDataType())) {
				resultText = result.getDataType();

				if (!flag) {
					if (!StringUtils.isEmpty(resultText)) {
						resultText = stringTable[1];
					} else {
						resultText = ViewResultsFullVisualizer.getResponseAsString(result);
					}
				}
			} else {
				resultText = ViewResultsFullVisualizer.getResponseAsString(result);
			}
		}

		this.results.setText(resultText);
		this.results.setCaretPosition(0);

		resultsScrollPane.setViewportView(this.results);
	}

	/**
	 * The cast means a non-HTTP sample result fails with ClassCastException before conversion
	 * starts.
	 */
	static String convertResponse(SampleResult sampleResult, final Class<?> clazz, final String response)
			throws Exception
	{
		GwtXmlConverter converter = new GwtXmlConverter();
		StringWriter sw = new StringWriter();
		Utils.ModuleAndSerpol moduleAndSerpol = Utils.parseModuleAndSerpol(((HTTPSampleResult) sampleResult).getQueryString());

		try {
			converter.convert(clazz, response, sw, true, moduleAndSerpol.getModule(), moduleAndSerpol.getSerpol());
		} catch (Exception e) {
			if (bypass) throw e;

			// Only a ClassNotFoundException root cause triggers a retry with String.class; if the
			// retry fails, the first exception is rethrown so the caller sees the original cause.
			if (Utils.getRootCause(e) instanceof ClassNotFoundException) {
				try {
					converter.convert(String.class, response, sw, true, moduleAndSerpol.getModule(), moduleAndSerpol.getSerpol());
				} catch (Exception ex) {
					throw e;
				}
			} else throw e;
		}

		return sw.toString();
	}

	@Override
	public String toString() {
		// The tab's display name is looked up as a message using entry 4 as the key.
		return MessageUtils.getMessage(stringTable[4]);
	}
}
