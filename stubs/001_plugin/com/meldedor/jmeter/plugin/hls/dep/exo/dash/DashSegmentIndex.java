// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1.
package com.meldedor.jmeter.plugin.hls.dep.exo.dash;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.RangedUri;

/** The segments of one representation, addressed by segment number (the first one is getFirstSegmentNum()). */
public interface DashSegmentIndex {

    int getFirstSegmentNum();

    /** -1 when the number of segments is unbounded (a live template without a known period duration). */
    int getLastSegmentNum(long periodDurationUs);

    /** Start of the segment in the period, in microseconds. */
    long getTimeUs(int segmentNum);

    long getDurationUs(int segmentNum, long periodDurationUs);

    /** Duration of the segment at position firstIndex + segmentIndex in the index (0 = first segment). */
    long getDurationUsWithSegmentIndex(int firstIndex, long periodDurationUs, int segmentIndex);

    /** Start of the segment at that position in the period, in milliseconds. */
    long retrieveChunkStartTimeInMsWithSegmentIndex(int segmentIndex);

    /** End of the last listed segment in the period, in milliseconds; -1 when the index has no last segment. */
    long retrieveAvailabilityWindowsEndTime();

    RangedUri getSegmentUrl(int segmentNum);

    DashSegmentIndexType getDashSegmentIndexType();
}
