package com.meldedor.jmeter.plugin.hls.ll;

/**
 * The EXT-X-SERVER-CONTROL of a low-latency playlist; durations in seconds, -1 when the attribute is absent.
 */
public class ServerControl {
    private final float canSkipUntil;
    private final float maxHoldBack;
    private final boolean blockingReloadSupported;

    /** canSkipUntil: CAN-SKIP-UNTIL; maxHoldBack: the hold back kept from the live edge; CAN-BLOCK-RELOAD. */
    public ServerControl(float canSkipUntil, float maxHoldBack, boolean blockingReloadSupported) {
        this.canSkipUntil = canSkipUntil;
        this.maxHoldBack = maxHoldBack;
        this.blockingReloadSupported = blockingReloadSupported;
    }

    public float getCanSkipUntil() {
        return canSkipUntil;
    }

    public float getMaxHoldBack() {
        return maxHoldBack;
    }

    public boolean isBlockingReloadSupported() {
        return blockingReloadSupported;
    }
}
