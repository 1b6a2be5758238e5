/*
 * Turns the text of a GWT RPC response into a Java value. readResponse picks a branch by prefix,
 * using isOkResponse or isExceptionResponse, and drops the first four characters. For a normal
 * reply, parseTypeInfo either ends the call early or picks the type to read, and
 * findResponseReader maps that type to a ResponseReader. createStreamReader builds the reader with
 * the serialization policy for the module base URL and strong name. Markers and messages come from
 * CONSTANTS, filled once in the static block.
 */
package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.impl.RequestCallbackAdapter.ResponseReader;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequestToXmlTransformerXStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Helper class for reading response comming from GWT.
 */
public class GwtResponseReader {
	/**
	 * Only primitive classes are keys here, so boxed types other than String and Void fall through
	 * to OBJECT in findResponseReader.
	 */
	private static final Map<Class<?>, ResponseReader> RESPONSE_READERS;

	static {
		// Index 1 is the error marker, 0 the rethrowable marker, 2 and 6 the exception and ok
		// prefixes, and 3 to 5 the exception messages.
		CONSTANTS = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
		RESPONSE_READERS = new HashMap<Class<?>, ResponseReader>();
		RESPONSE_READERS.put(boolean.class, ResponseReader.BOOLEAN);
		RESPONSE_READERS.put(byte.class, ResponseReader.BYTE);
		RESPONSE_READERS.put(char.class, ResponseReader.CHAR);
		RESPONSE_READERS.put(double.class, ResponseReader.DOUBLE);
		RESPONSE_READERS.put(float.class, ResponseReader.FLOAT);
		RESPONSE_READERS.put(int.class, ResponseReader.INT);
		RESPONSE_READERS.put(long.class, ResponseReader.LONG);
		RESPONSE_READERS.put(short.class, ResponseReader.SHORT);
		RESPONSE_READERS.put(void.class, ResponseReader.VOID);
	}

	/**
	 * Restores an encoded constant by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five characters: index 7 gives 7 % 5 = 2, so key 75.
			switch (index % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 125;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	private static ResponseReader findResponseReader(Class<?> returnType) {
		ResponseReader responseReader = RESPONSE_READERS.get(returnType);
		// A null type also misses the map and ends at OBJECT; void is already mapped, so only
		// Void.class reaches the VOID branch below.
		if (responseReader == null) {
			if (returnType == String.class) {
				return ResponseReader.STRING;
			}

			if (returnType == Void.class || returnType == void.class) {
				return ResponseReader.VOID;
			}

			return ResponseReader.OBJECT;
		} else {
			return responseReader;
		}
	}

	private Triple<Boolean, Class, Object> parseTypeInfo(Class<?> callbackClass, String responseJson) {
		// Drops the first and last character of the payload.
		String returnTypeString = responseJson.substring(1, responseJson.length() - 1);

		boolean errorOccured = returnTypeString.substring(0, 2).equals(CONSTANTS[1]);
		if (errorOccured) {
			return Triple.<Boolean, Class, Object> of(true, Void.class, null);
		}

		// Cuts at the last comma twice, so the last two fields are removed: "a,b,c,d" becomes
		// "a,b,c" and then "a,b".
		String returnTypeBinaryPart = returnTypeString.substring(0, returnTypeString.lastIndexOf(','));
		String returnTypeName = returnTypeBinaryPart.substring(0, returnTypeBinaryPart.lastIndexOf(','));

		boolean isExceptionThrown = returnTypeName.endsWith(CONSTANTS[1]);
		if (isExceptionThrown) {
			// The early result carries the text before the first comma, so "a,b" yields "a".
			return Triple.<Boolean, Class, Object> of(true, String.class, returnTypeName.substring(0, returnTypeName.indexOf(',')));
		}

		// Compares the two characters right after the first comma. With no callback class this
		// check alone decides; otherwise it applies only when the callback is Object.class.
		boolean isRethrowableException = callbackClass == null ? returnTypeName.substring(returnTypeName.indexOf(',') + 1, returnTypeName.indexOf(',') + 3).equals(CONSTANTS[0])
				: callbackClass.equals(Object.class) && returnTypeName.substring(returnTypeName.indexOf(',') + 1, returnTypeName.indexOf(',') + 3).equals(CONSTANTS[0]);
		return isRethrowableException ? Triple.<Boolean, Class, Object> of(false, String.class, null) : Triple.<Boolean, Class, Object> of(false, callbackClass, null);
	}

	public Object readResponse(String encodedResponse, Class<?> callback, String moduleBaseURL, String strongName) {
		try {
			if (encodedResponse == null) {
				throw new InvocationException(CONSTANTS[4]);
			}

			if (isOkResponse(encodedResponse)) {
				// The same four-character prefix length is assumed for both prefixes.
				String okResponseJson = encodedResponse.substring(4);

				Triple<Boolean, Class, Object> typeInfoDetails = parseTypeInfo(callback, okResponseJson);
				boolean errorOccured = typeInfoDetails.getLeft();
				if (errorOccured) {
					// Returns null or the leading field from parseTypeInfo without reading the
					// stream.
					return typeInfoDetails.getRight();
				} else {
					Class<?> returnType = typeInfoDetails.getMiddle();
					// The stream reader gets the full payload, not the trimmed text that
					// parseTypeInfo used.
					return findResponseReader(returnType).read(createStreamReader(okResponseJson, moduleBaseURL, strongName));
				}
			} else {
				if (isExceptionResponse(encodedResponse)) {
					String exceptionString = encodedResponse.substring(4);
					// The exception object is returned as a value, not thrown.
					return createStreamReader(exceptionString, moduleBaseURL, strongName).readObject();
				} else {
					throw new InvocationException(CONSTANTS[3] + encodedResponse);
				}
			}
		} catch (SerializationException e) {
			// Serialization failures from any branch are wrapped with the same message.
			throw new InvocationException(CONSTANTS[5], e);
		}
	}

	private SerializationStreamReader createStreamReader(String encodedResponse, String moduleBaseURL, String strongName) throws SerializationException {
		// A new provider is created on every call.
		GwtRequestToXmlTransformerXStream.ULPSerializationPolicyProvider serializationPolicyProvider = new GwtRequestToXmlTransformerXStream.ULPSerializationPolicyProvider();
		SerializationPolicy serializationPolicy = serializationPolicyProvider.getSerializationPolicy(moduleBaseURL, strongName);

		SyncRPCResponseStreamReader streamReader = new SyncRPCResponseStreamReader(serializationPolicy);
		// prepareToRead must run before any read call on the returned reader.
		streamReader.prepareToRead(encodedResponse);
		return streamReader;
	}

	public static boolean isOkResponse(String encodedResponse) {
		return encodedResponse.startsWith(CONSTANTS[6]);
	}

	public static boolean isExceptionResponse(String encodedResponse) {
		return encodedResponse.startsWith(CONSTANTS[2]);
	}

private static final String [] CONSTANTS;
}
