package com.meldedor.jmeter.plugin.hls.common;

/** Marks the types holding results of the plug-in. */
public interface ResultMarker {
}
