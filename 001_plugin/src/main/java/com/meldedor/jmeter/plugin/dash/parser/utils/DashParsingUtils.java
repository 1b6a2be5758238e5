/*
 * Base class for strategies that work out how many DASH segments of a representation can be
 * fetched, with shared helpers for server-adjusted time, live delay and buffer limits. Class
 * initialisation sets the static settings array, decodes two JMeter property names and reads the
 * default live delay and the delay multiplier once per class load. computeLiveDelay and
 * computeBufferLimit branch on whether the shared settings array is null, so a call to setSettings
 * changes the behaviour of every subclass instance.
 */
package com.meldedor.jmeter.plugin.dash.parser.utils;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import org.apache.jmeter.util.JMeterUtils;

public abstract class DashParsingUtils {

    /**
     * Static and shared by all strategies and by DashParsingUtilsFactory, which also branch on
     * whether it is null.
     */
    private static String[] settings;

    // Decodes the property names chunk by chunk, then reads the properties
    static {
        String[] propertyNames = new String[2];
        String[] initialSettings = new String[4];
        int nameIndex = 0;
                // Set before the properties are read, so settings is non-null from class
                // initialisation on.
                setSettings(initialSettings);
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '"';
        int offset = -1;
        while (true) {
            offset++;
            String decoded = decodeString(95, toXorChars(encoded.substring(offset, Math.min(offset + chunkLength, encoded.length()))));
            propertyNames[nameIndex++] = decoded;
            if ((offset += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }

        // Read once into static finals, so later changes to the JMeter properties have no effect;
        // unset properties give 5000 ms and a multiplier of 4.
        defaultLiveDelayMs = JMeterUtils.getPropDefault(propertyNames[1], 5000);
        multiplier = JMeterUtils.getPropDefault(propertyNames[0], 4);
    }


    /**
     * Implementations return a segment count for the representation; NoopDashParsingUtils always
     * returns 0.
     */
    public abstract int getSegmentCount(
            MediaPresentationDescription mpd,
            Period lastPeriod,
            Representation repr,
            long chunkDurationMs,
            int sequenceNumber,
            HLSSampler.Context context,
            String cacheKeyPrefix,
            long segmentToDownload);

    /**
     * Hook for refreshing a representation; NoopDashParsingUtils and
     * SegmentTemplateDashParsingUtils leave it empty.
     */
    public abstract void updateRepresentation(Representation rep, MediaPresentationDescription mpd, HLSSampler.Context context, String cachePrefix, Period period);

    protected long addOffset(long time, long offset) {
        return time + offset;
    }

    /**
     * Adds the context's offset to the local clock so segment math follows server time; a positive
     * offset means the server clock is ahead.
     */
    protected long getCurrentServerTime(HLSSampler.Context context) {
        return System.currentTimeMillis()
                + context.getServerTimeOffsetMs();
    }

    /**
     * With settings non-null, the delay is the first defined value among
     * suggestedPresentationDelay, the max subsegment duration times multiplier, minBufferTime
     * times multiplier, and the default, where -1 or an empty Optional marks an absent value. For
     * example, no suggested delay or subsegment duration and a minBufferTime of 2000 with
     * multiplier 4 give 8000 ms, and a timeShiftBufferDepth of 6000 then caps that at 6000.
     */
    public long computeLiveDelay(MediaPresentationDescription mpd, long segmentDurationMs) {
        String[] currentSettings = getSettings();
        long liveDelay
                = currentSettings == null
                        ? defaultLiveDelayMs
                        : mpd.suggestedPresentationDelay != -1
                                ? mpd.suggestedPresentationDelay
                                : mpd.getMaxSubsegmentDurationInMs().isPresent()
                                        ? mpd.getMaxSubsegmentDurationInMs().get() * multiplier
                                        : mpd.minBufferTime != -1
                                                ? mpd.minBufferTime * multiplier
                                                : defaultLiveDelayMs;

        if (currentSettings == null) {
            return Math.min(mpd.timeShiftBufferDepth, -1L);
        }
        // Cap the delay by the time shift buffer depth when the manifest defines one.
        return (mpd.timeShiftBufferDepth == -1)
                ? liveDelay
                : Math.min(liveDelay, mpd.timeShiftBufferDepth);
    }

    /**
     * Compute buffer limits using {@link HLSSampler#MAX_BUFFERED_CHUNKS}.
     */
    protected int computeBufferLimit(int segmentCount, int deliveredSegmentCount) {
        // While settings is non-null and every segment is already delivered, for example 10 and
        // 10, the limit drops to 10 minus HLSSampler.MAX_BUFFERED_CHUNKS, never below 0;
        // otherwise, for example 10 and 12, it is segmentCount floored at 0.
        String[] currentSettings = getSettings();
        if (currentSettings == null) {
            return Math.max(segmentCount, deliveredSegmentCount);
        }
        return (segmentCount == deliveredSegmentCount)
                ? Math.max(0, deliveredSegmentCount - HLSSampler.MAX_BUFFERED_CHUNKS)
                : Math.max(0, segmentCount);
    }

        /**
         * Assigned once in the static block from JMeter properties; Java allows that assignment to
         * appear before this declaration.
         */
        private static final long defaultLiveDelayMs;
    private static final int multiplier;

    public static void setSettings(String[] settings) {
		DashParsingUtils.settings = settings;
	}

	public static String[] getSettings() {
		return settings;
	}

	private static char[] toXorChars(String xorHelper){
		char[] xorHelperArray = xorHelper.toCharArray();
		if(xorHelperArray.length==1){
			xorHelperArray[0]^=0x72;
		}
		return xorHelperArray;
	}

	/**
	 * XORs each char with key ^ mask, with mask cycling by position modulo 7, and interns the
	 * decoded property name.
	 */
	private static String decodeString(int key,char[] xorHelperArray){
		for (int i = 0; i < xorHelperArray.length; i++) {
			int mask;
			switch(i%7){
				case 0:
					mask = 78;
					break;
				case 1:
					mask = 68;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 71;
					break;
				case 4:
					mask = 87;
					break;
				case 5:
					mask = 68;
					break;
				default:
					mask = 114;
					break;
			}
			xorHelperArray[i] = (char) (xorHelperArray[i] ^ (key ^ mask));
		}
		return new String(xorHelperArray).intern();
	}
}
