package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.EncryptionInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.StreamInfo;

/**
 * Collects the tags of a chunk (HLS: the tags before its URI line; DASH: the segment data) and builds it;
 * reset() starts the next chunk. Also collects the EXT-X-STREAM-INF attributes of a variant.
 */
public class ElementBuilder {
    private long mediaSequence;
    private EncryptionInfo encryptionInfo;
    private float duration;
    private String uri;
    private String label;
    private Long startTime;
    private boolean discontinuity;
    private String cacheKey;
    private Long availabilityStartTime;
    private Long availabilityEndTime;
    private Long byteRangeStart;
    private Long byteRangeLength;
    private Long bitrate;

    private long bandwidth;
    private String audioGroup;
    private String subtitlesGroup;
    private String videoGroup;
    private String codecs;

    public ChunkElement build() {
        ElementImpl chunk = new ElementImpl(mediaSequence, encryptionInfo, duration, uri, startTime, null, label, null,
                discontinuity);
        chunk.category = cacheKey;
        chunk.availabilityStartTime = availabilityStartTime;
        chunk.availabilityEndTime = availabilityEndTime;
        chunk.byteRangeStart = byteRangeStart;
        chunk.byteRangeLength = byteRangeLength;
        chunk.bitrate = bitrate;
        return chunk;
    }

    public void reset() {
        mediaSequence = 0L;
        encryptionInfo = null;
        duration = 0.0F;
        uri = null;
        label = null;
        startTime = null;
        discontinuity = false;
        cacheKey = null;
        availabilityStartTime = null;
        availabilityEndTime = null;
        byteRangeStart = null;
        byteRangeLength = null;
        bitrate = null;
        bandwidth = 0L;
        audioGroup = null;
        subtitlesGroup = null;
        videoGroup = null;
        codecs = null;
    }

    public StreamInfo buildStreamInfo() {
        long bitrate = bandwidth;
        String audio = audioGroup;
        String subtitles = subtitlesGroup;
        String video = videoGroup;
        String variantCodecs = codecs;
        return new StreamInfo() {
            @Override
            public long getBitrate() {
                return bitrate;
            }

            @Override
            public String getCodecs() {
                return variantCodecs;
            }

            @Override
            public String getAudioGroup() {
                return audio;
            }

            @Override
            public String getSubtitlesGroup() {
                return subtitles;
            }

            @Override
            public String getVideoGroup() {
                return video;
            }
        };
    }

    public void setStreamInfo(int bandwidth, String subtitlesGroup, String videoGroup, String codecs, String audioGroup,
            String height) {
        this.bandwidth = bandwidth;
        this.subtitlesGroup = subtitlesGroup;
        this.videoGroup = videoGroup;
        this.codecs = codecs;
        this.audioGroup = audioGroup;
    }

    public void setMediaSequence(long mediaSequence) {
        this.mediaSequence = mediaSequence;
    }

    public void setEncryptionInfo(EncryptionInfo encryptionInfo) {
        this.encryptionInfo = encryptionInfo;
    }

    public ElementBuilder setDuration(float duration) {
        this.duration = duration;
        return this;
    }

    /** HLS: the EXTINF title; DASH: the kind of chunk. */
    public void setLabel(String label) {
        this.label = label;
    }

    public ElementBuilder setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setDiscontinuity(boolean discontinuity) {
        this.discontinuity = discontinuity;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setAvailabilityStartTime(long availabilityStartTime) {
        this.availabilityStartTime = availabilityStartTime;
    }

    public void setAvailabilityEndTime(Long availabilityEndTime) {
        this.availabilityEndTime = availabilityEndTime;
    }

    public void setByteRangeStart(Long byteRangeStart) {
        this.byteRangeStart = byteRangeStart;
    }

    public void setByteRangeLength(Long byteRangeLength) {
        this.byteRangeLength = byteRangeLength;
    }

    public void setBitrate(Long bitrate) {
        this.bitrate = bitrate;
    }
}
