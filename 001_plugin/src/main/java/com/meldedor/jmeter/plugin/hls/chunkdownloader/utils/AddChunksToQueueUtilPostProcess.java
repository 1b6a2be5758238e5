/*
 * Callback that AddChunksToQueueUtil runs after a chunk triple has been offered to the queue; it
 * receives the slots after audio-only remapping, and any of them may be null.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

public interface AddChunksToQueueUtilPostProcess {
    public void postProcess(ChunkElement mediaChunkElement, ChunkElement audioChunkElement, ChunkElement textChunkElement, HLSSampler.Context context);
}
