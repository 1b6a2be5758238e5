package com.meldedor.jmeter.plugin.videostreaming.parser;

import com.meldedor.jmeter.plugin.hls.parser.CacheElement;
import com.meldedor.jmeter.plugin.hls.parser.PlaylistVisitorImpl;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.SampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultManifest;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultWithSampleType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

/**
 * Base of the manifest parsers: downloads manifests, keeps the manifest parsed in the current second for each URL
 * (shared by all threads), and the buffering rules used while adding chunks.
 *
 * @param <T> the parsed manifest
 */
public abstract class AbstractParser<T> implements IParser {
    /** Update delay of a live manifest in minimum update periods (a DASH client reloads the MPD after each one). */
    protected static final float UPDATE_DELAY_FACTOR = 1.0f;

    /** Manifests by URL, with the second (epoch) they were parsed in. */
    private static final Map<String, Map.Entry<String, Object>> CACHE = new ConcurrentHashMap<>();

    /** Target durations buffered before playback starts (RFC 8216, 6.3.3). */
    protected final float bufferedTargetDurations = 3.0f;

    protected final Map<String, Object> parserOptions = new HashMap<>();

    private final HttpWebClient<?, ?, ?, ?, ?, ?> client;
    private final SampleResultNotifier notifier;

    protected AbstractParser(HttpWebClient<?, ?, ?, ?, ?, ?> client, SampleResultNotifier notifier) {
        this.client = client;
        this.notifier = notifier;
    }

    /** Parses the manifest read from stream. */
    protected abstract T doParseStream(HLSSampler.Context context, URL url, InputStream stream, Map<String, Object> meta)
            throws Exception;

    /** Parses the manifest and keeps it for the other requests of the same URL in the same second. */
    public T parseStream(HLSSampler.Context context, URL url, InputStream stream, Map<String, Object> meta) throws Exception {
        T parsed = doParseStream(context, url, stream, meta);
        CACHE.put(url.toExternalForm(), Map.entry(Long.toString(System.currentTimeMillis() / 1000L), parsed));
        return parsed;
    }

    /** The HLS parser reads the master playlist; DASH overrides this. */
    @Override
    public UlpStreamingInfo parseStream(HLSSampler.Context context, InputStream stream, URL url,
            List<HTTPSampleResultWithSampleType> sampleResults) throws Exception {
        return parseMasterPlaylist(context, stream, url);
    }

    public UlpStreamingInfo parseMasterPlaylist(HLSSampler.Context context, InputStream stream, URL url) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    @Override
    public IPlaylist parseMediaPlaylist(HLSSampler.Context context, InputStream stream, URL url, boolean reloaded, Long bandwidth)
            throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public boolean isSpecialParser() {
        return true;
    }

    /** Whether the manifest at url was parsed in the given second. */
    protected boolean isCached(HLSSampler.Context context, URL url, String timestamp) {
        Map.Entry<String, Object> entry = CACHE.get(url.toExternalForm());
        return entry != null && entry.getKey().equals(timestamp);
    }

    /**
     * The manifest parsed in the given second (the context takes the state it carries), or else the one parsed
     * from stream.
     */
    protected Object loadCached(HLSSampler.Context context, URL url, String timestamp, InputStream stream,
            Map<String, Object> meta) throws Exception {
        Map.Entry<String, Object> entry = CACHE.get(url.toExternalForm());
        if (entry == null || !entry.getKey().equals(timestamp)) {
            return parseStream(context, url, stream, meta);
        }
        if (entry.getValue() instanceof CacheElement) {
            ((CacheElement) entry.getValue()).accept(new PlaylistVisitorImpl(), context);
        }
        return entry.getValue();
    }

    /**
     * GETs the manifest at url, notifies its sample result under the sample type label, and returns its body.
     */
    protected byte[] download(HLSSampler.Context context, URL url, boolean addCacheBuster, String label) throws IOException {
        HTTPSampleResult result = new HTTPSampleResultManifest();
        try {
            return client.download(context, url, result, null, addCacheBuster, Optional.empty()).readAllBytes();
        } finally {
            notifier.notifyResult("404".equals(result.getResponseCode()), label, result);
        }
    }

    protected HttpWebClient<?, ?, ?, ?, ?, ?> getClient() {
        return client;
    }

    /** The chunks of the live window: the last HLSSampler.MAX_BUFFERED_CHUNKS ones when liveEdge is set. */
    protected List<ChunkElement> filterChunks(List<ChunkElement> chunks, HLSSampler.Context context, boolean liveEdge,
            Optional<String> cacheKey) {
        if (!liveEdge || chunks.size() <= HLSSampler.MAX_BUFFERED_CHUNKS) {
            return chunks;
        }
        return new ArrayList<>(chunks.subList(chunks.size() - HLSSampler.MAX_BUFFERED_CHUNKS, chunks.size()));
    }

    /** Reload delay (ms) of a manifest without update period: the duration of its last chunk. */
    protected long computeUpdateDelay(List<ChunkElement> chunks) {
        return Math.round(chunks.get(chunks.size() - 1).getDuration() * 1000.0);
    }

    /** Key of an audio or subtitles playlist. */
    protected String buildPlaylistKey(String language, long bitrate, Optional<String> periodId) {
        return language + '-' + bitrate + periodId.map(id -> "-" + id).orElse("");
    }

    /** The delay to cover, at least the duration of one chunk. */
    protected static float adjustDelay(float delay, float chunkDuration) {
        return Math.max(delay, chunkDuration);
    }

    /** Whether the chunks added so far cover the delay. */
    protected boolean matchesFilterDelay(float bufferedDuration, float delay) {
        return bufferedDuration >= delay;
    }
}
