package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.google.gwt.user.server.rpc.impl.SerializedInstanceReference;
import com.google.gwt.user.server.rpc.impl.StandardSerializationPolicy;
import com.meldedor.jmeter.plugin.gwt.common.ContentTypeProvider;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Serialization utility delegating to the serialization API of GWT 1.5 and above.
 */
public class GwtAbove15SerializationUtility implements ISerializationUtility, ContentTypeProvider {
	public GwtAbove15SerializationUtility() {
	}

	/**
	 * Returns the computed type signature for a given type and using a given
	 * {@link SerializationPolicy}. The signature of a type will change only if
	 * its serialization changes.
	 * 
	 * @param type
	 *            the type whose signature is being requested
	 * @param policy
	 *            the {@link SerializationPolicy} controlling which fields in the
	 *            class are serializable
	 * @return the serialization signature of the type
	 */
	@Override
	public String getSerializationSignature(Class<?> type, SerializationPolicy policy) {
		return SerializabilityUtil.getSerializationSignature(type, policy);
	}

	/**
	 * Applies the field serialization policy available for this class type.
	 * 
	 * @param type
	 *            the type whose fields are being checked
	 * @return the fields of the type that can be serialized
	 */
	@Override
	public Field[] applyFieldSerializationPolicy(Class<?> type) {
		return SerializabilityUtil.applyFieldSerializationPolicy(type);
	}

	/**
	 * Determines whether there is a custom field serializer available for the
	 * given type.
	 * 
	 * @param clazz
	 *            the type to be checked
	 * @return the custom field serializer class for the given type
	 */
	@Override
	public Class<?> hasCustomFieldSerializer(Class<?> clazz) {
		return SerializabilityUtil.hasCustomFieldSerializer(clazz);
	}

	/**
	 * Gets the type name for a serializable type.
	 * 
	 * @return the non-<code>null</code> type name associated with the given type
	 */
	@Override
	public String getSerializedTypeName(Class<?> type) {
		return SerializabilityUtil.getSerializedTypeName(type);
	}

	/**
	 * Decodes the type signature flags and resolves the serialization signature
	 * of the type.
	 * 
	 * @param encodedTypeSignature
	 *            the encoded signature string
	 * @return the decoded signature with resolved values
	 */
	@Override
	public SerializedInstanceReference decodeSerializedInstanceReference(String encodedTypeSignature) {
		return SerializabilityUtil.decodeSerializedInstanceReference(encodedTypeSignature);
	}

	/**
	 * Returns the set of field names that are used on the client for the
	 * purposes of serialization of the specified class.
	 * 
	 * @param serializationPolicy
	 *            the policy providing the client field names
	 * @param srcClass
	 *            the class whose client fields are required
	 * @return set of client field names
	 */
	@Override
	public Set<String> getClientFieldNamesForEnhancedClass(SerializationPolicy serializationPolicy, Class<?> srcClass) {
		return serializationPolicy.getClientFieldNamesForEnhancedClass(srcClass);
	}

	/**
	 * Returns the class name that corresponds to a given type id.
	 * 
	 * @param typeId
	 *            the unique type id of the class
	 * 
	 * @throws SerializationException
	 *             if the class is not known by the policy to be serializable
	 * @return the name of the class that corresponds to the given type id
	 */
	@Override
	public String getClassNameForTypeId(StandardSerializationPolicy serializationPolicy, String typeId) throws SerializationException {
		return serializationPolicy.getClassNameForTypeId(typeId);
	}

	/**
	 * @return serialization flags
	 */
	@Override
	public int getFlags(RPCRequest rpcRequest) {
		return rpcRequest.getFlags();
	}
}
