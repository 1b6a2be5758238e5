package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.jmeter.config.ConfigTestElement;

/** The advanced bandwidth settings: a child element of the sampler holding the renditions of its manifest. */
public class BandwithParameters extends ConfigTestElement {
    private static final long serialVersionUID = 1L;
    private static final String AVAILABLE_BANDWIDTHS = "BandwithParameters.availableBandwidths";

    /** Keeps the URLs of the renditions found in the manifest. */
    public void setAvailableBandwidths(List<Video> videos) {
        setProperty(AVAILABLE_BANDWIDTHS, videos.stream().map(v -> v.getUrl().toExternalForm()).collect(Collectors.joining("\n")));
    }
}
