/*
 * Gathers the GWT serialization helpers whose calls depend on the GWT version.
 * SerializationUtilFactory hands out the single implementation used. Callers obtain through it
 * type signatures, serializable fields, custom field serializers, serialized type names, class
 * names for type ids and the flags of a decoded request.
 */
package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializedInstanceReference;
import com.google.gwt.user.server.rpc.impl.StandardSerializationPolicy;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * The serialization calls that depend on the GWT version.
 */
public interface ISerializationUtility {
	String getSerializationSignature(Class<?> type, SerializationPolicy policy);

	Field[] applyFieldSerializationPolicy(Class<?> type);

	Class<?> hasCustomFieldSerializer(Class<?> clazz);

	String getSerializedTypeName(Class<?> type);

	SerializedInstanceReference decodeSerializedInstanceReference(String encodedTypeSignature);

	Set<String> getClientFieldNamesForEnhancedClass(SerializationPolicy serializationPolicy, Class<?> srcClass);

	String getClassNameForTypeId(StandardSerializationPolicy serializationPolicy, String typeId) throws SerializationException;

	int getFlags(RPCRequest rpcRequest);
}
