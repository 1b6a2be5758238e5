/*
 * Fallback processor that lets every chunk be downloaded but whose download puts nothing on the
 * queue, served as one shared instance.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.concurrent.BlockingQueue;

public class DefaultChunkDownloaderProcessorUtils extends ChunkDownloaderProcessorUtils {

    /**
     * Single shared instance returned by getInstance.
     */
    private static final DefaultChunkDownloaderProcessorUtils instance = new DefaultChunkDownloaderProcessorUtils();

    public static DefaultChunkDownloaderProcessorUtils getInstance() {
        return instance;
    }

    /**
     * Always permits the download, whatever the context or chunks passed.
     */
    @Override
    public boolean canDownload(HLSSampler.Context context,
                               ChunkElement chunk,
                               ChunkElement parentChunk) {
        return true;
    }

    // The default processor does not enqueue anything by itself
    @Override
    public void download(BlockingQueue<ChunkElement[]> linkedBlockingQueue,
                         HLSSampler.Context context,
                         Video video,
                         ChunkElement[] newChunks) {
    }
}
