/*
 * Checks that the plug-in's request parser yields the same arguments as GWT's own decoder for a
 * GWT-RPC request, and that the pre-processor refuses to run without a licence. A nested service
 * interface and a serializable Dto supply the request's types. REQUEST is public so the renderer
 * test reuses it.
 */
package com.meldedor.jmeter.plugin.gwt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.meldedor.jmeter.plugin.gwt.preprocessor.GwtPreProcessor;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequest;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequestToXmlTransformerXStream;

import java.util.Objects;

import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.threads.JMeterContextService;
import org.junit.jupiter.api.Test;

public class GwtRpcTest {
	public interface EchoService extends RemoteService {
		Dto echo(String text, int times, Dto dto);
	}

	/**
	 * The public no-argument constructor lets GWT create instances when decoding; equals and
	 * hashCode compare name and count so assertArrayEquals matches decoded objects by value.
	 */
	public static class Dto implements IsSerializable {
		String name;
		int count;

		public Dto() {
		}

		public Dto(String name, int count) {
			this.name = name;
			this.count = count;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Dto && Objects.equals(name, ((Dto) o).name) && count == ((Dto) o).count;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, count);
		}
	}

	/** echo("hi", 42, new Dto("n|1", 5)) as a GWT 2.8 client posts it */
	public static final String REQUEST = "7|0|10|http://127.0.0.1/app/|ABC123|" + EchoService.class.getName()
			+ "|echo|java.lang.String/2004016611|I|" + Dto.class.getName() + "|hi|"
			+ SerializabilityUtil.encodeSerializedInstanceReference(Dto.class, RPC.getDefaultSerializationPolicy())
			+ "|n\\!1|1|2|3|4|3|5|6|7|8|42|9|5|10|";

	@Test
	void requestIsParsedWithTheArgumentsGwtDecodes() {
		Object[] expected = { "hi", 42, new Dto("n|1", 5) };
		// GWT's decoder is the reference: the plug-in's parser must give the same three arguments,
		// including "n|1", whose pipe REQUEST carries escaped as n\!1.
		assertArrayEquals(expected, RPC.decodeRequest(REQUEST).getParameters());

		GwtRequest request = new GwtRequestToXmlTransformerXStream().parseRequest(REQUEST);
		assertEquals("echo", request.getMethod());
		assertArrayEquals(expected, request.getParameters());
	}

	@Test
	void preProcessorRefusesWithoutLicence() {
		// A sampler is placed in this thread's JMeter context before process runs; with no licence
		// installed, process must throw IllegalStateException.
		JMeterContextService.getContext().setCurrentSampler(new HTTPSamplerProxy());
		assertThrows(IllegalStateException.class, () -> new GwtPreProcessor().process());
	}
}
