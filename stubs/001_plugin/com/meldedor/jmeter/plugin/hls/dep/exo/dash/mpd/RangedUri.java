// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

/** A resolved URL with an optional byte range (length -1: to the end). */
public final class RangedUri {
    public final long start;
    public final long length;
    private final String uri;

    public RangedUri(final String uri, final long start, final long length) {
        this.uri = uri;
        this.start = start;
        this.length = length;
    }

    public String getUriString() {
        return uri;
    }
}
