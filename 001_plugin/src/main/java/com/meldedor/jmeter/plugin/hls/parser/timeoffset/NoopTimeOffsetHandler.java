/*
 * Handler for an absent or zero offset: shouldApplyOffset returns false whatever the context's
 * flags are, applyOffset returns false without reading its arguments, and getInstance always
 * returns the same shared instance.
 */
package com.meldedor.jmeter.plugin.hls.parser.timeoffset;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.List;

/**
 * No-operation implementation of ITimeOffsetHandler
 * Used when no time offset processing is needed
 */
public class NoopTimeOffsetHandler implements ITimeOffsetHandler {
    
    private static final NoopTimeOffsetHandler INSTANCE = new NoopTimeOffsetHandler();

    
    public static NoopTimeOffsetHandler getInstance() {
        return INSTANCE;
    }
    
    
    @Override
    public boolean shouldApplyOffset(HLSSampler.Context context) {
        return false;
    }
    
    
    @Override
    public boolean applyOffset(List<ChunkElement> chunks, float firstMediaSequence, HLSSampler.Context context) {
        return false;
    }
}
