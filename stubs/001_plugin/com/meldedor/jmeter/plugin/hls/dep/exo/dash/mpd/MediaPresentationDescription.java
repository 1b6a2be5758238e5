// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** The MPD; times are epoch milliseconds, durations milliseconds, -1 when absent. */
public class MediaPresentationDescription {
    public final long availabilityStartTime;
    public final long duration;
    public final long minBufferTime;
    public final boolean dynamic;
    public final long minUpdatePeriod;
    public final long timeShiftBufferDepth;
    public final UtcTimingElement utcTiming;
    public final long suggestedPresentationDelay;
    public final Optional<String> location;
    private final String baseUrl;
    private final List<Period> periods;
    private final ServiceDescription serviceDescription;
    private final Set<Profile> profiles;
    private final Optional<Long> maxSubsegmentDurationInMs;

    public MediaPresentationDescription(final long availabilityStartTime, final long duration, final long minBufferTime, final boolean dynamic,
                                        final long minUpdatePeriod, final long timeShiftBufferDepth, final UtcTimingElement utcTiming, final String baseUrl,
                                        final List<Period> periods, final long suggestedPresentationDelay, final ServiceDescription serviceDescription,
                                        final Optional<String> location, final Set<Profile> profiles, final Optional<Long> maxSubsegmentDurationInMs) {
        this.availabilityStartTime = availabilityStartTime;
        this.duration = duration;
        this.minBufferTime = minBufferTime;
        this.dynamic = dynamic;
        this.minUpdatePeriod = minUpdatePeriod;
        this.timeShiftBufferDepth = timeShiftBufferDepth;
        this.utcTiming = utcTiming;
        this.baseUrl = baseUrl;
        this.periods = periods;
        this.suggestedPresentationDelay = suggestedPresentationDelay;
        this.serviceDescription = serviceDescription;
        this.location = location;
        this.profiles = profiles;
        this.maxSubsegmentDurationInMs = maxSubsegmentDurationInMs;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(final int index) {
        return periods.get(index);
    }

    /** Milliseconds; -1 for a last period of unknown end. */
    public final long getPeriodDuration(final int index) {
        if (index == periods.size() - 1) {
            return duration == -1L ? -1L : duration - periods.get(index).startMs;
        }
        return periods.get(index + 1).startMs - periods.get(index).startMs;
    }

    /** The MPD's base URL: its first BaseURL resolved against the MPD URL. */
    public String getBaseURL() {
        return baseUrl;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public Set<Profile> getProfiles() {
        return profiles;
    }

    public Optional<Long> getMaxSubsegmentDurationInMs() {
        return maxSubsegmentDurationInMs;
    }
}
