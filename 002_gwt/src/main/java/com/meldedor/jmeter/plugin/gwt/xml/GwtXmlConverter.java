package com.meldedor.jmeter.plugin.gwt.xml;

import com.meldedor.jmeter.plugin.gwt.response.GwtResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Converts GWT-RPC requests and responses to XML and back, with XStream.
 */
public class GwtXmlConverter {
	private final XStream xstream = new XStream();

	public GwtXmlConverter() {
		// the XML is the test plan's own: it names the application's RPC types
		xstream.addPermission(AnyTypePermission.ANY);
	}

	public void toXml(Object object, OutputStream out, boolean prettyPrint) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		xstream.marshal(object, xmlWriter(writer, prettyPrint));
		writer.flush();
	}

	public Object fromXml(String xml) {
		return xstream.fromXML(xml);
	}

	/**
	 * @return the object a GWT-RPC response payload holds, read as the given class (null: as it comes)
	 */
	public Object toObject(Class<?> clazz, String response, String moduleBaseUrl, String strongName) {
		return new GwtResponseReader().readResponse(response, clazz, moduleBaseUrl, strongName);
	}

	/**
	 * Writes the object a GWT-RPC response payload holds as XML.
	 */
	public void convert(Class<?> clazz, String response, Writer writer, boolean prettyPrint, String moduleBaseUrl,
			String strongName) throws IOException {
		xstream.marshal(new GwtResponse(toObject(clazz, response, moduleBaseUrl, strongName)),
				xmlWriter(writer, prettyPrint));
		writer.flush();
	}

	private static HierarchicalStreamWriter xmlWriter(Writer writer, boolean prettyPrint) {
		return prettyPrint ? new PrettyPrintWriter(writer) : new CompactWriter(writer);
	}
}
