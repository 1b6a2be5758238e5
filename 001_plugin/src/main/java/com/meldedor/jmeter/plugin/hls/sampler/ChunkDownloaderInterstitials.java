/*
 * Interleaves interstitial (ad) playback with the main stream's chunk downloads. Each
 * processChunks call records the playback start time from the examined chunk once, plays any
 * interstitials that are due, and then downloads the main chunks unless they fall before
 * lastSeenTime. Playing interstitials drains the context's pending ids, downloads every prepared
 * ad variant inside a child-content notification, and then moves lastSeenTime past the ad by the
 * summed go-back-to-live offsets. shouldDownload reads that field to skip main chunks the ad
 * covered. handleCuePostStart runs the same interstitial path for a cue-post start without a
 * current chunk.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.chunkdownloader.utils.ChunkDownloaderProcessorUtils;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.dto.ChunksWithVideoAndContext;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.exception.CancelPlaybackException;
import com.meldedor.jmeter.plugin.hls.notification.ChildContentInformations;
import com.meldedor.jmeter.plugin.hls.notification.NotificationManager;
import com.meldedor.jmeter.plugin.hls.util.ChunksWithVideoAndContextAndGoBackToLiveOffsetInMs;
import com.meldedor.jmeter.plugin.hls.util.InterstitialUtil;
import com.meldedor.jmeter.plugin.videostreaming.common.Constants;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

public class ChunkDownloaderInterstitials extends ChunkDownloader {

    /**
     * One context is passed to every notifyPlayback call made while ad chunks download.
     */
    private static final NotificationManager.PlaybackContext playbackContext = NotificationManager.PlaybackContext.BEFORE_OR_DURING_PLAYBACK;
    /**
     * Main-stream chunk time below which chunks are skipped. At 0, only chunks with negative times
     * are skipped until an interstitial has been processed.
     */
    private long lastSeenTime = 0;
    /**
     * Set only by initFromChunk, so processChunks keeps retrying initialization until a chunk with
     * a time sets it.
     */
    private boolean initialized = false;

    // Decodes the log message templates.
    static {
        String[] decoded = new String[6];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = 'H';
        int position = -1;
        // Segments are read in order, each decoded by decryptString into the next slot of decoded.
        // The first stage uses key 19 and the second key 25. The array is published to msgs when
        // the second stage runs out of input.
        outer:
        while (true) {
            int key = 19;
            position++;
            String part = encoded.substring(position, Math.min(position + partLength, encoded.length()));
            int stage = -1;
            while (true) {
                String value = decryptString(key, prepareChars(part));
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += partLength) < encodedLength) {
                            partLength = encoded.charAt(position);
                            break;
                        }
                        msgs = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += partLength) < encodedLength) {
                            partLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        partLength = '/';
                        position = -1;
                        break;
                }
                key = 25;
                position++;
                part = encoded.substring(position, Math.min(position + partLength, encoded.length()));
                stage = 0;
            }
        }
    }

    protected ChunkDownloaderInterstitials(ChunkDownloaderParams chunkDownloaderParams) {
        super(chunkDownloaderParams);
    }

    /**
     * Interstitials are played before the download decision, so shouldDownload already sees the
     * lastSeenTime they set. If initialization finds no chunk to examine, the whole call returns
     * without downloading.
     */
    @Override
    protected void processChunks(HLSSampler.Context context, ChunkElement[] chunks, double hlsSegtime, ChunkDownloadStatus[] chunkDownloadStatuses, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {
        if(!initialized){
            Optional<ChunkElement> chunkToExamine = VideoStreamingUtils.findChunkToExamine(chunks, context);

            if (chunkToExamine.isEmpty()) {
                log.warn(msgs[1], context);
                return;
            }

            initFromChunk(chunkToExamine.get(), context);
        }

        playDueInterstitials(context, chunks, chunkDownloaderProcessorUtils);

        if (shouldDownload(context, chunks)) {
            Set<ChunksWithVideoAndContext> downloaded = downloadChunks(context, chunks, hlsSegtime, chunkDownloadStatuses, chunkDownloaderProcessorUtils);
            handleDownloadedChunks(context, downloaded, chunkDownloadStatuses, hlsSegtime, mainVideo, mainResult, chunks);
        } else {
            log.debug(msgs[4], describeChunks(chunks));
        }
    }

    /**
     * Chunks with no time are always downloaded. A chunk earlier than lastSeenTime is skipped and
     * its duration is added to the context's skipped total. Example: lastSeenTime 15000 skips a
     * chunk at 12000 but downloads one at 15000.
     */
    @Override
    protected boolean shouldDownload(HLSSampler.Context context, ChunkElement[] chunks) {
        Optional<ChunkElement>  chunkToExamine = VideoStreamingUtils.findChunkToExamine(chunks, context);
        if (chunkToExamine.isEmpty()) {
            return false;
        }

        ChunkElement chunkElement  = chunkToExamine.get();
        if (chunkElement == null) {
            return false;
        }

        Long chunkTime = chunkElement.getTime();
        if (chunkTime == null) {
            return true;
        }
        if (chunkTime < lastSeenTime) {
            log.debug(msgs[2], chunkElement.getUrl());
            context.addSkippedDuration(chunkElement.getDuration());
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless isInterstitialDue holds. The examined chunk supplies the time used as
     * the go-back-to-live offset.
     */
    private void playDueInterstitials(HLSSampler.Context context, ChunkElement[] chunks, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {

        if (isInterstitialDue(context, chunks)) {
            Optional<Integer> chunkIndex = VideoStreamingUtils.findChunkToExamineIndex(chunks, context);
            if(chunkIndex.isEmpty()){
                log.warn(msgs[5], context);
                return;
            }

            processInterstitialEvents(context, Optional.ofNullable(chunks[chunkIndex.get()]), chunkDownloaderProcessorUtils);
        }
    }

    /**
     * Drains the pending-id queue fully. Ids with no stored event are only logged. A
     * CancelPlaybackException skips that event and moves on to the next id. The in-progress flag
     * is cleared in finally, so it resets even when a download throws.
     */
    private void processInterstitialEvents(HLSSampler.Context context, Optional<ChunkElement> chunkToExamine, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {

        String id;
        Long firstInterstitialStart = null;
        long totalGoBackToLiveOffsetInMs = 0;

        try {
            context.setInterstitialInProgress(true);
            Map<String, DateRangeInterstitialEvent> currentInterstitials = context.getInterstitialEvents();
            BlockingQueue<String> pending = context.getPendingInterstitialIds();
            while ((id = pending.poll()) != null) {

                DateRangeInterstitialEvent event = currentInterstitials.get(id);
                if (event != null) {
                    // Only the first found event's start anchors lastSeenTime. It is taken before
                    // preparation, so it stays set even if that event is later cancelled.
                    if (firstInterstitialStart == null) {
                        firstInterstitialStart = event.getStartTime();
                    }
                    // -1 when there is no chunk or it has no time, as on the handleCuePostStart
                    // path.
                    long goBackToLiveOffsetInMs = getChunkTime(chunkToExamine);
                    try {
                        ChunksWithVideoAndContextAndGoBackToLiveOffsetInMs prepared = InterstitialUtil.prepareInterstitial(event, sampler, httpClient, context, cookieManager, headerManager, goBackToLiveOffsetInMs);
                        Set<ChunksWithVideoAndContext> adSet = prepared.getChunks();
                        // Offsets add up across events. Example: first start 10000 with offsets
                        // 3000 and 2000 gives lastSeenTime 15000.
                        totalGoBackToLiveOffsetInMs += prepared.getGoBackToLiveOffsetInMs();
                        downloadInterstitialSet(adSet, context, event, chunkDownloaderProcessorUtils);
                    } catch (CancelPlaybackException e) {
                        log.error(msgs[0], event.getId());
                    }
                } else {
                    log.warn(msgs[3], id);
                }
            }
            // Runs only after the queue is empty and before lastSeenTime is updated. It is not
            // reached if an exception other than CancelPlaybackException escapes.
            context.onInterstitialsProcessed();

            // With no event found, lastSeenTime keeps its previous value.
            if (firstInterstitialStart != null) {
                lastSeenTime = firstInterstitialStart + totalGoBackToLiveOffsetInMs;
            }
        } finally {
            context.setInterstitialInProgress(false);
        }
    }

    /**
     * Returns -1 as the value for an absent chunk or an absent time.
     */
    private long getChunkTime(Optional<ChunkElement> chunkToExamine) {
        if (!chunkToExamine.isPresent()) {
            return -1;
        }
        Long chunkTime = (chunkToExamine.get()).getTime();
        if (chunkTime == null) {
            return -1;
        } else {
            return (chunkToExamine.get()).getTime();
        }
    }

    /**
     * Each entry in the set is one ad variant with its own context. It gets a fresh sample result,
     * registered under the variant's URL, and is downloaded batch by batch from its queue until
     * the queue is empty or a restart is requested. After all variants, the event is removed from
     * the context's map.
     */
    private void downloadInterstitialSet(Set<ChunksWithVideoAndContext> adSet, HLSSampler.Context mainContext, DateRangeInterstitialEvent event, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {
        // Recorded on the main context before any variant downloads.
        mainContext.setCurrentInterstitialStart(event.getStartTime());
        for (ChunksWithVideoAndContext chunksWithContext : adSet) {
            VideoStreamingSampleResult videoStreamingSampleResult = new VideoStreamingSampleResult();
            HLSSampler.Context ctx = chunksWithContext.getContext();
            try {
                BlockingQueue<ChunkElement[]> adVariantChunks = chunksWithContext.getChunks();
                Video adVariant = chunksWithContext.getVideo();
                enqueueVideo(event, adVariant);

                double hlsSegtime = computeSegmentTime(ctx, adVariantChunks);
                ChunkDownloadStatus[] chunkDownloadStatuses = createDownloadStatuses();
                resultsByUrl.put(adVariant.getUrl(), videoStreamingSampleResult);
                // Audio contexts use status slot 1 and all others slot 0. Only that slot is reset
                // and checked for restarts.
                int mainIndex = ctx.isAudio() ? 1 : 0;
                ChildContentInformations current = new ChildContentInformations(videoStreamingSampleResult, ctx);
                notificationManager.startChildContent(current);
                ChunkElement[] chunks;
                while ((chunks = adVariantChunks.poll()) != null) {
                    // Each batch starts from a reset status, so flags from the previous batch do
                    // not carry over.
                    resetStatus(chunkDownloadStatuses[mainIndex]);

                    Set<ChunksWithVideoAndContext> downloaded = downloadChunksOfVideo(ctx, chunks, hlsSegtime, chunkDownloadStatuses, adVariant,
                            videoStreamingSampleResult, true, chunkDownloaderProcessorUtils);

                    handleDownloadedChunks(ctx, downloaded, chunkDownloadStatuses, hlsSegtime, adVariant, videoStreamingSampleResult, chunks);

                    notificationManager.notifyPlayback(playbackContext);


                    // A restart request ends this variant early. The flag is cleared so the next
                    // variant starts without it.
                    if (chunkDownloadStatuses[mainIndex].restartRequested) {
                        updateRestartFlag(false, chunkDownloadStatuses[mainIndex]);
                        break;
                    }
                }
            } finally {
                // Runs for every variant, including when a download throws.
                notificationManager.endChildContent();
            }
        }
        // Removed after all variants, so a later lookup of this id finds no event.
        mainContext.getInterstitialEvents().remove(event.getId());
    }


    /**
     * Only acts while no playback start time is set and the chunk has a time. Otherwise
     * initialized stays false.
     */
    private void initFromChunk(ChunkElement chunkElement, HLSSampler.Context context) {
        if(context.getPlaybackStartTime().isEmpty()) {
            if (chunkElement.getTime() != null) {
                context.setPlaybackStartTime(chunkElement.getTime());
                this.initialized = true;
            }
        }
    }

    /**
     * Ad videos are grouped by their event's start time. The queue for a start time is created on
     * first use, and later videos are appended in download order.
     */
    private void enqueueVideo(DateRangeInterstitialEvent event, Video video) {
        long eventStart = event.getStartTime();
        videosByInterstitialStart.computeIfAbsent(eventStart, k -> new LinkedBlockingQueue<>()).add(video);
    }

    /**
     * A cue-post offset of -1 (or none) means not due, and 0 means due at once. Otherwise it is
     * due when the chunk's time plus its truncated duration reaches the offset. Example: time 9000
     * and duration 2.5f give 9002, so an offset of 9002 or less is due. A chunk without a time is
     * never due.
     */
    private boolean isInterstitialDue(HLSSampler.Context context, ChunkElement[] chunks) {
        //CUE-POST support
        long cuePostOffset = context.getCuePostStartDate().orElse(-1L);
        if (cuePostOffset !=-1L) {
            if (cuePostOffset == 0) {
                return true;
            }

            Pair<Optional<Long>, Float> chunkTimeAndDuration = this.getChunkTimeAndDuration(context, chunks);
            Optional<Long> chunkTime = chunkTimeAndDuration.getLeft();
            if(chunkTime.isPresent()){
                Float duration = chunkTimeAndDuration.getRight();
                if(duration == null){
                    duration = 0f;
                }

                return chunkTime.get() + duration.longValue() >= cuePostOffset;
            }



        }

        return false;
    }

    /**
     * Left is empty when no chunk is found or it has no time. Right is null when no chunk is
     * found.
     */
    private Pair<Optional<Long>, Float> getChunkTimeAndDuration(HLSSampler.Context context, ChunkElement[] chunks) {
        Optional<ChunkElement> chunk = VideoStreamingUtils.findChunkToExamine(chunks, context);

        if (chunk.isEmpty()) {
            return Pair.of(Optional.empty(), null);
        }
        ChunkElement chunkElement = chunk.get();
        Optional<Long> chunkTime = Optional.ofNullable(chunkElement.getTime());
        return Pair.of(chunkTime, chunkElement.getDuration());
    }

    /**
     * Runs only while not stopped and when the cue-post start date equals
     * Constants.CUE_POST_START_DATE. An empty chunk is passed, so each event gets the -1 offset.
     */
    @Override
    protected void handleCuePostStart(HLSSampler.Context context, ChunkDownloaderProcessorUtils chunkDownloaderProcessorUtils) throws Exception {
        if (downloaderParams.isStopped() || !Constants.CUE_POST_START_DATE.equals(context.getCuePostStartDate().orElse(null))) {
            return;
        }
        processInterstitialEvents(context, Optional.empty(), chunkDownloaderProcessorUtils);
    }

    /**
     * A one-character segment is XORed with 0x67 before decoding. Longer segments pass through
     * unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x67;
        }
        return chars;
    }

    /**
     * Each character is XORed with the key combined with a mask that cycles through seven values
     * by position. The result is interned.
     */
    private static String decryptString(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 26;
                    break;
                case 4:
                    mask = 1;
                    break;
                case 5:
                    mask = 36;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Assigned once by the static initializer. The log calls index it from 0 to 5.
     */
    private static final String[] msgs;
}
