package com.meldedor.jmeter.plugin.videostreaming.result;

import com.meldedor.jmeter.plugin.hls.sampler.SampleType;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

/** A request result made while parsing a manifest, with the type to notify it under. */
public class HTTPSampleResultWithSampleType {
    private final HTTPSampleResult result;
    private final SampleType sampleType;

    public HTTPSampleResultWithSampleType(HTTPSampleResult result, SampleType sampleType) {
        this.result = result;
        this.sampleType = sampleType;
    }

    public HTTPSampleResult getResult() {
        return result;
    }

    public SampleType getSampleType() {
        return sampleType;
    }
}
