package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.server.rpc.SerializationPolicy;

/**
 * Serialization policy used when the module's policy file is not at hand: the fields of every class
 * are written and read, no type is refused.
 */
public class NoCheckSerializationPolicy extends SerializationPolicy {
	@Override
	public boolean shouldDeserializeFields(Class<?> clazz) {
		return clazz != null;
	}

	@Override
	public boolean shouldSerializeFields(Class<?> clazz) {
		return clazz != null;
	}

	@Override
	public void validateDeserialize(Class<?> clazz) {
	}

	@Override
	public void validateSerialize(Class<?> clazz) {
	}
}
