package com.meldedor.jmeter.plugin.videostreaming.parser;

/**
 * Encryption of the chunks that follow a key tag.
 */
public interface EncryptionInfo {
}
