package com.meldedor.jmeter.plugin.videostreaming.parser;

/**
 * An audio rendition. The members a kind of rendition does not carry answer null.
 */
public interface AudioInfo {
    String getLanguage();

    boolean isDefault();

    default String getName() {
        return null;
    }

    default String getUri() {
        return null;
    }
}
