/*
 * Picks the post-processor per context: MPEG-DASH streams get the DASH singleton that records
 * queued chunk URLs in the context, all others get the Noop singleton.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.utils;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;

public class AddChunksToQueueUtilPostProcessFactory {
    public static AddChunksToQueueUtilPostProcess create(HLSSampler.Context context) {
        if (ProtocolParserFactory.StreamingProtocol.MPEG_DASH.equals(context.getStreamingProtocol())) {
            return DashAddChunksToQueueUtilPostProcess.getInstance();
        } else {
            return NoopAddChunksToQueueUtilPostProcess.getInstance();
        }
    }
}
