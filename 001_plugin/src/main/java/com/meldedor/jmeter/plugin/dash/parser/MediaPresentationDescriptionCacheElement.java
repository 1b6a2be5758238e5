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
    public MediaPresentationDescriptionCacheElement(long l, long l1, long l2, boolean b, long l3, long l4, UtcTimingElement utcTimingElement, String str, List<Period> periods, long l5, ServiceDescription serviceDescription, Optional<String> optional, Set<Profile> profiles, Optional<Long> optional1) {
        super(l, l1, l2, b, l3, l4, utcTimingElement, str, periods, l5, serviceDescription, optional, profiles, optional1);

    }

    @Override
    public void accept(IPlaylistVisitor visitor, HLSSampler.Context context) {
        visitor.visitDashManifest(this, context);
    }

}
