/*
 * Holds the byte range and content length of one DASH chunk download, and can add one to the
 * counter in HLSSampler.Context on each construction. The static skipCounting flag controls the
 * counting. The static block sets that flag to true, so constructors leave the counter alone
 * unless setSkipCounting(false) runs first.
 */
package com.meldedor.jmeter.plugin.hls.sampler.dto;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public class UsefulInformationsForDashChunkDownloader {
    private long startOffset;
    private long endOffset;
    private long contentLength;
    /**
     * Shared by every instance; true means constructors skip the counter.
     */
    private static boolean skipCounting;

    static {
        if (!isSkipCounting()) {
            setSkipCounting(true);
        }
    }

    public UsefulInformationsForDashChunkDownloader(long startOffset, long endOffset, long contentLength) {
        // The flag is read once, before the fields are assigned, and that value decides whether
        // this construction counts.
        boolean shouldCount = shouldCount();
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.contentLength = contentLength;
        if (shouldCount) {
            // Reads the shared counter, adds one and writes it back, so 4 becomes 5.
            int count = HLSSampler.Context.getCounter();
            count += 1;
            HLSSampler.Context.setCounter(count);
        }
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getContentLength() {
        return contentLength;
    }

    public static void setSkipCounting(boolean skipCounting) {
        UsefulInformationsForDashChunkDownloader.skipCounting = skipCounting;
    }

    public static boolean isSkipCounting() {
        return skipCounting;
    }

    public static boolean shouldCount() {
        return !isSkipCounting();
    }
}
