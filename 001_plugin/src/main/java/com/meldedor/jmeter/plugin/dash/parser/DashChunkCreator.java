package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.RangedUri;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;
import com.meldedor.jmeter.plugin.hls.parser.ElementBuilder;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds the DASH chunks of a representation: at parsing time, and segment by segment for live segment generation. */
public class DashChunkCreator {
    private static final Logger LOG = LoggerFactory.getLogger(DashChunkCreator.class);

    private final Representation representation;
    private final MediaPresentationDescription mpd;
    private final Period period;
    private final long periodDuration;
    private final long clockOffset;

    public DashChunkCreator(final Representation representation, final MediaPresentationDescription mpd, final Period period, final long periodDuration, final long clockOffset) {
        this.representation = representation;
        this.mpd = mpd;
        this.period = period;
        this.periodDuration = periodDuration;
        this.clockOffset = clockOffset;
    }

    /** The chunk of segment chunkIndex (at most lastIndex) of the representation. */
    public ChunkElement createChunk(final long chunkIndex, final String type, final String cacheKey, final int lastIndex) {
        final ElementBuilder builder = new ElementBuilder();
        final int segNum = (int) Math.min(chunkIndex, lastIndex);
        final long segmentDurationUs = representation.getIndex().getDurationUs(segNum, periodDuration == -1L ? -1L : periodDuration * 1000L);
        if (mpd.availabilityStartTime > 0L) {
            builder.setAvailabilityStartTime(mpd.availabilityStartTime);
        }
        fillChunk(builder, representation.getIndex().getSegmentUrl(segNum), -1L, segmentDurationUs / 1E06F, representation.format.bitrate, segNum, period.id, cacheKey);
        builder.setLabel(type);
        computeSegmentStartTime(representation, mpd, period, periodDuration, Optional.of(builder), segNum, segmentDurationUs, clockOffset);
        return builder.build();
    }

    /** Sets the URL, byte range (length, or else the range of the URL), duration (s), bitrate and number of a chunk. */
    public static void fillChunk(final ElementBuilder builder, final RangedUri uri, final long length, final float duration, final long bitrate, final long sequenceNumber, final String periodId, final String cacheKey) {
        builder.setUri(uri.getUriString());
        if (length != -1L) {
            builder.setByteRangeLength(Long.valueOf(length));
        } else if (uri.length != -1L) {
            builder.setByteRangeStart(Long.valueOf(uri.start));
            builder.setByteRangeLength(Long.valueOf(uri.length));
        }
        builder.setDuration(duration);
        builder.setBitrate(Long.valueOf(bitrate));
        builder.setMediaSequence(sequenceNumber);
        builder.setCacheKey(cacheKey);
        LOG.debug("Period {}: chunk {} of {}: {}", periodId, sequenceNumber, cacheKey, uri.getUriString());
    }

    /**
     * Start of the segment on the server clock (epoch ms: availability start + period start + segment time); with a builder, also sets
     * the chunk's start and, for a live MPD with a time shift buffer, its availability end (its end plus the time shift buffer depth).
     */
    public static long computeSegmentStartTime(final Representation rep, final MediaPresentationDescription mpd, final Period period, final long periodDuration,
                                               final Optional<ElementBuilder> builder, final int segNum, final long segmentDurationUs, final long clockOffset) {
        final long startTime = Math.max(mpd.availabilityStartTime, 0L) + period.startMs + rep.getIndex().getTimeUs(segNum) / 1000L;
        if (builder.isPresent()) {
            builder.get().setStartTime(Long.valueOf(startTime));
            if (mpd.dynamic && mpd.timeShiftBufferDepth != -1L) {
                builder.get().setAvailabilityEndTime(Long.valueOf(startTime + segmentDurationUs / 1000L + mpd.timeShiftBufferDepth));
            }
        }
        return startTime;
    }
}
