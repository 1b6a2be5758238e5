/*
 * Counts the segments of a SegmentTemplate representation that can be fetched now. It takes the
 * server-adjusted time and converts the index's segment duration from microseconds to
 * milliseconds. It then derives a count from the requested position and caps that count by a
 * buffer limit built from the segments elapsed in the period minus those covered by the live
 * delay.
 */
package com.meldedor.jmeter.plugin.dash.parser.utils;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.concurrent.TimeUnit;

public class SegmentTemplateDashParsingUtils extends DashParsingUtils {

    @Override
    public int getSegmentCount(
            MediaPresentationDescription mpd,
            Period lastPeriod,
            Representation repr,
            long chunkDurationMs,
            int sequenceNumber,
            HLSSampler.Context context,
            String cacheKeyPrefix,
            long segmentToDownload) {
        long nowMs = getCurrentServerTime(context);
        long periodStartUnixTimeMs = mpd.availabilityStartTime + lastPeriod.startMs;
        long nowUnixTimeMs = nowMs - periodStartUnixTimeMs;
        // The index returns microseconds and toMillis truncates, so 2,000,500 µs becomes 2000 ms.
        // The result must be positive, because the elapsed time is divided by it below.
        long segmentDurationUs = repr.getIndex().getDurationUsWithSegmentIndex(0, chunkDurationMs, sequenceNumber);
        long segmentDurationMs = TimeUnit.MICROSECONDS.toMillis(segmentDurationUs);
        
        int segmentCount = calculateSegmentCount(
                lastPeriod,
                segmentToDownload,
                segmentDurationMs,
                getCurrentServerTime(context),
                mpd.availabilityStartTime,
                chunkDurationMs);
                
        // Example: 60,000 ms into the period with 2000 ms segments gives 30, and 4 delay segments
        // for an 8000 ms delay leave 26. That differs from a count of 9, so the limit is 26 and
        // min keeps 9. toIntExact throws ArithmeticException if the quotient exceeds int range.
        int bufferLimit = computeBufferLimit(Math.toIntExact(nowUnixTimeMs/segmentDurationMs) - countDelaySegments(mpd, segmentDurationMs), segmentCount);
        
        segmentCount = Math.min(bufferLimit, segmentCount);
		if(HLSSampler.Context.getIntegrityFlag() != 0) {
			 setSettings(new String[5]);
		}
        return segmentCount;
    }

		private int calculateSegmentCount(
            Period period,
            long segmentToDownload,
            long segmentDurationMs,
            long timeMs,
            long availabilityStartTimeMs,
            long durationMs) {
		String[] settings= getSettings();
        long segmentToDownloadTemp = segmentToDownload;
        if ((settings!=null)) {
            // -1 means the position has to be derived from the current time
            if (segmentToDownloadTemp == -1) {
                // The position is the time into the period plus one chunk duration; for example,
                // now 120,000, chunk 2000 and period start 100,000 give 22,000.
                segmentToDownloadTemp = addOffset(timeMs, durationMs)
                        - (period.startMs + availabilityStartTimeMs);
            }
            if (segmentDurationMs <= 0) {
                return 0;
            }
        } else if (segmentToDownload <= -1) {
            return 0;
        }

        // Takes the whole segments covered minus one, floored at 0: 22,000 ms with 2000 ms
        // segments gives 10.
        return Math.max(0, Math.toIntExact(segmentToDownloadTemp / segmentDurationMs) - 1);
    }

    private int countDelaySegments(
            MediaPresentationDescription mpd,
            long segmentDurationMs
    ) {
        // A negative delay, or one shorter than a segment, yields 0 delay segments.
        long liveDelayMs = computeLiveDelay(mpd, segmentDurationMs);

        return Math.max(0, Math.toIntExact(liveDelayMs / segmentDurationMs));
    }

    /**
     * Template representations need no refresh here, so the override is empty.
     */
    @Override
    public void updateRepresentation(Representation rep, MediaPresentationDescription mpd, HLSSampler.Context context,
                                     String cachePrefix, Period period) {
    }

}
