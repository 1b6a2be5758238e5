/*
 * Post-process step that does nothing, for use where chunks need no further handling after being
 * added to the queue; one shared instance is served by getInstance.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

public class NoopAddChunksToQueueUtilPostProcess implements AddChunksToQueueUtilPostProcess {

    private static final NoopAddChunksToQueueUtilPostProcess instance = new NoopAddChunksToQueueUtilPostProcess();

    public static NoopAddChunksToQueueUtilPostProcess getInstance() {
        return instance;
    }

    /**
     * Ignores all three chunks and the context.
     */
    @Override
    public void postProcess(ChunkElement optionalVideoChunk, ChunkElement optionalAudioChunk, ChunkElement optionalSubtitlesChunk, HLSSampler.Context context) {

    }
}
