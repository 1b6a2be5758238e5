package com.meldedor.jmeter.plugin.gwt.common;

/**
 * Marker for the classes tied to the GWT-RPC content type.
 */
public interface ContentTypeProvider {
}
