package com.meldedor.jmeter.plugin.hls.parser.model;

import com.meldedor.jmeter.plugin.videostreaming.parser.SubtitlesInfo;

/**
 * An EXT-X-MEDIA subtitles rendition of a master playlist.
 */
public class SubtitlesRendition implements SubtitlesInfo {
    private final String uri;
    private final boolean isDefault;
    private final String language;

    public SubtitlesRendition(String groupId, String uri, boolean isDefault, String language) {
        this.uri = uri;
        this.isDefault = isDefault;
        this.language = language;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String getLanguage() {
        return language;
    }
}
