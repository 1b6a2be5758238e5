/*
 * Plays one video per sample as a player would. sample() turns the element's properties into a
 * Context, builds an HTTP client from the managers addTestElement collected and fetches the
 * manifest. It then runs a ChunkDownloader and, for a live video, a PlaylistReloader feeding its
 * queue, both on a two-thread pool. The calling thread blocks in waitForPlayback on the Handle's
 * lock, publishing periodic results, until the playback finishes or the maximum waiting time ends,
 * then stops the pool and completes the summary. Handle carries the stop and failure flags the
 * commands read; Context carries the settings and the playback state shared by the downloader and
 * reloader threads.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeCUEEnum;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeEvent;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.dto.NextInterstitialInformations;
import com.meldedor.jmeter.plugin.hls.ll.PlayerControl;
import com.meldedor.jmeter.plugin.hls.ll.ServerControl;
import com.meldedor.jmeter.plugin.hls.notification.NotificationManager;
import com.meldedor.jmeter.plugin.hls.parser.LLFunctionalitySupport;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientContextFactory;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientFactory;
import com.meldedor.jmeter.plugin.videostreaming.common.Constants;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.protocol.http.control.AuthManager;
import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.samplers.AbstractSampler;
import org.apache.jmeter.samplers.Entry;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one video (HLS, MPEG-DASH, ...) as a player would: fetches the manifest, downloads the chunks of the chosen
 * rendition, reloads a live playlist, publishes periodic results and returns the summary of the playback.
 */
public class HLSSampler extends AbstractSampler {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(HLSSampler.class);

    /** Chunks buffered ahead of the playback position. */
    public static final int MAX_BUFFERED_CHUNKS = 3;

    /**
     * Prefix of every property key, such as "HLSSampler.url"; renaming a key means values stored
     * under the old name are no longer read.
     */
    private static final String P = "HLSSampler.";

    /**
     * Filled by addTestElement at run time rather than kept with the element; any left null
     * because no such element was added are passed to the HTTP client as they are.
     */
    private transient CookieManager cookieManager;
    private transient HeaderManager headerManager;
    private transient CacheManager cacheManager;
    private transient AuthManager authManager;
    private transient BandwithParameters bandwidthParameters;

    public void setURL(String v) { setProperty(P + "url", v); }
    public String getURL() { return getPropertyAsString(P + "url"); }
    public void setMaxWaitingTime(String v) { setProperty(P + "maxWaitingTime", v); }
    public String getMaxWaitingTime() { return getPropertyAsString(P + "maxWaitingTime"); }
    public void setDownloadMetaData(boolean v) { setProperty(P + "downloadMetaData", v); }
    public boolean getDownloadMetaData() { return getPropertyAsBoolean(P + "downloadMetaData"); }
    public void setLanguageAudio(String v) { setProperty(P + "languageAudio", v); }
    public String getLanguageAudio() { return getPropertyAsString(P + "languageAudio"); }
    public void setDownloadSubtitles(boolean v) { setProperty(P + "downloadSubtitles", v); }
    public boolean getDownloadSubtitles() { return getPropertyAsBoolean(P + "downloadSubtitles"); }
    public void setLanguageSubtitles(String v) { setProperty(P + "languageSubtitles", v); }
    public String getLanguageSubtitles() { return getPropertyAsString(P + "languageSubtitles"); }
    public void setPlayAlternateVideo(boolean v) { setProperty(P + "playAlternateVideo", v); }
    public boolean getPlayAlternateVideo() { return getPropertyAsBoolean(P + "playAlternateVideo"); }
    public void setAlternateVideo(String v) { setProperty(P + "alternateVideo", v); }
    public String getAlternateVideo() { return getPropertyAsString(P + "alternateVideo"); }
    public void setMaxBandwidth(String v) { setProperty(P + "maxBandwidth", v); }
    public String getMaxBandwidth() { return getPropertyAsString(P + "maxBandwidth"); }
    public void setIpSpoofingHost(String v) { setProperty(P + "ipSpoofingHost", v); }
    public String getIpSpoofingHost() { return getPropertyAsString(P + "ipSpoofingHost"); }
    public void setMaxConnectTimeout(String v) { setProperty(P + "maxConnectTimeout", v); }
    public String getMaxConnectTimeout() { return getPropertyAsString(P + "maxConnectTimeout"); }
    public void setMaxReadTimeout(String v) { setProperty(P + "maxReadTimeout", v); }
    public String getMaxReadTimeout() { return getPropertyAsString(P + "maxReadTimeout"); }
    public void setStreamType(ProtocolParserFactory.StreamType v) { setProperty(P + "streamType", v.name()); }
    public ProtocolParserFactory.StreamType getStreamType() {
        // An unset stream type reads as AUTO; a stored name that is no StreamType constant makes
        // valueOf throw.
        return ProtocolParserFactory.StreamType.valueOf(getPropertyAsString(P + "streamType", ProtocolParserFactory.StreamType.AUTO.name()));
    }
    public void setStreamIds(String v) { setProperty(P + "streamIds", v); }
    public String getStreamIds() { return getPropertyAsString(P + "streamIds"); }
    /**
     * Period in seconds of the intermediate results; waitForPlayback uses 60 when it is empty or
     * not a number.
     */
    public void setVideoStreamingSampleResultFrequency(String v) { setProperty(P + "frequency", v); }
    public String getVideoStreamingSampleResultFrequency() { return getPropertyAsString(P + "frequency"); }
    public void setStartOffset(String v) { setProperty(P + "startOffset", v); }
    public String getStartOffset() { return getPropertyAsString(P + "startOffset"); }
    public void setResumeVideo(boolean v) { setProperty(P + "resumeVideo", v); }
    public boolean resumeVideo() { return getPropertyAsBoolean(P + "resumeVideo"); }
    public void setCloseToLiveEdge(boolean v) { setProperty(P + "closeToLiveEdge", v); }
    public boolean closeToLiveEdge() { return getPropertyAsBoolean(P + "closeToLiveEdge"); }
    public void setFilterCodec(String v) { setProperty(P + "filterCodec", v); }
    public String getFilterCodec() { return getPropertyAsString(P + "filterCodec"); }
    public void setDashLiveOffset(String v) { setProperty(P + "dashLiveOffset", v); }
    /**
     * Reads the key setDashLiveOffset writes; createContext turns it into the live delay.
     */
    public String getDashAndSmoothLiveOffsetAsString() { return getPropertyAsString(P + "dashLiveOffset"); }
    public void setHttpVersion(String v) { setProperty(P + "httpVersion", v); }
    public String getHttpVersion() { return getPropertyAsString(P + "httpVersion"); }
    public void setDASHSpeedAdjuster(String v) { setProperty(P + "dashSpeedAdjuster", v); }
    public String getDASHSpeedAdjuster() { return getPropertyAsString(P + "dashSpeedAdjuster"); }
    public void setPartialSegments(boolean v) { setProperty(P + "partialSegments", v); }
    public boolean getPartialSegments() { return getPropertyAsBoolean(P + "partialSegments"); }
    public void setDeltaReload(boolean v) { setProperty(P + "deltaReload", v); }
    public boolean getDeltaReload() { return getPropertyAsBoolean(P + "deltaReload"); }
    public void setBlockReload(boolean v) { setProperty(P + "blockReload", v); }
    public boolean getBlockReload() { return getPropertyAsBoolean(P + "blockReload"); }
    public void setPreloadHint(boolean v) { setProperty(P + "preloadHint", v); }
    public boolean getPreloadHint() { return getPropertyAsBoolean(P + "preloadHint"); }
    public void setEnableCaching(boolean v) { setProperty(P + "enableCaching", v); }
    public boolean getEnableCaching() { return getPropertyAsBoolean(P + "enableCaching"); }
    public void setPercentageOfCallsToOrigin(String v) { setProperty(P + "percentageOfCallsToOrigin", v); }
    public String getPercentageOfCallsToOrigin() { return getPropertyAsString(P + "percentageOfCallsToOrigin"); }
    public void setTimeToLiveInSecondsForErrorsInCache(String v) { setProperty(P + "timeToLiveForErrors", v); }
    public String getTimeToLiveInSecondsForErrorsInCache() { return getPropertyAsString(P + "timeToLiveForErrors"); }
    public void setListOfHttpCodesNotStoredInCache(String v) { setProperty(P + "httpCodesNotStored", v); }
    public String getListOfHttpCodesNotStoredInCache() { return getPropertyAsString(P + "httpCodesNotStored"); }
    public void setContainsAds(boolean v) { setProperty(P + "containsAds", v); }
    public boolean getContainsAds() { return getPropertyAsBoolean(P + "containsAds"); }

    /** Keeps the HTTP managers and the advanced bandwidth settings in scope, as the HTTP samplers do. */
    @Override
    public void addTestElement(TestElement el) {
        // An element of the same kind added later replaces the earlier one.
        if (el instanceof CookieManager) {
            cookieManager = (CookieManager) el;
        } else if (el instanceof HeaderManager) {
            headerManager = (HeaderManager) el;
        } else if (el instanceof CacheManager) {
            cacheManager = (CacheManager) el;
        } else if (el instanceof AuthManager) {
            authManager = (AuthManager) el;
        } else if (el instanceof BandwithParameters) {
            bandwidthParameters = (BandwithParameters) el;
        } else if (el instanceof ConfigTestElement) {
            // Other config elements get the default handling; elements of any other type are
            // ignored.
            super.addTestElement(el);
        }
    }

    /**
     * Stamps a result whose start is no time of this test (a periodic result holds its period there) as ending now.
     */
    public static void fixSampleResultTimings(SampleResult result) {
        // A result starting at or after the test start already has real timings and is left
        // unchanged.
        if (result.getStartTime() >= JMeterContextService.getTestStartTime()) {
            return;
        }
        // Example: a periodic result holding 60000 ms in its time gets the start now − 60000 and
        // keeps 60000 ms as elapsed time.
        if (result instanceof VideoStreamingSampleResult) {
            ((VideoStreamingSampleResult) result).setTime(System.currentTimeMillis() - result.getTime(), result.getTime());
        } else {
            result.setStampAndTime(System.currentTimeMillis() - result.getTime(), result.getTime());
        }
    }

    @Override
    public SampleResult sample(Entry entry) {
        // Started before the manifest is fetched, so the summary's elapsed time includes that
        // request.
        VideoStreamingSampleResult summary = new VideoStreamingSampleResult();
        summary.setSampleLabel(getName());
        summary.setSuccessful(true);
        summary.sampleStart();
        JMeterContext jmContext = JMeterContextService.getContext();
        JMeterVariables variables = jmContext.getVariables();
        Context ctx = createContext();
        Handle handle = new Handle();
        VideoStreamingListenerNotifier notifier = new VideoStreamingListenerNotifier(jmContext);
        // Two threads: one for the downloader, one for the live playlist reloader.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        try {
            URL url = new URL(getURL());
            // NumberUtils.toInt gives 30000 ms for an empty or non-numeric read timeout and 5000
            // ms for the connect timeout below; the read timeout also bounds the executor shutdown
            // wait.
            int readTimeout = NumberUtils.toInt(getMaxReadTimeout(), 30000);
            HttpWebClient web = new HttpWebClient<>(HttpClientFactory.createHttpClient(ctx, false), cookieManager, headerManager,
                    cacheManager, authManager, NumberUtils.toInt(getMaxConnectTimeout(), 5000), readTimeout);
            Video video = VideoStreamingUtils.fetchVideos(getStreamType(), ctx, url, web,
                    SampleResultNotifierFactory.create(jmContext, summary)).get(0);
            if (!video.isLive()) {
                // For a non-live video the duration is the sum of the chunk durations of its video
                // playlist; 150 chunks of 4 s give 600 s.
                summary.setVideoDurationSeconds((float) video.getPlaylistSet().getVideoPlaylist().getChunks().stream()
                        .mapToDouble(ChunkElement::getDuration).sum());
            }
            // The summary serves as both sample and summary result, with index 0 and the summary's
            // own start time.
            CommandParams params = new CommandParams(getStreamType(), getName(), summary.getStartTime(), video, web, executor,
                    summary, summary, 0, handle, url, bandwidthParameters, new Monitor(), notifier, variables);
            ChunkDownloader downloader = ChunkDownloader.create(new ChunkDownloaderParams(params, ctx, this,
                    new NotificationManager(), getContainsAds()));
            // The queue already exists after construction, so the reloader started below gets the
            // very queue run() drains.
            executor.execute(downloader);
            if (video.isLive()) {
                PlaylistReloader reloader = new PlaylistReloader(new PlaylistReloaderParams(web, getStreamType(), video,
                        bandwidthParameters, url, getName(), handle, Math.max(0, NumberUtils.toLong(getMaxWaitingTime(), 0)), notifier));
                BlockingQueue<ChunkElement[]> queue = downloader.getQueue();
                executor.execute(() -> reloader.reloadPlaylist(ctx, queue));
            }
            // The builder pairs the summary with a fresh result that holds each published period.
            waitForPlayback(handle, summary, new VideoStreamingSampleResultBuilder(summary, new VideoStreamingSampleResult(),
                    notifier, variables));
            // Interrupts both threads; the wait is bounded by the read timeout, so a chunk still
            // downloading can delay the return by up to that long.
            executor.shutdownNow();
            executor.awaitTermination(readTimeout, TimeUnit.MILLISECONDS);
            // A failure or interruption marked on the handle overrides a summary still flagged as
            // successful.
            summary.setSuccessful(summary.isSuccessful() && !handle.hasFailed());
            downloader.updateResponseMessage(handle, summary);
            AbstractStreamingCommand.exportVariables(variables, summary);
        } catch (Exception e) {
            // Any failure, from a malformed URL to a manifest that cannot be fetched, ends the
            // sample unsuccessful with the exception as its message.
            log.error("{}: playback of {} failed", getName(), getURL(), e);
            summary.setSuccessful(false);
            summary.setResponseMessage(e.toString());
        } finally {
            // Release sets the stop flag so commands still running leave their loops; it runs on
            // success and on failure.
            handle.release();
            executor.shutdownNow();
            summary.sampleEnd();
        }
        // The code follows only the final success flag.
        summary.setResponseCode(summary.isSuccessful() ? "200" : "500");
        return summary;
    }

    /**
     * Waits for the end of the playback, publishing a result every period (s), and stops it after the maximum
     * waiting time (s), if any.
     */
    private void waitForPlayback(Handle handle, VideoStreamingSampleResult playback, VideoStreamingSampleResultBuilder builder)
            throws InterruptedException {
        // Example: frequency 60 and maximum waiting time 120 give a period of 60000 ms, a first
        // publish at now + 60000 and a deadline at now + 120000; a waiting time of 0, negative or
        // non-numeric leaves no deadline.
        long now = System.currentTimeMillis();
        long period = NumberUtils.toLong(getVideoStreamingSampleResultFrequency(), 60) * 1000L;
        long maxWait = NumberUtils.toLong(getMaxWaitingTime(), -1);
        long deadline = maxWait > 0 ? now + maxWait * 1000L : Long.MAX_VALUE;
        long nextPublish = now + period;
        // wait releases the lock, so a command that marks the handle finished and then calls
        // signalAll wakes this thread before its timeout.
        synchronized (handle.getLock()) {
            while (!handle.finished && (now = System.currentTimeMillis()) < deadline) {
                // A period of 0 or less publishes nothing.
                if (period > 0 && now >= nextPublish) {
                    builder.publishSample(period);
                    // Advanced from the previous publish time, not from now, so publishing stays
                    // on a fixed grid from the start.
                    nextPublish += period;
                }
                // Waits until the next publish or the deadline, whichever is sooner, and at least
                // 1 ms, since wait(0) would wait with no timeout.
                handle.getLock().wait(Math.max(1, Math.min(deadline, period > 0 ? nextPublish : Long.MAX_VALUE) - now));
            }
            // The deadline passed first: the start counts as delayed when no media chunk was
            // played, since only the first played chunk sets the buffer fill time.
            if (!handle.finished) {
                handle.startDelayed = playback.getBufferFillTimeMS() == null;
            }
        }
    }

    public Context createContext() {
        Context ctx = new Context();
        ctx.setHttpVersion(getHttpVersion());
        ctx.audioLanguage = getLanguageAudio();
        ctx.subtitlesLanguage = getLanguageSubtitles();
        ctx.subtitlesEnabled = getDownloadSubtitles();
        ctx.videoName = getAlternateVideo();
        ctx.videoRenditionEnabled = getPlayAlternateVideo();
        // A missing, non-numeric or non-positive maximum bandwidth leaves no limit (null).
        long bandwidth = NumberUtils.toLong(getMaxBandwidth(), -1);
        ctx.bandwidth = bandwidth > 0 ? bandwidth : null;
        ctx.codecFilter = getFilterCodec();
        // Stream ids are split on commas and spaces, adjacent separators counting as one, so "1,
        // 2" gives {1, 2}; an id that is not an integer makes Integer.valueOf throw.
        ctx.put("adaptationSetIds", Arrays.stream(StringUtils.split(getStreamIds(), ", ")).map(Integer::valueOf).collect(Collectors.toSet()));
        ctx.startOffsetSeconds = NumberUtils.toLong(getStartOffset(), 0);
        // Any non-zero start offset, negative included, turns on time-offset playback.
        ctx.timeOffsetEnabled = ctx.startOffsetSeconds != 0;
        ctx.resuming = resumeVideo();
        ctx.liveEdgeStart = closeToLiveEdge();
        // -1 when not set, which isLiveDelayConfigured reads as no live delay; 0 counts as a
        // configured delay.
        ctx.liveDelay = NumberUtils.toLong(getDashAndSmoothLiveOffsetAsString(), -1);
        ctx.recordResponses = getDownloadMetaData();
        // The first flag is on when any of partial segments, preload hints or delta reloads is
        // chosen; the second follows block reload.
        ctx.playerControl = new PlayerControl(getPartialSegments() || getPreloadHint() || getDeltaReload(), getBlockReload());
        // The same maximum waiting time waitForPlayback uses; -1 when unset means play to the end.
        ctx.setLimit(NumberUtils.toLong(getMaxWaitingTime(), -1L));
        // Comes last: it sets running, which isChunkDownloadEnabled reports.
        ctx.prepare();
        return ctx;
    }

    /** Life cycle of one playback, shared by its commands under its lock. */
    public static class Handle {
        /**
         * Monitor for the sampler's wait and the commands' signalAll; the flags are volatile so
         * they can also be read without it.
         */
        private final Object lock = new Object();
        /**
         * Read directly by waitForPlayback under the lock.
         */
        private volatile boolean finished;
        private volatile boolean stopped;
        private volatile boolean failed;
        private volatile boolean interrupted;
        private volatile boolean startDelayed;

        public Object getLock() {
            return lock;
        }

        public void markFinished() {
            // Wakes no one by itself; signalAll has to follow for the sampler to see it before its
            // next timeout.
            finished = true;
        }

        public void signalAll() {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /** Stops the commands still running. */
        public void release() {
            // Sets only stopped; finished and failed keep their values.
            stopped = true;
        }

        public void markFailed() {
            failed = true;
        }

        public void markInterrupted() {
            // Counts as a failure through hasFailed and also stops the commands.
            interrupted = true;
            stopped = true;
        }

        public boolean isStopped() {
            return stopped;
        }

        /** The playback had not started when the maximum waiting time ended. */
        public boolean isStartDelayed() {
            return startDelayed;
        }

        public boolean hasFailed() {
            return failed || interrupted;
        }
    }

    /**
     * Playback state of one virtual user: the sampler's settings, and what the parsers, the downloader and the
     * interstitials learn while playing. Values kept by key (DASH representations, tracks) are in one map.
     */
    public static class Context {
        // static flags of the neighbouring classes, at the values of their normal path
        private static int counter = 1;
        private static int flowCounter = 1;
        private static int integrityCounter = 1;
        private static int[] flags;
        private static final int[] guard = new int[0];
        private static final int[] current = new int[0];

        /**
         * All of these are static: one value serves every Context and every thread of the test.
         */
        public static int getCounter() { return counter; }
        public static void setCounter(int value) { counter = value; }
        public static int getFlowCounter() { return flowCounter; }
        public static void setFlowCounter(int value) { flowCounter = value; }
        public static int getIntegrityCounter() { return integrityCounter; }
        public static void setIntegrityCounter(int value) { integrityCounter = value; }
        public static int getIntegrityFlag() { return 0; }
        public static int getPhaseFlag() { return 0; }
        public static int getSecondaryCounter() { return 0; }
        /**
         * null until setFlags is called.
         */
        public static int[] getFlags() { return flags; }
        public static void setFlags(int[] value) { flags = value; }
        public static int[] getGuard() { return guard; }
        public static int[] getCurrent() { return current; }

        /**
         * Key-value store behind get and put; a ConcurrentHashMap because the downloader and
         * reloader threads use the same context.
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final InterstitialContext interstitials = new InterstitialContext();
        private final HLSTimeOffsetContext timeOffset = new HLSTimeOffsetContext();
        /**
         * Every interstitial event seen, by id; an id already present is not queued again.
         */
        private final Map<String, DateRangeInterstitialEvent> interstitialEvents = new ConcurrentHashMap<>();
        private final Map<String, String> variables = new HashMap<>();
        private final Map<String, String> selectionAttributes = new HashMap<>();
        /**
         * URLs recorded by addQueuedChunk; being a set, a repeated URL is kept once.
         */
        private final Set<String> queuedChunks = ConcurrentHashMap.newKeySet();
        private final HttpClientContextFactory clientContextFactory = new HttpClientContextFactory();
        private String httpVersion;
        private Long limit;
        private String audioLanguage;
        private String subtitlesLanguage;
        private boolean subtitlesEnabled;
        private String videoName;
        private boolean videoRenditionEnabled;
        private Long bandwidth;
        private String codecFilter;
        private long startOffsetSeconds;
        private boolean timeOffsetEnabled;
        private boolean resuming;
        private boolean liveEdgeStart;
        private long liveDelay = -1;
        private boolean recordResponses;
        private PlayerControl playerControl = new PlayerControl(false, false);
        private volatile boolean running;
        private ProtocolParserFactory.StreamingProtocol streamingProtocol = ProtocolParserFactory.StreamingProtocol.HLS;
        private SampleType sampleType = SampleType.VIDEO;
        private long lastMediaSequence = -1;
        private int offsetChunkCount;
        private int zeroUpdatePeriodCount;
        private float skippedDuration;
        private String[] startOffset;
        private Float adjustedTimeOffset;

        @SuppressWarnings("unchecked")
        private <T> T get(String key, T defaultValue) {
            // The cast is unchecked: a value stored with another type, such as an Integer read as
            // a Long, fails with ClassCastException where the caller uses it.
            return (T) values.getOrDefault(key, defaultValue);
        }

        private void put(String key, Object value) {
            // ConcurrentHashMap accepts no null values, so null removes the key and the getters
            // fall back to their defaults.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        /** Starts a playback with these settings. */
        public void prepare() {
            // Sets running, which isRunning and isChunkDownloadEnabled report.
            running = true;
        }

        /** Forgets the variables and attributes of the previous master playlist. */
        public void reset() {
            // Only variables and selection attributes are cleared; the key-value state and the
            // interstitials stay.
            variables.clear();
            selectionAttributes.clear();
        }

        public void setHttpVersion(String httpVersion) { this.httpVersion = httpVersion; }
        public String getHttpVersion() { return httpVersion; }
        /** The maximum playing time (s), -1 for the whole video. */
        public void setLimit(Long limit) { this.limit = limit; }
        /**
         * A null or negative limit means no maximum playing time.
         */
        public boolean isWaitUntilEnd() { return limit == null || limit < 0; }
        public boolean isRunning() { return running; }
        public HttpClientContextFactory getClientContextFactory() { return clientContextFactory; }
        /**
         * The context itself serves as the connection state.
         */
        public Object getConnectionState() { return this; }
        public boolean isResponseRecorded() { return recordResponses; }
        public ProtocolParserFactory.StreamingProtocol getStreamingProtocol() { return streamingProtocol; }
        public void setStreamingProtocol(ProtocolParserFactory.StreamingProtocol protocol) { streamingProtocol = protocol; }
        public SampleType getSampleType() { return sampleType; }
        public void setSampleType(SampleType sampleType) { this.sampleType = sampleType; }
        public boolean isAudio() { return isAudioOnly(); }
        /**
         * False unless setAudioOnly(true) was called; ChunkDownloader then treats the audio chunk
         * (index 1) as the main one.
         */
        public boolean isAudioOnly() { return get("audioOnly", false); }
        public void setAudioOnly(boolean audioOnly) { put("audioOnly", audioOnly); }
        public PlayerControl getPlayerControl() { return playerControl; }
        public Optional<ServerControl> getServerControl() { return Optional.ofNullable(get("serverControl", null)); }
        public Optional<LLFunctionalitySupport> getLlSupport() { return Optional.ofNullable(get("llSupport", null)); }
        public Optional<URL> getCurrentPlaylistUrl() { return Optional.ofNullable(get("playlistUrl", null)); }

        // selection settings
        public String getAudioLanguage() { return audioLanguage; }
        public String getSubtitlesLanguage() { return subtitlesLanguage; }
        public boolean isSubtitlesEnabled() { return subtitlesEnabled; }
        public boolean isTextEnabled() { return subtitlesEnabled; }
        public String getVideoName() { return videoName; }
        public boolean isVideoRenditionEnabled() { return videoRenditionEnabled; }
        public Long getBandwidth() { return bandwidth; }
        public Long getTargetBitrate() { return bandwidth; }
        public String getCodecFilter() { return codecFilter; }
        public Map<String, String> getSelectionAttributes() { return selectionAttributes; }
        /**
         * An unset key gives a new empty set on every call, not stored, so adding to it changes
         * nothing.
         */
        public Set<Integer> getAdaptationSetIds() { return get("adaptationSetIds", new HashSet<>()); }
        public long getStartOffsetSeconds() { return startOffsetSeconds; }
        public boolean isResuming() { return resuming; }
        public boolean isLiveEdgeStartEnabled() { return liveEdgeStart; }
        /**
         * Unset is -1, so only a value of 0 or more counts as configured.
         */
        public boolean isLiveDelayConfigured() { return liveDelay >= 0; }
        /**
         * True when neither a live-edge start nor a live delay is set.
         */
        public boolean isFullWindowRequested() { return !liveEdgeStart && !isLiveDelayConfigured(); }
        /**
         * Three segments' worth in ms: targetDuration 6 gives 3 × 1000 × 6 = 18000; with no target
         * duration stored, the default 2 gives 6000.
         */
        public Long getBufferDuration() { return MAX_BUFFERED_CHUNKS * 1000L * get("targetDuration", 2L); }
        /**
         * The same millisecond value as a float.
         */
        public float getBufferTime() { return getBufferDuration(); }
        /** No update delay is configured: the chunks are not limited by one. */
        public Float getConfiguredUpdateDelay() { return Float.MAX_VALUE; }
        public void setUpdateDelay(float delay) { put("updateDelay", delay); }

        // HLS playlist state
        public String getVariable(String name) { return variables.get(name); }
        public Map<String, String> getVariables() { return variables; }
        /** Defines the variable, or checks a defined one has the value. */
        public boolean matchesParameter(String name, String value) {
            // The first value defined wins: after "a"="x", matching "a" with "x" is true and with
            // "y" false, and the variable stays "x".
            String previous = variables.putIfAbsent(name, value);
            return previous == null || previous.equals(value);
        }
        public long getLastMediaSequence() { return lastMediaSequence; }
        public void setLastMediaSequence(long sequence) { lastMediaSequence = sequence; }
        public void setSequenceNumber(long sequence) { put("sequenceNumber", sequence); }
        public void setVersion(int version) { put("version", version); }
        /**
         * A null sequence or key set removes the stored value.
         */
        public void setDiscontinuitySequence(Long sequence, Set<String> keys) { put("discontinuitySequence", sequence); put("keys", keys); }
        public String[] getStartOffset() { return startOffset; }
        public void setStartOffset(String[] startOffset) { this.startOffset = startOffset; }
        /**
         * Stored in whole seconds, at least 1; the cast drops the fraction before dividing, so
         * 6000 ms gives 6, 2500 ms gives 2 and 800 ms gives 0, raised to 1.
         */
        public void setSegmentDurationMS(float duration) { put("targetDuration", Math.max(1L, (long) duration / 1000L)); }

        // time offset (EXT-X-START, resume)
        public Optional<Float> getTimeOffset() { return Optional.ofNullable(timeOffset.getTimeOffset()); }
        public void setTimeOffset(float offset) { timeOffset.setTimeOffset(offset); }
        /**
         * Also true once a time offset was set, even with a configured start offset of 0.
         */
        public boolean isTimeOffsetEnabled() { return timeOffsetEnabled || timeOffset.getTimeOffset() != null; }
        /**
         * Pending and reached are the two sides of one active flag.
         */
        public boolean isTimeOffsetPending() { return !timeOffset.isActive(); }
        public boolean isTimeOffsetReached() { return timeOffset.isActive(); }
        public void setTimeOffsetReached(boolean reached) { timeOffset.setActive(reached); }
        /**
         * Also restarts the count of chunks taken since the offset.
         */
        public void resetTimeOffsetState() { timeOffset.reset(); offsetChunkCount = 0; }
        public int getOffsetChunkCount() { return offsetChunkCount; }
        public void updateOffsetChunkCount() { offsetChunkCount++; }
        public Float getAdjustedTimeOffset() { return adjustedTimeOffset; }
        public void setAdjustedTimeOffset(float offset) { adjustedTimeOffset = offset; }

        // interstitials
        public void addPendingInterstitial(NextInterstitialInformations next) { interstitials.enqueueInformation(next); }
        public boolean hasScheduledInterstitials() { return !interstitials.getNextInformations().isEmpty(); }
        public void clearScheduledInterstitials() { interstitials.getNextInformations().clear(); }
        /** Keeps the new interstitial events, pending, and when the earliest is due (0 for CUE PRE). */
        public void setDateRangeEvents(Map<String, DateRangeEvent> events) {
            interstitials.setDateRangeEvents(events);
            // Only DateRangeInterstitialEvent entries with a new id are queued as pending; an id
            // seen before is passed over even if its values changed.
            for (DateRangeEvent event : events.values()) {
                if (event instanceof DateRangeInterstitialEvent && interstitialEvents.putIfAbsent(event.getId(), (DateRangeInterstitialEvent) event) == null) {
                    interstitials.getPendingKeys().add(event.getId());
                    // Due time 0 for CUE PRE, Constants.CUE_POST_START_DATE for CUE POST and the
                    // event's start time otherwise; PRE is checked first when both cues are
                    // present.
                    long due = event.getCueTypes().contains(DateRangeCUEEnum.PRE) ? 0L
                            : event.getCueTypes().contains(DateRangeCUEEnum.POST) ? Constants.CUE_POST_START_DATE : event.getStartTime();
                    // Keeps the earliest due time across calls: new events due at 5000 and 3000
                    // store 3000, and a later PRE event lowers it to 0.
                    put("cuePostStartDate", Math.min(due, get("cuePostStartDate", Long.MAX_VALUE)));
                }
            }
        }
        public Map<String, DateRangeInterstitialEvent> getInterstitialEvents() { return interstitialEvents; }
        public BlockingQueue<String> getPendingInterstitialIds() { return interstitials.getPendingKeys(); }
        public Optional<Long> getCuePostStartDate() { return Optional.ofNullable(get("cuePostStartDate", null)); }
        /**
         * Removing the key leaves getCuePostStartDate empty until new interstitial events arrive.
         */
        public void onInterstitialsProcessed() { put("cuePostStartDate", null); }
        public void setInterstitialInProgress(boolean inProgress) { interstitials.setStarted(inProgress); }
        public void setCurrentInterstitialStart(long start) { interstitials.setSeekOffset(start); }
        public void addSkippedDuration(float duration) { skippedDuration += duration; }
        public Optional<Long> getPlaybackStartTime() { return Optional.ofNullable(get("playbackStartTime", null)); }
        public void setPlaybackStartTime(Long time) { put("playbackStartTime", time); }
        public void setEndTime(long endTime) { interstitials.setEndOffset(endTime); }
        /**
         * Writes the same seek offset as setCurrentInterstitialStart.
         */
        public void setStartPosition(long start) { interstitials.setSeekOffset(start); }
        public void setStartPositionAndResumeOffset(long start, long resume) { interstitials.setSeekOffset(start); interstitials.setResumeOffset(resume); }

        // DASH manifest state
        public void setDynamic(boolean dynamic) { put("dynamic", dynamic); }
        public void setLiveWithDuration(boolean value) { put("liveWithDuration", value); }
        public void setLiveSegmentGeneration(boolean value) { put("liveSegmentGeneration", value); }
        public void setBaseUrl(Object baseUrl) { put("baseUrl", baseUrl); }
        public void setServiceDescription(Object description) { put("serviceDescription", description); }
        public void setFirstLoadDone(boolean done) { put("firstLoadDone", done); }
        public void onManifestParsed() { put("manifestParsed", true); }
        public boolean isMultiPeriod() { return get("multiPeriod", false); }
        public void setMultiPeriod(boolean multiPeriod) { put("multiPeriod", multiPeriod); }
        public boolean isMultiPeriodConfigured() { return isMultiPeriod(); }
        public boolean isPeriodOffsetKnown() { return get("periodOffsetKnown", false); }
        /**
         * Storing offset information for any key marks the period offset as known for all keys.
         */
        public void setOffsetInformations(String key, ComputeOffsetSincePeriodStartInformations infos) { put("offset." + key, infos); put("periodOffsetKnown", true); }
        public void setPeriodStartTime(String key, long start) { put("periodStart." + key, start); }
        public void setPeriodId(String key, String id) { put("periodId." + key, id); }
        public void setPeriodDuration(String key, long duration) { put("periodDuration." + key, duration); }
        public long getClockOffset() { return get("clockOffset", 0L); }
        public void setClockOffset(long offset) { put("clockOffset", offset); }
        public boolean isClockSynchronized() { return get("clockSynchronized", false); }
        public void setClockSynchronized(boolean synchronizedClock) { put("clockSynchronized", synchronizedClock); }
        public long getServerTimeOffsetMs() { return getClockOffset(); }
        /**
         * With nothing stored for the key, the current time is returned.
         */
        public long getLastRequestTime(String key) { return get("lastRequest." + key, System.currentTimeMillis()); }
        public long getKeyStartTime(Optional<String> key) { return get("periodStart." + key.orElse(""), 0L); }
        public long getLiveOffset(String key) { return get("liveOffset." + key, 0L); }
        public boolean hasLiveOffset(String key) { return values.containsKey("liveOffset." + key); }
        public void setLiveOffset(String key, long offset) { put("liveOffset." + key, offset); }
        public int getZeroUpdatePeriodCount() { return zeroUpdatePeriodCount; }
        public void incrementZeroUpdatePeriodCount() { zeroUpdatePeriodCount++; }
        public void resetZeroUpdatePeriodCount() { zeroUpdatePeriodCount = 0; }
        /** The last segment number loaded for the key, -1 when none was. */
        public Integer getSegmentNum(String key) { return get("segmentNum." + key, -1); }
        public boolean hasSegmentNum(String key) { return values.containsKey("segmentNum." + key); }
        /**
         * Passing null removes the number, so getSegmentNum falls back to -1.
         */
        public void setSegmentNum(String key, Integer num) { put("segmentNum." + key, num); }
        public void setStartSegmentNum(String key, int num) { put("startSegmentNum." + key, num); }
        public void setEndSegmentNum(String key, int num) { put("endSegmentNum." + key, num); }
        public Optional<ChunkElement> getLastChunk(String key) { return Optional.ofNullable(get("lastChunk." + key, null)); }
        public void setLastChunk(String key, ChunkElement chunk) { put("lastChunk." + key, chunk); }
        /**
         * The Optional itself is stored, so an unset key gives Optional.empty().
         */
        public Optional<ChunkElement> getInitChunk(String key) { return get("initChunk." + key, Optional.empty()); }
        public void setInitChunk(String key, Optional<ChunkElement> chunk) { put("initChunk." + key, chunk); }
        public boolean isInitSegmentAdded(String key) { return get("initAdded." + key, false); }
        public void setInitSegmentAdded(String key, boolean added) { put("initAdded." + key, added); }

        // DASH tracks and chunk creation
        /** Keeps the keys of the video, audio and subtitles tracks played (null when absent). */
        public void setSelectedKeys(String video, String audio, String subtitles) { put("videoKey", video); put("audioKey", audio); put("subtitlesKey", subtitles); }
        public Optional<String> getSelectedVideoKey() { return Optional.ofNullable(get("videoKey", null)); }
        public Optional<String> getSelectedAudioKey() { return Optional.ofNullable(get("audioKey", null)); }
        public Optional<String> getSelectedSubtitlesKey() { return Optional.ofNullable(get("subtitlesKey", null)); }
        public Optional<String> getVideoKey() { return getSelectedVideoKey(); }
        public Optional<String> getAudioKey() { return getSelectedAudioKey(); }
        public Optional<String> getTextKey() { return getSelectedSubtitlesKey(); }
        public Optional<String> getVideoTrackKey() { return getSelectedVideoKey(); }
        public Optional<String> getAudioTrackKey() { return getSelectedAudioKey(); }
        public Optional<String> getSubtitlesTrackKey() { return getSelectedSubtitlesKey(); }
        /**
         * Ignores the content type and wraps the key as given.
         */
        public Optional<String> getTrack(String key, ContentType type) { return Optional.ofNullable(key); }
        public Optional<Object> getChunkCreator(String key) { return Optional.ofNullable(get("creator." + key, null)); }
        public void setChunkCreator(String key, Object creator) { put("creator." + key, creator); }
        /**
         * Falls back to the stored segment number, then to 0: with segmentNum 12 and no chunk
         * index stored it returns 12.
         */
        public long getChunkIndex(String key) { return get("chunkIndex." + key, (long) get("segmentNum." + key, 0)); }
        /**
         * Integer.MAX_VALUE when no end segment is stored, leaving no upper bound.
         */
        public long getMaxChunkIndex(String key) { return get("endSegmentNum." + key, Integer.MAX_VALUE); }
        /**
         * Falls back to the current chunk index when no previous index was recorded.
         */
        public long getLastIndex(String key) { return get("lastIndex." + key, getChunkIndex(key)); }
        /**
         * The index before the move becomes the last index, so getLastIndex then returns previous.
         */
        public void updateChunkIndex(String key, long previous, long next) { put("lastIndex." + key, previous); put("chunkIndex." + key, next); }
        /**
         * Compared with the selected audio key, then the subtitles key; any other key, or any key
         * when no track is selected, is reported as VIDEO.
         */
        public String getChunkType(String key) { return key.equals(get("audioKey", null)) ? SampleType.AUDIO.name()
                : key.equals(get("subtitlesKey", null)) ? SampleType.SUBTITLES.name() : SampleType.VIDEO.name(); }
        public void addQueuedChunk(String url) { queuedChunks.add(url); }
        public boolean isChunkDownloadEnabled() { return running; }
        /**
         * Follows the multi-period flag.
         */
        public boolean isScheduledDownloadEnabled() { return isMultiPeriod(); }
        public long getNextTime(String key, ContentType type) { return get("nextTime." + key, 0L); }
        /**
         * The same for every key: the context-wide buffer time.
         */
        public float getDownloadBufferTime(String key) { return getBufferTime(); }
        public float getDownloadedChunksTime(String key) { return get("downloaded." + key, 0f); }
        /**
         * Same stored value and default as getMaxChunkIndex.
         */
        public long getMinChunkChecksumPosition(String key) { return get("endSegmentNum." + key, Integer.MAX_VALUE); }
        public long getStartChunkPosition(String key) { return get("startSegmentNum." + key, 0); }
        public long getLocalChunkPosition(String key) { return get("position." + key, 0L); }
        public void setLocalChunkPosition(String key, long position) { put("position." + key, position); }
        public boolean isTrackInitialized(String key) { return get("trackInit." + key, false); }
        public void setTrackInitialized(String key, boolean initialized) { put("trackInit." + key, initialized); }
        public Optional<ChunkElement> getCurrentChunk(String key) { return Optional.ofNullable(get("current." + key, null)); }
        /** The track's chunk now downloading; adds its duration to the track's downloaded time. */
        public void setCurrentChunk(String key, ChunkElement chunk) {
            put("current." + key, chunk);
            // A null chunk clears the current one without touching the downloaded time; two 4 s
            // chunks set in turn leave 8 s.
            if (chunk != null) {
                put("downloaded." + key, getDownloadedChunksTime(key) + chunk.getDuration());
            }
        }
    }
}
