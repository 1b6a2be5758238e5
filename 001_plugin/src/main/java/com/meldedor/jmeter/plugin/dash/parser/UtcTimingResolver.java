package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.UtcTimingElement;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;

/** Resolves an MPD UTCTiming element into the offset of the server clock from the local one, in milliseconds. */
public interface UtcTimingResolver {
    long resolve(HLSSampler.Context context, HttpWebClient client, UtcTimingElement timing);
}
