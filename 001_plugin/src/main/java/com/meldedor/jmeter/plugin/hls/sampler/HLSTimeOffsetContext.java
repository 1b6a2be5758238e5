/*
 * Holds time-offset state that several threads can read and update: an active flag, a nesting
 * depth, and optional time and range offsets, each kept in an atomic holder. incrementNesting and
 * decrementNesting move the depth with no bounds, so it goes negative if decrements outnumber
 * increments.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HLSTimeOffsetContext {
    private AtomicBoolean active = new AtomicBoolean(false);
    private AtomicInteger nesting = new AtomicInteger(0);
    private AtomicReference<Float> timeOffset = new AtomicReference<>(null);

    private AtomicReference<Float> rangeOffset = new AtomicReference<>(null);

    public int getNesting() {
        return nesting.get();
    }

    public void incrementNesting() {
        nesting.incrementAndGet();
    }

    public void decrementNesting() {
        nesting.decrementAndGet();
    }

    public boolean isActive() {
        return active.get();
    }

    public void setActive(boolean active) {
        this.active.set(active);
    }

    /**
     * Clears active, nesting and timeOffset; rangeOffset keeps whatever value it had.
     */
    public void reset() {
        this.active.set(false);
        this.nesting.set(0);
        this.timeOffset.set(null);
    }

    public Float getTimeOffset() {
        return timeOffset.get();
    }

    public void setTimeOffset(Float timeOffset) {
        this.timeOffset.set(timeOffset);
    }

    public Float getRangeOffset() {
        return rangeOffset.get();
    }

    /**
     * Takes a primitive float, so this setter can never put the range offset back to null;
     * getRangeOffset returns null only before the first call.
     */
    public void setRangeOffset(float rangeOffset) {
        this.rangeOffset.set(rangeOffset);
    }
}
