/*
 * Fallback strategy that the factory returns when the no-op type is forced or no supported index
 * type matches. It reports zero segments and leaves representations untouched.
 */
package com.meldedor.jmeter.plugin.dash.parser.utils;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public class NoopDashParsingUtils extends DashParsingUtils {

    @Override
    public int getSegmentCount(
            MediaPresentationDescription mpd,
            Period lastPeriod,
            Representation repr,
            long chunkDurationMs,
            int sequenceNumber,
            HLSSampler.Context context,
            String cacheKeyPrefix,
            long segmentToDownload) {
        // Zero regardless of the manifest, the time or the requested position.
        return 0;
    }

    @Override
    public void updateRepresentation(Representation rep, MediaPresentationDescription mpd, HLSSampler.Context context, String cachePrefix, Period period) {

    }

}
