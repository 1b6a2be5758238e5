package com.meldedor.jmeter.plugin.hls.sampler;

/** Types of the sample results of a playback; their names label the results. */
public enum SampleType {
    VIDEO, AUDIO, SUBTITLES,
    INIT_SEGMENT_VIDEO, INIT_SEGMENT_AUDIO, INIT_SEGMENT_SUBTITLES,
    INIT_SEGMENT_SIZE_VIDEO, INIT_SEGMENT_SIZE_AUDIO, INIT_SEGMENT_SIZE_SUBTITLES,
    VIDEO_INTERSTITIALS, AUDIO_INTERSTITIALS, SUBTITLES_INTERSTITIALS,
    Video, Audio, Subtitles, Chunk, Manifest, SessionData, VideoStreamingSampleResult;

    /** The type of the name; IllegalArgumentException for an unknown one. */
    public static SampleType fromString(String name) {
        return valueOf(name);
    }
}
