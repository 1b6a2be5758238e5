package com.meldedor.jmeter.plugin.hls.common;

/** Marks the video analysis helpers of the plug-in. */
public interface VideoAnalysisMarker {
}
