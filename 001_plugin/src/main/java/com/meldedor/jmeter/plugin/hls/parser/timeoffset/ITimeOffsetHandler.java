package com.meldedor.jmeter.plugin.hls.parser.timeoffset;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.List;

/**
 * Interface for handling time offset for HLS chunks
 */
public interface ITimeOffsetHandler {
    
    /**
     * Determines if time offset should be applied based on context
     *
     * @param context Current sampler context
     * @return true if time offset should be applied, false otherwise
     */
    default boolean shouldApplyOffset(HLSSampler.Context context) {
        return context.isTimeOffsetEnabled() && context.isTimeOffsetPending();
    }
    
    /**
     * Apply time offset to chunks
     *
     * @param chunks List of chunks to process
     * @param firstMediaSequence Value compared against the time offset
     * @param context Current sampler context
     * @return true if offset was successfully applied, false otherwise
     */
    boolean applyOffset(List<ChunkElement> chunks, float firstMediaSequence, HLSSampler.Context context);
}
