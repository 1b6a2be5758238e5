// Small stand-in for the JVM GWT-RPC response reader of a third-party library that Maven Central does not serve:
// only the members the callers use, written from them and the GWT-RPC wire format as gwt-servlet 2.8.2 writes it.
// The response payload is put into the request form that GWT's own ServerSerializationStreamReader reads, and that
// class does the deserializing.
package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;

import java.util.ArrayList;
import java.util.List;

public class SyncRPCResponseStreamReader implements SerializationStreamReader {
	private final ServerSerializationStreamReader in;

	public SyncRPCResponseStreamReader(SerializationPolicy policy) {
		in = new ServerSerializationStreamReader(Thread.currentThread().getContextClassLoader(),
				(moduleBaseURL, strongName) -> policy);
	}

	/** @param encoded the payload without its "//OK" or "//EX" prefix */
	public void prepareToRead(String encoded) throws SerializationException {
		// null module base URL and strong name, which the request form begins with
		in.prepareToRead(toRequestForm(encoded, "0|0|"));
	}

	/**
	 * Turns the response form "[token n,...,token 1,[string table],flags,version]" into the request form
	 * "version|flags|string count|strings|lead tokens 1..n|".
	 */
	static String toRequestForm(String response, String lead) {
		List<Object> items = parse(response.replace("].concat([", ","));
		int n = items.size();
		@SuppressWarnings("unchecked")
		List<String> strings = (List<String>) items.get(n - 3);
		StringBuilder out = new StringBuilder();
		out.append(items.get(n - 1)).append('|').append(items.get(n - 2)).append('|').append(strings.size()).append('|');
		for (String s : strings) {
			out.append(s.replace("\\", "\\\\").replace("|", "\\!").replace("\0", "\\0")).append('|');
		}
		out.append(lead);
		for (int i = n - 4; i >= 0; i--) {
			out.append(items.get(i)).append('|');
		}
		return out.toString();
	}

	/** @return the items of a JavaScript array literal; the nested string table becomes a list */
	private static List<Object> parse(String js) {
		List<Object> items = new ArrayList<>();
		List<String> nested = null;
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (int i = js.indexOf('[') + 1; i < js.length(); i++) {
			char c = js.charAt(i);
			if (c == '"') {
				i = unquote(js, i + 1, token);
				quoted = true;
			} else if (c == '[') {
				nested = new ArrayList<>();
			} else if (c == ',' || c == ']') {
				if (quoted || token.length() > 0) {
					(nested != null ? (List) nested : items).add(token.toString());
				}
				token.setLength(0);
				quoted = false;
				if (c == ']') {
					if (nested == null) {
						break;
					}
					items.add(nested);
					nested = null;
				}
			} else if (!Character.isWhitespace(c)) {
				token.append(c);
			}
		}
		return items;
	}

	/** Appends the JavaScript string starting at i; @return the index of its closing quote */
	private static int unquote(String js, int i, StringBuilder to) {
		for (char c; (c = js.charAt(i)) != '"'; i++) {
			if (c == '\\') {
				c = js.charAt(++i);
				switch (c) {
				case '0': c = '\0'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'v': c = '\u000B'; break;
				case 'x': c = (char) Integer.parseInt(js.substring(i + 1, i + 3), 16); i += 2; break;
				case 'u': c = (char) Integer.parseInt(js.substring(i + 1, i + 5), 16); i += 4; break;
				default: break;
				}
			}
			to.append(c);
		}
		return i;
	}

	@Override
	public boolean readBoolean() throws SerializationException {
		return in.readBoolean();
	}

	@Override
	public byte readByte() throws SerializationException {
		return in.readByte();
	}

	@Override
	public char readChar() throws SerializationException {
		return in.readChar();
	}

	@Override
	public double readDouble() throws SerializationException {
		return in.readDouble();
	}

	@Override
	public float readFloat() throws SerializationException {
		return in.readFloat();
	}

	@Override
	public int readInt() throws SerializationException {
		return in.readInt();
	}

	@Override
	public long readLong() throws SerializationException {
		return in.readLong();
	}

	@Override
	public Object readObject() throws SerializationException {
		return in.readObject();
	}

	@Override
	public short readShort() throws SerializationException {
		return in.readShort();
	}

	@Override
	public String readString() throws SerializationException {
		return in.readString();
	}
}
