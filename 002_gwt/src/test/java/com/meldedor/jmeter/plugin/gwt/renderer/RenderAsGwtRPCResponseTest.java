/*
 * Swing test that gives the GWT-RPC renderer an HTTP result carrying the shared request as its
 * query string and a success response that GWT encodes for the echo method. It then reads the text
 * of the results pane and checks that the text starts with the GwtResponse root element.
 */
package com.meldedor.jmeter.plugin.gwt.renderer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gwt.user.server.rpc.RPC;
import com.meldedor.jmeter.plugin.gwt.GwtRpcTest;

import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.visualizers.SamplerResultTab;
import org.junit.jupiter.api.Test;

/** Runs under Xvfb (xvfb-run -a). */
class RenderAsGwtRPCResponseTest {

	@Test
	void showsTheResponseAsXml() throws Exception {
		HTTPSampleResult result = new HTTPSampleResult();
		result.setURL(new URL("http://127.0.0.1/app/echo"));
		result.setHTTPMethod("POST");
		result.setQueryString(GwtRpcTest.REQUEST);
		// getMethods()[0] is echo, the only method the service interface has.
		result.setResponseData(RPC.encodeResponseForSuccess(GwtRpcTest.EchoService.class.getMethods()[0],
				new GwtRpcTest.Dto("n", 5)), "UTF-8");
		result.setDataType(HTTPSampleResult.TEXT);

		RenderAsGwtRPCResponse renderer = new RenderAsGwtRPCResponse();
		String[] shown = new String[1];
		// The renderer builds Swing components, so the calls run on the event thread: right side,
		// init, result, tab pane, then rendering.
		SwingUtilities.invokeAndWait(() -> {
			renderer.setRightSide(new JTabbedPane());
			renderer.init();
			renderer.setSamplerResult(result);
			renderer.setupTabPane();
			renderer.renderResult(result);
			try {
				// The results pane is a private field of SamplerResultTab, which the renderer
				// extends, so it is read by reflection.
				Field results = SamplerResultTab.class.getDeclaredField("results");
				results.setAccessible(true);
				shown[0] = ((JEditorPane) results.get(renderer)).getText();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		// only the root: the object inside comes from GwtResponseReader, whose payload markers are hidden
		assertTrue(shown[0].trim().startsWith("<com.meldedor.jmeter.plugin.gwt.response.GwtResponse>"), shown[0]);
	}
}
