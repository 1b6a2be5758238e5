package com.meldedor.jmeter.plugin.videostreaming.parser;

/**
 * A video rendition. The members a kind of rendition does not carry answer null.
 */
public interface VideoInfo {
    default String getCodec() {
        return null;
    }

    default String getUri() {
        return null;
    }
}
