package com.meldedor.jmeter.plugin.hls.parser.model;

import com.meldedor.jmeter.plugin.videostreaming.parser.SubtitlesInfo;

/**
 * An EXT-X-MEDIA subtitles rendition of a master playlist.
 */
public class SubtitlesRendition extends Rendition implements SubtitlesInfo {
    public SubtitlesRendition(String groupId, String uri, boolean isDefault, String language) {
        super(uri, isDefault, language);
    }
}
