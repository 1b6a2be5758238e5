// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

/** The latency targets of the MPD's ServiceDescription (milliseconds, -1 when absent). */
public final class ServiceDescription {
    public final long targetLatencyMs;
    public final long minLatencyMs;
    public final long maxLatencyMs;

    public ServiceDescription(final long targetLatencyMs, final long minLatencyMs, final long maxLatencyMs) {
        this.targetLatencyMs = targetLatencyMs;
        this.minLatencyMs = minLatencyMs;
        this.maxLatencyMs = maxLatencyMs;
    }
}
