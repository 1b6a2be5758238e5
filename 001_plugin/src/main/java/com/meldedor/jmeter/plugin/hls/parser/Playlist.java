package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.StreamInfo;

import java.net.URL;
import java.util.List;

/**
 * A media playlist (HLS) or the chunks of a representation (DASH).
 */
public class Playlist implements IPlaylist, StreamInfo {
    private final URL url;
    private final List<ChunkElement> chunks;
    private final boolean endList;
    private final long targetDuration;
    private final long timeReference;
    private String baseUrl;
    private long bitrate;
    private String codecs;

    /**
     * HLS: url, chunks, end of list (or VOD), target duration (ms), playlist type, version, start offset and
     * precision, language, main, id, time reference (epoch ms, -1 when none).
     */
    public Playlist(URL url, List<ChunkElement> chunks, boolean endList, long targetDuration, String type, Integer version,
            Float startOffset, boolean startPrecise, String language, boolean main, String id, long timeReference) {
        this.url = url;
        this.chunks = chunks;
        this.endList = endList;
        this.targetDuration = targetDuration;
        this.timeReference = timeReference;
    }

    /**
     * DASH: url, chunks, end of list, update period (ms), type, version, language, main, representation id,
     * availability time offset, codecs, bitrate, period start (epoch ms, the time reference), period id.
     */
    public Playlist(URL url, List<ChunkElement> chunks, boolean endList, long updatePeriod, String type, Integer version,
            String language, boolean main, String id, Float availabilityTimeOffset, String codecs, long bitrate,
            long periodStart, String periodId) {
        this(url, chunks, endList, updatePeriod, type, version, null, false, language, main, id, periodStart);
        this.bitrate = bitrate;
        this.codecs = codecs;
    }

    @Override
    public long getBitrate() {
        return bitrate;
    }

    @Override
    public String getCodecs() {
        return codecs;
    }

    @Override
    public List<ChunkElement> getChunks() {
        return chunks;
    }

    @Override
    public long getTargetDuration() {
        return targetDuration;
    }

    @Override
    public long getTimeReference() {
        return timeReference;
    }

    @Override
    public boolean isEndList() {
        return endList;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
