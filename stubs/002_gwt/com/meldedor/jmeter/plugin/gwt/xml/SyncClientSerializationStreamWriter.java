// Small stand-in for the JVM GWT-RPC request writer of a third-party library that Maven Central does not serve:
// only the members the callers use, written from them and the GWT-RPC wire format as gwt-servlet 2.8.2 reads it.
// GWT's own ServerSerializationStreamWriter serializes the values; its output is put into the request form
// "version|flags|string count|strings|tokens|".
package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.RpcToken;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.rpc.impl.AbstractSerializationStream;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

public class SyncClientSerializationStreamWriter extends AbstractSerializationStream {
	private final ServerSerializationStreamWriter out;
	private final String moduleBaseURL;
	private final String strongName;
	private final String xsrfToken;

	public SyncClientSerializationStreamWriter(String gwtVersion, String moduleBaseURL, String strongName,
			SerializationPolicy policy, String xsrfToken) {
		out = new ServerSerializationStreamWriter(policy, Integer.parseInt(gwtVersion));
		this.moduleBaseURL = moduleBaseURL;
		this.strongName = strongName;
		this.xsrfToken = xsrfToken;
	}

	public void prepareToWrite() throws SerializationException {
		out.prepareToWrite();
		out.writeString(moduleBaseURL);
		out.writeString(strongName);
		if (xsrfToken != null) {
			addFlags(FLAG_RPC_TOKEN_INCLUDED);
			out.serializeValue(new XsrfToken(xsrfToken), RpcToken.class);
		}
	}

	public void writeString(String value) {
		out.writeString(value);
	}

	public void writeInt(int value) {
		out.writeInt(value);
	}

	/** Writes the name a parameter type has in a request (primitives by their JNI letter). */
	public void writeTypeDescription(Class<?> type) {
		out.writeString(SerializabilityUtil.getSerializedTypeName(type));
	}

	public void writeValue(Class<?> type, Object value) throws SerializationException {
		out.serializeValue(value, type);
	}

	@Override
	public String toString() {
		out.setFlags(getFlags());
		return SyncRPCResponseStreamReader.toRequestForm(out.toString(), "");
	}
}
