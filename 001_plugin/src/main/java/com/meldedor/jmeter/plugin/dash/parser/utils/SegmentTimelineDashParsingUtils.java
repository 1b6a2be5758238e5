/*
 * Works out, for a DASH representation indexed by a segment timeline, how far behind the live edge
 * a virtual user sits and which segment it may fetch. updateRepresentation is meant to run first
 * for each user key and stores a live offset in the sampler context. When settings exist, a key
 * that already has an offset is skipped. getSegmentCount subtracts that offset from server time,
 * derives a minimal live time and walks segment start times up to the requested sequence number.
 * Shared helpers map index times onto the presentation timeline and snap times to period bounds,
 * and most steps branch on whether DashParsingUtils settings are non-null.
 */
package com.meldedor.jmeter.plugin.dash.parser.utils;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentTimelineDashParsingUtils extends DashParsingUtils {

	/**
	 * Log message templates rebuilt once in the static block; updateRepresentation uses entries 0
	 * and 1.
	 */
	private static final String[] messages;

	// decodes the packed message table
	static {
		String[] values = new String[3];
		int k = 0;
		String value = "";
		int n = value.length();
		char partLength = 'Z';
		int i = -1;
		// Splits the packed string into parts: the first part's length is the initial partLength,
		// each later length is the char right after the previous part, and each part is unmasked
		// with key 49.
		while (true) {
			i++;
			values[k++] = decode(49, toChars(value.substring(i, Math.min(i + partLength, value.length()))));
			if ((i += partLength) >= n) {
				break;
			}
			partLength = value.charAt(i);
		}

		messages = values;
	}

	private static final Logger logger = LoggerFactory.getLogger(SegmentTimelineDashParsingUtils.class);

	@Override
	public int getSegmentCount(MediaPresentationDescription manifest, Period period, Representation representation, long chunkDurationMs, int sequenceNumber, HLSSampler.Context vuContext, String vuKey, long segmentToDownload) {

		// Whether settings exist chooses between the full computation and the fallback branches,
		// here and in the other timing helpers.
		boolean thisIsSetted = DashParsingUtils.getSettings()!=null;
		Optional<?> maxSubsegmentDurationInMs = manifest.getMaxSubsegmentDurationInMs();
		long segmentDurationMs;
		// With settings and no max subsegment duration in the manifest, the index entry for
		// segment 0 supplies the duration, e.g. a 2000 ms chunk is passed as 2,000,000 us and the
		// result is turned back into ms.
		if (thisIsSetted && !maxSubsegmentDurationInMs.isPresent()) {
			long segmentDurationUs = representation.getIndex().getDurationUsWithSegmentIndex(0, TimeUnit.MILLISECONDS.toMicros(chunkDurationMs), sequenceNumber);
			segmentDurationMs = TimeUnit.MICROSECONDS.toMillis(segmentDurationUs);
		} else {
			// without settings the Optional itself is cast
			segmentDurationMs = (Long) (thisIsSetted ? maxSubsegmentDurationInMs.get() : maxSubsegmentDurationInMs);
		}

		// The live edge is server time minus this user's stored offset, converted to period time,
		// and safetyOffset keeps the target behind it.
		long safetyOffset = computeLiveDelay(manifest, segmentDurationMs);
		long serverTimeMs = getCurrentServerTime(vuContext) - vuContext.getLiveOffset(vuKey);
		long liveTimeMs = DashTimeConverterUtils.toPeriodTime(serverTimeMs, manifest);
		// The max picks the smaller backoff, e.g. live time 100000, safety 6000 and buffer depth
		// 30000 give max(94000, 70000) = 94000.
		long minimalLiveTimeMs = Math.max(liveTimeMs - safetyOffset, liveTimeMs - manifest.timeShiftBufferDepth);

		int index = 0;
		long streamPeriodOffsetMs = TimeUnit.MICROSECONDS.toMillis(representation.getPresentationTimeOffsetUs());

		// Keeps index at the last segment in 0..sequenceNumber whose period-adjusted start is not
		// past minimalLiveTimeMs; index stays 0 when segment 0 already starts later.
		for (int i = 0; i <= sequenceNumber; i++) {
			long startTimeMs = getPeriodAdjustedTime(period, streamPeriodOffsetMs, representation.getIndex().retrieveChunkStartTimeInMsWithSegmentIndex(i));

			// Without settings the first pass returns the sign of comparing segment 0's start with
			// the live limit.
			if (!thisIsSetted)
				return Long.compare(startTimeMs, minimalLiveTimeMs);

			if (startTimeMs > minimalLiveTimeMs)
				break;

			index = i;
		}

		// computeBufferLimit turns the chosen index and the requested sequence number into the
		// returned count.
		return computeBufferLimit(index, sequenceNumber);
	}

	/**
	 * Start of the time shift window, or 0 when the manifest has no time shift buffer depth.
	 */
	private long computeTimeShiftStart(MediaPresentationDescription manifest, long time ){

		long timeShiftStartPoint = 0;

		boolean thisIsSetted = DashParsingUtils.getSettings()!=null;
		// Without settings the depth itself is returned, not a point in time.
		if (!thisIsSetted)
			return manifest.timeShiftBufferDepth;

		// e.g. time 120000 and depth 30000 give 90000, while a depth of 0 or less leaves the start
		// at 0.
		if (manifest.timeShiftBufferDepth>0) 
			timeShiftStartPoint = time - manifest.timeShiftBufferDepth;

		return timeShiftStartPoint;

	}

	@Override
	public void updateRepresentation(Representation representation, MediaPresentationDescription manifest, HLSSampler.Context vuContext, String vuKey, Period period) {

		boolean thisIsSetted = DashParsingUtils.getSettings()!=null;
		// A stored offset is kept, so with settings the computation runs once per user key.
		if (thisIsSetted && vuContext.hasLiveOffset(vuKey)) {
			logger.debug(messages[0], vuKey);
			return;
		}

		long elapsedTime = DashTimeConverterUtils.getElapsedTime(vuContext, manifest);
		long timeShiftStartPoint = computeTimeShiftStart(manifest, elapsedTime);
		// A window start that falls in a gap between periods moves back to the latest earlier
		// period end.
		timeShiftStartPoint = findPeriodStartTime(manifest, timeShiftStartPoint, false);

		long lastSegmentEndMs = representation.getIndex().retrieveAvailabilityWindowsEndTime();

		// The end of the availability window in presentation time, capped at elapsed time and
		// moved forward to the next period start if it lands in a gap.
		long videoEndDateMs = getPeriodAdjustedTime(period, TimeUnit.MICROSECONDS.toMillis(representation.presentationTimeOffsetUs), lastSegmentEndMs);
		videoEndDateMs = Math.min(videoEndDateMs, elapsedTime);
		videoEndDateMs = findPeriodStartTime(manifest, videoEndDateMs, true);

		long endTimeMs = videoEndDateMs;
		long startTimeMs = timeShiftStartPoint;
		if (thisIsSetted) {
			// An end at or after the window start means the user is inside the window, so the
			// offset is zero.
			if (videoEndDateMs >= timeShiftStartPoint) {
				vuContext.setLiveOffset(vuKey, 0L);
				return;
			}

			// Otherwise the offset is how far elapsed time runs past the content end, e.g. elapsed
			// 500000 and end 480000 store 20000.
			endTimeMs = DashTimeConverterUtils.getElapsedTime(vuContext, manifest);
			startTimeMs = videoEndDateMs;
		}

		long delta = endTimeMs - startTimeMs;
		vuContext.setLiveOffset(vuKey, delta);
		logger.debug(messages[1], vuKey, delta);

		// Without settings the delta is only logged and the stored offset ends up zero.
		if (!thisIsSetted)
			vuContext.setLiveOffset(vuKey, 0L);
	}

	private long getPeriodAdjustedTime(Period period, long streamPeriodOffsetMs, long chunkTimeMs) {
		// e.g. chunk time 4000, period start 60000 and presentation offset 1000 give 63000.
		return chunkTimeMs + period.startMs - streamPeriodOffsetMs;
	}

	/**
	 * Returns the time unchanged when a period contains it, otherwise the nearest period bound in
	 * the chosen direction, or 0 when none is found; without settings it returns the first
	 * period's start.
	 */
	private long findPeriodStartTime(MediaPresentationDescription manifest, long chunkStartTimeMs, boolean forward) {
		long baseStartTimeMs = 0;

		boolean thisIsSetted = DashParsingUtils.getSettings()!=null;
		for (int i = 0, n = manifest.getPeriodCount(); i < n; i++) {
			long periodStartTimeMs = manifest.getPeriod(i).startMs;
			long periodDurationMs = manifest.getPeriodDuration(i);
			boolean durationKnown = isDurationKnown(periodDurationMs);

			if (!thisIsSetted)
				return periodStartTimeMs;

			// the time lies inside this period
			if (periodStartTimeMs <= chunkStartTimeMs && (!durationKnown || periodStartTimeMs + periodDurationMs > chunkStartTimeMs))
				return chunkStartTimeMs;

			if (forward) {
				// earliest period starting after the time
				if (periodStartTimeMs > chunkStartTimeMs && (baseStartTimeMs == 0 || periodStartTimeMs < baseStartTimeMs))
					baseStartTimeMs = periodStartTimeMs;
			} else {
				// latest period ending before the time
				long baseEndTimeMs = periodStartTimeMs + periodDurationMs;
				if (baseEndTimeMs < chunkStartTimeMs && (baseStartTimeMs == 0 || baseEndTimeMs > baseStartTimeMs))
					baseStartTimeMs = baseEndTimeMs;
			}
		}

		return baseStartTimeMs;
	}

	private boolean isDurationKnown(long periodDurationMs) {
		// -1 marks an open-ended period, which counts as containing every time after its start.
		return periodDurationMs != -1;
	}

	/**
	 * Single-char parts get an extra XOR with 0x28 before decode.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x28;
		}
		return chars;
	}

	/**
	 * XORs each char with key ^ a mask that cycles through seven values by position, then interns
	 * the result.
	 */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 24;
					break;
				case 2:
					mask = 99;
					break;
				case 3:
					mask = 30;
					break;
				case 4:
					mask = 71;
					break;
				case 5:
					mask = 125;
					break;
				default:
					mask = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
