package com.meldedor.jmeter.plugin.hls.sampler;

import org.apache.jmeter.samplers.SampleResult;

/** Drops the results (the GUI fetching the videos of a manifest). */
public class NoopSampleResultNotifier implements SampleResultNotifier {
    @Override
    public void notifyResult(boolean downloadError, String sampleType, SampleResult result) {
    }
}
