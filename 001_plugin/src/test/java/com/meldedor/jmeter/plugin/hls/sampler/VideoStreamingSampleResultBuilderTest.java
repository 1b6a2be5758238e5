/*
 * Builds a total result with two successful chunk sub-results, accumulates it into a new result
 * through the builder, and checks the delta computed at 5000 ms. Worked sums: 2 requests, download
 * time 120 + 80 = 200 ms, connect time 30 + 20 = 50 ms, and 1000 + 500 = 1500 bytes.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultChunk;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;


import org.apache.jmeter.threads.JMeterVariables;
import org.junit.jupiter.api.Test;

/** A periodic result built from two chunk results: the merged figures. */
class VideoStreamingSampleResultBuilderTest {

    @Test
    void mergesChunkResults() {
        VideoStreamingSampleResult total = new VideoStreamingSampleResult();
        total.setSuccessful(true);
        total.addSubResult(chunk(120, 30, 1000));
        total.addSubResult(chunk(80, 20, 500));
        VideoStreamingSampleResultBuilder builder = new VideoStreamingSampleResultBuilder(total,
                new VideoStreamingSampleResult(), null, new JMeterVariables());
        VideoStreamingSampleResult merged = new VideoStreamingSampleResult();
        merged.setSuccessful(true);

        // accumulate fills merged from total, and computeDelta with a null previous result must
        // return the full figures.
        builder.accumulate(merged, total);
        VideoStreamingSampleResult result = builder.computeDelta(null, merged, 5000);

        assertEquals(2, result.getNumberOfRequestsAsInt());
        assertEquals(200, result.getTimeToDownloadMS());
        assertEquals(50, result.getConnectTime());
        assertEquals(1500, result.getBytesAsLong());
        assertTrue(result.isSuccessful());
    }

    /**
     * Builds one successful chunk with the given time, connect time and bytes, stamped now.
     */
    private static HTTPSampleResultChunk chunk(long time, long connectTime, long bytes) {
        HTTPSampleResultChunk chunk = new HTTPSampleResultChunk();
        chunk.setStampAndTime(System.currentTimeMillis(), time);
        chunk.setConnectTime(connectTime);
        chunk.setBytes(bytes);
        chunk.setSuccessful(true);
        return chunk;
    }
}
