/*
 * Cached manifest elements hand themselves to a visitor along with the sampler context.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public interface CacheElement {
    void accept(IPlaylistVisitor visitor, HLSSampler.Context ctx);
}
