/*
 * Polls a streaming playlist over and over for one sampler run and passes each newly seen chunk to
 * a blocking queue for a consumer, and every run ends by enqueuing a termination command.
 * reloadPlaylist loops: shouldStop decides whether to stop and sleeps until the next reload is
 * due, then the playlist is fetched and parsed and compared with the previous chunk list, and
 * pushNewChunks enqueues only chunks absent from that list. The Video object is shared state: its
 * target duration, time reference, live flag and last load time drive the delay from computeDelay.
 * During waits the Handle is checked, so a stop request ends the loop within one sleep step, and
 * failures mark the handle failed or interrupted under its lock.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.ll.PlayerControl;
import com.meldedor.jmeter.plugin.hls.ll.ServerControl;
import com.meldedor.jmeter.plugin.hls.parser.LLFunctionalitySupport;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.IParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistReloader {
    /**
     * Filled once by the static block via unpack; log and exception texts are taken from it by
     * fixed index.
     */
    private static final String[] MESSAGES;

    /**
     * Upper bound, in milliseconds, of one sleep inside waitFor, read from a JMeter property with
     * default 100, so a stop request is noticed within about one step.
     */
    private static final long reloadStepMillis;

    private static final Logger logger;

    static {
        // Unpack the encoded message table
        String[] messages = new String[26];
        // unpack returns the next free slot, so the second call continues filling where the first
        // stopped.
        int count = unpack("", '.', messages, 0);
        unpack("", '\u0018', messages, count);
        MESSAGES = messages;
        // MESSAGES must already be assigned here, because the property name comes from the table.
        reloadStepMillis = JMeterUtils.getPropDefault(MESSAGES[2], 100);
        LM.getInstance().check();
        logger = LoggerFactory.getLogger(PlaylistReloader.class);
    }

    private final String samplerName;
    private final HttpWebClient<?, ?, ?, ?, ?, ?> httpClient;
    /**
     * Not final: each reloadPlaylist call replaces it with the context's current playlist URL when
     * one is present.
     */
    private URL playlistUrl;
    private final Video video;
    private final BandwithParameters bandwidthParams;
    private HLSSampler.Handle handle;
    /**
     * Zero or negative means no deadline; otherwise the loop stops once this many milliseconds
     * have passed since reloadPlaylist started.
     */
    private long reloadDelayMillis;
    private ProtocolParserFactory.StreamType streamType;
    private VideoStreamingListenerNotifier notifier;

    public PlaylistReloader(PlaylistReloaderParams pParams) {
        httpClient = pParams.getHttpClient();
        streamType = pParams.getStreamType();
        video = pParams.getVideo();
        bandwidthParams = pParams.getBandwidthParameters();
        playlistUrl = pParams.getPlaylistUrl();
        samplerName = pParams.getSamplerName();
        handle = pParams.getHandle();
        // The 1000L literal makes the multiplication long arithmetic, so 3 seconds becomes 3000 ms
        // without int overflow for large values.
        reloadDelayMillis = pParams.getReloadDelaySeconds() * 1000L;
        notifier = pParams.getNotifier();
    }

    /**
     * Runs until a stop request, the deadline, the end of a non-live stream or a failure. Every
     * exit path, including a rethrown Error, first offers TERMINATION_COMMAND so the consumer of
     * the queue is released.
     */
    public void reloadPlaylist(HLSSampler.Context pContext, BlockingQueue<ChunkElement[]> queue) {
        long now;

        // Get most recent URL
        if(pContext.getCurrentPlaylistUrl().isPresent()) {
            playlistUrl = pContext.getCurrentPlaylistUrl().get();
        }

        if(logger.isDebugEnabled()) {
            logger.debug(MESSAGES[10], Thread.currentThread().getName(), playlistUrl);
        }
        now = System.currentTimeMillis();
        // -1 tells shouldStop that no deadline applies.
        long finish = -1L;
        if(reloadDelayMillis > 0) {
            finish = now + reloadDelayMillis;
        }
        try {
            IParser parser = ProtocolParserFactory.createParser(streamType, playlistUrl, httpClient, notifier, pContext);
            // Keep video chunk references before the reload
            List<ChunkElement> oldChunks = video.getCurrentStream().getPlaylist().getChunks();
            boolean isEndOfStream = false;
            while(true) {
                // shouldStop also does the sleeping, so even the first fetch waits one delay when
                // no load time has been recorded yet.
                if(shouldStop(pContext, video, handle, isEndOfStream, now, finish, queue)) {
                    if(logger.isDebugEnabled()) {
                        logger.debug(MESSAGES[22], Thread.currentThread().getName(), playlistUrl);
                    }
                    break;
                }
                if( logger.isDebugEnabled() ) {
                    logger.debug(MESSAGES[24], Thread.currentThread().getName(), playlistUrl);
                }
                UlpStreamingInfo ulpInfo = VideoStreamingUtils.loadPlaylist(pContext, playlistUrl, parser, bandwidthParams, httpClient, notifier);
                IPlaylist playlist = ulpInfo.getPlaylist();
                if(playlist == null) {
                    logger.error(MESSAGES[23], Thread.currentThread().getName(), playlistUrl);
                    throw new IllegalStateException(samplerName + MESSAGES[12] + VideoStreamingUtils.formatUrl(playlistUrl.toExternalForm()) + MESSAGES[11] + Thread.currentThread().getName());
                }
                // Update handle
                video.setTargetDuration(playlist.getTargetDuration());
                // True when the reloaded list matches oldChunks element by element, meaning
                // nothing new arrived; the next computeDelay then halves the HLS delay.
                isEndOfStream = sameChunks(oldChunks, playlist);
                if(!isEndOfStream) {
                    // New playlist -> new chunks
                    Optional<LLFunctionalitySupport> isLlSet = pContext.getLlSupport();
                    Optional<ServerControl> isServerControlSet = pContext.getServerControl();
                    PlayerControl playerControl = pContext.getPlayerControl();
                    long timeOffset = -1L;
                    // The requested time reference is used only when the player enables low
                    // latency and blocking reload, the server advertises blocking reload, and LL
                    // support info exists; otherwise the playlist's own reference is used, and -1
                    // remains if neither is available.
                    if(playerControl.isLowLatencyEnabled() && isServerControlSet.isPresent() && isServerControlSet.get().isBlockingReloadSupported() && (playerControl.isBlockingReloadEnabled() && isLlSet.isPresent())) {
                        timeOffset = isLlSet.get().getRequestedTimeReference();
                    }
                    if(timeOffset == -1L && playlist.getTimeReference() != -1L) {
                        timeOffset = playlist.getTimeReference();
                    }
                    video.setTimeReference(timeOffset);

                    if(logger.isDebugEnabled()) {
                        long requested = 0L;
                        if(isLlSet.isPresent()) {
                            requested = isLlSet.get().getRequestedTimeReference();
                        }
                        logger.debug(MESSAGES[6], timeOffset, playlist.getTimeReference(), requested);
                    }
                    // A playlist without an end-list marker counts as live; when it is not live
                    // the loop exits after this pass.
                    video.setLive(!playlist.isEndList());
                    pushNewChunks(playlist, oldChunks, ulpInfo, queue);
                    // The new list becomes the baseline, so the next pass pushes only chunks that
                    // appear after it.
                    oldChunks = playlist.getChunks();
                    if( logger.isDebugEnabled() ) {
                        logger.debug(MESSAGES[19], Thread.currentThread().getName(), playlistUrl);
                    }
                }
                // A non-live stream is loaded once, its new chunks pushed, and then the loop ends.
                if(!video.isLive()) {
                    break;
                }
            }
        } catch(InterruptedException e) {
            try {
                // An interruption marks the handle interrupted rather than failed.
                updateHandle(false);
                logger.error(MESSAGES[5], Thread.currentThread().getName(), playlistUrl, MESSAGES[20], e.getMessage(), e);
            } finally {
                try {
                    // Inside finally so the consumer is released even if the handle update or
                    // logging throws.
                    enqueue(queue, AbstractStreamingCommand.TERMINATION_COMMAND);
                } catch(Exception ete) {
                    logger.error(MESSAGES[14], Thread.currentThread().getName());
                }
            }
            return;
        } catch(Exception e) {
            try {
                updateHandle(true);
                logger.error(MESSAGES[17], Thread.currentThread().getName(), playlistUrl, MESSAGES[3], e.getMessage(), e);
            } finally {
                try {
                    enqueue(queue, AbstractStreamingCommand.TERMINATION_COMMAND);
                } catch(Exception ete) {
                    logger.error(MESSAGES[14], Thread.currentThread().getName());
                }
            }
            return;
        } catch(Error err) {
            try {
                enqueue(queue, AbstractStreamingCommand.TERMINATION_COMMAND);
            } catch(Exception ete) {
                logger.error(MESSAGES[14], Thread.currentThread().getName());
            }
            throw err;
        }
        try {
            enqueue(queue, AbstractStreamingCommand.TERMINATION_COMMAND);
        } catch(Exception ete) {
            logger.error(MESSAGES[13], Thread.currentThread().getName());
        }
    }

    private void updateHandle(boolean error) {
        // Changing status under the handle's lock keeps it consistent for other code that
        // synchronizes on that lock.
        synchronized(handle.getLock()) {
            if(error) {
                handle.markFailed();
            } else {
                handle.markInterrupted();
            }
        }
    }

    /**
     * Returns true to end the loop; otherwise sleeps until the next reload is due. Example: last
     * load at 10000, now 13000, delay 6000 gives a wait of 3000; with finish at 15000 only 2000
     * remain, so it stops at once unless waitUntilEnd is set, in which case it sleeps 2000 and
     * then returns true.
     */
    private boolean shouldStop(HLSSampler.Context pContext, Video pVideo, HLSSampler.Handle pHandle, boolean isEndOfStream, long now, long finish, BlockingQueue<ChunkElement[]> queue) {
        long delay;
        boolean checkHandle = true;

        if(pHandle.isStopped()) {
            return true;
        }

        long current = System.currentTimeMillis();
        if(finish > -1L) {
            if(current >= finish) {
                return true;
            }
            delay = computeDelay(pContext, pVideo, isEndOfStream);
        } else {
            delay = computeDelay(pContext, pVideo, isEndOfStream);
        }
        long expectedFileReloadTime;
        // Compute times of next reload for playlist and file
        if(pVideo.getLastLoadTime() == 0) {
            expectedFileReloadTime = delay;
        } else if(current < pVideo.getLastLoadTime() + delay) {
            expectedFileReloadTime = delay + pVideo.getLastLoadTime() - current;
        } else {
            // The reload is already overdue, so no sleep happens and only the handle is checked.
            expectedFileReloadTime = 0L;
        }

        if(logger.isDebugEnabled()) {
            logger.debug(MESSAGES[4], Thread.currentThread().getName(), expectedFileReloadTime, isEndOfStream);
        }

        // Computing real sleep time before playlist reloading (or file reading)
        if(expectedFileReloadTime > 0L) {
            // The planned sleep would pass the run deadline.
            if((finish > -1) && (finish - current < expectedFileReloadTime)) {
                if(logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[9], Thread.currentThread().getName(), finish, current, expectedFileReloadTime);
                }
                if(!pContext.isWaitUntilEnd()) {
                    return true;
                }
                // Wait only until the end of the run, then stop
                expectedFileReloadTime = finish - current;
                // After this clamped sleep the deadline has been reached, so the final return
                // gives true whatever the handle says.
                checkHandle = false;
            }
            if(logger.isDebugEnabled()) {
                logger.debug(MESSAGES[15], Thread.currentThread().getName(), expectedFileReloadTime, queue.size(), now, isEndOfStream);
            }
            // waitFor returns true when a stop was requested or the thread was interrupted during
            // the wait.
            if(waitFor(expectedFileReloadTime)) {
                logger.debug(MESSAGES[16], Thread.currentThread().getName(), expectedFileReloadTime, queue.size(), now, isEndOfStream);
                return true;
            }
        }

        // Rechecks the handle in case a stop arrived during the last sleep step.
        return !checkHandle || pHandle.isStopped();
    }

    /**
     * Sleeps in steps of at most reloadStepMillis and checks the handle before each one; 250 ms
     * with a step of 100 sleeps 100, 100, 50. A zero or negative duration returns false at once.
     * On interrupt the flag is restored and true is returned.
     */
    private boolean waitFor(long duration) {
        long sum = 0;
        while(sum < duration) {
            if(handle.isStopped()) {
                return true;
            }
            long increment = Math.min(reloadStepMillis, duration - sum);
            try {
                TimeUnit.MILLISECONDS.sleep(increment);
            } catch(InterruptedException e) {
                // Handle brutal interruption
                if(logger.isInfoEnabled()) {
                    logger.info(MESSAGES[21], Thread.currentThread().getName(), e);
                }
                Thread.currentThread().interrupt();
                return true;
            }
            sum += increment;
        }
        return false;
    }

    /**
     * HLS waits the target duration, halved while the playlist is unchanged (6000 gives 3000,
     * integer division truncates 6001 to 3000); MPEG-DASH and Smooth wait the full target
     * duration; HDS waits a fixed 30000 ms; any other protocol throws.
     */
    long computeDelay(HLSSampler.Context pContext, Video pVideo, boolean endOfStream) {
        long delay = 0L;

        switch(pContext.getStreamingProtocol()) {
            case HLS:
                int div = 1;
                if(endOfStream) {
                    // Poll twice as often while the playlist is unchanged
                    div = 2;
                }
                delay = pVideo.getTargetDuration() / div;
                break;
            case MPEG_DASH:
            case SMOOTH:
                delay = pVideo.getTargetDuration();
                break;
            case HDS:
                delay = 30 * 1000L; // 30 seconds
                break;
            default:
                throw new IllegalStateException(MESSAGES[7]);
        }
        return delay;
    }

    /**
     * Retries offer until the queue accepts the element, without sleeping, so it never throws
     * InterruptedException and blocks this thread while the queue is full.
     */
    protected void enqueue(BlockingQueue<ChunkElement[]> queue, ChunkElement[] element) {
        while(!queue.offer(element)) {
            // busy-wait until the queue accepts the element
        }
    }

    /**
     * Enqueues each chunk of the new playlist that oldChunks does not contain, in playlist order,
     * as a three-slot array. The audio chunk is paired by the same index i and is null when no
     * audio playlist exists or it is shorter.
     */
    private void pushNewChunks(IPlaylist pPlaylist, List<ChunkElement> oldChunks, UlpStreamingInfo ulpInfo, BlockingQueue<ChunkElement[]> queue) {
        IPlaylist oneBandwidthPlaylist = ulpInfo.getOneBandwidthPlaylist();
        IPlaylist audioPlaylist = ulpInfo.getAudioPlaylist();
        List<ChunkElement> oneBandwidthChunks = null;
        List<ChunkElement> audioOnlyBandwidthChunks = null;
        List<ChunkElement> allChunks = pPlaylist.getChunks();

        if(logger.isDebugEnabled()) {
            logger.debug(MESSAGES[18], oldChunks, allChunks);
        }

        if(oneBandwidthPlaylist != null) {
            oneBandwidthChunks = oneBandwidthPlaylist.getChunks();
            // A size mismatch is only logged; pairing by index still goes ahead.
            if(logger.isDebugEnabled() && oneBandwidthChunks.size() != allChunks.size()) {
                logger.debug(MESSAGES[0], oneBandwidthChunks.size(), allChunks.size());
            }
        }
        if(audioPlaylist != null) {
            audioOnlyBandwidthChunks = audioPlaylist.getChunks();
            if(logger.isDebugEnabled() && audioOnlyBandwidthChunks.size() != allChunks.size()) {
                logger.debug(MESSAGES[25], audioOnlyBandwidthChunks.size(), allChunks.size());
            }
        }
        for(int i = 0; i < allChunks.size(); i++ ) {
            ChunkElement currentChunk = allChunks.get(i);
            // contains relies on equals, whereas sameChunks uses isSameChunk, so the two checks
            // need not agree.
            if(!oldChunks.contains(currentChunk)) {
                // This is a new chunk
                ChunkElement one = oneBandwidthChunks == null ? null : i >= oneBandwidthChunks.size() ? null : oneBandwidthChunks.get(i);
                ChunkElement audio = audioOnlyBandwidthChunks == null ? null : i >= audioOnlyBandwidthChunks.size() ? null : audioOnlyBandwidthChunks.get(i);
                if(logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[8], currentChunk, one, audio);
                }
                enqueue(queue, new ChunkElement[]{currentChunk, audio, null});
            }
        }
    }

    /**
     * Order-sensitive comparison with isSameChunk: a size difference returns false at once, and
     * two empty lists count as the same.
     */
    private boolean sameChunks(List<ChunkElement> oldChunks, IPlaylist playlist) {
        if(oldChunks.size() != playlist.getChunks().size()) {
            return false;
        }
        for(int i = 0; i < oldChunks.size(); i++) {
            ChunkElement chunkOld = oldChunks.get(i);
            ChunkElement chunkNew = playlist.getChunks().get(i);
            if(!chunkOld.isSameChunk(chunkNew)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits packed into entries: the first has firstLength characters, and each later entry is
     * preceded by one character holding its length. Each entry is unmasked and decoded into the
     * next slot of into, starting at count, and the next free index is returned. The final entry
     * is cut off at the end of the string.
     */
    private static int unpack(String packed, int firstLength, String[] into, int count) {
        int start = 0;
        int length = firstLength;
        while(true) {
            into[count++] = decode(unmask(packed.substring(start, Math.min(start + length, packed.length()))));
            start += length;
            if(start >= packed.length()) {
                return count;
            }
            // Each following entry is prefixed by its length
            length = packed.charAt(start);
            start++;
        }
    }

    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        // Only single-character entries get this extra XOR.
        if(cs.length == 1) {
            cs[0] ^= 0x2c;
        }
        return cs;
    }

    /**
     * XORs each character with a key chosen by its position modulo 7, so the key sequence repeats
     * every seven characters.
     */
    private static String decode(char[] cs) {
        for(int i = 0; i < cs.length; i++) {
            int key;
            switch(i % 7) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 36;
                    break;
                case 4:
                    key = 3;
                    break;
                case 5:
                    key = 76;
                    break;
                default:
                    key = 44;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning makes equal texts share one canonical String instance.
        return new String(cs).intern();
    }
}
