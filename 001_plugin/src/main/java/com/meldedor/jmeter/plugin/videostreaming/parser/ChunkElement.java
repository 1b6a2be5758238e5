package com.meldedor.jmeter.plugin.videostreaming.parser;

/**
 * A media segment (chunk) of a playlist or manifest.
 */
public interface ChunkElement {
    String getPath();

    float getDuration();

    String getUrl();

    void setUrl(String url);

    long getSequenceNumber();

    /** The track (DASH: representation key) of the chunk. */
    String getCategory();

    Long getStartTime();

    Long getEndTime();

    /** Time of the chunk (epoch ms), null when unknown. */
    Long getTime();

    void setTimestamp(long timestamp);

    Long getAvailabilityEndTime();

    long getTimeShift();

    void setTimeShift(long timeShift);

    void setBandwidth(long bandwidth);

    boolean isSameChunk(ChunkElement chunk);

    boolean isDiscontinuity();

    /** No parser yields preload hints (LL-HLS), time offset flags or end markers as chunks. */
    default boolean isPreloadHint() {
        return false;
    }

    default boolean isFlagged() {
        return false;
    }

    default boolean isLast() {
        return false;
    }

    /** A chunk of media: one with a duration (an initialization segment has none). */
    default boolean isMediaChunk() {
        return getDuration() > 0;
    }
}
