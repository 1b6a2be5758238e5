package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.IParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultManifest;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultWithSampleType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.threads.JMeterVariables;

/** Static helpers of the sampler, its commands and its GUI. */
public final class VideoStreamingUtils {

    private VideoStreamingUtils() {
    }

    /** Loads the manifest at url and returns the video it offers (none without a playlist). */
    public static List<Video> fetchVideos(ProtocolParserFactory.StreamType streamType, HLSSampler.Context context, URL url,
            HttpWebClient<?, ?, ?, ?, ?, ?> client, SampleResultNotifier notifier) throws Exception {
        IParser parser = ProtocolParserFactory.createParser(streamType, url, client, notifier, context);
        UlpStreamingInfo info = loadPlaylist(context, url, parser, null, client, notifier);
        if (info.getPlaylist() == null) {
            return List.of();
        }
        context.setSelectedKeys(trackKey(info.getPlaylist()), trackKey(info.getAudioPlaylist()), trackKey(info.getSubtitlesPlaylist()));
        return List.of(new Video(url, info, 0, context.getAudioKey().orElse(null), context.getTextKey().orElse(null)));
    }

    /** The key of the track a playlist holds (DASH: the representation key its chunks carry), or null. */
    private static String trackKey(IPlaylist playlist) {
        return playlist == null || playlist.getChunks().isEmpty() ? null : playlist.getChunks().get(0).getCategory();
    }

    /** Downloads and parses the manifest, notifying its result and those of the requests made while parsing. */
    public static UlpStreamingInfo loadPlaylist(HLSSampler.Context context, URL url, IParser parser,
            BandwithParameters bandwidthParameters, HttpWebClient<?, ?, ?, ?, ?, ?> client, SampleResultNotifier notifier)
            throws Exception {
        HTTPSampleResult result = new HTTPSampleResultManifest();
        List<HTTPSampleResultWithSampleType> results = new ArrayList<>();
        try (InputStream stream = client.download(context, url, result, null, false, Optional.empty())) {
            if (!result.isSuccessful()) {
                throw new IOException(url + " answered " + result.getResponseCode() + " " + result.getResponseMessage());
            }
            return parser.parseStream(context, stream, url, results);
        } finally {
            notifier.notifyResult("404".equals(result.getResponseCode()), SampleType.Manifest.name(), result);
            for (HTTPSampleResultWithSampleType other : results) {
                notifier.notifyResult(false, other.getSampleType().name(), other.getResult());
            }
        }
    }

    /** The main chunk (audio for an audio context, else video) of a queue entry. */
    public static Optional<ChunkElement> findChunkToExamine(ChunkElement[] chunks, HLSSampler.Context context) {
        return findChunkToExamineIndex(chunks, context).map(index -> chunks[index]);
    }

    public static Optional<Integer> findChunkToExamineIndex(ChunkElement[] chunks, HLSSampler.Context context) {
        int index = context.isAudio() ? 1 : 0;
        return index < chunks.length && chunks[index] != null ? Optional.of(index) : Optional.empty();
    }

    /** The first chunk of the entry, else the chunk the context's main track is downloading. */
    public static Optional<ChunkElement> findFirstChunk(ChunkElement[] chunks, HLSSampler.Context context) {
        for (ChunkElement chunk : chunks) {
            if (chunk != null) {
                return Optional.of(chunk);
            }
        }
        Optional<String> track = context.isAudioOnly() ? context.getAudioTrackKey() : context.getVideoTrackKey();
        return track.flatMap(context::getCurrentChunk);
    }

    public static boolean isValid(ChunkElement chunk) {
        return chunk != null && StringUtils.isNotBlank(chunk.getUrl());
    }

    /** The value nearest to the target (the lower one on a tie). */
    public static long findClosest(long target, Collection<Long> values) {
        return values.stream().min(Comparator.comparingLong((Long v) -> Math.abs(v - target)).thenComparingLong(v -> v))
                .orElse(target);
    }

    /** The URI without its "." and ".." segments. */
    public static URI normalize(URI uri) {
        return uri.normalize();
    }

    /** The URL for messages: without its query string. */
    public static String formatUrl(String url) {
        return StringUtils.substringBefore(url, "?");
    }

    /** Removes the variables exported with a periodic result, once its listeners have run. */
    public static void resetVariables(JMeterVariables variables) {
        for (String name : AbstractStreamingCommand.exportedVariableNames()) {
            variables.remove(name);
        }
    }
}
