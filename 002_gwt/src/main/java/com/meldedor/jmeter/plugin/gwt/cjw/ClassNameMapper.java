package com.meldedor.jmeter.plugin.gwt.cjw;

/**
 * Maps a GWT-RPC type name to the name of the Java class.
 */
public final class ClassNameMapper {
	private ClassNameMapper() {
	}

	/** @return the class name without the serialization signature GWT-RPC appends ("name/signature") */
	public static String mapClassName(String gwtTypeName) {
		int slash = gwtTypeName.indexOf('/');
		return slash < 0 ? gwtTypeName : gwtTypeName.substring(0, slash);
	}
}
