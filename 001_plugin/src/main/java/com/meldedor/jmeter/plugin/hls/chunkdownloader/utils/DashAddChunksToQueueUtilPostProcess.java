/*
 * MPEG-DASH post-processor that reports the URLs of chunks just offered to the queue to the
 * context through addQueuedChunk. It keeps no state of its own, so the one shared instance serves
 * every caller.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.VideoStreamingUtils;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

public class DashAddChunksToQueueUtilPostProcess implements AddChunksToQueueUtilPostProcess {
    private static final DashAddChunksToQueueUtilPostProcess instance = new DashAddChunksToQueueUtilPostProcess();

    public static DashAddChunksToQueueUtilPostProcess getInstance() {
        return instance;
    }

    @Override
    public void postProcess(ChunkElement mediaChunkElement, ChunkElement audioChunkElement, ChunkElement textChunkElement, HLSSampler.Context context) {
        // In phase 0 each chunk that passes VideoStreamingUtils.isValid is recorded, in media,
        // audio, text order; in any other phase only the text chunk is checked and recorded.
        int phase = ChunkDownloaderProcessorUtils.getPhase();
        boolean needChunk = VideoStreamingUtils.isValid(mediaChunkElement);
        boolean needAudioChunk = VideoStreamingUtils.isValid(audioChunkElement);
        boolean needTextChunk = VideoStreamingUtils.isValid(textChunkElement);
        if (phase == 0) {
            if (needChunk) {
                context.addQueuedChunk(mediaChunkElement.getUrl());
            }
            needChunk = needAudioChunk;
        }

        if (phase == 0) {
            if (needChunk) {
                context.addQueuedChunk(audioChunkElement.getUrl());
            }
        }
        // The text flag is taken in every phase, so text chunks are recorded regardless of phase.
        needChunk = needTextChunk;

        if (needChunk) {
            context.addQueuedChunk(textChunkElement.getUrl());
        }
    }
}
