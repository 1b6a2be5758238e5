package com.meldedor.jmeter.plugin.hls.common;

/** Marks the sample results of the plug-in's requests. */
public interface SampleResultMarker extends ResultMarker {
}
