package com.meldedor.jmeter.plugin.videostreaming.parser;

/**
 * A variant stream of a master playlist. The members a kind of stream does not carry answer null.
 */
public interface StreamInfo {
    long getBitrate();

    String getCodecs();

    default String getMimeType() {
        return null;
    }

    default String getLanguage() {
        return null;
    }

    default String getAudioGroup() {
        return null;
    }

    default String getSubtitlesGroup() {
        return null;
    }

    default String getVideoGroup() {
        return null;
    }
}
