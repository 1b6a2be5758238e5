package com.meldedor.jmeter.plugin.hls.sampler;

/** Content of a DASH track. */
public enum ContentType {
    VIDEO, AUDIO, SUBTITLES
}
