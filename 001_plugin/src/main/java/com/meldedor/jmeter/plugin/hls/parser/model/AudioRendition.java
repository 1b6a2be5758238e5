package com.meldedor.jmeter.plugin.hls.parser.model;

import com.meldedor.jmeter.plugin.videostreaming.parser.AudioInfo;

/**
 * An EXT-X-MEDIA audio rendition of a master playlist.
 */
public class AudioRendition extends Rendition implements AudioInfo {
    public AudioRendition(String groupId, String uri, boolean isDefault, String language) {
        super(uri, isDefault, language);
    }
}
