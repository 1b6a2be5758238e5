package com.meldedor.jmeter.plugin.hls.parser.model;

/**
 * What an EXT-X-MEDIA audio or subtitles rendition of a master playlist holds.
 */
abstract class Rendition {
    private final String uri;
    private final boolean isDefault;
    private final String language;

    Rendition(String uri, boolean isDefault, String language) {
        this.uri = uri;
        this.isDefault = isDefault;
        this.language = language;
    }

    public String getUri() {
        return uri;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getLanguage() {
        return language;
    }
}
