package com.meldedor.jmeter.plugin.hls.sampler;

/** Flow flag read by the result builder: 0 keeps it on its normal path. */
public final class SamplerFlags {
    static int flowFlag = 0;

    private SamplerFlags() {
    }
}
