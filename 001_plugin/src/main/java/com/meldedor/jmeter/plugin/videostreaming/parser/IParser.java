package com.meldedor.jmeter.plugin.videostreaming.parser;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultWithSampleType;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Parses the manifest of a streaming protocol into its playlists.
 */
public interface IParser {
    /**
     * Parses the manifest (HLS: the master playlist) and the playlists it lists; requests made on the way may be
     * added to sampleResults.
     */
    UlpStreamingInfo parseStream(HLSSampler.Context context, InputStream stream, URL url,
            List<HTTPSampleResultWithSampleType> sampleResults) throws Exception;

    /** Parses a media playlist (reloads of an HLS live stream); bandwidth is given to its chunks. */
    IPlaylist parseMediaPlaylist(HLSSampler.Context context, InputStream stream, URL url, boolean reloaded, Long bandwidth)
            throws Exception;

    /** Whether chunks are addressed by time (DASH) rather than listed one by one. */
    boolean isTimeBased();

    /** Whether a reload parses the whole manifest again rather than the media playlist only. */
    boolean isSpecialParser();
}
