/*
 * Decides when chunks of a multi-period DASH stream may be downloaded, and pushes them onto the
 * download queue as video, audio and subtitle triples. canDownload checks the buffered time of the
 * first chunk's category against its limit. download picks the active track and then either fills
 * the queue on a schedule through fillQueueUntil or falls back to the inherited enqueueChunks.
 * fillQueueUntil initialises each track once and re-sends the chunks stored in the context from
 * the last round. It then creates new chunks until the buffer time is covered, and stores the last
 * ones back into the context for the next call.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.sampler.ContentType;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.VideoStreamingUtils;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;

public class DashMultiPeriodChunkDownloaderProcessorUtils extends ChunkDownloaderProcessorUtils {

    /**
     * Single shared instance returned by getInstance; per-track positions and chunks are kept in
     * the context passed to each call.
     */
    private static final DashMultiPeriodChunkDownloaderProcessorUtils instance = new DashMultiPeriodChunkDownloaderProcessorUtils();

    public static DashMultiPeriodChunkDownloaderProcessorUtils getInstance() {
        return instance;
    }

    /**
     * Ignores chunk and parentChunk and judges the first chunk found in the context instead,
     * returning false when there is none. The check is strict: with 8 already downloaded, a chunk
     * of duration 2 and a buffer of 10, 8 + 2 < 10 is false and the download waits.
     */
    @Override
    public boolean canDownload(HLSSampler.Context context, ChunkElement chunk, ChunkElement parentChunk) {
        ChunkElement currentChunk;

        Optional<ChunkElement> optionalChunk = VideoStreamingUtils.findFirstChunk(new ChunkElement[]{}, context);

        if (optionalChunk.isEmpty()) {
            return false;
        }
        currentChunk = optionalChunk.get();

        String category = currentChunk.getCategory();
        float downloadedChunksTime = context.getDownloadedChunksTime(category);
        float downloadBufferTime = context.getDownloadBufferTime(category);

        float currentChunkTime = currentChunk.getDuration();

        // Without a positive buffer time the download is never limited
        if (downloadBufferTime > 0) {
            return downloadedChunksTime + currentChunkTime < downloadBufferTime;
        }
        return true;
    }

    /**
     * Audio-only contexts use the audio track key and AUDIO content type, otherwise the video
     * track is used. When scheduled download is on and a next time is set, the call returns after
     * at most one fillQueueUntil, which runs only once current time plus buffer time reaches
     * nextTime; the non-scheduled path below is then not reached.
     */
    @Override
    public void download(BlockingQueue<ChunkElement[]> linkedBlockingQueue, HLSSampler.Context context, Video video, ChunkElement[] newChunks) {
        String trackKey;
        ContentType contentType = ContentType.VIDEO;
        if (context.isAudioOnly()) {
            contentType = ContentType.AUDIO;
            trackKey = context.getAudioTrackKey().orElse(null);
        } else {
            trackKey = context.getVideoTrackKey().orElse(null);
        }
        long nextTime = context.getNextTime(trackKey, contentType);

        // Takes the track's download buffer time only when it is positive and smaller than the
        // stream buffer time; see minPositive.
        float bufferTime = minPositive(context.getBufferTime(), context.getDownloadBufferTime(trackKey));
        long minChunkChecksumPosition = context.getMinChunkChecksumPosition(trackKey);
        long localChunkPosition = context.getLocalChunkPosition(trackKey);

        if (context.isScheduledDownloadEnabled()) {
            if (nextTime > 0) {
                if (System.currentTimeMillis() + bufferTime >= nextTime) {
                    String audiKey = context.getAudioTrackKey().orElse(null);
                    String subtitleKey = context.getSubtitlesTrackKey().orElse(null);
                    // In audio-only mode the audio key fills the first slot, so fillQueueUntil
                    // treats the audio track as its leading track. The raw stream buffer time is
                    // passed because fillQueueUntil applies the per-track limit itself.
                    fillQueueUntil(context, linkedBlockingQueue,
                            context.getTrack(trackKey, contentType),
                            context.getTrack(audiKey, ContentType.AUDIO),
                            context.getTrack(subtitleKey, ContentType.SUBTITLES),
                            context.getBufferTime());
                }
                return;
            }
        }

        if (!context.isChunkDownloadEnabled()) {
            return;
        }

        // The non-scheduled path enqueues only while the track's local position has not passed its
        // min checksum position.
        if (localChunkPosition <= minChunkChecksumPosition) {
            enqueueChunks(context, linkedBlockingQueue, video, newChunks);
        }
    }

    /**
     * Example: minPositive(30, 10) is 10, while minPositive(30, 0) or a negative b returns 30, so
     * a non-positive b adds no extra limit.
     */
    private float minPositive(float a, float b) {
        if (b > 0) {
            return Math.min(a, b);
        } else {
            return a;
        }
    }

    /**
     * Only a present first track drives the loop; without it, just the stored chunks are re-sent
     * and no new chunks are created.
     */
    private void fillQueueUntil(HLSSampler.Context context, BlockingQueue<ChunkElement[]> linkedBlockingQueue,
                                Optional<String> optionalVideoTrack,
                                Optional<String> optionalAudioTrack,
                                Optional<String> optionalSubtitleTrack,
                                float streamBufferTime
    ) {
        boolean hasVideoTrack = false;
        boolean hasAudioTrack = false;
        boolean hasSubtitlesTrack = false;

        float videoBufferTime = 0;
        long localChunkPosition = 0;
        long minChunkChecksumPosition = 0;

        String videoTrackKey = null;

        ChunkElement currentVideoChunk = null;
        ChunkElement currentAudioChunk = null;
        ChunkElement currentSubtitleChunk = null;

        if (optionalVideoTrack.isPresent()) {
            videoTrackKey = optionalVideoTrack.get();
            // Only this track's position, buffer time and checksum position bound the loop; audio
            // and subtitle tracks are initialised but follow its pace.
            localChunkPosition = initTrack(context, videoTrackKey);
            hasVideoTrack = true;
            videoBufferTime = minPositive(streamBufferTime,
                    context.getDownloadBufferTime(videoTrackKey));
            minChunkChecksumPosition = context.getMinChunkChecksumPosition(videoTrackKey);
        }
        if (optionalAudioTrack.isPresent()) {
            initTrack(context, optionalAudioTrack.get());
            hasAudioTrack = true;
        }
        if (optionalSubtitleTrack.isPresent()) {
            initTrack(context, optionalSubtitleTrack.get());
            hasSubtitlesTrack = true;
        }

        long elapsedTime = 0;

        AddChunksToQueueUtilPostProcess postProcess = AddChunksToQueueUtilPostProcessFactory.create(context);
        // Chunks left in the context by the previous call are queued again before any new chunk is
        // created.
        enqueueStoredChunks(context, linkedBlockingQueue, optionalVideoTrack, optionalAudioTrack, optionalSubtitleTrack, postProcess);

        // Enqueue chunks until the video buffer time is covered or the last position is passed
        while (hasVideoTrack) {
            if (elapsedTime > videoBufferTime || localChunkPosition > minChunkChecksumPosition) {
                break;
            }

            Optional<ChunkElement> optionalVideoChunk = getChunkIfEnabled(context, optionalVideoTrack, hasVideoTrack);
            currentVideoChunk = null;
            if (optionalVideoChunk.isPresent()) {
                currentVideoChunk = optionalVideoChunk.get();
                // Durations are scaled by 1000 before being added; with videoBufferTime 5000 and
                // chunks of duration 2, elapsedTime goes 2000, 4000, 6000 and the loop stops
                // before a fourth chunk.
                elapsedTime = (long) (elapsedTime + currentVideoChunk.getDuration() * 1000);
            }
            currentAudioChunk = getChunkIfEnabled(context, optionalAudioTrack, hasAudioTrack).orElse(null);
            currentSubtitleChunk = getChunkIfEnabled(context, optionalSubtitleTrack, hasSubtitlesTrack).orElse(null);

            // A triple is queued when it has a video or an audio chunk; a subtitle chunk alone is
            // dropped, and missing slots stay null.
            if (currentVideoChunk != null) {
                ChunkElement[] newChunks = new ChunkElement[]{currentVideoChunk, currentAudioChunk, currentSubtitleChunk};
                addChunksUtil.addChunksToQueue(context, newChunks, linkedBlockingQueue, postProcess);
            } else if (currentAudioChunk != null) {
                ChunkElement[] newChunks = new ChunkElement[]{currentVideoChunk, currentAudioChunk, currentSubtitleChunk};
                addChunksUtil.addChunksToQueue(context, newChunks, linkedBlockingQueue, postProcess);
            }
            // Re-read each round so that position changes made while creating or queuing chunks
            // count toward the stop check.
            localChunkPosition = context.getLocalChunkPosition(videoTrackKey);
        }

        // The last chunks of the loop are stored as current chunks under their category, and
        // enqueueStoredChunks reads current chunks back at the start of the next call.
        if (currentVideoChunk != null) {
            context.setCurrentChunk(currentVideoChunk.getCategory(), currentVideoChunk);
        }
        if (currentAudioChunk != null) {
            context.setCurrentChunk(currentAudioChunk.getCategory(), currentAudioChunk);
        }
        if (currentSubtitleChunk != null) {
            context.setCurrentChunk(currentSubtitleChunk.getCategory(), currentSubtitleChunk);
        }
    }

    /**
     * On the first call for a key, moves its local position to the start position, clears its
     * current chunk and marks it initialised; later calls only return the stored position.
     */
    private long initTrack(HLSSampler.Context context, String trackKey) {
        boolean prepared = context.isTrackInitialized(trackKey);
        if (!prepared) {
            context.setLocalChunkPosition(trackKey, context.getStartChunkPosition(trackKey));
            context.setCurrentChunk(trackKey, null);
            context.setTrackInitialized(trackKey, true);
        }
        return context.getLocalChunkPosition(trackKey);
    }

    /**
     * Delegates to the inherited createChunk only when the track is both flagged and present.
     */
    private Optional<ChunkElement> getChunkIfEnabled(HLSSampler.Context context, Optional<String> optionalTrackCategory, boolean hasTrack) {
        if (hasTrack && optionalTrackCategory.isPresent()) {
            return createChunk(context, optionalTrackCategory.get());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Looks up the current chunk saved under each present track key and queues them with the same
     * video-or-audio rule as the main loop.
     */
    private void enqueueStoredChunks(HLSSampler.Context context, BlockingQueue<ChunkElement[]> linkedBlockingQueue,
                                     Optional<String> optionalVideoTrack,
                                     Optional<String> optionalAudioTrack,
                                     Optional<String> optionalSubtitleTrack,
                                     AddChunksToQueueUtilPostProcess postProcess) {
        ChunkElement currentVideoChunk = null;
        ChunkElement currentAudioChunk = null;
        ChunkElement currentSubtitleChunk = null;
        if (optionalVideoTrack.isPresent()) {
            String id = optionalVideoTrack.get();
            currentVideoChunk = context.getCurrentChunk(id).orElse(null);
        }
        if (optionalAudioTrack.isPresent()) {
            String id = optionalAudioTrack.get();
            currentAudioChunk = context.getCurrentChunk(id).orElse(null);
        }
        if (optionalSubtitleTrack.isPresent()) {
            String id = optionalSubtitleTrack.get();
            currentSubtitleChunk = context.getCurrentChunk(id).orElse(null);
        }

        if (currentVideoChunk != null) {
            ChunkElement[] newChunks = new ChunkElement[]{currentVideoChunk, currentAudioChunk, currentSubtitleChunk};
            addChunksUtil.addChunksToQueue(context, newChunks, linkedBlockingQueue, postProcess);
        } else if (currentAudioChunk != null) {
            ChunkElement[] newChunks = new ChunkElement[]{currentVideoChunk, currentAudioChunk, currentSubtitleChunk};
            addChunksUtil.addChunksToQueue(context, newChunks, linkedBlockingQueue, postProcess);
        }
    }
}
