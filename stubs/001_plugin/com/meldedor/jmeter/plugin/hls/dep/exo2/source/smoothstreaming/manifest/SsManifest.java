// Small stand-in for the relocated third-party player library (ExoPlayer's Smooth Streaming support), which
// Maven Central does not serve: only the members the callers use, written from them and the Smooth Streaming
// client manifest format ([MS-SSTR] SmoothStreamingMedia, Protection and StreamIndex elements).
package com.meldedor.jmeter.plugin.hls.dep.exo2.source.smoothstreaming.manifest;

/** A Smooth Streaming client manifest (SmoothStreamingMedia); durations in its timescale. */
public class SsManifest {
    public final int majorVersion;
    public final int minorVersion;
    public final long duration;
    public final long dvrWindowLength;
    public final int lookAheadCount;
    public final boolean isLive;
    public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;

    public SsManifest(final int majorVersion, final int minorVersion, final long duration, final long dvrWindowLength, final int lookAheadCount,
                      final boolean isLive, final ProtectionElement protectionElement, final StreamElement[] streamElements) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.duration = duration;
        this.dvrWindowLength = dvrWindowLength;
        this.lookAheadCount = lookAheadCount;
        this.isLive = isLive;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
    }

    /** The Protection element. */
    public static class ProtectionElement {
    }

    /** A StreamIndex element. */
    public static class StreamElement {
    }
}
