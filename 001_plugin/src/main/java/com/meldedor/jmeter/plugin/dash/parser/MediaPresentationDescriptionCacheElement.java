/*
 * Lets a parsed DASH manifest act as a CacheElement, so the same visitor that walks HLS playlists
 * can process it. The constructor hands every manifest field unchanged to
 * MediaPresentationDescription, and accept dispatches back to the visitor's DASH-specific method.
 */
package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Profile;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.ServiceDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.UtcTimingElement;
import com.meldedor.jmeter.plugin.hls.parser.CacheElement;
import com.meldedor.jmeter.plugin.hls.parser.IPlaylistVisitor;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class MediaPresentationDescriptionCacheElement extends MediaPresentationDescription implements CacheElement {
    /**
     * Parameters follow the superclass constructor's order exactly; reordering them here would
     * silently swap values of the same type, such as the several long times.
     */
    public MediaPresentationDescriptionCacheElement(long availabilityStartTime, long duration, long minBufferTime, boolean dynamic, long minUpdatePeriod, long timeShiftBufferDepth, UtcTimingElement utcTiming, String baseUrl, List<Period> periods, long suggestedPresentationDelay, ServiceDescription serviceDescription, Optional<String> location, Set<Profile> profiles, Optional<Long> maxSubsegmentDurationInMs) {
        super(availabilityStartTime, duration, minBufferTime, dynamic, minUpdatePeriod, timeShiftBufferDepth, utcTiming, baseUrl, periods, suggestedPresentationDelay, serviceDescription, location, profiles, maxSubsegmentDurationInMs);

    }

    @Override
    public void accept(IPlaylistVisitor visitor, HLSSampler.Context context) {
        // Passes itself as the DASH manifest type, so the visitor picks its DASH handling from
        // this call alone, with the sampler context passed through unchanged.
        visitor.visitDashManifest(this, context);
    }

}
