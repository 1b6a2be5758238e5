/*
 * Picks a time offset handler from the sign of the context's offset, returning shared instances.
 * It also holds a static int array that starts as three zeros when the class loads and can be
 * replaced through setFlags, as PositiveTimeOffsetHandlerImpl does.
 */
package com.meldedor.jmeter.plugin.hls.parser.timeoffset;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.Optional;

/**
 * Factory to create appropriate ITimeOffsetHandler implementations
 */
public class TimeOffsetHandlerFactory {
    

    public static ITimeOffsetHandler createHandler(HLSSampler.Context context) {
        Optional<Float> timeOffsetOpt = context.getTimeOffset();
        if (timeOffsetOpt.isEmpty()) {
            return NoopTimeOffsetHandler.getInstance();
		}

        float timeOffset = timeOffsetOpt.get();

        // Negative zero also compares equal to 0 and gets the no-op handler. A NaN offset fails
        // both this test and the one below, so it falls through to the positive handler.
        if (timeOffset == 0) {
            return NoopTimeOffsetHandler.getInstance();
        } 
        if (timeOffset < 0) {
            return NegativeTimeOffsetHandlerImpl.getInstance();
        }

        return PositiveTimeOffsetHandlerImpl.getInstance();
      
    }
    private static int[] flags;

    static {
        // The field has no initializer, so it is always null here and the array always starts as
        // three zeros.
        if (getFlags() == null) {
            setFlags(new int[3]);
        }
    }

    

    public static void setFlags(int[] flags) {
        TimeOffsetHandlerFactory.flags = flags;

    }

    public static int[] getFlags() {

        return flags;
    }
}
