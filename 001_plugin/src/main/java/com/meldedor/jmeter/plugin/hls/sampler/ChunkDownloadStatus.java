package com.meldedor.jmeter.plugin.hls.sampler;

/** Download state of one stream (0 video, 1 audio, 2 subtitles) of a playback. */
public class ChunkDownloadStatus {
    /** Set when a chunk of the stream failed: an interstitial stops there. */
    volatile boolean restartRequested;
    /** When the stream was asked for (ms): its buffer fill starts. */
    final long startTime = System.currentTimeMillis();
    /** Wall-clock time (ms) at which the buffered media runs out; 0 until playback starts. */
    long bufferedUntil;
}
