package com.meldedor.jmeter.plugin.hls.ll;

/**
 * The low-latency options of the player.
 */
public class PlayerControl {
    private final boolean lowLatencyEnabled;
    private final boolean blockingReloadEnabled;

    public PlayerControl(boolean lowLatencyEnabled, boolean blockingReloadEnabled) {
        this.lowLatencyEnabled = lowLatencyEnabled;
        this.blockingReloadEnabled = blockingReloadEnabled;
    }

    public boolean isLowLatencyEnabled() {
        return lowLatencyEnabled;
    }

    public boolean isBlockingReloadEnabled() {
        return blockingReloadEnabled;
    }
}
