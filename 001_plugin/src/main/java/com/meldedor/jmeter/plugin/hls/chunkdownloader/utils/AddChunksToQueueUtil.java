/*
 * Hands one media/audio/text chunk triple to the downloader's blocking queue. addChunksToQueue
 * reads the mode from the static phase in ChunkDownloaderProcessorUtils. It moves an audio-only
 * stream's media chunk into the audio slot of a fresh array, offers that array to the queue, then
 * lets the supplied post-processor handle the chunks. The static block fills data with the log
 * message formats through prepareChars and decode.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.sampler.AbstractStreamingCommand;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddChunksToQueueUtil {

    private static final Logger logger;
    /**
     * Log message formats filled once by the static block; addChunksToQueue uses index 1 as its
     * debug format.
     */
    private static final String[] data;

    // Decodes the encoded message strings of this class
    static {
        String[] messages = new String[2];
        int currentIndex = 0;
        String s = "";
        int endIndex = "".length();
        char partLen = '\f';
        int beginIndex = -1;
        // The source string is read as consecutive segments: the first uses the preset length, and
        // each later one is preceded by a single char giving its length, read right after the
        // previous segment ends.
        while (true) {
            beginIndex++;
            messages[currentIndex++] = decode(2, prepareChars(s.substring(beginIndex, Math.min(beginIndex + partLen, s.length()))));
            if ((beginIndex += partLen) >= endIndex) {
                break;
            }
            partLen = s.charAt(beginIndex);
        }
        data = messages;
        logger = LoggerFactory.getLogger(AddChunksToQueueUtil.class);
    }

    public void addChunksToQueue(HLSSampler.Context context, ChunkElement[] chunkElements, BlockingQueue<ChunkElement[]> chunkElementsQueue, AddChunksToQueueUtilPostProcess addChunksToQueueUtilPostProcess) {
        int mode = ChunkDownloaderProcessorUtils.getMode();
        // Slots are read before the termination check, so every array passed here, the termination
        // command included, needs at least three elements: 0 is media, 1 audio, 2 text.
        ChunkElement mediaChunkElement = chunkElements[0];
        ChunkElement audioChunkElement = chunkElements[1];
        ChunkElement textChunkElement = chunkElements[2];
        ChunkElement[] chunksToAdd = chunkElements;
        if (mode != 0) {
            if (chunkElements != AbstractStreamingCommand.TERMINATION_COMMAND) {
                if (context.isAudioOnly()) {
                    // The media chunk is moved into the audio slot
                    audioChunkElement = mediaChunkElement;
                    mediaChunkElement = null;
                }
                // A new array is built so the caller's array is left unchanged by the audio-only
                // remapping.
                ChunkElement[] slimChunksToAdd = new ChunkElement[3];
                slimChunksToAdd[0] = mediaChunkElement;
                slimChunksToAdd[1] = audioChunkElement;
                slimChunksToAdd[2] = textChunkElement;

                chunksToAdd = slimChunksToAdd;
            }

            logger.debug(data[1], mediaChunkElement, audioChunkElement, textChunkElement);
        }

        boolean addResult = false;
        // While getMode is non-zero, offer is retried in a tight loop until the queue accepts the
        // array, so the call does not return while the queue stays full; with mode 0 one attempt
        // is made and a rejected array is not queued.
        while (!addResult) {
            addResult = chunkElementsQueue.offer(chunksToAdd);
            if (mode == 0) {
                break;
            }
        }
        // The post-processor gets the remapped slots, so for audio-only streams the media chunk
        // arrives as the audio argument and media is null.
        if (mode != 0) {
            addChunksToQueueUtilPostProcess.postProcess(mediaChunkElement, audioChunkElement, textChunkElement, context);
        }

        // setPhase stores mode + 1, which is 77 or 1 and never 0, so from then on getMode returns
        // 0 for every caller sharing the static phase.
        if (HLSSampler.Context.getPhaseFlag() != 0) {
            ChunkDownloaderProcessorUtils.setPhase(mode + 1);
        }
    }

    /**
     * Flips a one-char segment with 5 before decode; longer segments pass through unchanged.
     */
    private static char[] prepareChars(String part) {
        char[] arr = part.toCharArray();
        if (arr.length == 1) {
            arr[0] ^= 5;
        }
        return arr;
    }

    /**
     * XORs each char with key ^ mask, the mask cycling through seven fixed values by position, and
     * interns the result.
     */
    private static String decode(int key, char[] arr) {
        for (int index = 0; index < arr.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 100;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 84;
                    break;
                case 4:
                    mask = 13;
                    break;
                case 5:
                    mask = 98;
                    break;
                default:
                    mask = 5;
                    break;
            }
            arr[index] = (char) (arr[index] ^ (key ^ mask));
        }
        return new String(arr).intern();
    }
}
