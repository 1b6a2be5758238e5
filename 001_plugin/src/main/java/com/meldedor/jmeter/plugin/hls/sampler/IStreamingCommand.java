package com.meldedor.jmeter.plugin.hls.sampler;

/** A part of a playback run by the sampler's executor. */
public interface IStreamingCommand extends Runnable {
}
