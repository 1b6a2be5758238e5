package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.UtcTimingElement;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;

public abstract class AbstractUtcTimingResolver implements UtcTimingResolver {

    @Override
    public long resolve(final HLSSampler.Context context, final HttpWebClient client, final UtcTimingElement timing) {
        return resolveTimeOffset(context, client, timing);
    }

    /** Server time minus local time in milliseconds, 0 when it cannot be resolved. */
    public abstract long resolveTimeOffset(HLSSampler.Context ctx, HttpWebClient client, UtcTimingElement utcTimingInfo);

    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
