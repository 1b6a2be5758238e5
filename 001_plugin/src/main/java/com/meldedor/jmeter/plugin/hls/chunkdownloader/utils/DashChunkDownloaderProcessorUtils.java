/*
 * Single-period MPEG-DASH downloader: one shared instance that runs one enqueueChunks pass per
 * download call while the context is running, and accepts every chunk in canDownload.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.concurrent.BlockingQueue;

public class DashChunkDownloaderProcessorUtils extends ChunkDownloaderProcessorUtils {

    private static final DashChunkDownloaderProcessorUtils instance = new DashChunkDownloaderProcessorUtils();

    public static DashChunkDownloaderProcessorUtils getInstance() {
        return instance;
    }

    /**
     * Always true, so the chunks given here never hold back a download.
     */
    @Override
    public boolean canDownload(HLSSampler.Context context, final ChunkElement dashMediaChunkElement, final ChunkElement dashAudioChunkElement) {
        return true;
    }

    @Override
    public void download(final BlockingQueue<ChunkElement[]> chunkElementsQueue, final HLSSampler.Context context, final Video dashVideo, ChunkElement[] previousTSChunkElements) {
        // Once the context stops running, download returns without throttling or queuing anything.
        if (context.isRunning()) {
            enqueueChunks(context, chunkElementsQueue, dashVideo, previousTSChunkElements);
        }
    }

}
