package com.meldedor.jmeter.plugin.hls.parser.model;

import com.meldedor.jmeter.plugin.videostreaming.parser.VideoInfo;

/**
 * An EXT-X-MEDIA video rendition of a master playlist, selected by its name.
 */
public class VideoRendition implements VideoInfo {
    private final String uri;

    public VideoRendition(String groupId, String uri, boolean isDefault, String language, String name) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }
}
