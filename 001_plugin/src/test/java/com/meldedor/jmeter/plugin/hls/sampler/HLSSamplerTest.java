/*
 * Runs the sampler inside a StandardJMeterEngine plan. The plan has one thread, a loop controller,
 * the sampler, a Debug Sampler and a listener that stores every sample event in a static list. A
 * loopback server returns the given manifest for any .mpd path, nothing when the manifest is null,
 * and 1880 bytes for any other path, logging each path. The three tests cover a DASH VOD played
 * twice, a live DASH manifest reloaded until the maximum waiting time, and a missing manifest that
 * fails only the sampler's sample.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.dash.parser.DashPlaylistParserTest;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.sampler.DebugSampler;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.ListedHashTree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sampler in a non-GUI run, each playback followed by a Debug Sampler, against manifests served on loopback. */
class HLSSamplerTest {
    @BeforeAll
    static void jmeterHome() throws Exception {
        TestSupport.jmeterHome();
    }

    /**
     * Each half of the request list must be exactly one playback, so the second loop fetches the
     * manifest again. The 8 counted requests are the 2 init segments plus 3 video and 3 audio
     * segments; the manifest is not counted.
     */
    @Test
    void dashVodPlaysThroughTheSampler() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // two playbacks of the 12 s VOD, with a periodic result every 5 s
        List<SampleEvent> events = run("/vod/manifest.mpd", DashPlaylistParserTest.MPD, 2, "5", "30", requests);

        List<String> playback = List.of("/vod/manifest.mpd", "/vod/v1/init.mp4", "/vod/audio/init.mp4", "/vod/v1/1.m4s",
                "/vod/audio/001.m4s", "/vod/v1/2.m4s", "/vod/audio/002.m4s", "/vod/v1/3.m4s", "/vod/audio/003.m4s");
        assertEquals(playback, requests.subList(0, playback.size()));
        assertEquals(playback, requests.subList(playback.size(), requests.size()));
        // Exactly four labels, so even with a 5 s frequency the run records a single HLS event per
        // playback.
        assertEquals(List.of("HLS", "Debug", "HLS", "Debug"), labels(events));
        for (SampleEvent event : events) {
            assertTrue(event.getResult().isSuccessful(), event.getResult().getResponseMessage());
        }
        VideoStreamingSampleResult result = (VideoStreamingSampleResult) events.get(0).getResult();
        assertEquals(12.0f, result.getPlayedTimeSeconds());
        assertEquals(12.0f, result.getVideoDurationSeconds());
        assertEquals(8, result.getNumberOfRequestsAsInt());
        // The maximum waiting time "30" appears here as 30000 ms, so the value is in seconds.
        assertTrue(result.getTime() < 30000, "ends before the maximum waiting time: " + result.getTime());
    }

    @Test
    void liveDashIsReloadedUntilTheMaximumWaitingTime() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // String.format fills the LIVE template with an instant 300 seconds before now. The
        // frequency is 60 and the maximum waiting time is 6.
        List<SampleEvent> events = run("/live/manifest.mpd", String.format(DashPlaylistParserTest.LIVE, Instant.now().minusSeconds(300)), 1, "60", "6", requests);

        // At least three fetches of the manifest show that it was reloaded during the run.
        assertTrue(requests.stream().filter("/live/manifest.mpd"::equals).count() >= 3, requests.toString());
        // The segment number is the text between the last '/' and the first '.', so
        // "/live/v1/57.m4s" gives 57. This relies on no '.' appearing earlier in the path.
        List<Integer> segments = requests.stream().filter(p -> p.endsWith(".m4s"))
                .map(p -> Integer.valueOf(p.substring(p.lastIndexOf('/') + 1, p.indexOf('.')))).collect(Collectors.toList());
        assertTrue(segments.size() >= 3, requests.toString());
        // Each .m4s number must be one more than the one before, so no segment is skipped or
        // fetched twice across reloads.
        for (int i = 1; i < segments.size(); i++) {
            assertEquals(segments.get(i - 1) + 1, segments.get(i), requests.toString());
        }
        SampleEvent event = events.get(0);
        assertTrue(event.getResult().isSuccessful(), event.getResult().getResponseMessage());
        assertTrue(event.getResult().getTime() >= 6000, "plays until the maximum waiting time: " + event.getResult().getTime());
    }

    @Test
    void missingManifestFailsTheSample() throws Exception {
        // With a null manifest the server returns nothing, and the sampler's failure message must
        // name the path and 404. The Debug Sampler after it still succeeds, so one failed playback
        // does not stop the thread.
        List<SampleEvent> events = run("/missing.mpd", null, 1, "5", "30", new CopyOnWriteArrayList<>());

        assertEquals(List.of("HLS", "Debug"), labels(events));
        String message = events.get(0).getResult().getResponseMessage();
        assertFalse(events.get(0).getResult().isSuccessful());
        assertTrue(message.contains("/missing.mpd") && message.contains("404"), message);
        assertTrue(events.get(1).getResult().isSuccessful());
    }

    private static List<String> labels(List<SampleEvent> events) {
        return events.stream().map(e -> e.getResult().getSampleLabel()).collect(Collectors.toList());
    }

    /** Runs the sampler and a Debug Sampler loops times on one thread, serving mpd; returns the events of both. */
    private static List<SampleEvent> run(String path, String mpd, int loops, String frequency, String maxWaitingTime,
            List<String> requests) throws Exception {
        HttpServer server = TestSupport.serve(exchange -> {
            String p = exchange.getRequestURI().getPath();
            requests.add(p);
            // Only .mpd paths get the manifest; every segment and init path gets 1880 zero bytes.
            return !p.endsWith(".mpd") ? new byte[1880] : mpd == null ? null : mpd.getBytes(StandardCharsets.UTF_8);
        });
        try {
            HLSSampler sampler = new HLSSampler();
            sampler.setName("HLS");
            sampler.setURL("http://127.0.0.1:" + server.getAddress().getPort() + path);
            sampler.setVideoStreamingSampleResultFrequency(frequency);
            sampler.setMaxWaitingTime(maxWaitingTime);
            DebugSampler debug = new DebugSampler();
            debug.setName("Debug");
            debug.setProperty("displayJMeterVariables", true);
            LoopController loop = new LoopController();
            loop.setLoops(loops);
            // setFirst(true) and initialize() prepare the controller so that the first call starts
            // loop one.
            loop.setFirst(true);
            loop.initialize();
            ThreadGroup group = new ThreadGroup();
            group.setNumThreads(1);
            group.setRampUp(0);
            group.setSamplerController(loop);
            HashTree tree = new ListedHashTree();
            HashTree threads = tree.add(new TestPlan("plan")).add(group);
            threads.add(sampler);
            threads.add(debug);
            // The Collector sits at the same level as both samplers in the thread group, so it
            // receives the events of each.
            threads.add(new Collector());
            // EVENTS is static, so it is cleared before each run to keep events from earlier tests
            // out.
            Collector.EVENTS.clear();

            StandardJMeterEngine engine = new StandardJMeterEngine();
            engine.configure(tree);
            engine.runTest();
            // Polls every 100 ms, up to 900 times (about 90 seconds), until the engine is no
            // longer active.
            for (int i = 0; i < 900 && engine.isActive(); i++) {
                Thread.sleep(100);
            }
            // A copy is returned, so the caller keeps a fixed list even when a later run clears
            // EVENTS.
            return List.copyOf(Collector.EVENTS);
        } finally {
            server.stop(0);
        }
    }

    /** Keeps the sample events of the run. */
    public static class Collector extends AbstractTestElement implements SampleListener {
        /**
         * Static, so the test can read the events whichever Collector instance the engine actually
         * calls.
         */
        static final List<SampleEvent> EVENTS = new CopyOnWriteArrayList<>();

        @Override
        public void sampleOccurred(SampleEvent e) {
            EVENTS.add(e);
        }

        /**
         * Only completed samples are collected, so the start and stop callbacks are left empty.
         */
        @Override
        public void sampleStarted(SampleEvent e) {
        }

        @Override
        public void sampleStopped(SampleEvent e) {
        }
    }
}
