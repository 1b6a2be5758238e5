package com.meldedor.jmeter.plugin.hls.sampler;

/** What a DASH representation needs to compute the offset of a segment since its period start. */
public record ComputeOffsetSincePeriodStartInformations(Object index, long periodDuration, int startSegmentNum,
        int currentSegmentNum) {
}
