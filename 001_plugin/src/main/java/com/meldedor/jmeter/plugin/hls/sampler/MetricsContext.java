/*
 * Accumulates sample, error and retry counts plus total bytes and time in atomic counters, with a
 * recording switch that gates only retries. The copy constructor snapshots the counters but reuses
 * the source's Lock, so a copy and its source hand out the same lock object; the class itself
 * never acquires it.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MetricsContext {
    private AtomicInteger sampleCount = new AtomicInteger(0);
    private AtomicInteger errorCount = new AtomicInteger(0);
    private AtomicInteger retryCount = new AtomicInteger(0);
    private AtomicLong totalBytes = new AtomicLong(0L);
    private AtomicLong totalTime = new AtomicLong(0L);
    private boolean recording;
    private Lock lock = new ReentrantLock();

    public MetricsContext() {

    }

    /**
     * Counter values are copied into new atomics, so later updates on either instance do not reach
     * the other; recording is copied as well.
     */
    public MetricsContext(MetricsContext metricsContext) {
        this.sampleCount = new AtomicInteger(metricsContext.getSampleCount());
        this.errorCount = new AtomicInteger(metricsContext.getErrorCount());
        this.retryCount = new AtomicInteger(metricsContext.getRetryCount());

        this.totalBytes = new AtomicLong(metricsContext.getTotalBytes());
        this.totalTime = new AtomicLong(metricsContext.getTotalTime());
        this.lock = metricsContext.getLock();
        this.recording = metricsContext.recording;
    }


    public int getSampleCount() {
        return sampleCount.get();
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public void incrementSampleCount() {
        sampleCount.incrementAndGet();
    }

    public void addSampleCount(int samples) {
        sampleCount.addAndGet(samples);
    }

    public void incrementErrorCount() {
        errorCount.incrementAndGet();
    }
    public void addErrorCount(int errors) {
        errorCount.addAndGet(errors);
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public long getTotalBytes() {
        return totalBytes.get();
    }

    public long getTotalTime() {
        return totalTime.get();
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount.set(sampleCount);
    }

    public void setErrorCount(int errorCount) {
        this.errorCount.set(errorCount);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount.set(retryCount);
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes.set(totalBytes);
    }
    public void setTotalTime(long totalTime) {
        this.totalTime.set(totalTime);
    }
    public void addTotalBytes(long totalBytes) {
        this.totalBytes.addAndGet(totalBytes);
    }
    public void addTotalTime(long totalTime) {
        this.totalTime.addAndGet(totalTime);
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Retries are added only while recording is true; calls made with recording false are dropped,
     * not buffered. The other add and increment methods ignore this flag.
     */
    public void addRetryCount(int retryCount) {
        if(recording) {
            this.retryCount.getAndAdd(retryCount);
        }
    }

    /**
     * Zeroes all five counters but leaves recording and the lock unchanged, so an instance that
     * was recording keeps counting retries after a reset.
     */
    public void reset() {
        this.sampleCount.set(0);
        this.errorCount.set(0);
        this.retryCount.set(0);
        this.totalBytes.set(0L);
        this.totalTime.set(0L);
    }

    public Lock getLock() {
        return lock;
    }
}
