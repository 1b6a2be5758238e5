package com.meldedor.jmeter.plugin.hls.gui;

/** How the sampler chooses the bandwidth: automatically, a manual value, or advanced parameters. */
public enum BandwidthSetting {
    AUTO, MANUAL, ADVANCED
}
