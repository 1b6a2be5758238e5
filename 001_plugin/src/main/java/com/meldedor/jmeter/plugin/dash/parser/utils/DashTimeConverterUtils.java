/*
 * Turns the current server-adjusted time into elapsed durations: time since the manifest's
 * availability start, or time since the last request recorded for a cache prefix. Both methods add
 * the context's server offset to the local clock.
 */
package com.meldedor.jmeter.plugin.dash.parser.utils;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public class DashTimeConverterUtils {

    public static long getElapsedTime(
            HLSSampler.Context context,
            MediaPresentationDescription mpd) {
        long serverTimeOffsetMs
                = context.getServerTimeOffsetMs();
        long currentServerTime
                = System.currentTimeMillis()
                + serverTimeOffsetMs;
        return toPeriodTime(currentServerTime, mpd);
    }

    /**
     * Example: a server time of 1,000,500 and an availabilityStartTime of 900,000 give 100,500 ms;
     * the result is negative if serverTime precedes availability start.
     */
    public static long toPeriodTime(long serverTime,
            MediaPresentationDescription mpd) {
        return serverTime
                - mpd.availabilityStartTime;
    }

    public static long getElapsedSince(
            HLSSampler.Context context,
            String cachePrefix) {
        long serverTimeOffsetMs
                = context.getServerTimeOffsetMs();
        long serverTimeSinceLastCall
                = context.getLastRequestTime(cachePrefix);
        long currentServerTime
                = System.currentTimeMillis()
                + serverTimeOffsetMs;

        // Measured against the time the context stores for this cachePrefix, so each prefix keeps
        // its own interval.
        return currentServerTime - serverTimeSinceLastCall;

    }

}
