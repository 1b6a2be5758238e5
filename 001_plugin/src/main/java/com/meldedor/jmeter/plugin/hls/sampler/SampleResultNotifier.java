package com.meldedor.jmeter.plugin.hls.sampler;

import org.apache.jmeter.samplers.SampleResult;

/** Receives each sample result (manifest, chunk, periodic summary) of a playback, labelled by its sample type. */
public interface SampleResultNotifier {
    void notifyResult(boolean downloadError, String sampleType, SampleResult result);
}
