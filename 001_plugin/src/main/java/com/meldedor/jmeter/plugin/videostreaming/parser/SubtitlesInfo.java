package com.meldedor.jmeter.plugin.videostreaming.parser;

/**
 * A subtitles rendition. The members a kind of rendition does not carry answer null or false.
 */
public interface SubtitlesInfo {
    String getLanguage();

    default boolean isDefault() {
        return false;
    }

    default boolean isForced() {
        return false;
    }

    default String getName() {
        return null;
    }

    default String getUri() {
        return null;
    }
}
