package com.meldedor.jmeter.plugin.hls.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultChunk;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.junit.jupiter.api.Test;

/** A periodic result built from two chunk results: merged figures, and the variables its listeners see. */
class VideoStreamingSampleResultBuilderTest {

    @Test
    void publishesMergedChunksAndExportsVariables() {
        JMeterVariables variables = new JMeterVariables();
        List<VideoStreamingSampleResult> published = new ArrayList<>();
        Map<String, Object> seenVariables = new HashMap<>();
        VideoStreamingListenerNotifier notifier = new VideoStreamingListenerNotifier(JMeterContextService.getContext()) {
            @Override
            public void notifyResult(boolean downloadError, String sampleType, SampleResult result) {
                published.add((VideoStreamingSampleResult) result);
                variables.entrySet().forEach(e -> seenVariables.put(e.getKey(), e.getValue()));
            }
        };
        VideoStreamingSampleResult total = new VideoStreamingSampleResult();
        total.setSuccessful(true);
        total.addSubResult(chunk(120, 30, 1000));
        total.addSubResult(chunk(80, 20, 500));

        new VideoStreamingSampleResultBuilder(total, new VideoStreamingSampleResult(), notifier, variables).publishSample(5000);

        VideoStreamingSampleResult result = published.get(0);
        assertEquals(2, result.getNumberOfRequestsAsInt());
        assertEquals(200, result.getTimeToDownloadMS());
        assertEquals(50, result.getConnectTime());
        assertEquals(1500, result.getBytesAsLong());
        assertTrue(result.isSuccessful());
        assertTrue(seenVariables.containsValue("200"), "time to download exported: " + seenVariables);
        assertFalse(variables.entrySet().stream().anyMatch(e -> "200".equals(e.getValue())), "reset after the listeners");
    }

    private static HTTPSampleResultChunk chunk(long time, long connectTime, long bytes) {
        HTTPSampleResultChunk chunk = new HTTPSampleResultChunk();
        chunk.setStampAndTime(System.currentTimeMillis(), time);
        chunk.setConnectTime(connectTime);
        chunk.setBytes(bytes);
        chunk.setSuccessful(true);
        return chunk;
    }
}
