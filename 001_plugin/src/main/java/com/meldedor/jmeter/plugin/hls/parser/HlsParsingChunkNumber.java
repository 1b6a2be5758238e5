/*
 * Holds a start and end chunk number for HLS parsing, with -1 meaning not set.
 */
package com.meldedor.jmeter.plugin.hls.parser;

public class HlsParsingChunkNumber {
    private long startChunk;
    private long endChunk;

    public HlsParsingChunkNumber() {
        this.startChunk = -1;
        this.endChunk = -1;
    }

    public HlsParsingChunkNumber(long startChunk, long endChunk) {
        this.startChunk = startChunk;
        this.endChunk = endChunk;
    }

    public long getStartChunk() {
        return this.startChunk;

    }

    public void setStartChunk(long startChunk) {
        this.startChunk = startChunk;
        // Setting a new start clears the end, so setEndChunk must follow setStartChunk or the end
        // reads -1.
        endChunk = -1;
    }

    public long getEndChunk() {
        return this.endChunk;

    }

    public void setEndChunk(long endChunk) {
        this.endChunk = endChunk;
    }
}
