package com.meldedor.jmeter.plugin.gwt.xml;

/**
 * Gives the serialization utility of the GWT version in use (1.5 and above).
 */
public final class SerializationUtilFactory {
	private static final SerializationUtilFactory INSTANCE = new SerializationUtilFactory();

	private final ISerializationUtility serializationUtil = new GwtAbove15SerializationUtility();

	private SerializationUtilFactory() {
	}

	public static SerializationUtilFactory getInstance() {
		return INSTANCE;
	}

	public ISerializationUtility getSerializationUtil() {
		return serializationUtil;
	}
}
