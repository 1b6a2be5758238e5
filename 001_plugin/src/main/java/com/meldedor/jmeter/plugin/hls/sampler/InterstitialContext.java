/*
 * Holds interstitial playback state shared across threads. It tracks start, finish and seeking
 * flags and the current asset. It also keeps a queue of upcoming interstitial information, known
 * and pending identifiers, and date-range events with their pending keys. Three optional offsets
 * cover seek, resume and end. Flags, queues, the set and the map are returned as live objects, so
 * callers change them directly. The offsets are only handed out as Long snapshots and are changed
 * through their setters.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.dto.DateRangeEvent;
import com.meldedor.jmeter.plugin.hls.dto.NextInterstitialInformations;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class InterstitialContext {
    private AtomicBoolean started = new AtomicBoolean(false);

    private AtomicBoolean finished = new AtomicBoolean(false);
    private String currentAsset;

    private BlockingQueue<NextInterstitialInformations> nextInformations = new LinkedBlockingQueue<>();

    private AtomicBoolean seeking = new AtomicBoolean(false);


    private Optional<AtomicLong> seekOffset = Optional.empty();

    private Set<Long> knownIds = ConcurrentHashMap.newKeySet();
    private BlockingQueue<Long> pendingIds = new LinkedBlockingQueue<>();

    private Map<String, DateRangeEvent> dateRangeEvents = new ConcurrentHashMap<>(5);
    private BlockingQueue<String> pendingKeys = new LinkedBlockingQueue<>();

    private Optional<AtomicLong> resumeOffset = Optional.empty();

    private Optional<AtomicLong> endOffset = Optional.empty();

    public InterstitialContext() {

    }
    /**
     * Copies only currentAsset and a new map holding the same date-range entries; the
     * DateRangeEvent values are the same objects, while flags, queues, identifiers and offsets
     * start empty.
     */
    public InterstitialContext(InterstitialContext interstitialContext) {
        this.currentAsset = interstitialContext.getCurrentAsset();
        this.dateRangeEvents = new ConcurrentHashMap<>(interstitialContext.getDateRangeEvents());
    }

    /**
     * Returns the live flag rather than its value, so callers can test or compare-and-set it in
     * place.
     */
    public AtomicBoolean getStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started.set(started);
    }
    public AtomicBoolean getFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished.set(finished);;
    }

    public String getCurrentAsset() {
        return currentAsset;
    }

    public void setCurrentAsset(String currentAsset) {
        this.currentAsset = currentAsset;
    }

    public void enqueueInformation(NextInterstitialInformations nextInterstitialInformations) {
        nextInformations.add(nextInterstitialInformations);
    }

    public BlockingQueue<NextInterstitialInformations> getNextInformations() {
        return nextInformations;
    }

    public AtomicBoolean getSeeking() {
        return seeking;
    }

    public void setSeeking(boolean seeking) {
        this.seeking.set(seeking);
    }

    /**
     * Returns a copy of the current value, not the AtomicLong, so the offset changes only through
     * setSeekOffset; empty until that setter is first called.
     */
    public Optional<Long> getSeekOffset() {
        return seekOffset.isEmpty()? Optional.empty() : Optional.of(seekOffset.get().get());
    }

    /**
     * The first call creates the holder; later calls update the same AtomicLong in place.
     */
    public void setSeekOffset(long time) {
        if(seekOffset.isEmpty()) {
            seekOffset = Optional.of(new AtomicLong(time));
        } else {
            seekOffset.get().set(time);
        }
    }
    public Set<Long> getKnownIds() {
        return knownIds;
    }

    public BlockingQueue<Long> getPendingIds() {
        return pendingIds;
    }

    public Map<String, DateRangeEvent> getDateRangeEvents() {
        return dateRangeEvents;
    }

    /**
     * Stores the given map as-is, without copying, so later changes made through the caller's
     * reference show up here.
     */
    public void setDateRangeEvents(Map<String, DateRangeEvent> dateRangeEvents) {
        this.dateRangeEvents = dateRangeEvents;
    }
    public BlockingQueue<String> getPendingKeys() {
        return pendingKeys;
    }

    public Optional<Long> getResumeOffset() {
        return resumeOffset.isEmpty()? Optional.empty() : Optional.of(resumeOffset.get().get());
    }

    public Optional<Long> getEndOffset() {
        return endOffset.isEmpty()? Optional.empty() : Optional.of(endOffset.get().get());
    }

    /**
     * Drops the holder, so getEndOffset returns empty and the next setEndOffset creates a new one.
     */
    public void clearEndOffset() {
        this.endOffset = Optional.empty();
    }

    /**
     * The Long is unboxed into an AtomicLong, so a null argument throws NullPointerException;
     * clearEndOffset is the way to remove the value.
     */
    public void setEndOffset(Long endOffset) {
        if(this.endOffset.isEmpty()) {
            this.endOffset = Optional.of(new AtomicLong(endOffset));
        } else {
            this.endOffset.get().set(endOffset);
        }
    }

    /**
     * Same create-or-update pattern as setEndOffset, but there is no clear method, so once set the
     * resume offset stays present.
     */
    public void setResumeOffset(Long resumeOffset) {
        if(this.resumeOffset.isEmpty()) {
            this.resumeOffset = Optional.of(new AtomicLong(resumeOffset));
        } else {
            this.resumeOffset.get().set(resumeOffset);
        }
    }
}
