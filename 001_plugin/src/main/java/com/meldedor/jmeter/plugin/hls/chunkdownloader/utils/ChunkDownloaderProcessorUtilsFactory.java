/*
 * Chooses the shared downloader singleton for a context. While getMode is non-zero, multi-period
 * contexts get the multi-period DASH downloader, other MPEG-DASH contexts the DASH one, and
 * everything else the default. With mode 0 the protocol is not consulted, and a multi-period
 * context maps to the plain DASH downloader.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;

public class ChunkDownloaderProcessorUtilsFactory {
    public static ChunkDownloaderProcessorUtils create(HLSSampler.Context context) {
        boolean isMPDMultiPeriod = context.isMultiPeriod();
        if (ChunkDownloaderProcessorUtils.getMode() != 0) {
            if (isMPDMultiPeriod) {
                return DashMultiPeriodChunkDownloaderProcessorUtils.getInstance();
            } else {
                isMPDMultiPeriod = ProtocolParserFactory.StreamingProtocol.MPEG_DASH.equals(context.getStreamingProtocol());
            }
        }

        if (isMPDMultiPeriod) {
            return DashChunkDownloaderProcessorUtils.getInstance();
        } else {
            return DefaultChunkDownloaderProcessorUtils.getInstance();
        }
    }
}
