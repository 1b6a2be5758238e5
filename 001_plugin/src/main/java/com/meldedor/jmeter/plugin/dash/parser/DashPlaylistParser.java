/*
 * Turns a parsed DASH manifest (MPD) into playlists of chunk elements, one per representation, for
 * the streaming sampler. parseStream parses the stream through doParseStream and sets live,
 * update-delay and multi-period flags on the context. It then walks periods, adaptation sets and
 * representations, and picks one of four chunking paths for each representation: byte-range chunks
 * for on-demand single files, fixed two-second chunks from an index URI, open-ended segment
 * generation (addPeriodChunks), or a bounded segment range (addChunkRange). All per-stream state
 * lives in HLSSampler.Context under a cache key per period and representation. That state covers
 * the last segment number, the last chunk, the init chunk and the clock offset. The clock offset
 * is resolved once through the UTC timing resolvers before any live position is computed.
 */
package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.DashSegmentIndex;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.AdaptationSet;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescriptionParser;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Profile;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.RangedUri;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.UtcTimingElement;
import com.meldedor.jmeter.plugin.hls.dep.exo2.util.Util;
import com.meldedor.jmeter.plugin.hls.parser.ElementBuilder;
import com.meldedor.jmeter.plugin.hls.parser.Playlist;
import com.meldedor.jmeter.plugin.hls.sampler.ComputeOffsetSincePeriodStartInformations;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.LM;
import com.meldedor.jmeter.plugin.hls.sampler.SampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.sampler.SampleType;
import com.meldedor.jmeter.plugin.hls.sampler.VideoStreamingUtils;
import com.meldedor.jmeter.plugin.hls.util.HttpClientUtil;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.Header;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClientContext;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpGet;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpResponse;
import com.meldedor.jmeter.plugin.videostreaming.common.DateTimeParser;
import com.meldedor.jmeter.plugin.videostreaming.common.Iso8601DateTimeParser;
import com.meldedor.jmeter.plugin.videostreaming.common.Rfc7231DateTimeParser;
import com.meldedor.jmeter.plugin.videostreaming.common.XsDateTimeParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.AbstractParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultChunk;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultWithSampleType;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time-based MPD parser; one instance holds only the client and notifier from its base class, so
 * every piece of state that must survive a manifest refresh goes through the context argument.
 */
public class DashPlaylistParser extends AbstractParser<MediaPresentationDescription> {
    private static final Logger LOG;
    private static final DateTimeParser rfc7231Parser;
    private static final DateTimeParser iso8601Parser;
    private static final DateTimeParser xsParser;
    /**
     * When true, syncDelay skips UTC timing entirely and the clock offset used for live positions
     * is 0.
     */
    private static final boolean utcSyncDisabled;
    /**
     * Lower bound in milliseconds for the minimum buffer delay used when the manifest gives no
     * suggested presentation delay; defaults to 5000.
     */
    private static final long defaultBufferDelay;
    /**
     * One resolver per group of UTC timing schemes, built once and shared by every parser
     * instance; resolveUtcTiming picks among them by scheme id.
     */
    private static final UtcTimingResolver directTimingResolver;
    private static final UtcTimingResolver xsHttpGetResolver;
    private static final UtcTimingResolver iso8601HttpGetResolver;
    private static final UtcTimingResolver rfc7231HeadResolver;
    /**
     * Number of segments generated past the start segment for live manifests that carry an update
     * period; defaults to 8.
     */
    private static final long bufferedChunkCount;
    public static final String INIT_SEGMENT_AUDIO_DASH;
    public static final String INIT_SEGMENT_VIDEO_DASH;
    public static final String INIT_SEGMENT_SUBTITLES_DASH;
    /**
     * How many consecutive manifests with a zero update period are accepted as-is before a
     * fallback delay is used; defaults to 1 and is narrowed to short.
     */
    private static final short zeroUpdatePeriodLimit;
    /**
     * Update delay in milliseconds used as fallback when no chunk duration is available; defaults
     * to 30000.
     */
    private static final long fallbackDelayMs;
    /**
     * Table of decoded strings filled by the static block; its entries serve as log messages,
     * property names, timing scheme ids, header names and chunk labels, always read by fixed
     * index.
     */
    private static final String[] strings;

    static {
        // Decodes the packed string table: each part is preceded by a char giving its length, the
        // part is decoded by decrypt and appended in order, and up to 60 entries fit.
        final String[] decoded = new String[60];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first part; every later part length is read from the char that follows the
        // previous part.
        char partLength = '2';
        int offset = -1;
        decoding:
        while (true) {
            // The first packed block is decoded with key 64; the outer loop restarts here for each
            // of its parts.
            int key = 64;
            offset++;
            String part = packed.substring(offset, Math.min(offset + partLength, packed.length()));
            int phase = -1;
            // Phase -1 handles the first block and phase 0 the second; the inner loop only repeats
            // for parts of the second block.
            while (true) {
                final String value = decrypt(key, toKeyedChars(part));
                switch (phase) {
                    // Second block: append the value, then either read the next part length or
                    // stop decoding once the offset passes the end.
                    case 0:
                        decoded[count++] = value;
                        if ((offset += partLength) < packedLength) {
                            partLength = packed.charAt(offset);
                            break;
                        }
                        break decoding;
                    // First block: append the value and move to the next part through the outer
                    // loop until the block is exhausted, then fall through to set up the second
                    // block.
                    default:
                        decoded[count++] = value;
                        if ((offset += partLength) < packedLength) {
                            partLength = packed.charAt(offset);
                            continue decoding;
                        }
                        // the second packed block is decoded with another key
                        packed = "";
                        packedLength = "".length();
                        partLength = '\u001d';
                        offset = -1;
                        break;
                }
                // Parts of the second block use key 97 instead of 64.
                key = 97;
                offset++;
                part = packed.substring(offset, Math.min(offset + partLength, packed.length()));
                phase = 0;
            }
        }
        // The public labels and every later property lookup read from the table, so these
        // assignments must follow the decoding loop.
        strings = decoded;
        INIT_SEGMENT_VIDEO_DASH = strings[12];
        INIT_SEGMENT_SUBTITLES_DASH = strings[57];
        INIT_SEGMENT_AUDIO_DASH = strings[25];
        LM.getInstance().check();
        LOG = LoggerFactory.getLogger(DashPlaylistParser.class);
        rfc7231Parser = new Rfc7231DateTimeParser();
        iso8601Parser = new Iso8601DateTimeParser();
        xsParser = new XsDateTimeParser();
        // Each setting is read from a JMeter property whose name comes from the table, with the
        // default shown when the property is absent.
        utcSyncDisabled = JMeterUtils.getPropDefault(strings[55], false);
        defaultBufferDelay = JMeterUtils.getPropDefault(strings[43], 5000);
        directTimingResolver = new DirectUtcTimingResolver();
        xsHttpGetResolver = new HttpGetTimingResolver(xsParser);
        iso8601HttpGetResolver = new HttpGetTimingResolver(iso8601Parser);
        rfc7231HeadResolver = new HttpHeadTimingResolver(rfc7231Parser);
        bufferedChunkCount = JMeterUtils.getPropDefault(strings[50], 8L);
        // The int property is cast to short, so values outside the short range wrap.
        zeroUpdatePeriodLimit = (short) JMeterUtils.getPropDefault(strings[21], 1);
        fallbackDelayMs = JMeterUtils.getPropDefault(strings[40], 30000);
    }

    /**
     * Passes the HTTP client and notifier to AbstractParser; no other setup is needed because
     * stream state lives in the context.
     */
    public DashPlaylistParser(final HttpWebClient<?, ?, ?, ?, ?, ?> client, final SampleResultNotifier notifier) {
        super(client, notifier);
    }

    /**
     * Builds two-second byte-range chunks for a representation addressed by its index URI; despite
     * its name, limitInSeconds is a chunk count. parseStream passes periodDuration/1000/2.
     * Example: a 9000 ms period at 800000 bit/s gives 4 chunks of 200000 bytes and a carry of 1
     * second, so a last chunk of 100000 bytes follows.
     */
    void addSegmentChunks(final HLSSampler.Context context, final int sampleType, final MediaPresentationDescription playlist, final ElementBuilder builder, final Representation rep, final List<ChunkElement> chunks, final long limitInSeconds, final long segmentDurationCarry, final long chunkByteSize, final long maxChunkByteSize, final float maxAllowedDelay, final boolean onlyWithContent, final String cacheKey, final String loggingPrefix) {
        float maxDelay = maxAllowedDelay;
        final long availabilityStartTime = playlist.availabilityStartTime;
        int count = 1;
        // The init chunk is created at most once per cache key and kept in the context, not in the
        // chunks list; parseStream prepends it later.
        this.addInitSegment(context, sampleType, builder, rep, cacheKey);
        final RangedUri firstSegmentUrl = rep.getIndexUri();
        // The first chunk starts at the start offset of the index URI's byte range.
        builder.setByteRangeStart(Long.valueOf(firstSegmentUrl.start));
        if (availabilityStartTime > 0L) {
            builder.setAvailabilityStartTime(availabilityStartTime);
        }
        float acc = 0.0f;
        boolean reachedMaxExpectedChunks = false;
        // Stops as soon as the accumulated duration reaches the allowed start delay, unless
        // onlyWithContent is set; in that case every chunk is kept and trimmed afterwards by
        // filterChunks.
        for (long chunkIndex = 0L; chunkIndex < limitInSeconds; chunkIndex++) {
            DashChunkCreator.fillChunk(builder, firstSegmentUrl, maxChunkByteSize, 2.0f, chunkByteSize, count, loggingPrefix, cacheKey);
            final ChunkElement chunk = builder.build();
            chunks.add(chunk);
            builder.reset();
            ++count;
            // Chunk durations are stored in seconds; the delay bookkeeping works in milliseconds.
            final float chunkDuration = chunk.getDuration() * 1000.0f;
            acc += chunkDuration;
            // adjustDelay and matchesFilterDelay come from the base class; this loop only feeds
            // them the running totals in milliseconds.
            maxDelay = adjustDelay(maxDelay, chunkDuration);
            reachedMaxExpectedChunks = this.matchesFilterDelay(acc, maxDelay);
            if (reachedMaxExpectedChunks && !onlyWithContent) {
                break;
            }
        }
        // The carry chunk is dropped whenever the last chunk reached the delay limit, even if
        // onlyWithContent kept the loop running to its end.
        if (reachedMaxExpectedChunks) {
            return;
        }
        // The odd leftover second of the period becomes one shorter chunk of carry ×
        // bytes-per-second bytes.
        if (segmentDurationCarry > 0L) {
            DashChunkCreator.fillChunk(builder, firstSegmentUrl, segmentDurationCarry * chunkByteSize, segmentDurationCarry, chunkByteSize, count, loggingPrefix, cacheKey);
            chunks.add(builder.build());
            builder.reset();
        }
    }

    /**
     * Builds chunks for a segment index with no last segment number, such as a live template. For
     * dynamic manifests it derives the start segment from the synchronized clock, then emits
     * segments up to an end that depends on whether the manifest updates. It also records the
     * start and end numbers and the last loaded segment in the context.
     */
    private void addPeriodChunks(final HLSSampler.Context ctx, final int sampleType, final MediaPresentationDescription playlist, final ElementBuilder builder, final Representation rep, final List<ChunkElement> chunks, final int firstSegmentNum, final long periodDuration, final int periodIndex, final float maxAllowedStartDelay, final boolean onlyWithContent, final String cacheKey, final String loggingPeriod, final Period period) {
        this.addInitSegment(ctx, sampleType, builder, rep, cacheKey);
        float maxDelay = maxAllowedStartDelay;
        final long availabilityStartTime = playlist.availabilityStartTime;
        double startPosition = firstSegmentNum;
        final long periodDurationUs = this.millisToMicros(periodDuration);
        // Uses the duration of the first segment for all position arithmetic below, so segments
        // are treated as equally long.
        final long segmentDurationUs = rep.getIndex().getDurationUs(firstSegmentNum, this.millisToMicros(periodDuration));
        if (playlist.dynamic) {
            // Time in milliseconds covered by the segments before firstSegmentNum; 0 when
            // numbering starts at or below zero.
            final double segmentsStartMs = firstSegmentNum <= 0 ? 0.0 : firstSegmentNum * segmentDurationUs / 1000.0;
            // Playhead in milliseconds since the period start, measured on the clock corrected by
            // the resolved UTC offset.
            final double playheadPosition = segmentsStartMs + this.getClockTime(ctx, playlist) - playlist.availabilityStartTime - playlist.getPeriod(periodIndex).startMs;
            double presentationDelay;
            if (playlist.suggestedPresentationDelay != -1L) {
                presentationDelay = playlist.suggestedPresentationDelay;
            } else {
                // Without a suggested delay the player stays behind the live edge by the minimum
                // buffer delay plus MAX_BUFFERED_CHUNKS segments.
                presentationDelay = this.getMinBufferDelay(playlist) + HLSSampler.MAX_BUFFERED_CHUNKS * segmentDurationUs / 1000.0;
            }
            // the presentation delay cannot exceed the time shift buffer
            if (playlist.timeShiftBufferDepth != -1L && presentationDelay > playlist.timeShiftBufferDepth) {
                presentationDelay = playlist.timeShiftBufferDepth;
            }
            // Example: playhead 60000 ms, delay 10000 ms and segments of 2000 ms give 50000/2000 −
            // 1 = 24. Start is thus one segment behind the segment at the delayed position.
            startPosition = (playheadPosition - presentationDelay) / (segmentDurationUs / 1000.0) - 1.0;
        }
        // Rounds the position up and never starts before the first segment of the index, which
        // also covers negative positions early in a stream.
        int startSegNum = (int) Math.round(Math.ceil(startPosition));
        if (startSegNum < firstSegmentNum) {
            startSegNum = firstSegmentNum;
        }
        final String repId = rep.format.id;
        // The clock offset must be resolved before it is read for the chunk creator below,
        // including for static manifests that never call getClockTime.
        this.initTiming(ctx, playlist);
        long endSegNum;
        // Live manifests with an update period get only bufferedChunkCount segments now. A
        // DashChunkCreator is registered under the cache key and live segment generation is
        // switched on for the segments that follow.
        if (playlist.dynamic && playlist.minUpdatePeriod >= 0L) {
            endSegNum = startSegNum + bufferedChunkCount;
            ctx.setLiveSegmentGeneration(true);
            ctx.setChunkCreator(cacheKey, new DashChunkCreator(rep, playlist, period, periodDuration, ctx.getClockOffset()));
        } else {
            // Otherwise the range covers the whole period plus one: a 10000 ms period with 2000 ms
            // segments gives ceil(5) + 1 = 6.
            endSegNum = Math.round(Math.ceil((double) periodDuration / TimeUnit.MICROSECONDS.toMillis(segmentDurationUs))) + 1L;
        }
        float acc = 0.0f;
        // Last segment number already loaded for this cache key; segments at or below it are not
        // emitted again.
        final long lastSegNum = ctx.getSegmentNum(cacheKey).intValue();
        final boolean isDebugEnabled = LOG.isDebugEnabled();
        if (isDebugEnabled) {
            LOG.debug(strings[16], new Object[]{Long.valueOf(lastSegNum), Integer.valueOf(sampleType), repId, Integer.valueOf(startSegNum), Long.valueOf(endSegNum)});
        }
        startSegNum = this.clampSegmentIndex(startSegNum, lastSegNum, isDebugEnabled);
        // Nothing new to load: the range is still stored in the context so that later calls see
        // it, and no chunks are added.
        if (startSegNum > endSegNum) {
            ctx.setStartSegmentNum(cacheKey, startSegNum);
            ctx.setEndSegmentNum(cacheKey, Math.toIntExact(endSegNum));
            if (isDebugEnabled) {
                LOG.debug(strings[2], Integer.valueOf(startSegNum), Long.valueOf(endSegNum));
            }
            return;
        }
        int realEndSegNum = 0;
        ctx.setStartSegmentNum(cacheKey, startSegNum);
        ctx.setEndSegmentNum(cacheKey, Math.toIntExact(endSegNum));
        boolean foundNonEmptyChunk = false;
        int segNum = startSegNum;
        // The end segment is inclusive.
        while (segNum <= endSegNum) {
            if (availabilityStartTime > 0L) {
                builder.setAvailabilityStartTime(availabilityStartTime);
            }
            if (isDebugEnabled) {
                LOG.debug(strings[37], Integer.valueOf(segNum), Long.valueOf(lastSegNum));
            }
            // buildChunk returns the chunk duration in milliseconds and whether it was added; a
            // segment past its availability end contributes 0 ms and no chunk.
            final Pair<Float, Boolean> pair = this.buildChunk(playlist, periodIndex, builder, rep, chunks, segNum, periodDuration, loggingPeriod, cacheKey, ctx);
            final float delay = pair.getLeft();
            final boolean added = pair.getRight();
            acc += delay;
            maxDelay = adjustDelay(maxDelay, delay);
            if (added) {
                realEndSegNum = segNum;
                foundNonEmptyChunk = true;
            }
            // The loop breaks before incrementing, so the segment number logged below is the last
            // one processed; addChunkRange increments first.
            if (this.matchesFilterDelay(acc, maxDelay) && !onlyWithContent) {
                break;
            }
            segNum++;
        }
        // Has an effect only in multi-period mode and only until the period offset becomes known.
        this.storeOffsetInfo(ctx, rep, periodDurationUs, firstSegmentNum, startSegNum, cacheKey);
        if (isDebugEnabled) {
            LOG.debug(strings[17], new Object[]{Integer.valueOf(segNum), Integer.valueOf(sampleType), repId});
        }
        // When no segment was available, the stored segment number stays unchanged.
        if (!foundNonEmptyChunk) {
            return;
        }
        // The stored segment number only moves forward, never back.
        if (realEndSegNum > lastSegNum) {
            ctx.setSegmentNum(cacheKey, Integer.valueOf(realEndSegNum));
        }
    }

    /**
     * Resolves the clock offset the first time it is needed; once the context is marked
     * synchronized, later calls do nothing.
     */
    public void initTiming(final HLSSampler.Context context, final MediaPresentationDescription mpd) {
        if (!context.isClockSynchronized()) {
            this.syncDelay(context, mpd);
        }
    }

    /**
     * Stores the segment index, period duration and start and current segment numbers. These let
     * the offset since the period start be computed later, once per context and only for
     * multi-period streams.
     */
    private void storeOffsetInfo(final HLSSampler.Context context, final Representation rep, final long representationPeriodDuration, final int startSegNum, final int currentSegNum, final String cacheKey) {
        if (!context.isMultiPeriod()) {
            return;
        }
        if (!context.isPeriodOffsetKnown()) {
            context.setOffsetInformations(cacheKey, new ComputeOffsetSincePeriodStartInformations(rep.getIndex(), representationPeriodDuration, startSegNum, currentSegNum));
        }
    }

    /**
     * Emits segments from startSegNum to endSegNum inclusive for an index with a known last
     * segment. The start is first moved past what was already loaded, measured by
     * computeElementOffset from the last chunk stored for the cache key. It then records the
     * range, the last added segment number and the last chunk for the next manifest refresh.
     */
    private void addChunkRange(final HLSSampler.Context context, final int sampleType, final MediaPresentationDescription playlist, final ElementBuilder builder, final Representation rep, final List<ChunkElement> chunks, final int periodIndex, final int endSegNum, int startSegNum, final float maxAllowedStartDelay, final boolean onlyWithContent, final String cacheKey, final String loggingPeriod, final int firstSegmentNum) {
        float acc = 0.0f;
        float maxDelay = maxAllowedStartDelay;
        this.addInitSegment(context, sampleType, builder, rep, cacheKey);
        final long periodDuration = playlist.getPeriodDuration(periodIndex);
        final String repId = rep.format.id;
        this.initTiming(context, playlist);
        // The stored segment number serves as the offset when no last chunk has been stored for
        // this key yet.
        final long elementOffset = this.computeElementOffset(playlist, rep, periodIndex, startSegNum, context.getSegmentNum(cacheKey).intValue(), context.getLastChunk(cacheKey), periodDuration, context.getClockOffset());
        final boolean isDebugEnabled = LOG.isDebugEnabled();
        if (isDebugEnabled) {
            LOG.debug(strings[29], new Object[]{Long.valueOf(elementOffset), Integer.valueOf(sampleType), repId, Integer.valueOf(endSegNum), Integer.valueOf(startSegNum)});
        }
        // Moves the start just past the already-loaded position: an offset of 7 turns a start of 5
        // into 8.
        startSegNum = this.clampSegmentIndex(startSegNum, elementOffset, isDebugEnabled);
        // An empty range still updates the stored start and end numbers before returning.
        if (startSegNum > endSegNum) {
            context.setStartSegmentNum(cacheKey, startSegNum);
            context.setEndSegmentNum(cacheKey, Math.toIntExact(endSegNum));
            if (isDebugEnabled) {
                LOG.debug(strings[33], Integer.valueOf(startSegNum), Integer.valueOf(endSegNum));
            }
            return;
        }
        int realEndSegNum = 0;
        context.setStartSegmentNum(cacheKey, startSegNum);
        context.setEndSegmentNum(cacheKey, Math.toIntExact(endSegNum));
        boolean foundNonEmptyChunk = false;
        int segNum = startSegNum;
        while (segNum <= endSegNum) {
            if (isDebugEnabled) {
                LOG.debug(strings[26], Integer.valueOf(segNum), Long.valueOf(elementOffset));
            }
            final Pair<Float, Boolean> pair = this.buildChunk(playlist, periodIndex, builder, rep, chunks, segNum, periodDuration, loggingPeriod, cacheKey, context);
            final float delay = pair.getLeft();
            final boolean added = pair.getRight();
            acc += delay;
            maxDelay = adjustDelay(maxDelay, delay);
            if (added) {
                realEndSegNum = segNum;
                foundNonEmptyChunk = true;
            }
            final boolean reachedMaxDelay = this.matchesFilterDelay(acc, maxDelay);
            // Here the segment number is incremented before the delay check, so the value logged
            // below is one past the last processed segment.
            segNum++;
            if (reachedMaxDelay && !onlyWithContent) {
                break;
            }
        }
        if (isDebugEnabled) {
            LOG.debug(strings[8], new Object[]{Integer.valueOf(segNum), Integer.valueOf(sampleType), repId});
        }
        // Records the last segment that actually produced a chunk, capped at the end of the range.
        if (foundNonEmptyChunk) {
            if (realEndSegNum <= endSegNum) {
                context.setSegmentNum(cacheKey, Integer.valueOf(realEndSegNum));
            } else {
                context.setSegmentNum(cacheKey, Integer.valueOf(endSegNum));
            }
        }
        if (chunks.isEmpty()) {
            return;
        }
        // The last chunk of this manifest is what computeElementOffset measures against on the
        // next refresh.
        context.setLastChunk(cacheKey, chunks.get(chunks.size() - 1));
    }

    /**
     * Returns the candidate index unless it is at or below the last loaded one, in which case it
     * returns the next index. Example: next 5 with last 7 gives 8, while next 9 with last 7 gives
     * 9. Math.toIntExact throws ArithmeticException when the last value exceeds the int range.
     */
    public int clampSegmentIndex(int nextSegmentIndex, final long lastSegNum, final boolean isDebugEnabled) {
        if (nextSegmentIndex <= lastSegNum) {
            if (isDebugEnabled) {
                LOG.debug(strings[24], Integer.valueOf(nextSegmentIndex), Long.valueOf(lastSegNum));
            }
            nextSegmentIndex = Math.toIntExact(lastSegNum) + 1;
        }
        return nextSegmentIndex;
    }

    /**
     * Finds how far loading has already progressed. With no last chunk it returns the default
     * offset, and for static manifests the last chunk's sequence number. For dynamic manifests it
     * counts chunk durations between the last chunk's start time and the computed start of segNum.
     * Example: start 120000, segment start 110000 and duration 2000 give 5.
     */
    private long computeElementOffset(final MediaPresentationDescription playlist, final Representation rep, final int periodIndex, final int segNum, final long defaultOffset, final Optional<ChunkElement> lastLoadedChunk, final long periodDuration, final long clockOffset) {
        if (!lastLoadedChunk.isPresent()) {
            return defaultOffset;
        }
        final ChunkElement lastLoadedElement = lastLoadedChunk.get();
        if (playlist.dynamic) {
            final float chunkDuration = lastLoadedElement.getDuration() * 1000.0f;
            final Long startTime = lastLoadedElement.getStartTime();
            // Optional.empty keeps computeSegmentStartTime from writing into a builder; only the
            // returned start time is needed.
            final long segmentStart = DashChunkCreator.computeSegmentStartTime(rep, playlist, playlist.getPeriod(periodIndex), periodDuration, Optional.empty(), segNum, (long) chunkDuration, clockOffset);
            final long elementOffset = Math.round((startTime - segmentStart) / chunkDuration);
            LOG.debug(strings[22], new Object[]{startTime, Long.valueOf(segmentStart), Float.valueOf(chunkDuration), Long.valueOf(elementOffset)});
            return elementOffset;
        }
        return lastLoadedElement.getSequenceNumber();
    }

    /**
     * Fills the shared builder for one segment: URL from the segment index, duration in seconds
     * and bitrate. It then writes the start time through computeSegmentStartTime and adds the
     * chunk unless the synchronized clock is already past its availability end. The builder is
     * reset in both outcomes.
     */
    private Pair<Float, Boolean> buildChunk(final MediaPresentationDescription playlist, final int periodIndex, final ElementBuilder builder, final Representation rep, final List<ChunkElement> chunks, final int segNum, final long periodDuration, final String periodId, final String cacheKey, final HLSSampler.Context context) {
        final long segmentDurationUs = rep.getIndex().getDurationUs(segNum, this.millisToMicros(periodDuration));
        final long clockOffset = context.getClockOffset();
        if (playlist.availabilityStartTime > 0L) {
            builder.setAvailabilityStartTime(playlist.availabilityStartTime);
        }
        // Duration goes from microseconds to seconds: 2000000 µs becomes 2.0 s.
        DashChunkCreator.fillChunk(builder, rep.getIndex().getSegmentUrl(segNum), -1L, segmentDurationUs / 1E06F, rep.format.bitrate, segNum, periodId, cacheKey);
        // Throws IllegalArgumentException when the period index is out of range, before the start
        // time is computed.
        if (periodIndex >= playlist.getPeriodCount()) {
            throw new IllegalArgumentException(strings[53]);
        }
        DashChunkCreator.computeSegmentStartTime(rep, playlist, playlist.getPeriod(periodIndex), playlist.getPeriodDuration(periodIndex), Optional.of(builder), segNum, segmentDurationUs, clockOffset);
        final ChunkElement chunk = builder.build();
        final Long availabilityEnd = chunk.getAvailabilityEndTime();
        if (availabilityEnd != null) {
            // the segment is no longer available
            if (this.getClockTime(context, playlist) > availabilityEnd) {
                builder.reset();
                // Zero delay keeps a skipped, expired segment from counting toward the allowed
                // start delay.
                return Pair.of(0.0F, Boolean.FALSE);
            }
            chunks.add(chunk);
        } else {
            chunks.add(chunk);
        }
        builder.reset();
        // Returns the duration in milliseconds, so 2000000 µs yields 2000.0.
        return Pair.of(segmentDurationUs / 1000.0F, Boolean.TRUE);
    }

    /**
     * Parses the manifest and returns the video, audio and subtitle playlists it contains. Along
     * the way it sets the context flags for live manifests, update delay, multi-period mode,
     * audio-only mode and first load. It also keeps the per-key segment state used by the next
     * refresh.
     */
    @Override
    public UlpStreamingInfo parseStream(final HLSSampler.Context context, final InputStream stream, final URL baseUrl, final List<HTTPSampleResultWithSampleType> sampleResults) throws Exception {
        LOG.debug(strings[19], baseUrl);
        final long startTime = now();
        // Parses through the base class overload with no filters; parsing time is logged only when
        // debug logging is on.
        final MediaPresentationDescription playlist = this.parseStream(context, baseUrl, stream, Collections.emptyMap());
        if (LOG.isDebugEnabled()) {
            final long parsingTime = now() - startTime;
            LOG.debug(strings[11], baseUrl, Long.valueOf(parsingTime));
        }
        if (playlist.dynamic) {
            context.setDynamic(true);
            // A dynamic manifest with a declared duration is marked as live with duration.
            if (playlist.duration != -1L) {
                context.setLiveWithDuration(true);
            }
        }
        context.setBaseUrl(playlist.getBaseURL());
        final ElementBuilder builder = new ElementBuilder();
        final int periods = playlist.getPeriodCount();
        final long minUpdatePeriod = playlist.minUpdatePeriod;
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[28], Long.valueOf(minUpdatePeriod));
        }
        // Dynamic manifests without a duration, or with any update period, are open-ended: endList
        // becomes false and the second type string is used.
        boolean endList = true;
        String playlistType = strings[35];
        if (playlist.dynamic && (playlist.duration == -1L || minUpdatePeriod != -1L)) {
            endList = false;
            playlistType = strings[13];
        }
        final float updateDelay;
        // When the type equals this table entry, the user-configured update delay applies.
        // Otherwise a positive update period is scaled by UPDATE_DELAY_FACTOR from the base class,
        // and the delay is 0 in all other cases.
        if (StringUtils.equals(strings[51], playlistType)) {
            updateDelay = context.getConfiguredUpdateDelay().longValue();
        } else if (minUpdatePeriod > 0L) {
            updateDelay = minUpdatePeriod * UPDATE_DELAY_FACTOR;
        } else {
            updateDelay = 0.0f;
        }
        context.setUpdateDelay(updateDelay);
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[15], new Object[]{baseUrl, Long.valueOf(minUpdatePeriod), playlistType, Float.valueOf(updateDelay)});
        }
        final UlpStreamingInfo info = new UlpStreamingInfo();
        final Set<Integer> adaptationSetIds = context.getAdaptationSetIds();
        boolean logAvailabilityTimeOffset = true;
        boolean audioOnly = true;
        boolean fallbackDelayUsed = false;
        final boolean multiPeriodConfigured = context.isMultiPeriodConfigured();
        final boolean hasMultiplePeriods = playlist.getPeriodCount() > 1;
        // Multi-period mode switches on automatically for manifests with more than one period
        // unless it was configured explicitly.
        if (!multiPeriodConfigured && hasMultiplePeriods) {
            context.setMultiPeriod(true);
        }
        final boolean multiPeriod = context.isMultiPeriod();
        // Only the on-demand profile allows the byte-range chunking path for representations with
        // an empty tag.
        final boolean supportsPartialContent = playlist.getProfiles().contains(Profile.ISOFF_ON_DEMAND);
        for (int periodIndex = 0; periodIndex < periods; periodIndex++) {
            final Period period = playlist.getPeriod(periodIndex);
            final long periodDuration = playlist.getPeriodDuration(periodIndex);
            String periodId = period.id;
            // A negative period start aborts parsing with IllegalArgumentException.
            if (period.startMs < 0L) {
                throw new IllegalArgumentException(strings[0] + period.startMs);
            }
            // Absolute period start in milliseconds: period offset plus the manifest's
            // availability start time.
            final long periodStart = this.shiftPeriodStart(period, playlist.availabilityStartTime);
            // When resuming with a selected video key, periods starting before that key's start
            // time are skipped.
            if (!this.isAvailableAt(context, periodStart)) {
                continue;
            }
            // A blank period id is replaced by a default id in single-period mode; in multi-period
            // mode it throws, because cache keys are built from the period id and would collide.
            if (StringUtils.isBlank(periodId)) {
                if (multiPeriod) {
                    throw new EmptyPeriodIdException(strings[34]);
                }
                periodId = strings[3];
            }
            // Computed once per period; when no video set passes the id filter, every playlist is
            // also indexed by bitrate.
            final boolean noMatchingVideoSet = this.hasNoMatchingVideoSet(period, adaptationSetIds);
            // Without a maximum subsegment duration in the manifest, the whole period is one chunk
            // duration for the on-demand path.
            final long maxSubsegmentDuration = playlist.getMaxSubsegmentDurationInMs().orElse(periodDuration);
            for (int setIndex = 0; setIndex < period.adaptationSets.size(); setIndex++) {
                final AdaptationSet adaptations = period.adaptationSets.get(setIndex);
                if (adaptations.trickmode) {
                    LOG.debug(strings[30]);
                    continue;
                }
                if (!this.shouldProcessSet(adaptations, context)) {
                    continue;
                }
                LOG.debug(strings[32], context.getSampleType());
                // Only dynamic manifests that start at the live edge or with a live delay, and not
                // for the full window, are trimmed. The flag is passed as onlyWithContent so that
                // chunk loops keep everything until filterChunks trims it.
                final boolean trimToLiveWindow = playlist.dynamic && (context.isLiveEdgeStartEnabled() || context.isLiveDelayConfigured()) && !context.isFullWindowRequested();
                if (!this.matchesFilter(adaptations, adaptationSetIds)) {
                    LOG.debug(strings[1], Integer.valueOf(adaptations.id), adaptationSetIds);
                    continue;
                }
                LOG.debug(strings[38], Boolean.valueOf(noMatchingVideoSet));
                final List<Representation> representations = adaptations.representations;
                // Keyed by representation cache key; representations sharing a key overwrite each
                // other.
                final Map<String, Long> bitratesMap = new HashMap<>(representations.size());
                for (final Representation rep : representations) {
                    bitratesMap.put(rep.getCacheKey(), (long) rep.format.bitrate);
                }
                Optional<String> selectedCacheKey = Optional.empty();
                // With a target bitrate, the first key found with the closest bitrate is selected;
                // HashMap order decides among equal bitrates. Only that representation is probed
                // in fetchInitSegmentSize.
                Long targetBitrate = context.getTargetBitrate();
                if (targetBitrate != null) {
                    final long closestBitrate = VideoStreamingUtils.findClosest(targetBitrate.longValue(), bitratesMap.values());
                    for (final Map.Entry<String, Long> entry : bitratesMap.entrySet()) {
                        if (entry.getValue().equals(closestBitrate)) {
                            selectedCacheKey = Optional.of(entry.getKey());
                            break;
                        }
                    }
                }
                for (final Representation rep : representations) {
                    // Per-period, per-representation key under which the context stores segment
                    // numbers, chunks and period data.
                    final String cacheKey = this.buildKey(periodId, rep.format.id);
                    context.setPeriodStartTime(cacheKey, periodStart);
                    context.setPeriodId(cacheKey, periodId);
                    // Only the first non-zero availability time offset in the manifest is logged.
                    if (logAvailabilityTimeOffset && rep.availabilityTimeOffset != 0.0f) {
                        LOG.debug(strings[20], Float.valueOf(rep.availabilityTimeOffset));
                        logAvailabilityTimeOffset = false;
                    }
                    List<ChunkElement> chunks = new ArrayList<>();
                    final String language = rep.format.language;
                    int firstSegNum = 0;
                    if (rep.getIndex() != null) {
                        firstSegNum = rep.getIndex().getFirstSegmentNum();
                    }
                    // Picks the chunking path: on-demand byte ranges, index-URI chunks, or the
                    // segment index.
                    if (rep.isEmptyTag() && supportsPartialContent) {
                        this.addRepresentationChunks(context, adaptations.type, playlist, builder, rep, chunks, updateDelay, trimToLiveWindow, cacheKey, periodId, maxSubsegmentDuration, periodDuration, selectedCacheKey, sampleResults);
                    } else if (rep.getIndexUri() != null) {
                        // Two-second chunks: a 9000 ms period gives 4 chunks and a carry of 1
                        // second; the bit rate is turned into bytes per second by dividing by 8.
                        final long chunkCount = periodDuration / 1000L / 2L;
                        final long carry = periodDuration / 1000L % 2L;
                        final long bytesPerSecond = rep.format.bitrate / 8;
                        this.addSegmentChunks(context, adaptations.type, playlist, builder, rep, chunks, chunkCount, carry, bytesPerSecond, bytesPerSecond * 2L, updateDelay, trimToLiveWindow, cacheKey, periodId);
                    } else {
                        final long repPeriodDuration = playlist.getPeriodDuration(periodIndex);
                        context.setPeriodDuration(cacheKey, repPeriodDuration);
                        if (multiPeriod) {
                            // In multi-period mode each representation gets its own chunk creator
                            // for later segment generation.
                            context.setChunkCreator(cacheKey, new DashChunkCreator(rep, playlist, period, repPeriodDuration, context.getClockOffset()));
                        }
                        final int lastSegNum = rep.getIndex().getLastSegmentNum(this.millisToMicros(repPeriodDuration));
                        LOG.debug(strings[6], new Object[]{Integer.valueOf(lastSegNum), Integer.valueOf(rep.getIndex().getFirstSegmentNum()), Long.valueOf(repPeriodDuration), Integer.valueOf(periodIndex)});
                        // A last segment number of -1 marks an open-ended index, which goes to
                        // addPeriodChunks.
                        if (lastSegNum == -1) {
                            this.addPeriodChunks(context, adaptations.type, playlist, builder, rep, chunks, rep.getIndex().getFirstSegmentNum(), repPeriodDuration, periodIndex, updateDelay, trimToLiveWindow, cacheKey, periodId, period);
                        } else {
                            int startSegNum;
                            // For dynamic indexes starting at time 0, loading resumes from the
                            // stored segment number if one exists, or else from the segment under
                            // the current playhead.
                            if (playlist.dynamic && rep.getIndex().getTimeUs(firstSegNum) == 0L) {
                                final int storedSegNum = context.getSegmentNum(cacheKey);
                                if (storedSegNum >= 0) {
                                    startSegNum = storedSegNum;
                                } else {
                                    startSegNum = this.findSegmentNumber(context, playlist, periodIndex, firstSegNum, rep, playlist.getPeriod(periodIndex).startMs, lastSegNum);
                                }
                            } else {
                                startSegNum = firstSegNum;
                            }
                            // When the start is already past the last segment, no chunks are added
                            // but offset information is still stored.
                            if (startSegNum <= lastSegNum) {
                                this.addChunkRange(context, adaptations.type, playlist, builder, rep, chunks, periodIndex, lastSegNum, startSegNum, updateDelay, trimToLiveWindow, cacheKey, periodId, rep.getIndex().getFirstSegmentNum());
                            }
                            this.storeOffsetInfo(context, rep, this.millisToMicros(repPeriodDuration), firstSegNum, startSegNum, cacheKey);
                        }
                    }
                    // Starts tracking this key at its first segment unless it is already tracked
                    // or currently selected.
                    this.recordSegmentIndex(cacheKey, firstSegNum, context);
                    final Optional<ChunkElement> optInitChunk = context.getInitChunk(cacheKey);
                    // Trimming happens before the init chunk is prepended, so the init chunk is
                    // never filtered out.
                    if (trimToLiveWindow) {
                        chunks = this.filterChunks(chunks, context, true, Optional.ofNullable(cacheKey));
                    }
                    if (optInitChunk.isPresent()) {
                        chunks.add(0, optInitChunk.get());
                    }
                    long playlistUpdatePeriod = minUpdatePeriod;
                    // No update period means an effectively static refresh interval of 864000000
                    // ms, that is ten days.
                    if (minUpdatePeriod < 0L) {
                        playlistUpdatePeriod = 864000000L;
                    } else if (minUpdatePeriod == 0L) {
                        // A zero update period goes through the fallback logic, and the counter is
                        // adjusted after all periods.
                        playlistUpdatePeriod = this.computeFallbackDelay(minUpdatePeriod, context, chunks, baseUrl);
                        fallbackDelayUsed = true;
                    }
                    final long bitrate = rep.format.bitrate;
                    LOG.debug(strings[47], new Object[]{Long.valueOf(minUpdatePeriod), Long.valueOf(bitrate), baseUrl, Integer.valueOf(chunks.size())});
                    final String playlistKey = this.buildPlaylistKey(language, bitrate, Optional.of(periodId));
                    final boolean isMainStream = adaptations.role.isPresent() && adaptations.role.get().isMain;
                    // Chunks are wrapped read-only before being handed to the playlist.
                    final Playlist playlistObject = new Playlist(baseUrl, Collections.unmodifiableList(chunks), endList, playlistUpdatePeriod, playlistType, null, language, isMainStream, rep.format.id, Float.valueOf(rep.availabilityTimeOffset), rep.format.codecs, bitrate, periodStart, periodId);
                    // Video playlists are appended to a list, while audio and subtitle playlists
                    // are keyed by language, bitrate and period, so duplicates of a key replace
                    // each other.
                    if (adaptations.type == AdaptationSet.TYPE_VIDEO) {
                        info.getVideoPlaylists().add(playlistObject);
                    } else if (adaptations.type == AdaptationSet.TYPE_AUDIO) {
                        info.getAudioPlaylists().put(playlistKey, playlistObject);
                    } else {
                        info.getSubtitlesPlaylists().put(playlistKey, playlistObject);
                    }
                    // audioOnly stays true only if no processed representation belongs to a period
                    // that has a matching video set.
                    if (noMatchingVideoSet) {
                        info.getPlaylistsByBitrate().put(bitrate, playlistObject);
                        info.updateBitrates();
                    } else {
                        audioOnly = false;
                    }
                }
            }
        }
        if (fallbackDelayUsed) {
            // The counter alternates with the fallback: with a limit of 1, the first zero-period
            // manifest keeps 0 and raises the counter. The next one gets the fallback delay and
            // resets the counter.
            if (context.getZeroUpdatePeriodCount() < zeroUpdatePeriodLimit) {
                context.incrementZeroUpdatePeriodCount();
            } else {
                context.resetZeroUpdatePeriodCount();
            }
        }
        // The first-load flag is only set on a fresh start, not while resuming.
        if (!context.isResuming()) {
            context.setFirstLoadDone(true);
        }
        context.setAudioOnly(audioOnly);
        context.onManifestParsed();
        return info;
    }

    /**
     * Collects the currently selected video, audio and subtitle cache keys, skipping those not
     * selected.
     */
    private Set<String> getActiveKeys(final HLSSampler.Context context) {
        final Set<String> activeKeys = new HashSet<>();
        if (context.getSelectedVideoKey().isPresent()) {
            activeKeys.add(context.getSelectedVideoKey().get());
        }
        if (context.getSelectedAudioKey().isPresent()) {
            activeKeys.add(context.getSelectedAudioKey().get());
        }
        if (context.getSelectedSubtitlesKey().isPresent()) {
            activeKeys.add(context.getSelectedSubtitlesKey().get());
        }
        return activeKeys;
    }

    /**
     * Sets the starting segment number for a cache key seen for the first time and clears its last
     * chunk. This happens only when some key is selected and this key is not one of the selected
     * ones.
     */
    private void recordSegmentIndex(final String cacheKey, final int segmentIndex, final HLSSampler.Context context) {
        final Optional<String> videoKey = context.getSelectedVideoKey();
        final Optional<String> audioKey = context.getSelectedAudioKey();
        final Optional<String> subtitlesKey = context.getSelectedSubtitlesKey();
        if (context.hasSegmentNum(cacheKey)) {
            return;
        }
        if (!videoKey.isPresent() && !audioKey.isPresent() && !subtitlesKey.isPresent()) {
            return;
        }
        final Set<String> activeKeys = this.getActiveKeys(context);
        if (activeKeys.contains(cacheKey)) {
            return;
        }
        context.setSegmentNum(cacheKey, Integer.valueOf(segmentIndex));
        context.setLastChunk(cacheKey, null);
    }

    /**
     * Finds the segment under the current playhead by walking segment durations from the first
     * segment. Example: playhead 7000 ms and 2000 ms segments starting at 0 step through starts 0,
     * 2000, 4000 and 6000. Segment 3 is returned because 6000 + 2000 > 7000.
     */
    int findSegmentNumber(final HLSSampler.Context context, final MediaPresentationDescription manifest, final int periodIndex, final int firstSegNum, final Representation rep, final long periodStartMs, final int lastSegNum) {
        final long playheadPositionMs = this.getClockTime(context, manifest) - periodStartMs - manifest.availabilityStartTime;
        final long manifestPeriodDurationMs = manifest.getPeriodDuration(periodIndex);
        final long periodDurationUs = this.millisToMicros(manifestPeriodDurationMs);
        long segmentStartTimestampMs = 0L;
        final DashSegmentIndex index = rep.getIndex();
        final long firstSegmentDurationMs = TimeUnit.MICROSECONDS.toMillis(index.getDurationUs(firstSegNum, periodDurationUs));
        int segNum = firstSegNum;
        // A playhead before the period start, or inside the first segment, maps to the first
        // segment.
        if (playheadPositionMs <= 0L || firstSegmentDurationMs >= playheadPositionMs) {
            return firstSegNum;
        }
        // A playhead beyond the period maps to the index's last segment.
        if (playheadPositionMs > manifestPeriodDurationMs) {
            return index.getLastSegmentNum(periodDurationUs);
        }
        // walk forward until the segment containing the playhead is reached
        while (segmentStartTimestampMs <= playheadPositionMs) {
            final long segmentDurationMs = TimeUnit.MICROSECONDS.toMillis(index.getDurationUs(segNum, periodDurationUs));
            // The walk also stops at lastSegNum, so the result never exceeds it.
            if (segmentDurationMs + segmentStartTimestampMs > playheadPositionMs || segNum >= lastSegNum) {
                break;
            }
            segmentStartTimestampMs += segmentDurationMs;
            segNum++;
        }
        return segNum;
    }

    /**
     * Filters periods only when resuming with a selected video key; a period is then available if
     * it starts at or after that key's start time.
     */
    private boolean isAvailableAt(final HLSSampler.Context context, final long startTs) {
        final Optional<String> videoKey = context.getSelectedVideoKey();
        if (!context.isResuming()) {
            return true;
        }
        if (videoKey.isEmpty()) {
            return true;
        }
        final long availabilityTimestamp = context.getKeyStartTime(videoKey);
        return startTs >= availabilityTimestamp;
    }

    /**
     * Converts the period's relative start into an absolute time in milliseconds.
     */
    private long shiftPeriodStart(final Period period, final long availabilityStartTime) {
        return period.startMs + availabilityStartTime;
    }

    /**
     * Joins the period id and representation id into the context cache key.
     */
    private String buildKey(final String periodId, final String representationId) {
        return periodId + "" + representationId;
    }

    /**
     * Accepts video and audio sets, and text sets only when subtitles are enabled. As a side
     * effect it sets the context's sample type, which parseStream logs right after.
     */
    boolean shouldProcessSet(final AdaptationSet adaptations, final HLSSampler.Context context) {
        if (adaptations.type != AdaptationSet.TYPE_VIDEO && adaptations.type != AdaptationSet.TYPE_AUDIO) {
            if (adaptations.type != AdaptationSet.TYPE_TEXT || !context.isSubtitlesEnabled()) {
                return false;
            }
        }
        switch (adaptations.type) {
            case AdaptationSet.TYPE_VIDEO:
                context.setSampleType(SampleType.VIDEO);
                return true;
            case AdaptationSet.TYPE_AUDIO:
                context.setSampleType(SampleType.AUDIO);
                return true;
            case AdaptationSet.TYPE_TEXT:
                context.setSampleType(SampleType.SUBTITLES);
                return true;
            default:
                LOG.warn(strings[39], Integer.valueOf(adaptations.type));
                return false;
        }
    }

    /**
     * Below the zero-period limit, the given update period is returned unchanged. Past the limit
     * the delay comes from the chunks via computeUpdateDelay, or is fallbackDelayMs when there are
     * no chunks or only one chunk of zero duration.
     */
    private long computeFallbackDelay(final long playlistUpdate, final HLSSampler.Context context, final List<ChunkElement> chunks, final URL playlistUrl) {
        if (context.getZeroUpdatePeriodCount() < zeroUpdatePeriodLimit) {
            return playlistUpdate;
        }
        long fallbackDelay;
        if (chunks.isEmpty()) {
            fallbackDelay = fallbackDelayMs;
        } else if (chunks.size() != 1) {
            fallbackDelay = this.computeUpdateDelay(chunks);
        } else if (chunks.get(0).getDuration() == 0.0f) {
            fallbackDelay = fallbackDelayMs;
        } else {
            fallbackDelay = this.computeUpdateDelay(chunks);
        }
        LOG.warn(strings[23], new Object[]{Short.valueOf(zeroUpdatePeriodLimit), playlistUrl, Long.valueOf(fallbackDelay)});
        return fallbackDelay;
    }

    /**
     * Builds the init chunk at most once per cache key and stores it in the context. A byte range
     * is set only when the init URI has a known length; the label depends on the set type and the
     * duration is 0.
     */
    private void addInitSegment(final HLSSampler.Context context, final int sampleType, final ElementBuilder builder, final Representation rep, final String cacheKey) {
        final RangedUri initSegUrl = rep.getInitializationUri();
        if (initSegUrl == null) {
            return;
        }
        if (context.isInitSegmentAdded(cacheKey)) {
            return;
        }
        // The flag is set before the chunk is built, so a repeated call for the same key returns
        // early.
        context.setInitSegmentAdded(cacheKey, true);
        builder.setUri(initSegUrl.getUriString());
        if (initSegUrl.length != -1L) {
            builder.setByteRangeStart(Long.valueOf(initSegUrl.start));
            builder.setByteRangeLength(Long.valueOf(initSegUrl.length));
        }
        if (sampleType == AdaptationSet.TYPE_VIDEO) {
            builder.setLabel(strings[54]);
        } else if (sampleType == AdaptationSet.TYPE_AUDIO) {
            builder.setLabel(strings[59]);
        } else if (sampleType == AdaptationSet.TYPE_TEXT) {
            builder.setLabel(strings[45]);
        }
        builder.setDuration(0.0f);
        builder.setBitrate(Long.valueOf(rep.format.bitrate));
        builder.setCacheKey(cacheKey);
        final ChunkElement chunk = builder.build();
        builder.reset();
        // The builder is reset before storing, leaving it clean for the media chunks that follow.
        context.setInitChunk(cacheKey, Optional.ofNullable(chunk));
    }

    @Override
    public final boolean isTimeBased() {
        return true;
    }

    /**
     * Returns the clock offset from the manifest's UTC timing element. Each branch accepts two
     * scheme ids and delegates to the matching resolver; a missing element or an unknown scheme
     * gives an offset of 0, the latter with a warning.
     */
    private long resolveUtcTiming(final HLSSampler.Context context, final MediaPresentationDescription mpd) {
        final UtcTimingElement timingElement = mpd.utcTiming;
        if (timingElement == null) {
            return 0L;
        }
        final String scheme = timingElement.schemeIdUri;
        LOG.debug(strings[36], scheme, timingElement.value);
        if (Util.areEqual(scheme, strings[58]) || Util.areEqual(scheme, strings[18])) {
            return directTimingResolver.resolve(context, this.getClient(), timingElement);
        }
        if (Util.areEqual(scheme, strings[49]) || Util.areEqual(scheme, strings[27])) {
            return iso8601HttpGetResolver.resolve(context, this.getClient(), timingElement);
        }
        if (Util.areEqual(scheme, strings[44]) || Util.areEqual(scheme, strings[31])) {
            return xsHttpGetResolver.resolve(context, this.getClient(), timingElement);
        }
        if (Util.areEqual(scheme, strings[5]) || Util.areEqual(scheme, strings[56])) {
            return rfc7231HeadResolver.resolve(context, this.getClient(), timingElement);
        }
        LOG.warn(strings[9], scheme);
        return 0L;
    }

    /**
     * Converts milliseconds to microseconds while keeping -1 as a marker for unknown: 5 becomes
     * 5000 and -1 stays -1.
     */
    long millisToMicros(final long durationMs) {
        if (durationMs != -1L) {
            return 1000L * durationMs;
        }
        return durationMs;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // true when no video adaptation set of the period passes the filter
    private boolean hasNoMatchingVideoSet(final Period period, final Set<Integer> adaptationSetIds) {
        for (final AdaptationSet adaptations : period.adaptationSets) {
            if (adaptations.type == AdaptationSet.TYPE_VIDEO && this.matchesFilter(adaptations, adaptationSetIds)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty id set lets every adaptation set through; otherwise only sets whose id is in
     * it pass.
     */
    private boolean matchesFilter(final AdaptationSet adaptations, final Set<Integer> adaptationSetIds) {
        if (adaptationSetIds == null) {
            return true;
        }
        if (!adaptationSetIds.isEmpty() && !adaptationSetIds.contains(adaptations.id)) {
            return false;
        }
        return true;
    }

    /**
     * Local wall-clock time plus the resolved UTC offset; the first call for a context may trigger
     * the timing request.
     */
    long getClockTime(final HLSSampler.Context context, final MediaPresentationDescription manifest) {
        return now() + this.syncDelay(context, manifest);
    }

    /**
     * Uses the manifest's minimum buffer time but never less than the default: 2000 gives 5000 and
     * 8000 gives 8000.
     */
    private long getMinBufferDelay(final MediaPresentationDescription manifest) {
        if (manifest.minBufferTime == -1L) {
            return defaultBufferDelay;
        }
        return Math.max(manifest.minBufferTime, defaultBufferDelay);
    }

    /**
     * Resolves the offset at most once per context and stores it even when it is 0, so a missing
     * timing element or a failed scheme is not retried.
     */
    private long syncDelay(final HLSSampler.Context context, final MediaPresentationDescription manifest) {
        if (utcSyncDisabled) {
            return 0L;
        }
        if (!context.isClockSynchronized()) {
            final long resolvedClockOffset = this.resolveUtcTiming(context, manifest);
            LOG.debug(strings[52], Long.valueOf(resolvedClockOffset));
            context.setClockOffset(resolvedClockOffset);
            context.setClockSynchronized(true);
        }
        return context.getClockOffset();
    }

    /**
     * Creates a new MPD parser per manifest, using the options held by the base class.
     */
    private MediaPresentationDescriptionParser createParser() {
        return new MediaPresentationDescriptionParser(this.parserOptions);
    }

    /**
     * The base URL string lets the MPD parser resolve relative URLs; the service description is
     * copied into the context after each parse.
     */
    @Override
    protected MediaPresentationDescription doParseStream(final HLSSampler.Context context, final URL baseUrl, final InputStream stream, final Map<String, Object> filters) throws Exception {
        final MediaPresentationDescription manifest = this.createParser().parse(baseUrl.toExternalForm(), stream);
        context.setServiceDescription(manifest.getServiceDescription());
        return manifest;
    }

    /**
     * Prefers the index URI and falls back to the first segment URL of the index.
     */
    private Optional<RangedUri> getFirstRange(final Representation rep) {
        final RangedUri indexUri = rep.getIndexUri();
        final RangedUri segmentUri = rep.getIndex().getSegmentUrl(0);
        return Optional.ofNullable(indexUri != null ? indexUri : segmentUri);
    }

    /**
     * Estimates a content size from the bitrate with integer division: 800000 bit/s over 9500 ms
     * gives 100000 × 9 = 900000 bytes, and partial seconds are dropped.
     */
    private long bytesForDuration(final Representation rep, final long durationMs) {
        return rep.format.bitrate / 8 * (durationMs / 1000L);
    }

    /**
     * Splits a single on-demand file into byte-range chunks of chunkDurationMs. The size comes
     * from a probe request when possible and otherwise from the bitrate. Example: 4000 ms chunks
     * over 10000 ms with 1000000 bytes give 2 chunks of 400000 bytes at 100000 bytes/s and a
     * 2-second carry.
     */
    void addRepresentationChunks(final HLSSampler.Context context, final int sampleType, final MediaPresentationDescription mpd, final ElementBuilder elementBuilder, final Representation rep, final List<ChunkElement> chunks, final float maxAllowedStartDelayMs, final boolean onlyWithContent, final String repCacheKey, final String periodName, final long chunkDurationMs, final long periodDurationMs, final Optional<String> selectedCacheKey, final List<HTTPSampleResultWithSampleType> sampleResults) {
        // Chunk duration is at least one second.
        final long chunkDurationSecs = Math.max(1L, chunkDurationMs / 1000L);
        final long chunkCount = periodDurationMs / 1000L / chunkDurationSecs;
        final Optional<Long> optContentSize = this.fetchInitSegmentSize(rep, elementBuilder, repCacheKey, periodName, context, selectedCacheKey, sampleResults, sampleType);
        final long contentSize;
        if (optContentSize.isPresent()) {
            contentSize = optContentSize.get();
        } else {
            contentSize = this.bytesForDuration(rep, periodDurationMs);
        }
        final long bytesPerSecond = contentSize / (periodDurationMs / 1000L);
        final long chunkByteSize = bytesPerSecond * chunkDurationSecs;
        final long carrySecs = periodDurationMs / 1000L % chunkDurationSecs;
        // A configured start offset in seconds selects the chunk that begins at that byte position
        // instead of at the regular offset.
        final long startByteOffset = context.getStartOffsetSeconds() * bytesPerSecond;
        final int startChunkIndex = (int) (context.getStartOffsetSeconds() / chunkDurationSecs);
        float maxDelayMs = maxAllowedStartDelayMs;
        final long availabilityStartTime = mpd.availabilityStartTime;
        int chunkNumber = 1;
        this.addInitSegment(context, sampleType, elementBuilder, rep, repCacheKey);
        long byteOffset = 0L;
        if (availabilityStartTime > 0L) {
            elementBuilder.setAvailabilityStartTime(availabilityStartTime);
        }
        final Optional<RangedUri> optSegmentUrl = this.getFirstRange(rep);
        if (optSegmentUrl.isEmpty()) {
            LOG.warn(strings[48], rep.getCacheKey());
            return;
        }
        final RangedUri firstSegmentUrl = optSegmentUrl.get();
        float acc = 0.0f;
        boolean reachedMaxDelay = false;
        for (long chunkIndex = 0L; chunkIndex < chunkCount; chunkIndex++) {
            long chunkSize = chunkByteSize;
            if (chunkIndex == startChunkIndex) {
                chunkSize = startChunkIndex * chunkByteSize + chunkByteSize + startChunkIndex - startByteOffset;
                elementBuilder.setByteRangeStart(Long.valueOf(startByteOffset));
            } else {
                elementBuilder.setByteRangeLength(Long.valueOf(chunkByteSize));
                elementBuilder.setByteRangeStart(Long.valueOf(byteOffset));
            }
            // Offsets advance by chunk size plus one byte: 0, 400001, 800002 in the example above.
            byteOffset += chunkByteSize + 1L;
            DashChunkCreator.fillChunk(elementBuilder, firstSegmentUrl, chunkSize, chunkDurationSecs, bytesPerSecond, chunkNumber, periodName, repCacheKey);
            final ChunkElement chunk = elementBuilder.build();
            chunks.add(chunk);
            elementBuilder.reset();
            ++chunkNumber;
            final float chunkDuration = chunk.getDuration() * 1000.0f;
            acc += chunkDuration;
            maxDelayMs = adjustDelay(maxDelayMs, chunkDuration);
            reachedMaxDelay = this.matchesFilterDelay(acc, maxDelayMs);
            if (reachedMaxDelay && !onlyWithContent) {
                break;
            }
        }
        // In the example, 1000000 − 800002 = 199998 bytes remain for a final 2-second chunk, added
        // only when the delay limit was not reached.
        final long remainingBytes = contentSize - byteOffset;
        if (!reachedMaxDelay && carrySecs > 0L && remainingBytes > 0L) {
            elementBuilder.setByteRangeStart(Long.valueOf(byteOffset));
            DashChunkCreator.fillChunk(elementBuilder, firstSegmentUrl, remainingBytes, carrySecs, bytesPerSecond, chunkNumber, periodName, repCacheKey);
            chunks.add(elementBuilder.build());
            elementBuilder.reset();
        }
    }

    /**
     * Issues a GET for the first chunk's URL and returns the size parsed from a response header.
     * When a selection exists, it returns early for any other representation, before a sample
     * result is created. Otherwise the sample result is added to sampleResults with a type
     * matching the adaptation set, whether the request succeeds or not.
     */
    private Optional<Long> fetchInitSegmentSize(final Representation rep, final ElementBuilder elementBuilder, final String repKey, final String periodName, final HLSSampler.Context context, final Optional<String> selectedCacheKey, final List<HTTPSampleResultWithSampleType> sampleResults, final int sampleType) {
        HTTPSampleResult httpSampleResult = null;
        final boolean responseRecorded = context.isResponseRecorded();
        ChunkElement firstChunk = null;
        try {
            // only the selected representation is probed when a selection exists
            if (selectedCacheKey.isPresent() && !selectedCacheKey.get().equals(rep.getCacheKey())) {
                return Optional.empty();
            }
            httpSampleResult = new HTTPSampleResultChunk();
            final Optional<ChunkElement> optFirstChunk = this.buildFirstChunk(rep, elementBuilder, repKey, periodName);
            if (!optFirstChunk.isPresent()) {
                return Optional.empty();
            }
            firstChunk = optFirstChunk.get();
            final URL initUrl = new URL(firstChunk.getUrl());
            httpSampleResult.setSampleLabel(initUrl.toExternalForm());
            httpSampleResult.setHTTPMethod(strings[10]);
            httpSampleResult.setURL(initUrl);
            com.meldedor.jmeter.plugin.hls.util.JMeterUtils.sampleStart(httpSampleResult);
            final HttpWebClient web = this.getClient();
            final HttpClient httpClient = web.getHttpClient();
            // The client context comes from the context's factory, keyed by the client and
            // carrying the connection state for this URL.
            final HttpClientContext clientContext = context.getClientContextFactory().createContext(web.getClientKey(), initUrl, context.getConnectionState());
            final HttpGet initGet = HttpClientUtil.createGet(context, initUrl, true, web, false);
            initGet.setHeader(strings[42], strings[4]);
            HttpClientUtil.prepareContext(clientContext, httpSampleResult);
            final HttpResponse initResponse = httpClient.execute(initGet, clientContext, httpSampleResult, context, firstChunk);
            // The header is read before sampleEnd, and the result is filled with cookie and cache
            // manager data afterwards.
            final Optional<Header> optContentLength = initResponse.getFirstHeader(strings[41]);
            com.meldedor.jmeter.plugin.hls.util.JMeterUtils.sampleEnd(httpSampleResult);
            com.meldedor.jmeter.plugin.hls.util.JMeterUtils.fillResult(web.getCookieManager(), web.getCacheManager(), initGet, httpSampleResult, Optional.ofNullable(initResponse), clientContext, Optional.empty(), responseRecorded, Optional.empty());
            if (optContentLength.isPresent()) {
                return this.parseContentLength(optContentLength.get());
            }
            return Optional.empty();
        } catch (Exception e) {
            com.meldedor.jmeter.plugin.hls.util.JMeterUtils.sampleEnd(httpSampleResult);
            final String chunkIdentifier = (firstChunk == null) ? strings[46] : firstChunk.getPath();
            LOG.error(strings[14], new Object[]{e.getMessage(), chunkIdentifier, e});
            com.meldedor.jmeter.plugin.hls.util.JMeterUtils.sampleEnd(httpSampleResult);
            httpSampleResult.setSuccessful(false);
            httpSampleResult.setResponseCode(e.getMessage());
            return Optional.empty();
        } finally {
            // The result is only non-null once the selection check has passed.
            if (httpSampleResult != null) {
                if (sampleType == AdaptationSet.TYPE_VIDEO) {
                    sampleResults.add(new HTTPSampleResultWithSampleType(httpSampleResult, SampleType.INIT_SEGMENT_SIZE_VIDEO));
                } else if (sampleType == AdaptationSet.TYPE_AUDIO) {
                    sampleResults.add(new HTTPSampleResultWithSampleType(httpSampleResult, SampleType.INIT_SEGMENT_SIZE_AUDIO));
                } else if (sampleType == AdaptationSet.TYPE_TEXT) {
                    sampleResults.add(new HTTPSampleResultWithSampleType(httpSampleResult, SampleType.INIT_SEGMENT_SIZE_SUBTITLES));
                }
            }
        }
    }

    /**
     * When the header value splits into exactly two parts, the second is parsed as the length; any
     * other shape yields empty, and a non-numeric part throws NumberFormatException.
     */
    private Optional<Long> parseContentLength(final Header contentLengthHeader) {
        final String[] contentLengthParts = contentLengthHeader.getValue().split("");
        if (contentLengthParts.length != 2) {
            return Optional.empty();
        }
        return Optional.ofNullable(Long.valueOf(contentLengthParts[1]));
    }

    /**
     * Builds a two-second probe chunk numbered 1 and sized twice the bytes per second, preferring
     * the index URI over the first segment URL. It returns empty when neither exists or the
     * builder yields null.
     */
    private Optional<ChunkElement> buildFirstChunk(final Representation rep, final ElementBuilder elementBuilder, final String repCacheKey, final String periodKey) throws MalformedURLException {
        final long chunkByteSize = rep.format.bitrate / 8;
        final long chunkSize = chunkByteSize * 2L;
        final int firstChunkIndex = 1;
        final RangedUri indexUri = rep.getIndexUri();
        final RangedUri segmentUri = rep.getIndex().getSegmentUrl(0);
        RangedUri firstUrl;
        if (indexUri != null) {
            firstUrl = indexUri;
        } else {
            if (segmentUri == null) {
                return Optional.empty();
            }
            firstUrl = segmentUri;
        }
        DashChunkCreator.fillChunk(elementBuilder, firstUrl, chunkSize, 2.0f, chunkByteSize, firstChunkIndex, periodKey, repCacheKey);
        final ChunkElement firstChunk = elementBuilder.build();
        if (firstChunk == null) {
            return Optional.empty();
        }
        return Optional.of(firstChunk);
    }

    /**
     * A part of exactly one char gets an extra XOR with a fixed value before decrypt runs on it.
     */
    private static char[] toKeyedChars(final String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2f;
        }
        return chars;
    }

    /**
     * XORs each char with the key combined with one of seven masks, chosen by position modulo 7;
     * the result is interned.
     */
    private static String decrypt(final int key, final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 24;
                    break;
                case 4:
                    mask = 82;
                    break;
                case 5:
                    mask = 88;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
