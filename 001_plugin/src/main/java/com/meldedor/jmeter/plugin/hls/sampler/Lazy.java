/*
 * Supplier that calls the wrapped supplier on the first get and caches the result, null included;
 * if the supplier throws, nothing is cached and the next get tries again.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import java.util.function.Supplier;

public class Lazy<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private T value;
    private boolean initialized = false;

    public Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public synchronized T get() {
        if (!initialized) {
            value = supplier.get();
            initialized = true;
        }
        return value;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }
}
