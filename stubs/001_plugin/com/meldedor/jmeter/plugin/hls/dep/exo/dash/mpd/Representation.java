// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.DashSegmentIndex;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.DashSegmentIndexType;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one DASH representation's format, offsets, initialization and index ranges and segment
 * index, all fixed at construction. Its nested SegmentIndex answers segment numbers, start times
 * and durations from explicit lists where given, otherwise from one fixed duration. With a fixed
 * duration, the last segment number rounds the period up. Segment URLs are built by filling a
 * SegmentTemplate's $Number$, $Time$, $Bandwidth$ and $RepresentationID$ identifiers and resolving
 * the result against the base URL. Timescale units become microseconds as whole seconds plus
 * remainder, so 135000 ticks at 90000 per second give 1000000 + 500000 = 1500000 µs.
 */
public class Representation {
    public final Format format;
    public final float availabilityTimeOffset;
    public final long presentationTimeOffsetUs;
    private final DashSegmentIndex index;
    private final RangedUri initializationUri;
    private final RangedUri indexUri;
    private final boolean emptyTag;

    public Representation(final Format format, final float availabilityTimeOffset, final long presentationTimeOffsetUs, final DashSegmentIndex index,
                          final RangedUri initializationUri, final RangedUri indexUri, final boolean emptyTag) {
        this.format = format;
        this.availabilityTimeOffset = availabilityTimeOffset;
        this.presentationTimeOffsetUs = presentationTimeOffsetUs;
        this.index = index;
        this.initializationUri = initializationUri;
        this.indexUri = indexUri;
        this.emptyTag = emptyTag;
    }

    public String getCacheKey() {
        return format.id;
    }

    public DashSegmentIndex getIndex() {
        return index;
    }

    /** SegmentBase@indexRange (or RepresentationIndex), null when absent. */
    public RangedUri getIndexUri() {
        return indexUri;
    }

    public RangedUri getInitializationUri() {
        return initializationUri;
    }

    /** True when no SegmentBase, SegmentList nor SegmentTemplate applies: the BaseURL is the only segment. */
    public boolean isEmptyTag() {
        return emptyTag;
    }

    public long getPresentationTimeOffsetUs() {
        return presentationTimeOffsetUs;
    }

    public static final class Format {
        public final String id;
        public final int bitrate;
        public final String language;
        public final String codecs;

        public Format(final String id, final int bitrate, final String language, final String codecs) {
            this.id = id;
            this.bitrate = bitrate;
            this.language = language;
            this.codecs = codecs;
        }
    }

    /**
     * Segments given by a list (SegmentTimeline, SegmentList, or the single segment of SegmentBase) or by a fixed
     * duration (SegmentTemplate@duration); times are in timescale units.
     */
    static final class SegmentIndex implements DashSegmentIndex {
        private static final Pattern IDENTIFIER = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time|)(%0\\d+d)?\\$");

        private final DashSegmentIndexType type;
        private final int startNumber;
        private final long timescale;
        private final long presentationTimeOffset;
        private final long duration;
        private final long[] startTimes;
        private final long[] durations;
        private final List<RangedUri> urls;
        private final String baseUrl;
        private final String media;
        private final Format format;

        SegmentIndex(final DashSegmentIndexType type, final int startNumber, final long timescale, final long presentationTimeOffset, final long duration,
                     final long[] startTimes, final long[] durations, final List<RangedUri> urls, final String baseUrl, final String media, final Format format) {
            this.type = type;
            this.startNumber = startNumber;
            this.timescale = timescale;
            this.presentationTimeOffset = presentationTimeOffset;
            this.duration = duration;
            this.startTimes = startTimes;
            this.durations = durations;
            this.urls = urls;
            this.baseUrl = baseUrl;
            this.media = media;
            this.format = format;
        }

        @Override
        public int getFirstSegmentNum() {
            return startNumber;
        }

        @Override
        public int getLastSegmentNum(final long periodDurationUs) {
            if (startTimes != null) {
                return startNumber + startTimes.length - 1;
            }
            if (periodDurationUs == -1L) {
                return -1;
            }
            final long segmentUs = toUs(duration, timescale);
            return startNumber + (int) ((periodDurationUs + segmentUs - 1) / segmentUs) - 1;
        }

        @Override
        public long getTimeUs(final int segmentNum) {
            return toUs(startTime(segmentNum) - presentationTimeOffset, timescale);
        }

        @Override
        public long getDurationUs(final int segmentNum, final long periodDurationUs) {
            if (durations != null) {
                return toUs(durations[position(segmentNum)], timescale);
            }
            return duration == -1L ? periodDurationUs : toUs(duration, timescale);
        }

        @Override
        public long getDurationUsWithSegmentIndex(final int firstIndex, final long periodDurationUs, final int segmentIndex) {
            return getDurationUs(startNumber + firstIndex + segmentIndex, periodDurationUs);
        }

        @Override
        public long retrieveChunkStartTimeInMsWithSegmentIndex(final int segmentIndex) {
            return getTimeUs(startNumber + segmentIndex) / 1000L;
        }

        @Override
        public long retrieveAvailabilityWindowsEndTime() {
            if (startTimes == null) {
                return -1L;
            }
            final int last = startNumber + startTimes.length - 1;
            return (getTimeUs(last) + getDurationUs(last, 0L)) / 1000L;
        }

        @Override
        public RangedUri getSegmentUrl(final int segmentNum) {
            if (urls != null) {
                return urls.get(position(segmentNum));
            }
            return new RangedUri(resolve(baseUrl, substitute(media, format, segmentNum, startTime(segmentNum))), 0L, -1L);
        }

        @Override
        public DashSegmentIndexType getDashSegmentIndexType() {
            return type;
        }

        private long startTime(final int segmentNum) {
            if (startTimes != null) {
                return startTimes[position(segmentNum)];
            }
            return presentationTimeOffset + (segmentNum - startNumber) * duration;
        }

        private int position(final int segmentNum) {
            return Math.max(0, Math.min(segmentNum - startNumber, startTimes.length - 1));
        }

        static long toUs(final long time, final long timescale) {
            return TimeUnit.SECONDS.toMicros(time / timescale) + time % timescale * 1_000_000L / timescale;
        }

        /** Fills in the identifiers of a SegmentTemplate (ISO/IEC 23009-1, 5.3.9.4.4). */
        static String substitute(final String template, final Format format, final long number, final long time) {
            final Matcher m = IDENTIFIER.matcher(template);
            final StringBuilder sb = new StringBuilder();
            while (m.find()) {
                final String id = m.group(1);
                final String value;
                if (id.isEmpty()) {
                    value = "$";
                } else if (id.equals("RepresentationID")) {
                    value = format.id;
                } else {
                    final long n = id.equals("Number") ? number : id.equals("Time") ? time : format.bitrate;
                    value = String.format(m.group(2) == null ? "%d" : m.group(2), n);
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            return m.appendTail(sb).toString();
        }

        static String resolve(final String base, final String reference) {
            return base == null ? reference : URI.create(base).resolve(reference).toString();
        }
    }
}
