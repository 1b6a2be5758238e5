package com.meldedor.jmeter.plugin.gwt.common;

/**
 * Marker for the plug-in's own classes.
 */
public interface NoO {
}
