/*
 * Holds, as final fields set once by the constructor, what a live video's playlist reloader needs:
 * how and where to fetch the playlist, which video and bandwidth settings it feeds, the wait
 * between reloads, and where to report. It only stores and returns these references and checks
 * none of them for null or range.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;

import java.net.URL;

/** What the PlaylistReloader of a live video works with; a reload delay of 0 reloads until the video ends. */
public class PlaylistReloaderParams {
    /**
     * The six wildcards let one holder take a client with any type arguments, so callers get it
     * back only as this wildcard type.
     */
    private final HttpWebClient<?, ?, ?, ?, ?, ?> httpClient;
    private final ProtocolParserFactory.StreamType streamType;
    private final Video video;
    private final BandwithParameters bandwidthParameters;
    private final URL playlistUrl;
    private final String samplerName;
    private final HLSSampler.Handle handle;
    private final long reloadDelaySeconds;
    private final VideoStreamingListenerNotifier notifier;

    /**
     * Arguments are taken in field order; a negative delay is stored as given.
     */
    public PlaylistReloaderParams(HttpWebClient<?, ?, ?, ?, ?, ?> httpClient, ProtocolParserFactory.StreamType streamType,
            Video video, BandwithParameters bandwidthParameters, URL playlistUrl, String samplerName,
            HLSSampler.Handle handle, long reloadDelaySeconds, VideoStreamingListenerNotifier notifier) {
        this.httpClient = httpClient;
        this.streamType = streamType;
        this.video = video;
        this.bandwidthParameters = bandwidthParameters;
        this.playlistUrl = playlistUrl;
        this.samplerName = samplerName;
        this.handle = handle;
        this.reloadDelaySeconds = reloadDelaySeconds;
        this.notifier = notifier;
    }

    /**
     * Each getter returns the stored reference itself, so changes made through a returned mutable
     * object reach every holder of these params.
     */
    public HttpWebClient<?, ?, ?, ?, ?, ?> getHttpClient() { return httpClient; }
    public ProtocolParserFactory.StreamType getStreamType() { return streamType; }
    public Video getVideo() { return video; }
    public BandwithParameters getBandwidthParameters() { return bandwidthParameters; }
    public URL getPlaylistUrl() { return playlistUrl; }
    public String getSamplerName() { return samplerName; }
    public HLSSampler.Handle getHandle() { return handle; }
    public long getReloadDelaySeconds() { return reloadDelaySeconds; }
    public VideoStreamingListenerNotifier getNotifier() { return notifier; }
}
