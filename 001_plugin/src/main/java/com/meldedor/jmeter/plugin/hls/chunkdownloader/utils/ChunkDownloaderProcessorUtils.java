/*
 * Base class for the chunk downloaders: subclasses implement download and canDownload, and
 * enqueueChunks builds the next media, audio and text chunks from the context and queues them
 * through AddChunksToQueueUtil. Each pass first sleeps in throttle for the previous media chunk's
 * duration. It then asks createChunk for the next index of each stream key, which advances the
 * context's stored index for that key. A static phase, shared by every instance and thread, drives
 * getMode, which the other classes in this package consult to choose their branches.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.dash.parser.DashChunkCreator;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChunkDownloaderProcessorUtils {

    protected static final Logger logger;
    /**
     * Static and not volatile; set to 0 when the class loads and changed only through setPhase,
     * for example by AddChunksToQueueUtil.
     */
    private static int phase;
    /**
     * Fallback chunk duration in seconds for throttle, read once from the JMeter property named by
     * data[4]; its default of 2 means a 2000 ms sleep.
     */
    private static final int defaultLimit;
    private static final String[] data;

    // Decodes the encoded message strings: the first block with key 78, the second with key 45
    static {
        String[] messages = new String[6];
        int currentIndex = 0;
        String s = "";
        int endIndex = "".length();
        char partLen = '>';
        // Phase is reset before anything else, so getMode returns non-zero right after class
        // loading.
        setPhase(0);
        int beginIndex = -1;
        while (true) {
            beginIndex++;
            messages[currentIndex++] = decode(78, prepareChars(s.substring(beginIndex, Math.min(beginIndex + partLen, s.length()))));
            if ((beginIndex += partLen) >= endIndex) {
                break;
            }
            partLen = s.charAt(beginIndex);
        }
        s = "";
        endIndex = "".length();
        partLen = '4';
        beginIndex = -1;
        while (true) {
            beginIndex++;
            messages[currentIndex++] = decode(45, prepareChars(s.substring(beginIndex, Math.min(beginIndex + partLen, s.length()))));
            if ((beginIndex += partLen) >= endIndex) {
                break;
            }
            partLen = s.charAt(beginIndex);
        }
        data = messages;
        logger = LoggerFactory.getLogger(ChunkDownloaderProcessorUtils.class);
        defaultLimit = JMeterUtils.getPropDefault(data[4], 2);
    }

    /**
     * An instance field, so each singleton subclass shares one AddChunksToQueueUtil across all its
     * callers.
     */
    protected AddChunksToQueueUtil addChunksUtil = new AddChunksToQueueUtil();

    public abstract void download(final BlockingQueue<ChunkElement[]> chunkElementsQueue, final HLSSampler.Context context, final Video dashVideo, ChunkElement[] previousTSChunkElements);

    public abstract boolean canDownload(final HLSSampler.Context context, final ChunkElement dashMediaChunkElement, final ChunkElement dashAudioChunkElement);

    /**
     * Returns the chunk after the context's current index for one stream key. It is empty when the
     * key is blank, no chunk creator is registered, the current index is not positive, or a
     * multi-period stream would pass its maximum index. Example: current index 5 and max 5 in a
     * multi-period stream give next 6 > 5, so the result is empty.
     */
    protected Optional<ChunkElement> createChunk(HLSSampler.Context context, String dashIndex) {
        long chunkIndex = context.getChunkIndex(dashIndex);
        long maxIndex = context.getMaxChunkIndex(dashIndex);
        int mode = getMode();
        long previousChunkIndex = chunkIndex;
        boolean available = StringUtils.isNotBlank(dashIndex);
        if (mode != 0) {
            if (!available) {
                return Optional.empty();
            }
            available = context.getChunkCreator(dashIndex).isPresent();
        }
        if (!available || chunkIndex <= 0) {
            return Optional.empty();
        }
        String type = context.getChunkType(dashIndex);
        long nextChunkIndex = chunkIndex + 1;
        boolean limitExceeded = context.isMultiPeriod();
        if (mode != 0) {
            if (limitExceeded && nextChunkIndex > maxIndex) {
                logger.debug(data[3], nextChunkIndex, maxIndex, dashIndex);
                return Optional.empty();
            }
            // A last index above Integer.MAX_VALUE cannot be narrowed to int, so it is clamped;
            // with mode 0 a multi-period context alone selects the clamp, and the creator and
            // max-index checks are skipped.
            limitExceeded = context.getLastIndex(dashIndex) > Integer.MAX_VALUE;
        }
        int lastIndex;
        if (limitExceeded) {
            lastIndex = Integer.MAX_VALUE;
        } else {
            lastIndex = (int) context.getLastIndex(dashIndex);
        }
        ChunkElement element = ((DashChunkCreator) context.getChunkCreator(dashIndex).get()).createChunk(nextChunkIndex, type, dashIndex,
                lastIndex);
        logger.debug(data[0], dashIndex, nextChunkIndex, element);
        // The index advances only after the creator returns, so an exception from createChunk
        // leaves the stored index unchanged; both the old and new index are passed.
        context.updateChunkIndex(dashIndex, previousChunkIndex, nextChunkIndex);
        return Optional.of(element);
    }

    /**
     * Called from subclasses' download; previousChunkElements is the array from the prior pass and
     * only decides the sleep time.
     */
    protected void enqueueChunks(HLSSampler.Context context, BlockingQueue<ChunkElement[]> chunkElementsQueue, Video video, ChunkElement[] previousChunkElements) {
        throttle(previousChunkElements);
        int phase = getPhase();
        // Get media chunk
        String videoKey = context.getVideoKey().orElse(null);
        Optional<ChunkElement> optionalMediaChunkElement = createChunk(context, videoKey);
        Object media = optionalMediaChunkElement;
        // In phase 0 a missing media chunk ends the pass before anything is queued, so audio and
        // text are created only alongside a media chunk.
        if (phase == 0) {
            if (!optionalMediaChunkElement.isPresent()) {
                return;
            }
            media = optionalMediaChunkElement.get();
        }
        ChunkElement mediaChunkElement = (ChunkElement) media;

        // Get audio chunk
        ChunkElement audioChunkElement = null;
        Object audio = video.getStreamInfo().getAudio();
        // Audio is requested only when the stream info reports audio, keyed by the context's audio
        // key.
        if (phase == 0) {
            if (audio != null) {
                String audioKey = context.getAudioKey().orElse(null);
                audioChunkElement = createChunk(context, audioKey).orElse(null);
            }
        } else {
            audioChunkElement = createChunk(context, (String) audio).orElse(null);
        }

        // Get text chunk
        ChunkElement textChunkElement = null;
        if (context.isTextEnabled()) {
            Object text = video.getStreamInfo().getText();
            if (phase == 0) {
                if (text != null) {
                    String textKey = context.getTextKey().orElse(null);
                    textChunkElement = createChunk(context, textKey).orElse(null);
                }
            } else {
                textChunkElement = createChunk(context, (String) text).orElse(null);
            }
        }

        // Slot order matters: AddChunksToQueueUtil treats index 0 as media, 1 as audio and 2 as
        // text; the post-processor is chosen on each call from the streaming protocol.
        ChunkElement[] chunksToAdd = {mediaChunkElement, audioChunkElement, textChunkElement};
        addChunksUtil.addChunksToQueue(context, chunksToAdd, chunkElementsQueue, AddChunksToQueueUtilPostProcessFactory.create(context));
    }

    /**
     * Sleeps for the duration of the first usable media chunk in the given array so that chunk
     * creation keeps pace with playback; with no such chunk it returns at once.
     */
    protected void throttle(ChunkElement[] chunkElements) {
        int mode = getMode();
        Optional<Float> optionalChunkElementDuration = findDuration(chunkElements);
        Object duration = optionalChunkElementDuration;
        if (mode != 0) {
            if (!optionalChunkElementDuration.isPresent()) {
                return;
            }
            duration = optionalChunkElementDuration.get();
        }
        // Seconds to milliseconds, truncated: a 4.5 s chunk gives 4500 ms.
        long chunkElementDurationMillis = (long) ((Float) duration * 1000.0F);
        try {
            logger.debug(data[5], chunkElementDurationMillis);
            TimeUnit.MILLISECONDS.sleep(chunkElementDurationMillis);
        } catch (InterruptedException interruptedException) {
            logger.error(data[2], interruptedException);
            // The interrupt flag is restored so the calling download loop can see the
            // interruption; enqueueChunks still finishes this pass.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Picks the first non-null, non-last media chunk; a duration of 0 or less falls back to
     * defaultLimit, so such a chunk yields 2.0 under the default. The result is empty when no
     * chunk qualifies, or when getMode is 0, because the loop then breaks on its first element.
     */
    private Optional<Float> findDuration(ChunkElement[] chunkElements) {
        int mode = getMode();
        for (final ChunkElement chunkElement : chunkElements) {
            if (mode == 0) {
                break;
            }
            if (chunkElement != null && !chunkElement.isLast() && chunkElement.isMediaChunk()) {
                float duration;
                boolean hasDuration = chunkElement.getDuration() > 0;
                if (hasDuration) {
                    duration = chunkElement.getDuration();
                } else {
                    duration = defaultLimit;
                }
                return Optional.of(duration);
            }
        }

        return Optional.empty();
    }

    public static void setPhase(int phase) {
        ChunkDownloaderProcessorUtils.phase = phase;
    }

    public static int getPhase() {
        return phase;
    }

    /**
     * Returns 76 while phase is 0 and 0 otherwise; callers only test against 0, so the exact
     * non-zero value carries no meaning.
     */
    public static int getMode() {
        if (getPhase() == 0) {
            return 76;
        }
        return 0;
    }

    /**
     * Flips a one-char segment with 0x18 before decode; longer segments are unchanged.
     */
    private static char[] prepareChars(String part) {
        char[] arr = part.toCharArray();
        if (arr.length == 1) {
            arr[0] ^= 0x18;
        }
        return arr;
    }

    /**
     * Uses the same scheme as AddChunksToQueueUtil with its own seven masks: each char is XORed
     * with key ^ mask and the result interned.
     */
    private static String decode(int key, char[] arr) {
        for (int index = 0; index < arr.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 103;
                    break;
                case 4:
                    mask = 48;
                    break;
                case 5:
                    mask = 103;
                    break;
                default:
                    mask = 24;
                    break;
            }
            arr[index] = (char) (arr[index] ^ (key ^ mask));
        }
        return new String(arr).intern();
    }
}
