/*
 * Immutable bundle of what each streaming command of one playback shares, built once in
 * HLSSampler.sample and read through plain getters. The same HTTP client, executor, results,
 * handle and notifier reach every command that is given this bundle, so a state change on one of
 * them, such as stopping the handle, is seen by all of those commands.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.jmeter.threads.JMeterVariables;

/** What a streaming command of one playback works with. */
public class CommandParams {
    private final ProtocolParserFactory.StreamType streamType;
    private final String name;
    /**
     * Start time (ms) of the summary result, which the sampler reads right after sampleStart.
     */
    private final long startTime;
    private final Video video;
    private final HttpWebClient httpClient;
    /**
     * The sampler's two-thread pool, running the downloader and, for a live video, the playlist
     * reloader.
     */
    private final ThreadPoolExecutor executor;
    private final VideoStreamingSampleResult sampleResult;
    /**
     * HLSSampler.sample passes the same object as sampleResult, so totals written through either
     * land in one result.
     */
    private final VideoStreamingSampleResult summaryResult;
    /**
     * The sampler passes 0 for the single downloader it starts.
     */
    private final int index;
    /**
     * The playback's handle: commands check its stop flag and the sampler waits on its lock.
     */
    private final HLSSampler.Handle handle;
    private final URL url;
    /**
     * Null when no advanced bandwidth element was added to the sampler.
     */
    private final BandwithParameters bandwidthParameters;
    private final Monitor monitor;
    private final VideoStreamingListenerNotifier notifier;
    private final JMeterVariables variables;

    public CommandParams(ProtocolParserFactory.StreamType streamType, String name, long startTime, Video video,
            HttpWebClient httpClient, ThreadPoolExecutor executor, VideoStreamingSampleResult sampleResult,
            VideoStreamingSampleResult summaryResult, int index, HLSSampler.Handle handle, URL url,
            BandwithParameters bandwidthParameters, Monitor monitor, VideoStreamingListenerNotifier notifier,
            JMeterVariables variables) {
        this.streamType = streamType;
        this.name = name;
        this.startTime = startTime;
        this.video = video;
        this.httpClient = httpClient;
        this.executor = executor;
        this.sampleResult = sampleResult;
        this.summaryResult = summaryResult;
        this.index = index;
        this.handle = handle;
        this.url = url;
        this.bandwidthParameters = bandwidthParameters;
        this.monitor = monitor;
        this.notifier = notifier;
        this.variables = variables;
    }

    public ProtocolParserFactory.StreamType getStreamType() { return streamType; }
    public String getName() { return name; }
    public long getStartTime() { return startTime; }
    public Video getVideo() { return video; }
    public HttpWebClient getHttpClient() { return httpClient; }
    public ThreadPoolExecutor getExecutor() { return executor; }
    public VideoStreamingSampleResult getSampleResult() { return sampleResult; }
    public VideoStreamingSampleResult getSummaryResult() { return summaryResult; }
    public int getIndex() { return index; }
    public HLSSampler.Handle getHandle() { return handle; }
    public URL getUrl() { return url; }
    public BandwithParameters getBandwidthParameters() { return bandwidthParameters; }
    public Monitor getMonitor() { return monitor; }
    public VideoStreamingListenerNotifier getNotifier() { return notifier; }
    public JMeterVariables getVariables() { return variables; }
}
