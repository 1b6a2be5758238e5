// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

import java.util.List;

public class Period {
    public final String id;
    /** Start in the presentation, in milliseconds. */
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(final String id, final long startMs, final List<AdaptationSet> adaptationSets) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = adaptationSets;
    }
}
