package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.dto.DateRangeCUEEnum;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

/**
 * Tells whether an interstitial event is still to be played.
 */
public interface InterstitialValidityChecker {
    boolean checkValidity(HLSSampler.Context context, DateRangeInterstitialEvent event, Long startTime, long endTime);

    /** A pre-roll or post-roll (CUE PRE or POST) plays whatever its date. */
    default boolean isValidInContext(HLSSampler.Context context, DateRangeInterstitialEvent event) {
        return event.getCueTypes().contains(DateRangeCUEEnum.PRE) || event.getCueTypes().contains(DateRangeCUEEnum.POST);
    }
}
