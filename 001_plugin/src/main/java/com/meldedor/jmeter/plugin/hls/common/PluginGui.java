package com.meldedor.jmeter.plugin.hls.common;

/** Marks the GUI components of the plug-in. */
public interface PluginGui {
}
