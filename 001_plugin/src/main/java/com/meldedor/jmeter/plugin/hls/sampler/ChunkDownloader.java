/*
 * Runs one playback on an executor thread, acting as a virtual player. run() pulls [video, audio,
 * subtitles] entries from the queue built in the constructor, which a live playlist reloader keeps
 * adding to. downloadChunksOfVideo fetches each entry and accounts it into the sample result.
 * handleDownloadedChunks then advances a play clock kept in the main ChunkDownloadStatus and
 * sleeps to keep the download only a few segments ahead. Index 0, 1 and 2 of an entry, of the
 * status array and of SAMPLE_TYPES all mean video, audio and subtitles, and the protected hooks
 * let the interstitials subclass chosen by create() filter entries and play extra content.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.chunkdownloader.utils.ChunkDownloaderProcessorUtils;
import com.meldedor.jmeter.plugin.hls.chunkdownloader.utils.ChunkDownloaderProcessorUtilsFactory;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.dto.ChunksWithVideoAndContext;
import com.meldedor.jmeter.plugin.hls.notification.NotificationManager;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultChunk;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a video: downloads its queued [video, audio, subtitles] chunks in order while a virtual player plays them,
 * and accounts buffer fill, pauses and played time into the sample result. Run it with {@link #run()}.
 */
public class ChunkDownloader extends AbstractStreamingCommand {
    protected static final Logger log = LoggerFactory.getLogger(ChunkDownloader.class);
    /**
     * Row 0 names the main content and row 1 the interstitials; the column is the chunk's position
     * in its entry, so an interstitial audio chunk (row 1, index 1) is reported as
     * AUDIO_INTERSTITIALS.
     */
    private static final SampleType[][] SAMPLE_TYPES = {{SampleType.VIDEO, SampleType.AUDIO, SampleType.SUBTITLES},
            {SampleType.VIDEO_INTERSTITIALS, SampleType.AUDIO_INTERSTITIALS, SampleType.SUBTITLES_INTERSTITIALS}};

    protected final ChunkDownloaderParams downloaderParams;
    protected final HLSSampler sampler;
    protected final CookieManager cookieManager;
    protected final HeaderManager headerManager;
    protected final NotificationManager notificationManager;
    protected final Video mainVideo;
    protected final VideoStreamingSampleResult mainResult;
    protected final Map<Object, VideoStreamingSampleResult> resultsByUrl = new ConcurrentHashMap<>();
    protected final Map<Long, BlockingQueue<Video>> videosByInterstitialStart = new ConcurrentHashMap<>();
    private final HLSSampler.Context context;
    private final BlockingQueue<ChunkElement[]> queue;

    protected ChunkDownloader(ChunkDownloaderParams chunkDownloaderParams) {
        // The inherited httpClient, video and sampleResult fields read below are not set in this
        // class, so this call has to run before them.
        super(chunkDownloaderParams.getCommandParams());
        downloaderParams = chunkDownloaderParams;
        context = chunkDownloaderParams.getContext();
        sampler = chunkDownloaderParams.getSampler();
        notificationManager = chunkDownloaderParams.getNotificationManager();
        cookieManager = httpClient.getCookieManager();
        headerManager = httpClient.getHeaderManager();
        mainVideo = video;
        mainResult = sampleResult;
        // The queue exists as soon as the downloader is built, so the sampler can hand it to the
        // playlist reloader through getQueue before run() starts.
        queue = createChunkQueue(context, video);
    }

    /** The downloader for the parameters: with interstitials (ads) or plain. */
    public static ChunkDownloader create(ChunkDownloaderParams params) {
        return params.isWithInterstitials() ? new ChunkDownloaderInterstitials(params) : new ChunkDownloader(params);
    }

    /** The chunk queue; a PlaylistReloader of a live video adds to it and ends it with TERMINATION_COMMAND. */
    public BlockingQueue<ChunkElement[]> getQueue() {
        return queue;
    }

    /** Downloads and plays the queue to its end (or until stopped), then releases the handle. */
    public void run() {
        ChunkDownloadStatus[] statuses = createDownloadStatuses();
        // For an audio-only context the audio stream (index 1) is the one played; its status
        // decides when playback ends and how long it took.
        ChunkDownloadStatus main = statuses[context.isAudio() ? 1 : 0];
        boolean failed = false;
        try {
            ChunkDownloaderProcessorUtils utils = ChunkDownloaderProcessorUtilsFactory.create(context);
            // Read before the loop drains the queue. A live queue that is still empty gives 0, and
            // then handleDownloadedChunks keeps no lead and waits until the buffered media is
            // fully played before the next download.
            double hlsSegtime = computeSegmentTime(context, queue);
            ChunkElement[] chunks;
            while ((chunks = nextChunks()) != null) {
                processChunks(context, chunks, hlsSegtime, statuses, utils);
                utils.download(queue, context, video, chunks);
            }
            // After the last entry the hook runs (empty here), then the downloader sleeps until
            // the main buffer is played out, so the time to play covers the whole media; if
            // nothing was played bufferedUntil is 0 and the wait ends at once.
            handleCuePostStart(context, utils);
            waitUntil(main.bufferedUntil);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Playback of {} failed: {}", url, e.toString(), e);
            failed = true;
        } finally {
            // Measured from the main status's creation at the start of run(), so it includes the
            // buffer fill, the pauses and the final wait.
            sampleResult.setTimeToPlayMS(System.currentTimeMillis() - main.startTime);
            // account() counts each failed chunk as an error, so one failed chunk makes the result
            // unsuccessful even when no exception escaped.
            sampleResult.setSuccessful(!failed && sampleResult.getErrorCount() == 0);
            if (failed) {
                // Taken under the handle's lock, the one the sampler's waitForPlayback waits on.
                synchronized (handle.getLock()) {
                    handle.markFailed();
                }
            }
            // In finally, so the handle is released after an interrupt or a failure as well.
            releaseHandle(handle, false, true);
        }
    }

    private ChunkElement[] nextChunks() throws InterruptedException {
        while (!downloaderParams.isStopped()) {
            // The 100 ms poll bounds how long a stop request goes unnoticed.
            ChunkElement[] chunks = queue.poll(100, TimeUnit.MILLISECONDS);
            // TERMINATION_COMMAND is compared by identity. An empty poll ends a non-live video,
            // whose queue is filled before run() starts, while a live video keeps polling for the
            // reloader's next entries.
            if (chunks == TERMINATION_COMMAND || (chunks == null && !video.isLive())) {
                return null;
            }
            // Only three-slot entries are played; entries of any other length are skipped and
            // polling goes on.
            if (chunks != null && chunks.length == 3) {
                return chunks;
            }
        }
        // Reached once the handle is stopped.
        return null;
    }

    protected void processChunks(HLSSampler.Context context, ChunkElement[] chunks, double hlsSegtime, ChunkDownloadStatus[] chunkDownloadStatuses, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {
        // The base class plays every entry; a subclass can return false to drop one.
        if (shouldDownload(context, chunks)) {
            Set<ChunksWithVideoAndContext> downloaded = downloadChunks(context, chunks, hlsSegtime, chunkDownloadStatuses, chunkDownloaderProcessorUtils);
            handleDownloadedChunks(context, downloaded, chunkDownloadStatuses, hlsSegtime, mainVideo, mainResult, chunks);
        }
    }

    protected boolean shouldDownload(HLSSampler.Context context, ChunkElement[] chunks) {
        return true;
    }

    protected void handleCuePostStart(HLSSampler.Context context, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {
    }

    protected Set<ChunksWithVideoAndContext> downloadChunks(HLSSampler.Context context, ChunkElement[] chunks, double hlsSegtime, ChunkDownloadStatus[] chunkDownloadStatuses, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {
        return downloadChunksOfVideo(context, chunks, hlsSegtime, chunkDownloadStatuses, mainVideo, mainResult, false, chunkDownloaderProcessorUtils);
    }

    /**
     * Downloads the chunks of one queue entry into the result, reporting each through the notifier; a failed chunk
     * counts as an error and requests a restart of its stream. Returns the entry, unless its main chunk failed.
     */
    protected Set<ChunksWithVideoAndContext> downloadChunksOfVideo(HLSSampler.Context ctx, ChunkElement[] chunks, double hlsSegtime, ChunkDownloadStatus[] chunkDownloadStatuses,
                                                                  Video video, VideoStreamingSampleResult result, boolean interstitial, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws IOException {
        Set<ChunksWithVideoAndContext> downloaded = new HashSet<>();
        int mainIndex = ctx.isAudio() ? 1 : 0;
        // canDownload sees the video and audio chunks; when it refuses, nothing of the entry is
        // fetched or played.
        if (!chunkDownloaderProcessorUtils.canDownload(ctx, chunks[0], chunks[1])) {
            return downloaded;
        }
        for (int i = 0; i < chunks.length; i++) {
            // A null slot means that stream is not played; once stopped, the remaining chunks are
            // skipped while the ones already fetched stay accounted.
            if (chunks[i] == null || downloaderParams.isStopped()) {
                continue;
            }
            HTTPSampleResult chunkResult = new HTTPSampleResultChunk();
            try {
                // The chunk is accounted and reported even when download throws; its own success
                // flag decides whether it counts as an error.
                httpClient.download(ctx, new URL(chunks[i].getUrl()), chunkResult, chunks[i], false, Optional.of(result));
            } catch (IOException e) {
                log.warn("Chunk {} failed: {}", chunks[i].getUrl(), e.toString());
            }
            account(result, chunkResult, chunks[i].getDuration());
            notifier.notifyResult(false, SAMPLE_TYPES[interstitial ? 1 : 0][i].name(), chunkResult);
            if (!chunkResult.isSuccessful()) {
                // Only that stream's restart flag is set; the other chunks of the entry are still
                // fetched.
                updateRestartFlag(true, chunkDownloadStatuses[i]);
            } else if (i == mainIndex) {
                downloaded.add(new ChunksWithVideoAndContext(new LinkedBlockingQueue<>(Arrays.asList(new ChunkElement[][]{chunks})), video, ctx));
            }
        }
        return downloaded;
    }

    private void account(VideoStreamingSampleResult result, HTTPSampleResult chunkResult, float durationSeconds) {
        // Every attempt adds to the totals: requests, bytes received and sent, download and
        // connect times.
        result.incrementNumberOfRequests();
        result.setBytes(result.getBytesAsLong() + chunkResult.getBytesAsLong());
        result.setSentBytes(result.getSentBytes() + chunkResult.getSentBytes());
        result.setTimeToDownloadMS(result.getTimeToDownloadMS() + chunkResult.getTime());
        result.setTimeToConnectMS(result.getTimeToConnectMS() + chunkResult.getConnectTime());
        // Example: a 4 s chunk fetched in 500 ms adds a rate of 4 × 1000 / 500 = 8; a zero
        // duration or zero time adds no rate, which also keeps the division away from zero.
        if (!chunkResult.isSuccessful()) {
            result.setErrorCount(result.getErrorCount() + 1);
        } else if (durationSeconds > 0 && chunkResult.getTime() > 0) {
            // media seconds per second of download
            result.addSpeedRate(durationSeconds * 1000f / chunkResult.getTime(), 1);
        }
    }

    /**
     * Plays the downloaded media chunks: the first one ends the buffer fill and starts playback; a chunk that arrives
     * after the buffered media ran out adds that wait as a pause. Then waits while more than
     * MAX_BUFFERED_CHUNKS segments are buffered ahead.
     */
    protected void handleDownloadedChunks(HLSSampler.Context ctx, Set<ChunksWithVideoAndContext> downloaded, ChunkDownloadStatus[] chunkDownloadStatuses,
                                          double hlsSegtime, Video video, VideoStreamingSampleResult result, ChunkElement[] chunks) throws InterruptedException {
        int mainIndex = ctx.isAudio() ? 1 : 0;
        // Only the main stream's status carries the play clock; audio and subtitles chunks of the
        // entry do not move it.
        ChunkDownloadStatus status = chunkDownloadStatuses[mainIndex];
        for (ChunksWithVideoAndContext content : downloaded) {
            for (ChunkElement[] played : content.getChunks()) {
                // Entries whose main chunk is not a media chunk do not advance the play clock.
                if (!played[mainIndex].isMediaChunk()) {
                    continue;
                }
                long now = System.currentTimeMillis();
                // bufferedUntil 0 means playback has not started; the buffer fill time is the wait
                // since the status was created.
                if (status.bufferedUntil == 0) {
                    result.setBufferFillTimeMS(now - status.startTime);
                    status.bufferedUntil = now;
                } else if (now > status.bufferedUntil) {
                    result.addTimePause(now - status.bufferedUntil);
                    status.bufferedUntil = now;
                }
                float duration = played[mainIndex].getDuration();
                // A 4.0 s chunk moves the clock 4000 ms; fractions of a millisecond are cut off.
                status.bufferedUntil += (long) (duration * 1000);
                result.setPlayedTimeSeconds(result.getPlayedTimeSeconds() + duration);
            }
        }
        // Keeps at most MAX_BUFFERED_CHUNKS segments ahead: with 4 s segments the downloader waits
        // until 12000 ms of media remain, so if bufferedUntil is now + 20000 it sleeps about 8000
        // ms.
        waitUntil(status.bufferedUntil - (long) (HLSSampler.MAX_BUFFERED_CHUNKS * hlsSegtime * 1000));
    }

    /** Sleeps until the time (ms) or until the playback is stopped. */
    private void waitUntil(long time) throws InterruptedException {
        long delay;
        // Sleeps in steps of at most 100 ms so a stop is seen quickly; a time already past returns
        // at once.
        while (!downloaderParams.isStopped() && (delay = time - System.currentTimeMillis()) > 0) {
            TimeUnit.MILLISECONDS.sleep(Math.min(delay, 100));
        }
    }

    /** Duration in seconds of the first queued main media chunk. */
    protected double computeSegmentTime(HLSSampler.Context ctx, BlockingQueue<ChunkElement[]> chunks) {
        // Iterating does not remove entries; entries shorter than three slots are passed over.
        for (ChunkElement[] entry : chunks) {
            ChunkElement main = entry.length < 3 ? null : entry[ctx.isAudio() ? 1 : 0];
            if (main != null && main.isMediaChunk()) {
                return main.getDuration();
            }
        }
        // 0 when no media chunk is queued yet.
        return 0;
    }

    protected ChunkDownloadStatus[] createDownloadStatuses() {
        // One status per stream, all created now, so their start times are that of run().
        return new ChunkDownloadStatus[]{new ChunkDownloadStatus(), new ChunkDownloadStatus(), new ChunkDownloadStatus()};
    }

    protected void resetStatus(ChunkDownloadStatus status) {
        status.restartRequested = false;
    }

    protected void updateRestartFlag(boolean restartRequested, ChunkDownloadStatus status) {
        status.restartRequested = restartRequested;
    }

    protected String describeChunks(ChunkElement[] chunks) {
        return Arrays.toString(chunks);
    }
}
