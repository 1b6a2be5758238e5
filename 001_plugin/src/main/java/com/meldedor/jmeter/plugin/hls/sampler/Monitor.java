package com.meldedor.jmeter.plugin.hls.sampler;

/** Lock object that the commands of one playback share. */
public class Monitor {
}
