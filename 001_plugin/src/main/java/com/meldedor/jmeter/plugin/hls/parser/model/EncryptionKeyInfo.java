package com.meldedor.jmeter.plugin.hls.parser.model;

import com.meldedor.jmeter.plugin.videostreaming.parser.EncryptionInfo;

import java.net.URI;

/**
 * The EXT-X-KEY of the chunks that follow it: method and key location.
 */
public class EncryptionKeyInfo implements EncryptionInfo {
    private final URI uri;
    private final String method;

    public EncryptionKeyInfo(URI uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
